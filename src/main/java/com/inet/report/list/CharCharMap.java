package com.inet.report.list;

/**
 * A hashtable with char key and char values.
 * Restrictions: maxLoad>=0.01, maxLoad<=1, initialSize>0, all values are not Character.MAX_VALUE.
 * @see java.util.Hashtable
 */
public final class CharCharMap {

    /**
     * Character.MAX_VALUE marks an empty slot and this marks a removed one. A stored value equal
     * to either reads as empty or removed.
     */
    private final static char TOMBSTONE = Character.MAX_VALUE-1;

    char[] keys;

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
    char[] values;

    /**
     * Create a new hashtable.
     */
    public CharCharMap() {
        this( 15, 0.75f );
    }

    /**
     * Create a new hashtable.
     * @param initialSize the initial size of the hashtable.
     * @param maxLoad the maximum loadFactor allowed before growing (0.01<=maxLoad<=1).
     */
    private CharCharMap( int initialSize, float maxLoad ) {
        if( maxLoad < 0.01f || maxLoad > 1f ) {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits gives a length of at least 15. For example, 15 stays 15.
        initialSize = initialSize | 15; // make it at least 15
        keys = new char[initialSize];
        values = new char[initialSize];
        // New char arrays hold 0, which is a normal value, so every slot must be marked empty
        // first.
        fillEmpty();
        this.loadFactor = maxLoad;
    }

    private void fillEmpty() {
        if( values != null ) {
            for( int i = 0; i < values.length; i++ ) {
                values[i] = Character.MAX_VALUE;
            }
        }
    }

    /**
     * Puts all given entries into this map.
     */
    private final void rehash( char[] oldKeys, char[] oldValues ) {
        for( int i = 0; i < oldKeys.length; i++ ) {
            char key = oldKeys[i];
            char value;
            // Only live entries are reinserted; empty and removed slots are skipped.
            if( (value = oldValues[i]) != Character.MAX_VALUE && value != TOMBSTONE ) {
                put( key, value );
            }
        }
    }

    /**
     * Get the value for the key.
     * @param key the key
     * @return value get
     */
    final public char get( char key ) {
        // Character.MAX_VALUE means "absent" for every way this method can miss.
        if( key < minKey || key > maxKey ) {
            return Character.MAX_VALUE;
        }
        int start = key % keys.length;
        for( int i = 0, pos = start; i < keys.length; i++, pos = (pos + 1) % keys.length ) {
            char value;
            // An empty slot ends the chain, because put would have placed the key here.
            if( (value = values[pos]) == Character.MAX_VALUE ) {
                return Character.MAX_VALUE;
            }
            if( keys[pos] == key ) {
                if( value == TOMBSTONE ) {
                    return Character.MAX_VALUE;
                }
                return value;
            }
        }
        return Character.MAX_VALUE;
    
    }

    /**
     * Insert a new value.
     * @param key the key
     * @param value the not negative value
     * @return the old value or Character.MAX_VALUE
     */
    final public int put( char key, char value ) {
        if( value < 0 ) {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // Grows before inserting once count reaches loadFactor * length. With 15 slots and 0.75
        // the limit is 11.
        if( count >= (int)(loadFactor * keys.length) ) {
            grow();
        }
        // Computed after grow because the hash depends on the current array length.
        int start = key % keys.length;
        if( key < minKey ) {
            if( key < 0 ) {
                throw new IllegalArgumentException( "negative keys are not allowed: " + key );
            }
            minKey = key;
        }
        if( key > maxKey ) {
            maxKey = key;
        }
        for( int i = 0, pos = start; i < keys.length; i++, pos = (pos + 1) % keys.length ) {
            char v;
            // The first empty or removed slot on the chain takes the new entry.
            if( (v = values[pos]) == Character.MAX_VALUE || v == TOMBSTONE ) {
                keys[pos] = key;
                values[pos] = value;
                count++;
                return Character.MAX_VALUE;
            }
            if( keys[pos] == key ) {
                int oldValue = v;
                values[pos] = value;
                return oldValue;
            }
        }
        // Reached only if every slot holds a live entry, which the load check above is meant to
        // prevent.
        throw new InternalError();
    }

    /**
     * Returns true if this Map contains the specified key.
     * @param     key   possible key
     * @return    <code>true</code> if and only if the specified object
     *             is a key in this Map.
     */
    final public boolean containsKey( char key ) {
        // Depends on Character.MAX_VALUE never being stored as a value.
        return get( key ) != Character.MAX_VALUE;
    }

    private final void grow() {
        char[] oldKeys = keys;
        char[] oldValues = values;
        // Example: 15 slots become 31, and 31 become 63.
        int newCapacity = ((keys.length * 2) | 15); // make it at least 15
        // Reset because put in rehash counts each live entry again.
        count = 0;
        keys = new char[newCapacity];
        values = new char[newCapacity];
        // The new values array must be marked empty before rehash, or its zeros would read as
        // occupied slots.
        fillEmpty();
        rehash( oldKeys, oldValues );
    }

    /**
     * @see java.lang.Object#toString()
     */
    final public String toString() {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        buffer.append( "[" );
        for( int pos = 0; pos < values.length; pos++ ) {
            char v;
            if( (v = values[pos]) != Character.MAX_VALUE && v != TOMBSTONE ) {
                if( first ) {
                    first = false;
                } else {
                    buffer.append( ",\n" );
                }
                char k = keys[pos];
                // The key is printed as a character and the value as its number.
                buffer.append( k ).append( '=' ).append( (int)v );
            }
        }
        buffer.append( "]" );
        return buffer.toString();
    
    }

    /**
     * Returns the count of inserted elements.
     * @return the size of this Map
     */
    final public int size() {
        return count;
    }
}
