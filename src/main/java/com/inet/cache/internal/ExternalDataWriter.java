package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownFinalizer;

/**
 * Abstract class to create arbitrary writers for {@link ExternalData} values.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public abstract class ExternalDataWriter<K, V> implements ShutdownFinalizer {

    /**
     * Shutdown this writer gracefully.
     */
    abstract void shutdown();

    @Override
    public abstract void onShutdown();

    @Override
    public int order() {
        // Position of the writer in the shutdown order used by the shutdown manager.
        return 1000001;
    }
}
