package com.inet.cache.internal;

/**
 * Abstract class to handle external data from the entry. This allows to ready the data if it is needed. For example
 * after restarting the application.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public abstract class ExternalData<K, V> {

    /**
     * Load the value of this entry.
     *
     * @param entry The entry which holds the wrapped data.
     * @return The loaded value.
     * @throws CacheLoadException Thrown if something goes wrong during loading.
     */
    public abstract V load(ExternalDataMapEntry<K, V> entry) throws CacheLoadException;

    /**
     * Return the size of the external data stored.
     * @return the size of the external data stored
     */
    abstract long getSize();

    /**
     * Release data.
     */
    void release() {
        // nothing to do
    }
}
