package com.inet.report;

import java.io.PrintWriter;

/**
 * This element represents a Field in a table defined by a CrossTab. It has
 * exactly one child.
 * 
 */
public class CrossTabFieldCell extends CrossTabLayoutElement {
    /** the field to be displayed */
    FieldElement fieldElement;

    /** the offset of the field within the cell */
    int offsetY = 0;

    /** the width that this field should have (use only if parent's width mode is fixed) */
    int fixedWidth;

    /** if set to 2, the field gets the width of the cell instead of the fixed width */
    int sizeMode;

    /** The depth (hierarchy level) of this text cell in its row */
    private int depth;

    /**
     * Create a new text cell.
     *
     * @param parent the crosstab table
     */
    CrossTabFieldCell( CrossTabTable parent ) {
        // The 204 is passed unchanged to the superclass constructor.
        super( 204, parent );
    }

    /**
     * Creates a new text cell.
     *
     * @param text the text to be displayed
     * @param width the width of the new text cell
     * @param height the height of the new text cell
     * @param columnIndex the number of the column to which the new text cell
     *            should belong
     * @param rowIndex the number of the row in which the new text cell should be
     *            located
     * @param rowSpan the rowSpan attribute of the spanned text cell
     * @param colSpan the colSpan attribute of the spanned text cell
     */
    final void initialize( FieldElement text, int width, int height, int columnIndex, int rowIndex, int rowSpan, int colSpan ) {
        // Registers this cell in the table grid at [rowIndex][columnIndex] before linking the
        // spanned cells, so that linkSpannedCells can find it there.
        CrossTabLayoutElement cle[][] = table.cells;
        row = rowIndex;
        CrossTabLayoutElement cle2[] = cle[row];
        column = columnIndex;
        cle2[column] = this;
        fieldElement = text;
        this.width = width;
        this.height = height;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        linkSpannedCells( this );
    }

    /**
     * Align and position field. Return layouted field element for use in
     * crosstab galley
     */
    FieldElement layoutField() {
        FieldElement f2;
        f2 = fieldElement;
        // The y position adds the bottom border width and the top margin, and the x position adds
        // the top border and the left margin plus offsetY; the width and height below are reduced
        // by these same terms.
        f2.y = y + table.crossTab.getMarginY() + getBottomBorderWidth()
                + getTopMargin(); 
        f2.x = x + table.crossTab.getMarginX() + getTopBorderWidth() + offsetY
                + getLeftMargin();
        // The fixed width is used only when the crosstab is in fixed-width mode and sizeMode is
        // not 2.
        if( table.crossTab.fixedWidthMode && sizeMode != 2 ) {
            f2.width = fixedWidth;
        } else {
            // The width subtracts the horizontal margin and the top border on both sides, plus the
            // left and right cell margins.
            f2.width = getWidth() - 2 * table.crossTab.getMarginX()
                    - 2 * getTopBorderWidth() - getLeftMargin()
                    - getRightMargin();
        }
        // The height subtracts the vertical margin and the bottom border on both sides, plus the
        // top and bottom cell margins.
        f2.height = getHeight() - 2
                * table.crossTab.getMarginY() - 2
                * getBottomBorderWidth() - getTopMargin()
                - getBottomMargin();
        // This returns the same FieldElement instance, changed in place, not a copy.
        return f2;
    }

    /**
     * Sets the depth of this text cell in the hierarchy of its row.
     */
    void setDepth( int depth ) {
        this.depth = depth;
    }

    /**
     * Gets the depth of this text cell.
     */
    int getDepth() {
        return depth;
    }

    /**
     * Overridden from CrossTabLayoutElement because we must make sure that cell
     * margins are not doubly counted.
     */
    @Override
    public int getLeftMargin() {
        // When the crosstab shows cell margins they are already counted by the cell, so the field
        // margin is reported as 0 to avoid counting it twice.
        if( table.crossTab.getShowCellMargins() )
            return 0;
        else
            return fieldElement.getLeftMargin();
    }

    /**
     * @see #getLeftMargin()
     */
    @Override
    public int getRightMargin() {
        if( table.crossTab.getShowCellMargins() )
            return 0;
        else
            return fieldElement.getRightMargin();
    }

    /**
     * @see #getLeftMargin()
     */
    @Override
    public int getTopMargin() {
        if( table.crossTab.getShowCellMargins() )
            return 0;
        else
            return fieldElement.getTopMargin();
    }

    /**
     * @see #getLeftMargin()
     */
    @Override
    public int getBottomMargin() {
        if( table.crossTab.getShowCellMargins() )
            return 0;
        else
            return fieldElement.getBottomMargin();
    }

    @Override
    void writeTo( PrintWriter os, int indent ) {
        // nothing to write for this cell
    }
}
