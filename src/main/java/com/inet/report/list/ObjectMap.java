package com.inet.report.list;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Object map.
 * 
 */
public final class ObjectMap implements Serializable {
    /**
     * Serialization of this class depends on the stored values also being serializable.
     */
    private HashMap objMap = new HashMap();

    /**
     * New object map.
     */
    public ObjectMap() {
    }

    /**
     * Puts a new entry.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public final void put( String key, Object value ) {
        objMap.put( key, value );
    }

    /**
     * Gets value for a key.
     * 
     * @param key
     *            the key
     * 
     * @return value
     */
    public final Object get( String key ) {
        return objMap.get( key );
    }

    /**
     * Gets all values.
     * 
     * @return values
     */
    public final Collection values() {
        return objMap.values();
    }

    /**
     * Gets number of map elements.
     * 
     * @return size of map
     */
    public final int size() {
        return objMap.size();
    }

    /**
     * Gets all keys.
     * 
     * @return keys
     */
    public final String[] keys() {
        String[] keyArray = new String[objMap.size()];
        // Because the array passed in is presized to the map size, toArray fills that array.
        keyArray = (String[])objMap.keySet().toArray( keyArray );

        return keyArray;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        StringBuffer ret = new StringBuffer();
        String[] keyArray = keys();
        // This pairs each key with a value by position, relying on HashMap iterating its key set
        // and its values in the same order while the map is unchanged.
        Object[] values = values().toArray();

        ret.append( "[" );
        boolean firstEntry = true;
        for( int i = 0; i < keyArray.length; i++ ) {
            Object curObj = values[i];
            // Entries with a null value are left out, and separators are only written between
            // entries that are printed.
            if( curObj == null ) {
                continue;
            }

            if( firstEntry == true ) {
                firstEntry = false;
            } else {
                ret.append( ",\n" );
            }

            ret.append( keyArray[i] ).append( '=' ).append( curObj );
        }
        ret.append( "]" );

        return ret.toString();
    }
}
