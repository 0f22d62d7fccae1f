package com.inet.report.util;

/**
 * The UnitConverter class is used to convert the different measurement units within the Report Engine.
 * It is not meant to setup instances, but to be used as static utility class.
 *
 * Two most implemented standards of measurement within our in- and output IO are
 * Points and Twips. Twip is the short for twentieth of an point. Whereby
 * Point more less is 1/72 inch. Of course there are some readers and writers in
 * which our default measurement Pixel are used as well. Pixel values are calculated
 * from a given randomly scaled resolution, therefore the conversion to Pixels
 * is not implemented in this class at the moment.
 */
public class UnitConverter
{

    /**
     * Converts a given point value into twip.
     *
     * @param value
     *            the value in point.
     * @return the conversion result in twip.
     */
    public static int pointsToTwips(final double value)
    {
        // 1 Point == 20 Twip
        return (int)(value * 20);
    }

    /**
     * Converts a given pixel value into twip. Calculations are done with standard resolution of 96 dpi.
     *
     * @param value
     *            the value in pixels.
     * @return the conversion result in twip.
     */
    public static int pixelsToTwips(final double value)
    {
        // Pixel == 1/96 Inch
        // 1 Inch == 1440 Twip
        return (int)(value * 15);
    }

    /**
     * Converts a given twip value into points.
     *
     * @param value
     *            the value in twip.
     * @return the conversion result in points.
     */
    public static double twipsToPoints(final int value)
    {
        // 1 Point == 20 Twip
        return (double)value / 20;
    }
}
