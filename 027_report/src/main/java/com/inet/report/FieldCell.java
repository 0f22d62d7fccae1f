package com.inet.report;

import java.io.PrintWriter;

/**
 * A cell of a {@link com.inet.report.CrossTab CrossTab} that holds a single
 * {@link com.inet.report.FieldElement FieldElement} and lays it out within its bounds.
 */
public final class FieldCell extends TableCellBase {

  FieldElement fieldElement;

  // x offset of the field element
  int offset = 0;
  // width of the field element when row labels are indented
  int width2;
  int layoutMode;

  FieldCell(DocumentContext ctx) {
    super(204, ctx);
  }

  /**
   * Registers the cell in the owner's grid before spanCells, which runs after the spans are set.
   */
  final void setup(FieldElement f1, int width, int height, int column, int row, int rowSpan, int colSpan) {
    TableCellBase[][] cells = this.owner.cells;

    this.row = row;
    cells[row][column] = this;
    this.column = column;
    this.fieldElement = f1;

    this.width = width;
    this.height = height;
    this.columnSpan = colSpan;
    this.rowSpan = rowSpan;

    spanCells(this);
  }

  /**
   * Update the positions and sizes of the internal field element
   * @return internal (field) element
   */
  final FieldElement layout() {
    FieldElement f1 = this.fieldElement;

    // update the x/y positions
    f1.yPosition = yPosition + owner.crossTab.getMarginY() + getRightBorderWidth2() + getTopBorderWidth();
    // Position = cell position + margin + the ...2 border width + the field's own border on that
    // side.
    f1.xPosition = xPosition + owner.crossTab.getMarginX() + getLeftBorderWidth2() + offset + getLeftBorderWidth();

    // update the widths / heights
    if (owner.crossTab.indentRowLabel && layoutMode != 2) {
      f1.width = width2;
    } else {
      // subtract margin
      f1.width = getWidth() - (owner.crossTab.getMarginX() << 1) - (getLeftBorderWidth2() << 1) - getLeftBorderWidth()
          - getRightBorderWidth();
    }
    f1.height = getHeight() - (owner.crossTab.getMarginY() << 1) - (getRightBorderWidth2() << 1) - getTopBorderWidth()
        - getBottomBorderWidth();

    return f1;

  }


  private int index;

  final void setIndex3(int index) {
    this.index = index;
  }

  final int getIndex() {
    return this.index;
  }

  /**
   * {@inheritDoc}
   */
  public final int getTopBorderWidth() {
    // When cell margins are shown, the field's borders count as 0.
    if (owner.crossTab.getShowCellMargins()) {
      return 0;
    }
    return this.fieldElement.getTopBorderWidth();
  }

  /**
   * {@inheritDoc}
   */
  public final int getBottomBorderWidth() {
    if (owner.crossTab.getShowCellMargins()) {
      return 0;
    }
    return this.fieldElement.getBottomBorderWidth();
  }

  /**
   * {@inheritDoc}
   */
  public final int getLeftBorderWidth() {
    if (owner.crossTab.getShowCellMargins()) {
      return 0;
    }
    return this.fieldElement.getLeftBorderWidth();
  }

  /**
   * {@inheritDoc}
   */
  public final int getRightBorderWidth() {
    if (owner.crossTab.getShowCellMargins()) {
      return 0;
    }
    return this.fieldElement.getRightBorderWidth();
  }

  /**
   * @param writer writer to write to
   * @param indent indent for nesting
   */
  final void writeElement(PrintWriter writer, int indent) {
    // nothing to write
  }

}
