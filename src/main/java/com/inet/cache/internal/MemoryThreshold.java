package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Measures the memory of the JVM against a good and a low threshold for the {@link MemoryObserver}. The thresholds
 * are shares of the maximum memory.
 */
interface MemoryThreshold
{

    /**
     * Get the maximum amount of bytes available in the JVM.
     *
     * @return the maximum memory
     */
    long getMaxMemory();

    /**
     * Calculates the used memory in bytes above the good memory threshold.
     *
     * @return the used memory above the good threshold; negative if the used memory is below it
     */
    long exceedingGoodMemoryThreshold();

    /**
     * Calculates the used memory in bytes above the low memory threshold and, if it is above, tries a garbage
     * collection before measuring again.
     *
     * @return the used memory above the low threshold; negative if the used memory is below it
     */
    long exceedingLowMemoryThresholdWithGC();

    /**
     * Inform the listeners about a low or a good memory situation.
     *
     * @param listeners the listeners, can be null
     * @param leftMemory the amount of memory that still must be released; negative if the memory is good
     */
    void fireMemoryEvents( @Nullable List<MemoryListener> listeners, long leftMemory );

    /**
     * Block the calling thread while the memory is low and the memory observer is releasing memory.
     */
    void blockOnLowMemory();

    /**
     * A thread of the memory observer starts to release memory.
     */
    void incThreadCount();

    /**
     * A thread of the memory observer has finished to release memory.
     */
    void decThreadCount();

    /**
     * Set the thresholds.
     *
     * @param goodMemoryThreshold share of the maximum memory up to which the memory is good
     * @param lowMemoryThreshold share of the maximum memory above which the memory is low
     */
    void setPercentageThresholds( double goodMemoryThreshold, double lowMemoryThreshold );
}
