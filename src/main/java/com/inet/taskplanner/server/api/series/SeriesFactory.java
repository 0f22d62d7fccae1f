package com.inet.taskplanner.server.api.series;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Creates the series of one kind. A plugin registers its factory with
 * <code>ServerPluginManager.register( SeriesFactory.class, factory )</code>.
 * @param <S> the type of the series, a {@link Series}
 */
public abstract class SeriesFactory<S> implements NamedExtension
{
    private final String extensionName;

    /**
     * @param extensionName the unique name of the factory
     */
    protected SeriesFactory( @Nonnull String extensionName )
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
    public abstract SeriesInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the settings
     * @return the summary for the overview of the task
     */
    public abstract SummaryInfo getSummary( @Nonnull SeriesDefinition definition );

    /**
     * Check the settings.
     * @param definition the settings
     * @param taskID the task or null
     * @throws ValidationException if the settings are not valid
     */
    public abstract void validate( @Nonnull SeriesDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * Create the series from valid settings.
     * @param definition the settings
     * @param taskID the task or null
     * @return the series
     */
    protected abstract S createInstanceFrom( @Nonnull SeriesDefinition definition, @Nullable GUID taskID );

    /**
     * @return true if the current user may use this series
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Check the settings and create the series.
     * @param definition the settings
     * @param taskID the task or null
     * @return the series
     * @throws ValidationException if the settings are not valid
     */
    @Nonnull
    public S createInstance( @Nonnull SeriesDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }

    /**
     * Get the keys of the entries, read from the first entry of the series.
     * @param definition the settings
     * @return the keys; empty if the series has no entries
     * @throws IllegalStateException if the series can't be created or read
     */
    @Nonnull
    public Set<String> getKeys( @Nonnull SeriesDefinition definition )
    {
        Series series;
        try
        {
            series = (Series)createInstance( definition, null );
        }
        catch( ValidationException ex )
        {
            throw new IllegalStateException( ex.getMessage(), ex );
        }
        Set<String> keys = new LinkedHashSet<>();
        try
        {
            Iterator<Map<String, String>> entries = series.iterator();
            if( entries.hasNext() )
            {
                keys.addAll( entries.next().keySet() );
            }
        }
        catch( RuntimeException ex )
        {
            throw new IllegalStateException( ex.getMessage(), ex );
        }
        finally
        {
            series.cleanUp( true );
        }
        definition.setCachedKeys( keys );
        return keys;
    }
}
