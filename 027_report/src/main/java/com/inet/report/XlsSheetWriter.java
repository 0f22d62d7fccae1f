/*
 * Builds one worksheet of a binary Excel (BIFF) workbook in its own ByteWriter, then copies it
 * into the workbook stream behind a BOF and an INDEX record. The constructor writes fixed
 * sheet-header records at once. writeRows stages report rows in a reusable 32x256 cell grid and
 * flushes each 32-row span as row records, cell records and a DBCELL record, remembering each
 * DBCELL position. finish appends column info and dimensions. write2 then writes the INDEX from
 * the remembered positions, appends link, option and range records, patches the last column, ends
 * the sheet with EOF and copies it out a single time.
 */
package com.inet.report;

import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;
import java.io.Serializable;

/**
 * Serializable, but the cell grid is transient and is rebuilt lazily by initCells or resetCells.
 */
public final class XlsSheetWriter implements Serializable {
    /**
     * Sheet row number of the first real row record, -1 until one is flushed; write2 puts it into
     * the INDEX record, and an empty flush returns early while it is still -1.
     */
    private int firstRowPos = -1;
    /**
     * Position in output of each DBCELL record, one Integer per flushed block; write2 shifts them
     * into stream offsets.
     */
    private ObjectList rowOffsets;
    private int rowCount;
    /**
     * 65536 rows for BIFF8 and later, 16384 before; writeRows refuses rows past it.
     */
    private int maxRows;
    private int maxColumn = -1;
    /**
     * Sheet rows covered by flushed blocks; each flush adds 32 whatever the block held.
     */
    private int rowsWritten = 0;
    private boolean biff8 = false;
    private int defaultColWidth = 8;
    private boolean firstSheet = false;
    private ReportDocument context;
    /**
     * Sheet bytes in order: header, row blocks, then the records added by finish and write2;
     * write2 copies it into the workbook stream.
     */
    private ByteWriter output;
    String sheetName;
    /**
     * Position of the default column width record inside output, used for the first INDEX slot.
     */
    private int headerEnd;
    /**
     * [0] is the start of the block's first row record, [1] the position just after it;
     * writeDbCell measures its offsets from these.
     */
    private int[] blockPositions = new int[2];
    /**
     * Start position of each stored row's cell records in the current block.
     */
    private int[] rowBlockOffsets = new int[32];
    /**
     * rowsInBlock counts sheet rows used in the pending block, skipped blank rows included, while
     * blockRow counts rows actually stored in rowCells.
     */
    private int rowsInBlock = 0;
    private int blockRow = 0;
    /**
     * Reusable grid of 32 rows by 256 cells; being transient, it is null after deserialization
     * until initCells runs.
     */
    private transient ExcelCell[][] rowCells;
    /**
     * Number of cells copied into each stored row of rowCells.
     */
    private int[] cellCountPerRow = new int[32];
    /**
     * int[4] range entries collected while flushing, written later by writeRowBlocks.
     */
    private ObjectList blockList;
    private ObjectList links;
    /**
     * Position of the last-column field of the COLINFO record from writeFormats; stays 0 until
     * finish has run.
     */
    private int hyperlinkPos;
    int outlineLevel;
    /**
     * Set by write2 so the sheet is copied out only once.
     */
    private boolean closed;

    /**
     * The header is written at construction, so row blocks always follow it and headerEnd is known
     * before any row arrives.
     */
    XlsSheetWriter( ReportDocument context, String name , int index ) {
        rowOffsets = new ObjectList();
        this.context = context;
        sheetName = name;
        if( context.biffVersion >= 8 ) {
            maxRows = 65536;
            biff8 = true;
        } else {
            maxRows = 16384;
        }
        if( index == 0 ) firstSheet = true;
        output = new ByteWriter();
        headerEnd = writeHeader();
    }

    /**
     * Creates all 8192 cells once and reuses them for every block; a second call does nothing.
     */
    private void initCells() {
        if( rowCells != null ) return;
        rowCells = new ExcelCell[32][256];
        for( int i = 0; i < 32; i++ ) {
            for( int j = 0; j < 256; j++ ) {
                rowCells[i][j] = new ExcelCell();
            }
        }
    }

    /**
     * Returns the number of bytes added to the given stream, or 0 when already closed. The pending
     * block is flushed first so its DBCELL position is in rowOffsets before blocks is counted.
     */
    final int write2( ByteWriter output ) {
        if( closed ) return 0;
        int p = output.size();
        initCells();
        flushBlock( blockRow );
        // The row count comes from the whole export's row list and is capped at maxRows with a
        // warning.
        rowCount = context.exportData.rowList.size();
        int blocks = rowOffsets.size();
        if( rowCount > maxRows ) {
            ReportLog.warning( "maxy > maxrows" );
            rowCount = maxRows;
        }
        context.writeBof( output, 2 );
        output.writeShort( 0x20b ); // INDEX
        if( biff8 == true ) {
            // Body length is 4 reserved, 4 first row, 4 row count, 4 for the header slot and 4 per
            // block, so 16 + 4*blocks; without BIFF8 the row fields take 2 bytes each, giving 12 +
            // 4*blocks.
            output.writeShort( 16 + blocks * 4 );
            output.writeInt( 0 );
            output.writeInt( firstRowPos );
            output.writeInt( rowCount );
        } else {
            output.writeShort( 12 + blocks * 4 );
            output.writeInt( 0 );
            output.writeShort( firstRowPos );
            output.writeShort( rowCount );
        }
        // offs is where this.output will start in the stream once the remaining blocks+1 offsets
        // are written, so adding it turns sheet-buffer positions into stream positions. Example:
        // size 100 and two blocks give offs = 112, and a DBCELL at sheet position 500 is written
        // as 612.
        int offs = output.size() + 4 * ( blocks + 1 );
        output.writeInt( headerEnd + offs );
        for( int i = 0; i < blocks; i++ ) {
            output.writeInt( ( (Integer)rowOffsets.get( i ) ).intValue() + offs );
        }
        // These records land after the row blocks, so the offsets just written stay valid.
        writeIndexRecords();
        int ini;
        // Runs only when finish set hyperlinkPos and a first column is known; the last column
        // becomes getLastColumn, raised to the first column if smaller.
        if( ( ini = context.exportData.getFirstColumn() ) != -1 && hyperlinkPos != 0 ) {
            int end;
            if( ( end = context.exportData.getLastColumn() ) < ini ) end = ini;
            // patch the last column of the column info record written in writeFormats
            this.output.writeShortAt( end, hyperlinkPos );
        }
        ReportDocument.writeEof( this.output );
        this.output.writeTo( output );
        closed = true;
        return output.size() - p;
    }

    /**
     * Writes rows (from start to start+rowCount) to the excel document.
     * 
     * @param rows  List of rows
     * @param start Index of row where code should start writing
     * @param rowCount  Number of rows to write
     * @return true, on success
     */
    final boolean writeRows( ObjectList rows, int start, int rowCount ) {
        // When the range runs past the list, rowCount shrinks to what remains; a start beyond the
        // list ends the call with false.
        if( start + rowCount > rows.size() ) {
            ReportLog.warning( "xls: start row=" + start + "; row count=" + rowCount + "; size=" + rows.size() );
            if( ( rowCount = rows.size() - start ) < 0 ) return false;
        }
        // Counts rows already flushed, rows pending in the block and the new rows against the
        // sheet's row limit. When the limit would be passed, nothing is written and the caller moves on
        // to a new sheet.
        if( rowsWritten + rowsInBlock + rowCount > maxRows ) {
            ReportLog
                    .info( "xls: current sheet has already max rows (" + maxRows + "); additional data will be written in the new sheet" );
            return false;
        }
        initCells();
        int ind = 0;
        // Each row head carries indent, the blank sheet rows before it. If they do not fit in the
        // block, indent drops by the free space, the block is flushed with this row passed on for
        // outline filling, and the same row is retried. Example: rowsInBlock 30 and indent 5 give
        // empty 2, indent 3, a flush, then the row sits at block row 3.
        while( ind < rowCount ) {
            int empty;
            if( ( empty = 32 - rowsInBlock ) <= 0 ) {
                flushBlock( blockRow );
                continue;
            }
            ExcelCell row;
            if( ( row = (ExcelCell)rows.get( ind + start ) ).indent >= empty ) {
                row.indent -= empty;
                flushBlockRows( blockRow, row );
                // After such a flush the skipped rows still ahead must stay within 65536 rows, or
                // the call ends with false.
                if( rowsWritten + row.indent > 65536 ) return false;
                continue;
            }
            rowsInBlock += row.indent;
            int c = 0;
            // Walks the row's cell chain; cells with rowIndex 256 or more are skipped, and past
            // 256 copied cells the rest are dropped with a warning.
            while( row != null ) {
                if( row.rowIndex < 256 ) {
                    if( c >= 256 ) {
                        ReportLog.warning( "c>=ROW_MAX_LEN: " + c );
                        break;
                    }
                    rowCells[blockRow][c].copyFrom( row );
                    rowCells[blockRow][c].markDirty();
                    c++;
                    // Both bounds follow copied slot counts, so after any copy minColumn is 0 and
                    // maxColumn the largest c in the block; row records write them.
                    if( minColumn == -1 || c - 1 < minColumn ) minColumn = c - 1;
                    if( maxColumn == -1 || c > maxColumn ) maxColumn = c;
                }
                row = row.nextCell;
            }
            cellCountPerRow[blockRow] = c;
            blockRow++;
            rowsInBlock++;
            // A block whose 32 sheet rows are all used is flushed straight away.
            if( rowsInBlock == 32 ) flushBlock( blockRow );
            ind++;
        }
        return true;
    }

    /**
     * Smallest copied slot in the pending block, -1 when empty; reset after each flush.
     */
    private int minColumn = -1;

    /**
     * Passes no pending row, so no fill rows follow the stored rows.
     */
    private void flushBlock( int rows ) {
        flushBlockRows( rows, null );
    }

    /**
     * Writes the pending block: row records, then each stored row's cells, then a DBCELL. rows is
     * the count of stored rows and cell the row that did not fit, whose outline level drives fill
     * rows. rowsWritten grows by 32 first, so rowIndex runs from the block's first sheet row and
     * each stored head gets its sheet row in colIndex.
     */
    private void flushBlockRows( int rows, ExcelCell cell ) {
        int rowIndex = rowsWritten;
        rowsWritten += 32;
        // With no stored rows nothing is written before the first real row, not even a DBCELL;
        // later, with grouping on and a pending row above level 0, all 32 rows become outline rows
        // at that level.
        if( rows == 0 ) {
            if( firstRowPos == -1 ) return;
            if( context.exportData.outlinesEnabled && context.exportData.groupRows ) {
                if( cell != null && ( outlineLevel = cell.getOutlineLevel() ) > 0 ) {
                    blockPositions[0] = writeRowOutline( rowIndex, outlineLevel );
                    blockPositions[1] = output.size();
                    rowIndex++;
                    for( int col = 1; col < 32; col++ ) {
                        writeRowOutline( rowIndex, outlineLevel );
                        rowIndex++;
                    }
                }
            }
        } else {
            ExcelCell last = rowCells[0][0];
            // With grouping, blank rows before a stored row become outline row records when both
            // indent and level are above 0; otherwise they only advance the numbering.
            // blockPositions points at the block's first record, outline or real.
            if( context.exportData.outlinesEnabled && context.exportData.groupRows ) {
                outlineLevel = last.getOutlineLevel();
                if( last.indent > 0 && outlineLevel > 0 ) {
                    blockPositions[0] = writeRowOutline( rowIndex, outlineLevel );
                    blockPositions[1] = output.size();
                    rowIndex++;
                    for( int col = 1; col < last.indent; col++ ) {
                        writeRowOutline( rowIndex, outlineLevel );
                        rowIndex++;
                    }
                    // firstRowPos takes the first real row, after any leading outline rows.
                    if( firstRowPos == -1 ) firstRowPos = rowIndex;
                    last.colIndex = rowIndex;
                    writeRowRecord( last );
                    rowIndex++;
                } else {
                    rowIndex += last.indent;
                    if( firstRowPos == -1 ) firstRowPos = rowIndex;
                    last.colIndex = rowIndex;
                    blockPositions[0] = writeRowRecord( last );
                    blockPositions[1] = output.size();
                    rowIndex++;
                }
                for( int i = 1; i < rows; i++ ) {
                    last = rowCells[i][0];
                    outlineLevel = last.getOutlineLevel();
                    // A stored head that is not active stops the export with a RuntimeException.
                    if( !last.isActive() ) throw new RuntimeException( "active flag not set" );
                    if( last.indent > 0 && outlineLevel > 0 ) {
                        for( int j = 0; j < last.indent; j++ ) {
                            writeRowOutline( rowIndex, outlineLevel );
                            rowIndex++;
                        }
                        last.colIndex = rowIndex;
                        writeRowRecord( last );
                        rowIndex++;
                    } else {
                        rowIndex += last.indent;
                        last.colIndex = rowIndex;
                        writeRowRecord( last );
                        rowIndex++;
                    }
                }
                // With fillGroupRows and a pending row above level 0, the rest of the span up to
                // rowsWritten is filled with outline rows; a block starting at 64 whose rows end
                // at 90 gets rows 90 to 95.
                if( context.exportData.fillGroupRows && cell != null && ( outlineLevel = cell.getOutlineLevel() ) > 0 ) {
                    while( rowIndex < rowsWritten ) {
                        writeRowOutline( rowIndex, outlineLevel );
                        rowIndex++;
                    }
                }
            } else {
                // Without grouping, skipped rows only advance the row number.
                rowIndex += last.indent;
                if( firstRowPos == -1 ) firstRowPos = rowIndex;
                last.colIndex = rowIndex;
                blockPositions[0] = writeRowRecord( last );
                blockPositions[1] = output.size();
                rowIndex++;
                for( int i = 1; i < rows; i++ ) {
                    last = rowCells[i][0];
                    rowIndex += last.indent;
                    last.colIndex = rowIndex;
                    writeRowRecord( last );
                    rowIndex++;
                }
            }
            // Cell records follow all row records of the block, and each row's start is kept for
            // the DBCELL. Later cells take the head's colIndex, so every cell of a row carries the
            // same sheet row.
            for( int i = 0; i < rows; i++ ) {
                rowBlockOffsets[i] = output.size();
                int first = 0;
                for( int c = 0; c < cellCountPerRow[i]; c++ ) {
                    ExcelCell r = rowCells[i][c];
                    if( c == 0 ) {
                        first = r.colIndex;
                    } else {
                        r.colIndex = first;
                    }
                    if( r.isActive() ) {
                        r.writeTo( output );
                        String u;
                        if( ( u = r.getLink() ) != null && u.length() != 0 ) addLink( u, r );
                        // Visible cells with borderStyle or lastRow above 0 add an entry {row,
                        // lastRow, rowIndex, borderStyle} that writeRowRange turns into first/last
                        // pairs.
                        if( r.visible == true && ( r.borderStyle > 0 || r.lastRow > 0 ) ) {
                            int[] bdr = new int[4];
                            bdr[0] = first;
                            bdr[1] = r.lastRow;
                            bdr[2] = r.rowIndex;
                            bdr[3] = r.borderStyle;
                            addBlockEntry( bdr );
                        }
                    }
                }
            }
        }
        // The DBCELL position is saved before it is written; then counters, cells and column
        // bounds are reset for the next block.
        int o = output.size();
        rowOffsets.add( new Integer( o ) );
        writeDbCell( rows );
        rowsInBlock = 0;
        blockRow = 0;
        resetCells();
        minColumn = -1;
        maxColumn = -1;
    }

    /**
     * Body is a 4-byte back offset to the block's first row record, then a 2-byte offset per
     * stored row: row 0's cells relative to the end of the first row record, each later row
     * relative to the previous row's cells. Example: first row record 1000 to 1020, cells at 1320
     * and 1400, DBCELL at 1500 gives 500, 300, 80.
     */
    private void writeDbCell( int rows ) {
        int p = output.size();
        output.writeShort( 215 ); // DBCELL_ID
        output.writeShort( 4 + rows * 2 );
        // An empty block gets a zero back offset and no row offsets.
        if( rows == 0 ) {
            output.writeInt( 0 );
            return;
        }
        output.writeInt( p - blockPositions[0] );
        for( int i = 0; i < rows; i++ ) {
            int offset;
            if( i == 0 ) {
                offset = rowBlockOffsets[0] - blockPositions[1];
            } else {
                offset = rowBlockOffsets[i] - rowBlockOffsets[i - 1];
            }
            output.writeShort( offset );
        }
    }

    /**
     * Writes fixed records, each a 2-byte id, a 2-byte body length and the body, then the settings
     * below. Returns the start of the default column width record for the first INDEX slot.
     */
    private int writeHeader() {
        output.writeShort( 13 );
        output.writeShort( 2 );
        output.writeShort( 1 );
        output.writeShort( 12 );
        output.writeShort( 2 );
        output.writeShort( 100 );
        output.writeShort( 15 );
        output.writeShort( 2 );
        output.writeShort( 1 );
        output.writeShort( 17 );
        output.writeShort( 2 );
        output.writeShort( 0 );
        output.writeShort( 16 );
        output.writeShort( 8 );
        output.writeInt( -755914244 );
        output.writeInt( 1062232653 );
        output.writeShort( 95 );
        output.writeShort( 2 );
        output.writeShort( 1 );
        output.writeShort( 42 ); // PRINTHEADERS_ID
        output.writeShort( 2 );
        output.writeShort( 0 );
        output.writeShort( 43 ); // PRINTGRIDLINES_ID
        output.writeShort( 2 );
        output.writeShort( 0 );
        output.writeShort( 130 );
        output.writeShort( 2 );
        output.writeShort( 1 );
        writeRowDefaults();
        writeCalcSettings();
        writeWindowSettings();
        output.writeShort( 20 ); // HEADER_ID
        output.writeShort( 0 );
        output.writeShort( 21 ); // FOOTER_ID
        output.writeShort( 0 );
        ReportDocument.writeShortRecord( output, 131, 0 );
        ReportDocument.writeShortRecord( output, 132, 0 );
        writeMargins(); // LEFTMARGIN_ID + RIGHTMARGIN_ID + TOPMARGIN_ID +
                        // BOTTOMMARGIN_ID;
        writePageSetup(); // PAGESETUP_ID
        int pos = output.size();
        writeDefaultColWidth(); // DEFAULTCOLWIDTH_ID
        return pos;
    }

    /**
     * Writes a COLINFO for each column with a set width (-1 means none), then, when a first column
     * is known, one from it to last column 0 with the export's default width. hyperlinkPos points
     * 10 bytes before that record's end, at its last-column field, which write2 patches.
     */
    private void writeFormats() {
        for( int i = 0; i < context.exportData.columnWidths.length; i++ ) {
            int w;
            if( ( w = context.exportData.columnWidths[i] ) != -1 ) {
                writeColInfo( i, i, w );
            }
        }
        int ic;
        if( ( ic = context.exportData.getFirstColumn() ) != -1 ) {
            writeColInfo( ic, 0, ExportContext.toColumnWidth( context.exportData.columnWidth ) );
            hyperlinkPos = output.size() - 10;
        }
    }

    /**
     * 16-byte record: header plus six 2-byte fields, with c and l the first and last column and w
     * the width.
     */
    private void writeColInfo( int c, int l, int w ) {
        output.writeShort( 125 ); // COLINFO_ID
        output.writeShort( 12 ); // always 12
        output.writeShort( c ); // first colId
        output.writeShort( l ); // last colId
        output.writeShort( w ); // width ( 1/256 char )
        output.writeShort( 0 ); // format
        output.writeShort( 0 ); // hidden etc
        output.writeShort( 0 );
    }

    /**
     * Flags 0x29 and the export's maximum outline level are set only with outlines enabled;
     * otherwise both are 0.
     */
    private void writeRowDefaults() {
        output.writeShort( 128 );
        output.writeShort( 8 );
        int flags = 0;
        if( context.exportData.outlinesEnabled == true ) flags = 0x29;
        int level = 0;
        if( context.exportData.outlinesEnabled == true ) {
            level = context.exportData.getMaxOutlineLevel();
        }
        output.writeShort( flags );
        output.writeShort( 0 );
        output.writeShort( level );
        output.writeShort( 0 );
    }

    private void writeCalcSettings() {
        output.writeShort( 549 );
        output.writeShort( 4 );
        output.writeShort( 0 );
        output.writeShort( 255 );
    }

    /**
     * The single option value depends only on whether outlines are enabled.
     */
    private void writeWindowSettings() {
        output.writeShort( 129 );
        output.writeShort( 2 );
        if( context.exportData.outlinesEnabled == true ) {
            output.writeShort( 1025 );
        } else {
            output.writeShort( 1217 );
        }
    }

    /**
     * Orientation comes from the report properties; if reading throws anything, orient stays 1 and
     * bit 64 is added. Paper index 256 is replaced by a lookup from paper width and height,
     * landscape when orient is 2. Example: orient 1 read fine gives option word 2, a failed read 2
     * | 64 = 66. The body is eight 2-byte fields, two 8-byte margins and the copies field, 34
     * bytes.
     */
    private void writePageSetup() {
        output.writeShort( 161 );
        output.writeShort( 34 );
        int paper = 0;
        int orient = 1;
        boolean orientSet = false;
        int pi = context.exportData.paperSize;
        try {
            ReportProperties props = context.exportData.getEngine().getReportProperties();
            orient = props.getPaperOrient();
            orientSet = true;
        } catch( Throwable ex ) {
            ReportLog.warning( "excel export : paper orientation can't be set " + ex.getMessage() );
        }
        if( pi == 256 )
            pi = ReportProperties.findPaperSizeIndex( context.exportData.getPaperWidth(), context.exportData.getPaperHeight(),
                    orient == 2 );
        int notprint = 0;
        int od = 0;
        if( orient == 1 ) od = 2;
        if( orientSet == false ) notprint = 64;
        output.writeShort( pi );
        output.writeShort( 100 ); // 100 scaling factor
        output.writeShort( 1 ); // start page number (1-based)
        output.writeShort( 0 ); // fit width
        output.writeShort( 0 ); // fit height
        output.writeShort( paper | od | notprint );
        output.writeShort( 600 );
        output.writeShort( 600 );
        output.writeLong( 0 ); // header margin
        output.writeLong( 0 ); // footer margin
        output.writeShort( 1 ); // copies
    }

    private void writeDefaultColWidth() {
        output.writeShort( 85 );
        output.writeShort( 2 );
        output.writeShort( defaultColWidth ); // default width 8 characters
    }

    /**
     * Writes a row record for the sheet row in colIndex and returns its start. Locked rows take
     * flags 320 and height column minus row, falling back to 255 when negative; with outlines on,
     * the level masked by 0x37 is added to flags.
     */
    private int writeRowRecord( ExcelCell row ) {
        int ri = row.colIndex;
        int height = 255;
        int flags = 0x100;
        if( row.locked ) {
            flags = 320;
            if( ( height = row.column - row.row ) < 0 ) {
                height = 255;
                if( ReportLog.isDebug() ) ReportLog.debug( (Object)( "\nXLS Export row_height<0 :" + height ) );
            }
        }
        if( context.exportData.outlinesEnabled == true ) flags |= ( row.getOutlineLevel() & 0x37 );
        int p = output.size();
        output.writeShort( 520 );
        output.writeShort( 16 );
        output.writeShort( ri );
        output.writeShort( minColumn );
        output.writeShort( maxColumn );
        output.writeShort( height );
        output.writeShort( 0 );
        output.writeShort( 0 );
        output.writeShort( flags );
        output.writeShort( 15 );
        return p;
    }

    /**
     * Order in the sheet: link records, the option record, then range records.
     */
    private void writeIndexRecords() {
        writeLinks(); // links first ..
        writeWsBool();
        writeRowBlocks();
    }

    /**
     * The option word is 1718 for the first sheet and 182 otherwise; BIFF8 adds 8 more bytes,
     * making the body 18 instead of 10.
     */
    private void writeWsBool() {
        int b8 = 0;
        int o = 182;
        if( firstSheet ) o = 1718;
        output.writeShort( 574 );
        if( biff8 == false ) {
            output.writeShort( 10 );
            output.writeShort( o );
            output.writeShort( 0 );
            output.writeShort( 0 );
            output.writeInt( 64 );
        } else {
            output.writeShort( 18 );
            output.writeShort( o );
            output.writeShort( 0 );
            output.writeShort( 0 );
            output.writeInt( 64 );
            output.writeShort( 1 );
            output.writeShort( 0 );
            output.writeInt( 0 );
        }
    }

    /**
     * Fixed dimensions record with a 14-byte body; its values do not depend on the rows written.
     */
    private void writeDimensions() {
        output.writeShort( 512 );
        output.writeShort( 14 );
        output.writeShort( 0 );
        output.writeShort( 0 );
        output.writeShort( 1 );
        output.writeShort( 0 );
        output.writeShort( 0 );
        output.writeShort( 1 );
        output.writeShort( 0 );
    }

    /**
     * Appends after the rows written so far; it must run before write2 for the last-column patch
     * to happen.
     */
    final void finish() {
        writeFormats();
        writeDimensions();
    }

    private void addBlockEntry( int[] bdr ) {
        if( blockList == null ) blockList = new ObjectList();
        blockList.add( bdr );
    }

    /**
     * Splits entries into records of at most 1024: 2500 entries give ranges 0-1024, 1024-2048 and
     * 2048-2500, exactly 1024 give one record.
     */
    private void writeRowBlocks() {
        if( blockList == null ) return;
        int ln = blockList.size();
        int i = 0;
        while( ln - i > 1024 ) {
            writeRowRange( i, i + 1024 );
            i += 1024;
        }
        if( ln - i > 0 ) writeRowRange( i, ln );
    }

    /**
     * Body is a 2-byte count and 8 bytes per entry, written as b0, b0+b1, b2, b2+b3; {10, 2, 3, 1}
     * becomes 10, 12, 3, 4.
     */
    private void writeRowRange( int start, int end ) {
        int ln = end - start;
        int len = 2 + ln * 8;
        output.writeShort( 229 );
        output.writeShort( len );
        output.writeShort( ln ); // .. length
        for( int i = start; i < end; i++ ) {
            int[] b = (int[])blockList.get( i );
            output.writeShort( b[0] );
            output.writeShort( b[0] + b[1] );
            output.writeShort( b[2] );
            output.writeShort( b[2] + b[3] );
        }
    }

    /**
     * Writes each collected link in the order addLink added it.
     */
    private void writeLinks() {
        if( links != null ) {
            for( int i = 0; i < links.size(); i++ ) {
                XLSLink link = (XLSLink)links.get( i );
                link.write3(); // H/LINK_ID
            }
        }
    }

    /**
     * The range runs from colIndex to colIndex+lastRow and from rowIndex to rowIndex+borderStyle;
     * write3 writes the four bounds in the order passed to the constructor. Types 1 to 4 and 100
     * become file links, absolute only for 1, and 101 a URL link; any other type is logged and no
     * link is kept.
     */
    private void addLink( String u, ExcelCell cell ) {
        int t = cell.getLinkType();
        int ll = cell.colIndex;
        int ul = cell.colIndex + cell.lastRow;
        int lc = cell.rowIndex;
        int uc = cell.rowIndex + cell.borderStyle;
        XLSLink link = new XLSLink( ll, ul, lc, uc );
        switch( t ) {
            case 1:
                link.setFileLink( true, false, u, null );
                break; //absolut
            case 2:
            case 3:
            case 4:
                link.setFileLink( false, false, u, null );
                break; // relative
            case 100: // bmk
                link.setFileLink( false, false, u, null );
                break;
            case 101: // url
                link.setUrlLink( u, null );
                break;
            default:
                ReportLog.error( (Object)( "excel export: this option is not implemented; link type=" + t ) );
                return;
        }
        if( links == null ) links = new ObjectList();
        links.add( link );
    }

    /**
     * If reading properties throws anything, it is logged, and margins written before the failure
     * stay in the output.
     */
    private void writeMargins() {
        try {
            ReportProperties props = context.exportData.getEngine().getReportProperties();
            writeMargin( 38, props.getMarginLeft() );
            writeMargin( 39, props.getMarginRight() );
            writeMargin( 40, props.getMarginTop() );
            writeMargin( 41, props.getMarginBottom() );
        } catch( Throwable ex ) {
            ReportLog.warning( "excel export : page margins can't be set " + ex.getMessage() );
        }
    }

    /**
     * The margin is divided by 1440 and stored as an 8-byte double; 720 becomes 0.5.
     */
    private void writeMargin( int code, int margin ) {
        output.writeShort( code );
        output.writeShort( 8 );
        output.writeDouble( (double)margin / 1440.0 );
    }

    /**
     * Writes each value with output.write and returns v.length, which write3 adds to its record
     * length.
     */
    final int writeInts( int[] v ) {
        for( int i = 0; i < v.length; i++ ) {
            output.write( v[i] );
        }
        return v.length;
    }

    /**
     * Writes a row record with no content for a sheet row, height 0xff and flags 0x100 plus the
     * level, and returns its start. It throws when outlines are disabled.
     */
    private int writeRowOutline( int rows, int level ) {
        if( context.exportData.outlinesEnabled == true ) {
            int flags = 0x100 + level;
            int p = output.size();
            output.writeShort( 520 );
            output.writeShort( 16 );
            output.writeShort( rows );
            output.writeShort( minColumn );
            output.writeShort( maxColumn );
            output.writeShort( 0xff );
            output.writeShort( 0 );
            output.writeShort( 0 );
            output.writeShort( flags );
            output.writeShort( 15 );
            return p;
        }
        throw new RuntimeException( "no outlines set" );
    }

    /**
     * Marks every cell clean so the next block starts empty; a null grid, as after
     * deserialization, is built instead.
     */
    private void resetCells() {
        if( rowCells == null ) {
            initCells();
            return;
        }
        for( int i = 0; i < 32; i++ ) {
            for( int j = 0; j < 256; j++ ) {
                rowCells[i][j].markClean();
            }
        }
    }

    /**
     * One hyperlink record: the cell range, option bits set by setFileLink or setUrlLink, and the
     * strings those store.
     */
    final class XLSLink {
        int linkType;
        int firstRow;
        int firstCol;
        int lastCol;
        String fileName;
        String location;
        String target;
        String textMark;
        int opCount;
        boolean hasFile;
        boolean absolute;
        boolean hasLocation;
        boolean isUrl;
        boolean hasLocationFlag;
        boolean hasTextMark;
        boolean isUnc;
        boolean shortFile;

        /**
         * opCount starts at 2 and write3 writes it unchanged.
         */
        XLSLink( int type, int lr, int lc, int uc ) {
            shortFile = false;
            opCount = 2;
            linkType = type;
            firstRow = lr;
            firstCol = lc;
            lastCol = uc;
        }

        /**
         * Sets the bits for a file link and stores name and loc; for a link from addLink case 1,
         * flagBits then gives 1 | 2 = 3.
         */
        final void setFileLink( boolean isAbsolute, boolean isUNC, String name, String loc ) {
            int lcn = 0;
            if( location != null ) lcn = location.trim().length();
            hasFile = true;
            absolute = isAbsolute;
            hasLocation = ( lcn != 0 );
            isUrl = false;
            hasLocationFlag = hasLocation;
            hasTextMark = false;
            isUnc = isUNC;
            if( isUnc == true && absolute == false ) {
                ReportLog.info( "WARNING: UNC path  must be absolute!" );
            }
            fileName = name;
            location = loc;
        }

        /**
         * Sets the bits for a URL link and stores url as target; a link from addLink case 101 gets
         * option bits 8.
         */
        final void setUrlLink( String url, String loc ) {
            int lcn = 0;
            if( location != null ) lcn = location.trim().length();
            hasFile = false;
            absolute = false;
            hasLocation = ( lcn != 0 );
            isUrl = true;
            hasLocationFlag = hasLocation;
            hasTextMark = false;
            isUnc = false;
            if( isUnc == true && absolute == false ) ReportLog.info( "WARNING: UNC path  must be absolute!" );
            target = url;
            location = loc;
        }

        private int flagBits() {
            int flags = 0;
            if( hasFile == true ) flags = 1;
            if( absolute == true ) flags |= 0x02;
            if( hasLocation == true ) flags |= 0x04;
            if( isUrl == true ) flags |= 0x08;
            if( hasLocationFlag == true ) flags |= 0x10;
            if( hasTextMark == true ) flags |= 0x80;
            if( isUnc == true ) flags |= 0x100;
            return flags;
        }

        /**
         * The record length is written as 0 and patched at the end. len starts at 32: 8 bytes of
         * range, 16 for the id array, 4 for opCount and 4 for flags; each string or id block after
         * adds its size.
         */
        final void write3() {
            output.writeShort( 440 );
            int p = output.size();
            output.writeShort( 0 );
            output.writeShort( linkType );
            output.writeShort( firstRow );
            output.writeShort( firstCol );
            output.writeShort( lastCol );
            writeInts( urlMonikerClsid );
            output.writeInt( opCount );
            int flags = flagBits();
            output.writeInt( flags );
            int len = 32;
            if( hasLocation == true ) len += writeString( location, true, true );
            if( hasTextMark == true ) len += writeString( textMark, true, true );
            if( isUrl == true ) len += writeString( target, true, true );
            if( hasFile == true ) {
                if( shortFile == true ) {
                    len += writeInts( fileLinkClsid );
                } else {
                    len += writeInts( fileMonikerClsid );
                    // UNC names are written with compressed true and others with false, which
                    // changes only the length prefix.
                    if( isUnc == true )
                        len += writeString( fileName, true, true );
                    else
                        len += writeString( fileName, false, true );
                }
            }
            // patch the record length written as 0 above
            output.writeShortAt( len, p );
        }

        /**
         * Writes a 4-byte length, then each char as 2 bytes, plus a 2-byte zero when
         * nullTerminated. The prefix counts chars when compressed and twice that otherwise, while
         * the return is the bytes written: "ab" null-terminated writes prefix 3 or 6 and returns
         * 10. An empty string without terminator writes nothing and returns 0.
         */
        private int writeString( String s, boolean compressed, boolean nullTerminated ) {
            int ln = 0;
            int cnt = s.length();
            if( nullTerminated ) cnt++;
            if( compressed ) {
                ln = cnt;
            } else {
                ln = cnt * 2;
            }
            if( ln > 0 ) {
                output.writeInt( ln );
                ln = 4;
                for( int i = 0; i < s.length(); i++ ) {
                    output.writeShort( s.charAt( i ) );
                    ln += 2;
                }
                if( nullTerminated ) {
                    output.writeShort( 0 );
                    ln += 2;
                }
            }
            return ln;
        }

        private final int fileMonikerClsid[] = { 0xE0, 0xC9, 0xEA, 0x79, 0xF9, 0xBA, 0xCE, 0x11, 0x8C, 0x82,
                0x00, 0xAA, 0x00, 0x4B, 0xA9, 0x0B };
        private final int fileLinkClsid[] = { 0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC0, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x46 };
        /**
         * Sixteen fixed values written by write3 into every link record right after the cell
         * range.
         */
        private final int[] urlMonikerClsid = { 0xD0, 0xC9, 0xEA, 0x79, 0xF9, 0xBA, 0xCE, 0x11, 0x8C, 0x82, 0x00,
                0xAA, 0x00, 0x4B, 0xA9, 0x0B };
    }
}
