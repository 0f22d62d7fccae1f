package com.inet.taskplanner.server.api.job;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The settings of the condition of a job, checked by the job after it ran. The properties are those of the fields of
 * the {@link ConditionInfo} of the job factory.
 */
public class ConditionDefinition extends AbstractDefinition
{
    /**
     * @param extensionName the name of the job factory
     * @param properties the properties
     */
    public ConditionDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }
}
