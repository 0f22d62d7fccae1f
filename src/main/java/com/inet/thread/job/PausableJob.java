package com.inet.thread.job;

/**
 * A job that can be paused while it runs, for example when memory gets low. A paused job saves its state and
 * is queued again; when it is started the next time, it continues from the saved state.
 *
 * @param <RT> the result type of the job
 */
public interface PausableJob<RT> extends Job<RT> {

    /**
     * Stops the running job and saves its state, so it can be resumed later. This is called on another thread
     * than the one running the job, and returns after the job has ended its current run.
     *
     * @throws AlreadyFinishedException if the job had already finished, so there is nothing to pause
     */
    void pause() throws AlreadyFinishedException;

    /**
     * Called after the pause has been completed, so that the job can be started again.
     */
    void stopJobDone();
}
