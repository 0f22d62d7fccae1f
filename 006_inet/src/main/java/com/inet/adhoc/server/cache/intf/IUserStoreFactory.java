package com.inet.adhoc.server.cache.intf;

/**
 * Gives access to the user stores.
 */
public interface IUserStoreFactory {

    /**
     * Returns the store access of a user.
     *
     * @param puka the current logged in user(IPukaEntity).
     * @return the user store of the user
     */
    public IUserStore getUserStoreAccess( Object puka );

    /**
     * @return if the backend server init was successful
     */
    public boolean operational();

}
