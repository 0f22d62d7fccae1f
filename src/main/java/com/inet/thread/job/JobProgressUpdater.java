package com.inet.thread.job;

/**
 * Receives the progress of a running job.
 */
@FunctionalInterface
public interface JobProgressUpdater {

    /**
     * Reports the current progress of the job.
     *
     * @param progress the progress in percent, 0 to 100
     */
    void updateProgress( int progress );
}
