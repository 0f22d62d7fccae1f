package com.inet.setupwizard.api;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the configurations of the steps of a setup, so that a step can compute its configuration from its own
 * previous one and from those of other steps.
 */
public class StepConfigurationStorage
{
    private final ConcurrentHashMap<StepKey, StepConfiguration> configurations = new ConcurrentHashMap<>();

    /**
     * @param key the key of a step
     * @return the configuration of the step or null if it has none yet
     */
    @Nullable
    public StepConfiguration get( @Nonnull StepKey key )
    {
        return configurations.get( key );
    }

    /**
     * Store the configuration of a step.
     * @param key the key of the step
     * @param configuration the configuration; null removes it
     */
    public void put( @Nonnull StepKey key, @Nullable StepConfiguration configuration )
    {
        if( configuration == null )
        {
            configurations.remove( key );
        }
        else
        {
            configurations.put( key, configuration );
        }
    }
}
