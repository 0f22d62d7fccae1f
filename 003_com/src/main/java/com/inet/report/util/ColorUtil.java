package com.inet.report.util;

import com.inet.report.RDC;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Transparency;

/**
 * This class provides static methods for manipulating Colors.
 *
 */
public class ColorUtil {

    /**
     * Gets the red value from a color.
     *
     * @param color The Color.
     * @return The red value.
     */
    public static int getRed( int color ) {
        // The int layout is 0x??BBGGRR: red is the low byte, green bits 8 to 15, blue bits 16 to
        // 23.
        return color & 255;
    }

    /**
     * Gets the blue value from a color.
     *
     * @param color The Color.
     * @return The blue value.
     */
    public static int getBlue( int color ) {
        // 255*256*256 is 0xFF0000, so 0x00123456 gives blue 0x12.
        return ( color & 255 * 256 * 256 ) >> 16;
    }

    /**
     * Gets the green value from a color.
     *
     * @param color The Color.
     * @return The green value.
     */
    public static int getGreen( int color ) {
        return ( color & 255 * 256 ) >> 8;
    }

    /**
     * Gets the alpha value from a color.
     *
     * @param color The Color.
     * @return The alpha value.
     */
    public static int getAlpha( int color ) {
        // Alpha is stored inverted in the top byte. A top byte of 0 gives ~0 = -1, and 256 + -1 =
        // 255, which is opaque.
        int a = ~( color >> 24 );
        if( a < 0 ) {
            a = 256 + a;
        }
        return a;
    }

    /**
     * Merges to colors using their alpha values.
     *
     * @param color1 The first color.
     * @param color2 The second color.
     * @return The merged color.
     */
    public static Color blend(Color color1, Color color2) {
        if (color1 == null) {
            color1 = new Color( 255, 255, 255);
        }
        // A missing or fully transparent overlay gives null, not the background; callers that
        // dereference the result must handle this.
        if (color2 == null || color2.getAlpha() == 0) {
            return null;
        }

        float alpha = color2.getAlpha() / 255.0f;

        // Each channel is truncated separately. With alpha 0.5, 255 and 0 give 127 + 0 = 127.
        int r = (int)(color1.getRed() * (1 - alpha)) + (int)(color2.getRed() * alpha);
        int g = (int)(color1.getGreen() * (1 - alpha)) + (int)(color2.getGreen() * alpha);
        int b = (int)(color1.getBlue() * (1 - alpha)) + (int)(color2.getBlue() * alpha);
        return new Color(r, g, b);
    }

    /**
     * Merges to colors using their alpha values.
     *
     * @param color1 The first color.
     * @param color2 The second color.
     * @return The merged color.
     */
    public static int blendCcColors(int color1, int color2) {
        return RDC.toCcColor(blend(RDC.toJavaColor(color1), RDC.toJavaColor(color2)));
    }

    /**
     * Converts a color to the same color with an alpha value of 127.
     *
     * @param ccColor the color
     * @return the translucent color
     */
    public static int toTranslucentCcColor(int ccColor) {
        // The alpha 127 passes through toCcColor, which handles the stored encoding.
        Color colJ = new Color(getRed(ccColor), getGreen(ccColor), getBlue(ccColor), 127);
        return RDC.toCcColor(colJ);
    }

    /**
     * Adjustes a Paint with an alpha value to a opaque paint with blending colors.
     *
     * @param colBkg The color of the background.
     * @param paint The Paint.
     * @return The blended Paint.
     */
    public static Paint adjustPaint(Color colBkg, Paint paint) {
        switch(paint.getTransparency()) {
            case Transparency.OPAQUE:
            case Transparency.BITMASK:
                return paint;
            default:
                if (paint instanceof Color) {
                    return blend(colBkg, (Color)paint);
                }
                if (paint instanceof GradientPaint) {
                    GradientPaint gradientPaint = (GradientPaint)paint;
                    Color color1 = blend(colBkg, gradientPaint.getColor1());
                    // blend returns null for a fully transparent color, which becomes white.
                    if (color1 == null) {
                        color1 = Color.WHITE;
                    }
                    Color color2 = blend(colBkg, gradientPaint.getColor2());
                    if (color2 == null) {
                        color2 = Color.WHITE;
                    }
                    return new GradientPaint(gradientPaint.getPoint1(), color1, gradientPaint.getPoint2(), color2);
                }
                return paint;
        }
    }
}
