package com.inet.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.PlotOrientation;

/**
 * A painter that fills the areas of area charts with a two-color gradient spanning the data area.
 * Plain colors are kept, so the gradient applies only to gradient paints, as with the gradient bar
 * painters.
 */
public class GradientAreaPainter {

    /** The horizontal flag. */
    private final boolean horizontal;

    /**
     * Creates a new painter.
     *
     * @param horizontal true: the gradient runs along the value axis, from the base line to the
     *            top; false: it runs along the category (or x) axis
     */
    public GradientAreaPainter(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Returns the paint to fill an area with.
     *
     * @param itemPaint the paint of the series
     * @param dataArea the data area the gradient spans
     * @param orientation the orientation of the plot
     * @return the paint
     */
    public Paint getAreaPaint(Paint itemPaint, Rectangle2D dataArea, PlotOrientation orientation) {
        if(itemPaint instanceof Color || dataArea == null) {
            return itemPaint;
        }
        Color c0;
        Color c1;
        if(itemPaint instanceof GradientPaint) {
            c0 = ((GradientPaint) itemPaint).getColor1();
            c1 = ((GradientPaint) itemPaint).getColor2();
        } else {
            c0 = Color.blue;
            c1 = Color.blue.brighter();
        }
        float minX = (float) dataArea.getMinX();
        float minY = (float) dataArea.getMinY();
        float maxX = (float) dataArea.getMaxX();
        float maxY = (float) dataArea.getMaxY();
        boolean valueAxisVertical = orientation != PlotOrientation.HORIZONTAL;
        if(horizontal == valueAxisVertical) {
            // from the bottom to the top
            return new GradientPaint(minX, maxY, c0, minX, minY, c1);
        }
        // from the left to the right
        return new GradientPaint(minX, minY, c0, maxX, minY, c1);
    }
}
