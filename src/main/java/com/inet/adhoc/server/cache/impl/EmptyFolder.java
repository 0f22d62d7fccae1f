/*
 * A named folder with no files, no subfolders, no parent, a modification time of 0 and no
 * permission access; HDStore returns one when its root directory cannot be read.
 */
package com.inet.adhoc.server.cache.impl;

import com.inet.adhoc.server.cache.intf.AdHocFile;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * AdHocFolder implementation with a name but no content
 */
public class EmptyFolder implements AdHocFolder {

    private final String folderName;

    /**
     * @param folderName the name of the folder
     */
    public EmptyFolder( String folderName ) {
        this.folderName = folderName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdHocFile getFile( String fileName ) {
        // Every lookup fails, whatever the name.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AdHocFile> getFiles() {
        // A new list per call, so a caller that adds to it changes nothing later callers see.
        return new ArrayList<AdHocFile>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AdHocFolder> getFolders() {
        return new ArrayList<AdHocFolder>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return folderName;
    }

    @Override
    public void done() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdHocFolder getParent() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified() {
        //is empty...
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPermissionAccess getPermissionsAccess() {
        // Without a permission access, WebUserPermission skips the folder check and relies on the
        // global url object alone.
        return null;
    }

}
