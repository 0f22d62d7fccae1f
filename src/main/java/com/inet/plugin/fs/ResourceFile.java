package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * This is a simple abstraction for resources like files, archive files and simple URLs
 */
@InternalApi
public interface ResourceFile {

    /**
     * Create a child. The child does not need to exists.
     *
     * @param name the child name
     * @return the ResourceFile of the child, never null
     */
    ResourceFile createChild( @Nonnull String name );

    /**
     * @return the name
     */
    String getName();

    /**
     * @return true if this is a directory
     */
    boolean isDirectory();

    /**
     * @return true if this exists
     */
    boolean exists();

    String getAbsolutePath();

    ResourceFile[] listFiles();

    ArchiveFile createArchiveFile( ) throws ZipException, IOException;

    String getPath();

    long lastModified();

    @Nonnull
    URL getURL() throws MalformedURLException;

    @Nonnull
    InputStream getInputStream() throws FileNotFoundException;

    /**
     * The content length in bytes.
     *
     * @return the byte count
     */
    long length();

    /**
     * Create a normalized child path.
     *
     * @param name the current path
     * @param child the path that is relative to name
     * @return the normalized path. A normalized path have no "/./" and no "/../" anymore.
     */
    @Nonnull
    static String createNormalizeChildPath( @Nonnull String name, @Nonnull String child )
    {
        // build path
        if( !name.endsWith( "/" ) && name.length() > 0 )
        {
            // A separator is added only for a non-empty name, so "" plus "a" gives "a", not "/a".
            name += '/';
        }
        name += child;
        // normalize
        for( int i = name.indexOf( "/../" ); i > 0; i = name.indexOf( "/../" ) )
        {
            // When there is no earlier '/', parent is -1 and the whole prefix is dropped, so
            // "b/../c" becomes "c".
            int parent = name.lastIndexOf( '/', i - 1 );
            name = name.substring( 0, parent + 1 ) + name.substring( i + 4, name.length() );
        }
        if( name.endsWith( "/.." ) )
        { //we do not convert ".." alone;
            // Drops the trailing "/.." together with the segment before it, so "a/b/.." becomes
            // "a/".
            name = name.substring( 0, name.lastIndexOf( '/', name.length() - 3 - 1 ) + 1 );
        }
        // This runs after ".." is resolved, so a "/./" met during the loop counts as a segment of
        // its own there.
        return name.replace( "/./", "/" );
    }
}
