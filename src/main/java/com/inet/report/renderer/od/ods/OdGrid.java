package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.od.OdHelper;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A <code>Grid</code> contains a ArrayList of <code>GridRow</code>.
 * </p>
 */
class OdGrid
{

  /**
   * One OdGridRow per row height, in top-to-bottom order; the row index equals the list position.
   */
  private ArrayList<OdGridRow> rows = new ArrayList<OdGridRow>();

  private final int columnCount;
  private final int rowCount;
  private final int[] columnValues;
  private final int[] rowValues;
  private final int layoutWidth;
  private final int layoutHeight;

  /**
   * <p>
   * Creates a new grid from the given column widths and row heights.
   * </p>
   *
   * @param columnWidths the expected width of every column (value agree with the page size)
   * @param rowHeights the expected height of every row (value agree with the page size)
   */
  OdGrid( int[] columnWidths, int[] rowHeights )
  {
    // columnValues and rowValues hold the border positions, one more entry than there are columns
    // or rows. For widths {10, 20, 5} the column borders are {0, 10, 30, 35} and layoutWidth is
    // 35.
    this.columnCount = columnWidths.length;
    this.columnValues = new int[columnWidths.length + 1];

    this.rowCount = rowHeights.length;
    this.rowValues = new int[rowHeights.length + 1];

    // Running sum of the widths; the final value is the total layout width. Empty width or height
    // arrays give a single border at 0 and a zero-sized layout.
    int tempValue = 0;
    this.columnValues[0] = 0;
    for( int i = 0; i < columnWidths.length; i++ )
    {
      tempValue += columnWidths[i];
      this.columnValues[i + 1] = tempValue;
    }
    this.layoutWidth = tempValue;

    tempValue = 0;
    this.rowValues[0] = 0;
    for( int i = 0; i < rowHeights.length; i++ )
    {
      tempValue += rowHeights[i];
      this.rowValues[i + 1] = tempValue;
    }
    this.layoutHeight = tempValue;

    // Each row gets its top and bottom borders plus the full column border array, so every row has
    // columnCount cells.
    for( int i = 0; i < rowValues.length - 1; i++ )
    {
      OdGridRow row = new OdGridRow( this.rowValues[i], this.rowValues[i + 1], this.columnValues, i );
      this.rows.add( row );
    }
  }


  /**
   * <p>
   * Adds a <code>TextBox</code> into the grid seem.
   * </p>
   *
   * @param x the x1 position of the first borders
   * @param y the y1 position of the first borders
   * @param width the width of the textbox
   * @param height the height of the textbox
   * @param element the OpenDocument representation of the TextBox
   */
  void addTextBox( int x, int y, int width, int height, OdTableValue element )
  {
    // The checks run before any lookup, so a rejected box never leaves the grid partly changed.
    if( width <= 0 || height <= 0 )
    {
      throw new IllegalArgumentException( "Cell width or height must not be null or smaller!" );
    }
    if( x < 0 || y < 0 )
    {
      throw new IllegalArgumentException( "Position must not less than 0!" );
    }
    if( x + width > this.layoutWidth )
    {
      throw new IllegalArgumentException( "Element width outside range! (exp:" + this.layoutWidth + ";act:" + ( x + width ) + ")" );
    }
    if( y + height > this.layoutHeight )
    {
      throw new IllegalArgumentException( "Element height outside range! (exp:" + this.layoutHeight + ";act:" + ( y + height ) + ")" );
    }

    // search the column-indexes

    int xIndex1 = getIndexFromPosition( this.columnValues, 0, x, "TextBox x1 not found: " );
    int xIndex2 = getIndexFromPosition( this.columnValues, xIndex1, x + width, "TextBox x2 not found: " );

    // search the row-indexes

    int yIndex1 = getIndexFromPosition( this.rowValues, 0, y, "TextBox y1 not found: " );
    int yIndex2 = getIndexFromPosition( this.rowValues, yIndex1, y + height, "TextBox y2 not found: " );

    OdGridCell firstCell = null;
    for( int i = yIndex1; i < yIndex2; i++ )
    {
      OdGridRow row = this.rows.get( i );
      List<OdGridCell> gridCells = row.getCells();

      for( int j = xIndex1; j < xIndex2; j++ )
      {
        OdGridCell cell = gridCells.get( j );

        // The top-left cell holds the value and its spans. Every other covered cell only points
        // back to it and holds no value of its own.
        if( j == xIndex1 && i == yIndex1 )
        {
          // This runs before the new value is stored. If an earlier box still covers this cell,
          // that box is shrunk so it no longer reaches here.
          fixOverlapping( cell );

          // Spans are counted in grid cells, not layout units. Borders at indexes 1 and 4 give a
          // span of 3.
          element.setNumberColumnsSpanned( xIndex2 - xIndex1 );
          element.setNumberRowsSpanned( yIndex2 - yIndex1 );
          cell.setTableValue( element );
          firstCell = cell;
        }
        else
        {
          // set the reference of the master cell
          cell.setFirstCell( firstCell );
        }
      }
    }
  }

  /**
   * <p>
   * Check the given cell, if is used to fix the attribute for this or
   * the refer cell who's the real table element.
   * </p>
   *
   * @param node the <code>GridCell</code>, that should be check
   */
  private void fixOverlapping( OdGridCell node )
  {
    OdGridCell firstNode = node.getFirstCell();
    if( firstNode == null )
    {
      return;
    }

    // get the values for the first node
    int startX = node.getColumnIndex();
    int startY = firstNode.getColumnIndex();
    int xDiff = startX - startY;
    int yDiff = firstNode.getRowIndex();

    OdTableValue value = firstNode.getTableValue();
    int rowspaned = value.getNumberColumnsSpanned();
    int colspaned = value.getNumberRowsSpanned();

    int start = 0;

    // If this cell is in the master's first column, the master keeps only the rows above this
    // cell. Otherwise it keeps only the columns to the left.
    if( xDiff == 0 )
    {
      int span = node.getRowIndex() - yDiff;
      value.setNumberRowsSpanned( span );
      start = span;
    }
    else
    {
      value.setNumberColumnsSpanned( xDiff );
    }

    // fix the overlapping
    for( int i = start; i < colspaned; i++ )
    {
      OdGridRow row = this.rows.get( yDiff + i );
      List<OdGridCell> nodes = row.getCells();

      for( int j = xDiff; j < rowspaned; j++ )
      {
        OdGridCell curNode = nodes.get( startY + j );

        if( curNode.getFirstCell() == firstNode )
        {
          curNode.setFirstCell( null );
        }
      }
    }
  }

  /**
   * Returns the first index at or after startIndex whose border equals pos. A position between two
   * borders throws with msg followed by the position.
   */
  private int getIndexFromPosition( int[] values, int startIndex, int pos, String msg )
  {
    for( int i = startIndex; i < values.length; i++ )
    {
      if( values[i] == pos )
      {
        return i;
      }
    }
    throw new IllegalArgumentException( msg + pos );
  }

  /**
   * <p>
   * Sets a tool tip text for the given element.
   * </p>
   *
   * @param x the x position of the element
   * @param y the y position of the element
   * @param toolTip the text
   * @param top whether to use the cell at the upper left edge instead of the upper right edge
   */
  void setToolTip( int x, int y, String toolTip, boolean top )
  {
    OdGridCell cell = null;
    if( top )
    {
      cell = getCellUpperLeftEdge( x, y );
    }
    else
    {
      cell = getCellUpperRightEdge( x, y );
    }
    if( cell != null )
    {
      cell.setToolTip( toolTip );
    }
  }

  /**
   * <p>
   * Returns the cell whose upper right edge is at the given position.
   * </p>
   *
   * @param x x position of the edge
   * @param y y position of the edge
   * @return the cell, or null if none was found
   */
  OdGridCell getCellUpperRightEdge( int x, int y )
  {
    // Exact match on the row's top y and the cell's right x. Returns null when no border lies
    // there.
    for( OdGridRow row : rows )
    {
      if( row.getFromY() == y )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getToX() == x )
          {
            return node;
          }
        }
      }
    }
    return null;
  }

  /**
   * <p>
   * Returns the cell whose upper left edge is at the given position.
   * </p>
   *
   * @param x x position of the edge
   * @param y y position of the edge
   * @return the cell, or null if none was found
   */
  OdGridCell getCellUpperLeftEdge( int x, int y )
  {
    for( OdGridRow row : rows )
    {
      if( row.getFromY() == y )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getFromX() == x )
          {
            return node;
          }
        }
      }
    }
    return null;
  }

  /**
   * <p>
   * Returns the cell that contains the given position.
   * </p>
   *
   * @param x x position
   * @param y y position
   * @return the cell, or null if none was found
   */
  OdGridCell getCellContainPosition( int x, int y )
  {
    for( OdGridRow row : rows )
    {
      // Right and bottom edges are exclusive, except for the last row and last column. There the
      // far edge of the layout is also matched, so (layoutWidth, layoutHeight) still finds a cell.
      if( ( row.getFromY() <= y && y < row.getToY() ) || ( y == row.getToY() && row.getRowIndex() == this.rowCount - 1 ) )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( ( node.getFromX() <= x && x < node.getToX() ) || ( x == node.getToX() && node.getColumnIndex() == this.columnCount - 1 ) )
          {
            return node;
          }
        }
      }
    }
    return null;
  }

  /**
   * <p>
   * Returns the cells on the upper border.
   * </p>
   *
   * @param x x position of the upper border
   * @param y y position of the upper border
   * @param width width of the whole border
   * @return the cells on the upper border.
   */
  List<OdGridCell> getCellsAttachTopPosition( int x, int y, int width )
  {
    // Only the first row whose top equals y is scanned; the break stops the search after that row
    // even if no cell matched.
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      if( row.getFromY() == y )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          // A cell counts only if it lies entirely inside [x, x + width]. A cell that sticks out
          // past either end is left out.
          if( node.getFromX() >= x && node.getToX() <= x + width )
          {
            tempCells.add( node );
          }
        }
        break;
      }
    }
    return tempCells;
  }

  /**
   * <p>
   * Returns the cells on the lower border.
   * </p>
   *
   * @param x x position of the lower border
   * @param y y position of the lower border
   * @param width width of the whole border
   * @return the cells on the lower border.
   */
  List<OdGridCell> getCellsAttachBottomPosition( int x, int y, int width )
  {
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      // Same as the top search, but matches the row's bottom y.
      if( row.getToY() == y )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getFromX() >= x && node.getToX() <= x + width )
          {
            tempCells.add( node );
          }
        }
        break;
      }
    }
    return tempCells;
  }

  /**
   * <p>
   * Returns the cells on the left border.
   * </p>
   *
   * @param x x position of the left border
   * @param y y position of the left border
   * @param height height of the whole border
   * @return the cells on the left border.
   */
  List<OdGridCell> getCellsAttachLeftPosition( int x, int y, int height )
  {
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      // All rows lying fully inside [y, y + height] are scanned. Any cell in them whose left edge
      // is x is included.
      if( row.getFromY() >= y && row.getToY() <= y + height )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getFromX() == x )
          {
            tempCells.add( node );
          }
        }
      }
    }
    return tempCells;
  }

  /**
   * <p>
   * Returns the cells on the right border.
   * </p>
   *
   * @param x x position of the right border
   * @param y y position of the right border
   * @param height height of the whole border
   * @return the cells on the right border.
   */
  List<OdGridCell> getCellsAttachRightPosition( int x, int y, int height )
  {
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      if( row.getFromY() >= y && row.getToY() <= y + height )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getToX() == x )
          {
            tempCells.add( node );
          }
        }
      }
    }
    return tempCells;
  }

  /**
   * @return the rows of the grid
   */
  ArrayList<OdGridRow> getRows()
  {
    return this.rows;
  }

  /**
   * @return the layoutWidth
   */
  int getLayoutWidth()
  {
    return this.layoutWidth;
  }

  /**
   * @return the layoutHeight
   */
  int getLayoutHeight()
  {
    return this.layoutHeight;
  }


  void print( PrintStream writer )
  {
    writer.println( "---------------------------------------------------------------------------------------------------" );
    writer.print( "\t\t\t|\t" );
    for( int i = 0; i < this.columnValues.length - 1; i++ )
    {
      // The condition is always true inside this loop, so a tab follows every column heading,
      // including the last.
      writer.print( "Column[" + i + "] " + ( this.columnValues[i + 1] - this.columnValues[i] ) );
      if( i < this.columnValues.length - 1 )
      {
        writer.print( "\t" );
      }
    }
    writer.println();
    for( int i = 0; i < this.rowValues.length - 1; i++ )
    {
      writer.println( "Row[" + i + "] " + ( this.rowValues[i + 1] - this.rowValues[i] ) + "\t|" );
    }
    writer.println( "---------------------------------------------------------------------------------------------------" );
    for( int i = 0; i < this.rows.size(); i++ )
    {
      ArrayList<OdGridCell> nodes = this.rows.get( i ).getCells();
      writer.print( "Row[" + i + "] " );
      for( int j = 0; j < nodes.size(); j++ )
      {
        writer.print( nodes.get( j ) );
        if( j < nodes.size() - 1 )
        {
          writer.print( "  " );
        }
      }
      writer.print( "\n" );
    }
    writer.println( "---------------------------------------------------------------------------------------------------" );
  }

  /**
   * <p>
   * Returns the Rectangle in the element position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @param width the width of the element
   * @param height the height of the element
   * @return the Rectangle in the element position.
   */
  Rectangle getRectangleByIndex( int x, int y, int width, int height )
  {
    // x, y, width and height here are cell indexes and counts. The result is in layout units and
    // reaches from the first cell's top-left corner to the last cell's bottom-right corner.
    OdGridCell startCell = getCellByIndex( x, y );
    OdGridCell endCell = getCellByIndex( x + width - 1, y + height - 1 );
    int startX = startCell.getFromX();
    int startY = startCell.getFromY();
    int endX = endCell.getToX() - startX;
    int endY = endCell.getToY() - startY;
    return new Rectangle( startX, startY, endX, endY );
  }

  Point getIndexByPosition( int x, int y )
  {
    // The position must be an exact top-left cell corner.
    OdGridCell cell = getCellUpperLeftEdge( x, y );
    if( cell == null )
    {
      BaseUtils.error( "No cell found at: x: " + x + " y: " + y );
    }
    return new Point( cell.getColumnIndex(), cell.getRowIndex() );
  }

  /**
   * <p>
   * Returns the cell that is in the given element position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @return the cell that is in the given element position.
   */
  private OdGridCell getCellByIndex( int x, int y )
  {
    OdGridRow row = this.rows.get( y );

    return row.getCell( x );
  }

  /**
   * <p>
   * Sets the background color to element in the given position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @param width the width of the element
   * @param height the height of the element
   * @param backgroundColor the new background color
   */
  void setBackgroundColor( int x, int y, int width, int height, int backgroundColor )
  {
    List<OdGridCell> gridCells = getCellsContainsRectangle( x, y, width, height );
    for( OdGridCell gridCell : gridCells )
    {
      // Each cell's current color is combined with the new color through getOpaqueColor rather
      // than simply replaced.
      gridCell.setBackgroundColor( OdHelper.getOpaqueColor( gridCell.getBackgroundColor(), backgroundColor ) );
    }
  }

  /**
   * <p>
   * Sets the border shadow color into element in the given position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @param width the width of the element
   * @param height the height of the element
   * @param borderShadowColor the border shadow color
   */
  void setBorderShadowColor( int x, int y, int width, int height, int borderShadowColor )
  {
    List<OdGridCell> gridCells = getCellsContainsRectangle( x, y, width, height );
    for( OdGridCell gridCell : gridCells )
    {
      gridCell.setBorder( OdTableCellBorder.setShadow( gridCell.getBorder(), true, borderShadowColor ) );
    }
  }

  /**
   * <p>
   * Sets text rotation into element in the given position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @param width the width of the element
   * @param height the height of the element
   * @param textRotation the new rotation
   */
  void setRotation( int x, int y, int width, int height, OdTableCellStyle.TextRotation textRotation )
  {
    List<OdGridCell> gridCells = getCellsContainsRectangle( x, y, width, height );
    for( OdGridCell gridCell : gridCells )
    {
      gridCell.setTextRotation( textRotation );
    }
  }

  /**
   * <p>
   * Sets horizontal alignment into element in the given position.
   * </p>
   *
   * @param x the x index
   * @param y the y index
   * @param width the width of the element
   * @param height the height of the element
   * @param horizontalAlignment the new horizontal alignment
   */
  void setHorizontalAlignment( int x, int y, int width, int height, OdTableCellStyle.HorizontalAlignment horizontalAlignment )
  {
    List<OdGridCell> gridCells = getCellsContainsRectangle( x, y, width, height );
    for( OdGridCell gridCell : gridCells )
    {
      gridCell.setHorizontalAlignment( horizontalAlignment );
    }
  }

  /**
   * <p>
   * Returns all cells that contain the given rectangle.
   * </p>
   *
   * @param x the x position of element
   * @param y the y position of element
   * @param width the width of the element
   * @param height the height of the element
   * @return all cells that contain the given rectangle
   * @throws IllegalArgumentException thrown if the width or height is null or smaller, or the position is out of
   *             range
   */
  List<OdGridCell> getCellsContainsRectangle( int x, int y, int width, int height ) throws IllegalArgumentException
  {
    if( width <= 0 )
    {
      throw new IllegalArgumentException( "The width must not be null or smaller (" + width + ")!" );
    }
    if( height <= 0 )
    {
      throw new IllegalArgumentException( "The height must not be null or smaller (" + height + ")!" );
    }
    if( x < 0 || y < 0 )
    {
      throw new IllegalArgumentException( "The position must not less than 0 (x:" + x + "|y:" + y + ")!" );
    }
    if( x + width > this.layoutWidth )
    {
      throw new IllegalArgumentException( "The width outside range! (exp:" + this.layoutWidth + ";act:" + ( x + width ) + ")" );
    }
    if( y + height > this.layoutHeight )
    {
      throw new IllegalArgumentException( "The height outside range! (exp:" + this.layoutHeight + ";act:" + ( y + height ) + ")" );
    }
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      // Only cells lying fully inside the rectangle are returned. A rectangle that cuts through a
      // cell skips that cell.
      if( row.getFromY() >= y && row.getToY() <= y + height )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getFromX() >= x && node.getToX() <= x + width )
          {
            tempCells.add( node );
          }
        }
      }
    }
    return tempCells;
  }

  /**
   * <p>
   * Sets a horizontal line into the element in the given position.
   * </p>
   *
   * @param x the x position of the element
   * @param y the y position of the element
   * @param length the length of the line
   * @param lineMode the <code>LineMode</code>
   * @param width the width of the line
   * @param color the color of the line
   * @param style draw on the top (1) or bottom (2)
   */
  void drawHorizontalLine( int x, int y, int length, OdTableCellBorder.LineMode lineMode, int width, int color, int style )
  {
    List<OdGridCell> gridCells = null;
    // style is a bit set: bit 2 sets bottom borders and bit 1 sets top borders. 3 sets both, and 0
    // draws nothing.
    if( ( style & 2 ) != 0 )
    {
      gridCells = getCellsAttachBottomPosition( x, y, length );
      for( OdGridCell gridCell : gridCells )
      {
        gridCell.setBottomBorder( lineMode, width, color );
      }
    }
    if( ( style & 1 ) != 0 )
    {
      gridCells = getCellsAttachTopPosition( x, y, length );
      for( OdGridCell gridCell : gridCells )
      {
        gridCell.setTopBorder( lineMode, width, color );
      }
    }
  }

  /**
   * <p>
   * Sets a vertical line into the element in the given position.
   * </p>
   *
   * @param x the x position of the element
   * @param y the y position of the element
   * @param length the length of the line
   * @param lineMode the <code>LineMode</code>
   * @param width the width of the line
   * @param color the color of the line
   * @param style draw on the left (1) or right (2)
   */
  void drawVerticalLine( int x, int y, int length, OdTableCellBorder.LineMode lineMode, int width, int color, int style )
  {
    List<OdGridCell> gridCells = null;
    // Bit 2 sets right borders and bit 1 sets left borders. The same x is used for both, so cells
    // ending at x and cells starting at x are changed.
    if( ( style & 2 ) != 0 )
    {
      gridCells = getCellsAttachRightPosition( x, y, length );
      for( OdGridCell gridCell : gridCells )
      {
        gridCell.setRightBorder( lineMode, width, color );
      }
    }
    if( ( style & 1 ) != 0 )
    {
      gridCells = getCellsAttachLeftPosition( x, y, length );
      for( OdGridCell gridCell : gridCells )
      {
        gridCell.setLeftBorder( lineMode, width, color );
      }
    }

  }

  OdGridCell getCell( int rowIndex, int colIndex )
  {
    OdGridCell cell = null;
    OdGridRow row = this.rows.get( rowIndex );
    if( row != null )
    {
      cell = row.getCell( colIndex );
    }
    return cell;
  }

  /**
   * Removes only the inner borders between cells. A cell edge lying on the region's outer edge
   * keeps its border.
   */
  void removeAllLinesInsideRegion( int x1, int y1, int width, int height )
  {
    List<OdGridCell> gridCells = getCellsContainsRectangle( x1, y1, width, height );
    for( OdGridCell gridCell : gridCells )
    {

      int startX = gridCell.getFromX();
      int startY = gridCell.getFromY();
      int endX = gridCell.getToX();
      int endY = gridCell.getToY();

      if( startX > x1 )
      {
        gridCell.setLeftBorder( OdTableCellBorder.LineMode.NONE, 0, 0 );
      }
      if( endX < x1 + width )
      {
        gridCell.setRightBorder( OdTableCellBorder.LineMode.NONE, 0, 0 );
      }
      if( startY > y1 )
      {
        gridCell.setTopBorder( OdTableCellBorder.LineMode.NONE, 0, 0 );
      }
      if( endY < y1 + height )
      {
        gridCell.setBottomBorder( OdTableCellBorder.LineMode.NONE, 0, 0 );
      }
    }
  }

  List<OdGridCell> getCellsByIndex( int x, int y, int width, int height )
  {
    List<OdGridCell> tempCells = new ArrayList<OdGridCell>();
    for( OdGridRow row : rows )
    {
      // Bounds are inclusive on both ends. A width or height of 0 selects one column or row, and
      // width 2 selects three columns.
      if( row.getRowIndex() >= y && row.getRowIndex() <= y + height )
      {
        List<OdGridCell> nodes = row.getCells();
        for( OdGridCell node : nodes )
        {
          if( node.getColumnIndex() >= x && node.getColumnIndex() <= x + width )
          {
            tempCells.add( node );
          }
        }
      }
    }
    return tempCells;
  }

  /**
   * Collects the outer border of a block of cells from the cells along each side. A missing side
   * falls back to DEFAULT. Shadow is taken only from the top-left cell.
   */
  OdTableCellBorder getBorderByIndex( int start, int top, int width, int height )
  {
    boolean shadow = false;
    int shadowColor = -1;

    OdTableCellBorder.OdTableCellBorderLine left = null;
    List<OdGridCell> cells = getCellsByIndex( start, top, 0, height );
    for( OdGridCell cell : cells )
    {
      OdTableCellBorder border = cell.getBorder();
      if( border == null )
      {
        continue;
      }
      left = border.getBorderLeft();
      if( cell.getColumnIndex() == start && cell.getRowIndex() == top )
      {
        if( border.isBorderShadow() )
        {
          shadow = true;
          shadowColor = border.getShadowColor();
        }
      }
      // Only the first cell that has a border is used for the left side.
      break;
    }
    if( left == null )
    {
      left = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
    }

    // getBorder returns null when no cell in the strip has a border. That side then falls back to
    // DEFAULT.
    OdTableCellBorder rightBorder = getBorder( start + width, top, 0, height );
    OdTableCellBorder.OdTableCellBorderLine right = rightBorder == null ? null : rightBorder.getBorderRight();
    if( right == null )
    {
      right = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
    }
    OdTableCellBorder topBorder = getBorder( start, top, width, 0 );
    OdTableCellBorder.OdTableCellBorderLine top2 = topBorder == null ? null : topBorder.getBorderTop();
    if( top2 == null )
    {
      top2 = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
    }
    OdTableCellBorder bottomBorder = getBorder( start, top + height, width, 0 );
    OdTableCellBorder.OdTableCellBorderLine bottom = bottomBorder == null ? null : bottomBorder.getBorderBottom();
    if( bottom == null )
    {
      bottom = OdTableCellBorder.OdTableCellBorderLine.DEFAULT;
    }
    return OdTableCellBorder.get( top2, bottom, left, right, shadow, shadowColor );
  }

  /**
   * Returns the border of the first cell in the index block that has a non-null border.
   */
  private OdTableCellBorder getBorder( int start, int top, int width, int hight )
  {
    List<OdGridCell> cells = getCellsByIndex( start, top, width, hight );
    for( OdGridCell cell : cells )
    {
      OdTableCellBorder border = cell.getBorder();
      if( border != null )
      {
        return border;
      }
    }
    return null;
  }

  /**
   * @return the columnValues
   */
  int[] getColumnValues()
  {
    return this.columnValues;
  }

  /**
   * @return the rowValues
   */
  int[] getRowValues()
  {
    return this.rowValues;
  }

  public int getColumnByPosition( int position )
  {
    // Returns the index of the column whose right border is the first at or past position.
    // Positions beyond the layout give the last column. For borders {0, 10, 30}, position 10 gives
    // 0 and 11 gives 1.
    int index = 1;
    while( index < columnValues.length && columnValues[index] < position )
    {
      index++;
    }
    return index - 1;
  }

  public int getRowByPosition( int position )
  {
    // Same rule as getColumnByPosition: a position exactly on a border counts toward the row above
    // it.
    int index = 1;
    while( index < rowValues.length && rowValues[index] < position )
    {
      index++;
    }
    return index - 1;

  }

  /**
   * The group start is counted on the row found by getRowByPosition for the top position.
   */
  public void incStartGroup( int top )
  {
    int row = getRowByPosition( top );
    rows.get( row ).incStartGroup();
  }

  public void incEndGroup( int bottom )
  {
    int row = getRowByPosition( bottom );
    rows.get( row ).incEndGroup();
  }

}
