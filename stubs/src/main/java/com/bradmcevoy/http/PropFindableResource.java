// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.Date;

/**
 * A resource whose properties a PROPFIND lists.
 */
public interface PropFindableResource extends Resource {

    /**
     * @return the creation time, or null
     */
    Date getCreateDate();
}
