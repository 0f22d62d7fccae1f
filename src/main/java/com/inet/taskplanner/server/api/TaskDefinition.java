package com.inet.taskplanner.server.api;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * A task: its triggers start it, it runs its jobs (once for each entry of its series, if it has one) and hands the
 * results of the jobs to its result actions.
 */
public class TaskDefinition
{
    private final String                       name;

    private String                             description;

    private boolean                            activated     = true;

    private final List<JobDefinition>          jobs          = new ArrayList<>();

    private final List<ResultActionDefinition> resultActions = new ArrayList<>();

    private final List<TriggerDefinition>      triggers      = new ArrayList<>();

    private SeriesDefinition                   series;

    /**
     * @param name the name of the task
     */
    public TaskDefinition( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * @return the name of the task
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the description or null
     */
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription( @Nullable String description )
    {
        this.description = description;
    }

    /**
     * @return true if the triggers start the task; a deactivated task runs only if it is started by hand
     */
    public boolean isActivated()
    {
        return activated;
    }

    /**
     * @param activated true if the triggers start the task
     */
    public void setActivated( boolean activated )
    {
        this.activated = activated;
    }

    /**
     * @return the live list of the jobs, in the order they run
     */
    @Nonnull
    public List<JobDefinition> getJobs()
    {
        return jobs;
    }

    /**
     * @param job a job to add at the end
     */
    public void addJob( @Nonnull JobDefinition job )
    {
        jobs.add( job );
    }

    /**
     * @return the live list of the result actions, in the order they run
     */
    @Nonnull
    public List<ResultActionDefinition> getResultActions()
    {
        return resultActions;
    }

    /**
     * @param action a result action to add at the end
     */
    public void addResultAction( @Nonnull ResultActionDefinition action )
    {
        resultActions.add( action );
    }

    /**
     * @return the live list of the triggers
     */
    @Nonnull
    public List<TriggerDefinition> getTriggers()
    {
        return triggers;
    }

    /**
     * @param trigger a trigger to add
     */
    public void addTrigger( @Nonnull TriggerDefinition trigger )
    {
        triggers.add( trigger );
    }

    /**
     * @return the series or null if the jobs run once
     */
    @Nullable
    public SeriesDefinition getSeries()
    {
        return series;
    }

    /**
     * @param series the series or null if the jobs run once
     */
    public void setSeries( @Nullable SeriesDefinition series )
    {
        this.series = series;
    }
}
