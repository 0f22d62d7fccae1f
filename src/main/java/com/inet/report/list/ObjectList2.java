package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * A hashtable with int key and Object values (not null).
 * Restrictions: maxLoad>=0.01, maxLoad<=1, initialSize>0, all values are not null.
 * @see java.util.Hashtable
 */
public class ObjectList2 implements Externalizable {

    /**
     * Marks a removed slot so probing continues past it, while null marks a slot that was never
     * used and ends a probe.
     */
    private final static Object TOMBSTONE = new Object();

    /**
     * Parallel to values. keys[pos] has meaning only while values[pos] is neither null nor
     * TOMBSTONE.
     */
    int[] keys;

    /**
     * the maximum key
     */
    int maxKey;

    /**
     * Maximum allowed loadFactor
     */
    float loadFactor;

    /**
     * the minimum key
     */
    int minKey;

    /**
     * Number of elements
     */
    int count;

    /**
     * the values
     */
    Object[] values;

    /**
     * Create a new hashtable.
     */
    public ObjectList2() {
        this( 15, 0.75f );
    }

    /**
     * Create a new hashtable.
     * @param initialSize the initial size of the hashtable.
     * @param maxLoad the maximum loadFactor allowed before growing (0.01<=maxLoad<=1).
     */
    public ObjectList2( int initialSize, float maxLoad ) {
        if( maxLoad < 0.01f || maxLoad > 1f ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits gives a length of at least 15. For example, 1 gives 15, 16
        // gives 31 and 20 gives 31.
        initialSize = initialSize | 15; // make it at least 15
        keys = new int[initialSize];
        values = new Object[initialSize];
        loadFactor = maxLoad;
    }

    /**
     * Puts all given entries into this map.
     */
    private final void rehash( int[] oldKeys, Object[] oldValues ) {
        for( int i = 0; i < oldKeys.length; i++ ) {
            int key = oldKeys[i];
            Object value;
            // Only live entries are reinserted; tombstones are dropped here.
            if( (value = oldValues[i]) != null && value != TOMBSTONE ) {
                put( key, value );
            }
        }
    }

    final public void clear() {
        Arrays.fill( values, null );
        maxKey = 0;
        minKey = 0;
        count = 0;
    }

    /**
     * Get the value for the key.
     * @param key the key
     * @return value get
     */
    final public Object get( int key ) {
        // A key outside the recorded min/max range cannot be present, so no probing is needed.
        if( key < minKey || key > maxKey ) {
            return null;
        }
        int start = (key & 0x7FFFFFFF) % keys.length;
        // Linear probing that wraps around and visits each slot at most once.
        for( int i = 0, pos = start; i < keys.length; i++, pos = (pos + 1) % keys.length ) {
            Object value;
            // An empty slot ends the chain, because put would have placed the key here.
            if( (value = values[pos]) == null ) {
                return null;
            }
            if( keys[pos] == key ) {
                if( value == TOMBSTONE ) {
                    return null;
                }
                return value;
            }
        }
        return null;
    
    }

    /**
     * Get the value for the key, or the given default if the key has no value.
     * @param key the key
     * @param defaultValue the value returned if the key has no value
     * @return the value or defaultValue
     */
    final public Object getOrDefault( int key, Object defaultValue ) {
        Object value = get( key );
        return value != null ? value : defaultValue;
    }

    /**
     * Insert a new value.
     * @param key the key
     * @param value the (not null) value
     * @return the old value or null
     */
    final public Object put( int key, Object value ) {
        if( value == null ) {
            throw new IllegalArgumentException( "null not allowed, use remove" );
        }
        // Grows before inserting once count reaches loadFactor * length. With 15 slots and 0.75
        // the limit is 11. This also happens when the key already exists.
        if( count >= (int)(loadFactor * keys.length) ) {
            grow();
        }
        // Computed after grow because the hash depends on the current array length.
        int start = (key & 0x7FFFFFFF) % keys.length;
        if( key < minKey ) {
            minKey = key;
        }
        if( key > maxKey ) {
            maxKey = key;
        }
        int free = -1;
        for( int i = 0, pos = start; i < keys.length; i++, pos = (pos + 1) % keys.length ) {
            Object v;
            // The first empty or removed slot on the chain takes the new entry, unless the key is
            // found live further along the chain.
            if( (v = values[pos]) == null || v == TOMBSTONE ) {
                if( free < 0 ) {
                    free = pos;
                }
                if( v == null ) {
                    break;
                }
                continue;
            }
            if( keys[pos] == key ) {
                Object oldValue = v;
                values[pos] = value;
                return oldValue;
            }
        }
        if( free >= 0 ) {
            keys[free] = key;
            values[free] = value;
            count++;
            return null;
        }
        // Reached only if every slot holds a live entry, which the load check above is meant to
        // prevent.
        throw new InternalError();
    }

    /**
     * Add all values to this ObjectList2.
     * @param values the values to add.
     */
    final public void putAll( ObjectList2 values ) {
        // Goes through put, so keys already present take the values from the given map.
        rehash( values.keys, values.values );
    }

    /**
     * Rescans every slot. It is called only when a removed key was one of the bounds.
     */
    private final void updateBounds() {
        if( count == 0 ) {
            maxKey = 0;
            minKey = 0;
            return;
        }
        int k;
        boolean first = true;
        for( int pos = 0; pos < keys.length; pos++ ) {
            Object v;
            if( (v = values[pos]) != null && v != TOMBSTONE ) {
                k = keys[pos];
                if( first ) {
                    first = false;
                    minKey = k;
                    maxKey = k;
                } else {
                    if( k < minKey ) {
                        minKey = k;
                    }
                    if( k > maxKey ) {
                        maxKey = k;
                    }
                }
            }
        }
    }

    private final void grow() {
        int[] oldKeys = keys;
        Object[] oldValues = values;
        // Example: 15 slots become 31, and 31 become 63.
        int newCapacity = ((keys.length * 2) | 15); // make it at least 15
        // Reset because put in rehash counts each live entry again.
        count = 0;
        keys = new int[newCapacity];
        values = new Object[newCapacity];
        rehash( oldKeys, oldValues );
    }

    /**
     * Remove the value with the key.
     * @param key the key
     * @return the removed value or null
     */
    final public Object remove( int key ) {
        if( key < minKey || key > maxKey ) {
            return null;
        }
        int start = (key & 0x7FFFFFFF) % keys.length;
        for( int i = 0, pos = start; i < keys.length; i++, pos = (pos + 1) % keys.length ) {
            Object old;
            if( (old = values[pos]) == null ) {
                return null;
            }
            if( keys[pos] == key ) {
                if( old == TOMBSTONE ) {
                    return null;
                }
                // If the next slot is empty no chain continues past here, so the slot can become
                // empty. Otherwise a tombstone keeps later keys on the chain reachable.
                values[pos] = values[(pos + 1) % keys.length] == null ? null : TOMBSTONE;
                count--;
                if( key == minKey || key == maxKey ) {
                    updateBounds();
                }
                return old;
            }
        }
        return null;
    
    }

    /**
     * @see java.lang.Object#toString()
     */
    final public String toString() {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        buffer.append( "[" );
        for( int pos = 0; pos < keys.length; pos++ ) {
            Object v;
            if( (v = values[pos]) != null && v != TOMBSTONE ) {
                if( first ) {
                    first = false;
                } else {
                    buffer.append( ",\n" );
                }
                int k = keys[pos];
                buffer.append( k ).append( '=' ).append( v );
            }
        }
        buffer.append( "]" );
        return buffer.toString();
    
    }

    /**
     * @see java.io.Externalizable
     */
    final public void writeExternal( ObjectOutput out ) throws IOException {
        // Stream format: loadFactor, count, then count pairs of int key and value, in slot order.
        out.writeFloat( this.loadFactor );
        out.writeInt( count );
        for( int pos = 0; pos < keys.length; pos++ ) {
            Object v;
            if( (v = values[pos]) != null && v != TOMBSTONE ) {
                int k = keys[pos];
                out.writeInt( k );
                out.writeObject( v );
            }
        }
    }

    /**
     * @see java.io.Externalizable
     */
    final public void readExternal( ObjectInput inp ) throws IOException, ClassNotFoundException {
        this.loadFactor = inp.readFloat();
        int c = inp.readInt();
        // Sizes the table from the count. Example: 30 entries at 0.75 give 40, then 40 | 15 = 47.
        // put still grows if needed.
        int len = (int)(c / loadFactor);
        len = len | 15;
        this.keys = new int[len];
        this.values = new Object[len];
        for( int i = 0; i < c; i++ ) {
            int k = inp.readInt();
            Object o = inp.readObject();
            put( k, o );
        }
    }

    /**
     * Returns the count of inserted elements.
     * @return the count
     */
    final public int size() {
        return count;
    }

    /**
     * Returns the internal key array.
     */
    final public int[] getKeys() {
        // Returns the internal array without copying. Slots without a live value hold meaningless
        // keys.
        return keys;
    }

}
