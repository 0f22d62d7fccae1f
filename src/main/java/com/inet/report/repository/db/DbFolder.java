/*
 * Maps one repository folder onto rows of TBLFOLDER, where each row holds a FOLDERID, the PARENTID
 * of the enclosing folder and the NAME as bytes. A folder is identified by the pair of parent id
 * and name: the constructor looks its id up and, if no row matches, takes the largest stored id
 * plus one without inserting anything. Child folders are queried by this folder's id, and
 * resources by the same id in TBLRESOURCE. Each folder and resource object handed out is built
 * through the shared factory, folders from a URI derived from this folder's location. Every
 * statement runs while holding the monitor of the shared connection object.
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
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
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
 * Represents a self-made database table based repository folder.<br/>
 * When an SQL error occurs, the logger records the error info.
 */
public class DbFolder implements CCFolderImpl {

    /**
     * Shared connection; every query in this class holds its monitor, so folder operations on the
     * same connection run one at a time.
     */
    private DbConnection database;

    private FolderPermissions permissions;

    /**
     * -1 until loadFolderId finds a row; after construction it is either the stored id or a
     * provisional max+1 that has no row yet.
     */
    private int folderId = -1;

    private String name;

    /**
     * Set in the constructor (built from the empty path for the root) and replaced by a successful
     * rename; child folder URIs are derived from its path.
     */
    private URI location;

    /**
     * FOLDERID of the enclosing folder; together with name it identifies this folder's own row in
     * loadFolderId, existsImpl and hasChildNamed.
     */
    private final int parentId;
    private final RepositoryNodeFactory factory;

    /**
     * Creates a folder of the database repository
     *
     * @param database the Defined Connection object
     * @param factory the factory for folders, resources and permissions
     * @param location the folder URI, or null for the root folder
     * @param parentId the Parent Id
     */
    public DbFolder(DbConnection database, RepositoryNodeFactory factory, URI location, int parentId) {
        this.database = database;
        this.factory = factory;
        this.parentId = parentId;

        // A given location supplies the name; a null one marks the root, which is named repository
        // and gets a location built from the encoded empty path.
        if (location != null) {
            name = Utils.getNameFromURI(location);
        } else {
            name = "repository";
            try {
                location = new URI(encodePath(""));
            } catch (URISyntaxException e) {
                RepositoryServerPlugin.LOGGER.error(e);
            }
        }
        // The parameter, possibly replaced for the root, becomes the stored location; if the root
        // URI could not be built it stays null.
        this.location = location;
        loadFolderId();

        // No row is inserted here, so a folder for a missing path gets the next free id only in
        // memory, and existsImpl still reports false for it.
        if (folderId == -1) {
            // The folder is not exist, auto generate a new folder id.
            folderId = nextFolderId();
        }
    }

    /**
     * Loads this folder Id from the Db
     */
    protected void loadFolderId() {
        folderId = -1; // stays -1 if the folder is not found
        PreparedStatement getFolderIdStmt = null;
        try {
            synchronized (database) {
                // The name is matched as the byte array from DbResource.toBytes, and only the
                // first matching row is read.
                getFolderIdStmt = database.prepareStatement("SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?");
                getFolderIdStmt.setInt(1, parentId);
                getFolderIdStmt.setBytes(2, DbResource.toBytes(name));
                ResultSet rs = getFolderIdStmt.executeQuery();
                if (rs.next()) {
                    folderId = rs.getInt("FOLDERID");
                }
                rs.close();
            }
        } catch (SQLException e) {
            RepositoryServerPlugin.LOGGER.error(e);
        } finally {
            try {
                if (getFolderIdStmt != null) {
                    getFolderIdStmt.close();
                }
            } catch (SQLException e) {
                RepositoryServerPlugin.LOGGER.error(e);
            }
        }
    }

    /**
     * Gets the next unused FOLDERID
     *
     * @return the next folderId
     */
    private int nextFolderId() {
        // -2 marks a failed query, so the final increment gives -1, the value createFolderImpl
        // rejects. An empty table yields a NULL maximum, which getInt reads as 0, so the first id
        // handed out is 1.
        int id = -2;
        Statement stmt = null;
        try {
            // createFolderImpl calls this while already holding the same monitor; Java monitors
            // are reentrant, so the nested lock does not block.
            synchronized (database) {
                stmt = database.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT MAX(FOLDERID) as MAXID FROM TBLFOLDER");
                // MAX returns a single row; the loop only reads it.
                while (rs.next()) {
                    id = rs.getInt("MAXID");
                }
                rs.close();
            }
        } catch (SQLException sqlEx) {
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqlEx) {
                RepositoryServerPlugin.LOGGER.error(sqlEx);
            }
        }
        id += 1;
        return id;
    }

    @Override
    public AbstractFolder createFolderImpl(String folderName) {
        // An existing child with this name is logged and yields null instead of a second row.
        CCElement abstractFolder = getFolderImpl(folderName);
        if (abstractFolder != null && abstractFolder.exists()) {
            RepositoryServerPlugin.LOGGER.error(folderName + " : " + RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.exist"));
            return null;
        }
        URI uri = getLocation();
        // The new child's path is this folder's path passed through Utils.checkDirectoryPath with
        // the name appended and no trailing slash, unlike the URIs getFolderImpl builds.
        String path = Utils.checkDirectoryPath(uri.getPath()) + folderName;
        try {
            // The four-argument URI constructor quotes characters that are illegal in a path, so a
            // name containing spaces still gives a valid URI.
            uri = new URI(uri.getScheme(), uri.getHost(), path, uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Not a valid uri path: " + path);
        }

        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                // The id is read under the same lock as the insert, so two concurrent creations
                // cannot compute the same id.
                int id = nextFolderId();
                if (id == -1) {
                    throw new IllegalStateException("Could not determine next folderid.");
                }
                pstmt = database.prepareStatement("INSERT INTO TBLFOLDER(FOLDERID,PARENTID,NAME) VALUES (?,?,?)");
                pstmt.setInt(1, id);
                // The parent column takes this folder's id, which is what getFoldersImpl and
                // getFolderImpl later query by.
                pstmt.setInt(2, folderId);
                pstmt.setBytes(3, DbResource.toBytes(folderName));
                pstmt.executeUpdate();
            }
            return factory.createFolder(uri);
        } catch (SQLException sqlEx) {
            // An SQL failure gives null, the same result as an existing name; the statement is
            // still closed in finally.
            return null;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public CCResource createResourceImpl(String resourceName) {
        // The resource object comes from the factory using only the name; nothing is written to
        // the database here.
        return factory.createResource(resourceName);
    }

    /**
     * Delete folder records from database.
     *
     * @return true if it was possible to delete
     */
    @Override
    public boolean deleteImpl() {
        return deleteFolderRecords(this);
    }

    /**
     * Deletes the folder records with the given folder id recursively from the
     * database
     *
     * @param folder the folder to delete in the database
     * @return true if successfully
     */
    private boolean deleteFolderRecords(DbFolder folder) {
        // Children go first, subfolders through delete(true) and then resources. Each call is
        // placed before && so that every child is attempted even after an earlier failure, while
        // any single failure still makes the result false.
        boolean isSuccessful = true;
        List<CCFolder> folders = folder.getFoldersImpl();
        for (CCFolder childFolder : folders) {
            isSuccessful = (childFolder.delete(true) && isSuccessful);
        }
        List<CCResource> resources = folder.getResourcesImpl();
        for (CCResource childResource : resources) {
            isSuccessful = (childResource.delete() && isSuccessful);
        }
        int id = folder.folderId;

        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                // The folder row and its permission rows are removed in one locked block. The
                // second statement reuses the variable, so finally closes whichever is still open,
                // and closing an already closed JDBC statement has no effect.
                pstmt = database.prepareStatement("DELETE FROM TBLFOLDER WHERE FOLDERID = ?");
                pstmt.setInt(1, id);
                pstmt.execute();
                pstmt.close();

                pstmt = database.prepareStatement("DELETE FROM TBLPERMISSION WHERE FOLDERID = ?");
                pstmt.setInt(1, id);
                pstmt.execute();
                pstmt.close();
            }
        } catch (SQLException sqlEx) {
            isSuccessful = false;
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e2) {
                RepositoryServerPlugin.LOGGER.error(e2);
            }
        }
        return isSuccessful;
    }

    /**
     * Checks if the folder exists.
     *
     * @return true if exists
     */
    @Override
    public boolean existsImpl() {
        // The row is looked up by parent id and name rather than by folderId, so a provisional id
        // from the constructor never makes a missing folder appear to exist.
        boolean exists = false;
        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                pstmt = database.prepareStatement("SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?");
                pstmt.setInt(1, parentId);
                pstmt.setBytes(2, DbResource.toBytes(name));
                ResultSet rs = pstmt.executeQuery();
                exists = rs.next();
                rs.close();
            }
        } catch (SQLException e) {
            // Unlike the other queries, a database error is rethrown here, so callers such as
            // getResourcesImpl fail instead of returning an empty answer.
            RepositoryServerPlugin.LOGGER.error(e);
            throw new IllegalStateException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                RepositoryServerPlugin.LOGGER.error(e);
            }
        }
        return exists;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderImpl(String name) {
        AbstractFolder resultFoler = null;
        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                String str = "SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?";
                pstmt = database.prepareStatement(str);
                // Children are found through this folder's id as their PARENTID, whereas
                // existsImpl matches on this folder's own parent id.
                pstmt.setInt(1, folderId);
                pstmt.setBytes(2, DbResource.toBytes(name));
                ResultSet rs = pstmt.executeQuery();
                // If several rows match, each builds a folder and the last one is returned. Null
                // means no row, an SQL error or a URI that could not be built.
                while (rs.next()) {
                    int newid = rs.getInt("FOLDERID");
                    if (newid != -1) {
                        try {
                            // The child's path is this folder's checked path plus the name and a
                            // trailing slash, percent-encoded by encodePath before the factory
                            // builds the folder.
                            String path = Utils.checkDirectoryPath(getLocation().getPath()) + name + "/";
                            URI uri = new URI(encodePath(path));
                            resultFoler = factory.createFolder(uri);
                        } catch (URISyntaxException e) {
                            RepositoryServerPlugin.LOGGER.error(e);
                        }
                    }
                }
                rs.close();
            }
        } catch (SQLException sqlEx) {
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e2) {
                // ok
            }
        }
        return resultFoler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions() {
        // Created by the factory on first call and reused for the lifetime of this object.
        if (permissions == null) {
            permissions = factory.createFolderPermissions();
        }
        return permissions;
    }

    @Override
    public List<CCFolder> getFoldersImpl() {
        List<CCFolder> folderList = new ArrayList<>();
        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                // Rows come back ordered by the stored NAME bytes, and the list keeps that order.
                String str = "SELECT FOLDERID, NAME FROM TBLFOLDER WHERE PARENTID = ? ORDER BY NAME";
                pstmt = database.prepareStatement(str);
                pstmt.setInt(1, folderId);
                ResultSet rs = pstmt.executeQuery();

                while (rs.next()) {
                    String name;
                    try {
                        // Names are decoded as UTF-8; the default-charset decoding is used only if
                        // UTF-8 is reported unsupported.
                        name = new String(rs.getBytes("NAME"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        name = new String(rs.getBytes("NAME"));
                    }
                    try {
                        String path = Utils.checkDirectoryPath(getLocation().getPath()) + name + "/";
                        URI uri = new URI(encodePath(path));
                        AbstractFolder resultFoler = factory.createFolder(uri);
                        // A name that cannot form a URI is logged and skipped, so the list can be
                        // shorter than the row count.
                        folderList.add(resultFoler);
                    } catch (URISyntaxException e) {
                        RepositoryServerPlugin.LOGGER.error(e);
                    }
                }
                rs.close();
            }
        } catch (SQLException sqlEx) {
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e2) {
                // ok
            }
        }
        return folderList;
    }

    /**
     * @return folder id
     */
    public int getFolderId() {
        return folderId;
    }

    @Override
    public boolean renameImpl(String newName) {
        // The factory mode is 2 while the rename runs and is reset to 0 on success, on failure
        // and when the duplicate check throws.
        factory.setActionState(2);

        boolean isSuccessful = false;
        PreparedStatement stmt = null;

        try {
            synchronized (database) {
                // hasChildNamed queries rows that share this folder's parent, so the check finds a
                // sibling already called newName. If its query fails it returns false and the
                // rename goes ahead.
                if (hasChildNamed(newName)) {
                    factory.setActionState(0);
                    // The state is reset before throwing, since this exception leaves the method
                    // without reaching the reset calls below.
                    throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.rename.exist", new Object[]{newName}));
                }

                stmt = database.getConnection().prepareStatement("UPDATE TBLFOLDER SET NAME=? WHERE FOLDERID=?");
                stmt.setBytes(1, DbResource.toBytes(newName));
                stmt.setInt(2, folderId);

                // Success means at least one row with this folderId was updated; a provisional id
                // with no row updates 0 rows and the rename fails.
                if (stmt.executeUpdate() > 0) {
                    isSuccessful = true;
                }
            }
        } catch (SQLException e) {
            RepositoryServerPlugin.LOGGER.error(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    RepositoryServerPlugin.LOGGER.error(e);
                }
            }
        }

        if (isSuccessful) {
            // Only the last path segment is replaced. Example: /reports/old/ is trimmed to
            // /reports/old, the last slash is at index 8, the prefix is /reports/ and the new path
            // is /reports/new, now without a trailing slash.
            String path = location.getPath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            // For a path without any slash lastIndexOf gives -1, so the prefix is empty and the
            // new path is just newName.
            int lastSep = path.lastIndexOf('/');
            String prefix = path.substring(0, lastSep + 1);

            String newPath = prefix + newName;
            try {
                location = new URI(location.getScheme(), location.getHost(), newPath, location.getFragment());
            } catch (URISyntaxException e) {
                RepositoryServerPlugin.LOGGER.error(e);
            }
            // The name is derived again from the location; if the new URI could not be built the
            // old location is kept and the name comes from it.
            name = Utils.getNameFromURI(location);
            factory.setActionState(0);
            return true;
        } else {
            factory.setActionState(0);

            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.rpt.rename.failed", new Object[]{name, newName}));
            return false;
        }
    }

    @Override
    public List<CCResource> getResourcesImpl() {
        // A missing folder gives null rather than an empty list, and a database error inside
        // existsImpl propagates as an exception.
        if (!existsImpl()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notexsist", new Object[]{name}));
            return null;
        }

        List<CCResource> resourceList = new ArrayList<>();
        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                String str = "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?";
                pstmt = database.prepareStatement(str);
                pstmt.setInt(1, folderId);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    String resourceName;
                    try {
                        resourceName = new String(rs.getBytes("NAME"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        resourceName = new String(rs.getBytes("NAME"));
                    }
                    // Names starting with .~ or .version are hidden here; listTempResourcesImpl
                    // returns exactly the .~ ones, so .version entries appear in neither list.
                    if (!resourceName.startsWith(".~") && !resourceName.startsWith(".version")) {
                        resourceList.add(factory.createResource(resourceName));
                    }
                }
                rs.close();
            }
        } catch (SQLException sqlEx) {
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e2) {
            }
        }
        return resourceList;
    }

    /**
     * Reports whether a row under this folder's parent has the given name. The id stays -1 when no
     * row matches or the query fails, so both cases give false.
     */
    private boolean hasChildNamed(String name) {
        int id = -1;
        PreparedStatement stmt = null;

        try {
            synchronized (database) {
                stmt = database.prepareStatement("SELECT FOLDERID FROM TBLFOLDER WHERE PARENTID = ? AND NAME = ?");
                stmt.setInt(1, parentId);
                stmt.setBytes(2, DbResource.toBytes(name));

                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    id = rs.getInt("FOLDERID");
                }

                rs.close();
            }
        } catch (SQLException e) {
            RepositoryServerPlugin.LOGGER.error(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    RepositoryServerPlugin.LOGGER.error(e);
                }
            }
        }

        return id != -1;
    }

    @Override
    public List<CCResource> listTempResourcesImpl() {
        if (!existsImpl()) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.folder.notexsist", new Object[]{name}));
            return null;
        }

        List<CCResource> resourceList = new ArrayList<>();
        PreparedStatement pstmt = null;
        try {
            synchronized (database) {
                String str = "SELECT NAME FROM TBLRESOURCE WHERE FOLDERID = ?";
                pstmt = database.prepareStatement(str);
                pstmt.setInt(1, folderId);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    String resourceName;
                    try {
                        resourceName = new String(rs.getBytes("NAME"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        resourceName = new String(rs.getBytes("NAME"));
                    }
                    // Only names starting with .~ are kept, the reverse of the filter in
                    // getResourcesImpl.
                    if (!resourceName.startsWith(".~")) {
                        continue;
                    }
                    try {
                        // A resource the factory refuses with AccessDeniedException is left out
                        // instead of aborting the listing.
                        resourceList.add(factory.createResource(resourceName));
                    } catch (AccessDeniedException e) {
                        //ignore
                    }
                }
                rs.close();
            }
        } catch (SQLException sqlEx) {
            RepositoryServerPlugin.LOGGER.error(sqlEx);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e2) {
            }
        }
        return resourceList;
    }

    @Override
    public boolean isReadableImpl() {
        // Both access flags are constant true, and getPermissionImpl returns the requested
        // permission unchanged.
        return true;
    }

    @Override
    public boolean isWritableImpl() {
        return true;
    }

    @Override
    public int getPermissionImpl(String subElement, int inputPermission) {
        return inputPermission;
    }

    @Override
    public URI getLocation() {
        return location;
    }

    /**
     * @return the Db
     */
    public DbConnection getDatabase() {
        return database;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Encodes the path
     * 
     * @param path is the path to encode
     * @return the encoded path
     */
    public static String encodePath(String path) {

        if (path != null) {
            try {
                // The multi-argument URI constructor percent-quotes illegal characters. The scheme
                // and host are supplied only so that the path is accepted, and the raw path then
                // carries the encoding. Example: /a b/ becomes /a%20b/. A non-empty path not
                // starting with / is rejected by the constructor and returned unchanged, as is
                // null.
                URI uri = new URI("http", "localhost", path, null);
                return uri.getRawPath();
            } catch (URISyntaxException e) {
                return path;
            }
        } else {
            return path;
        }
    }
}
