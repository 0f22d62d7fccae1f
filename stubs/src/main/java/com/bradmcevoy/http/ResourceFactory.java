// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * Finds the resource for the path of a request.
 */
public interface ResourceFactory {

    /**
     * @param host the host of the request
     * @param path the decoded absolute path of the request
     * @return the resource, or null if there is none
     */
    Resource getResource( String host, String path );

    /**
     * @return the supported DAV compliance classes, for example "1,2"
     */
    String getSupportedLevels();
}
