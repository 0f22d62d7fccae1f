package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.RDC;
import com.inet.report.chart.IndexColorList;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.ChartHelper;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Implements an supplier for drawing elements which supports custom paint sequences.
 */
public class ChartDrawingSupplier extends DefaultDrawingSupplier {

    private Paint[] paintSequence;
    private IndexColorList paintTheme;

    private int paintIndex;

    private Paint outlinePaint;
    private Stroke stroke;
    private Stroke outlineStroke;
    private Shape shape;
    private Double shapeScale;

    /**
     * Sets the paints that are used.
     * 
     * @param paintSequence the paint sequence, can be <code>null</code>, in this case the defaults of JFreeChart are
     *            used
     */
    public void setPaintSequence( Paint[] paintSequence ) {

        this.paintSequence = paintSequence;
    }

    /**
     * Sets a user-specific list of colors that maps index values to {@link Color}. The given theme can be
     * <code>null</code>, then the standard-theme of JFreeChart is used. The theme is given by the
     * overwritten method {@link #getNextPaint()}.
     * 
     * @param theme the theme to use, can be <code>null</code>
     */
    public void setPaintTheme( IndexColorList theme ) {

        this.paintTheme = theme;
    }

    /**
     * Sets the paint to use as 2D shape outline paint.
     * 
     * @param paint the outline paint, can be <code>null</code>, in this case the standard of JFreeChart is used
     */
    public void setOutlinePaint( Paint paint ) {

        this.outlinePaint = paint;
    }

    /**
     * Sets the stroke to use as 2D shape stroke paint.
     * 
     * @param stroke the stroke paint, can be <code>null</code>, in this case the standard of JFreeChart is used
     */
    public void setStroke( Stroke stroke ) {

        this.stroke = stroke;
    }

    /**
     * Sets the stroke to use as outline stroke for 2D shapes.
     * 
     * @param stroke the outline stroke, can be <code>null</code>, in this case the standard of JFreeChart is used
     */
    public void setOutlineStroke( Stroke stroke ) {

        this.outlineStroke = stroke;
    }

    /**
     * Sets the shape which is used for all shape series.
     * 
     * @param shape the shape, can be <code>null</code>, in this case the standard of JFreeChart is used
     */
    public void setShape( Shape shape ) {

        this.shape = shape;
    }

    /**
     * Sets the shapeScale.
     * 
     * @param shapeScale the shapeScale to set
     */
    public void setShapeScale( Double shapeScale ) {

        this.shapeScale = shapeScale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getNextPaint() {

        Paint result;
        // The theme wins only for indices it defines; later indices fall through to the sequence
        // or the JFreeChart defaults.
        if( paintTheme != null && paintTheme.containsIndex( paintIndex ) ) {
            result = paintTheme.getColor( paintIndex++ );
        } else if( paintSequence != null ) {
            // The sequence repeats, so with three paints the fourth series reuses the first.
            result = paintSequence[paintIndex % paintSequence.length];
            paintIndex++;
        } else {
            // The index keeps advancing even when defaults are used, so a theme entry at a later
            // index still lines up with its series.
            paintIndex++;
            result = super.getNextPaint();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Paint getNextOutlinePaint() {

        Paint result;
        if( outlinePaint != null ) {
            result = outlinePaint;
        } else {
            result = super.getNextOutlinePaint();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stroke getNextStroke() {

        Stroke result;
        if( stroke != null ) {
            result = stroke;
        } else {
            result = super.getNextStroke();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stroke getNextOutlineStroke() {

        Stroke result;
        if( outlineStroke != null ) {
            result = outlineStroke;
        } else {
            result = super.getNextOutlineStroke();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shape getNextShape() {

        Shape result;
        if( shape != null ) {
            result = shape;
        } else {
            result = super.getNextShape();
            // Scaling applies only to the default shapes; an explicit shape is returned unscaled.
            if( shapeScale != null && result != null ) {
                double scale = shapeScale.doubleValue();
                AffineTransform at = AffineTransform.getScaleInstance( scale, scale );
                result = at.createTransformedShape( result );
            }
        }
        return result;
    }

    /**
     * Returns the number of values provided by the instance.
     * 
     * @return the number of values provided by the instance
     */
    public int getSeriesCount() {

        int count;
        if( paintSequence != null ) {
            count = paintSequence.length;
        } else {
            // Without a sequence, the count is the length of the JFreeChart default palette, even
            // when a theme is set.
            count = DEFAULT_PAINT_SEQUENCE.length;
        }
        return count;
    }

    /**
     * Returns if all values of this supplier are set to default.
     * 
     * @return <code>true</code> if all values are default, <code>false</code> otherwise
     */
    public boolean isDefaultStyle() {

        if( shapeScale != null ) {
            return false;
        }
        if( paintTheme != null ) {
            return false;
        }
        // A null or non-Color outline paint counts as non-default, so the default style requires
        // an explicit outline color equal to the default.
        if( outlinePaint instanceof Color ) {
            if( RDC.toCcColor( (Color)outlinePaint ) != AbstractPlot.DEFAULT_OUTLINE_COLOR ) {
                return false;
            }
        } else {
            return false;
        }
        if( paintSequence != null ) {
            return false;
        }
        if( shape != null ) {
            return false;
        }
        // Both strokes must equal this reference stroke; a null stroke never matches, so unset
        // strokes also make the style non-default.
        Stroke defaultStroke = ChartHelper.createStroke( 1, 20 );
        if( !defaultStroke.equals( outlineStroke ) || !defaultStroke.equals( stroke ) ) {
            return false;
        }
        return true;
    }
}
