// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A collection that can lock a name that has no resource yet (a LOCK on an unmapped URL).
 */
public interface LockingCollectionResource extends CollectionResource {

    /**
     * @param name the name to lock
     * @param timeout the requested timeout
     * @param lockInfo the kind of lock
     * @return the token of the new lock
     */
    LockToken createAndLock( String name, LockTimeout timeout, LockInfo lockInfo );
}
