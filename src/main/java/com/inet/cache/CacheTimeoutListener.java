package com.inet.cache;

/**
 * Add a listener to a {@link StoreMap} to get timeout events.
 *
 * @param <K> the key
 * @param <V> the value
 * @see StoreMap#timeout(Object)
 * @see StoreMap#resetTimeout(Object)
 * @see StoreMap#getStrategy()
 */
public interface CacheTimeoutListener<K, V>
{

    /**
     * Called if there a element in the map is disposed after it was not in use for the given timeout time.
     *
     * @param key the key of the element
     * @param value the value
     */
    public void timeout( K key, V value );
}
