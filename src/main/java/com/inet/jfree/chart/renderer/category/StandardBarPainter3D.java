/*
 * Paints one face of a 3D bar in the renderer's solid item color, darkening every face except the
 * front, then draws an outline when the bar is wider than 3.
 */
package com.inet.jfree.chart.renderer.category;

import com.inet.jfree.chart.renderer.RendererUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.ui.RectangleEdge;

/**
 * A painter that fills the faces of 3D bars with a solid color, drawing all faces but the front one darker.
 */
public class StandardBarPainter3D extends StandardBarPainter implements BarPainter {

    /**
     * Default constructor.
     */
    public StandardBarPainter3D() {
    }

    /**
     * Overridden so that the interface default, not the standard painter's concrete method,
     * handles calls without state; the default paints the Front face.
     */
    @Override
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base) {
        BarPainter.super.paintBar(g2, renderer, row, column, bar, base);
    }

    @Override
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, Shape bar, RectangleEdge base, CategoryItemRendererState state, Faces face) {
        Paint itemPaint = renderer.getItemPaint(row, column);

        // Only solid colors are supported; gradient or texture paints make this method throw.
        if(!(itemPaint instanceof Color)) {
            throw new IllegalStateException("Item paint is not a color: " + itemPaint);
        }

        Color color = (Color) itemPaint;
        // A fully transparent color returns early, so neither fill nor outline is drawn.
        if(color.getAlpha() == 0) {
            return;
        }

        if(!face.equals(Faces.Front)) {
            color = color.darker();
        }

        g2.setPaint(color);
        g2.fill(bar);
        RendererUtilities.drawOutline(g2, renderer, row, column, bar, renderer.isDrawBarOutline() && state.getBarWidth() > 3.00);
    }
}
