/*
 * Renders a report as plain text by turning point positions into a grid of character columns and
 * rows measured with one font's space width and line height. Text chunks are copied into the lines
 * grid, element borders and line elements become horizontal segments printed as dash rows and
 * vertical segments printed as '|' marks, and flushLines encodes the grid into writer page by
 * page. initRendering must run before rendering: it builds the metrics, grid, encoder and
 * page-break bytes, while a child renderer with a non-zero subreportId shares these with its
 * parent. Section and save-point methods record a row, a column and both list sizes so a section
 * that is laid out again first clears its old output. cleanupEngine reloads pages already written,
 * re-renders the row selection items into them and writes them back.
 */
package com.inet.report;

import com.inet.report.layout.AwtFont;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.list.CharBytesCache;
import com.inet.report.list.ElementList2;
import com.inet.report.list.ObjectList;
import com.inet.report.list.SectionList;
import com.inet.report.util.ByteWriter;

import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

final class TxtRenderer extends DocumentContext
{
    /**
     * Lays out text and field elements for renderText and renderFieldElement.
     */
    private final LayoutHelper fieldFormatter;
    private transient byte[] lineSeparatorBytes;
    private transient String lineSeparator;
    private transient AwtFont metrics;
    private transient char[] blankLine;
    /**
     * One char array per text row of the current page, each a copy of blankLine; child renderers
     * write into the same arrays.
     */
    private transient char[][] lines;
    /**
     * Width of a space in the chosen font; x positions are divided by it to get columns.
     */
    private transient int charWidth;
    private transient int lineHeight;
    /**
     * Font ascent; writeLayoutElement subtracts it so a chunk's baseline y maps to the row holding
     * its top.
     */
    private transient int baseline;
    private transient byte[] pageBreakBytes;
    /**
     * Horizontal segments kept sorted by startRow so flushLines can take them from the front of
     * the list.
     */
    private transient ObjectList underlines;
    private transient ObjectList verticalLines;
    private transient CharBytesCache encoder;
    /**
     * currentRow is set from toColumn and savedOffset from toRowIndex; clearRows receives them in
     * that order as its column and row.
     */
    private transient int currentRow;
    private transient int savedOffset;
    /**
     * Highest row written so far, -1 after writeSummaries; clearRows only wipes rows up to it.
     */
    private transient int lastLine;
    private transient int savedVerticalCount;
    private transient int savedUnderlineCount;
    /**
     * -1 means no subreport position is recorded, in which case onSubreportFailed does nothing.
     */
    private int subreportStart = -1;
    private int subreportVerticalCount;
    private int subreportUnderlineCount;

    /**
     * Used by newChildEngine for subreports; unlike the engine constructor it does not call
     * initialize.
     */
    private TxtRenderer( ReportContext parent )
    {
        super( parent );
        fieldFormatter = LayoutHelper.create( this );
    }

    TxtRenderer( Engine engine )
    {
        super();
        fieldFormatter = LayoutHelper.create( this );
        initialize( engine );
    }

    public final boolean hasMoreRows()
    {
        return false;
    }

    final void initRendering()
    {
        // Only the top-level renderer builds fonts, grid and encoder; a subreport renderer copies
        // the parent's objects, so both draw into the same lines and lists.
        if( subreportId == 0 )
        {
            String fontName = ReportViewerSupport.configProperties.getProperty( "txt.fontname", "MONOSPACED" );
            if( fontName.length() == 0 )
            { // an empty property falls back to the default
                fontName = "MONOSPACED";
            }
            int fontSize;
            try
            {
                // The property is scaled by 15 and truncated, e.g. the default 13.34 gives 200; a
                // value of 2 gives 30 and is raised to 45, and an unparsable value is logged and
                // replaced by 200.
                fontSize = (int)(15 * Double.parseDouble( ReportViewerSupport.configProperties.getProperty( "txt.fontsize", "13.34" ) ));
                if( fontSize < 45 )
                {
                    fontSize = 45;
                }
            }
            catch( Throwable t )
            {
                if( ReportViewerSupport.isWarningEnabled() )
                {
                    ReportViewerSupport.logThrowable( t );
                }
                fontSize = 200;
            }
            metrics = new AwtFont( ReportViewerSupport.createFont( fontName, Font.PLAIN, fontSize ), fontName, fontSize );
            Properties properties = null;
            try
            {
                // User properties are optional; on ReportException they stay null and the system
                // defaults below apply.
                properties = getEngine().getUserProperties();
            }
            catch( ReportException e )
            {
                // ignore
            }
            // A "newline" user property overrides the system line separator; its bytes come from
            // the platform default charset.
            lineSeparator = System.getProperty( "line.separator", "\n" );
            if( properties != null )
            {
                lineSeparator = properties.getProperty( "newline", lineSeparator );
            }
            lineSeparatorBytes = lineSeparator.getBytes();
            charWidth = metrics.charWidth( ' ' );
            // Column count of one row plus one; blankLine of that length is the template for every
            // row.
            int lineLength = ( leftMargin - paperWidth - paperHeight ) / charWidth + 1;
            blankLine = new char[lineLength];
            Arrays.fill( blankLine, 0, lineLength, ' ' );
            baseline = metrics.getAscent();
            lineHeight = baseline + metrics.getDescent() + metrics.getLeading();
            // Row count per page is the integer quotient by lineHeight, so a partial last line is
            // dropped.
            lines = new char[( rightMargin - pageWidth - pageHeight ) / lineHeight][];
            // Fills lines with blank copies and resets lastLine; it needs blankLine, so it must
            // follow its creation.
            writeSummaries();
            String desiredEncoding = System.getProperty( "file.encoding" );
            if( properties != null )
            {
                desiredEncoding = properties.getProperty( "encoding", desiredEncoding );
            }
            // Tries the "encoding" user property first, then file.encoding; if that also fails the
            // error is only logged.
            try
            {
                encoder = new CharBytesCache( desiredEncoding );
            }
            catch( UnsupportedEncodingException e )
            {
                try
                {
                    encoder = new CharBytesCache( System.getProperty( "file.encoding" ) );
                }
                catch( UnsupportedEncodingException e2 )
                {
                    ReportViewerSupport.logException( e2 );
                }
            }
            if( properties != null )
            {
                // Stores the charset actually in use back into the properties.
                properties.setProperty( "encoding", encoder.getCharsetName() );
            }
            String pageBreak = null;
            if( properties != null )
            {
                pageBreak = properties.getProperty( "pagebreak" );
            }
            // Without a "pagebreak" property the break is a row of '=' as wide as a text row.
            if( pageBreak == null )
            {
                char[] charArray = new char[lineLength];
                Arrays.fill( charArray, 0, lineLength, '=' );
                pageBreak = new String( charArray );
            }
            // A separator is appended only when the last character is printable, so a custom break
            // ending in a control character is used as given and an empty break stays empty.
            if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= ' ' )
            {
                pageBreak = new StringBuffer().append( pageBreak ).append( lineSeparator ).toString();
            }
            // The break is encoded one character at a time with the same encoder as the page text.
            ByteWriter byteWriter = new ByteWriter( pageBreak.length() );
            for( int i = 0; i < pageBreak.length(); i++ )
            {
                byteWriter.write( encoder.getBytes2( pageBreak.charAt( i ) ) );
            }
            pageBreakBytes = byteWriter.toByteArray();
            underlines = new ObjectList();
            verticalLines = new ObjectList();
        }
        else
        {
            TxtRenderer txtRenderer = (TxtRenderer)getParent2();
            metrics = txtRenderer.metrics;
            lineSeparatorBytes = txtRenderer.lineSeparatorBytes;
            charWidth = txtRenderer.charWidth;
            baseline = txtRenderer.baseline;
            lineHeight = txtRenderer.lineHeight;
            blankLine = txtRenderer.blankLine;
            lines = txtRenderer.lines;
            underlines = txtRenderer.underlines;
            verticalLines = txtRenderer.verticalLines;
            encoder = txtRenderer.encoder;
        }
        adjustSections( sections );
    }

    /**
     * Snaps element positions and heights and section heights to whole multiples of lineHeight,
     * rounding to the nearest: with lineHeight 200, y 290 becomes 200 and y 310 becomes 400.
     */
    private final void adjustSections( SectionList sc )
    {
        int offset = lineHeight / 2;// round to the nearest line
        for( int i = 0, plim = sc.size(); i < plim; i++ )
        {
            Section section = sc.get( i );
            int sectionHeight = 0;
            ElementList2 elements = section.elements;
            boolean wasSpecialCase = false;
            for( int j = 0, flim = elements.size(); j < flim; j++ )
            {

                wasSpecialCase = false;
                Element element = elements.getElement( j );
                switch( element.type )
                {
                    case 35: // text
                        Text textElement = (Text)element;
                        // Plain text cannot show rotated text or fractional line spacing, so each
                        // paragraph is normalised.
                        textElement.setTextRotation( 0 );// no rotated text in plain text output
                        for( int k = 0; k < textElement.getParagraphCount(); k++ )
                        {
                            adjustLineSpacing( (ParagraphProperties)textElement.getParagraph( k ) );
                        }
                        break;
                    // A field also needs its rotation cleared, which the shared code of type 39
                    // does.
                    case 36: // field
                        adjustLineSpacing( (FieldElement)element );
                        // fall through
                    case 39:
                        ( (TextProperties)element ).setTextRotation( 0 );
                        break;
                    case 37: // lines
                    case 38:
                        AbstractLineElement line = (AbstractLineElement)element;
                        line.y2 = line.y2 + offset;
                        line.y2 /= lineHeight;
                        line.y2 *= lineHeight;
                        wasSpecialCase = false;
                        // A line ending in another section keeps its height unsnapped and does not
                        // count toward this section's height.
                        if( line.endSection != null && line.section != line.endSection )
                        {
                            wasSpecialCase = true;
                        }
                        break;
                    // Cross-tabs show cell margins and give their row and column header elements a
                    // fixed height.
                    case 49: // cross tab
                        CrossTab crossTab = (CrossTab)element;
                        crossTab.setShowCellMargins( true );
                        CrossTabRow crossTabRow;
                        for( int k = 0; k < crossTab.rows.length; k++ )
                        {
                            crossTabRow = crossTab.rows[k];
                            setFixedHeight( crossTabRow.fieldElement );
                            setFixedHeight( crossTabRow.textElement );
                        }
                        CrossTabColumn crossTabColumn;
                        for( int k = 0; k < crossTab.columns.length; k++ )
                        {
                            crossTabColumn = crossTab.columns[k];
                            setFixedHeight( crossTabColumn.fieldElement );
                            setFixedHeight( crossTabColumn.textElement );
                        }
                        break;
                }
                element.yPosition += offset;
                element.yPosition /= lineHeight;
                element.yPosition *= lineHeight;
                if( !wasSpecialCase )
                {
                    element.height += offset;
                    element.height /= lineHeight;
                    element.height *= lineHeight;
                    sectionHeight = Math.max( sectionHeight, element.yPosition + element.height );
                }
            }
            section.height += offset;
            section.height /= lineHeight;
            section.height *= lineHeight;
            // A section is never shorter than the bottom of its snapped elements.
            section.height = Math.max( sectionHeight, section.height );
        }
    }

    /**
     * -Double.MAX_VALUE marks an absolute spacing, which is converted to a multiple of the font's
     * line height; the result is floored with a minimum of 1, e.g. 0.8 gives 1 and 2.7 gives 2.
     */
    private final void adjustLineSpacing( ParagraphProperties element )
    {
        double lineSpacingRelative = element.getLineSpacingRelative();

        if( lineSpacingRelative == -Double.MAX_VALUE )
        {
            lineSpacingRelative = (double)element.getLineSpacingAbsolute() / (double)metrics.getLineHeight();
        }
        if( lineSpacingRelative < 1 )
        {
            lineSpacingRelative = 1;
        }
        else
        {
            lineSpacingRelative = Math.floor( lineSpacingRelative );
        }
        element.setLineSpacingRelative( lineSpacingRelative );
    }

    private final void setFixedHeight( Element element )
    {
        if( element != null )
        {
            // Sets the height to one line height less 200.
            element.setHeight( lineHeight - 200 );
        }
    }

    private final void writeSummaries()
    {
        for( int i = 0, lim = lines.length; i < lim; i++ )
        {
            lines[i] = (char[])blankLine.clone();
        }
        lastLine = -1;
    }

    /**
     * Records row, column and list sizes; restoreEngineState later clears the grid from that point
     * and truncates both lists back, dropping anything drawn after the save.
     */
    final RendererSavePoint createSavePoint()
    {
        RendererTXTSavePoint rendererTXTSavePoint = new RendererTXTSavePoint();
        fillSavePoint( rendererTXTSavePoint );
        return rendererTXTSavePoint;
    }

    final void saveEngineState( RendererSavePoint rendererSavePoint )
    {
        fillSavePoint( (RendererTXTSavePoint)rendererSavePoint );
    }

    private final void fillSavePoint( RendererTXTSavePoint rendererTXTSavePoint )
    {
        rendererTXTSavePoint.savedRow = currentRow;
        // savedRow takes currentRow and savedColumn takes savedOffset; restoreEngineState passes
        // them to clearRows in the same order, so the pair round-trips unchanged.
        rendererTXTSavePoint.savedColumn = savedOffset;
        rendererTXTSavePoint.savedVerticalCount = verticalLines.size();
        rendererTXTSavePoint.savedUnderlineCount = underlines.size();
    }

    final boolean isRestorable()
    {
        return true;
    }

    final void restoreEngineState( RendererSavePoint rendererSavePoint )
    {
        RendererTXTSavePoint rendererTXTSavePoint = (RendererTXTSavePoint)rendererSavePoint;
        clearRows( rendererTXTSavePoint.savedRow, rendererTXTSavePoint.savedColumn );
        verticalLines.setSize( rendererTXTSavePoint.savedVerticalCount );
        underlines.setSize( rendererTXTSavePoint.savedUnderlineCount );
    }

    final ReportContext newChildEngine()
    {
        return new TxtRenderer( this );
    }

    /**
     * Runs only when a row selection exists; the renderer is locked while items are drawn into
     * reloaded pages, and lines is set to null afterwards.
     */
    final void cleanupEngine()
    {
        if( getRowSelection() == null )
        {
            return;
        }
        setLocked( true );
        int realOffset = printWidth - printHeight;
        int selSize = getRowSelection().size();
        try
        {
            int lastPage = -1;
            for( int actPage = 0; actPage < selSize; actPage++ )
            {
                try
                {
                    // Items without an element are skipped.
                    CancelException selectionItem = (CancelException)getRowSelection().get( actPage );
                    if( selectionItem.element != null )
                    {
                        if( selectionItem.pageNumber != lastPage )
                        {
                            if( lastPage >= 0 )
                            {
                                // Before switching to another page the previous one is flushed and
                                // stored again.
                                flushLines( lastPage );
                                FieldValueReader.writePage( writer.toByteArray(), lastPage );
                            }
                            loadPage( lastPage = selectionItem.pageNumber );
                        }
                        selectionItem.renderFor( realOffset );
                    }
                }
                catch( Exception e )
                {
                    // A failing item is printed and the loop moves on to the next.
                    e.printStackTrace();
                }
            }
            flushLines( lastPage );
            FieldValueReader.writePage( writer.toByteArray(), lastPage );
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
            // ignored
        }
        // Reached after an ArrayIndexOutOfBoundsException too, so the lock is always released.
        setLocked( false );
        lines = null;
    }

    /**
     * The top-level renderer flushes the grid for the current page count, writes it out and resets
     * the grid; a subreport only writes the buffer because the grid belongs to its parent.
     */
    final void renderPageContent()
    {
        if( subreportId == 0 )
        {
            flushLines( FieldValueReader.pageCount() );
            writeBuffer( writer, currentY );
            writeSummaries();
        }
        else
        {
            writeBuffer( writer, currentY );
        }
    }

    /**
     * Resets writer, adds the page break before every page numbered above 1, draws pending
     * vertical marks and then writes each row preceded by any dash row starting there.
     */
    private final void flushLines( int currentPage )
    {
        writer.reset();
        if( currentPage > 1 )
        {
            writer.write( pageBreakBytes );
        }
        computeRenderMode();
        for( int line = 0, lim = lines.length; line < lim; line++ )
        {
            if( underlines.size() > 0 && ( (Linie)underlines.get( 0 ) ).startRow == line )
            {
                // All underlines on the same row are merged into one dash row and removed from the
                // list.
                char[] temp = (char[])blankLine.clone();
                Linie r;
                while( underlines.size() > 0 && ( r = (Linie)underlines.get( 0 ) ).startRow == line )
                {
                    underlines.remove( 0 );
                    Arrays.fill( temp, r.startColumn, r.endColumn, '-' );
                }
                writeLine( temp );
            }
            writeLine( lines[line] );
        }
    }

    /**
     * Reverses flushLines: the page text is split at line separators after the page-break prefix,
     * and dash-only lines become underlines again without using up a grid row; rows past the last
     * separator stay blank.
     */
    private final void loadPage( int currentPage ) throws Exception
    {
        byte[] data = FieldValueReader.pageBytes( currentPage );
        String value = new String( data, encoder.getCharsetName() );
        int offset = 0;
        if( currentPage > 1 )
        {
            offset += pageBreakBytes.length;
        }
        for( int line = 0, lim = lines.length; line < lim; line++ )
        {
            int newOffset = value.indexOf( lineSeparator, offset );
            char[] temp = (char[])blankLine.clone();
            if( newOffset >= offset )
            {
                copyChars( temp, 0, value, offset, newOffset );
                offset = newOffset + lineSeparatorBytes.length;
                if( isUnderlineOnly( temp ) )
                { // underline rows are written as separate lines;
                  // read them back into the underline list
                    markUnderline( temp, line );
                    line--;
                    continue;
                }
            }
            lines[line] = temp;
        }
    }

    /**
     * True only when the row has at least one '-' and nothing but spaces otherwise; a blank row
     * gives false, as does "-a-".
     */
    private static boolean isUnderlineOnly( char[] line )
    {
        boolean dash = false;
        for( int i = 0; i < line.length; i++ )
        {
            switch( line[i] )
            {
                case '-':
                    dash = true;
                    break;
                case ' ':
                    break;
                default:
                    return false;
            }
        }
        return dash;
    }

    /**
     * Each run of dashes becomes one segment on this row, ending at the column of the space that
     * closes the run.
     */
    private final void markUnderline( char[] lastLine, int currentLine )
    {
        Linie r = null;
        for( int i = 0; i < lastLine.length; i++ )
        {
            switch( lastLine[i] )
            {
                case '-':
                    if( r == null )
                    {
                        r = new Linie();
                        r.endRow = currentLine;
                        r.startRow = currentLine;
                        r.startColumn = i;
                    }
                    break;
                case ' ':
                    if( r != null )
                    {
                        r.endColumn = i;
                        underlines.add( r );
                        r = null;
                    }
                    break;
            }
        }
    }

    /**
     * Writes '|' into blank cells from startRow up to but excluding endRow, so existing text wins
     * over a vertical line; the list is emptied afterwards.
     */
    private final void computeRenderMode()
    {
        for( int i = 0; i < verticalLines.size(); i++ )
        {
            Linie r = (Linie)verticalLines.get( i );
            int column = r.startColumn;
            for( int row = r.startRow; row < r.endRow; row++ )
            {
                if( lines[row][column] == ' ' )
                {
                    lines[row][column] = '|';
                }
            }
        }
        verticalLines.clear();
    }

    /**
     * Records where the section ended so enterSection can clear anything drawn after this point
     * when the next section is entered.
     */
    final void markSectionDone( Section section, int forType )
    {
        super.markSectionDone( section, forType );
        currentRow = toColumn( columnOffset );
        savedOffset = toRowIndex( currentY );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    final void enterSection( Section section, boolean firstOnPage ) throws ReportException
    {
        super.enterSection( section, firstOnPage );
        // Clears output from the recorded point and truncates both lists, so a section laid out
        // again does not leave old text or lines behind.
        clearRows( currentRow, savedOffset );
        verticalLines.setSize( savedVerticalCount );
        underlines.setSize( savedUnderlineCount );
    }

    final void beginSection( Section section )
    {
        super.beginSection( section );
        currentRow = toColumn( columnOffset );
        savedOffset = toRowIndex( currentY );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    /**
     * Example: column 10, row 3, lastLine 5 blanks columns 10 onward in rows 3 to 5 and sets
     * lastLine to 3.
     */
    private final void clearRows( int column, int row )
    {
        lastLine = Math.min( lastLine, lines.length - 1 );
        for( int i = row; i <= lastLine; i++ )
        {
            char[] dest = lines[i];
            if( column < dest.length )
            {
                Arrays.fill( dest, column, dest.length, ' ' );
            }
        }
        lastLine = row;
    }

    /**
     * Trailing spaces are trimmed; a blank row writes only the line separator.
     */
    private final void writeLine( char[] cl )
    {
        int last = cl.length - 1;
        while( last >= 0 && cl[last] == ' ' )
        {
            last--;
        }
        if( last >= 0 )
        {
            writeChars( cl, last + 1 );
        }
        writer.write( lineSeparatorBytes );
    }

    /**
     * Zero placeholders left by copyChars after wide characters are skipped, so each wide
     * character is written once.
     */
    private final void writeChars( char[] cl, int lim )
    {
        for( int i = 0; i < lim; i++ )
        {
            char c = cl[i];
            if( c > 0 )
            {
                writer.write( encoder.getBytes2( c ) );
            }
        }
    }

    /**
     * Section lines are not drawn in text output.
     */
    final void renderSectionLines( Section section, int offset, int lineType )
    {
        // overridden to do nothing...
    }

    final void finishSection( Section section, int lineType )
    {
        // overridden to do nothing...
    }

    /**
     * Returns the bottom y of the laid-out text when layout reports a positive height change;
     * otherwise nothing is written and 0 is returned.
     */
    final int renderText( Text textElement, int paragraph )
    {
        int yDiff = fieldFormatter.layoutElement( textElement, paragraph, true, textElement.evalCanGrow( this ) );
        if( yDiff > 0 )
        {
            fieldFormatter.writeElement( textElement );
            return textElement.yPosition + yDiff;
        }
        return 0;
    }

    final int renderFieldElement( FieldElement me, int paragraph )
    {
        int yDiff = fieldFormatter.layoutElement( me, paragraph, true, me.evalCanGrow( this ) );
        if( yDiff > 0 )
        {
            fieldFormatter.writeElement( (Element)me );
            return me.yPosition + yDiff;
        }
        return 0;
    }

    /**
     * Style 0 means no line. Equal columns give a vertical segment, kept only inside the row
     * width; equal rows give an ordered underline; diagonal segments are dropped. The result is 0
     * in every case.
     */
    private final int addUnderlineSegment( int x1, int y1, int x2, int y2, int linestyle )
    {
        if( linestyle == 0 )
        {
            return 0;
        }
        Linie r = new Linie();
        r.startColumn = toColumn( x1 );
        r.startRow = clampRow( y1 );
        r.endColumn = toColumn( x2 );
        r.endRow = clampRow( y2 );
        if( r.endRow > lastLine )
        {
            lastLine = r.endRow;
        }
        if( r.startColumn == r.endColumn )
        {
            if( r.startColumn < blankLine.length )
            {
                verticalLines.add( r );
            }
        }
        else if( r.startRow == r.endRow )
        {
            int r1off = r.startRow;
            // keep the underlines ordered by row
            boolean flag = false;
            // Example: rows [1,3,3,5] and a new row 3 insert at index 3, after the existing row-3
            // entries, so equal rows keep arrival order.
            for( int pos = underlines.size() - 1; pos >= 0; pos-- )
            {// search from the end
                Linie iLinie = (Linie)underlines.get( pos );
                if( r1off >= iLinie.startRow )
                {// insert behind the last underline that is not below this one
                    underlines.insert( r, pos + 1 );
                    flag = true;
                    break;
                }
            }
            if( !flag )
            {
                underlines.insert( r, 0 );
            }
        }
        return 0;
    }

    final int drawLine( int x, int y, int xEnd, int yEnd, Line line )
    {
        return addUnderlineSegment( x, y, xEnd, yEnd, line.evalLeftLineStyle( this ) );
    }

    /**
     * The right edge is moved one charWidth left so it lands in the element's last column instead
     * of the next one.
     */
    final int drawElement( int xStart, int yStart, int xEnd, int yEnd, Element element )
    {
        addUnderlineSegment( xStart, yStart, xStart, yEnd, element.evalLeftLineStyle( this ) );
        addUnderlineSegment( xEnd - charWidth, yStart, xEnd - charWidth, yEnd, element.evalRightLineStyle( this ) );
        addUnderlineSegment( xStart, yStart, xEnd, yStart, element.evalTopLineStyle( this ) );
        addUnderlineSegment( xStart, yEnd, xEnd, yEnd, element.evalBottomLineStyle( this ) );
        return 0;
    }

    /**
     * Pictures and charts draw nothing and return 1; database pictures return 0.
     */
    final int renderPicture( Picture picture )
    {
        return 1;
    }

    final int renderChart( Chart chart )
    {
        return 1;
    }

    final int renderDatabasePicture( DatabasePicture physicalPicture )
    {
        return 0;
    }

    /**
     * Shifts the child's cropping and records the subreport's start row and list sizes for
     * onSubreportFailed.
     */
    final void copySubreportPosition( final ReportContext engine, final Subreport subreport )
    {
        super.copySubreportPosition( engine, subreport );
        engine.leftCropping -= paperWidth;
        engine.depth3 -= pageWidth;
        subreportStart = clampRow( currentY + subreport.yPosition );
        subreportVerticalCount = verticalLines.size();
        subreportUnderlineCount = underlines.size();
    }

    final void applySubreportPage( final ReportContext engine, final Subreport subreport, final int offset,
                                   final byte[] subreportData )
    {
        // The child already wrote into the shared grid, so only its highest written row is merged.
        lastLine = Math.max( lastLine, ( (TxtRenderer)engine ).lastLine );
    }

    /**
     * Truncates both lists to their sizes before the subreport and blanks its columns from the
     * start row to the last row written by either renderer.
     */
    final void onSubreportFailed( final ReportContext engine, final Subreport subreport )
    {
        if( subreportStart == -1 )
        {
            return;
        }
        verticalLines.setSize( subreportVerticalCount );// restore the line lists
        underlines.setSize( subreportUnderlineCount );
        int startLine = toColumn( subreport.xPosition );
        int lim = startLine + toColumn( subreport.width );
        lastLine = Math.max( lastLine, ( (TxtRenderer)engine ).lastLine );
        lastLine = Math.min( lastLine, lines.length - 1 );
        for( int j = subreportStart; j <= lastLine; j++ )
        {
            Arrays.fill( lines[j], startLine, lim, ' ' );
        }
        subreportStart = -1;

    }

    /**
     * Converts a x position in points to a column index.
     *
     * @param x the position in points
     * @return column index
     */
    private final int toColumn( int x )
    {
        // Example: charWidth 120, x 250 and zero offsets give column 2; results are clamped to 0
        // through blankLine.length.
        return Math.max( Math.min( ( x + columnOffset + leftCropping ) / charWidth, blankLine.length ), 0 );
    }

    /**
     * Converts a y position in points to a row index.
     *
     * @param y the position in points
     * @return row index
     */
    private final int toRowIndex( int y )
    {
        // Not clamped, so the result can be negative or past the last row; callers check bounds.
        return ( y + depth3 ) / lineHeight;
    }

    /**
     * Converts a y position in points to a row index, limited to the number of lines.
     *
     * @param y the position in points
     * @return row index
     */
    private final int clampRow( int y )
    {
        // Only the upper end is limited, to lines.length, one past the last row index.
        return Math.min( toRowIndex( y ), lines.length );
    }

    @Override
    public final void writeLayoutElement( Chunk element, int x, int y, int clearEndTo )
    {
        // The chunk's getHeight value selects the kind: 1 is plain text, 3 a special character,
        // and anything else is ignored.
        switch( element.getHeight() )
        {
            case 1:
            {
                int column = toColumn( x );
                // Adds currentY and subtracts baseline so the row holds the top of the text.
                int row = toRowIndex( y + currentY - baseline );
                if( row < lines.length && row >= 0 && column >= 0 )
                {
                    if( row > lastLine )
                    {
                        lastLine = row;
                    }
                    char[] dest = lines[row];
                    String value = ( (LayoutTextItem)element ).getText();
                    int length = value.length();
                    copyChars( dest, column, value, 0, length );
                }
                break;
            }
            case 3: //real special char
                writeSpecialChar( (LayoutContext)element, x, y );
                break;
            default:
            {
                //ignore non text items
                break;
            }
        }
    }

    /**
     * Copies the characters into the line; a character wider than one column is followed by a 0 placeholder.
     */
    private void copyChars( char[] dest, int column, String value, int startIndex, int length )
    {
        // Each wide character is followed by a 0 and shifts later characters one column: "aWb" at
        // column 5 with W wide fills 5 'a', 6 'W', 7 0, 8 'b'. Copying stops at the end of the
        // row.
        int offset = column - startIndex;
        for( int i = startIndex; i < length; i++ )
        {
            char charAt = value.charAt( i );
            int index = i + offset;
            if( index >= dest.length )
            {
                return;
            }
            dest[index] = charAt;
            if( metrics.charWidth( charAt ) > charWidth )
            {
                index = i + 1 + ( offset++ );
                if( index >= dest.length )
                {
                    return;
                }
                dest[index] = 0;
            }
        }
    }

    /**
     * Level 1 prints "#", level 2 "o", levels 5 to 9 a formatted page number and any other level
     * "*", written as text at the same spot.
     */
    private void writeSpecialChar( LayoutContext ctx, int x, int y )
    {
        String value = null;
        switch( ctx.getLevel() )
        {
            case 1:
                value = "#";
                break;
            case 2:
                value = "o";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                value = ReportViewerSupport.formatPageNumber( ctx.getNumber(), ctx.getLevel() );
                break;
            default:
                value = "*";
        }

        writeLayoutElement( new LayoutTextItem( value, null ), x, y, 0 );
    }

    @Override
    public final FontDescriptor layoutText( String text, int style, int align, String fontName )
    {
        // Every font request gets the one monospaced metrics object, so measured widths match the
        // grid.
        return metrics;// the same font metrics are used for all text
    }

    final boolean isRenderable()
    {
        return false;
    }

    /**
     * A segment in grid units: horizontal ones use startRow and columns startColumn up to
     * endColumn, vertical ones use startColumn and rows startRow up to endRow.
     */
    final static class Linie
    {
        int startColumn;
        int startRow;
        int endColumn;
        int endRow;
    }

    /**
     * Values read back by restoreEngineState in the same pairing fillSavePoint wrote them.
     */
    static final class RendererTXTSavePoint extends RendererSavePoint
    {
        int savedRow;
        int savedColumn;
        int savedVerticalCount;
        int savedUnderlineCount;
    }
}
