package com.inet.report.list;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A map which maps a unique string key to an integer value.
 * Null values of integers is defined by an (optional) given.
 * Default is -1.
 *
 */
public final class IntMap implements Serializable {
    /**
     * This value can never be stored, so a return value equal to it always means the key had no
     * entry.
     */
    private final int nullValue;
    private Map values = new HashMap();

    /**
     * New int map.
     */
    public IntMap() {
        this( -1 );
    }

    /**
     * New int map with custom NULL value.
     *
     * @param aNullValue
     *            int value that define the null value of this list
     */
    public IntMap( int aNullValue ) {
        this.nullValue = aNullValue;
    }

    /**
     * Puts a new entry.
     *
     * @param key
     *            the key
     * @param value
     *            the value
     *
     * @return old value or null value representation if not set
     * @throws IllegalArgumentException if value is equal to the definition of null (default -1);
     */
    public final int put( String key, int value ) {
        // Storing the null value is rejected, which keeps results from get and put unambiguous.
        if( value == nullValue ) {
            throw new IllegalArgumentException( nullValue + " is defined as NULL value" );
        }
        // The int is boxed to an Integer on the way in. The previous entry, if any, comes back as
        // an Integer.
        Integer oldValue = (Integer)values.put( key, value );

        if( oldValue != null ) {
            return oldValue;
        }
        return nullValue;
    }

    /**
     * Cares that this list contains all entries that are contained in the
     * other list.
     * 
     * @param other list.
     */
    public final void putAll( IntMap other ) {
        // Entries are copied as they are stored, with no check against this map's null value; keys
        // already present take the other map's value.
        values.putAll( other.values );
    }
    
    /**
     * Gets value for a key.
     * 
     * @param key
     *            the key
     * 
     * @return value or null value representation value if there is no value for
     *         this key
     */
    public final int get( String key ) {
        Integer v = (Integer)values.get( key );
        if( v == null ) {
            return nullValue;
        }
        return v;
    }
}
