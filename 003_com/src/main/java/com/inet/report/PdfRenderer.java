/*
 * Renders report pages into a PDF document, keeping every numbered object in one list and writing
 * the file only when the report finishes. The root renderer (id 0) owns the object list, fonts,
 * images, patterns and signature state. Sub-renderers built for subreports share those collections
 * and forward object creation and most document-wide flags to their parent. Each page start
 * creates a page object with its content, resource and annotation objects; drawing calls append
 * ContentBlock buffers to the page's content lists, and writePage writes the page dictionary. Band
 * transactions record the sizes of these lists and later truncate them back, so a rolled-back band
 * leaves no content, annotations or deferred entries behind. At report end the deferred elements
 * are drawn, then the catalog, page tree, outlines, signature fields, fonts and info dictionary,
 * and writeObjects produces header, objects, cross-reference table and trailer.
 */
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
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.renderer.BorderUtil;
import java.awt.Graphics2D;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.util.CCConstants;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.awt.geom.AffineTransform;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import com.inet.report.config.font.FontWrapper;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ScaledFont;
import com.inet.report.layout.ScaledTrueTypeFont;
import com.inet.report.layout.SymbolEncoder;
import com.inet.report.renderer.pdfa.BitWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.inet.report.layout.FontReference;
import com.inet.report.layout.ScaledWrapperFont;
import com.inet.report.renderer.FontRenderer;
import com.inet.report.util.FormatFactory;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.SignatureCertificate;
import com.inet.report.layout.FontStyleKey;
import java.security.MessageDigest;

/**
 * Instances with id 0 act as root renderers; createSubRenderer builds child instances that reuse
 * the root's object, font and image collections by reference, and many getters and setters below
 * forward to the parent when called on a child.
 */
public class PdfRenderer extends ExportRenderer {

    static final long serialVersionUID = 43824399234799L;

    /**
     * Created lazily by drawImageElement or drawImageAt on first use and then reused for every
     * later picture; getDocumentInfoObject returns it, so it is null until the first image is
     * drawn.
     */
    private PdfImageWriter bookmarkRoot;

    /** The thickness of the underline lines per font in relation to the font size. */
    final float FACTOR_UNDERLINE_THICKNESS_PLAIN = 12.525581f;

    /**
     * The thickness of the strikethrough lines per font in relation to the font
     * size.
     */
    private static final float FACTOR_STRIKETHROUGH_THICKNESS = 20.078432f;

    /**
     * Left null; it is only used as the initial value of contentBuffer below.
     */
    private BinaryWriter placeholderBuffer = null;

    /** Use output stream for temporary content instead of bytes */
    private static final boolean useOutStream = false;

    /**
     * placeholderBuffer is still null when this initializer runs, so contentBuffer starts as null;
     * onPageStart resets it only when it is set, and the layout methods pass it on as the target
     * buffer.
     */
    private BinaryWriter contentBuffer = placeholderBuffer;

    /**
     * Read once by the root in onRenderStart from the configuration key pdf.replacemissingchar; it
     * becomes true only when the value is exactly the string true.
     */
    private boolean replaceMissingChars;

    /**
     * Read through isLegacyEnabled; while it is true, getFont also loads EUDC fonts for every font
     * except EUDC itself.
     */
    static private boolean legacyEnabled = true;

    /**
     * Initialised in the public constructor from EngineUtils.isSaveStateDefault and copied to
     * sub-renderers; when true and the document is not encrypted, createImageObject deflates image
     * data instead of writing it raw.
     */
    private boolean saveStateEnabled = true;

    private boolean exportGroupTree = true;

    /**
     * Sub-renderers copy this from the parent in onRenderStart. When true, streams and info
     * strings go through encodeBytes or writeProcessedString, writeDate builds its string
     * separately, and checkPdfA refuses PDF/A.
     */
    private boolean encrypted;

    /**
     * Value of the user property navview, or an empty string when properties are missing or cannot
     * be read; writeCatalog turns bookmarks or pages into a page mode, other values add nothing.
     */
    private String navType;

    private static final String PDFA_PROPERTY_NAME = "pdfa";

    /**
     * Set only by checkPdfA on the root; every renderer reads it through isPdfAMode. When true,
     * colors are written opaque, no ExtGState alpha is written, and an output intent plus XMP
     * metadata are added at the end.
     */
    private boolean pdfAMode;

    /**
     * MD5 digest built by computeDocumentId, which runs only for PDF/A or encrypted documents; it
     * is passed to the encryptor and written in hex twice into the trailer /ID.
     */
    private byte[] documentId;

    /**
     * Set by loadCertificate only when a certificate factory exists; read through
     * getSignatureSubfilter.
     */
    private String signatureSubfilter;

    /**
     * Passed to writeSignatureDictionary when the signature value object is created.
     */
    private String signatureName;

    /**
     * Non-null only when RDC supplies a certificate factory. Its presence enables the signature
     * handling in writePage and makes checkPdfA refuse PDF/A, so loadCertificate must run before
     * checkPdfA.
     */
    private CertificateInfo certificateInfo;

    /**
     * Result of SuppressionChecker.isSuppressed in loadCertificate; while it is false, writePage
     * writes an invisible signature field on the first page.
     */
    private boolean signed;

    /**
     * Root-only flag, read through hasSignatureField; once true, layoutSignature returns 0 without
     * writing anything.
     */
    private boolean signatureProcessed;

    /**
     * Root-only signature annotation registered by setSignatureField. truncateAnnotations compares
     * rolled-back type 144 annotations with it and marks it reset instead of freeing it.
     */
    private PdfResettableObject signField;

    /**
     * Detached content list of the current page (object number 0, not in pdfObjects). Blocks
     * created with inSequence set land here; writePage prepends its children to contentObject and
     * resets it.
     */
    private transient PdfStream auxObjects;

    /**
     * Detached list for blocks created with isOverlay. writePage prepends it after the aux list,
     * so on the written page overlay blocks come first, then aux blocks, then the regular ones.
     */
    private transient PdfStream overlayObjects;

    /**
     * Child count of overlayObjects recorded by saveFlags; restoreBuffers truncates the list back
     * to it.
     */
    private int overlayCount;

    /**
     * Child count of auxObjects recorded by saveFlags; only updated when the aux list has
     * children, and used by restoreBuffers for truncation.
     */
    private int auxCount;

    /**
     * Cached line width; -1 means unknown. Reset on each page start, by resetStrokeState and
     * rebuildPage, and restored from saved marks.
     */
    private int savedLineWidth = -1;

    /**
     * Cached line join; -1 means unknown, reset together with the other stroke caches in
     * resetStrokeState.
     */
    private int savedLineJoin = -1;

    /**
     * While true, applyPaint opens a new block in the aux list for every call and applyPaintState
     * writes colors without caching them; finishSignature clears it.
     */
    private boolean inSignature;

    private transient LayoutHelper textFlow;

    private boolean drawingShapes;

    private ArrayList shapes = null;

    private String labelPrefix = "";

    private String listPrefix = "";

    /**
     * Holds the rotation setup written by flushShapes for a rotated element while its bullets are
     * drawn; set back to null when the bullets are done.
     */
    private BinaryWriter pendingClip = null;

    /**
     * Cache of the last color written by writeStrokeColor, which converts this value with
     * setFillColor and emits FILL_RGB; -1 forces the next write.
     */
    private int fillColor = -1;

    /**
     * Cache of the last color written by writeFillColor, which converts this value with
     * setStrokeColor and emits STROKE_RGB; -1 forces the next write.
     */
    private int strokeColor = -1;

    /**
     * Current stroke, paints, alphas and composite, compared by isSamePaint and writeStroke to
     * skip operators that would repeat the current state. It is handed to sub-renderers in
     * copyStateTo, taken back in drawSubreportPage and restored from saved marks.
     */
    private GraphicsState graphicsState = new GraphicsState();

    /**
     * Saved into PdfGraphicsState.fillState by saveState and put back by restoreState.
     */
    private GraphicsState drawState;

    /**
     * Only the root's value counts: deactivate clears it on the root, and isActive on any renderer
     * reads the root's value.
     */
    private boolean active = true;

    /**
     * Set and read through setColorSpace and getColorSpace.
     */
    private PdfGraphics colorSpace;

    /**
     * Depth of graphics states opened on the content; checkStackLevel logs a warning when it drops
     * below zero.
     */
    private int stackLevel;

    private int savedStackLevel;

    private int markedStackLevel;

    static final boolean USE_DEVICE_CLIP_AS_DEFAULT = true;

    /**
     * Every numbered object in creation order; the writer emits the xref in this order. Object
     * numbers equal list position plus one as long as entries are only appended or truncated
     * together with objectCount, as rebuildPage does. Shared by reference with sub-renderers.
     */
    private ObjectList pdfObjects;

    /**
     * Number of objects in the PDF file
     */
    private int objectCount;

    /**
     * Makes onReportFinish run at most once; it is set even when writing failed, so a failed
     * export is not attempted again.
     */
    private boolean finished;

    /**
     * Info dictionary object, created on first use by ensureInfoObject from writeDate or
     * writeInfo.
     */
    private PdfStream infoObject;

    /**
     * Built by writeInfo with the /Info reference and copied into the trailer by writeObjects;
     * still null if writeInfo has not run.
     */
    private BinaryWriter trailerBuffer;

    /**
     * Number of pages closed by writePage; stored as user data 0 of each page object. writePage
     * writes the unsigned signature field only while it is still zero, that is on the first page.
     */
    private int objectCounter;

    /**
     * First object created in createBaseObjects; writeCatalog fills its buffer, and the PDF/A
     * output intent and metadata objects are created as its children.
     */
    private PdfStream signatureRoot;

    /**
     * Page tree node: onPageStart adds each page object as a child, and the page dictionaries
     * reference it as their parent.
     */
    private PdfStream groupRoot;

    /**
     * Root of the outline tree; its user data 0 is set to 0, which writeOutlineNode uses to tell
     * the root from other nodes. Also passed to writeCatalog as the outlines entry.
     */
    private PdfStream currentGroupNode;

    /**
     * Created by the first writeSignatureField call as a child of the catalog; its children are
     * the signature fields and writeSignatureFields writes its /Fields array.
     */
    private PdfStream signatureFields;

    /**
     * Transient; created by createResourceStream for encrypted documents and passed to
     * writeObjects as the encryption object.
     */
    private transient PdfStream resourceStream;

    /**
     * Paper height in twips, read in onRenderStart and copied to sub-renderers; toPdfY subtracts
     * from it to flip y, and swapTextLevel replaces it temporarily.
     */
    private int pageHeight;

    /**
     * Paper width in twips; onReportFinish divides it by 20 for the page tree.
     */
    private int paperWidthTwips;

    /**
     * Current page object (type 3). User data 0 holds the page index, 1 the content object, 2 the
     * annotation list and 3 a closed flag that writeResources sets to true.
     */
    private PdfStream annotsRef;

    /**
     * Resource dictionary of the page, referenced under RESOURCES_KEY; the ExtGState, font and
     * XObject lists are created as its children.
     */
    private PdfStream contentStream;

    /**
     * ExtGState list of the current page, created with contentStream as parent and passed to
     * writeResources.
     */
    private PdfStream extGStateRef;

    private PdfStream savedContentStream;

    private PdfStream savedCurrentStream;

    /**
     * Container of the page's ContentBlocks. Its children list is truncated on rollback; after
     * writePage its buffer, children and user data are dropped and only the page index is kept.
     */
    private PdfStream contentObject;

    /**
     * Font list of the current page; findFont and selectFont add each font used on the page
     * exactly once.
     */
    private PdfStream currentObject;

    /**
     * Annotation list of the current page; links and the signature widget are appended,
     * truncateAnnotations removes rolled-back entries.
     */
    private PdfStream annotationList;

    /**
     * XObject list of the current page; createImageBytes adds images with addUnique, and
     * getPageResources returns it.
     */
    private PdfStream currentStream;

    /**
     * Created on demand by writeGraphicsState and shared with the parent renderer; writePage sets
     * it to null so the next page starts with its own list.
     */
    private PdfStream graphicsStateObject;

    /**
     * Passed to writeResources; its child count is saved and restored like the other lists.
     */
    private PdfStream shadingStream;

    /**
     * Passed to writeResources with the page's other resource lists.
     */
    private PdfStream patternStream;

    /**
     * Open content block that writePage, onReportFinish and applyPendingState close before the
     * page data is used.
     */
    private ContentBlock coord;

    /**
     * Child count of contentObject recorded by saveFlags; restoreBuffers truncates to it.
     */
    private int contentCount;

    /**
     * Set after the first closed band part; from then on onRenderPart returns at once, so nested
     * sections do not restore buffers.
     */
    private transient boolean sectionStarted;

    private transient BinaryWriter pendingBuffer;

    private BinaryWriter scratchBuffer = new BinaryWriter();

    /**
     * All fonts created through createObject type 16, in creation order; prepareFonts walks this
     * list at the end, and writeFontResource derives resource names from its size.
     */
    private ObjectList fontList;

    /**
     * Maps layout fonts that are not FontReference instances to their PDF font; filled by
     * registerFont, read by findFont(LayoutFont). Shared with sub-renderers.
     */
    private HashMap fontMap;

    /**
     * Font cache created by the root in onRenderStart and handed to sub-renderers in copyStateTo.
     */
    private transient FontCache layout;

    /**
     * Created by the root in onRenderStart and handed to sub-renderers in copyStateTo; returned by
     * getFontTable.
     */
    private transient Hashtable fontTable;

    /**
     * Font selected last in the open text block. A null value, or a size of -1, makes the next
     * drawTextSegment write the font operator again.
     */
    private transient PdfFont currentFont;

    /** saved Pdf font last used in a content block */
    private transient PdfFont savedFont;

    /**
     * font size
     */
    private transient int currentFontSize = 0;

    /** saved font size last used in a content block */
    private transient int savedFontSize;

    /**
     * Metrics of the current font, saved and restored with the font in marks and copied between
     * parent and sub-renderers.
     */
    private transient FontMetrics currentFontMetrics;

    /** saved font metrics last used in a content block */
    private transient FontMetrics savedFontMetrics;

    /**
     * Side result of the font searches: when no font is found, the name or text hash is left here
     * and read right away by the code that creates the new font. shouldAcceptLayout also
     * overwrites it.
     */
    private long fontId;

    /**
     * Cache from image to its written XObject, shared by reference with sub-renderers through
     * createSubRenderer.
     */
    private HashMap<Image, PdfStream> imageCache;

    /**
     * Counter behind the /Im names; copied into sub-renderers and taken back in drawSubreportPage
     * so names stay unique across a subreport.
     */
    private int imageCount;

    /**
     * Type 13 objects in creation order; createObject passes each one its index in this list.
     */
    private ObjectList imageObjects;

    /**
     * Returned by getImageNames, which always answers with the root's map.
     */
    private HashMap<String, Image> imageNames;

    /**
     * Root-only list of tiling and shading patterns; a pattern's resource name is derived from its
     * index when added.
     */
    private ObjectList patterns;

    /**
     * Cached fill value, saved in marks and in saveFlags; -1 means unknown.
     */
    private int fillCache = -1;
    private int savedFillCache = -1;

    /**
     * Cached fill alpha; drawTextSegment sets it to -1 after writing a bold text state.
     */
    private int fillAlpha = -1;

    private int savedFillAlpha = -1;

    /**
     * Not read or written by the shown code.
     */
    private int savedBaseline;

    /**
     * RGB components in the range 0 to 1 filled by setFillColor; each channel is divided by 255,
     * so 255 gives 1.0 and 51 gives 0.2.
     */
    private float[] fillColorRgb = new float[3];

    /**
     * RGB components in the range 0 to 1 filled by setStrokeColor and written by writeFillColor.
     */
    private float[] fillRgb = new float[3];

    /**
     * Cache from stroke alpha value to its ExtGState object; sub-renderers read and fill the
     * parent's map instead of their own.
     */
    private IntObjectMap strokeAlphaMap;

    /**
     * Cache from fill alpha value to its ExtGState object; sub-renderers read and fill the
     * parent's map instead of their own.
     */
    private IntObjectMap fillAlphaMap;

    /**
     * Cleared by restoreState and restoreFields.
     */
    private ContentBlock backgroundPath;

    /**
     * Child count of currentStream recorded by saveFlags; reset to 0 on page start and when
     * rebuildPage creates the list.
     */
    private int dictCount;

    /**
     * Annotation count recorded by saveFlags, 0 when there is no list; restoreBuffers and
     * restoreFields truncate annotations to it.
     */
    private int annotCount;

    /**
     * Child count of graphicsStateObject recorded by saveFlags, 0 when there is no such object.
     */
    private int linkCount;

    /**
     * Child count of shadingStream recorded by saveFlags, 0 when there is no such object.
     */
    private int extCount;

    /**
     * Cleared by restoreState and at the start of every onRenderPart call.
     */
    private boolean pendingFill;

    private ContentBlock pendingBlock;

    /**
     * saves the current PDF state
     */
    private PdfGraphicsState savedState;

    private boolean pageFlag;

    private static final int UNDERLINE_VSHIFT = 30;

    /**
     * Outer frame edges computed by drawElementBorders; for double borders they lie eps2 beyond
     * the inner lines.
     */
    private int frameLeft, frameRight, frameTop, frameBottom;

    /**
     * Left page margin in twips, set in onRenderStart and added to every element x;
     * swapOffsetXLevel replaces it temporarily.
     */
    private int offsetX;

    /**
     * Top page margin in twips, set in onRenderStart and added to every element y;
     * swapOffsetYLevel replaces it temporarily.
     */
    private int offsetY;

    /**
     * Text position last written by writePosition; moves are written relative to it, so it must
     * equal the position the open text object has reached. resetPosition sets it back to 0.
     */
    private int lastX;

    /**
     * Vertical part of the last text position, kept together with lastX.
     */
    private int lastY;

    /**
     * Index saved and restored with the current font; resetTextState sets it to -1.
     */
    private int fontIndex = 0;

    private int savedFontIndex = 0;

    private int[] pointsX = new int[4];

    private int[] pointsY = new int[4];

    /**
     * Filled by drawElementBorders with offsets of the outer frame (75 and 37 twips and half the
     * border width); drawSubreportPage passes it to fillPolygon for the shadow.
     */
    private int[] arrowPoints = new int[4];

    /**
     * ElementState set at the start of an element evaluation. writePage stores the page object in
     * it as pendingData, which onReportFinish later uses to draw deferred elements on the right
     * page.
     */
    private ElementState renderContext = null;

    /**
     * Copy of renderContext taken by saveFlags.
     */
    private ElementState savedElement = null;

    /**
     * True after writePage; rebuildPage uses it to tell a started but unfinished page from a
     * closed one.
     */
    private boolean pageClosed = false;

    /**
     * Size of pdfObjects at page start; rebuildPage truncates the list to it to drop a page that
     * was started but never written.
     */
    private int pageStartCount;

    /**
     * Last page object closed by writePage; rebuildPage falls back to it when it drops an
     * unfinished page.
     */
    private PdfStream savedPageObject;

    /**
     * Deferred entry count at the last closed page; onReportFinish cuts the list back to it before
     * drawing deferred elements.
     */
    private int pendingCount;

    /**
     * Target of compress and the buffer returned by getContentBuffer. compress resets it at the
     * start of each call, so callers must copy its bytes out before compressing again.
     */
    private final BinaryWriter compressBuffer = new BinaryWriter();

    /**
     * Pending bytes that beginContent and strokeLine move into the next ContentBlock; the
     * ContentBlock constructor empties it.
     */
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

    /**
     * Created on the root when encryption is on, copied to sub-renderers in onRenderStart, and set
     * back to null after the document is written.
     */
    private PdfEncryption encryptor;

    /**
     * Root-only flag set when any alpha other than 255 is written; writePage passes it to
     * writeResources, which then adds a transparency group to the page. onPageStart clears it.
     */
    private boolean contentFlag;

    /**
     * Counter behind generateUniqueId; incremented before each use.
     */
    private int idCounter = 0;

    /**
     * Root-only counter kept by incrementGroupDepth and decrementGroupDepth; it never goes below
     * zero.
     */
    private int groupDepth;

    /**
     * Snapshot filled by saveState and read by restoreState. The fields serve as slots whose names
     * differ from what they hold, so read saveState for the mapping; for example alphaStroke
     * stores the number of content blocks and boxHeight the number of overlay blocks.
     */
    static class PdfGraphicsState extends RenderMark {

        /**
         * @see java.io.Serializable
         */
        private static final long serialVersionUID = 2807233971103526439L;

        /**
         * Render context at the time of the save.
         */
        ElementState elementRef;

        /** font for text drawing */
        PdfFont drawState;

        /**
         * Font size at the time of the save.
         */
        int drawFlags;

        /**
         * Font metrics at the time of the save.
         */
        FontMetrics fontMetrics;

        /**
         * Font index at the time of the save.
         */
        int baseY;

        /**
         * fillColor cache at the time of the save; restoreState does not read it back and sets
         * both color caches to -1 instead.
         */
        int fillColor;

        /**
         * strokeColor cache at the time of the save.
         */
        int fillIndex;

        /**
         * savedLineWidth at the time of the save; restoreState writes it back.
         */
        int alpha;

        /**
         * fillCache at the time of the save.
         */
        int alphaFill;

        /**
         * fillAlpha at the time of the save.
         */
        int savedScale;

        /**
         * Number of blocks in contentObject; restoreState truncates the content list to it.
         */
        int alphaStroke;

        /**
         * Number of blocks in overlayObjects.
         */
        int boxHeight;

        /**
         * Number of blocks in auxObjects; only set when the aux list exists.
         */
        int cornerRadius;

        /**
         * Number of entries in the page's XObject list.
         */
        int cornerX;

        /**
         * Number of entries in the page's annotation list.
         */
        int cornerY;

        /**
         * Size of the deferred entry list.
         */
        int arcAngle;

        /** The object graphics state */
        GraphicsState graphicsState;

        /**
         * Number of entries in graphicsStateObject, or 0 when it does not exist.
         */
        int cornerRadius2;

        /**
         * Number of entries in shadingStream, or 0 when it does not exist.
         */
        int borderWidth;

        /**
         * Clip depth from getClipDepth; restoreState passes it to restoreDepth.
         */
        int dashIndex;

        /** drawing state */
        GraphicsState fillState;


        GraphicsState lineState2;

        int minRadius;

        int backPattern;

        GraphicsState pageBreakState;
    }

    /**
     * Inner class, so its methods read and write the renderer's own color and line caches
     * directly.
     */
    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        private BasicStroke stroke;

        private Paint paint;

        private Paint backgroundPaint;

        private int paintAlpha = 255;

        private int backgroundAlpha = 255;

        /**
         * Compared by isSamePaint before any paint; it starts as SrcOver and reset and resetState
         * set it back.
         */
        private Composite composite = AlphaComposite.SrcOver;

        /**
         * Copy of the renderer's color caches taken by saveColors and written back by
         * restoreColors.
         */
        private ColorState savedColors = new ColorState();

        /** Remembers the current color state of the renderer. */
        private void saveColors() {
            // Copies the four outer caches; restoreColors writes them back and then sets the copy
            // to -1, so a second restore without a new save invalidates the caches.
            savedColors.strokeColor = PdfRenderer.this.strokeColor;
            savedColors.fillColor = PdfRenderer.this.fillColor;
            savedColors.fillCache = PdfRenderer.this.fillCache;
            savedColors.fillAlpha = PdfRenderer.this.fillAlpha;
        }

        /**
         * Delegates to ColorState.restore, which also clears the saved copy.
         */
        private void restoreColors() {
            savedColors.restore();
        }

        /**
         * Sets stroke, both paints and alphas back to their defaults; used where the state must
         * start from nothing.
         */
        private void reset() {
            setStroke(null);
            backgroundPaint = null;
            backgroundAlpha = 255;
            paint = null;
            paintAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        /**
         * Remembers the stroke last written; writeStroke compares the next stroke against it.
         */
        private void setStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }

        /**
         * Last fill paint passed to setPaint, compared by isSamePaint when its flag is true.
         */
        private Paint fillPaint;

        /**
         * Last stroke paint passed to setPaint, compared by isSamePaint when its flag is false.
         */
        private Paint strokePaint;

        /**
         * Alpha last written for the side writeAlpha handles with its flag set; writeAlpha skips
         * the ExtGState when unchanged unless called recursively.
         */
        private int fillAlpha = 255;

        /**
         * Alpha last written for the side writeAlpha handles with its flag cleared.
         */
        private int strokeAlpha = 255;

        /**
         * Stores strokeColor, fillColor, currentLineStyle and currentLineWidth in the LineState
         * slots; restoreState writes them back in the same order through LineState.applyState.
         */
        private void captureState() {
            state.lineWidth = strokeColor;
            state.lineCap = fillColor;
            state.lineJoin = currentLineStyle;
            state.miterLimit = currentLineWidth;
        }

        /**
         * applyState also clears the slots to -1 after writing them back.
         */
        private void restoreState() {
            state.applyState();
        }

        /**
         * Like reset, but clears the per-side paints and alphas used by isSamePaint and
         * writeAlpha.
         */
        private void resetState() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private LineState state = new LineState();

        private LineState lineState = new LineState();

        /**
         * The constructor sets state again after its initializer, so each GraphicsState has its
         * own LineState.
         */
        GraphicsState() {
            fillAlpha = 255;
            strokeAlpha = 255;
            composite = AlphaComposite.SrcOver;
            state = new LineState();
        }
    }

    /**
     * Copy of the four color caches of the renderer, written back by restore.
     */
    class ColorState {

        private int strokeColor = -1;

        private int fillColor = -1;

        private int fillCache;

        private int fillAlpha = 20;

        /** Writes the remembered values back to the renderer and clears them. */
        private void restore() {
            // Writes the remembered caches back to the renderer and then sets the copy to -1.
            PdfRenderer.this.strokeColor = strokeColor;
            PdfRenderer.this.fillColor = fillColor;
            PdfRenderer.this.fillCache = fillCache;
            PdfRenderer.this.fillAlpha = fillAlpha;
            clear();
        }

        /**
         * Every slot becomes -1, the value the renderer treats as unknown.
         */
        private void clear() {
            strokeColor = -1;
            fillColor = -1;
            fillCache = -1;
            fillAlpha = -1;
        }
    }

    /**
     * When false, shouldAcceptLayout accepts any text without checking fonts; set through
     * setLayoutEnabled.
     */
    private boolean layoutEnabled = true;

    /**
     * Records fonts that could not be found; created by the root, shared with sub-renderers in
     * onRenderStart, and logged at the end of onReportFinish.
     */
    private transient MissingFontTracker renderer;

    /**
     * Creates the PDF Renderer with the given Engine.
     * 
     * @param engine Report engine
     */
    public PdfRenderer(Engine engine) {
        // Creates the collections a root renderer owns; the private constructor used for
        // subreports leaves them null until createSubRenderer assigns the parent's.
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
        // Used only by createSubRenderer, which then copies the shared collections into the new
        // instance.
        super(parent);
    }

    /**
     * write Resources for one page
     */
    static void writeResources(PdfStream resources, PdfStream pages, PdfStream resourceDict, PdfStream stream, PdfStream annots, PdfStream extGState, PdfStream current, PdfStream objects, PdfStream shadings, PdfStream patterns, PdfStream groups, PdfStream signatures,
            boolean transparent) {
        // Writes the page dictionary into the page object's buffer: parent reference, an optional
        // transparency group, the resources reference, the contents and the annotations. In
        // writePage the ninth argument (shadings) is the extra content object created for deferred
        // elements, or null.
        BinaryWriter out = resources.buffer;
        out.write(PdfConstants.PAGE_DICT_START);
        out.writeInt(pages.objectNumber);
        out.write(PdfConstants.REF_END);

        // The transparency group is written when any alpha below 255 was used on the page.
        if (transparent) {
            out.write(BaseUtils.getBytes(" /Group <</S /Transparency /CS /DeviceRGB >>"));
        }

        out.write(PdfConstants.RESOURCES_KEY);
        out.writeInt(resourceDict.objectNumber);
        out.write(PdfConstants.REF_END);
        out.write(PdfConstants.CONTENTS_KEY);
        // With an extra content object, Contents becomes an array: the page content first, then
        // the extra object.
        if (shadings != null) {
            out.write('[');
        }
        // The main content is only listed in the array when it has blocks; an empty one is left
        // out.
        if (shadings != null && stream.children != null && stream.children.size() > 0) {
            out.writeInt(stream.objectNumber);
            out.write(PdfConstants.REF_END);
        }
        // The content object is completed before it is referenced or copied, so its buffer holds
        // all blocks.
        stream.finish();
        if (shadings == null) {
            // A direct content object is copied inline into the page dictionary instead of being
            // referenced.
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

        // The remaining lists are completed by closeResources after the page dictionary is
        // written.
        closeResources(resourceDict, extGState, current, objects, groups, signatures, patterns);

        resources.closed = true;
        // User data 3 set to true marks the page as closed; rebuildPage returns at once for such a
        // page.
        resources.setUserData(3, true);
    }

    /**
     * @see ReportRenderer
     */
    @Override
    protected void writePage(boolean pageTruncated) throws ReportException {
        // The open block is closed first so its end-text and state-restore operators are in place
        // before the page data is written.
        if (coord != null) {
            coord.closeContent();
        }
        // Sub-renderers own no page objects; they only hand their buffered data to writePageData
        // at the current y.
        if (id != 0) {
            writePageData(new BinaryWriter(), currentY);
        } else {
            // Unsigned documents get an invisible signature field on the first page only
            // (objectCounter 0). For signed documents, a field that exists and was not reset is
            // marked processed and detached, so layoutSignature writes nothing more.
            if (certificateInfo != null) {
                if (!signed) {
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
            // A pending render context means deferred elements on this page: it remembers the page
            // object, and an extra content object is created and stored as page user data 1 so
            // onReportFinish can draw into it later.
            if (renderContext != null) {
                renderContext.pendingData = annotsRef;
                renderContext = null;
                form = createObject(5, annotsRef, true, 1);
                annotsRef.setUserData(1, form);
            }
            // Aux blocks and then overlay blocks are moved in front of the regular blocks; because
            // overlay is prepended last, its blocks end up first.
            if (auxObjects != null) {
                contentObject.prependChildren(auxObjects);
                auxObjects.reset();
            }
            if (overlayObjects != null) {
                contentObject.prependChildren(overlayObjects);
                overlayObjects.reset();
            }

            writeResources(annotsRef, groupRoot, contentStream, contentObject, annotationList, extGStateRef, currentObject, currentStream, form, graphicsStateObject, shadingStream, patternStream, contentFlag);
            writePageData(contentObject.buffer, 0);
            // After writing, the content object keeps only its zero-based page index; buffer, user
            // data and children are dropped.
            contentObject.buffer = null;
            contentObject.cachedIndex = getPageCount() - 1;
            contentObject.userData = null;
            contentObject.children = null;
            objectCounter++;
            pageClosed = true;
            savedPageObject = annotsRef;
            // Remembers how many deferred entries belong to closed pages; onReportFinish discards
            // any entries added after this.
            pendingCount = getDeferredErrors() == null ? 0 : getDeferredErrors().size();
            // Cleared so the next page creates its own ExtGState list in writeGraphicsState.
            graphicsStateObject = null;
        }
    }

    /**
     * @see com.inet.report.ReportRenderer
     */
    @Override
    protected void onRenderStart() {
        // Every renderer gets its own text layouter; everything else depends on whether this is
        // the root.
        textLayouter = RichTextLayouter.create(this, new LayoutVisitorBase(false, true));
        // The root reads paper size and margins in twips, sets up font tracking and caches, and
        // creates the base objects.
        if (id == 0) {
            pageHeight = getReportProperties().getPaperHeight();
            paperWidthTwips = getReportProperties().getPaperWidth();
            renderer = new MissingFontTracker();
            setOffsetX(getReportProperties().getMarginLeft());
            setOffsetY(getReportProperties().getMarginTop());
            layout = new FontCache();
            fontTable = new Hashtable();

            // Order matters: checkPdfA reads certificateInfo, so loadCertificate must run first,
            // and the document id must exist before the encryptor is created because it is passed
            // to it.
            loadCertificate();
            checkPdfA();

            // Permissions are computed in every case but are only used by the encryptor.
            int permissions = computePermissions();
            if (isPdfAMode() || isEncrypted()) {
                computeDocumentId();
            }
            if (isEncrypted()) {
                encryptor = PdfEncryption.create(1, userPassword, ownerPassword, permissions, getReportId(), getDocumentId());
            }

            try {
                Properties props = getEngine().getUserProperties();
                if (props != null) {
                    // the option "navview" selects the navigation view of the PDF
                    navType = props.getProperty("navview", "");
                    // Only the two known navigation values are logged; any other value is kept but
                    // ignored by writeCatalog.
                    if ("bookmarks".equals(navType) || "pages".equals(navType)) {
                        BaseUtils.info("PDF Export navigation type: " + navType);
                    }
                } else if (BaseUtils.isDebug()) {
                    BaseUtils.debug("pdf export: user properties not defined");
                }
            } catch (Throwable t) {
                BaseUtils.error("can't read pdf property grouping");
                navType = "";
            }

            // Base objects are created after encryption and PDF/A are settled.
            createBaseObjects();

            replaceMissingChars = "true".equals(EngineUtils.configuration.get("pdf.replacemissingchar", "false"));
        } else {
            // A sub-renderer shares encryption and font tracking with its parent so all of its
            // output follows the same document settings.
            PdfRenderer parent = (PdfRenderer)getParentRenderer();
            encryptor = parent.encryptor;
            renderer = parent.renderer;
            setEncrypted(parent.isEncrypted());
        }
        // Marks pagination as triggered for every renderer, root or not.
        setPaginationTriggered(true);
    }

    @Override
    protected ReportRenderer createSubRenderer() {
        // Shares the root collections by reference so objects created in a subreport land in the
        // same document. objectCount is only a copy, but createObject on a sub-renderer forwards
        // to the parent, so numbering stays in one place.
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
        // Only the root creates page objects; sub-renderers draw into lists handed over in
        // copyStateTo.
        if (id != 0) {
            return;
        }
        if (contentBuffer != null) {
            contentBuffer.reset();
        }
        pageClosed = false;
        // Object count at page start, used by rebuildPage to drop an unfinished page.
        pageStartCount = pdfObjects.size();
        // Clears font and color caches so the first text and paint on the new page write their
        // operators again.
        resetTextState();

        // Creates the page object and its parts in a fixed order; the aux and overlay lists are
        // detached, so they get no object number and are merged into the content in writePage.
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

        // Line and fill caches start as unknown on every page, and the transparency flag starts
        // false.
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
        // Only the root writes the document.
        if (id != 0) {
            return;
        }
        // A second call does nothing, whether the first call succeeded or not.
        if (finished) {
            return;
        }
        try {
            // Missing base objects are reported as bits; only when all exist is the last page
            // completed by rebuildPage, whose bits form the error code otherwise. For example, an
            // export in which no page was ever started makes rebuildPage return 240 and the export
            // fails.
            int result = checkStreamsMissing();
            if (result == 0) {
                result = rebuildPage();
            }
            if (result != 0) {
                throw new ReportException("PDF Export error " + result, 0);
            }

            // Deferred entries are ElementStates drawn now that the page count is known. The list
            // is first cut back to the size recorded at the last closed page, dropping entries
            // from an unfinished page.
            ObjectList errors = getDeferredErrors();
            if (errors != null) {
                setPageCountKnown(true);
                int prevFontIdx = -1;
                int prevpage = lastPageNumber - savedFlag;
                errors.setSize(pendingCount);
                contentObject = null;
                // Entries are grouped by page: when savedPage changes, the previous page's extra
                // content object is finished, and the page object stored in the entry supplies the
                // new content object and annotation list.
                for (int i = 0; i < errors.size(); i++) {
                    ElementState state = (ElementState)errors.elementAt(i);
                    if (state.element != null) {
                        if (prevFontIdx != state.savedPage - 1) {
                            if (contentObject != null) {
                                contentObject.finish();
                            }
                            contentObject = null;
                            prevFontIdx = state.savedPage - 1;
                            annotsRef = (PdfStream)state.pendingData;
                            // An entry without a stored page object is skipped, and later entries
                            // of the same page are drawn into no content object.
                            if (annotsRef == null) {
                                continue;
                            }
                            contentObject = (PdfStream)annotsRef.getUserData(1);
                            annotationList = (PdfStream)annotsRef.getUserData(2);
                            coord = null;
                        }
                        // Text state is reset around each entry so font and colors are written
                        // again inside each deferred block.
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
                // bStream and hasPrevious are constant false, so both PDF/A objects are created
                // with stream type 0 as children of the catalog.
                PdfStream iccObj = createObject(35, signatureRoot, bStream, hasPrevious ? 1 : 0);
                OutputIntentWriter oiwriter = new OutputIntentWriter();
                byte[] iccProf = oiwriter.getDefaultIccProfile();
                iccObj.buffer.write(BaseUtils.getBytes("<</N 3 "));
                // The ICC profile follows the /N 3 entry and is written as stream data through
                // encodeBytes.
                encodeBytes(iccObj.buffer, iccProf, iccProf.length, iccObj.objectNumber, 0, false);
                // The output intent and metadata entries are passed to writeCatalog as extra
                // catalog data.
                pdfaIntent = oiwriter.buildOutputIntent(iccObj.objectHeader);

                // write the metadata
                PdfStream dsObj = createObject(36, signatureRoot, bStream, hasPrevious ? 1 : 0);
                XmpMetadataWriter dswriter = new XmpMetadataWriter(getSummaryInfo(), documentMetadata, this);
                byte[] dsCont = dswriter.createXmpMetadata();
                dsObj.buffer.write(BaseUtils.getBytes("<</Type/Metadata/Subtype/XML/Length "));
                writeStreamData(dsObj.buffer, dsCont);
                pdfaMetadata = dswriter.createMetadataEntry(dsObj.objectHeader);
            }
            // The catalog takes the outline root, the signature fields as AcroForm, the navigation
            // mode and the PDF/A entries. The page tree gets the paper size in points by integer
            // division, e.g. 11906 x 16838 twips gives 595 x 841.
            writeCatalog(signatureRoot, groupRoot, currentGroupNode, signatureFields, navType, pdfaIntent, pdfaMetadata);
            writePageTree(groupRoot, paperWidthTwips / 20, pageHeight / 20);

            writeOutlines();
            writeSignatureFields();

            // Each page's annotation list is finished only now, after the signature fields were
            // added to it.
            ObjectList pages = groupRoot.children;
            for (int i2 = 0; i2 < pages.size(); i2++) {
                PdfStream resources = (PdfStream)pages.elementAt(i2);
                PdfStream aux = (PdfStream)resources.getUserData(2);
                if (aux != null) {
                    aux.finish();
                }
            }

            // Fonts are prepared after all text, including deferred elements, has been drawn; a
            // failing font is logged and skipped.
            prepareFonts();
            currentGroupNode.finish();
            writeInfo();

            // Encrypted documents take the id from the encryptor after the encryption object has
            // been created; PDF/A documents use the hex form of documentId; others get no /ID.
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
        // Each missing object adds its own bit, e.g. missing groupRoot and currentGroupNode give 4
        // + 8 = 12.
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
        // Returns 0 when nothing was missing, otherwise the sum of the bits 16, 32, 64 and 128 for
        // the page parts that had to be created.
        int result = 0;

        // A page whose closed flag is true, or missing, needs nothing. A started page that was
        // never closed is dropped when an earlier page exists: objects created since its start are
        // removed, numbering rewinds to pageStartCount and the page tree is trimmed.
        if (annotsRef != null) {
            Object closed;
            if ((closed = annotsRef.getUserData(3)) == null || ((Boolean) closed).booleanValue()) {
                return 0;
            }
            if (!pageClosed && savedPageObject != null) {
                pdfObjects.setSize(pageStartCount);
                annotsRef = savedPageObject;
                objectCount = pageStartCount;
                groupRoot.truncateChildren(1);
                return 0;
            }
        }
        // Otherwise any missing page parts are created and the page is written now, so the
        // document always ends with a complete page.
        resetTextState();
        if (annotsRef == null) {
            result += 16;
            annotsRef = createObject(3, groupRoot, false, 4);
            groupRoot.addElement(annotsRef);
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
        // The same user data layout as onPageStart, so writePage and onReportFinish can read the
        // page.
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

    /**
     * Forgets the current font, size, metrics and index, and the stroke caches, so the next text
     * writes its font and colors.
     */
    private void resetTextState() {
        this.currentFont = null;
        this.currentFontSize = -1;
        this.currentFontMetrics = null;
        this.fontIndex = -1;
        resetStrokeState();
    }

    /**
     * -1 means unknown for every cache, so the next color or line operation writes its operator
     * without comparing.
     */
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
        // The open block is closed first so its closing operators are written before the counts
        // are taken; a later truncation then removes whole blocks only.
        applyPendingState();
        // Counts of all lists are recorded here and truncated to in restoreBuffers; overlayObjects
        // must exist when this runs.
        contentCount = contentObject.children != null ? contentObject.children.size() : 0;
        overlayCount = overlayObjects.children == null ? 0 : overlayObjects.children.size();
        if (auxObjects != null && auxObjects.children != null) {
            auxCount = auxObjects.children.size();
        }
        savedElement = renderContext;

        // Font state is copied into the saved* fields here; restoreFields reads the pending*
        // fields instead.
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
        // Deferred entries added after this point belong to the band and are dropped on rollback.
        pendingCount = getDeferredErrors() != null ? getDeferredErrors().size() : 0;
    }

    /**
     * Fills the given mark with every list size and cache restoreState needs; a null mark is an
     * error and throws.
     */
    private void saveState(PdfGraphicsState state) {
        applyPendingState();
        if (state == null) {
            throw new RuntimeException("saveState: save_point=null");
        }
        state.alphaStroke = contentObject.children != null ? contentObject.children.size() : 0;
        state.boxHeight = overlayObjects.children != null ? overlayObjects.children.size() : 0;
        if (auxObjects != null) {
            state.cornerRadius = auxObjects.children == null ? 0 : auxObjects.children.size();
        }
        state.elementRef = renderContext;
        state.drawState = currentFont;
        state.drawFlags = currentFontSize;
        state.fontMetrics = currentFontMetrics;
        state.baseY = fontIndex;
        state.fillColor = fillColor;
        state.alpha = savedLineWidth;
        state.fillIndex = strokeColor;
        state.alphaFill = fillCache;
        state.savedScale = fillAlpha;
        // currentStream and annotationList must exist here; only their children lists may be null.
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
        // Clip depth and the draw state are stored so restoreState can undo clips opened inside
        // the transaction.
        state.dashIndex = getClipDepth();
        state.fillState = drawState;
    }

    /** Closes the open content block, if any. */
    private void applyPendingState() {
        // Nothing to close when no block is open; otherwise the block is closed and forgotten so
        // the next drawing opens a new one.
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
        // Channels are stored as fractions of 255; the blue, green and red order of assignment has
        // no effect on the result.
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
        // Same conversion as setFillColor, but into the array written by writeFillColor.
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
        // Returns false only when the same font object, size and style are already current and the
        // style is not marked dirty; otherwise the font and size become current and true tells
        // drawTextSegment to write the font operator.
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
        // Search order: the given font first, then every other font in fontList. A candidate must
        // match name and style; type 4 fonts must also match with the stricter fourth argument
        // true, else the first one is remembered as a wildcard; other fonts are taken for empty
        // text, when canDisplayQuick passes, or when the text key equals the font key and
        // canDisplay passes.
        long ukey = -1;
        if (text == null) {
            text = "";
        }
        UnicodeBlockSet blocks = null;
        boolean disableSubset = false;
        boolean wildcard = false;
        PdfFont wildCardFont = null;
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
                // The text key is computed at most once and reused for all later candidates.
                ukey = PdfFont.computeKey(text, fontName);
                if (ukey == font.fontKey && font.canDisplay(text)) {
                    return font;
                }
            }
        }
        int n = fontList.size();
        for (int i = 0; i < n; i++) {
            PdfFont f = (PdfFont)fontList.elementAt(i);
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
        // A remembered type 4 font is reused for a name the system does not know, and that name is
        // added to the font so later searches match it directly.
        if (wildCardFont != null && !FontUtil.hasFont(fontName, fontStyle)) {
            wildCardFont.addFontName(fontName);
            return wildCardFont;
        }
        // On failure the text key is left in fontId for the caller that creates the font; it stays
        // -1 when no key was needed and FontUtil is disabled.
        if (ukey == -1 && FontUtil.enabled) {
            ukey = PdfFont.computeKey(text, fontName);
        }
        fontId = ukey;
        return null;
    }


    /**
     * ContentBlock currently open for drawing. closeContent sets it to null, and most drawing
     * helpers open a new block when it is null or a text block.
     */
    private ContentBlock contentStream2;

    /**
     * Reused scratch buffer for font resource names in writeFontResource.
     */
    private transient BinaryWriter objectBuffer;

    /**
     * Holds pending text bytes; flushBuffer fills it from clipBuffer and takeBuffer copies it
     * back, and strokeLine moves it into clipBuffer when clipBuffer is empty.
     */
    private BinaryWriter bodyBuffer = new BinaryWriter();

    /**
     * Line style last written; drawElementBorders skips writeLineStyle for a side with the same
     * style and width.
     */
    private int currentLineStyle = -1;

    /**
     * Line width last written, compared together with currentLineStyle.
     */
    private int currentLineWidth = -1;

    /**
     * Four saved values with defaults; applyState writes them into the renderer's color and line
     * caches and clears them to -1.
     */
    class LineState {

        private int lineWidth = -1;
        private int lineCap = -1;
        private int lineJoin = 0;
        private int miterLimit = 20;

        private void applyState() {
            strokeColor = lineWidth;
            fillColor = lineCap;
            currentLineStyle = lineJoin;
            currentLineWidth = miterLimit;
            clear();
        }

        private void clear() {
            lineWidth = -1;
            lineCap = -1;
            lineJoin = -1;
            miterLimit = -1;
        }
    }

    /**
     * Finds an existing font. If no font exists a new font description is
     * written.
     *
     * @param name                  the font name
     * @param fontstyle             font style, one of Font.PLAIN, Font.ITALIC and Font.BOLD
     * @param unicodeBlockSetString the unicode block set of the font as string
     * @param f                     use last font
     * @return an existing or new create font object.
     */
    DrawState findFont(String name, int fontstyle, String unicodeBlockSetString, DrawState f) {
        // Only the two low style bits (bold and italic) are kept, e.g. style 7 becomes 3.
        fontstyle = fontstyle & 3;
        UnicodeBlockSet unicodeBlockSet = null;
        // PDF/A and subset modes search by unicode block set; the default mode searches with the
        // block set string as text.
        if (isPdfAMode()) {
            unicodeBlockSet = UnicodeBlockSet.fromString(unicodeBlockSetString);
            f = findFont(unicodeBlockSet, name, fontstyle, f);
        } else if (isSubsetFonts()) {
            unicodeBlockSet = UnicodeBlockSet.fromString(unicodeBlockSetString);
            f = findFontForName(unicodeBlockSet, name, fontstyle, f, unicodeBlockSetString);
        } else {
            f = findFont(unicodeBlockSetString, name, fontstyle, f);
        }
        // When nothing fits, a new type 16 font is created, which also adds it to fontList. PDF/A
        // and subset fonts carry the block set; otherwise the name hash is computed when no search
        // left one in fontId.
        if (f == null) {
            f = (DrawState) createObject(16, null, false, 1);
            if (isPdfAMode() || isSubsetFonts()) {
                f.setUnicodeBlockSet(unicodeBlockSet);
            } else if (FontUtil.enabled && fontId == -1) {
                fontId = DrawState.getFontId(unicodeBlockSetString, name);
            }
            f.setFont(name, fontstyle, fontId);
            writeFontResource(f);
        }
        // Every font returned, found or new, is added once to the current page's font list.
        if (currentObject.children == null) {
            currentObject.children = new ObjectList();
        }
        if (currentObject.children.indexOf(f) == -1) {
            currentObject.children.addElement(f);
        }
        return f;
    }

    /**
     * The resource name is FONT_RESOURCE_PREFIX followed by the number of fonts after creation, so
     * the first font gets 1; drawTextSegment writes this name before the font size.
     */
    private void writeFontResource(DrawState f) {
        if (f == null) {
            BaseUtils.error("err 13: f==null");
            return;
        }
        if (objectBuffer == null) {
            objectBuffer = new BinaryWriter();
        } else {
            objectBuffer.reset();
        }
        objectBuffer.write(PdfConstants.FONT_RESOURCE_PREFIX);
        objectBuffer.writeInt(fontList.size());
        f.setUserData(0, objectBuffer.toByteArray());
    }

    /**
     * Moves to (fx, fy), draws lines to (tx, fy), (tx, ty) and (fx, ty), then fills and closes the
     * path.
     */
    private void writeRectPath(BinaryWriter out, int fx, int fy, int tx, int ty) {
        out.writeCoord(fx);
        out.write(' ');
        out.writeCoord(fy);
        out.write(PdfConstants.MOVE_TO);
        out.writeCoord(tx);
        out.write(' ');
        out.writeCoord(fy);
        out.write(PdfConstants.LINE_TO);
        out.writeCoord(tx);
        out.write(' ');
        out.writeCoord(ty);
        out.write(PdfConstants.LINE_TO);
        out.writeCoord(fx);
        out.write(' ');
        out.writeCoord(ty);
        out.write(PdfConstants.LINE_TO);
        out.write(PdfConstants.FILL_PATH_CLOSE);
    }

    /**
     * Draws borders and background of an element.
     *
     * @param e      the element
     * @param c      the content block to write to
     * @param startx the x position
     * @param starty the y position
     * @param endx   the width
     * @param endy   the height
     * @param doDraw whether the border lines are drawn
     * @return the additional height taken by the borders and the shadow
     */
    int drawElementBorders(Element e, ContentBlock c, int startx, int starty, int endx, int endy, boolean doDraw) {
        // Returns the extra height the borders add. Inputs are twips; y is flipped once with
        // toPdfY and the bottom edge is top minus the height, so all y values below grow upwards.
        int diff = 0;
        int left = startx;
        int right = startx + endx;
        int top = toPdfY(starty);
        int bottom = top - endy;
        // The border width comes from minHeight: e.g. 20 gives eps 2, ep2 25 and eps2 40. Single
        // lines lie ep2 outside the element, the outer line of a double border ep2 + eps2 outside.
        int epsi = e.minHeight;
        int eps = epsi / 10;
        int ep2 = epsi / 2 + 15;
        int eps2 = epsi * 2;
        int b_left = BorderUtil.getLeftBorderStyle(e);
        int b_top = BorderUtil.getTopBorderStyle(e);
        int b_right = BorderUtil.getRightBorderStyle(e);
        int b_bottom = BorderUtil.getBottomBorderStyle(e);
        // alpha of the background color, no fill if 0
        int backAlpha = ColorUtil.getAlpha(BorderUtil.getBackColor(e));

        // inner and outer lines of double borders
        frameLeft = left;
        int helpLeft = left;
        frameRight = right;
        int helpRight = right;
        int helpLeftShad = left;
        int helpRightShad = right;
        frameTop = top;
        int helpTop = top;
        frameBottom = bottom;
        int helpBottom = bottom;
        int helpTopShad = top;
        int helpBottomShad = bottom;

        boolean drawShadow = BorderUtil.hasDropShadow(e);
        // True when all four sides share one non-zero style; then the frame is drawn as one
        // rectangle instead of four lines.
        boolean all = b_left != 0 && b_top == b_left && b_right == b_left && b_bottom == b_left;

        // Left and top are widened before the all-sides branch because its rectangles start at
        // these values.
        if (b_left > 0) {
            left -= ep2;
            frameLeft = (b_left == 2) ? left - eps2 : left;
            helpLeft = left - eps;
            helpLeftShad = frameLeft - eps;
        }
        // Shadow offsets are stored even when no shadow is drawn; they use the outer frame.
        arrowPoints[0] = frameLeft + 75;
        if (b_top > 0) {
            top += ep2;
            frameTop = (b_top == 2) ? top + eps2 : top;
            helpTop = top + eps;
            helpTopShad = frameTop + eps;
        }
        arrowPoints[2] = frameTop - 75;

        // All sides: style 2 is stroked as single lines (op 1), and op 0 when doDraw is false, so
        // only the background fill is written.
        if (all) {
            int op2 = b_left;
            if (op2 == 2) {
                op2 = 1;
            }
            if (!doDraw) {
                op2 = 0;
            }

            // Dot length: the border width for style 1 and 10 for other styles.
            int w = b_left != 1 ? 10 : epsi;
            writeRect(left, top, endx + 2 * ep2, endy + 2 * ep2, c.content, op2, w, backAlpha);

            if (b_left == 1) {
                diff += ep2;
            } else if (b_left == 2) {
                // A double border adds an outer rectangle eps2 further out with no fill, and its
                // height joins the result.
                writeRect(frameLeft, frameTop, endx + 2 * ep2 + 2 * eps2, endy + 2 * ep2 + 2 * eps2, c.content, op2, w, 0);
                diff += ep2 + eps2;
            }

            // Without a shadow the all-sides case ends here; the border height is returned only
            // when EngineUtils.isBorderHeightIncluded is true.
            if (!drawShadow || !doDraw) {
                if (EngineUtils.isBorderHeightIncluded()) {
                    return diff;
                } else {
                    return 0;
                }
            }
        }

        if (b_right > 0) {
            right += ep2;
            frameRight = b_right == 2 ? right + eps2 : right;
            helpRight = right + eps;
            helpRightShad = frameRight + eps;
        }
        arrowPoints[1] = frameRight + 37;

        if (b_bottom > 0) {
            bottom -= ep2;
            diff += ep2;
            if (b_bottom == 2) {
                frameBottom = bottom - eps2;
                diff += eps2;
            } else {
                frameBottom = bottom;
            }
            // The side lines end 7 twips short of the full inner offset at the bottom.
            helpBottom = bottom - eps + 7;
            helpBottomShad = frameBottom - eps + 7;
        }
        arrowPoints[3] = frameBottom - 37 - epsi / 2;

        // All sides with a shadow returns here. With the border height included, 75 twips are
        // added and the ep2 (and eps2) from the bottom are taken off again, e.g. style 1 with
        // minHeight 20 gives 25 + 25 + 75 - 25 = 100; otherwise a fixed 100 is added.
        if (all && BorderUtil.hasDropShadow(e)) {
            if (EngineUtils.isBorderHeightIncluded()) {
                diff += 75;
                diff -= ep2;
                if (b_bottom == 2) {
                    diff -= eps2;
                }
            } else {
                diff += 100;
            }
            return diff;
        }
        // The background is filled as a rectangle path before any line is drawn.
        if (backAlpha != 0) {
            writeRectPath(c.content, left, top, right, bottom);
        }

        // Sides are drawn top, right, bottom, left; the top always writes its line style, the
        // others only when style or width differ from the last written.
        if (doDraw && b_top > 0) {
            writeLineStyle(b_top, epsi, c.content);
            if (b_top == 2) {
                drawBorderLines(helpLeft, top, helpRight, top, c.content);
                drawBorderLines(helpLeftShad, frameTop, helpRightShad, frameTop, c.content);
            } else {
                drawBorderLines(helpLeftShad, frameTop, helpRightShad, frameTop, c.content);
            }
        }
        if (doDraw && b_right > 0) {
            if (b_right != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_right, epsi, c.content);
            }
            if (b_right == 2) {
                drawBorderLines(right, helpTop, right, helpBottom, c.content);
                drawBorderLines(frameRight, helpTopShad, frameRight, helpBottomShad, c.content);
            } else {
                drawBorderLines(right, helpTopShad, right, helpBottomShad, c.content);
            }
        }
        if (doDraw && b_bottom > 0) {
            if (b_bottom != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_bottom, epsi, c.content);
            }
            if (b_bottom == 2) {
                drawBorderLines(helpRight, bottom, helpLeft, bottom, c.content);
                drawBorderLines(helpRightShad, frameBottom, helpLeftShad, frameBottom, c.content);
            } else {
                drawBorderLines(helpRightShad, bottom, helpLeftShad, bottom, c.content);
            }
        }
        if (doDraw && b_left > 0) {
            if (b_left != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_left, epsi, c.content);
            }
            if (b_left == 2) {
                drawBorderLines(left, helpBottom, left, helpTop, c.content);
                drawBorderLines(frameLeft, helpBottomShad, frameLeft, helpTopShad, c.content);
            } else {
                drawBorderLines(left, helpBottomShad, left, helpTopShad, c.content);
            }
        }

        // The shadow adds 75 twips when border height counts and 100 otherwise.
        if (doDraw && BorderUtil.hasDropShadow(e)) {
            if (EngineUtils.isBorderHeightIncluded()) {
                diff += 75;
            } else {
                diff += 100;
            }
        }
        return diff;
    }

    /**
     * Classifies a code point by fixed ranges and lists. Below 63 everything except 34, 36 and 39
     * is true; from 63 to 122 only 91, 93 and 95; 123 to 126 are true; 913 to 982 are true except
     * the listed values; 9830 and up is false. For example 65 gives false and 91 true.
     */
    static boolean isSpecialChar(int c) {
        if (c <= 247) {
            if (c < 63) {
                switch (c) {
                    case 34:
                    case 36:
                    case 39:
                        return false;
                    default:
                        return true;
                }
            } else if (c <= 122) {
                switch (c) {
                    case 91:
                    case 93:
                    case 95:
                        return true;
                    default:
                        return false;
                }
            } else if (c <= 126) {
                return true;
            }
            switch (c) {
                case 169:
                case 172:
                case 174:
                case 176:
                case 177:
                case 215:
                case 247:
                    return true;
                default:
                    return false;
            }
        }
        if (c < 8592) {
            if (c <= 912) {
                return false;
            } else if (c <= 982) {
                switch (c) {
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
            switch (c) {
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
        } else if (c <= 8839) {
            if (c <= 8596) {
                return true;
            } else if (c < 8656) {
                return false;
            } else if (c <= 8660) {
                return true;
            } else if (c < 8704) {
                return false;
            } else if (c <= 8713) {
                switch (c) {
                    case 8705:
                    case 8708:
                        return false;
                    default:
                        return true;
                }
            } else if (c < 8743) {
                switch (c) {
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
            } else if (c <= 8747) {
                return true;
            } else if (c < 8834) {
                switch (c) {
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
            } else if (c == 8837) {
                return false;
            } else {
                return true;
            }
        } else if (c < 9830) {
            switch (c) {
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
            }
        }
        return false;
    }

    /**
     * Null counts as no text block.
     */
    private boolean hasTextType(ContentBlock f) {

        if (f == null) {
            return false;
        }
        return f.isTextType();
    }

    /**
     * Writes TEXT_RENDER_FILL and the identity matrix 1 0 0 1 0 0 with TEXT_MATRIX, then sets the
     * tracked position to 0,0 so the next relative move starts from the origin of the new matrix.
     */
    private void writeGraphicsDefaults(BinaryWriter grw) {
        grw.write(PdfConstants.TEXT_RENDER_FILL);
        grw.writeInt(1);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(1);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(PdfConstants.TEXT_MATRIX);
        resetPosition();
    }

    @Override
    protected int layoutDatabasePicture(DatabasePicture e) throws ReportException {
        // A failing field read leaves po null, which ImageFactory turns into no image and the
        // element takes no height.
        Object po = null;
        try {
            po = getDataCursor().getValue(false, e.field);
        } catch (ReportException e2) {
            //Ignore
        }

        BlobImage bimg = ImageFactory.fromObject(po);
        if (bimg == null) {
            return 0;
        }
        // Element size in twips is divided by 15 to get the pixel size of the image.
        Image img = bimg.getImage(e.getWidth() / 15, e.getHeight() / 15);
        e.setDecodedImage(bimg);
        // Data that cannot be decoded is shown as an image of the localized message, and the
        // message is logged.
        if (img == null) {
            String msg = LocalizedMessages.getMsg("UnknownBlobData");
            img = ImageFactory.createTextImage(msg, e.width / 15, e.height / 15);
            BaseUtils.error(msg);
        }

        return drawImageElement(img, e, bimg, true);
    }

    private int drawImageElement(Image img, AbstractPictureElement e, BlobImage bimg, boolean doDraw) {
        // The image writer is shared by all pictures of this renderer.
        if (bookmarkRoot == null) {
            bookmarkRoot = new PdfImageWriter(this);
        }
        int h = bookmarkRoot.writePicture(img, e, bimg, true);
        return h;
    }

    private void drawImageAt(Image img, int wd, int hgt, int x1, int y1, boolean doPdfIsEncrypted, String pack) {
        if (bookmarkRoot == null) {
            bookmarkRoot = new PdfImageWriter(this);
        }
        bookmarkRoot.writeImageData(img, wd, hgt, x1, y1);
    }

    /**
     * Writes an image XObject. Color space: gray for masks, indexed RGB referring to the palette
     * object for an IndexColorModel (highest index is the map size minus one, e.g. 256 entries
     * give 255), otherwise RGB.
     */
    private PdfStream createImageObject(int ix, int iy, ColorModel cm, int paletteEntry, byte[] imageData, int firlen, byte[] imgData2, boolean grey) {
        PdfStream pi = createObject(6, null, false, 1);
        BinaryWriter buf = pi.buffer;
        buf.write(PdfConstants.IMAGE_XOBJECT_START);
        buf.writeInt(ix);
        buf.write(PdfConstants.HEIGHT_KEY);
        buf.writeInt(iy);
        buf.write(PdfConstants.BITS_PER_COMPONENT_8);
        if (grey) {
            buf.write(PdfConstants.COLORSPACE_GRAY);
        } else if (cm instanceof IndexColorModel) {
            buf.write(PdfConstants.COLORSPACE_INDEXED_RGB);
            buf.write(' ');
            buf.writeInt(((IndexColorModel)cm).getMapSize() - 1);
            buf.write(' ');
            buf.writeInt(paletteEntry);
            buf.write(PdfConstants.REF_END);
            buf.write(']');
        } else {
            buf.write(PdfConstants.COLORSPACE_RGB);
        }
        // Alpha data becomes a separate gray image, created recursively without a mask of its own
        // and referenced as /SMask.
        if (imgData2 != null && imgData2.length != 0) {
            PdfStream sm = createImageObject(ix, iy, null, 0, imgData2, imgData2.length, null, true);
            buf.write(BaseUtils.getBytes("/SMask "));
            buf.write(sm.objectHeader);
        }
        // Data path: encrypted via encodeBytes; otherwise deflated through the shared compress
        // buffer when saveStateEnabled is true; otherwise raw with firlen as length.
        if (isEncrypted()) {
            encodeBytes(buf, imageData, imageData.length, pi.objectNumber, 0, false);
        } else if (isSaveStateEnabled()) {
            buf.write(PdfConstants.FLATE_LENGTH_KEY);
            compress(imageData, imageData.length);
            buf.writeInt(getContentBuffer().size());
            buf.write(PdfConstants.STREAM_START_SPACED);
            // The compressed bytes are copied out and the shared buffer reset at once, because the
            // next compress call overwrites it.
            getContentBuffer().writeTo(buf);
            getContentBuffer().reset();
            buf.write(PdfConstants.STREAM_END_DUP);
        } else {
            buf.write(PdfConstants.LENGTH_KEY);
            buf.writeInt(firlen);
            buf.write(PdfConstants.STREAM_START);
            buf.write(imageData);
            buf.write(PdfConstants.STREAM_END);
        }
        // Names come from the same counter as nextImageName, so they stay unique within the
        // document.
        byte[] imgn = BaseUtils.getBytes("/Im" + imageCount++);
        pi.setUserData(0, imgn);
        return pi;
    }

    /**
     * Creates the image object, adds it once to the page's XObject list and, when requested,
     * writes the drawing block using the two matrices.
     */
    byte[] createImageBytes(int xa, int ya, double[] matrix1, double[] matrix2, ColorModel cm, int paletteEntry, byte[] imgData, int firlen, byte[] imgData2, BinaryWriter result, boolean setDefault) {
        PdfStream pi = createImageObject(xa, ya, cm, paletteEntry, imgData, firlen, imgData2, false);
        byte[] imgn = (byte[])pi.getUserData(0);
        currentStream.addUnique(pi);
        if (setDefault) {
            writeGradientContent(matrix1, matrix2, imgn, result);
        }
        return imgn;
    }

    /**
     * Closes any open block and draws the image in a new one: the matrix width 0 0 height x y
     * scales the unit image square, and zero sizes become 1 so the matrix is never degenerate.
     */
    void writeImageContent(int xa, int ya, int width, int height, byte[] imgn) {
        // Still Image: transformation of x and y
        if (contentStream2 != null) {
            contentStream2.closeContent();
        }
        contentStream2 = new ContentBlock(6, null);
        BinaryWriter out = contentStream2.content;
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        writeContentHeader(out);
        out.writeCoord(width);
        out.write(' ');
        out.write('0');
        out.write('.');
        out.write(' ');
        out.write('0');
        out.write('.');
        out.write(' ');
        out.writeCoord(height);
        out.write(' ');
        writeCoordinates(out, xa, ya, false, PdfConstants.CONCAT_MATRIX);
        out.write(imgn);
        out.write(PdfConstants.DO_XOBJECT);
        // The state opened by writeContentHeader is closed and the block is finished at once, so
        // later drawing opens its own block.
        popGraphicsState(out);
        applyPendingState();
    }

    /**
     * Like writeImageContent, but positions the image with up to two transforms and writes into a
     * block seeded with the given result buffer.
     */
    private void writeGradientContent(double[] matrix1, double[] matrix2, byte[] imgn, BinaryWriter result) {
        // Still Image: transformation of x and y
        contentStream2 = new ContentBlock(6, false, false, result, false);
        BinaryWriter out = contentStream2.content;
        writeContentHeader(out);
        if (matrix2 != null) {
            writeTransform(out, matrix2, false);
        }
        writeTransform(out, matrix1, false);
        out.write(imgn);
        out.write(PdfConstants.DO_XOBJECT);
        popGraphicsState(out);
        applyPendingState();
    }

    /**
     * Packs the palette as R, G and B bytes per entry, e.g. 16 entries give 48 bytes, and returns
     * the object number createImageObject references.
     */
    int createPaletteObject(IndexColorModel cm) {
        int len = cm.getMapSize();
        byte[] b = new byte[3 * len];
        for (int i = 0; i < len; i++) {
            b[3 * i] = (byte)cm.getRed(i);
            b[3 * i + 1] = (byte)cm.getGreen(i);
            b[3 * i + 2] = (byte)cm.getBlue(i);
        }
        PdfStream pi = createObject(14, null, false, 0);
        BinaryWriter buf = pi.buffer;
        buf.write(PdfConstants.LENGTH_DICT_START);
        buf.writeInt(3 * len);
        if (isEncrypted()) {
            encodeBytes(buf, b, b.length, pi.objectNumber, 0, false);
            buf.write(PdfConstants.STREAM_END);
        } else {
            buf.write(PdfConstants.STREAM_START);
            buf.write(b);
            buf.write(PdfConstants.STREAM_END);
        }
        return pi.objectNumber;
    }

    @Override
    protected int layoutPicture(Picture e) {
        // Without an image the element still takes its space: y plus height is returned.
        Image img = e.createImage(this);
        if (img == null) {
            return e.y + e.height;
        }

        return drawImageElement(img, e, e.getEmbedding(), true);
    }

    @Override
    protected int layoutGenericElement(Element e) {
        // The element is drawn as a Chart2 onto a Graphics2D from createGraphics; any throwable is
        // stored as the engine's error message and logged, and the height computed so far is
        // returned.
        int h = e.y + e.height;
        try {
            beginState(beginStream(7));

            h = layoutElementWithBorders(e.x, e.y, e.width, e.height, e, contentBuffer);
            // Unless border height is included, the result falls back to the element's own bottom.
            if (!EngineUtils.isBorderHeightIncluded()) {
                h = e.y + e.height;
            }

            Chart2 ge2 = (Chart2)e;
            Graphics2D g2 = createGraphics();
            ge2.draw(g2);
            if (g2 instanceof PdfGraphics) {
                ((PdfGraphics) g2).dispose();
            }
            // State pushed by the chart drawing is dropped after the chart.
            clearStateStack();
        } catch (Throwable t) {
            //Create a message.
            getEngine().setErrorMsg(t.getMessage());
            BaseUtils.error(getEngine().getErrorMsg());
        }
        return h;
    }

    @Override
    protected void drawLineSegment(int x1, int y1, int x2, int y2, Line line, boolean doDraw) {
        // Nothing is drawn for line style 0 or a fully transparent color; PDF/A forces the alpha
        // to opaque.
        int l = Math.abs(y2 - y1);
        int color = BorderUtil.getForeColor(line);
        int alpha = ColorUtil.getAlpha(color);
        int lineStyle = line.getLineStyle();
        if (lineStyle == 0 || alpha == 0) {
            return;
        }
        if (isPdfAMode()) {
            alpha = 255;
        }
        // A zero width is drawn as 10 twips.
        int width = line.evaluateMinHeight(this);
        if (width == 0) {
            width = 10;
        }
        // Lines are forced to be horizontal or vertical: the longer direction wins, and the other
        // coordinate becomes the smaller value plus half the width; e.g. (0,100) to (500,110) with
        // width 20 becomes y1 = y2 = 110.
        if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
            x1 = Math.min(x1, x2) + width / 2;
            x2 = x1;
        } else {
            y1 = Math.min(y1, y2) + width / 2;
            y2 = y1;
        }

        // Draw only inside borders
        if (id == 0) {
            if (x1 + getReportProperties().getMarginLeft() > getReportProperties().getPaperWidth() - getReportProperties().getMarginRight()) {
                x1 = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
            }
            if (x2 + getReportProperties().getMarginLeft() > getReportProperties().getPaperWidth() - getReportProperties().getMarginRight()) {
                x2 = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
            }
            if (y1 + getReportProperties().getMarginTop() > getReportProperties().getPaperHeight() - getReportProperties().getMarginBottom()) {
                y1 = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom();
            }
            if (y2 + getReportProperties().getMarginTop() > getReportProperties().getPaperHeight() - getReportProperties().getMarginBottom()) {
                y2 = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom();
            }
        } else {
            if (x1 > getReportProperties().getPaperWidth()) {
                x1 = getReportProperties().getPaperWidth();
            }
            if (x2 > getReportProperties().getPaperWidth()) {
                x2 = getReportProperties().getPaperWidth();
            }
            if (y1 > getReportProperties().getPaperHeight()) {
                y1 = getReportProperties().getPaperHeight();
            }
            if (y2 > getReportProperties().getPaperHeight()) {
                y2 = getReportProperties().getPaperHeight();
            }
        }

        int fx = x1 + (subreportOffsetX + currentX);
        int tx = x2 + (subreportOffsetX + currentX);
        int fy = y1 + subreportOffsetY;
        int ty = y2 + subreportOffsetY;

        // Writes something only with pen
        boolean filleffect = applyPaint(alpha, color & 0xffffff, false, true);
        fx += getOffsetX();
        tx += getOffsetX();
        fy += getOffsetY();
        ty += getOffsetY();
        strokeLine(fx, fy, tx, ty, lineStyle, width);
        if (filleffect) {
            popGraphicsState(contentStream2.content);
            decrementStackLevel();
        }
    }

    /**
     * Pending text bytes move from bodyBuffer into clipBuffer when clipBuffer is empty, then a new
     * block takes clipBuffer's bytes.
     */
    private int strokeLine(int x1, int startY, int x2, int endY, int lineStyle, int width) {

        if (clipBuffer.size() == 0 && bodyBuffer.size() != 0) {
            bodyBuffer.writeTo(clipBuffer);
        }
        contentStream2 = new ContentBlock(3, false, isInSignature(), clipBuffer, true);

        int fy = toPdfY(startY);
        int ty = toPdfY(endY);

        if (width == 0) {
            width = 10;
        }
        applyLineStyle(lineStyle, width);
        BinaryWriter out = contentStream2.content;

        // style 2 draws a second parallel line
        if (lineStyle == 2) {
            // Style 2 draws a second parallel line two widths away, to the right of vertical lines
            // and below horizontal ones. The return value is the vertical extent of the last line
            // drawn, 0 for horizontal lines.
            drawBorderLines(x1, fy, x2, ty, out);
            if (x1 == x2) {
                x2 += 2 * width;
                x1 = x2;
            } else {
                ty -= 2 * width;
                fy = ty;
            }
            drawBorderLines(x1, fy, x2, ty, out);
            return Math.abs(ty - fy);
        } else {
            drawBorderLines(x1, fy, x2, ty, out);
            return Math.abs(ty - fy);
        }
    }

    /**
     * @see PdfRenderer#overlayObjects
     */
    private int overlayMark;

    /**
     * Value for {@link PdfRenderer#savedLineWidth} to restore after a band.
     */
    private int pendingLineWidth = -1;

    /**
     * To remember current fillCache,
     */
    private int pendingFillCache = -1;

    /**
     * Pending fill alpha.
     */
    private int pendingFillAlpha = -1;

    /**
     * @see PdfRenderer#currentStream
     */
    private int currentStreamCount;

    /**
     * @see PdfRenderer#graphicsStateObject
     */
    private int graphicsStateCount;

    /**
     * @see PdfRenderer#shadingStream
     */
    private int shadingCount;

    /**
     * {@link FontCache} index.
     */
    private int pendingFontIndex = 0;

    /**
     * Pending font.
     */
    private transient DrawState pendingFont;

    /**
     * Pending font size.
     */
    private transient int pendingFontSize;

    /**
     * Pending font metrics.
     */
    private transient FontMetrics pendingFontMetrics;

    /**
     * Store saved shadows and border.
     */
    private CellSink savedBlock;

    /**
     * True if clipping or alpha color set.
     *
     * @see PdfRenderer#drawSubreportPage(ReportRenderer,Subreport,int,boolean,byte[])
     */
    private boolean alphaApplied;

    /**
     * Pending render context.
     *
     * @see ElementState
     */
    private ElementState pendingRenderContext = null;

    /*
     * ---------------------------------
     * method draw transactions
     * ---------------------------------
     */
    /**
     * The size of the deferred error list to restore.
     */
    private int deferredErrorCount;

    /**
     * Create a new and empty {@link RenderMark} for pdf usages.
     */
    @Override
    protected RenderMark createRenderState() {

        // A mark of the PDF type is required, since afterSaveTransaction and
        // afterRestoreTransaction cast to it.
        return new PdfGraphicsState();
    }

    /**
     * Save the current state.
     */
    @Override
    protected void afterSaveTransaction( RenderMark mark ) {

        // The open block is closed before the sizes are recorded.
        applyPendingState();
        saveState( ( PdfGraphicsState ) mark );
    }

    /**
     * Restore the current state.
     */
    @Override
    protected void afterRestoreTransaction( RenderMark mark ) {

        // Undoes everything drawn since the matching save.
        restoreState( ( PdfGraphicsState ) mark );
    }

    /**
     * Restore last saved state.
     */
    private void restoreState( PdfGraphicsState state ) {

        // Truncates every list to the sizes in the mark, undoing content, annotations and deferred
        // entries added since the save; e.g. 4 blocks at the save and 6 now leaves the first 4. If
        // the open block is no longer listed or lies past that size, it is forgotten so later
        // drawing does not write into a removed block.
        if( contentObject.children != null ) {
            if( contentStream2 != null ) {
                int pos = contentObject.children.indexOf( contentStream2 );
                if( pos == -1 || pos >= state.alphaStroke ) {
                    contentStream2 = null;
                }
            }
            contentObject.children.setSize( state.alphaStroke );
        }

        // overlayObjects must exist here; only its children list is checked for null.
        if( overlayObjects.children != null ) {
            overlayObjects.children.setSize( state.boxHeight );
        }

        if( auxObjects != null && auxObjects.children != null ) {
            auxObjects.children.setSize( state.cornerRadius );
        }
        renderContext = state.elementRef;
        currentFont = state.drawState;
        currentFontSize = state.drawFlags;
        currentFontMetrics = state.fontMetrics;
        fontIndex = state.baseY;
        fillCache = state.alphaFill;
        fillAlpha = state.savedScale;
        // Colors are not restored; -1 forces the next color operation to write.
        fillColor = -1;
        strokeColor = -1;
        savedLineWidth = state.alpha;
        if( currentStream.children != null ) {
            currentStream.children.setSize( state.cornerX );
        }
        if( annotationList.children != null ) {
            // Annotations go through truncateAnnotations so dropped objects are freed or, for the
            // signature, marked reset.
            truncateAnnotations( state.cornerY );
        }
        if( graphicsStateObject != null && graphicsStateObject.children != null ) {
            graphicsStateObject.children.setSize( state.cornerRadius2 );
        }
        if( shadingStream != null && shadingStream.children != null ) {
            shadingStream.children.setSize( state.borderWidth );
        }
        backgroundPath = null;
        deferredErrorCount = state.arcAngle;
        if( getDeferredErrors() != null ) {
            getDeferredErrors().setSize( deferredErrorCount );
        }
        graphicsState = state.graphicsState;
        drawState = state.fillState;
        // Clips opened inside the transaction are undone before the marked level is clamped.
        restoreDepth( state.dashIndex );
        clampMarkedLevel();
        pendingFill = false;
    }

    /**
     * Remove annotations
     *
     * @param fromIndex starting index to remove.
     */
    private void truncateAnnotations( int fromIndex ) {

        // Annotations from fromIndex on are removed. A type 144 annotation is kept as an object
        // but marked reset so writeSignatureField can write it again; it must be the registered
        // signature field, else an IllegalStateException is thrown. Other annotations are freed
        // with writeFree.
        if( annotationList != null && annotationList.children != null ) {
            for( int i = fromIndex; i < annotationList.children.size(); i++ ) {
                PdfStream obj = ( PdfStream ) annotationList.children.elementAt( i );
                if( obj.objectType == 144 ) {
                    ReportResettableObject sig = ( ReportResettableObject )obj;
                    if( signField == null ) {
                        throw new IllegalStateException( "sign annotation field not found" );
                    }
                    if( !signField.equals( sig ) ) {
                        throw new IllegalStateException( "sign annotation already set" );
                    }
                    signField.setReset( true );
                } else {
                    obj.writeFree();
                }
            }
            annotationList.children.setSize( fromIndex );
        }
    }

    /**
     * The a transaction can do a undo.
     */
    @Override
    protected boolean canRestore() {

        // Every transaction of this renderer can be rolled back through the marks.
        return true;
    }

    /**
     * Copy render mark state to the given renderer and as a subreport
     */
    @Override
    protected void copyStateTo( ReportRenderer r, Subreport subreport ) {

        // The current state is saved first so onSubreportError can roll the subreport back.
        alphaApplied = false;
        pushState();
        super.copyStateTo( r, subreport );
        PdfRenderer config = ( PdfRenderer ) r;
        //pdf speciffic
        config.pageHeight = pageHeight;
        config.paperWidthTwips = paperWidthTwips;
        config.currentFont = currentFont;
        config.currentFontSize = currentFontSize;
        config.currentFontMetrics = currentFontMetrics;
        config.fontIndex = fontIndex;
        // Font state is copied and the stroke caches invalidated, so the sub-renderer writes its
        // colors again.
        config.resetStrokeState();
        config.annotationList = annotationList;
        //austausche des contentobjects
        config.contentObject = createDetachedObject( 5, annotsRef, true, 1 );
        config.auxObjects = createDetachedObject( 5, annotsRef, true, 1 );
        config.overlayObjects = createDetachedObject( 5, annotsRef, true, 1 );
        // Page object, resource lists and annotation list are shared, so fonts, images and links
        // used in the subreport are registered on this page.
        config.currentObject = currentObject;
        config.annotsRef = annotsRef;
        config.extGStateRef = extGStateRef;
        config.contentStream = contentStream;
        config.currentStream = currentStream;
        config.contentStream2 = contentStream2;
        config.imageCount = imageCount;
        config.graphicsState = graphicsState;
        savedBlock = null;
        //aus der render pool
        config.layout = layout;
        config.fontTable = fontTable;
        int alpha;
        // With a background, border or shadow, the paint state is written into a new CellSink
        // block kept in savedBlock; drawSubreportPage completes it with the borders.
        int foreColor = BorderUtil.getForeColor( subreport );
        int alpha2 = ColorUtil.getAlpha( foreColor );
        int backColor = BorderUtil.getBackColor( subreport );
        alpha = ColorUtil.getAlpha( backColor );
        boolean hasBack = alpha != 0;
        boolean hasFore = alpha2 != 0 && ( BorderUtil.getTopBorderStyle( subreport ) != 0 ||
                BorderUtil.getRightBorderStyle( subreport ) != 0 || BorderUtil.getBottomBorderStyle( subreport ) != 0 ||
                BorderUtil.getLeftBorderStyle( subreport ) != 0 );
        boolean hasShadow = BorderUtil.hasDropShadow( subreport ) && alpha2 != 0;
        if( hasBack || hasFore || hasShadow ) {
            // draw background and border
            if( hasBack || hasFore ) {
                contentStream2 = new CellSink( 3, null );
                if( hasBack ) {
                    alphaApplied = applyPaint( alpha, backColor & 0xffffff, alphaApplied, false );
                    // When no alpha state was opened, the background RGB becomes the
                    // sub-renderer's fill cache.
                    if( !alphaApplied ) {
                        config.fillColor = backColor & 0xffffff;
                    }
                }
                if( hasFore ) {
                    alphaApplied = applyPaint( alpha2, foreColor & 0xffffff, alphaApplied, true );
                }
                savedBlock = contentStream2;
                contentStream2 = null;
            }
        }
    }

    /**
     * Write a {@link Subreport} in from another {@link PdfRenderer}.
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected void drawSubreportPage( ReportRenderer r, Subreport subreport, int currentPage, boolean firstDraw, byte[] region ) throws ReportException {

        // On-demand subreports are replaced by a text element linking to the subreport.
        if( subreport.isOnDemand() ) {
            Text text = createSubreportText( subreport );
            text.hyperlinkUrl = buildSubreportUrl( "pdf", subreport );
            layoutText( text, subreport.height );
            return;
        } else {
            // The sub-renderer's blocks are moved into this page in the order overlay, aux,
            // content, and its lists are emptied so nothing is added twice.
            PdfRenderer source = ( PdfRenderer ) r;
            contentObject.addChildren( source.overlayObjects );
            contentObject.addChildren( source.auxObjects );
            source.auxObjects.reset();
            contentObject.addChildren( source.contentObject );
            source.contentObject.reset();
            source.overlayObjects.reset();
            // Font state and the image counter come back from the sub-renderer, so names and
            // caches continue from where it stopped.
            currentFont = source.currentFont;
            currentFontSize = source.currentFontSize;
            fontIndex = source.fontIndex;
            currentFontMetrics = source.currentFontMetrics;
            imageCount = source.imageCount;
            int top = subreport.y + currentY + getOffsetY() + subreportOffsetY;
            int left = subreport.x + currentX + getOffsetX() + subreportOffsetX;
            // Borders are drawn only when copyStateTo prepared a block for them.
            if( savedBlock != null ) {
                boolean hasForeColor = BorderUtil.getForeColor( subreport ) != -1;
                drawElementBorders( subreport, savedBlock, left, top, subreport.width, subreport.height, hasForeColor );
                int foreColor = BorderUtil.getForeColor( subreport );
                int alpha2 = ColorUtil.getAlpha( foreColor );
                int foreColor2 = foreColor & 0xffffff;
                if( BorderUtil.hasDropShadow( subreport ) && alpha2 != 0 ) {
                    alphaApplied = fillPolygon( alpha2, foreColor2, alphaApplied, arrowPoints );
                }
            }
            resetStrokeState();
            contentStream2 = source.contentStream2;
            graphicsState = source.graphicsState;
            // A state opened for alpha in copyStateTo is closed here.
            if( alphaApplied ) {
                writeContentBlock( savedBlock.content );
                decrementStackLevel();
            }
        }
    }

    /**
     * Reset the buffers to the state before the band part.
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    protected void onRenderPart( RenderBand band, boolean closed ) throws ReportException {

        // Nested band parts neither restore buffers nor mark a new section.
        pendingFill = false;
        if( sectionStarted ) {
            return; //do not start nested sections
        }
        restoreBuffers();
        if( !closed ) {
            return;
        }
        sectionStarted = true;
    }

    /**
     * Reset all buffers to their saved sizes.
     */
    private void restoreBuffers() {

        // Counterpart of saveFlags: the open block is forgotten if it was removed, and every list
        // is cut back to the recorded size.
        if( contentObject.children != null ) {
            if( contentStream2 != null ) {
                int blockPos = contentObject.children.indexOf( contentStream2 );
                if( blockPos == -1 || blockPos >= contentCount ) {
                    contentStream2 = null; //band fully removed
                }
            }
            contentObject.children.setSize( contentCount );
        }
        restoreFields();
        if( overlayObjects.children != null ) {
            overlayObjects.children.setSize( overlayCount );
        }
        if( auxObjects != null && auxObjects.children != null ) {
            // The aux list is truncated only when the stream and its children list exist.
            auxObjects.children.setSize( auxCount );
        }
        if( annotationList != null && annotationList.children != null ) {
            truncateAnnotations( annotCount );
        }
    }

    /**
     * Restore members after inner band.
     */
    private void restoreFields() {

        // Values come from the pending* fields; colors are set to -1 because the stroke state of
        // the removed band is unknown.
        renderContext = pendingRenderContext;
        currentFont = pendingFont;
        currentFontSize = pendingFontSize;
        currentFontMetrics = pendingFontMetrics;
        fontIndex = pendingFontIndex;
        fillCache = pendingFillCache;
        fillAlpha = pendingFillAlpha;
        //invalidate cache
        fillColor = -1;
        strokeColor = -1;
        savedLineWidth = pendingLineWidth;
        if( currentStream.children != null ) {
            currentStream.children.setSize( currentStreamCount );
        }
        // Annotations are truncated here and again in restoreBuffers; the second call finds the
        // list already at that size.
        truncateAnnotations( annotCount );
        if( graphicsStateObject != null ) {
            graphicsStateObject.children.setSize( graphicsStateCount );
        }
        if( shadingStream != null ) {
            shadingStream.children.setSize( shadingCount );
        }
        backgroundPath = null;
        // remove errors from nested group
        if( getDeferredErrors() != null ) {
            getDeferredErrors().setSize( deferredErrorCount );
        }
    }

    /**
     * Add a annotation (an link) to the annotation list.
     */
    void addUriAnnotation( int left, int top, int right, int bottom, String destinationId ) {

        // Creates a link annotation with a URI action. Each URI byte is escaped, e.g. a(b is
        // written as a\(b.
        PdfStream annot = createObject( 11, annotationList, false, 0 );
        annotationList.addElement( annot );
        BinaryWriter buffer = annot.buffer;
        buffer.write( PdfConstants.ANNOT_DICT_START );
        buffer.write( PdfConstants.SUBTYPE_LINK );
        buffer.write( PdfConstants.RECT_KEY );
        buffer.writeCoordinate( left );
        buffer.write( ' ' );
        buffer.writeCoordinate( top );
        buffer.write( ' ' );
        buffer.writeCoordinate( right );
        buffer.write( ' ' );
        buffer.writeCoordinate( bottom );
        buffer.write( PdfConstants.ANNOT_BORDER_DEFAULTS );
        buffer.write( PdfConstants.ACTION_DICT_START );
        buffer.write( PdfConstants.URI_ACTION );
        byte[] uri = BaseUtils.getBytes( destinationId );
        for( int i = 0; i < uri.length; i++ ) {
            writeEscapedByte( uri[i], buffer );
        }
        buffer.write( PdfConstants.URI_END );
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write a PDF rectangle array.
     */
    private static void writeRectArray( BinaryWriter buffer, int left, int bottom, int right, int top ) {
        // array of rect coordinates
        buffer.write( PdfConstants.RECT_KEY );
        // Values are written as integers after RECT_KEY and the array is closed.
        buffer.writeInt( left );
        buffer.write( ' ' );
        buffer.writeInt( bottom );
        buffer.write( ' ' );
        buffer.writeInt( right );
        buffer.write( ' ' );
        buffer.writeInt( top );
        buffer.write( ']' );
    }

    /**
     * Write bytes as an escaped literal string for a PDF stream.
     */
    static void writeLiteralString( byte[] text, BinaryWriter output ) {

        // A null array writes nothing, not even empty parentheses; otherwise each byte is escaped
        // inside ( and ).
        if( text != null ) {
            output.write( '(' );
            for( int i = 0; i < text.length; i++ ) {
                writeEscapedByte( text[i], output );
            }
            output.write( ')' );
        }
    }

    /**
     * Add a link for the hyperlink of the element.
     *
     * @see PdfRenderer#addLink(int,int,int,int,String,String)
     */
    @Override
    protected void drawHyperlinkElement( int xpos, int ypos, int width, int height, Element element, BinaryWriter targetBuffer ) {

        // Twips become pixels rounded to the nearest value: adding 7 before dividing by 15 turns
        // 22 into 1 and 23 into 2. addLink scales back by 15.
        String url = element.evaluateHyperlinkUrl( this );
        addLink( ( xpos + currentX + subreportOffsetX + 7 ) / 15,
                ( ypos + currentY + subreportOffsetY + 7 ) / 15,
                ( width + 7 ) / 15,
                ( height + 7 ) / 15, url, null );
    }

    /**
     * Convert this link to translate into the current page offset.
     *
     * @see PdfRenderer#addUriAnnotation(int,int,int,int,String)
     */
    @Override
    public void addLink( int x, int y, int width, int height, String hlKey, String hlTarget ) {

        // Null or blank keys add nothing. Pixel values are scaled back to twips and shifted by the
        // page margins, then flipped; the annotation rectangle is written as left, top, right,
        // bottom with top above bottom.
        if( hlKey == null || hlKey.trim().length() == 0 ) {//check for empty id
            return;
        }
        y = y * 15 + getOffsetY();
        x = x * 15 + getOffsetX();
        addUriAnnotation( x, toPdfY( y ), x + width * 15, toPdfY( y + height * 15 ), hlKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutFieldElement( FieldElement fieldElement, int yStart ) throws ReportException {

        ScalingAttributes.canGrowElement( fieldElement );

        // drawTextElement returns the element's bottom, or 0 when the text has no height.
        int yEnd = drawTextElement( fieldElement, contentBuffer, yStart );
        return yEnd;
    }

    /**
     * Create the info dictionary object if not already done.
     */
    private void ensureInfoObject() {

        // Created once and opened with DICT_START; writeInfo closes it.
        if( infoObject != null ) {
            return;
        }
        infoObject = createObject( 15, null, false, 0 );
        infoObject.write( PdfConstants.DICT_START );
    }

    /**
     * Write a date also the given stream.
     */
    private void writeDate( final Date date ) {

        // Writes a PDF date D:YYYYMMDDHHmmSS followed by the zone: a plus or minus sign and hours,
        // an apostrophe and minutes, or Z_OP before 00'00 when the offset is zero. Example: offset
        // 5400000 ms gives +01'30.
        ensureInfoObject();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime( date );
        // Two-digit fields with leading zero; Calendar months are zero-based, so 1 is added.
        DecimalFormat df = new DecimalFormat( "00" );
        // Encrypted documents build the date separately and pass it through writeProcessedString
        // so it can be encrypted; otherwise it is written as a literal string.
        if( isEncrypted() ) {
            BinaryWriter data = new BinaryWriter();
            data.write( BaseUtils.getBytes( "D:" ) );
            data.writeInt( cal.get( Calendar.YEAR ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MONTH ) + 1 ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MINUTE ) ) ) );
            data.write( BaseUtils.getBytes( df.format( cal.get( Calendar.SECOND ) ) ) );
            // Zone and daylight offsets, both in milliseconds, are added.
            int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
            int offHour = Math.abs( offset ) / 3600000;
            int offMin = ( Math.abs( offset ) % 3600000 ) / ( 60 * 1000 );
            if( offset > 0 ) {
                //+
                data.write( '+' );
            } else if( offset < 0 ) {
                //-
                data.write( '-' );
            } else {
                //no tz set
                data.write( PdfConstants.Z_OP );
            }
            data.write( BaseUtils.getBytes( df.format( offHour ) ) );
            data.write( '\'' ); // 39 = (')
            data.write( BaseUtils.getBytes( df.format( offMin ) ) );

            writeProcessedString( data.toByteArray(), infoObject.buffer, infoObject.objectNumber, 0 );
            try {
                data.close();
            } catch( Throwable th ) {
                // ignore
            }
        } else {
            infoObject.write( BaseUtils.getBytes( "(D:" ) );
            infoObject.writeInt( cal.get( Calendar.YEAR ) );
            String currentMonth = df.format( cal.get( Calendar.MONTH ) + 1 );
            infoObject.write( BaseUtils.getBytes( currentMonth ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.DAY_OF_MONTH ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.HOUR_OF_DAY ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.MINUTE ) ) ) );
            infoObject.write( BaseUtils.getBytes( df.format( cal.get( Calendar.SECOND ) ) ) );

            int offset = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
            int offHour = Math.abs( offset ) / 3600000;
            int offMin = ( Math.abs( offset ) % 3600000 ) / ( 60 * 1000 );
            if( offset > 0 ) {
                //+
                infoObject.writeByte( ( byte ) '+' );
            } else if( offset < 0 ) {
                //-
                infoObject.writeByte( ( byte ) '-' );
            } else {
                //no tz set
                infoObject.write( PdfConstants.Z_OP );
            }
            infoObject.write( BaseUtils.getBytes( df.format( offHour ) ) );
            infoObject.writeByte( ( byte ) '\'' );
            infoObject.write( BaseUtils.getBytes( df.format( offMin ) ) );
            infoObject.write( PdfConstants.CLOSE_STRING_PAREN );
        }
    }

    /**
     * Write the info dictionary with author, producer, dates, title, subject and keywords.
     */
    private void writeInfo() {

        // Author, producer and title are written when set, subject and keywords only in PDF/A
        // mode, and the modification date always.
        ensureInfoObject();
        SummaryInfo summary = getSummaryInfo();
        String s = summary.getAuthor();
        if( s != null && s.length() > 0 ) {
            infoObject.write( PdfConstants.AUTHOR_KEY );
            writeProcessedString( BaseUtils.getBytes( s ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        if( producer != null && producer.length() > 0 ) {
            infoObject.write( PdfConstants.PRODUCER_KEY );
            writeProcessedString( BaseUtils.getBytes( producer ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        if( summary.getCreated() != null ) {
            infoObject.write( PdfConstants.CREATION_DATE_KEY );
            writeDate( summary.getCreated() );
        }

        infoObject.write( PdfConstants.MOD_DATE_KEY );
        writeDate( getModifiedDate() );

        s = summary.getReportTitle();
        if( s != null && s.length() > 0 ) {
            infoObject.write( PdfConstants.TITLE_KEY );
            writeProcessedString( BaseUtils.getBytes( s ), infoObject.buffer, infoObject.objectNumber, 0 );

        }
        String subject = summary.getSubject();
        if( subject != null && subject.length() != 0 && isPdfAMode() ) {
            infoObject.write( PdfConstants.SUBJECT_KEY );
            writeProcessedString( BaseUtils.getBytes( subject ), infoObject.buffer, infoObject.objectNumber, 0 );
        }
        if( summary.getKeywords() != null && summary.getKeywords().length() > 0 && isPdfAMode() ) {
            infoObject.write( PdfConstants.KEYWORDS_KEY );
            writeProcessedString( BaseUtils.getBytes( summary.getKeywords() ), infoObject.buffer, infoObject.objectNumber, 0 );
        }

        infoObject.write( PdfConstants.DICT_END_ENDOBJ );

        // The trailer fragment holding the /Info reference is built here; writeObjects copies it
        // into the trailer.
        trailerBuffer = new BinaryWriter();
        trailerBuffer.write( PdfConstants.INFO_KEY );
        trailerBuffer.writeInt( infoObject.objectNumber );
        trailerBuffer.write( PdfConstants.REF_SEPARATOR );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutCrossTab( CrossTab crossTab, int yStart ) throws ReportException {

        return super.layoutCrossTab( crossTab, yStart );
    }

    // Text
    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutText( Text textElement, int yStart ) throws ReportException {

        // Pending clip bytes are cleared so they do not leak into this text's first block.
        ScalingAttributes.canGrowElement( textElement );
        clipBuffer.setLength( 0 );
        //write the text
        int yEnd = drawTextElement( textElement, contentBuffer, yStart );
        return yEnd;
    }

    /**
     * Fill a rectangle with the bullet color.
     */
    private void fillRect( int xpos, int ypos, int width, int height ) {

        // Offsets by 5 twips and shrinks by 20 on each side, so a 75-twip bullet becomes a square
        // from x+5 to x+60; unlike the oval helpers, no page or subreport offset is added here.
        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );
        final int OFFSET = 5;
        // draw the rect
        xpos += OFFSET;
        ypos += OFFSET;
        drawFilledQuad( xpos, ypos, xpos + width - 10 - 10, ypos + height - 10 - 10, backColor, backColor );
    }

    /**
     * Draw an oval outline with the bullet color.
     */
    private void drawOval( int xpos, int ypos, int width, int height ) {

        // Outline only (fill -1); the position is shifted by page and subreport offsets and
        // flipped here.
        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );
        drawArcPath( xpos + getOffsetX() + subreportOffsetX + currentX, toPdfY( ypos + getOffsetY() + subreportOffsetY + currentY ), width, height, 0, 360, backColor, -1, 1, 20, true );
    }

    /**
     * Fill an oval with the bullet color.
     */
    private void fillOval( int xpos, int ypos, int width, int height ) {

        // Same position handling as drawOval, but with the bullet color as fill as well.
        xpos += getOffsetX() + subreportOffsetX + currentX;
        ypos = toPdfY( ypos + getOffsetY() + subreportOffsetY + currentY );
        int backColor = RDC.toCcColor( CCConstants.BULLET_COLOR );

        drawArcPath( xpos, ypos, width, height, 0, 360, backColor, backColor, 1, 20, true );
    }

    /**
     * Prepare all fonts of this pdf.
     */
    private void prepareFonts() {

        // A failure in one font is logged and the remaining fonts are still prepared.
        for( int i = 0; i < fontList.size(); i++ ) {
            DrawState f = ( DrawState ) fontList.elementAt( i );
            if( f == null ) {
                BaseUtils.error( "prepare fonts f=null" ); //$NON-NLS-1$
            } else {
                try {
                    f.prepare( this );
                } catch( Throwable exc ) {
                    BaseUtils.error( exc.getMessage() );
                }
            }
        }
    }

    /**
     * Generate the correct id.
     *
     * @return String as a unique id
     */
    String generateUniqueId() {

        // Writes the counter as six base-6 digits using A to F plus a trailing +, e.g. the first
        // call gives AAAAAB+ and the sixth AAAABA+; only the lowest six digits are kept.
        char[] localBuffer = new char[ 7];
        int base = ++idCounter;
        for( int i = 5; i >= 0; i-- ) {
            localBuffer[i] = ( char ) ( base % 6 + 'A' );
            base /= 6;
        }
        localBuffer[6] = '+';
        return new String( localBuffer );
    }

    /*
     * --------------------------------------
     * Utility methods
     * --------------------------------------
     */
    /**
     * Write a escaped byte to an pdf object.
     */
    static void writeEscapedByte( final byte b1, final BinaryWriter buffer ) {

        // Parentheses and backslash get a backslash prefix; newline, return, tab, backspace and
        // form feed become \n, \r, \t, \b and \f; all other bytes are written unchanged.
        switch( b1 ) {
            case 40:
            case 41:
            case 92:
                buffer.write( '\\' );
                buffer.write( b1 );
                break;
            case 10:
                buffer.write( '\\' );
                buffer.write( 'n' );
                break;

            case 13:
                buffer.write( '\\' );
                buffer.write( 'r' );
                break;

            case 9:
                buffer.write( '\\' );
                buffer.write( 't' );
                break;
            case 8:
                buffer.write( '\\' );
                buffer.write( 'b' );
                break;
            case 12:
                buffer.write( '\\' );
                buffer.write( 'f' );
                break;
            default:
                buffer.write( b1 );
        }
    }

    /*
     * --------writing pdf----------
     * --------writing pdf----------
     * this methods does write a pdf
     * --------writing pdf----------
     * --------writing pdf----------
     */
    /**
     * Write a catalog to a given pdf stream.
     * If outlines are given, the page mode 'bookmarks' or 'pages' is written to the catalog.
     *
     * @param stream to write catalog
     * @param pages {@link PdfStream} pages
     * @param outlines {@link PdfStream} outlines, may be null
     * @param acroform {@link PdfStream} acroform, may be null
     * @param pageModeLayout PDF catalog parameter PageMode and PageLayout
     * @param extraData may be null, additional data to write
     * @param nullData may be null, additional data to write
     */
    private static void writeCatalog( PdfStream stream, PdfStream pages, PdfStream outlines, PdfStream acroform, String pageModeLayout, byte[] extraData,
                                      byte[] nullData ) {

        // Outlines enable the page mode: bookmarks selects PAGE_MODE_OUTLINES, pages
        // PAGE_MODE_THUMBS, any other value adds nothing.
        BinaryWriter buffer = stream.buffer;
        // Write the main catalog
        buffer.write( PdfConstants.CATALOG_PAGES_START );
        buffer.writeInt( pages.objectNumber );
        buffer.write( PdfConstants.REF_SEPARATOR );
        if( outlines != null ) {
            buffer.write( PdfConstants.OUTLINES_KEY );
            buffer.writeInt( outlines.objectNumber );
            buffer.write( PdfConstants.REF_SEPARATOR );
            if( "bookmarks".equals( pageModeLayout ) ) {
                buffer.write( PdfConstants.PAGE_MODE_OUTLINES );
            } else if( "pages".equals( pageModeLayout ) ) {
                buffer.write( PdfConstants.PAGE_MODE_THUMBS );
            }
        }
        if( acroform != null ) {
            buffer.write( BaseUtils.getBytes( "/AcroForm " ) ); //$NON-NLS-1$
            buffer.write( acroform.objectHeader );
        }
        if( extraData != null ) {
            buffer.write( extraData );
        }
        if( nullData != null ) {
            buffer.write( nullData );
        }
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write the pages. This 'pages' is a parent object with children.
     */
    private static void writePagesNode( PdfStream stream, int pageWidth, int pageHeight ) {

        // Kids are listed in child order, so page order in the tree equals the order pages were
        // added.
        BinaryWriter buffer = stream.buffer;
        buffer.write( PdfConstants.PAGES_COUNT_START );
        int pageCount = stream.children.size();
        buffer.writeInt( pageCount );
        buffer.write( PdfConstants.KIDS_KEY );
        for( int i = 0; i < pageCount; i++ ) {
            PdfStream page = ( PdfStream ) stream.children.elementAt( i );
            buffer.writeInt( page.objectNumber );
            buffer.write( PdfConstants.REF_SEPARATOR );
        }
        buffer.write( ']' );
        writeMediaBox( buffer, pageWidth, pageHeight );
        buffer.write( PdfConstants.DICT_END_ENDOBJ );
    }

    /**
     * Write the outlines starting at the root node.
     */
    private void writeOutlines() {

        // Group nodes are collected before the tree is written from the root.
        collectGroupNodes();
        writeOutlineNode( currentGroupNode, null, null );
    }

    /**
     * Write an outline node with its siblings and recursively its children.
     */
    private void writeOutlineNode( PdfStream current, PdfStream prev, PdfStream next ) {

        // Each node gets its neighbours from the parent loop: the first child has no prev and the
        // last no next.
        if( current == null ) {
            return;
        }
        BinaryWriter buffer = current.buffer;

        int childrenCount;
        if( current.children == null ) {
            childrenCount = 0;
        } else {
            childrenCount = current.children.size();
        }

        // Write
        if( ( ( Integer ) current.getUserData( 0 ) ).intValue() == 0 ) {
            // Root node
            buffer.write( PdfConstants.OUTLINES_COUNT_START );
            // The root stores the number of its direct children as a positive count.
            buffer.writeInt( childrenCount );
        } else if( childrenCount == 0 ) {
            buffer.write( PdfConstants.DICT_START );
        } else {
            // Other nodes are closed
            buffer.write( PdfConstants.COUNT_KEY_START );
            buffer.writeInt( -childrenCount ); // -ve number indicates item is closed
        }

        current.writeOutlineItem( prev, next );

        PdfStream child = null;
        if( childrenCount != 0 ) {
            child = ( PdfStream ) current.children.elementAt( 0 );
        }
        prev = null;
        // The next child is fetched one step ahead so each call gets both neighbours; with
        // children A, B, C the calls are (A, null, B), (B, A, C) and (C, B, null).
        for( int i = 0; i < childrenCount; i++ ) {
            PdfStream currentChild = child;
            if( i < childrenCount - 1 ) {
                child = ( PdfStream ) current.children.elementAt( i + 1 );
            } else {
                child = null;
            }
            writeOutlineNode( currentChild, prev, child );
            prev = currentChild;
        }
    }

    /**
     * Convert a value relative to the page height divided by 20.
     *
     * @param pdfX the value to convert
     * @return the page height divided by 20 minus the value
     */
    private int toPdfX( int pdfX ) {

        // Works in points: e.g. pageHeight 16838 and 100 give 841 - 100 = 741.
        return pageHeight / 20 - pdfX;
    }

    /**
     * Convert a y-pos from top to a y-pos from the bottom of the page.
     *
     * @param pdfY in twips
     * @return the y-pos from the bottom
     */
    int toPdfY( int pdfY ) {

        // Flips a top-down twips value: pageHeight 16838 and y 1000 give 15838.
        return pageHeight - pdfY;
    }

    /**
     * Sets the last position to 0,0.
     */
    void resetPosition() {
        // Called whenever a new text matrix or text object starts, because relative moves then
        // count from the origin again.
        lastX = 0;
        lastY = 0;
    }

    /**
     * Writes a move to a location relative to the last position.
     *
     * @param x coordinate to move (absolute)
     * @param y coordinate to move (absolute)
     * @param out {@link BinaryWriter} to write to
     */
    private void writePosition( int x, int y, final BinaryWriter out ) {
        // Moves are relative: from (100,200) to (150,180) it writes 50 and -20 and then remembers
        // (150,180).
        out.writeTwips( x - lastX );
        out.write( ' ' );
        out.writeTwips( y - lastY );
        out.write( PdfConstants.MOVE_TEXT );
        lastX = x;
        lastY = y;
    }

    /**
     * Writes the color components of {@link #fillColorRgb}.
     *
     * @param out {@link BinaryWriter} to write to
     */
    void writeStrokeRgb( final BinaryWriter out ) {
        // Writes the components already stored in fillColorRgb with FILL_RGB without converting a
        // cache.
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillColorRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.FILL_RGB );
    }

    private void writeStrokeColor( final BinaryWriter out ) {
        // Converts the fillColor cache first, then writes it with FILL_RGB.
        setFillColor( fillColor );
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillColorRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.FILL_RGB );
    }

    /**
     * Writes the GraphicsState information.
     *
     * @param alpha value to set
     * @param out {@link BinaryWriter} to write to
     * @param stroke true to set stroke alpha, false to set fill alpha
     */
    void writeGraphicsState( final int alpha, final BinaryWriter out, final boolean stroke ) {
        // Alpha ExtGState objects are shared by the whole document: sub-renderers use the parent's
        // maps, so equal values reuse the same object. Names are /GSS or /GSF plus the map size at
        // creation, e.g. the third distinct value in a map gets suffix 2.
        PdfObject go = null;
        IntObjectMap alphamap;
        if( stroke ) {
            alphamap = isRootRenderer() ? strokeAlphaMap : ((PdfRenderer)getParentRenderer()).strokeAlphaMap;
        } else {
            alphamap = isRootRenderer() ? fillAlphaMap : ((PdfRenderer)getParentRenderer()).fillAlphaMap;
        }
        if( alphamap == null ) {
            alphamap = new IntObjectMap();
            if( stroke ) {
                if( isRootRenderer() ) {
                    strokeAlphaMap = alphamap;
                } else {
                    ((PdfRenderer)getParentRenderer()).strokeAlphaMap = alphamap;
                }
            } else {
                if( isRootRenderer() ) {
                    fillAlphaMap = alphamap;
                } else {
                    ((PdfRenderer)getParentRenderer()).fillAlphaMap = alphamap;
                }
            }
        } else {
            go = (PdfObject)alphamap.get( alpha );
        }
        byte[] ref;
        if( go == null ) {
            go = createObject( 24, null, false, 1 );
            BinaryWriter buffer = go.buffer;
            buffer.write( BaseUtils.getBytes( "<< /Type /ExtGState" ) );
            if( stroke ) {
                buffer.write( PdfConstants.STROKE_ALPHA_KEY );
            } else {
                buffer.write( PdfConstants.FILL_ALPHA_KEY );
            }
            // Alpha 0 to 255 is written as a fraction, e.g. 128 gives about 0.502.
            buffer.writeFloat( alpha / 255f );
            buffer.write( PdfConstants.DICT_END_ENDOBJ );

            int g = alphamap.size();
            if( stroke ) {
                ref = BaseUtils.getBytes( "/GSS" + g );
            } else {
                ref = BaseUtils.getBytes( "/GSF" + g );
            }
            go.setUserData( 0, ref );
            alphamap.put( alpha, go );
        } else {
            ref = (byte[])go.getUserData( 0 );
        }
        // The page's ExtGState list lives on the parent for sub-renderers, so both add to the same
        // list.
        PdfObject pgo = isRootRenderer() ? graphicsStateObject : ((PdfRenderer)getParentRenderer()).graphicsStateObject;
        if( pgo == null ) {
            pgo = createObject( 24, null, false, 1 );
        }
        if( isRootRenderer() == false ) {
            ((PdfRenderer)getParentRenderer()).graphicsStateObject = pgo;
        }
        graphicsStateObject = pgo;
        graphicsStateObject.addUnique( go );

        out.write( ref );
        out.write( BaseUtils.getBytes( " gs " ) );

        // Any alpha other than 255 marks the page for a transparency group.
        if( alpha != 255 ) {
            this.setContentFlag( true );
        }
    }

    /**
     * Converts the strokeColor cache and writes it with STROKE_RGB.
     */
    private void writeFillColor( final BinaryWriter out ) {
        setStrokeColor( strokeColor );
        for( int i = 0; i < 3; i++ ) {
            out.writeFloat( this.fillRgb[i] );
            out.write( ' ' );
        }
        out.write( PdfConstants.STROKE_RGB );
    }

    /**
     * Returns index only when condition is true and the current font's styleFlags mark that index,
     * e.g. style 1 with its flag set gives 1, everything else 0.
     */
    private int flagIndex( final boolean condition, final int index ) {
        int result = 0;
        if( condition ) {
            boolean[] flags = currentFont.styleFlags;
            if( flags[index] ) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Identity and null transforms write nothing.
     */
    private void writeTransform( final AffineTransform at, final BinaryWriter out ) {
        if( at != null && at.isIdentity() == false ) {
            double[] dd = new double[6];
            at.getMatrix( dd );
            writeTransform( out, dd, true );
        }
    }

    /**
     * Flips y before the relative move.
     */
    private void writeMoveTo( final int x, final int y ) {
        BinaryWriter content = contentStream2.content;
        int currentY = toPdfY( y );
        writePosition( x, currentY, content );
    }

    /**
     * Builds a translation to (x, y) in points with the current font's shear; a given transform is
     * rescaled first and the translation is concatenated onto it, otherwise the translation alone
     * is returned.
     */
    private AffineTransform transformWithOffset( AffineTransform at, final int x, final int y ) {
        AffineTransform at2 = null;
        at2 = scaleTransform( at );
        at = AffineTransform.getTranslateInstance( x / 20.0, y / 20.0 );
        at.concatenate( AffineTransform.getShearInstance( currentFont.shear, 0 ) );
        if( at2 != null ) {
            at2.concatenate( at );
        } else {
            at2 = at;
        }
        return at2;
    }

    /**
     * Null stays null; otherwise the matrix is converted with transformMatrix using the page size
     * in points and 0.75.
     */
    private AffineTransform scaleTransform( final AffineTransform at ) {
        AffineTransform at2 = null;
        if( at != null ) {
            double[] dd = new double[6];
            at.getMatrix( dd );
            double[] d2 = transformMatrix( dd, getPageWidthPt(), getPageHeightPt(), .75 );
            at2 = new AffineTransform( d2 );
        }
        return at2;
    }

    /**
     * Starts the xref table with the entry count and the free entry for object 0.
     */
    private static void writeReference( final BinaryWriter out, final int size ) {
        out.write( PdfConstants.XREF_START );
        out.writeInt( size );
        out.write( PdfConstants.XREF_FREE_ENTRY );
    }

    /**
     * /Encrypt is written only together with an /ID, and the id value is written twice.
     */
    private static void writeTrailer( final BinaryWriter out, final int position, final int objectCount,
            final BinaryWriter info, final PdfObject encryptionObject, final BinaryWriter idObject ) {
        out.write( PdfConstants.SIZE_KEY );
        out.writeInt( objectCount ); // object count and xref item
        if( info != null ) {
            info.writeTo( out );
        }
        out.write( PdfConstants.ROOT_REF );
        if( idObject != null ) {
            if( encryptionObject != null ) {
                out.write( BaseUtils.getBytes( "/Encrypt " ) );
                out.write( encryptionObject.objectHeader );
                out.write( 10 );
            }
            out.write( BaseUtils.getBytes( "/ID [<" ) );
            idObject.writeTo( out );
            out.write( BaseUtils.getBytes( ">\n<" ) );
            idObject.writeTo( out );
            out.write( BaseUtils.getBytes( ">]  " ) );
        }
        out.write( PdfConstants.STARTXREF );
        out.writeInt( position );
        out.write( PdfConstants.EOF_MARKER );
    }

    private static void writeMediaBox( final BinaryWriter out, final int width, final int height ) {
        out.write( PdfConstants.MEDIA_BOX_KEY );
        out.write( '0' );
        out.write( ' ' );
        out.write( '0' );
        out.write( ' ' );
        out.writeInt( width );
        out.write( ' ' );
        out.writeInt( height );
        out.write( ']' );
    }

    /**
     * Creates an {@link PdfObject}.
     *
     * @param type object type
     * @param parent parent object
     * @param isContainer true if the object contains other objects
     * @param streamType the stream type
     * @return created object
     */
    PdfObject createObject( final int type, final PdfObject parent, final boolean isContainer, final int streamType ) {
        // Sub-renderers delegate to the parent, so numbers are unique across the document. Each
        // number is one more than the last; type 13 also joins imageObjects with its index, type
        // 16 joins fontList, and other listed types get their own subclasses.
        if( id != 0 ) {
            return ((PdfRenderer)this.getParentRenderer()).createObject( type, parent, isContainer, streamType );
        }
        PdfObject pdfObject;
        switch( type ) {
            case 23:
                pdfObject = new PdfObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 13:
                if( imageObjects == null ) {
                    imageObjects = new ObjectList();
                }
                pdfObject = new PdfFormXObject( this, ++objectCount, type, parent, isContainer, streamType, imageObjects.size() );
                imageObjects.addElement( pdfObject );
                break;
            case 16:
                pdfObject = new DrawState( this, ++objectCount, type, parent, isContainer, streamType );
                fontList.addElement( pdfObject );
                break;
            case 33:
                pdfObject = new PdfSignatureObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 34:
                pdfObject = new PdfSignatureForm( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            case 144:
                pdfObject = new PdfResettableObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
            default:
                pdfObject = new PdfObject( this, ++objectCount, type, parent, isContainer, streamType );
                break;
        }
        pdfObjects.addElement( pdfObject );
        return pdfObject;
    }

    /**
     * Same like {@link #createObject(int, PdfObject, boolean, int)} but does not set an object number.
     * @param type object type
     * @param parent parent object
     * @param isContainer true if the object contains other objects
     * @param streamType the stream type
     * @return created object
     */
    PdfObject createDetachedObject( final int type, final PdfObject parent, final boolean isContainer, final int streamType ) {
        // Number 0 and not added to pdfObjects, so writeObjects never writes it on its own; its
        // blocks are merged into numbered objects instead.
        if( id != 0 ) {
            return ((PdfRenderer)this.getParentRenderer()).createDetachedObject( type, parent, isContainer, streamType );
        }
        PdfObject pdfObject = new PdfObject( this, 0, type, parent, isContainer, streamType );
        return pdfObject;
    }

    @Override
    void positionElement( final int bx, final int by, final int bw, final int bh, final Element e ) throws ReportException {
        // Only elements with a background color draw; the element's foreColor is set to -1 before
        // its box is drawn.
        if( com.inet.report.renderer.BorderUtil.getBackColor( e ) == -1 ) {
            return;
        }
        e.foreColor = -1;
        final int bh2 = by + currentY;
        drawBoxBorder( bx, bh2, bx + bw, bh2 + bh, e, false, 0, 0 );
    }

    /**
     * Buffer of content operators that registers itself on creation in the overlay, aux or content
     * list of the current page.
     */
    class ContentBlock implements java.io.Serializable {

        private static final long serialVersionUID = 10738628378926277L;

        int elementType;

        BinaryWriter content;

        boolean closed = false;

        boolean saved = false;

        boolean pendingFlush = false;

        /**
         * Regular block in the content list, pending bytes closing with a state restore.
         */
        ContentBlock( final int iType, final BinaryWriter content2 ) {
            this( iType, false, content2 );
        }

        /**
         * Same as the five-argument form with no sequence flag and a pending restore.
         */
        ContentBlock( final int iType, final boolean isOverlay, final BinaryWriter content2 ) {
            this( iType, isOverlay, false, content2, true );
        }

        ContentBlock( final int iType, final boolean isOverlay, final boolean inSequence, final BinaryWriter content2,
                final boolean pendingFlush2 ) {
            if( iType > 7 && iType <= 0 ) {
                BaseUtils.error( "error : Unknown element type: " + iType );
                elementType = 0;
            } else {
                elementType = iType;
            }
            // Pending bytes in content2 are moved into the block and content2 is emptied; only
            // then does pendingFlush take the given value, so a block that carries no bytes closes
            // without a state restore.
            content = new BinaryWriter();
            if( content2 != null && content2.size() != 0 ) {
                content2.writeTo( content );
                pendingFlush = pendingFlush2;
                content2.setLength( 0 );
            }
            // Text blocks (types 1 and 2) start with BEGIN_TEXT and reset the tracked position and
            // current font, because a new text object starts at the origin with no font.
            if( isTextType() ) {
                content.write( PdfConstants.BEGIN_TEXT );
                resetPosition();
                currentFont = null;
            }

            // Overlay blocks go to the overlay list, sequence blocks to the aux list, others to
            // the content list; a missing list means the block is not registered.
            if( isOverlay ) {
                if( overlayObjects != null ) {
                    overlayObjects.addElement( this );
                }
            } else {
                if( inSequence ) {
                    if( auxObjects != null ) {
                        auxObjects.addElement( this );
                    }
                } else {
                    if( contentObject != null ) {
                        contentObject.addElement( this );
                    }
                }
            }
        }

        /**
         * Writes the closed block once; later calls do nothing.
         */
        void copyTo( final BinaryWriter out ) {
            if( saved ) {
                return;
            }
            this.closeContent();
            content.writeTo( out );
            saved = true;
        }

        /**
         * Runs once. Text blocks get END_TEXT and become type 0, so isTextType is false
         * afterwards; a pending state is restored; and the renderer's open block is cleared.
         */
        void closeContent() {
            if( closed ) {
                return;
            }
            switch( elementType ) {
                case 1:
                case 2:
                    content.write( PdfConstants.END_TEXT );
                    currentFont = null;
                    elementType = 0;
                    break;
            }
            if( pendingFlush ) {
                popGraphicsState( content );
                pendingFlush = false;
            }
            contentStream2 = null;
            closed = true;
        }

        /**
         * Only types 1 and 2 are text blocks.
         */
        boolean isTextType() {
            switch( this.elementType ) {
                case 1:
                case 2:
                    return true;
            }
            return false;
        }

    }

    /**
     * Compresses the content of the given buffer.
     *
     * @param buffer uncompressed
     */
    void compressAndWrite( final BinaryWriter buffer ) {
        // Compresses the used part of the buffer, not its whole backing array.
        compress( buffer.getBuffer(), buffer.size() );
    }

    void compressBytes( final byte[] buffer ) {
        compress( buffer, buffer.length );
    }

    /**
     * Deflates into the shared content buffer after resetting it; null input leaves it empty, and
     * errors are logged with whatever output was written.
     */
    void compress( final byte[] buffer, final int length ) {
        compressBuffer.reset();
        if( buffer == null ) {
            return;
        }
        try {
            Deflater def = new Deflater();
            DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream( this.getContentBuffer(), def );
            dos.write( buffer, 0, length );
            dos.close();
            def.end();
        } catch( Throwable e ) {
            BaseUtils.error( e.getMessage() );
        }
    }

    /**
     * Builds the file: header, each object with its byte offset recorded in the xref, then xref
     * and trailer. Offsets count bytes from the file start by adding each object's length.
     */
    private static void writeObjects( final ObjectList oList, final BinaryWriter info, final PdfRenderer renderer,
            final PdfObject encryptionObject, final BinaryWriter idObject ) throws ReportException {
        final int count = oList.size();
        BinaryWriter out = new BinaryWriter();
        BinaryWriter trailer = new BinaryWriter();
        trailer.write( PdfConstants.TRAILER_START );
        BinaryWriter xref = new BinaryWriter();
        int position = 0;

        // write the PDF start string and binary comment
        out.write( PdfConstants.PDF_HEADER );
        out.write( PdfConstants.BINARY_COMMENT );
        position += PdfConstants.PDF_HEADER.length + PdfConstants.BINARY_COMMENT.length;

        // The xref holds count + 1 entries: the free entry 0 and one per object.
        writeReference( xref, count + 1 );

        PdfObject object;
        int offset = 0;
        int currentPage = 0;
        int signIndex = -1;
        PdfSignatureObject signatureObject = null;

        for( int i = 0; i < count; i++ ) {
            // The xref line takes the position before the object is written.
            xref.write( BaseUtils.getBytes( PdfConstants.OFFSET_FORMAT.format( position ) ) );
            xref.write( PdfConstants.XREF_USED_ENTRY );

            object = (PdfObject)oList.elementAt( i );
            if( object.isUnlocked() ) {
                // A page object flushes the previous page's content from the second page on.
                switch( object.objectType ) {
                    case 3:
                        if( currentPage != 0 ) {
                            renderer.writePageContent( currentPage, out );
                            out.reset();
                        }
                        currentPage++;
                        break;
                    // The signature object records its byte range and then falls through to the
                    // default case.
                    case 33:
                        signatureObject = (PdfSignatureObject)object;
                        signIndex = signatureObject.getPage();
                        signatureObject.writeByteRange( out.size(), position );
                    default:
                        break;
                }
                offset = object.copyTo( out );
                position += offset;
            }
            // Each entry is released once written.
            oList.setElementAt( null, i );
            object = null;
        }

        // The trailer points to the xref position, which is after all objects.
        writeTrailer( trailer, position, count + 1, info, encryptionObject, idObject );
        xref.writeTo( out );
        position += xref.size();

        trailer.writeTo( out );
        position += trailer.size();
        // The last page's content is written after the trailer.
        if( currentPage != 0 ) {
            if( renderer.getPageCount() > currentPage ) {
                renderer.writePageContent( currentPage, out );
            } else {
                // write last page content
                renderer.writeStreamContent( out, renderer.currentY );
            }
        }
        // The signature is filled in last, once the final size is known.
        if( signatureObject != null ) {
            signatureObject.fillSignature( renderer, position, signIndex );
        }
    }

    /**
     * Callers pass left, top, width and height; the rectangle's lower edge is top minus height.
     * borderSize 0 with backPattern 0 writes nothing; otherwise it fills, strokes or both.
     */
    private void writeRect( final int ax0, final int ay0, final int ax1, final int ay1, final BinaryWriter out,
            final int borderSize, int dotLength, final int backPattern ) {
        if( borderSize > 0 ) {
            if( borderSize != 1 ) {
                dotLength = 10;
            }
            writeLineStyle( borderSize, dotLength, out );
        } else if( backPattern == 0 ) {
            return;
        }
        out.writeTwips( ax0 );
        out.write( ' ' );
        out.writeTwips( ay0 - ay1 );
        out.write( ' ' );
        out.writeTwips( ax1 );
        out.write( ' ' );
        out.writeTwips( ay1 );
        out.write( ' ' );
        out.write( BaseUtils.getBytes( "re " ) );
        if( backPattern != 0 ) {
            if( borderSize > 0 ) {
                out.write( PdfConstants.FILL_STROKE );
            } else {
                out.write( PdfConstants.FILL );
            }
        } else {
            out.write( PdfConstants.STROKE );
        }
    }

    /**
     * Draws a rectangle with elliptic corners as four curves. Corner sizes are capped at the box
     * size; when both reach it, no straight edges are drawn between the corners.
     */
    private void writeRoundedRect( final int xTwips, final int yTwips, final int x2Twips, final int y2Twips,
            final int ovalWidth, final int ovalHeight, final int lineStyle, final int borderSize, final int dotLength,
            final int backPattern, final int gradientColor2, final int backColor1, final boolean isFill,
            final boolean isBorder, final boolean setClip, boolean inContentBlock ) {
        // check for invalid sizes
        int smallW = Math.abs( x2Twips - xTwips );
        int smallH = Math.abs( y2Twips - yTwips );
        int min_x = ovalWidth;
        int min_y = ovalHeight;
        boolean lineCurved = true;
        if( min_x > smallW ) {
            min_x = smallW;
        }
        if( min_y > smallH ) {
            min_y = smallH;
        }
        if( min_x == smallW && min_y == smallH ) {
            lineCurved = false;
        }

        int[] boxEdgeX = new int[4];
        int[] boxEdgeY = new int[4];
        int[] lineEndX = new int[4];
        int[] lineEndY = new int[4];

        int x_Tw = min_x / 2;
        int min_y2 = min_y / 2;
        // The path is inset by half the border so the stroke stays inside the box.
        int x1_Tw = xTwips + (borderSize / 2);
        int x2_Tw = x2Twips - (borderSize / 2);
        int y1_Tw = yTwips - (borderSize / 2);
        int y2_Tw = y2Twips + (borderSize / 2);
        setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );

        // circle
        double weight = .523598775598298873;
        // Control point offsets are the half corner size times the fixed weight, e.g. 100 gives
        // 52; the vertical one is also scaled by 3/4.
        int circleOffsetX = (int)((x_Tw) * weight);
        int circleOffsetY = (int)((min_y2) * weight) * 3 / 4;
        int[] offsetX = new int[4];
        int[] offsetY = new int[4];
        int[] offsetX2 = new int[4];
        int[] offsetY2 = new int[4];
        setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
        boolean corner2 = true;

        boolean outerFill = isFill;
        // Double style: the outer path is not filled; the inner path, inset by two border widths,
        // carries the fill.
        if( lineStyle == 2 ) {
            outerFill = false;
        }
        //fill
        if( isFill || isBorder ) {
            writeCornerPath( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, corner2, outerFill,
                             isBorder, lineCurved );
        }

        // inner path of the double line style
        if( lineStyle == 2 ) {
            int innerX1 = x1_Tw + (borderSize * 2);
            int innerX2 = x2_Tw - (borderSize * 2);
            int innerY1 = y1_Tw - (borderSize * 2);
            int innerY2 = y2_Tw + (borderSize * 2);
            int innerW = smallW - (borderSize * 4);
            int innerH = smallH - (borderSize * 4);
            int innerMinX = min_x - (borderSize * 4);
            int innerMinY = min_y - (borderSize * 4);
            if( innerMinX > innerW ) {
                innerMinX = innerW;
            }
            if( innerMinY > innerH ) {
                innerMinY = innerH;
            }
            if( innerMinX == innerW && innerMinY == innerH ) {
                lineCurved = false;
            }
            int innerHalfX = innerMinX / 2;
            int innerHalfY = innerMinY / 2;
            int innerOffsetX = (int)((innerHalfX) * weight);
            int innerOffsetY = (int)((innerHalfY) * weight) * 3 / 4;
            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, innerHalfX, innerHalfY, innerX1, innerX2, innerY1, innerY2 );

            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, innerX1, innerX2, innerY1, innerY2, innerOffsetX, innerOffsetY );
            if( isFill || isBorder ) {
                writeCornerPath( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, corner2,
                                 isFill, isBorder, lineCurved );
            }
        }
        //set clip
        if( setClip ) {
            // The clip part writes both alpha states, opens a state if none is open, and then
            // writes several even-odd clip paths.
            int gradientsize = Math.round( gradientColor2 * .5f );
            inContentBlock = applyPaint( gradientsize, backColor1, inContentBlock, true );
            inContentBlock = applyPaint( gradientsize, backColor1, inContentBlock, false );
            BinaryWriter out = contentStream2.content;
            if( inContentBlock == false ) {
                flushPath( out );
                incrementStackLevel();
                inContentBlock = true;
            }
            if( lineStyle == 2 ) {
                setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
                setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX,
                                 circleOffsetY );
            }
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );

            x1_Tw = xTwips + 60 + 15;
            x2_Tw = x2Twips + 60 + 15;
            y1_Tw = yTwips - 60 - 15;
            y2_Tw = y2Twips - 60 - 15;

            x1_Tw = x1_Tw - 30;
            y1_Tw = y1_Tw + 30;

            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            out.write( BaseUtils.getBytes( " h W* n\n" ) );
            x1_Tw = x1_Tw + 30;
            y1_Tw = y1_Tw - 30;

            setEdgePoints( boxEdgeX, boxEdgeY, lineEndX, lineEndY, x_Tw, min_y2, x1_Tw, x2_Tw, y1_Tw, y2_Tw );
            setCornerPoints( offsetX, offsetX2, offsetY, offsetY2, x1_Tw, x2_Tw, y1_Tw, y2_Tw, circleOffsetX, circleOffsetY );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            out.write( BaseUtils.getBytes( " h W* n\n" ) );
            writePathSegments( boxEdgeX, boxEdgeY, lineEndX, lineEndY, offsetX, offsetY, offsetX2, offsetY2, 4, lineCurved,
                               out );
            out.write( BaseUtils.getBytes( " b\n" ) );
        }
        //end clip

        if( inContentBlock ) {
            if( contentStream2 == null ) {
                contentStream2 = new ContentBlock( 5, false, false, null, true );
            }
            popGraphicsState( contentStream2.content );
            decrementStackLevel();
        }
    }

    /**
     * For the corners top-left, top-right, bottom-right and bottom-left, in that order, sets the
     * two control points, moved inwards along the edges by the circle offsets.
     */
    private void setCornerPoints( final int[] offsetX, final int[] offsetX2, final int[] offsetY, final int[] offsetY2,
            final int x1_Tw, final int x2_Tw, final int y1_Tw, final int y2_Tw, final int circleOffsetX, final int circleOffsetY ) {
        offsetX[0] = x1_Tw;
        offsetY[0] = y1_Tw - circleOffsetY;
        offsetX2[0] = x1_Tw + circleOffsetX;
        offsetY2[0] = y1_Tw;

        offsetX[1] = x2_Tw - circleOffsetX;
        offsetY[1] = y1_Tw;
        offsetX2[1] = x2_Tw;
        offsetY2[1] = y1_Tw - circleOffsetY;

        offsetX[2] = x2_Tw;
        offsetY[2] = y2_Tw + circleOffsetY;
        offsetX2[2] = x2_Tw - circleOffsetX;
        offsetY2[2] = y2_Tw;

        offsetX[3] = x1_Tw + circleOffsetX;
        offsetY[3] = y2_Tw;
        offsetX2[3] = x1_Tw;
        offsetY2[3] = y2_Tw + circleOffsetY;
    }

    /**
     * Sets the start and end point of each corner curve; the end of one corner and the start of
     * the next are the ends of a straight edge.
     */
    private void setEdgePoints( final int[] cornerX, final int[] cornerY, final int[] edgeX, final int[] edgeY, final int x_Tw,
            final int min_y2, final int x1_Tw, final int x2_Tw, final int y1_Tw, final int y2_Tw ) {
        cornerX[0] = x1_Tw;
        cornerY[0] = y1_Tw - min_y2;
        edgeX[0] = x1_Tw + x_Tw;
        edgeY[0] = y1_Tw;

        cornerX[1] = x2_Tw - x_Tw;
        cornerY[1] = y1_Tw;
        edgeX[1] = x2_Tw;
        edgeY[1] = cornerY[0];

        cornerX[2] = x2_Tw;
        cornerY[2] = y2_Tw + min_y2;
        edgeX[2] = cornerX[1];
        edgeY[2] = y2_Tw;

        cornerX[3] = edgeX[0];
        cornerY[3] = y2_Tw;
        edgeX[3] = x1_Tw;
        edgeY[3] = cornerY[2];
    }

    /**
     * Each path gets a new block, in the aux list while in signature mode; the operator depends on
     * fill, border and the closed flag.
     */
    private void writeCornerPath( final int[] startX, final int[] startY, final int[] endX, final int[] endY,
            final int[] offsetX, final int[] offsetY, final int[] offsetX2, final int[] offsetY2, final int arrayLength,
            final boolean corner2, final boolean isFill, final boolean isBorder, final boolean lineCurved ) {
        boolean inContentBlock = isInSignature();
        contentStream2 = new ContentBlock( 5, false, inContentBlock, null, true );
        BinaryWriter out = contentStream2.content;
        writePathSegments( startX, startY, endX, endY, offsetX, offsetY, offsetX2, offsetY2, arrayLength, lineCurved, out );
        if( isFill ) {
            if( isBorder ) {
                out.write( PdfConstants.CLOSE_FILL_STROKE );
            } else {
                out.write( PdfConstants.FILL );
            }
        } else {
            if( corner2 ) {
                out.write( PdfConstants.CLOSE_STROKE );
            } else {
                out.write( PdfConstants.STROKE );
            }
        }
    }

    /**
     * Moves to the first start, then draws each corner curve to its end point, with a line to the
     * next corner's start between corners when straight edges are wanted; closing the path is left
     * to the operator.
     */
    private void writePathSegments( final int[] startX, final int[] startY, final int[] endX, final int[] endY,
            final int[] offsetX, final int[] offsetY, final int[] offsetX2, final int[] offsetY2, final int arrayLength,
            final boolean corner2, final BinaryWriter out ) {
        writeCoordinates( out, startX[0], startY[0], false, PdfConstants.MOVE_TO );
        for( int i = 0; i < arrayLength; i++ ) {
            writeCoordinates( out, offsetX[i], offsetY[i], true, null );
            writeCoordinates( out, offsetX2[i], offsetY2[i], true, null );
            writeCoordinates( out, endX[i], endY[i], false, PdfConstants.CURVE_TO );
            if( corner2 && i != arrayLength - 1 ) {
                writeCoordinates( out, startX[i + 1], startY[i + 1], true, PdfConstants.LINE_TO );
            }
        }
    }

    /**
     * Initialised from the inherited pageContent field; handed to the text layouter as element
     * content.
     */
    private BinaryWriter currentContent = pageContent;

    private transient RichTextLayouter textLayouter;

    /**
     * True only while flushShapes draws bullets.
     */
    private boolean paintingBullets;

    /**
     * Bullets collected by addShape during text output and drawn by flushShapes after the text.
     */
    private ArrayList pendingBullets = null;

    /**
     * Last numbered label with its trailing dot, e.g. 3.; copied into listLabelPrefix when a list
     * starts.
     */
    private String lastLabel = "";

    private String listLabelPrefix = "";

    /**
     * Block used by the text and border code; replaced with a new one whenever it is null or a
     * text block and path operators follow.
     */
    private ContentBlock contentBlock; // current content stream

    /**
     * Set to -1 after rotated text.
     */
    private int lineStyleCache = -1;

    /**
     * Restored from savedTextStyleCache after rotated text.
     */
    private int textStyleCache = -1;

    private int savedTextStyleCache;

    /**
     * Passed to fillPolygon as the shadow outline.
     */
    private int[] shadowBounds = new int[4];

    /**
     * Holds the rotation setup for rotated text; cleared after each rotated element and each
     * bullet.
     */
    private BinaryWriter rotationBuffer = new BinaryWriter();

    /**
     * x, y, width and height of the clip for unrotated text, applied before images drawn inside
     * it.
     */
    private int[] clipRect = new int[4];

    /**
     * True while an unrotated text element's clip rectangle waits to be applied.
     */
    private boolean clipPending = false;

    @Override
    int layoutElementWithBorders(int x, int y, int width, int height, Element element, BinaryWriter content) {
        // Returns y plus height unchanged when nothing is visible; otherwise draws background,
        // borders and shadow into contentBlock and may add space for the shadow.
        int backcolor = BorderUtil.getBackColor(element);
        int forecolor = BorderUtil.getForeColor(element);

        int backAlpha = ColorUtil.getAlpha(backcolor);
        int foreAlpha = ColorUtil.getAlpha(forecolor);

        boolean drawShadow = BorderUtil.hasDropShadow(element) && foreAlpha != 0;
        boolean drawBackground = backAlpha != 0;
        boolean drawBorders = foreAlpha != 0 && (BorderUtil.getLeftBorderStyle(element) != 0
                || BorderUtil.getRightBorderStyle(element) != 0 || BorderUtil.getTopBorderStyle(element) != 0
                || BorderUtil.getBottomBorderStyle(element) != 0);
        int bottom = y + height;
        if (!drawBackground && !drawBorders && !drawShadow) {
            return bottom;
        }

        if (isPdfAMode()) {
            // Transparent colors are not allowed.
            // We fall back to opaque colors.
            backAlpha = 0xff;
            foreAlpha = 0xff;
        }

        int layoutY = y + currentY + getOffsetY() + subreportOffsetY;
        int layoutX = x + currentX + getOffsetX() + subreportOffsetX;

        int backRgb = backcolor & 0x00ffffff;
        int foreRgb = forecolor & 0x00ffffff;
        boolean stateSaved = false;
        // A text block cannot take path operators, so a new block is opened.
        if (contentBlock == null || contentBlock.isTextType()) {
            // obtain a new contentStream
            contentBlock = new ContentBlock(3, null);
        }
        // Background and borders write only when the color or alpha differs from the cache; the
        // first opened alpha state is remembered in stateSaved.
        if (drawBackground) {
            boolean stroke = false;
            if (isColorChanged(backAlpha, backRgb, stroke))
                stateSaved = applyPaintTo(backAlpha, backcolor, stateSaved, stroke, contentBlock.content);
        }
        if (drawBorders) {
            boolean stroke = true;
            if (isColorChanged(foreAlpha, foreRgb, stroke))
                stateSaved = applyPaint(foreAlpha, forecolor, stateSaved, stroke);
        }
        int shadowSize = drawElementBorders(element, contentBlock, layoutX, layoutY, width, height, forecolor != -1);
        // Shadow space is the shadow height plus half the border width, e.g. 100 and minHeight 20
        // add 110.
        if (EngineUtils.reserveShadowSpace() && shadowSize != 0) {
            // make space for the shadow
            bottom += shadowSize + element.evaluateMinHeight(this) / 2;
        }
        if (drawShadow)
            // draw Element shadow
            stateSaved = fillPolygon(foreAlpha, foreRgb, stateSaved, shadowBounds);

        // An alpha state opened above is closed in a non-text block.
        if (stateSaved) {
            // create a new content stream if needed
            if (contentBlock == null || contentBlock.isTextType()) {
                // obtain a new contentStream
                contentBlock = new ContentBlock(3, null);
            }
            popGraphicsState(contentBlock.content);
            decrementStackLevel();
        }
        return bottom;
    }

    /**
     * Moves to the first point and draws lines to the next range - 1 points, then picks the close,
     * fill and stroke operator from the three flags.
     */
    private void writeBorderPath(BinaryWriter content, int range, int[] xs, int[] ys, boolean closePath, boolean fill, boolean stroke) {
        writeCoordinates(content, xs[0], ys[0], false, PdfConstants.MOVE_TO);

        for (int i = 1; i < range; i++)
            writeCoordinates(content, xs[i], ys[i], false, PdfConstants.LINE_TO);

        if (closePath) {
            if (fill)
                if (stroke)
                    content.write(PdfConstants.CLOSE_FILL_STROKE);
                else
                    content.write(PdfConstants.CLOSE_FILL);
            else
                content.write(PdfConstants.CLOSE_STROKE);
        } else if (fill)
            if (stroke)
                content.write(PdfConstants.FILL_STROKE);
            else
                content.write(PdfConstants.FILL);
        else
            content.write(PdfConstants.STROKE);
    }

    /**
     * Returns a font for the given name and given style.
     *
     * @param fontName name of the font to get
     * @param size     size of the font
     * @param style    style of the font to get
     * @param charset  charset of the font
     * @return the desired scaled font
     * @throws ReportException thrown if font throws exception
     */
    @Override
    public LayoutFont getFont(String fontName, int size, int style, String charset) throws ReportException {
        // the EUDC font itself does not load the EUDC fonts
        boolean loadEUDC = isLegacyEnabled() ? !"EUDC".equalsIgnoreCase(fontName) : false;
        // EUDC itself is excluded, and with legacy disabled no EUDC fonts load.
        return getFont(fontName, size, style, charset, loadEUDC);
    }

    /**
     * Returns a font for the given name and given style.
     *
     * @param fontName     name of the font to get
     * @param size         size of the font
     * @param style        style of the font to get
     * @param charset      charset of the font
     * @param loadEudcFont true we try to load EUDC font too.
     * @return the desired scaled font
     * @throws ReportException thrown if font throws exception
     */
    private LayoutFont getFont(String fontName, int size, int style, String charset, boolean loadEudcFont) throws ReportException {
        // The font is found or created and registered on the page; PDF/A uses its own scaled font
        // variant.
        final DrawState newFont = findFont(fontName, style, charset, currentFont);
        // get the font
        LayoutFont layoutFont;
        if (isPdfAMode()) {
            layoutFont = newFont.getPdfAScaledFont(style, fontName, charset);
        } else {
            layoutFont = newFont.getScaledFont(style, fontName, charset);
        }
        if (loadEudcFont && layoutFont instanceof ScaledFont) {
            ((ScaledFont) layoutFont).loadEudcFonts(this, charset);
        }
        return layoutFont;
    }

    /**
     * Lays out the text first; only a positive height leads to drawing. Order: borders and
     * background, a saved state with a clip to the element box, then either a rotation setup or a
     * pending clip rectangle, the text, the bullets, and finally the state restores.
     */
    private int drawTextElement(Element element, BinaryWriter content, int bottom) throws ReportException {
        boolean restoreClip = false;
        BinaryWriter elementContent = this.currentContent;
        setCurrentBuffer(elementContent);
        setCurrentElement(element);
        clipPending = false;
        int layoutHeight = textLayouter.layoutElement(element, bottom, true);
        if (layoutHeight > 0) {
            saveStackLevel();
            int result = layoutElementWithBorders(element.x, element.y, element.width, layoutHeight, element, this.currentContent);

            // obtain a new contentStream
            if (contentBlock == null || contentBlock.isTextType())
                contentBlock = new ContentBlock(3, null);

            beginLayoutState(contentBlock.content);
            incrementStackLevel();
            // Clips to the element box for the laid-out height.
            writeClipRect(element.x, element.y, element.width, layoutHeight, contentBlock.content);
            final int orientation = TextPropertyUtils.getRotation((TextProperties) element);
            if (orientation != 0) {
                // 36 is a field element
                boolean isFormulaChar = element.type == 36 && ((FieldElement) element).resolveTextInterpretation(this) == 3;
                final int layoutY = toPdfY(element.y + currentY + getOffsetY() + subreportOffsetY);
                final int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
                writeRotatedCurve(rotationBuffer, orientation, layoutX, layoutY, element.width, element.height, false);
                if (isFormulaChar) {
                    incrementStackLevel();
                    rotationBuffer.writeTo(contentBlock.content);
                    rotationBuffer.setLength(0); // reset BinaryWriter
                } else {
                    // Non-formula rotated text moves clipBuffer into bodyBuffer instead of writing
                    // the rotation now.
                    flushBuffer();
                }
                savedTextStyleCache = textStyleCache;
            } else {
                // For unrotated text the clip rectangle is only remembered; images inside the text
                // apply it.
                final int layoutY = element.y + currentY + getOffsetY() + subreportOffsetY + layoutHeight;
                final int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
                clipRect[0] = layoutX;
                clipRect[1] = layoutY;
                clipRect[2] = element.width;
                clipRect[3] = layoutHeight;
                clipPending = true;
            }
            onElementWithBuffer(element.x, element.y, element.width, layoutHeight, element, elementContent);

            // Draw the text
            textLayouter.writeElement(element);
            if (TextPropertyUtils.getRotation((TextProperties) element) != 0) {
                rotationBuffer.setLength(0);// reset BinaryWriter
                strokeColor = -1;
                fillColor = -1;
                applyPendingState();
                clearBuffer();
            } else if (restoreClip)
                writeLineBreak();
            if (pendingBullets != null)
                flushShapes();

            // create a new content stream if needed
            if (contentBlock == null || contentBlock.isTextType())
                contentBlock = new ContentBlock(3, null);

            // Closes the clip state opened before the text.
            popGraphicsState(contentBlock.content);
            decrementStackLevel();
            BinaryWriter clipContent = null;
            if (contentBlock == null)
                clipContent = beginStream(7);
            else
                clipContent = contentBlock.content;
            // Brings the stack back to the level saved before the element.
            restoreStackLevel(clipContent);
            return result;
        }
        // Empty text has no height:
        // special treatment of hyperlinks in empty text elements, because we can navigate
        // by clicking somewhere between the lines of an empty text element
        String link = element.evaluateHyperlinkUrl(this);
        // The link covers the whole element box, flipped to PDF coordinates.
        if (link != null) {
            int layoutY = element.y + currentY + getOffsetY() + subreportOffsetY;
            int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
            addHyperlink(layoutX, toPdfY(layoutY), layoutX + element.width, toPdfY(layoutY + element.height), link);
        }
        return 0;
    }

    /**
     * Paints a layout box.
     *
     * @param box    a box of the content
     * @param startX the non relative start position on X
     * @param startY the non relative start position on Y
     * @param orientation an orientation flag
     */
    @Override
    public final void paintLayoutBox(com.inet.report.layout.LayoutChunk box, int startX, int startY, int orientation) {
        // getBaseWidth selects the chunk kind, as the case comments name them.
        switch (box.getBaseWidth()) {
        case 1: { // text
            com.inet.report.layout.LayoutTextElement lay = (com.inet.report.layout.LayoutTextElement) box;
            com.inet.report.layout.FontStyleKey chunk = lay.getFontRef();
            // get color and alpha of the text
            int color = chunk.getColor();
            int alpha = ColorUtil.getAlpha(color);
            if (alpha == 0)
                // don't draw totaly transparent elements
                break;

            int rgb = color & 0x00ffffff;
            boolean stateSaved = false;
            // Each text chunk gets a new block for its colors; both color caches are set to the
            // text color, since bold text is written with a fill-and-stroke render mode in
            // drawTextSegment.
            contentBlock = new ContentBlock(3, null);
            boolean stroke = false;
            if (isColorChanged(alpha, rgb, stroke))
                stateSaved = applyPaintTo(alpha, rgb, stateSaved, stroke, contentBlock.content);
            boolean strokeText = true;
            if (isColorChanged(alpha, rgb, strokeText))
                stateSaved = applyPaintTo(alpha, rgb, stateSaved, strokeText, contentBlock.content);
            boolean setColors = false;
            int textRotation = TextPropertyUtils.getRotation((TextProperties) getCurrentElement());

            int textInterpretation = TextPropertyUtils.getTextInterpretation((TextProperties) getCurrentElement());
            final LayoutFont font = lay.getFont();
            if (textRotation != 0) {
                prepareRotationBuffer();
            }
            // A new text block is used unless addDeferredSections accepts the current one; rotated
            // text always gets its own block, seeded with the rotation buffer.
            if (!addDeferredSections(contentBlock) || textRotation != 0) {
                contentBlock = new ContentBlock(1, rotationBuffer);
            }
            // Strike-through sits at a third of the ascent.
            drawTextRun(lay.getText(), startX + currentX + getOffsetX() + subreportOffsetX, startY + currentY + getOffsetY() + subreportOffsetY,
                    contentBlock.content, rgb, font.getSize(), textRotation, chunk.isUnderline(),
                    chunk.isStrikethrough() ? font.getAscent() / 3 : 0, lay.getWidth(), setColors, null, textInterpretation, font);
            if (textRotation != 0 && contentBlock != null) {
                contentBlock.closeContent();
            }
            if (stateSaved) {
                applyPendingState();
                // obtain a new contentStream
                contentBlock = new ContentBlock(3, null);
                popGraphicsState(contentBlock.content);
                decrementStackLevel();
            }
        }
        break;

        case 3: // label
            drawLabelItem((com.inet.report.layout.BulletLayout) box, startX, startY, TextPropertyUtils.getRotation((TextProperties) getCurrentElement()));
            break;

        case 4: { // list
            // At list start the last label becomes the prefix; at list end the prefix is cut back
            // after its second-to-last dot, e.g. 1.2.3. becomes 1.2. and a prefix with fewer than
            // two dots becomes empty.
            if (((com.inet.report.layout.ListLayout) box).isBeginning()) {
                listLabelPrefix = lastLabel;
                break;
            }
            int point = -1;
            int i;
            for (i = listLabelPrefix.length() - 1; i >= 0; i--) {
                if (listLabelPrefix.charAt(i) == '.') {
                    if (point > -1) {
                        // keep the prefix up to the second last dot
                        listLabelPrefix = listLabelPrefix.substring(0, i + 1);
                        break;
                    }
                    point = i;
                }
            }

            if (i <= 0) {
                listLabelPrefix = "";
            }
            break;
        }

        case 6: // image
            // Image size in pixels is scaled to twips, and y is the flipped bottom edge of the
            // image.
            Image image = ((ImageLayout) box).getImage();
            int w = ((ImageLayout) box).getWidth();
            int h = ((ImageLayout) box).getHeight();
            w *= 15; // scale to twips
            h *= 15; // scale to twips
            int imgY = toPdfY(startY + (currentY + getOffsetY() + subreportOffsetY + h));
            int imgX = startX + (currentX + getOffsetX() + subreportOffsetX);

            // Check if we have to write a clipping information
            if (clipPending) {
                // The pending text clip is applied around the image and closed again with
                // writeLineBreak.
                applyClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            }
            drawImageAt(image, imgX, imgY, w, h, false, null);
            if (clipPending) {
                writeLineBreak();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the collected bullet shapes.
     */
    private void flushShapes() {
        // Draws the bullets collected during text output; colors are reset for each bullet so each
        // one writes its own color.
        if (pendingBullets != null) {
            applyPendingState();
            paintingBullets = true;
            // Paint all bullets to the target buffer
            final int orientation = TextPropertyUtils.getRotation((TextProperties) getCurrentElement());
            if (orientation != 0) {
                pendingClip = new BinaryWriter();
                final int layoutY = toPdfY(getCurrentElement().y + currentY + getOffsetY() + subreportOffsetY);
                final int layoutX = getCurrentElement().x + currentX + getOffsetX() + subreportOffsetX;
                writeRotatedCurve(pendingClip, orientation, layoutX, layoutY, getCurrentElement().width, getCurrentElement().height, false);
            }
            Iterator shapesIter = pendingBullets.iterator();
            while (shapesIter.hasNext()) {
                final BinaryWriter imageBuffer = rotationBuffer;
                imageBuffer.setLength(0); // reset BinaryWriter
                fillColor = -1;
                strokeColor = -1;
                com.inet.report.layout.PositionedItem shape = (com.inet.report.layout.PositionedItem) shapesIter.next();
                int bulletWidth = shape.getBox().getBulletWidth();
                // Rotated text doubles the bullet's vertical shift.
                if (TextPropertyUtils.getRotation((TextProperties) getCurrentElement()) != 0) {
                    bulletWidth *= 2;
                }
                final int x = shape.getX();
                final int y = shape.getY() - bulletWidth;
                // Now we have to draw a shape
                switch (shape.getIndex()) {
                case 1:
                    fillRect(x, y, 75, 75);
                    break;
                case 2:
                    drawOval(x, y, 90, 90);
                    break;
                default:
                    fillOval(x, y, 90, 90);
                    break;
                }
            }
            pendingBullets.clear();
            pendingBullets = null;
            applyPendingState();
            rotationBuffer.setLength(0); // reset BinaryWriter
            pendingClip = null;
            paintingBullets = false;
        }
    }

    /**
     * Add a geometric shape.
     *
     * @param fe         the bullet layout
     * @param x          the absolute x position
     * @param y          the absolute y position
     * @param bulletType the type of the bullet
     */
    private void addShape(com.inet.report.layout.BulletLayout fe, int x, int y, int bulletType) {
        // The list is created on first use and set back to null by flushShapes.
        if (pendingBullets == null)
            pendingBullets = new ArrayList<>();

        pendingBullets.add(new com.inet.report.layout.PositionedItem(fe, x, y, bulletType));
    }

    /**
     * Draw a label item.
     *
     * @param fe          the Layout element of the structure
     * @param x           the absolute x position
     * @param y           the absolute y position
     * @param orientation a orientation flag
     */
    private void drawLabelItem(com.inet.report.layout.BulletLayout fe, int x, int y, int orientation) {
        // Indents 5 to 9 are numbered labels drawn as text; other indents become shapes drawn
        // later by flushShapes.
        switch (fe.getIndent()) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            final com.inet.report.layout.FontStyleKey chunk = fe.getFontRef();

            // Render the label
            lastLabel = EngineUtils.formatListNumber(fe.getValue(), fe.getIndent()) + ".";
            String value = lastLabel + " ";

            int w = 0;
            if (chunk != null) {
                final LayoutFont font = chunk.getFont();
                w = font.stringWidth(lastLabel);
                w = font.stringWidth(lastLabel);
                int color = chunk.getColor();
                if (!addDeferredSections(contentBlock))
                    contentBlock = new ContentBlock(1, rotationBuffer);

                // Strike-through for labels sits at a quarter of the ascent, unlike a third for
                // body text.
                drawTextRun(value, x + currentX + getOffsetX() + subreportOffsetX, y + currentY + getOffsetY() + subreportOffsetY,
                        contentBlock.content, color, font.getSize(), orientation, chunk.isUnderline(),
                        chunk.isStrikethrough() ? font.getAscent() / 4 : 0, w, true, null, 4, font);
            }
            break;
        default:
            addShape(fe, x, y, fe.getIndent());
            break;
        }
    }

    /**
     * Draw a text to the current stream.
     *
     * @param text                the text
     * @param x                   the x coordinate
     * @param y                   the y coordinate
     * @param content             the buffer to write to
     * @param color               the color of the text
     * @param fontSize            the size of the font
     * @param orientation         the rotation of the text
     * @param underline           true, if the text is underlined
     * @param strikeThroughOffset offset of the strike through line, 0 for none
     * @param clipWidth           the width of the text
     * @param setColors           true, if the stroke and fill color should be written
     * @param textTransformation  optional transformation of the text
     * @param textInterpretation  the text interpretation, 0 is handled as 4
     * @param font                the font of the text
     */
    void drawTextRun(String text, int x, int y, BinaryWriter content,
            int color, int fontSize, int orientation, boolean underline, int strikeThroughOffset, int clipWidth,
            boolean setColors, AffineTransform textTransformation, int textInterpretation, LayoutFont font) {

        boolean firstSegment = true;
        boolean fontChanged = false;
        // write color only if it changes
        if (setColors) {
            if (color != strokeColor) {
                strokeColor = color;
                writeStrokeColor(contentBlock.content);
            }
            if (color != fillColor) {
                fillColor = color;
                writeFillColor(contentBlock.content);
            }
        }

        // A text interpretation of 0 is treated as 4.
        if (textInterpretation == 0) {
            textInterpretation = 4;
        }
        // Hebrew or Arabic text is shaped first.
        if (com.inet.report.layout.ArabicShaper.containsHebrewOrArabic(text)) {
            // reorder bidirectional text
            text = com.inet.report.layout.ArabicShaper.shapeText(text, null, textInterpretation == 4);
        }

        HashMap<Character, LayoutFont> map = null;
        map = (HashMap<Character, LayoutFont>) font.getFallbackFonts();
        // In subset mode the source font's per-character substitutes are added to the fallback
        // map, keeping entries already present.
        if (isSubsetFonts() && font instanceof ScaledTrueTypeFont) {
            FontWrapper srcFont = ((ScaledTrueTypeFont) font).getSourceFont();
            if (srcFont == null) {
                srcFont = ((ScaledTrueTypeFont) font).getFont();
            }
            HashMap<Character, FontWrapper> replacements = srcFont.getSubFonts();
            if (replacements != null) {
                if (map == null) {
                    map = new HashMap<Character, LayoutFont>();
                }
                Set<Character> keySet = replacements.keySet();
                List<Character> list = new ArrayList<Character>(keySet);
                for (int i = 0; i < list.size(); i++) {
                    Character chr = list.get(i);
                    LayoutFont fallback = (LayoutFont) replacements.get(chr).getUserData();
                    if (map.get(chr) == null) {
                        map.put(chr, fallback);
                    }
                }
            }
        }
        // The main font and every fallback are registered on the page's font list before any text
        // is written.
        final DrawState pdfFont = selectFont(font, map);
        final int previousFontStyle = pdfFont.style;
        // Splits the text into runs of one font; a character without a map entry belongs to the
        // main font. E.g. with only the euro sign mapped, ab€c gives the runs ab, € and c.
        if (map != null) {
            // write the text in sequences with the same font
            int idx = 0;
            StringBuilder simpleFontSequence = new StringBuilder();
            LayoutFont subFont = font;
            while (idx < text.length()) {
                char ch = text.charAt(idx);
                LayoutFont f = map.get(ch);
                if (subFont.equals(f) || f == null && subFont.equals(font)) {
                    simpleFontSequence.append(ch);
                } else {
                    if (simpleFontSequence.length() != 0) {
                        fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, simpleFontSequence.toString(), subFont, firstSegment);
                        // Only the first run positions the text; later runs continue where the
                        // previous one ended.
                        if (firstSegment) {
                            firstSegment = false;
                        }
                        simpleFontSequence.setLength(0);
                    }
                    subFont = f == null ? font : f;
                    simpleFontSequence.append(ch);
                }
                idx++;
            }
            if (simpleFontSequence.length() != 0) {
                fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, simpleFontSequence.toString(), subFont, firstSegment);
            }
        } else if (text.length() != 0) {
            fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, text, font, firstSegment);
        }

        // After a style flag was used, the text state and matrix are reset and the font and color
        // caches cleared.
        if (fontChanged) {
            // the cached font and colors are no longer valid
            writeGraphicsDefaults(content);
            currentFont = null;
            strokeColor = -1;
            fillColor = -1;
        }

        // Underline width is fontSize / 12.525581, 1.5 widths below the baseline; e.g. size 240
        // gives width 19 and an offset of 28.
        if (underline) {
            if (orientation != 0 || rotationBuffer.size() != 0) {
                resetStrokeState();
            }

            // draw a line below the text
            int w = clipWidth;
            int lineWidth = (int) (fontSize / 12.525581f);
            int ly = y + lineWidth * 3 / 2;
            int lx1 = x;
            int lx2 = lx1 + w;

            drawLineSegment(lx1, ly, lx2, ly, 1, lineWidth);
        }
        if (strikeThroughOffset != 0) {
            if (orientation != 0 || rotationBuffer.size() != 0) {
                resetStrokeState();
            }

            // draw strike through text
            int w = clipWidth;
            // Strike-through width is fontSize / 20.078432, e.g. 240 gives 11.
            int lineWidth = (int) (fontSize / 20.078432f);
            int ly = y - strikeThroughOffset;
            int lx1 = x;
            int lx2 = lx1 + w;

            drawLineSegment(lx1, ly, lx2, ly, 1, lineWidth);
        }
        // After rotated text the caches no longer describe the state, so they are reset.
        if (orientation != 0 || rotationBuffer.size() != 0) {
            lineStyleCache = -1;
            textStyleCache = savedTextStyleCache;
            strokeColor = -1;
            fillColor = -1;
        }
    }

    /**
     * Adds the main font and all fallbacks once each to the page's font list and returns the main
     * font.
     */
    private DrawState selectFont(LayoutFont font, HashMap<Character, LayoutFont> map) {
        if (currentObject.children == null) {
            currentObject.children = new ObjectList();
        }
        final DrawState pdfFont = getPdfFont(font);
        if (currentObject.children.indexOf(pdfFont) == -1) {
            currentObject.children.addElement(pdfFont);
        }
        if (map != null) {
            for (Map.Entry<Character, LayoutFont> entry : map.entrySet()) {
                final DrawState fallbackFont = getPdfFont(entry.getValue());
                if (currentObject.children.indexOf(fallbackFont) == -1) {
                    currentObject.children.addElement(fallbackFont);
                }
            }
        }
        return pdfFont;
    }

    /**
     * Empty text writes nothing; otherwise start must be inside the text and end not past it, else
     * a RuntimeException is thrown.
     */
    private void writeFontBytes(String text, int start, int end, DrawState font, BinaryWriter content) {
        int length = text.length();
        if (length == 0) {
            return;
        }
        if (start < 0 || start >= length || end > length) {
            throw new RuntimeException("index out of bounds: " + start + " : " + end);
        }
        if (!font.embedded) {
            // CID fonts write each char as its high and low byte in hex, e.g. 0x20AC as 20 then
            // AC.
            if (font.cidFont) {
                for (int index = start; index < end; index++) {
                    char ch = text.charAt(index);

                    // better than (ch / 256) and (ch % 256)
                    byte higher = (byte) (ch >> 8);
                    byte lower = (byte) (ch & 0xff);
                    content.writeHex(higher);
                    content.writeHex(lower);
                }
            } else {
                // Other non-embedded fonts convert the whole text to single bytes first and then
                // write the requested slice: type 1 uses the symbol or standard encoding, types 6
                // and 7 Cp1252 directly, type 3 the font's encoder.
                byte[] chars = null;
                if (font.fontType == 1) {
                    if (font.isSymbolic()) {
                        chars = SymbolEncoder.getBytes(text);
                    } else {
                        String stdStr = DrawState.toStandardEncoding(text);
                        try {
                            chars = stdStr.getBytes("Cp1252");
                        } catch (Exception e) {
                            chars = stdStr.getBytes();
                        }
                    }
                } else if (font.fontType == 6) {
                    try {
                        chars = text.getBytes("Cp1252");
                    } catch (Exception e) {
                        chars = text.getBytes();
                    }
                } else if (font.fontType == 7) {
                    try {
                        chars = text.getBytes("Cp1252");
                    } catch (Exception e) {
                        chars = text.getBytes();
                    }
                } else if (font.fontType == 3) {
                    chars = font.getEncoder().encode(text);
                }

                if (chars != null) {
                    for (int idx = start; idx < end; idx++) {
                        byte c = chars[idx];

                        // A tab becomes a space; parentheses and backslash get a backslash and
                        // fall through to write the byte itself.
                        switch (c) {
                        case 9:
                            // a tab is written as a space
                            content.write(32);
                            break;

                        case 40: // (
                        case 41: // )
                        case 92: // \
                            content.write(92);
                            // then write the character
                        default:
                            content.write(c);
                            break;
                        }
                    }
                }
            }
        } else if (font.fontType == 4) {
            // Type 4 fonts write each char as a two-byte glyph id in hex; CR and LF are skipped, a
            // tab becomes a space, and in PDF/A mode the glyph is marked in the font program's bit
            // set.
            BitWriter usedGlyphs = null;
            if (isPdfAMode()) {
                usedGlyphs = (BitWriter) font.getFontProgram().getUserData(0);
            }
            for (int index = start; index < end; index++) {
                char ch = text.charAt(index);
                if (ch == '\t') {
                    ch = ' ';
                }
                // ignore carriage return and line feed
                if (ch == '\n' || ch == '\r') {
                    continue;
                }
                font.registerChar(ch, 10);
                // get the glyph index for the char
                char glyph = font.getGlyphId(ch);
                // for PDF/A the used glyphs are marked
                if (usedGlyphs != null) {
                    usedGlyphs.setBit(glyph);
                }

                byte high = (byte) (glyph >> 8);
                byte low = (byte) (glyph & 0xff);
                content.writeHex(high);
                content.writeHex(low);
            }
        }
    }

    /**
     * rotated text
     * 
     * @param text text to be rendered
     * @param selectedFont current font setting for painting
     * @param fontName font number
     * @param out output stream
     * @param x current position
     * @param y current position
     * @param rotation text rotation, can be 1, 2 or 3
     * @return false
     */
    private boolean drawRotatedText( final String text, DrawState selectedFont, int fontName, BinaryWriter out, int x,
            int y, int rotation, AffineTransform af, boolean drawUnderline, LayoutFont fontInfo ) {
        // Each character gets its own text matrix: rotation 1 uses (0,-1,1,0), 2 uses (0,1,-1,0)
        // and 3 uses (-1,0,0,-1); x advances by the ascent for 1 and 2 and by the char width for
        // 3. Other values log a warning and skip the char. The result is always false.
        int saveY = toPdfY( y );
        boolean loadMatrix = true;
        if( fontInfo instanceof ScaledWrapperFont ) {
            fontInfo = ( (ScaledWrapperFont)fontInfo ).getBase();
        }
        int ascent = fontInfo.getAscent();
        int descent = fontInfo.getDescent();
        boolean retVal = false;

        double[] flipMatrix = null;
        // The flag adds a skew matrix built from currentFont.skew; drawTextSegment passes its
        // italic flag here.
        if( drawUnderline ) {
            // skew matrix = ( 1, 0, skew, 1, 0, 0 )
            flipMatrix = new double[6];
            flipMatrix[0] = 1;
            flipMatrix[3] = 1;

            flipMatrix[1] = 0;
            flipMatrix[2] = currentFont.skew;
            flipMatrix[4] = 0;
            flipMatrix[5] = 0;
        }

        double[] all = null;
        if( af != null && !af.isIdentity() ) {
            all = new double[6];
            af.getMatrix( all );
        }

        // every character is written with its own text matrix
        double for_text[] = new double[6];
        for( int i = 0; i < text.length(); i++ ) {
            int width = fontInfo.charWidth( text.charAt( i ) );
            int off, layer;

            switch( rotation ) {
            case 1:
                off = -( width + ascent ) / 2;

                for_text[0] = 0;
                for_text[1] = -1;
                for_text[2] = 1;
                for_text[3] = 0;
                for_text[4] = ( x - -descent ) / 20d;
                for_text[5] = ( saveY - off ) / 20d;
                x += ascent;
                break;
            case 2:
                off = ( ascent - width ) / 2;

                for_text[0] = 0;
                for_text[1] = 1;
                for_text[2] = -1;
                for_text[3] = 0;
                for_text[4] = ( x + ascent ) / 20d;
                for_text[5] = ( saveY + off ) / 20d;
                x += ascent;
                break;
            case 3:
                off = -width;
                layer = -ascent / 2;

                for_text[0] = -1;
                for_text[1] = 0;
                for_text[2] = 0;
                for_text[3] = -1;
                for_text[4] = ( x - off ) / 20d;
                for_text[5] = ( saveY - layer ) / 20d;
                x += width;
                break;
            default:
                BaseUtils.warning( "unknown transformation parameter: " + rotation );
                continue;
            }

            // A relative transform is applied after the per-character matrix, the skew before it.
            if( all != null ) {
                for_text = multiplyMatrix( for_text, all );
            }

            if( flipMatrix != null ) {
                for_text = multiplyMatrix( flipMatrix, for_text );
            }

            writeTransform( out, for_text, loadMatrix );
            if( currentFont.hexEncoded ) {
                out.write( '<' );
            } else {
                out.write( '(' );
            }
            writeFontBytes( text, i, i + 1, selectedFont, out );
            if( selectedFont.hexEncoded ) {
                out.write( PdfConstants.SHOW_TEXT_HEX );
            } else {
                out.write( PdfConstants.SHOW_TEXT_STRING );
            }

            writeRotatedCurve( out, 1, 0, 0, 1, 0, 0, true );
        }
        return retVal;
    }

    /**
     * instance of a found font
     * 
     * @param n the font name
     * @return instance of a registered font
     */
    DrawState findFont( LayoutFont n ) {
        // Sub-renderers ask the root. Wrapped fonts whose base is a FontReference, and
        // FontReferences themselves, carry their PDF font; others come from fontMap. A missing
        // font is logged and null returned.
        if( id != 0 ) {
            return ( (PdfRenderer)getRootRenderer() ).findFont( n );
        }
        // use wrapped font
        Object font = null;
        if( n instanceof ScaledWrapperFont ) {
            LayoutFont base = ( (ScaledWrapperFont)n ).getBase();
            if( base instanceof FontReference ) {
                return (DrawState)( (FontReference)base ).getPdfFont();
            }
        }
        if( n instanceof FontReference ) {
            font = ( (FontReference)n ).getPdfFont();
        } else {
            font = fontMap.get( n );
        }
        if( font == null ) {
            BaseUtils.error( "pdf font not found" );
        }
        return (DrawState)font;
    }

    /**
     * register a font
     * 
     * @param font font
     * @param fontInst current font settings
     */
    @SuppressWarnings("unchecked")
    void registerFont( DrawState font, LayoutFont fontInst ) {
        // Sub-renderers register at the root; FontReference holders accept only type 3 fonts and
        // any other type throws.
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).registerFont( font, fontInst );
        } else if( fontInst instanceof FontReference ) {
            if( font.fontType != 3 ) {
                throw new RuntimeException( "invalid type of pdf font: " + font.fontType );
            }
            ( (FontReference)fontInst ).setPdfFont( font );
        } else {
            fontMap.put( fontInst, font );
        }
    }

    @Override
    protected Object evaluateElement( final Element n, final ElementState elementState ) throws ReportException {

        // Fonts for field (type 36) and text (type 35) elements are looked up in advance with the
        // locale's zero digit string as last argument, so digits are covered by the chosen font.
        NumberFormat numberFormat = NumberFormat.getNumberInstance( locale );
        int language = getEngine().getNumeralLanguage();
        FormatFactory.applyZeroDigit( numberFormat, locale, language );
        String numberStr = numberFormat.format( 0l );
        if( n.getType() == 36 ) {
            AbstractFontElement c = (AbstractFontElement)n;
            int style = FontRenderer.getFontStyle( c ) & 3;
            getFont( FontRenderer.getFontName( c ), style, FontRenderer.getFontSize( c ), numberStr );
        } else if( n.getType() == 35 ) {
            Text text = (Text)n;
            for( int i = 0; i < text.paragraphs.length; i++ ) {
                Paragraph p = text.paragraphs[i];
                for( int j = 0; j < p.parts.length; j++ ) {
                    AbstractFontElement c = p.parts[j];
                    int style = FontRenderer.getFontStyle( c ) & 3;
                    getFont( FontRenderer.getFontName( c ), style, FontRenderer.getFontSize( c ), c.text + numberStr );
                }
            }
        }
        // The render context is set only when none is active.
        if( getRenderContext() == null ) {
            setRenderContext( elementState );
        }

        // Text state is reset so the first drawing of the element writes its font and colors.
        resetTextState();

        return null;
    }

    @Override
    protected void onSubreportError( ReportRenderer n, Subreport subReport ) {
        // Rolls back to the mark saved by copyStateTo.
        popState();
    }

    /**
     * One reusable mark, overwritten on each call.
     */
    private void pushState() {
        if( savedState == null ) {
            savedState = (PdfGraphicsState)createRenderState();
        }
        saveRenderMark( savedState );
    }

    /**
     * Without a saved mark, only a warning is logged.
     */
    private void popState() {
        if( savedState != null ) {
            restoreRenderMark( savedState );
        } else {
            BaseUtils.warning( "pdf export: save point not found" );
        }
    }

    /**
     * Return render context, it is set at the begin of the node evaluation
     * 
     * @return the {@link ElementState} instance, which is the context
     */
    ElementState getRenderContext() {
        return renderContext;
    }

    /**
     * Set the renderer context, done at begin of a {@link Element} evaluation
     * 
     * @param state an {@link ElementState} instance.
     */
    void setRenderContext( ElementState state ) {
        renderContext = state;
    }

    /**
     * Replaces bodyBuffer's bytes with clipBuffer's and empties clipBuffer.
     */
    private void flushBuffer() {
        bodyBuffer.setLength( 0 );
        clipBuffer.writeTo( bodyBuffer );
        clipBuffer.setLength( 0 );
    }

    /**
     * Copies bodyBuffer into an emptied clipBuffer and returns bodyBuffer unchanged.
     */
    private BinaryWriter takeBuffer() {
        clipBuffer.setLength( 0 );
        bodyBuffer.writeTo( clipBuffer );
        return bodyBuffer;
    }

    private void clearBuffer() {
        bodyBuffer.setLength( 0 );
    }

    /**
     * Opens a block when needed and writes a clip rectangle with re W n; the rectangle's y is
     * flipped, width and height are written as given. Always returns true.
     */
    private boolean writeClipRect( int xCached, int yCached, int wCached, int hCached ) {
        // create a content block when none is open or the open one is a text block
        if( contentStream2 == null || contentStream2.isTextType() ) {
            applyPendingState();
            contentStream2 = new ContentBlock( 3, null );
        }
        BinaryWriter out = contentStream2.content;
        out.write( ' ' );
        writeClipState( out );
        writeCoordinates( out, xCached, toPdfY( yCached ), true, null );
        writeCoordinates( out, wCached, hCached, false, BaseUtils.getBytes( " re W n " ) );
        return true;
    }

    /**
     * Writes a newline and restores the graphics state in a non-text block.
     */
    private void writeLineBreak() {
        if( contentStream2 == null || contentStream2.isTextType() ) {
            applyPendingState();
            contentStream2 = new ContentBlock( 3, null );
        }
        contentStream2.content.write( '\n' );
        popGraphicsState( contentStream2.content );
    }

    /**
     * @param type stream type
     * @return output stream
     */
    BinaryWriter beginStream( int type ) {
        // Same as beginContent with no carried content and no pending restore.
        return beginStreamWith( type, null );
    }

    /**
     * @param type stream type
     * @param content content
     * @return output stream
     */
    BinaryWriter beginStreamWith( int type, BinaryWriter content ) {
        return beginContent( type, content, false );
    }

    /**
     * @param content content
     * @param type stream type
     * @param keepAtEnd ...
     * @return ...
     */
    BinaryWriter beginContent( int type, BinaryWriter content, boolean keepAtEnd ) {

        // Pending content replaces clipBuffer's bytes, the open block is closed, and a new block
        // is opened: type 1 for types below 3, else type 3. It takes clipBuffer's bytes, and
        // keepAtEnd becomes its pending restore only when bytes were carried.
        if( content != null && content.size() > 0 ) {
            clipBuffer.reset();
            content.writeTo( clipBuffer );
            content.reset();
        }

        if( contentStream2 != null ) {
            contentStream2.closeContent();
        }
        if( type < 3 ) {
            contentStream2 = new ContentBlock( 1, false, false, clipBuffer, keepAtEnd );
        } else {
            contentStream2 = new ContentBlock( 3, false, false, clipBuffer, keepAtEnd );
        }
        return contentStream2.content;
    }

    /**
     * returns the defined color space
     * 
     * @return a color space
     */
    PdfGraphics getColorSpace() {
        return colorSpace;
    }

    /**
     * define a color space
     * 
     * @param n color space type
     */
    void setColorSpace( PdfGraphics n ) {
        colorSpace = n;
    }

    /**
     * return true, if the renderer was not deactivated, e.g. after its first use for visibility calculation.
     * 
     * @return true, if the renderer was not deactivated, e.g. after its first use for visibility calculation
     */
    boolean isActive() {
        // Sub-renderers report the root's flag.
        if( id != 0 ) {
            return ( (PdfRenderer)getRootRenderer() ).isActive();
        }
        return active;
    }

    /**
     * deactivates the renderer, it can't than be used anymore e.g. after its first use for visibility calculation
     */
    void deactivate() {
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).deactivate();
        } else {
            active = false;
        }
    }

    void writePaint( Paint paint, boolean n, BinaryWriter out, Composite composite ) {

        // Only Color paints write operators; an AlphaComposite scales the alpha, e.g. 0.5 with
        // alpha 200 gives 100. The paint is remembered for isSamePaint in every case.
        if( paint instanceof Color ) {
            int index = PdfGraphics.toRgbInt( (Color)paint );
            int alpha = ( (Color)paint ).getAlpha();
            if( composite instanceof AlphaComposite ) {
                alpha = Math.round( ( (AlphaComposite)composite ).getAlpha() * alpha );
            }
            writeAlpha( alpha, index, n, out, false );
        }
        setPaint( paint, n );
    }

    /**
     * With n true the stroke alpha and strokeColor are written; otherwise the fill alpha and
     * fillColor. byRecursion forces the ExtGState and leaves the cached alpha unchanged; PDF/A
     * writes no alpha at all.
     */
    private void writeAlpha( int alpha, int index, boolean n, BinaryWriter out, boolean byRecursion ) {
        if( n ) {
            if( !isPdfAMode() ) {
                if( byRecursion || alpha != graphicsState.fillAlpha ) {
                    writeGraphicsState( alpha, out, true );

                    if( !byRecursion ) {
                        graphicsState.fillAlpha = alpha;
                    }
                }
            }
            strokeColor = index;
            writeFillColor( out );
        } else {
            if( !isPdfAMode() ) {
                if( byRecursion || alpha != graphicsState.strokeAlpha ) {
                    writeGraphicsState( alpha, out, false );
                    if( !byRecursion ) {
                        graphicsState.strokeAlpha = alpha;
                    }
                }
            }
            fillColor = index;
            writeStrokeColor( out );
        }
    }

    /**
     * Reuses a pattern found by findPattern. Anchor values are cut to int before scaling to twips,
     * e.g. 10.7 becomes 150; BBox and steps are written in anchor units times 0.75.
     */
    PdfStream writeTexturePattern( TexturePaint paint ) {
        // patterns are compared with Object.equals, so different images with the same data are different patterns
        Point2D.Float a = new Point2D.Float( 0, 0 );
        PdfStream o = findPattern( paint, a, a );
        if( o != null ) {
            return o;
        }
        BufferedImage image = paint.getImage();
        Rectangle2D anchor = paint.getAnchorRect();
        int transparency = paint.getTransparency();
        float anchorX = (float)anchor.getX();
        float anchorY = (float)anchor.getY();
        float anchorWidth = (float)anchor.getWidth();
        float anchorHeight = (float)anchor.getHeight();
        int x = (int)anchorX * 15;
        int y = (int)anchorY * 15;
        int width = (int)anchorWidth * 15;
        int height = (int)anchorHeight * 15;

        PdfStream patternType = createObject( 28, null, false, 4 );

        // Drawing between beginSubStream and endSubStream goes into the pattern's own content and
        // resources.
        byte[] resources = beginSubStream( patternType );

        drawImageAt( image, x, y, width, height, false, null );

        endSubStream();

        BinaryWriter n = patternType.buffer;
        n.write( BaseUtils.getBytes( "<< /PatternType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /PaintType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /TilingType " ) );
        n.writeInt( 1 );
        n.write( BaseUtils.getBytes( " /BBox [" ) );
        n.writeFloat( anchorX * 0.75f );
        n.write( ' ' );
        n.writeFloat( anchorY * 0.75f );
        n.write( ' ' );
        n.writeFloat( ( anchorX + anchorWidth ) * 0.75f );
        n.write( ' ' );
        n.writeFloat( ( anchorY + anchorHeight ) * 0.75f );
        n.write( BaseUtils.getBytes( "] /XStep " ) );
        n.writeFloat( anchorWidth * 0.75f );
        n.write( BaseUtils.getBytes( " /YStep " ) );
        n.writeFloat( anchorHeight * 0.75f );
        n.write( BaseUtils.getBytes( " /Resources " ) );
        n.write( resources );

        BinaryWriter objectBuffer = new BinaryWriter();
        // When encryption is on, the stream data is written encrypted.
        if( isEncrypted() ) {
            encodeBytes( n, objectBuffer.toByteArray(), objectBuffer.size(), patternType.objectNumber, 0, false );
        } else {
            n.write( BaseUtils.getBytes( " /Length " ) );
            n.writeInt( objectBuffer.size() );
            n.write( PdfConstants.STREAM_START );
            objectBuffer.writeTo( n );
            n.write( PdfConstants.STREAM_ENDOBJ );
        }
        // addPattern names the pattern and registers it on the page.
        addPattern( patternType );

        // These user data values are the keys findPattern compares for texture patterns.
        patternType.setUserData( 1, image );
        patternType.setUserData( 2, anchor );
        patternType.setUserData( 3, Integer.valueOf( transparency ) );

        return patternType;
    }

    /**
     * checks if the stroke settings are same for given parameters
     * 
     * @param paint paint object
     * @param n stroke value
     * @param composite composite value
     * @return true if the properties are unchanged
     */
    boolean isSamePaint( Paint paint, boolean n, Composite composite ) {
        // The composite must match first; then paints match by identity, Color equality,
        // GradientPaint by both colors and points, or TexturePaint by equals.
        if( graphicsState.composite == null ) {
            if( composite != null ) {
                return false;
            }
        } else {
            if( !graphicsState.composite.equals( composite ) ) {
                return false;
            }
        }

        Paint compPaint = n ? graphicsState.fillPaint : graphicsState.strokePaint;
        if( paint == compPaint ) {
            return true;
        }
        if( paint instanceof Color && paint.equals( compPaint ) ) {
            return true;
        }
        if( paint instanceof GradientPaint ) {
            if( compPaint instanceof GradientPaint ) {
                GradientPaint c1 = (GradientPaint)paint;
                GradientPaint c2 = (GradientPaint)compPaint;
                if( c1.getColor1().equals( c2.getColor1() ) && c1.getColor2().equals( c2.getColor2() )
                        && c1.getPoint1().equals( c2.getPoint1() ) && c1.getPoint2().equals( c2.getPoint2() ) ) {
                    return true;
                }
            }
        } else if( paint instanceof TexturePaint ) {
            if( compPaint instanceof TexturePaint ) {
                return ( (TexturePaint)paint ).equals( (TexturePaint)compPaint );
            }
        }
        return false;
    }

    /**
     * A non-opaque color always counts as changed because its alpha state must be written; opaque
     * colors, and all colors in PDF/A, compare with strokeColor when n is true and fillColor
     * otherwise.
     */
    private boolean isColorChanged( int alpha, int index, boolean n ) {
        if( alpha == 255 || isPdfAMode() ) {
            if( n ) {
                if( strokeColor != index ) {
                    return true;
                }
            } else {
                if( fillColor != index ) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Values are scaled by 0.75 and only attributes that differ from the last stroke are written,
     * or all of them when none was written before; the miter limit is at least 1.
     */
    void writeStroke( BasicStroke stroke, BinaryWriter out ) {
        float lineWidth = 1;
        float[] dash = null;
        float dash_phase = 0;
        int lineCap = 1;
        int lineJoin = 1;
        float miterLimit = 1;
        // Nothing is written when neither a new nor a previous stroke exists.
        if( stroke == null && graphicsState.getStroke() == null ) {
            return;
        }

        if( stroke != null ) {
            lineWidth = stroke.getLineWidth() * 0.75f;
            dash = stroke.getDashArray();
            dash_phase = stroke.getDashPhase() * 0.75f;
            lineCap = stroke.getEndCap();
            lineJoin = stroke.getLineJoin();
            miterLimit = stroke.getMiterLimit() * 0.75f;
            if( miterLimit < 1 ) {
                miterLimit = 1;
            }
        }
        boolean doFull = graphicsState.getStroke() == null;
        if( doFull || Math.abs( graphicsState.getStroke().getLineWidth() - lineWidth ) > 0.000001 ) {
            writeLineWidth( lineWidth, out );
        }
        if( doFull || Math.abs( graphicsState.getStroke().getDashPhase() - dash_phase ) > 0.000001 ||
                !isEqual( graphicsState.getStroke().getDashArray(), dash ) ) {
            writeDash( dash, dash_phase, out );
        }
        if( doFull || graphicsState.getStroke().getEndCap() != lineCap ) {
            writeLineCap( lineCap, out );
        }
        if( doFull || graphicsState.getStroke().getLineJoin() != lineJoin ) {
            writeLineJoin( lineJoin, out );
        }
        if( doFull || Math.abs( graphicsState.getStroke().getMiterLimit() - miterLimit ) > 0.0001 ) {
            writeMiterLimit( miterLimit, out );
        }
        // The new stroke becomes the reference for the next comparison.
        graphicsState.setStroke( stroke );
    }

    private void writeLineWidth( float width, BinaryWriter out ) {
        out.writeFloat( width );
        out.write( PdfConstants.LINE_WIDTH );
    }

    /**
     * A null dash array writes an empty array with phase 0, which gives a solid line.
     */
    private void writeDash( float[] dash, float dash_phase, BinaryWriter out ) {
        out.write( '[' );
        if( dash != null ) {
            for( int i = 0; i < dash.length; i++ ) {
                out.writeFloat( dash[i] * 0.75f );
                out.write( ' ' );
            }
        } else {
            dash_phase = 0;
        }
        out.write( ']' );
        out.write( ' ' );
        out.writeFloat( dash_phase );
        out.write( BaseUtils.getBytes( " d\n" ) );
    }

    /**
     * CAP_BUTT becomes 0, CAP_SQUARE 2, anything else 1.
     */
    private void writeLineCap( int lineCap, BinaryWriter out ) {
        switch( lineCap ) {
        case BasicStroke.CAP_BUTT:
            out.writeInt( 0 );
            break;
        case BasicStroke.CAP_SQUARE:
            out.writeInt( 2 );
            break;
        default:
            out.writeInt( 1 );
            break;
        }
        out.write( BaseUtils.getBytes( " J\n" ) );
    }

    /**
     * JOIN_MITER becomes 0, JOIN_BEVEL 2, anything else 1.
     */
    private void writeLineJoin( int lineJoin, BinaryWriter out ) {

        switch( lineJoin ) {
        case BasicStroke.JOIN_MITER:
            out.writeInt( 0 );
            break;
        case BasicStroke.JOIN_BEVEL:
            out.writeInt( 2 );
            break;
        default:
            out.writeInt( 1 );
            break;
        }
        out.write( BaseUtils.getBytes( " j\n" ) );
    }

    private void writeMiterLimit( float miterLimit, BinaryWriter out ) {
        out.writeFloat( miterLimit );
        out.write( BaseUtils.getBytes( " M\n" ) );
    }

    /**
     * Float arrays are compared element by element; a float array against another type throws a
     * RuntimeException.
     */
    private boolean isEqual( Object o1, Object o2 ) {
        if( o1 == null ) {
            if( o2 == null ) {
                return true;
            }
            return false;
        } else if( o2 == null ) {
            return false;
        } else if( o1 instanceof float[] ) {
            if( !( o2 instanceof float[] ) ) {
                throw new RuntimeException( "invalid type" );
            }
            float[] f1 = (float[])o1;
            float[] f2 = (float[])o2;
            if( f1.length != f2.length ) {
                return false;
            }
            for( int i = 0; i < f1.length; i++ ) {
                if( f1[i] != f2[i] ) {
                    return false;
                }
            }
            return true;
        }
        return o1.equals( o2 );
    }

    int getPageWidth() {
        // Returns the left offset in twips; getPageWidthPt divides it by 20.
        return getOffsetX();
    }

    int getPageOffsetY() {
        return getOffsetY();
    }

    float getPageWidthPt() {
        return getPageWidth() / 20.0f;
    }

    float getPageHeightPt() {
        // Uses the root's page height on sub-renderers, e.g. 16838 with a top offset of 1440 gives
        // 769.9.
        return ( ( id == 0 ? pageHeight : ( (PdfRenderer)getRootRenderer() ).pageHeight ) - getPageOffsetY() ) / 20.0f;
    }

    /**
     * Negates the shear entries and folds the offsets into the translation; e.g. matrix
     * (1,0,0,1,10,5) with yMin 0.75 gives translation 7.5 and -3.75.
     */
    double[] transformMatrix( double[] matrix, double x, double y, double yMin ) {
        double[] af = new double[6];

        af[0] = matrix[0];
        af[1] = -matrix[1];
        af[2] = -matrix[2];
        af[3] = matrix[3];
        af[4] = ( ( 1.0d - matrix[0] ) * x ) + ( matrix[4] * yMin ) + ( matrix[2] * y );
        af[5] = ( matrix[1] * x ) - ( matrix[5] * yMin ) + ( ( 1.0d - matrix[3] ) * y );

        return af;
    }

    /**
     * returns the pattern for given parameters
     * 
     * @param paint paint
     * @param start start value
     * @param end end value
     * @return the pattern defined for the given paint
     */
    PdfStream findPattern( Paint paint, Point2D start, Point2D end ) {
        // Only the root keeps patterns; a match is registered for the current page again through
        // addPattern2. Paints other than gradients and textures log an error and return null.
        if( !isMainRenderer() ) {
            return ( (PdfRenderer)getRootRenderer() ).findPattern( paint, start, end );
        }
        PdfStream pattern = null;
        // pattern was not used before
        if( patterns == null ) {
            return pattern;
        }
        // compare new object and old object by method Object.equals
        boolean gradient;
        if( paint instanceof GradientPaint ) {
            gradient = true;
        } else if( paint instanceof TexturePaint ) {
            gradient = false;
        } else {
            BaseUtils.error( "Unknown tape of paint " + paint.getClass() );
            return null;
        }

        if( gradient ) {
            GradientPaint c1 = (GradientPaint)paint;
            // iterate over all cached elements
            for( int i = 0; i < patterns.size(); i++ ) {
                pattern = (PdfStream)patterns.elementAt( i );
                if( pattern.objectType == 27 ) {
                    Color c2First = c1.getColor1();
                    Color c2Last = c1.getColor2();
                    if( c2First.equals( pattern.getUserData( 0 ) ) && c2Last.equals( pattern.getUserData( 1 ) ) &&
                            start.equals( pattern.getUserData( 2 ) ) && end.equals( pattern.getUserData( 3 ) ) ) {
                        addPattern2( pattern );
                        return pattern;
                    }
                }
            }
        } else {
            TexturePaint c1 = (TexturePaint)paint;
            // iterate over all cached elements
            BufferedImage image = c1.getImage();
            Rectangle2D anchor = c1.getAnchorRect();
            int transparency = c1.getTransparency();
            for( int i = 0; i < patterns.size(); i++ ) {
                pattern = (PdfStream)patterns.elementAt( i );
                if( pattern.objectType == 28 ) {
                    if( anchor.equals( pattern.getUserData( 2 ) ) && image.equals( pattern.getUserData( 1 ) ) &&
                            transparency == ( (Integer)pattern.getUserData( 3 ) ).intValue() ) {
                        addPattern2( pattern );
                        return pattern;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Names are /P plus the list size before adding for types 27 and 28, and /Sh for type 29;
     * other types throw.
     */
    void addPattern( PdfStream gpattern ) {
        if( id != 0 ) {
            ( (PdfRenderer)getRootRenderer() ).addPattern( gpattern );
            return;
        }
        if( patterns == null ) {
            patterns = new ObjectList();
        }
        byte[] pid = null;
        if( gpattern.objectType == 28 ) {
            pid = BaseUtils.getBytes( "/P" + patterns.size() );
        } else if( gpattern.objectType == 27 ) {
            pid = BaseUtils.getBytes( "/P" + patterns.size() );
        } else if( gpattern.objectType == 29 ) {
            pid = BaseUtils.getBytes( "/Sh" + patterns.size() );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
        gpattern.setUserData( 0, pid );
        patterns.addElement( gpattern );
        addPattern2( gpattern );
    }

    /**
     * When true, TrueType fonts are subset.
     */
    private boolean subsetFonts;

    /**
     * Exchanged by swapSpecialObject for id 8.
     */
    private PdfStream pageObject;

    /**
     * Decrements the group depth counter for transparent rendering operations.
     */
    private void decrementGroupDepth(){
        // The count lives on the root and never goes below zero.
        if (isRoot()) {
            if (groupDepth > 0) {
                groupDepth--;
            }
        } else {
            ((PdfRenderer) getParentRenderer()).decrementGroupDepth();
        }
    }

    /**
     * Increments the group depth counter for transparent rendering operations.
     */
    private void incrementGroupDepth(){
        // Sub-renderers count on the root.
        if (isRoot()) {
            groupDepth++;
        } else {
            ((PdfRenderer) getParentRenderer()).incrementGroupDepth();
        }
    }

    /**
     * Widths above 30 scale the pattern, e.g. 50 gives (50 + 10) / 20 = 3; smaller widths use 1.
     */
    private int getLineScale(int width) {
        int scale = 1;
        if (width > 30) {
            scale = ((width + 10) / 20);
        }
        return scale;
    }

    /**
     * Writes a dash pattern of five units on and off, e.g. width 50 gives [15 15]0 d.
     */
    private void writeDashPattern(int width, BinaryWriter writer){
        int scale = getLineScale(width);
        writer.write(91);
        writer.writeInt(5 * scale);
        writer.write(32);
        writer.writeInt(5 * scale);
        writer.write(BaseUtils.getBytes("]0 d\n"));
    }

    /**
     * Same as writeDashPattern with one unit on and off, e.g. width 50 gives [3 3]0 d.
     */
    private void writeDotPattern(int width, BinaryWriter writer){
        int scale = getLineScale(width);
        writer.write(91);
        writer.writeInt(1 * scale);
        writer.write(32);
        writer.writeInt(1 * scale);
        writer.write(BaseUtils.getBytes("]0 d\n"));
    }

    /**
     * The rectangle's lower edge is the flipped top minus the height, e.g. with no offsets, y 0,
     * pageHeight 16838 and height 240 it is 16598.
     */
    private void writeClipRect(int x, int y, int width, int height, BinaryWriter buffer){
        //check flipped (non pdf like) y coordinate
        int curY = y + currentY + getOffsetY()+subreportOffsetY;
        int curX = (x + currentX) + getOffsetX() + subreportOffsetX;
        int pdfY = toPdfY(curY);//convert y coordinate to pdf y coordinate
        buffer.writeNumber(curX);
        buffer.write(32);
        buffer.writeNumber((pdfY - height));
        buffer.write(32);
        buffer.writeNumber(width);
        buffer.write(32);
        buffer.writeNumber(height);
        buffer.write(32);
        buffer.write(BaseUtils.getBytes("re W n\n"));
    }

    /**
     * Warns if the stack level has become negative.
     */
    void checkStackLevel(String message){
        // Only warns, and only when warnings are enabled.
        if (stackLevel < 0 && BaseUtils.isWarn()) {
            BaseUtils.warning("pdf export: stack level: " + stackLevel);
        }
    }

    void setContentFlag(boolean contentFlag) {
        // Sub-renderers set the root's flag, since the page dictionary is written there.
        if (isRoot()) {
            this.contentFlag = contentFlag;
        } else {
            ((PdfRenderer) getParentRenderer()).setContentFlag(contentFlag);
        }
    }

    @Override
    protected boolean shouldAcceptLayout(String text, FontStyleKey fontStyleKey) {
        //reports whether the text can be accepted as a whole with the given font
        if(!layoutEnabled) {
            // With layout checks disabled every text is accepted.
            return true;
        }
        LayoutFont font = fontStyleKey.getFont();
        // TrueType fonts accept any text; other fonts only when the text's name hash equals the
        // font's and matchesName passes, with fontId set as a side effect.
        if (font instanceof ScaledTrueTypeFont) {
            return true;
        }
        DrawState fontRef = findFont(font);
        fontId = DrawState.hashFontName(text, "");
        if(fontId == fontRef.fontHash && fontRef.matchesName(text)) {
            return true;
        }
        return false;
    }

    boolean isVisiblePaint(Paint paint) {
        // Only a fully transparent Color counts as invisible; all other paints are treated as
        // visible.
        if (paint instanceof Color) {
            return ((Color) paint).getAlpha() != 0;
        } else {
            return true;
        }
    }

    /**
     * Applies pending state before any new rendering operation is performed.
     * Will create a single new content stream for all drawing operations.
     *
     * @return true if a graphics state was started
     */
    private boolean applyPaint(int alpha, int color, boolean started, boolean fillPath) {
        // In signature mode every call opens a new aux block, so signature content is kept in its
        // own blocks.
        boolean inSignature = isInSignature();
        if (contentStream2 == null || contentStream2.isTextType() || inSignature) {
            applyPendingState();
            contentStream2 = new ContentBlock(3, false, inSignature, null, true);
        }
        return applyPaintState(alpha, color, started, fillPath, contentStream2.content, inSignature);
    }

    private boolean applyPaintTo(int alpha, int color, boolean started, boolean fillPath, BinaryWriter buffer){
        return applyPaintState(alpha, color, started, fillPath, buffer, false);
    }

    /**
     * Returns whether a graphics state is open; the caller must close it and decrement the stack
     * level. Non-opaque colors open one state on first use and write alpha and color together.
     */
    private boolean applyPaintState(int alpha, int color, boolean started, boolean fillPath, BinaryWriter buffer, boolean inSignature){
        if (alpha != 255 && !isPdfAMode() ){
            if (!started) {
                flushGraphicsState(buffer);
                incrementStackLevel();
                started=true;
            }
            writeAlpha(alpha, color, fillPath, buffer, true);
        } else if (fillPath){
            // Opaque colors write only on change; in signature mode they always write and the
            // cache is cleared.
            if (strokeColor != color || inSignature) {
                strokeColor = color;
                writeFillColor(buffer);
            }
            if (inSignature) {
                strokeColor = -1;
            }
        } else {
            if (fillColor != color || inSignature) {
                fillColor = color;
                writeStrokeColor(buffer);
            }
            if (inSignature) {
                fillColor = -1;
            }
        }
        return started;
    }

    /**
     * Writes the signature field and its page annotation, but not the signature itself.
     *
     * @param signatureForm the visible signature form, may be null
     * @return false if no signature processor is defined
     * @exception IllegalStateException if the signature field was already written and not reset
     */
    private boolean writeSignatureField(SignatureForm signatureForm) throws IllegalStateException, ReportException {
        // b is constant false, so the annotation rectangle is 0 unless a visible form is given.
        boolean b = false;
        int x = b ? 1 : 0;
        int y = b ? 1 : 0;
        int width = b ? 1 : 0;
        int height = b ? 1 : 0;
        // The first call creates the field, its signature dictionary and, for a visible form, the
        // form object plus three appearance objects; a later call only succeeds when the existing
        // field was reset by a rollback.
        PdfResettableObject field = getSignatureField();
        if(field == null) {
            SignatureCertificate cert = getCertificateInfo().getSignatureProcessor(null);
            if(cert == null) {//double check
                BaseUtils.error("signature processor not defined");
                return false;
            }
            int level=0;
            if(signatureFields == null){
                //create master signature field stream
                signatureFields = createObject(23, signatureRoot, false, level);
            }
            //create field value
            field = (PdfResettableObject)createObject(144, signatureFields, false, 2);
            signatureFields.addElement(field);
            PdfStream value = createObject(33, null, false, 0);
            ((PdfSignatureObject)value).writeSignatureDictionary(cert, signTime, signatureName, false);
            field.setUserData(0, value);
            if(signatureForm != null){
                //create field value
                PdfStream form = createObject(34, null, false, 1);
                field.setUserData(1, form);
                //create appearance stream
                PdfStream n = createObject(13, null, false, 0);
                PdfStream r = createObject(13, null, false, 0);
                PdfStream d = createObject(13, null, false, 0);
                //write x, y position of form
                x = signatureForm.x + currentX + getOffsetX() + subreportOffsetX;
                y = signatureForm.y + signatureForm.height + currentY + getOffsetY() + subreportOffsetY;
                y = toPdfY(y);
                //write with and height of form
                width = signatureForm.width;
                height = signatureForm.height;
                signatureForm.init();
                ((PdfSignatureForm)form).writeForm(signatureForm, (PdfFormXObject)n, (PdfFormXObject)r, (PdfFormXObject)d);
                // The field is registered only for visible forms.
                setSignatureField(field);
            }
        } else {
            //an existing signature field can only be reused after it was reset
            if(field.isReset())
                field.setReset(false);
            else
                throw new IllegalStateException("signature field can be written only once");
        }
        //write page annotation into the signature field
        annotationList.addElement(field);
        // The widget annotation is written into the field's own buffer.
        writeSignatureAnnotation(field, x, y, width, height);
        return true;
    }

    /**
     * Writes the annotation of the signature field; the coordinates are divided by 20.
     * @param field the signature field
     */
    private void writeSignatureAnnotation(PdfStream field, int x, int y, int width, int height){
        // Twips become points by integer division, e.g. 1450 gives 72.
        x /= 20;
        y /= 20;
        width /= 20;
        height /= 20;
        //write annotation
        BinaryWriter buffer = field.buffer;
        //Page Annotations
        buffer.write(BaseUtils.getBytes(" << /Type /Annot "));
        buffer.write(PdfConstants.SUBTYPE_WIDGET);
        buffer.write(BaseUtils.getBytes(" /F 132 "));
        buffer.write(BaseUtils.getBytes(" /P "));
        buffer.write(annotsRef.objectHeader);
        //write value for signatureField
        PdfStream form = (PdfStream)field.getUserData(1);
        if(form != null){
            buffer.write(BaseUtils.getBytes(" /AP<</N "));
            buffer.write(form.objectHeader);
            // The two bytes close the appearance dictionary.
            buffer.write(62);
            buffer.write(62);
     }
        //write name for signatuerField
        buffer.write(BaseUtils.getBytes(" /T"));
        // Every field gets this same name.
        String name = "Signature#1";
        writeProcessedString(BaseUtils.getBytes(name), buffer, field.objectNumber, 0);
        writeRectBounds(buffer, x, y, x + width, y + height);
    }

    /**
     * Close signature field stream
     */
    private void writeSignatureFields(){
        // Each field gets its /FT /Sig /V part; the AcroForm dictionary with /SigFlags 3 and
        // /Fields is written only when there are fields.
        if(signatureFields != null) {
            int count = signatureFields.childCount();
            for(int i=0;i<count; i++){
                writeSignatureFieldValue(((PdfStream)signatureFields.elementAt(i)));
            }
            if(count != 0){
                signatureFields.buffer.write(BaseUtils.getBytes(" << "));
                signatureFields.buffer.write(BaseUtils.getBytes(" /SigFlags 3 /Fields "));
                signatureFields.finish();
            }
        }
    }

    /**
     * write field value for Signatur Object;
     * @param field the signature field
     */
    private void writeSignatureFieldValue(PdfStream field){
        // The value object was stored as user data 0 when the field was created.
        BinaryWriter buffer = field.buffer;
        buffer.write(BaseUtils.getBytes(" /FT /Sig /V "));
        PdfStream signatureValue = (PdfStream)field.getUserData(0);
        buffer.write(signatureValue.objectHeader);
        buffer.write(PdfConstants.DICT_END_ENDOBJ);
    }

    /**
     * Returns the sub filter method used for the signature methods.
     *
     * @return the sub filter
     */
    String getSignatureSubfilter(){
        return signatureSubfilter;
    }

    /**
     * Set status of the renderer that currently signed parts are searched.
     * @param flag true if currently in the signature handling
     */
    private void setInSignature(boolean flag){
        inSignature = flag;
    }

    /**
     * Returns the status.
     * @return true if currently signed parts are searched.
     */
    private boolean isInSignature(){
        return inSignature;
    }

    /**
     * Finish the current stream.
     * Used to measure the current index of a signature.
     */
    void finishSignature(){
        // Closes the open block so signature content ends in its own block.
        if(isInSignature()) {
            applyPendingState();
            setInSignature(false);
        }
    }

    void setSaveStateEnabled(boolean enable) {
        this.saveStateEnabled = enable;
    }

    boolean isSaveStateEnabled() {
        return saveStateEnabled;
    }

    void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    boolean isEncrypted() {
        return encrypted;
    }

    BinaryWriter getContentBuffer() {
        // Same buffer compress writes into.
        return compressBuffer;
    }

    /**
     * Sets the paint to be used while drawing.
     *
     * @param paint paint to be set
     * @param fill if true, the fill paint is set, else the stroke paint
     */
    void setPaint(Paint paint, boolean fill) {
        // Only remembers the paint for isSamePaint; no operator is written.
        if (fill) {
            graphicsState.fillPaint = paint;
        } else {
            graphicsState.strokePaint  = paint;
        }
    }

    static void writePageEnd(BinaryWriter writer) {
        writer.write(PdfConstants.EMPTY_ARRAY);
    }

    /**
     * Writes a one-byte stream, encrypted with the object and generation numbers when encryption
     * is on.
     */
    void writeStreamContent(BinaryWriter writer, int childId, int generationId) {
        // simple data block that is encrypted, if encryption is enabled
        byte data[] = {110};
        writer.write(BaseUtils.getBytes(" <</Length 1>>stream\n"));
        if (isEncrypted()) {
            data = encryptor.encryptObject(data, data.length, childId, generationId);
        }
        writer.write(data);
        writer.write(BaseUtils.getBytes("\nendstream"));
    }

    /**
     * Writes x and y separated by a space, an optional trailing space, then the operator when
     * given.
     */
    private void writeCoordinates(BinaryWriter writer, int x, int y, boolean endSpace, byte[] operator) {
        writer.writeNumber(x);
        writer.write(32);
        writer.writeNumber(y);
        if (endSpace) {
            writer.write(32);
        }
        if (operator != null) {
            writer.write(operator);
        }
    }

    /**
     * Writes one run of text in one font. Returns whether a style flag applied, which makes
     * drawTextRun reset the text state afterwards.
     */
    private boolean drawTextSegment(int x, int y, BinaryWriter writer, int fontSize,
        AffineTransform relativeTransform, int textMode, boolean methodTj, int style,
        String text, LayoutFont layoutFont, boolean initialSegment) {

        // determine and set actual font
        DrawState nextFont = findFont(layoutFont);

        // set font, size and style
        boolean styleChanged = updateFont(nextFont, fontSize, style);

        int flags = flagIndex(styleChanged, style);
        boolean flagsSet = flags != 0;

        boolean setBold = false;
        boolean setItalic = false;
        if (styleChanged) {
            if ((flags & 1) != 0) {
                setBold = true;
            }
            if ((flags & 2) != 0) {
                setItalic = true;
            }

            // Bold writes a thin line width and the fill-and-stroke render mode and invalidates
            // the fill alpha cache.
            if (setBold) {
                // set thin fonts
                writer.write(PdfConstants.THIN_LINE_WIDTH);
                fillAlpha = -1;
                writer.write(PdfConstants.TEXT_RENDER_FILL_STROKE);
            }

            // set all necessary font attributes
            writer.write((byte[])currentFont.getUserData(0));
            writer.write(32);
            writer.writeNumber(currentFontSize);
            writer.write(PdfConstants.SET_FONT);
        }
        // set font scale and angle transformation + position for current text
        boolean transformed = false;
        // Any mode other than 4 draws each character through drawRotatedText.
        if (textMode != 4) {
            transformed = drawRotatedText(text, nextFont, fontSize, writer, x, y, textMode, scaleTransform(relativeTransform), setItalic, layoutFont);
        } else {
            // Only the first run positions the text, with a matrix when a transform or shear
            // applies and a relative move otherwise.
            if (initialSegment) {
                AffineTransform absTransform = transformWithOffset(relativeTransform, x, toPdfY(y));
                if (absTransform != null) {
                    writeTransform(absTransform, writer);
                } else {
                    writeMoveTo(x, y);
                }
            }
            if (!transformed) {
                if (currentFont.hexEncoded) {
                    writer.write(60);
                } else {
                    writer.write(40);
                }
                transformed = true;
            }
            writeFontBytes(text, 0, text.length(), nextFont, writer);
        }

        if (transformed) {
            if (methodTj) {
                writer.write(PdfConstants.SHOW_TEXT_HEX);
            } else {
                writer.write(PdfConstants.SHOW_TEXT_STRING);
            }
            transformed = false;
        }
        return flagsSet;
    }

    private void loadCertificate(){
        // Without a certificate factory, certificateInfo stays null and no signature is written.
        CertificateInfoFactory infoFactory = RDC.getCertificateFactory();
        if(infoFactory != null){
            certificateInfo = infoFactory.getCertificateInfo(getEngine());
            signed = SuppressionChecker.isSuppressed(this);
            signatureSubfilter = "adbe.pkcs7.detached";
        }
    }

    /**
     * Write signature form
     * @param signatureForm SignatureForm which provide all date for the visuell PDF signature
     * @return the bottom of the signature form, or 0 if nothing was written
     */
    @Override
    int layoutSignature(SignatureForm signatureForm) throws IllegalStateException, ReportException{
        // Returns 0 when a field was already processed, no certificate exists, or a field exists
        // that was not reset.
        if(hasSignatureField())
            return 0;
        if(getCertificateInfo() == null)
            return 0;
        if(getSignatureField() != null && !getSignatureField().isReset())
            return 0;
        //flush actual stream and close current condition
        contentStream2 = null;
        //Write pdf Signature field
        writeSignatureField(signatureForm);
        //flush
        contentStream2 = null;
        // The form's bottom is its y plus height.
        return signatureForm.y + signatureForm.height;
    }

    /**
     * Ids 5 to 9 select the content, resource, ExtGState, page object and XObject slots; the old
     * value is returned so callers can swap it back.
     */
    PdfStream swapSpecialObject(int id, PdfStream object) throws IllegalArgumentException{
        PdfStream tmp = null;
        switch(id){
            case 5: tmp = contentObject; contentObject = object; break;
            case 6: tmp = contentStream; contentStream = object; break;
            case 7: tmp = extGStateRef; extGStateRef = object; break;
            case 8: tmp = pageObject; pageObject = object; break;
            case 9: tmp = currentStream; currentStream = object; break;
            default: throw new IllegalArgumentException("type "+id+" can not been replaced");
        }
        return tmp;
    }

    int swapTextLevel(int y){
        // Returns the old value so the caller can put it back.
        int tmp = pageHeight;
        pageHeight = y;
        return tmp;
    }

    int swapCurrentYLevel(int offset){
        int tmp = currentY;
        currentY = offset;
        return tmp;
    }

    int swapOffsetXLevel(int offset){
        int tmp = offsetX;
        offsetX = offset;
        return tmp;
    }

    int swapOffsetYLevel(int offset){
        int tmp = offsetY;
        offsetY = offset;
        return tmp;
    }

    /**
     * Sub-renderers store the field on the root.
     */
    void setSignatureField(PdfResettableObject object){
        if(!isRoot()) {
            ( (PdfRenderer) getParentRenderer()).setSignatureField(object);
        } else {
            signField = object;
        }
    }

    PdfResettableObject getSignatureField(){
        if(!isRoot()) {
            return ( (PdfRenderer) getParentRenderer()).getSignatureField();
        } else {
            return signField;
        }
    }

    /**
     * Sub-renderers set the root's flag.
     */
    private void setSignatureProcessed(boolean processed){
        if(!isRoot()){
            ((PdfRenderer)getParentRenderer()).setSignatureProcessed(processed);
        } else {
            signatureProcessed = processed;
        }
    }

    private boolean hasSignatureField(){
        if(!isRoot()){
            return ((PdfRenderer)getParentRenderer()).hasSignatureField();
        } else {
            return signatureProcessed;
        }
    }

    static boolean isLegacyEnabled()
    {
        return legacyEnabled;
    }

    void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    int getOffsetX() { return offsetX; }

    void setOffsetY(int offsetY) { this.offsetY = offsetY; }

    int getOffsetY() { return offsetY; }

    FontCache getLayout()
    {
        return layout;
    }

    Hashtable getFontTable()
    {
        return fontTable;
    }

    void setLayoutEnabled(boolean layoutEnabled)
    {
        this.layoutEnabled = layoutEnabled;
    }

    private CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    private void checkPdfA(){
        // PDF/A is refused for encrypted or signed documents; failures reading properties are
        // logged and leave PDF/A off.
        try{
            Engine engine = getEngine();
            Properties prop = engine.getUserProperties();
            if (prop != null && "true".equalsIgnoreCase(prop.getProperty("pdfa", "false"))) {
                if (isEncrypted()) {
                    BaseUtils.error("encrypted documents and documents that constraint the access to their content can not be exported in PDF/A format");
                } else if (certificateInfo != null) {
                    BaseUtils.error("digitally signed pdf documents currently can not be exported in PDF/A format.");
                } else {
                    pdfAMode = true;
                }
            }
        } catch (Throwable thr) {
            BaseUtils.error("xls export : can't read user properties " + thr.getMessage());
        }
    }

    boolean isPdfAMode() {
        // Sub-renderers read the root's flag.
        if (!isRoot()) {
            return ((PdfRenderer) getParentRenderer()).isPdfAMode();
        }
        return pdfAMode;
    }

    MissingFontTracker getRenderer(){
        return renderer;
    }

    /**
     * Returns the given or a registered font that matches the family and style and
     * that has this family name or supports the given unicode blocks.
     */
    private DrawState findFontForBlocks(UnicodeBlockSet fontBlocks, String familyName, int style, DrawState fallback)
    {
        // A candidate must match the family exactly, and either have the requested style or be a
        // plain font whose styleFlags allow it, and must have the same family name or cover the
        // requested blocks.
        boolean exact = true;
        if (fallback != null && fallback.matchesFamilyStyle(familyName, style, exact)
                && (fallback.equalsFamily(familyName) || fallback.getBlockSet().contains(fontBlocks))) {
            return fallback;
        }
        int count = fontList.size();
        for (int i = 0; i < count; i++) {
            DrawState entry = (DrawState)fontList.elementAt(i);
            if (entry != fallback && entry.matchesFamily(familyName, exact)
                    && (entry.hasStyle(style) || style > 0 && entry.hasStyle(0) && entry.styleFlags[style])
                    && (entry.equalsFamily(familyName) || entry.getBlockSet().contains(fontBlocks))) {
                return entry;
            }
        }
        return null;
    }

    private void createBaseObjects(){
        // Creates the catalog, the page tree node as its child, and the outline root marked by
        // user data 0.
        signatureRoot = createObject(0, null, false, 0);
        groupRoot = createObject(1, signatureRoot, false, 0);
        //root object to store group definitions
        currentGroupNode = createObject(2, null, hasGroupTree(), 1);
        currentGroupNode.setUserData(0, Integer.valueOf(0));
    }

    private void computeDocumentId(){
        // The digest covers the major version shifted left by four bits and the current time in
        // milliseconds; a missing MD5 becomes a RuntimeException.
        int signum = (Engine.getMajorVersion() << 4);
        long time = currentDate().getTime();
        String summary = ("PDF Export document identifier: " + signum + ':' + time);
        try {
                MessageDigest algorithm = MessageDigest.getInstance ("MD5");
                algorithm.reset();
                algorithm.update(BaseUtils.getBytes(summary));
                documentId = algorithm.digest();
        } catch(Throwable th) {
                throw new RuntimeException("MD5 not available: "+th.getMessage());
        }
    }

    byte[] getDocumentId(){
        return documentId;
    }

    public BinaryWriter getDocumentIdString(){
        // Writes each digest byte in hex; documentId must have been computed first.
        BinaryWriter buffer = new BinaryWriter();
        for(int i=0;i<documentId.length; i++) {
            buffer.writeHexByte(documentId[i]);
        }
        return buffer;
    }

    /**
     * Returns the given or a registered font that matches family, style and text.
     * If none is found, the name hash of the text is stored and null is returned.
     */
    private DrawState findFontForText(UnicodeBlockSet fontBlocks,
            String familyName, int style, DrawState fallback, String text)
    {
        // nameHashRef is a one-element array used as an out parameter across all candidate checks.
        if (text == null) {
            text = "";
        }
        int[] nameHashRef = { -1 };

        if (matchesFont(fontBlocks, familyName, style, fallback, text, nameHashRef, true)) {
            return fallback;
        }

        int count = fontList.size();

        for (int i = 0; i < count; i++) {
            DrawState entry = (DrawState)fontList.elementAt(i);
            if (entry == fallback) {
                continue;
            }
            if (matchesFont(fontBlocks, familyName, style, entry, text, nameHashRef, false)) {
                return entry;
            }
        }
        if (nameHashRef[0] == -1) {
            if (FontUtil.enabled) {
                nameHashRef[0] = DrawState.hashFontName(text, familyName);
            }
        }
        fontId = nameHashRef[0];
        return null;
    }

    private boolean matchesFont(UnicodeBlockSet fontBlocks, String familyName,
                int style, DrawState entry, String text,
                int [] nameHashRef, boolean first)
    {
        // A null candidate never matches.
        if(entry == null)
            return false;
        if (entry.matchesFamily(familyName, false)) {
            if (entry.hasStyle(style)) {
                // if text is null or empty then return a font
                // based on the font id only
                if (text.length() == 0) {
                    return true;
                }
                // Type 4 fonts in PDF/A must cover all requested blocks; in subset mode
                // matchesBlocks decides.
                if (entry.fontType == 4) {
                    if(isPdfAMode()) {
                        // subsetting not allowed by pdf/a.
                        // font can be used as is if it contains all glyphs for the whole text
                        if (entry.getBlockSet().contains(fontBlocks))
                            return true;
                        return false;
                    } else if (isSubsetFonts()) {
                        return entry.matchesBlocks(text, fontBlocks);
                    }
                } else if (entry.supportsText(text)) {
                    return true;
                }

                if (nameHashRef[0] == -1) {
                    // a font that matches the name can still support
                    // a different character set based on the text
                    nameHashRef[0] = DrawState.hashFontName(text, familyName);
                }

                /* Fallback for text... could be Standard-Font or no text information
                 * Check name hash
                 */
                if (nameHashRef[0] == entry.fontHash && entry.matchesName(text)) {
                    return true;
                }
            } else {
                // A styled request can take a plain font that is not built in and not type 1 or 3
                // when its styleFlags allow the style, but not on the first check against the
                // given font.
                if (entry.fontType != 1 && entry.fontType != 3 &&
                        !entry.isBuiltIn() && !first && style > 0 && entry.hasStyle(0) && entry.styleFlags[style]) {
                    // return a different style that is not available.
                    return true;
                }
            }
        }
        return false;
    }

    boolean isSubsetFonts() {
        // Sub-renderers read the root's flag.
        if (!isRoot()) {
            return ((PdfRenderer) getParentRenderer()).isSubsetFonts();
        }
        return subsetFonts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExportOnly() {
        return true;
    }

    HashMap<String, Image> getImageNames() {
        // Sub-renderers answer with the root's map.
        if (!isRoot()) {
            return ((PdfRenderer) getParentRenderer()).getImageNames();
        }
        return imageNames;
    }

    PdfStream getCachedImage(Image image){
        // Keyed by the Image object; returns null for images not written yet.
        return imageCache.get(image);
    }

    void cacheImage(Image image, PdfStream writeStream){
        imageCache.put(image, writeStream);
    }

    PdfStream getPageResources() {
        return currentStream;
    }

    byte[] nextImageName()
    {
        // Uses the same counter as createImageObject.
        return BaseUtils.getBytes("/Im" + imageCount++);
    }

    PdfImageWriter getDocumentInfoObject(){
        // Returns the shared image writer, or null before the first image.
        return bookmarkRoot;
    }
}
