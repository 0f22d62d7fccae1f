package com.inet.lib.list;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * An object that cache the codepage results for {@link String#getBytes()} for char values.
 * The results is hold in a simple hash map.
 */
public class CharEncoding implements Serializable {

    /** version of this implementation. */
    private final static long serialVersionUID = -2334712454769768889L;

    /** the keys stored in this map. */
    private char[] keys;
    
    /** the values stored in this map. */
    private byte[][] values;

    /** the number of current entries */
    private int count;
    
    /** the codepage used for this cache */
    private final String codepage;


    /**
     * Create a new instance of CharEncoding for the given codepage.
     * 
     * @param codepage the codepage of the new instance
     * @throws UnsupportedEncodingException if the codepage is not supported
     */
    public CharEncoding( String codepage ) throws UnsupportedEncodingException{
        // Starts at 63 slots and grows once 47 encodings are cached, because (int)(0.75 * 63) is
        // 47.
        this.keys = new char[63];
        this.values = new byte[63][];
        this.codepage = codepage;
        // The space character is encoded here, so an unknown codepage throws from the constructor
        // instead of in get.
        putBytes( ' ', " ".getBytes( codepage ) );
    }


    /**
     * Get the result for "new String( new char[]{key} ).getBytes(codepage)"
     *
     * @param key the key
     * @return the results are null if the codepage is not supported
     */
    public final byte[] get( char key ){
        // get hash
        int index = key % keys.length;
        // search until last entry, then search next...
        int len = keys.length;
        // The key is compared before the slot is checked for emptiness. Entries are never removed,
        // so a null slot ends the chain.
        while( len > 0 ){
            // first check if current entry is empty = end reached and key not found
            byte[] bb = values[index];
            // now check the key:
            if( keys[index] == key ){
                // same key --> return value;
                return bb;
            }
            // On a miss the char is encoded once and cached, so later calls return the same array.
            if( bb == null ){
                // key not found
                String str = new String( new char[]{key} );
                // Any failure during encoding returns null, and nothing is cached for that char.
                try {
                    bb = str.getBytes( codepage );
                    putBytes( key, bb );
                    return bb;
                } catch( Throwable th ){
                    return null;
                }
            }
            len--;
            index = (index + 1) % keys.length;
        }
        // if we walk through we have not found the key
        return null;
    }


    /**
     * Stores an encoded string under key.
     *
     * @param key   key for value to be stored
     * @param value value to be stored
     */
    private final void putBytes( char key, byte[] value ){
        // The table grows at 75% fill. The new size is (63 << 1) | 15 = 127.
        if( count >= (int)(0.75f * keys.length) ){
            char[] keys = this.keys;
            byte[][] values = this.values;

            // realloc
            int newSize = (( keys.length << 1) | 15 );
            this.count = 0;
            this.keys = new char[newSize];
            this.values = new byte[newSize][];
            // There are no removals, so every non-null slot is a live entry that must move to the
            // new table.
            for( int i = 0 ; i < keys.length ; i++ ){
                char k = keys[i];
                byte[] v;
                if( (v=values[i]) != null ){
                    putBytes( k, v );
                }
            }
        }
        
        // this.keys is used because the locals in the growth block shadow the fields.
        int index = key % this.keys.length;

        // search this hash:
        int len = this.keys.length;
        while( len > 0 ){
            // first check if the slot where we want to store the entry is free
            byte[] v = this.values[index];
            // No check for an existing key is made. Callers store a key only after get missed it.
            if( v == null ){
                // we can add the entry
                this.keys[index] = key;
                this.values[index] = value;
                this.count++;
                break;
            }
            // continue to the next slot
            index = (index + 1) % this.keys.length;
            len--;
        }
    }


    /**
     * Gets the codepage of this object.
     * @return the codepage
     */
    public final String getCodepage(){
        return codepage;
    }
}
