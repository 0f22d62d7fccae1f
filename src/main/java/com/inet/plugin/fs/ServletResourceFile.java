/*
 * Exposes web-application resources through a ServletContext, identified by a path within that
 * context where a trailing "/" marks a directory. Every query goes back to the context at call
 * time and nothing is cached. Directory detection combines the trailing slash with
 * getResourcePaths listings, and size and timestamp come from opening a URLConnection on the
 * resolved URL. Children come from normalizing path strings, and identity rests on the path alone.
 */
package com.inet.plugin.fs;

import com.inet.logging.LogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.ServletContext;

/**
 * ResourceFile implementation for servlet resources.
 */
public class ServletResourceFile implements ResourceFile {

    @Nonnull
    private final ServletContext context;
    @Nonnull
    private final String path;

    /**
     * @param servletContext the servlet context
     * @param path the absolute path
     */
    public ServletResourceFile( @Nonnull ServletContext servletContext, @Nonnull String path )
    {
        this.context = servletContext;
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile createChild( @Nonnull String name )
    {
        // Joins the paths and collapses "." and ".." segments; for example, path "/WEB-INF/" with
        // name "../a.txt" becomes "/WEB-INF/../a.txt" and then "/a.txt".
        String childPath = ResourceFile.createNormalizeChildPath( path, name );
        return new ServletResourceFile( context, childPath );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // A trailing slash is excluded first; for example, "/WEB-INF/lib/" gives end 12, the
        // previous slash is at 8, and the name is "lib".
        int end = path.endsWith( "/" ) ? path.length() - 1 : path.length();
        return path.substring( path.lastIndexOf( '/', end - 1 ) + 1, end );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        if( path.endsWith( "/" ) )
        {
            return true;
        }
        // The parent keeps its trailing slash, so "/WEB-INF/lib" gives "/WEB-INF/"; the container
        // lists subdirectories with a trailing "/", which is why path + "/" is looked up.
        String parentPath = path.substring( 0, path.lastIndexOf( '/' ) + 1 );
        @SuppressWarnings("unchecked")
        Set<String> files = context.getResourcePaths( parentPath );
        if( files != null && files.contains( path + "/" ) )
            return true;
        @SuppressWarnings("unchecked")
        Set<String> children = context.getResourcePaths( path );
        return children != null && children.size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        try
        {
            // A path the context has no URL for still exists if isDirectory finds it; a path the
            // context rejects as malformed counts as missing.
            return context.getResource( path ) != null || isDirectory();
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return path;
    }

    /**
     * @return the a String representation.
     */
    @Override
    public String toString()
    {
        return getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hash and equality both depend only on the path, which keeps them consistent; the servlet
        // context is ignored, so equal paths from different contexts match.
        return path.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final ServletResourceFile other = (ServletResourceFile)obj;
        return path.equals( other.path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        @SuppressWarnings("unchecked")
        Set<String> children = context.getResourcePaths( path );
        // A null listing from the context is passed on as null; children come back as full paths,
        // so each one is wrapped directly.
        if( children == null )
        {
            return null;
        }
        ResourceFile[] result = new ResourceFile[children.size()];
        Iterator<String> childPaths = children.iterator();
        for( int i = 0; i < result.length; i++ )
        {
            result[i] = new ServletResourceFile( context, childPaths.next() );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile( ) throws ZipException, IOException
    {
        return new UrlArchiveFile( getURL() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used")
    @Override
    public long lastModified()
    {
        try
        {
            // Opens a new URLConnection on every call; a failure is logged and 0 is returned, the
            // same value URLConnection reports for an unknown date.
            return getURL().openConnection().getLastModified();
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException
    {
        URL url = context.getResource( path );
        if( url != null )
        {
            return url;
        }
        // When the context has no resource, a "file" URL built from the raw path is returned
        // instead, so callers still get a URL, and opening it reads that path on the local file
        // system.
        return new URL( "file", "", getAbsolutePath() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException
    {
        InputStream result = context.getResourceAsStream( path );
        if( result == null )
        {
            throw new FileNotFoundException( path );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used")
    @Override
    public long length()
    {
        try
        {
            // getContentLength returns an int, which is -1 when the length is unknown, and it is
            // widened to long here; an IOException is logged and yields 0.
            return getURL().openConnection().getContentLength();
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return 0;
    }

}
