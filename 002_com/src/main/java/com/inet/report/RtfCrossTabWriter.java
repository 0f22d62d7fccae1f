/*
 * Builds an RTF table for a cross tab one row at a time, driven by the callbacks of a cross tab
 * document controller. drawBlock computes the absolute origin and the running column ends, and
 * opens a brace group in a fresh row stream. beginPage writes a row start, and drawElement and
 * drawCrossTabSection each append one cell definition to crosstabStream and its contents to
 * cellStream. beginSection copies the definitions and then the contents into the row stream, ends
 * the row and advances currentRow. beginDocument closes the group, hands the row stream to the
 * render context at index 0 and resets the row state, so drawBlock must run before any other row
 * call.
 */
package com.inet.report;

import com.inet.report.renderer.BorderStyles;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.controller.CrossTabDocController;
import com.inet.report.renderer.rtf.crosstab.MergeStartCell;
import com.inet.report.renderer.rtf.crosstab.MergedCellQueue;
import com.inet.report.renderer.rtf.crosstab.RtfTableRowWriter;
import com.inet.report.util.MemoryStream;

import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Insets;

/**
 * Writes cross tabs as RTF tables.
 */
public class RtfCrossTabWriter implements CrossTabDocController {

    /**
     * Written ahead of the left indent number, both here and in writeBorderRun; package-private,
     * unlike the three keywords below.
     */
    static final byte[] leftIndentKeyword = BaseUtils.getBytes("\\lin");

    static final byte[] rightIndentKeyword = BaseUtils.getBytes("\\rin");

    /**
     * Marks a paragraph as belonging to a table cell; every cell this class writes emits it before
     * its closing cell keyword.
     */
    private final static byte[] inTableKeyword = BaseUtils.getBytes("\\intbl");

    /**
     * Closes one table cell; this class writes it once per drawElement or drawCrossTabSection
     * call.
     */
    private final static byte[] cellKeyword = BaseUtils.getBytes("\\cell");

    private final static byte[] pardKeyword = BaseUtils.getBytes("\\pard");

    /**
     * Absolute x of the cross tab: the drawBlock x plus the page, context and section offsets,
     * passed to every row start.
     */
    private int originX;

    private int originY;

    /**
     * Height per row index, read by beginPage with currentRow, so it must have an entry for every
     * row that is started.
     */
    private int[] rowHeights;

    /**
     * Set by drawBlock; the Text branch of drawElement overwrites url with each text element's
     * hyperlink.
     */
    private String url, bookmark;

    /**
     * Holds the finished rows inside one brace group; it exists only between drawBlock and
     * beginDocument, which sets it to null.
     */
    private MemoryStream rowStream;

    /**
     * Collects the cell definitions of the current row; it is copied into rowStream ahead of
     * cellStream at the end of a row and then reset.
     */
    private MemoryStream crosstabStream = new MemoryStream();

    /**
     * Collects the paragraph contents of the current row's cells, in the same order as their
     * definitions in crosstabStream.
     */
    private MemoryStream cellStream = new MemoryStream();

    /**
     * Zero-based index of the row being written; beginSection increments it and beginDocument
     * resets it.
     */
    private int currentRow;

    private final ReportRenderContext context;

    /**
     * Receives cells that span more than one row and is flushed at each cell position and at each
     * row end; it is created once with this writer as its owner and is only cleared, never
     * replaced.
     */
    private MergedCellQueue mergeTracker;

    private RtfTableRowWriter rowWriter;

    /**
     * Right edge of each column as a running sum of the widths, filled by drawBlock.
     */
    private int[] columnEnds;

    /**
     * Passed to context.saveFlags in drawBlock and back to context.restoreFlags in beginDocument,
     * so the state saved when the block starts is restored when it ends.
     */
    private CellFlags cellFlags = new CellFlags();

    /**
     * Creates a new document controller for cross tabs.
     * 
     * @param context the context to work with
     */
    RtfCrossTabWriter( ReportRenderContext context ) {
        this.context = context;
        this.mergeTracker = new MergedCellQueue( this );
    }

    @Override
    public void drawBlock( int x, int y, int[] columnWidths, int[] rowHeights, BorderStyle borderStyle, String url, String bookmark ) {
        // Converts to absolute coordinates; for example, x 100 with page offset 50, context offset
        // 0 and section offset 20 gives originX 170.
        originX = x + context.getPageOffsetX() + context.offsetX + context.getSectionOffsetX();
        originY = y + context.getPageOffsetY() + context.offsetY + context.getSectionOffsetY();
        this.rowHeights = rowHeights;
        this.url = url;
        this.bookmark = bookmark;
        rowStream = new MemoryStream();
        // This opening brace is matched by the one written in beginDocument.
        rowStream.write( '{' );
        rowWriter = new RtfTableRowWriter( rowStream );
        // Example: widths {100, 200, 150} give columnEnds {100, 300, 450}, so a cell in column 1
        // spanning two columns ends at 450.
        columnEnds = new int[columnWidths.length];
        int columnEnd = 0;
        for( int i = 0; i < columnWidths.length; i++ ) {
            columnEnd += columnWidths[i];
            columnEnds[i] = columnEnd;
        }
        context.saveFlags( cellFlags );
    }

    @Override
    public void beginDocument() {
        // Closes the group opened in drawBlock before the whole table is given to the context as a
        // single object.
        rowStream.write( '}' );
        context.addObject( 0, rowStream );
        currentRow = 0;
        mergeTracker.clear();
        // With the row stream dropped, another drawBlock is needed before any further rows can be
        // written.
        rowStream = null;
        context.restoreFlags( cellFlags );
    }

    @Override
    public void beginPage() {
        // The row start uses the stored origin and the height of the current row; the row's cells
        // follow through drawElement or drawCrossTabSection.
        rowWriter.writeRowStart( currentRow, originX, originY, 0, rowHeights[currentRow] );
    }

    @Override
    public void beginSection() {
        // Pending merged cells are flushed up to the start of the next row, so the row is complete
        // before it is copied out.
        mergeTracker.flush( currentRow + 1, 0 );
        // Definitions must come before contents, so crosstabStream is copied first and cellStream
        // second; both are reset afterwards for the next row.
        crosstabStream.writeTo( rowStream );
        cellStream.writeTo( rowStream );
        rowWriter.writeRowEnd();
        crosstabStream.reset();
        cellStream.reset();
        currentRow++;
    }

    @Override
    public void drawElement( Element e, int column, int row, int colSpan, int rowSpan, RenderTarget renderTarget, Insets insets ) throws ReportException {
        // The merge queue is flushed to this cell's row and column first, so cells it holds are
        // handled before this cell is written.
        mergeTracker.flush( row, column );
        // The background is read with the element cast to TextProperties.
        int backColor = ElementFormatter.getBackColor( (TextProperties)e );
        int cellRight = columnEnds[column + colSpan - 1];
        // This applies only when the cell reaches the last column: with three columns, column 1
        // with colSpan 2 gives 1 + 2 == 3, so 450 minus a right border width of 20 gives 430.
        if( column + colSpan == columnEnds.length ) {
            // the last column is reduced by the width of its right border
            if( renderTarget.getRightStyle() != 0 ) {
                cellRight -= renderTarget.getRightBorderWidth();
            }
        }
        MergeStartCell mergeStart = new MergeStartCell( row, column, colSpan, rowSpan, cellRight, renderTarget );
        // A row span above one is queued in the merge tracker; single-row cells are written
        // immediately and are not tracked.
        if( rowSpan > 1 ) {
            mergeTracker.addMergedCells( mergeStart );
        }
        // The definition goes to crosstabStream, while the content starts in cellStream with a
        // fresh in-table paragraph.
        mergeStart.writeCell( crosstabStream, context, backColor );
        cellStream.write( pardKeyword );
        cellStream.write( inTableKeyword );

        // Only type 35 (cast to Text) and type 36 (cast to FieldElement) write content; any other
        // type leaves the cell with just its paragraph and cell keywords.
        switch( e.getType() ) {
            case 35: {
                Text t = (Text)e;
                writeBorderRun( cellStream, t, insets.left, insets.right );
                // The hyperlink replaces the url field set by drawBlock; a null or empty link
                // writes no hyperlink group.
                url = ElementVisibility.getHyperlink( e );
                boolean isVisitedLink = url != null && url.length() != 0;
                if( isVisitedLink ) {
                    ReportRenderContext.writeHyperlinkStart( cellStream, url );
                }
                for( int pIndex = 0, paragraphCount = t.getParagraphCount(); pIndex < paragraphCount; pIndex++ ) {
                    Paragraph para = t.getParagraph( pIndex );
                    final int alignment = para.horizontalAlignment;
                    // The alignment writer is told whether this is a later paragraph, that is,
                    // whether pIndex is above zero.
                    ReportRenderContext.writeParagraphAlignment( cellStream, alignment, pIndex > 0 );
                    int firstLineIndent = para.getFirstLineIndent();
                    // A zero first-line indent writes nothing.
                    if( firstLineIndent != 0 ) {
                        cellStream.writeASCII( "\\fi" );
                        cellStream.writeIntAsString( firstLineIndent );
                    }
                    int lineSpacingAbsolut = para.getLineSpacingAbsolute();
                    double lineSpacingRelative;

                    // Integer.MIN_VALUE marks a paragraph without absolute line spacing; in that
                    // case the relative factor is used further down.
                    if( lineSpacingAbsolut == Integer.MIN_VALUE ) {
                        lineSpacingRelative = para.getLineSpacingRelative();
                    } else {
                        // apply line spacing to the paragraph
                        context.writeLineSpacing( cellStream, lineSpacingAbsolut, false, 1.0 );
                        lineSpacingRelative = 1.0; // linespacing applied, no need to do it for a single element
                    }
                    for( int partIndex = 0, partCount = para.getPartCount(); partIndex < partCount; partIndex++ ) {
                        AbstractFontElement tp = (AbstractFontElement)para.getPart( partIndex );
                        if( tp.text != null && tp.text.length() != 0 ) {
                            // Relative spacing is applied once, at part 0, and only when that part
                            // has text and the factor is not 1.0; for example, ascent 10, descent
                            // 3, leading 1 and factor 1.5 give a height of 21.
                            if( partIndex == 0 && lineSpacingAbsolut == Integer.MIN_VALUE && lineSpacingRelative != 1.0 ) {
                                // we have only to check this for the inner loop because the paragraph settings where
                                // applied already
                                FontMetrics fm = tp.getFontMetrics( context );
                                int asc = fm.getAscent();
                                int height = (int)( ( asc + fm.getDescent() + fm.getLeading() ) * lineSpacingRelative );
                                context.writeLineSpacing( cellStream, height, false, 1.0 );
                                // Only the first paragraph gets space before: with factor 0.5 the
                                // height is 7 and the gap 10 - 7 = 3 is written, while with 1.5
                                // the gap is -11 and is skipped.
                                if( pIndex == 0 ) {
                                    int gap = asc - height;
                                    if( gap > 0 ) { // a negative gap is not supported by RTF
                                        cellStream.writeASCII( "\\sb" );
                                        cellStream.writeIntAsString( gap );
                                    }
                                }
                            }
                            // Resetting both values after the first non-empty part keeps later
                            // parts from repeating the spacing.
                            lineSpacingAbsolut = Integer.MIN_VALUE;
                            lineSpacingRelative = 1.0;
                            context.writeTextPart( cellStream, tp, isVisitedLink );
                        }
                    }
                }
                // Closes the hyperlink group opened before the paragraphs.
                if( isVisitedLink ) {
                    cellStream.write( ReportRenderContext.groupEndToken );
                }
                break;
            }
            case 36: {
                FieldElement fe = (FieldElement)e;
                Object value = null;
                Object formatted = null;
                String text;
                try {
                    // Evaluation, manual formatting and value formatting share one try block; any
                    // Throwable is printed and the cell text becomes empty, while value keeps
                    // whatever was assigned before the failure.
                    value = context.getFieldEvaluator().evaluate( false, fe.getField() );
                    value = PropertyFormulas.applyManualFormat( fe.getManualFormatFormula(), value, fe.getField() );
                    if( value instanceof String ) {
                        text = (String)value;
                    } else {
                        text = fe.formatValue( context, value );
                    }
                    // A null formatted text falls back to the element's own text field.
                    if( text == null ) {
                        text = fe.text;
                    }
                } catch( Throwable t ) {
                    BaseUtils.printStackTrace( t );
                    text = "";
                }
                final int leftPos = insets.left;
                final int rightPos = insets.right;
                // Integer.MIN_VALUE as the line height means writeTextElement writes no line
                // spacing; value is passed so that numbers can default to right alignment.
                writeTextElement( cellStream, (AbstractFontElement)e, text, leftPos, rightPos, Integer.MIN_VALUE, value );
                break;
            }
        }
        // Every cell ends with the cell keyword and a newline, whether or not any content was
        // written.
        cellStream.write( cellKeyword );
        cellStream.write( '\n' );
    }

    /**
     * Writes the indents, cell background, borders, alignment and a font run for the text; null or
     * empty text returns before anything is written.
     */
    private void writeTextElement( MemoryStream stream, AbstractFontElement e, String text, int leftPos, int rightPos, int lineHeight, Object value ) {
        if( text == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "text=null" );
            }
            return;
        }
        if( text.length() == 0 ) {
            return;
        }
        // Only a positive height writes a line spacing token, so Integer.MIN_VALUE or zero skips
        // it.
        if( lineHeight > 0 ) {
            stream.write( ReportRenderContext.lineSpacingToken );
            stream.writeIntAsString( lineHeight );
        }
        stream.write( leftIndentKeyword );
        stream.writeIntAsString( leftPos );
        stream.write( rightIndentKeyword );
        stream.writeIntAsString( rightPos );
        // write cell properties
        int backColor = BorderStyles.getBackColor( (BorderProperties)e );
        // A color that converts to -1 is registered rather than looked up, and the resulting index
        // is written after the background token.
        int backColorRtf = context.toRtfColor( backColor );
        stream.write( ReportRenderContext.cellBackgroundToken );
        if( backColorRtf != -1 ) {
            stream.writeIntAsString( context.getColorIndex( backColorRtf ) );
        } else {
            stream.writeIntAsString( context.registerColor( backColorRtf, false ) );
        }
        context.writeBorders( (BorderProperties)e, stream, false );
        // paragraph alignment, numbers are right aligned by default
        int alignment = ElementVisibility.getAlignment( e );
        // Alignment 0 with a Number value becomes 3, which writes the right-align token; any value
        // other than 2, 3 or 4 writes left alignment.
        if( alignment == 0 && value instanceof Number ) {
            alignment = 3;
        }
        switch( alignment ) {
            case 2:
                stream.write( ReportRenderContext.alignCenterToken );
                break;
            case 3:
                stream.write( ReportRenderContext.alignRightToken );
                break;
            case 4:
                stream.write( ReportRenderContext.alignJustifyToken );
                break;
            default:
                stream.write( ReportRenderContext.alignLeftToken );
        }
        // Only a null hyperlink suppresses the group here; the Text branch of drawElement also
        // skips empty links.
        String elementURL = ElementVisibility.getHyperlink( e );
        if( elementURL != null ) {
            ReportRenderContext.writeHyperlinkStart( stream, elementURL );
        }
        // writeFontRun is told whether the run sits inside a hyperlink.
        context.writeFontRun( stream, e, text, elementURL != null );
        if( elementURL != null ) {
            stream.write( ReportRenderContext.groupEndToken );
        }
    }

    @Override
    public void drawCrossTabSection( CrossTabDescriptionSection e, int column, int row, int colSpan, int rowSpan, int layoutY, RenderTarget renderTarget ) throws ReportException {
        // Flushing and queuing work as in drawElement, but the cell's right edge is not reduced by
        // a right border.
        mergeTracker.flush( row, column );
        MergeStartCell mergeStart = new MergeStartCell( row, column, colSpan, rowSpan, columnEnds[column + colSpan - 1], renderTarget );
        if( rowSpan > 1 ) {
            mergeTracker.addMergedCells( mergeStart );
        }
        // The definition is written with background 0 rather than with a color taken from an
        // element.
        mergeStart.writeCell( crosstabStream, context, 0 );
        if( e != null ) {
            Element[] elements = e.getElements();
            boolean elementDrawn = false;
            // Elements are tried in order until one is printable; elements whose suppress formula,
            // with isSuppress as its default, evaluates to true are skipped.
            for( int i = 0; i < elements.length && !elementDrawn; i++ ) {
                Element element = elements[i];
                if( !PropertyFormulas.evaluateBoolean( element.getSuppressFormula(), element.isSuppress(), element.getField() ) ) {
                    boolean printable = false;

                    switch( element.type ) {
                        case 38: {
                            Box b = (Box)element;
                            int border = BorderStyles.getLeftBorderStyle( b );
                            int x = b.x, y = b.yPos, x2 = b.getX2(), y2 = b.getY2();
                            int foreColor = BorderStyles.getForeColor( b );
                            int backColor = BorderStyles.getBackColor( b );
                            foreColor = context.toRtfColor( foreColor );
                            backColor = context.toRtfColor( backColor );
                            // The box coordinates come from the element itself, and the rectangle
                            // is written into the cell contents.
                            context.writeRectangle( x, y, x2, y2, foreColor, backColor, border, b.getLineWidth(), BorderStyles.hasDropShadow( b ), cellStream, false );
                            printable = true;
                            break;
                        }
                        case 37: {
                            Line li = (Line)element;
                            int x = li.x, y = li.yPos, x2 = li.getX2(), y2 = li.getY2();
                            int foreColor = BorderStyles.getForeColor( li );

                            foreColor = context.toRtfColor( foreColor );
                            int style = li.getLineStyle();
                            int width = li.getLineWidth();
                            // A line never sets printable, so it does not end the search and a
                            // later element can still be drawn; writeLineShape is given no stream.
                            context.writeLineShape( 1, x, y, x2, y2, foreColor, style, width );
                            break;
                        }
                        case 46: {
                            Picture pe = (Picture)element;
                            try {
                                // A picture counts as printable even when no image loads; if
                                // loading or writing throws, the message goes to the engine and
                                // the next element is tried.
                                Image image = PictureLoader.getImage( pe );
                                if( image != null ) {
                                    ImageElementWrapper wrapper = new ImageElementWrapper( null, pe );
                                    context.writeImageElement( image, wrapper, true, true, cellStream );
                                }
                                printable = true;
                            } catch( Throwable ex ) {
                            	context.getEngine().setErrorMsg( ex.getMessage() );
                            }
                            break;
                        }
                        case 35: // we must render text into cells
                        case 36: {
                            // Text and field elements are rendered by the context directly into
                            // the cell stream at layoutY.
                            context.drawElementInternal( element, cellStream, layoutY, false );
                            printable = true;
                            break;
                        }
                    }
                    if( printable ) {
                        elementDrawn = true;
                    }
                }
            }
            // The cell is closed whether or not any element was drawn.
            cellStream.write( inTableKeyword );
            cellStream.write( cellKeyword );
        } else {
            // When the target has no back color but the context still has a current color, the
            // empty cell is written with background -1.
            if( renderTarget.getBackColor() == -1 && context.getCurrentColor() != -1 ) {
                cellStream.write( ReportRenderContext.pardToken );
                cellStream.write( ReportRenderContext.cellBackgroundToken );
                cellStream.writeIntAsString( -1 );
                cellStream.write( inTableKeyword );
                cellStream.write( cellKeyword );
            } else {
                writeEmptyCell( cellStream );
            }
        }
    }

    @Override
    public int getCrossTabHeight( CrossTab element ) {
        // The height reported is the border offset of the cross tab element as computed by
        // BorderStyles.
        return BorderStyles.getBorderOffset( element );
    }

    /**
     * These public accessors expose the per-row streams and the context; the streams are reset at
     * every row end, so they only ever hold the current row.
     */
    public MemoryStream getCrosstabStream() {
        return crosstabStream;
    }

    public MemoryStream getCellStream() {
        return cellStream;
    }

    public ReportRenderContext getContext() {
        return context;
    }

    /**
     * An empty cell still needs a paragraph reset, the in-table marker and the cell keyword; the
     * method is static, so it needs no writer instance.
     */
    public static void writeEmptyCell( MemoryStream cellStream ) {
        cellStream.write( ReportRenderContext.pardToken );
        cellStream.write( inTableKeyword );
        cellStream.write( cellKeyword );
    }

    /**
     * Writes the RTF paragraph indents, the cell background and the borders of an element.
     * 
     * @param stream to write into
     * @param e element with background and borders
     * @param leftPos the left indent
     * @param rightPos the right indent
     */
    private void writeBorderRun( MemoryStream stream, BorderProperties e, int leftPos, int rightPos ) {
        // Writes the same prefix as writeTextElement, up to and including the borders, but no
        // alignment and no text.
        stream.write( leftIndentKeyword );
        stream.writeIntAsString( leftPos );
        stream.write( rightIndentKeyword );
        stream.writeIntAsString( rightPos );
        // write cell properties
        int backColor = BorderStyles.getBackColor( e );
        int backColorRtf = context.toRtfColor( backColor );
        stream.write( ReportRenderContext.cellBackgroundToken );
        if( backColorRtf != -1 ) {
            stream.writeIntAsString( context.getColorIndex( backColorRtf ) );
        } else {
            stream.writeIntAsString( context.registerColor( backColorRtf, false ) );
        }
        context.writeBorders( e, stream, false );
    }

    /**
     * Holds four border booleans that setBorders sets together and the getters read one at a time;
     * the instance in cellFlags is handed to the context when a block starts and when it ends.
     */
    static class CellFlags {

        private boolean hasLeftBorder, hasRightBorder, hasTopBorder, hasBottomBorder;

        void setBorders( boolean hasLeftBorder, boolean hasRightBorder, boolean hasTopBorder, boolean hasBottomBorder ) {
            this.hasLeftBorder = hasLeftBorder;
            this.hasRightBorder = hasRightBorder;
            this.hasTopBorder = hasTopBorder;
            this.hasBottomBorder = hasBottomBorder;
        }

        boolean getHasLeftBorder() {
            return hasLeftBorder;
        }

        boolean getHasRightBorder() {
            return hasRightBorder;
        }

        boolean getHasTopBorder() {
            return hasTopBorder;
        }

        boolean getHasBottomBorder() {
            return hasBottomBorder;
        }
    }

}
