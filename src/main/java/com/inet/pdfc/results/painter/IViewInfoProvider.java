package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;

/**
 * Supplies the geometry of the current result view, such as the zoom scale, the visible area and
 * page positions, for each document side.
 */
@InternalApi
public interface IViewInfoProvider
{
    /**
     * A rectangle carrying an additional vertical offset next to its bounds, as returned for the
     * marker line position.
     */
    @InternalApi
    public static class ViewInfo extends Rectangle
    {
        /**
         * Set only in the constructor and never changed afterwards.
         */
        private int yOffset;

        /**
         * Creates a ViewInfo
         * 
         * @param x the x position
         * @param y the y position
         * @param width the width
         * @param height the height
         * @param yOffset the offset
         */
        public ViewInfo( int x, int y, int width, int height, int yOffset )
        {
            super( x, y, width, height );
            this.yOffset = yOffset;
        }

        /**
         * Get the offset
         * 
         * @return int
         */
        public int getYOffset()
        {
            return yOffset;
        }
    }

    /**
     * @return the view scale
     */
    double getViewScale();

    /**
     * Computes the position and width of the marker line in the legend. The position is expressed as an offset of the current
     * document.
     * 
     * @param leftSide selects the left or the right document
     * @return dimension containing the position and width of the marker line
     */
    ViewInfo computeCurrentViewPosition( boolean leftSide );

    /**
     * Computes the viewable area of the current document. It can contain negative values and values above the document size, which
     * indicate an offset between the component and the document.
     * 
     * @param leftSide selects the left or the right document
     * @return the current view area
     */
    Rectangle computeCurrentDocumentPosition( boolean leftSide );

    /**
     * Gives the absolute position of the top border of the given page.
     * 
     * @param page the number of the page
     * @param leftSide selects the left or the right document
     * 
     * @return the page position to the top border of the document
     */
    int getPageGap( int page, boolean leftSide );

    /**
     * Update the markerRect differently, so the section between the rect and whole document remains the same, but looks even
     * 
     * @param rect current markerRect
     * @param leftSide selects the left or the right document
     * @return the position and width of the adjusted marker line in the legend
     */
    public Rectangle updateMarkerRect( Rectangle rect, boolean leftSide );

    /**
     * Compute the center offset for each side
     * 
     * @param gap the gap between both documents
     * @param leftSide selects the left or the right document
     * @param isVertical true if height should center
     * @return the center offset
     */
    int getCenterOffset( int gap, boolean leftSide, boolean isVertical );
}
