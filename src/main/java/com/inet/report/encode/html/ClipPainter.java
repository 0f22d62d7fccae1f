/*
 * Decides, view by view, whether a block is painted into the current clipped slice. Blocks cut by
 * the slice's bottom edge are reported to the ClipPainterFactory, so the next slice can start at
 * their top.
 */
package com.inet.report.encode.html;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A {@link ViewPainter} that clip the elements to a given size
 */
public class ClipPainter implements ViewPainter {

    private boolean clipped;

    private final ClipPainterFactory factory;

    ClipPainter( ClipPainterFactory factory) {
        this.factory = factory;
    }

    @Override
    public boolean paint( Graphics g, Shape alloc ) {
        // Once set, this instance declines every later call, so a block painted in one slice is
        // not drawn again in the next.
        if (clipped) {
            return false;
        }
        Rectangle bounds = alloc.getBounds();
        if (bounds.width == 0 || bounds.height == 0) {
            return false;
        }
        Rectangle cb = g.getClipBounds();
        if (cb == null) {
            clipped = true;
            return true;
        } else {
            // Blocks entirely above the clip belong to earlier slices. A block that runs past the
            // clip bottom but starts below the clip top is skipped and its top is recorded.
            if ((bounds.getMaxY() < cb.getMinY())) {
                return false;
            } else if (bounds.getMaxY() > cb.getMaxY() && bounds.y > cb.y) {
                factory.recordClipY( (int)bounds.getMinY() );
                return false;
            } else if (bounds.height < cb.height) {
                clipped = true;
            }
        }
        return true;

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy shares the factory but starts unclipped.
        return new ClipPainter( factory );
    }

}
