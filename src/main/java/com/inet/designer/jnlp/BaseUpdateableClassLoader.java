package com.inet.designer.jnlp;

import java.net.URL;

/**
 * Simple interface to allow classpaths to be adjusted using updates from JNLP.
 */
public interface BaseUpdateableClassLoader {

    /**
     * Adds an URL to the classloader.
     *
     * @param url the URL to add.
     */
    void addUrl(URL url);
    
    /**
     * Get a list of the paths of the configured URLs of the classloader.
     *
     * @return a list of the configured URLs
     */
    URL[] getUrls();
}
