package com.inet.report;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.base.PictureWrapper;
import com.inet.report.renderer.base.RenderPosition;
import com.inet.report.renderer.base.RendererSection;
import com.inet.report.renderer.base.TransactionSnapshot;
import com.inet.report.renderer.base.TransactionState;
import com.inet.shared.utils.MemoryStream;

/**
 * XmlRenderer provides the functionality to create a formatted XML file of the
 * Java report.
 *
 */
final class XmlRenderer extends AbstractReportEngine
{
    private static final byte[] xmlHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<FormatedReport xmlns=\"www.vendor.example\">" );

    private static final byte[] xmlFooter = BaseUtils.getBytes( "</FormatedReport>\n" );

    private static final byte[] sectionStartTag = BaseUtils.getBytes( "<section>\n" );

    private static final byte[] sectionEndTag = BaseUtils.getBytes( "</section>\n" );

    private static final byte[] tagClose = BaseUtils.getBytes( ">" );

    private static final byte[] elementStartTag = BaseUtils.getBytes( "<Element>\n" );

    private static final byte[] elementEndTag = BaseUtils.getBytes( "</Element>\n" );

    private static final byte[] paragraphStartTag = BaseUtils.getBytes( "<p>\n" );

    private static final byte[] paragraphEndTag = BaseUtils.getBytes( "</p>\n" );

    private static final byte[] textStartTag = BaseUtils.getBytes( "<text" );

    private static final byte[] textEndTag = BaseUtils.getBytes( "</text>" );

    private static final byte[] lineStartTag = BaseUtils.getBytes( "<line>\n" );

    private static final byte[] lineEndTag = BaseUtils.getBytes( "</line>\n" );

    private static final byte[] boxStartTag = BaseUtils.getBytes( "<box>\n" );

    private static final byte[] boxEndTag = BaseUtils.getBytes( "</box>\n" );

    private static final byte[] subreportStartTag = BaseUtils.getBytes( "<subreport>\n" );

    private static final byte[] subreportEndTag = BaseUtils.getBytes( "</subreport>\n" );

    private static final byte[] fontStartTag = BaseUtils.getBytes( "<Font" );

    private static final byte[] borderStartTag = BaseUtils.getBytes( "<Border" );

    private static final byte[] boundsStartTag = BaseUtils.getBytes( "<Bounds" );

    private static final byte[] emptyTagEnd = BaseUtils.getBytes( " />\n" );

    private static final byte[] sizeAttr = BaseUtils.getBytes( " size=\"" );

    private static final byte[] nameAttr = BaseUtils.getBytes( " name=\"" );

    private static final byte[] colorAttr = BaseUtils.getBytes( " color=\"" );

    private static final byte[] italicAttr = BaseUtils.getBytes( " italic=\"true\"" );

    private static final byte[] boldAttr = BaseUtils.getBytes( " bold=\"true\"" );

    private static final byte[] underlineAttr = BaseUtils.getBytes( " underline=\"true\"" );

    private static final byte[] strikeoutAttr = BaseUtils.getBytes( " strikeout=\"true\"" );

    private static final byte[] x1Attr = BaseUtils.getBytes( " x1=\"" );

    private static final byte[] x2Attr = BaseUtils.getBytes( " x2=\"" );

    private static final byte[] y1Attr = BaseUtils.getBytes( " y1=\"" );

    private static final byte[] y2Attr = BaseUtils.getBytes( " y2=\"" );

    private static final byte[] styleLeftAttr = BaseUtils.getBytes( " StyleLeft=\"" );

    private static final byte[] styleRightAttr = BaseUtils.getBytes( " StyleRight=\"" );

    private static final byte[] styleTopAttr = BaseUtils.getBytes( " StyleTop=\"" );

    private static final byte[] styleBottomAttr = BaseUtils.getBytes( " StyleBottom=\"" );

    private static final byte[] widthAttr = BaseUtils.getBytes( " width=\"" );

    private static final byte[] cornerEllipseWidthAttr = BaseUtils.getBytes( " CornerEllipseWidth=\"" );

    private static final byte[] cornerEllipseHeightAttr = BaseUtils.getBytes( " CornerEllipseHeight=\"" );

    private static final byte[] shadowFalseAttr = BaseUtils.getBytes( " shadow=\"false\"" );

    private static final byte[] shadowTrueAttr = BaseUtils.getBytes( " shadow=\"true\"" );

    private MemoryStream buffer;

    private transient int sectionOffset;

    private transient TagHelper tagHelper;

    /**
     * Constructs a new XmlRenderer for the specified report engine.
     *
     * @param  engine  engine the report engine
     */
    public XmlRenderer( Engine engine )
    {
        init( engine );
    }

    /**
     * Creates a renderer for a child engine.
     *
     * @param parent the parent report engine
     */
    private XmlRenderer( AbstractReportEngine parent )
    {
        super( parent );
    }

    /**
     * write empty rows
     *
     * @param s - section
     * @param translated - offset
     * @param selectRegionStart - flag for position
     */
    @Override
    protected void onEmptyRegion( RendererSection s, int translated, int selectRegionStart )
    {

        // do nothing
    }

    /**
     * close section
     *
     * @param s - section
     * @param sectionNumber - section number
     */
    @Override
    protected void closeSection( RendererSection s, int sectionNumber )
    {
        Section section = s.getSection();
        writeRectangle( getOffsetX(), getOffsetY(), getOffsetX() + section.width, getOffsetY() + section.getHeight() );

        output.write( sectionEndTag );
    }

    /**
     * write line
     *
     * @param x1 line x1 coordinate
     * @param y1 line y1 coordinate
     * @param x2 line x2 coordinate
     * @param y2 line y2 coordinate
     * @param ll line
     * @param loffsetx offset x
     */
    @Override
    protected void writeLine( int x1, int y1, int x2, int y2, Line ll, boolean loffsetx )
    {
        output.write( lineStartTag );
        writeRectangle( x1, y1, x2, y2 );
        output.write( lineEndTag );
    }

    /**
     * start generation of report page and send page
     *
     * @param isPage - page flag
     * @throws ReportException flush failed
     */
    @Override
    protected void writePage( boolean isPage ) throws ReportException
    {
        if( isBuffered() )
        {
            output.writeTo( buffer );
            // Buffered output accumulates pages and is flushed in chunks once it exceeds 100000
            // bytes, which bounds memory for long reports.
            if( buffer.size() > 100000 )
            {
                flushTo( buffer, getOffsetY() );
                buffer.setLength( 0 );
            }
        }
        else
        {
            flushTo( output, getOffsetY() );
        }
    }

    /**
     * transmits box data
     *
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param box box
     * @param loffsetx offset x
     */
    @Override
    protected void writeBox( int x1, int y1, int x2, int y2, AbstractLineElement box, boolean loffsetx )
    {
        output.write( boxStartTag );
        writeRectangle( x1, y1, x2, y2 );
        output.write( boxEndTag );
    }

    /**
     * override prepare rendering
     */
    @Override
    protected void prepareRendering()
    {
        tagHelper = TagHelper.create( this );
        if( isBuffered() )
        {
            buffer = new MemoryStream( 2048 );
            // In buffered mode the XML header is written once at the start; finishEngine appends
            // the matching footer.
            buffer.write( xmlHeader );
        }
    }

    /**
     * Creates an XmlRendere for the containing subreport.
     *
     * @return an XmlRendere for the containing subreport.
     */
    @Override
    protected AbstractReportEngine createChildEngine()
    {
        return new XmlRenderer( this );
    }

    /**
     * Finish the rendering of the engine and if buffered flush the data to the
     * <code>OutputStream</code>.
     *
     * @throws ReportException if flushing the data failed
     */
    @Override
    protected void finishEngine() throws ReportException
    {
        // The buffer exists only if prepareRendering ran in buffered mode, so the footer is never
        // written without its header.
        if( isBuffered() && buffer != null )
        {
            buffer.write( xmlFooter );
            flushTo( buffer, getOffsetY() );
        }
    }

    /**
     * opens a new section
     *
     * @param s section
     * @param break1 break
     * @throws AccessDeniedException - print is disabled
     * @throws ReportException section failed
     */
    @Override
    protected void openSection( RendererSection s, int break1 ) throws AccessDeniedException, ReportException
    {
        super.openSection( s, break1 );
        // The output size before the section tag is recorded so that truncateToSection can drop
        // the whole section, tag included.
        sectionOffset = output.size();
        output.write( sectionStartTag );
    }

    /**
     * discards the output written since the start of the current section
     *
     * @param s section
     * @param dcrsp flag
     * @param sectionDcrsp context
     * @throws ReportException section failed
     */
    @Override
    protected void truncateToSection( RendererSection s, boolean dcrsp, PageContext sectionDcrsp ) throws ReportException
    {
        // The length is cut only when output grew since the mark, so a smaller size is never
        // extended.
        if( sectionOffset < output.size() )
        {
            output.setLength( sectionOffset );
        }
    }

    /**
     * opens a new section
     *
     * @param section section
     */
    @Override
    protected void beginSection( Section section )
    {
        super.beginSection( section );
        // Marks the section start again without writing a tag, so truncation then keeps only what
        // precedes this section's content.
        sectionOffset = output.size();
    }

    /**
     * Add a subreport to the XML document.
     *
     * @param subEngine the subreport engine
     * @param subreport the subreport
     * @param offsetX the specified translation
     * @param lastPart is the last part
     * @param startPage start page
     */
    @Override
    protected void writeSubreport( AbstractReportEngine subEngine, Subreport subreport, int offsetX, boolean lastPart, byte[] startPage )
    {
        if( startPage != null )
        {
            output.write( subreportStartTag );
            output.write( startPage );
            output.write( subreportEndTag );
        }
    }

    /**
     * Returns always 1, XML does not support pagination.
     *
     * @param  p ignored
     * @param  length ignored
     * @return always 1
     */
    @Override
    protected int getPageCount( PictureWrapper p, int length )
    {
        // XML has no pages, so every picture fits in one part.
        return 1;
    }

    /**
     * get chart count
     *
     * @param c chart - ignored
     * @return chart count (=1)
     */
    @Override
    protected int getChartCount( Chart2 c )
    {
        return 1;
    }

    /**
     * not used
     *
     * @param p picture wrapper
     * @param offsetX x offset
     * @return always 1
     */
    @Override
    protected int getBreakCount( PictureWrapper p, int offsetX )
    {
        return 1;
    }

    private final int writeElement( Element element ) throws ReportException
    {
        beginElement( element );
        output.write( elementStartTag );
        writeBorder( element, output );

        int result = 0;
        try
        {
            boolean columnsModeActive = false;
            // Integer.MAX_VALUE as the available height means the element is never split across
            // pages.
            int hd = tagHelper.render( element, Integer.MAX_VALUE, columnsModeActive );
            if( hd > 0 )
            {
                tagHelper.endElement( element );
            }
            result = hd;
        }
        finally
        {
            // Placed in the finally block so the open paragraph and the element tag are closed
            // even if rendering throws, keeping the XML nested.
            if( pendingParagraphClose )
            {
                output.write( paragraphEndTag );
                pendingParagraphClose = false;
            }
            // Bounds are written last, after the content, inside the element tag.
            writeBounds( element, output );
            output.write( elementEndTag );
        }
        return result;
    }

    @Override
    protected int writeText( Text text, int startOfContent ) throws ReportException
    {
        return writeElement( text );
    }

    @Override
    protected int writeField( FieldElement field, int startOfContent ) throws ReportException
    {
        return writeElement( field );
    }

    /**
     * Appends a start tag for a font. The start tag has the face name, the
     * point size and the font style of the specified <code>TextChunk</code>.
     *
     * @param chunk The <code>TextChunk</code> with the font values, function
     *            does not take an influence on the chunk
     * @param output buffer
     */
    private void writeFont( TextChunk chunk, MemoryStream output )
    {
        AbstractFontLayout fontLayout = chunk.getFont().getFontMetrics();
        output.write( fontStartTag );
        output.write( nameAttr );
        writeEscapedText( output, fontLayout.getName() );
        output.write( '\"' );
        output.write( sizeAttr );
        output.writeIntAsString( fontLayout.getPointSize() );
        output.write( '\"' );
        int fontColor = chunk.getColor();
        // A color of 0 is left out as the default.
        if( fontColor != 0 )
        {
            output.write( colorAttr );
            output.writeIntAsString( fontColor );
            output.write( '\"' );
        }
        int style = chunk.getFont().getStyle();
        // Style bits: 1 bold, 2 italic, 4 underline, 8 strikeout; e.g. style 3 writes both bold
        // and italic.
        boolean italic = ( style & 2 ) > 0;
        boolean bold = ( style & 1 ) > 0;
        boolean underline = ( style & 4 ) > 0;
        boolean strikeout = ( style & 8 ) > 0;
        if( italic )
        {
            output.write( italicAttr );
        }
        if( bold )
        {
            output.write( boldAttr );
        }
        if( underline )
        {
            output.write( underlineAttr );
        }
        if( strikeout )
        {
            output.write( strikeoutAttr );
        }
        output.write( emptyTagEnd );
    }

    /**
     * Appends a start tag for a border. The start tag has the styles for left,
     * right, top, bottom, the width of the border and the corner properties.
     *
     * @param prop properties with the border data
     * @param output buffer
     */
    private void writeBorder( BorderProperties prop, MemoryStream output )
    {
        int left = BorderUtils.getBorderLeft( prop );
        int right = BorderUtils.getBorderRight( prop );
        int top = BorderUtils.getBorderTop( prop );
        int bottom = BorderUtils.getBorderBottom( prop );
        boolean shadow = BorderUtils.isShadow( prop );

        // The Border tag is omitted entirely when no side has a style and there is no shadow.
        if( left != 0 || right != 0 || top != 0 || bottom != 0 || shadow )
        {
            output.write( borderStartTag );
            if( left != 0 )
            {
                output.write( styleLeftAttr );
                output.writeIntAsString( left );
                output.write( '\"' );
            }
            if( right != 0 )
            {
                output.write( styleRightAttr );
                output.writeIntAsString( right );
                output.write( '\"' );
            }
            if( top != 0 )
            {
                output.write( styleTopAttr );
                output.writeIntAsString( top );
                output.write( '\"' );
            }
            if( bottom != 0 )
            {
                output.write( styleBottomAttr );
                output.writeIntAsString( bottom );
                output.write( '\"' );
            }
            output.write( widthAttr );
            output.writeIntAsString( BorderUtils.getBorderWidth( prop ) );
            output.write( '\"' );
            output.write( cornerEllipseWidthAttr );
            // The cast to Element assumes every BorderProperties passed here is an Element.
            output.writeIntAsString( ( (Element)prop ).cornerEllipseWidth );
            output.write( '\"' );
            output.write( cornerEllipseHeightAttr );
            output.writeIntAsString( ( (Element)prop ).cornerEllipseHeight );
            output.write( '\"' );
            output.write( shadow
                                ? shadowTrueAttr
                                : shadowFalseAttr );
            output.write( emptyTagEnd );
        }
    }

    /**
     * Writes the bounds of the Element to the buffer.
     *
     * @param e the Element to be rendered
     * @param output buffer
     */
    private void writeBounds( Element e, MemoryStream output )
    {
        writeRectangle( e.x, e.y, e.x + e.getWidth(), e.y + e.getHeight() );
    }

    /**
     * Writes the bounds of the rectangle to the output.
     *
     * @param x1 Describes csoordinates.
     * @param y1 Describes csoordinates.
     * @param x2 Describes csoordinates.
     * @param y2 Describes csoordinates.
     */
    private void writeRectangle( int x1, int y1, int x2, int y2 )
    {
        MemoryStream output = XmlRenderer.this.output;
        output.write( boundsStartTag );

        output.write( x1Attr );
        output.writeIntAsString( x1 );
        output.write( '\"' );

        output.write( y1Attr );
        output.writeIntAsString( y1 );
        output.write( '\"' );

        output.write( x2Attr );
        output.writeIntAsString( x2 );
        output.write( '\"' );

        output.write( y2Attr );
        output.writeIntAsString( y2 );
        output.write( '\"' );

        output.write( emptyTagEnd );
    }

    /**
     * adds a String with parsed special characters to the XML document.
     *
     * @param output the buffer to write to
     *
     * @param str the String to be parsed and add
     */
    private void writeEscapedText( MemoryStream output, String str )
    {
        try
        {
            // NUL characters are removed before escaping because XML 1.0 cannot represent them at
            // all.
            output.write( com.inet.report.util.XmlEscaper.escapeXml( str.replaceAll( "\0", "" ) ).getBytes( "UTF8" ) );
        }
        catch( Exception e )
        {
            // Encoding failures are only logged, leaving the attribute or text empty rather than
            // aborting the render.
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    boolean isValueAllowed( AbstractValueElement value )
    {
        return true;
    }

    /**
     * create the data holding object for a page start
     *
     * @return a {@link TransactionState}
     */
    @Override
    protected TransactionState createPageTransaction()
    {
        return new TransactionSnapshot();
    }

    /**
     * write the current transaction data to the {@link TransactionState} instance
     *
     * @param data the current transaction data object
     */
    @Override
    protected void writeTransaction( TransactionState data )
    {
        ( (TransactionSnapshot)data ).savedSize = output.size();
    }

    /**
     * apply the given transaction data, the next start of a engine will continue with this data
     *
     * @param data a {@link TransactionState}
     */
    @Override
    protected void applyTransaction( TransactionState data )
    {
        TransactionSnapshot txData = (TransactionSnapshot)data;
        // Restoring can only shrink the output; a saved size larger than the current one means the
        // data was already flushed.
        if( txData.savedSize > output.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        output.setLength( txData.savedSize );
    }

    /**
     * is true if the render can restore the changes which are done in a call of
     * {@link #openSection(com.inet.report.renderer.base.RendererSection, int)}, etc.
     *
     * @return true if the render can restore the changes.
     */
    @Override
    protected boolean canRestore()
    {
        return false;
    }

    /**
     * Return true if the outputformter uses a GroupTree as result.
     *
     * @return true if a GroupTree is used
     */
    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    /**
     * @return <code>true</code> if this format support graphical output for charts and drawings.
     */
    @Override
    protected boolean supportsGraphics()
    {
        return false;
    }

    @Override
    protected int getStartOffset( RenderPosition key, int previous )
    {
        return 0;
    }

    /*
     * Layout rendering support.
     */

    private boolean pendingParagraphClose = false;

    /**
     * draw a layout block
     *
     * @param chunk the element
     * @param x the x position
     * @param y the y position
     * @param width the width
     */
    @Override
    public void writeLayoutElement( LayoutChunk chunk, int x, int y, int width )
    {
        MemoryStream output = XmlRenderer.this.output;
        switch( chunk.getType() )
        {
            case 1 :
                output.write( textStartTag );
                // Fields of type 36 also write their reference name as a name attribute on the
                // text tag.
                if( currentField().type == 36 )
                {
                    output.write( nameAttr );
                    writeEscapedText( output, currentField().getField().getRefName() );
                    output.write( '\"' );
                }
                output.write( tagClose );
                writeFont( (TextChunk)chunk, output );
                writeEscapedText( output, ( (TextChunk)chunk ).getText() );
                output.write( textEndTag );
                break;
            case 2 :
                // Each block chunk closes the open paragraph and opens a new one; a hard break
                // also writes an empty paragraph in between.
                if( pendingParagraphClose )
                {
                    output.write( paragraphEndTag );
                }
                if( !( (BlockChunk)chunk ).isSoftBreak() )
                {
                    output.write( paragraphStartTag );
                    output.write( paragraphEndTag );
                }
                output.write( paragraphStartTag );
                // The paragraph left open here is closed by the next block chunk or at the end of
                // writeElement.
                pendingParagraphClose = true;
                break;
        }
    }

    @Override
    protected boolean hasDataFields()
    {
        return false;
    }

}
