package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

/**
 * Creates the jobs of one kind. A plugin registers its factory with
 * <code>ServerPluginManager.register( JobFactory.class, factory )</code>; a {@link JobDefinition} names the factory by
 * its extension name.
 * @param <T> the type of the jobs
 */
public abstract class JobFactory<T extends Job> implements NamedExtension
{
    private final String extensionName;

    /**
     * @param extensionName the unique name of the factory
     */
    protected JobFactory( @Nonnull String extensionName )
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
    public abstract JobInfo getInformation( @Nullable GUID taskID );

    /**
     * Check the settings of a job.
     * @param definition the settings
     * @param taskID the task or null
     * @throws ValidationException if the settings are not valid
     */
    protected abstract void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * Check the condition of a job.
     * @param definition the settings of the job with the condition
     * @throws ValidationException if the condition is not valid
     */
    protected abstract void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException;

    /**
     * Create a job from valid settings.
     * @param definition the settings
     * @param taskID the task or null
     * @return the job
     */
    protected abstract T createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID );

    /**
     * @param definition the settings
     * @return the summary for the overview of the task
     */
    public abstract JobSummaryInfo getSummary( @Nonnull JobDefinition definition );

    /**
     * @param definition the settings
     * @return the flavors of the results that a job with these settings gives
     */
    public abstract List<ResultFlavor> getResultFlavors( @Nonnull JobDefinition definition );

    /**
     * @return true if the current user may create jobs of this factory
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Called when a field with "update values on change" was changed in the user interface. The default changes
     * nothing.
     * @param patchedDefinition the settings with the change
     * @param unpatchedDefinition the stored settings or null for a new job
     * @param seriesDefinition the series of the task or null
     * @param taskID the task or null
     * @return the properties to change or null if nothing changes
     */
    @Nullable
    public Map<String, String> updateValues( JobDefinition patchedDefinition, @Nullable JobDefinition unpatchedDefinition, @Nullable SeriesDefinition seriesDefinition, @Nullable GUID taskID )
    {
        return null;
    }

    /**
     * Check the settings and create the job.
     * @param definition the settings
     * @param taskID the task or null
     * @return the job
     * @throws ValidationException if the settings are not valid
     */
    @Nonnull
    public T createInstance( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        validate( definition, taskID );
        if( definition.getCondition() != null )
        {
            validateCondition( definition );
        }
        return createInstanceFrom( definition, taskID );
    }

    /**
     * Find the registered factory of a job.
     * @param definition the job
     * @return the factory
     * @throws IllegalStateException if no factory has the extension name of the job
     */
    @Nonnull
    public static JobFactory<?> get( @Nonnull JobDefinition definition )
    {
        return ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, definition.getExtensionName(), false );
    }

    /**
     * A value with a placeholder, such as "{name}" of a series entry or of the result of an earlier job, is only known
     * when the task runs, so it can't be checked before.
     * @param value the value of a field of the job
     * @param taskID the id of the task, null for a new task
     * @return true if the value contains a placeholder
     */
    protected boolean hasPlaceholderSet( @Nullable String value, @Nullable GUID taskID )
    {
        return Field.containsPlaceholder( value );
    }
}
