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

public class PdfExportWriter extends DocumentWriter {

    static class RendererPDFSavePoint extends Report.RendererSavePoint {
        PageTotal run;
        PdfResource font;
        int fontSize;
        FontMetrics fontMetrics;
        int savedTextRiseRef; // renderMode saved as reference
        int fillColor;
        int savedResourceCount; // strokeColor
        int lastGraphicsIndex;
        int lastFillColor;
        int lastStrokeColor;
        int contentSize;
        int footerSize;
        int headerSize;
        int colorSpaceCount;
        int savedShadingLength; // annot_size
        int elementCount2;
        GraphicsState graphicsState;
        int annotCount;
        int linkCount; // pattern count
        int savedPosition; // stackLevel
        GraphicsState parentGraphicsState;
    }

    private class GraphicsState implements Serializable {
        private BasicStroke stroke;
        private Paint fillPaint;
        private Paint strokePaint;
        private int fillAlpha = 255;
        private int strokeAlpha = 255;
        private Composite composite = AlphaComposite.SrcOver;
        private SimpleGraphicsState simpleState = new SimpleGraphicsState();

        /**
         * Copies the currently active colors and styles into the simple state
         */
        private void syncToState() {
            // These values are read from the enclosing writer's current fields.
            simpleState.strokeColor = strokeColor;
            simpleState.fillColor = fillColor;
            simpleState.borderStyle = lastBorderStyle;
            simpleState.charSpacing = charSpacing;
        }

        private void applyState() {
            simpleState.applyState();
        }

        /**
         * Both alphas go back to 255 and the composite back to SrcOver.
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
    private int lastGraphicsIndex = -1;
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
    private int lastBorderStyle = -1;
    private int lastFontSizeIndex = -1;
    private int charSpacing = -1;
    private int lastLineWidth = -1;
    private int lineCount;

    private float[] colorComponents = new float[3];
    private float[] colorComponents2 = new float[3];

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
    private int horizontalScale;
    private int lastY;
    private int textRenderMode = 0;
    private int savedRenderMode = 0;
    private int[] clipX = new int[4];
    private int[] clipY = new int[4];
    private int[] borderCoords = new int[4];
    private PageTotal currentRun = null;
    private PageTotal savedFontObjectBackup = null;
    private boolean dirty = false;
    private int pageStartCount;
    private FormResourceSection savedPage;
    private int pageObjectCount;
    private final PdfBuffer compressBuffer = new PdfBuffer();
    private PdfBuffer annotBuffer = new PdfBuffer();
    private int[] clipBounds = new int[4];
    private boolean clipping = false;
    private String defaultFontName;
    private String defaultFontStyle;

    private PdfEncryption encryptor;
    private boolean linkAnnotations;
    private int fontDepth = 0;
    private int nestingDepth;

    PdfExportWriter(Engine engine) {
        super();
        setEngine(engine);

        objectList = new ObjectList();
        // The catalog, pages and group objects are created first, before any page objects.
        catalogObject2 = createObject(0, null, false, 0);

        pagesNode = createObject(1, catalogObject2, false, 0);
        groupNode = createObject(2, null, isCompressStreams(), 1);
        groupNode.setExtra(0, Integer.valueOf(0));
        fontCache = new HashMap<>();
        annotations = new ObjectList();
        initDefaults();
        resetGroupOffset();
        fontMap = new HashMap<>();
    }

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
        // This value is always true here, so every page written by this method is marked complete
        // in extra 3.
        boolean written = true;

        PdfBuffer out = pageObject.buffer;

        out.write(PdfConstants.pageStart);
        out.writeInt(pagesObject.objNum);
        out.write(PdfConstants.refEnd);

        // Only for a page is a transparency group in DeviceRGB added to the dictionary.
        if (isPage) {
            out.write(BaseUtils.toBytes(" /Group <</S /Transparency /CS /DeviceRGB >>"));
        }

        out.write(PdfConstants.resourcesKey);
        out.writeInt(resourcesObject.objNum);
        out.write(PdfConstants.refEnd);

        out.write(PdfConstants.contentsKey);

        // With extra content, Contents becomes an array. The main stream is listed only if it has
        // elements, and the extra stream always follows it.
        if (extraContent != null) {
            out.write('[');

            if (contentStream.elements != null && contentStream.elements.size() > 0) {
                out.writeInt(contentStream.objNum);
                out.write(PdfConstants.refEnd);
            }

            contentStream.finish();
        }
        else {
            // The stream is finished before the check. An unnumbered stream is copied inline into
            // the page dictionary instead of being referenced.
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

        if (annotsObject != null) {
            out.write(PdfConstants.annotsKey);
            out.writeInt(annotsObject.objNum);
            out.write(PdfConstants.refEnd);
        }

        out.write(PdfConstants.dictEndObj);
        pageObject.written = true;

        writeResourceDict(resourcesObject, contentsObject, fillState, colorSpaceStream, patternObject, colorSpaceObject, annotStream);
        pageObject.written = true;
        pageObject.setExtra(3, Boolean.valueOf(written));
    }

    @Override
    void flushPage(boolean endRun) throws ReportException {
        if (currentElement3 != null) {
            currentElement3.flush();
        }

        // A child instance only writes its body at the current vertical position. Page objects,
        // signatures and resources are handled by the top-level writer.
        if (instanceId != 0) {
            writeBody(new PdfBuffer(), currentY);
            return;
        }

        // handle the signature if a certificate is set
        if (certificateInfo != null) {
            if (!clipped) {
                // Without clipping, the signature field is written only while no page has been
                // flushed yet, so only the first page gets it.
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
        if (currentRun != null) {
            currentRun.page = pageObject;
            currentRun = null;

            // When a run is pending, extra 1 is replaced by a second content stream. Deferred
            // rendering in finishRun then writes into it instead of the main content stream.
            p = createObject(5, pageObject, true, 1);
            pageObject.setExtra(1, p);
        }

        if (contentListener != null) {
            contentStream.prependChildren(contentListener);
            contentListener.reset();
        }

        // Both objects are prepended to the content stream, so the order of these two calls
        // decides their order in it.
        if (catalogObject != null) {
            contentStream.prependChildren(catalogObject);
            catalogObject.reset();
        }

        writePageObject(pageObject, pagesNode, currentStream, contentStream, annotsObject, contentsObject, fillState, colorSpaceStream, p, annotStream, patternObject, colorSpaceObject, linkAnnotations);
        // The content buffer is released after writing. Only the object number is kept, taken as
        // the last number handed out.
        writeBody(contentStream.buffer, 0);
        contentStream.buffer = null;
        contentStream.dataIndex = nextObjectNumber() - 1;

        contentStream.extra = null;
        contentStream.elements = null;
        infoLength++;

        dirty = true;
        savedPage = pageObject;
        // finishRun trims the pending elements back to this count.
        pageObjectCount = getPendingElements() == null ? 0 : getPendingElements().size();

        annotStream = null;
    }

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

            int permissions = readPermissions();
            // The encryptor is created only when needsPromptRerun is true; otherwise it stays
            // null.
            if (needsPromptRerun()) {
                encryptor = PdfEncryption.create(1, defaultFontName, defaultFontStyle, permissions, getDocumentFonts());
            }

            try {
                Properties userProperties = getEngine().getUserProperties();
                if (userProperties != null) {
                    // Values other than bookmarks and pages are kept but not logged. If reading
                    // fails, an empty value is used.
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
                currentText = "";
            }
            loadCertificate();
        }
        else {
            // A child takes its encryptor and prompt setting from the parent instead of reading
            // them again.
            PdfExportWriter parent = (PdfExportWriter) getParent();
            encryptor = parent.encryptor;
            setFinished(parent.needsPromptRerun());
        }

        setPrepared(true);
    }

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

    @Override
    void onPageBegin() {
        if (instanceId != 0) {
            return;
        }

        dirty = false;
        // This is taken before the page objects are created, so prepareObjects can shrink the
        // object list back to this size.
        pageStartCount = objectList.size();

        resetPageState2();

        pageObject = createObject(3, pagesNode, false, 4);
        pagesNode.addElement(pageObject);

        currentStream = createObject(6, pageObject, false, 0);
        contentStream = createObject(5, pageObject, true, 1);
        catalogObject = createObjectFrom(5, pageObject, true, 1);
        contentListener = createObjectFrom(5, pageObject, true, 1);
        annotsObject = createObject(10, pageObject, false, 0);
        contentsObject = createObject(7, currentStream, false, 0);
        fillState = createObject(8, currentStream, true, 0);
        colorSpaceStream = createObject(9, currentStream, true, 0);

        //populate the page data
        pageObject.setExtra(0, Integer.valueOf(infoLength));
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

    @Override
    protected void finishRun() {

        if (instanceId != 0) {
            return;
        }

        if (finished2) {
            return;
        }

        // This guard makes the document be written at most once. It is set even when writing
        // fails.
        try {
            //if any of these values are missing the pages need to be completed first
            int status = checkRequiredObjects();

            if (status == 0) {
                status = prepareObjects();
            }

            if (status != 0) {
                throw new ReportException("PDF Export error " + status, 0);
            }

            ObjectList pendingElements = getPendingElements();
            if (pendingElements != null) {
                setCacheFlag(true);
                int oldPageNumber = -1;
                // This difference is passed unchanged to every deferred render call.
                int keepPages = widthValue - heightValue;
                // Entries added after the last flushed page are cut off here, because flushPage
                // stored the pending-element count in pageObjectCount.
                pendingElements.setSize(pageObjectCount);
                contentStream = null;

                for (int i = 0; i < pendingElements.size(); i++) {
                    PageTotal csk = (PageTotal) pendingElements.elementAt(i);
                    if (csk.content != null) {
                        // Consecutive entries with the same page number write into one content
                        // stream. A change of page first finishes the previous page's stream, then
                        // loads the stream and annotations stored in that page's extras.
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
                        // State is reset before and after each render, so fonts, colors and render
                        // mode never carry over from one entry to the next.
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

            writeNamedDestination(catalogObject2, pagesNode, groupNode, acroForm, currentText);

            // Integer division drops the remainder, so 11906 / 20 gives 595.
            writeArray(pagesNode, pageWidth / 20, pageHeight / 20);

            writeCatalog();
            writeAcroForm();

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

            writeInfoDictionary();

            PdfBuffer documentId = null;

            // The document ID array exists only when an encryptor was set up; otherwise null is
            // passed.
            if (needsPromptRerun()) {
                initEncryptor();
                documentId = encryptor.getDocumentIdArray();
            }

            writeDocument(objectList, buffer, this, bookmarkStream, documentId);

            finishDocument();

        } catch (Throwable t) {
            // Only the first error is kept; errors from later steps do not overwrite it.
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

    private int prepareObjects() throws ReportException {
        if (pageObject != null) {
            Object o1;

            // Extra 3 is FALSE from onPageBegin until writePageObject sets it to TRUE. A null or
            // TRUE value means the last page is complete.
            if ((o1 = pageObject.getExtra(3)) == null || ((Boolean) o1).booleanValue()) {
                //fine, we can continue with finishing the document
                return 0;
            }

            else if (!dirty && savedPage != null) {
                //remove the last page to be reloaded
                objectList.setSize(pageStartCount);
                pageObject = savedPage;
                objectCount = pageStartCount;
                pagesNode.removeLastElement(1);
                return 0;
            }
        }

        resetPageState2();

        int flags = 0;
        //create the missing objects

        if (pageObject == null) {
            flags += 0x10;

            pageObject = createObject(3, pagesNode, false, 4);
            pagesNode.addElement(pageObject);
            // A new page object gets new resource objects, so these three are cleared to be
            // recreated below under currentStream.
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

        // The page is flushed even when objects had to be created; the flags are still returned
        // afterwards.
        flushPage(false);

        return flags;
    }

    private void resetPageState2() {
        // -1 and null mean "nothing selected", so the next font or color request always writes its
        // operator.
        currentFont2 = null;
        fontSize = -1;
        fontMetrics = null;
        textRenderMode = -1;
        resetColorState();
    }

    void resetColorState() {
        fillColor = -1;
        strokeColor = -1;
        lastBorderStyle = -1;
        charSpacing = -1;
        lastGraphicsIndex = -1;
        lastSavedIndex = -1;
    }

    private void captureCounts() {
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
        // These two fields receive the border style and character spacing here, not a font size
        // index or line width.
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
        pageObjectCount = getPendingElements() != null ? getPendingElements().size() : 0;
    }

    private void saveState(RendererPDFSavePoint point) {
        flushCurrentElement();

        if (point == null) {
            throw new RuntimeException("saveState: save_point=null");
        }

        // contentStream, catalogObject, colorSpaceStream and annotsObject must not be null here.
        // Only contentListener, annotStream and patternObject may be absent.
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
        point.savedPosition = getStackLevel();
        point.parentGraphicsState = savedGraphicsState;
    }

    private void flushCurrentElement() {
        if (currentElement3 == null) {
            return;
        }
        // The element is cleared after flushing, so a later call cannot flush it twice.
        currentElement3.flush();
        currentElement3 = null;
    }

    private void setFillColor(int color) {
        // Components are stored in reverse order, blue at index 0 and red at index 2. For example,
        // red 255, green 128, blue 0 gives {0.0, 0.502, 1.0}.
        colorComponents[2] = ColorUtil.getRed(color) / 255.0f;
        colorComponents[1] = ColorUtil.getGreen(color) / 255.0f;
        colorComponents[0] = ColorUtil.getBlue(color) / 255.0f;
    }

    private void setFontSize(int aColor) {
        // This fills colorComponents2 with the same reverse layout as setFillColor.
        colorComponents2[2] = ColorUtil.getRed(aColor) / 255.0f;
        colorComponents2[1] = ColorUtil.getGreen(aColor) / 255.0f;
        colorComponents2[0] = ColorUtil.getBlue(aColor) / 255.0f;
    }

    private boolean setFont(PdfResource newFont, int newSize, int style) {
        bool:
        {
            if (newFont != null) {
                // A new font is selected unless the same font object with the same size is
                // requested again. A change of style, or a style the font only emulates, also
                // forces a new selection. newFont must not be null in this branch, and style is
                // used as an index into emulatedStyles.
                if ((newFont == currentFont2) && (fontSize == newSize)) {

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
                // A null font is only logged. It still replaces the current font and the method
                // returns true.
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
        // A value of -1 means no hash has been computed. It is only computed once a family and
        // style match fails to display the text.
        long hash = -1;

        if (fontname == null) {
            fontname = "";
        }

        if (matchSpecial != null) {

            if (matchSpecial.matches(aFontName, wantedSId)) {

                // Type 4 fonts, and empty text, match regardless of the characters. A null text
                // counts as empty.
                if (matchSpecial.type == 4 || fontname.length() == 0 || matchSpecial.canDisplay(fontname)) {
                    return matchSpecial;
                }

                hash = PdfResource.computeHash(fontname, aFontName);

                if (hash == matchSpecial.fontHash && matchSpecial.supportsText(fontname)) {
                    return matchSpecial;
                }
            }
        }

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

                    // As a last resort, a font that is not type 1 or 3, not embedded, has a plain
                    // style and can emulate the wanted style is taken.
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

        if (hash == -1 && FontPool.embeddedFontsEnabled) {
            hash = PdfResource.computeHash(fontname, aFontName);
        }

        // The hash is left in a field as a side effect; getFont reads it when it creates a new
        // font.
        this.fontHash = hash;
        return null;
    }

    /**
     * Get font. If a matching font is found, it is used, otherwise a new one is created
     */
    PdfResource getFont(String fontFamily, int style, String actualFamily, PdfResource matchSpecial) {
        // Only the two low style bits are kept. For example, a style of 6 becomes 2.
        int wantedSId = style & 3; //limit the style to ITALIC, BOLD
        PdfResource useFont;

        useFont = findFont(actualFamily, fontFamily, wantedSId, matchSpecial);

        if (useFont == null) {
            // add the new font
            useFont = (PdfResource) createObject(16, null, false, 1);

            if (FontPool.embeddedFontsEnabled && fontHash == -1) {
                fontHash = PdfResource.computeHash(actualFamily, fontFamily);
            }

            useFont.init(fontFamily, wantedSId, fontHash);
            registerFont(useFont);
        }

        //make the font available for the fonts resource definition
        if (fillState.elements == null) {
            fillState.elements = new ObjectList();
        }

        // A font appears only once in the page's font resources, however often it is requested.
        if (fillState.elements.indexOf(useFont) == -1) {
            fillState.elements.addElement(useFont);
        }

        return useFont;
    }

    /**
     * Create the font reference name for a font object
     */
    private void registerFont(PdfResource remember) {
        if (remember == null) {
            BaseUtils.logError("err 13: f==null");
            return;
        }

        // One buffer is reused for all calls and reset before each name is written.
        if (fontDefBuffer == null) {
            fontDefBuffer = new PdfBuffer();
        }
        else {
            fontDefBuffer.reset();
        }

        fontDefBuffer.write(PdfConstants.fontPrefix);
        // The reference name ends with the current size of the font list. For example, with three
        // fonts it is the prefix followed by 3.
        fontDefBuffer.writeInt(annotations.size());

        remember.setExtra(0, fontDefBuffer.toByteArray());
    }

    /**
     * The corners are written in order: upper left, upper right, lower right, lower left. There is
     * one move to the first corner and a line to each of the others.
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
}
