package com.inet.report.util;

/**
 * A util to convert units.
 */
public class UnitConverter {

    /**
     * Convert points to twips
     * @param pt points
     * @return twips
     */
    public static int pointsToTwips( double pt )
    {
        // 20 twips per point, truncated toward zero: 10.99 pt gives 219.
        return (int)( pt * 20 );
    }

    /**
     * Convert pixels to twips
     * @param px pixels
     * @return twips
     */
    public static int pixelsToTwips( double px )
    {
        // 15 twips per pixel, which holds at 96 DPI: 1 px = 0.75 pt = 15 twips.
        return (int)( px * 15 );
    }

    /**
     * Convert twips to points
     * @param twips twips
     * @return points
     */
    public static double twipsToPoints( int twips )
    {
        return twips / 20.0;
    }

}
