package com.inet.lib.list;

import java.util.Arrays;

/**
 * Memory efficient implementation of a Map. This will allow relatively fast
 * access to Map elements using an integer. The put behavior is overload
 * the method put(int key,char value) so that get(key) will return value. 
 */
public class IntCharMap {

    /** return value of null */
    public static final char NULL_VAL = Character.MAX_VALUE;

    /** remove value */
    private static final char REMOVED = Character.MAX_VALUE - 1;

    /**
     * Slot keys; a slot is only in use when its value is neither NULL_VAL nor REMOVED.
     */
    int[] keys;

    char[] values;

    /**
     * maximum load factor before increasing size: the default is 0.75 which is
     * 75%
     */
    float loadFactor;

    /** current number of elements */
    int count;

    /**
     * Inclusive range of stored keys, used to answer get and remove for keys outside the range
     * without probing.
     */
    int maxKey;

    int minKey;

    /**
     * Initialize with default size of 15 entries and a load factor of 0.75.
     */
    public IntCharMap() {
        this( 15, 0.75f );
    }

    /**
     * Initialize. Note that if you know how many entries you will have, you
     * should pass the size to constructor. Always makes sure size is an odd
     * number to distribute the keys more evenly.
     */
    public IntCharMap( int size, float loadFactor ) {
        if( loadFactor < 0.01f || loadFactor > 1f ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( size < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Sets the low four bits, so the table has at least 15 slots and an odd length, e.g. size
        // 20 becomes 31.
        size = size | 0xF;
        keys = new int[size];
        values = new char[size];
        resetValues();
        this.loadFactor = loadFactor;
    }

    /** reset the values of the entries to non exists */
    private void resetValues() {
        if( values != null ) {
            for( int i = 0; i < values.length; i++ ) {
                values[i] = NULL_VAL;
            }
        }
    }

    /**
     * Update a block of entries.
     *
     * @param newKeys the keys
     * @param newValues the new values
     */
    private final void putEntries( int[] newKeys, char[] newValues ) {
        // Copies only live slots, so tombstones are dropped; put may rehash part way through.
        for( int i = 0; i < newKeys.length; i++ ) {
            int key = newKeys[i];
            char value = newValues[i];
            if( value != NULL_VAL && value != REMOVED ) {
                put( key, value );
            }
        }
    }

    /**
     * Remove all elements
     */
    public final void clear() {
        // Keys are left as they are; NULL_VAL values alone mark every slot as empty.
        Arrays.fill( values, NULL_VAL );
        maxKey = 0;
        minKey = 0;
        count = 0;
    }

    /**
     * Get the Map entry of given key.
     *
     * @param key the entry key
     * @return the value of the key entry, or NULL_VAL if not found
     */
    public final char get(int key) {
        // Linear probing starts at key % length and stops at the first never-used slot; tombstones
        // keep the chain going.
        if (key < minKey || key > maxKey) {
            return NULL_VAL;
        } else {
            int hash = key % keys.length;
            int index = hash;
            for (int i = 0; i < keys.length; i++) {
                char value = values[index];
                if (value == NULL_VAL) {
                    return NULL_VAL;
                }
                if (keys[index] == key) {
                    if (value != REMOVED) {
                        return value;
                    } else {
                        return NULL_VAL;
                    }
                }
                index = (index + 1) % keys.length;
            }
            return NULL_VAL;
        }
    }

    /**
     * Check if this list have entries.
     *
     * @return true, if this list have no entries
     */
    public final boolean isEmpty() {
        return count == 0;
    }

    /**
     * Maximum used key.
     *
     * @return the maximum key from keys,
     */
    public final int maxKey() {
        return maxKey;
    }

    /**
     * Put an entry into the Map. This map will overwrite any previous value
     * with given key, instead of doubling it.
     *
     * @param key the key of the entry, must not be negative.
     * @param value the value of the entry. The values NULL_VAL and '\ufffe'
     *          are reserved.
     * @return the previus value or NULL_VAL if it did not exists before
     */
    public final int put( int key, char value ) {
        // A char is never negative, so this check never throws.
        if( value < 0 ) {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // Rehashes before inserting once count reaches the load limit, e.g. 0.75 * 15 gives 11
        // entries.
        if( count >= (int)(loadFactor * keys.length) ) {
            rehash();
        }
        // The hash is taken after any rehash, so it matches the current table length.
        int hash = key % keys.length;
        // The negative-key check only runs once a key is below minKey; with minKey still 0 that
        // covers every negative key.
        if( key < minKey ) {
            if( key < 0 ) {
                throw new IllegalArgumentException( "negative keys are not allowed: " + key );
            }
            minKey = key;
        }
        if( key > maxKey ) {
            maxKey = key;
        }
        int index = hash;
        int firstRemoved = -1;
        for( int i = 0; i < keys.length; i++ ) {
            char oldValue = values[index];

            // The first tombstone is remembered and reused only after later slots have been checked
            // for the same key.
            if( oldValue != NULL_VAL && oldValue != REMOVED ) {
                // if key is already in hash, replace it efficiently
                if( keys[index] == key ) {
                    values[index] = value;
                    return oldValue;
                }
            } else if( oldValue == REMOVED ) {
                if( firstRemoved < 0 ) {
                    firstRemoved = index;
                }
            } else { // empty space , add here
                if( firstRemoved >= 0 ) {
                    index = firstRemoved;
                }
                keys[index] = key;
                values[index] = value;
                count++;
                return NULL_VAL;
            }

            // probe the next slot, wrapping around at the end
            index = (index + 1) % keys.length;
        }
        if( firstRemoved >= 0 ) {
            keys[firstRemoved] = key;
            values[firstRemoved] = value;
            count++;
            return NULL_VAL;
        }
        // Reached only if every slot is occupied, which the load-factor rehash normally prevents.
        throw new IllegalStateException( "put " + key + ":" + value + " failed" );
    }

    /**
     * Put all values into this Map.
     *
     * @param map Map to place into this Map
     */
    public void put( IntCharMap map ) {
        putEntries( map.keys, map.values );
    }

    /**
     * Rescans every slot to find the live key range again; called when removal takes away a
     * boundary key.
     */
    private final void updateBounds() {
        if( count == 0 ) {
            maxKey = 0;
            minKey = 0;
        } else {
            boolean set = false;
            for( int i = 0; i < keys.length; i++ ) {
                int key = keys[i];
                char value = values[i];
                // if one is used, we can try to set boundaries
                if( value != NULL_VAL && value != REMOVED ) {
                    if( !set ) {
                        maxKey = key;
                        minKey = key;
                        set = true;
                    } else {
                        if( key < minKey ) {
                            minKey = key;
                        }
                        if( key > maxKey ) {
                            maxKey = key;
                        }
                    }
                }
            }
        }
    }

    /**
     * rehash all values getting rid of all remove keys, increase save capacity
     * and recalculate new threshold for next rehash
     */
    private final void rehash() {
        int[] k = keys;
        char[] v = values;
        // Doubles the capacity and keeps it odd, e.g. 15 becomes 31 and 31 becomes 63.
        int size = keys.length * 2;
        size = size | 0xF;
        // count is reset because putEntries re-adds every live entry through put.
        count = 0;
        keys = new int[size];
        values = new char[size];
        resetValues();
        putEntries( k, v );
    }

    /**
     * Removes an element from this Map. Upon return, the element is no longer in
     * the Map and its value has been overwritten with a tombstone marker.
     *
     * @param key the key of the entry to remove
     * @return the removed value or NULL_VAL if it did not exist
     */
    public final int remove( int key ) {
        if( key < minKey || key > maxKey ) {
            return NULL_VAL;
        }

        int index = 0;
        int hash = key % keys.length;
        while( index < keys.length ) {
            char value = values[hash];
            if( value == NULL_VAL ) {
                return NULL_VAL;
            }
            if( keys[hash] == key ) {
                if( value == REMOVED ) {
                    // already removed
                    return NULL_VAL;
                }
                // A slot can become truly empty only if the next slot is empty, since that ends
                // every probe chain through it; otherwise a tombstone keeps later keys reachable.
                if( values[(hash + 1) % keys.length] == NULL_VAL ) {
                    values[hash] = NULL_VAL;
                } else {
                    values[hash] = REMOVED;
                }
                count--;

                // Only removing a boundary key needs the full rescan of bounds.
                if( key == minKey || key == maxKey ) {
                    updateBounds();
                }
                return value;
            }
            hash = (hash + 1) % keys.length;
            index++;
        }
        return NULL_VAL;
    }

    /**
     * Convert to a debug string.
     *
     * @return Returns a string representation of this map.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "[" );
        boolean firstEntry = true;
        for( int i = 0; i < keys.length; i++ ) {
            char value = values[i];
            if( value != NULL_VAL && value != REMOVED ) {
                if( firstEntry ) {
                    firstEntry = false;
                } else {
                    buffer.append( ",\n" );
                }
                buffer.append( keys[i] );
                buffer.append( '=' );
                buffer.append( (int)value );
            }
        }
        buffer.append( "]" );
        return buffer.toString();
    }

    /**
     * Gets the size of this map.
     *
     * @return Returns the number of elements in this map.
     */
    public final int size() {
        return count;
    }

    /**
     * Get the array of keys which can be indexed by the get method.
     *
     * @return an arrays of integers keys which may or may not have its
     *          corresponding map values.
     */
    public final int[] getKeys() {
        // Returns the internal array itself, including slots that are empty or removed.
        return keys;
    }

    /**
     * Checks if key exists in this map.
     *
     * @param key key to check
     * @return true, if the map contains a value for the given key
     */
    public final boolean containsKey( int key ) {
        return get( key ) != NULL_VAL;
    }
}
