package com.inet.font;

import java.awt.Font;

/**
 * Font Constants
 *
 */
public interface FontConstants
{
    /**
     * twips per Pixel in 100%
     */
    int TWIPS_PER_PIXEL = 15;


    /**
     * mono logical font name
     */
    String FONT_MONO = "MONOSPACED";

    /**
     * serif logical font name
     */
    String FONT_SERIF = "SERIF";

    /**
     * sans serif logical font name
     */
    String FONT_SANSSERIF = "SANSSERIF";

    /**
     * serif logical font id
     */
    int FONT_SERIF_ID = 0;

    /**
     * sans logical font id
     */
    int FONT_SANSSERIF_ID = 1;

    /**
     * mono logical font id
     */
    int FONT_MONO_ID = 2;


    /**
     * logical font names
     */
    String[] LOGICAL_FONT_NAMES = {FONT_SERIF, FONT_SANSSERIF, FONT_MONO};

    /**
     * Style aliases for the java.awt.Font constants; bold and italic combine as a bit mask.
     */
    static int FONT_STYLE_REGULAR = Font.PLAIN;

    static int FONT_STYLE_BOLD = Font.BOLD;

    static int FONT_STYLE_ITALIC = Font.ITALIC;

    static int FONT_STYLE_BOLD_ITALIC = Font.BOLD | Font.ITALIC;

    /**
     * EUDC Font filename etc.
     */
    String EUDC = "EUDC";



}
