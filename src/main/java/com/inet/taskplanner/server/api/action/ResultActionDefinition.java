package com.inet.taskplanner.server.api.action;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The settings of a result action of a task. The extension name is the name of the {@link ResultActionFactory}.
 */
public class ResultActionDefinition extends AbstractDefinition
{
    /**
     * @param extensionName the name of the result action factory
     */
    public ResultActionDefinition( @Nonnull String extensionName )
    {
        super( extensionName );
    }

    /**
     * @param extensionName the name of the result action factory
     * @param properties the properties
     */
    public ResultActionDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }
}
