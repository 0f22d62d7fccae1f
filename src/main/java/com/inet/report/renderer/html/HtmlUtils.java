package com.inet.report.renderer.html;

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
        return (int)(Math.round(twips / TWIPS_PER_PIXEL)) * 15;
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

}
