// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.List;

/**
 * A resource that holds other resources, like a folder.
 */
public interface CollectionResource extends Resource {

    /**
     * @param childName the name of the child
     * @return the child with this name, or null
     */
    Resource child( String childName );

    /**
     * @return the children
     */
    List<? extends Resource> getChildren();
}
