package com.inet.report.layout;

import com.inet.report.Element;

import java.awt.Graphics2D;

/**
 * An interface to abstract the painting of the layout.
 */
public interface LayoutGraphics
{

    /** Creates the graphics for an element.
     * @param element the element to be painted
     * @param secondaryIndex the secondary index of the element
     * @return the Graphics
     */
    public Graphics2D createGraphics( Element element, int secondaryIndex );

    /**
     * Draws a Text into the graphics2D
     *
     * @param x  the x position of the Text.
     * @param y the y position of the Text.
     * @param w the maximum width of the text
     * @param h the height of the text
     * @param text the text
     * @param alignment the text alignment
     */
    public void drawText( int x, int y, int w, int h, String text, String alignment );
}
