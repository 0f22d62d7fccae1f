/*
 * Adapts a PersistenceEntry to ResourceFile by forwarding names, paths, timestamps, size and
 * content to the wrapped entry. Directory status and listing are both derived from the entry's
 * child list. Archive access goes through the URL the entry produces, which UrlArchiveFile then
 * reads.
 */
package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;
import com.inet.persistence.PersistenceEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * ResourceFile implementation for PersistenceEntry.
 */
@InternalApi
public class PersistenceResourceFile implements ResourceFile {

    private final PersistenceEntry entry;

    /**
     * Create a {@link ResourceFile} implementation that is based on a persistence entry.
     *
     * @param entry the persistence entry
     */
    public PersistenceResourceFile( PersistenceEntry entry )
    {
        super();
        this.entry = entry;
    }

    /**
     * @return the entry
     */
    public PersistenceEntry getEntry()
    {
        return entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceResourceFile createChild( String name )
    {
        // The entry resolves the child name itself; no path normalization is done here.
        return new PersistenceResourceFile( entry.resolve( name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return entry.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        // An entry counts as a directory only if it has at least one child, so an empty directory
        // reports false.
        return entry.getChildren().size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return entry.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        // Returns the same value as getPath; the entry offers no separate absolute form.
        return entry.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        List<PersistenceEntry> children = entry.getChildren();
        // Unlike the file-system variant this does not return null for a childless entry; with no
        // children the result is a zero-length array.
        ResourceFile[] result = new ResourceFile[children.size()];
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = new PersistenceResourceFile( children.get( i ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // The URL from the entry is opened at once by UrlArchiveFile, so read failures surface
        // from this call.
        return new UrlArchiveFile( getURL() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return entry.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        return entry.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return entry.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException
    {
        return entry.toURL();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException
    {
        InputStream result = entry.getInputStream();
        // A null stream from the entry is turned into FileNotFoundException carrying the path, so
        // the method keeps its non-null contract.
        if( result == null )
        {
            throw new FileNotFoundException( getPath() );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return entry.size();
    }

}
