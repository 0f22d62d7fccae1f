package com.inet.pdfc.generator.model.forms.image;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.PageImageUtil;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Compare/co-relate images using the HSB format.
 * <p>
 * Images can have slight differences, e.g. changing background color. Such changes have low influence on a human
 * comparing the images. Traditional, image diffs compares each corresponding pixel and report differences if the same
 * pixel is not equal.
 * <p>
 * The HSB image comparator is able to define a tolerance. In another step, it can compare aggregated values, e.g.
 * average color of each 3x3 window.
 */
@InternalApi
public class HSBImageComparator {

    private double threshold;
    private boolean useAverageValue;

    /**
     * Create a new image comparator.
     *
     * @param delta           the given tolerance to check for near equal colors
     * @param useAverageValue if true, 3x3 windows will be average before the actual comparing
     */
    public HSBImageComparator(double delta, boolean useAverageValue) {
        this.threshold = delta;
        this.useAverageValue = useAverageValue;
    }

    /**
     * Two images are considered equal when both either are null or each pixel is the same in both images. In HSB
     * comparing mode, colors can vary slightly and still be considered equal.
     *
     * @param image1 null, or any image
     * @param image2 null, or any image
     * @return true, if both are null or each pixel yields the same color
     */
    public boolean equals(BufferedImage image1, BufferedImage image2) {
        if (image1 == null || image2 == null) {
            return image1 == image2;
        }
        int w1 = image1.getWidth(null);
        int h1 = image1.getHeight(null);
        int w2 = image2.getWidth(null);
        int h2 = image2.getHeight(null);
        // The larger of the two widths and heights is passed on, and getFirstDifferentPoint then
        // clips it to the aligned second image.
        return equals(image1, image2, 0, 0, Math.max(w1, w2), Math.max(h1, h2));
    }

    /**
     * Two images are considered equal when both either are null or each pixel is the same in both images. In HSB
     * comparing mode, colors can vary slightly and still be considered equal.
     *
     * @param image1 the first image, not null
     * @param image2 the second image, not null
     * @param startX the first x coordinate to compare
     * @param startY the first y coordinate to compare
     * @param width  the width of the area to compare
     * @param height the height of the area to compare
     * @return true, if both are null or each pixel yields the same color
     */
    public boolean equals(BufferedImage image1, BufferedImage image2, int startX, int startY, int width,
                          int height) {
        return getFirstDifferentPoint(image1, image2, startX, startY, width, height) == null;
    }

    /**
     * Two images are considered equal when both either are null or each pixel is the same in both images. In HSB
     * comparing mode, colors can vary slightly and still be considered equal.
     *
     * @param image1 the first image, not null
     * @param image2 the second image, not null
     * @param startX the first x coordinate to compare
     * @param startY the first y coordinate to compare
     * @param width  the width of the area to compare
     * @param height the height of the area to compare
     * @return null if both images are the same, or the first point with visual differences
     */
    public Point getFirstDifferentPoint(BufferedImage image1, BufferedImage image2, int startX, int startY,
                                        int width, int height) {
        if (image1 == null || image2 == null) {
            return image1 == image2 ? null : new Point(startX, startY);
        }
        // The pair is replaced by an aligned pair before any pixel is read. If alignment returns
        // null, the images count as different, and the start point is reported.
        Pair<BufferedImage> images = PageImageUtil.alignImagePair(image1, image2);
        if (images == null) {
            return new Point(startX, startY);
        }

        image1 = images.get(true);
        image2 = images.get(false);
        float[] img1HSB = null;
        float[] img2HSB = null;

        height = Math.min(height, image2.getHeight() - startY);
        width = Math.min(width, image2.getWidth() - startX);

        // Only the area that fits inside the aligned second image is scanned. A start point past
        // its edge gives a non-positive width or height, so no pixel is checked and null is
        // returned.
        for (int y = startY; y < startY + height; y++) {
            for (int x = startX; x < startX + width; x++) {
                int argb2 = image2.getRGB(x, y);
                int argb1 = image1.getRGB(x, y);

                if (argb2 != argb1) {
                    int type2 = image2.getType();
                    int type1 = image1.getType();
                    // A gray image read through getRGB may give a value that differs from the
                    // stored sample. Rebuilding an opaque gray pixel from the raster sample lets a
                    // gray image match an RGB image of the same shade.
                    if (type2 == BufferedImage.TYPE_BYTE_GRAY && type1 == BufferedImage.TYPE_INT_RGB
                            || type2 == BufferedImage.TYPE_INT_RGB && type1 == BufferedImage.TYPE_BYTE_GRAY) {
                        // compare the GRAY value of the image
                        if (type2 == BufferedImage.TYPE_BYTE_GRAY) {
                            argb2 = grayRgb(image2, x, y);
                        }
                        if (type1 == BufferedImage.TYPE_BYTE_GRAY) {
                            argb1 = grayRgb(image1, x, y);
                        }
                        if (argb2 == argb1) {
                            continue;
                        }
                    }

                    if (threshold > 0.0d) {
                        int alpha2 = (argb2 >> 24) & 0xFF;
                        int alpha1 = (argb1 >> 24) & 0xFF;

                        // Two fully transparent pixels are never reported, whatever their color
                        // channels hold.
                        if (alpha1 != 0 || alpha2 != 0) {
                            // only really compare colors,
                            // when one of the colors is visible,
                            // aka non-completely transparent
                            if (!isArgbWithin(argb1, argb2, threshold)) {
                                img2HSB = toHsb(argb2, img2HSB);
                                img1HSB = toHsb(argb1, img1HSB);
                                boolean alphaEqual = isWithin(alpha2 / 255.0d, alpha1 / 255.0d, threshold);
                                if (!isHsbWithin(img2HSB, img1HSB, threshold) || !alphaEqual) {
                                    // With averaging on, a single differing pixel is forgiven if
                                    // the mean color of its 3x3 neighbourhood is within tolerance.
                                    // Alpha is not compared again at this step.
                                    if (!useAverageValue) {
                                        return new Point(x, y);
                                    }
                                    // check the average value of a 3x3 window
                                    averageHsb(image2, x, y, img2HSB);  // average hsb of target
                                    averageHsb(image1, x, y, img1HSB);  // average hsb of expected
                                    if (!isHsbWithin(img2HSB, img1HSB, threshold)) {
                                        return new Point(x, y);
                                    }
                                }
                            }
                        }
                    } else if (!isSameRgb(argb2, argb1)) {
                        return new Point(x, y);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds an opaque ARGB value from the raster's first band, masked to 0..255.
     */
    private int grayRgb(BufferedImage image, int x, int y) {
        int gray = image.getRaster().getSample(x, y, 0) & 0xFF;
        return 0xFF000000 + (gray << 16) + (gray << 8) + gray;
    }

    /**
     * Brightness is compared first. The allowed saturation difference grows as brightness drops:
     * with a threshold of 0.05 and a mean brightness of 0.5, it is 0.1. The allowed hue difference
     * then grows as saturation drops, so dark or gray colors tolerate large hue changes.
     */
    private static boolean isHsbWithin(float[] hsb1, float[] hsb2, double threshold) {
        // compare brightness
        if (!isWithin(hsb1[2], hsb2[2], threshold)) {
            // quick check for difference in brightness
            return false;
        }
        // When both brightness values are 0 the pixels are black, so saturation and hue are
        // ignored. This also avoids dividing by zero.
        if (hsb1[2] + hsb2[2] > 0) {
            // compare saturation
            // todo calculate "delta" differently
            double saturationDelta = threshold / ((hsb1[2] + hsb2[2]) / 2);
            if (!isWithin(hsb1[1], hsb2[1], saturationDelta)) {
                return false;
            }
            if (hsb1[1] + hsb2[1] > 0) {
                // compare hue, this is a bit tricky, since hue has wrapped,
                // e.g. values between 0 and 1 are expected, but 0.001 and 0.999
                // must be considered within the threshold.

                // todo calculate "delta" differently
                double hueDelta = saturationDelta / ((hsb1[1] + hsb2[1]) / 2);
                // Hue is circular in 0..1, so the second value is shifted by one turn toward the
                // first and checked again. For example, 0.999 compared with 0.001 becomes 0.999
                // against 1.001.
                if (!isWithin(hsb1[0], hsb2[0], hueDelta)) {
                    float wrappedHue = hsb2[0];
                    if (hsb2[0] < hsb1[0]) {
                        wrappedHue += 1;
                    } else {
                        wrappedHue = hsb2[0] - 1;
                    }
                    return isWithin(hsb1[0], wrappedHue, hueDelta);
                }
            }
        }
        return true;
    }

    private boolean isArgbWithin(int rgb1, int rgb2, double threshold) {
        int alpha1 = (rgb1 >> 24) & 0xFF;
        int red1 = (rgb1 >> 16) & 0xFF;
        int green1 = (rgb1 >> 8) & 0xFF;
        int blue1 = (rgb1) & 0xFF;

        int alpha2 = (rgb2 >> 24) & 0xFF;
        int red2 = (rgb2 >> 16) & 0xFF;
        int green2 = (rgb2 >> 8) & 0xFF;
        int blue2 = (rgb2) & 0xFF;

        // The threshold is a fraction of the channel range. For example, 0.01 gives ceil(2.56) = 3
        // levels.
        int delta = (int)Math.ceil(256 * threshold);

        if (Math.abs(alpha1 - alpha2) > delta) {
            return false;
        }
        if (Math.abs(red1 - red2) > delta) {
            return false;
        }
        if (Math.abs(green1 - green2) > delta) {
            return false;
        }
        if (Math.abs(blue1 - blue2) > delta) {
            return false;
        }
        return true;
    }

    /**
     * Edge pixels average over fewer neighbours because the window is clipped to the image. A
     * corner pixel uses 4 pixels, not 9. Integer division truncates each mean.
     */
    private static float[] averageHsb(BufferedImage img, int x, int y, float[] hsb) {
        int r, g, b;
        r = g = b = 0;
        int count = 0;

        int xStart = Math.max(x - 1, 0);
        int xMax = Math.min(x + 1, img.getWidth() - 1);
        int yStart = Math.max(0, y - 1);
        int yMax = Math.min(y + 1, img.getHeight() - 1);
        for (int i = xStart; i <= xMax; i++) {
            for (int j = yStart; j <= yMax; j++) {
                int rgb = img.getRGB(i, j);
                r += (rgb >> 16) & 0xFF;
                g += (rgb >> 8) & 0xFF;
                b += (rgb >> 0) & 0xFF;
                count++;
            }
        }
        return Color.RGBtoHSB(r / count, g / count, b / count, hsb);
    }

    private static float[] toHsb(int rgb, float[] hsb) {
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 0) & 0xFF, hsb);
    }

    private static boolean isSameRgb(int rgb1, int rgb2) {
        return rgb2 == rgb1;
    }

    private static boolean isWithin(double value1, double value2, double delta) {
        return Math.abs(value2 - value1) <= delta;
    }

}
