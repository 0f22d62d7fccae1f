package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ColorFormulaList;
import com.inet.report.chart.plot.AbstractPlot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * A drawing supplier that has several configurable settings.
 */
public class ChartDrawingSupplier extends DefaultDrawingSupplier {

    private Paint[] paintSequence;
    private ColorFormulaList colorList;
    private int paintIndex;
    private Paint outlinePaint;
    private Stroke stroke;
    private Stroke outlineStroke;
    private Shape shape;
    private Double autoShapeSize;

    /**
     * Set to use as source of paint objects.
     * @param paintSequence Paint objects to use.
     */
    public void setPaintSequence( Paint[] paintSequence ) {
        this.paintSequence = paintSequence;
    }

    /**
     * Set to use as source of paint objects.
     * @param colorList User defined color list.
     */
    public void setPaintList( ColorFormulaList colorList ) {
        this.colorList = colorList;
    }

    /**
     * Set to use for the outlines.
     * @param outlinePaint Paint to use.
     */
    public void setOutlinePaint( Paint outlinePaint ) {
        this.outlinePaint = outlinePaint;
    }

    /**
     * Set to use for the inner shape.
     * Set <code>null</code> to use the default stroke sequence.
     * @param stroke Stroke to use.
     */
    public void setStroke( Stroke stroke ) {
        this.stroke = stroke;
    }

    public void setOutlineStroke( Stroke outlineStroke ) {
        this.outlineStroke = outlineStroke;
    }

    public void setShape( Shape shape ) {
        this.shape = shape;
    }
    
    public void setAutoShapeSize( Double size ) {
        this.autoShapeSize = size;
    }

    @Override
    public Paint getNextPaint() {
        // The user color list takes precedence only for indices it contains, so it can override
        // some series and leave the rest to the sequences below.
        if (colorList != null && colorList.contains(paintIndex))
            return colorList.get(paintIndex++);
        if (paintSequence != null) {
            // The modulo wraps the sequence around, so with 3 paints series 4 reuses the first
            // paint. An empty array throws ArithmeticException here.
            Paint paint = paintSequence[paintIndex % paintSequence.length];
            paintIndex++;
            return paint;
        }
        // The index advances here as well, so colorList indices stay aligned with series numbers
        // when the default sequence is used.
        paintIndex++;
        return super.getNextPaint();
    }

    @Override
    public Paint getNextOutlinePaint() {
        if (outlinePaint != null)
            return outlinePaint;
        return super.getNextOutlinePaint();
    }
    
    @Override
    public Stroke getNextStroke() {
        if (stroke != null) return stroke;
        return super.getNextStroke();
    }

    @Override
    public Stroke getNextOutlineStroke() {
        if (outlineStroke != null)
            return outlineStroke;
        return super.getNextOutlineStroke();
    }
    
    @Override
    public Shape getNextShape() {
        if (shape != null) return shape;
        // This local shadows the field; the field was null, so the value comes from the default
        // shape sequence.
        Shape shape = super.getNextShape();
        if (autoShapeSize != null && shape != null) {
            double autoShapeSize2 = autoShapeSize;
            // Scaling is about the origin, so a factor of 2 doubles both the size and the offset
            // from (0,0).
            return AffineTransform.getScaleInstance(autoShapeSize2, autoShapeSize2).createTransformedShape(shape);
        }
        return shape;
    }

    /**
     * Get the internal paint sequence length.
     * It returns the length of <code>paintSequence</code>,
     * if <code>paintSequence</code> is <code>null</code> the length
     * of the default internal paint sequence will be returned.
     * @return The length of the internal paint sequence.
     */
    public int getPaintSequenceLength() {
        if (paintSequence != null) {
            return paintSequence.length;
        }
        return DEFAULT_PAINT_SEQUENCE.length;
    }
    
    /**
     * @return <code>true</code> if this look is a default look.
     */
    public boolean isDefault() {
        if (autoShapeSize != null) return false;
        if (colorList != null) return false;
        // Any outline paint that is not a Color, null included, makes the look non-default.
        if (!(outlinePaint instanceof Color) || ColorUtils.toCcColor((Color)outlinePaint)!=AbstractPlot.DEFAULT_OUTLINE_COLOR) return false;
        if (paintSequence != null) return false;
        if (shape!=null) return false;
        // Both strokes must equal this reference stroke; a null stroke or outline stroke makes the
        // look non-default.
        Stroke s = ChartUtils.getStroke(1, 20);
        if (!s.equals(outlineStroke) || !s.equals(stroke)) return false;
        return true;
    }

}
