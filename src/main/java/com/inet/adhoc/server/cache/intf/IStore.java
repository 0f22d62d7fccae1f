package com.inet.adhoc.server.cache.intf;

/**
 * Entry point to a store's folder tree; everything else is reached by walking down from the root
 * folder.
 */
public interface IStore {

    /**
     * @return the root folder of a store
     */
    AdHocFolder getRootFolder();
}
