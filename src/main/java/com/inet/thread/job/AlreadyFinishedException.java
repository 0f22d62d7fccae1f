package com.inet.thread.job;

/**
 * Thrown by {@link PausableJob#pause()} if the job has already finished, so there is nothing left to pause.
 */
public class AlreadyFinishedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance.
     */
    public AlreadyFinishedException() {
        super( "The job has already finished" );
    }
}
