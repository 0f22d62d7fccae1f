package com.inet.adhoc.server.cache.intf;

/**
 * The permissions of a user.
 */
public interface IPermission {

    /**
     * Check if a user has permissions for the layering
     *
     * @param folderName the name of the folder
     * @param fileName the name of the file
     * @param access the permission access
     * @return true if the current user has permission, false otherwise
     */
    public boolean canAccess( String folderName, String fileName, IPermissionAccess access );

    /**
     * @return true if the user is allowed to use datasources
     */
    public boolean allowedToUseDatasources();
}
