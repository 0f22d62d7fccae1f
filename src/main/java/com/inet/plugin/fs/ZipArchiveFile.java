package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Archive abstraction for an archive that is stored as entry of a {@link ZipFile}.
 */
@InternalApi
public class ZipArchiveFile extends BaseArchiveFile implements ArchiveFile {

    /**
     * The outer archive, it must stay open for as long as this archive is used.
     */
    private final ZipFile zipFile;

    /**
     * The entry of the outer archive with the data of this archive.
     */
    private final ZipEntry entry;

    /**
     * @param zipFile the outer archive
     * @param entry the entry with the data of this archive
     * @throws IOException if opening fails
     */
    public ZipArchiveFile( ZipFile zipFile, ZipEntry entry ) throws IOException
    {
        super();
        this.zipFile = zipFile;
        this.entry = entry;
        open();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ZipInputStream openZipStream() throws IOException
    {
        // every call opens a new stream of the entry
        InputStream input = zipFile.getInputStream( entry );
        if( input == null )
        {
            throw new IOException( "Entry not found: " + getName() );
        }
        return new ZipInputStream( input );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return zipFile.getName() + "!/" + entry.getName();
    }

}
