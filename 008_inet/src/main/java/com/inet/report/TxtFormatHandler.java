/*
 * Renders a report as plain text by placing every text chunk into a grid of chars. The grid has
 * one row per line height and one column per space width of a single monospaced font. Horizontal
 * lines are kept in a list sorted by row, and vertical lines in a second list. When a page is
 * flushed, vertical lines are stamped into the grid as '|'. Each run of horizontal lines becomes
 * an extra row of '-' written before its grid row, and every row is trimmed, encoded and appended
 * to dataBuffer. Subreport handlers share the parent's grid, lists and metrics, and save points
 * roll the grid and both lists back to an earlier position.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.JavaFont;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.list.ElementList;
import com.inet.report.permissions.PathPermissionException;
import com.inet.report.util.FontUtils;
import com.inet.report.util.PdfBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Handler for TXT format
 */
final class TxtFormatHandler extends ReportContext {

    /**
     * Character metrics
     */
    private transient JavaFont charMetrics;

    /**
     * Char width
     */
    private transient int charWidth;

    /**
     * Height of a compound line
     */
    private transient int lineHeight;
    /**
     * Font ascent in twips; renderBox subtracts it from a chunk's baseline y so the chunk lands on
     * the row holding its top.
     */
    private transient int ascent;

    /**
     * Paper width in chars
     */
    private transient char[] blankRow;

    /**
     * Page height in characters
     */
    private transient char[][] grid2;

    /**
     * Encoding of the output
     */
    private transient CharEncoding charEncoding;

    /**
     * Grid row where the last positioned subreport begins; -1 means there is nothing for
     * onSubreportFailed to roll back, and that method resets it to -1 after clearing.
     */
    private int subreportStartRow = -1;

    /**
     * Size of verticalLines when the subreport was positioned; onSubreportFailed truncates the
     * list back to it.
     */
    private int subreportVerticalCount;

    /**
     * Size of underlines when the subreport was positioned; onSubreportFailed truncates the list
     * back to it.
     */
    private int subreportUnderlineCount;

    /**
     * Row separator, taken from the system property and overridable by the user property
     * "newline"; renderGroupHeaders also splits stored pages on it.
     */
    private transient String newline;

    /**
     * Bytes of newline from String.getBytes(), written after every row.
     */
    private transient byte[] newlineBytes;

    /**
     * Page separator already encoded with charEncoding; countRowsBefore writes it before every
     * page after the first.
     */
    private transient byte[] pageBreakBytes;

    /**
     * List of Linie instances ordered ascending by the row; smaller row first.
     */
    private transient ObjectList underlines;

    /**
     * List of vertical lines
     */
    private transient ObjectList verticalLines;

    /** The text element layouter to layout texts and fields. */
    private transient TextElementLayouter pagination;
    
    /**
     * Grid column, grid row and list sizes recorded by saveBreakState and markSectionEnd;
     * processSection rolls back to them and storeSavePoint copies the column and row.
     */
    private transient int savedColumn;
    private transient int savedRow;
    private transient int savedVerticalCount;
    private transient int savedUnderlineCount;

    /**
     * Highest grid row written since the last clear, or -1 after clearGrid; it bounds the rows
     * blanked when state is rolled back.
     */
    private transient int maxRow;

    /**
     * Constructor
     */
    private TxtFormatHandler( ReportContext2 o ) {
        super( o );
    }

    TxtFormatHandler( Engine engine ) {
        init( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isFinished() {
        return false; // Für TXT Export kann man nicht vorzeitig beenden
    }

    @Override
    protected final void collectSections() {
        // All metrics must be set before alignSections, because that method divides by lineHeight.
        pagination = TextElementLayouter.create( this );
        
        if( subreportLevel == 0 ) {
            int fontSize;
            // An empty configured name falls back to the same monospaced default.
            String fontName = ReportConfig.configuration.get( "txt.fontname", "MONOSPACED" );
            if( fontName.length() == 0 ) {
                fontName = "MONOSPACED";
            }
            try {
                // The configured size is multiplied by 15 and rounded, so the default 13.33 gives
                // 199.95, rounded to 200. A result below 45 is raised to 45, and a parse failure
                // also uses 200.
                fontSize =
                    (int)Math.round( Double.parseDouble( ReportConfig.configuration.get( "txt.fontsize", "13.33" ) )
                        * 15.0 );
                if( fontSize < 45 ) {
                    fontSize = 45;
                }
            } catch( Throwable e ) {
                if( BaseUtils.isStatusEnabled() ) {
                    BaseUtils.logWarn( e );
                }
                fontSize = 200;
            }
            charMetrics = new JavaFont( FontUtils.createFont( fontName, 0, fontSize ), fontName, fontSize );
            
            // Stays null when the user properties cannot be read, and each later use checks for
            // that.
            Properties driverProperties = null;
            try {
                driverProperties = getEngine().getUserProperties();
            } catch( ReportException e ) {
            }
            
            newline = System.getProperty( "line.separator", "\n" );
            if( driverProperties != null ) {
                newline = driverProperties.getProperty( "newline", newline );
            }
            newlineBytes = newline.getBytes();
            
            // Columns per row are the usable paper width divided by a space's width, plus one; for
            // example, 12000 twips with a 120-twip space gives 101 columns.
            charWidth = charMetrics.measureChar( ' ' );
            int rowWidth = ( LayoutElement.getPaperWidth() - LayoutElement.getMarginLeft() - LayoutElement.getMarginRight() ) / charWidth + 1;
            blankRow = new char[rowWidth];
            Arrays.fill( blankRow, 0, rowWidth, ' ' );

            ascent = charMetrics.getAscent();
            // Rows per page are the usable height divided by this height, truncated, so a partial
            // row at the bottom is dropped.
            lineHeight = ascent + charMetrics.getDescent() + charMetrics.getLeading();

            int rowCount = ( LayoutElement.getPaperHeight() - LayoutElement.getMarginTop() - LayoutElement.getMarginBottom() ) / lineHeight;
            grid2 = new char[rowCount][];
            // Must follow the creation of blankRow, since clearGrid clones it into every row.
            clearGrid();

            // The "encoding" user property overrides the platform encoding, and an unsupported
            // name falls back to the platform encoding. The name actually used is written back to
            // the user properties.
            String charset = System.getProperty( "file.encoding" );
            if( driverProperties != null ) {
                charset = driverProperties.getProperty( "encoding", charset );
            }
            try {
                charEncoding = new CharEncoding( charset );
            } catch( UnsupportedEncodingException e ) {
                try {
                    charEncoding = new CharEncoding( System.getProperty( "file.encoding" ) );
                } catch( UnsupportedEncodingException e1 ) {
                    BaseUtils.printStackTrace( e1 );
                }
            }
            if( driverProperties != null ) {
                driverProperties.setProperty( "encoding", charEncoding.getCodepage() );
            }

            // Without a "pagebreak" property the separator is a full row of '='. A newline is
            // appended unless the separator is empty or ends in a control char below ' ', such as
            // a form feed.
            String pageBreak = null;
            if( driverProperties != null ) {
                pageBreak = driverProperties.getProperty( "pagebreak" );
            }
            if( pageBreak == null ) {
                char[] c = new char[rowWidth];
                Arrays.fill( c, 0, rowWidth, '=' );
                pageBreak = new String( c );
            }            
            if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= ' ' ) {
                pageBreak += newline;
            }
            // Encode pageBreak with the new generated charEncoding
            PdfBuffer pb = new PdfBuffer( pageBreak.length() );
            for( int i = 0; i < pageBreak.length(); i++ ) {
                pb.write( charEncoding.get( pageBreak.charAt( i ) ) );
            }
            pageBreakBytes = pb.toByteArray();
            
            underlines = new ObjectList();
            verticalLines = new ObjectList();
            
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "TXT Font:       \t" + fontName );
                BaseUtils.logDebug( "TXT char width: \t" + charWidth + " twips" );
                BaseUtils.logDebug( "TXT char height:\t" + lineHeight + " twips" );
                BaseUtils.logDebug( "TXT row count:  \t" + rowCount );
                BaseUtils.logDebug( "TXT char per line:\t" + rowWidth );
            }
        } else { // if( subreportLevel == 0 )
            // The child takes the parent's arrays and lists by reference, so its text and lines go
            // straight into the parent's page grid.
            TxtFormatHandler parentTxtHandler = (TxtFormatHandler)getParent();
            charMetrics = parentTxtHandler.charMetrics;
            newlineBytes = parentTxtHandler.newlineBytes;
            charWidth = parentTxtHandler.charWidth;
            ascent = parentTxtHandler.ascent;
            lineHeight = parentTxtHandler.lineHeight;
            blankRow = parentTxtHandler.blankRow;
            grid2 = parentTxtHandler.grid2;
            underlines = parentTxtHandler.underlines;
            verticalLines = parentTxtHandler.verticalLines;
            charEncoding = parentTxtHandler.charEncoding;
        }
        
        alignSections( getSectionList() );
    }    

    /**
     * Snaps each element's y and height, and each section's height, to the nearest multiple of
     * lineHeight. With lineHeight 240, y 350 becomes (350+120)/240*240 = 240. A section ends up at
     * least as tall as the bottom of its elements.
     */
    private final void alignSections( ArrayList sections ) {
        int round = lineHeight / 2;
        int l2 = sections.size();
        for( int i2 = 0; i2 < l2; i2++ ) {
            boolean c1 = false;
            int bottom = 0;
            Section section = (Section)sections.get( i2 );
            ElementList elements = section.getElementList();
            int l1 = elements.size();
            for( int i1 = 0; i1 < l1; i1++ ) {
                Element element = elements.get( i1 );
                c1 = false;
                switch( element.type ) {
                    case 35: // Text
                        Text text = (Text)element;
                        text.setTextRotation( 0 );
                        for( int j = 0; j < text.getParagraphCount(); j++ ) {
                            adjustLineSpacing( text.getParagraph( j ) );
                        }
                        break;
                    case 36: // FieldElement
                        adjustLineSpacing( (FieldElement)element );
                    // Field elements fall through to here, so their rotation is reset as well.
                    case 39:
                        ((TextProperties)element).setTextRotation( 0 );
                        break;
                    case 37:
                    case 38:
                        AbstractLineElement le = (AbstractLineElement)element;
                        // Only the end y is rounded here; the start y is rounded below along with
                        // every other element.
                        le.y2 = (le.y2 + round) / lineHeight * lineHeight;
                        // A line ending in another section keeps its height unrounded and is left
                        // out of the section's bottom.
                        c1 = le.endSection != null && le.section != le.endSection;
                        break; 
                    case 49: // CrossTab
                        CrossTab ct = (CrossTab)element;
                        // Sets the row and column header cells of the crosstab to a height derived
                        // from lineHeight.
                        ct.setShowCellMargins( true );
                        for( int j = 0; j < ct.rows.length; j++ ) {
                            CrossTabRow l = ct.rows[j];
                            getColumnLevelCount( l.fieldElement );
                            getColumnLevelCount( l.textElement );
                        }
                        for( int j = 0; j < ct.columns.length; j++ ) {
                            CrossTabColumn l = ct.columns[j];
                            getColumnLevelCount( l.fieldElement );
                            getColumnLevelCount( l.textElement );
                        }
                        break;
                    default:
                        break;
                }
                element.y = (element.y + round) / lineHeight * lineHeight;
                if( !c1 ) {
                    element.height = (element.height + round) / lineHeight * lineHeight;
                    bottom = Math.max( bottom, element.y + element.height );
                }
            }
            section.height = Math.max( bottom, ( section.height + round ) / lineHeight * lineHeight );
        }
    }

    /**
     * An absolute spacing, marked by a relative value of -Double.MAX_VALUE, is first turned into a
     * multiple of the font's line height. For example, 0.5 becomes 1, 1.7 becomes 1 and 2.3
     * becomes 2.
     */
    private final void adjustLineSpacing( ParagraphProperties p ) {
        double lineSpace = p.getLineSpacingRelative();
        if( lineSpace == -Double.MAX_VALUE ) {
            lineSpace = ((double)p.getLineSpacingAbsolute()) / charMetrics.getLineHeight();
        }
        // Line spacing below 1.0 and fractional values are rounded.
        if( lineSpace < 1 ) {
            lineSpace = 1.0;
        } else {
            lineSpace = Math.floor( lineSpace );
        }
        p.setLineSpacingRelative( lineSpace );
    }

    private final void getColumnLevelCount( Element element) {
        if( element != null ) {
            // A null cell is skipped.
            element.setHeight( lineHeight - 200 );
        }
    }

    /**
     * Fills the grid with blank rows and resets the maximum row.
     */
    private final void clearGrid() {
        int l = grid2.length;
        for( int i = 0; i < l; i++ ) {
            // Each row gets its own clone, so writing one row never changes blankRow or another
            // row.
            grid2[i] = (char[])blankRow.clone();
        }
        maxRow = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final RendererSavePoint createSavePoint() {
        RendererTXTSavePoint savePoint = new RendererTXTSavePoint();
        storeSavePoint( savePoint );
        return savePoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void writeSavePoint( RendererSavePoint _savePoint ) {
        storeSavePoint( (RendererTXTSavePoint)_savePoint );
    }

    /**
     * Column and row come from the last recorded break or section end, while the list sizes are
     * the current ones.
     */
    private final void storeSavePoint( RendererTXTSavePoint savePoint ) {
        savePoint.column = savedColumn;
        savePoint.row = savedRow;
        savePoint.verticalCount = verticalLines.size();
        savePoint.underlineCount = underlines.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final boolean canRestore() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void readSavePoint( RendererSavePoint _savePoint ) {
        RendererTXTSavePoint savePoint = (RendererTXTSavePoint)_savePoint;
        // Blanks the grid from the saved column rightward on rows from the saved row up to maxRow.
        // The two lists are then cut back, dropping lines added after the save point.
        renderGroupHeaderRange( savePoint.column, savePoint.row );
        verticalLines.setSize( savePoint.verticalCount );
        underlines.setSize( savePoint.underlineCount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final ReportContext2 createChild() {
        return new TxtFormatHandler( this );
    }

    /**
     * Generate final document and finish page mode.
     */
    @Override
    protected final void finishRun() {
        // Second pass for pending page-total elements. Each time the page number changes, the
        // previous page's rebuilt grid is encoded and written back and the new page is read into
        // the grid; then the element is updated.
        if( getPendingElements() == null ) {
            return;
        }

        int pageElementsCount = getPendingElements().size();
        if( pageElementsCount == 0 ) {
            return;
        }

        setCacheFlag( true );
        int maxPage = rangeStart - rangeEnd;
        try {
            // -1 means no page has been loaded into the grid yet.
            int lastPageFlushed = -1;
            for( int i = 0; i < pageElementsCount; i++ ) {
                try {
                    PageTotal pte = (PageTotal)getPendingElements().elementAt( i );
                    if( pte.element == null ) {
                        continue;
                    }
                    if( pte.pageNumber != lastPageFlushed ) {
                        if( lastPageFlushed >= 0 ) {
                            countRowsBefore( lastPageFlushed );
                            writePageBuffer( lastPageFlushed, dataBuffer );
                        }
                        lastPageFlushed = pte.pageNumber;
                        renderGroupHeaders( lastPageFlushed );
                    }
                    pte.update( maxPage );
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
            countRowsBefore( lastPageFlushed );
            writePageBuffer( lastPageFlushed, dataBuffer );
        } catch( ArrayIndexOutOfBoundsException e ) {
        }
        setCacheFlag( false );

        // The grid is released, so the handler renders nothing after this.
        grid2 = null;
    }

    @Override
    final void flushPage( boolean forceCache ) throws ReportException {
        // Only the top-level handler encodes and clears the grid; a subreport handler shares the
        // parent's grid and leaves it in place.
        if( subreportLevel == 0 ) {
            countRowsBefore( getPageCount() );
            writePage( dataBuffer, currentY );
            clearGrid();
        } else {
            writePage( dataBuffer, currentY );
        }
    }
    
    /**
     * Rebuilds dataBuffer from the grid, with a page break before every page numbered above 1.
     * Horizontal lines are taken from the head of the sorted list while their row matches. All
     * lines on the same row merge into one extra row, so rows 3 with columns 0–5 and 10–12 give
     * "-----     --" before grid row 3.
     */
    private final void countRowsBefore( int lastPageFlushed ) {
        dataBuffer.reset();
        if( lastPageFlushed > 1 ) {
            dataBuffer.write( pageBreakBytes );
        }

        // Vertical lines must be stamped before the rows are written.
        prepareData();
        int rows = grid2.length;
        for( int i = 0; i < rows; i++ ) {
            if( underlines.size() > 0 && ( (Linie)underlines.elementAt( 0 ) ).y1 == i ) {
                char[] c = (char[])blankRow.clone();
                while( underlines.size() > 0 ) {
                    Linie line = (Linie)underlines.elementAt( 0 );
                    if( line.y1 != i ) {
                        break;
                    }
                    underlines.removeElementAt( 0 );
                    Arrays.fill( c, line.x1, line.x2, '-' );
                }
                writeRow( c );
            }
            writeRow( grid2[i] );
        }
    }

    /**
     * Reverses countRowsBefore: the stored page is decoded, the page break is skipped and the text
     * is split on newline into grid rows. A row of only '-' and spaces becomes horizontal lines
     * again, and i-- keeps it from taking a grid row. Once no newline is left, the remaining rows
     * stay blank.
     */
    private final void renderGroupHeaders( int pageNumber ) throws Exception {
        byte[] bytes = readPage( pageNumber );
        String page = new String( bytes, charEncoding.getCodepage() );
        int lastIndex = 0;
        if( pageNumber > 1 ) {
            lastIndex += pageBreakBytes.length;
        }
        int rows = grid2.length;
        for( int i = 0; i < rows; i++ ) {
            int nextIndex = page.indexOf( newline, lastIndex );
            char[] c = (char[])blankRow.clone();
            if( nextIndex >= lastIndex ) {
                writeText( c, 0, page, lastIndex, nextIndex );
                lastIndex = nextIndex + newlineBytes.length;
                if( isUnderlineRow( c ) ) {
                    addUnderlines( c, i );
                    i--;
                    continue;
                }
            }
            grid2[i] = c;
        }
    }

    /**
     * True only when the row has at least one '-' and every other char is a space; an all-blank
     * row gives false.
     */
    private final boolean isUnderlineRow( char[] c ) {
        boolean hasUnderline = false;
        for( int p = 0; p < c.length; p++ ) {
            switch( c[p] ) {
                case '-':
                    hasUnderline = true;
                    break;
                case ' ':
                    break;
                default:
                    return false;
            }
        }
        return hasUnderline;
    }

    /**
     * Each run of '-' becomes a line on this row, with x2 at the first space after the run. Rows
     * are read in ascending order, so appending keeps the list sorted.
     */
    private final void addUnderlines( char[] c, int row ) {
        Linie line = null;
        for( int p = 0; p < c.length; p++ ) {
            switch( c[p] ) {
                case '-':
                    if( line == null ) {
                        line = new Linie();
                        line.y2 = row;
                        line.y1 = row;
                        line.x1 = p;
                    }
                    break;
                case ' ':
                    if( line != null ) {
                        line.x2 = p;
                        underlines.addElement( line );
                        line = null;
                    }
                    break;
            }
        }
    }

    /**
        Adds vertical lines to the grid-structure used by the TXT driver.
    */
    private final void prepareData() {
        for( int i = 0; i < verticalLines.size(); i++ ) {
            Linie line = (Linie)verticalLines.elementAt( i );
            int col = line.x1;
            for( int row = line.y1; row < line.y2; row++ ) {
                if( grid2[row][col] == ' ' ) {
                    grid2[row][col] = '|';
                }
            }
        }
        verticalLines.clear();
    }

    @Override
    void saveBreakState( Section section, int pageBottom ) {
        // Records the grid column and row of the current position and the list sizes, for
        // processSection to roll back to.
        super.saveBreakState( section, pageBottom );
        savedColumn = renderGroupFooters( currentX );
        savedRow = clearGroupElements( currentY );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }
    
    @Override
    void processSection( Section section, boolean transparent ) throws ReportException {
        // After the superclass processes the section, the grid is blanked from the recorded
        // position and both lists are cut back to the recorded sizes.
        super.processSection( section, transparent );
        renderGroupHeaderRange( savedColumn, savedRow );
        verticalLines.setSize( savedVerticalCount );
        underlines.setSize( savedUnderlineCount );
    }
    
    @Override
    void markSectionEnd( Section section ) {
        // Records the same state as saveBreakState.
        super.markSectionEnd( section );
        savedColumn = renderGroupFooters( currentX );
        savedRow = clearGroupElements( currentY );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    /**
     * Clears the grid from the given column to the end of each row, starting at the given row.
     */
    private final void renderGroupHeaderRange( int column, int startRow ) {
        // Clamps maxRow to the last grid row. Rows from startRow to maxRow are blanked from column
        // to row end, and nothing is blanked when startRow exceeds maxRow. A column at or past the
        // row length skips the row.
        maxRow = Math.min( maxRow, grid2.length - 1 );
        for( int row = startRow; row <= maxRow; row++ ) {
            char[] line = grid2[row];
            if( column < line.length ) {
                Arrays.fill( line, column, line.length, ' ' );
            }
        }
        // The rolled-back position becomes the new highest row.
        maxRow = startRow;
    }

    private final void writeRow( char[] c ) {
        // Trailing spaces are trimmed, so an all-blank row emits only the newline.
        int len = c.length - 1;
        while( len >= 0 && c[len] == ' ' ) {
            len--;
        }
        if( len >= 0 ) {
            writeRowPrefix( c, len + 1 );
        }
        dataBuffer.write( newlineBytes );
    }
    
    private final void writeRowPrefix( char[] c, final int len ) {
        for( int i = 0; i < len; i++ ) {
            char s = c[i];
            // Zero chars are the placeholders writeText puts after wide chars, and they are
            // skipped.
            if( s > 0 ) {
                dataBuffer.write( charEncoding.get( s ) );
            }
        }
    }

    /**
     * Text output does not lay out or measure sections separately, so both methods are empty.
     */
    @Override
    final void layoutSection( final Section section, int section_x, final int section_y ) {}

    @Override
    final void measureSection( Section section, int maxWidth ) {}

    @Override
    final int layoutText( Text text, int clipWidth ) throws PathPermissionException {
        // A positive height writes the laid-out text and returns its bottom y; otherwise 0 is
        // returned.
        final int height = pagination.layout( text, clipWidth, true );
        if (height > 0) {
            pagination.writeText( text );
            return text.y + height;
        } else {
            return 0;
        }
    }

    @Override
    final int layoutField(FieldElement f, int clipWidth) throws PathPermissionException {
        final int height = pagination.layout(f, clipWidth, true);
        if (height > 0) {
            pagination.writeText( (Element)f );
            return f.y + height;
        } else {
            return 0;
        }
    }

    private final int addBorderLine( int x1, int y1, int x2, int y2, int lineStyle ) {
        // Style 0 means no line.
        if (lineStyle == 0) {
            return 0;
        }
        // The line is converted to grid coordinates, with rows clamped to the grid length. maxRow
        // is raised so a rollback also clears the rows it covers.
        Linie line = new Linie();
        line.x1 = renderGroupFooters( x1 );
        line.y1 = createRestoreException( y1 );
        line.x2 = renderGroupFooters( x2 );
        line.y2 = createRestoreException( y2 );
        if( line.y2 > maxRow ) {
            maxRow = line.y2;
        }
        // A line within one column is vertical; it is kept only if that column lies inside the
        // row.
        if( line.x1 == line.x2 ) {
            if (line.x1 < blankRow.length) {
                verticalLines.addElement( line );
            }
            return 0;
        }
        // A line within one row is inserted after the last entry whose row is not greater. With
        // rows [2,5,5,8], a new row-5 line goes to index 3, keeping the rows ascending and equal
        // rows in insertion order.
        if( line.y1 == line.y2 ) {
            int row = line.y1;
            int i = underlines.size() - 1;
            while( i >= 0 ) {
                int posAbove = ( (Linie)underlines.elementAt( i ) ).y1;
                if( row >= posAbove ) {
                    underlines.insertElementAt( line, i + 1 );
                    return 0;
                }
                --i;
            }
            // add before everything
            underlines.insertElementAt( line, 0 );
        }
        // No diagonal lines
        return 0;
    }

    @Override
    final int drawLine(final int line_x, final int line_y, final int line_x2, final int line_y2, final Line line, boolean clipped) {
        return addBorderLine(line_x, line_y, line_x2, line_y2, line.getLineStyleFor( this ));
    }

    @Override
    final int drawElement(final int box_x, final int box_y, final int box_x2, final int box_y2, final Element box, boolean clipped) {
        // The right border is moved left by one char width so it lands in the box's last column
        // rather than the column after it. Each side uses its own style accessor.
        addBorderLine(box_x, box_y, box_x, box_y2, box.getLineStyleFor( this ));
        addBorderLine(box_x2 - charWidth, box_y, box_x2 - charWidth, box_y2, box.getLineStyleForLayout( this ));
        addBorderLine(box_x, box_y, box_x2, box_y, box.getLineStyleForPaint( this ));
        addBorderLine(box_x, box_y2, box_x2, box_y2, box.getLineStyleForMeasure( this ));
        return 0;
    }

    @Override
    final int layoutPicture(Picture picture) {
        return 1;
    }

    @Override
    final int layoutElement(Element element) {
        return 1;
    }

    @Override
    final int layoutDbPicture(com.inet.report.DatabasePicture picture) {
        return 0;
    }

    @Override
    final void positionSubreport( ReportContext2 subHandler, Subreport subreport ) {
        // The grid starts at the page margins, so the child's offsets are reduced by them. The
        // start row and list sizes are recorded for onSubreportFailed.
        super.positionSubreport( subHandler, subreport );
        subHandler.offsetX -= LayoutElement.getMarginLeft();
        subHandler.offsetY -= LayoutElement.getMarginTop();
        subreportStartRow = createRestoreException( currentY + subreport.y );
        subreportVerticalCount = verticalLines.size();
        subreportUnderlineCount = underlines.size();
    }

    @Override
    final void renderSubreport( ReportContext2 report, Subreport sr1, int subreport_index, boolean formatPage, byte[] buffer ) {
        // The child has already written into the shared grid, so only its highest row is merged.
        maxRow = Math.max( maxRow, ((TxtFormatHandler)report).maxRow );
    }

    @Override
    final void onSubreportFailed(ReportContext2 subHandler, Subreport subreport) {
        // Does nothing unless a subreport position is pending. Otherwise it cuts both lists back,
        // then blanks the subreport's columns on rows from its start row to the larger highest
        // row, clamped to the grid.
        if( subreportStartRow == -1 ) {
            return;
        }
        verticalLines.setSize( subreportVerticalCount );
        underlines.setSize( subreportUnderlineCount );
        int column = renderGroupFooters( subreport.x);
        int maxColumn = renderGroupFooters( subreport.x + subreport.width );
        maxRow = Math.max( maxRow, ((TxtFormatHandler)subHandler).maxRow );
        maxRow = Math.min( maxRow, grid2.length- 1 );
        for( int row = subreportStartRow; row <= maxRow; row++ ) {
            char[] line = grid2[row];
            Arrays.fill( line, column, maxColumn, ' ' );
        }
        subreportStartRow = -1;
    }

    /**
     * Wandelt eine Pixelposition in die Position im Grid
     * 
     * @param x
     *            Pixelposition
     * @return Position im Grid
     */
    private final int renderGroupFooters( int x ) {
        // Adds currentX and offsetX, divides by charWidth and clamps to 0..blankRow.length, where
        // the upper bound is one past the last column. With charWidth 120 a total of 370 gives
        // column 3.
        return Math.max( Math.min( ( x + currentX + offsetX ) / charWidth, blankRow.length ), 0 );
    }

    /**
     * Wandelt eine Pixelposition in die Position im Grid
     * 
     * @param y
     *            Pixelposition
     * @return Position im Grid
     */
    private final int clearGroupElements( int y ) {
        // Not clamped; integer division truncates toward zero, so -100 with lineHeight 240 gives
        // row 0.
        return ( y + offsetY ) / lineHeight;
    }

    private final int createRestoreException( final int y_pos ) {
        // Clamped only at the top, to grid2.length.
        return Math.min( clearGroupElements( y_pos ), grid2.length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void renderBox( LayoutElement lel, int x_pos, int y_pos, int font_nr ) {
        // Kind 1 writes a text chunk at the row holding its top; a chunk outside the grid is
        // dropped. Kind 3 writes a bullet, and any other kind is ignored.
        switch( lel.getKind() ) {
            case 1:
                int x0 = renderGroupFooters( x_pos );
                int y0 = clearGroupElements( y_pos + currentY - ascent );
                if( y0 >= grid2.length || y0 < 0 || x0 < 0 ) {
                    return;
                }
                char line[] = grid2[y0];

                if( y0 > maxRow ) {
                    maxRow = y0;
                }
                String text = ( (TextChunk)lel ).getText();
                writeText( line, x0, text, 0, text.length() );
                break;
            case 3:
                writeFieldItem( (BulletChunk)lel, x_pos, y_pos );
                break;
        }
    }

    /**
     * Writes the chars of {@code text} from {@code from} to {@code to} into {@code line}, starting at column
     * {@code x0}. A char wider than a column takes one more column.
     * 
     * @param line
     *            Array mit allen Zeichen einer Textzeile
     * @param x0
     *            column in the line
     * @param text
     *            the text to write
     * @param from
     *            index of first char
     * @param to
     *            index after the last char
     */
    private void writeText( char[] line, int x0, String text, int from, int to ) {
        // delta maps a text index to a column, and s also counts extra columns taken by wide
        // chars. With x0 4 and text "aWb" where W is wide, the columns become 4 'a', 5 'W', 6
        // zero, 7 'b'.
        final int delta = x0 - from;
        int s = from;
        for( int i = from; i < to; i++ ) {
            char c = text.charAt( i );
            int newPos = s + delta;
            if( newPos >= line.length ) {
                break;
            }
            line[newPos] = c;
            s++;
            if( charMetrics.measureChar( c ) > charWidth ) {
                newPos++; // jump over new char position
                s++;
                if( newPos >= line.length ) {
                    break;
                }
                line[newPos] = 0;
            }
        }
    }

    /**
     * Level 1 becomes "#", level 2 "o", levels 5–9 a counter formatted from the chunk's number,
     * and any other level "*". It is drawn as a text chunk at the bullet's position.
     */
    private void writeFieldItem( BulletChunk chunk, int x_pos, int y_pos ) {
        String text = "";
        switch( chunk.getLevel() ) {
            case 1:
                text = "#";
                break;
            case 2:
                text = "o";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                text = ReportConfig.formatCounter( chunk.getNumber(), chunk.getLevel() );
                break;
            default:
                text = "*";
                break;
        }
        renderBox( new TextChunk( text, null ), x_pos, y_pos, 0 );
    }

    @Override
    public final FontMetricsBase createTextLayout( String text, int size, int style, String name ) {
        return charMetrics;
    }

    @Override
    boolean canPaint() {
        return false;
    }

    /**
     * Used for saving the draw position
     */
    final static class RendererTXTSavePoint extends RendererSavePoint {
        /**
         * Column and row to blank from on restore, and the sizes to cut verticalLines and
         * underlines back to.
         */
        int column;
        int row;
        int verticalCount;
        int underlineCount;
    }

    /**
     * Line in grid coordinates. For a horizontal line x2 is exclusive, as used by Arrays.fill; for
     * a vertical line y2 is exclusive and x1 is its column.
     */
    final static class Linie {
        int x1;
        int y1;
        int x2;
        int y2;
    }

}
