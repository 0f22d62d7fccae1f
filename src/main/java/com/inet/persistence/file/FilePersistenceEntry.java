package com.inet.persistence.file;

import com.inet.error.ErrorCode;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An entry of the {@link FilePersistence}. The entry "/a/b" is the file or folder "a/b" below the root folder: an entry
 * with a value and no children is a file, an entry with children is a folder. If an entry with children has a value
 * too, the value is the file {@value #VALUE_FILE} in its folder; this name can not be the name of an entry, because
 * entry names can not contain '$'.
 */
public class FilePersistenceEntry extends PersistenceEntry
{

    /** Name of the file with the value of an entry that is a folder. */
    static final String VALUE_FILE = "$value";

    @Nonnull
    private final File   rootFolder;

    @Nonnull
    private final String path;

    /**
     * Create an entry.
     *
     * @param rootFolder the root folder of the persistence
     * @param path the absolute path of the entry, e.g. "/folder/data.dat"
     */
    FilePersistenceEntry( @Nonnull File rootFolder, @Nonnull String path )
    {
        this.rootFolder = rootFolder;
        this.path = path.length() > 1 && path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;
    }

    /**
     * @return the file or folder of this entry
     */
    @Nonnull
    private File getFile()
    {
        return "/".equals( path ) ? rootFolder : new File( rootFolder, path.substring( 1 ) );
    }

    /**
     * @return the file with the value of this entry, it may not exist
     */
    @Nonnull
    private File getValueFile()
    {
        File file = getFile();
        return file.isDirectory() ? new File( file, VALUE_FILE ) : file;
    }

    /**
     * Make sure that the folder exists. A file on the way, which is the value of an entry, is moved into the new
     * folder as its value file.
     *
     * @param folder the folder
     * @throws IOException if the folder can not be created
     */
    private void ensureFolder( @Nonnull File folder ) throws IOException
    {
        if( folder.isDirectory() )
        {
            return;
        }
        File parent = folder.getParentFile();
        if( parent != null && !folder.equals( rootFolder ) )
        {
            ensureFolder( parent );
        }
        if( folder.isFile() )
        {
            File temp = new File( folder.getParentFile(), folder.getName() + ".$moving" );
            Files.move( folder.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING );
            Files.createDirectory( folder.toPath() );
            Files.move( temp.toPath(), new File( folder, VALUE_FILE ).toPath() );
        }
        else
        {
            Files.createDirectories( folder.toPath() );
        }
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
    @Override
    public PersistenceEntry resolve( String item ) throws NullPointerException, IllegalArgumentException
    {
        String resolved = PersistenceHelper.resolve( path, item.replace( '\\', '/' ) );
        if( !resolved.startsWith( "/" ) || resolved.startsWith( "/../" ) || resolved.equals( "/.." ) )
        {
            throw new IllegalArgumentException( "Path outside of the persistence: " + item );
        }
        for( String segment : resolved.split( "/" ) )
        {
            if( segment.indexOf( '$' ) >= 0 )
            {
                throw new IllegalArgumentException( "Invalid persistence key: " + item );
            }
        }
        return new FilePersistenceEntry( rootFolder, resolved );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceEntry getParent()
    {
        String parent = "/".equals( path ) ? null : PersistenceHelper.getParentPath( path );
        return parent == null ? null : new FilePersistenceEntry( rootFolder, parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RandomAccessRead getRandomAccessRead()
    {
        File file = getValueFile();
        if( !file.isFile() )
        {
            return null;
        }
        try
        {
            return new FileRandomAccessRead( file );
        }
        catch( FileNotFoundException ex )
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return getFile().exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PersistenceEntry> getChildren()
    {
        String[] names = getFile().list();
        if( names == null )
        {
            return Collections.emptyList();
        }
        Arrays.sort( names );
        List<PersistenceEntry> children = new ArrayList<>( names.length );
        String prefix = "/".equals( path ) ? "/" : path + '/';
        for( String name : names )
        {
            if( name.indexOf( '$' ) < 0 )
            {
                children.add( new FilePersistenceEntry( rootFolder, prefix + name ) );
            }
        }
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString()
    {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString( String text ) throws NullPointerException
    {
        setBytes( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes()
    {
        File file = getValueFile();
        if( !file.isFile() )
        {
            return null;
        }
        try
        {
            return Files.readAllBytes( file.toPath() );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBytes( byte[] binary ) throws NullPointerException
    {
        if( binary == null )
        {
            throw new NullPointerException();
        }
        try( OutputStream out = getOutputStream() )
        {
            out.write( binary );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream()
    {
        File file = getValueFile();
        if( !file.isFile() )
        {
            return null;
        }
        try
        {
            return new FileInputStream( file );
        }
        catch( FileNotFoundException ex )
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInputStream( InputStream stream ) throws NullPointerException
    {
        if( stream == null )
        {
            throw new NullPointerException();
        }
        try( OutputStream out = getOutputStream() )
        {
            stream.transferTo( out );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream()
    {
        try
        {
            File file = getFile();
            File parent = file.getParentFile();
            if( parent != null && !file.equals( rootFolder ) )
            {
                ensureFolder( parent );
            }
            return new FileOutputStream( getValueFile() );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size()
    {
        File file = getValueFile();
        return file.isFile() ? file.length() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteTree()
    {
        File file = getFile();
        if( !file.exists() )
        {
            return;
        }
        try
        {
            deleteRecursive( file );
        }
        catch( IOException ex )
        {
            throw new IllegalStateException( "Can not delete " + path, ex );
        }
    }

    private static void deleteRecursive( @Nonnull File file ) throws IOException
    {
        File[] children = file.listFiles();
        if( children != null )
        {
            for( File child : children )
            {
                deleteRecursive( child );
            }
        }
        Files.deleteIfExists( file.toPath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteValue()
    {
        try
        {
            File file = getFile();
            if( file.isFile() )
            {
                Files.delete( file.toPath() );
            }
            else if( file.isDirectory() )
            {
                Files.deleteIfExists( new File( file, VALUE_FILE ).toPath() );
            }
        }
        catch( IOException ex )
        {
            throw new IllegalStateException( "Can not delete the value of " + path, ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        File file = getValueFile();
        if( !file.exists() )
        {
            file = getFile();
        }
        return file.exists() ? file.lastModified() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveTo( String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        PersistenceEntry target = resolve( PersistenceHelper.resolve( "/", newPath ) );
        File source = getFile();
        File targetFile = ((FilePersistenceEntry)target).getFile();
        if( !source.exists() )
        {
            throw new IllegalStateException( "The entry does not exist: " + path );
        }
        if( targetFile.exists() )
        {
            throw new IllegalStateException( "The target exists already: " + target.getPath() );
        }
        try
        {
            File parent = targetFile.getParentFile();
            if( parent != null )
            {
                ensureFolder( parent );
            }
            Files.move( source.toPath(), targetFile.toPath() );
        }
        catch( IOException ex )
        {
            throw new IllegalStateException( "Can not move " + path + " to " + target.getPath(), ex );
        }
    }
}
