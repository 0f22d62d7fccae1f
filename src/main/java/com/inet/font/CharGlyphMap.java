package com.inet.font;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.IntCharMap;

/**
 * Map the char to a glyph index.
 */
public class CharGlyphMap
{

    /**
     * Special value for the NULL/missing glyph.
     */
    public static final char NULL_GLYPH = (char)0xFFFF;

    /**
     * Special value if the map not contains a char or char is illegal
     */
    public static final char NULL_CHAR = (char)0xFFFF;

    /**
     * The char that should be show if the char is missing
     */
    public static final char MISSING_CHAR = (char)0xFFFD;

    /**
     * The int counterpart of the NULL_CHAR sentinel.
     */
    public static final int NULL_VAL_INT = -1;

    /**
     * Exactly one of the two maps is non-null, as chosen by the constructor; every method branches
     * on which one it is.
     */
    private CharCharMap charMap;

    private IntCharMap longCharMap;

    /**
     * Create a new map.
     */
    public CharGlyphMap()
    {
        this( false );
    }

    /**
     * Create a new map.
     * 
     * @param longCharOrder true, if the font uses long chars
     */
    public CharGlyphMap( boolean longCharOrder )
    {
        // Long char order is needed when code points above 0xFFFF must be keys; a char key cannot
        // hold them.
        if( longCharOrder )
        {
            longCharMap = new IntCharMap();
        }
        else
        {
            charMap = new CharCharMap();
        }
    }

    /**
     * put char and glyph into map
     * 
     * @param c char
     * @param charInt glyph
     */
    public void put( int c, int charInt )
    {
        if( longCharMap != null )
        {
            // Glyph indexes are narrowed to char, so any value above 0xFFFF wraps; 0xFFFF itself
            // reads back as NULL_GLYPH.
            longCharMap.put( c, (char)charInt );
        }
        else
        {
            // In the char map the code point is also narrowed: 0x1F600 would be stored under
            // 0xF600, so supplementary chars need long char order.
            charMap.put( (char)c, (char)charInt );
        }
    }

    /**
     * get glyph for char
     * 
     * @param c char
     * @return glyph of char
     */
    public char get( char c )
    {
        if( charMap != null )
        {
            return charMap.get( c );
        }
        else
        {
            return longCharMap.get( c );
        }
    }

    /**
     * get glyph for char
     * 
     * @param c char
     * @return NULL_CHAR if the char is illegal, not in map or the glyph
     */
    public char get( int c )
    {
        if( charMap != null )
        {
            // Supplementary code points cannot be stored in the char map, so they are reported as
            // missing instead of being truncated onto a BMP key.
            if( c < 0x10000 )
            {
                return charMap.get( (char)c );
            }
            else
            {
                return NULL_CHAR;
            }
        }
        else
        {
            return longCharMap.get( c );
        }
    }

}
