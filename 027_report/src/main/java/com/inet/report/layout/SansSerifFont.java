package com.inet.report.layout;

/**
 * Sansserif font descriptor
 * 
 */
public final class SansSerifFont extends TwipMetrics
{

    /**
     * Creates a new instance of SansSerifFont
     * 
     * 
     * @param name font name
     * @param size font size
     * @param style font style
     */
    public SansSerifFont( String name, int size, int style )
    {
        // The numeric metrics are passed unchanged to TwipMetrics.
        super( name, size, style, 833, 301, 0, 1134 );
    }

    /**
     * Returns the width of the char.
     * 
     * 
     * @param ch the char
     * @return the width of the char, 0 for control characters
     */
    public final int getCharWidth( char ch )
    {
        if( ch < 32 )
        {
            return 0;
        }
        // Every printable char is given six tenths of the size, rounded; for example a size of 240
        // gives (1440+5)/10 = 144.
        return ( 6 * getSize() + 5 ) / 10;
    }
}
