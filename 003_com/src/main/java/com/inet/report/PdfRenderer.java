package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.config.font.FontUtil;
import com.inet.report.config.font.UnicodeBlockSet;
import com.inet.report.layout.FontCache;
import com.inet.report.renderer.MissingFontTracker;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.pdfa.OutputIntentWriter;
import com.inet.report.renderer.pdfa.XmpMetadataWriter;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Paint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class PdfRenderer extends ExportRenderer {

    static final long serialVersionUID = 43824399234799L;

    private PdfImageWriter bookmarkRoot;

    /** The thickness of the underline lines per font in relation to the font size. */
    final float FACTOR_UNDERLINE_THICKNESS_PLAIN = 12.525581f;

    /**
     * The thickness of the strikethrough lines per font in relation to the font
     * size.
     */
    private static final float FACTOR_STRIKETHROUGH_THICKNESS = 20.078432f;

    private BinaryWriter placeholderBuffer = null;

    /** Use output stream for temporary content instead of bytes */
    private static final boolean useOutStream = false;

    /**
     * placeholderBuffer is still null when this runs, so contentBuffer starts null; onPageStart
     * checks for that.
     */
    private BinaryWriter contentBuffer = placeholderBuffer;

    private boolean replaceMissingChars;

    static private boolean legacyEnabled = true;

    private boolean saveStateEnabled = true;

    private boolean exportGroupTree = true;

    private boolean encrypted;

    private String navType;

    private static final String PDFA_PROPERTY_NAME = "pdfa";

    private boolean pdfAMode;

    private byte[] documentId;

    private String signatureSubfilter;

    private String signatureName;

    private CertificateInfo certificateInfo;

    private boolean signed;

    private boolean signatureProcessed;

    private PdfResettableObject signField;

    private transient PdfStream auxObjects;

    private transient PdfStream overlayObjects;

    private int overlayCount;

    private int auxCount;

    private int savedLineWidth = -1;

    private int savedLineJoin = -1;

    private boolean inSignature;

    private transient LayoutHelper textFlow;

    private boolean drawingShapes;

    private ArrayList shapes = null;

    private String labelPrefix = "";

    private String listPrefix = "";

    private BinaryWriter pendingClip = null;

    private int fillColor = -1;

    private int strokeColor = -1;

    private GraphicsState graphicsState;

    private GraphicsState drawState;

    private boolean active = true;

    private PdfGraphics colorSpace;

    private int stackLevel;

    private int savedStackLevel;

    private int markedStackLevel;

    static final boolean USE_DEVICE_CLIP_AS_DEFAULT = true;

    private ObjectList pdfObjects;

    /**
     * Number of objects in the PDF file
     */
    private int objectCount;

    private boolean finished;

    private PdfStream infoObject;

    private BinaryWriter trailerBuffer;

    private int objectCounter;

    private PdfStream signatureRoot;

    private PdfStream groupRoot;

    private PdfStream currentGroupNode;

    private PdfStream signatureFields;

    private transient PdfStream resourceStream;

    private int pageHeight;

    private int paperWidthTwips;

    private PdfStream annotsRef;

    private PdfStream contentStream;

    private PdfStream extGStateRef;

    private PdfStream savedContentStream;

    private PdfStream savedCurrentStream;

    private PdfStream contentObject;

    private PdfStream currentObject;

    private PdfStream annotationList;

    private PdfStream currentStream;

    private PdfStream graphicsStateObject;

    private PdfStream shadingStream;

    private PdfStream patternStream;

    private ContentBlock coord;

    private int contentCount;

    private transient boolean sectionStarted;

    private transient BinaryWriter pendingBuffer;

    private BinaryWriter scratchBuffer = new BinaryWriter();

    private ObjectList fontList;

    private HashMap fontMap;

    private transient FontCache layout;

    private transient Hashtable fontTable;

    private transient PdfFont currentFont;

    /** saved Pdf font last used in a content block */
    private transient PdfFont savedFont;

    /**
     * font size
     */
    private transient int currentFontSize = 0;

    /** saved font size last used in a content block */
    private transient int savedFontSize;

    private transient FontMetrics currentFontMetrics;

    /** saved font metrics last used in a content block */
    private transient FontMetrics savedFontMetrics;

    private long fontId;

    private HashMap<Image, PdfStream> imageCache;

    private int imageCount;

    private ObjectList imageObjects;

    private HashMap<String, Image> imageNames;

    private ObjectList patterns;

    private int fillCache = -1;
    private int savedFillCache = -1;

    private int fillAlpha = -1;

    private int savedFillAlpha = -1;

    private int savedBaseline;

    private float[] fillColorRgb = new float[3];

    private float[] fillRgb = new float[3];

    private IntObjectMap strokeAlphaMap;

    private IntObjectMap fillAlphaMap;

    private ContentBlock backgroundPath;

    private int dictCount;

    private int annotCount;

    private int linkCount;

    private int extCount;

    private boolean pendingFill;

    private ContentBlock pendingBlock;

    /**
     * saves the current PDF state
     */
    private PdfGraphicsState savedState;

    private boolean pageFlag;

    private static final int UNDERLINE_VSHIFT = 30;

    private int frameLeft, frameRight, frameTop, frameBottom;

    private int offsetX;

    private int offsetY;

    private int lastX;

    private int lastY;

    private int fontIndex = 0;

    private int savedFontIndex = 0;

    private int[] pointsX = new int[4];

    private int[] pointsY = new int[4];

    private int[] arrowPoints = new int[4];

    private ElementState renderContext = null;

    private ElementState savedElement = null;

    private boolean pageClosed = false;

    private int pageStartCount;

    private PdfStream savedPageObject;

    private int pendingCount;

    private final BinaryWriter compressBuffer = new BinaryWriter();

    private BinaryWriter clipBuffer = new BinaryWriter();

    private int[] pendingRect = new int[4];

    private boolean hasPendingRect = false;

    /**
     * The password to open and work with the PDF.
     */
    private String userPassword;

    /**
     * The owner password is needed to change the permissions of the document.
     */
    private String ownerPassword;

    private PdfEncryption encryptor;

    private boolean contentFlag;

    private int idCounter = 0;

    private int groupDepth;

    static class PdfGraphicsState extends RenderMark {

        /**
         * @see java.io.Serializable
         */
        private static final long serialVersionUID = 2807233971103526439L;

        ElementState elementRef;

        /** font for text drawing */
        PdfFont drawState;

        int drawFlags;

        FontMetrics fontMetrics;

        int baseY;

        int fillColor;

        int fillIndex;

        int alpha;

        int alphaFill;

        int savedScale;

        int alphaStroke;

        int boxHeight;

        int cornerRadius;

        int cornerX;

        int cornerY;

        int arcAngle;

        /** The object graphics state */
        GraphicsState graphicsState;

        int cornerRadius2;

        int borderWidth;

        int dashIndex;

        /** drawing state */
        GraphicsState fillState;

    }

    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        private BasicStroke stroke;

        private Paint paint;

        private Paint backgroundPaint;

        private int paintAlpha = 255;

        private int backgroundAlpha = 255;

        private Composite composite = AlphaComposite.SrcOver;

        private ColorState savedColors = new ColorState();

        /** Remembers the current color state of the renderer. */
        private void saveColors() {
            // Only one level is kept; a second save overwrites the first.
            savedColors.strokeColor = PdfRenderer.this.strokeColor;
            savedColors.fillColor = PdfRenderer.this.fillColor;
            savedColors.fillCache = PdfRenderer.this.fillCache;
            savedColors.fillAlpha = PdfRenderer.this.fillAlpha;
        }

        private void restoreColors() {
            savedColors.restore();
        }

        /**
         * Defaults are no stroke, no paints, alpha 255 (opaque) and source-over compositing.
         */
        private void reset() {
            setStroke(null);
            backgroundPaint = null;
            backgroundAlpha = 255;
            paint = null;
            paintAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }
    }

    class ColorState {

        private int strokeColor = -1;

        private int fillColor = -1;

        private int fillCache;

        /**
         * The first restore uses 20 here; after clear it is -1 like the others.
         */
        private int fillAlpha = 20;

        /** Writes the remembered values back to the renderer and clears them. */
        private void restore() {
            // Values are written back and then cleared, so a second restore without a new save
            // sets all four to -1.
            PdfRenderer.this.strokeColor = strokeColor;
            PdfRenderer.this.fillColor = fillColor;
            PdfRenderer.this.fillCache = fillCache;
            PdfRenderer.this.fillAlpha = fillAlpha;
            clear();
        }

        private void clear() {
            strokeColor = -1;
            fillColor = -1;
            fillCache = -1;
            fillAlpha = -1;
        }
    }

    private boolean layoutEnabled = true;

    private transient MissingFontTracker renderer;

    /**
     * Creates the PDF Renderer with the given Engine.
     * 
     * @param engine Report engine
     */
    public PdfRenderer(Engine engine) {
        setEngine(engine);

        pdfObjects = new ObjectList();
        imageCache = new HashMap<>();
        imageNames = new HashMap<>();
        fontList = new ObjectList();
        setSaveStateEnabled(EngineUtils.isSaveStateDefault());
        fontMap = new HashMap<>();
    }

    /**
     * Creates the PDF Renderer with the given renderer
     * 
     * @param parent the renderer
     */
    private PdfRenderer(ReportRenderer parent) {
        // The shared collections stay unset here; createSubRenderer assigns the parent's.
        super(parent);
    }

    /**
     * write Resources for one page
     */
    static void writeResources(PdfStream resources, PdfStream pages, PdfStream resourceDict, PdfStream stream, PdfStream annots, PdfStream extGState, PdfStream current, PdfStream objects, PdfStream shadings, PdfStream patterns, PdfStream groups, PdfStream signatures,
            boolean transparent) {
        BinaryWriter out = resources.buffer;
        out.write(PdfConstants.PAGE_DICT_START);
        out.writeInt(pages.objectNumber);
        out.write(PdfConstants.REF_END);

        if (transparent) {
            out.write(BaseUtils.getBytes(" /Group <</S /Transparency /CS /DeviceRGB >>"));
        }

        out.write(PdfConstants.RESOURCES_KEY);
        out.writeInt(resourceDict.objectNumber);
        out.write(PdfConstants.REF_END);
        out.write(PdfConstants.CONTENTS_KEY);
        // With shadings present, /Contents becomes an array: stream is listed only if it has
        // children, and shadings always follows.
        if (shadings != null) {
            out.write('[');
        }
        if (shadings != null && stream.children != null && stream.children.size() > 0) {
            out.writeInt(stream.objectNumber);
            out.write(PdfConstants.REF_END);
        }
        stream.finish();
        // Without shadings the finished stream is either copied inline or referenced by number.
        if (shadings == null) {
            if (stream.isDirectObject()) {
                stream.buffer.writeTo(out);
            } else {
                out.writeInt(stream.objectNumber);
                out.write(PdfConstants.REF_END);
            }
        }
        if (shadings != null) {
            out.write(' ');
            out.writeInt(shadings.objectNumber);
            out.write(PdfConstants.REF_END);
            out.write(']');
            out.write(' ');
        }
        if (annots != null) {
            out.write(PdfConstants.ANNOTS_KEY);
            out.writeInt(annots.objectNumber);
            out.write(PdfConstants.REF_END);
        }

        out.write(PdfConstants.DICT_END_ENDOBJ);
        resources.closed = true;

        closeResources(resourceDict, extGState, current, objects, groups, signatures, patterns);

        resources.closed = true;
        // Slot 3 is the closed flag that onPageStart sets to false; rebuildPage reads it to skip a
        // page that is already written.
        resources.setUserData(3, true);
    }

    /**
     * @see ReportRenderer
     */
    @Override
    protected void writePage(boolean pageTruncated) throws ReportException {
        if (coord != null) {
            coord.closeContent();
        }
        // A sub-renderer writes its buffered data at its current Y; only the main renderer builds
        // a full page.
        if (id != 0) {
            writePageData(new BinaryWriter(), currentY);
        } else {
            if (certificateInfo != null) {
                if (!signed) {
                    // An unsigned document gets its signature field on the first page only.
                    if (objectCounter == 0) {
                        writeSignatureField(null);
                    }
                } else {
                    if (!hasSignatureField()) {
                        PdfResettableObject sig = getSignatureField();
                        if (sig != null && !sig.isReset()) {
                            setSignatureProcessed(true);
                            setSignatureField(null);
                        }
                    }
                }
            }
            PdfStream form = null;
            if (renderContext != null) {
                renderContext.pendingData = annotsRef;
                renderContext = null;
                // With a pending render context, user data slot 1 of the page moves to this new
                // object, so the deferred writes in onReportFinish, which read slot 1, land here
                // instead of in the page's main content.
                form = createObject(5, annotsRef, true, 1);
                annotsRef.setUserData(1, form);
            }
            if (auxObjects != null) {
                contentObject.prependChildren(auxObjects);
                auxObjects.reset();
            }
            if (overlayObjects != null) {
                contentObject.prependChildren(overlayObjects);
                overlayObjects.reset();
            }

            // The arguments reach writeResources by position: annotsRef is the page dictionary,
            // contentObject its content stream, and form, when set, is the shadings argument that
            // turns /Contents into an array.
            writeResources(annotsRef, groupRoot, contentStream, contentObject, annotationList, extGStateRef, currentObject, currentStream, form, graphicsStateObject, shadingStream, patternStream, contentFlag);
            writePageData(contentObject.buffer, 0);
            // The content has been handed to writePageData, so the buffers are dropped;
            // cachedIndex holds the zero-based page index.
            contentObject.buffer = null;
            contentObject.cachedIndex = getPageCount() - 1;
            contentObject.userData = null;
            contentObject.children = null;
            // objectCounter counts written pages; onPageStart stores it as the next page's number.
            objectCounter++;
            pageClosed = true;
            // Kept for rebuildPage to fall back to when a later page is left open.
            savedPageObject = annotsRef;
            // Deferred entries up to this count belong to written pages; onReportFinish cuts the
            // list back to this size, dropping entries recorded for a page that was never written.
            pendingCount = getDeferredErrors() == null ? 0 : getDeferredErrors().size();
            graphicsStateObject = null;
        }
    }

    /**
     * @see com.inet.report.ReportRenderer
     */
    @Override
    protected void onRenderStart() {
        textFlow = LayoutHelper.create(this, new LayoutVisitorBase(false, true));
        if (id == 0) {
            pageHeight = getReportProperties().getPaperHeight();
            paperWidthTwips = getReportProperties().getPaperWidth();
            renderer = new MissingFontTracker();
            setOffsetX(getReportProperties().getMarginLeft());
            setOffsetY(getReportProperties().getMarginTop());
            layout = new FontCache();
            fontTable = new Hashtable();

            loadCertificate();
            checkPdfA();

            int permissions = computePermissions();
            // The document ID exists before the encryptor is created, which receives it.
            if (isPdfAMode() || isEncrypted()) {
                computeDocumentId();
            }
            if (isEncrypted()) {
                encryptor = PdfEncryption.create(1, userPassword, ownerPassword, permissions, getReportId(), getDocumentId());
            }

            try {
                Properties props = getEngine().getUserProperties();
                // Without user properties navType stays null rather than "".
                if (props != null) {
                    // the option "navview" selects the navigation view of the PDF
                    navType = props.getProperty("navview", "");
                    if ("bookmarks".equals(navType) || "pages".equals(navType)) {
                        BaseUtils.info("PDF Export navigation type: " + navType);
                    }
                } else if (BaseUtils.isDebug()) {
                    BaseUtils.debug("pdf export: user properties not defined");
                }
            } catch (Throwable t) {
                BaseUtils.error("can't read pdf property grouping");
                // Any failure while reading the property falls back to an empty navigation type.
                navType = "";
            }

            createBaseObjects();

            // Only the exact string "true" enables replacement; the default is false.
            replaceMissingChars = "true".equals(EngineUtils.configuration.get("pdf.replacemissingchar", "false"));
        } else {
            // A sub-renderer uses the parent's encryptor and missing-font tracker, so its output
            // uses the same key and its missing fonts are logged with the rest.
            PdfRenderer parent = (PdfRenderer)getParentRenderer();
            encryptor = parent.encryptor;
            renderer = parent.renderer;
            setEncrypted(parent.isEncrypted());
        }
        setPaginationTriggered(true);
    }

    @Override
    protected ReportRenderer createSubRenderer() {
        // Lists and maps are shared by reference, so objects, images and fonts from the
        // sub-renderer end up in the same document. objectCount is an int and is only copied.
        PdfRenderer subRenderer = new PdfRenderer(this);
        subRenderer.pdfObjects = pdfObjects;
        subRenderer.imageCache = imageCache;
        subRenderer.fontList = fontList;
        subRenderer.imageObjects = imageObjects;

        subRenderer.fontMap = fontMap;
        subRenderer.groupRoot = groupRoot;
        subRenderer.signatureRoot = signatureRoot;
        subRenderer.currentGroupNode = currentGroupNode;
        subRenderer.saveStateEnabled = saveStateEnabled;
        subRenderer.objectCount = objectCount;
        subRenderer.currentFont = currentFont;
        subRenderer.renderContext = renderContext;

        return subRenderer;
    }

    /**
     * @see ReportRenderer
     */
    @Override
    protected void onPageStart() {
        if (id != 0) {
            return;
        }
        if (contentBuffer != null) {
            contentBuffer.reset();
        }
        pageClosed = false;
        // Object count at page start; rebuildPage truncates the object list back to it when an
        // unfinished page is discarded.
        pageStartCount = pdfObjects.size();
        resetTextState();

        annotsRef = createObject(3, groupRoot, false, 4);
        groupRoot.addElement(annotsRef);
        contentStream = createObject(6, annotsRef, false, 0);
        contentObject = createObject(5, annotsRef, true, 1);
        overlayObjects = createDetachedObject(5, annotsRef, true, 1);
        auxObjects = createDetachedObject(5, annotsRef, true, 1);
        annotationList = createObject(10, annotsRef, false, 0);
        extGStateRef = createObject(7, contentStream, false, 0);
        currentObject = createObject(8, contentStream, true, 0);
        currentStream = createObject(9, contentStream, true, 0);

        // user data of the page: page number, content object, annotations and closed flag
        annotsRef.setUserData(0, Integer.valueOf(objectCounter));
        annotsRef.setUserData(1, contentObject);
        annotsRef.setUserData(2, annotationList);
        annotsRef.setUserData(3, Boolean.FALSE);

        // Cleared so the first line width, fill and alpha of the new page do not match values from
        // the previous page.
        savedLineWidth = -1;
        savedFillCache = -1;
        savedFillAlpha = -1;
        dictCount = 0;
        setContentFlag(false);
    }

    /**
     * Complete write of all buffered data
     */
    @Override
    protected void onReportFinish() {
        if (id != 0) {
            return;
        }
        if (finished) {
            return;
        }
        try {
            // Both checks share one bit set: 1 to 8 from checkStreamsMissing, 16 to 128 from
            // rebuildPage. Any nonzero value aborts, e.g. a missing groupRoot and currentGroupNode
            // give 4 + 8 = 12. rebuildPage runs only when none of the base objects is missing.
            int result = checkStreamsMissing();
            if (result == 0) {
                result = rebuildPage();
            }
            if (result != 0) {
                throw new ReportException("PDF Export error " + result, 0);
            }

            ObjectList errors = getDeferredErrors();
            if (errors != null) {
                setPageCountKnown(true);
                int prevFontIdx = -1;
                int prevpage = lastPageNumber - savedFlag;
                errors.setSize(pendingCount);
                contentObject = null;
                for (int i = 0; i < errors.size(); i++) {
                    ElementState state = (ElementState)errors.elementAt(i);
                    if (state.element != null) {
                        // Consecutive entries of one page share its content object. On a page
                        // change the previous object is finished and the new page's objects are
                        // taken from its user data.
                        if (prevFontIdx != state.savedPage - 1) {
                            if (contentObject != null) {
                                contentObject.finish();
                            }
                            contentObject = null;
                            prevFontIdx = state.savedPage - 1;
                            annotsRef = (PdfStream)state.pendingData;
                            if (annotsRef == null) {
                                continue;
                            }
                            contentObject = (PdfStream)annotsRef.getUserData(1);
                            annotationList = (PdfStream)annotsRef.getUserData(2);
                            coord = null;
                        }
                        // Each entry writes into a stream whose font and color state is unknown,
                        // so the caches are cleared before and after it.
                        resetTextState();
                        state.write(prevpage);
                        if (coord != null) {
                            coord.closeContent();
                        }
                        resetTextState();
                    }
                }
                if (contentObject != null) {
                    contentObject.finish();
                }
            }
            // write PDF/A related data
            byte[] pdfaIntent = null;
            byte[] pdfaMetadata = null;
            if (isPdfAMode()) {
                // write the outputintent
                boolean bStream = false;
                boolean hasPrevious = false;
                PdfStream iccObj = createObject(35, signatureRoot, bStream, hasPrevious ? 1 : 0);
                OutputIntentWriter oiwriter = new OutputIntentWriter();
                byte[] iccProf = oiwriter.getDefaultIccProfile();
                // /N 3 declares three color components for the ICC profile stream.
                iccObj.buffer.write(BaseUtils.getBytes("<</N 3 "));
                encodeBytes(iccObj.buffer, iccProf, iccProf.length, iccObj.objectNumber, 0, false);
                pdfaIntent = oiwriter.buildOutputIntent(iccObj.objectHeader);

                // write the metadata
                PdfStream dsObj = createObject(36, signatureRoot, bStream, hasPrevious ? 1 : 0);
                XmpMetadataWriter dswriter = new XmpMetadataWriter(getSummaryInfo(), documentMetadata, this);
                byte[] dsCont = dswriter.createXmpMetadata();
                dsObj.buffer.write(BaseUtils.getBytes("<</Type/Metadata/Subtype/XML/Length "));
                writeStreamData(dsObj.buffer, dsCont);
                pdfaMetadata = dswriter.createMetadataEntry(dsObj.objectHeader);
            }
            // The output intent and metadata objects are built first because the catalog takes
            // their entries.
            writeCatalog(signatureRoot, groupRoot, currentGroupNode, signatureFields, navType, pdfaIntent, pdfaMetadata);
            // Paper size is held in twips; dividing by 20 gives points, e.g. 12240 twips gives
            // 612. Integer division drops any fraction.
            writePageTree(groupRoot, paperWidthTwips / 20, pageHeight / 20);

            writeOutlines();
            writeSignatureFields();

            ObjectList pages = groupRoot.children;
            for (int i2 = 0; i2 < pages.size(); i2++) {
                PdfStream resources = (PdfStream)pages.elementAt(i2);
                PdfStream aux = (PdfStream)resources.getUserData(2);
                if (aux != null) {
                    aux.finish();
                }
            }

            prepareFonts();
            currentGroupNode.finish();
            writeInfo();

            // Encrypted output takes the ID from the encryptor, PDF/A output uses its document ID,
            // otherwise docId stays null.
            BinaryWriter docId = null;
            if (isEncrypted()) {
                createResourceStream();
                docId = encryptor.getHexDocumentId();
            } else if (isPdfAMode()) {
                docId = getDocumentIdString();
            }
            writeObjects(pdfObjects, trailerBuffer, this, resourceStream, docId);
            renderer.logMissingFonts();
        } catch (Throwable e) {
            // Only the first failure is kept. finished is set even after a failure, so the
            // document is not written twice.
            if (lastException == null) {
                lastException = e;
            }
        }
        finished = true;
        encryptor = null;
    }

    /**
     * Checks the recognition of streams
     * 
     * @return an int value which reflected a boolean if stream not recognized.
     */
    private int checkStreamsMissing() {
        int result = 0;
        if (pdfObjects == null) {
            result += 1;
        }
        if (signatureRoot == null) {
            result += 2;
        }
        if (groupRoot == null) {
            result += 4;
        }
        if (currentGroupNode == null) {
            result += 8;
        }
        return result;
    }

    /**
     * Completes or discards the last page so that the document can be closed.
     * 
     * @return a bit set of the objects that had to be created again
     */
    private int rebuildPage() throws ReportException {
        int result = 0;

        if (annotsRef != null) {
            Object closed;
            // writeResources sets slot 3 to true, so a true or missing flag means the last page is
            // already written and nothing is left to do.
            if ((closed = annotsRef.getUserData(3)) == null || ((Boolean) closed).booleanValue()) {
                return 0;
            }
            // An open page that follows a written one is discarded: the object list and count go
            // back to where that page started, and the last written page becomes current again.
            if (!pageClosed && savedPageObject != null) {
                pdfObjects.setSize(pageStartCount);
                annotsRef = savedPageObject;
                objectCount = pageStartCount;
                groupRoot.truncateChildren(1);
                return 0;
            }
        }
        // Reached for a first page that is still open, or when page objects are missing. Each
        // object created here adds its bit, e.g. a missing content object and annotation list give
        // 64 + 128 = 192.
        resetTextState();
        if (annotsRef == null) {
            result += 16;
            annotsRef = createObject(3, groupRoot, false, 4);
            groupRoot.addElement(annotsRef);
            // A new page object gets new resource objects, so these are cleared to be created
            // again below.
            currentStream = null;
            currentObject = null;
            extGStateRef = null;
        }
        if (contentStream == null) {
            result += 32;
            contentStream = createObject(6, annotsRef, false, 0);
        }
        if (contentObject == null) {
            result += 64;
            contentObject = createObject(5, annotsRef, true, 1);
        }
        if (annotationList == null) {
            result += 128;
            annotationList = createObject(10, annotsRef, false, 0);
        }
        annotsRef.setUserData(0, Integer.valueOf(objectCounter));
        annotsRef.setUserData(1, contentObject);
        annotsRef.setUserData(2, annotationList);
        annotsRef.setUserData(3, Boolean.FALSE);
        if (extGStateRef == null) {
            extGStateRef = createObject(7, contentStream, false, 0);
        }
        if (currentObject == null) {
            currentObject = createObject(8, contentStream, true, 0);
        }
        if (currentStream == null) {
            currentStream = createObject(9, contentStream, true, 0);
            dictCount = 0;
        }
        savedLineWidth = -1;
        savedFillCache = -1;
        savedFillAlpha = -1;
        writePage(false);
        return result;
    }

    private void resetTextState() {
        // -1 and null mark the text and stroke state as unknown.
        this.currentFont = null;
        this.currentFontSize = -1;
        this.currentFontMetrics = null;
        this.fontIndex = -1;
        resetStrokeState();
    }

    void resetStrokeState() {
        this.fillColor = -1;
        this.strokeColor = -1;
        this.fillCache = -1;
        this.fillAlpha = -1;
        this.savedLineWidth = -1;
        this.savedLineJoin = -1;
    }

    /**
     * Sets all save flag, for graphic state restore
     */
    private void saveFlags() {
        // The open content block is closed first, then the size of each per-page list is recorded
        // as a mark for this point. contentObject and overlayObjects must exist; auxCount keeps
        // its old value when there is no aux list.
        applyPendingState();
        contentCount = contentObject.children != null ? contentObject.children.size() : 0;
        overlayCount = overlayObjects.children == null ? 0 : overlayObjects.children.size();
        if (auxObjects != null && auxObjects.children != null) {
            auxCount = auxObjects.children.size();
        }
        savedElement = renderContext;

        savedFont = currentFont;
        savedFontSize = currentFontSize;
        savedFontMetrics = currentFontMetrics;
        savedFillCache = fillCache;
        savedFontIndex = fontIndex;
        savedFillAlpha = fillAlpha;
        if (currentStream != null && currentStream.children != null) {
            dictCount = currentStream.children.size();
        }
        if (annotationList != null && annotationList.children != null) {
            annotCount = annotationList.children.size();
        } else {
            annotCount = 0;
        }
        if (graphicsStateObject != null && graphicsStateObject.children != null) {
            linkCount = graphicsStateObject.children.size();
        } else {
            linkCount = 0;
        }
        if (shadingStream != null && shadingStream.children != null) {
            extCount = shadingStream.children.size();
        } else {
            extCount = 0;
        }
        pendingCount = getDeferredErrors() != null ? getDeferredErrors().size() : 0;
    }

    private void saveState(PdfGraphicsState state) {
        applyPendingState();
        if (state == null) {
            throw new RuntimeException("saveState: save_point=null");
        }
        // The fields of state serve as slots: sizes of the content, overlay and aux lists go to
        // alphaStroke, boxHeight and cornerRadius; font, size, metrics and index to drawState,
        // drawFlags, fontMetrics and baseY.
        state.alphaStroke = contentObject.children != null ? contentObject.children.size() : 0;
        state.boxHeight = overlayObjects.children != null ? overlayObjects.children.size() : 0;
        if (auxObjects != null) {
            // cornerRadius is left unchanged when there is no aux list.
            state.cornerRadius = auxObjects.children == null ? 0 : auxObjects.children.size();
        }
        state.elementRef = renderContext;
        state.drawState = currentFont;
        state.drawFlags = currentFontSize;
        state.fontMetrics = currentFontMetrics;
        state.baseY = fontIndex;
        // Fill color goes to fillColor, line width to alpha, stroke color to fillIndex, fill cache
        // to alphaFill and fill alpha to savedScale.
        state.fillColor = fillColor;
        state.alpha = savedLineWidth;
        state.fillIndex = strokeColor;
        state.alphaFill = fillCache;
        state.savedScale = fillAlpha;
        // Sizes of the dictionary, annotation, graphics state and shading lists go to cornerX,
        // cornerY, cornerRadius2 and borderWidth, the deferred count to arcAngle and the clip
        // depth to dashIndex. currentStream and annotationList must exist.
        if (currentStream.children != null) {
            state.cornerX = currentStream.children.size();
        } else {
            state.cornerX = 0;
        }
        if (annotationList.children != null) {
            state.cornerY = annotationList.children.size();
        } else {
            state.cornerY = 0;
        }
        if (graphicsStateObject != null && graphicsStateObject.children != null) {
            state.cornerRadius2 = graphicsStateObject.children.size();
        } else {
            state.cornerRadius2 = 0;
        }
        if (shadingStream != null && shadingStream.children != null) {
            state.borderWidth = shadingStream.children.size();
        } else {
            state.borderWidth = 0;
        }
        state.arcAngle = getDeferredErrors() != null ? getDeferredErrors().size() : 0;
        state.graphicsState = graphicsState;
        state.dashIndex = getClipDepth();
        state.fillState = drawState;
    }

    /** Closes the open content block, if any. */
    private void applyPendingState() {
        // coord is cleared after closing, so a second call does nothing.
        if (coord == null) {
            return;
        }
        coord.closeContent();
        coord = null;
    }

    /**
     * Sets the last color for fill operation
     * 
     * @param newColor the int value with the new color
     */
    private void setFillColor(int newColor) {
        // PDF color operands run from 0 to 1, so each 0–255 channel is divided by 255, e.g. 128
        // gives about 0.502.
        fillColorRgb[2] = ColorUtil.getBlue(newColor) / 255f;
        fillColorRgb[1] = ColorUtil.getGreen(newColor) / 255f;
        fillColorRgb[0] = ColorUtil.getRed(newColor) / 255f;
    }

    /**
     * Sets the last color for stroke operation
     * 
     * @param newColor the int value with the new color
     */
    private void setStrokeColor(int newColor) {
        // Stores into fillRgb; neither setter changes fillColor or strokeColor.
        fillRgb[2] = ColorUtil.getBlue(newColor) / 255f;
        fillRgb[1] = ColorUtil.getGreen(newColor) / 255f;
        fillRgb[0] = ColorUtil.getRed(newColor) / 255f;
    }

    /**
     * Update font and font size. If the font is null an error is logged. Compares if font really changed, if not, no update is performed
     * 
     * @param font the new Font
     * @param fontSize in twips
     * @param fontStyle the current style of the font
     * @return true if the font was updated
     */
    private boolean updateFont(PdfFont font, int fontSize, int fontStyle) {
        // A null font is only logged; it still becomes current and the method returns true.
        if (font == null) {
            BaseUtils.error("PDF font null");
        } else if (font == currentFont && currentFontSize == fontSize && font.style == fontStyle && !font.styleDirty[fontStyle]) {
            return false;
        }

        // update the font to new one
        currentFont = font;
        currentFontSize = fontSize;
        return true;
    }

    /**
     * find Pdf-Font
     * 
     * @param text the text that should be displayed, may be null
     * @param fontName the name of the font
     * @param fontStyle style
     * @param font the font that is tried first, may be null
     * @return Pdf Font or null if no matching font exists
     */
    private PdfFont findFont(String text, String fontName, int fontStyle, PdfFont font) {
        long ukey = -1;
        // Null text counts as empty, and empty text accepts any font matching name and style.
        if (text == null) {
            text = "";
        }
        UnicodeBlockSet blocks = null;
        boolean disableSubset = false;
        boolean wildcard = false;
        PdfFont wildCardFont = null;
        // blocks, disableSubset and wildcard are fixed here, so name and style decide the first
        // match.
        if (font != null && font.matches(fontName, fontStyle, blocks, disableSubset, wildcard)) {
            // try old font to avoid key building
            if (font.fontType == 4) {
                if (font.matches(fontName, fontStyle, blocks, true, wildcard)) {
                    return font;
                }
                wildCardFont = font;
            } else if (text.length() == 0) {
                return font;
            } else if (font.canDisplayQuick(text)) {
                return font;
            } else {
                // The key is built at most once per call and reused in the loop.
                ukey = PdfFont.computeKey(text, fontName);
                if (ukey == font.fontKey && font.canDisplay(text)) {
                    return font;
                }
            }
        }
        int n = fontList.size();
        for (int i = 0; i < n; i++) {
            PdfFont f = (PdfFont)fontList.elementAt(i);
            // The font already tried is skipped; the first wildcard candidate found is kept.
            if (f != font && f.matches(fontName, fontStyle, blocks, disableSubset, wildcard)) {
                if (f.fontType == 4) {
                    if (f.matches(fontName, fontStyle, blocks, true, wildcard)) {
                        return f;
                    }
                    if (wildCardFont == null) {
                        wildCardFont = f;
                    }
                } else if (text.length() == 0) {
                    return f;
                } else if (f.canDisplayQuick(text)) {
                    return f;
                } else {
                    if (ukey == -1) {
                        ukey = PdfFont.computeKey(text, fontName);
                    }
                    if (ukey == f.fontKey && f.canDisplay(text)) {
                        return f;
                    }
                }
            }
        }
        // The wildcard font is used only when FontUtil.hasFont reports no such font, and the
        // requested name is added to it.
        if (wildCardFont != null && !FontUtil.hasFont(fontName, fontStyle)) {
            wildCardFont.addFontName(fontName);
            return wildCardFont;
        }
        if (ukey == -1 && FontUtil.enabled) {
            ukey = PdfFont.computeKey(text, fontName);
        }
        // With no match fontId holds the text key, which is -1 only if no key was built and
        // FontUtil.enabled is false.
        fontId = ukey;
        return null;
    }

}
