package com.inet.report.util;

import com.inet.report.RDC;

import java.awt.Color;

/**
 * Provide helping functions for CrystalColor manipulations
 */
public final class ColorUtils {

    /**
     * Extracts the blue value out of a CrystalColor in cc format
     * @param color the CrystalColor
     * @return the blue value within the range 0-255
     */
    public static int getBlue(int color) {
        return color & 0xFF;
    }

    /**
     * Extracts the red value out of a CrystalColor in cc format
     * @param color the CrystalColor
     * @return the red value within the range 0-255
     */
    public static int getRed(int color) {
        // Red sits in bits 16 to 23, green in bits 8 to 15 and blue in the low byte, e.g. 0x112233
        // gives red 0x11, green 0x22, blue 0x33.
        return (color & 0xFF0000) >> 16;
    }

    /**
     * Extracts the green value out of a CrystalColor in cc format
     * @param color the CrystalColor
     * @return the green value within the range 0-255
     */
    public static int getGreen(int color) {
        return (color & 0x00FF00) >> 8;
    }

    /**
     * Extracts the transparency value out of a colr in cc format
     * @param color the CrystalColor
     * @return the transparency value within the range 0-255
     */
    public static int getTransparency(int color) {
        // The top byte holds the inverse of alpha, so the result is 255 minus that byte: 0x00
        // gives 255 and 0xFF gives 0. The sign-extending shift can leave the complement negative,
        // hence the added 256.
        int alpha = ~(color >> 24);
        if (alpha < 0) {
            alpha += 256;
        }
        return alpha;
    }

    /**
     * A null background counts as white. A null or fully transparent foreground gives null. Each
     * channel is mixed linearly and each half is truncated on its own, e.g. black at alpha 128
     * over white gives 127 per channel.
     */
    private static Color blend(Color colorBG, Color color) {
        if (colorBG == null) {
            colorBG = new Color(255, 255, 255);
        }
        if (color == null || color.getAlpha() == 0) {
            return null;
        }
        float alpha = (float) color.getAlpha() / 255.0f;
        return new Color((int) (colorBG.getRed() * (1.0f - alpha)) + (int) (color.getRed() * alpha), (int) (colorBG.getGreen() * (1.0f - alpha)) + (int) (color.getGreen() * alpha), (int) (colorBG.getBlue() * (1.0f - alpha)) + (int) (color.getBlue() * alpha));
    }

    /**
     * Blend a CrystalColor with a background CrystalColor
     * @param ccColorBG the background color
     * @param ccColor the color with alpha
     * @return the CrystalColor that is the result between a color and its background
     */
    public static int blend(int ccColorBG, int ccColor) {
        return RDC.toCcColor(blend(RDC.toJavaColor(ccColorBG), RDC.toJavaColor(ccColor)));
    }

    /**
     * Generate a 50% transparent version of a CrystalColor (the RGB are the same, the alpha is 0.5)
     * @param opaqueColor the color
     * @return a styled version of the color
     */
    public static int toHalfTransparent(int opaqueColor) {
        // An alpha of 127 out of 255 is used as half transparency.
        return RDC.toCcColor(new Color(getBlue(opaqueColor), getGreen(opaqueColor), getRed(opaqueColor), 127));
    }
}
