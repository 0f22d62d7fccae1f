package com.inet.report.util;

/**
 * Helper class to convert from points and pixels to twips.
 *
 * Twip (short for "twentieth of a point") is a typographic measurement equal to 1/1440 of an inch.
 * This unit of length is often used in modern word processing programs and print layout programs.
 */
public class TwipsConverter {

    /**
     * Converts from points to twips. Twips is a unit used internally to represent the location of objects inside a
     * report. A twip equals 1/20th of a point.
     *
     * @param points the coordinate value in points
     * @return a coordinate in twips.
     * @see #toPointsFromTwips(int)
     */
    public static int toTwipsFromPoints( double points )
    {
        // Fractions are truncated toward zero, for example 1.99 points gives 39 twips, not 40.
        return (int)(points * CCConstants.TWIPS_PER_POINT);
    }

    /**
     * Converts from pixel to twips. Twips is a unit used internally to represent the location of objects inside a
     * report. A twip equals 1/15th of a pixel.
     *
     * @param pixel the coordinate value in pixel
     * @return a coordinate in twips.
     */
    public static int toTwipsFromPixel( double pixel )
    {
        // 2.5 pixels gives 37 twips; the fraction is truncated.
        return (int)(pixel * CCConstants.TWIPS_PER_PIXEL);
    }

    /**
     * Converts from twips to points. See {@link #toTwipsFromPoints(double)}.
     *
     * @param twips the coordinate value in twips
     * @return a coordinate in points.
     */
    public static double toPointsFromTwips( int twips )
    {
        // Floating division keeps the fraction, for example 30 twips gives 1.5 points.
        return (double)twips / CCConstants.TWIPS_PER_POINT;
    }
}
