package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Cell and Row manager to store a table of styles
 */
class XlsxTable {

  /**
   * factory to generate the style indices.
   */
  private StyleFactory styles;

  /**
   * width of the columns in twips size. Determine the column offset too.
   */
  private int[] columnWidths;

  /**
   * Offset of the columns in twips.
   */
  private int[] columnOffsets;

  /**
   * Cell and Row Table of the sheet.
   */
  private final ArrayList<Row> rows;

  /**
   * List of the horizontal or vertical merged cells.
   */
  private final ArrayList<Cell> mergeCells;
  private final ArrayList<Cell> hyperlinks;

  /**
   * Created on first use, so it stays null when no extra cell has been added.
   */
  private ArrayList<Cell> extraCells;

  /**
   * Merged cells starting before this position are not checked for overlapping.
   */
  private int firstRow;

  /**
   * Number of rows allocate in the table.
   */
  private int rowCounter;

  /**
   * @param writer
   *          document to write the data
   */
  XlsxTable( XlsxWriter writer ) {
    styles = writer.getStyleFactory();
    columnWidths = writer.getColumnWidths();
    // columnOffsets holds prefix sums and has one more entry than columnWidths, so entry i + 1 is
    // the right edge of column i. For example, widths {1000, 2000} give offsets {0, 1000, 3000}.
    columnOffsets = new int[columnWidths.length + 1];
    columnOffsets[0] = 0;
    for( int i = 0; i < columnWidths.length; i++ ) {
      columnOffsets[i + 1] = columnOffsets[i] + columnWidths[i];
    }
    rows = new ArrayList<Row>();
    rowCounter = 0;

    mergeCells = new ArrayList<Cell>();
    hyperlinks = new ArrayList<Cell>();
  }

  /**
   * return all rows for the XlsxTable
   * 
   * @return all rows for the XlsxTable
   */
  public ArrayList<Row> getRows(){
    return rows;
  }
  
  /**
   * add a cell, that is horizontally or vertically merged
   * 
   * @param cell
   *          cell to merge.
   */
  void addMergeCell( Cell cell ) {
    if( cell == null ) {
      return;
    }
    int rowSpan = cell.getRowSpan();
    int columnSpan = cell.getColumnSpan();
    // A block that spans only columns may arrive with a row span of 0. It is treated as a
    // single-row merge.
    if( (columnSpan > 1) && (rowSpan == 0) ) {
      cell.setRowSpan( 1 );
      rowSpan = 1;
    }
    if( columnSpan < 1 || rowSpan < 1 ) {
      return;
    }
    // A 1x1 cell is not a merge and is not recorded.
    if( columnSpan == 1 && rowSpan == 1 ) {
      return;
    }
    // Scans from the newest entry and stops at the first one that starts before firstRow. Older
    // merges are never compared, which keeps the check short on long sheets.
    for( int i = mergeCells.size() - 1; i >= 0; i-- ) {
      Cell cellMerge = mergeCells.get( i );
      if( cellMerge.getTop() < firstRow ) {
        break;
      }
      if( cell.overlaps( cellMerge ) ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "XlsxTable.addMergeCell design error: element overlapping cell row: " + cell.getRowNumber() + " column: " + (cell.getColumnIndex() + 1) );
        }
        return; // xls cannot overlap merge cells
      }
    }
    mergeCells.add( cell );
  }

  /**
   * Test whether the cell overlaps any merged cell.
   * 
   * @param rect
   *          rectangle to test
   * @return {@code true} if the cell must not be placed
   */
  boolean overlapsMergeCell( Rectangle rect ) {
    if( mergeCells.isEmpty() || rect == null ) {
      return false;
    }

    // Rectangle.intersects never matches an empty rectangle, so a zero or negative size is widened
    // to 1. Note that this changes the caller's rectangle.
    if( rect.width <= 0 ) {
      rect.width = 1;
    }
    if( rect.height <= 0 ) {
      rect.height = 1;
    }
    for( int i = mergeCells.size() - 1; i >= 0; i-- ) {
      if( rect.intersects( mergeCells.get( i ).getBounds() ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * write the list of merged cells. Make sure that a zero size list is not written.
   * 
   * @param writer
   *          document to write the data
   * @throws ReportException
   *           if the xml write failed
   */
  void writeMergeCells( XlsxWriter writer ) throws ReportException {
    if( mergeCells.isEmpty() ) {
      return;
    }
    writer.startElement( "mergeCells" );
    writer.addAttribute( "count", String.valueOf( mergeCells.size() ) );
    for( Cell cell : mergeCells ) {
      int rowSpan = cell.getRowSpan();
      int columnSpan = cell.getColumnSpan();
      // Row numbers are 1-based and used directly. Column index 2, row 5, column span 3 and row
      // span 2 give the ref C5:E6.
      String mergeFrom = toColumnName( cell.getColumnIndex() ) + cell.getRowNumber();
      String mergeTo = toColumnName( cell.getColumnIndex() + columnSpan - 1 ) + (cell.getRowNumber() + rowSpan - 1);

      writer.startChildElement( "mergeCell" );
      writer.addAttribute( "ref", mergeFrom + ":" + mergeTo );
    }
    writer.endElement();
  }

  void addHyperlink( Cell cell ) {
    if( cell == null ) {
      return;
    }

    hyperlinks.add( cell );
  }

  public void addExtraCell( Cell cell ) {
    if( extraCells == null ) {
      extraCells = new ArrayList<Cell>();
    }
    extraCells.add( cell );
  }

  /**
   * Returns null until addExtraCell has been called at least once.
   */
  @Nullable
  public ArrayList<Cell> getExtraCells() {
    return extraCells;
  }

  void writeHyperlinks( XlsxWriter writer ) throws ReportException {
    if( hyperlinks.isEmpty() ) {
      return;
    }

    writer.startElement( "hyperlinks" );
    for( Cell cell : hyperlinks ) {
      // Cells without a relationship id or a display text are skipped. The hyperlinks element is
      // still written even if every entry is skipped.
      if( cell.getLinkId() == -1 || cell.getLinkText() == null ) {
        continue; // ignore invalid cells
      }

      int rowSpan = cell.getRowSpan();
      int columnSpan = cell.getColumnSpan();
      String mergeFrom = toColumnName( cell.getColumnIndex() ) + cell.getRowNumber();
      String mergeTo = toColumnName( cell.getColumnIndex() + columnSpan - 1 ) + (cell.getRowNumber() + rowSpan - 1);

      writer.startChildElement( "hyperlink" );
      writer.addAttribute( "ref", mergeFrom + ":" + mergeTo );
      writer.addAttribute( "display", cell.getLinkText() );
      // The id must match a relationship registered elsewhere as "rId" plus the same number.
      writer.addAttribute( "r:id", "rId" + cell.getLinkId() );
    }
    writer.endElement();
  }

  /**
   * add a block of cell in the table.
   * 
   * @param left
   *          left position in twips
   * @param top
   *          top position in twips
   * @param width
   *          width in twips
   * @param height
   *          height in twips
   * @param heights
   *          heights of the inner rows in twips
   * @param styleId
   *          style
   * @param styleFactory
   *          style factory
   * @param merge
   *          {@code true} to create the rows of the block
   * @param topOffset
   *          clip offset on top border
   */
  void addCellBlock( int left, int top, int width, int height, int[] heights, int styleId, StyleFactory styleFactory, boolean merge, int topOffset ) {
    if( heights == null || styleFactory == null ) {
      return;
    }
    int columnEnd, rowStart;
    CellStyle style1;
    boolean first = false;
    boolean seperate = false;

    // rowStart may be -1 or rows.size() here. It is looked up again later, after new rows may have
    // been added.
    rowStart = findBlockIndex( top );
    columnEnd = findColumnIndex( left + width - 1 );
    // A block starting left of 0 gives -1, and it is then stretched to the last column.
    if( columnEnd < 0 ) {
      columnEnd = columnWidths.length - 1;
    }

    style1 = new CellStyle( styleFactory, null, styleId, 0, 0 );
    style1.setStyleIndex( styleFactory.getStyleIndex( style1 ) );

    if( merge ) {
      int height1 = top;
      if( !rows.isEmpty() ) {
        int lastBottom = rows.get( rows.size() - 1 ).getBottom();
        // Adds one filler row so the rows stay contiguous from the previous bottom to the top of
        // the block.
        if( lastBottom < height1 ) { // fill the gap up to the block with a row
          rowCounter++;
          rows.add( new Row( lastBottom, height1, columnWidths, rowCounter, style1 ) );
        } else if( lastBottom > height1 ) {
          height1 = lastBottom;
        }
      }
      for( int i = 0; i < heights.length; i++ ) {
        int height2 = 0;
        // height2 is the cumulative bottom of inner row i relative to the block top, less
        // topOffset. For example, heights {200, 300} and topOffset 100 give 100, then 400.
        for( int j = 0; j <= i; j++ ) {
          height2 = height2 + heights[j];
        }
        height2 = height2 - topOffset;
        if( height2 > 0 ) {
          // Inner rows that extend below the block height are clipped, and the remaining ones are
          // ignored.
          if( height2 > height ) { // clip block to intern cell
            break;
          }
          if( top + height2 <= height1 ) { // cell was created
            seperate = true;
          } else if( left == 0 ) {
            rowCounter++;
            // A block narrower than the sheet gets a row styled only up to columnEnd. A block
            // reaching the last columns gets a row that is uniform across its full width.
            if( columnEnd < columnWidths.length - 2 ) {
              rows.add( new Row( 0, columnEnd, height1, top + height2, columnWidths, rowCounter, style1, styleFactory ) );
            } else {
              rows.add( new Row( height1, top + height2, columnWidths, rowCounter, style1 ) );
            }
            height1 = top + height2;
          }
        }
      }
      // Style id -1 means no style of its own, so existing cells are not restyled.
      if( styleId == -1 ) {
        seperate = false;
      }
      // A left-aligned block that starts on an existing row restyles whole rows, keeping each
      // cell's style and swapping only its base style.
      first = (rowStart != -1 && rowStart + 1 <= rowCounter && left == 0);
    } else {
      seperate = true;
    }

    if( seperate == true ) {
      if( columnWidths == null ) {
        return;
      }
      // Blocks shorter than 30 twips (1.5 points) are too small to style.
      if( height / 20.0 < 1.5 ) {
        return;
      }
      rowStart = findBlockIndex( top );
      if( rowStart == -1 ) {
        return;
      }
      int column = findColumnIndex( left );
      if( column == -1 ) {
        return;
      }
      int rowEnd = findBlockIndex( top + height );
      // rowEnd may be -1 when the bottom is not found. The loop is then empty, and nothing is
      // restyled.
      if( rowEnd > rows.size() ) {
        rowEnd = rows.size() - 1;
      }
      int leftMostIndex = 0;
      int rightMostIndex = columnWidths.length - 1;
      if( first ) {
        column = leftMostIndex;
        columnEnd = rightMostIndex;
      }
      CellStyle style;
      Row row2;
      for( int rowIndex = rowStart; rowIndex < rowEnd; rowIndex++ ) {
        row2 = rows.get( rowIndex );
        for( int i = column; i <= columnEnd; i++ ) {
          if( first ) {
            style = row2.getCell( i ).getStyle().copy();
            style.setBaseStyle( styleFactory.getBaseStyle( styleId ) );
            style.setStyleIndex( styleFactory.getStyleIndex( style ) );
            row2.getCell( i ).setStyle( style );
          } else {
            row2.getCell( i ).setStyle( style1 );
          }
        }
      }
    }
  }

  /**
   * set the style of a range of cells
   * 
   * @param styleId
   *          cell style
   * @param height
   *          top position
   * @param countLines
   *          line count
   */
  void setRangeStyle( int styleId, int height, int countLines ) {
    if( countLines <= 0 ) {
      return;
    }
    int first = findBlockIndex( height );
    if( first == -1 ) {
      return;
    }
    // The whole range must already exist; otherwise nothing is styled.
    if( first + countLines > rows.size() ) {
      return;
    }
    // Only row styles 0 to 9 are accepted. Any other id falls back to 0.
    if( styleId < 0 || styleId > 9 ) {
      styleId = 0;
    }
    for( int i = first; i < first + countLines; i++ ) {
      rows.get( i ).setRowStyle( styleId );
    }
  }

  /**
   * Find column containing position.
   * 
   * @param left
   *          (x) position in twips
   * @return index in {@link #columnOffsets}. If position is beyond the last column it returns the last column index ({@link #columnOffsets}
   *         length {@code -2}). If position is below 0 it returns -1.
   */
  int findColumnIndex( int left ) {
    if( left < 0 ) {
      return -1;
    }
    int i;
    // Half-open test: a position on a boundary belongs to the column to its right. With offsets
    // {0, 1000, 3000}, 1000 gives 1 and 2999 gives 1.
    for( i = 0; i < columnOffsets.length - 1; i++ ) {
      if( columnOffsets[i + 1] > left && left >= columnOffsets[i] ) {
        return i;
      }
    }
    // Past the right edge this gives the last column (length - 2). With no columns at all it gives
    // -1.
    return i - 1;
  }

  /**
   * Find column containing position.
   * 
   * @param left
   *          (x) position in twips
   * @return index in {@link #columnOffsets}. If position is beyond the last column it returns {@link #columnOffsets} length {@code -1}. Return -1 if
   *         position is below 0.
   */
  int findColumnIndexClamped( int left ) {
    if( left < 0 ) {
      return -1;
    }
    int i;
    for( i = 0; i < columnOffsets.length - 1; i++ ) {
      if( columnOffsets[i + 1] > left && left >= columnOffsets[i] ) {
        return i;
      }
    }
    // Unlike findColumnIndex, a position past the right edge gives the column count, one past the
    // last valid index.
    return i;
  }

  /**
   * find a row block containing the top position
   * 
   * @param top
   *          top position in twips
   * @return row index if a row is found, else return -1
   */
  int findBlockIndex( int top ) {
    // Searches from the last row backwards, because new positions usually fall near the end of the
    // table.
    for( int i = rows.size() - 1; i >= 0; i-- ) {
      Row row1 = rows.get( i );
      int left1 = row1.getTop();
      int right1 = row1.getBottom();

      if( left1 <= top && top < right1 ) {
        return i;
      }
      if( top >= right1 ) {
        // Row numbers start at 1, so when the row matching the table size ends at or above top,
        // the result is rows.size(). That index is one past the end, and getCell returns null for
        // it.
        if( row1.getRowNumber() == rows.size() ) {
          return i + 1;
        }
      }
    }
    return -1;
  }

  /**
   * get a cell
   * 
   * @param rowIndex
   *          row index from 0 to {@link #rows}.size()
   * @param cellIndex
   *          index inside a row
   * @return a cell at the cell position, {@code null} if the indices are out of bounds
   */
  Cell getCell( int rowIndex, int cellIndex ) {
    Cell cell = null;
    // rowIndex is 0-based, unlike the 1-based row number stored in a cell.
    if( rowIndex >= 0 && rowIndex < rows.size() && cellIndex >= 0 ) {
      Row row = rows.get( rowIndex );
      if( row != null ) {
        cell = row.getCell( cellIndex );
      }
    }
    return cell;
  }

  /**
   * get a cell
   * 
   * @param left
   *          (x) position
   * @param top
   *          (y) position
   * @return a cell at the cell position, {@code null} if position is out of bounds
   */
  Cell getCellAt( int left, int top ) {
    int columnIndex = findColumnIndex( left );
    int rowIndex = findBlockIndex( top );
    return getCell( rowIndex, columnIndex );
  }

  /**
   * convert the cell index to a column identifier.
   * 
   * @param index
   *          0 to ...;
   * @return name as string, A-Z, AA-AZ, BA-BZ, ...
   */
  static String toColumnName( int index ) {
    // Maps a 0-based index to a spreadsheet column name in bijective base 26 (no zero digit): 0 ->
    // A, 25 -> Z, 26 -> AA, 27 -> AB, 701 -> ZZ, 702 -> AAA. Negative indices give an empty
    // string.
    StringBuilder sb = new StringBuilder();
    if( index < 0 ) {
      return "";
    }
    // convert column number to character representation
    do {
      int cValue = (index % 26);
      sb.append( (char)(cValue + 65) );
      // Subtracting 1 after each division makes the scheme bijective, so 26 becomes "AA" rather
      // than "BA".
      index = index / 26 - 1;
    } while( index >= 0 );
    return sb.reverse().toString();
  }

  /**
   * apply the style of the cell to all merged sub cells
   * 
   * @param cell
   *          cell with the style and position and size
   */
  void applyMergeStyle( Cell cell ) {
    if( cell == null ) {
      return;
    }
    // A single copy is shared by all covered cells.
    CellStyle cellStyle = cell.getStyle().copy();
    int rowSpan = cell.getRowSpan();
    int colSpan = cell.getColumnSpan();
    if( colSpan == 1 && rowSpan == 1 ) {
      return;
    }
    int rowIndex = cell.getRowNumber();
    int colIndex = cell.getColumnIndex();
    // getRowNumber is 1-based, hence the -1. Rows beyond the table end are skipped instead of
    // failing.
    for( int i = rowIndex - 1; i < rowIndex + rowSpan - 1 && i < rows.size(); i++ ) {
      Row row = rows.get( i );
      for( int j = colIndex; j < colIndex + colSpan; j++ ) {
        if( i == rowIndex - 1 && j == colIndex ) { // top left cell is already set
          continue;
        }
        row.getCell( j ).setStyle( cellStyle );
      }
    }
  }

  /**
   * apply the borders to cell and referenced sub cells. One merged cell has all borders, but the inner borders are overwritten.
   * 
   * @param cell
   *          cell with style at top left cell
   * @param style
   *          border style to apply
   * @param firstRow
   *          index of the first row in {@link XlsxTable}
   * @param lastRow
   *          index of the last row in {@link XlsxTable}
   * @param colSpan
   *          count of columns for the border effect
   * @param rowSpan
   *          count of rows for the border effect
   */
  void applyBorderStyle( Cell cell, CellStyle style, int firstRow, int lastRow, int colSpan, int rowSpan ) {
    if( cell == null || style == null || rowSpan <= 0 ) {
      return;
    }

    // A single row in a single column needs no edge splitting, so the style is applied as it is.
    if( firstRow == lastRow && colSpan == 1 ) {
      cell.setStyle( style );
      return;
    }

    // Converts the 1-based row number to a list index. The firstRow and lastRow parameters are
    // list indices too, and they hide the field of the same name.
    int startRow = cell.getRowNumber() - 1;
    int startCol = cell.getColumnIndex();

    CellStyle styleNotOptim;
    Row tableRow;
    ExtendedAdornment ador2;

    int adornmentColor = -1;
    int top = 0;
    int bot = 0;
    int left = 0;
    int right = 0;
    int topColor = -1;
    int botColor = -1;
    int labelColor = -1;
    int valueColor = -1;
    int topWidth = 0;
    int botWidth = 0;
    int labelWidth = 0;
    int valueWidth = 0;
    ExtendedAdornment adornment = style.getAdornment();
    if( adornment != null ) {
      adornmentColor = adornment.getBackColor();

      top = adornment.getTopStyle();
      bot = adornment.getBottomStyle();
      left = adornment.getLeftStyle();
      right = adornment.getRightStyle();

      topColor = adornment.getTopBorderColor();
      botColor = adornment.getBottomBorderColor();
      labelColor = adornment.getLeftBorderColor();
      valueColor = adornment.getRightBorderColor();

      topWidth = adornment.getTopLineWidth();
      botWidth = adornment.getBottomLineWidth();
      labelWidth = adornment.getLeftLineWidth();
      valueWidth = adornment.getRightLineWidth();
    }

    // Without borders every covered cell shares one style. Column startCol keeps the style set on
    // the cell itself, and in the other rows it is left untouched.
    if( !StyleUtils.hasBorders( adornment ) ) { // only a grid is shown
      styleNotOptim = style.copy();
      styleNotOptim.setStyleIndex( styles.getStyleIndex( styleNotOptim ) );

      cell.setStyle( styleNotOptim );
      for( int v = 0; v < rowSpan; v++ ) { // paint grid over all cells
        tableRow = rows.get( startRow + v );
        if( tableRow == null ) {
          continue;
        }
        for( int z = startCol + 1; z < startCol + colSpan; z++ ) {
          Cell cellNew = tableRow.getCell( z );
          cellNew.setStyle( styleNotOptim );
        }
      }
      return;
    }
    styleNotOptim = null;

    // Each covered cell gets its own border set. Outer edges of the range keep the adornment's
    // line, and inner edges are set to 0, so the range looks like one bordered box.
    for( int v = 0; v < rowSpan; v++ ) {
      tableRow = rows.get( startRow + v );
      if( tableRow == null ) {
        continue;
      }
      for( int z = startCol; z < startCol + colSpan; z++ ) {
        styleNotOptim = style.copy();
        styleNotOptim.setAttribute( 0, 35 );
        // The left edge is kept on the top row only when the range is a single row.
        if( startRow + v == firstRow ) {
          if( colSpan == 1 ) { // border box
            ador2 = new ExtendedAdornment( top, right, 0, bot, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else if( z == startCol ) { // left box
            ador2 = new ExtendedAdornment( top, right, ((firstRow == lastRow && rowSpan == 1) ? left : 0), 0, labelWidth, topWidth, botWidth, valueWidth,
                topColor, labelColor, botColor, valueColor, adornmentColor );
          } else if( z == startCol + colSpan - 1 ) { // right box
            ador2 = new ExtendedAdornment( top, 0, ((firstRow == lastRow && rowSpan == 1) ? left : 0), bot, labelWidth, topWidth, botWidth, valueWidth,
                topColor, labelColor, botColor, valueColor, adornmentColor );
          } else { // center box
            ador2 = new ExtendedAdornment( top, 0, ((firstRow == lastRow && rowSpan == 1) ? left : 0), 0, labelWidth, topWidth, botWidth, valueWidth,
                topColor, labelColor, botColor, valueColor, adornmentColor );
          }
        } else if( startRow + v == lastRow ) {
          if( colSpan == 1 ) {
            ador2 = new ExtendedAdornment( 0, right, left, bot, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else if( z == startCol ) {
            ador2 = new ExtendedAdornment( 0, right, left, 0, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else if( z == startCol + colSpan - 1 ) {
            ador2 = new ExtendedAdornment( 0, 0, left, bot, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else {
            ador2 = new ExtendedAdornment( 0, 0, left, 0, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          }
        } else {
          if( colSpan == 1 ) { // only border right and bottom
            ador2 = new ExtendedAdornment( 0, right, 0, bot, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else if( z == startCol ) { // left border
            ador2 = new ExtendedAdornment( 0, right, 0, 0, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else if( z == startCol + colSpan - 1 ) { // right border
            ador2 = new ExtendedAdornment( 0, 0, 0, bot, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          } else { // no border
            ador2 = new ExtendedAdornment( 0, 0, 0, 0, labelWidth, topWidth, botWidth, valueWidth, topColor, labelColor, botColor, valueColor,
                adornmentColor );
          }
        }
        styleNotOptim.setBorderIndex( styles.getBorderIndex( ador2 ) );
        styleNotOptim.setStyleIndex( styles.getStyleIndex( styleNotOptim ) );

        Cell cellNew = tableRow.getCell( z );
        // Each copy gets its own style index, because the border index differs per position.
        if( cell != null ) {
          cellNew.setStyle( styleNotOptim );
        }
      }
    }
  }

  /**
   * set the position before which merged cells are not checked for overlapping
   * 
   * @param firstRow
   *          merged cells starting before this position are not checked
   */
  void setFirstRow( int firstRow ) {
    // Used by addMergeCell to limit the overlap scan to merges that start at or after this
    // position.
    this.firstRow = firstRow;
  }
}
