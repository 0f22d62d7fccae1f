package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base of an archive that is read sequential from a {@link ZipInputStream}. The stream is opened again if an entry
 * before the current position is requested.
 */
@InternalApi
public abstract class BaseArchiveFile implements ArchiveFile {

    /**
     * The stream that is currently read, null if not open.
     */
    private ZipInputStream zip;

    /**
     * The entry at the current position of the stream, null at start or end or after its data stream was closed.
     */
    private ZipEntry current;

    /**
     * Open a new stream of the archive data.
     *
     * @return the stream, positioned before the first entry
     * @throws IOException if opening fails
     */
    abstract ZipInputStream openZipStream() throws IOException;

    /**
     * Open the archive and position it before the first entry. A previous stream is closed.
     *
     * @throws IOException if opening fails
     */
    void open() throws IOException
    {
        close();
        zip = openZipStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZipEntry getNextEntry() throws IOException
    {
        if( zip == null )
        {
            open();
        }
        current = zip.getNextEntry();
        return current;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZipEntry getEntry( String name ) throws IOException
    {
        if( current != null && current.getName().equals( name ) )
        {
            return current;
        }
        // the stream can only be read forward, so the search starts at the begin of the archive
        open();
        ZipEntry entry;
        while( (entry = getNextEntry()) != null )
        {
            if( entry.getName().equals( name ) )
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream( ZipEntry entry ) throws IOException
    {
        if( current == null || !current.getName().equals( entry.getName() ) )
        {
            if( getEntry( entry.getName() ) == null )
            {
                return null;
            }
        }
        // closing the entry stream must not close the archive stream
        return new FilterInputStream( zip ) {
            @Override
            public void close() throws IOException
            {
                ((ZipInputStream)in).closeEntry();
                current = null;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        current = null;
        if( zip != null )
        {
            ZipInputStream stream = zip;
            zip = null;
            stream.close();
        }
    }
}
