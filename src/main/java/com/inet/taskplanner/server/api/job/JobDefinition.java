package com.inet.taskplanner.server.api.job;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The settings of a job of a task. The extension name is the name of the {@link JobFactory} that creates the job.
 */
public class JobDefinition extends AbstractDefinition
{
    private ConditionDefinition condition;

    /**
     * @param extensionName the name of the job factory
     */
    public JobDefinition( @Nonnull String extensionName )
    {
        super( extensionName );
    }

    /**
     * @param extensionName the name of the job factory
     * @param properties the properties
     */
    public JobDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }

    /**
     * @return the condition that decides whether the result actions run after the job, or null
     */
    @Nullable
    public ConditionDefinition getCondition()
    {
        return condition;
    }

    /**
     * @param condition the condition that decides whether the result actions run after the job, or null
     */
    public void setCondition( @Nullable ConditionDefinition condition )
    {
        this.condition = condition;
    }
}
