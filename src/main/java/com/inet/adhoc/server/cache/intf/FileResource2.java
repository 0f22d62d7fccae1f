package com.inet.adhoc.server.cache.intf;

import java.io.InputStream;
import java.net.URI;

/**
 * An interface of a resource like file or folder
 */
public interface FileResource2 extends Item {

    /**
     * @return The content of the resource as stream
     */
    InputStream getContent();

    /**
     * @return The uri pointing to this file resource
     */
    URI toURI();

    /**
     * @return true if the resource is a hidden file
     */
    boolean isHidden();
}
