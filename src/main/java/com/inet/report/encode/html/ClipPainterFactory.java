package com.inet.report.encode.html;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

/**
 * A factory that create ClipPainter for a ViewPainter
 */
class ClipPainterFactory implements PainterFactory {
    
    /**
     * MAX_VALUE marks that no skipped element has been recorded since the last reset.
     */
    private int minClipY = Integer.MAX_VALUE;

    @Override
    public ViewPainter createInstance() {
        return new ClipPainter( this );
    }
    
    /**
     * report a y value where the painter stops painting
     * @param y the y position
     */
    public void recordClipY( int y ) {
        // The smallest y wins, so no skipped element is lost on the next page.
        minClipY = Math.min( y, minClipY );
    }

    /**
     * reset the recorded clip position
     */
    public void reset() {
        minClipY = Integer.MAX_VALUE;
    }

    /**
     * 
     * @return the minimal y position where the view have skipped a painting operation
     */
    public int getMinClipY() {
        return minClipY;
    }

}
