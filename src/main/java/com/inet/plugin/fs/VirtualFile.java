/*
 * Represents a single in-memory resource made of a name, a timestamp, a length and one
 * caller-supplied stream, with no backing location. It reports itself as an existing
 * non-directory, has no children to list, and yields an archive with no entries. The name also
 * serves as the path and the absolute path. The stream is handed out as it is and is closed at
 * finalization.
 */
package com.inet.plugin.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * A "virtual" file. It is not connected to any real filesystem
 */
public class VirtualFile implements ResourceFile {

    private final String name;
    private final long modifiedTime;
    /**
     * Shared by every getInputStream call and never reopened, so bytes consumed by one reader are
     * gone for the next; it may be null.
     */
    private final InputStream content;
    /**
     * Taken from the constructor as given, not measured from the stream.
     */
    private final long length;

    /**
     * Create a virtual file without location in a file system.
     *
     * @param name the name for this file
     * @param lastModified the last modified time or 0 if the time is not important
     * @param content the content
     * @param length the content length
     */
    public VirtualFile( String name, long lastModified, InputStream content, long length )
    {
        super();
        this.name = name;
        this.modifiedTime = lastModified;
        this.content = content;
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile createChild( String name )
    {
        // The child gets only the given name, not a path under this file, with time 0 and no
        // content, so its getInputStream throws; it still reports that it exists.
        return new VirtualFile( name, 0, null, 0 );
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // An empty archive: no entries are ever found or iterated, entry content is null, and
        // close releases nothing.
        return new ArchiveFile() {

            @Override
            public String getName()
            {
                return VirtualFile.this.name;
            }

            @Override
            public InputStream getInputStream( ZipEntry first ) throws IOException
            {
                return null;
            }

            @Override
            public ZipEntry getEntry( String groupName ) throws IOException
            {
                return null;
            }

            @Override
            public ZipEntry getNextEntry() throws IOException
            {
                return null;
            }

            @Override
            public void close() throws IOException
            {
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        return modifiedTime;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException
    {
        // A file created without content, such as one from createChild, fails here instead of
        // returning null.
        if( content == null )
        {
            throw new FileNotFoundException( "There is no content available for '" + name + "'" );
        }
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Closes the stream when the object is collected, skipping a null stream and ignoring
        // close errors; a stream handed out earlier is closed along with it.
        if( content != null )
        {
            try
            {
                content.close();
            }
            catch( IOException e )
            {
                // ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return length;
    }

}
