package com.inet.taskplanner.server.api.action;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/**
 * One run of a result action of a task, created by its {@link ResultActionFactory}. It handles the results of all jobs
 * of the task, e.g. writes the files or sends them by email.
 */
public abstract class ResultAction
{
    private volatile int     progress;

    private volatile boolean stopped;

    /**
     * Handle the results.
     * @param jobResults the results of the jobs of the task, in the order of the jobs
     * @throws TaskExecutionException if the action failed
     */
    public abstract void handle( @Nonnull List<JobResultContainer> jobResults ) throws TaskExecutionException;

    /**
     * @param progress the progress in percent
     */
    protected void setProgress( int progress )
    {
        this.progress = Math.max( 0, Math.min( 100, progress ) );
    }

    /**
     * @return the progress in percent
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * The task is stopped. An action that can stop its work overrides this or asks {@link #isStopRequested()}.
     */
    public void stopRequested()
    {
        stopped = true;
    }

    /**
     * @return true if {@link #stopRequested()} of this class was called
     */
    public boolean isStopRequested()
    {
        return stopped;
    }
}
