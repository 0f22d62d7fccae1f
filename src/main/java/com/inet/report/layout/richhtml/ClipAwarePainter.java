package com.inet.report.layout.richhtml;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * A painter that knows, when some part got clipped and not painted.
 */
public class ClipAwarePainter implements ViewPainter {
    
    /**
     * Integer.MAX_VALUE means "not clipped", and it is the neutral value for the minimum taken in
     * RichHtmlView.
     */
    private int firstClippedY = Integer.MAX_VALUE;
    private boolean painted;

    @Override
    public boolean paint(Graphics g, Shape allocation) {
        // Once painted, a view is never painted again, so content split across pages is not drawn
        // twice.
        if (painted) {
            return false; //do not paint twice
        }
        Rectangle rect = (Rectangle)allocation; 
        if (rect.width == 0 || rect.height == 0) {
            return false; //do not paint objects without size
        }
        Rectangle clipBounds = g.getClipBounds();
        // Only the vertical span is tested; the clip's own x range is used so horizontal clipping
        // is ignored.
        if (clipBounds != null && !clipBounds.contains(clipBounds.x, rect.y, clipBounds.width, rect.height)) {
            // A view cut at the top belongs to an earlier page, so it is not a break point.
            if (clipBounds.y >= rect.y) { //top clipped, but not bottom
                firstClippedY = Integer.MAX_VALUE;//this region is logically not clipped
                return true;
            } else {//bottom of Page
                // A view cut at the bottom marks where the next page has to start.
                firstClippedY = rect.y;
            }
            return false;
        }
        painted = true;
        firstClippedY = Integer.MAX_VALUE;//this region is logically not clipped
        return true;
    }

    /**
     * Return the y-position where painting got clipped.
     * 
     * @return the y-position where painting got clipped
     */
    public int getFirstClippedY() {
        return firstClippedY;
    }

    /**
     * @return true, if the view was painted
     */
    public boolean isPainted() {
        return painted;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A clone starts fresh, with no clip and not painted, instead of copying the state.
        return new ClipAwarePainter();
    }
}
