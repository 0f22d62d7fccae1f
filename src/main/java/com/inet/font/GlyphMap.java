package com.inet.font;

import com.inet.lib.list.CharCharMap;

/**
 * Map a char to a glyph. 
 */
public class GlyphMap 
{
    private CharCharMap map = new CharCharMap();
    
    /**
     * Put a char with a glyph.
     * @param c The character.
     * @param glyph The glyph index.
     */
    public void put(int c, int glyph)
    {
        // Both values are cut down to 16 bits. A code point above 0xFFFF or a glyph index above
        // 65535 wraps around. Example: 0x1F600 is stored under 0xF600.
        map.put( (char)c, (char)glyph);
    }
    
    /**
     * Get the glyph for the given char.
     * @param c The character.
     * @return The glyph index.
     */
    public char get(char c)
    {
        return map.get( c );
    }
    
    /**
     * Get the glyph for the given char.
     * @param c The character.
     * @return The glyph index.
     */
    public char get(int c)
    {
        // The int is cut down to char, so this reads the same slot that put used for that code
        // point.
        return map.get( (char)c );
    }
}
