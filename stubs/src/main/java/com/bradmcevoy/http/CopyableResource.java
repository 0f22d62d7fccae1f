// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A resource that a COPY can copy.
 */
public interface CopyableResource extends Resource {

    /**
     * @param toCollection the target collection
     * @param name the name of the copy
     */
    void copyTo( CollectionResource toCollection, String name );
}
