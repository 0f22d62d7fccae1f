/*
 * Decides whether a view may be painted against the current graphics clip, and paints each
 * instance at most once. When a view starts below the clip top but runs past its bottom, its top
 * is kept in pendingY.
 */
package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class HtmlViewPainter implements ViewPainter {

    private int pendingY = Integer.MAX_VALUE;

    private boolean painted;

    /**
     * {@inheritDoc}
     */
    public boolean paint( Graphics g, Shape clip ) {
        if( painted ) {
            return false;
        }
        Rectangle clipRect = (Rectangle)clip;

        // don't fire on invisible views
        if( clipRect.width == 0 || clipRect.height == 0 )
            return false;

        Rectangle rect = g.getClipBounds();
        // Only the vertical span is tested, because the clip's own x and width are reused.
        if( rect != null && !rect.contains( rect.x, clipRect.y, rect.width, clipRect.height ) ) {
            // A view cut at the clip top is reported paintable but is not marked painted.
            if( rect.y >= clipRect.y ) {
                pendingY = Integer.MAX_VALUE;
                return true;
            }
            pendingY = clipRect.y;
            return false;
        }
        painted = true;
        pendingY = Integer.MAX_VALUE;
        return true;
    }

    /**
     * @return the pendingY
     */
    public int getPendingY() {
        return pendingY;
    }

    /**
     * @return the painted
     */
    public boolean isPainted() {
        return painted;
    }

    /**
     * {@inheritDoc}
     */
    public Object clone() throws CloneNotSupportedException {
        // A clone starts unpainted with no pending y and copies no state.
        return new HtmlViewPainter();
    }

}
