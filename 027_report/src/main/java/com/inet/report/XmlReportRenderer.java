/*
 * Writes report output as XML by overriding engine callbacks. Sections, text and field elements,
 * lines, boxes and subreport pages become tags in pendingBuffer, while pictures, charts and
 * section lines write nothing. Engine number 0 keeps a second buffer: initRendering starts it with
 * the XML header, renderPageContent adds each page's pendingBuffer and flushes past 100000 bytes,
 * and cleanupEngine adds the footer. Other engines pass pendingBuffer straight to writeBuffer.
 * Save points and section entry roll output back by cutting pendingBuffer to a stored size.
 */
package com.inet.report;

import com.inet.report.layout.BreakMarker;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.XmlEscaper;

/**
 * Simple report renderer which writes the report content as XML.
 */
final class XmlReportRenderer extends ReportContext
{

    /**
     * Opens the root element, which stays open until cleanupEngine writes xmlFooter.
     */
    private static final byte[] xmlHeader = ReportLogger.stringToBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                                                                        + "<FormatedReport xmlns=\"www.reportvendor.example\">" );

    private static final byte[] xmlFooter = ReportLogger.stringToBytes( "</FormatedReport>\n" );

    private static final byte[] sectionStart = ReportLogger.stringToBytes( "<section>\n" );

    private static final byte[] sectionEnd = ReportLogger.stringToBytes( "</section>\n" );

    /**
     * Markup is encoded to bytes once here, and each array is written unchanged.
     */
    private static final byte[] tagClose = ReportLogger.stringToBytes( ">" );

    private static final byte[] elementStart = ReportLogger.stringToBytes( "<Element>\n" );

    private static final byte[] elementEnd = ReportLogger.stringToBytes( "</Element>\n" );

    private static final byte[] paragraphStart = ReportLogger.stringToBytes( "<p>\n" );

    private static final byte[] paragraphEnd = ReportLogger.stringToBytes( "</p>\n" );

    private static final byte[] textStart = ReportLogger.stringToBytes( "<text" );

    private static final byte[] textEnd = ReportLogger.stringToBytes( "</text>" );

    private static final byte[] lineStart = ReportLogger.stringToBytes( "<line>\n" );

    private static final byte[] lineEnd = ReportLogger.stringToBytes( "</line>\n" );

    private static final byte[] boxStart = ReportLogger.stringToBytes( "<box>\n" );

    private static final byte[] boxEnd = ReportLogger.stringToBytes( "</box>\n" );

    private static final byte[] subreportStart = ReportLogger.stringToBytes( "<subreport>\n" );

    private static final byte[] subreportEnd = ReportLogger.stringToBytes( "</subreport>\n" );

    private static final byte[] fontStart = ReportLogger.stringToBytes( "<Font" );

    private static final byte[] borderStart = ReportLogger.stringToBytes( "<Border" );

    private static final byte[] boundsStart = ReportLogger.stringToBytes( "<Bounds" );

    /**
     * Closes every Font, Border and Bounds tag as an empty element.
     */
    private static final byte[] emptyTagEnd = ReportLogger.stringToBytes( " />\n" );

    private static final byte[] sizeAttr = ReportLogger.stringToBytes( " size=\"" );

    private static final byte[] nameAttr = ReportLogger.stringToBytes( " name=\"" );

    private static final byte[] colorAttr = ReportLogger.stringToBytes( " color=\"" );

    private static final byte[] italicAttr = ReportLogger.stringToBytes( " italic=\"true\"" );

    private static final byte[] boldAttr = ReportLogger.stringToBytes( " bold=\"true\"" );

    private static final byte[] underlineAttr = ReportLogger.stringToBytes( " underline=\"true\"" );

    private static final byte[] strikeoutAttr = ReportLogger.stringToBytes( " strikeout=\"true\"" );

    private static final byte[] x1Attr = ReportLogger.stringToBytes( " x1=\"" );

    private static final byte[] x2Attr = ReportLogger.stringToBytes( " x2=\"" );

    private static final byte[] y1Attr = ReportLogger.stringToBytes( " y1=\"" );

    private static final byte[] y2Attr = ReportLogger.stringToBytes( " y2=\"" );

    private static final byte[] styleLeftAttr = ReportLogger.stringToBytes( " StyleLeft=\"" );

    private static final byte[] styleRightAttr = ReportLogger.stringToBytes( " StyleRight=\"" );

    private static final byte[] styleTopAttr = ReportLogger.stringToBytes( " StyleTop=\"" );

    private static final byte[] styleBottomAttr = ReportLogger.stringToBytes( " StyleBottom=\"" );

    private static final byte[] widthAttr = ReportLogger.stringToBytes( " width=\"" );

    private static final byte[] cornerEllipseWidthAttr = ReportLogger.stringToBytes( " CornerEllipseWidth=\"" );

    private static final byte[] cornerEllipseHeightAttr = ReportLogger.stringToBytes( " CornerEllipseHeight=\"" );

    private static final byte[] shadowFalseAttr = ReportLogger.stringToBytes( " shadow=\"false\"" );

    private static final byte[] shadowTrueAttr = ReportLogger.stringToBytes( " shadow=\"true\"" );

    /**
     * buffer to collect the xml output
     */
    private ByteWriter buffer;

    /**
     * Size of pendingBuffer when the last section began; enterSection cuts the buffer back to it.
     */
    private transient int savedLength;

    /**
     * Lays out text and field elements for writeElement.
     */
    private final LayoutHelper elementRenderer;

    /**
     * True while a <p> is open. A break marker in writeLayoutElement opens one, and the next break
     * or the end of writeElement closes it.
     */
    private boolean paragraphOpen = false;


    /**
     * Create a new master XMLRenderer.
     * 
     * @param engine
     *            parent report engine
     */
    public XmlReportRenderer( Engine engine )
    {
        this.elementRenderer = LayoutHelper.create( this );
        initEngine( engine );
    }


    /**
     * @param parent
     *            the parent report renderer.
     */
    private XmlReportRenderer( ReportContext parent )
    {
        // Child renderer for newChildEngine; it never creates the buffer that engine 0 owns.
        super( parent );
        this.elementRenderer = LayoutHelper.create( this );
    }


    /**
     * Draw the additional lines that are defined in the section format. For xml
     * output this is not supported.
     * 
     * @param sectionFormat
     *            the section format for this section.
     * @param yStart
     *            the y-position of the section start.
     * @param height
     *            the height of the section.
     */
    final void renderSectionLines( Section sectionFormat, int yStart, int height )
    {
        // not needed for xml
    }


    /**
     * @see ReportContext#finishSection(Section, int)
     */
    final void finishSection( Section sectionFormat, int height )
    {
        // The section's bounds run from columnOffset and currentY across the section width and the
        // given height, then the section tag is closed.
        writeBoundsTag( columnOffset, currentY, columnOffset + sectionFormat.width, currentY + height );
        pendingBuffer.write( sectionEnd );
    }


    /**
     * @see ReportContext#drawLine
     */
    final int drawLine( int x1, int y1, int x2, int y2, Line line )
    {
        pendingBuffer.write( lineStart );
        writeBoundsTag( x1, y1, x2, y2 );
        pendingBuffer.write( lineEnd );
        return 1;
    }


    /**
     * @see ReportContext#renderPageContent()
     */
    final void renderPageContent()
    {
        // only write on master
        if( engineNumber == 0 )
        {
            // Engine 0 gathers each page into buffer; after a flush, setSize(0) empties it for
            // reuse.
            pendingBuffer.writeTo( buffer );
            // flush buffer if greater than 100k
            if( buffer.size() > 100000 )
            {
                writeBuffer( buffer, currentY );
                buffer.setSize( 0 );
            }
        }
        else
        {
            // Engines other than 0 write their page output directly.
            writeBuffer( pendingBuffer, currentY );
        }
    }


    /**
     * @see ReportContext#drawBox
     */
    final int drawBox( int x1, int y1, int x2, int y2, Element box )
    {
        pendingBuffer.write( boxStart );
        writeBoundsTag( x1, y1, x2, y2 );
        pendingBuffer.write( boxEnd );
        return 1;
    }


    /**
     * @see ReportContext#initRendering()
     */
    final void initRendering()
    {
        // create new buffer on master
        if( engineNumber == 0 )
        {
            // Must run before cleanupEngine, which writes the footer into this buffer.
            buffer = new ByteWriter( 2048 );
            buffer.write( xmlHeader );
        }
    }


    /**
     * @see ReportContext#newChildEngine()
     */
    final ReportContext newChildEngine()
    {
        return new XmlReportRenderer( this );
    }


    /**
     * @see ReportContext#cleanupEngine()
     */
    final void cleanupEngine()
    {
        if( engineNumber == 0 )
        {
            buffer.write( xmlFooter );
            writeBuffer( buffer, currentY );
        }
    }


    /**
     * @see ReportContext#beginSection(Section, int)
     */
    final void beginSection( Section section, int y )
    {
        super.beginSection( section, y );
        // The size is taken before sectionStart is written, so cutting back to it also drops the
        // <section> tag. Example: saved 500, the buffer grows to 800, and enterSection sets it
        // back to 500.
        savedLength = pendingBuffer.size();
        pendingBuffer.write( sectionStart );
    }


    /**
     * @see ReportContext#enterSection(Section, boolean)
     */
    final void enterSection( Section section, boolean yOverflow ) throws ReportException
    {
        super.enterSection( section, yOverflow );
        // drop what was written since the section began
        if( savedLength < pendingBuffer.size() )
        {
            pendingBuffer.setSize( savedLength );
        }
    }


    /**
     * @see ReportContext#beginSection(Section)
     */
    final void beginSection( Section section )
    {
        super.beginSection( section );
        // This overload records the size but writes no section start tag.
        savedLength = pendingBuffer.size();
    }


    /**
     * @see ReportContext#applySubreportPage(ReportContext, Subreport, int,
     *      byte[])
     */
    final void applySubreportPage( ReportContext subreportEngine, Subreport subreport, int indent,
            byte[] pages )
    {
        // A null page array writes nothing, not even empty subreport tags.
        if( pages != null )
        {
            pendingBuffer.write( subreportStart );
            pendingBuffer.write( pages );
            pendingBuffer.write( subreportEnd );
        }
    }


    /**
     * Graphics are not supported.
     * 
     * @see ReportContext#renderPicture(com.inet.report.Picture)
     */
    final int renderPicture( Picture picture )
    {
        return 1;
    }


    /**
     * Charts are not supported.
     * 
     * @see ReportContext#renderChart(Chart)
     */
    final int renderChart( Chart chart )
    {
        return 1;
    }


    /**
     * Graphics are not supported.
     * 
     * @see ReportContext#renderDatabasePicture(DatabasePicture)
     */
    final int renderDatabasePicture( DatabasePicture image )
    {
        return 1;
    }


    /**
     * Writes the element start, the border, then the laid-out chunks if layout returned more than
     * 0. The finally block closes any open paragraph and adds bounds and the end tag, so the
     * element is closed even if layout throws.
     */
    private final int writeElement( Element element )
    {
        int res;
        setCurrentElement( element );
        pendingBuffer.write( elementStart );
        writeBorder( element, pendingBuffer );
        boolean notLayedOut = true;
        try
        {
            // Integer.MAX_VALUE is passed as the available height.
            res = elementRenderer.layoutElement( element, Integer.MAX_VALUE, false, element.evalCanGrow( this ) );
            notLayedOut = res <= 0;
            // draw reportElement with chunks
            if( !notLayedOut )
            {
                elementRenderer.writeElement( element );
            }
        }
        finally
        {
            // close an open paragraph and the element
            if( paragraphOpen )
            {
                pendingBuffer.write( paragraphEnd );
                paragraphOpen = false;
            }
            writeBounds( element );
            pendingBuffer.write( elementEnd );
        }
        return res;
    }


    /**
     * @see ReportContext#renderText
     */
    final int renderText( Text text, int y )
    {
        return writeElement( text );
    }


    /**
     * @see ReportContext#renderFieldElement
     */
    final int renderFieldElement( FieldElement field, int y )
    {
        return writeElement( field );
    }


    @Override
    public final boolean hasMoreRows()
    {
        return false;
    }


    @Override
    final boolean isRenderable()
    {
        return false;
    }


    final ReportContext.RendererSavePoint createSavePoint()
    {
        return new SavePointState();
    }


    final void saveEngineState( ReportContext.RendererSavePoint state )
    {
        // A save point records only the size of pendingBuffer.
        SavePointState s = (SavePointState)state;
        s.savedIndex = pendingBuffer.size();
    }


    final void restoreEngineState( ReportContext.RendererSavePoint state )
    {
        SavePointState s = (SavePointState)state;
        // Bytes cut after the save cannot be recovered: saved 400 with the buffer now at 300
        // throws.
        if( s.savedIndex > pendingBuffer.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        pendingBuffer.setSize( s.savedIndex );
    }


    final boolean isRestorable()
    {
        return false;
    }


    /**
     * Crosstabs are not measured.
     * 
     * @see ReportContext#measureCrossTab(com.inet.report.CrossTab, int)
     */
    final int measureCrossTab( CrossTab crosstab, int width )
    {
        return 0;
    }


    final boolean shouldRenderElement( AbstractValueElement field )
    {
        return true;
    }


    // layout handling
    public final void writeLayoutElement( Chunk chunk, int width, int height, int left )
    {
        ByteWriter sb = pendingBuffer;
        // The chunk height selects the kind here: 1 is cast to LayoutTextItem and 2 to
        // BreakMarker. Any other value writes nothing.
        switch( chunk.getHeight() )
        {
            case 1:
                sb.write( textStart );
                // Only elements of type 36 get a name attribute with the data field's reference
                // name.
                if( getCurrentElement().type == 36 )
                {
                    sb.write( nameAttr );
                    writeUtf8( sb, getCurrentElement().dataField.getRefName() );
                    sb.write( '\"' );
                }
                sb.write( tagClose );
                // The Font tag goes inside the text tag, before the text.
                writeFont( (LayoutTextItem)chunk, sb );
                writeUtf8( sb, ( (LayoutTextItem)chunk ).getText() );
                sb.write( textEnd );
                break;

            case 2:
                // A break closes the open paragraph and opens a new one. A break that isn't single
                // first adds an empty <p></p>, giving </p><p></p><p> for an open paragraph.
                if( paragraphOpen )
                {
                    sb.write( paragraphEnd );
                }
                // if it is not a single break, insert paragraph twice 
                if( !( (BreakMarker)chunk ).isSingleBreak() )
                {
                    sb.write( paragraphStart );
                    sb.write( paragraphEnd );
                }
                sb.write( paragraphStart );
                paragraphOpen = true;
                break;
        }
    }


    private void writeFont( LayoutTextItem text, ByteWriter sb )
    {
        FontDescriptor fd = text.getFormat().getFont();
        sb.write( fontStart );
        sb.write( nameAttr );
        writeUtf8( sb, fd.getFamily() );
        sb.write( '\"' );
        sb.write( sizeAttr );
        sb.printNumber( fd.getPointSize() );
        sb.write( '\"' );
        int fontColor;
        // The color comes from text.getStyle() and is omitted when 0.
        if( ( fontColor = text.getStyle() ) != 0 )
        {
            sb.write( colorAttr );
            sb.printNumber( fontColor );
            sb.write( '\"' );
        }
        // Bit 1 is bold, 2 italic, 4 underline and 8 strikeout; style 5 gives bold and underline.
        int style = text.getFormat().getFontStyle();
        boolean italic = ( style & 0x02 ) > 0;
        boolean bold = ( style & 0x01 ) > 0;
        boolean underline = ( style & 0x04 ) > 0;
        boolean strikeout = ( style & 0x08 ) > 0;
        if( italic )
        {
            sb.write( italicAttr );
        }
        if( bold )
        {
            sb.write( boldAttr );
        }
        if( underline )
        {
            sb.write( underlineAttr );
        }
        if( strikeout )
        {
            sb.write( strikeoutAttr );
        }
        sb.write( emptyTagEnd );
    }


    private void writeBorder( Element elem, ByteWriter sb )
    {
        int leftLine = elem.evalLeftLineStyle( this );
        int rightLine = elem.evalRightLineStyle( this );
        int topLine = elem.evalTopLineStyle( this );
        int bottomLine = elem.evalBottomLineStyle( this );
        boolean shadow = ( elem.evalPropertyFlags( this ) & 4 ) > 0;
        // No Border tag is written when all four line styles are 0 and bit 4 of the property flags
        // is clear.
        if( leftLine != 0 || rightLine != 0 || topLine != 0 || bottomLine != 0 || shadow )
        {
            sb.write( borderStart );
            if( leftLine != 0 )
            {
                sb.write( styleLeftAttr );
                sb.printNumber( leftLine );
                sb.write( '\"' );
            }
            if( rightLine != 0 )
            {
                sb.write( styleRightAttr );
                sb.printNumber( rightLine );
                sb.write( '\"' );
            }
            if( topLine != 0 )
            {
                sb.write( styleTopAttr );
                sb.printNumber( topLine );
                sb.write( '\"' );
            }
            if( bottomLine != 0 )
            {
                sb.write( styleBottomAttr );
                sb.printNumber( bottomLine );
                sb.write( '\"' );
            }
            // width holds the shadow offset, CornerEllipseWidth comes from marginY and
            // CornerEllipseHeight from marginX.
            sb.write( widthAttr );
            sb.printNumber( elem.evalShadowOffset( this ) );
            sb.write( '\"' );
            sb.write( cornerEllipseWidthAttr );
            sb.printNumber( elem.marginY );
            sb.write( '\"' );
            sb.write( cornerEllipseHeightAttr );
            sb.printNumber( elem.marginX );
            sb.write( '\"' );
            sb.write( shadow ? shadowTrueAttr:shadowFalseAttr );
            sb.write( emptyTagEnd );
        }
    }


    // write bounds for element
    private void writeBounds( Element elem )
    {
        // Corners come from the element's position plus its width and height.
        writeBoundsTag( elem.xPosition, elem.yPosition, elem.xPosition + elem.width, elem.yPosition
                                                                                     + elem.height );
    }


    private void writeBoundsTag( int x1, int y1, int x2, int y2 )
    {
        // write bounding box
        ByteWriter sb = pendingBuffer;
        sb.write( boundsStart );
        sb.write( x1Attr );
        sb.printNumber( x1 );
        sb.write( '\"' );
        sb.write( y1Attr );
        sb.printNumber( y1 );
        sb.write( '\"' );
        sb.write( x2Attr );
        sb.printNumber( x2 );
        sb.write( '\"' );
        sb.write( y2Attr );
        sb.printNumber( y2 );
        sb.write( '\"' );
        sb.write( emptyTagEnd );
    }


    private static void writeUtf8( ByteWriter sb, String str )
    {
        try
        {
            // The text is XML-escaped and then encoded as UTF-8; if that fails, the error is
            // logged and nothing is written.
            byte[] utf8bytes = XmlEscaper.escape( str ).getBytes( "UTF8" );
            sb.write( utf8bytes );
        }
        catch( Exception e )
        {
            ReportLogger.printStackTrace( e );
        }
    }

}
