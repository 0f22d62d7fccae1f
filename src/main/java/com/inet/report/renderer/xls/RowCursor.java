package com.inet.report.renderer.xls;

import com.inet.report.Element;

/**
 * A row cursor indicates where this row start and end.
 */
public class RowCursor {

    /**
     * Returned if no height is available
     */
    public static final int HEIGHT_NOT_DEFINED = -1;

    /**
     * The top row
     */
    public static final int TOP_ROW = 1;

    /**
     * Current element
     */
    private Element element;

    /**
     * The row index
     */
    private int index;

    /**
     * The height values for all rows
     */
    private int[] heights;

    /**
     * Offset that will be added to current row
     */
    private int offset;

    /**
     * Creates a new row cursor
     * 
     * @param element The current element
     * @param heights The heights of all rows
     */
    RowCursor( Element element, int[] heights ) {
        // The heights array is kept, not copied, so later changes by the caller show through the
        // cursor.
        this.element = element;
        this.heights = heights;
    }

    /**
     * Returns the sum of the heights up to and including the current row
     * 
     * @return The summed heights in pixel or HEIGHT_NOT_DEFINED
     */
    int getTop() {
        // Includes the current row. Example: heights {10,20,30} at index 1 gives 30; past the end
        // gives -1.
        if( index < heights.length ) {
            int top = 0;
            for( int i = 0; i <= index; i++ ) {
                top += heights[i];
            }
            return top;
        }
        return HEIGHT_NOT_DEFINED;
    }

    /**
     * Returns the offset plus the height of the current row
     * 
     * @return The bottom pos in pixel or HEIGHT_NOT_DEFINED
     */
    int getBottom() {
        // Offset is not part of getTop, so the two values measure from different origins. Example:
        // offset 5, height 20 gives 25.
        if( index < heights.length ) {
            return offset + heights[index];
        }
        return HEIGHT_NOT_DEFINED;
    }

    /**
     * Returns the next height
     * 
     * @return The next element height or HEIGHT_NOT_DEFINED
     */
    int getNextHeight() {
        // Returns -1 on the last row as well as past the end.
        if( index < heights.length - 1 ) {
            return heights[index + 1];
        }
        return HEIGHT_NOT_DEFINED;
    }

    /**
     * Returns the height of the current row if it is not the first row
     * 
     * @return The height or HEIGHT_NOT_DEFINED
     */
    int getPreviousHeight() {
        // Despite the name this reads the current row's height; only index 0 is excluded.
        if( index > 0 ) {
            return heights[index];
        }
        return HEIGHT_NOT_DEFINED;
    }

    /**
     * Move the cursor one row down
     */
    void next() {
        // No bound check; after the last row hasMore turns false and the getters return
        // HEIGHT_NOT_DEFINED.
        index++;
    }

    /**
     * Add some offset to current row
     * 
     * @param offset The height in pixel
     */
    void setOffset( int offset ) {
        // Replaces any earlier offset rather than adding to it.
        this.offset = offset;
    }

    /**
     * Return true if the cursor has next row
     * 
     * @return true if there are more rows
     */
    boolean hasMore() {
        return index < heights.length;
    }

    /**
     * Returns the current element
     * 
     * @return The current element
     */
    Element getElement() {
        return element;
    }

    /**
     * Returns true if on first row
     * 
     * @return if the cursor on first row
     */
    boolean isFirst() {
        return index == 0;
    }

}
