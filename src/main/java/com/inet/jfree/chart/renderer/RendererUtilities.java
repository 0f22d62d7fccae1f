package com.inet.jfree.chart.renderer;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.renderer.AbstractRenderer;

/**
 * Drawing helpers shared by the bar painters.
 */
public class RendererUtilities {

    /**
     * Draws the outline of an item with the outline stroke and paint the renderer gives for it.
     * Nothing is drawn if the outline is not wanted or the renderer has no stroke or paint for it.
     *
     * @param g2 the graphics target
     * @param renderer the renderer of the item
     * @param row the row (series) index
     * @param column the column (item) index
     * @param shape the shape of the item
     * @param draw whether the outline is wanted
     */
    public static void drawOutline(Graphics2D g2, AbstractRenderer renderer, int row, int column, Shape shape, boolean draw) {
        if(!draw) {
            return;
        }
        Stroke stroke = renderer.getItemOutlineStroke(row, column);
        Paint paint = renderer.getItemOutlinePaint(row, column);
        if(stroke != null && paint != null) {
            g2.setStroke(stroke);
            g2.setPaint(paint);
            g2.draw(shape);
        }
    }
}
