/*
 * Renders a report as plain text by laying every page out on a grid of characters. The grid has
 * one column per space width and one row per line height of a single configured font, sized from
 * the printable area. Text and field chunks are copied into rows as characters, while lines and
 * borders are first recorded as spans. At page end, writePage draws vertical spans into blank
 * cells as '|', writes each group of horizontal spans as an extra row of '-' before the row they
 * belong to, and encodes the result into the page output. Subreport contexts share the root's grid
 * and span lists, and saved positions and list sizes let a section or subreport be undone.
 */
package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ConfigurationStore;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.Line;
import com.inet.report.ParagraphProperties;
import com.inet.report.PendingElement;
import com.inet.report.ReportComponentUtils;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.RichTextLayoutEngine;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGraphic;
import com.inet.report.layout.MeasuredFont;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextElement;
import com.inet.report.renderer.BorderStyles;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.base.RenderBuffer;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.crosstab.CrossTabBlockFactory;
import com.inet.report.renderer.crosstab.CrossTabBlockRenderer;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabPaginator;
import com.inet.report.renderer.crosstab.DefaultCrossTabBlockRenderer;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Besides rendering, it acts as the crosstab block factory, so crosstab cells are painted into the
 * same character grid.
 */
public class TxtRenderer extends ReportContext implements CrossTabBlockFactory {

    /**
     * Bytes of the page being encoded; writePage resets it, and addPage or replacePage stores it.
     */
    private transient MemoryStream output;

    /**
     * Lays out and draws Text and FieldElement content; the drawn pieces arrive back in
     * paintChunk.
     */
    private transient RichTextLayoutEngine paginator;

    /**
     * The newline string encoded with the chosen encoding; it ends each written row.
     */
    private transient byte[] newlineBytes;

    /**
     * Line separator from the system property or the user property "newline". readPage searches
     * for it when splitting a stored page back into rows.
     */
    private transient String newline;

    private transient MeasuredFont font;

    /**
     * Template row of spaces whose length is the number of columns; each grid row starts as its
     * own clone.
     */
    private transient char[] blankRow;

    /**
     * Character grid of the current page, indexed [row][column]. Subreport contexts hold the same
     * array, so their text lands in the root's page.
     */
    private transient char[][] rows;

    /**
     * Width of a space in the configured font, which is the width of one grid column.
     */
    private transient int charWidth;

    /**
     * Height of one grid row, computed as ascent plus descent plus leading of the font.
     */
    private transient int lineHeight;

    private transient int ascent;

    /**
     * Encoded page separator, written in front of every page after the first.
     */
    private transient byte[] pageBreakBytes;

    /**
     * Pending horizontal spans, kept in ascending startRow order so writePage only has to inspect
     * the head of the list. They are removed as they are written.
     */
    private transient ObjectList underlines;

    /**
     * Pending vertical spans for the current page; applyVerticalLines draws them and then empties
     * the list.
     */
    private transient ObjectList verticalLines;

    private transient CharEncoding encoding;

    /**
     * Grid cell and list sizes recorded at the start of a section, so rollbackSection and
     * saveState know what to undo.
     */
    private transient int savedColumn;

    private transient int savedRow;

    /**
     * Highest row written since the last clear or rollback, or -1 when nothing has been written.
     * clearRange and endSubreport stop blanking at this row.
     */
    private transient int maxRow;

    private transient int savedVerticalCount;

    private transient int savedUnderlineCount;

    /**
     * Start row of the subreport being rendered, or -1 when none is active; endSubreport does
     * nothing while it is -1.
     */
    private transient int subreportStartRow = -1;

    private transient int subreportVerticalCount;

    private transient int subreportUnderlineCount;

    /**
     * Per index of a crosstab's grid line formats, true makes the line one row high and false one
     * column wide. Formats beyond this table's length keep their width.
     */
    private static final boolean[] thickGridLines = {
        false, true, true, true,
        false, false, false, true,
        true, true, false, false,
        false, true, true, false
    };

    /**
     * Creates a new instance of TxtRenderer as a copy of another one
     *
     * @param original the renderer to copy
     */
    private TxtRenderer( TxtRenderer original ) {
        // Used by createCopy. Only ReportContext copies state here; the grid fields stay at their
        // defaults until initialize fills them.
        super( original );
    }

    /**
     * Create a TXT renderer for the given engine
     *
     * @param engine the engine to render
     */
    public TxtRenderer( Engine engine ) {
        // The engine supplies the report whose sections initialize later snaps to the grid.
        setEngine( engine );
    }

    @Override
    public final boolean hasGroupTree() {
        // Text output has no group tree.
        return false;
    }

    @Override
    protected void initialize() {
        // Each context gets its own output buffer and layout engine. Only the root derives font,
        // grid and encoding; other contexts borrow them further down.
        output = new MemoryStream();

        paginator = RichTextLayoutEngine.createDefault( this );

        if( isRootContext() ) {
            // An empty configured name is treated like a missing one.
            String fontName = ConfigurationStore.INSTANCE.get( ConfigKey.TXT_FONTNAME.getKey(), "MONOSPACED" );
            if( fontName.length() == 0 ) {
                fontName = "MONOSPACED";
            }

            int fontSize = 200; // 10pt
            // The configured size is multiplied by 15 and rounded, so 12 gives 180. Results below
            // 45 are raised to 45. A value that fails to parse is logged and falls back to 200.
            try {
                fontSize = (int)Math.round( Double.parseDouble( ConfigurationStore.INSTANCE.get( ConfigKey.TXT_FONTSIZE.getKey(), ConfigKey.TXT_FONTSIZE.getDefault() ) ) * 15 );
                if( fontSize < 45 ) {
                    fontSize = 45;
                }
            } catch( Throwable t ) {
                if( BaseUtils.isWarnEnabled() ) {
                    BaseUtils.warning( t );
                }
                fontSize = 200;
            }

            ReportFont reportFont = RenderSessionHolder.getSession().getFontFactory().createFont( fontName, 0, fontSize, false );
            font = new MeasuredFont( reportFont );

            // If the engine cannot supply user properties, newline, encoding and page break all
            // come from system defaults.
            Properties userProperties = null;
            try {
                userProperties = getEngine().getUserProperties();
            } catch( ReportException re ) {
                // can't get user properties
            }

            // determine new line characters
            newline = System.getProperty( "line.separator", "\n" );
            if( userProperties != null ) {
                newline = userProperties.getProperty( "newline", newline );
            }

            // Columns are the printable width divided by the space width, plus one. For example, a
            // paper width of 12240 with margins of 720 each and a space width of 120 gives
            // 10800/120+1 = 91 columns.
            charWidth = font.charWidth( ' ' );
            int rowLen = (getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight()) / charWidth + 1;
            blankRow = new char[rowLen];
            Arrays.fill( blankRow, 0, rowLen, ' ' );
            ascent = font.getAscent();
            lineHeight = ascent + font.getDescent() + font.getLeading();

            ReportProperties rp = getReportProperties();
            // Rows are the printable height divided by the line height, truncated. If that is zero
            // or less, the grid has no rows and the paper height is reduced to the two margins.
            int rowNum = (rp.getPaperHeight() - rp.getMarginTop() - rp.getMarginBottom()) / lineHeight;
            if( rowNum <= 0 ) {
                rowNum = 0;
                rp.setPaperHeight( rowNum * lineHeight + rp.getMarginTop() + rp.getMarginBottom() );
            }
            rows = new char[rowNum][];
            clearGrid();

            // The user property "encoding" overrides file.encoding. If that charset is
            // unsupported, file.encoding is tried instead, and the codepage finally used is
            // written back into the user properties.
            String charset = System.getProperty( "file.encoding" );
            if( userProperties != null ) {
                charset = userProperties.getProperty( "encoding", charset );
            }
            try {
                encoding = new CharEncoding( charset );
            } catch( UnsupportedEncodingException ex ) {
                try {
                    encoding = new CharEncoding( System.getProperty( "file.encoding" ) );
                } catch( UnsupportedEncodingException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
            if( userProperties != null ) {
                userProperties.setProperty( "encoding", encoding.getCodepage() );
            }

            // determine page break string
            String pageBreak = null;
            if( userProperties != null ) {
                pageBreak = userProperties.getProperty( "pagebreak" );
            }
            // Without a user page break, a row of '=' as wide as the grid is used.
            if( pageBreak == null ) {
                char[] nonEmptyStr = new char[rowLen];
                Arrays.fill( nonEmptyStr, 0, rowLen, '=' );
                pageBreak = new String( nonEmptyStr );
            }
            // A separator ending in a printable character gets a newline appended, while one
            // ending in a control character is used as given. An empty separator writes nothing
            // between pages.
            if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= ' ' ) {
                pageBreak += newline;
            }
            // The separator and the newline are encoded one character at a time through the same
            // CharEncoding, so their byte form matches the page text.
            MemoryStream pageBreakStream = new MemoryStream( pageBreak.length() );
            for( int i = 0; i < pageBreak.length(); i++ ) {
                pageBreakStream.write( encoding.get( pageBreak.charAt( i ) ) );
            }
            pageBreakBytes = pageBreakStream.toByteArray();
            MemoryStream newlineStream = new MemoryStream( newline.length() );
            for( int i = 0; i < newline.length(); i++ ) {
                newlineStream.write( encoding.get( newline.charAt( i ) ) );
            }
            newlineBytes = newlineStream.toByteArray();

            underlines = new ObjectList();
            verticalLines = new ObjectList();

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "TXT Font:       \t" + fontName );
                BaseUtils.debug( "TXT char width: \t" + charWidth + " twips" );
                BaseUtils.debug( "TXT char height:\t" + lineHeight + " twips" );
                BaseUtils.debug( "TXT row count:  \t" + rowNum );
                BaseUtils.debug( "TXT char per line:\t" + rowLen );
            }
        } else {
            // A subreport context shares the root's grid arrays and span lists by reference, so
            // anything it draws goes directly into the root's current page.
            TxtRenderer r = (TxtRenderer)getRootContext();
            font = r.font;
            newlineBytes = r.newlineBytes;
            charWidth = r.charWidth;
            ascent = r.ascent;
            lineHeight = r.lineHeight;
            blankRow = r.blankRow;
            rows = r.rows;
            underlines = r.underlines;
            verticalLines = r.verticalLines;
            encoding = r.encoding;
        }

        // align sections to valid txt grid
        alignSections( getSections() );
    }

    /**
     * Align all elements in the sections to the valid grid
     *
     * @param sections the sections to align
     */
    private final void alignSections( ArrayList<Section> sections ) {
        // Adding half a row height before dividing rounds to the nearest row. For example, with a
        // line height of 240, y = 130 becomes (130+120)/240*240 = 240, and y = 110 becomes 0.
        int applyEvenOdd = lineHeight / 2;
        int size = sections.size();
        for( int j = 0; j < size; j++ ) {
            Section s = sections.get( j );
            int maxY = 0;
            int n = s.getReportElementsCount();
            boolean isLine = false;
            for( int i = 0; i < n; i++ ) {
                Element e = s.getReportElement( i );
                isLine = false;
                switch( e.getType() ) {
                    case 35:
                        // Text loses its rotation, and each paragraph's line spacing is made a
                        // whole number of lines.
                        Text text = (Text)e;
                        text.setTextRotation( 0 );
                        for( int k = 0; k < text.getParagraphCount(); k++ ) {
                            ParagraphProperties para = text.getParagraph( k );
                            snapLineSpacing( para );
                        }
                        break;
                    case 36:
                        // After preparing the field element, control falls through to the rotation
                        // reset shared with the next case.
                        prepareFieldElement( (FieldElement)e );
                        // fall through
                    case 39:
                        ((TextProperties)e).setTextRotation( 0 );
                        break;
                    case 37: // fall through
                    case 38:
                        // For line elements only the end Y is snapped here; the start Y is snapped
                        // after the switch. isLine marks a line that ends in another section, so
                        // its height is neither snapped nor counted for the section height.
                        AbstractLineElement l = (AbstractLineElement)e;
                        int lineY = (l.getY2() + applyEvenOdd) / lineHeight * lineHeight;
                        l.setY2( lineY );
                        isLine = l.getEndSection() != null && l.getParent() != l.getEndSection();
                        break;
                    case 49:
                        // Crosstabs get zero cell margins and an X rounded to the nearest column.
                        // Grid line widths come from thickGridLines, and style 2 is changed to
                        // style 1.
                        CrossTab ct = (CrossTab)e;
                        CrossTabOptions crossOpt = ct.getOptions();
                        crossOpt.setCellMarginsX( 0 );
                        crossOpt.setCellMarginsY( 0 );
                        ct.setX( ((ct.getX() + (charWidth / 2)) / charWidth) * charWidth ); // snap to char width
                        CrossTabGridLineFormat[] ctglf = ct.getCrossTabGridLineFormat();
                        for( int k = 0; k < ctglf.length && k < thickGridLines.length; k++ ) {
                            CrossTabGridLineFormat idx = ctglf[k];
                            idx.width = thickGridLines[k] ? lineHeight : charWidth;
                            if( idx.style == 2 ) {
                                idx.style = 1;
                            }
                        }
                        ct.setCrossTabGridLineFormat( ctglf );
                        // Row headers, column headers and body cell fields lose rotation, shadows
                        // and borders, since none of these can be drawn as characters.
                        CrossTabHeaderList raw = ct.getRows();
                        Element fe;
                        for( int k = 0; k < raw.size(); k++ ) {
                            CrossTabHeader cth = raw.get( k );
                            fe = cth.getFieldElement();
                            clearDecorations( fe );
                            fe = cth.getText();
                            clearDecorations( fe );
                        }
                        CrossTabHeaderList columns = ct.getColumns();
                        for( int k = 0; k < columns.size(); k++ ) {
                            CrossTabHeader cth = columns.get( k );
                            fe = cth.getFieldElement();
                            clearDecorations( fe );
                            fe = cth.getText();
                            clearDecorations( fe );
                        }
                        CrossTabBody cto = ct.getBody();
                        for( int k = 0; k < cto.getCellCount(); k++ ) {
                            CrossTabBodyCell ctc = cto.getCell( k );
                            int c = ctc.getFieldElementCount();
                            for( int f = 0; f < c; f++ ) {
                                fe = ctc.getFieldElement( f );
                                clearDecorations( fe );
                            }
                        }
                        ReportComponentUtils.setCrossTabEnabled( ct, true );
                        // snap the sizes while the crosstab is enabled
                        for( int k = raw.size() - 1; k >= 0; k-- ) {
                            CrossTabHeader cth = raw.get( k );
                            Element ele = cth.getFieldElement();
                            snapSize( ele );

                            if( (k == 0) || (!raw.getIndentLabel()) ) {
                                ele = cth.getText();
                                snapSize( ele );
                            }
                        }
                        for( int k = columns.size() - 1; k >= 0; k-- ) {
                            CrossTabHeader cth = columns.get( k );
                            Element ele = cth.getFieldElement();
                            snapSize( ele );
                            ele = cth.getText();
                            snapSize( ele );
                        }
                        for( int k = 0; k < cto.getCellCount(); k++ ) {
                            CrossTabBodyCell ctc = cto.getCell( k );
                            int c = ctc.getFieldElementCount();
                            for( int f = 0; f < c; f++ ) {
                                fe = ctc.getFieldElement( f );
                                snapSize( fe );
                            }
                        }
                        ReportComponentUtils.setCrossTabEnabled( ct, false );
                        break;
                    default:
                        break;
                }
                // Element Y is rounded to the nearest row; a negative result is only logged and
                // leaves Y unchanged.
                int y = ((e.getY() + applyEvenOdd) / lineHeight) * lineHeight;
                if( y >= 0 ) {
                    e.setY( y );
                } else {
                    BaseUtils.error( "Element Y < 0: " + y + " - " + e );
                }
                // Height is rounded to whole rows, and the lowest element bottom is tracked in
                // maxY. Failures while setting the height are ignored.
                if( !isLine ) {
                    try {
                        int h = (e.getHeight() + applyEvenOdd) / lineHeight * lineHeight;
                        e.setHeight( h );
                        int yb = y + h;
                        maxY = Math.max( maxY, yb );
                    } catch( Exception ex ) {
                        // ignore
                    }
                }

            }
            // The section becomes as tall as its rounded own height or its lowest element bottom,
            // whichever is larger.
            s.setHeight( Math.max( maxY, ((s.getHeight() + applyEvenOdd) / lineHeight) * lineHeight ) );
        }
    }

    /**
     * Snap the line spacing to lines
     *
     * @param para the paragraph to change
     */
    private final void snapLineSpacing( ParagraphProperties para ) {
        // -Double.MAX_VALUE marks absolute spacing, which is converted to a ratio of the font
        // size; for example, 400 with a font size of 200 gives 2. Ratios below 1 become 1 and
        // others are floored, so 2.7 becomes 2.
        double ls = para.getLineSpacingRelative();
        if( ls == -Double.MAX_VALUE ) { // is "absolute"
            ls = (double)para.getLineSpacingAbsolute() / font.getSize();
        }
        double nls;
        if( ls < 1 ) {
            nls = 1;
        } else {
            nls = Math.floor( ls );
        }
        para.setLineSpacingRelative( nls );
    }

    /**
     * Remove the rotation, the drop shadow and the border lines of the element
     *
     * @param e the element to change
     */
    private final void clearDecorations( Element e ) {
        // A null element is ignored. Rotation is reset only for text elements, while shadow and
        // all four border styles and their formulas are cleared for every element.
        if( e != null ) {
            if( e instanceof TextProperties ) {
                ((TextProperties)e).setTextRotation( 0 );
            }
            e.setDropShadow( false );
            e.setDropShadowFormula( null );
            e.setLeftLineStyle( 0 );
            e.setLeftLineStyleFormula( null );
            e.setRightLineStyle( 0 );
            e.setRightLineStyleFormula( null );
            e.setTopLineStyle( 0 );
            e.setTopLineStyleFormula( null );
            e.setBottomLineStyle( 0 );
            e.setBottomLineStyleFormula( null );
        }
    }

    /**
     * Snap the size of the element to lines
     *
     * @param e the element to change
     */
    private final void snapSize( Element e ) {
        // A positive height rounds to the nearest whole row but never below one row. A positive
        // width rounds to the nearest column and can reach zero; for example, 50 with a column
        // width of 120 gives (50+60)/120 = 0. Zero or negative sizes stay as they are.
        if( e != null ) {
            int h = e.getHeight();
            if( h > 0 ) {
                e.setHeight( Math.max( (h + (lineHeight / 2)) / lineHeight * lineHeight, lineHeight ) );
            }
            int w = e.getWidth();
            if( w > 0 ) {
                e.setWidth( (w + (charWidth / 2)) / charWidth * charWidth );
            }
        }
    }

    /**
     * Clears the character grid
     */
    private final void clearGrid() {
        // Each row gets a fresh clone so rows never share storage; maxRow is reset to -1.
        int l = rows.length;
        for( int i = 0; i < l; i++ ) {
            rows[i] = blankRow.clone();
        }
        maxRow = -1;
    }

    @Override
    protected final RenderBuffer createRenderBuffer() {
        // The buffer starts with a snapshot of the current section start and span list sizes.
        RendererState rs = new RendererState();
        saveState( rs );
        return rs;
    }

    @Override
    protected final void saveState( RenderBuffer buffer ) {
        // Stores the section start cell rather than the current drawing position, together with
        // the current list lengths.
        RendererState rs = (RendererState)buffer;
        rs.savedColumn = savedColumn;
        rs.savedRow = savedRow;
        rs.savedVerticalCount = verticalLines.size();
        rs.savedUnderlineCount = underlines.size();
    }

    @Override
    protected final boolean supportsRenderBuffer() {
        return true;
    }

    @Override
    protected final void restoreState( RenderBuffer buffer ) {
        // Blanks the grid from the saved cell onward and truncates both span lists, discarding
        // everything added after the snapshot.
        RendererState rs = (RendererState)buffer;
        clearRange( rs.savedColumn, rs.savedRow );
        verticalLines.setSize( rs.savedVerticalCount );
        underlines.setSize( rs.savedUnderlineCount );
    }

    @Override
    protected final ReportContext createCopy() {
        return new TxtRenderer( this );
    }

    @Override
    protected final void finishRendering() {
        // Pending elements are drawn into already finished pages. When the target page changes,
        // the current grid is encoded and stored back with replacePage, and the new page is
        // decoded into the grid with readPage. An element failing to draw is printed and skipped;
        // an index overflow ends the pass. Afterwards the grid is dropped, so no more drawing is
        // possible.
        if( getPendingElements() == null ) {
            return;
        }
        int elementCount = getPendingElements().size();
        if( elementCount == 0 ) {
            return;
        }
        setPostProcessing( true );
        // Vertical shift applied to every pending element while it is written.
        int yOffset = this.currentY - pageOffsetY;
        try {
            int getMasterPageNum = -1;
            int i = 0;
            do {
                try {
                    PendingElement cre = (PendingElement)getPendingElements().elementAt( i );
                    i++;
                    if (cre.getElement() != null) {
                        if (cre.getPage() != getMasterPageNum) {
                            if (getMasterPageNum >= 0) {
                                writePage( getMasterPageNum );
                                replacePage( getMasterPageNum, output );
                            }
                            readPage( getMasterPageNum = cre.getPage() );
                        }
                        cre.write( yOffset );
                    }
                } catch (Exception ignored) {
                    BaseUtils.printStackTrace(ignored);
                }
            } while( i < elementCount );
            writePage( getMasterPageNum );
            replacePage( getMasterPageNum, output );
        } catch( ArrayIndexOutOfBoundsException exc ) {
            // just continue
        }
        setPostProcessing( false );
        rows = null;
    }

    @Override
    protected final void finishPage( boolean clear ) throws ReportException {
        // The root encodes the grid, hands it to addPage and starts a blank grid. A subreport
        // context does not encode the shared grid; it only passes its own output to addPage.
        if( isRootContext() ) {
            writePage( getPageNumber() );
            addPage( output, getOffsetY() );
            clearGrid();
        } else {
            addPage( output, getOffsetY() );
        }
    }

    /**
     * Writes a page to output at current output position.
     *
     * @param pageNum
     */
    private final void writePage( int pageNum ) {
        // The span lists are consumed here: vertical spans are drawn into the grid, and horizontal
        // spans are removed as they are written.
        output.reset();
        if( pageNum > 1 ) {
            output.write( pageBreakBytes );
        }

        // draw vertical underlines
        applyVerticalLines();

        //
        // write rows to output
        //
        int rowCount = rows.length;
        for( int i = 0; i < rowCount; i++ ) {

            // output underlines
            if( underlines.size() > 0 && ((LineSpan)underlines.elementAt( 0 )).startRow == i ) {
                char[] line = blankRow.clone();
                while( underlines.size() > 0 ) {
                    LineSpan underline = (LineSpan)underlines.elementAt( 0 );
                    if( underline.startRow != i ) {
                        break;
                    }
                    underlines.removeElementAt( 0 );
                    // endColumn is exclusive, so a span from column 2 to 5 fills columns 2, 3 and
                    // 4.
                    Arrays.fill( line, underline.startColumn, underline.endColumn, '-' );
                }
                writeRow( line );
            }

            // output text
            writeRow( rows[i] );
        }
    }

    /**
     * Reads a page from a memory stream.
     *
     * @param pageNum
     * @throws Exception
     */
    private final void readPage( int pageNum ) throws Exception {
        // Reverses writePage. The page is decoded with the codepage, the page break prefix is
        // skipped and the text is split at newline. Rows of only '-' and spaces are turned back
        // into spans for the row that follows them, and i-- keeps that row index for the next
        // line. Rows missing from the stored text stay blank.
        byte[] pageBuffer = getPageData( pageNum );
        String page = new String( pageBuffer, encoding.getCodepage() );
        int start = 0;
        if( pageNum > 1 ) {
            start += pageBreakBytes.length;
        }
        for( int i = 0; i < rows.length; i++ ) {
            int end = page.indexOf( newline, start );
            char[] line = blankRow.clone();
            if( end >= start ) {
                copyText( line, 0, page, start, end );
                start = end + newlineBytes.length;
                if( isUnderlineRow( line ) ) {
                    recordUnderlines( line, i );
                    i--;
                    continue;
                }
            }
            rows[i] = line;
        }
    }

    /**
     * Test if row is a text line underline.
     *
     * @param line
     * @return true if it is an underline row
     */
    private final boolean isUnderlineRow( char[] line ) {
        // True only when the row holds at least one '-' and nothing but spaces and '-'; an
        // all-blank row returns false.
        boolean containsUnderline = false;
        for( int j = 0; j < line.length; j++ ) {
            switch( line[j] ) {
                case ' ':
                    break;
                case '-':
                    containsUnderline = true;
                    break;
                default:
                    return false;
            }
        }
        return containsUnderline;
    }

    /**
     * Record underlines of a single row.<br>
     *
     * @param line
     * @param rowNumber index of underline row in output (before merging underlines)
     */
    private final void recordUnderlines( char[] line, int rowNumber ) {
        // Each run of '-' closed by a space becomes a span with an exclusive endColumn. Rows are
        // read in ascending order, so appending keeps the list sorted by startRow.
        LineSpan currentLine = null;
        for( int j = 0; j < line.length; j++ ) {
            switch( line[j] ) {
                case ' ':
                    if( currentLine != null ) {
                        currentLine.endColumn = j;
                        underlines.addElement( currentLine );
                        currentLine = null;
                    }
                    break;
                case '-':
                    if( currentLine == null ) {
                        currentLine = new LineSpan();
                        currentLine.startRow = currentLine.endRow = rowNumber;
                        currentLine.startColumn = j;
                    }
                    break;
            }
        }
    }

    /**
     * Applies verticalLines to rows
     */
    private final void applyVerticalLines() {
        // endRow is exclusive, so a span from row 2 to 5 in column 10 marks rows 2, 3 and 4. Only
        // blank cells are changed, so text that is already there wins over the line.
        for( int j = 0; j < verticalLines.size(); j++ ) {
            LineSpan verticalLine = (LineSpan)verticalLines.elementAt( j );
            int col = verticalLine.startColumn;
            for( int i = verticalLine.startRow; i < verticalLine.endRow; i++ ) {
                if( rows[i][col] == ' ' ) {
                    rows[i][col] = '|';
                }
            }
        }
        verticalLines.clear();
    }

    @Override
    protected void startSection( SectionRenderer renderer, int page ) {
        // Records where this section starts in the grid and how many spans exist, so
        // rollbackSection can undo exactly this section.
        super.startSection( renderer, page );
        savedColumn = toColumn( getOffsetX() );
        savedRow = toRowIndex( getOffsetY() );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    @Override
    protected void rollbackSection( SectionRenderer renderer, boolean screen ) throws ReportException {
        // Undoes the section: the grid is blanked from the recorded cell and the span lists are
        // cut back to their recorded sizes.
        clearRange( savedColumn, savedRow );
        verticalLines.setSize( savedVerticalCount );
        underlines.setSize( savedUnderlineCount );
    }

    @Override
    protected void prepareSection( Section s ) {
        // Records the same restore point as startSection, at section preparation.
        super.prepareSection( s );
        savedColumn = toColumn( getOffsetX() );
        savedRow = toRowIndex( getOffsetY() );
        savedVerticalCount = verticalLines.size();
        savedUnderlineCount = underlines.size();
    }

    /**
     * Set rows in a range to blank.
     *
     * @param fromX column to start
     * @param fromY row to start
     */
    private final void clearRange( int fromX, int fromY ) {
        // maxRow is first clamped to the last row index. Every row from fromY through maxRow is
        // then blanked from column fromX to the end, not only within the section's width, and
        // maxRow becomes fromY. For example, fromX 5, fromY 3 and maxRow 7 blank columns 5 onward
        // of rows 3 to 7.
        maxRow = Math.min( maxRow, rows.length - 1 );
        for( int i = fromY; i <= maxRow; i++ ) {
            char[] row = rows[i];
            if( fromX < row.length ) {
                Arrays.fill( row, fromX, row.length, ' ' );
            }
        }
        maxRow = fromY;
    }

    /**
     * Write a row to output stream.
     *
     * @param row
     */
    private final void writeRow( char[] row ) {
        // Trailing spaces are trimmed; a blank row writes only the newline bytes.
        int length = row.length - 1;
        while( length >= 0 && row[length] == ' ' ) {
            length--;
        }
        if( length >= 0 ) {
            writeChars( row, length + 1 );
        }
        output.write( newlineBytes );
    }

    /**
     * Write a row of characters to output stream.
     *
     * @param row
     * @param length count of characters to write
     */
    private final void writeChars( char[] row, int length ) {
        // Zero cells are placeholders behind wide characters and are skipped.
        for( int i = 0; i < length; i++ ) {
            char c = row[i];
            if( c > 0 ) {
                output.write( encoding.get( c ) );
            }
        }
    }

    @Override
    protected final void paintSectionBackground( SectionRenderer renderer, int x, int y ) {
    }

    @Override
    protected final void paintSectionBorder( SectionRenderer renderer, int x ) {
    }

    // Painting
    //

    @Override
    protected int paintText( Text rte, int clip ) throws ReportException {
        // Returns the bottom of the drawn text, its Y plus the laid-out height, or 0 when layout
        // within the clip produced nothing. The drawn chunks arrive in paintChunk.
        int p = paginator.layoutText( rte, clip, true );
        if( p > 0 ) {
            paginator.drawText( rte );
            return rte.getY() + p;
        } else {
            return 0;
        }
    }

    @Override
    protected int paintField( FieldElement fe, int clip ) throws ReportException {
        // Same contract as paintText, but for field elements.
        int p = paginator.layoutField( fe, clip, true );
        if( p > 0 ) {
            paginator.drawField( fe );
            return fe.getY() + p;
        } else {
            return 0;
        }
    }

    /**
     * Add Borderspans to the layout grid.
     *
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @param borderStyle != 0 to add the span
     */
    private final void addBorderSpan( int x1, int y1, int x2, int y2, int borderStyle ) {
        // Coordinates are mapped to grid cells, and the row end is clamped to one past the last
        // row. Equal columns make a vertical span, kept only when the column lies inside the row
        // width. Equal rows make a horizontal span. A span with neither columns nor rows equal is
        // not recorded.
        if( borderStyle == 0 ) {
            return;
        }
        LineSpan span = new LineSpan();
        span.startColumn = toColumn( x1 );
        span.startRow = toClampedRow( y1 );
        span.endColumn = toColumn( x2 );
        span.endRow = toClampedRow( y2 );
        if( span.endRow > maxRow ) {
            maxRow = span.endRow;
        }
        if( span.startColumn == span.endColumn ) {
            // vertical line
            if( span.startColumn < blankRow.length ) {
                verticalLines.addElement( span );
            }
            return;
        }
        // The span goes after the last span whose startRow is not greater, keeping the list sorted
        // and same-row spans in arrival order. For example, rows [2, 4, 4] plus a span on row 4
        // inserts it at index 3.
        if( span.startRow == span.endRow ) {
            // horizontal line
            for( int i = underlines.size() - 1; i >= 0; i-- ) {
                LineSpan l = (LineSpan)underlines.elementAt( i );
                if( span.startRow >= l.startRow ) {
                    underlines.insertElementAt( span, i + 1 );
                    return;
                }
            }
            underlines.insertElementAt( span, 0 );
            return;
        }
    }

    @Override
    protected final void paintLine( int x1, int y1, int x2, int y2, Line e, boolean fillBack ) {
        // A line element becomes one span using its line style; style 0 adds nothing.
        addBorderSpan( x1, y1, x2, y2, BorderStyles.getLineStyle( e ) );
    }

    @Override
    protected final void paintBorders( int x1, int y1, int x2, int y2, AbstractLineElement e, boolean fillBack ) {
        // The right border is moved one column left so it falls in the box's last column rather
        // than the column after x2.
        addBorderSpan( x1, y1, x1, y2, BorderStyles.getLeftStyle( e ) );
        addBorderSpan( x2 - charWidth, y1, x2 - charWidth, y2, BorderStyles.getRightStyle( e ) );
        // Top and bottom spans end at x2's column, which the exclusive fill in writePage leaves
        // out.
        addBorderSpan( x1, y1, x2, y1, BorderStyles.getTopStyle( e ) );
        addBorderSpan( x1, y2, x2, y2, BorderStyles.getBottomStyle( e ) );
    }

    @Override
    protected final int paintImage( ImageElementWrapper iw, int clip ) {
        // Images leave no mark in the grid.
        return 1;
    }

    @Override
    protected final int paintChart( Chart2 chart ) {
        // Charts leave no mark in the grid.
        return 1;
    }

    @Override
    protected final int paintDatabasePicture( ImageElementWrapper iw, int clip ) throws ReportException {
        // Draws nothing; it returns 1 only when the picture field has a value and a decoder exists
        // for it. A failed fetch counts as no value.
        Object data = null;
        AbstractPictureElement image = iw.getPictureElement();
        try {
            data = getDataFetcher().fetchValue( false, image.getField() );
        } catch( ReportException e ) {
            // data is null
        }
        return data == null || DecoderFactory.getDecoder( data ) == null ? 0 : 1;
    }

    /**
     * Prepare the renderer of a subreport and remember the current state of the parent.
     *
     * @param subRenderer the renderer of the subreport
     * @param sub the subreport
     */
    protected final void setupSubreport( TxtRenderer subRenderer, Subreport sub ) {
        // The subreport's origin is moved up and left by the parent's margins. The start row and
        // span counts are recorded so endSubreport can remove what the subreport drew.
        super.beginSubreport( subRenderer, sub );
        subRenderer.setOriginX( subRenderer.getOriginX() - getReportProperties().getMarginLeft() );
        subRenderer.setOriginY( subRenderer.getOriginY() - getReportProperties().getMarginTop() );
        subreportStartRow = toClampedRow( getOffsetY() + sub.getY() );
        subreportVerticalCount = verticalLines.size();
        subreportUnderlineCount = underlines.size();
    }

    @Override
    protected final void afterSubreport( ReportContext subRenderer, Subreport sub, int pageCount, boolean complete, byte[] positions ) {
        // copy maxLine into renderer
        maxRow = Math.max( maxRow, ((TxtRenderer)subRenderer).maxRow );
    }

    @Override
    protected final void endSubreport( ReportContext subRenderer, Subreport sub ) {
        // Without a recorded start, for example when setupSubreport never ran, there is nothing to
        // remove.
        if( subreportStartRow == -1 ) {
            return;
        }

        // remove subreport verticalLines
        verticalLines.setSize( subreportVerticalCount );

        // remove subreport underlines
        underlines.setSize( subreportUnderlineCount );

        // clear subreport content of parent
        int fromX = toColumn( sub.getX() );
        // toX is exclusive. For example, a subreport at x 1200 and width 2400 with a column width
        // of 120 and zero offsets blanks columns 10 to 29.
        int toX = toColumn( sub.getX() + sub.getWidth() );
        maxRow = Math.max( maxRow, ((TxtRenderer)subRenderer).maxRow );
        maxRow = Math.min( maxRow, rows.length - 1 );
        // Rows run from the recorded start row through the merged maxRow, clamped to the last grid
        // row.
        for( int i = subreportStartRow; i <= maxRow; i++ ) {
            char[] row = rows[i];
            Arrays.fill( row, fromX, toX, ' ' );
        }
        // Resetting the marker makes a second call do nothing.
        subreportStartRow = -1;
    }

    @Override
    protected int paintCrossTab( CrossTabRenderer renderer, int clip ) throws ReportException {
        // This renderer serves both as the target and as the block factory. The context disables
        // fitting to width and height and distributes no leftover width.
        CrossTabPaginator paginator = new CrossTabPaginator();
        return paginator.paginate( renderer, clip, this, this, new CrossTabContext() {

            @Override
            public boolean isFitWidth() {
                return false;
            }

            @Override
            public boolean isFitHeight() {
                return false;
            }

            @Override
            public int distributeWidth( int leftOverWidth, boolean applyPage ) {
                return 0;
            }

        } );
    }

    @Override
    @Nullable
    public CrossTabBlockRenderer createBlockRenderer( CrossTab ct, CrossTabModel model, CrossTabContext context ) {
        // Cells are painted by TxtCellPainter, which is given this renderer.
        return new DefaultCrossTabBlockRenderer( ct, model, new TxtCellPainter( this ) );
    }

    /**
     * @return CharEncoding
     */
    @Nullable
    CharEncoding getEncoding() {
        // Null until initialize has set it.
        return encoding;
    }

    /**
     * @see com.inet.report.ReportContext#getOffsetY()
     */
    @Override
    protected int getOffsetY() {
        return super.getOffsetY();
    }

    /**
     * @param x
     * @return column in grid
     */
    int toColumn( int x ) {
        // Adds the X offset and origin, divides by the column width with truncation, and clamps to
        // 0..blankRow.length. The upper bound is one past the last column, which callers use as an
        // exclusive end; for example, x = 250 with a column width of 120 and zero offsets gives
        // column 2.
        return Math.max( Math.min( (x + getOffsetX() + getOriginX()) / charWidth, blankRow.length ), 0 );
    }

    /**
     * @param y
     * @return row index in grid
     */
    int toRowIndex( int y ) {
        // Adds only the origin, not the Y offset. The result is not clamped and can be negative or
        // past the last row.
        return (y + getOriginY()) / lineHeight;
    }

    /**
     * @param y
     * @return row index in grid
     */
    private final int toClampedRow( int y ) {
        // Caps only the upper end, at one past the last row.
        return Math.min( toRowIndex( y ), rows.length );
    }

    //
    // layout chunk output
    //

    @Override
    public final void paintChunk( LayoutChunk lc, int x, int y, int lineHeight ) {
        // Chunk type 1 is cast to TextElement and type 3 to BulletChunk; other types draw nothing.
        switch( lc.getChunkType() ) {
            case 1:
                int sx = toColumn( x );
                // The Y offset is added and the ascent subtracted before mapping to a row. For
                // example, 360 with an ascent of 180, a row height of 240 and origin 0 gives row
                // 0.
                int sy = toRowIndex( y + getOffsetY() - ascent );
                // Text outside the grid rows or left of column 0 is dropped; text running past the
                // right edge is cut off by copyText.
                if( sy >= rows.length || sy < 0 || sx < 0 ) {
                    return;
                }
                if( sy > maxRow ) {
                    maxRow = sy;
                }
                String text = ((TextElement)lc).getText();
                putText( sx, sy, text, 0, text.length() );
                break;

            case 3:
                drawSymbol( (BulletChunk)lc, x, y );
                break;
        }
    }

    /**
     * Put chars into a row of text
     *
     * @param sx start column
     * @param sy row of text
     * @param text text to print
     * @param begin index to text
     * @param end end of text
     */
    void putText( int sx, int sy, String text, int begin, int end ) {
        // The row must exist; paintChunk checks the bounds before calling.
        char[] row = rows[sy];
        copyText( row, sx, text, begin, end );
    }

    /**
     * A wide character takes two cells, with a 0 in the second so writeChars skips it, and later
     * characters move one cell further right. For example, from column 3, "aWb" with W wide puts a
     * at 3, W at 4, 0 at 5 and b at 6.
     */
    private void copyText( char[] row, int sx, String text, int begin, int end ) {
        // copy string in line
        int off = sx - begin;
        int i = begin;
        while( i < end ) {
            char c = text.charAt( i++ );
            if( i + off - 1 >= row.length ) {
                break;
            }
            row[i + off - 1] = c;

            if( isWideChar( c ) ) {
                // handle full width characters
                if( i + off >= row.length ) {
                    break;
                }
                // set the value to 0 so we don't write it
                row[i + off] = 0;
                off++;
            }
        }
    }

    // Tests if the specified character is a full-width character
    boolean isWideChar( char c ) {
        // Wide means the font's measured width exceeds a space's width.
        return font.charWidth( c ) > charWidth;
    }

    // draw a symbol on the document
    private void drawSymbol( BulletChunk bc, int x, int y ) {
        // Level 1 gives '#' and level 2 gives 'o'. Levels 5 to 9 use the numbering text for the
        // bullet's value, and any other level gives '*'. The symbol is then placed through
        // paintChunk like ordinary text.
        String symbol = "";
        switch( bc.getLevel() ) {
            case 1:
                symbol = "#";
                break;
            case 2:
                symbol = "o";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                symbol = LayoutGraphic.getNumberingText( bc.getValue(), bc.getLevel() );
                break;
            default:
                symbol = "*";
                break;
        }
        paintChunk( new TextElement( symbol, null ), x, y, 0 );
    }

    /**
     * Name, style, size and language are ignored so all text measures on the same grid.
     */
    @Override
    public final ReportFont getFont( String name, int style, int size, String langInfo ) {
        // always the single configured font
        return font;
    }

    /**
     * TXT renderer state information.
     */
    static final class RendererState extends RenderBuffer {

        /*
         * info of lines to undo
         */
        private int savedColumn;

        /**
         * Together with savedColumn, marks the cell from which restoreState blanks the grid.
         */
        private int savedRow;

        /**
         * List lengths to cut back to on restore, dropping spans added later.
         */
        private int savedVerticalCount;

        private int savedUnderlineCount;

    }

    /**
     * A horizontal or vertical line span in the character grid.
     */
    static final class LineSpan {

        /**
         * For horizontal spans, startColumn is inclusive and endColumn exclusive when writePage
         * fills the '-' row.
         */
        private int startColumn;

        /**
         * A horizontal span is written as a '-' row just before this grid row. A vertical span
         * covers rows startRow up to but not including endRow.
         */
        private int startRow;

        private int endColumn;

        private int endRow;

    }

    @Override
    protected boolean isVectorOutput() {
        // The output is characters, not vector graphics.
        return false;
    }

    @Override
    protected boolean isTextOutput() {
        return true;
    }

    @Override
    protected void beginSubreport( ReportContext subRenderer, Subreport sub ) {
        // Routes through setupSubreport, which runs the base class setup first and then records
        // the parent state.
        setupSubreport( (TxtRenderer)subRenderer, sub );
    }
}
