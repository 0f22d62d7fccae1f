/*
 * Keeps a folder's permissions as UTF-8 XML in a database row keyed by the folder id, in place of
 * a permission file. The constructor reads the row once into a cached object. Callers change that
 * object or replace it through setCachedPermissions, and save writes it back by deleting, updating
 * or inserting the row. Every statement runs while synchronized on the folder's connection object,
 * so threads sharing that connection take turns.
 */
package com.inet.report.repository.permission;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.repository.db.DbFolder;

import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Permission folder implementation backed by the TBLPERMISSION table.
 *
 */
public class DatabaseFolderPermissions extends FolderPermissions {

    private static final String SQL_INSERT_PERMISSION = "INSERT INTO TBLPERMISSION (FOLDERID, PERMISSIONDATA ) VALUES (?,?)";

    private static final String SQL_UPDATE_PERMISSION = "UPDATE TBLPERMISSION SET PERMISSIONDATA=? WHERE FOLDERID=?";

    private static final String SQL_DELETE_PERMISSION = "DELETE FROM TBLPERMISSION WHERE FOLDERID=?";

    public static final String TABLE_PERMISSION = "TBLPERMISSION";

    public static final String COLUMN_FOLDERID = "FOLDERID";

    public static final String COLUMN_PERMISSIONDATA = "PERMISSIONDATA";

    /**
     * SQL-Permission-string.
     */
    private static final String SQL_GET_FOLDERID = "SELECT FOLDERID FROM " + TABLE_PERMISSION + " WHERE "
        + COLUMN_FOLDERID + " = ?";

    private static final String SQL_GET_PERMISSIONS = "SELECT " + COLUMN_PERMISSIONDATA + " FROM " + TABLE_PERMISSION
        + " WHERE " + COLUMN_FOLDERID + " = ?";

    private final DbFolder folder;

    /**
     * Holds the last object read or set; a failed read returns it unchanged.
     */
    private PermissionUrlObject cachedPermissions;

    /**
     * Loading in the constructor fills the cache before create hands out the instance.
     */
    private DatabaseFolderPermissions(DbFolder folder, PermissionContext context) {
        this.folder = folder;
        super.setContext(context);
        loadPermissions();
    }

    public static FolderPermissions create(DbFolder folder, PermissionContext context) {
        return new DatabaseFolderPermissions(folder, context);
    }

    @Override
    public PermissionUrlObject loadPermissions() {
        PreparedStatement stmt = null;
        String xml = null;
        try {
            synchronized (folder.getConnection()) {
                stmt = folder.getConnection().getConnection().prepareStatement(SQL_GET_PERMISSIONS);
                stmt.setInt(1, folder.getFolderId());
                ResultSet rs = stmt.executeQuery();
                // If several rows match the folder id, the last one with non-null data wins.
                while (rs.next()) {
                    byte[] bytes = rs.getBytes(COLUMN_PERMISSIONDATA);
                    if (bytes != null){
                        xml = BaseUtils.fromUtf8Bytes(bytes);
                    }
                }
                rs.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // On a database error the earlier cache is kept and returned rather than cleared.
            return cachedPermissions;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        // An empty column is handled the same way as a missing row.
        if (xml != null && xml.length() == 0) {
            xml = null;
        }
        try {
            // If the XML cannot be parsed, the error is logged and the previous cache is returned.
            cachedPermissions = ReportPermissionsXml.fromXmlString(xml);
        } catch (Exception e) {
            BaseUtils.error(e); // log it...
        }
        return cachedPermissions;
    }

    @Override
    public boolean save(URL base) {
        // The base argument is not used; the cached object is written, not a fresh read.
        PermissionUrlObject abs = cachedPermissions;
        PreparedStatement stmt = null;
        try {
            synchronized (folder.getConnection()) {
                String xml = null;
                // A missing object or one with no patterns deletes the row, so empty permissions
                // leave no row behind.
                if ((abs != null) && (abs.getPatterns().length > 0)) {
                    xml = ReportPermissionsXml.toXmlString(abs);
                }
                if ((xml == null) || (xml.length() == 0)) {
                    stmt = folder.getConnection().getConnection().prepareStatement(SQL_DELETE_PERMISSION);
                    stmt.setInt(1, folder.getFolderId());
                } else {
                    // exists() locks the same connection object again from this thread, which Java
                    // monitors allow.
                    if (exists()) {
                        stmt = folder.getConnection().getConnection().prepareStatement(SQL_UPDATE_PERMISSION);
                        // The parameter order differs: the update binds the data first and the id
                        // second, while the insert binds the id first.
                        stmt.setBytes(1, BaseUtils.toUtf8Bytes(xml));
                        stmt.setInt(2, folder.getFolderId());
                    } else {
                        stmt = folder.getConnection().getConnection().prepareStatement(SQL_INSERT_PERMISSION);
                        stmt.setInt(1, folder.getFolderId());
                        stmt.setBytes(2, BaseUtils.toUtf8Bytes(xml));
                    }
                }
                stmt.executeUpdate();
                // The result does not depend on the number of rows changed, so deleting a row that
                // was never stored also reports success.
                return true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // False is returned only when a database call throws.
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setCachedPermissions(PermissionUrlObject urlObject) {
        this.cachedPermissions = urlObject;
    }

    /**
     * Check if the TBLPERMISSION entry already exists.
     *
     * @return true if there is an entry
     */
    private boolean exists() {
        int folderNumber = -1;
        // Without a connection, or for a folder id of zero or less, no query runs and the result
        // is false.
        if (folder.getConnection() != null && folder.getFolderId() > 0) {
            PreparedStatement stmt = null;
            try {
                synchronized (folder.getConnection()) {
                    stmt = folder.getConnection().prepareStatement(SQL_GET_FOLDERID);
                    stmt.setInt(1, folder.getFolderId());
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        // A query error also leaves -1, so save then takes the insert path.
                        folderNumber = rs.getInt(COLUMN_FOLDERID);
                    }
                    rs.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException ex1) {
                        ex1.printStackTrace();
                    }
                }
            }
        }
        return folderNumber != -1;
    }
}
