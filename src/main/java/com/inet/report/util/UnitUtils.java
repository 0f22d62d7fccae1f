package com.inet.report.util;

/**
 * Methods to convert between different units.
 *
 */
public class UnitUtils
{
    /**
     * Convert points to twips
     * 
     * @param points points
     * @return the value in twips
     */
    public static int pointsToTwips( double points )
    {
        // One point is 20 twips; the cast truncates, so 1.26 points gives 25.
        return (int)( points * 20.0 );
    }

    /**
     * Convert pixel to twips
     * 
     * @param pixel pixel
     * @return the value in twips
     */
    public static int pixelToTwips( double pixel )
    {
        // Assumes 96 dpi, so one pixel is 15 twips; 10 pixels give 150 twips.
        return (int)( pixel * 15.0 );
    }

    /**
     * Convert twips to points
     * 
     * @param twips twips
     * @return the value in points
     */
    public static double twipsToPoints( int twips )
    {
        return twips / 20.0;
    }

    /**
     * Convert twips to pixel
     * 
     * @param twips twips
     * @return the value in pixel
     */
    public static double twipsToPixels( int twips )
    {
        // Inverse of pixelToTwips: 150 twips give 10.0 pixels.
        return twips / 15.0;
    }

}
