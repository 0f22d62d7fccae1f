package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * A sheet (page) of an excel document
 */
public class XLSSheet implements Serializable
{

  private static final long serialVersionUID = -6943740031375660422L;

  /**
   * max cell rows written with one block
   */
  static final int ROW_BLOCK_MAX_LEN = 32;
  /**
   * max cells per row
   */
  static final int ROW_MAX_LEN = 256;

  /**
   * no. of rows available in an excel sheet
   */
  static final int MS_BIFF_MAX_ROWS_V8 = 65536;

  private static final int DEF_ROW_HEIGHT = 0xff;
  /** default row height, same as {@link #DEF_ROW_HEIGHT} */
  private static final int DEF_ROW_HEIGHT_TWIPS = 0xff;


  /**
   * max. regions per merged cells record, more regions are split into
   * several records
   */
  private static final int MAX_REGIONS = 0x400;

  /**
   * fit printout to number of pages
   */
  private static final boolean FIT_PRINTOUT_TO_NUMBER_OF_PAGES = true;

  /**
   * sheet name
   */
  String name;

  private XLSBiffDoc doc;

  private MemoryStream stream;

  private int miny = -1, maxy;

  /**
   * max. number of rows that can be included in the sheet, maxrows <=
   * MS_BIFF_MAX_ROWS
   */
  private int maxrows;

  /**
   * first and last values for row_infos, every row has the same values
   */
  private int minx = -1;
  private int maxx = -1;
  private int current_rowCount = 0; // absolute current # of rows

  /**
   * centering of the sheet, 0 = off
   */
  private static final int center_horizontally = 0;
  private static final int center_vertically = 0;
  /** excel default column width (default: 8) */
  private int def_col_width_char = 8;

  /**
   * display formulas instead of values (not supported)
   */
  private static final boolean display_formulas = false;
  /**
   * default show grid
   */
  private static final boolean showGrid = true;
  /**
   * default show column header
   */
  private static final boolean hide_col_header = false;
  private static final boolean hide_row_header = false;
  private static final boolean hide_zero = false;
  private static final boolean iteration_enabled = false;
  private boolean alreadyWritten;

  private boolean selected_sheet = false;

  private ObjectList dbCellPoss = new ObjectList();
  private int def_col_width_pos; // position of the default column info

  private int[] rinfo_start = new int[2];
  private int[] rcell_start = new int[ROW_BLOCK_MAX_LEN];

  private int blockRows_size = 0;
  private int blockRowsWithDate_size = 0;
  private transient XLSCellContent[][] blockCells;
  private int[] blockRowLen = new int[ROW_BLOCK_MAX_LEN];

  /**
   * max iterations for formulas
   */
  private static final int max_iteration = 100;

  private static final int print_grid_lines = 0;

  private ObjectList regions; // merged cell regions

  private ObjectList xlsLinks; // links in the sheet

  private XLSSheetDrawing sheetDrawing = null; // images and charts

  private int patchOffset;
  private int currentGroupLevel;

  XLSSheet( XLSBiffDoc doc, String name, int sheet_id)
  {
    this.doc = doc;
    this.name = name;
    maxrows = MS_BIFF_MAX_ROWS_V8;
    if( sheet_id == 0 )
      selected_sheet = true;
    this.stream = new MemoryStream();
    def_col_width_pos = write_sheet_head(); // with def_row_height and
                                            // def_col_width
  }

  private void initBlockCells()
  {
    if( blockCells != null )
      return;
    blockCells = new XLSCellContent[ROW_BLOCK_MAX_LEN][ROW_MAX_LEN];

    for( int i = 0; i < ROW_BLOCK_MAX_LEN; i++ )
    {
      for( int j = 0; j < ROW_MAX_LEN; j++ )
      {
        blockCells[i][j] = new XLSCellContent();
      }
    }

  }

  /**
   * Writes the complete sheet to the given stream.
   * @return the number of written bytes
   */
  int writeSheet( MemoryStream bStream )
  {
    // A sheet is emitted once; later calls write nothing and report 0 bytes.
    if( alreadyWritten )
    {
      return 0;
    }
    int previousSize = bStream.size();
    initBlockCells();
    // Flushes any rows still buffered in the current block before the index is built, since the
    // index needs every DBCELL position.
    writeRowBlock( blockRowsWithDate_size );
    maxy = doc.xlsrenderer.getPageRows().size();

    int dbCellNum = dbCellPoss.size();

    // compute maxx and maxy for the info-section
    if( maxy > maxrows )
    {
      BaseUtils.error( "maxy > maxrows" );
      maxy = maxrows;
    }

    // stream positions of following sections are missing, all set to max
    doc.placeBOF( bStream, 2 );
    bStream.writeInversShort( 0x20B ); // XL_INDEX
    // Payload is 16 fixed bytes plus one 4-byte DBCELL offset per written row block; e.g. 3 blocks
    // give 28.
    bStream.writeInversShort( 16 + dbCellNum * 4 ); // datasize
    bStream.writeInverseInt( 0 ); // empty
    bStream.writeInverseInt( miny ); // y1, y2
    bStream.writeInverseInt( maxy );
    // stream position to the offset position
    int basepos = bStream.size() + 4 * (dbCellNum + 1);
    bStream.writeInverseInt( def_col_width_pos + basepos );
    for( int i = 0; i < dbCellNum; i++ )
    {
      bStream.writeInverseInt( ((Integer)dbCellPoss.elementAt( i )).intValue() + basepos );
    }

    write_sheet_tail(); // with active pane, and merged cells
    // patchOffset is nonzero only after write_col_infos wrote the free-column record; the word
    // there is overwritten with the larger of the min and max free column IDs so the record's last
    // column covers the whole range.
    if( doc.xlsrenderer.getMinFreeColumnID() != -1 && patchOffset != 0 )
    {
      int maxID = doc.xlsrenderer.getMaxFreeColumnID();
      if( maxID < doc.xlsrenderer.getMinFreeColumnID() )
        maxID = doc.xlsrenderer.getMinFreeColumnID();
      this.stream.replaceWord( maxID, patchOffset );
    }
    doc.placeEOF( this.stream ); // XLS_EOF
    this.stream.writeTo( bStream );
    this.alreadyWritten = true;
    return bStream.size() - previousSize;

  }

  /**
   * Finalize sheet content and write the complete BiffDoc Sheet to pages. After the sheet is finished.
   * It is not possible to add any other content.
   */
  void finish()
  {
    // Once written, the sheet accepts no further output; this keeps the page from being added
    // twice.
    if( alreadyWritten )
    {
      return;
    }
    initBlockCells();
    writeRowBlock( blockRowsWithDate_size );
    maxy = doc.xlsrenderer.getPageRows().size();

    int dbCellNum = dbCellPoss.size();

    // compute maxx and maxy for the info-section
    if( maxy > maxrows )
    {
      BaseUtils.error( "maxy > maxrows" );
      maxy = maxrows;
    }

    // stream positions of following sections are missing, all set to current
    // poisition
    MemoryStream bStream = new MemoryStream(); // buffered stream
    doc.placeBOF( bStream, 2 );
    bStream.writeInversShort( 0x20B ); // XL_INDEX
    bStream.writeInversShort( 16 + dbCellNum * 4 ); // datasize
    bStream.writeInverseInt( 0 ); // empty
    bStream.writeInverseInt( miny ); // y1, y2
    bStream.writeInverseInt( maxy );
    int pos = bStream.size();
    // Records where the offset table starts and how many entries it holds, so the document can
    // rebase the entries once the sheet's final position in the file is known.
    doc.patchParams.add( new int[]
    { pos, dbCellNum + 1 } );
    // stream position to the offset position
    int basepos = bStream.size() + 4 * (dbCellNum + 1);
    bStream.writeInverseInt( def_col_width_pos + basepos );
    for( int i = 0; i < dbCellNum; i++ )
    {
      bStream.writeInverseInt( ((Integer)dbCellPoss.elementAt( i )).intValue() + basepos );
    }

    write_sheet_tail(); // with active pane, and merged cells
    if( doc.xlsrenderer.getMinFreeColumnID() != -1 && patchOffset != 0 )
    {
      int maxID = doc.xlsrenderer.getMaxFreeColumnID();
      if( maxID < doc.xlsrenderer.getMinFreeColumnID() )
        maxID = doc.xlsrenderer.getMinFreeColumnID();
      this.stream.replaceWord( maxID, patchOffset );
    }
    doc.placeEOF( this.stream ); // XLS_EOF
    this.stream.writeTo( bStream);
    this.alreadyWritten = true;

    // write output data as single page
    byte[] data = bStream.toByteArray();
    doc.xlsrenderer.getPages().addPage( data );

  }

  boolean addRows( ObjectList rows, int start, int len )
  {

    if( start + len > rows.size() )
    {
      BaseUtils.error( "xls: start row=" + start + "; row count=" + len + "; size=" + rows.size() );
      // Clamps to the rows actually available; a start past the end gives a negative length and
      // the call fails.
      len = rows.size() - start;
      if( len < 0 )
      {
        return false;
      }
    }
    // this is very important, because if the page records are computed
    // (estimated), they must be in range
    if( current_rowCount + blockRows_size + len > MS_BIFF_MAX_ROWS_V8 )
    {
      BaseUtils.warning( "xls: current sheet has already max rows (65536); additional data will be written in the new sheet" );
      return false;
    }
    initBlockCells();
    for( int r = 0; r < len; r++ )
    {
      int cnt = ROW_BLOCK_MAX_LEN - blockRows_size;

      // Block is full, so it is flushed and the same row is retried against an empty block.
      if( cnt <= 0 )
      {
        writeRowBlock( blockRowsWithDate_size );
        r--;
        continue;
      }

      XLSCellContent first_cc = (XLSCellContent)rows.elementAt( r + start );
      // When the leading empty rows fill the rest of the block, those rows are consumed as a block
      // of their own and the row is retried with the remaining empty count.
      if( first_cc.empty_rows_count >= cnt )
      {
        first_cc.empty_rows_count -= cnt;
        writeRowBlock( blockRowsWithDate_size, first_cc );
        r--;
        // Fails when the remaining empty rows alone would push the sheet beyond 65536 rows.
        if( current_rowCount + first_cc.empty_rows_count > MS_BIFF_MAX_ROWS_V8 )
          return false;
        continue;
      }

      // Reserves the block slots taken by this row's leading empty rows before counting the row
      // itself.
      setCurrentBlockSize( blockRows_size + first_cc.empty_rows_count);
      int c = 0;
      while( first_cc != null )
      {
        // Cells at column 256 or beyond are skipped; only the first 256 in-range cells per row are
        // stored.
        if( first_cc.colind < ROW_MAX_LEN )
        {
          if( c >= ROW_MAX_LEN )
          {
            BaseUtils.error( "c>=ROW_MAX_LEN: " + c );
            break;
          }
          blockCells[blockRowsWithDate_size][c].copy( first_cc );
          blockCells[blockRowsWithDate_size][c].setActive();
          c++;
          // minx and maxx track the stored cell index range of the block, reused as first and last
          // column in every row record of it.
          if( minx == -1 || c - 1 < minx )
            minx = c - 1;
          if( maxx == -1 || c > maxx )
            maxx = c;
        }
        first_cc = first_cc.next;
      }
      blockRowLen[blockRowsWithDate_size] = c;
      blockRowsWithDate_size++;
      setCurrentBlockSize( blockRows_size + 1 ); // inc
      // Flushes as soon as 32 rows (including skipped empty ones) are reserved, keeping each block
      // within ROW_BLOCK_MAX_LEN.
      if( blockRows_size == ROW_BLOCK_MAX_LEN )
      {
        writeRowBlock( blockRowsWithDate_size );
      }
    }
    return true;
  }

  private void writeRowBlock( int size )
  {
    writeRowBlock( size, null );
  }

  private void writeRowBlock( int size, XLSCellContent excess_cc )
  {

    int old_current_rowCount = current_rowCount;
    // The running row count always advances by a whole block of 32, even when fewer rows were
    // filled; rows are placed relative to the previous block start.
    setTotaRowCount(current_rowCount + ROW_BLOCK_MAX_LEN);

    if( size == 0 )
    {
      // An empty block before any real row writes nothing, so leading empty space produces no
      // records.
      if( miny == -1 ) // no rows before, do not write rows
        return;

      // empty sheet rows are set to
      // row_block_max_len always, also those which are initiated, and
      // have written information just in the first empty_rows_count atr, if
      // <31

      if( doc.xlsrenderer.writeOutlines )
      {
        // compute the row which is continued (excess_cc) to correct group
        // level write dummy rows
        if( excess_cc != null && (currentGroupLevel = excess_cc.getGroupLevel()) > 0 )
        {
          rinfo_start[0] = writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
          rinfo_start[1] = stream.size();
          old_current_rowCount++;
          for( int i2 = 1; i2 < ROW_BLOCK_MAX_LEN; i2++ )
          {
            writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
            old_current_rowCount++;
          }
        }
      }
    }
    else
    {
      XLSCellContent row_cc = blockCells[0][0]; // first row
      if( doc.xlsrenderer.writeOutlines )
      {
        currentGroupLevel = row_cc.getGroupLevel();
        // Shift rows and write outlines of empty rows
        if( row_cc.empty_rows_count > 0 && currentGroupLevel > 0 )
        {
          rinfo_start[0] = writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
          rinfo_start[1] = stream.size();
          old_current_rowCount++;
          for( int i2 = 1; i2 < row_cc.empty_rows_count; i2++ )
          {
            writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
            old_current_rowCount++;
          }
          // The real row follows its empty predecessors, so its row number is set after the dummy
          // rows have advanced the counter.
          if( miny == -1 )
            miny = old_current_rowCount;
          row_cc.setRow( old_current_rowCount );
          write_rowinfo( row_cc );
          old_current_rowCount++;
        }
        else
        {
          old_current_rowCount += row_cc.empty_rows_count;
          if( miny == -1 )
            miny = old_current_rowCount;
          row_cc.setRow( old_current_rowCount );
          rinfo_start[0] = write_rowinfo( row_cc );
          rinfo_start[1] = stream.size();
          old_current_rowCount++;
        }
        // non-empty rows
        for( int i = 1; i < size; i++ )
        {
          XLSCellContent row_cc1 = blockCells[i][0]; // first cell of the row
          currentGroupLevel = row_cc1.getGroupLevel();

          // Every buffered row must have been filled by addRows; an inactive first cell means the
          // block bookkeeping is inconsistent.
          if( !row_cc1.isActive() )
            throw new RuntimeException( "active flag not set" );

          // Shift rows and write outlines of empty rows
          if( row_cc1.empty_rows_count > 0 && currentGroupLevel > 0 )
          {
            for( int i2 = 0; i2 < row_cc1.empty_rows_count; i2++ )
            {
              writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
              old_current_rowCount++;
            }
            row_cc1.setRow( old_current_rowCount );
            write_rowinfo( row_cc1 );
            old_current_rowCount++;
          }
          else
          {
            old_current_rowCount += row_cc1.empty_rows_count;
            row_cc1.setRow( old_current_rowCount );
            write_rowinfo( row_cc1 );
            old_current_rowCount++;
          }
        }

        // write outlines of last empty rows left
        if( excess_cc != null && (currentGroupLevel = excess_cc.getGroupLevel()) > 0 )
        {
          // Fills the rest of the block up to the advanced row count with grouped dummy rows so
          // the outline continues into the next block.
          while( old_current_rowCount < current_rowCount )
          {
            writeEmptyRowWithGroupLevel( old_current_rowCount, currentGroupLevel );
            old_current_rowCount++;
          }
        }

      }
      else
      {
        // Write the rows

        // First row
        int rowcounter = old_current_rowCount + row_cc.empty_rows_count;
        if( miny == -1 )
          miny = rowcounter;
        row_cc.setRow( rowcounter );

        rinfo_start[0] = write_rowinfo( row_cc );
        rinfo_start[1] = stream.size();
        rowcounter++;

        for( int i2 = 1; i2 < size; i2++ )
        {
          row_cc = blockCells[i2][0];
          rowcounter = rowcounter + row_cc.empty_rows_count;
          row_cc.setRow( rowcounter );
          write_rowinfo( row_cc );
          rowcounter++;
        }
      }

    }

    // Cell records follow all row records of the block, as the DBCELL offsets below assume.
    int rowcounter = 0;
    // write the content of the blocked cells
    for( int i = 0; i < size; i++ )
    {
      rcell_start[i] = stream.size(); // position for db-index

      for( int j = 0; j < blockRowLen[i]; j++ )
      {
        XLSCellContent cc = blockCells[i][j];

        // set row number for empty rows
        if( j == 0 )
          rowcounter = cc.getRow();
        else
          cc.setRow( rowcounter );

        // write only non free format cells
        if( cc.isActive() )
        {
          // evaluate the items in the remaining image cells (overwriting
          // another image); -1731 is the value type of an image cell
          XLSCellContent imageCell = null;
          // Image cells may chain further image cells; all are placed in the drawing before the
          // cell's own content.
          if( cc.getValueType() == RendererXLS.PNG_IMAGE )
            imageCell = cc; // image on top
          else
            imageCell = cc.nextImageCell; // image not on top (speed up)

          // first writes images, then content
          while( imageCell != null )
          {
            // Spans are stored as extra rows or columns, so the anchor end is start plus span plus
            // one; e.g. row 4 with row_span 1 ends at 6.
            int y1 = rowcounter, y2 = y1 + imageCell.row_span + 1;

            indexPictureCell( imageCell.st_idx, imageCell.colind, imageCell.colind + imageCell.col_span + 1, y1, y2,
                imageCell.getDisplacementY(), imageCell.getHeightDiff(), imageCell.getDisplacementX(), imageCell
                    .getWidthDiff());
            imageCell = imageCell.nextImageCell;
          }

          if( cc.getValueType() != RendererXLS.PNG_IMAGE )
          {
            cc.writeContent( this.stream );

            String url = cc.getURL();
            if( url != null && url.length() != 0 )
            {
              addLink( url, cc );
            }

            if( cc.master && (cc.col_span > 0 || cc.row_span > 0) )
            {
              // add region of the merged cells
              int[] r = new int[4];
              // start row, no. of rows, first column, number of columns
              r[0] = rowcounter;
              r[1] = cc.row_span;
              r[2] = cc.colind;
              r[3] = cc.col_span;
              addRegion( r );
            }

          }

        }
      }
    }

    // write db cell records
    int dbCell_pos = stream.size();
    // Remembered for the sheet index, which points to each block's DBCELL.
    dbCellPoss.addElement( dbCell_pos );

    writeDBcell( size );

    // Clearing the counters and cells is required before the next block reuses the same buffers.
    blockRows_size = 0;
    blockRowsWithDate_size = 0;
    resetBlockCells();
    minx = -1;
    maxx = -1;
  }

  private void writeDBcell( int size )
  {

    int dbCell_pos = stream.size();
    stream.writeInversShort( BiffRecords.BIFF_DBCELL ); // XLS_DBCELL
    stream.writeInversShort( 4 + size * 2 ); // datasize
    if( size == 0 )
    {
      stream.writeInverseInt( 0 ); // offset of the first row_info

    }
    else
    {
      // First field is the backward distance from this DBCELL to the block's first row record.
      stream.writeInverseInt( dbCell_pos - rinfo_start[0] );

      for( int i = 0; i < size; i++ )
      {
        int cblock_dist;
        if( i == 0 )
        {
          // First cell offset is measured from the end of the first row record; later ones from
          // the previous row's cell start.
          cblock_dist = rcell_start[0] - rinfo_start[1];
        }
        else
        {
          cblock_dist = rcell_start[i] - rcell_start[i - 1];
        }
        stream.writeInversShort( cblock_dist );
      }
    }
  }

  private int write_sheet_head() // with dims && BLANK XL_ROW_HEIGHT of 0xFF,
  // the default column info
  {

    stream.writeInversShort( BiffRecords.BIFF_CALCMODE );
    stream.writeInversShort( 2 );
    stream.writeInversShort( 1 );

    stream.writeInversShort( BiffRecords.BIFF_CALCCOUNT );
    stream.writeInversShort( 2 );
    stream.writeInversShort( max_iteration );

    stream.writeInversShort( BiffRecords.BIFF_REFMODE );
    stream.writeInversShort( 2 );
    stream.writeInversShort( display_formulas ? 0 : 1 );

    stream.writeInversShort( BiffRecords.BIFF_ITERATION );
    stream.writeInversShort( 2 );
    stream.writeInversShort( iteration_enabled ? 1 : 0 ); // iteration

    stream.writeInversShort( BiffRecords.BIFF_DELTA );
    stream.writeInversShort( 8 );
    // The two ints form the 8-byte little-endian double for this record, low word first.
    stream.writeInverseInt( 0xD2F1A9FC ); // double value
    stream.writeInverseInt( 0x3F50624D ); // double value

    stream.writeInversShort( BiffRecords.BIFF_SAVERECALC );
    stream.writeInversShort( 2 );
    stream.writeInversShort( hide_col_header ? 0 : 1 );

    stream.writeInversShort( BiffRecords.BIFF_PRINTHEADERS );
    stream.writeInversShort( 2 );
    stream.writeInversShort( print_grid_lines );

    stream.writeInversShort( BiffRecords.BIFF_PRINTGRIDLINES );
    stream.writeInversShort( 2 );
    stream.writeInversShort( 0 );

    stream.writeInversShort( BiffRecords.BIFF_GRIDSET );
    stream.writeInversShort( 2 );
    stream.writeInversShort( hide_zero ? 0 : 1 );

    write_guts();

    write_default_row_height();

    write_wsbool();

    // horizontal and vertical centering
    stream.writeInversShort( BiffRecords.BIFF_HEADER );
    stream.writeInversShort( 0 );
    stream.writeInversShort( BiffRecords.BIFF_FOOTER );
    stream.writeInversShort( 0 );

    XLSBiffDoc.placeShort( stream, BiffRecords.BIFF_HCENTER, center_horizontally ); // horizontal
    // alignment
    XLSBiffDoc.placeShort( stream, BiffRecords.BIFF_VCENTER, center_vertically ); // vertical
    // alignment

    writeMargins();
    write_setup(); // writes orientation and paper format

    // after the usual head section come the column and row information (for
    // (reading) speed reasons)

    // write column information later

    int col_pos = stream.size();
    write_default_col_width(); // important

    // Position of the default column width record, stored relative to this sheet's stream and
    // later rebased into the index.
    return col_pos;
  }

  private void write_col_infos()
  {
    int[] w = doc.xlsrenderer.getColumnWidth();
    for( int i = 0; i < w.length; i++ )
    {
      int width = w[i];
      if( width == -1 )
        continue;
      write_col_info( i, i, width );
    }
    int index = doc.xlsrenderer.getMinFreeColumnID();
    if( index != -1 )
    {
      write_col_info( index, 0, RendererXLS.getExcelWidth( doc.xlsrenderer.getCrossTabCellWidth() ) );
      // Points 10 bytes back from the end of the 16-byte column-info record, which is the
      // last-column word written second by write_col_info.
      patchOffset = stream.size() - 10;
    }
  }

  private void write_col_info( int i, int i2, int width )
  {

    stream.writeInversShort( BiffRecords.BIFF_COLINFO );
    stream.writeInversShort( 12 ); // datasize 12
    stream.writeInversShort( i );
    stream.writeInversShort( i2 );
    stream.writeInversShort( width ); // width
    stream.writeInversShort( 0 ); // xf index
    stream.writeInversShort( 0 ); // grbit
    stream.writeInversShort( 0 ); // extra
  }

  private void write_guts()
  {

    stream.writeInversShort( BiffRecords.BIFF_GUTS ); // XL_GUTS
    stream.writeInversShort( 8 ); // datasize always 8

    // Row gutter width is nonzero only when outlines are written; use_level likewise stays 0
    // otherwise.
    int crct = doc.xlsrenderer.writeOutlines ? 1 << 3 | 1 << 5 | 1 << 0 : 0;

    int use_level = 0;
    if( doc.xlsrenderer.writeOutlines )
    {
      use_level = doc.xlsrenderer.getExcelLevelsCount();
    }

    stream.writeInversShort( crct ); // Width of the row_gutter
    stream.writeInversShort( 0 ); // Height of the col_gutter
    stream.writeInversShort( use_level ); // outline level
    stream.writeInversShort( 0 ); // outline level
  }

  private void write_default_row_height()
  {
    int grbit = 0;
    stream.writeInversShort( 0x0225 );
    stream.writeInversShort( 4 );
    stream.writeInversShort( grbit ); // no outline
    stream.writeInversShort( DEF_ROW_HEIGHT_TWIPS ); // Units of 1/20 of a
    // point -> twips
  }

  private void write_wsbool()
  {
    stream.writeInversShort( BiffRecords.BIFF_WSBOOL );
    stream.writeInversShort( 2 );
    /*
     * bit 0 Determines whether Excel automatically inserts page X breaks after
     * sending the sheets to the printer. This bit is normally set. bit 8
     * Determines whether outline styles are displayed bit 10 Determines whether
     * the summary rows appear below detail in an outline
     */
    int wsb = 1 | (1 << 8);

    if( doc.xlsrenderer.writeOutlines )
    {
      wsb |= 1 << 10;
    }
    stream.writeInversShort( wsb );
  }

  /**
   * Writes the page setup with paper format and orientation.
   */
  private void write_setup()
  {
    stream.writeInversShort( BiffRecords.BIFF_SETUP ); // setup
    stream.writeInversShort( 0x22 ); // datasize

    int paperFormat = 9; // default
    int orientation = 1; // default portrait
    boolean success = false;
    try
    {
      ReportProperties prop = doc.xlsrenderer.getEngine().getReportProperties();
      orientation = prop.getPaperOrient();
      paperFormat = prop.getPaperFormat();
      success = true;
    }
    catch( Throwable t )
    {
      BaseUtils.error("excel export : paper orientation can't be set "+t.getMessage());
    }
    // 256 means printer default; a concrete format is derived from the initial page size and
    // landscape flag.
    if( paperFormat == 256 ) // Printer default size
    {
      paperFormat = ReportProperties.findPaperFormat( doc.xlsrenderer.getInitialPageWidth(), doc.xlsrenderer
          .getInitialPageHeight(), orientation == 2 );
    }

    int fitPageH = -1, fitPageV = 1, printQ = 600;
    long headerMargin = 0, footerMargin = 0;

    int iCopies = 1; // copies to print

    // Bit 0x02 marks portrait, 0x40 marks that settings could not be read; fit-to-page width is
    // never set here since fitPageH stays -1.
    int flags = (orientation == 1 ? 0x02 : 0x00) | (success ? 0x00 : 0x40) | (fitPageH != -1 ? 0x80 : 0x00);
    int scale = 0;
    int startPageNo = 0;
    int printV = printQ;

    stream.writeInversShort( paperFormat );

    stream.writeInversShort( scale );
    if( fitPageH != -1 )
      stream.writeInversShort( fitPageH );
    else
      stream.writeInversShort( 1 );
    stream.writeInversShort( fitPageV );
    stream.writeInversShort( startPageNo );

    stream.writeInversShort( flags );

    stream.writeInversShort( printV ); // print quality
    stream.writeInversShort( printQ ); // print Quality (vertical)
    stream.writeInverseLong( headerMargin ); // header margin
    stream.writeInverseLong( footerMargin ); // footer margin
    stream.writeInversShort( iCopies );
  }

  /**
   * Writes the default column width.
   */
  private void write_default_col_width()
  {
    stream.writeInversShort( BiffRecords.BIFF_DEFCOLWIDTH ); // default column width
    stream.writeInversShort( 2 ); // data size must be 2

    stream.writeInversShort( def_col_width_char );
  }

  private int write_rowinfo( XLSCellContent cc_first )
  {

    int rowc = cc_first.rowind;
    int row_height = DEF_ROW_HEIGHT;
    int grbit = 0x100; // height only if value !=0

    if( cc_first.variableHeight )
    {
      grbit = grbit | 0x40;
      row_height = cc_first.y2 - cc_first.y; // written in row_info
      // A negative computed height falls back to the default height.
      if( row_height < 0 )
      {
        row_height = DEF_ROW_HEIGHT;
        if( BaseUtils.isDebug() )
          BaseUtils.debug( "\nXLS Export row_height<0 :" + row_height );
      }
    }

    if( doc.xlsrenderer.writeOutlines )
    {

      // compute groupLevel from cell
      grbit = grbit | cc_first.getGroupLevel() & 0x37;
    }
    int xf = 0x0F | 0; // xf index
    int pos = stream.size();
    stream.writeInversShort( 0x208 );
    stream.writeInversShort( 16 );

    stream.writeInversShort( rowc );
    stream.writeInversShort( minx );
    stream.writeInversShort( maxx );
    stream.writeInversShort( row_height );
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 );
    stream.writeInversShort( grbit );
    stream.writeInversShort( xf );
    return pos;
  }

  private void write_sheet_tail()
  {
    if( sheetDrawing != null )
    {
      sheetDrawing.writeDrawing( stream );
      sheetDrawing = null;
      // reset the sd
    }
    writeXLSLinkTable();
    write_window2(); // window of cursor position

    writeRegions();
  }

  private void write_window2()
  {
    int displayed_window = 1;
    int printed_window = 0;

    int grbit = 2 // show grid line
        | printed_window << 1 | displayed_window << 2 | 4 | 1 << 4 | 1 << 5 | 1 << 7;

    if( selected_sheet )
      grbit = grbit | 1 << 9 | 1 << 10;

    stream.writeInversShort( 0x23E ); // window

    stream.writeInversShort( 18 ); // always 0x12

    stream.writeInversShort( grbit ); // prints window and displays window

    stream.writeInversShort( 0 ); // row index of the offset position of the
    // window must be in the range of 0-row_active
    // (minx,miny)

    stream.writeInversShort( 0 ); // col index of the offset position of the
    // window in the range of 0-col_active

    int color_index = 0x40; // system color

    stream.writeInverseInt( color_index ); // color of the grid line

    stream.writeInversShort( 1 ); // bounds of page break view

    stream.writeInversShort( 0 ); // "paged" page break view

    stream.writeInverseInt( 0 ); // reserved

  }

  private void writeExtraBits1()
  {
    stream.writeInversShort( 0x200 ); // dimensions
    stream.writeInversShort( 14 ); // size
    stream.writeInversShort( 0 ); // first row
    stream.writeInversShort( 0 );
    stream.writeInversShort( 1 ); // last row + 1
    stream.writeInversShort( 0 );
    stream.writeInversShort( 0 ); // first column
    stream.writeInversShort( 1 ); // last column + 1
    stream.writeInversShort( 0 ); // reserved
  }

  void initColumnInfo()
  {
    write_col_infos();

    writeExtraBits1();
  }

  private void addRegion( int[] r )
  {
    if( regions == null )
      regions = new ObjectList();
    regions.addElement( r );
  }

  private void writeRegions()
  {
    if( regions == null )
      return;

    int iOfs = 0;
    int nx = regions.size();
    // Regions are split into records of at most 1024 entries; e.g. 2500 regions give records of
    // 1024, 1024 and 452.
    while( nx - iOfs > MAX_REGIONS )
    {
      this.writeRegions( iOfs, iOfs + MAX_REGIONS );
      iOfs = iOfs + MAX_REGIONS;
    }
    if( nx - iOfs > 0 )
      this.writeRegions( iOfs, nx );
  }

  private void writeRegions( int iFrom, int iTo )
  {
    // Each region takes four 2-byte words; the leading 2 bytes hold the count.
    int iDataSize = 2 + (iTo - iFrom) * 8;
    stream.writeInversShort( BiffRecords.BIFF_MERGECELLS ); // merged cells
    stream.writeInversShort( iDataSize ); // words*2 + 2

    stream.writeInversShort( (iTo - iFrom) );
    for( int i = iFrom; i < iTo; i++ )
    {
      int[] r = (int[])regions.elementAt( i );
      stream.writeInversShort( r[0] ); // start row
      stream.writeInversShort( r[0] + r[1] ); // end row
      stream.writeInversShort( r[2] ); // first column
      stream.writeInversShort( r[2] + r[3] ); // last column
    }
  }

  private void writeXLSLinkTable()
  {
    if( xlsLinks != null )
    {
      for( int i = 0; i < xlsLinks.size(); i++ )
      {
        XLSLink link = (XLSLink)xlsLinks.elementAt( i );
        link.writeContent();
      }

    }
  }

  private void addLink( String url, XLSCellContent cell )
  {
    boolean hyperlinkAbsolute = cell.isHyperlinkAbsolute();

    int r1 = cell.rowind;
    int r2 = cell.rowind + cell.row_span;
    int c1 = cell.colind;
    int c2 = cell.colind + cell.col_span;
    XLSLink link = new XLSLink( r1, r2, c1, c2 );

    link.setURLLink( hyperlinkAbsolute, false, url, null );

    if( xlsLinks == null )
    {
      xlsLinks = new ObjectList();
    }
    xlsLinks.addElement( link );

  }

  /**
   * Links Internal, URL and File 
   *
   */
  class XLSLink
  {

    private boolean isFile = false;
    private int r1;
    private int r2;
    private int c1;
    private int c2;
    private String url;
    private String description;
    private String textMark;
    private int unknown = 2;
    private boolean isLink;
    private boolean isAbsolute;
    private boolean hasDescription;
    private boolean hasTextMark;
    private boolean hasDescription_2;
    private boolean hasTargetFrame;
    private boolean isUNCPath;

    XLSLink( int r1, int r2, int c1, int c2 )
    {
      this.r1 = r1;
      this.r2 = r2;
      this.c1 = c1;
      this.c2 = c2;
    }

    void setURLLink( boolean isAbsolute, boolean isUNCPath, String url, String description )
    {
      this.description = description;
      int descrLength = this.description != null ? this.description.trim().length() : 0;

      this.isLink = true;
      this.isAbsolute = isAbsolute;
      this.hasDescription = descrLength != 0; // check empty string
      this.hasTextMark = false;
      this.hasDescription_2 = hasDescription;
      this.hasTargetFrame = false;

      this.isUNCPath = isUNCPath;
      if( this.isUNCPath && !this.isAbsolute )
      {
        BaseUtils.warning( "WARNING: UNC path  must be absolute!" );
      }
      this.url = url;
    }

    private int getOptions()
    {
      int opt = 0;
      if( isLink )
      {
        opt = 0x0001;
      }
      if( isAbsolute )
      {
        opt = opt | 0x0002;
      }
      if( hasDescription )
      {
        opt = opt | 0x0004;
      }
      if( hasTextMark )
      {
        opt = opt | 0x0008;
      }
      if( hasDescription_2 )
      {
        opt = opt | 0x0010;
      }
      if( hasTargetFrame )
      {
        opt = opt | 0x0080;
      }
      if( isUNCPath )
      {
        opt = opt | 0x0100;
      }
      return opt;
    }

    void writeContent()
    {
      int recordType = BiffRecords.BIFF_HLINK; // XL_HLINK

      int recordSize = 0;
      stream.writeInversShort( recordType );
      // The size is unknown until all parts are written, so a placeholder is written and replaced
      // at the end.
      int recordSizePos = stream.size();
      stream.writeInversShort( recordSize );
      stream.writeInversShort( r1 );
      stream.writeInversShort( r2 );
      stream.writeInversShort( c1 );
      stream.writeInversShort( c2 );
      recordSize = 8;
      // cf OOo guid bytes
      recordSize += writeBytes( GUID_STD_BYTES );

      stream.writeInverseInt( unknown );
      recordSize += 4;

      int opt = getOptions();
      stream.writeInverseInt( opt );
      recordSize += 4;

      if( hasDescription )
      {
        if( description != null )
          recordSize += writeSpecString( description, true, true );
      }
      if( hasTextMark )
      {
        if( textMark != null )
          recordSize += writeSpecString( textMark, true, true );
      }
      if( isLink )
      {
        if( isFile )
        {
          // just 16 byte guid reserved
          recordSize += writeBytes( GUID_FILE_BYTES );

        }
        else
        {
          // URL Moniker
          recordSize += writeBytes( GUID_URL_BYTES );

          if( isUNCPath )
          {
            recordSize += writeSpecString( url, true, true );

          }
          else
          {
            recordSize += writeSpecString( url, false, true );

          }
        }
      }

      //  update recordSize
      stream.replaceWord( recordSize, recordSizePos );
    }

    // writes length, charcount and data
    private int writeSpecString( String text, boolean isAnsi, boolean hasLen )
    {
      int size = 0;
      int charCount = text.length();
      // One extra character is counted for the terminating zero written below.
      if( hasLen )
      {
        charCount++;
      }
      // The length field counts chars for ANSI and bytes for wide strings, yet each character is
      // always written as 2 bytes.
      int len = isAnsi ? charCount : charCount * 2; // wide chars
      if( len > 0 )
      {
        stream.writeInverseInt( len );
        size += 4;
        for( int i = 0; i < text.length(); i++ )
        {

          stream.writeInversShort( text.charAt( i ) );
          size += 2;
        }
        if( hasLen )
        {
          stream.writeInversShort( 0 ); // 2 byte null byte term
          size += 2;
        }
      }
      return size;
    }
  }

  // serials for links
  private static final int[] GUID_STD_BYTES = new int[]
  { 0xD0, 0xC9, 0xEA, 0x79, 0xF9, 0xBA, 0xCE, 0x11, 0x8C, 0x82, 0x00, 0xAA, 0x00, 0x4B, 0xA9, 0x0B };

  private static final int[] GUID_URL_BYTES = new int[]
  { 0xE0, 0xC9, 0xEA, 0x79, 0xF9, 0xBA, 0xCE, 0x11, 0x8C, 0x82, 0x00, 0xAA, 0x00, 0x4B, 0xA9, 0x0B };

  private static final int[] GUID_FILE_BYTES = new int[]
  { 0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46 };

  int writeBytes( int[] bytes )
  {
    for( int i = 0; i < bytes.length; i++ )
    {
      stream.write( bytes[i] );
    }
    return bytes.length;
  }

  /**
   * writes an empty row with the given outline group level
   *
   */
  private int writeEmptyRowWithGroupLevel( int row, int groupLevel )
  {

    if( !doc.xlsrenderer.writeOutlines )
    {
      throw new RuntimeException( "no outlines set" );
    }
    int row_height = DEF_ROW_HEIGHT;
    // Adds the group level into the low bits of the option word, which already has 0x100 set.
    int grbit = 0x100 + groupLevel;
    int xf = 0x0F | 0; // xf index
    int pos = stream.size();
    {
      stream.writeInversShort( 0x208 );
      stream.writeInversShort( 16 );

      stream.writeInversShort( row );
      stream.writeInversShort( minx );
      stream.writeInversShort( maxx );
      stream.writeInversShort( row_height );
      stream.writeInversShort( 0 );
      stream.writeInversShort( 0 );
      stream.writeInversShort( grbit );
      stream.writeInversShort( xf );

    }
    return pos;
  }

  private void writeMargins()
  {
    try
    {
      ReportProperties prop = doc.xlsrenderer.getEngine().getReportProperties();
      writeMargin( BiffRecords.BIFF_LEFT_MARGIN, prop.getMarginLeft() );
      writeMargin( BiffRecords.BIFF_RIGHT_MARGIN, prop.getMarginRight() );
      writeMargin( BiffRecords.BIFF_TOP_MARGIN, prop.getMarginTop() );
      writeMargin( BiffRecords.BIFF_BOTTOM_MARGIN, prop.getMarginBottom() );
    }
    catch( Throwable t )
    {
      BaseUtils.error( "excel export : page margins can't be set " + t.getMessage() );
    }
  }

  private void writeMargin( int recordType, int margin )
  {
    stream.writeInversShort( recordType );
    stream.writeInversShort( 8 );
    // Margins arrive in twips; 1440 twips make an inch, so 720 becomes 0.5.
    stream.writeInverseDouble( margin / 1440.0 ); // twips to inches
  }

  private void resetBlockCells()
  {
    if( blockCells == null )
    {
      initBlockCells();
      return;
    }
    for( int i = 0; i < ROW_BLOCK_MAX_LEN; i++ )
    {
      for( int j = 0; j < ROW_MAX_LEN; j++ )
      {
        blockCells[i][j].reset();
      }
    }

  }

  XLSSheetDrawing getSheetDrawing()
  {
    return this.sheetDrawing;
  }

  private void indexPictureCell( int st_idx, int x1, int x2, int y1, int y2, int yoff1, int yoff2, int xoff1,
                                   int xoff2 )
  {
    if( sheetDrawing != null )
    {
      sheetDrawing.setPosition( st_idx, x1, x2, y1, y2, yoff1, yoff2, xoff1, xoff2 );
    }
    else
    {
      // this is the case, when the picture content is not intended to be drawed
      // on this sheet, means not index should be set.
      // It is just an optimized holding of the simple images
      throw new RuntimeException( "drawing not defined" );
    }
  }

  void setSheetDrawing( XLSSheetDrawing dwg )
  {
    sheetDrawing = dwg;
  }

  void setCurrentBlockSize(int size)
  {
    blockRows_size = size;

  }
  void setTotaRowCount( int size )
  {
    current_rowCount = size;
  }

}
