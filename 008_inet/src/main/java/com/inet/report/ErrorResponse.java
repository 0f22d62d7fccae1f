/*
 * Serializes laid-out report pages into a binary command stream in which each block is a marker
 * value followed by content whose length is back-patched. Layout callbacks from the base report
 * engine append commands to auxBuffer, section frames go to headerBuffer, and lines and shapes
 * drawn from the header go to pageBuffer. At the top level, finishPage assembles the signature,
 * version block, report and page information, font table, style table, the three buffers and an
 * Adler-32 checksum, then hands the result to sendPage. Nested renderers share the parent's font
 * and style lists, and only the top level writes those tables. A GraphicsContext remembers the
 * colors, stroke and mode last written so only changes are emitted, and Context snapshots of
 * buffer sizes and states let sections and save points be rolled back.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.encode.ImageStream;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletShape;
import com.inet.report.layout.DynamicFont;
import com.inet.report.layout.EmbeddedFont;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.ImageBox;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LevelMarker;
import com.inet.report.layout.PoolFont;
import com.inet.report.layout.SoftInternTable;
import com.inet.report.layout.SpacedFont;
import com.inet.report.layout.TextChunk;
import com.inet.report.permissions.PermissionException;
import com.inet.report.pool.TrueTypeSubset;
import com.inet.report.util.FontUtils;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PdfBuffer;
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
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * Renders report pages into the binary stream format of the viewer.
 */
public class ErrorResponse extends CrossTab implements ViewerTokenConstants {

    /**
     * Used by createChild to build a nested renderer from this one. It only passes the base to the
     * superclass constructor; unlike the public constructor, it does not call initialize.
     */
    private ErrorResponse( ErrorResponse base ) {
        super( base );
    }

    /**
     * Creates a top-level renderer; the engine is set before initialize runs.
     */
    public ErrorResponse( Engine engine ) {
        setEngine( engine );
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Report createChild() {
        // The child gets this renderer's render engine. When its nestLevel is above zero, its
        // collectSections links it to this renderer's shared font and style lists.
        ErrorResponse result = new ErrorResponse( this );
        result.setEngine( getRenderEngine() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object evaluateElement( Element e, PageTotal pt ) {
        // Registers the element's border style in elementStyles and discards the index. It then
        // registers each font the element uses in textRuns, so both tables have entries for this
        // element; no command is written and null is returned.
        getColumnLevelCount( e );
        if( e.type == 36 ) {
            FieldElement fe = (FieldElement)e;
            // Metrics are created with an empty device string. setListLayout dedupes by font name,
            // style and size, so a second field with the same font but another color reuses the
            // first entry.
            FontMetricsBase font = createTextLayout( fe.evalFontName( this ), fe.evalFontStyle( this ), fe.evalFontSize( this ), "" );
            setListLayout( new FontKey( font, fe.evalFontColor( this ), fe.evalFontStyle( this ) ) );
        } else if( e instanceof Text ) {
            Text tx = (Text)e;
            // Every font element of every paragraph is registered, in paragraph and element order.
            for( int j = 0; j < tx.paragraphs.length; j++ ) {
                Paragraph p = tx.paragraphs[j];
                for( int i = 0; i < p.elements.length; i++ ) {
                    AbstractFontElement afe = p.elements[i];
                    FontMetricsBase font = createTextLayout( afe.evalFontName( this ), afe.evalFontStyle( this ), afe.evalFontSize( this ), "" );
                    setListLayout( new FontKey( font, afe.evalFontColor( this ), afe.evalFontStyle( this ) ) );
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void collectSections() throws ReportException {
        // Every renderer, nested or not, gets its own formatter, command graphics, header and page
        // buffers, snapshot and two graphics states. Pending underline and strikeout start empty.
        placer = FieldFormatter.create( this );
        graphics = new CommandGraphics( this );
        headerBuffer = new PdfBuffer();
        pageBuffer = new PdfBuffer();
        savedState = new Context();
        graphicsState = new GraphicsContext();
        altGraphicsState = new GraphicsContext();
        resetLine();
        resetBar();

        // Only the top-level renderer creates the font list, style list, index map and font
        // caches. Nested renderers take the parent's instances, so the font and style numbers they
        // write refer to the tables that the top level emits in finishPage.
        if( nestLevel == 0 ) {
            creationTime = getCreationDate().getTime();
            textRuns = new ArrayList();
            elementStyles = new ArrayList();
            runIndexByKey = new HashMap();
            resourceCache = new SoftInternTable();
            resourceTable = new Hashtable();
            // beginPage reads the font compression setting. It is called only here, so a nested
            // renderer keeps compressFonts at its initial false.
            beginPage();
        } else {
            ErrorResponse parent = (ErrorResponse)getParent();
            elementStyles = parent.elementStyles;
            runIndexByKey = parent.runIndexByKey;
            textRuns = parent.textRuns;
            resourceCache = parent.resourceCache;
            resourceTable = parent.resourceTable;
        }
    }

    /** Start X of the pending underline. */
    private transient int lineStartX = -1;

    /** Start Y of the pending underline. */
    private transient int lineStartY = -1;

    /** End X of the pending underline. */
    private transient int lineEndX = -1;

    /** End Y of the pending underline. */
    private transient int lineEndY = -1;

    /** Thickness of the pending underline. */
    private transient int lineHeight = -1;

    /** Distance of the pending underline from the text position. */
    private transient int lineWidth = -1;

    /** Color of the pending underline. */
    private transient int lineBaseline = -1;

    /** Resets the start and size values of the pending underline. */
    private void resetLine() {
        // A lineStartY of -1 tells initRenderers that no underline is pending, and a lineStartX of
        // -1 makes the next startLine take fresh start values. lineWidth and lineHeight of -1 let
        // the Math.max calls in startLine adopt the first run's values.
        lineWidth = -1;
        lineHeight = -1;
        lineEndX = -1;
        lineStartY = -1;
        lineStartX = -1;
    }

    /** Start X of the pending strikeout. */
    private transient int barStartX = -1;

    /** Start Y of the pending strikeout. */
    private transient int barStartY = -1;

    /** End X of the pending strikeout. */
    private transient int barEndX = -1;

    /** End Y of the pending strikeout. */
    private transient int barEndY = -1;

    /** Thickness of the pending strikeout. */
    private transient int barHeight = -1;

    /** Distance of the pending strikeout from the text position. */
    private transient int barWidth = -1;

    /** Color of the pending strikeout. */
    private transient int barBaseline = -1;

    /** Resets the start and size values of the pending strikeout. */
    private void resetBar() {
        // A barStartX of -1 makes placeBarRun take fresh start values, and a barStartY of -1 tells
        // applyTranslations that no strikeout is pending.
        barWidth = -1;
        barHeight = -1;
        barStartY = -1;
        barStartX = -1;
        barEndX = -1;
    }

    /** Ensures that the table of embedded fonts exists at the top level renderer. */
    private void ensureEmbeddedFonts() throws ReportException {
        // Only a top-level renderer ever assigns the map. A nested renderer delegates up the
        // parent chain and leaves its own field null.
        if( embeddedFonts != null ) {
            return;
        }
        if( nestLevel == 0 ) {
            embeddedFonts = new HashMap();
        } else {
            ( (ErrorResponse)getParent() ).ensureEmbeddedFonts();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void finishPage( boolean lastPage ) throws ReportException {
        // A nonempty header buffer ends with a back-color command of -1, the same back color that
        // GraphicsContext.reset uses.
        if( headerBuffer.size() > 0 ) {
            writeColorRgb( headerBuffer, 18, -1 );
        }
        if( pageBuffer.size() > 0 ) {
            // The page buffer ends by writing back the colors captured in onPageBegin. The mode is
            // written back only when the page buffer's state changed it and a mode had been
            // captured (lastMode not -1).
            writeColorRgb( pageBuffer, 18, lastBackColor );
            writeColorRgb( pageBuffer, 17, lastForeColor );
            if( altGraphicsState.mode != lastMode && lastMode != -1 ) {
                writeSizedOp( pageBuffer, 19, lastMode );
            }
        }
        // Only the top-level renderer frames the page. It writes the signature, version block,
        // report block on the first page, page layout block, font table, style table, the header,
        // page and body buffers, and a checksum, all into outputBuffer.
        if( nestLevel == 0 ) {
            PdfBuffer out = outputBuffer;
            writeSignature( out );
            writeHeader( out );
            if( pageOffset == 1 ) {
                // report information, written with the first page only
                out.writeValue( 5 );
                int start = out.size();
                int flags = 0;
                // Each viewer capability sets one bit: form print 1, printing 2, clipboard 4,
                // export 8, group tree 0x10 (only when a tree exists), width scaling 0x20, and
                // paper format 256 sets 0x40. For example, printing plus export gives flags 10.
                if( controlList.isFormPrint() ) {
                    flags |= 1;
                }
                if( controlList.isPrintingEnabled() ) {
                    flags |= 2;
                }
                if( controlList.isClipboardEnabled() ) {
                    flags |= 4;
                }
                if( controlList.isExportEnabled() ) {
                    flags |= 8;
                }
                if( controlList.isGroupTreeVisible() && hasGroupTree() ) {
                    flags |= 0x10;
                }
                if( ReportConfig.isWidthScalingEnabled() ) {
                    flags |= 0x20;
                }
                if( controlList.getPaperFormat() == 256 ) {
                    flags |= 0x40;
                }
                out.writeValue( flags );
                String[] enabledFormats = controlList.getEnabledFormats();
                // A null format list is written as count 0, the same bytes writeStrings writes for
                // an empty array; writeStrings itself would fail on null.
                if( enabledFormats == null ) {
                    out.writeValue( 0 );
                } else {
                    writeStrings( out, enabledFormats );
                }
                out.writeString( summaryInfo.getReportTitle() );
                // The report name is cut from the location path by removing the extension and then
                // the directories. For example, /reports/sales.rpt becomes /reports/sales and then
                // sales. A dot or slash at index 0 is not treated as a separator, so .rpt stays
                // .rpt.
                String path = reportLocation.getPath();
                int lastIndexOf = path.lastIndexOf( '.' );
                if( lastIndexOf > 0 ) {
                    path = path.substring( 0, lastIndexOf );
                }
                int lastSlash = path.lastIndexOf( '/' );
                if( lastSlash > 0 ) {
                    path = path.substring( lastSlash + 1 );
                }
                out.writeString( path );
                // Back-fills the length of the block content written since start; every block in
                // this stream uses the same framing.
                out.patchLength( start, out.size() - start );
            }
            // page layout
            out.writeValue( 6 );
            int start = out.size();
            out.writeValue( pageOffset );
            // Printable width and height are paper size minus both margins. For example, paper
            // width 12240 with left and right margins of 1440 gives 9360.
            out.writeValue( controlList.getPaperWidth() - controlList.getMarginLeft() - controlList.getMarginRight() );
            out.writeValue( controlList.getPaperHeight() - controlList.getMarginTop() - controlList.getMarginBottom() );
            out.writeValue( controlList.getMarginLeft() );
            out.writeValue( controlList.getMarginRight() );
            out.writeValue( controlList.getMarginTop() );
            out.writeValue( controlList.getMarginBottom() );
            out.writeValue( controlList.getPaperOrient() );
            out.writeLong( creationTime );
            out.patchLength( start, out.size() - start );
            // The font and style tables are written after the page's commands were generated. They
            // therefore list every font and style number those commands use, including numbers
            // added by nested renderers that share the lists.
            writeFontTable( outputBuffer );
            writeStyleTable( outputBuffer );
            headerBuffer.writeTo( outputBuffer );
            pageBuffer.writeTo( outputBuffer );
            auxBuffer.writeTo( outputBuffer );
            writeChecksum( outputBuffer );
        } else {
            headerBuffer.writeTo( outputBuffer );
            pageBuffer.writeTo( outputBuffer );
            auxBuffer.writeTo( outputBuffer );
        }
        // Header and page buffers are emptied for the next page; auxBuffer is not reset here.
        headerBuffer.setSize( 0 );
        pageBuffer.setSize( 0 );
        sendPage( outputBuffer, currentY );
    }

    /**
     * Writes the version block with the engine version and the format version.
     */
    private static void writeHeader( PdfBuffer buffer ) {
        // Block 0 carries the engine version and the fixed format string 2.1; encodeError writes
        // the same block.
        buffer.writeValue( 0 );
        int start = buffer.size();
        buffer.writeString( Engine.getVersion() );
        buffer.writeString( "2.1" );
        buffer.patchLength( start, buffer.size() - start );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishRun() throws PermissionException {
        // Runs over the pending page totals with the cache flag set. A change of marker closes the
        // previous style block with a checksum and trailer and then opens the next one. advanceRow
        // runs first, so grown font subsets are re-sent before the block closes.
        printUnembeddedFonts();

        // is there anything to render?
        if( getPendingElements() == null ) {
            return;
        }

        setCacheFlag( true );
        // The page number relative to pageBase is passed to every element's render call.
        int basePageOffset = pageOffset - pageBase;
        int len = getPendingElements().size();
        // Starting at -1 makes the first writeTrailer write nothing (negative style), so the first
        // marker only opens a block.
        int style = -1;
        try {
            for( int i = 0; i < len; i++ ) {
                PageTotal pe = (PageTotal)getPendingElements().elementAt( i );
                if( pe.content != null ) {
                    if( pe.marker != style ) {
                        advanceRow();
                        writeTrailer( auxBuffer, style );
                        style = pe.marker;
                        writeMarker( auxBuffer, style );
                    }
                    // The state is set to -1 for mode, line width and fore color, and to 0 for
                    // back color. The following writes of fore 0 and back -1 therefore both emit
                    // commands, so each rendered element begins from a known color state in the
                    // buffer.
                    graphicsState.mode = -1;
                    graphicsState.lineWidth = -1;
                    graphicsState.foreColor = -1;
                    graphicsState.backColor = 0;
                    writeForeColor( 0, auxBuffer );
                    writeBackColor( -1, auxBuffer );
                    pe.render( basePageOffset );
                }
            }
            advanceRow();
            writeTrailer( auxBuffer, style );
        } catch( ArrayIndexOutOfBoundsException aioobe ) {
            // stops rendering the pending elements
        }
        // Reached both after a normal loop and after the index error; in the error case the final
        // advanceRow and trailer are not written.
        setCacheFlag( false );
    }

    /**
     * {@inheritDoc}
    **/
    @Override
    void saveBreakState( Section sect, int rowNumber ) {
        // After the base class saves its break state, buffer sizes and graphics states are
        // recorded in savedState, so processSection can roll the buffers back to this point.
        super.saveBreakState( sect, rowNumber );
        saveContext( savedState );
    }

    /**
     * {@inheritDoc}
    **/
    @Override
    void processSection( Section section, boolean pageOnly ) throws ReportException {
        // After base processing, buffers and graphics states return to savedState. This drops
        // every command written since the last saveBreakState or markSectionEnd.
        super.processSection( section, pageOnly );
        restoreContext( savedState );
    }

    /**
     * {@inheritDoc}
    **/
    @Override
    void markSectionEnd( Section sect ) {
        // Moving the snapshot to the end of the section keeps that section's commands when
        // processSection later restores savedState.
        super.markSectionEnd( sect );
        saveContext( savedState );
    }

    /**
     * Writes a style marker at the current position in <b>buffer</b>.
     */
    private void writeMarker( PdfBuffer buffer, int style ) {
        // Writes the bytes from getMarkerBytes and then cuts the last 4 bytes off again, so only
        // the leading part remains in the buffer.
        buffer.prepare();
        buffer.write( getMarkerBytes( style ) );
        buffer.setSize( buffer.size() - 4 );
    }

    /**
     * Writes the checksum and the trailer of a style block into <b>buffer</b>;
     * a negative style writes nothing.
     */
    private void writeTrailer( PdfBuffer buffer, int style ) {
        // The checksum comes before the style trailer; a negative style, as at the start of
        // finishRun, writes neither.
        if( style >= 0 ) {
            writeChecksum( buffer );
            writeStyleTrailer( style, buffer );
        }
    }

    /**
     * Font table entries as FontKey objects. The list index is the font number written into text
     * runs and is looked up through runIndexByKey; the list is shared with nested renderers.
     */
    transient private ArrayList textRuns;

    /**
     * Embeds the subsets of the dynamic fonts used so far, if fonts are already embedded.
     */
    private void advanceRow() {
        // Runs only after writeFontTable has created the embedded font map; on a nested renderer
        // the field stays null and nothing happens. Every dynamic font in the table is passed to
        // embedFont with its current glyph count, which sends a stream only when the subset is new
        // or grew. The name key is the font name plus numeric style, matching writeFontTable.
        if( embeddedFonts != null && embeddedFonts.size() > 0 ) {
            for( int i = 0; i < textRuns.size(); i++ ) {
                FontKey key = (FontKey)textRuns.get( i );
                FontMetricsBase font = unwrapFont( key );
                if( font instanceof DynamicFont ) {
                    try {
                        String name = font.getFontName() + key.getStyle();
                        TrueTypeSubset subset = ( (DynamicFont)font ).getSubset();
                        embedFont( subset, name, subset.getGlyphCount() );
                    } catch( Throwable t ) {
                        BaseUtils.logError( "problem while creating embedded font '" + font.getFontName()
                                                             + "':" );
                        BaseUtils.logException( t );
                    }
                }
            }
        }
    }

    /**
     * Writes the signature that identifies the contents and format of the stream.
     */
    public static void writeSignature( PdfBuffer buffer ) {
        // Every page, font stream, error response and prompt response in this class begins with
        // this signature.
        buffer.write( SIGNATURE );
        buffer.markStart();
    }

    /** Writes the Adler-32 checksum. */
    public static void writeChecksum( PdfBuffer buffer ) {
        // Room for the 4 checksum bytes is reserved first. The Adler-32 value covers every byte
        // from index 0 to the current size, signature included, and is appended as an int. The
        // cast to int loses nothing, because Adler-32 values fit in 32 bits.
        buffer.reserve( buffer.size() + 4, 4 );
        Adler32 chk = new Adler32();
        chk.update(buffer.getBuffer(), 0, buffer.size() );
        int ck = (int)chk.getValue();

        buffer.writeInt( ck );
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("Sending checksum: "+ck + " for bytes:" +buffer.size() );
        }
    }

    /** Transient graphics state. */
    private transient GraphicsContext graphicsState;

    /** Graphics state of the page buffer. */
    private transient GraphicsContext altGraphicsState;

    /** Fore color at the begin of the page. */
    private transient int lastForeColor;

    /** Back color at the begin of the page. */
    private transient int lastBackColor;

    /** Mode at the begin of the page. */
    private transient int lastMode;

    /**
     * {@inheritDoc}
     */
    @Override
    void onPageBegin() {
        // A top-level page starts from reset states. A nested renderer copies the parent's current
        // state into both its body and header-line states, so it emits only commands that differ
        // from what the parent's stream already set.
        if( nestLevel == 0 ) {
            graphicsState.reset();
            altGraphicsState.reset();
        } else {
            ErrorResponse parent = (ErrorResponse)getParent();
            parent.graphicsState.copyTo( graphicsState );
            graphicsState.copyTo( altGraphicsState );
        }
        // These starting values are written back at the end of the page buffer in finishPage.
        lastForeColor = graphicsState.foreColor;
        lastBackColor = graphicsState.backColor;
        lastMode = graphicsState.mode;
        super.onPageBegin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void layoutSection( Section sect, final int x, final int y ) {
        // Sections with ident -1 write nothing. Otherwise the ident goes into a back-color command
        // in the header buffer, followed by an open box at the section's position plus offsets and
        // margins, with width x and height y.
        int ident = sect.getSectionIdent( this );
        if( ident == -1 ) {
            return;
        }
        PdfBuffer o = headerBuffer;
        writeColorRgb( o, 18, ident );
        writeOpenBox( o, sect.x + offsetX + controlList.getMarginLeft(), sect.y + offsetY + controlList.getMarginTop(), x, y );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void measureSection( Section sect, final int dy ) {
    }

    /** Dynamic fonts that have already been embedded. */
    transient private HashMap embeddedFonts;

    /** Cache of soft-referenced objects to avoid double allocations. */
    transient private SoftInternTable resourceCache;

    /**
     * Table of font resources that is passed to the font lookup.
     */
    transient private Hashtable resourceTable;

    /**
     * Writes the "Font Table" section into <b>buffer</b> for viewer.
     */
    private void writeFontTable( PdfBuffer buffer ) {
        // Block 10 holds one entry (marker 13) per textRuns element, in index order, so an entry's
        // position equals the font number that text runs use. For a dynamic font with glyphs, the
        // entry carries the embedded font id as start offset and the glyph count as length; for
        // any other font both are 0.
        int within, start;
        buffer.writeValue( 10 );
        start = buffer.size();
        for( int i = 0; i < textRuns.size(); i++ ) {
            FontKey key = (FontKey)textRuns.get( i );
            int startOffset = 0;
            int length = 0;
            int flags = key.getStyle();
            FontMetricsBase font = unwrapFont( key );
            if( font instanceof DynamicFont ) {
                try {
                    ensureEmbeddedFonts();

                    String name = font.getFontName() + flags;
                    TrueTypeSubset subset = ( (DynamicFont)font ).getSubset();
                    length = subset.getGlyphCount();
                    if( length > 0 ) {
                        startOffset = embedFont( subset, name, length ).id;
                        // Styles the dynamic font only emulated are removed from the flags once
                        // the real subset is embedded. For example, flags 3 with emulated style 2
                        // become 1.
                        flags &= ~( (DynamicFont)font ).getEmulatedStyle();
                    }
                } catch( Throwable t ) {
                    BaseUtils.logError( "problem while creating embedded font '" + font.getFontName()
                                                         + "':" );
                    BaseUtils.logException( t );
                    // After a failure the entry is still written, with offset and length 0, so the
                    // table stays aligned with the font numbers.
                    startOffset = 0;
                    length = 0;
                }
            }
            buffer.writeValue( 13 );
            within = buffer.size();
            buffer.writeString( font.getFontName() );
            buffer.writeValue( flags );
            buffer.writeValue( font.getSize() );
            buffer.writeValue( startOffset );
            buffer.writeValue( length );
            buffer.patchLength( within, buffer.size() - within );
        }
        buffer.patchLength( start, buffer.size() - start );
    }

    /** If true, fonts are sent compressed. */
    transient private boolean compressFonts = false;

    /**
     * Creates the buffer that transfers an embedded font subset to the viewer.
     *
     * @param f
     *            the embedded font.
     * @return a pdf buffer with the embedded font stream.
     */
    private PdfBuffer createFontStream( EmbeddedFont f ) throws IOException {
        // Capacity is estimated at 500 bytes per glyph. The stream is standalone: it has its own
        // signature, blocks 52, 53 and 54, and its own checksum.
        PdfBuffer buffer = new PdfBuffer( f.glyphCount * 500 );

        writeSignature( buffer );
        buffer.writeValue( 52 );  // id
        int within = buffer.size();
        buffer.writeValue( f.id );
        buffer.patchLength( within, buffer.size() - within );

        buffer.writeValue( 53 );  // count
        within = buffer.size();
        buffer.writeValue( f.glyphCount );
        buffer.patchLength( within, buffer.size() - within );

        buffer.writeValue( 54 );  // font data
        within = buffer.size();

        buffer.writeBoolean( compressFonts );

        // The flag written just before the data records which form toBytes produced, followed by
        // the byte count and the bytes.
        byte data[] = f.subset.toBytes( compressFonts );
        buffer.writeValue( data.length );
        buffer.write( data );

        buffer.patchLength( within, buffer.size() - within );

        writeChecksum( buffer );
        return buffer;
    }

    /**
     * Border style arrays of 8 ints each. The list index is the style number that writeMode writes
     * and writeElementGraphics reads back; the list is shared with nested renderers.
     */
    transient private ArrayList elementStyles;

    /**
     * Maps keys of the form name + style + space + size, such as Arial1 12, to textRuns indices;
     * getFontIndex and setListLayout both build keys this way.
     */
    transient private HashMap runIndexByKey;

    /**
     * Writes the style table used by the elements into <b>buffer</b>.
     */
    private void writeStyleTable( PdfBuffer buffer ) {
        // Block 12 holds one entry (marker 15) per style array, in index order, with the array's
        // values in order.
        int arr[], within, start;
        buffer.writeValue( 12 );
        start = buffer.size();
        for( int i = 0; i < elementStyles.size(); i++ ) {
            arr = (int[])elementStyles.get( i );

            buffer.writeValue( 15 );
            within = buffer.size();
            for( int j = 0; j < arr.length; j++ ) {
                buffer.writeValue( arr[j] );
            }
            buffer.patchLength( within, buffer.size() - within );
        }
        buffer.patchLength( start, buffer.size() - start );
    }

    /**
     * Returns the index number for the style (the border settings) of an element.
     */
    private int getColumnLevelCount( Element e ) {
        // The style key combines the four line styles, line width, border and frame options, and
        // only bit 4 of the format flags. Elements that differ only in other format bits therefore
        // share a style number.
        int pa = e.evalLeftLineStyle( this );
        int sp = e.evalRightLineStyle( this );
        int ts = e.evalTopLineStyle( this );
        int ks = e.evalBottomLineStyle( this );
        int bd = e.evalLineWidth( this );

        int[] arr = new int[] { pa, sp, ts, ks, bd, e.borderOptions, e.frameOptions, e.evalFormatFlags( this ) & 4 };

        return findOrAddStyle( arr );
    }

    /**
     * Finds the index of the style in the list of styles, or adds
     * it to that list.
     *
     * @param arr
     *            integer array describing the style.
     * @return position index into the style table for the specified
     *         style
     */
    private int findOrAddStyle( int arr[] ) {
        // Searches from the newest entry backwards, comparing value by value; every array passed
        // in here comes from getColumnLevelCount and has 8 values. A duplicate returns the
        // existing index. A new array is appended and gets size - 1, so the third distinct style
        // gets 2.
        check_array: for( int i = elementStyles.size() - 1; i >= 0; i-- ) {
            int[] curArr = (int[])elementStyles.get( i );
            for( int j = 0; j < curArr.length; j++ ) {
                if( curArr[j] != arr[j] ) {
                    continue check_array;
                }
            }
            return i;
        }
        elementStyles.add( arr );
        return elementStyles.size() - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int layoutText( Text t, int y ) throws PermissionException {
        // Text elements go through the same path as fields.
        return renderElement( t, y );
    }

    /**
     * Lays out and writes a text or field element.
     */
    private final int renderElement( Element e, int boxY ) throws PermissionException {
        // The formatter lays the element out at boxY and returns its height. A positive height
        // writes effects, the element box and link, and the text. Then come any collected bullet
        // shapes, the pending underline and strikeout, and the end-of-element marker, and the
        // element's bottom is returned.
        setCurrentElement( e );
        int dy = placer.layoutElement( e, boxY, true );
        if( dy > 0 ) {
            drawElementEffects( e.x, e.y, e.width, dy, e, auxBuffer );
            onElementDrawBuffer( e.x, e.y, e.width, dy, e, auxBuffer );
            placer.writeText( e );
            if( bulletShapes != null ) {
                updateFooterHeight();
            }
            // write the pending underline and strikeout
            initRenderers();
            // Pending lines are flushed before the end marker, so their boxes fall inside this
            // element's commands and not the next one's.
            applyTranslations();
            writeEndOfElement( auxBuffer );
            return e.y + dy;
        } else {
            // hyperlinks without display
            String port = e.evalHyperlink( this );
            // With no laid-out height nothing is drawn, but a hyperlink still gets an area from
            // the element's stored size, and 0 is returned.
            if( port != null ) {
                writeLinkText( e.x, e.y, e.width, e.height, (byte)1, port, null, auxBuffer );
            }
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int layoutField( FieldElement fe, final int boxY ) throws PermissionException {
        return renderElement( fe, boxY );
    }

    /**
     * Moves the characters of a symbol font to the slots $F000-$F0FF.
     *
     * @param ch
     *            the text of a symbol font.
     * @return the converted text.
     */
    private String encodeSymbols( String ch ) {
        // OR-ing with 0xF000 moves chars below 0x100 into F000 to F0FF. For example, 'A' (0x41)
        // becomes 0xF041, while 0x0141 becomes 0xF141.
        StringBuffer b = new StringBuffer();
        for( int i = 0; i < ch.length(); i++ ) {
            b.append( (char)( 0xF000 | ch.charAt( i ) ) );
        }
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetricsBase createTextLayout( String nameOfFont,
                                     int style, int size, String device ) {
        // With embedding on, a loaded pool font is returned. It is registered for this renderer
        // and device when PdfExportWriter.removeLastLineElement() is true. A missing or unloaded
        // pool font records the name as unembedded and falls through to the plain lookup. With
        // embedding off, the name is first mapped to a logical family.
        if( ReportConfig.isFontEmbedding() ) {
            PoolFont theFont = workerThread.getPoolFont( nameOfFont, style, size, false, resourceCache, resourceTable );
            if( theFont != null && theFont.isLoaded() ) {
                if( PdfExportWriter.removeLastLineElement() ) {
                    theFont.register( this, device );
                }
                return theFont;
            }
            addUnembeddedFont( nameOfFont );
        } else {
            nameOfFont = FontUtils.mapToLogicalFamily( nameOfFont );
        }
        return workerThread.getFont( nameOfFont, style, size, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void renderBox( LayoutElement box, int absX, int boxY, int ident ) {
        // Dispatches on the box kind: 1 text chunk, 3 bullet chunk, 4 level marker, 6 image box;
        // any other kind writes nothing.
        switch( box.getKind() ) {
            case 1: {
                TextChunk chunk = (TextChunk)box;
                String text = chunk.getText();
                if( text != null && text.length() != 0 ) {
                    int angle = TextMetrics.getRotation( this, (TextProperties)getCurrentElement() );
                    int width = chunk.getWidth();
                    // A zero-width chunk in a zero-width element writes nothing.
                    if( width == 0 && getCurrentElement().getWidth() == 0 ){
                        break;
                    }
                    int alignment = TextMetrics.getAlignment( this, (TextProperties)getCurrentElement() );
                    int color = chunk.getColor();
                    FontKey originalKey = chunk.getFontKey();
                    FontMetricsBase baseFont = originalKey.getFont();
                    HashMap subs = baseFont.getFallbackFonts();
                    // Without fallback fonts the chunk is written as one segment. With them, each
                    // char looks up its own fallback font, and the text is cut wherever the font
                    // changes.
                    if( subs != null ) {
                        // split the text into pieces with the same font
                        StringBuilder buffer = new StringBuilder();
                        FontMetricsBase usedFont = baseFont;
                        for( int i = 0; i < text.length(); i++ ) {
                            char ch = text.charAt( i );
                            FontMetricsBase newUsedFont = (FontMetricsBase)subs.get( Character.valueOf( ch ) );
                            // A new segment starts when the char's font differs from the current
                            // one. A char without a fallback does not break a run that already
                            // uses the base font. For example, with base B and text ab€ where only
                            // € maps to F, ab is written with B and € then starts a run with F.
                            if( !usedFont.equals( newUsedFont ) &&
                                ( newUsedFont != null || !usedFont.equals( baseFont ) ) ) {
                                // write the buffer
                                if( buffer.length() != 0 ) {
                                    String charSequence = buffer.toString();
                                    FontKey key = new FontKey( usedFont, color, originalKey.getStyle() );
                                    int textWidth = width;
                                    // With width scaling on and ident not 4, a segment gets a
                                    // share of the chunk width proportional to its char count. For
                                    // example, width 1200 over 12 chars gives a 3-char segment
                                    // 300.
                                    if( i < text.length() && ReportConfig.isWidthScalingEnabled() && ident != 4 ){
                                        textWidth = (width * buffer.length())/text.length();
                                    }
                                    // absX advances by the measured width that drawTextSegment
                                    // returns, not by the scaled share.
                                    absX += drawTextSegment( charSequence, absX, boxY, ident, textWidth, angle, color, alignment, key );
                                    buffer.setLength( 0 );
                                }
                                usedFont = ( newUsedFont == null ? baseFont : newUsedFont );
                                buffer.append( ch );
                            } else {
                                buffer.append( ch );
                            }
                        }
                        // write the buffer
                        if( buffer.length() != 0 ) {
                            String charSequence = buffer.toString();
                            FontKey key = new FontKey( usedFont, color, originalKey.getStyle() );
                            int textWidth = width;
                            if( ReportConfig.isWidthScalingEnabled()
                                && ident != 4 ) {
                                textWidth = ( width * buffer.length() ) / text.length();
                            }
                            // The last segment's width is not needed, since no segment follows.
                            drawTextSegment( charSequence, absX, boxY, ident, textWidth, angle, color, alignment, key );
                        }
                    } else {
                        drawTextSegment( text, absX, boxY, ident, width, angle, color, alignment, originalKey );
                    }
                }
                break;
            }
            case 3:
                renderListMarker( (BulletChunk)box, absX, boxY, ident );
                break;
            case 4: {
                LevelMarker marker = (LevelMarker)box;
                // A restart sets the label back to the last numbered label. Otherwise the backward
                // scan finds the second-to-last dot and keeps everything up to it, so 1.2.3.
                // becomes 1.2. A label with one dot, such as 1., ends the scan at index -1 and
                // becomes empty.
                if(marker.isRestart()){
                    listLabel = listLabelBase;
                } else {
                    int level = -1;
                    if (listLabel == null){
                        listLabel = "";
                    }
                    int i;
                    for( i=listLabel.length()-1; i >= 0; i--){
                        if (listLabel.charAt(i) == '.'){
                            if (level > -1 ){
                                listLabel = listLabel.substring(0, i+1);
                                level = -1;
                                break;
                            }
                            level = i;
                        }
                    }
                    if (i <= 0){
                        listLabel = "";
                    }
                }
                break;
            }
            case 6: {
                ImageBox imber = (ImageBox)box;
                // The image is encoded on every call and drawn at the box position, with width and
                // height multiplied by 15 and scaling 1.
                byte[] imageBytes = encodeImage( imber.getImage() );
                drawImage( imageBytes,
                        absX, boxY, imber.getWidth() * 15, imber.getHeight() * 15, 1 );
                break;
            }
            default:
                break;
        }
    }

    /** Rotation of the pending underline or strikeout. */
    private transient int rotation;

    /** Alignment mode of the pending underline or strikeout. */
    private transient int rotationMode;

    /**
     * Sets the position variables of the underline.
     */
    private void startLine( final int runX, final int runY, int angle, FontKey key, int stride, int mode ) {
        // Accumulates one underline across consecutive runs of a row. A run whose row coordinate
        // differs from the pending start (Y for horizontal text, X for 90 or 270 degrees) flushes
        // the pending underline first. For 270 in mode 2, the start X is shifted by ascent plus
        // descent, so the row test compares the shifted position.
        boolean boxInRow;
        boolean isRotatedExpanding = ( (angle == 90) || (angle == 270) );
        if( isRotatedExpanding ) {
            boxInRow = lineStartX != -1 && runX != lineStartX;
            if (angle == 270 && mode == 2){
                boxInRow &= (runX + key.getFont().getAscent() + key.getFont().getDescent()) != lineStartX;
            }
        } else {
            boxInRow = lineStartY != -1 && runY != lineStartY;
        }
        if( boxInRow ) {
            initRenderers();
        }
        // Start values are taken from the first run of a line only. For 180 degrees the start is
        // runX + stride, the far edge of that first run.
        if( lineStartX == -1 ) {
            // set up the start values
            if( angle == 180 ) {
                lineStartX = runX + stride;
            } else {
                lineStartX = runX;
                if (angle == 270 && mode == 2){
                    lineStartX += key.getFont().getAscent() + key.getFont().getDescent();
                }
            }
            lineStartY = runY;
            rotation = angle;
            this.rotationMode = mode;
        }
        // set up the end values
        switch( angle ) {
            case 90:
                lineEndX = lineStartX;
                lineEndY = runY - stride;
                break;
            case 270:
                lineEndX = lineStartX;
                lineEndY = runY + stride;
                break;
            case 180:
                lineEndX = runX;
                lineEndY = lineStartY;
                break;
            default:
                lineEndX = runX + stride;
                lineEndY = lineStartY;
        }
        // take the maximum size for the offset and the thickness
        lineWidth = Math.max( lineWidth, (int)( key.getFont().getSize() / 16.437788F ) );
        int height;
        if( key.isBold() ){
            height = (int)(key.getFont().getSize() / 9.65334F);
        } else {
            height = (int)(key.getFont().getSize() / 12.525581F );
        }
        lineHeight = Math.max( lineHeight, height );
        // The color is taken from the latest run, not accumulated.
        lineBaseline = key.getColor();
    }

    /**
     * Sets the position variables of the strikeout.
     */
    private void placeBarRun( final int runX, final int runY, int angle, FontKey key, int stride, int mode ) {
        // The offset from the text position is size / 3.564151 for modes 0 and 4, and half the
        // ascent otherwise; the thickness is size / 20.078432. For size 240 in mode 0 this gives
        // offset 67 and thickness 11, which applyTranslations raises to 15.
        int barWidth = (int)( key.getFont().getSize() / 3.564151F );
        if( mode != 4 && mode != 0 ){
            barWidth = key.getFont().getAscent() / 2;
        }
        int barBase = (int)( key.getFont().getSize() / 20.078432F );
        boolean boxInRow;
        boolean isRotatedExpanding = ( (angle == 90) || (angle == 270) );
        if( isRotatedExpanding ) {
            boxInRow = this.barStartX != -1 && runX != this.barStartX;
            if (angle == 270 && mode == 2){
                boxInRow &= (runX + key.getFont().getAscent() + key.getFont().getDescent()) != barStartX;
            }
        } else {
            boxInRow = this.barStartY != -1 && runY != this.barStartY;
        }
        // Unlike the underline, the strikeout is also flushed when its offset changes, so a run in
        // another font size starts a new bar.
        if( boxInRow || (this.barStartX != -1 && barWidth != this.barWidth) ) {
            applyTranslations();
        }
        if( barStartX == -1 ) {
            // set up the start values
            if( angle == 180 ) {
                this.barStartX = runX + stride;
            } else {
                this.barStartX = runX;
            }
            barStartY = runY;
            rotation = angle;
            rotationMode = mode;
        }
        // set up the end values
        switch( angle ) {
            case 90:
                barEndX = barStartX;
                barEndY = runY - stride;
                break;
            case 270:
                barEndX = barStartX;
                barEndY = runY + stride;
                break;
            case 180:
                barEndX = runX;
                barEndY = barStartY;
                break;
            default:
                barEndX = runX + stride;
                barEndY = barStartY;
        }
        // Offset, thickness and color are those of the latest run.
        this.barWidth = barWidth;
        this.barHeight = barBase;
        this.barBaseline = key.getColor();
    }

    /**
     * Writes the pending underline as a filled box.
     */
    private void initRenderers() {
        // Does nothing when no underline is pending. Offset and thickness below 15 are raised to
        // 15. The box is moved by the offset along +Y at 0 degrees, along -Y at 180 degrees, and
        // sideways for 90 and 270. It is then written as a filled box in the underline color, and
        // the pending state is reset.
        if( lineStartY == -1 ) {
            return;
        }
        if( lineHeight < 15 ) {
            lineHeight = 15;
        }
        if( lineWidth < 15 ) {
            lineWidth = 15;
        }
        int startX, startY, endX, endY;
        switch( rotation ) {
            case 90:
                startX = lineStartX + lineWidth;
                startY = lineStartY;
                endX = lineEndX + lineWidth;
                endY = lineEndY;
                break;
            case 270:
                if( rotationMode == 2 ) {
                    startX = lineStartX + lineWidth;
                    endX = lineEndX + lineWidth;
                } else {
                    startX = lineStartX - lineWidth - lineHeight;
                    endX = lineEndX - lineWidth - lineHeight;
                }
                startY = lineStartY;
                endY = lineEndY;
                break;
            case 180:
                startX = lineStartX;
                startY = lineStartY - lineWidth - lineHeight;
                endX = lineEndX;
                endY = lineEndY - lineWidth - lineHeight;
                break;
            default:
                startX = lineStartX;
                startY = lineStartY + lineWidth;
                endX = lineEndX;
                endY = lineEndY + lineWidth;
        }
        writeBackColor( lineBaseline, auxBuffer );
        // For 0 and 180 degrees the box spans the X range, otherwise the Y range. A negative
        // extent is made positive and the start moved to the smaller end, so start 400 and end 100
        // give start 100 and width 300.
        if( rotation % 180 == 0 ) {
            int ex = endX - startX;
            if( ex < 0 ) {
                ex = -ex;
                startX += endX - startX;
            }
            writeCloseBox( auxBuffer, startX + currentX(), startY + currentY(), ex, lineHeight );
        } else {
            int ey = endY - startY;
            if( ey < 0 ) {
                ey = -ey;
                startY += endY - startY;
            }
            writeCloseBox( auxBuffer, startX + currentX(), startY + currentY(), lineHeight, ey );
        }
        resetLine();
    }

    /**
     * Writes the pending strikeout as a filled box.
     */
    private void applyTranslations() {
        // Does nothing when no strikeout is pending; a thickness below 15 is raised to 15.
        if( barStartY == -1 ) {
            return;
        }
        if( barHeight < 15 ) {
            barHeight = 15;
        }
        if( barWidth < 15 ) {
            barHeight = 15;
        }
        int startX, startY, endX, endY;
        // The bar is moved from the text position by barWidth in the opposite direction to the
        // underline: along -Y at 0 degrees, along +Y at 180 degrees, and sideways for 90 and 270.
        switch( rotation ) {
            case 90:
                startX = barStartX - barWidth;
                startY = barStartY;
                endX = barEndX - barWidth;
                endY = barEndY;
                break;
            case 270:
                startX = barStartX + barWidth - barHeight;
                startY = barStartY;
                endX = barEndX + barWidth - barHeight;
                endY = barEndY;
                break;
            case 180:
                startX = barStartX;
                startY = barStartY + barWidth - barHeight;
                endX = barEndX;
                endY = barEndY + barWidth - barHeight;
                break;
            default:
                startX = barStartX;
                startY = barStartY - barWidth;
                endX = barEndX;
                endY = barEndY - barWidth;
        }
        // Written as a filled box in the strikeout color, using the same extent normalization as
        // initRenderers.
        writeBackColor( barBaseline, auxBuffer );
        if( rotation % 180 == 0 ) {
            int ex = endX - startX;
            if( ex < 0 ) {
                ex = -ex;
                startX += endX - startX;
            }
            writeCloseBox( auxBuffer, startX + currentX(), startY + currentY(), ex, barHeight );
        } else {
            int ey = endY - startY;
            if( ey < 0 ) {
                ey = -ey;
                startY += endY - startY;
            }
            writeCloseBox( auxBuffer, startX + currentX(), startY + currentY(), barHeight, ey );
        }
        resetBar();
    }

    /**
     * Returns the index of a font in the font table, adding the font if it
     * is not yet in the table.
     *
     * @param theFace
     *            the name of the font.
     * @param style
     *            the style of the font.
     * @param size
     *            the size of the font.
     * @return the index of the font in the font table.
     */
    final int getFontIndex( String theFace, int style, int size ) {
        // The key joins face, style and size, so Arial, 1, 10 gives Arial1 10. A new font is
        // created with a null device and stored with color 0, and its list index becomes its
        // number.
        String key = theFace + style + " " + size;
        Object tmp = runIndexByKey.get( key );
        if( tmp != null ) {
            return ( (Integer)tmp ).intValue();
        }
        FontMetricsBase font = createTextLayout( theFace, style, size, null );
        textRuns.add( new FontKey( font, 0, style ) );
        int value = textRuns.size() - 1;
        runIndexByKey.put( key, Integer.valueOf( value ) );
        return value;
    }

    /**
     * Returns the index of a font key in the font table, adding the key if it
     * is not yet in the table.
     *
     * @param key
     *            the font key.
     * @return the index of the font in the font table.
     */
    private int setListLayout( FontKey key ) {
         // Deduplicates by the font's own name, style and size. Later keys with the same triple
         // get the first key's index, so their color and other key fields are not stored.
         FontMetricsBase f = key.getFont();
         String name = f.getFontName() + key.getStyle() + " " + f.getSize();
        Object tmp = runIndexByKey.get( name );
        if( tmp != null ) {
            return ( (Integer)tmp ).intValue();
        }
        textRuns.add( key );
        int value = textRuns.size() - 1;
        runIndexByKey.put( name, Integer.valueOf( value ) );
        return value;
    }

    /**
     * Draws the collected bullet shapes and clears them.
     */
    private void updateFooterHeight() {
        // Draws each collected bullet in black, relative to the current position and raised by the
        // font descent. Type 1 is a filled 75 by 75 square, type 2 an outlined 90 by 90 circle,
        // and any other type a filled 90 by 90 circle. The list is then dropped, so the next
        // element starts with none.
        if( bulletShapes != null ) {
            graphics.setColor( Color.BLACK );
            int stX = currentX();
            int stY = currentY();
            for( BulletShape bullet : (List<BulletShape>)bulletShapes ) {
                int x = bullet.getX() + stX;
                int y = bullet.getY() - bullet.getFont().getDescent() + stY;
                switch( bullet.getType() ) {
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
            bulletShapes.clear();
            bulletShapes = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onElementLayout( int x, int y, int w, int h, Element e ) {
        // Writes the element box with its alt text, followed directly by an end-of-element marker.
        writeElementBox( x, y, w, h, e, auxBuffer );
        writeEndOfElement( auxBuffer );
    }

    /** List of bullet shapes. */
    private transient List bulletShapes;

    /** Current list label. */
    private transient String listLabel;

    /** List label of the last numbered bullet. */
    private transient String listLabelBase;

    /**
     * Adds a bullet shape that is drawn after the text of the element.
     *
     * @param b
     *            the bullet.
     * @param x
     *            x-coordinate
     * @param y
     *            y-coordinate
     */
    private void addBullet( BulletChunk b, int x, int y, int mode ) {
        // The list is created on first use; renderElement draws and discards it after the
        // element's text.
        if( bulletShapes == null ) {
            bulletShapes = new ArrayList();
        }
        bulletShapes.add( new BulletShape( b, x, y, mode ) );
    }

    /**
     * Writes a numbered list label, or adds a bullet shape for the other bullet types.
     */
    private void renderListMarker( BulletChunk bullet, int x, int y, int mode ) {
        // Bullet types 5 to 9 are numbered labels. The counter is formatted for the type and a dot
        // appended, so 3 becomes 3.; this is stored as listLabelBase and written with a trailing
        // space as a text run. Other types become shapes that updateFooterHeight draws later.
        int direction = TextMetrics.getRotation( this, (TextProperties)getCurrentElement() );
        switch( bullet.getBulletType() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                FontKey key = bullet.getFontKey();
                String label = ReportConfig.formatCounter( bullet.getNumber(), bullet.getBulletType() ) + ".";
                this.listLabelBase = label;
                label = label + " ";
                int fontNum, fontColor, listLabelSize;
                // Without a font key, the label uses font number 0, color 0 and the chunk's own
                // label width.
                if( key != null ) {
                    fontNum = setListLayout( key );
                    fontColor = key.getColor();
                    listLabelSize = key.getFont().stringWidth( label );
                } else {
                    fontNum = 0;
                    fontColor = 0;
                    listLabelSize = bullet.getLabelWidth();
                }
                // The label width serves as both text width and box width; alignment 0 becomes 4
                // in writeTextRun.
                writeTextRun( label, x, y, (byte)mode, (short)direction, (short)fontNum, fontColor, listLabelSize, listLabelSize, 0, auxBuffer );
                break;
            }
            default:
                addBullet( bullet, x, y, bullet.getBulletType() );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onElementDrawBuffer( int x, int y, int w, int h, Element e, PdfBuffer out ) {
        // Writes the element box and, when the element has a hyperlink, a link area of kind 1 with
        // the same bounds.
        writeElementBox( x, y, w, h, e, out );
        String port = e.evalHyperlink( this );
        if( port != null ) {
            writeLinkText( x, y, w, h, (byte)1, port, null, out );
        }
    }

    /**
     * Writes the box of an element together with its alternative text.
     */
    private void writeElementBox( int x, int y, int w, int h, Element e, PdfBuffer out ) {
        // Block 30 holds the box in page coordinates (x and y shifted by currentX() and
        // currentY()) followed by the alt text; a null element writes a null text.
        String comment;
        if( e == null ) {
            comment = null;
        } else {
            comment = e.evalAltText( this );
        }
        out.writeValue( 30 );
        int start = out.size();
        out.writeValue( x + currentX() );
        out.writeValue( y + currentY() );
        out.writeValue( w );
        out.writeValue( h );
        out.writeString( comment );
        out.patchLength( start, out.size() - start );
    }

    /**
     * Writes the end-of-element marker.
     */
    private void writeEndOfElement( PdfBuffer b ) {
        // Marker 28 followed by value 0 ends the commands of one element.
        b.writeValue( 28 );
        b.writeValue( 0 );
    }

    /**
     * Writes a hyperlink area.
     */
    private void writeLinkText( int x, int y, int w, int h, byte kind, String str, String extra, PdfBuffer out ) {
        // Block 29 holds the area in page coordinates, the kind, the target string and an extra
        // string. Element hyperlinks pass kind 1; on-demand subreports pass kind 0 with the
        // subreport location and a caption.
        out.writeValue( 29 );
        int start = out.size();
        out.writeValue( x + currentX() );
        out.writeValue( y + currentY() );
        out.writeValue( w );
        out.writeValue( h );
        // whether external or not
        out.writeValue( kind );
        out.writeString( str );
        out.writeString( extra );
        out.patchLength( start, out.size() - start );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onLayoutStart() {
        // An end-of-element marker is written before layout starts, separating what follows from
        // earlier commands.
        writeEndOfElement( auxBuffer );
    }

    /**
     * Writes a text run together with its font and color.
     */
    void writeTextRun( String str, int x, int y, int ident, int angle, int font, int rgb, int width, int boxWidth, int alignment, PdfBuffer out ) {
        // Alignment 0 is mapped to 4. Angle and alignment share one value, angle + (alignment mod
        // 4) * 512, so alignment 4 adds 0 and alignment 2 with angle 90 gives 1114.
        if( alignment == 0 ) {
            alignment = 4;
        }
        // The font number goes through writeStrokeWidth, so it shares the lineWidth slot of the
        // graphics state and is written only when it changes.
        writeStrokeWidth( font, out );
        writeForeColor( rgb, out );
        out.writeValue( 31 );
        int start = out.size();
        out.writeValue( x + currentX() );
        out.writeValue( y + currentY() );
        out.writeValue( ident );
        out.writeValue( angle + alignment % 4 * 512 );
        out.writeValue( width );
        out.writeValue( boxWidth );
        out.writeString( str );
        out.patchLength( start, out.size() - start );
    }
    /**
     * Draws a line
     */
    @Override
    int drawLine( int x, int y, int xEnd, int yEnd, Line line, boolean fromHeader ) {
        // Lines from the header go to pageBuffer with altGraphicsState swapped in. The finally
        // block restores the body state even if writing throws. Other lines go to auxBuffer with
        // the body state.
        if( fromHeader ){
            PdfBuffer buffer = pageBuffer;
            GraphicsContext swapState = graphicsState;
            try{
                graphicsState = altGraphicsState;
                return writeLine( buffer, x, y, xEnd, yEnd, line );
            } finally {
                graphicsState = swapState;
            }
        } else {
            return writeLine( auxBuffer, x, y, xEnd, yEnd, line );
        }
    }

    private int writeLine( PdfBuffer out, int x, int y, int xEnd, int yEnd, Line line ) {
        int paperWidth = controlList.getPaperWidth();
        int paperHeight = controlList.getPaperHeight();
        int marginTop = controlList.getMarginTop();
        int marginRight = controlList.getMarginRight();
        int marginBottom = controlList.getMarginBottom();
        int marginLeft = controlList.getMarginLeft();

        // correct the line size
        if( nestLevel == 0 ) {
            if( x + marginLeft > paperWidth - marginRight ) {
                x = paperWidth - marginLeft - marginRight;
            }
            if( xEnd + marginLeft > paperWidth - marginRight ) {
                xEnd = paperWidth - marginLeft - marginRight;
            }
            if( y + marginTop > paperHeight - marginBottom ) {
                y = paperHeight - marginTop - marginBottom;
            }
            if( yEnd + marginTop > paperHeight - marginBottom ) {
                yEnd = paperHeight - marginTop - marginBottom;
            }
        } else {
            if( x > paperWidth ) {
                x = paperWidth;
            }
            if( xEnd > paperWidth ) {
                xEnd = paperWidth;
            }
            if( y > paperHeight ) {
                y = paperHeight;
            }
            if( yEnd > paperHeight ) {
                yEnd = paperHeight;
            }
        }

        int bound = line.evalLineWidth( this );
        // A vertical line is shortened by 15 at its end and moved by half the line width, so width
        // 30 at x 500 moves to x 515. A horizontal line is shortened in x and moved in y the same
        // way.
        if( x == xEnd ) {
            yEnd -= 15;
            x = xEnd = x + bound / 2;
        } else if( y == yEnd ) {
            xEnd -= 15;
            y = yEnd = y + bound / 2;
        }
        writeEndOfElement( out );
        writeForeColor( line.getForeColor(), out );
        out.writeValue( 45 );
        int within = out.size();
        int stX = currentX();
        // X goes through currentX(), but Y uses offsetY plus the top margin without currentY.
        int stY = offsetY + marginTop;

        out.writeValue( x + stX );
        out.writeValue( y + stY );
        out.writeValue( xEnd + stX );
        out.writeValue( yEnd + stY );
        out.writeValue( line.evalLeftLineStyle( this ) );
        out.writeValue( bound );
        out.patchLength( within, out.size() - within );
        // Returns the bottom of the line element's own bounds, not of the drawn coordinates.
        return line.y + line.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onElementDraw( int x, int y, int w, int h, Element elem ) {
        // Writes colors and the border style number, then marker 34 with the box in page
        // coordinates.
        PdfBuffer o = auxBuffer;
        writeForeColor( elem.evalForeColor( this ), o );
        writeBackColor( elem.evalBackColor( this ), o );
        writeMode( getColumnLevelCount( elem ), o );
        o.writeValue( 34 );
        writeBox( o, x + currentX(), y + currentY(), w, h );
    }

    /**
     * Gets the x coordinate for drawing based on current position and offset.
     */
    private int currentX() {
        // Converts element coordinates to page coordinates by adding the running position, the
        // offset and the left margin.
        return currentX + offsetX + controlList.getMarginLeft();
    }

    /**
     * Gets the y coordinate for drawing based on current position and offset.
     */
    private int currentY() {
        int y;
        y = currentY + offsetY + controlList.getMarginTop();
        return y;
    }

    /**
     * Draw a primitive shape.
     */
    @Override
    int drawElement( int left, int top, int right, int pageBottom, Element elem, boolean fromHeader ) {
        if( fromHeader ){
            PdfBuffer buffer = pageBuffer;
            GraphicsContext swapState = graphicsState;
            try{
                graphicsState = altGraphicsState;
                return writeElementGraphics( buffer, left, top, right, pageBottom, elem );
            } finally {
                graphicsState = swapState;
            }
        } else {
            return writeElementGraphics( auxBuffer, left, top, right, pageBottom, elem );
        }
    }

    /**
     * Reads the element's style array back from elementStyles. A line style of 2 on a side moves
     * that side inward by twice the line width, so border 20 with style 2 on the left moves left
     * by 40.
     */
    private int writeElementGraphics( PdfBuffer output, int left, int top, int right, int pageBottom, Element elem ) {
        writeEndOfElement( output );
        writeForeColor( elem.getForeColor(), output );
        writeBackColor( elem.getBackColor(), output );
        int indx = getColumnLevelCount( elem );
        writeMode( indx, output );

        int[] arr = (int[])elementStyles.get( indx );
        int border = arr[4];
        if( arr[0] == 2 ) {
            left += 2 * border;
        }
        if( arr[1] == 2 ) {
            right -= 2 * border;
        }
        if( arr[2] == 2 ) {
            top += 2 * border;
        }
        if( arr[3] == 2 ) {
            pageBottom -= 2 * border;
        }
        // Passes top - currentY because writeElementBox adds currentY() back. Both the element box
        // and the drawn box therefore start at top + offsetY + top margin.
        onElementDrawBuffer( left + border / 2, top - currentY + border / 2, right - left - border, pageBottom - top - border, elem, output );

        writeEndOfElement( output );
        output.writeValue( 34 );
        // Width and height are taken as absolute values, so inverted bounds still give a positive
        // size.
        writeBox( output, left + currentX() + border / 2, top + offsetY + controlList.getMarginTop() + border / 2, Math.abs( right - left - border ), Math.abs( pageBottom - top - border ) );
        return elem.y + elem.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int layoutPicture( Picture pic ) {
        // The image is cropped to the element, placed inside the element rectangle and clipped to
        // it. It is drawn only when the rectangle is at least 15 wide and high.
        PdfBuffer o = auxBuffer;

        DecodedImage decodedImage = pic.getDecodedImage();
        Image image_ = pic.evalImage( this );
        Image image = image_;
        Rectangle rectangle = new Rectangle( pic.x, pic.y, pic.width, pic.height );

        image = ImageLoader.cropImageToElement( image, pic );

        Rectangle bounds = computePictureBounds( pic, image, rectangle );
        drawElementEffects( rectangle.x, rectangle.y, rectangle.width, rectangle.height, pic, o );

        // Bounds are pulled in so their origin is not before the rectangle and their size not
        // larger. For example, bounds x 50 width 900 in a rectangle at x 100 width 800 become x
        // 100 width 800.
        bounds.setBounds(Math.max( bounds.x, rectangle.x), Math.max( bounds.y, rectangle.y), Math.min( bounds.width, rectangle.width), Math.min( bounds.height, rectangle.height));
        image = clipImage( image, rectangle, bounds );

        if( image != null && rectangle.width >= 15 && rectangle.height >= 15 ){
            // Scaling options 0 and 6, and keep-original-size, skip the viewport. Otherwise the
            // viewport size is the rectangle divided by the rendering factor and by 15, rounded,
            // so width 3000 with factor 1 gives 200.
            boolean needViewportTransform = pic.getScalingOption() != 0
                    && pic.getScalingOption() != 6
                    && !( pic.evalKeepOriginalSize( this ) );
            if( needViewportTransform ) {
                int vPWidth = (int)Math.round(rectangle.width/pic.getWidthRenderingFactor() / 15.0);
                int vPHeight = (int)Math.round(rectangle.height/pic.getHeightRenderingFactor() / 15.0);
                image = ImageLoader.createViewport( image, vPWidth, vPHeight, pic.evalHorizontalAlignment( this ), pic.evalVerticalAlignment( this ) );
            }
            // should we reexport a stream image?
            if( decodedImage instanceof ImageStream  && image == image_ && pic.evalImageLocation(this).length() <= 0 ) {
                drawImage( decodedImage.getData(), bounds.x, bounds.y, bounds.width, bounds.height, pic.getScaleMethod() );
            } else {
                // only reencode the image if necessary
                if( ( pic.imageData==null )  || pic.evalImageLocation(this).length()>0 || image!=image_ ) {
                    // pic.imageData keeps the encoding across renderings. It is recomputed when
                    // missing, when an image location is set, or when the image object was
                    // replaced.
                    pic.imageData = encodeImage( image );
                }
                if( pic.imageData != null ) {
                    drawImage( pic.imageData, bounds.x, bounds.y, bounds.width, bounds.height, pic.getScaleMethod() );
                }
            }
        }
        // The element box and link are written even when no image was drawn.
        onElementDrawBuffer( rectangle.x, rectangle.y, rectangle.width, rectangle.height, pic, o );

        writeEndOfElement( o );
        return rectangle.y + rectangle.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getPaintTarget() {
        // Each call returns a new graphics created from the command graphics.
        return graphics.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int layoutElement( Element elm ) {
        // An alt text gets its own box before the drawing. Elements that are not Chart2 are cast
        // to Chart and drawn through this renderer. Any failure while painting goes to the
        // engine's error message, and the box and end marker are still written.
        PdfBuffer o = auxBuffer;
        if( elm.evalAltText( this ) != null ) {
            writeElementBox( elm.x, elm.y, elm.width, elm.height, elm, o );
            writeEndOfElement( o );
        }
        try {
            drawElementEffects( elm.x, elm.y, elm.width, elm.height, elm, this.auxBuffer );
            if(elm instanceof Chart2){
                ( (Chart2)elm ).paint( (Graphics2D)getPaintTarget() );
            } else {
                ( (Chart)elm ).draw( this, getPaintTarget() );
            }
        } catch( Throwable t ) {
            getEngine().setErrorMsg( t.getMessage() );
            BaseUtils.debugException( t );
        }
        onElementDrawBuffer( elm.x, elm.y, elm.width, elm.height, elm, o );
        writeEndOfElement( o );
        return elm.y + elm.height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void positionSubreport( Report subreport, Subreport elm ) {
        // Only framed subreports write fore color, back color and the border style number after
        // the base positioning.
        super.positionSubreport( subreport, elm );
        if( hasFrame(elm) ){
            writeForeColor( elm.evalForeColor( this ), auxBuffer );
            writeBackColor( elm.evalBackColor( this ),auxBuffer );
            int indx = getColumnLevelCount( elm );
            writeMode( indx, auxBuffer );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void renderSubreport( Report subreport, Subreport elm, int delta, boolean inline, byte[] subreportBytes ) throws PermissionException {
        // An on-demand subreport writes a box 30 taller than delta, its placeholder text, and a
        // kind 0 link to the subreport location. The link caption comes from the caption formula,
        // or from the subreport title when the formula is missing, yields null or fails. An inline
        // subreport appends its rendered bytes and adopts the subreport's final graphics state, so
        // later writes compare against what those bytes left set.
        PdfBuffer o = auxBuffer;
        drawElementEffects( elm.x, elm.y, elm.width, delta, elm, o );
        if( elm.onDemand ) {
            writeElementBox( elm.x, elm.y, elm.width, delta + 30, elm, o );
            placeSubreportText( createSubreportText( elm ), elm.height );
            writeEndOfElement( o );
            String extern = null;
            if( elm.captionFormula != null ) {
                try {
                    Object pat = elm.captionFormula.evaluate( this, null, null );
                    if( pat != null ){
                        // A non-string result fails the cast; the catch below logs it, and the
                        // title becomes the caption.
                        extern = (String)pat;
                    }
                } catch( Exception e ) {
                    BaseUtils.debugException( e );
                }
            }
            if( extern == null ) {
                extern = subreport.summaryInfo.getReportTitle();
            }
            writeLinkText( elm.x, elm.y, elm.width, delta, (byte)0, elm.subreportLocation, extern, o );
        } else {
            String alt = elm.evalAltText( this );
            if( alt != null ) {
                writeElementBox( elm.x, elm.y, elm.width, delta, elm, o );
                writeEndOfElement( o );
            }
            // check if payload is available
            if( subreportBytes != null ) {
                o.write( subreportBytes );
                ErrorResponse subres = (ErrorResponse)subreport;
                subres.graphicsState.copyTo( graphicsState );
            }
        }
    }

    /**
     * Encodes an image.
     */
    private byte[] encodeImage( Image img ) {
        // Encoding is delegated to ImageEncoder; layoutPicture and layoutDbPicture skip drawing
        // when it returns null.
        return ImageEncoder.encode( img );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int layoutDbPicture( DatabasePicture dbpicture ) {
        // A read failure or null value returns 0 without writing anything. Byte arrays and Blobs
        // are decoded at the element size divided by 15, and an undecodable value returns 0. Any
        // other value type throws.
        PdfBuffer o = auxBuffer;
        Object res = null;

        try {
            res = getFieldValue( false, dbpicture.dataField );
        } catch( ReportException sqlexception ) {
            // ignore
        }
        if( res == null ) {
            return 0;
        }

        Image image;
        DecodedImage decodedImage = null;
        if( res instanceof byte[] ) {
            decodedImage = ImageDecoder.decode( (byte[])res, 0, ( (byte[])res ).length );
            if( decodedImage == null ) {
                return 0;
            }
            image = decodedImage.getImage( dbpicture.width / 15, dbpicture.height / 15 );
        } else if( res instanceof Blob ) {
            Blob blob = (Blob)res;
            try {
                // JDBC Blob positions start at 1. The length is cast to int for getBytes.
                byte[] codedImage = blob.getBytes( 1L, (int)blob.length() );
                decodedImage = ImageDecoder.decode( codedImage, 0, codedImage.length );
                if( decodedImage == null ) {
                    return 0;
                }
                image = decodedImage.getImage( dbpicture.width / 15, dbpicture.height / 15 );
            } catch( SQLException sqle ) {
                // A Blob read error becomes an error image with the exception message instead of
                // aborting the element.
                image = ImageDecoder.createErrorImage(  sqle.getMessage(), dbpicture.width / 15, dbpicture.height / 15 );
                if( BaseUtils.isInfo() ) {
                    BaseUtils.info( sqle.getMessage() );
                }
            }
        } else {
            throw new IllegalArgumentException( "unknown class for image: " + res.getClass().getName() );
        }
        dbpicture.setDecodedImage( decodedImage );
        if( image == null ) {
            String msg = getEngine().getMsg( "UnknownBlobData" );
            // When the decoder yields no image, an error image with the engine's UnknownBlobData
            // message is drawn in its place.
            image = ImageDecoder.createErrorImage( msg, dbpicture.width / 15, dbpicture.height / 15 );
            if( BaseUtils.isInfo() ) {
                BaseUtils.info( msg );
            }
        }

        // Keeps the uncropped image, so the identity check below detects whether crop, clip or
        // viewport replaced it.
        Image image_ = image;
        image = ImageLoader.cropImageToElement( image, dbpicture );

        Rectangle rectangle = new Rectangle( dbpicture.x, dbpicture.y, dbpicture.width, dbpicture.height );

        Rectangle bounds = computePictureBounds( dbpicture, image, rectangle );
        bounds.setBounds(Math.max( bounds.x, rectangle.x), Math.max( bounds.y, rectangle.y), Math.min( bounds.width, rectangle.width), Math.min( bounds.height, rectangle.height));
        image = clipImage( image, rectangle, bounds );

        drawElementEffects( rectangle.x, rectangle.y, rectangle.width, rectangle.height, dbpicture, o );

        onElementDrawBuffer( rectangle.x, rectangle.y, rectangle.width, rectangle.height, dbpicture, o );

        // Too small or missing images end the element here, after its box and link were already
        // written.
        if( rectangle.width < 15 || rectangle.height < 15 || image == null ) {
            writeEndOfElement( o );
            return rectangle.y + rectangle.height;
        }

        boolean needViewportTransform = dbpicture.getScalingOption() != 0
                && dbpicture.getScalingOption() != 6
                && !( dbpicture.evalKeepOriginalSize( this ) );
        if( needViewportTransform ) {
            int vPWidth = (int)Math.round(rectangle.width/dbpicture.getWidthRenderingFactor() / 15.0);
            int vPHeight = (int)Math.round(rectangle.height/dbpicture.getHeightRenderingFactor() / 15.0);
            image = ImageLoader.createViewport( image, vPWidth, vPHeight, dbpicture.evalHorizontalAlignment( this ), dbpicture.evalVerticalAlignment( this ) );
        }

        // should we reexport a stream image?
        if( decodedImage != null && decodedImage instanceof ImageStream && image_ == image ) {
            drawImage( decodedImage.getData(), bounds.x, bounds.y, bounds.width, bounds.height, dbpicture.getScaleMethod() );
        } else {
            // encode the image
            byte[] imageCopy = encodeImage( image );
            if( imageCopy != null ) {
                drawImage( imageCopy, bounds.x, bounds.y, bounds.width, bounds.height, dbpicture.getScaleMethod() );
            }
        }

        writeEndOfElement( o );
        return rectangle.y + rectangle.height;
    }

    /**
     * Writes an "open box" command.
     */
    private final void writeOpenBox( PdfBuffer out, int x, int y, int w, int h ) {
        // Marker 35 followed by the framed bounds; layoutSection uses it for section frames.
        out.writeValue( 35 );
        writeBox( out, x, y, w, h );
    }

    /**
     * Writes a "close box" command, a filled box.
     */
    private final void writeCloseBox( PdfBuffer out, int x, int y, int w, int h ) {
        // Marker 48 followed by the framed bounds; underlines and strikeouts are written this way.
        out.writeValue( 48 );
        writeBox( out, x, y, w, h );
    }

    /**
     * Writes the bounds of a box.
     */
    final void writeBox( PdfBuffer out, int x, int y, int w, int h ) {
        // Four values framed by a back-patched length; the caller writes the marker before.
        int within = out.size();
        out.writeValue( x );
        out.writeValue( y );
        out.writeValue( w );
        out.writeValue( h );
        out.patchLength( within, out.size() - within );
    }

    /**
     * Writes out an image.
     */
    private void drawImage( byte[] img, int x, int y, int w, int h, int scaling ) {
        // Coordinates are converted to page coordinates, and writing is delegated to the command
        // graphics.
        graphics.writeImage( img, x + currentX(), y + currentY(), w, h, scaling );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Report.RendererSavePoint createSavePoint() {
        // The inner save point owns a Context that writeSavePoint fills and readSavePoint
        // restores.
        return this.new RendererJava2SavePoint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeSavePoint( Report.RendererSavePoint point ) {
        // Accepts only save points created by createSavePoint and throws for any other kind; the
        // snapshot holds buffer sizes and both graphics states.
        if( point instanceof RendererJava2SavePoint ) {
            RendererJava2SavePoint p = (RendererJava2SavePoint)point;
            saveContext( p.savedContext );
        } else {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void readSavePoint( Report.RendererSavePoint point ) {
        // Restoring truncates all three buffers to the saved sizes and copies the saved graphics
        // states back.
        if( point instanceof RendererJava2SavePoint ) {
            RendererJava2SavePoint p = (RendererJava2SavePoint)point;
            restoreContext( p.savedContext );
        } else {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean canRestore() {
        // Buffers can be truncated back to any saved size, so this renderer reports that it can
        // restore.
        return true;
    }

    /**
     * Writes the fore color to <b>out</b> if it differs from the current
     * graphics state, and updates the state.
     */
    private final void writeForeColor( int fore, PdfBuffer out ) {
        // A pending fore gradient forces the write even when the color matches, and is cleared
        // because a plain color replaces it.
        if( graphicsState.foreColor != fore || graphicsState.foreGradient != null ) {
            writeColorRgb( out, 17, fore );
            graphicsState.foreColor = fore;
            graphicsState.foreGradient = null;
        }
    }

    /**
     * Write a fore color or a gradient paint.
     */
    final void writeForegroundPaint( int foreColor, GradientPaint paint, PdfBuffer out ) {
        // A gradient is written through the command graphics with marker 20, not into out. It is
        // skipped when it equals the current fore gradient.
        if( paint == null ) {
            writeForeColor( foreColor, out );
        } else if( !paint.equals( graphicsState.foreGradient ) ) {
            graphics.writeGradient( 20, paint );
            graphicsState.foreColor = foreColor;
            graphicsState.foreGradient = paint;
        }
    }

    /**
     * Writes the back color to <b>out</b> if it differs from the current
     * graphics state, and updates the state.
     */
    private void writeBackColor( int back, PdfBuffer out ) {
        // Only the plain back color is compared; an unchanged value writes nothing.
        if( graphicsState.backColor != back ) {
            writeColorRgb( out, 18, back );
            graphicsState.backColor = back;
        }
    }

    /**
     * Write a back color or a gradient paint.
     */
    final void writeBackgroundPaint( int backColor, GradientPaint paint, PdfBuffer out ) {
        // A gradient is written through the command graphics with marker 21, and the back color
        // and back gradient are recorded.
        if( paint == null ) {
            writeBackColor( backColor, out );
        } else if( !paint.equals( graphicsState.foreGradient ) ) {
            graphics.writeGradient( 21, paint );
            graphicsState.backColor = backColor;
            graphicsState.backGradient = paint;
        }
    }

    /**
     * Writes the value of marker 16 to <b>out</b> if it differs from the
     * current graphics state, and updates the state.
     */
    void writeStrokeWidth( int strokeWidth, PdfBuffer out ) {
        // writeTextRun passes the font number here, so this slot holds whichever value was written
        // last.
        if( graphicsState.lineWidth != strokeWidth ) {
            writeSizedOp( out, 16, strokeWidth );
            graphicsState.lineWidth = strokeWidth;
        }
    }

    /**
     * Writes the value of marker 19 to <b>out</b> if it differs from the
     * current graphics state, and updates the state.
     */
    void writeMode( int sf, PdfBuffer out ) {
        // The value is a style number from getColumnLevelCount in this class's callers; an
        // unchanged number writes nothing.
        if( graphicsState.mode != sf ) {
            writeSizedOp( out, 19, sf );
            graphicsState.mode = sf;
        }
    }

    /**
     * Writes the graphics handle to <b>out</b> if it differs from the current one,
     * and sets it as the current one.
     */
    void writeGraphicsHandle( int newDrawingGraphicsKey, PdfBuffer out ) {
        // A negative key throws. An unchanged handle writes nothing; otherwise marker 102 with the
        // key is written and the key becomes active.
        if( newDrawingGraphicsKey < 0 ) {
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( getActiveId() != newDrawingGraphicsKey ) {
            writeSizedOp( out, 102, newDrawingGraphicsKey );
            setActiveId( newDrawingGraphicsKey );
        }
    }

    /**
     * Writes a color with swapped red and blue and an inverted alpha.
     */
    private final void writeColorRgb( final PdfBuffer ch, final int color, int rgb ) {
        // Writes the marker, a length of 4, and the color with red and blue swapped and the top
        // byte inverted. For example, 0xFF112233 becomes 0x00332211, 0 becomes 0xFF000000, and -1
        // becomes 0x00FFFFFF.
        ch.writeValue( color );
        ch.writeValue( 4 );
        ch.writeInt( ~rgb & ~0xffffff | rgb << 16 & 0xff0000 | rgb & 0xff00 | rgb >> 16 & 0xff );
    }

    /**
     * Writes a marker followed by a value with length prefix.
     */
    private final void writeSizedOp( PdfBuffer out, int mark, int size ) {
        // Writes the marker, then the value framed by its back-patched length.
        out.writeValue( mark );
        int within = out.size();
        out.writeValue( size );
        out.patchLength( within, out.size() - within );
    }

    /**
     * Encodes an exception into a buffer that represents an error response for
     * the Viewer.
     *
     * @param exception
     *            the exception to encode.
     * @return the encoded exception.
     */
    public static final byte[] encodeError( Throwable exception, Properties properties ) {
        // Prompt requests use a separate response. Otherwise the response has the signature,
        // version block and one error block (1), followed by a checksum. The error block holds
        // code and message, export format, engine version, Java and OS info, cache type (-1
        // without cache) and the stack trace.
        if( exception instanceof PromptRequestWarning ) {
            return encodePrompt( (PromptRequestWarning)exception, properties );
        }
        PdfBuffer ph = new PdfBuffer();
        writeSignature( ph );
        writeHeader( ph );
        // write error list
        ph.writeValue( 1 );
        int currentLength = ph.size();
        if( exception instanceof ReportException ) {
            ph.writeInt( ( (ReportException)exception ).getErrorCode() );
            ph.writeString( ( (ReportException)exception ).msg );
        } else {
            ph.writeInt( 0 );
            String msg = exception.getMessage();
            // Missing or short messages (under 20 chars) get the simple class name. A
            // NullPointerException without message yields NullPointerException, and an IOException
            // with message bad yields IOException: bad.
            if( msg == null || msg.length() < 20 ) {
                String exceptionName = exception.getClass().getName();
                exceptionName = exceptionName.substring( exceptionName.lastIndexOf( '.' ) + 1 );
                msg = msg != null ? exceptionName + ": " + msg : exceptionName;
            }
            ph.writeString( msg );
        }
        // export_fmt falls back to init, and init falls back to an empty string.
        ph.writeString( properties.getProperty( "export_fmt", properties.getProperty( "init", "" ) ) );
        ph.writeString( Engine.getVersion() );

        String sysInfo;
        try {
            // System property reads can throw a SecurityException; in that case an empty string is
            // written.
            sysInfo = System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" );
        } catch( Throwable e ) {
            sysInfo = "";
        }
        ph.writeString( sysInfo );

        try {
            sysInfo = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
        } catch( Throwable e ) {
            sysInfo = "";
        }

        ph.writeString( sysInfo );

        Cache cache = Cache.getCache();
        ph.writeValue( cache != null ? cache.getType() : -1 );

        StringWriter sw = new StringWriter();
        exception.printStackTrace( new PrintWriter( sw ) );
        ph.writeString( sw.toString() );
        // back-patch
        ph.patchLength( currentLength, ph.size() - currentLength );
        // evaluate checksum
        writeChecksum( ph );
        return ph.toByteArray();
    }

    /**
     * Encodes a prompt request into a buffer that represents a response for
     * the Viewer.
     *
     * @param war
     *          the PromptRequestWarning to encode.
     * @return the encoded prompt.
     */
    private static final byte[] encodePrompt( PromptRequestWarning war, Properties properties ) {
        // Block 80 holds the prompt count, then per prompt a flag: 0 for a hidden prompt with
        // nothing after it, or 1 followed by its strings, value lists, type and six booleans as 0
        // or 1. No version block is written, unlike encodeError.
        PdfBuffer ph = new PdfBuffer();
        writeSignature( ph );
        ph.writeValue( 80 );
        int currentLength = ph.size();
        PromptDescriptor[] prompts = war.prompts;
        ph.writeValue( prompts.length );
        for( int i = 0; i < prompts.length; i++ ) {
            PromptDescriptor prompt = prompts[i];
            if( prompt.hidden ) {
                ph.writeValue( 0 );
            } else {
                ph.writeValue( 1 );
                ph.writeString( prompt.name );
                ph.writeString( prompt.promptText );
                ph.writeString( prompt.description );
                writeStrings( ph, prompt.defaultValues );
                writeStrings( ph, prompt.currentValues );
                ph.writeValue( prompt.valueType );
                ph.writeValue( prompt.multipleValues ? 1 : 0 );
                ph.writeValue( prompt.rangeValues ? 1 : 0 );
                ph.writeValue( prompt.discreteValues ? 1 : 0 );
                ph.writeValue( prompt.editable ? 1 : 0 );
                ph.writeValue( prompt.allowCustomValues ? 1 : 0 );
                ph.writeValue( prompt.cascading ? 1 : 0 );
                ph.writeString( prompt.editMask );
                ph.writeString( prompt.minimumValue );
                ph.writeString( prompt.maximumValue );
                ph.writeString( prompt.getDefaultValueText() );
                ph.writeString( prompt.getCurrentValueText() );
            }
        }
        // back-patch
        ph.patchLength( currentLength, ph.size() - currentLength );
        // evaluate checksum
        writeChecksum( ph );
        return ph.toByteArray();
    }

    private static final void writeStrings( PdfBuffer ph, String[] value ) {
        // Writes the count, then each string; a null array throws, so finishPage writes the 0
        // count itself for a null list.
        ph.writeValue( value.length );
        for( int i = 0; i < value.length; i++ ) {
            ph.writeString( value[i] );
        }
    }

    /**
     * Saves the buffer positions and graphics states to a context.
    **/
    final void saveContext( Context context ) {
        // Only buffer sizes are stored, so a restore drops whatever was appended afterward. The
        // graphics states are copied into the context's own objects.
        context.bodyPosition = auxBuffer.size();
        context.headerPosition = headerBuffer.size();
        context.pagePosition = pageBuffer.size();
        graphicsState.copyTo( context.graphicsState );
        altGraphicsState.copyTo( context.alternateGraphicsState );
    }

    /**
     * Reverts the buffer positions and graphics states to a context.
    **/
    void restoreContext( Context context ) {
        auxBuffer.setSize( context.bodyPosition );
        headerBuffer.setSize( context.headerPosition );
        pageBuffer.setSize( context.pagePosition );
        context.graphicsState.copyTo( graphicsState );
        context.alternateGraphicsState.copyTo( altGraphicsState );
    }

    /**
     * Helper to keep track of the state of a graphics.
    **/
    private static class GraphicsContext {

        /**
         * Last stroke or font value written through writeStrokeWidth; -1 after reset.
         */
        int lineWidth;

        int foreColor;

        Paint foreGradient;

        int backColor;

        Paint backGradient;

        /**
         * Last style number written by writeMode; -1 after reset, so any real number triggers a
         * write.
         */
        int mode;

        /**
         * Copies all six fields; the gradient objects are shared references, not copied.
         */
        void copyTo( GraphicsContext target ) {
            target.lineWidth = lineWidth;
            target.foreColor = foreColor;
            target.foreGradient = foreGradient;
            target.backColor = backColor;
            target.backGradient = backGradient;
            target.mode = mode;
        }

        /**
         * Fore 0 and back -1 are the same values finishRun writes at the start of each element.
         */
        void reset() {
            lineWidth = -1;
            foreColor = 0;
            foreGradient = null;
            backColor = -1;
            backGradient = null;
            mode = -1;
        }
    }

    /**
     * Saved state of the renderer.
    **/
    private final class Context {

        /**
         * Size of auxBuffer at save time; headerPosition and pagePosition hold the sizes of
         * headerBuffer and pageBuffer.
         */
        int bodyPosition;

        int headerPosition;

        int pagePosition;

        GraphicsContext graphicsState;
        {
            // Each context owns its own state objects, so saving into it never aliases the
            // renderer's live state.
            graphicsState = new GraphicsContext();
        }
        GraphicsContext alternateGraphicsState;
        {
            alternateGraphicsState = new GraphicsContext();
        }
    }

    /**
     * Keeps track of a renderer state.
    **/
    private final class RendererJava2SavePoint extends Report.RendererSavePoint {

        /**
         * Filled by writeSavePoint and read back by readSavePoint.
         */
        private final Context savedContext;
        {
            savedContext = new Context();
        }
    }

    private void beginPage() {
        // Only the exact string true for compress.font.viewer enables compression; the default is
        // false.
        compressFonts =
        "true".equals( ReportConfig.configuration.get( "compress.font.viewer", "false" ) );
    }

    /**
     * Handle last written by writeGraphicsHandle. It starts at 0, so a first request for handle 0
     * writes nothing.
     */
    private transient int activeId;


    /**
     * Sets the current graphics handle.
     */
    void setActiveId( int newId ) {
        this.activeId = newId;
    }

    /**
     * Gets the current graphics handle.
     */
    int getActiveId () {
        return this.activeId;
    }

    private transient int pendingId;

    void renderGroupHeaders( int id ) {
        // Only stores the id, which getPendingId returns.
        pendingId = id;
    }

    int getPendingId() {
        return pendingId;
    }

    /**
     * Receives section open boxes from layoutSection. Both this and pageBuffer are emitted in
     * finishPage before auxBuffer and then emptied.
     */
    private transient PdfBuffer headerBuffer;
    /**
     * Receives lines and shapes drawn from the header, written with altGraphicsState.
     */
    private transient PdfBuffer pageBuffer;


    private transient CommandGraphics graphics;

    /**
     * Snapshot moved by saveBreakState and markSectionEnd and restored by processSection.
     */
    private transient Context savedState;

    /**
     * Lays out text and field elements in renderElement and writes their text.
     */
    private transient FieldFormatter placer;

    /**
     * Returns the embedded font for the name; a new font or a font with more
     * glyphs is sent to the viewer.
     */
    private EmbeddedFont embedFont( TrueTypeSubset subset, String name, int count ) throws IOException {
        // Fonts are keyed by name plus style. A new font gets id size + 1, so ids start at 1, and
        // its stream is added. An existing font whose count grew is rewritten at slot id - 1: font
        // id 1 rising from 40 to 55 glyphs replaces slot 0. The stream always uses the subset
        // stored when the font was first embedded.
        EmbeddedFont font = (EmbeddedFont)embeddedFonts.get( name );
        if( font == null ) {
            int b = embeddedFonts.size() + 1;
            font = new EmbeddedFont( subset, b, count );
            embeddedFonts.put( name, font );
            addFontStream( createFontStream( font ) );
        } else if( font.glyphCount < count ) {
            font.glyphCount = count;
            replaceFontStream( createFontStream( font ), font.id - 1 );
        }
        return font;
    }

    /**
     * A SpacedFont is replaced by its base font, so embedding and the table entry use the
     * underlying font.
     */
    private FontMetricsBase unwrapFont( FontKey key ) {
        FontMetricsBase font = key.getFont();
        FontMetricsBase result;
        if( font instanceof SpacedFont ) {
            result = ( (SpacedFont)font ).getBaseFont();
        } else {
            result = font;
        }
        return result;
    }

    /**
     * Writes a piece of text with one font and returns its measured width.
     */
    private int drawTextSegment( String text, int absX, int boxY, final int ident, int width, int angle, int color, int alignment, FontKey key ) {
        // Measures the text in its font. For ident 4, the run width is the measured width, and
        // underline and strikeout are collected as pending boxes. Other idents flush pending lines
        // and use the given width.
        int textWidth = key.getFont().stringWidth( text );
        int chunkWidth;
        if( ident == 4 ) {
            chunkWidth = textWidth;
            boolean stripLineBar = false;
            if( key.isUnderline() ) {
                stripLineBar = true;
                startLine( absX, boxY, angle, key, chunkWidth, alignment );
            } else {
                initRenderers();
            }
            if( key.isStrikeout() ) {
                stripLineBar = true;
                placeBarRun( absX, boxY, angle, key, chunkWidth, alignment );
            } else {
                applyTranslations();
            }
            if( stripLineBar ) {
                // the lines are written as boxes, so the font must not draw them
                key = new FontKey( key.getFont(), key.getColor(), key.getStyle() & ~4 & ~8 );
            }
        } else {
            initRenderers();
            applyTranslations();
            chunkWidth = width;
        }
        // Symbol font text is moved into the F000 range, and the key's index in the font table
        // becomes the run's font number.
        if( key.getFont().isSymbolFont() ) {
            text = encodeSymbols( text );
        }
        writeTextRun( text, absX, boxY, (byte)( ident ), (short)angle, (short)( setListLayout( key ) ), color, chunkWidth, width, alignment, auxBuffer );
        // The measured width is returned so renderBox can move the next segment's x.
        return textWidth;
    }
}
