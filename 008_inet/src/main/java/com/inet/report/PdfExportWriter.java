/*
 * Turns laid-out report content into PDF. PDF objects are made by createObject, numbered from 1 in
 * creation order and appended to one object list that subreport writers share. Each page collects
 * its drawing operators in PDFElement buffers on content, text and layer lists, and collects its
 * fonts, images, patterns and alpha states in resource lists. Cached colors, line style, font and
 * save/restore depth let the draw methods skip operators that would repeat the current state. Save
 * points record list sizes and caches so sections and subreports can be rolled back. finishRun
 * renders deferred page totals and writes the remaining document objects.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.SoftInternTable;
import com.inet.report.pool.FontPool;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.PdfBuffer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import com.inet.lib.list.IntList;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.PoolFont;
import com.inet.report.permissions.PathPermissionException;
import java.awt.geom.AffineTransform;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import com.inet.report.layout.ArabicBidi;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletShape;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LevelMarker;
import com.inet.report.layout.PooledFontMetrics;
import com.inet.report.layout.SpacedFont;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.TextEncoder;
import com.inet.report.layout.ImageBox;
import com.inet.report.util.ColorConstants;
import com.inet.report.util.FormatFactory;
import java.awt.Color;
import java.awt.Image;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.SignatureProcessor;
import com.inet.report.layout.DynamicFont;

public class PdfExportWriter extends DocumentWriter {

    /**
     * Snapshot taken by saveState(RendererPDFSavePoint). It holds the sizes of the page lists and
     * the cached font, color and line values, so restoreState can cut every list back and restore
     * the caches. Several fields hold other values than their names say; the trailing notes and
     * the comments below give what is actually stored in them.
     */
    static class RendererPDFSavePoint extends Report.RendererSavePoint {
        PageTotal run;
        PdfResource font;
        int fontSize;
        FontMetrics fontMetrics;
        int savedTextRiseRef; // renderMode saved as reference
        int fillColor;
        int savedResourceCount; // strokeColor
        int lastGraphicsIndex;
        /**
         * saveState fills this field from lastBorderStyle, and restoreState reads it back into
         * lastBorderStyle. lastStrokeColor does the same for charSpacing, which the line writers
         * use as their cached line width.
         */
        int lastFillColor;
        int lastStrokeColor;
        /**
         * contentSize, footerSize and headerSize are the sizes of the content list, the text list
         * (catalogObject) and the layer list (contentListener) when the point was saved.
         * restoreState truncates the three lists to these sizes.
         */
        int contentSize;
        int footerSize;
        int headerSize;
        int colorSpaceCount;
        int savedShadingLength; // annot_size
        /**
         * Size of the pending page-total list when the point was saved. It is restored into
         * pageObjectCount, and the pending list is cut to it.
         */
        int elementCount2;
        GraphicsState graphicsState;
        int annotCount;
        int linkCount; // pattern count
        int savedPosition; // stackLevel
        GraphicsState parentGraphicsState;

        int elementCount;

        int strokeColor;

        int lastBorderStyle;

        int charSpacing;
    }

    /**
     * Java2D-side graphics state of this writer: stroke, fill and stroke paints, alphas and
     * composite. writeStroke, isSamePaint and setColorState compare against it to skip operators
     * that repeat the current PDF state. simpleState carries the writer's cached colors and line
     * values across a save/restore operator pair.
     */
    private class GraphicsState implements Serializable {
        private BasicStroke stroke;
        private Paint fillPaint;
        private Paint strokePaint;
        /**
         * 255 means opaque. setColorState writes an ExtGState only when a requested alpha differs
         * from the value stored here, so a run of shapes with the same alpha costs one gs
         * operator.
         */
        private int fillAlpha = 255;
        private int strokeAlpha = 255;
        private Composite composite = AlphaComposite.SrcOver;
        private SimpleGraphicsState simpleState = new SimpleGraphicsState();

        /**
         * Copies the currently active colors and styles into the simple state
         */
        private void syncToState() {
            // Called from saveState(PdfBuffer) on savedGraphicsState. The values come back into
            // the writer through applyState right after the restore operator, because the restore
            // returns the PDF colors to what they were when the state was saved.
            simpleState.strokeColor = strokeColor;
            simpleState.fillColor = fillColor;
            simpleState.borderStyle = lastBorderStyle;
            simpleState.charSpacing = charSpacing;
        }

        /**
         * Pushes the copied values into the writer and then sets simpleState to -1. A second
         * restore without a new save therefore sets every cache to -1, which makes the next color
         * and line operators be written again in full.
         */
        private void applyState() {
            simpleState.pushToOwner();
        }

        /**
         * Returns stroke, paints, alphas and composite to their defaults. closeStates calls it
         * after it has popped and pushed the open states again. simpleState is left untouched.
         */
        private void reset() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke(BasicStroke newSTroke) {
            stroke = newSTroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }
    }

    /**
     * Set once and only read by isInitialized.
     */
    private static boolean initialized = true;
    private boolean bookmarksEnabled = true;
    private boolean compressStreams = true;
    private boolean encodeStrings;
    private String currentText;
    private String name;
    private String signatureName;
    private CertificateInfo certificateInfo;
    private boolean clipped;
    private boolean hasOutlines;
    private BooleanPropertyDefaults signAnnotation;
    private transient FormResourceSection contentListener;
    private transient FormResourceSection catalogObject;
    private int footerSize;
    private int contentCount;
    /**
     * saveBreakState swaps this value in as fillColor while it writes a section background, so the
     * background's fill color is cached apart from the fill color of the page content. onPageBegin
     * and resetColorState set it to -1.
     */
    private int lastGraphicsIndex = -1;
    /**
     * Copied into lastGraphicsIndex by restoreSavedState; resetColorState sets it to -1.
     */
    private int lastSavedIndex = -1;
    private boolean inTransparencyGroup;
    private transient FieldFormatter encoder;
    private boolean closed;
    private ArrayList fontList = null;
    private String listLabel = "";
    private String listPrefix = "";
    private PdfBuffer contentBuffer2 = null;
    private int fillColor = -1; //currently active fill color
    private int strokeColor = -1; //currently active stroke color
    private GraphicsState graphicsState; //current graphics state
    private GraphicsState savedGraphicsState;
    private boolean clipEnabled = true;
    private PdfGraphics fontRegistry;
    private int pageCount;
    private int markedStackLevel;
    private int objectLimit;
    private ObjectList objectList; // all the pdf objects in the document
    private int objectCount;
    private boolean finished2;

    private FormResourceSection currentNode;
    private PdfBuffer buffer;
    private int infoLength; // number of pages processed
    private FormResourceSection catalogObject2;
    private FormResourceSection pagesNode; //contains the array of pages
    private FormResourceSection groupNode;
    private FormResourceSection acroForm;
    private transient FormResourceSection bookmarkStream;
    /**
     * Page height in the report's units. toPdfY subtracts from it to flip y into the bottom-up PDF
     * system, and the value divided by 20 gives the media box height and outline positions.
     */
    private int pageHeight;
    private int pageWidth;
    private FormResourceSection pageObject; //the current page object
    private FormResourceSection currentStream;
    private FormResourceSection contentsObject;
    private FormResourceSection savedStream;
    private FormResourceSection borderState;
    private FormResourceSection contentStream; //stream with the content
    private FormResourceSection fillState; //fonts used on the page
    private FormResourceSection annotsObject;
    private FormResourceSection colorSpaceStream;
    private FormResourceSection annotStream;
    private FormResourceSection patternObject;
    private FormResourceSection colorSpaceObject;
    private PDFElement currentElement3;
    private int contentSize; // number of objects in the contentStream
    private transient boolean encryptionPending;
    private transient PdfBuffer fontDefBuffer; //hold the font definition
    private PdfBuffer contentBuffer = new PdfBuffer();
    /**
     * Holds every font object: createObject adds each type 16 object here, findFont searches it,
     * prepareFonts walks it and registerFont numbers the font keys by its size.
     */
    private ObjectList annotations;
    private HashMap fontMap;
    private transient SoftInternTable imageCache;
    private transient Hashtable bookmarkTable;
    private transient PdfResource currentFont2;
    private transient PdfResource savedFont;
    private transient int fontSize = 0;
    private transient int savedFontSize;
    private transient FontMetrics fontMetrics;
    private transient FontMetrics savedFontMetrics;
    private long fontHash;
    private HashMap fontCache;
    private int imageCount;
    private ObjectList imageList;
    private ObjectList patterns;
    /**
     * Cached dash style of the current content stream; -1 means unknown, so writeLineStyle writes
     * the style on its next call.
     */
    private int lastBorderStyle = -1;
    /**
     * captureCounts parks lastBorderStyle here, and lastLineWidth receives charSpacing;
     * restoreSavedState copies both back after a rolled-back section.
     */
    private int lastFontSizeIndex = -1;
    /**
     * Used by writeLineStyle as the cached line width, not as a text setting. -1 forces the width
     * operator on the next line.
     */
    private int charSpacing = -1;
    private int lastLineWidth = -1;
    private int lineCount;

    /**
     * Fill color components in the range 0 to 1, filled by setFillColor. colorComponents2 holds
     * the stroke components, filled by setFontSize.
     */
    private float[] colorComponents = new float[3];
    private float[] colorComponents2 = new float[3];

    /**
     * gsStrokeMap and gsFillMap map an alpha value to its ExtGState object, one map for each of
     * the two alpha keys. Nested writers use the maps of their parent writer.
     */
    private IntObjectMap gsStrokeMap;
    private IntObjectMap objectMap2;
    private PDFElement currentElement2;
    private int fontRefCount;
    private int savedAnnotCount;
    private int annotCount;
    private int linkCount;
    private boolean clipped2;
    private PDFElement lastElement;

    private RendererPDFSavePoint savePoint;

    private boolean subreportDrawn;
    private int leftBorderX;
    private int rightBorderX;
    private int lineWidth;
    private int bottomBorderY;
    private int marginTop;
    private int leading;
    /**
     * horizontalScale and lastY hold the last text position written by writeRelativeMove, so each
     * Td carries only the offset to the previous position. renderReport resets both to 0 whenever
     * a new text element starts.
     */
    private int horizontalScale;
    private int lastY;
    private int textRenderMode = 0;
    private int savedRenderMode = 0;
    /**
     * Scratch corner arrays reused by drawElement and drawRectangle for four-point paths; their
     * content is only valid until the next draw call.
     */
    private int[] clipX = new int[4];
    private int[] clipY = new int[4];
    /**
     * Shadow line points filled by drawElement and read again by renderSubreport.
     */
    private int[] borderCoords = new int[4];
    private PageTotal currentRun = null;
    private PageTotal savedFontObjectBackup = null;
    /**
     * Set by flushPage and cleared by onPageBegin. false at finish means the last begun page was
     * never flushed, which lets prepareObjects drop it.
     */
    private boolean dirty = false;
    /**
     * Object list size when the current page began; prepareObjects cuts the list back to it to
     * drop an unfinished page.
     */
    private int pageStartCount;
    private FormResourceSection savedPage;
    /**
     * Size of the pending page-total list at the last flushPage or capture. The list is truncated
     * to it when rolling back and before the totals are rendered in finishRun.
     */
    private int pageObjectCount;
    private final PdfBuffer compressBuffer = new PdfBuffer();
    /**
     * Staging buffer: operators written here are moved into the next PDFElement created with it as
     * parent, and that element then pops the state when it finishes.
     */
    private PdfBuffer annotBuffer = new PdfBuffer();
    /**
     * Clip rectangle of an unrotated text block, set in layoutTextBlock and applied around inline
     * images of that block by renderBox.
     */
    private int[] clipBounds = new int[4];
    private boolean clipping = false;
    private String defaultFontName;
    private String defaultFontStyle;

    private PdfEncryption encryptor;
    private boolean linkAnnotations;
    /**
     * Counter behind the subset tags of prepareData.
     */
    private int fontDepth = 0;
    /**
     * Depth of open save operators, kept on the root writer; decrementNesting never lets it go
     * below 0.
     */
    private int nestingDepth;

    /**
     * Creates the document-wide objects first. With objectCount starting at 0, the catalog gets
     * number 1, the pages node 2 and the outline root 3.
     */
    PdfExportWriter(Engine engine) {
        super();
        setEngine(engine);

        objectList = new ObjectList();
        catalogObject2 = createObject(0, null, false, 0);

        pagesNode = createObject(1, catalogObject2, false, 0);
        groupNode = createObject(2, null, isCompressStreams(), 1);
        // Level 0 marks the outline root: writeObjectTree writes the /Outlines header for it, and
        // buildOutline starts its level walk from it.
        groupNode.setExtra(0, Integer.valueOf(0));
        fontCache = new HashMap<>();
        annotations = new ObjectList();
        initDefaults();
        resetGroupOffset();
        fontMap = new HashMap<>();
    }

    /**
     * Used only by createChild. The child has no lists of its own until createChild and
     * positionSubreport assign them.
     */
    private PdfExportWriter(Report parent) {
        super(parent);
    }

    /**
     * Writes the page object with its references to the parent, the resources, the contents and the
     * annotations.
     */
    static void writePageObject(FormResourceSection pageObject, FormResourceSection pagesObject, FormResourceSection resourcesObject, FormResourceSection contentStream, FormResourceSection annotsObject, FormResourceSection contentsObject,
                                FormResourceSection fillState, FormResourceSection colorSpaceStream, FormResourceSection extraContent, FormResourceSection annotStream, FormResourceSection patternObject, FormResourceSection colorSpaceObject,
                                boolean isPage) {
        // Always true here; it is stored as extra 3 so prepareObjects sees this page as written.
        boolean written = true;

        PdfBuffer out = pageObject.buffer;

        // The page dictionary starts with the reference to its parent pages node.
        out.write(PdfConstants.pageStart);
        out.writeInt(pagesObject.objNum);
        out.write(PdfConstants.refEnd);

        // flushPage passes linkAnnotations here, so the transparency group entry is written only
        // while that flag is set.
        if (isPage) {
            out.write(BaseUtils.toBytes(" /Group <</S /Transparency /CS /DeviceRGB >>"));
        }

        out.write(PdfConstants.resourcesKey);
        out.writeInt(resourcesObject.objNum);
        out.write(PdfConstants.refEnd);

        out.write(PdfConstants.contentsKey);

        // With an extra stream from a deferred page total, /Contents becomes an array: the page
        // stream reference if the page has elements, followed by the extra stream.
        if (extraContent != null) {
            out.write('[');

            if (contentStream.elements != null && contentStream.elements.size() > 0) {
                out.writeInt(contentStream.objNum);
                out.write(PdfConstants.refEnd);
            }

            contentStream.finish();
        }
        else {
            // Without an extra stream, an unnumbered content stream is copied inline and a
            // numbered one is referenced. In both branches finish runs first so the stream data is
            // complete.
            contentStream.finish();
            if (contentStream.isUnnumbered()) {
                contentStream.buffer.writeTo(out);
            }
            else {
                out.writeInt(contentStream.objNum);
                out.write(PdfConstants.refEnd);
            }
        }

        if (extraContent != null) {
            out.write(' ');
            out.writeInt(extraContent.objNum);
            out.write(PdfConstants.refEnd);
            out.write(']');
            out.write(' ');
        }

        // The annotations reference is written only when the page has an annots object.
        if (annotsObject != null) {
            out.write(PdfConstants.annotsKey);
            out.writeInt(annotsObject.objNum);
            out.write(PdfConstants.refEnd);
        }

        out.write(PdfConstants.dictEndObj);
        pageObject.written = true;

        // The resource objects are written right after the page, since the page dictionary already
        // refers to resourcesObject by number.
        writeResourceDict(resourcesObject, contentsObject, fillState, colorSpaceStream, patternObject, colorSpaceObject, annotStream);
        pageObject.written = true;
        pageObject.setExtra(3, Boolean.valueOf(written));
    }

    /**
     * Writes the current page: flushes the open element, handles the signature on the first page,
     * links a pending page total to this page, merges the text and layer lists into the content
     * stream, then writes page and resources and frees the stream data.
     */
    @Override
    void flushPage(boolean endRun) throws ReportException {
        // The open element must be flushed before the content stream is written, or its operators
        // would miss this page.
        if (currentElement3 != null) {
            currentElement3.flush();
        }

        // Writers with a non-zero instanceId only write their body and leave page objects to the
        // top writer.
        if (instanceId != 0) {
            writeBody(new PdfBuffer(), currentY);
            return;
        }

        // handle the signature if a certificate is set
        if (certificateInfo != null) {
            // An unclipped signature is written as a field on the first page only, when infoLength
            // is still 0.
            if (!clipped) {
                if (infoLength == 0) {
                    writeSignatureField((SignatureForm) null);
                }
            }
            else if (!isSignatureWritten()) {
                BooleanPropertyDefaults signature = ensureFont();
                if (signature != null && !signature.finishStream()) {
                    setHasOutlines(true);
                    setSignatureField((BooleanPropertyDefaults) null);
                }
            }
        }

        FormResourceSection p = null;
        // A pending page total gets this page and its own content stream, stored as extra 1 in
        // place of the page stream. finishRun later renders the total into that stream, and
        // writePageObject lists it after the page stream.
        if (currentRun != null) {
            currentRun.page = pageObject;
            currentRun = null;

            p = createObject(5, pageObject, true, 1);
            pageObject.setExtra(1, p);
        }

        // The layer and text element lists are moved into the content stream and emptied, so they
        // are written with this page and not again on the next one.
        if (contentListener != null) {
            contentStream.prependChildren(contentListener);
            contentListener.reset();
        }

        if (catalogObject != null) {
            contentStream.prependChildren(catalogObject);
            catalogObject.reset();
        }

        writePageObject(pageObject, pagesNode, currentStream, contentStream, annotsObject, contentsObject, fillState, colorSpaceStream, p, annotStream, patternObject, colorSpaceObject, linkAnnotations);
        // After writing, the stream buffer and element list are dropped to free memory; dataIndex
        // records the last object number in use.
        writeBody(contentStream.buffer, 0);
        contentStream.buffer = null;
        contentStream.dataIndex = nextObjectNumber() - 1;

        contentStream.extra = null;
        contentStream.elements = null;
        infoLength++;

        // Marks the page as complete and records what a rollback in prepareObjects needs: the page
        // itself and the pending page-total count.
        dirty = true;
        savedPage = pageObject;
        pageObjectCount = getPendingElements() == null ? 0 : getPendingElements().size();

        annotStream = null;
    }

    /**
     * Prepares the writer before rendering. The top writer (instanceId 0) reads paper size,
     * margins, permissions, navigation mode and certificate; child writers take the encryptor from
     * their parent.
     */
    @Override
    protected void collectSections() {
        encoder = FieldFormatter.createWithContext(this, new FormatOptions(false, true));

        if (instanceId == 0) {
            pageHeight = pageSettings.getPaperHeight();
            pageWidth = pageSettings.getPaperWidth();
            createRestoreException(pageSettings.getMarginLeft());
            setPageNumber(pageSettings.getMarginTop());
            imageCache = new SoftInternTable();
            bookmarkTable = new Hashtable<>();

            // readPermissions also sets bookmarksEnabled and encodeStrings from the report
            // properties.
            int permissions = readPermissions();
            if (needsPromptRerun()) {
                encryptor = PdfEncryption.create(1, defaultFontName, defaultFontStyle, permissions, getDocumentFonts());
            }

            try {
                Properties userProperties = getEngine().getUserProperties();
                if (userProperties != null) {
                    // The navview property selects the page mode later written by
                    // writeNamedDestination: "bookmarks" or "pages". Any other value writes no
                    // mode.
                    currentText = userProperties.getProperty("navview", "");
                    if ("bookmarks".equals(currentText) || "pages".equals(currentText)) {
                        BaseUtils.logInfo("PDF Export navigation type: " + currentText);
                    }
                }
                else if (BaseUtils.isDebugEnabled()) {
                    BaseUtils.logDebug("pdf export: user properties not defined");
                }
            }
            catch (Throwable e) {
                BaseUtils.logError("can't read pdf property grouping");
                // A failure while reading the properties is logged and leaves no page mode.
                currentText = "";
            }
            loadCertificate();
        }
        else {
            // Child writers read no properties of their own.
            PdfExportWriter parent = (PdfExportWriter) getParent();
            encryptor = parent.encryptor;
            setFinished(parent.needsPromptRerun());
        }

        setPrepared(true);
    }

    /**
     * Creates a subreport writer that shares the document-wide lists and nodes with this writer,
     * so its objects land in the same file. Its page objects are assigned later by
     * positionSubreport.
     */
    @Override
    Report createChild() {
        PdfExportWriter child = new PdfExportWriter(this);

        // objects that exist only once per document are shared with the child
        child.objectList = objectList;
        child.fontCache = fontCache;
        child.annotations = annotations;
        child.imageList = imageList;
        child.setFontRegistry(getFontList());
        child.fontMap = fontMap;
        child.catalogObject2 = catalogObject2;
        child.pagesNode = pagesNode;
        child.groupNode = groupNode;
        child.bookmarksEnabled = bookmarksEnabled;
        child.objectCount = objectCount;
        child.currentFont2 = currentFont2;
        child.currentRun = currentRun;

        return child;
    }

    /**
     * Starts a new page in the top writer: resets the cached state and creates the page object
     * with its resource, content, text, layer and annotation objects.
     */
    @Override
    void onPageBegin() {
        if (instanceId != 0) {
            return;
        }

        dirty = false;
        // Object list size at page start, used by prepareObjects to drop a page that was begun but
        // never flushed.
        pageStartCount = objectList.size();

        // Clearing the caches guarantees that the first font, color and line operators of the page
        // are written.
        resetPageState2();

        // Roles by type: 3 page, 6 resource dictionary, 5 content stream, 10 annotations, 7
        // ProcSet array, 8 font dictionary, 9 XObject dictionary. writePageObject passes them to
        // writeResourceDict in exactly these roles.
        pageObject = createObject(3, pagesNode, false, 4);
        pagesNode.addElement(pageObject);

        currentStream = createObject(6, pageObject, false, 0);
        contentStream = createObject(5, pageObject, true, 1);
        // Text (catalogObject) and layer (contentListener) lists are created beside the content
        // stream; flushPage moves their elements into it.
        catalogObject = createObjectFrom(5, pageObject, true, 1);
        contentListener = createObjectFrom(5, pageObject, true, 1);
        annotsObject = createObject(10, pageObject, false, 0);
        contentsObject = createObject(7, currentStream, false, 0);
        fillState = createObject(8, currentStream, true, 0);
        colorSpaceStream = createObject(9, currentStream, true, 0);

        //populate the page data
        pageObject.setExtra(0, Integer.valueOf(infoLength));
        // Extra slots of a page: 0 page index, 1 content stream, 2 annotations, 3 written flag,
        // which stays false until writePageObject sets it.
        pageObject.setExtra(1, contentStream);
        pageObject.setExtra(2, annotsObject);
        pageObject.setExtra(3, Boolean.FALSE);

        //reset flags
        lastGraphicsIndex = -1;
        lastFontSizeIndex = -1;
        lastLineWidth = -1;
        fontRefCount = 0;

        sortData(false);
    }

    /**
     * Completes the document in the top writer: checks and repairs the last page, renders deferred
     * page totals, writes catalog, pages, outlines, signature form, fonts and info, and hands the
     * object list to writeDocument. Any failure is kept in lastError instead of being thrown.
     */
    @Override
    protected void finishRun() {

        if (instanceId != 0) {
            return;
        }

        // finished2 makes a second call do nothing.
        if (finished2) {
            return;
        }

        try {
            //if any of these values are missing the pages need to be completed first
            int status = checkRequiredObjects();

            // status is the bit set of checkRequiredObjects. Only with all base objects present
            // does prepareObjects run, and it returns bits 0x10 to 0x80 when it had to create page
            // parts. Any non-zero status ends in "PDF Export error <status>", for example 5 when
            // objectList and pagesNode are missing.
            if (status == 0) {
                status = prepareObjects();
            }

            if (status != 0) {
                throw new ReportException("PDF Export error " + status, 0);
            }

            // Page totals are rendered now that the page count is known; each one draws into the
            // extra content stream that flushPage stored as extra 1 of its page.
            ObjectList pendingElements = getPendingElements();
            if (pendingElements != null) {
                setCacheFlag(true);
                int oldPageNumber = -1;
                int keepPages = widthValue - heightValue;
                // Totals added after the last flushPage belong to no written page and are cut off.
                pendingElements.setSize(pageObjectCount);
                contentStream = null;

                for (int i = 0; i < pendingElements.size(); i++) {
                    PageTotal csk = (PageTotal) pendingElements.elementAt(i);
                    if (csk.content != null) {
                        // A new page number finishes the previous page's stream and switches
                        // contentStream and annotsObject to the page of this total; a total
                        // without page is skipped.
                        if (oldPageNumber != csk.pageNumber - 1) {
                            if (contentStream != null) {
                                contentStream.finish();
                            }

                            contentStream = null;
                            oldPageNumber = csk.pageNumber - 1;
                            pageObject = (FormResourceSection) csk.page;
                            if (pageObject == null) {
                                continue;
                            }
                            contentStream = (FormResourceSection) pageObject.getExtra(1);
                            annotsObject = (FormResourceSection) pageObject.getExtra(2);
                            currentElement3 = null;
                        }
                        // Resetting the caches before and after each render keeps one total from
                        // relying on, or leaking, the font and color state of another.
                        resetPageState2();
                        csk.render(keepPages);
                        if (currentElement3 != null) {
                            currentElement3.flush();
                        }
                        resetPageState2();
                    }
                }

                if (contentStream != null) {
                    contentStream.finish();
                }
            }

            // Catalog: pages reference, outline root, page mode from navview, and the AcroForm
            // reference when a signature created one.
            writeNamedDestination(catalogObject2, pagesNode, groupNode, acroForm, currentText);

            // Media box in points: the page size divided by 20, so 12240 by 15840 becomes 612 by
            // 792.
            writeArray(pagesNode, pageWidth / 20, pageHeight / 20);

            writeCatalog();
            writeAcroForm();

            // Annotation objects are finished after the totals, since rendering a total may still
            // add link annotations.
            ObjectList pages = pagesNode.elements;
            for (int i1 = 0; i1 < pages.size(); i1++) {
                FormResourceSection annots = (FormResourceSection) ((FormResourceSection) pages.elementAt(i1)).getExtra(2);
                if (annots != null) {
                    annots.finish();
                }
            }

            prepareFonts();

            // write all fonts
            groupNode.finish();

            // Leaves the /Info reference in this.buffer, which writeDocument receives as extra
            // trailer content.
            writeInfoDictionary();

            PdfBuffer documentId = null;

            // The encryption dictionary and document ID are created last, after every encrypted
            // string has been written.
            if (needsPromptRerun()) {
                initEncryptor();
                documentId = encryptor.getDocumentIdArray();
            }

            writeDocument(objectList, buffer, this, bookmarkStream, documentId);

            finishDocument();

        } catch (Throwable t) {
            // Only the first error is kept; the flags below are set even after a failure.
            if (lastError == null) {
                lastError = t;
            }
        }

        finished2 = true;
        encryptor = null;

    }

    /**
     * Checks that the objects shared by all pages are available.
     *
     * @return 0 if all required items are ready, else a positive integer serving as bit set:
     * <li>bit 0 is true: objectList is missing</li>
     * <li>bit 1 is true: catalogObject2 is missing</li>
     * <li>bit 2 is true: pagesNode is missing</li>
     * <li>bit 3 is true: groupNode is missing</li>
     */
    private int checkRequiredObjects() {
        // Example: missing catalogObject2 and groupNode give 2 + 8 = 10.
        int indc = 0;

        if (objectList == null) {
            indc += 0x1;
        }
        if (catalogObject2 == null) {
            indc += 0x2;
        }
        if (pagesNode == null) {
            indc += 0x4;
        }
        if (groupNode == null) {
            indc += 0x8;
        }

        return indc;

    }

    /**
     * Makes the last page consistent before the document is finished. Returns 0 when the page was
     * written or has been rolled back, otherwise one bit for each page part it had to create.
     */
    private int prepareObjects() throws ReportException {
        if (pageObject != null) {
            Object o1;

            // extra 3 null or true: flushPage already wrote the page.
            if ((o1 = pageObject.getExtra(3)) == null || ((Boolean) o1).booleanValue()) {
                //fine, we can continue with finishing the document
                return 0;
            }

            else if (!dirty && savedPage != null) {
                //remove the last page to be reloaded
                objectList.setSize(pageStartCount);
                // The begun page is dropped: every object created since onPageBegin is removed,
                // objectCount is set to the remaining list size so numbering continues without a
                // gap, and the page leaves the kids array.
                pageObject = savedPage;
                objectCount = pageStartCount;
                pagesNode.removeLastElement(1);
                return 0;
            }
        }

        // Otherwise the missing page parts are created and the page is written at once.
        resetPageState2();

        int flags = 0;
        //create the missing objects

        if (pageObject == null) {
            // Bits: 0x10 page, 0x20 resource dictionary, 0x40 content stream, 0x80 annotations. A
            // missing page with every other part present returns 0x10.
            flags += 0x10;

            pageObject = createObject(3, pagesNode, false, 4);
            pagesNode.addElement(pageObject);
            // A new page needs its own ProcSet, font and XObject objects, so these are cleared
            // here and recreated below.
            colorSpaceStream = null;
            fillState = null;
            contentsObject = null;
        }
        if (currentStream == null) {
            flags += 0x20;
            currentStream = createObject(6, pageObject, false, 0);
        }
        if (contentStream == null) {
            flags += 0x40;
            contentStream = createObject(5, pageObject, true, 1);
        }
        if (annotsObject == null) {
            flags += 0x80;
            annotsObject = createObject(10, pageObject, false, 0);
        }

        //populate the page object with the new references
        pageObject.setExtra(0, Integer.valueOf(infoLength));
        pageObject.setExtra(1, contentStream);
        pageObject.setExtra(2, annotsObject);
        pageObject.setExtra(3, Boolean.FALSE);

        if (contentsObject == null) {
            contentsObject = createObject(7, currentStream, false, 0);
        }

        if (fillState == null) {
            fillState = createObject(8, currentStream, true, 0);
        }

        if (colorSpaceStream == null) {
            colorSpaceStream = createObject(9, currentStream, true, 0);
            fontRefCount = 0;
        }

        //reset flags
        lastGraphicsIndex = -1;
        lastFontSizeIndex = -1;
        lastLineWidth = -1;

        // Writes the repaired page; the returned flags still make finishRun report an error.
        flushPage(false);

        return flags;
    }

    /**
     * Clears the cached font, size, metrics, render mode and colors. -1 never matches a real
     * value, so the next text and color operators are written in full.
     */
    private void resetPageState2() {
        currentFont2 = null;
        fontSize = -1;
        fontMetrics = null;
        textRenderMode = -1;
        resetColorState();
    }

    /**
     * Sets every cached color and line value to -1 so the next call of each writer emits its
     * operator.
     */
    void resetColorState() {
        fillColor = -1;
        strokeColor = -1;
        lastBorderStyle = -1;
        charSpacing = -1;
        lastGraphicsIndex = -1;
        lastSavedIndex = -1;
    }

    /**
     * Records the state at a section break: the size of each page list and the cached font, text
     * and line values. flushPageState and restoreSavedState return to exactly this point when the
     * section is not kept.
     */
    private void captureCounts() {
        // The open element is flushed first so its place in the content list is counted.
        flushCurrentElement();
        contentSize = contentStream.elements.size();
        footerSize = catalogObject.elements == null ? 0 : catalogObject.elements.size();
        if (contentListener != null && contentListener.elements != null) {
            contentCount = contentListener.elements.size();
        }
        savedFontObjectBackup = currentRun;
        savedFont = currentFont2;
        savedFontSize = fontSize;
        savedFontMetrics = fontMetrics;
        savedRenderMode = textRenderMode;
        // The cached dash style and line width are parked in lastFontSizeIndex and lastLineWidth.
        lastFontSizeIndex = lastBorderStyle;
        lastLineWidth = charSpacing;
        if (colorSpaceStream != null && colorSpaceStream.elements != null) {
            fontRefCount = colorSpaceStream.elements.size();
        }
        if (annotsObject != null && annotsObject.elements != null) {
            savedAnnotCount = annotsObject.elements.size();
        }
        else {
            savedAnnotCount = 0;
        }
        if (annotStream != null && annotStream.elements != null) {
            annotCount = annotStream.elements.size();
        }
        else {
            annotCount = 0;
        }

        if (patternObject != null && patternObject.elements != null) {
            linkCount = patternObject.elements.size();
        }
        else {
            linkCount = 0;
        }
        // Pending page totals are counted too, so totals from a discarded section are dropped with
        // it.
        pageObjectCount = getPendingElements() != null ? getPendingElements().size() : 0;
    }

    /**
     * Fills a save point with the same values as captureCounts plus the graphics states and the
     * stack level. Requires the page objects of onPageBegin: contentStream, catalogObject,
     * colorSpaceStream and annotsObject are read without null checks.
     */
    private void saveState(RendererPDFSavePoint point) {
        flushCurrentElement();

        // A null save point throws.
        if (point == null) {
            throw new RuntimeException("saveState: save_point=null");
        }

        point.contentSize = contentStream.elements != null ? contentStream.elements.size() : 0;

        point.footerSize = catalogObject.elements != null ? catalogObject.elements.size() : 0;

        if (contentListener != null) {
            point.headerSize = contentListener.elements == null ? 0 : contentListener.elements.size();
        }

        point.run = currentRun;
        point.font = currentFont2;
        point.fontSize = fontSize;
        point.fontMetrics = fontMetrics;
        point.savedTextRiseRef = textRenderMode;
        point.fillColor = fillColor;
        point.lastGraphicsIndex = lastGraphicsIndex;
        point.savedResourceCount = strokeColor;
        point.lastFillColor = lastBorderStyle;
        point.lastStrokeColor = charSpacing;

        if (colorSpaceStream.elements != null) {
            point.colorSpaceCount = colorSpaceStream.elements.size();
        }
        else {
            point.colorSpaceCount = 0;
        }

        if (annotsObject.elements != null) {
            point.savedShadingLength = annotsObject.elements.size();
        }
        else {
            point.savedShadingLength = 0;
        }

        if (annotStream != null && annotStream.elements != null) {
            point.annotCount = annotStream.elements.size();
        }
        else {
            point.annotCount = 0;
        }

        if (patternObject != null && patternObject.elements != null) {
            point.linkCount = patternObject.elements.size();
        }
        else {
            point.linkCount = 0;
        }

        point.elementCount2 = getPendingElements() != null ? getPendingElements().size() : 0;

        // State
        point.graphicsState = graphicsState;
        // The stack level comes from the root writer when this is a subreport writer.
        point.savedPosition = getStackLevel();
        point.parentGraphicsState = savedGraphicsState;
    }

    /**
     * Finishing an element appends its closing operators; nulling the field makes the next draw
     * call create a new element.
     */
    private void flushCurrentElement() {
        if (currentElement3 == null) {
            return;
        }
        currentElement3.flush();
        currentElement3 = null;
    }

    /**
     * Converts each 0 to 255 channel to 0 to 1, so 255 gives 1.0 and 128 about 0.502.
     */
    private void setFillColor(int color) {
        colorComponents[2] = ColorUtil.getRed(color) / 255.0f;
        colorComponents[1] = ColorUtil.getGreen(color) / 255.0f;
        colorComponents[0] = ColorUtil.getBlue(color) / 255.0f;
    }

    /**
     * Fills colorComponents2 from a packed color the same way setFillColor fills colorComponents;
     * writeColorComponents calls it with strokeColor.
     */
    private void setFontSize(int aColor) {
        colorComponents2[2] = ColorUtil.getRed(aColor) / 255.0f;
        colorComponents2[1] = ColorUtil.getGreen(aColor) / 255.0f;
        colorComponents2[0] = ColorUtil.getBlue(aColor) / 255.0f;
    }

    /**
     * Returns false only when the same font object at the same size is requested again with the
     * same style and that style is not emulated. Otherwise it stores font and size and returns
     * true, so the caller writes the font operator. A null font is logged but still stored.
     */
    private boolean setFont(PdfResource newFont, int newSize, int style) {
        bool:
        {
            if (newFont != null) {
                if ((newFont == currentFont2) && (fontSize == newSize)) {

                    // A different style, or a style built from the plain font, needs the font
                    // operator again.
                    if (newFont.style != style) {
                        break bool;
                    }
                    else if (newFont.emulatedStyles[style] == true) {
                        break bool;
                    }

                    return false;
                }
            }
            else {
                BaseUtils.logError("PDF font null");
            }
        }

        currentFont2 = newFont;
        fontSize = newSize;

        return true;
    }

    /**
     * Searches a registered font for the family and style that can display the text. If none is found the
     * hash of the text is remembered for creating a new font.
     */
    private PdfResource findFont(String fontname, String aFontName, int wantedSId, PdfResource matchSpecial) {
        // -1 means the text hash has not been computed yet; it is computed at most once per call.
        long hash = -1;

        // A null text becomes empty, and an empty text is accepted by any font with the right
        // family and style.
        if (fontname == null) {
            fontname = "";
        }

        // The font used last is tried first.
        if (matchSpecial != null) {

            if (matchSpecial.matches(aFontName, wantedSId)) {

                // A type 4 font is taken without checking the text; other fonts must display the
                // text directly or match it through the text hash.
                if (matchSpecial.type == 4 || fontname.length() == 0 || matchSpecial.canDisplay(fontname)) {
                    return matchSpecial;
                }

                hash = PdfResource.computeHash(fontname, aFontName);

                if (hash == matchSpecial.fontHash && matchSpecial.supportsText(fontname)) {
                    return matchSpecial;
                }
            }
        }

        // The other registered fonts are searched in creation order, and the first match wins.
        int fontCount = annotations.size();
        PdfResource check; //the possible font to use

        for (int j = 0; j < fontCount; j++) {
            check = (PdfResource) annotations.elementAt(j);

            if (check != matchSpecial) //dont query the last font
            {
                if (check.hasFamily(aFontName)) {
                    if (check.hasStyle(wantedSId)) {

                        if (check.type == 4 || fontname.length() == 0 || check.canDisplay(fontname)) {
                            return check;
                        }

                        //check if the queried font fits by hashkey
                        if (hash == -1) {
                            hash = PdfResource.computeHash(fontname, aFontName);
                        }

                        if (hash == check.fontHash && check.supportsText(fontname)) {
                            return check;
                        }
                    }

                    // A non-embedded font of a type other than 1 or 3 that has the plain style and
                    // emulates the wanted style is also accepted.
                    if (check.type != 1 && check.type != 3 && check.isEmbedded() == false) {
                        if (wantedSId > 0 && check.hasStyle(0) == true) {
                            if (check.emulatedStyles[wantedSId] == true) {
                                return check;
                            }
                        }
                    }
                }
            }
        }

        // No match: the hash is kept in fontHash for getFont to initialize the new font. When
        // embedded fonts are off and no hash was needed, it stays -1.
        if (hash == -1 && FontPool.embeddedFontsEnabled) {
            hash = PdfResource.computeHash(fontname, aFontName);
        }

        this.fontHash = hash;
        return null;
    }

    /**
     * Get font. If a matching font is found, it is used, otherwise a new one is created
     */
    PdfResource getFont(String fontFamily, int style, String actualFamily, PdfResource matchSpecial) {
        // Example: style 7 becomes 3, so bits above bold and italic never create a separate font.
        int wantedSId = style & 3; //limit the style to ITALIC, BOLD
        PdfResource useFont;

        useFont = findFont(actualFamily, fontFamily, wantedSId, matchSpecial);

        if (useFont == null) {
            // add the new font
            useFont = (PdfResource) createObject(16, null, false, 1);

            // The hash is computed here if findFont did not compute it.
            if (FontPool.embeddedFontsEnabled && fontHash == -1) {
                fontHash = PdfResource.computeHash(actualFamily, fontFamily);
            }

            // registerFont gives the new font its resource key.
            useFont.init(fontFamily, wantedSId, fontHash);
            registerFont(useFont);
        }

        //make the font available for the fonts resource definition
        if (fillState.elements == null) {
            fillState.elements = new ObjectList();
        }

        // Each font appears once in the page's font dictionary.
        if (fillState.elements.indexOf(useFont) == -1) {
            fillState.elements.addElement(useFont);
        }

        return useFont;
    }

    /**
     * Create the font reference name for a font object
     */
    private void registerFont(PdfResource remember) {
        // A null font is logged and gets no key.
        if (remember == null) {
            BaseUtils.logError("err 13: f==null");
            return;
        }

        // fontDefBuffer is reused for each key.
        if (fontDefBuffer == null) {
            fontDefBuffer = new PdfBuffer();
        }
        else {
            fontDefBuffer.reset();
        }

        // The key is fontPrefix followed by the number of fonts, which already includes the new
        // one; the third font created gets 3, so keys stay unique in the document.
        fontDefBuffer.write(PdfConstants.fontPrefix);
        fontDefBuffer.writeInt(annotations.size());

        remember.setExtra(0, fontDefBuffer.toByteArray());
    }

    /**
     * Writes a four-corner path from (leadX, leadY) across to (newX, newY) and ends it with
     * fillRectH.
     */
    private void writeQuad(PdfBuffer out, int leadX, int leadY, int newX, int newY) {
        //Upper left
        out.writeCoordinate(leadX);
        out.write(' ');
        out.writeCoordinate(leadY);
        out.write(PdfConstants.moveTo);

        //Upper right
        out.writeCoordinate(newX);
        out.write(' ');
        out.writeCoordinate(leadY);
        out.write(PdfConstants.lineTo);

        //Lower right
        out.writeCoordinate(newX);
        out.write(' ');
        out.writeCoordinate(newY);
        out.write(PdfConstants.lineTo);

        //Lower left
        out.writeCoordinate(leadX);
        out.write(' ');
        out.writeCoordinate(newY);
        out.write(PdfConstants.lineTo);

        out.write(PdfConstants.fillRectH);
    }

    private boolean               finished;

    private boolean               usingCertificate;

    private FormResourceSection   root;

    private PdfBuffer             sectionBuffer;

    private FormResourceSection   infoNode;

    private transient Hashtable   htContents;

    private IntObjectMap          objectMap;

    /**
     * Used to write a line.
     * @param x1 The x begin of the line.
     * @param y1 The y begin of the line.
     * @param x2 The x end of the line.
     * @param y2 The y end of the line.
     * @param line The line element.
     * @param visible True if the element is visible.
     * @return Height.
     * @see com.inet.report.CrossTab#drawLine(int, int, int, int, Line, boolean)
     */
    @Override
    int drawLine( int x1, int y1, int x2, int y2, Line line, boolean visible )
    {
        // The height is taken from the unmodified coordinates and is returned only on the early
        // exit.
        int height = Math.abs( y2 - y1 );

        int color = line.getForeColor( this );
        int transparency = ColorUtil.getTransparency( color );
        int lineStyle = line.getLineStyle();
        // Line style 0 or a fully transparent color draws nothing.
        if( lineStyle == 0 || transparency == 0 )
        {
            return height;
        }

        // Width 0 is drawn as 10, the default width used by all line writers here.
        int lineWidth = line.getWidth( this );
        if( lineWidth == 0 )
        {
            lineWidth = 10;
        }

        // make the line exactly vertical or horizontal
        if( Math.abs( x2 - x1 ) < Math.abs( y2 - y1 ) )
        {
            // The larger extent decides the direction. With x1 100, x2 104, y from 0 to 500 and
            // width 20, the line becomes vertical at x 110.
            int coord = Math.min( x1, x2 );
            x1 = x2 = coord + lineWidth / 2;
        }
        else
        {
            int coord = Math.min( y1, y2 );
            y1 = y2 = coord + lineWidth / 2;
        }

        // marginMode selects the limit: the paper size, or the printable area between the margins.
        // With paper width 12240 and margins of 1440, an x beyond 9360 becomes 9360.
        if( marginMode != 0 )
        {
            // clip to the paper size
            if( x1 > ControlList.getPaperWidth() )
                x1 = ControlList.getPaperWidth();
            if( x2 > ControlList.getPaperWidth() )
                x2 = ControlList.getPaperWidth();
            if( y1 > ControlList.getPaperHeight() )
                y1 = ControlList.getPaperHeight();
            if( y2 > ControlList.getPaperHeight() )
                y2 = ControlList.getPaperHeight();
        }
        else
        {
            if( x1 + ControlList.getMarginLeft() > ControlList.getPaperWidth() - ControlList.getMarginRight() )
                x1 = ControlList.getPaperWidth() - ControlList.getMarginLeft() - ControlList.getMarginRight();
            if( x2 + ControlList.getMarginLeft() > ControlList.getPaperWidth() - ControlList.getMarginRight() )
                x2 = ControlList.getPaperWidth() - ControlList.getMarginLeft() - ControlList.getMarginRight();
            if( y1 + ControlList.getMarginTop() > ControlList.getPaperHeight() - ControlList.getMarginBottom() )
                y1 = ControlList.getPaperHeight() - ControlList.getMarginTop() - ControlList.getMarginBottom();
            if( y2 + ControlList.getMarginTop() > ControlList.getPaperHeight() - ControlList.getMarginBottom() )
                y2 = ControlList.getPaperHeight() - ControlList.getMarginTop() - ControlList.getMarginBottom();
        }

        // get absolute coordinates
        x1 = x1 + offsetX + currentX;
        // The same offsets go to both ends, so the line keeps its direction.
        x2 = x2 + offsetX + currentX;
        y1 = y1 + offsetY;
        y2 = y2 + offsetY;

        // Only the RGB part stays; the alpha goes to applyPaint separately.
        color &= 0xffffff;

        // applyPaint returns true when it pushed a graphics state for a transparent color; that
        // state is popped after drawing.
        boolean paintchanged = applyPaint( transparency, color, false, true );

        // The values of createWatermarkRenderer() and getTotalPages() are added as further x and y
        // offsets, as in the other draw methods.
        x1 += createWatermarkRenderer();
        x2 += createWatermarkRenderer();
        y1 += getTotalPages();
        y2 += getTotalPages();
        int w = drawStyledLine( x1, y1, x2, y2, lineStyle, lineWidth );
        if( paintchanged )
        {
            popState( currentElement3.buffer );
            resetClip();
        }
        // drawStyledLine returns the vertical extent, 0 for a horizontal line.
        return line.paddingX + w;
    }

    /**
     * Renders a horizontal or vertical line in the given line style.
     *
     * @param x1 The x start position of the styled line.
     * @param y1 The y start position of the styled line.
     * @param x2 The x end position of the styled line.
     * @param y2 The y end position of the styled line.
     * @param style The line style.
     * @param width The width of the line.
     * @return The height of the line.
     */
    private int drawStyledLine( int x1, int y1, int x2, int y2, int style, int width )
    {
        if( this.annotBuffer.size() == 0 && this.contentBuffer.size() != 0  )
        {
            this.contentBuffer.append( this.annotBuffer );
        }

        // A new graphics element takes over any content staged in annotBuffer; with a pending clip
        // it goes to the text list instead of the content list.
        this.currentElement3 = new PDFElement( 3, false, hasPendingClip(), this.annotBuffer, true );

        // Flips y to the bottom-up PDF system: page height 15840 and y 1000 give 14840.
        y1 = toPdfY( y1 );
        y2 = toPdfY( y2 );

        if( width == 0 )
        {
            width = 10;
        }

        // Dash pattern and width are written only if they differ from the cached values.
        renderGroupHeaderRange( style, width );

        PdfBuffer buf = this.currentElement3.buffer;
        // Style 2 draws a double line: the second stroke is 2 * width away, right of a vertical
        // line or below a horizontal one. With width 10 the two lines are 20 units apart.
        if( style == 2 )
        {
            // double line: draw the first line, then move to the second one
            writeSegment( x1, y1, x2, y2, buf );

            if( x1 == x2 )
            {
                x1 = x2 = x1 + 2 * width;
            }
            else
            {
                y1 = y2 = y2 - 2 * width;
            }
        }

        writeSegment( x1, y1, x2, y2, buf );
        // 0 for horizontal lines, the length for vertical ones.
        return Math.abs( y2-y1 );
    }

    /**
     * Renders a line.
     *
     * @param x1 The x start position of the line.
     * @param y1 The y start position of the line..
     * @param x2 The x end position of the line.
     * @param y2 The y end position of the line.
     * @param buffer The PdfBuffer in which the line drawing is written.
     */
    private void writeSegment( int x1, int y1, int x2, int y2, PdfBuffer buffer )
    {
        // write start point
        writeCoordPair( buffer, x1, y1, true, PdfOperators.moveTo );
        // write end coord
        writeCoordPair( buffer, x2, y2, false, PdfOperators.lineStroke );
    }

    /**
     * Writes the line style to the buffer of the current element.
     *
     * @param lineStyle The line style to use.
     * @param lineWidth The line width to use.
     */
    private void renderGroupHeaderRange( int lineStyle, int lineWidth )
    {
        // Requires currentElement3 to be set.
        writeLineStyle( lineStyle, lineWidth, this.currentElement3.buffer );
    }

    /**
     * Writes the line style to the given PdfBuffer.
     *
     * @param lineStyle The line style.
     * @param lineWidth The line width value.
     * @param buffer The PdfBuffer.
     */
    private void writeLineStyle( int lineStyle, int lineWidth, PdfBuffer buffer )
    {
        // Style 0 writes nothing and leaves the caches unchanged.
        if( lineStyle == 0 )
            return;

        if( lineWidth == 0 )
            lineWidth = 10;

        // With a pending clip, both changes count as true and the caches are set to -1 afterwards,
        // so the next call writes its operators again.
        boolean pr = hasPendingClip();
        // charSpacing is this writer's cached line width.
        boolean widthChange = this.charSpacing != lineWidth || pr;
        boolean styleChange = lineStyle != this.lastBorderStyle || pr;
        if( !widthChange && !styleChange )
            return;

        switch( lineStyle )
        {
            // Style 1, solid: the dash pattern is reset when the style changes.
            case 1 :
                if( styleChange )
                    buffer.write( PdfOperators.dashReset );
                break;

            // Style 2, double: also solid; the reset is skipped when the previous style was
            // already solid.
            case 2 :
                // after a style 1 line the dash pattern is already reset
                if( styleChange && this.lastBorderStyle != 1 )
                    buffer.write( PdfOperators.dashReset );
                break;

            // Style 3 writes dashes and style 4 dots on every width or style change, scaled by the
            // width through dashScale.
            case 3 :
                writeDashPatternFull( lineWidth, buffer );
                break;

            case 4 :
                writeDashPatternThin( lineWidth, buffer );
                break;

            default :
                // Unknown styles return before any cache or the width is touched.
                if( BaseUtils.isDebugEnabled() )
                {
                    BaseUtils.logDebug( (Object)( "RendererPDF Unknown line style: " + lineStyle ) );
                }
                return;
        }

        // set new linestyle
        if( pr )
        {
            this.lastBorderStyle = -1; // the state is not cached while a clip is pending
        }
        else
        {
            this.lastBorderStyle = lineStyle;
        }

        // The width is written with the line width operator in the same units as the coordinates.
        if( widthChange )
        {
            buffer.writeNumber( lineWidth );
            buffer.write( PdfOperators.lineWidth );

            if( pr )
            {
                this.charSpacing = -1;
            }
            else
            {
                this.charSpacing = lineWidth;
            }
        }
    }

    /**
     * Draw an element to PdfBuffer.
     *
     * @param x1 The x start position of the element.
     * @param y1 The y start position of the element.
     * @param x2 The x end position of the element.
     * @param y2 The y end position of the element.
     * @param element The element which will be drawed.
     * @param visible Flag passed to the summary evaluation.
     * @return Height.
     * @see com.inet.report.CrossTab#drawElement(int, int, int, int, Element, boolean)
     */
    @Override
    int drawElement( int x1, int y1, int x2, int y2, Element element, boolean visible )
    {
        // Summary formulas are evaluated before colors and styles are read, and again with false
        // after the element has been drawn.
        evaluateSummaryFormulas( visible );
        int headWidth = element.headWidth;
        int headHeight = element.headHeight;

        // Width 0 is treated as 10.
        int lineWidth = element.getWidth( this );
        if( lineWidth == 0 )
            lineWidth = 10;
        boolean isHorizontalOrVertical = false;

        if( x1 == x2 || y1 == y2 )
        {
            // a flat element is drawn as a line centered on its stroke
            if( x1 == x2 )
                x1 = x2 = x1 + lineWidth / 2;
            else
                y1 = y2 = y1 + lineWidth / 2;
            isHorizontalOrVertical = true;
        }

        // height and top keep the relative coordinates for drawElementBuffer; top is relative to
        // currentY.
        int height = y2 - y1;
        int left = x1;
        int top = y1 - currentY;
        int bottom = 0;

        // Line elements have a direct style; other elements use getLineStyleFor and fall back to
        // getLineStyleForPaint when that gives 0.
        int lineStyle;
        if( element instanceof AbstractLineElement )
        {
            lineStyle = ( (AbstractLineElement) element ).getLineStyle();
        }
        else
        {
            lineStyle = element.getLineStyleFor( this );
            if( lineStyle == 0 )
                lineStyle = element.getLineStyleForPaint( this );
        }
        // A flat element without line style has nothing to draw.
        if( isHorizontalOrVertical && lineStyle == 0 )
        {
            isPageFull();
            return 0;
        }

        // get absolute position
        x1 = x1 + currentX + offsetX;
        x2 = x2 + currentX + offsetX;
        y1 = y1 + offsetY;
        y2 = y2 + offsetY;
        x1 += this.createWatermarkRenderer();
        x2 += this.createWatermarkRenderer();
        y1 += this.getTotalPages();
        y2 += this.getTotalPages();

        int foreColor = element.getForeColor( this );
        int transparency = ColorUtil.getTransparency( foreColor );
        int foreRgb = foreColor & 0xffffff;

        // arrowPainted draws the half-transparent shadow line and needs only a border and a
        // visible fore color, not a line style.
        boolean lineVisible = lineStyle != 0 && transparency != 0;
        boolean arrowPainted = element.hasBorder( this ) && transparency != 0;
        boolean paintchanged = false;
        if( lineVisible )
        {
            paintchanged = applyPaint( transparency, foreRgb, paintchanged, true );
        }

        // Flat elements end here as a single styled line.
        if( isHorizontalOrVertical )
        {
            // draw styled line, if element is horizontal or vertical
            return drawStyledLine( x1, y1, x2, y2, lineStyle, lineWidth );
        }

        // After flipping and ordering, bottomY holds the larger PDF y and leftX the smaller x,
        // whatever order the corners came in.
        int bottomY = toPdfY( y1 );
        int topY = toPdfY( y2 );
        if( bottomY < topY )
        {
            int tmp = bottomY;
            bottomY = topY;
            topY = tmp;
        }
        int leftX = x1;
        int rightX = x2;
        if( leftX > rightX )
        {
            int tmp = leftX;
            leftX = rightX;
            rightX = tmp;
        }

        int backColor = element.getBackColor( this );
        int backTransparency = ColorUtil.getTransparency( backColor );
        int backRgb = backColor & 0xffffff;
        boolean fillVisible = backTransparency != 0;
        // Neither fill, outline nor shadow is visible, so only the padding is returned.
        if( !fillVisible && !lineVisible && !arrowPainted )
        {
            isPageFull();
            return element.paddingX + element.paddingY;
        }
        if( fillVisible )
            paintchanged = applyPaint( backTransparency, backRgb, paintchanged, false );
        if( lineVisible )
        {
            this.renderGroupHeaderRange( lineStyle, lineWidth );
        }

        // Positive head sizes send the element through drawBorderedElement instead of the
        // rectangle path below.
        if( headWidth > 0 && headHeight > 0 )
        {
            drawBorderedElement( leftX, bottomY, rightX, topY, headWidth, headHeight, lineStyle, lineWidth, backTransparency, backRgb, transparency, foreRgb, fillVisible, lineVisible, arrowPainted, paintchanged );
            this.isPageFull();
            if( currentElement3 == null || currentElement3.finished )
            {
                currentElement3 = new PDFElement( 3, null );
            }
            drawElementBuffer( left, top, element.inset, height, element, currentElement3.buffer );

            return element.paddingX + element.paddingY;
        }

        if( lineVisible )
        {
            // keep the stroke inside the element bounds
            bottomY -= lineWidth / 2;
            // With width 20 each edge moves in by 10, so the stroke lies fully inside the element.
            topY += lineWidth / 2;
            leftX += lineWidth / 2;
            rightX -= lineWidth / 2;
        }

        // Corners in order: (left, bottomY), (right, bottomY), (right, topY), (left, topY).
        clipX[0] = leftX;
        clipY[0] = bottomY;
        clipX[1] = rightX;
        clipY[1] = bottomY;
        clipX[2] = rightX;
        clipY[2] = topY;
        clipX[3] = leftX;
        clipY[3] = topY;
        boolean closedPath = true; // true if path is closed.
        int noPoints = 4;
        boolean finish = fillVisible;

        if( lineStyle == 2 )
        {
            // for a double border only the inner rectangle is filled
            finish = false;
        }

        // The outer path is written when fill or outline is visible.
        if( fillVisible || lineVisible )
        {
            this.writePolygonPath( clipX, clipY, noPoints, closedPath, lineStyle, lineWidth, finish, lineVisible );
            if( lineStyle == 2 )
            {
                // inner rectangle of the double border
                clipX[0] = clipX[3] = leftX + 2 * lineWidth;
                // Inner rectangle of the double border, inset by 2 * lineWidth on every side, 20
                // for width 10.
                clipY[0] = clipY[1] = bottomY - 2 * lineWidth;
                clipX[1] = clipX[2] = rightX - 2 * lineWidth;
                clipY[2] = clipY[3] = topY + 2 * lineWidth;
                this.writePolygonPath( clipX, clipY, noPoints, closedPath, lineStyle, lineWidth, fillVisible, lineVisible );
            }
        }

        if( arrowPainted )
        {
            // half transparent line along the lower and the right edge
            borderCoords[0] = leftX + 60 - lineWidth / 2;
            // With leftX 1000, rightX 3000, bottomY 5000, topY 4000 and width 10, the points
            // become 1055, 3033, 4945 and 3970.
            borderCoords[1] = rightX + 30 + lineWidth / 2 + lineWidth / 8 - 3;
            borderCoords[2] = bottomY - 60 + lineWidth / 2;
            borderCoords[3] = topY - 30 - lineWidth / 2 - lineWidth / 10 + 6;
            paintchanged = drawArrowHead( transparency, foreRgb, paintchanged, borderCoords );
        }

        // Pops the state pushed for transparent colors and resets the clip.
        if( paintchanged )
        {
            popState( currentElement3.buffer );
            resetClip();
        }
        // drawElementBuffer needs an open element; a finished one takes no more operators.
        if( currentElement3 == null || currentElement3.finished )
        {
            currentElement3 = new PDFElement( 3, null );
        }
        drawElementBuffer( left, top, element.inset, height, element, currentElement3.buffer );
        flushCurrentElement();

        // evaluate the summary fields and formulas after this element has been drawn
        evaluateSummaryFormulas( false );
        return element.paddingX + element.paddingY;
    }

    /**
     * Draws a half transparent line with width 60 along the given points.
     *
     * @param alpha The alpha value of the color.
     * @param rgb The RGB value of the color.
     * @param paintchanged True if the paint was already changed.
     * @param shape The x and y coordinates of the line.
     * @return True if the color was changed.
     */
    private boolean drawArrowHead( int alpha, int rgb, boolean paintchanged, int[] shape )
    {
        // Creates an element if none is open.
        if( this.currentElement3 == null )
        {
            this.currentElement3 = new PDFElement( 3, null );
        }

        PdfBuffer buffer = this.currentElement3.buffer;

        // Half the alpha, rounded: 255 gives 128, 100 gives 50.
        int a = Math.round( alpha * 0.5f );
        int r = rgb;

        // set fill color
        paintchanged = applyPaint( a, r, paintchanged, true );

        // set stroke color
        paintchanged = applyPaint( a, r, paintchanged, false );

        // Solid style with width 60.
        writeLineStyle( 1, 60, buffer );
        writeArrowPoints( buffer, shape );

        // True once either applyPaint call pushed a state.
        return paintchanged;
    }

    /**
     * Writes the path of the line drawn by drawArrowHead.
     *
     * @param buffer The PdfBuffer.
     * @param shape The x and y coordinates of the line.
     */
    private void writeArrowPoints( PdfBuffer buffer, int[] shape )
    {
        // Path from (shape[0], shape[3]) to (shape[1], shape[3]) and then to (shape[1], shape[2]),
        // then stroked.
        writeCoordPair( buffer, shape[0], shape[3], false, PdfOperators.moveTo );
        writeCoordPair( buffer, shape[1], shape[3], false, PdfOperators.lineTo );
        writeCoordPair( buffer, shape[1], shape[2], false, PdfOperators.lineStroke );
    }

    /**
     * Draws a rectangle with a single line of width 10.
     *
     * @param x1 The x start position.
     * @param y1 The y start position.
     * @param x2 The x end position.
     * @param y2 The y end position.
     * @param lineColor The color of the line.
     * @param fillColor The fill color.
     */
    private void drawRectangle( int x1, int y1, int x2, int y2, int lineColor, int fillColor )
    {
        // These offsets include currentY, so y1 and y2 are relative to the current section.
        int offsetLeft = createWatermarkRenderer() + offsetX + currentX;
        int offsetTop = getTotalPages() + offsetY + currentY;
        int left = x1 + offsetLeft;
        int right = x2 + offsetLeft;
        int top = y1 + offsetTop;
        int bottom = y2 + offsetTop;
        int pdfTop = toPdfY( top );
        int pdfBottom = toPdfY( bottom );
        // Corners in order: top-left, top-right, bottom-right, bottom-left.
        clipX[0] = left;
        clipY[0] = pdfTop;
        clipX[1] = right;
        clipY[1] = pdfTop;
        clipX[2] = right;
        clipY[2] = pdfBottom;
        clipX[3] = left;
        clipY[3] = pdfBottom;
        // Solid style with width 10.
        drawPolyline( clipX, clipY, 4, true, lineColor, fillColor, 1, 10 );
    }

    private void drawPolyline( int[] x, int[] y, int count, boolean isClosed, int lineColor, int fillColor, int lineStyle, int lineWidth )
    {
        // Fill and line are each drawn only if visible; line visibility also needs a style other
        // than 0.
        int filTransPt = ColorUtil.getTransparency( fillColor );
        int linTransPt = ColorUtil.getTransparency( lineColor );
        boolean filledPolygon = filTransPt != 0;
        boolean lineVisible = lineStyle != 0 && linTransPt != 0;

        // the fill or the line needs to be visible
        if( !lineVisible && !filledPolygon )
            return;

        // While flushRotatedText has a rotation matrix in contentBuffer2, that buffer is combined
        // with annotBuffer and the new element takes annotBuffer's content; otherwise the element
        // starts empty.
        if( this.contentBuffer2 != null && this.contentBuffer2.size() > 0 )
        {
            this.contentBuffer2.append( this.annotBuffer );
            this.currentElement3 = new PDFElement( 4, this.annotBuffer );
        }
        else
        {
            this.currentElement3 = new PDFElement( 4, null );
        }

        // The dash style and width go first, before the colors.
        this.renderGroupHeaderRange( lineStyle, lineWidth );
        int fillRgb = fillColor & 0xffffff;
        int lineRgb = lineColor & 0xffffff;
        boolean paintchanged = false;

        // set fill color
        if( filledPolygon )
        {
            paintchanged = applyPaint( filTransPt, fillRgb, paintchanged, false );
        }

        // set stroke color
        if( lineVisible )
            paintchanged = applyPaint( linTransPt, lineRgb, paintchanged, true );

        writePathData( this.currentElement3.buffer, count, x, y, isClosed, filledPolygon, lineVisible );
        if( paintchanged )
        {
            popState( this.currentElement3.buffer );
            resetClip();
        }

        // A double line keeps the element open so the inner path can be added.
        if( lineStyle != 2 )
        {
            flushCurrentElement();
        }
    }

    private void writePolygonPath( int[] x, int[] y, int count, boolean isClosed, int lineStyle, int lineWidth, boolean filledRectangle, boolean isStroke )
    {
        boolean pr = hasPendingClip();
        if( this.currentElement3 == null || this.currentElement3.isBuffered() || pr )
        {
            // if needed write current pdf object
            flushCurrentElement();
            this.currentElement3 = new PDFElement( 4, false, pr, null, true );
        }
        this.renderGroupHeaderRange( lineStyle, lineWidth );
        writePathData( this.currentElement3.buffer, count, x, y, isClosed, filledRectangle, isStroke );
    }

    /**
     * Draws an elliptical arc as a sequence of Bezier curves.
     *
     * @param startX The x position of the bounding box.
     * @param startY The y position of the bounding box.
     * @param width The width of the bounding box.
     * @param height The height of the bounding box.
     * @param startAngle The start angle in degrees.
     * @param arcAngle The angle of the arc in degrees.
     * @param lineColor The color of the line.
     * @param fillColor The fill color.
     * @param lineStyle The line style.
     * @param lineWidth The line width.
     * @param filledRectangle True to close a filled arc directly instead of through the center.
     */
    private void drawArc( int startX, int startY, int width, int height, int startAngle, int arcAngle, int lineColor, int fillColor, int lineStyle, int lineWidth, boolean filledRectangle )
    {
        int filTransPt = ColorUtil.getTransparency( fillColor );
        int linTransPt = ColorUtil.getTransparency( lineColor );
        boolean r = filTransPt != 0;
        boolean lineVisible = lineStyle != 0 && linTransPt != 0;
        // the fill or the line needs to be visible
        if( !r && !lineVisible )
        {
            return;
        }

        if( this.contentBuffer2 != null && this.contentBuffer2.size() > 0 )
        {
            this.contentBuffer2.append( this.annotBuffer );
            this.currentElement3 = new PDFElement( 5, this.annotBuffer );
        }
        else
        {
            this.currentElement3 = new PDFElement( 5, null );
        }

        this.renderGroupHeaderRange( lineStyle, lineWidth );
        if( !this.closed )
        {
            startX /= 20;
            startY /= 20;
            width /= 20;
            height /= 20;
        }
        boolean paintchanged = false;
        int fillRgb = fillColor & 0xffffff;
        int lineRgb = lineColor & 0xffffff;

        // set fill color
        if( r )
        {
            paintchanged = applyPaint( filTransPt, fillRgb, paintchanged, false );
        }
        // set stroke color
        if( lineVisible )
        {
            paintchanged = applyPaint( linTransPt, lineRgb, paintchanged, true );
        }

        int a = width / 2;
        int b = height / 2;
        int x0 = startX + a;
        int y0 = startY - b;

        // split the arc into Bezier segments of at most 90 degrees each
        int subPartDiv = 1;
        while( Math.abs( arcAngle ) > 90 )
        {
            arcAngle /= 2;
            subPartDiv *= 2;
        }

        int[] xList1 = new int[subPartDiv];
        int[] yList1 = new int[subPartDiv];
        int[] xList2 = new int[subPartDiv];
        int[] yList2 = new int[subPartDiv];
        int[] xTList = new int[subPartDiv];
        int[] yTList = new int[subPartDiv];

        double r1 = Math.PI / 180.0;
        double w0 = r1 * startAngle;
        double w1 = r1 * arcAngle;
        double cos = Math.cos( w0 );
        double sin = Math.sin( w0 );

        // x1,y1 startPoint
        int x1 = x0 + (int)( a * cos );
        int y1 = y0 + (int)( b * sin );
        for( int n = 0; n < subPartDiv; n++ )
        {
            double cos2 = Math.cos( w0 + w1 * ( n + 1 ) );
            double sin2 = Math.sin( w0 + w1 * ( n + 1 ) );

            xTList[n] = x0 + (int)( a * cos2 );
            yTList[n] = y0 + (int)( b * sin2 );
            int prevX, prevY;
            if( n == 0 )
            {
                prevX = x1;
                prevY = y1;
            }
            else
            {
                prevX = xTList[n - 1];
                prevY = yTList[n - 1];
            }
            xList1[n] = prevX - (int)( a * sin * w1 / 3.0 );
            yList1[n] = prevY + (int)( b * cos * w1 / 3.0 );
            xList2[n] = xTList[n] + (int)( a * sin2 * w1 / 3.0 );
            yList2[n] = yTList[n] - (int)( b * cos2 * w1 / 3.0 );
            cos = cos2;
            sin = sin2;
        }

        writeArcPath( x1, y1, xList1, yList1, xList2, yList2, xTList, yTList, r, filledRectangle, x0, y0 );
        if( paintchanged )
        {
            popState( this.currentElement3.buffer );
            resetClip();
        }
        flushCurrentElement();
    }

    /**
     * Writes the drawing path (m l c) of an arc.
     *
     * @param x1 The first x coord.
     * @param y1 The first y coord.
     * @param xList1 The x coord list of the first control points.
     * @param yList1 The y coord list of the first control points.
     * @param xList2 The x coord list of the second control points.
     * @param yList2 The y coord list of the second control points.
     * @param xTList The x coord list of the end points.
     * @param yTList The y coord list of the end points.
     * @param filledRectangle True if the arc is filled.
     * @param filledRectangle2 True if the filled arc is closed directly instead of through the center.
     * @param x0 The center x coord.
     * @param y0 The center y coord.
     */
    private void writeArcPath( int x1, int y1, int[] xList1, int[] yList1, int[] xList2, int[] yList2, int[] xTList, int[] yTList, boolean filledRectangle, boolean filledRectangle2, int x0, int y0 )
    {
        PdfBuffer buffer = this.currentElement3.buffer;
        if( this.closed )
        {
            writeCoordPair( buffer, x1, y1, false, PdfOperators.moveTo );
            for( int n = 0; n < xList1.length; n++ )
            { // write curve points
                writeCoordPair( buffer, xList1[n], yList1[n], true, null );
                writeCoordPair( buffer, xList2[n], yList2[n], true, null );
                writeCoordPair( buffer, xTList[n], yTList[n], false, PdfOperators.curveTo );
            }

            if( filledRectangle )
            {
                if( filledRectangle2 )
                {
                    buffer.write( PdfOperators.fillStrokeB );
                }
                else
                {
                    // draw to center point
                    writeCoordPair( buffer, x0, y0, false, PdfOperators.lineTo );
                    buffer.write( PdfOperators.closeFillStroke );
                }
            }
            else
            {
                buffer.write( PdfOperators.stroke );
            }
        }
        else
        {
            buffer.writeInt( x1 );
            buffer.write( 32 );
            buffer.writeInt( y1 );
            buffer.write( PdfOperators.moveTo );
            for( int n = 0; n < xList1.length; n++ )
            { // write curve points
                buffer.writeInt( xList1[n] );
                buffer.write( 32 );
                buffer.writeInt( yList1[n] );
                buffer.write( 32 );
                buffer.writeInt( xList2[n] );
                buffer.write( 32 );
                buffer.writeInt( yList2[n] );
                buffer.write( 32 );
                buffer.writeInt( xTList[n] );
                buffer.write( 32 );
                buffer.writeInt( yTList[n] );
                buffer.write( PdfOperators.curveTo );
            }
            if( filledRectangle )
            {
                if( filledRectangle2 )
                {
                    buffer.write( PdfOperators.fillStrokeB );
                }
                else
                {
                    // draw to center point
                    buffer.writeInt( x0 );
                    buffer.write( 32 );
                    buffer.writeInt( y0 );
                    buffer.write( PdfOperators.lineTo );
                    buffer.write( PdfOperators.closeFillStroke );
                }
            }
            else
            {
                buffer.write( PdfOperators.stroke );
            }
        }
    }

    /**
     * Sets the fill paint for a section background.
     *
     * @param buffer The PdfBuffer.
     * @param transparency alpha value of the color.
     * @param rgb RGB value of the color.
     */
    private void writeBorderPath( PdfBuffer buffer, int transparency, int rgb )
    {
        boolean paintchanged = false;
        this.clipped2 = applyPaintTo( transparency, rgb, paintchanged, false, buffer );
    }

    /**
     * Fills a rectangle into the buffer of the given element.
     *
     * @param el The element to write to.
     * @param x X offset.
     * @param y Y offset.
     * @param width Width.
     * @param height Height.
     */
    private void writeRectangle( PDFElement el, int x, int y, int width, int height )
    {
        PdfBuffer buffer = el.buffer;

        y = toPdfY( y + getTotalPages() + offsetY );
        int y0 = y - height;

        x += createWatermarkRenderer() + offsetX;
        int x0 = x + width;

        buffer.writeNumber( x );
        buffer.write( 32 );
        buffer.writeNumber( y );
        buffer.write( 32 );
        buffer.write( PdfOperators.moveTo );
        buffer.writeNumber( x0 );
        buffer.write( 32 );
        buffer.writeNumber( y );
        buffer.write( PdfOperators.lineTo );
        buffer.writeNumber( x0 );
        buffer.write( 32 );
        buffer.writeNumber( y0 );
        buffer.write( PdfOperators.lineTo );
        buffer.writeNumber( x );
        buffer.write( 32 );
        buffer.writeNumber( y0 );
        buffer.write( PdfOperators.lineTo );
        buffer.write( PdfOperators.closeFillH );

        if( this.clipped2 )
        {
            popState( buffer );
            resetClip();
            this.clipped2 = false;
        }
    }

    /**
     * Writes the transformation matrix for a rotation by 90, 180 or 270 degrees.
     * Other rotations write nothing.
     *
     * @param buffer The PdfBuffer.
     * @param rotation The rotation in degrees.
     * @param x The x position.
     * @param y The y position.
     * @param width The width.
     * @param height The height.
     * @param asTextMatrix True to write a text matrix, false to concatenate the matrix.
     */
    void writeRotatedLine( PdfBuffer buffer, int rotation, int x, int y, int width, int height, boolean asTextMatrix )
    {
        int cosMatrix = 0;
        int cosMatrix2 = 0;
        int sinMatrix;
        int nsinMatrix;
        int coordX;
        int coordY;

        switch ( rotation )
        {
        case 90:
        case -270:
            sinMatrix = 1;
            nsinMatrix = -1;
            coordX = x + y;
            coordY = -x + y - height;
            break;
        case 270:
            sinMatrix = -1;
            nsinMatrix = 1;
            coordX = x + width - y;
            coordY = x + y;
            break;
        case 180:
            cosMatrix = -1;
            cosMatrix2 = -1;
            nsinMatrix = 0;
            sinMatrix = 0;
            coordX = 2 * x + width;
            coordY = 2 * y - height;
            break;
        default :
            return;
        }

        writeCoordinates( buffer, cosMatrix, sinMatrix, nsinMatrix, cosMatrix2, coordX, coordY, asTextMatrix );
    }

    /**
     * Writes the coordinates of a transform matrix.
     *
     * @param buffer The PdfBuffer.
     * @param word1 Matrix value a.
     * @param word2 Matrix value b.
     * @param word3 Matrix value c.
     * @param word4 Matrix value d.
     * @param word5 Matrix value e.
     * @param word6 Matrix value f.
     * @param asTextMatrix True to write a text matrix, false to save the state and concatenate the matrix.
     */
    private void writeCoordinates( PdfBuffer buffer, int word1, int word2, int word3, int word4, int word5, int word6, boolean asTextMatrix )
    {
        if( !asTextMatrix )
        {
            pushState( buffer );
        }

        buffer.writeInt( word1 );
        buffer.write( 32 );
        buffer.writeInt( word2 );
        buffer.write( 32 );
        buffer.writeInt( word3 );
        buffer.write( 32 );
        buffer.writeInt( word4 );
        buffer.write( 32 );
        buffer.writeNumber( word5 );
        buffer.write( 32 );
        buffer.writeNumber( word6 );

        if( asTextMatrix )
        {
            buffer.write( PdfOperators.textMatrix );
        }
        else
        {
            buffer.write( PdfOperators.concatMatrix );
        }
    }

    static void writeMatrix( PdfBuffer buf, double[] at, boolean isPdfText )
    {
        int precision = 6;
        // check if at is valid
        if( ( at[0] * at[3] - at[1] * at[2] ) == 0.0 )
        {
            BaseUtils.logError( "invalid transformation will be ignored: " + at[0] + "," + at[1] + "," + at[2] + "," + at[3] );
            return;
        }

        for( int i = 0; i < at.length; i++ )
        {
            buf.writeDouble( at[i], precision );
            buf.write( 32 );
        }

        if( isPdfText )
        {
            buf.write( PdfOperators.textMatrix );
        }
        else
        {
            buf.write( PdfOperators.concatMatrix );
        }
    }

    private void buildOutline()
    {
        if( !isFinished() || !this.compressStreams || groupTree == null )
        {
            return;
        }

        FormResourceSection parentNode, node = groupNode;
        for( int i = 0; i < groupTree.size(); i++ )
        {
            parentNode = node;
            GroupTreeNode pos = groupTree.get( i );
            if( pos.level == 0 )
            {
                // level 0 gets no outline node
            }
            else if( pos.level < 0 )
            {
                if( BaseUtils.isDebugEnabled() )
                    BaseUtils.logDebug( (Object)( "export: node " + pos.level ) );
            }
            else
            {
                if( pos.fromX > 0 )
                {
                    int gl = (Integer)node.getExtra( 0 );
                    // walk up to the parent of the new node's level
                    while( pos.level <= gl-- )
                    {
                        parentNode = parentNode.parent;
                    }
                    node = createNode( 4, parentNode, true, 4 );
                    node.setExtra( 0, Integer.valueOf( pos.level ) );
                    int pi = pos.fromX - 1;
                    if( pi >= pagesNode.elements.size() )
                        pi = pagesNode.elements.size() - 1;
                    if( pi < 0 )
                        pi = 0;
                    node.setExtra( 1, (FormResourceSection)pagesNode.getElement( pi ) );
                    node.setExtra( 2, Integer.valueOf( toPdfYFromPixelsHalf( ( pos.fromY + 9 ) / 20 ) ) );
                    node.setExtra( 3, pos.groupValue );
                    if( parentNode != null )
                        parentNode.addElement( (Object)node );
                }
                else
                {
                    if( BaseUtils.isDebugEnabled() )
                        BaseUtils.logDebug( (Object)( "group tree: node page=" + ( pos.fromX - 1 ) ) );
                }
            }
        }
    }

    @Override
    void saveBreakState( Section section, int sectShowOption )
    {
        flushCurrentElement();

        super.saveBreakState( section, sectShowOption );

        captureCounts();
        this.encryptionPending = false;

        int color = section.getBackColor( this );
        int a = ColorUtil.getTransparency( color );

        if( a != 0 )
        {
            this.currentElement2 = new PDFElement( 3, true, null );
            // the section background uses its own cached fill color
            int f = this.fillColor;
            this.fillColor = this.lastGraphicsIndex;
            color &= 0xffffff;
            this.writeBorderPath( this.currentElement2.buffer, a, color );
            this.lastGraphicsIndex = this.fillColor;
            this.fillColor = f;
        }
    }

    @Override
    void layoutSection( Section section, int width, int height )
    {
        if( this.currentElement2 != null )
        {
            this.writeRectangle( this.currentElement2, section.left, section.top, width, height );
            this.currentElement2 = null;
        }
    }

    @Override
    void measureSection( Section section, int sectShowOption )
    {
    }

    @Override
    void markSectionEnd( Section section )
    {
        super.markSectionEnd( section );
        this.encryptionPending = true;
    }

    private boolean							firstPass				= true;

    private boolean							newPage					= true;

    private boolean							started;

    private String							title;

    private transient ExportState			exportState;

    private boolean							pushPdf14Op;

    private ObjectList						pageObjects;

    private int								startOffset;

    private PdfObject						rootCatalog;

    private PdfObject						pagesObject;

    private PdfObject						acroFormObject;

    private transient PdfObject				pendingObject;

    private PDFElement						currentElement;

    private transient PdfResource			currentFont;

    private IntObjectMap					gsFillMap;

    private PDFElement						cachedElement;

    @Override
    void positionSubreport(ReportContext2 context, Subreport subreport) {
        subreportDrawn = false;
        resetPageState();

        // position
        super.positionSubreport(context, subreport);
        PdfExportWriter target = (PdfExportWriter)context;

        // copy the page and font state to the subreport writer
        target.pageHeight = pageHeight;
        target.pageWidth = pageWidth;
        target.currentFont = currentFont;
        target.fontSize = fontSize;
        target.fontMetrics = fontMetrics;
        target.textRenderMode = textRenderMode;
        target.refreshState();
        target.annotsObject = annotsObject;
        target.contentStream = createChildObject(5, pageObject, true, 1);
        target.contentListener = createChildObject(5, pageObject, true, 1);
        target.catalogObject = createChildObject(5, pageObject, true, 1);
        target.fillState = fillState;
        target.pageObject = pageObject;
        target.contentsObject = contentsObject;
        target.currentStream = currentStream;
        target.colorSpaceStream = colorSpaceStream;
        target.currentElement = currentElement;
        target.imageCount = imageCount;
        target.graphicsState = graphicsState;

        lastElement = null;
        target.imageCache = imageCache;
        target.bookmarkTable = bookmarkTable;

        int bg = subreport.getBackColor(this);
        int backgroundTransparency = ColorUtil.getTransparency(bg);

        int border = subreport.getBorderColor(this);
        int borderTransparency = ColorUtil.getTransparency(border);

        boolean backUsed = backgroundTransparency != 0;
        boolean borderUsed = borderTransparency != 0
                    && (subreport.getTopLineStyle(this)!=0
                    || subreport.getLeftLineStyle(this)!=0
                    || subreport.getBottomLineStyle(this)!=0
                    || subreport.getRightLineStyle(this)!=0);
        boolean arrowUsed = subreport.hasArrow(this) && borderTransparency != 0;

        if (backUsed || borderUsed || arrowUsed) {
            if (backUsed || borderUsed) {
                // create an own element so that it can be removed later
                currentElement = new PDFElement(3, null);
                if (backUsed) {
                    subreportDrawn = applyPaint(backgroundTransparency, bg & 0xffffff, subreportDrawn, false);
                    if (!subreportDrawn) {
                        target.fillColor = bg & 0xffffff;
                    }
                }
                if (borderUsed) {
                    subreportDrawn = applyPaint(borderTransparency, border & 0xffffff, subreportDrawn, true);
                }
                lastElement = currentElement;
                currentElement = null;
            }
        }
    }

    @Override
    void renderSubreport(ReportContext2 context, Subreport subreport, int currentSectionY, boolean hasfixedY,
                         byte[] sectiondata) throws ReportException {
        // check if on demand
        if (subreport.onDemand) {
            // just use a text fields appearence
            if (getCurrentBuffer() == null) {
                currentElement = new PDFElement(1, null);
                setElementData(currentElement.data);
            }
            Text t = createSubreportText(subreport);
            t.url = buildSubreportUrl("pdf", subreport);
            layoutText(t, subreport.contentWidth);
            return;
        }

        // write own content
        PdfExportWriter target = (PdfExportWriter)context;
        // append to parent elements
        contentStream.addAllElements(target.catalogObject);
        contentStream.addAllElements(target.contentListener);
        target.contentListener.reset(); // to avoid double extries
        contentStream.addAllElements(target.contentStream);
        target.contentStream.reset();
        target.catalogObject.reset();

        // update the parent to the positions of the subreport
        currentFont = target.currentFont;
        fontSize = target.fontSize;
        textRenderMode = target.textRenderMode;
        fontMetrics = target.fontMetrics;

        imageCount = target.imageCount;

        int y = subreport.posY + currentY + getTotalPages() + offsetY;
        int x = subreport.posX + currentX + createWatermarkRenderer() + offsetX;

        if (lastElement != null) {

            placeSubreport(subreport, lastElement, x, y, subreport.bounds, currentSectionY, subreport.getBorderColor(this) != -1);

            int border = subreport.getBorderColor(this);
            int borderTransparency = ColorUtil.getTransparency(border);

            int b = (border & 0xffffff);
            if (subreport.hasArrow(this) && (borderTransparency != 0)) {
                subreportDrawn = drawArrowHead(borderTransparency, b, subreportDrawn, borderCoords);
            }
        }

        // restore the parent to the own settings
        refreshState();
        currentElement = target.currentElement;
        graphicsState = target.graphicsState;

        if (subreportDrawn) {
            writeElementData(lastElement.data);
            closeElement();
        }
    }

    /**
     * Ends a section. Until the last part of the section has been ended, the page state is reset to the saved
     * values.
     * 
     * @param isLastInSection
     *            Indicates if this is the last part of the section.
     * @throws ReportException
     *             in case of exception during generation of report
     */
    @Override
    void endSection(Section section, boolean isLastInSection) throws ReportException {
        super.endSection(section, isLastInSection);
        clipped = false;

        if (!encryptionPending) {
            flushPageState();
            if (!isLastInSection) {
                return;
            }
            encryptionPending = true;
        }
    }

    private void flushPageState() {
        if (contentStream.elements != null) {
            if (currentElement != null) {
                int index = contentStream.elements.indexOf(currentElement);
                if (index==-1 || index >= contentSize) {
                    // invalid current element
                    currentElement = null;
                }
            }
            contentStream.elements.setSize(contentSize);
        }

        restoreSavedState();

        if (catalogObject.elements != null) {
            catalogObject.elements.setSize(footerSize);
        }

        if (contentListener != null && contentListener.elements != null) {
            contentListener.elements.setSize(contentCount);
        }

        if (annotsObject != null && annotsObject.elements != null) {
            clearAnnotationsFrom(savedAnnotCount);
        }
    }

    private void restoreSavedState() {
        currentRun = savedFontObjectBackup;
        currentFont = savedFont;
        fontSize = savedFontSize;
        fontMetrics = savedFontMetrics;
        textRenderMode = savedRenderMode;
        lastBorderStyle = lastFontSizeIndex;
        charSpacing = lastLineWidth;
        fillColor = -1;
        strokeColor = -1;
        lastGraphicsIndex = lastSavedIndex;

        if (colorSpaceStream.elements != null) {
            colorSpaceStream.elements.setSize(fontRefCount);
        }

        clearAnnotationsFrom(savedAnnotCount);

        if (annotStream != null && annotStream.elements != null) {
            annotStream.elements.setSize(annotCount);
        }

        if (patternObject != null && patternObject.elements != null) {
            patternObject.elements.setSize(linkCount);
        }
        cachedElement = null;

        if (getPendingElements() != null) {
            getPendingElements().setSize(pageObjectCount);
        }
    }

    /**
     * Write a link annotation.
     * @param x0 the left position
     * @param y0 the lower position
     * @param x1 the right position
     * @param y1 the upper position
     * @param link the link to write into the PDF stream as URI
     */
    private void writeLinkAnnotation(int x0, int y0, int x1, int y1, String link) {
        PdfObject annot = createObject(11, annotsObject, false, (int)0);
        annotsObject.addElement(annot);
        PdfBuffer buffer = annot.buffer;
        buffer.write(PdfConstants.annotStart);
        // link annotation
        buffer.write(PdfConstants.linkSubtype);
        buffer.write(PdfConstants.rectKey);
        buffer.writeTwips(x0);
        buffer.write(' ');
        buffer.writeTwips(y0);
        buffer.write(' ');
        buffer.writeTwips(x1);
        buffer.write(' ');
        buffer.writeTwips(y1);
        buffer.write(PdfConstants.rectEnd);
        // write link
        buffer.write(PdfConstants.actionStart);
        buffer.write(PdfConstants.uriAction);
        byte[] linkBytes = BaseUtils.toBytes(link);
        for (int i = 0; i < linkBytes.length; i++) {
            writeEscapedByte(linkBytes[i], buffer);
        }
        buffer.write(PdfConstants.uriEnd);
        buffer.write(PdfConstants.dictEndObj);
    }

    private static void writeRectangle(PdfBuffer buffer, int x0, int y0, int x1, int y1) {
        buffer.write(PdfConstants.rectKey);
        buffer.writeInt(x0);
        buffer.write(' ');
        buffer.writeInt(y0);
        buffer.write(' ');
        buffer.writeInt(x1);
        buffer.write(' ');
        buffer.writeInt(y1);
        buffer.write(']');
    }

    static void writeEscapedBytes(byte[] string, PdfBuffer stream) {

        if (string != null) {
            stream.write('(');
            for (int i = 0; i < string.length; i++) {
                writeEscapedByte(string[i], stream);
            }
            stream.write(')');
        }
    }

    @Override
    void onElementDrawBuffer(int x, int y, int width, int height, Element e, PdfBuffer buffer) {
        String alink = e.getHyperlinkUrl(this);
        if (alink != null && alink.trim().length() != 0) {
            // write link annotation
            y = y + currentY + getTotalPages() + offsetY;
            x = x + currentX + createWatermarkRenderer() + offsetX;
            writeLinkAnnotation(x, toPdfY(y), x + width, toPdfY(y + height), alink);
        }
    }

    @Override
    int layoutField(FieldElement fieldElement, int contentWidth)
                throws com.inet.report.permissions.PathPermissionException {
        return layoutField(fieldElement, auxBuffer, contentWidth);
    }

    private void ensureInfoObject() {
        if (this.currentNode != null) {
            return;
        }
        this.currentNode = createObject(15, null, false, (int)0);
        this.currentNode.writeBytes(PdfConstants.dictOpen);
    }

    private void writeCreationDate(Date time) {
        ensureInfoObject();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(time);
        DecimalFormat intFormat2 = new DecimalFormat("00");
        if (needsPromptRerun()) {
            PdfBuffer bytes = new PdfBuffer();
            bytes.write(BaseUtils.toBytes("D:"));

            // year
            bytes.writeInt(cal.get(Calendar.YEAR));
            // month
            bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MONTH) + 1)));
            // day
            bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.DAY_OF_MONTH))));
            // hour
            bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.HOUR_OF_DAY))));
            // minute
            bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MINUTE))));
            // second
            bytes.write(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.SECOND))));

            // time zone, the sign is written separately
            int zoneMillisecs = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            // Example: an offset of -19800000 ms gives hour 5 and minute 30, written "-05'30".
            // The daylight saving offset is added, as the local time includes it.
            int zoneHour = Math.abs(zoneMillisecs) / 3600000;
            int zoneMin = (Math.abs(zoneMillisecs) % 3600000) / 60000;
            if (zoneMillisecs > 0) {
                bytes.write('+');
            } else if (zoneMillisecs < 0) {
                bytes.write('-');
            } else {
                bytes.write(PdfConstants.zToken);
            }
            bytes.write(BaseUtils.toBytes(intFormat2.format(zoneHour)));
            bytes.write('\'');
            bytes.write(BaseUtils.toBytes(intFormat2.format(zoneMin)));

            writeEncodedString(bytes.toByteArray(), this.currentNode.buffer, this.currentNode, 0);
            try {
                bytes.close();
            } catch (Throwable t) {
            }
        } else {
            this.currentNode.writeBytes(BaseUtils.toBytes("(D:"));
            // year
            this.currentNode.writeNumber(cal.get(Calendar.YEAR));
            // month
            String month = intFormat2.format(cal.get(Calendar.MONTH) + 1);
            this.currentNode.writeBytes(BaseUtils.toBytes(month));
            // day
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.DAY_OF_MONTH))));
            // hour
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.HOUR_OF_DAY))));
            // minute
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.MINUTE))));
            // second
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(cal.get(Calendar.SECOND))));

            // time zone, the sign is written separately
            int zoneMillisecs = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            int zoneHour = Math.abs(zoneMillisecs) / 3600000;
            int zoneMin = (Math.abs(zoneMillisecs) % 3600000) / 60000;
            if (zoneMillisecs > 0) {
                this.currentNode.writeByte((byte)'+');
            } else if (zoneMillisecs < 0) {
                this.currentNode.writeByte((byte)'-');
            } else {
                this.currentNode.writeBytes(PdfConstants.zToken);
            }
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(zoneHour)));
            this.currentNode.writeByte((byte)'\'');
            this.currentNode.writeBytes(BaseUtils.toBytes(intFormat2.format(zoneMin)));
            this.currentNode.writeBytes(PdfConstants.parenClose);
        }
    }

    /**
     * Write the PDF document info dictionary and the reference to it.
     */
    private void writeInfoDictionary() {
        ensureInfoObject();
        String author = summaryInfo.getAuthor();
        if (author != null && author.length() > 0) {
            // Author
            this.currentNode.writeBytes(PdfConstants.authorKey);
            writeEncodedString(BaseUtils.toBytes(author), this.currentNode.buffer, this.currentNode, 0);
        }
        // Producer
        if (producer != null && producer.length() > 0) {
            this.currentNode.writeBytes(PdfConstants.producerKey);
            writeEncodedString(BaseUtils.toBytes(producer), this.currentNode.buffer, this.currentNode, 0);
        }
        // creationDate
        if (summaryInfo.getCreated() != null) {
            this.currentNode.writeBytes(PdfConstants.creationDateKey);
            writeCreationDate(summaryInfo.getCreated());
        }
        // modDate
        this.currentNode.writeBytes(PdfConstants.modDateKey);
        writeCreationDate(getCreationDate());
        // Title
        String reportTitle = summaryInfo.getReportTitle();
        if (reportTitle != null && reportTitle.length() > 0) {
            this.currentNode.writeBytes(PdfConstants.titleKey);
            writeEncodedString(BaseUtils.toBytes(reportTitle), this.currentNode.buffer, this.currentNode, 0);
        }
        // end dictionary
        this.currentNode.writeBytes(PdfConstants.dictEndObj);
        // reference to the info dictionary
        this.buffer = new PdfBuffer();
        this.buffer.write(PdfConstants.infoKey);
        this.buffer.writeInt(this.currentNode.objNum);
        this.buffer.write(PdfConstants.refSuffix);
    }

    @Override
    int layoutCrossTab(CrossTab crossTab, int y)
                throws com.inet.report.permissions.PathPermissionException {
        this.crossTabIndexes = new IntList();
        int r = super.layoutCrossTab(crossTab, y);
        return r;
    }

    @Override
    int layoutText(Text element, int contentWidth) throws com.inet.report.permissions.PathPermissionException {
        annotBuffer.setLength(0);
        return layoutText(element, auxBuffer, contentWidth);
    }

    /**
     * Draws a box line inset by 5 with the current color, if a color is set.
     * 
     * @param x
     *            the x-position
     * @param y
     *            the y-position
     * @param width
     *            the width
     * @param height
     *            the height
     */
    private void drawArcClipped(int x, int y, int width, int height) {
        if (colorValue != -1) {
            x += 5;
            y += 5;
            drawBoxLine(x, y, x + width - 10 - 10, y + height - 10 - 10, colorValue, colorValue);
        }
    }

    public void renderDescription(int x, int y, int width, int height) {
        drawArc(x + createWatermarkRenderer() + offsetX + currentX, this.toPdfY(y + getTotalPages() + offsetY + currentY),
                    width, height, 0, 360, colorValue, -1, 1, 20, true);
    }

    public void fillOval(int x, int y, int width, int height) {
        drawArc(x + createWatermarkRenderer() + offsetX + currentX, this.toPdfY(y + getTotalPages() + offsetY + currentY),
                    width, height, 0, 360, colorValue, colorValue, 1, 20, true);
    }

    /**
     * Prepare all fonts so that they do not modify the state while writing.
     */
    private void prepareFonts() {
        for (int i = 0; i < annotations.size(); i++) {
            PdfResource f = (PdfResource)annotations.elementAt(i);
            if (f == null) {
                BaseUtils.logError("prepare fonts f=null");
            } else {
                try {
                    f.prepare(this);
                } catch (Throwable t) {
                    BaseUtils.logError(t.getMessage());
                }
            }
        }
    }

    /**
     * Prepare Font Subset tag. Each call will create new unqiue font family name.
     * 
     * @return new family name z.B. KULRQN+ with only upper case letters
     */
    String prepareData() {
        // create unique Tag
        char[] chars = new char[7];
        int extra = ++fontDepth;
        for (int i = 5; i >= 0; i--) {
            chars[i] = (char)('A' + extra % 6);
            extra = extra / 6;
        }
        chars[6] = '+';
        return new String(chars);
    }

    /**
     * The control bytes 8, 9, 10, 12 and 13 and the delimiters '(', ')' and '\' get escape
     * sequences. Every other byte is copied.
     */
    static void writeEscapedByte(byte b, PdfBuffer stream) {
        switch (b) {
            case '(':
            case ')':
            case '\\':
                stream.write('\\');
                stream.write(b);
                break;
            case 8:
                //encoded 0x08
                stream.write('\\');
                stream.write('b');
                break;
            case '\t':
                //encoded 0x09
                stream.write('\\');
                stream.write('t');
                break;
            case '\n':
                //encoded 0x0a
                stream.write('\\');
                stream.write('n');
                break;
            case 12:
                //encoded 0x0c
                stream.write('\\');
                stream.write('f');
                break;
            case '\r':
                //encoded 0x0d
                stream.write('\\');
                stream.write('r');
                break;
            default:
                // write the value
                stream.write(b);
                break;
        }
    }

    @Override
    ReportContext2.RendererSavePoint createSavePoint() {
        return new RendererPDFSavePoint();
    }

    @Override
    void saveState(ReportContext2.RendererSavePoint save) {
        prepareSavePoint();
        saveState((RendererPDFSavePoint)save);
    }

    @Override
    void restoreState(ReportContext2.RendererSavePoint save) {
        restoreState((RendererPDFSavePoint)save);
    }

    private void restoreState(RendererPDFSavePoint save) {
        if (contentStream.elements != null) {
            // Invalidate the current element if it has disappeared.
            if (currentElement != null) {
                int index = contentStream.elements.indexOf(currentElement);
                if (index==-1 || index >= save.contentSize) {
                    // invalid current element
                    currentElement = null;
                }
            }
            contentStream.elements.setSize(save.contentSize);
        }
        catalogObject.elements.setSize(save.footerSize);
        if (contentListener != null && contentListener.elements != null) {
            contentListener.elements.setSize(save.headerSize);
        }
        this.currentRun = save.run;
        this.currentFont = save.font;
        this.fontSize = save.fontSize;
        this.fontMetrics = save.fontMetrics;
        this.textRenderMode = save.savedTextRiseRef;
        this.lastBorderStyle = save.lastFillColor;
        this.charSpacing = save.lastStrokeColor;
        this.fillColor = -1;
        this.strokeColor = -1;
        this.lastGraphicsIndex = save.lastGraphicsIndex;

        if (colorSpaceStream.elements != null) {
            colorSpaceStream.elements.setSize(save.colorSpaceCount);
        }

        if (annotsObject.elements != null) {
            clearAnnotationsFrom(save.savedShadingLength);
        }

        if (annotStream != null && annotStream.elements != null) {
            annotStream.elements.setSize(save.annotCount);
        }

        if (patternObject != null && patternObject.elements != null) {
            patternObject.elements.setSize(save.linkCount);
        }
        cachedElement = null;

        this.pageObjectCount = save.elementCount2;
        if (getPendingElements() != null) {
            getPendingElements().setSize(pageObjectCount);
        }

        this.graphicsState = save.graphicsState;
        this.savedGraphicsState = save.parentGraphicsState;

        setStackLevel(save.savedPosition);
        applyGraphicsState();

        clipped = false;
    }

    private void clearAnnotationsFrom(int from) {
        if (annotsObject != null && annotsObject.elements != null) {
            for (int i = from; i < annotsObject.elements.size(); i++) {
                PdfObject annotObj = (PdfObject)annotsObject.elements.elementAt(i);
                // 144 marks the signature annotation
                if (annotObj.type == 144) {
                    BooleanPropertyDefaults sigAnnotObj = (BooleanPropertyDefaults)annotObj;
                    //We found an object. Make sure it is the signature field we used
                    if (this.signAnnotation == null) {
                        throw new IllegalStateException("sign annotation field not found");
                    }
                    //Sanity check
                    if (!this.signAnnotation.equals(sigAnnotObj)) {
                        throw new IllegalStateException("sign annotation already set");
                    }

                    this.signAnnotation.finishArray(true);
                } else {
                    annotObj.writeXrefEntry();
                }
            }
            annotsObject.elements.setSize(from);
        }
    }

    @Override
    boolean canRestore() {
        return true;
    }

    private static void writeNamedDestination(PdfObject catalogObject, PdfObject pagesObject, PdfObject groupNode,
                PdfObject acroForm, String mode) {
        PdfBuffer catalog = catalogObject.buffer;
        catalog.write(PdfConstants.catalogStart);
        catalog.writeInt(pagesObject.objNum);
        catalog.write(PdfConstants.refSuffix);

        if (groupNode != null) {
            catalog.write(PdfConstants.outlinesKey);
            catalog.writeInt(groupNode.objNum);
            catalog.write(PdfConstants.refSuffix);

            if ("bookmarks".equals(mode)) {
                catalog.write(PdfConstants.useOutlinesMode);
            } else if ("pages".equals(mode)) {
                catalog.write(PdfConstants.useThumbsMode);
            }
        }

        if (acroForm != null) {
            // Acroform
            catalog.write(BaseUtils.toBytes("/AcroForm "));
            catalog.write(acroForm.reference);
        }

        catalog.write(PdfConstants.dictEndObj);
    }

    /**
     * Write the pages node with its kids and the page size.
     */
    private static void writeArray(PdfObject pageObject, int width, int height) {
        PdfBuffer pg = pageObject.buffer;
        pg.write(PdfConstants.pagesStart);

        int len = pageObject.elements.size();
        pg.writeInt(len);

        pg.write(PdfConstants.kidsStart);
        for (int i = 0; i < len; i++) {
            pg.writeInt(((PdfObject)pageObject.elements.elementAt(i)).objNum);
            pg.write(PdfConstants.refSuffix);
        }
        pg.write(']');

        writeIntPair(pg, width, height);
        pg.write(PdfConstants.dictEndObj);
    }

    private void writeCatalog() {
        prepareCatalog();
        writeObjectTree(groupNode, null, null);
    }

    /**
     * Write all bookmarks recursively.
     * 
     * @param node
     *            the bookmark node.
     * @param previous
     *            the previous sibling or null.
     * @param next
     *            the next sibling or null.
     */
    private void writeObjectTree(PdfObject node, PdfObject previous, PdfObject next) {
        if (node == null) {
            return;
        }
        PdfBuffer bm = node.buffer;
        int count;
        if (node.elements == null) {
            count = 0;
        } else {
            count = node.elements.size();
        }
        if (((Integer)node.getExtra(0)).intValue() == 0) {
            bm.write(PdfConstants.outlinesStart);
            bm.writeInt(count);
        } else if (count == 0) {
            // simple no count leaf node
            bm.write(PdfConstants.dictOpen);
        } else {
            // category node with count
            bm.write(PdfConstants.countStart);
            bm.writeInt(-count);
        }
        node.writeOutline(previous, next);
        PdfObject last = null;

        PdfObject following = count == 0 ? null : (PdfObject)node.elements.elementAt(0);
        for (int i = 0; i < count; i++) {
            PdfObject current = following;
            following = i < (count - 1) ? (PdfObject)node.elements.elementAt(i + 1) : null;
            writeObjectTree(current, last, following);
            last = current;
        }
    }

    /**
     * Convert y position from absolute to PDF position, using a twentieth of the page height.
     * 
     * @param y
     *            absolute y
     * @return y position in PDF coordinate system.
     */
    private int toPdfYFromPixelsHalf(int y) {
        return this.pageHeight / 20 - y;
    }

    /**
     * Convert y position from absolute to PDF position.
     * 
     * @param y
     *            absolute y
     * @return y position in PDF coordinate system.
     */
    private int toPdfY(int y) {
        return this.pageHeight - y;
    }

    void renderReport() {
        horizontalScale = 0;
        lastY = 0;
    }

    private void writeRelativeMove(int x2, int y2, PdfBuffer out) {
        // TDx TDy Td
        out.writeTwips(x2-horizontalScale);
        out.write(' ');
        out.writeTwips(y2 - lastY);
        out.write(PdfConstants.moveText);
        horizontalScale = x2;
        lastY = y2;
    }

    private void writeColorRgb(PdfBuffer out) {
        for (int i = 0; i < 3; i++) {
            out.writeFloat(colorComponents[i]);
            out.write(' ');
        }
        out.write(PdfConstants.setFillRgb);
    }

    private void writeFillColor(PdfBuffer out) {
        setFillColor(this.fillColor);
        for (int i = 0; i < 3; i++) {
            out.writeFloat(colorComponents[i]);
            out.write(' ');
        }
        out.write(PdfConstants.setFillRgb);
    }

    void writeExtGState(int charspace, PdfBuffer out, boolean stroke) {
        // map for the gstates on the current page resource
        // nested writers use the map of the parent
        PdfObject storedstate = null;
        IntObjectMap gsStrokeMap;
        if (stroke) {
            if (nestLevel != 0) {
                gsStrokeMap = ((PdfExportWriter)getParent()).gsStrokeMap;
            } else {
                gsStrokeMap = this.gsStrokeMap;
            }
        } else {
            if (nestLevel != 0) {
                gsStrokeMap = ((PdfExportWriter)getParent()).gsFillMap;
            } else {
                gsStrokeMap = this.gsFillMap;
            }
        }
        if (gsStrokeMap == null) {
            gsStrokeMap = new IntObjectMap();
            if (stroke) {
                if (nestLevel != 0) {
                    ((PdfExportWriter)getParent()).gsStrokeMap = gsStrokeMap;
                } else {
                    this.gsStrokeMap = gsStrokeMap;
                }
            } else {
                if (nestLevel != 0) {
                    ((PdfExportWriter)getParent()).gsFillMap = gsStrokeMap;
                } else {
                    this.gsFillMap = gsStrokeMap;
                }
            }
        } else {
            storedstate = (PdfObject)gsStrokeMap.get(charspace);
        }
        byte[] tag;
        if (storedstate == null) {
            storedstate = createObject(24, null, false, 1);
            PdfBuffer strokeStream = storedstate.buffer;
            strokeStream.write(BaseUtils.toBytes("<< /Type /ExtGState"));
            if (stroke) {
                strokeStream.write(PdfConstants.caKey);
            } else {
                strokeStream.write(PdfConstants.caLowerKey);
            }
            strokeStream.writeFloat(charspace / 255f);
            strokeStream.write(PdfConstants.dictEndObj);
            int engeWeite = gsStrokeMap.size();
            if (stroke) {
                tag = BaseUtils.toBytes(
                            "/GSS" + engeWeite);
            } else {
                tag = BaseUtils.toBytes("/GSF" + engeWeite);
            }
            storedstate.setExtra(0, tag);
            gsStrokeMap.put(charspace, storedstate);
        } else {
            tag = (byte[])storedstate.getExtra(0);
        }
        PdfObject shadeData = nestLevel != 0 ? ((PdfExportWriter)getParent()).annotStream : this.annotStream;
        if (shadeData == null) {
            shadeData = createObject(24, null, false, 1);
        }
        if (nestLevel != 0) {
            ((PdfExportWriter)getParent()).annotStream = shadeData;
        }
        this.annotStream = shadeData;
        this.annotStream.addElementUnique((Object)storedstate);
        out.write(tag);
        out.write(BaseUtils.toBytes(" gs "));
        if (charspace != 255) {
            sortData(true);
        }
    }

    private boolean signed;

    private boolean certified;

    /**
     * Bounds used to draw the shadow of an element.
     */
    private int[] shadowBounds = new int[4];

    /**
     * Writes the operators to set the stroke color components to the buffer.
     *
     * @param buffer the buffer to write to.
     */
    private void writeColorComponents( final PdfBuffer buffer )
    {
        setFontSize( strokeColor );
        for( int i = 0; i < 3; i++ )
        {
            buffer.writeFloat( colorComponents2[i] );
            buffer.write( ' ' );
        }
        buffer.write( PdfTokens.setRgbStroke );
    }

    /**
     * Return the index of a style dependently on a flag.
     *
     * @param doIt indicates which index to return
     * @param indexOnTrue index to return if <code>doIt</code> is true and the current font has this style
     * @return indexOnTrue if <code>doIt</code> is true and the style is set, else 0
     */
    private int selectIndex( final boolean doIt, final int indexOnTrue )
    {
        int index = 0;
        if( doIt && currentFont2.styleFlags[indexOnTrue] )
            index = indexOnTrue;
        return index;
    }

    /**
     * Writes a matrix to the buffer as operator 'cm'.
     *
     * @param p the <code>AffineTransform</code> to write
     * @param buf the target buffer
     */
    private void writeTransform( final AffineTransform p, final PdfBuffer buf )
    {
        if( p != null && !p.isIdentity() )
        {
            final double[] mat = new double[6];
            p.getMatrix( mat );
            writeMatrix( buf, mat, true );
        }
    }

    /**
     * Moves the text position to the given column and row.
     *
     * @param colIndex the horizontal position
     * @param row the vertical position
     */
    private void removeRow( final int colIndex, final int row )
    {
        final PdfBuffer buf = currentElement3.buffer;
        writeRelativeMove( colIndex, toPdfY( row ), buf );
    }

    /**
     * Concatenate the text transformation matrix to another transformation matrix.
     *
     * @param orig the matrix to concatenate with, may be <code>null</code>
     * @param dx the horizontal translation
     * @param dy the vertical translation
     * @return the concatenated transformation matrix
     */
    private AffineTransform concatTransform( AffineTransform orig, final int dx, final int dy )
    {
        AffineTransform p = null;
        orig = transformForPage( orig );
        final AffineTransform aff = AffineTransform.getTranslateInstance(
            dx / 20.0, dy / 20.0 );
        aff.concatenate( AffineTransform.getShearInstance( currentFont2.shear, 0 ) );
        if( orig != null )
        {
            orig.concatenate( aff );
            p = orig;
        }
        else
            p = aff;
        return p;
    }

    /**
     * Transform the coordinates.
     *
     * @param orig the transformation to convert, may be <code>null</code>
     * @return the transformation in target coordinates or <code>null</code>
     */
    private AffineTransform transformForPage( final AffineTransform orig )
    {
        AffineTransform p = null;
        if( orig != null )
        {
            final double[] mat = new double[6];
            orig.getMatrix( mat );
            final double[] transMat = transformMatrix( mat, beginPage(),
                finishFirstPage(), 0.75 );
            p = new AffineTransform( transMat );
        }
        return p;
    }

    /**
     * Writes the header of the cross reference section.
     *
     *@param result the buffer to write to
     *@param offset the number of entries
     */
    private static void writeXrefOffset( final PdfBuffer result, final int offset )
    {
        result.write( PdfTokens.freeEntry );
        result.writeInt( offset );
        result.write( PdfTokens.usedEntry );
    }

    /**
     * Write the PDF trailer
     *
     *@param result the buffer to write to
     *@param offset the offset of the cross reference table
     *@param rootId the number of entries written after /Size
     *@param header the additional header properties, may be <code>null</code>
     *@param ref the encryption object
     *@param id the file id, may be <code>null</code>
     */
    private static void writeTrailer( final PdfBuffer result, final int offset,
        final int rootId, final PdfBuffer header, final PdfObject ref,
        final PdfBuffer id )
    {
        result.write( PdfTokens.sizeKey );
        result.writeInt( rootId );
        if(header!=null)
            header.writeTo(result);
        result.write( PdfTokens.rootRef );
        if( id != null )
        {
            result.write( BaseUtils.toBytes( "/Encrypt " ) );
            result.write(ref.reference);
            result.write( BaseUtils.toBytes( "\n/ID [<" ) );
            id.writeTo( result );
            result.write( BaseUtils.toBytes( ">\n<" ) );
            id.writeTo( result );
            result.write( BaseUtils.toBytes( ">]  " ) );
        }
        result.write( PdfTokens.startXref );
        result.writeInt( offset );
        result.write( PdfTokens.eofMarker );
    }

    /**
     * Writes the mediabox attribute
     *
     * @param result the result
     * @param top upper right x coordinate
     * @param left upper right y coordinate
     */
    private static void writeMediaBox( final PdfBuffer result, final int top, final int left )
    {
        result.write( PdfTokens.mediaBox );
        result.write( '0' );
        result.write( ' ' );
        result.write( '0' );
        result.write( ' ' );
        result.writeInt( top );
        result.write( ' ' );
        result.writeInt( left );
        result.write( ']' );
    }

    /**
     * Factory method to create an object with given parameters.
     *
     * @param objectType the kind of object to create
     * @param fromObject the node from which to create an object
     * @param nd flag passed to the new object
     * @param size the node size
     * @return the new pdf object
     */
    PdfObject createObject( final int objectType, final PdfObject fromObject, final boolean nd, final int size )
    {
        if(delegateLevel!=0)
            return ((PdfExportWriter)getRootContext()).createObject( objectType, fromObject, nd, size );
        PdfObject result = null;
        switch( objectType )
        {
            case 0x0d:
                if( imageList == null )
                    imageList = new ObjectList();
                result = new PdfFormXObject( this,
                    ++objectCount, objectType, fromObject, nd, size, imageList.size() );
                imageList.addElement( result );
                break;
            case 0x10:
                result = new PdfResource( this, ++objectCount, objectType, fromObject, nd, size );
                annotations.addElement( result );
                break;
            case 0x17:
                result = new PdfObject( this, ++objectCount, objectType, fromObject, nd, size );
                break;
            case 0x21:
                result = new PdfSignatureWriter( this, ++objectCount, objectType, fromObject, nd, size );
                break;
            case 0x22:
                result = new SignatureFormRenderer( this, ++objectCount, objectType, fromObject, nd, size );
                break;
            case 0x90:
                result = new BooleanPropertyDefaults( this, ++objectCount, objectType, fromObject, nd, size );
                break;
            default:
                result = new PdfObject( this, ++objectCount, objectType, fromObject, nd, size );
                break;
        }
        objectList.addElement( result );
        return result;
    }

    /**
     * Creates an object with the number 0 that is not added to the object list.
     */
    PdfObject createDetachedObject( final int objectType, final PdfObject fromObject, final boolean nd, final int size )
    {
        if(delegateLevel!=0)
            return ((PdfExportWriter)getRootContext()).createObject( objectType, fromObject, nd, size );
        return new PdfObject( this, 0, objectType, fromObject, nd, size );
    }

    /**
     * Paints the area of an element if it has a background color.
     */
    @Override
    void paintElementArea( final int x, final int y, final int width, final int height, final Element element )
    {
        if( element.resolveBackColor( this ) == -1 )
            return;
        element.layoutMarker = -1;
        final int top = y + originY;
        paintArea( x, top, x + width, top + height, element, false );
    }

    /**
     * Storage for the drawing instructions of one element.
     */
    class PDFElement implements Serializable
    {
        /**
         * Type of element.
         */
        int type;

        /**
         * array of instructions defining this element.
         */
        PdfBuffer buffer;

        /**
         * Indicates that this element is already finished.
         */
        boolean ended = false;

        /**
         * Indicates that the buffer is already written to a target.
         */
        boolean written = false;

        /**
         * Indicates that the state stack must be popped when the element is finished.
         */
        boolean popOnClose = false;

        /**
         * Constructs a new element for the passed type and buffer.
         */
        PDFElement( final int typee, final PdfBuffer buffer )
        {
            this( typee, false, buffer );
        }

        /**
         * Constructs a new element for the passed type and buffer.
         */
        PDFElement( final int typee, final boolean isLayer, final PdfBuffer buffer )
        {
            this( typee, isLayer, false, buffer, true );
        }

        /**
         * Create a new PDFElement. The content of <code>parent</code> is moved to the buffer of the new element.
         *
         * @param _type the type of the element
         * @param isLayer add this element to the layer stream
         * @param isText add this element to the text stream
         * @param parent optional buffer whose content is moved to the new element
         * @param removeTrailer whether the state must be popped when finishing, if <code>parent</code> has content
         */
        PDFElement( final int _type, final boolean isLayer,
                final boolean isText, final PdfBuffer parent, final boolean removeTrailer )
        {
            if( _type > 7 && _type <= 0 )
            {
                BaseUtils.logError( "error : Unknown element type: " + _type );
                type = 0;
            }
            else
                type = _type;
            buffer = new PdfBuffer();
            if( parent != null && parent.size() != 0 )
            {
                parent.writeTo( buffer );
                popOnClose = removeTrailer;
                parent.setSize( 0 );
            }
            if( isTextType() )
            {
                buffer.write( PdfTokens.beginText );
                renderReport();
                currentFont2 = null;
            }
            if( isLayer )
            {
                if( contentListener != null )
                    contentListener.addElement( this );
            }
            else if( isText )
            {
                if( catalogObject != null )
                {
                    catalogObject.addElement( this );
                }
            }
            else
            {
                if( contentStream != null )
                    contentStream.addElement( this );
            }
        }

        /**
         * Finishes this element if not already done and then writes its buffer to the target.
         */
        void writeTo( final PdfBuffer target )
        {
            if( written )
                return;
            finish();
            buffer.writeTo( target );
            written = true;
        }

        /**
         * Marks this element as finished, so that it is not modified anymore.
         */
        void finish()
        {
            if( ended )
                return;

            switch( type )
            {
                // Close the BT Text op
                case 1:
                case 2:
                    buffer.write( PdfTokens.endText );
                    currentFont2 = null;
                    type = 0;
                    break;
                default:
                    break;
            }

            if( popOnClose )
            {
                PdfExportWriter.this.popState( buffer );
                popOnClose = false;
            }
            currentElement3 = null;
            ended = true;
        }

        /**
         * Used to determine if the data buffer must begin/end text blocks.
         */
        boolean isTextType()
        {
            switch( type )
            {
                case 1:
                case 2:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Write a {@code PdfBuffer} compressed.
     */
    void writeBuffer( final PdfBuffer result )
    {
        writeDeflated( result.getBuffer(), result.size() );
    }

    /**
     * Write a byte array compressed.
     */
    void writeBytes( final byte[] result )
    {
        writeDeflated( result, result.length );
    }

    /**
     * Write bytes deflate compressed.
     *
     * @param result the data to write
     * @param len the number of bytes to write
     */
    private void writeDeflated( final byte[] result, final int len )
    {
        compressBuffer.reset();
        if(result==null)
            return;
        try
        {
            final Deflater def = new Deflater();
            final DeflaterOutputStream out =
                new DeflaterOutputStream( hasNoRows(), def );
            out.write( result, 0, len );
            out.close();
            def.end();
        }
        catch( final Throwable dex )
        {
            BaseUtils.logError( dex.getMessage() );
        }
    }

    /**
     * Write the PDFObjects saved in a list.
     *
     * @param pdfObjects the pdf objects of an object table
     * @param header the additional trailer properties
     * @param reportContext the writer
     * @param encrypt the encryption object
     * @param id the file id, may be <code>null</code>
     * @throws ReportException if an object can not be written
     */
    private static void writeObjectTable( final ObjectList pdfObjects,
        final PdfBuffer header, final PdfExportWriter reportContext,
        final PdfObject encrypt, final PdfBuffer id ) throws ReportException
    {
        final int end = pdfObjects.size();
        final PdfBuffer result = new PdfBuffer();
        final PdfBuffer trailer = new PdfBuffer();
        trailer.write( PdfTokens.trailerStart );
        final PdfBuffer idx = new PdfBuffer();
        int offset = 0;
        // Set the version header
        result.write( PdfTokens.pdfHeader );
        result.write( PdfTokens.binaryComment );
        offset += PdfTokens.pdfHeader.length + PdfTokens.binaryComment.length;
        writeXrefOffset( idx, end+1 );
        int page = 0;
        int signOffset = -1;
        PdfSignatureWriter signatureWriter = null;
        // Write the objects
        for( int i = 0; i < end; i++ )
        {
            idx.write( BaseUtils.toBytes( PdfTokens.offsetFormat
                .format( offset ) ) );
            idx.write( PdfTokens.offsetSuffix );
            final PdfObject res = (PdfObject)pdfObjects.elementAt( i );
            if( res.isActive() )
             {
                switch( res.type )
                {
                    case 0x03: // page end
                        if( page != 0 )
                        {
                            reportContext.writePage( page, result );
                            result.reset();
                        }
                        page++;
                        break;
                    case 0x21:
                        signatureWriter = (PdfSignatureWriter)res;
                        signOffset = signatureWriter.finishStream();
                        signatureWriter.writeByteRange( result.size(), offset );
                        break;
                    default:
                        break;
                }
                offset += res.writeContent( result );
               }
            pdfObjects.setElementAt( null, i );
        }
        writeTrailer( trailer, offset, end + 1, header, encrypt, id );
        // Append the cross reference table and the trailer after the objects
        idx.writeTo( result );
        final int trailerOffset = offset + idx.size();
        trailer.writeTo( result );
        final int fileSize = trailerOffset + trailer.size();
        if( page != 0 )
        {
            if( reportContext.getPageCount() > page )
            {
                reportContext.writePage( page, result );
            }
            else
            {
                reportContext.writeLastPage( result,
                    reportContext.originY );
            }
        }
        if( signatureWriter != null )
        {
            signatureWriter
                .applySignature( reportContext, fileSize, signOffset );
        }
    }

    /**
     * Write a rectangle.
     */
    private void drawRectanglePath( int x1, int y1, final int x2, int y2, final PdfBuffer buf,
            final int lineW, int lineX, final int mode )
    {
        if( lineW > 0 )
        {
            if( lineW != 1 )
                lineX = 10;
            // Line style only if need be
            writeLineStyle( lineW, lineX, buf );
        }
        else if( mode == 0 )
        {
            return; // Must do at least stroke or fill
        }
        // Write the rectangle path
        buf.writeCoordinate( x1 );
        buf.write( ' ' );
        buf.writeCoordinate( y1 - y2 );
        buf.write( ' ' );
        buf.writeCoordinate( x2 );
        buf.write( ' ' );
        buf.writeCoordinate( y2 );
        buf.write( ' ' );
        buf.write( BaseUtils.toBytes( "re " ) );
        // Paint the path
        if( mode != 0 )
        {
            if( lineW > 0 )
                buf.write( PdfTokens.fillStrokeB );
            else
                buf.write( PdfTokens.fillF );
        }
        else
        {
            buf.write( PdfTokens.stroke );
        }
    }

    private void drawRoundedRect( final int left, final int bottom, final int right, final int top, int rx,
        int ry, final int lineStyle, final int lineSpace, final int dashes,
            final int numDashes, final int shadowAlpha, final int shadowColor, final boolean fill,
            final boolean stroke, final boolean shadow, final boolean transparent )
    {
        boolean curved = true;
        final int width = Math.abs( right - left );
        final int height = Math.abs( top - bottom );
        if( rx > width )
            rx = width;
        if( ry > height )
            ry = height;
        if( rx == width && ry == height )
            curved = false;
        // Move the border into the line width
        final int borderLeft = left + lineSpace / 2;
        final int borderRight = right - lineSpace / 2;
        final int borderBottom = bottom - lineSpace / 2;
        final int borderTop = top + lineSpace / 2;
        // Draw border
        final int len = 4;
        final int[] xMod = new int[len];
        final int[] yMod = new int[len];
        final int[] xMod2 = new int[len];
        final int[] yMod2 = new int[len];
        final int xPoint = rx / 2;
        final int yPoint = ry / 2;
        fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, borderLeft, borderRight,
            borderBottom, borderTop );
        final double PATH = 0.5235987755982988;
        // Offsets of the Bezier control points for the rounded corners
        final int ctrlX2 = (int)( xPoint * PATH );
        final int ctrlY = (int)( yPoint * PATH ) * 3 / 4;
        final int[] xMod3 = new int[len];
        final int[] yMod3 = new int[len];
        final int[] xMod4 = new int[len];
        final int[] yMod4 = new int[len];
        fillEdgePoints( xMod3, xMod4, yMod3, yMod4, borderLeft, borderRight, borderBottom, borderTop,
            ctrlX2, ctrlY );
        final boolean drawingShadow = true;
        boolean reWriteWhite = fill;
        if( lineStyle == 2 )
            reWriteWhite = false;
        if( fill || stroke )
        {
            beginCornerPath( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len, drawingShadow, reWriteWhite, stroke, curved );
        }
        if( lineStyle == 2 )
        {
            // Draw the inner line of a double border
            final int innerLeft = borderLeft + 2 * lineSpace;
            final int innerRight = borderRight - 2 * lineSpace;
            final int innerBottom = borderBottom - 2 * lineSpace;
            final int innerTop = borderTop + 2 * lineSpace;
            final int innerWidth = width - 4 * lineSpace;
            final int innerHeight = height - 4 * lineSpace;
            int innerRx = rx - 4 * lineSpace;
            int innerRy = ry - 4 * lineSpace;
            if( innerRx > innerWidth )
                innerRx = innerWidth;
            if( innerRy > innerHeight )
                innerRy = innerHeight;
            if( innerRx == innerWidth && innerRy == innerHeight )
                curved = false;
            final int innerXPoint = innerRx / 2;
            final int innerYPoint = innerRy / 2;
            final int innerCtrlX = (int)( innerXPoint * PATH );
            final int innerCtrlY = (int)( innerYPoint * PATH ) * 3 / 4;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, innerXPoint, innerYPoint, innerLeft,
                innerRight, innerBottom, innerTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, innerLeft, innerRight, innerBottom,
                innerTop, innerCtrlX, innerCtrlY );
            if( fill || stroke )
            {
                beginCornerPath( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                    drawingShadow, fill, stroke, curved );
            }
        }
        // Shadow
        if( shadow )
        {
            final int xSize = Math.round( shadowAlpha * 0.5f );
            boolean changed = applyPaint( xSize, shadowColor, transparent, true );
            changed = applyPaint( xSize, shadowColor, changed, false );
            final PdfBuffer buf = currentElement3.buffer;
            if( !changed )
            {
                pushState( buf );
                beginStroke();
                changed = true;
            }
            if( lineStyle == 2 )
            {
                // Must re-setup because of inner border
                fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, borderLeft, borderRight,
                    borderBottom, borderTop );
                fillEdgePoints( xMod3, xMod4, yMod3, yMod4, borderLeft, borderRight, borderBottom, borderTop,
                    ctrlX2, ctrlY );
            }
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            final int shadowLeft = left + 60;
            final int shadowRight = right + 60;
            final int shadowBottom = bottom - 60;
            final int shadowTop = top - 60;
            int FULL = 30;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, shadowLeft - FULL,
                shadowRight, shadowBottom + FULL, shadowTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, shadowLeft - FULL, shadowRight, shadowBottom + FULL, shadowTop,
                ctrlX2, ctrlY );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " h W* n\n" ) );
            FULL = 0;
            fillCornerPoints( xMod, yMod, xMod2, yMod2, xPoint, yPoint, shadowLeft - FULL,
                shadowRight, shadowBottom + FULL, shadowTop );
            fillEdgePoints( xMod3, xMod4, yMod3, yMod4, shadowLeft - FULL, shadowRight, shadowBottom + FULL, shadowTop,
                ctrlX2, ctrlY );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " h W* n\n" ) );
            writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
                curved, buf );
            buf.write( BaseUtils.toBytes( " b\n" ) );
            if( changed )
            {
                popState( buf );
                endStroke();
            }
        }
    }

    private void fillEdgePoints( final int[] xMod3, final int[] xMod4, final int[] yMod3, final int[] yMod4,
            final int left, final int right, final int bottom, final int top, final int ctrlX2,
            final int ctrlY )
    {
        xMod3[0] = left;
        yMod3[0] = bottom - ctrlY;
        xMod4[0] = left + ctrlX2;
        yMod4[0] = bottom;

        xMod3[1] = right - ctrlX2;
        yMod3[1] = bottom;
        xMod4[1] = right;
        yMod4[1] = bottom - ctrlY;

        xMod3[2] = right;
        yMod3[2] = top + ctrlY;
        xMod4[2] = right - ctrlX2;
        yMod4[2] = top;

        xMod3[3] = left + ctrlX2;
        yMod3[3] = top;
        xMod4[3] = left;
        yMod4[3] = top + ctrlY;
    }

    private void fillCornerPoints( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int ctrlX2, final int ctrlY, final int left, final int right, final int bottom, final int top )
    {
        xMod[0] = left;
        yMod[0] = bottom - ctrlY;
        xMod2[0] = left + ctrlX2;
        yMod2[0] = bottom;

        xMod[1] = right - ctrlX2;
        yMod[1] = bottom;
        xMod2[1] = right;
        yMod2[1] = yMod[0];

        xMod[2] = right;
        yMod[2] = top + ctrlY;
        xMod2[2] = xMod[1];
        yMod2[2] = top;

        xMod[3] = xMod2[0];
        yMod[3] = top;
        xMod2[3] = left;
        yMod2[3] = yMod[2];
    }

    private void beginCornerPath( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int[] xMod3, final int[] yMod3, final int[] xMod4, final int[] yMod4, final int len,
        final boolean isChildLayer, final boolean fill, final boolean stroke, final boolean curved )
    {
        boolean reclaim = useTextLayer();
        currentElement3 = new PDFElement( 5, false, reclaim, null, true );
        final PdfBuffer buf = currentElement3.buffer;
        writeCurveSegments( xMod, yMod, xMod2, yMod2, xMod3, yMod3, xMod4, yMod4, len,
            curved, buf );
        if( fill )
        {
            if( stroke )
                buf.write( PdfTokens.closeFillStroke );
            else
                buf.write( PdfTokens.fillF );
        }
        else if( isChildLayer )
        {
            buf.write( PdfTokens.closeStroke );
        }
        else
        {
            buf.write( PdfTokens.stroke );
        }
    }

    private void writeCurveSegments( final int[] xMod, final int[] yMod, final int[] xMod2, final int[] yMod2,
        final int[] xMod3, final int[] yMod3, final int[] xMod4, final int[] yMod4, final int len, final boolean curved,
        final PdfBuffer buf )
    {
        writeLineTo( buf, xMod[0], yMod[0], false, PdfTokens.moveTo );
        for( int i = 0; i < len; i++ )
        {
            writeLineTo( buf, xMod3[i], yMod3[i], true, null );
            writeLineTo( buf, xMod4[i], yMod4[i], true, null );
            writeLineTo( buf, xMod2[i], yMod2[i], false, PdfTokens.curveTo );
            if( curved && i != len - 1 )
                writeLineTo( buf, xMod[i + 1], yMod[i + 1], true, PdfTokens.lineTo );
        }
    }

    /**
     * Draw color for elements background effects.<br>
     * Draws border, background and drop shadow.
     */
    @Override
    void drawElementEffects( final int dX, final int dY, final int wi, final int h, final Element e, final PdfBuffer pdfBuffer )
    {
        final int fillClr = e.resolveBackColor( this );
        final int strokeClr = e.resolveBorderColor( this );
        final int textAlpha = ColorUtil.getTransparency(fillClr);
        final int strokeAlpha = ColorUtil.getTransparency(strokeClr);
        final boolean paintShadow = e.resolveDropShadow(this) && strokeAlpha != 0;
        final boolean paintGround = textAlpha != 0;
        final boolean paintFrame = strokeAlpha != 0;
        final boolean noFrame = e.resolveLeftLineStyle(this) == 0 && e.resolveRightLineStyle(this) == 0
            && e.resolveTopLineStyle(this) == 0 && e.resolveBottomLineStyle(this) == 0;
        final boolean borderDone = paintFrame && !noFrame;
        // nothing to draw?
        if( !paintGround && !borderDone && !paintShadow )
            return;
        final int offsetTop = dY + this.originY + getTotalPages() + marginY;
        final int offsetLeft = dX + originX + createWatermarkRenderer() + marginX;
        // Get the raw colors
        final int transparent = fillClr & 0xffffff;
        final int lineClr = strokeClr & 0xffffff;

        // Create a content stream in which to write
        boolean needsGraphicList = false;
        if( currentElement3 == null || currentElement3.isTextType() )
        {
            currentElement3 = new PDFElement( 3, null );
        }
        // Fill the background
        if( paintGround )
        {
            if( isColorChanged( textAlpha, transparent, false ) )
            {
                needsGraphicList = applyPaintTo( textAlpha, fillClr, needsGraphicList, false, currentElement3.buffer );
            }
        }
        // Draw border or line
        if( borderDone )
        {
            if( isColorChanged( strokeAlpha, lineClr, true ) )
            {
                needsGraphicList = applyPaint( strokeAlpha, strokeClr, needsGraphicList, true );
            }
        }
        drawBorders(e, currentElement3, offsetLeft, offsetTop, wi, h,
            strokeClr != -1);
        // Draw shadow
        if( paintShadow )
        {
            needsGraphicList = drawArrowHead( strokeAlpha, lineClr, needsGraphicList, shadowBounds );
        }
        if( needsGraphicList )
        {
            if( currentElement3 == null || currentElement3.isTextType() )
            {
                currentElement3 = new PDFElement( 3, null );
            }
            popState( currentElement3.buffer );
            endStroke();
        }
    }

    private void writePolygonPath( final PdfBuffer buf, final int size, final int[] x, final int[] y, final boolean closed,
        final boolean border, final boolean fill )
    {
        writeLineTo( buf, x[0], y[0], false, PdfTokens.moveTo );
        for( int i = 1; i < size; i++ )
        {
            writeLineTo( buf, x[i], y[i], false, PdfTokens.lineTo );
        }
        if( closed )
        {
            if( border )
            {
                if( fill )
                    buf.write( PdfTokens.closeFillStroke );
                else
                    buf.write( PdfTokens.closeFill );
            }
            else
            {
                buf.write( PdfTokens.closeStroke );
            }
        }
        else
        {
            if( border )
            {
                if( fill )
                    buf.write( PdfTokens.fillStrokeB );
                else
                    buf.write( PdfTokens.fillF );
            }
            else
            {
                buf.write( PdfTokens.stroke );
            }
        }
    }

    @Override
    public FontMetricsBase getFontMetrics( final String fontName, final int size, final int style, final String language )
    {
        boolean loadEudc = true;
        if("EUDC".equalsIgnoreCase( fontName ) )
            loadEudc = false;
        if( !isEudcEnabled() )
            loadEudc = false;
        return createFontMetrics( fontName, size, style, language, loadEudc );
    }

    private FontMetricsBase createFontMetrics( final String fontName, final int size, final int style, final String language,
            final boolean useEUDC )
    {
        final PdfResource font = getFont( fontName, style, language, currentFont2 );
        final FontMetricsBase result = font.getMetrics( style, fontName );
        if( useEUDC && result instanceof PoolFont )
        {
            ((PoolFont)result).loadEudcFonts( this, language );
        }
        return result;
    }

    private int layoutTextBlock( final Element pe, final PdfBuffer eTarget, final int begin ) throws PathPermissionException
    {
        final int needsReset = 0;
        selectTarget( eTarget );
        prepareElement( pe );
        clipping = false;
        // Write positioned text
        final int visibleHeight = encoder.layoutElement( pe, begin, true );
        if( visibleHeight > 0 )
        {
            beginElementGroup();
            // Must draw background first
            drawElementEffects( pe.x, pe.y, pe.width, visibleHeight, pe, eTarget );
            if( currentElement3 == null || currentElement3.isTextType() )
                currentElement3 = new PDFElement( 3, null );
            pushState( currentElement3.buffer );
            beginStroke();
            writeClipRect( pe.x, pe.y, pe.width, visibleHeight, currentElement3.buffer );
            final int ma = TextMetrics.readTextRotation( this, (TextProperties)pe );
            // Rotated text is written into a text box with its own coordinate system.
            if( ma != 0 )
            {
                final int tx = pe.elementType == 36 ? 1 : 0;
                int needsResetState = 0;
                if( tx != 0 && ((FieldElement)pe).getFieldType( this ) == 3 )
                {
                    needsResetState = 1;
                }
                final int y = toPdfY( pe.y + originY + getTotalPages() + marginY );
                final int dX = pe.x + originX + createWatermarkRenderer() + marginX;
                writeCoordinates( annotBuffer,
                    ma, dX, y, pe.width, pe.height, false );
                if( needsResetState != 0 )
                {
                    beginStroke();
                    annotBuffer.writeTo( currentElement3.buffer );
                    annotBuffer.setSize( 0 );
                }
                else
                {
                    beginContent();
                }
                lineCount = charSpacing;
            }
            else
            {
                final int clipY = pe.y + originY + getTotalPages() + marginY + visibleHeight;
                final int clipX = pe.x + originX + createWatermarkRenderer() + marginX;
                // Set all text clipping area values
                clipBounds[0] = clipX;
                clipBounds[1] = clipY;
                clipBounds[2] = pe.width;
                clipBounds[3] = visibleHeight;
                clipping = true;
            }
            drawElementContent( pe.x, pe.y, pe.width, visibleHeight, pe, eTarget );
            encoder.writeText( pe );
            if( TextMetrics.readTextRotation( this, (TextProperties)pe ) != 0 )
            {
                annotBuffer.setSize( 0 );
                fillColor = -1;
                strokeColor = -1;
                resetTextState();
                endTransformedText();
            }
            else if( needsReset != 0 )
            {
                finishPlainText();
            }
            // Reset fonts
            if( fontList != null )
            {
                flushFontList();
            }
            if( currentElement3 == null || currentElement3.isTextType() )
                currentElement3 = new PDFElement( 3, null );
            popState( currentElement3.buffer );
            endStroke();
            final PdfBuffer buffer = (currentElement3 == null ? renderGroupHeaders( 7 ) : currentElement3.buffer);
            closeElement( buffer );
            return pe.y + visibleHeight;
        }
        final String link = pe.resolveHyperlink( this );
        if( link != null )
        {
            final int linkY = pe.y + originY + getTotalPages() + marginY;
            final int linkX = pe.x + originX + createWatermarkRenderer() + marginX;
            addLinkAnnotation( linkX, toPdfY( linkY ), linkX + pe.width, toPdfY( linkY + pe.height ), link );
        }
        return 0;
    }

    private String documentName;

    private boolean bookmarksDisabled;

    /**
     * Renders a layout element
     * 
     * @param box the element to render
     * @param x additional x offset
     * @param y additional y offset
     */
    @Override
    public final void renderBox(LayoutElement box, int x, int y, int width) {
        switch (box.getKind()) {
            case 1: {
                TextChunk chunk = (TextChunk) box;
                FontKey style = chunk.getStyle();
                int argb = style.getSize();
                int alpha = ColorUtil.getTransparency(argb);
                if (alpha == 0) {
                    break;
                }
                int color = argb & 0xFFFFFF;
                boolean textHasChanged = false;
                currentElement3 = new PDFElement(3, null);
                boolean backgroundColor = false;
                if (isColorChanged(alpha, color, backgroundColor)) {
                    textHasChanged = applyPaintTo(alpha, color, textHasChanged, backgroundColor, currentElement3.buffer);
                }
                boolean textColor = true;
                if (isColorChanged(alpha, color, textColor)) {
                    textHasChanged = applyPaintTo(alpha, color, textHasChanged, textColor, currentElement3.buffer);
                }
                boolean flag = false;
                int rotation = TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement());
                int orientation = TextMetrics.readGlyphOrientation(this, (TextProperties) getCurrentElement());
                if (rotation != 0) {
                    endContent();
                }
                if (!isVisible(currentElement3) || rotation != 0) {
                    currentElement3 = new PDFElement(1, annotBuffer);
                }

                PdfBuffer buffer = currentElement3.buffer;
                FontMetricsBase base = chunk.getFont();
                int extra = chunk.getSize();
                int fontSize = base.getSize();
                boolean underline = style.hasFlagBit4();
                int strikethrough = style.hasFlagBit8() ?  base.getAscent() / 4 : 0;
                int yt = y + topOffset + getTotalPages() + bottomOffset;
                int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                String text = chunk.getText();
                writeTextLine(text, xt, yt, buffer, color, fontSize, rotation, underline, strikethrough, extra, flag, null, orientation, base);
                if (rotation != 0) {
                    if (currentElement3 != null) {
                        currentElement3.close();
                    }
                }
                if (textHasChanged) {
                    closeElement();
                    currentElement3 = new PDFElement(3, null);
                    popState(currentElement3.buffer);
                    commitElement();
                }
                break;
            }
            case 3:
                writeListLabel((BulletChunk)box, x, y, TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()));
                break;
            case 4: {
                LevelMarker lm = (LevelMarker) box;
                if (lm.isBeginning()) {
                    listPrefix = listLabel;
                } else {
                    int lastDot = -1;
                    int last = listPrefix.length() - 1;
                    for (; last >= 0; last--) {
                        if (listPrefix.charAt(last) == '.') {
                            if (lastDot > -1) {
                                break;
                            }
                            lastDot = last;
                        }
                    }
                    if (last <= 0) {
                        listPrefix = "";
                    } else {
                        listPrefix = listPrefix.substring(0, last + 1);
                        last = -1;
                    }
                }
                break;
            }
            case 6: {
                Image image = ((ImageBox) box).getImage();
                int w = ((ImageBox) box).getSize() * 15;
                int h = ((ImageBox) box).getHeight() * 15;
                int yt = toPdfY((y + topOffset + getTotalPages() + bottomOffset + h));
                int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                if (clipping) {
                    appendClipRect(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
                }
                writeImage(image, xt, yt, w, h, false);
                if (clipping) {
                    appendNewline();
                }
                break;
            }
            default:
                break;
        }
    }

    private void flushRotatedText() {
        if (fontList != null) {
            closeElement();
            closed = true;
            int rotation = TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement());
            if (rotation != 0) {
                contentBuffer2 = new PdfBuffer();
                int y = toPdfY(getCurrentElement().originY + topOffset + getTotalPages() + bottomOffset);
                int x = getCurrentElement().originX + leftOffset + createWatermarkRenderer() + rightOffset;
                writeRotatedLine(contentBuffer2, rotation, x, y, getCurrentElement().extentX, getCurrentElement().extentY, false);
            }
            Color oldColor = getBackColor();
            setColor(ColorConstants.defaultColor);
            Iterator iter = fontList.iterator();
            while (iter.hasNext()) {
                annotBuffer.setLength(0);
                strokeColor = -1;
                fillColor = -1;
                BulletShape shape = (BulletShape) iter.next();
                int size = shape.getBullet().getBulletWidth();
                if (TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()) != 0) {
                    size = 2 * size;
                }
                int x = shape.getX();
                int y = shape.getY() - size;
                switch (shape.getType()) {
                    case 1:
                        drawArcClipped(x, y, 75, 75);
                        break;
                    case 2:
                        renderDescription(x, y, 90, 90);
                        break;
                    default:
                        fillOval(x, y, 90, 90);
                        break;
                }
            }
            fontList.clear();
            fontList = null;
            setColor(oldColor);
            closeElement();
            annotBuffer.setLength(0);
            contentBuffer2 = null;
            closed = false;
        }
    }

    private void queueBullet(BulletChunk box, int x, int y, int readTextRotation) {
        if (fontList == null) {
            fontList = new ArrayList();
        }
        fontList.add(new BulletShape(box, x, y, readTextRotation));
    }

    private void writeListLabel(BulletChunk box, int x, int y, int readTextRotation) {
        switch (box.getLevel()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int size = 0;
                FontKey style = box.getStyle();
                listLabel = FormulaErrorChecker.toListLabel(box.getNumber(), box.getLevel()) + '.';
                String listLevel = listLabel + ' ';
                if (style != null) {
                    FontMetricsBase base = style.getFont();
                    size = base.measureString(listLabel);
                    base.measureString(listLabel);
                    int color = style.getSize();
                    if (!isVisible(currentElement3)) {
                        currentElement3 = new PDFElement(1, annotBuffer);
                    }
                    PdfBuffer buffer = currentElement3.buffer;
                    int baseFontSize = base.getSize();
                    boolean underline = style.hasFlagBit4();
                    int strikeout = style.hasFlagBit8() ?  base.getAscent() / 4 : 0;
                    int yt = y + topOffset + getTotalPages() + bottomOffset;
                    int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                    writeTextLine(listLevel, xt, yt, buffer, color, baseFontSize, readTextRotation, underline, strikeout, size, true, null, 
                            4, base);
                }
                break;
            default:
                queueBullet(box, x, y, box.getLevel());
                break;
        }
    }

    /**
     * writes a line of text
     * @param line the text to write
     */
    void writeTextLine(String line, int x, int y, PdfBuffer buffer, int color, int fontSize,
            int readTextRotation, boolean underline, int strikeout, int fontWidth, boolean selectColors, AffineTransform af,
            int orientation, FontMetricsBase base) {
        boolean firstRun = true;
        boolean setColor = false;
        if (selectColors) {
            if (color != fillColor) {
                fillColor = color;
                writeFillColor(currentElement3.buffer);
            }
            if (color != strokeColor) {
                strokeColor = color;
                writeColorComponents(currentElement3.buffer);
            }
        }

        if (orientation == 0) {
            orientation = 4;
        }

        if (ArabicBidi.containsRtl(line)) {
            line = ArabicBidi.reorderRuns(line
                    , null, orientation == 4);
        }

        HashMap substitutedFonts = base.getKerningTable();

        PdfResource resource = collectFontKeys(base, substitutedFonts);
        int subtype = resource.subtype;

        if (substitutedFonts != null) {
            int lastIndex = 0;
            StringBuilder lastNonRTLString = new StringBuilder();
            FontMetricsBase metrics = base;
            for (int i = lastIndex; i < line.length(); i++) {
                char ch = line.charAt(i);
                FontMetricsBase fo = (FontMetricsBase) substitutedFonts.get(ch);
                if (!metrics.equals(fo) && (fo != null || !metrics.equals(base))) {
                    if (lastNonRTLString.length() != 0) {
                        setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, lastNonRTLString.toString(), metrics, firstRun);
                        if (firstRun) {
                            firstRun = false;
                        }
                        lastNonRTLString.setLength(0);
                    }
                    if (fo == null) {
                        metrics = base;
                    } else {
                        metrics = fo;
                    }
                    lastNonRTLString.append(ch);

                } else {
                    lastNonRTLString.append(ch);
                }
            }

            if (lastNonRTLString.length() != 0) {
                setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, lastNonRTLString.toString(), metrics,
                        firstRun);
            }
        } else {
            if (line.length() != 0) {
                setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, line, base,
                        firstRun);
            }
        }

        if (setColor) {
            writeStateHeader(buffer);
            currentFont2 = null;
            fillColor = -1;
            strokeColor = -1;
        }
        if (underline) {
            if (readTextRotation != 0 || annotBuffer.size() != 0) {
                flushPendingContent();
            }
            drawStyledLine(x, y + 30, x + fontWidth, y + 30, 1, 1);
        }
        if (strikeout != 0) {
            if (readTextRotation != 0 || annotBuffer.size() != 0) {
                flushPendingContent();
            }
            y -= strikeout;
            drawStyledLine(x, y, x + fontWidth, y, 1, 1);
        }
        if (readTextRotation != 0 || annotBuffer.size() != 0) {
            lastBorderStyle = -1;
            charSpacing = lineCount;
            fillColor = -1;
            strokeColor = -1;
        }
    }

    private PdfResource collectFontKeys(FontMetricsBase base, HashMap substitutedFonts) {
        if (fillState.elements == null) {
            fillState.elements = new ObjectList();
        }
        PdfResource resource = findPdfFont(base);
        if (fillState.elements.indexOf(resource) == -1) {
            fillState.elements.addElement(resource);
        }
        if (substitutedFonts != null) {
            for (Iterator it = substitutedFonts.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                FontMetricsBase fo = (FontMetricsBase) entry.getValue();
                PdfResource resourcex = findPdfFont(fo);
                if (fillState.elements.indexOf(resourcex) == -1) {
                    fillState.elements.addElement(resourcex);
                }
            }
        }
        return resource;
    }

    private void writeEncodedText(String line, int begin, int end, final PdfResource resource,
            PdfBuffer buffer) {
        int len = line.length();
        if (len == 0) {
            return;
        }
        if (begin < 0 || begin >= len || end > len) {
            throw new RuntimeException("index out of bounds: " + begin + " : " + end);
        }
        if (!resource.glyphMapped) {
            if (resource.hexEncoded) {
                for (int x = begin; x < end; x++) {
                    char ch = line.charAt(x);
                    byte chHi = (byte) (ch >> 8);
                    byte chLo = (byte) (ch & 255);
                    buffer.writeHex(chHi);
                    buffer.writeHex(chLo);
                }
            } else {
                byte[] line1 = null;
                if (resource.fontType == 1) {
                    if (resource.isStandardFont()) {
                        line1 = TextEncoder.toStandardBytes(line);
                    } else {
                        String s = PdfResource.toCp1252(line);
                        try {
                            line1 = s.getBytes("Cp1252");
                        } catch (Exception e) {
                            line1 = s.getBytes();
                        }
                    }
                } else if (resource.fontType == 6) {
                    try {
                        line1 = line.getBytes("Cp1252");
                    } catch (Exception e) {
                        line1 = line.getBytes();
                    }
                } else if (resource.fontType == 7) {
                    try {
                        line1 = line.getBytes("Cp1252");
                    } catch (Exception e) {
                        line1 = line.getBytes();
                    }
                } else if (resource.fontType == 3) {
                    line1 = resource.getTrueTypeFont().encode(line);
                }
                if (line1 != null) {
                    for (int x = begin; x < end; x++) {
                        byte ch = line1[x];
                        switch (ch) {
                            case ('\t'):
                                buffer.write(' ');
                                break;
                            case ('\\'):
                            case ('('):
                            case (')'):
                                buffer.write('\\');
                            default:
                                buffer.write(ch);
                        }
                    }
                }
            }
        } else if (resource.fontType == 4) {
            for (int x = begin; x < end; x++) {
                // fontType3 is encoded
                char ch = line.charAt(x);
                if (ch == '\t') {
                    ch = ' ';
                }
                if (ch == '\n' || ch == '\r') {
                    continue;
                }
                resource.addChar(ch, 10);
                char cc = resource.mapChar(ch);
                byte chHi = (byte) (cc >> 8);
                byte chLo = (byte) (cc & 255);
                buffer.writeHex(chHi);
                buffer.writeHex(chLo);
            }
        }
    }

    private boolean drawGlyphs(String line, final PdfResource resource, int subtype, PdfBuffer buffer, int x, int y,
            int orientation, AffineTransform af, boolean asItalic, FontMetricsBase base) {
        y = toPdfY(y);
        boolean setType = false;
        boolean firstRun = true;
        if (base instanceof SpacedFont) {
            base = ((SpacedFont) base).getBase();
        }

        int ascent = base.getAscent();
        int descent = base.getDescent();

        double[] copy = null;
        if (asItalic) {
            copy = new double[6];
            copy[3] = 1;
            copy[0] = 1;
            copy[2] = currentFont2.italicSkew;
            copy[5] = 0;
            copy[4] = 0;
            copy[1] = 0;
        }
        double[] affineTransform = null;
        if (af != null && !af.isIdentity()) {
            affineTransform = new double[6];
            af.getMatrix(affineTransform);
        }

        double[] params = new double[6];
        for (int z = 0; z < line.length(); z++) {
            int charWidth = base.measureChar(line.charAt(z));
            switch (orientation) { 
                case 1: // 0 -1 1 0 x y
                    params[0] = 0;
                    params[1] = -1;
                    params[2] = 1;
                    params[3] = 0;
                    int xx = -(charWidth + ascent) / 2;
                    params[4] = ((double) (x - (-descent))) / 20.0;
                    params[5] = ((double) (y - (xx))) / 20.0;
                    x += ascent;
                    break;
                case 2: // 0 1 -1 0
                    params[0] = 0;
                    params[1] = 1;
                    params[2] = -1;
                    params[3] = 0;
                    xx = (ascent - charWidth) / 2;
                    params[4] = ((double) (x + ascent)) / 20.0;
                    params[5] = ((double) (y + (xx))) / 20.0;
                    x += ascent;
                    break;
                case 3: // 180
                    params[0] = -1;
                    params[1] = 0;
                    params[2] = 0;
                    params[3] = -1;
                    int xy = -charWidth;
                    xx = (-ascent / 2);
                    params[4] = ((double) (x - xy)) / 20.0;
                    params[5] = ((double) (y - xx)) / 20.0;
                    x += charWidth;
                    break;
                default:
                    BaseUtils.logWarn("unknown transformation parameter: " + orientation);
                    continue;
            }
            if (affineTransform != null) {
                params = multiplyMatrix(params, affineTransform);
            }
            if (copy != null) {
                params = multiplyMatrix(copy, params);
            }

            writeMatrix(buffer, params, firstRun);
            if (currentFont2.hexEncoded) {
                buffer.write('<');
            } else {
                buffer.write('(');
            }

            writeEncodedText(line, z, z + 1, resource, buffer);

            if (resource.hexEncoded) {
                buffer.write(PdfConstants.showTextHex);
            } else {
                buffer.write(PdfConstants.showText);
            }

            writeCoordinates(buffer, 1, 0, 0, 1, 0, 0, true);
        }
        return setType;
    }

    /**
     * Returns the PDF font registered for the given font metrics.
     * 
     * @param formatString the font metrics
     * @return the PDF font or null if none is registered
     */
    PdfResource findPdfFont(FontMetricsBase formatString) {
        if (nestingLevel != 0) {
            return ((PdfExportWriter) getParent()).findPdfFont(formatString);
        }

        Object pdfFont = null;
        if (formatString instanceof SpacedFont) {
            FontMetricsBase f = ((SpacedFont) formatString).getBase();
            if (f instanceof PooledFontMetrics) {
                return (PdfResource) ((PooledFontMetrics) f).getUserData();
            }
        }

        if (formatString instanceof PooledFontMetrics) {
            pdfFont = ((PooledFontMetrics) formatString).getUserData();
        } else {
            pdfFont = fontMap.get(formatString);
        }
        if (pdfFont == null) {
            BaseUtils.logError("pdf font not found");
        }
        return (PdfResource) pdfFont;
    }

    void storeFont(PdfResource resource, FontMetricsBase base) {
        if (nestingLevel != 0) {
            ((PdfExportWriter) getParent()).storeFont(resource, base);
        } else {
            if (base instanceof PooledFontMetrics) {
                if (resource.fontType != 3) {
                    throw new RuntimeException("invalid type of pdf font: " + resource.fontType);
                }
                ((PooledFontMetrics) base).setUserData(resource);
            } else {
                fontMap.put(base, resource);
            }
        }
    }

    @java.lang.Override
    Object evaluateElement(Element e, PageTotal run) {

        NumberFormat mgr = NumberFormat.getNumberInstance(printLocale);
        FormatFactory.applyLocaleDigits(mgr, printLocale, pageIndex);
        String dummy = mgr.format(0);

        int type = e.elementType;
        if (type == 36) {
            AbstractFontElement fontElement = (AbstractFontElement) e;
            useFont(fontElement.getFontName(), fontElement.evaluateFontStyle(this),
                    fontElement.getFontSizeTwips(), dummy);
        } else if (type == 35) {
            Text textElment = (Text) e;
            for (int pi = 0; pi < textElment.paragraphs.length; ++pi) {
                Paragraph p = textElment.paragraphs[pi];
                for (int pei = 0; pei < p.elements.length; ++pei) {
                    AbstractFontElement fontElement = p.elements[pei];
                    useFont(fontElement.getFontName(), fontElement.evaluateFontStyle(this),
                            fontElement.getFontSizeTwips(), fontElement.prefix + dummy);
                }
            }
        }
        if (getCurrentRun() == null) {
            setCurrentRun(run);
        }
        resetPageState2();
        return null;
    }

    @java.lang.Override
    void onSubreportFailed(Report firstPass, Subreport subreport) {
        restoreState();
    }

    private void resetPageState() {
        if (savePoint == null) {
            savePoint = (RendererPDFSavePoint) createSavePoint();
        }
        saveState((Report.RendererSavePoint) savePoint);
    }

    private void restoreState() {
        if (savePoint != null) {
            restoreState((Report.RendererSavePoint) savePoint);
        } else {
            BaseUtils.logWarn("pdf export: save point not found");
        }
    }

    /**
     * @return the currentRun
     */
    PageTotal getCurrentRun() {
        return currentRun;
    }

    /**
     * @param currentRun the currentRun to set
     */
    void setCurrentRun(PageTotal currentRun) {
        this.currentRun = currentRun;
    }

    private void beginContent() {
        contentBuffer.setLength(0);
        annotBuffer.copyTo(contentBuffer);
        annotBuffer.setLength(0);
    }

    private PdfBuffer endContent() {
        annotBuffer.setLength(0);
        contentBuffer.copyTo(annotBuffer);
        return contentBuffer;
    }

    private void endTextState() {
        contentBuffer.setLength(0);
    }

    private boolean appendClipRect(int clipx, int clipy, int clipw, int cliph) {
        if (currentElement3 == null || currentElement3.isClosed()) {
            closeElement();
            currentElement3 = new PDFElement(3, null);
        }
        PdfBuffer b = currentElement3.buffer;
        b.write(' ');
        pushState(b);
        writeCoordPair(b, clipx, toPdfY(clipy), true, null);
        writeCoordPair(b, clipw, cliph, false,  BaseUtils.toBytes(" re W n "));
        return true;
    }

    private void appendNewline() {
        if (currentElement3 == null || currentElement3.isClosed()) {
            closeElement();
            currentElement3 = new PDFElement(3, null);
        }
        PdfBuffer set = currentElement3.buffer;
        set.write('\n');
        popState(currentElement3.buffer);
    }

    PdfBuffer startBuffer(int type) {
        return startBuffer(type, (PdfBuffer) null);
    }

    PdfBuffer startBuffer(int type, PdfBuffer buffer) {
        return startBuffer(type, buffer, false);
    }

    PdfBuffer startBuffer(int type, PdfBuffer buffer, boolean isNewGr) {
        if (buffer != null && buffer.size() > 0) {
            annotBuffer.reset();
            buffer.copyTo(annotBuffer);
            buffer.reset();
        }
        if (currentElement3 != null) {
            currentElement3.close();
        }
        if (type < 3) {
            currentElement3 = new PDFElement(1, false, false, annotBuffer, isNewGr);
        } else {
            currentElement3 = new PDFElement(3, false, false, annotBuffer, isNewGr);
        }
        return currentElement3.buffer;
    }

    /**
     * @return the fontRegistry
     */
    PdfGraphics getFontRegistry() {
        return fontRegistry;
    }

    /**
     * @param fontRegistry the fontRegistry to set
     */
    void setFontRegistry(PdfGraphics fontRegistry) {
        this.fontRegistry = fontRegistry;
    }

    /**
     * @return the isClipEnabled
     */
    boolean isClipEnabled() {
        if (nestingLevel != 0) {
            return ((PdfExportWriter) getParent()).isClipEnabled();
        }
        return clipEnabled;
    }

    /**
     * turns off the <CODE>isClipEnabled</CODE> flag for this and all sub-renderers.
     */
    void disableClip() {
        if (nestingLevel != 0) {
            ((PdfExportWriter) getParent()).disableClip();
        } else {
            this.clipEnabled = false;
        }
    }

    class SimpleGraphicsState {
        private int strokeColor = -1;

        private int fillColor = -1;

        private int borderStyle;

        private int charSpacing = 20;

        private void pushToOwner() {
            PdfExportWriter.this.strokeColor = strokeColor;
            PdfExportWriter.this.fillColor = fillColor;
            PdfExportWriter.this.lastBorderStyle = borderStyle;
            PdfExportWriter.this.charSpacing = charSpacing;
            clearValues();
        }

        private void clearValues() {
            strokeColor = -1;
            fillColor = -1;
            borderStyle = -1;
            charSpacing = -1;
        }

        private int lastBorderStyle;

        /**
         * Restore the saved settings
         */
        private void restore()
        {
            PdfExportWriter.this.strokeColor = strokeColor;
            PdfExportWriter.this.fillColor = fillColor;
            PdfExportWriter.this.lastBorderStyle = lastBorderStyle;
            PdfExportWriter.this.charSpacing = charSpacing;

            reset();
        }

        /**
         * Set the saved state to the default state
         */
        private void reset()
        {
            strokeColor = -1;
            fillColor = -1;
            lastBorderStyle = -1;
            charSpacing = -1;
        }
    }

    void writePaintWithAlpha(Paint paint, boolean forStroke, PdfBuffer buffer, Composite composite) {
        if (paint instanceof Color) {
            Color c = (Color) paint;
            int colorSpace = PdfGraphics.packRgb(c);
            int alpha = c.getAlpha();
            if (composite instanceof AlphaComposite) {
                alpha = Math.round(alpha * ((AlphaComposite)composite).getAlpha());
            }
            setColorState(alpha, colorSpace, forStroke, buffer, false);
        }    
        setPaint(paint, forStroke);
    }

    /**
     * Writes the color components when they were changed.
     * 
     * @param alpha
     *            the alpha value
     * @param color
     *            the color values
     * @param fill
     *            <code>true</code> if color is a fill color.
     * @param stream
     *            To write the instructions.
     * @param force
     *            <code>true</code> if the values should be written regardless of their previous state.
     */
    private void setColorState( int alpha, int color, boolean fill, PdfBuffer stream, boolean force ) {

        if( fill ) {
            if( force || alpha != graphicsState.fillAlpha ) {
                writeExtGState( alpha, stream, true );
                if( !force ) {
                    graphicsState.fillAlpha = alpha;
                }
            }
            strokeColor = color;
            writeColorComponents( stream );
        } else {
            if( force || alpha != graphicsState.strokeAlpha ) {
                writeExtGState( alpha, stream, false );
                if( !force ) {
                    graphicsState.strokeAlpha = alpha;
                }
            }
            this.fillColor = color;
            writeFillColor( stream );
        }
    }

    /**
     * Finds out whether the given Paint and Composite are equal to the current state.
     * 
     * @param paint1
     *            Paint
     * @param fillOrStroke
     *            <code>true</code> to compare with the fill paint, else with the stroke paint
     * @param composite
     *            Composite
     * @return boolean
     */
    boolean isSamePaint( Paint paint1, boolean fillOrStroke, Composite composite ) {
        if( graphicsState.composite == null ) {
            if( composite != null ) {
                return false;
            }
        } else {
            if( !graphicsState.composite.equals( composite ) ) {
                return false;
            }
        }
        Paint paint2 = fillOrStroke ? graphicsState.fillPaint : graphicsState.strokePaint;
        if( paint1 == paint2 ) {
            return true;
        }
        if( paint1 instanceof Color ) {
            if( paint1.equals( paint2 ) ) {
                return true;
            }
        } else if (paint1 instanceof GradientPaint) {
            if( paint2 instanceof GradientPaint ) {
                GradientPaint gPaint1 = (GradientPaint)paint1;
                GradientPaint gPaint2 = (GradientPaint)paint2;
                if( gPaint1.getColor1().equals( gPaint2.getColor1() ) &&
                    gPaint1.getColor2().equals( gPaint2.getColor2() ) &&
                    gPaint1.getPoint1().equals( gPaint2.getPoint1() ) &&
                    gPaint1.getPoint2().equals( gPaint2.getPoint2() ) ) {
                    return true;
                }
            }
        } else if( paint1 instanceof TexturePaint ) {
            if( (paint2 instanceof TexturePaint) && ((TexturePaint)paint1).equals( (TexturePaint)paint2 ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates if the color state is changed
     * 
     * @param alpha
     * @param color
     * @param fill
     * @return <code>true</code> if the color is changed.
     */
    private boolean isColorChanged( int alpha, int color, boolean fill ) {

        if( alpha != 255 ) {
            return true;
        }
        if( fill ) {
            if( strokeColor != color ) {
                return true;
            }
        } else {
            if( fillColor != color ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the internal state of the output stream concerning <code>BasicStroke</code> objects to the given output stream.
     * 
     * @param stroke
     *            the <code>BasicStroke</code> object.
     * @param stream
     *            To write the instructions.
     */
    void writeStroke( BasicStroke stroke, PdfBuffer stream ) {

        float width = 1;
        float[] array = null;
        float dash_phase = 0;
        int end_cap = BasicStroke.CAP_ROUND;
        int line_join = BasicStroke.JOIN_ROUND;
        float miter_limit = 1;
        boolean force = false;

        if( stroke == null && graphicsState.getStroke() == null ) {
            return;
        }

        if( stroke != null ) {
            width = stroke.getLineWidth() * 0.75f;
            array = stroke.getDashArray();
            dash_phase = stroke.getDashPhase() * 0.75f;
            end_cap = stroke.getEndCap();
            line_join = stroke.getLineJoin();
            miter_limit = stroke.getMiterLimit() * 0.75f;
            if( miter_limit < 1 ) {
                miter_limit = 1;
            }
        }

        if( graphicsState.getStroke() == null ) {
            // initialize the stroke
            force = true;
        }

        if( force || Math.abs( graphicsState.getStroke().getLineWidth() - width ) > 0.000001 ) {
            writeLineWidth( width, stream );
        }

        if( force
            || Math.abs( graphicsState.getStroke().getDashPhase() - dash_phase ) > 0.000001
            || !objectsEqual( graphicsState.getStroke().getDashArray(), array ) ) {
            writeDashPattern( array, dash_phase, stream );
        }

        if( force || graphicsState.getStroke().getEndCap() != end_cap ) {
            writeLineCap( end_cap, stream );
        }

        if( force || graphicsState.getStroke().getLineJoin() != line_join ) {
            writeLineJoin( line_join, stream );
        }

        if( force || Math.abs( graphicsState.getStroke().getMiterLimit() - miter_limit ) > 0.0001 ) {
            writeMiterLimit( miter_limit, stream );
        }

        graphicsState.setStroke( stroke );
    }

    /**
     * Writes the line width to the pdf file.
     *
     * @param width the line width
     * @param stream
     */
    private void writeLineWidth( float width, PdfBuffer stream ) {
        stream.writeFloat( width );
        stream.write( PdfConstants.lineWidth );
    }

    /**
     * Writes the dash pattern.
     * 
     * @param array
     *            the dash pattern
     * @param dash_phase
     *            the initialization for line patterns
     * @param stream
     */
    private void writeDashPattern( float[] array, float dash_phase, PdfBuffer stream ) {
        stream.write( '[' );
        if( array != null ) {
            for( int i = 0; i < array.length; i++ ) {
                stream.writeFloat( array[i] * 0.75f );
                stream.write( ' ' );
            }
        } else {
            dash_phase = 0;
        }
        stream.write( ']' );
        stream.write( ' ' );
        stream.writeFloat( dash_phase );
        stream.write( BaseUtils.toBytes( " d\n" ) );
    }

    /**
     * Writes the line cap
     *
     * @param endCap the line cap
     * @param stream
     */
    private void writeLineCap( int endCap, PdfBuffer stream ) {
        switch( endCap ) {
            case BasicStroke.CAP_BUTT:
                stream.writeNumber( 0 );
                break;
            case BasicStroke.CAP_SQUARE:
                stream.writeNumber( 2 );
                break;
            default:
                stream.writeNumber( 1 );
                break;
        }
        stream.write( BaseUtils.toBytes( " J\n" ) );
    }

    /**
     * writes line join
     *
     * @param lineJoin line join
     * @param stream
     */
    private void writeLineJoin( int lineJoin, PdfBuffer stream ) {
        switch( lineJoin ) {
            case BasicStroke.JOIN_MITER:
                stream.writeNumber( 0 );
                break;
            case BasicStroke.JOIN_BEVEL:
                stream.writeNumber( 2 );
                break;
            default:
                stream.writeNumber( 1 );
                break;
        }
        stream.write( BaseUtils.toBytes( " j\n" ) );
    }

    /**
     * Writes the miter limit.
     *
     * @param miterLimit miter limit
     * @param stream
     */
    private void writeMiterLimit( float miterLimit, PdfBuffer stream ) {
        stream.writeFloat( miterLimit );
        stream.write( BaseUtils.toBytes( " M\n" ) );
    }

    /**
     * Find out whether the two Objects are equal.
     * 
     * @param o1
     *            Object
     * @param o2
     *            Object
     * @return boolean
     */
    private boolean objectsEqual( Object o1, Object o2 ) {
        if( o1 == null ) {
            if( o2 == null ) {
                return true;
            }
            return false;
        } else if( o2 == null ) {
            return false;
        }
        if( o1 instanceof float[] ) {
            if( !(o2 instanceof float[]) ) {
                throw new RuntimeException( "invalid type" );
            }
            float[] oldArray = (float[])o1;
            float[] array = (float[])o2;
            if( oldArray.length != array.length ) {
                return false;
            }
            for( int i = 0; i < oldArray.length; i++ ) {
                if( oldArray[i] != array[i] ) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals( o2 );
    }

    int updatePageMetrics() {
        return createWatermarkRenderer();
    }

    int findRestorePoint() {
        return getTotalPages();
    }

    /**
     * Returns the current page width in pdf internal metrics
     * 
     * @return the current page width in pdf internal metrics
     */
    float beginPage() {
        return updatePageMetrics() / 20.0f;
    }

    /**
     * Returns the page height of the top level page minus findRestorePoint(), in pdf internal metrics
     * 
     * @return the lower border
     */
    float finishFirstPage() {
        return ((nestLevel == 0 ? pageHeight : ((PdfExportWriter)getParent()).pageHeight) - findRestorePoint()) / 20.0f;
    }

    /**
     * Converts the given matrix into a form matrix relative to the given position.
     */
    double[] transformMatrix( double[] pdfMat, double posX, double posY, double posYultimate ) {
        double[] result = new double[6];
        result[0] = pdfMat[0];
        result[1] = -pdfMat[1];
        result[2] = -pdfMat[2];
        result[3] = pdfMat[3];
        result[4] = ( 1 - pdfMat[0] ) * posX + pdfMat[4] * posYultimate + pdfMat[2] * posY;
        result[5] = pdfMat[1] * posX + -pdfMat[5] * posYultimate + ( 1 - pdfMat[3] ) * posY;
        return result;
    }

    /**
     * Find a pattern object in the pattern object list.
     * 
     * @param paint
     * @param patternBBox
     * @param patternMatrix
     * 
     * @return the ResourceObject of the pattern vector else null.
     */
    FormResourceSection findPattern( Paint paint, Point2D patternBBox, Point2D patternMatrix ) {

        if( nestLevel != 0 ) {
            return ((PdfExportWriter)getParent()).findPattern( paint, patternBBox, patternMatrix );
        }

        FormResourceSection o = null;

        if( patterns != null ) {
            final int paintTyp;
            if( paint instanceof GradientPaint ) {
                paintTyp = 1;
            } else if( paint instanceof TexturePaint ) {
                paintTyp = 0;
            } else {
                BaseUtils.logError( "Unknown tape of paint " + paint.getClass() );
                return o;
            }

            if( paintTyp == 1 ) {
                GradientPaint gp = (GradientPaint)paint;
                for( int i = 0; i < patterns.size(); i++ ) {
                    FormResourceSection co = (FormResourceSection)patterns.elementAt( i );
                    if( co.type == 27 ) {
                        Color c1 = gp.getColor1();
                        Color c2 = gp.getColor2();
                        if( c1.equals( co.getExtra( 0 ) ) && c2.equals( co.getExtra( 1 ) ) && patternBBox.equals( co.getExtra( 2 ) )
                            && patternMatrix.equals( co.getExtra( 3 ) ) ) {
                            addPatternResource( co );
                            return co;
                        }
                    }
                }

            } else {
                TexturePaint tp = (TexturePaint)paint;
                BufferedImage image = tp.getImage();
                Rectangle2D anchor = tp.getAnchorRect();
                int transparency = tp.getTransparency();

                for( int i = 0; i < patterns.size(); i++ ) {
                    FormResourceSection co = (FormResourceSection)patterns.elementAt( i );
                    if( co.type == 28 ) {
                        if( anchor.equals( co.getExtra( 2 ) ) && image.equals( co.getExtra( 1 ) )
                            && transparency == (((Integer)co.getExtra( 2 )).intValue()) ) {
                            addPatternResource( co );
                            return co;
                        }
                    }
                }

            }
        }
        return o;
    }

    /**
     * Adding an pattern object to a pattern collecting list.
     * 
     * @param pattern
     *            the pattern object
     */
    void addPattern( FormResourceSection pattern ) {
        if( nestLevel != 0 ) {
            ((PdfExportWriter)getParent()).addPattern( pattern );
            return;
        }
        final byte[] bytes;
        if( patterns == null ) {
            patterns = new ObjectList();
        }
        if( pattern.type == 28 ) {
            bytes = BaseUtils.toBytes( "/P" + patterns.size() );
        } else if( pattern.type == 27 ) {
            bytes = BaseUtils.toBytes( "/P" + patterns.size() );
        } else if( pattern.type == 29 ) {
            bytes = BaseUtils.toBytes( "/Sh" + patterns.size() );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
        pattern.setExtra( 0, bytes );
        patterns.addElement( pattern );
        addPatternResource( pattern );
    }

    private void addPatternResource( FormResourceSection pattern ) {
        if( nestLevel != 0 ) {
            throw new RuntimeException( "invalid id " + nestLevel );
        }

        if( pattern.type == 28 || pattern.type == 27 ) {
            if( patternObject == null ) {
                patternObject = createObject( 28, currentStream, true, 0 );
            }
            patternObject.addElementUnique( pattern );
        } else if( pattern.type == 29 ) {
            if( colorSpaceObject == null ) {
                colorSpaceObject = createObject( 27, currentStream, true, 0 );
            }
            colorSpaceObject.addElementUnique( pattern );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
    }

    /**
     * Call to start a subpattern
     * 
     * @return the reference of the new group object
     */
    byte[] beginForm( FormResourceSection currentPattern ) {
        if( nestLevel != 0 ) {
            return ((PdfExportWriter)getParent()).beginForm( currentPattern );
        }

        // Create a group object
        FormResourceSection group = createObject( 6, currentPattern, false, 0 );
        group.buffer.write( PdfConstants.dictOpenAngle );
        // Create a new Resource Object
        FormResourceSection newStream = createObject( 9, currentStream, true, 0 );

        // Swap some objects to here stream
        savedStream = currentStream;
        currentStream = group;

        borderState = colorSpaceStream;
        colorSpaceStream = newStream;

        return group.reference;
    }

    void renderPendingSections() {
        if( nestLevel != 0 ) {
            ((PdfExportWriter)getParent()).renderPendingSections();
            return;
        }
        // render the pending resource sections
        writeResourceDict( currentStream, null, null, colorSpaceStream, null, null, null );

        // and restore the saved stuff
        currentStream = savedStream;
        savedStream = null;

        colorSpaceStream = borderState;
        borderState = null;

    }

    static void writeResourceDict( FormResourceSection stream, FormResourceSection procSets, FormResourceSection font, FormResourceSection xObject, FormResourceSection pattern,
                                   FormResourceSection shadingObject, FormResourceSection graphicsStates ) {
        if( stream == null ) {
            return;
        }
        PdfBuffer buffer = stream.buffer;

        if( procSets != null ) {
            buffer.write( PdfConstants.procSetStart );
            buffer.writeNumber( procSets.objNum );
            buffer.write( PdfConstants.refEnd );
            if( !procSets.written ) {
                procSets.buffer.write( PdfConstants.pdfProcSetStart );
                procSets.buffer.write( PdfConstants.textKey );
            }
        }
        PdfBuffer ot2;
        ObjectList items;

        if( font != null && !font.written ) {
            items = font.elements;
            ot2 = font.buffer;
            if( items != null && items.size() > 0 ) {
                buffer.write( PdfConstants.fontKey );
                buffer.writeNumber( font.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2.write( PdfConstants.dictOpenAngle );
                for( int i = 0; i < items.size(); i++ ) {
                    final PdfResource fr = (PdfResource)items.elementAt( i );
                    final byte[] key = (byte[])fr.getExtra( 0 );

                    ot2.write( ' ' );
                    ot2.write( key );
                    ot2.write( ' ' );
                    ot2.writeNumber( fr.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( ot2 );
                ot2.write( PdfConstants.endObj );
            }
            font.written = true;
        }

        if( xObject != null && !xObject.written ) {
            if( xObject.elements != null && xObject.elements.size() > 0 ) {
                buffer.write( PdfConstants.xObjectKey );
                buffer.writeNumber( xObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = xObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the images
                items = xObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( xObject.buffer );
                xObject.append( PdfConstants.endObj );
            }
            xObject.written = true;
        }
        if( pattern != null && !pattern.written ) {
            if( pattern.elements != null && pattern.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Pattern " ) );
                buffer.writeNumber( pattern.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = pattern.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the pattern
                items = pattern.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            pattern.written = true;
        }
        if( shadingObject != null && !shadingObject.written ) {
            if( shadingObject.elements != null && shadingObject.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Shading " ) );
                buffer.writeNumber( shadingObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = shadingObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the shadings
                items = shadingObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            shadingObject.written = true;
        }
        if( graphicsStates != null && !graphicsStates.written ) {
            if( graphicsStates.elements != null && graphicsStates.elements.size() > 0 ) {
                buffer.write( PdfConstants.extGStateKey );
                buffer.writeNumber( graphicsStates.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = graphicsStates.buffer;
                ot2.write( PdfConstants.dictOpenSpaced );
                // write the extStates
                items = graphicsStates.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( graphicsStates.buffer );
                graphicsStates.append( PdfConstants.endObj );
            }
            graphicsStates.written = true;
        }
        if( procSets != null && !procSets.written ) {
            procSets.buffer.write( PdfConstants.arrayEndObj );
            procSets.written = true;
        }

        if( !stream.written ) {
            buffer.write( PdfConstants.dictEndObj );
        }
        stream.written = true;
    }

    static void writeResourceDictCompact( FormResourceSection stream, FormResourceSection procSets, FormResourceSection font, FormResourceSection xObject, FormResourceSection pattern,
                                          FormResourceSection shadingObject, FormResourceSection graphicsStates ) {
        if( stream == null ) {
            return;
        }
        PdfBuffer buffer = stream.buffer;

        if( procSets != null ) {
            buffer.write( PdfConstants.procSetStart );
            PdfBuffer buffer2 = procSets.buffer;
            if( !procSets.isUnnumbered() ) {
                buffer.writeNumber( procSets.objNum );
                buffer.write( PdfConstants.refEnd );
            } else {
                buffer2 = buffer;
            }
            if( !procSets.written ) {
                buffer2.write( PdfConstants.pdfProcSetStart );
                buffer2.write( PdfConstants.textKey );
                buffer2.write( PdfConstants.imageCKey );
                buffer2.write( ']' );
                buffer2.write( ' ' );
            }
        }
        PdfBuffer ot2;
        ObjectList items;

        if( font != null && !font.written ) {
            items = font.elements;
            ot2 = font.buffer;
            if( items != null && items.size() > 0 ) {
                buffer.write( PdfConstants.fontKey );
                if( !font.isUnnumbered() ) {
                    buffer.writeNumber( font.objNum );
                    buffer.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictOpenAngle );
                for( int i = 0; i < items.size(); i++ ) {
                    PdfResource fr = (PdfResource)items.elementAt( i );
                    byte[] key = (byte[])fr.getExtra( 0 );

                    ot2.write( ' ' );
                    ot2.write( key );
                    ot2.write( ' ' );
                    ot2.writeNumber( fr.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                if( font.isUnnumbered() ) {
                    ot2.write( PdfConstants.dictClose );
                    ot2.writeTo( buffer );
                } else {
                    ot2.write( PdfConstants.dictEndObj );
                }
            } else {
                if( !font.isUnnumbered() ) {
                    writeNull( ot2 );
                    ot2.write( PdfConstants.endObj );
                } else {
                    ot2.write( PdfConstants.emptyDict );
                }
            }
            if( !font.isUnnumbered() ) {
                ot2.writeTo( buffer );
            }
            font.written = true;
        }

        if( xObject != null && !xObject.written ) {
            if( xObject.elements != null && xObject.elements.size() > 0 ) {
                buffer.write( PdfConstants.xObjectKey );
                ot2 = xObject.buffer;
                if( !xObject.isUnnumbered() ) {
                    buffer.writeNumber( xObject.objNum );
                    buffer.write( PdfConstants.refEnd );
                } else {
                    ot2 = buffer;
                }
                ot2.write( PdfConstants.dictOpenAngle );
                // write the images
                items = xObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                if( xObject.isUnnumbered() ) {
                    ot2.write( PdfConstants.dictClose );
                } else {
                    ot2.write( PdfConstants.dictEndObj );
                }
            } else {
                writeNull( xObject.buffer );
                xObject.append( PdfConstants.endObj );
            }
            xObject.written = true;
        }
        if( pattern != null && !pattern.written ) {
            if( pattern.elements != null && pattern.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Pattern " ) );
                buffer.writeNumber( pattern.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = pattern.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                items = pattern.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            pattern.written = true;
        }
        if( shadingObject != null && !shadingObject.written ) {
            if( shadingObject.elements != null && shadingObject.elements.size() > 0 ) {
                buffer.write( BaseUtils.toBytes( " /Shading " ) );
                buffer.writeNumber( shadingObject.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = shadingObject.buffer;
                ot2.write( PdfConstants.dictOpenAngle );
                // write the shadings
                items = shadingObject.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( ' ' );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            }
            shadingObject.written = true;
        }
        if( graphicsStates != null && !graphicsStates.written ) {
            if( graphicsStates.elements != null && graphicsStates.elements.size() > 0 ) {
                buffer.write( PdfConstants.extGStateKey );
                buffer.writeNumber( graphicsStates.objNum );
                buffer.write( PdfConstants.refEnd );
                ot2 = graphicsStates.buffer;
                ot2.write( PdfConstants.dictOpenSpaced );
                // write the extStates
                items = graphicsStates.elements;
                for( int i = 0; i < items.size(); i++ ) {
                    FormResourceSection pco = (FormResourceSection)items.elementAt( i );
                    ot2.write( (byte[])pco.getExtra( 0 ) );
                    ot2.write( ' ' );
                    ot2.writeNumber( pco.objNum );
                    ot2.write( PdfConstants.refEnd );
                }
                ot2.write( PdfConstants.dictEndObj );
            } else {
                writeNull( graphicsStates.buffer );
                graphicsStates.append( PdfConstants.endObj );
            }
            graphicsStates.written = true;
        }
        if( procSets != null && !procSets.written ) {
            procSets.buffer.write( PdfConstants.arrayEndObj );
            procSets.written = true;
        }

        if( !stream.written ) {
            if( !stream.isUnnumbered() ) {
                buffer.write( PdfConstants.dictEndObj );
            } else {
                buffer.write( PdfConstants.dictClose );
            }
        }
        stream.written = true;
    }

    /**
     * Paints an JavaBean
     * 
     * @param bean
     *            JavaBean
     */
    @Override
    void paintBean( JavaBean bean ) {
        selectStream( getStream( 7 ) );
        super.paintBean( bean );
        clearStates();
    }

    /**
     * Returns the Paint target for PdfExport.
     *
     * @return the Paint target for PdfExport @see com.inet.report.PdfGraphics
     */
    @Override
    Object getPaintTarget() {
        // Creates a new PdfGraphics object
        return new PdfGraphics( this );
    }

    @Override
    public Graphics2D createGraphics( Element element, int height ) {
        final int width = element.getWidth();
        final Object o = getPaintTarget();
        if( o == null ) {
            return null;
        }
        if( !(o instanceof PdfGraphics) ) {
            return null;
        }
        PdfGraphics pg = (PdfGraphics)o;
        int textRotation = 0;
        if( element instanceof TextProperties ) {
            textRotation = ((TextProperties)element).getTextRotation();
        }
        int w = width;
        int h = height;
        if( (textRotation % 180) != 0 ) {
            w = height;
            h = width;
        }
        AffineTransform transformer = AffineTransform.getTranslateInstance( ( currentX + element.posX + offsetX ) / 15.0, ( currentY + element.posY + offsetY )
            / 15.0 );
        Shape box = transformer.createTransformedShape( new Rectangle( 0, 0, w / 15, h / 15 ) );
        pg.transform( transformer );
        pg.applyClip( box );
        return pg;
    }

    /**
     * Writes the RGB bytes of the pixels into imageData and returns the alpha mask, or null if all pixels are opaque.
     *
     * @param w the image width
     * @param h the image height
     * @param rgb the pixels
     * @param cm the color model of the pixels
     * @param imageData receives the RGB bytes
     * @return the alpha mask or null
     */
    static byte[] splitAlphaChannel( int w, int h, int[] rgb, ColorModel cm, byte[] imageData ) {
        byte smaskData[] = new byte[w * h];

        final boolean hasAlpha = cm.hasAlpha();
        final int trans = cm.getTransparency();

        final boolean isMask = hasAlpha && trans != ColorModel.OPAQUE;
        boolean hasAlphaChannel = false;
        for( int i = 0, k = 0; i < rgb.length; i++ ) {
            if( isMask ) {
                smaskData[i] = (byte)(cm.getAlpha( rgb[i] ) & 0xFF);
                if( !hasAlphaChannel && smaskData[i] != -1 ) {
                    hasAlphaChannel = true;
                }
                // fully transparent black pixels get white color parts
                if( smaskData[i] == 0 && (rgb[i] & 0xFFFFFF) == 0 ) {
                    rgb[i] = -1;
                }
            }

            imageData[k++] = (byte)( ( rgb[i] >> 16 ) & 0xFF );
            imageData[k++] = (byte)( ( rgb[i] >> 8 ) & 0xFF );
            imageData[k++] = (byte)( rgb[i] & 0xFF );
        }

        if( !hasAlphaChannel ) {
            smaskData = null;
        }

        return smaskData;
    }

    private String signatureSubFilter;

    private int stackMark;

    private int stackLevel;

    private boolean signatureSupported;

    private boolean signatureDisabled;

    private PdfSignatureField signatureField;

    private transient PdfObject encryptDictionary;

    private int offsetX;

    private int offsetY;

    // if set, the document is encrypted even if printing and copying are allowed
    private String password;

    private boolean applyPaint( int alpha, int color, boolean isNewState, boolean isStroke )
    {
        boolean resetPainting = isInTransparencyGroup();
        if( currentElement == null || currentElement.isClosed() || resetPainting )
        {
            closeElement();
            currentElement = new PDFElement( 3, false, resetPainting, null, true );
        }
        return applyPaintTo( alpha, color, isNewState, isStroke, currentElement.buffer, resetPainting );
    }

    private boolean applyPaintTo( int alpha, int color, boolean isNewState, boolean isStroke, PdfBuffer buffer )
    {
        return applyPaintTo( alpha, color, isNewState, isStroke, buffer, false );
    }

    /**
     * Write a stroke or fill color to the given buffer
     *
     * @param alpha         the alpha of the color
     * @param color         the color to set
     * @param isNewState    true, if a graphics state has already been pushed
     * @param isStroke      if set the color is stroke color
     * @param buffer        the stream that must contain the content
     * @param resetPainting if set the color is always written and forgotten afterwards
     * @return true, if a graphics state has been pushed
     */
    private boolean applyPaintTo( int alpha, int color, boolean isNewState, boolean isStroke, PdfBuffer buffer, boolean resetPainting )
    {
        if( alpha != 255 )
        {
            if( !isNewState )
            {
                saveState( buffer );
                incrementStackLevel();
                isNewState = true;
            }
            writeTransparentPaint( alpha, color, isStroke, buffer, true );
        }
        else
        {
            if( isStroke )
            {
                if( strokeColor != color || resetPainting )
                {
                    strokeColor = color;
                    writeStrokeColor( buffer );
                }
                if( resetPainting )
                {
                    strokeColor = -1;
                }
            }
            else
            {
                if( fillColor != color || resetPainting )
                {
                    fillColor = color;
                    writeFillColor( buffer );
                }

                if( resetPainting )
                {
                    fillColor = -1;
                }
            }
        }
        return isNewState;
    }

    /**
     * write the signature field
     *
     * @param sf the form of the visible signature, can be null
     * @return true if it has been written
     */
    private boolean writeSignatureField( SignatureForm sf ) throws IllegalStateException
    {
        PdfSignatureField annot;
        PdfObject ap, n, r, d;
        PdfObject val;
        boolean redefine = false;
        int y = 0;
        int x = 0;
        int height = 0;
        int width = 0;
        annot = getSignatureField();
        if( annot == null )
        {
            SignatureProcessor signatureProcessor = certificateInfo.getSignatureProcessor( null );

            if( signatureProcessor != null )
            {
                int rot = 0;
                if( acroForm == null )
                {
                    acroForm = createObject( 23, catalogObject, redefine, rot );
                }
                annot = (PdfSignatureField)createObject( 144, acroForm, redefine, 2 );
                acroForm.addElement( (Object)annot );

                val = createObject( 33, null, redefine, 0 );
                ( (PdfSignatureWriter)val ).initSignature( signatureProcessor, exportContext, signatureName, false );
                annot.setExtra( 0, val );

                if( sf != null )
                {
                    ap = createObject( 34, null, false, 1 );
                    annot.setExtra( 1, ap );

                    n = createObject( 13, null, false, 0 );
                    r = createObject( 13, null, false, 0 );
                    d = createObject( 13, null, false, 0 );
                    x = sf.x + leftMargin + getOffsetX() + leftOffset;
                    y = toPdfY( sf.y + sf.height + currentY + getOffsetY() + topOffset );
                    width = sf.width;
                    height = sf.height;

                    ( (SignatureFormRenderer)ap ).writeAppearance( sf, (PdfFormXObject)n, (PdfFormXObject)r, (PdfFormXObject)d );
                    setSignatureField( annot );
                }
            }
            else
            {
                BaseUtils.logError( "signature processor not defined" );
                return false;
            }
        }
        else
        {
            if( !annot.isWritePending() )
            {
                throw new IllegalStateException( "signature field can be written only once" );
            }
            annot.setWritePending( false );
        }

        annotsObject.addElement( (Object)annot );
        writeSignatureAnnotation( annot, x, y, width, height );
        return true;
    }

    private void writeSignatureAnnotation( PdfObject field, int x, int y, int width, int height )
    {
        int x1 = x / 20;
        int y1 = y / 20;
        int x2 = width / 20;
        int y2 = height / 20;
        PdfBuffer buffer = field.buffer;
        buffer.write( BaseUtils.toBytes( " << /Type /Annot " ) );
        buffer.write( PdfTokens.widgetSubtype );
        buffer.write( BaseUtils.toBytes( " /F 132 " ) );
        buffer.write( BaseUtils.toBytes( " /P " ) );
        buffer.write( pageObject.reference );

        PdfObject ap = (PdfObject)field.getExtra( 1 );
        if( ap != null )
        {
            buffer.write( BaseUtils.toBytes( " /AP<</N " ) );
            buffer.write( ap.reference );
            buffer.write( '>' );
            buffer.write( '>' );
        }
        buffer.write( BaseUtils.toBytes( " /T" ) );
        this.writeEncodedString( BaseUtils.toBytes( "Signature#1" ), buffer, field, 0 );
        writeRectangle( buffer, x1, y1, x1 + x2, y1 + y2 );
    }

    /**
     * Write the static acroForm Object
     */
    private void writeAcroForm()
    {
        PdfObject obj;
        PdfBuffer buffer;
        int num;
        if( acroForm != null )
        {
            num = acroForm.getElementCount();
            for( int i = 0; i < num; i++ )
            {
                obj = (PdfObject)acroForm.getElement( i );
                writeSignatureFieldValue( obj );
            }

            //the acroform does not need to be written if there are no fields
            if( num != 0 )
            {
                buffer = acroForm.buffer;
                buffer.write( BaseUtils.toBytes( " << /DA (0 0 0 rg /F1 6 Tf )" ) );
                buffer.write( BaseUtils.toBytes( " /DR << /Font <</F1 18 0 R >>>>" ) );
                buffer.write( BaseUtils.toBytes( " /SigFlags 3 /Fields " ) );
                acroForm.finish();
            }
        }
    }

    /**
     * Write the type and the value reference of a signature field
     *
     * @param field the signature field
     */
    private void writeSignatureFieldValue( PdfObject field )
    {
        PdfBuffer buffer;
        buffer = field.buffer;

        buffer.write( BaseUtils.toBytes( " /FT /Sig /V " ) );
        buffer.write( ( (PdfObject)field.getExtra( 0 ) ).reference );
        buffer.write( PdfTokens.dictEndObj );
    }

    /**
     * return the sub filter used for the signature
     *
     * @return the sub filter
     */
    String getSignatureSubFilter()
    {
        return signatureSubFilter;
    }

    /**
     * Set the Group start flag
     *
     * @param state
     */
    private void setInTransparencyGroup( boolean state )
    {
        inTransparencyGroup = state;
    }

    /**
     * checks if there is a pending group start
     *
     * @return the group status
     */
    private boolean isInTransparencyGroup()
    {
        return inTransparencyGroup;
    }

    /**
     * close the output stream of the text element
     */
    void closeTransparencyGroup()
    {
        if( isInTransparencyGroup() )
        {
            closeElement();
            setInTransparencyGroup( false );
        }
    }

    /**
     * Read whether the streams should be compressed
     */
    void initCompression()
    {
        compressStreams = ReportConfig.isCompressedPdf();
    }

    /**
     * return true if compression is used
     *
     * @return the compress flag
     */
    boolean isCompressStreams()
    {
        return compressStreams;
    }

    void setEncodeStrings( boolean b )
    {
        encodeStrings = b;
    }

    /**
     * get the encryption status
     *
     * @return true if the document is encrypted
     */
    boolean isEncodeStrings()
    {
        return encodeStrings;
    }

    PdfBuffer getCompressBuffer()
    {
        return compressBuffer;
    }

    /**
     * Set the paint for stroke or fill
     *
     * @param paint
     * @param isStroke
     */
    void setPaint( Paint paint, boolean isStroke )
    {
        if( isStroke )
        {
            graphicsState.strokePaint = paint;
        }
        else
        {
            graphicsState.fillPaint = paint;
        }
    }

    static void writeNull( PdfBuffer pdf )
    {
        pdf.write( PdfTokens.emptyArray );
    }

    void writeStreamPlaceholder( PdfBuffer buffer, int objectNumber, int generation )
    {
        byte[] data = {
                110
        };
        buffer.write( BaseUtils.toBytes( " <</Length 1>>stream\n" ) );
        if( isEncodeStrings() )
        {
            data = encryptor.encryptObject( data, data.length, objectNumber, generation );
        }
        buffer.write( data );
        buffer.write( BaseUtils.toBytes( "\nendstream" ) );
    }

    // Safe getter and setter of the stack level, a subreport uses the level of its main writer

    private int getStackLevel()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getStackLevel();
        }
        return stackLevel;
    }

    private void setStackLevel( int value )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setStackLevel( value );
            return;
        }
        stackLevel = value;
    }

    private void markStackLevel()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).markStackLevel();
        }
        else
        {
            markedStackLevel = getStackLevel();
        }
    }

    /**
     * Pop all states above the marked stack level
     */
    private void restoreToMarkedLevel( PdfBuffer buffer )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).restoreToMarkedLevel( buffer );
        }
        else
        {
            if( stackLevel > markedStackLevel )
            {
                while( stackLevel > markedStackLevel )
                {
                    popState( buffer );
                    decrementStackLevel();
                }
                limitStackMark();
            }
        }
    }

    private void incrementStackLevel()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).incrementStackLevel();
        }
        else
        {
            stackLevel++;
        }
    }

    private boolean decrementStackLevel()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).decrementStackLevel();
        }

        if( --stackLevel >= 0 )
        {

            logStackLevel( "after decrementStackLevel" );

            return true;
        }

        logStackLevel( "after decrementStackLevel" );

        return false;
    }

    private int getStackMark()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getStackMark();
        }
        return stackMark;
    }

    void updateStackMark()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).updateStackMark();
        }
        else
        {
            stackMark = stackLevel;
        }
    }

    private void limitStackMark()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).limitStackMark();
        }
        else
        {
            if( stackMark > stackLevel )
            {
                stackMark = stackLevel;
            }
        }
    }

    /**
     * Close all states from the current level down to the mark and open them again
     *
     * @param buffer the output buffer
     * @return if was closed
     */
    boolean closeStates( PdfBuffer buffer )
    {
        int mark, level;

        level = getStackLevel();
        mark = getStackMark();

        if( level > 0 && mark > 0 )
        {
            for( int i = level; i >= mark; i-- )
            {
                popState( buffer );
            }

            for( int i = level; i >= mark; i-- )
            {
                saveState( buffer );
            }

            if( level >= mark )
            {
                // current state
                graphicsState.reset();

                return true;
            }
        }
        return false;
    }

    /**
     * Pop all states
     */
    private void closeAllStates()
    {
        if( getStackLevel() == 0 )
        {
            return;
        }
        PdfBuffer buffer = getBuffer( 7 );
        while( getStackLevel() > 0 )
        {
            popState( buffer );
            decrementStackLevel();
        }
        graphicsState = null;
    }

    void logStackLevel( String string )
    {

        if( stackLevel < 0 && BaseUtils.isStatusEnabled() )
        {
            BaseUtils.logWarn( "pdf export: stack level: " + stackLevel );
        }
    }

    void setLinkAnnotations( boolean linkAnnotations )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setLinkAnnotations( linkAnnotations );
            return;
        }

        this.linkAnnotations = linkAnnotations;

    }

    /**
     * Push a new state and mark its level
     */
    void openState( PdfBuffer buffer )
    {
        saveState( buffer );
        incrementStackLevel();
        updateStackMark();

        ensureGraphicsState();
    }

    private void ensureGraphicsState()
    {
        if( graphicsState == null )
        {
            graphicsState = new GraphicsState();
        }
    }

    private void ensureSavedState()
    {
        if( savedGraphicsState == null )
        {
            savedGraphicsState = new GraphicsState();
        }
    }

    /**
     * Open the initial state if no state is marked
     */
    void ensureInitialState()
    {
        if( !( getStackMark() == 0 ) )
        {
            return;
        }
        PdfBuffer buffer = getBuffer( 7 );
        openState( buffer );
    }

    /**
     * compress a content buffer to be written into out buffer
     *
     * @param buffer        the output buffer
     * @param dataToEncrypt the content to compress
     * @param objectNumber  reference to content
     * @param generationID  the generation of the referenced object
     * @param hasKey
     * @return the written stream data
     */
    byte[] writeStringBytes( PdfBuffer buffer, PdfBuffer dataToEncrypt, int objectNumber, int generationID, boolean hasKey )
    {
        byte[] unencrypted = dataToEncrypt.getBytes();
        int len = dataToEncrypt.getLength();

        return writeEncodedBytes( buffer, unencrypted, len, objectNumber, generationID, hasKey );
    }

    /**
     * write encoded a stream to the out buffer with proper stream header, writes encoded data at the current pos.
     *
     * @param buffer       the output buffer. if null stream body is not written
     * @param unencrypted  the content
     * @param len          len that contains valid data
     * @param objectNumber reference to content
     * @param generationID the referenced object
     * @param hasKey       selects the variant of the stream header
     * @return the result stream
     */
    byte[] writeEncodedBytes( PdfBuffer buffer, byte[] unencrypted, int len, int objectNumber, int generationID, boolean hasKey )
    {
        if( isCompressStreams() )
        {
            if( buffer != null )
            {
                if( hasKey )
                {
                    buffer.write( PdfTokens.flateLengthStart );
                }
                else
                {
                    buffer.write( PdfTokens.flateLengthKey );
                }
            }
            writeDeflated( unencrypted, len );

            unencrypted = getCompressBuffer().getBytes();
            len = unencrypted.length;
            getCompressBuffer().clear();
        }
        else
        {
            if( buffer != null )
            {
                if( hasKey )
                {
                    buffer.write( PdfTokens.lengthDictStart );
                }
                else
                {
                    buffer.write( PdfTokens.lengthKey );
                }
            }
        }

        if( isEncodeStrings() )
        {
            unencrypted = encryptor.encryptObject( unencrypted, len, objectNumber, generationID );
        }

        if( buffer != null )
        {
            buffer.writeInt( unencrypted.length );
            buffer.write( PdfTokens.streamOpen );
            buffer.write( unencrypted );
            buffer.write( PdfTokens.endStreamEndAlt );
        }

        return unencrypted;
    }

    /**
     * write an encoded string to the out buffer, writes encoded data at the current pos.
     *
     * @param unencrypted  the content
     * @param buffer       the output buffer
     * @param element      the parent element, contains the object number
     * @param generationID reference to content
     */
    void writeEncodedString( byte[] unencrypted, PdfBuffer buffer, PdfObject element, int generationID )
    {
        if( subreportDepth != 0 )
        {
            BaseUtils.logError( "subreport writes encoded strings" );
        }
        else
        {
            int objectNumber = element.objectNumber;
            if( isEncodeStrings() )
            {
                byte[] encr = encryptor.encryptObject( unencrypted, unencrypted.length, objectNumber, generationID );
                buffer.write( PdfEncryption.toHexString( encr, encr.length ) );
            }
            else
            {
                writeEscapedBytes( unencrypted, buffer );
            }

        }
    }

    private void initEncryptor()
    {
        if( null != encryptor )
        {
            encryptDictionary = createObject( 32, null, false, 0 );
            encryptor.writeEncryptDictionary( encryptDictionary.buffer );
        }

    }

    /**
     * read the report properties and build the permission flags of the document
     *
     * @return the permission flags
     */
    private int readPermissions()
    {
        int perm = 0;
        if(getEngine() == null && BaseUtils.isDebugEnabled()){
            BaseUtils.logDebug((Object)"no engine: default permissions will be set");
            perm = defaultPermissions();
        }
        else{
            boolean print = true;
            boolean annot = true;
            boolean fillIn = false;
            boolean extract = true;
            boolean modContent = false;
            boolean assemble = false;

            try
            {
                ReportProperties config = getEngine().getReportProperties();
                bookmarksEnabled = config.isGroupTreeVisible();
                annot = extract = config.isClipboardEnabled();
                print = config.isPrintingEnabled();

                if( !annot || !print )
                {
                    setEncodeStrings( true );
                }
                else if (password != null)
                {
                    setEncodeStrings( true );
                }

            }
            catch( Throwable e )
            {
                BaseUtils.logError( "can not read document properties: " + e.getMessage() );
            }

            perm = buildPermissionFlags( print, annot, print, extract, modContent, false, fillIn, assemble );
        }
        return perm;
    }

    /**
     * Default permission setting.
     *
     * @return the permission flags
     */
    private int defaultPermissions()
    {
        boolean print = true;
        boolean annot = true;
        boolean extract = true;
        boolean modContent = false;

        return buildPermissionFlags(print, annot, true, extract, modContent, false, true, false);
    }

    private int buildPermissionFlags(boolean print, boolean annot , boolean printHi,
                                     boolean extract, boolean modContent, boolean modAnn,
                                     boolean fillIn, boolean assemble )
    {
        int perm;
        perm = -3904;

        if( print )
        {
            perm |= 4;
        }
        if( annot )
        {
            perm |= 16;
        }
        if( printHi )
        {
            perm |= 2048;
        }
        if( extract )
        {
            perm |= 512;
        }
        if( modContent )
        {
            perm |= 8;
        }
        if( modAnn )
        {
            perm |= 32;
        }
        if( fillIn )
        {
            perm |= 256;
        }
        if( assemble )
        {
            perm |= 1024;
        }
        return perm;
    }

    private double[] multiplyMatrix( double[] a, double[] b )
    {
        double[] res = new double[6];
        res[0] = a[0] * b[0] + a[1] * b[2];
        res[1] = a[0] * b[1] + a[1] * b[3];
        res[2] = a[2] * b[0] + a[3] * b[2];
        res[3] = a[2] * b[1] + a[3] * b[3];
        res[4] = a[4] * b[0] + a[5] * b[2] + b[4];
        res[5] = a[4] * b[1] + a[5] * b[3] + b[5];
        return res;
    }

    /**
     * write a save state operator
     *
     * @param buffer
     */
    void saveState( PdfBuffer buffer )
    {
        buffer.write( PdfTokens.saveState );
        incrementNesting();

        ensureSavedState();
        savedGraphicsState.syncToState();
    }

    /**
     * write a restore state operator
     *
     * @param buffer
     */
    void popState( PdfBuffer buffer )
    {
        buffer.write( PdfTokens.restoreState );

        decrementNesting();

        savedGraphicsState.applyState();

        logStackLevel( "after popState" );
    }

    private void decrementNesting()
    {
        if( subreportDepth == 0 )
        {
            if( nestingDepth > 0 )
            {
                nestingDepth--;
            }
        }
        else
        {
            ( (PdfExportWriter)getRootWriter() ).decrementNesting();
        }
    }

    private void incrementNesting()
    {
        if( subreportDepth == 0 )
        {
            nestingDepth++;
        }
        else
        {
            ( (PdfExportWriter)getRootWriter() ).incrementNesting();
        }
    }

    /**
     * Compute the scale to apply for dash generation
     *
     * @param thickness
     * @return the scale
     */
    private int dashScale( int thickness )
    {
        // Too thin use thickness 1
        int scale = 1;
        if( thickness > 30 )
        {
            scale = ( thickness + 10 ) / 20;
        }
        return scale;
    }

    /**
     * Write the dash pattern scaled by the thickness
     *
     * @param thickness
     * @param buffer
     */

    private void writeDashPatternFull( int thickness, PdfBuffer buffer )
    {
        int scale = dashScale( thickness );

        buffer.write( '[' );
        buffer.writeInt( 5 * scale );
        buffer.write( ' ' );
        buffer.writeInt( 5 * scale );
        buffer.write( BaseUtils.toBytes( "]0 d\n" ) );
    }

    /**
     * Write the dot pattern scaled by the thickness
     *
     * @param thickness
     * @param buffer
     */

    private void writeDashPatternThin( int thickness, PdfBuffer buffer )
    {
        int scale = dashScale( thickness );

        buffer.write( '[' );
        buffer.writeInt( 1 * scale );
        buffer.write( ' ' );
        buffer.writeInt( 1 * scale );
        buffer.write( BaseUtils.toBytes( "]0 d\n" ) );
    }

    /**
     * Write a clipping rectangle
     *
     * @param x      x position
     * @param y      y position
     * @param w      width
     * @param h      height
     * @param buffer the output stream
     */
    private void writeClipRect( int x, int y, int w, int h, PdfBuffer buffer )
    {
        y = y + currentY + getOffsetY() + topOffset;
        x += leftMargin + getOffsetX() + leftOffset;

        int y1 = toPdfY( y );

        buffer.writeTwips( x );
        buffer.write( ' ' );

        buffer.writeTwips( y1 - h );
        buffer.write( ' ' );

        buffer.writeTwips( w );
        buffer.write( ' ' );

        buffer.writeTwips( h );
        buffer.write( ' ' );

        buffer.write( BaseUtils.toBytes( "re W n\n" ) );

    }

    @Override
    boolean canRenderString( String text, FontKey key )
    {
        FontMetricsBase metrics = key.getMetrics();
        if( metrics instanceof DynamicFont )
        {
            return true;
        }
        PdfResource font = getPdfFont( metrics );
        fontHash = PdfResource.computeHash( text, "" );
        if( fontHash == font.hash && font.canDisplay( text ) )
        {
            return true;
        }
        return false;
    }

    boolean isVisiblePaint( Paint paint )
    {
        if( paint instanceof Color )
        {
            return ( (Color)paint ).getAlpha() != 0;
        }
        return true;
    }

    private void writeCoordinates( PdfBuffer buffer, int x, int y, boolean separator, byte[] suffix )
    {
        buffer.writeTwips( x );
        buffer.write( ' ' );
        buffer.writeTwips( y );
        if( separator )
        {
            buffer.write( ' ' );
        }
        if( suffix != null )
        {
            buffer.write( suffix );
        }
    }

    /**
     * Write a text with the font selection if needed
     *
     * @return true, if the text needs style flags
     */
    private boolean writeText( int x, int y, PdfBuffer buffer, int size, AffineTransform transform, int mode, boolean alternateEnd,
                               int style, String text, FontMetricsBase metrics, boolean positioned )
    {
        PdfResource font = getPdfFont( metrics );
        boolean fontChanged = selectFont( font, size, style );
        int flags = getTextFlags( fontChanged, style );
        boolean hasFlags = flags != 0;
        int resetSpacing = 0;
        boolean styled = false;
        if( fontChanged )
        {
            if( ( flags & 1 ) != 0 )
            {
                resetSpacing = 1;
            }
            if( ( flags & 2 ) != 0 )
            {
                styled = true;
            }
            if( resetSpacing != 0 )
            {
                buffer.write( PdfTokens.charSpacingReset );
                charSpacing = -1;
                buffer.write( PdfTokens.wordSpacingReset );
            }
            buffer.write( (byte[])currentFont.getExtra( 0 ) );
            buffer.write( ' ' );
            buffer.writeTwips( fontSize );
            buffer.write( PdfTokens.fontSizeOperator );
        }
        boolean textOpen = false;
        if( mode != 4 )
        {
            textOpen = writeTextRun( text, font, size, buffer, x, y, mode, toMatrix( transform ), styled, metrics );
        }
        else
        {
            if( positioned )
            {
                AffineTransform translated = translate( transform, x, toPdfY( y ) );
                if( translated != null )
                {
                    writeTransform( translated, buffer );
                }
                else
                {
                    writeTextPosition( x, y );
                }
            }
            if( !textOpen )
            {
                // hex or literal string
                if( currentFont.hexEncoded )
                {
                    buffer.write( '<' );
                }
                else
                {
                    buffer.write( '(' );
                }
                textOpen = true;
            }
            writeEncodedText( text, 0, text.length(), font, buffer );
        }
        if( textOpen )
        {
            if( alternateEnd )
            {
                buffer.write( PdfTokens.showTextEndAlt );
            }
            else
            {
                buffer.write( PdfTokens.showTextEnd );
            }
        }
        return hasFlags;
    }

    private void initSignature()
    {
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        if( certificateFactory != null )
        {
            certificateInfo = certificateFactory.getCertificateInfo( getEngine() );
            signatureSupported = SignatureSupport.isEnabled( this );
            signatureSubFilter = "adbe.pkcs7.detached";
        }
    }

    @Override
    int addSignatureForm( SignatureForm form )
    {
        if( isSignatureDisabled() )
        {
            return 0;
        }
        if( getSignatureField() != null && !getSignatureField().isWritePending() )
        {
            return 0;
        }
        writeSignatureField( form );
        form.markWritten();
        return form.y + form.height;
    }

    /**
     * Replace one of the current objects
     *
     * @param type   the type of the object
     * @param object the new object
     * @return the previous object
     */
    PdfObject replaceObject( int type, PdfObject object ) throws IllegalArgumentException
    {
        PdfObject previous;
        switch( type )
        {
            case 5:
                previous = contentStream;
                contentStream = object;
                break;
            case 6:
                previous = currentStream;
                currentStream = object;
                break;
            case 7:
                previous = contentsObject;
                contentsObject = object;
                break;
            case 8:
                previous = fillState;
                fillState = object;
                break;
            case 9:
                previous = colorSpaceStream;
                colorSpaceStream = object;
                break;
            default:
                throw new IllegalArgumentException( "type " + type + " can not been replaced" );
        }
        return previous;
    }

    int replacePageHeight( int pageHeight )
    {
        int previous = this.pageHeight;
        this.pageHeight = pageHeight;
        return previous;
    }

    int replaceCurrentY( int y )
    {
        int previous = this.currentY;
        this.currentY = y;
        return previous;
    }

    void setSignatureField( PdfSignatureField signatureField )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setSignatureField( signatureField );
            return;
        }
        this.signatureField = signatureField;
    }

    PdfSignatureField getSignatureField()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getSignatureField();
        }
        return signatureField;
    }

    private void setSignatureDisabled( boolean signatureDisabled )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setSignatureDisabled( signatureDisabled );
            return;
        }
        this.signatureDisabled = signatureDisabled;
    }

    private boolean isSignatureDisabled()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).isSignatureDisabled();
        }
        return signatureDisabled;
    }

    static boolean isInitialized()
    {
        return initialized;
    }

    void setOffsetX( int offsetX )
    {
        this.offsetX = offsetX;
    }

    int getOffsetX()
    {
        return offsetX;
    }

    void setOffsetY( int offsetY )
    {
        this.offsetY = offsetY;
    }

    int getOffsetY()
    {
        return offsetY;
    }

    SoftInternTable getImageCache()
    {
        return imageCache;
    }

    Hashtable getBookmarkTable()
    {
        return bookmarkTable;
    }
}
