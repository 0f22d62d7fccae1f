package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RectangularShape;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.ui.RectangleEdge;

/**
 * Bars drawn on charts can be rendered in different ways that can be specified with an implementation of this interface. A {@link BarRenderer} passes
 * itself and render hints to the BarPainter.
 */
public interface BarPainter extends org.jfree.chart.renderer.category.BarPainter {
    /** The faces that can be painted. */
    public enum Faces {
        /** Top face. */
        Top,
        /** Bottom face. */
        Bottom,
        /** Left face. */
        Left,
        /** Right face. */
        Right,
        /** Surface front. */
        Front,
        /** Surface back. */
        Back
    }

    /**
     * Paints a bar using settings directly from the renderer and the state of the renderer. It is expected that each BarPainter implementation may use
     * different settings.
     *
     * @param g2 the (2D) graphics device.
     * @param renderer the renderer.
     * @param row the row index (zero-based).
     * @param column the column index (zero-based).
     * @param bar the bar.
     * @param base indicates which edge of the bar is the base (for handling negative values).
     * @param state the renderer state.
     * @param face the face to paint.
     */
    public void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, Shape bar, RectangleEdge base, CategoryItemRendererState state, Faces face);

    /**
     * Paints the front face of a bar for a renderer that passes no state; the bar width is read from the bar.
     *
     * @param g2 the (2D) graphics device.
     * @param renderer the renderer.
     * @param row the row index (zero-based).
     * @param column the column index (zero-based).
     * @param bar the bar.
     * @param base indicates which edge of the bar is the base.
     */
    @Override
    public default void paintBar(Graphics2D g2, BarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base) {
        CategoryItemRendererState state = new CategoryItemRendererState(null);
        state.setBarWidth(base == RectangleEdge.LEFT || base == RectangleEdge.RIGHT ? bar.getHeight() : bar.getWidth());
        paintBar(g2, renderer, row, column, bar, base, state, Faces.Front);
    }

    /**
     * Paints a bar shadow using settings directly from the renderer and the state of the renderer. It is expected that each BarPainter implementation may use
     * different settings.
     *
     * @param g2 the graphics target.
     * @param renderer the bar renderer.
     * @param row the row index (zero-based).
     * @param column the column index (zero-based).
     * @param bar the bar.
     * @param base indicates the base of the bar - can be <code>null</code> for simple rectangular bars.
     * @param pegShadow should the base of the shadow be "pegged" to the base line.
     */
    public void paintBarShadow(Graphics2D g2, BarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base, boolean pegShadow);

}
