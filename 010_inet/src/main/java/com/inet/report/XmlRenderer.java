/*
 * Turns a rendered report into XML bytes in the inherited output MemoryStream. Sections are
 * wrapped in section tags and each text or field element in an Element tag. Inside an Element come
 * a Border tag, the text runs and paragraphs from writeLayoutElement, and then Bounds. In
 * single-document mode each flush copies output into chunkStream, which initOutput starts with
 * xmlHeader and finishOutput ends with xmlFooter before its last write. Rollback and restore cut
 * output back to byte offsets saved earlier, so each offset must be recorded before the content it
 * guards is written. Content is never sliced or split, since every slice count is 1.
 */
package com.inet.report;

import com.inet.font.layout.LayoutFont;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ParagraphBreak;
import com.inet.report.layout.TextRun;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.base.PositionState;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.RowInfo;
import com.inet.report.renderer.base.SectionPart;
import com.inet.report.renderer.base.TextItem;
import com.inet.report.util.StringEncoder;
import com.inet.shared.utils.MemoryStream;

/**
 * Renders a report as XML.
 *
 */
final class XmlRenderer extends ReportContext {

    /**
     * Written once, at the start of chunkStream in single-document mode; the root element it opens
     * is closed only by xmlFooter in finishOutput.
     */
    private static final byte[] xmlHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            + "<FormatedReport xmlns=\"www.inetsoftware.de\">" );

    private static final byte[] xmlFooter = BaseUtils.getBytes( "</FormatedReport>\n" );

    /**
     * Written by openSection; sectionEndTag follows the section's Bounds in closeSection.
     */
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

    /**
     * Closes the Font, Border and Bounds tags, which carry only attributes and have no body.
     */
    private static final byte[] emptyTagEnd = BaseUtils.getBytes( " />\n" );

    /**
     * Each value attribute prefix opens a quoted value, so the caller must write the closing '"'
     * after the value.
     */
    private static final byte[] sizeAttribute = BaseUtils.getBytes( " size=\"" );

    private static final byte[] nameAttribute = BaseUtils.getBytes( " name=\"" );

    private static final byte[] colorAttribute = BaseUtils.getBytes( " color=\"" );

    /**
     * Flag attributes already contain their value and closing quote, so callers append nothing
     * after them.
     */
    private static final byte[] italicAttribute = BaseUtils.getBytes( " italic=\"true\"" );

    private static final byte[] boldAttribute = BaseUtils.getBytes( " bold=\"true\"" );

    private static final byte[] underlineAttribute = BaseUtils.getBytes( " underline=\"true\"" );

    private static final byte[] strikeoutAttribute = BaseUtils.getBytes( " strikeout=\"true\"" );

    private static final byte[] x1Attribute = BaseUtils.getBytes( " x1=\"" );

    private static final byte[] x2Attribute = BaseUtils.getBytes( " x2=\"" );

    private static final byte[] y1Attribute = BaseUtils.getBytes( " y1=\"" );

    private static final byte[] y2Attribute = BaseUtils.getBytes( " y2=\"" );

    private static final byte[] styleLeftAttribute = BaseUtils.getBytes( " StyleLeft=\"" );

    private static final byte[] styleRightAttribute = BaseUtils.getBytes( " StyleRight=\"" );

    private static final byte[] styleTopAttribute = BaseUtils.getBytes( " StyleTop=\"" );

    private static final byte[] styleBottomAttribute = BaseUtils.getBytes( " StyleBottom=\"" );

    private static final byte[] widthAttribute = BaseUtils.getBytes( " width=\"" );

    private static final byte[] cornerEllipseWidthAttribute = BaseUtils.getBytes( " CornerEllipseWidth=\"" );

    private static final byte[] cornerEllipseHeightAttribute = BaseUtils.getBytes( " CornerEllipseHeight=\"" );

    private static final byte[] shadowFalseAttribute = BaseUtils.getBytes( " shadow=\"false\"" );

    private static final byte[] shadowTrueAttribute = BaseUtils.getBytes( " shadow=\"true\"" );

    /**
     * Collects output across flushes in single-document mode only; otherwise it stays null, which
     * finishOutput checks.
     */
    private MemoryStream chunkStream;

    /**
     * Byte length of output when the current section began; rollbackSection cuts output back to
     * it.
     */
    private transient int sectionStartOffset;

    /**
     * Created in initOutput; writeElement calls it, so initOutput must run before any element is
     * written.
     */
    private transient ElementWriterHelper elementWriter;

    /**
     * The constructor.
     *
     * @param engine
     *            the report engine.
     */
    public XmlRenderer( Engine engine ) {
        setEngine( engine );
    }

    /**
     * Internal Constructor to pass all data to a child report engine.
     *
     * @param rh
     *            the current report engine.
     */
    private XmlRenderer( ReportContext rh ) {
        // Shares the parent context's data through the super constructor; createChild uses this
        // for subreports.
        super( rh );
    }

    @Override
    protected void onSectionContent( SectionPart p, int pageWidth, int pageHeight ) {
    }

    @Override
    protected void closeSection( SectionPart item, int sectionHeight ) {
        // Bounds start at the current position and take the section width and the given height.
        // With getX 0, getY 500, width 8000 and height 300 it writes x1=0 y1=500 x2=8000 y2=800.
        Section section = item.getSection();
        writeRect( getX(), getY(), getX() + section.width, getY() + sectionHeight );
        output.write( sectionEndTag );
    }

    @Override
    protected void writeLine( int x1, int y1, int x2, int y2, Line line, boolean vertical ) {
        // Only the end points are written; the Line's style and the vertical flag do not change
        // the output.
        output.write( lineStartTag );
        writeRect( x1, y1, x2, y2 );
        output.write( lineEndTag );
    }

    @Override
    protected void flushOutput( boolean complete ) throws ReportException {
        // In single-document mode output is appended to chunkStream and passed on only in large
        // pieces; otherwise each flush writes output directly.
        if( isSingleDocument() ) {
            output.writeTo( chunkStream );
            // A piece is written once chunkStream holds more than 100000 bytes, so smaller flushes
            // keep accumulating.
            if( chunkStream.size() > 100000 ) {
                writeOutput( chunkStream, getY() );
                // Resets chunkStream so the next piece starts empty; the header stays only in the
                // first piece.
                chunkStream.setLength( 0 );
            }
        } else {
            writeOutput( output, getY() );
        }
    }

    @Override
    protected void writeBox( int x1, int y1, int x2, int y2, AbstractLineElement box, boolean rounded ) {
        // Like writeLine, only the rectangle is written; the rounded flag and the box's properties
        // are not used.
        output.write( boxStartTag );
        writeRect( x1, y1, x2, y2 );
        output.write( boxEndTag );
    }

    @Override
    protected void initOutput() {
        elementWriter = ElementWriterHelper.create( this );
        if( isSingleDocument() ) {
            chunkStream = new MemoryStream( 2048 );
            // The header goes first, so every later flush appends after it.
            chunkStream.write( xmlHeader );
        }
    }

    @Override
    protected ReportContext createChild() {
        return new XmlRenderer( this );
    }

    @Override
    protected void finishOutput() throws ReportException {
        // chunkStream is null when initOutput did not create it, and then no footer is written.
        if( isSingleDocument() && chunkStream != null ) {
            chunkStream.write( xmlFooter );
            writeOutput( chunkStream, getY() );
        }
    }

    @Override
    protected void openSection( SectionPart p, int pageWidth ) {
        super.openSection( p, pageWidth );
        // The offset is taken before the section tag, so a rollback also removes the tag.
        sectionStartOffset = output.size();
        output.write( sectionStartTag );
    }

    @Override
    protected void rollbackSection( SectionPart p, boolean includeGroupHeaders, RollbackInfo ignore )
                    throws ReportException {
        // undo section content
        if( sectionStartOffset < output.size() ) {
            output.setLength( sectionStartOffset );
        }
    }

    @Override
    protected void beginSection( Section section ) {
        super.beginSection( section );
        // Records an offset before openSection; when openSection runs later, it overwrites this
        // offset with the current size.
        sectionStartOffset = output.size();
    }

    @Override
    protected void writeSubreport( ReportContext sik, Subreport subreport, int subreportWidth, boolean preview,
            byte[] sectionData ) {
        // With null sectionData nothing is written, not even empty subreport tags.
        if( sectionData != null ) {
            output.write( subreportStartTag );
            output.write( sectionData );
            output.write( subreportEndTag );
        }
    }

    @Override
    protected int getSliceCount( TextItem textItem, int maxHeight ) {
        // Returning 1 keeps every text item whole; writeElement also renders with
        // Integer.MAX_VALUE as its height limit.
        return 1;
    }

    @Override
    protected int getChartSliceCount( Chart2 chart ) {
        return 1;
    }

    @Override
    protected int getTextSliceCount( TextItem text, int startpos ) {
        return 1;
    }

    //
    // Element output
    //

    private final int writeElement( Element object ) throws ReportException {
        // The current element must be set first, because writeLayoutElement reads its type and
        // field while the text is rendered.
        setCurrentElement( object );
        output.write( elementStartTag );
        // Border is written before the content and Bounds after it, inside the same Element tag.
        writeBorder( object, output );
        int ypos = 0;
        try {
            // Rendering has no height limit; finishRendering runs only when render returns a
            // positive y position.
            ypos = elementWriter.render( object, Integer.MAX_VALUE, false );
            if( ypos > 0 ) {
                elementWriter.finishRendering( object );
            }
        } finally {
            // Runs even if rendering throws, so an open paragraph is always closed inside its
            // Element and the flag is reset for the next element.
            if( paragraphOpen ) {
                output.write( paragraphEndTag );
                paragraphOpen = false;
            }
            writeBounds( object, output );
            output.write( elementEndTag );
        }

        return ypos;
    }

    @Override
    protected int writeText( Text object, int startPos ) throws ReportException {
        // Text and field elements share one path; startPos is not used because elements are never
        // sliced.
        return writeElement( object );
    }

    @Override
    protected int writeField( FieldElement object, int startPos ) throws ReportException {
        return writeElement( object );
    }

    private void writeFontAttributes( TextRun text, MemoryStream stream ) {
        // Writes an empty Font tag with name, size and optional color and style flags, placed
        // inside the text tag before the run's text.
        LayoutFont font = text.getFontContext().getFont();
        stream.write( fontStartTag );
        stream.write( nameAttribute );
        writeEncodedString( stream, font.getName() );
        stream.write( '"' );
        stream.write( sizeAttribute );
        stream.writeIntAsString( font.getSize() );
        stream.write( '"' );
        int color = text.getColor();
        // A color of 0 is left out of the tag entirely.
        if( color != 0 ) {
            stream.write( colorAttribute );
            stream.writeIntAsString( color );
            stream.write( '"' );
        }
        // Style bits are tested separately: 1 bold, 2 italic, 4 underline, 8 strikeout. A value of
        // 3 writes both italic and bold.
        int fontInfo = text.getFontContext().getStyle();
        boolean italic = ( fontInfo & 2 ) > 0;
        boolean bold = ( fontInfo & 1 ) > 0;
        boolean underline = ( fontInfo & 4 ) > 0;
        boolean strikeout = ( fontInfo & 8 ) > 0;
        if( italic ) {
            stream.write( italicAttribute );
        }
        if( bold ) {
            stream.write( boldAttribute );
        }
        if( underline ) {
            stream.write( underlineAttribute );
        }
        if( strikeout ) {
            stream.write( strikeoutAttribute );
        }
        stream.write( emptyTagEnd );
    }

    private void writeBorder( BorderProperties bp, MemoryStream stream ) {
        int borderLeftStyle = BorderUtils.getLeftStyle( bp );
        int borderRightStyle = BorderUtils.getRightStyle( bp );
        int borderTopStyle = BorderUtils.getTopStyle( bp );
        int borderBottomStyle = BorderUtils.getBottomStyle( bp );
        boolean shadow = BorderUtils.hasShadow( bp );
        // The Border tag is written only when a side has a non-zero style or there is a shadow;
        // once written, width and both corner values always appear.
        if( borderLeftStyle != 0 || borderRightStyle != 0 || borderTopStyle != 0 || borderBottomStyle != 0
            || shadow ) {
            stream.write( borderStartTag );
            if( borderLeftStyle != 0 ) {
                stream.write( styleLeftAttribute );
                stream.writeIntAsString( borderLeftStyle );
                stream.write( '"' );
            }
            if( borderRightStyle != 0 ) {
                stream.write( styleRightAttribute );
                stream.writeIntAsString( borderRightStyle );
                stream.write( '"' );
            }
            if( borderTopStyle != 0 ) {
                stream.write( styleTopAttribute );
                stream.writeIntAsString( borderTopStyle );
                stream.write( '"' );
            }
            if( borderBottomStyle != 0 ) {
                stream.write( styleBottomAttribute );
                stream.writeIntAsString( borderBottomStyle );
                stream.write( '"' );
            }
            stream.write( widthAttribute );
            stream.writeIntAsString( BorderUtils.getWidth( bp ) );
            stream.write( '"' );
            stream.write( cornerEllipseWidthAttribute );
            // The corner fields are read by casting the BorderProperties to Element.
            stream.writeIntAsString( ( (Element)bp ).cornerEllipseWidth );
            stream.write( '"' );
            stream.write( cornerEllipseHeightAttribute );
            stream.writeIntAsString( ( (Element)bp ).cornerEllipseHeight );
            stream.write( '"' );
            stream.write( shadow ? shadowTrueAttribute : shadowFalseAttribute );
            stream.write( emptyTagEnd );
        }
    }

    private void writeBounds( Element object, MemoryStream stream ) {
        // Converts position and size to corner coordinates, so x 100 with width 2000 gives x1=100
        // and x2=2100.
        writeRect( object.x, object.y, object.x + object.getWidth(), object.y + object.getHeight() );
    }

    private void writeRect( int x1, int y1, int x2, int y2 ) {
        // Always writes to output, the stream that rollbackSection and restoreState truncate.
        MemoryStream stream = output;
        stream.write( boundsStartTag );
        stream.write( x1Attribute );
        stream.writeIntAsString( x1 );
        stream.write( '"' );
        stream.write( y1Attribute );
        stream.writeIntAsString( y1 );
        stream.write( '"' );
        stream.write( x2Attribute );
        stream.writeIntAsString( x2 );
        stream.write( '"' );
        stream.write( y2Attribute );
        stream.writeIntAsString( y2 );
        stream.write( '"' );
        stream.write( emptyTagEnd );
    }

    private void writeEncodedString( MemoryStream stream, String decoded ) {
        byte[] buffer;
        try {
            // The string goes through StringEncoder and then UTF-8. On an exception the stack
            // trace is printed and nothing is written, which leaves an empty value between the
            // quotes.
            buffer = StringEncoder.encode( decoded ).getBytes( "UTF8" );
            stream.write( buffer );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
    }

    @Override
    boolean acceptsValue( AbstractValueElement abstractValueElement ) {
        return true;
    }

    @Override
    protected RenderState createState() {
        return new PositionState();
    }

    @Override
    protected void saveState( RenderState state ) {
        ( (PositionState)state ).position = output.size();
    }

    @Override
    protected void restoreState( RenderState state ) {
        PositionState fullState = (PositionState)state;
        // Restoring can only shorten output; a saved position beyond the current size throws
        // instead of padding.
        if( fullState.position > output.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        output.setLength( fullState.position );
    }

    @Override
    protected boolean isSplittable() {
        return false;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    protected boolean ignoresPageBreaks() {
        return false;
    }

    @Override
    protected int getRowOffset( RowInfo row, int flags ) {
        return 0;
    }

    /**
     * True while a p tag is open; writeLayoutElement opens one on each paragraph break and
     * writeElement closes it at the end of the element.
     */
    private boolean paragraphOpen = false;

    @Override
    public void writeLayoutElement( LayoutElement object, int flags, int x, int y ) {
        MemoryStream stream = output;
        switch( object.getType() ) {
            case 1:
                // Type 1 is handled as a TextRun: an opening text tag, then the Font tag, then the
                // encoded text.
                stream.write( textStartTag );
                // For an element of type 36 a name attribute with the field's reference name is
                // added.
                if( getCurrentElement().type == 36 ) {
                    stream.write( nameAttribute );
                    writeEncodedString( stream, getCurrentElement().getField().getRefName() );
                    stream.write( '"' );
                }
                stream.write( tagClose );
                writeFontAttributes( (TextRun)object, stream );
                writeEncodedString( stream, ( (TextRun)object ).getText() );
                stream.write( textEndTag );
                break;
            case 2:
                // Closes any open paragraph, adds an empty paragraph for a hard break, then opens
                // a new one. A hard break with a paragraph open gives </p><p></p><p>.
                if( paragraphOpen ) {
                    stream.write( paragraphEndTag );
                }
                if( !( (ParagraphBreak)object ).isSoftBreak() ) {
                    stream.write( paragraphStartTag );
                    stream.write( paragraphEndTag );
                }
                stream.write( paragraphStartTag );
                paragraphOpen = true;
                break;
            // Layout elements of any other type produce no output.
            default:
                break;
        }
    }

    @Override
    protected boolean isFixedHeight() {
        return false;
    }
}
