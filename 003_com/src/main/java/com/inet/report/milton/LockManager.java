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
 * A cache of active locks, indexed by resource URI and by token id.
 */
public class LockManager {

    private Map<URI, LockEntry> locksByUri = new HashMap<URI, LockEntry>();
    private Map<String, LockEntry> locksByToken = new HashMap<String, LockEntry>();

    /**
     * Locks the given resource if it is not already locked.
     *
     * @param timeout the lock timeout
     * @param lockInfo the lock information
     * @param resource to lock
     * @return the lock result
     */
    public synchronized LockResult lock( LockTimeout timeout, LockInfo lockInfo, RepositoryResource resource ) {
        // Only one lock per URI is allowed. An expired lock is dropped during the lookup, so it
        // does not block a new lock.
        debug( "lock " + resource.getUri() );
        LockToken tok = findToken( resource );
        if( tok != null )
            return LockResult.failed( LockResult.FailureReason.ALREADY_LOCKED );

        // The random UUID is the token id and the key for refresh and removal. Both maps must
        // always be updated together.
        tok = new LockToken( UUID.randomUUID().toString(), lockInfo, timeout );
        LockEntry le = new LockEntry( resource.getUri(), tok, lockInfo.owner );
        locksByUri.put( resource.getUri(), le );
        locksByToken.put( tok.tokenId, le );
        return LockResult.success( tok );
    }

    /**
     * Refreshes the lock with the given token by resetting its start time.
     *
     * @param token the token id
     * @param resource the locked resource
     * @return the lock result
     */
    public synchronized LockResult refresh( String token, RepositoryResource resource ) {
        debug( "refresh " + resource.getUri() );
        // An unknown token fails the refresh.
        // The refresh restarts the timeout from now.
        LockEntry l = locksByToken.get( token );
        if( l == null )
            return LockResult.failed( LockResult.FailureReason.PRECONDITION_FAILED );
        l.token.setFrom( new Date() );
        return LockResult.success( l.token );
    }

    /**
     * Removes the lock of the given resource.
     *
     * @param tokenId the token id
     * @param resource to unlock
     */
    public synchronized void unlock( String tokenId, RepositoryResource resource ) {
        debug( "unlock " + resource.getUri() );
        // The lock is removed only for the token that holds it.
        LockToken tok = findToken( resource );
        if( tok != null && tok.tokenId.equals( tokenId ) )
            removeToken( tok );
    }

    private LockToken findToken( RepositoryResource resource ) {
        LockEntry l =  locksByUri.get( resource.getUri() );
        if (l == null) {
            return null;
        }
        LockToken tok = l.token;
        if( tok.isExpired() )
        {
            removeToken( tok );
            return null;
        }
        return tok;
    }

    /**
     * Goes through the token map so that both index entries for the lock are removed together.
     */
    private void removeToken( LockToken tok ) {
        LockEntry l = locksByToken.get( tok.tokenId );
        if (l != null) {
            locksByUri.remove( l.resourceUri );
            locksByToken.remove( l.token.tokenId );
        }
    }

    /**
     * Not synchronized and does not check expiry, so an expired lock can still be reported until
     * lock or unlock clears it. The scope, type and depth are always reported as exclusive, write
     * and zero, whatever was requested.
     */
    public LockToken getLockToken( RepositoryResource resource ) {
        LockEntry l =  locksByUri.get( resource.getUri() );
        if (l == null) {
            return null;
        }
        LockToken t = new LockToken();
        t.info = new LockInfo( LockInfo.LockScope.EXCLUSIVE, LockInfo.LockType.WRITE, l.owner, LockInfo.LockDepth.ZERO );
        t.timeout = l.token.timeout;
        t.tokenId = l.token.tokenId;
        return t;
    }

    /*
     * A single lock entry, referencing a resource
     */
    private static class LockEntry {
        private final URI resourceUri;
        private final LockToken token;
        private final String owner;

        private LockEntry( URI resourceUri, LockToken token, String owner ) {
            this.resourceUri = resourceUri;
            this.token = token;
            this.owner = owner;
        }
    }

    private void debug( String message ) {
        System.out.println( "******** " + message );
    }
}
