package com.inet.report.encode;

import com.inet.report.PictureProperties;
import com.inet.report.PropertiesUtils;
import com.inet.report.SkipDotNetCapitalizing;
import com.inet.report.config.font.FontPool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * The Decoder2 uses the PictureProperties to finish its job. That means it also scales, shrinks and so on.
 *
 */
@SkipDotNetCapitalizing
public abstract class Decoder2 extends AbstractDecoder {

    /**
     * Empty constructor
     */
    protected Decoder2() {
    }

    /**
     * Constructor
     *
     * @param buffer the bytes buffered
     * @param offset the offset
     * @param length the length
     */
    public Decoder2(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }

    /**
     * draws the picture to the graphics
     *
     * @param g2d the graphics context
     * @param properties the picture properties
     * @param w the available with
     * @param h the available heigth
     * @return the size needed
     */
    public abstract Point draw(Graphics2D g2d, PictureProperties properties, int w, int h);

    /**
     * Marks an evaluation as finished for protection.
     * 
     * @return true if finished
     */
    public abstract boolean isFinished();

    /**
     * Reset the current finished status. see <code>isFinished</code>
     */
    public abstract void reset();

    /**
     * Renders through draw into a transparent w x h image. Properties are in twips (15 per pixel),
     * e.g. 100x50 px gives 1500x750, and option 6 fits the picture proportionally.
     */
    @Override
    Image decodeImage(int w, int h) {
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PictureProperties pp = new BasicPictureProperties();
        pp.setWidth(w * 15);
        pp.setHeight(h * 15);
        pp.setScalingOption(6);
        draw(result.createGraphics(), pp, w, h);
        return result;
    }

    /**
     * Calculates the scaling factor of the picture.
     *
     * @param properties the properties to render
     * @param nwidth the picture with in pixel
     * @param nheight the picture height in pixel
     * @return the scaling factor of the picture
     */
    public Point2D.Double getScaling(PictureProperties properties, int nwidth, int nheight) {
        int width = properties.getWidth();
        int height = properties.getHeight();
        double widthscaling = 1;
        double heightscaling = 1;
        // Options: 0 stretches both axes, 1 uses both rendering factors, 2 and 3 mix the two, 4
        // follows the width, 5 follows the height, 6 fits proportionally. Any other value keeps
        // 1:1. A zero picture size gives an infinite factor.
        switch (properties.getScalingOption()) {
            case 0:
                widthscaling = (double)width / nwidth;
                heightscaling = (double)height / nheight;
                break;
            case 1:
                widthscaling = properties.getWidthRenderingFactor();
                heightscaling = properties.getHeightRenderingFactor();
                break;
            case 2:
                widthscaling = (double)width / nwidth;
                heightscaling = properties.getHeightRenderingFactor();
                break;
            case 3:
                widthscaling = properties.getWidthRenderingFactor();
                heightscaling = (double)height / nheight;
                break;
            case 4:
                widthscaling = (double)width / nwidth;
                heightscaling = widthscaling;
                break;
            case 5:
                heightscaling = (double)height / nheight;
                widthscaling = heightscaling;
                break;
            case 6:
                // fit proportionally into the available area
                widthscaling = (double)width / nwidth;
                heightscaling = (double)height / nheight;
                // The smaller factor wins so the picture fits both ways, e.g. 1500/100=15 and
                // 750/100=7.5 give 7.5 for both.
                if (widthscaling < heightscaling) {
                    heightscaling = widthscaling;
                } else {
                    widthscaling = heightscaling;
                }
                break;
            default:
                break;
        }
        return new Point2D.Double(widthscaling, heightscaling);
    }

    /**
     * Returns the height that is used for the object by the width and height of the picture.
     *
     * @param properties the properties to render
     * @param nheight the picture height in pixel
     * @param maxHeight the available height
     * @return the height that is used to draw the picture
     */
    public int getUsedHeight(PictureProperties properties, int nheight, int maxHeight) {
        // Growing uses the full available height. The result never exceeds the picture height
        // unless shrinking is off, in which case it is at least min(set height, maxHeight). For
        // example, set 500, picture 200, max 400, no shrink gives 400.
        int height = properties.getHeight();
        if (properties.isCanGrow() || PropertiesUtils.evalBooleanProperty(properties.getCanGrowFormula(), false, null)) {
            height = maxHeight;
        }
        int usedHeight = Math.min(nheight, height);
        if (!properties.isCanShrink() && !PropertiesUtils.evalBooleanProperty(properties.getCanShrinkFormula(), false, null)) {
            usedHeight = Math.max(usedHeight, Math.min(properties.getHeight(), maxHeight));
        }
        return usedHeight;
    }

    /**
     * Returns the width that is used for the object by the width and height of the picture.
     *
     * @param properties the properties to render
     * @param nwidth the picture with in pixel
     * @param maxWidth the available width
     * @return the width that is used to draw the picture
     */
    public int getUsedWidth(PictureProperties properties, int nwidth, int maxWidth) {
        int width = properties.getWidth();
        if (properties.isCanGrow() || PropertiesUtils.evalBooleanProperty(properties.getCanGrowFormula(), false, null)) {
            width = maxWidth;
        }
        int usedWidth = Math.min(nwidth, width);
        if (!properties.isCanShrink() && !PropertiesUtils.evalBooleanProperty(properties.getCanShrinkFormula(), false, null)) {
            usedWidth = Math.max(usedWidth, Math.min(properties.getWidth(), maxWidth));
        }
        return usedWidth;
    }

    /**
     * Gives the point where to draw a picture.
     *
     * @param properties the properties to render
     * @param nwidth the picture with in pixel
     * @param nheight the picture height in pixel
     * @param maxWidth the available width inside
     * @param maxHeight the available height
     * @return the drawing position inside the clipping rectangle
     */
    public Point getDrawPosition(PictureProperties properties, int nwidth, int nheight, int maxWidth, int maxHeight) {
        Point p = new Point();
        // width
        int width = properties.getWidth();
        // Growing widens to the picture width, but never past maxWidth.
        if (properties.isCanGrow() || PropertiesUtils.evalBooleanProperty(properties.getCanGrowFormula(), false, null)) {
            if (nwidth > width) {
                if (nwidth <= maxWidth) {
                    width = nwidth;
                } else {
                    width = maxWidth;
                }
            }
        }
        // Shrinking collapses the box to the picture width, so alignment then yields offset 0.
        if (properties.isCanShrink() || PropertiesUtils.evalBooleanProperty(properties.getCanShrinkFormula(), false, null)) {
            if (nwidth < width) {
                // positioning makes no sense
                width = nwidth;
            }
        }
        // positioning: 2 = center, 3 = right
        if (properties.getHorAlign() == 2) {
            // If the picture is wider than the box the offset becomes negative.
            p.x = (width - nwidth) / 2;
        } else if (properties.getHorAlign() == 3) {
            p.x = width - nwidth;
        }
        // height
        int height = properties.getHeight();
        // When the height shrinks, the method returns early with y at 0 and x already computed.
        if ((properties.isCanGrow() || PropertiesUtils.evalBooleanProperty(properties.getCanGrowFormula(), false, null))
                && nheight > height) {
            if (nheight <= maxHeight) {
                height = nheight;
            } else {
                height = maxHeight;
            }
        } else if ((properties.isCanShrink() || PropertiesUtils.evalBooleanProperty(properties.getCanShrinkFormula(), false, null))
                && nheight < height) {
            // positioning makes no sense
            return p;
        }
        // positioning: 2 = center, 3 = bottom
        if (properties.getVerAlign() == 2) {
            p.y = (height - nheight) / 2;
        } else if (properties.getVerAlign() == 3) {
            p.y = height - nheight;
        }
        return p;
    }

    @Override
    public Image createThumbnail(int maxW, int maxH) {
        // Thumbnails are rendered directly at the requested size rather than scaled from the
        // cached image.
        return decodeImage(maxW, maxH);
    }

    /**
     * Defines the decoder as auto scaling.
     * 
     * @return always true
     */
    @Override
    public boolean isAutoScaledAndAligned() {
        return true;

    }

    /**
     * @param buf the fontbuffer
     * @see FontPool#addTempFont(byte[])
     */
    public static void addTempFont(byte[] buf) {
        FontPool.addTempFont(buf);
    }
}
