package com.inet.adhoc.server.cache.intf;

/**
 * The factory to handle the userStore.
 */
public interface UserStoreProvider {

    /**
     * Return the instance of the UserStore. Every user should get an separate Store.
     * 
     * @param user The user.
     * @return The caller should store this as session objects.
     */
    UserStore getStorage( Object user );

    /**
     * Return if we have a environment where we an save the "store files".
     * 
     * @return if we have a environment where we an save the "store files".
     */
    boolean isAvailable();
}
