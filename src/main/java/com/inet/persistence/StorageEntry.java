package com.inet.persistence;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file or folder given by a URL: a file of the file system or any other resource that a URL can read. A folder has
 * children, a file has content.
 */
@InternalApi
public abstract class StorageEntry
{
    /**
     * Returns the entry of a URL.
     *
     * @param url the location
     * @return the entry or null if the URL can not be resolved
     */
    @Nullable
    public static StorageEntry resolve( @Nullable URL url )
    {
        if( url == null )
        {
            return null;
        }
        if( "file".equals( url.getProtocol() ) )
        {
            try
            {
                return new FileEntry( new File( url.toURI() ) );
            }
            catch( URISyntaxException | IllegalArgumentException e )
            {
                return new FileEntry( new File( url.getPath() ) );
            }
        }
        return new UrlEntry( url );
    }

    /**
     * Returns the name, the last part of the path.
     *
     * @return the name
     */
    @Nonnull
    public abstract String getName();

    /**
     * Returns the full path.
     *
     * @return the path
     */
    @Nonnull
    public abstract String getPath();

    /**
     * Returns whether the entry exists.
     *
     * @return true if it exists
     */
    public abstract boolean exists();

    /**
     * Returns the children of a folder.
     *
     * @return the children, empty for a file
     */
    @Nonnull
    public abstract List<? extends StorageEntry> getChildren();

    /**
     * Returns the content of a file.
     *
     * @return the content
     * @throws IOException if it can not be read
     */
    @Nonnull
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns the content of a file with random access.
     *
     * @return the content
     * @throws IOException if it can not be read
     */
    @Nonnull
    public RandomAccessRead getRandomAccessRead() throws IOException
    {
        try( InputStream in = getInputStream() )
        {
            return RandomAccessRead.wrap( in.readAllBytes() );
        }
    }

    /**
     * Returns the time of the last modification.
     *
     * @return the time in milliseconds, 0 if unknown
     */
    public abstract long lastModified();

    /**
     * Returns the size of a file.
     *
     * @return the size in bytes, -1 if unknown
     */
    public abstract long size();

    /**
     * Returns the URL of the entry.
     *
     * @return the URL
     * @throws MalformedURLException if there is no URL for it
     */
    @Nonnull
    public abstract URL toURL() throws MalformedURLException;

    @Override
    public String toString()
    {
        return getPath();
    }

    /**
     * An entry of the file system.
     */
    private static class FileEntry extends StorageEntry
    {
        private final File file;

        FileEntry( @Nonnull File file )
        {
            this.file = file;
        }

        @Override
        public String getName()
        {
            return file.getName();
        }

        @Override
        public String getPath()
        {
            return file.getPath();
        }

        @Override
        public boolean exists()
        {
            return file.exists();
        }

        @Override
        public List<? extends StorageEntry> getChildren()
        {
            File[] files = file.listFiles();
            if( files == null )
            {
                return Collections.emptyList();
            }
            List<StorageEntry> children = new ArrayList<>( files.length );
            for( File child : files )
            {
                children.add( new FileEntry( child ) );
            }
            return children;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            return new FileInputStream( file );
        }

        @Override
        public RandomAccessRead getRandomAccessRead() throws IOException
        {
            return RandomAccessRead.wrap( file );
        }

        @Override
        public long lastModified()
        {
            return file.lastModified();
        }

        @Override
        public long size()
        {
            return file.length();
        }

        @Override
        public URL toURL() throws MalformedURLException
        {
            return file.toURI().toURL();
        }
    }

    /**
     * A single resource read through its URL.
     */
    private static class UrlEntry extends StorageEntry
    {
        private final URL url;

        UrlEntry( @Nonnull URL url )
        {
            this.url = url;
        }

        @Override
        public String getName()
        {
            String path = url.getPath();
            if( path.endsWith( "/" ) )
            {
                path = path.substring( 0, path.length() - 1 );
            }
            return path.substring( path.lastIndexOf( '/' ) + 1 );
        }

        @Override
        public String getPath()
        {
            return url.toString();
        }

        @Override
        public boolean exists()
        {
            try( InputStream in = url.openStream() )
            {
                return true;
            }
            catch( IOException e )
            {
                return false;
            }
        }

        @Override
        public List<? extends StorageEntry> getChildren()
        {
            return Collections.emptyList();
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            return url.openStream();
        }

        @Override
        public long lastModified()
        {
            try
            {
                URLConnection connection = url.openConnection();
                return connection.getLastModified();
            }
            catch( IOException e )
            {
                return 0;
            }
        }

        @Override
        public long size()
        {
            try
            {
                return url.openConnection().getContentLengthLong();
            }
            catch( IOException e )
            {
                return -1;
            }
        }

        @Override
        public URL toURL()
        {
            return url;
        }
    }
}
