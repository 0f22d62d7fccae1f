/*
 * Maps one disk directory onto the ad hoc folder model. Readable files become HDFile entries and
 * readable subdirectories become new HDFolder children that point back to this folder. Each folder
 * is also its own permission access: it loads reportPermissions.xml from its directory on demand
 * and reloads it when the file's timestamp grows. Because getFolders builds fresh children on
 * every call, each child starts with an empty permission cache.
 */
package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissions;
import com.inet.report.permissions.WebUserInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a folder reading from the hard disc.
 */
public class HDFolder implements AdHocFolder, IPermissionAccess {

    private final File directory; // the directory this folder represents

    private final AdHocFolder parent; // link to the parent folder

    /** the timestamp of the permissions file */
    private long permissionsTimestamp;

    /** the permission url for this folder */
    private PermissionUrlObject permissionUrlObject;

    /**
     * Constructor
     * 
     * @param directory the file this object represents.
     * @param parent the parent folder.
     */
    public HDFolder( File directory, AdHocFolder parent ) {
        this.directory = directory;
        this.parent = parent;
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#getFile(java.lang.String)
     */
    @Override
    public AdHocFile getFile( String fileName ) {
        // The name is resolved against this directory; missing entries, subdirectories and
        // unreadable files give null.
        File f = new File( directory, fileName );
        if( !f.exists() || f.isDirectory() || !f.canRead() ) {
            return null;
        }
        return new HDFile( this, f );
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#getFiles()
     */
    @Override
    public List<AdHocFile> getFiles() {
        List<AdHocFile> result = new ArrayList<AdHocFile>();
        // listFiles returns null when the path is not a directory or cannot be listed; both cases
        // give an empty list.
        File[] list = directory.listFiles();
        if( list != null ) {
            for( File f : list ) {
                if( !f.isDirectory() && f.canRead() ) {
                    result.add( new HDFile( this, f ) );
                }
            }
        }
        return result;
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#getFolders()
     */
    @Override
    public List<AdHocFolder> getFolders() {
        List<AdHocFolder> result = new ArrayList<AdHocFolder>();
        File[] list = directory.listFiles();
        if( list != null ) {
            for( File f : list ) {
                if( f.isDirectory() && f.canRead() ) {
                    // A new instance per call, so permissions loaded by an earlier child object
                    // are not reused.
                    result.add( new HDFolder( f, this ) );
                }
            }
        }
        return result;
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#getName()
     */
    @Override
    public String getName() {
        return directory.getName();
    }

    @Override
    public void done() {
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#getParent()
     */
    @Override
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * @see com.inet.adhoc.server.cache.intf.AdHocFolder#lastModified()
     */
    @Override
    public long lastModified() {
        return directory.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess( Object user, String permission ) {
        WebUserInfo webUser;
        if( user instanceof WebUserInfo ) {
            webUser = (WebUserInfo)user;
        } else {
            // Non-WebUserInfo users are checked as a null user.
            webUser = null;
        }
        PermissionUrlObject pUrlObject = getPermissionUrlObject();
        // A folder whose permissions file was never loaded denies access here.
        if( pUrlObject == null ) {
            return false;
        }
        // The directory path is the path whose access is checked.
        return pUrlObject.checkAccess( webUser, permission, directory.getPath(), 1 );
    }

    /**
     * Reloads the permissions of this folder if its permissions file has changed.
     * @return the permissions of this folder or null
     */
    private PermissionUrlObject getPermissionUrlObject() {
        try {
            // Conversion failures are caught below and leave the cached permissions untouched.
            File permissionFile = new File( new File( directory.toURI().toURL().toURI() ), "reportPermissions.xml" );
            if( permissionFile.isFile() ) {
                long timestamp = permissionFile.lastModified();
                // The timestamp starts at 0, so the first existing file always loads; e.g. a file
                // stamped 1000 loads once and is then served from the cache until its stamp rises.
                // The stamp is stored even when loading fails, so no retry happens until the file
                // changes again.
                if( permissionsTimestamp < timestamp ) {
                    try {
                        // Loaded from the directory's URL rather than from the file object itself.
                        permissionUrlObject = ReportPermissions.getPermission( directory.toURL() );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                    permissionsTimestamp = timestamp;
                }
            }
        } catch( MalformedURLException | URISyntaxException e ) {
            // nothing to do.
        }
        // If the file disappears later, the object loaded last is still returned.
        return permissionUrlObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPermissionAccess getPermissionsAccess() {
        return this;
    }

}
