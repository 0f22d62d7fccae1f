package com.inet.adhoc.server.cache.intf;

/**
 * An interface describing a resource item
 */
public interface Item {

    /**
     * @return the name of the item
     */
    String getName();

    /**
     * @return the last modified date in ms
     */
    long lastModified();

    /**
     * @return The resource folder or null if no folder
     */
    Folder getFolder();
}
