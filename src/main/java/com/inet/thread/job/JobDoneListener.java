package com.inet.thread.job;

/**
 * Listener that is notified when a managed job has ended, by finishing, failing or being terminated.
 */
@FunctionalInterface
public interface JobDoneListener {

    /**
     * Called after a job has ended.
     *
     * @param info the information about the job as it was when it ended
     */
    void jobDone( JobInfo info );
}
