package com.inet.report.layout;

/**
 * A font character set and name pair.
 *
 */

public class RTFFontProp {

    private String name;   // font name
    private int    fcharset; // font character set

    /**
     * Only code in this package can create or read these pairs.
     */
    RTFFontProp( String fontName, int charSet )
    {
        name = fontName;
        fcharset = charSet;
    }

    String getFontName()
    {
        return name;
    }

    int getFCharSet()
    {
        return fcharset;
    }

}
