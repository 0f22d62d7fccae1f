package com.inet.adhoc.server.cache.intf;

import java.util.List;

/**
 * proxy for java.io.File(type=folder)
 */
public interface AdHocFolder extends AdHocResource {

    /**
     * @see java.io.File#listFiles()
     * @return a list of files
     */
    List<? extends AdHocFile> getFiles();

    /**
     * @see java.io.File#listFiles()
     * @return a list of folders
     */
    List<? extends AdHocFolder> getFolders();

    /**
     * @see java.io.File#listFiles()
     * @param name of the file
     * @return a file
     */
    AdHocFile getFile( String name );

    /**
     * @return the permission of this folder
     */
    IPermissionAccess getPermissionsAccess();

    /**
     * disconnecting this folder from parent
     */
    void done();
}
