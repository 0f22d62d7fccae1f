package com.inet.report.repository.db;

import com.bradmcevoy.http.Utils;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.PermissionContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

/**
 * Basic resource which is stored in database.
 *
 */
public class DbResource extends BaseResource {

    protected static final String TABLE_RESOURCE      = "TBLRESOURCE";
    protected static final String TABLE_TAG           = "TBLTAG";

    protected static final String COLUMN_RESOURCEID   = "RESOURCEID";
    protected static final String COLUMN_FOLDERID     = "FOLDERID";
    protected static final String COLUMN_NAME         = "NAME";
    protected static final String COLUMN_DATA         = "DATA";
    protected static final String COLUMN_SIZE         = "FILESIZE";
    protected static final String COLUMN_CREATED      = "CREATED";
    protected static final String COLUMN_LASTMODIFIED = "LASTMODIFIED";

    protected static final String COLUMN_TAG          = "TAG";

    private static final String   SQL_GET_NEXT_RESOURCEID = "SELECT MAX(" + COLUMN_RESOURCEID + ") as MAXID FROM " + TABLE_RESOURCE;
    private static final String   SQL_GET_ALL_DATA        = "SELECT * FROM " + TABLE_RESOURCE + " WHERE " + COLUMN_RESOURCEID + " = ?";
    private static final String   SQL_GET_RESOURCEID      = "SELECT " + COLUMN_RESOURCEID + " FROM " + TABLE_RESOURCE + " WHERE " + COLUMN_FOLDERID + " = ? AND " + COLUMN_NAME
            + " = ?";
    private static final String   SQL_INSERT_RESOURCE     = "INSERT INTO " + TABLE_RESOURCE + " (RESOURCEID, FOLDERID, NAME, DATA,  FILESIZE,  CREATED,  LASTMODIFIED ) VALUES (?,?,?,?,?,?,?)";
    private static final String   SQL_UPDATE_RESOURCE     = "UPDATE " + TABLE_RESOURCE + " SET RESOURCEID=?, FOLDERID=?, NAME=?, DATA=?,  FILESIZE=?,  CREATED=?,  LASTMODIFIED=? WHERE RESOURCEID=?";
    private static final String   SQL_DELETE_RESOURCE     = "DELETE FROM " + TABLE_RESOURCE + " WHERE " + COLUMN_RESOURCEID + "=?";

    private static final String   SQL_RENAME_RESOURCE     = "UPDATE " + TABLE_RESOURCE + " SET " + COLUMN_NAME + "=? WHERE " + COLUMN_RESOURCEID + "=?";

    private static final String   SQL_INSERT_TAG          = "INSERT INTO " + TABLE_TAG + " (RESOURCEID, TAG) VALUES (?,?)";
    private static final String   SQL_DELETE_TAG          = "DELETE FROM " + TABLE_TAG + " WHERE " + COLUMN_RESOURCEID + "=? AND " + COLUMN_TAG + " = ?";

    private static final String   SQL_GET_ALL_TAGS        = "SELECT " + COLUMN_TAG + " FROM " + TABLE_TAG + " WHERE " + COLUMN_RESOURCEID + " = ?";

    private final RepositoryConnection database;

    private int                        resourceId        = -1;
    /**
     * Loaded together with the data; isValid writes the current time as the creation date only
     * when it is still unset.
     */
    private Date                       createdDate2;
    private java.util.Date             lastModifiedDate2;
    private boolean                    lastModifiedSet;
    private byte[]                     data;

    /**
     * Create a database resource.
     *
     * @param rc           the database connection
     * @param parent       the parent folder, usually a DbFolder
     * @param name         the name of the resource
     * @param listener     a ResourceListener
     * @param permissions  defined permissions on the resource
     */
    public DbResource( RepositoryConnection rc, Folder parent, String name, ResourceListener listener, PermissionContext permissions ) {
        super( parent, name, listener, permissions );
        this.database = rc;
        // Id, data and tags are loaded in this order because the data and tag queries are keyed by
        // the id found first. A resource with no row keeps id -1, so the later queries find
        // nothing and data stays null.
        try {
            loadResourceId();
            loadData();
            loadTags();
        } catch( AccessDeniedException e ) {
        }
    }

    /**
     * This method will save the resource into the database. The parent folder
     * must be a DbFolder. If the resource already exists the data
     * will be updated, otherwise the resource will be inserted.
     */
    @Override
    public boolean isValid() {
        logAccess(getName(), 2);
        if( !( getParent() instanceof DbFolder ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.rpt.save.failed" ) );
            return false;
        }

        // Every save stamps a new modification time, unless a date was given through
        // setLastModifiedDate and no new data has been set since.
        if( !lastModifiedSet ) {
            lastModifiedDate2 = new java.util.Date();
        }

        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                // A resourceId of -1 means no row exists yet, so a new id is taken and the row
                // inserted; otherwise the row is rewritten in place, with parameter 8 naming the
                // row to update.
                if( resourceId == -1 ) {
                    // The id comes from MAX(RESOURCEID)+1, read while holding the database lock,
                    // so no other caller in this process can pick the same id before this insert
                    // runs.
                    resourceId = nextResourceId();
                    pstmt = database.getConnection().prepareStatement( SQL_INSERT_RESOURCE );
                } else {
                    pstmt = database.getConnection().prepareStatement( SQL_UPDATE_RESOURCE );
                    pstmt.setInt( 8, resourceId );
                }
                Folder parent = getParent();
                DbFolder folder = null;
                if( parent instanceof DbFolder ) {
                    folder = (DbFolder)parent;
                }
                pstmt.setInt( 1, resourceId );
                // Folder id 0 is used when the parent is not a DbFolder; the lookups in
                // loadResourceId and existsWithName use the same default, so the rows still match.
                pstmt.setInt( 2, ( folder == null ) ? 0 : folder.getFolderId() );
                // Names are stored as UTF-8 bytes, so every query that compares names must also
                // encode with toUtf8Bytes.
                pstmt.setBytes( 3, BaseUtils.toUtf8Bytes(getName()) );
                pstmt.setBytes( 4, data );
                pstmt.setLong( 5, getSize() );
                if( createdDate2 == null ) {
                    createdDate2 = new Date( System.currentTimeMillis() );
                }
                pstmt.setTimestamp( 6, new Timestamp( createdDate2.getTime() ) );
                pstmt.setTimestamp( 7, ( lastModifiedDate2 == null ) ? new Timestamp( new java.util.Date().getTime() ) : new Timestamp( lastModifiedDate2.getTime() ) );

                // If the insert or update touched no row, the method returns here, and the tags,
                // the saved flag and the listener are left untouched.
                if( pstmt.executeUpdate() == 0 ) {
                    return false;
                }
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
            loadResourceId();
            return false;
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        //the actual tags are fetched from the super class
        setTags(super.getTags());
        setSaved( true );
        try {
            getListener().resourceChanged( new ResourceEvent( this, 1 ) );
        } catch( NullPointerException e ) {
            BaseUtils.printStackTrace( e );
        }
        // The result is checked again by name, so a save counts as successful only if a row with
        // this name is now found in the parent folder.
        return exists();
    }

    public boolean exists() {
        logAccess(getName(), 4);
        // exists reloads the id from the database each time, so it also refreshes resourceId after
        // a rename or a delete made elsewhere.
        loadResourceId();
        return resourceId != -1;
    }

    public URI getUri() {
        try {
            String suffix = getParent().getUri().toString();
            // A slash is added only when the parent URI is not empty, so a root parent gives just
            // the encoded name, for example "a b" becomes "a%20b".
            if( suffix.length() > 0 && !suffix.endsWith( String.valueOf( '/' ) ) ) {
                suffix += '/';
            }
            suffix += Utils.percentEncode( getName() );
            return new URI( suffix );
        } catch( URISyntaxException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return null;
    }

    /**
     * Set the last modified date of the resource.
     *
     * @param lastModifiedDate the new last modified date.
     */
    public void setLastModifiedDate( java.util.Date lastModifiedDate ) {
        logAccess(getName(), 2);
        this.lastModifiedDate2 = lastModifiedDate;
        this.lastModifiedSet = true;
        // If the resource is already stored, the new date is saved at once. isValid keeps it until
        // new data is set.
        if( exists() ) {
            isValid();
        }
    }

    @Override
    public java.util.Date getLastModifiedDate() {
        logAccess(getName(), 4);
        return lastModifiedDate2;
    }

    @Override
    public java.util.Date getCreatedDate() {
        logAccess(getName(), 4);
        return super.getCreatedDate();
    }

    /**
     * Rename the resource and notify the listener.
     * 
     * @param newName
     *            the new name
     * @return true if the resource was renamed successful, otherwise false
     */
    @Override
    public boolean rename( String newName ) {
        logAccess(getName(), 6);
        logAccess(newName, 6);

        String oldName = getName();

        // Name checks and the database rename run only for a stored resource. An unsaved one is
        // renamed only in memory below.
        if( exists() ) {
            if( !PathUtils.isValidFileName(newName) ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", newName ) );
            }
            if( !resourceFileFilter.accept(new File(newName))) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", newName ) );
            }
            if( existsWithName( newName ) ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.exist", newName ) );
            }

            boolean renamed = false;
            PreparedStatement pstmt = null;
            try {
                synchronized( database ) {
                    pstmt = database.getConnection().prepareStatement( SQL_RENAME_RESOURCE );
                    pstmt.setBytes( 1, BaseUtils.toUtf8Bytes(newName) );
                    pstmt.setInt( 2, resourceId );

                    if( pstmt.executeUpdate() > 0 ) {
                        renamed = true;
                    }
                }
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            } finally {
                if( pstmt != null ){
                    try {
                        pstmt.close();
                    } catch( SQLException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
            if( !renamed ) {
                BaseUtils.error( Messages.getFormattedMsg( "error.cclog.rpt.rename.failed", oldName, newName ) );
                return false;
            }
        }
        // A throwaway resource under the old name is built so listeners can be told which entry
        // went away before the in-memory name changes. Its constructor queries the database again.
        DbResource insertBefore = new DbResource( database, getParent(), oldName, getListener(), getPermissions() );
        getListener().resourceChanged( new ResourceEvent( insertBefore, 2 ) );

        // The superclass rename runs after the database row is renamed, so getName returns the old
        // name until the row update has succeeded.
        boolean ok = super.rename( newName );

        getListener().resourceChanged( new ResourceEvent( this, 0 ) );
        return ok;
    }

    /**
     * Delete the resource from the repository pool.
     * 
     * @return true if the resource was deleted successful, otherwise false
     */
    @Override
    public boolean delete() {
        if( !( getParent() instanceof DbFolder ) ) {
            BaseUtils.error( Messages.getMsg("error.cclog.rpt.delete.failed") );
            return false;
        }

        logAccess(getName(), 6);

        if( resourceId == -1 ) {
            BaseUtils.error( Messages.getMsg("error.cclog.rpt.delete.failed") );
            return false;
        }

        //remove all tags which are assigned to the resource
        setTags(null);

        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                pstmt = database.getConnection().prepareStatement( SQL_DELETE_RESOURCE );
                pstmt.setInt( 1, resourceId );

                if( pstmt.executeUpdate() == 0 ) {
                    BaseUtils.error( Messages.getMsg("error.cclog.rpt.delete.resource", getName()) );
                    return false;
                }
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
            return false;
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        resourceId = -1;
        return true;
    }

    /**
     * Set the data of the resource, this will add all data at a time, so the
     * size of the data cannot be longer than Integer.MAX_VALUE.
     * 
     * @param data
     *            the data which should set
     * @return true if the data was set successful, otherwise false
     */
    @Override
    public boolean setData( byte[] data ) {
        logAccess(getName(), 2);
        // Data is kept only in memory; it reaches the database on the next isValid call.
        if( data == null ) {
            throw new IllegalArgumentException( Messages.getMsg("error.IAE.send") );
        }
        this.data = data;
        this.lastModifiedSet = false;
        return true;
    }

    /**
     * Get the complete data of the resource. The size cannot bigger than
     * Integer.MAX_VALUE.
     * 
     * @return the resource data or null if the data cannot be read.
     */
    @Override
    public byte[] getData() {
        logAccess(getName(), 4);
        if( data == null ) {
            loadData();
        }
        return data;
    }

    public InputStream getInputStream() {
        byte[] data = getData();
        // getData may return null when no row exists; null is returned then.
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /**
     * Add a tag to the resource.
     * 
     * @param tag
     *            the tag which should be added
     * @return true if the tag was assigned to the resource, otherwise false
     */
    @Override
    public boolean addTag( String tag ) {
        if( super.addTag(tag) ) {
            // For an unsaved resource, the tag exists only in memory until isValid writes all
            // tags.
            if( resourceId == -1 ) {
                //not stored yet, the tags are written on save
                return true;
            }
            PreparedStatement pstmt = null;
            try {
                synchronized( database ) {
                    pstmt = database.prepareStatement( SQL_INSERT_TAG );
                    pstmt.setInt( 1, resourceId );
                    pstmt.setBytes( 2, BaseUtils.toUtf8Bytes(tag) );
                    // Returning from inside the try still runs the finally block, so the listener
                    // is told about the change even when the insert fails.
                    return pstmt.executeUpdate() != 0;
                }
            } catch( SQLException e ) {
                //ignored
            } finally {
                if( pstmt != null ){
                    try {
                        pstmt.close();
                    } catch( SQLException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
                try {
                    getListener().resourceChanged( new ResourceEvent( this, 1 ) );
                } catch( NullPointerException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        return false;
    }

    /**
     * Set all tags of this resource at a time. The old tags of the resource will
     * removed/replaced with all the given tags.
     * 
     * @param tags
     *            all tags which should be assigned to the resource
     * @return always true
     */
    @Override
    public boolean setTags( List<String> tags ) {
        // The old list is read before super.setTags replaces it, because the delete loop needs the
        // tags that are stored now.
        List<String> oldTags = getTags();
        super.setTags(tags);

        // An unsaved resource has no tag rows yet, so only the in-memory list changes and no
        // listener is notified.
        if( resourceId == -1 ) {
            return true;
        }
        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                //remove all old tag for this resource
                pstmt = database.prepareStatement( SQL_DELETE_TAG );
                pstmt.setInt( 1, resourceId );

                for( String tag : oldTags) {
                    pstmt.setBytes( 2, BaseUtils.toUtf8Bytes(tag) );
                    pstmt.executeUpdate();
                }
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        // A null list only clears tags. delete relies on this to remove every tag row.
        if( tags != null ) {
            try {
                synchronized( database ) {
                    //insert all new tags for this resource
                    pstmt = database.prepareStatement( SQL_INSERT_TAG );
                    pstmt.setInt( 1, resourceId );

                    for( String tag : tags ) {
                        pstmt.setBytes( 2, BaseUtils.toUtf8Bytes(tag) );
                        pstmt.executeUpdate();
                    }
                }
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            } finally {
                if( pstmt != null ){
                    try {
                        pstmt.close();
                    } catch( SQLException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
        }

        try {
            getListener().resourceChanged( new ResourceEvent( this, 1 ) );
        } catch( NullPointerException e ) {
            BaseUtils.printStackTrace( e );
        }
        return true;
    }

    /**
     * Remove a tag from the resource.
     * 
     * @param tag
     *            the tag which should be removed
     * @return true if the tag was removed, otherwise false
     */
    @Override
    public boolean removeTag( String tag ) {
        if( super.removeTag(tag) ) {
            PreparedStatement pstmt = null;
            try {
                synchronized( database ) {
                    pstmt = database.prepareStatement( SQL_DELETE_TAG );
                    // For an unsaved resource the id is -1, so the delete matches no row and the
                    // method returns false even though the in-memory tag was removed.
                    pstmt.setInt( 1, resourceId );
                    pstmt.setBytes( 2, BaseUtils.toUtf8Bytes(tag) );
                    return pstmt.executeUpdate() != 0;
                }
            } catch( SQLException e ) {
                BaseUtils.printStackTrace( e );
            } finally {
                if( pstmt != null ){
                    try {
                        pstmt.close();
                    } catch( SQLException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
                try {
                    getListener().resourceChanged( new ResourceEvent( this, 1 ) );
                } catch( NullPointerException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        return false;
    }

    private void loadTags() {
        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                pstmt = database.prepareStatement( SQL_GET_ALL_TAGS );
                pstmt.setInt( 1, resourceId );
                ResultSet resultSet = pstmt.executeQuery();
                while( resultSet.next() ) {
                    // super.addTag is used so loading tags fills the in-memory list without
                    // writing them back or notifying the listener.
                    super.addTag( BaseUtils.fromUtf8Bytes(resultSet.getBytes("TAG")) );
                }
                resultSet.close();
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    /**
     * Get the size of the resource in bytes.
     *
     * @return the size of the resource or -1 if the data cannot be loaded
     * @see #getSize()
     */
    @Override
    public long getLength() {
        // Returns -1 when no data can be loaded, while getSize returns 0 in the same case.
        if( data == null ) {
            loadData();
        }
        if( data != null ) {
            return data.length;
        }
        return -1;
    }

    /**
     * Get the size of the resource in bytes.
     * 
     * @return the size of the resource
     */
    @Override
    public int getSize() {
        logAccess(getName(), 4);
        if( data == null ) {
            loadData();
        }
        return data != null ? data.length : 0;
    }

    @Override
    protected void setSaved( boolean saved ) {
        super.setSaved( saved );
    }

    /**
     * Return this resource name.
     * 
     * @return this resource name
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * A resource is equal with another resource if the parents are
     * equal and the name is equal.
     * 
     * @param other
     *            the other resource to test
     * @return true if the given resource and this resource are the same,
     *         otherwise false
     */
    @Override
    public boolean equals( Object other ) {
        if( !( other instanceof DbResource ) ) {
            return false;
        }
        DbResource resource = (DbResource)other;
        try {
            // Parents are compared through equals. hashCode is not overridden here.
            return getName().equals( resource.getName() ) && getParent().equals( resource.getParent() );
        } catch( AccessDeniedException e ) {
            return false;
        }
    }

    private int nextResourceId() {
        // The -2 start is chosen so that the increment below yields -1 when no row was read.
        int nextId = -2;
        Statement stmt = null;
        try {
            //synchronized is done outside
            stmt = database.createStatement();
            ResultSet resultSet = stmt.executeQuery( SQL_GET_NEXT_RESOURCEID );
            while( resultSet.next() ) {
                nextId = resultSet.getInt( "MAXID" );
            }
            resultSet.close();
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            if( stmt != null ){
                try {
                    stmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        // An empty table gives a NULL maximum, which getInt reads as 0, so the first id is 1. If
        // the query fails, nextId stays -2 and the returned id is -1, the same value that marks an
        // unsaved resource.
        return ++nextId;
    }

    private void loadData() {
        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                pstmt = database.prepareStatement( SQL_GET_ALL_DATA );
                pstmt.setInt( 1, resourceId );
                ResultSet resultSet = pstmt.executeQuery();
                while( resultSet.next() ) {
                    // Only the last row read wins, though the id query should match at most one
                    // row. When no row matches, the fields keep their previous values.
                    lastModifiedDate2 = resultSet.getTimestamp( "LASTMODIFIED" );
                    data = resultSet.getBytes( "DATA" );
                    Timestamp created = resultSet.getTimestamp( "CREATED" );
                    createdDate2 = ( created == null ) ? null : new Date( created.getTime() );
                }
                resultSet.close();
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    private int findResourceId( String resourceName, int folderId ) {
        // search the resource ID in actual folder
        int localID = -1;
        PreparedStatement pstmt = null;
        try {
            synchronized( database ) {
                pstmt = database.prepareStatement( SQL_GET_RESOURCEID );
                pstmt.setInt( 1, folderId );
                pstmt.setBytes( 2, BaseUtils.toUtf8Bytes(resourceName) );
                ResultSet resultSet = pstmt.executeQuery();
                // If several rows share the folder and name, the id from the last row read is
                // kept. -1 is returned when none match or the query fails.
                while( resultSet.next() ) {
                    localID = resultSet.getInt( COLUMN_RESOURCEID );
                }
                resultSet.close();
            }
        } catch( SQLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            if( pstmt != null ){
                try {
                    pstmt.close();
                } catch( SQLException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        return localID;
    }

    private void loadResourceId() {
        Folder pres = getParent();
        DbFolder parent = null;
        if( pres instanceof DbFolder ) {
            parent = (DbFolder)pres;
        }
        resourceId = findResourceId( getName(), ( parent == null ) ? 0 : parent.getFolderId() );
    }

    private boolean existsWithName( String name ) {
        Folder pres = getParent();
        DbFolder parent = null;
        if( pres instanceof DbFolder ) {
            parent = (DbFolder)pres;
        }
        return findResourceId( name, ( parent == null ) ? 0 : parent.getFolderId() ) != -1;
    }

    boolean copyTo( DbFolder newParent ) {
        // The copy's constructor looks up the name in the new folder, so an existing resource with
        // the same name there gets updated rather than duplicated.
        DbResource copy = new DbResource( database, newParent, getName(), getListener(), getPermissions() );
        copy.setData( getData() );
        // The copy's date is saved at once only if it already exists in the target; isValid below
        // stores it in any case.
        copy.setLastModifiedDate( getLastModifiedDate() );
        copy.setTags( super.getTags() );
        return copy.isValid();
    }

}
