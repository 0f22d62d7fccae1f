package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Painter which records the y position where the painting of its view stopped at the clip boundary.
 */
public class HtmlViewPainter implements ViewPainter {

    /**
     * Y Position on the page where the element stopped the paint process
     */
    private int pendingY = Integer.MAX_VALUE;

    /**
     * <code>true</code> if this painter has finished the painting of its view
     */
    private boolean finished;

    /**
     * @see com.inet.html.ViewPainter#paint(java.awt.Graphics, java.awt.Shape)
     */
    @Override
    public boolean paint( Graphics g, Shape s ) {
        // Once a view has been painted completely, it is skipped on later pages.
        if( finished ) {
            return false;
        }

        // The shape must be a Rectangle, otherwise a ClassCastException is thrown.
        final Rectangle bounds = (Rectangle)s;
        final int y = bounds.y;
        final int width = bounds.width;
        final int height = bounds.height;

        if( width == 0 || height == 0 ) {
            // OK we could paint, but there's nothing to draw
            return false;
        }

        // Only the vertical extent is tested. The x and width of the clip itself are used, so
        // horizontal overflow never counts.
        final Rectangle clip = g.getClipBounds();
        // the view lies completely within the clip
        if( clip.contains( clip.x, y, clip.width, height ) ) {
            finished = true;
            pendingY = Integer.MAX_VALUE;
            return true;
        }

        // The view starts below the clip top but does not fit, so it is not painted and its top is
        // kept for the next page. Example: a clip from 0 to 100 and a view at y 80 with height 40
        // give pendingY 80.
        if( clip.y < y ) {
            pendingY = y;
            return false;
        }

        // A view that starts at or above the clip top is painted in part.
        pendingY = Integer.MAX_VALUE;
        return true;
    }

    /**
     * Gets the y position where the paint was stopped.
     * 
     * @return the y position where the paint was stopped or Integer.MAX_VALUE.
     */
    public int getPendingY() {
        return pendingY;
    }

    /**
     * @return <code>true</code> if the painting of the view was finished.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @see com.inet.html.ViewPainter#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh painter with no state.
        return new HtmlViewPainter();
    }

}
