package com.inet.report.encode.html;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * View painter that paints only the views fitting into the current clip and reports the first view that has to go to
 * the next page.
 */
public class PagedPainter implements ViewPainter {

    private boolean wasPaint;

    private final PagedPainterFactory pagedPainterFactory;

    PagedPainter(PagedPainterFactory pagedPainterFactory) {
        this.pagedPainterFactory = pagedPainterFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean paint(Graphics g, Shape bounds) {
        // After one complete paint, this painter declines every later call.
        if (wasPaint) {
            return false;
        }
        Rectangle b = bounds.getBounds();
        if (b.width == 0 || b.height == 0) {
            return false; // nothing to paint for empty bounds
        }
        Rectangle rect = g.getClipBounds();
        if (rect == null) {
            wasPaint = true;
            return true;
        }
        if (b.getMaxY() < rect.getMinY()) {
            return false; // we aren't there yet to paint
        }
        // A view that crosses the clip bottom and starts below the clip top is deferred, and its
        // top becomes a candidate start for the next page. A view starting at or above the clip
        // top is painted anyway, so an oversized view cannot be deferred forever.
        if (b.getMaxY() > rect.getMaxY() && (b.y > rect.y)) {
            pagedPainterFactory.notifyNotPaintedView((int)b.getMinY());
            return false;
        }
        // A view taller than the clip stays repaintable for the following pages.
        wasPaint = b.height < rect.height;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone starts with fresh paint state but reports to the same factory.
        return new PagedPainter(pagedPainterFactory);
    }
}
