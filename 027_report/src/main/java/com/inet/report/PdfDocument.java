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
        GraphicsState graphicsState;
        int clipDepthMark;
        int actionMark;
        int textPosition;
        GraphicsState savedGraphicsState;
    }

    /**
     * Detached content object whose links are merged into the page content when the page is written.
     */
    transient PdfObject canvas;
    private int contentMark2;

    private int lastObjectNumber = -1;

    private int lastPageNumber = -1;

    /**
     * Navigation view read from the user property "navview"
     */
    private String navigationType;

    /**
     * Static, so the setting is shared by all documents.
     */
    static boolean compressionEnabled = true;

    private static boolean compressStreams = true;

    private boolean fontsEmbedded = false;

    boolean collectContent = true;

    /**
     * Specifies whether the document is encrypted or not
     */
    boolean encrypted = false;

    /**
     * Formatter used for the xref offsets
     */
    private static final DecimalFormat offsetFormat = new DecimalFormat( "0000000000" );//$NON-NLS-1$

    private final static byte[] pdfHeader = ReportLogger.stringToBytes( "%PDF-1.4\n" );//$NON-NLS-1$
    /**
     * Characters above 127 in the comment after the header mark the file as binary.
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
    private final static byte[] rootRefEnd = ReportLogger.stringToBytes( " /Root 1 0 R >>\nstartxref\n");//$NON-NLS-1$
    private final static byte[] rootKey = ReportLogger.stringToBytes( " /Root 1 0 R ");//$NON-NLS-1$
    private final static byte[] idTrailerEnd = ReportLogger.stringToBytes( " >>\nstartxref\n");//$NON-NLS-1$
    private final static byte[] eofMarker = ReportLogger.stringToBytes( "\n%%EOF\n" );//$NON-NLS-1$
    private final static byte[] xrefHeader = ReportLogger.stringToBytes( "xref\n0 " );//$NON-NLS-1$
    private final static byte[] freeEntry = ReportLogger.stringToBytes( "\n0000000000 65535 f \n" );//$NON-NLS-1$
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

    private int contentStartOffset;

    /**
     * True if the finish method was called
     * after calling finish no more write operations will be performed to the objectList.
     */
    private boolean finished3 = false;

    private transient boolean inSection;

    private transient ByteWriter trailerBuffer;

    private transient ByteWriter xrefBuffer;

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

    private transient PdfObject fontObj;

    private transient PdfObject linkObj;

    private transient PdfObject extGStateObj;

    /**
     * Content stream of the current page
     */
    transient PdfObject contentObj;

    private transient PdfObject fontContext;

    /**
     * Annotations of the current page
     */
    private transient PdfObject annotationObjects;

    private transient PdfObject borderStateTop;

    private transient PdfObject annotsObj;

    private transient PdfObject actionObj;

    private transient PdfObject destObj;

    transient PDFElement currentElement2;

    private transient PdfObject bookmarkObj;

    private transient ByteArrayList fontList;

    private transient ByteWriter fontBuffer;

    private PdfObject infoObject2 = null;

    private ByteWriter infoRef = null;

    private ObjectList fontList2;

    private HashMap fontMap;

    transient ObjectCache layoutContext;

    transient Hashtable fontCache;

    transient PdfFont currentFont;

    transient PdfFont savedFont;

    private HashMap missingFonts;

    int colorIndex = 0;

    int rowCount;

    private transient FontMetrics currentMetrics;

    private transient FontMetrics savedMetrics;

    long fontNameHash;

    private HashMap imageCache;

    private int imageCounter;

    private ObjectList annotList;

    private int clipDepth2 = -1;

    private int lastColorId = -1;

    private int lastBorderStyle = -1;

    private int lastStrokeId = -1;

    private int lastLineStyle = -1;

    private int lastLineId = -1;

    private int lastImageId = -1;

    private int lastLinkId = -1;

    private float[] fillColorValues = new float[3];

    private float[] fillRgb = new float[3];

    private boolean colorSet = false;

    private ObjectList2 fillAlphaCache;

    private ObjectList2 colorSegments;

    private transient PDFElement sectionElement;

    private int outlineMark;

    private int annotationMark;

    private int clipDepth;

    private int actionMark;

    private boolean backgroundPending;

    private transient PDFElement lastElement;

    private RendererPDFSavePoint savePoint;

    private boolean hasImages;

    private int borderLeftX;
    private int borderRightX;
    private int borderTopY;
    private int borderBottomY;

    private int offsetX;
    private int offsetY;
    private int savedOffsetX;
    private int savedOffsetY;

    private int lastFontSize = 0;

    private int savedFontSize = 0;

    /**
     * Consumed by renderPageContent, which binds it to the page being written and then clears it.
     */
    private transient CancelException currentPageData = null;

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

    final ByteWriter compressBuffer = new ByteWriter();

    private ByteWriter cellBuffer = new ByteWriter();

    private int[] marginValues = new int[4];

    private boolean hasPendingRect = false;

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

    private int[] borderWidths = new int[4];

    private int[] borderRadii = new int[4];

    private int[] borderColors = new int[4];

    private boolean dirtyFlag = false;

    private int currentTextPosition;

    private int renderDepth = 0;

    private final LayoutHelper elementRenderer = LayoutHelper.createWithWriter(this, new FormatOptions(false, true) );

    private ArrayList pendingBookmarks = null;

    String currentText = "";//$NON-NLS-1$

    String currentTextBuffer = "";//$NON-NLS-1$

    ByteWriter contentSink = null;

    GraphicsState graphicsState;

    GraphicsState savedGraphicsState;

    private boolean clipEnabled = true;

    private PdfGraphics2D fontSource;

    private int objectTotal;

    private int glyphCount;

    private int minStackDepth;

    private int byteCounter;

    private ByteWriter overflowBuffer = new ByteWriter();

    /**
     * Writes the dictionary of a page object and then its resources.
     */
    private static void writePage( PdfObject page, PdfObject parent, PdfObject resources, PdfObject content,
                                   PdfObject annotations, PdfObject fonts, PdfObject fontResources, PdfObject borderState,
                                   PdfObject extraContent, PdfObject annots, PdfObject actions, PdfObject destinations,
                                   boolean transparencyGroup )
    {
        ByteWriter out = page.buffer;
        out.write( pageObjectStart );
        out.writeNumber( parent.objectNumber );
        out.write( indexedPaletteSuffix );
        if( transparencyGroup )
        {
            out.write( ReportLogger.stringToBytes( " /Group <</S /Transparency /CS /DeviceRGB >>" ) );//$NON-NLS-1$
        }
        out.write( resourcesKey );
        out.writeNumber( resources.objectNumber );
        out.write( indexedPaletteSuffix );
        out.write( annotationEnd );
        // With an extra stream, /Contents becomes an array holding the main stream (if it has
        // children) and then the extra stream. Without one, it is a single reference.
        if( extraContent != null )
        {
            // '['
            out.write( 91 );
            // A main stream without children is left out of the array, so only the extra stream is
            // referenced. It is still finished below.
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
        // The content object is finished whether or not it was referenced above.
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
        if( annotations != null )
        {
            out.write( annotsKey );
            out.writeNumber( annotations.objectNumber );
            out.write( indexedPaletteSuffix );
        }
        out.write( endObjectBytes );
        page.written = true;
        writeResources( resources, fonts, fontResources, borderState, actions, destinations, annots );
        page.written = true;
        // Slot 3 is the page's written flag. prepareRender sets it to FALSE, and prepareWrite
        // returns early once it is true, so a page written here is never written a second time by
        // cleanupEngine.
        page.setValue( 3, ReportLogger.toBoolean( true ) );
    }

    /**
     * Writes the current page object and its content.
     */
    final void renderPageContent()
    {
        if( currentElement2 != null )
        {
            // Pending element output is flushed before the page is closed.
            currentElement2.flush();
        }
        // A child engine only writes content at its own index. It does not write page objects.
        if( childDepth != 0 )
        {
            writePageContent( new ByteWriter(), childIndex );
            return;
        }
        PdfObject extraContent = null;
        // Binds the pending page data to this page so cleanupEngine can find the page through
        // areaEntry.data. A second content stream replaces slot 1, so later area rendering goes
        // into that extra stream while contentObj stays the page's first stream.
        if( currentPageData != null )
        {
            currentPageData.data = currentPageObj;
            // Cleared so the next page does not pick up the same page data.
            currentPageData = null;
            extraContent = createObject( 5, currentPageObj, true, 1 );
            currentPageObj.setValue( 1, extraContent );
        }
        // Canvas links are merged before the page dictionary is written, and the canvas is reset
        // for the next page.
        if( canvas != null )
        {
            contentObj.merge( canvas );
            canvas.reset();
        }
        writePage( currentPageObj, pageRoot, currentObj, contentObj, annotationObjects, fontObj, fontContext, borderStateTop,
                   extraContent, annotsObj, actionObj, destObj, clipFlag );
        // The page content is written after the page dictionary. Afterwards its buffer, values and
        // children are released, and offsetIndex points to the last offsetList entry.
        writePageContent( contentObj.buffer, 0 );
        contentObj.buffer = null;
        contentObj.offsetIndex = offsetList.size() - 1;
        contentObj.values = null;
        contentObj.children = null;
        documentVersion++;
        pageDirty = true;
        lastPageRef = currentPageObj;
        // cleanupEngine cuts the area list back to this size, so only areas known when this page
        // was written are rendered later.
        actionIndex = getAreaList() == null ? 0 : getAreaList().size();
        annotsObj = null;
    }

    PdfDocument( Engine engine )
    {
        setEngine( engine );
        objectList = new ObjectList();

        catalogObject = createObject( 0, null, false, 0 );
        pageRoot = createObject( 1, catalogObject, false, 0 );

        // Catalog, page root and group are created first. computeGroupOffset recreates the same
        // three when any is missing.
        currentGroup2 = createObject( 2, null, clipFlagOrFalse(), 1 );
        currentGroup2.setValue( 0, new Integer( 0 ) );

        imageCache = new HashMap<>();

        fontList2 = new ObjectList();
        missingFonts = new HashMap<>();
        // Whether content is collected follows the logger's compressed-PDF setting.
        collectContent = ReportLogger.isCompressedPdf();
        fontMap = new HashMap<>();
    }

    private PdfDocument(ReportContext source)
    {
        super(source);
    }

    final void initRendering()
    {
        if(childDepth == 0)
        {
            // Integer division truncates. For example, a paper height of 16838 gives 841.
            pageHeight3 = paperHeight / 20;
            pageWidth2 = paperWidth / 20;
            offsetX = pageOffsetX;
            offsetY = pageOffsetY;

            layoutContext = new ObjectCache();
            fontCache = new Hashtable<>();

            int permissions = readPermissions();
            if (encrypted)
            {
                // The encrypter is created only on the top-level engine and only when the document
                // is encrypted. Permissions are read in either case.
                encrypter = PdfEncryption.create( 1, outlineTitle, ownerPassword, permissions, getDocumentId() );
            }
            try
            {
                Properties userProperties = getEngine().getUserProperties();
                if(userProperties != null )
                {
                    // navview defaults to an empty string. Only "bookmarks" and "pages" are
                    // logged, but any value is kept.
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
                ReportLogger.logError( "can't read pdf property grouping" );
                navigationType = "";
            }
        }
        else
        {
            // A child takes the encryption state of its parent instead of building its own. The
            // parent engine must be a PdfDocument.
            PdfDocument parent = (PdfDocument) getParentEngine();
            encrypter = parent.encrypter;
            encrypted = parent.encrypted;
        }
        setPrepared(true);
    }

    final ReportContext newChildEngine()
    {
        // The child shares the object list, caches, fonts, catalog, page root and group, so its
        // objects end up in the same document. objectCounter is copied by value, so the child
        // counts on from the parent's value without updating it.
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
        child.objectCounter = objectCounter;
        child.currentFont = currentFont;
        child.currentPageData = currentPageData;
        return child;
    }

    final void prepareRender()
    {
        // Only the top-level engine starts pages. Child engines write into the page of their
        // parent.
        if (childDepth != 0)
        {
            return;
        }
        pageDirty = false;

        // Object list size before this page's objects exist. prepareWrite cuts the list back to it
        // to discard a page that was never written.
        savedPageCount = objectList.size();

        clearAllFlags();

        currentPageObj = createObject( 3, pageRoot, false, 4 );
        pageRoot.addChild( (Object) currentPageObj );

        currentObj = createObject( 6, currentPageObj, false, 0 );
        contentObj = createObject( 5, currentPageObj, true, 1 );

        // The canvas is created detached. renderPageContent merges its links into contentObj and
        // resets it.
        canvas = createDetachedObject( 5, currentPageObj, true, 1 );

        annotationObjects = createObject( 10, currentPageObj, false, 0 );
        fontObj = createObject( 7, currentObj, false, 0 );
        fontContext = createObject( 8, currentObj, true, 0 );
        borderStateTop = createObject( 9, currentObj, true, 0 );
        // Value slots of a page: 0 holds the page index (pages written so far), 1 the content
        // stream, 2 the annotations, and 3 the written flag. cleanupEngine reads slots 1 and 2,
        // and prepareWrite reads slot 3.
        currentPageObj.setValue( 0, new Integer( documentVersion ) );
        currentPageObj.setValue( 1, contentObj );
        currentPageObj.setValue( 2, annotationObjects );
        currentPageObj.setValue( 3, Boolean.FALSE );

        lastObjectNumber = -1;

        lastStrokeId = -1;
        lastLineId = -1;
        lastLinkId = -1;
        outlineMark = 0;
        sortAndGroup( false);
    }

    /**
     * Returns the fontList entry at oldSize, or null when there is no list or it is too short.
     * cleanupEngine uses index 0 as the error text.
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

    final void cleanupEngine()
    {
        // Only the top-level engine writes the file.
        if (childDepth !=0)
        {
            return;
        }

        // The document is written once only.
        if(finished3)
        {
            return;
        }
        try
        {
            // The structure is checked and rebuilt first so that prepareWrite creates its page
            // objects under a page root that exists.
            int errors = prepareWrite( computeGroupOffset() );
            byte[] message = rollbackTo( 0 );
            // A non-zero error mask or a first fontList entry is written as text on the page. The
            // area list is then dropped, so no deferred areas are rendered.
            if ( errors > 0 || message != null )
            {
                // With no fontList entry, the text carries the mask. For example, a missing
                // catalog and page root give "PDF export error 6".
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

                // Areas registered after the last written page are dropped, because actionIndex
                // holds the area count at that point.
                areas.setSize( actionIndex );
                // Set to null so the first area opens its own page's content.
                contentObj = null;
                for ( int i = 0; i < areas.size(); i++ )
                {
                    CancelException areaEntry = (CancelException) areas.get( i );
                    // Areas without an element are skipped.
                    if ( areaEntry.element == null ) {
                        continue;
                    }
                    // Consecutive areas with the same savedLeft - 1 share a page. When the value
                    // changes, the previous page's content is finished and the next page's content
                    // (slot 1) and annotations (slot 2) are loaded.
                    if ( previousAreaId != areaEntry.savedLeft - 1 )
                    {
                        if ( contentObj != null ) {
                            contentObj.finish();
                        }
                        contentObj = null;

                        previousAreaId = areaEntry.savedLeft - 1;
                        currentPageObj =(PdfObject) areaEntry.data;
                        if ( currentPageObj == null ) {
                            continue;
                        }
                        contentObj = (PdfObject) currentPageObj.getValue(1);
                        annotationObjects = (PdfObject) currentPageObj.getValue(2);

                        currentElement2 = null;
                    }

                    // Flags are cleared before and after each area so drawing state never carries
                    // from one area into the next.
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

            // Catalog, pages, outlines, signature fields, annotations, fonts and the group are all
            // finished before writeDocument, which writes the object list together with offsetList
            // and the encryption dictionary.
            writeCatalog( catalogObject, pageRoot, currentGroup2, infoObject, navigationType );

            writePages( pageRoot, pageWidth2, pageHeight3 );

            // The outlines are told whether an error text was placed on the page.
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
            prepareFonts();
            currentGroup2.finish();

            equalizeFieldHeights();

            ByteWriter encryptionData = null;
            if(encrypted)
            {
                // The encryption dictionary is built only after encryption is initialised and
                // before the document is written.
                initEncryption();
                encryptionData = encrypter.createDictionary();
            }
            writeDocument( objectList, infoRef, offsetList, bookmarkObj, encryptionData );
            ensureDefaultFont();
        }
        catch (Throwable e)
        {
            if ((getEngine() != null) && getEngine().pendingException == null)
            {
                getEngine().pendingException = e;
            }
        }

        // Set even after a failure, so a second call never writes the document again.
        finished3 = true;
        contentBuffer = null;
        encrypter = null;
    }

    /**
     * Recreates the document structure if parts of it are missing.
     * @return a bit mask of the parts that were missing, 0 if nothing was missing
     */
    private int computeGroupOffset() {
        // Bit mask of missing structure: 1 object list, 2 catalog, 4 page root, 8 group. For
        // example, a missing catalog and group give 10. Any non-zero mask recreates all of them
        // together with the image and font caches.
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
        // The trailer buffer always starts with the trailer keyword when it is created here.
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
        // When the structure is intact and slot 3 is null or true, the current page is already
        // written and nothing is added.
        if ((!alternative && currentPageObj != null) )
        {
            Object o;
            if ( ((o = currentPageObj.getValue(3) ) == null) ||
                 ((Boolean) o).booleanValue() ){
                return 0;
            }
            // The started page was never written, but an earlier page was. The started page is
            // discarded by cutting the object list and counter back to their size when the page
            // started, trimming the page root, and making the last written page current again.
            if ( (pageDirty == false) && (lastPageRef != null) )
            {
                objectList.setSize( savedPageCount );
                currentPageObj = lastPageRef;
                objectCounter = savedPageCount;
                pageRoot.truncateElements( 1 );
                return 0;
            }
        }
        // From here on, missing page objects are rebuilt. After computeGroupOffset has recreated
        // the structure, all of them are recreated and no further bits are added. Otherwise each
        // one created adds a bit: 16 page, 32 resources, 64 content, 128 annotations. For example,
        // a missing content object alone gives 64.
        clearAllFlags();

        if (alternative || currentPageObj == null)
        {
            if(!alternative)
            {
                groupOffset += 16;
            }
            currentPageObj = createObject( 3, pageRoot, false, 4 );
            pageRoot.addChild( (Object) currentPageObj );

            // A new page drops these so they are created again below with outlineMark reset.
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

        // Writes the (possibly rebuilt) page the same way a normal page end does.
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
        // A quarter of the width in, an eighth down, three quarters wide and half the height. For
        // example, 595 x 841 gives x 148, a height offset of 105, a width of 446 and a height of
        // 420.
        int x = width / 4;
        int y = flipY( height / 8 );
        addOutlineEntry( bs, x, y, x + width * 3 / 4, y - height / 2 );
    }
}
