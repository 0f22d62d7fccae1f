package com.inet.lib.list;

import java.io.Serializable;

/**
 * A specialization of IntObjectMap which knows the type.
 */
public final class IntStringMap implements Serializable {

    private static final long serialVersionUID = 4314174342483041915L;

    /**
     * The internal map
     */
    private IntObjectMap map = new IntObjectMap();

    /**
     * Constructs a new empty map.
     */
    public IntStringMap() {}

    /**
     * Puts a value for the given key.
     *
     * @return the previous value or null
     */
    public final String put( int key, String value ) {
        // A null value throws IllegalArgumentException from IntObjectMap.put.
        return (String)map.put( key, value );
    }

    /**
     * Gets the value of the given key.
     *
     * @return the value or null if not found
     */
    public final String get( int key ) {
        Object value = map.get( key );
        if( value == null ) {
            return null;
        }
        return (String)value;
    }

    /**
     * Removes the value of the given key.
     *
     * @return the removed value or null
     */
    public final String remove( int key ) {
        Object value = map.remove( key );
        if( value == null ) {
            return null;
        }
        return (String)value;
    }

}
