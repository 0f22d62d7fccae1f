/*
 * Turns laid-out report content into a binary command stream for a thin client viewer, where each
 * block is a command code followed by its payload. Element renderers append drawing commands to
 * pendingBuffer and outputBuffer. For the root encoder, renderPageContent then writes header,
 * font-table and border-key blocks ahead of those buffers and seals the stream with an Adler-32
 * checksum. Child encoders created for subreports share the parent's font, border-key and image
 * tables, so every index in the stream refers to one table per report. A Context mirror of the
 * colors and line style last sent lets the setters skip redundant commands, and save points roll
 * both buffers and that mirror back together. Subset font data is encoded into separate
 * checksummed blocks kept in fontCache rather than in the page stream.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.cache.ReportPageList;
import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.encode.PassThroughImage;
import com.inet.report.encode.PngEncoder;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.FontWrapper;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ObjectCache;
import com.inet.report.layout.ScaledFont;
import com.inet.report.layout.ShapeItem;
import com.inet.report.layout.StyleKey;
import com.inet.report.layout.TextRun;
import com.inet.report.list.ByteArrayList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.pool.TrueTypeSubsetWriter;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.FontFamilyMapper;
import com.inet.report.util.LayoutCell;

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
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.Adler32;

/**
 * Writes the data stream for thin client viewers.
 */
public final class ReportEncoder extends DocumentContext {

    /**
     * Read from the configuration by calculateFooterHeight during root initialization.
     * encodeStyleKey writes it as a flag in block 54 and passes it to getFontData, so the flag and
     * the font bytes that follow always agree.
     */
    private boolean compressFonts = false;
    /**
     * Object cache for layout items.
     */
    private transient ArrayList layoutItems;

    /**
     * element keys
     */
    private transient ArrayList elementKeys;

    /**
     * Cache of the encoded font data blocks.
     */
    private transient ByteArrayList fontCache;

    /**
     * Maps a "family + style + space + size" string to the Integer index of its TextRun in
     * layoutItems. indexOfText and indexOfLayoutItem build keys of the same form. Color is not
     * part of the key, so runs that differ only in color share one index, and the entry keeps the
     * color of the run registered first.
     */
    private transient HashMap itemIndex;

    /**
     * Snapshot of buffer sizes and drawing state, saved by beginSection and markSectionDone and
     * restored by enterSection. Restoring truncates both buffers back to the saved sizes.
     */
    private transient Context sectionContext;

    /**
     * Graphics facade used for charts, encoded images, gradient paints and queued shapes;
     * initRendering creates one per encoder.
     */
    private transient CommandGraphics graphics;

    transient int pageCount4;

    /**
     * Identifier last sent with command 102; setGraphicsId writes the command only when the
     * requested id differs from this value.
     */
    transient int graphicsId;

    /**
     * Mirror of the fore, fill and stroke values, paints and line style last written to the
     * stream. The set* methods compare against it and skip commands that would change nothing, so
     * it has to be updated whenever such a command is written.
     */
    private transient Context currentContext2;

    /**
     * In this class only renderSectionLines and the leading stroke command in renderPageContent
     * write here. renderPageContent copies it into the output ahead of pendingBuffer and then
     * empties it, and restoreContext truncates it together with pendingBuffer.
     */
    private transient ByteWriter outputBuffer;

    /**
     * Created in initRendering; renderBlock uses it to lay out a text or field element and then to
     * finish it.
     */
    private transient LayoutHelper paragraphLayout;

    /**
     * LayoutCell entries queued by queueShape for non-numbering shapes. The field is null when
     * nothing is queued; translateTexts draws the entries, clears the list and sets the field back
     * to null.
     */
    private transient ArrayList pendingShapes;

    /**
     * Formatted numbering label plus a trailing dot. renderShapeElement sets it for shape types 5
     * to 9, and it is copied into groupPath when a ListChunk starts.
     */
    private transient String numberPrefix;

    /**
     * Numbering path kept by the ListChunk case of renderLayoutNode: it is set from numberPrefix
     * at a list start and cut back by one level at a list end.
     */
    private transient String groupPath;

    /**
     * Report date in milliseconds, captured in initRendering and written into block 6 of the root
     * stream.
     */
    private transient long startTime;

    /**
     * The StyleKey object is the whole font information object.
     *
     */
    private transient HashMap fontKeys;

    /**
     * Passed together with imageTable to the native font lookup in layoutText. A root encoder
     * creates both, and children reuse the parent's instances.
     */
    private transient ObjectCache imageCache;

    private transient Hashtable imageTable;

    /**
     * The start x-coordinate of a single text.
     */
    private transient int runStartX = -1;

    /**
     * The start y-coordinate of a single text.
     */
    private transient int runStartY = -1;

    /**
     * The end x-coordinate of a single text run.
     */
    private transient int runEndX = -1;

    /**
     * The end y-coordinate of a single text run.
     */
    private transient int runEndY = -1;

    /**
     * The thickness of the run line.
     */
    private transient int runHeight = -1;

    /**
     * The offset of the run line from the text position.
     */
    private transient int runWidth = -1;

    /**
     * The color of a single text run over all texts.
     */
    private transient int runColor = -1;

    /**
     * The begin x-coordinate of a single text.
     */
    private transient int lineStartX = -1;

    /**
     * The begin y-coordinate of a single text.
     */
    private transient int lineStartY = -1;

    /**
     * The end x-coordinate of a single text.
     */
    private transient int lineEndX = -1;

    /**
     * The end y-coordinate of a single text.
     */
    private transient int lineEndY = -1;

    /**
     * The offset of the line from the text position.
     */
    private transient int lineWidth = -1;

    /**
     * The thickness of the line.
     */
    private transient int lineHeight = -1;

    /**
     * The color of a single text run over all texts.
     */
    private transient int lineColor = -1;

    /**
     * The rotation of a single text, used for horizontal lines too.
     */
    private transient int rotation;

    /**
     * The rotation mode of a single text, used for horizontal lines too.
     */
    private transient int rotationMode;

    /**
     * Magic bytes at the start of every data block.
     */
    private final static byte[] HEADER_MAGIC = { 26, 88, 77, 76 };

    /**
     * Subreports get a child encoder built from this one. initRendering links an encoder to its
     * parent's shared tables whenever preRenderStage is non-zero.
     */
    @Override
    final ReportContext newChildEngine() {
        return new ReportEncoder( this );
    }

    /**
     * Creates an instance.
     *
     * @param parent
     *            the parent context
     *
     * @see ReportContext#newChildEngine()
     */
    private ReportEncoder( ReportEncoder parent ) {
        super( parent );
    }

    /**
     * Creates a new encoder instance for the specified report.
     *
     * @param engine
     *            the report to export
     *
     */
    public ReportEncoder( Engine engine ) {
        // init binds the engine; the shared tables are created later, in initRendering.
        init( engine );
    }

    /**
     * Registers the fonts and the element key of an element without rendering it.
     */
    final Object resolveElement2( Element element, CancelException item ) {
        // The border key is registered first so that its index exists before rendering; the
        // returned index is not needed here. Element type 36 is handled as one FieldElement with a
        // single font. Every other type is cast to Text, and each part of every paragraph
        // registers its own TextRun, with layoutText supplying the descriptor used in the TextRun
        // key.
        countRows( element );
        if( element.type == 36 ) {
            FieldElement t = (FieldElement)element;
            FontDescriptor font1 = layoutText( t.getFontName( this ), t.getFontStyle( this ), t.getFontSize( this ), "" );
            indexOfLayoutItem( new TextRun( font1, t.getFontColor( this ), t.getFontStyle( this ) ) );
            return null;
        }
        Text t = (Text)element;
        for( int i = 0; i < t.paragraphs.length; i++ ) {
            Paragraph psch = t.paragraphs[i];
            for( int j = 0; j < psch.parts.length; j++ ) {
                AbstractFontElement ph = psch.parts[j];
                FontDescriptor f2 = layoutText( ph.getFontName( this ), ph.getFontStyle( this ), ph.getFontSize( this ), "" );
                indexOfLayoutItem( new TextRun( f2, ph.getFontColor( this ), ph.getFontStyle( this ) ) );
            }
        }
        return null;
    }

    /**
     * Initializes the buffers and caches, shared with the parent for sub renderers.
     */
    @Override
    final void initRendering() {
        // Each encoder gets its own layout helper, graphics, output buffer and contexts, and its
        // run and line collectors start empty with -1 coordinates.
        this.paragraphLayout = LayoutHelper.create( this );
        this.graphics = new CommandGraphics( this );

        outputBuffer = new ByteWriter();
        currentContext2 = new Context();
        sectionContext = new Context();
        this.startTime = this.getDate().getTime();

        resetRunState();

        resetLineState();

        // The root creates the tables that all nested encoders share and reads the font
        // compression setting; it returns early so nothing is taken from a parent.
        if( preRenderStage == 0 ) {
            elementKeys = new ArrayList();
            layoutItems = new ArrayList();
            itemIndex = new HashMap();

            imageCache = new ObjectCache();
            imageTable = new Hashtable();

            calculateFooterHeight();
            return;
        }
        // Child encoders reuse the parent's tables, so the layoutItems and elementKeys indices
        // that a subreport writes match the tables the root writes into its header blocks. Copying
        // the parent's current colors and line style keeps duplicate suppression aligned with what
        // has already been written.
        ReportEncoder parent = (ReportEncoder)this.getParent2();
        layoutItems = parent.layoutItems;
        itemIndex = parent.itemIndex;
        elementKeys = parent.elementKeys;
        imageCache = parent.imageCache;
        imageTable = parent.imageTable;

        Context parentContext = parent.currentContext2;
        currentContext2.fillColor = parentContext.fillColor;
        currentContext2.strokeColor = parentContext.strokeColor;
        currentContext2.foreColor = parentContext.foreColor;
        currentContext2.lineStyle = parentContext.lineStyle;
    }

    /**
     * Resets the values of the first line run.
     */
    private void resetRunState() {
        // Clears the start point, end x, offset and thickness of the run collected by
        // updateVerticalRun; renderLoop reads runStartY == -1 as no run open. runEndY and runColor
        // keep their values, and updateVerticalRun overwrites both before any later draw.
        runWidth = -1;
        runHeight = -1;
        runEndX = -1;
        runStartY = -1;
        runStartX = -1;
    }

    /**
     * Resets the values of the second line run.
     */
    private void resetLineState() {
        // Counterpart for the line collected by updateHorizontalRun; renderBody reads lineStartY
        // == -1 as no line open. lineEndY and lineColor are overwritten by updateHorizontalRun
        // before any later draw.
        lineWidth = -1;
        lineHeight = -1;
        lineStartY = -1;
        lineStartX = -1;
        lineEndX = -1;
    }

    /**
     * Creates the font cache, or lets the parent create it.
     */
    private void prepareAndFetchData2() throws ReportException {
        // A non-null fontCache means the cache already exists, so repeated calls return at once.
        // When reportLogger is a ReportPageList, the root keeps the font blocks in another
        // ReportPageList keyed like the report's own entry but tagged "font"; otherwise it keeps
        // them in memory. Child encoders only delegate to their parent and leave their own
        // fontCache null.
        if( fontCache != null ) {
            return;
        }

        if( preRenderStage == 0 ) {
            // cache for font list
            if( reportLogger instanceof ReportPageList ) {
                ReportCacheKey rck = ( (ReportPageList)reportLogger ).getKey();
                ReportCacheKey fcrck;
                fcrck = new ReportCacheKey( rck.getReport(), rck.getParameter(), "font", rck.getVGen() );
                fcrck = fcrck.create( rck.isRequestScheduleInProcessReport() );
                fontCache = new ReportPageList( fcrck );

            } else {
                fontCache = new ByteArrayList();
            }
            // The graphics engine receives the same list instance.
            getGraphicsEngine().fontCache = fontCache;

            // The null placeholder at index 0 makes each StyleKey id, assigned as fontKeys.size()
            // + 1, equal to the position of its block in fontCache. That is what lets
            // fontCache.set(..., id) replace a font block in place.
            fontCache.add( null );
            fontKeys = new HashMap();

        } else {
            ReportEncoder parent = (ReportEncoder)this.getParent2();
            parent.prepareAndFetchData2();
        }
    }

    /**
     * Writes the data stream of all elements and sections of this report
     * encoder.
     */
    @Override
    final void renderPageContent() {
        // A non-empty outputBuffer first gets a stroke color command (18) carrying -1, appended
        // after the commands already in it.
        if( outputBuffer.size() > 0 ) {
            writeColorInt( outputBuffer, 18, -1 );
        }

        // Only the root writes the stream header and the tables: magic and length placeholder
        // first, then block 0 holding the engine version and the string "2.1".
        if( preRenderStage == 0 ) {
            ByteWriter out = this.outputWriter;
            writeMagic( out );
            out.writeInt( 0 );
            int lc = out.size();
            out.writeString( Engine.getVersion() );
            out.writeString( "2.1" );
            out.setBlockLength( lc, out.size() - lc );

            // When control is 1, block 5 carries viewer options as a bit mask: 0x01 form print,
            // 0x02 printing, 0x04 clipboard, 0x08 export, 0x10 group tree (only when pagination is
            // needed), 0x20 font auto scaling and 0x40 paper format 256. For example, enabling
            // only printing and export gives 0x0A.
            if( control == 1 ) {
                out.writeInt( 5 );
                int start = out.size();
                int formats = 0;
                if( rptSrc.isFormPrint() ) {
                    formats |= 0x01;
                }
                if( rptSrc.isPrintingEnabled() ) {
                    formats |= 0x02;
                }
                if( rptSrc.isClipboardEnabled() ) {
                    formats |= 0x04;
                }
                if( rptSrc.isExportEnabled() ) {
                    formats |= 0x08;
                }
                if( rptSrc.isGroupTreeVisible()
                        && this.needsPagination() )
                {
                    formats |= 0x10;
                }
                if( ReportViewerSupport.isFontAutoScaling() ) {
                    formats |= 0x20;
                }
                if( rptSrc.getPaperFormat() == 256 ) {
                    formats |= 0x40;
                }

                out.writeInt( formats );
                // A null list of enabled formats is written as a count of 0, which is the same
                // shape writeStrings produces for an empty array.
                String[] formatNames = rptSrc.getEnabledFormats();
                if( formatNames == null ) {
                    out.writeInt( 0 );
                } else {
                    writeStrings( out, formatNames );
                }
                out.writeString( this.summaryInfo.getReportTitle() ); // report title
                String path = reportLocation.getPath(); // report name

                // The report path is cut down to its base name. For "reports/sales.rpt", the last
                // '.' at 13 gives "reports/sales", then the last '/' at 7 gives "sales". Both
                // checks need an index above 0, so "/sales.rpt" keeps its leading slash and
                // becomes "/sales".
                int index = path.lastIndexOf( '.' );
                if( index > 0 ) {
                    path = path.substring( 0, index );
                }

                index = path.lastIndexOf( '/' );
                if( index > 0 ) {
                    path = path.substring( index + 1 );
                }

                out.writeString( path );
                out.setBlockLength( start, out.size() - start );
            }

            // Block 6 holds the control value, the printable width and height (page size minus
            // both margins), the four margins, the page mode and the start time. For example, a
            // page width of 12240 with margins of 720 and 720 gives 10800.
            out.writeInt( 6 );
            lc = out.size();
            out.writeInt( control );
            out.writeInt( pageWidth - marginLeft - marginRight );
            out.writeInt( pageHeight - marginTop - marginBottom );
            out.writeInt( marginLeft );
            out.writeInt( marginRight );
            out.writeInt( marginTop );
            out.writeInt( marginBottom );
            out.writeInt( pageMode );
            out.writeLong( this.startTime );
            out.setBlockLength( lc, out.size() - lc );

            // Layout items and element keys are written after the header and before all drawing
            // commands, so every font and border index is defined before any command uses it.
            // writeLayoutItems also fills fontCache as a side effect. The checksum is written last
            // and covers the whole root stream.
            writeLayoutItems( this.outputWriter );
            writeElementKeys( this.outputWriter );

            this.outputBuffer.writeTo( this.outputWriter );
            this.pendingBuffer.writeTo( this.outputWriter );

            writeChecksum( this.outputWriter );
        } else {
            // A child only appends its buffers; the framing and the checksum come from the root.
            this.outputBuffer.writeTo( this.outputWriter );
            this.pendingBuffer.writeTo( this.outputWriter );
        }
        // outputBuffer is emptied once its content is copied, and writeBuffer then receives the
        // writer and currentY.
        this.outputBuffer.setSize( 0 );
        writeBuffer( this.outputWriter, this.currentY );
    }

    /**
     * Removes unused saved resources.
     */
    @Override
    final void cleanupEngine() {
        // Slot 0 of fontCache receives EMPTY_BYTES in place of its null placeholder. Without a row
        // selection nothing else happens.
        if( fontCache != null ) {
            fontCache.set( EMPTY_BYTES, 0 );
        }
        if( this.getRowSelection() == null ) {
            return;
        }
        // The engine stays locked for the whole loop. Catching ArrayIndexOutOfBoundsException
        // aborts the remaining callbacks but still reaches setLocked(false).
        this.setLocked( true );

        // growId is the distance of this control from baseControl and is passed to every
        // callback's renderFor.
        int growId = control - baseControl;

        int currentIndex = -1;
        int rows = this.getRowSelection().size();

        try {
            // Entries are grouped by savedLeft. Whenever it changes, the open stored chunk is
            // signed and saved, and the next one is loaded into pendingBuffer. For savedLeft
            // values 3, 3, 5: chunk 3 is loaded and gets two callbacks, then it is signed and
            // saved, chunk 5 is loaded and rendered, and the writeSignedChunk after the loop saves
            // 5. The first writeSignedChunk sees -1 and writes nothing, and entries with a null
            // element are skipped.
            for( int i = 0, length = rows; i < length; i++ ) {
                CancelException list = (CancelException)this.getRowSelection().get( i );
                if( list.element != null ) {
                    // separate callback areas
                    if( list.savedLeft != currentIndex ) {
                        this.writeSignedChunk( pendingBuffer, currentIndex ); // end chunk
                        currentIndex = list.savedLeft;
                        this.writeChunk( pendingBuffer, currentIndex ); // start chunk
                    }
                    // force colors
                    currentContext2.lineStyle = -1;
                    currentContext2.foreColor = -1;
                    currentContext2.fillColor = -1;
                    currentContext2.strokeColor = 0;
                    this.setFillColor( 0, pendingBuffer );
                    this.setStrokeColor( -1, pendingBuffer );

                    list.renderFor( growId );
                }
            }
            this.writeSignedChunk( pendingBuffer, currentIndex ); // end chunk

            // Fonts may have gained glyphs during the callbacks. The same StyleKey logic as in
            // writeLayoutItems adds new subset fonts and rewrites the block of any font whose used
            // glyph count grew. A failure on one font is logged and the loop moves on to the next.
            if( fontCache != null ) {
                // resending font info

                for( int i = 0; i < layoutItems.size(); i++ ) {
                    TextRun item = (TextRun)layoutItems.get( i );
                    FontDescriptor font = item.getFont();
                    FontDescriptor realFont;
                    if( font instanceof FontWrapper ) {
                        realFont = ( (FontWrapper)font ).getDelegate();
                    } else {
                        realFont = font;
                    }
                    if( realFont instanceof ScaledFont ) {
                        try {
                            // need individual fonts
                            String key = new StringBuffer().append( realFont.getFamily() ).append( item.getStyle() ).toString();

                            ScaledFont sfont = (ScaledFont)realFont;
                            TrueTypeSubsetWriter subfont = sfont.getSubFont();
                            int glyphs = subfont.countUsedChars();

                            StyleKey sk = (StyleKey)fontKeys.get( key );
                            if( sk == null ) {
                                // new base font
                                int id = fontKeys.size() + 1;
                                sk = new StyleKey( subfont, id, glyphs );
                                fontKeys.put( key, sk );
                                fontCache.add( encodeStyleKey( sk ) );
                            } else {
                                // existing base font
                                int id = sk.id;
                                // sk.index holds the glyph count that was last encoded, and only a
                                // larger count triggers a new encoding of the block at position
                                // id.
                                if( sk.index < glyphs ) {
                                    // got more glyphs, send refreshed FONT
                                    sk.index = glyphs;
                                    fontCache.set( encodeStyleKey( sk ), id );
                                }
                            }
                        } catch( Throwable t ) {
                            ReportViewerSupport.logException( t );
                        }
                    }
                }
            }

        } catch( ArrayIndexOutOfBoundsException e ) {
            // abort the rendering of the remaining callbacks
        }
        this.setLocked( false );
    }

    /**
     * After the superclass marks the section done, the current buffer sizes and colors are saved,
     * so a later enterSection truncates back to this point.
     */
    @Override
    final void markSectionDone( Section section, int aX ) {
        super.markSectionDone( section, aX );
        this.saveContext( sectionContext );
    }

    /**
     * After the superclass call, both buffers are cut back to the sizes saved in sectionContext
     * and the mirror returns to the saved colors and line style.
     */
    @Override
    final void enterSection( Section section, boolean isNewTemplate ) throws ReportException {
        super.enterSection( section, isNewTemplate );
        this.restoreContext( sectionContext );
    }

    /**
     * Saves the buffer sizes and colors as they are at the start of the section.
     */
    @Override
    final void beginSection( final Section section ) {
        super.beginSection( section );
        this.saveContext( sectionContext );
    }

    /**
     * Reloads a stored chunk from reportLogger into the writer and drops its last four bytes,
     * which are the checksum appended by writeChecksum. New commands can then be appended, and
     * writeSignedChunk signs the chunk again.
     */
    private void writeChunk( ByteWriter out, int index ) {
        out.reset();
        out.write( reportLogger.get( index ) );
        out.setSize( out.size() - 4 );
    }

    /**
     * A negative index means no chunk is open, and nothing is written. Otherwise the length header
     * and checksum are refreshed and the bytes replace the stored chunk at the same index.
     */
    private void writeSignedChunk( ByteWriter out, int index ) {
        if( index >= 0 ) {
            writeChecksum( out );
            reportLogger.set( out.toByteArray(), index );
        }
    }

    /**
     * Writes the starting bytes to the stream (magic 4 bytes)
     *
     * @param writer
     *            the output stream.
     */
    static public void writeMagic( ByteWriter writer ) {
        // Every stream starts with the four magic bytes followed by a length placeholder, which
        // writeChecksum later patches with the final size.
        writer.write( HEADER_MAGIC );
        writer.writeLengthPlaceholder();
    }

    /**
     * Writes the Adler-32 checksum of the written data.
     *
     * @param out
     *            the output stream
     */
    static public void writeChecksum( ByteWriter out ) {
        // The header receives the current size plus the four checksum bytes about to be appended;
        // with 96 bytes written, 100 is stored. Patching happens before the Adler-32 pass, so the
        // checksum also covers the stored length and every byte from the magic on.
        out.writeIntAt( out.size() + 4, 4 );

        Adler32 a = new Adler32();
        byte[] data = out.getBuffer();
        a.update( data, 0, out.size() );
        int sum = (int)a.getValue();
        out.writeFixedInt( sum );
        if( ReportViewerSupport.isVerboseEnabled() ) {
            ReportViewerSupport.logTrace( "Sending checksum: " + sum + " for bytes:" + out.size() ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Prepare the renderer for drawing an element.
     *
     * @see #finishSection(Section, int)
     */
    @Override
    final void prepareRender() {
        // Only the root resets the mirror. A child keeps the state copied from its parent in
        // initRendering or prepareSubreport, because its commands continue the parent's stream.
        if( preRenderStage == 0 ) {
            // ensure that values are reset by writing them
            currentContext2.lineStyle = -1;
            currentContext2.fillColor = 0;
            currentContext2.foreColor = -1;
            currentContext2.strokeColor = -1;
        }
        super.prepareRender();
    }

    /**
     * Draws the line of the section.
     *
     * @param section
     *            the section
     * @param width
     *            the width of the line area
     * @param height
     *            the height of the line area
     */
    @Override
    final void renderSectionLines( final Section section, final int width, final int height ) {
        // The index from indexOfSection is written as a stroke command (18) straight into
        // outputBuffer, without going through setStrokeColor. A line op (35) follows at the
        // section position, shifted by the offsets and margins.
        int lineType = section.indexOfSection( this );
        if( lineType == -1 ) // no line for this section
        {
            return;
        }

        final ByteWriter out = this.outputBuffer;
        writeColorInt( out, 18, lineType );
        writeLineOp( out, section.xPosition + offsetX + marginLeft, section.yPosition + offsetY + marginTop, width, height );
    }

    final void finishSection( Section section, int heady ) {
        /* nothing to do */
    }

    /**
     * Block 10 holds one block 13 per layout item in index order, so the font index of a text
     * command is a position in this list. For a ScaledFont with used glyphs, the entry also
     * carries the id of its subset font block and the glyph count. Otherwise both are 0 and only
     * family, style and size are written.
     */
    private void writeLayoutItems( ByteWriter out ) {
        out.writeInt( 10 );
        int lc1 = out.size();
        for( int i = 0; i < layoutItems.size(); i++ ) {
            TextRun item = (TextRun)layoutItems.get( i );
            FontDescriptor font = item.getFont();
            FontDescriptor realFont;
            if( font instanceof FontWrapper ) {
                realFont = ( (FontWrapper)font ).getDelegate();
            } else {
                realFont = font;
            }
            int keyIndex = 0;
            int glyphs = 0; // glyphs
            int style = item.getStyle();
            // Font registration is guarded as a whole: any Throwable is logged and the entry falls
            // back to key index 0 and glyph count 0, so one failing font does not stop the table.
            if( realFont instanceof ScaledFont ) {
                try {
                    prepareAndFetchData2();
                    String key = new StringBuffer().append( realFont.getFamily() ).append( style ).toString();

                    ScaledFont sfont = (ScaledFont)realFont;
                    TrueTypeSubsetWriter subfont = sfont.getSubFont();
                    glyphs = subfont.countUsedChars();
                    if( glyphs > 0 ) {
                        StyleKey sk = (StyleKey)fontKeys.get( key );
                        if( sk == null ) {
                            // new font
                            keyIndex = fontKeys.size() + 1;
                            sk = new StyleKey( subfont, keyIndex, glyphs );

                            fontKeys.put( key, sk );
                            fontCache.add( encodeStyleKey( sk ) );

                        } else {
                            // existing font
                            keyIndex = sk.id;
                            if( sk.index < glyphs ) {
                                // got more glyphs, send refreshed FONT
                                sk.index = glyphs;
                                fontCache.set( encodeStyleKey( sk ), keyIndex );
                            }
                        }
                        // The synthetic style bits reported by the ScaledFont are removed from the
                        // written style, but only when a subset font was registered.
                        style &= ~( (ScaledFont)realFont ).getSyntheticStyle();
                    }
                } catch( Throwable t ) {
                    ReportViewerSupport.logException( t );
                    keyIndex = 0;
                    glyphs = 0;
                }
            }
            out.writeInt( 13 );
            int lc2 = out.size();
            out.writeString( realFont.getFamily() );
            out.writeInt( style );
            out.writeInt( realFont.getSize() );
            out.writeInt( keyIndex );
            out.writeInt( glyphs );
            out.setBlockLength( lc2, out.size() - lc2 );

        }
        out.setBlockLength( lc1, out.size() - lc1 );
    }

    /**
     * Encodes the font data of a StyleKey into a stream of bytes.
     *
     * @param sk
     *            the StyleKey containing the font data
     * @return the data.
     * @throws IOException
     *             if an I/O error occurs
     */
    private byte[] encodeStyleKey( StyleKey sk ) throws IOException {
        // Builds a separate checksummed stream for one subset font: block 52 holds the id, block
        // 53 the glyph count, and block 54 the compression flag, the data length and the data. An
        // IOException from getFontData propagates to the caller, which logs it.
        TrueTypeSubsetWriter subfont = sk.subFont;

        ByteWriter exp = new ByteWriter( sk.index * 500 );
        writeMagic( exp );
        exp.writeInt( 52 );
        int lc = exp.size();
        exp.writeInt( sk.id );
        exp.setBlockLength( lc, exp.size() - lc );
        exp.writeInt( 53 );
        lc = exp.size();
        exp.writeInt( sk.index );
        exp.setBlockLength( lc, exp.size() - lc );
        exp.writeInt( 54 );
        lc = exp.size();
        exp.writeBoolean( compressFonts );
        byte[] fontData = subfont.getFontData( compressFonts );
        exp.writeInt( fontData.length );
        exp.write( fontData );
        exp.setBlockLength( lc, exp.size() - lc );
        writeChecksum( exp );
        return exp.toByteArray();
    }

    /**
     * Writes the collected element keys.
     *
     * @param out
     *            the output stream to write to
     */
    private void writeElementKeys( ByteWriter out ) {
        // Block 12 holds one block 15 per border key in index order. Each carries the key's eight
        // ints as countRows built them, and setLineStyle refers to keys by this position.
        out.writeInt( 12 );
        int lc1 = out.size();
        for( int i = 0; i < elementKeys.size(); i++ ) {
            int[] ints = (int[])elementKeys.get( i );
            out.writeInt( 15 );
            int lc2 = out.size();
            for( int j = 0; j < ints.length; j++ ) {
                out.writeInt( ints[j] );
            }
            out.setBlockLength( lc2, out.size() - lc2 );
        }
        out.setBlockLength( lc1, out.size() - lc1 );
    }

    /**
     * Looks up the index for the border settings of the given element.
     *
     * @param element
     *            the element
     * @return the index in the object cache.
     */
    private int countRows( Element element ) {
        // The border key holds the four side line styles, the line width, marginY, marginX, and
        // only bit 4 of the style flags, so elements with equal values share one index.
        // renderBoxElement relies on this order, reading index 4 as the line width and indices 0
        // to 3 as side styles.
        int[] border = new int[] { element.getLeftLineStyle( this ), element.getRightLineStyle( this ),
                element.getTopLineStyle( this ), element.getBottomLineStyle( this ), element.getLineWidth( this ),
                element.marginY, element.marginX, element.getStyleFlags( this ) & 4 };
        return findOrAddKey( border );
    }

    /**
     * Searches linearly from the newest key backwards and compares every entry. An exact match
     * returns its index; otherwise the key is appended and gets the next index. With two stored
     * keys, a new key returns 2 and a repeat of the first returns 0. Keys are never removed here,
     * so indices stay valid for the whole report.
     */
    private int findOrAddKey( int[] border ) {
        for( int i = elementKeys.size() - 1; i >= 0; i-- ) {
            int[] k = (int[])elementKeys.get( i );
            int j;
            for( j = 0; j < k.length; j++ ) {
                if( k[j] != border[j] ) {
                    break;
                }
            }
            if( j == k.length ) {
                // object found
                return i;
            }
        }
        elementKeys.add( border );
        return elementKeys.size() - 1;
    }

    /**
     * Renders a block of a text.
     *
     * @param element
     *            the text element
     * @param heady
     *            the layout position
     * @return the bottom of the rendered block, or 0 if nothing was laid out.
     */
    private final int renderBlock( Element element, int heady ) {
        resolveRenderState( element );
        int bodyHeight;

        // A positive body height means something was laid out. In that case the shadow and border,
        // the link box and the tooltip come first. Then pending shapes are drawn, any run and line
        // still open are flushed, and an end marker closes the element. The bottom returned is
        // yPosition plus the laid-out height, not element.height.
        if( ( bodyHeight = paragraphLayout.layoutElement( element, heady, true, element.isCanGrow( this ) ) ) > 0 ) {

            // shadow and border
            drawShadowAndBorder( element.xPosition, element.yPosition, element.width, bodyHeight, element, pendingBuffer );

            // link area
            renderBox( element.xPosition, element.yPosition, element.width, bodyHeight, element, pendingBuffer );

            paragraphLayout.finish( element );

            if( pendingShapes != null ) {
                translateTexts();
            }

            renderLoop();
            renderBody();

            writeEndMarker( pendingBuffer );

            return element.yPosition + bodyHeight;
        }
        // When nothing was laid out, only the tooltip area is written, using the element's own
        // height, and 0 is returned.
        String toolTip;
        if( ( toolTip = element.getToolTip( this ) ) != null ) {
            writeTextWithLinks( element.xPosition, element.yPosition, element.width, element.height, (byte)1, toolTip, null, pendingBuffer );
        }
        return 0;
    }

    /**
     * Renders a field element.
     */
    @Override
    final int renderFieldElement( FieldElement text, int heady ) {
        return renderBlock( text, heady );
    }

    /**
     * Shift a string into the unicode private use area, starting at U+F000
     *
     * @param str
     *            the string to shift
     * @return the shifted string
     */
    private static String shiftToPrivateArea( String str ) {
        // ORs each char with 0xF000, so 'A' (0x0041) becomes 0xF041; renderLayoutNode applies this
        // to symbol font text.
        StringBuffer buffer = new StringBuffer();
        for( int i = 0; i < str.length(); i++ ) {
            buffer.append( (char)( 0xf000 | str.charAt( i ) ) );
        }
        return buffer.toString();
    }

    /**
     * Returns a font descriptor for a specified font.
     *
     * @param name
     *            the name of the font
     * @param style
     *            the style of the font
     * @param size
     *            the size of the font
     * @param parent
     *            not used
     * @return a font descriptor for a specified font.
     */
    public final FontDescriptor layoutText( String name, int style, int size, String parent ) {
        // With native fonts enabled, a ScaledFont from the worker thread lookup is preferred, and
        // the factory is used only when that lookup returns null. Without native fonts, the name
        // is first mapped to a logical family and no lookup takes place.
        if( ReportViewerSupport.isUseNativeFonts() ) {
            ScaledFont font = ThreadPool.WorkerThread.getOrCreateEntry( name, style, size, false, imageCache, imageTable );
            if( font != null ) {
                return font;
            }
        } else {
            name = FontFamilyMapper.toLogicalFontFamily( name );
        }
        return fontFactory.createFont( name, style, size, false );
    }

    /**
     * Renders a layout item - text chunk or shape
     *
     */
    @Override
    public final void renderLayoutNode( Chunk chunk, int x, int y, int mode ) {
        // Dispatches on the chunk type: 1 is text, 6 an image, 3 a shape, 4 a list start or end.
        // Other types are ignored.
        switch( chunk.getType() ) {

        case 1:
            LayoutTextItem list = (LayoutTextItem)chunk;

            String out = list.getText();
            // empty text string
            if( out == null || out.length() == 0 ) {
                return;
            }
            int rotation = CellUtil.getRotation( (TextProperties)this.getCurrentProperties() );
            int rt;
            // Text is skipped only when both the chunk width and the current properties' width are
            // 0. rt keeps the chunk width for the length field of the text command.
            if( ( rt = list.getWidth() ) == 0 && this.getCurrentProperties().getWidth() == 0 ) {
                return; // no width, do not write
            }

            TextRun item = list.getTextRun();
            int align = CellUtil.getAlignment( (TextProperties)this.getCurrentProperties() );
            int width;
            // In mode 4 the width is measured from the font, and decoration is collected.
            // Underline goes into the run of updateVerticalRun and strikeout into the line of
            // updateHorizontalRun, while text without the attribute closes the open run or line.
            // Adjacent decorated texts on one baseline therefore become one fill op. Any other
            // mode flushes both and uses the chunk width.
            if( mode == 4 ) {
                width = item.getFont().stringWidth( list.getText() );
                boolean underlineLine = false;
                if( item.isUnderline() ) {
                    underlineLine = true;
                    updateVerticalRun( x, y, rotation, item, width, align );
                } else {
                    renderLoop();
                }
                if( item.isStrikeout() ) {
                    underlineLine = true;
                    updateHorizontalRun( x, y, rotation, item, width, align );
                } else {
                    renderBody();
                }
                // Once a run or line has recorded the decoration, the TextRun sent with the text
                // has style bits 4 and 8 cleared. That style combination may register a new layout
                // item.
                if( underlineLine ) {
                    // strikeout and/or underline
                    item = new TextRun( item.getFont(), item.getColor(), item.getStyle() & ( ~4 & ~8 ) );
                }
            } else {
                renderLoop();
                renderBody();
                width = rt;
            }

            String text = list.getText();
            // Symbol font text is moved into the private use area before writing. The font index
            // comes from indexOfLayoutItem, which registers the run if it is new.
            if( item.getFont() instanceof ScaledFont && ( (ScaledFont)item.getFont() ).isSymbolFont() ) {
                // shift into the private use area
                text = shiftToPrivateArea( text );
            }
            writeText( text, x, y, (byte)mode, (short)rotation, (short)indexOfLayoutItem( item ), list.getColor(), width, rt, align,
                    pendingBuffer );

            break;

        case 6:
            ImageItem imgItem = (ImageItem)chunk;
            Image img = imgItem.getImage();

            // Image chunk dimensions are multiplied by 15, so a 100 by 40 image is drawn 1500 by
            // 600. The image is encoded with PngEncoder on every call.
            this.drawImageData( encodeImage( img ), x, y, imgItem.getWidth() * 15, imgItem.getHeight()
                    * 15, 1 );

            break;

        case 3:
            ShapeItem shape = (ShapeItem)chunk;
            renderShapeElement( shape, x, y, mode );
            break;

        case 4:

            final ListChunk group = (ListChunk)chunk;
            // A list start remembers the current numbering prefix. A list end removes the last
            // level: the scan finds the second '.' from the end and keeps everything up to it, so
            // "1.2.3." becomes "1.2.". With fewer than two dots, as in "1.", the path becomes
            // empty, and so it does when the second dot sits at position 0.
            if( group.isStart() ) {
                groupPath = this.numberPrefix;
                break;

            }
            int index = -1;

            if( groupPath == null ) {
                groupPath = ""; //$NON-NLS-1$
            }
            int j;
            loop: for( j = groupPath.length() - 1; j >= 0; j-- ) {
                if( groupPath.charAt( j ) == '.' ) {
                    if( index > -1 ) {
                        groupPath = groupPath.substring( 0, j + 1 );
                        break loop;
                    }
                    index = j;
                }
            }
            if( j <= 0 ) {
                groupPath = ""; //$NON-NLS-1$
            }
            break;

        default:
            break;
        }
    }

    /**
     * Update/start the first line run with the information given.
     *
     * @param x
     *            the x-coordinate of the text
     * @param y
     *            the y-coordinate of the text
     * @param angle
     *            the rotation of the text
     * @param item
     *            currently rendered text
     * @param width
     *            the width of the text
     * @param align
     *            the alignment of the text
     */
    private void updateVerticalRun( int x, int y, int angle, TextRun item, int width, int align ) {
        // A new run starts when the text leaves the current baseline: for 90 and 270 degrees that
        // means a different x, otherwise a different y. At 270 degrees with align 2 the run start
        // was shifted by ascent plus descent, so a text whose shifted x equals the start keeps the
        // run open.
        boolean startNew = false;
        boolean downwards = ( angle == 90 ) || ( angle == 270 );
        if( downwards ) {
            if( ( this.runStartX != -1 ) && ( x != this.runStartX ) ) {
                startNew = true;
            }
            if( ( angle == 270 ) && ( align == 2 ) ) {
                startNew &= ( x + item.getFont().getAscent() + item.getFont().getDescent() ) != this.runStartX;
            }
        } else {
            if( ( this.runStartY != -1 ) && ( y != this.runStartY ) ) {
                startNew = true;
            }
        }

        if( startNew ) {
            renderLoop();
        }

        // Opens a run when none is open and records the rotation and alignment. At 180 degrees the
        // text runs leftward, so the run starts at x + width. rotation and rotationMode are shared
        // with the line collector, so whichever collector opened last sets them for both.
        if( this.runStartX == -1 ) {
            if( angle != 180 ) {
                this.runStartX = x;
                if( ( angle == 270 ) && ( align == 2 ) ) {
                    this.runStartX += item.getFont().getAscent() + item.getFont().getDescent();
                }
            } else {
                this.runStartX = x + width;
            }
            this.runStartY = y;
            this.rotation = angle;
            this.rotationMode = align;
        }

        // The end point follows the text direction: at 90 degrees it lies width above y, at 270
        // width below, at 180 it is x, and otherwise x + width. Every call moves the end, so the
        // run spans from the first text to the latest one.
        switch( angle ) {
        case 90:
            this.runEndX = this.runStartX;
            this.runEndY = y - width;
            break;
        case 180:
            this.runEndX = x;
            this.runEndY = this.runStartY;
            break;
        case 270:
            this.runEndX = this.runStartX;
            this.runEndY = y + width;
            break;
        default:
            this.runEndX = x + width;
            this.runEndY = this.runStartY;
            break;
        }
        // Offset and thickness grow to the largest value seen in the run, and the color is that of
        // the latest text. For a font size of 200, the offset is 12 and the thickness 15, or 20
        // when bold (200 / 9.65334 = 20.7). renderLoop raises both to at least 15.
        this.runWidth = Math.max( this.runWidth, (int)( item.getFont().getSize() / 16.437788F ) );
        int newSize = item.isBold() ? (int)( item.getFont().getSize() / 9.65334F )
                : (int)( item.getFont().getSize() / 12.525581F );
        this.runHeight = Math.max( this.runHeight, newSize );
        this.runColor = item.getColor();
    }

    /**
     * Update/start the second line run with the information given.
     */
    private void updateHorizontalRun( int x, int y, int angle, TextRun item, int width, int align ) {
        // stricken/underline
        boolean startNew = false;
        // The line's offset from the baseline is size / 3.564151 for align 4 or 0, and otherwise
        // half the ascent; its thickness is size / 20.078432. A font size of 200 gives an offset
        // of 56 and a thickness of 9.
        int lineWidth = (int)( item.getFont().getSize() / 3.564151F ); // normal line
        if( align != 4 && align != 0 ) {
            lineWidth = item.getFont().getAscent() / 2;
        }

        int lineHeight = (int)( item.getFont().getSize() / 20.078432F );
        boolean downwards = ( angle == 90 ) || ( angle == 270 );
        if( downwards ) {
            if( ( this.lineStartX != -1 ) && ( x != this.lineStartX ) ) {
                startNew = true;
            }
            if( ( angle == 270 ) && ( align == 2 ) ) {
                startNew &= ( x + item.getFont().getAscent() + item.getFont().getDescent() ) != this.lineStartX;
            }
        } else {
            if( ( this.lineStartY != -1 ) && ( y != this.lineStartY ) ) {
                startNew = true;
            }
        }

        // Besides a baseline change, a different offset also ends the open line, so texts whose
        // sizes give different offsets get separate lines. Unlike the run collector, the thickness
        // is replaced rather than maximized.
        if( startNew || ( this.lineStartX != -1 ) && ( lineWidth != this.lineWidth ) ) {
            renderBody();
        }

        if( this.lineStartX == -1 ) {
            if( angle == 180 ) {
                this.lineStartX = x + width;
            } else {
                this.lineStartX = x;
            }
            this.lineStartY = y;
            this.rotation = angle;
            this.rotationMode = align;
        }

        switch( angle ) {
        case 90:
            this.lineEndX = this.lineStartX;
            this.lineEndY = y - width;
            break;
        case 180:
            this.lineEndX = x;
            this.lineEndY = this.lineStartY;
            break;
        case 270:
            this.lineEndX = this.lineStartX;
            this.lineEndY = y + width;
            break;
        default:
            this.lineEndX = x + width;
            this.lineEndY = this.lineStartY;
            break;
        }
        this.lineWidth = lineWidth;
        this.lineHeight = lineHeight;
        this.lineColor = item.getColor();
    }

    /**
     * Draws the collected first line run and resets it.
     */
    private void renderLoop() {
        // Nothing is drawn when no run is open. The offset places the bar relative to the baseline
        // according to rotation: unrotated it lies below y (top = y + offset), at 180 above it, at
        // 90 to the right, and at 270 to the left unless align is 2.
        if( this.runStartY != -1 ) {
            if( this.runHeight < 15 ) {
                this.runHeight = 15;
            }
            if( this.runWidth < 15 ) {
                this.runWidth = 15;
            }
            int left;
            int top;
            int right;
            int bottom;

            // rotate coordinates
            switch( this.rotation ) {
            case 90:
                left = this.runStartX + this.runWidth;
                top = this.runStartY;
                right = this.runEndX + this.runWidth;
                bottom = this.runEndY;
                break;
            case 180:
                left = this.runStartX;
                top = this.runStartY - this.runWidth - this.runHeight;
                right = this.runEndX;
                bottom = this.runEndY - this.runWidth - this.runHeight;
                break;
            case 270:
                if( this.rotationMode == 2 ) {
                    left = this.runStartX + this.runWidth;
                    right = this.runEndX + this.runWidth;
                } else {
                    left = this.runStartX - this.runWidth - this.runHeight;
                    right = this.runEndX - this.runWidth - this.runHeight;
                }
                top = this.runStartY;
                bottom = this.runEndY;
                break;
            default:
                left = this.runStartX;
                top = this.runStartY + this.runWidth;
                right = this.runEndX;
                bottom = this.runEndY + this.runWidth;
                break;
            }

            // send to client
            setStrokeColor( this.runColor, pendingBuffer );
            // For 0 and 180 degrees the bar's length is the x span and its thickness is runHeight.
            // A negative span is flipped, so left 1000 and right 400 give left 400 and width 600.
            // Vertical runs handle the y span the same way. Coordinates are shifted by the current
            // position, offsets and margins, and a stroke color command precedes the fill op.
            if( this.rotation % 180 == 0 ) {
                int w = right - left;
                if( w < 0 ) {
                    left += w;
                    w = -w;
                }
                writeFillOp( pendingBuffer, currentX + offsetX + marginLeft + left, currentY + offsetY + marginTop + top, w, this.runHeight );
            } else {
                int h = bottom - top;
                if( h < 0 ) {
                    top += h;
                    h = -h;
                }
                writeFillOp( pendingBuffer, currentX + offsetX + marginLeft + left, currentY + offsetY + marginTop + top, this.runHeight, h );
            }
            // reset loop
            resetRunState();
        }
    }

    /**
     * Draws the collected second line run and resets it.
     */
    private void renderBody() {
        // Uses the same drawing scheme as renderLoop for the line collector, but on the opposite
        // side: unrotated the bar lies above the baseline (top = y - offset), at 180 the offset is
        // added, and at 90 it is subtracted from x.
        if( this.lineStartY != -1 ) {
            if( this.lineHeight < 15 ) {
                this.lineHeight = 15;
            }
            if( this.lineWidth < 15 ) {
                this.lineHeight = 15;
            }
            int left;
            int top;
            int right;
            int bottom;

            // rotate coordinates
            switch( this.rotation ) {
            case 90:
                left = this.lineStartX - this.lineWidth;
                top = this.lineStartY;
                right = this.lineEndX - this.lineWidth;
                bottom = this.lineEndY;
                break;
            case 180:
                left = this.lineStartX;
                top = this.lineStartY + this.lineWidth - this.lineHeight;
                right = this.lineEndX;
                bottom = this.lineEndY + this.lineWidth - this.lineHeight;
                break;
            case 270:
                left = this.lineStartX + this.lineWidth - this.lineHeight;
                top = this.lineStartY;
                right = this.lineEndX + this.lineWidth - this.lineHeight;
                bottom = this.lineEndY;
                break;
            default:
                left = this.lineStartX;
                top = this.lineStartY - this.lineWidth;
                right = this.lineEndX;
                bottom = this.lineEndY - this.lineWidth;
                break;
            }

            // send to client
            setStrokeColor( this.lineColor, pendingBuffer );
            if( this.rotation % 180 == 0 ) {
                int w = right - left;
                if( w < 0 ) {
                    left += w;
                    w = -w;
                }
                writeFillOp( pendingBuffer, currentX + offsetX + marginLeft + left, currentY + offsetY + marginTop + top, w, this.lineHeight );
            } else {
                int h = bottom - top;
                if( h < 0 ) {
                    top += h;
                    h = -h;
                }
                writeFillOp( pendingBuffer, currentX + offsetX + marginLeft + left, currentY + offsetY + marginTop + top, this.lineHeight, h );
            }
            // reset loop
            resetLineState();
        }
    }

    @Override
    final int indexOfText( String name, int style, int size ) {
        // Looks up or registers a TextRun with color 0 for a font given by name, style and size.
        // The key, for example "Arial1 200" for style 1 and size 200, has the same form that
        // indexOfLayoutItem builds from a descriptor's family and size.
        String key = new StringBuffer().append( name ).append( style ).append( " " ).append( size ).toString(); //$NON-NLS-1$
        Object ix = itemIndex.get( key );

        if( ix != null ) {
            return ( (Integer)ix ).intValue();
        }
        FontDescriptor descriptor = this.layoutText( name, style, size, null );
        int keyIndex;
        layoutItems.add( new TextRun( descriptor, 0, style ) );
        keyIndex = layoutItems.size() - 1;
        itemIndex.put( key, new Integer( keyIndex ) );
        return keyIndex;
    }

    /**
     * Registers a TextRun under its font family, style and size. The returned index is what text
     * commands send as their font index, and writeLayoutItems later writes the table in this
     * order.
     */
    final private int indexOfLayoutItem( TextRun item ) {
        FontDescriptor font = item.getFont();
        String key = new StringBuffer().append( font.getFamily() ).append( item.getStyle() ).append( " " ).append( font.getSize() )
        .toString(); //$NON-NLS-1$
        Object ix = itemIndex.get( key );

        if( ix != null ) {
            return ( (Integer)ix ).intValue();
        }
        layoutItems.add( item );
        int keyIndex;
        keyIndex = layoutItems.size() - 1;
        itemIndex.put( key, new Integer( keyIndex ) );
        return keyIndex;
    }

    /**
     * Draws all queued shapes.
     */
    private void translateTexts() {
        // Each queued shape is drawn in black at the block origin plus its cell position, raised
        // by the shape's ascent. Type 1 is a 75 by 75 filled square, type 2 a 90 by 90 circle
        // outline, and any other type a filled 90 by 90 circle. The list is then dropped, so the
        // next queueShape starts a new one.
        if( pendingShapes != null ) {

            // translate coordinates
            graphics.setColor( Color.BLACK );

            Iterator iter = pendingShapes.iterator();
            int x1 = currentX + offsetX + marginLeft;
            int y1 = currentY + offsetY + marginTop;
            while( iter.hasNext() ) {
                LayoutCell cell = (LayoutCell)iter.next();
                int x2 = x1 + cell.getX();
                int y2 = y1 + cell.getY() - cell.getShape().getAscent();
                switch( cell.getType() ) {
                case 1:
                    graphics.fillRect( x2, y2, 75, 75 );
                    break;

                case 2:
                    graphics.drawArc( x2, y2, 90, 90, 0, 360 );
                    break;

                default:
                    graphics.fillArc( x2, y2, 90, 90, 0, 360 );
                    break;
                }
                continue;
            }
            pendingShapes.clear();
            pendingShapes = null;
        }
    }

    // only add shape to pending list
    private void queueShape( ShapeItem shape, int x, int y, int type ) {
        // Shapes are only recorded here; translateTexts draws them once renderBlock has finished
        // the text layout of the block.
        if( pendingShapes == null ) {
            pendingShapes = new ArrayList();
        }
        pendingShapes.add( new LayoutCell( shape, x, y, type ) );
    }

    /**
     * Renders a shape object.
     *
     */
    private void renderShapeElement( ShapeItem shape, int x, int y, int mode ) {
        int rotation = CellUtil.getRotation( (TextProperties)this.getCurrentProperties() );
        // Types 5 to 9 are numbering labels written as text. The formatted number plus "." becomes
        // numberPrefix, and one more space is appended for display. With a TextRun, the width is
        // measured from its font; without one, font index 0, color 0 and the shape width are used.
        // All other types are queued for translateTexts.
        switch( shape.getShapeType() ) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            TextRun item = shape.getTextRun();
            String name = shape.getText();
            String out = new StringBuffer().append( ReportViewerSupport.formatNumbering( name, shape.getShapeType() ) ).append( "." ).toString(); //$NON-NLS-1$
            numberPrefix = out;
            out = new StringBuffer().append( out ).append( " " ).toString(); //$NON-NLS-1$
            int color;
            int index;
            int rt;
            if( item != null ) {
                index = indexOfLayoutItem( item );
                color = item.getColor();
                rt = item.getFont().stringWidth( out );
            } else {
                index = 0;
                color = 0;
                rt = shape.getWidth();
            }
            writeText( out, x, y, (byte)mode, (short)rotation, (short)index, color, rt, rt, 0, pendingBuffer );

            break;

        default:
            queueShape( shape, x, y, shape.getShapeType() );
            break;
        }
    }

    @Override
    final int renderText( Text txt, int heady ) {
        return renderBlock( txt, heady );
    }

    // =========================================
    // Graphic primitives
    // =========================================

    /**
     * Writes the link area of an element and closes it.
     *
     * @param x
     *            the left x-coordinate
     * @param y
     *            the y-coordinate
     * @param width
     *            the width
     * @param height
     *            the height
     * @param element
     *            the element, may be null
     */
    public final void drawBox( final int x, final int y, final int width, final int height, final Element element ) {
        // Writes a link rectangle (command 30) and closes it at once with an end marker.
        writeRect( x, y, width, height, element, pendingBuffer );
        writeEndMarker( pendingBuffer );
    }

    private void writeRect( int x, int y, int width, int height, Element element, ByteWriter out ) {
        // A null element writes a null link. Coordinates are made absolute by adding the current
        // position, offsets and margins, as every command writer here does.
        String link = element == null ? null : element.getHyperlink( this );

        out.writeInt( 30 );
        int lc = out.size();
        out.writeInt( x + currentX + offsetX + marginLeft );
        out.writeInt( y + currentY + offsetY + marginTop );
        out.writeInt( width );
        out.writeInt( height );
        out.writeString( link );
        out.setBlockLength( lc, out.size() - lc );
    }

    /**
     * Writes the special end marker command bytes.
     *
     */
    private static void writeEndMarker( ByteWriter out ) {
        // The end marker is command 28 followed by a 0 where a length would stand, so it carries
        // no payload.
        out.writeInt( 28 );
        out.writeInt( 0 ); // dump size
    }

    /**
     * Writes an area with a text and a link.
     */
    private void writeTextWithLinks( int x, int y, int width, int height, byte btype, String text, String link, ByteWriter out ) {
        // Command 29 carries an area, a type byte, a text and a link. renderBlock and renderBox
        // use type 1 with a tooltip and no link; renderSubreport uses type 0 with the display name
        // and the caption.
        out.writeInt( 29 );
        int lc = out.size();
        out.writeInt( x + currentX + offsetX + marginLeft );
        out.writeInt( y + currentY + offsetY + marginTop );
        out.writeInt( width );
        out.writeInt( height );
        out.writeInt( btype );
        out.writeString( text );
        out.writeString( link );
        out.setBlockLength( lc, out.size() - lc );
    }


    @Override
    final void endElement() {
        writeEndMarker( pendingBuffer );
    }

    /**
     * Writes the link area and the tool tip of an element.
     *
     * @param x
     *            the left x-coordinate
     * @param y
     *            the y-coordinate
     * @param width
     *            the width
     * @param height
     *            the height
     * @param element
     *            element to be drawn, holds formatting attributes
     */
    final void renderBox( int x, int y, int width, int height, Element element, ByteWriter out ) {
        // Writes the link rectangle and, when the element has a tooltip, a type 1 area over the
        // same rectangle. Callers add the end marker.
        writeRect( x, y, width, height, element, pendingBuffer );
        final String toolTip = element.getToolTip( this );
        if( toolTip != null ) {
            writeTextWithLinks( x, y, width, height, (byte)1, toolTip, null, pendingBuffer );
        }
    }

    /**
     * Draws the given text.
     *
     */
    private void writeText( String name, int x, int y, int mode, int rotation, int fontIndex, int color, int width, int length,
            int align, ByteWriter out ) {
        // Alignment 0 is treated as 4. The font index goes through setForeColor2 (command 16) and
        // the color through setFillColor before command 31. Rotation and alignment share one int,
        // rotation + (align % 4) * 512: align 4 leaves the rotation unchanged, while align 2 at 90
        // degrees gives 1114.
        if( align == 0 ) {
            align = 4;
        }
        setForeColor2( fontIndex, out );
        setFillColor( color, out );

        out.writeInt( 31 );
        int lc = out.size();
        out.writeInt( x + currentX + offsetX + marginLeft );
        out.writeInt( y + currentY + offsetY + marginTop );
        out.writeInt( mode );
        out.writeInt( rotation + ( align % 4 ) * ( 2 * 256 ) );
        out.writeInt( width );
        out.writeInt( length );
        out.writeString( name );
        out.setBlockLength( lc, out.size() - lc );
    }

    /**
     * Draws a line. The coordinates are clipped to the page.
     *
     * @param x1
     *            the start x-coordinate
     * @param y1
     *            the start y-coordinate
     * @param x2
     *            the end x-coordinate
     * @param y2
     *            the end y-coordinate
     * @param line
     *            the line element
     * @return the y coordinate below the line.
     */
    final int drawLine( int x1, int y1, int x2, int y2, Line line ) {
        // The root limits each coordinate to the printable area: a page width of 12000 with
        // margins of 500 and 500 turns x = 11500 into 11000. A child limits coordinates to the
        // page size only.
        if( preRenderStage == 0 ) {
            if( x1 + marginLeft > pageWidth - marginRight ) {
                x1 = pageWidth - marginLeft - marginRight;
            }
            if( x2 + marginLeft > pageWidth - marginRight ) {
                x2 = pageWidth - marginLeft - marginRight;
            }
            if( y1 + marginTop > pageHeight - marginBottom ) {
                y1 = pageHeight - marginTop - marginBottom;
            }
            if( y2 + marginTop > pageHeight - marginBottom ) {
                y2 = pageHeight - marginTop - marginBottom;
            }
        } else {
            if( x1 > pageWidth ) {
                x1 = pageWidth;
            }
            if( x2 > pageWidth ) {
                x2 = pageWidth;
            }
            if( y1 > pageHeight ) {
                y1 = pageHeight;
            }
            if( y2 > pageHeight ) {
                y2 = pageHeight;
            }
        }
        int lineWidth = line.getLineWidth( this );

        // A vertical line is shortened by 15 at its end and shifted right by half the line width.
        // A horizontal line is shortened by 15 and moved down by half the width, so a width of 30
        // moves it 15. Diagonal lines are left unchanged.
        if( x1 == x2 ) { // vertical line
            y2 -= 15;
            // center line on x-coordinate
            x1 = x1 + lineWidth / 2;
            x2 = x1;
        } else if( y1 == y2 ) { // horizontal line
            x2 -= 15;
            // center line on y-coordinate
            y1 = y1 + lineWidth / 2;
            y2 = y1;
        }

        // An end marker closes any open element area before the line. The fore color is sent as
        // the fill color, and command 45 carries both points, the left line style and the width.
        final ByteWriter out = pendingBuffer;
        writeEndMarker( out );
        setFillColor( line.getForeColor(), out );

        out.writeInt( 45 );
        int lc = out.size();
        int xo = currentX + offsetX + marginLeft;
        int yo = offsetY + marginTop;
        out.writeInt( x1 + xo );
        out.writeInt( y1 + yo );
        out.writeInt( x2 + xo );
        out.writeInt( y2 + yo );
        out.writeInt( line.getLeftLineStyle( this ) );
        out.writeInt( lineWidth );
        out.setBlockLength( lc, out.size() - lc );
        return line.yPosition + line.height;
    }

    /**
     * Draws the border of an element.
     *
     * @param x
     *            the x-coordinate
     * @param y
     *            the y-coordinate
     * @param width
     *            the width
     * @param height
     *            the height
     * @param element
     *            the element
     */
    final void writeBorder( int x, int y, int width, int height, Element element ) {
        // The element's line color is sent with the fill command and its fill color with the
        // stroke command. The line style command carries the element's border key index, which
        // block 12 defines, and command 34 then carries the rectangle.
        ByteWriter out = pendingBuffer;
        setFillColor( element.getLineColor( this ), out );
        setStrokeColor( element.getFillColor( this ), out );
        setLineStyle( countRows( element ), out );

        out.writeInt( 34 );
        writeRectOp( out, x + currentX + offsetX + marginLeft, y + currentY + offsetY + marginTop, width, height );
    }

    /**
     * Draws a box element and returns the y coordinate below it.
     */
    final int renderBoxElement( int x1, int y1, int x2, int y2, Element element ) {
        // Color and key handling match writeBorder, using the fore and back colors. Sides with
        // line style 2 move inward by twice the line width, and the rectangle is inset by half the
        // width. Example: x1 0, x2 1000, width 30 and left style 2 make x1 60, so the rectangle
        // starts at 75 and is 910 wide.
        ByteWriter out = this.pendingBuffer;
        writeEndMarker( out );
        setFillColor( element.getForeColor(), out );
        setStrokeColor( element.getBackColor(), out );
        int keyIndex = countRows( element );
        setLineStyle( keyIndex, out );
        int[] key = (int[])elementKeys.get( keyIndex );
        int lineWidth = key[4];
        // line style 2 needs the room of two lines
        if( key[0] == 2 ) {
            x1 += 2 * lineWidth;
        }
        if( key[1] == 2 ) {
            x2 -= 2 * lineWidth;
        }
        if( key[2] == 2 ) {
            y1 += 2 * lineWidth;
        }
        if( key[3] == 2 ) {
            y2 -= 2 * lineWidth;
        }
        out.writeInt( 34 );
        writeRectOp( out, x1 + currentX + offsetX + marginLeft + lineWidth / 2, y1 + offsetY + marginTop + lineWidth / 2,
                Math.abs( x2 - x1 - lineWidth ), Math.abs( y2 - y1 - lineWidth ) );
        return element.yPosition + element.height;
    }

    /**
     * Draws a picture element and returns the y coordinate below it.
     */
    final int renderPicture( Picture picture ) {
        ByteWriter out = this.pendingBuffer;
        // Loads and transforms the picture, then places the image within the element bounds. Those
        // image bounds are clamped: the origin is pushed inside the element and each size is
        // capped at the element's size.
        Image image = ReportViewerSupport.loadImage( picture, this );
        Image original = image;
        Rectangle bounds = new Rectangle( picture.xPosition, picture.yPosition, picture.width, picture.height );
        Image transformed = ReportViewerSupport.transformImage( image, picture );
        Rectangle imageBounds = computeImageBounds( picture, transformed, bounds );
        drawShadowAndBorder( bounds.x, bounds.y, bounds.width, bounds.height, picture, out );
        imageBounds.setBounds( Math.max( imageBounds.x, bounds.x ), Math.max( imageBounds.y, bounds.y ),
                Math.min( imageBounds.width, bounds.width ), Math.min( imageBounds.height, bounds.height ) );
        Image clipped;
        // The image is drawn only when clipping produced one and the element is at least 15 by 15.
        // Scaling applies unless the option is 0 or 6 or the picture can grow. The target is the
        // bounds divided by the scaling factor and by 15, so a width of 3000 with factor 1.0 gives
        // 200.
        if( ( clipped = clipImage( transformed, bounds, imageBounds ) ) != null && bounds.width >= 15 && bounds.height >= 15 ) {
            boolean scale = picture.getScalingOption() != 0 && picture.getScalingOption() != 6 && !picture.isCanGrow( this );
            if( scale ) {
                clipped = ReportViewerSupport.scaleImage( clipped, (int)Math.round( bounds.width / picture.getWidthScalingFactor() / 15.0 ),
                        (int)Math.round( bounds.height / picture.getHeightScalingFactor() / 15.0 ), picture.getScaleQuality( this ),
                        picture.getScaleAlignment( this ) );
            }
            EncodedImage encoded;
            // The stored encoded bytes are sent untouched only when the picture holds a
            // PassThroughImage, transforming and clipping returned the very same Image object, and
            // there is no dynamic location. Otherwise imageData is encoded again when it is
            // missing, when the location is dynamic, or when the image was altered, and it is
            // reused in every other case.
            if( ( encoded = picture.getEncodedImage() ) instanceof PassThroughImage && clipped == original
                    && picture.getDynamicLocation( this ).length() <= 0 ) {
                drawImageData( encoded.getBytes(), imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, picture.getScaleMethod() );
            } else {
                if( picture.imageData == null || picture.getDynamicLocation( this ).length() > 0 || clipped != original ) {
                    picture.imageData = encodeImage( clipped );
                }
                if( picture.imageData != null ) {
                    drawImageData( picture.imageData, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height,
                            picture.getScaleMethod() );
                }
            }
        }
        // The link and tooltip areas are written even when no image was drawn, then closed by an
        // end marker.
        renderBox( bounds.x, bounds.y, bounds.width, bounds.height, picture, out );
        writeEndMarker( out );
        return bounds.y + bounds.height;
    }

    final Object createGraphics() {
        // Every call returns a new graphics object from the encoder's facade.
        return graphics.create();
    }

    /**
     * Draws a chart element and returns the y coordinate below it.
     */
    final int renderChart( Chart chart ) {
        ByteWriter out = this.pendingBuffer;
        // A hyperlink area is written and closed before drawing. Drawing failures are recorded as
        // the engine's error message and logged, and the link and tooltip box is still written
        // afterwards.
        if( chart.getHyperlink( this ) != null ) {
            writeRect( chart.xPosition, chart.yPosition, chart.width, chart.height, chart, out );
            writeEndMarker( out );
        }
        try {
            drawShadowAndBorder( chart.xPosition, chart.yPosition, chart.width, chart.height, chart, this.pendingBuffer );
            if( chart instanceof ChartExtended ) {
                ( (ChartExtended)chart ).draw( (Graphics2D)createGraphics() );
            } else {
                chart.paint( this, createGraphics() );
            }
        } catch( Throwable t ) {
            getGraphicsEngine().setErrorMsg( t.getMessage() );
            ReportViewerSupport.logTrace( t );
        }
        renderBox( chart.xPosition, chart.yPosition, chart.width, chart.height, chart, out );
        writeEndMarker( out );
        return chart.yPosition + chart.height;
    }

    @Override
    final void prepareSubreport( ReportContext child, Subreport subreport ) {
        // A framed subreport sends its frame colors and border key before the child renders. The
        // child's mirror is then set to this encoder's values, because the child's commands
        // continue from this state.
        super.prepareSubreport( child, subreport );
        if( hasFrame( subreport ) ) {
            setFillColor( subreport.getLineColor( this ), pendingBuffer );
            setStrokeColor( subreport.getFillColor( this ), pendingBuffer );
            setLineStyle( countRows( subreport ), pendingBuffer );
        }
        Context context;
        if( ( context = ( (ReportEncoder)child ).currentContext2 ) != null ) {
            context.fillColor = currentContext2.fillColor;
            context.strokeColor = currentContext2.strokeColor;
            context.foreColor = currentContext2.foreColor;
            context.lineStyle = currentContext2.lineStyle;
        }
    }

    /**
     * Writes a subreport, either as on demand link or with its rendered data.
     */
    final void renderSubreport( ReportContext child, Subreport subreport, int height, byte[] data ) {
        ByteWriter out = this.pendingBuffer;
        drawShadowAndBorder( subreport.xPosition, subreport.yPosition, subreport.width, height, subreport, out );
        // On-demand subreports are not rendered. A link area 30 taller than the given height is
        // written, the subreport is registered under its on-demand id, and an area shows the
        // display name with a caption link. The caption formula's result is used when it
        // evaluates; when it fails or yields null, the child's report title is used.
        if( subreport.onDemand ) {
            writeRect( subreport.xPosition, subreport.yPosition, subreport.width, height + 30, subreport, out );
            registerOnDemand( getOnDemandId( subreport ), subreport.height );
            writeEndMarker( out );
            String link = null;
            if( subreport.captionFormula != null ) {
                try {
                    FormulaField formula = subreport.captionFormula;
                    link = (String)formula.evaluate( this, null, null );
                } catch( Exception e ) {
                    ReportViewerSupport.logTrace( e );
                }
            }
            if( link == null ) {
                link = child.summaryInfo.getReportTitle();
            }
            writeTextWithLinks( subreport.xPosition, subreport.yPosition, subreport.width, height, (byte)0, subreport.displayName, link, out );
            return;
        }
        if( subreport.getHyperlink( this ) != null ) {
            writeRect( subreport.xPosition, subreport.yPosition, subreport.width, height, subreport, out );
            writeEndMarker( out );
        }
        // The child's rendered data is copied into this stream. Because the child's commands
        // changed the drawing state, this encoder takes over the child's mirror values so that
        // duplicate suppression stays correct.
        if( data != null ) {
            out.write( data );
            Context context = ( (ReportEncoder)child ).currentContext2;
            currentContext2.fillColor = context.fillColor;
            currentContext2.strokeColor = context.strokeColor;
            currentContext2.foreColor = context.foreColor;
            currentContext2.lineStyle = context.lineStyle;
        }
    }

    /**
     * Draws a database picture element and returns the y coordinate below it.
     */
    final int renderDatabasePicture( DatabasePicture picture ) {
        ByteWriter out = this.pendingBuffer;
        Object value = null;
        try {
            // A failed field lookup counts as a missing value. The method then returns 0 and
            // writes nothing, as it also does for bytes that no decoder accepts.
            value = getFieldValue( false, picture.dataField );
        } catch( ReportException e ) {
            // no value
        }
        if( value == null ) {
            return 0;
        }
        EncodedImage encoded = null;
        Image image;
        if( value instanceof byte[] ) {
            if( ( encoded = ImageDecoders.decode( (byte[])value, 0, ( (byte[])value ).length ) ) == null ) {
                return 0;
            }
            image = encoded.toImage( picture.width / 15, picture.height / 15 );
        } else {
            // Values that are not byte arrays are replaced by a message image built from
            // "UnknownBlobData", sized at the picture's dimensions divided by 15.
            String msg = getGraphicsEngine().getMsg( "UnknownBlobData" );
            image = ImageDecoders.createMessageImage( msg, picture.width / 15, picture.height / 15 );
            if( ReportViewerSupport.isWarningEnabled() ) {
                ReportViewerSupport.logWarning( msg );
            }
        }
        Image original = image;
        Image transformed = ReportViewerSupport.transformImage( image, picture );
        Rectangle bounds = new Rectangle( picture.xPosition, picture.yPosition, picture.width, picture.height );
        Rectangle imageBounds = computeImageBounds( picture, transformed, bounds );
        imageBounds.setBounds( Math.max( imageBounds.x, bounds.x ), Math.max( imageBounds.y, bounds.y ),
                Math.min( imageBounds.width, bounds.width ), Math.min( imageBounds.height, bounds.height ) );
        Image clipped = clipImage( transformed, bounds, imageBounds );
        drawShadowAndBorder( bounds.x, bounds.y, bounds.width, bounds.height, picture, out );
        renderBox( bounds.x, bounds.y, bounds.width, bounds.height, picture, out );
        // Scaling works as in renderPicture. Decoded bytes are passed through when they came as a
        // PassThroughImage and the Image object was not replaced; otherwise the image is encoded
        // again on every call. Here the link box is written before the image data.
        if( bounds.width >= 15 && bounds.height >= 15 && clipped != null ) {
            boolean scale = picture.getScalingOption() != 0 && picture.getScalingOption() != 6 && !picture.isCanGrow( this );
            if( scale ) {
                clipped = ReportViewerSupport.scaleImage( clipped, (int)Math.round( bounds.width / picture.getWidthScalingFactor() / 15.0 ),
                        (int)Math.round( bounds.height / picture.getHeightScalingFactor() / 15.0 ), picture.getScaleQuality( this ),
                        picture.getScaleAlignment( this ) );
            }
            if( encoded != null && encoded instanceof PassThroughImage && original == clipped ) {
                drawImageData( encoded.getBytes(), imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, picture.getScaleMethod() );
            } else {
                byte[] data;
                if( ( data = encodeImage( clipped ) ) != null ) {
                    drawImageData( data, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, picture.getScaleMethod() );
                }
            }
        }
        writeEndMarker( out );
        return bounds.y + bounds.height;
    }

    private static byte[] encodeImage( Image image ) {
        return PngEncoder.encode( image );
    }

    private final void writeLineOp( ByteWriter out, int n1, int n2, int n3, int n4 ) {
        // The line op (35) and the fill op (48) both write a length-framed rectangle through
        // writeRectOp.
        out.writeInt( 35 );
        writeRectOp( out, n1, n2, n3, n4 );
    }

    private final void writeFillOp( ByteWriter out, int n1, int n2, int n3, int n4 ) {
        out.writeInt( 48 );
        writeRectOp( out, n1, n2, n3, n4 );
    }

    /**
     * Writes x, y, width and height as one length-framed payload; the caller writes the command
     * code before it.
     */
    static void writeRectOp( ByteWriter out, int n1, int n2, int n3, int n4 ) {
        int lc = out.size();
        out.writeInt( n1 );
        out.writeInt( n2 );
        out.writeInt( n3 );
        out.writeInt( n4 );
        out.setBlockLength( lc, out.size() - lc );
    }

    private void drawImageData( byte[] x, int x0, int y0, int width, int height, int method ) {
        // Positions are made absolute before the graphics facade writes the encoded image.
        graphics.drawEncodedImage( x, x0 + currentX + offsetX + marginLeft, y0 + currentY + offsetY + marginTop, width, height, method );
    }

    @Override
    final RendererSavePoint createSavePoint() {
        // A save point stores only a Context, so restoring one truncates both buffers and rewinds
        // the mirror, just as the section hooks do.
        return new RendererJava2SavePoint();
    }

    @Override
    final void saveEngineState( RendererSavePoint point ) {
        RendererJava2SavePoint p = (RendererJava2SavePoint)point;
        saveContext( p.context );
    }

    @Override
    final void restoreEngineState( RendererSavePoint point ) {
        RendererJava2SavePoint p = (RendererJava2SavePoint)point;
        restoreContext( p.context );
    }

    @Override
    final boolean isRestorable() {
        return true;
    }

    // =========================================
    // Manage the drawing context
    // =========================================

    /**
     * Writes the color with command 17 if it differs from the current one.
     *
     * @param color
     *            the color
     * @param out
     *            the output stream
     */
    private final void setFillColor( int color, ByteWriter out ) {
        // A color is skipped only when it equals the last one sent and no gradient paint has
        // replaced it. After a paint, the plain color is always sent again.
        if( currentContext2.fillColor == color && currentContext2.fillPaint == null ) {
            // do not send the color value again
            return;
        }
        writeColorInt( out, 17, color );
        currentContext2.fillColor = color;
        currentContext2.fillPaint = null;
    }

    final void setFillPaint( int color, java.awt.GradientPaint value, ByteWriter out ) {
        // A null gradient falls back to the plain color, and an equal paint is skipped. The
        // gradient is written by the graphics facade with code 20, not to out, and the color is
        // stored alongside it.
        if( value == null ) {
            setFillColor( color, out );
            return;
        }
        if( value.equals( currentContext2.fillPaint ) ) {
            return;
        }
        graphics.writeGradientPaint( 20, value );
        currentContext2.fillColor = color;
        currentContext2.fillPaint = value;
    }

    /**
     * Writes the color with command 18 if it differs from the current one.
     *
     * @param color
     *            the color
     * @param out
     *            the output stream
     */
    private void setStrokeColor( int color, ByteWriter out ) {
        if( currentContext2.strokeColor == color && currentContext2.strokePaint == null ) {
            // do not send the color value again
            return;
        }
        writeColorInt( out, 18, color );
        currentContext2.strokeColor = color;
        currentContext2.strokePaint = null;
    }

    final void setStrokePaint( int color, java.awt.GradientPaint value, ByteWriter out ) {
        // Works like setFillPaint, with gradient code 21 and the stroke fields of the mirror.
        if( value == null ) {
            setStrokeColor( color, out );
            return;
        }
        if( value.equals( currentContext2.strokePaint ) ) {
            return;
        }
        graphics.writeGradientPaint( 21, value );
        currentContext2.strokeColor = color;
        currentContext2.strokePaint = value;
    }

    final void setForeColor2( int color, ByteWriter out ) {
        // writeText passes the font index here, and it goes out as command 16 only when it
        // changes.
        if( currentContext2.foreColor == color ) {
            // do not send the value again
            return;
        }
        writeIntOp( out, 16, color );
        currentContext2.foreColor = color;

    }

    private void setLineStyle( int index, ByteWriter out ) {
        // The value sent is a border key index into elementKeys, not a raw style; the mirror is
        // updated in the same expression.
        if( currentContext2.lineStyle == index ) {
            return;
        }
        writeIntOp( out, 19, currentContext2.lineStyle = index );
    }

    /**
     * Selects the graphics object to draw with.
     *
     * @param index
     *            the identifier of the graphics object
     */
    @Override
    final void setGraphicsId( int index, ByteWriter out ) {
        // Negative ids raise an exception; otherwise command 102 is written only when the id
        // changes.
        if( index < 0 ) {
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( graphicsId != index ) {
            writeIntOp( out, 102, graphicsId = index );
        }
    }

    private static void writeColorInt( ByteWriter out, int type, int value ) {
        out.writeInt( type );
        out.writeInt( 4 );
        // Swaps the lowest and the third byte and inverts the top byte: 0x00123456 becomes
        // 0xFF563412, and -1 becomes 0x00FFFFFF. The payload size 4 is written as a literal rather
        // than through setBlockLength.
        out.writeFixedInt( ~value & ~0xffffff | value << 16 & 0xff0000 | value & 0xff00 | value >> 16 & 0xff );
    }

    private static void writeIntOp( ByteWriter out, int type, int value ) {
        // Writes the command code, then a single int payload framed by its length.
        out.writeInt( type );
        int lc = out.size();
        out.writeInt( value );
        out.setBlockLength( lc, out.size() - lc );
    }

    // =========================================
    // Write error data and prompts
    // =========================================

    /**
     * Encodes an error or a prompt request as a data block.
     *
     * @param t
     *            the error
     * @param format
     *            the request properties
     * @return the encoded data block
     */
    static public final byte[] encodeError( Throwable t, Properties format ) {
        // Prompt requests get a prompt block instead of an error block. A ReportException sends
        // its error code and message. Other throwables send code 0 and a message which, when null
        // or shorter than 20 chars, is prefixed with the simple class name, for example
        // "IllegalStateException: bad".
        if( t instanceof PromptRequestWarning ) {
            return encodePrompt( (PromptRequestWarning)t );
        }
        ByteWriter out = new ByteWriter();
        writeMagic( out );

        out.writeInt( 1 ); // the error follows as new block
        int lc1 = out.size();

        if( t instanceof ReportException ) {
            ReportException repEx = (ReportException)t;
            int errorCode = repEx.getErrorCode();
            out.writeFixedInt( errorCode );
            out.writeString( repEx.msg );
        } else {
            out.writeFixedInt( 0 ); // no error code
            String msg;
            if( ( msg = t.getMessage() ) == null || msg.length() < 20 ) {
                String name = t.getClass().getName();
                // drop package name
                name = name.substring( name.lastIndexOf( '.' ) + 1 );
                if( msg != null ) {
                    msg = new StringBuffer().append( name ).append( ": " ).append( msg ).toString();
                } else {
                    msg = name;
                }
            }
            out.writeString( msg );
        }
        // The requested format falls back from export_fmt to init and then to the empty string.
        // System properties are read inside try blocks, so a failure yields an empty string
        // instead of aborting the error block.
        out.writeString( format.getProperty( "export_fmt", format.getProperty( "init", "" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // write engine version
        out.writeString( Engine.getVersion() );

        String javaVersion;
        try {
            javaVersion = new StringBuffer().append( System.getProperty( "java.vm.version", "" ) ).append( "; " ) //$NON-NLS-1$ //$NON-NLS-2$
            .append( System.getProperty( "java.vm.name", "" ) ).append( "; " ) //$NON-NLS-1$ //$NON-NLS-2$
            .append( System.getProperty( "java.vendor" ) ) //$NON-NLS-1$
            .toString();
        } catch( Throwable e ) {
            javaVersion = ""; //$NON-NLS-1$
        }
        // write java version
        out.writeString( javaVersion );

        String osVersion;
        try {
            osVersion = new StringBuffer().append( System.getProperty( "os.name", "" ) ).append( " " ) //$NON-NLS-1$ //$NON-NLS-2$
            .append( System.getProperty( "os.version", "" ) ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch( Throwable e ) {
            osVersion = ""; //$NON-NLS-1$
        }
        // write os version
        out.writeString( osVersion );

        // write cache
        Cache cache = Cache.getCache();
        // The cache type, or -1 when there is no cache, and then the full stack trace close the
        // block before the checksum.
        out.writeInt( cache != null ? cache.getType() : -1 );

        StringWriter swriter = new StringWriter();
        PrintWriter pout = new PrintWriter( swriter );
        t.printStackTrace( pout );
        String stacktrace = swriter.toString();
        out.writeString( stacktrace );

        out.setBlockLength( lc1, out.size() - lc1 );
        writeChecksum( out );
        return out.toByteArray();
    }

    /**
     * Encodes a prompt request.
     */
    static private final byte[] encodePrompt( PromptRequestWarning pwe ) {
        // Block 80 holds a prompt count and one entry per prompt. A prompt that already has a
        // value is written as 0; any other prompt is written as 1 followed by its fields, with
        // each boolean as an int 0 or 1.
        ByteWriter out = new ByteWriter();
        writeMagic( out );
        out.writeInt( 80 );
        int lc = out.size();
        StyleSettings[] pies = pwe.prompts;

        out.writeInt( pies.length );
        for( int i = 0; i < pies.length; i++ ) {
            StyleSettings pi = pies[i];
            if( pi.hasValue ) { // prompt value exists, ignore
                out.writeInt( 0 );
            } else {
                out.writeInt( 1 );
                out.writeString( pi.name );
                out.writeString( pi.promptText );
                out.writeString( pi.typeName );
                writeStrings( out, pi.defaultValues );
                writeStrings( out, pi.currentValues );
                out.writeInt( pi.valueType );
                out.writeInt( pi.multipleValues ? 1 : 0 );
                out.writeInt( pi.rangeValues ? 1 : 0 );
                out.writeInt( pi.discreteValues ? 1 : 0 );
                out.writeInt( pi.editable ? 1 : 0 );
                out.writeInt( pi.allowNull ? 1 : 0 );
                out.writeInt( pi.hidden ? 1 : 0 );
                out.writeString( pi.editMask );
                out.writeString( pi.minValue );
                out.writeString( pi.maxValue );
                out.writeString( pi.getDisplayName() );
                out.writeString( pi.getDescription() );
            }
        }
        out.setBlockLength( lc, out.size() - lc );
        writeChecksum( out );
        return out.toByteArray();
    }

    /**
     * Writes an array of strings into a stream.
     *
     * @param out
     *            the output stream
     * @param strs
     *            the array of strings
     */
    private final static void writeStrings( ByteWriter out, String[] strs ) {
        // Writes the count first, then each string; the array must not be null.
        out.writeInt( strs.length );
        for( int i = 0; i < strs.length; i++ ) {
            out.writeString( strs[i] );
        }
    }

    /**
     * Saves the current context values.
     *
     * @param context
     *            a Context object to store the values
     */
    private void saveContext( Context context ) {
        // Records both buffer sizes and the mirror's colors and line style; gradient paints are
        // not part of the snapshot.
        context.bufferLength = pendingBuffer.size();
        context.outputLength = outputBuffer.size();
        context.foreColor = currentContext2.foreColor;
        context.fillColor = currentContext2.fillColor;
        context.strokeColor = currentContext2.strokeColor;
        context.lineStyle = currentContext2.lineStyle;
    }

    /**
     * Restores the context values from a Context object.
     *
     * @param context
     *            the context to restore
     */
    private void restoreContext( Context context ) {
        // Truncates both buffers to the recorded sizes, discarding everything written since the
        // save, and rewinds the mirror to match; paints stay as they are.
        pendingBuffer.setSize( context.bufferLength );
        outputBuffer.setSize( context.outputLength );
        currentContext2.foreColor = context.foreColor;
        currentContext2.fillColor = context.fillColor;
        currentContext2.strokeColor = context.strokeColor;
        currentContext2.lineStyle = context.lineStyle;
    }

    /**
     * Reads whether fonts are written compressed.
     */
    private void calculateFooterHeight() {
        // Only the exact value "true" enables compression; when the property is absent it defaults
        // to false.
        compressFonts = "true".equals( ReportViewerSupport.configProperties.getProperty( "compress.font.viewer", "false" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // =========================================
    // Inner classes
    // =========================================

    /**
     * Stores the drawing context for a save point.
     */
    private final class RendererJava2SavePoint extends SavePointState {
        /**
         * Holds the buffer sizes and drawing state taken at this save point.
         */
        final Context context;

        RendererJava2SavePoint() {
            context = new Context();
        }
    }

    /**
     * Helpful inner class for the saving of the context.
     */
    private final class Context {
        /**
         * Current size of the pending buffer
         */
        int bufferLength;

        /**
         * Current size of the output buffer
         */
        int outputLength;

        /**
         * Font index last sent with command 16.
         */
        int foreColor;

        /**
         * Last value sent with command 17; fillPaint is non-null while a gradient has replaced it.
         */
        int fillColor;

        Paint fillPaint;

        Paint strokePaint;

        /**
         * Last value sent with command 18; strokePaint is non-null while a gradient has replaced
         * it.
         */
        int strokeColor;

        /**
         * Last border key index sent with command 19.
         */
        int lineStyle;
    }
}
