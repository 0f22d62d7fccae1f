package com.inet.report.renderer.thread;

import com.inet.report.renderer.base.RenderContext;

/**
 * Over a Singleton access to the {@link RenderContext} related to a thread.
 *
 */
public class RenderSessionHolder {

    private static final RenderSessionHolder INSTANCE = new RenderSessionHolder();

    /**
     * Each thread sees only its own bound context.
     */
    private final ThreadLocal<RenderContext> session = new ThreadLocal<>();

    /**
     * @return the {@link RenderContext} related to this thread
     * @throws IllegalStateException if {@code null}
     */
    public static RenderContext getSession() {
        return INSTANCE.requireSession();
    }

    /**
     * @return {@code true} if a {@link RenderContext} is bound to this thread, otherwise {@code false}
     */
    public static boolean exists() {
        return INSTANCE.session.get() != null;
    }

    private RenderContext requireSession() {
        RenderContext result = session.get();
        if (result == null) {
            throw new IllegalStateException("RenderSession is null");
        }
        return result;
    }

    static void bind(RenderContext rc) throws IllegalArgumentException {
        INSTANCE.setSession(rc);
    }

    private void setSession(RenderContext rc) throws IllegalArgumentException {
        // Rejecting null keeps exists() true only when a real context is bound.
        if (rc == null) {
            throw new IllegalArgumentException("RenderSession is null");
        }
        session.set(rc);
    }

    static void remove() {
        INSTANCE.clearSession();
    }

    private void clearSession() {
        session.remove();
    }

    /**
     * This is the start of a {@link RenderSessionHolder session} related to a thread.
     * The {@link RenderContext} will be bound to the thread
     *
     * @param rc the {@link RenderContext} to be bound to a thread
     * @return {@code true}, it the {@link RenderContext rc} can be bound.
     */
    public static boolean begin(RenderContext rc) {
        // Returns false whenever any context is bound, even a different one. In that case nothing
        // is bound or captured.
        if (exists()) {
            // already in same or valid session
            return false;
        }
        bind(rc);
        rc.captureThreadState();
        return true;
    }

    /**
     * This is the end of a {@link RenderSessionHolder session} related to a thread.
     * The {@link RenderContext} is unbound from the thread if it is the one bound to this thread.
     *
     * @param rc the {@link RenderContext} which was bound to a thread
     */
    public static void end(RenderContext rc) {
        // Compared by identity. Passing any other context leaves the thread's binding and state
        // untouched.
        if (INSTANCE.session.get() == rc) {
            INSTANCE.session.remove();
            rc.releaseThreadState();
        }
    }

}
