/*
 * Represents a table grid in the layout tree, sized by the sums of its column widths and row
 * heights taken at construction. It adds one horizontal child line below each row, spanning the
 * full grid width, with Y values counted from 0 rather than from the grid's Y.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.crosstab.ArrayUtil;
import com.inet.report.renderer.doc.controller.TableLayout2;
import com.inet.report.renderer.doc.layout.LayoutElement;
import com.inet.report.renderer.doc.layout.LayoutLine;

public class CrosstabLayout extends LayoutElement {

    private final TableLayout2 grid;

    private final int          gridWidth;

    private final int          gridHeight;

    private int[]              columnWidths;

    private int[]              rowHeights;

    public CrosstabLayout(  LayoutElement parent, TableLayout2 element ) {
        super( parent, false, true );
        grid = element;
        columnWidths = element.getColWidths();
        rowHeights = element.getRowHeights();
        // The totals are computed once, so X2 and Y2 are always the grid's X and Y plus these
        // fixed sums.
        gridWidth = ArrayUtil.sum( columnWidths, 0, columnWidths.length );
        gridHeight = ArrayUtil.sum( rowHeights, 0, rowHeights.length );
        addRowLines();
    }

    private void addRowLines() {
        int lineY = 0;
        for( int row = 0; row < rowHeights.length; row++ ) {
            // Rows of 20, 30 and 25 give lines at y 20, 50 and 75, and the last one lies on the
            // grid's bottom edge.
            lineY += rowHeights[row];
            addChild( new LayoutLine( this, 0, lineY, gridWidth, lineY, false, false ) );
        }
    }

    @Override
    public int getLeft() {
        return grid.getX();
    }

    @Override
    public int getTop() {
        return grid.getY();
    }

    @Override
    public int getX2() {
        return grid.getX() + gridWidth;
    }

    @Override
    public int getY2() {
        return grid.getY() + gridHeight;
    }

}
