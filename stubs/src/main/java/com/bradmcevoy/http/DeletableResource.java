// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A resource that a DELETE can remove.
 */
public interface DeletableResource extends Resource {

    /**
     * Removes the resource.
     */
    void delete();
}
