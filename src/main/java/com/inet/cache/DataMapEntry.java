package com.inet.cache;

import java.util.Map;

/**
 * An extended {@link Map.Entry} which contains the timeout of the data.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface DataMapEntry<K, V> extends Map.Entry<K, V>
{

    /**
     * Get the timeout for that element.
     *
     * @return the timeout
     */
    public long timeout();

}
