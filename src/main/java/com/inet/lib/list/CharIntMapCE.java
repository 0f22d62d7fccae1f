package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Implements a fast hash map. The key is char and the value is int.
 * The null value could be choose better than -1.
 */
public class CharIntMapCE implements Externalizable {

    /** version of this implementation. */
    private final static long serialVersionUID = -3952263210728105416L;

    /** the keys stored in this map. */
    private char[] keys;
    
    /** the values stored in this map. */
    private int[] values;

    /** the number of current entries. */
    private int count;
    
    /** the null value. */
    private final int nullValue;


    /**
     * Constructs a new char int map with the default initial capacity.
     *
     * @param nullValue the null value
     */
    public CharIntMapCE( int nullValue ){
        // Defaults to 15 slots, and the table grows once 11 entries are stored.
        this( 15, nullValue );
    }


    /**
     * Constructs a new char int map with the specified initial capacity
     * and the specified null value.
     *
     * @param initialSize the initial number of buckets, this capacity is exact
     * @param nullValue   the null value
     */
    public CharIntMapCE( int initialSize, int nullValue ){
        if( initialSize <= 0 ){
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // The length is forced odd and at least 15. For example, 20 becomes 31.
        initialSize |= 15;
        this.keys = new char[initialSize];
        this.values = new int[initialSize];
        this.nullValue = nullValue;
        // nullValue marks an empty slot. Storing nullValue as a value makes that entry read as
        // absent.
        Arrays.fill( values, nullValue );
    }


    /**
     * Clears the map of any entries.
     */
    public final void clear(){
        count = 0;
        // Keys are zeroed too, so an empty slot holds key 0 together with nullValue.
        Arrays.fill( keys, (char)0 );
        Arrays.fill( values, nullValue );
    }


    /**
     * Returns the value stored under key.
     *
     * @param key the key to search for
     * @return the value
     */
    public final int get( int key ){
        // key must be non-negative, because a negative key gives a negative index.
        int len = keys.length;
        
        // get hash
        int index = key % len;
        while( len > 0 ){
            // A match on an empty slot still returns nullValue, so key 0 in an unused slot reads
            // as absent.
            if( keys[index] == key ){
                return values[index];
            }
            // if slot is empty, then key not found, return the null value
            if( values[index] == nullValue ){
                return nullValue;
            }
            index = (index+1) % keys.length;
            len--;
        }
        // not present
        return nullValue;
    }


    /**
     * Returns true if there are no keys and therefore also no values stored in this managed map.
     *
     * @return true if the size is 0.
     */
    public final boolean isEmpty(){
        return size() == 0;
    }


    /**
     * Stores a value under key.
     *
     * @param key   key for value to be stored
     * @param value value to be stored
     * @return previous value
     */
    public final int put( char key, int value ){
        // The table grows at 75% fill. For example, 15 slots grow at 11 entries, to 31 slots.
        if( count >= (int)(0.75f * keys.length) ){
            char[] keys = this.keys;
            int[] values = this.values;

            // realloc
            int capacity = ( keys.length << 1) | 15;
            this.keys = new char[capacity];
            this.values = new int[capacity];
            count = 0;
            Arrays.fill( this.values, nullValue );

            // add entries
            for( int i = 0 ; i < keys.length ; i++ ){
                int v = values[i];
                if( v != nullValue ){
                    // Re-inserting through put fits without further growth, because the new
                    // threshold exceeds the old count.
                    put( keys[i], v );
                }
            }
        }

        // get hash and search
        int index = key % this.keys.length;
        int len = this.keys.length;

        while( len > 0 ){
            // check if the slot where we want to store the entry is free
            int value2 = this.values[index];
            if( value2 == nullValue ){
                // we can add the entry
                this.keys[index] = key;
                this.values[index] = value;
                count++;
                return nullValue;
            }
            // Only an existing key is overwritten, and its previous value is returned.
            if( this.keys[index] == key ){
                this.values[index] = value;
                return value2;
            }
            index = (index+1) % this.keys.length;
            len--;
        }

        // Not expected, because growth keeps at least a quarter of the slots free.
        throw new IllegalStateException();
    }


    /**
     * Gets a string representation of this map.
     * @return a string representation
     */
    public final String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append( "[" );
        boolean addComma = true;
        for( int i = 0 ; i < keys.length ; i++ ){
            int value;
            if( (value=values[i]) == nullValue ){
                continue;
            }
            if( addComma ){
                addComma = false;
            } else {
                buf.append( ",\n" );
            }
            buf.append( keys[i] ).append( '=' ).append( value );
        }
        buf.append( "]" );
        return buf.toString();
    }


    /**
     * Writes this map to the output stream.
     * @param out the output stream
     * @exception IOException IO failed
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // Stream format: int count, then a char key and an int value per entry. The reader must be
        // built with the same nullValue.
        out.writeInt( count );
        for( int i = 0 ; i < keys.length ; i++ ){
            char key = keys[i];
            int value;
            if( (value=values[i]) != nullValue ){
                out.writeChar( key );
                out.writeInt( value );
            }
        }
    }


    /**
     * Reads this map from the input stream.
     * @param in the input stream
     * @exception IOException IO failed
     * @exception ClassNotFoundException never
     */
    public final void readExternal( ObjectInput in) throws IOException, ClassNotFoundException {
        int count = in.readInt();
        // 40 entries give (int)53.3 = 53, and 53 | 15 = 63 slots, which hold them without growing.
        int initialSize = ((int)(count / 0.75f)) | 15;
        keys = new char[initialSize];
        values = new int[initialSize];
        Arrays.fill( values, nullValue );
        for( int i=0 ; i<count ; i++ ){
            char key = in.readChar();
            int value = in.readInt();
            put( key, value );
        }
    }


    /**
     * Returns the number of keys and therefore values saved in the map.
     * @return number of keys
     */
    public final int size() {
        return count;
    }


    /**
     * Gets the internal array used as map.
     * @return the array
     */
    public final char[] getKeys(){
        return keys;
    }

    /**
     * Gets the internal array used as map. The null values are removed from the result.
     * @return the array
     */
    public final char[] getKeysArray(){
        char[] ret = new char[count];
        int j = 0;
        for( int i = 0 ; i < keys.length ; i++ ){
            // The check is by slot, so empty slots are skipped, and the bound check keeps ret
            // from overflowing.
            int value = values[i];
            if( value != nullValue ){
                if( j == count ){
                    throw new RuntimeException( "out of bounds "+j+" : "+count );
                }
                ret[j++] = keys[i];
            }
        }
        return ret;
    }
}
