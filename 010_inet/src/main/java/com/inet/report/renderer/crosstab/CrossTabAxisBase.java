package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.CrossTabGridLineFormat;

import java.awt.Insets;
import java.io.PrintStream;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Basic cross tab axis
 */
abstract class CrossTabAxisBase {

  private final CrossTabGridConfig crossTab;

  private int[] columnWidths;

  private int[] rowHeights;

  private int[] rowTopMargins;

  private int[] columnLeftMargins;

  private int[] rowBottomMargins;

  private int[] columnRightMargins;

  private int[] columnLeftGrid;

  private int[] rowTopGrid;

  private int leftBorderWidth;

  private int topBorderWidth;

  private int rowMultiplier;

  private int columnMultiplier;

  private CrossTabModel options;

  private final boolean gridLines;

  private final int optionLimit;

  /**
   * @param crossTab the grid configuration, may be null
   * @param options the options, may be null
   */
  CrossTabAxisBase( CrossTabGridConfig crossTab, CrossTabModel options ) {
    // With a null grid configuration, borders and multipliers stay 0, so column and row counts
    // report 0.
    this.crossTab = crossTab;
    this.options = options;
    if( crossTab != null ) {
      this.leftBorderWidth = crossTab.getFixedWidth();
      this.topBorderWidth = crossTab.getFixedHeight();
      this.rowMultiplier = crossTab.getVerticalCount();
      this.columnMultiplier = crossTab.getHorizontalCount();
    }
    if( options != null ) {
      this.gridLines = options.hasGridLines();
      this.optionLimit = options.getOptionLimit();
    } else {
      // Without options there are no grid lines and the option limit is -1.
      this.gridLines = false;
      this.optionLimit = -1;
    }
  }

  /**
   * Build columns
   */
  abstract void buildColumns();

  /**
   * Build rows
   */
  abstract void buildRows();

  /**
   * Add the widths and heights to the margin arrays
   */
  public void updateSizes() {
    // Requires allocateColumns/allocateRows first, since the margin and grid arrays must match the
    // size arrays. Example: left margin 2, grid 50, right margin 1 gives a width of 53.
    int i;
    if( this.columnWidths != null ) {
      for( i = 0; i < this.columnWidths.length; i++ ) {
        this.columnWidths[i] = this.columnLeftMargins[i] + this.columnLeftGrid[i] + this.columnRightMargins[i];
      }
    }
    if( this.rowHeights != null ) {
      for( i = 0; i < this.rowHeights.length; i++ ) {
        this.rowHeights[i] = this.rowTopMargins[i] + this.rowTopGrid[i] + this.rowBottomMargins[i];
      }
    }
  }

  /**
   * Update margins for a cell.
   * 
   * @param cell the cell
   * @param row row index
   */
  void updateRowHeight( CrossTabCell2 cell, int row ) {
    // Margin is the border width plus the top line width, plus the fixed top border when the top
    // is visible. Only the largest margin per row is kept.
    int margin = cell.getBorderWidthLeft( (BorderProperties)cell.getElement() ) + cell.getTopWidth();
    if( cell.isTopVisible() ) {
      margin += this.topBorderWidth;
    }
    if( this.rowTopMargins[row] < margin ) {
      this.rowTopMargins[row] = margin;
    }
  }

  /**
   * Calculate the width of the column edge
   * 
   * @param cell the cell
   * @param column index
   */
  void updateColumnWidth( CrossTabCell2 cell, int column ) {
    // Fixed left border is added only when the left edge is visible; the column keeps the maximum
    // over all its cells.
    int margin = cell.getBorderWidthRight( (BorderProperties)cell.getElement() ) + cell.getLeftWidth();
    if( cell.isLeftVisible() ) {
      margin += this.leftBorderWidth;
    }
    if( this.columnLeftMargins[column] < margin ) {
      this.columnLeftMargins[column] = margin;
    }
  }

  /**
   * Calculate the height of the row edge
   * 
   * @param cell the cell
   * @param row index
   */
  void updateRowBottom( CrossTabCell2 cell, int row ) {
    // Bottom margin also only grows, so it holds the widest cell edge seen for this row.
    int margin = cell.getBorderWidthTop( (BorderProperties)cell.getElement() );
    if( cell.isBottomVisible() ) {
      margin += this.topBorderWidth;
    }
    if( this.rowBottomMargins[row] < margin ) {
      this.rowBottomMargins[row] = margin;
    }
  }

  /**
   * Calculate the width of the column edge
   * 
   * @param cell the cell
   * @param column column index
   */
  void updateColumnRight( CrossTabCell2 cell, int column ) {
    int margin = cell.getBorderWidthBottom( (BorderProperties)cell.getElement() );
    if( cell.isRightVisible() ) {
      margin += this.leftBorderWidth;
    }
    if( this.columnRightMargins[column] < margin ) {
      this.columnRightMargins[column] = margin;
    }
  }

  /**
   * Calculate column widths
   * 
   * @param cell the cell
   * @param column column index
   */
  void updateColumnLeftGrid( CrossTabCell2 cell, int column ) {
    // Grid width only grows; the widest element in the column wins.
    int outGridWidth = cell.getElementWidth();
    raiseColumnLeftGrid( outGridWidth, column );
  }

  /**
   * Calculate row heights
   * 
   * @param cell the cell
   * @param row row index
   */
  void updateRowTopGrid( CrossTabCell2 cell, int row ) {
    int gridHeight = cell.getElementHeight();
    raiseRowTopGrid( gridHeight, row );
  }

  /**
   * Check/increase column grid width
   * 
   * @param width the width
   * @param column column index
   */
  void raiseColumnLeftGrid( int width, int column ) {
    if( this.columnLeftGrid[column] < width ) {
      this.columnLeftGrid[column] = width;
    }
  }

  /**
   * Check/increase row grid height
   * 
   * @param height the height
   * @param row row index
   */
  void raiseRowTopGrid( int height, int row ) {
    if( this.rowTopGrid[row] < height ) {
      this.rowTopGrid[row] = height;
    }
  }

  /**
   * Get insets for a cell
   * 
   * @param x column index
   * @param y row index
   * @return insets
   */
  Insets getInsetsAt( int x, int y ) {
    // Builds a new Insets on each call, so callers may modify the result freely.
    int top = this.rowTopMargins[y];
    int left = this.columnLeftMargins[x];
    int bottom = this.rowBottomMargins[y];
    int right = this.columnRightMargins[x];
    return new Insets( top, left, bottom, right );
  }

  /**
   * Retrieve width for a line
   * 
   * @param format format definition
   * @return the line width
   */
  int getLineWidth( CrossTabGridLineFormat format ) {
    // Only valid when the axis was built with a non-null grid configuration.
    return this.crossTab.getLineWidth( format );
  }

  /**
   * Allocate memory for columns
   * 
   * @param length column count
   */
  protected void allocateColumns( int length ) {
    // Reallocating drops all margins and grid sizes gathered so far.
    this.columnWidths = new int[length];
    this.columnLeftMargins = new int[length];
    this.columnRightMargins = new int[length];
    this.columnLeftGrid = new int[length];
  }

  /**
   * Allocate memory for rows
   * 
   * @param length row count
   */
  protected void allocateRows( int length ) {
    this.rowHeights = new int[length];
    this.rowTopMargins = new int[length];
    this.rowBottomMargins = new int[length];
    this.rowTopGrid = new int[length];
  }

  /**
   * A null array prints with length 0 and "null" contents.
   */
  void print( String label, PrintStream out ) {
    out.println( this.getClass().getSimpleName() + label );
    out.println( "\tcolumnCount: " + getColumnCount() );
    out.println( "\trowCount: " + getRowCount() );
    int width = 0;
    if( this.columnWidths != null ) {
      width = this.columnWidths.length;
    }
    int height = 0;
    if( this.rowHeights != null ) {
      height = this.rowHeights.length;
    }
    out.println( "\tcolumnWidths[" + width + "]: " + Arrays.toString( this.columnWidths ) );
    out.println( "\trowHeights[" + height + "]: " + Arrays.toString( this.rowHeights ) );
  }

  /**
   * @param xi column index
   * @param yi row index
   * @return the cell at the indexed position
   */
  abstract CrossTabCell getCell( int xi, int yi );

  /**
   * Create a new cell object for this axis
   * 
   * @param xi column index
   * @param yi row index
   * @return the new cell
   */
  abstract CrossTabCell newCell( int xi, int yi );

  /**
   * @param xi column index
   * @param yi row index
   * @return the cell at the indexed position
   */
  @Nullable
  abstract CrossTabCell findCell( int xi, int yi );

  /**
   * @param xi column index
   * @param yi row index
   * @return the cell at the span match of the indexed position
   */
  @Nullable
  abstract CrossTabCell findCellByBounds( int xi, int yi );

  /**
   * @return area width
   */
  int getWidth() {
    if( this.columnWidths == null ) {
      return 0;
    }
    // Sum of the derived column widths; 0 before allocation. Only meaningful after updateSizes.
    return CrossTabArrays.sum( this.columnWidths, 0, this.columnWidths.length );
  }

  /**
   * @return area height
   */
  int getHeight() {
    if( this.rowHeights == null ) {
      return 0;
    }
    return CrossTabArrays.sum( this.rowHeights, 0, this.rowHeights.length );
  }

  /**
   * @return the column widths array
   */
  int[] getColumnWidths() {
    // Returns the internal array itself; changes made by callers change this axis.
    return this.columnWidths;
  }

  /**
   * @return the column count of this area
   */
  int getColumnCount() {
    // Stored widths times the horizontal count. Example: 3 widths with a multiplier of 2 report 6
    // columns.
    return ( ( this.columnWidths == null) ? 0 : this.columnWidths.length ) * this.columnMultiplier;
  }

  /**
   * @return the row heights array
   */
  int[] getRowHeights() {
    return this.rowHeights;
  }

  /**
   * @return the row count of this area
   */
  int getRowCount() {
    // Stored heights times the vertical count; 0 before allocation or without a grid
    // configuration.
    return ( ( this.rowHeights == null) ? 0 : this.rowHeights.length ) * this.rowMultiplier;
  }

  /**
   * @return the source crossTab element
   */
  CrossTabGridConfig getCrossTab() {
    return this.crossTab;
  }

  protected int getRowTopMargin( int index ) {
    return this.rowTopMargins[index];
  }

  protected int getColumnLeftMargin( int index ) {
    return this.columnLeftMargins[index];
  }

  protected int getRowBottomMargin( int index ) {
    return this.rowBottomMargins[index];
  }

  protected int getColumnRightMargin( int index ) {
    return this.columnRightMargins[index];
  }

  /**
   * @return the options
   */
  CrossTabModel getOptions() {
    return this.options;
  }

  /**
   * @return the rowTopMargins
   */
  int[] getRowTopMargins() {
    return this.rowTopMargins;
  }

  /**
   * @return the columnLeftMargins
   */
  int[] getColumnLeftMargins() {
    return this.columnLeftMargins;
  }

  /**
   * @return the rowBottomMargins
   */
  int[] getRowBottomMargins() {
    return this.rowBottomMargins;
  }

  /**
   * @return the columnRightMargins
   */
  int[] getColumnRightMargins() {
    return this.columnRightMargins;
  }

  /**
   * @return {@code true} if this cross tab has visible grid lines
   */
  boolean hasGridLines() {
    return this.gridLines;
  }

  /**
   * @return the optionLimit
   */
  int getOptionLimit() {
    return this.optionLimit;
  }
}
