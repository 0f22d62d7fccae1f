package com.inet.report.config.font;

import com.inet.lib.list.CharCharMap;

/**
 * CharGlyphMap is helper class to save encoding map in optimize way.
 * 
 *
 */
public class CharGlyphMap {
    
    /**
     * Null value for character.
     */
    public static final char  NULL_GLYPH   = (char)-1;//0x0FFFF
    /**
     * Same value as NULL_GLYPH (0xFFFF), so one sentinel serves for both keys and values.
     */
    public static final char  NULL_CHAR   = (char)-1;//0x0FFFF
    public static final int   NULL_VAL_INT = -1;
    
    private CharCharMap shortMap;
    
    /**
     * Create CharGlyphMap
     */
    public CharGlyphMap() {
        shortMap = new CharCharMap();
    }
    
    /**
     * Add new key-value to map
     * 
     * @param key the key, truncated to a char
     * @param value the value, truncated to a char
     */
    public void put(int key, int value ) {
        // Keys and values above 0xFFFF lose their high bits. For example, 0x10041 becomes 0x0041
        // and overwrites any existing entry for that key.
        shortMap.put((char)key, (char) value);
    }
    
    /**
     * Get value for the key from map
     * 
     * @param key the key
     * @return the mapped value
     */
    public char get(char key) {
        return shortMap.get(key);
    }
    
    /**
     * Get value for the key from map
     * 
     * @param key the key, truncated to a char
     * @return the mapped value
     */
    public char get( int key ) {
        // The same truncation applies on lookup, so 0x10041 reads the entry stored for 0x0041.
        return shortMap.get((char) key);
    }
    
    /**
     * Get all key in map
     * 
     * @return all keys of the map
     */
    public char[] getKeys() {
        return shortMap.getKeys();
    }
}
