package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellFormat;

import java.util.Arrays;

/**
 * Superclass to layout a CrossTab into a page. To layout multiple crosstab first use layout and check
 * then if isFinished() returns true.
 */
public abstract class CrossTabLayout {
  private final CrossTabModel renderContext;
  private int nextRow;
  private int nextColumn;
  private int currentRow;
  private int currentColumn;
  private boolean crosstabToWideError;
  private boolean crosstabToHeightError;
  private int tableNumber;
  private boolean lastResult;

  public CrossTabLayout( CrossTabModel crossTabModel ) {
    this.renderContext = crossTabModel;
  }

  /**
   * Layout parts of a crosstab if possible.
   * 
   * @param x of the top left edge in twips.
   * @param y of the top left edge in twips.
   * @param width available width in twips.
   * @param height available height in twips.
   * @return the result of drawTable, or zero, if crosstab could not be layouted for one of the following
   *         reasons:<br>
   *         - there is no progress, so nothing more is rendered.<br>
   *         - crosstab is too wide or too high to fit.
   */
  public int layout( int x, int y, int width, int height ) throws ReportException {
    // Each call continues where the previous one stopped, so the grid layout below starts at the
    // row and column that the last call left for this one.
    currentColumn = nextColumn;
    currentRow = nextRow;

    CrosstabGridLayout gridLayout = new CrosstabGridLayout( renderContext, currentColumn, currentRow, x, y, width, height );
    crosstabToWideError = gridLayout.hasColumnsOverflow();
    crosstabToHeightError = gridLayout.hasRowsOverflow();
    // The next position and the overflow flags are stored even when nothing is drawn. A later call
    // with the same area therefore starts from the same place and returns zero again.
    nextRow = gridLayout.getNextRow();
    nextColumn = gridLayout.getNextColumn();

    // If the position did not move, this area could not take a single further row or column.
    // Returning zero here stops callers from looping without progress.
    if ( (currentColumn == nextColumn && currentRow == nextRow) || crosstabToWideError || crosstabToHeightError ) {
      if ( BaseUtils.isDebug() ) {
        BaseUtils.debug( "Crosstab to large" );
        BaseUtils.debug( "crosstabToWideError: " + crosstabToWideError );
        BaseUtils.debug( "crosstabToHeightError: " + crosstabToHeightError );
        BaseUtils.debug( "currentRow: " + currentRow );
        BaseUtils.debug( "currentColumn: " + currentColumn );
      }
      return 0;
    }

    if ( BaseUtils.isDebug() ) {
      BaseUtils.debug( "--------------------------------------------------" );
      BaseUtils.debug( "Table" );
      BaseUtils.debug( "Number: " + tableNumber );
      BaseUtils.debug( "x: " + x );
      BaseUtils.debug( "y: " + y );
      int[] columnWidths = gridLayout.getColumnWidths();
      BaseUtils.debug( "ColumnWidths[" + columnWidths.length + "]: " + Arrays.toString( columnWidths ) );
      int[] rowHeights = gridLayout.getRowHeights();
      BaseUtils.debug( "RowHeights[" + rowHeights.length + "]: " + Arrays.toString( rowHeights ) );
      BaseUtils.debug( "Width: " + CrossTabArrays.sum( columnWidths, 0, columnWidths.length ) );
      BaseUtils.debug( "Height: " + CrossTabArrays.sum( rowHeights, 0, rowHeights.length ) );
      BaseUtils.debug( "nextRow: " + nextRow );
      BaseUtils.debug( "nextColumn: " + nextColumn );
      BaseUtils.debug( "--------------------------------------------------" );
    }

    // lastResult is refreshed only after drawing; on the early zero return above it keeps the
    // value from the previous call.
    int result = drawTable( gridLayout, x, y );
    lastResult = gridLayout.isLastResult();
    // tableNumber counts only the parts that drew something, so the debug output numbers the drawn
    // parts 0, 1, 2 in order.
    if ( result > 0 ) {
      tableNumber++;
    }
    return result;
  }

  /**
   * Draw a crosstab at a x-y position with the column widths, row heights and cell properties of the given
   * grid layout.
   * 
   * @param gridLayout so it is possible to get a Cell and its properties
   * @param x position of TopLeftCorner
   * @param y position of TopLeftCorner
   * @return the drawing result, zero if nothing was drawn
   */
  protected abstract int drawTable( CrosstabGridLayout gridLayout, int x, int y ) throws ReportException;

  /**
   * Creates the cell format from the grid lines and the back color of the given cell.
   * 
   * @param cell the cell
   * @return the cell format
   */
  CellFormat createGridLines( final CrossTabCell cell ) {
    // Each side is read on its own. A side without a line format gets style, width and color 0, so
    // no border is set on that side.
    int borderTopType, borderLeftType, borderBottomType, borderRightType, borderWidthTop, borderWidthLeft,
      borderWidthBottom, borderWidthRight, borderColorTop, borderColorLeft, borderColorBottom, borderColorRight;
    {
      CrossTabGridLineFormat topLineFormat = cell.getTopLine();
      if ( topLineFormat != null ) {
        borderTopType = topLineFormat.style;
        borderWidthTop = topLineFormat.width;
        borderColorTop = topLineFormat.color;
      } else {
        borderTopType = 0;
        borderWidthTop = 0;
        borderColorTop = 0;
      }
    }
    {
      CrossTabGridLineFormat lineFormat = cell.getLeftLine();
      if ( lineFormat != null ) {
        borderLeftType = lineFormat.style;
        borderWidthLeft = lineFormat.width;
        borderColorLeft = lineFormat.color;
      } else {
        borderLeftType = 0;
        borderWidthLeft = 0;
        borderColorLeft = 0;
      }
    }
    {
      CrossTabGridLineFormat gridLineFormat = cell.getBottomLine();
      if ( gridLineFormat != null ) {
        borderBottomType = gridLineFormat.style;
        borderWidthBottom = gridLineFormat.width;
        borderColorBottom = gridLineFormat.color;
      } else {
        borderBottomType = 0;
        borderWidthBottom = 0;
        borderColorBottom = 0;
      }
    }
    {
      CrossTabGridLineFormat gridLineFormat = cell.getRightLine();
      if ( gridLineFormat != null ) {
        borderRightType = gridLineFormat.style;
        borderWidthRight = gridLineFormat.width;
        borderColorRight = gridLineFormat.color;
      } else {
        borderRightType = 0;
        borderWidthRight = 0;
        borderColorRight = 0;
      }
    }
    CellFormat cellFormat = new CellFormat( borderTopType, borderLeftType, borderBottomType, borderRightType,
     borderWidthTop, borderWidthLeft, borderWidthBottom, borderWidthRight, borderColorTop, borderColorLeft,
     borderColorBottom, borderColorRight, cell.getBackColor() );
    return cellFormat;
  }

  /**
   * @return true if a next table will start with column 0
   */
  public boolean isNextColumnZero() {
    return nextColumn == 0;
  }

  /**
   * @return true if a next table will start with row 0
   */
  public boolean isNextRowZero() {
    return nextRow == 0;
  }

  /**
   * @return true if crosstab has completed fitting.
   */
  public boolean isFinished() {
    // Finished only when both positions are -1; a single -1 still leaves parts to lay out.
    return nextColumn == -1 && nextRow == -1;
  }

  boolean isCrosstabToWideError() {
    return crosstabToWideError;
  }

  boolean isCrosstabToHeightError() {
    return crosstabToHeightError;
  }

  boolean isLastResult() {
    return lastResult;
  }
}
