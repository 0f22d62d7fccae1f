package com.inet.report.renderer.thread;

import com.inet.report.renderer.base.RenderState;

/**
 * A static class to store instances of rendersession on demand.
 * 
 * @see RenderThreadPool
 */
public class RenderSessionHolder {
    
    /**
     * Singleton instance
     */
    private static final RenderSessionHolder INSTANCE = new RenderSessionHolder();
    
    /**
     * Stores the session for the current thread.
     */
    private final ThreadLocal<RenderState> sessionHolder = new ThreadLocal<RenderState>();

    /**
     * Returns the current session of the internal thread local
     * 
     * @return The session associated to the current thread
     */
    public static RenderState getSession() {
        // Throws IllegalStateException instead of returning null when called outside
        // runWithSession, so callers need no null check.
        return INSTANCE.getCurrentSession();
    }

    /**
     * @see #getSession()
     */
    private RenderState getCurrentSession() {
        final RenderState result = sessionHolder.get();
        if (result == null) {
            throw new IllegalStateException("RenderSession is null");
        }
        return result;
    }

    /**
     * Binds the given session to the current thread
     * 
     * @param session The session to bind, not <code>null</code>
     * @throws IllegalArgumentException If the session is null
     */
    static void bindSession(RenderState session) throws IllegalArgumentException {
        INSTANCE.storeSession(session);
    }

    /**
     * @see #bindSession(RenderState)
     */
    private void storeSession(RenderState session) throws IllegalArgumentException {
        // Rejecting null here keeps getCurrentSession's null check meaning only "nothing bound".
        if (session == null) {
            throw new IllegalArgumentException("RenderSession is null");
        }
        sessionHolder.set(session);
    }

    /**
     * Removes the internal thread local
     */
    static void remove() {
        INSTANCE.clearSession();
    }

    /**
     * @see #remove()
     */
    private void clearSession() {
        // Removing rather than setting null frees the entry for reused pool threads, so a later
        // task cannot see a stale session.
        sessionHolder.remove();
    }

    
}
