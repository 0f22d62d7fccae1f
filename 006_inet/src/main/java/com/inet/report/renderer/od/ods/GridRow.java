package com.inet.report.renderer.od.ods;

import java.util.ArrayList;

/**
 * A row of a content grid
 */
class GridRow {

    private final ArrayList<GridCell> cells = new ArrayList<>();
    private final int startRow;
    private final int endRow;
    /**
     * Derived from the offsets: a row from 100 to 300 has a height of 200.
     */
    private final int height;
    private final int rowIndex;

    /**
     * Both counters start at 0 and only increase, so repeated requests for the same row add up.
     */
    private int breakBeforeCount;
    private int breakAfterCount;

    /**
     * Constructor
     *
     * @param startRow           the starting y coordinate
     * @param endRow             the ending y coordinate
     * @param columnOffsets      all column offsets, all columns are created
     * @param rowIndex           the index of this row
     */
    GridRow(int startRow, int endRow, int[] columnOffsets, int rowIndex) {
        super();
        this.startRow = startRow;
        this.endRow = endRow;
        this.height = endRow - startRow;

        // One cell per interval between offsets: n offsets give n - 1 cells, and a single offset
        // gives an empty row.
        for (int i = 0; i < columnOffsets.length - 1; i++) {
            GridCell current = new GridCell(this, columnOffsets[i], columnOffsets[i + 1], i);
            cells.add(current);
        }
        this.rowIndex = rowIndex;
    }

    /**
     * @return the start y coordinate in 1/20 pt
     */
    int getStartRow() {
        return startRow;
    }

    /**
     * @return the end y coordinate in 1/20 pt
     */
    int getEndRow() {
        return endRow;
    }

    /**
     * @return the cells, never null
     */
    ArrayList<GridCell> getCells() {
        // This is the row's own list, and callers change cells through it.
        return cells;
    }

    /**
     * @return the height of the row
     */
    int getHeight() {
        return height;
    }

    /**
     * @return the index of this row in the table grid
     */
    int getRowIndex() {
        return rowIndex;
    }

    /**
     * Increment the number of breaks that have to be made before this row
     */
    void incrementBreakBefore() {
        this.breakBeforeCount++;
    }

    /**
     * @return the number of breaks that have to be made before this row
     */
    int getBreakBefore() {
        return breakBeforeCount;
    }

    /**
     * Increment the number of breaks that have to be made after this row
     */
    void incrementBreakAfter() {
        this.breakAfterCount++;
    }

    /**
     * @return the number of breaks that have to be made after this row
     */
    int getBreakAfter() {
        return breakAfterCount;
    }

}
