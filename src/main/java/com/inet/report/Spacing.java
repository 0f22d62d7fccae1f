package com.inet.report;

/**
 * Spacing calculation of elements depending on border and shading styles.
 */
public class Spacing
{
    /**
     * computes the spacing
     *
     * @param borderStyle the border style
     * @param shading flag: has shading?
     * @return spacing amount
     */
    public static int computeSpacing( int borderStyle, boolean shading )
    {
        // E.g. border 2 with shading: 35 + 10 + 40 + 75 = 160; shading without border: 15 + 10 +
        // 75 = 100; neither gives 0.
        int spacing = 0;
        if( borderStyle != 0 )
        {
            spacing += 35;
        }
        if( ( borderStyle == 0 ) && ( shading == true ) )
        {
            spacing += 15;
        }
        if( spacing > 0 )
        {
            spacing += 20 / 2;
        }
        if( borderStyle == 2 )
        {
            spacing += 20 * 2;
        }
        if( shading == true )
        {
            spacing += 75;
        }
        return spacing;
    }
}
