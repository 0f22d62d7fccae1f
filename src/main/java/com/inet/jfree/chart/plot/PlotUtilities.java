package com.inet.jfree.chart.plot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

/**
 * Shading helpers of the chart library: the 3D chart items draw the sides of a bar in brighter and
 * darker variants of the series paint, so that the faces stand out from each other. A
 * {@link Color} is shaded directly, a {@link GradientPaint} gets both of its colors shaded; any
 * other paint (for example a texture) is returned as it is.
 */
public class PlotUtilities {

    /**
     * Factor of the strong shading; the same as {@link Color#darker()} uses.
     */
    private static final double STRONG = 0.7;

    /**
     * Factor of the weak shading, half way between no change and the strong shading.
     */
    private static final double WEAK = 0.85;

    /**
     * Only static methods.
     */
    private PlotUtilities() {
    }

    /**
     * Returns a darker variant of the paint.
     * @param paint the paint, may be null
     * @return the darker paint, or the paint itself if it can not be shaded
     */
    public static Paint getDarker( Paint paint ) {
        return shade( paint, STRONG, false );
    }

    /**
     * Returns a brighter variant of the paint.
     * @param paint the paint, may be null
     * @return the brighter paint, or the paint itself if it can not be shaded
     */
    public static Paint getBrighter( Paint paint ) {
        return shade( paint, STRONG, true );
    }

    /**
     * Returns a slightly darker variant of the paint, between the paint and {@link #getDarker(Paint)}.
     * @param paint the paint, may be null
     * @return the darker paint, or the paint itself if it can not be shaded
     */
    public static Paint getLessDarker( Paint paint ) {
        return shade( paint, WEAK, false );
    }

    /**
     * Returns a slightly brighter variant of the paint, between the paint and {@link #getBrighter(Paint)}.
     * @param paint the paint, may be null
     * @return the brighter paint, or the paint itself if it can not be shaded
     */
    public static Paint getLessBrighter( Paint paint ) {
        return shade( paint, WEAK, true );
    }

    /**
     * Shades a color or both colors of a gradient.
     * @param paint the paint
     * @param factor the shading factor, less than 1
     * @param brighter true to make it brighter, false to make it darker
     * @return the shaded paint
     */
    private static Paint shade( Paint paint, double factor, boolean brighter ) {
        if( paint instanceof Color ) {
            return shade( (Color)paint, factor, brighter );
        }
        if( paint instanceof GradientPaint ) {
            GradientPaint gradient = (GradientPaint)paint;
            return new GradientPaint( gradient.getPoint1(), shade( gradient.getColor1(), factor, brighter ), gradient.getPoint2(),
                                      shade( gradient.getColor2(), factor, brighter ), gradient.isCyclic() );
        }
        return paint;
    }

    /**
     * Shades a color and keeps its alpha value.
     * @param color the color
     * @param factor the shading factor, less than 1
     * @param brighter true to make it brighter, false to make it darker
     * @return the shaded color
     */
    private static Color shade( Color color, double factor, boolean brighter ) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        if( brighter ) {
            // like Color.brighter: black gets a grey, small components are raised to a minimum first
            int min = (int)(1.0 / (1.0 - factor));
            if( r == 0 && g == 0 && b == 0 ) {
                return new Color( min, min, min, color.getAlpha() );
            }
            r = r > 0 && r < min ? min : r;
            g = g > 0 && g < min ? min : g;
            b = b > 0 && b < min ? min : b;
            return new Color( Math.min( (int)(r / factor), 255 ), Math.min( (int)(g / factor), 255 ), Math.min( (int)(b / factor), 255 ),
                              color.getAlpha() );
        }
        return new Color( (int)(r * factor), (int)(g * factor), (int)(b * factor), color.getAlpha() );
    }
}
