package com.inet.lib.list;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Implements a fast hash map. The key is char and the value is int.
 * Only non-negative values are allowed as value.
 */
public class CharIntMap {

    /** version of this implementation. */
    private final static long serialVersionUID = 1444595945391913849L;

    /** The null value of the map. */
    public static final int NULL_VAL = -1;
    
    /** Removed values are set to REMOVED to allow more look ups. */
    private static final int REMOVED = NULL_VAL - 1;

    /** the keys stored in this map. */
    private char[] keys;
    
    /** the values stored in this map. */
    private int[] values;

    /** the current filling factor of the map. */
    private float loadFactor;

    /** the smallest key. */
    private int lowKey;
    
    /** the highest key. */
    private int highKey;

    /** the number of content. */
    private int count;


    /**
     * Constructs a new char int map with the default initial capacity.
     */
    public CharIntMap(){
        // Defaults to 15 slots, and the table grows once 11 entries are stored.
        this( 15, 0.75f );
    }


    /**
     * Constructs a new char int map with the specified initial capacity
     * and the specified load factor.
     *
     * @param initialSize the initial number of buckets, this capacity is exact
     * @param maxLoad     the load factor of the CharIntMap, must between 0.01 and 1.00
     */
    public CharIntMap( int initialSize, float maxLoad ){
        if( maxLoad < 0.01f || maxLoad > 1.00f ){
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize <= 0 ){
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // The length is forced odd and at least 15. For example, 16 becomes 31.
        initialSize |= 15;
        keys = new char[initialSize];
        values = new int[initialSize];
        // -1 marks an empty slot. It must be written because a new int array is all zeros, and 0
        // is a valid value.
        clearValues();
        loadFactor = maxLoad;
    }


    /**
     * Clears the map of any entries.
     */
    private void clearValues(){
        if( values != null ){
            for( int i = 0 ; i < values.length ; i++ ){
                values[i] = NULL_VAL;
            }
        }
    }


    /**
     * Place all entries into this Map.
     *
     * @param newKeys the new keys
     * @param values  the values to be placed into this Map
     */
    private final void putEntries( char[] newKeys, int[] values ){
        // put all entries from values
        for( int i = 0 ; i < newKeys.length ; i++ ){
            char key = newKeys[i];
            int value;
            // Only live entries are rehashed, so REMOVED slots disappear on growth.
            if( (value = values[i]) != NULL_VAL && value != REMOVED ){
                put( key, value );
            }
        }
    }


    /**
     * Clears the map of any entries.
     */
    public final void clear(){
        // Keys are left stale. Every slot reads as empty because values is filled with NULL_VAL.
        Arrays.fill( values, NULL_VAL );
        highKey = 0;
        lowKey = 0;
        count = 0;
    }


    /**
     * Returns the value stored under key.
     *
     * @param key the key to search for
     * @return the value
     */
    public final int get( int key ){
        // Negative keys and keys above 65535 always fall outside the bounds and return NULL_VAL.
        if( key < lowKey || key > highKey ){
            // check first if the searched value is within range to save some search
            return NULL_VAL;
        }
        
        // The range check above ensures key is non-negative here, so the index is valid.
        int index = key % keys.length;
        int len = keys.length;

        while( len > 0 ){
            // check all entries

            int currentValue;
            // An empty slot ends the probe chain. REMOVED slots are skipped over.
            if( (currentValue=values[index]) == NULL_VAL ){
                // key not found
                return NULL_VAL;
            }
            
            // A REMOVED slot keeps its key, so a match there is reported as absent.
            if( keys[index] == key ){
                // the content was found required by key 
                return currentValue==REMOVED ? NULL_VAL : currentValue;
            }
            len--;
            index = (index+1) % keys.length;
        }
        
        // not present, return null_val
        return NULL_VAL;
    }


    /**
     * Create an array of the given type of the values starting with 0 end with the highest key.
     *
     * @param type the class of the array
     * @return the values as array. If all values are null then null is return.
     */
    public final int[] getArray( Class type ){
        return getArray( type, 0 );
    }

   /**
     * Create an array of the given type of the values from "low" to the highest key.
     *
     * @param type the class of the array
     * @param low  start index
     * @return the values as array. If all values are null then null is return.
     */
    public final int[] getArray( Class type, int low ){
        return getArray( type, low, maxKey() );
    }

    /**
     * Create an array of the given type of the values from "low" to "high" included.
     *
     * @param type the class of the array
     * @param low  start index
     * @param high last index
     * @return the values as array. If all values are null then null is returned.
     */
    public final int[] getArray( Class type, int low, int high ){
        if( low > high ){
            throw new IllegalArgumentException( low+" > "+high );
        }
        if( isEmpty() ){
            return null;
        }

        // type must be int.class, or the cast to int[] fails. low 0 and high 3 give 4 elements.
        int[] arr = (int[])Array.newInstance( type, high-low+1 );
        int j = 0;
        for( int i = low ; i <= high ; i++ ){
            // Keys with no entry fill their position with -1.
            arr[j++] = get( i );
        }
        return arr;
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
     * The highest stored Key.
     *
     * @return highest key
     */
    public final int maxKey(){
        return highKey;
    }


    /**
     * The lowest stored key.
     *
     * @return lowest key
     */
    public final int minKey(){
        return lowKey;
    }


    /**
     * Stores a value under key.
     *
     * @param key   key for value to be stored
     * @param value value to be stored
     * @return previous value
     */
    public final int put( char key, int value ){
        // Negative values are rejected because -1 and -2 mark empty and removed slots.
        if( value<0 ){
            throw new IllegalArgumentException( "negative values are not allowed: "+value );
        }

        // Growth happens before the insert at count >= (int)(loadFactor * length). For example, 15
        // slots at 0.75 grow at 11 entries, to 31 slots.
        if( count >= (int)(loadFactor * keys.length) ){
            char[] keys = this.keys;
            int[] values = this.values;

            // realloc
            int newSize = (( keys.length << 1) | 15 );
            // count restarts because putEntries re-adds the live entries through put.
            this.count = 0;
            this.keys = new char[newSize];
            this.values = new int[newSize];
            clearValues();
            
            // copy to new memory
            putEntries( keys, values );
        }
        
        // compute hash
        int index = key % keys.length;

        if( key < lowKey ){
            if( key<0 ){
                throw new IllegalArgumentException( "negative keys are not allowed: "+key );
            }
            lowKey = key;
        }
        if( key > highKey ){
            highKey = key;
        }

        // search this hash:
        int len = keys.length;
        int removedIndex = -1;

        // search until last entry, then search next...
        while( len > 0 ){
            int i = index;
            index = (index+1) % keys.length;
            // this is the place to store current element:
            int currentValue;
            // The first empty or REMOVED slot on the chain takes the new entry.
            if( (currentValue=values[i]) == NULL_VAL || currentValue == REMOVED ){
                if( currentValue == REMOVED && len > 1 ){
                    if( removedIndex < 0 ){
                        removedIndex = i;
                    }
                    len--;
                    continue;
                }
                if( removedIndex >= 0 ){
                    i = removedIndex;
                }
                keys[i] = key;
                values[i] = value;
                count++;
                // we have set an entry -> the old value was not set, so return -1
                return NULL_VAL;
            }
            if( keys[i] == key ){
                // The previous value of the key is returned.
                values[i] = value;
                // return old value
                return currentValue;
            }
            len--;
        }
        if( removedIndex >= 0 ){
            keys[removedIndex] = key;
            values[removedIndex] = value;
            count++;
            return NULL_VAL;
        }

        // Reached only when a full pass finds neither a free slot nor the key.
        throw new IllegalStateException();
    }


    /**
     * Copy all the entries of another map.
     *
     * @param other the entries to be copied into this map
     */
    public void put( CharIntMap other ){
        putEntries( other.keys, other.values );
    }


    /**
     * Removes a key from the map. The key and the value is removed from the map.
     *
     * @param key the key to remove
     * @return the last value stored or -1 if the map doesn't contain such a value
     */
    public final int remove( int key ){
        if( key < lowKey || key > highKey ){
            // check first if the searched value is within range to save some search
            return NULL_VAL;
        }
        // get hash
        int index = key % keys.length;
        int len = keys.length;
        // search until last entry, then search next...
        while( len > 0 ){
            int i = index;
            index = (index+1) % keys.length;

            // check the value
            
            int currentValue;
            if( (currentValue=values[i]) == NULL_VAL ){
                // we got NULL -> no more values
                return NULL_VAL;
            }

            if( keys[i] == key && currentValue != REMOVED ){
                // check if the next entry is NULL_VAL->then we can write NULL_VAL
                values[i] = values[index] == NULL_VAL ? NULL_VAL : REMOVED;
                count--;
                // Removing the lowest or highest key triggers a full scan to find the new bounds.
                if( key == lowKey || key == highKey ){
                    // compute the new high and low index
                    if( count == 0 ){
                        highKey = 0;
                        lowKey = 0;
                    } else {
                        boolean isFirst = true;
                        for( int j = 0 ; j < keys.length ; j++ ){
                            char keyValue = keys[j];
                            int valValue;
                            if( (valValue=values[j]) != NULL_VAL && valValue != REMOVED ){
                                if( isFirst ){
                                    highKey = keyValue;
                                    lowKey = keyValue;
                                    isFirst = false;
                                } else {
                                    if( keyValue < lowKey ){
                                        lowKey = keyValue;
                                    }
                                    if( keyValue > highKey ){
                                        highKey = keyValue;
                                    }
                                }
                            }
                        }
                    }
                }
                return currentValue==REMOVED ? NULL_VAL : currentValue;
            }
            len--;
        }
        // value not found
        return NULL_VAL;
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
            if( (value=values[i]) == NULL_VAL || value == REMOVED ){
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
        // Stream format: float load factor, int count, then int key and int value per live entry.
        out.writeFloat( loadFactor );
        out.writeInt( count );
        for( int i = 0 ; i < keys.length ; i++ ){
            char key = keys[i];
            int value;
            if( (value=values[i]) != NULL_VAL && value != REMOVED ){
                out.writeInt( key );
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
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        this.loadFactor = in.readFloat();
        int count = in.readInt();
        // 20 entries at 0.75 give 26 | 15 = 31 slots, which hold them without a rehash.
        int initialSize = ((int)(count / loadFactor)) | 15;
        keys = new char[initialSize];
        values = new int[initialSize];
        clearValues();
        for( int i=0 ; i<count ; i++ ){
            // keys are written as int by writeExternal
            int key = in.readInt();
            int value = in.readInt();
            // The value stays an int, so a negative value in the stream is rejected by put.
            put( (char)key, value );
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
        // This is the internal array, including stale keys of empty slots.
        return keys;
    }
}
