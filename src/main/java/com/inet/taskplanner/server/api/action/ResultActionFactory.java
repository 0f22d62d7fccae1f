package com.inet.taskplanner.server.api.action;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Creates the result actions of one kind. A plugin registers its factory with
 * <code>ServerPluginManager.register( ResultActionFactory.class, factory )</code>.
 * @param <T> the type of the result actions
 */
public abstract class ResultActionFactory<T extends ResultAction> implements NamedExtension
{
    private final String extensionName;

    /**
     * @param extensionName the unique name of the factory
     */
    protected ResultActionFactory( @Nonnull String extensionName )
    {
        this.extensionName = extensionName;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @param taskID the task that is edited or null for a new task
     * @return the description of the settings for the user interface
     */
    public abstract ResultActionInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the settings
     * @return the flavors of the results this action handles
     */
    public abstract List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition );

    /**
     * @param definition the settings
     * @return the summary for the overview of the task
     */
    public abstract SummaryInfo getSummary( @Nonnull ResultActionDefinition definition );

    /**
     * Check the settings.
     * @param definition the settings
     * @param taskID the task or null
     * @throws ValidationException if the settings are not valid
     */
    protected abstract void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * Create the action from valid settings. A factory overrides this or {@link #createInstanceFrom(ResultActionDefinition)}
     * if it does not need the task.
     * @param definition the settings
     * @param taskID the task or null
     * @return the action
     */
    protected T createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID )
    {
        return createInstanceFrom( definition );
    }

    /**
     * Create the action from valid settings, for factories that do not need the task.
     * @param definition the settings
     * @return the action
     * @throws UnsupportedOperationException if the factory overrides neither form
     */
    protected T createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        throw new UnsupportedOperationException( getClass().getName() + " overrides no createInstanceFrom" );
    }

    /**
     * @return true if the current user may use this action
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Check the settings and create the action.
     * @param definition the settings
     * @param taskID the task or null
     * @return the action
     * @throws ValidationException if the settings are not valid
     */
    @Nonnull
    public T createInstance( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }
}
