package com.inet.report.layout;

import com.inet.report.Element;

import java.awt.Graphics2D;

/**
 * Gives the HTML renderer a canvas and collects its link areas.
 */
public interface ElementPainter {

    /**
     * Creates an Graphics2D instance for the given <code>element</code>.
     * 
     * @param element the element
     * @param height the height to paint
     * @return the graphics
     */
    public Graphics2D createGraphics( Element element, int height );
    
    /**
     * Adds a link area starting at <code>x</code> and <code>y</code> with the width <code>w</code> and the
     * height <code>h</code>.
     * 
     * @param x the x position
     * @param y the y position
     * @param w the width
     * @param h the height
     * @param dest the link destination
     * @param desturl the link destination url
     */
    public void addLink( int x, int y, int w, int h, String dest, String desturl );

}
