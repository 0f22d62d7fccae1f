/*
 * Serves a report repository stored in a database, reached through a DatabaseConnection built from
 * the repository URI. getRoot runs ensureInitialized on every call. That method opens the
 * connection and looks up the root folder. It inserts the root row into TBLFOLDER when that row is
 * missing, then closes the connection again. stopIndexer closes the connection after the inherited
 * indexer shutdown.
 */
package com.inet.report.repository.db;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseRepository extends AbstractRepository
{
    private DatabaseConnection connection;

    private AbstractFolder rootFolder;

    public DatabaseRepository( URI uri )
    {
        if (uri == null) {
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        }
        connection = new DatabaseConnection( uri );
    }

    @Override
    protected synchronized void ensureInitialized()
    {
        // Only the first successful call does work. If openConnection throws
        // IllegalStateException, the method returns with rootFolder still null, so getRoot returns
        // null and the next call tries again.
        if (rootFolder == null) {
            try {
                connection.openConnection();
            } catch( IllegalStateException ise ) {
                return;
            }
            rootFolder = new DatabaseFolder( connection, null, this ).createFolder( (URI)null );
            if (!rootFolder.exists()) {
                // the root folder is missing in the database, create it
                PreparedStatement statement = null;
                try {
                    synchronized( connection ) {
                        // The root row gets folder ID 1 and parent ID 0, and its name is stored as
                        // bytes. Holding the connection's lock keeps other code that locks the
                        // same connection from running statements in between.
                        statement = connection.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );
                        statement.setInt( 1, 1 );
                        statement.setInt( 2, 0 );
                        try {
                            statement.setBytes( 3, "repository".getBytes( "UTF-8" ) );
                        } catch( UnsupportedEncodingException e ) {
                            statement.setBytes( 3, "repository".getBytes() );
                        }
                        statement.executeUpdate();
                    }
                } catch( SQLException e ) {
                    RepositoryServerPlugin.LOGGER.error( e );
                    // An insert failure is logged and rethrown as IllegalArgumentException, which
                    // then propagates out of getRoot.
                    throw new IllegalArgumentException( e );
                } finally {
                    try {
                        if (statement != null) {
                            statement.close();
                        }
                    } catch( Exception e ) {
                    }
                }
                ((DatabaseFolderImpl)rootFolder.getCCFolderImpl()).reload();
            }
            connection.closeConnection();
        }
    }

    @Override
    public URI getLocation()
    {
        return connection.getLocation();
    }

    @Override
    public CCFolder getRoot()
    {
        ensureInitialized();
        return rootFolder;
    }

    @Override
    public void stopIndexer()
    {
        super.stopIndexer();
        connection.closeConnection();
    }
}
