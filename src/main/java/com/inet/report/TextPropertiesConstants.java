package com.inet.report;

/**
 * 
 * Constants for text properties.
 *
 */
public interface TextPropertiesConstants {

    /**
     * Text will not rotate, will be written from left to right.
     */
    int ROTATE_0 = 0;

    /**
     * Text will rotated from bottom to top
     */
    int ROTATE_90 = 90;

    /**
     * Text will rotated from right to left
     */
    int ROTATE_180 = 180;

    /**
     * Text will rotated from top to bottom
     */
    int ROTATE_270 = 270;

    /**
     * No glyph orientation. The glyphs will not rotate.
     */
    int GLYPH_DEFAULT = 0;

    /**
     * The glyph for the given character will rotate, so the may read from top
     * to bottom like a top with his right side aligned to the right of the page
     */
    int GLYPH_RIGHT = 1;

    /**
     * The glyph for the given character will rotate, so the may read from
     * bottom to top like a top with his left side aligned to the right of the
     * page
     */
    int GLYPH_LEFT = 2;

    /**
     * The glyph for the given character will rotate, so the may read from left
     * to right like a standing men with the right arm above his head.
     */
    int GLYPH_DOWN = 3;

    /**
     * The glyph for the given character will rotate, so the may read right to
     * left like a standing men with the left arm above his head.
     */
    int GLYPH_UP = 4;

}
