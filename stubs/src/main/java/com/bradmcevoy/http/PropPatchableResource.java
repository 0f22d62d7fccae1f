// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A resource whose properties a PROPPATCH can set.
 */
public interface PropPatchableResource extends Resource {

    /**
     * @param fields the properties to set and remove
     */
    void setProperties( PropPatchHandler.Fields fields );
}
