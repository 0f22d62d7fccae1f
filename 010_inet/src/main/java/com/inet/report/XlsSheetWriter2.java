/*
 * Builds the binary record stream of one Excel worksheet. The constructor writes the header
 * records. addRows buffers chains of linked ExcelCell rows into a reusable block of up to 32 rows.
 * writeBlock writes each block as its row records, then its cells, then an offset record whose
 * position goes into rowOffsets. finish flushes the last block, puts a BOF and an index of block
 * offsets in front, appends drawing, hyperlink, window, merged-cell and EOF records, and hands the
 * bytes to the owning workbook's pages. Every position taken from the shared MemoryStream is
 * relative until finish shifts it by the size of that prefix.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

/**
 * Holds one sheet's state between calls; the cell grid is transient, so it is rebuilt on demand
 * whenever it is null.
 */
public class XlsSheetWriter2 implements Serializable
{

  /**
   * Set once finish has handed the page over; later finish calls return at once.
   */
  private boolean finished;

  String name; //name of the sheet

  /**
   * Used to write BOF and EOF and to register index positions in pageBlocks; its workbook field
   * supplies report settings and the pending rows.
   */
  private XlsSheetWriter workbook;// the owner of this sheet

  //store the whole sheet data here
  private MemoryStream stream;

  /**
   * Stays -1 until the first block with rows is written; while it is -1, flushing an empty block
   * writes nothing and records no block offset.
   */
  private int outlineStart = -1; //the first used row (including indent)

  /**
   * Only set in finish, from the workbook's pending row count, and clamped to maxRows.
   */
  private int rowCount; //the number of used rows

  private int maxRows; //excel's max rows

  private int minCol = -1; //the mininal col (including offset) in using
  private int maxCol = -1; // / the max col+1 in using

  /**
   * Sheet row where the current block begins; writeBlock advances it by a full 32 even when the
   * block held fewer rows.
   */
  private int rowBase = 0; //the base rows define how many rows have be used

  private int defaultColWidth = 8; //default column width

  private boolean primarySheet = false; //is the first sheet will be displayed on open book
  private static final int ROW_MAX_LEN = 256;//the max numbs of cells in a row
  /**
   * Changing this resizes the per-block arrays below and changes how many filler rows writeBlock
   * writes.
   */
  private static final int MAX_BLOCK = 32; // the max rows in a block before writing it

  //keep all the information about all rows begins with a "column info" then follows
  //"row info's"  and then "cells"
  private ObjectList rowOffsets = new ObjectList(); // array contains row pos in each block

  /**
   * Position right after the page setup record, where the default column width record starts;
   * finish turns it into the first index entry.
   */
  private int headerEnd; // the start of row infos

  //keep all the info of one block here before writing
  private int[] firstRowInfo = new int[2]; //[0]=rowPos,[1]=firstCellPos
  /**
   * Set in writeBlock just before each row's cells; writeDbCell subtracts neighbouring entries to
   * get per-row cell sizes.
   */
  private int[] blockRowEnds = new int[MAX_BLOCK]; //keep the start pos of the cells in each row
  /**
   * Counts indent gaps too, so two stored rows with indents 2 and 0 bring it to 4 while
   * rowsInBlock is 2.
   */
  private int blockRowCount = 0; //how much rows (including indent) are used in current block
  /**
   * Number of filled cellBlocks rows; passed to writeBlock as the count of rows to write.
   */
  private int rowsInBlock = 0; //how much rows are in current block

  /**
   * 32 by 256 cells that are reused for every block and reset after each flush, not reallocated.
   */
  private transient ExcelCell[][] cellBlocks; //keep cells in a block

  /**
   * Number of slots filled in each cellBlocks row, at most ROW_MAX_LEN.
   */
  private int[] rowCellCounts = new int[MAX_BLOCK]; //keep how much cells in the block row

  /**
   * Each entry holds the row, extra rows, column and extra columns; the list is created on first
   * use and written at finish.
   */
  private ObjectList mergedRegions; //ObjectList of merged regions (int[])

  private ObjectList hyperlinks; //store the hyperlinks of this sheet

  /**
   * Must be set before writeBlock reaches a cell with an object chain, otherwise drawCellObject
   * throws; writeTail writes it once and then clears it.
   */
  private DrawingGroup drawing;

  /**
   * Stays 0 unless writeColInfos wrote an anchor column record; finish skips the patch when it is
   * 0.
   */
  private int patchOffset; //position of the anchor column width that is patched on finish

  /**
   * Writes the header records at once, so the stream starts with them before any row block; only
   * index 0 becomes the primary sheet.
   */
  XlsSheetWriter2( XlsSheetWriter workbook, String name, int index )
  {
    this.workbook = workbook;
    this.name = name;
    this.maxRows = 65536;
    if( index == 0 )
    {
      primarySheet = true;
    }
    stream = new MemoryStream();
    headerEnd = writeHeader();

  }

  /**
   * Creates the grid only when it is null, which is the case after construction and after
   * deserialization.
   */
  private void allocateCells()
  {
    if( cellBlocks != null )
    {
      return;
    }
    cellBlocks = new ExcelCell[MAX_BLOCK][ROW_MAX_LEN];
    for( int y = 0; y < MAX_BLOCK; y++ )
    {
      for( int x = 0; x < ROW_MAX_LEN; x++ )
      {
        cellBlocks[y][x] = new ExcelCell();
      }
    }
  }

  /**
   * Must run after the last addRows call, because it flushes the partial block before appending
   * the closing records.
   */
  void finish()
  {
    if( finished )
    {
      return;
    }
    // Makes sure cellBlocks exists so the final flush can reset it.
    allocateCells();
    int dbCellOffset = 0;
    //flush the last rows
    flushRow( rowsInBlock );

    // The pending row total replaces the count kept here and is clamped to maxRows below.
    rowCount = workbook.workbook.getPendingRows().size();

    // One index entry per written block.
    int row_count = rowOffsets.size();

    if( rowCount > maxRows )
    {
      BaseUtils.error( "maxy > maxrows" );
      rowCount = maxRows;
    }

    MemoryStream bofStream = new MemoryStream();

    // The BOF and index go into a separate stream that ends up in front of the sheet data.
    workbook.writeBof( bofStream, 0x2 );
    bofStream.writeInversShort( 0x020b );
    // Index body is four ints plus one int per block, so 3 blocks give 16 + 12 = 28 bytes; the
    // headerEnd entry is the fourth int.
    bofStream.writeInversShort( 16 + row_count * 4 );

    //IndexRecord
    bofStream.writeInverseInt( 0 );
    bofStream.writeInverseInt( outlineStart );
    bofStream.writeInverseInt( rowCount );

    // The workbook keeps the offset table's position together with its entry count, which is the
    // number of blocks plus the header entry.
    int indexPos = bofStream.size();
    workbook.pageBlocks.add( new int[]
                                     {indexPos,
                                       row_count + 1} );

    // This equals the final size of bofStream, because exactly row_count + 1 ints remain to be
    // written; adding it turns stream positions into page positions. For example, a table at byte
    // 40 with 2 blocks gives 40 + 12 = 52.
    dbCellOffset = bofStream.size() + 4 * ( row_count + 1 );

    // The first entry points at the default column width record that follows the header.
    bofStream.writeInverseInt( headerEnd + dbCellOffset );

    for( int j = 0; j < row_count; j++ )
    {
      int db_pos = ( (Integer)rowOffsets.elementAt( j ) ).intValue();
      bofStream.writeInverseInt( db_pos + dbCellOffset );
    }

    // Tail records go after the last block and before EOF.
    writeTail();
    // With an anchor row and a stored patch position, the 16-bit field there is overwritten with
    // the larger of the maximum height and the anchor row; max height 12 and anchor 20 give 20.
    int aR = workbook.workbook.getAnchorRow();
    if( aR != -1 )
    {
      if( patchOffset != 0 )
      {
        int maxh = workbook.workbook.getMaxHeight();
        if( maxh < aR )
        {
          maxh = aR;
        }
        stream.replaceWord( maxh, patchOffset );
      }
    }
    workbook.writeEof( stream );

    // The sheet data follows the BOF and index, which is why every stored position was shifted by
    // dbCellOffset.
    stream.writeTo( bofStream );
    finished = true;
    byte[] data = bofStream.toByteArray();
    workbook.workbook.getPages().addPage( data );
  }

  /**
   * 
   * @param rows
   *          the ObjectList of ExcelCell
   * @param startRow
   *          the first row will be fetched
   * @param rowCount
   *          the numbs of rows will be fetched
   * @return true if all rows written otherwise false
   */
  boolean addRows( ObjectList rows, int startRow, int rowCount )
  {
    // A range past the list end is logged and shortened, so size 10, start 8 and count 5 become
    // count 2; a start beyond the end gives a negative count and returns false.
    if( ( startRow + rowCount ) > rows.size() )
    {
      BaseUtils.error( "xls: start row=" + startRow + "; row count=" + rowCount + "; size=" + rows.size() );
      rowCount = rows.size() - startRow;
      if( rowCount < 0 )
      {
        return false;
      }
    }
    // The whole range must fit, including rows already buffered; false adds nothing and tells the
    // caller to continue on a new sheet.
    if( rowBase+blockRowCount + rowCount > maxRows )
    {
      BaseUtils.warning( "xls: current sheet has already max rows (65536); additional data will be written in the new sheet" );
      return false;
    }
    allocateCells();

    int rowIdx = 0;

    // rowIdx only advances once a row is stored, so a flush or a block jump retries the same
    // source row.
    while( rowIdx < rowCount )
    {
      int new_rows = MAX_BLOCK - blockRowCount; // free rows in this block

      // A full block is flushed and the loop tries again.
      if( new_rows <= 0 )
      {
        flushRow( rowsInBlock );
        continue;
      }
      // Each element is the head of a chain linked by link that forms one sheet row; its indent is
      // the number of empty rows before it.
      ExcelCell tempCell = (ExcelCell)rows.elementAt( rowIdx + startRow );

      //do we need a new block to continu
      if( tempCell.indent >= new_rows )
      {
        // If the gap does not fit, the free rows are taken from indent and the block is written
        // with this cell as the next block start. For example, blockRowCount 30 and indent 5 use
        // up 2 rows, leave indent 3, and put the row at position 3 of the next block. This changes
        // the caller's cell.
        tempCell.indent -= new_rows;
        writeBlock( rowsInBlock, tempCell );

        // Stops when the remaining gap would go past the row limit.
        if( rowBase + tempCell.indent > 65536 )
        {
          return false;
        }
        continue;
      }
      //still more room in this block
      setBlockRowCount( blockRowCount + tempCell.indent );

      //Add line into cellBlocks
      int curRow = 0;
      //set rowCellCount
      while( tempCell != null )
      {
        // Cells at column 256 or beyond are skipped; a row with more than 256 stored cells stops
        // with an error.
        if( tempCell.column < ROW_MAX_LEN )
        {
          if( curRow < ROW_MAX_LEN )
          {
            // The slot takes the source cell's data through copyFrom and is marked active, which
            // writeBlock requires for every row after the first.
            cellBlocks[rowsInBlock][curRow].copyFrom( tempCell );
            cellBlocks[rowsInBlock][curRow].activate();
            curRow++;
            // minCol and maxCol follow slot indices, not the cell's column, so a row with three
            // cells gives 0 and 3; writeRow puts them into each row record of the block.
            if( minCol == -1 || ( curRow - 1 ) < minCol )
            {
              minCol = curRow - 1;
            }
            if( maxCol == -1 || ( curRow ) > maxCol )
            {
              maxCol = ( curRow );
            }
          }
          else
          {
            BaseUtils.error( "c>=ROW_MAX_LEN: " + curRow );
            break;
          }
        }
        tempCell = tempCell.link;
      }

      // rowsInBlock counts stored rows, while blockRowCount also counts the gap rows and the row
      // just added.
      rowCellCounts[rowsInBlock] = curRow;
      rowsInBlock++;
      setBlockRowCount( blockRowCount + 1 );

      // A block that is exactly full is written right away.
      if( blockRowCount == MAX_BLOCK )
      {
        flushRow( rowsInBlock );
      }

      rowIdx++;
    }
    return true;
  }

  //flush the row into the workbook-sheet
  private void flushRow( int count )
  {
    // Passes no following cell, so no outline filler rows are added after the buffered rows.
    writeBlock( count, null );
  }

  /**
   * The parameter shadows the field and is the number of stored rows; nextBlockStart only supplies
   * the outline level for filler rows. Row records come first, then all cells, then the offset
   * record, and the block state is reset at the end.
   */
  private void writeBlock( int blockRowCount, ExcelCell nextBlockStart )
  {
    // rowBase is advanced first, so from here on it marks the first row after this block.
    int row = rowBase; // of this block
    setRowBase( rowBase + MAX_BLOCK );

    // With no stored rows, nothing is written before the first real row, but rowBase has still
    // moved on.
    if( blockRowCount == 0 )
    { // do we only have the following indent left for this last row>
      if( outlineStart == -1 )
      {
        return;
      }
      // With outlining on and an outlined next row, all 32 rows are written as outline-only rows
      // so the grouping has no gap.
      if( workbook.workbook.needsRotation )
      {
        if( nextBlockStart != null )
        {
          outlineLevel = nextBlockStart.getOutlineLevel();
          if( outlineLevel > 0 )
          {
            firstRowInfo[0] = writeOutlineRow( row, outlineLevel );
            // firstRowInfo[1] marks the end of the first row record; writeDbCell measures from
            // there.
            firstRowInfo[1] = stream.size();
            row++;
            for( int i = 1; i < MAX_BLOCK; i++ )
            {
              writeOutlineRow( row, outlineLevel );
              row++;
            }
          }
        }
      }
    }
    else
    {
      //first row
      ExcelCell firstCellBlock = cellBlocks[0][0];

      // With outlining, the indent gap before a row is written as outline-only rows at that row's
      // level; without an outline level the gap rows are skipped.
      if( workbook.workbook.needsRotation )
      {
        ExcelCell nextCell = firstCellBlock;
        outlineLevel = nextCell.getOutlineLevel();
        if( nextCell.indent > 0 && outlineLevel > 0 )
        {
          if( outlineStart == -1 )
          {
            // outlineStart becomes the first row actually written, here the first filler row.
            outlineStart = row;
          }
          firstRowInfo[0] = writeOutlineRow( row, outlineLevel );
          firstRowInfo[1] = stream.size();
          row++;
          for( int i = 1; i < nextCell.indent; i++ )
          {
            writeOutlineRow( row, outlineLevel );
            row++;
          }

          nextCell.setRow( row );
          writeRow( nextCell );
          row++;
        }
        else
        {
          row += nextCell.indent;
          if( outlineStart == -1 )
          {
            outlineStart = row;
          }
          nextCell.setRow( row );

          firstRowInfo[0] = writeRow( nextCell );
          firstRowInfo[1] = stream.size();
          row++;
        }
        //rows in between
        for( int rowIdx = 1; rowIdx < blockRowCount; rowIdx++ )
        {
          // Rows after the first must be active, as addRows leaves them; otherwise this throws.
          nextCell = cellBlocks[rowIdx][0];
          outlineLevel = nextCell.getOutlineLevel();
          if( !nextCell.isActive() )
          {
            throw new RuntimeException( "active flag not set" );
          }
          else if( nextCell.indent > 0 && outlineLevel > 0 )
          {
            for( int i = 0; i < nextCell.indent; i++ )
            {
              writeOutlineRow( row, outlineLevel );
              row++;
            }
            nextCell.setRow( row );
            writeRow( nextCell );
            row++;
          }
          else
          {
            row += nextCell.indent;
            nextCell.setRow( row );
            writeRow( nextCell );
            row++;
          }
        }
        //if there are rows between this and the next block, fill them
        if( nextBlockStart != null )
        {
          // Rows between the last written row and the next block are filled at the next row's
          // level, so a last row 19 with rowBase 32 gives 12 filler rows.
          outlineLevel = nextBlockStart.getOutlineLevel();
          if( outlineLevel > 0 )
          {
            for( int i = row; i < rowBase; i++ )
            {
              writeOutlineRow( row, outlineLevel );
              row++;
            }
          }
        }
      }
      else
      {
        // Without outlining, indent gaps only advance row and leave those sheet rows empty.
        row += firstCellBlock.indent;
        if( outlineStart == -1 )
        {
          outlineStart = row;
        }

        firstCellBlock.setRow( row );
        firstRowInfo[0] = writeRow( firstCellBlock );
        firstRowInfo[1] = stream.size();
        row++;
        //rows in between
        for( int rowIndex = 1; rowIndex < blockRowCount; rowIndex++ )
        {
          ExcelCell nextCell = cellBlocks[rowIndex][0];
          row += nextCell.indent;
          nextCell.setRow( row );
          writeRow( nextCell );
          row++;
        }
      }

      // Second pass: each row's cells follow all the row records of the block.
      for( int rowIndex = 0; rowIndex < blockRowCount; rowIndex++ )
      {
        // Start of this row's cells, used by writeDbCell.
        blockRowEnds[rowIndex] = stream.size();
        // cells in this row
        int r = 0; //row of the cell
        // The first cell carries the row number set above, and the other cells copy it.
        for( int c = 0; c < rowCellCounts[rowIndex]; c++ )
        {
          ExcelCell rowCell = cellBlocks[rowIndex][c];
          if( c == 0 )
          {
            r = rowCell.getRow();
          }
          else
          {
            rowCell.setRow( r );
          }

          // Inactive slots are skipped here but are still counted in rowCellCounts.
          if( !rowCell.isActive() )
          {
            continue;
          }
          // draw the rotated objects chained to this cell first
          ExcelCell rotation_chain;
          // A cell of value type -1731 only carries drawn objects: its chain starts with itself
          // and it is not written as a cell. For other cells the chain starts at next.
          if( rowCell.getValueType() == -1731 )
          {
            rotation_chain = rowCell;
          }
          else
          {
            rotation_chain = rowCell.next;
          }

          while( rotation_chain != null )
          {
            int rr = r;
            // Passes rows r to r + flags + 1 and columns column to column + repeatCount + 1, so r
            // 5 with flags 2 gives 5 and 8; the sort getters fill the last four arguments.
            int rowSpan = rr + rotation_chain.flags + 1;
            drawCellObject( rotation_chain.numericValue, rotation_chain.column, rotation_chain.column
                                                                             + rotation_chain.repeatCount + 1, rr, rowSpan,
                            rotation_chain.getSortLevel(), rotation_chain.getSortIndex(), rotation_chain.getSpanCount(),
                            rotation_chain.getSortOrder() );

            rotation_chain = rotation_chain.next;
          }

          // Only real cells write data, hyperlinks and merged regions.
          if( rowCell.getValueType() != -1731 )
          {
            //create the biff data
            rowCell.write( stream );

            // see if we must make a hyperlink

            String hyperlink = rowCell.getURL();

            if( hyperlink != null && hyperlink.length() != 0 )
            {
              // A null or empty URL adds no hyperlink.
              addHyperlink( hyperlink, rowCell );
            }

            // see if this is a merged ("warped", "wraped") cell
            if( rowCell.wrapText )
            {
              // warped over several rows ?
              if( ( rowCell.repeatCount > 0 ) || ( rowCell.flags > 0 ) )
              {
                // Only wrapped cells that span extra rows (flags) or extra columns (repeatCount)
                // become merged regions.
                int[] merge = new int[4];
                merge[0] = r; // first row
                merge[1] = rowCell.flags; // number of rows
                merge[2] = rowCell.column; // first col
                merge[3] = rowCell.repeatCount; // number of cols
                addMergedRegion( merge );
              }
            }
          }
        }// by cells
      }// by rows
    } // is that a block?

    // Records the position of the block's offset record; this also happens for an empty block once
    // a row has been written.
    int row_pos = stream.size();
    rowOffsets.addElement( row_pos );
    writeDbCell( blockRowCount );

    // Clears the counters, the grid and the column range for the next block; rowBase was already
    // advanced.
    this.blockRowCount = 0;
    this.rowsInBlock = 0;
    resetCellBlocks();
    minCol = -1;
    maxCol = -1;
  }

  /**
   * Writes an id, a length of 4 + 2 per row, an int distance back to the block's first row record,
   * then one short per row. The first short is the gap from the end of the first row record to
   * that row's cells, and each later short is the byte size of the previous row's cells; with zero
   * rows only an int 0 follows.
   */
  private void writeDbCell( int rows )
  {
    int dbStart = stream.size();
    stream.writeInversShort( 0xd7 );
    stream.writeInversShort( 4 + rows * 2 );

    if( rows == 0 )
    {
      stream.writeInverseInt( 0 );
    }
    else
    {
      stream.writeInverseInt( dbStart - firstRowInfo[0] );
      for( int i = 0; i < rows; i++ )
      {
        int offs;
        if( i == 0 )
        {
          offs = blockRowEnds[0] - firstRowInfo[1];
        }
        else
        {
          offs = blockRowEnds[i] - blockRowEnds[i - 1];
        }
        stream.writeInversShort( offs );
      }
    }
  }

  /**
   * Writes the fixed sheet records, format, margins and page setup, then the default column width;
   * the returned position lies just before that width record.
   */
  private int writeHeader()
  {
    // Write out the starting header records.
    stream.writeInversShort( 0x000d );
    stream.writeInversShort( 0x0002 );
    stream.writeInversShort( 0x0001 );

    stream.writeInversShort( 0x000c );

    stream.writeInversShort( 0x0002 );
    stream.writeInversShort( 0x0064 );

    stream.writeInversShort( 0x000f );
    stream.writeInversShort( 0x0002 );
    stream.writeInversShort( 0x0001 );

    stream.writeInversShort( 0x0011 );
    stream.writeInversShort( 0x0002 );
    stream.writeInversShort( 0x0000 );

    stream.writeInversShort( 0x0010 ); // the double 0.001
    stream.writeInversShort( 0x08 );
    stream.writeInverseInt( 0xd2f1a9fc );
    stream.writeInverseInt( 0x3f50624d );

    stream.writeInversShort( 0x005f );
    stream.writeInversShort( 0x02 );
    stream.writeInversShort( 0x01 );

    stream.writeInversShort( 0x002a );
    stream.writeInversShort( 0x02 );
    stream.writeInversShort( 0x00 );

    stream.writeInversShort( 0x002b );
    stream.writeInversShort( 0x02 );
    stream.writeInversShort( 0x00 );

    stream.writeInversShort( 0x0082 );
    stream.writeInversShort( 0x02 );
    stream.writeInversShort( 0x01 );

    writeSheetFormat();

    writeSheetExtra();

    writeSheetProps(); // option settings

    stream.writeInversShort( 0x0014 );
    stream.writeInversShort( 0 );

    stream.writeInversShort( 0x0015 );
    stream.writeInversShort( 0 );
    XlsSheetWriter.writeRecord( stream, 0x0083, 0 );
    XlsSheetWriter.writeRecord( stream, 0x0084, 0 );

    writeMargins();
    writePageSetup();

    // Set here and also returned; the constructor assigns the same value.
    headerEnd = stream.size();

    writeDefaultColWidth();

    return headerEnd;
  }

  /**
   * Writes one record per column whose offset is not -1, with both bounds set to that column. An
   * anchor row adds a record that starts at the row value, ends at 0, and takes its width from the
   * first row.
   */
  private void writeColInfos()
  {

    int[] colOffs = workbook.workbook.getColumnOffsets();
    for( int i = 0; i < colOffs.length; i++ )
    {
      int w = colOffs[i];
      if( w != -1 )
      {
        writeColInfo( i, i, w );
      }

    }
    int aR = workbook.workbook.getAnchorRow();
    if( aR != -1 )
    {
      writeColInfo( aR, 0, XlsExportWriter.toColumnWidth( workbook.workbook.getFirstRow() ) );
      // The record is 16 bytes, so size - 10 is its byte 6, the field written from to; finish
      // overwrites that field.
      patchOffset = stream.size() - 10;
    }
  }

  /**
   * Id, length 12, then from, to, width and three zero shorts, which makes 16 bytes in all.
   */
  private void writeColInfo( int from, int to, int width )
  {
    // COLINFO
    stream.writeInversShort( 0x007d );
    stream.writeInversShort( 12 );
    stream.writeInversShort( from );
    stream.writeInversShort( to );
    stream.writeInversShort( width );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 );
  }

  /**
   * The flags and the second field are only set with outlining, the second one from the workbook's
   * maximum column; otherwise all four values are 0.
   */
  private void writeSheetFormat()
  {
    //FORMAT
    stream.writeInversShort( 0x0080 );
    stream.writeInversShort( 8 );
    int flags = 0;
    int rs = 0;
    int ls = 0;
    int oh = 0;
    if( workbook.workbook.needsRotation )
    {
      flags = 0x0029;
    }
    if( workbook.workbook.needsRotation )
    {
      rs = workbook.workbook.getMaxColumn();
    }
    stream.writeInversShort( flags );
    stream.writeInversShort( rs );
    stream.writeInversShort( ls );
    stream.writeInversShort( oh );
  }

  private void writeSheetExtra()
  {
    //EXTRA
    stream.writeInversShort( 0x0225 );
    stream.writeInversShort( 4 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0xff );
  }

  /**
   * Base flags are 0x0101, with 0x0400 added when outlining is on.
   */
  private void writeSheetProps()
  {
    //SHEETPROPS
    stream.writeInversShort( 0x0081 );
    stream.writeInversShort( 2 );
    int flags = 0x0001;
    flags |= 0x0100;
    if( workbook.workbook.needsRotation )
    {
      flags |= 0x0400;
    }
    stream.writeInversShort( flags );
  }

  /**
   * If reading the report settings throws, orientation 1 and paper format 9 stay in place and flag
   * 0x0040 is set. Paper format 256 is replaced by a format looked up from the workbook's top and
   * left margins and whether orientation is 2.
   */
  private void writePageSetup()
  {
    //PAGESETUP
    stream.writeInversShort( 0x00a1 );
    stream.writeInversShort( 34 );

    boolean knowPagings = false;
    int orientation = 1;
    int paperFormat = 9;
    try
    {
      // ask the report for page settings
      ReportProperties properties = workbook.workbook.getEngine().getReportProperties();
      orientation = properties.getPaperOrient();
      paperFormat = properties.getPaperFormat();
      knowPagings = true;
    }
    catch( Throwable t )
    {
      BaseUtils.error( "excel export : paper orientation can't be set " + t.getMessage() );
    }

    if( paperFormat == 256 )
    {
      paperFormat = ReportProperties.findPaperFormat( workbook.workbook.getTopMargin(), workbook.workbook
                                                                                               .getLeftMargin(),
                                                      orientation == 2 );
    }
    int vScale = 100;
    int hScale = 100;

    int firstPage = 0;
    int copies = 1;

    int pageflags = 0x0000;

    // portrait
    if( orientation == 1 )
    {
      pageflags |= 0x0002;
    }
    if( true )
    {
      pageflags |= 0x0000;
    }
    else
    {
      pageflags |= 0x0004;
    }
    // orientation is not known
    if( !knowPagings )
    {
      pageflags |= 0x0040;
    }
    else
    {
      pageflags |= 0x0000;
    }
    int printer = -1;
    if( printer != -1 )
    {
      pageflags |= 0x0080;
    }

    int vdpi = 0x0258;
    int hdpi = 0x0258;

    int hmargin = 0x00000000;
    int vmargin = 0x00000000;

    int sortCopies = 1;

    int printerNr = 0x0001;
    if( printer != -1 )
    {
      printerNr = printer;
    }

    // With 8-byte longs these fields add up to 16 + 16 + 2, the 34 bytes declared above; the
    // fields and that length must be changed together.
    stream.writeInversShort( paperFormat );
    stream.writeInversShort( firstPage );
    stream.writeInversShort( printerNr );
    stream.writeInversShort( copies );
    stream.writeInversShort( 0 );
    stream.writeInversShort( pageflags );
    stream.writeInversShort( hdpi );
    stream.writeInversShort( vdpi );
    stream.writeInverseLong( hmargin );
    stream.writeInverseLong( vmargin );
    stream.writeInversShort( sortCopies );
  }

  /**
   * Written after headerEnd is taken, so the first index entry points at this record.
   */
  private void writeDefaultColWidth()
  {
    //from DefaultColWidth
    stream.writeInversShort( 0x0055 );
    stream.writeInversShort( 0x02 );
    stream.writeInversShort( this.defaultColWidth );

  }

  /**
   * Scratch value shared by the writeBlock branches; it holds the level of the cell being
   * processed.
   */
  private int outlineLevel;

  /**
   * Returns the record's start position so writeBlock can keep the first row's position.
   */
  private int writeRow( ExcelCell rowCell )
  {
    // ROW-Record
    int rownr = rowCell.row;
    int height = 0xff;
    int uf = 0;
    //bit 8 2^8 =256
    //bits 0-2 ist outlineLevel
    int flags = 0x0100;
    int xf = 0x000f;// xf located by ROW
    // Hidden rows get flag 0x0040 and a height of yPos - xPos; a negative difference falls back to
    // 0xff.
    if( rowCell.hidden )
    {
      flags |= 0x0040;
      height = rowCell.yPos - rowCell.xPos;
      if( height < 0 )
      {
        height = 0xff;
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "\nXLS Export row_height<0 :" + height );
        }
      }
    }
    // With outlining, the cell's outline level, masked with 0x37, goes into the flags.
    if( workbook.workbook.needsRotation )
    {
      flags |= rowCell.getOutlineLevel() & 0x37;
    }

    int row_pos = stream.size();
    stream.writeInversShort( 0x0208 );
    stream.writeInversShort( 0x0010 );
    stream.writeInversShort( rownr );
    stream.writeInversShort( minCol );
    stream.writeInversShort( maxCol );
    stream.writeInversShort( height );
    stream.writeInversShort( uf ); //height flag
    stream.writeInversShort( uf ); //unused
    stream.writeInversShort( flags );
    stream.writeInversShort( xf );
    return row_pos;

  }

  /**
   * The drawing is written once and cleared, then hyperlinks, the window and the merged cells
   * follow.
   */
  private void writeTail()
  {
    if( drawing != null )
    {
      drawing.writeDrawing( stream );
      drawing = null;
    }
    writeHyperlinks();
    writeWindow();
    writeMergedCells();

  }

  /**
   * The 18-byte body holds the settings, two position shorts, an int colour, a zoom short, a zero
   * short and a zero int; the primary sheet also gets 0x0600.
   */
  private void writeWindow()
  {
    //WINDOW
    int winSettings = 0x00a0; // sheet is active and selected
    winSettings |= 0x0002; // gridlines
    winSettings |= 0x0004; // RowCol Labels
    winSettings |= 0x0010; // zoom magic

    if( primarySheet )
    {
      winSettings |= 0x0600; //first sheet
    }

    //WINDOW
    stream.writeInversShort( 0x023e );
    stream.writeInversShort( 0x0012 );
    stream.writeInversShort( winSettings ); // WindowSettings

    stream.writeInversShort( 0x0000 ); // top visible cell x
    stream.writeInversShort( 0x0000 ); // top visible cell y

    stream.writeInverseInt( 0x00000040 );// gridline color

    stream.writeInversShort( 0x0001 ); // zoom (magic)
    stream.writeInversShort( 0 );
    stream.writeInverseInt( 0 );
  }

  /**
   * Length 14 matches the seven shorts that follow.
   */
  private void writeDimensions()
  {
    // write dimension: first row 0, last row+1 = 1 (both 32 bit), first col 0, last col+1 = 1
    stream.writeInversShort( 0x0200 );
    stream.writeInversShort( 0x000e );

    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 1 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 1 );
    stream.writeInversShort( 0 );
  }

  /**
   * Appends the column and dimension records at the point of the call; the anchor patch in finish
   * needs this to have run first.
   */
  void writeColsAndDims()
  {
    writeColInfos();
    writeDimensions();
  }

  //reset the cells of the block
  private void resetCellBlocks()
  {
    // Runs after each block; if the grid was never created it is allocated instead of reset.
    if( cellBlocks == null )
    {
      allocateCells();
      return;
    }
    for( int y = 0; y < MAX_BLOCK; y++ )
    {
      for( int x = 0; x < ROW_MAX_LEN; x++ )
      {
        cellBlocks[y][x].reset();
      }
    }
  }

  //merged rows/cols cells
  private void addMergedRegion( int[] merge )
  {
    // Regions are only collected here and are written in finish.
    if( mergedRegions == null )
    {
      mergedRegions = new ObjectList();
    }
    mergedRegions.addElement( merge );
  }

  //Writing all merged cells here four numbers as units : (row begin, numb of rows,col begin, numb of cols)
  //Support over 1024 merged cells
  private void writeMergedCells()
  {
    // Writes groups of at most 1024 regions, so 2500 regions give 1024, 1024 and 452, while
    // exactly 1024 give one batch.
    if( mergedRegions == null )
    {
      return;
    }
    int regs = mergedRegions.size();

    int merged = 0;
    //MERGEDCELLS
    //store the merged cells over 1024
    while( ( regs - merged ) > 1024 )
    {
      writeMergedBatch( merged, merged + 1024 );
      merged += 1024;
    }
    if( ( regs - merged ) > 0 )
    {
      writeMergedBatch( merged, regs );
    }
  }

  /**
   * Length is 2 for the count plus 8 per region; each region is written as first row, first row
   * plus row count, first column, first column plus column count.
   */
  private void writeMergedBatch( int from, int to )
  {
    int rcount = to - from;
    int mcells_length = 2 + 8 * rcount;

    stream.writeInversShort( 0x00e5 ); // merged
    stream.writeInversShort( mcells_length );
    stream.writeInversShort( rcount ); // anz der regions

    for( int f = from; f < to; f++ )
    {
      int[] merge = (int[])mergedRegions.elementAt( f );

      stream.writeInversShort( merge[0] ); // erste zeile
      stream.writeInversShort( merge[0] + merge[1] ); // letzte zeile

      stream.writeInversShort( merge[2] ); // first col
      stream.writeInversShort( merge[2] + merge[3] );// last col
    }
  }

  //Hyperlink
  private void writeHyperlinks()
  {
    // Each collected hyperlink writes its own record into the stream.
    if( hyperlinks != null )
    {
      for( int i = 0; i < hyperlinks.size(); i++ )
      {
        XlsHyperlink ex = (XlsHyperlink)hyperlinks.elementAt( i );
        ex.writeHyperlink();
      }
    }
  }

  /**
   * An inner class, so it writes straight into the sheet's stream; addHyperlink creates one per
   * linked cell.
   */
  class XlsHyperlink
  {

    private boolean isFileLink = false;
    private int firstCol, lastCol, firstRow, lastRow;
    private String url;
    private String description;
    private String location;
    private int hyperlinkVersion = 2;

    //options:
    private boolean hasLink;
    private boolean isAbsolute;
    private boolean hasDescription;
    private boolean hasLocation;
    private boolean hasDisplay;
    private boolean hasFlag80;
    private boolean isUnc;

    XlsHyperlink( int firstColumn, int lastColumn, int firstRow, int lastRow )
    {
      this.firstCol = firstColumn;
      this.lastCol = lastColumn;
      this.firstRow = firstRow;
      this.lastRow = lastRow;
    }

    /**
     * hasDescription and hasDisplay are true only for non-blank text; a UNC path that is not
     * absolute only logs a warning.
     */
    void setOptions( boolean isAbsolute, boolean isUnc, String url, String description )
    {
      this.description = description;
      int descriptionLength = 0;
      if( this.description != null )
      {
        descriptionLength = this.description.trim().length();
      }
      //options:
      this.hasLink = true;
      this.isAbsolute = isAbsolute;
      this.hasDescription = descriptionLength != 0;
      this.hasLocation = false;
      this.hasDisplay = hasDescription;
      this.hasFlag80 = false;

      this.isUnc = isUnc;
      if( this.isUnc && !this.isAbsolute )
      {
        BaseUtils.warning( "WARNING: UNC path  must be absolute!" );
      }

      this.url = url;

    }

    /**
     * Maps the option flags to bits 0x01, 0x02, 0x04, 0x08, 0x10, 0x80 and 0x100.
     */
    private int getOptions()
    {
      int options = 0;
      if( hasLink )
      {
        options = 0x0001;
      }
      if( isAbsolute )
      {
        options |= 0x0002;
      }
      if( hasDescription )
      {
        options |= 0x0004;
      }
      if( hasLocation )
      {
        options |= 0x0008;
      }
      if( hasDisplay )
      {
        options |= 0x0010;
      }
      if( hasFlag80 )
      {
        options |= 0x0080;
      }
      if( isUnc )
      {
        options |= 0x0100;
      }
      return options;
    }

    /**
     * Writes a zero length placeholder first and patches it at the end with the summed body
     * length.
     */
    void writeHyperlink()
    {
      //HLINK Record
      int totalLength = 0;
      stream.writeInversShort( 0x01b8 );
      int hlinkPos = stream.size();
      stream.writeInversShort( 0 ); //hlink_length
      stream.writeInversShort( firstCol );
      stream.writeInversShort( lastCol );
      stream.writeInversShort( firstRow );
      stream.writeInversShort( lastRow );
      for( int i = 0; i < hyperlinkHeaderBytes.length; i++ )
      {
        stream.write( hyperlinkHeaderBytes[i] );
      }
      stream.writeInverseInt( hyperlinkVersion );
      int options = getOptions();
      stream.writeInverseInt( options );
      // 8 bytes of range, 16 header bytes and two ints make 32.
      totalLength = 32; // cell range, magic constants, version and options
      if( hasDescription )
      {
        if( description != null )
        {
          totalLength += writeString( description, true, true );
        }
      }
      if( hasLocation )
      {
        if( location != null )
        {
          totalLength += writeString( location, true, true );
        }
      }
      if( hasLink )
      {
        if( isFileLink )
        {
          totalLength += writeBytes( hyperlinkFileBytes );
        }
        else
        {
          totalLength += writeBytes( hyperlinkUrlBytes );
          if( isUnc )
          {
            // UNC paths write a character count, while other URLs write a byte count.
            totalLength += writeString( url, true, true );
          }
          else
          {
            totalLength += writeString( url, false, true );
          }
        }
      }
      stream.replaceWord( totalLength, hlinkPos );
    }

    // writes the length (in chars if extra is set, else in bytes) followed by the UTF-16 chars
    private int writeString( String ss, boolean extra, boolean zero )
    {
      // With extra the count is in chars, otherwise it is doubled to bytes, and zero adds the
      // terminator to both the count and the data. For example, ab with extra false and zero true
      // writes 6, two chars and a 0, and returns 10; an empty string without zero writes nothing.
      int len = 0;
      int le = ss.length();
      if( zero )
      {
        ++le;
      }
      if( !extra )
      {
        le *= 2;
      }
      if( le > 0 )
      {
        stream.writeInverseInt( le );
        len += 4;
        for( int i = 0; i < ss.length(); ++i )
        {
          stream.writeInversShort( ss.charAt( i ) );
          len += 2;
        }
        if( zero )
        {
          stream.writeInversShort( 0 );
          len += 2;
        }
      }
      return len;
    }

  }

  /**
   * Fixed 16 bytes written into every hyperlink record after the cell range.
   */
  private static final int[] hyperlinkHeaderBytes = new int[]
                                                            {
                                                              0xd0, 0xc9, 0xea, 0x79, 0xf9, 0xba, 0xce, 0x11, 0x8c,
                                                              0x82, 0x00, 0xaa, 0x00, 0x4b, 0xa9, 0xb, };

  /**
   * Fixed 16 bytes written before a URL link.
   */
  private static final int[] hyperlinkUrlBytes = new int[]
                                                         {
                                                           0xe0, 0xc9, 0xea, 0x79, 0xf9, 0xba, 0xce, 0x11, 0x8c,
                                                           0x82, 0x00, 0xaa, 0x00, 0x4b, 0xa9, 0x0b, };

  /**
   * Fixed 16 bytes written before a file link.
   */
  private static final int[] hyperlinkFileBytes = new int[]
                                                          {
                                                            0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xc0,
                                                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46,

                                                          };

  /**
   * Writes each entry through stream.write and returns the entry count, which callers add to the
   * record length.
   */
  int writeBytes( int[] bytes )
  {
    for( int n = 0; n < bytes.length; ++n )
    {
      stream.write( bytes[n] );
    }
    return bytes.length;
  }

  /**
   * Covers rows from row to row + flags and columns from column to column + repeatCount, with no
   * description; the absolute flag comes from isVisible.
   */
  private void addHyperlink( String hyperlink, ExcelCell sourceCell )
  {
    boolean isAbsolute = sourceCell.isVisible();
    int startRow = sourceCell.row;
    int endRow = sourceCell.row + sourceCell.flags;
    int startCol = sourceCell.column;
    int endCol = sourceCell.column + sourceCell.repeatCount;
    XlsHyperlink hs = new XlsHyperlink( startRow, endRow, startCol, endCol );
    hs.setOptions( isAbsolute, false, hyperlink, null );
    if( hyperlinks == null )
    {
      hyperlinks = new ObjectList();
    }
    hyperlinks.addElement( hs );
  }

  /**
   * Writes the left, right, top and bottom margins; if the properties cannot be read, an error is
   * logged and the margins not yet written are left out.
   */
  private void writeMargins()
  {
    try
    {
      // ask the report for page settings
      ReportProperties properties = workbook.workbook.getEngine().getReportProperties();
      writeMargin( 0x26, properties.getMarginLeft() );
      writeMargin( 0x27, properties.getMarginRight() );
      writeMargin( 0x28, properties.getMarginTop() );
      writeMargin( 0x29, properties.getMarginBottom() );
    }
    catch( Throwable t )
    {
      BaseUtils.error( "excel export : page margins can't be set " + t.getMessage() );
    }

  }

  /**
   * Divides by 1440, so 720 is written as 0.5 inch.
   */
  private void writeMargin( int count, int margin )
  {
    stream.writeInversShort( count );
    stream.writeInversShort( 8 );
    stream.writeInverseDouble( ( margin / 1440. ) ); // convert to inch
  }

  //outline
  private int writeOutlineRow( int rowIndex, int level )
  {
    // Writes a row record without cells at the given level to fill indent gaps; it throws unless
    // outlining is on, and returns the record start.
    if( !workbook.workbook.needsRotation )
    {
      throw new RuntimeException( "no outlines set" );
    }
    int rowPos = stream.size();
    int height = 0xff;
    int uf = 0;
    //bit 8 2^8 =256
    //bits 0-2 ist outlineLevel
    int flags = 0x0100 + level;
    int xf = 0x000f;// xf located by ROW

    stream.writeInversShort( 0x0208 );
    stream.writeInversShort( 0x0010 );
    stream.writeInversShort( rowIndex );
    stream.writeInversShort( minCol );
    stream.writeInversShort( maxCol );
    stream.writeInversShort( height );
    stream.writeInversShort( uf ); //height flag
    stream.writeInversShort( uf ); //unused
    stream.writeInversShort( flags );
    stream.writeInversShort( xf );

    return rowPos;
  }

//drawing
  DrawingGroup getDrawing()
  {
    return drawing;
  }

  /**
   * Forwards an object's cell range to the drawing, which setDrawing must have supplied.
   */
  private void drawCellObject( int objectType, int firstColumn, int lastColumn, int firstRow, int lastRow,
                               int percentX1, int percentY1, int percentX2, int percentY2 )
  {
    if( drawing == null )
    {
      throw new RuntimeException( "drawing not defined" );
    }
    drawing.updateShape( objectType, firstColumn, lastColumn, firstRow, lastRow, percentX1, percentY1, percentX2,
                         percentY2 );
  }

  void setDrawing( DrawingGroup drawing )
  {
    this.drawing = drawing;
  }

  void setBlockRowCount( int blockRowCount )
  {
    this.blockRowCount = blockRowCount;
  }

  void setRowBase( int rowBase )
  {
    this.rowBase = rowBase;
  }

  /**
   * Same test as in addRows: the rows already buffered plus rowCount must stay within 65536.
   */
  boolean canAddRows( int rowCount )
  {
    if( rowBase + blockRowCount + rowCount > 65536 )
    {
      return false;
    }
    else
    {
      return true;
    }
  }

}
