package com.inet.report.repository.db;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.abstracts.RepositoryResource;
import com.inet.report.repository.i18n.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents a resource object of the repository stored in the database.
 * It holds the metadata and the binary data of the resource.
 */
public class DbResource implements RepositoryResource {
    /**
     * The FolderId of the parent folder.
     */
    private final int folderId;

    /**
     * The ResourceId of the Resource which is loaded from TBLRESOURCE.
     */
    private int resourceId = -1;

    /**
     * The URI of the object.
     */
    private final URI uri;

    /**
     * The display name of the resource.
     */
    private String name;

    /**
     * The last modification date of the resource.
     */
    private Date lastModifiedDate;

    /**
     * The creation date of the resource.
     */
    private Date creationDate;

    /**
     * The binary data of the resource
     */
    private byte[] data;

    /**
     * The Datenbank access objects
     */
    private final DbConnection connection;

    /**
     * Create an instance of a resource in the database repository.
     *
     * @param connection The DbConnection
     * @param folderId   The FolderId of the parent folder.
     * @param uri        The URI of this resource.
     * @param name       The display name of the resource.
     */
    public DbResource(DbConnection connection, int folderId, URI uri, String name) {
        this.connection = connection;
        this.folderId = folderId;
        this.uri = uri;
        this.name = name;
        try {
            // The id must be resolved before loadRecord(), which selects by resourceId; with no
            // row found it stays -1 and the fields stay unset.
            refreshResourceId();
            loadRecord();
        } catch (PermissionDeniedException e) {
            // ignore missing permissions
        }
    }

    /**
     * Checks whether or not this file exists in the repository.
     * @return true if the file exists; false otherwise.
     */
    @Override
    public boolean exists() {
        refreshResourceId();
        return resourceId != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModifiedDate(Date newDate) {
        lastModifiedDate = newDate;
        if (exists()) {
            // update the last modified date
            PreparedStatement ps = null;
            try {
                synchronized (connection) {
                    ps = connection.getConnection().prepareStatement("UPDATE TBLRESOURCE SET LASTMODIFIED=? WHERE RESOURCEID=?");
                    // A null date is not written as NULL; the current time is stored instead,
                    // while the field itself keeps null until the next load.
                    ps.setTimestamp(1, lastModifiedDate == null ? new Timestamp(new Date().getTime()) : new Timestamp(lastModifiedDate.getTime()));
                    ps.setInt(2, resourceId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                BaseUtils.printStackTrace(e);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename(String newName) {
        String oldname = getName();
        boolean updatedName = false;
        if (exists()) {
            // Checked before the update so two resources in one folder never share a name, because
            // lookups by name keep only the last matching id.
            if (nameExists(newName)) {
                throw new IllegalArgumentException(Messages.getMsg("error.IAE.rpt.rename.exist", newName));
            }
            PreparedStatement ps = null;
            try {
                synchronized (connection) {
                    ps = connection.getConnection().prepareStatement("UPDATE TBLRESOURCE SET NAME=? WHERE RESOURCEID=?");
                    ps.setBytes(1, BaseUtils.getBytesUTF8(newName));
                    ps.setInt(2, resourceId);
                    updatedName = ps.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                BaseUtils.printStackTrace(e);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
            if (!updatedName) {
                BaseUtils.error(Messages.getMsg("error.cclog.rpt.rename.failed", oldname, newName));
                return false;
            }
        }
        // A resource with no row yet only changes its in-memory name, which the next save writes
        // as the NAME column.
        name = newName;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() {
        // Uses the cached id without re-resolving it, so a resource never saved or loaded cannot
        // be deleted.
        if (resourceId == -1) {
            BaseUtils.error(Messages.getMsg("error.cclog.rpt.delete.failed"));
            return false;
        }
        // delete the tags
        saveTags(null);
        // delete the object
        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                ps = connection.getConnection().prepareStatement("DELETE FROM TBLRESOURCE WHERE RESOURCEID=?");
                ps.setInt(1, resourceId);
                if (ps.executeUpdate() == 0) {
                    BaseUtils.error(Messages.getMsg("error.cclog.rpt.delete.resource", getName()));
                    // A delete that matched no row is reported as failure; an SQLException is
                    // logged and also reported as failure.
                    return false;
                }
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        resourceId = -1;
        return true;
    }

    /**
     * Saves a {@code byte[]} as the data of this resource.
     * @param bytes the {@code byte[]} to save in this resource.
     * @return {@code true} if the {@code byte[]} was saved.
     */
    private boolean saveData(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.send"));
        }

        data = bytes;
        lastModifiedDate = new Date();

        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                // A new row takes MAX(RESOURCEID)+1, read and used under the same lock on
                // connection so two saves through this connection cannot draw the same id.
                if (resourceId == -1) {
                    resourceId = nextResourceId();
                    ps = connection.getConnection().prepareStatement(
                            "INSERT INTO TBLRESOURCE (RESOURCEID, FOLDERID, NAME, DATA," +
                                    "  FILESIZE,  CREATED,  LASTMODIFIED ) VALUES (?,?,?,?,?,?,?)");
                } else {
                    ps = connection.getConnection().prepareStatement(
                            "UPDATE TBLRESOURCE SET RESOURCEID=?, FOLDERID=?, NAME=?, DATA=?," +
                                    "  FILESIZE=?,  CREATED=?,  LASTMODIFIED=? WHERE RESOURCEID=?");
                    // The WHERE id is bound as parameter 8 before the shared parameters 1 to 7,
                    // which both statements number alike.
                    ps.setInt(8, resourceId);
                }
                ps.setInt(1, resourceId);
                ps.setInt(2, folderId);
                ps.setBytes(3, BaseUtils.getBytesUTF8(getName()));
                ps.setBytes(4, data);
                // getSize() reads the data field set above, so FILESIZE always matches the bytes
                // just written.
                ps.setLong(5, getSize());
                // Creation date is set only once, on the first save with no loaded date, and is
                // rewritten unchanged on every update.
                if (creationDate == null) {
                    creationDate = new Date();
                }
                if (lastModifiedDate == null) {
                    lastModifiedDate = new Date();
                }
                ps.setTimestamp(6, new Timestamp(creationDate.getTime()));
                ps.setTimestamp(7, new Timestamp(lastModifiedDate.getTime()));
                if (ps.executeUpdate() == 0) {
                    return false;
                }
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
            refreshResourceId();
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        // Success is confirmed by looking the row up again by name and folder, not by the update
        // count alone.
        return exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setData(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException(Messages.getMsg("error.IAE.send"));
        }

        // check if this is a ByteArrayInputStream
        if (inputStream instanceof ByteArrayInputStream) {
            // For a ByteArrayInputStream available() is the exact number of remaining bytes, so a
            // single read fills the whole array.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            return saveData(bytes);
        }

        // standard way to convert InputStream into byte[].
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads until -1; a read of 0 bytes is written as nothing and the loop continues.
        byte buffer[] = new byte[65536]; // 64kb
        int len;
        while ((len = inputStream.read(buffer)) >= 0) {
            output.write(buffer, 0, len);
        }
        // make byte[] and store it.
        return saveData(output.toByteArray());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getDataStream() {
        // Data is loaded lazily; a resource with no row yields an empty stream rather than null.
        if (data == null) {
            loadRecord();
        }
        return new ByteArrayInputStream(data != null ? data : new byte[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveTags(List<String> tags) {
        // Without a row there is nothing to tag, and this counts as success; passing null only
        // deletes the old tags.
        if (resourceId == -1) {
            return true;
        }
        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                // First delete the old tags
                ps = connection.prepareStatement("DELETE FROM TBLTAG WHERE RESOURCEID=?");
                ps.setInt(1, resourceId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        if (tags != null) {
            try {
                synchronized (connection) {
                    ps = connection.prepareStatement("INSERT INTO TBLTAG (RESOURCEID, TAG) VALUES (?,?)");
                    ps.setInt(1, resourceId);
                    for (String tag : tags) {
                        // Tags are stored trimmed and lower-cased, so " Sales" and "sales" become
                        // the same tag; a null entry in the list throws.
                        ps.setBytes(2, BaseUtils.getBytesUTF8(tag.trim().toLowerCase()));
                        ps.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                BaseUtils.printStackTrace(e);
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }

        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTags() {
        List<String> tags = new ArrayList<String>();
        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                // Select all tags of this resource
                ps = connection.prepareStatement("SELECT TAG FROM TBLTAG WHERE RESOURCEID = ?");
                ps.setInt(1, resourceId);

                ResultSet result = ps.executeQuery();

                while (result.next()) {
                    tags.add(BaseUtils.getStringUTF8(result.getBytes("TAG")));
                }

                result.close();
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        return tags;
    }

    /**
     * Return the size of the resource
     *
     * @return the size of the resource
     */
    @Override
    public long getSize() {
        // An empty resource and one whose row has no data both report size 0.
        if (data == null) {
            loadRecord();
        }
        return data != null ? data.length : 0;
    }

    /**
     * calculates the next resource id - {@code MAX(ResourceId) +1}
     * @return the next resource id
     */
    private int nextResourceId() {
        // With no rows MAX returns SQL NULL, which getInt reads as 0, giving a first id of 1; if
        // the query fails, -2 + 1 yields -1, the value that means "no row".
        int id = -2;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT MAX(RESOURCEID) as MAXID FROM TBLRESOURCE");
            while (rs.next()) {
                id = rs.getInt("MAXID");
            }
            rs.close();
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        return id + 1;
    }

    /**
     * Ladet alle Eigenschaften des Objekts
     */
    private void loadRecord() {
        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                // Select the record of this resource id
                ps = connection.prepareStatement("SELECT * FROM TBLRESOURCE WHERE RESOURCEID = ?");
                ps.setInt(1, resourceId);

                ResultSet result = ps.executeQuery();

                // At most one row is expected for an id; if there are several, the last one wins.
                while (result.next()) {
                    // Get values from result set
                    lastModifiedDate = result.getTimestamp("LASTMODIFIED");
                    creationDate = result.getTimestamp("CREATED");
                    data = result.getBytes("DATA");
                }

                result.close();
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Searches for the ResourceId in the Database of the Resource with name and FolderID
     *
     * @param name     The name of the Resource
     * @param folderId The folder of the Resource
     * @return The ResourceId of the Resource or -1 if no resource found
     */
    private int findResourceId(String name, int folderId) {
        int id = -1;
        PreparedStatement ps = null;
        try {
            synchronized (connection) {
                // Select the resource with this name in the folder
                ps = connection.prepareStatement("SELECT RESOURCEID FROM TBLRESOURCE WHERE FOLDERID = ? AND NAME = ?");
                ps.setInt(1, folderId);
                ps.setBytes(2, BaseUtils.getBytesUTF8(name));

                ResultSet result = ps.executeQuery();

                // Should be only one, but you never know
                while (result.next()) {
                    id = result.getInt("RESOURCEID");
                }

                result.close();
            }
        } catch (SQLException e) {
            BaseUtils.printStackTrace(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
        }
        return id;
    }

    /**
     * Refreshes the ResourceId for this resource
     */
    private void refreshResourceId() {
        resourceId = findResourceId(getName(), folderId);
    }

    /**
     * Checks whether or not a resource with the given name already exists in the folder of this resource
     *
     * @param name     The resource name
     * @return true, if the resource already exists; false otherwise.
     */
    private boolean nameExists(String name) {
        return findResourceId(name, folderId) != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }
}
