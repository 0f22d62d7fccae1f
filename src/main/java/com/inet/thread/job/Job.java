package com.inet.thread.job;

import com.inet.http.servlet.SessionStore;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.manager.JobStore;

/**
 * A unit of work that is run by the job manager. The job manager queues it, runs it on one of its threads with
 * the session of the job and can terminate it.
 *
 * @param <RT> the result type of the job
 */
public interface Job<RT> {

    /**
     * Runs the job. It is called on a thread of the job manager while the session of the job is set.
     *
     * @return the result of the job, an instance of RT
     * @throws Exception if the job fails
     */
    Object call() throws Exception;

    /**
     * @return the session in which the job runs
     */
    RunnableSession getSession();

    /**
     * @return the estimated memory that the job needs while it runs, in MB
     */
    int estimatedMemory();

    /**
     * @return the memory currently held by the job in bytes
     */
    long memorySize();

    /**
     * @return the size of the data the job has swapped to disk in bytes
     */
    long swapSize();

    /**
     * @return the number of objects (such as pages or fonts) currently held by the job
     */
    long objectHandles();

    /**
     * Asks the job to end as soon as possible. This is called on another thread than the one running the job.
     *
     * @param reason the reason for the termination
     */
    void terminate( TerminatedBy reason );

    /**
     * @return a human readable name of the job
     */
    String name();

    /**
     * @return a human readable name of the kind of the job
     */
    String jobType();

    /**
     * The address of the client for which the job works. The job manager uses it to share its threads fairly
     * between clients. It is read once, on the thread that submits the job.
     *
     * @return the address of the client of the current request, or null if the job was not submitted in a
     *         request
     */
    default String clientAddress() {
        return SessionStore.getRemoteAddr();
    }

    /**
     * Called whenever the state of the job changes, and while the job waits whenever its position in the queue
     * changes.
     *
     * @param state the new state of the job
     * @param positionInQueue the position in the queue starting with 1, or 0 if the job is not waiting
     */
    default void jobStateChanged( ManageableJobState state, int positionInQueue ) {
        // a job that does not report its state needs nothing here
    }

    /**
     * Prepares the job to be run. It is called on the thread of the job directly before {@link #call()}, also
     * before a paused job is resumed.
     *
     * @throws Exception if the job cannot be prepared; the job then fails
     */
    default void prepare() throws Exception {
        // a job without preparation needs nothing here
    }

    /**
     * Returns the updater to report the progress of this job. The progress tells the job manager that the job
     * is still alive.
     *
     * @return the updater, never null
     */
    default JobProgressUpdater getProgressUpdater() {
        JobStore store = JobStore.get( this );
        // A job that was not submitted yet has no store; its progress has no one to read it.
        return store != null ? store.getJobProgressUpdater() : progress -> {
            // not managed
        };
    }
}
