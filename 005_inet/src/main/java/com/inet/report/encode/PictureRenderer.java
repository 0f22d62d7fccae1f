package com.inet.report.encode;

import com.inet.report.FormulaEvaluator;
import com.inet.report.PictureProperties;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Base for pictures that render themselves by drawing into a Graphics2D; draw may be called
 * repeatedly until isFinished returns true, and reset restarts it.
 */
public abstract class PictureRenderer extends PictureElement {

    protected PictureRenderer() {
        super();
    }

    public PictureRenderer( byte[] content, int width, int height ) {
        super( content, width, height );
    }

    public abstract Point draw( Graphics2D graphics, PictureProperties properties, int clipWidth, int clipHeight );

    public abstract boolean isFinished();

    public abstract void reset();

    @Override
    Image createImage( int clipWidth, int clipHeight ) {
        // The image has exactly the clip size; anything drawn outside it is cut off.
        BufferedImage bi = new BufferedImage( clipWidth, clipHeight, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = bi.createGraphics();
        PictureProperties pp = new DefaultPictureProperties();
        // Properties are in units 15 times the pixel size, so a 100 pixel clip gives a width of
        // 1500.
        pp.setWidth( 15 * clipWidth );
        pp.setHeight( 15 * clipHeight );
        // Option 6 fits the picture into the clip while keeping its aspect ratio.
        pp.setScalingOption( 6 );
        draw( g, pp, clipWidth, clipHeight );
        return bi;
    }

    /**
     * Compute the scaling of the picture.
     * 
     * @param pp The PictureProperties
     * @param width The width of the picture
     * @param height the height of the picture
     * @return the horizontal and vertical scaling factors
     */
    public Point2D.Double computeScale( PictureProperties pp, int width, int height ) {
        int ww = pp.getWidth();
        int wh = pp.getHeight();
        Point2D.Double factor = new Point2D.Double( 1, 1 );
        switch( pp.getScalingOption() ) {
            case 0:
                // Width and height must not be zero, or the factor becomes infinite or NaN.
                factor.x = ww / (double)width;
                factor.y = wh / (double)height;
                break;
            case 1:
                factor.x = pp.getWidthRenderingFactor();
                factor.y = pp.getHeightRenderingFactor();
                break;
            case 2:
                factor.x = ww / (double)width;
                factor.y = pp.getHeightRenderingFactor();
                break;
            case 3:
                factor.x = pp.getWidthRenderingFactor();
                factor.y = wh / (double)height;
                break;
            case 4:
                factor.x = ww / (double)width;
                factor.y = factor.x;
                break;
            case 5:
                factor.y = wh / (double)height;
                factor.x = factor.y;
                break;
            case 6:
                // keep the aspect ratio with the smaller factor
                factor.x = ww / (double)width;
                factor.y = wh / (double)height;
                // The smaller factor wins so both sides fit: 200x100 into 100x100 gives 0.5 for
                // both axes.
                if( factor.x < factor.y ) {
                    factor.y = factor.x;
                } else {
                    factor.x = factor.y;
                }
                break;
            // Unknown options keep the 1:1 factor.
            default:
                break;
        }
        return factor;
    }

    /**
     * Compute the height of the picture.
     * @param pp The PictureProperties
     * @param clipHeight the height of the view port.
     * @param height the height of the picture
     * @return the height to use
     */
    public int fitHeight( PictureProperties pp, int clipHeight, int height ) {
        int wh = pp.getHeight();
        // CanGrow
        if( pp.isCanGrow() || FormulaEvaluator.evaluateBoolean( pp.getCanGrowFormula(), false, null ) ) {
            wh = height;
        }
        // The result never exceeds the view port, even when growing.
        wh = Math.min( clipHeight, wh );

        // Without shrink the size stays at least the smaller of the set and picture size, which
        // can exceed the clip: set 80, picture 120, clip 50 gives 80.
        if( !( pp.isCanShrink() || FormulaEvaluator.evaluateBoolean( pp.getCanShrinkFormula(), false, null ) ) ) {
            wh = Math.max( wh, Math.min( pp.getHeight(), height ) );
        }
        return wh;
    }

    /**
     * Compute the width of the picture.
     * @param pp The PictureProperties
     * @param clipWidth the width of the view port.
     * @param width the width of the picture
     * @return the width to use
     */
    public int fitWidth( PictureProperties pp, int clipWidth, int width ) {
        int ww = pp.getWidth();
        // CanGrow
        if( pp.isCanGrow() || FormulaEvaluator.evaluateBoolean( pp.getCanGrowFormula(), false, null ) ) {
            ww = width;
        }
        // The result never exceeds the view port, even when growing.
        ww = Math.min( clipWidth, ww );

        // Without shrink the width stays at least the smaller of the set and picture width,
        // possibly above the clip.
        if( !( pp.isCanShrink() || FormulaEvaluator.evaluateBoolean( pp.getCanShrinkFormula(), false, null ) ) ) {
            ww = Math.max( ww, Math.min( pp.getWidth(), width ) );
        }
        return ww;
    }

    /**
     * Compute the alignment of the picture.
     * 
     * @param pp The PictureProperties
     * @param width The width of the picture
     * @param height the height of the picture
     * @param clipWidth the width of the view port.
     * @param clipHeight the height of the view port.
     * @return the offset of the picture
     */
    public Point computeAlignment( PictureProperties pp, int width, int height, int clipWidth, int clipHeight ) {
        Point p = new Point();

        int ww = pp.getWidth();
        // CanGrow width
        if( pp.isCanGrow() || FormulaEvaluator.evaluateBoolean( pp.getCanGrowFormula(), false, null ) ) {
            // Growing only widens the box, up to the clip width; a smaller picture keeps the set
            // width.
            if( width > ww ) {
                // use bigger boundary of graphics or available
                ww = width <= clipWidth ? width : clipWidth;
            }
        }
        if( pp.isCanShrink() || FormulaEvaluator.evaluateBoolean( pp.getCanShrinkFormula(), false, null ) ) {
            if( width <= ww ) {
                // size would shrink, no horizontal offset
            } else if( pp.getHorAlign() == 2 ) {
                // Centered: the offset is negative when the picture is wider than the box, e.g.
                // box 100, picture 140 gives -20.
                p.x = ( ww - width ) / 2;
            } else if( pp.getHorAlign() == 3 ) {
                // Right aligned: the picture's right edge meets the box's right edge.
                p.x = ww - width;
            }
        } else if( pp.getHorAlign() == 2 ) {
            p.x = ( ww - width ) / 2;
        } else if( pp.getHorAlign() == 3 ) {
            p.x = ww - width;
        }

        // The same rules follow for the vertical axis, reusing ww for the box height.
        ww = pp.getHeight();
        // CanGrow height
        if( pp.isCanGrow() || FormulaEvaluator.evaluateBoolean( pp.getCanGrowFormula(), false, null ) ) {
            if( height > ww ) {
                // use bigger boundary of graphics or available
                ww = height <= clipHeight ? height : clipHeight;
            }
        }
        if( pp.isCanShrink() || FormulaEvaluator.evaluateBoolean( pp.getCanShrinkFormula(), false, null ) ) {
            if( height <= ww ) {
                // size would shrink, no vertical offset
            } else if( pp.getVerAlign() == 2 ) {
                // Centered: box 100, picture 60 would not reach here with shrink, but without
                // shrink gives 20.
                p.y = ( ww - height ) / 2;
            } else if( pp.getVerAlign() == 3 ) {
                p.y = ww - height;
            }
        } else if( pp.getVerAlign() == 2 ) {
            p.y = ( ww - height ) / 2;
        } else if( pp.getVerAlign() == 3 ) {
            p.y = ww - height;
        }

        return p;
    }
}
