package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.logging.LogManager;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * IFolder implementation for a Directory on hard disk.
 */
public class HDFolder implements AdHocFolder, IPermissionAccess {

    private final File root;

    private final AdHocFolder parent;

    private long permissionsLastModified;

    private PermissionUrlObject permissions;

    /**
     * @param root the directory on disk
     * @param parent the parent folder
     */
    public HDFolder(final File root, final AdHocFolder parent) {
        this.root = root;
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only admin set the directory")
    public AdHocFile getFile(final String name) {
        File file = new File(root, name);
        // Directories and unreadable entries yield null, so callers only ever get a readable
        // regular file.
        if (file.exists() && !file.isDirectory() && file.canRead()) {
            return new HDFile(this, file);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public List<AdHocFile> getFiles() {
        List<AdHocFile> result = new ArrayList<>();
        File[] files = root.listFiles();
        // The same filter as getFiles: only readable, non-directory entries are listed, so the two
        // lists never overlap.
        if (files != null) { // it may be null if the dir was deleted or permissions are lost
            for (final File file : files) {
                if (!file.isDirectory() && file.canRead()) {
                    result.add(new HDFile(this, file));
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<AdHocFolder> getFolders() {
        List<AdHocFolder> result = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) { // it may be null if the dir was deleted or permissions are lost
            for (final File dir : files) {
                if (dir.isDirectory() && dir.canRead()) {
                    // Child folders are created fresh on each call, so their permission caches
                    // start empty every time.
                    result.add(new HDFolder(dir, this));
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return root.getName();
    }

    /**
     * {@inheritDoc}
     */
    public AdHocFolder getParent() {
        return parent;
    }

    /**
     * {@inheritDoc}
     */
    public long lastModified() {
        return root.lastModified();
    }

    @Override
    public void done() {
        //no cache required for every file
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess(String fileName) {
        PermissionUrlObject permissions = loadPermissions();
        // With no permission file, or a failed load before any success, access is denied.
        if (permissions == null) {
            return false;
        }
        return permissions.checkAccess(1);
    }

    /**
     * Loads the permissions of this directory again if the permission file was changed.
     *
     * @return the permissions or null
     */
    private PermissionUrlObject loadPermissions() {
        // The dotted file takes precedence; the XML name is only a fallback when it is not a
        // regular file.
        File permissionFile = new File(root, ".inet.permissions");
        if (!permissionFile.isFile()) {
            permissionFile = new File(root, "reportPermissions.xml");
        }

        if (permissionFile.isFile()) {
            long lastModified = permissionFile.lastModified();
            // Reloads only when the file is newer than the last load; starting at 0 forces the
            // first load.
            if (permissionsLastModified < lastModified) {
                try {
                    permissions = FilePermissions.getPermission(root.toURI().toURL());
                } catch (Exception e) {
                    LogManager.getApplicationLogger().error(e);
                }
                // Set even when loading failed, so a broken file is not retried and logged until
                // it changes again, and the last good permissions stay in use.
                permissionsLastModified = lastModified;
            }
        }

        return permissions;
    }

    @Override
    public IPermissionAccess getPermissionsAccess() {
        return this;
    }
}
