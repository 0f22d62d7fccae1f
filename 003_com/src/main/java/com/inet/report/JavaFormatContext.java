package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.config.font.TrueTypeFontSubsetter;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.encode.PngEncoder;
import com.inet.report.encode.StandardImage;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontEntry;
import com.inet.report.layout.FontRef;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.ListLayout;
import com.inet.report.layout.PositionedItem;
import com.inet.report.layout.ScaledTrueTypeFont;
import com.inet.report.layout.ScaledWrapperFont;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.MissingFontTracker;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ImageUtil;
import com.inet.viewer.ViewerTokenConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * This class writes the report in the binary format of the Java viewer.
 */
public class JavaFormatContext extends ExportRenderer implements ViewerTokenConstants {

    /**
     * Factor for the text mode in the direction value of a text record.
     */

    private static final int GLYPH_BASE_NUMBER = 512;

    // Whether font blobs should be compressed.
    private transient boolean compressFonts = false;

    // offset for option that follows the length in the pages buffer
    private static final int PAGE_SIZE_OFFSET = 4;

    // tracker for graphics handles
    private transient int graphicsHandle;
    private transient int savedGraphicsHandle;

    /**
     * The position in this list is the font index written into text records. It is shared with all
     * subreport renderers.
     */
    private transient ArrayList fontRefs;

    /** The array list of ElementStyles. */
    private transient ArrayList elementStyles;

    /**
     * Maps font keys to the index in fontRefs.
     */
    private transient HashMap fontIndexByKey;

    // Stores the body buffer and graphics state at the last savePoint
    // call.
    private transient SaveState saveState;

    // The graphics that records drawing commands.
    private transient RecordingGraphics2D graphics;

    // Tracks the state of the last rendered element
    private transient GraphicsState currentState;

    // Graphics state of the deferred buffer.
    private transient GraphicsState deferredState;

    /**
     * Fill color, line color and font index at page start. writePage appends them to the deferred
     * buffer.
     */
    private transient int savedFillColor;
    private transient int savedLineColor;
    private transient int savedFontIndex;

    // The buffer where the current section is written.
    private transient BinaryWriter sectionBuffer;

    // The buffer where only deferred sections are written.
    private transient BinaryWriter deferredBuffer;

    /**
     * Helper for laying out text elements.
     */
    private transient LayoutHelper layoutHelper;

    // Bullet shapes that are drawn after the text of the element.
    private transient List<PositionedItem> pendingShapes;

    // The label of the last written list number.
    private transient String lastNumberLabel;

    // The number prefix of the current list level.
    private transient String numberPrefix;

    // The creation time of the report.
    private transient long creationTime;

    /**
     * Embedded Fonts.
     */
    private transient HashMap embeddedFonts;

    /**
     * The shared font cache.
     */
    private transient FontCache fontCache;

    /**
     * The lookup table for font name to full qualified font name.
     */
    private transient Hashtable fontLookup;

    /**
     * Tracks fonts that are not available.
     */
    private transient MissingFontTracker fontRegistry;

    //////////////////////////////////////////////////////////////////////////
    // variables to store position and size informations while having
    // a line layouted to be able to draw one underline for different
    // text parts even when a new line layout is called in the meantime
    //////////////////////////////////////////////////////////////////////////

    // start position of underline
    private transient int underlineStartX = -1;

    /**
     * -1 marks that no underline run is open. The same holds for the strike-through fields below.
     */
    private transient int underlineStartY = -1;

    // end position of underline
    private transient int underlineEndX = -1;

    private transient int underlineEndY = -1;

    // thickness of underline, resolved by font, maybe overwritten by font style
    private transient int underlineThickness = -1;

    // offset of underline, resolved by font, maybe overwritten by font style
    private transient int underlineOffset = -1;

    // color of underline,
    private transient int underlineColor = -1;

    // start position of strike through
    private transient int strikeStartX = -1;

    private transient int strikeStartY = -1;

    // end position of strike through
    private transient int strikeEndX = -1;

    private transient int strikeEndY = -1;

    // thickness of strike through, resolved by font, maybe overwritten by font style
    private transient int strikeThickness = -1;

    // offset of strike through, resolved by font
    private transient int strikeOffset = -1;

    // color of strike through,
    private transient int strikeColor = -1;

    // relative text rotation
    private transient int rotation;

    // current text mode
    private transient int textMode;

    /**
     * Divisors of the font size for underline and strike through metrics.
     */
    private static final float FACTOR_UNDERLINE_THICKNESS_BOLD = 9.65334F;

    /**
     * Worked at size 240: bold thickness 24, plain thickness 19, underline offset 14, strike
     * offset 67, strike thickness 11. Values are truncated toward zero.
     */
    private static final float FACTOR_UNDERLINE_THICKNESS_PLAIN = 12.525581F;

    private static final float FACTOR_UNDERLINE_OFFSET = 16.437788F;

    private static final float FACTOR_STRIKETHROUGH_OFFSET = 3.564151F;

    private static final float FACTOR_STRIKETHROUGH_THICKNESS = 20.078432F;

    /**
     * Creates a renderer that inherits all properties of the parent renderer.
     *
     * @param parent The source renderer.
     */
    protected JavaFormatContext( JavaFormatContext parent ) {
        super( parent );
    }

    /**
     * Creates a primary Renderer.
     *
     * @param engine The engine to create a renderer for.
     */
    public JavaFormatContext( Engine engine ) {
        setEngine( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportRenderer createSubRenderer() {
        return new JavaFormatContext( this );
    }

    /**
     * Register text style.
     *
     * @throws ReportException when report abnormaly canceled
     */
    @Override
    protected Object evaluateElement( Element el, ElementState es ) throws ReportException {
        // Font styles are registered during evaluation so their indices exist in fontRefs before
        // text is written. Type 36 elements are handled as FieldElement, and every other Text
        // walks all parts of all paragraphs. The method always returns null.
        registerElementStyle( el );
        if( el.type == 36 ) {
            FieldElement fieldEl = (FieldElement)el;
            LayoutFont layoutFont = getFont(
                    fieldEl.resolveFontName( this ), fieldEl.getFontStyleFlags( this ),
                    fieldEl.resolveFontSizeTwips( this ), "" );
            registerFontStyle( new FontStyleKey( layoutFont, fieldEl.resolveFontColor( this ), fieldEl
                    .getFontStyleFlags( this ) ) );
            return null;
        } else if( el instanceof Text ) {
            Text text = (Text)el;
            for( int pi = 0; pi < text.paragraphs.length; pi++ ) {
                Paragraph p = text.paragraphs[pi];
                for( int si = 0; si < p.parts.length; si++ ) {
                    AbstractFontElement part = p.parts[si];
                    LayoutFont layoutFont = getFont(
                            part.resolveFontName( this ), part.getFontStyleFlags( this ),
                            part.resolveFontSizeTwips( this ), "" );
                    registerFontStyle( new FontStyleKey( layoutFont, part.resolveFontColor( this ), part
                            .getFontStyleFlags( this ) ) );
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRenderStart() throws ReportException {
        // Each renderer owns its buffers and graphics states. Only the main renderer creates the
        // font tables, style list, font cache and missing-font tracker. Subreports reuse them so
        // that the font and style indices they write match the tables that the main renderer
        // writes in writePage.
        layoutHelper = LayoutHelper.create( this );
        graphics = new RecordingGraphics2D( this );
        sectionBuffer = new BinaryWriter();
        deferredBuffer = new BinaryWriter();
        saveState = new SaveState();
        currentState = new GraphicsState();
        deferredState = new GraphicsState();
        resetUnderlineState();
        resetStrikeState();
        if( isMainRenderer() ) {
            creationTime = getCreationDate().getTime();
            elementStyles = new ArrayList();
            fontRefs = new ArrayList();
            fontIndexByKey = new HashMap();
            fontCache = new FontCache();
            fontLookup = new Hashtable();
            fontRegistry = new MissingFontTracker();
            // Only the main renderer reads the font compression setting.
            initFontCompression();
        } else {
            JavaFormatContext parent = (JavaFormatContext)getParentRenderer();
            fontRefs = parent.fontRefs;
            fontIndexByKey = parent.fontIndexByKey;
            elementStyles = parent.elementStyles;
            fontCache = parent.fontCache;
            fontLookup = parent.fontLookup;
            fontRegistry = parent.fontRegistry;
        }
    }

    /**
     * Reset the data of the underline state. After this the next underline starts a new line.
     */
    private void resetUnderlineState() {
        underlineStartX = underlineStartY = -1;
        underlineEndX = -1;
        underlineThickness = -1;
        underlineOffset = -1;
    }

    /**
     * Reset the data of the strike through state. After this the next strike through starts a new line.
     */
    private void resetStrikeState() {
        strikeStartX = strikeStartY = -1;
        strikeEndX = -1;
        strikeThickness = -1;
        strikeOffset = -1;
    }

    /**
     * Initialize the table of embedded fonts.
     *
     * @throws ReportException to satisfy superinterface.
     */
    private void ensureEmbeddedFontMap() throws ReportException {
        if( embeddedFonts != null ) {
            return;
        }

        if( isMainRenderer() ) {
            embeddedFonts = new HashMap();
        } else {
            ( (JavaFormatContext)getParentRenderer() ).ensureEmbeddedFontMap();
        }
    }

    /**
     * Write the page header and report data into the page stream.
     *
     * @param hasContent true if the page data has content, false otherwise
     * @throws ReportException in abnormal report cancellation case
     */
    @Override
    protected void writePage( boolean hasContent ) throws ReportException {
        // These records are appended after the content of each buffer. Whatever follows in the
        // page therefore starts with line color 0xFFFFFFFF and, for the deferred part, the fill,
        // line and font values saved at page start.
        if( sectionBuffer.size() > 0 ) {
            writeColorRecord( sectionBuffer, 18, 0xFFFFFFFF );
        }

        // Reset colors and font for deferred sections. A section starts
        // with unknown states.
        if( deferredBuffer.size() > 0 ) {
            writeColorRecord( deferredBuffer, 18, savedLineColor );
            writeColorRecord( deferredBuffer, 17, savedFillColor );
            // The font index is restored only if one was set at page start (not -1) and it differs
            // from the current deferred one.
            if( deferredState.fontIndex != savedFontIndex && savedFontIndex != -1 ) {
                writeIntOp( deferredBuffer, 19, savedFontIndex );
            }
        }

        if( isMainRenderer() ) {
            BinaryWriter buff = pageBuffer;
            writeSignature( buff );
            writeVersionHeader( buff );
            // Only the first page carries the record of type 5 with the format properties, the
            // enabled formats, the title and the file name.
            if( currentPage == 1 ) {
                buff.writeCompactInt( 5 );
                int sysPropsOffset = buff.size();
                int formatProps = 0;
                if( getReportProperties().isFormPrint() ) {
                    formatProps |= 0x01;
                }
                if( getReportProperties().isPrintingEnabled() ) {
                    formatProps |= 0x02;
                }
                if( getReportProperties().isClipboardEnabled() ) {
                    formatProps |= 0x04;
                }
                if( getReportProperties().isExportEnabled() ) {
                    formatProps |= 0x08;
                }
                if( getReportProperties().isGroupTreeVisible() && hasGroupTree() ) {
                    formatProps |= 0x10;
                }
                if( EngineUtils.isProportionalTextWidth() ) {
                    formatProps |= 0x20;
                }
                if( getReportProperties().getPaperFormat() == 256 ) {
                    formatProps |= 0x40;
                }
                buff.writeCompactInt( formatProps );

                String[] enabledFormats = getReportProperties().getEnabledFormats();
                if( enabledFormats == null ) {
                    // A null format list is written as count 0, because writeStringArray needs a
                    // non-null array.
                    buff.writeCompactInt( 0 );
                } else {
                    writeStringArray( buff, enabledFormats );
                }

                // For example, a path of "/reports/sales.rpt" loses its extension to give
                // "/reports/sales" and then its directory to give "sales". This name also serves
                // as the title when the summary title is null or empty.
                String reportFileName = reportUrl.getPath();
                int lastDot = reportFileName.lastIndexOf( '.' );
                if( lastDot > 0 ) {
                    reportFileName = reportFileName.substring( 0, lastDot );
                }
                int lastSlash = reportFileName.lastIndexOf( '/' );
                if( lastSlash > 0 ) {
                    reportFileName = reportFileName.substring( lastSlash + 1 );
                }

                String reportTitle = getSummaryInfo().getReportTitle();
                if( reportTitle == null || reportTitle.length() == 0 ) {
                    reportTitle = reportFileName;
                }
                buff.writeString(reportTitle);
                buff.writeString(reportFileName);

                buff.insertLength( sysPropsOffset, buff.size() - sysPropsOffset );
            }

            buff.writeCompactInt( 6 );
            int infoOffset = buff.size();
            buff.writeCompactInt( currentPage );

            buff.writeCompactInt(
                    getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight() );
            buff.writeCompactInt(
                    getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom() );
            buff.writeCompactInt( getReportProperties().getMarginLeft() );
            buff.writeCompactInt( getReportProperties().getMarginRight() );
            buff.writeCompactInt( getReportProperties().getMarginTop() );
            buff.writeCompactInt( getReportProperties().getMarginBottom() );
            buff.writeCompactInt( getReportProperties().getPaperOrient() );
            buff.writeLong( creationTime );

            buff.insertLength( infoOffset, buff.size() - infoOffset );

            writeFontTable( pageBuffer );
            writeElementStyles( pageBuffer );

            // The current section.
            sectionBuffer.writeTo( pageBuffer );
            // All deferred sections in order of occurrence.
            deferredBuffer.writeTo( pageBuffer );
            beanBuffer.writeTo( pageBuffer );
            writeChecksum( pageBuffer );
        } else {
            // The current section.
            sectionBuffer.writeTo( pageBuffer );
            // All deferred sections in order of occurrence.
            deferredBuffer.writeTo( pageBuffer );
            // All beans of the actual page
            beanBuffer.writeTo( pageBuffer );
        }
        // Only the section and deferred buffers are emptied here.
        sectionBuffer.setLength( 0 );
        deferredBuffer.setLength( 0 );

        writePageData( pageBuffer, currentY );
    }

    private static void writeVersionHeader( BinaryWriter buff ) {
        // Record type 0 holds the engine version and the format string "2.1" behind an inserted
        // length prefix, like most records in this writer.
        buff.writeCompactInt( 0 );
        int versionsOffset = buff.size();

        buff.writeString(Engine.getVersion());

        buff.writeString("2.1");

        buff.insertLength( versionsOffset, buff.size() - versionsOffset );
    }

    /**
     * Writes the deferred elements into the pages they belong to.
     *
     * @throws ReportException in cancellation case
     */
    @Override
    protected void onReportFinish() throws ReportException {
        // Log the missing fonts
        if( fontRegistry != null ) {
            fontRegistry.logMissingFonts();
        }

        if( getDeferredErrors() == null ) {
            return; // nothing to do
        }
        // The page count is flagged as known only while deferred elements are written, and reset
        // afterwards.
        setPageCountKnown( true );

        // Deferred elements are written with the page offset between the current and the start
        // page.
        int pageOffset = currentPage - startPage;
        int pageSize = getDeferredErrors().size();
        ElementState el;
        try {
            int i = 0;
            int cp = -1;
            while( i < pageSize ) {
                el = (ElementState)getDeferredErrors().elementAt( i );
                if( el.element != null ) {
                    // if the element belongs to another page then finish the previous page first
                    if( el.savedPage != cp ) {
                        embedFonts();
                        writeChecksummedRecord( beanBuffer, cp );
                        cp = el.savedPage;
                        writeRecordHeader( beanBuffer, cp );
                    }

                    // The state is forced to values that differ from what is written next.
                    // fillColor -1 makes writeFillColor(0) emit a record, and lineColor 0 makes
                    // writeLineColor(-1) emit one. Every deferred element therefore starts with
                    // explicit colors in the reloaded page, whatever the page already contained.
                    currentState.fontIndex = -1;
                    currentState.backgroundColor = -1;
                    currentState.fillColor = -1;
                    currentState.lineColor = 0;
                    writeFillColor( 0, beanBuffer );
                    writeLineColor( -1, beanBuffer );
                    el.write( pageOffset );
                }
                i++;
            }
            embedFonts();
            writeChecksummedRecord( beanBuffer, cp );
        } catch( ArrayIndexOutOfBoundsException e ) {
        }
        setPageCountKnown( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void savePreviousFlags( RenderBand band, int yOffset ) {
        super.savePreviousFlags( band, yOffset );

        // The save point follows the flags saved by the base class, so onRenderPart can roll the
        // buffers back to this point.
        captureState( saveState );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRenderPart( RenderBand band, boolean lastPartOfBand ) throws ReportException {
        restoreState( saveState );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void recordRowIndex( Section section ) {
        super.recordRowIndex( section );

        captureState( saveState );
    }

    /**
     * Loads the stored data of a page into the writer, without its trailing checksum.
     *
     * @param writer       The target writer
     * @param pagePosition position of the page (0 is the first page)
     */
    private void writeRecordHeader( BinaryWriter writer, int pagePosition ) {
        writer.reset();
        writer.write( getStoredPageData( pagePosition ) );
        // Drops the trailing 4-byte checksum (PAGE_SIZE_OFFSET) of the stored page so more records
        // can be appended. writeChecksummedRecord then writes a new checksum over the extended
        // data.
        writer.setLength( writer.size() - PAGE_SIZE_OFFSET );
    }

    /**
     * Appends a checksum to the writer and stores its data as the given page. Nothing happens for a negative position.
     *
     * @param writer       The source writer
     * @param pagePosition position of the page (0 is the first page)
     */
    private void writeChecksummedRecord( BinaryWriter writer, int pagePosition ) {
        // The loop in onReportFinish starts with cp = -1. The first page change therefore stores
        // nothing, because there is no open page yet.
        if( pagePosition >= 0 ) {
            writeChecksum( writer );
            setPageStream( pagePosition, writer );
        }
    }

    /**
     * Write all embedded fonts into the stream.
     */
    private void embedFonts() {
        // Refreshes the blob of every registered TrueType font so it covers the characters used so
        // far. It does nothing until writeFontTable has created the map. A failure of one font is
        // logged and the others are still processed.
        if( embeddedFonts != null && embeddedFonts.size() > 0 ) {
            for( int i = 0; i < fontRefs.size(); i++ ) {
                FontStyleKey ref = (FontStyleKey)fontRefs.get( i );
                LayoutFont base = unwrapFont( ref );
                if( base instanceof ScaledTrueTypeFont ) {
                    try {
                        String key = base.getName() + ref.getStyle();
                        TrueTypeFontSubsetter font = ( (ScaledTrueTypeFont)base ).getFont();
                        getOrAddEmbeddedFont( font, key, font.getCharCount() );
                    } catch( Throwable e ) {
                        BaseUtils.error( "problem while creating embedded font '" + base.getName() + "':" );
                        BaseUtils.error( e );
                    }
                }
            }
        }
    }

    public static void writeSignature( BinaryWriter writer ) {
        writer.write(SIGNATURE);
        writer.writeHeaderEnd();
    }

    /**
     * Appends the Adler32 of everything in the buffer so far, signature included, as a four-byte
     * int. getValue() is an unsigned 32-bit value in a long, and the cast keeps exactly those 32
     * bits. writeRecordHeader relies on the checksum being the last 4 bytes.
     */
    public static void writeChecksum( BinaryWriter writer ) {
        // save 4 bytes for the checksum
        writer.ensureCapacity( writer.size() + 4, 4 );

        // compute checksum
        Adler32 checksum = new Adler32();
        checksum.update( writer.getBuffer(), 0, writer.size() );

        // write checksum
        int result = (int)checksum.getValue();
        writer.writeInt( result );
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Sending checksum: " + result + " for bytes:" + writer.size() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPageStart() {
        // Only the main renderer starts from the reset state. A subreport starts from its parent's
        // current state because its page data is copied into the parent's stream, and
        // drawSubreportPage copies the final state back. The saved values are what writePage
        // restores at the end of the deferred buffer.
        if( isMainRenderer() ) {
            currentState.reset();
            deferredState.reset();
        } else {
            ( (JavaFormatContext)getParentRenderer() ).currentState.copyTo( currentState );
            currentState.copyTo( deferredState );
        }
        savedFillColor = currentState.fillColor;
        savedLineColor = currentState.lineColor;
        savedFontIndex = currentState.fontIndex;

        super.onPageStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderPartLayout( RenderBand band, int y, int height ) {
        Section section = band.getSection();
        int bc = band.getBackColor( this );

        // A back color of -1 means the band has no background, so nothing is written.
        if( bc == -1 ) {
            return;
        }

        BinaryWriter buff = sectionBuffer;

        writeColorRecord( buff, 18, bc );
        writeSaveRect( buff, section.x + subreportOffsetX + getReportProperties().getMarginLeft(),
                section.y + subreportOffsetY + getReportProperties().getMarginTop(), y, height );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPartLaidOut( RenderBand band, int y ) {
        // nothing
    }

    /**
     * Generates the embedded font table.
     *
     * @param buff the output buffer.
     */
    private void writeFontTable( BinaryWriter buff ) {
        buff.writeCompactInt( 10 );
        int startPos = buff.size();
        // The position in this list is the font index that text records refer to, so entries must
        // be written in fontRefs order. fontId 0 with glyphCount 0 marks a font that is not
        // embedded: it is not a ScaledTrueTypeFont, it has no characters, or creating the blob
        // failed.
        for( int i = 0; i < fontRefs.size(); i++ ) {
            FontStyleKey key = (FontStyleKey)fontRefs.get( i );
            int fontId = 0;
            int glyphCount = 0;
            int fontStyle = key.getStyle();
            LayoutFont base = unwrapFont( key );
            if( base instanceof ScaledTrueTypeFont ) {
                try {
                    ensureEmbeddedFontMap();
                    final String fontName = base.getName() + fontStyle;
                    final TrueTypeFontSubsetter font = ( (ScaledTrueTypeFont)base ).getFont();
                    glyphCount = font.getCharCount();
                    // A font with no used characters is listed without an embedded blob.
                    if( glyphCount > 0 ) {
                        FontRef ref = getOrAddEmbeddedFont( font, fontName, glyphCount );
                        fontId = ref.id;
                        fontStyle &= ~( (ScaledTrueTypeFont)base ).getLineHeight();
                    }
                } catch( Throwable e ) {
                    BaseUtils.error( "problem while creating embedded font '" + base.getName() + "':" );
                    BaseUtils.error( e );
                    fontId = 0;
                    glyphCount = 0;
                }
            }
            buff.writeCompactInt( 13 );
            int pos = buff.size();
            buff.writeString(base.getName());
            buff.writeCompactInt( fontStyle );
            buff.writeCompactInt( base.getSize() );
            buff.writeCompactInt( fontId );
            buff.writeCompactInt( glyphCount );
            buff.insertLength( pos, buff.size() - pos );
        }
        buff.insertLength( startPos, buff.size() - startPos );
    }

    /**
     * The initial capacity of glyphCount * 500 bytes is only a size hint for the writer. The blob
     * holds record 52 with the font id, record 53 with the glyph count, and record 54 with the
     * compression flag, the data length and the data, followed by a checksum.
     */
    private BinaryWriter buildFontBlob( FontRef ref ) throws IOException {
        BinaryWriter out = new BinaryWriter( ref.glyphCount * 500 );
        writeSignature(out);
        out.writeCompactInt( 52 );
        int offset = out.size();
        out.writeCompactInt( ref.id );
        out.insertLength( offset, out.size() - offset );
        out.writeCompactInt( 53 );
        offset = out.size();
        out.writeCompactInt( ref.glyphCount );
        out.insertLength( offset, out.size() - offset );
        out.writeCompactInt( 54 );
        offset = out.size();
        out.writeBoolean( compressFonts );
        byte[] fontBlob = ref.font.getFontData( compressFonts );
        out.writeCompactInt( fontBlob.length );
        out.write( fontBlob );
        out.insertLength( offset, out.size() - offset );
        writeChecksum( out );
        return out;
    }

    /**
     * Writes the element styles.
     *
     * @param buff The target buffer.
     */
    private void writeElementStyles( BinaryWriter buff ) {
        buff.writeCompactInt( 12 );
        int listStart = buff.size();

        for( int i = 0; i < elementStyles.size(); i++ ) {
            int[] style = (int[])elementStyles.get( i );
            buff.writeCompactInt( 15 );
            int styleStart = buff.size();

            for(int fieldValue : style) {
                buff.writeCompactInt(fieldValue);
            }

            buff.insertLength( styleStart, buff.size() - styleStart );
        }

        buff.insertLength( listStart, buff.size() - listStart );
    }

    /**
     * Register an element style descriptor. An equal descriptor that is already registered is reused.
     *
     * @param el The element to register.
     * @return The index of the element style.
     */
    private int registerElementStyle( Element el ) {
        // The eight values are the left, right, top and bottom border styles, the minimum height,
        // spacingBefore, spacing, and 4 when there is a drop shadow. writeElementRect reads index
        // 4 as the border width and indices 0 to 3 for insets.
        int[] style = new int[]{
                BorderUtil.getLeftBorderStyle( el ), BorderUtil.getRightBorderStyle( el ), BorderUtil.getTopBorderStyle( el ),
                BorderUtil.getBottomBorderStyle( el ),
                el.evaluateMinHeight( this ), el.spacingBefore, el.spacing,
                BorderUtil.hasDropShadow( el ) ? 4
                        : 0 };
        return findOrAddStyle( style );
    }

    /**
     * Find the index of the style.
     *
     * @param style the element style descriptor
     * @return the style index
     */
    private int findOrAddStyle( int[] style ) {
        // Searches from the newest style backwards and compares all eight values. An equal
        // descriptor returns its existing index, so indices stay stable and the list holds no
        // duplicates. All descriptors come from registerElementStyle and share its length.
        int idx = elementStyles.size() - 1;
        elementLoop: while( idx >= 0 ) {
            int[] el = (int[])elementStyles.get( idx );
            for( int i = 0; i < el.length; i++ ) {
                if( el[i] != style[i] ) {
                    idx--;
                    continue elementLoop;
                }
            }
            return idx;
        }
        // def not found -> extend it
        elementStyles.add( style );
        return elementStyles.size() - 1;
    }

    /**
     * Returns 0 when the element has no height. In that case only a hyperlink record is written,
     * with no box or end marker. Otherwise the order is borders, then box and link, then content,
     * then bullet shapes, then closing of open underline and strike runs, so they cannot continue
     * into the next element, and finally the end marker.
     */
    private final int drawElement( Element element, int doNotDraw ) throws ReportException {
        setCurrentElement( element );
        // calculate bounds
        int bHeight = layoutHelper.layoutElement( element, doNotDraw, true );

        // nothing to draw
        if( bHeight > 0 ) {
            // draw the element with its borders
            int paraEndMark =
                    layoutElementWithBorders( element.getX(), element.getY(), element.getWidth(), bHeight, element, beanBuffer );

            onElementWithBuffer( element.getX(), element.getY(), element.getWidth(), bHeight, element, beanBuffer );

            // write paragraph specific bounds
            layoutHelper.writeElement( element );

            // draw deferred shapes
            if( pendingShapes != null ) {
                drawPendingShapes();
            }

            // cancel underline if necessary
            flushUnderline();

            // cancel strike through if necessary
            flushStrike();

            // write end marker
            writeEndMarker( beanBuffer );
            return paraEndMark;
        } else {
            String hyperlinkUrl = element.evaluateHyperlinkUrl( this );
            if( hyperlinkUrl != null ) {
                writeLinkRecord( element.getX(), element.getY(), element.getWidth(), element.getHeight(),
                        (byte)1, hyperlinkUrl, null, beanBuffer );
            }
        }
        // current y position
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutFieldElement( FieldElement fieldEl, int doNotDraw ) throws ReportException {
        return drawElement( fieldEl, doNotDraw );
    }


    /**
     * Convert text to character values in the special symbol font area.
     *
     * @param text The input string.
     * @return The text with characters in the symbol area.
     */
    private String toSymbolFontText( String text ) {
        // Each character is ORed with 0xF000. 'A' (0x41) becomes 0xF041, and a character above
        // 0x0FFF keeps only its low twelve bits, so 0x1234 becomes 0xF234.
        StringBuffer symout = new StringBuffer();
        for( int i = 0; i < text.length(); i++ ) {
            symout.append( (char)( text.charAt( i ) | 0xF000 ) );
        }
        return symout.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutFont getFont( String fontName, int fontStyle, int fontSize, String localeId ) throws ReportException {
        // A font that is missing or not embedded falls back to a newly created font. With
        // missing-font logging on, the name is recorded and kept. Otherwise the generic family
        // name is used.
        FontEntry fontEntry = RenderSessionHolder.getSession().getFontProvider().findFont( fontName, fontStyle, fontSize, false, fontCache, fontLookup );
        // Fallback to generic font
        if( fontEntry == null || !fontEntry.isEmbedded() ) {
            if( EngineUtils.isMissingFontLogging() ) {
                fontRegistry.addMissingFont( fontName );
            } else {
                fontName = FontNameMapper.getGenericFamily( fontName );
            }
            return RenderSessionHolder.getSession().getFontProvider().createFont( fontName, fontStyle, fontSize, false );
        }
        // EUDC fonts are loaded only in legacy mode.
        if( PdfFormatContext.isLegacyEnabled() ) {
            fontEntry.loadEudcFonts( this, localeId );
        }
        return fontEntry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void paintLayoutBox( LayoutChunk layoutBox, int x, int y, int halign ) {
        // Case 1 is a text box, 4 a list level marker, 3 a bullet or number and 6 an image.
        switch( layoutBox.getBaseWidth() ) {
            case 1: {
                LayoutTextElement textBox = (LayoutTextElement)layoutBox;
                String text = textBox.getText();
                if( text == null || text.length() == 0 ) {
                    return;
                }
                int rotation = TextPropertyUtils.getRotation( (TextProperties)getCurrentElement() );
                int boxWidth = textBox.getWidth();
                // Text is skipped only when both the box and the element have zero width.
                if( boxWidth == 0 && getCurrentElement().getWidth() == 0 ) {
                    // no drawing if zero width
                    return;
                }
                int textMode = TextPropertyUtils.getTextMode( (TextProperties)getCurrentElement() );
                int textColor = textBox.getColor();

                FontStyleKey key = textBox.getFontRef();
                LayoutFont f = key.getFont(); // readonly
                HashMap symbolFonts;
                // Splits the text into runs that share one font. A character without a fallback
                // entry stays in a run of the base font f. x advances by the measured width
                // returned from drawTextRun, not by the share of the box.
                if( ( symbolFonts = f.getFallbackFonts() ) != null ) {
                    StringBuilder child = new StringBuilder();
                    LayoutFont childFont = f;
                    for( int i = 0; i < text.length(); i++ ) {
                        char ch = text.charAt( i );
                        Object object = symbolFonts.get( ch );
                        LayoutFont symbolFont = (LayoutFont)object;
                        if( childFont.equals( symbolFont ) || ( object == null && childFont.equals( f ) ) ) {
                            child.append( ch );
                        } else {
                            if( child.length() != 0 ) {
                                String text2 = child.toString();
                                FontStyleKey key2 = new FontStyleKey( childFont, textColor, key.getStyle() );
                                int boxWidth2 = boxWidth;
                                // With proportional widths and an alignment other than 4, each run
                                // gets its share of the box by character count. For example, a box
                                // of 3000 with 10 characters gives a run of 4 characters 3000 * 4
                                // / 10 = 1200.
                                if( i < text.length() && EngineUtils.isProportionalTextWidth() && halign != 4 ) {
                                    boxWidth2 = boxWidth * child.length() / text.length();
                                }
                                x += drawTextRun( text2, x, y, halign, boxWidth2, rotation, textColor, textMode, key2 );
                                child.setLength( 0 );
                            }
                            childFont = ( symbolFont == null ) ? f : symbolFont;
                            child.append( ch );
                        }
                    }
                    if( child.length() != 0 ) {
                        String text2 = child.toString();
                        FontStyleKey key2 = new FontStyleKey( childFont, textColor, key.getStyle() );
                        int boxWidth2 = boxWidth;
                        if( EngineUtils.isProportionalTextWidth() && halign != 4 ) {
                            boxWidth2 = boxWidth * child.length() / text.length();
                        }
                        drawTextRun( text2, x, y, halign, boxWidth2, rotation, textColor, textMode, key2 );
                    }
                } else {
                    drawTextRun( text, x, y, halign, boxWidth, rotation, textColor, textMode, key );
                }
                break;
            }
            case 4: {
                ListLayout listBox = (ListLayout)layoutBox;
                // The first box of a list level remembers the last number label as the prefix for
                // its children. A later box drops the last level from the prefix.
                if( listBox.isBeginning() ) {
                    // save current number for the next layout boxes
                    numberPrefix = lastNumberLabel;
                } else {
                    // remove last number from saved number
                    int found = -1;
                    if( numberPrefix == null ) {
                        numberPrefix = "";
                    }
                    int i;
                    // For example, "1.2.3." becomes "1.2.": the last dot is found first, and the
                    // dot before it cuts the string. "1." has only one dot, so the loop runs out
                    // and the prefix becomes empty. The check below also empties it when the cut
                    // happens at position 0.
                    for( i = numberPrefix.length() - 1; i >= 0; i-- ) {
                        if( numberPrefix.charAt( i ) == '.' ) {
                            if( found > -1 ) {
                                // drop the last level
                                numberPrefix = numberPrefix.substring( 0, i + 1 );
                                break;
                            } else {
                                found = i;
                            }
                        }
                    }
                    if( i <= 0 ) {
                        // all levels dropped
                        numberPrefix = "";
                    }
                }
                break;
            }

            case 3: {
                drawListItem( (BulletLayout)layoutBox, x, y, halign );
                break;
            }

            case 6: {
                ImageLayout ibox = (ImageLayout)layoutBox;
                byte[] temp = encodeImage( ibox.getImage() );
                // The layout size is multiplied by 15 to give the twips that drawImageBytes
                // expects.
                drawImageBytes( temp, x, y, ibox.getWidth() * 15, ibox.getHeight() * 15, 1 );
                break;
            }
        }
    }

    /**
     * Update underline
     *
     * @param x           the x position of the text to underline
     * @param y           the y position of the text to underline
     * @param direction   the rotation
     * @param key         the font of the text
     * @param width       the width of the text
     * @param orientation the text mode
     */
    private void updateUnderline( int x, int y, int direction, FontStyleKey key, int width, int orientation ) {
        // check whether element changes, if yes then flush
        boolean flush;
        // Vertical text continues a run only while x stays the same. For 270 degrees in mode 2 the
        // stored start was shifted by ascent plus leading, so x also continues the run when it
        // matches that shifted start. Horizontal text continues while y stays the same.
        if( direction == 90 || direction == 270 ) {
            flush = underlineStartX != -1 && x != underlineStartX;
            if( direction == 270 && orientation == 2 ) {
                flush &= ( x + key.getFont().getAscent() + key.getFont().getLeading() != underlineStartX );
            }
        } else {
            flush = underlineStartY != -1 && y != underlineStartY;
        }
        if( flush ) {
            flushUnderline();
        }

        // new element
        if( underlineStartX == -1 ) {
            // prepare factor
            int rf = 0;
            // At 180 degrees the text runs leftwards, so the run starts at the right end, x +
            // width. For 270 in mode 2 the start is moved by ascent plus leading. Rotations other
            // than 0, 90, 180 and 270 keep rf at 0 and start at x.
            switch( direction ) {
                case 0:
                    rf = 4;
                    break;
                case 90:
                    rf = 2;
                    break;
                case 180:
                    rf = 1;
                    break;
                case 270:
                    if( orientation == 2 ) {
                        rf = 3;
                    } else {
                        rf = 4;
                    }
                    break;
            }
            // set start values
            if( rf == 1 ) {
                underlineStartX = x + width;
            } else {
                underlineStartX = x;
                if( rf == 3 ) {
                    // with this text mode the start position depends on the ascent
                    underlineStartX += key.getFont().getAscent() + key.getFont().getLeading();
                }
            }
            underlineStartY = y;
            rotation = direction;
            textMode = orientation;
        }

        // change end values
        switch( direction ) {
            default:
                underlineEndX = x + width;
                underlineEndY = underlineStartY;
                break;
            case 90:
                underlineEndX = underlineStartX;
                underlineEndY = y - width;
                break;
            case 180:
                underlineEndX = x;
                underlineEndY = underlineStartY;
                break;
            case 270:
                underlineEndX = underlineStartX;
                underlineEndY = y + width;
                break;
        }
        // change thickness and offset if bigger than the old values, depending on font
        underlineOffset = Math.max( underlineOffset, (int)( key.getFont().getSize() / FACTOR_UNDERLINE_OFFSET ) );
        int tValue;
        if( key.isBold() ) {
            tValue = (int)( key.getFont().getSize() / FACTOR_UNDERLINE_THICKNESS_BOLD );
        } else {
            tValue = (int)( key.getFont().getSize() / FACTOR_UNDERLINE_THICKNESS_PLAIN );
        }
        underlineThickness = Math.max( underlineThickness, tValue );
        // change color
        underlineColor = key.getColor();
    }

    /**
     * Update strike through.
     *
     * @param x           the x position of the text to strike through
     * @param y           the y position of the text to strike through
     * @param direction   the rotation
     * @param key         the font of the text
     * @param width       the width of the text
     * @param orientation the text mode
     */
    private void updateStrike( int x, int y, int direction, FontStyleKey key, int width, int orientation ) {
        // At size 240 the offset is 240 / 3.564151 = 67 and the thickness is 240 / 20.078432 = 11.
        // Text modes other than 0 and 4 use half the ascent as the offset instead.
        int offset = (int)( key.getFont().getSize() / FACTOR_STRIKETHROUGH_OFFSET );
        if( orientation != 4 && orientation != 0 ) {
            offset = key.getFont().getAscent() / 2;
        }

        int tValue = (int)( key.getFont().getSize() / FACTOR_STRIKETHROUGH_THICKNESS );
        // check whether element changes, if yes then flush
        boolean flush;
        if( direction == 90 || direction == 270 ) {
            flush = strikeStartX != -1 && x != strikeStartX;
            if( direction == 270 && orientation == 2 ) {
                flush &= ( x + key.getFont().getAscent() + key.getFont().getLeading() != strikeStartX );
            }
        } else {
            flush = strikeStartY != -1 && y != strikeStartY;
        }
        // flush if directions changes on strike base line
        // flush if offset changes
        if( flush || ( strikeStartX != -1 && offset != strikeOffset ) ) {
            flushStrike();
        }

        // new element
        if( strikeStartX == -1 ) {
            // set start values
            if( direction == 180 ) {
                strikeStartX = x + width;
            } else {
                strikeStartX = x;
            }
            strikeStartY = y;
            rotation = direction;
            textMode = orientation;
        }

        // change end values
        switch( direction ) {
            default:
                strikeEndX = x + width;
                strikeEndY = strikeStartY;
                break;
            case 90:
                strikeEndX = strikeStartX;
                strikeEndY = y - width;
                break;
            case 180:
                strikeEndX = x;
                strikeEndY = strikeStartY;
                break;
            case 270:
                strikeEndX = strikeStartX;
                strikeEndY = y + width;
                break;
        }
        // change thickness and offset
        strikeOffset = offset;
        strikeThickness = tValue;
        // change color
        strikeColor = key.getColor();
    }

    /**
     * Draw current underline and reset all underline values
     */
    private void flushUnderline() {
        // no underline, no drawing
        if( underlineStartY == -1 ) {
            return;
        }

        // minimum width and height is 1pt
        if( underlineThickness < 15 ) {
            underlineThickness = 15;
        }
        if( underlineOffset < 15 ) {
            underlineOffset = 15;
        }

        int startX = 0, endX = 0, startY = 0, endY = 0;
        switch( rotation ) {
            case 90:
                startX = underlineStartX + underlineOffset;
                startY = underlineStartY;
                endX = underlineEndX + underlineOffset;
                endY = underlineEndY;
                break;
            case 180:
                startX = underlineStartX;
                startY = underlineStartY - underlineOffset - underlineThickness;
                endX = underlineEndX;
                endY = underlineEndY - underlineOffset - underlineThickness;
                break;
            case 270:
                if( textMode == 2 ) {
                    startX = underlineStartX + underlineOffset;
                    endX = underlineEndX + underlineOffset;
                } else {
                    startX = underlineStartX - underlineOffset - underlineThickness;
                    endX = underlineEndX - underlineOffset - underlineThickness;
                }
                startY = underlineStartY;
                endY = underlineEndY;
                break;
            default:
                startX = underlineStartX;
                startY = underlineStartY + underlineOffset;
                endX = underlineEndX;
                endY = underlineEndY + underlineOffset;
                break;
        }

        // draw
        writeLineColor( underlineColor, beanBuffer );
        // Rotations divisible by 180 give a horizontal bar; other rotations give a vertical bar. A
        // negative extent, as at 180 degrees where the end lies left of the start, is normalized
        // so the rectangle always has a positive size.
        if( ( rotation % 180 ) == 0 ) {
            int width = endX - startX;
            if( width < 0 ) {
                startX += width;
                width = -width;
            }
            writeRectangle( beanBuffer, startX + getOffsetX(), startY + getOffsetY(), width, underlineThickness );
        } else {
            int height = endY - startY;
            if( height < 0 ) {
                startY += height;
                height = -height;
            }
            writeRectangle( beanBuffer, startX + getOffsetX(), startY + getOffsetY(), underlineThickness, height );
        }
        // reset
        resetUnderlineState();
    }

    /**
     * Draw current strike through and reset all strike through values
     */
    private void flushStrike() {
        // no strike through, no drawing
        if( strikeStartY == -1 ) {
            return;
        }
        // minimum width and height is 1pt
        if( strikeThickness < 15 ) {
            strikeThickness = 15;
        }
        if( strikeOffset < 15 ) {
            strikeThickness = 15;
        }

        int startX = 0, endX = 0, startY = 0, endY = 0;
        switch( rotation ) {
            case 90:
                startX = strikeStartX - strikeOffset;
                startY = strikeStartY;
                endX = strikeEndX - strikeOffset;
                endY = strikeEndY;
                break;
            case 180:
                startX = strikeStartX;
                startY = strikeStartY + strikeOffset - strikeThickness;
                endX = strikeEndX;
                endY = strikeEndY + strikeOffset - strikeThickness;
                break;
            case 270:
                startX = strikeStartX + strikeOffset - strikeThickness;
                startY = strikeStartY;
                endX = strikeEndX + strikeOffset - strikeThickness;
                endY = strikeEndY;
                break;
            default:
                startX = strikeStartX;
                startY = strikeStartY - strikeOffset;
                endX = strikeEndX;
                endY = strikeEndY - strikeOffset;
                break;
        }

        // draw
        writeLineColor( strikeColor, beanBuffer );
        if( ( rotation % 180 ) == 0 ) {
            int width = endX - startX;
            if( width < 0 ) {
                startX += width;
                width = -width;
            }
            writeRectangle( beanBuffer, startX + getOffsetX(), startY + getOffsetY(), width, strikeThickness );
        } else {
            int height = endY - startY;
            if( height < 0 ) {
                startY += height;
                height = -height;
            }
            writeRectangle( beanBuffer, startX + getOffsetX(), startY + getOffsetY(), strikeThickness, height );
        }
        // reset
        resetStrikeState();
    }

    /**
     * Returns the index of a font, registers the font if it is not known yet.
     *
     * @param fontName  the font name
     * @param fontStyle the font style
     * @param fontSize  the font size
     * @return the font index
     * @throws ReportException if the font can not be created
     */
    final int registerFont( String fontName, int fontStyle, int fontSize ) throws ReportException {
        // Shares fontIndexByKey with registerFontStyle, so the key format "name" + style + " " +
        // size must stay the same in both. For example, "Arial", 1 and 200 give "Arial1 200". The
        // first registration wins, and a later key that differs only in color reuses its index.
        String key = fontName + fontStyle + " " + fontSize;
        Object index = fontIndexByKey.get( key );
        if( index != null ) {
            return (Integer)index;
        }
        LayoutFont font = getFont( fontName, fontStyle, fontSize, null );
        // Fonts registered here carry color 0.
        fontRefs.add( new FontStyleKey( font, 0, fontStyle ) );
        int idx = fontRefs.size() - 1;
        fontIndexByKey.put( key, idx );
        return idx;
    }

    /**
     * Returns the index of a font style, registers the style if it is not known yet.
     *
     * @param key the font style
     * @return the font index
     */
    private int registerFontStyle( FontStyleKey key ) {
        // The color of the key is not part of the map key. Two styles that differ only in color
        // get the same index, and fontRefs keeps the first one.
        LayoutFont font = key.getFont();
        String mapKey = font.getName() + key.getStyle() + " " + font.getSize();
        Object index = fontIndexByKey.get( mapKey );
        if( index != null ) {
            return (Integer)index;
        }
        fontRefs.add( key );
        int idx = fontRefs.size() - 1;
        fontIndexByKey.put( mapKey, new Integer( idx ) );
        return idx;
    }

    /**
     * Draws the bullet shapes that were collected while painting the element.
     */
    private void drawPendingShapes() {
        if( pendingShapes != null ) {
            graphics.setColor( Color.BLACK );
            int offX = getOffsetX();
            int offY = getOffsetY();
            for( PositionedItem item : pendingShapes ) {
                int x = item.getX() + offX;
                // Shapes are positioned by their top edge, so the bullet baseline is subtracted
                // from y. Type 1 is a 75 square, type 2 an outlined circle of 90, and anything
                // else a filled circle of 90, all in black.
                int y = item.getY() - item.getBullet().getBaseline() + offY;
                switch( item.getShapeType() ) {
                    case 1:
                        graphics.fillRect( x, y, 75, 75 );
                        continue;
                    case 2:
                        graphics.drawArc( x, y, 90, 90, 0, 360 );
                        continue;
                    default:
                        graphics.fillArc( x, y, 90, 90, 0, 360 );
                        continue;
                }
            }
            // Clearing and dropping the list means the next element starts without shapes.
            pendingShapes.clear();
            pendingShapes = null;
        }
    }

    /**
     * Remembers a bullet shape that is drawn after the text of the element.
     *
     * @param bullet the bullet
     * @param x      the x position
     * @param y      the y position
     * @param type   the bullet type
     */
    private void addPendingShape( BulletLayout bullet, int x, int y, int type ) {
        if( pendingShapes == null ) {
            pendingShapes = new ArrayList<>();
        }
        pendingShapes.add( new PositionedItem( bullet, x, y, type ) );
    }

    /**
     * Draw a bullet or a number into the output stream.
     *
     * @param bullet  The layout object.
     * @param x       Offset in report height direction.
     * @param y       Offset in rotation perpendicular direction.
     * @param xOffset the alignment that is written as flag of the text record
     */
    private void drawListItem( BulletLayout bullet, int x, int y, int xOffset ) {
        int rotation = TextPropertyUtils.getRotation( (TextProperties)getCurrentElement() );
        switch( bullet.getIndent() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontStyleKey key = bullet.getBulletFont();
                // build the number label and store it for the number children boxes
                String l = EngineUtils.formatListNumber( bullet.getValue(), bullet.getIndent() ) + ".";
                lastNumberLabel = l;
                l += ' ';

                int fontRef = 0;
                int fontColor = 0;
                int labelWidth = 0;
                // Without a bullet font the record uses font index 0, color 0, and the symbol
                // width of the bullet.
                if( key != null ) {
                    fontRef = registerFontStyle( key );
                    fontColor = key.getColor();
                    labelWidth = key.getFont().stringWidth( l );
                } else {
                    labelWidth = bullet.getSymbolWidth();
                }
                writeTextRecord( l, x, y, (byte)xOffset, (short)( rotation ), (short)fontRef, fontColor, labelWidth, labelWidth, 0,
                        beanBuffer );
                return;
            default:
                // All other indent values are drawn as shapes after the text, with the indent as
                // the shape type.
                addPendingShape( bullet, x, y, bullet.getIndent() );
        }
    }

    /**
     * Paints the text value from a Text or FieldElement.
     */
    @Override
    protected int layoutText( Text text, int doNotDraw ) throws ReportException {
        // directly draw text
        return drawElement( text, doNotDraw );
    }

    /**
     * This method will add a page layout element.
     *
     * @param x       position
     * @param y       position
     * @param width   width
     * @param height  height
     * @param element instance of element that is related to the region
     */
    @Override
    public void onElementBounds( int x, int y, int width, int height, Element element ) {
        writeElementBox( x, y, width, height, element, beanBuffer );
        writeEndMarker( beanBuffer );
    }

    private void writeElementBox( int x, int y, int width, int height, Element element, BinaryWriter writer ) {
        String toolTip = element == null ? null : element.evaluateToolTipsText( this );
        writer.writeCompactInt( 30 );
        int boxSizePosition = writer.size();
        writer.writeCompactInt( x + getOffsetX() );
        writer.writeCompactInt( y + getOffsetY() );
        writer.writeCompactInt( width );
        writer.writeCompactInt( height );
        writer.writeString(toolTip); //optional tooltip
        writer.insertLength( boxSizePosition, writer.size() - boxSizePosition );
    }

    /**
     * Record type 28 with a zero value closes an element box or a line.
     */
    private void writeEndMarker( BinaryWriter writer ) {
        writer.writeCompactInt( 28 );
        writer.writeCompactInt( 0 );
    }

    private void writeLinkRecord( int x, int y, int width, int height, byte linkType, String url, String tooltip, BinaryWriter writer ) {
        writer.writeCompactInt( 29 );
        int linkAreaSizePosition = writer.size();
        writer.writeCompactInt( x + getOffsetX() );
        writer.writeCompactInt( y + getOffsetY() );
        writer.writeCompactInt( width );
        writer.writeCompactInt( height );
        writer.writeCompactInt( linkType );
        writer.writeString(url);
        writer.writeString(tooltip);
        writer.insertLength( linkAreaSizePosition, writer.size() - linkAreaSizePosition );
    }

    @Override
    protected void writeElementEnd() {
        writeEndMarker( beanBuffer );
    }

    @Override
    protected void onElementWithBuffer( int x, int y, int width, int height, Element element, BinaryWriter writer ) {
        writeElementBox( x, y, width, height, element, writer );
        String hyperlinkURL = element.evaluateHyperlinkUrl( this );
        // The margins added here are removed again in addLink.
        addLink( x + getReportProperties().getMarginLeft(), y + getReportProperties().getMarginTop(), width, height, hyperlinkURL, null );
    }

    @Override
    public void addLink( int x, int y, int width, int height, String url, String title ) {
        // A null url writes nothing. Margins are subtracted because writeLinkRecord adds them back
        // through getOffsetX and getOffsetY.
        if( url != null ) {
            writeLinkRecord( x - getReportProperties().getMarginLeft(), y - getReportProperties().getMarginTop(), width, height,
                    (byte)1, url, title, beanBuffer );
        }
    }

    /**
     * Write text layout.
     *
     * @param text An explicit text (for example for bullets)
     * @param x    The left position.
     * @param y    The vertical position.
     * @param flag The alignment flag.
     * @param perp The rotation.
     * @param si   The font index.
     * @param c    The color.
     * @param st   The shown text width.
     * @param w    The written text width.
     * @param ln   The text mode, 0 is written as 4.
     * @param buff The output buffer.
     */
    void writeTextRecord( String text, int x, int y, int flag, int perp, int si, int c, int st, int w, int ln, BinaryWriter buff ) {
        if( ln == 0 ) {
            ln = 4;
        }
        // The font index si goes through writeBackgroundColor, so it is written as a type 16
        // record and cached in currentState.backgroundColor. A repeated index produces no record.
        writeBackgroundColor( si, buff );
        // Make sure that the text color matches (compare to write calls).
        writeFillColor( c, buff );
        buff.writeCompactInt( 31 );
        int textRecPos = buff.size();
        buff.writeCompactInt( x + getOffsetX() );
        buff.writeCompactInt( y + getOffsetY() );
        buff.writeCompactInt( flag );
        // The text mode is packed above the rotation in steps of 512. For rotation 90 and mode 2
        // this gives 90 + 512 * 2 = 1114. Because mode 0 was turned into 4 above, both 0 and 4 add
        // nothing (4 % 4 == 0). The rotation must therefore stay below 512 to be decoded apart
        // from the mode.
        buff.writeCompactInt( perp + 512 * ( ln % 4 ) );
        buff.writeCompactInt( st );
        buff.writeCompactInt( w );
        buff.writeString(text);
        buff
                .insertLength( textRecPos,
                        buff.size() - textRecPos );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawLineSegment( int absX, int absY, int sx, int sy, Line e, boolean onSection ) {
        // If this goes to the section buffer set the fill/line colors to
        // what they were when starting the current page. Otherwise they
        // will end up being "saved" in the graphics state even if they
        // are not restored later.
        if( onSection ) {
            GraphicsState oldState = currentState;
            try {
                currentState = deferredState;
                writeLineRecord( sectionBuffer, absX, absY, sx, sy, e );
            } finally {
                currentState = oldState;
            }
        } else {
            writeLineRecord( beanBuffer, absX, absY, sx, sy, e );
        }
    }

    private void writeLineRecord( BinaryWriter out, int absX, int absY, int sx, int sy, Line e ) {
        int wPaper = getReportProperties().getPaperWidth();
        int hPaper = getReportProperties().getPaperHeight();
        int mTop = getReportProperties().getMarginTop();
        int mRight = getReportProperties().getMarginRight();
        int mBottom = getReportProperties().getMarginBottom();
        int mLeft = getReportProperties().getMarginLeft();

        // clip positions that are outside of the document
        if( isMainRenderer() ) {
            if( absX + mLeft > wPaper - mRight ) {
                absX = wPaper - mLeft - mRight;
            }
            if( sx + mLeft > wPaper - mRight ) {
                sx = wPaper - mLeft - mRight;
            }

            if( absY + mTop > hPaper - mBottom ) {
                absY = hPaper - mTop - mBottom;
            }
            if( sy + mTop > hPaper - mBottom ) {
                sy = hPaper - mTop - mBottom;
            }
        } else {
            if( absX > wPaper ) {
                absX = wPaper;
            }
            if( sx > wPaper ) {
                sx = wPaper;
            }

            if( absY > hPaper ) {
                absY = hPaper;
            }
            if( sy > hPaper ) {
                sy = hPaper;
            }
        }

        int lw = e.evaluateMinHeight( this );

        // Moves a horizontal or vertical line by half its width onto both endpoints; a width of 30
        // moves it by 15. Diagonal lines are written unchanged.
        if( absX == sx ) {
            // vertical line
            sx = absX += lw / 2;
        } else if( absY == sy ) {
            // horizontal line
            sy = absY += lw / 2;
        }

        writeEndMarker( out );

        // The line is drawn with the fore color set as fill color.
        writeFillColor( e.getForeColor(), out );
        out.writeCompactInt( 45 );
        int boxSizePosition = out.size();

        int offX = getOffsetX();
        // The vertical offset omits currentY, unlike getOffsetY, because absY and sy are already
        // page positions.
        int offY = subreportOffsetY + mTop;
        out.writeCompactInt(absX + offX);
        out.writeCompactInt(absY + offY);
        out.writeCompactInt(sx + offX);
        out.writeCompactInt(sy + offY);
        out.writeCompactInt(BorderUtil.getLineStyle( e ));
        out.writeCompactInt(lw);

        out.insertLength( boxSizePosition, out.size() - boxSizePosition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void positionElement( int elX, int elY, int elW, int elH, Element element ) {
        BinaryWriter writer = beanBuffer;
        // An element has fore color and back color.
        // First set the the colors that are used.
        writeFillColor( BorderUtil.getForeColor( element ), writer );
        writeLineColor( BorderUtil.getBackColor( element ), writer );
        // The element style index is passed to writeFontIndex, so it shares record type 19 and the
        // cached fontIndex with the font indices of text runs.
        int styleIndex = registerElementStyle( element );
        writeFontIndex( styleIndex, writer );

        writer.writeCompactInt( 34 );
        writeRect( writer, elX + getOffsetX(), elY + getOffsetY(), elW, elH );
    }

    private int getOffsetX() {
        return currentX + subreportOffsetX + getReportProperties().getMarginLeft();
    }

    private int getOffsetY() {
        return currentY + subreportOffsetY + getReportProperties().getMarginTop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawElementSegment( int pageabsx, int pageabsy, int pagesx, int pagesy, Element el, boolean onSection ) {
        // If this goes to the section buffer set the fill/line colors to
        // what they were when starting the current page. Otherwise they
        // will end up being "saved" in the graphics state even if they
        // are not restored later.
        if( onSection ) {
            GraphicsState oldState = currentState;
            try {
                currentState = deferredState;
                writeElementRect( sectionBuffer, pageabsx, pageabsy, pagesx, pagesy, el );
            } finally {
                currentState = oldState;
            }
        } else {
            writeElementRect( beanBuffer, pageabsx, pageabsy, pagesx, pagesy, el );
        }
    }

    private void writeElementRect( BinaryWriter buff, int pageabsx, int pageabsy, int pagesx, int pagesy, Element el ) {
        writeEndMarker( buff );

        // An element has fore color and back color.
        int b = 0;
        // First set the the colors that are used.
        writeFillColor( BorderUtil.getForeColor( el ), buff );
        writeLineColor( BorderUtil.getBackColor( el ), buff );
        int styleIndex = registerElementStyle( el );
        writeFontIndex( styleIndex, buff );
        // inset the rectangle
        int[] style = (int[])elementStyles.get( styleIndex );
        // Crosstab border lines always use the width. Other elements use it only when the left
        // border style is non-zero.
        if( el instanceof CrossTabBorderLine ) {
            b = style[4];
        } else {
            b = ( style[0] == 0 ) ? 0 : style[4];
        }
        // A border style of 2 moves that edge inwards by twice the width. With b = 30 and a left
        // style of 2, the x position grows by 60. The rectangle below is then inset by b / 2 = 15
        // on the start side and shrunk by b overall.
        if( style[0] == 2 ) {
            pageabsx += 2 * b;
        }
        if( style[1] == 2 ) {
            pagesx -= 2 * b;
        }
        if( style[2] == 2 ) {
            pageabsy += 2 * b;
        }
        if( style[3] == 2 ) {
            pagesy -= 2 * b;
        }

        onElementWithBuffer( pageabsx + b / 2, pageabsy - currentY + b / 2, pagesx - pageabsx - b, pagesy - pageabsy - b, el, buff );
        writeEndMarker( buff );

        buff.writeCompactInt( 34 );
        writeRect( buff, pageabsx + getOffsetX() + b / 2, pageabsy + subreportOffsetY + getReportProperties().getMarginTop() + b
                / 2, Math.max( 0, pagesx - pageabsx - b ), Math.max( 0, pagesy - pageabsy - b ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutPicture( Picture el ) throws ReportException {
        BinaryWriter buff = beanBuffer;

        BlobImage blob = el.getEmbedding();
        Image nimg = el.createImage( this );
        Image croppedImage = nimg;
        Rectangle rect = new Rectangle( el.x, el.y, el.width, el.height );

        // crop graphics to report borders
        croppedImage = ImageUtil.cropToElement( croppedImage, el );

        // determine the bounds without paddings
        Rectangle dlrect = computePictureBounds( el, croppedImage, rect );

        // draw the border around the element
        int retV = layoutElementWithBorders( rect.x, rect.y, rect.width, rect.height, el, buff );

        // intersect report area with layout area to eliminate paddings
        dlrect.setBounds( Math.max( dlrect.x, rect.x ), Math.max( dlrect.y, rect.y ), Math.min( dlrect.width, rect.width ),
                Math.min( dlrect.height, rect.height ) );

        // determine the area to draw
        croppedImage = clipImage( croppedImage, rect, dlrect );

        // draw the picture
        if( croppedImage != null && rect.width >= 15 && rect.height >= 15 ) {
            // crop the image to the viewport if it must be aligned
            boolean alignImage = el.getScalingOption() != 0
                    && el.getScalingOption() != 6
                    && !ScalingAttributes.canGrowElement(
                    el );

            if( alignImage ) {
                // The viewport size is the element size divided by the rendering factor and by 15.
                // A width of 1500 at factor 1.0 gives 100.
                croppedImage = ImageUtil.cropToViewport( croppedImage, (int)Math
                        .round( rect.width / el
                                .getWidthRenderingFactor() / 15.0 ), (int)Math
                        .round( rect.height / el.getHeightRenderingFactor() / 15.0 ),
                        ScalingAttributes.getHorizontalAlignment( el ), AlignAttributes.getVerticalAlignment( el ) );
            }
            // The original blob bytes are used only for a StandardImage that was not cropped and
            // has no external location. Otherwise the image is encoded again, and the result is
            // cached in imageBytes. The cache is reused only while the location is empty and the
            // image is uncropped.
            if( blob instanceof StandardImage && croppedImage == nimg && el.getImageLocation(
                    this ).length() <= 0 ) {
                drawImageBytes( blob.getBuffer(), dlrect.x, dlrect.y, dlrect.width, dlrect.height, el.getDrawMode() );
            } else {
                if( el.imageBytes == null || el.getImageLocation(
                        this ).length() > 0 || croppedImage != nimg ) {
                    el.imageBytes = encodeImage( croppedImage );
                }
                if( el.imageBytes != null ) {
                    drawImageBytes( el.imageBytes, dlrect.x, dlrect.y, dlrect.width, dlrect.height, el.getDrawMode() );
                }
            }
        }
        onElementWithBuffer( rect.x, rect.y, rect.width, rect.height, el, buff );
        writeEndMarker( buff );
        return retV;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Graphics2D createGraphics() {
        return graphics.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutGenericElement( Element el ) {
        BinaryWriter buff = beanBuffer;
        if( el.evaluateToolTipsText( this ) != null ) {
            writeElementBox( el.x, el.y, el.width, el.height, el, buff );
            writeEndMarker( buff );
        }
        int retval = el.y + el.height;
        // Any failure while drawing the chart is reported as the engine error message and does not
        // stop rendering. If the border step fails, the return value stays at the element bottom.
        try {
            retval = layoutElementWithBorders( el.x, el.y, el.width, el.height, el, beanBuffer );
            ( (Chart2)el ).draw( createGraphics() );
        } catch( Throwable e ) {
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
        onElementWithBuffer( el.x, el.y, el.width, el.height, el, buff );
        writeEndMarker( buff );
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setSubreportOffset( ReportRenderer sub, Subreport subel ) {
        super.setSubreportOffset( sub, subel );
        // Colors and the style index are written ahead for bordered subreports only.
        if( BorderUtil.hasBorder( subel ) ) {
            // An element has fore color and back color.
            // First set the the colors that are used.
            writeFillColor( BorderUtil.getForeColor( subel ), beanBuffer );
            writeLineColor( BorderUtil.getBackColor( subel ), beanBuffer );
            writeFontIndex( registerElementStyle( subel ), beanBuffer );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawSubreportPage( ReportRenderer sub, Subreport subel, int drawBorderHeight, boolean writeLink, byte[] pageData )
            throws ReportException {
        BinaryWriter buff = beanBuffer;
        layoutElementWithBorders( subel.x, subel.y, subel.width, drawBorderHeight, subel, buff );
        if( subel.onDemand ) {
            // An on-demand subreport gets a box 30 higher than its border and a link record of
            // type 0 that carries the tab label. The label comes from the label field, or from the
            // subreport title when the field is missing or fails.
            writeElementBox( subel.x, subel.y, subel.width, drawBorderHeight + 30, subel, buff );
            addOnDemandSubreport( getSubreportId( subel ), subel.height );
            writeEndMarker( buff );
            String tabLabel = null;
            if( subel.onDemandTabLabelField != null ) {
                try {
                    tabLabel = (String)subel.onDemandTabLabelField.evaluate( (Field)null, (Object)null );
                } catch( Exception e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
            if( tabLabel == null ) {
                tabLabel = sub.getSummaryInfo().getReportTitle();
            }
            writeLinkRecord( subel.x, subel.y, subel.width, drawBorderHeight, (byte)0, subel.hyperlinkUrl, tabLabel, buff );
        } else {
            if( subel.evaluateToolTipsText( this ) != null ) {
                writeElementBox( subel.x, subel.y, subel.width, drawBorderHeight, subel, buff );
                writeEndMarker( buff );
            }
            //pageData contains all data of the subreport
            if( pageData != null ) {
                buff.write( pageData );
                // Due to copied graphics state from child
                // page we have to restore our state to actual rendererstate
                ( (JavaFormatContext)sub ).currentState.copyTo( currentState );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutDatabasePicture( DatabasePicture el ) throws ReportException {
        BinaryWriter writer = beanBuffer;

        Object dval = null;
        try {
            // A failing read is treated like an empty value.
            dval = getDataCursor().getValue( false, el.field );
        } catch( ReportException e ) {
        }
        BlobImage decodedImage = ImageFactory.fromObject( dval );
        // Without a decodable value the method returns 0 without writing borders, box or end
        // marker.
        if( decodedImage == null ) {
            return 0;
        }

        // Create image
        Image image = decodedImage.getImage( el.getWidth() / 15, el.getHeight() / 15 );
        el.setDecodedImage( decodedImage );

        // create default
        if( image == null ) {
            String msg = LocalizedMessages.getMsg( "UnknownBlobData" );
            // An undecodable blob is replaced by a text image of the element size divided by 15.
            image = ImageFactory.createTextImage( msg, (int)( el.width / 15 ), (int)( el.height / 15 ) );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( msg );
            }
        }

        // layout it, all in twips
        Image croppedImage = image;
        croppedImage = ImageUtil.cropToElement( croppedImage, el );

        Rectangle rect = new Rectangle( el.x, el.y, el.width, el.height );
        Rectangle dlrect = computePictureBounds( el, croppedImage, rect );

        // intersect report area with layout area to eliminate paddings
        dlrect.setBounds( Math.max( dlrect.x, rect.x ), Math.max( dlrect.y, rect.y ), Math.min( dlrect.width, rect.width ),
                Math.min( dlrect.height, rect.height ) );

        croppedImage = clipImage( croppedImage, rect, dlrect );


        int retV = layoutElementWithBorders( rect.x, rect.y, rect.width, rect.height, el, writer );
        onElementWithBuffer( rect.x, rect.y, rect.width, rect.height, el, writer );
        if( rect.width >= 15 && rect.height >= 15 && croppedImage != null ) {
            // crop the image to the viewport if it must be aligned
            boolean alignImage = el.getScalingOption() != 0
                    && el.getScalingOption() != 6
                    && !ScalingAttributes.canGrowElement(
                    el );

            if( alignImage ) {
                croppedImage = ImageUtil.cropToViewport( croppedImage, (int)Math
                        .round( rect.width / el
                                .getWidthRenderingFactor() / 15.0 ), (int)Math
                        .round( rect.height / el.getHeightRenderingFactor() / 15.0 ),
                        ScalingAttributes.getHorizontalAlignment( el ), AlignAttributes.getVerticalAlignment( el ) );
            }
            if( decodedImage instanceof StandardImage && image == croppedImage ) {
                drawImageBytes( decodedImage.getBuffer(), dlrect.x, dlrect.y, dlrect.width, dlrect.height, el.getDrawMode() );
            } else {
                byte[] temp = encodeImage( croppedImage );
                if( temp != null ) {
                    drawImageBytes( temp, dlrect.x, dlrect.y, dlrect.width, dlrect.height, el.getDrawMode() );
                }
            }
        }
        writeEndMarker( writer );
        return retV;
    }

    /**
     * Encodes an image for the output.
     *
     * @param px The image.
     * @return the encoded image bytes.
     */
    private byte[] encodeImage( Image px ) {
        return PngEncoder.encode( px );
    }

    /**
     * write save rect function
     *
     * @param buff   the output buffer
     * @param x      position
     * @param y      position
     * @param width  size
     * @param height size
     */
    private final void writeSaveRect( BinaryWriter buff, int x, int y, int width, int height ) {
        buff.writeCompactInt( 35 );
        writeRect( buff, x, y, width, height );
    }

    /**
     * write a filled rectangle
     *
     * @param buff   the output buffer
     * @param x      position
     * @param y      position
     * @param width  size
     * @param height size
     */
    private final void writeRectangle( BinaryWriter buff, int x, int y, int width, int height ) {
        buff.writeCompactInt( 48 );
        writeRect( buff, x, y, width, height );
    }

    /**
     * write rect
     *
     * @param buff   the output buffer
     * @param x      position
     * @param y      position
     * @param width  size
     * @param height size
     */
    final void writeRect( BinaryWriter buff, int x, int y, int width, int height ) {
        int start = buff.size();
        buff.writeCompactInt( x );
        buff.writeCompactInt( y );
        buff.writeCompactInt( width );
        buff.writeCompactInt( height );
        buff.insertLength( start, buff.size() - start );
    }

    /**
     * Draw image (x, y, width and height in twips)
     *
     * @param buff   the bytes to write
     * @param x      position in twips
     * @param y      position in twips
     * @param width  size of the image area in twips
     * @param height size of the image area in twips
     * @param mode   The drawing mode.
     */
    private void drawImageBytes( byte[] buff, int x, int y, int width, int height, int mode ) {
        graphics.drawImageData( buff, x + getOffsetX(), y + getOffsetY(), width, height, mode );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RenderMark createRenderState() {
        return new Java2SavePoint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterSaveTransaction( RenderMark sp ) {
        // Only save points created by createRenderState carry the SaveState needed here. Any other
        // RenderMark is rejected.
        if( !( sp instanceof Java2SavePoint ) ) {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        captureState( ( (Java2SavePoint)sp ).state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void afterRestoreTransaction( RenderMark sp ) {
        if( !( sp instanceof Java2SavePoint ) ) {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        restoreState( ( (Java2SavePoint)sp ).state );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canRestore() {
        return true;
    }

    /**
     * A record is also written when a gradient paint is active. That way switching from a paint
     * back to a plain color always reaches the stream, even if the color value is unchanged.
     */
    private final void writeFillColor( int color, BinaryWriter buff ) {
        if( currentState.fillColor != color || currentState.fillPaint != null ) {
            writeColorRecord( buff, 17, color );
            currentState.fillColor = color;
            currentState.fillPaint = null;
        }
    }

    /**
     * A gradient paint is written through the recording graphics, so buff is used only when paint
     * is null. A paint equal to the current one writes nothing.
     */
    final void writeFillPaint( int color, GradientPaint paint, BinaryWriter buff ) {
        if( paint == null ) {
            writeFillColor( color, buff );
        } else {
            if( !paint.equals( currentState.fillPaint ) ) {
                graphics.writePaint( 20, paint );
                currentState.fillColor = color;
                currentState.fillPaint = paint;
            }
        }
    }

    private void writeLineColor( int color, BinaryWriter buff ) {
        if( currentState.lineColor != color ) {
            writeColorRecord( buff, 18, color );
            currentState.lineColor = color;
        }
    }

    final void writeLinePaint( int color, GradientPaint paint, BinaryWriter buff ) {
        if( paint == null ) {
            writeLineColor( color, buff );
        } else {
            if( !paint.equals( currentState.linePaint ) ) {
                graphics.writePaint( 21, paint );
                currentState.lineColor = color;
                currentState.linePaint = paint;
            }
        }
    }

    void writeBackgroundColor( int color, BinaryWriter buff ) {
        if( currentState.backgroundColor != color ) {
            writeIntOp( buff, 16, color );
            currentState.backgroundColor = color;
        }
    }

    void writeFontIndex( int idx, BinaryWriter buff ) {
        if( currentState.fontIndex != idx ) {
            writeIntOp( buff, 19, idx );
            currentState.fontIndex = idx;
        }
    }

    /**
     * Write graphics handle.
     *
     * @param h    The index.
     * @param buff The output buffer.
     */
    void writeGraphicsHandle( int h, BinaryWriter buff ) {
        // Negative handles are rejected. A handle that matches the current one writes nothing.
        if( h < 0 ) {
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( getGraphicsHandle() != h ) {
            writeIntOp( buff, 102, h );
            setGraphicsHandle( h );
        }
    }

    /**
     * Writes a color record with a fixed length of 4, since writeInt always writes four bytes. The
     * bytes are reordered from ARGB to ABGR and the alpha is inverted. For example 0xFF112233
     * becomes 0x00332211: alpha 0xFF turns into 0x00, and red 0x11 and blue 0x33 swap places. The
     * arithmetic shift of color >> 16 is harmless because only the low byte is kept.
     */
    private final void writeColorRecord( BinaryWriter buff, int type, int color ) {
        buff.writeCompactInt( type );
        // The length is written as a literal instead of through insertLength because the body is
        // always one four-byte int.
        buff.writeCompactInt( 4 );
        // ARGB to ABGR conversion, alpha inverted
        buff
                .writeInt( ( ~color & 0xFF000000 ) | ( ( color << 16 ) & 0x00FF0000 ) | ( color & 0x0000FF00 )
                        | ( ( color >> 16 ) & 0x000000FF ) );
    }

    /**
     * The parameter is written with an inserted length prefix. Readers therefore get the size
     * before the value.
     */
    private final void writeIntOp( BinaryWriter buff, int type, int parameter ) {
        buff.writeCompactInt( type );
        int size = buff.size();
        buff.writeCompactInt( parameter );
        buff.insertLength( size, buff.size() - size );
    }

    /**
     * Write an error to the stream.
     *
     * @param ex    The thrown exception
     * @param props The properties to read env information.
     * @return The error stream.
     */
    public static final byte[] buildErrorReport( Throwable ex, Properties props ) {
        // Prompt requests are answered with a prompt record instead of an error record. That
        // record has no version header.
        if( ex instanceof PromptRequestWarning ) {
            return buildPromptReport( (PromptRequestWarning)ex, props );
        }

        BinaryWriter writer = new BinaryWriter();
        writeSignature( writer );
        writeVersionHeader( writer );

        writer.writeCompactInt( 1 );
        int startPos = writer.size();

        // A ReportException writes its error code and message. Any other exception writes code 0.
        // Its message is prefixed with the simple class name when it is null or shorter than 20
        // characters, so a NullPointerException without a message is written as
        // "NullPointerException".
        if( ex instanceof ReportException ) {
            ReportException re = (ReportException)ex;
            writer.writeInt( re.getErrorCode() );
            writer.writeString(re.msg);
        } else {
            writer.writeInt( 0 );
            String msg = ex.getMessage();
            if( msg == null || msg.length() < 20 ) {
                String exName = ex.getClass().getName();
                exName = exName.substring( exName.lastIndexOf( '.' ) + 1 );
                msg = msg != null ? exName + ": " + msg : exName;
            }
            writer.writeString(msg);
        }

        // Send format that was requested by method parameter or property parameter
        String format = props.getProperty( "export_fmt", props.getProperty( "init", "" ) );
        writer.writeString(format);
        writer.writeString(Engine.getVersion());

        // java version information
        String javaData;
        // Reading system properties can throw a SecurityException. In that case an empty string is
        // written instead.
        try {
            javaData = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                    + System.getProperty( "java.vendor" );
        } catch( Throwable e ) {
            javaData = "";
        }
        writer.writeString(javaData);

        // OS information
        String osData;
        try {
            osData = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
        } catch( Throwable e ) {
            osData = "";
        }
        writer.writeString(osData);

        // Send the cache type to viewer for error reporting.
        Cache cache = Cache.getCache();
        // -1 is written when no cache exists.
        writer.writeCompactInt( ( cache != null ) ? cache.getType() : -1 );

        // Send the stacktrace
        StringWriter sw = new StringWriter();
        ex.printStackTrace( new PrintWriter( sw ) );
        writer.writeString(sw.toString());

        writer.insertLength( startPos, writer.size() - startPos );
        writeChecksum( writer );
        return writer.toByteArray();
    }

    private static final byte[] buildPromptReport( PromptRequestWarning prw, Properties props ) {
        BinaryWriter writer = new BinaryWriter();
        writeSignature( writer );
        writer.writeCompactInt( 80 );
        int start = writer.size();
        Prompt[] pa = prw.prompts;
        writer.writeCompactInt( pa.length );
        for( int i = 0; i < pa.length; i++ ) {
            Prompt prompt = pa[i];
            // An unused prompt is written only as flag 0, with no further fields. Readers must
            // check the flag before reading any fields.
            if( prompt.notUsed ) {
                writer.writeCompactInt( 0 );
            } else {
                writer.writeCompactInt( 1 );
                writer.writeString(prompt.getName());
                writer.writeString(prompt.getSubreportName());
                writer.writeString(prompt.promptText);
                writeStringArray( writer, prompt.defaultValues );
                writeStringArray( writer, prompt.descs );
                writer.writeCompactInt( prompt.valueTypeNewProt );
                writer.writeCompactInt( prompt.discrete ? 1 : 0 );
                writer.writeCompactInt( prompt.range ? 1 : 0 );
                writer.writeCompactInt( prompt.multi ? 1 : 0 );
                writer.writeCompactInt( prompt.isEditable ? 1 : 0 );
                writer.writeCompactInt( prompt.onlyDescs ? 1 : 0 );
                writer.writeCompactInt( prompt.informixPrompt ? 1 : 0 );
                writer.writeString(prompt.editMask);
                writer.writeString(prompt.minValue);
                writer.writeString(prompt.maxValue);
                writer.writeString(prompt.getCascadingParent());
                writer.writeString(prompt.getDisplayName());
            }
        }
        writer.insertLength( start, writer.size() - start );
        writeChecksum( writer );
        return writer.toByteArray();
    }

    /**
     * Writes the count followed by the strings. s must not be null.
     */
    private static final void writeStringArray( BinaryWriter writer, String[] s ) {
        writer.writeCompactInt( s.length );
        for( int i = 0; i < s.length; i++ ) {
            writer.writeString(s[i]);
        }
    }

    /**
     * Records only buffer sizes, not contents. restoreState can therefore undo later appends, but
     * nothing that was written before the capture.
     */
    final void captureState( SaveState s ) {
        s.bodyOffset = beanBuffer.size();
        s.sectionOffset = sectionBuffer.size();
        s.deferredOffset = deferredBuffer.size();
        currentState.copyTo( s.state );
        deferredState.copyTo( s.deferredState );
    }

    /**
     * Truncates all three buffers to the sizes captured earlier, which drops every record written
     * since then. The cached graphics states are restored with them so the change checks in
     * writeFillColor, writeLineColor and writeFontIndex agree with what the truncated stream
     * actually contains.
     */
    void restoreState( SaveState s ) {
        beanBuffer.setLength( s.bodyOffset );
        sectionBuffer.setLength( s.sectionOffset );
        deferredBuffer.setLength( s.deferredOffset );
        s.state.copyTo( currentState );
        s.deferredState.copyTo( deferredState );
    }

    //////////////////////////////////////////////////////////////////////////
    // Down here are all the inner classes and methods to manage the
    // state of the writer.
    //////////////////////////////////////////////////////////////////////////

    /**
     * The state of the graphics context.
     */
    private static class GraphicsState {

        /**
         * The background color.
         */
        int backgroundColor;

        /**
         * The fill color.
         */
        int fillColor;

        /**
         * The fill paint.
         */
        Paint fillPaint;

        /**
         * The line color.
         */
        int lineColor;

        /**
         * The line paint.
         */
        Paint linePaint;

        /**
         * The current font index.
         */
        int fontIndex;

        /**
         * Copy graphics state to another object.
         *
         * @param target The target.
         */
        void copyTo( GraphicsState target ) {
            target.backgroundColor = backgroundColor;
            target.fillColor = fillColor;
            target.fillPaint = fillPaint;
            target.lineColor = lineColor;
            target.linePaint = linePaint;
            target.fontIndex = fontIndex;
        }

        /**
         * Reset all values.
         */
        void reset() {
            // All values except fillColor start at 0xFFFFFFFF (-1). Right after a reset, a line
            // color, background value or font index of -1 is therefore not written, and neither is
            // a fill color of 0.
            backgroundColor = 0xFFFFFFFF;
            fillColor = 0x00000000;
            fillPaint = null;
            lineColor = 0xFFFFFFFF;
            linePaint = null;
            fontIndex = 0xFFFFFFFF;
        }
    }

    /**
     * Saved buffer sizes and graphics states.
     */
    private final class SaveState {

        /**
         * Size of the body buffer when state was saved.
         */
        int bodyOffset;

        /**
         * Size of the section buffer when state was saved.
         */
        int sectionOffset;

        /**
         * Size of the deferred buffer when state was saved.
         */
        int deferredOffset;

        /**
         * The current state.
         */
        GraphicsState state = new GraphicsState();

        /**
         * The current deferred state.
         */
        GraphicsState deferredState = new GraphicsState();
    }

    /**
     * A save point for {@link com.inet.report.JavaFormatContext}.
     */
    private final class Java2SavePoint extends RenderMark {

        private final SaveState state = new SaveState();
    }

    private void initFontCompression() {
        compressFonts = "true".equals( EngineUtils.configuration.get( "compress.font.viewer", "false" ) );
    }

    void setGraphicsHandle( int graphicsHandle ) {
        this.graphicsHandle = graphicsHandle;
    }

    int getGraphicsHandle() {
        return graphicsHandle;
    }

    void setSavedGraphicsHandle( int savedGraphicsHandle ) {
        this.savedGraphicsHandle = savedGraphicsHandle;
    }

    int getSavedGraphicsHandle() {
        return savedGraphicsHandle;
    }

    /**
     * Font ids are 1-based in insertion order, so the first font gets id 1. The glyph count of an
     * entry only grows. A larger count rebuilds the blob and inserts it at position id - 1,
     * matching the 1-based id, while an equal or smaller count changes nothing.
     */
    private FontRef getOrAddEmbeddedFont( TrueTypeFontSubsetter font, String fontName, int unicodeCount ) throws IOException {
        FontRef ref = (FontRef)embeddedFonts.get( fontName );
        if( ref == null ) {
            // Ids derive from the map size. Entries must therefore never be removed, or a new font
            // could get the id of an existing one.
            int fontId = embeddedFonts.size() + 1;
            ref = new FontRef( font, fontId, unicodeCount );
            embeddedFonts.put( fontName, ref );
            appendPage( buildFontBlob( ref ) );
        } else if( ref.glyphCount < unicodeCount ) {
            ref.glyphCount = unicodeCount;
            // replace the font blob with the higher glyph count
            insertPage( buildFontBlob( ref ), ref.id - 1 );
        }
        return ref;
    }

    private LayoutFont unwrapFont( FontStyleKey key ) {
        LayoutFont base = key.getFont();
        LayoutFont result;
        if( base instanceof ScaledWrapperFont ) {
            result = ( (ScaledWrapperFont)base ).getBase();
        } else {
            result = base;
        }
        return result;
    }

    private int drawTextRun( String text, int x, int y, int halign, int boxWidth, int rotation, int textColor, int textMode,
                             FontStyleKey key ) {
        int textWidth = key.getFont().stringWidth( text );
        int showWidth = boxWidth;
        // handle underline
        if( halign == 4 ) {
            showWidth = textWidth;
            // thickness, offset or direction changes will update the values for drawing
            boolean hasStyle = false;
            if( key.isUnderline() ) {
                hasStyle = true;
                updateUnderline( x, y, rotation, key, showWidth, textMode );
            } else {
                flushUnderline();
            }
            if( key.isStrikethrough() ) {
                hasStyle = true;
                updateStrike( x, y, rotation, key, showWidth, textMode );
            } else {
                flushStrike();
            }
            // Bits 4 and 8 are cleared from the key that is registered and written. The lines of
            // this run are emitted as rectangles by flushUnderline and flushStrike.
            if( hasStyle ) {
                key = new FontStyleKey(
                        key.getFont(), key.getColor(),
                        key.getStyle() & ~4 & ~8 );
            }
        } else {
            // for other alignments every text part is drawn on its own
            flushUnderline();
            flushStrike();
            showWidth = boxWidth;
        }
        // check if a special font is needed
        if( key.getFont().isComplex() ) {
            text = toSymbolFontText( text );
        }
        writeTextRecord( text, x, y, (byte)halign, (short)rotation, (short)(
                registerFontStyle( key ) ), textColor, showWidth, boxWidth, textMode, beanBuffer );
        return textWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExportOnly() {
        return true;
    }
}
