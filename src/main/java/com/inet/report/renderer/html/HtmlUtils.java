package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.Adornment;

/**
 * The conversion constants assume 15 twips per pixel, which is 1440 twips per inch at 96 pixels
 * per inch.
 */
public class HtmlUtils {
    public static final int MIN_SECTION_HEIGHT_TWIPS = 15;

    public static final int NOT_DEFINED = -1;

    static final float TWIPS_PER_POINT = 20;

    static final float TWIPS_PER_PIXEL = 15;

    /**
     * 1440 twips per inch divided by 2.54 cm per inch, about 566.9 twips per cm.
     */
    static final float TWIPS_PER_CM = 1440 / 2.54f;

    static final int TWIPS_PER_PIXEL_INT = (int)TWIPS_PER_PIXEL;

    static final int ALIGN_DEFAULT = 0;

    static final int SHADOW_OFFSET_X_PX = 3;

    static final int SHADOW_OFFSET_Y_PX = 3;

    static final int BLUR_RADIUS_PX = 7;

    static final int SPREAD_RADIUS = -2;

    static final int SINGLE_BORDER_WIDTH = 1;

    static final int DOUBLE_BORDER_WIDTH = 3;

    static final byte[] PXL = "px".getBytes();

    public static final int HAIR_LINE_WIDTH_TWIPS = 15;

    static float HAIR_LINE_ALPHA = 0.3f;

    /**
     * round the twips to a whole pixel value
     *
     * @param twips the value in twips
     * @return the rounded value in twips
     */
    public static int round(int twips) {
        // Snaps the value to the nearest whole pixel and returns it in twips. For example, 20
        // gives 1.33, rounded to 1, which is 15. Likewise, 23 gives 1.53, rounded to 2, which is
        // 30.
        return Math.round(twips / TWIPS_PER_PIXEL) * 15;
    }



    /**
     * convert the twips to pixels with right rounding
     *
     * @param twips the value in twips
     * @return the value in pixels
     */
    public static int twipsToPixel(int twips) {
        // Rounds half up. For example, 1000 twips gives 66.67, which is 67 px.
        return Math.round(twips / TWIPS_PER_PIXEL);
    }

    /**
     * Returns the width that a border of the given style takes, see {@link HtmlStyledLayout#getBorderWidth(int, int)}.
     *
     * @param lineWidth the line width in twips
     * @param lineStyle the line style
     * @return the border width in twips
     */
    public static int getBorderWidth(int lineWidth, int lineStyle) {
        return HtmlStyledLayout.getBorderWidth(lineWidth, lineStyle);
    }

    /**
     * Maps the border styles and the shadow of the adornment back to the unrotated box, see
     * {@link HtmlStyledLayout#getAdornmentBeforeRotation(Adornment, int)}.
     *
     * @param adornment the adornment of the rotated box
     * @param rotation the rotation in degrees: 90, 180 or 270
     * @return the adornment of the unrotated box
     */
    public static Adornment getAdornmentBeforeRotation(Adornment adornment, int rotation) {
        return HtmlStyledLayout.getAdornmentBeforeRotation(adornment, rotation);
    }

    /**
     * Sets the padding of each side whose given pixel count is not zero; the other sides keep their padding.
     *
     * @param adornment the adornment to change
     * @param left the left padding in pixels
     * @param top the top padding in pixels
     * @param right the right padding in pixels
     * @param bottom the bottom padding in pixels
     */
    public static void setPaddingIfNotZero(Adornment adornment, int left, int top, int right, int bottom) {
        if (left != 0) {
            adornment.setLeftPadding(left * TWIPS_PER_PIXEL_INT);
        }
        if (top != 0) {
            adornment.setTopPadding(top * TWIPS_PER_PIXEL_INT);
        }
        if (right != 0) {
            adornment.setRightPadding(right * TWIPS_PER_PIXEL_INT);
        }
        if (bottom != 0) {
            adornment.setBottomPadding(bottom * TWIPS_PER_PIXEL_INT);
        }
    }

    /**
     * Limits the corner rounding of a box to its size, as {@link HtmlStyledLayout#drawBox} does.
     *
     * @param width the width of the box in twips
     * @param height the height of the box in twips
     * @param noRounding true if the box is drawn square, then the adornment stays as it is
     * @param adornment the adornment of the box
     * @return the adornment, a changed copy if the rounding was larger than the box
     */
    public static Adornment correctBoxRoundingIfNecessary(int width, int height, boolean noRounding, Adornment adornment) {
        if (noRounding) {
            return adornment;
        }
        int rw = adornment.getRoundingWidth();
        int rh = adornment.getRoundingHeight();
        boolean modified = false;
        if (rw != 0 && rw > width) {
            rw = width;
            modified = true;
        }
        if (rh != 0 && rh > height) {
            rh = height;
            modified = true;
        }
        return modified ? adornment.createAdornmentwithModifiedRounding(rw, rh) : adornment;
    }

    /**
     * Keeps one border side for a line, as {@link HtmlStyledLayout#drawLine} does: the top side for a line of zero
     * height, the left side otherwise; a missing style is taken from the opposite side.
     *
     * @param heightIsZero true for a line of zero height
     * @param adornment the adornment of the line, changed in place
     */
    public static void correctLineStyles(boolean heightIsZero, Adornment adornment) {
        if (heightIsZero) {
            if (adornment.getTopStyle() == 0) {
                adornment.setTopStyle(adornment.getBottomStyle());
            }
            adornment.setLeftStyle(0);
        } else {
            if (adornment.getLeftStyle() == 0) {
                adornment.setLeftStyle(adornment.getRightStyle());
            }
            adornment.setTopStyle(0);
        }
        adornment.setRightStyle(0);
        adornment.setBottomStyle(0);
    }
}
