package com.inet.cache;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Map} that can hold its values in an external storage.
 * <p>
 * All functions can be used like normal Map functions.
 *
 * @param <K> the key
 * @param <V> the value
 */
public interface StoreMap<K, V> extends Map<K, V> {

    /**
     * Set the timeout for all new created elements.
     *
     * @param timeout The timeout in minutes. 0 should not be used!
     * @param restartTimeout true, if the timeout should be restarted on a new set() on an existing element
     */
    void setTimeout( int timeout, boolean restartTimeout );

    /**
     * Get the strategy for the internal implementation of this map.
     *
     * @return the strategy
     * @see CacheStrategy
     */
    public @Nonnull CacheStrategy getStrategy();

    /**
     * Associate the value with the key.
     *
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>.
     */
    @Override
    V put( @Nonnull K key, @Nonnull V value );

    /**
     * Remove the mapping of the key.
     *
     * @param key key whose mapping is to be removed from the map
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>.
     */
    @Override
    public V remove( Object key );

    /**
     * Get the current data of a element. If the data is inside the external memory null is returned. In that
     * case the element should be removed manually.
     *
     * @param key key whose associated value is to be returned
     * @return the value
     */
    public @Nullable V getIfInMemeory( K key );

    /**
     * Get the storage capacity of the Map in the external storage. This contains copies of the elements and depends on the optimization
     * strategy which could remove elements from the external storage.<br>
     * So the synchronized external storage could be lower or higher than the real storage.
     *
     * @return the external storage size in bytes or -1 if not supported.
     */
    public long getSwapSize();

    /**
     * Get the storage capacity of a key in the map in external storage. If the value is not swapped the value is 0. If the key does not exist
     * -1 is returned.
     *
     * @param key the element to test
     * @return the external storage size or -1 if not supported.
     */
    public long getSwapSize( K key );

    /**
     * Add a listener. The listener is called if a element was removed after a timeout.
     *
     * @param listener the listener to add
     */
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener );

    /**
     * Reset the timeout of a element to the start value.
     *
     * @param key the key
     */
    public void resetTimeout( K key );

    /**
     * Get the timeout of a element.
     *
     * @param key the element to get the timeout
     * @return the timeout in ms or 0 if the element does not exist.
     */
    public long timeout( K key );

    /**
     * @return estimated memory usage in bytes, caused by this map
     */
    public long getMemorySize();

    /**
     * Try to write all cache elements to the external memory.
     *
     * @throws Exception if a swapout works not as expected
     */
    public void swapAll() throws Exception;

}
