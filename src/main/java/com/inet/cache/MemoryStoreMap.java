package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.MemoryExternalDataWriterFactory;

/**
 * A Map that holds its elements in memory only, using the {@link CacheStrategy#FrequentlyChanged} strategy.
 *
 * @param <K> the key
 * @param <V> the value
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V> {

    /**
     * Create a new Map.
     */
    @Deprecated
    public MemoryStoreMap()
    {
        super( new MemoryExternalDataWriterFactory<K, V>( ), CacheStrategy.FrequentlyChanged );
    }

    /**
     * Create a new Map.
     * @param timeout the timeout in minutes. 0 should not be used!
     * @param restartTimeout if the timeout should be restarted on a new set() on an existing element
     */
    public MemoryStoreMap(int timeout, boolean restartTimeout)
    {
        super( new MemoryExternalDataWriterFactory<K, V>( ), CacheStrategy.FrequentlyChanged );
        // The timeout is set after the super constructor runs, because setTimeout is a member of
        // the map that the constructor builds.
        setTimeout( timeout, restartTimeout );
    }

}
