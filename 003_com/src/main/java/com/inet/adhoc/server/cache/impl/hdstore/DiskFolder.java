/*
 * Presents a disk directory as a Folder in the cache's file tree and acts as its own
 * AccessChecker. Listing wraps readable entries on each call: regular files become DiskFile
 * objects that point back to this folder, and subdirectories become new DiskFolder instances with
 * this folder as parent. Access checks read reportPermissions.xml from the directory. The result
 * is cached in permissions and cachedPermissionsTime and reloaded only when the file's
 * modification time moves past the recorded one.
 */
package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.AccessChecker;
import com.inet.adhoc.server.cache.intf.FileResource2;
import com.inet.adhoc.server.cache.intf.Folder;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.r;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory on the disk.
 */
public class DiskFolder implements Folder, AccessChecker {

    private final File directory;
    private final Folder parent;
    /**
     * Last permissions loaded from the directory; they are kept when a later load fails or the
     * file disappears.
     */
    private PermissionUrlObject permissions;
    /**
     * Modification time of the permission file at the last load attempt; it starts at 0, so the
     * first existing file triggers a load.
     */
    private long cachedPermissionsTime;

    public DiskFolder( File directory, Folder parent ) {
        this.directory = directory;
        this.parent = parent;
    }

    @Override
    public FileResource2 getFile( String name ) {
        File file = new File( directory, name );
        // Only readable entries that exist and are not directories are wrapped; missing names,
        // directories and unreadable files give null.
        if( file.exists() && !file.isDirectory() && file.canRead() ) {
            return new DiskFile( this, file );
        }
        return null;
    }

    @Override
    public List<FileResource2> getFiles() {
        List<FileResource2> files = new ArrayList<>();
        File[] list = directory.listFiles();
        // listFiles returns null when the path cannot be listed as a directory, and an empty list
        // is returned then.
        if( list == null ) {
            return files;
        }
        for( File file : list ) {
            if( !file.isDirectory() && file.canRead() ) {
                files.add( new DiskFile( this, file ) );
            }
        }
        return files;
    }

    @Override
    public List<Folder> getFolders() {
        List<Folder> folder = new ArrayList<>();
        File[] list = directory.listFiles();
        if( list == null ) {
            return folder;
        }
        for( File file : list ) {
            if( file.isDirectory() && file.canRead() ) {
                // Each call builds fresh DiskFolder children, so their permission cache starts
                // empty.
                folder.add( new DiskFolder( file, this ) );
            }
        }
        return folder;
    }

    @Override
    public void done() {
        // nothing to do
    }

    @Override
    public String getName() {
        return directory.getName();
    }

    @Override
    public Folder getFolder() {
        return parent;
    }

    @Override
    public long lastModified() {
        return directory.lastModified();
    }

    @Override
    public boolean isAllowed( Object userInfo, String accessJSON ) {
        // User info of any other type is checked as a null user.
        WebUserInfo wui = null;
        if( userInfo instanceof WebUserInfo ) {
            wui = (WebUserInfo)userInfo;
        }
        PermissionUrlObject localPermission = loadPermissions();
        // If no permissions have ever been loaded, access is denied.
        if( localPermission == null ) {
            return false;
        }
        return localPermission.checkAccess( wui, accessJSON, directory.getPath(), 1 );
    }

    private PermissionUrlObject loadPermissions() {
        try {
            File directoryFile = new File( directory.toURL().toURI() );
            File permissionFile = new File( directoryFile, "reportPermissions.xml" );
            if( permissionFile.isFile() ) {
                long fileLastModified = permissionFile.lastModified();
                if( cachedPermissionsTime < fileLastModified ) {
                    try {
                        permissions = r.g( directory.toURL() );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                    // The time is recorded even when loading fails, so a broken file is not
                    // retried until it changes again.
                    cachedPermissionsTime = fileLastModified;
                }
            }
        } catch( MalformedURLException | URISyntaxException e ) {
            // return last loaded permission data
        }
        return permissions;
    }

    @Override
    public AccessChecker getAccessChecker() {
        return this;
    }
}
