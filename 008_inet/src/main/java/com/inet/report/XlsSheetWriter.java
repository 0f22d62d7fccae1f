package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;

/**
 * Excel Worksheet Exporter
 */
public class XlsSheetWriter implements Serializable {
    /**
     * Row in sheet, where first data are written.
     */
    private int               firstDataRow  = -1;
    /**
     * Row count written into saved document.
     */
    private int               rowCount;
    /**
     * Maximal count of rows to be written in sheet.
     */
    private int               maxRows;
    private int               minColumn     = -1;   // -1 means: unknown value
    /**
     * The column index of the last cell of this block +1. -1 means: unknown
     * value
     */
    private int               maxColumn     = -1;
    private int               rowOffset     = 0;    // sheet row index of next block
    // of 32 rows
    private int               defaultColWidth = 8;  // default col width in chars
    private boolean            selected      = false; // true if active sheet
    private PdfBuffer            buffer;
    private ObjectList            rowOffsets     = new ObjectList(); //buffer offsets
                                                                         // after each
                                                                         // block of rows
                                                                         // as Integer
                                                                         // objects
    private int               startOffset; //beginning

    private int[]             rowBlockOffsets = new int[2]; // scratch pad
    private int[]             blockOffsets   = new int[32]; // scratch pad
    private int               blockRowCount = 0; //count of rows stored in cells
                                                    // array
                                                    //but not written to exporter
                                                    //yet
    private int               blockRow      = 0; //row index in cells array where
                                                    //to write next
    transient private FormatOutput[] cells[];

    private int[] cellCounts = new int[32]; //count of columns in
    //each saved row
    private ObjectList mergedRanges; //range of merged cells of form int[ 4]
    private ObjectList links; //links list
    private ShapeBlock drawing; //drawing object written to the sheet
    private XlsWorkbook exporter;
    String sheetName; //name of sheet

    //internal fields for outlines

    private int               outlineLevel;

    /**
     * Constructor
     * 
     * @param exporter
     *            exporter
     * @param sheetname
     *            sheet name
     * @param sheetnumber
     *            global sheet number
     */
    XlsSheetWriter( XlsWorkbook exporter, String sheetname, int sheetnumber )
    {
        this.exporter = exporter;
        sheetName = sheetname;
        maxRows = 65536;
        // Only sheet 0 is selected, which sets the selected and active bits in WINDOW2.
        if( sheetnumber == 0 )
            selected = true;
        buffer = new PdfBuffer();
        // buffer holds the sheet body without BOF, which writeSheet writes to the target first.
        // startOffset is the offset of the default column width record in buffer, needed by INDEX.
        startOffset = writeHeader();
    }
    
    private void ensureCells(){
        if(cells!=null){
            return;
        }
        // 32 rows per block and 256 columns per row. Built lazily, and built again after
        // deserialization because cells is transient.
        cells = new FormatOutput[ 32][ 256];
        for( int i = 0; i < cells.length; i++ ){
            for( int j = 0; j < cells[ i].length; j++ ){
                cells[ i][ j] = new FormatOutput();
            }
        }
    }

    /**
     * Writes whole sheet data to saved file.
     * 
     * @param buf
     *            stream to save
     * @return count of written bytes
     */
    /*package*/int writeSheet( PdfBuffer buf )
    {
        // A sheet is written once; later calls write nothing and return 0.
        if( written )
            return 0;
        int posit = buf.getPosition(); // initial position
        ensureCells();
        // Flushes the partly filled last block so its rows and DBCELL are in buffer before INDEX
        // lists the offsets.
        flushRows(blockRow);
        rowCount = exporter.owner.getRows().size();
        int rowCount2 = rowOffsets.size();
        // The INDEX last row is capped at 65536.
        if( rowCount > maxRows ){
            BaseUtils.logError( "maxy > maxrows" );
            rowCount = maxRows;
        }
        exporter.writeBof( buf, 2 );
        buf.writeShort( 523 ); //INDEX
        // 16 bytes cover the reserved int, first row, last row and the default column width
        // offset; each DBCELL adds 4.
        buf.writeShort(16+4*rowCount2);//record length 16 bytes header + offset values
        buf.writeInt(0);
        buf.writeInt(firstDataRow);//first row
        buf.writeInt(rowCount);//last row
        // The sheet body in buffer goes right after this INDEX record, that is after the default
        // width offset and rowCount2 DBCELL offsets still to come (4 bytes each). delta is
        // therefore where buffer offset 0 lands in buf, and adding it turns buffer-relative
        // offsets into absolute ones. E.g. position 100 with 3 DBCELLs gives delta 116.
        int delta = buf.getPosition()+4*(rowCount2+1);
        buf.writeInt(startOffset+delta);//offset of the default column width record
        for(int i=0;i<rowCount2;i++){
            int offset=((Integer) rowOffsets.elementAt(i)).intValue()+delta;
            buf.writeInt(offset);//DBCELL offset
        }

        //now write all links
        writeExtras();

        int column = exporter.owner.getHeaderColumn();
        if( column != -1 && headerOffset != 0 ){
            int poz = exporter.owner.getHeaderColumnEnd();
            if( poz < column )
                poz = column;
            // The last column field of the header COLINFO was written as 0 in writeColumns. Here
            // it is set to the header column end, but never below the header column itself.
            buffer.writeShortAt(poz, headerOffset);
        }
        // Links, window, merge cells and EOF follow all DBCELLs in buffer, so the offsets recorded
        // earlier stay valid. The header patch must come before buffer is copied out.
        exporter.writeEof( buffer );
        buffer.writeTo( buf );
        int wr = buf.getPosition() - posit;
        written = true;
        return wr;
    }

    /*package*/boolean addRows( ObjectList list, int beginIndex, int count )
    {
        // A range running past the end of list is cut to the rows that exist; a start beyond the
        // end returns false.
        if( beginIndex + count > list.size() ){//wrong value
            BaseUtils.logError( "xls: start row=" + beginIndex + "; row count=" + count +
                    "; size=" + list.size() );
            count = list.size() - beginIndex;

            if( count < 0 )
                return false;
        }
        // Rows already placed plus the new ones must fit in 65536; false tells the caller to go on
        // in a new sheet. Skipped rows are not counted here but are checked after each early flush
        // below.
        if(rowOffset+blockRowCount+count> 65536){
            BaseUtils.logWarn("xls: current sheet has already max rows (65536); additional data will be written in the new sheet");
            return false;
        }
        ensureCells();

        int i = 0;
        while( i < count ){//for each row to save
                int remainingRows=32-blockRowCount;//number rows we can save to remaining buffer
                if(remainingRows<=0){//no free space
                    flushRows(blockRow);
                    continue;
                }
                FormatOutput ro = (FormatOutput) list.elementAt(i+beginIndex);
                
                // The empty rows before this row do not fit in the current block. The block is
                // closed, the skipped count is cut by the free slots, and the same row is tried
                // again against the next block without moving i on. E.g. blockRowCount 30 and
                // skipRows 5 leave 3 rows to skip in the next block.
                if(ro.skipRows >= remainingRows){//block to big and we must flush rows from buffer
                    ro.skipRows -= remainingRows;//remove some size


                    flushRowBlock(blockRow, ro);
                    // After the early flush, the skipped rows that remain must still fit in the
                    // sheet.
                    if(rowOffset+ro.skipRows> 65536){
                        return false;
                    }
                    continue;//fill next rows from same block
                }

                // Skipped rows take block slots so that blockRowCount tracks sheet rows, not
                // stored rows; flushRowBlock adds skipRows back into the row index.
                blockRowCount+=ro.skipRows;
                int c = 0;
                for( ; ro!=null; ro=ro.next ){//for each column
                    // Columns at 256 and above are dropped, and at most 256 cells per row are
                    // stored.
                    if( ro.column>=256 ){//column out of range, we should skip it
                        continue;
                    }
                    if(c>=256){//too many cells, we should skip the rest
                        BaseUtils.logError("c>=ROW_MAX_LEN: "+c);
                        break;
                    }

                    cells[ blockRow][ c].copyFrom(ro);
                    cells[ blockRow][ c].resetOutlines();
                    c++;//save to next cell
                    // Bounds come from the slot index c, not from ro.column. They feed the first
                    // and last column fields of every ROW record in this block.
                    if( minColumn == -1 || c-1 < minColumn )
                        minColumn = c-1;
                    if( maxColumn == -1 || c > maxColumn )
                        maxColumn = c;
                }

                cellCounts[blockRow] =  c;
                blockRow++;
                blockRowCount++;
                // A full block (32 sheet rows, skipped ones included) is written at once, so
                // blockRow stays below 32 while storing.
                if( blockRowCount == 32  ){//flush all cells if block is full
                    flushRows(blockRow);//flush rows
                }
                i++;
        }
        return true;
    }

    private void flushRows( int row )
    {
        flushRowBlock(row, null);
    }
    private void flushRowBlock( int row, FormatOutput nextRow)
    {
        int iRow = rowOffset;// iRow is 0 based sheet row index
        // Every flushed block moves the sheet row base on by exactly 32, whether it held stored
        // rows, skipped rows or nothing, because blockRowCount counts skipped rows too. rowOffset
        // so stays a multiple of 32. The advance happens even on the early return below.
        rowOffset += 32;
        // row is the count of stored rows. With none stored and firstDataRow still -1, nothing has
        // been written yet and no DBCELL is added; otherwise a DBCELL is still written for the
        // 32-row range.
        if(row==0){//No rows to save to exporter
            if(firstDataRow==-1){//no rows written yet
                return;
            }

            // A block made only of skipped rows inside a group is filled with 32 empty ROW records
            // at the next row's level, so the outline has no gap.
            if(exporter.owner.outlinesEnabled && nextRow!=null && (outlineLevel=nextRow.getOutlineLevel())>0){
                //fake group rows into blockOffsets
                rowBlockOffsets[ 0] = writeOutlineRow( iRow, outlineLevel);
                rowBlockOffsets[ 1] = buffer.getPosition();
                iRow++;

                for(int i=1;i<32;i++){//for each row
                    writeOutlineRow( iRow, outlineLevel);
                    iRow++;
                }
            }

        }else{
            //write rows records to exporter
            FormatOutput ro = cells[ 0][ 0];

            if(!exporter.owner.outlinesEnabled){//no outlines, simple case
                FormatOutput ro2=cells[0][0];
                iRow += ro2.skipRows;
                if( firstDataRow == -1 ) {
                    firstDataRow = iRow;
                }
                ro2.setRow( iRow );
                rowBlockOffsets[ 0] = writeRow( ro2 );
                rowBlockOffsets[ 1] = buffer.getPosition();
                iRow++;
                for(int i=1;i<row;i++){
                    ro=cells[ i][ 0];
                    iRow += ro.skipRows;
                    ro.setRow( iRow );
                    writeRow( ro );
                    iRow++;
                }

            }else{//outlines

                ro = cells[ 0][ 0];//first only row
                outlineLevel=ro.getOutlineLevel();
                // Rows skipped before the first stored row become empty ROW records at its outline
                // level instead of gaps; the first of them then opens the block for the DBCELL.
                if(ro.skipRows>0 && outlineLevel>0){//first is skipped;write fake
                    if( firstDataRow == -1 ) {
                        firstDataRow = iRow;
                    }
                    rowBlockOffsets[ 0] = writeOutlineRow( iRow, outlineLevel);
                    rowBlockOffsets[ 1] = buffer.getPosition();
                    iRow++;

                    for(int i=1;i<ro.skipRows;i++){//for each fake row
                        writeOutlineRow( iRow, outlineLevel);
                        iRow++;
                    }

                    //we should write first of real rows
                    ro.setRow( iRow );
                    writeRow( ro );

                    iRow++;
                }else{//first is not skipped, write all rows
                    iRow += ro.skipRows;
                    if( firstDataRow == -1 ) {
                        firstDataRow = iRow;
                    }
                    ro.setRow( iRow );
                    rowBlockOffsets[ 0] = writeRow( ro );
                    rowBlockOffsets[ 1] = buffer.getPosition();
                    iRow++;
                }

                for(int i=1;i<row;i++){//for each next row

                    ro=cells[ i][ 0];

                    outlineLevel=ro.getOutlineLevel();

                    // In outline mode every stored row after the first must be active, otherwise
                    // the export stops with an exception.
                    if(!ro.isActive())
                        throw new RuntimeException("active flag not set");

                    if(ro.skipRows>0 && outlineLevel>0){//first is skipped;write fake
                        for(int j=0;j<ro.skipRows;j++){//for each fake row
                            writeOutlineRow( iRow, outlineLevel);
                            iRow++;
                        }
                        ro.setRow( iRow );
                        writeRow( ro );
                        iRow++;
                    }else{//first is not skipped, write all rows
                        iRow += ro.skipRows;
                        ro.setRow( iRow );
                        writeRow( ro );
                        iRow++;
                    }
                }

                //write fake rows for correction at the end
                if(nextRow!=null && (outlineLevel=nextRow.getOutlineLevel())>0){
                    int to=rowOffset;
                    while(iRow<to){//for each fake row up to the end of block of 32 rows
                        writeOutlineRow( iRow, outlineLevel);
                        iRow++;
                    }
                }
            }
            //write cell records to exporter
            for( int i = 0; i < row; i++ ){//for each block to write
                blockOffsets[ i] = buffer.getPosition();
                int colOffset=0;
                for( int j = 0; j < cellCounts[ i]; j++ ){//for each cell
                    FormatOutput p = cells[ i][ j];
                    // While ROW records were written, setRow was called only on the first cell of
                    // each stored row; the other cells of that row take their row index from it.
                    if( j == 0 ){
                        colOffset=p.getRow();
                    }else{
                        p.setRow(colOffset);
                    }

                    if( !p.isActive() )//inactive cell
                        continue;

                    FormatOutput p2;
                    // Type -1731 marks an entry that only carries pictures. It is positioned but
                    // never written as a cell; other cells position only the pictures chained from
                    // nextPicture.
                    if(p.getType()== -1731){//drawing object
                        p2=p;
                    }else{
                        p2= p.nextPicture;
                    }

                    while(p2!=null){
                        int colStart=colOffset;
                        // Ends are exclusive: a picture with rowSpan 0 covers rows colStart to
                        // colStart+1 and columns column to column+columnSpan+1.
                        int colEnd=colStart+p2.rowSpan+1;

                        //now add picture
                        writeDrawingObject(p2.pictureId, p2.column, p2.column+p2.columnSpan+1, colStart, colEnd, p2.getPictureX1(),
                                p2.getPictureY1(), p2.getPictureX2(), p2.getPictureY2());
                        p2 = p2.nextPicture;
                    }
                    if(p.getType()== -1731){//drawing object
                        continue;
                    }
                    //write cell to exporter
                    p.write( buffer );

                    //add cell to links
                    String link =  p.getLink();
                    // Empty links are skipped, so addLink always gets a non-empty location.
                    if( link != null )
                    { if( link.length() != 0 )
                            addLink( link, p );
                    }
                    //add cell to merge ranges
                    if( p.merged && (p.columnSpan > 0 || p.rowSpan > 0) ) {
                        // Stored as start row, row span, start column, column span.
                        // writeMergeChunk turns the spans into inclusive last indices, so rowSpan
                        // 2 from row 10 ends at row 12.
                        int[] r = new int[ 4];
                        r[ 0] = colOffset;
                        r[ 1] = p.rowSpan;
                        r[ 2] = p.column;
                        r[ 3] = p.columnSpan;
                        addMergeRange( r );
                    }

                }//flush cells
            }
        }
        int offs = buffer.getPosition();
        // The offset is taken before the DBCELL is written, so it points at the DBCELL record
        // itself; INDEX lists these offsets.
        rowOffsets.addElement( offs );
        writeDbCell( row);
        // Reset comes after the DBCELL so the next block starts with empty slots and unknown
        // column bounds.
        blockRowCount = 0;
        blockRow = 0;

        resetCells();
        minColumn = -1;
        maxColumn = -1;
    }

    /**
     * Writes the DBCELL record of a block of up to 32 rows: the offset to the
     * first row record of the block followed by the relative offsets of the
     * cell records of each row.
     * 
     * @param rowno
     *            row count in block
     */
    private void writeDbCell( int rowno )
    {
        int x = buffer.getPosition();
        buffer.writeShort( 215 ); //DBCELL
        // 4 bytes for the first-row offset plus 2 per row; with no rows only a zero offset is
        // written.
        buffer.writeShort( 4 + 2*rowno );
        if(rowno==0){
            buffer.writeInt( 0 );
        }else{
            // Backward distance from this DBCELL to the first ROW record of the block.
            buffer.writeInt( x - rowBlockOffsets[ 0] );//offset to first row in block

            for( int ii = 0; ii < rowno; ++ii ){//for each block row
                int d;
                // The first cell offset is measured from the second ROW record
                // (rowBlockOffsets[1]); later ones from the previous row's cells.
                if( ii == 0 )//first block row offset
                    d = blockOffsets[ 0] - rowBlockOffsets[ 1];
                else//offset of next block row in relation to its row offset
                    d = blockOffsets[ ii] - blockOffsets[ ii - 1];
                buffer.writeShort( d );
            }
        }
    }

    private boolean written = false;
    private int headerOffset;//buffer offset of the last column field in the column info of the header column

    /**
     * Writes starting header of sheet
     * 
     * @return offset of the default column width record in the buffer
     */
    private int writeHeader()
    {
        //BOF is in parent method
        buffer.writeShort( 0x0D ); //CALCCOUNT
        buffer.writeShort( 0x02 );
        buffer.writeShort( 1 );
        buffer.writeShort( 0x0C ); //CALCMODE
        buffer.writeShort( 0x02 );
        buffer.writeShort( 100 );
        buffer.writeShort( 0x0F ); //REFMODE
        buffer.writeShort( 0x02 );
        buffer.writeShort( 1 );
        buffer.writeShort( 0x11 ); //ITERATION
        buffer.writeShort( 0x02 );
        buffer.writeShort( 0 );
        buffer.writeShort( 0x10 ); //DELTA
        buffer.writeShort( 0x08 );
        buffer.writeInt( -755914244 );
        buffer.writeInt( 1062232653 );
        buffer.writeShort( 0x5f ); //SAVERECALC
        buffer.writeShort( 0x02 );
        buffer.writeShort( 1 );
        buffer.writeShort( 0x2a ); //PRINTHEADERS
        buffer.writeShort( 0x02 );
        buffer.writeShort( 0 );
        buffer.writeShort( 0x2b ); //PRINTGRIDLINES
        buffer.writeShort( 0x02 );
        buffer.writeShort( 0 );
        buffer.writeShort( 0x82 ); //GRIDSET
        buffer.writeShort( 0x02 );
        buffer.writeShort( 1 );

        writeSheetPr();

        writeExtraProps();

        writeSheetFlags();

        buffer.writeShort( 0x14 ); //HEADER
        buffer.writeShort( 0 );
        buffer.writeShort( 0x15 ); //FOOTER
        buffer.writeShort( 0 );
        XlsWorkbook.writeRecordHeader( buffer, 0x83, 0 ); //HCENTER
        XlsWorkbook.writeRecordHeader( buffer, 0x84, 0 ); //VCENTER

        writeMargins();
        writePageSetup();

        // Position taken just before DEFCOLWIDTH so writeSheet can point INDEX at it.
        int out = buffer.getPosition();
        writeDefColWidth();
        return out;
    }

    private void writeColumns()
    {
        int[] widths = exporter.owner.getColumnWidths();
        for( int w = 0; w < widths.length; w++ ){
            int tw = widths[w];
            if( tw == -1 )
                continue; //not defined
            writeColumnInfo( w, w, tw );
        }

        int column = exporter.owner.getHeaderColumn();
        if( column != -1 ){
            //write column width (for header)
            int xlwidth = XlsFormatHandler.toExcelWidth( exporter.owner.getHeaderWidth() );
            // lastCol 0 holds the place until writeSheet patches it.
            writeColumnInfo( column, 0, xlwidth );
            // A COLINFO record is 16 bytes, so 10 back from its end is the last column field at
            // byte 6.
            headerOffset = buffer.getPosition()-10; //offset of the last column field
        }
    }
    
    /**
     * @param firstCol
     *            first column
     * @param lastCol
     *            last column
     * @param width
     *            width in characters (*256)
     */
    private void writeColumnInfo( int firstCol, int lastCol, int width )
    {
        buffer.writeShort( 125 ); //COLINFO
        buffer.writeShort( 12 );
        buffer.writeShort( firstCol );
        buffer.writeShort( lastCol );
        buffer.writeShort( width ); //width
        buffer.writeShort( 0 ); //XF index
        buffer.writeShort( 0 ); //option flags
        buffer.writeShort( 0 ); //reserved
    }

    private void writeSheetPr()
    {
        buffer.writeShort( 128 ); //GUTS
        buffer.writeShort( 8 );
        // Gutter and level count are nonzero only with outlines on; the levels come from the
        // report's maximum outline level.
        int rowGutter = exporter.owner.outlinesEnabled ? 41 : 0;
        int colGutter = 0;
        int rowLevels = 0;
        if( exporter.owner.outlinesEnabled ){
            rowLevels = exporter.owner.getMaxOutlineLevel();
        }
        int colLevels = 0;
        buffer.writeShort(rowGutter);
        buffer.writeShort(colGutter);
        buffer.writeShort(rowLevels);
        buffer.writeShort(colLevels);
    }

    private void writeExtraProps()
    {
        buffer.writeShort( 549 ); //DEFAULTROWHEIGHT
        buffer.writeShort( 4 );
        int flags = 0;
        buffer.writeShort( flags );
        buffer.writeShort( 0x00FF ); // default row height
    }

    private void writeSheetFlags()
    {
        buffer.writeShort( 0x81 ); //WSBOOL
        buffer.writeShort( 2 );
        int flags=1;
        flags|=0x100;
        if(exporter.owner.outlinesEnabled){
            flags|=  0x400;  //show outline symbols

        }
       buffer.writeShort( flags );
    }

    private void writePageSetup()
    {

        buffer.writeShort( 161 ); //PAGESETUP
        buffer.writeShort( 34 );
        int paperSize = 9;
        int paperOrientation = 1;
        boolean validPrinter=false;
        // If the report properties cannot be read, paper size 9 and orientation 1 stay and flag 64
        // is set below.
        try{
            ReportProperties rop = exporter.owner.getEngine().getReportProperties();
            paperOrientation = rop.getPaperOrient();
            paperSize = rop.getPaperFormat();
            validPrinter=true;
        }catch(Throwable th){
            BaseUtils.logError( "excel export : paper orientation can't be set "+th.getMessage());
            //won't be set
        }
        // Custom size 256 is replaced by the format matching the page width and height;
        // orientation 2 decides the third argument.
        if( paperSize == 256 ){ //custom size
            paperSize = ReportProperties.findPaperFormat( exporter.owner.getPageWidth(),
                    exporter.owner.getPageHeight(), paperOrientation == 2 );
        }
        int iPrinter = -1; //no printer

        int flags = 0;
        // Orientation 1 sets bit 0x2.
        if(paperOrientation==1)flags|=2;
        boolean m_bDraftQuality=true;
        if(!m_bDraftQuality)flags|=4;
        if(!validPrinter)flags|=64;
        if( iPrinter != -1 ){
            flags |= 128;
        }

        int scale=0;
        int fitWidth = 1;
        int fitHeight = 0;
        int hdpi = 600;
        int vdpi = 600;
        long hdr = 0, ftr = 0;
        int copies = 1;
        buffer.writeShort( paperSize );
        buffer.writeShort( scale );
        if( iPrinter != -1 )
            buffer.writeShort( iPrinter );
        else
            buffer.writeShort(1);
        buffer.writeShort( fitWidth );
        buffer.writeShort( fitHeight );
        buffer.writeShort( flags );
        buffer.writeShort( hdpi );
        buffer.writeShort( vdpi );

        buffer.writeLong( hdr );
        buffer.writeLong( ftr );

        buffer.writeShort( copies );
    }

    private void writeDefColWidth()
    {
        //default column width in characters
        buffer.writeShort( 0x55 );
        buffer.writeShort( 0x02 );
        buffer.writeShort( defaultColWidth );
    }

    private int writeRow( FormatOutput p )
    {
        int r = p.row;
        int h = 0xFF; //default height
        int i = 0x100; //flags
        if( p.fixedHeight ){
            i |= 0x40; // row height is pre-set
            // A fixed height is bottom minus top; a negative value falls back to the default 0xFF.
            h = (p.bottom - p.top);
            if( h < 0 ){
                h = 0xFF;

                if(BaseUtils.isDebugEnabled())BaseUtils.logDebug("\nXLS Export row_height<0 :"+h);
            }
        }

        if(exporter.owner.outlinesEnabled){//outlines
            int outlineFlags=p.getOutlineLevel();//flags is for row
            // Only the bits in 0x37 of the outline value go into the row options.
            i |= outlineFlags&0x37;
        }

        int x = buffer.getPosition();
        buffer.writeShort( 520 ); //ROW
        buffer.writeShort( 16 );
        buffer.writeShort( r );
        // minColumn and maxColumn hold the bounds of the whole block being flushed, since they are
        // only reset after it, so all ROW records of a block share them. maxColumn is one past the
        // last slot.
        buffer.writeShort( minColumn );
        buffer.writeShort( maxColumn );
        buffer.writeShort( h );
        buffer.writeShort( 0 );
        buffer.writeShort( 0 );
        buffer.writeShort( i );
        buffer.writeShort( 0x0F );

        return x;
    }

    private void writeExtras()
    {
        // The drawing is written once and then dropped, so only the first writeExtras call writes
        // it.
        if( drawing != null ){
            drawing.write( buffer );
            drawing = null;
        }

        writeLinks();
        writeWindow();
        writeMergeCells();
    }

    private void writeWindow()
    {
        int flags = 0xa0; //default grid line colour, outline symbols
        flags |= 0x02; //show grid lines
        flags |= 0x04; //show row/col headers
        flags |= 0x10; //show zero values
        if( selected ){
            flags |= 0x200; //selected sheet
            flags |= 0x400; //active sheet
        }

        buffer.writeShort( 574 ); //WINDOW2
        buffer.writeShort( 18 );
        buffer.writeShort( flags );
        buffer.writeShort( 0 ); //top row visible at top
        buffer.writeShort( 0 ); //left col visible at left
        buffer.writeInt( 64 ); // default color
        buffer.writeShort( 1 );
        buffer.writeShort( 0 );
        buffer.writeInt( 0 );
    }

    private void writeDimensions()
    {
        buffer.writeShort( 512 ); //DIMENSIONS
        buffer.writeShort( 14 );
        buffer.writeShort( 0 );
        buffer.writeShort( 0 );
        buffer.writeShort( 1 );
        buffer.writeShort( 0 );
        buffer.writeShort( 0 );
        buffer.writeShort( 1 );
        buffer.writeShort( 0 );
    }

    void writeBeginning()
    {
        // Column info and dimensions follow the header's DEFCOLWIDTH record in buffer; the header
        // column COLINFO leaves headerOffset for writeSheet to patch.
        writeColumns();
        writeDimensions();
    }

    private void addMergeRange( int[] range )
    {
        // Created on the first merged cell; writeMergeCells writes nothing while it is null.
        if( mergedRanges == null )
            mergedRanges = new ObjectList();
        mergedRanges.addElement( range );
    }

    private void writeMergeCells()
    {
        if( mergedRanges == null )
            return;

        int rangeCount = mergedRanges.size();

        int i;
        // One MERGECELLS record takes at most 1024 ranges. 2500 ranges give chunks of 1024, 1024
        // and 452; exactly 1024 ranges go through the final call.
        for( i = 0; rangeCount - i > 1024; i += 1024 ){
            writeMergeChunk( i, i+1024 );
        }
        if( rangeCount - i > 0 )
            writeMergeChunk( i, rangeCount );
    }

    private void writeMergeChunk( int start, int end )
    {
        final int rangeSize = end-start;

        // 2 bytes for the count plus 8 per range; 1024 ranges make 8194 bytes.
        int recLen = 2 + 8*rangeSize;
        buffer.writeShort( 229 ); //MERGECELLS
        buffer.writeShort( recLen );
        buffer.writeShort( rangeSize );

        for( int j = start; j < end; j++ ){
            int[] r = (int[]) mergedRanges.elementAt( j );
            buffer.writeShort( r[ 0] );
            buffer.writeShort( r[ 0]+r[ 1] );
            buffer.writeShort( r[ 2] );
            buffer.writeShort( r[ 2]+r[ 3] );
        }
    }

    private void writeLinks()
    {
        if( links != null )
            for( int l = 0; l < links.size(); l++ )
                ((XLSLink) links.elementAt( l )).write();
    }

    private void addLink( String location, FormatOutput p )
    {
        boolean absolute = p.isAbsoluteLink();
        int firstRow,firstCol,lastRow,lastCol;
        firstRow=p.row;
        lastRow=p.row+p.rowSpan;
        firstCol=p.column;
        lastCol=p.column+p.columnSpan;
        XLSLink link = new XLSLink( firstRow, lastRow, firstCol, lastCol );

        link.init( absolute, false, location, null );
        if( links == null )
            links = new ObjectList();
        links.addElement( link );
    }

    private void writeMargins()
    {
        try{
            ReportProperties rop = exporter.owner.getEngine().getReportProperties();
            writeMargin( 0x26, rop.getMarginLeft() );
            writeMargin( 0x27, rop.getMarginRight() );
            writeMargin( 0x28, rop.getMarginTop() );
            writeMargin( 0x29, rop.getMarginBottom() );
        }catch(Throwable th){
            BaseUtils.logError( "excel export : page margins can't be set "+th.getMessage());
            //won't be set if throws exception
        }
    }

    private void writeMargin( int type, int margin )
    {
        buffer.writeShort( type ); //type
        buffer.writeShort( 8 ); // size
        // The margin is divided by 1440 and stored as a double; 720 becomes 0.5.
        buffer.writeDouble( margin/1440.0 );
    }

    class XLSLink{

        private boolean altFormat=false;
        private int firstRow;//0-based
        private int firstCol;//0-based
        private int lastRow;//0-based
        private int lastCol;//0-based
        private String target;
        private String description; //link description
        private String location;
        private int objectType = 2;
        private boolean hasTarget;
        private boolean absolute;
        private boolean hasDescription;
        private boolean hasLocation;
        private boolean hasDisplayText;
        private boolean hasFrame;
        private boolean unc;

        XLSLink( int rowsFirst,int colsFirst, int rowsLast,int colsLast)
        {

            firstRow=rowsFirst;firstCol=colsFirst;
            lastRow=rowsLast;lastCol=colsLast;
        }
        
        void init( boolean absolute, boolean unc, String target,
                String description )
        {
            this.description = description;
            // A description counts only if it is not blank after trim; addLink passes null, so its
            // links get no description and no display text.
            int descLen = this.description != null ? (this.description.trim().length()) : 0;
            //init metadata
            hasTarget = true;
            this.absolute = absolute;
            hasDescription = descLen != 0;
            hasLocation = false;
            hasDisplayText = hasDescription;
            hasFrame = false;
            this.unc = unc;
            if(this.unc){
                if(!this.absolute){
                    BaseUtils.logWarn("WARNING: UNC path  must be absolute!");
                }
            }
            this.target = target;
        }

        private int buildFlags()
        {
            int flags = 0;
            if( hasTarget )
                flags |= 0x1;
            if( absolute )
                flags |= 0x2;
            if( hasDescription )
                flags |= 0x4;
            if( hasLocation )
                flags |= 0x8;
            if( hasDisplayText )
                flags |= 0x10;
            if( hasFrame )
                flags |= 0x80;
            if( unc )
                flags |= 0x100;
            return flags;
        }

        void write()
        {
            int recOffset = 0;
            buffer.writeShort( 440 ); //HLINK
            int x = buffer.getPosition();
            buffer.writeShort( recOffset ); //record length, set at the end
            buffer.writeShort( firstRow );
            buffer.writeShort( firstCol );
            buffer.writeShort( lastRow );
            buffer.writeShort( lastCol );
            // 32 bytes are the four row and column shorts, the 16 GUID bytes, the object type and
            // the flags. Every optional part adds what its writer returns, and the total is
            // written back into the length field at x.
            int len = 32;
            for( int i = 0; i < guidBytes.length; i++ ){
                buffer.write( guidBytes[ i] );
            }
            buffer.writeInt( objectType );
            int flags = buildFlags();
            buffer.writeInt( flags );
            if( hasDescription && description != null ){
                int l = writeString( description, true, true );
                len += l;
            }

            if( hasLocation && location != null ){
                int l = writeString( location, true, true );
                len += l;
            }

            if( hasTarget ){
                if(altFormat){
                    int l=writeInts(objectPrefixBytes);
                    len+=l;
                }else{
                    int l = writeInts( guidBytesAlt );
                    len += l;
                    if( unc ){
                        l = writeString( target, true, true );
                    }else{
                        l = writeString( target, false, true );
                    }
                    len +=l;
                }
            }
            buffer.writeShortAt( len, x );
        }

        /**
         * Returns the bytes written: 4 for the length, 2 per character and 2 for the terminator.
         * The length field counts characters with terminator when ascii is true and twice that
         * otherwise, while characters are always written as 2 bytes. E.g. "ab" with terminator
         * writes 3 or 6 and returns 10.
         */
        private int writeString(String str, boolean ascii,
                boolean terminatingZero)
        {
            int count=0;
            int l = str.length();
            if(terminatingZero) l++;
            int l2;
            if( ascii ){
                l2=l;
            }else{
                l2 = (l*2);
            }
            // l2 is 0 only for an empty string without terminator, which writes nothing.
            if( l2 > 0 ){
                buffer.writeInt( l2 );
                count+=4;
                for( int c = 0; c < str.length(); c++ ){
                    buffer.writeShort( str.charAt( c ) );
                    count+=2;
                }
                if( terminatingZero ){
                    buffer.writeShort( 0 );
                    count+=2;
                }

            }
            return count;
        }
    }
    private static final int[] guidBytes={
            0xd0, 0xc9, 0xea, 0x79, 0xf9, 0xba, 0xce, 0x11, 0x8c, 0x82, 0x00, 0xaa, 0x00, 0x4b, 0xa9, 0x0b};
    private static final int[] guidBytesAlt={
            0xE0, 0xC9, 0xEA, 0x79, 0xF9, 0xBA, 0xCE, 0x11, 0x8C, 0x82, 0x00, 0xAA, 0x00, 0x4B, 0xA9, 0x0B};
    private static final int[] objectPrefixBytes={
            0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xC0, 0x00, 0x00, 0x00,
            0x00, 0x00,0x00, 0x46};


    int writeInts(int[] b){
        for(int i=0;i<b.length;i++){
            buffer.write(b[i]);
        }
        // The entry count is added to the HLINK length as bytes.
        return b.length;
    }


    /**
     * Writes fake empty row to buffer at given position.
     * @param row row index
     * @param level grouping level
     */
    private int writeOutlineRow(int row,int level)
    {
        int h = 0xFF; //default height
        int i = 0x100; //flags
        // Empty ROW records exist only to carry outline levels, so they are refused when outlines
        // are off. The level is added to the options base 0x100.
        if(!exporter.owner.outlinesEnabled)throw new RuntimeException("no outlines set");

        int outlineFlags = level;
        i += outlineFlags;

        int x = buffer.getPosition();
        buffer.writeShort( 520 ); //ROW
        buffer.writeShort( 16 );
        buffer.writeShort( row );
        buffer.writeShort( minColumn );
        buffer.writeShort( maxColumn );
        buffer.writeShort( h );
        buffer.writeShort( 0 );
        buffer.writeShort( 0 );
        buffer.writeShort( i ); //row options
        buffer.writeShort( 0x0F );

    return x;
    }

    private void resetCells( )
    {
        // Before any cells exist there is nothing to reset; allocation gives fresh slots.
        if(cells==null){
            ensureCells();
            return;
        }
        for( int i = 0; i < cells.length; i++ ){
            for( int j = 0; j < cells[ i].length; j++ ){
                cells[ i][ j].reset();
            }
        }
    }

    /**
     * Returns drawing object.
     * @return the drawing object or null.
     */
    ShapeBlock getDrawing() {
        return drawing;
    }

    /**
     * Updates the position of a picture in the drawing object.
     * @param id ID of the picture.
     * @param topleftI first column of the picture
     * @param bottomrightI column after the picture
     * @param topleftJ first row of the picture
     * @param bottomrightJ row after the picture
     * @param px1 position offset of the picture
     * @param py1 position offset of the picture
     * @param px2 position offset of the picture
     * @param py2 position offset of the picture
     */
    private void writeDrawingObject(int id, int topleftI, int bottomrightI, int topleftJ, int bottomrightJ, int px1, int py1, int px2, int py2) {
        // Pictures can only be placed after setDrawing; a cell that carries pictures without a
        // drawing stops the export.
        if ( drawing == null ) {
            throw new RuntimeException("drawing not defined");
        }
        drawing.updatePicture( id, topleftI, bottomrightI, topleftJ, bottomrightJ, px1, py1, px2, py2 );
    }

    void setDrawing(ShapeBlock shapeBlock) {
        drawing=shapeBlock;
    }


}
