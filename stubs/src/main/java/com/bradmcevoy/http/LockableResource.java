// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A resource that a LOCK can lock.
 */
public interface LockableResource extends Resource {

    /**
     * @param timeout the requested timeout
     * @param lockInfo the kind of lock
     * @return the result
     */
    LockResult lock( LockTimeout timeout, LockInfo lockInfo );

    /**
     * @param token the id of the lock token
     * @return the result
     */
    LockResult refreshLock( String token );

    /**
     * @param tokenId the id of the lock token
     */
    void unlock( String tokenId );

    /**
     * @return the current lock, or null if not locked
     */
    LockToken getCurrentLock();
}
