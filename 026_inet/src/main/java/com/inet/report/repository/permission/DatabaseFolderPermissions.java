/*
 * Keeps the permissions of a database-backed repository folder as encoded bytes in TBLPERMISSION,
 * one row per folder ID, instead of the file used by the base class. The constructor binds the
 * folder's DatabaseFolderImpl and loads the current permissions at once. getPermissionUrlObject
 * reads and decodes the row on every call and converts legacy non-JSON data to JSON.
 * savePermissions deletes, updates or inserts the row, using existsInDatabase to choose between
 * update and insert. Each statement runs while holding the lock of the folder's DatabaseConnection
 * object.
 */
package com.inet.report.repository.permission;

import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.db.DataCodec;
import com.inet.report.repository.db.DatabaseFolderImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseFolderPermissions extends FolderPermissions
{

    /**
     * Supplies the connection and the numeric folder ID that keys every query.
     */
    private final DatabaseFolderImpl folderImpl;

    /**
     * Last permissions read or saved; returned as is when the database yields no data.
     */
    private PermissionUrlObject cachedPermissions;

    private DatabaseFolderPermissions( CCFolder currentFolder )
    {
        super();
        setFolder( currentFolder );
        // The cast requires an AbstractFolder whose implementation is a DatabaseFolderImpl; any
        // other folder fails here with ClassCastException.
        this.folderImpl = (DatabaseFolderImpl)((AbstractFolder)currentFolder).getCCFolderImpl();
        // Loading here fills the cache before the object is used; the returned value itself is
        // discarded.
        this.getPermissionUrlObject();
    }

    public static FolderPermissions create( CCFolder currentFolder )
    {
        return new DatabaseFolderPermissions( currentFolder );
    }


    @Override
    public PermissionUrlObject getPermissionUrlObject()
    {
        // A virtual folder never touches the database and reports the current user's virtual home
        // permissions.
        if(virtualFolder)
        {
            cachedPermissions = getVirtualHomePermission();
        }
        else
        {
            PreparedStatement statement = null;
            String permissionString = null;
            try
            {
                synchronized( folderImpl.getDatabaseConnection() )
                {
                    statement = folderImpl.getDatabaseConnection().getConnection()
                        .prepareStatement( "SELECT PERMISSIONDATA FROM TBLPERMISSION WHERE FOLDERID = ?" );
                    statement.setInt( 1, folderImpl.getFolderId() );
                    ResultSet rs = statement.executeQuery();
                    // Should several rows share the folder ID, the last non-null data read wins.
                    while( rs.next() )
                    {
                        byte[] permissiondata = rs.getBytes( "PERMISSIONDATA" );
                        if( permissiondata != null )
                        {
                            permissionString = DataCodec.decode( permissiondata );
                        }
                    }
                    rs.close();
                }
            }
            catch( SQLException e )
            {
                // A query failure is only logged. permissionString then stays null, and the
                // previously cached value is returned.
                RepositoryServerPlugin.LOGGER.error( e );
            }
            finally
            {
                if( statement != null )
                {
                    try
                    {
                        statement.close();
                    }
                    catch( SQLException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( e );
                    }
                }
            }
            // An empty stored value is handled like a missing one.
            if( permissionString != null && permissionString.length() == 0 )
            {
                permissionString = null;
            }
            try
            {
                if( permissionString != null )
                {
                    // data not in JSON format is the legacy XML format and gets converted
                    if( !permissionString.startsWith( "{" ) )
                    {
                        try
                        {
                            // If conversion fails, the error is logged and the unconverted text is
                            // still passed to PermissionJsonUtils.read below, whose failure is
                            // caught by the outer handler.
                            permissionString = PermissionJsonUtils.writePermission( PermissionJsonUtils
                                .convertOldPermission( OldPermissionXMLUtils.read( permissionString ) ) );
                        }
                        catch( Exception e )
                        {
                            RepositoryServerPlugin.LOGGER.error( e );
                        }
                    }
                    cachedPermissions = PermissionJsonUtils.read( permissionString );
                    // An object without entries is stored as null, so
                    // FolderPermissions.getPermission falls back to the nearest parent folder's
                    // permissions.
                    if( cachedPermissions.isEmpty() )
                    {
                        cachedPermissions = null;
                    }
                }
            }
            catch( Exception e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }
        return cachedPermissions;
    }

    @Override
    public boolean savePermissions( PermissionUrlObject permission )
    {
        PreparedStatement statement = null;
        try
        {
            synchronized( folderImpl.getDatabaseConnection() )
            {
                String permString = null;
                if( permission != null )
                {
                    permString = PermissionJsonUtils.writePermission( permission );
                }

                // A null argument, or one whose JSON is empty, deletes the folder's row instead of
                // writing it.
                if( permString == null || permString.length() == 0 )
                {
                    statement = folderImpl.getDatabaseConnection().getConnection().prepareStatement( "DELETE FROM TBLPERMISSION WHERE FOLDERID=?" );
                    statement.setInt( 1, folderImpl.getFolderId() );
                }
                else
                {
                    // existsInDatabase locks the same connection again. Java's reentrant monitors
                    // allow this while the current thread already holds that lock.
                    if( existsInDatabase() )
                    {
                        statement = folderImpl.getDatabaseConnection().getConnection()
                            .prepareStatement( "UPDATE TBLPERMISSION SET PERMISSIONDATA=? WHERE FOLDERID=?" );
                        statement.setBytes( 1, DataCodec.encode( permString ) );
                        statement.setInt( 2, folderImpl.getFolderId() );
                    }
                    else
                    {
                        statement = folderImpl.getDatabaseConnection().getConnection().prepareStatement(
                            "INSERT INTO TBLPERMISSION (FOLDERID, PERMISSIONDATA ) VALUES (?,?)" );
                        statement.setInt( 1, folderImpl.getFolderId() );
                        statement.setBytes( 2, DataCodec.encode( permString ) );
                    }
                }
                statement.executeUpdate();
                // On success the given object is cached, including null after a delete.
                cachedPermissions = permission;
                return true;
            }
        }
        catch( SQLException e )
        {
            // On SQLException nothing is cached and false is returned.
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            if( statement != null )
            {
                try
                {
                    statement.close();
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        return false;
    }

    private boolean existsInDatabase()
    {
        int exist_folderid = -1;
        // Without a connection, or with a folder ID of zero or less, no query runs and the answer
        // is false. The value -1 marks that no row was found.
        if( folderImpl.getDatabaseConnection() != null && folderImpl.getFolderId() > 0 )
        {
            PreparedStatement statement = null;
            try
            {
                synchronized( folderImpl.getDatabaseConnection() )
                {
                    statement = folderImpl.getDatabaseConnection().prepareStatement( "SELECT FOLDERID FROM TBLPERMISSION WHERE FOLDERID = ?" );
                    statement.setInt( 1, folderImpl.getFolderId() );
                    ResultSet rs = statement.executeQuery();
                    while( rs.next() )
                    {
                        exist_folderid = rs.getInt( "FOLDERID" );
                    }
                    rs.close();
                }
            }
            catch( SQLException e )
            {
                // A query failure also yields false, which makes savePermissions attempt an
                // INSERT.
                RepositoryServerPlugin.LOGGER.error( e );
            }
            finally
            {
                if( statement != null )
                {
                    try
                    {
                        statement.close();
                    }
                    catch( SQLException e )
                    {
                        RepositoryServerPlugin.LOGGER.error( e );
                    }
                }
            }
        }
        return exist_folderid != -1;
    }
}
