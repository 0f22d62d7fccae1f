package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ChartHelper;
import com.inet.report.chart.IndexedPaintList;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * The standard supplier for drawing attributes. 
 * 
 */
public class ChartDrawingSupplier extends DefaultDrawingSupplier {

    private Paint[] paintSequence;
    private IndexedPaintList paintProvider;
    private int paintIndex;
    private Paint outlinePaint;
    private Stroke stroke;
    private Stroke outlineStroke;
    private Shape shape;
    private Double scale;

    /**
     * Sets the paint sequence.
     * 
     * @param paintSequence
     *            the paint sequence.<br>
     *            <code>null</code> accepted.
     */
    public void setPaintSequence( Paint[] paintSequence ) {

        this.paintSequence = paintSequence;
    }

    /**
     * @param paintProvider
     *            a {@link IndexedPaintList} that maps a certain <code>Paint</code> to an index value. <br>
     *            <code>null</code> accepted.
     */
    public void setPaintProvider( IndexedPaintList paintProvider ) {

        this.paintProvider = paintProvider;
    }

    /**
     * The outlinePaint.
     * 
     * @param outlinePaint
     *            the outlinePaint.<br>
     *            <code>null</code> accepted.
     */
    public void setOutlinePaint( Paint outlinePaint ) {

        this.outlinePaint = outlinePaint;
    }

    /**
     * The stroke.
     * 
     * @param stroke
     *            the stroke.<br>
     *            <code>null</code> accepted.
     */
    public void setStroke( Stroke stroke ) {

        this.stroke = stroke;
    }

    /**
     * The outlineStroke.
     * 
     * @param outlineStroke
     *            the outlineStroke.<br>
     *            <code>null</code> accepted.
     */
    public void setOutlineStroke( Stroke outlineStroke ) {

        this.outlineStroke = outlineStroke;
    }

    /**
     * The shape
     * 
     * @param shape
     *            the shape.<br>
     *            <code>null</code> accepted.
     */
    public void setShape( Shape shape ) {

        this.shape = shape;
    }

    /**
     * The scale.
     * 
     * @param scale
     *            the scale.<br>
     *            <code>null</code> accepted.
     */
    public void setScale( Double scale ) {

        this.scale = scale;
    }

    @Override
    public Paint getNextPaint() {

        // The provider is consulted only while it has an entry for the current index; once it runs
        // out, later calls fall through to the sequence or the default paints below.
        if( paintProvider != null && paintProvider.contains( paintIndex ) ) {
            // The post-increment keeps the shared index advancing, so the next series asks the
            // provider for the following index.
            return paintProvider.getPaint( paintIndex++ );
        }
        if( paintSequence != null ) {
            // The modulo wraps the sequence: with 3 paints, index 4 picks paintSequence[1]. An
            // empty array would throw ArithmeticException here.
            Paint p = paintSequence[paintIndex % paintSequence.length];
            paintIndex++;
            return p;
        }
        // The index still advances on the default path so that a provider covering later indexes
        // stays aligned with the series count.
        paintIndex++;
        return super.getNextPaint();
    }

    /**
     * Returns the next outline paint.
     * 
     * @return The paint.
     * 
     */
    @Override
    public Paint getNextOutlinePaint() {

        if( outlinePaint != null ) {
            return outlinePaint;
        } else {
            return super.getNextOutlinePaint();
        }
    }

    /**
     * Returns the next stroke.
     * 
     * @return The stroke.
     * 
     */
    @Override
    public Stroke getNextStroke() {

        if( stroke != null ) {
            return stroke;
        } else {
            return super.getNextStroke();
        }
    }

    /**
     * Returns the next outline stroke.
     * 
     * @return The stroke.
     * 
     */
    @Override
    public Stroke getNextOutlineStroke() {

        if( outlineStroke != null ) {
            return outlineStroke;
        } else {
            return super.getNextOutlineStroke();
        }
    }

    /**
     * Returns the next shape.
     * 
     * @return The shape.
     * 
     */
    @Override
    public Shape getNextShape() {

        if( shape != null ) {
            return shape;
        } else {
            Shape shape = super.getNextShape();
            // Scaling applies only to the default shapes; a shape set explicitly is returned
            // unscaled. A scale of 2.0 doubles both width and height about the origin.
            if( scale != null && shape != null ) {
                double doubleValue = scale.doubleValue();
                shape = AffineTransform.getScaleInstance( doubleValue, doubleValue ).createTransformedShape( shape );
            }
            return shape;
        }
    }

    /**
     * Returns the amount of colors of the paint sequence if paintSequence is not null. Or the amount of default paints. 
     * 
     * @return int the paint amount.
     */
    public int getPaintCount() {

        if( paintSequence != null ) {
            return paintSequence.length;
        }
        // Without a custom sequence the count is the inherited default paint sequence length, even
        // when a paint provider is set.
        return DEFAULT_PAINT_SEQUENCE.length;
    }

    /**
     * Returns true if the drawing supplier has not been altered. (Only works with colors, not with paints)
     * 
     * @return boolean If supplier is default.
     */
    public boolean isDefault() {

        // a scale is never default
        if( scale != null ) {
            return false;
        }
        // a paint provider is never default
        if( paintProvider != null ) {
            return false;
        }
        // the outline paint must be the default outline color
        if( outlinePaint instanceof Color ) {
            if( ColorUtils.toCcColor( (java.awt.Color)outlinePaint ) != AbstractPlot.DEFAULT_OUTLINE_COLOR ) {
                return false;
            }
        } else {
            // A null or non-Color outline paint is never treated as default, so an unset supplier
            // reports false.
            return false;
        }
        // no custom paint sequence
        if( paintSequence != null ) {
            return false;
        }
        // no custom shape
        if( shape != null ) {
            return false;
        }
        // stroke and outline stroke must both be the default stroke
        Stroke defaultStroke = ChartHelper.createStroke( AbstractPlot.DEFAULT_OUTLINE_STYLE, AbstractPlot.DEFAULT_OUTLINE_WIDTH );
        if( !defaultStroke.equals( outlineStroke ) || !defaultStroke.equals( stroke ) ) {
            return false;

        }
        return true;

    }

}
