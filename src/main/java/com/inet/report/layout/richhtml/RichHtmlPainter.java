package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Background Painter with clipping information.
 */
public class RichHtmlPainter implements ViewPainter {

    /**
     * Integer.MAX_VALUE means nothing is left unpainted.
     */
    private int clipTop = Integer.MAX_VALUE;

    private boolean painted;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean paint( Graphics g, Shape allocation ) {
        // Paints at most once; a view drawn on one page returns false on later pages.
        if( painted ) {
            return false;
        }
        // Precondition: the allocation passed in is a Rectangle.
        Rectangle requiredRect = (Rectangle)allocation;
        // check that allocation is not empty
        if( requiredRect.width == 0 || requiredRect.height == 0 ) {
            return false;
        }

        // check that the clip actually contains the required rect
        Rectangle clipBounds = g.getClipBounds();
        // Only the vertical extent is tested, using the clip's own x and width.
        if( clipBounds != null && !clipBounds.contains( clipBounds.x, requiredRect.y, clipBounds.width, requiredRect.height ) ) {
            // The view starts at or above the clip top, so its remainder is drawn without marking
            // the view as finished.
            if( clipBounds.y >= requiredRect.y ) {
                clipTop = Integer.MAX_VALUE;
                return true;
            }
            // remember the top of the part that was not painted
            clipTop = requiredRect.y;
            return false;
        }
        painted = true;
        clipTop = Integer.MAX_VALUE;
        return true;
    }

    /**
     * @return returns the top of the clip rectangle.
     */
    public int getClipTop() {
        return clipTop;
    }

    /**
     * @return true if the painter was painted already.
     */
    public boolean isPainted() {
        return painted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh painter; no painted state is copied.
        return new RichHtmlPainter();
    }

}
