package com.inet.plugin.fs;

import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The implementation for a ResourceFile in an archive.
 */
public class ZipResourceFile implements ResourceFile {

    private final ZipFile zipFile;
    private final ZipEntry entry;

    /**
     * Create a ResourceFile for an inner element of an archive.
     *
     * @param zipFile the source archive
     * @param name the name of this element
     */
    public ZipResourceFile( ZipFile zipFile, String name )
    {
        // The name may not match any real entry; findEntry then builds an entry with that name.
        this( zipFile, findEntry( zipFile, name ) );
    }

    /**
     * Create a ResourceFile for an inner element of an archive.
     *
     * @param zipFile the source archive
     * @param entry the entry
     */
    public ZipResourceFile( ZipFile zipFile, ZipEntry entry )
    {
        super();
        this.zipFile = zipFile;
        this.entry = entry;
    }

    /**
     * Create a ResourceFile for an element inside an archive file from a path like
     * "/apps/app.war!/WEB-INF/lib/x.jar" or "/apps/app.war/WEB-INF/lib/x.jar".
     *
     * @param path the path of the archive file followed by the path inside the archive
     * @return the element or null if the path does not point into an existing archive file
     */
    @Nullable
    public static ZipResourceFile create( String path )
    {
        if( path == null ) {
            return null;
        }
        String archive;
        String name;
        int separator = path.indexOf( "!/" );
        if( separator >= 0 ) {
            archive = path.substring( 0, separator );
            name = path.substring( separator + 2 );
        } else {
            // without "!" the archive ends with its extension
            String lower = path.toLowerCase();
            separator = -1;
            for( String extension : new String[] { ".war/", ".ear/", ".jar/", ".zip/" } ) {
                int index = lower.indexOf( extension );
                if( index >= 0 && (separator < 0 || index < separator) ) {
                    separator = index;
                }
            }
            if( separator < 0 ) {
                return null;
            }
            archive = path.substring( 0, separator + 4 );
            name = path.substring( separator + 5 );
        }
        File file = new File( archive );
        if( !file.isFile() ) {
            return null;
        }
        try {
            return new ZipResourceFile( new ZipFile( file ), name );
        } catch( IOException e ) {
            return null;
        }
    }

    @Nonnull
    private static ZipEntry findEntry( ZipFile zipFile, String name )
    {
        String path = name; // the path of the element
        // The trailing '/' used for the prefix match keeps "ab/x" from matching when looking for
        // "a".
        if( !path.endsWith( "/" ) )
        {
            path += "/";
        }
        // first find entry
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // An exact match is checked first on each entry. An entry under the path that comes
            // before the exact match in the archive still makes a synthetic directory entry.
            if( entryName.equals( name ) )
            {
                return entry;
            }
            if( entryName.startsWith( path ) )
            {  // do not create the entry before we know it is not the name we are searching for.
                // A synthetic entry whose name ends in '/', so isDirectory() is true even though
                // the archive has no entry for the folder.
                return new ZipEntry( path );
            }
        }
        // An unknown name still gives an entry, so exists() must be used to test whether it is
        // real.
        return new ZipEntry( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ResourceFile createChild( String name )
    {
        String childPath = ResourceFile.createNormalizeChildPath( entry.getName(), name );
        return new ZipResourceFile( zipFile, childPath );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        final String name = entry.getName();
        final int lastIndexOf = name.lastIndexOf( '/' );
        // For a name like "a/b/" this gives "b". The length check keeps "/" as a single character.
        if( name.length() > 1 && lastIndexOf == name.length() - 1 )
        {
            // remove trailing path delimiter
            int index = name.lastIndexOf( '/', lastIndexOf - 1 );
            if( index >= 0 )
            {
                return name.substring( index + 1, lastIndexOf );
            }
            return name.substring( 0, lastIndexOf );
        }
        return name.substring( lastIndexOf + 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory()
    {
        return entry.isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        String name = entry.getName();
        String pathName = name; // the path of the element
        if( !pathName.endsWith( "/" ) )
        {
            pathName += "/";
        }
        // The root "/" or "" always exists, even in an empty archive.
        if( pathName.equals( "/" ) )
        {
            return true;
        }
        // first find entry
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            String entryName = entries.nextElement().getName();
            if( entryName.equals( name ) )
            {
                return true;
            }
            // A name that appears only as the prefix of other entries counts as an existing
            // implicit directory.
            if( entryName.startsWith( pathName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAbsolutePath()
    {
        return zipFile.getName() + "/" + entry.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceFile[] listFiles()
    {
        if( !isDirectory() )
            return null;

        String path = getPath(); // the path of the element
        if( path.equals( "/" ) )
        {
            // A real directory path already ends in '/', so an entry name is matched directly
            // after the prefix.
            path = ""; // if we search root than the start path is not "/" but the root "" itself.
        }

        final int pathLength = path.length();
        // The set needs equals and hashCode by path, so that several files in one subdirectory
        // give only one pseudo directory.
        HashSet<ZipResourceFile> files = new HashSet<ZipResourceFile>(); // we use a Set, because entries can be repeated.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry e = entries.nextElement();
            String entryName = e.getName();
            // The length check leaves out the directory's own entry.
            if( entryName.length() > pathLength && entryName.startsWith( path ) )
            {
                // Searching from pathLength + 1 skips a '/' right at the start of the remainder.
                // Example: path "a/", entry "a/b/c" gives "a/b/".
                int slashIdx = entryName.indexOf( '/', pathLength + 1 );
                if( slashIdx < 0 )
                {
                    files.add( new ZipResourceFile( zipFile, e ) );
                }
                else
                {   // we have to create the pseudo directory entry because we may not have any entry for it
                    String dirName = entryName.substring( 0, slashIdx + 1 );
                    // This goes through findEntry, which scans the whole archive again for each
                    // such entry.
                    files.add( new ZipResourceFile( zipFile, dirName ) );
                }
            }
        }
        return files.toArray( new ResourceFile[files.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        return new ZipArchiveFile( zipFile, entry );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return entry.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        // getTime returns -1 when the entry has no time stored.
        return entry.getTime();
    }

    /**
     * {@inheritDoc}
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
        // Only the entry path is compared, so equal paths from different zip files are equal.
        return getPath().hashCode();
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
        final ZipResourceFile other = (ZipResourceFile)obj;
        return getPath().equals( other.getPath() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public URL getURL() throws MalformedURLException
    {
        return new URL( "jar", null, IOFunctions.getFileURL( zipFile.getName() ) + "!/" + entry.getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public InputStream getInputStream() throws FileNotFoundException
    {
        try
        {
            return zipFile.getInputStream( entry );
        }
        catch( IOException e )
        {
            // The IOException is wrapped so that the declared FileNotFoundException can be thrown,
            // and the original stays as the cause.
            FileNotFoundException fnfe = new FileNotFoundException( e.getMessage() );
            fnfe.initCause( e );
            throw fnfe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        // getSize returns -1 when the size is unknown, which is always the case for synthetic
        // entries.
        return entry.getSize();
    }

}
