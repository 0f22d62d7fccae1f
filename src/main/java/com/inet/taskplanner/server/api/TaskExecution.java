package com.inet.taskplanner.server.api;

import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.job.Job;

/**
 * The state of a run of a task.
 */
public class TaskExecution
{
    private volatile boolean   running;

    private volatile boolean   stopped;

    private volatile boolean   conditionMet = true;

    private volatile long      startTime;

    private volatile long      endTime;

    private volatile Throwable error;

    private volatile Object    current;

    /**
     * @return true while the task runs
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * @return the start of the run in milliseconds since 1970
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the end of the run in milliseconds since 1970, or 0 while it runs
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * @return the failure of the run or null if it succeeded or still runs
     */
    @Nullable
    public Throwable getError()
    {
        return error;
    }

    /**
     * @return false if a condition of a job was not met, so the result actions did not run
     */
    public boolean isConditionMet()
    {
        return conditionMet;
    }

    /**
     * @return true if the run was asked to stop
     */
    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Ask the run to stop: the running job or result action is told, and no further one starts.
     */
    public void stop()
    {
        stopped = true;
        Object running = current;
        if( running instanceof Job )
        {
            ( (Job)running ).stopRequested();
        }
        else if( running instanceof ResultAction )
        {
            ( (ResultAction)running ).stopRequested();
        }
    }

    /**
     * Mark the start of the run.
     */
    void started()
    {
        startTime = System.currentTimeMillis();
        endTime = 0;
        running = true;
    }

    /**
     * Mark the end of the run.
     * @param failure the failure or null
     */
    void finished( @Nullable Throwable failure )
    {
        error = failure;
        current = null;
        endTime = System.currentTimeMillis();
        running = false;
    }

    /**
     * @param current the job or result action that runs now
     */
    void setCurrent( @Nullable Object current )
    {
        this.current = current;
    }

    /**
     * @param conditionMet false if a condition of a job was not met
     */
    void setConditionMet( boolean conditionMet )
    {
        this.conditionMet = conditionMet;
    }
}
