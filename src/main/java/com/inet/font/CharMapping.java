package com.inet.font;

import com.inet.lib.list.IntCharMap;

/**
 * Map characters between source and target. Either a map with 16 bit source characters or a map with int source
 * code points is used.
 */
public class CharMapping
{
    /**
     * map for 16 bit source characters
     */
    private com.inet.lib.list.CharCharMap narrowMap;

    /**
     * map for source code points
     */
    private IntCharMap wideMap;

    /**
     * create a mapping instance with a map for 16 bit source characters.
     */
    public CharMapping()
    {
        this( false );
    }

    /**
     * create a mapping instance to optimize the map storage.
     * 
     * @param needsMap true if source code points beyond 16 bit must be supported
     */
    public CharMapping( boolean needsMap )
    {
        // Exactly one of the two maps is created; lookup and addMapping pick the branch based on
        // which map is non-null.
        if( needsMap )
        {
            wideMap = new IntCharMap();
        }
        else
        {
            narrowMap = new com.inet.lib.list.CharCharMap();
        }
    }

    /**
     * add a mapping. The src value can exceed 0xFFFF only if the code point map is used.
     * 
     * @param src source codePoint.
     * @param dest target codePoint.
     */
    public void addMapping( int src, int dest )
    {
        if( wideMap != null )
        {
            // Only the target is narrowed to 16 bits; a dest above 0xFFFF loses its high bits in
            // both branches.
            wideMap.put( src, (char)dest );
        }
        else
        {
            // The cast drops the high bits of src, so in narrow mode a code point like 0x1F600 is
            // stored under 0xF600.
            narrowMap.put( (char)src, (char)dest );
        }
    }

    /**
     * Lookup up a character in the mapping.
     * 
     * @param ch input character
     * @return the mapped character
     */
    public char lookup( char ch )
    {
        if( narrowMap != null )
        {
            return narrowMap.get( ch );
        }
        return wideMap.get( ch );
    }

    /**
     * Lookup a codepoint in the mapping.
     * 
     * @param codePoint codePoint to look up
     * @return the mapped codepoint or 0xFFFF if the codePoint can not be stored in the 16 bit map
     */
    public char lookupCodePoint(int codePoint)
    {
        if (narrowMap != null)
        {
            // Code points beyond the BMP cannot be keys in the narrow map and yield 0xFFFF instead
            // of being truncated to a wrong key.
            if (codePoint < 0x10000)
                return narrowMap.get((char) codePoint);
            else
                return 0xFFFF;
        }
        return wideMap.get(codePoint);
    }
}
