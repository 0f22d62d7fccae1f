/*
 * Adapts a java.io.File to ResourceFile by passing each query straight to the wrapped File, so
 * results follow File semantics: a missing file reports false, 0 or null rather than throwing.
 * Children and listed entries are wrapped as new FileResourceFile objects around File instances.
 * Archive access goes through the file's URL into UrlArchiveFile, which opens the data while it is
 * being constructed.
 */
package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * ResourceFile implementation for files of the file system.
 */
@InternalApi
public class FileResourceFile implements ResourceFile {

    private final File file;

    /**
     * @param file the path of the file
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public FileResourceFile( String file )
    {
        // The string is taken as given; a relative path resolves against the process working
        // directory, as java.io.File does.
        this( new File( file ) );
    }

    /**
     * @param file the file
     */
    public FileResourceFile( File file )
    {
        super();
        this.file = file;
    }

    /**
     * @return the file
     */
    public File getFile()
    {
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public FileResourceFile createChild( String name )
    {
        // Built with the File(parent, child) constructor, so the name is not normalized and the
        // child need not exist.
        return new FileResourceFile( new File( file, name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return file.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return file.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        File[] files = file.listFiles();
        // File.listFiles yields null when this is not a directory or the listing fails, and that
        // null is passed on; an empty directory gives a zero-length array instead.
        if( files == null )
        {
            return null;
        }
        ResourceFile[] result = new ResourceFile[files.length];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = new FileResourceFile( files[i] );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // UrlArchiveFile opens the URL in its constructor, so a missing or unreadable file fails
        // here with an IOException rather than on first entry access.
        return new UrlArchiveFile( getURL() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        // File.lastModified reports 0 for a missing file, so 0 cannot be told apart from an
        // unknown time.
        return file.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return file.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException
    {
        return IOFunctions.getFileURL( file );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException
    {
        // Opens a fresh stream on every call, which the caller must close; a missing file or a
        // directory throws FileNotFoundException.
        return new FileInputStream( file );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return file.length();
    }

}
