/*
 * Fills XY bars with a two-color gradient derived from the renderer's item paint, delegating solid
 * colors to the library's standard XY painter. Gradient paints supply both colors, and other
 * paints default to blue shades. The horizontal flag and the bar's base set the gradient's
 * direction. Afterwards the bar width is taken from the plot orientation to decide whether an
 * outline is drawn.
 */
package com.inet.jfree.chart.renderer.xy;

import org.jfree.chart.plot.PlotOrientation;
import com.inet.jfree.chart.renderer.RendererUtilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.ui.RectangleEdge;

/**
 * A painter that fills XY bars with a simple two-color gradient.
 */
public class SimpleGradientXYBarPainter extends StandardXYBarPainter {
    /** The horizontal flag. */
    private boolean horizontal;

    /**
     * Creates a new painter.
     *
     * @param horizontal selects the gradient direction relative to the base of the bar.
     */
    public SimpleGradientXYBarPainter(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    public void paintBar(Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base) {
        Paint itemPaint = renderer.getItemPaint(row, column);
        Color c0 = null;
        Color c1 = null;
        if(itemPaint instanceof Color) {
            super.paintBar(g2, renderer, row, column, bar, base);
            return;
        }
        // Only the two end colors of a gradient paint are kept; its own start and end points are
        // replaced by points on the bar's bounds.
        if(itemPaint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) itemPaint;
            c0 = gp.getColor1();
            c1 = gp.getColor2();
        } else {
            c0 = Color.blue;
            c1 = Color.blue.brighter();
        }
        // A fully transparent first color leaves the bar unpainted, with no outline.
        if(c0.getAlpha() == 0) {
            return;
        }
        Rectangle2D bounds = bar.getBounds2D();
        GradientPaint gp = null;
        // With the flag set, c0 starts at the base edge: a bar based at the bottom with y from 40
        // to 200 runs from c0 at y=200 to c1 at y=40.
        if(horizontal) {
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
            if(base == RectangleEdge.TOP || base == RectangleEdge.BOTTOM) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMaxX(), (float) bounds.getMinY(), c1);
            } else if(base == RectangleEdge.LEFT || base == RectangleEdge.RIGHT) {
                gp = new GradientPaint((float) bounds.getMinX(), (float) bounds.getMinY(), c0, (float) bounds.getMinX(), (float) bounds.getMaxY(), c1);
            }
        }
        g2.setPaint(gp);
        g2.fill(bar);
        double barWidth = 0;
        // The renderer must be attached to a plot here. In a horizontal plot bars are measured
        // across y, so a bar 6 tall and 120 wide has width 6, which is above 3, and it gets an
        // outline if the renderer enables outlines.
        PlotOrientation orientation = renderer.getPlot().getOrientation();
        if(orientation == PlotOrientation.HORIZONTAL) {
            barWidth = bar.getHeight();
        } else {
            barWidth = bar.getWidth();
        }
        RendererUtilities.drawOutline(g2, renderer, row, column, bar, renderer.isDrawBarOutline() && barWidth > 3.00);
    }
}
