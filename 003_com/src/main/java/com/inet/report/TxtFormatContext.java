/*
 * Renders report pages as plain text on a grid of characters: each page is an array of character
 * rows, sized by dividing the printable paper area by the width of a space and by the line height
 * of one monospaced font. Before rendering, every section is snapped to that grid so element
 * positions and heights fall on whole rows. Text chunks are copied into rows by converting twips
 * to columns and rows, and borders and lines become GridSpan entries. Vertical lines are stamped
 * into the rows when a page is written, and horizontal ones are emitted as extra lines of dashes.
 * Subreport renderers share the parent's rows, span lists, font and encoding, so their output
 * lands in the same grid. Recorded positions and list sizes let a band be wiped and redrawn, and
 * deferred elements are written at the end by parsing stored pages back into rows.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.layout.AwtTextMetrics;
import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.list.ElementList;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.BinaryWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

/**
 * Handles the rendering in the Text format (.txt). This renders the report on
 * the monospaced screen layout.
 */
final class TxtFormatContext extends ExportRenderer {

    // A blank line with one character per column
    private transient char[]               blankLine;

    // The character rows of the current page
    private transient char[][]             pageRows;

    // Number of twips equivalent to a character width
    private transient int                  charWidth;

    // Number of twips equivalent to a character height
    private transient int                  lineHeight;

    // The ascent of the font in twips
    private transient int                  ascent;

    // Extra offset for the x position of crosstabs.
    private transient int                  extraOffset;

    /**
     * The encoded page break that is written before each page after the first.
     */
    private transient byte[]               pageBreakBytes;

    /**
     * Defines the encoding of the stream.
     */
    private transient CharEncoding         encoding;

    /**
     * Holds the data before a part is rendered.
     */
    private transient int                  savedColumn, savedRow;

    /** The highest row in use, limits the area to clear. */
    private transient int                  maxRow;
    /**
     * Size of verticalLines recorded by savePreviousFlags and recordRowIndex; onRenderPart
     * truncates the list back to it.
     */
    private transient int                  savedLineCount;
    /**
     * Size of underlines recorded at the same points as savedLineCount and used in the same way.
     */
    private transient int                  savedUnderlineCount;
    /** helper for subreport rendering. */
    private int                            subreportStartRow = -1, subreportLineCount, subreportUnderlineCount;

    /**
     * The font to use, with sizes already converted to twips.
     */
    private transient AwtTextMetrics       font;

    /** Contains all vertical lines to draw. */
    private transient ObjectList           verticalLines;

    /** Contains all underlines to draw, ordered by row. */
    private transient ObjectList           underlines;

    /**
     * Lays out the text and field elements.
     */
    private transient LayoutHelper         textLayout;

    /**
     * Line separator: the system value, overridden by the "newline" user property. Used through
     * newlineBytes when writing rows and directly when parsePage looks for row ends.
     */
    private transient String               newline;

    /**
     * Encoded with String.getBytes(), the platform default charset, not with the chosen output
     * encoding.
     */
    private transient byte[]               newlineBytes;

    /**
     * Creates the context for the txt export.
     *
     * @param engine the engine that started the export
     */
    public TxtFormatContext( Engine engine ) {
        // Constructor for the main renderer; subreport renderers come from the private constructor
        // and copy this renderer's grid state in onRenderStart.
        setEngine( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasGroupTree() {
        return false;
    }

    /**
     * Used only by createSubRenderer for subreports.
     */
    private TxtFormatContext( ReportRenderer parent ) {
        super( parent );
    }

    @Override
    protected final void onRenderStart() {
        // Created for every renderer, main or sub, because the layout helper is not shared.
        textLayout = LayoutHelper.create( this );
        // Only the main renderer computes the font, grid size, encoding and page break; a
        // subrenderer takes the same objects by reference, so all of them write into one grid.
        if( isMainRenderer() ) {
            String fontName = EngineUtils.settings.get( "txt.fontname", "MONOSPACED" );
            if( fontName.length() == 0 ) {
                fontName = "MONOSPACED";
            }
            // Worked example: the default "13.33" times 15 is 199.95, rounded to 200 twips; a size
            // below 3 points is raised to 45 twips. A value that cannot be parsed also ends up at
            // 200.
            int fontSizeTwips;
            try {
                // 15 twips per point
                fontSizeTwips = (int)Math.round( Double.parseDouble( EngineUtils.settings.get( "txt.fontsize", "13.33" ) ) * 15 );
                if( fontSizeTwips < 45 ) {
                    fontSizeTwips = 45;
                }
            } catch( Throwable e ) {
                if( BaseUtils.isWarn() ) {
                    BaseUtils.warning2( e );
                }
                fontSizeTwips = 200;
            }
            font = new AwtTextMetrics( FontNameMapper.createFontFor( fontName, 0, fontSizeTwips ), fontName, fontSizeTwips );
            // The user properties may be unavailable; props then stays null and every setting read
            // from it keeps its default.
            Properties props = null;
            try {
                props = getEngine().getUserProperties();
            } catch( ReportException e ) {
                // it is possible that the Properties are unavailable
            }
            newline = System.getProperty( "line.separator", "\n" );
            if( props != null ) {
                newline = props.getProperty( "newline", newline );
            }
            newlineBytes = newline.getBytes();
            // One column is the width of a space; glyphs wider than that are handled in copyText
            // by taking an extra cell.
            charWidth = font.charWidth( ' ' );
            int rowCount;
            {
                // add 1 char, the last printable char of a line can reach over the printable width
                int rowLength = ( getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight() ) / charWidth + 1;
                // Example: with a printable width of 9360 twips and charWidth 120, the row has 78
                // + 1 = 79 columns.
                blankLine = new char[rowLength];
                Arrays.fill( blankLine, 0, rowLength, ' ' );
            }
            ascent = font.getAscent();
            // One grid row covers a full line of the font: ascent plus descent plus leading.
            lineHeight = ascent + font.getDescent() + font.getLeading();
            {
                ReportProperties reportProperties = getReportProperties();
                // Rows are whole lines that fit between the top and bottom margins; a remainder is
                // dropped.
                rowCount = ( reportProperties.getPaperHeight() - reportProperties.getMarginTop() - reportProperties.getMarginBottom() ) / lineHeight;
                // When the margins leave no room, the row count becomes 0 and the paper height is
                // set to exactly the two margins, so the page and the grid agree.
                if( rowCount <= 0 ) {
                    rowCount = 0;
                    reportProperties.setPaperHeight(rowCount * lineHeight + reportProperties.getMarginTop() + reportProperties.getMarginBottom());
                }
                // Allocated once for the main renderer and reused for every page; resetRows fills
                // each row.
                pageRows = new char[rowCount][];
                resetRows();
            }
            // Codepage: the "encoding" user property, else the JVM file.encoding. If it is
            // unsupported, file.encoding is used instead.
            String cp = System.getProperty( "file.encoding" );
            if( props != null ) {
                cp = props.getProperty( "encoding", cp );
            }
            try {
                encoding = new CharEncoding( cp );
            } catch( UnsupportedEncodingException e ) {
                // fall back to the default encoding
                try {
                    encoding = new CharEncoding( System.getProperty( "file.encoding" ) );
                } catch( UnsupportedEncodingException e1 ) {
                    // may not happen
                    BaseUtils.printStackTrace( e1 );
                }
            }
            // The properties then hold the codepage actually chosen, which may differ from the one
            // requested.
            if( props != null ) {
                props.setProperty( "encoding", encoding.getCodepage() );
            }
            // the separator written between the pages
            String pageBreak = null;
            if( props != null ) {
                pageBreak = props.getProperty( "pagebreak" );
            }
            // Default separator is a row of '=' exactly as wide as the grid.
            if( pageBreak == null ) {
                char[] sep = new char[blankLine.length];
                Arrays.fill( sep, 0, sep.length, '=' );
                pageBreak = new String( sep );
            }
            // A newline is appended only when the break ends with a printable character, so a
            // custom break that ends in a control character such as a form feed gets none; an
            // empty break adds nothing.
            if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= ' ' ) {
                pageBreak += newline;
            }
            // The break is encoded once here. writePage puts it before every page after the first,
            // and parsePage skips it by its length.
            BinaryWriter writer = new BinaryWriter( pageBreak.length() );
            for( int i = 0; i < pageBreak.length(); i++ ) {
                writer.write( encoding.get( pageBreak.charAt( i ) ) );
            }
            pageBreakBytes = writer.toByteArray();
            underlines = new ObjectList();
            verticalLines = new ObjectList();
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "TXT Font:       \t" + fontName );
                BaseUtils.debug( "TXT char width: \t" + charWidth + " twips" );
                BaseUtils.debug( "TXT char height:\t" + lineHeight + " twips" );
                BaseUtils.debug( "TXT row count:  \t" + rowCount );
                BaseUtils.debug( "TXT char per line:\t" + blankLine.length );
            }
        } else {
            // A subrenderer shares these objects by reference; newline, pageBreakBytes and maxRow
            // are not copied from the parent.
            TxtFormatContext parentRenderer = (TxtFormatContext)getParentRenderer();
            font = parentRenderer.font;
            newlineBytes = parentRenderer.newlineBytes;
            charWidth = parentRenderer.charWidth;
            ascent = parentRenderer.ascent;
            lineHeight = parentRenderer.lineHeight;
            blankLine = parentRenderer.blankLine;
            pageRows = parentRenderer.pageRows;
            underlines = parentRenderer.underlines;
            verticalLines = parentRenderer.verticalLines;
            encoding = parentRenderer.encoding;
        }
        // Runs after the metrics are known, since snapping rounds to lineHeight and charWidth.
        layoutSections( getSections() );
    }

    /**
     * Rounds each element's y and height to the nearest multiple of lineHeight. Each section's
     * height becomes the larger of its own rounded height and the lowest element bottom. Example
     * with lineHeight 240: y 350 gives (350 + 120) / 240 * 240 = 240, y 370 gives 480.
     */
    private final void layoutSections( ArrayList<Section> sections ) {
        int lineHeightHalf = lineHeight / 2;
        for( int sectionNumber = 0, sectionSize = sections.size(); sectionNumber < sectionSize; sectionNumber++ ) {
            Section section = sections.get( sectionNumber );
            ElementList elements = section.getElementList();
            int sectionHeight = 0;
            boolean ignoreHeight = false;
            for( int i = 0, n = elements.size(); i < n; i++ ) {
                Element element = elements.getElement( i );
                switch( element.getType() ) {
                    case 35: // text
                        Text text = (Text)element;
                        // Rows hold horizontal text only, so any rotation is cleared.
                        text.setTextRotation( 0 );
                        for( int j = 0; j < text.getParagraphCount(); j++ ) {
                            roundLineSpacing( text.getParagraph( j ) );
                        }
                        break;
                    case 36: // field element
                        roundLineSpacing( (FieldElement)element );
                        //$FALL-THROUGH$
                    case 39: // crosstab cell
                        ((TextProperties)element).setTextRotation( 0 );
                        break;
                    case 37: // line
                    case 38: // box
                        final AbstractLineElement lineElement = ((AbstractLineElement)element);
                        // Only the end point of a line or box is rounded here; its start is
                        // rounded with every other element below.
                        int newYLine = (lineElement.getY2() + lineHeightHalf) / lineHeight * lineHeight;
                        lineElement.setY2(newYLine);
                        //now, if the end point of the line is NOT within this section,
                        //we prohibit the section from shrinking to that point
                        ignoreHeight = (lineElement.getEndSection() != null) && (lineElement.getParent() != lineElement.getEndSection());
                        //the begin position of the line is rounded below
                        break;
                    case 49: // crosstab
                        CrossTab xt = (CrossTab)element;
                        xt.setShowCellMargins( true );
                        // Snaps the crosstab's x to the nearest column; example with charWidth
                        // 120: x 1000 gives (1000 + 60) / 120 = 8 columns, which is 960 twips.
                        xt.setX(( xt.getX() + charWidth / 2 ) / charWidth * charWidth);
                        // Fix extraOffset for correct place of XT.
                        if( charWidth > 100 ) {
                            extraOffset = charWidth - 100;
                        }
                        // removes all grid lines
                        CrossTabGridLineFormat[] crossTabGridLineFormat = xt.getCrossTabGridLineFormat();
                        // All grid line widths are set to zero, so the crosstab draws no grid
                        // lines.
                        for( int j = 0; j < crossTabGridLineFormat.length; j++ ) {
                            crossTabGridLineFormat[j].width = 0;
                        }
                        xt.setCrossTabGridLineFormat( crossTabGridLineFormat );
                        for( int i2 = 0; i2 < xt.getRowCount(); i2++ ) {
                            CrossTabRow row = xt.getRow( i2 );
                            // Row headers are snapped in width only; column headers below are
                            // snapped in width and height, 200 twips shorter than whole lines.
                            snapElementToGrid( row.getFieldElement(), true, false, 2 );
                            snapElementToGrid( row.getTextElement(), true, false, 2 );
                        }
                        for( int i2 = 0; i2 < xt.getColumnCount(); i2++ ) {
                            CrossTabColumn column = xt.getColumn( i2 );
                            snapElementToGrid( column.getFieldElement(), true, true, 2 );
                            snapElementToGrid( column.getTextElement(), true, true, 2 );
                        }
                        HashSet<Object> rows = new HashSet<Object>();
                        for( int i2 = 0; i2 < xt.getCellCount(); i2++ ) {
                            CrossTabCell cell = xt.getCell( i2 );
                            // HashSet.add is true only the first time a row object is seen, so
                            // lastInRow is true for the first cell met in each row, and only those
                            // cells get their height snapped.
                            boolean lastInRow = rows.add( cell.row );
                            for( int j = 0, fieldCount = cell.getFieldElementCount(); j < fieldCount; j++ ) {
                                // Within a cell, only the last field element loses the extra 200
                                // twips from its snapped height.
                                int height = j == fieldCount - 1 ? 2 : 0;
                                snapElementToGrid( cell.getFieldElement( j ), false, lastInRow, height );
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Negative positions are logged and left as they are.
                int newY = ( element.getY() + lineHeightHalf ) / lineHeight * lineHeight;
                if( newY >= 0 ) {
                    element.setY( newY );
                } else {
                    BaseUtils.error( "Element Y < 0: " + newY + " - " + element );
                }
                if( !ignoreHeight ) {
                    // Heights are rounded the same way; an element whose height cannot be read or
                    // set is skipped.
                    try {
                        int newHeight = ( element.getHeight() + lineHeightHalf ) / lineHeight * lineHeight;
                        element.setHeight( newHeight );
                        sectionHeight = Math.max( sectionHeight, newY + newHeight );
                    } catch( Exception e ) {
                        // Unknown elements has no height
                    }
                }
            }
            section.setHeight( Math.max( sectionHeight, ( section.getHeight() + lineHeightHalf ) / lineHeight * lineHeight ) );
        }
    }

    /**
     * Forces whole-line spacing so every text line lands on its own row. An unset relative spacing
     * (the -Double.MAX_VALUE marker) is derived from the absolute value divided by the font size.
     * Example: absolute 300 with font size 200 gives 1.5, floored to 1; any value under 1 also
     * becomes 1.
     */
    private final void roundLineSpacing( ParagraphProperties paraProps ) {
        double lineSpacingRelative = paraProps.getLineSpacingRelative();
        if( lineSpacingRelative == -Double.MAX_VALUE ) {
            lineSpacingRelative = (double)paraProps.getLineSpacingAbsolute() / font.getSize();
        }
        double newLineSpacing;
        if( lineSpacingRelative < 1 ) {
            newLineSpacing = 1;
        } else {
            newLineSpacing = Math.floor( lineSpacingRelative );
        }
        paraProps.setLineSpacingRelative( newLineSpacing );
    }

    /**
     * Clears rotation, drop shadow and all four border styles with their formulas, so the element
     * adds no border spans. Height is rounded to whole lines, at least one, then reduced by height
     * * 100 twips. Example with lineHeight 240, height 500 and height argument 2: (500 + 120) /
     * 240 = 2 lines, so 480 minus 200 is 280.
     */
    private final void snapElementToGrid( Element element, boolean fixWidth, boolean fixHeight, int height ) {
        if( element == null ) {
            return;
        }
        if(element instanceof TextProperties) {
            ((TextProperties)element).setTextRotation( 0 );
        }
        element.setDropShadow( false );
        element.setDropShadowFormula( null );
        element.setLeftLineStyle( 0 );
        element.setLeftLineStyleFormula( null );
        element.setRightLineStyle( 0 );
        element.setRightLineStyleFormula( null );
        element.setTopLineStyle( 0 );
        element.setTopLineStyleFormula( null );
        element.setBottomLineStyle( 0 );
        element.setBottomLineStyleFormula( null );
        if( fixHeight ) {
            int newHeight = element.getHeight();
            if( newHeight > 0 ) {
                newHeight = ( newHeight + lineHeight / 2 ) / lineHeight * lineHeight;
                newHeight = Math.max( newHeight, lineHeight );
                element.setHeight( newHeight - height * 100 );
            }
        }
        // Width plus 200 twips is rounded to whole columns, then the 200 is taken off again.
        // Example with charWidth 120: 1000 gives (1200 + 60) / 120 = 10 columns, 1200 minus 200 is
        // 1000.
        if( fixWidth ) {
            int newWidth = element.getWidth();
            if( newWidth > 0 ) {
                newWidth = ( newWidth + 200 + charWidth / 2 ) / charWidth * charWidth;
                element.setWidth( newWidth - 200 );
            }
        }
    }

    /**
     * Each row gets its own clone, so writing one row never changes another row or blankLine.
     * maxRow -1 marks that no row is in use yet.
     */
    private final void resetRows() {
        for( int i = 0, n = pageRows.length; i < n; i++ ) {
            pageRows[i] = blankLine.clone();
        }
        maxRow = -1;
    }

    /**
     * This class holds the state that is saved for a later restore.
     */
    final static class RendererState extends RenderMark {

        /**
         * The saved position and list sizes.
         */
        private int savedColumn, savedRow, savedLineCount, savedUnderlineCount;

    }

    @Override
    protected final RenderMark createRenderState() {
        // The new mark is filled by afterSaveTransaction with the same values a later save would
        // store.
        RendererState backup = new RendererState();
        afterSaveTransaction( backup );
        return backup;
    }

    @Override
    protected final void afterSaveTransaction( RenderMark backup ) {
        // Stores the position recorded by the last savePreviousFlags or recordRowIndex, not the
        // current one, together with the current sizes of both span lists.
        RendererState lastSaved = (RendererState)backup;
        lastSaved.savedColumn = savedColumn;
        lastSaved.savedRow = savedRow;
        lastSaved.savedLineCount = verticalLines.size();
        lastSaved.savedUnderlineCount = underlines.size();
    }

    @Override
    protected final boolean canRestore() {
        return true;
    }

    @Override
    protected final void afterRestoreTransaction( RenderMark backup ) {
        // Clears the grid from the saved column and row downward and drops the span entries beyond
        // the saved list sizes.
        RendererState lastSaved = (RendererState)backup;
        //We rollback quite a lot data including extra rendered parts.
        restoreSavedPosition( lastSaved.savedColumn, lastSaved.savedRow );
        verticalLines.setSize( lastSaved.savedLineCount );
        underlines.setSize( lastSaved.savedUnderlineCount );
    }

    @Override
    protected final ReportRenderer createSubRenderer() {
        return new TxtFormatContext( this );
    }

    @Override
    protected final void onReportFinish() {
        // Deferred elements are drawn once the page count is known. Each page that holds one is
        // decoded back into rows, the elements are written into it, and the page is re-encoded and
        // stored again. Entries with no element are skipped, and a failing entry is printed and
        // does not stop the rest.
        if( getDeferredErrors() == null ) {
            return;
        }
        int size = getDeferredErrors().size();
        if( size == 0 ) {
            return; // no more page to render
        }
        setPageCountKnown( true );
        // The same offset is passed to every deferred element.
        int endOffset = pageEnd - pageStart;
        try {
            int currentPage = -1;
            for( int i = 0; i < size; i++ ) {
                try {
                    ElementState deferred = (ElementState)getDeferredErrors().elementAt( i );
                    if( deferred.element == null ) {
                        continue;
                    }
                    // When the page changes, the finished page is stored before the next is
                    // parsed; a page that comes up again later is parsed again from what was
                    // stored.
                    if( deferred.savedPage != currentPage ) {
                        if( currentPage >= 0 ) {
                            writePage( currentPage );
                            setPageStream( currentPage, pageBuffer );
                        }
                        parsePage( currentPage = deferred.savedPage );
                    }
                    deferred.write( endOffset );
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
            // write the last page
            writePage( currentPage );
            setPageStream( currentPage, pageBuffer );
        } catch( ArrayIndexOutOfBoundsException e ) {
            // ignored
        }
        setPageCountKnown( false );
        // The grid is released; this renderer writes no more pages after this.
        pageRows = null;
    }

    @Override
    protected final void writePage( boolean lastPage ) throws ReportException {
        // The main renderer turns its grid into the page buffer and clears the rows for the next
        // page. A subrenderer neither serializes nor clears the shared rows, since its output
        // already sits in the parent's grid.
        if( isMainRenderer() ) {
            writePage( getPageCount() );
            writePageData( pageBuffer, currentY );
            resetRows();
        } else {
            writePageData( pageBuffer, currentY );
        }
    }

    /**
     * Renders the lines of type character into the imageStream.
     *
     * @param page the page to render
     */
    private final void writePage( int page ) {
        pageBuffer.reset();
        // Pages are numbered from 1, so the separator goes before page 2 and every later page.
        if( page > 1 ) {
            pageBuffer.write( pageBreakBytes );
        }
        // Vertical lines are stamped into the rows first, then the list is emptied for the next
        // page.
        applyVerticalLines();
        for( int row = 0, n = pageRows.length; row < n; row++ ) {
            // Underlines are sorted by startRow and consumed from the front. All underlines of a
            // row are merged into one extra line of dashes, written before that row. Example: an
            // underline on row 3 covering columns 2 to 6 writes "  ----" and then row 3, so a page
            // can have more lines than pageRows.length.
            if( underlines.size() > 0 && ((GridSpan)underlines.elementAt( 0 )).startRow == row ) {
                char[] chars = blankLine.clone();
                while( underlines.size() > 0 ) {
                    GridSpan underline = (GridSpan)underlines.elementAt( 0 );
                    if( underline.startRow == row ) {
                        underlines.removeElementAt( 0 );
                        Arrays.fill( chars, underline.startColumn, underline.endColumn, '-' );
                    } else {
                        break;
                    }
                }
                writeLine( chars );
            }
            writeLine( pageRows[row] );
        }
    }

    /**
     * Parses a stored page back into the rows. Rows that contain only
     * underlines are collected as underlines and not kept as rows.
     *
     * @param page the page to parse
     * @throws Exception if the parsing failed
     */
    private final void parsePage( int page ) throws Exception {
        // The page content is stored in the page
        byte[] data = getStoredPageData( page );
        // Decodes the stored bytes with the same codepage they were written in, then skips the
        // page separator.
        String s = new String( data, encoding.getCodepage() );
        int offset = 0;
        if( page > 1 ) { // include the page break
            offset += pageBreakBytes.length;
        }
        for( int row = 0; row < pageRows.length; row++ ) {
            // If no further newline is found, the row stays blank.
            int newLine = s.indexOf( newline, offset );
            char[] chars = blankLine.clone();
            if( newLine >= offset ) {
                // copyText measures each glyph again, so the span cells that writeChars dropped
                // are restored and columns line up as before.
                copyText( chars, 0, s, offset, newLine );
                offset = newLine + newlineBytes.length;
                // A line of only dashes is one that writePage inserted for underlines; it becomes
                // spans again, and the row index is reused so the real rows keep their numbers.
                if( isUnderlineRow( chars ) ) {
                    collectUnderlines( chars, row );
                    row--; // on next loop use the same row
                    continue;
                }
            }
            pageRows[row] = chars;
        }
    }

    /**
     * Checks if the row contains underlines.
     *
     * @param row the row content
     * @return true if is a underlines else false
     */
    private final boolean isUnderlineRow( final char[] row ) {
        // True only when there is at least one '-' and nothing but spaces and dashes; a blank row
        // or any other character, including a span cell, gives false.
        boolean found = false;
        for( int i = 0; i < row.length; i++ ) {
            switch( row[i] ) {
                case ' ':
                    continue;
                case '-':
                    found = true;
                    continue;
            }
            return false;
        }
        return found;
    }

    /**
     * Each run of dashes becomes a GridSpan whose endColumn is the first space after it, exclusive
     * like the Arrays.fill in writePage. Example: "  ---  --  " gives columns 2 to 5 and 7 to 9.
     * Rows are parsed top to bottom, so appending keeps the list ordered by row.
     */
    private final void collectUnderlines( char[] row, int pageRow ) {
        GridSpan newUnderline = null;
        for( int i = 0; i < row.length; i++ ) {
            switch( row[i] ) {
                case ' ':
                    if( newUnderline != null ) {
                        newUnderline.endColumn = i;
                        underlines.addElement( newUnderline );
                        newUnderline = null;
                    }
                    continue;
                case '-':
                    if( newUnderline == null ) {
                        newUnderline = new GridSpan();
                        newUnderline.startRow = newUnderline.endRow = pageRow;
                        newUnderline.startColumn = i;
                    }
                    continue;
            }
        }
    }

    private final void applyVerticalLines() {
        for( int i = 0; i < verticalLines.size(); i++ ) {
            GridSpan line = (GridSpan)verticalLines.elementAt( i );
            int column = line.startColumn;
            for( int row = line.startRow; row < line.endRow; row++ ) {
                // Only spaces are replaced, so text already in a cell wins over the line; endRow
                // is exclusive.
                if( pageRows[row][column] == ' ' ) {
                    pageRows[row][column] = '|';
                }
            }
        }
        verticalLines.clear();
    }

    @Override
    protected void savePreviousFlags( RenderBand part, int mode ) {
        super.savePreviousFlags( part, mode );
        // Records the grid position and list sizes before a band is rendered, for onRenderPart to
        // go back to.
        savedColumn = toColumn( currentX );
        savedRow = toRow( currentY );
        savedLineCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    @Override
    protected void onRenderPart( RenderBand part, boolean renderNewPage ) throws ReportException {
        // Wipes what was put into the grid and the span lists since the recorded point before the
        // part is rendered.
        restoreSavedPosition( savedColumn, savedRow );
        verticalLines.setSize( savedLineCount );
        underlines.setSize( savedUnderlineCount );
    }

    @Override
    protected void recordRowIndex( Section section ) {
        // Moves the recorded point to the current position, in the same way savePreviousFlags
        // does.
        super.recordRowIndex( section );
        savedColumn = toColumn( currentX );
        savedRow = toRow( currentY );
        savedLineCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    /**
     * Blanks each row from the given row to maxRow, from the given column to the row's end; cells
     * left of the column and rows above stay. Example: column 10, row 5 and maxRow 8 clear rows 5
     * to 8 from column 10, and maxRow becomes 5.
     */
    private final void restoreSavedPosition( int column, int row ) {
        // For performance reason we limit the clear area to the used area.
        maxRow = Math.min( maxRow, pageRows.length - 1 );
        for( int lineIndex = row; lineIndex <= maxRow; lineIndex++ ) {
            char[] line = pageRows[lineIndex];
            if( column < line.length ) {
                Arrays.fill( line, column, line.length, ' ' );
            }
        }
        maxRow = row;
    }

    /**
     * Writes the data in the line to the document.
     *
     * @param line the line to write
     */
    private final void writeLine( final char[] line ) {
        // Trailing spaces are dropped; a blank row writes only the newline.
        int last = line.length - 1;
        while( last >= 0 ) {
            if( line[last] != ' ' ) {
                break;
            }
            last--;
        }
        if( last >= 0 ) {
            writeChars( line, last + 1 );
        }
        pageBuffer.write( newlineBytes );
    }

    /**
     * Writes n characters to the document.
     *
     * @param line the chars to write
     * @param length the number of characters to write
     * @throws NullPointerException if the line is null
     */
    private final void writeChars( final char[] line, final int length ) {
        for( int i = 0; i < length; i++ ) {
            char ch = line[i];
            // A 0 cell is the marker copyText places after a wide glyph, so that glyph fills two
            // grid cells but one output character.
            if( ch > 0 ) { // span chars are not written
                pageBuffer.write( encoding.get( ch ) );
            }
        }
    }

    @Override
    protected final void renderPartLayout( RenderBand part, int partPageCount, int pageIndex ) {
        // nothing to do
    }

    @Override
    protected final void onPartLaidOut( RenderBand part, int mode ) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int layoutText( Text element, int condSup ) throws ReportException {
        // Returns the element's bottom, its y plus the laid out height, or 0 when nothing was laid
        // out.
        int h = textLayout.layoutElement( element, condSup, true );
        if( h > 0 ) {
            textLayout.writeElement( element );
            return element.getY() + h;
        }
        return 0;
    }

    @Override
    protected final int layoutFieldElement( FieldElement element, int condSup ) throws ReportException {
        int h = textLayout.layoutElement( element, condSup, true );
        if( h > 0 ) {
            textLayout.writeElement( element );
            return element.getY() + h;
        }
        return 0;
    }

    /**
     * A rectangle of grid cells; the end column and end row are exclusive where the spans are
     * drawn.
     */
    static final class GridSpan {

        /** the left column position of grid line */
        private int startColumn;

        /** the top row position of grid line */
        private int startRow;

        /** the right column position of grid line */
        private int endColumn;

        /** the bottom row position of grid line */
        private int endRow;
    }

    /**
     * Turns a segment in twips into a grid span. A zero border style adds nothing, equal columns
     * make a vertical line, equal rows a horizontal one, and any other segment is dropped. Rows
     * are clamped to pageRows.length, and maxRow grows to the end row so a later restore also
     * clears it.
     */
    private final void addSpan( int startX, int startY, int endX, int endY, int borderStyle ) {
        if( borderStyle == 0 ) { // fast check
            return;
        }
        GridSpan span = new GridSpan();
        span.startColumn = toColumn( startX );
        span.startRow = toRowClamped( startY );
        span.endColumn = toColumn( endX );
        span.endRow = toRowClamped( endY );

        if( span.endRow > maxRow ) {
            maxRow = span.endRow;
        }
        boolean isVertical = span.startColumn == span.endColumn;
        boolean isHorizontal = span.startRow == span.endRow;
        if( isVertical ) {
            // A vertical line at or past the last column would index outside the rows, so it is
            // not kept.
            if( span.startColumn < blankLine.length ) { // Catch marginal element
                verticalLines.addElement( span );
            }
            return;
        }
        if( isHorizontal ) {
            // Underlines must be ordered by row
            // Ordering is for easier array search
            for( int i = underlines.size() - 1; i >= 0; i-- ) {
                GridSpan found = (GridSpan)underlines.elementAt( i );
                if( span.startRow >= found.startRow ) {
                    underlines.insertElementAt( span, i + 1 );
                    return;
                }
            }
            underlines.insertElementAt( span, 0 );
        }
    }

    @Override
    protected final void drawLineSegment( int startX, int startY, int endX, int endY, Line line, boolean render ) {
        // Only whether the line's left border style is zero matters for the span.
        addSpan( startX, startY, endX, endY, BorderUtil.getLeftBorderStyle( line ) );
    }

    /**
     * Draws the four borders of an element as grid lines.
     *
     * @param startX the start x position in twips
     * @param startY the start y position in twips
     * @param endX the end x position in twips
     * @param endY the end y position in twips
     * @param element the element containing the border styles
     * @param notUsed not used
     */
    @Override
    protected final void drawElementSegment( int startX, int startY, int endX, int endY, Element element, boolean notUsed ) {
        addSpan( startX, startY, startX, endY, BorderUtil.getLeftBorderStyle( element ) ); // left
        // The right border sits one column width left of endX, so it falls in the element's last
        // column instead of the first column after it.
        addSpan( endX - charWidth, startY, endX - charWidth, endY, BorderUtil.getRightBorderStyle( element ) ); // right
        addSpan( startX, startY, endX, startY, BorderUtil.getTopBorderStyle( element ) ); // top
        addSpan( startX, endY, endX, endY, BorderUtil.getBottomBorderStyle( element ) ); // bottom
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int layoutPicture( Picture element ) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int layoutGenericElement( Element element ) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int layoutDatabasePicture( DatabasePicture element ) {
        return 0;
    }

    @Override
    protected final void setSubreportOffset( ReportRenderer subRenderer, Subreport element ) {
        // The grid starts at the printable area and toRow does not subtract the margins, so the
        // subreport offsets lose them here.
        super.setSubreportOffset( subRenderer, element );
        subRenderer.subreportOffsetX -= getReportProperties().getMarginLeft();
        subRenderer.subreportOffsetY -= getReportProperties().getMarginTop();
        // Records where the subreport starts and how long both span lists are, so onSubreportError
        // can wipe its output.
        this.subreportStartRow = toRowClamped( currentY + element.getY() );
        this.subreportLineCount = verticalLines.size();
        this.subreportUnderlineCount = underlines.size();
    }

    // takes over the highest row used by the subreport
    @Override
    protected final void drawSubreportPage( ReportRenderer subRenderer, Subreport element, int page, boolean rowspanned, byte[] content ) {
        // No content is copied: the subrenderer has written straight into the shared rows.
        maxRow = Math.max( maxRow, ( (TxtFormatContext)subRenderer ).maxRow );
    }

    @Override
    protected final void onSubreportError( ReportRenderer subRenderer, Subreport subreport ) {
        // -1 means no subreport start has been recorded, so there is nothing to undo.
        if( subreportStartRow == -1 ) {
            return;
        }
        verticalLines.setSize( subreportLineCount );
        underlines.setSize( subreportUnderlineCount );
        // Blanks the columns the subreport covers from its start row down to the last used row,
        // drops its spans, and then clears the start marker.
        int indexStart = toColumn( subreport.getX() );
        int indexEnd = toColumn( subreport.getWidth() ) + indexStart;
        maxRow = Math.max( maxRow, ( (TxtFormatContext)subRenderer ).maxRow );
        maxRow = Math.min( maxRow, pageRows.length - 1 );
        for( int lineIndex = subreportStartRow; lineIndex <= maxRow; lineIndex++ ) {
            char[] line = pageRows[lineIndex];
            Arrays.fill( line, indexStart, indexEnd, ' ' );
        }
        subreportStartRow = -1;
    }

    /**
     * Twips to column, including the current x, the subreport offset and the crosstab correction.
     * Example: value 1000, charWidth 120 and no offsets give column 8. The result stays between 0
     * and blankLine.length; the upper bound is one past the last column, where copyText writes
     * nothing.
     */
    private final int toColumn( int value ) {
        int column = ( value + currentX + subreportOffsetX + extraOffset ) / charWidth;
        column = Math.min( column, blankLine.length );
        return Math.max( column, 0 );
    }

    private final int toRow( int value ) {
        // Only the subreport offset is added; callers add currentY themselves. The result is not
        // clamped and can be negative.
        return ( value + subreportOffsetY ) / lineHeight;
    }

    private final int toRowClamped( int value ) {
        // The upper bound is pageRows.length, one past the last row, which is a valid exclusive
        // end for a span.
        return Math.min( toRow( value ), pageRows.length );
    }

    @Override
    public final void paintLayoutBox( LayoutChunk chunk, int startX, int startY, int extra ) {
        switch( chunk.getBaseWidth() ) {
            case 1: { // text
                int column = toColumn( startX );
                // Subtracting the ascent turns the baseline y into the line's top. Example: ascent
                // 180, lineHeight 240, startY 300 and currentY 0 give 120 / 240, row 0.
                int row = toRow( startY + currentY - ascent );
                // Chunks outside the grid are dropped instead of being clipped.
                if( row >= pageRows.length || row < 0 || column < 0 ) {
                    return;
                }
                if( row > maxRow ) {
                    maxRow = row;
                }
                char[] line = pageRows[row];
                String string = ( (LayoutTextElement)chunk ).getText();
                copyText( line, column, string, 0, string.length() );
                break;
            }
            case 3: // bullet
                renderSymbol( (BulletLayout)chunk, startX, startY );
                break;
            default:
                break;
        }
    }

    /**
     * Copies string[start, end) into the row from the given column, stopping at the row's end. A
     * glyph wider than a space is followed by a 0 span cell and shifts later characters one
     * column. Example: at column 4, "xY" with a wide Y puts x at 4, Y at 5 and 0 at 6.
     */
    private void copyText( final char[] line, final int column, final String string, int start, int end ) {
        int columnEnd = column - start; // we add only diff
        for( int i = start; i < end; i++ ) {
            char ch = string.charAt( i );
            if( i + columnEnd >= line.length ) {
                return;
            }
            line[i + columnEnd] = ch;
            if( font.charWidth( ch ) > charWidth ) {
                if( i + ++columnEnd >= line.length ) {
                    return;
                }
                line[i + columnEnd] = 0; // span this char
            }
        }
    }

    private void renderSymbol( BulletLayout chunk, int startX, int startY ) {
        // The indent selects the bullet: 1 gives "#", 2 gives "o", 5 to 9 give the formatted
        // numbering value, and any other gives "*". The result is painted as an ordinary text
        // chunk at the bullet's position.
        int level = chunk.getIndent();
        String text = "";
        switch( level ) {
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
                text = EngineUtils.formatBulletValue( chunk.getValue(), chunk.getIndent() );
                break;
            default:
                text = "*";
                break;
        }
        LayoutTextElement te = new LayoutTextElement( text, null );
        paintLayoutBox( te, startX, startY, 0 );
    }

    @Override
    public final LayoutFont getFont( String name, int style, int size, String language ) {
        // Every font request gets the one monospaced metrics, so text layout measures widths in
        // the same units as the grid.
        return font;
    }

    @Override
    protected boolean canDrawGraphics() {
        return false;
    }
}
