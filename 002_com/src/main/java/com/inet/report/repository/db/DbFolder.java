/*
 * Maps one repository folder onto rows of TBLFOLDER, where each row holds a FOLDERID, its parent's
 * id and a UTF-8 encoded name, and TBLRESOURCE rows point at their folder by FOLDERID. A folder is
 * found by looking up its name under its parent id. Subfolders and resources are found by querying
 * rows whose parent or folder id is this folder's id, and each hit becomes an object through the
 * FolderOperations backend, using a URI built from this folder's location. Creating, renaming and
 * deleting change those rows, and every statement runs while holding the monitor of the
 * DbConnection object. Several interface methods do other work here: isFolderReadable deletes the
 * tree, isFolderWritable checks existence and containsFolder renames.
 */
package com.inet.report.repository.db;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.FolderOperations;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.RepositoryUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the folder implementation for a folder in a DbRepository.
 */
public class DbFolder implements com.inet.report.repository.abstracts.FolderImpl
{

    /**
     * Every query in this class synchronizes on this object, so it doubles as the lock that keeps
     * statements on it from interleaving, for example an id read and the insert that uses it.
     */
    private DbConnection connection;

    /**
     * Filled from the backend on the first getFolderPermissions call and then kept for the life of
     * this object.
     */
    private FolderPermissions folderPermissions;

    /**
     * -1 means no matching row was found; right after construction a missing folder instead holds
     * the next free id (MAX(FOLDERID)+1), which a later loadFolderId resets to -1.
     */
    private int folderId = -1;

    /**
     * Last path segment, or "repository" for the root; together with parentId it identifies this
     * folder's row.
     */
    private String name;

    /**
     * Child URIs are built from the folder prefix of this location, and a rename rewrites its last
     * segment.
     */
    private URI location;

    /**
     * Lookups of this folder's own row and the sibling check on rename both filter on this id.
     */
    private final int parentId;

    private final FolderOperations folderFactory;

    /**
     * Creates a folder which is located at the given path. If the folder does
     * not exist yet, the next free folder id is used.
     * 
     * @param connection the DB connection
     * @param folderFactory the backend where this folder will be created
     * @param path the path to the folder
     * @param parentId the id of the parent node at the db
     */
    public DbFolder( DbConnection connection, FolderOperations folderFactory, URI path, int parentId )
    {
        this.connection = connection;
        this.folderFactory = folderFactory;
        this.parentId = parentId;
        // A null path stands for the repository root: it gets the name "repository", the same name
        // DbRepository writes for the root row, and an empty URI.
        if( path != null )
        {
            name = RepositoryUtils.getName( path );
        }
        else
        {
            name = "repository";
            try
            {
                path = new URI( "" );
            }
            catch( URISyntaxException e )
            {
                // should never happen
                BaseUtils.printStackTrace( e );
            }
        }
        this.location = path;
        loadFolderId();
        // No row is written here; the id is only what the next insert would receive at this
        // moment.
        if( folderId == -1 )
        {
            this.folderId = queryMaxFolderId();
        }
    }

    /**
     * Checks if the folder exists in the folders table. If it exists then
     * initiates the folderId with the id of the folder, otherwise it is -1.
     */
    protected void loadFolderId()
    {
        // Reset first so that a failed query or an empty result leaves -1 rather than a stale id.
        this.folderId = -1;

        PreparedStatement statement = null;

        try
        {
            synchronized( connection )
            {
                statement = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                statement.setInt( 1, parentId );
                // Names are stored as UTF-8 bytes, so the match is on the exact byte sequence.
                statement.setBytes( 2, BaseUtils.getBytesUTF8( name ) );
                ResultSet set = statement.executeQuery();
                // If several rows share this parent and name, the last one returned wins.
                while( set.next() )
                {
                    folderId = set.getInt( "FOLDERID" );
                }

                // Don't forget to close the resources.
                set.close();
            }

        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

    }

    /**
     * Returns the next free folder id. If the returning number is -1 then the
     * query has failed.
     * 
     * @return The highest folder id plus one
     */
    private int queryMaxFolderId()
    {
        // Starts at -2 so that a failed query returns -1 after the increment below.
        int i = -2;
        Statement statement = null;
        try
        {
            synchronized( this.connection )
            {
                statement = this.connection.createStatement();
                ResultSet rs = statement.executeQuery( "SELECT MAX(FOLDERID) as MAXID FROM TBLFOLDER" );

                // MAX over an empty table yields one NULL row, which getInt reads as 0, so the
                // first id handed out is 1; with a highest id of 7 the result is 8.
                while( rs.next() )
                {
                    i = rs.getInt( "MAXID" );
                }

                rs.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            if( statement != null )
                try
                {
                    statement.close();
                }
                catch( SQLException e )
                {
                    BaseUtils.printStackTrace( e );
                }
        }
        return ++i;
    }

    /**
     * {@inheritDoc}
     */
    /* inserts a new record in the folders table for the new folder */
    @Override
    public AbstractFolder getSubFolder( String newFolderName )
    {
        // Looks for an existing child of this folder with the same name; if one exists, the error
        // is logged and null is returned.
        CCElement newFolder = getFolderByPath( newFolderName );
        if( newFolder != null && newFolder.exists() )
        {
            BaseUtils.error( newFolderName + " : " + Messages.getMsg( "error.cclog.folder.exist" ) );
            return null;
        }

        // URLEncoder escapes '/' and turns spaces into '+', so the name stays a single URI
        // segment; if encoding throws, the raw name is kept.
        String encNewFolderName = newFolderName;
        try
        {
            // encode the name for use in the URI
            encNewFolderName = URLEncoder.encode( encNewFolderName, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
        }

        // The child URI is this folder's location prefix followed by the encoded name.
        URI newFolderLocation = URI
                .create( RepositoryUtils.getFolderPrefix( getLocation().getPath() ) + encNewFolderName );

        PreparedStatement statement = null;

        try
        {
            synchronized( connection )
            {
                // The id is read under the same lock as the insert, so no other writer can take
                // the same id in between.
                int newFolderId = queryMaxFolderId();
                // As we can see at queryMaxFolderId() we start at folderid 1. It shouldn't be -1.
                if( newFolderId == -1 )
                    throw new IllegalStateException( "Could not determine next folderid." );
                statement = connection.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );

                statement.setInt( 1, newFolderId );
                // The new row's parent is this folder's own id, which is what getFolders and
                // getFolderByPath filter on later.
                statement.setInt( 2, folderId );
                statement.setBytes( 3, BaseUtils.getBytesUTF8( newFolderName ) );
                statement.executeUpdate();

            }
            // Runs after the lock is released; the new folder receives a copy of this folder's
            // permissions.
            AbstractFolder af = folderFactory.getFolderByLocation( newFolderLocation );
            getFolderPermissions().copyTo( af );
            return af;
        }
        catch( SQLException e )
        {
            // Folder can not be created.
            return null;
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( Exception e )
            {
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResourceByName( String name )
    {
        return folderFactory.createResource( name );
    }

    /**
     * {@inheritDoc}
     */
    /*
     * Deletes this folder with all its subfolders and resources
     */
    @Override
    public boolean isFolderReadable()
    {
        // Returns false if any child deletion or the row deletion failed; rows already deleted are
        // not restored on partial failure.
        return deleteFolder( this );
    }

    /**
     * Depth first: subfolders and resources go first and this folder's rows last, and the rows are
     * deleted even if some child failed.
     */
    private boolean deleteFolder( DbFolder folder )
    {
        boolean ok = true;

        for( CCFolder subFolder : folder.getFolders() )
        {
            // The call is placed before "&& ok" so every child is still deleted after an earlier
            // failure; with ok first, short-circuiting would skip the remaining children.
            ok = subFolder.delete( true ) && ok;
        }

        for( CCResource ccr : folder.getResources() )
        {
            ok = ccr.delete() && ok;
        }

        int id = folder.folderId;
        PreparedStatement statement = null;
        try
        {
            synchronized( connection )
            {
                statement = connection.prepareStatement( "DELETE FROM TBLFOLDER WHERE FOLDERID = ?" );

                statement.setInt( 1, id );
                statement.execute();
                // Closed here so the variable can hold the second statement; the close in finally
                // then acts on that one or on one already closed, which JDBC treats as a no-op.
                statement.close();

                // Permission rows keyed by this id are removed too, so a folder that later
                // receives the same id from MAX(FOLDERID)+1 does not pick them up.
                statement = connection.prepareStatement( "DELETE FROM TBLPERMISSION WHERE FOLDERID = ?" );

                statement.setInt( 1, id );
                statement.execute();
                statement.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
            ok = false;
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        return ok;
    }

    /**
     * {@inheritDoc}
     */
    /* reloads the folder id and checks whether the folder exists */
    @Override
    public boolean isFolderWritable()
    {
        // Side effect: folderId is overwritten, so a folder constructed for a missing path loses
        // its reserved id and gets -1.
        loadFolderId();
        return this.folderId != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderByPath( String path )
    {
        // Stays null when no child row matches or a query fails.
        AbstractFolder af = null;
        PreparedStatement statement = null;
        try
        {
            synchronized( connection )
            {
                statement = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );
                // Only direct children of this folder are searched, so path is matched as one
                // stored name; a nested path like "a/b" matches no row.
                statement.setInt( 1, folderId );
                statement.setBytes( 2, BaseUtils.getBytesUTF8( path ) );
                ResultSet set = statement.executeQuery();

                while( set.next() )
                {
                    int id = set.getInt( "FOLDERID" );
                    if( id != -1 )
                    {
                        try
                        {
                            // Child URIs end in "/": a name "sales" gives the location prefix +
                            // "sales/", then escaped by encodePath.
                            String folderPath = RepositoryUtils.getFolderPrefix( getLocation().getPath() ) + path + "/";
                            af = folderFactory.getFolderByLocation( new URI( encodePath( folderPath ) ) );
                        }
                        catch( URISyntaxException e )
                        {
                            BaseUtils.printStackTrace( e );
                        }
                    }
                }

                // Don't forget to close the result set
                set.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {

            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
            }
        }
        return af;
    }

    /**
     * {@inheritDoc}
     */
    /* get all permissions. */
    @Override
    public FolderPermissions getFolderPermissions()
    {
        // Once cached, later calls never ask the backend again.
        if( folderPermissions == null )
        {
            folderPermissions = folderFactory.getFolderPermissionsInfo();
        }
        return folderPermissions;
    }

    /**
     * {@inheritDoc}
     */
    /* get the subfolders */
    @Override
    public List<CCFolder> getFolders()
    {
        CCFolder ccf = null;
        List<CCFolder> vec = new ArrayList<CCFolder>();
        PreparedStatement statement = null;

        try
        {
            synchronized( connection )
            {
                // Direct children of this folder, ordered by the NAME column.
                statement = connection.prepareStatement( "SELECT FOLDERID, NAME FROM TBLFOLDER WHERE PARENTID = ? ORDER BY NAME" );
                statement.setInt( 1, folderId );
                ResultSet set = statement.executeQuery();
                while( set.next() )
                {
                    String path;
                    try
                    {
                        // The platform charset is used only if decoding as UTF-8 throws.
                        path = new String( set.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        path = new String( set.getBytes( "NAME" ) );
                    }
                    try
                    {
                        // Same URI form as getFolderByPath; a name that cannot form a URI is
                        // logged and skipped while the other children are still returned.
                        path = RepositoryUtils.getFolderPrefix( getLocation().getPath() ) + path + "/";
                        URI uri = new URI( encodePath( path ) );
                        ccf = folderFactory.getFolderByLocation( uri );
                        vec.add( ccf );
                    }
                    catch( URISyntaxException e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                }

                // Don't forget to close the result set
                set.close();
            }
        }
        catch( SQLException e )
        {
            // On SQL failure the entries collected so far are returned, possibly an empty list,
            // never null.
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
            }
        }

        return vec;
    }

    /**
     * Returns the folder's id
     * 
     * @return int folderId
     */
    public int getFolderId()
    {
        return this.folderId;
    }

    /**
     * {@inheritDoc}
     */
    /*
     * rename a folder
     */
    @Override
    public boolean containsFolder( String newName )
    {
        PreparedStatement statement = null;
        boolean ok = false;

        // The clash test uses parentId, so it checks siblings under the same parent, and a clash
        // throws instead of returning false.
        if( childExists( newName ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.cclog.folder.rename.exist", newName ) );
        }

        // Mode 2 is set around the update, and mode 0 is restored on both result paths below.
        folderFactory.applyPermissionMode( 2 );
        try
        {
            synchronized( connection )
            {
                // Prepared on the JDBC connection returned by getConnection() rather than through
                // the wrapper's own prepareStatement.
                statement = connection.getConnection()
                        .prepareStatement( "UPDATE TBLFOLDER SET NAME=? WHERE FOLDERID=?" );

                statement.setBytes( 1, BaseUtils.getBytesUTF8( newName ) );
                statement.setInt( 2, folderId );

                // false when no row has this folderId, for example while folderId is -1.
                ok = statement.executeUpdate() > 0;
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
            ok = false;
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        // Only after a successful update do the in-memory location and name follow the new name.
        if( ok )
        {
            try
            {
                newName = URLEncoder.encode( newName, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
            }

            String path = location.toString();

            if( path.endsWith( "/" ) )
                path = path.substring( 0, path.length() - 1 );

            // Replaces the last segment: "x/old/" becomes "x/old", then "x/" + "new" gives
            // "x/new", with no trailing slash.
            path = path.substring( 0, path.lastIndexOf( '/' ) + 1 ) + newName;
            location = URI.create( path );
            name = RepositoryUtils.getName( getLocation() );
            folderFactory.applyPermissionMode( 0 );
            return true;
        }

        folderFactory.applyPermissionMode( 0 );
        // Reached when the update threw or matched no row.
        BaseUtils.error( Messages.getMsg( "error.cclog.rpt.rename.failed", name, newName ) );
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {

        // Reloads the id first (see isFolderWritable) and returns null, not an empty list, when
        // the folder's row is gone.
        if( !this.isFolderWritable() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", this.name ) );
            return null;
        }

        List<CCResource> vec = new ArrayList<CCResource>();

        PreparedStatement statement = null;
        try
        {
            synchronized( connection )
            {

                statement = connection.prepareStatement( "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?" );

                // Get all resources in this folder.
                statement.setInt( 1, folderId );
                ResultSet set = statement.executeQuery();

                while( set.next() )
                {
                    String path;
                    try
                    {
                        path = new String( set.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        path = new String( set.getBytes( "NAME" ) );
                    }
                    // Each resource row becomes an object through the backend, built from its name
                    // alone.
                    vec.add( folderFactory.createResource( path ) );
                }

                // Don't forget to close the result set
                set.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
            }
        }

        // On SQL failure the resources collected so far are returned.
        return vec;
    }

    /**
     * Returns true if there is already a folder with that name, otherwise
     * returns false.
     * 
     * @param name the name we'd like to check.
     * @return true if a folder already exists or false if there is none.
     */
    private boolean childExists( String name )
    {
        // Same lookup as loadFolderId but for another name under the same parent; any matching row
        // counts as a clash.
        PreparedStatement statement = null;
        int id = -1;
        try
        {
            synchronized( connection )
            {
                statement = connection.prepareStatement( "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?" );

                statement.setInt( 1, parentId );
                statement.setBytes( 2, BaseUtils.getBytesUTF8( name ) );
                ResultSet set = statement.executeQuery();

                while( set.next() )
                {
                    id = set.getInt( "FOLDERID" );
                }
                // Don't forget to close the resources.
                set.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        // A failed query leaves id at -1 and so reports no clash.
        return id != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getChildResources()
    {
        // Same existence check and null result as getResources.
        if( !this.isFolderWritable() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", this.name ) );
            return null;
        }

        List<CCResource> vec = new ArrayList<CCResource>();

        PreparedStatement statement = null;
        try
        {

            synchronized( connection )
            {
                statement = connection.prepareStatement( "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?" );

                // Get all resources in this folder.
                statement.setInt( 1, folderId );
                ResultSet set = statement.executeQuery();
                while( set.next() )
                {
                    String path;
                    try
                    {
                        path = new String( set.getBytes( "NAME" ), "UTF-8" );
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        path = new String( set.getBytes( "NAME" ) );
                    }
                    // Only names starting with ".~" are kept; all other resources of the folder
                    // are skipped.
                    if( path.startsWith( ".~" ) )
                    {
                        try
                        {
                            // A resource whose creation is denied is left out, and the rest of the
                            // list is still built.
                            vec.add( folderFactory.createResource( path ) );
                        }
                        catch( PermissionDeniedException e )
                        {
                        }
                    }

                }

                // Don't forget to close the result set
                set.close();
            }
        }
        catch( SQLException e )
        {
            BaseUtils.printStackTrace( e );
        }
        finally
        {
            try
            {
                if( statement != null )
                    statement.close();
            }
            catch( SQLException e )
            {
            }

        }

        return vec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderExecutable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderDeletable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermissionImpl( String dbPermissionFunc, int folderPermission )
    {
        // The folder permission passes through unchanged, and dbPermissionFunc is not used.
        return folderPermission;
    }

    /**
     * {@inheritDoc}
     */
    /*
     * get the location
     */
    @Override
    public URI getLocation()
    {
        return location;
    }

    /**
     * Returns the DbConnection instance of the current class
     * 
     * @return DbConnection instance
     */
    public DbConnection getConnection()
    {
        return this.connection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Encodes the given path for the use in a URI.
     * 
     * @param path the path
     * @return the encoded path
     */
    @SuppressWarnings({ "restriction", "deprecation" })
    private String encodePath( String path )
    {
        // null is returned unchanged.
        if( path != null )
        {
            // On platforms whose separator is not '/', slashes become that separator before the
            // JDK-internal encoder runs and are turned back afterwards, so the result uses '/'
            // between segments.
            boolean foundSlashesMatchingSystemSeparator = File.separatorChar != '/';
            if( foundSlashesMatchingSystemSeparator )
                path = path.replace( '/', File.separatorChar );
            path = sun.net.www.ParseUtil.encodePath( path );
            if( foundSlashesMatchingSystemSeparator )
                path = path.replace( File.separatorChar, '/' );
        }
        return path;
    }
}
