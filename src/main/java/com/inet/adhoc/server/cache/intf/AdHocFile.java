package com.inet.adhoc.server.cache.intf;

import java.io.InputStream;
import java.net.URI;

/**
 * Proxy for the java.io.File
 */
public interface AdHocFile extends AdHocResource {

    /**
     * @return a file content
     */
    public InputStream getContent();

    /**
     * @see java.io.File#toURI()
     * @return the URI of this file.
     */
    public URI toURI();

    /**
     * @see java.io.File#isHidden()
     * @return If the file is hidden
     */
    public boolean isHidden();

}
