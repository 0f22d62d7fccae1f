package com.inet.thread.job;

/**
 * The states a job passes through while it is managed by the job manager.
 */
public enum ManageableJobState {

    /**
     * The job waits in the queue to be started.
     */
    READY,

    /**
     * The job was handed to a thread and is being prepared.
     */
    STARTING,

    /**
     * The job is running.
     */
    STARTED,

    /**
     * The running job was asked to pause and saves its state.
     */
    PAUSING,

    /**
     * The job has saved its state and waits in the queue to be resumed.
     */
    PAUSED,

    /**
     * The job was asked to terminate and has not ended yet.
     */
    TERMINATING,

    /**
     * The job was terminated before it could finish.
     */
    TERMINATED,

    /**
     * The job has finished with a result.
     */
    FINISHED,

    /**
     * The job has ended with an exception.
     */
    FAILED
}
