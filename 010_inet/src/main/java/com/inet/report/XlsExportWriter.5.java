package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * class responsible for generation of xls file
 */
class XlsExportWriter
  extends ReportContext
  implements CrossTabLayoutFactory
{

  private String layoutMode = "staticlayout";

  boolean needsRotation;

  private int lastRow = -1;

    private ObjectList footerRows = null;

  private IntList columnPositions;

  private IntObjectMap positionMap;

    private ObjectList columnList;

  private ObjectList pendingList;

  private List<CellElement> cells;

  private List<ValueCell> valueCells;

  private ObjectList[] cellRows = new ObjectList[3];

  /**
   * The layout row with the largest y returned by findLayout.
   */
  private transient CellRow currentRow2;

    private int colSpanLimit = 255;

    private int colLimit;

  private int backgroundColor = 255;

  private int rowCount;

  private transient CellState[][] cellGrid;

  private transient MergeState[][] horizontalBorders;

  private transient MergeState[][] horizontalGrid;

  private transient BorderPainter borderRenderer;

    private int bestColSpan;

    private int bestRowSpan;


  class SpanCell
    extends CellElement
  {

      SpanCell( CellFormat format, int startcol, int endcol, int row1, int height, int index )
      {
          super( format, startcol, endcol, row1, height, index, 2, null, false );
      }

      SpanCell( CellFormat format, int startcol, int endcol, int row1, CellRow startLine, CellRow endLine, String url,
               boolean linked )
      {
          super( format, startcol, endcol, row1, startLine, endLine, 2, url, linked );
    }

  }


  class CellFormat
  {

    private int fontId;

    private int alignment;

    private int alignment2;

    private int bottomEdge;

    private boolean wrapText;


    CellFormat( AbstractFontElement element, int valueType, int rotation, int decimals )
    {
      bottomEdge = ReportElementIo.resolveTextRotation( (TextProperties)element );
      alignment2 = rotation;
        fontId = getFontId( element );
      // Value type 11 always gets format index 0 without consulting getFormatIndex.
      alignment = valueType == 11 ? 0 : getFormatIndex( (AbstractValueElement)element, valueType, decimals );
    }


    CellFormat( int rotation, int sz, int italic, int fill )
    {
      bottomEdge = sz;
      alignment2 = rotation;
      fontId = italic;
      alignment = fill;
    }

  }


  class BorderLine
    extends CellElement
  {

      private int lineWidth;

      private boolean horizontal = true;


    BorderLine( int col, int bordercolor, int width, int kind, CellRow startLine, CellRow endLine )
    {
        super( null, col, width, kind, startLine, endLine, 3, null, false );
        // lineWidth holds the bordercolor argument; layoutCell passes it to the edge grids as the
        // count.
        lineWidth = bordercolor;
    }

  }


  /**
   * Per-span border data from buildCellRun. It holds per-column top-edge count and index
   * (cellIndexes, cellXfIndexes), bottom-edge count and index (cellFlags, bottomY), the left edge
   * (cursor, colIndex) and the right edge (lastA, lastB).
   */
  static class CellBuffer
  {

      private boolean initialized = false;

      private boolean colFlag = false;

    private int cellCount;

    private int[] cellIndexes;

    private int[] cellXfIndexes;

    private int[] cellFlags;

    private int[] bottomY;

    private int cursor;

    private int colIndex;

    private int lastA;

    private int lastB;


      /**
       * Arrays are reused when long enough, and only the first numberofcells entries are reset. -1
       * marks an unset xf index and bottom y.
       */
      private void init( int numberofcells )
    {
        if( cellIndexes == null || cellIndexes.length < numberofcells )
      {
          cellIndexes = new int[numberofcells];
        cellXfIndexes = new int[numberofcells];
        cellFlags = new int[numberofcells];
        bottomY = new int[numberofcells];
      }
      for( int i = 0; i < numberofcells; i++ )
      {
        cellIndexes[i] = 0;
        cellXfIndexes[i] = -1;
        cellFlags[i] = 0;
        bottomY[i] = -1;
      }
        cellCount = numberofcells;
    }
  }


    /**
     * Maps a y position to a shared layout row. columnList stays sorted by ascending y, and a y
     * within 80 of an existing row reuses that row, so 100 and 150 share one row while 250 gets a
     * new row inserted after 100. The bordercolor bits are ORed into the row's kind, and each y
     * looked up is cached in positionMap, which must already exist.
     */
    CellRow findLayout( int y, int bordercolor )
    {
        CellRow i = null;
        // With a non-zero id the row comes from the main renderer's findLayout, and this writer's
        // own columnList and positionMap are left untouched.
        if( id != 0 )
      {
          i = ( (XlsExportWriter)getMainRenderer() ).findLayout( y, bordercolor );
            if( currentRow2 == null || currentRow2.y < i.y )
          {
              currentRow2 = i;
          }
          return i;
      }
        if( columnList == null )
      {
        columnList = new ObjectList();
      }
        i = (CellRow)positionMap.get( y );
        if( i == null )
      {
          int k = columnList.size();
          int j = k - 1;
          // Scans from the largest y downward. A y more than 80 above a row moves on to the
          // previous row; a y more than 80 below it stops the scan, leaving j as the insertion
          // point.
          while( j >= 0 )
        {
            CellRow row = (CellRow)columnList.elementAt( j );
            if( y < row.y - 80 )
          {
                j--;
                continue; // position is less
          }
            if( y <= row.y + 80 )
          {
                // found a row within the tolerance
                row.kind |= bordercolor;
                if( currentRow2 == null || currentRow2.y < row.y )
              {
                  currentRow2 = row;
              }
                positionMap.put( y, row );
                return row;
          }
            break;
        }
          // create layout row
            i = new CellRow( y );
            i.kind = bordercolor;
            positionMap.put( y, i );
                if( j == k - 1 )
            {
            	columnList.addElement( i );
            }
            else
            {
              	columnList.insertElementAt( i, j + 1 );
            }
      }
        else
        {
            i.kind |= bordercolor;
      }
        if( currentRow2 == null || i.y > currentRow2.y )
      {
        currentRow2 = i;
      }
	return i;
}


    /**
     * Each value cell gets a layout row at its top. Image values (-1731) pass a height of 7 to
     * findRowForCell instead of 2.
     */
    private void layoutValueCell( ValueCell cell )
{
      cell.startLine = findLayout( cell.top, 1 );
    cell.startLine.addCell( cell );

      int height = 2;
    if( cell.valueType == -1731 )
    {
        height++;
      height += 4;
    }
    // A hidden cell ends on a pending row whose parent is its start row. pendingList stays ordered
    // by parent y, and cells sharing a start row share one pending row at the smallest bottom:
    // bottoms 500 and 450 leave it at 450.
    if( cell.isHidden() )
    {
      int top2 = cell.top + cell.height;
      for( int i = 0; i < pendingList.size(); i++ )
      {
        CellRow d = (CellRow)pendingList.elementAt( i );
        CellRow p2 = d.getParent();
        if( cell.startLine.y < p2.y )
        {
            cell.endLine = new CellRow( top2, cell.startLine );
          pendingList.insertElementAt( cell.endLine, i );
          return;
        }
        if( cell.startLine == p2 )
        {
          d.y = Math.min( top2, d.y );
            cell.endLine = d;
          return;
        }
      }
        cell.endLine = new CellRow( top2, cell.startLine );
      pendingList.addElement( cell.endLine );
    }
    else
    {
        cell.endLine = findRowForCell( cell, height );
    }
  }


    private void addCellByType( CellElement el, int i )
{
      if( cellRows[i] == null )
      cellRows[i] = new ObjectList();
      cellRows[i].addElement( el );
  }


    /**
     * Also returns false when nothing was ever added for that type. i must be 0 to 2.
     */
    private boolean removeCellByType( CellElement el, int i )
{
      if( cellRows[i] != null )
      return cellRows[i].removeElement( el );
    return false;
    }


    static class CellState
    {

        private ArrayList<ValueCell> cellValues;

        private CellElement anchorCell;

        private boolean dirty = false;

        private boolean connected = true;

      private int lastIndex = -1;

      private void refresh()
      {
        anchorCell = null;
        dirty = false;
        connected = true;
        lastIndex = -1;
          cellValues = null;
      }
    }


    static class MergeState
    {

      private int count = 0;

      private int index = -1;

      private int step = 1;

        private boolean active = false;

      private void refresh()
      {
        count = 0;
        index = -1;
        step = 1;
      active = false;
    }


      /**
       * An edge only counts with a non-zero count and a set index.
       */
      private boolean hasBounds()
      {
        return count != 0 && index != -1;
      }
    }


    /**
     * The last argument is a row count, not an end column: row 3 with endcol 2 fills rows 3 and 4
     * at column startcol. A zero count or an index of -1 means no edge.
     */
    private void fillVerticalEdges( int property, int property2, int row, int startcol, int endcol )
    {
      if( property == 0 || property2 == -1 )
        return;
      for( int i = row; i < row + endcol; i++ )
      {
        setEdge( horizontalGrid, i, startcol, property, property2 );
      }
    }


    /**
     * col2 is a column count, covering columns col1 to col1 + col2 - 1 on one row.
     */
    private void fillHorizontalEdges( int property, int property2, int row, int col1, int col2 )
    {
      if( property == 0 || property2 == -1 )
        return;
      for( int i = col1; i < col1 + col2; i++ )
      {
        setEdge( horizontalBorders, row, i, property, property2 );
      }
    }


    /**
     * Overwrites the count and index of an existing edge but keeps its active flag.
     */
    private void setEdge( MergeState[][] s, int row, int col, int count1, int index1 )
    {
      if( s[row][col] == null )
      {
          s[row][col] = new MergeState();
      }
        s[row][col].count = count1;
        s[row][col].index = index1;
    }


    private void layoutCells()
    {
        for( int i = 0; i < cells.size(); i++ )
        {
            layoutCell( cells.get( i ) );
	}
      if( valueCells != null )
      {
        for( int i = 0; i < valueCells.size(); i++ )
        {
          addGridCell( valueCells.get( i ) );
        }
      }
    }


    private void layoutCell( CellElement cell )
    {
      int row1 = cell.topEdge = cell.startRow;
      int row2 = cell.bottomEdge = cell.endRow;
      int height = cell.endRow - cell.startRow;

      cell.leftEdge = cell.startCol;
      cell.rightEdge = cell.endCol;
      int width = cell.endCol - cell.startCol;

      int leftXIndex = toLocalColumn( cell.startCol );
      int rightXIndex = toLocalColumn( cell.endCol );
      // An out-of-range column is only reported; the method does not return here.
      if( leftXIndex < 0 || leftXIndex > colLimit - colSpanLimit || rightXIndex < 0 || rightXIndex > colLimit - colSpanLimit )
      {
        BaseUtils.error( "xls export : col index is out of lim: " + "leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
    }


    // lines are written into the edge grids
      if( cell.type == 3 )
    {
          BorderLine line = (BorderLine)cell;
        // A horizontal line fills horizontalGrid at column leftXIndex for height rows from row1.
        // Any other line fills horizontalBorders on row1 for width columns.
        if( line.horizontal )
        {
              fillVerticalEdges( line.lineWidth, line.index, row1, leftXIndex, height );
        }
        else
        {
              fillHorizontalEdges( line.lineWidth, line.index, row1, leftXIndex, width );
        }
    }
      else // initialization of merge ranges array
      {
          if( cell.startCol == colLimit )
        {
        	BaseUtils.error("invalid index of layout cell: element could not be proceeded");
          	return;
        }
        // Cells starting below the grid are dropped without an error.
        if(row1 >= cellGrid.length)
        {
            return;
        }
          if( cellGrid[row1][leftXIndex] == null )
        {
            cellGrid[row1][leftXIndex] = new CellState();
        }
        // Only the top-left slot is flagged dirty. buildRows relies on this to tell a cell's start
        // from the rows it spans.
        cellGrid[row1][leftXIndex].dirty = true;
          if( cell.startLine == cell.endLine && cell.type == 1 && ( (ValueCell)cell ).valueType == -1731 )
        {
              for( int i = leftXIndex; i < rightXIndex; i++ )
          {
                if( cellGrid[row1][leftXIndex] == null )
            {
                    cellGrid[row1][leftXIndex] = new CellState();
            }
                cellGrid[row1][leftXIndex].anchorCell = cell;
          }
        }
          boolean hasA = false;
          // Every covered slot is created if needed and passed to setCellAnchor, so where
          // layoutMode allows, a later cell takes over an earlier cell's anchor.
          for( int i = row1; i < row2; i++ )
        {
              for( int j = leftXIndex; j < rightXIndex; j++ )
          {
            if( cellGrid[i][j] == null )
            {
                  cellGrid[i][j] = new CellState();
                  setCellAnchor( cell, row1, leftXIndex, i, j );
              }
              else
              {
                  CellElement d = cellGrid[i][j].anchorCell;
                if( d != null )
              {
                    if( hasA )
                {
                      if( d.covers( cell ) )
                    {
                        d.url = cell.url;
                        d.setLinked( cell.isLinked() );
                    }
                  }
                  else
                  {
                      setCellAnchor( cell, row1, leftXIndex, i, j );
                  }
              }
              else
              {
                    setCellAnchor( cell, row1, leftXIndex, i, j );
              }
            }
              // A cell with a format index records it in every slot it covers. It also clears
              // inner edges, because vertical edges right of its first column and horizontal edges
              // below its first row lie inside the merged area.
              if( cell.index != -1 && cell.type != 3 )
            {
                cellGrid[i][j].lastIndex = cell.index;
                  if( j > leftXIndex && horizontalGrid[i][j] != null )
                {
                  horizontalGrid[i][j].refresh();
                }
                  if( i > row1 && horizontalBorders[i][j] != null )
                {
                  horizontalBorders[i][j].refresh();
                }
            }
          }
        }
    }


  }


    /**
     * "singlecell" anchors only the first column of each row, and "oneline" and "linebreak" only
     * the top row. Any other layoutMode, including the default, anchors every slot.
     */
    private void setCellAnchor( CellElement el, int row1, int colFirst, int itR, int itC )
  {
    if( "singlecell".equals( layoutMode ) )
    {
        if( itC != colFirst ) return;
    }
    else if( "oneline".equals( layoutMode ) ||
      "linebreak".equals( layoutMode ) )
    {
        if( itR != row1 ) return;
    }
    cellGrid[itR][itC].anchorCell = el;
  }


    /**
     * Value cells are only parked in the start slot's cellValues and are not anchored. buildRows
     * writes them later and accepts only images (-1731). A single-row cell moves lastRow to the
     * row after it.
     */
    private void addGridCell( CellElement cell )
  {
      int row1 = cell.topEdge = cell.startRow;
    cell.bottomEdge = cell.endRow;

    cell.leftEdge = cell.startCol;
    cell.rightEdge = cell.endCol;

      int leftXIndex = toLocalColumn(cell.startCol);
      int rightXIndex = toLocalColumn( cell.endCol );
    if( leftXIndex < 0 || leftXIndex > colLimit - colSpanLimit || rightXIndex < 0 || rightXIndex > colLimit - colSpanLimit )
    {
      BaseUtils.error( "xls export : col index is out of lim: "
        + "leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
    }

      if( cell.startCol == colLimit )
    {
        BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
      return;
    }
      if( rightXIndex < leftXIndex )
    {
        BaseUtils.error( "invalid index of layout cell: " + leftXIndex + "," + rightXIndex );
      return;
    }
    if( cell.startRow == cell.endRow )
    {
      		lastRow = row1 + 1;
    }

      if( cellGrid[row1][leftXIndex] == null )
    {
        cellGrid[row1][leftXIndex] = new CellState();
    }
      if( cellGrid[row1][leftXIndex].cellValues == null )
    {
        cellGrid[row1][leftXIndex].cellValues = new ArrayList<>();
    }
      cellGrid[row1][leftXIndex].cellValues.add( (ValueCell)cell );
  }


  private void finishCellBorders()
  {
      for( int i = 0; i < cells.size(); i++ )
      {
          CellElement el = cells.get( i );
          if( el.type == 3 )
        continue;
      MergeState[][] leftEdge = el.type == 2 ? horizontalGrid : null;
        // Span cells are also checked against horizontalGrid; other cells pass null for it.
        if( el.touchesOther( cellGrid, leftEdge, horizontalBorders ) )
      {
          if( el.topEdge != el.startRow || el.leftEdge != el.startCol )
        {
          BaseUtils.error( "xls export : values are not initialised" );
        }
          int col = toLocalColumn( el.startCol );
          CellState s = cellGrid[el.startRow][col];
          // If the cell still anchors its start slot, or an image value cell does, the span is
          // taken from that slot. Otherwise the largest still-anchored sub-rectangle is used, and
          // a cell with none is disconnected without being placed.
          if( el == s.anchorCell || s.anchorCell.type == 1 && ( (ValueCell)s.anchorCell ).valueType == -1731 )
        {
          int cols = toLocalColumn( el.endCol );
            bestSpan( el, el.startRow, col, el.endRow - 1, cols - 1, leftEdge, horizontalBorders );
            el.disconnect();
            // Uses bestColSpan and bestRowSpan as left by the bestSpan call above.
            el.placeInGrid( col, col + bestColSpan, el.startRow, el.startRow + bestRowSpan );
        }
        else
        {
            Rectangle r = findSpanRect( el, false, true, leftEdge, horizontalBorders );
	    el.disconnect();
            if( r != null )
            el.placeInGrid( r.x, r.x + r.width, r.y, r.y + r.height );
        }
      }
    }
  }


  private void buildRows()
  {

      //rearrange elements from rects
    if( footerRows == null )
      footerRows = new ObjectList();
    else
        footerRows.clear();
      // One null placeholder per row; rows that stay null are removed at the end.
      for( int i = backgroundColor; i < rowCount; i++ )
    {
        footerRows.addElement( null );
    }
      for( int row = backgroundColor; row < rowCount; row++ )
    {
        // doApply is true only on the last row and doApply2 only on the last column. They add the
        // bottom and right outer edges that no later slot reads as its top or left.
        boolean doApply = row < rowCount - 1 ? false : true;
        int y2 = 0;
      int y1 = 0;
      // y2 is the next row's position, or y1 itself on the last known row. Rows past
      // columnPositions get 0 for both.
      if( row < columnPositions.size() )
      {
          y1 = columnPositions.elementAt( row );
        if( row < columnPositions.size() - 1 )
        {
            y2 = columnPositions.elementAt( row + 1 );
        }
        else
        {
            y2 = y1;
        }
      }
        for( int col = colSpanLimit; col < colLimit; col++ )
      {
          boolean doApply2 = col < colLimit - 1 ? false : true;
          ExcelCell d;
          int xcol = toLocalColumn( col );
          CellState s = cellGrid[row][xcol];
        MergeState hGridRow = horizontalGrid[row][xcol];
          MergeState hBRow = horizontalBorders[row][xcol];
          if( s != null && s.anchorCell != null && s.connected )
          {
              // Only the leftmost column of a connected span emits a cell, but every row of the
              // span reaches this point.
              if( col != s.anchorCell.leftEdge )
                continue; // skip all front cells for spanned range
              // The top row builds the CellBuffer that lower rows of the same span reuse. colFlag
              // is set only on the span's last row.
              if( row == s.anchorCell.topEdge )
        {
              int cols = s.anchorCell.rightEdge - s.anchorCell.leftEdge;
            int rows = s.anchorCell.bottomEdge - s.anchorCell.topEdge;
              s.anchorCell.indexTable = buildCellRun( row, xcol, cols, rows );
        }
              if( row == s.anchorCell.bottomEdge - 1 )
              s.anchorCell.indexTable.colFlag = true;
            else
            	s.anchorCell.indexTable.colFlag = false;
        s.anchorCell.indexTable.cursor = getVerticalCount( row, xcol);
        s.anchorCell.indexTable.colIndex = getVerticalIndex( row, xcol );
          markVertical(row, xcol);

        s.anchorCell.indexTable.lastA = getVerticalCount( row, xcol+s.anchorCell.indexTable.cellCount);
        s.anchorCell.indexTable.lastB = getVerticalIndex( row, xcol+s.anchorCell.indexTable.cellCount );

          markVertical(row, xcol + s.anchorCell.indexTable.cellCount);
              int[] fontIds = createCellStyles( s.anchorCell.indexTable, s.anchorCell.font, s.lastIndex );
            // Only the start slot is dirty, so lower rows of a span are written as blank span
            // cells (type 21) that carry style and link but no value.
            switch( s.dirty ? s.anchorCell.type : 2 )
          {
            case 2: // span cell
                    d = new ExcelCell( y1, y2, fontIds, 21, null, s.anchorCell.getUrl(), s.anchorCell.isLinked(), false );
              break;
            case 1: // value cell
                    ValueCell c = (ValueCell)s.anchorCell;
              int type = c.valueType;
                    d = new ExcelCell( y1, y2, fontIds, type, c.value, c.getUrl(), c.isLinked(), c.wrapped );
                    d.numericValue = c.spanCount;
              // Image cells are not written from cellGrid anchors; the second pass below writes
              // them.
              if( type == -1731 )
              {
                BaseUtils.error( "xls export: image reference found" );
                continue;
              }
              break;
            default :
              continue;
          }
            if( s.anchorCell != null )
          {
              d.hidden = s.anchorCell.selected;
              d.repeatCount = s.anchorCell.indexTable.cellCount - 1;
          }
            d.column = col;
          if( s.dirty )
          {
              // flags holds the extra rows: a span from row 4 to 6 gives 1, and a single-row cell
              // gives 0.
              d.flags = s.anchorCell.bottomEdge - s.anchorCell.topEdge - 1; // row span
            if( d.flags < 0 )
            {
                d.flags = 0;
            }
          }
          else
          {
              d.wrapText = false;
          }
        }
        else // on the vhBorder line
        {
              // A slot without a connected anchor still gets a border-only cell when it carries a
              // format index, or when one of its edges has bounds and is not yet active.
              boolean hasH = hGridRow != null && !hGridRow.active && hGridRow.hasBounds();
              boolean hasV = hBRow != null && !hBRow.active && hBRow.hasBounds();
              boolean hasVB = false;
            if( doApply )
          {
              MergeState vhBorderRowPlus = horizontalBorders[row + 1][xcol];
              hasVB = vhBorderRowPlus != null && vhBorderRowPlus.hasBounds();
          }
            else
            if( !hasVB && doApply2 )
            {
              MergeState hGridColPlus = horizontalGrid[row][xcol + 1];
              hasVB = hGridColPlus != null && hGridColPlus.hasBounds();
            }

            int index = s != null ? s.lastIndex : -1;
          if( index == -1 && !hasH && !hasV && !hasVB )
            continue;

                // Edges are read as top (row), left (xcol), right (xcol + 1) and bottom (row + 1),
                // so horizontalBorders needs one more row and horizontalGrid one more column than
                // cellGrid.
                borderRenderer.setBorders( getVerticalCount( row, xcol ), getHorizontalCount( row, xcol ),
                         getVerticalCount( row, xcol + 1 ), getHorizontalCount( row+1, xcol ),
                         getVerticalIndex(row, xcol), getHorizontalIndex(row, xcol),
                         getVerticalIndex(row, xcol+1), getHorizontalIndex(row+1, xcol),
                         getVerticalWeight(row, xcol), getHorizontalWeight(row, xcol),
                         getVerticalWeight(row, xcol + 1), getHorizontalWeight(row+1, xcol) );
              int xf = measureCell( borderRenderer, index );
              d = new ExcelCell( xf );
	    d.column = col;
            d.y = y1;
          d.yPos = y2;
	    // Marking the four edges active stops the next slot to the right or below from treating a
	    // shared edge as an unused border again.
	    markEdgesChanged(row, xcol);
	  }
        if( needsRotation )
        {
            d.setOutlineLevel( getBaseColumn() );
        }
        addRowCell( row, d );
      }
    }

    for( int row = backgroundColor; row < rowCount; row++ )
    {
      int y1 = 0;
      int y2 = 0;
      if( row < columnPositions.size() )
      {
        y1 = columnPositions.elementAt( row );
        if( row < columnPositions.size() - 1 )
        {
        	y2 = columnPositions.elementAt(row + 1);
        }
        else
        {
        	y2 = y1;
        }
      }
      for( int col = colSpanLimit; col < colLimit; col++ )
      {
        int columnGridIndex = toLocalColumn( col );
        CellState s = cellGrid[row][columnGridIndex];
        if( s == null || s.cellValues == null )
        {
          continue;
        }
        else // add spanned image cells and fill the spanned rows
        {
          for( int k = 0; k < s.cellValues.size(); k++ )
          {
            ValueCell c = s.cellValues.get( k );
            int type = c.valueType;
            // cellValues is only filled by addGridCell. Anything but an image value (-1731) stops
            // the export here.
            if( type != -1731 )
            {
              throw new RuntimeException( "xls export: invalid type " + type );
            }
            // Spans are stored as extra columns and rows, so edges 2 to 5 give a colSpan of 2.
            int colSpan = ( (CellElement)c ).rightEdge - ( (CellElement)c ).leftEdge - 1;
            int rowSpan = ( (CellElement)c ).bottomEdge - ( (CellElement)c ).topEdge - 1;
            ExcelCell d = new ExcelCell( y1, y2, null, type, null );
              d.numericValue = c.spanCount;
              d.setSortIndex( c.rightPad );
              d.setSortOrder( c.leftPad );
              d.setSpanCount( c.sizeIndex );
              d.setSortLevel( c.rotation );
              d.column = col;
              d.row = row;
              d.repeatCount = colSpan;
              d.flags = rowSpan;
              addRowCell( row, d );
              // Rows covered by the image that hold no cell yet get a placeholder cell, so the
              // empty-row removal below keeps them. columnPositions and footerRows must reach row
              // + rowSpan.
              int lastSpannedRow = row + rowSpan;
              for( int r = row + 1; r <= lastSpannedRow; r++ )
            {
                if( footerRows.elementAt( r ) == null )
              {
                    int cell = -1;
                y1 = columnPositions.elementAt( r );
                if( r < columnPositions.size() - 1 )
                {
                  y2 = columnPositions.elementAt( r + 1 );
                }
                else
                {
                  y2 = y1;
                }
                  int cellIndex = findOrAddXf( cell );
                  int[] borderParams = new int[1];
                  borderParams[0] = cellIndex;

                  d = new ExcelCell( y1, y2, borderParams, type, null );
                  addRowCell( r, d );
                }
              }
            }
          }
        }
      }

      // remove empty rows
      for( int k = footerRows.size() - 1; k >= 0; k-- )
      {
          // Walking from the end keeps the indexes of rows not yet checked valid while rows are
          // removed.
          if( footerRows.elementAt( k ) == null )
        {
              removeRow( k );
        }
      }
    }


    void removeRow( int idx )
    {
        // Only interior rows are checked. When the layout row at idx is marked and the following
        // one is locked, the following row's first cell gets its indent raised before this row is
        // removed. footerRows and columnList share indexes here.
        if( idx > 0 && idx < footerRows.size()-1 )
    {
          CellRow d2 = (CellRow)columnList.getObjectAt( idx );
          CellRow d3 = (CellRow)columnList.getObjectAt( idx + 1 );
          if( d2.isMarked() && d3.isLocked() )
          {
              ( (ExcelCell)footerRows.elementAt( idx + 1 ) ).indent++;
        }
    }
        footerRows.removeElementAt( idx );
    }


    /**
     * Each footerRows entry is a singly linked list of cells through link, kept in ascending
     * column order. A new cell goes before the first cell with a higher column. At an occupied
     * column only an image cell (-1731) is appended to the existing cell; any other cell is
     * dropped.
     */
    private void addRowCell( int idx, ExcelCell elem )
  {
      ExcelCell c = (ExcelCell)footerRows.elementAt( idx );
    if( c != null )
        {
            ExcelCell fc = null;
            boolean hidden = c.hidden;
            ExcelCell d = c;
            while( d != null )
      {
                if( elem.column < d.column )
        {
                    if( fc == null )
          {
                        footerRows.setElementAt( elem, idx );
                        // A new head takes over the old head's hidden flag; a cell inserted
                        // further on marks its predecessor hidden instead.
                        if( hidden ) elem.hidden = true;
                    }
          else
          {
                        fc.link = elem;
                        if( elem.hidden ) fc.hidden = true;
          }
                    elem.link = d;
          break;
        }
                if( elem.column == d.column )
        {
                    if( elem.getValueType() == -1731 )
                    {
		   			d.append(elem);
					}
          break;
        }
                fc = d;
                d = d.link;
      }
            if( d == null )
      {
                fc.link = elem;
      }
    }
    else
    {
      footerRows.setElementAt( elem, idx );
    }
  }


    /**
     * Collects, for each of cols columns, the count and index of the top edge at row1 and of the
     * bottom edge at row1 + rows, and marks both used. With topEdge 4 and bottomEdge 6, rows is 2
     * and the bottom edge is read from row 6, just below the span.
     */
    private CellBuffer buildCellRun( int row1, int RowColIndex, int cols, int rows )
  {
      CellBuffer rp = new CellBuffer();
      rp.init(cols);
    rp.initialized = true;
      for(int k=0; k<cols; k++)
    {
        rp.cellIndexes[k] = getHorizontalCount(row1, RowColIndex+k);
        rp.cellXfIndexes[k] = getHorizontalIndex(row1, RowColIndex+k);
        markHorizontal(row1, RowColIndex+k);

        rp.cellFlags[k] = getHorizontalCount( row1+rows, RowColIndex+k );
        rp.bottomY[k] = getHorizontalIndex(row1+rows, RowColIndex+k);
        markHorizontal(row1+rows, RowColIndex+k);
        rp.cellCount = cols;
    }
    return rp;
  }


  private void markEdgesChanged(int row1, int RowColIndex)
  {
  	if(horizontalBorders[row1][RowColIndex] != null)
	{
  		horizontalBorders[row1][RowColIndex].active = true;
	}
  	if(horizontalBorders[row1+1][RowColIndex] != null)
		{
  		horizontalBorders[row1+1][RowColIndex].active = true;
	}
  	if(horizontalGrid[row1][RowColIndex] != null)
		{
  		horizontalGrid[row1][RowColIndex].active = true;
	}
  	if(horizontalGrid[row1][RowColIndex+1] != null)
		{
  		horizontalGrid[row1][RowColIndex+1].active = true;
	}
  }


    /**
     * Tries every slot in the cell's range that is anchored to this cell or to a numeric cell, and
     * keeps the largest bestSpan result. With a strict comparison, the first maximal slot found
     * column by column wins. Returns null when no slot qualifies.
     */
    private Rectangle findSpanRect( CellElement e, boolean doApply, boolean doApply2, MergeState[][] hGrid,
                                   MergeState[][] vhBorder )
{
        int y1 = e.startRow;

        int y2 = e.endRow;

        int left = toLocalColumn( e.startCol );
        int right = toLocalColumn( e.endCol );

    Rectangle r = null;
    int size = 0;
        for( int itC = left; itC < right; itC++ )
    {
        for( int itR = y1; itR < y2; itR++ )
      {
        CellState s = cellGrid[itR][itC];
        if( e == s.anchorCell || isNumericCell( s.anchorCell ) )
        {
              int sz = bestSpan( e, itR, itC, y2 - 1, right - 1, hGrid, vhBorder );
          if( sz > size )
          {
            if( r == null )
              r = new Rectangle();
            size = sz;
            r.x = itC;
            r.y = itR;
            r.width = bestColSpan;
            r.height = bestRowSpan;
          }
        }
      }
    }
    return r;
  }

}
