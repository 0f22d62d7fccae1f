package com.inet.report.renderer.xls;

/**
 * A row-slice is one parts of an grouped element.<br>
 * One slice represents one row of the complete group.
 * 
 */
public class RowSlice {

    /**
     * Holds the y position of this slice
     */
    private int y;

    /**
     * Holds the height of this slice
     */
    private int height;

    /**
     * Calculated index in row matrix
     */
    private int index;

    /**
     * Creates a new line slice.
     * 
     * @param y The top position of this element
     * @param height The height of this element
     */
    RowSlice ( int y, int height ) {
        // y and height are pixel values; the matrix row comes later through setIndex.
        this.y = y;
        this.height = height;
    }

    /**
     * Sets the calculated index in row matrix.
     * 
     * @param index to set
     */
    void setIndex( int index ) {
        // Until set, index is 0, which cannot be told apart from the first matrix row.
        this.index = index;
    }

    /**
     * Gets the top position (y) of this element.
     *
     * @return The y position of this element.
     */
    int getY() {
        return y;
    }

    /**
     * Gets the calculated index in row matrix.
     *
     * @return The index
     */
    int getIndex() {
        // Gives 0 when setIndex was never called.
        return index;
    }

    /**
     * Gets the height of this element.
     *
     * @return The height of this element
     */
    int getHeight() {
        return height;
    }
}
