package com.inet.report.renderer.thread;

import com.inet.report.renderer.base.RenderSession;

import javax.annotation.Nonnull;

/**
 * Provide the session object in the current thread.
 */
public class SessionLocator {

    /**
     * The single instance behind all static methods, so each thread sees exactly one session slot.
     */
    private static final SessionLocator LOCATOR = new SessionLocator();

    /**
     * All {@link ThreadPool} threads get automatically the RenderSession object they are running for.<br>
     */
    private final ThreadLocal<RenderSession> session = new ThreadLocal<>();

    /**
     * Get current session of current thread.
     *
     * @return session
     * @see SessionLocator
     */
    @Nonnull
    public static RenderSession getCurrent() {
        return LOCATOR.getCurrentImpl();
    }

    /**
     * Unlike getCurrent, this never throws; it is true only while a session is set on the calling
     * thread.
     */
    public static boolean exists() {
        return LOCATOR.session.get() != null;
    }

    /**
     * Get current session of current thread.
     *
     * @return session
     */
    @Nonnull
    private RenderSession getCurrentImpl() {
        RenderSession mySession = session.get();
        if (mySession == null) {
            // Failing here instead of returning null keeps the @Nonnull contract; callers that may
            // run outside a job should check exists() first.
            throw new IllegalStateException("RenderSession is null");
        }
        return mySession;
    }

    /**
     * Put a session for the current thread.<br>
     * can only be called in the same thread that runs the job
     */
    static void put(RenderSession mySession) throws IllegalArgumentException {
        LOCATOR.putImpl(mySession);
    }

    /**
     * Put a session for the current thread.<br>
     * can only be called in the same thread that runs the job
     */
    private void putImpl(RenderSession mySession) throws IllegalArgumentException {
        if (mySession == null) {
            throw new IllegalArgumentException("RenderSession is null");
        }
        session.set(mySession);
    }

    /**
     * Remove session object.
     * can only be called in the same thread that runs the job
     */
    static void remove() {
        LOCATOR.removeImpl();
    }

    /**
     * Remove session object.
     * can only be called in the same thread that runs the job
     */
    private void removeImpl() {
        session.remove();
    }

    /**
     * Put for a confirmed thread that is not in the thread pool
     * @param mySession the session that belongs to the use
     * @return if true then the RenderSession was set
     */
    public static boolean putForCustomThread(RenderSession mySession) {
        // check for initialized SessionLocator
        if (SessionLocator.exists()) {
            // An existing session is never replaced; false tells the caller this call set nothing.
            return false;
        }
        SessionLocator.put(mySession);
        mySession.copyThreadLocal();
        return true;
    }

    /**
     * Remove for a confirmed thread that is not in the thread pool.
     * Be careful when removing this session. The SessionLocator can only be removed by one thread. Otherwise there is
     * a potential danger that two different sessions are running in two threads.
     * @param mySession the current session of the thread
     */
    public static void removeForCustomThread(RenderSession mySession) {
        // If the session is not equal, we must assume that it's not started for this session
        if (LOCATOR.session.get() == mySession) {
            // Clears only when the thread holds this exact instance (==), so a caller passing
            // another session leaves the thread's own session in place.
            LOCATOR.session.remove();
            mySession.resetThreadLocal();
        }
    }

}
