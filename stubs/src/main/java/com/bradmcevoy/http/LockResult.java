// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * The outcome of a lock: the token, or why it failed.
 */
public class LockResult {

    /** Why a lock failed. */
    public enum FailureReason {
        ALREADY_LOCKED, PRECONDITION_FAILED
    }

    private final LockToken lockToken;

    private final FailureReason failureReason;

    private LockResult( LockToken lockToken, FailureReason failureReason ) {
        this.lockToken = lockToken;
        this.failureReason = failureReason;
    }

    /**
     * @param token the granted lock
     * @return a successful result
     */
    public static LockResult success( LockToken token ) {
        return new LockResult( token, null );
    }

    /**
     * @param reason why it failed
     * @return a failed result
     */
    public static LockResult failed( FailureReason reason ) {
        return new LockResult( null, reason );
    }

    /**
     * @return true if the lock was granted
     */
    public boolean isSuccessful() {
        return lockToken != null;
    }

    /**
     * @return the granted lock, or null
     */
    public LockToken getLockToken() {
        return lockToken;
    }

    /**
     * @return why it failed, or null
     */
    public FailureReason getFailureReason() {
        return failureReason;
    }
}
