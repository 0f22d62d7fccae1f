/*
 * Paints one face of a 3D bar per call, filling it from the renderer's item paint. Solid colors go
 * to the parent 3D painter. Otherwise two end colors come from a gradient paint, or default to
 * blue shades, and are laid out as a gradient whose direction depends on the horizontal flag and
 * the bar's base. End faces are filled flat, and an outline may follow the fill.
 */
package com.inet.jfree.chart.renderer.category;

import com.inet.jfree.chart.renderer.RendererUtilities;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.ui.RectangleEdge;

/**
 * A painter that draws the faces of 3D bars with a two-color gradient.
 */
public class GradientBarPainter3D extends StandardBarPainter3D {
    /** The horizontal flag. */
    private boolean horizontal;

    /**
     * Creates a new painter.
     *
     * @param horizontal selects the gradient direction relative to the base of the bar.
     */
    public GradientBarPainter3D(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * The gradient spans the bounds of the shape passed in, so each face shape gets its own full
     * c0-to-c1 run.
     */
    @Override
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, Shape bar, RectangleEdge base, CategoryItemRendererState state, Faces face) {
        Paint itemPaint = renderer.getItemPaint(row, column);
        Color c0 = null;
        Color c1 = null;
        // Solid colors keep the parent's look: one flat color, darkened on every face but the
        // front.
        if(itemPaint instanceof Color) {
            super.paintBar(g2, renderer, row, column, bar, base, state, face);
            return;
        }
        if(itemPaint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) itemPaint;
            c0 = gp.getColor1();
            c1 = gp.getColor2();
        } else {
            // Any paint that is neither a Color nor a GradientPaint falls back to blue shading,
            // and its own pattern is not used.
            c0 = Color.blue;
            c1 = Color.blue.brighter();
        }
        // Only the first color is checked: a fully transparent start color skips the face
        // entirely, even if the end color is visible.
        if(c0.getAlpha() == 0) {
            return;
        }
        Rectangle2D bounds2d = bar.getBounds2D();
        if(horizontal) {
            // With the flag set, the gradient runs along the bar's length. For a bottom-based bar
            // with y from 50 to 150, c0 sits at y=150 and c1 at y=50, so the Top face is flat c1
            // and the Bottom face flat c0.
            if(base == RectangleEdge.BOTTOM) {
                if(face.equals(Faces.Top)) {
                    itemPaint = c1;
                } else if(face.equals(Faces.Bottom)) {
                    itemPaint = c0;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMinX(), (float) bounds2d.getMaxY(), c0, (float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c1);
                }
            } else if(base == RectangleEdge.TOP) {
                if(face.equals(Faces.Top)) {
                    itemPaint = c0;
                } else if(face.equals(Faces.Bottom)) {
                    itemPaint = c1;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c0, (float) bounds2d.getMinX(), (float) bounds2d.getMaxY(), c1);
                }
            } else if(base == RectangleEdge.LEFT) {
                if(face.equals(Faces.Right)) {
                    itemPaint = c0;
                } else if(face.equals(Faces.Left)) {
                    itemPaint = c1;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c0, (float) bounds2d.getMaxX(), (float) bounds2d.getMinY(), c1);
                }
            } else if(base == RectangleEdge.RIGHT) {
                if(face.equals(Faces.Right)) {
                    itemPaint = c1;
                } else if(face.equals(Faces.Left)) {
                    itemPaint = c0;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMaxX(), (float) bounds2d.getMinY(), c0, (float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c1);
                }
            }
        } else {
            // Without the flag, the gradient crosses the bar's thickness: left to right for bars
            // based on the top or bottom edge, and top to bottom for bars based on the left or
            // right edge.
            if(base == RectangleEdge.TOP || base == RectangleEdge.BOTTOM) {
                if(face.equals(Faces.Left)) {
                    itemPaint = c0;
                } else if(face.equals(Faces.Right)) {
                    itemPaint = c1;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c0, (float) bounds2d.getMaxX(), (float) bounds2d.getMinY(), c1);
                }
            } else if(base == RectangleEdge.LEFT || base == RectangleEdge.RIGHT) {
                if(face.equals(Faces.Top)) {
                    itemPaint = c0;
                } else if(face.equals(Faces.Bottom)) {
                    itemPaint = c1;
                } else {
                    itemPaint = new GradientPaint((float) bounds2d.getMinX(), (float) bounds2d.getMinY(), c0, (float) bounds2d.getMinX(), (float) bounds2d.getMaxY(), c1);
                }
            }
        }
        // If base is none of the four edges, no branch matched and the renderer's original paint
        // is used unchanged.
        g2.setPaint(itemPaint);
        g2.fill(bar);
        // Outlines are drawn only when the renderer enables them and the bar width held in the
        // state exceeds 3, so bars 3 units wide or narrower get none.
        RendererUtilities.drawOutline(g2, renderer, row, column, bar, renderer.isDrawBarOutline() && state.getBarWidth() > 3.00);
    }
}
