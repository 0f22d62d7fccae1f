package com.inet.lib.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class has utility methods to handle string-int maps in a table. The
 * return values are analog to the methods of the class <code>HashMap</code>.
 */
public final class StringIntMap implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4536849052717251741L;

    // object data:
    // ----------
    private final int nullValue;

    /**
     * The constructor sets, which value stands for no entry.
     */
    public StringIntMap() {
        // By default -1 marks a missing entry, so -1 can never be stored as a value.
        this( -1 );
    }

    /**
     * The constructor sets, which value stands for no entry.
     *
     * @param nullValue the value to return, if no value was found.
     */
    public StringIntMap( int nullValue ) {
        // The sentinel is fixed for the lifetime of the map. put rejects it so that get and remove
        // can return it without ambiguity.
        this.nullValue = nullValue;
    }

    /**
     * the mappings
     */
    private Map map = new HashMap();

    /**
     * Associates the specified value with the specified key in this map.
     * The value can not be the null-value.
     *
     * @param key   key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return previous value associated with specified key, or the specified
     * null-value if there was no mapping for key.
     */
    public final int put( String key, int value ) {
        // verify null:
        // ----------
        if( value == nullValue ) {
            // Storing the sentinel would make an existing entry look missing to get and remove.
            throw new IllegalArgumentException( nullValue + " is defined as NULL value" );
        }

        // get old:
        // ------
        Integer old = (Integer)map.put( key, new Integer( value ) );
        if( old != null ) {
            return old.intValue();
        }
        return nullValue;
    }

    /**
     * Copies all of the mappings from the specified map to this map. These
     * mappings will replace any mappings that this map had for any of the keys
     * currently in the specified map.
     *
     * @param t Mappings to be stored in this map.
     */
    public final void putAll( StringIntMap t ) {
        // The entries are copied as they are. Values are not checked against this map's sentinel.
        map.putAll( t.map );
    }

    /**
     * Get the value associated with the specified key.
     *
     * @param key the searched key.
     * @return the associated value or the null-value, which was designated in the
     * constructor, if the key was not found.
     */
    public final int get( String key ) {
        Integer value = (Integer)map.get( key );
        if( value == null ) {
            return nullValue;
        }
        return value.intValue();
    }

    /**
     * Remove the value associated with the specified key.
     *
     * @param key the key to identify the mapping entry.
     * @return the value formally associated with the key or the specified
     * null-value if there was no mapping for key.
     */
    public final int remove( String key ) {
        Integer value = (Integer)map.remove( key );
        if( value == null ) {
            return nullValue;
        }
        return value.intValue();
    }

    /**
     * Get a sorted array with all keys from this map.
     *
     * @return the array, may be an empty array, but never null.
     */
    public final String[] keyArray() {
        // The array holds a snapshot of the keys, sorted in natural String order. An empty map
        // gives a zero-length array.
        String[] result = (String[])map.keySet().toArray( new String[0] );
        Arrays.sort( result );
        return result;
    }
}
