/*
 * Presents a parsed PDF file as a Document whose pages are lists of drawable text, shape, image,
 * annotation, control and structure elements. The constructor builds one PageParseListener and
 * hands it, together with a DocumentCacheAccess that shares the same FontInfoCache, to the
 * PDFFile; the parser then reports each page's content to that listener through the ParserListener
 * callbacks. getPage fetches a PDFPage, checks that the listener's current content belongs to the
 * requested index, and calls finishPage, which flushes buffered text and assembles the tag tree
 * before the PdfPageView is returned. Listener state is per page and is reset in startPage, so
 * pages must be read one at a time through this object. DocumentCacheAccess connects font and
 * image storage to the session's DocumentCache and deduplicates identical images through
 * ImageCacheKey.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.encoder.pdf.PDFParserPlugin;
import com.inet.lib.core.OS;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.bidi.BidiSortFilter;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.rendercache.CacheKeyGenerator;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.ImageMetaData;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TagElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.data.IDataBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.otf.OTFFactory;
import com.inet.pdfview.structure.StructureContext;
import com.inet.pdfview.structure.StructureLayoutAttribute;
import com.inet.pdfview.structure.StructureLayoutAttributes;
import com.inet.pdfview.structure.StructureTableAttribute;
import com.inet.pdfview.structure.StructureTableAttributes;
import com.inet.pdfview.structure.StructureType;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Document implementation that is backed by a parsed PDF file.
 */
@InternalApi
public class PDFDocument implements Document
{

    /**
     * Maps PDF structure tag types to model element types; a tag whose type is missing here gets
     * no StructureElement in startStructureElement, so content inside it lands in the nearest
     * enclosing open tag that has one.
     */
    private static final Map<StructureType, ElementType> elementTypeMap;

    static
    {
        elementTypeMap = new HashMap<>();
        elementTypeMap.put( StructureType.P, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H1, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H2, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H3, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H4, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H5, ElementType.Paragraph );
        elementTypeMap.put( StructureType.H6, ElementType.Paragraph );
        elementTypeMap.put( StructureType.Div, ElementType.Block );
        elementTypeMap.put( StructureType.Figure, ElementType.LayoutGroup );
        elementTypeMap.put( StructureType.L, ElementType.LayoutGroup );
        elementTypeMap.put( StructureType.Artifact, ElementType.LayoutGroup );
        elementTypeMap.put( StructureType.Table, ElementType.Table );
        elementTypeMap.put( StructureType.TD, ElementType.TableCell );
        elementTypeMap.put( StructureType.TH, ElementType.TableCell );
        elementTypeMap.put( StructureType.TR, ElementType.TableRow );
    }

    /**
     * The parsed file; page access, metadata, cancel and close all go through it.
     */
    private PDFFile pdfFile;

    /**
     * Shared with the listener and with DocumentCacheAccess, so font information resolved during
     * parsing and font derivation comes from one cache.
     */
    private FontInfoCache fontInfoCache = new FontInfoCache( true );

    /**
     * Receives every parser callback; its pageContent is the object getPage returns after
     * finishPage.
     */
    private PageParseListener listener;

    private Document.TextOrientation textOrientation = Document.TextOrientation.LEFTTORIGHT;

    /**
     * the filter keys which determine that the original order of the PDFDocument has to be respected
     */
    public static final String ORIGINALORDER_FILTER_KEY = "ORIGINALORDER";

    /**
     * The constructor
     *
     * @param buf The byte buffer of the pdf file
     * @param filename The file name of the document
     * @param password The password
     * @param fontGenerationListener A listener for a font generation
     * @param requiredFeatures The features to read from the document
     * @throws PDFParseException thrown in case of a not reparable file error
     */
    public PDFDocument( IDataBuffer buf, String filename, String password, FontGenerationListener fontGenerationListener, DocumentFactory.FEATURE... requiredFeatures ) throws PDFParseException
    {
        // The listener must exist before the PDFFile because the PDFFile is constructed with it;
        // the required features decide which element kinds the listener asks the parser to
        // deliver.
        listener = new PageParseListener( fontInfoCache, requiredFeatures );
        pdfFile = new PDFFile( buf, filename, password, new DocumentCacheAccess( fontGenerationListener, fontInfoCache ), listener );
        // The "ocr.active" session property is read only when a PdfcSession exists, and only the
        // exact string "true" turns downscaling off.
        if( PdfcSession.hasSession() )
        {
            String isOcr = PdfcSession.getSession().getSessionProperties().getProperty( "ocr.active" );
            if( "true".equals( isOcr ) )
            {
                // disable downscaling while OCR is active
                pdfFile.setDownScaling( false );
            }
        }
        // mark Crystal Reports created documents
        fontInfoCache.setCrystalReportsExport( pdfFile.isCrystalReportExport() );
        // Unicode mapping is ignored exactly when the caller asked for the textNoCharMapping
        // feature, since doRead reports that flag unchanged.
        fontInfoCache.setIgnoreUnicodeMapping( listener.doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping ) );
    }

    @Override
    public TextOrientation getTextOrientation()
    {
        return textOrientation;
    }

    @Override
    public Map<String, String> getMetaData()
    {
        // Only present values are put into the map, so a caller sees no key at all for a missing
        // date, title or author rather than a null value.
        Map<String, String> metadata = new HashMap<>();

        if( pdfFile.getCreationDate() != null )
        {
            metadata.put( "creationDate", PDFParserPlugin.convertPDFTimeToMillis( pdfFile.getCreationDate() ) );
        }

        if( pdfFile.getModDate() != null )
        {
            metadata.put( "modifiedDate", PDFParserPlugin.convertPDFTimeToMillis( pdfFile.getModDate() ) );
        }

        String producer = pdfFile.getProducer();
        String creator = pdfFile.getCreator();
        // Producer and creator are merged into one "producer" entry: producer "A" and creator "B"
        // give "A, B"; a creator equal to the producer is not repeated; when both are blank but
        // one is non-null the entry is an empty string.
        if( creator != null || producer != null )
        {
            StringBuilder value = new StringBuilder();
            if( producer != null && !producer.isBlank() )
            {
                value.append( producer );
            }
            if( creator != null && !creator.isBlank() && !creator.equals( value.toString() ) )
            {
                if( value.length() > 0 )
                {
                    value.append( ", " );
                }
                value.append( creator );
            }
            metadata.put( "producer", value.toString() );
        }

        String title = pdfFile.getTitle();
        if( title != null && !title.isBlank() )
        {
            metadata.put( "title", title );
        }
        String author = pdfFile.getAuthor();
        if( author != null && !author.isBlank() )
        {
            metadata.put( "author", author );
        }
        // When both keys are absent Objects.equals is true and the removal does nothing; otherwise
        // an author identical to the combined producer value is dropped as redundant.
        if( Objects.equals( metadata.get( "producer" ), metadata.get( "author" ) ) )
        {
            metadata.remove( "author" );
        }
        return metadata;
    }

    @Override
    public void setProfile( IProfile profile )
    {
        // The OTF directory setting is a semicolon separated list; entries are passed to the font
        // pool as they are, including blank ones, once at least one entry is non-blank.
        if( profile.getBool( PDFParserProperties.SCAN_OTF_DIRECTORIES ) )
        {
            String asp = profile.getString( PDFParserProperties.OTF_DIRECTORIES );

            String[] dirs = asp.split( ";" );

            boolean hasNonEmpty = false;
            for( String dir : dirs )
            {
                if( !dir.trim().isEmpty() )
                {
                    hasNonEmpty = true;
                    break;
                }
            }
            // On macOS an all-blank list is replaced by the system font folder and the user's font
            // folder under the home directory.
            if( !hasNonEmpty && OS.isMac() )
            {
                dirs = new String[] { "/Library/Fonts", System.getProperty( "user.home" ) + "/Library/Fonts" };
                hasNonEmpty = true;
            }

            if( hasNonEmpty )
            {
                OTFFactory.getInstance().getPool().init( dirs );
            }
        }

        String activatedFilters = profile.getString( PDFCProperty.FILTERS );
        // A plain substring test on the filter setting, so any filter string containing
        // ORIGINALORDER switches the listener to paragraph grouping in placeTextElement.
        listener.originalOrder = activatedFilters.contains( ORIGINALORDER_FILTER_KEY );
        listener.parseStructure = SettingUtil.isParseStructure( profile );
        if( listener.parseStructure )
        {
            // Structure parsing needs structure callbacks from the parser, so the feature is
            // forced on even when the required features left it off; turning parsing off here does
            // not clear it again.
            listener.structureEnabled = true;
        }
    }

    private int getPageCount()
    {
        return pdfFile.getNumPages();
    }

    /**
     * Retrieve page number {@code pageNo}
     *
     * @param pageNo The number of the requested page (0 based)
     * @return the Page object or {@code null}, if there is no such page
     * @throws DocumentFactory.PasswordException in case of a Password needed error
     */
    public Page getPage( int pageNo ) throws DocumentFactory.PasswordException
    {
        // Out-of-range indexes, negative or at or beyond the page count, return null instead of
        // throwing.
        if( pageNo < 0 || pageNo >= getPageCount() )
            return null;
        PDFPage page = pdfFile.getPage( pageNo );
        if( page == null )
            return null;
        // A decryption failure becomes a PasswordException carrying the file name and whether a
        // password was used; any other parse error is attached to the page content and the page is
        // still returned if its index matches.
        Exception ex = page.getRecentError();
        if( ex != null )
        {
            if( ex instanceof PDFDecrypter.DecryptionExcpetion )
            {
                PDFDecrypter.DecryptionExcpetion dcex = (PDFDecrypter.DecryptionExcpetion)ex;
                throw new DocumentFactory.PasswordException( dcex.getCause(), dcex.getFilename(), dcex.wasUsingPassword() );
            }
            else
            {
                listener.pageContent.setRecentError( ex );
            }
        }
        // The listener holds whatever page the parser last started; a mismatch means the requested
        // page was not delivered, and the message shows 1-based page numbers, so index 4 reads as
        // page #5.
        if( pageNo != listener.pageContent.getPageIndex() )
        {
            if (ex != null) {
                throw new IllegalStateException( "Cannot read page #" + (pageNo + 1) + " due to an error: " + ex.getMessage(), ex);
            }
            throw new IllegalStateException( "Inconsistent page: requested " + (pageNo + 1) + ", got " + (listener.pageContent.getPageIndex() + 1) );
        }

        // Must run before returning so a pending text line, an open paragraph and open structure
        // tags end up in the element list.
        listener.finishPage();
        return listener.pageContent;
    }

    /**
     * Cancels the Thread in the Model which fills the list
     */
    @Override
    public void cancel()
    {
        pdfFile.cancel();
    }

    /**
     * Retrieve all pages, starting from {@code startPage}
     *
     * @param listener The listener for the progress of the retrieval
     * @param startPage The start page (0 based)
     */
    @Override
    public EnumerationProgress getPages( DocumentProgressListener listener, int startPage )
    {
        // A count of -1 makes the enumeration run to the last page.
        return new PageEnumeration( listener, startPage, -1 );
    }

    /**
     * Retrieve all pages from {@code startPage} until (startPage + numOfPages - 1)
     *
     * @param listener The listener for the progress of the retrieval
     * @param startPage The start page (0 based)
     * @param numOfPages The max number of pages to be retrieved
     */
    @Override
    public EnumerationProgress getPages( DocumentProgressListener listener, int startPage, int numOfPages ) throws RuntimeException
    {
        return new PageEnumeration( listener, startPage, numOfPages );
    }

    /**
     * Close the file
     */
    @Override
    public void close()
    {
        pdfFile.close();
    }

    /**
     * Closing again after an explicit close may throw, which is why exceptions are swallowed here.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {

            pdfFile.close();
        }
        catch( Exception e )
        {
            // is already closed ?
        }
    }

    @Override
    public int getEstimatedPageNum()
    {
        return getPageCount();
    }

    /**
     * Lazily reads pages in order, one getPage call per nextElement, and reports progress as a
     * fraction of an absolute end index.
     */
    private class PageEnumeration implements EnumerationProgress
    {
        private final DocumentProgressListener listener;

        /**
         * Index of the next page to read; advanced after each getPage call, even when that call
         * throws.
         */
        private int currentIndex;

        /**
         * Exclusive absolute end index, or -1 for all pages: start 2 with 3 pages gives 5 and
         * reads pages 2, 3 and 4.
         */
        private final int endIndex;

        /**
         * Create a PageEnumeration which reads all pages (that not have been read up to now) starting from
         * {@code startPage}
         *
         * @param listener The listener for the object creation
         * @param startPage the first page to be read
         * @param numOfPages the max number of pages to be read, negative for all
         */
        public PageEnumeration( DocumentProgressListener listener, int startPage, int numOfPages )
        {
            this.listener = listener;
            currentIndex = startPage;
            // A negative numOfPages gives a negative endIndex, which means all pages.
            endIndex = numOfPages < 0 ? -1 : currentIndex + numOfPages;
        }

        @Override
        public boolean hasMoreElements()
        {
            // Both limits apply when a count was given, so a range past the last page stops at the
            // page count.
            if( endIndex < 0 )
                return currentIndex < getPageCount();
            return currentIndex < endIndex && currentIndex < getPageCount();
        }

        @Override
        public Page nextElement() throws PdfcException
        {
            if( listener != null )
            {
                // Progress is measured from page zero, not from the start page: with start 2 and
                // end 5 the first call reports 3 / 5 = 0.6.
                listener.progress( ( currentIndex + 1 ) / (double)( endIndex < 0 ? getPageCount() : endIndex ) );
            }
            return getPage( currentIndex++ );
        }

        @Override
        public double getProgress()
        {
            // Same fraction without the +1, so it describes pages already taken rather than the
            // page being read.
            return (double)currentIndex / (double)( ( endIndex < 0 ) ? getPageCount() : endIndex );
        }
    }

    /**
     * A class for placing all drawable elements (Text, shapes and images) into the display at the correct position and
     * order.
     */
    public static class PageParseListener implements ParserListener
    {

        /**
         * Content of the page being parsed; replaced in startPage and filled by addElement,
         * flushLine and the structure methods.
         */
        private PdfPageView pageContent;

        /**
         * Kept for toPageRect, which needs the page's initial transform to map tag bounding boxes
         * into page coordinates.
         */
        private PDFPage pdfPage;

        /**
         * Text buffered for one baseline; it is flushed when text arrives at another y, when
         * structure changes, or in finishPage.
         */
        private TextLine currentLine;

        /**
         * Two text pieces belong to one line when their y values differ by less than 5.0, so 700.0
         * and 703.5 share a line while 700.0 and 705.0 do not.
         */
        private final double lineTolerance = 5.0d;

        /**
         * Running count of right-to-left characters over all text seen; reset only in finishPage,
         * and only when a line was still pending there.
         */
        private long rightCharCount;

        /**
         * Running count of left-to-right characters, compared with rightCharCount in
         * isRightToLeft.
         */
        private long leftCharCount;

        private FontInfoCache fontInfoCache;

        /**
         * Open paragraph in original-order mode; while set, new lines look for their neighbours
         * among its children instead of the page list.
         */
        private StructureElement paragraph;

        private boolean originalOrder;

        private boolean parseStructure;

        /**
         * Open tags, innermost last; null until the first tag on the page, which also ends
         * paragraph grouping in placeTextElement.
         */
        private LinkedList<StructureEntry> structureStack;

        /**
         * Element that receives new content; recomputed from the stack after each push and pop.
         */
        private StructureElement structureParent = null;

        /**
         * One slot per context, so a tag whose content is split over several marked sections
         * reuses one StructureElement.
         */
        private Map<StructureContext, StructureSlot> structureMap;

        /**
         * First-seen order of slots, used to break ties when slots share a semantic order.
         */
        private int structureCounter;

        /**
         * Nesting depth of artifact and untagged regions; while above zero, addElement puts
         * elements straight into the page list.
         */
        private int untaggedDepth;

        private int pageIndex;

        /**
         * Starts at the first descendant of the page's ElementID; nextElementId() hands out
         * consecutive IDs, so creation order decides the IDs.
         */
        @Nonnull
        private ElementID nextElementId = ElementID.DUMMY;

        private boolean textEnabled = true;

        private boolean textNoCharMappingEnabled = false;

        private boolean shapesEnabled = true;

        private boolean imagesEnabled = true;

        private boolean annotationsEnabled = true;

        private boolean structureEnabled = true;

        /**
         * The constructor of the PageContent
         *
         * @param fontInfoCache A FontInfoCache
         * @param requiredFeatures The features to read, {@code null} for all
         */
        public PageParseListener( FontInfoCache fontInfoCache, DocumentFactory.FEATURE... requiredFeatures )
        {
            // Null enables text, shapes, images, annotations and structure; any non-null array,
            // even an empty one, starts with all of them off and enables only the listed features.
            if( requiredFeatures != null )
            {
                textEnabled = false;
                shapesEnabled = false;
                imagesEnabled = false;
                annotationsEnabled = false;
                structureEnabled = false;

                for( DocumentFactory.FEATURE requestedFeature : requiredFeatures )
                {
                    switch( requestedFeature )
                    {
                        case text:
                            textEnabled = true;
                            break;
                        case shapes:
                            shapesEnabled = true;
                            break;
                        // Unmapped text still needs text elements, so this feature switches text
                        // on as well.
                        case textNoCharMapping:
                            textNoCharMappingEnabled = true;
                            textEnabled = true;
                            break;
                        case images:
                            imagesEnabled = true;
                            break;
                        case meta:
                            annotationsEnabled = true;
                            break;
                        case structure:
                            structureEnabled = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            this.fontInfoCache = fontInfoCache;
        }

        /**
         * Element kinds not covered by a flag, for example ones added to the enum later, are
         * always read.
         */
        @Override
        public boolean doRead( ParserListener.ELEMENT_TYPE type )
        {
            switch( type )
            {
                case text:
                    return textEnabled;
                case textNoCharMapping:
                    return textNoCharMappingEnabled;
                case shape:
                    return shapesEnabled;
                case image:
                    return imagesEnabled;
                case annotation:
                    return annotationsEnabled;
                case structure:
                    return structureEnabled;
                default:
                    return true;
            }
        }

        private boolean isRightToLeft()
        {
            // The line direction is decided by majority over all text counted so far: 12 right and
            // 5 left gives true, equal counts give false.
            return rightCharCount - leftCharCount > 0;
        }

        /**
         * Start a new page
         *
         * @param pdfPage PDFPage
         */
        @Override
        public void startPage( @Nonnull PDFPage pdfPage )
        {
            // Clears paragraph and structure state from the previous page; the buffered line and
            // character counts are not touched here.
            paragraph = null;
            structureStack = null;
            structureMap = null;
            structureParent = null;
            structureCounter = 0;
            untaggedDepth = 0;

            this.pdfPage = pdfPage;
            pageContent = new PdfPageView( pdfPage );

            pageIndex = pdfPage.getPageIndex();
            nextElementId = new ElementID( pageIndex ).getDescendant();
        }

        private @Nonnull ElementID nextElementId()
        {
            // Returns the current ID and advances, so two calls in one expression, as in
            // startStructureElement, yield two consecutive IDs.
            ElementID result = nextElementId;
            nextElementId = nextElementId.getNext();
            return result;
        }

        /**
         * Returns the Page Content
         *
         * @return the Page Content
         */
        public PdfPageView getPageContent()
        {
            return pageContent;
        }

        /**
         * @see com.inet.pdfview.ParserListener#addTextElement(com.inet.pdfview.font.PDFFont, float,
         *      AffineTransform, String, java.awt.Paint, java.awt.Paint, Shape, double[], double[], boolean, boolean)
         */
        @Override
        public void addTextElement( PDFFont pdfFont, float fontSize, AffineTransform bt, String text, Paint fillPaint, Paint strokePaint, Shape imgClip, double[] widths, double[] deltaX, boolean replaceZeroChar, boolean hasUnicodeMapping )
        {
            FontInfo fontInfo = fontInfoCache.getFontInfo( pdfFont );
            // Counted for every piece of text, not only right-to-left text, because isRightToLeft
            // compares both totals.
            rightCharCount += BidiString.getNumberOfRightChar( text );
            leftCharCount += BidiString.getNumberOfLeftChar( text );
            // Right-to-left or Arabic text is always buffered in currentLine; pieces already
            // placed at the same y are pulled into the line so the whole line can be merged and
            // reordered later.
            if( !text.isEmpty() && ( BidiString.hasRightToLeftChars( text ) || BidiString.hasArabicCharacters( text ) ) )
            {
                // removeArabicOptional marks every removed position with -1 in widths and deltaX;
                // if nothing remains the piece is dropped.
                String cleanedText = removeArabicOptional( text, widths, deltaX );
                if( cleanedText.isEmpty() )
                {
                    return;
                }
                // Rebuilds the arrays without the marked entries: text of length 3 with widths [5,
                // -1, 6] becomes length 2 with [5, 6]; a null deltaX becomes an all-zero array of
                // the new length.
                if( cleanedText.length() != text.length() )
                {
                    double[] newWidths = new double[cleanedText.length()];
                    double[] newDeltaX = new double[cleanedText.length()];
                    int off = 0;
                    for( int i = 0; i < newWidths.length; i++ )
                    {
                        while( widths[off] == -1.0d )
                        {
                            off++;
                        }
                        newWidths[i] = widths[off++];
                    }
                    if( deltaX != null )
                    {
                        off = 0;
                        for( int i = 0; i < newDeltaX.length; i++ )
                        {
                            while( deltaX[off] == -1.0d )
                            {
                                off++;
                            }
                            newDeltaX[i] = deltaX[off++];
                        }
                    }
                    widths = newWidths;
                    deltaX = newDeltaX;
                    text = cleanedText;
                }
                // A lone character with zero width gets width 1 so the element has a nonzero
                // extent.
                if( text.length() == 1 )
                {
                    if( widths[0] == 0.0d )
                    {
                        widths[0] = 1.0d;
                    }
                }

                // The line's y is fixed when the line starts, so the test is against that first y,
                // not the y of the latest piece.
                if( currentLine != null )
                {
                    if( Math.abs( currentLine.getY2() - bt.getTranslateY() ) >= lineTolerance )
                    {
                        flushLine();
                        currentLine = null;
                    }
                }
                if( currentLine == null )
                {
                    // Taken before the new element exists; the scan below removes same-line text
                    // from this list.
                    List<DrawableElement> children = currentChildren();
                    TextElement txtElement = createTextElement( fontInfo, fontSize, bt, text, fillPaint, strokePaint, imgClip, widths, deltaX, replaceZeroChar, hasUnicodeMapping );
                    currentLine = new TextLine( pageIndex, txtElement.getY() );
                    currentLine.addElement2( txtElement );
                    // Recorded as the child count before the matching elements are removed, so
                    // after removals it may point past the end, in which case flushLine appends
                    // the line.
                    currentLine.setInsertIndex( currentChildren().size() );
                    // attach all elements that are for one line, since the data is inserted in a wrong order into
                    // the model we have to move elements since the last insert into the line.
                    double y = bt.getTranslateY();
                    // collect all text elements that belong to the current line that has just been added
                    List<DrawableElement> removed = new ArrayList<>();
                    // Scans backwards over the children and adds every text element whose y is
                    // within tolerance of the new piece's baseline.
                    for( int i = children.size() - 1; i >= 0; i-- )
                    {
                        DrawableElement e = children.get( i );
                        if( e.getType() == ElementType.Text )
                        {
                            if( Math.abs( e.getY() - y ) < lineTolerance )
                            {
                                currentLine.addElement2( (TextElement)e );
                                removed.add( e );
                            }
                        }
                    }
                    for( DrawableElement element : removed )
                    {
                        children.remove( element );
                    }
                    return;
                }
            }
            // Reached by left-to-right text and by right-to-left text that arrived while a line
            // was already buffered.
            if( !text.isEmpty() )
            {
                if( currentLine != null )
                {
                    // Any text on the buffered line's baseline joins the line, including
                    // left-to-right text, and waits for flushLine.
                    if( Math.abs( currentLine.getY2() - bt.getTranslateY() ) < lineTolerance )
                    {
                        TextElement txtElement = createTextElement( fontInfo, fontSize, bt, text, fillPaint, strokePaint, imgClip, widths, deltaX, replaceZeroChar, hasUnicodeMapping );
                        currentLine.addElement2( txtElement );
                        currentLine.setInsertIndex( currentChildren().size() );
                        return;
                    }
                    else
                    {
                        // Different baseline: the buffered line is written out and this piece is
                        // placed on its own.
                        flushLine();
                    }
                }
                // split the text on big gaps if possible
                boolean splittable = false;
                // A piece is split where the kerning before character i is below minus half of the
                // previous character's width: width 6 and kerning -4 splits, since -4 < -3.
                if( deltaX != null )
                {
                    for( int i = 1; i < deltaX.length; i++ )
                    {
                        if( deltaX[i] < -widths[i - 1] / 2.0d )
                        {
                            splittable = true;
                            break;
                        }
                    }
                }
                // Accumulates widths of the current segment so the next segment's start can be
                // translated from the segment start.
                double offset = 0.0d;
                if( splittable && deltaX != null )
                {
                    int lastIndex = 0;
                    for( int i = 1; i < deltaX.length; i++ )
                    {
                        // Worked case: widths [5, 5, 5] and kerning [0, 0, -8] split before index
                        // 2; the first part gets widths [5, 5], width 2 grows to 5 - (-8) = 13,
                        // and the transform moves by 10 + (-8) = 2.
                        offset += widths[i - 1];
                        if( deltaX[i] < -widths[i - 1] / 2.0d )
                        {
                            String t = text.substring( lastIndex, i );
                            double[] w = Arrays.copyOfRange( widths, lastIndex, i );
                            double[] dx = Arrays.copyOfRange( deltaX, lastIndex, i );
                            // Later segments start with zero kerning because the kerning at the
                            // split point is already folded into the translation.
                            if( lastIndex > 0 )
                            {
                                dx[0] = 0.0d;
                            }
                            widths[i] -= deltaX[i];
                            placeTextElement( createTextElement( fontInfo, fontSize, bt, t, fillPaint, strokePaint, imgClip, w, dx, replaceZeroChar, hasUnicodeMapping ) );
                            offset += deltaX[i];
                            // A new transform so the translation does not change the transform the
                            // caller passed in.
                            bt = new AffineTransform( bt );
                            bt.translate( offset, 0 );
                            offset = 0.0d;
                            lastIndex = i;
                        }
                    }
                    // The remaining characters from the last split to the end form the final
                    // segment.
                    if( lastIndex < deltaX.length )
                    {
                        String t = text.substring( lastIndex, deltaX.length );
                        double[] w = Arrays.copyOfRange( widths, lastIndex, deltaX.length );
                        double[] dx = Arrays.copyOfRange( deltaX, lastIndex, deltaX.length );
                        dx[0] = 0.0d;
                        placeTextElement( createTextElement( fontInfo, fontSize, bt, t, fillPaint, strokePaint, imgClip, w, dx, replaceZeroChar, hasUnicodeMapping ) );
                    }
                }
                else
                {
                    // No split point: the whole piece becomes one element.
                    placeTextElement( createTextElement( fontInfo, fontSize, bt, text, fillPaint, strokePaint, imgClip, widths, deltaX, replaceZeroChar, hasUnicodeMapping ) );
                }
            }
        }

        private TextElement createTextElement( FontInfo fontInfo, float fontSize, AffineTransform bt, String text, Paint fillPaint, Paint strokePaint, Shape imgClip, double[] widths, double[] deltaX, boolean replaceZeroChar, boolean hasUnicodeMapping )
        {
            // Each text element takes the next page-local ID and the clip that was active when it
            // was drawn.
            TextElement txtElement = new TextElement( fontInfo, fontSize, bt, text, fillPaint, strokePaint, widths, deltaX, replaceZeroChar, hasUnicodeMapping, nextElementId() );
            txtElement.setRenderClip( imgClip );
            return txtElement;
        }

        private TextElement mergeLine()
        {
            // getElements sorts the line by left edge, so the merge proceeds left to right; the
            // line needs at least one element.
            List<TextElement> elements = currentLine.getElements();
            TextElement result = elements.get( 0 );
            for( int i = 1; i < elements.size(); i++ )
            {
                result = mergeTextElements( result, elements.get( i ) );
            }
            // The merged line is consumed, so a later text piece starts a new line.
            currentLine = null;
            return result;
        }

        private void placeTextElement( TextElement element )
        {
            element.setPageIndex( pageIndex );
            // Paragraph grouping happens only in original-order mode, before any tag was seen on
            // the page and with structure parsing off; otherwise the element goes through
            // addElement.
            if( originalOrder && structureStack == null && !parseStructure )
            {
                if( paragraph == null )
                {
                    paragraph = new StructureElement( ElementType.Paragraph, element.getBounds(), null, pageContent.getPageIndex(), nextElementId() );
                }
                // A paragraph enters the page list when it receives its first child, and stays at
                // that position as more lines are added.
                if( paragraph.getChildren().isEmpty() )
                {
                    paragraph.getChildren().add( element );
                    pageContent.getElementList().addDrawableElement( paragraph );
                }
                else
                {
                    DrawableElement lastLine = paragraph.getChildren().get( paragraph.getChildren().size() - 1 );
                    // A new paragraph starts when the element lies more than one line height below
                    // the last line: last y 700 with height 12 starts a new one for y below 688.
                    if( element.getY() < ( lastLine.getY() - Math.abs( lastLine.getBounds().getHeight() ) ) )
                    {
                        // The finished paragraph's bounds are joined from its children before it
                        // is replaced.
                        updateBounds( paragraph );
                        paragraph = new StructureElement( ElementType.Paragraph, element.getBounds(), null, pageContent.getPageIndex(), nextElementId() );
                        pageContent.getElementList().addDrawableElement( paragraph );
                    }
                    paragraph.getChildren().add( element );
                }
            }
            else
            {
                addElement( element );
            }
        }

        private List<DrawableElement> currentChildren()
        {
            // Where buffered lines look for same-line neighbours: the open paragraph's children,
            // or the page list when no paragraph is open.
            return paragraph != null ? paragraph.getChildren() : pageContent.getElementList().getList();
        }

        private void flushLine()
        {
            ArrayList<DrawableElement> result = new ArrayList<>();
            ArrayList<DrawableElement> mergedLine = new ArrayList<>();
            ElementList elements = pageContent.getElementList();
            // Chosen by the page-wide character counts, not by the content of this line alone.
            if( isRightToLeft() )
            {
                // Right-to-left lines are merged into one element whose text and character widths
                // are reversed into visual order, then split back into words.
                TextElement txtEl = mergeLine();
                StringBuilder sb = new StringBuilder( txtEl.getText() );
                @Nonnull String line = sb.reverse().toString();
                @Nonnull double[] trm = txtEl.getCharacterWidths();
                // Widths are reversed in place so that index i still describes character i of the
                // reversed text.
                for( int i = 0; i < trm.length / 2; i++ )
                {
                    double h = trm[i];
                    trm[i] = trm[trm.length - i - 1];
                    trm[trm.length - i - 1] = h;
                }
                double[] dx = txtEl.getKerningArray();
                for( int i = 0; i < dx.length / 2; i++ )
                {
                    double h = dx[i];
                    dx[i] = dx[dx.length - i - 1];
                    dx[dx.length - i - 1] = h;
                }
                // move the delta values one to the right
                for( int i = dx.length - 1; i > 1; i-- )
                {
                    // Shifts kerning one slot to the right from index 2 up, so [a, b, c, d]
                    // becomes [a, b, b, c].
                    dx[i] = dx[i - 1];
                }

                // Runs of neutral characters and of numbers are turned back to reading order; the
                // fresh zero arrays absorb the kerning swaps, so only the widths move with the
                // characters.
                line = reverseNeutralRuns( line, trm, new double[dx.length] );
                line = reverseNumberRuns( line, trm, new double[dx.length] );
                // remove space characters of the left border of the line
                int leftBorderCount = 0;
                // Spaces that ended up at the left edge after reversal are dropped, with widths
                // and kerning trimmed in step.
                for( int i = 0; i < line.length(); i++ )
                {
                    if( !TextModuleUtils.isWhitespace( line.charAt( i ) ) )
                    {
                        break;
                    }
                    leftBorderCount++;
                }
                if( leftBorderCount != 0 )
                {
                    line = line.substring( leftBorderCount );
                    trm = Arrays.copyOfRange( trm, leftBorderCount, trm.length );
                    dx = Arrays.copyOfRange( dx, leftBorderCount, dx.length );
                }
                txtEl.setText( line );
                txtEl.setCharWidths( trm );
                txtEl.setKerning( dx );
                mergedLine.add( txtEl );

                //converts the text elements of the line to words and recalculate the bounds of the words
                boolean useBreakIterator = true;
                // Word splitting uses a break iterator unless the session property
                // "filter.nobreakiterator" is exactly "true".
                if( PdfcSession.hasSession() )
                {
                    String useBreakIteratorSessionProperty = PdfcSession.getSession().getSessionProperties().getProperty( "filter.nobreakiterator" );
                    useBreakIterator = !"true".equals( useBreakIteratorSessionProperty );
                }
                // Splits the single merged element into WordElements in result; the cast below
                // depends on that element type.
                TextModuleUtils.convertText( 0, mergedLine, result, new TextModuleUtils.StyleState(), null, useBreakIterator );
                // shift the word bounds by the offset between the words and the merged line
                DrawableElement lastDrawableElement = result.get( result.size() - 1 );
                double boundOffset = ( lastDrawableElement.getX() + lastDrawableElement.getBounds().getWidth() ) - ( txtEl.getX() + txtEl.getBounds().getWidth() );
                BidiSortFilter.swapElementsBounds( 0, result.size() - 1, result, boundOffset );

                // Each word gets its current position as start point and a fresh bounds copy, and
                // is routed through addElement, so right-to-left words ignore the recorded insert
                // index.
                for( DrawableElement element : result )
                {
                    WordElement tel = (WordElement)element;
                    tel.setStartPointX( new Point2D.Double( tel.getX(), tel.getY() ) );
                    Rectangle2D bounds = tel.getBounds();
                    Rectangle2D.Double newBounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
                    tel.setBounds( newBounds );
                    addElement( tel );
                }
            }
            else
            {
                // Inside a tag the elements go one by one to the current structure parent;
                // outside, the whole line is inserted into the page list in left-to-right order.
                if( structureParent != null )
                {
                    for( TextElement element : currentLine.getElements() )
                    {
                        addElement( element );
                    }
                }
                else
                {
                    // An index of -1 or one at or past the end appends; index 3 in a list of 5
                    // inserts before the element at 3, restoring the line's place among other
                    // elements.
                    if( currentLine.getInsertIndex() < 0 || currentLine.getInsertIndex() >= elements.getList().size() )
                    {
                        elements.getList().addAll( currentLine.getElements() );
                    }
                    else
                    {
                        elements.getList().addAll( currentLine.getInsertIndex(), currentLine.getElements() );
                    }
                }
                currentLine = null;
            }
        }

        private @Nonnull String reverseNeutralRuns( @Nonnull String text, double[] trm, double[] dx )
        {
            // Works on the whole string; the range form is also used by reverseNumberRuns on
            // single number runs.
            return reverseNeutralRange( text, trm, dx, 0, text.length() );
        }

        private @Nonnull String reverseNeutralRange( @Nonnull String text, double[] trm, double[] dx, int fromIndex, int toIndex )
        {
            char[] line = text.toCharArray();
            int neutralStart = -1;
            int neutralEnd = -1;
            for( int index = fromIndex; index < toIndex; index++ )
            {
                // Comma, period, space, slash and double quote are kept out of neutral runs, so
                // they never take part in these reversals.
                if( BidiString.isNeutralType( line[index] ) && line[index] != ',' && line[index] != '.' && line[index] != ' ' && line[index] != '/' && line[index] != '"' )
                {
                    if( neutralStart == -1 )
                    {
                        neutralStart = index;
                    }
                    neutralEnd = index;
                }
                else
                {
                    if( neutralStart != -1 )
                    {
                        // A run ends at the first non-neutral character and is reversed together
                        // with its widths and kerning.
                        swapCharacters( line, neutralStart, neutralEnd, trm, dx );
                        neutralStart = -1;
                        neutralEnd = -1;
                    }
                }
            }
            // A run that reaches the end of the range is reversed too.
            if( neutralStart != -1 )
            {
                swapCharacters( line, neutralStart, neutralEnd, trm, dx );
            }
            return new String( line );
        }

        private @Nonnull String reverseNumberRuns( @Nonnull String text, double[] trm, double[] dx )
        {

            char[] line = text.toCharArray();
            int digitStart = -1;
            int digitEnd = -1;
            for( int i = 0; i < line.length; i++ )
            {
                // Digits, slashes and periods form one number run, so a reversed run "54.3"
                // becomes "3.45" again.
                if( Character.isDigit( line[i] ) || line[i] == '/' || line[i] == '.' )
                {
                    if( digitStart == -1 )
                    {
                        digitStart = i;
                    }
                    digitEnd = i;
                }
                else if( digitStart != -1 )
                {
                    swapCharacters( line, digitStart, digitEnd, trm, dx );
                    // Inside the run, neutral sub-runs are reversed back so they keep the order
                    // they had before the run was flipped.
                    line = reverseNeutralRange( new String( line ), trm, dx, digitStart, digitEnd + 1 ).toCharArray();
                    digitStart = -1;
                    digitEnd = -1;
                }
            }
            if( digitStart != -1 )
            {
                swapCharacters( line, digitStart, digitEnd, trm, dx );
                line = reverseNeutralRange( new String( line ), trm, dx, digitStart, digitEnd + 1 ).toCharArray();
            }
            return new String( line );
        }

        private void swapCharacters( char[] line, int start, int end, double[] trm, double[] dx )
        {
            // Reverses the inclusive range start..end by swapping the outer pair and recursing
            // inward, so start 2 and end 5 swap (2,5) and (3,4); a single character or an empty
            // range does nothing.
            if( start >= end )
            {
                return;
            }
            char h = line[start];
            line[start] = line[end];
            line[end] = h;
            double doubleValue = trm[start];
            trm[start] = trm[end];
            trm[end] = doubleValue;

            doubleValue = dx[start];
            dx[start] = dx[end];
            dx[end] = doubleValue;
            swapCharacters( line, start + 1, end - 1, trm, dx );
        }

        private String removeArabicOptional( String text, double[] widths, double[] dx )
        {
            String result = text;
            // Only text with Arabic characters is changed; other right-to-left text passes through
            // unchanged.
            if( BidiString.hasArabicCharacters( text ) )
            {
                HashSet<Character> chars = new HashSet<>();
                for( int i = 0; i < text.length(); i++ )
                {
                    if( BidiString.isArabicOptionalCharacter( text.charAt( i ) ) )
                    {
                        chars.add( text.charAt( i ) );
                        // The -1 marks are written into the caller's arrays; addTextElement uses
                        // them to rebuild the arrays without these positions.
                        widths[i] = -1.0d;
                        if( dx != null )
                        {
                            dx[i] = -1.0d;
                        }
                    }
                }
                Iterator<Character> it = chars.iterator();
                while( it.hasNext() )
                {
                    // Every occurrence of each optional character is removed, which matches the
                    // marks since every position holding such a character was marked.
                    result = result.replaceAll( "[" + it.next() + "]", "" );
                }
            }
            return result;
        }

        private TextElement mergeTextElements( TextElement prevEL, TextElement nextEL )
        {
            FontInfo fontInfo = prevEL.getFontInfo();
            float fontSize = prevEL.getFontSize();
            String displayString = prevEL.getLabel() + nextEL.getLabel();

            // The merged element starts at the position of whichever element lies further left by
            // x.
            double[] trm = prevEL.getX() < nextEL.getX() ? prevEL.getTransformMatrix() : nextEL.getTransformMatrix();
            // Built from the translation entries at indexes 4 and 5, with unit scale and only the
            // sign of entry 3, so a flipped element stays flipped.
            AffineTransform bt = new AffineTransform( 1, 0, 0, trm[3] < 0 ? -1 : 1, trm[4], trm[5] );

            Paint fillColor = prevEL.getFillPaint();
            Paint strokeColor = prevEL.getStrokePaint();
            double[] widths = prevEL.getCharacterWidths();
            double[] nextWidths = nextEL.getCharacterWidths();
            // Because the merged transform has unit scale, each element's horizontal scale is
            // multiplied into its widths: factor 0.5 turns width 10 into 5.
            if( prevEL.getTransformMatrix()[0] != 1.0d)
            {
                double factor = prevEL.getTransformMatrix()[0];
                for( int i = 0; i < widths.length; i++ )
                {
                    widths[i] *=  factor;
                }
            }
            if( nextEL.getTransformMatrix()[0] != 1.0d)
            {
                double factor = nextEL.getTransformMatrix()[0];
                for( int i = 0; i < nextWidths.length; i++ )
                {
                    nextWidths[i] *=  factor;
                }
            }
            double[] mergedWidths = concatArrays( widths, nextWidths );
            double[] deltaX = null;
            double[] del = prevEL.getKerningArray();
            double[] nextDel = nextEL.getKerningArray();
            // Kerning exists if either side had it; the side without kerning contributes zeros at
            // its positions.
            if( del != null || nextDel != null )
            {
                deltaX = new double[prevEL.getCharacterWidths().length + nextEL.getCharacterWidths().length];
                if( del != null )
                {
                    System.arraycopy( del, 0, deltaX, 0, prevEL.getCharacterWidths().length );
                }
                if( nextDel != null )
                {
                    System.arraycopy( nextDel, 0, deltaX, prevEL.getCharacterWidths().length, nextDel.length );
                }
            }
            // The merged element uses the first element's font, size and paints and takes a new
            // ID; the clip is copied only from the first element.
            TextElement textElement = new TextElement( fontInfo, fontSize, bt, displayString, fillColor, strokeColor, mergedWidths, deltaX, false, nextElementId() );
            textElement.setPageIndex( pageIndex );
            if( prevEL.hasRenderClip() )
            {
                textElement.setRenderClip( prevEL.getRenderClip() );
            }
            return textElement;
        }

        private double[] concatArrays( double[] a, double[] b )
        {
            double[] result = new double[a.length + b.length];
            System.arraycopy( a, 0, result, 0, a.length );
            System.arraycopy( b, 0, result, a.length, b.length );
            return result;
        }

        /**
         * @see com.inet.pdfview.ParserListener#addShapeElement(boolean, int, Point2D, Shape, BasicStroke, Paint, Paint,
         *      Shape)
         */
        @Override
        public void addShapeElement( boolean isClip, int pageIndex, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint, Shape clip )
        {
            // Shapes are not buffered like text; they go straight to the current destination
            // chosen by addElement.
            ShapeElement shapeElement = new ShapeElement( pageIndex, offset, shape, stroke, strokePaint, fillPaint, nextElementId() );
            shapeElement.setRenderClip( clip );
            addElement( shapeElement );
        }

        /**
         * @see com.inet.pdfview.ParserListener#addImageElement(com.inet.cache.image.SerializableImage,
         *      com.inet.pdfview.ParserListener.PDFImageMeta, java.awt.geom.AffineTransform, Shape, int, boolean)
         */
        @Override
        public void addImageElement( @Nonnull SerializableImage img, ParserListener.PDFImageMeta imgMeta, AffineTransform bt, Shape imgClip, int pageIndex, boolean isType3Glyph )
        {

            PersistenceKey cacheKey = img.getPersistenceKey();
            // Inside a PdfcSession the image is stored in the session's document cache and the
            // element uses the key returned from there instead of the image's own key.
            if( SessionLocator.exists() )
            {
                Object session = SessionLocator.getCurrent();
                if( session instanceof PdfcSession )
                {
                    cacheKey = ( (PdfcSession)session ).getDocumentCache().putImage( img );
                }
            }
            ImageElement imageElement = new ImageElement( img, cacheKey, bt, imgClip, pageIndex, isType3Glyph, nextElementId() );
            ImageMetaData imageMetaData = new ImageMetaData();
            imageMetaData.put( ImageMetaData.KEY.ALPHAMASK, imgMeta.hasAlpha() );
            imageMetaData.put( ImageMetaData.KEY.COLORMODEL, imgMeta.getType().name() );
            imageMetaData.put( ImageMetaData.KEY.FORMAT, imgMeta.getFormat() );
            imageElement.setImageMetaData( imageMetaData );
            // Marks the image's y axis as inverted for later rendering.
            imageElement.setyInverted( true );
            addElement( imageElement );
        }

        private void addElement( @Nonnull DrawableElement element )
        {
            // Untagged depth wins over an open structure parent, so artifacts inside tags stay out
            // of the tag tree.
            if( untaggedDepth > 0 )
            {
                pageContent.getElementList().addDrawableElement( element );
            }
            else if( structureParent != null )
            {
                structureParent.getChildren().add( element );
            }
            else
            {
                pageContent.getElementList().addDrawableElement( element );
            }
        }

        /**
         * @see com.inet.pdfview.ParserListener#addAnnotationElement(com.inet.pdfview.PDFObject, com.inet.pdfview.PDFPage,
         *      com.inet.pdfview.decrypt.PDFDecrypter, com.inet.pdfview.CacheAccess)
         */
        @Override
        public void addAnnotationElement( PDFObject annotation, PDFPage page, PDFDecrypter decrypter, CacheAccess cacheAccess )
        {
            try
            {
                // The listener itself is passed on so the annotation can draw its appearance
                // through the same callbacks.
                addElement( new PdfAnnotation( annotation, page, decrypter, cacheAccess, this, fontInfoCache, nextElementId() ) );
            }
            catch( PDFParseException e )
            {
                // An annotation that fails to parse is logged and skipped; the page is still
                // built.
                PDFParser.LOGGER.warn( "Could not add AnnotationElement '" + e + "'" );
            }
        }

        @Override
        public void addControl( ControlData control )
        {
            // The factory may return null for controls it cannot represent; those are skipped.
            ControlElement controlElement = ControlFactory.createControl( control, nextElementId() );
            if( controlElement == null )
                return;
            // Flips the control's y against the page height: page height 842, control y 100 and
            // height 20 give 842 - 100 - 20 = 722.
            controlElement.setY( pageContent.getBounds().getHeight() - controlElement.getBounds().getY() - controlElement.getBounds().getHeight() );
            addElement( controlElement );
        }

        /**
         * Set that the document have to be handled as a crystal reports document
         *
         * @param isCrystalReports true for Crystal Reports as output source
         */
        @Override
        public void setCrystalReportsExport( boolean isCrystalReports )
        {
            fontInfoCache.setCrystalReportsExport( isCrystalReports );
        }

        public void finishPage()
        {
            // A pending line is written out first so its text is inside the list before paragraphs
            // and tags are closed.
            if( currentLine != null )
            {
                flushLine();
                rightCharCount = 0;
                leftCharCount = 0;
            }
            if( paragraph != null )
            {
                paragraph.setBounds( LocationUtils.getJoinedBounds( paragraph.getChildren() ) );
                paragraph = null;
            }
            // Tags still open at page end are closed innermost first; each call removes at least
            // the top entry, so the loop ends.
            if( structureStack != null )
            {
                while( !structureStack.isEmpty() )
                {
                    endStructureElement( structureStack.peekLast().context );
                }
            }
            // Runs last so that every element, including those from the final flush, is placed
            // before the tree is built.
            finishStructureTree();
        }


        /**
         * Open logical text structure in enclosed list of drawing operation that can be logically encapsulated into parent
         * structure. Each call of @link #startStructureElement(StructureContext) must be matched by invocation of
         * {@link #endStructureElement(StructureContext)} with supplied structural information.
         *
         * @param structureContext structure context element wraps logical structural information and may contain parent
         *            element
         */
        @Override
        public void startStructureElement( @Nonnull StructureContext structureContext )
        {
            // Without structure parsing, tags are ignored and content flows into the page list or
            // paragraphs.
            if( !parseStructure )
            {
                return;
            }

            // Text buffered so far belongs outside the new tag, and original-order paragraphs are
            // flattened before tagged content begins.
            flushPending();

            if( structureStack == null )
            {
                structureStack = new LinkedList<>();
            }

            // Artifacts get a stack entry without a slot and raise the untagged depth; they never
            // get a StructureElement.
            if( isArtifact( structureContext ) )
            {
                structureStack.add( new StructureEntry( structureContext, null ) );
                untaggedDepth++;
                structureParent = null;
                return;
            }

            if( structureMap == null )
            {
                structureMap = new HashMap<>();
            }

            // A context that was opened before reuses its slot, keeping its first-seen order
            // number.
            StructureSlot structureSlot = structureMap.get( structureContext );
            if( structureSlot == null )
            {
                structureSlot = new StructureSlot( structureContext, structureCounter++ );
                structureMap.put( structureContext, structureSlot );
            }

            if( structureSlot.element == null )
            {
                StructureType structureType = structureContext.getType();
                ElementType elementType = elementTypeMap.get( structureType );
                if( elementType != null )
                {
                    // Consumes two IDs, one for the structure element and one for its TagElement,
                    // which records tag type, language, actual text, alternate text and layout
                    // attributes.
                    structureSlot.element = new StructureElement( elementType, null, new ArrayList<>(), pageIndex, nextElementId(), new TagElement( pageIndex, nextElementId(), TagElement.TagType.fromName( structureType.name() ), structureContext.getLanguage(), structureContext.getActualText(), structureContext.getAlt(), createLayoutAttributes( structureContext ) ) );
                }
            }

            structureStack.add( new StructureEntry( structureContext, structureSlot ) );
            // The nearest open tag that has an element becomes the parent, so content of unmapped
            // tags goes to a mapped ancestor.
            structureParent = currentStructureElement();
        }

        /**
         * Close logical text structure in enclosed list of drawing operation.
         */
        @Override
        public void endStructureElement( StructureContext structureContext )
        {
            if( structureStack == null || !parseStructure )
            {
                return;
            }

            // Buffered text is flushed while the closing tag is still the parent, so it stays
            // inside that tag.
            if( currentLine != null )
            {
                flushLine();
            }

            StructureEntry top = structureStack.pollLast();
            // Contexts are matched by identity; on a mismatch the matching deeper entry is removed
            // as well and the popped top stays removed, so stack [A, B, C] closed with B leaves
            // [A].
            if( top != null && top.context != structureContext )
            {
                for( Iterator<StructureEntry> it = structureStack.descendingIterator(); it.hasNext(); )
                {
                    StructureEntry candidate = it.next();
                    if( candidate.context == structureContext )
                    {
                        if( candidate.synthetic )
                        {
                            untaggedDepth = Math.max( 0, untaggedDepth - 1 );
                        }
                        it.remove();
                        break;
                    }
                }
            }
            // Closing an artifact entry lowers the untagged depth, never below zero.
            if( top != null && top.synthetic )
            {
                untaggedDepth = Math.max( 0, untaggedDepth - 1 );
            }
            structureParent = currentStructureElement();
        }

        /**
         * Open region of document that is synthetic and should not be included in structural tree.
         */
        @Override
        public void startUntaggedContent()
        {
            if( !parseStructure )
            {
                return;
            }
            // Pending text belongs before the untagged region, so it is flushed before the depth
            // rises.
            flushPending();
            untaggedDepth++;
        }

        /**
         * Close region of document with untagged content (synthetic graphics).
         */
        @Override
        public void endUntaggedContent()
        {
            if( !parseStructure )
            {
                return;
            }

            // Text buffered inside the region is flushed while the depth is still raised, so it
            // goes into the page list.
            if( currentLine != null )
            {
                flushLine();
            }
            untaggedDepth = Math.max( 0, untaggedDepth - 1 );
        }

        /**
         * Writes out a buffered line and ends paragraph grouping: the paragraph's bounds are
         * finalized, and the page list is replaced by what a temporary Block element wrapping the
         * list writes through serialize.
         */
        private void flushPending()
        {
            if( currentLine != null )
            {
                flushLine();
            }
            if( paragraph != null )
            {
                updateBounds( paragraph );
                List<DrawableElement> elements = pageContent.getElementList().getList();
                List<DrawableElement> serialized = new ArrayList<>( elements.size() );
                StructureElement removed = new StructureElement( ElementType.Block, null, elements, pageIndex, ElementID.DUMMY );
                removed.serialize( serialized );
                elements.clear();
                elements.addAll( serialized );
                paragraph = null;
            }
        }

        private boolean isArtifact( @Nonnull StructureContext structureContext )
        {
            // Only synthetic contexts of type Artifact count; a synthetic context of another type
            // is treated as a normal tag.
            return structureContext.isSynthetic() && structureContext.getType() == StructureType.Artifact;
        }

        private StructureElement currentStructureElement()
        {
            if( structureStack == null )
            {
                return null;
            }
            // Scans from the innermost entry outward, skipping artifacts and tags without a mapped
            // element.
            for( Iterator<StructureEntry> it = structureStack.descendingIterator(); it.hasNext(); )
            {
                StructureEntry entry = it.next();
                StructureSlot slot = entry.slot;
                if( slot != null && slot.element != null )
                {
                    return slot.element;
                }
            }
            return null;
        }

        /**
         * Builds the page's tag tree in three passes: attach elements to parents, compute bounds,
         * then give empty elements a placeholder position.
         */
        private void finishStructureTree()
        {
            structureParent = null;
            if( structureMap == null || structureMap.isEmpty() || !parseStructure )
            {
                structureMap = null;
                return;
            }

            List<StructureSlot> slots = new ArrayList<>( structureMap.values() );
            // Attachment follows semantic order, with first-seen order as a tie-break, which
            // decides the order of children under each parent.
            slots.sort( Comparator.comparingInt( (StructureSlot s) -> s.context.getSemanticOrder() ).thenComparingInt( s -> s.order ) );

            // Each element is attached once, to its nearest ancestor with an element or to the
            // page list; the flushed flag prevents a second attachment.
            for( StructureSlot slot : slots )
            {
                StructureElement element = slot.element;
                if( element == null || slot.flushed )
                {
                    continue;
                }
                StructureElement parent = findParentElement( slot.context );
                if( parent != null )
                {
                    parent.getChildren().add( element );
                }
                else
                {
                    pageContent.getElementList().addDrawableElement( element );
                }
                slot.flushed = true;
            }

            // Bounds are computed in reverse order, so an element placed later in that order is
            // measured before one placed earlier.
            Collections.reverse( slots );
            for( StructureSlot slot : slots )
            {
                if( slot.element != null )
                {
                    updateBounds( slot.element );
                }
            }

            // Shallow elements come first, so a parent has its placeholder bounds before its empty
            // children are positioned inside it.
            slots.sort( Comparator.comparingInt( (StructureSlot s) -> depthOf( s.context ) ).thenComparingInt( s -> s.context.getSemanticOrder() ).thenComparingInt( s -> s.order ) );

            for( StructureSlot slot : slots )
            {
                // Only elements that no child could measure get a placeholder.
                if( slot.element != null && slot.element.getBounds() == null )
                {
                    positionElement( slot.element, findParentElement( slot.context ) );
                }
            }

            // Cleared so that findParentElement and later calls see no slots from this page.
            structureMap = null;
        }

        private StructureElement findParentElement( @Nonnull StructureContext context )
        {
            // Walks up the context chain, skipping ancestors that have no slot or no element, such
            // as unmapped tag types.
            StructureContext parentContext = context.getParent();
            while( parentContext != null )
            {
                StructureSlot slot = structureMap != null ? structureMap.get( parentContext ) : null;
                if( slot != null && slot.element != null )
                {
                    return slot.element;
                }
                parentContext = parentContext.getParent();
            }
            return null;
        }

        private void updateBounds( StructureElement element )
        {
            List<DrawableElement> children = element.getChildren();
            // The joined bounds with the flag set are tried first; the plain join is the fallback
            // for a non-empty child list; when both fail the element keeps its bounds.
            Rectangle2D bounds = LocationUtils.getJoinedBounds( children, true );
            if( bounds == null && children.size() > 0 )
            {
                bounds = LocationUtils.getJoinedBounds( children );
            }
            if( bounds != null )
            {
                element.setBounds( bounds );
            }
        }

        private void positionElement( @Nonnull StructureElement element, @Nullable StructureElement parent )
        {
            List<DrawableElement> elements = parent != null ? parent.getChildren() : pageContent.getElementList().getList();
            // Without a parent the page bounds are used; without any bounds nothing is placed.
            Rectangle2D parentBounds = parent != null ? parent.getBounds() : pageContent.getBounds();
            if( parentBounds == null )
            {
                return;
            }
            int index = indexOf( elements, element );
            if( index < 0 )
            {
                return;
            }
            // The first child gets a 1x1 rectangle at the parent's minimum corner, the last one at
            // its maximum corner.
            if( index == 0 )
            {
                element.setBounds( edgeRect( parentBounds, true ) );
                return;
            }
            if( index == elements.size() - 1 )
            {
                element.setBounds( edgeRect( parentBounds, false ) );
                return;
            }

            // Nearest siblings with bounds on each side, falling back to the parent's edges when
            // none exist.
            Rectangle2D prevBounds = findBoundsFrom( elements, index - 1, -1 );
            Rectangle2D nextBounds = findBoundsFrom( elements, index + 1, 1 );

            if( prevBounds == null )
            {
                prevBounds = edgeRect( parentBounds, true );
            }
            if( nextBounds == null )
            {
                nextBounds = edgeRect( parentBounds, false );
            }

            // The placeholder sits at the centre of both neighbours: (0,0,10,10) and (30,0,10,10)
            // unite to (0,0,40,10), giving (20,5,1,1).
            Rectangle2D.Double union = LocationUtils.union( prevBounds, nextBounds );
            element.setBounds( new Rectangle2D.Double( union.getCenterX(), union.getCenterY(), 1.0d, 1.0d ) );
        }

        /**
         * Counts ancestor contexts, so a root context has depth 0 and its child depth 1.
         */
        private static int depthOf( @Nonnull StructureContext context )
        {
            int depth = 0;
            StructureContext parentContext = context.getParent();
            while( parentContext != null )
            {
                depth++;
                parentContext = parentContext.getParent();
            }
            return depth;
        }

        /**
         * Compares by identity, so an equal but distinct element is not found.
         */
        private static int indexOf( @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull StructureElement element )
        {
            for( int i = 0; i < elements.size(); i++ )
            {
                if( elements.get( i ) == element )
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Steps by direction (-1 or +1) from start and returns the first non-null bounds, or null
         * at either end of the list.
         */
        private static @Nullable Rectangle2D findBoundsFrom( @Nonnull List<@Nonnull DrawableElement> elements, int start, int direction )
        {
            for( int i = start; i >= 0 && i < elements.size(); i += direction )
            {
                Rectangle2D bounds = elements.get( i ).getBounds();
                if( bounds != null )
                {
                    return bounds;
                }
            }
            return null;
        }

        /**
         * For bounds (10,20,100,50) the left rectangle is (10,20,1,1) and the right one
         * (109,69,1,1), kept inside the parent.
         */
        private static @Nonnull Rectangle2D edgeRect( @Nonnull Rectangle2D bounds, boolean left )
        {
            if( left )
            {
                return new Rectangle2D.Double( LocationUtils.getMinX( bounds ), LocationUtils.getMinY( bounds ), 1.0d, 1.0d );
            }
            return new Rectangle2D.Double( LocationUtils.getMaxX( bounds ) - 1.0d, LocationUtils.getMaxY( bounds ) - 1.0d, 1.0d, 1.0d );
        }

        /**
         * Reads the inherited layout and table attributes of the tag; null when none of them is
         * present.
         */
        private TagElement.@Nullable LayoutAttributes createLayoutAttributes( @Nonnull StructureContext context )
        {
            StructureLayoutAttributes attributes = context.getEffectiveLayoutAttributes();
            StructureTableAttributes tableAttributes = context.getEffectiveTableAttributes();
            Rectangle2D bbox = toPageRect( attributes.getRectangle( StructureLayoutAttribute.BBOX ) );
            Double width = attributes.getNumber( StructureLayoutAttribute.WIDTH );
            Double height = attributes.getNumber( StructureLayoutAttribute.HEIGHT );
            TagElement.BoxStyle boxStyle = createBoxStyle( attributes );
            TagElement.ColumnLayout columnLayout = createColumnLayout( attributes );
            Integer colSpan = tableAttributes.getInteger( StructureTableAttribute.COL_SPAN );
            Integer rowSpan = tableAttributes.getInteger( StructureTableAttribute.ROW_SPAN );
            if( bbox == null && width == null && height == null && boxStyle == null && columnLayout == null && colSpan == null && rowSpan == null )
            {
                return null;
            }
            // Missing width and height become NaN and missing spans become 0.
            return new TagElement.LayoutAttributes( bbox, width != null ? width.doubleValue() : Double.NaN, height != null ? height.doubleValue() : Double.NaN, boxStyle, columnLayout, colSpan != null ? colSpan.intValue() : 0, rowSpan != null ? rowSpan.intValue() : 0 );
        }

        private @Nullable Rectangle2D toPageRect( double @Nullable [] bbox )
        {
            Rectangle2D rect = toRectangle( bbox );
            if( rect == null || pdfPage == null )
            {
                return rect;
            }
            // The tag's bounding box is mapped through the page's initial transform, so it lines
            // up with element coordinates.
            return LocationUtils.getDoubleBounds( pdfPage.getInitialTransform().createTransformedShape( rect ).getBounds2D() );
        }

        private static TagElement.@Nullable BoxStyle createBoxStyle( @Nonnull StructureLayoutAttributes attributes )
        {
            Color backgroundColor = toColor( attributes.getColor( StructureLayoutAttribute.BACKGROUND_COLOR ) );
            Color[] borderColors = toColors( attributes.getColorArray( StructureLayoutAttribute.BORDER_COLOR ) );
            // Border styles that are all "None" count as no border style, and padding that is all
            // zero counts as no padding.
            String[] borderStyles = nonNoneOrNull( attributes.getNameArray( StructureLayoutAttribute.BORDER_STYLE ) );
            double[] padding = nonZeroOrNull( attributes.getNumberArray( StructureLayoutAttribute.PADDING ) );
            if( backgroundColor == null && borderColors == null && borderStyles == null && padding == null )
            {
                return null;
            }
            return new TagElement.BoxStyle( backgroundColor, borderColors, borderStyles, padding );
        }

        private static TagElement.@Nullable ColumnLayout createColumnLayout( @Nonnull StructureLayoutAttributes attributes )
        {
            Integer columnCount = attributes.getInteger( StructureLayoutAttribute.COLUMN_COUNT );
            // A column count of 1 or less means no column layout and becomes 0.
            int count = columnCount != null && columnCount.intValue() > 1 ? columnCount.intValue() : 0;
            double[] widths = nonEmptyOrNull( attributes.getNumberArray( StructureLayoutAttribute.COLUMN_WIDTH ) );
            double[] gaps = nonEmptyOrNull( attributes.getNumberArray( StructureLayoutAttribute.COLUMN_GAP ) );
            if( count == 0 && widths == null && gaps == null )
            {
                return null;
            }
            return new TagElement.ColumnLayout( count, widths, gaps );
        }

        private static @Nullable Rectangle2D toRectangle( double @Nullable [] coords )
        {
            if( coords == null || coords.length != 4 )
            {
                return null;
            }
            // Converts corner coordinates [x1, y1, x2, y2] to x, y, width, height: [10, 20, 110,
            // 70] gives (10, 20, 100, 50).
            return new Rectangle2D.Double( coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1] );
        }

        private static double @Nullable [] nonZeroOrNull( double @Nullable [] values )
        {
            if( values == null || values.length == 0 )
            {
                return null;
            }
            for( double value : values )
            {
                // Double.compare separates -0.0 and NaN from 0.0, so both of those count as
                // non-zero here.
                if( Double.compare( value, 0.0d ) != 0 )
                {
                    return values;
                }
            }
            return null;
        }

        private static double @Nullable [] nonEmptyOrNull( double @Nullable [] values )
        {
            return values != null && values.length > 0 ? values : null;
        }

        private static @Nullable String[] nonNoneOrNull( @Nullable String[] values )
        {
            if( values == null || values.length == 0 )
            {
                return null;
            }
            for( String value : values )
            {
                // Null entries are skipped and the comparison ignores case.
                if( value != null && !"None".equalsIgnoreCase( value ) )
                {
                    return values;
                }
            }
            return null;
        }

        private static @Nullable Color[] toColors( float @Nullable [][] values )
        {
            if( values == null || values.length == 0 )
            {
                return null;
            }
            Color[] colors = new Color[values.length];
            for( int i = 0; i < values.length; i++ )
            {
                Color color = toColor( values[i] );
                // One entry without exactly three components discards the whole array.
                if( color == null )
                {
                    return null;
                }
                colors[i] = color;
            }
            return colors;
        }

        /**
         * Only RGB triples are accepted; components are clamped, so 1.2 becomes 1.0 and -0.5
         * becomes 0.0.
         */
        private static @Nullable Color toColor( float @Nullable [] components )
        {
            if( components == null || components.length != 3 )
            {
                return null;
            }
            return new Color( clamp01( components[0] ), clamp01( components[1] ), clamp01( components[2] ) );
        }

        private static float clamp01( float value )
        {
            return Math.max( 0.0f, Math.min( 1.0f, value ) );
        }
    }

    /**
     * One open tag on the listener's stack; popping it in endStructureElement tells whether
     * untaggedDepth must fall.
     */
    private static class StructureEntry
    {
        @Nonnull
        private StructureContext context;

        /**
         * Null for artifact entries, which have no slot and no element.
         */
        @Nullable
        private StructureSlot slot;

        /**
         * Uses the same test as isArtifact, so it is true exactly for entries that raised
         * untaggedDepth on start.
         */
        private final boolean synthetic;

        public StructureEntry( @Nonnull StructureContext context, @Nullable StructureSlot slot )
        {
            this.context = context;
            this.slot = slot;
            this.synthetic = context.isSynthetic() && context.getType() == StructureType.Artifact;
        }

        @Override
        public String toString()
        {
            return "(" + context.getType() + ", " + slot + ")";
        }
    }

    /**
     * Per-context state kept for one page until finishStructureTree attaches the element.
     */
    private static class StructureSlot
    {
        @Nonnull
        private final StructureContext context;

        /**
         * Value of structureCounter when the context was first seen; the tie-break after semantic
         * order.
         */
        private final int order;

        /**
         * Stays null for tag types missing from elementTypeMap.
         */
        private StructureElement element;

        /**
         * Set once the element has been attached, so it is never added to a parent twice.
         */
        private boolean flushed;

        StructureSlot( @Nonnull StructureContext context, int order )
        {
            this.context = context;
            this.order = order;
        }

        @Override
        public String toString()
        {
            return context.getType() + " " + context.getSemanticOrder();
        }
    }

    /**
     * Gives the parser access to the session's DocumentCache for fonts and images, and
     * deduplicates stored images by content.
     */
    private static class DocumentCacheAccess implements CacheAccess
    {

        private FontGenerationListener fontListener;

        private FontInfoCache fontInfoCache;

        /**
         * Looked up lazily from the current session in getDocumentCache2.
         */
        @Nullable
        private DocumentCache documentCache;

        /**
         * True only after a lookup found no cache; from then on no further lookup is made.
         */
        private boolean cacheChecked = false;

        /**
         * Maps content keys of images already stored to their cache keys, so identical images are
         * stored once.
         */
        private Map<ImageCacheKey, PersistenceKey> imageKeys = new HashMap<>();

        private CacheKeyGenerator keyGenerator;

        /**
         * Turns false at the first cache miss in getNextImage, so replay stops for good.
         */
        private boolean imagesAvailable = true;

        /**
         * Create CacheAccess instance.
         *
         * @param fontListener font generation listener
         * @param fontInfoCache cached information about fonts
         */
        public DocumentCacheAccess( FontGenerationListener fontListener, FontInfoCache fontInfoCache )
        {
            this.fontListener = fontListener;
            this.fontInfoCache = fontInfoCache;
            keyGenerator = documentCache != null ? documentCache.copyKeyGen() : new DocumentCache.KeyGen( true );
        }

        private @Nonnull CacheKeyGenerator getKeyGenerator()
        {
            if( keyGenerator == null )
            {
                DocumentCache cache = getDocumentCache2();
                keyGenerator = cache != null ? cache.copyKeyGen() : new DocumentCache.KeyGen( true );
            }

            return keyGenerator;
        }

        private DocumentCache getDocumentCache2()
        {
            if( documentCache == null && !cacheChecked )
            {
                if( SessionLocator.exists() )
                {
                    Object session = SessionLocator.getCurrent();
                    if( session instanceof PdfcSession )
                    {
                        documentCache = ( (PdfcSession)session ).getDocumentCache();
                    }
                }
                // After a successful lookup the flag stays false and documentCache is non-null, so
                // later calls return the cache without looking again.
                cacheChecked = documentCache == null;
            }
            return cacheChecked ? null : documentCache;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fontGenerated( Font font, byte[] fontData, Map<Character, char[]> removedCharacters, PersistenceKey webFontKey )
        {
            // Fonts are registered in the cache under the web font key; the external listener is
            // called only when font data is present.
            DocumentCache cache = getDocumentCache2();
            if( cache != null )
            {
                cache.putFont( font, webFontKey );
            }

            if( fontListener != null && fontData != null )
            {
                fontListener.fontGenerated( font, fontData, removedCharacters, webFontKey );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PersistenceKey putImage( SerializableImage img )
        {
            DocumentCache cache = getDocumentCache2();
            if( cache != null )
            {
                // Building the key samples pixels of the new image; equal content found in the map
                // returns the existing key instead of storing again.
                ImageCacheKey key = new ImageCacheKey( img, documentCache );
                PersistenceKey cacheKey = imageKeys.get( key );
                if( cacheKey == null )
                {
                    cacheKey = cache.putImage( img );
                    // Setting the key drops the image reference, so the map keeps only the sampled
                    // values and the key, and later comparisons read the image back from the
                    // cache.
                    key.setCacheKey( cacheKey );
                    imageKeys.put( key, cacheKey );
                }
                return cacheKey;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SerializableImage getImage( PersistenceKey persistedKey )
        {
            DocumentCache cache = getDocumentCache2();
            if( cache != null )
            {
                return cache.getImage( persistedKey );
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Font deriveFont( Font font, HashMap<TextAttribute, Object> styleAttributes )
        {
            // The font is derived through the shared FontInfoCache and, when a cache exists,
            // registered there without a key.
            DocumentCache cache = getDocumentCache2();
            final Font f = fontInfoCache.deriveFont( font, styleAttributes );
            if( cache != null )
            {
                cache.putFont( f, null );
            }
            return f;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Font getFont( String cacheKey )
        {
            DocumentCache cache = getDocumentCache2();
            if( cache != null )
            {
                return cache.getFont( cacheKey );
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Font getFont( @Nonnull PersistenceKey key )
        {
            DocumentCache cache = getDocumentCache2();
            // Checked first so that a key unknown to this cache yields null.
            if( cache != null && cache.hasKey( key ) )
            {
                return cache.getFont( key );
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nullable SerializableImage getNextImage()
        {
            // Replays images already in the cache in key-generator order: each hit advances the
            // generator, the first miss ends replay.
            DocumentCache cache = getDocumentCache2();
            if( imagesAvailable && cache != null )
            {
                CacheKeyGenerator keyGen = getKeyGenerator();
                // Peeking first means a missing image does not use up a key.
                PersistenceKey key = keyGen.peekKey( CacheKeyGenerator.CONTENT_TYPE.image );
                SerializableImage image = cache.getImage( key );
                if( image == null )
                {
                    // no more images stored in the cache
                    imagesAvailable = false;
                }
                else
                {
                    // The image carries the key it was found under, so it keeps that key when used
                    // again.
                    image.setPersistenceKey( key );
                    keyGen.nextKey( CacheKeyGenerator.CONTENT_TYPE.image );
                }
                return image;
            }
            return null;
        }
    }

    /**
     * Key class for identify images.
     */
    public static class ImageCacheKey
    {

        /**
         * Buffer and sample model classes are recorded only for rasters without a parent raster;
         * otherwise they stay null.
         */
        private Class<? extends DataBuffer> dataBufferClass;

        private Class<? extends SampleModel> sampleModelClass;

        private ColorModel colorModel;

        private int width;

        private int height;

        /**
         * Computed once in the constructor from sampled pixels, size, class names and color model;
         * equals confirms matches by comparing full image data.
         */
        private int hash;

        /**
         * Three pixels on the diagonal, at 1/4, 1/2 and 3/4: for a 100x60 raster these are
         * (25,15), (50,30) and (75,45).
         */
        private int[] quarterPixel;

        private int[] centerPixel;

        private int[] threeQuarterPixel;

        /**
         * Null until setCacheKey; equals needs it to read this image back from the cache once the
         * reference is dropped.
         */
        private PersistenceKey cacheKey;

        private SerializableImageCache cache;

        private SerializableImage image;

        /**
         * Create cache key instance.
         *
         * @param image image
         * @param cache cache where the rest resides
         */
        public ImageCacheKey( SerializableImage image, SerializableImageCache cache )
        {
            this.image = image;
            this.cache = cache;
            // Pixel samples exist only for BufferedImage sources; other images are keyed by size
            // alone.
            if( image.getImage() instanceof BufferedImage )
            {
                BufferedImage bufImg = (BufferedImage)image.getImage();
                WritableRaster raster = bufImg.getRaster();
                if( raster.getParent() == null )
                {
                    dataBufferClass = raster.getDataBuffer().getClass();
                    sampleModelClass = raster.getSampleModel().getClass();
                }
                colorModel = bufImg.getColorModel();
                int w = raster.getWidth();
                int h = raster.getHeight();
                quarterPixel = raster.getPixel( w / 4, h / 4, (int[])null /* get all bands */ );
                centerPixel = raster.getPixel( w / 2, h / 2, (int[])null /* get all bands */ );
                threeQuarterPixel = raster.getPixel( w * 3 / 4, h * 3 / 4, (int[])null /* get all bands */ );
                hash += Arrays.hashCode( quarterPixel );
                hash += Arrays.hashCode( centerPixel );
                hash += Arrays.hashCode( threeQuarterPixel );
            }
            this.width = image.getWidth();
            this.height = image.getHeight();
            // Int arithmetic may wrap here, which only affects the hash value: width 100 gives
            // 6553600 before multiplying by the height.
            hash += ( this.width << 16 ) * this.height//
                            + ( ( dataBufferClass == null ) ? 0 : dataBufferClass.hashCode() )//
                            + ( ( sampleModelClass == null ) ? 0 : sampleModelClass.hashCode() )//
                            + ( ( colorModel == null ) ? 0 : colorModel.hashCode() );
        }

        /**
         * Set the key in cache for this image.
         *
         * @param key cache key
         */
        public void setCacheKey( PersistenceKey key )
        {
            // After this the image is read from the cache on demand, so the key no longer holds
            // pixel data.
            this.cacheKey = key;
            this.image = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            return hash;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof ImageCacheKey ) )
            {
                return false;
            }
            ImageCacheKey other = (ImageCacheKey)obj;
            // Cheap checks on size, classes, color model and sampled pixels come first, so the
            // full comparison runs only for likely matches.
            if( width != other.width || height != other.height )
            {
                return false;
            }
            if( !Objects.equals( dataBufferClass, other.dataBufferClass ) )
            {
                return false;
            }
            if( !Objects.equals( sampleModelClass, other.sampleModelClass ) )
            {
                return false;
            }
            if( !Objects.equals( colorModel, other.colorModel ) )
            {
                return false;
            }

            if( !Objects.deepEquals( quarterPixel, other.quarterPixel ) )
            {
                return false;
            }
            if( !Objects.deepEquals( centerPixel, other.centerPixel ) )
            {
                return false;
            }
            if( !Objects.deepEquals( threeQuarterPixel, other.threeQuarterPixel ) )
            {
                return false;
            }

            // the samples match, so compare the full image data
            SerializableImage thisImage = this.image != null ? this.image : cache.getImage( cacheKey );
            // The other key is always read from the cache through its cache key, so it must
            // already have received one through setCacheKey.
            SerializableImage otherImage = cache.getImage( other.cacheKey );
            if( thisImage == null || otherImage == null )
            {
                return false;
            }
            // When either image has raw data, equality rests on those bytes alone.
            if( thisImage.hasRawData() || otherImage.hasRawData() )
            {
                byte[] thisBytes = thisImage.getRawData();
                byte[] thatBytes = otherImage.getRawData();
                if( thisBytes.length != thatBytes.length )
                {
                    return false;
                }
                return Arrays.equals( thisBytes, thatBytes );
            }
            // Otherwise color models must match and rasters are compared row by row, reusing the
            // row arrays between rows.
            if( !thisImage.getColorModel().equals( otherImage.getColorModel() ) )
            {
                return false;
            }
            WritableRaster thisRaster = thisImage.getRaster();
            WritableRaster thatRaster = otherImage.getRaster();
            if( thisRaster.getWidth() != thatRaster.getWidth() || thisRaster.getHeight() != thatRaster.getHeight() )
            {
                return false;
            }
            Object thisData = null;
            Object thatData = null;
            // Each row is compared as byte, int, float or double data, depending on the type
            // getDataElements returns.
            for( int y = 0; y < thisRaster.getHeight(); y++ )
            {
                thisData = thisRaster.getDataElements( 0, y, thisRaster.getWidth(), 1, thisData );
                thatData = thatRaster.getDataElements( 0, y, thisRaster.getWidth(), 1, thatData );
                if( thisData instanceof byte[] )
                {
                    if( !Arrays.equals( (byte[])thisData, (byte[])thatData ) )
                    {
                        return false;
                    }
                }
                else if( thisData instanceof int[] )
                {
                    if( !Arrays.equals( (int[])thisData, (int[])thatData ) )
                    {
                        return false;
                    }
                }
                else if( thisData instanceof float[] )
                {
                    if( !Arrays.equals( (float[])thisData, (float[])thatData ) )
                    {
                        return false;
                    }
                }
                else if( thisData instanceof double[] )
                {
                    if( !Arrays.equals( (double[])thisData, (double[])thatData ) )
                    {
                        return false;
                    }
                }
            }
            return true;
        }

    }

    /**
     * Text pieces collected for one baseline, plus the position in the page list where they go
     * when flushed.
     */
    private static class TextLine
    {

        /**
         * One shared comparator instance, used to sort the elements in place.
         */
        private static TextXComparator comparator = new TextXComparator();

        private List<TextElement> elements = new ArrayList<>();

        private int pageIndex;

        /**
         * Baseline of the first piece; pieces that arrive later do not move it.
         */
        private double y;

        /**
         * -1 means append at the end of the page list in flushLine.
         */
        private int insertIndex = -1;

        /**
         * Create a TextLine instance
         *
         * @param pageIndex page index
         * @param y line y coordinate
         */
        public TextLine( int pageIndex, double y )
        {
            this.pageIndex = pageIndex;
            this.y = y;
        }

        /**
         * Add a text element
         *
         * @param element text element
         */
        public void addElement2( TextElement element )
        {
            element.setPageIndex( pageIndex );
            elements.add( element );
        }

        /**
         * Returns all elements of the line in left to right order
         *
         * @return all elements of the line in left to right order
         */
        public List<TextElement> getElements()
        {
            // Sorts in place on every call, so the stored order is left-to-right after the first
            // call.
            if( elements.size() > 1 )
                Collections.sort( elements, comparator );
            return elements;
        }

        /**
         * Gets the index where the line should be stored in the target list.
         *
         * @return insert position
         */
        public int getInsertIndex()
        {
            return insertIndex;
        }

        /**
         * Sets the index where the line should be stored in the target list
         *
         * @param index insert position
         */
        public void setInsertIndex( int index )
        {
            insertIndex = index;
        }

        /**
         * Returns the y value of the line
         *
         * @return y value
         */
        public double getY2()
        {
            return y;
        }

    }

    /**
     * Orders text elements by x plus the first character's width scaled by the horizontal factor:
     * x 100, width 6 and scale 2 give 112.
     */
    private static class TextXComparator implements Comparator
    {

        /**
         * Compare the left edges of two text elements
         *
         * @param o1 a text element
         * @param o2 a text element
         * @return 0 if equal 1 if o1 is right of o2 -1 else
         */
        public int compareByLeftEdge( TextElement o1, TextElement o2 )
        {
            // Each element needs at least one character width.
            return Double.compare( o1.getX() + o1.getCharacterWidths()[0] * o1.getTransformMatrix()[0], o2.getX() + o2.getCharacterWidths()[0] * o2.getTransformMatrix()[0] );
        }

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareByLeftEdge( (TextElement)o1, (TextElement)o2 );
        }

    }

}
