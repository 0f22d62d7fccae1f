package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Memory efficient implementation of a Map. This will allow relatively fast
 * access to Map elements using an integer. The put behavior is overload
 * the method put(int key,Object value) so that get(key) will return value. The
 * key must be positive, the maximal key is not defined. This implementation
 * optimizes the time needed to grow the Map (or rehashing). This is achieved
 * by doubling the capacity.
 */
public class IntObjectMap<T> implements Externalizable {

    private static final long serialVersionUID = 8881288025391913849L;

    /**
     * A tombstone marker compared by identity; it marks a deleted slot so probe chains through it
     * stay intact.
     */
    private static final Object removed = new Object();

    int[] keys;

    Object[] values;

    /**
     * maximum load factor before increasing size: the default is 0.75 which is
     * 75%
     */
    float loadFactor;

    /** current number of elements */
    int count;

    int maxKey;

    int minKey;

    /**
     * Initialize with default size of 15 entries and a load factor of 0.75.
     */
    public IntObjectMap() {
        this( 15, 0.75f );
    }

    /**
     * Initialize. Note that if you know how many entries you will have, you
     * should pass the size to constructor. Always makes sure size is an odd
     * number to distribute the keys more evenly.
     */
    public IntObjectMap( int size, float loadFactor ) {
        if( loadFactor < 0.01f || loadFactor > 1f ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( size < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Forces an odd length of at least 15 slots, e.g. 16 becomes 31.
        size = size | 0xF;
        keys = new int[size];
        values = new Object[size];
        this.loadFactor = loadFactor;
    }

    /**
     * Update a block of entries.
     *
     * @param newKeys the keys
     * @param newValues the new values
     */
    private final void putEntries( int[] newKeys, Object[] newValues ) {
        for( int i = 0; i < newKeys.length; i++ ) {
            int key = newKeys[i];
            Object value = newValues[i];
            // Skips empty slots and tombstones, so rehash drops deleted entries.
            if( value != null && value != removed ) {
                put( key, (T)value );
            }
        }
    }

    /**
     * Remove all elements
     */
    public final void clear() {
        // Keys are left as they are; null values mark every slot as empty.
        Arrays.fill( values, null );
        maxKey = 0;
        minKey = 0;
        count = 0;
    }

    /**
     * Get the Map entry of given key.
     *
     * @param key the entry key
     * @return the value of the key entry, or null if not found
     */
    public final T get( int key ) {
        // Keys outside [minKey, maxKey] cannot be present, so they return without probing.
        if( key < minKey || key > maxKey ) {
            return null;
        }
        // A negative key gives a negative remainder here, and indexing with it throws.
        int hash = key % keys.length;
        int index = hash;
        for( int i = 0; i < keys.length; i++ ) {
            Object value = values[index];
            if( value == null ) {
                return null;
            }
            if( keys[index] == key ) {
                if( value != removed ) {
                    return (T)value;
                }
                return null;
            }
            index = (index + 1) % keys.length;
        }
        return null;
    }

    public final Object[] getArray( Class c ) {
        return getArray( c, 0 );
    }

    public final Object[] getArray( Class c, int start ) {
        return getArray( c, start, maxKey() );
    }

    /**
     * Returns null when the map is empty; otherwise fills element i with get(start + i), with null
     * for missing keys, e.g. start 2 and end 4 give three elements.
     */
    public final Object[] getArray( Class c, int start, int end ) {
        if( start > end ) {
            throw new IllegalArgumentException( start + " > " + end );

        }
        if( isEmpty() ) {
            return null;
        }
        // c must be the component type, not an array type; values that are not instances of c
        // throw ArrayStoreException.
        Object[] ret = (Object[])Array.newInstance( c, end - start + 1 );
        for( int key = start, i = 0; key <= end; key++ ) {
            ret[i++] = get( key );
        }
        return ret;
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
     * Minimum used key.
     *
     * @return the minimum key from keys,
     */
    public final int minKey() {
        return minKey;
    }

    /**
     * Put an entry into the Map. This map will overwrite any previous value
     * with given key, instead of doubling it.
     *
     * @param key the key of the entry.
     * @param value the value of the entry. This value must not be null.
     * @return the previus value or null if it did not exists before
     */
    public final T put( int key, T value ) {
        // null is reserved as the marker for a never-used slot, so it cannot be stored.
        if( value == null ) {
            throw new IllegalArgumentException( "null not allowed, use remove" );
        }
        // Rehashes before inserting once count reaches loadFactor * capacity, e.g. 11 entries in a
        // 15-slot table.
        if( count >= (int)(loadFactor * keys.length) ) {
            rehash();
        }
        int hash = key % keys.length;
        if( key < minKey ) {
            minKey = key;
        }
        if( key > maxKey ) {
            maxKey = key;
        }
        int index = hash;
        int firstRemoved = -1;
        for( int i = 0; i < keys.length; i++ ) {
            Object oldValue = values[index];

            // The first tombstone is remembered and reused only after later slots have been checked
            // for the same key.
            if( oldValue == removed ) {
                if( firstRemoved < 0 ) {
                    firstRemoved = index;
                }
            } else if( oldValue == null ) {
                // empty space , add here
                if( firstRemoved >= 0 ) {
                    index = firstRemoved;
                }
                keys[index] = key;
                values[index] = value;
                count++;
                return null;
            } else if( keys[index] == key ) {
                // if key is already in hash, replace it efficiently
                values[index] = value;
                return (T)oldValue;
            }

            // probe the next slot, wrapping around at the end
            index = (index + 1) % keys.length;
        }
        if( firstRemoved >= 0 ) {
            keys[firstRemoved] = key;
            values[firstRemoved] = value;
            count++;
            return null;
        }
        throw new IllegalStateException();
    }

    /**
     * Put all values into this Map.
     *
     * @param map Map to place into this Map
     */
    public void put( IntObjectMap map ) {
        putEntries( map.keys, map.values );
    }

    /**
     * Recomputes the live key range with a full scan; with no entries both bounds reset to 0.
     */
    private final void updateBounds() {
        if( count == 0 ) {
            maxKey = 0;
            minKey = 0;
        } else {
            boolean set = false;
            for( int i = 0; i < keys.length; i++ ) {
                int key = keys[i];
                Object value = values[i];
                // if one is used, we can try to set boundaries
                if( value != null && value != removed ) {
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
        Object[] v = values;
        // Doubles the capacity and keeps the length odd, e.g. 31 becomes 63.
        int size = keys.length * 2;
        size = size | 0xF;
        count = 0;
        keys = new int[size];
        values = new Object[size];
        putEntries( k, v );
    }

    /**
     * Removes an element from this Map. Upon return, the element is no longer in
     * the Map and its value has been overwritten with a tombstone object.
     *
     * @param key the key of the entry to remove
     * @return the removed value or null if it did not exist
     */
    public final T remove( int key ) {
        if( key < minKey || key > maxKey ) {
            return null;
        }

        int index = 0;
        int hash = key % keys.length;
        while( index < keys.length ) {
            Object value = values[hash];
            if( value == null ) {
                return null;
            }
            if( keys[hash] == key ) {
                if( value == removed ) {
                    // already removed
                    return null;
                }
                // A slot may become truly empty only if the next slot is empty; otherwise a
                // tombstone keeps the probe chain unbroken.
                if( values[(hash + 1) % keys.length] == null ) {
                    values[hash] = null;
                } else {
                    values[hash] = removed;
                }
                count--;

                // Only removing a key at a boundary needs the full rescan of bounds.
                if( key == minKey || key == maxKey ) {
                    updateBounds();
                }
                return (T)value;
            }
            hash = (hash + 1) % keys.length;
            index++;
        }
        return null;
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
            Object value = values[i];
            if( value != null && value != removed ) {
                if( firstEntry ) {
                    firstEntry = false;
                } else {
                    buffer.append( ",\n" );
                }
                buffer.append( keys[i] );
                buffer.append( '=' );
                buffer.append( value );
            }
        }
        buffer.append( "]" );
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // The format is loadFactor, count, then count key/value pairs; readExternal reads them in
        // the same order.
        out.writeFloat( loadFactor );
        out.writeInt( count );
        for( int i = 0; i < keys.length; i++ ) {
            int k = keys[i];
            Object value = values[i];
            if( value != null && value != removed ) {
                out.writeInt( k );
                out.writeObject( value );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        loadFactor = in.readFloat();
        final int count = in.readInt();
        // Sizes the table so that count entries stay under the load factor, e.g. 30 entries at
        // 0.75 give 40, which becomes 47.
        int size = (int)(count / loadFactor);
        size = size | 0xF;
        keys = new int[size];
        values = new Object[size];
        for( int i = 0; i < count; i++ ) {
            int key = in.readInt();
            T value = (T)in.readObject();
            put( key, value );
        }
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
    public boolean containsKey( int key ) {
        if( key < minKey || key > maxKey ) {
            return false;
        }
        int hash = key % keys.length;
        int index = hash;
        for( int i = 0; i < keys.length; i++ ) {
            Object value = values[index];
            if( value == null ) {
                return false;
            }
            if( keys[index] == key ) {
                // A matching key on a tombstone means the key was removed.
                return value != removed;
            }
            index = (index + 1) % keys.length;
        }
        return false;
    }
}
