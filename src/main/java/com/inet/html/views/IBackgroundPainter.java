package com.inet.html.views;

import java.awt.Graphics;

/**
 * Paints the background of an element into a rectangle, e.g. the background of a table row or column behind the
 * cells.
 */
public interface IBackgroundPainter {

    /**
     * Paint the background.
     * @param g the graphics
     * @param x the left edge
     * @param y the top edge
     * @param width the width
     * @param height the height
     */
    public void paint( Graphics g, int x, int y, int width, int height );
}
