package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An in-memory implementation of a locking mechanism, for use with WebDAV.
 *
 */
public class LockManager {

    private Map<URI, LockEntry> locksByPath = new HashMap<URI, LockEntry>();

    private Map<String, LockEntry> locksByToken = new HashMap<String, LockEntry>();

    public LockManager() {
        // nothing to do
    }

    /**
     * Place a new lock on a file, creating a LockToken
     *
     * @param r
     * @return - a failed result if it's already locked
     */
    public synchronized LockResult lock( LockTimeout timeout, LockInfo lockInfo, AbstractLockableResource r ) {
        debug( "lock " + r.getLocation() );
        LockToken token = findActiveToken( r );
        if( token != null ) {
            return LockResult.failed( LockResult.FailureReason.ALREADY_LOCKED );
        }
        // it's just a normal lock
        token = new LockToken( UUID.randomUUID().toString(), lockInfo, timeout );
        LockEntry le = new LockEntry( r.getLocation(), token, lockInfo.owner );
        // Place the lock in the system
        locksByPath.put( r.getLocation(), le );
        locksByToken.put( token.tokenId, le );
        // Return the result
        return LockResult.success( token );
    }

    public synchronized LockResult refresh( String tokenId, AbstractLockableResource r ) {
        debug( "refresh " + r.getLocation() );
        LockEntry le = locksByToken.get( tokenId );
        if( le == null ) {
            return LockResult.failed( LockResult.FailureReason.PRECONDITION_FAILED );
        }
        le.token.setFrom( new Date() );
        return LockResult.success( le.token );

    }

    public synchronized void unlock( String tokenId, AbstractLockableResource r ) {
        debug( "unlock " + r.getLocation() );
        LockToken token = findActiveToken( r );
        if( token != null && token.tokenId.equals( tokenId ) ) {
            removeLock( token );
        }

    }

    private LockToken findActiveToken( AbstractLockableResource r ) {
        LockEntry le = locksByPath.get( r.getLocation() );
        if( le == null ) {
            return null;
        }
        LockToken token = le.token;
        if( token.isExpired() ) {
            removeLock( token );
            return null;
        }
        return token;
    }

    private void removeLock( LockToken token ) {
        // Remove the lock from the system
        LockEntry le = locksByToken.get( token.tokenId );
        if( le != null ) {
            locksByPath.remove( le.path );
            locksByToken.remove( le.token.tokenId );
        }
    }

    public LockToken getLockToken( AbstractLockableResource res ) {
        LockEntry le = locksByPath.get( res.getLocation() );

        if( le == null ) {
            return null;
        }

        LockToken token = new LockToken();
        token.info = new LockInfo( LockInfo.LockScope.EXCLUSIVE, LockInfo.LockType.WRITE, le.owner, LockInfo.LockDepth.ZERO );
        token.timeout = le.token.timeout;
        token.tokenId = le.token.tokenId;

        return token;
    }

    private static class LockEntry {

        private final URI path;

        private final LockToken token;

        private final String owner;

        /**
         * @param path a URI to the resources where this lock works.
         * @param token the lock token to identify the Locking.
         * @param owner the owner of this lock.
         */
        private LockEntry( URI path, LockToken token, String owner ) {
            this.path = path;
            this.token = token;
            this.owner = owner;
        }
    }

    private void debug( String txt ) {
        System.out.println( "******** " + txt );
    }
}
