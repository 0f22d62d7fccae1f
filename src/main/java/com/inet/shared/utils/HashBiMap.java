package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.HashMap;
import java.util.Map;

/**
 * A hash map that also finds the key of a value. Every value stands for one key: putting a value again under another key
 * removes its old entry.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public class HashBiMap<K, V> extends HashMap<K, V> {

    private final HashMap<V, K> inverse = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public V put( K key, V value ) {
        K oldKey = inverse.get( value );
        if( oldKey != null && !oldKey.equals( key ) ) {
            super.remove( oldKey );
        }
        V old = super.put( key, value );
        if( old != null ) {
            inverse.remove( old );
        }
        inverse.put( value, key );
        return old;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll( Map<? extends K, ? extends V> m ) {
        for( Map.Entry<? extends K, ? extends V> entry : m.entrySet() ) {
            put( entry.getKey(), entry.getValue() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove( Object key ) {
        V old = super.remove( key );
        if( old != null ) {
            inverse.remove( old );
        }
        return old;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        super.clear();
        inverse.clear();
    }

    /**
     * Returns the key of a value.
     *
     * @param value the value
     * @return the key or null if the value is not in the map
     */
    public K getKey( Object value ) {
        return inverse.get( value );
    }
}
