package com.inet.adhoc.server.cache.intf;

/**
 * Factory for the permissions of a user.
 */
public interface IPermissionsFactory {

    /**
     * Returns the permissions of a user.
     *
     * @param puka the current logged in user(IPukaEntity).
     * @return the permissions of the user
     */
    public IPermission getPermission( Object puka );
}
