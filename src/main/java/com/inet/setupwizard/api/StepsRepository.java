package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The steps of a setup in the order of their {@link SetupStep#getPriority() priority}. Steps with equal priority
 * keep the order in which they were registered.
 */
public class StepsRepository
{
    private final Map<StepKey, SetupStep<?>> steps = new LinkedHashMap<>();

    /**
     * Create the repository.
     * @param registeredSteps the steps; of two steps with the same key only the first is kept
     */
    public StepsRepository( @Nonnull List<SetupStep<?>> registeredSteps )
    {
        List<SetupStep<?>> sorted = new ArrayList<>( registeredSteps );
        sorted.sort( Comparator.comparing( SetupStep::getPriority ) );
        for( SetupStep<?> step : sorted )
        {
            StepKey key = step.stepKey();
            if( steps.containsKey( key ) )
            {
                SetupLogger.LOGGER.warn( "[Setup] Step '" + key + "' is registered twice, the second is ignored: " + step.getClass().getName() );
                continue;
            }
            steps.put( key, step );
        }
    }

    /**
     * @return the steps in the order of execution
     */
    @Nonnull
    public List<SetupStep<?>> getSteps()
    {
        return Collections.unmodifiableList( new ArrayList<>( steps.values() ) );
    }

    /**
     * @param key the key of a step
     * @return the step or null if there is none with this key
     */
    @Nullable
    public SetupStep<?> getStep( @Nonnull StepKey key )
    {
        return steps.get( key );
    }
}
