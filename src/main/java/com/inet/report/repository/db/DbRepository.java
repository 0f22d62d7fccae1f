/*
 * Provides a repository whose folders live in TBLFOLDER rows reached through one DbConnection. The
 * root folder is created lazily on first access. If no connection is available, nothing is cached
 * and the next call tries again. If the root row is missing, it is inserted with id 1 under parent
 * 0 before the folder's id is reloaded.
 */
package com.inet.report.repository.db;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A repository implemented by a self-made database table.<br/>
 */
public class DbRepository extends AbstractRepository {

    /**
     * The Db of this repository
     */
    private DbConnection database;

    /**
     * The root folder
     */
    private AbstractFolder rootFolder;

    /**
     * @param repository The repository URI
     */
    public DbRepository(URI repository) {
        if (repository == null) {
            throw new NullPointerException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.NPE.repo.null"));
        }
        database = new DbConnection(repository);
    }

    @Override
    protected synchronized void ensureInitialized() {
        if (rootFolder == null) {
            try {
                // Returning without setting rootFolder lets getRoot return null for now and retry
                // initialisation on a later call.
                if (database.getConnection() == null) {
                    return;
                }
            } catch (IllegalStateException x) {
                // no connection yet; the root stays unset so a later call tries again
                return;
            }

            rootFolder = new DbFolderFactory(database, null, this).createFolder((URI)null);
            if (!rootFolder.exists()) {
                // The inserted row uses id 1, parent 0 and the name repository encoded as UTF-8,
                // the same name DbFolder gives a folder created without a location.
                String rootName = "repository";
                int rootId = 1;

                PreparedStatement pstmt = null;
                try {
                    synchronized (database) {
                        pstmt = database.prepareStatement("INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)");
                        pstmt.setInt(1, rootId);
                        pstmt.setInt(2, 0);
                        try {
                            pstmt.setBytes(3, rootName.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            pstmt.setBytes(3, rootName.getBytes());
                        }
                        pstmt.executeUpdate();
                    }
                } catch (SQLException e) {
                    RepositoryServerPlugin.LOGGER.error(e);
                    // Failing to create the root row aborts initialisation, and the root field
                    // is cleared so a later call tries again.
                    rootFolder = null;
                    throw new IllegalArgumentException(e);
                } finally {
                    try {
                        if (pstmt != null) {
                            pstmt.close();
                        }
                    } catch (Exception e2) {
                    }
                }

                // The root object computed a provisional id while its row was missing, so the id
                // is read again now that the row exists.
                DbFolder repFolder = (DbFolder)rootFolder.getCCFolderImpl();
                repFolder.loadFolderId();
            }
            // The connection is closed once initialisation ends, whether or not the root row was
            // inserted; stopIndexer closes it as well.
            database.closeConnection();
        }
    }

    @Override
    public URI getLocation() {
        return database.getUri();
    }

    @Override
    public CCFolder getRoot() {
        // Returns null when no connection could be obtained.
        ensureInitialized();
        return rootFolder;
    }

    @Override
    public void stopIndexer() {
        super.stopIndexer();
        database.closeConnection();
    }
}
