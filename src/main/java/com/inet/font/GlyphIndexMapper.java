package com.inet.font;

/**
 * Interface which provides methods for retrieving glyph indexes.
 */
public interface GlyphIndexMapper {
    
    /**
     * Returns a glyph index for a specified character.
     */
    public int glyphIndex(char unicodeChar);

}
