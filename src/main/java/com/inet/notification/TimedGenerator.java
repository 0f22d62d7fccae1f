package com.inet.notification;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

/**
 * An API interface to indicate that a notification generator will provide times when the generator is active.
 */
@InternalApi
public interface TimedGenerator extends NotificationGeneratorPeriod
{
    /**
     * Holds the current period key of each timed generator.
     */
    class Storage
    {
        /**
         * Keys are weak references, so a generator that is no longer referenced drops its key.
         * Lookups use the generator's equals and hashCode.
         */
        private static final Map<TimedGenerator, String> periodKeys = Collections.synchronizedMap( new WeakHashMap<>() );
    }

    /**
     * Get the next Times.
     * 
     * @return the Times of the next run
     */
    public @Nullable Times getNextTimes();

    @Override
    default String getPeriodKey()
    {
        // Returns null until setTimedPeriodKey has been called, e.g. when the next period has
        // already ended.
        return Storage.periodKeys.get( this );
    }

    /**
     * Set the period key of the current time range.
     * 
     * @param timedPeriodKey the period key
     */
    default void setTimedPeriodKey( String timedPeriodKey )
    {
        Storage.periodKeys.put( this, timedPeriodKey );
    }
}
