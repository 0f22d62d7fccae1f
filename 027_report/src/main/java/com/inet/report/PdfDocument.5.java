package com.inet.report;

import com.inet.report.layout.LayoutTextItem;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorUtils;
import java.awt.FontMetrics;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * <p>
 * This class is used for generating a complete PDF document.
 * </p>
 */
public final class PdfDocument extends DocumentContext {

    transient PdfObject              canvas;
    private int                      contentMark;
    private int                      lastObjectNumber          = -1;
    /**
     * Saved copy of lastObjectNumber, restored by getSubreportArea.
     */
    private int                      lastPageNumber            = -1;
    private String                   currentName;

    static boolean                   compressionEnabled         = true;

    private static boolean           compressStreams            = true;

    private boolean                  stateFlag                  = false;

    boolean                          collectContent             = true;

    boolean                          encrypted                  = false;

    /**
     * Byte offsets are padded to ten digits, the fixed width of cross-reference entries in PDF.
     */
    private static final DecimalFormat offsetFormat              = new DecimalFormat( "0000000000" );          // 10 digit

    private static final byte[] pdfHeader          = ReportLogger.stringToBytes( "%PDF-1.4\n" );

    private static final byte[] catalogStart          = ReportLogger.stringToBytes( " <</Type /Catalog /Pages " );
    private static final byte[] pagesStart            = ReportLogger.stringToBytes( " <</Type /Pages /Count " );
    private static final byte[] outlinesStart         = ReportLogger.stringToBytes( " <</Type /Outlines /Count " );

    private static final byte[] countStart            = ReportLogger.stringToBytes( "<</Count " );

    private static final byte[] authorKey             = ReportLogger.stringToBytes( " /Author " );
    private static final byte[] producerKey           = ReportLogger.stringToBytes( " /Producer " );

    private static final byte[] refEnd                = ReportLogger.stringToBytes( " 0 R " );

    static final byte[] endObjectBytes       = ReportLogger.stringToBytes( ">>\nendobj\n" );

    private static final byte[] zeroByte              = ReportLogger.stringToBytes( "z" );

    private static final byte[] dictOpen              = ReportLogger.stringToBytes( "<< " );

    private static final byte[] dateEnd               = ReportLogger.stringToBytes( "')" );

    private static final byte[] titleKey              = ReportLogger.stringToBytes( " /Title " );
    private static final byte[] infoKey               = ReportLogger.stringToBytes( " /Info " );
    private static final byte[] kidsKey               = ReportLogger.stringToBytes( " /Kids [" );
    private static final byte[] creationDateKey       = ReportLogger.stringToBytes( " /CreationDate " );
    private static final byte[] modDateKey            = ReportLogger.stringToBytes( " /ModDate " );

    private static final byte[] annotationEnd;
    private static final byte[] clipOperatorBytes;
    static final byte[] dashPatternOp;
    private static final byte[] annotStart;
    private static final byte[] linkSubtype;
    private static final byte[] actionKey;
    private static final byte[] rectKey;
    private static final byte[] actionKey2;
    private static final byte[] destPrefix;
    private static final byte[] annotEnd;
    private static final byte[] borderAnnotText;
    static final byte[] closedPathOp;
    static final byte[] emptyResourceBytes;
    private static final byte[] bookmarksKey;
    private static final byte[] pageModeThumbs;
    private static final byte[] outlinesRef;

    private int                      contentStartOffset;
    private transient boolean        inSection;
    private PdfObject                currentGroup2;

    private int                      pageWidth2;
    private int                      pageHeight3;

    // document structure objects:
    private transient PdfObject      currentPageObj;
    private transient PdfObject      currentObj;
    private transient PdfObject      fontObj;
    transient PdfObject              contentObj;

    private transient PdfObject      fontContext;

    private transient PdfObject      annotationObjects;
    private transient PdfObject      borderStateTop;
    private transient PdfObject      annotsObj;

    private transient PdfObject      actionObj;

    transient PDFElement             currentElement2;

    /** the /Info dictionary object */
    private PdfObject                infoObject2               = null;

    /** the /Info reference entry */
    private ByteWriter                 infoRef                   = null;

    private ObjectList    fontList2;

    transient LayoutTextItem         layoutContext;
    transient Hashtable              fontCache;
    transient PdfFont                currentFont;
    transient PdfFont                savedFont;
    int                              colorIndex                = 0;
    /**
     * Saved copy of colorIndex, restored by getSubreportArea.
     */
    int                              rowCount;
    private transient FontMetrics              currentMetrics;
    private transient FontMetrics              savedMetrics;
    private int                      imageCounter;

    private int                      clipDepth2                = -1;
    private int                      lastColorId               = -1;
    private int                      lastBorderStyle           = -1;
    /**
     * Saved copy of lastBorderStyle, restored by getSubreportArea. In the same way lastLineId
     * holds lastLineStyle and lastLinkId holds lastImageId.
     */
    private int                      lastStrokeId              = -1;
    private int                      lastLineStyle             = -1;
    private int                      lastLineId                = -1;
    private int                      lastImageId               = -1;
    private int                      lastLinkId                = -1;
    private boolean                  colorSet                  = false;

    private transient PDFElement     sectionElement;
    /**
     * These marks are list sizes. Rollback cuts borderStateTop, annotationObjects, annotsObj and
     * actionObj back to them.
     */
    private int                      outlineMark;
    private int                      annotationObjectMark;
    private int                      annotationMark;
    private int                      actionMark;
    private boolean                  backgroundPending;
    private transient PDFElement     lastElement;

    private boolean                  hasImages;

    private int offsetX;
    private int offsetY;

    private int                      lastFontSize              = 0;
    private int                      savedFontSize             = 0;
    private transient CancelException          currentPageData           = null;
    private transient CancelException          previousPageData          = null;
    private int                      actionIndex;

    final com.inet.report.util.ByteWriter compressBuffer= new com.inet.report.util.ByteWriter();

    private com.inet.report.util.ByteWriter cellBuffer = new com.inet.report.util.ByteWriter();

    private int[]                    borderColors              = new int[4];

    /**
     * If any inner element was invalid it would result in a error message instead of the subreport inside this subreport.
     * With the flag we found out if we have already written such an error message.
     */
    private boolean      dirtyFlag      = false;

    private int renderDepth = 0;

    GraphicsState graphicsState;
    GraphicsState savedGraphicsState;

    /**
     * Holds the values restoreFromPoint puts back. A field added to rollback must be stored here
     * and restored there.
     */
    static final class RendererPDFSavePoint extends ReportContext.RendererSavePoint {
        CancelException currentPageData;
        PdfFont         currentFont;
        int             colorIndex;
        FontMetrics     currentMetrics;
        int             lastFontSize;
        int             lastObjectNumber;
        int             lastBorderStyle;
        int             lastLineStyle;
        int             lastImageId;
        int             contentStartOffset;
        int             contentMark;
        int             outlineMark;
        int             annotationObjectMark;
        int             actionIndex;
        GraphicsState   graphicsState;
        int             annotationMark;
        int             actionMark;
        int             stackDepth;
        GraphicsState   savedGraphicsState;
    }

    final void copySubreportPosition( ReportContext target, Subreport subreport ) {
        // hasImages is cleared here and may be set by writeColorState below. applySubreportPage
        // uses it to decide whether writeNbsp and popStack run.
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
        // The child shares the page, font, annotation and layout objects with this renderer. It
        // draws into two fresh detached content objects, whose children applySubreportPage appends
        // to contentObj afterwards.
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
        // Without background, borders or shadow, lastElement stays null, so applySubreportPage
        // draws no borders for this subreport.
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
        // An on-demand subreport is replaced by a link text rendered with subreport.height. The
        // method returns before any child content is merged.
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
        // The child's two detached content objects are merged into this page's content and then
        // released. The canvas goes first, so its output comes before the child's contentObj
        // output. Font, color and image counter are taken back because the child kept drawing from
        // the values copied into it.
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
            // Borders are requested whenever the forecolor is not -1, whatever its transparency.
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
        // Because of the short-circuit, rollbackTo is called only while dirtyFlag is false. After
        // the first error rectangle is drawn, later subreports on this renderer are neither
        // checked nor marked.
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
        // Rollback runs only when not already inside a section. With prepareOnly false the content
        // is truncated, but inSection stays false and the remaining lists are left alone.
        if( inSection ) {
            return;
        }
        removeLastLineElement();

        if( !prepareOnly ) {
            return;
        }
        inSection = true;
        // colorSet false means no state was saved for this section, so there is nothing further to
        // roll back.
        if( !colorSet ) {
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( "RendererPDF resetSection: no state saved" );
            }
            return;
        }
        // With compressStreams the outline objects are removed through removeObjectsFrom.
        // Otherwise only the child list of borderStateTop is shortened.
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
            // currentElement2 is dropped if it is not in the content list, or if it sits at or
            // after the mark and is about to be cut away. This keeps later writes out of a removed
            // element.
            if( currentElement2 != null && ((indexContent = contentObj.children.indexOf(currentElement2)) == -1 || indexContent >= contentStartOffset)) {
              currentElement2 = null;
            }
            // Content is truncated before getSubreportArea restores the saved state. The canvas is
            // truncated afterwards to its own mark.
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
        // Each current value is reset from its saved partner: savedFont, rowCount, savedMetrics,
        // savedFontSize, lastStrokeId, lastLineId, lastLinkId and lastPageNumber. clipDepth2 and
        // lastColorId get -1 instead of a saved value.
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
        // Objects past the mark are blanked with writeNullObject before the list is cut, as in
        // trimContents. While the list is still null the mark is not applied.
        for( int counter = this.annotationObjectMark; counter < annotationObjects.children.size(); counter++ ) {
            PdfObject obj = (PdfObject)annotationObjects.children.get( counter );
            obj.writeNullObject();
        }
        annotationObjects.children.setSize( this.annotationObjectMark );
    }

    /**
     * Each annotation is also listed in annotationObjects, so a rollback to an earlier mark blanks
     * it.
     */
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
        b.write( ReportLogger.stringToBytes( name ) );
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
        // A null value writes nothing, not even "()". An empty array writes "()".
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
        // A null, empty or whitespace-only link adds no annotation.
        if( nameReference == null || nameReference.trim().length() == 0 ) {
            return;
        }

        // The rectangle takes x plus columnOffset, offsetX and depth2 as one side and adds width
        // for the other. The vertical edges are mirrored by toPdfX: with a height of 842, y
        // position 100 and element height 20, they become 742 and 722.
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
        // Creates the /Info object once and opens its dictionary. Later calls reuse it, so
        // writeDate may be the first caller.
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
        // When encrypted, the whole date is built in a separate buffer and passed to
        // writeEncodedBytes together with infoObject2. Otherwise the parentheses and digits are
        // written straight into the object.
        if( encrypted ) {
            ByteWriter b = new ByteWriter();
            b.write( ReportLogger.stringToBytes( "D:" ) );
            b.writeDecimal( gc.get( GregorianCalendar.YEAR ) );
            // Calendar months start at 0, so one is added. The "00" pattern pads month, day, hour,
            // minute, second and the zone parts to two digits.
            String month = format.format( gc.get( GregorianCalendar.MONTH ) + 1 );
            b.write( ReportLogger.stringToBytes( month ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.DATE ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.HOUR_OF_DAY ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.MINUTE ) ) ) );
            b.write( ReportLogger.stringToBytes( format.format( gc.get( GregorianCalendar.SECOND ) ) ) );
            // ZONE_OFFSET is in milliseconds and leaves out daylight saving. For +05:30 it is
            // 19800000, which gives zhour 5 and zmin 30. For -03:30 the division truncates toward
            // zero to -3 and -30, and Math.abs drops both signs because the sign is written
            // separately below.
            int zoffset = gc.get( GregorianCalendar.ZONE_OFFSET );
            int zhour = Math.abs( zoffset / (60 * 60 * 1000) );
            int zmin = Math.abs( (zoffset % (60 * 60 * 1000)) / (60 * 1000) );
            if( zoffset > 0 ) {
                b.write( '+' );
            } else if( zoffset < 0 ) {
                b.write( '-' );
            } else {
                // A zero offset writes zeroByte in place of a sign, still followed by the hour and
                // minute digits.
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
            int zoffset = gc.get( GregorianCalendar.ZONE_OFFSET );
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
        // The modification date is always written, from getCurrentDate. Author, producer and title
        // are skipped when null or empty, and the creation date when it is missing.
        infoObject2.writeBytes( modDateKey );
        writeDate( getCurrentDate() );
        String title;
        if( (title = summaryInfo.getReportTitle()) != null && title.length() > 0 ) {
            infoObject2.writeBytes( titleKey );
            writeEncodedBytes( ReportLogger.stringToBytes( title ), infoObject2.buffer, infoObject2, 0 );

        }
        // The dictionary is closed before infoRef is built, since the reference needs the object
        // number of the finished object.
        infoObject2.writeBytes( endObjectBytes );
        infoRef = new ByteWriter();
        infoRef.write( infoKey );
        infoRef.writeDecimal( infoObject2.objNum );
        infoRef.write( refEnd );
    }

    final int renderCrossTab( CrossTab crossTab, int modeRgb ) {
        // Each cross-tab starts with a new index list.
        crossTabIndexes = new IntList();
        return super.renderCrossTab( crossTab, modeRgb );
    }

    final int renderText( Text text, int width ) {
        // cellBuffer is emptied before every text, so no bytes from a previous element remain.
        cellBuffer.truncate( 0 );
        return renderElement( text, this.pendingBuffer, width );
    }

    private void renderDescriptionSection( int x, int y, int width, int height ) {
        if( backColorRgb == -1 ) {
            return;
        }

        // The background is inset 5 units on the left and top and 15 on the right and bottom: x 0
        // with width 100 fills 5 to 85. A backColorRgb of -1 draws nothing.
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
        // Draws a full 0 to 360 degree ellipse. drawFilledArc differs only by passing backColorRgb
        // instead of -1 in the following position.
        drawArc( x0 + (offsetX + depth2 + columnOffset), toPdfX( y0 + (offsetY + depth3 + currentY) ), width, height, 0, 360, backColorRgb, -1, 1, 20, true );
    }

    private void drawFilledArc( int x0, int y0, int width, int height ) {
        drawArc( x0 + (offsetX + depth2 + columnOffset), toPdfX( y0 + (offsetY + depth3 + currentY) ), width, height, 0, 360, backColorRgb, backColorRgb, 1, 20, true );
    }

    private void prepareFonts() {
        for( int counter = 0; counter < fontList2.size(); counter++ ) {
            final PdfFont font = (PdfFont)fontList2.get( counter );
            // A null entry, or a font whose prepare throws, is logged and skipped, so the
            // remaining fonts are still prepared.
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
        // Zero means no escape is needed, because the default branch already wrote the byte
        // itself.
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
            default: {
                /**
                 * Transfer the sign directly to the output stream
                 */
                b.write( value );
                escapeByte = 0; // no escape sign needed
            }
        }
        // Only the five control bytes above are escaped with a backslash. Every other byte is
        // copied unchanged.
        if( escapeByte != 0 ) {
            /**
             * Escape the control sign
             */
            b.write( '\\' );
            b.write( escapeByte );
        }
    }

    /**
     * Each call yields a new seven-character token. renderDepth is incremented first, then written
     * as six base-6 digits from A to F, followed by '+'. The first call gives "AAAAAB+" and the
     * seventh gives "AAAABB+". Values that differ by 46656 produce the same token.
     */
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
            // Same rule as in removeLastLineElement: currentElement2 is dropped when it is not in
            // the list, or when the truncation below would remove it.
            if( currentElement2 != null && ((indexContent = contentObj.children.indexOf(currentElement2)) == - 1 || indexContent >= savePoint.contentStartOffset) ) {
              currentElement2 = null;
            }
            contentObj.children.setSize( savePoint.contentStartOffset );
        }
        canvas.children.setSize( savePoint.contentMark );
        currentPageData = savePoint.currentPageData;
        currentFont = savePoint.currentFont;
        colorIndex = savePoint.colorIndex;
        currentMetrics = savePoint.currentMetrics;
        lastFontSize = savePoint.lastFontSize;
        lastBorderStyle = savePoint.lastBorderStyle;
        lastLineStyle = savePoint.lastLineStyle;
        lastImageId = savePoint.lastImageId;
        // The clip and color ids are not part of the save point. They are set to -1 so they are
        // not taken as already set.
        clipDepth2 = -1;
        lastColorId = -1;
        lastObjectNumber = savePoint.lastObjectNumber;
        if( borderStateTop.children != null ) {
            borderStateTop.children.setSize( savePoint.outlineMark );
        }
        if( annotationObjects.children != null ) {
            trimContents( savePoint.annotationObjectMark );
        }
        if( annotsObj != null && annotsObj.children != null ) {
            annotsObj.children.setSize( savePoint.annotationMark );
        }
        if( actionObj != null && actionObj.children != null ) {
            actionObj.children.setSize( savePoint.actionMark );
        }
        sectionElement = null;
        actionIndex = savePoint.actionIndex;
        if( getRowSelection() != null ) {
            getRowSelection().setSize( actionIndex );
        }
        graphicsState = savePoint.graphicsState;
        savedGraphicsState = savePoint.savedGraphicsState;
        // setStackDepth runs before clampMinStackDepth, so the clamp acts on the restored depth.
        setStackDepth( savePoint.stackDepth );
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
            // The page mode is written only when an outline object exists. Any initialMode other
            // than "bookmarks" or "pages" writes none.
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
        // /Count is the number of direct children, each listed in /Kids as an indirect reference.
        int count = obj.children.size();
        b.writeDecimal( count );
        b.write( kidsKey );
        for( int cnt = 0; cnt < count; cnt++ ) {
            PdfObject pageObj = (PdfObject)obj.children.get( cnt );
            b.writeDecimal( pageObj.objNum );
            b.write( refEnd );
        }
        b.write( ']' );
        // The media box is written on the /Pages node, and under the PDF rules every page in /Kids
        // inherits it.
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
        // Node value 0 holds the level. The root (level 0) writes /Outlines with its child count,
        // and leaves write no count. An inner node writes a negative /Count, which in PDF marks
        // the entry as closed: three children give /Count -3.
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
        // Each child is written with its previous and next sibling. The first child gets null as
        // prev and the last gets null as next. Recursion goes as deep as the tree.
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
        // Returns the number of bytes appended. An unknown type, or null, is logged and counts as
        // 0.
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
     * Mirrors the value against pageWidth2.
     */
    private int flipY(int y) {
        // Subtracts from pageWidth2, not from a height.
        return pageWidth2 - y;
    }

    /**
     * Mirrors a vertical report position against the height of this renderer, or of its parent if this is a sub renderer.
     * @param y the y in report
     * @return the mirrored y
     */
    private int toPdfX(final int y) {
        // Positions grow downward in the report and upward in PDF, hence the subtraction from a
        // height. A top-level renderer (saveLevel 0) uses its own height and a nested one its
        // parent's: with height 842, y 100 becomes 742.
        if( (saveLevel == 0) ) {
            return height - y;
        } 
        
        return getParent2().height - y;
    }
}
