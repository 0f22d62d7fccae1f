package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.report.cache.Cache;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.config.ConfigKey;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletCommand;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.RotatedGlyphFontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.layout.SubFontTTInfo;
import com.inet.report.layout.TTFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.FontState;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.InteractiveSortingState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelDrawer;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.renderer.doc.TextChunkSplitter;
import com.inet.report.renderer.pdf.sec.CryptUtils;
import com.inet.report.util.ClearReportsUtils;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;
import com.inet.viewer.ViewerTokenConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

import javax.annotation.Nonnull;

/**
 * This class represents the internal renderer in the report engine(for internal use only)
 *
 *
 */
public class RendererJava2 extends RendererBase implements ViewerTokenConstants, CrosstabModelIteratorFactory, TextChunkSplitter.TextChunkHandler {

    /**
     * Base number for all glyph related constants.
     */
    private static final int GLYPH_BASE_NUMBER = 512;

    private static final ConfigValue<Boolean> COMPRESS_FONT_DATA = new ConfigValue<>( ConfigKey.COMPRESS_FONT_VIEWER );

    //
    // data containers
    //
    /**
     *   Fonts store the font context objects.
     */
    private transient ArrayList<FontContext> fonts;

    /**
     * store the adornments objects;
     */
    private transient ArrayList<int[]> adornment;

    /**
     *   fontMap maps the font's readable name + type to an (virtual) integer ID.
     */
    private transient HashMap<String, Integer> fontMap;

    //
    // current context
    //
    /**
     * Context of the current print section.
     */
    private transient Context sectionContext;

    /**
     * Graphics object for drawing
     */
    private transient GraphicsJava2 graphics;

    /**
     * Counter that counts the transmitted graphics instances.
     */
    private transient int graphicsCount;

    /**
     * Holds the ID of the currently used graphics object
     */
    private transient int graphicsCurrent;

    /**
     * Holds some information of the last used color, font, border etc.
     */
    private transient GraphicsContext context;

    /**
     * Special stream for all backgrounds of the current section.
     */
    private transient MemoryStream sectionBackgrounds;

    /**
     * Special stream for all MSO-Shapes of the current section.
     */
    private transient MemoryStream mso;

    /**
     * Holds some information of the last used color, font, border etc. for the MSO-Shapes.
     */
    private transient GraphicsContext msoContext;

    private transient int defaultCurrColor;

    private transient int defaultCurrFillColor;

    private transient int defaultAdornmendID;

    /**
     * The layouter for RichText is used to split RichText objects into parts to display.
     */
    private transient RichTextLayouter textElementLayouter;

    private transient List<BulletCommand> commandsForLater;

    /**
     * Holds the numbers' and dots' String that define the current ordinal number for
     * bullet numbering.
     */
    private transient String currentBulletNumbering;

    /**
     * Holds the numbers' and dots' String that define the last ordinal number for
     * bullet numbering.
     */
    private transient String lastKnownBulletNumbering;

    private transient long renderTimestamp;

    /**
     * Embedded fonts stored here. Key is name of font plus style.
     */
    private transient HashMap<String, SubFontTTInfo> embeddedFontsWithFontInfo;

    /**
     * Fontlayouts for TrueType Fonts to use for embedding
     */
    private transient SoftFontLayoutMap ttSubFontLayouts;

    /**
     * TrueType Fonts to use for embedding
     */
    private transient Hashtable<String, SubFontTT> ttSubFonts;

    /**
     * <code>FontState</code> object used by this renderer.
     *
     *
     */
    private transient FontState fontState;

    /**
     * The TextChunkSplitter object for this renderer.
     *
     */
    private transient TextChunkSplitter chunkSplitter;

    /**
     * Used to save rotation angle in current render session
     */
    private transient int rotation;

    /**
     * Used to save glyph orientation in current render session
     */
    private transient int glyphOrientation;

    //
    // underline attributes
    //
    private transient int underlineStartX = -1;

    private transient int underlineStartY = -1;

    private transient int underlineEndX = -1;

    private transient int underlineEndY = -1;

    private transient int underlineThickness = -1;

    private transient int underlineOffset = -1;

    private transient int underlineColor = -1;

    //
    // strikethrough attributes
    //
    private transient int strikethroughStartX = -1;

    private transient int strikethroughStartY = -1;

    private transient int strikethroughEndX = -1;

    private transient int strikethroughEndY = -1;

    private transient int strikethroughThickness = -1;

    private transient int strikethroughOffset = -1;

    private transient int strikethroughColor = -1;

    private transient int currentRotationForTextLines;

    private transient int currentGlyphRotationForTextLines;

    private static final int                             PAGE_SIZE_OFFSET                 = 4;

    /**
     * Factor used to determine thickness of underline for bold fonts.
     */
    private static final float FACTOR_UNDERLINE_THICKNESS_BOLD  = 9.65334f;

    /**
     * Factor used to determine thickness of underline for non-bold fonts.
     */
    private static final float FACTOR_UNDERLINE_THICKNESS_PLAIN = 12.525581f;

    /**
     * Factor used to determine Y offset for underline.
     */
    private static final float FACTOR_UNDERLINE_OFFSET          = 16.437788f;

    /**
     * Factor used to determine Y offset for strikethrough line.
     */
    private static final float FACTOR_STRIKETHROUGH_OFFSET      = 3.564151f;

    /**
     * Factor used to determine thickness of strikethrough line.
     */
    private static final float FACTOR_STRIKETHROUGH_THICKNESS   = 20.078432f;

    private transient HashMap<String, byte[]> key2Image;

    ////////////////////////// CONSTRUCTORS ////////////////////////////

    protected RendererJava2( RendererJava2 parent ) {
        super( parent );
    }

    /**
     * Creates the main renderer for the given engine.
     *
     * @param engine Engine object
     *
     */
    public RendererJava2( Engine engine ) {
        setEngine( engine );
    }

    protected RendererBase createSubRenderer() {
        // Sub-renderers start without an engine; rendererInit takes the shared font, adornment and
        // sub-font tables from this parent.
        return new RendererJava2( this );
    }

    protected Object handleTotalPageException( Element element, TotalPageException tpe ) throws ReportException {
        // The adornment is registered even when the value isn't known yet, so its ID is already in
        // the adornment table written with the first page.
        getAdornment( (BorderProperties)element );

        // For type 36 the font has to be registered now, because fonts are written with each page
        // and patched pages are never rebuilt with new ones.
        if( element.type == 36 ) {
            // we need all fonts and sizes of text elements,
            // because the font must be loaded at begin of report.
            FieldElement f = (FieldElement)element;
            int size = FontPropertiesUtils.evalFontSizeTwips( f );
            // With text interpretation 3 the twip size is divided by 15 before the layout is
            // looked up.
            if( f.getTextInterpretation() == 3 ) {
                size /= 15;
            }
            final FontLayout fontLayout = getFontLayout( FontPropertiesUtils.evalFontName( f ), f.getFontStyle( this ), size, "" );
            addFontIfNecessary( new FontContext( fontLayout, f.getFontColor( this ), f.getFontStyle( this ) ) );
        } else if( element instanceof Text ) {
            Text text = (Text)element;
            for( int j = 0; j < text.elements.length; j++ ) {
                Paragraph paragraph = text.elements[j];
                for( int i = 0; i < paragraph.elements.length; i++ ) {
                    AbstractFontElement parElement = paragraph.elements[i];
                    int size = FontPropertiesUtils.evalFontSizeTwips( parElement );
                    FontLayout fontLayout = getFontLayout( FontPropertiesUtils.evalFontName( parElement ), parElement.getFontStyle( this ), size, "" );
                    addFontIfNecessary( new FontContext( fontLayout, parElement.getFontColor( this ), parElement.getFontStyle( this ) ) );
                }
            }
        }
        // Returns null so the caller renders nothing now; the element is written later by
        // rendererFinish once the page total is known.
        return null;
    }

    protected void rendererInit() throws ReportException {
        // Every renderer gets its own streams and graphics contexts, so nested output never mixes
        // with the parent's state.
        textElementLayouter = RichTextLayouter.create( this );
        graphics = new GraphicsJava2( this );
        sectionBackgrounds = new MemoryStream();
        mso = new MemoryStream();

        sectionContext = new Context();
        context = new GraphicsContext();
        msoContext = new GraphicsContext();

        resetUnderlineAttributes();
        resetStrikethroughAttributes();
        // Only the main renderer owns the font, adornment, sub-font and image tables. Font and
        // adornment IDs are indexes into these lists, so sub-renderers have to share the same
        // instances.
        if( isMain() ) {
            // Taken once per report and written into every page's properties block, so all pages
            // carry the same creation time.
            renderTimestamp = getCurrentDate().getTime();
            adornment = new ArrayList<int[]>();
            fonts = new ArrayList<FontContext>();
            fontMap = new HashMap<String, Integer>();
            ttSubFontLayouts = new SoftFontLayoutMap();
            ttSubFonts = new Hashtable<String, SubFontTT>();
            fontState = new FontState();
            key2Image = new HashMap<String, byte[]>();

            // The splitter shares the sub-font maps with getFontLayout, so fallback fonts that
            // come from splitting match the fonts registered for output.
            chunkSplitter = new TextChunkSplitter( true, ttSubFontLayouts, ttSubFonts );
        } else {
            RendererJava2 main = (RendererJava2)getParent();
            fonts = main.fonts;
            fontMap = main.fontMap;
            adornment = main.adornment;
            ttSubFontLayouts = main.ttSubFontLayouts;
            ttSubFonts = main.ttSubFonts;

            this.fontState = main.fontState;
            chunkSplitter = main.chunkSplitter;
        }
    }

    private void resetUnderlineAttributes() {
        // Only start, thickness and offset are cleared here. finishUnderlineIfNecessary tests
        // startY and updateUnderlineAttributes tests startX, so both have to end up at -1.
        underlineThickness = underlineStartX = underlineStartY = -1;
        underlineOffset = underlineEndX = underlineStartY = -1;
    }

    private void resetStrikethroughAttributes() {
        // Only startY is tested by finishStrikethroughIfNecessary, while
        // updateStrikethroughAttributes tests startX; both are reset here.
        strikethroughOffset = strikethroughThickness = strikethroughStartX = strikethroughStartY = strikethroughEndX = -1;
    }

    private void embeddedFontsInit() throws ReportException {

        // Lazy and idempotent. A sub-renderer makes the parent create the map, and the map only
        // exists when at least one embedded font has been met.
        if( embeddedFontsWithFontInfo != null ) {
            return;
        }

        if( isMain() ) {
            embeddedFontsWithFontInfo = new HashMap<String, SubFontTTInfo>();
        } else {
            ((RendererJava2)getParent()).embeddedFontsInit();
        }
    }

    //```````````````````````````````````````````````````````````````````````````
    //
    //                              FINISH PAGE
    //
    //```````````````````````````````````````````````````````````````````````````
    //
    protected void finishPageImpl( boolean hasMoreData ) throws ReportException {
        //
        // section backgrounds and MSO-shapes
        //
        if( sectionBackgrounds.size() > 0 ) {
            // Each stream ends by restoring the page-start fill color, so anything written after
            // it starts from the same state the context assumed at createPageImpl.
            sendColor( sectionBackgrounds, 18, defaultCurrFillColor );
        }
        if( mso.size() > 0 ) {
            sendColor( mso, 18, defaultCurrFillColor );
            sendColor( mso, 17, defaultCurrColor );
            // The adornment is restored only when it changed and a real default existed; -1 means
            // no adornment had been chosen at page start.
            if( msoContext.currAdornmentID != defaultAdornmendID && defaultAdornmendID != -1 ) {
                sendOption( mso, 19, defaultAdornmendID );
            }
        }

        // Only the main renderer produces complete protocol pages. A sub-renderer's output is
        // copied raw into its parent's section by writeSubReportImpl.
        if( isMain() ) {

            // write header
            MemoryStream sp = outPage;
            // Header first: it reserves the 4-byte length that writeCheckSum patches at the end.
            writeProtocolHeader( sp );
            writeVersionToken( sp );

            //
            // first page
            //
            //   PROTOCOL_GENERAL_INFO
            //
            if( currentPage == 1 ) {
                // GENERAL INFO
                sp.writeUTF8Int( 5 );
                // Block pattern: the token is followed by a UTF8 length inserted before the
                // payload once the payload size is known, so the reader can skip unknown blocks.
                int block = sp.size();

                // report info flag
                sp.writeUTF8Int( generateReportInfoFlag( getReportProperties(), needsGroupTree(), getDataProvider().getRowCount() ) );

                // enabled formats
                String[] formats = getReportProperties().getEnabledFormats();
                // A null format list is sent as count 0, which is the same bytes as
                // writeStringArray would write for an empty array.
                if( formats == null ) {
                    sp.writeUTF8Int( 0 );
                } else {
                    writeStringArray( sp, formats );
                }

                // report name
                String internalReportName = reportUrl.getPath();
                int index = internalReportName.lastIndexOf( '.' );
                // The extension is cut first, then the directory. Example: "/r/sales.rpt" becomes
                // "/r/sales", then "sales". An index of 0 is skipped, so a leading '/' or '.'
                // stays.
                if( index > 0 ) {
                    internalReportName = internalReportName.substring( 0, index );
                }
                index = internalReportName.lastIndexOf( '/' );
                if( index > 0 ) {
                    internalReportName = internalReportName.substring( index + 1 );
                }
                String reportTitle = getSummaryInfo().getReportTitle();
                // With no report title, the file name without extension is used instead.
                if( reportTitle == null || reportTitle.length() == 0 ) {
                    reportTitle = internalReportName;
                }
                sp.writeStringJava2( reportTitle );
                sp.writeStringJava2( internalReportName );

                // protocol header
                sp.insertUTF8Int( block, sp.size() - block );
            }

            //
            // every page
            //
            //   PROTOCOL_PAGE_PROPERTIES
            //

            // page properties
            sp.writeUTF8Int( 6 );
            int block = sp.size();
            sp.writeUTF8Int( currentPage ); // page number
            // Width and height are the printable area, for example paper 12240 minus margins 1440
            // and 1440 gives 9360 twips.
            sp.writeUTF8Int( getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight() ); // page width
            sp.writeUTF8Int( getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom() ); // page height
            sp.writeUTF8Int( getReportProperties().getMarginLeft() ); // margin left
            sp.writeUTF8Int( getReportProperties().getMarginRight() ); // margin right
            sp.writeUTF8Int( getReportProperties().getMarginTop() ); // margin top
            sp.writeUTF8Int( getReportProperties().getMarginBottom() ); // margin bottom
            sp.writeUTF8Int( getReportProperties().getPaperOrient() ); // paper orientation
            sp.writeLong( renderTimestamp ); // date creation

            // protocol header
            sp.insertUTF8Int( block, sp.size() - block );

            //
            // always
            //
            //   PROTOCOL_FONT_INFO1
            //   PROTOCOL_ADORNMENT_INFO
            //   PROTOCOL_SECTION_BACKGROUND
            //   PROTOCOL_ITEMS
            //
            writeFonts( outPage );
            // Fonts and adornments are written with every page because IDs inside the page refer
            // to the full tables collected so far, which is also why handleTotalPageException
            // registers them in advance.
            writeAdornments( outPage );

            // background and MSO
            sectionBackgrounds.writeTo( outPage );
            mso.writeTo( outPage );

            // section
            outSec.writeTo( outPage );

            // checksum
            writeCheckSum( outPage );

        } else {

            // Sub-renderers keep the same layer order (backgrounds, MSO, items) inside the
            // parent's section.
            sectionBackgrounds.writeTo( outPage );
            mso.writeTo( outPage );
            outSec.writeTo( outPage );
        }

        // reset streams
        sectionBackgrounds.setLength( 0 );
        mso.setLength( 0 );

        // fill currPages
        addPage( outPage, getYOffset() );
    }

    /**
     * Each report option sets its own bit, from 1 to 256. Example: printing plus export enabled
     * gives 2|8 = 10.
     */
    static int generateReportInfoFlag( ReportProperties rp, boolean hasGroupTree, int rowCount ) {
        int reportInfoFlag = 0;
        if( rp.isFormPrint() ) {
            reportInfoFlag |= 1;
        }
        if( rp.isPrintingEnabled() ) {
            reportInfoFlag |= 2;
        }
        if( rp.isClipboardEnabled() ) {
            reportInfoFlag |= 4;
        }
        if( rp.isExportEnabled() ) {
            reportInfoFlag |= 8;
        }
        // Bit 16 needs both the visible setting and an actual group tree.
        if( rp.isGroupTreeVisible() && hasGroupTree ) {
            reportInfoFlag |= 16;
        }
        if( Utils.isFontAutoScaling() ) {
            reportInfoFlag |= 32;
        }
        if( rp.getPaperFormat() == 256 ) {
            reportInfoFlag |= 64;
        }
        if( CryptUtils.isStrengthPDFEncryption() ) {
            reportInfoFlag |= 128;
        }
        // Bit 256 is set only when the suppress option is on and there are no rows.
        if( rp.isSuppressIfNoRows() && rowCount == 0 ) {
            reportInfoFlag |= 256;
        }
        return reportInfoFlag;
    }

    private static void writeVersionToken( MemoryStream sp ) {
        sp.writeUTF8Int( 0 );
        int block = sp.size();
        sp.writeStringJava2( Engine.getVersion() );
        // The protocol version string is fixed and sent after the engine version in block 0.
        sp.writeStringJava2( "2.1" ); // protocol version
        sp.insertUTF8Int( block, sp.size() - block );
    }

    //````````````````````````````````````````````````````````````````
    //
    //                       RENDERER FINISH METHOD
    //
    //````````````````````````````````````````````````````````````````

    protected void rendererFinish() throws ReportException {
        // send all unfinished Warnings for some fonts not found
        fontState.writeFontsNotFound();

        if( getTotalPageElements() == null ) {
            return;
        }

        setRenderTotalPage( true );
        // Element.write gets the total relative to this report's page offset.
        int pageNumOffset = currentPage - pageOffset;
        int n = getTotalPageElements().size();

        // Check each element in the array of the TotalPageElements
        try {
            // -1 means no page is loaded yet; savePatchedPage then writes nothing.
            int pageNum = -1;
            for( int i = 0; i < n; i++ ) {

                TotalPageException element = (TotalPageException)getTotalPageElements().elementAt( i );
                // Entries without an element are skipped.
                if( element.getElement() == null ) {
                    continue;
                }

                // Elements are grouped by page. A page is loaded only when the page number
                // changes, and the previous page is saved with a new checksum first.
                if( element.getPage() != pageNum ) {
                    // Embedded fonts go before the page is saved, because patched text may have
                    // added glyphs and so raised a sub-font's char count.
                    savePatchedEmbeddedFonts();
                    savePatchedPage( outSec, pageNum );
                    pageNum = element.getPage();
                    loadPageToPatch( outSec, pageNum );
                }
                // The context is made invalid before each element: the patched bytes are appended
                // to a finished page whose last state is unknown. Setting the stored values away
                // from 0 and -1 forces both refresh calls to really write.
                context.currAdornmentID = -1;
                context.currFontID = -1;
                context.currColor = -1;
                context.currFillColor = 0;
                refreshColor( 0, outSec );
                refreshFillColor( -1, outSec );
                element.write( pageNumOffset );
            }
            savePatchedEmbeddedFonts();
            // The last page touched is written back after the loop.
            savePatchedPage( outSec, pageNum );
        } catch( ArrayIndexOutOfBoundsException err ) {
        }
        setRenderTotalPage( false );
    }

    //```````````````````````````````````````````````````````````````````````````
    //
    //                                SECTION
    //
    // ````````````````````````````````````````````````````````````````````````````

    protected void writeSectionImpl( SectionState sectionInfo, int totalSectionHeight ) {
        super.writeSectionImpl( sectionInfo, totalSectionHeight );
        // A position and graphics state snapshot is taken after each section is written;
        // resetSectionImpl rolls back to it.
        saveContext( sectionContext );
    }

    protected void resetSectionImpl( SectionState state, boolean force ) throws ReportException {
        // restore previous state
        restoreContext( sectionContext );
    }

    protected void writeSectionFinish( Section section ) {
        super.writeSectionFinish( section );
        saveContext( sectionContext );
    }

    /**
     * Loads the internal outStream with a page and strips its checksum
     * @param out stream used to patch the page
     * @param page number of page
     */
    private void loadPageToPatch( MemoryStream out, int page ) {
        out.reset();
        out.write( getPage( page ) );
        // Drops the trailing Adler32 checksum of 4 bytes so new data can be appended before a new
        // one is computed.
        out.setLength( out.size() - PAGE_SIZE_OFFSET );
    }

    /**
     * Saves the patched outstream to a page
     * @param out stream used to patch the page
     * @param currentPageNumber number of page, negative if no page was loaded
     */
    private void savePatchedPage( MemoryStream out, int currentPageNumber ) {
        // A negative number means no page was loaded.
        if( currentPageNumber < 0 ) {
            // Don't write a page at the beginning!
            return;
        }

        // set new checksum
        writeCheckSum( out );
        // The checksum is written before storing, because it also patches the message length for
        // the appended bytes.
        setPage( currentPageNumber, out );
    }

    /** save a patched Embedded Font to outStream*/
    private void savePatchedEmbeddedFonts() {
        // Only runs when embedded fonts exist; it walks every registered font to pick up char
        // counts that grew.
        if( embeddedFontsWithFontInfo != null && embeddedFontsWithFontInfo.size() > 0 ) {
            for( int i = 0; i < fonts.size(); i++ ) {
                FontContext fc = fonts.get( i );

                final FontLayout fl = getFontLayoutFromContext( fc );

                if( fl instanceof TTFontLayout ) {
                    if( ((TTFontLayout)fl).isEmbedded() ) {
                        try {
                            SubFontTT font = (SubFontTT)((TTFontLayout)fl).getInstalledFontTT();
                            // The key is name plus style, the same as writeFonts uses, so the
                            // existing entry is updated and not duplicated.
                            getUpdatedFontInfo( font, fl.getName() + fc.getCcStyle(), font.getCharCount() );
                        } catch( Throwable tr ) {
                            BaseUtils.error( "problem while creating embedded font '" + fl.getName() + "':" );
                            BaseUtils.error( tr );
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the header of the Java2 protocol to a MemoryStream
     *
     * @param out
     *            MemoryStream
     *
     */
    public static void writeProtocolHeader( MemoryStream out ) {
        // A placeholder int is skipped after the signature; writeCheckSum fills in the total
        // message length later.
        out.write( SIGNATURE );
        // Dummy, Message Length
        out.skipInt();
    }

    /**
     * Writes the checksum of the stream out to the stream out.
     * should be used as the last method call when writing to a MemoryStream
     *
     * @param out
     *            MemoryStream
     */
    public static void writeCheckSum( MemoryStream out ) {
        //
        // patch the message length
        //
        out.replaceInt( out.size() + 4, 4 );

        Adler32 adler32 = new Adler32();
        // The checksum covers the patched length, so the patch has to come first.
        adler32.update( out.getBuffer(), 0, out.size() );
        int checkSum = (int)adler32.getValue();

        out.writeInt( checkSum );
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Sending checksum: " + checkSum + " for bytes:" + out.size() );
        }
    }

    protected void createPageImpl() throws ReportException {
        // reset context
        if( isMain() ) {
            // The main renderer starts each page from the defaults. A sub-renderer inherits the
            // parent's live state because its bytes are put inline in the parent's stream.
            context.reset();
            msoContext.reset();
        } else {
            ((RendererJava2)getParent()).context.copyTo( context );
            context.copyTo( msoContext );
        }

        // These defaults are what finishPageImpl restores at the end of the background and MSO
        // streams.
        defaultCurrColor = context.currColor;
        defaultCurrFillColor = context.currFillColor;
        defaultAdornmendID = context.currAdornmentID;

        super.createPageImpl();
    }

    //**************************************************************************************************
    //
    // ITEMS
    //
    //**************************************************************************************************

    /**
     * writes the section background.
     * That means it writes the background region into a MemoryStream so that all other items will be visible.
     *
     * @param sectionState the render section state for the handled section
     * @param sectionWidth
     *            section width
     * @param sectionHeight
     *            section height
     */
    protected void writeSectionHeader( SectionState sectionState, int sectionWidth, int sectionHeight ) {
        Section section = sectionState.getModel();
        final int backColor = sectionState.evalColor();
        // -1 means transparent, so nothing is written.
        if( backColor == -1 ) {
            // transparent
            return;
        }
        // Backgrounds go into their own stream so they are drawn before every other item on the
        // page.
        MemoryStream out = sectionBackgrounds;

        //
        // background of the section
        //
        sendColor( out, 18, backColor );
        // The margin is added here directly because getStandardXOffset would also add the x
        // offset.
        fillRect( out, section.x + getSubX() + getReportProperties().getMarginLeft(), section.y + getSubY() + getReportProperties().getMarginTop(), sectionWidth, sectionHeight );
    }

    protected void writeSectionFooter( SectionState sectionState, int sectionHeight ) {
        // nothing to do
    }

    /**
     * Writes the fonts that are used in the report to the stream.
     * @param mainStream the MemoryStream to write the fonts to
     *
     */
    private void writeFonts( MemoryStream mainStream ) {
        //
        // Write Font Options
        //
        mainStream.writeUTF8Int( 10 );

        // 1. FontBlocks
        int blockSize = mainStream.size();

        // The list index is the font ID used by text tokens, so the order must never change; fonts
        // are only appended.
        for( int i = 0; i < fonts.size(); i++ ) {

            // id 0 and charCount 0 mean a font that isn't embedded; embedded IDs start at 1.
            int id = 0;
            int ccStyle = 0;
            int charCount = 0;
            FontContext fc = fonts.get( i );

            ccStyle = fc.getCcStyle();

            final FontLayout fl = getFontLayoutFromContext( fc );

            if( fl instanceof TTFontLayout ) {
                if( ((TTFontLayout)fl).isEmbedded() ) {
                    try {
                        embeddedFontsInit();
                        final String fontNameWithStyle = fl.getName() + ccStyle;
                        SubFontTT fontTT = (SubFontTT)((TTFontLayout)fl).getInstalledFontTT();
                        charCount = fontTT.getCharCount();
                        // A subfont with no characters is sent as not embedded.
                        if( charCount > 0 ) {
                            SubFontTTInfo fontTTInfo = getUpdatedFontInfo( fontTT, fontNameWithStyle, charCount );
                            id = fontTTInfo.id;
                            // Style bits the embedded font already contains natively are cleared,
                            // so the viewer doesn't apply bold or italic a second time.
                            ccStyle &= ~((TTFontLayout)fl).getNativeStyle();
                        }
                    } catch( Throwable tr ) {
                        BaseUtils.error( "problem while creating embedded font '" + fl.getName() + "':" );
                        BaseUtils.error( tr );
                        id = 0;
                        charCount = 0;
                    }
                }
            }

            // Font Blocks
            mainStream.writeUTF8Int( 13 );
            int fontBlockSize = mainStream.size();
            mainStream.writeStringJava2( fl.getName() );
            mainStream.writeUTF8Int( ccStyle );
            mainStream.writeUTF8Int( fl.getSizeTwips() );
            mainStream.writeUTF8Int( id );
            mainStream.writeUTF8Int( charCount );
            mainStream.insertUTF8Int( fontBlockSize, mainStream.size() - fontBlockSize );
        }
        mainStream.insertUTF8Int( blockSize, mainStream.size() - blockSize );
    }

    /** Writes embedded font as Memorystream
     * @param fontInfo info of the embedded font to write
     * @return MemoryStream object
     * @throws IOException
     */
    private MemoryStream serializeEmbeddedFont( SubFontTTInfo fontInfo ) throws IOException {
        // The buffer is sized at about 500 bytes per glyph, as a starting guess.
        MemoryStream out = new MemoryStream( fontInfo.charCount * 500 );
        // Each embedded font is a complete message of its own, with header and checksum, stored
        // apart from the pages.
        writeProtocolHeader( out );
        out.writeUTF8Int( 52 );
        int blockSize = out.size();
        out.writeUTF8Int( fontInfo.id );
        out.insertUTF8Int( blockSize, out.size() - blockSize );
        out.writeUTF8Int( 53 );
        blockSize = out.size();
        out.writeUTF8Int( fontInfo.charCount );
        out.insertUTF8Int( blockSize, out.size() - blockSize );
        out.writeUTF8Int( 54 );
        blockSize = out.size();
        // The compression flag is written before the data so the reader knows how to decode it.
        boolean useCompression = COMPRESS_FONT_DATA.get();
        out.writeUTF8Boolean( useCompression );
        byte[] data = fontInfo.subFontTT.toByteArray( useCompression, false );
        out.writeUTF8Int( data.length );
        out.write( data );
        out.insertUTF8Int( blockSize, out.size() - blockSize );
        writeCheckSum( out );

        return out;
    }

    private void writeAdornments( MemoryStream mainStream ) {
        //
        // Write Adornment Options
        //
        mainStream.writeUTF8Int( 12 );
        int blockSize = mainStream.size();

        // The index in this list is the adornment ID that token 19 refers to.
        for( int i = 0; i < adornment.size(); i++ ) {
            int[] elemente = adornment.get( i );
            mainStream.writeUTF8Int( 15 );
            int elementSize = mainStream.size();
            for( int from = 0; from < elemente.length; from++ ) {
                mainStream.writeUTF8Int( elemente[from] );
            }
            mainStream.insertUTF8Int( elementSize, mainStream.size() - elementSize );
        }

        mainStream.insertUTF8Int( blockSize, mainStream.size() - blockSize );
    }

    private int getAdornment( BorderProperties element ) {
        // Eight values: four border styles, line width, corner ellipse width and height, and a
        // drop shadow flag of 4 or 0.
        int[] adornment = new int[6 + 2];
        adornment[0] = BorderPropertiesUtils.evalBdrStyleLeft( element );
        adornment[1] = BorderPropertiesUtils.evalBdrStyleRight( element );
        adornment[2] = BorderPropertiesUtils.evalBdrStyleTop( element );
        adornment[3] = BorderPropertiesUtils.evalBdrStyleBottom( element );
        adornment[4] = BorderPropertiesUtils.getLineWidth( element );
        adornment[5] = ((Element)element).cornerEllipseWidth;
        adornment[6] = ((Element)element).cornerEllipseHeight;
        adornment[7] = BorderPropertiesUtils.evalDropShadow( element ) ? 4 : 0;
        // Equal border settings share one ID.
        return getAdorn( adornment );
    }

    /**
     * Linear search from the newest entry; a match returns the existing index, otherwise the array
     * is appended. IDs stay stable because entries are never removed.
     */
    private int getAdorn( int[] adorn ) {
        int border = -1;
        int index = adornment.size() - 1;
        while( index >= 0 ) {
            int[] check = adornment.get( index );
            boolean equals = true;
            // Assumes every stored array has the same length as adorn, which is true for arrays
            // from getAdornment.
            for( int i = 0; i < check.length; i++ ) {
                if( check[i] != adorn[i] ) {
                    equals = false;
                    break;
                }
            }
            if( equals ) {
                border = index;
                break;
            }
            index--;
        }
        if( border > -1 ) {
            return border;
        }
        adornment.add( adorn );
        border = adornment.size() - 1;
        return border;
    }

    /**
     * This method writes a text- or field-Element with the renderer. First the Background with the background color and border
     * will be written by the RendererJava2. Then the text is rendered inside a clip of the element.
     *
     * @param element
     *            Element to render
     * @param elementHeight
     *            maximal Height of the element to render
     * @return height of written elements
     *
     */
    final int writeFieldOrText( Element element, int elementHeight ) throws ReportException {
        // elementHeight is a requested height (possibly != 0 if canShrink)
        // so elementHeight_ is a height of text in the element(mustn't be below zero)
        int elementHeight_ = textElementLayouter.computeHeight( element, elementHeight, true );
        // A zero or negative height draws nothing except a hyperlink area.
        if( elementHeight_ > 0 ) {
            /* write background box with border */
            int result = writeBackBox( element.getX(), element.getY(), element.getWidth(), elementHeight_, (BorderProperties)element, outSec );

            setHyperlinkClip( element.getX(), element.getY(), element.getWidth(), elementHeight_, element, outSec );

            // draw text
            chunkSplitter.setCurrentRotation( rotation = TextPropertiesUtils.evalTextRotation( ((TextProperties)element) ) );
            glyphOrientation = TextPropertiesUtils.evalGlyphOrientation( (TextProperties)element );
            textElementLayouter.writeTextElement( element );

            // draw bullets
            if( commandsForLater != null ) {
                // Shape bullets are drawn after the text, using the collected commands.
                drawBulletsAfter();
            }

            // Open underline and strikethrough runs must be flushed while this element's clip is
            // still set.
            finishUnderlineIfNecessary();
            finishStrikethroughIfNecessary();

            // deactivate Clip
            resetClip( outSec );
            return result;
        } else {
            String hyperlinkURL = GeneralPropertiesUtils.evalHyperlinkURL( element );
            if( hyperlinkURL != null ) {
                // set a hyperlink to an empty field/text element
                setHyperlink( element.getX(), element.getY(), element.getWidth(), element.getHeight(), (byte)1, hyperlinkURL, null, outSec );
            }
        }
        return 0;
    }

    protected int writeField( FieldElement field, int fieldHeight ) throws ReportException {
        return writeFieldOrText( field, fieldHeight );
    }

    // JavaDoc see RendererBase.class
    public FontLayout getFontLayout( String fontName, int style, int sizeTwips, String text ) throws ReportException {
        // get a new TT subfont
        boolean nativeFallback = false;
        // An embedded TrueType subfont is used first. A found font that isn't embedded only sets
        // the fallback flag for the cache lookup.
        TTFontLayout fl = FontCacheLocator.get().getFontCache().getTTFontLayout( fontName, style, sizeTwips, ttSubFontLayouts, ttSubFonts );
        if( fl != null ) {
            if( fl.isEmbedded() ) {
                return fl;
            }
            nativeFallback = true;
        }

        // get a Java2 version
        if( Utils.isUseNativeFonts() ) {
            fontState.addFontNotFound( fontName );
        } else {
            fontName = FontUtils.getFontMapping( fontName );
        }

        return FontCacheLocator.get().getFontCache().getFontLayout( fontName, style, sizeTwips, nativeFallback );
    }

    public void handleTextChunk( @Nonnull TextChunk textChunk, int xPtr, int yPtr, int yOffset ) {
        String chunkText = textChunk.getText();
        if( chunkText == null || chunkText.length() == 0 ) {
            return;
        }
        int stringWidth = textChunk.getWidth();
        // Zero-width chunks draw nothing.
        if( stringWidth == 0 ) {
            return;
        }
        int color = textChunk.getColor();
        FontContext fc = textChunk.getFontContext();

        textOut( chunkText, xPtr, yPtr, yOffset, stringWidth, rotation, color, glyphOrientation, fc );
    }

    public final void drawChunk( Chunk chunk, int xPos, int yPos, int yOffset ) {
        switch( chunk.getChunkType() ) {
            case 1:
                // move correct x start position in case of rotation
                if( rotation == 180 ) {
                    xPos += chunk.getWidth();
                }
                // handle font fallback
                chunkSplitter.splitChunkIfNecessary( ((TextChunk)chunk), xPos, yPos, yOffset, this );
                break;
            case 3:
                drawBullet( ((BulletChunk)chunk), xPos, yPos, yOffset );
                break;
            case 4:
                ListChunk listChunk = (ListChunk)chunk;
                // An opening list tag saves the numbering. A closing tag removes the last level.
                // Example: "1.2." becomes "1.".
                if( listChunk.isBeginningTag() ) {
                    lastKnownBulletNumbering = currentBulletNumbering;
                } else {
                    if( lastKnownBulletNumbering == null ) {
                        lastKnownBulletNumbering = "";
                    }
                    int lastDotPos = -1, firstDotPos = lastKnownBulletNumbering.length() - 1;
                    for( ; firstDotPos >= 0; firstDotPos-- ) {
                        char c = lastKnownBulletNumbering.charAt( firstDotPos );
                        if( c == '.' ) {
                            if( lastDotPos > -1 ) {
                                lastKnownBulletNumbering = lastKnownBulletNumbering.substring( 0, firstDotPos + 1 );
                                lastDotPos = -1;
                                break;
                            }
                            lastDotPos = firstDotPos;
                        }
                    }
                    // When no second dot from the end is found, as with "3.", the numbering is
                    // cleared.
                    if( firstDotPos <= 0 ) {
                        lastKnownBulletNumbering = "";
                    }
                }
                break;
            case 6:
                // handle image chunk
                ImageChunk imageChunk = (ImageChunk)chunk;
                // Image chunk sizes are in pixels; times 15 gives twips at 96 dpi, e.g. 40 px =
                // 600 twips.
                final int chunkWidth = imageChunk.getWidth() * 15;
                final int chunkHeight = imageChunk.getHeight() * 15;
                byte[] imageBytes = writeImage( imageChunk.getImage() );
                outImage( imageBytes, xPos, yPos, chunkWidth, chunkHeight, 1 );
                break;
            default:
                // do nothing
                break;
        }
    }

    private void updateUnderlineAttributes( int xPtr, int yPtr, int rotation, FontContext fontContext, int fontWidth,
            int glyphOrientation ) {
        boolean force = false;
        // For vertical text a new line means a new x. For horizontal text it means a new y. A
        // change ends the running underline.
        if( rotation == 90 || rotation == 270 ) {
            force = underlineStartX != -1 && xPtr != underlineStartX;
            // special case: the underline start x coordinate has been adjusted for rotate 270 / west, but we may not have
            // know this fact when finishing the underline earlier on
            if( rotation == 270 && glyphOrientation == 2 ) {
                int adjustedXPtr = xPtr + fontContext.getFontLayout().getAscent() + fontContext.getFontLayout().getLeading();
                force &= adjustedXPtr != underlineStartX;
            }
        } else {
            force = underlineStartY != -1 && yPtr != underlineStartY;
        }
        if( force ) {
            finishUnderlineIfNecessary();
        }
        if( underlineStartX == -1 ) {
            // new underline
            if( rotation != 180 ) {
                underlineStartX = xPtr;
                // special case: underline start coordinate has to be adjusted for rotate 270 / west
                if( rotation == 270 && glyphOrientation == 2 ) {
                    underlineStartX += fontContext.getFontLayout().getAscent() + fontContext.getFontLayout().getLeading();
                }
            } else {
                // At 180 degrees the underline starts at the right edge, since text runs
                // leftwards.
                underlineStartX = xPtr + fontWidth;
            }
            underlineStartY = yPtr;
            currentRotationForTextLines = rotation;
            currentGlyphRotationForTextLines = glyphOrientation;
        }
        switch( rotation ) {
            case 90:
                underlineEndX = underlineStartX;
                underlineEndY = yPtr - fontWidth;
                break;
            case 180:
                underlineEndX = xPtr;
                underlineEndY = underlineStartY;
                break;
            case 270:
                underlineEndX = underlineStartX;
                underlineEndY = yPtr + fontWidth;
                break;
            default:
                underlineEndX = xPtr + fontWidth;
                underlineEndY = underlineStartY;
                break;
        }
        // Offset and thickness keep the largest value over the run, so mixed sizes share one line.
        // Example: 240 twips / 16.44 gives an offset of 14.
        underlineOffset = Math.max( underlineOffset, (int)(fontContext.getFontLayout().getSizeTwips() / FACTOR_UNDERLINE_OFFSET) );
        // Bold is divided by a smaller factor, which gives a thicker line: 240 twips gives 24 bold
        // and 19 plain.
        int thicknessFactor = fontContext.isBold() ? (int)(fontContext.getFontLayout().getSizeTwips() / FACTOR_UNDERLINE_THICKNESS_BOLD) : (int)(fontContext
                .getFontLayout().getSizeTwips() / FACTOR_UNDERLINE_THICKNESS_PLAIN);
        underlineThickness = Math.max( underlineThickness, thicknessFactor );
        underlineColor = fontContext.getColor();
    }

    private void updateStrikethroughAttributes( int xPtr, int yPtr, int rotation, FontContext fontContext, int fontWidth,
            int glyphOrientation ) {
        int offset = (int)(fontContext.getFontLayout().getSizeTwips() / FACTOR_STRIKETHROUGH_OFFSET);
        // For glyph orientations other than 0 and 4, the offset is half the ascent instead.
        if( glyphOrientation != 4 && glyphOrientation != 0 ) {
            offset = fontContext.getFontLayout().getAscent() / 2;
        }
        int thickness = (int)(fontContext.getFontLayout().getSizeTwips() / FACTOR_STRIKETHROUGH_THICKNESS);
        boolean force = false;
        if( rotation == 90 || rotation == 270 ) {
            force = strikethroughStartX != -1 && xPtr != strikethroughStartX;
            // special case: the strikethrough start x coordinate has been adjusted for rotate 270 / west, but we may not have
            // know this fact when finishing the strikethrough earlier on
            if( rotation == 270 && glyphOrientation == 2 ) {
                int adjustedXPtr = xPtr + fontContext.getFontLayout().getAscent() + fontContext.getFontLayout().getLeading();
                force &= adjustedXPtr != strikethroughStartX;
            }
        } else {
            force = strikethroughStartY != -1 && yPtr != strikethroughStartY;
        }
        // A change in offset, for example another font size, also starts a new strikethrough
        // segment.
        if( force || (strikethroughStartX != -1 && offset != strikethroughOffset) ) {
            finishStrikethroughIfNecessary();
        }
        if( strikethroughStartX == -1 ) {
            // new strikethrough
            if( rotation == 180 ) {
                strikethroughStartX = xPtr + fontWidth;
            } else {
                strikethroughStartX = xPtr;
            }
            strikethroughStartY = yPtr;
            currentRotationForTextLines = rotation;
            currentGlyphRotationForTextLines = glyphOrientation;
        }
        switch( rotation ) {
            case 90:
                strikethroughEndX = strikethroughStartX;
                strikethroughEndY = yPtr - fontWidth;
                break;
            case 180:
                strikethroughEndX = xPtr;
                strikethroughEndY = strikethroughStartY;
                break;
            case 270:
                strikethroughEndX = strikethroughStartX;
                strikethroughEndY = yPtr + fontWidth;
                break;
            default:
                strikethroughEndX = xPtr + fontWidth;
                strikethroughEndY = strikethroughStartY;
                break;
        }
        strikethroughOffset = offset;
        strikethroughThickness = thickness;
        strikethroughColor = fontContext.getColor();
    }

    private void finishUnderlineIfNecessary() {
        if( underlineStartY == -1 ) {
            // nothing to finish
            return;
        }
        int startX, startY, endX, endY;
        // A minimum of 15 twips, one pixel, keeps thin lines visible.
        if( underlineThickness < 15 ) {
            underlineThickness = 15;
        }
        if( underlineOffset < 15 ) {
            underlineOffset = 15;
        }
        switch( currentRotationForTextLines ) {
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
                // At 270 with glyph orientation 2 the underline goes on the other side of the
                // baseline.
                if( currentGlyphRotationForTextLines == 2 ) {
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
        refreshFillColor( underlineColor, outSec );
        // A negative span (from 180 or 90 degree runs) is made positive by moving the start,
        // because fillRectSmooth needs width and height of 0 or more.
        if( currentRotationForTextLines % 180 == 0 ) {
            // horizontal
            int thickness = endX - startX;
            if( thickness < 0 ) {
                startX += thickness;
                thickness = -thickness;
            }
            fillRectSmooth( outSec, startX + getStandardXOffset(), startY + getStandardYOffset(), thickness, underlineThickness );
        } else {
            // vertical
            int height = endY - startY;
            if( height < 0 ) {
                startY += height;
                height = -height;
            }
            fillRectSmooth( outSec, startX + getStandardXOffset(), startY + getStandardYOffset(), underlineThickness, height );
        }
        // Reset after drawing, so the next text starts a new run.
        resetUnderlineAttributes();
    }

    private void finishStrikethroughIfNecessary() {
        if( strikethroughStartY != -1 ) {
            int startX, startY, endX, endY;
            if( strikethroughThickness < 15 ) {
                strikethroughThickness = 15;
            }
            // This branch sets the thickness to 15, not the offset.
            if( strikethroughOffset < 15 ) {
                strikethroughThickness = 15;
            }
            switch( currentRotationForTextLines ) {
                case 90:
                    startX = strikethroughStartX - strikethroughOffset;
                    startY = strikethroughStartY;
                    endX = strikethroughEndX - strikethroughOffset;
                    endY = strikethroughEndY;
                    break;
                case 180:
                    startX = strikethroughStartX;
                    startY = strikethroughStartY + strikethroughOffset - strikethroughThickness;
                    endX = strikethroughEndX;
                    endY = strikethroughEndY + strikethroughOffset - strikethroughThickness;
                    break;
                case 270:
                    startX = strikethroughStartX + strikethroughOffset - strikethroughThickness;
                    startY = strikethroughStartY;
                    endX = strikethroughEndX + strikethroughOffset - strikethroughThickness;
                    endY = strikethroughEndY;
                    break;
                default:
                    startX = strikethroughStartX;
                    startY = strikethroughStartY - strikethroughOffset;
                    endX = strikethroughEndX;
                    endY = strikethroughEndY - strikethroughOffset;
                    break;
            }
            refreshFillColor( strikethroughColor, outSec );
            if( currentRotationForTextLines % 180 == 0 ) {
                // horizontal
                int thickness = endX - startX;
                if( thickness < 0 ) {
                    startX += thickness;
                    thickness = -thickness;
                }
                fillRectSmooth( outSec, startX + getStandardXOffset(), startY + getStandardYOffset(), thickness, strikethroughThickness );
            } else {
                // vertical
                int height = endY - startY;
                if( height < 0 ) {
                    startY += height;
                    height = -height;
                }
                fillRectSmooth( outSec, startX + getStandardXOffset(), startY + getStandardYOffset(), strikethroughThickness, height );
            }
            resetStrikethroughAttributes();
        }
    }

    final int addFontIfNecessary( String fontname, int style, int size ) throws ReportException {
        // The key is name + style + " " + size. Example: Arial, style 1, 240 gives "Arial1 240".
        // The space keeps style and size apart.
        String key = fontname + style + " " + size;
        Integer i = fontMap.get( key );
        if( i != null ) {
            return i.intValue();
        }
        FontLayout fontLayout = getFontLayout( fontname, style, size, null );
        // New fonts are added with color 0; color isn't part of the key.
        fonts.add( new FontContext( fontLayout, 0, style ) );
        int id = fonts.size() - 1;
        fontMap.put( key, id );
        return id;
    }

    private int addFontIfNecessary( FontContext fontCtx ) {
        final FontLayout fontLayout = fontCtx.getFontLayout();
        // Same key format as the other overload, so both share one set of IDs.
        String key = fontLayout.getName() + fontCtx.getCcStyle() + " " + fontLayout.getSizeTwips();
        Integer i = fontMap.get( key );
        if( i != null ) {
            return i.intValue();
        }
        fonts.add( fontCtx );
        int id = fonts.size() - 1;
        fontMap.put( key, new Integer( id ) );

        return id;
    }

    private void drawBulletsAfter() {
        if( commandsForLater != null ) {
            // Shape bullets are always drawn in black.
            graphics.setColor( Color.BLACK );

            int xOffset = getStandardXOffset();
            int yOffset = getStandardYOffset();
            for( BulletCommand command : commandsForLater ) {
                int drawX = command.getX() + xOffset;
                // The bullet's height offset moves the shape up toward the text's vertical middle.
                int drawY = command.getY() - command.getBullet().getHeightOffset() + yOffset;

                switch( command.getDrawType() ) {
                    case 1:
                        // Type 1 is a 75-twip square, type 2 a 90-twip circle outline, everything
                        // else a filled circle.
                        graphics.fillRect( drawX, drawY, 75, 75 );
                        break;
                    case 2:
                        graphics.drawArc( drawX, drawY, 90, 90, 0, 360 );
                        break;
                    default:
                        graphics.fillArc( drawX, drawY, 90, 90, 0, 360 );
                }
            }

            commandsForLater.clear();
            // Set to null so writeFieldOrText skips drawing until new bullets are queued.
            commandsForLater = null;
        }
    }

    private void addBulletDrawCommandForLater( BulletChunk bullet, int xPos, int yPos, int drawType ) {
        if( commandsForLater == null ) {
            commandsForLater = new ArrayList<BulletCommand>();
        }
        BulletCommand command = new BulletCommand( bullet, xPos, yPos, drawType );
        commandsForLater.add( command );
    }

    /**
     * Draws a single bullet at the given position.
     *
     * @param bullet
     *            the bullet to be drawn
     * @param xPos
     *            the bullet's anchor x position
     * @param yPos
     *            the bullet's anchor y position
     */
    private void drawBullet( BulletChunk bullet, int xPos, int yPos, int yOffset ) {
        switch( bullet.getBulletType() ) {
            // Numbered bullet types are written as text; the numbering with its dot is kept for
            // list nesting in drawChunk.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int fontID = 0;
                int color = 0;
                int drawWidth = 0;
                FontContext fontContext = bullet.getFontContext();

                String numText = ListChunk.convertNumber( bullet.getValue(), bullet.getBulletType() ) + ".";
                currentBulletNumbering = numText;
                numText += " ";

                if( fontContext != null ) {
                    fontID = addFontIfNecessary( fontContext );
                    color = fontContext.getColor();
                    drawWidth = fontContext.getFontLayout().stringWidth( numText );
                } else {
                    drawWidth = bullet.getSymbolWidth();
                }

                outString( numText, xPos, yPos, (byte)yOffset, (short)rotation, (short)fontID, color, drawWidth, drawWidth, 0, outSec );
                break;
            default:
                addBulletDrawCommandForLater( bullet, xPos, yPos, bullet.getBulletType() );
        }
    }

    //*****************************************************************************************
    //
    // LABELS
    //
    //*****************************************************************************************

    /**
     * write label
     * @param label Label to write
     * @param totalLabelHeight height of section containing that label
     *
     */
    protected int writeLabel( Text label, int totalLabelHeight ) throws ReportException {
        return writeFieldOrText( label, totalLabelHeight );
    };

        //****************************************************************************************
        //
        // CLIP
        //
        //****************************************************************************************

    /**
     * Generates a ToolTip, which appears when mouse passes over a format object (such as field)
     *
     * @param x
     *            X-coordinate of the position of ToolTip\ rectangle
     * @param y
     *            Y-coordinate of the position of ToolTip\ rectangle
     * @param width
     *            Width of the rectangle
     * @param height
     *            Height of the rectangle
     * @param element
     *            Element to which the ToolTip will be applied
     *
     */
    public void setToolTip( int x, int y, int width, int height, Element element ) {
        // The tooltip is a clip area closed right away.
        setClipAndTooltip( x, y, width, height, element, outSec );
        resetClip( outSec );
    }

    /**
     * Writes static Tooltip information to the underlying stream. The correct UC4 format for this protocol command is the
     * following:
     *
     * <pre>
     * |------------------------------------------------|
     * |    UTF8INT Length of all Parameters            |
     * |------------------------------------------------|
     * |    UTF8INT X-Coordinate in Twips               |
     * |------------------------------------------------|
     * |    UTF8INT Y-Coordinate in Twips               |
     * |------------------------------------------------|
     * |    UTF8INT Width in Twips                      |
     * |------------------------------------------------|
     * |    UTF8INT Height in Twips                     |
     * |------------------------------------------------|
     * |    UTF8STR Text of the ToolTip                 |
     * |------------------------------------------------|
     * </pre>
     *
     *
     * @param x
     *            position of rectangle on x axis
     * @param y
     *            position of rectangle on y axis
     * @param width
     *            width of rectangle
     * @param height
     *            height of rectangle
     * @param o
     *            Object which contains the ToolTip
     * @param out
     *            MemoryStream
     *
     */
    private void setClipAndTooltip( int x, int y, int width, int height, Element o, MemoryStream out ) {
        String toolTip;
        if( o == null ) {
            toolTip = null;
        } else {
            toolTip = GeneralPropertiesUtils.evalToolTip( o );
        }
        // Token 30; coordinates include the page and margin offsets, width and height don't.
        out.writeUTF8Int( 30 );
        int length = out.size();
        out.writeUTF8Int( x + getStandardXOffset() );
        out.writeUTF8Int( y + getStandardYOffset() );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.writeStringJava2( toolTip );
        out.insertUTF8Int( length, out.size() - length );
    }

    /**
     * Deactivates the Clip flag
     *
     *
     * @param out stream to write to
     */
    private void resetClip( MemoryStream out ) {
        // Token 28 with 0 turns the clip off. It has no length block.
        out.writeUTF8Int( 28 );
        out.writeUTF8Int( 0 );
    }

    /**
     * Writes static Hyperlink information to the underlying stream. The correct UC4 format for this protocol command is the
     * following:
     *
     * <pre>
     * |------------------------------------------------|
     * |    UTF8INT  Length of all Parameters           |
     * |------------------------------------------------|
     * |    UTF8INT  X-Coordinate in Twips              |
     * |------------------------------------------------|
     * |    UTF8INT  Y-Coordinate in Twips              |
     * |------------------------------------------------|
     * |    UTF8INT  Width in Twips                     |
     * |------------------------------------------------|
     * |    UTF8INT  Height in Twips                    |
     * |------------------------------------------------|
     * |    UTF8INT  Type of Hyperlink to be generated  |
     * |------------------------------------------------|
     * |    UTF8STR  URL as a String                    |
     * |------------------------------------------------|
     * |    UTF8STR  URLInstance as String              |
     * |------------------------------------------------|
     * </pre>
     *
     *
     * @param x
     *            position of rectangle on x axis
     * @param y
     *            position of rectangle on y axis
     * @param width
     *            width of rectangle
     * @param height
     *            height of rectangle
     * @param type
     *            type of hyperlink
     * @param url
     *            URL of hyperlink
     * @param urlInstance
     *            URL Instance of Hyperlink(used for server viewing only)
     * @param out
     *            MemoryStream
     *
     */
    private void setHyperlink( int x, int y, int width, int height, byte type, String url, String urlInstance,
            MemoryStream out ) {
        out.writeUTF8Int( 29 );
        int length = out.size();
        out.writeUTF8Int( x + getStandardXOffset() );
        out.writeUTF8Int( y + getStandardYOffset() );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.writeUTF8Int( type );
        out.writeStringJava2( url );
        out.writeStringJava2( urlInstance );
        out.insertUTF8Int( length, out.size() - length );
    }

    /**
     * set the hyperlink clip to null.
     */
    protected void resetHyperlinkClip() {
        resetClip( outSec );
    }

    protected void setHyperlinkClip( int x, int y, int width, int height, Element element, MemoryStream out ) {
        // A null stream means outSec.
        if( out == null ) {
            out = outSec;
        }
        setClipAndTooltip( x, y, width, height, element, out );

        String hyperlinkURL = GeneralPropertiesUtils.evalHyperlinkURL( element );
        // The margin is added here and taken away again in the public overload, so page
        // coordinates stay the same.
        setHyperlinkClip( x + getReportProperties().getMarginLeft(), y + getReportProperties().getMarginTop(), width, height, hyperlinkURL, null );
    }

    public void setHyperlinkClip( int x, int y, int width, int height, String url, String instance ) {
        if( url != null ) {
            setHyperlink( x - getReportProperties().getMarginLeft(), y - getReportProperties().getMarginTop(), width, height, (byte)1, url,
                    instance, outSec );
        }
    }

    //*****************************************************************************************
    //
    // Text
    //
    //*****************************************************************************************

    //
    // STRING
    //

    /**
     * Writes String to stream based on UC4 protocol
     *
     * @param text
     *            the string to render
     * @param x1
     *            X-dimension of the feed
     * @param y1
     *            Y-dimension of the feed
     * @param yOffset
     *            y offset of the text
     * @param rotation
     *            Degree of String rotation
     * @param fontID
     *            ID of the font to use
     * @param color
     *            Color in which the text will be rendered
     * @param stringWidth
     *            Width of the text to draw
     * @param originalStringWidth
     *            original width of the text
     * @param glyphID
     *            glyph orientation, 0 for the default orientation
     * @param out
     *            MemoryStream
     *
     *
     */
    void outString( String text, int x1, int y1, int yOffset, int rotation, int fontID, int color, int stringWidth,
            int originalStringWidth, int glyphID, MemoryStream out ) {
        if( glyphID == 0 ) {
            // Glyph ID 0 means the default orientation, 4; 4 % 4 = 0 gives no glyph bits.
            glyphID = 4;
        }
        refreshFontID( fontID, out );
        refreshColor( color, out );
        out.writeUTF8Int( 31 );
        final int block = out.size();
        // rotation is combined with the glyph orientation in steps of 512
        out.writeUTF8Int( x1 + getStandardXOffset() );
        out.writeUTF8Int( y1 + getStandardYOffset() );
        out.writeUTF8Int( yOffset ); // yOffset
        // Rotation and glyph orientation share one int. Example: 90 with glyph 2 gives 90 + 2*512
        // = 1114.
        out.writeUTF8Int( rotation + (glyphID % 4) * GLYPH_BASE_NUMBER );
        out.writeUTF8Int( stringWidth ); // String-Breite
        out.writeUTF8Int( originalStringWidth ); // Original-String-Breite
        out.writeStringJava2( text );
        out.insertUTF8Int( block, out.size() - block );
    }

    //--------------------------------------------------------------------
    //
    // LINE
    //                                                  !! see writeBox !!
    //--------------------------------------------------------------------
    /**
     * Writes a line object to a MemoryStream.
     *
     * @param x1
     *            X-dimension of start point
     * @param y1
     *            Y-dimension of start point
     * @param x2
     *            X-dimension of end point
     * @param y2
     *            Y-dimension of end point
     * @param line
     *            Line to render
     * @param mso
     *            defines if the stream is the special stream for MS-Office shapes
     *
     */
    protected void writeLine( int x1, int y1, int x2, int y2, Line line, boolean mso ) {
        if( mso ) {
            // The MSO stream has its own graphics context; it is swapped in so refresh calls dedup
            // against MSO state. The finally block restores it even after an exception.
            GraphicsContext old = context;
            try {
                context = msoContext;
                writeLine( this.mso, x1, y1, x2, y2, line );
            } finally {
                context = old;
            }
        } else {
            writeLine( outSec, x1, y1, x2, y2, line );
        }
    }

    private void writeLine( MemoryStream out, int x1, int y1, int x2, int y2, Line line ) {
        int pageWidth = getReportProperties().getPaperWidth();
        int pageHeight = getReportProperties().getPaperHeight();
        int marginTop = getReportProperties().getMarginTop();
        int marginRight = getReportProperties().getMarginRight();
        int marginBottom = getReportProperties().getMarginBottom();
        int marginLeft = getReportProperties().getMarginLeft();

        // The main renderer clips end points to the printable area. Sub-renderers clip to the full
        // paper size, since their coordinates are already offset.
        if( isMain() ) {
            //Fit lines to paper width and height inside MainRenderer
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
            //Fit lines to paper width and height inside Sub-Renderer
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

        int lineWidth = BorderPropertiesUtils.getLineWidth( line );
        // Horizontal and vertical lines are moved by half the line width so the stroke lies inside
        // the element. Example: a width of 30 moves them by 15.
        if( x1 == x2 ) {
            x1 = x2 = x1 + lineWidth / 2;
        } else if( y1 == y2 ) {
            y1 = y2 = y1 + lineWidth / 2;
        }

        resetClip( out );

        refreshColor( line.getForeColor(), out );

        out.writeUTF8Int( 45 );
        int length = out.size();
        int xOffset = getStandardXOffset();
        // y uses getSubY without getYOffset, unlike getStandardYOffset.
        int yOffset = getSubY() + marginTop;
        out.writeUTF8Int( x1 + xOffset );
        out.writeUTF8Int( y1 + yOffset );
        out.writeUTF8Int( x2 + xOffset );
        out.writeUTF8Int( y2 + yOffset );
        out.writeUTF8Int( BorderPropertiesUtils.evalBdrStyleLeft( line ) );
        out.writeUTF8Int( lineWidth );
        out.insertUTF8Int( length, out.size() - length );
    }

    //--------------------------------------------------------------------------
    //
    // BOX BACKGROUND
    //
    //--------------------------------------------------------------------------

    protected void writeBoxBackground( int x, int y, int width, int height, BorderProperties bp ) {
        MemoryStream out = outSec;

        final int foreColor = BorderPropertiesUtils.evalForeColor( bp );
        final int backColor = BorderPropertiesUtils.evalBackColor( bp );

        refreshColor( foreColor, out );
        refreshFillColor( backColor, out );
        int adorment = getAdornment( bp );
        refreshAdornmentID( adorment, out );

        out.writeUTF8Int( 34 );
        int xOffset = getStandardXOffset();
        int yOffset = getStandardYOffset();
        sendCoordinates( out, x + xOffset, y + yOffset, width, height );
    }

    //--------------------------------------------------------------------------
    //
    // BOX
    //
    //--------------------------------------------------------------------------

    int getStandardXOffset() {
        // Element x relative to the page: page offset plus subreport offset plus left margin.
        return getXOffset() + getSubX() + getReportProperties().getMarginLeft();
    }

    int getStandardYOffset() {
        return getYOffset() + getSubY() + getReportProperties().getMarginTop();
    }

    protected void writeBox( int x, int y, int width, int height, AbstractLineElement bp, boolean mso ) {
        if( mso ) {
            GraphicsContext old = context;
            try {
                context = msoContext;
                writeBox( this.mso, x, y, width, height, bp );
            } finally {
                context = old;
            }
        } else {
            writeBox( outSec, x, y, width, height, bp );
        }
    }

    private void writeBox( MemoryStream out, int xCord, int yCord, int width, int height, BorderProperties bp ) {
        resetClip( out );

        // get Color
        final int foreColor = BorderPropertiesUtils.evalForeColor( bp );
        final int backColor = BorderPropertiesUtils.evalBackColor( bp );
        refreshColor( foreColor, out );
        refreshFillColor( backColor, out );

        int adornment = getAdornment( bp );
        refreshAdornmentID( adornment, out );

        // The array is looked up by the ID just returned, so the border values match the adornment
        // sent.
        int[] adornment_array = this.adornment.get( adornment );
        // A left style of 0 means no border, so width 0.
        int bdrWidth = adornment_array[0] == 0 ? 0 : adornment_array[4];
        // Style 2 sides move the box in by twice the border width.
        if( adornment_array[0] == 2 ) {
            xCord += 2 * bdrWidth;
        }
        if( adornment_array[1] == 2 ) {
            width -= 2 * bdrWidth;
        }
        if( adornment_array[2] == 2 ) {
            yCord += 2 * bdrWidth;
        }
        if( adornment_array[3] == 2 ) {
            height -= 2 * bdrWidth;
        }
        // Width and height here are derived as width minus x; the clip and the box use the same
        // derivation.
        setHyperlinkClip( xCord + bdrWidth / 2, yCord - getYOffset() + bdrWidth / 2, width - xCord - bdrWidth, height - yCord - bdrWidth, (Element)bp, out );
        resetClip( out );

        out.writeUTF8Int( 34 );
        // Math.max keeps width and height from going negative.
        sendCoordinates( out, xCord + getStandardXOffset() + bdrWidth / 2, yCord + getSubY() + getReportProperties().getMarginTop() + bdrWidth / 2, Math.max( 0, width - xCord
                - bdrWidth ), Math.max( 0, height - yCord - bdrWidth ) );
    }

    //*****************************************************************************************
    //
    // IMAGE
    //
    //*****************************************************************************************
    protected int writePicture( PictureState pictureState, int totalPictureHeight ) throws ReportException {
        Picture picture = (Picture)pictureState.getModel();
        MemoryStream out = outSec;

        Decoder decoder = PicturePropertiesUtils.getDecoder( picture );
        Image image = PicturePropertiesUtils.getImage( picture );

        Image imgOld = image;

        //
        // get image size on paper based on location and size of the picture
        //
        Rectangle rectPicture = new Rectangle( picture.x, picture.y, picture.getWidth(), picture.getHeight() );
        Image imgNew = PicturePropertiesUtils.cropImage( image, picture );
        Rectangle rect = PicturePropertiesUtils.prepareImage( pictureState, imgNew, rectPicture );

        // write background
        int resultHeight = writeBackBox( rectPicture.x, rectPicture.y, rectPicture.width, rectPicture.height, picture, out );

        // clip image at section overhang
        rect.setBounds( Math.max( rect.x, rectPicture.x ), Math.max( rect.y, rectPicture.y ), Math.min( rect.width, rectPicture.width ), Math.min( rect.height, rectPicture.height ) );
        // A null result means the image is fully outside the page.
        Image clippedImg = clipPageOverhang( imgNew, rectPicture, rect );

        // no render if the image is out of the visible area or size is smaller than 15 twips
        if( clippedImg != null && rectPicture.width >= 15 && rectPicture.height >= 15 ) {
            // Scaling options 0 and 6, and can-grow pictures, are not cropped to the view port.
            boolean crop = picture.getScalingOption() != 0 && //
                    picture.getScalingOption() != 6 && //
                    !GeneralPropertiesUtils.evalCanGrow( picture );
            if( crop ) {
                // get missing width/height
                int missingWidth = (int)Math.round( rectPicture.width / picture.getWidthRenderingFactor() / 15.0 );
                int missingHeigth = (int)Math.round( rectPicture.height / picture.getHeightRenderingFactor() / 15.0 );
                // crop image to viewport
                clippedImg = PicturePropertiesUtils.cropImageToViewPort( clippedImg, missingWidth, missingHeigth, //
                        GeneralPropertiesUtils.evalHorAlign( picture ),
                        PicturePropertiesUtils.evalVerticalAlign( picture ) );
            }

            String imageKey = PicturePropertiesUtils.evalImageKey( picture );
            byte[] compressedData = null;
            // A shared image key reuses bytes compressed earlier by any renderer of the report.
            if( imageKey != null ) {
                compressedData = getKeyToImageMap().get( imageKey );
            }

            if( compressedData == null ) {
                // Check if we can reuse a gif or jpg without uncompressing and compressing the image
                String imageRef = PicturePropertiesUtils.evalImageLocation( picture );
                // Original GIF or JPEG bytes are sent as they are only when the image wasn't
                // cropped or clipped, has no location and the decoder has no fallback.
                if( decoder instanceof GifJpegDecoder && clippedImg == imgOld && (imageRef == null || imageRef.length() == 0) &&
                        !((GifJpegDecoder)decoder).useFallback() ) {
                    compressedData = decoder.getBuffer();
                } else {
                    // The PNG is kept on the picture and made again only when it depends on this
                    // instance: a location is set or the image was clipped.
                    if( picture.compressedImage == null || (imageRef != null && imageRef.length() > 0 || clippedImg != imgOld) ) {
                        picture.compressedImage = writeImage( clippedImg );
                    }
                    if( picture.compressedImage != null ) {
                        compressedData = picture.compressedImage;
                    }
                }
                // add the image to the image cache for other elements with the same image key
                if( imageKey != null && compressedData != null ) {
                    getKeyToImageMap().put( imageKey, compressedData );
                }
            }

            if( compressedData != null ) {
                outImage( compressedData, rect.x, rect.y, rect.width, rect.height, picture.getScaleMethod() );
            }
        }

        setHyperlinkClip( rectPicture.x, rectPicture.y, rectPicture.width, rectPicture.height, picture, out );
        resetClip( out );
        return resultHeight;
    }

    /**
     * Helpermethod for outing an image
     *
     * @return Graphics2D
     */
    protected Graphics2D getGraphics() {
        return graphics.create();
    }

    /**
     * Writes a chart to the outstream
     *
     * @param chart
     *            Chart to write
     * @return y-cord for next item
     *
     */
    protected int writeChart( Chart2 chart ) {
        int height;
        int x = chart.x;
        int y = chart.y;
        MemoryStream out = outSec;

        if( GeneralPropertiesUtils.evalToolTip( chart ) != null ) {
            setClipAndTooltip( x, y, chart.getWidth(), chart.getHeight(), chart, out );
            resetClip( out );
        }

        // get sizes
        height = chart.getHeight();
        int resultHeight = y + height;

        // draw the chart
        try {
            // write background
            resultHeight = writeBackBox( x, y, chart.getWidth(), chart.getHeight(), chart, outSec );
            // Chart failures are stored as the engine error and don't stop the page.
            chart.draw( getGraphics() );
        } catch( Throwable e ) {
            this.getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
        setHyperlinkClip( x, y, chart.getWidth(), chart.getHeight(), chart, out );
        resetClip( out );
        return resultHeight;
    }

    /**
     * write the box with background color and border style of the subreport
     */
    @Override
    protected void writeSubReportInit( RendererBase subReportRenderer, Subreport element ) {
        super.writeSubReportInit( subReportRenderer, element );
        // The colors and adornment are set up in advance so the subreport output starts from a
        // known state.
        if( BorderPropertiesUtils.isBackBoxVisible( element ) ) {
            final int foreColor = BorderPropertiesUtils.evalForeColor( element );
            final int backColor = BorderPropertiesUtils.evalBackColor( element );
            refreshColor( foreColor, outSec );
            refreshFillColor( backColor, outSec );
            int adornment = getAdornment( element );
            refreshAdornmentID( adornment, outSec );
        }
    }

    protected void writeSubReportImpl( RendererBase r, Subreport element, int height, boolean deleted, byte[] data ) throws ReportException {
        MemoryStream out = outSec;
        writeBackBox( element.x, element.y, element.getWidth(), height, element, out );

        if( element.onDemand ) {
            Text label = getSubreportOnDemandLabel( element );
            // delete the hyperlink from the label
            label.hyperlinkUrl = null;
            writeFieldOrText( label, element.getHeight() );
            String tab = null;
            if( element.onDemTabLab != null ) {
                try {
                    tab = (String)element.onDemTabLab.eval( null, null );
                } catch( Exception e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
            // Without a tab label, the subreport's title is used.
            if( tab == null ) {
                tab = r.getSummaryInfo().getReportTitle();
            }
            setHyperlink( element.x, element.y, element.getWidth(), height, (byte)0, element.hyperlinkUrl,
                    tab, out );
        } else {
            if( GeneralPropertiesUtils.evalToolTip( element ) != null ) {
                setClipAndTooltip( element.x, element.y, element.getWidth(), height, element, out );
                resetClip( out );
            }
            if( data != null ) {
                out.write( data );
                ((RendererJava2)r).context.copyTo( context );
            }
        }
    }

    /**
     * This function draws a Field of Type blob into the Report. Depending on the DataType of this Field, the Rendering is done
     * differently.
     *
     * @param pictureState
     *            render state of the picture element which should be drawn
     * @param fieldHeight
     *            height of the field which should be drawn
     * @return requested place after writing
     */
    protected int writeBlob( PictureState pictureState, int fieldHeight ) throws ReportException {
        int resultHeight;
        AbstractPictureElement element = pictureState.getModel();

        // graphics instance of main renderer
        MemoryStream out = outSec;

        // get element data
        Object value = null;
        try {
            value = getDataProvider().getFieldValueByField( false, element.getField() );
        } catch( ReportException err ) {
            // this means the current massiv field couldn't be resolved. Ignore this!!
        }
        Decoder decoder = DecoderFactory.getDecoder( value );
        if( decoder == null ) {
            return 0;
        }
        // Element size in twips divided by 15 gives the decode size in pixels.
        Image image = decoder.getImage( element.getWidth() / 15, element.getHeight() / 15 );
        pictureState.setDecoder( decoder );

        // get an error image, if image is null
        if( image == null ) {
            String msg = Msg.getMsg( "UnknownBlobData" );
            image = DecoderFactory.getErrorImage( msg, element.getWidth() / 15, element.getHeight() / 15 );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( msg );
            }
        }
        Image imgOld = image;

        //
        // get image size on paper based on location and size of the picture
        //
        // first crop image
        Image imgNew = PicturePropertiesUtils.cropImage( image, element );
        // prepare image and take into account scaleOption
        Rectangle rectPicture = new Rectangle( element.x, element.y, element.getWidth(), element.getHeight() );
        Rectangle checkRect = PicturePropertiesUtils.prepareImage( pictureState, imgNew, rectPicture );
        // check image, which could be out of visible area
        checkRect.setBounds( Math.max( checkRect.x, rectPicture.x ), Math.max( checkRect.y, rectPicture.y ),
                Math.min( checkRect.width, rectPicture.width ), Math.min( checkRect.height, rectPicture.height ) );
        Image clippedImg = clipPageOverhang( imgNew, rectPicture, checkRect );

        // write background
        resultHeight = writeBackBox( rectPicture.x, rectPicture.y, rectPicture.width, rectPicture.height, element, out );
        setHyperlinkClip( rectPicture.x, rectPicture.y, rectPicture.width, rectPicture.height, element, out );

        // No render, if size is smaller than 15 twips or image is totally located out of page
        if( rectPicture.width >= 15 && rectPicture.height >= 15 && clippedImg != null ) {
            byte[] imageData;
            // check image key
            String imageKey = PicturePropertiesUtils.evalImageKey( element );
            if( imageKey != null ) {
                imageData = getKeyToImageMap().get( imageKey );
                // A cached image is drawn at once; cropping and encoding are skipped.
                if( imageData != null ) {
                    outImage( imageData, checkRect.x, checkRect.y, checkRect.width, checkRect.height,
                            element.getScaleMethod() );
                    // reset Hyperlinkclip
                    resetClip( out );
                    return resultHeight;
                }
            }
            boolean crop = element.getScalingOption() != 0
                    && element.getScalingOption() != 6
                    && !GeneralPropertiesUtils.evalCanGrow( element );
            if( crop ) {
                // get missing width/height
                int missingWidth = (int)Math.round( rectPicture.width / pictureState.getWidthRenderingFactor() / 15.0 );
                int missingHeight = (int)Math.round( rectPicture.height / pictureState.getHeightRenderingFactor() / 15.0 );
                // crop image to viewport
                clippedImg = PicturePropertiesUtils.cropImageToViewPort( clippedImg, missingWidth, missingHeight,
                        GeneralPropertiesUtils.evalHorAlign( element ), PicturePropertiesUtils.evalVerticalAlign( element ) );
            }

            // Compressed data will be cached or is obtained directly
            if( decoder instanceof GifJpegDecoder && imgOld == clippedImg && !((GifJpegDecoder)decoder).useFallback() ) {
                imageData = decoder.getBuffer();
            } else {
                imageData = writeImage( clippedImg );
            }

            if( imageData != null ) {
                outImage( imageData, checkRect.x, checkRect.y, checkRect.width, checkRect.height, element.getScaleMethod() );
                // add image to external image map
                if( imageKey != null ) {
                    getKeyToImageMap().put( imageKey, imageData );
                }
            }
        }
        // reset Hyperlinkclip
        resetClip( out );
        return resultHeight;
    }

    /*
     * @param image Simple java image object that will be compressed as a PNG
     * @return byte[] compressed PNG data
     */
    private byte[] writeImage( Image image ) {
        return PNGEncoder.getPNGImageData( image );
    }

    //*****************************************************************************************
    //
    // HELPER
    //
    //*****************************************************************************************

    /**
     * Draws a filled normal rectangle.
     *
     * @param sp
     * @param x
     * @param y
     * @param width
     * @param height
     */
    private final void fillRect( MemoryStream sp, int x, int y, int width, int height ) {
        sp.writeUTF8Int( 35 );
        sendCoordinates( sp, x, y, width, height );
    }

    /**
     * Draws a filled antialiased rectangle.
     *
     * @param sp
     * @param x  x-position
     * @param y  y-position
     * @param width
     * @param height
     */
    private final void fillRectSmooth( MemoryStream sp, int x, int y, int width, int height ) {
        sp.writeUTF8Int( 48 );
        sendCoordinates( sp, x, y, width, height );
    }

    /**
     * the function sends 4 integers passed in x, y, width, height parameters to the MemoryStream out
     * together with the length of the coordinates string
     *
     * @param out MemoryStream
     * @param x X-dimension of start point
     * @param y Y-dimension of start point
     * @param width Width of specified box
     * @param height Height of specified box
     *
     */
    final void sendCoordinates( MemoryStream out, int x, int y, int width, int height ) {
        // The length is inserted before the four values.
        int block = out.size();
        out.writeUTF8Int( x );
        out.writeUTF8Int( y );
        out.writeUTF8Int( width );
        out.writeUTF8Int( height );
        out.insertUTF8Int( block, out.size() - block );
    }

    /**
     * outing an Image. It must be pre-compressed
     */
    private void outImage( byte[] image, int x, int y, int width, int height, int scaleMethod ) {
        // Images go through the graphics object, which writes its own tokens.
        graphics.drawImage( image, x + getStandardXOffset(), y + getStandardYOffset(), width, height, scaleMethod );
    }

    protected RendererSavePoint getSavePointInstance() {
        return new RendererJava2SavePoint();
    }

    protected void updateSavePointImpl( RendererSavePoint rsp ) {
        // Only save points made by getSavePointInstance are accepted.
        if( !(rsp instanceof RendererJava2SavePoint) ) {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        RendererJava2SavePoint sp = (RendererJava2SavePoint)rsp;

        saveContext( sp.spContext );
    }

    protected void restoreSavePointImpl( RendererSavePoint rsp ) {
        if( !(rsp instanceof RendererJava2SavePoint) ) {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        RendererJava2SavePoint sp = (RendererJava2SavePoint)rsp;

        restoreContext( sp.spContext );
    }

    protected boolean restoreSavePointAllowed() {
        return true;
    }

    private final class RendererJava2SavePoint extends RendererSavePoint {

        private final Context spContext;

        public RendererJava2SavePoint() {
            this.spContext = new Context();
        }
    }

    //
    // RefreshMethods
    //

    private final void refreshColor( int newColor, MemoryStream out ) {
        // A pending gradient also forces a resend, since a gradient replaces the plain color.
        if( context.currColor != newColor || context.currPaint != null ) {
            sendColor( out, 17, newColor );
            context.currColor = newColor;
            context.currPaint = null;
        }
    }

    /**
     * @param color
     * @param gradientPaint
     * @param out
     */
    final void refreshColor( int color, GradientPaint gradientPaint, MemoryStream out ) {
        if( gradientPaint == null ) {
            refreshColor( color, out );
        } else if( !gradientPaint.equals( context.currPaint ) ) {
            graphics.sendPaint( 20, gradientPaint );
            context.currColor = color;
            context.currPaint = gradientPaint;
        }
    }

    private void refreshFillColor( int newColor, MemoryStream out ) {
        if( context.currFillColor != newColor || context.currFillPaint != null ) {
            sendColor( out, 18, newColor );
            context.currFillColor = newColor;
            context.currFillPaint = null;
        }
    }

    final void refreshFillColor( int color, GradientPaint gradientPaint, MemoryStream out ) {
        if( gradientPaint == null ) {
            refreshFillColor( color, out );
        } else if( !gradientPaint.equals( context.currFillPaint ) ) {
            graphics.sendPaint( 21, gradientPaint );
            context.currFillColor = color;
            context.currFillPaint = gradientPaint;
        }
    }

    void refreshFontID( int fontID, MemoryStream out ) {
        if( context.currFontID != fontID ) {
            sendOption( out, 16, fontID );
            context.currFontID = fontID;
        }
    }

    void refreshAdornmentID( int adornmentID, MemoryStream out ) {
        if( context.currAdornmentID != adornmentID ) {
            sendOption( out, 19, adornmentID );
            context.currAdornmentID = adornmentID;
        }
    }

    void refreshGraphics( int gID, MemoryStream out ) {
        if( gID < 0 ) {
            // Negative IDs mean the graphics object has been disposed.
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( getCurrentGraphicsID() != gID ) {
            sendOption( out, 102, gID );
            setCurrentGraphicsID( gID );
        }
    }

    //
    // generic send methods
    //

    private final void sendColor( MemoryStream sp, int type, int newColor ) {
        sp.writeUTF8Int( type );
        sp.writeUTF8Int( 4 );
        // Takes a 0xAARRGGBB-style int: red and blue swap and alpha is inverted. Example:
        // 0x00FF0000 becomes 0xFF0000FF. -1 becomes alpha 0, which is how transparent is sent.
        sp.writeInt( ~newColor & 0xFF000000 | newColor << 16 & 0xFF0000 | newColor & 0xFF00 | newColor >> 16 & 0xFF );
    }

    private final void sendOption( MemoryStream sp, int type, int value ) {
        sp.writeUTF8Int( type );
        int block = sp.size();
        sp.writeUTF8Int( value );
        sp.insertUTF8Int( block, sp.size() - block );
    }

    /**
     * This method creates a byte array with an Java2 protocol encoded error message.
     *
     * @param e
     *            Throwable the cause of this error
     * @param parameter
     *            the request properties
     * @return byte array
     *
     */
    public static final byte[] getErrorData( Throwable e, Properties parameter ) {
        // Prompt requests get their own message format, without a version token.
        if( e instanceof PromptRequestWarning ) {
            return getPromptRequestData( (PromptRequestWarning)e );
        }
        MemoryStream sp = new MemoryStream();
        writeProtocolHeader( sp );
        writeVersionToken( sp );

        // Handle a general error
        sp.writeUTF8Int( 1 );
        int block = sp.size();
        if( e instanceof ReportException ) {
            ReportException re = (ReportException)e;
            sp.writeInt( re.getErrorCode() ); // error code
            sp.writeStringJava2( re.getMessage() ); // error message
        } else {
            sp.writeInt( 0 ); // error code
            String message = e.getMessage();
            // Short or missing messages get the simple class name added in front. Example:
            // "NullPointerException: x".
            if( message == null || message.length() < 20 ) {
                String cn = e.getClass().getName();
                cn = cn.substring( cn.lastIndexOf( '.' ) + 1 );
                if( message == null ) {
                    message = cn;
                } else {
                    message = cn + ": " + message;
                }
            }
            sp.writeStringJava2( message ); // error message
        }
        sp.writeStringJava2( parameter.getProperty( "export_fmt", parameter.getProperty( "init", "" ) ) ); //initialisation style
        sp.writeStringJava2( Engine.getVersion() ); // version
        String jversion;
        // Reading system properties may fail; an empty string is sent then.
        try {
            jversion = System.getProperty( "java.version", "" );
            jversion += "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" );
        } catch( Throwable e1 ) {
            jversion = "";
        }
        sp.writeStringJava2( jversion );
        String os;
        try {
            os = System.getProperty( "os.name", "" ) + ' ' + System.getProperty( "os.version", "" );
        } catch( Throwable e1 ) {
            os = "";
        }
        sp.writeStringJava2( os );
        Cache cache = Cache.getCache();
        // -1 means there is no cache.
        sp.writeUTF8Int( cache != null ? cache.getType() : -1 );

        final StringWriter fullDetails = new StringWriter();
        {
            final PrintWriter pw = new PrintWriter( fullDetails );
            e.printStackTrace( pw );
        }
        sp.writeStringJava2( fullDetails.toString() ); // full details
        sp.writeStringJava2( ClearReportsUtils.SUPPORT_EMAIL.get() ); // mailto
        sp.insertUTF8Int( block, sp.size() - block );
        writeCheckSum( sp );
        return sp.toByteArray();
    }

    private static final byte[] getPromptRequestData( PromptRequestWarning promptRequestWarning ) {
        MemoryStream sp = new MemoryStream();
        writeProtocolHeader( sp );

        // prompt request
        sp.writeUTF8Int( 80 );
        int block = sp.size();
        Prompt[] prompts = promptRequestWarning.getPrompts();
        sp.writeUTF8Int( prompts.length ); // prompt count
        for( int i = 0; i < prompts.length; i++ ) {
            Prompt prompt = prompts[i];
            // Unused prompts are sent as flag 0 only, which keeps the prompt indexes stable.
            if( prompt.isNotUsed() ) {
                sp.writeUTF8Int( 0 );
            } else {
                sp.writeUTF8Int( 1 );
                sp.writeStringJava2( prompt.getName() );
                sp.writeStringJava2( prompt.getSubreportName() );
                sp.writeStringJava2( prompt.getPromptText() );
                writeStringArray( sp, prompt.getDefaultValues() );
                writeStringArray( sp, prompt.getDescs() );
                sp.writeUTF8Int( prompt.getValueTypeNewProt() );
                sp.writeUTF8Int( prompt.isDiscrete() ? 1 : 0 );
                sp.writeUTF8Int( prompt.isRange() ? 1 : 0 );
                sp.writeUTF8Int( prompt.isMulti() ? 1 : 0 );
                sp.writeUTF8Int( prompt.isEditable() ? 1 : 0 );
                sp.writeUTF8Int( prompt.isOnlyDescs() ? 1 : 0 );
                sp.writeUTF8Int( prompt.isInformixPrompt() ? 1 : 0 );
                sp.writeStringJava2( prompt.getEditMask() );
                sp.writeStringJava2( prompt.getMinValue() );
                sp.writeStringJava2( prompt.getMaxValue() );
                sp.writeStringJava2( prompt.getCascadingParent() );
                sp.writeStringJava2( prompt.getDisplayName() );
            }
        }
        sp.insertUTF8Int( block, sp.size() - block );

        writeCheckSum( sp );
        return sp.toByteArray();
    }

    private final static void writeStringArray( MemoryStream sp, String[] defaults ) {
        // The count is written first, then each string; a null array throws.
        sp.writeUTF8Int( defaults.length );
        for( int i = 0; i < defaults.length; i++ ) {
            sp.writeStringJava2( defaults[i] );
        }
    }

    final void saveContext( Context context ) {
        // Stream lengths are stored so restoreContext can truncate back to them.
        context.currStreamPos = outSec.size();
        context.backgroundsStreamPos = sectionBackgrounds.size();
        context.msoStreamPos = mso.size();
        // Both contexts are copied, not referenced, so later refresh calls don't change the
        // snapshot.
        this.context.copyTo( context.currContext );
        msoContext.copyTo( context.currMsoContext );
    }

    void restoreContext( Context context ) {
        // Truncates all three streams back to the snapshot and puts back the matching dedup state;
        // if they didn't match, later refreshes would be skipped.
        outSec.setLength( context.currStreamPos );
        sectionBackgrounds.setLength( context.backgroundsStreamPos );
        mso.setLength( context.msoStreamPos );
        context.currContext.copyTo( this.context );
        context.currMsoContext.copyTo( msoContext );
    }

    /**
     * Last values sent to the viewer, used to skip repeated tokens. It must always match the
     * stream it belongs to.
     */
    private static class GraphicsContext {

        /**
         * Number of the last used font
         */
        private int   currFontID;

        /**
         * Color of the last call
         */
        private int   currColor;

        /**
         * Paint of last color/fill call.
         */
        private Paint currPaint;

        /**
         * Color of the last fill call
         */
        private int   currFillColor;

        /**
         * Paint of last fill call
         */
        private Paint currFillPaint;

        /**
         * Adornment of the last call
         */
        private int   currAdornmentID;

        /**
         * copies the components of this <code>GraphicsContext</code> object to <code>context</code>
         * @param context GraphicsContext GraphicsContext
         */
        void copyTo( GraphicsContext context ) {
            context.currFontID = currFontID;
            context.currColor = currColor;
            context.currPaint = currPaint;
            context.currFillColor = currFillColor;
            context.currFillPaint = currFillPaint;
            context.currAdornmentID = currAdornmentID;
        }

        /**
         * reset the standard graphic context values
         */
        void reset() {
            // -1 stands for no font or adornment, so the first use always writes.
            currFontID = -1;
            currColor = 0;
            currPaint = null;
            currFillColor = -1;
            currFillPaint = null;
            currAdornmentID = -1;
        }
    }

    /**
     * A snapshot of the three stream lengths plus both graphics contexts, used for section resets
     * and save points.
     */
    private final class Context {

        /**
         * the position in the outSec stream
         */
        private int             currStreamPos;

        /**
         * the position in the sectionBackground stream
         */
        private int             backgroundsStreamPos;

        /**
         * the position in the mso stream
         */
        private int             msoStreamPos;

        /**
         * stored graphics context values
         */
        private GraphicsContext currContext     = new GraphicsContext();

        /**
         * stored property values for the mso shapes
         */
        private GraphicsContext currMsoContext = new GraphicsContext();
    }

    /**
     * set the current graphics ID
     * @param graphicsID int current ID
     */
    void setCurrentGraphicsID( int graphicsID ) {
        this.graphicsCurrent = graphicsID;
    }

    /**
     * get the current graphics ID
     * @return current ID
     */
    int getCurrentGraphicsID() {
        return this.graphicsCurrent;
    }

    /**
     * set the count of the graphics object
     * @param graphicsCount int count of graphics object
     */
    void setGraphicsCount( int graphicsCount ) {
        this.graphicsCount = graphicsCount;
    }

    /**
     * get the count of the graphics objects
     * @return int count of graphics object
     */
    int getGraphicsCount() {
        return this.graphicsCount;
    }

    private SubFontTTInfo getUpdatedFontInfo( SubFontTT fontTT, String fontNameWithStyle, int charCount ) throws IOException {
        SubFontTTInfo fontTTInfo = embeddedFontsWithFontInfo.get( fontNameWithStyle );
        if( fontTTInfo == null ) {
            // IDs are the map size plus 1, so they start at 1 and each is one higher than its
            // index in the font data list. setFontData depends on this.
            int id = embeddedFontsWithFontInfo.size() + 1;
            fontTTInfo = new SubFontTTInfo( fontTT, id, charCount );
            embeddedFontsWithFontInfo.put( fontNameWithStyle, fontTTInfo );
            addFontData( serializeEmbeddedFont( fontTTInfo ) );
        } else {
            // I have to change charcount in Java2Font-Protocoll
            if( fontTTInfo.charCount < charCount ) {
                fontTTInfo.charCount = charCount;
                setFontData( serializeEmbeddedFont( fontTTInfo ), fontTTInfo.id - 1 );
            }
        }
        return fontTTInfo;
    }

    /**
     * Get a {@link FontLayout} from a {@link FontContext} in the {@link RendererJava2} context.
     * If the <tt>fc</tt> FontLayout is a RotatedGlyphFontLayout the wrapped FontLayout will be returned.
     * Otherwise the FontLayout itself will be returned.
     *
     * @param context {@link FontContext}
     * @return {@link FontLayout}
     */
    private FontLayout getFontLayoutFromContext( FontContext context ) {
        final FontLayout layout = context.getFontLayout();

        final FontLayout contextLayout;

        // A rotated-glyph layout wraps a plain one; the wrapped layout is used so embedding checks
        // see the real font.
        if( layout instanceof RotatedGlyphFontLayout ) {
            contextLayout = ((RotatedGlyphFontLayout)layout).getWrappedFontLayout();
        } else {
            contextLayout = layout;
        }
        return contextLayout;
    }

    /**
     * render a piece of text
     *
     * @param text     the string to render
     * @param xPtr     the x position
     * @param yPtr     the y position
     * @param rotation the rotation
     * @param context  the current active font context
     *
     * @return the text width
     */
    private int textOut( String text, int xPtr, int yPtr, int yOffset, int fontWidth, int rotation,
            int color, int glyphOrientation, FontContext context ) {
        int stringWidth = context.getFontLayout().stringWidth( text );
        int drawFontWidth;
        // yOffset 4 is plain text: only this path collects underline and strikethrough runs. Any
        // other value ends open runs.
        if( yOffset == 4 ) {
            drawFontWidth = stringWidth;
            //handle special underline and strike text outing
            boolean modifiedFont = false;
            if( context.isUnderline() ) {
                modifiedFont = true;
                updateUnderlineAttributes( xPtr, yPtr, rotation, context, drawFontWidth, glyphOrientation );
            } else {
                finishUnderlineIfNecessary();
            }
            if( context.isStrikethrough() ) {
                modifiedFont = true;
                updateStrikethroughAttributes( xPtr, yPtr, rotation, context, drawFontWidth, glyphOrientation );
            } else {
                finishStrikethroughIfNecessary();
            }
            // Underline and strikethrough are drawn as rectangles here, so style bits 4 and 8 are
            // removed from the font that is sent, so the viewer doesn't draw them a second time.
            if( modifiedFont ) {
                // underline and strikethrough are drawn separately
                context = new FontContext( context.getFontLayout(),
                    context.getColor(), ( context.getCcStyle() & ~4 ) & ~8 );
            }
        } else {
            // were there any other type of text than normal text since the last
            // underline was set
            finishUnderlineIfNecessary();
            finishStrikethroughIfNecessary();
            drawFontWidth = fontWidth;
        }
        // The cleared style gives its own font key and its own font ID.
        int fontID = addFontIfNecessary( context );
        outString( text, xPtr, yPtr, (byte)yOffset, (short)rotation, (short)fontID, color,
            drawFontWidth, fontWidth, glyphOrientation, outSec );

        return stringWidth;
    }

    public boolean isSupportsGroupTree() {
        return true;
    }

    HashMap<String, byte[]> getKeyToImageMap() {
        // Sub-renderers share the main renderer's image cache.
        if( isMain() ) {
            return key2Image;
        } else {
            return ((RendererJava2)getParent()).getKeyToImageMap();
        }
    }

    protected boolean isFixedCurrencySupported() {
        return true;
    }

    protected int writeCrossTab( CrossTabState crossTabState, int totalCrossTabHeight ) throws ReportException {
        CrosstabPageWriter crossTabPageWriter = new CrosstabPageWriter();
        return crossTabPageWriter.writeCrossTab( crossTabState, totalCrossTabHeight, this, this, new AdornmentProperties() {

            @Override
            public boolean isIgnoreCrosstabGridLineWidth() {
                return false;
            }

            @Override
            public boolean isMixBackgroundColor() {
                return false;
            }

            @Override
            public int getBorderThickness( int borderStyle, boolean drawDouble ) {
                return BorderUtils.getBottomBorderHeight( borderStyle, drawDouble );
            }

        } );
    }

    public @Nonnull CrosstabModelIterator createCrosstabModelIterator( @Nonnull CrossTab crossTab, @Nonnull CrosstabModel cde,
            @Nonnull AdornmentProperties ap ) {

        return new CrosstabModelDrawer( crossTab, cde, new JavaCrosstabDrawer( graphics, this ) );
    }

    @Override
    protected int writeInteractiveSorting( InteractiveSortingState cookieSorting ) throws ReportException {
        // The click is sent as a type 2 hyperlink carrying the reorder value.
        String clickCookie = "reorder=" + cookieSorting.getReorder( this );
        InteractiveSorting model = cookieSorting.getModel();

        // position and elements
        int x = model.getX();
        int y = model.getY();
        int w = model.getWidth();
        int h = model.getHeight();

        // image
        BufferedImage arrow = ImageUtils.getArrow( w / 15, h / 15, RDC.toJavaColor( model.getForeColor() ), cookieSorting.getDown(), cookieSorting.isAlphaNumeric() );

        // draw cookie
        writeBackBox( x, y, w, h, model, outSec );
        byte[] imageData = writeImage( arrow );
        outImage( imageData, x, y, w, h, 1 );

        // write clip and hyperlink
        setClipAndTooltip( x, y, w, h, model, outSec );
        setHyperlink( x, y, w, h, (byte)2, clickCookie, GeneralPropertiesUtils.evalToolTip( model ), outSec );
        resetClip( outSec );

        return y + h;
    }
}
