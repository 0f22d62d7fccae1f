/*
 * Keeps a repository in a database reached through one DatabaseConnection and exposes its root
 * folder. The root is built lazily on the first getRoot: the connection is opened, a root wrapper
 * is created through DbFolderFactory, and if no root row exists, one is inserted with id 1, parent
 * 0 and the name "repository". ensureInitialized is synchronized, so concurrent first calls create
 * the root only once.
 */
package com.inet.report.repository.db;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A database repository implementation.
 */
public class DbRepository extends AbstractRepository
{

    /**
     * Every folder built from this repository shares this connection and locks on it.
     */
    private DatabaseConnection database;

    /**
     * Null until initialization succeeds; getRoot returns null while it stays null.
     */
    private AbstractFolder rootFolder;

    /**
     * Creates a new repository
     *
     * @param location the location of the database
     */
    public DbRepository( URI location )
    {
        if( location == null )
        {
            throw new NullPointerException( RepositoryMessages.getMsg( "error.NPE.repo.null" ) );
        }
        this.database = new DatabaseConnection( location );
    }

    /**
     * Creates the root folder, if it doesnt exists.
     */
    @Override
    protected synchronized void ensureInitialized()
    {
        if( rootFolder == null )
        {
            try
            {
                database.connect();
            }
            catch( IllegalStateException e )
            {
                // If connecting fails, rootFolder stays null and the next call tries again.
                return;
            }
            // This repository is passed as the change listener. A null location makes the factory
            // build the root impl.
            rootFolder = new DbFolderFactory( database, null, this ).createFolder( (URI) null );
            if( !rootFolder.exists() )
            {
                PreparedStatement query = null;
                try
                {
                    synchronized( database )
                    {
                        query = database.prepareStatement( "INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)" );
                        // Fixed id 1 and parent 0 match what the root impl looks up: parent 0
                        // comes from a factory without a folder, together with the name
                        // "repository".
                        query.setInt( 1, 1 );
                        query.setInt( 2, 0 );
                        try
                        {
                            query.setBytes( 3, "repository".getBytes( "UTF-8" ) );
                        }
                        catch( UnsupportedEncodingException e )
                        {
                            query.setBytes( 3, "repository".getBytes() );
                        }

                        query.executeUpdate();
                    }
                }
                catch( SQLException e )
                {
                    RepositoryServerPlugin.LOGGER.error( e );
                    // An insert failure is logged and rethrown; rootFolder is cleared so a later
                    // call tries again.
                    rootFolder = null;
                    throw new IllegalArgumentException( e );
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
                ((DbFolderImpl)rootFolder.getCCFolderImpl()).loadFolderId();
            }
            // The connection is closed after setup, also when the root row already existed.
            database.closeConnection();
        }
    }

    @Override
    public URI getLocation()
    {
        return database.getLocation();
    }

    @Override
    public CCFolder getRoot()
    {
        // Each call passes through the synchronized setup, which does nothing once rootFolder is
        // set.
        ensureInitialized();
        return rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopIndexer()
    {
        super.stopIndexer();
        database.closeConnection();
    }
}
