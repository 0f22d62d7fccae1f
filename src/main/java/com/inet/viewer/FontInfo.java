package com.inet.viewer;

import java.awt.Font;

/**
 * Holds the data of a loaded font.
 */
public class FontInfo
{
    /**
     * id of font
     */
    int id;

    /**
     * font ascent
     */
    int ascent;

    /**
     * font instance
     */
    Font font;
}
