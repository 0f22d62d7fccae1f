/*
 * Represents one cross-tab cell in the layout grid. placeInGrid stores the element in the table's
 * cell array at a given row and column, together with the element it was built from and its
 * offsets. The margin getters then read their values from that source element.
 */
package com.inet.report;

import java.io.PrintWriter;

public class CrossTabElement extends CrossTabLayoutElement {

    FieldElement[] fieldElements;
    FieldElement[] columnFieldElements;
    private Element crossTabCell;

    CrossTabElement(ReportContext engine) {
        super(201, engine);
    }

    /**
     * Row and column must lie inside the table's cell arrays, or the array store throws. Run this
     * before any margin getter: until then crossTabCell is null, which is not a CrossTabCell, so
     * each getter would warn and return 0.
     */
    final void placeInGrid(Element element, int offsetX, int offsetY, int column, int row) {
        CrossTabLayoutElement[][] grid = this.table.cells;
        this.row = row;
        CrossTabLayoutElement[] rowCells = grid[row];
        this.column = column;
        rowCells[column] = this;
        this.crossTabCell = element;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        linkSpannedCells(this);
    }

    /**
     * Stays -1 until setIndex assigns a value; rowIndex and columnIndex likewise start at -1.
     */
    private int index = -1;
    int rowIndex = -1;
    int columnIndex = -1;

    int getIndex() {
        return this.index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getLeftMargin() {
        // When cell margins are shown, the element reports no margin of its own. Otherwise the
        // margin comes from the cell's first field element, so that cell must hold at least one.
        // Any other kind of element logs a warning and yields 0.
        if (this.table.crossTab.getShowCellMargins()) {
            return 0;
        } else if (crossTabCell instanceof CrossTabCell) {
            return ((CrossTabCell) crossTabCell).getFieldElement(0).getLeftMargin();
        }
        BaseUtils.warning("TopOffset CrossTabCell -> " + crossTabCell);
        return 0;
    }

    @Override
    public int getRightMargin() {
        if (table.crossTab.getShowCellMargins()) {
            return 0;
        } else if (crossTabCell instanceof CrossTabCell) {
            return ((CrossTabCell) crossTabCell).getFieldElement(0).getRightMargin();
        }
        BaseUtils.warning("BottomOffset CrossTabCell -> " + crossTabCell);
        return 0;
    }

    @Override
    public int getTopMargin() {
        if (table.crossTab.getShowCellMargins()) {
            return 0;
        } else if (crossTabCell instanceof CrossTabCell) {
            return ((CrossTabCell) crossTabCell).getFieldElement(0).getTopMargin();
        }
        BaseUtils.warning("LeftOffsetOffset CrossTabCell -> " + crossTabCell);
        return 0;
    }

    @Override
    public int getBottomMargin() {
        if (table.crossTab.getShowCellMargins()) {
            return 0;
        } else if (crossTabCell instanceof CrossTabCell) {
            return ((CrossTabCell) crossTabCell).getFieldElement(0).getBottomMargin();
        }
        BaseUtils.warning("RightOffset CrossTabCell -> " + crossTabCell);
        return 0;
    }

    @Override
    void writeElement(PrintWriter writer, int indent) {

    }
}
