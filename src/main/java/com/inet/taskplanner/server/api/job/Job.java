package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

/**
 * One run of a job of a task, created by its {@link JobFactory}. The task planner calls {@link #runJob()} once.
 */
public abstract class Job
{
    private final ConditionDefinition condition;

    private volatile int              progress;

    private volatile boolean          stopped;

    private boolean                   conditionMet = true;

    /**
     * @param condition the condition of the job or null if the result actions run always
     */
    protected Job( @Nullable ConditionDefinition condition )
    {
        this.condition = condition;
    }

    /**
     * Do the work of the job.
     * @return the results
     * @throws TaskExecutionException if the job failed
     */
    protected abstract JobResultContainer run() throws TaskExecutionException;

    /**
     * Check the condition after {@link #run()}.
     * @param condition the condition of the job
     * @return true if the result actions of the task shall run
     */
    protected abstract boolean evaluateCondition( @Nonnull ConditionDefinition condition );

    /**
     * Run the job and check its condition. Called by the task planner once.
     * @return the results, never null
     * @throws TaskExecutionException if the job failed or was stopped before it started
     */
    @Nonnull
    public final JobResultContainer runJob() throws TaskExecutionException
    {
        if( stopped )
        {
            throw new TaskExecutionException( new InterruptedException( "The job was stopped." ) );
        }
        setProgress( 0 );
        JobResultContainer container = run();
        if( container == null )
        {
            container = new ResultContainer( new ArrayList<>() );
        }
        conditionMet = condition == null || evaluateCondition( condition );
        setProgress( 100 );
        return container;
    }

    /**
     * @return false if the job has a condition that was not met in the last {@link #runJob()}
     */
    public boolean isConditionMet()
    {
        return conditionMet;
    }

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
     * The task is stopped. A job that can stop its work overrides this; a job that has not started will not start.
     */
    public void stopRequested()
    {
        stopped = true;
    }
}
