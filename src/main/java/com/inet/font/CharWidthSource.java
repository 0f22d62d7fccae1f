package com.inet.font;

/**
 * Glyph width source for absolute glyph extents
 * 
 */
public interface CharWidthSource
{

    /**
     * Get the width of a glyph.
     * 
     * @param charCode to get information for
     * 
     * @return advance width for char
     */
    int getWidth2( char charCode );

}
