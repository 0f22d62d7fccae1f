package com.inet.report.renderer.xlsx;

import java.util.ArrayList;

/**
 * Represents a row in a <code>.xlsx</code> document.
 * Define the cells in one row in the sheet data
 * 
 */
class Row {
    private final ArrayList<Cell> cells = new ArrayList<>();

    /**
     * The start y position of the row
     */
    private int start = 0;

    /**
     * The end y position of the row
     */
    private int end = 0;

    /**
     * The height of the row
     */
    private int length = 0;

    /**
     * The row position
     */
    private int top = 1;

    private int kind = 0;

    /**
     * Cells get consecutive spans starting at 0, e.g. widths {10, 20, 30} give spans 0-10, 10-30
     * and 30-60. All cells share one format.
     */
    Row(int start, int end, int[] widths, int top, CellStyle format) {
        this.start = start;
        this.end = end;
        this.length = end - start;
        int x = 0;
        int ex;
        for (int i = 0; i < widths.length; i++) {
            ex = x + widths[i];
            Cell cell = new Cell(this, x, ex, i);
            x += widths[i];
            cell.setFormat(format);
            cells.add(cell);
        }
        this.top = top;
    }

    Row(int startIndex, int endIndex, int start, int end, int[] widths, int top, CellStyle format, StyleFactory styleFactory) {
        this.start = start;
        this.end = end;
        this.length = end - start;
        int x = 0;
        int ex;

        // Fill span as empty, so the filling in add will not span to cell
        CellStyle emptyFormat = format.copy();
        emptyFormat.setIndent(0);
        emptyFormat.setStyleId(styleFactory.addCellFormat(emptyFormat));
        // The first span starts at 0 even when startIndex is above 0, while the cell index counts
        // from startIndex.
        for (int i = startIndex; i <= endIndex; i++) {
            ex = x + widths[i];
            Cell cell = new Cell(this, x, ex, i);
            x += widths[i];
            cell.setFormat(format);
            cells.add(cell);
        }
        for (int i = endIndex + 1; i < widths.length; i++) {
            ex = x + widths[i];
            Cell cell = new Cell(this, x, ex, i);
            x += widths[i];
            cell.setFormat(emptyFormat);
            cells.add(cell);
        }
        this.top = top;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    /**
     * col is a position in this row's list, not the cell index. An out-of-range position returns
     * null.
     */
    Cell getCell(int col) {
        if (col >= 0 && col < cells.size()) {
            return cells.get(col);
        }
        return null;
    }

    int getHeight() {
        return length;
    }

    int getTop() {
        return top;
    }

    /**
     * Sets the kind of this row; values outside of 0 to 9 are replaced by 0.
     * 
     * @param kind the kind
     */
    public void setKind(int kind) {
        if (kind < 0 || kind > 9) {
            kind = 0;
        }
        this.kind = kind;
    }

    int getKind() {
        return this.kind;
    }
}
