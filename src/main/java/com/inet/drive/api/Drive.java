package com.inet.drive.api;

import com.inet.drive.api.feature.MetaKey;
import com.inet.id.GUID;
import com.inet.lib.io.URLProtocolManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The drive: a tree of folders and files of the users, stored in the {@link Persistence}. Every entry has a fixed
 * id that stays the same when its content changes, and a path made of the names of its folders, e.g.
 * "/reports/sales.rpt". The root folder has the path "/".
 * <p>
 * Storage: each entry is the persistence node "drive/entries/&lt;id&gt;" with the sub nodes "info" (name, parent,
 * kind, owner, modification time), "content" (the bytes of a file), "meta" (the meta data read by the file type
 * handlers) and "children/&lt;child id&gt;" (the names of the entries of a folder).
 * <p>
 * The drive also registers the URL protocol "drive": "drive:&lt;id&gt;" and "drive:&lt;encoded path&gt;" read the
 * content of a file.
 */
public class Drive
{
    /**
     * The id of the root folder.
     */
    static final String ROOT_ID = "root";

    private static final String NAME = "name";

    private static final String PARENT = "parent";

    private static final String FOLDER = "folder";

    private static final String OWNER = "owner";

    private static final String MODIFIED = "modified";

    private static final String PERMISSION_PREFIX = "permission.";

    private static final String META_STAMP = "stamp";

    private static final String META_PREFIX = "meta.";

    private static Drive instance;

    private final PersistenceEntry entries;

    private final DrivePermissionChecker permissionChecker = new DrivePermissionChecker( this );

    /**
     * Create a drive on a persistence node.
     * @param base the node that holds the drive
     */
    Drive( @Nonnull PersistenceEntry base )
    {
        entries = base.resolve( "entries" );
    }

    /**
     * Get the drive of this server. The first call registers the URL protocol "drive".
     * @return the drive
     */
    @Nonnull
    public static synchronized Drive getInstance()
    {
        if( instance == null )
        {
            instance = new Drive( Persistence.getInstance().resolve( "drive" ) );
            URLProtocolManager.register( "drive", new DriveURLHandler() );
        }
        return instance;
    }

    /**
     * Find an entry by its id or its path. A text that starts with "/" is a path; other texts are tried as id first
     * and then as path from the root.
     * @param pathOrId the id, e.g. from {@link DriveEntry#getID()}, or the path, e.g. "/reports/sales.rpt"; "/" and ""
     *            are the root folder
     * @return the entry or null if nothing exists there
     */
    @Nullable
    public DriveEntry resolve( @Nullable String pathOrId )
    {
        if( pathOrId == null )
        {
            return null;
        }
        synchronized( this )
        {
            ensureRoot();
            if( isValidId( pathOrId ) && node( pathOrId ).resolve( "info" ).exists() )
            {
                return new DriveEntry( this, pathOrId );
            }
            String id = findId( pathOrId );
            return id == null ? null : new DriveEntry( this, id );
        }
    }

    /**
     * Create a new folder.
     * @param parentPath the path of the parent folder, "" or "/" for the root
     * @param name the name of the new folder
     * @return the new folder
     * @throws DriveOperationConflictException if the parent does not exist or is no folder, or the name is used
     * @throws IllegalArgumentException if the name is not valid
     */
    @Nullable
    public DriveEntry createFolder( @Nonnull String parentPath, @Nonnull String name ) throws DriveOperationConflictException
    {
        checkName( name );
        synchronized( this )
        {
            ensureRoot();
            String parentId = findId( parentPath );
            if( parentId == null || !isFolder( parentId ) )
            {
                throw new DriveOperationConflictException( "No folder: " + parentPath );
            }
            if( findChild( parentId, name ) != null )
            {
                throw new DriveOperationConflictException( "The name is already used: " + name );
            }
            return new DriveEntry( this, createChild( parentId, name, true ) );
        }
    }

    /**
     * Write a file. An existing file keeps its id and gets the new content; missing folders of the path are
     * created. The stream is read to its end and closed.
     * @param path the path of the file, e.g. "/reports/sales.rpt"
     * @param content the new content
     * @return the file
     * @throws DriveOperationConflictException if the path names a folder, or a file stands where a folder is needed
     * @throws IOException if the content can not be read or written
     */
    @Nonnull
    public DriveEntry createOrReplace( @Nonnull String path, @Nonnull InputStream content ) throws IOException
    {
        try( InputStream in = content )
        {
            String[] names = splitPath( path );
            if( names.length == 0 )
            {
                throw new DriveOperationConflictException( "The root is a folder: " + path );
            }
            synchronized( this )
            {
                ensureRoot();
                String id = ROOT_ID;
                for( int i = 0; i < names.length - 1; i++ )
                {
                    checkName( names[i] );
                    String child = findChild( id, names[i] );
                    if( child == null )
                    {
                        child = createChild( id, names[i], true );
                    }
                    else if( !isFolder( child ) )
                    {
                        throw new DriveOperationConflictException( "Not a folder: " + names[i] + " in " + path );
                    }
                    id = child;
                }
                String name = names[names.length - 1];
                checkName( name );
                String fileId = findChild( id, name );
                if( fileId == null )
                {
                    fileId = createChild( id, name, false );
                }
                else if( isFolder( fileId ) )
                {
                    throw new DriveOperationConflictException( "A folder has this path: " + path );
                }
                writeContent( fileId, in, null );
                return new DriveEntry( this, fileId );
            }
        }
    }

    /**
     * Write a file, see {@link #createOrReplace(String, InputStream)}.
     * @param path the path of the file; its elements are the names of the folders and the file
     * @param content the new content
     * @return the file
     * @throws IOException if the file can not be written
     */
    @Nonnull
    public DriveEntry createOrReplace( @Nonnull Path path, @Nonnull InputStream content ) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        for( Path name : path )
        {
            builder.append( '/' ).append( name );
        }
        return createOrReplace( builder.toString(), content );
    }

    /**
     * @return the checker of the permissions of the current user on entries
     */
    @Nonnull
    public DrivePermissionChecker getPermissionChecker()
    {
        return permissionChecker;
    }

    // ---- storage, used by the entries

    /**
     * @param id an entry id
     * @return the persistence node of the entry
     */
    @Nonnull
    PersistenceEntry node( @Nonnull String id )
    {
        return entries.resolve( id );
    }

    /**
     * @param id an entry id
     * @return true if the entry exists
     */
    boolean exists( @Nonnull String id )
    {
        return node( id ).resolve( "info" ).exists();
    }

    /**
     * @param id an entry id
     * @return the stored properties of the entry, empty if it does not exist
     */
    @Nonnull
    Properties info( @Nonnull String id )
    {
        return read( node( id ).resolve( "info" ) );
    }

    /**
     * @param id an entry id
     * @return true if the entry is a folder
     */
    boolean isFolder( @Nonnull String id )
    {
        return Boolean.parseBoolean( info( id ).getProperty( FOLDER ) );
    }

    /**
     * @param id an entry id
     * @return the id of the parent folder, null for the root and for missing entries
     */
    @Nullable
    String getParentId( @Nonnull String id )
    {
        return info( id ).getProperty( PARENT );
    }

    /**
     * @param id an entry id
     * @return the name of the entry, empty for the root
     */
    @Nonnull
    String getName( @Nonnull String id )
    {
        return info( id ).getProperty( NAME, "" );
    }

    /**
     * @param id an entry id
     * @return the last modification time in milliseconds, 0 if the entry does not exist
     */
    long getLastModified( @Nonnull String id )
    {
        return Long.parseLong( info( id ).getProperty( MODIFIED, "0" ) );
    }

    /**
     * @param id an entry id
     * @return the path from the root, e.g. "/reports/sales.rpt"
     */
    @Nonnull
    synchronized String getPath( @Nonnull String id )
    {
        List<String> names = new ArrayList<>();
        for( String current = id; current != null && !ROOT_ID.equals( current ); current = getParentId( current ) )
        {
            names.add( getName( current ) );
        }
        Collections.reverse( names );
        return '/' + String.join( "/", names );
    }

    /**
     * Get the stored properties of an entry and of all its folders up to the root.
     * @param id an entry id
     * @return the properties, the entry first; empty if the entry does not exist
     */
    @Nonnull
    synchronized List<Properties> infoChain( @Nonnull String id )
    {
        List<Properties> chain = new ArrayList<>();
        for( String current = id; current != null && exists( current ); current = getParentId( current ) )
        {
            chain.add( info( current ) );
        }
        return chain;
    }

    /**
     * Check an owner or a grant in the stored properties of an entry.
     * @param info the properties of an entry
     * @param accountID the account
     * @param permissionType the permission type, null to check the owner
     * @return true if the account is the owner or has the permission type on the entry
     */
    static boolean isGranted( @Nonnull Properties info, @Nonnull GUID accountID, @Nullable String permissionType )
    {
        String value = info.getProperty( permissionType == null ? OWNER : PERMISSION_PREFIX + permissionType );
        if( value == null )
        {
            return false;
        }
        for( String account : value.split( "," ) )
        {
            if( account.trim().equals( accountID.toString() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace the content of a file.
     * @param id the id of the file
     * @param content the new content, it is read to its end but not closed
     * @param expectedLastModified the modification time the caller has read, or null
     * @throws IOException if the content can not be written or the file was changed in between
     */
    synchronized void writeContent( @Nonnull String id, @Nonnull InputStream content, @Nullable Long expectedLastModified ) throws IOException
    {
        checkUnchanged( id, expectedLastModified );
        try
        {
            node( id ).resolve( "content" ).setInputStream( content );
        }
        catch( RuntimeException ex )
        {
            throw new DriveIOException( "Can not write the content of " + getPath( id ), ex );
        }
        contentWritten( id );
    }

    /**
     * Mark the content of a file as new: set the modification time and drop the meta data of the old content.
     * @param id the id of the file
     */
    synchronized void contentWritten( @Nonnull String id )
    {
        Properties info = info( id );
        info.setProperty( MODIFIED, Long.toString( nextModified( info ) ) );
        write( node( id ).resolve( "info" ), info );
        node( id ).resolve( "meta" ).deleteTree();
    }

    /**
     * Delete an entry with all its sub entries.
     * @param id the id of the entry
     * @param expectedLastModified the modification time the caller has read, or null
     * @throws DriveOperationConflictException if the entry is the root or was changed in between
     */
    synchronized void delete( @Nonnull String id, @Nullable Long expectedLastModified ) throws DriveOperationConflictException
    {
        if( ROOT_ID.equals( id ) )
        {
            throw new DriveOperationConflictException( "The root folder can not be deleted." );
        }
        if( !exists( id ) )
        {
            return;
        }
        checkUnchanged( id, expectedLastModified );
        String parentId = getParentId( id );
        deleteTree( id );
        if( parentId != null )
        {
            node( parentId ).resolve( "children" ).resolve( id ).deleteTree();
            touch( parentId );
        }
    }

    /**
     * Get a meta data value of a file. The values are read once per content by the first file type handler that
     * accepts the file and are kept in the persistence.
     * @param entry the file
     * @param key the key
     * @param <T> the type of the value
     * @return the value or null
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    synchronized <T> T getMetaData( @Nonnull DriveEntry entry, @Nonnull MetaKey<T> key )
    {
        String id = entry.getID();
        if( !exists( id ) || isFolder( id ) )
        {
            return null;
        }
        PersistenceEntry metaNode = node( id ).resolve( "meta" );
        Properties meta = read( metaNode );
        String stamp = Long.toString( getLastModified( id ) );
        if( !stamp.equals( meta.getProperty( META_STAMP ) ) )
        {
            meta = new Properties();
            meta.setProperty( META_STAMP, stamp );
            for( Map.Entry<MetaKey<?>, Object> value : readMetaData( entry ).entrySet() )
            {
                if( value.getValue() != null )
                {
                    meta.setProperty( META_PREFIX + value.getKey().getKey(), encode( value.getValue() ) );
                }
            }
            write( metaNode, meta );
        }
        return (T)decode( meta.getProperty( META_PREFIX + key.getKey() ) );
    }

    /**
     * @return the file type handlers of all plugins
     */
    @Nonnull
    static List<DriveFileTypeHandler> getFileTypeHandlers()
    {
        return ServerPluginManager.getInstance().get( DriveFileTypeHandler.class );
    }

    // ---- internal

    private Map<MetaKey<?>, Object> readMetaData( DriveEntry entry )
    {
        PersistenceEntry content = node( entry.getID() ).resolve( "content" );
        for( DriveFileTypeHandler handler : getFileTypeHandlers() )
        {
            if( handler.acceptFileTyp( entry ) && handler.acceptFileTyp( entry, DriveFileTypeHandler.FEATURE.metaData ) )
            {
                Map<MetaKey<?>, Object> values = handler.getFileTypeHandler( content, entry ).getMetaData();
                if( values != null )
                {
                    return values;
                }
            }
        }
        return new HashMap<>();
    }

    private static String encode( Object value )
    {
        if( value instanceof Long || value instanceof Integer )
        {
            return "L" + ((Number)value).longValue();
        }
        return "S" + value;
    }

    @Nullable
    private static Object decode( @Nullable String value )
    {
        if( value == null || value.isEmpty() )
        {
            return null;
        }
        if( value.charAt( 0 ) == 'L' )
        {
            return Long.valueOf( value.substring( 1 ) );
        }
        return value.substring( 1 );
    }

    private void checkUnchanged( String id, @Nullable Long expectedLastModified ) throws DriveOperationConflictException
    {
        if( expectedLastModified != null && expectedLastModified.longValue() != getLastModified( id ) )
        {
            throw new DriveOperationConflictException( "The entry was changed in between: " + getPath( id ) );
        }
    }

    private void deleteTree( String id )
    {
        for( PersistenceEntry child : node( id ).resolve( "children" ).getChildren() )
        {
            deleteTree( child.getName() );
        }
        node( id ).deleteTree();
    }

    private void touch( String id )
    {
        Properties info = info( id );
        info.setProperty( MODIFIED, Long.toString( nextModified( info ) ) );
        write( node( id ).resolve( "info" ), info );
    }

    /**
     * The modification time always grows, so that two changes in the same millisecond differ.
     */
    private static long nextModified( Properties info )
    {
        long previous = Long.parseLong( info.getProperty( MODIFIED, "0" ) );
        return Math.max( System.currentTimeMillis(), previous + 1 );
    }

    private void ensureRoot()
    {
        if( !exists( ROOT_ID ) )
        {
            Properties info = new Properties();
            info.setProperty( NAME, "" );
            info.setProperty( FOLDER, "true" );
            info.setProperty( MODIFIED, Long.toString( System.currentTimeMillis() ) );
            write( node( ROOT_ID ).resolve( "info" ), info );
        }
    }

    private String createChild( String parentId, String name, boolean folder )
    {
        String id = GUID.generateNew().toString();
        Properties info = new Properties();
        info.setProperty( NAME, name );
        info.setProperty( PARENT, parentId );
        info.setProperty( FOLDER, Boolean.toString( folder ) );
        info.setProperty( MODIFIED, Long.toString( System.currentTimeMillis() ) );
        GUID owner = UserManager.getInstance().getCurrentUserAccountID();
        if( owner != null )
        {
            info.setProperty( OWNER, owner.toString() );
        }
        write( node( id ).resolve( "info" ), info );
        node( parentId ).resolve( "children" ).resolve( id ).setString( name );
        touch( parentId );
        return id;
    }

    @Nullable
    private String findChild( String parentId, String name )
    {
        for( PersistenceEntry child : node( parentId ).resolve( "children" ).getChildren() )
        {
            if( name.equals( child.getString() ) )
            {
                return child.getName();
            }
        }
        return null;
    }

    @Nullable
    private String findId( String path )
    {
        String id = ROOT_ID;
        for( String name : splitPath( path ) )
        {
            id = findChild( id, name );
            if( id == null )
            {
                return null;
            }
        }
        return id;
    }

    private static String[] splitPath( String path )
    {
        List<String> names = new ArrayList<>();
        for( String name : path.replace( '\\', '/' ).split( "/" ) )
        {
            if( !name.isEmpty() && !".".equals( name ) )
            {
                names.add( name );
            }
        }
        return names.toArray( new String[names.size()] );
    }

    private static void checkName( String name )
    {
        if( name.isEmpty() || ".".equals( name ) || "..".equals( name ) || name.indexOf( '/' ) >= 0 || name.indexOf( '\\' ) >= 0 )
        {
            throw new IllegalArgumentException( "Invalid name: " + name );
        }
    }

    private static boolean isValidId( String id )
    {
        return !id.isEmpty() && id.indexOf( '/' ) < 0 && id.indexOf( '\\' ) < 0 && id.indexOf( '$' ) < 0 && !".".equals( id ) && !"..".equals( id );
    }

    private static Properties read( PersistenceEntry node )
    {
        Properties props = new Properties();
        String text = node.exists() ? node.getString() : null;
        if( text != null )
        {
            try
            {
                props.load( new StringReader( text ) );
            }
            catch( IOException ex )
            {
                // a StringReader does not fail
            }
        }
        return props;
    }

    private static void write( PersistenceEntry node, Properties props )
    {
        StringWriter writer = new StringWriter();
        try
        {
            props.store( writer, null );
        }
        catch( IOException ex )
        {
            // a StringWriter does not fail
        }
        node.setString( writer.toString() );
    }
}
