package com.inet.taskplanner.server.api.series;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * The settings of the series of a task. The extension name is the name of the {@link SeriesFactory}.
 */
public class SeriesDefinition extends AbstractDefinition
{
    private Set<String> cachedKeys;

    /**
     * @param extensionName the name of the series factory
     */
    public SeriesDefinition( @Nonnull String extensionName )
    {
        super( extensionName );
    }

    /**
     * @param extensionName the name of the series factory
     * @param properties the properties
     */
    public SeriesDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }

    /**
     * @return the keys of the entries as found by the last run of the series, or null if not known
     */
    @Nullable
    public Set<String> getCachedKeys()
    {
        return cachedKeys;
    }

    /**
     * @param keys the keys of the entries found by a run of the series
     */
    public void setCachedKeys( @Nullable Set<String> keys )
    {
        this.cachedKeys = keys == null ? null : new LinkedHashSet<>( keys );
    }
}
