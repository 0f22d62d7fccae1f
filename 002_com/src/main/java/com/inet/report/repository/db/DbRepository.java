/*
 * Opens a repository stored in database tables through one DbConnection and builds its root folder
 * on first use. The first getRoot call runs initialize, which connects and loads the root. If the
 * root row is missing, it inserts that row with id 1 under parent 0, writes default permissions
 * and then closes the connection. Later calls find rootFolder set and return it directly, while a
 * connection failure leaves it null so the next call tries again.
 */
package com.inet.report.repository.db;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsInfo;
import com.inet.report.repository.permission.DummyPermissions;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class represents the DB repository instance which contains all entries of
 * the data, starting at a DbRootFolder.
 */
public class DbRepository extends AbstractRepository
{

    /**
     * Created once from the location URI and passed to the root folder; initialize and stopIndexer
     * close it.
     */
    private DbConnection connection;

    /**
     * null until initialize succeeds.
     */
    private AbstractFolder rootFolder;

    /**
     * Creates a new DB Repository instance The repository instance is from
     * DummyPermissions type
     * 
     * @param path the path/URI for the Repository
     */
    public DbRepository( URI path )
    {
        this( path, new DummyPermissions() );
    }

    /**
     * Creates a new Db Repository instance The repository instance is from
     * PermissionsInfo type
     * 
     * @param path the path/URI of the repository
     * @param pms the PermissionsInfo instance
     */
    public DbRepository( URI path, PermissionsInfo pms )
    {
        super( pms );

        // A null path is rejected with a localized message before any connection object exists.
        if( path == null )
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        this.connection = new DbConnection( path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void initialize()
    {
        // The synchronized method plus this null check make concurrent first calls build the root
        // only once.
        if( rootFolder == null )
        {
            try
            {
                connection.ensureConnected();
            }
            catch( IllegalStateException e )
            {
                // Connection failure: rootFolder stays null, so getRoot returns null and a later
                // call retries.
                return;
            }
            rootFolder = new DbRootFolder( connection, null, this, getPermissionsInfo() ).load( null );
            if( !rootFolder.exists() )
            {
                PreparedStatement statement = null;
                try
                {
                    synchronized( connection )
                    {
                        statement = connection.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );

                        // The name "repository" is the one DbFolder gives a folder built with a
                        // null path, and 1 is the first id queryMaxFolderId returns on an empty
                        // table.
                        statement.setInt( 1, 1 );
                        statement.setInt( 2, 0 );
                        try
                        {
                            statement.setBytes( 3, "repository".getBytes( "UTF-8" ) );
                        }
                        catch( UnsupportedEncodingException e )
                        {
                            statement.setBytes( 3, "repository".getBytes() );
                        }
                        statement.executeUpdate();
                    }
                }
                catch( SQLException e )
                {
                    BaseUtils.printStackTrace( e );
                    // A failure to create the root is raised as an unchecked exception; rootFolder
                    // is cleared so a later call tries again.
                    rootFolder = null;
                    throw new IllegalArgumentException( e );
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
                ( (DbFolder)rootFolder.getCCFolderImpl() ).loadFolderId();
                // The implementation's folderId was reloaded just above, so these permissions
                // attach to the inserted row.
                FolderPermissions folderPermissions = rootFolder.getFolderPermissions();
                // With permissions on, everyone gets permission value 4 and the current web user,
                // if any, gets 7; with them off, everyone gets the full permission set.
                if( getPermissionsInfo().isPermissionsActivated() )
                {
                    folderPermissions.addPermission( 4, "*", "*", false );
                    WebUserInfo user = getPermissionsInfo().getCurrentWebUserInfo();
                    if( user != null )
                    {
                        folderPermissions.addPermission( 7, "*", user.getWebUserName(), false );
                    }
                }
                else
                {
                    folderPermissions.addPermission( FolderPermissions.ALL_PERMISSIONS.getPermission( "*" ), "*", "*",
                                                     false );
                }
                try
                {
                    // A save failure is only logged, and the root row stays in place.
                    rootFolder.getFolderPermissions().savePermissions( null );
                }
                catch( Exception e )
                {
                    BaseUtils.error( Messages.getMsg( "error.cclog.repo.permission", e.getMessage() ) );
                }
            }
            // Reached whether the root existed or was just created, so the connection does not
            // stay open after initialization.
            connection.closeConnection();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return connection.getLocation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getRoot()
    {
        // May return null when the database could not be reached.
        initialize();
        return rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopIndexer()
    {
        super.stopIndexer();
        // Closes the connection after the base class has stopped its indexer.
        connection.closeConnection();
    }

    /**
     * Returns the DbConnection instance
     * 
     * @return The connection instance
     */
    public DbConnection getConnection()
    {
        return connection;
    }

}
