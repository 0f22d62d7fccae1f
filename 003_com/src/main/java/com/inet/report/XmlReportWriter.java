/*
 * Renders a report as an XML byte stream in which sections, elements, lines, boxes and subreports
 * become tags with Bounds attributes, written into the inherited beanBuffer. The main report
 * gathers output in pendingBuffer: onRenderStart puts the XML header there, writePage appends each
 * page and flushes once it grows past 100000 bytes, and onReportFinish adds the footer and flushes
 * the rest, while a sub-renderer hands its beanBuffer to writePageData directly. A section opens
 * in savePreviousFlags, which marks sectionStartLength so onRenderPart can cut the buffer back to
 * that mark, and closes in onPartLaidOut. Text and field elements go through RichTextLayouter,
 * which calls paintLayoutBox per chunk; paragraphOpen carries an unclosed <p> between those calls
 * and writeElement.
 */
package com.inet.report;

import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.base.RenderMarkImpl;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.XmlEscape;

/**
 * Renderer to convert a report to a XML data file.
 * 
 */
final class XmlReportWriter extends ReportRenderer {

    /**
     * XML header of the data stream.
     */
    private static final byte[] xmlHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + //
            "<FormatedReport xmlns=\"www.inetsoftware.de\">" );

    /**
     * XML footer of the data stream.
     */
    private static final byte[] xmlFooter = BaseUtils.getBytes( "</FormatedReport>\n" );

    /**
     * Tag and attribute fragments are encoded once with BaseUtils.getBytes; every attribute opener
     * ends with an opening quote, so each writer appends the value and then a closing quote byte
     * itself.
     */
    private final static byte[] sectionOpenTag = BaseUtils.getBytes( "<section>\n" );

    private final static byte[] sectionCloseTag = BaseUtils.getBytes( "</section>\n" );

    private static final byte[] tagClose = BaseUtils.getBytes( ">" );

    private final static byte[] elementOpenTag = BaseUtils.getBytes( "<Element>\n" );

    private final static byte[] elementCloseTag = BaseUtils.getBytes( "</Element>\n" );

    private final static byte[] paragraphOpenTag = BaseUtils.getBytes( "<p>\n" );

    private final static byte[] paragraphCloseTag = BaseUtils.getBytes( "</p>\n" );

    private final static byte[] textOpenTag = BaseUtils.getBytes( "<text" );

    private final static byte[] textCloseTag = BaseUtils.getBytes( "</text>" );

    private final static byte[] lineOpenTag = BaseUtils.getBytes( "<line>\n" );

    private final static byte[] lineCloseTag = BaseUtils.getBytes( "</line>\n" );

    private final static byte[] boxOpenTag = BaseUtils.getBytes( "<box>\n" );

    private final static byte[] boxCloseTag = BaseUtils.getBytes( "</box>\n" );

    private final static byte[] subreportOpenTag = BaseUtils.getBytes( "<subreport>\n" );

    private final static byte[] subreportCloseTag = BaseUtils.getBytes( "</subreport>\n" );

    private final static byte[] fontOpenTag = BaseUtils.getBytes( "<Font" );

    private final static byte[] borderOpenTag = BaseUtils.getBytes( "<Border" );

    private final static byte[] boundsOpenTag = BaseUtils.getBytes( "<Bounds" );

    /**
     * Ends the Font, Border and Bounds tags, which are always written as self-closing tags.
     */
    private final static byte[] emptyTagEnd = BaseUtils.getBytes( " />\n" );

    private final static byte[] sizeAttr = BaseUtils.getBytes( " size=\"" );

    private final static byte[] nameAttr = BaseUtils.getBytes( " name=\"" );

    private final static byte[] colorAttr = BaseUtils.getBytes( " color=\"" );

    private final static byte[] italicAttr = BaseUtils.getBytes( " italic=\"true\"" );

    private final static byte[] boldAttr = BaseUtils.getBytes( " bold=\"true\"" );

    private final static byte[] underlineAttr = BaseUtils.getBytes( " underline=\"true\"" );

    private final static byte[] strikeoutAttr = BaseUtils.getBytes( " strikeout=\"true\"" );

    private final static byte[] x1Attr = BaseUtils.getBytes( " x1=\"" );

    private final static byte[] x2Attr = BaseUtils.getBytes( " x2=\"" );

    private final static byte[] y1Attr = BaseUtils.getBytes( " y1=\"" );

    private final static byte[] y2Attr = BaseUtils.getBytes( " y2=\"" );

    private final static byte[] styleLeftAttr = BaseUtils.getBytes( " StyleLeft=\"" );

    private final static byte[] styleRightAttr = BaseUtils.getBytes( " StyleRight=\"" );

    private final static byte[] styleTopAttr = BaseUtils.getBytes( " StyleTop=\"" );

    private final static byte[] styleBottomAttr = BaseUtils.getBytes( " StyleBottom=\"" );

    private final static byte[] widthAttr = BaseUtils.getBytes( " width=\"" );

    private final static byte[] cornerEllipseWidthAttr = BaseUtils.getBytes( " CornerEllipseWidth=\"" );

    private final static byte[] cornerEllipseHeightAttr = BaseUtils.getBytes( " CornerEllipseHeight=\"" );

    private final static byte[] shadowFalseAttr = BaseUtils.getBytes( " shadow=\"false\"" );

    private final static byte[] shadowTrueAttr = BaseUtils.getBytes( " shadow=\"true\"" );

    /**
     * Only the main report creates this, in onRenderStart, so it stays null in a sub-renderer;
     * onReportFinish checks for null before writing the footer.
     */
    private BinaryWriter pendingBuffer;

    /**
     * beanBuffer size taken just before a section's open tag, or at recordRowIndex; onRenderPart
     * truncates back to it.
     */
    private transient int sectionStartLength;

    /**
     * Created anew in onRenderStart; it lays out the text of an element and reports each chunk
     * back through paintLayoutBox.
     */
    private transient RichTextLayouter elementHelper;

    /**
     * Creates a renderer for the given engine.
     * 
     * @param data the engine
     */
    public XmlReportWriter(Engine data) {
        // Constructor for the main report; the sub-renderer path goes through the private
        // constructor below.
        setEngine(data);
    }

    /**
     * only for subreport
     * 
     * @param parent
     */
    private XmlReportWriter(ReportRenderer parent) {
        // Used only by createSubRenderer; writePage and onRenderStart choose their branch by
        // isMainReport.
        super( parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPartStart( RenderBand band, int rowStart, int rowEnd ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPartLaidOut(RenderBand band, int layoutedRows) {
        // The fourth Bounds value is the laid-out row count rather than a coordinate, and the
        // closing tag pairs with the opening tag written in savePreviousFlags.
        Section Element = band.getSection();
        writeBounds( currentX, currentY, Element.width, layoutedRows );
        beanBuffer.write( sectionCloseTag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawLineSegment( int x1, int y1, int x2, int y2, Line element, boolean isHorisontal ) {
        // A line is written only with its segment end points; the Line element and the orientation
        // flag add nothing to the XML.
        beanBuffer.write( lineOpenTag );
        writeBounds( x1, y1, x2, y2 );
        beanBuffer.write( lineCloseTag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writePage( boolean lastPart ) throws ReportException {
        // The main report appends the page to pendingBuffer and flushes only past 100000 bytes,
        // e.g. four pages of 30000 bytes each stay pending until the fourth pushes the size past
        // the limit, then setLength(0) empties it so the header is sent once, ahead of the first
        // flush.
        if ( isMainReport() ) {
            beanBuffer.writeTo( pendingBuffer );
            if( pendingBuffer.size() > 100000 ) {
                writePageData( pendingBuffer, currentY );
                pendingBuffer.setLength( 0 );
            }
        } else {
            writePageData( beanBuffer, currentY );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawElementSegment( int x1, int y1, int x2, int y2, Element element, boolean isBorder ) {
        // Borders and boxes become a bare box tag with the segment coordinates; the element and
        // the border flag are not written.
        beanBuffer.write( boxOpenTag );
        writeBounds( x1, y1, x2, y2 );
        beanBuffer.write( boxCloseTag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRenderStart() {
        // The helper is needed before any element is laid out; the header goes in first so it
        // precedes every page appended later by writePage.
        elementHelper = RichTextLayouter.create( this );
        // ist es ein Unter- oder Hauptbericht ???
        if ( isMainReport() ) {
            pendingBuffer = new BinaryWriter( 2 * 1024 );
            pendingBuffer.write( xmlHeader );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportRenderer createSubRenderer() {
        return new XmlReportWriter( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReportFinish() throws ReportException {
        // Appends the footer and flushes whatever writePage left below the 100000-byte limit.
        if ( isMainReport() && pendingBuffer != null ) {
            pendingBuffer.write( xmlFooter );
            writePageData( pendingBuffer, currentY );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void savePreviousFlags( RenderBand band, int layoutedRows ) {
        // The size is taken before the open tag is written, so a later truncation in onRenderPart
        // removes the open tag as well.
        super.savePreviousFlags( band, layoutedRows );
        sectionStartLength = beanBuffer.size();
        beanBuffer.write( sectionOpenTag );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRenderPart( RenderBand band, boolean renderFlag ) throws ReportException {
        // Truncates only when bytes were written after the mark; if the buffer is already at or
        // below the mark it is left alone.
        if ( sectionStartLength < beanBuffer.size() ) {
            beanBuffer.setLength( sectionStartLength );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void recordRowIndex( Section band ) {
        // Moves the mark to the current end without writing a tag, so onRenderPart then keeps
        // everything written so far.
        super.recordRowIndex( band );
        sectionStartLength = beanBuffer.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawSubreportPage( ReportRenderer subReportRenderer, Subreport element, int y, boolean drawBorder, byte[] buffer ) {
        // A null buffer writes nothing, so a subreport without output leaves no empty subreport
        // tag.
        if( buffer != null ) {
            beanBuffer.write( subreportOpenTag );
            beanBuffer.write( buffer );
            beanBuffer.write( subreportCloseTag );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutPicture( Picture element ) {
        // height has no influence to xml
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutGenericElement( Element element ) {
        // height has no influence to xml
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutDatabasePicture( DatabasePicture element ) {
        // height has no influence to xml
        return 1;
    }

    /**
     * Writes one Element tag: an optional Border, then text laid out with no height limit; content
     * is emitted only when the layout height is positive, and the finally block closes any open
     * paragraph and adds Bounds and the closing tag even if layout throws, keeping the tag
     * structure balanced. Returns the layout height.
     */
    private final int writeElement(Element element) throws ReportException {
        setCurrentElement( element );

        beanBuffer.write( elementOpenTag );
        writeBorderTag( element, beanBuffer );
        int h = 0;
        try {
            h = elementHelper.layoutElement( element, Integer.MAX_VALUE, false );
            if ( h > 0 ) {
                elementHelper.writeElement( element );
            }
        } finally {
            // paintLayoutBox leaves the last paragraph open because only a following paragraph
            // chunk would close it, so it is closed here.
            if ( paragraphOpen ) {
                beanBuffer.write( paragraphCloseTag );
                paragraphOpen = false;
            }
            writeElementBounds( element, beanBuffer );
            beanBuffer.write( elementCloseTag );
        }
        return h;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutText( Text element, int suppResize ) throws ReportException {
        // Text elements and field elements share writeElement, so both yield the same XML shape.
        return writeElement( element );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutFieldElement( FieldElement field, int maxHeight ) throws ReportException {
        return writeElement( field );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean evaluateValueElement( AbstractValueElement element ) {
        // Always true, so every value element is taken as evaluated for this renderer.
        return true;
    }

    /**
     * Writes a self-closing Font tag for one text chunk: escaped name, size, color only when
     * non-zero, then one attribute per style bit, 1 bold, 2 italic, 4 underline, 8 strikeout, e.g.
     * style 5 adds bold and underline.
     */
    private void writeFontTag( LayoutTextElement br, BinaryWriter unicodeStream ) {
        LayoutFont fi = br.getTextStyle().getFont();

        unicodeStream.write( fontOpenTag );

        unicodeStream.write( nameAttr );
        writeEscapedString( unicodeStream, fi.getName() );
        unicodeStream.write( '\"' );

        unicodeStream.write( sizeAttr );
        unicodeStream.writeNumber( fi.getFontSize() );
        unicodeStream.write( '\"' );

        // A color of 0 is omitted, so a reader must treat a missing color attribute as 0.
        int brcolor = br.getColor();
        if ( brcolor != 0 ) {
            unicodeStream.write( colorAttr );
            unicodeStream.writeNumber( brcolor );
            unicodeStream.write( '\"' );
        }
        int style = br.getTextStyle().getStyle();
        boolean bItalic = ( style & 2 ) > 0;
        boolean bBold = ( style & 1 ) > 0;
        boolean bUnderline = ( style & 4 ) > 0;
        boolean bStrikeout = ( style & 8 ) > 0;

        if ( bItalic ) {
            unicodeStream.write( italicAttr );
        }
        if ( bBold ) {
            unicodeStream.write( boldAttr );
        }
        if ( bUnderline ) {
            unicodeStream.write( underlineAttr );
        }
        if ( bStrikeout ) {
            unicodeStream.write( strikeoutAttr );
        }
        unicodeStream.write( emptyTagEnd );

    }

    /**
     * Writes a Border tag only when a side style is non-zero or a drop shadow is set; width, both
     * corner ellipse sizes and shadow are then always present, e.g. only bottom style 1 gives
     * StyleBottom plus width, the corner values and shadow="false".
     */
    private void writeBorderTag( Element element, BinaryWriter unicodeStream ) {
        // Rundung und Schatten werden im Border Tag vermerkt
        int left = BorderUtil.getLeftStyle(element);
        int right = BorderUtil.getRightStyle(element);
        int top = BorderUtil.getTopStyle(element);
        int bottom = BorderUtil.getBottomStyle(element);

        boolean shadow = BorderUtil.hasDropShadow(element);

        if ( ( left != 0 ) || ( right != 0 ) || ( top != 0 ) || ( bottom != 0 ) || shadow ) {
            unicodeStream.write( borderOpenTag );

            if ( left != 0 ) {
                unicodeStream.write( styleLeftAttr );
                unicodeStream.writeNumber( left );
                unicodeStream.write( '\"' );
            }
            if ( right != 0 ) {
                unicodeStream.write( styleRightAttr );
                unicodeStream.writeNumber( right );
                unicodeStream.write( '\"' );
            }
            if ( top != 0 ) {
                unicodeStream.write( styleTopAttr );
                unicodeStream.writeNumber( top );
                unicodeStream.write( '\"' );
            }
            if ( bottom != 0 ) {
                unicodeStream.write( styleBottomAttr );
                unicodeStream.writeNumber( bottom );
                unicodeStream.write( '\"' );
            }

            unicodeStream.write( widthAttr );
            unicodeStream.writeNumber( element.getBorderWidth(this) );
            unicodeStream.write( '\"' );

            unicodeStream.write( cornerEllipseWidthAttr );
            unicodeStream.writeNumber( element.cornerEllipseWidth );
            unicodeStream.write( '\"' );
            unicodeStream.write( cornerEllipseHeightAttr );
            unicodeStream.writeNumber( element.cornerEllipseHeight );
            unicodeStream.write( '\"' );

            unicodeStream.write( shadow ? shadowTrueAttr : shadowFalseAttr );
            unicodeStream.write( emptyTagEnd );
        }
    }

    /**
     * Bounds are corner coordinates, not a size: x 100 with width 50 gives x1 100 and x2 150.
     */
    private void writeElementBounds( Element element, BinaryWriter unicodeStream ) {
        int x1 = element.x;
        int y1 = element.y;
        int x2 = element.x + element.width;
        int y2 = element.y + element.height;
        writeBounds( x1, y1, x2, y2 );
    }

    /**
     * Always writes to this.beanBuffer, so the caller's choice of stream does not change where
     * Bounds end up.
     */
    private void writeBounds( int x1, int y1, int x2, int y2 ) {
        BinaryWriter unicodeStream = beanBuffer;
        unicodeStream.write( boundsOpenTag );

        unicodeStream.write( x1Attr );
        unicodeStream.writeNumber( x1 );
        unicodeStream.write( '\"' );

        unicodeStream.write( y1Attr );
        unicodeStream.writeNumber( y1 );
        unicodeStream.write( '\"' );

        unicodeStream.write( x2Attr );
        unicodeStream.writeNumber( x2 );
        unicodeStream.write( '\"' );

        unicodeStream.write( y2Attr );
        unicodeStream.writeNumber( y2 );
        unicodeStream.write( '\"' );
        unicodeStream.write( emptyTagEnd );

    }

    /**
     * XML-escapes the text before UTF-8 encoding; on any exception the stack trace is printed and
     * nothing is written, so the text is dropped but the output continues.
     */
    private void writeEscapedString( BinaryWriter beanBuffer, String text ) {
        try {
            String esc = XmlEscape.escapeXml( text );
            byte[] br = esc.getBytes( "UTF8" );
            beanBuffer.write( br );
        } catch ( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    protected RenderMark createRenderState() {
        return new RenderMarkImpl();
    }

    /**
     * Records the stream length at the save point so afterRestoreTransaction can roll back to it.
     */
    @Override
    protected void afterSaveTransaction(RenderMark restoreData) {
        ((RenderMarkImpl)restoreData).streamOffset = beanBuffer.size();
    }

    @Override
    protected void afterRestoreTransaction(RenderMark restoreData) {
        // Rolls the buffer back to the saved length; if the buffer is already shorter than the
        // mark, e.g. mark 5000 and size 4000, the missing bytes cannot be recovered and a
        // RuntimeException is thrown.
        RenderMarkImpl data = (RenderMarkImpl)restoreData;
        // Werden Daten in den Berichtsstrom geschrieben, seitdem die Layoutphase im Realgebiet
        // betreten/verlassen wurde?
        if ( data.streamOffset > beanBuffer.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        beanBuffer.setLength( data.streamOffset );
    }

    @Override
    protected boolean canRestore() {
        // Reports that this renderer cannot restore, whatever the transaction hooks above would
        // do.
        return false;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    protected boolean canDrawGraphics() {
        return false;
    }

    /**
     * Cross tabs produce no XML output here and report a height of 0.
     */
    @Override
    protected int layoutCrossTab(CrossTab element, int maxHeight) {
        // height has no influence to xml
        return 0;
    }

    /**
     * Shared between paintLayoutBox, which opens a paragraph, and writeElement, which closes the
     * last one.
     */
    private boolean paragraphOpen = false;

    @Override
    public void paintLayoutBox( LayoutChunk chunk, int height, int realStart, int realEnd ) {
        BinaryWriter beanBuffer = this.beanBuffer;

        // The base width selects the chunk kind: 1 is a text chunk cast to LayoutTextElement, 2 a
        // LayoutParagraph, and any other value writes nothing.
        switch (chunk.getBaseWidth()) {
            case 1 :
                beanBuffer.write( textOpenTag );
                // verify Type
                if ( getCurrentElement().type == 36 ) {
                    beanBuffer.write( nameAttr );
                    writeEscapedString( beanBuffer, getCurrentElement().reference.getRefName() );
                    beanBuffer.write( '\"' );
                }
                beanBuffer.write( tagClose );
                // The Font tag sits inside the text tag, ahead of the escaped text.
                writeFontTag( (LayoutTextElement)chunk, beanBuffer );
                writeEscapedString( beanBuffer, ((LayoutTextElement)chunk).getText() );
                beanBuffer.write( textCloseTag );
                break;
            case 2 :
                // Closes the previous paragraph; a non-continuation paragraph then emits an empty
                // p pair first, so the first paragraph of an element produces an empty p pair and
                // then an open p that stays open for the following text.
                if( paragraphOpen ) {
                    beanBuffer.write( paragraphCloseTag );
                }
                if (!((LayoutParagraph)chunk).isContinuation()) {
                    beanBuffer.write( paragraphOpenTag );
                    beanBuffer.write( paragraphCloseTag );
                }
                beanBuffer.write( paragraphOpenTag );
                paragraphOpen = true;
                break;
            default:
                break;
        }
    }
}
