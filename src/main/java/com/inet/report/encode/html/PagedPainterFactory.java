package com.inet.report.encode.html;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * Creates {@link PagedPainter} instances and collects the smallest y position of the views that were not painted.
 */
class PagedPainterFactory implements PainterFactory {

    /**
     * MAX_VALUE means no view was deferred since the last reset. HTMLDecoder tests for exactly
     * this value.
     */
    private int minNotPainted = Integer.MAX_VALUE;

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewPainter createInstance() {
        return new PagedPainter(this);
    }

    /**
     * Only the smallest top y is kept.
     */
    public void notifyNotPaintedView(int yTop) {
        minNotPainted = Math.min(yTop, minNotPainted);
    }

    public void reset() {
        minNotPainted = Integer.MAX_VALUE;
    }

    public int getNextYOffset() {
        return minNotPainted;
    }

}
