package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * Abstract base class to create {@link ExternalData} for a map.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public abstract class ExternalDataWriterFactory<K, V> {

    /**
     * The minimum disk space in MB that is required for the cache.
     */
    public static final int MIN_REQUIRED_SPACE_MB = 256;

    /**
     * Creates the external data for the given value and key.
     *
     * @param key the key
     * @param value the value
     * @return the data
     * @throws Exception if something goes wrong during creation
     */
    @Nullable
    abstract ExternalData<K, V> createData(K key, V value) throws Exception;

    /**
     * Shutdown this writer gracefully.
     */
    abstract void shutdown();

    /**
     * Load the data for the given map. This is a default implementation that does nothing.
     *
     * @param map the map for which the data should be loaded
     */
    void loadEntries(ExternalDataMap<K, V> map) {
    }
}
