/*
 * Represents a crosstab cell that holds one Text, registers itself in the crosstab's cell grid and
 * works out where that text is drawn. setup has to run before layoutText or any margin getter,
 * because they read the text field that setup assigns. layoutText positions the Text by adding
 * padding, border and margin to the cell offset. The margin getters return zero when the crosstab
 * shows cell margins, and the text's own margins otherwise.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * A cell of a crosstab layout that holds a text.
 * 
 */
public class TableCell extends CrossTabLayoutElement {

  Text text;

  int index;

  /**
   * Creates a cell of the given crosstab.
   * 
   * @param crosstab
   *          The crosstab that contains this cell.
   */
  TableCell( CrossTab crosstab ) {
    super( 202, crosstab );
  }

  /**
   * Stores the cell at cells[rowIndex][colIndex] and sets column in the same expression. The size
   * and span fields are set before linkSpannedCells is called with this cell.
   */
  final void setup(Text text, int width, int height, int colIndex, int rowIndex, int colSpan, int rowSpan) {
    CrossTabLayoutElement[][] cells = table.cells;
    this.row = rowIndex;
    cells[rowIndex][this.column = colIndex] = this;
    this.text = text;
    this.width = width;
    this.height = height;
    this.rowSpan = rowSpan;
    this.colSpan = colSpan;
    sizeFlags = TextMetrics.measure( context, text );
    flags = text.flags;
    linkSpannedCells( this );
  }
  
  /**
   * Changes and returns the cell's own Text object, not a new one.
   */
  Text layoutText() {
    Text r = text;
    r.offsetY = offsetY + table.options.getCellPaddingY()
      + getTopBorderWidth() + getTopMargin();
    if( !table.options.getShowCellMargins() && index == 2 ) {
    }
    r.offsetX = offsetX + table.options.getCellPaddingX()
    	+ getLeftBorderWidth() + getLeftMargin();
    int paragraphWidth = getWidth();
    // A non-zero width on the first paragraph replaces the cell width. Example: with width 1000,
    // padding 20, border 10 and margins 0, the text width is 1000 - 40 - 20 = 940.
    if( r.paragraphs[0].width != 0 ) {
      paragraphWidth = r.paragraphs[ 0 ].width; 
    }
    r.width = paragraphWidth - 2 * table.options.getCellPaddingX() - 2 * getLeftBorderWidth() - getLeftMargin() - getRightMargin();
    r.height = getHeight() - 2 * table.options.getCellPaddingY() - 2 * getTopBorderWidth() - getTopMargin() - getBottomMargin();
    return r;
  }
  
  /**
   * When cell margins are shown, the cell adds no text margin here.
   */
  @Override
  public int getLeftMargin() {
    if( table.options.getShowCellMargins() ) {
      return 0;
    }
    return text.getLeftMargin();
  }

  @Override
  public int getRightMargin() {
    if( table.options.getShowCellMargins() ) {
      return 0;
    }
    return text.getRightMargin();
  }
  
  @Override
  public int getTopMargin() {
    if( table.options.getShowCellMargins() ) {
      return 0;
    }
    return text.getTopMargin();
  }
  
  @Override
  public int getBottomMargin() {
    if( table.options.getShowCellMargins() ) {
      return 0;
    }
    return text.getBottomMargin();
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  void print( PrintWriter writer, int depth ) {
  }

}
