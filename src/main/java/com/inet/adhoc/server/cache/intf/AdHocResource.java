package com.inet.adhoc.server.cache.intf;

/**
 * proxy for java.io.File
 */
public interface AdHocResource {

    /**
     * @return the name of this resource
     */
    String getName();

    /**
     * @see java.io.File#lastModified()
     * @return A long value representing the time this file was last modified, measured in milliseconds since the epoch (00:00:00 GMT, January 1, 1970), or 0L if the file does not exist or if an I/O error occurs
     */
    long lastModified();

    /**
     * @return the parent of the resource or null
     */
    AdHocFolder getParent();
}
