package com.inet.adhoc.server.cache.intf;

/**
 * Interface to handle a FileSystem
 */
public interface FileSystem {

    /**
     * @return the root folder
     */
    Folder getRootFolder();
}
