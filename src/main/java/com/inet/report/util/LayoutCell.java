/*
 * Holds a layout context with column, row and depth positions; the constructor sets all four
 * fields, and the class only reads them afterwards.
 */
package com.inet.report.util;

import com.inet.report.layout.LayoutContext;

public final class LayoutCell {

    private LayoutContext layout;
    private int column;
    private int row;
    private int depth;
    public LayoutCell(LayoutContext layout, int column, int row, int depth) {
        this.layout = layout;
        this.column = column;
        this.row = row;
        this.depth = depth;
    }

    public final LayoutContext getLayout() {
        return layout;
    }
    
    public final int getDepth() {
        return depth;
    }
    
    public final int getColumn() {
        return column;
    }
    
    /**
     * @return the row
     */
    public final int getRow() {
        return row;
    }
}
