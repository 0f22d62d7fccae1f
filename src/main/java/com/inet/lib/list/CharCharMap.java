package com.inet.lib.list;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Implements a fast hash map. The key and the value is char.
 * A max value of 65533 is allowed as value.
 */
public class CharCharMap {
    
    /** version of the current implementation */
    private final static long serialVersionUID = 1444595945391913849L;

    /** the null value */
    public static final char NULL_VAL = 0xFFFF;
    
    /** removed values are set to REMOVED to allow more look ups */
    private static final char REMOVED = NULL_VAL - 1;
    
    /** the keys stored in this map. */
    private char[] keys;
    
    /** the values stored in this map. */
    private char[] values;

    /** the current filling factor of the map */
    private float loadFactor;
    
    /** the smallest key */
    private int lowKey;
    
    /** the highest key */
    private int highKey;
    
    /** the numer of entries */
    private int count;


    /**
     * Constructs a new char char map with the default initial capacity.
     */
    public CharCharMap(){
        // Defaults to 15 slots, and the table grows once 11 entries are stored, because (int)(0.75
        // * 15) is 11.
        this( 15, 0.75f );
    }

    /**
     * Constructs a new char char map with the specified initial capacity
     * and the specified load factor.
     *
     * @param initialSize the initial number of buckets, this capacity is exact
     * @param maxLoad     the load factor of the CharCharMap, must between 0.01 and 1.00
     */
    public CharCharMap( int initialSize, float maxLoad ){
        if( maxLoad < 0.01f || maxLoad > 1.00f ){
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize <= 0 ){
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits makes the length odd and at least 15. For example, 1 becomes
        // 15, 16 becomes 31 and 40 becomes 47.
        initialSize |= 15;
        keys = new char[initialSize];
        values = new char[initialSize];
        // Slots are marked empty by NULL_VAL in values, not by the key. This fill must follow the
        // allocation because a fresh char array is all zeros, and zero is a valid value.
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
    private final void putEntries( char[] newKeys, char[] values ){
        // put all entries from values
        for( int i = 0 ; i < newKeys.length ; i++ ){
            char key = newKeys[i];
            char value;
            // Only live entries are copied. Empty and REMOVED slots are dropped, so a rehash also
            // discards every tombstone.
            if( (value = values[i]) != NULL_VAL && value != REMOVED ){
                put( key, value );
            }
        }
    }

    /**
     * Clears the map of any entries.
     */
    public final void clear(){
        // Only values are reset. The stale keys stay behind but are never read, because every slot
        // now reads as empty.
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
    public final char get( char key ){
        // While the map is empty both bounds are 0. Any key above highKey, or below a lowKey
        // raised by remove, returns at once without probing.
        if( key < lowKey || key > highKey ){
            // check first if the searched value is within range to save some search
            return NULL_VAL;
        }
        
        // A char is never negative, so the start index always lies in 0..length-1.
        int index = key % keys.length;
        int len = keys.length;

        // len caps the probe at one full pass, so the search ends even if no slot is NULL_VAL.
        while( len > 0 ){
            // check all entries

            char currentValue;
            // A NULL_VAL slot ends the probe chain. REMOVED slots do not end it, so keys placed
            // after them stay reachable.
            if( (currentValue=values[index]) == NULL_VAL ){
                // key not found
                return NULL_VAL;
            }
            
            // A REMOVED slot still holds its old key. Finding the key there reports it as absent.
            if( keys[index] == key ){
                // the content was found required by key 
                return currentValue==REMOVED ? NULL_VAL : currentValue;
            }
            len--;
            // The probe wraps from the last slot back to slot 0.
            index = (index+1) % keys.length;
        }
        
        // not present, return null_val
        return NULL_VAL;
    }

    /**
     * Create an array of the given type of the values
     * starting with 0 end with the highest key.
     *
     * @param type the class of the array
     * @return the values as array. If all values are null then null is return.
     */
    public final char[] getArray( Class type ){
        return getArray( type, 0 );
    }

    /**
     * Create an array of the given type of the values from "low" to the highest key.
     *
     * @param type the class of the array
     * @param low start index
     * @return the values as array. If all values are null then null is return.
     */
    public final char[] getArray( Class type, int low ){
        return getArray( type, low, maxKey() );
    }

    /**
     * Create an array of the given type of the values from "low" to "high" included.
     *
     * @param type the class of the array
     * @param low start index
     * @param high last index
     * @return the values as array. If all values are null then null is return.
     */
    public final char[] getArray( Class type, int low, int high ){
        if( low > high ){
            throw new IllegalArgumentException( low+" > "+high );
        }
        // An empty map yields null, whatever low and high are.
        if( isEmpty() ){
            return null;
        }
        // type must be char.class, because any other class makes the cast to char[] fail. The
        // length covers both ends, so low 2 and high 5 give 4 elements.
        char[] array = (char[])Array.newInstance( type, high - low + 1 );
        int index = 0;
        for( int i = low ; i <= high ; i++ ){
            // Keys in the range that have no entry come back as NULL_VAL.
            array[index++] = get( (char) i );
        }
        return array;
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
    public final int put( char key, char value ){
        if( value<0 ){
            throw new IllegalArgumentException( "negative values are not allowed: "+value );
        }

        // The table grows before the insert once count reaches the threshold. With 15 slots at
        // 0.75 that is 11 entries, and the new size is 31.
        if( count >= (int)(loadFactor * keys.length) ){
            char[] keys = this.keys;
            char[] values = this.values;

            // realloc
            int newSize = (( keys.length << 1) | 15 );
            // count restarts at 0 because putEntries re-adds each live entry through put, which
            // counts it again.
            this.count = 0;
            this.keys = new char[newSize];
            this.values = new char[newSize];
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

        // search until last entry, then search next...
        while( len > 0 ){
            int i = index;
            index = (index+1) % keys.length;
            // this is the place to store current element:
            char currentValue;
            if( (currentValue=values[i]) == NULL_VAL || (currentValue == REMOVED && get( key ) == NULL_VAL) ){
                keys[i] = key;
                // A value must stay below REMOVED (65534). Storing NULL_VAL or REMOVED would make
                // the slot read as empty or removed.
                values[i] = value;
                count++;
                // we have set an entry -> the old value was not set, so return NULL_VAL
                return NULL_VAL;
            }
            if( keys[i] == key ){
                values[i] = value;
                // return old value or REMOVED_VALUE (we override an removed entry)
                return currentValue;
            }
            len--;
        }

        // Reached only when a full pass finds no free slot and no matching key.
        throw new IllegalStateException("put "+key+":"+value+" failed");
    }

    /**
     * Copy all the entries of another map.
     *
     * @param other the entries to be copied into this map
     */
    public void put( CharCharMap other ){
        // Only live entries of other are copied. Keys already present here take the value from
        // other.
        putEntries( other.keys, other.values );
    }

    /**
     * Removes a key from the map. The key and the value is removed from the map.
     *
     * @param key the key to remove
     * @return the last value stored or NULL_VAL if the map doesn't contain such a value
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
            index = (index + 1) % keys.length;

            // check the value
            
            char currentValue;
            if( (currentValue=values[i]) == NULL_VAL ){
                // we got NULL -> no more values
                return NULL_VAL;
            }

            if( keys[i] == key && currentValue != REMOVED ){
                // check if the next entry is NULL_VAL->then we can write NULL_VAL
                values[i] = values[index] == NULL_VAL ? NULL_VAL : REMOVED;
                count--;
                // The bounds are recomputed only when an extreme key leaves, and that takes a scan
                // over every slot.
                if( key == lowKey || key == highKey ){
                    // compute the new high and low index
                    if( count == 0 ){
                        // An emptied map resets its bounds to 0, the same as clear().
                        highKey = 0;
                        lowKey = 0;
                    } else {
                        boolean isFirst = true;
                        for( int j = 0 ; j < keys.length ; j++ ){
                            char keyValue = keys[j];
                            char valValue;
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
            // The key is appended as a character and the value as a number, e.g. "A=5".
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
        // Stream format: the float load factor, the int count, then count pairs of int key and int
        // value in slot order.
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
    public final void readExternal( ObjectInput in) throws IOException, ClassNotFoundException {
        this.loadFactor = in.readFloat();
        int count = in.readInt();
        // The size is chosen so the entries fit without growing. For example, 20 entries at 0.75
        // give (int)26.67 = 26, and 26 | 15 = 31, whose threshold is 23.
        int initialSize = ((int)(count / loadFactor)) | 15;
        keys = new char[initialSize];
        values = new char[initialSize];
        clearValues();
        for( int i=0 ; i<count ; i++ ){
            // keys and values are written as int by writeExternal
            int key = in.readInt();
            int value = in.readInt();
            // Keys and values were widened to int by writeExternal and are narrowed back to char
            // here.
            put( (char)key, (char)value );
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
        // This returns the internal array itself. Slots without a live value still hold stale
        // keys.
        return keys;
    }

    /**
     * Checks if the map contains a key.
     *
     * @param key the key that is checked
     * @return true if the map contains the key
     */
    public final boolean contains( char key ){
        // A value equal to NULL_VAL is indistinguishable from a missing key.
        return get(key) != NULL_VAL;
    }
}
