package com.inet.font;

/**
 * This class provides data about the font.
 *
 */
public interface CharMetricsProvider 
{

    /**
     * get width of character
     * @param c char
     * @return width in units per em
     */
    public int getWidth( char c );
}
