/*
 * Builds a PDF file from report rendering calls. Page, resource, font, image, annotation and
 * outline objects are created through createObject into one shared object list and numbered in
 * creation order. Drawing methods append content-stream operators to PDFElement buffers, which
 * attach themselves to the current page's content object or to its detached canvas. prepareRender
 * opens a page, renderPageContent writes its dictionaries and resources, and cleanupEngine runs
 * once at the end: it writes the catalog, page tree, outlines, fonts and info dictionary, then
 * writeDocument serialises every object with its xref table and trailer into per-page byte chunks.
 * Child and subreport renderers share the parent's object list, fonts and images and route object
 * creation, stack depth and patterns to the main or root document, while section and save-point
 * marks let later output be cut back together with the cached font, color and line state.
 */
package com.inet.report;

import com.inet.report.layout.ObjectCache;
import com.inet.report.list.ByteArrayList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.ObjectList2;
import com.inet.report.util.ByteWriter;
import java.awt.FontMetrics;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Iterator;
import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.util.ColorUtils;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.list.IntList;
import java.util.GregorianCalendar;
import com.inet.report.layout.LayoutElement;
import java.awt.geom.AffineTransform;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import com.inet.report.layout.BidiUtil;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.FontWrapper;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.PooledFont;
import com.inet.report.layout.SymbolEncoding;
import com.inet.report.layout.TextRun;
import com.inet.report.util.BulletItem;
import com.inet.report.util.ColorPalette;
import java.awt.Color;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import com.inet.report.layout.ScaledFont;
import java.io.Serializable;

/**
 * Drawing state is kept in instance fields rather than a stack: caches of the selected font, fill
 * color, stroke color, dash style and line width let each drawing method skip operators already in
 * effect. Any code that discards, moves or restores content must therefore also reset or restore
 * these caches, or later output would rely on an operator that is no longer in the stream.
 */
public final class PdfDocument extends DocumentContext {

    /**
     * Rendering state that is stored on a save point.
     */
    static final class RendererPDFSavePoint extends ReportContext.RendererSavePoint
    {
        CancelException pageData;
        PdfFont font;
        int colorIndex;
        FontMetrics fontMetrics;
        int clipDepth;
        int lastColorId;
        int lastBorderStyle;
        int lastStrokeId;
        int lastLineStyle;
        int lastLineId;
        int lastImageId;
        int lastLinkId;
        int outlineMark;
        int annotationMark;
        /**
         * Graphics state object in effect at the save point. restoreFromPoint puts this same
         * reference back, so changes made to that object's fields after saving are not undone by
         * restoring.
         */
        GraphicsState graphicsState;
        int clipDepthMark;
        int actionMark;
        int textPosition;
        GraphicsState savedGraphicsState;

        /**
         * Font last selected with Tf at the save point; restoring it lets the next text run decide
         * whether to write Tf exactly as it would have at that moment.
         */
        PdfFont font2;

        int fontSize;

        int fontSizeMark;

        int linkX;

        int lineStyle;

        int lineWidth;

        /**
         * Child count of contentObj at the save point. restoreFromPoint cuts the list back to this
         * size, which drops every PDFElement attached after saving.
         */
        int contentOffset;

        /**
         * Child count of the detached canvas at the save point, cut back the same way as
         * contentOffset.
         */
        int contentCount;

        /**
         * Size of the page's XObject resource list (borderStateTop), so images registered after
         * saving are taken out of the page resources again.
         */
        int borderTopMark;

        /**
         * Size of the page's annotation list. On restore, annotations past it are emptied with
         * writeNullObject before the list is cut, because they already hold object numbers in the
         * shared list.
         */
        int annotationCount;

        /**
         * Result of getActionObject().finishStream(), or 0 without an action object; restoring it
         * also cuts the row selection list to this size.
         */
        int actionIndex;

        /**
         * Size of the ExtGState list (annotsObj) at the save point, 0 when that list has not been
         * created yet.
         */
        int borderRightMark;

        /**
         * Size of the pattern list (actionObj) at the save point, 0 when that list has not been
         * created yet.
         */
        int actionCount;

        /**
         * Graphics stack depth taken from getStackDepth; restoring sets the counter back to it
         * without writing any Q operators.
         */
        int flagsC;

        CancelException currentPageData;

        PdfFont         currentFont;

        FontMetrics     currentMetrics;

        int             lastFontSize;

        int             lastObjectNumber;

        int             contentStartOffset;

        int             contentMark;

        int             annotationObjectMark;

        int             stackDepth;

        int flags;

        int destCount;

        CancelException cancel;

        int strokeColor;

        int fillColor;

        int lineCap;

        int offsetX;

        int offsetY;

        int markedStackDepth;

        int minStackDepth;

        int stateDepth;

        int positionX;

        int positionY;

        int lineHeight;
    }

    /**
     * Detached content object whose links are merged into the page content when the page is written.
     */
    transient PdfObject canvas;
    private int contentMark2;

    /**
     * Kept apart from the fill color cache: markSectionDone swaps it into clipDepth2 while writing
     * a section background, and both save points and section marks restore it.
     */
    private int lastObjectNumber = -1;

    /**
     * Copied into lastObjectNumber by getSubreportArea; writeSummaries resets it to -1.
     */
    private int lastPageNumber = -1;

    /**
     * Navigation view read from the user property "navview"
     */
    private String navigationType;

    /**
     * Read only by writeGroupHeaders, where it decides whether code point 988 counts as supported.
     */
    static boolean compressionEnabled = true;

    /**
     * When true, writeStreamBytes deflates every stream before writing it, and enterSection
     * releases XObject entries through removeObjectsFrom instead of only cutting the XObject list.
     */
    private static boolean compressStreams = true;

    /**
     * Selects the unit used by drawArc and writeBezierPath: false divides twips by 20 and writes
     * plain integers, true keeps twips and writes them with writeTwips. flushRotatedTexts switches
     * it on only while it draws list bullets and switches it off again afterwards.
     */
    private boolean fontsEmbedded = false;

    /**
     * When set, createImageObject writes image data as a compressed stream. The constructor takes
     * it from ReportLogger.isCompressedPdf and newChildEngine copies it to each child renderer.
     */
    boolean collectContent = true;

    /**
     * Specifies whether the document is encrypted or not
     */
    boolean encrypted = false;

    /**
     * Formatter used for the xref offsets
     */
    private static final DecimalFormat offsetFormat = new DecimalFormat( "0000000000" );//$NON-NLS-1$

    /**
     * Fixed PDF syntax fragments written byte for byte. Several names differ from their contents,
     * so read the literal before reusing one: indexedPaletteSuffix closes every indirect reference
     * with ' 0 R', annotationEnd writes the /Contents key, matrixEndOp is the rg operator,
     * contentStreamStart is cm and closedPathOp is Tm.
     */
    private final static byte[] pdfHeader = ReportLogger.stringToBytes( "%PDF-1.4\n" );//$NON-NLS-1$
    /**
     * A comment line made of bytes above 127 right after the header, the usual PDF convention that
     * tells readers the file holds binary data.
     */
    private final static byte[] binaryComment = ReportLogger.stringToBytes( "%\u00A9\u00B1\u00EA\n" );//$NON-NLS-1$
    private final static byte[] catalogStart = ReportLogger.stringToBytes( " <</Type /Catalog /Pages " );//$NON-NLS-1$
    private final static byte[] pagesStart = ReportLogger.stringToBytes( " <</Type /Pages /Count " );//$NON-NLS-1$
    private final static byte[] outlinesStart = ReportLogger.stringToBytes( " <</Type /Outlines /Count " );//$NON-NLS-1$
    private final static byte[] countStart = ReportLogger.stringToBytes( "<</Count " );//$NON-NLS-1$
    private final static byte[] trailerStart = ReportLogger.stringToBytes( "trailer\n<<" );//$NON-NLS-1$
    private final static byte[] authorKey = ReportLogger.stringToBytes( " /Author " );//$NON-NLS-1$
    private final static byte[] producerKey = ReportLogger.stringToBytes( " /Producer " );//$NON-NLS-1$
    private final static byte[] refEnd = ReportLogger.stringToBytes( " 0 R " );//$NON-NLS-1$
    final static byte[] endObjectBytes = ReportLogger.stringToBytes( ">>\nendobj\n" );//$NON-NLS-1$
    private final static byte[] zeroByte = ReportLogger.stringToBytes( "z" );//$NON-NLS-1$
    private final static byte[] mediaBoxKey = ReportLogger.stringToBytes( " /MediaBox [" );//$NON-NLS-1$
    private final static byte[] dictOpen = ReportLogger.stringToBytes( "<< " );//$NON-NLS-1$
    private final static byte[] dateEnd = ReportLogger.stringToBytes( "')" );//$NON-NLS-1$
    private final static byte[] titleKey = ReportLogger.stringToBytes( " /Title " );//$NON-NLS-1$
    private final static byte[] infoKey = ReportLogger.stringToBytes( " /Info " );//$NON-NLS-1$
    private final static byte[] kidsKey = ReportLogger.stringToBytes( " /Kids [");//$NON-NLS-1$
    private final static byte[] creationDateKey = ReportLogger.stringToBytes( " /CreationDate " );//$NON-NLS-1$
    private final static byte[] modDateKey = ReportLogger.stringToBytes( " /ModDate " );//$NON-NLS-1$
    private final static byte[] sizeKey = ReportLogger.stringToBytes( "/Size " );//$NON-NLS-1$
    /**
     * The trailer always names object 1 as /Root. This holds because the constructor creates the
     * catalog first, when objectCounter steps from 0 to 1.
     */
    private final static byte[] rootRefEnd = ReportLogger.stringToBytes( " /Root 1 0 R >>\nstartxref\n");//$NON-NLS-1$
    private final static byte[] rootKey = ReportLogger.stringToBytes( " /Root 1 0 R ");//$NON-NLS-1$
    /**
     * Used instead of rootRefEnd when an /ID array is written, because writeTrailer then writes
     * /Root itself before /Encrypt.
     */
    private final static byte[] idTrailerEnd = ReportLogger.stringToBytes( " >>\nstartxref\n");//$NON-NLS-1$
    private final static byte[] eofMarker = ReportLogger.stringToBytes( "\n%%EOF\n" );//$NON-NLS-1$
    /**
     * Starts the single xref subsection at object 0; writeXrefHeader appends the entry count and
     * the free entry for object 0.
     */
    private final static byte[] xrefHeader = ReportLogger.stringToBytes( "xref\n0 " );//$NON-NLS-1$
    /**
     * The leading newline ends the subsection header line; the rest is the 20-byte entry for
     * object 0, which is always free with generation 65535.
     */
    private final static byte[] freeEntry = ReportLogger.stringToBytes( "\n0000000000 65535 f \n" );//$NON-NLS-1$
    /**
     * Written after a ten-digit offset from offsetFormat, giving a 20-byte entry such as
     * '0000001234 00000 n \n' for an object starting at byte 1234.
     */
    private final static byte[] inUseEntry = ReportLogger.stringToBytes( " 00000 n \n" );//$NON-NLS-1$
    final static byte[] emptyArrayBytes = ReportLogger.stringToBytes( " [ ] " );//$NON-NLS-1$
    private final static byte[] indexedPaletteSuffix = ReportLogger.stringToBytes( " 0 R");//$NON-NLS-1$
    private final static byte[] annotationEnd = ReportLogger.stringToBytes( " /Contents ");//$NON-NLS-1$
    private final static byte[] arrayEndObj = ReportLogger.stringToBytes( " ]\nendobj\n" );//$NON-NLS-1$
    private final static byte[] endStreamBytes = ReportLogger.stringToBytes( " [/PDF" );//$NON-NLS-1$
    private final static byte[] procSetKey = ReportLogger.stringToBytes( " <</ProcSet " );//$NON-NLS-1$
    final static byte[] streamBeginBytes = ReportLogger.stringToBytes( " <<" );//$NON-NLS-1$
    private final static byte[] dictOpenSpaced = ReportLogger.stringToBytes( " << " );//$NON-NLS-1$
    private final static byte[] fontKey = ReportLogger.stringToBytes( " /Font " );//$NON-NLS-1$
    private final static byte[] fontHeader = ReportLogger.stringToBytes( "/F" );//$NON-NLS-1$
    private final static byte[] colorSpaceBytes = ReportLogger.stringToBytes( " /ImageC" );//$NON-NLS-1$
    private final static byte[] patternResourceBytes = ReportLogger.stringToBytes( " /XObject " );//$NON-NLS-1$
    private final static byte[] streamTrailerBytes = ReportLogger.stringToBytes( " /Text" );//$NON-NLS-1$
    private final static byte[] extGStateKey = ReportLogger.stringToBytes( " /ExtGState " );//$NON-NLS-1$
    private final static byte[] caStrokeKey = ReportLogger.stringToBytes( " /CA ");//$NON-NLS-1$
    private final static byte[] caFillKey = ReportLogger.stringToBytes( " /ca ");//$NON-NLS-1$
    private final static byte[] saveState = ReportLogger.stringToBytes( "q\n" );//$NON-NLS-1$
    final static byte[] blockBeginBytes = ReportLogger.stringToBytes( "BT\n" );//$NON-NLS-1$
    final static byte[] blockEndBytes = ReportLogger.stringToBytes( "ET\n" );//$NON-NLS-1$
    private final static byte[] closeLiteralString = ReportLogger.stringToBytes( ") Tj\n" );//$NON-NLS-1$
    private final static byte[] closeHexString = ReportLogger.stringToBytes( "> Tj\n" );//$NON-NLS-1$
    private final static byte[] moveToOp = ReportLogger.stringToBytes( " Td\n" );//$NON-NLS-1$
    final static byte[] tfOperator = ReportLogger.stringToBytes( " Tf\n" );//$NON-NLS-1$
    final static byte[] matrixEndOp = ReportLogger.stringToBytes( " rg\n" );//$NON-NLS-1$
    final static byte[] closedStrokeOp = ReportLogger.stringToBytes( "B\n" );//$NON-NLS-1$
    final static byte[] fillStrokeOperator = ReportLogger.stringToBytes( "b\n" );//$NON-NLS-1$
    final static byte[] fillOperator = ReportLogger.stringToBytes( "f\n" );//$NON-NLS-1$
    final static byte[] closeFillStrokeOperator = ReportLogger.stringToBytes( "h f\n" );//$NON-NLS-1$
    final static byte[] closePathOp = ReportLogger.stringToBytes( " h\n" );//$NON-NLS-1$
    final static byte[] contentStreamStart = ReportLogger.stringToBytes( " cm\n" );//$NON-NLS-1$
    final static byte[] curveEndOp = ReportLogger.stringToBytes( " c\n" );//$NON-NLS-1$
    final static byte[] contentStreamEnd = ReportLogger.stringToBytes( " Do\n" );//$NON-NLS-1$
    final static byte[] endStreamObject = ReportLogger.stringToBytes( "endstream\nendobj\n" );//$NON-NLS-1$
    final static byte[] curveLineOp = ReportLogger.stringToBytes( " l\n" );//$NON-NLS-1$
    private final static byte[] clipEvenOddBytes = ReportLogger.stringToBytes( " <</Length " );//$NON-NLS-1$
    private final static byte[] clipNonZeroBytes = ReportLogger.stringToBytes( " /Length " );//$NON-NLS-1$
    final static byte[] lineOperator = ReportLogger.stringToBytes( " m\n" );//$NON-NLS-1$
    private final static byte[] restoreState = ReportLogger.stringToBytes( "Q\n" );//$NON-NLS-1$
    final static byte[] strokeColorOp = ReportLogger.stringToBytes( "RG\n" );//$NON-NLS-1$
    final static byte[] closeOperator = ReportLogger.stringToBytes( "S\n" );//$NON-NLS-1$
    final static byte[] closeStrokeOperator = ReportLogger.stringToBytes( "s\n" );//$NON-NLS-1$
    final static byte[] lineWidthOp = ReportLogger.stringToBytes( " w\n" );//$NON-NLS-1$
    private final static byte[] rectClosePathOp = ReportLogger.stringToBytes( " l\nS\n" );//$NON-NLS-1$
    private final static byte[] clipOperatorBytes = ReportLogger.stringToBytes( " h f\n" );//$NON-NLS-1$
    private final static byte[] imageObjectStart = ReportLogger.stringToBytes( " << /Type /XObject /Subtype /Image /Width " );//$NON-NLS-1$
    private final static byte[] heightKey = ReportLogger.stringToBytes( " /Height " );//$NON-NLS-1$
    private final static byte[] bitsAndColorSpaceKey = ReportLogger.stringToBytes( " /BitsPerComponent 8" );//$NON-NLS-1$
    private final static byte[] deviceRgbKey = ReportLogger.stringToBytes( " /ColorSpace /DeviceRGB" );//$NON-NLS-1$
    private final static byte[] indexedColorKey = ReportLogger.stringToBytes( " /ColorSpace [/Indexed /DeviceRGB" );//$NON-NLS-1$
    private final static byte[] deviceGrayKey = ReportLogger.stringToBytes( " /ColorSpace /DeviceGray" );//$NON-NLS-1$
    private final static byte[] streamEnd = ReportLogger.stringToBytes( "\nendstream\nendobj\n" );//$NON-NLS-1$
    final static byte[] streamKeyword = ReportLogger.stringToBytes( " >>\nstream\n" );//$NON-NLS-1$
    final static byte[] dashPatternOp = ReportLogger.stringToBytes( "[ ]0 d\n" );//$NON-NLS-1$
    private final static byte[] annotsKey = ReportLogger.stringToBytes( " /Annots " );//$NON-NLS-1$
    private final static byte[] annotStart = ReportLogger.stringToBytes( " << /Type /Annot " );//$NON-NLS-1$
    private final static byte[] linkSubtype = ReportLogger.stringToBytes( "/Subtype /Link " );//$NON-NLS-1$
    private final static byte[] actionKey = ReportLogger.stringToBytes( "/Subtype /Text " );//$NON-NLS-1$
    private final static byte[] rectKey = ReportLogger.stringToBytes( "/Rect [" );//$NON-NLS-1$
    private final static byte[] actionKey2 = ReportLogger.stringToBytes( " /A << /Type /Action /S " );//$NON-NLS-1$
    private final static byte[] destPrefix = ReportLogger.stringToBytes( "/URI /URI (" );//$NON-NLS-1$
    private final static byte[] annotEnd = ReportLogger.stringToBytes( ") >> " );//$NON-NLS-1$
    private final static byte[] borderAnnotText = ReportLogger.stringToBytes( "]\n/C [0 0 0]\n/Border [0 0 0]\n/InvisibleRect /N\n" );//$NON-NLS-1$
    private final static byte[] beginTextOperator = ReportLogger.stringToBytes( " 2 Tr\n" );//$NON-NLS-1$
    private final static byte[] endTextOperator = ReportLogger.stringToBytes( " 0 Tr\n" );//$NON-NLS-1$
    final static byte[] closedPathOp = ReportLogger.stringToBytes( " Tm\n" );//$NON-NLS-1$
    private final static byte[] lineBeginBytes = ReportLogger.stringToBytes( " 0.12 w " );//$NON-NLS-1$
    final static byte[] emptyResourceBytes = ReportLogger.stringToBytes( "\nendobj\n" );//$NON-NLS-1$
    private final static byte[] bookmarksKey = ReportLogger.stringToBytes( "/PageMode/UseOutlines" );//$NON-NLS-1$
    private final static byte[] pageModeThumbs = ReportLogger.stringToBytes( "/PageMode/UseThumbs" );//$NON-NLS-1$
    private final static byte[] outlinesRef = ReportLogger.stringToBytes( "/Outlines " );//$NON-NLS-1$
    private final static byte[] pageObjectStart = ReportLogger.stringToBytes( " <</Type /Page /Parent " );//$NON-NLS-1$
    private final static byte[] resourcesKey = ReportLogger.stringToBytes( " /Resources " );//$NON-NLS-1$

    static
    {
        // the results of these calls are not used
        ReportLogger.stringToBytes( " << >> " );//$NON-NLS-1$
        ReportLogger.stringToBytes( "[8 4]0 d\n" );//$NON-NLS-1$
        ReportLogger.stringToBytes( "[2 2]0 d\n" );//$NON-NLS-1$
        ReportLogger.stringToBytes( "/Subtype /Widget " );//$NON-NLS-1$
        ReportLogger.stringToBytes( " /Parent " );//$NON-NLS-1$
        new Date( 1054550096000L );
    }

    /**
     * The object list for the document
     */
    private ObjectList objectList;

    /**
     * Last enumerated reference
     */
    private int objectCounter = 0;

    /**
     * Child count of contentObj when the last section ended; removeLastLineElement cuts the
     * content list back to it before a section is rendered again.
     */
    private int contentStartOffset;

    /**
     * True if the finish method was called
     * after calling finish no more write operations will be performed to the objectList.
     */
    private boolean finished3 = false;

    /**
     * True between beginSection or enterSection and markSectionDone. While it is set, enterSection
     * returns at once, so the rollback to the section marks happens only on the first entry.
     */
    private transient boolean inSection;

    /**
     * Created lazily by computeGroupOffset with the trailer keyword already written into it.
     */
    private transient ByteWriter trailerBuffer;

    private transient ByteWriter xrefBuffer;

    /**
     * Created lazily by computeGroupOffset and set back to null at the end of cleanupEngine.
     */
    private transient ByteWriter contentBuffer;

    /**
     * Number of pages that have been written
     */
    private int documentVersion = 0;

    /**
     * The document catalogue object
     */
    private PdfObject catalogObject;

    /**
     * The page root object
     */
    private PdfObject pageRoot;

    /**
     * Root of the outline tree, with level 0 as value 0. exportGroupTree hangs group nodes below
     * it and writeCatalog references it as /Outlines.
     */
    private PdfObject currentGroup2;

    private PdfObject infoObject;

    /**
     * The page height of the pdf document
     */
    private int pageHeight3;

    /**
     * the converted page width
     */
    private int pageWidth2;

    /**
     * Current page object
     */
    private transient PdfObject currentPageObj;

    /**
     * Current page resource object
     */
    private transient PdfObject currentObj;

    /**
     * Resource sub-object of type 7; writeResources writes it as the page's /ProcSet array.
     */
    private transient PdfObject fontObj;

    private transient PdfObject linkObj;

    private transient PdfObject extGStateObj;

    /**
     * Content stream of the current page
     */
    transient PdfObject contentObj;

    /**
     * Font resource list of the current page. Each PdfFont used on the page is added once, and
     * writeResources turns the list into the /Font dictionary with one '/Fn n 0 R' pair per font.
     */
    private transient PdfObject fontContext;

    /**
     * Annotations of the current page
     */
    private transient PdfObject annotationObjects;

    /**
     * XObject resource list of the current page. Images are added with addUniqueElement, so an
     * image drawn twice on one page is listed once.
     */
    private transient PdfObject borderStateTop;

    /**
     * ExtGState resource list of the current page, filled by writeAlphaState and set to null after
     * each page is written so the next page starts its own list.
     */
    private transient PdfObject annotsObj;

    /**
     * Pattern resource list of the current page, created on first use by registerPattern.
     */
    private transient PdfObject actionObj;

    /**
     * Shading resource list of the current page, created on first use by registerPattern.
     */
    private transient PdfObject destObj;

    transient PDFElement currentElement2;

    private transient PdfObject bookmarkObj;

    /**
     * Read by rollbackTo; an entry at or past a given mark is treated as an error message for the
     * output.
     */
    private transient ByteArrayList fontList;

    /**
     * Scratch buffer for font resource names, created once and reset before each use.
     */
    private transient ByteWriter fontBuffer;

    /**
     * The /Info dictionary object, created once by equalizeCellHeights and closed by
     * equalizeFieldHeights.
     */
    private PdfObject infoObject2 = null;

    /**
     * Trailer entry ' /Info n 0 R ' built by equalizeFieldHeights and copied into the trailer by
     * writeTrailer.
     */
    private ByteWriter infoRef = null;

    /**
     * Every PdfFont of the document. createObject adds each new font, and child renderers share
     * the same list, so a font created for a subreport is found again by findFont in the parent.
     */
    private ObjectList fontList2;

    /**
     * Maps font descriptors that are not pooled to their PdfFont; pooled descriptors carry their
     * PdfFont themselves through setNativeFont.
     */
    private HashMap fontMap;

    /**
     * Created once by the top-level renderer in initRendering and handed by reference to subreport
     * renderers.
     */
    transient ObjectCache layoutContext;

    transient Hashtable fontCache;

    /**
     * Font last selected with Tf in the current text block. null forces the next text run to write
     * Tf, which is why opening or closing a text block and restoring a state clear it.
     */
    transient PdfFont currentFont;

    transient PdfFont savedFont;

    /**
     * Font names used as both key and value, so each unavailable font is logged once by
     * ensureDefaultFont however often it was requested.
     */
    private HashMap missingFonts;

    /**
     * Holds the font size of the last Tf: writeTextInternal passes the font size into changeFont's
     * color parameter and then writes colorIndex as the size operand of Tf.
     */
    int colorIndex = 0;

    /**
     * Copy of colorIndex taken when a section ends and copied back by getSubreportArea.
     */
    int rowCount;

    private transient FontMetrics currentMetrics;

    private transient FontMetrics savedMetrics;

    /**
     * Name hash left by findFont when no font matches. getFont uses it to initialise the new font
     * so a later findFont finds it, and accepts overwrites it with the hash of the text.
     */
    long fontNameHash;

    /**
     * Maps an Image instance to its image object, so a picture drawn again reuses the same
     * XObject; only images drawn with isPicture true are put here.
     */
    private HashMap imageCache;

    /**
     * Number used in the next image name, so images are named /Im0, /Im1 and so on. Subreport
     * renderers take the counter over and hand it back so the names stay unique in the file.
     */
    private int imageCounter;

    /**
     * Pattern and shading objects of the root document, searched by getPatternObject for reuse;
     * its size gives the number in each new pattern name.
     */
    private ObjectList annotList;

    /**
     * Fill color (rg) currently in effect, or -1 when unknown. Drawing methods compare against it
     * and write the fill color only when it differs, so -1 forces the next write.
     */
    private int clipDepth2 = -1;

    /**
     * Stroke color (RG) currently in effect, or -1 when unknown, compared the same way as
     * clipDepth2.
     */
    private int lastColorId = -1;

    /**
     * Dash style last written by applyLineStyle, or -1 when unknown.
     */
    private int lastBorderStyle = -1;

    private int lastStrokeId = -1;

    private int lastLineStyle = -1;

    private int lastLineId = -1;

    /**
     * Line width last written by applyLineStyle, or -1 when unknown.
     */
    private int lastImageId = -1;

    private int lastLinkId = -1;

    /**
     * Reused array of the red, green and blue parts of the fill color, each between 0 and 1.
     */
    private float[] fillColorValues = new float[3];

    private float[] fillRgb = new float[3];

    /**
     * Set when needsReexecute has stored section marks; enterSection rolls back only while it is
     * set and clears it afterwards, so one set of marks is used at most once.
     */
    private boolean colorSet = false;

    /**
     * Stroke-alpha ExtGState objects keyed by alpha value. Sub documents use the main document's
     * list, so each alpha value gets one object in the whole file.
     */
    private ObjectList2 fillAlphaCache;

    /**
     * Fill-alpha ExtGState objects keyed by alpha value, shared with sub documents in the same way
     * as fillAlphaCache.
     */
    private ObjectList2 colorSegments;

    /**
     * Background element of the section that just ended. markSectionDone creates it with the fill
     * color, and renderSectionLines adds the rectangle once the section size is known.
     */
    private transient PDFElement sectionElement;

    /**
     * Size of the XObject list when the last section ended, the point that enterSection and
     * getSubreportArea cut back to.
     */
    private int outlineMark;

    /**
     * Size of the annotation list when the last section ended.
     */
    private int annotationMark;

    private int clipDepth;

    /**
     * Size of the pattern list when the last section ended.
     */
    private int actionMark;

    /**
     * True while drawBackground has left a q open for a transparent background; drawBackgroundRect
     * writes the matching Q after filling and clears it.
     */
    private boolean backgroundPending;

    /**
     * Element holding the frame colors prepared by copySubreportPosition; applySubreportPage draws
     * the frame into it once the subreport's height is known.
     */
    private transient PDFElement lastElement;

    /**
     * One save point reused for every subreport. saveState() overwrites it, so only the latest
     * subreport can be restored by onSubreportFailed.
     */
    private RendererPDFSavePoint savePoint;

    /**
     * In the subreport code, true while writeColorState has left a q open for the frame colors;
     * applySubreportPage then writes the matching Q.
     */
    private boolean hasImages;

    private int borderLeftX;
    private int borderRightX;
    private int borderTopY;
    private int borderBottomY;

    /**
     * Page offsets in twips, taken from pageOffsetX and pageOffsetY in initRendering and added to
     * element positions when drawing.
     */
    private int offsetX;
    private int offsetY;
    private int savedOffsetX;
    private int savedOffsetY;

    /**
     * Font size of the last Tf, reset to -1 by clearAllFlags so the next text run writes Tf again.
     */
    private int lastFontSize = 0;

    /**
     * Copy of lastFontSize taken when a section ends and copied back by getSubreportArea.
     */
    private int savedFontSize = 0;

    /**
     * Page data captured by resolveElement. renderPageContent stores the page object in it so
     * cleanupEngine can find the page again, and then clears the field.
     */
    private transient CancelException currentPageData = null;

    /**
     * currentPageData as it was when the last section ended, copied back by getSubreportArea.
     */
    private transient CancelException previousPageData = null;

    /**
     * True if the last started page has been written
     */
    private boolean pageDirty = false;

    /**
     * Size of the object list when the current page was started
     */
    private int savedPageCount;

    /**
     * Last written page object
     */
    private PdfObject lastPageRef;

    /**
     * Size of the area list when the last page was written
     */
    private int actionIndex;

    /**
     * Output of compressAndWrite; callers copy its bytes and reset it before the next compression.
     */
    final ByteWriter compressBuffer = new ByteWriter();

    /**
     * Scratch buffer of pending operators. A PDFElement built with it as source takes over its
     * bytes and empties it, so the bytes end up at the start of that element.
     */
    private ByteWriter cellBuffer = new ByteWriter();

    /**
     * Clip rectangle (x, y, width, height in twips) recorded by renderElement for images drawn
     * inside an unrotated element.
     */
    private int[] marginValues = new int[4];

    /**
     * Set by renderElement when marginValues holds a clip rectangle; renderLayoutObject then clips
     * each image to it.
     */
    private boolean hasPendingRect = false;

    /**
     * exportGroupTree writes no outline nodes while this is false.
     */
    boolean compressed = true;

    private String outlineTitle;

    private String ownerPassword;

    /**
     * The PDF encrypter
     */
    private PdfEncryption encrypter;

    /**
     * Passed to the page object to write a transparency group
     */
    private boolean clipFlag;

    /**
     * Reused by drawElement and drawFilledQuad as the x coordinates of a four-corner polygon.
     */
    private int[] borderWidths = new int[4];

    /**
     * Reused by the same methods as the y coordinates of that polygon.
     */
    private int[] borderRadii = new int[4];

    /**
     * Reused as the four shadow edges (left, right, top, bottom) that drawPolyline passes to
     * writeQuadPath.
     */
    private int[] borderColors = new int[4];

    /**
     * Set after the first subreport error text has been drawn, so later subreport errors are only
     * logged.
     */
    private boolean dirtyFlag = false;

    /**
     * Line width cache value captured after rotated text is set up; writeTextInternal copies it
     * back into the style caches.
     */
    private int currentTextPosition;

    /**
     * Counter behind computeRenderMode; each call advances it by one before encoding it.
     */
    private int renderDepth = 0;

    /**
     * Lays out elements and writes their content back through this renderer's layout callbacks
     * such as renderLayoutObject.
     */
    private final LayoutHelper elementRenderer = LayoutHelper.createWithWriter(this, new FormatOptions(false, true) );

    /**
     * List bullets collected while a text element is written, drawn and cleared by
     * flushRotatedTexts.
     */
    private ArrayList pendingBookmarks = null;

    /**
     * Numbering prefix of the current list item without its trailing space.
     */
    String currentText = "";//$NON-NLS-1$

    /**
     * Numbering prefix of the enclosing list level, cut back by one level when a list ends.
     */
    String currentTextBuffer = "";//$NON-NLS-1$

    /**
     * Pending operators that drawPolygon and drawArc copy into cellBuffer before creating their
     * element, so they come first in it.
     */
    ByteWriter contentSink = null;

    /**
     * Paint, stroke, alpha and composite last set through the Graphics2D path; null until
     * ensureSavedState creates it.
     */
    GraphicsState graphicsState;

    /**
     * Snapshot of the color and line caches that writeSaveState fills and writeRestoreState writes
     * back.
     */
    GraphicsState savedGraphicsState;

    private boolean clipEnabled = true;

    /**
     * The PdfGraphics2D returned by renderLoop, set through setPdfGraphics.
     */
    private PdfGraphics2D fontSource;

    /**
     * Graphics stack depth, counted by pushStack and popStack in the root document only;
     * subreports forward to the root.
     */
    private int objectTotal;

    private int glyphCount;

    /**
     * Lowest stack depth that endStateBlocks may close down to, set by closeGraphicsState.
     */
    private int minStackDepth;

    /**
     * Count of q minus Q operators written through writeSaveState and writeRestoreState, never
     * allowed below 0.
     */
    private int byteCounter;

    /**
     * Holds operators moved out of cellBuffer by resetContentBuffers; drawStroke moves them back
     * when cellBuffer is empty so they land in the next stroke element.
     */
    private ByteWriter overflowBuffer = new ByteWriter();

    /**
     * Writes the dictionary of a page object and then its resources.
     */
    private static void writePage( PdfObject page, PdfObject parent, PdfObject resources, PdfObject content,
                                   PdfObject annotations, PdfObject fonts, PdfObject fontResources, PdfObject borderState,
                                   PdfObject extraContent, PdfObject annots, PdfObject actions, PdfObject destinations,
                                   boolean transparencyGroup )
    {
        // Writes into the page object's own buffer; the page tree reference comes first because
        // pageObjectStart ends with /Parent.
        ByteWriter out = page.buffer;
        out.write( pageObjectStart );
        out.writeNumber( parent.objectNumber );
        out.write( indexedPaletteSuffix );
        // clipFlag arrives here; sortAndGroup(true) sets it when the page uses alpha below 255 or
        // an image mask, and the page then gets an RGB transparency group.
        if( transparencyGroup )
        {
            out.write( ReportLogger.stringToBytes( " /Group <</S /Transparency /CS /DeviceRGB >>" ) );//$NON-NLS-1$
        }
        out.write( resourcesKey );
        out.writeNumber( resources.objectNumber );
        out.write( indexedPaletteSuffix );
        // annotationEnd writes ' /Contents '. With extra content the value becomes an array: the
        // main stream is listed only if it has children, then the extra stream, e.g. '[12 0 R 15 0
        // R] '.
        out.write( annotationEnd );
        if( extraContent != null )
        {
            // '['
            out.write( 91 );
            if( content.children != null && content.children.size() > 0 )
            {
                out.writeNumber( content.objectNumber );
                out.write( indexedPaletteSuffix );
            }
        }
        else
        {
            out.writeNumber( content.objectNumber );
            out.write( indexedPaletteSuffix );
        }
        content.finish();
        if( extraContent != null )
        {
            out.write( 32 );
            out.writeNumber( extraContent.objectNumber );
            out.write( indexedPaletteSuffix );
            // ']'
            out.write( 93 );
            out.write( 32 );
        }
        // The annotation object is referenced as /Annots only when one exists.
        if( annotations != null )
        {
            out.write( annotsKey );
            out.writeNumber( annotations.objectNumber );
            out.write( indexedPaletteSuffix );
        }
        out.write( endObjectBytes );
        // Marks the page done before its resources follow. Value 3 set to true afterwards tells
        // prepareWrite that this page needs no further writing.
        page.written = true;
        // The page's resources, mapped by position: fonts becomes /ProcSet, fontResources /Font,
        // borderState /XObject, actions /Pattern, destinations /Shading and annots /ExtGState.
        writeResources( resources, fonts, fontResources, borderState, actions, destinations, annots );
        page.written = true;
        page.setValue( 3, ReportLogger.toBoolean( true ) );
    }

    /**
     * Writes the current page object and its content.
     */
    final void renderPageContent()
    {
        // Flushes the open element so its bytes reach the content stream before the stream is
        // written.
        if( currentElement2 != null )
        {
            currentElement2.flush();
        }
        // A child renderer does not own the page; it writes into a throwaway buffer and leaves the
        // page objects to its parent.
        if( childDepth != 0 )
        {
            writePageContent( new ByteWriter(), childIndex );
            return;
        }
        PdfObject extraContent = null;
        // With page data pending, the data keeps this page object and a second content stream
        // becomes value 1. cleanupEngine later reads value 1 to render the page's late areas into
        // that second stream, after the main stream is already written.
        if( currentPageData != null )
        {
            currentPageData.data = currentPageObj;
            currentPageData = null;
            extraContent = createObject( 5, currentPageObj, true, 1 );
            currentPageObj.setValue( 1, extraContent );
        }
        // The detached canvas is merged into the page content and reset, so the next page starts
        // with an empty canvas.
        if( canvas != null )
        {
            contentObj.merge( canvas );
            canvas.reset();
        }
        writePage( currentPageObj, pageRoot, currentObj, contentObj, annotationObjects, fontObj, fontContext, borderStateTop,
                   extraContent, annotsObj, actionObj, destObj, clipFlag );
        writePageContent( contentObj.buffer, 0 );
        // After writing, only the content's position in offsetList is kept; its buffer, values and
        // children are dropped so the page's bytes are not held twice.
        contentObj.buffer = null;
        contentObj.offsetIndex = offsetList.size() - 1;
        contentObj.values = null;
        contentObj.children = null;
        // Counts written pages; prepareRender stores this count as value 0 of the next page
        // object.
        documentVersion++;
        pageDirty = true;
        lastPageRef = currentPageObj;
        // Records how many areas belong to pages written so far; cleanupEngine cuts the area list
        // to this size.
        actionIndex = getAreaList() == null ? 0 : getAreaList().size();
        // The ExtGState list belongs to one page, so the next page starts without one and
        // writeAlphaState creates it again.
        annotsObj = null;
    }

    /**
     * Creates the fixed document skeleton in an order that gives the catalog object number 1, the
     * page tree 2 and the outline root 3.
     */
    PdfDocument( Engine engine )
    {
        setEngine( engine );
        objectList = new ObjectList();

        catalogObject = createObject( 0, null, false, 0 );
        pageRoot = createObject( 1, catalogObject, false, 0 );

        currentGroup2 = createObject( 2, null, clipFlagOrFalse(), 1 );
        // Value 0 of an outline node is its level; 0 marks the root for writeOutlineTree and stops
        // the parent climb in exportGroupTree.
        currentGroup2.setValue( 0, new Integer( 0 ) );

        imageCache = new HashMap<>();

        fontList2 = new ObjectList();
        missingFonts = new HashMap<>();
        collectContent = ReportLogger.isCompressedPdf();
        fontMap = new HashMap<>();
    }

    /**
     * Copy constructor for child renderers; newChildEngine then hands over the shared lists and
     * objects.
     */
    private PdfDocument(ReportContext source)
    {
        super(source);
    }

    /**
     * Sets up page size, offsets and encryption in the top-level renderer; a child renderer only
     * takes the encryption state of its parent.
     */
    final void initRendering()
    {
        if(childDepth == 0)
        {
            // Twips to points by integer division, e.g. a paper height of 16840 twips gives 842
            // points.
            pageHeight3 = paperHeight / 20;
            pageWidth2 = paperWidth / 20;
            offsetX = pageOffsetX;
            offsetY = pageOffsetY;

            layoutContext = new ObjectCache();
            fontCache = new Hashtable<>();

            // readPermissions may switch encrypted on, so it must run before the check below.
            int permissions = readPermissions();
            if (encrypted)
            {
                // The encrypter is kept in two fields: encrypter builds the dictionary in
                // cleanupEngine, encryption encrypts strings and streams.
                encrypter = PdfEncryption.create( 1, outlineTitle, ownerPassword, permissions, getDocumentId() );
                encryption = encrypter;
            }
            try
            {
                Properties userProperties = getEngine().getUserProperties();
                if(userProperties != null )
                {
                    // Only 'bookmarks' and 'pages' change the output; writeCatalog turns them into
                    // a /PageMode entry. Other values are kept but have no effect.
                    navigationType = userProperties.getProperty( "navview", "" );
                    if("bookmarks".equals( navigationType ) || "pages".equals( navigationType ))
                    {
                        ReportLogger.logMessage( (Object) (new StringBuffer( "PDF Export navigation type: ").append( navigationType )).toString() );
                    }
                }
                else if ( ReportLogger.isDetailEnabled() )
                {
                    ReportLogger.logDebug( (Object) "pdf export: user properties not defined" );
                }
            }
            catch (Throwable throwable)
            {
                // Any failure leaves navigationType empty, so no /PageMode is written.
                ReportLogger.logError( "can't read pdf property grouping" );
                navigationType = "";
            }
        }
        else
        {
            // Children share the parent's encryption so every object in the one file uses the same
            // settings.
            PdfDocument parent = (PdfDocument) getParentEngine();
            encrypter = parent.encrypter;
            encryption = parent.encryption;
            encrypted = parent.encrypted;
        }
        setPrepared(true);
    }

    /**
     * Children share the object list, caches and document skeleton by reference, so objects they
     * create are numbered and written as part of the parent's file.
     */
    final ReportContext newChildEngine()
    {
        PdfDocument child = new PdfDocument(this);
        child.objectList = objectList;
        child.imageCache = imageCache;
        child.fontList2   = fontList2;
        child.missingFonts = missingFonts;
        child.fontMap    = fontMap;
        child.catalogObject = catalogObject;
        child.pageRoot = pageRoot;
        child.currentGroup2 = currentGroup2;
        child.collectContent = collectContent;
        // The child continues from the parent's counter.
        child.objectCounter = objectCounter;
        child.currentFont = currentFont;
        child.currentPageData = currentPageData;
        return child;
    }

    /**
     * Starts a new page: creates the page object with its resources, content, annotation and
     * resource-list objects and clears every cached drawing state.
     */
    final void prepareRender()
    {
        // Child renderers draw into the parent's page and create none of their own.
        if (childDepth != 0)
        {
            return;
        }
        pageDirty = false;

        // Object list size before any object of this page exists; prepareWrite cuts back to it if
        // the page is never written.
        savedPageCount = objectList.size();

        clearAllFlags();

        // The page is registered in the page tree at once, so writePages lists it even when it is
        // filled later.
        currentPageObj = createObject( 3, pageRoot, false, 4 );
        pageRoot.addChild( (Object) currentPageObj );

        currentObj = createObject( 6, currentPageObj, false, 0 );
        contentObj = createObject( 5, currentPageObj, true, 1 );

        // The canvas has no object number; its children are merged into contentObj when the page
        // is written.
        canvas = createDetachedObject( 5, currentPageObj, true, 1 );

        annotationObjects = createObject( 10, currentPageObj, false, 0 );
        fontObj = createObject( 7, currentObj, false, 0 );
        fontContext = createObject( 8, currentObj, true, 0 );
        borderStateTop = createObject( 9, currentObj, true, 0 );
        // Page values: 0 the page index, 1 the content stream, 2 the annotation object, 3 whether
        // the page has been written.
        currentPageObj.setValue( 0, new Integer( documentVersion ) );
        currentPageObj.setValue( 1, contentObj );
        currentPageObj.setValue( 2, annotationObjects );
        currentPageObj.setValue( 3, Boolean.FALSE );

        lastObjectNumber = -1;

        lastStrokeId = -1;
        lastLineId = -1;
        lastLinkId = -1;
        outlineMark = 0;
        // A new page starts without a transparency group until something with alpha or a mask sets
        // the flag again.
        sortAndGroup( false);
    }

    /**
     * Returns the fontList entry at oldSize, or null when the list does not exist or is not that
     * long; e.g. rollbackTo(0) on an empty list gives null. Callers treat a non-null result as an
     * error message.
     */
    private byte[] rollbackTo( int oldSize )
    {
        if ( fontList == null )
        {
            return null;
        }
        if ( oldSize >= fontList.size() )
        {
            return null;
        }
        return fontList.get( oldSize );
    }

    /**
     * Finishes the document once, in the top-level renderer: writes the open page, renders late
     * areas, then the catalog, page tree, outlines, annotations, fonts, info and encryption
     * objects, and finally the whole file.
     */
    final void cleanupEngine()
    {
        if (childDepth !=0)
        {
            return;
        }

        // Runs only once; finished3 is set even when writing fails.
        if(finished3)
        {
            return;
        }
        try
        {
            // computeGroupOffset rebuilds absent structure objects, then prepareWrite writes the
            // open page; a non-zero result is a bit mask of objects that had to be recreated.
            int errors = prepareWrite( computeGroupOffset() );
            byte[] message = rollbackTo( 0 );
            // On an error the message is shown as a text annotation on the page and the area list
            // is dropped, so no late areas are rendered.
            if ( errors > 0 || message != null )
            {
                byte[] bs = message == null
                        ? ReportLogger.stringToBytes( new StringBuffer( "PDF export error " ).append( String.valueOf(errors) ).toString() ) : message;
                if (ReportLogger.isDetailEnabled())
                {
                    ReportLogger.logDebug( (Object) new String(bs ));
                }

                emitText( bs, pageWidth2, pageHeight3 );
                setAreaList( (ObjectList) (null) );
            }
            ObjectList areas;
            if ((areas = getAreaList()) != null)
            {
                setFinishing( true );

                int previousAreaId = -1;
                int mark = renderOffset - renderBase;

                // Areas recorded after the last written page belong to no written page and are
                // dropped.
                areas.setSize( actionIndex );
                contentObj = null;
                for ( int i = 0; i < areas.size(); i++ )
                {
                    CancelException areaEntry = (CancelException) areas.get( i );
                    if ( areaEntry.element == null ) {
                        continue;
                    }
                    // Areas of one page follow each other. When the id changes, the previous
                    // page's stream is finished and the next page's content and annotation objects
                    // are loaded from its page object.
                    if ( previousAreaId != areaEntry.savedLeft - 1 )
                    {
                        if ( contentObj != null ) {
                            contentObj.finish();
                        }
                        contentObj = null;

                        previousAreaId = areaEntry.savedLeft - 1;
                        currentPageObj =(PdfObject) areaEntry.data;
                        // Areas whose page data was never filled by renderPageContent have no page
                        // to draw into and are skipped.
                        if ( currentPageObj == null ) {
                            continue;
                        }
                        contentObj = (PdfObject) currentPageObj.getValue(1);
                        annotationObjects = (PdfObject) currentPageObj.getValue(2);

                        currentElement2 = null;
                    }

                    // Caches are cleared before and after each area because its operators go into
                    // a separate stream that begins with the default state.
                    clearAllFlags();
                    areaEntry.renderFor(mark);
                    if(currentElement2 != null)
                    {
                        currentElement2.flush();
                    }
                    clearAllFlags();
                }
                if ( contentObj != null ) {
                    contentObj.finish();
                }
            }

            // Structure objects are written after all pages because they list every page;
            // exportGroupTree inside writeOutlines needs the finished page list.
            writeCatalog( catalogObject, pageRoot, currentGroup2, infoObject, navigationType );

            writePages( pageRoot, pageWidth2, pageHeight3 );

            // With an error, no outline nodes are exported.
            writeOutlines( errors > 0 || message != null );

            writeSignatureFields();

            ObjectList pages = pageRoot.children;
            for ( int i= 0; i < pages.size(); i++)
            {
                PdfObject page = (PdfObject) pages.get( i );
                PdfObject annotations = (PdfObject) page.getValue( 2 );
                if( annotations != null )
                {
                    annotations.finish();
                }
            }
            // Fonts are prepared after all text has been written, so each font has seen every
            // character registered for it.
            prepareFonts();
            currentGroup2.finish();

            equalizeFieldHeights();

            ByteWriter encryptionData = null;
            if(encrypted)
            {
                // The encryption object is created only now, so it comes after every other object
                // in the list.
                initEncryption();
                encryptionData = encrypter.createDictionary();
            }
            writeDocument( objectList, infoRef, offsetList, bookmarkObj, encryptionData );
            // Unavailable fonts are logged after the file is complete.
            ensureDefaultFont();
        }
        catch (Throwable e)
        {
            // Only the first failure is kept on the engine; later ones are dropped.
            if ((getEngine() != null) && getEngine().pendingException == null)
            {
                getEngine().pendingException = e;
            }
        }

        finished3 = true;
        contentBuffer = null;
        encrypter = null;
    }

    /**
     * Recreates the document structure if parts of it are missing.
     * @return a bit mask of the parts that were missing, 0 if nothing was missing
     */
    private int computeGroupOffset() {
        // Bit mask of absent objects: 1 object list, 2 catalog, 4 page tree, 8 outline root; e.g.
        // an absent catalog and page tree give 6.
        int groupOffset = 0;
        if(objectList == null)
        {
            groupOffset++;
        }
        if(catalogObject == null)
        {
            groupOffset+=2;
        }
        if(pageRoot == null)
        {
            groupOffset+=4;
        }
        if(currentGroup2 == null)
        {
            groupOffset+=8;
        }
        // If anything is absent, the whole skeleton and the shared caches are created anew rather
        // than patching single objects.
        if(groupOffset > 0)
        {
            ReportLogger.logError( new StringBuffer( "PDF Export error ").append(groupOffset).toString());

            objectList = new ObjectList();

            catalogObject = createObject(0, null, false, 0 );
            pageRoot = createObject(1, catalogObject, false, 0 );
            currentGroup2 = createObject(2, catalogObject, false, 1 );
            currentGroup2.setValue(0, new Integer(0));

            imageCache = new HashMap<>();

            fontList2 = new ObjectList();
            missingFonts = new HashMap<>();
        }
        if(trailerBuffer == null)
        {
            trailerBuffer = new ByteWriter();
            trailerBuffer.write(trailerStart);
        }
        if(xrefBuffer == null)
        {
            xrefBuffer = new ByteWriter();
        }
        if(contentBuffer == null)
        {
            contentBuffer = new ByteWriter();
        }
        return groupOffset;
    }

    /**
     * Makes sure that the current page objects exist and writes the current page.
     * @return the given bit mask, extended by the page objects that had to be created
     */
    private int prepareWrite( int groupOffset) {
        // the document has not been initialized properly, regenerate the missing objects
        boolean alternative =  groupOffset > 0;
        // Normal case: a page that is already written, or has no written flag, needs nothing more.
        if ((!alternative && currentPageObj != null) )
        {
            Object o;
            if ( ((o = currentPageObj.getValue(3) ) == null) ||
                 ((Boolean) o).booleanValue() ){
                return 0;
            }
            // The last page was started by prepareRender but never written: it and every object
            // created after it are dropped, and numbering resumes at the saved size so object n
            // stays at index n-1.
            if ( (pageDirty == false) && (lastPageRef != null) )
            {
                objectList.setSize( savedPageCount );
                currentPageObj = lastPageRef;
                objectCounter = savedPageCount;
                pageRoot.truncateElements( 1 );
                return 0;
            }
        }
        clearAllFlags();

        // Otherwise each absent page part is recreated. Outside a full rebuild the mask records it
        // with 16 for the page, 32 resources, 64 content and 128 annotations, e.g. an absent page
        // and content add 80.
        if (alternative || currentPageObj == null)
        {
            if(!alternative)
            {
                groupOffset += 16;
            }
            currentPageObj = createObject( 3, pageRoot, false, 4 );
            pageRoot.addChild( (Object) currentPageObj );

            // A new page needs new resource lists, so the old ones are cleared here and recreated
            // below.
            borderStateTop = null;
            fontContext = null;
            fontObj = null;
        }
        if (alternative || (currentObj == null))
        {
            if(!alternative)
            {
                groupOffset += 32;
            }

            currentObj = createObject( 6, currentPageObj, false, 0 );
        }

        if(alternative || (contentObj == null))
        {
            if(!alternative)
            {
                groupOffset += 64;
            }

            contentObj = createObject( 5, currentPageObj, true, 1 );
        }

        if ( alternative || (annotationObjects == null))
        {
            if(!alternative)
            {
                groupOffset += 128;
            }
            annotationObjects = createObject( 10, currentPageObj, false, 0 );
        }

        currentPageObj.setValue( 0, new Integer( documentVersion ) );
        currentPageObj.setValue( 1, contentObj );
        currentPageObj.setValue( 2, annotationObjects );
        currentPageObj.setValue( 3, Boolean.FALSE );

        if (fontObj == null)
        {
            fontObj = createObject( 7, currentObj, false, 0 );
        }
        if (fontContext == null)
        {
            fontContext = createObject( 8, currentObj, true, 0 );
        }
        if (borderStateTop == null)
        {
            borderStateTop = createObject( 9, currentObj, true, 0 );
            outlineMark = 0;
        }

        lastObjectNumber = -1;

        lastStrokeId = -1;
        lastLineId = -1;
        lastLinkId = -1;

        // Writes the rebuilt page like any other.
        renderPageContent();
        return groupOffset;
    }

    /**
     * Passes the text together with a rectangle derived from the given width and height.
     * @param bs the text
     * @param width the page width
     * @param height the page height
     */
    private void emitText( byte[] bs, int width, int height )
    {
        // Places the text rectangle in page points: a quarter in from the left, an eighth down
        // from the top, three quarters wide and half the page tall; for a 595 by 842 page that is
        // x 148 to 594 and y 737 down to 316.
        int x = width / 4;
        int y = flipY( height / 8 );
        // The five-argument addOutlineEntry writes its last four arguments as the /Rect corners.
        addOutlineEntry( bs, x, y, x + width * 3 / 4, y - height / 2 );
    }

    /**
     * Child count of the canvas when the last section ended.
     */
    private int contentMark;

    private String currentPageName;

    /**
     * Element flushed and dropped by hasNoRows, kept apart from currentElement2.
     */
    transient PDFElement currentElement;

    /**
     * Outer border edges computed by drawBorders, including the outer line of a double border.
     */
    private int borderLeft;

    private int borderTop;

    private int borderRight;

    private int borderBottom;

    /**
     * Shadow edges computed by drawBorders in page twips: left plus 60, right plus 30, top minus
     * 60, and bottom minus 30 and half the width.
     */
    private int[] borderMarks = new int[4];

    /**
     * Converts a twip rectangle to points, mirrors y and adds a text annotation with that /Rect;
     * e.g. x 1440 and width 2000 give 72 to 172.
     */
    private void drawRectangle(byte[] buffer, int x, int y, int w, int h) {
        x /= 20;
        y = flipY(y / 20);
        w /= 20;
        h /= 20;
        addOutlineEntry(buffer, x, y, x + w, y - h);
    }

    /**
     * Forgets the font and its size as well as every color and style cache, so the next operators
     * are written in full.
     */
    private void clearAllFlags() {
        currentFont = null;
        colorIndex = -1;
        currentMetrics = null;
        lastFontSize = -1;
        writeSummaries();
    }

    /**
     * Forgets only the color and line caches; the selected font stays.
     */
    final void writeSummaries() {
        clipDepth2 = -1;
        lastColorId = -1;
        lastBorderStyle = -1;
        lastLineStyle = -1;
        lastImageId = -1;
        lastObjectNumber = -1;
        lastPageNumber = -1;
    }

    /**
     * Stores the marks of a finished section, list sizes and copies of the caches, so enterSection
     * and getSubreportArea can undo the next section's output.
     */
    private void needsReexecute() {
        // Flushes first so the marks include the element that was open.
        hasNoRows();
        contentStartOffset = contentObj.children.size();
        contentMark = canvas.children == null ? 0 : canvas.children.size();
        previousPageData = currentPageData;
        savedFont = currentFont;
        rowCount = colorIndex;
        savedMetrics = currentMetrics;
        savedFontSize = lastFontSize;
        // Style caches are stored crosswise: lastStrokeId keeps lastBorderStyle, lastLineId keeps
        // lastLineStyle and lastLinkId keeps lastImageId, and getSubreportArea copies them back
        // the same way.
        lastStrokeId = lastBorderStyle;
        lastLineId = lastLineStyle;
        lastLinkId = lastImageId;
        if (borderStateTop != null && borderStateTop.children != null) {
            outlineMark = borderStateTop.children.size();
        }
        if (annotationObjects != null && annotationObjects.children != null) {
            annotationMark = annotationObjects.children.size();
        } else {
            annotationMark = 0;
        }
        annotationObjectMark = annotationMark;
        if (annotsObj != null && annotsObj.children != null) {
            clipDepth = annotsObj.children.size();
        } else {
            clipDepth = 0;
        }
        if (actionObj != null && actionObj.children != null) {
            actionMark = actionObj.children.size();
        } else {
            actionMark = 0;
        }
        actionIndex = (getActionObject() != null) ? getActionObject().finishStream() : (0);
        // Enables the rollback in enterSection.
        colorSet = true;
    }

    /**
     * The save point field names do not match what they hold:
     * fontSizeMark takes lastObjectNumber, linkX takes lastBorderStyle, lineStyle takes
     * lastLineStyle and lineWidth takes lastImageId. canvas, contentObj, borderStateTop and
     * annotationObjects must be non-null here. annotsObj and actionObj may be null and then count
     * as 0.
     */
    private void saveState(RendererPDFSavePoint save_point) {
        // Flushes the open element so the saved list sizes include it.
        hasNoRows();

        if (save_point == null) {
            throw new RuntimeException("saveState: save_point=null");
        }
        save_point.contentOffset = (contentObj.children != null) ? (contentObj.children.size())
            : (0);
        save_point.contentCount = (canvas.children != null) ? (canvas.children.size())
            : (0);
        save_point.currentPageData = currentPageData;
        save_point.font2 = currentFont;
        save_point.colorIndex = colorIndex;
        save_point.fontMetrics = currentMetrics;
        save_point.fontSize = lastFontSize;
        save_point.fontSizeMark = lastObjectNumber;
        save_point.linkX = lastBorderStyle;
        save_point.lineStyle = lastLineStyle;
        save_point.lineWidth = lastImageId;

        if (borderStateTop.children != null) {
            save_point.borderTopMark = borderStateTop.children.size();
        } else {
            save_point.borderTopMark = 0;
        }
        if (annotationObjects.children != null) {
            save_point.annotationCount = annotationObjects.children.size();
        } else {
            save_point.annotationCount = 0;
        }
        if (annotsObj != null) {
            if (annotsObj.children != null) {
                save_point.borderRightMark = annotsObj.children.size();
            } else {
                save_point.borderRightMark = 0;
            }
        } else {
            save_point.borderRightMark = 0;
        }
        if (actionObj != null) {
            if (actionObj.children != null) {
                save_point.actionCount = actionObj.children.size();
            } else {
                save_point.actionCount = 0;
            }
        } else {
            save_point.actionCount = 0;
        }
        save_point.actionIndex = (getActionObject() != null) ? (getActionObject().finishStream())
            : (0);
        save_point.graphicsState = graphicsState;
        // Stack depth comes from the root document when this is a subreport.
        save_point.flagsC = getStackDepth();
        save_point.savedGraphicsState = savedGraphicsState;
    }

    /**
     * Writes the pending element and forgets it; drawing paths call this to end their element.
     */
    private void hasNoRows() {
        if (currentElement == null) {
            return;
        }
        currentElement.flush();
        currentElement = null;
    }

    /**
     * Splits an RGB int into the three fill components between 0 and 1, e.g. 0xFF8000 gives 1.0,
     * about 0.502 and 0.0.
     */
    private void setFillColorValues(int color) {
        fillColorValues[2] = com.inet.report.util.ColorUtils.getBlue(color) / 255.0F;
        fillColorValues[1] = com.inet.report.util.ColorUtils.getGreen(color) / 255.0F;
        fillColorValues[0] = com.inet.report.util.ColorUtils.getRed(color) / 255.0F;
    }

    private void setFillRgb(int color) {
        fillRgb[2] = com.inet.report.util.ColorUtils.getBlue(color) / 255.0F;
        fillRgb[1] = com.inet.report.util.ColorUtils.getGreen(color) / 255.0F;
        fillRgb[0] = com.inet.report.util.ColorUtils.getRed(color) / 255.0F;
    }

    /**
     * Returns false when the same font, size and style are already selected and the style needs no
     * per-style flag, so no Tf is needed. Otherwise records the new font and size and returns
     * true; a null font is recorded too, after a warning.
     */
    private boolean changeFont(PdfFont f, int color, int style) {
        if (f != null) {
            if (f == currentFont && colorIndex == color && f.style == style
                && !f.charFlags[style]) {
                return false;
            }
        } else {
            ReportLog.logWarning("PDF font null");
        }
        currentFont = f;
        colorIndex = color;
        return true;
    }

    /**
     * Searches for a font that supports the encoding and style: first the preferred font, then
     * every other known font, where a style fallback also accepts a regular font flagged for the
     * requested style. The name hash is computed at most once and left in fontNameHash when
     * nothing fits.
     */
    private PdfFont findFont(String name, String encoding, int style, PdfFont preferredFont) {
        long name_hash = -1;
        int i, size;
        if (name == null) {
            name = "";
        }
        if (preferredFont != null) {
            if (preferredFont.supports(encoding, style)) {
                // A type 4 font or an empty name matches without comparing names.
                if (preferredFont.type == 4 || name.length() == 0) {
                    return preferredFont;
                } else if ((name_hash = PdfFont.nameHash(name, encoding)) == preferredFont.hash
                    && preferredFont.matchesName(name)) {
                    return preferredFont;
                }
            }
        }
        for (i = 0, size = fontList2.size(); i < size; i++) {
            PdfFont t2 = (PdfFont) fontList2.get(i);
            if (t2 != preferredFont && t2.supportsEncoding(encoding)) {
                if (t2.supportsStyle(style)) {
                    if (t2.type == 4 || name.length() == 0) {
                        return t2;
                    } else {
                        if (name_hash == -1) {
                            name_hash = PdfFont.nameHash(name, encoding);
                        }
                        if (name_hash == t2.hash && t2.matchesName(name)) {
                            return t2;
                        }
                    }
                }
                // Style fallback: for a styled request, a font that is neither type 1 nor type 3
                // and supports the regular style may serve when its charFlags entry for that style
                // is set.
                if (t2.type != 1
                    && t2.type != 3
                    && style > 0
                    && t2.supportsStyle(0)
                    && t2.charFlags[style]) {
                    return t2;
                }
            }
        }
        if (name_hash == -1) {
            name_hash = PdfFont.nameHash(name, encoding);
        }
        fontNameHash = name_hash;
        return null;
    }

    /**
     * Finds or creates the font, then registers it once in the page's font list.
     */
    final PdfFont getFont(String encoding, int style, String fixedName, PdfFont preferredFont) {
        // Keeps the two low style bits, so a style of 5 becomes 1.
        style &= 3;
        PdfFont font = findFont(fixedName, encoding, style, preferredFont);
        if (font == null) {
            // createObject with type 16 builds a PdfFont and adds it to fontList2.
            font = (PdfFont) createObject(16, null, false, 1);
            if (fontNameHash == -1) {
                fontNameHash = PdfFont.nameHash(fixedName, encoding);
            }
            font.initialize(encoding, style, fontNameHash);
            writeFontData(font);
        }
        if (fontContext.children == null) {
            fontContext.children = new com.inet.report.list.ObjectList();
        }
        // each font is registered only once
        if (fontContext.children.indexOf(font) == -1) {
            fontContext.children.add(font);
        }
        return font;
    }

    /**
     * Gives the font the resource name /F followed by the size of fontList2. The new font is
     * already in that list, so the first font is named /F1 and the next /F2.
     */
    private void writeFontData(PdfFont f) {
        if (f == null) {
            ReportLog.logWarning("err 13: f==null");
        } else {
            if (fontBuffer == null) {
                fontBuffer = new com.inet.report.util.ByteWriter();
            } else {
                fontBuffer.reset();
            }
            fontBuffer.write(fontHeader);
            fontBuffer.writeInt(fontList2.size());
            f.setBytes(0, fontBuffer.toByteArray());
        }
    }

    /**
     * Records a font that is not available for the PDF export.
     * 
     * @param fontName The name of the Font
     */
    final void loadDriverLibrary(String fontName) {
        // The map ignores duplicates, so each unavailable font is logged once.
        missingFonts.put(fontName, fontName);
    }

    /**
     * Logs every unavailable font after the document is written; nothing is logged when all were
     * found.
     */
    private void ensureDefaultFont() {
        if (missingFonts.size() == 0) {
            return;
        }
        ReportLog.logError("Following TTF fonts not available for PDF export, see \"Font Path\"");
        Iterator i = missingFonts.keySet().iterator();
        while (i.hasNext()) {
            ReportLog.logError("  - " + ((String) i.next()));
        }
        ReportLog.logError("");
    }

    /**
     * Writes a rectangle path through (x0,y0), (x1,y0), (x1,y1) and (x0,y1) and fills it with ' h
     * f'.
     */
    private static void writeBorderPath(com.inet.report.util.ByteWriter buffer2, int x0, int y0,
        int x1, int y1) {
        buffer2.writeNumber(x0);
        buffer2.write(' ');
        buffer2.writeNumber(y0);
        buffer2.write(lineOperator);
        buffer2.writeNumber(x1);
        buffer2.write(' ');
        buffer2.writeNumber(y0);
        buffer2.write(curveLineOp);
        buffer2.writeNumber(x1);
        buffer2.write(' ');
        buffer2.writeNumber(y1);
        buffer2.write(curveLineOp);
        buffer2.writeNumber(x0);
        buffer2.write(' ');
        buffer2.writeNumber(y1);
        buffer2.write(curveLineOp);
        buffer2.write(clipOperatorBytes);
    }

    /**
     * Draws the borders of an element and returns the extra space taken by the borders and the
     * drop shadow.
     */
    private int drawBorders(Element this_element, PDFElement texel, int clip_x, int clip_y,
        int clip_w, int clip_h, boolean draw) {
        // Extra space taken by borders and shadow, added up as the sides are drawn and returned.
        int imageClip = 0;
        int leftX = clip_x;
        int rightX = clip_x + clip_w;
        // Only y is mirrored into page coordinates; x is used as given.
        int topY = toPdfX(clip_y);
        int bottomY = topY - clip_h;
        // The border width is taken from the element's shadowOffset.
        int border_width = this_element.shadowOffset;
        // Derived sizes, e.g. for a width of 20: corner distance 2, offset from the clip edge 25,
        // and gap to the outer line of a double border 40.
        int border_corner_dist = border_width / 10;
        int border_x_offset = border_width / 2 + 15;
        int bxy = border_width * 2;
        int left_style = this_element.evalLeftLineStyle(this);
        int top_style = this_element.evalTopLineStyle(this);
        int right_style = this_element.evalRightLineStyle(this);
        int bottom_style = this_element.evalBottomLineStyle(this);
        int backColor = this_element.evaluateBackColor(this);
        int transparency = com.inet.report.util.ColorUtils.getTransparency(backColor);
        borderLeft = leftX;
        int initialLeftX = leftX;
        borderRight = rightX;
        int initialRightX = rightX;
        int imageLeftX = leftX;
        int imageRightX = rightX;
        borderTop = topY;
        int initialTopY = topY;
        borderBottom = bottomY;
        int initialBottomY = bottomY;
        int imageTopY = topY;
        int imageBottomY = bottomY;
        boolean drawshadow = this_element.evalDropShadow(this);
        // True when all four sides share one non-zero style, drawn as a single frame instead of
        // four lines.
        boolean is_one_line = left_style != 0 && top_style == left_style
            && right_style == left_style && bottom_style == left_style;
        // Each side moves outward by the offset; style 2 puts the outer line a further bxy out,
        // e.g. clip x 1000 and width 20 give 975 and an outer line at 935.
        if (left_style > 0) {
            leftX -= border_x_offset;
            if (left_style == 2) {
                borderLeft = leftX - bxy;
            } else {
                borderLeft = leftX;
            }
            initialLeftX = leftX - border_corner_dist;
            imageLeftX = borderLeft - border_corner_dist;
        }
        borderMarks[0] = borderLeft + 60;

        if (top_style > 0) {
            topY += border_x_offset;
            if (top_style == 2) {
                borderTop = topY + bxy;
            } else {
                borderTop = topY;
            }
            initialTopY = topY + border_corner_dist;
            imageTopY = borderTop + border_corner_dist;
        }
        borderMarks[2] = borderTop - 60;

        if (is_one_line) {
            // all four sides share one style: draw a single frame
            int frameStyle = left_style == 2 ? 1 : left_style;
            // With draw false, style 0 is passed so the frame only reserves space.
            if (!draw) {
                frameStyle = 0;
            }
            // Styles other than 1 draw the frame 10 twips wide.
            int frameWidth = left_style != 1 ? 10 : border_width;
            drawBorderFrame(leftX, topY, clip_w + 2 * border_x_offset, clip_h + 2
                * border_x_offset, texel.buffer, frameStyle, frameWidth, transparency);
            imageClip = border_x_offset + frameWidth;
            if (left_style == 2) {
                drawBorderFrame(borderLeft, borderTop, clip_w + 2 * border_x_offset + 2 * bxy,
                    clip_h + 2 * border_x_offset + 2 * bxy, texel.buffer, frameStyle, frameWidth, 0);
                imageClip += bxy + frameWidth;
            }
            // Without a shadow, or without drawing, the frame is all there is.
            if (!drawshadow || !draw) {
                return imageClip;
            }
        }

        if (right_style > 0) {
            rightX += border_x_offset;
            if (right_style == 2) {
                borderRight = rightX + bxy;
            } else {
                borderRight = rightX;
            }
            initialRightX = rightX + border_corner_dist;
            imageRightX = borderRight + border_corner_dist;
        }
        borderMarks[1] = borderRight + 30;

        if (bottom_style > 0) {
            bottomY -= border_x_offset;
            if (bottom_style == 2) {
                borderBottom = bottomY - bxy;
            } else {
                borderBottom = bottomY;
            }
            initialBottomY = bottomY - border_corner_dist + 7;
            imageBottomY = borderBottom - border_corner_dist + 7;
        }
        borderMarks[3] = borderBottom - 30 - border_width / 2;

        // The single-frame path adds 80 twips for the shadow and skips the per-side drawing.
        if (is_one_line) {
            imageClip += 80;
            return imageClip;
        }

        if (transparency != 0) {
            drawRectangle(texel.buffer, leftX, topY, rightX, bottomY);
        }
        // Sides are drawn top, right, bottom, left; style and width are rewritten only when they
        // differ from what applyBorderStyle last set.
        if (draw && top_style > 0) {
            applyBorderStyle(top_style, border_width, texel.buffer);
            writeImageStream(imageLeftX, borderTop, imageRightX, borderTop, texel.buffer);
            if (top_style == 2) {
                writeImageStream(initialLeftX, topY, initialRightX, topY, texel.buffer);
                writeImageStream(imageLeftX, borderTop, imageRightX, borderTop, texel.buffer);
            } else {
                writeImageStream(imageLeftX, topY, imageRightX, topY, texel.buffer);
            }
        }
        if (draw && right_style > 0) {
            if (right_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(right_style, border_width, texel.buffer);
            }
            if (right_style == 2) {
                writeImageStream(rightX, initialTopY, rightX, initialBottomY, texel.buffer);
                writeImageStream(borderRight, imageTopY, borderRight, imageBottomY,
                    texel.buffer);
            } else {
                writeImageStream(rightX, imageTopY, rightX, imageBottomY, texel.buffer);
            }
        }
        if (draw && bottom_style > 0) {
            imageClip += border_width;
            if (bottom_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(bottom_style, border_width, texel.buffer);
            }
            if (bottom_style == 2) {
                writeImageStream(initialRightX, bottomY, initialLeftX, bottomY, texel.buffer);
                writeImageStream(imageRightX, borderBottom, imageLeftX, borderBottom,
                    texel.buffer);
            } else {
                writeImageStream(imageRightX, bottomY, imageLeftX, bottomY, texel.buffer);
            }
        }
        if (draw && left_style > 0) {
            if (left_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(left_style, border_width, texel.buffer);
            }
            if (left_style == 2) {
                writeImageStream(leftX, initialBottomY, leftX, initialTopY, texel.buffer);
                writeImageStream(borderLeft, imageBottomY, borderLeft, imageTopY, texel.buffer);
            } else {
                writeImageStream(leftX, imageBottomY, leftX, imageTopY, texel.buffer);
            }
        }
        // A drawn shadow adds 80 twips.
        if (draw && this_element.evalDropShadow(this)) {
            imageClip += 80;
        }
        return imageClip;
    }

    /**
     * Tells whether the code point lies in one of the fixed character ranges listed below.
     * 
     * @param ch the character
     * @return true if the character is in one of the ranges
     */
    static boolean countSectionsBelowLevel(int ch) {
        // The conditions run in ascending order and the first one that holds decides, e.g. 0x41
        // gives true, 0x0153 true, 0x0155 false and 0x2122 true; above 0x2122 only 0x2212, 0xFFFC
        // and 0xFFFD are true.
        return ch < 256 ? true
            : ch < 0x0152 ? false
            : ch < 0x0154 ? true
            : ch < 0x0160 ? false
            : ch < 0x0162 ? true
            : ch < 0x0192 ? false
            : ch == 0x0192 ? true
            : ch < 0x02c6 ? false
            : ch == 0x02c6 ? true
            : ch < 0x02dc ? false
            : ch == 0x02dc ? true
            : ch < 0x2002 ? false
            : ch < 0x2004 ? true
            : ch < 0x2009 ? false
            : ch == 0x2009 ? true
            : ch < 0x2013 ? false
            : ch < 0x2015 ? true
            : ch < 0x2018 ? false
            : ch < 0x201b ? true
            : ch < 0x201c ? false
            : ch < 0x201f ? true
            : ch < 0x2021 ? false
            : ch < 0x2023 ? true
            : ch < 0x2026 ? false
            : ch == 0x2026 ? true
            : ch < 0x2030 ? false
            : ch == 0x2030 ? true
            : ch < 0x2039 ? false
            : ch < 0x203b ? true
            : ch < 0x2044 ? false
            : ch == 0x2044 ? true
            : ch < 0x20ac ? false
            : ch == 0x20ac ? true
            : ch < 0x2122 ? false
            : ch == 0x2122 ? true
            : ch == 0x2212 ? true
            : ch >= 0xfffc && ch <= 0xfffd ? true
            : false;
    }

    /**
     * Tells whether the code point lies in one of the fixed character ranges listed below; some
     * ranges are delegated to further checks.
     * 
     * @param ch the character
     * @return true if the character is in one of the ranges
     */
    static boolean writeGroupHeaders(int ch) {
        // The same ascending cascade, but some ranges defer to isStandardGlyph, isSymbolGlyph or
        // isNotPrivateUse and code 988 depends on compressionEnabled; e.g. 65 gives true, 126
        // false, 402 true and 400 false.
        return ch < 126 ? true
            : ch < 160 ? false
            : ch < 384 ? true
            : ch < 416 ? ch == 402
            : ch < 433 ? true
            : ch < 455 ? false
            : ch < 461 ? true
            : ch < 506 ? false
            : ch < 512 ? true
            : ch < 536 ? false
            : ch < 542 ? true
            : ch < 562 ? false
            : ch < 564 ? true
            : ch < 710 ? false
            : ch < 712 || ch == 713 ? true
            : ch < 728 ? false
            : ch < 734 ? true
            : ch == 894 ? true
            : ch < 900 || ch == 975 ? false
            : ch < 978 ? true
            : ch < 981 ? false
            : ch < 983 || ch == 986 ? true
            : compressionEnabled && ch == 988 ? true
            : ch < 989 || ch == 991 ? false
            : ch < 993 ? true
            : ch < 1008 ? false
            : ch == 1008 ? true
            : ch < 1025 ? false
            : ch < 1120 ? true
            : ch < 1122 ? false
            : ch < 1124 ? true
            : ch < 1122 ? false
            : ch < 1124 ? true
            : ch < 1138 ? false
            : ch < 1142 ? true
            : ch < 1168 ? false
            : ch < 1170 || ch == 1216 || ch == 1241 ? true
            : ch < 7808 ? false
            : ch < 7814 ? true
            : ch < 7840 ? false
            : ch < 7929 ? true
            : ch < 7936 ? false
            : ch < 8191 ? isStandardGlyph(ch)
            : ch == 8208 ? true
            : ch < 8210 ? false
            : ch < 8214 ? true
            : ch < 8216 || ch == 8219 || ch == 8223 ? false
            : ch < 8227 || ch == 8230 || ch == 8240 ? true
            : ch < 8249 ? false
            : ch < 8251 || ch == 8260 ? true
            : ch < 8304 ? false
            : ch == 8304 ? true
            : ch < 8308 ? false
            : ch < 8315 ? true
            : ch < 8317 ? false
            : ch < 8330 ? true
            : ch < 8333 ? false
            : ch < 8335 ? true
            : ch < 8353 ? false
            : ch == 8353 ? true
            : ch < 8355 ? false
            : ch < 8357 ? true
            : ch < 8359 ? false
            : ch == 8359 ? true
            : ch < 57344 ? isSymbolGlyph(ch)
            : ch < 57760 ? isNotPrivateUse(ch)
            : ch < 57856 ? false
            : ch < 57877 ? true
            : ch < 58112 ? false
            : ch < 58122 ? true
            : ch < 58128 ? false
            : ch < 58138 ? true
            : ch < 58144 ? false
            : ch < 58146 ? true
            : ch < 61421 ? false
            : ch < 61423 ? true
            : ch < 61425 ? false
            : ch < 61428 ? true
            : ch < 61429 ? false
            : ch < 61432 ? true
            : ch < 63016 ? false
            : ch < 63232 ? true
            : ch < 63328 ? false
            : ch < 63355 ? true
            : ch < 63393 ? false
            : ch < 63395 || ch == 63407 ? true
            : ch < 63412 ? false
            : ch == 63412 ? true
            : ch < 63416 ? false
            : ch == 63416 ? true
            : ch < 63423 ? false
            : ch == 63423 ? true
            : ch < 63456 ? false
            : ch < 63488 ? true
            : ch < 64261 ? false
            : ch == 64261 ? true
            : ch < 64256 ? false
            : ch < 64261 ? true
            : false;
    }

    transient PdfObject currentObject;

    private String filename;

    private static final byte[] paletteStreamStart;

    private static final byte[] pageLayoutPrefix;

    /**
     * Returns <code>true</code> if the glyph at the Unicode value is a standard glyph.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a standard glyph
     */
    private static boolean isStandardGlyph( int code )
    {
        // Splitting at 8117 keeps each switch small; any code that is not listed counts as a
        // standard glyph.
        if( code < 8117 )
        {
            switch( code )
            {
                case 7958:
                case 7959:
                case 7966:
                case 7967:
                case 8006:
                case 8007:
                case 8014:
                case 8015:
                case 8024:
                case 8026:
                case 8028:
                case 8030:
                case 8062:
                case 8063:
                    return false;
                default:
                    break;
            }
        }
        else
        {
            switch( code )
            {
                case 8117:
                case 8128:
                case 8133:
                case 8148:
                case 8149:
                case 8156:
                case 8175:
                case 8176:
                case 8177:
                case 8181:
                case 8189:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns <code>true</code> if the glyph at the Unicode value is a symbol.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a symbol glyph
     */
    private static boolean isSymbolGlyph( int code )
    {
        // Only the listed codes count; the split at 8729 divides the list into two switches.
        if( code < 8729 )
        {
            switch( code )
            {
                case 8467:
                case 8470:
                case 8482:
                case 8486:
                case 8494:
                case 8531:
                case 8532:
                case 8539:
                case 8540:
                case 8541:
                case 8542:
                case 8592:
                case 8594:
                case 8706:
                case 8710:
                case 8719:
                case 8721:
                case 8722:
                case 8725:
                    return true;
                default:
                    break;
            }
        }
        else
        {
            switch( code )
            {
                case 8729:
                case 8730:
                case 8734:
                case 8747:
                case 8776:
                case 8800:
                case 8804:
                case 8805:
                case 9632:
                case 9654:
                case 9655:
                case 9664:
                case 9665:
                case 9670:
                case 9673:
                case 9674:
                case 9744:
                case 9745:
                case 10003:
                case 10035:
                case 10036:
                case 10086:
                case 10087:
                case 10147:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns <code>false</code> for some values of the private use area.
     * 
     * @param code the Unicode value
     * @return <code>true</code> a standard glyph
     */
    private static boolean isNotPrivateUse( int code )
    {
        // Returns false only for the listed codes; every other code is accepted.
        switch( code )
        {
            case 57538:
            case 57539:
            case 57551:
            case 57557:
            case 57559:
            case 57560:
            case 57602:
            case 57609:
            case 57610:
            case 57611:
            case 57612:
            case 57613:
            case 57614:
            case 57615:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks whether the Unicode value belongs to the supported glyph set.
     * 
     * @param code the Unicode value
     * @return <code>true</code> if the Unicode value is in the glyph set
     */
    static boolean writeGroupFooters( int code )
    {
        // Checked by range, e.g. 40 gives true, 34 false, 65 false, 91 true, 123 true and 169
        // true.
        if( code <= 247 )
        {
            if( code < 63 )
            {
                switch( code )
                {
                    case 34:
                    case 36:
                    case 39:
                        return false;

                    default:
                        return true;
                }
            }
            if( code <= 'z' )
            {
                switch( code )
                {
                    case '[':
                    case ']':
                    case '_':
                        return true;

                    default:
                        return false;
                }
            }
            if( code <= 126 )
            {
                return true;
            }
            switch( code )
            {
                case 169: // '©'
                case 172: // '¬'
                case 174: // '®'
                case 176: // '°'
                case 177: // '±'
                case 215: // '×'
                case 247: // '÷'
                    return true;

                default:
                    return false;
            }
        }
        // From 248 to 8591: nothing up to 912, most codes from 913 to 982 except the listed ones,
        // and beyond that only the listed codes.
        if( code < 8592 )
        {
            if( code <= 912 )
            {
                return false;
            }
            if( code <= 982 )
            {
                switch( code )
                {
                    case 930:
                    case 938:
                    case 939:
                    case 940:
                    case 941:
                    case 942:
                    case 943:
                    case 944:
                    case 970:
                    case 971:
                    case 972:
                    case 973:
                    case 974:
                    case 975:
                    case 976:
                    case 977:
                    case 979:
                    case 980:
                        return false;

                    default:
                        return true;
                }
            }
            switch( code )
            {
                case 8211:
                case 8212:
                case 8213:
                case 8230:
                case 8242:
                case 8243:
                case 8260:
                case 8402:
                case 8482:
                case 8501:
                    return true;

                default:
                    return false;
            }
        }
        // From 8592 to 8839 several small ranges decide, e.g. 8594 gives true, 8600 false and 8658
        // true.
        if( code <= 8839 )
        {
            if( code <= 8596 )
            {
                return true;
            }
            if( code < 8656 )
            {
                return false;
            }
            if( code <= 8660 )
            {
                return true;
            }
            if( code < 8704 )
            {
                return false;
            }
            if( code <= 8713 )
            {
                switch( code )
                {
                    case 8705:
                    case 8708:
                        return false;

                    default:
                        return true;
                }
            }
            if( code < 8743 )
            {
                switch( code )
                {
                    case 8717:
                    case 8719:
                    case 8721:
                    case 8722:
                    case 8729:
                    case 8730:
                    case 8733:
                    case 8734:
                    case 8736:
                        return true;

                    default:
                        return false;
                }
            }
            if( code <= 8747 )
            {
                return true;
            }
            if( code < 8834 )
            {
                switch( code )
                {
                    case 8756:
                    case 8773:
                    case 8776:
                    case 8800:
                    case 8801:
                    case 8805:
                    case 8828:
                        return true;

                    default:
                        return false;
                }
            }
            if( code == 8837 )
            {
                return false;
            }
            return true;
        }
        // Above 8839 only the listed codes below 9830 are accepted.
        if( code < 9830 )
        {
            switch( code )
            {
                case 8853:
                case 8855:
                case 8869:
                case 8901:
                case 9001:
                case 9002:
                case 9472:
                case 9670:
                case 9674:
                case 9824:
                case 9827:
                case 9829:
                    return true;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Check if the element is available and has content.
     * 
     * @param elem the PDF element
     * @return true if the element has content
     */
    private static boolean isPresent( PDFElement elem )
    {
        if( elem == null )
        {
            return false;
        }
        return elem.hasContent();
    }

    /**
     * Writes an identity transformation matrix to the stream.
     * 
     * @param elem the PDF stream
     */
    private void writePageLayout( ByteWriter elem )
    {
        // Writes the identity text matrix '1 0 0 1 0 0 Tm' after the prefix, then resets lastX and
        // lastY, because Tm also resets the point that later Td moves start from.
        elem.write( pageLayoutPrefix );
        elem.writeInt( 1 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 1 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( ' ' );
        elem.writeInt( 0 );
        elem.write( closedPathOp );
        prepareAndFetchData2();
    }

    /**
     * Render a database picture.
     * 
     * @param picture the database picture
     * @return the position (bottom) after the picture or 0 if there is no data
     */
    final int renderDatabasePicture( DatabasePicture picture )
    {
        final Object value;
        try
        {
            // A field that cannot be resolved or is null draws nothing and returns 0.
            value = resolveValue( false, picture.dataField );
        }
        catch( ReportException ex )
        {
            return 0;
        }
        if( value == null )
        {
            return 0;
        }
        Image image = null;
        if( value instanceof byte[] )
        {
            // Only byte arrays are decoded; the target size is twips divided by 15, e.g. 1500
            // twips give 100 pixels.
            EncodedImage decoder = ImageDecoders.createDecoder( (byte[])value, 0, ((byte[])value).length );
            if( decoder == null )
            {
                return 0;
            }
            image = decoder.getScaledImage( picture.width / 15, picture.height / 15 );
        }
        // Data that cannot be decoded is replaced by a text box with the message, so the area
        // still shows something.
        if( image == null )
        {
            String message = getEngine().getMsg( "UnknownBlobData" );
            image = ImageDecoders.createTextBox( message, picture.width / 15, picture.height / 15 );
            ReportViewerSupport.logWarning( message );
        }
        return drawImageElement( image, picture, false );
    }

    /**
     * Render an image or a database picture to the PDF document.
     * 
     * @param image the image
     * @param pict the element model
     * @param isPicture false: it is a database picture; true: it comes from Picture
     * @return the bottom position of the element
     */
    private int drawImageElement( Image image, AbstractPictureElement pict, boolean isPicture )
    {
        // The picture is cropped, fitted into its element rectangle and clipped; the border is
        // drawn before the image so the image lies on top.
        Image cutImage = ReportViewerSupport.cropPicture( image, pict );
        Rectangle viewRect = new Rectangle( pict.xPosition, pict.yPosition, pict.width, pict.height );
        Rectangle cropRect = computePictureBounds( pict, cutImage, viewRect );
        // Clamps the crop rectangle into the element: the origin moves inward and the size
        // shrinks, e.g. crop x 100 in a view starting at 200 gives x 200.
        cropRect.setBounds( Math.max( cropRect.x, viewRect.x ), Math.max( cropRect.y, viewRect.y ), Math.min( cropRect.width, viewRect.width ), Math
                .min( cropRect.height, viewRect.height ) );
        Image clipImage = clipImage( cutImage, viewRect, cropRect );
        writeElementBorder( viewRect.x, viewRect.y, viewRect.width, viewRect.height, pict, null );

        final int ret = viewRect.y + viewRect.height;

        // Images smaller than 15 twips in either direction are not drawn; the border and link
        // still are.
        if( viewRect.width >= 15 && viewRect.height >= 15 )
        {
            int scalingOption = pict.getScalingOption();
            if( scalingOption != 0 && scalingOption != 6 )
            {
                double factorW = pict.getWidthScalingFactor();
                double factorH = pict.getHeightScalingFactor();
                // Target size in pixels after scaling, e.g. a view 3000 twips wide at factor 2
                // gives 100 pixels.
                int desialdPictureWidth = (int)(viewRect.width / factorW / 15.0);
                int desialdPictureHeight = (int)(viewRect.height / factorH / 15.0);
                int horizontalAlign = pict.getHorizontalAlignment( this );
                int verticalAlign = pict.getVerticalAlignment( this );
                clipImage = ReportViewerSupport.cropImageToViewport( clipImage, desialdPictureWidth, desialdPictureHeight, horizontalAlign, verticalAlign );
            }
            int xPos = cropRect.x + offsetX + marginLeft + pageOffsetX;
            // toPdfX takes the picture's bottom edge, because the image is placed from its lower
            // left corner in page space.
            int yPos = toPdfX( cropRect.y + cropRect.height + offsetY + marginTop + pageOffsetY );
            if( clipImage != null )
            {
                writeImage( clipImage, xPos, yPos, cropRect.width, cropRect.height, null, isPicture );
            }
        }
        String annotation = pict.getAnnotation( this );
        // A non-empty annotation becomes a URI link over the whole picture.
        if( annotation != null && annotation.length() > 0 )
        {
            int xPos = pict.xPosition + marginLeft + offsetX + pageOffsetX;
            int yPos = toPdfX( pict.yPosition + marginTop + offsetY + pageOffsetY + pict.height );
            addNamedAnnotation( xPos, yPos, xPos + pict.width, yPos + pict.height, annotation );
        }
        return ret;
    }

    /**
     * Writes the image as pdf data stream and draws it to the page. Do not change the color model.
     * 
     * @param image image to drawn
     * @param x left hand x cord
     * @param y bottom y cord
     * @param width the width on the page
     * @param height the height on the page
     * @param observer image observer, if null the default observer is used
     * @param isPicture true: the image object is cached for reuse
     */
    private void writeImage( Image image, int x, int y, int width, int height, ImageObserver observer, boolean isPicture )
    {
        if( observer == null )
        {
            observer = defaultObserver;
        }

        int imageWidth = image.getWidth( observer );
        int imageHeight = image.getHeight( observer );
        PdfObject imageto = null;
        // Only pictures use the cache, keyed by the Image instance.
        if( isPicture )
        {
            imageto = (PdfObject)imageCache.get( image );
        }

        byte[] buffer;
        if( imageto == null )
        {
            int[] pixels = null;
            byte[] pixelBytes = null, maskBytes = null;
            ColorModel colorModel = null;
            Object pixelData = null;
            // Images that are not BufferedImage are read through PixelGrabber.
            if( !(image instanceof BufferedImage) )
            {
                PixelGrabber pg = new PixelGrabber( image, 0, 0, imageWidth, imageHeight, false );

                try
                {
                    pg.grabPixels();
                }
                catch( InterruptedException ex )
                {
                    getEngine().setErrorMsg( ex.getMessage() );
                    ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
                    return;
                }
                // An aborted grab is only logged; the pixels read so far are used.
                if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
                {
                    ReportViewerSupport.logWarning( "image fetch aborted or errored" );
                }

                colorModel = pg.getColorModel();
                boolean hasMask = colorModel.hasAlpha() && colorModel.getTransparency() != Transparency.OPAQUE;
                // A transparent indexed image is grabbed again with forced RGB, so its pixels
                // arrive as ARGB ints and take the RGB path below.
                if( colorModel instanceof IndexColorModel && hasMask )
                {
                    pg = new PixelGrabber( image, 0, 0, imageWidth, imageHeight, true );
                    try
                    {
                        pg.grabPixels();
                    }
                    catch( InterruptedException ex )
                    {
                        getEngine().setErrorMsg( ex.getMessage() );
                        ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
                        return;
                    }
                    if( (pg.getStatus() & ImageObserver.ABORT) != 0 )
                    {
                        ReportViewerSupport.logWarning( "image fetch aborted or errored" );
                    }
                    colorModel = pg.getColorModel();
                }
                pixelData = pg.getPixels();
            }
            else
            {
                // use the image pixels directly
                BufferedImage bi = (BufferedImage)image;
                colorModel = bi.getColorModel();
                // Int and indexed rasters are used as is; other rasters are read as default RGB.
                DataBuffer db = bi.getRaster().getDataBuffer();
                if( db instanceof DataBufferInt )
                {
                    pixelData = ((DataBufferInt)db).getData();
                }
                else if( colorModel instanceof IndexColorModel )
                {
                    // An indexed BufferedImage is expected to hold one byte per pixel.
                    pixelData = ((DataBufferByte)db).getData();
                }
                else
                {
                    pixelData = bi.getRGB( 0, 0, imageWidth, imageHeight, null, 0, imageWidth );
                    colorModel = ColorModel.getRGBdefault();
                }

            }

            int indexedPaletteColor = 0;
            int dataLength;
            if( colorModel instanceof IndexColorModel )
            {
                IndexColorModel indexedModel = (IndexColorModel)colorModel;
                // Indexed data is one palette index per pixel, e.g. 10 by 10 pixels give 100
                // bytes.
                dataLength = imageWidth * imageHeight;
                if( !(pixelData instanceof byte[]) )
                {
                    ReportViewerSupport.logWarning( "RendererPDF WriteImage error in return value pg.getPixels(): " + pixelData.getClass() + "; color number=" + ((IndexColorModel)colorModel).getMapSize() );
                }
                pixelBytes = (byte[])pixelData;
                if( pixelBytes.length != dataLength )
                {
                    ReportViewerSupport.logWarning( "PDF export : WriteImage Error:pixelBytes.length = " + pixelBytes.length + " : " + imageWidth * imageHeight );
                }
                // The palette becomes its own object whose number goes into the /Indexed color
                // space.
                indexedPaletteColor = writeColorPalette( indexedModel );
                if( indexedModel.hasAlpha() && indexedModel.getTransparency() == Transparency.TRANSLUCENT )
                {
                    ReportViewerSupport.logError( "PDF Export: transparency for index color model not supported" );
                }
            }
            else
            {
                if( !(pixelData instanceof int[]) )
                {
                    ReportViewerSupport.logWarning( "PDF export error: array not found " + pixelData.getClass() + "; bpp=" + colorModel.getPixelSize() );
                }
                pixels = (int[])pixelData;
                if( pixels.length != imageWidth * imageHeight )
                {
                    ReportViewerSupport.logWarning( "PDF export error: invalid image length" );
                }
                // Transform packed int RGB pixels to bytes with the color components
                dataLength = 3 * imageWidth * imageHeight;
                // Three bytes per pixel, e.g. 10 by 10 pixels give 300 bytes, plus a separate
                // 100-byte mask when any pixel is not fully opaque.
                pixelBytes = new byte[dataLength];
                // splitRgbAndAlpha fills pixelBytes and returns a mask only when some alpha is
                // below 255.
                maskBytes = splitRgbAndAlpha( imageWidth, imageHeight, pixels, colorModel, pixelBytes );
                if( maskBytes != null )
                {
                    // for transparent background the PDF need a separate mask
                    sortAndGroup( true );
                }
            }

            // Create PDF image from given data
            imageto = createImageObject( imageWidth, imageHeight, colorModel, indexedPaletteColor, pixelBytes, dataLength, maskBytes, false );
            buffer = (byte[])imageto.getValue( 0 );
            if( isPicture )
            {
                // Value 2 keeps the Image instance together with its object.
                imageCache.put( image, imageto );
                imageto.setValue( 2, image );
            }
        }
        else
        {
            // reuse PdfObject entry
            buffer = (byte[])imageto.getValue( 0 );
            // Value 1 counts uses; a reused image adds one.
            int nref = ((Integer)imageto.getValue( 1 )).intValue() + 1;
            imageto.setValue( 1, new Integer( nref ) );
        }
        // register the image object
        borderStateTop.addUniqueElement( (Object)imageto );
        // write the reference to the data into a graphics stream
        writeImageStream( x, y, width, height, buffer );
    }

    /**
     * Creates a PDF image Object to the PDF file.
     * <p>
     * The internal Buffer is modified.
     * </p>
     * 
     * @param imageWidth width of img
     * @param imageHeight height of img
     * @param model the color model
     * @param paletteColorId the object number of the color palette
     * @param data data of img
     * @param dataLength length to use of data
     * @param mask an optional 8bit mask
     * @param isMask true: this is a 8Bit mask image
     * @return the PDF object
     */
    private PdfObject createImageObject( int imageWidth, int imageHeight, ColorModel model, int paletteColorId, byte[] data, int dataLength, byte[] mask, boolean isMask )
    {
        // Image dictionary
        PdfObject ret = createObject( 6, null, false, 3 );
        // Dictionary: width, height, 8 bits per component, then the color space.
        ByteWriter wbuffer = ret.buffer;
        wbuffer.write( imageObjectStart );
        wbuffer.writeInt( imageWidth );
        wbuffer.write( heightKey );
        wbuffer.writeInt( imageHeight );
        wbuffer.write( bitsAndColorSpaceKey );
        // A mask is a gray image; an indexed image names its palette object with the highest
        // index, e.g. 256 colors give 255.
        if( isMask )
        {
            wbuffer.write( deviceGrayKey );
        }
        else if( model instanceof IndexColorModel )
        {
            // Use Indexed color space
            wbuffer.write( indexedColorKey );
            wbuffer.write( ' ' );
            wbuffer.writeInt( ((IndexColorModel)model).getMapSize() - 1 );
            wbuffer.write( ' ' );
            wbuffer.writeInt( paletteColorId );
            wbuffer.write( indexedPaletteSuffix );
            wbuffer.write( ']' );
        }
        else
        {
            // Not using Indexed color space
            wbuffer.write( deviceRgbKey );
        }
        // Add image mask
        if( mask != null && mask.length != 0 )
        {
            // Write mask image
            PdfObject smask = createImageObject( imageWidth, imageHeight, null, 0, mask, mask.length, null, true );
            // Add mask reference to data image
            wbuffer.write( ReportViewerSupport.stringToBytes( "/SMask " ) );
            // The mask was written as its own image object with isMask true, so it carries no
            // further mask, and is referenced here by /SMask.
            wbuffer.write( smask.refBytes );
        }

        // image stream
        if( encrypted )
        {
            int unusedObjNum = 0;
            // Encrypted streams go through writeStreamBytes, which compresses when enabled and
            // then encrypts with this object's number.
            writeStreamBytes( wbuffer, data, data.length, ret.objNum, 0, false );
        }
        else if( collectContent )
        {
            // add compressed image
            wbuffer.write( PdfObject.flateLengthKey );
            // With collectContent, the bytes in compressBuffer are written with their length and
            // the buffer is reset for the next image.
            emitText( data, data.length );
            wbuffer.writeInt( compressBuffer.size() );
            wbuffer.write( PdfObject.streamStart );
            compressBuffer.writeTo( wbuffer );
            // clear compress buffer for next image
            compressBuffer.reset();

            wbuffer.write( PdfObject.endStreamBytes );
        }
        else
        {
            // uncompressed stream
            wbuffer.write( clipNonZeroBytes );
            // The uncompressed length is dataLength, which for indexed images is one byte per
            // pixel.
            wbuffer.writeInt( dataLength );
            wbuffer.write( streamKeyword );
            wbuffer.write( data );
            wbuffer.write( streamEnd );
        }
        // Values: 0 the resource name /ImN used by Do, 1 the use count.
        ret.setValue( 0, ReportViewerSupport.stringToBytes( "/Im" + imageCounter++ ) );
        ret.setValue( 1, new Integer( 1 ) ); // first reference
        return ret;
    }

    /**
     * Creates a PDF image object and registers it. Optional the image is drawn into the given stream.
     * 
     * @param imageWidth width of img
     * @param imageHeight height of img
     * @param areaRect the transformation that is written last
     * @param mapRect an optional transformation that is written first
     * @param model is a color model or null for use a simple byte array
     * @param paletteColorId the object number of the color palette
     * @param data data of img
     * @param dataLength length to use of data
     * @param mask an optional 8bit mask
     * @param buffer the target buffer of the image
     * @param registerObject true: draw the image into the target buffer
     * @return the data buffer
     */
    final byte[] writeImageData( int imageWidth, int imageHeight, double[] areaRect, double[] mapRect, ColorModel model, int paletteColorId, byte[] data, int dataLength, byte[] mask, ByteWriter buffer, boolean registerObject )
    {
        // Creates and registers the image on the page, drawing it only when registerObject is
        // true; the name is returned either way.
        PdfObject imageObject = createImageObject( imageWidth, imageHeight, model, paletteColorId, data, dataLength, mask, false );

        byte[] buff = (byte[])imageObject.getValue( 0 );

        borderStateTop.addUniqueElement( (Object)imageObject );
        if( registerObject )
        {
            writeGraphicsStream( areaRect, mapRect, buff, buffer );
        }
        return buff;
    }

    /**
     * write a Graphics Block for an image from the cache, as a stream element.
     * 
     * @param x The starting x position.
     * @param y The starting y position.
     * @param width The width of the image.
     * @param height The height of the image.
     * @param buff The refs to the image.
     */
    private void writeImageStream( int x, int y, int width, int height, byte[] buff )
    {
        // Each image gets its own element of type 6; the previous element is finished first.
        if( currentElement2 != null )
        {
            currentElement2.finish();
        }
        currentElement2 = new PDFElement( 6, null );
        final ByteWriter buffer = currentElement2.buffer;
        // work with at least 1 high/wide
        if( width == 0 )
        {
            // A zero scale would make the cm matrix singular and nothing would show.
            width = 1;
        }
        if( height == 0 )
        {
            height = 1;
        }
        // Inside q, the matrix 'w 0. 0. h x y cm' stretches the unit image square to width by
        // height at x,y, followed by the image name and Do.
        writeSaveState( buffer );
        // scale to the size of the image
        buffer.writeScaled( width );
        buffer.write( ' ' );
        buffer.write( '0' );
        buffer.write( '.' );
        buffer.write( ' ' );
        buffer.write( '0' );
        buffer.write( '.' );
        buffer.write( ' ' );
        buffer.writeScaled( height );
        buffer.write( ' ' );
        buffer.writeScaled( x );
        buffer.write( ' ' );
        buffer.writeScaled( y );
        buffer.write( contentStreamStart );
        buffer.write( buff );
        buffer.write( contentStreamEnd );

        closeGraphicsState( buffer );
        // Ends the element so the next drawing starts a new one.
        hasNoRows();
    }

    /**
     * Write a PDF image data stream.
     * <p>
     * The stream is written to the parameter buffer.
     * </p>
     * 
     * @param areaRect the transformation that is written last
     * @param mapRect an optional transformation that is written first
     * @param buff the PDF image object data stream
     * @param buffer the PDF stream to write
     */
    private void writeGraphicsStream( double[] areaRect, double[] mapRect, byte[] buff, ByteWriter buffer )
    {
        // Wraps the given buffer's bytes in a new image element; the optional map transform is
        // applied first, then the area transform.
        currentElement2 = new PDFElement( 6, false, buffer, false );
        buffer = currentElement2.buffer;
        writeSaveState( buffer );
        if( mapRect != null )
        {
            writeTransform( buffer, mapRect, false );
        }
        writeTransform( buffer, areaRect, false );
        buffer.write( buff );
        buffer.write( contentStreamEnd );
        closeGraphicsState( buffer );
        hasNoRows();
    }

    /**
     * Write the palette color model to PDF.
     * 
     * @param model the palette color model
     * @return the object number for the palette color
     */
    private int writeColorPalette( IndexColorModel model )
    {
        // Builds the palette as red, green, blue bytes per entry, e.g. 256 entries give 768 bytes.
        int mapsize = model.getMapSize();
        byte[] buffer = new byte[3 * mapsize];
        for( int ii = 0; ii < mapsize; ii++ )
        {
            buffer[3 * ii] = (byte)model.getRed( ii );
            buffer[3 * ii + 1] = (byte)model.getGreen( ii );
            buffer[3 * ii + 2] = (byte)model.getBlue( ii );
        }
        PdfObject ret = createObject( 14, null, false, 0 );
        ByteWriter wbuffer = ret.buffer;
        wbuffer.write( paletteStreamStart );
        wbuffer.writeInt( mapsize * 3 );
        // Encrypted palettes go through writeStreamBytes; unencrypted ones are written
        // uncompressed.
        if( encrypted )
        {
            writeStreamBytes( wbuffer, buffer, buffer.length, ret.objNum, 0, false );
            wbuffer.write( streamEnd );
        }
        else
        {
            // write stream to PDF
            wbuffer.write( streamKeyword );
            wbuffer.write( buffer );
            wbuffer.write( streamEnd );
        }
        // The object number is what the image's /Indexed entry references.
        return ret.objNum;
    }

    /**
     * Render an image.
     * 
     * @param pict the picture element
     * @return the position (bottom) after the image
     */
    final int renderPicture( Picture pict )
    {
        // A picture that cannot be loaded still returns its bottom edge, so layout continues.
        Image image = ReportViewerSupport.loadPictureImage( pict, this );
        if( image != null )
        {
            return drawImageElement( image, pict, true );
        }
        return pict.yPosition + pict.height;
    }

    /**
     * Render a Chart.
     * 
     * @param chart the Chart
     * @return the position (bottom) after the chart
     */
    final int renderChart( Chart chart )
    {
        try
        {
            // Ends the current element and starts a graphics element before the chart draws
            // through Graphics2D.
            flushGraphicsStream( clearGroupElements( 7 ) );
            writeElementBorder( chart.xPosition, chart.yPosition, chart.width, chart.height, chart, borderClip );
            Object pp = getTarget();
            if( chart instanceof ChartExtended )
            {
                ((ChartExtended)chart).draw( (Graphics2D)pp );
            }
            else
            {
                chart.draw( this, pp );
            }
            if( pp instanceof PdfGraphics2D )
            {
                ((PdfGraphics2D)pp).dispose();
            }
            // Closes every q the chart drawing left open.
            resetGraphicsStates();
        }
        catch( Throwable t )
        {
            // Errors are logged and the chart's bottom is returned anyway.
            getEngine().setErrorMsg( t.getMessage() );
            ReportViewerSupport.logWarning( getEngine().getErrorMsg() );
        }
        return chart.yPosition + chart.height;
    }

    /**
     * Draws a line element from ( x1, y1 ) to ( x2, y2 ) using the color and the line style of the element.
     * 
     * @param x1 The x-coordinate of the start point.
     * @param y1 The y-coordinate of the start point.
     * @param x2 The x-coordinate of the end point.
     * @param y2 The y-coordinate of the end point.
     * @param line the line element to draw
     * @return the bottomY position
     */
    final int drawLine( int x1, int y1, int x2, int y2, Line line )
    {
        // The height is the result when the line is not drawn.
        int result = Math.abs( y2 - y1 );
        int argb = line.getLineColor( this );
        int transparent = ColorUtils.getTransparency( argb );
        int lineStyle = line.getLineStyle();
        // Only a styled, visible line is drawn; width 0 means 10 twips.
        if( lineStyle != 0 && transparent != 0 )
        {
            int lineWidth = line.getLineWidth( this );
            if( lineWidth == 0 )
            {
                lineWidth = 10;
            }

            int xDelta = Math.abs( x2 - x1 );
            int yDelta = Math.abs( y2 - y1 );

            // move the line by half of its width
            if( xDelta < yDelta )
            { // vertical lines
                // Shifts the line by half its width so the stroke lies inside the element, e.g. x
                // 100 with width 20 becomes 110.
                x2 = x1 = Math.min( x1, x2 ) + lineWidth / 2;
            }
            else
            { // horizontal lines
                y2 = y1 = Math.min( y1, y2 ) + lineWidth / 2;
            }

            // Clamps the end points into the drawable area; the first case also subtracts the clip
            // margins.
            if( m_bLayer == 0 )
            {
                if( x1 + clipLeft > m_iMaxX - clipRight )
                {
                    x1 = m_iMaxX - clipLeft - clipRight;
                }
                if( x2 + clipLeft > m_iMaxX - clipRight )
                {
                    x2 = m_iMaxX - clipLeft - clipRight;
                }
                if( y1 + clipTop > maxY - clipBottom )
                {
                    y1 = maxY - clipTop - clipBottom;
                }
                if( y2 + clipTop > maxY - clipBottom )
                {
                    y2 = maxY - clipTop - clipBottom;
                }
            }
            else
            {
                if( x1 > m_iMaxX )
                {
                    x1 = m_iMaxX;
                }
                if( x2 > m_iMaxX )
                {
                    x2 = m_iMaxX;
                }
                if( y1 > maxY )
                {
                    y1 = maxY;
                }
                if( y2 > maxY )
                {
                    y2 = maxY;
                }
            }
            // Adds the page offset and left margin to x and the page offset to y.
            x1 = x1 + (pageOffsetX + marginLeft);
            x2 = x2 + (pageOffsetX + marginLeft);
            y1 = y1 + pageOffsetY;
            y2 = y2 + pageOffsetY;
            // Only RGB is kept; the transparency was taken out above.
            argb = argb & 0xffffff;
            int strokeColorIndex = 0;
            // True when a q was opened for alpha; the matching Q follows after the stroke.
            boolean groupColorChanged = writeColorState( transparent, argb, false, true );
            result = drawStrokeWithOffset( x1, y1, x2, y2, lineStyle, lineWidth, true );
            if( groupColorChanged )
            {
                closeGraphicsState( currentElement2.buffer );
                popStack();
            }
            // The result becomes the element's y plus the stroke height.
            result = line.yPosition + result;
        }
        return result;
    }

    /**
     * Use a line or a dash pattern to draw a line within the document top operator.
     * 
     * @param x1 the left position of the line to draw
     * @param y1 the bottom position of the line to draw
     * @param x2 the right position of the line to draw
     * @param y2 the top position of the line to draw
     * @param style the predefined line style to draw
     * @param width the line width
     * @param writeTransform true: add the x and y offsets to the coordinates
     * @return height to the top of the border or the next border
     */
    private int drawStrokeWithOffset( int x1, int y1, int x2, int y2, int style, int width, boolean writeTransform )
    {
        // writeTransform adds this renderer's offsets; text decorations pass false because their
        // coordinates already include them.
        if( writeTransform )
        {
            x1 += offsetX;
            x2 += offsetX;
            y1 += offsetY;
            y2 += offsetY;
        }
        return drawStroke( x1, y1, x2, y2, style, width );
    }

    /**
     * Use a line or a dash pattern to draw a line within the element operator.
     * 
     * @param x1 the left position of the line to draw
     * @param y1 the bottom position of the line to draw
     * @param x2 the right position of the line to draw
     * @param y2 the top position of the line to draw
     * @param style the predefined line style to draw
     * @param width the line width
     * @return height to the top of the border or the next border
     */
    private int drawStroke( int x1, int y1, int x2, int y2, int style, int width )
    {
        // Operators set aside in overflowBuffer go first, so the new element carries them ahead of
        // the stroke.
        if( cellBuffer.size() == 0 && overflowBuffer.size() != 0 )
        {
            // move the pending commands to the cell buffer
            overflowBuffer.writeTo( cellBuffer );
        }
        // The element takes over cellBuffer's bytes.
        currentElement2 = new PDFElement( 3, cellBuffer );
        // make document coordinates
        y1 = toPdfX( y1 );
        y2 = toPdfX( y2 );
        // Width 0 means 10 twips.
        if( width == 0 )
        {
            width = 10;
        }
        renderGroupFooters( style, width );
        ByteWriter buffer = currentElement2.buffer;

        if( style == 2 )
        {
            // double line: write the first line and move the coordinates for the second
            writeCurveSegment( x1, y1, x2, y2, buffer );
            // The second line of a double stroke lies two widths away, e.g. width 10 moves it 20
            // twips.
            if( x1 == x2 )
            {
                // vertical line
                x1 = x2 += 2 * width;
            }
            else
            {
                // horizontal line
                y1 = y2 -= 2 * width;
            }
        }
        writeCurveSegment( x1, y1, x2, y2, buffer );
        // return the height of the stroke
        return Math.abs( y2 - y1 );
    }

    /**
     * Writes a line segment from ( x1, z1 ) to ( x2, z2 ) to the stream.
     * 
     * @param x1 the x position of the start point
     * @param z1 the y position of the start point
     * @param x2 the x position of the end point
     * @param z2 the y position of the end point
     * @param dumpStream the stream to write
     */
    private static void writeCurveSegment( int x1, int z1, int x2, int z2, ByteWriter dumpStream )
    {
        // Writes 'x1 y1 m x2 y2 l S', one stroked segment.
        dumpStream.writeScaled( x1 );
        dumpStream.write( ' ' );
        dumpStream.writeScaled( z1 );
        dumpStream.write( ' ' );
        dumpStream.write( lineOperator );
        dumpStream.writeScaled( x2 );
        dumpStream.write( ' ' );
        dumpStream.writeScaled( z2 );
        dumpStream.write( rectClosePathOp );
    }

    /**
     * Writes the line style and the line width to the current stream element.
     * 
     * @param style the predefined line style
     * @param width the line width
     */
    private void renderGroupFooters( int style, int width )
    {
        // Applies the style to the current element's buffer, which must exist.
        applyLineStyle( style, width, currentElement2.buffer );
    }

    /**
     * Sets the given line style and line width (10 twips when lineWidth is 0) if they changed.
     * @param style the line style
     * @param lineWidth weight of the line in twips
     * @param os the stream
     */
    private void applyLineStyle( int style, int lineWidth, ByteWriter os ) {
        // Style 0 writes nothing and keeps the caches.
        if( style == 0 ) {
            return;
        }

        if( lineWidth == 0 ) {
            lineWidth = 10;
        }

        // Both caches are compared first; if neither style nor width changed, nothing is written.
        final boolean setWidth = lastImageId != lineWidth;
        final boolean setStyle = style != lastBorderStyle;
        if( setWidth == false && setStyle == false ) {
            return;
        }

        switch( style ) {

            // Style 1 is solid: the dash pattern is reset.
            case 1:
                if( setStyle ) {
                    os.write( dashPatternOp );
                }
                break;

            // Style 2 strokes solid lines too; the reset is skipped when the previous style 1
            // already set it.
            case 2: {
                if( setStyle ) {
                    if( lastBorderStyle != 1 ) {
                        os.write( dashPatternOp );
                    }
                }
                break;
            }

            // Dashed and dotted patterns are rewritten whenever style or width changes, because
            // their spacing grows with the width.
            case 3:
                writeDashedStyle( lineWidth, os );
                break;

            case 4:
                writeDottedStyle( lineWidth, os );
                break;

            // An unknown style leaves the caches untouched.
            default:
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "RendererPDF Unknown line style: " + style );
                }
                return;
        }  // end-switch

        lastBorderStyle = style;
        // Width is written in twips through writeTwips and cached.
        if( setWidth ) {
            os.writeTwips( lineWidth ); // set line width
            os.write( lineWidthOp );
            this.lastImageId  = lineWidth;
        }
    }

    /**
     * Draws the line or the box of the given element with its background, border and shadow.
     *
     * @param above the first x coordinate in twips
     * @param hModInt the first y coordinate in twips
     * @param top the second x coordinate in twips
     * @param skip the second y coordinate in twips
     * @param element the element to draw
     * @return the bottom of the element, or 0 for a line without style
     */
    final int drawElement( int above, int hModInt, int top, int skip, Element element ) {
        int radius = element.cornerRadiusY;
        int arc = element.cornerRadiusX;
        // Line width, 10 twips when not set.
        int shadow = element.evaluateLineWidth( this );
        if( shadow == 0 ) { //default value
            shadow = 10;
        } // end-if

        boolean horizontal = false;
        // Equal x or equal y means a line; it moves by half the width so the stroke lies inside,
        // e.g. x 100 with width 20 becomes 110.
        if( above == top || hModInt == skip ) { // line
            horizontal = true;
            if( above == top ) {
                top = above += shadow / 2;
            } else {
                skip = hModInt += shadow / 2;
            } // end-else
        } // end-if

        int style;
        if( element instanceof AbstractLineElement ) {
            style = ( (AbstractLineElement)element ).getLineStyle();
        } else {
            style = element.evaluateLineStyle( this );
            if( style == 0 ) {
                style = element.evaluateBorderStyle( this );
            }
        }
        // A line without a style draws nothing and returns 0.
        if( horizontal && ( style == 0 ) ) { // no border drawn
            return 0;
        }

        // Translates into page twips with offsets, base and column position.
        above += offsetX + baseX + columnOffset; // translate
        top += offsetX + baseX + columnOffset;
        hModInt += offsetY + baseY;
        skip += offsetY + baseY;

        final int foreColor = element.evaluateForeColor( this );
        final int foreTransparency = ColorUtils.getTransparency( foreColor );
        final int foreColorInt = foreColor & 0xffffff;
        final boolean drawBorder = style != 0 && foreTransparency != 0;
        final boolean drawShadow = element.hasDropShadow( this ) && foreTransparency != 0;
        boolean changedSave = false;
        if( drawBorder ) {
            // Stroke color for the border; a q is opened when alpha is below 255.
            changedSave = writeColorState( foreTransparency, foreColorInt, changedSave, true );
        }
        if( horizontal ) {
            return drawStroke( above, hModInt, top, skip, style, shadow );
        }

        // y is mirrored, then both pairs are swapped so above1 is the top and above the left edge.
        int above1 = toPdfX( hModInt ); // switch y into pdf
        int hModInt1 = toPdfX( skip );
        if( above1 < hModInt1 ) {
            int temp = above1; // swap
            above1 = hModInt1;
            hModInt1 = temp;
        } // end-if

        if( above > top ) {
            int temp = above; // swap
            above = top;
            top = temp;
        } // end-if

        final int backgroundColor = element.evaluateBackgroundColor( this );
        final int backTransparency = ColorUtils.getTransparency( backgroundColor );
        final int colorBackInt = backgroundColor & 0xffffff;
        final boolean drawBack = backTransparency != 0;

        // Nothing visible: only the bottom is returned.
        if( !drawBack && !drawBorder && !drawShadow ) {
            return element.yPosition + element.height;
        }
        if( drawBack ) {
            changedSave = writeColorState( backTransparency, colorBackInt, changedSave, false );
        }

        if( drawBorder ) {
            drawGroupFrames( style, shadow );
        }

        // Rounded corners are drawn by drawBorderShape.
        if( radius > 0 && arc > 0 ) { // rounded corners
            drawBorderShape( above, above1, top, hModInt1, radius, arc, style, shadow, backTransparency, colorBackInt, foreTransparency, foreColorInt, drawBack, drawBorder, drawShadow, changedSave );
            return element.yPosition + element.height;
        }

        int[] xPoints = borderWidths;
        int[] yPoints = borderRadii;

        // The border path is inset by half the width so the stroke stays inside the box.
        if( drawBorder ) {
            // refers to logical coordinates
            above1 -= shadow / 2;
            hModInt1 += shadow / 2;
            above += shadow / 2;
            top -= shadow / 2;
        }

        xPoints[0] = above;
        yPoints[0] = above1; // set initial point
        xPoints[1] = top;
        yPoints[1] = above1;
        xPoints[2] = top;
        yPoints[2] = hModInt1;
        xPoints[3] = above;
        yPoints[3] = hModInt1;
        boolean fillOuter = drawBack;
        // A double border fills only through the inner rectangle, drawn two widths inside the
        // outer one.
        if( style == 2 ) {
            fillOuter = false;
        }
        if( drawBack || drawBorder ) {
            drawPolygonPath( xPoints, yPoints, 4, true, style, shadow, fillOuter, drawBorder );
            if( style == 2 ) {
                xPoints[0] = xPoints[3] = above + 2 * shadow;
                yPoints[0] = yPoints[1] = above1 - 2 * shadow;
                xPoints[1] = xPoints[2] = top - 2 * shadow;
                yPoints[2] = yPoints[3] = hModInt1 + 2 * shadow;
                drawPolygonPath( xPoints, yPoints, 4, true, style, shadow, drawBack, drawBorder );
            }
        } // end-if

        // Shadow edges lie 60 twips right of the left edge and 30 past the right edge, 60 below
        // the top and 30 below the bottom, adjusted by the width.
        if( drawShadow ) { // draw shadow
            borderColors[0] = above + 60 - shadow / 2;
            borderColors[1] = top + 30 + shadow / 2 + shadow/8 - 3;
            borderColors[2] = above1 - 60 + shadow / 2;
            borderColors[3] = hModInt1 - 30 - shadow / 2 - shadow/10 + 6;
            changedSave = drawPolyline( foreTransparency, foreColorInt, changedSave, borderColors );
        }

        // Closes the q opened for any transparent color.
        if( changedSave ) { // restore stack
            writeRestoreState( currentElement2.buffer );
            popStack();
        }

        hasNoRows();
        return element.yPosition + element.height;
    }

    /**
     * Write the shadow lines.
     * @param foreTransparency the transparency of the foreground color
     * @param foreColorInt the rgb color int
     * @param changedSave if the save state has already been changed
     * @param borderColors2 the coordinates of the shadow
     * @return if the save state has been changed.
     */
    private boolean drawPolyline( final int foreTransparency, final int foreColorInt, boolean changedSave, final int[] borderColors2 ) {
        if( currentElement2 == null ) {
            this.currentElement2 = new PDFElement( 3, null );
        }

        ByteWriter os = this.currentElement2.buffer;
        // The shadow uses half the alpha, rounded, e.g. 255 gives 128.
        int foreTransparency2 = Math.round( foreTransparency * 0.5f );
        changedSave = writeColorState( foreTransparency2, foreColorInt, changedSave, true );
        changedSave = writeColorState( foreTransparency2, foreColorInt, changedSave, false );
        applyLineStyle( 1, 60, os );
        writeQuadPath( os , borderColors2 );
        return changedSave;
    }

    private static void writeQuadPath( ByteWriter os, int[] borderColors2 ) {
        // Draws an L from (left, bottom) to (right, bottom) to (right, top) and strokes it, i.e.
        // the bottom and right shadow edges.
        os.writeTwips( borderColors2[ 0 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 3 ] );
        os.write( lineOperator );
        os.writeTwips( borderColors2[ 1 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 3 ] );
        os.write( curveLineOp );
        os.writeTwips( borderColors2[ 1 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 2 ] );
        os.write( rectClosePathOp );
    }

    /**
     * Draws a filled rectangle with a solid border of 10 twips.
     * @param x1 the first x coordinate in twips
     * @param y1 the first y coordinate in twips
     * @param x2 the second x coordinate in twips
     * @param y2 the second y coordinate in twips
     * @param colorInt the border color
     * @param colorBackInt the fill color
     */
    private void drawFilledQuad( int x1, int y1, int x2, int y2, int colorInt, int colorBackInt ) {
        // Builds the four corners in page twips and draws them with style 1 and width 10.
        int above = offsetX + baseX + columnOffset + x1;
        int above1 = offsetY + baseY + currentY + y1;
        int top = offsetX + baseX + columnOffset + x2;
        int hModInt1 = offsetY + baseY + currentY + y2;

        above1 = toPdfX( above1 ); // switch y into pdf
        hModInt1 = toPdfX( hModInt1 );

        int[] xPoints = borderWidths;
        int[] yPoints = borderRadii;

        xPoints[0] = above;
        yPoints[0] = above1; // set initial point
        xPoints[1] = top;
        yPoints[1] = above1;
        xPoints[2] = top;
        yPoints[2] = hModInt1;
        xPoints[3] = above;
        yPoints[3] = hModInt1;
        drawPolygon( xPoints, yPoints, 4, true, colorInt, colorBackInt, 1, 10 );
    }

    /**
     * Draws a polygon with the specified number of corners. The coordinates for
     * each corner must already be converted into twips and adjusted for
     * scrolling and x-y-axis.
     *
     * @param xPoints the x coordinates of the polygon corners.
     * @param yPoints the y coordinates of the polygon corners.
     * @param numberOfCorners the number of polygon corners.
     * @param closePath whether the current subpath should be closed.
     * @param colorInt the color to use.
     * @param colorBackInt the background color to use.
     * @param style the style to use.
     * @param lineWidth the thickness of lines.
     */
    private void drawPolygon( final int[] xPoints, final int[] yPoints, int numberOfCorners, boolean closePath, int colorInt, int colorBackInt, int style, int lineWidth ) {
        // Fill runs only for a visible background, stroke only for a visible styled line; with
        // neither, nothing is written.
        int fillAlpha = ColorUtils.getTransparency( colorBackInt );
        int strokeAlpha = ColorUtils.getTransparency( colorInt );
        final boolean doFill = fillAlpha != 0;
        final boolean doStroke = style != 0 && strokeAlpha != 0;
        if( doStroke == false && doFill == false ) {
            return;
        }
        // Pending bytes in contentSink are carried into the new element ahead of the polygon.
        if( contentSink != null && contentSink.getLength() > 0 ) {
            contentSink.copyTo( cellBuffer );
            this.currentElement2 = new PDFElement( 4, cellBuffer );
        } else{
            this.currentElement2 = new PDFElement( 4, null );
        }
        drawGroupFrames( style, lineWidth);
        final int colorBackIntRGB = colorBackInt & 0xffffff;
        final int colorIntRGB = colorInt & 0xffffff;
        boolean changedSave = false;
        // Fill color is set before stroke color; each may need a q for alpha, which is opened only
        // once.
        if( doFill ) changedSave = writeColorState( fillAlpha, colorBackIntRGB, changedSave, false );
        if( doStroke ) changedSave = writeColorState( strokeAlpha, colorIntRGB, changedSave, true );

        //Fill and Stroke
        writeRectangleOperator( currentElement2.buffer, numberOfCorners, xPoints, yPoints, closePath, doFill, doStroke );

        if( changedSave ) {
            writeRestoreState( currentElement2.buffer );
            popStack();
        }
        // Style 2 keeps the element open so the inner outline of a double border can follow.
        if( style != 2 ) {
            hasNoRows();
        }
    }

    /**
     * Draw a polygonal path like {@link #drawPolygon} without setting the colors.
     * @param xPoints the x coordinates of the polygon corners.
     * @param yPoints the y coordinates of the polygon corners.
     * @param numberOfCorners the number of polygon corners.
     * @param closePath whether the current subpath should be closed.
     * @param style the line style
     * @param lineWidth the line width
     * @param doFill whether the path is filled
     * @param doStroke whether the path is stroked
     */
    private void drawPolygonPath( final int[] xPoints, final int[] yPoints, int numberOfCorners, boolean closePath, int style, int lineWidth, boolean doFill, boolean doStroke ) {
        // Starts a new graphics element unless a non-stream element is already open; no colors are
        // written here.
        if( currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows();
            this.currentElement2 = new PDFElement( 4, null );
        }
        drawGroupFrames( style, lineWidth);
        writeRectangleOperator( currentElement2.buffer, numberOfCorners, xPoints, yPoints, closePath, doFill, doStroke );
    }

    /**
     * Draws an arc
     *
     * @param x the x coord in twips of the upper left corner of the bounding box that the arc should be drawn to
     * @param y the y coord in twips of the upper left corner of the bounding box that the arc should be drawn to
     * @param width the width in twips of the bounding box that the arc should be drawn to
     * @param height the height in twips of the bounding box that the arc should be drawn to
     * @param angle1 starting angle measured in degrees and then converted to radians
     * @param phi the angle in degrees from the starting angle to the ending angle of the arc
     * @param colorInt the color of the arc
     * @param colorBackInt the background color of the arc
     * @param style the line style to use
     * @param lineWidth the thickness of the line
     * @param closePath true if the path of the arc should be closed
     */
    private void drawArc( int x, int y,int  width, int  height, int angle1, int phi, int colorInt, int colorBackInt,
            int style, int lineWidth, boolean closePath ) {
        // Same visibility rule as drawPolygon.
        int fillAlpha = ColorUtils.getTransparency( colorBackInt );
        int strokeAlpha = ColorUtils.getTransparency( colorInt );
        final boolean doFill = fillAlpha != 0;
        final boolean doStroke = style != 0 && strokeAlpha != 0;
        if( doStroke == false && doFill == false ) {
            return;
        }
        if( contentSink != null && contentSink.getLength() > 0 ) {
            contentSink.copyTo( cellBuffer );
            this.currentElement2 = new PDFElement( 5, cellBuffer );
        } else{
            this.currentElement2 = new PDFElement( 5, null );
        }
        drawGroupFrames( style, lineWidth);

        // Without fontsEmbedded the geometry is converted to points, so the path is written in
        // whole points.
        if( fontsEmbedded == false ) {
            x /= 20;
            y /= 20;
            width /= 20;
            height /= 20;
        }

        boolean changedSave = false;
        final int colorBackIntRGB = colorBackInt & 0xffffff;
        final int colorIntRGB = colorInt & 0xffffff;
        if( doFill ) changedSave = writeColorState( fillAlpha, colorBackIntRGB, changedSave, false );
        if( doStroke ) changedSave = writeColorState( strokeAlpha, colorIntRGB, changedSave, true );

        // y is already in page space, so the center lies half the height below it.
        int radiusX = width / 2;
        int radiusY = height / 2;
        int centerX = x + radiusX;
        int centerY = y - radiusY;

        // The sweep is halved until it is at most 90 degrees and the segment count doubled, e.g.
        // 360 gives four segments of 90.
        int count = 1;
        while( Math.abs( phi ) > 90 ) {
            phi = phi / 2;
            count = count * 2;
        }

        int[] pointsX1 = new int[count];
        int[] pointsY1 = new int[count];
        int[] pointsX2 = new int[count];
        int[] pointsY2 = new int[count];
        int[] lastPointsX = new int[count];
        int[] lastPointsY = new int[count];

        // using degrees for the angle and then converting it to radians
        double angle1InRad = Math.PI / 180 * angle1;
        double phiInRad = Math.PI / 180 * phi;

        double cosValue = Math.cos( angle1InRad );
        double sinValue = Math.sin( angle1InRad );
        final int startPointX = centerX + (int)( radiusX * cosValue );
        final int startPointY = centerY + (int)( radiusY * sinValue );

        // Each segment ends at the next angle; its control points sit on the tangents at both
        // ends, at radius times sweep in radians over 3, e.g. 52 for radius 100 and a 90-degree
        // segment.
        for( int i = 0; i < count; i++ ) {
            double nextCos = Math.cos( angle1InRad + ( phiInRad * ( i + 1 ) ) );
            double nextSin = Math.sin( angle1InRad + ( phiInRad * ( i + 1 ) ) );
            lastPointsX[i] = centerX + (int)( radiusX * nextCos );
            lastPointsY[i] = centerY + (int)( radiusY * nextSin );

            int xStart, yStart;
            if( i == 0 ) {
                xStart = startPointX;
                yStart = startPointY;
            } else {
                xStart = lastPointsX[i - 1];
                yStart = lastPointsY[i - 1];
            } // end-if-else
            // the first control point uses the tangent at the start, the second the tangent at the end
            pointsX1[i] = xStart - (int)( radiusX * sinValue * phiInRad / 3 );
            pointsY1[i] = yStart + (int)( radiusY * cosValue * phiInRad / 3 );
            pointsX2[i] = lastPointsX[i] + (int)( radiusX * nextSin * phiInRad / 3 );
            pointsY2[i] = lastPointsY[i] - (int)( radiusY * nextCos * phiInRad / 3 );
            cosValue = nextCos;
            sinValue = nextSin;
        }

        writeBezierPath( startPointX, startPointY, pointsX1, pointsY1, pointsX2, pointsY2,
                lastPointsX, lastPointsY, doFill, closePath, centerX, centerY );

        if( changedSave ) {
            writeRestoreState( currentElement2.buffer );
            popStack();
        }
        hasNoRows();
    }

    /**
     * Write an array of points and control points for a bezier curve path.
     * @param startPointX the x coordinate of the starting point
     * @param startPointY the y coordinate of the starting point
     * @param pointsX1 x coordinates of the fist of 2 control points
     * @param pointsY1 y coordinates of the fist of 2 control points
     * @param pointsX2 x coordinates of the second of 2 control points
     * @param pointsY2 y coordinates of the second of 2 control points
     * @param lastPointsX x coordinates of the end point
     * @param lastPointsY y coordinates of the end point
     * @param doFill whether the path is filled
     * @param closePath whether the path is closed without a line to the center
     * @param centerX the points should converge around this x point
     * @param centerY the points should converge around this y point
     */
    private void writeBezierPath( int startPointX, int startPointY, final int[] pointsX1, final int[] pointsY1, final int[] pointsX2, final int[] pointsY2, final int[] lastPointsX, final int[] lastPointsY, boolean doFill, boolean closePath, int centerX, int centerY ) {
        // Both branches write the same path and differ only in writing twips or plain integers.
        ByteWriter os = currentElement2.buffer;
        if( fontsEmbedded ) {
            os.writeTwips( startPointX );
            os.write( 32 );
            os.writeTwips( startPointY );
            os.write( lineOperator );
            for( int i = 0; i < pointsX1.length; i++ ) {
                os.writeTwips( pointsX1[i] ); // Beziercurve
                os.write( 32 );
                os.writeTwips( pointsY1[i] );
                os.write( 32 );
                os.writeTwips( pointsX2[i] );
                os.write( 32 );
                os.writeTwips( pointsY2[i] );
                os.write( 32 );
                os.writeTwips( lastPointsX[i] );
                os.write( 32 );
                os.writeTwips( lastPointsY[i] );
                os.write( curveEndOp );
            }
            // Filled arcs close with B, or run a line to the center and close with b to make a
            // pie; unfilled arcs are stroked with S.
            if( doFill ) {
                if( closePath ) {
                    os.write( closedStrokeOp );
                } else{
                    os.writeTwips( centerX );
                    os.write( 32 );
                    os.writeTwips( centerY );
                    os.write( curveLineOp ); // line to the center 
                    os.write( fillStrokeOperator );
                }
            } else {
                os.write( closeOperator );
            }
        } else {
            os.writeInt( startPointX );
            os.write( 32 );
            os.writeInt( startPointY );
            os.write( lineOperator );
            for( int i = 0; i < pointsX1.length; i++ ) {
                os.writeInt( pointsX1[i] ); // Beziercurve
                os.write( 32 );
                os.writeInt( pointsY1[i] );
                os.write( 32 );
                os.writeInt( pointsX2[i] );
                os.write( 32 );
                os.writeInt( pointsY2[i] );
                os.write( 32 );
                os.writeInt( lastPointsX[i] );
                os.write( 32 );
                os.writeInt( lastPointsY[i] );
                os.write( curveEndOp );
            }
            if( doFill ) {
                if( closePath ) {
                    os.write( closedStrokeOp );
                } else{
                    os.writeInt( centerX );
                    os.write( 32 );
                    os.writeInt( centerY );
                    os.write( curveLineOp );
                    os.write( fillStrokeOperator );
                }
            } else {
                os.write( closeOperator );
            }
        }
    }

    private void drawBackground( ByteWriter os, int backTransparency, int colorBackInt ) {
        if( os == null ) {
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( "export pdf : drawBackground: stream=null" );
            } // end-if
            return;
        } // end-if
        boolean changedSave = false;;
        // Remembers whether a q was opened so drawBackgroundRect can close it.
        changedSave = writeColorOp( backTransparency, colorBackInt, changedSave, false, os );
        this.backgroundPending = changedSave;
    }

    private void drawBackgroundRect( final PDFElement section, int xOffset, int yOffset, int width, int height ) {
        ByteWriter os = section.buffer;
        // Builds the rectangle from the top edge mirrored into page space down by the height, then
        // fills it with 'h f'.
        int x = xOffset + ( offsetX + baseX );
        int top = toPdfX( yOffset + offsetY + baseY ); // switch y into pdf
        int y = top - height;
        int x1 = x + width;
        int y1 = top;
        os.writeTwips( x );
        os.write( 32 );
        os.writeTwips( y1 );
        os.write( 32 );
        os.write( lineOperator );
        os.writeTwips( x1 );
        os.write( 32 );
        os.writeTwips( y1 );
        os.write( curveLineOp );

        os.writeTwips( x1 );
        os.write( 32 );
        os.writeTwips( y );
        os.write( curveLineOp );

        os.writeTwips( x );
        os.write( 32 );
        os.writeTwips( y );
        os.write( curveLineOp );
        os.write( closeFillStrokeOperator );

        if( this.backgroundPending ) {
            // also ensure close the save state, after the background was filled
            writeRestoreState( os );
            popStack();
            this.backgroundPending = false;
        }
    }

    /**
     * Common transform for pdf coordinate system and passed rotation angle.
     *
     * @param os the byte stream
     * @param rotation in degree: 90, -270, 270 or 180; for other values nothing is written
     * @param x the bbox x in twips
     * @param y the bbox y in twips
     * @param width the bbox width in twips
     * @param height the bbox height in twips
     * @param closePath if false the graphics state is saved first
     */
    private void writeRotatedText( ByteWriter os, int rotation, int x, int y, int width, int height, boolean closePath ) {
        int cm00 = 0;
        int cm01 = 0;
        int cm10 = 0;
        int cm11 = 0;
        int translationX = 0;
        int translationY = 0;
        // Only quarter and half turns are handled; e.g. 90 with x 1000, y 5000 and height 400
        // gives a translation of 6000, 3600 in twips.
        switch( rotation ) {
            case 90:
            case -270:
                cm10 = 1;
                cm11 = -1;
                translationX = x + y;
                translationY = -x + y - height;
                break;
            case 270:
                cm10 = -1;
                cm11 = 1;
                translationX = x + width - y;
                translationY = x + y;
                break;
            case 180:
                cm00 = -1;
                cm01 = -1;
                translationX = 2 * x + width;
                translationY = 2 * y - height;
                break;
            default:
                return;
        }
        // The arguments are passed in the order cm00, cm10, cm01, cm11 to parameters named cm00,
        // cm01, cm11, cm10, so the stream receives cm00, cm10, cm11, cm01.
        writeTransformedRect( os, cm00, cm10, cm01, cm11, translationX, translationY, closePath );
    }

    private void writeTransformedRect( ByteWriter os, int cm00, int cm01, int cm11, int cm10, int translationX, int translationY, boolean closePath ) {
        // closePath false opens a q and ends the matrix with cm; true ends it with Tm and saves
        // nothing.
        if( closePath == false ) {
            writeSaveState( os );
        }
        os.writeInt( cm00 );
        os.write( 32 );
        os.writeInt( cm01 );
        os.write( 32 );
        os.writeInt( cm10 );
        os.write( 32 );
        os.writeInt( cm11 );
        os.write( 32 );
        os.writeTwips( translationX );
        os.write( 32 );
        os.writeTwips( translationY );
        if( closePath ) {
            os.write( closedPathOp );
        } else {
            os.write( contentStreamStart );
        }
    }

    /**
     * Writes a transform with a rotated and sheared coordinate system.
     * @param os the stream to write to.
     * @param transform the rotation and shear as a affine matrix
     * @param closePath selects the operator written after the matrix
     */
    static void writeTransform( ByteWriter os, double[] transform, boolean closePath ) {
        // A singular matrix is logged and skipped, since nothing drawn under it would be visible.
        double determinant = transform[0] * transform[3] - transform[1] * transform[2];
        if( determinant == 0 ) { 
            ReportLogger.logWarning( "invalid transformation will be ignored: " + transform[0] + "," + transform[1] + "," + transform[2] + "," + transform[3]);
            return;
        };
        for( int i = 0; i < transform.length; i++ ) {
            os.writeDecimal( transform[i] , 6);
            os.write( 32 );
        }
        if( closePath ) {
            os.write( closedPathOp );
        } else {
            os.write( contentStreamStart );
        }
    }

    /**
     * Builds the group tree nodes from the group tree entries.
     *
     * @param skipPageRoot if true nothing is exported.
     */
    private void exportGroupTree( boolean skipPageRoot ) {
        if( isGroupTreeEnabled() == false
                || compressed == false ) {
            return;  // we have no group tree
        }

        if( groupTree == null || skipPageRoot ) {
            return;
        } // end-if

        PdfObject groupTreeBranch = currentGroup2;
        PdfObject parentGroupTreeBranch = null;
        for( int i = 0; i < groupTree.size(); i++ ) {
            parentGroupTreeBranch = groupTreeBranch;
            SortColumn sc = groupTree.get( i );
            if( sc.level == 0 ) continue;
            if( sc.level < 0 ) {// root
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "export: node " + sc.level );
                } // end-if
                continue;
            } // end-if

            if( sc.fromX <= 0 ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "group tree: node page="
                            + ( sc.fromX - 1 ) );
                } // end-if
                continue;
            } // end-if

            // go up to the parent of the new node's level
            // Climbs the parents until one is shallower than the new node. For a
            // current level of 3 and a new level of 2 it climbs twice.
            while( sc.level <= ( (Integer)parentGroupTreeBranch.getValue( 0 ) ).intValue() ) {
                parentGroupTreeBranch = parentGroupTreeBranch.parent;
            } // end-while
            groupTreeBranch = createObject( 4, parentGroupTreeBranch, true,  4);
            groupTreeBranch.setValue( 0, new Integer( sc.level ) );
            int pageNumber = sc.fromX - 1;
            if( pageNumber >= pageRoot.children.size() ) {
                pageNumber = pageRoot.children.size() - 1;
            } // end-if
            if( pageNumber < 0 ) pageNumber = 0;
            groupTreeBranch.setValue( 1, (PdfObject)pageRoot.getElement( pageNumber ) );
            int y = ( sc.fromY + 9 ) / 20;
            y = flipY( y );
            groupTreeBranch.setValue( 2, new Integer( y ) );
            groupTreeBranch.setValue( 3, sc.groupName );
            if( parentGroupTreeBranch != null ) {
                parentGroupTreeBranch.addElement( groupTreeBranch );
            }
        } // end-for
    } // end-method: exportGroupTree

    @Override
    final void markSectionDone( Section section, int sectionId ) {
        hasNoRows();
        super.markSectionDone( section, sectionId );
        needsReexecute();
        inSection = false;
        final int backgroundColor = section.evaluateBackColor( this );
        final int backTransparency = ColorUtils.getTransparency( backgroundColor );
        boolean drawBackr = backTransparency != 0;
        if( drawBackr ) {
            sectionElement = new PDFElement( 3, true, null ); // background
            int oldClipStartLevel = this.clipDepth2;
            this.clipDepth2 = lastObjectNumber;
            drawBackground( sectionElement.buffer, backTransparency, backgroundColor & 0xffffff );
            this.lastObjectNumber = this.clipDepth2;
            this.clipDepth2 = oldClipStartLevel;
        }
    }

    @Override
    final void finishSection( Section section, int top ) {
    }

    @Override
    final void renderSectionLines( Section section, int width, int height ) {
        if (sectionElement != null) {
            drawBackgroundRect(sectionElement, section.xPosition, section.yPosition, width, height);
            sectionElement = null;
        }
    }

    @Override
    final void beginSection( Section section ) {
        super.beginSection( section );
        inSection = true;
    }

    private String                   currentName;

    private boolean                  stateFlag                  = false;

    private int                      annotationObjectMark;

    final void copySubreportPosition( ReportContext target, Subreport subreport ) {
        hasImages = false;

        saveState();
        super.copySubreportPosition( target, subreport );

        PdfDocument subrep = (PdfDocument)target;

        subrep.pageWidth2 = pageWidth2;
        subrep.pageHeight3 = pageHeight3;

        subrep.currentFont = currentFont;
        subrep.colorIndex = colorIndex;
        subrep.currentMetrics = currentMetrics;
        subrep.lastFontSize = lastFontSize;

        subrep.writeSummaries();

        subrep.annotationObjects = annotationObjects;
        subrep.contentObj = createDetachedObject( 5, currentPageObj, true, 1 );
        subrep.canvas = createDetachedObject( 5, currentPageObj, true, 1 );
        subrep.fontContext = fontContext;
        subrep.currentPageObj = currentPageObj;
        subrep.fontObj = fontObj;
        subrep.currentObj = currentObj;
        subrep.borderStateTop = borderStateTop;
        subrep.currentElement2 = currentElement2;
        subrep.imageCounter = imageCounter;
        subrep.graphicsState = graphicsState;
        lastElement = null;

        subrep.layoutContext = layoutContext;
        subrep.fontCache = fontCache;

        int backgroundColor = subreport.evaluateBackColor( this );
        int backgroundAlpha = ColorUtils.getTransparency( backgroundColor );
        int foregroundColor = subreport.evalForeColor( this );
        int foregroundAlpha = ColorUtils.getTransparency( foregroundColor );

        boolean hasBackground = backgroundAlpha != 0;
        boolean hasBorders = foregroundAlpha != 0 && (subreport.evalTopLineStyle( this ) != 0
                || subreport.evalRightLineStyle( this ) != 0
                || subreport.evalBottomLineStyle( this ) != 0
                || subreport.evalLeftLineStyle( this ) != 0);
        boolean hasShadow = subreport.evalDropShadow( this ) && foregroundAlpha != 0;
        if( !hasBackground && !hasBorders && !hasShadow ) {
            return;
        }
        if( hasBackground || hasBorders ) {
            currentElement2 = new PDFElement( 3, null );
            if( hasBackground ) {
                int rgb = backgroundColor & 0xffffff;
                hasImages = writeColorState( backgroundAlpha, rgb, hasImages, false );
                if( !hasImages ) {
                    subrep.clipDepth2 = rgb;
                }
            }

            if( hasBorders ) {
                int rgb = foregroundColor & 0xffffff;
                hasImages = writeColorState( foregroundAlpha, rgb, hasImages, true );
                if( !hasImages ) {
                    subrep.lastColorId = rgb;
                }
            }
            lastElement = currentElement2;
            currentElement2 = null;
        }
    }

    final void applySubreportPage( ReportContext target, Subreport subreport, int pageBreakYConstant, byte[] pageText ) {
        if( subreport.onDemand ) {
            if( getCurrentContext() == null ) {
                // we have no rectangle, so we need at least an empty one.
                currentElement2 = new PDFElement( 1, null );
                writeFontData( currentElement2.buffer );
            }
            Text text = createSubreportText( subreport );
            text.hyperlinkUrl = buildSubreportParams( "pdf", subreport);
            text.hyperlinkType = 2;
            renderText( text, subreport.height );
            return;
        }
        PdfDocument subreportDoc = (PdfDocument)target;
        contentObj.addChildrenOf( subreportDoc.canvas );
        contentObj.addChildrenOf( subreportDoc.contentObj );
        subreportDoc.contentObj.release();
        subreportDoc.canvas.release();
        currentFont = subreportDoc.currentFont;
        colorIndex = subreportDoc.colorIndex;
        lastFontSize = subreportDoc.lastFontSize;
        currentMetrics = subreportDoc.currentMetrics;
        imageCounter = subreportDoc.imageCounter;
        final int ptop = subreport.yPosition + currentY + offsetY + depth3;
        final int pboX = subreport.xPosition + columnOffset + offsetX + depth2;
        if( lastElement != null ) {
            boolean hasBorder = subreport.evalForeColor( this ) != -1;
            drawBorders( subreport, lastElement, pboX, ptop, subreport.width, pageBreakYConstant, hasBorder );
            int foregroundColor = subreport.evalForeColor( this );
            int foregroundAlpha = ColorUtils.getTransparency( foregroundColor );
            int rgb = foregroundColor & 0xffffff;
            if( subreport.evalDropShadow( this ) && foregroundAlpha != 0 ) {
                hasImages = drawPolyline( foregroundAlpha, rgb, hasImages, borderColors );
            }
        }
        writeSummaries();

        currentElement2 = subreportDoc.currentElement2;
        graphicsState = subreportDoc.graphicsState;

        byte[] errorText = null;
        if( !dirtyFlag && (errorText = rollbackTo( target.saveLevel )) != null ) {
            ReportLogger.logWarning( "PDF Export: error in subreport found: " + new String( errorText ) );
            drawRectangle( errorText, subreport.xPosition + pageLeft, ptop, subreport.width, pageBreakYConstant );
            dirtyFlag = true;
        }

        if( hasImages ) {
            writeNbsp( lastElement.buffer );
            popStack();
        }
    }

    final void enterSection( Section section, boolean prepareOnly ) throws ReportException {
        super.enterSection( section, prepareOnly );
        backgroundPending = false;
        if( inSection ) {
            return;
        }
        removeLastLineElement();

        if( !prepareOnly ) {
            return;
        }
        inSection = true;
        if( !colorSet ) {
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( "RendererPDF resetSection: no state saved" );
            }
            return;
        }
        if( compressStreams ) {
            removeObjectsFrom( outlineMark );
        } else {
            borderStateTop.children.setSize( outlineMark );
        }
        resetCrossTab();
        if( annotsObj != null ) {
            annotsObj.children.setSize( annotationMark );
        }
        if( actionObj != null ) {
            actionObj.children.setSize( actionMark );
        }
        colorSet = false;
        sectionElement = null;
        if( getRowSelection() != null ) {
            getRowSelection().setSize( actionIndex );
        }
    }

    /**
     * Rolls the content back to the marks stored at the start of the section.
     */
    private void removeLastLineElement() {
        if( contentObj.children != null ) {
          int indexContent;
            if( currentElement2 != null && ((indexContent = contentObj.children.indexOf(currentElement2)) == -1 || indexContent >= contentStartOffset)) {
              currentElement2 = null;
            }
            contentObj.children.setSize( contentStartOffset );
        }
        getSubreportArea();
        if( canvas.children != null ) {
            canvas.children.setSize( contentMark );
        }
    }

    /**
     * Restores the state saved at the start of the section.
     */
    private void getSubreportArea() {
        currentPageData = previousPageData;

        currentFont = savedFont;
        colorIndex = rowCount;
        currentMetrics = savedMetrics;
        lastFontSize = savedFontSize;
        lastBorderStyle = lastStrokeId;
        lastLineStyle = lastLineId;
        lastImageId = lastLinkId;
        clipDepth2 = -1;
        lastColorId = -1;
        lastObjectNumber = lastPageNumber;
        if( borderStateTop.children != null ) {
            borderStateTop.children.setSize( outlineMark );
        }
        resetCrossTab();
        if( annotsObj != null ) {
            annotsObj.children.setSize( annotationMark );
        }
        if( actionObj != null ) {
            actionObj.children.setSize( actionMark );
        }
        colorSet = false;
        sectionElement = null;
        if( getRowSelection() != null ) {
            getRowSelection().setSize( actionIndex );
        }
    }

    /**
     * Clears the annotation objects from the stored annotation mark on and removes them from the list.
     */
    private void resetCrossTab() {
        if( annotationObjects.children == null ) {
            return;
        }
        for( int counter = this.annotationObjectMark; counter < annotationObjects.children.size(); counter++ ) {
            PdfObject obj = (PdfObject)annotationObjects.children.get( counter );
            obj.writeNullObject();
        }
        annotationObjects.children.setSize( this.annotationObjectMark );
    }

    private void addNamedAnnotation( int x1, int y1, int x2, int y2, String name ) {
        PdfObject obj = createObject( 11, annotationObjects, false, 0 );
        annotationObjects.addElement( (Object)obj );
        ByteWriter b = obj.buffer;
        b.write( annotStart );
        b.write( linkSubtype );
        b.write( rectKey );
        b.writeInteger( x1 );
        b.write( ' ' );
        b.writeInteger( y1 );
        b.write( ' ' );
        b.writeInteger( x2 );
        b.write( ' ' );
        b.writeInteger( y2 );
        b.write( borderAnnotText );
        b.write( actionKey2 );
        b.write( destPrefix );
        byte[] nameBytes = ReportLogger.stringToBytes( name );
        for( int i = 0; i < nameBytes.length; i++ ) {
            writeEscapedByte( nameBytes[i], b );
        }
        b.write( annotEnd );
        b.write( endObjectBytes );
    }

    private void addOutlineEntry( byte[] title, int count, int pageCount, int x, int y ) {
        PdfObject obj = createObject( 11, annotationObjects, false, 0 );
        annotationObjects.addElement( (Object)obj );
        writeOutlineEntry( obj, title, count, pageCount, x, y );
    }

    private void writeOutlineEntry( PdfObject obj, byte[] title, int count, int pageCount, int x, int y ) {
        ByteWriter b = obj.buffer;
        b.write( annotStart );
        b.write( actionKey );
        b.write( ReportLogger.stringToBytes( " /Open " ) );
        b.write( ReportLogger.stringToBytes( " true " ) );
        b.write( rectKey );
        b.writeDecimal( count );
        b.write( ' ' );
        b.writeDecimal( pageCount );
        b.write( ' ' );
        b.writeDecimal( x );
        b.write( ' ' );
        b.writeDecimal( y );
        b.write( ']' );
        b.write( annotationEnd );
        writeEncodedBytes( title, b, obj, 0 );
        b.write( ReportLogger.stringToBytes( "\n>>\nendobj\n" ) );
    }

    /**
     * Adds a byte array to a output stream and encloses it between ( and ). Escapes the control signs in the byte array.
     */
    private static void writeEscapedBytes( byte[] value, ByteWriter b ) {
        if( value == null ) { // check the input value
            return;
        }
        /**
         * Enclose byte array between ( and )
         */
        b.write( '(' );
        for( int counter = 0; counter < value.length; counter++ ) {
            byte code = value[counter]; // get code of current sign
            /**
             * Escape control signs
             */
            writeEscapedByte( code, b );
        }
        b.write( ')' );
    }

    /**
     * Adds a named link annotation for the hyperlink of the element.
     */
    final void addElementLink( int x, int y, int width, int height, Element element, ByteWriter b ) {
        String nameReference = element.evalHyperlinkUrl( this );
        if( nameReference == null || nameReference.trim().length() == 0 ) {
            return;
        }

        final int areaTopPdf = y + currentY + offsetY + depth3;
        final int areaRightPdf = x + columnOffset + offsetX + depth2;
        final int areaBottomPdf = toPdfX( areaTopPdf );
        final int areaLeftPdf = toPdfX( areaTopPdf + height );

        addNamedAnnotation( areaRightPdf, areaBottomPdf, areaRightPdf + width, areaLeftPdf, nameReference );
    }

    final int renderFieldElement( FieldElement formField, int modeRgb ) {
        return renderElement( formField, this.pendingBuffer, modeRgb );
    }

    private void equalizeCellHeights() {
        if( infoObject2 != null ) {
            return;
        }
        infoObject2 = createObject( 15, null, false, 0 );
        infoObject2.writeBytes( dictOpen );
    }

    /**
     * Writes the date in the PDF date format into the /Info dictionary.
     */
    private void writeDate( Date date ) {
        equalizeCellHeights();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime( date );
        DecimalFormat format = new DecimalFormat( "00" );
        if( encrypted ) {
            ByteWriter b = new ByteWriter();
            b.write( ReportLogger.stringToBytes( "D:" ) );
            b.writeDecimal( gc.get( GregorianCalendar.YEAR ) );
            String month = format.format( gc.get( GregorianCalendar.MONTH ) + 1 );
            b.write( ReportLogger.stringToBytes( month ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.DATE ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.HOUR_OF_DAY ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.MINUTE ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.SECOND ) ) ) );
            // The offset is in milliseconds and includes daylight saving. For +05:30 it is
            // 19800000, which gives zhour 5 and zmin 30. For -03:30 the division truncates toward
            // zero to -3 and -30, and Math.abs drops both signs because the sign is written
            // separately below.
            int zoffset = gc.get( GregorianCalendar.ZONE_OFFSET ) + gc.get( GregorianCalendar.DST_OFFSET );
            int zhour = Math.abs( zoffset / (60 * 60 * 1000) );
            int zmin = Math.abs( (zoffset % (60 * 60 * 1000)) / (60 * 1000) );
            if( zoffset > 0 ) {
                b.write( '+' );
            } else if( zoffset < 0 ) {
                b.write( '-' );
            } else {
                b.write( zeroByte );
            }
            b.write( ReportLogger.stringToBytes( format.format( zhour ) ) );
            b.write( '\'' );
            b.write( ReportLogger.stringToBytes( format.format( zmin ) ) );
            writeEncodedBytes( b.toByteArray(), infoObject2.buffer, infoObject2, 0 );
        } else {
            infoObject2.writeBytes( ReportLogger.stringToBytes( "(D:" ) );
            infoObject2.writeNumber( gc.get( GregorianCalendar.YEAR ) );
            String month = format.format( gc.get( GregorianCalendar.MONTH ) + 1 );
            infoObject2.writeBytes( ReportLogger.stringToBytes( month ) );
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.DATE ) ) ) );
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.HOUR_OF_DAY ) ) ) );
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.MINUTE ) ) ) );
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.SECOND ) ) ) );
            int zoffset = gc.get( GregorianCalendar.ZONE_OFFSET ) + gc.get( GregorianCalendar.DST_OFFSET );
            int zhour = Math.abs( zoffset / (60 * 60 * 1000) );
            int zmin = Math.abs( (zoffset % (60 * 60 * 1000)) / (60 * 1000) );
            if( zoffset > 0 ) {
                infoObject2.writeByte( (byte)'+' );
            } else if( zoffset < 0 ) {
                infoObject2.writeByte( (byte)'-' );
            } else {
                infoObject2.writeBytes( zeroByte );
            }
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( zhour ) ) );
            infoObject2.writeByte( (byte)'\'' );
            infoObject2.writeBytes( ReportLogger.stringToBytes( format.format( zmin ) ) );
            infoObject2.writeBytes( dateEnd );
        }
    }

    private void equalizeFieldHeights() {
        equalizeCellHeights();
        String str;
        if( (str = summaryInfo.getAuthor()) != null && str.length() > 0 ) {
            infoObject2.writeBytes( authorKey );
            writeEncodedBytes( ReportLogger.stringToBytes( str ), infoObject2.buffer, infoObject2, 0 );
        }
        if( producer != null && producer.length() > 0 ) {
            infoObject2.writeBytes( producerKey );
            writeEncodedBytes( ReportLogger.stringToBytes( producer ), infoObject2.buffer, infoObject2, 0 );
        }

        if( summaryInfo.getCreated() != null ) {
            infoObject2.writeBytes( creationDateKey );
            writeDate( summaryInfo.getCreated() );
        }
        infoObject2.writeBytes( modDateKey );
        writeDate( getCurrentDate() );
        String title;
        if( (title = summaryInfo.getReportTitle()) != null && title.length() > 0 ) {
            infoObject2.writeBytes( titleKey );
            writeEncodedBytes( ReportLogger.stringToBytes( title ), infoObject2.buffer, infoObject2, 0 );

        }
        infoObject2.writeBytes( endObjectBytes );
        infoRef = new ByteWriter();
        infoRef.write( infoKey );
        infoRef.writeDecimal( infoObject2.objNum );
        infoRef.write( refEnd );
    }

    final int renderCrossTab( CrossTab crossTab, int modeRgb ) {
        crossTabIndexes = new IntList();
        return super.renderCrossTab( crossTab, modeRgb );
    }

    final int renderText( Text text, int width ) {
        cellBuffer.truncate( 0 );
        return renderElement( text, this.pendingBuffer, width );
    }

    private void renderDescriptionSection( int x, int y, int width, int height ) {
        if( backColorRgb == -1 ) {
            return;
        }

        int right = x + width;
        int bottom = y + height;
        right -= 10;
        bottom -= 10;
        x += 5;
        y += 5;
        right -= 5;
        bottom -= 5;

        // section background
        drawFilledQuad( x, y, right, bottom, backColorRgb, backColorRgb );
    }

    private void drawArc( int x0, int y0, int width, int height ) {
        drawArc( x0 + (offsetX + depth2 + columnOffset), toPdfX( y0 + (offsetY + depth3 + currentY) ), width, height, 0, 360, backColorRgb, -1, 1, 20, true );
    }

    private void drawFilledArc( int x0, int y0, int width, int height ) {
        drawArc( x0 + (offsetX + depth2 + columnOffset), toPdfX( y0 + (offsetY + depth3 + currentY) ), width, height, 0, 360, backColorRgb, backColorRgb, 1, 20, true );
    }

    private void prepareFonts() {
        for( int counter = 0; counter < fontList2.size(); counter++ ) {
            final PdfFont font = (PdfFont)fontList2.get( counter );
            if( font == null ) {
                ReportLogger.logWarning( "prepare fonts f=null" );
                continue;
            }
            try {
                font.prepare( this );
            } catch( Throwable e ) {
                e.printStackTrace();
                ReportLogger.logWarning( e.getMessage() );
            }
        }
    }

    private static void writeEscapedByte( byte value, ByteWriter b ) {
        byte escapeByte = 0; // reset escape sign
        switch( value ) {
            case 12: { // form feed
                escapeByte = 'f';
                break;
            }
            case 13: { // carriage return
                escapeByte = 'r';
                break;
            }
            case 9: { // tabulator
                escapeByte = 't';
                break;
            }
            case 8: { // backspace
                escapeByte = 'b';
                break;
            }
            case 10: { // line feed
                escapeByte = 'n';
                break;
            }
            case '(':
            case ')':
            case '\\': { // string delimiters and the escape sign itself
                escapeByte = value;
                break;
            }
            default: {
                /**
                 * Transfer the sign directly to the output stream
                 */
                b.write( value );
                escapeByte = 0; // no escape sign needed
            }
        }
        // Only the five control bytes, the parentheses and the backslash above are escaped with a
        // backslash. Every other byte is copied unchanged.
        if( escapeByte != 0 ) {
            /**
             * Escape the control sign
             */
            b.write( '\\' );
            b.write( escapeByte );
        }
    }

    final String computeRenderMode() {
        char[] result = new char[7];
        int value = ++renderDepth;
        for( int i = 5; i >= 0; i-- ) {
            result[i] = (char)('A' + value % 6);
            value /= 6;
        }
        result[6] = '+';
        return new String( result );
    }

    final ReportContext.RendererSavePoint createSavePoint() {
        return new RendererPDFSavePoint();
    }

    final void saveEngineState( ReportContext.RendererSavePoint savePoint ) {
        hasNoRows();
        saveState( (RendererPDFSavePoint)savePoint );
    }

    final void restoreEngineState( ReportContext.RendererSavePoint savePoint ) {
        restoreFromPoint( (RendererPDFSavePoint)savePoint );
    }

    private void restoreFromPoint( RendererPDFSavePoint savePoint ) {
        // restore the variables
        if( contentObj.children != null ) {
          int indexContent;
            if( currentElement2 != null && ((indexContent = contentObj.children.indexOf(currentElement2)) == - 1 || indexContent >= savePoint.contentOffset) ) {
              currentElement2 = null;
            }
            contentObj.children.setSize( savePoint.contentOffset );
        }
        canvas.children.setSize( savePoint.contentCount );
        currentPageData = savePoint.currentPageData;
        currentFont = savePoint.font2;
        colorIndex = savePoint.colorIndex;
        currentMetrics = savePoint.fontMetrics;
        lastFontSize = savePoint.fontSize;
        lastBorderStyle = savePoint.linkX;
        lastLineStyle = savePoint.lineStyle;
        lastImageId = savePoint.lineWidth;
        clipDepth2 = -1;
        lastColorId = -1;
        lastObjectNumber = savePoint.fontSizeMark;
        if( borderStateTop.children != null ) {
            borderStateTop.children.setSize( savePoint.borderTopMark );
        }
        if( annotationObjects.children != null ) {
            trimContents( savePoint.annotationCount );
        }
        if( annotsObj != null && annotsObj.children != null ) {
            annotsObj.children.setSize( savePoint.borderRightMark );
        }
        if( actionObj != null && actionObj.children != null ) {
            actionObj.children.setSize( savePoint.actionCount );
        }
        sectionElement = null;
        actionIndex = savePoint.actionIndex;
        if( getRowSelection() != null ) {
            getRowSelection().setSize( actionIndex );
        }
        graphicsState = savePoint.graphicsState;
        savedGraphicsState = savePoint.savedGraphicsState;
        setStackDepth( savePoint.flagsC );
        clampMinStackDepth();
        backgroundPending = false;
    }

    /**
     * Just set the content of all children from the index on to null to write the objects anyway. But they have no content.
     * 
     * @param mark the index to delete from
     */
    private void trimContents( int mark ) {
        for( int counter = mark; counter < annotationObjects.children.size(); counter++ ) {
            PdfObject obj = (PdfObject)annotationObjects.children.get( counter );
            obj.writeNullObject();
        }
        annotationObjects.children.setSize( mark );
    }

    final boolean isRestorable() {
        return true;
    }

    private static void writeCatalog( PdfObject catalogObject, PdfObject pagesObject, PdfObject outObj, PdfObject acroForm, String initialMode ) {
        ByteWriter b = catalogObject.buffer;
        b.write( catalogStart );
        b.writeDecimal( pagesObject.objNum );
        b.write( refEnd );
        if( outObj != null ) {
            b.write( outlinesRef );
            b.writeDecimal( outObj.objNum );
            b.write( refEnd );
            if( "bookmarks".equals( initialMode ) ) {
                b.write( bookmarksKey );
            } else if( "pages".equals( initialMode ) ) {
                b.write( pageModeThumbs );
            }
        }
        if( acroForm != null ) {
            b.write( ReportLogger.stringToBytes( "/AcroForm " ) );
            b.write( acroForm.refBytes );
        }
        b.write( endObjectBytes );
    }

    private static void writePages( PdfObject obj, int pageWidth3, int pageHeight4 ) {
        ByteWriter b = obj.buffer;
        b.write( pagesStart );
        int count = obj.children.size();
        b.writeDecimal( count );
        b.write( kidsKey );
        for( int cnt = 0; cnt < count; cnt++ ) {
            PdfObject pageObj = (PdfObject)obj.children.get( cnt );
            b.writeDecimal( pageObj.objNum );
            b.write( refEnd );
        }
        b.write( ']' );
        writeMediaBox( b, pageWidth3, pageHeight4 );
        b.write( endObjectBytes );
    }

    private void writeOutlines( boolean emptyBookmarks ) {
        exportGroupTree( emptyBookmarks );
        writeOutlineTree( currentGroup2, null, null );
    }

    private void writeOutlineTree( PdfObject node, PdfObject prev, PdfObject next ) {
        if( node == null ) {
            return;
        }
        ByteWriter b = node.buffer;
        final int count = node.children == null ? 0 : node.children.size();
        int level = ((Integer)node.getValue( 0 )).intValue();
        if( level == 0 ) {
            b.write( outlinesStart );
            b.writeDecimal( count );
        } else if( count == 0 ) {
            b.write( dictOpen );
        } else {
            b.write( countStart );
            b.writeDecimal( -count );
        }
        node.writeOutline( prev, next );
        prev = null;
        PdfObject child = count == 0 ? null : (PdfObject)node.children.get( 0 );
        for( int counter = 0; counter < count; counter++ ) {
            PdfObject sub = child;
            child = counter < count - 1 ? (PdfObject)node.children.get( counter + 1 ) : null;
            writeOutlineTree( sub, prev, child );
            prev = sub;
        }
    }

    private static int appendToStream( ByteWriter buffer, Object obj ) {
        int size = 0;
        if( obj instanceof ByteWriter) {
            ByteWriter bb = (ByteWriter)obj;
            bb.copyTo( buffer );
            size = bb.size();
        } else 
        if( obj instanceof byte[] ) { 
            buffer.write( (byte[])obj );
            size = ((byte[])obj).length;        
        } else {
            ReportLogger.logWarning( "appendToStream: Unknown object type :" + ( obj == null ? null : obj.getClass() ) );
        }

        return size;
    }

    /**
     * Mirrors the value against pageHeight3.
     */
    private int flipY(int y) {
        // Subtracts from the page height pageHeight3.
        return pageHeight3 - y;
    }

    /**
     * Mirrors a vertical report position against the height of this renderer, or of its parent if this is a sub renderer.
     * @param y the y in report
     * @return the mirrored y
     */
    private int toPdfX(final int y) {
        if( (saveLevel == 0) ) {
            return height - y;
        } 

        return getParent2().height - y;
    }

    /**
     * 
     * Current layout element
     */
    transient LayoutElement currentLayoutElement;

    /**
     * 
     * Last x position written, for relative text positioning
     */
    private int lastX;

    /**
     * 
     * Last y position written, for relative text positioning
     */
    private int lastY;

    static final byte[] strokeOperator;

    ByteWriter auxBuffer = null;

    /**
     * Resets the last written text position.
     * 
     *
     */
    final void prepareAndFetchData2() {
        lastX = 0;
        lastY = 0;
    }

    /**
     * writes the relative x,y coordinate values and operator to the document
     * 
     * @param x a final int x
     * @param y a final int y
     * @param result a ByteWriter result
     */
    private void writeRelativeMove( final int x, final int y,final ByteWriter result ) {
        result.writeScaledInt( x - lastX );
        result.write( ' ' );
        result.writeScaledInt( y - lastY );
        result.write( moveToOp );
        lastX = x;
        lastY = y;
    }

    /**
     * loads the actual color and write the current color to PdfDocument writer
     * 
     * @param result a ByteWriter result
     */
    private void writeFillColor(final ByteWriter result ) {
        setStrokeColor( clipDepth2 ); //set Color to fillColor
        setFillColorValues( clipDepth2 );
        for ( int t = 0 ; t < 3 ; t++ ) {
            result.writeFloat( fillColorValues[ t ] );
            result.write( ' ' );
        }
        result.write( matrixEndOp );

    }

    /**
     * writes the transparency to PdfDocument writer
     *
     * @param  apha parameter for defining transparency
     * @param  output Stream with all element information
     * @param  transformRequired is true if transparency of StrokeAlpha is required
     */
    private void writeAlphaState(final int apha, final ByteWriter output, final boolean transformRequired ) {
        ObjectList2 alphaList = transformRequired ? ( subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).fillAlphaCache : fillAlphaCache ) : ( subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).colorSegments : colorSegments );
        PdfObject alphaPattern = null;

        if ( alphaList == null ) {
            alphaList = new ObjectList2();
            if ( transformRequired ) {
                if ( subDocumentLevel != 0 )
                    ((PdfDocument)getMainContext()).fillAlphaCache = alphaList;
                else
                    fillAlphaCache = alphaList;
            } else {
                if ( subDocumentLevel != 0 )
                    ((PdfDocument)getMainContext()).colorSegments = alphaList;
                else
                    colorSegments = alphaList;
            }
        } else
            alphaPattern = (PdfObject)alphaList.get( apha );

        byte[] alphaKey;
        if ( alphaPattern == null ) {
            alphaPattern = createObject( 24, null, false, 1 );
            ByteWriter output2 = alphaPattern.buffer;
            output2.write( ReportLogger.stringToBytes( "<< /Type /ExtGState" ) );
            if ( transformRequired )
                output2.write( caStrokeKey );
            else
                output2.write( caFillKey );
            output2.writeFloat( apha / 255.0F );
            output2.write( endObjectBytes );
            int alphaKeyId = alphaList.size();
            alphaKey = transformRequired ? ReportLogger.stringToBytes( "/GSS" + alphaKeyId ) : ReportLogger.stringToBytes( "/GSF" + alphaKeyId );
            alphaPattern.setValue( 0, alphaKey );
            alphaList.put( apha, alphaPattern );
        } else
            alphaKey = (byte[])alphaPattern.getValue( 0 );

        PdfObject annots2 = subDocumentLevel != 0 ? ((PdfDocument)getMainContext()).annotsObj : annotsObj;
        if ( annots2 == null )
            annots2 = createObject( 24, null, false, 1 );
        if ( subDocumentLevel != 0 )
            ((PdfDocument)getMainContext()).annotsObj = annots2;
        annotsObj = annots2;
        annotsObj.addUniqueElement( alphaPattern );
        output.write( alphaKey );
        output.write( ReportLogger.stringToBytes( " gs " ) );

        if(apha!=255){
            sortAndGroup(true);
        }

    }

    /**
     * sets the actual color for the Canvas Operator and writes it to PdfDocument writer
     *
     * @param result a ByteWriter result
     */
    private void writeStrokeColor(final ByteWriter result ) {
        setFillColor( lastColorId );
        setFillRgb( lastColorId );
        for ( int t = 0 ; t < 3 ; t++ ) {
            result.writeFloat( fillRgb[ t ] );
            result.write( ' ' );
        }
        result.write( strokeColorOp );
    }

    /**
     * writes the color of lastColorId
     *
     * @param result a ByteWriter result
     */
    private void writeStrokeColorCopy(final ByteWriter result ) {
        setFillColor( lastColorId );
        setFillRgb( lastColorId );
        for ( int t = 0 ; t < 3 ; t++ ) {
            result.writeFloat( fillRgb[ t ] );
            result.write( ' ' );
        }
        result.write( strokeColorOp );
    }

    /** 
     * sets the color id and writes its color
     * 
     * @param newColorId the new color id
     * @param result a ByteWriter result
     */
    private void writeStrokeColorIndexed(final int newColorId, final ByteWriter result ) {
        lastColorId = newColorId;
        setFillColor( lastColorId );
        setFillRgb( lastColorId );
        for ( int t = 0 ; t < 3 ; t++ ) {
            result.writeFloat( fillRgb[ t ] );
            result.write( ' ' );
        }
        result.write( strokeColorOp );
    }

    /** 
     * Returns the font id if it is enabled and available in the current font
     * 
     * @param isBold selects the font if the parameter is true
     * @param fontId parameter for identifying the font
     * @return the selected fontId, or 0
     */
    private int selectIfEnabled(final boolean isBold, final int fontId ) {
        int selected = 0;
        if ( isBold && currentFont.styleAvailable[ fontId ] ) {
            selected = fontId;
        }
        return selected;
    }

    /** 
     * Writes the transform to the Byte Writer
     * 
     * @param transform Affine Transform for moving the element in the right position
     * @param result a ByteWriter result
     */
    private static void writeTransform(final AffineTransform transform, final ByteWriter result ) {
        if ( transform != null && !transform.isIdentity() ) {
            double[] m = new double[ 6 ];
            transform.getMatrix( m );
            writeTransform( result, m, true );
        }
    }

    /** 
     * writes the relative x,y coordinate values and operator to the canvas
     * 
     * @param x a final int x
     * @param y a final int y
     */
    private void writeElementOffset( final int x, final int y ) {
        ByteWriter result = currentElement2.buffer;
        writeRelativeMove( x, toPdfX(y), result ); //move to first Point
    }

    /**
     * Creates the transform for a position, including the shear of the current font.
     * 
     * @param af the transform, can be null
     * @param x x in twips
     * @param y y in twips
     * @return the combined transform
     */
    private AffineTransform transformWithOffset(final AffineTransform af, final int x, final int y ) {
        AffineTransform transform = null;
        transform = transformMatrix( af );
        AffineTransform af2 = AffineTransform.getTranslateInstance( x / 20.0, y / 20.0 );
        af2.concatenate( AffineTransform.getShearInstance( currentFont.italicShear, 0 ) );
        if ( transform != null ) {
            transform.concatenate( af2 );
        } else {
            transform = af2;
        }
        return transform;
    }

    /**
     * Translates the given transform into the page coordinates.
     * 
     * @param af the transform, can be null
     * @return the translated transform or null
     */
    private AffineTransform transformMatrix(AffineTransform af ) {
        AffineTransform transform = null;
        if ( af != null ) {
            double[] m = new double[ 6 ];
            af.getMatrix( m );
            m = translateMatrix( m, findRestorePoint(), restoreMarker(), 0.75 );
            transform = new AffineTransform( m );
        }
        return transform;
    }

    /**
     * writes the XREF header and the first free entry
     *
     * @param  result result Bytewriter
     * @param  xrefOffs number of the xref entries
     */
    private static void writeXrefHeader( final ByteWriter result, final int xrefOffs ) {
        result.write( xrefHeader );
        result.writeInt( xrefOffs );
        result.write( freeEntry );
    }

    /**
     * writes the XREF trailer representing the objects in the PDF (Xref section)
     *
     * @param  result result Bytewriter usually resultDoc
     * @param  xrefOffs position of the xref table
     * @param  totalSize number of the xref entries
     * @param  infObjId additional trailer entries, can be null
     * @param  encrBuf the encryption object
     * @param  id Id of the document, can be null
     */
    private static void writeTrailer( final ByteWriter result,final int xrefOffs, final int totalSize, final ByteWriter infObjId, final PdfObject encrBuf, final ByteWriter id ) {

        result.write( sizeKey );
        result.writeInt( totalSize );
        if ( infObjId != null )
             infObjId.writeTo( result );

        if ( id != null ) {
            result.write( rootKey );
            result.write( ReportLogger.stringToBytes( "/Encrypt " ) );
            result.write( encrBuf.refBytes );
            result.write( ReportLogger.stringToBytes( "\n/ID [<" ) );
            id.writeTo( result );
            result.write( ReportLogger.stringToBytes( ">\n<" ) );
            id.writeTo( result );
            result.write( ReportLogger.stringToBytes( ">] " ) );
            result.write( idTrailerEnd );
        } else
            result.write( rootRefEnd );

        result.writeInt( xrefOffs );
        result.write( eofMarker );
    }

    /**
     * writes MediaBox
     * 
     *
     * @param  resultDoc the target
     * @param  width the width
     * @param  height the height
     */
    private static void writeMediaBox( final ByteWriter resultDoc, final int width, final int height ) {
        resultDoc.write( mediaBoxKey );
        resultDoc.write( '0' );
        resultDoc.write( ' ' );
        resultDoc.write( '0' );
        resultDoc.write( ' ' );
        resultDoc.writeInt( width );
        resultDoc.write( ' ' );
        resultDoc.writeInt( height );
        resultDoc.write( ']' );
    }

    /**
     * PDF objects Factory.
     * The generated PDF objects list is maintained in {@link #objectList}.
     *
     * @param  type Object-Type
     * @param  parent parent object this one belongs to (not required, can be null)
     * @param  append appends the data to parent if true
     * @param  format the format of the object
     * @return the new created object.
     */
    final PdfObject createObject( final int type, final PdfObject parent, final boolean append, final int format ) {
        final PdfObject obj;
        if ( subDocumentLevel != 0 )
            return ((PdfDocument)getMainContext()).createObject( type, parent, append, format );
        switch (type) {
            case 16:
                obj = new PdfFont( this, ++objectCounter, type, parent, append, format );
                fontList2.add( obj );
                break;
            case 23:
                obj = new PdfObject( this, ++objectCounter, type, parent, append, format );
                break;
            case 33:
                obj = new PdfSignatureObject( this, ++objectCounter, parent, append, format );
                break;
            default:
                obj = new PdfObject( this, ++objectCounter, type, parent, append, format );
                break;
        }
        objectList.add( obj );
        return obj;
    }

    /** 
     * Creates a PDF object with id 0 that is not added to the object list.
     * In a sub document the main document creates a registered object.
     *
     * @param  type Object-Type
     * @param  parent parent object this one belongs to (not required, can be null)
     * @param  append appends the data to parent if true
     * @param  format the format of the object
     * @return the new created object.
     */
    private PdfObject createDetachedObject( final int type, final PdfObject parent, final boolean append, final int format ) {
        if ( subDocumentLevel != 0 )
            return ((PdfDocument)getMainContext()).createObject( type, parent, append, format);
        return new PdfObject( this, 0, type, parent, append, format );
    }

    /**
     * 
     * Draws the element without a fore color. Nothing is drawn if the back color is -1.
     * @param x zoomedX
     * @param y zoomedY
     * @param width zoomedWidth
     * @param height zoomedHeight
     * @param element Element with all required informations
     */
    final void drawElementAt( final int x, final int y, final int width, final int height, final Element element ) {
        int backColor = element.evaluateBackColor( this );
        if(backColor==0xFFFFFFFF) {
            return;
        }
        element.foreColor=0xFFFFFFFF;
        int y1 = y+offsetTop;
        drawElement( x, y1, x+width, y1+height, element );
    }

    /**
     * Compresses the content of the given writer into {@link #compressBuffer}.
     */
    final void writeBuffer( final ByteWriter resultPage ) {
        byte[] buffer = resultPage.getBuffer();
        int length = resultPage.size();

        compressAndWrite(buffer, length );
    }

    /**
     * Compresses the given data into {@link #compressBuffer}.
     * @param buffer the data
     */
    final void setCompressedContent( final byte[] buffer ) {
        compressAndWrite( buffer, buffer.length );
    }

    /**
     * Compresses the given data into {@link #compressBuffer}. A null buffer leaves it empty.
     * @param buffer the data
     * @param length the number of bytes to compress
     */
    private void compressAndWrite( final byte[] buffer, final int length ) {
        compressBuffer.reset();

        if (buffer==null) {
            return;
        }
        try {
            Deflater deflater = new Deflater();
            DeflaterOutputStream dfout = new DeflaterOutputStream( compressBuffer, deflater );
            dfout.write( buffer , 0, length );
            dfout.close();
            deflater.end();
        } catch ( Throwable t ) {
            ReportLogger.logWarning(t.getMessage());
        }
    }

    /**
     * Writes all collected objects, the xref table and the trailer into the page list.
     */
    private static void writeDocument( final ObjectList objectList, final ByteWriter infObjId, final ByteArrayList pages, final PdfObject encrBuf, final ByteWriter id ) {
        int docPagesSize, objIds = 0, headerLen = 0;
        docPagesSize = objectList.size();

        ByteWriter resultBuf = new ByteWriter();
        ByteWriter resultDoc = new ByteWriter();
        resultDoc.write( trailerStart );

        ByteWriter resultXref = new ByteWriter();
        resultBuf.write( pdfHeader );
        resultBuf.write( binaryComment );

        headerLen = pdfHeader.length+binaryComment.length;

        int startxref = headerLen;
        writeXrefHeader( resultXref, docPagesSize+1 );
        PdfObject obj;
        int currPage = 0;
        PdfSignatureObject signatureObject = null;
        int signatureObjectId = -1;

        for ( int t = 0 ; t < docPagesSize ; t++) {
            resultXref.write( ReportLogger.stringToBytes( offsetFormat.format( startxref ) ) );
            resultXref.write( inUseEntry );
            obj = (PdfObject)objectList.get( t );

            if ( obj.isActive() ) {

                switch (obj.objType) {
                    case 3:
                        // a new page starts; hand over the collected bytes of the previous one
                        if ( currPage != 0 ) {
                            pages.set( resultBuf.toByteArray(), currPage );
                            resultBuf.reset();
                        }
                        currPage++;
                        break;
                    case 33:
                        signatureObject = (PdfSignatureObject)obj;
                        signatureObjectId = signatureObject.finishStream();
                        signatureObject.writeByteRange( resultBuf.size(), startxref );
                        break;
                }
                int objLen = obj.appendStreamTo( resultBuf );
                startxref+=objLen;
            }

            objectList.set( null, t );
        }

        writeTrailer( resultDoc, startxref, docPagesSize+1, infObjId, encrBuf, id );

        resultXref.writeTo( resultBuf );
        startxref+=resultXref.size();
        startxref += appendTrailer(resultBuf, resultDoc);

        //set last Page directly
        if ( currPage != 0 )
            if ( pages.size() > currPage )
                pages.set( resultBuf.toByteArray(), currPage );
            else
                pages.add( resultBuf.toByteArray() );

        if (signatureObject != null) {
            signatureObject.fillSignature(pages, startxref, signatureObjectId);
        }
    }

    /**
     * rectangle
     */
    private void writeRectangle( final int x, final int y, final int width, final int height, final ByteWriter output, final int lineStyle, int lineWidth, final int fillStyle ) {
        if ( lineStyle > 0 ) {
            if ( lineStyle != 1 ) {
                lineWidth = 10;
            }
            applyLineStyle(lineStyle, lineWidth, output);
        } else if ( fillStyle == 0 )
            return;
        output.writeScaledInt( x );
        output.write( ' ' );
        output.writeScaledInt( y-height );
        output.write( ' ' );
        output.writeScaledInt( width );
        output.write( ' ' );
        output.writeScaledInt( height );
        output.write( ' ' );
        output.write( ReportLogger.stringToBytes( "re " ) );
        if ( fillStyle != 0 ) {
            if ( lineStyle > 0 )
                output.write( closedStrokeOp );
            else
                output.write( strokeOperator );
        } else {
            output.write( closeOperator );
        }
    }

    /**
     * Draws a rounded rectangle, optionally with a double line and a drop shadow.
     * A line style of 2 draws a second, inner outline.
     */
    private void writeRoundRect( final int left, final int top, final int right, final int bottom, int arcWidth, int arcHeight, final int lineStyle, final int lineWidth, final int fillColor, final int lineColor, final int shadowTransparency, final int shadowColor, final boolean fill, final boolean border, final boolean shadow, final boolean stateSaved ) {
        boolean drawStraightEdges = true;
        int width = Math.abs( right - left );
        int height = Math.abs( bottom - top );
        if ( arcWidth > width ) {
            arcWidth = width;
        }
        if ( arcHeight > height ) {
            arcHeight = height;
        }
        // the arcs cover the whole shape, so there are no straight edges between them
        if ( arcWidth == width && arcHeight == height ) {
            drawStraightEdges = false;
        }
        int innerLeft = left + lineWidth / 2;
        int innerRight = right - lineWidth / 2;
        int innerTop = top - lineWidth / 2;
        int innerBottom = bottom + lineWidth / 2;
        int[] startX = new int[ 4 ];
        int[] startY = new int[ 4 ];
        int[] endX = new int[ 4 ];
        int[] endY = new int[ 4 ];
        int halfArcWidth = arcWidth / 2;
        int halfArcHeight = arcHeight / 2;
        computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, innerLeft, innerRight, innerTop, innerBottom );
        // factor for the bezier control points of the corner arcs
        double factor = 0.5235987755982988;
        int ctrlX = (int)( halfArcWidth * factor );
        int ctrlY = (int)( halfArcHeight * factor ) * 3 / 4;
        int[] ctrl1X = new int[ 4 ];
        int[] ctrl1Y = new int[ 4 ];
        int[] ctrl2X = new int[ 4 ];
        int[] ctrl2Y = new int[ 4 ];
        computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, innerLeft, innerRight, innerTop, innerBottom, ctrlX, ctrlY );
        boolean drawFill = fill;
        if ( lineStyle == 2 ) {
            drawFill = false;
        }
        if ( fill || border ) {
            writeCurvePath( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, true, drawFill, border, drawStraightEdges );
        }
        if ( lineStyle == 2 ) {
            int left2 = innerLeft + 2 * lineWidth;
            int right2 = innerRight - 2 * lineWidth;
            int top2 = innerTop - 2 * lineWidth;
            int bottom2 = innerBottom + 2 * lineWidth;
            int width2 = width - 4 * lineWidth;
            int height2 = height - 4 * lineWidth;
            int arcWidth2 = arcWidth - 4 * lineWidth;
            int arcHeight2 = arcHeight - 4 * lineWidth;
            if ( arcWidth2 > width2 ) {
                arcWidth2 = width2;
            }
            if ( arcHeight2 > height2 ) {
                arcHeight2 = height2;
            }
            if ( arcWidth2 == width2 && arcHeight2 == height2 ) {
                drawStraightEdges = false;
            }
            int halfArcWidth2 = arcWidth2 / 2;
            int halfArcHeight2 = arcHeight2 / 2;
            int ctrlX2 = (int)( halfArcWidth2 * factor );
            int ctrlY2 = (int)( halfArcHeight2 * factor ) * 3 / 4;
            computeCornerPoints( startX, startY, endX, endY, halfArcWidth2, halfArcHeight2, left2, right2, top2, bottom2 );
            computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, left2, right2, top2, bottom2, ctrlX2, ctrlY2 );
            if ( fill || border ) {
                writeCurvePath( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, true, fill, border, drawStraightEdges );
            }
        }
        if ( shadow ) {
            int alpha = Math.round( shadowTransparency * 0.5F );
            boolean restored = writeColorState( alpha, shadowColor, writeColorState( alpha, shadowColor, stateSaved, true ), false );
            ByteWriter output = currentElement2.buffer;
            if ( !restored ) {
                writeSaveState( output );
                pushStack();
                restored = true;
            }
            if ( lineStyle == 2 ) {
                computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, innerLeft, innerRight, innerTop, innerBottom );
                computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, innerLeft, innerRight, innerTop, innerBottom, ctrlX, ctrlY );
            }
            writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
            int shadowLeft = left + 60;
            int shadowRight = right + 60;
            int shadowTop = top - 60;
            int shadowBottom = bottom - 60;
            computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, shadowLeft - 30, shadowRight, shadowTop + 30, shadowBottom );
            computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, shadowLeft - 30, shadowRight, shadowTop + 30, shadowBottom, ctrlX, ctrlY );
            writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
            output.write( ReportLogger.stringToBytes( " h W* n\n" ) );
            computeCornerPoints( startX, startY, endX, endY, halfArcWidth, halfArcHeight, shadowLeft, shadowRight, shadowTop, shadowBottom );
            computeControlPoints( ctrl1X, ctrl2X, ctrl1Y, ctrl2Y, shadowLeft, shadowRight, shadowTop, shadowBottom, ctrlX, ctrlY );
            writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
            output.write( ReportLogger.stringToBytes( " h W* n\n" ) );
            writeCurveSegments( startX, startY, endX, endY, ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, 4, drawStraightEdges, output );
            output.write( ReportLogger.stringToBytes( " b\n" ) );
            if ( restored ) {
                writeRestoreState( output );
                popStack();
            }
        }
    }

    /**
     * Computes the bezier control points of the four corner arcs.
     */
    private static void computeControlPoints( final int[] ctrl1X, final int[] ctrl2X, final int[] ctrl1Y, final int[] ctrl2Y, final int left, final int right, final int top, final int bottom, final int dx, final int dy ) {
        ctrl1X[ 0 ] = left;
        ctrl1Y[ 0 ] = top - dy;
        ctrl2X[ 0 ] = left + dx;
        ctrl2Y[ 0 ] = top;
        ctrl1X[ 1 ] = right - dx;
        ctrl1Y[ 1 ] = top;
        ctrl2X[ 1 ] = right;
        ctrl2Y[ 1 ] = top - dy;
        ctrl1X[ 2 ] = right;
        ctrl1Y[ 2 ] = bottom + dy;
        ctrl2X[ 2 ] = right - dx;
        ctrl2Y[ 2 ] = bottom;
        ctrl1X[ 3 ] = left + dx;
        ctrl1Y[ 3 ] = bottom;
        ctrl2X[ 3 ] = left;
        ctrl2Y[ 3 ] = bottom + dy;
    }

    /**
     * Computes the start and end points of the four corner arcs.
     */
    private static void computeCornerPoints( final int[] startX, final int[] startY, final int[] endX, final int[] endY, final int halfArcWidth, final int halfArcHeight, final int left, final int right, final int top, final int bottom ) {
        startX[ 0 ] = left;
        startY[ 0 ] = top - halfArcHeight;
        endX[ 0 ] = left + halfArcWidth;
        endY[ 0 ] = top;
        startX[ 1 ] = right - halfArcWidth;
        startY[ 1 ] = top;
        endX[ 1 ] = right;
        endY[ 1 ] = startY[ 0 ];
        startX[ 2 ] = right;
        startY[ 2 ] = bottom + halfArcHeight;
        endX[ 2 ] = startX[ 1 ];
        endY[ 2 ] = bottom;
        startX[ 3 ] = endX[ 0 ];
        startY[ 3 ] = bottom;
        endX[ 3 ] = left;
        endY[ 3 ] = startY[ 2 ];
    }

    /**
     * Writes a closed curve path into a new canvas element and strokes or fills it.
     */
    private void writeCurvePath( final int[] x1s, final int[] y1s, final int[] x1c, final int[] y1c, final int[] x4s, final int[] x4c, final int[] y4s, final int[] y4c, final int numberOfnoncompute, final boolean isCurved, final boolean doDrawBorder, final boolean outerShapeFillStyle, final boolean makeParallel ) {
        currentElement2 = new PDFElement( 5, null );
        final ByteWriter output = currentElement2.buffer;
        writeCurveSegments( x1s, y1s, x1c, y1c, x4s, x4c, y4s, y4c, numberOfnoncompute, makeParallel, output );
        if ( doDrawBorder ) {
            if ( outerShapeFillStyle )
                output.write( fillStrokeOperator );
            else
                output.write( strokeOperator );
        } else if ( isCurved )
            output.write( closeStrokeOperator );
        else
            output.write( closeOperator );
    }

    /**
     * Writes the curve segments of a path. With isCurved the straight lines between the segments are written too.
     */
    private static void writeCurveSegments( final int[] x1s, final int[] y1s, final int[] x1c, final int[] y1c, final int[] x4s, final int[] x4c, final int[] y4s, final int[] y4c, final int numberOfnoncompute, final boolean isCurved, final ByteWriter output ) {
        output.writeScaledInt( x1s[ 0 ] );
        output.write( ' ' );
        output.writeScaledInt( y1s[ 0 ] );
        output.write( lineOperator );
        for ( int t = 0 ; t < numberOfnoncompute ; t++) {
            output.writeScaledInt( x4s[ t ] );
            output.write( ' ' );
            output.writeScaledInt( x4c[ t ] );
            output.write( ' ' );
            output.writeScaledInt( y4s[ t ] );
            output.write( ' ' );
            output.writeScaledInt( y4c[ t ] );
            output.write( ' ' );
            output.writeScaledInt( x1c[ t ] );
            output.write( ' ' );
            output.writeScaledInt( y1c[ t ] );
            output.write( curveEndOp );//CURVETO
            if ( isCurved && t!=numberOfnoncompute-1) {
                output.writeScaledInt( x1s[ t+1 ] );
                output.write( ' ' );
                output.writeScaledInt( y1s[ t+1 ] );
                output.write( ' ' );
                output.write( curveLineOp );
            }

        }
    }

    /**
     * Writes the background, the borders and the drop shadow of an element.
     * 
     * @param x x position
     * @param y y position
     * @param width the width
     * @param height the height
     * @param element the element
     * @param outputDoc the output
     */
    final void writeElementBorder(final int x, final int y, final int width, final int height, final Element element, final ByteWriter outputDoc ) {
        final int c = element.evaluateBackColor( this );
        final int col = element.evalForeColor( this );

        final int caInner = ColorUtils.getTransparency( c );
        final int caOuter = ColorUtils.getTransparency( col );

        final boolean shadowElement = element.evalDropShadow( this ) && caOuter != 0;
        final boolean fillInner = caInner != 0;
        final boolean fillOuter = caOuter != 0 && ( element.evalLeftLineStyle(this) != 0 || element.evalRightLineStyle( this ) != 0 || element.evalTopLineStyle( this ) != 0 || element.evalBottomLineStyle( this ) != 0 );

        if ( !fillInner && !fillOuter && !shadowElement )
            return;
        int y1 = offsetTop+offsetY;
        y1 += y+marginTop;

        int x1 = offsetLeft+offsetX;
        x1 += x+marginLeft;

        final int cold = c & 0x00FFFFFF;
        final int cols = col & 0x00FFFFFF;

        boolean isrestored = false;
        if ( currentElement2 == null || currentElement2.isStreamType() )
            currentElement2 = new PDFElement( 3, null );

        if ( fillInner && needsPatternUpdate(caInner, cold, false) ) {
             isrestored = writeColorOp( caInner, c, false, false, currentElement2.buffer );
        }
        if ( fillOuter && needsPatternUpdate(caOuter, cols, true) ) {
            isrestored = writeColorState( caOuter, col, isrestored, true );//Color
        }

        final int transColor = col;
        drawBorders( element, currentElement2, x1, y1, width, height, transColor != 0xFFFFFFFF );

        if ( shadowElement ) {
            isrestored = drawPolyline( caOuter, cols, isrestored, borderColors );
        }

        if ( isrestored) {
            if ( currentElement2 == null || currentElement2.isStreamType() )
                currentElement2 = new PDFElement( 3, null );
            writeRestoreState( currentElement2.buffer );
            popStack();
        }
    }

    private static void writeRectangleOperator( ByteWriter h, int count, int[] xs, int[] ys, boolean close, boolean fill, boolean stroke ) {
        h.writeInt( xs[0] );
        h.write( ' ' );
        h.writeInt( ys[0] );
        h.write( lineOperator );
        for( int index = 1; index < count; index++ ) {
            h.writeInt( xs[index] );
            h.write( ' ' );
            h.writeInt( ys[index] );
            h.write( curveLineOp );
        }
        if( close ) {
            if( fill ) {
                if( stroke ) {
                    h.write( fillStrokeOperator );
                } else {
                    h.write( closeFillStrokeOperator );
                }
            } else {
                h.write( closeStrokeOperator );
            }
        } else {
            if( fill ) {
                if( stroke ) {
                    h.write( closedStrokeOp );
                } else {
                    h.write( fillOperator );
                }
            } else {
                h.write( closeOperator );
            }
        }
    }

    public final FontDescriptor layoutText( String fontName, int style, int size, String encoding ) {
        PdfFont pdfFont = findFont( fontName, encoding, style, currentFont );
        return pdfFont.createDescriptor( size, fontName );
    }

    private int renderElement( Element element, ByteWriter h, int y ) {

        setOutput( h );
        setCurrentElement( element );
        hasPendingRect = false;
        int grownHeight = elementRenderer.layoutElement( element, y, true, element.evalCanGrow( this ) );

        if( grownHeight > 0 ) {
            markStackDepth();
            ByteWriter childh = h;
            int x = element.xPosition;
            int elementY = element.yPosition;
            int width = element.width;
            int height = grownHeight;
            writeElementBorder( x, elementY, width, height, element, childh );

            if (currentElement2 == null || currentElement2.isStreamType()) {
                currentElement2 = new PDFElement( 3, null );
            }
            writeSaveState( currentElement2.buffer );
            pushStack();
            int x2 = element.xPosition;
            int y2 = element.yPosition;
            int width2 = element.width;
            int height2 = grownHeight;
            writeClipRect( x2, y2, width2, height2, currentElement2.buffer );

            int rotation = CellUtil.getTextRotation((TextProperties) element);

            if( rotation != 0 ) {
                boolean flush = false;
                if(element.type == 36) {
                    FieldElement fieldElement = (FieldElement) element;
                    if( fieldElement.getTextMode( this ) == 3) {
                        flush = true;
                    }
                }
                int transformY = toPdfX( element.yPosition + marginTop + offsetY + paddingTop );
                int transformX = element.xPosition + marginLeft + offsetX + paddingLeft;
                int transformW = element.width;
                int transformH = element.height;
                writeRotatedText( 
                    cellBuffer, 
                    rotation, 
                    transformX, 
                    transformY, 
                    transformW, 
                    transformH, 
                    false );
                if(flush) {
                    pushStack();
                    cellBuffer.writeTo( currentElement2.buffer );
                    cellBuffer.setSize( 0 );
                }
                else {
                    resetContentBuffers();
                }
                currentTextPosition = lastImageId;
            } else {
                // remember the clip rectangle for images drawn inside this element
                marginValues[0] = element.xPosition + marginLeft + offsetX + paddingLeft;
                marginValues[1] = element.yPosition + marginTop + offsetY + paddingTop + grownHeight;
                marginValues[2] = element.width;
                marginValues[3] = grownHeight;
                hasPendingRect = true;
            }

            int linkX = element.xPosition;
            int linkY = element.yPosition;
            int linkWidth = element.width;
            int linkHeight = grownHeight;
            addElementLink( linkX, linkY, linkWidth, linkHeight, element, h );
            elementRenderer.writeElement( element );
            if( CellUtil.getTextRotation( (TextProperties) element ) != 0 ) {
                cellBuffer.setSize( 0 );
                clipDepth2 = -1;
                lastColorId = -1;
                flushText( );
                clearTextBuffer( );
            }
            if( pendingBookmarks != null ) {
                flushRotatedTexts( );
            }

            if (currentElement2 == null || currentElement2.isStreamType()) {
                currentElement2 = new PDFElement( 3, null );
            }
            writeRestoreState( currentElement2.buffer );
            popStack();
            restoreStackDepth();
            return element.yPosition + grownHeight;
        }
        String hyperlink = element.evalHyperlinkUrl( this );
        if( hyperlink != null ) {
            int transformY0 = element.yPosition + marginTop + offsetY + paddingTop;
            int transformX0 = element.xPosition + marginLeft + offsetX + paddingLeft;
            int transformX1 = transformX0 + element.width;
            int transformY1 = toPdfX( transformY0 + element.height );
            addNamedAnnotation( transformX0, toPdfX( transformY0 ), transformX1, transformY1, hyperlink );
        }
        return 0;
    }

    public final void renderLayoutObject( Chunk layoutContext, int x, int y, int space ) {

        switch (layoutContext.getHeight()) {
            case 1: {
                LayoutTextItem textInfo = (LayoutTextItem) layoutContext;
                TextRun textFormat = textInfo.getFormat();
                int colorValue = textFormat.getFontStyle();
                int transparency = ColorUtils.getTransparency(colorValue);
                if (transparency == 0) {
                    return;
                }
                int minPadding = colorValue & 0xFFFFFF;
                boolean writeState = false;
                currentElement2 = new PDFElement(3, null);
                if (writeFillOp(transparency, minPadding, false)) {
                    writeState = writeFillOpPair(transparency, minPadding, false, false, currentElement2.buffer);
                }
                if (writeFillOp(transparency, minPadding, true)) {
                    writeState = writeFillOpPair(transparency, minPadding, writeState, true, currentElement2.buffer);
                }
                int rotation = CellUtil.getTextRotation((TextProperties) getCurrentElement());
                int rotationType = CellUtil.getGlyphOrientation((TextProperties) getCurrentElement());
                FontDescriptor fd = textInfo.getFont();
                PdfFont pdf = getFont(fd);
                if (rotation != 0) {
                    writeTextOp();
                }
                if (!isPresent(currentElement2) || rotation != 0) {
                    currentElement2 = new PDFElement(1, this.cellBuffer);
                }
                ByteWriter h = currentElement2.buffer;
                int pointSize = fd.getSize();
                boolean bold = textFormat.isUnderline();
                int minSpaceWidth = textFormat.isStrikeout() ? fd.getAscent() / 4 : 0;
                int ey = y + marginTop + offsetY + paddingTop;
                int ex = x + marginLeft + offsetX + paddingLeft;
                writeTextRun(textInfo.getText(), ex, ey, h, minPadding, pdf, pointSize, rotation, bold, minSpaceWidth, textInfo.getWidth(), false, null, rotationType, fd);
                if (rotation != 0 && currentElement2 != null) {
                    currentElement2.finish();
                }
                if (writeState) {
                    flushText();
                    currentElement2 = new PDFElement(3, null);
                    writeRestoreState(currentElement2.buffer);
                    popStack();
                }
                break;
            }
            case 3: {
                renderLayoutText((LayoutContext) layoutContext, x, y, CellUtil.getTextRotation((TextProperties) getCurrentElement()));
                break;
            }
            case 4: {
                ListChunk layoutListItem = (ListChunk) layoutContext;
                if (layoutListItem.isBeginning()) {
                    currentTextBuffer = currentText;
                    return;
                }
                // drop the last level from the numbering prefix
                int idx = -1;
                int i;
                for (i = currentTextBuffer.length() - 1; i >= 0; i--) {
                    if (currentTextBuffer.charAt(i) == '.') {
                        if (idx > -1) {
                            currentTextBuffer = currentTextBuffer.substring(0, i + 1);
                            break;
                        }
                        idx = i;
                    }
                }
                if (i <= 0) {
                    currentTextBuffer = "";
                    return;
                }
                break;
            }
            case 6: {
                ImageItem layoutImage = (ImageItem) layoutContext;
                Image image = layoutImage.getImage();
                // scale to twips
                int width = layoutImage.getWidth() * 15;
                int height = layoutImage.getHeight() * 15;
                int iy = toPdfX(y + (marginTop + offsetY + paddingTop + height));
                int ix = x + (marginLeft + offsetX + paddingLeft);
                if (hasPendingRect) {
                    beginClip(marginValues[0], marginValues[1], marginValues[2], marginValues[3]);
                }

                writeImage(image, ix, iy, width, height, null, false);
                if (hasPendingRect) {
                    writeEndOfLine();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Draws the collected list bullets and clears the list.
     */
    private void flushRotatedTexts() {
        if (pendingBookmarks != null) {
            flushText();
            fontsEmbedded = true;
            int rotation = CellUtil.getTextRotation((TextProperties) getCurrentElement());
            if (rotation != 0) {
                bulletTransformBuffer = new ByteWriter();
                int ty = toPdfX(getCurrentElement().yPosition + marginTop + offsetY + paddingTop);
                int tx = getCurrentElement().xPosition + marginLeft + offsetX + paddingLeft;
                writeRotatedText(bulletTransformBuffer, rotation, tx, ty, getCurrentElement().width, getCurrentElement().height, false);
            }
            Color color = getCurrentColor();
            setCurrentColor(ColorPalette.DEFAULT_COLOR);
            Iterator iterator = pendingBookmarks.iterator();
            while (iterator.hasNext()) {
                cellBuffer.setSize(0);
                lastColorId = -1;
                clipDepth2 = -1;
                BulletItem bullet = (BulletItem) iterator.next();
                int size = bullet.getItem().getBulletSize();
                int shift = CellUtil.getTextRotation((TextProperties) getCurrentElement()) != 0 ? size * 2 : size;
                int bulletX = bullet.getX();
                int bulletY = bullet.getY() - shift;
                switch (bullet.getType()) {
                    case 1:
                        drawDiscBullet(bulletX, bulletY, 75, 75);
                        continue;
                    case 2:
                        drawCircleBullet(bulletX, bulletY, 90, 90);
                        continue;
                    default:
                        drawSquareBullet(bulletX, bulletY, 90, 90);
                        continue;
                }
            }
            pendingBookmarks.clear();
            pendingBookmarks = null;
            setCurrentColor(color);
            flushText();
            cellBuffer.setSize(0);
            bulletTransformBuffer = null;
            fontsEmbedded = false;
        }
    }

    private void writeLayoutItem( LayoutContext item, int x, int y, int level ) {
        if (pendingBookmarks == null) {
            pendingBookmarks = new ArrayList<>();
        }
        pendingBookmarks.add(new BulletItem(item, x, y, level));
    }

    private void renderLayoutText( LayoutContext tree, int x, int y, int space ) {
        switch( tree.getLevel() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                int breakSpace = 0;
                TextRun trl = tree.getFormat();
                String breakChars = new StringBuffer().append( ReportLogger.formatPageNumber( tree.getNumber(), tree.getLevel() ) ).append( "." ).toString();
                currentText = breakChars;
                breakChars = new StringBuffer().append( breakChars ).append( " " ).toString();
                if (trl != null) {
                    FontDescriptor fd = trl.getFont();
                    breakSpace = fd.getStringWidth( currentText );
                    PdfFont pdf = getFont(fd);
                    fd.getStringWidth( currentText );
                    int colorId = trl.getFontStyle();
                    int ty;
                    int tx;
                    int breakCharIndex;
                    if (!isPresent(currentElement2)) {
                        currentElement2 = new PDFElement(1, this.cellBuffer);
                    }
                    ByteWriter h = currentElement2.buffer;
                    int px = fd.getSize();
                    boolean bold = trl.isUnderline();
                    int breakHeight = 0;
                    if (trl.isStrikeout()) {
                        breakHeight = fd.getAscent() / 4;
                    }
                    ty = y + marginTop + offsetY + paddingTop;
                    tx = x + marginLeft + offsetX + paddingLeft;
                    breakCharIndex = space;
                    writeTextRun(breakChars, tx, ty, h, colorId, pdf, px, breakCharIndex, bold, breakHeight, breakSpace, true, null, 4, fd);
                    return;
                }
                break;
            }
            default: {
                writeLayoutItem(tree, x, y, tree.getLevel());
            }
        }
    }

    ByteWriter bulletTransformBuffer = null;

    final void writeTextRun( String str, int x, int y, ByteWriter h, int color, PdfFont pdfFont, int fontSize, int textRotation, boolean bold, int space, int width, boolean insertBreak, AffineTransform at, int transformType, FontDescriptor fontDesc ) {
        writeTextInternal( str, x, y, color, pdfFont, fontSize, textRotation, bold, space, width, insertBreak, at, transformType, fontDesc, h );
    }

    private void writeTextInternal( String str, int x, int y, int color, PdfFont font, int fontSize, int textRotation, boolean bold, int space, int breakWidth, boolean insertBreak, AffineTransform at, int transformType, FontDescriptor fontDesc, ByteWriter h ) {

        if (insertBreak) {
            if (color != clipDepth2) {
                clipDepth2 = color;
                writeFillColor( currentElement2.buffer );
            }
            if (color != lastColorId) {
                lastColorId = color;
                writeStrokeColorCopy( currentElement2.buffer );
            }
        }

        if( fontContext.children == null ) {
            fontContext.children = new ObjectList();
        }
        if( fontContext.children.indexOf( font) == -1 ) {
            fontContext.children.add( font );
        }

        int fontModel = font.mode;
        boolean fontChanged = changeFont(font, fontSize, fontModel);

        int iMarkState = selectIfEnabled(fontChanged, fontModel);

        boolean fontSwitched = iMarkState != 0;

        boolean closeText = false;
        boolean useSpecialY = false;
        if (fontChanged) {
            switch (iMarkState) {
                case 1:
                    closeText = true;
                    break;
                case 3:
                    closeText = true;
                case 2:
                    useSpecialY = true;
                    break;
                default:
                    break;
            }

            if (closeText) {
                h.write(beginTextOperator);
                lastImageId = -1;
                h.write(endTextOperator);
            }

            h.write((byte[]) this.currentFont.getResourceName(0));
            h.write(' ');
            h.writeInt(colorIndex);
            h.write(tfOperator);
        }

        if (transformType == 0) {
            transformType = 4;
        }

        if (BidiUtil.containsRtl(str)) {
            str = BidiUtil.reorderBidi(str, null, transformType == 4);
        }

        int unusedOffset = 0;
        boolean writeText;
        if (transformType != 4) {
            writeText = writeRotatedText(str, font, h, x, y, transformType, 
                    transformMatrix(at), 
                    useSpecialY, 
                    fontDesc);
        }
        else {
            AffineTransform ats = transformWithOffset(at, x, toPdfX(y));
            if (ats != null) {
                writeTransform(ats, h);
            }
            else {
                writeElementOffset(x, y);
            }

            if (currentFont.hexEncoded ) {
                h.write('<');
            }
            else {
                h.write('(');
            }

            writeText = true;
            writeEncodedString(str, 0, str.length(), font, h);
        }
        if( writeText ) {
            if( font.hexEncoded ) {
                h.write( closeHexString );
            }
            else {
                h.write( closeLiteralString );
            }
        }

        if (bold) {
            if (textRotation != 0 || cellBuffer.size() != 0) {
                writeSummaries();
            }

            if (fontSwitched) {
                writePageLayout(h);
                currentFont = null;
                fontSwitched = false;
            }

            drawStrokeWithOffset( x, y + 30, x + breakWidth, y + 30, 1, 1, false );
        }

        if( space != 0 ) {
            if( textRotation != 0 || cellBuffer.size() != 0 ) {
                writeSummaries();
            }

            if( fontSwitched ) {
                writePageLayout(h);
                currentFont = null;
                fontSwitched = false;
            }

            drawStrokeWithOffset( x, y - space, x + breakWidth, y - space, 1, 1, false );
        }

        if( fontSwitched && isPresent( currentElement2 ) ) {
            writePageLayout(h);
            currentFont = null;
            clipDepth2 = -1;
            lastColorId = -1;
        }

        if( textRotation != 0 || cellBuffer.size() != 0 ) {
            lastBorderStyle = -1;
            lastLineStyle = currentTextPosition;
            lastImageId = currentTextPosition;
            clipDepth2 = -1;
            lastColorId = -1;

        }

    }

    private static void writeEncodedString( String text, int start, int end, PdfFont pdfFont, ByteWriter h ) {
        int len = text.length();
        if( len == 0 ) {
            return;
        }
        if( start < 0 || start >= len || end > len ) {
            throw new RuntimeException( new StringBuffer().append( "index out of bounds: " ).append( start ).append( " : " ).append( end ).toString() );
        }
        if( !pdfFont.embedded ) {
            if (pdfFont.hexEncoded) {
                for (int i = start; i < end; i++) {
                    final char character = text.charAt(i);
                    byte char1 = (byte) (character >> 8);
                    byte char2 = (byte) (character & 0xFF);
                    h.writeHex(char1);
                    h.writeHex(char2);
                }
            } else {
                byte[] bytes = null;
                if (pdfFont.type == 1) {
                    if (pdfFont.isSymbolic()) {
                        bytes = SymbolEncoding.encode(text);
                    } else {
                        String str = PdfFont.normalizeText(text);
                        try {
                            bytes = str.getBytes("Cp1252");
                        } catch (Exception ex) {
                            bytes = str.getBytes();
                        }
                    }
                } else if (pdfFont.type == 3) {
                    bytes = pdfFont.getEncoder().encode(text);
                }
                if (bytes != null) {
                    for (int i = start; i < end; i++) {
                        byte value = bytes[i];
                        switch (value) {
                            case '\t':
                                h.write((byte) ' ');
                                break;
                            case '(':
                            case ')':
                            case '\\':
                                h.write((byte) '\\');
                                // the escaped character follows
                            default:
                                h.write(value);
                                break;
                        }
                    }
                }
            }
        } else if (pdfFont.type == 4) {
            for (int i = start; i < end; i++) {
                char character = text.charAt(i);
                if (character == '\t') {
                    character = ' ';
                }
                if (character == '\n' || character == '\r') {
                    continue;
                }

                pdfFont.registerChar(character, 10);
                char mapped = pdfFont.mapChar(character);

                if (pdfFont.hexEncoded) {
                    byte char1 = (byte) (mapped >> 8);
                    byte char2 = (byte) (mapped & 0xFF);
                    h.writeHex(char1);
                    h.writeHex(char2);
                    continue;
                }

                switch (mapped) {
                    case '(':
                    case ')':
                    case '\\':
                        h.write(0);
                        h.write('\\');
                        h.write(mapped);
                        break;
                    default:
                        byte char1 = (byte) (mapped >> 8);
                        byte char2 = (byte) (mapped & 0xFF);
                        writeEscapedByte(char1, h);
                        writeEscapedByte(char2, h);
                        break;
                }
            }
        }
    }

    private boolean writeRotatedText( String text, PdfFont pdfFont, ByteWriter h, int x, int y, int transformType, AffineTransform at, boolean useSpecialY, FontDescriptor fontDesc ) {
        int curX = x;
        int ty = toPdfX( y );
        if( fontDesc instanceof FontWrapper ) {
            fontDesc = ((FontWrapper) fontDesc).getBaseFont();
        }
        int lineHeight = fontDesc.getAscent();
        int descent = fontDesc.getDescent();

        // shear matrix for the slanted variant of the font
        double[] rangeMatrix = null;
        if (useSpecialY) {
            rangeMatrix = new double[6];
            rangeMatrix[3] = 1.0;
            rangeMatrix[0] = 1.0;
            rangeMatrix[2] = currentFont.skew;
            rangeMatrix[5] = 0;
            rangeMatrix[4] = 0;
            rangeMatrix[1] = 0;
        }

        double[] atMatrix = null;
        if( at != null && !at.isIdentity() ) {
            atMatrix = new double[6];
            at.getMatrix( atMatrix );
        }

        double[] localMatrix = new double[6];
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            int w = fontDesc.getCharWidth( ch );
            switch( transformType ) {
                case 1:
                    // rot 90 degree
                    localMatrix[0] = 0;
                    localMatrix[1] = -1;
                    localMatrix[2] = 1;
                    localMatrix[3] = 0;
                    localMatrix[4] = (curX - (-descent)) / 20d;
                    localMatrix[5] = (ty - -((w + lineHeight) / 2)) / 20d;
                    curX += lineHeight;
                    break;
                case 2:
                    // rot 270 degree
                    localMatrix[0] = 0;
                    localMatrix[1] = 1;
                    localMatrix[2] = -1;
                    localMatrix[3] = 0;
                    localMatrix[4] = ((curX + lineHeight)) / 20;
                    localMatrix[5] = (ty + ((lineHeight - w) / 2)) / 20;
                    curX += lineHeight;
                    break;
                case 3:
                    // rot 180 degree
                    localMatrix[0] = -1;
                    localMatrix[1] = 0;
                    localMatrix[2] = 0;
                    localMatrix[3] = -1;
                    localMatrix[4] = (curX - -w) / 20;
                    localMatrix[5] = (ty - (-lineHeight / 2)) / 20;
                    curX += w;
                    break;
                default:
                    ReportLogger.logError( new StringBuffer().append( "unknown transformation parameter: " ).append( transformType ).toString() );
                    continue;
            }
            if( atMatrix != null ) {
                localMatrix = multiplyMatrix( localMatrix, atMatrix );
            }
            if( rangeMatrix != null ) {
                localMatrix = multiplyMatrix( rangeMatrix, localMatrix );
            }
            writeTextMatrix( h, localMatrix, true );

            if( currentFont.hexEncoded ) {
                h.write( '<' );
            } else {
                h.write( '(' );
            }
            writeEncodedString( text, i, i + 1, pdfFont, h );
            if( pdfFont.hexEncoded ) {
                h.write( closeHexString );
            } else {
                h.write( closeLiteralString );
            }
            writeTextMatrix( h, 1, 0, 0, 1, 0, 0, true );
        }
        return false;
    }

    private PdfFont getFont(FontDescriptor fd) {
        if (nestingLevel != 0) {
            return ((PdfDocument) getParentDocument()).getFont(fd);
        }
        PdfFont pdf = null;
        if ((fd instanceof FontWrapper) && (((FontWrapper) fd).getBaseFont() instanceof PooledFont)) {
            return (PdfFont) ((PooledFont) ((FontWrapper) fd).getBaseFont()).getNativeFont();
        }
        if (fd instanceof PooledFont) {
            pdf = (PdfFont) ((PooledFont) fd).getNativeFont();
        } else {
            pdf = (PdfFont) fontMap.get(fd);
        }
        if (pdf == null)
         {
            ReportLogger.logWarning("pdf font not found");
        }
        return pdf;
    }

    final void setFontRef( PdfFont pdf, FontDescriptor fd ) {
        if (nestingLevel != 0) {
            ((PdfDocument) getParentDocument()).setFontRef(pdf, fd);
        } else if (fd instanceof PooledFont) {
            if (pdf.type != 3) {
                throw new RuntimeException("invalid type of pdf font: " + pdf.type);
            }
            ((PooledFont) fd).setNativeFont(pdf);
        } else {
            fontMap.put(fd, pdf);
        }
    }

    transient PdfObject objAnnot;

    private transient PdfObject savedCurrentObj;

    private transient PdfObject savedBorderStateTop;

    String lastText = "";

    com.inet.report.util.ByteWriter textBuffer = null;

    private boolean renderBodyEnabled = true;

    private int elementCount;

    final Object resolveElement( Element element, CancelException resObj ) {
        NumberFormat format = NumberFormat.getNumberInstance( locale );
        ReportLogger.configureNumberFormat(format, locale, numberFormatSettings);
        String pos = format.format(0);
        if (element.type == 36) {
            AbstractFontElement ame=(AbstractFontElement)element;
            writeFontEntry( ame.getFontName(), ame.resolveFont( this ), ame.getFontSizeTwips(), pos );
        } else if(element.type==35){
            Text text=(Text)element;
            Paragraph para;
            AbstractFontElement ame;
            for(int i=0;i<text.paragraphs.length;i++) {
                para=text.paragraphs[i];
                for(int j=0;j<para.elements.length;j++) {
                    ame=para.elements[j];
                    writeFontEntry( ame.getFontName(), ame.resolveFont( this ), ame.getFontSizeTwips(), ame.label+pos );
                }
            }
        }
        if (currentPageData == null) {
            currentPageData = resObj;
        }
        clearAllFlags();
        return null;
    }

    final void onSubreportFailed( ReportContext callingDocument, Subreport element ) {
        restoreState();
    }

    private void saveState() {
        if (savePoint == null) {
            savePoint = (RendererPDFSavePoint)createSavePoint();
        }
        saveEngineState( (ReportContext.RendererSavePoint) savePoint );
    }

    private void restoreState() {
        if (savePoint != null) {
            restoreEngineState( savePoint );
        } else {
            ReportLogger.logError("pdf export: save point not found");
        }
    }

    private void resetContentBuffers() {
        overflowBuffer.setLength(0);
        cellBuffer.appendTo(overflowBuffer);
        cellBuffer.setLength(0);
    }

    private com.inet.report.util.ByteWriter takeContentBuffer() {
        cellBuffer.setLength(0);
        overflowBuffer.appendTo(cellBuffer);
        return overflowBuffer;
    }

    private void clearTextBuffer() {
        overflowBuffer.setLength(0);
    }

    private boolean writeClipRect(int x, int y, int w, int h) {
        boolean clip = true;
        if (currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows(); // write previous current2 into main buffer if needed
            currentElement2 = new PDFElement(3, null);
        }
        com.inet.report.util.ByteWriter buffer = currentElement2.buffer;
        buffer.write(' ');
        writeSaveState( buffer );
        buffer.writeInt(x);
        buffer.write(' ');
        buffer.writeInt(toPdfX(y));
        buffer.write(' ');
        buffer.writeInt(w);
        buffer.write(' ');
        buffer.writeInt(h);
        buffer.write(ReportLogger.stringToBytes(" re W n "));
        return clip;
    }

    private void writeEndOfLine() {
        if (currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows(); // write previous current2 into main buffer if needed
            currentElement2 = new PDFElement(3, null);
        }
        currentElement2.buffer.write('\n');
        writeRestoreState( currentElement2.buffer );
    }

    final com.inet.report.util.ByteWriter clearGroupElements( int size ) {
        return beginContentInto(size, null);
    }

    final com.inet.report.util.ByteWriter beginContentInto( int size,com.inet.report.util.ByteWriter currentText ) {
        return beginStream(size, currentText, false);
    }

    final com.inet.report.util.ByteWriter beginStream( int size, com.inet.report.util.ByteWriter currentText, boolean ignorePermanent ) {
        if (currentText != null && currentText.size()>0) {
            cellBuffer.reset();
            currentText.appendTo(cellBuffer);
            currentText.reset();
        }
        if (currentElement2 != null) {
            currentElement2.finish();
        }
        if (size<3) {
            currentElement2 = new PDFElement(1, false, cellBuffer, ignorePermanent );
        } else {
            currentElement2 = new PDFElement(3, false, cellBuffer, ignorePermanent );
        }
        return currentElement2.buffer;
    }

    final PdfGraphics2D renderLoop() {
        return fontSource;
    }

    final void setPdfGraphics( PdfGraphics2D loop ) {
        fontSource = loop;
    }

    final boolean renderBody() {
        if( documentId != 0 )
            return ((PdfDocument)getRootDocument()).renderBody();
        return renderBodyEnabled;
    }

    final void translateTexts() {
        if( documentId != 0 )
            ((PdfDocument)getRootDocument()).translateTexts();
        else
            renderBodyEnabled = false;
    }

    final void setPaint( Paint p_2, boolean setFillColor, com.inet.report.util.ByteWriter out, Composite comp ) {
        if( p_2 instanceof Color ){
            int r=PdfGraphics2D.toRgb( (Color)p_2 );
            int alpha =((Color)p_2).getAlpha();
            if (comp instanceof AlphaComposite) {
                AlphaComposite composite = (AlphaComposite)comp;
                float compositeAlpha = composite.getAlpha();
                alpha = Math.round(compositeAlpha*alpha);
            }
            int gStateIndex = 0;
            setColorOperator(alpha, r, setFillColor, out, false);
        }

        if( setFillColor )
            graphicsState.strokePaint =p_2;
        else
            graphicsState.fillPaint =p_2;
    }

    private void setColorOperator( int alpha, int colorId, boolean setFillColor, com.inet.report.util.ByteWriter out, boolean forceSet ) {
        if( setFillColor ){
            if( forceSet || alpha!=graphicsState.strokeAlpha ){
                writeAlphaState( alpha, out, true);
                if( !forceSet )
                    graphicsState.strokeAlpha=alpha;
            }
            writeStrokeColorIndexed( colorId, out);
        } else {
            if( forceSet || alpha!=graphicsState.fillAlpha ){
                writeAlphaState( alpha, out, false);
                if( !forceSet )
                    graphicsState.fillAlpha=alpha;
            }
            clipDepth2=colorId;
            writeFillColor( out);
        }
    }

    /**
     * @return true if paint and composite are equal to the current graphics state.
     */
    final boolean isSamePaint( Paint paint, boolean isPaint, Composite composite ) {
        if (graphicsState.composite == null) {
            if (composite != null) {
                return false;
            }
        } else if (!graphicsState.composite.equals(composite)) {
            return false;
        }
        Paint current = isPaint ? graphicsState.strokePaint: graphicsState.fillPaint;
        if (paint == current) {
            return true;
        }
        if (paint instanceof Color) {
            if (paint.equals(current)) {
                return true;
            }
        } else if (paint instanceof GradientPaint) {
            if ( current instanceof GradientPaint ) {
                GradientPaint pattern2 = (GradientPaint)paint;
                GradientPaint pattern = (GradientPaint)current;
                if ( pattern2.getColor1().equals(pattern.getColor1())
                    && pattern2.getColor2().equals(pattern.getColor2())
                    && pattern2.getPoint1().equals(pattern.getPoint1())
                    && pattern2.getPoint2().equals(pattern.getPoint2())) {
                    return true;
                }
            }
        } else if (paint instanceof TexturePaint) {
            return current instanceof TexturePaint && ((TexturePaint)paint).equals((TexturePaint)current);
        }
        return false;
    }

    private boolean needsPatternUpdate(int alpha, int colorId, boolean setFillColor) {
        if (alpha != 255)
            return true;
        else if (setFillColor) {
            if (lastColorId != colorId) {
                return true;
            }
        } else if (clipDepth2 != colorId)
            return true;
        return false;
    }

    final void setStroke( BasicStroke stroke, com.inet.report.util.ByteWriter out ) {
        boolean force = false;
        float width = 1, dashPhase = 0;
        float[] dashArray = null;
        int capStyle = BasicStroke.CAP_ROUND;
        int joinStyle = BasicStroke.JOIN_ROUND;
        float miterLength = 1;
        if( stroke==null && graphicsState.stroke ==null )
            return;
        if( stroke!=null ){
            width=stroke.getLineWidth()*0.75f;
            dashArray=stroke.getDashArray();
            dashPhase=stroke.getDashPhase()*0.75f;
            capStyle=stroke.getEndCap();
            joinStyle=stroke.getLineJoin();
            miterLength=stroke.getMiterLimit()*0.75f;
            if (miterLength < 1f) {
                miterLength = 1f;
            }
        }
        if( graphicsState.stroke ==null ){
            // no previous stroke: write the complete stroke information
            force=true;
        }
        if( force || graphicsState.stroke .getLineWidth()!=width ){
            writeLineWidth(width, out);
        }
        if( force || graphicsState.stroke .getDashPhase()!=dashPhase
            || !isEqualValue( graphicsState.stroke .getDashArray(),dashArray ) ){
            writeDashPattern( dashArray, dashPhase, out );
        }
        if( force || graphicsState.stroke .getEndCap()!=capStyle ){
            writeLineCap( capStyle, out );
        }
        if( force || graphicsState.stroke .getLineJoin()!=joinStyle ){
            writeLineJoin( joinStyle, out );
        }
        if( force || graphicsState.stroke .getMiterLimit()!=miterLength ){
            writeMiterLimit( miterLength, out );
        }
        graphicsState.stroke =stroke;
    }

    private static void writeLineWidth( float width, com.inet.report.util.ByteWriter out) {
        out.writeFloat(width);
        out.write(lineWidthOp);
    }

    private static void writeDashPattern( float[] dashArray, float dashPhase, com.inet.report.util.ByteWriter out ) {
        out.write('[');
        if(dashArray!=null) {
            for(int i=0;i<dashArray.length;i++) {
                out.writeFloat(dashArray[i]*0.75f);
                out.write(' ');
            }
        } else {
            dashPhase=0f;
        }
        out.write(']');
        out.write(' ');
        out.writeFloat(dashPhase);
        out.write(ReportLogger.stringToBytes(" d\n"));
    }

    private static void writeLineCap( int cap, com.inet.report.util.ByteWriter out ) {
        switch( cap ){
            default:
            case BasicStroke.CAP_ROUND: out.writeNumber(1); break;
            case BasicStroke.CAP_BUTT: out.writeNumber(0); break;
            case BasicStroke.CAP_SQUARE: out.writeNumber(2); break;
        }
        out.write(ReportLogger.stringToBytes(" J\n"));
    }

    private static void writeLineJoin( int join, com.inet.report.util.ByteWriter out ) {
        switch( join ){
            default:
            case BasicStroke.JOIN_ROUND: out.writeNumber(1); break;
            case BasicStroke.JOIN_MITER: out.writeNumber(0); break;
            case BasicStroke.JOIN_BEVEL: out.writeNumber(2); break;
        }
        out.write(ReportLogger.stringToBytes(" j\n"));
    }

    private static void writeMiterLimit( float miterLength , com.inet.report.util.ByteWriter out ) {
        out.writeFloat(miterLength);
        out.write(ReportLogger.stringToBytes(" M\n"));
    }

    private static boolean isEqualValue( Object obj1, Object obj2 ) {
        if( obj1==null ){
            return obj2==null;
        }
        if( obj2==null )
            return false;
        if( obj1 instanceof float[] ){
            if( obj2 instanceof float[] == false )
                throw new RuntimeException( "invalid type" );
            float[] vals1=(float[])obj1;
            float[] vals2=(float[])obj2;
            if( vals1.length!=vals2.length )
                return false;
            for( int i=0;i<vals1.length;i++ ){
                if( vals1[i]!=vals2[i] )
                    return false;
            }
            return true;
        }
        return obj1.equals( obj2 );
    }

    final int calculateFooterHeight() {
        return offsetX;
    }

    final int calculateAvailableHeight() {
        return offsetY;
    }

    /**
     * @return the value of calculateFooterHeight converted from twips to points
     */
    final float findRestorePoint() {
        return (calculateFooterHeight() / 20.0F);
    }

    /**
     * @return the page height of the main document minus calculateAvailableHeight, in points
     */
    final float restoreMarker() {
        int height = documentId==0 ? pageHeight : ((PdfDocument)getRootDocument()).pageHeight;
        return (height - calculateAvailableHeight()) / 20.0F;
    }

    /**
     * Mirrors the transformation matrix vertically and adjusts its translation part.
     *
     * @param matrix the six matrix values
     * @param pageWidth first translation factor
     * @param pageHeight second translation factor
     * @param yfactor factor for the translation values of the matrix
     * @return the new matrix values
     */
    static double[] translateMatrix( double[] matrix, double pageWidth, double pageHeight, double yfactor ) {
        double[] ret = new double[6];
        ret[0] = matrix[0];
        ret[1] = -matrix[1];
        ret[2] = -matrix[2];
        ret[3] = matrix[3];
        ret[4] = (1-matrix[0])*pageWidth + matrix[4]*yfactor + matrix[2]*pageHeight;
        ret[5] = matrix[1]*pageWidth - matrix[5]*yfactor + (1-matrix[3])*pageHeight;
        return ret;
    }

    final PdfObject getPatternObject( Paint pattern, Point2D p1, Point2D p2 ) {
        if( documentId!=0 )
            return ((PdfDocument)getRootDocument()).getPatternObject( pattern,p1,p2 );
        PdfObject pat=null;
        if( annotList!=null ){
            int type;
            if( pattern instanceof GradientPaint )
                type =1;
            else if( pattern instanceof TexturePaint )
                type =0;
            else {
                ReportLogger.logDetail( "Unknown tape of paint "+pattern.getClass() );
                return null;
            }
            if( type==1 ){
                GradientPaint gpaint =(GradientPaint)pattern;
                for( int i=0;i<annotList.size();i++ ){
                    pat =(PdfObject)annotList.get(i);
                    if( pat.objType ==27 ){
                        Color c0=gpaint.getColor1(),c1=gpaint.getColor2();
                        if( c0.equals( pat.getValue( 0 ) ) && c1.equals( pat.getValue( 1 ) )
                            && p1.equals( pat.getValue( 2 ) ) && p2.equals( pat.getValue( 3 ) ) ){
                            registerPattern( pat );
                            return pat;
                        }
                    }
                }
                return null;
            }
            TexturePaint texu=(TexturePaint)pattern;
            BufferedImage bi=texu.getImage();
            Rectangle2D rect=texu.getAnchorRect();
            int transp=texu.getTransparency();
            for( int i=0;i<annotList.size();i++ ){
                pat=(PdfObject)annotList.get(i);
                if( pat.objType ==28 && rect.equals( pat.getValue( 2 ) ) && bi.equals( pat.getValue( 1 ) )
                    && transp==((Integer)pat.getValue( 2 )).intValue() ){
                    registerPattern( pat );
                    return pat;
                }
            }
            return null;
        }
        return null;
    }

    final void addPattern( PdfObject obj ) {
        if( documentId!=0 ){
            ((PdfDocument)getRootDocument()).addPattern( obj );
            return;
        }
        if( annotList==null ){
            annotList=new ObjectList();
        }
        byte[] name=null;
        if( obj.objType ==28 ){
            name=ReportLogger.stringToBytes( "/P"+annotList.size() );
        } else if( obj.objType ==27 ){
            name=ReportLogger.stringToBytes( "/P"+annotList.size() );
        } else if( obj.objType ==29 ){
            name=ReportLogger.stringToBytes( "/Sh"+annotList.size() );
        } else
            throw new RuntimeException( "Unknown pattern type" );
        obj.setValue( 0, name);
        annotList.add(obj);
        registerPattern( obj );
    }

    private void registerPattern( PdfObject obj ) {
        if( documentId!=0 )
            throw new RuntimeException( "invalid id "+documentId );
        if( obj.objType ==28 || obj.objType == 27){
            if (actionObj==null)
                actionObj=createObject( 28, currentObj, true, 0);
            actionObj.addUniqueElement( (Object) obj );
        } else if( obj.objType ==29 ){
            if (destObj==null)
                destObj=createObject( 27, currentObj, true, 0);
            destObj.addUniqueElement( (Object) obj );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
    }

    final byte[] beginTransparencyGroup( PdfObject dest ) {
        if( documentId!=0 )
            return ((PdfDocument)getRootDocument()).beginTransparencyGroup( dest );
        PdfObject tansparencyGroup = createObject(6, dest, false, 0);//int type, PdfObject p_key, boolean persistent, int offset
        tansparencyGroup.buffer.write(streamBeginBytes);

        PdfObject objExtent=createObject( 9, currentObj, true, 0);
        savedCurrentObj =currentObj;
        currentObj=tansparencyGroup;
        savedBorderStateTop=borderStateTop;
        borderStateTop=objExtent;
        return tansparencyGroup.refBytes;
    }

    final void restoreSavedState() {
        if( documentId!=0 ){
            ((PdfDocument)getRootDocument()).restoreSavedState();
            return;
        }
        writeResources(currentObj,null,null,borderStateTop, null, null, null);
        currentObj= savedCurrentObj;
        savedCurrentObj =null;
        borderStateTop=savedBorderStateTop;
        savedBorderStateTop=null;
    }

    private static void writeResources(PdfObject targetObj, PdfObject procSetObj, PdfObject fontObj, PdfObject resourceListObj, PdfObject patternObj, PdfObject shadingObj, PdfObject extGStateObj) {
        if (targetObj == null) {
            return;
        }
        com.inet.report.util.ByteWriter buffer = targetObj.buffer;
        if (procSetObj != null) {
            buffer.write(procSetKey);
            buffer.writeNumber(procSetObj.objNum);
            buffer.write(indexedPaletteSuffix);
            if (!procSetObj.written) {
                procSetObj.buffer.write(endStreamBytes);
                procSetObj.buffer.write(streamTrailerBytes);
            }
        }
        if (fontObj != null) {
            com.inet.report.util.ByteWriter buffer3;
            ObjectList list=fontObj.children;
            if( fontObj.written == false) {
                buffer3 = fontObj.buffer;
                if (list!=null && list.size() > 0 ){
                    buffer.write(fontKey);
                    buffer.writeNumber(fontObj.objNum);
                    buffer.write(indexedPaletteSuffix);
                    buffer3.write(streamBeginBytes);
                    for (int i=0;i<list.size();i++) {
                        PdfFont buf=(PdfFont)list.get( i );
                        byte[] id=(byte[])buf.getValue( 0 );
                        buffer3.write(' ');
                        buffer3.write(id);
                        buffer3.write(' ');
                        buffer3.writeNumber(buf.objNum);
                        buffer3.write(indexedPaletteSuffix);
                    }
                    buffer3.write(endObjectBytes);
                } else {
                    writeEmptyArray( buffer3 );
                    buffer3.write(emptyResourceBytes);
                }
                fontObj.written =true;
            }
        }
        if (resourceListObj != null && !resourceListObj.written) {
            if(resourceListObj.children!=null && resourceListObj.children.size()>0) {
                buffer.write(patternResourceBytes);
                buffer.writeNumber(resourceListObj.objNum);
                buffer.write(indexedPaletteSuffix);
                boolean separate=false;
                com.inet.report.util.ByteWriter buffer3 = resourceListObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=resourceListObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    if( buf.objType ==12 )
                        separate =true;
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
                if( separate && procSetObj!=null && procSetObj.written==false )
                    procSetObj.buffer.write(colorSpaceBytes);
            } else {
                writeEmptyArray( resourceListObj.buffer );
                resourceListObj.writeBytes( emptyResourceBytes );
            }
            resourceListObj.written =true;
        }
        if( patternObj!=null && patternObj.written ==false ){
            if(patternObj.children!=null && patternObj.children.size()>0) {
                buffer.write( ReportLogger.stringToBytes(" /Pattern ") );
                buffer.writeNumber(patternObj.objNum);
                buffer.write(indexedPaletteSuffix);

                com.inet.report.util.ByteWriter buffer3 = patternObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=patternObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
            }
            patternObj.written =true;
        }
        if( shadingObj!=null && shadingObj.written ==false ){
            if(shadingObj.children!=null && shadingObj.children.size()>0) {
                buffer.write( ReportLogger.stringToBytes(" /Shading ") );
                buffer.writeNumber(shadingObj.objNum);
                buffer.write(indexedPaletteSuffix);

                com.inet.report.util.ByteWriter buffer3 = shadingObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=shadingObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
            }
            shadingObj.written =true;
        }
        if (extGStateObj != null && !extGStateObj.written) {
            ObjectList list=extGStateObj.children;
            if( list!=null && list.size()>0 ){
                buffer.write(extGStateKey);
                buffer.writeNumber(extGStateObj.objNum);
                buffer.write(indexedPaletteSuffix);
                com.inet.report.util.ByteWriter poolbuffer= extGStateObj.buffer;
                poolbuffer.write(dictOpenSpaced);
                for( int i=0;i<list.size();i++ ){
                    PdfObject extGS=(PdfObject)list.get( i );
                    byte[] bts=(byte[])extGS.getValue( 0 );
                    poolbuffer.write(bts);
                    poolbuffer.write(' ');
                    poolbuffer.writeNumber(extGS.objNum);
                    poolbuffer.write(indexedPaletteSuffix);
                }
                poolbuffer.write(endObjectBytes);
            } else {
                writeEmptyArray( extGStateObj.buffer );
                extGStateObj.writeBytes( emptyResourceBytes );
            }
            extGStateObj.written =true;
        }
        if( procSetObj!=null && procSetObj.written==false ){
            procSetObj.buffer.write(arrayEndObj);
            procSetObj.written =true;
        }
        if (!targetObj.written) {
            buffer.write(endObjectBytes);
        }
        targetObj.written =true;
    }

    final void renderBean(JavaBean jb) {
        closeGraphicsState(clearGroupElements(7));
        super.renderBean(jb);
        resetGraphicsStates();
    }

    final Object getTarget() {
        return new PdfGraphics2D( this );
    }

    public final Graphics2D createGraphics( Element element, int height ) {
        int width = element.getWidth();
        Object target;
        if( (target = getTarget()) == null )
            return null;
        if( !(target instanceof PdfGraphics2D) )
            return null;
        PdfGraphics2D graphics = (PdfGraphics2D)target;
        int rotation = 0;
        if( element instanceof TextProperties )
            rotation = ((TextProperties)element).getTextRotation();
        if( rotation % 180 != 0 ){
            // rotated by 90 or 270 degrees: swap width and height
            int temp = width;
            width = height;
            height = temp;
        }
        // twips to pixels, with integer division
        AffineTransform translate = AffineTransform.getTranslateInstance( (element.x + sectionOffsetX + this.originX) / 15,
                (element.y + sectionOffsetY + originY) / 15 );
        Shape shape = translate.createTransformedShape( new Rectangle( 0, 0, width / 15, height / 15 ) );
        graphics.transform( translate );
        graphics.setBaseClip( shape );
        return graphics;
    }

    private transient PdfObject resourceObj;

    private int markedStackDepth;

    private final class GraphicsState {
        BasicStroke stroke;

        Paint strokePaint;

        int strokeAlpha = 255;

        Paint fillPaint;

        int fillAlpha = 255;

        Composite composite = AlphaComposite.SrcOver;

        int strokeColorState = -1;

        int fillColorState = -1;

        int lineWidthState = 0;

        int lineCapState = 20;

        private final PdfDocument owner = PdfDocument.this;

        private GraphicsState() {
        }

        private void loadFromWriter() {
            this.strokeColorState = PdfDocument.strokeStateOf(this.owner);
            this.fillColorState = PdfDocument.fillStateOf(this.owner);
            this.lineWidthState = PdfDocument.lineWidthStateOf(this.owner);
            this.lineCapState = PdfDocument.lineCapStateOf(this.owner);
        }

        private void saveToWriter() {
            PdfDocument.setStrokeState(this.owner, this.strokeColorState);
            PdfDocument.setFillState(this.owner, this.fillColorState);
            PdfDocument.setLineWidthState(this.owner, this.lineWidthState);
            PdfDocument.setLineCapState(this.owner, this.lineCapState);
            resetLineState();
        }

        private void resetLineState() {
            this.strokeColorState = -1;
            this.fillColorState = -1;
            this.lineWidthState = 0;
            this.lineCapState = -1;
        }

        private void resetPaintFields() {
            this.stroke = null;
            this.strokePaint = null;
            this.strokeAlpha = 255;
            this.fillPaint = null;
            this.fillAlpha = 255;
            this.composite = AlphaComposite.SrcOver;
        }

        static void clearPaint(GraphicsState grState) {
            grState.resetPaintFields();
        }

        static void loadState(GraphicsState grState) {
            grState.loadFromWriter();
        }

        static void saveState(GraphicsState grState) {
            grState.saveToWriter();
        }
    }

    final class PDFElement implements Serializable {
        int type;

        ByteWriter buffer;

        boolean closed = false;

        boolean written = false;

        boolean pendingFlush = false;

        private final PdfDocument owner = PdfDocument.this;


        PDFElement(int elementType, ByteWriter source) {
            this(elementType, false, source);
        }

        PDFElement(int elementType, boolean useCanvas, ByteWriter source) {
            this(elementType, useCanvas, source, true);
        }

        PDFElement(int elementType, boolean useCanvas, ByteWriter source, boolean pendingFlush) {
            if (elementType <= 7 || elementType > 0) {
                this.type = elementType;
            } else {
                ReportLogger.error("error : Unknown element type: " + elementType);
                this.type = 0;
            }
            this.buffer = new ByteWriter();
            if (source != null && source.size() != 0) {
                source.writeTo(this.buffer);
                this.pendingFlush = pendingFlush;
                source.setSize(0);
            }
            if (isBlockElement()) {
                this.buffer.write(PdfDocument.blockBeginBytes);
                PdfDocument.this.prepareAndFetchData2();
                PdfDocument.this.currentFont = null;
            }
            if (useCanvas) {
                if (PdfDocument.this.canvas != null) {
                    PdfDocument.this.canvas.addElement(this);
                }
            } else if (PdfDocument.this.contentObj != null) {
                PdfDocument.this.contentObj.addElement(this);
            }
        }

        final void writeTo(ByteWriter h1) {
            if (this.written) {
                return;
            }
            close();
            this.buffer.writeTo(h1);
            this.written = true;
        }

        final void close() {
            if (this.closed) {
                return;
            }
            switch (this.type) {
            case 1:
            case 2:
                this.buffer.write(PdfDocument.blockEndBytes);
                this.owner.currentFont = null;
                this.type = 0;
                break;
            }
            if (this.pendingFlush) {
                this.owner.writeRestoreState(this.buffer);
                this.pendingFlush = false;
            }
            this.owner.currentElement2 = null;
            this.closed = true;
        }

        final boolean isBlockElement() {
            switch (this.type) {
            case 1:
            case 2:
                return true;
            }
            return false;
        }
    }

    static boolean globalOption = true;

    private transient PdfObject encryptObj;

    boolean groupTreeVisible = true;

    private PdfEncryption encryption;

    private HashMap imageObjects;

    private static final byte[] dictionaryKeyBytes;

    static int strokeStateOf(PdfDocument doc) {
        return doc.lastColorId;
    }

    static int fillStateOf(PdfDocument doc) {
        return doc.clipDepth2;
    }

    static int lineWidthStateOf(PdfDocument doc) {
        return doc.lastBorderStyle;
    }

    static int lineCapStateOf(PdfDocument doc) {
        return doc.lastImageId;
    }

    static int setStrokeState(PdfDocument doc, int val) {
        doc.lastColorId = val;
        return val;
    }

    static int setFillState(PdfDocument doc, int val) {
        doc.clipDepth2 = val;
        return val;
    }

    static int setLineWidthState(PdfDocument doc, int val) {
        doc.lastBorderStyle = val;
        return val;
    }

    static int setLineCapState(PdfDocument doc, int val) {
        doc.lastImageId = val;
        return val;
    }

    // A subreport delegates its graphics stack to the root document.
    private int getStackDepth() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).getStackDepth();
        }
        return objectTotal;
    }

    private void setStackDepth(int depth) {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).setStackDepth(depth);
        } else {
            objectTotal = depth;
        }
    }

    private void markStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).markStackDepth();
        } else {
            markedStackDepth = getStackDepth();
        }
    }

    private void restoreStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).restoreStackDepth();
            return;
        }
        if (objectTotal > markedStackDepth) {
            ByteWriter h1 = clearGroupElements(7);
            while (objectTotal > markedStackDepth) {
                writeRestoreState(h1);
                popStack();
            }
            clampMinStackDepth();
        }
    }

    private void pushStack() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).pushStack();
        } else {
            objectTotal++;
        }
    }

    private boolean popStack() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).popStack();
        }
        objectTotal--;
        checkStackNotNegative();
        return objectTotal >= 0;
    }

    private int getMinStackDepth() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).getMinStackDepth();
        }
        return minStackDepth;
    }

    private void markMinStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).markMinStackDepth();
        } else {
            minStackDepth = objectTotal;
        }
    }

    private void clampMinStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).clampMinStackDepth();
        } else if (minStackDepth > objectTotal) {
            minStackDepth = objectTotal;
        }
    }

    final boolean endStateBlocks(ByteWriter h) {
        int n = getStackDepth();
        int tmp = getMinStackDepth();
        if (n <= 0 || tmp <= 0) {
            return false;
        }
        for (int i1 = n; i1 >= tmp; i1--) {
            writeRestoreState(h);
        }
        for (int i1 = n; i1 >= tmp; i1--) {
            writeSaveState(h);
        }
        if (n >= tmp) {
            GraphicsState.clearPaint(graphicsState);
            return true;
        }
        return false;
    }

    private void resetGraphicsStates() {
        if (getStackDepth() == 0) {
            return;
        }
        ByteWriter h1 = clearGroupElements(7);
        while (getStackDepth() > 0) {
            writeRestoreState(h1);
            popStack();
        }
        graphicsState = null;
    }

    final void closeGraphicsState(ByteWriter h) {
        writeSaveState(h);
        pushStack();
        markMinStackDepth();
        ensureSavedState();
    }

    private void ensureSavedState() {
        if (graphicsState == null) {
            graphicsState = new GraphicsState();
        }
    }

    private void ensureCurrentState() {
        if (savedGraphicsState == null) {
            savedGraphicsState = new GraphicsState();
        }
    }

    final void canUseReserve() {
        if (getMinStackDepth() == 0) {
            closeGraphicsState(clearGroupElements(7));
        }
    }

    private void removeObjectsFrom(int startIndex) {
        int count = resourceObj.items.size();
        for (int i1 = startIndex; i1 < count; i1++) {
            PdfObject obj = (PdfObject)resourceObj.getItem(i1);
            int typeId = ((Integer)obj.getValue(1)).intValue();
            if (typeId == 1) {
                Object imgHandle = obj.getValue(2);
                if (imgHandle != null) {
                    imageObjects.remove(imgHandle);
                }
                obj.release();
            }
        }
        resourceObj.items.setSize(startIndex);
    }

    // Writes the RGB bytes into rgbBuf and returns the alpha mask, or null if all pixels are opaque.
    static byte[] splitRgbAndAlpha(int width, int height, int[] pixels, ColorModel cm, byte[] rgbBuf) {
        boolean hasAlpha = cm.hasAlpha();
        int transp = cm.getTransparency();
        boolean hasColorKey = (hasAlpha && transp != 1);
        byte[] alphaBuf = new byte[width * height];
        boolean hasVisibleAlpha = false;
        int idx = 0;
        for (int i1 = 0; i1 < pixels.length; i1++) {
            if (hasColorKey) {
                int alpha = cm.getAlpha(pixels[i1]);
                alphaBuf[i1] = (byte)(alpha & 0xFF);
                if (!hasVisibleAlpha && alphaBuf[i1] != -1) {
                    hasVisibleAlpha = true;
                }
                if (alphaBuf[i1] == 0 && (pixels[i1] & 0xFFFFFF) == 0) {
                    pixels[i1] = -1;
                }
            }
            rgbBuf[idx++] = (byte)(pixels[i1] >> 16 & 0xFF);
            rgbBuf[idx++] = (byte)(pixels[i1] >> 8 & 0xFF);
            rgbBuf[idx++] = (byte)(pixels[i1] & 0xFF);
        }
        if (!hasVisibleAlpha) {
            alphaBuf = null;
        }
        return alphaBuf;
    }

    final byte[] writeStream(ByteWriter h1, ByteWriter h2, int i1, int i2, boolean clipOnly) {
        return writeStreamBytes(h1, h2.toByteArray(), h2.size(), i1, i2, clipOnly);
    }

    final byte[] writeStreamBytes(ByteWriter h, byte[] src, int srcLen, int objNum, int gen, boolean clipOnly) {
        if (compressStreams) {
            if (h != null) {
                if (clipOnly) {
                    h.write(PdfObject.compressedStreamHeader);
                } else {
                    h.write(PdfObject.compressedStreamHeaderAlt);
                }
            }
            compressAndWrite(src, srcLen);
            srcLen = (src = compressBuffer.toByteArray()).length;
            compressBuffer.reset();
        } else if (h != null) {
            if (clipOnly) {
                h.write(clipEvenOddBytes);
            } else {
                h.write(clipOperatorBytes);
            }
        }
        if (encrypted) {
            src = encryption.encrypt(src, srcLen, objNum, gen);
        }
        if (h != null) {
            h.writeInt(src.length);
            h.write(PdfObject.streamStart);
            h.write(src);
            h.write(PdfObject.streamEnd);
        }
        return src;
    }

    final void writeEncodedBytes(byte[] text, ByteWriter decl, PdfObject element, int fontObjNum) {
        if (subreportLevel != 0) {
            ReportLogger.error("subreport writes encoded strings");
            return;
        }
        int objNum = element.objectNumber;
        if (encrypted) {
            text = encryption.encrypt(text, text.length, objNum, fontObjNum);
            decl.write(PdfEncryption.toHexString(text, text.length));
        } else {
            writeEscapedBytes(text, decl);
        }
    }

    private void initEncryption() {
        if (encryption != null) {
            encryptObj = createObject(32, null, false, 0);
            encryption.writeEncryptDict(encryptObj.content);
        }
    }

    private int readPermissions() {
        if (getEngine() == null) {
            ReportLogger.info((Object)"no engine: default permissions will be set");
            return defaultPermissions();
        }
        boolean allowCopy = true;
        boolean allowPrint = true;
        Object o = null;
        try {
            ReportProperties props = getEngine().getReportProperties();
            groupTreeVisible = props.isGroupTreeVisible();
            allowCopy = props.isClipboardEnabled();
            allowPrint = props.isPrintingEnabled();
            if (!allowCopy || !allowPrint) {
                encrypted = true;
            } else if (ownerPassword != null) {
                encrypted = true;
            }
        } catch (Throwable th) {
            ReportLogger.error("can not read document properties: " + th.getMessage());
        }
        return buildPermissionFlags(allowPrint, allowCopy, allowPrint, allowCopy, false, false, false, false);
    }

    private int defaultPermissions() {
        return buildPermissionFlags(true, true, true, true, false, false, true, false);
    }

    // Builds the permission bit field of the PDF encryption dictionary.
    private static int buildPermissionFlags(boolean print, boolean clipboard, boolean highRes, boolean fill, boolean lowRes, boolean modify, boolean extend, boolean annotations) {
        int flags = -3904;
        if (print) {
            flags = -3900;
        }
        if (clipboard) {
            flags |= 0x10;
        }
        if (highRes) {
            flags |= 0x800;
        }
        if (fill) {
            flags |= 0x200;
        }
        if (lowRes) {
            flags |= 0x8;
        }
        if (modify) {
            flags |= 0x20;
        }
        if (extend) {
            flags |= 0x100;
        }
        if (annotations) {
            flags |= 0x400;
        }
        return flags;
    }

    private static int computeDashScale(int lineWidthPoints) {
        int unit = 1;
        if (lineWidthPoints > 30) {
            unit = (lineWidthPoints + 10) / 20;
        }
        return unit;
    }

    private static double[] multiplyMatrix(double[] m1, double[] m2) {
        double[] result = new double[6];
        result[0] = m1[0] * m2[0] + m1[1] * m2[2];
        result[1] = m1[0] * m2[1] + m1[1] * m2[3];
        result[2] = m1[2] * m2[0] + m1[3] * m2[2];
        result[3] = m1[2] * m2[1] + m1[3] * m2[3];
        result[4] = m1[4] * m2[0] + m1[5] * m2[2] + m2[4];
        result[5] = m1[4] * m2[1] + m1[5] * m2[3] + m2[5];
        return result;
    }

    final void writeSaveState(ByteWriter h) {
        h.write(saveState);
        incrementStateDepth();
        ensureCurrentState();
        GraphicsState.loadState(savedGraphicsState);
    }

    final void writeRestoreState(ByteWriter h) {
        h.write(restoreState);
        decrementStateDepth();
        GraphicsState.saveState(savedGraphicsState);
        checkStackNotNegative();
    }

    private void decrementStateDepth() {
        if (subreportLevel == 0) {
            if (byteCounter > 0) {
                byteCounter--;
            }
        } else {
            ((PdfDocument)getRootDocument()).decrementStateDepth();
        }
    }

    private void incrementStateDepth() {
        if (subreportLevel == 0) {
            byteCounter++;
        } else {
            ((PdfDocument)getRootDocument()).incrementStateDepth();
        }
    }

    private void writeDashedStyle(int lineWidthPoints, ByteWriter h1) {
        int unit = computeDashScale(lineWidthPoints);
        h1.write(91);
        h1.writeInt(5 * unit);
        h1.write(32);
        h1.writeInt(5 * unit);
        h1.write(ReportLogger.toBytes("]0 d\n"));
    }

    private void writeDottedStyle(int lineWidthPoints, ByteWriter h1) {
        int unit = computeDashScale(lineWidthPoints);
        h1.write(91);
        h1.writeInt(1 * unit);
        h1.write(32);
        h1.writeInt(1 * unit);
        h1.write(ReportLogger.toBytes("]0 d\n"));
    }

    private void writeClipRect(int x, int y, int width, int height, ByteWriter h1) {
        int realY = y + currentY + offsetY + formatWithMultipleColumns;
        int realX = x + columnOffset + offsetX + labelName;
        int pdfY = toPdfX(realY);
        h1.writeCoordinate(realX);
        h1.write(32);
        h1.writeCoordinate(pdfY - height);
        h1.write(32);
        h1.writeCoordinate(width);
        h1.write(32);
        h1.writeCoordinate(height);
        h1.write(32);
        h1.write(ReportLogger.toBytes("re W n\n"));
    }

    private void checkStackNotNegative() {
        if (objectTotal < 0) {
            ReportLogger.warning("pdf export: stack level: " + objectTotal);
        }
    }

    final void sortAndGroup(boolean sort) {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).sortAndGroup(sort);
        } else {
            clipFlag = sort;
        }
    }

    final boolean accepts(String text, TextRun run) {
        FontDescriptor fd = run.getFont();
        if (fd instanceof ScaledFont) {
            return true;
        }
        PdfFont iter = getFont(fd);
        fontNameHash = PdfFont.hashName(text, "");
        return fontNameHash == iter.nameHash && iter.canDisplay(text);
    }

    private void writeSignatureFields() {
        if (bookmarkObj != null) {
            int fieldCount = bookmarkObj.getItemCount();
            for (int i1 = 0; i1 < fieldCount; i1++) {
                PdfObject sigField = (PdfObject)bookmarkObj.getItem(i1);
                writeSignatureField(sigField);
            }
            if (fieldCount != 0) {
                bookmarkObj.content.write(ReportLogger.toBytes(" << /DA (0 0 0 rg /F1 12 Tf )"));
                bookmarkObj.content.write(ReportLogger.toBytes(" /DR << /Font <</F1 11 0 R >> >>"));
                bookmarkObj.content.write(ReportLogger.toBytes(" /SigFlags 3 /Fields "));
                bookmarkObj.writeItemReferences();
            }
        }
    }

    private static void writeSignatureField(PdfObject sigField) {
        ByteWriter h = sigField.content;
        h.write(ReportLogger.toBytes(" /FT /Sig /V "));
        h.write(((PdfObject)sigField.getValue(0)).referenceBytes);
        h.write(endObjectBytes);
    }

    static void writeEmptyArray(ByteWriter h1) {
        h1.write(emptyArrayBytes);
    }

    static void writeEmptyStream(ByteWriter h1) {
        h1.write(ReportLogger.toBytes(" <</Length 1>>stream\nn\nendstream"));
    }

    static boolean isVisiblePaint(Paint paint) {
        if (paint instanceof Color) {
            if (((Color)paint).getAlpha() != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean writeColorState(int flags, int colorKey, boolean grStateSaved, boolean stroke) {
        if (currentElement2 == null || currentElement2.isBlockElement()) {
            hasNoRows();
            currentElement2 = new PDFElement(3, null);
        }
        return writeColorOp(flags, colorKey, grStateSaved, stroke, currentElement2.buffer);
    }

    private boolean writeColorOp(int flags, int colorKey, boolean grStateSaved, boolean stroke, ByteWriter h1) {
        if (flags != 255) {
            if (!grStateSaved) {
                writeSaveState(h1);
                pushStack();
                grStateSaved = true;
            }
            setColorOperator(flags, colorKey, stroke, h1, true);
        } else if (stroke) {
            if (lastColorId != colorKey) {
                lastColorId = colorKey;
                writeStrokeColor(h1);
            }
        } else if (clipDepth2 != colorKey) {
            clipDepth2 = colorKey;
            writeFillColor(h1);
        }
        return grStateSaved;
    }
}
