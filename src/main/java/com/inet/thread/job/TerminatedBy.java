package com.inet.thread.job;

/**
 * The reason why a job is terminated before it could finish.
 */
public final class TerminatedBy {

    /**
     * The kinds of termination.
     */
    public enum Type {
        /**
         * The job was cancelled, for example by the user who started it.
         */
        CANCEL,

        /**
         * The job did not make any progress for longer than the configured job timeout.
         */
        TIMEOUT,

        /**
         * The job manager is shutting down.
         */
        SHUTDOWN
    }

    private static final TerminatedBy CANCEL = new TerminatedBy( Type.CANCEL );

    private static final TerminatedBy TIMEOUT = new TerminatedBy( Type.TIMEOUT );

    private static final TerminatedBy SHUTDOWN = new TerminatedBy( Type.SHUTDOWN );

    private final Type type;

    private TerminatedBy( Type type ) {
        this.type = type;
    }

    /**
     * @return the reason for a job that is cancelled
     */
    public static TerminatedBy byCancel() {
        return CANCEL;
    }

    /**
     * @return the reason for a job that did not make any progress in time
     */
    public static TerminatedBy byTimeout() {
        return TIMEOUT;
    }

    /**
     * @return the reason for a job that is stopped because the job manager shuts down
     */
    public static TerminatedBy byShutdown() {
        return SHUTDOWN;
    }

    /**
     * @return the kind of termination
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.name();
    }
}
