package com.inet.adhoc.server.cache.intf;

/**
 * Check if a user has permissions for the layering
 */
public interface IPermissionAccess {

    /**
     * Check if a user has permissions for the layering
     *
     * @param puka the current logged in user(IPukaEntity).
     * @param fileName the name of the file
     * @return true if the current user has permission, false otherwise
     */
    boolean canAccess( Object puka, String fileName );
}
