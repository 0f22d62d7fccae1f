/*
 * Maps one repository folder onto a row of TBLFOLDER, identified by its parent id and its name
 * bytes, and carries out folder operations as JDBC statements against TBLFOLDER, TBLRESOURCE and
 * TBLPERMISSION. The constructor resolves that pair to a folder id, or reserves the next free id,
 * and later calls use the id as the parent key for child lookups. Subfolders and resources are not
 * cached: each listing or lookup builds fresh wrappers through the FolderFactory, using URIs
 * derived from this folder's location. Each statement runs inside synchronized(database), a lock
 * shared with every folder on the same connection, which also keeps id allocation and insert
 * together. SQL errors are mostly logged and reported as -1, null, false or a partly filled list.
 */
package com.inet.report.repository.db;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.CCFolderImpl;
import com.inet.report.repository.abstracts.FolderFactory;
import com.inet.report.repository.i18n.RepositoryMessages;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Database folder implementation.
 */
public class DbFolderImpl implements CCFolderImpl
{

    /**
     * Shared connection whose monitor is the lock every query here synchronizes on, so statements
     * from folders built on the same connection run one at a time.
     */
    private DatabaseConnection database;

    /**
     * Id of this folder's row, or -1 while no row matches parent id and name. loadFolderId and
     * existsImpl overwrite it, so it can fall back to -1 after the row is deleted through another
     * instance.
     */
    private int folderId = -1;

    private FolderPermissions permissions;

    /**
     * Id of the parent row. It is 0 for the root, because a factory that has no folder passes 0.
     * loadFolderId and folderExists search by it, so name checks look among siblings.
     */
    private final int parentId;

    private final FolderFactory factory;

    /**
     * Replaced by renameImpl. getFolderImpl and getFoldersImpl build child paths from it.
     */
    private URI location;

    /**
     * Matched and stored as the bytes from DbResource.toBytes; listings decode NAME as UTF-8.
     */
    private String name;

    /**
     * Creates a new database folder instance and loads the folderId of the given folder.
     *
     * @param database the database to connect to
     * @param factory the factory to create resources or sub folders
     * @param location the location of the folder
     * @param parentId the id of the parent folder
     */
    public DbFolderImpl( DatabaseConnection database, FolderFactory factory, URI location, int parentId )
    {
        this.database = database;
        this.factory = factory;
        this.parentId = parentId;
        // A null location marks the root. It gets the name "repository", the name of the root row
        // that DbRepository inserts, and a location built by toRawPath. If that URI can't be
        // built, location stays null.
        if( location != null )
        {
            this.name = Utils.getNameFromURI( location );
        }
        else
        {
            this.name = "repository";
            try
            {
                location = new URI( toRawPath( "" ) );
            }
            catch( URISyntaxException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }
        this.location = location;
        // Must run after name is set, since the lookup uses parentId and name. A missing row
        // leaves -1, and the constructor then takes the next free id without inserting any row.
        loadFolderId();
        if( folderId == -1 )
        {
            // this will also work if we are creating a root, there is another
            // check that
            // the root entry has to be created with id 1
            folderId = nextFolderId();
        }
    }

    /**
     * Loads the folderId of this instance.
     */
    protected void loadFolderId()
    {
        // Reset first, so that a missing row or a failed query leaves -1 rather than a stale id.
        folderId = -1;
        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                query.setInt( 1, parentId );
                query.setBytes( 2, DbResource.toBytes( name ) );
                ResultSet rs = query.executeQuery();
                // If several rows share parent and name, the last one read wins.
                while( rs.next() )
                {
                    folderId = rs.getInt( "FOLDERID" );
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Determines the max. folderId and returns the next id to use
     *
     * @return the next free folderId
     */
    private int nextFolderId()
    {
        // Starts at -2 so that a failed query yields -1 after the increment, the value callers
        // test for. On an empty table MAX returns one NULL row, getInt reads it as 0, and the
        // result is 1, the id the root row uses.
        int folderId = -2;
        Statement query = null;
        try
        {
            synchronized( database )
            {
                query = database.createStatement();
                ResultSet rs = query.executeQuery( "SELECT MAX(FOLDERID) as MAXID FROM TBLFOLDER" );
                while( rs.next() )
                {
                    folderId = rs.getInt( "MAXID" );
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        // Example: with MAX(FOLDERID) = 7 this returns 8. A caller that inserts the id must hold
        // the database lock across this call and the insert, so two creators can't get the same id.
        return ++folderId;
    }

    /**
     * Returns null if a child with this name already exists or the insert fails, and throws
     * IllegalStateException if no id can be found. Otherwise it inserts the row with this folder's
     * id as parent and returns the wrapper the factory builds.
     */
    @Override
    public AbstractFolder createFolderImpl( String name )
    {
        CCElement folderImpl = getFolderImpl( name );
        // getFolderImpl returns a folder only when a matching row exists; exists() is also asked
        // before the name is refused.
        if( folderImpl != null && folderImpl.exists() )
        {
            RepositoryServerPlugin.LOGGER.error( name + " : " + RepositoryMessages.getMsg( "error.cclog.folder.exist" ) );
            return null;
        }

        URI location = getLocation();
        String parentPath = location.getPath();
        // The child path is the parent path, passed through Utils.checkDirectoryPath, followed by
        // the name without a trailing slash. The paths built in getFolderImpl and getFoldersImpl
        // end with '/'.
        String path = Utils.checkDirectoryPath( parentPath ) + name;
        URI newURI;
        try
        {
            newURI = new URI( location.getScheme(), location.getHost(), path, location.getFragment() );
        }
        catch( URISyntaxException e1 )
        {
            throw new IllegalStateException( "Not a valid uri path: " + path );
        }
        // This first read only checks that an id can be found at all. The value used for the
        // insert is read again under the lock.
        int folderId = nextFolderId();
        if( folderId != -1 )
        {
            PreparedStatement query = null;
            try
            {
                synchronized( database )
                {
                    // The id is read again under the same lock as the insert.
                    folderId = nextFolderId();
                    if( folderId == -1 )
                    {
                        throw new IllegalStateException( "Could not determine next folderid." );
                    }
                    query = database.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );
                    query.setInt( 1, folderId );
                    // The parent column is this folder's own id, so the PARENTID lookups in
                    // getFolderImpl and getFoldersImpl find the new child.
                    query.setInt( 2, this.folderId );
                    query.setBytes( 3, DbResource.toBytes( name ) );
                    query.executeUpdate();
                }
                // The factory builds the wrapper after the lock is released. The new impl's
                // constructor then looks up its id by parent id and name.
                return factory.createFolder( newURI );
            }
            catch( SQLException e )
            {
                // A failed insert returns null without logging anything.
                return null;
            }
            finally
            {
                try
                {
                    if( query != null )
                    {
                        query.close();
                    }
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
        }
        throw new IllegalStateException( "Could not determine next folderid." );
    }

    /**
     * Only wraps a resource through the factory; nothing is written to the database here.
     */
    @Override
    public CCResource createResourceImpl( String name )
    {
        return factory.createResource( name );
    }

    @Override
    public boolean deleteImpl()
    {
        return deleteRecursive( this );
    }

    /**
     * Deletes child folders first, then resources, then this folder's row and its permission rows.
     * Putting the call before "&& success" keeps every child delete running after an earlier
     * failure, and the result is false if any of them failed. A SQL error in the final deletes
     * returns false at once.
     */
    private boolean deleteRecursive( DbFolderImpl folder )
    {
        boolean success = true;
        for( CCFolder element : folder.getFoldersImpl() )
        {
            success = element.delete( true ) && success;
        }
        for( CCResource element : folder.getResourcesImpl() )
        {
            success = element.delete() && success;
        }
        // Read from the argument rather than the field; deleteImpl passes this, so the two agree.
        int folderId2Delete = folder.folderId;
        PreparedStatement query = null;
        try
        {
            // delete the folder entry itself
            synchronized( database )
            {
                query = database.prepareStatement( "DELETE FROM TBLFOLDER WHERE FOLDERID = ?" );
                query.setInt( 1, folderId2Delete );
                query.execute();
                query.close();

                // delete all permission entries for the folder
                query = database.prepareStatement( "DELETE FROM TBLPERMISSION WHERE FOLDERID = ?" );
                query.setInt( 1, folderId2Delete );
                query.execute();
                query.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
            return false;
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        return success;
    }

    /**
     * Asks the database on each call instead of trusting the cached id. As a side effect it
     * refreshes folderId, so later queries use the current id or -1.
     */
    @Override
    public boolean existsImpl()
    {
        loadFolderId();
        return folderId != -1;
    }

    /**
     * Looks up a direct child by exact name under this folder's id. Returns null when there is
     * none or a query fails.
     */
    @Override
    public AbstractFolder getFolderImpl( String name )
    {
        AbstractFolder result = null;
        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                query.setInt( 1, folderId );
                query.setBytes( 2, DbResource.toBytes( name ) );
                ResultSet rs = query.executeQuery();
                while( rs.next() )
                {
                    if( rs.getInt( "FOLDERID" ) != -1 )
                    {
                        try
                        {
                            URI parentLocation = getLocation();
                            String parentPath = parentLocation.getPath();
                            // The child path ends with '/' after the name; toRawPath then
                            // percent-encodes characters that a URI can't hold.
                            String path = Utils.checkDirectoryPath( parentPath ) + name + '/';
                            // The factory builds a DbFolderImpl whose loadFolderId also locks on
                            // database. Java monitors are reentrant, so this thread, which already
                            // holds the lock, is not blocked.
                            result = factory.createFolder( new URI( toRawPath( path ) ) );
                        }
                        catch( URISyntaxException e )
                        {
                            RepositoryServerPlugin.LOGGER.error( e );
                        }
                    }
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    // ignore
                }
            }
        }
        return result;
    }

    @Override
    public FolderPermissions getFolderPermissions()
    {
        // The answer is cached only once it is non-null. The factory returns null while it has no
        // folder, so the lookup repeats until it has one.
        if( permissions == null )
        {
            permissions = factory.getPermissions();
        }
        return permissions;
    }

    /**
     * Lists direct children in the order of the stored NAME column. A child whose URI can't be
     * built is logged and left out, and a SQL error returns the children collected so far.
     */
    @Override
    public List<CCFolder> getFoldersImpl()
    {
        List<CCFolder> result = new ArrayList<CCFolder>();

        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT FOLDERID, NAME FROM TBLFOLDER WHERE PARENTID = ? ORDER BY NAME" );
                query.setInt( 1, folderId );
                ResultSet rs = query.executeQuery();
                while( rs.next() )
                {
                    String folderName;
                    try
                    {
                        // Falls back to the platform charset only if UTF-8 is reported as
                        // unsupported.
                        folderName = new String( rs.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e2 )
                    {
                        folderName = new String( rs.getBytes( "NAME" ) );
                    }

                    try
                    {
                        URI parentLocation = getLocation();
                        String parentPath = parentLocation.getPath();
                        String path = Utils.checkDirectoryPath( parentPath ) + folderName + '/';
                        URI location = new URI( toRawPath( path ) );
                        result.add( factory.createFolder( location ) );
                    }
                    catch( URISyntaxException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( e );
                    }
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * @return the folderId
     */
    public int getFolderId()
    {
        return folderId;
    }

    /**
     * Throws IllegalArgumentException if a sibling already has newName. Otherwise it updates the
     * row and moves location and name to match. Listeners get state 0 afterwards on both the
     * success and the failure path.
     */
    @Override
    public boolean renameImpl( String newName )
    {
        if( folderExists( newName ) )
        {
            throw new IllegalArgumentException( RepositoryMessages.getMsg( "error.cclog.folder.rename.exist", newName ) );
        }
        // notify listeners that the rename starts
        factory.fireStateChanged( 2 );
        PreparedStatement query = null;
        boolean rename = false;
        try
        {
            synchronized( database )
            {
                query = database.getConnection().prepareStatement( "UPDATE TBLFOLDER SET NAME=? WHERE FOLDERID=?" );
                query.setBytes( 1, DbResource.toBytes( newName ) );
                query.setInt( 2, folderId );
                // True only if a row with this id was changed; a SQL error leaves it false.
                rename = query.executeUpdate() > 0;
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        if( rename )
        {
            // Replaces the last segment: "/a/b/" is trimmed to "/a/b", cut after its last '/' to
            // "/a/", and for newName "c" becomes "/a/c", with no trailing slash.
            String oldPath = location.getPath();
            if( oldPath.endsWith( "/" ) )
            {
                oldPath = oldPath.substring( 0, oldPath.length() - 1 );
            }
            String path = oldPath.substring( 0, oldPath.lastIndexOf( '/' ) + 1 ) + newName;
            try
            {
                location = new URI( location.getScheme(), location.getHost(), path, location.getFragment() );
            }
            catch( URISyntaxException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
            // Read back from the new location rather than copied from newName.
            name = Utils.getNameFromURI( location );
            factory.fireStateChanged( 0 );
            return true;
        }
        // A failed rename also sends state 0, so listeners that saw it start also see it end.
        factory.fireStateChanged( 0 );
        RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg( "error.cclog.rpt.rename.failed", name, newName ) );
        return false;
    }

    @Override
    public List<CCResource> getResourcesImpl()
    {
        // Returns null, after logging, when the folder row no longer exists. existsImpl also
        // refreshes folderId before the query below uses it.
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        List<CCResource> result = new ArrayList<CCResource>();

        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?" );
                query.setInt( 1, folderId );

                ResultSet rs = query.executeQuery();
                while( rs.next() )
                {
                    String resourceName;
                    try
                    {
                        resourceName = new String( rs.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e2 )
                    {
                        resourceName = new String( rs.getBytes( "NAME" ) );
                    }
                    if( resourceName.startsWith( ".~" ) || resourceName.startsWith( ".version" ) )
                    {
                        // skip temp resources (.~) and .version entries
                        continue;
                    }
                    // The factory builds the resource with its own folder's id and location, not
                    // with values from this method.
                    CCResource resource = factory.createResource( resourceName );
                    result.add( resource );
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Checks if a folder with the given name exists beside this folder.
     *
     * @param newName the folder to check
     * @return true, if the folder exists otherwise false.
     */
    private boolean folderExists( String newName )
    {
        int existingFolder = -1;
        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                // Uses parentId rather than folderId, so it searches the folders beside this one,
                // which a rename would collide with.
                query.setInt( 1, parentId );
                query.setBytes( 2, DbResource.toBytes( newName ) );
                ResultSet rs = query.executeQuery();
                while( rs.next() )
                {
                    existingFolder = rs.getInt( "FOLDERID" );
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        // A failed query counts as no folder, so the rename then goes ahead.
        return existingFolder != -1;
    }

    /**
     * Keeps only names starting with ".~", the reverse of getResourcesImpl, so ".version" entries
     * appear in neither list. Returns null if the folder row is gone.
     */
    @Override
    public List<CCResource> listTempResourcesImpl()
    {
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMsg( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        List<CCResource> result = new ArrayList<CCResource>();
        PreparedStatement query = null;
        try
        {
            synchronized( database )
            {
                query = database.prepareStatement( "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?" );
                query.setInt( 1, folderId );
                ResultSet rs = query.executeQuery();
                while( rs.next() )
                {
                    String resourceName;
                    try
                    {
                        resourceName = new String( rs.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e2 )
                    {
                        resourceName = new String( rs.getBytes( "NAME" ) );
                    }
                    if( !resourceName.startsWith( ".~" ) )
                    {
                        // .~ is for temp resources
                        continue;
                    }

                    try
                    {
                        CCResource resource = factory.createResource( resourceName );
                        result.add( resource );
                    }
                    catch( AccessDeniedException e )
                    {
                        // skip resources that are not accessible
                    }
                }
                rs.close();
            }
        }
        catch( SQLException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( query != null )
            {
                try
                {
                    query.close();
                }
                catch( SQLException e )
                {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * This implementation makes no access decisions: both checks return true, and
     * getPermissionImpl returns the requested bits unchanged.
     */
    @Override
    public boolean isReadableImpl()
    {
        return true;
    }

    @Override
    public boolean isWritableImpl()
    {
        return true;
    }

    @Override
    public int getPermissionImpl( String resourceName, int permissions )
    {
        return permissions;
    }

    @Override
    public URI getLocation()
    {
        return location;
    }

    /**
     * @return the database connection used by this folder
     */
    public DatabaseConnection getDatabase()
    {
        return database;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Creates a raw path, that still contains all characters given
     *
     * @param path the path to create
     * @return the raw path.
     */
    public static String toRawPath( String path )
    {
        if( path != null )
        {
            try
            {
                // The http scheme and localhost host are there so that the multi-argument URI
                // constructor quotes illegal characters. The raw path is then taken back out, so
                // "/my folder/" becomes "/my%20folder/".
                return new URI( "http", "localhost", path, null ).getRawPath();
            }
            catch( URISyntaxException e )
            {
                // can't do anything, return original path instead
            }
        }
        // With a host given, the path must start with '/'. A relative path therefore throws and is
        // returned unchanged, and null is returned as null.
        return path;
    }
}
