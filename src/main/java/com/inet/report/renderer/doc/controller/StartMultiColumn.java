package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * Starts a multi column section
 */
class StartMultiColumn extends StyledLayoutOperation {

    private final boolean isAcrossThenDown;

    private final int[] positions;

    /**
     * @param offset  left offset of the start position
     * @param width  the width of a single column
     * @param spacing the spacing width between the columns
     * @param colsWidth the width of all columns
     * @param isAcrossThenDown the direction of printing the multi column section: across then down or reverse
     */
    StartMultiColumn( int offset, int width, int spacing, int colsWidth, boolean isAcrossThenDown ) {
        this.isAcrossThenDown = isAcrossThenDown;
        // A leftover of at least one spacing adds a column. For example, colsWidth 1000, width 300
        // and spacing 50 give 3 columns plus 1 for the leftover 100. Width 0 throws.
        int numCols = colsWidth / width;
        if( (colsWidth % width) >= spacing ) {
            numCols++;
        }
        numCols = Math.max( 1, numCols );
        // Holds one entry more than the column count, stepping by width only. With offset 20 this
        // gives 20, 320, 620, 920, 1220.
        this.positions = new int[numCols + 1];
        for( int i = 0; i < positions.length; i++ ) {
            this.positions[i] = i * width + offset;
        }
    }

    @Override
    void draw( StyledLayout layout ) throws ReportException {
        layout.startMulticolumnRegion( positions, isAcrossThenDown );
    }

    /**
     * @return the left offset of the start position
     */
    int getOffset() {
        return positions[0];
    }

    /**
     * @return the width of a single column
     */
    int getWidth() {
        return positions[1] - positions[0];
    }

    /**
     * @return the left position of the last column
     */
    int lastX() {
        // Safe index, since there are always at least two positions.
        return positions[positions.length - 2];
    }
}
