/*
 * Divides a sheet area into a grid of cells built from column widths and row heights. The widths
 * and heights become cumulative edge positions, with one Row per band and one Cell per column gap
 * in each row. Callers address areas either by coordinates, which for setSpan must fall exactly on
 * edges, or by column and row indices in getCellsInRange and getCellStyle. setSpan records merged
 * blocks after cutting any older span that covers the new start cell. The area methods set colors,
 * opacity, alignment and borders on the cells lying fully inside a rectangle, and rowIndexAt lets
 * callers raise per-row counters by y position.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.od.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

class CellGrid {
   private ArrayList<Row> rows = new ArrayList<>();
   /**
    * Cumulative x positions, with one more entry than there are columns; widths {100,200,50} give
    * {0,100,300,350} and a total width of 350.
    */
   private final int[] columnEdges;
   /**
    * Cumulative y positions, built the same way from the row heights.
    */
   private final int[] rowEdges;
   private final int totalWidth;
   private final int totalHeight;
   private final int columnCount;
   private final int rowCount;

   CellGrid( int[] columnWidths, int[] rowHeights ) {
      columnCount = columnWidths.length;
      columnEdges = new int[columnWidths.length + 1];
      rowCount = rowHeights.length;
      rowEdges = new int[rowHeights.length + 1];
      int x = 0;
      columnEdges[0] = x;

      // map all x positions
      for( int i = 0; i < columnWidths.length; i++ ) {
         x += columnWidths[i];
         columnEdges[i + 1] = x;
      }
      totalWidth = x;
      x = 0;
      rowEdges[0] = x;

      // map all y positions
      for( int i = 0; i < rowHeights.length; i++ ) {
         x += rowHeights[i];
         rowEdges[i + 1] = x;
      }
      totalHeight = x;

      // create the map for all edges
      for( int i = 0; i < rowEdges.length - 1; i++ ) {
         // Each Row gets the full edge array and builds its own cells from it, so every row has
         // the same column layout.
         Row row = new Row( rowEdges[i], rowEdges[i + 1], columnEdges, i );
         rows.add( row );
      }
   }

   /**
    * Merges the cells of a rectangle given in coordinates into one block whose top-left cell holds
    * the span. All four sides must lie exactly on grid edges or findEdgeIndex throws. With column
    * edges {0,100,300,350}, startX 100 and width 250 resolve to edge indices 1 and 3, so the span
    * covers 2 columns.
    */
   void setSpan( int startX, int startY, int width, int height, CellSpan value ) {

      if (width <= 0 || height <= 0) {
         throw new IllegalArgumentException("Cell width or height must not be null or smaller!");
      }

      if (startX < 0 || startY < 0) {
         throw new IllegalArgumentException("Position must not less than 0!");
      }

      if (startX + width > totalWidth) {
         throw new IllegalArgumentException("Element width outside range! (exp:" + totalWidth + ";act:" + (startX + width) + ")");
      }

      if (startY + height > totalHeight) {
         throw new IllegalArgumentException("Element height outside range! (exp:" + totalHeight + ";act:" + (startY + height) + ")");
      }

      int col1 = findEdgeIndex(columnEdges, 0, startX, "TextBox x1 not found: ");

      // Searching from col1 is enough because the width is positive, so the end edge lies further
      // right.
      int col2 = findEdgeIndex(columnEdges, col1, startX + width, "TextBox x2 not found: ");

      int row1 = findEdgeIndex(rowEdges, 0, startY,"TextBox y1 not found: ");

      int row2 =  findEdgeIndex(rowEdges, row1, startY + height, "TextBox y2 not found: ");
      Cell firstCell = null;
      for( int y = row1; y < row2; ++y ) {
         Row row = rows.get( y );
         ArrayList<Cell> cells = row.getCells();
         for( int x = col1; x < col2; ++x ) {
            Cell cell = cells.get( x );
            if( x == col1 && y == row1 ) {
               firstCell = cell;
               // Runs before the new span is stored so that an older span reaching into this start
               // cell no longer covers it.
               detachFromSpan( cell );
               // The passed span object is changed here, so its counts come from the grid and not
               // from the caller.
               value.setColumnSpan( col2 - col1 );
               value.setRowSpan( row2 - row1 );
               cell.setSpan(value);
            } else {
               // firstCell is already set at this point because the loops visit (col1,row1) first.
               cell.setMergedCell(firstCell);
            }
         }
      }
   }

    /**
     * Cuts the span that covers the given cell so that it ends before this cell and frees the cells behind the cut.
     */
    private void detachFromSpan(Cell cell) {
        // The old span is cut along one axis only. When the cell sits in the span's first column,
        // the rows are cut at the cell's row; otherwise the columns are cut at the cell's column
        // for all rows. Take a span that starts at column 2, row 1 and covers 3 columns and 4
        // rows. A cell at (2,3) leaves 2 rows and frees rows 3 and 4, while a cell at (3,2) leaves
        // 1 column and frees columns 3 and 4 in every row.
        Cell cellInSpan = cell.getMergedCell();
        if (cellInSpan == null) {
            return;
        }
        int startX = cell.getColumnIndex();
        int startY = cell.getRowIndex();
        int xOffset = cellInSpan.getColumnIndex();
        int yOffset = cellInSpan.getRowIndex();
        int spanXOffset = startX - xOffset;
        int spanYOffset;

        CellSpan span = cellInSpan.getSpan();
        // Width and height are read before the setters below, so the loops still visit the old
        // extent.
        int spanWidth = span.getColumnSpan();
        int spanHeight = span.getRowSpan();

        if (spanXOffset == 0) {
            spanYOffset = startY - yOffset;
            span.setRowSpan(spanYOffset);
        } else {
            spanYOffset = 0;
            span.setColumnSpan(spanXOffset);
        }

        for (int iy = spanYOffset; iy < spanHeight; iy++) {
            Row row = rows.get(yOffset + iy);
            ArrayList<Cell> cells = row.getCells();
            for (int ix = spanXOffset; ix < spanWidth; ix++) {
                Cell rowCell = cells.get(xOffset + ix);
                // Only cells still pointing to this span's start are freed; cells taken over by
                // another span are left alone.
                if (rowCell.getMergedCell() == cellInSpan) {
                    rowCell.setMergedCell(null);
                }
            }
        }
    }

   /**
    * Scans linearly from startIndex for an edge equal to target. A coordinate between edges
    * throws, with errorMsg followed by the target.
    */
   private int findEdgeIndex( int[] edges, int startIndex, int target, String errorMsg ) {
      for( int i = startIndex; i < edges.length; i++ ) {
         if( edges[i] == target ) {
            return i;
         }
      }
      throw new IllegalArgumentException( errorMsg + target );
   }

   void setToolTip( int x, int y, String toolTip, boolean useStartX ) {
      // useStartX picks whether x must match a cell's left or right edge, and y must match a row's
      // top. Nothing happens when no cell fits.
      Cell cell = useStartX ? findCellStartingAt( x, y ) : findCellEndingAt( x, y );
      if( cell != null ) {
         cell.setToolTip( toolTip );
      }
   }

   /**
    * Returns the cell in the row starting at targetY whose right edge is targetX, or null.
    */
   Cell findCellEndingAt( int targetX, int targetY ) {
      for( Row row : rows ) {
         if( row.getStartRow() == targetY ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getEndX() == targetX ) {
                  return cell;
               }
            }
         }
      }
      return null;
   }

   Cell findCellStartingAt( int targetX, int targetY ) {
      for( Row row : rows ) {
         if( row.getStartRow() == targetY ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getStartX() == targetX ) {
                  return cell;
               }
            }
         }
      }
      return null;
   }

   /**
    * Rows and columns are half-open ranges, except that the last row and the last column also
    * accept their end edge, so the bottom-right corner of the grid still returns a cell. Points
    * outside the grid give null.
    */
   Cell findCellContaining( int targetX, int targetY ) {
      for( Row row : rows ) {
         if( (row.getStartRow() <= targetY && targetY < row.getEndRow())
             || (targetY == row.getEndRow() && row.getRowIndex() == rowCount - 1) ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getStartX() <= targetX && targetX < cell.getEndX()
                   || (targetX == cell.getEndX() && cell.getColumnIndex() == columnCount - 1) ) {
                  return cell;
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns the cells of the first row starting at startY that lie fully between x and x +
    * totalWidth. The loop stops after that row, and a startY that is not a row top gives an empty
    * list.
    */
   List<Cell> getCellsInRow( int x, int startY, int totalWidth ) {
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if( row.getStartRow() != startY ){
            continue;
         }
         for( Cell cell : row.getCells() ) {
            if( cell.getStartX() >= x && cell.getEndX() <= x + totalWidth ) {
               result.add( cell );
            }
         }
         break;
      }
      return result;
   }

   /**
    * Works like getCellsInRow but picks the row whose bottom edge is endY, that is, the row just
    * above a horizontal line at that position.
    */
   List<Cell> getCellsEndingRow( int x, int endY, int totalWidth ) {
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if (row.getEndRow() != endY){
            continue;
         }
         for( Cell cell : row.getCells() ) {
            if( cell.getStartX() >= x && cell.getEndX() <= x + totalWidth ) {
               result.add( cell );
            }
         }
         break;
      }
      return result;
   }

   /**
    * Collects, from every row lying fully inside the vertical range, the cell whose left edge is
    * x; getCellsEndingColumn matches the right edge instead.
    */
   List<Cell> getCellsInColumn( int x, int startY, int totalHeight ) {
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if( row.getStartRow() >= startY && row.getEndRow() <= startY + totalHeight ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getStartX() == x ) {
                  result.add( cell );
               }
            }
         }
      }
      return result;
   }

   List<Cell> getCellsEndingColumn( int endX, int startY, int totalHeight ) {
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if( row.getStartRow() >= startY && row.getEndRow() <= startY + totalHeight ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getEndX() == endX ) {
                  result.add( cell );
               }
            }
         }
      }
      return result;
   }

   ArrayList<Row> getRows() {
      return rows;
   }

   void setBackgroundColor( int startX, int startY, int totalWidth, int totalHeight, int color ) {
      List<Cell> elements = getCellsInArea( startX, startY, totalWidth, totalHeight );
      for( Cell cell : elements ) {
         // The new color is computed from the cell's current color, so overlapping calls build on
         // each other's result.
         int newColor = ValueFormatter.getOpaqueColor( cell.getColor(), color );
         cell.setColor( newColor );
      }
   }

   void setOpacity( int startX, int startY, int totalWidth, int totalHeight, int backgroundColor ) {
      List<Cell> elements = getCellsInArea( startX, startY, totalWidth, totalHeight );
      for( Cell cell : elements ) {
         cell.setStyle( CellStyle.withOpacity( cell.getStyle(), true, backgroundColor ) );
      }
   }

   void setHorizontalAlign( int startX, int startY, int totalWidth, int totalHeight, CellAlignment.HorizontalAlign horizontalAlign ) {
      List<Cell> elements = getCellsInArea( startX, startY, totalWidth, totalHeight );
      for( Cell cell : elements ) {
         cell.setHorizontalAlign( horizontalAlign );
      }
   }

   void setVerticalAlign( int startX, int startY, int totalWidth, int totalHeight, CellAlignment.VerticalAlign verticalAlign ) {
      List<Cell> elements = getCellsInArea( startX, startY, totalWidth, totalHeight );
      for( Cell cell : elements ) {
         cell.setVerticalAlign( verticalAlign );
      }
   }

   /**
    * Unlike setSpan, the rectangle need not lie on edges. Cells only partly inside it are skipped,
    * so a rectangle smaller than any cell returns an empty list.
    */
   List<Cell> getCellsInArea( int startX, int startY, int totalWidth, int totalHeight )
      throws IllegalArgumentException {

      if (totalWidth <= 0) {
         throw new IllegalArgumentException("The width must not be null or smaller (" + totalWidth + ")!");
      }

      if (totalHeight <= 0) {
         throw new IllegalArgumentException("The height must not be null or smaller (" + totalHeight + ")!");
      }

      if (startX < 0 || startY < 0) {
         throw new IllegalArgumentException("The position must not less than 0 (x:" + startX + "|y:" + startY + ")!");
      }

      if (startX + totalWidth > this.totalWidth) {
         throw new IllegalArgumentException("The width outside range! (exp:" + this.totalWidth + ";act:" + (startX + totalWidth) + ")");
      }

      if (startY + totalHeight > this.totalHeight) {
         throw new IllegalArgumentException("The height outside range! (exp:" + this.totalHeight + ";act:" + (startY + totalHeight) + ")");
      }
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if( row.getStartRow() >= startY && row.getEndRow() <= startY + totalHeight ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getStartX() >= startX && cell.getEndX() <= startX + totalWidth ) {
                  result.add( cell );
               }
            }
         }
      }
      return result;
   }

   /**
    * Draws a horizontal border line at y = startY from startX across totalWidth. A location of 3
    * styles both the row above and the row below the line.
    */
   void applyBorderStyle( int startX, int startY, int totalWidth, CellStyle.BorderType type, int outerWidth, int innerWidth, int location ) {
      List<Cell> cells;
      // bit 2: cells whose bottom edge lies on the line, bit 1: cells whose top edge lies on the line
      if( (location & 2) != 0 ) {
         cells = getCellsEndingRow( startX, startY, totalWidth );
         for( Cell cell : cells ) {
            cell.addBottomBorder( type, outerWidth, innerWidth );
         }
      }
      if( (location & 1) != 0 ) {
         cells = getCellsInRow( startX, startY, totalWidth );
         for( Cell cell : cells ) {
            cell.addTopBorder( type, outerWidth, innerWidth );
         }
      }
   }

   /**
    * Vertical counterpart of applyBorderStyle: the line runs at x = startX, down from startY over
    * totalHeight.
    */
   void applyInnerBorderStyle( int startX, int startY, int totalHeight, CellStyle.BorderType type, int outerWidth, int innerWidth, int location ) {
      List<Cell> cells;
      // bit 2: cells whose right edge lies on the line, bit 1: cells whose left edge lies on the line
      if( (location & 2) != 0 ) {
         cells = getCellsEndingColumn( startX, startY, totalHeight );
         for( Cell cell : cells ) {
            cell.addRightBorder( type, outerWidth, innerWidth );
         }
      }
      if( (location & 1) != 0 ) {
         cells = getCellsInColumn( startX, startY, totalHeight );
         for( Cell cell : cells ) {
            cell.addLeftBorder( type, outerWidth, innerWidth );
         }
      }
   }

   /**
    * Removes every border inside the rectangle and leaves only the edges on its outline. In a 2 by
    * 2 block, the top-left cell loses its right and bottom borders and keeps its top and left
    * ones.
    */
   void clearOuterBorders( int startX, int startY, int totalWidth, int totalHeight ) {
      List<Cell> elements = getCellsInArea( startX, startY, totalWidth, totalHeight );
      for( Cell cell : elements ) {
         int x = cell.getStartX();
         int y = cell.getStartRow();
         int endX = cell.getEndX();
         int endY = cell.getEndRow();
         if( x > startX ) {
            cell.addLeftBorder( CellStyle.BorderType.NONE, 0, 0 );
         }
         if( endX < startX + totalWidth ) {
            cell.addRightBorder( CellStyle.BorderType.NONE, 0, 0 );
         }
         if( y > startY ) {
            cell.addTopBorder( CellStyle.BorderType.NONE, 0, 0 );
         }
         if( endY < startY + totalHeight ) {
            cell.addBottomBorder( CellStyle.BorderType.NONE, 0, 0 );
         }
      }
   }

   /**
    * Works on column and row indices, not coordinates, and both bounds are inclusive. startX 2
    * with totalWidth 0 selects column 2 alone, and totalWidth 1 selects columns 2 and 3.
    */
   List<Cell> getCellsInRange( int startX, int startY, int totalWidth, int totalHeight ) {
      List<Cell> result = new ArrayList<>();
      for( Row row : rows ) {
         if( row.getRowIndex() >= startY && row.getRowIndex() <= startY + totalHeight ) {
            for( Cell cell : row.getCells() ) {
               if( cell.getColumnIndex() >= startX && cell.getColumnIndex() <= startX + totalWidth ) {
                  result.add( cell );
               }
            }
         }
      }
      return result;
   }

   /**
    * Builds the style for a block whose corner cell is at column startX, row startY, taking each
    * side's line from the cells on that side. The left line comes from column startX, the right
    * from column startX + totalWidth, the top from row startY and the bottom from row startY +
    * totalHeight.
    */
   CellStyle getCellStyle( int startX, int startY, int totalWidth, int totalHeight ) {
      CellStyle.BorderLine left = null;
      boolean hasSpan = false;
      int spanIndex = -1;

      List<Cell> elements = getCellsInRange( startX, startY, 0, totalHeight );
      // Cells arrive top row first, so the first styled cell in the left column supplies the left
      // line.
      for( Cell element : elements ) {
         CellStyle elementStyle = element.getStyle();
         if( elementStyle != null ) {
            left = elementStyle.getLeft();
            // Span markers count only when that first styled cell is the block's corner cell
            // itself.
            if( element.getColumnIndex() == startX && element.getRowIndex() == startY ) {
               if( elementStyle.isSpanStart() ) {
                  hasSpan = true;
                  spanIndex = elementStyle.getSpanIndex();
               }
            }
            break;
         }
      }
      if( left == null ) {
         left = CellStyle.BorderLine.DEFAULT;
      }

      // findStyleInRange can return null when no cell there has a style; that side then falls
      // back to DEFAULT.
      CellStyle rightStyle = findStyleInRange( startX + totalWidth, startY, 0, totalHeight );
      CellStyle.BorderLine right = rightStyle != null ? rightStyle.getRight() : null;
      if( right == null ) {
        right = CellStyle.BorderLine.DEFAULT;
      }
      CellStyle topStyle = findStyleInRange( startX, startY, totalWidth, 0 );
      CellStyle.BorderLine top = topStyle != null ? topStyle.getTop() : null;
      if( top == null ) {
        top = CellStyle.BorderLine.DEFAULT;
      }
      CellStyle bottomStyle = findStyleInRange( startX, startY + totalHeight, totalWidth, 0 );
      CellStyle.BorderLine bottom = bottomStyle != null ? bottomStyle.getBottom() : null;
      if( bottom == null ) {
        bottom = CellStyle.BorderLine.DEFAULT;
      }
      return CellStyle.create( top, bottom, left, right, hasSpan, spanIndex );
   }

   /**
    * Returns the style of the first cell that has one, in row-then-column order.
    */
   private CellStyle findStyleInRange( int startX, int startY, int totalWidth, int totalHeight ) {
      List<Cell> cells = getCellsInRange( startX, startY, totalWidth, totalHeight );
      for( Cell cell : cells ) {
         CellStyle cellStyle = cell.getStyle();
         if( cellStyle != null ) {
            return cellStyle;
         }
      }
      return null;
   }

   int[] getColumnEdges() {
      return columnEdges;
   }

   int[] getRowEdges() {
      return rowEdges;
   }

   /**
    * Returns the index of the column whose right edge is the first one not left of coordinateX, so
    * a point exactly on an edge belongs to the column on its left. With edges {0,100,300,350}, x
    * 100 gives 0, x 101 gives 1 and x 0 gives 0. Values past the last edge give the column count.
    */
   public int columnIndexAt( int coordinateX ) {
      int index = 1;
      while( index < columnEdges.length && columnEdges[index] < coordinateX ) {
         index++;
      }
      return index - 1;
   }

   public int rowIndexAt( int coordinateY ) {
      int index = 1;
      while( index < rowEdges.length && rowEdges[index] < coordinateY ) {
         index++;
      }
      return index - 1;
   }

   public void incrementRowCounterA( int y ) {
      // The counter goes to the row found by rowIndexAt, so a y on a row boundary counts for the
      // upper row.
      int i = rowIndexAt( y );
      rows.get( i ).incrementCounterA();
   }

   public void incrementRowCounterB( int y ) {
      int i = rowIndexAt( y );
      rows.get( i ).incrementCounterB();
   }
}
