package com.inet.report.renderer.html;

/**
 * A static utility class for converting between the various units used by the renderer.
 */
public class UnitConversion
{
    
    final static byte[] pxBytes = "px".getBytes();
    
    static float scale = 0.3f;
    
    /**
     * Rounds a twip value to a whole pixel but keeps twips, for example 20 twips give 1.33 px,
     * rounded to 1, returned as 15.
     */
    static int snapToPixelGrid( int value )
    {
        float px = (float)value / 15.0f; // convert in pixel
        px = Math.round( px );
        return (int)px * 15; // stay in twip units
    }
    
    /**
     * Converts a value in twips to a value in pixels (15 twips per pixel), rounded to the nearest pixel.
     */
    static int twipsToPixels( int twips )
    {
        // For example 22 twips give 1.47 px, rounded to 1; 23 twips give 1.53 px, rounded to 2.
        float px = (float)twips / 15.0f; // convert in pixel
        return Math.round( px );
    }
}
