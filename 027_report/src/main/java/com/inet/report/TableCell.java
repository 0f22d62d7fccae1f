/*
 * Places a Text element in a cell of a table grid and computes where the text sits inside the
 * cell, using the table's spacing, the cell border and the text paddings. initCell must run before
 * prepareText, because it sets the text, the grid position and the cell size.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * A cell of a table that holds a text element.
 */
public final class TableCell extends TableCellBase {
    Text text;
    int level;

    TableCell(DocumentContext dc) {
        super(202, dc);
    }

    final void initCell(Text t, int width, int height, int column, int row, int colSpan, int rowSpan) {
        TableCellBase[][] cells = this.table.cells;
        this.row = row;
        // Only the origin slot [row][column] of the table's grid receives this cell; the slots it
        // spans are not filled here.
        cells[row][this.column = column] = this;
        this.text = t;
        this.width = width;
        this.height = height;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.format = CellUtil.getFormat(t);
        this.style = t.style;
        register(this);
    }

    final Text prepareText() {
        Text t = this.text;
        t.y = this.y + this.table.properties.getVerticalSpacing() + this.getVerticalBorder() + this.getTopPadding();
        this.table.properties.getShowCellMargins();
        t.x = this.x + this.table.properties.getHorizontalSpacing() + this.getHorizontalBorder() + this.getLeftPadding();
        int w = this.getWidth();
        // A nonzero width on the text's first part replaces the cell width as the base for the
        // width calculation.
        if (t.parts[0].width != 0) {
            w = t.parts[0].width;
        }
        // The width loses spacing and border on both sides plus both paddings: width 100, spacing
        // 2, border 1 and paddings 3 and 4 give 100 - 4 - 2 - 3 - 4 = 87.
        t.width = w - 2 * this.table.properties.getHorizontalSpacing() - 2 * this.getHorizontalBorder() - this.getLeftPadding() - this.getRightPadding();
        t.height = this.getHeight() - 2 * this.table.properties.getVerticalSpacing() - 2 * this.getVerticalBorder() - this.getTopPadding() - this.getBottomPadding();
        return t;
    }

    // the paddings of the text are ignored when cell margins are shown
    public final int getTopPadding() {
        if (this.table.properties.getShowCellMargins()) {
            return 0;
        }
        return this.text.getTopPadding();
    }

    public final int getBottomPadding() {
        if (this.table.properties.getShowCellMargins()) {
            return 0;
        }
        return this.text.getBottomPadding();
    }

    public final int getLeftPadding() {
        if (this.table.properties.getShowCellMargins()) {
            return 0;
        }
        return this.text.getLeftPadding();
    }

    public final int getRightPadding() {
        if (this.table.properties.getShowCellMargins()) {
            return 0;
        }
        return this.text.getRightPadding();
    }

    final void writeTo(PrintWriter writer, int indent) {
    }
}
