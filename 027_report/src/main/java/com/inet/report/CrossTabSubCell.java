/*
 * Takes one slot of the owning table's cell grid as a sub cell of a cross tab, and reports border
 * widths borrowed from the element it was set up with. setup must run before the border getters.
 * It stores the cell in owner.cells at [row][column], remembers the element in owner2, sets the
 * size and then calls spanCells with itself. While the cross tab shows cell margins, every border
 * width is 0. Otherwise it comes from field element 0 of owner2 if that is a CrossTabCell, and any
 * other owner2 logs a warning and gives 0.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * A sub cell of a {@link com.inet.report.CrossTab CrossTab}.
 * Its border widths are taken from the first field element of the owning {@link CrossTabCell}.
 */
public final class CrossTabSubCell extends TableCellBase {

    FieldElement[] rowFields, columnFields;

    /**
     * Element given to setup, separate from the inherited owner whose cells grid and cross tab are
     * used.
     */
    private Element owner2;

    /**
     * Stays -1 until setIndex2 is called.
     */
    private int index = -1;
    int spanIndex = -1;

    CrossTabSubCell(DocumentContext ctx) {
        super(201, ctx);
    }

    final void setup(Element owner, int width, int height, int column, int row) {
        // The grid must already hold the given row and column, or the store throws
        // ArrayIndexOutOfBoundsException.
        TableCellBase[][] cells = this.owner.cells;

        this.row = row;
        cells[row][column] = this;
        this.column = column;

        this.owner2 = owner;

        this.width = width;
        this.height = height;

        // Called last, so the position and size are already set when the spanning runs.
        spanCells(this);
    }

    /**
     * @return the index
     */
    final int getIndex() {
        return this.index;
    }

    final void setIndex2(int index) {
        this.index = index;
    }

    /**
     * {@inheritDoc}
     */
    public final int getTopBorderWidth() {
        // Shown cell margins set the border width on every side to 0, whatever the field elements
        // say.
        if (owner.crossTab.getShowCellMargins()) {
            return 0;
        }
        // take the border of the first field element of the owning cell
        if (owner2 instanceof CrossTabCell) {
            // Only field element 0 is read, so the borders of any other field elements in the
            // owning cell do not count here.
            return ((CrossTabCell)owner2).getFieldElement(0).getTopBorderWidth();
        } else {
            ReportLogger.logWarning("-> " + owner2);
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public final int getBottomBorderWidth() {
        if (owner.crossTab.getShowCellMargins()) {
            return 0;
        }
        if (owner2 instanceof CrossTabCell) {
            return ((CrossTabCell)owner2).getFieldElement(0).getBottomBorderWidth();
        } else {
            ReportLogger.logWarning("-> " + owner2);
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public final int getLeftBorderWidth() {
        if (owner.crossTab.getShowCellMargins()) {
            return 0;
        }
        if (owner2 instanceof CrossTabCell) {
            return ((CrossTabCell)owner2).getFieldElement(0).getLeftBorderWidth();
        } else {
            ReportLogger.logWarning("-> " + owner2);
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public final int getRightBorderWidth() {
        if (owner.crossTab.getShowCellMargins()) {
            return 0;
        }
        if (owner2 instanceof CrossTabCell) {
            return ((CrossTabCell)owner2).getFieldElement(0).getRightBorderWidth();
        } else {
            ReportLogger.logWarning("->");
        }
        return 0;
    }

    /**
     * Sub cells add nothing to the XML output; the method is intentionally empty.
     */
    final void writeElement(PrintWriter out, int indentation) {
        // nothing to write
    }
}
