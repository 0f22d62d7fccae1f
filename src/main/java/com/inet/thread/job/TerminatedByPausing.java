package com.inet.thread.job;

/**
 * Thrown by a running job, or by the parts it runs, when a stop was requested so that the job can be paused.
 * The job is not failed: it ends here and is resumed later from the state it saved while pausing.
 */
public class TerminatedByPausing extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance.
     */
    public TerminatedByPausing() {
        super( "Terminated by pausing" );
    }
}
