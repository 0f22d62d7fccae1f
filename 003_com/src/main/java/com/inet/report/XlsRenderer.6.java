package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

class XlsRenderer extends ExportRenderer
{

  /**
   * result cell chains, one per row
   */
  private ObjectList blocks = null;

  private String layoutMode = "staticlayout";

  /**
   * is customization of crosstabs - outline is available
   */
  boolean exportCrossTab;

  private int lastRow = -1;

  /**
   * width used for the columns behind the last known column width
   */
  private int defaultColumnWidth = -1;

  private XlsWriter styleTable;

  /**
   * the vertical positions of the rows on the current sheet
   */
  private IntList rowHeights;

  private ObjectList columnSizes;

  /**
   * prepared data elements
   */
  private List<ExcelCell> cellElements;

  /**
   * the first column index
   */
  private int baseRowOffset = 255;

  /**
   * the upper bound of the column index (exclusive)
   */
  private int alphaOffset;

  /**
   * the first row index
   */
  private int firstRow = 255;

  /**
   * the upper bound of the row index (exclusive)
   */
  private int rowCount2;

  private transient CellSlot[][] cellGrid;

  private transient SpanState[][] bottomBorders;

  private transient SpanState[][] bottomGrid;

  /**
   * border painter
   */
  private transient CellStyle borderPainter;

  private int rowTopLimit; //column count of the last measured span

  private int rowBottomLimit; //row count of the last measured span

  /**
   * Merged cell element.
   */
  class MergedCell extends ExcelCell
  {

    MergedCell( CellFormat parentFormat, int value, int firstRow2, int firstColumn2, int endRow2, int endColumn2 )
    {
      super( parentFormat, value, firstRow2, firstColumn2, endRow2, endColumn2, 2, null, false );
    }

    MergedCell( CellFormat parentFormat, int value, int firstRow2, int firstColumn2, RowNode endRow2,
                RowNode endColumn2, String url, boolean wrapText )
    {
      super( parentFormat, value, firstRow2, firstColumn2, endRow2, endColumn2, 2, url, wrapText );
    }
  }

  /**
   * format settings of a cell element
   */
  class CellFormat
  {

    private int ascent;

    private int alignment;

    private int fontSize;

    private int fontIndex;

    private boolean bold;

    CellFormat( AbstractFontElement fontElement, int xIndex, int yIndex, int colIndex )
    {
      this.fontIndex = TextPropertyUtils.textRotationOf( (TextProperties) fontElement );
      fontSize = yIndex;
      ascent = getFontIndex( fontElement );
      this.alignment = xIndex == 11 ? 0 : getValueXfIndex( (AbstractValueElement) fontElement, xIndex, colIndex );
    }

    CellFormat( int fontSize, int xIndex, int textRotation, int formatAlignment )
    {
      this.fontIndex = xIndex;
      this.fontSize = fontSize;
      ascent = textRotation;
      alignment = formatAlignment;
    }
  }

  class LineCell extends ExcelCell
  {

    private int lineIndex;

    private boolean horizontal = true;

    LineCell( int xIndex, int itemIndex, int textRotation, int formatAlignment, RowNode right, RowNode bottom )
    {
      super( null, xIndex, textRotation, formatAlignment, right, bottom, 3, null, false );
      lineIndex = itemIndex;
    }

  }

  static class CellSlot
  {

    private ExcelCell cell;

    private boolean dirty = false;

    private boolean connected = true;

    private ArrayList<NumericEntry> children;

    private int index = -1;

    private void refresh()
    {
      cell = null;
      dirty = false;
      connected = true;
      index = -1;
      children = null;
    }

  }

  static class SpanState
  {

    private int lineCount = 0;

    private int index = -1;

    private int count = 1;

    private boolean active = false;

    private void refresh()
    {
      lineCount = 0;
      index = -1;
      count = 1;
      active = false;
    }

    /**
     * A border counts as set only with a non-zero line count and an assigned index.
     */
    private boolean isSet()
    {
      return lineCount != 0 && index != -1;
    }
  }

  /**
   * Writes an element into the cell grid over its region. Columns run from startRow up to startCol
   * (exclusive) and rows from firstRow up to endRow (exclusive). Columns are converted with
   * getRelativeRow before indexing the grid.
   */
  private void placeElement( ExcelCell ee )
  {
    //top
    int dataRow = ( ee ).placedTop = ( ee ).firstRow;

    //bottom
    int dataCol = ( ee ).placedBottom = ( ee ).endRow;

    //rowspan
    int sheetRows = ( ee ).endRow - ( ee ).firstRow;

    //left
    ( ee ).placedLeft = ( ee ).startRow;

    //right
    ( ee ).placedRight = ( ee ).startCol;

    //colspan
    int sheetCols = ( ee ).startCol - ( ee ).startRow;

    //region [left; right - 1] and [top; bottom - 1]
    int leftXIndex = getRelativeRow( ( ee ).startRow );
    int rightXIndex = getRelativeRow( ( ee ).startCol );

    if ( leftXIndex < 0 || leftXIndex > alphaOffset - baseRowOffset
        || rightXIndex < 0 || rightXIndex > alphaOffset - baseRowOffset )
    {
      BaseUtils.error( "xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
    }

    // Line elements only set border state and never occupy grid slots.
    if ( ( ee ).kind == 3 )
    {
      LineCell le = (LineCell) ee;
      if ( le.horizontal )
      {
        fillHorizontalEdges( le.lineIndex, le.id, dataRow, leftXIndex, sheetRows );
      }
      else
      {
        fillVerticalEdges( le.lineIndex, le.id, dataRow, leftXIndex, sheetCols );
      }

    }
    else
    {

      // An element starting at the column bound has no slot and is rejected.
      if ( ( ee ).startRow == alphaOffset )
      {
        BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
        return;
      }

      // The start slot is always created and marked dirty. That is what makes buildOutputCells
      // write the element's value there and write the other rows of the left column as empty
      // merged cells.
      if ( cellGrid[dataRow][leftXIndex] == null )
      {
        cellGrid[dataRow][leftXIndex] = new CellSlot();
      }

      //by default the slot where the element starts is preferred
      cellGrid[dataRow][leftXIndex].dirty = true;

      if ( ( ee ).rangeStart == ( ee ).rangeEnd
          && ( ( ee ).kind == 1 && ( (NumericEntry) ee ).valueType == -1731 ) )
      {
        for ( int i = leftXIndex; i < rightXIndex; i++ )
        {
          if ( cellGrid[dataRow][leftXIndex] == null )
          {
            cellGrid[dataRow][leftXIndex] = new CellSlot();
          }
          cellGrid[dataRow][leftXIndex].cell = ee;
        }
      }
      boolean locatedFirst = false;

      for ( int dataIndex = dataRow; dataIndex < dataCol; dataIndex++ )
      {
        for ( int x = leftXIndex; x < rightXIndex; x++ )
        {
          if ( cellGrid[dataIndex][x] == null )
          {
            cellGrid[dataIndex][x] = new CellSlot();
            assignCell( ee, dataRow, leftXIndex, dataIndex, x );

          }
          else
          {
            if ( cellGrid[dataIndex][x].cell != null )
            {
              if ( locatedFirst )
              {
                if ( cellGrid[dataIndex][x].cell.covers( ( ee ) ) )
                {
                  cellGrid[dataIndex][x].cell.url = ( ee ).url;
                  cellGrid[dataIndex][x].cell.setLink( ( ee ).isLink() );

                }
              }
              else
              {
                assignCell( ee, dataRow, leftXIndex, dataIndex, x );
              }
            }
            else
            {
              assignCell( ee, dataRow, leftXIndex, dataIndex, x );
            }
          }

          if ( ee.id != -1 )
          {
            if ( ee.kind != 3 )
            {

              cellGrid[dataIndex][x].index = ee.id;

              // Inside its region the element covers its own inner edges. Vertical border state is
              // cleared on every column but the first, and horizontal border state on every row
              // but the first.
              if ( x > leftXIndex )
              {
                if ( bottomGrid[dataIndex][x] != null )
                {
                  bottomGrid[dataIndex][x].refresh();
                }
              }
              if ( dataIndex > dataRow )
              {
                if ( bottomBorders[dataIndex][x] != null )
                {
                  bottomBorders[dataIndex][x].refresh();
                }
              }

            }
          }

        } //x

      }
    }

  }

  private void assignCell( ExcelCell ee, int dataRow, int leftXIndex, int dataIndex, int x )
  {
    // In singlecell mode only the left column of the region points to the element, and in oneline
    // and linebreak mode only the top row does. In any other mode every slot does.
    if ( "singlecell".equals( layoutMode ) )
    {
      if ( x != leftXIndex )
      {
        return;
      }
    }
    else if ( "oneline".equals( layoutMode ) || "linebreak".equals( layoutMode ) )
    {
      if ( dataIndex != dataRow )
      {
        return;
      }
    }
    cellGrid[dataIndex][x].cell = ee;
  }

  /**
   * Registers an image element at the grid slot of its top left corner.
   * @param ee the element
   */
  private void addValueCell( ExcelCell ee )
  {
    //top
    int dataRow = ( ee ).placedTop = ( ee ).firstRow;

    //bottom
    ( ee ).placedBottom = ( ee ).endRow;

    //left
    ( ee ).placedLeft = ( ee ).startRow;

    //right
    ( ee ).placedRight = ( ee ).startCol;

    //region [left; right - 1] and [top; bottom - 1]
    int leftXIndex = getRelativeRow( ( ee ).startRow );
    int rightXIndex = getRelativeRow( ( ee ).startCol );

    if ( leftXIndex < 0 || leftXIndex > alphaOffset - baseRowOffset
        || rightXIndex < 0 || rightXIndex > alphaOffset - baseRowOffset )
    {
      BaseUtils.error( "xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
    }

    if ( ( ee ).startRow == alphaOffset )
    {
      BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
      return;
    }

    // A region whose right column lies left of its start is rejected before any slot is touched.
    if ( rightXIndex < leftXIndex )
    {
      BaseUtils.error( "invalid index of layout cell: " + leftXIndex + "," + rightXIndex );
      return;
    }

    // An element without rows sets lastRow just below its row.
    if( ee.firstRow == ee.endRow)
    {
      lastRow = dataRow+1;
    }
    
    //References
    if ( cellGrid[dataRow][leftXIndex] == null )
    {
      cellGrid[dataRow][leftXIndex] = new CellSlot();
    }
    if ( cellGrid[dataRow][leftXIndex].children == null )
    {
      cellGrid[dataRow][leftXIndex].children = new ArrayList<NumericEntry>();
    }
    // Images are kept apart from cell so they never take over slots of the region.
    // buildOutputCells writes them in a second pass.
    cellGrid[dataRow][leftXIndex].children.add( (NumericEntry) ee );

  }

  /**
   * For each non-line element whose region conflicts, shrinks it to one rectangle of slots it
   * still holds and reconnects it there.
   */
  private void layoutElements()
  {
    for ( int index = 0; index < cellElements.size(); index++ )
    {
      ExcelCell element = cellElements.get( index );

      SpanState[][] bottomMatrix = null;

      if ( element.kind != 3 )
      {

        // Only merged elements are also checked against vertical borders inside their region.
        if ( element.kind == 2 )
        {
          bottomMatrix = bottomGrid;
        }

        SpanState[][] rightBorders = bottomBorders;

        if ( element.hasConflict( cellGrid, bottomMatrix, rightBorders ) )
        {

          if ( element.placedTop != element.firstRow || element.placedLeft != element.startRow )
          {
            BaseUtils.error( "xls export : values are not initialised" );
          }

          int dataRow = element.firstRow;

          int columnIndex = getRelativeRow( element.startRow );

          //check whether the element itself or an image is located in its top left slot
          boolean topLeft = cellGrid[dataRow][columnIndex].cell == element
              || cellGrid[dataRow][columnIndex].cell.kind == 1
                  && ( (NumericEntry) cellGrid[dataRow][columnIndex].cell ).valueType == -1731;

          // If another element took the start slot, the largest remaining rectangle anywhere in
          // the region is used. If none remains, the element stays disconnected.
          if ( !topLeft )
          {
            Rectangle rectangle = findLargestSpan( element, false, true, bottomMatrix, rightBorders );

            element.disconnect();
            if ( rectangle != null )
            {
              // connect takes the column range first, then the row range.
              element.connect( rectangle.x, rectangle.x + rectangle.width, rectangle.y, rectangle.y + rectangle.height );
            }
          }
          else
          {
            int rightXIndex = getRelativeRow( element.startCol );
            // Otherwise the span grows from the start slot, and the counts left in rowTopLimit and
            // rowBottomLimit give its size.
            measureSpan( element, element.firstRow, columnIndex, element.endRow - 1, rightXIndex - 1, bottomMatrix,
                         rightBorders );

            element.disconnect();
            element.connect( columnIndex, columnIndex + rowTopLimit, element.firstRow, element.firstRow + rowBottomLimit );

          }

        }
      }

    }
  }

  /**
   * Fills the list of rows with the chains of the output cells created from the cell grid
   */
  private void buildOutputCells()
  {
    if ( blocks == null )
    {
      blocks = new ObjectList();
    }
    else
    {
      blocks.clear();
    }

    // One entry per row lets insertCell index by row. Rows still null at the end are removed.
    for ( int k = firstRow; k < rowCount2; k++ )
    {
      blocks.addElement( null );
    }

    for ( int firstRelYIndex = firstRow; firstRelYIndex < rowCount2; firstRelYIndex++ )
    {
      boolean dataHeight = firstRelYIndex >= rowCount2 - 1;
      int currentSheetIndex = 0;
      int spacing0 = 0;
      // These are the row's top and bottom positions. The last known row uses its top for both.
      if ( firstRelYIndex < rowHeights.size() )
      {
        currentSheetIndex = rowHeights.elementAt( firstRelYIndex );
        if ( firstRelYIndex < rowHeights.size() - 1 )
        {
          spacing0 = rowHeights.elementAt( firstRelYIndex + 1 );
        }
        else
        {
          spacing0 = currentSheetIndex;
        }

      }

      for ( int firstRelXIndex = baseRowOffset; firstRelXIndex < alphaOffset; firstRelXIndex++ )
      {
        boolean dataWidth = firstRelXIndex >= alphaOffset - 1;
        int columnIndex = getRelativeRow( firstRelXIndex );
        CellSlot current = cellGrid[firstRelYIndex][columnIndex];
        SpanState rightBorder = bottomGrid[firstRelYIndex][columnIndex];
        SpanState minCore = bottomBorders[firstRelYIndex][columnIndex];
        ExportCell e;

        if ( current != null && current.cell != null && current.connected )
        {
          // Only the left column of a connected cell produces output, giving one ExportCell per
          // row.
          if ( firstRelXIndex != current.cell.placedLeft )
          {
            continue;
          }
          // The border run is collected once at the top row and reused by the rows below.
          if ( firstRelYIndex == current.cell.placedTop )
          {
            int leftXIndex = current.cell.placedRight - current.cell.placedLeft;
            int rightXIndex = current.cell.placedBottom - current.cell.placedTop;
            current.cell.layoutInfo = createRunInfo( firstRelYIndex, columnIndex, leftXIndex, rightXIndex );
          }
          // The layout info's dirty flag marks the cell's last row.
          if ( firstRelYIndex == current.cell.placedBottom - 1 )
          {
            current.cell.layoutInfo.dirty = true;
          }
          else
          {
            current.cell.layoutInfo.dirty = false;
          }

          current.cell.layoutInfo.columnCount = getTopSize( firstRelYIndex, columnIndex );
          current.cell.layoutInfo.count = getTopIndex( firstRelYIndex, columnIndex );
          markTopDirty( firstRelYIndex, columnIndex );
          current.cell.layoutInfo.colMark = getTopSize( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
          current.cell.layoutInfo.cursor = getTopIndex( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
          markTopDirty( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
          int[] level = computeRunArray( current.cell.layoutInfo, current.cell.parentFormat, current.index );

          int valueType = 0;
          int pos = 0;

          // Slots other than the start slot are written as merged continuation cells without a
          // value.
          switch ( current.dirty ? current.cell.kind : 2 )
          {
            case 2:
              e = new ExportCell( currentSheetIndex, spacing0, level, 21, null, current.cell.getUrl(),
                  current.cell.isLink(), false );
              break;
            case 1:
              valueType = ( (NumericEntry) current.cell ).valueType;
              e = new ExportCell( currentSheetIndex, spacing0, level, valueType,
                  ( (NumericEntry) current.cell ).value, ( (NumericEntry) current.cell ).getUrl(),
                  ( (NumericEntry) current.cell ).isLink(), ( (NumericEntry) current.cell ).wrapText );

              e.sstIndex = ( (NumericEntry) current.cell ).format;
              // Images held in cell are not written here. Images are only written from children in
              // the second pass.
              if ( valueType == -1731 )
              {
                BaseUtils.error( "xls export: image reference found" );

                continue;
              }
              break;
            default:
              continue;
          }

          if ( current.cell != null )
          {
            e.hidden = current.cell.wrapped;
            // blankCount holds the extra columns and spanCount the extra rows. spanCount is set
            // only on the start slot and is never negative.
            e.blankCount = current.cell.layoutInfo.size - 1;
          }
          e.col = firstRelXIndex;
          if ( current.dirty )
          {
            e.spanCount = current.cell.placedBottom - current.cell.placedTop - 1;

            if ( e.spanCount < 0 && pos == 0 )
            {
              e.spanCount = 0;
            }
          }
          else
          {
            e.wrapText = false;
          }

        }
        else
        {
          // An empty slot still yields a style cell if it has a style index, or a border on its
          // left or top edge that a neighbour has not already painted.
          boolean rightBorderSet = rightBorder != null && !rightBorder.active
              && ( rightBorder.lineCount != 0 ) && rightBorder.index != -1;
          boolean bottomBorderSet = minCore != null && !minCore.active && minCore.lineCount != 0
              && minCore.index != -1;
          boolean bottomRightBorderSet = false;
          // On the last row the border below is read from the next row of bottomBorders, and on
          // the last column the border to the right from the next column of bottomGrid. Both
          // arrays therefore need one more row or column than the grid. When both apply, only the
          // row below is checked.
          if ( dataHeight )
          {
            minCore = bottomBorders[firstRelYIndex + 1][columnIndex];
            bottomRightBorderSet = minCore != null && minCore.lineCount != 0
                && minCore.index != -1;

          }
          else if ( !bottomRightBorderSet && dataWidth )
          {
            rightBorder = bottomGrid[firstRelYIndex][columnIndex + 1];
            bottomRightBorderSet = rightBorder != null && rightBorder.lineCount != 0
                && rightBorder.index != -1;
          }
          int allocatedIndex = current != null ? current.index : -1;
          if ( allocatedIndex == -1 && !rightBorderSet && !bottomBorderSet && !bottomRightBorderSet )
          {
            continue;
          }
          borderPainter.setBorderBox( getTopSize( firstRelYIndex, columnIndex ),
              getBottomSize( firstRelYIndex, columnIndex ), getTopSize( firstRelYIndex, columnIndex + 1 ),
              getBottomSize( firstRelYIndex + 1, columnIndex ), getTopIndex( firstRelYIndex, columnIndex ),
              getBottomIndex( firstRelYIndex, columnIndex ), getTopIndex( firstRelYIndex, columnIndex + 1 ),
              getBottomIndex( firstRelYIndex + 1, columnIndex ), true, getTopSpan( firstRelYIndex, columnIndex ),
              getBottomSpan( firstRelYIndex, columnIndex ), getTopSpan( firstRelYIndex, columnIndex + 1 ),
              getBottomSpan( firstRelYIndex + 1, columnIndex ) );
          int val = renderBand( borderPainter, allocatedIndex );

          e = new ExportCell( val );
          e.col = firstRelXIndex;
          e.y = currentSheetIndex;
          e.dataIndex = spacing0;

          // Marks the four edges as painted so neighbouring slots do not emit a cell for them
          // again.
          markBorders( firstRelYIndex, columnIndex );

        }

        if ( exportCrossTab )
        {
          e.setOutlineLevel( currentStyleIndex() );
        }

        insertCell( firstRelYIndex, e );

      } //loop by xIndex: creating cells list for one line

    } //loop by yIndex: creating lines list

    // In this second pass, images are added after all regular cells so insertCell can chain them
    // onto a cell at the same column.
    for ( int firstRelYIndex = firstRow; firstRelYIndex < rowCount2; firstRelYIndex++ )
    {

      int ySheet = 0;
      int dataIndex = 0;

      if ( firstRelYIndex < rowHeights.size() )
      {
        ySheet = rowHeights.elementAt( firstRelYIndex );
        if ( firstRelYIndex < rowHeights.size() - 1 )
        {
          dataIndex = rowHeights.elementAt( firstRelYIndex + 1 );
        }
        else
        {
          dataIndex = ySheet;
        }

      }

      for ( int firstRelXIndex = baseRowOffset; firstRelXIndex < alphaOffset; firstRelXIndex++ )
      {

        int columnIndex = getRelativeRow( firstRelXIndex );
        CellSlot current = cellGrid[firstRelYIndex][columnIndex];

        //only the image references are handled here
        if ( current != null && current.children != null )
        {
          for ( int cell = 0; cell < current.children.size(); cell++ )
          {

            NumericEntry element = current.children.get( cell );

            int valueType = element.valueType;

            // Only images are expected in children, and anything else aborts the export.
            if ( valueType != -1731 )
            {
              throw new RuntimeException( "xls export: invalid type " + valueType );
            }
            else
            {
              // As in the first pass, blankCount gets the columns minus one and spanCount the rows
              // minus one. For example, placedLeft 2 and placedRight 5 give blankCount 2.
              int rowSpan = ( ( (ExcelCell) element ).placedRight - ( (ExcelCell) element ).placedLeft ) - 1;
              int colSpan = ( ( (ExcelCell) element ).placedBottom - ( (ExcelCell) element ).placedTop ) - 1;
              Object value = null;
              ExportCell e = new ExportCell( ySheet, dataIndex, null, valueType, value );
              e.sstIndex = element.format;
              e.setCommentId( element.fontSize );
              e.setHyperlinkId( element.rotation );
              e.setMergeCount( element.sortKey );
              e.setMergeSpan( element.alignment );
              e.col = firstRelXIndex;
              e.row = firstRelYIndex;
              e.blankCount = rowSpan;
              e.spanCount = colSpan;
              insertCell( firstRelYIndex, e );

              //rows covered by the image get a blank cell if they are still empty
              for ( int x = firstRelYIndex + 1; x <= ( firstRelYIndex + colSpan ); x++ )
              {
                // Keeps these rows from being removed by the final cleanup.
                if ( blocks.elementAt( x ) == null )
                {
                  int spacing;
                  ySheet = rowHeights.elementAt( x );
                  if ( x < rowHeights.size() - 1 )
                  {
                    dataIndex = rowHeights.elementAt( x + 1 );
                  }
                  else
                  {
                    dataIndex = ySheet;
                  }
                  spacing = findXfIndex( -1 );
                  int[] span = { spacing };

                  insertCell( x, new ExportCell( ySheet, dataIndex, span, valueType, value ) );
                }

              }

            }

          } //images

        } //current!=null

      } //loop by xIndex: creating cells list for one line

    } //loop by yIndex: creating lines list

    // Runs backwards so a removal does not shift entries still to be checked.
    for ( int k = blocks.size() - 1; k >= 0; k-- )
    {
      if ( blocks.elementAt( k ) == null )
      {
        blocks.removeElementAt( k );
      }
    }
  }

  /**
   * Inserts e into the chain of the given row, which is linked through owner and kept sorted by
   * col.
   */
  private void insertCell( int leftXIndex, ExportCell e )
  {

    ExportCell current = (ExportCell) blocks.elementAt( leftXIndex );

    if ( current != null )
    {
      ExportCell prev = null;

      // A hidden head keeps the flag when a new cell is put before it.
      boolean w = current.hidden;
      while ( current != null )
      {
        if ( e.col < current.col )
        {
          if ( prev == null )
          {
            blocks.setElementAt( e, leftXIndex );
            if ( w )
            {
              e.hidden = true;
            }

          }
          else
          {
            prev.owner = e;
            // A hidden new cell passes the flag on to the cell before it.
            if ( e.hidden )
            {
              prev.hidden = true;
            }
          }
          e.owner = current;
          break;
        }
        else if ( e.col != current.col )
        {
          prev = current;
          current = current.owner;
        }
        else
        {
          // At an occupied column only images are chained onto the existing cell, and any other
          // cell is dropped.
          if ( e.getValueType() == -1731 )
          {
            current.addToChain( e );
          }
          break;
        }
      }

      // The end of the chain was reached, so e is appended after the last cell.
      if ( current == null )
      {
        prev.owner = e;
      }
    }
    else
    {
      blocks.setElementAt( e, leftXIndex );
    }
  }

  /**
   * Collects the border data on the top and on the bottom edge of a cell range.
   */
  private LayoutBuffer createRunInfo( int dataRow, int columnIndex, int x, int y )
  {

    LayoutBuffer run = new LayoutBuffer();
    run.init( x );
    run.initialized = true;

    // For each of the x columns, counts2 and keys take the border at row dataRow, and counts and
    // bottomIndexes the border at row dataRow + y.
    for ( int index = 0; index < x; index++ )
    {

      run.counts2[index] = getBottomSize( dataRow, columnIndex + index );

      run.keys[index] = getBottomIndex( dataRow, columnIndex + index );
      addRowMarkSpan( dataRow, columnIndex + index );

      run.counts[index] = getBottomSize( dataRow + y, columnIndex + index );
      run.bottomIndexes[index] = getBottomIndex( dataRow + y, columnIndex + index );
      addRowMarkSpan( dataRow + y, columnIndex + index );
      run.size = x;

    }

    return run;
  }

  /**
   * Marks the borders around the given cell as used.
   * @param firstRelYIndex the row index
   * @param firstRelYIndex2 the column index
   */
  private void markBorders( int firstRelYIndex, int firstRelYIndex2 )
  {
    if ( bottomBorders[firstRelYIndex][firstRelYIndex2] != null )
    {
      bottomBorders[firstRelYIndex][firstRelYIndex2].active = true;
    }
    // Row + 1 and column + 1 rely on the extra row and column of the border arrays.
    if ( bottomBorders[firstRelYIndex + 1][firstRelYIndex2] != null )
    {
      bottomBorders[firstRelYIndex + 1][firstRelYIndex2].active = true;
    }
    if ( bottomGrid[firstRelYIndex][firstRelYIndex2] != null )
    {
      bottomGrid[firstRelYIndex][firstRelYIndex2].active = true;
    }
    if ( bottomGrid[firstRelYIndex][firstRelYIndex2 + 1] != null )
    {
      bottomGrid[firstRelYIndex][firstRelYIndex2 + 1].active = true;
    }
  }

  /**
   * Finds the start cell of the largest span the element can take.
   * @param parentCell the element
   * @param xIndex the border states checked between the columns
   * @param y the border states checked between the rows
   * @return the span or null if none is found
   */
  private Rectangle findLargestSpan( ExcelCell parentCell, boolean t, boolean t2, SpanState[][] xIndex, SpanState[][] y )
  {
    Rectangle swap = null;
    int rowsCount = 0;
    int leftXIndex = getRelativeRow( parentCell.startRow );
    int rightXIndex = getRelativeRow( parentCell.startCol );
    // Every slot held by the element or a merged entry is tried as a start. The strict comparison
    // keeps the first of equal areas, scanning column by column.
    for ( int x = leftXIndex; x < rightXIndex; x++ )
    {
      for ( int dataRow = parentCell.firstRow; dataRow < parentCell.endRow; dataRow++ )
      {
        CellSlot c = cellGrid[dataRow][x];
        if ( parentCell != c.cell && !isMergedEntry( c.cell ) )
        {
          continue;
        }

        int spanCols = measureSpan( parentCell, dataRow, x, parentCell.endRow - 1, rightXIndex - 1, xIndex, y );
        if ( spanCols > rowsCount )
        {
          if ( swap == null )
          {
            swap = new Rectangle();
          }
          rowsCount = spanCols;

          swap.x = x;
          swap.y = dataRow;
          // These must be read at once, because the next measureSpan call overwrites them.
          swap.width = rowTopLimit;
          swap.height = rowBottomLimit;
        }
      }
    }
    return swap;
  }

  /**
   * returns the largest area of a rectangular span of the element that starts at the given cell
   */
  private int measureSpan( ExcelCell el, int dataRow, int columnIndex, int bottomIndex, int maxItemIndex,
                           SpanState[][] rightPanelBorders, SpanState[][] bottomPanelBorders )
  {

    int rowsCount = 0;
    rowTopLimit = 0;
    rowBottomLimit = 0;

    int[] maxWidth = new int[bottomIndex - dataRow + 1];

    //for each row: count the slots that still point to this element
    for ( int dataIndex = dataRow; dataIndex <= bottomIndex; dataIndex++ )
    {

      int x = 0;

      // Walks right while the slot still belongs to this element or a merged entry and no set
      // border crosses it. Horizontal borders are ignored on the first row and vertical ones on
      // the first column, because those lie on the span's outer edge.
      for ( x = columnIndex; ( x <= maxItemIndex
          && ( el == cellGrid[dataIndex][x].cell || isMergedEntry( cellGrid[dataIndex][x].cell ) )
          && ( dataIndex == dataRow || bottomPanelBorders == null || bottomPanelBorders[dataIndex][x] == null
              || !bottomPanelBorders[dataIndex][x].isSet() ) )
          && ( x == columnIndex || rightPanelBorders == null || rightPanelBorders[dataIndex][x] == null
              || !rightPanelBorders[dataIndex][x].isSet() )
      ; x++ )
      {
      }
      maxWidth[dataIndex - dataRow] = x - columnIndex;
    }

    int minWidth = maxWidth[0];

    // Clamps each row to the narrowest row above it, so the widths describe a rectangle anchored
    // at the start slot. For example, widths 3, 4, 2 become 3, 3, 2.
    for ( int k = 1; k <= bottomIndex - dataRow; k++ )
    {
      if ( maxWidth[k] > minWidth )
      {
        maxWidth[k] = minWidth;
      }
      else
      {
        minWidth = maxWidth[k];
      }
    }

    // rowHeights holds row top positions, so a row's height is the difference to the next entry.
    int heightmin = rowHeights.elementAt( dataRow );
    int leftXPos = columnPosition( columnIndex );

    for ( int firstRelYIndex = dataRow; firstRelYIndex <= bottomIndex; firstRelYIndex++ )
    {
      if ( columnSizes.size() <= firstRelYIndex + 1 )
      {
        BaseUtils.error( "invalid size: " + columnSizes.size() + " <= " + ( firstRelYIndex + 1 ) );
        throw new RuntimeException( "invalid size..." );
      }
      int columnWidth = rowHeights.elementAt( firstRelYIndex + 1 );
      int wd2 = columnWidth - heightmin;

      int rightXPos = columnPosition( columnIndex + maxWidth[firstRelYIndex - dataRow] );

      // This is the area, in sheet units, of the rectangle from the start row down to this row.
      // The largest area wins. Its column and row counts are left in rowTopLimit and
      // rowBottomLimit, and the caller must read them before the next call overwrites them. For
      // example, 120 between the column positions and row positions 0 and 40 give 4800.
      int h = ( rightXPos - leftXPos ) * wd2;
      if ( h > rowsCount )
      {
        rowsCount = h;
        rowTopLimit = maxWidth[firstRelYIndex - dataRow];
        rowBottomLimit = ( ( firstRelYIndex + 1 ) - dataRow );
        // With a non-zero id the limits are also copied into the parent renderer's fields.
        if ( id != 0 )
        {

          ( (XlsRenderer) getParentRenderer() ).rowTopLimit = rowTopLimit;
          ( (XlsRenderer) getParentRenderer() ).rowBottomLimit = rowBottomLimit;
        }
      }

    }

    return rowsCount;
  }

  /**
   * returns the x position of the given relative column
   * @param relXIndex int
   * @return int
   */
  private int columnPosition( int relXIndex )
  {
    int absoluteXIndex = relXIndex + baseRowOffset;

    int columnSizesize = columnWidths().size() - 1;
    int widthDx;
    if ( absoluteXIndex > columnSizesize )
    {
      // Beyond the last known column, positions continue in steps of defaultColumnWidth. With a
      // last entry of 300 at index 3 and a default of 50, absolute column 5 lies at 400.
      widthDx = columnWidths().elementAt( columnSizesize ) + defaultColumnWidth * ( absoluteXIndex - columnSizesize );
    }
    else
    {
      widthDx = columnWidths().elementAt( absoluteXIndex );
    }

    return widthDx;
  }

  static class LayoutBuffer
  {

    private boolean initialized = false;

    private boolean dirty = false;

    private int size;

    private int[] counts2;

    private int[] keys;

    private int[] counts;

    private int[] bottomIndexes;

    //cache
    private int columnCount;

    private int count;

    private int colMark;

    private int cursor;

    private void init( int length )
    {
      // Arrays are reused when long enough, so they may be longer than size. Only the first length
      // entries are reset.
      if ( counts2 == null || counts2.length < length )
      {
        counts2 = new int[length];
        keys = new int[length];
        counts = new int[length];
        bottomIndexes = new int[length];
      }
      for ( int index = 0; index < length; index++ )
      {

        counts2[index] = 0;
        keys[index] = -1;

        counts[index] = 0;
        bottomIndexes[index] = -1;
      }

      this.size = length;
    }

  }

  private int renderBand( CellStyle b, int pos )
  {

    int fontRotation = 0;
    int headerFont = 0;
    int parentIndex = 1;
    int field = styleTable.packPatternColors( pos, -1, false );
    int rangeState = 0;
    int lineCount = 0;
    int cutMark2 = -1;
    int allocatedMarks = 0;
    // A pos of -1 means no style index.
    int stateArgument = pos != -1 ? 1 : 0;
    int borderColor = CellStyleRecord.packFontInfo( b.rawLeft, b.rawRight, b.rawTop, b.rawBottom );
    int style = styleTable.packBorderFlags( b.left, b.right, false, false );
    int border = styleTable.packBorderColors( b.top, b.bottom, cutMark2, allocatedMarks, stateArgument );

    return findOrAddStyle( fontRotation, headerFont, parentIndex, rangeState, lineCount, borderColor, style, border,
        field );
  }

  private int[] computeRunArray( LayoutBuffer run, CellFormat format, int styleIndex )
  {
    // A null format yields zeros and false.
    return buildRunArray( run, format != null ? format.ascent : 0, format != null ? format.alignment : 0,
        format != null ? format.fontSize : 0, format != null ? format.fontIndex : 0,
        format != null ? format.bold : false, styleIndex );
  }

}
