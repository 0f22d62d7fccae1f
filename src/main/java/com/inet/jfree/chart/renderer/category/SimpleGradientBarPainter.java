/*
 * Fills a 2D category bar with a two-color gradient taken from the renderer's item paint. Solid
 * colors are painted by the library's standard painter. Gradient paints supply both colors, and
 * other paints fall back to blue shades. The horizontal flag and the bar's base decide the
 * gradient's direction, and the face argument is ignored, so every face gets the same fill.
 */
package com.inet.jfree.chart.renderer.category;

import com.inet.jfree.chart.renderer.RendererUtilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.RectangularShape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.ui.RectangleEdge;

/**
 * A painter that fills bars with a simple two-color gradient.
 */
public class SimpleGradientBarPainter extends StandardBarPainter implements BarPainter {
    /** The horizontal flag. */
    private boolean horizontal;

    /**
     * Creates a new painter.
     *
     * @param horizontal selects the gradient direction relative to the base of the bar.
     */
    public SimpleGradientBarPainter(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * The standard painter's concrete method would win over the interface default. This override
     * routes the call through the default instead, which builds a state holding the bar width and
     * paints the Front face.
     */
    @Override
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base) {
        BarPainter.super.paintBar(g2, renderer, row, column, bar, base);
    }

    @Override
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, Shape bar, RectangleEdge base, CategoryItemRendererState state, Faces face) {
        Paint itemPaint = renderer.getItemPaint(row, column);
        Color c0 = null;
        Color c1 = null;
        if(itemPaint instanceof Color) {
            // Solid colors ignore state and face. The standard painter receives the shape's
            // bounding rectangle, so a non-rectangular shape is painted as its bounds.
            super.paintBar(g2, renderer, row, column, bar.getBounds2D(), base);
            return;
        }
        if(itemPaint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) itemPaint;
            c0 = gp.getColor1();
            c1 = gp.getColor2();
        } else {
            c0 = Color.blue;
            c1 = Color.blue.brighter();
        }
        // A fully transparent first color skips the bar, whatever the second color is.
        if(c0.getAlpha() == 0) {
            return;
        }
        Rectangle2D bounds = bar.getBounds2D();
        GradientPaint gp = null;
        if(horizontal) {
            // With the flag set, c0 lies on the base edge and c1 on the opposite one. For a bar
            // based on the right with x from 20 to 80, c0 is at x=80 and c1 at x=20.
            if(base == RectangleEdge.TOP) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMinX(), (float) bounds.getMaxY(), c1);
            } else if(base == RectangleEdge.BOTTOM) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMaxY(), c0, (float) bounds.getMinX(), (float) bounds.getMinY(), c1);
            } else if(base == RectangleEdge.LEFT) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMaxX(), (float) bounds.getMinY(), c1);
            } else if(base == RectangleEdge.RIGHT) {
                gp = new GradientPaint((float) bounds.getMaxX(), (float) bounds.getMinY(), c0, (float) bounds.getMinX(), (float) bounds.getMinY(), c1);
            }
        } else {
            // Without the flag, the gradient runs across the bar: along x for top or bottom bases,
            // and along y for left or right bases.
            if(base == RectangleEdge.TOP || base == RectangleEdge.BOTTOM) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMaxX(), (float) bounds.getMinY(), c1);
            } else if(base == RectangleEdge.LEFT || base == RectangleEdge.RIGHT) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMinX(), (float) bounds.getMaxY(), c1);
            }
        }
        g2.setPaint(gp);
        g2.fill(bar);
        // The outline threshold uses the width carried by the state, not the shape's own size.
        RendererUtilities.drawOutline(g2, renderer, row, column, bar, renderer.isDrawBarOutline() && state.getBarWidth() > 3.00);
    }
}
