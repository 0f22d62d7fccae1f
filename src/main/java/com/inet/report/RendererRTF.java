/*
 * Turns a laid-out report into one RTF document held in memory. Each drawing call encodes its
 * output as MemoryStream or byte[] pieces and files them in one of three per-page context lists
 * (text, mask, background); on the main renderer finishPageImpl copies them, background first,
 * into a page stream that becomes a stored page. Font, color and list tables grow as getFontID,
 * getColorID and the list code ask for entries, and sub-renderers share these tables, the prolog
 * stream and several caches with the main renderer. Save points undo output by cutting the context
 * lists back to recorded sizes. At the end rendererFinish writes pending total-page values into
 * stored pages, closes the tables into the prolog, and addHeader puts the prolog in front of page
 * 1 and closes the document group on the last page.
 */
package com.inet.report;

import static com.inet.report.BaseUtils.getBytes;

import com.inet.config.Configuration;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.chart.plot.PiePlot;
import com.inet.config.ConfigKey;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EMFEncoder;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.MFEncoder;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.encode.WMFEncoder;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabModelWriter;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.renderer.rtf.FontListRTF;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * This class produces RTF-output.
 */
public class RendererRTF extends RendererBase implements CrosstabModelIteratorFactory {

    static final boolean DRAW_GRADIENT_PAINT = true;

    static final boolean USE_METAFILE_COORDINATES = true;

    private static final boolean CORRECT_FOR_CURRENCY = true;

    /**
     * While true, setPositionsFrame skips the check that separates two frames with equal position
     * and size; drawChunk sets it while handling list begin and end tags.
     */
    private boolean suppressCheckRepeat;

    /**
     * True while a field with HTML text interpretation is written; writeBackBox then writes no
     * plain frame for it unless the text is rotated.
     */
    private boolean richHtmlField;

    //relative lineSpacing
    static final double DEFAULT_RELATIVE_LINE_SPACING = 1;

    private final static boolean writeImageAsJpeg = false;

    private final static String ENCODER_EMF = "emf";

    /**
     * Encoder used for charts, JavaBeans and graphics output.
     */
    private EMFEncoder emfCCEncoder;

    private static final String encoderTypePicture = ENCODER_EMF;

    private static final String encoderTypeBlob = encoderTypePicture;

    /**
     * Enables the caches of encoded picture bytes in images and imageToImageBytesMap; both paths
     * of writePictureAsMetafileExt check it before reading and before storing.
     */
    private static boolean cachePicture = true;

    /**
     * True only while writeFieldOrText lays out a text element; writePictureAsMetafileExt then
     * writes the \piccrop values for pictures drawn inside that text.
     */
    private boolean clipImage = false;

    /**
     * Sentinel for a missing color. getRGBColor returns it for a fully transparent value and masks
     * opaque colors to their low 24 bits, so an opaque color never equals -1.
     */
    static final int COLOR_NOT_DEFINED = -1;

    /**
     * Filled from the configuration by every constructor, so the last renderer created decides the
     * mapping for all instances. mapRtfFonts indexes it by position in
     * CCConstants.LOGICAL_FONT_NAMES, so entries 0, 1 and 2 must line up with the serif,
     * sans-serif and monospaced names in that list.
     */
    private static String[] logicalFontMapping = new String[3];

    /**
     * Kept in upper case because isUnicodeFont upper-cases the font name before comparing.
     */
    private static final String[] UNICODE_FONT_NAMES = new String[]{
        "ARIAL UNICODE MS",
    };

    //leading for unicode fonts e.g. Arial Unicode MS
    private static final int EXTRA_LEADING = 17;

    /**
     * When true, widthOfBound counts twice the line width for single, dashed and dotted borders;
     * with false it counts the width once.
     */
    private static boolean accountBorderWidth_AND_BorderDistance = false;

    private final static boolean writeCreatDate = false;

    static final boolean correctGraphicStringPos = true;

    /**
     * Initial capacity of the streams that writeLabel and writeField create when the current
     * stream already holds output.
     */
    private final static int defaultSizeOfMemoryStream = 80;

    /**
     * Passed to every EMFEncoder made while a chart is drawn, and read back through
     * getIsProcessingChart.
     */
    private boolean isProcessingChart;

    private boolean isPiePlot;

    private boolean isProcessingJBean;

    private final static boolean useClippingForBorder = false;

    static final boolean takeRelativeCoordinates = true;

    /**
     * Set by writeBackBox for element types 68 and 42; the writeMetafile variant with explicit
     * sizes then leaves out \pard and clears the flag again.
     */
    private boolean borderSet;

    private boolean section_written; // write Section only once!

    /**
     * Section whose background rectangle is still open. writeSectionHeader closes it and clears
     * this field; if a page ends first, finishPageImpl closes it with zero width and height.
     */
    private transient SectionState header_written;

    private final static byte[] RTFBEG = getBytes("{\\rtf1\\ansi\\pard\\plain\\uc0");

    /**
     * Start of the color table group; getColorID appends one entry per new color and
     * rendererFinish adds the closing brace.
     */
    private final static byte[] COLTABBEG = getBytes("{\\colortbl");

    // default font index
    private final static byte[] DEFF = getBytes("\\deff");

    /**
     * Written by initFTable after \deff and the default font index; with defaultFontInd 0 the
     * document default is font 0, Times New Roman.
     */
    private final static byte[] FONTTBL = getBytes("{\\fonttbl");

    private final static byte[] BACKSLASHF = getBytes("{\\f");

    /**
     * Ends one font or color table entry.
     */
    private final static byte[] COLBRE = getBytes(";}");

    private final static byte[] RED = getBytes("\\red");

    private final static byte[] GREEN = getBytes("\\green");

    private final static byte[] BLUE = getBytes("\\blue");

    private final static byte[] MARGL = getBytes("\\margl");

    private final static byte[] MARGT = getBytes("\\margt");

    private final static byte[] MARGR = getBytes("\\margr");

    private final static byte[] MARGB = getBytes("\\margb");

    private final static byte[] VIEWKIND = getBytes("\\viewkind1");

    private final static byte[] PAGEPARDPAR = getBytes("\\page\\pard\\par");

    private final static byte[] PAGEPARDPAR_AFTERLIST = getBytes("\\pard\\page\\par");

    private final static byte[] UNICODE = getBytes("\\u");

    /**
     * \sl followed by a negative value and \slmult0 is how writeAbsLineSpacing sets an exact line
     * height.
     */
    final static byte[] LINE_SPACE = getBytes("\\sl");

    private final static byte[] LINE_SPACE_MULT = getBytes("\\slmult1");

    private final static byte[] LINE_SPACE_MULT0 = getBytes("\\slmult0");

    private final static byte[] DOC_COMMENT = getBytes("{\\doccomm ");

    private final static byte[] CREATOR = getBytes("Creator: ");

    /**
     * Final paragraph plus the brace that closes the RTFBEG group; insertByteArrayInPageArray
     * writes only that brace when the last page already ends in \par.
     */
    private final static byte[] RTF_END_PAR = getBytes("{\\pard\\fcs0 \\par}}");

    /**
     * Selected per basic font through fontPitchInd.
     */
    private static byte[][] fontPitch = {
        getBytes("\\fpqr0"), // fpqr0 Generic font pitch
        getBytes("\\fpqr1"), // fpqr1 Fixed-pitch font
        getBytes("\\fpqr2") // fpqr2 Variable-pitch font
    };

    /**
     * Family keywords without their backslash; initFTable writes byte 92 before the entry it picks
     * through rtfFamilyTbl.
     */
    private static byte[][] font_families = {
        getBytes("ftech"),
        getBytes("froman"),
        getBytes("fswiss"),
        getBytes("fmodern"),
        getBytes("fscript"),
        getBytes("fdecor"),
        getBytes("fbidi"),
        getBytes("fnil"),};

    /**
     * How many entries of rtfFontNames initFTable writes at start; they get font IDs 0 to 4 in
     * list order.
     */
    private static int basisFamiliesSize = 5;

    /**
     * Parallel to rtfFamilyTbl, fontPitchInd and defaultLangInd, which all have 14 entries, one
     * per name; defaultLangFontInd also points into this list.
     */
    static final String[] rtfFontNames = new String[]{
        "Times New Roman",
        "Arial",
        "Courier New",
        "Symbol",
        "MS Mincho",
        "MS Sans Serif",
        "Pica",
        "Palatino",
        "Zapf",
        "Cursive",
        "Miriam",
        "Tahoma",
        "Century",
        "",};

    // indices into font_families
    private static final int[] rtfFamilyTbl
            = new int[]{
                1, // roman
                2, // swiss
                3, // modern
                0, // tech
                1, // MS Mincho
                2, // MS Sans Serif
                3, // Pica
                1, // Palatino
                5, // Zapf
                4, // Cursive
                6, // Miriam
                2, // Tahoma
                1, // Century
                1,};

    /**
     * Pitch index for each rtfFontNames entry; Courier New at position 2, for example, gets 1 and
     * so \fpqr1.
     */
    private static int[] fontPitchInd
            = new int[]{2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2};

    /**
     * Name suffix per language index, parallel to lang_codePage; getFontID(AbstractFontElement)
     * appends it, so with Cp1251 at index 2 Arial becomes "Arial Cyr".
     */
    private final static String[] font_suff
            = new String[]{
                "",
                " CE",
                " Cyr",
                " Greek",
                " Tur",
                " Hebrew",
                " Arabic",
                " Baltic",
                "", // without suffix for Cp932!
            };

    /**
     * Charset keywords. initFTable picks one through defaultLangInd, and getFontID(String, int)
     * uses the index returned by FontListRTF.getCharSetTableIndex, so that index has to stay below
     * the 11 entries here.
     */
    private static final byte[][] lang_charset
            = new byte[][]{
                getBytes("\\fcharset0"),
                getBytes("\\fcharset238"),
                getBytes("\\fcharset204"),
                getBytes("\\fcharset161"),
                getBytes("\\fcharset162"),
                getBytes("\\fcharset177"),
                getBytes("\\fcharset178"),
                getBytes("\\fcharset186"),
                getBytes("\\fcharset128"),
                getBytes("\\fcharset134"),
                getBytes("\\fcharset136"),};

    //code Page
    private static final String[] lang_codePage
            = new String[]{
                "Cp1252",
                "Cp1250",
                "Cp1251",
                "Cp1253",
                "Cp1254",
                "Cp1255",
                "Cp1256",
                "Cp1257",
                "Cp932",};

    /**
     * Indexed by languageIndexGlobal to pick a fallback from rtfFontNames when the font name of an
     * element cannot be evaluated; index 5 (Cp1255), for example, gives 11, Tahoma.
     */
    private static int[] defaultLangFontInd
            = new int[]{
                0, 0, 0, 0, 0, 11, 10, 0, 4,};

    /**
     * Indexed by font position in rtfFontNames, it selects the lang_charset entry for that font;
     * MS Mincho at position 4 gets 8, which is \fcharset128. Only the first basisFamiliesSize
     * positions are read in this class.
     */
    private static int[] defaultLangInd
            = new int[]{
                0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0,};

    private final static int vbBlue = 16711680;//0xFF0000, 001111111100000000000000;

    private final static int vbGreen = 65280;//0xFF00,   000000001111111100000000;

    private final static int vbRed = 255;//0xFF, 11111111;

    /**
     * Used by getColorID when an undefined color has to become black.
     */
    private final static int DEFAULT_COLOR_VALUE = 0; //black

    /**
     * Drawing-object rectangle for a subreport frame: writeSubReportInit opens it,
     * writeSubReportImpl closes it with the final size, and breakSubreport empties it when nothing
     * was written.
     */
    private MemoryStream subBdrStream;

    /**
     * Page margins added to every position, since drawing objects and frames here are anchored to
     * the page edge. Only rendererInit of the main renderer sets them; otherwise they stay 0.
     */
    int renderer_x, renderer_y;

    /**
     * Maps each FontLayout handed out by getFontLayout to its font-table ID so drawChunk can
     * select the font of a TextChunk; the same map is shared with sub-renderers.
     */
    private HashMap fontLayout2FontID;

    private transient RichTextLayouter textElementLayouter;

    /**
     * 0 outside a list, otherwise the nesting level from 1 to 9; drawChunk raises it on list begin
     * tags and lowers it on end tags.
     */
    private int currentListLevel;

    /**
     * Document prolog: RTF header and paper size, and at the end the tables, info and margins.
     * addHeader puts it in front of page 1 and then sets it to null.
     */
    private MemoryStream rtf;

    /**
     * the font indice for default font
     */
    private int defaultFontInd = 0;

    private MemoryStream colorTable = null;

    private MemoryStream fontTable = null;

    /**
     * Font names in font-ID order; the position of a name is the number written after \f, so
     * entries are only ever appended.
     */
    private ObjectList fontsInTable;

    private transient MemoryStream infoObj = null;

    /**
     * Holds the prolog stream; rendererFinish sets it to null when finishing fails.
     */
    private ObjectList docObjects = null;

    /**
     * RGB values in color-ID order; the index of a value is the number written after \cf, \cbpat
     * and \brdrcf and matches the order of the color table entries.
     */
    private ObjectList colorsUsed = null;

    /**
     * Cache from a picture object, an Image or a byte array, to its hex-encoded bytes, shared with
     * sub-renderers. Keys compare by their own equals, so a byte array only matches the very same
     * array instance.
     */
    private HashMap images = null;

    /**
     * Cache of hex-encoded picture bytes keyed by Image.hashCode, used by the path of
     * writePictureAsMetafileExt that writes into the current stream.
     */
    private IntObjectMap imageToImageBytesMap = new IntObjectMap();

    /**
     * Set once writeSubReportImpl has moved the subreport output; breakSubreport then keeps the
     * border rectangle.
     */
    private boolean subreportWritten;

    /**
     * Context list sizes at the start of the current section, restored by resetSectionImpl.
     */
    private int[] objsArSize_saved = {0, 0, 0};

    /**
     * The three context lists of the current page, indexed by TX, MS and BG. Entries are
     * MemoryStream or byte[] and are kept by reference, so bytes written later into a listed
     * stream still reach the page. Undo works by cutting a list back to an earlier size.
     */
    private ObjectList objsAr[];

    /**
     * Context lists given to each sub-renderer as its objsAr; writeSubReportImpl moves their
     * content into this renderer's text context.
     */
    private ObjectList subobjsAr[];

    private final static int CONTEXT_DIM = 3;

    /**
     * finishPageImpl writes BG, then MS, then TX, so the text context comes last in the page
     * stream.
     */
    final static int TX = 0;     // TEXT CONTEXT

    final static int MS = 1;     // MASK CONTEXT

    private final static int BG = 2;     // BACKGROUND CONTEXT

    /**
     * Copies of the style state taken in writeSectionImpl so resetSectionImpl can return to them.
     */
    private boolean lastBold_saved;

    private boolean lastItalic_saved;

    private boolean lastUnderlined_saved;

    private boolean lastStrikethrough_saved;

    /**
     * Whether the last written text left bold on; drawText and addText write \b or \b0 only when
     * the wanted state differs from it.
     */
    private boolean lastBold;

    private boolean lastItalic;

    private boolean lastUnderlined;

    private boolean lastStrikethrough;

    private int lastColorID_saved;

    /**
     * Color ID of the last \cf written; COLOR_NOT_DEFINED forces the next text to write \cf again.
     */
    private int lastColorID;

    /**
     * Number of total-page elements known when the last page was finished; rendererFinish cuts the
     * list back to it when the final page was never finished.
     */
    private int totalPageElementsAfterlastPage_size;

    /**
     * First total-page element met on the current page; finishPageImpl tags it with the page index
     * and stream offset and then clears it.
     */
    private transient TotalPageException firstTPE;

    private transient TotalPageException firstTPE_saved;

    /**
     * False between createPageImpl and finishPageImpl of the main renderer.
     */
    private boolean page_finished;

    /**
     * Number of pages finished by the main renderer; rendererFinish skips total-page elements on
     * pages at or beyond it.
     */
    private int page_count;

    /**
     * Border distance per side in the order the border keywords are written, filled by
     * writeTextBorders and writeBackBox; writeBackBox then reads entries 0 and 2 for the top and
     * bottom.
     */
    private int[] boundWidth = new int[4];

    /**
     * Index into lang_codePage and font_suff for the system encoding, -1 until setLangIndex runs.
     * 0 means Cp1252, the only case in which characters 128 to 255 are written as \'hh.
     */
    private int languageIndexGlobal = -1;

    private static String codePageClobal;

    /**
     * Values for xstart_coordinate and ystart_coordinate; both fields start at 0, which is PAGE.
     * rendererFinish also uses PAGE as an index into objsAr, where 0 is the text context.
     */
    private static final int PAGE = 0;

    private static final int MARGIN = 1;

    private int xstart_coordinate;

    private int ystart_coordinate;

    private static final byte[] DOBXPAGE = getBytes("\\dobxpage");

    private static final byte[] DOBXMARGIN = getBytes("\\dobxmargin");

    private static final byte[] DOBYPAGE = getBytes("\\dobypage");

    private static final byte[] DOBYMARGIN = getBytes("\\dobymargin");

    private static final byte[] PHPG = getBytes("\\phpg");

    private static final byte[] PHMRG = getBytes("\\phmrg");

    private static final byte[] PVPG = getBytes("\\pvpg");

    private static final byte[] PVMRG = getBytes("\\pvmrg");

    private static final byte[] PAPERW = getBytes("\\paperw");

    private static final byte[] PAPERH = getBytes("\\paperh");

    private static final byte[] PAGEFORMAT = getBytes("\\lndscpsxn");

    final static byte[] CBPAT = getBytes("\\cbpat"); // background of a particular cell

    private static final byte[] BRDRT = getBytes("\\brdrt");       // Top Border

    private static final byte[] BRDRR = getBytes("\\brdrr");       // Right Border

    private static final byte[] BRDRB = getBytes("\\brdrb");       // Bottom Border

    private static final byte[] BRDRL = getBytes("\\brdrl");       // Left Border

    /**
     * Border keywords in top, right, bottom, left order; the loop index picks the keyword while a
     * rotation shifts which side's style is written with it.
     */
    private static final byte[][] BRDRARR = new byte[][]{BRDRT, BRDRR, BRDRB, BRDRL};

    private static final byte[] BRDRDASH = getBytes("\\brdrdash"); // Dashed border 

    private static final byte[] BRDRDOT = getBytes("\\brdrdot");   // Dotted border

    private static final byte[] BRDRSH = getBytes("\\brdrsh");     // Shadowed border

    private static final byte[] BRDRDS = getBytes("\\brdrs");      // Single border

    private static final byte[] BRDRDB = getBytes("\\brdrdb");     // Double border

    private static final byte[] BRDRW = getBytes("\\brdrw");       // Border width specified

    private static final byte[] BRDTH = getBytes("\\brdth");       // Thick border

    private static final byte[] BRDRTH = getBytes("\\brdrth");       // Thick border

    private static final byte[] BRDRCF = getBytes("\\brdrcf");     // Color of the border follows

    private static final byte[] BRDRDNONE = getBytes("\\brdrnone"); // No border

    final static byte[] QL = getBytes("\\ql");

    final static byte[] QC = getBytes("\\qc");

    final static byte[] QR = getBytes("\\qr");

    final static byte[] QJ = getBytes("\\qj"); // Justified text (right and left aligned)

    private static final byte[] INFO = getBytes("{\\info");

    private static final byte[] TITLE_KEY = getBytes("{\\title ");

    private static final byte[] SUBJECT_KEY = getBytes("{\\subject ");

    private static final byte[] AUTHOR_KEY = getBytes("{\\author ");

    private static final byte[] KEYWORDS_KEY = getBytes("{\\keywords ");

    private final static byte[] COMMENT = getBytes("{\\comment ");

    private static final byte[] CREATIM = getBytes("{\\creatim ");

    private static final byte[] REVTIM = getBytes("{\\revtim ");

    private static final byte[] YR = getBytes("\\yr");

    private static final byte[] MO = getBytes("\\mo");

    private static final byte[] DY = getBytes("\\dy");

    private static final byte[] HR = getBytes("\\hr");

    private static final byte[] MIN = getBytes("\\min");

    private static final byte[] SEC = getBytes("\\sec");

    private final static byte RIGHTBRACE = (byte) '}';

    /**
     * FIELD, HYPERLINK, the escaped URL and FLDRSLT open a hyperlink field and its result group;
     * the visible text follows and FLDEND or FLDENDBRACETS closes the groups.
     */
    private final static byte[] FIELD = getBytes("{\\field{\\*\\fldinst {");

    private final static byte[] HYPERLINK = getBytes(" HYPERLINK \"");

    private final static byte[] FLDRSLT = getBytes("\"}}\n{\\fldrslt {");

    private final static byte[] FLDEND = getBytes(" \\par}}}\n");

    final static byte[] FLDENDBRACETS = getBytes("}}}\n");

    private final static byte[] FLD90GRAD = getBytes("\\frmtxbtlr"); // text rotated by 90 degrees

    private final static byte[] FLD270GRAD = getBytes("\\frmtxtbrl"); // text rotated by 270 degrees

    /**
     * Border styles of the previous field in a table cell, in top, right, bottom, left order;
     * writeTextBorders uses them to cancel borders that would otherwise carry over.
     */
    private int[] lastFieldBordersinCell = new int[]{0, 0, 0, 0};

    private int correctionForRahmen;

    /**
     * Stream of the current main page, created in createPageImpl and handed to addPage in
     * finishPageImpl.
     */
    private MemoryStream pageStream;

    /**
     * List table group, created on first use by initListTable and closed in rendererFinish;
     * sub-renderers share the main renderer's stream.
     */
    private MemoryStream listTable;

    /**
     * Counter for list numbers, only advanced on the main renderer through
     * incrementNumerationCount.
     */
    private int numerationCount;

    /**
     * Written in rendererFinish only when a list table exists.
     */
    private static byte[] styleSheet = getBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}");

    /**
     * Length of the page stream after all contexts of a page are written; stored with the first
     * total-page element of that page.
     */
    private int tpeOffsetInPageStream = -1;

    /**
     * One save point reused for each subreport start and restored by breakSubreport.
     */
    private RendererRtfSavePoint subSavePoint;

    /**
     * Flags from the last LineBreakChunk: whether it starts the first line, whether it is a soft
     * wrap, and the text drawText inserts after such a wrap.
     */
    private boolean firstLine = false;

    private boolean wordWrapLineBreak = false;

    private String wordWrapDiff = "";

    /**
     * Set when a list begin tag arrives at level 9; text and bullets are dropped until the next
     * end tag clears it.
     */
    private boolean ignoreInvalidLevel = false;

    /**
     * Absolute position of the current chart, JavaBean or HTML field without the margins; the
     * writeMetafile variant with explicit sizes adds the margins, and both values go back to 0
     * after each element.
     */
    private int chart_x;

    private int chart_y;

    /**
     * Size for an encoder that getEncoder creates on demand; setEncoderSize sets it.
     */
    private int encoder_width;

    private int encoder_height;

    /**
     * JavaBean being drawn, so closeMetafile can take its border settings.
     */
    private JavaBean currentJavaBean;

    /**
     * Left, top, width and height in twips of the text element being written; image chunks are
     * clipped to it.
     */
    private int[] clipRectTwips = new int[4];

    /**
     * Crop values in twips written as \piccropl, \piccropt, \piccropr and \piccropb while
     * clipImage is set; drawChunk zeroes them before each inline image.
     */
    private int[] cropRectTwips = new int[4];

    /**
     * Asks the next text chunk to write the element frame again, after a list starts or ends and
     * the new paragraph has lost the frame.
     */
    private boolean repeatAdornment = false;

    /**
     * Height of the text element being written, used when drawChunk writes its frame again.
     */
    private int currElemHeight = 0;

    /**
     * RTFFormat objects of the main renderer; a format with lsId n is at position n - 1.
     */
    private ObjectList listStorage;

    /**
     * True after a bullet chunk on the current line, so the following text is placed as the bullet
     * caption.
     */
    private boolean bulletChunkBefore = false;

    /**
     * True right after a list ends; the next line break then writes \pard and asks for the frame
     * again.
     */
    private boolean listJustFinished = false;

    /**
     * GraphicsRTF objects of the current metafile; when disposeGraphics removes the last one, the
     * metafile is written.
     */
    private ObjectList graphicsList;

    /**
     * True when writeBackBox wrote border keywords; the next picture first writes \pard so these
     * borders end.
     */
    private boolean bordersWritten;

    /**
     * Position and size of the last frame written, as x, y, width, height. -1 means cleared by
     * setSuppressCheckRepeat and -2 means a new page has started.
     */
    private int[] framePositions;

    /**
     * Encoded image bytes per picture key, kept only on the main renderer; subreports reach it
     * through getKey2ImageData.
     */
    private HashMap<String, byte[]> key2ImageData;

    /**
     * This constructor is only for sub-renderers; createSubRenderer then shares the tables and
     * streams of the parent.
     */
    private RendererRTF(RendererRTF renderer) {
        super(renderer);
        // Each constructor reads the three font mappings again into the static array, so the
        // configuration values at creation time apply.
        Configuration configuration = Utils.PROPERTIES;
        logicalFontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_RTF_SERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SERIF.getDefault());
        logicalFontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_RTF_SANSSERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault());
        logicalFontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_RTF_MONOSPACED.getKey(), ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault());
    }

    /**
     * Creates a RendererRTF instance.
     *
     * @param engine the engine
     */
    public RendererRTF(Engine engine) {
        Configuration configuration = Utils.PROPERTIES;
        logicalFontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_RTF_SERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SERIF.getDefault());
        logicalFontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_RTF_SANSSERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault());
        logicalFontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_RTF_MONOSPACED.getKey(), ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault());
        setEngine(engine);

        // The shared tables are made only here; createSubRenderer hands the same objects to each
        // sub-renderer.
        docObjects = new ObjectList();
        colorsUsed = new ObjectList();
        fontsInTable = new ObjectList();
        colorTable = new MemoryStream();
        fontTable = new MemoryStream();
        images = new HashMap();
        rtf = new MemoryStream();
        // The document starts with the RTF header; the font, color, list and info tables are added
        // to this stream at the end.
        rtf.write(RTFBEG);
        docObjects.addElement(rtf);

        // The color table is opened now and closed in rendererFinish; initFTable writes the basic
        // fonts so their IDs are 0 to 4.
        colorTable.write(COLTABBEG);
        initFTable();

        // All styles start off and the color undefined, so the first text writes \cf.
        lastBold = false;
        lastItalic = false;
        lastUnderlined = false;
        lastStrikethrough = false;
        lastColorID = COLOR_NOT_DEFINED;

        // Each renderer has its own context lists; subobjsAr is kept for the sub-renderers it
        // creates.
        objsAr = new ObjectList[CONTEXT_DIM];
        subobjsAr = new ObjectList[CONTEXT_DIM];
        for (int i = 0; i < CONTEXT_DIM; i++) {
            objsAr[i] = new ObjectList();
            subobjsAr[i] = new ObjectList();
        }
        // Works once per instance because the index field starts at -1; the code page name it
        // records is static.
        this.setLangIndex();
        fontLayout2FontID = new HashMap();
        listStorage = new ObjectList();
        // -1 marks that no frame is stored yet for the duplicate-frame check.
        framePositions = new int[]{-1, -1, -1, -1};
    }

    /**
     * Starts a hyperlink field with the given link value.
     */
    static void setLink(MemoryStream rtf, String linkValue) {
        rtf.write(FIELD);
        rtf.write(HYPERLINK);
        // The URL goes inside the quoted instruction and is escaped so a brace or backslash cannot
        // end the field group early.
        rtf.write(escapeRtfText(linkValue));
        rtf.write(FLDRSLT);
    }

    /**
     * Returns the bytes of the given text with the RTF special characters backslash and braces escaped.
     */
    private static byte[] escapeRtfText(String value) {
        // Only backslash and braces are escaped; other characters are kept and converted by
        // getBytes.
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return getBytes(sb.toString());
    }

    /**
     * Ends a hyperlink field.
     */
    private static void finishLink(MemoryStream rtf) {
        rtf.write(FLDEND);
    }

    @Override
    public RendererBase createSubRenderer() {
        // The copy constructor sets none of the tables, so they are all set here; sharing them
        // keeps font and color IDs the same across the whole document.
        RendererRTF renderer = new RendererRTF(this);

        renderer.colorsUsed = colorsUsed;
        renderer.rtf = rtf;
        // New array whose entries stay null; finishPageImpl checks subobjsAr entries for null
        // before clearing them.
        renderer.subobjsAr = new ObjectList[CONTEXT_DIM];
        renderer.docObjects = docObjects;
        renderer.fontsInTable = fontsInTable;
        renderer.colorTable = colorTable;
        renderer.fontTable = fontTable;
        renderer.images = images;
        // The sub-renderer writes into this renderer's subobjsAr, which writeSubReportImpl later
        // moves into the text context.
        renderer.objsAr = subobjsAr;
        renderer.fontLayout2FontID = fontLayout2FontID;

        return renderer;
    }

    /**
     * Writes the anchor keywords of a drawing object: \dobxpage or \dobxmargin, then \dobypage or
     * \dobymargin.
     */
    private void defineRelativePos(MemoryStream rtf) {
        if (xstart_coordinate == PAGE) {
            rtf.write(DOBXPAGE);
        } else if (xstart_coordinate == MARGIN) {
            rtf.write(DOBXMARGIN);
        }

        if (ystart_coordinate == PAGE) {
            rtf.write(DOBYPAGE);
        } else if (ystart_coordinate == MARGIN) {
            rtf.write(DOBYMARGIN);
        }
    }

    /**
     * Only 90 and 270 write a text-flow keyword; any other angle writes nothing.
     */
    private static void setRotation(MemoryStream stream, int rotation) {
        switch (rotation) {
            case 90:
                stream.write(FLD90GRAD);
                break;
            case 270:
                stream.write(FLD270GRAD);
                break;
        }
    }

    /**
     * Same choice as defineRelativePos, but with the frame keywords \phpg or \phmrg and \pvpg or
     * \pvmrg.
     */
    private void defineRelativeTextPos(MemoryStream rtf) {
        if (xstart_coordinate == PAGE) {
            rtf.write(PHPG);
        } else if (xstart_coordinate == MARGIN) {
            rtf.write(PHMRG);
        }

        if (ystart_coordinate == PAGE) {
            rtf.write(PVPG);
        } else if (ystart_coordinate == MARGIN) {
            rtf.write(PVMRG);
        }
    }

    private void initFTable() {
        // \deff and the default font index come before the \fonttbl group opens.
        fontTable.write(DEFF);
        fontTable.writeIntAsString(defaultFontInd);
        fontTable.write(FONTTBL);

        // The first basisFamiliesSize fonts of rtfFontNames are always in the table with IDs 0 to
        // 4, so their names resolve to these IDs.
        for (int i = 0; i < basisFamiliesSize; i++) {
            // Font 0, for example, becomes {\f0\froman\fcharset0\fpqr2 Times New Roman;} through
            // rtfFamilyTbl 1, defaultLangInd 0 and fontPitchInd 2.
            fontTable.write(BACKSLASHF);
            fontTable.writeIntAsString(i);
            fontTable.write(92/* '\\' */);
            fontTable.write(font_families[rtfFamilyTbl[i]]);
            fontTable.write(lang_charset[defaultLangInd[i]]);
            fontTable.write(fontPitch[fontPitchInd[i]]);
            fontTable.write(32/* ' ' */);
            fontTable.write(getBytes(rtfFontNames[i]));
            fontTable.write(COLBRE);
            fontsInTable.addElement(rtfFontNames[i]);
        }

    }

    /**
     * Finishes the document: writes the total page values, the font, color and list tables, the document info and the header.
     */
    @Override
    protected void rendererFinish() {
        // Only the main renderer owns the prolog and the page store; sub-renderers share them and
        // finish nothing.
        if (!isMain()) {
            return;
        }
        try {
            if (getTotalPageElements() != null) {
                // Set so the elements write their final values; relativePage below is handed to
                // each element's write call.
                setRenderTotalPage(true);
                int lastPage = -1; // -1 is first entry, from 0 to pages - 1 the pages
                int relativePage = currentPage - pageOffset;
                int newPage = -1;
                // Collects the stored bytes of one page plus what the elements write for it.
                MemoryStream helpMS = new MemoryStream();
                // Total-page elements are grouped by page: when the page changes the collected
                // output is written back to the previous page and the stored content of the new
                // page is loaded.
                for (int i = 0; i < getTotalPageElements().size(); i++) {
                    TotalPageException tpe = (TotalPageException) getTotalPageElements().elementAt(i);
                    //if element is null we would write in an empty page
                    if (tpe.getElement() != null) {
                        // if we reach a new page, then write the previous page and load the contents of the new one
                        if (lastPage != tpe.getPage() - 1) {
                            lastPage = tpe.getPage() - 1;

                            // On the first page change nothing has been collected yet, so only the
                            // new page is loaded.
                            if (lastPage != 0 && newPage != -1) { // not first new page
                                // What the elements added to the text context (PAGE is 0, the TX
                                // index) is appended after the stored page bytes.
                                for (int m = 0; m < objsAr[PAGE].size(); m++) {
                                    Object object = objsAr[PAGE].elementAt(m);
                                    if (object instanceof MemoryStream) {
                                        ((MemoryStream) object).writeTo(helpMS);
                                    } else if (object instanceof byte[]) {
                                        helpMS.write((byte[]) object);
                                    }
                                }
                                if (helpMS.size() > 0) {
                                    // A stored page is replaced only when there are bytes to
                                    // write.
                                    setPage(newPage, helpMS.toByteArray());
                                }
                            }

                            newPage = tpe.getPage();
                            helpMS.setLength(0); //reset MemoryStream
                            objsAr[PAGE].setSize(0); // reset PAGE Array
                            // Elements for pages that were never finished are skipped.
                            if (lastPage < page_count) {
                                // getPage is given the element's page number directly, while
                                // lastPage is that number minus one.
                                helpMS.write(getPage(tpe.getPage())); // text shall be added to already existing array 
                            }
                        }
                        // Forcing \cf makes each element's text carry its own color keyword.
                        set0Context();
                        if (lastPage < page_count) {
                            tpe.write(relativePage);
                        }
                    }
                }
                // write the last page 
                if (lastPage != -1 && lastPage < page_count) {
                    // The last page group has no later page change to flush it, so it is written
                    // here.
                    for (int k = 0; k < objsAr[PAGE].size(); k++) {
                        Object object = objsAr[PAGE].elementAt(k);
                        if (object instanceof MemoryStream) {
                            ((MemoryStream) object).writeTo(helpMS);
                        } else if (object instanceof byte[]) {
                            helpMS.write((byte[]) object);
                        }
                    }
                    setPage(lastPage + 1, helpMS.toByteArray());
                }
            }

            if (listTable != null) {

                // Every list format is finished into the list table and registered in the override
                // table before the tables are closed.
                for (int i = 0; i < listStorage.size(); i++) {
                    RTFFormat format = getRTFListFormat(i);
                    format.finish(listTable);
                    format.updateOverrideTable(getListOverrideTable());
                }
                listStorage = null;
            }

            // From here the tables are closed and appended to the prolog in this order: fonts,
            // colors, style sheet with list table, list overrides, info, margins, view kind.
            // fontTable and colorTable become null, so no font or color can be requested after
            // this point.
            fontTable.write(RIGHTBRACE);  // finish fontTable
            fontTable.writeTo(rtf);
            fontTable = null;

            colorTable.write(RIGHTBRACE); // finish colorTable
            colorTable.write(10);
            colorTable.writeTo(rtf);
            colorTable = null;

            if (listTable != null) {
                if (styleSheet != null) {
                    rtf.write(styleSheet);
                }
                listTable.write(RIGHTBRACE); // finish listTable
                listTable.write(10);
                listTable.writeTo(rtf);
                listTable = null;
            }

            if (listOverrideTable != null) {
                listOverrideTable.write(RIGHTBRACE);
                listOverrideTable.write(10);
                listOverrideTable.writeTo(rtf);
                listOverrideTable = null;
            }

            setInfo();

            // Margins come from the report properties in twips.
            rtf.write(MARGL);
            rtf.writeIntAsString(getReportProperties().getMarginLeft());

            rtf.write(MARGT);
            rtf.writeIntAsString(getReportProperties().getMarginTop());

            rtf.write(MARGR);
            rtf.writeIntAsString(getReportProperties().getMarginRight());

            rtf.write(MARGB);
            rtf.writeIntAsString(getReportProperties().getMarginBottom());

            rtf.write(VIEWKIND);

            // If the last page was not finished, total-page elements added after the last finished
            // page are dropped.
            if (!page_finished && getTotalPageElements() != null) {
                getTotalPageElements().setSize(totalPageElementsAfterlastPage_size);
            }

            // add header 
            addHeader();

        } catch (Throwable e) {
            // Only the first exception is kept; docObjects is cleared so that no incomplete
            // document is returned.
            if (threadException == null) {
                threadException = e;
            }
            docObjects = null;
        }
    }

    int getColorID(int colorRGB, boolean black_default) {
        // With black_default set, an undefined color becomes black (index of 0); otherwise
        // COLOR_NOT_DEFINED is returned and nothing is added to the table.
        if (colorRGB == COLOR_NOT_DEFINED) {
            if (!black_default) {
                return COLOR_NOT_DEFINED;
            } else { // if no color defined then => black
                colorRGB = DEFAULT_COLOR_VALUE;
            }
        }
        Integer RGBtoID = new Integer(colorRGB);
        int colorID = colorsUsed.indexOf(RGBtoID);

        // if color not used yet
        if (colorID == -1) {
            // extract Red, Green, Blue
            int b = (colorRGB & 0x00ff0000) >> 16;
            // The low byte is red and the third byte blue: 0x0000FF is written as
            // \red255\green0\blue0; and 0xFF0000 as \red0\green0\blue255.
            int g = (colorRGB & 0x0000ff00) >> 8;
            int r = (colorRGB & 0x000000ff);

            // write color into rtf
            colorTable.write(RED);
            colorTable.writeIntAsString(r);
            colorTable.write(GREEN);
            colorTable.writeIntAsString(g);
            colorTable.write(BLUE);
            colorTable.writeIntAsString(b);
            // Each entry ends with ';'; its position in the table is the ID returned below, so the
            // first color written gets 0.
            colorTable.write(';');

            // new ColorID is the current size
            colorID = colorsUsed.size();

            colorsUsed.addElement(RGBtoID);
        }
        return colorID;
    }

    /**
     * Public form that turns an undefined color into black before the lookup.
     */
    public int getColorID(int colorRGB) {
        return getColorID(colorRGB, true);
    }

    private int getFontID(AbstractFontElement element) {
        // Works on a copy, so the suffix fallback below never changes languageIndexGlobal.
        int langInd = this.languageIndexGlobal;
        String strName;
        try {
            String name = FontPropertiesUtils.evalFontName(element);
            strName = name;
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            // If the font name cannot be evaluated, the default font for the language is used; a
            // language index of -1 would throw here.
            strName = rtfFontNames[defaultLangFontInd[langInd]];
        }
        // A language index outside font_suff falls back to 0 and no suffix is added; otherwise a
        // suffix such as " CE" is appended to the font name.
        if (langInd < 0 || langInd >= font_suff.length) {
            langInd = 0;
        } else {
            strName += font_suff[langInd];
        }
        // With index 1 (Cp1250), for example, Arial becomes "Arial CE" and is looked up with index
        // 1.
        return getFontID(strName, langInd);
    }

    /**
     * Returns the ID of a font name and adds the name to the table on first use; names are matched
     * exactly after mapping, so "Arial" and "Arial CE" get separate IDs.
     */
    int getFontID(String fontName, int langInd) {
        // Mapping first lets a logical name and its configured font share one entry.
        fontName = mapRtfFonts(fontName);
        int fontID = fontsInTable.indexOf(fontName);
        // if new font
        if (fontID == -1) {
            // The charset is written only for a known index above 0; otherwise the reader uses its
            // default charset.
            int charsetID = FontListRTF.getCharSetTableIndex(fontName);
            if (charsetID == -1) {
                charsetID = 0;
            }
            // The new font ID is the list size, so fontsInTable and the \fonttbl entries must stay
            // in the same order.
            fontID = fontsInTable.size();
            fontsInTable.addElement(fontName);
            // A new entry has the form {\fN\fcharsetC name;}, with no family or pitch keyword,
            // unlike the basic fonts written by initFTable.
            fontTable.write(BACKSLASHF);
            fontTable.writeIntAsString(fontID);
            if (charsetID > 0) {
                fontTable.write(lang_charset[charsetID]);
            }
            fontTable.write(32/* ' ' */);
            fontTable.write(escapeRtfText(fontName));
            fontTable.write(COLBRE);
        }
        return fontID;
    }

    /**
     * Returns the font name mapped in the config file. If there is no matching mapping the fontName is returned.
     *
     * @param fontName the font name
     * @return the mapped font name
     */
    private static String mapRtfFonts(String fontName) {
        // Logical names such as Serif are matched without case and replaced by the configured RTF
        // font; other names are kept.
        String upperName = fontName.toUpperCase();
        for (int i = 0; i < CCConstants.LOGICAL_FONT_NAMES.length; i++) {
            if (CCConstants.LOGICAL_FONT_NAMES[i].equals(upperName)) {
                return logicalFontMapping[i];
            }
        }
        return fontName;
    }

    /*
     * keywords for drawing objects
     */
    private static final byte[] POSX = getBytes("\\posx");

    private static final byte[] POSY = getBytes("\\posy");

    private static final byte[] DO = getBytes("{\\*\\do");

    private static final byte[] DPX = getBytes("\\dpx");

    private static final byte[] DPY = getBytes("\\dpy");

    private static final byte[] DPXSIZE = getBytes("\\dpxsize");

    private static final byte[] DPYSIZE = getBytes("\\dpysize");

    private static final byte[] DPPTX = getBytes("\\dpptx");

    private static final byte[] DPPTY = getBytes("\\dppty");

    private static final byte[] ABSW = getBytes("\\absw");

    private static final byte[] ABSH = getBytes("\\absh");

    private static final byte[] FORECOL = getBytes("\\cf");

    private static final byte[] SLF = getBytes("\\f");   // font

    private static final byte[] SLTS = getBytes("\\fs");  // text size

    private static final byte[] SLI = getBytes("\\i");   // italic

    private static final byte[] SLI0 = getBytes("\\i0");   // italic

    private static final byte[] SLB = getBytes("\\b");   // bold

    private static final byte[] SLB0 = getBytes("\\b0");   // bold		

    private static final byte[] SLU = getBytes("\\ul");   // underline

    private static final byte[] SLU0 = getBytes("\\ul0");   // underline

    private static final byte[] STRIKE = getBytes("\\strike");   // strikethrough

    private static final byte[] STRIKE0 = getBytes("\\strike0");   // strikethrough

    private static final byte[] SLPAR = getBytes("\\par");

    public final static byte[] SLPARD = getBytes("\\pard");

    private static final byte[] DPLINEHOLLOW = getBytes("\\dplinehollow");

    private final static byte[] SLTS2 = getBytes("\\fs2");

    /**
     * Writes a border without the thin marker; see the five-argument form.
     */
    public static void setBrdr(MemoryStream rtf, int borderStyle, int colorID, int borderWidth) {
        setBrdr(rtf, borderStyle, colorID, borderWidth, false);
    }

    /**
     * Style -1 writes \brdrnone to cancel a border set earlier, and style 0 writes nothing at all.
     */
    public static void setBrdr(MemoryStream rtf, int borderStyle, int colorID, int borderWidth, boolean thin) {
        switch (borderStyle) {
            case -1:
                rtf.write(BRDRDNONE);
                return;                  // No border
            case 0:
                return;
            case 1:
                rtf.write(BRDRDS);
                break;                   // Single border
            case 2:
                rtf.write(BRDRDB);
                break;                   // Double border
            case 3:
                rtf.write(BRDRDASH);
                break;                   // Dashed border 
            case 4:
                rtf.write(BRDRDOT);
                break;                   // Dotted border
            default:
                rtf.write(BRDRDS);
                break;
        }
        // colorID is an index into the color table, as returned by getColorID.
        rtf.write(BRDRCF);
        rtf.writeIntAsString(colorID);

        boolean thick = false;
        boolean neu = false;
        // 15 twips is the default width and is not written. Wider lines are capped at 150 and
        // halved above 75 and then marked thick, so 120 becomes \brdrw60 with \brdth.
        if (borderWidth != 15) {
            if (borderWidth > 75) {
                if (borderWidth > 150) {
                    borderWidth = 150;
                }
                borderWidth = borderWidth / 2;
                thick = true;
            }
            neu = true;
        }

        if (neu) {
            rtf.write(BRDRW);
            rtf.writeIntAsString(borderWidth);
            // A thick border is marked \brdrth when thin is set, else \brdth; for example 200 is
            // capped to 150, halved to 75 and marked thick.
            if (thick) {
                if (thin == true) {
                    rtf.write(BRDRTH);
                } else {
                    rtf.write(BRDTH);
                }
            }
        }
    }

    // distance for border lines, boundWidth is the distance between the real border width and the drawable table border.
    private static int widthOfBound(int bdrStyle, int borderWidth) {

        int boundWidth = 0;

        // Any other style, including 0, gives 0. A double border of width 20 gives 20 * 5 / 2 =
        // 50.
        switch (bdrStyle) {
            case 1: // single
            case 3: // dashed
            case 4: // dotted
                if (accountBorderWidth_AND_BorderDistance) {
                    boundWidth = 2 * borderWidth;
                } else {
                    boundWidth = borderWidth;
                }
                break;
            case 2: // double
                boundWidth = borderWidth * 5 / 2;
                break;
        }

        return boundWidth;
    }

    /**
     * Opens a rectangle drawing object for a subreport frame; finishDrawBorder later adds its
     * position and size and closes the group.
     */
    private void startDrawBorder(MemoryStream rtf, Element elem) {
        rtf.write(DO);
        defineRelativePos(rtf);
        rtf.write(DPRECT);

        // The fill is written only when the background color is not fully transparent.
        int fillColor = getRGBColor(BorderPropertiesUtils.evalBackColor((BorderProperties) elem));

        if (fillColor != COLOR_NOT_DEFINED) {
            setBackColor(rtf, fillColor);
        }

        // Only the left style is read; it decides dash or dot for the whole rectangle.
        int bs = BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties) elem);
        int lw = BorderPropertiesUtils.getLineWidth((BorderProperties) elem);
        int rgb = getRGBColor(BorderPropertiesUtils.evalForeColor((BorderProperties) elem));

        if (bs != 0 && rgb != COLOR_NOT_DEFINED) {
            if (bs == 3) { // dashed
                rtf.write(DPLINEDASH);
            } else if (bs == 4) { // dotted
                rtf.write(DPLINEDOT);
            }
            // A visible border of width 0 is raised to 1, the default that is not written.
            if (lw == 0) {
                lw = 1;
            }
            setLineColor(rtf, rgb);
        } else {
            // With only a background, the outline takes the fill color and width 0, so no separate
            // line shows.
            if (fillColor != COLOR_NOT_DEFINED) {
                setLineColor(rtf, fillColor);
                lw = 0;
            }
        }
        if (lw != 1) {
            rtf.write(DPLINEW);
            rtf.writeIntAsString(lw);
        }
    }

    /**
     * The rectangle starts 15 twips further up and left and is 15 twips larger so the frame
     * surrounds the content.
     */
    private static void finishDrawBorder(MemoryStream rtf, int width, int x, int y, int height) {
        rtf.write(DPX);
        rtf.writeIntAsString(x - 15);
        rtf.write(DPY);
        rtf.writeIntAsString(y - 15);
        rtf.write(DPXSIZE);
        rtf.writeIntAsString(width + 15);
        rtf.write(DPYSIZE);
        rtf.writeIntAsString(height + 15);
        rtf.write(RIGHTBRACE);
    }

    private void setPositionsFrame(MemoryStream rtf, int x, int y, int width, int height, boolean minus, boolean text) {
        // The repeat check is skipped inside lists and for non-text output, and also when a list
        // format is active.
        if (!suppressCheckRepeat && text && rtfFormat == null) {
            checkAndAddFrameIfNecessary(rtf, x, y, width, height, minus);
        }
        rtf.write(ABSW);
        rtf.writeIntAsString(width);
        rtf.write(ABSH);
        // With minus set the height is written negated; a negative \absh is an exact frame height,
        // a positive one a minimum.
        if (minus) {
            rtf.writeIntAsString(-height);
        } else {
            rtf.writeIntAsString(height);
        }
        rtf.write(POSX);
        rtf.writeIntAsString(x);
        rtf.write(POSY);
        rtf.writeIntAsString(y);
    }

    /**
     * Callers pass only characters up to 127 here.
     */
    private static void addByte(MemoryStream rtf, byte content) {
        switch (content) {
            // Backslash and braces fall through to the default branch so that they are written
            // escaped, for example '{' becomes "\{".
            case 92:   // \
            case 123:  // {      
            case 125:  // } 
                rtf.write(92);
            default:
                rtf.write(content);
                break;
            // A tab is written as two spaces instead of the tab byte.
            case 9:    // tab
                rtf.write(32);
                rtf.write(32);
        }
    }

    /**
     * Writes \' and the hex of the low 8 bits of the character, so it fits only characters from
     * 128 to 255.
     */
    private static void addNotAsciiByte(MemoryStream rtf, char contentChar) {
        rtf.write(92);
        rtf.write('\'');
        rtf.writeByteAsHexString((byte) contentChar);
    }

    /**
     * Only the color is reset; the style flags keep their state.
     */
    private void set0Context() {
        lastColorID = COLOR_NOT_DEFINED;
    }

    private static final byte[] DPRECT = getBytes("\\dprect");

    private static final byte[] FILLBGR = getBytes("\\dpfillbgcr");

    private static final byte[] FILLBGG = getBytes("\\dpfillbgcg");

    private static final byte[] FILLBGB = getBytes("\\dpfillbgcb");

    private static final byte[] FILLPAT1 = getBytes("\\dpfillpat1");

    private static final byte[] DPLINE = getBytes("\\dpline");

    private static final byte[] DPLINEW = getBytes("\\dplinew");

    private static final byte[] LINECOR = getBytes("\\dplinecor");

    private static final byte[] LINECOG = getBytes("\\dplinecog");

    private static final byte[] LINECOB = getBytes("\\dplinecob");

    private static final byte[] DPLINEDASH = getBytes("\\dplinedash");

    private static final byte[] DPLINEDOT = getBytes("\\dplinedot");

    private final static int SHADOWWIDTH = 40;

    private void startDP(MemoryStream rtf) {
        rtf.write(DO);
        defineRelativePos(rtf);
    }

    /**
     * Splits the value with the low byte as red, like getColorID, and writes the three line color
     * keywords of a drawing object; an undefined color writes nothing.
     */
    private static void setLineColor(MemoryStream rtf, int rgb) {
        if (rgb == COLOR_NOT_DEFINED) {
            return;
        }
        int b = (rgb & 0x00ff0000) >> 16;
        int g = (rgb & 0x0000ff00) >> 8;
        int r = (rgb & 0x000000ff);
        rtf.write(LINECOR);
        rtf.writeIntAsString(r);
        rtf.write(LINECOG);
        rtf.writeIntAsString(g);
        rtf.write(LINECOB);
        rtf.writeIntAsString(b);
    }

    /**
     * Same split as setLineColor for the fill color, followed by the fill pattern keyword
     * \dpfillpat1.
     */
    private static void setBackColor(MemoryStream rtf, int rgb) {
        if (rgb == COLOR_NOT_DEFINED) {
            return;
        }
        int b = (rgb & 0x00ff0000) >> 16;
        int g = (rgb & 0x0000ff00) >> 8;
        int r = (rgb & 0x000000ff);
        rtf.write(FILLBGR);
        rtf.writeIntAsString(r);
        rtf.write(FILLBGG);
        rtf.writeIntAsString(g);
        rtf.write(FILLBGB);
        rtf.writeIntAsString(b);
        rtf.write(FILLPAT1);
    }

    @Override
    protected void writeLine(int x1, int y1, int x2, int y2, Line shape, boolean atFront) {
        if (isMain()) {
            // For the main report the line end points are limited to the printable area; for
            // subreports only to the paper size.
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

        // Line width in twips, used to center the stroke and to space the two strokes of a double
        // line.
        int wi = BorderPropertiesUtils.getLineWidth(shape);
        int t;
        // From here on the coordinates include the subreport offset, the margins and the x offset.
        x1 += getSubX() + renderer_x + this.getXOffset();
        y1 += getSubY() + renderer_y;
        x2 += getSubX() + renderer_x + this.getXOffset();
        y2 += getSubY() + renderer_y;

        // Sorting the end points makes width and height non-negative.
        if (x1 > x2) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            t = y1;
            y1 = y2;
            y2 = t;
        }
        int width = x2 - x1;
        int height = y2 - y1;
        boolean isCastleWall = false;

        // A line taller than wide is drawn as vertical; it is moved by half the line width so the
        // stroke is centered, for example width 20 moves by 10.
        if (width < height) {   // vertical line
            x1 += wi / 2;
            x2 = x1;
            isCastleWall = true;
        } else {
            y1 += wi / 2;
            y2 = y1;
        }

        int fore = getRGBColor(BorderPropertiesUtils.evalForeColor(shape));
        // An undefined color is drawn as 0, black.
        if (fore == COLOR_NOT_DEFINED) {
            fore = 0;
        }
        int bdrStyle = BorderPropertiesUtils.evalBdrStyleLeft(shape);
        // Only the left style decides, with top as fallback; with neither nothing is drawn.
        if (bdrStyle == 0) {
            bdrStyle = BorderPropertiesUtils.evalBdrStyleTop(shape);
            if (bdrStyle == 0) {
                return;
            }
        }
        // atFront puts the line into the mask context (1), otherwise into the text context (0).
        int objNr = atFront ? 1 : 0;

        int level = drawLineEx(objNr, x1, y1, x2, y2, fore, bdrStyle, wi);

        // A double line is drawn as two strokes with a gap of two line widths.
        if (bdrStyle == 2) { // double line
            if (isCastleWall) {
                x1 += 2 * wi;
                x2 = x1;
            } else {
                y1 += 2 * wi;
                y2 = y1;
            }
            level += drawLineEx(objNr, x1, y1, x2, y2, fore, bdrStyle, wi);
        }
    }

    /**
     * Writes one \dpline drawing object with its two end points and bounding box into a new stream
     * in context objNr and returns the line height in twips; style 0 draws nothing and returns 0.
     */
    int drawLineEx(int objNr, int x1, int y1, int x2, int y2, int rgb, int bdrStyle, int lw) {

        if (bdrStyle == 0) {
            return 0;                                 // no border, nothing is drawn
        }
        MemoryStream rtf = new MemoryStream();

        // The stream is listed before it is filled; the list keeps the reference, so the bytes
        // written below still reach the page.
        addObject(objNr, rtf);

        startDP(rtf);

        rtf.write(DPLINE);

        // use top/left as reference points
        int left = Math.min(x1, x2);

        int top = Math.min(y1, y2);
        // calculate dimensions
        int lines_height = Math.abs(y1 - y2);
        int lines_width = Math.abs(x1 - x2);

        // The end points are written as given and the box from their minimum and absolute
        // difference, so (300,500)-(100,500) gives \dpx100, \dpxsize200 and \dpysize0.
        rtf.write(DPPTX);
        rtf.writeIntAsString(x1);
        rtf.write(DPPTY);
        rtf.writeIntAsString(y1);
        rtf.write(DPPTX);
        rtf.writeIntAsString(x2);
        rtf.write(DPPTY);
        rtf.writeIntAsString(y2);
        rtf.write(DPX);
        rtf.writeIntAsString(left);
        rtf.write(DPY);
        rtf.writeIntAsString(top);
        rtf.write(DPXSIZE);
        rtf.writeIntAsString(lines_width);
        rtf.write(DPYSIZE);
        rtf.writeIntAsString(lines_height);

        // Width 0 is drawn as a hairline and 1 is the default, so in both cases no \dplinew is
        // written.
        if (lw == 0) {
            lw = 1;           // hairline
        } else if (lw != 1) {
            rtf.write(DPLINEW);
            rtf.writeIntAsString(lw);
        }

        if (bdrStyle == 3) { // dashed
            rtf.write(DPLINEDASH);
        } else if (bdrStyle == 4) { // dotted
            rtf.write(DPLINEDOT);
        }

        setLineColor(rtf, rgb);

        rtf.write(RIGHTBRACE);

        return lines_height;
    }

    /**
     * Draws a rectangle, an inner second one for a double border, and for a shadow two 40-twip
     * lines along the right and bottom edges; returns the height including the shadow.
     */
    int drawBoxEX(int x1, int y1, int x2, int y2, int foreColor, int backColor, int _bdrStyle, int lineWidth, boolean shadow, MemoryStream rtf, boolean atFront) {
        int objNr = atFront ? 1 : 0;
        int width = Math.abs(x2 - x1);
        int height = Math.abs(y2 - y1);
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);

        // Without a caller stream a new one goes into the chosen context.
        if (rtf == null) {
            rtf = new MemoryStream();
            addObject(objNr, rtf);
        }

        writeBoxCoordinates(rtf, left, top, width, height, backColor, _bdrStyle, foreColor, lineWidth);
        if (_bdrStyle == 2) { // double
            // The inner box of a double border is inset by two line widths on each side, so its
            // size shrinks by four line widths.
            writeBoxCoordinates(rtf, left + 2 * lineWidth, top + 2 * lineWidth, width - 4 * lineWidth, height - 4 * lineWidth, backColor, _bdrStyle, foreColor, lineWidth);
        }

        if (shadow) {    // angular shadow
            // The shadow is at most 40 twips thick and not larger than the box; the returned
            // height includes it.
            int shadowWidth = Math.min(SHADOWWIDTH, width);
            int shadowHeight = Math.min(SHADOWWIDTH, height);
            // With left 100, top 200, width 1000, height 500 and line width 20, the bottom shadow
            // runs from x 130 to 1150 at y 730 and the right one at x 1130 from y 230 to 730, and
            // 540 is returned.
            int linesChpts = shadowWidth;                  // length of cross lines

            // horizontal line shadow
            int lineXleft = left - lineWidth / 2 + linesChpts;            // left lower corner, X Coordinate
            int lineXRight = left + width + lineWidth / 2 + linesChpts;   // right lower corner, X Coordinate
            int lineHeightY = top + height + lineWidth / 2 + shadowHeight / 2;           // left lower corner, Y Coordinate

            // vertical line shadow
            int lineWidthX = left + width + lineWidth / 2 + shadowWidth / 2;
            int lineYtop = top - lineWidth / 2 + shadowHeight;                // top lines, Y Coordinate
            int lineYbottom = top + height + lineWidth / 2 + shadowHeight / 2;           //  bottom lines, Y Coordinate

            // horizontal lower shadow corner line
            drawLineEx(objNr, lineXleft, lineHeightY, lineXRight, lineHeightY, foreColor, 1, SHADOWWIDTH);

            // vertical lower shadow corner line
            drawLineEx(objNr, lineWidthX, lineYtop, lineWidthX, lineYbottom, foreColor, 1, SHADOWWIDTH);
            height += SHADOWWIDTH;
        }

        return height;
    }

    @Override
    protected void writeBox(int x1, int y1, int x2, int y2, AbstractLineElement alElem, boolean atFront) {
        // Line width in twips; the left style, with top as fallback, decides the style of all four
        // sides.
        int programAutonomIntLineWidth = BorderPropertiesUtils.getLineWidth(alElem);
        int bdrStyle = BorderPropertiesUtils.evalBdrStyleLeft(alElem);   // print all lines with the same style 
        if (bdrStyle == 0) {
            bdrStyle = BorderPropertiesUtils.evalBdrStyleTop(alElem);
        }
        boolean onlyHorVerticalLine = false;
        if (x1 == x2 || y1 == y2) {   // rectangle only a line
            onlyHorVerticalLine = true;
        }
        // without border no reduction of the coordinates is needed
        if (bdrStyle != 0 && !onlyHorVerticalLine) { // because of line width offset = LW/2 
            if (x1 > x2) {
                int t = x1;
                x1 = x2;
                x2 = t;
            }
            if (y1 > y2) {
                int t = y1;
                y1 = y2;
                y2 = t;
            }
            // Each edge moves in by half the line width so the stroke stays inside the element: 0
            // to 1000 with width 30 becomes 15 to 985.
            y1 += programAutonomIntLineWidth / 2;
            y2 -= programAutonomIntLineWidth / 2;
            x1 += programAutonomIntLineWidth / 2;
            x2 -= programAutonomIntLineWidth / 2;
        }

        // The coordinates get the margins, subreport offset and x offset; no stream is passed, so
        // drawBoxEX lists a new one.
        drawBoxEX(x1 + (renderer_x + getSubX() + getXOffset()),
                y1 + (renderer_y + getSubY()),
                x2 + (renderer_x + getSubX() + getXOffset()),
                y2 + (renderer_y + getSubY()),
                getRGBColor(BorderPropertiesUtils.evalForeColor(alElem)),
                getRGBColor(BorderPropertiesUtils.evalBackColor(alElem)),
                bdrStyle,
                programAutonomIntLineWidth,
                BorderPropertiesUtils.evalDropShadow(alElem),
                null, atFront);

    }

    /**
     * Closes a picture group and ends its paragraph; ENDBYTES2 also resets the paragraph
     * properties.
     */
    private final static byte[] ENDBYTES1 = getBytes("}\\par");

    private final static byte[] ENDBYTES2 = getBytes("}\\par\\pard");

    /**
     * Opens a picture group; the width value follows, then PICH and the height.
     */
    private final static byte[] PICTURE = getBytes("{\\pict\\picw");

    private final static byte[] PICH = getBytes("\\pich");

    private final static byte[] WMF = getBytes("\\wmetafile8\n");

    private final static byte[] JPEG = getBytes("\\jpegblip\n");

    private final static byte[] PNG = getBytes("\\pngblip\n");

    private final static byte[] EMF = getBytes("\\emfblip\n");

    /**
     * Box border around a picture; the line width and a \brdrcf color follow.
     */
    private final static byte[] BOXBORDER = getBytes("\\box\\brdrs\\brdrw");

    /**
     * Open section background rectangle, closed by writeSectionHeader; null when the section has
     * no background.
     */
    private MemoryStream secBdrStream;

    /**
     * Format of the list being written, or null outside a list.
     */
    private RTFFormat rtfFormat;

    /**
     * Override table group, created on first use and shared with sub-renderers like listTable.
     */
    private MemoryStream listOverrideTable;

    /**
     * A null array gives null.
     */
    private static byte[] getHexImage(byte[] image) {
        if (image == null) {
            return null;
        }

        return getHexImage(image, image.length);
    }

    private static byte[] getHexImage(byte[] image, int length) {
        if (length > image.length) {
            return null;
        }

        byte[] help = new byte[length * 2];

        int i = 0;
        int b = 0;
        int c = 0;

        for (int j = 0; j < length; j++) {
            // Each byte becomes two uppercase hex digits, for example 0x3C becomes "3C", so the
            // output is twice as long; a length above the array size gives null.
            b = (image[j] >> 4) & 0x0F;
            c = image[j] & 0x0F;

            // A nibble of 12 gives 12 + 55 = 67, the letter C; a nibble of 3 gives 3 + 48 = 51,
            // the digit 3.
            if (b > 9) {
                b += 55;
            }            // 'A' - 10 = 55
            else {
                b += 48;
            }

            if (c > 9) {
                c += 55;
            } else {
                c += 48;
            }

            help[i++] = (byte) b;
            help[i++] = (byte) c;
        }

        return help;
    }

    @Override
    protected void createPageImpl() {
        // Sub-renderers keep no page streams; their output is moved into the parent.
        if (!isMain()) {
            return;
        }
        pageStream = new MemoryStream();

        // Pages after the first begin with a page break; inside a list \pard comes first so the
        // list paragraph is ended before the break.
        if (page_count > 0) {
            if (currentListLevel > 0) {
                pageStream.write(RendererRTF.PAGEPARDPAR_AFTERLIST);
            } else {
                pageStream.write(RendererRTF.PAGEPARDPAR);
            }
        }

        // Marks the page as open until finishPageImpl runs.
        page_finished = false;
    }

    @Override
    protected void finishPageImpl(boolean lastPage) throws ReportException {
        // A section background still open at the page end is closed with zero width and height.
        if (header_written != null) {
            writeSectionHeader(header_written, 0, 0);
        }
        if (!isMain()) {
            // A sub-renderer stores an empty page at its y offset, since its content lives in the
            // parent's context lists.
            addPage(new MemoryStream(), getYOffset());
            return;
        }
        // write ByteArrays to rtf 
        for (int contextInd = CONTEXT_DIM - 1; contextInd >= 0; contextInd--) { // BG, MS, TX
            for (int i = 0; i < objsAr[contextInd].size(); i++) {
                Object myobj = objsAr[contextInd].elementAt(i);
                if (myobj instanceof MemoryStream) {
                    ((MemoryStream) myobj).writeTo(pageStream);
                } else if (myobj instanceof byte[]) {
                    pageStream.write((byte[]) myobj);
                }
            }
            if (contextInd == 0) {
                // Taken after the text context, the last one written, so it is the full length of
                // the page stream.
                tpeOffsetInPageStream = pageStream.size();
            }
        }
        // Array cleared
        for (int contextInd = 0; contextInd < CONTEXT_DIM; contextInd++) { // TX, MS, BG
            if (objsAr[contextInd] != null) {
                objsAr[contextInd].setSize(0); // reset PAGE Array
            }
            if (subobjsAr[contextInd] != null) {
                subobjsAr[contextInd].setSize(0); // reset SUBREPORT Array
            }
        }
        if (getTotalPageElements() != null) {
            // Remembered so rendererFinish can drop total-page elements added after this page if
            // the last page is never finished.
            totalPageElementsAfterlastPage_size = getTotalPageElements().size();
        }
        // The position of the first total-page element is stored with the page index so
        // rendererFinish can write the total page count into this page.
        if (this.firstTPE != null) {
            Object[] custPar = new Object[2];
            custPar[0] = new Integer(currentPage - 1);
            custPar[1] = new Integer(tpeOffsetInPageStream);
            this.firstTPE.setCustomParameter(custPar);
            this.firstTPE = null;
        }
        // Counts only main pages; rendererFinish compares page indices against it.
        page_count++;
        page_finished = true;
        addPage(pageStream, 0);
        // -2 marks that a new page has started; it never matches a real frame position, so the
        // first frame on a page is never separated.
        for (int i = 0; i < framePositions.length; i++) {
            framePositions[i] = -2;
        }
    }

    @Override
    protected void rendererInit() {
        // The layouter measures and splits text and calls drawChunk with the pieces;
        // writeFieldOrText uses it for every field and text.
        this.textElementLayouter = RichTextLayouter.create(this, new XYLayoutLineProcessor(false, true));

        if (isMain()) {
            // The paper size goes into the prolog; paper wider than high also writes the landscape
            // keyword.
            rtf.write(RendererRTF.PAPERW);
            rtf.writeIntAsString(getReportProperties().getPaperWidth());

            rtf.write(RendererRTF.PAPERH);
            rtf.writeIntAsString(getReportProperties().getPaperHeight());

            if (getReportProperties().getPaperWidth() > getReportProperties().getPaperHeight()) {
                rtf.write(RendererRTF.PAGEFORMAT);
            }
            // The margins become the offset added to every position on the page.
            renderer_x = getReportProperties().getMarginLeft();
            renderer_y = getReportProperties().getMarginTop();
            key2ImageData = new HashMap();
        }
        this.setUsingTotalPage(true);
    }

    /**
     * Writes a Blob object to the report
     *
     * @param pictureState the PictureState object containing the blob to be written.
     * @return y the y-position below the picture
     */
    @Override
    protected int writeBlob(PictureState pictureState, int blobOffset) throws ReportException {
        AbstractPictureElement picture = pictureState.getModel();
        Object value = null;

        try {
            value = getDataProvider().getFieldValueByField(false, picture.getField());
        } catch (ReportException exc) {
            // value stays null
        }
        Decoder decoder = DecoderFactory.getDecoder(value);
        if (decoder == null) {
            // Without a decoder nothing is written and 0 is returned instead of the element
            // bottom.
            return 0;
        }
        // Element sizes are in twips; dividing by 15 gives pixels at 96 DPI.
        Image img = decoder.getImage(picture.getWidth() / 15, picture.getHeight() / 15);

        // Undecodable data only logs an error and reserves the element height; the error image is
        // not drawn.
        if (img == null) {
            String errorText = Msg.getMsg("UnknownBlobData");
            img = DecoderFactory.getErrorImage(errorText, picture.getWidth() / 15, picture.getHeight() / 15);
            BaseUtils.error(errorText);
            return picture.y + picture.getHeight();
        }
        pictureState.setDecoder(decoder);
        writePictureImpl(pictureState, decoder, img);
        return picture.y + picture.getHeight();
    }

    private void writePictureImpl(PictureState pictureState, Decoder decoder, Image img) {
        MemoryStream ms = new MemoryStream();
        AbstractPictureElement picture = pictureState.getModel();
        // writeBackBox writes into the current stream, not into its stream argument, so ms is made
        // current first.
        setCurrentMemoryStream(ms);
        String pictureKey = PicturePropertiesUtils.evalImageKey(picture);
        Image origImg = img;
        Rectangle bounds = new Rectangle(picture.x, picture.y, picture.getWidth(), picture.getHeight());
        // Borders written for the previous element are ended with \pard so they do not apply to
        // this picture.
        if (bordersWritten) {
            ms.writeASCII("\\pard");
            bordersWritten = false;
        }
        this.writeBackBox(bounds.x, bounds.y, bounds.width, bounds.height, picture, ms);
        img = PicturePropertiesUtils.cropImage(img, picture);
        // prepareImage gives the drawn area; it is then moved to start no earlier than the element
        // and made no larger than it.
        Rectangle clipBounds = PicturePropertiesUtils.prepareImage(pictureState, img, bounds);
        clipBounds.setBounds(Math.max(clipBounds.x, bounds.x),
                Math.max(clipBounds.y, bounds.y),
                Math.min(clipBounds.width, bounds.width),
                Math.min(clipBounds.height, bounds.height));
        img = clipPageOverhang(img, bounds, clipBounds);
        // Bounds under 15 twips are below one pixel at 96 DPI, so such pictures are not drawn.
        if (img != null && bounds.width >= 15 && bounds.height >= 15) {
            // Clipping to the view port is skipped for scaling options 0 and 6 and for pictures
            // that can grow.
            boolean needClip = picture.getScalingOption() != 0
                    && picture.getScalingOption() != 6
                    && !GeneralPropertiesUtils.evalCanGrow(picture);
            if (needClip) {
                img = PicturePropertiesUtils.cropImageToViewPort(
                        img,
                        (int) Math.round(bounds.width / pictureState.getWidthRenderingFactor() / 15.0),
                        (int) Math.round(bounds.height / pictureState.getHeightRenderingFactor() / 15.0),
                        GeneralPropertiesUtils.evalHorAlign(picture),
                        PicturePropertiesUtils.evalVerticalAlign(picture));
            }
            switch (GeneralPropertiesUtils.evalHorAlign(picture)) {
                case 2: // center
                    ms.write(QC);
                    break;
                case 3: // right
                    ms.write(QR);
                    break;
            }
            boolean done = false;
            // The pixel size of the final image becomes \picw and \pich, and the clip bounds
            // become the goal size.
            int width = img.getWidth(ImageUtils.OBSERVER);
            int height = img.getHeight(ImageUtils.OBSERVER);
            byte[] imageData = null;
            // Bytes stored under the same key by an earlier picture are tried first.
            if (pictureKey != null) {
                imageData = getKey2ImageData().get(pictureKey);
            }
            // Image data is reused unchanged only if the image was neither cropped nor resized and
            // has no file location; then JPEG and PNG bytes go in directly.
            if (imageData == null && img == origImg && decoder instanceof GifJpegDecoder && picture.type == 46) {
                String imageName = PicturePropertiesUtils.evalImageLocation((Picture) picture);
                if (imageName == null || imageName.length() == 0) {
                    imageData = decoder.getBuffer();
                }
            }
            // Only JPEG and PNG bytes are embedded directly; any other data falls through to PNG
            // encoding.
            if (imageData != null) {
                if (isJpeg(imageData)) {
                    drawImageData(JPEG, width, height, clipBounds.width, clipBounds.height, imageData, ms);
                    done = true;
                } else if (isPng(imageData)) {
                    drawImageData(PNG, width, height, clipBounds.width, clipBounds.height, imageData, ms);
                    done = true;
                }
            }
            if (done == false) {
                byte[] pngData = null;
                Picture imagePic = null;
                if (picture.type == 46) {
                    imagePic = (Picture) picture;
                    // Compressed data stored in the picture is reused only for an unchanged image
                    // without a file location.
                    if (imagePic.compressedImage != null && PicturePropertiesUtils.evalImageLocation(imagePic).length() == 0
                            && (img == origImg)) { // we have not resized the image
                        pngData = imagePic.compressedImage;
                    }
                }
                if (pngData == null) {
                    pngData = PNGEncoder.getPNGImageData(img);
                }
                if (pngData != null) {
                    // The PNG encoding is cached in the picture unless the compressed data was
                    // used as is.
                    if (imagePic != null && (imagePic.compressedImage == null || PicturePropertiesUtils.evalImageLocation(imagePic).length() > 0 || img != origImg)) {
                        // cache the encoded data
                        imagePic.compressedImage = pngData;
                    }
                    drawImageData(PNG, width, height, clipBounds.width, clipBounds.height, pngData, ms);
                }
                // Kept so the PNG bytes can be stored under the key below.
                imageData = pngData;
            }
            // Only the first encoding of a key is stored; later pictures with the same key reuse
            // these bytes.
            if (pictureKey != null && imageData != null && !getKey2ImageData().containsKey(pictureKey)) {
                getKey2ImageData().put(pictureKey, imageData);
            }
        } else if (ms != null && ms.size() != 0) {
            ms.writeASCII("\\par");
            addObject(0, ms);
        }
    }

    /**
     * Subreports share the image cache of the main renderer.
     */
    private HashMap<String, byte[]> getKey2ImageData() {
        if (!isMain()) {
            return ((RendererRTF) getParent()).getKey2ImageData();
        }
        return key2ImageData;
    }

    @Override
    protected void writeJavaBeanImpl(JavaBean javaBean) {
        // Ensures a stream for the \pard written below.
        if (this.getCurrentMemoryStream() == null) {
            this.setCurrentMemoryStream(new MemoryStream());
        }
        this.setProcessingJavaBean(true);
        this.getCurrentMemoryStream().write(SLPARD);
        // The encoder and the chart position are set up before the bean draws.
        initEncoder(javaBean);
        currentJavaBean = javaBean;
        javaBean.draw(this.getGraphics());
        // Writes what the encoder holds after drawing; if disposeGraphics already closed the
        // metafile, the encoder is null and nothing more is written.
        finishNonGraphicsEncoder(javaBean);
        disposeAllGraphics();
        // Cleared so later metafiles do not take this bean's border settings.
        currentJavaBean = null;
        this.setProcessingJavaBean(false);
    }

    private void initEncoder(JavaBean jBean) {
        emfCCEncoder = new EMFEncoder(jBean.getWidth(),
                jBean.getHeight(),
                this.getIsProcessingChart());
        chart_x = jBean.getX();
        chart_y = jBean.getY();
        encoder_width = jBean.getWidth();
        encoder_height = jBean.getHeight();
        // The subreport and y offsets are added now; the margins are added when the metafile is
        // written.
        chart_x += this.getXOffset() + this.getSubX();
        chart_y += this.getYOffset() + this.getSubY();
    }

    private void finishNonGraphicsEncoder(JavaBean jBean) {
        if (emfCCEncoder != null) {
            writeMetafile(emfCCEncoder.encode(), jBean, false);
        }
    }

    /**
     * writes a picture.
     *
     * @param pictureState the PictureState object containing the picture to be written.
     * @return y the y-position below the picture
     */
    @Override
    protected int writePicture(PictureState pictureState, int blobOffset) {
        Picture picture = (Picture) pictureState.getModel();
        // Errors are passed to the engine and logged; the element bottom is returned either way.
        try {
            Decoder decoder = PicturePropertiesUtils.getDecoder(picture);
            pictureState.setDecoder(decoder);

            Image img = PicturePropertiesUtils.getImage(picture);
            if (img == null) {
                BaseUtils.error("can not get image data");
                return picture.y + picture.getHeight();
            }
            writePictureImpl(pictureState, decoder, img);
        } catch (Throwable exc) {
            this.getEngine().setErrorMsg(exc.getMessage());
            BaseUtils.printStackTrace(exc);
        }
        return picture.y + picture.getHeight();
    }

    /**
     * method for writing chart in the MemoryStream
     */
    @Override
    protected int writeChart(Chart2 chart) {
        // Remembered so a failed vector drawing can be cut out of the text context before the
        // raster fallback.
        int objectsSize = objsAr[TX].size();
        try {
            chart_x = chart.x + this.getXOffset() + this.getSubX();
            chart_y = chart.y + this.getYOffset() + this.getSubY();
            this.setProcessingChart(true);
            if (chart.getPlot() instanceof PiePlot) {
                this.setIsPiePlot(true);
            }
            emfCCEncoder = new EMFEncoder(chart.getWidth(),
                    chart.getHeight(),
                    this.getIsProcessingChart());
            // The background and border box goes into the section stream outSec.
            this.writeBackBox(chart.x, chart.y, chart.getWidth(), chart.getHeight(), chart, this.outSec);
            GraphicsRTF grfx = this.getGraphics();
            chart.draw(grfx);
            // If the graphics were already disposed the encoder result is invalid and the chart is
            // left out.
            if (grfx.encoder == null) { // has already been released
                BaseUtils.warning("graphics is already disposed");
                return chart.y + chart.getHeight();
            }
            byte[] emfContentAsBytes = emfCCEncoder.encode();
            this.setProcessingChart(false);
            this.setIsPiePlot(false);
            // The EMF bytes are written with the element bounds and a goal size, so readers scale
            // them to the chart area.
            writeChartAsMetafile(emfContentAsBytes, chart, false);
        } catch (GraphicsBase.FeatureNotSupportedException exc) {
            // The graphics could not draw the chart, so its partial output is dropped; the chart
            // is then drawn into a raster image, put into a new metafile and written at chart_x
            // and chart_y.
            objsAr[TX].setSize(objectsSize);
            emfCCEncoder = null;
            Image chartImage = getChartImage(chart);
            emfCCEncoder = new EMFEncoder(chart.getWidth(), chart.getHeight(), this.getIsProcessingChart());
            this.getGraphics().drawImage(chartImage, 0, 0, null);
            writeMetafile(emfCCEncoder.encode(), 0, 0, chart.getWidth(), chart.getHeight(), COLOR_NOT_DEFINED, false, 0, 0, 0, 0, 0);
        } catch (Throwable exc) {
            // Any other error only sets the engine message; output already listed stays.
            this.getEngine().setErrorMsg(exc.getMessage());
        } finally {
            this.setProcessingChart(false);
            this.setIsPiePlot(false);
        }
        // The chart position is reset so later metafiles are not placed at it.
        chart_x = 0;
        chart_y = 0;
        disposeAllGraphics();

        return chart.y + chart.getHeight();
    }

    private void startDrawBackground(MemoryStream rtf, int backgroundColor) {
        // Without a color the section stream is dropped, so writeSectionHeader has nothing to
        // close.
        if (backgroundColor == COLOR_NOT_DEFINED) {
            secBdrStream = null;
            return;
        }
        rtf.write(DO);
        defineRelativePos(rtf);
        rtf.write(DPRECT);
        setBackColor(rtf, backgroundColor);
    }

    /**
     * Closes the rectangle with a position that includes margins and subreport offset, and with a
     * hollow outline so only the fill shows.
     */
    private void finishDrawBackground(MemoryStream rtf, int x, int y, int width, int height) {
        int section_x = x + this.getSubX() + renderer_x;
        int section_y = y + this.getSubY() + renderer_y;

        rtf.write(RendererRTF.DPX);
        rtf.writeIntAsString(section_x);

        rtf.write(RendererRTF.DPY);
        rtf.writeIntAsString(section_y);

        rtf.write(RendererRTF.DPXSIZE);
        rtf.writeIntAsString(width);

        rtf.write(RendererRTF.DPYSIZE);
        rtf.writeIntAsString(height);

        rtf.write(DPLINEHOLLOW);
        rtf.write(RIGHTBRACE);
    }

    @Override
    protected void writeSectionImpl(SectionState sectionState, int y) {
        // Sizes and style states are saved so resetSectionImpl can undo the section output if it
        // is written again.
        super.writeSectionImpl(sectionState, y);
        section_written = false;
        // Remembered so finishPageImpl can close the background if the page ends before
        // writeSectionHeader.
        this.header_written = sectionState;

        lastBold_saved = lastBold;
        lastItalic_saved = lastItalic;
        lastColorID_saved = lastColorID;
        lastUnderlined_saved = lastUnderlined;
        lastStrikethrough_saved = lastStrikethrough;

        for (int i = 0; i < CONTEXT_DIM; i++) {
            objsArSize_saved[i] = objsAr[i].size();
        }

        this.firstTPE_saved = this.firstTPE;

        // color for this section
        int backColor = getRGBColor(sectionState.evalColor());

        // The background rectangle goes into the background context, which finishPageImpl writes
        // first.
        if (backColor != COLOR_NOT_DEFINED) {
            this.secBdrStream = new MemoryStream();
            addObject(BG, secBdrStream);
            startDrawBackground(this.secBdrStream, backColor);
        } else {
            this.secBdrStream = null;
        }

    }

    /**
     * method for section header
     */
    @Override
    protected void writeSectionHeader(SectionState state, int width, int height) {
        // The section size is known only here, so the rectangle opened in writeSectionImpl is
        // closed now.
        Section section = state.getModel();
        if (section == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("writeSectionHeader:null section)");
            }
            return;
        }
        if (this.secBdrStream != null) {
            finishDrawBackground(this.secBdrStream, section.x, section.y, width, height);
        }
        header_written = null;
    }

    /**
     * Nothing is written for section footers.
     */
    @Override
    protected void writeSectionFooter(SectionState state, int y) {
    }

    /**
     * Adds an object to the given context.
     *
     * @param ob is a byte array or a MemoryStream
     */
    void addObject(int context, Object ob) {
        objsAr[context].addElement(ob);
    }

    /**
     * write initialization of Subreport
     */
    @Override
    protected void writeSubReportInit(RendererBase parentRenderer, Subreport subReport) {
        super.writeSubReportInit(parentRenderer, subReport);

        // The save point lets breakSubreport drop everything written from here on.
        saveSubSavePoint();

        subreportWritten = false;
        RendererRTF subRend = (RendererRTF) parentRenderer;

        // The style state is copied into the renderer passed in, so text written there toggles
        // against the current state.
        subRend.lastBold = this.lastBold;
        subRend.lastItalic = this.lastItalic;
        subRend.lastColorID = this.lastColorID;
        subRend.lastUnderlined = lastUnderlined;
        subRend.lastStrikethrough = lastStrikethrough;

        int backColor = getRGBColor(BorderPropertiesUtils.evalBackColor(subReport));
        int foreColor = getRGBColor(BorderPropertiesUtils.evalForeColor(subReport));
        // A frame needs a defined border color and at least one side with a style.
        boolean haveFrame = foreColor != COLOR_NOT_DEFINED
                && (BorderPropertiesUtils.evalBdrStyleTop(subReport) != 0
                || BorderPropertiesUtils.evalBdrStyleRight(subReport) != 0
                || BorderPropertiesUtils.evalBdrStyleBottom(subReport) != 0
                || BorderPropertiesUtils.evalBdrStyleLeft(subReport) != 0);

        // A border stream is only made for a subreport with a background color or a visible
        // border.
        if ((backColor) == COLOR_NOT_DEFINED && !haveFrame) {
            subBdrStream = null;
        } else {
            this.subBdrStream = new MemoryStream();
            // The rectangle is listed in the text context before the subreport content, so it is
            // written ahead of it.
            addObject(TX, subBdrStream);
            startDrawBorder(this.subBdrStream, subReport);
        }
    }

    @Override
    protected void breakSubreport(RendererBase parentRenderer, Subreport subReport) {
        // If a subreport breaks before it was written, its border rectangle is cleared so no empty
        // frame is left.
        if (!subreportWritten && subBdrStream != null) {
            subBdrStream.setLength(0);
        }

        restoreSubSavePoint();
    }

    /**
     * method for subreport write-out
     */
    @Override
    protected void writeSubReportImpl(RendererBase parentRenderer, Subreport subReport, int y, boolean toNextPage, byte[] currentState) throws ReportException {
        // An on-demand subreport is written as its label text with the subreport height.
        if (subReport.onDemand) {
            writeLabel(getSubreportOnDemandLabel(subReport), subReport.getHeight());
            return;
        }
        RendererRTF subRend = (RendererRTF) parentRenderer;
        // The style state comes back from the sub-renderer so the next text here writes toggles
        // correctly.
        this.lastBold = ((RendererRTF) parentRenderer).lastBold;
        this.lastItalic = ((RendererRTF) parentRenderer).lastItalic;
        this.lastColorID = ((RendererRTF) parentRenderer).lastColorID;
        this.lastUnderlined = ((RendererRTF) parentRenderer).lastUnderlined;
        this.lastStrikethrough = ((RendererRTF) parentRenderer).lastStrikethrough;

        if (subBdrStream != null) {
            // The frame is closed with the subreport width and the height y reached by its
            // content.
            finishDrawBorder(this.subBdrStream, subReport.getWidth(), this.getXOffset() + subReport.x + renderer_x + this.getSubX(), this.getYOffset() + subReport.y + renderer_y + this.getSubY(), y);
        }
        // The subreport contexts are moved to the text context of the parent, background first,
        // and then emptied.
        for (int i = CONTEXT_DIM - 1; i >= 0; i--) {
            for (int m = 0; m < subRend.objsAr[i].size(); m++) {
                objsAr[TX].addElement(subRend.objsAr[i].elementAt(m));
            }
            subRend.objsAr[i].setSize(0);
        }
        subreportWritten = true;
    }

    @Override
    protected void resetSectionImpl(SectionState state, boolean lastIsDetail) throws ReportException {
        // Only the first reset after a section start is applied; later resets until the next
        // section are ignored.
        if (section_written) {
            return;
        }
        section_written = true;
        for (int i = 0; i < CONTEXT_DIM; i++) {
            // Cutting the lists back drops every entry the section added since writeSectionImpl.
            objsAr[i].setSize(objsArSize_saved[i]);
        }

        lastBold = lastBold_saved;
        lastItalic = lastItalic_saved;
        lastColorID = lastColorID_saved;
        lastUnderlined = lastUnderlined_saved;
        lastStrikethrough = lastStrikethrough_saved;

        this.firstTPE = this.firstTPE_saved;
    }

    /**
     * method for writing static formulas (labels).
     */
    @Override
    protected int writeLabel(Text text, int width) throws ReportException {
        MemoryStream ms = null;

        // The current stream is reused only while empty, so output of an earlier element is never
        // mixed in.
        if (this.getCurrentMemoryStream() != null && this.getCurrentMemoryStream().size() == 0) {
            ms = this.getCurrentMemoryStream();
        } else {
            ms = new MemoryStream(RendererRTF.defaultSizeOfMemoryStream);
        }
        return writeFieldOrText(text, ms, width);
    }

    @Override
    protected void setHyperlinkClip(int xc, int yc, int width, int height, Element element, MemoryStream ms) {
        String hyperlink = GeneralPropertiesUtils.evalHyperlinkURL(element);
        // Positions and sizes are divided by 15 with integer division and lose up to 14 twips: a
        // width of 100 becomes 6 and is written back as 90.
        setHyperlinkClip((xc + this.getXOffset() + this.getSubX()) / 15,
                (yc + this.getYOffset() + this.getSubY()) / 15,
                width / 15,
                height / 15,
                hyperlink,
                hyperlink);
    }

    @Override
    public void setHyperlinkClip(int x, int y, int width, int height, String linkURL, String alternativeName) {
        MemoryStream ms = new MemoryStream();
        // An empty or blank link writes nothing.
        if (linkURL == null || linkURL.trim().length() == 0) {
            return;
        }
        // The link frame uses pixel arguments, so they are changed back to twips, for example 10
        // becomes 150.
        x = x * 15 + renderer_x;
        y = y * 15 + renderer_y;
        defineRelativeTextPos(ms);
        // A frame of the link size holds a hyperlink field whose result is only \par.
        setPositionsFrame(ms, x, y, width * 15, height * 15, false, true);
        setLink(ms, linkURL);
        finishLink(ms);
        addObject(TX, ms);
        // The field groups end the current color, so the next text writes \cf again.
        lastColorID = COLOR_NOT_DEFINED;
    }

    /**
     * method for writing changing formulas (field)
     */
    @Override
    protected int writeField(FieldElement field, int width) throws ReportException {
        MemoryStream ms = null;

        if (this.getCurrentMemoryStream() != null && this.getCurrentMemoryStream().size() == 0) {
            ms = this.getCurrentMemoryStream();
        } else {
            ms = new MemoryStream(RendererRTF.defaultSizeOfMemoryStream);
        }
        return writeFieldOrText(field, ms, width);
    }

    /**
     * write a date to the document info
     */
    private void writeDateInfo(Date date) {
        // Writes the date in the default time zone as \yr, \mo, \dy, \hr, \min and \sec values and
        // closes the group its caller opened with CREATIM or REVTIM.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        infoObj.write(YR);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.YEAR));
        infoObj.write(MO);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.MONTH) + 1); // months are zero-based
        infoObj.write(DY);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.DAY_OF_MONTH));
        infoObj.write(HR);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.HOUR_OF_DAY));
        infoObj.write(MIN);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.MINUTE));
        infoObj.write(SEC);
        infoObj.writeIntAsString(gc.get(GregorianCalendar.SECOND));
        infoObj.write(RIGHTBRACE);
    }

    /**
     * Builds the {\info} group: each non-empty summary text escaped in its own group, the creator
     * as a document comment, the creation date when known and the current date as revision time;
     * the group is appended to the prolog.
     */
    private void setInfo() {
        infoObj = new MemoryStream();

        infoObj.write(INFO);
        if (getSummaryInfo().getReportTitle() != null && getSummaryInfo().getReportTitle().length() > 0) {
            infoObj.write(TITLE_KEY);
            infoObj.write(escapeRtfText(getSummaryInfo().getReportTitle()));
            infoObj.write(RIGHTBRACE);
        }

        if (getSummaryInfo().getSubject() != null && getSummaryInfo().getSubject().length() > 0) {
            infoObj.write(SUBJECT_KEY);
            infoObj.write(escapeRtfText(getSummaryInfo().getSubject()));
            infoObj.write(RIGHTBRACE);
        }

        if (getSummaryInfo().getAuthor() != null && getSummaryInfo().getAuthor().length() > 0) {
            infoObj.write(AUTHOR_KEY);
            infoObj.write(escapeRtfText(getSummaryInfo().getAuthor()));
            infoObj.write(RIGHTBRACE);
        }

        if (getSummaryInfo().getKeywords() != null && getSummaryInfo().getKeywords().length() > 0) {
            infoObj.write(KEYWORDS_KEY);
            infoObj.write(escapeRtfText(getSummaryInfo().getKeywords()));
            infoObj.write(RIGHTBRACE);
        }

        if (getSummaryInfo().getComments() != null && getSummaryInfo().getComments().length() > 0) {
            infoObj.write(COMMENT);
            infoObj.write(escapeRtfText(getSummaryInfo().getComments()));
            infoObj.write(RIGHTBRACE);
        }

        if (this.creator != null && this.creator.length() > 0) {
            infoObj.write(DOC_COMMENT);
            infoObj.write(CREATOR);
            infoObj.write(escapeRtfText(this.creator));
            infoObj.write(RIGHTBRACE);
        }

        // creation time and date
        if (getSummaryInfo().getCreated() != null) {
            infoObj.write(CREATIM);
            writeDateInfo(getSummaryInfo().getCreated());
        }

        // modification time and date
        infoObj.write(REVTIM);
        writeDateInfo(this.getCurrentDate());

        infoObj.write(RIGHTBRACE);

        infoObj.writeTo(rtf);
        infoObj = null;
    }

    private static byte[] getRawImageBytes(Image img, String ccEncoder) {
        if (img == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
        }
        return null;
    }

    /**
     * Writes a metafile to the rtf stream.
     *
     * @param picture Can be Image (then it is converted to rtf compatible) or already a byte[] in correct format
     * @param bounds the element with the bounds (x,y,width,height) in twips and the border
     * @param cache whether the encoded picture is cached
     */
    private void writeMetafile(Object picture, Element bounds, boolean cache) {
        if (picture == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }

        // Size in twips
        int picw = bounds.getWidth() * 127 / 72;
        int pich = bounds.getHeight() * 127 / 72;

        // Position in twips
        int x = bounds.x + this.getXOffset() + renderer_x + this.getSubX();
        int y = bounds.y + this.getYOffset() + renderer_y + this.getSubY();

        byte[] imageBytes = null;

        // With cache set, a picture already encoded is looked up by the picture object itself.
        if (cache) {
            imageBytes = (byte[]) images.get(picture);
        }

        if (imageBytes == null) {
            byte[] imageBytes_aux = null;
            if (picture instanceof Image) {
                imageBytes_aux = RendererRTF.getRawImageBytes((Image) picture, encoderTypePicture);
                if (imageBytes_aux == null) {
                    return;
                }
            } else if (picture instanceof byte[]) {
                imageBytes_aux = (byte[]) picture;
            } else {
                BaseUtils.error("error image type " + picture.getClass());
                return;
            }

            imageBytes = getHexImage(imageBytes_aux);
            if (cache) {
                images.put(picture, imageBytes);
            }
        }

        MemoryStream imgms = new MemoryStream();

        // write border coordinates
        int lineSize = 0;
        // A shadow without border color gets black so the box is still drawn.
        int frameColor = getRGBColor(BorderPropertiesUtils.evalForeColor((BorderProperties) bounds));
        boolean shadow = BorderPropertiesUtils.evalDropShadow((BorderProperties) bounds);
        if (shadow && frameColor == COLOR_NOT_DEFINED) {
            frameColor = 0;
        }
        if (frameColor != COLOR_NOT_DEFINED && (BorderPropertiesUtils.evalBdrStyleTop((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleRight((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleBottom((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties) bounds) != 0 || shadow)) {
            lineSize = BorderPropertiesUtils.getLineWidth((BorderProperties) bounds);
            // Line widths other than 15 are capped at 150, halved above 75, and 0 or below becomes
            // 15; for example 100 gives 50.
            if (lineSize != 15) {
                if (lineSize > 150) {
                    lineSize = 150;
                }
                if (lineSize > 75) {
                    lineSize /= 2;
                } else if (lineSize <= 0) {
                    lineSize = 15;
                }
            }
        }

        imgms.write(SLPARD);
        int abs_x_frame = x;
        // The frame is two line widths wider for the border, or three with a shadow, so the border
        // is not clipped.
        int frameWidth = shadow ? bounds.getWidth() + 3 * lineSize : bounds.getWidth() + 2 * lineSize;

        defineRelativeTextPos(imgms);
        // text is true, so the check that separates equal frames applies here.
        setPositionsFrame(imgms, abs_x_frame, y, frameWidth, bounds.getHeight(), false, true);

        imgms.write(PICTURE);
        imgms.writeIntAsString(picw);
        imgms.write(PICH);
        imgms.writeIntAsString(pich);

        // \box with width and color draws a border around the picture only when a line size was
        // found.
        if (lineSize != 0) {
            int frameColorId = getColorID(frameColor);
            imgms.write(BOXBORDER);
            imgms.writeIntAsString(lineSize);
            imgms.write(BRDRCF);
            imgms.writeIntAsString(frameColorId);
        }

        if (shadow) // nice shadow
        {
            imgms.write(BRDRSH);
        }

        imgms.write(EMF); // Enhanced metafiles for Windows

        // Header, hex data and end are listed as three entries, so they stay in order within the
        // text context.
        addObject(TX, imgms);
        addObject(TX, imageBytes);

        // write ending
        addObject(TX, ENDBYTES1);
    }

    /**
     * Writes an encoded metafile in a frame at chart_x and chart_y plus the margins; the x and y
     * arguments are replaced by that position, and the border styles, color and line size come
     * from the caller.
     */
    private void writeMetafile(Object picture, int x, int y, int width, int height, int bdrColor, boolean shadow, int lineSize, int topStyle, int bottomStyle, int leftStyle, int rightStyle) {
        if (picture == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }

        // Size in twips
        int picw = width * 127 / 72;
        int pich = height * 127 / 72;

        // Position in twips
        x = chart_x + renderer_x;
        y = chart_y + renderer_y;

        byte[] imageBytes = getHexImage((byte[]) picture);

        MemoryStream imgms = new MemoryStream();

        // write border coordinates
        int frameColor = bdrColor;
        if (shadow && frameColor == COLOR_NOT_DEFINED) {
            frameColor = 0;
        }
        if (frameColor != COLOR_NOT_DEFINED && (topStyle != 0 || rightStyle != 0
                || bottomStyle != 0 || leftStyle != 0 || shadow)) {
            if (lineSize != 15) {
                if (lineSize > 150) {
                    lineSize = 150;
                }
                if (lineSize > 75) {
                    lineSize = lineSize / 2;
                } else if (lineSize <= 0) {
                    lineSize = 15;
                }
            }
        }

        // borderSet means writeBackBox has already started this paragraph, so \pard would drop its
        // frame settings.
        if (!borderSet) {
            imgms.write(SLPARD);
        }
        int abs_x_frame = x;
        int frameWidth = shadow ? width + 3 * lineSize : width + 2 * lineSize;

        defineRelativeTextPos(imgms);
        // text is false, so no separating frame is added for a repeated position.
        setPositionsFrame(imgms, abs_x_frame, y, frameWidth, height, false, false);

        imgms.write(RendererRTF.PICTURE);
        imgms.writeIntAsString(picw);
        imgms.write(RendererRTF.PICH);
        imgms.writeIntAsString(pich);

        if (lineSize != 0) {
            int frameColorId = getColorID(frameColor);
            imgms.write(RendererRTF.BOXBORDER);
            imgms.writeIntAsString(lineSize);
            imgms.write(RendererRTF.BRDRCF);
            imgms.writeIntAsString(frameColorId);
        }

        if (shadow) // nice shadow
        {
            imgms.write(RendererRTF.BRDRSH);
        }

        imgms.write(RendererRTF.EMF); // Enhanced metafiles for Windows

        addObject(TX, imgms);
        addObject(TX, imageBytes);

        // write ending
        addObject(TX, RendererRTF.ENDBYTES1);
        borderSet = false;
    }

    /**
     * Save point data: the three context list sizes, the style state and the first total-page
     * element.
     */
    static class RendererRtfSavePoint extends RendererSavePoint {

        int[] objsArSize = new int[3];

        boolean lastBold;

        boolean lastItalic;

        int lastColorID;

        boolean lastUnderlined;

        boolean lastStrikethrough;

        TotalPageException firstTPE;
    }

    @Override
    protected RendererSavePoint getSavePointInstance() {
        return new RendererRtfSavePoint();
    }

    @Override
    protected void updateSavePointImpl(RendererSavePoint sp) {

        // Only sizes are stored, not copies of the lists.
        RendererRtfSavePoint rendererRtfSavePoint = (RendererRtfSavePoint) sp;

        for (int i = 0; i < CONTEXT_DIM; i++) {

            rendererRtfSavePoint.objsArSize[i] = objsAr[i].size();
        }

        rendererRtfSavePoint.lastBold = lastBold;
        rendererRtfSavePoint.lastItalic = lastItalic;
        rendererRtfSavePoint.lastColorID = lastColorID;
        rendererRtfSavePoint.lastUnderlined = lastUnderlined;
        rendererRtfSavePoint.lastStrikethrough = lastStrikethrough;
        rendererRtfSavePoint.firstTPE = firstTPE;
    }

    @Override
    protected void restoreSavePointImpl(RendererSavePoint sp) {
        RendererRtfSavePoint rendererRtfSavePoint = (RendererRtfSavePoint) sp;

        // Entries listed after the save point are dropped; bytes written later into a stream that
        // was already listed remain.
        for (int i = 0; i < CONTEXT_DIM; i++) {
            objsAr[i].setSize(rendererRtfSavePoint.objsArSize[i]);
        }

        lastBold = rendererRtfSavePoint.lastBold;
        lastItalic = rendererRtfSavePoint.lastItalic;
        lastColorID = rendererRtfSavePoint.lastColorID;
        lastUnderlined = rendererRtfSavePoint.lastUnderlined;
        lastStrikethrough = rendererRtfSavePoint.lastStrikethrough;
        firstTPE = rendererRtfSavePoint.firstTPE;
    }

    @Override
    protected boolean restoreSavePointAllowed() {
        return true;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    /**
     * Writes paragraph border keywords for a text element; hap marks a table cell, where a side
     * without border may need \brdrnone.
     */
    void writeTextBorders(BorderProperties bp, MemoryStream rtf, boolean hap) {

        // border color
        int rgb_ = getRGBColor(BorderPropertiesUtils.evalForeColor(bp));

        // Without a border color nothing is written, except in a table cell, where earlier borders
        // may need cancelling.
        if (rgb_ == COLOR_NOT_DEFINED && !hap) {
            return;
        }

        // An undefined color becomes black here, the default of getColorID.
        int textColorID = getColorID(rgb_);
        int lW = BorderPropertiesUtils.getLineWidth(bp);

        boolean shadow = BorderPropertiesUtils.evalDropShadow(bp);

        int[] bdrStyles = new int[4];
        bdrStyles[0] = BorderPropertiesUtils.evalBdrStyleTop(bp);
        bdrStyles[1] = BorderPropertiesUtils.evalBdrStyleRight(bp);
        bdrStyles[2] = BorderPropertiesUtils.evalBdrStyleBottom(bp);
        bdrStyles[3] = BorderPropertiesUtils.evalBdrStyleLeft(bp);

        int firstBorderSide = 0;
        int rotation = TextPropertiesUtils.evalTextRotation((TextProperties) bp);
        // the order of the border sides depends on the rotation
        switch (rotation) {
            case 90: // \frmtxbtlr, start with the left side
                firstBorderSide = 3;

                break;

            case 270: // \frmtxtbrl, start with the right side
                firstBorderSide = 1;

        }

        // With rotation 90 the keywords top, right, bottom and left get the styles of left, top,
        // right and bottom; with 270 they get right, bottom, left and top.
        int borderSide = firstBorderSide;

        for (int i = 0; i < 4; i++) {

            // The side index wraps from left back to top.
            if (borderSide > 3) { // Top, Right, Bottom, Left || 0, 1, 2, 3
                borderSide = 0;
            }

            int bdrStyle_ = bdrStyles[borderSide];

            boundWidth[i] = widthOfBound(bdrStyle_, lW);

            if (bdrStyle_ != 0) {
                rtf.write(BRDRARR[i]);
                setBrdr(rtf, bdrStyle_, textColorID, lW);

                // A shadow is added only to the right and bottom keywords.
                if (shadow && (i == 1 || i == 2)) {
                    rtf.write(BRDRSH);
                }
            } else if (hap) {
                // In a table cell a side with no border is only written as \brdrnone when the
                // previous field in the cell had a border there, so it is not carried over.
                if (lastFieldBordersinCell[borderSide] > 0) {
                    rtf.write(BRDRARR[i]);
                    setBrdr(rtf, -1, textColorID, lW); // writes \brdrnone
                }
            }
            borderSide++;
        }

        // Stores the unrotated styles for the next field in the same cell.
        for (int i = 0; i < 4; i++) {
            lastFieldBordersinCell[i] = bdrStyles[i];
        }
    }

    // initialize languageIndex and codePage from the system encoding
    private void setLangIndex() {
        if (languageIndexGlobal != -1) { // is already "ok"
            return;
        }
        try {
            // An encoding of Cp1251, for example, stops the search at index 2; a name not in the
            // list, such as UTF-8, ends with the default below.
            codePageClobal = SecurityUtils.getSystemProperty("file.encoding");

            languageIndexGlobal = 0;
            // The system encoding is looked up in lang_codePage; an unknown or unreadable one
            // falls back to Cp1252 with index 0.
            while (languageIndexGlobal < lang_codePage.length && !lang_codePage[languageIndexGlobal].equals(codePageClobal)) {
                languageIndexGlobal++;
            }
            if (languageIndexGlobal < lang_codePage.length) {
                return;  // is already "ok"
            }
        } catch (Throwable e) {
            // fall back to the default below
        }
        BaseUtils.info("File encoding not found: default code page 1252 will be used"); // set default 
        codePageClobal = "Cp1252";
        languageIndexGlobal = 0;
    }

    void writeTextElementResult(MemoryStream ms,
            AbstractFontElement fontElem,
            boolean tab
    ) {
        // Null and empty text write nothing; tab is passed to addText, where it makes each style
        // absolute instead of a toggle.
        String text_part = fontElem.text;

        if (text_part == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("text_part=null");
            }
            return;
        }

        if (text_part.isEmpty()) {
            return;
        }

        addText(ms, fontElem, text_part, tab);
    }

    /**
     * set \ql, \qr,\qc for left, right, center or \qj
     */
    static void writePar(MemoryStream ms, int textAlign, boolean newPar) {
        // Align 2 with newPar, for example, writes \par\qc; any value other than 2, 3 or 4 writes
        // \ql.
        if (newPar) {
            ms.write(SLPAR);
        }
        switch (textAlign) {
            case 3: // right
                ms.write(QR);
                break;
            case 2: // center
                ms.write(QC);
                break;
            case 4: // justify
                ms.write(QJ);
                break;
            default:
                ms.write(QL);
        }
    }

    /**
     * add header to rtf stream
     */
    private void addHeader() {
        int pageCount = pageCount() - 1;
        if (pageCount < 1) // only if we have 2 pages or more and exclude header out of management counting
        {
            BaseUtils.error("rtf export : page count < 2 :" + (pageCount + 1));
            return;
        }

        // The header is built by prepending the RTF prolog (rtf stream) to page 1, so page 0 is
        // excluded from the count; fewer than two pages means there is no content page to attach
        // the prolog to.
        byte[] firstPage = this.getPage(1); // get first page
        rtf.write(firstPage);
        // Page 1 now starts with the prolog; the prolog stream is dropped so nothing else is
        // written to it.
        setPage(1, rtf);
        rtf = null;
        // The closing paragraph and final brace are appended to the last page; if that page
        // already ends in \par only the brace is added.
        insertByteArrayInPageArray(RTF_END_PAR, -1, pageCount - 1);

    }

    /**
     * Inserts source into stored page page + 1 at pos, where -1 means the end, so a page of 10
     * bytes with 3 inserted at the end becomes 13 bytes. If the page already ends in \par, only a
     * closing brace is inserted.
     */
    private void insertByteArrayInPageArray(byte[] source, int pos, int page) {
        byte[] dest = this.getPage(page + 1);
        if (this.containsParAsLastOperator(page)) {
            source = new byte[1];
            source[0] = RIGHTBRACE;
        }

        byte[] tmpDest = new byte[dest.length + source.length];
        if (pos == -1) {
            pos = dest.length;
        }

        System.arraycopy(dest, 0, tmpDest, 0, pos);// copy stuff before pos in the array

        System.arraycopy(source, 0, tmpDest, pos, source.length);

        System.arraycopy(dest, pos, tmpDest, pos + source.length, dest.length - pos);

        setPage(page + 1, tmpDest);
    }

    /**
     * write section_written information, section is written to the file
     */
    @Override
    protected void writeSectionFinish(Section sec) {
        super.writeSectionFinish(sec);
        // Marks the section as complete so a later resetSectionImpl does not cut its output.
        section_written = true;
    }

    /**
     * Writes one \dprect drawing object with position, size, fill and outline; without a border
     * style the outline takes the fill color so it does not show.
     */
    private void writeBoxCoordinates(MemoryStream memStream, int boxX, int boxY, int boxWidth, int boxHeight, int backCor, int bdrStyle, int foreColor, int lineWidth) {
        startDP(memStream);
        memStream.write(DPRECT);

        memStream.write(DPX);
        memStream.writeIntAsString(boxX);
        memStream.write(DPY);
        memStream.writeIntAsString(boxY);
        memStream.write(DPXSIZE);
        memStream.writeIntAsString(boxWidth);
        memStream.write(DPYSIZE);
        memStream.writeIntAsString(boxHeight);

        setBackColor(memStream, backCor);

        if (bdrStyle != 0) {
            if (bdrStyle == 3) { // dashed
                memStream.write(DPLINEDASH);
            } else if (bdrStyle == 4) { // dotted
                memStream.write(DPLINEDOT);
            }

            setLineColor(memStream, foreColor);
        } else {
            setLineColor(memStream, backCor);
        }
        // Width 0 writes no \dplinew, so the reader's default width applies.
        if (lineWidth == 0) {
            lineWidth = 10;
        } else {
            memStream.write(DPLINEW);
            memStream.writeIntAsString(lineWidth);
        }

        memStream.write(RIGHTBRACE);
    }

    @Override
    public FontLayout getFontLayout(String fontName, int fontStyle, int fontSize, String currency) {
        // Only the bold and italic bits are used.
        fontStyle = fontStyle & 3; // bold and italic
        int currFontLangIndex = 0;
        //check if fontName matches config property
        fontName = mapRtfFonts(fontName);
        // get font-layout
        FontLayout fontLayout = FontCacheLocator.get().getFontCache().getFontLayout(fontName, fontStyle, fontSize, false);

        // enable EXTRA_LEADING for UNICODE fonts in fields
        if (getCurrentElement() != null && getCurrentElement().type == 36) {
            if (isUnicodeFont(fontName) && fontLayout.getLeading() == 0) {
                fontLayout.setExtraLeading(EXTRA_LEADING);
            }
        }
        // Layouts come from the shared font cache, and each is stored with its font ID for
        // drawChunk; the font is registered with language index 0, so no suffix is added here.
        int fontIndex = getFontID(fontName, currFontLangIndex);

        this.fontLayout2FontID.put(fontLayout, new Integer(fontIndex));

        return fontLayout;
    }

    /**
     * Writes with a leading \pard and lists the stream in the text context.
     */
    int writeFieldOrText(Element element, MemoryStream ms, int width) throws ReportException {
        return writeFieldOrText(element, ms, width, true);
    }

    int writeFieldOrText(Element field, MemoryStream ms, int width, boolean writeSLPAR) throws ReportException {
        // Per-element flags: drawChunk clears elementEmpty and writeBackBox sets
        // elementHasBottomBorder.
        startTextElement = true;
        elementEmpty = true;
        elementHasBottomBorder = false;
        // The current stream is where drawChunk, drawText and writeBackBox write.
        setCurrentMemoryStream(ms);

        setCurrentElement(field);

        // The height is computed before anything is written; it sizes the frame and the clip
        // rectangle.
        int height = this.textElementLayouter.computeHeight(field, width, true);
        currElemHeight = height;
        boolean isField = field.type == 36;
        if (isField) {
            // HTML text interpretation
            if (TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) field, this) == 3) {
                // An HTML field records its absolute position in chart_x and chart_y so inline
                // graphics can be placed there.
                this.chart_x = field.x + this.getXOffset() + this.getSubX();
                this.chart_y = field.y + this.getYOffset() + this.getSubY();
                richHtmlField = true;
            }
            // List state stored at the element by an earlier part is restored before writing.
            this.currentListLevel = 0;
            restoreBulletListStatus(field, null);

        }

        // Text with no height or width writes no paragraph; only a hyperlink frame is added if
        // there is a link.
        if (!(height <= 0 || field.getWidth() <= 0)) {
            if (writeSLPAR == true) {
                // With writeSLPAR the paragraph is reset and the stream listed now; otherwise the
                // caller places the stream.
                ms.write(SLPARD);
                addObject(TX, ms);
            }

            writeBackBox(field.x, field.y, field.getWidth(), height, (BorderProperties) field, ms);

            String url = GeneralPropertiesUtils.evalHyperlinkURL(field);
            // A blank URL counts as none.
            if (url != null && url.trim().length() == 0) {
                url = null;
            }
            if (url != null) {
                setLink(ms, url);
                lastColorID = COLOR_NOT_DEFINED;
            }

            // Image chunks inside the text are clipped to the element: left, top, width and the
            // computed height.
            clipImage = true;
            clipRectTwips[0] = field.x; // left
            clipRectTwips[1] = field.y; // top
            clipRectTwips[2] = field.getWidth(); // right - left
            clipRectTwips[3] = height; // bottom - top  
            this.textElementLayouter.writeTextElement(field);

            if (field instanceof FieldElement) {
                // store or reset the bullet list status
                if (field.writeNotFinish) {
                    // An element that is not finished keeps its list state for the next part; a
                    // finished one clears it.
                    storeBulletListStatus(field);
                    this.currentListLevel = 0;
                } else {
                    resetBulletListStatus(field);
                }
            }

            if (url != null) {
                finishLink(ms);
                lastColorID = COLOR_NOT_DEFINED;
            }

            if (!isField) {
                // An empty text with a bottom border gets a small font size so the empty paragraph
                // is thin.
                if (elementEmpty && elementHasBottomBorder) {
                    ms.write(SLTS2);
                }
            }
            // Ends the element's paragraph.
            ms.write(SLPAR);
            if (TextPropertiesUtils.evalTextRotation((TextProperties) field) != 0) {
                // A rotated frame is followed by the keyword for normal left-to-right,
                // top-to-bottom flow.
                ms.write(getBytes("\\frmtxlrtb"));
            }

            // Reset so the next element starts without chart position, clipping or HTML flag.
            chart_y = 0;
            chart_x = 0;
            clipImage = false;
            richHtmlField = false;
            startTextElement = false;
            return field.y + height;
        } else {
            String url = GeneralPropertiesUtils.evalHyperlinkURL(field);
            if (url != null && url.trim().length() == 0) {
                url = null;
            }
            // Only a hyperlink frame is written, and 0 is returned since no height was used.
            if (url != null) {
                setHyperlinkClip(field.x, field.y, field.getWidth(), height, field, null);
            }
            chart_y = 0;
            chart_x = 0;
            richHtmlField = false;
            return 0;
        }

    }

    /**
     * False once drawChunk gets any chunk for the element.
     */
    private boolean elementEmpty = true;

    /**
     * Set by writeBackBox; with elementEmpty it makes an empty text write a tiny font size.
     */
    private boolean elementHasBottomBorder;

    /**
     * True from the start of a text element until the first line break, which then writes no \par.
     */
    private boolean startTextElement;

    /**
     * Relative line spacing from the last line break; 1 means nothing needs writing.
     */
    private double relativeLineSpacingToSet;

    /**
     * Absolute spacing from the last line break in twips, or Integer.MIN_VALUE when none was
     * given.
     */
    private int lineSpacingTwips;

    /**
     * Called by the layouter for each piece of a text element: text (1), line break (2), bullet
     * (3), list tag (4) and image (6); other types are ignored. State left by line breaks and list
     * tags decides what the next text chunk writes.
     */
    @Override
    public final void drawChunk(Chunk chunk, int x, int y, int align) {
        elementEmpty = false;
        switch (chunk.getChunkType()) {
            case 1: // text
                elementEmpty = false;
                TextChunk textChunk = (TextChunk) chunk;
                // Inside a list, text right after a bullet is placed as its caption; other text
                // writes the frame again after \pard when repeatAdornment asks for it.
                if (this.currentListLevel > 0) {
                    if (ignoreInvalidLevel) {
                        return;
                    }
                    if (bulletChunkBefore) {
                        rtfFormat.setCaptionPosition(x, currentListLevel, getCurrentMemoryStream());
                    } else {
                        if (repeatAdornment) {
                            getCurrentMemoryStream().write(SLPARD);
                            writeBackBox(this.getCurrentElement().x, this.getCurrentElement().y,
                                    this.getCurrentElement().getWidth(), currElemHeight, (BorderProperties) this.getCurrentElement(),
                                    getCurrentMemoryStream());
                        }
                    }
                } else if (repeatAdornment) {
                    writeBackBox(this.getCurrentElement().x, this.getCurrentElement().y,
                            this.getCurrentElement().getWidth(), currElemHeight, (BorderProperties) this.getCurrentElement(),
                            getCurrentMemoryStream());
                    repeatAdornment = false;
                }

                //set textElement properties:
                int rotation = TextPropertiesUtils.evalTextRotation((TextProperties) this.getCurrentElement());
                FontLayout fontLayout = textChunk.getFontLayout();
                FontContext fontContext = textChunk.getFontContext();
                // A layout not handed out by getFontLayout falls back to font 0.
                Integer id = (Integer) this.fontLayout2FontID.get(fontLayout);
                int currFontIndex = 0;
                if (id != null) {
                    currFontIndex = id.intValue();
                }
                int currColorID = getColorID(this.getRGBColor(fontContext.getColor()));
                int ccstyle = fontContext.getCcStyle();
                boolean currBold = (ccstyle & 1) != 0;
                boolean currItalic = (ccstyle & 2) != 0;
                int currFontSize = fontLayout.getSizePoints();
                boolean currUnderlined = fontContext.isUnderline();
                boolean currStrikethrough = fontContext.isStrikethrough();

                // Integer.MIN_VALUE in lineSpacingTwips means no absolute spacing was given at the
                // line break; spacing is then derived from the first chunk's font, for example
                // ascent 200 + descent 50 + leading 0 at factor 1.5 gives 375 twips.
                if (this.lineSpacingTwips == Integer.MIN_VALUE
                        && (fontLayout.getExtraLeading() != 0 || relativeLineSpacingToSet != DEFAULT_RELATIVE_LINE_SPACING)) {
                    int ascent = fontLayout.getAscent();
                    int fontHeight = ascent + fontLayout.getDescent() + fontLayout.getLeading();
                    this.lineSpacingTwips = (int) (fontHeight * relativeLineSpacingToSet);
                    MemoryStream ms = this.getCurrentMemoryStream();
                    writeAbsLineSpacing(ms, this.lineSpacingTwips, fontLayout.getExtraLeading() != 0, relativeLineSpacingToSet);
                    // On the first line, if the ascent is larger than the line spacing, the
                    // difference is added as space before so that the top of the glyphs is not cut
                    // off.
                    if (this.firstLine && textChunk.isFirst()) {
                        int diff = ascent - this.lineSpacingTwips;
                        if (diff > 0) {
                            ms.write(getBytes("\\sb"));
                            ms.writeIntAsString(diff);
                        }
                    }
                }
                // The spacing is written at most once per line; resetting here keeps later chunks
                // on the same line from writing it again.
                this.lineSpacingTwips = Integer.MIN_VALUE;
                this.relativeLineSpacingToSet = DEFAULT_RELATIVE_LINE_SPACING;

                // drawText writes the style, color and font keywords and then the text.
                drawText(textChunk,
                        currColorID, currFontIndex, currBold, currItalic, currFontSize, rotation,
                        currUnderlined, currStrikethrough);
                this.listJustFinished = false;
                break;

            case 2: // line break
                this.relativeLineSpacingToSet = 0;
                LineBreakChunk lineBreak = (LineBreakChunk) chunk;
                this.firstLine = lineBreak.isFirstLine();
                wordWrapLineBreak = lineBreak.isWordWrapLineBreak();
                this.wordWrapDiff = lineBreak.getWordWrapDiff();
                MemoryStream ms = this.getCurrentMemoryStream();
                // A soft line break inside a wrapped line writes no paragraph; drawText only
                // inserts the wordWrapDiff text.
                if (wordWrapLineBreak && !firstLine && !startTextElement) {
                    relativeLineSpacingToSet = RendererRTF.DEFAULT_RELATIVE_LINE_SPACING;
                } else {
                    boolean writePard = false;
                    if (firstLine || startTextElement) {
                        //we don't need a paragraph break
                    } else {
                        ms.write(SLPAR);
                        // After a list has ended, \pard drops the list paragraph settings and the
                        // next text chunk writes the frame again.
                        if (currentListLevel == 0 && listJustFinished && !wordWrapLineBreak) {
                            ms.write(SLPARD);
                            repeatAdornment = true;
                        }
                        // Outside a list, a break that is more than a line break makes writePar
                        // write another \par before the alignment keyword.
                        if (!lineBreak.isOnlyLineBreak() && currentListLevel == 0 && !listJustFinished) {
                            writePard = true;
                        }
                    }
                    writePar(ms, align, writePard);
                    // A first-line indent is written as \fi in twips.
                    int indent = lineBreak.getFirstLineIndent();
                    if (indent != 0) {
                        ms.write(getBytes("\\fi"));
                        ms.writeIntAsString(indent);
                    }

                    // An absolute spacing is written at once; otherwise the relative factor is
                    // kept for the first text chunk of the line.
                    this.lineSpacingTwips = lineBreak.getLineSpacingAbsolute();
                    if (this.lineSpacingTwips == Integer.MIN_VALUE) {
                        relativeLineSpacingToSet = lineBreak.getLineSpacingRelative();
                    } else {
                        writeAbsLineSpacing(ms, this.lineSpacingTwips, false, DEFAULT_RELATIVE_LINE_SPACING);
                        relativeLineSpacingToSet = RendererRTF.DEFAULT_RELATIVE_LINE_SPACING;
                    }
                }

                bulletChunkBefore = false;
                listJustFinished = false;
                startTextElement = false;
                break;

            case 3: // bullet
                // Bullets are written only inside a list; addListText puts the bullet text into
                // the current stream.
                if (this.currentListLevel > 0) {
                    if (ignoreInvalidLevel) {
                        return;
                    }
                    bulletChunkBefore = true;
                    BulletChunk bChunk = (BulletChunk) chunk;
                    rtfFormat.setBulletPosition(x, currentListLevel);
                    rtfFormat.addListText(bChunk, currentListLevel, getCurrentMemoryStream());
                }
                break;
            case 4: // list
                ListChunk listChunk = (ListChunk) chunk;
                if (listChunk.isBeginningTag()) {

                    // write bullet list
                    this.setSuppressCheckRepeat(true);
                    // RTF lists allow levels 1 to 9; deeper nesting is ignored until the matching
                    // end tag, and ignoreInvalidLevel only tracks one level beyond that.
                    if (this.currentListLevel == 9) {
                        ignoreInvalidLevel = true;
                        break;
                    } else {
                        this.currentListLevel++;
                    }
                    // A new top-level list gets a new format and number; any format still open is
                    // first finished into the list table and the override table.
                    if (currentListLevel == 1) {
                        this.listTable = this.initListTable();
                        int numerationCount = this.incrementNumerationCount();
                        if (this.rtfFormat != null) { // outer list
                            this.rtfFormat.finish(listTable);
                            this.rtfFormat.updateOverrideTable(getListOverrideTable());
                        }
                        this.rtfFormat = this.createRTFFormat(numerationCount, this.getCurrentElement().x);
                        repeatAdornment = true;
                    }

                    // Each begin tag, the first included, adds a numbering level of the tag's list
                    // type at the new level.
                    this.rtfFormat.addNumerationLevel(listChunk.getListType(), currentListLevel);

                } else {
                    if (ignoreInvalidLevel) {
                        ignoreInvalidLevel = false;
                        break;
                    }
                    this.currentListLevel--;
                    // When the outermost list ends, the format is finished into the tables and the
                    // next line break sees listJustFinished.
                    if (currentListLevel == 0) {
                        this.rtfFormat.updateOverrideTable(getListOverrideTable());
                        this.rtfFormat.finish(listTable);
                        rtfFormat = null;
                        listJustFinished = true;
                    }
                }

                bulletChunkBefore = false;
                // Clearing the flag does not reset the stored frame position.
                this.setSuppressCheckRepeat(false);
                break;
            case 6: // image
                // A temporary picture holds the image bounds; it is not part of the report.
                Picture p = new Picture(this, null);
                PictureState pictureState = new PictureState(null, p);

                Image image = ((ImageChunk) chunk).getImage();
                int imageWidth = ((ImageChunk) chunk).getWidth();
                int imageHeight = ((ImageChunk) chunk).getHeight();
                int imageOriginalWidth = image.getWidth(ImageUtils.OBSERVER);

                int clipImageLeft = this.clipRectTwips[0];
                int clipImageTop = this.clipRectTwips[1];
                // The clip width and height become pixels by dividing by 15.
                int clipImageWidth = this.clipRectTwips[2] / 15;
                int clipImageHeight = this.clipRectTwips[3] / 15;
                // A clip area larger than the image shrinks to the image and moves to the chunk
                // position.
                if (clipImageWidth > imageWidth) {
                    clipImageWidth = imageWidth;
                    clipImageLeft = x;
                }
                if (clipImageHeight > imageHeight) {
                    clipImageHeight = imageHeight;
                    clipImageTop = y;
                }
                if (clipImageWidth < imageWidth) {
                    // The horizontal crop is split evenly between left and right and scaled back
                    // to original pixels, for example 200 px drawn at 100 with 80 visible crops 20
                    // px on each side.
                    int clipWidth = (int) Math.round((imageWidth - clipImageWidth) / (2 * (1.0 * imageWidth / imageOriginalWidth)));
                    int clipHeight = 0;
                    int clipX = clipWidth;
                    boolean clip = true;
                    // the cropped image must keep at least one pixel
                    if (clipWidth + clipX == imageOriginalWidth) {
                        if (clipX > 0) {
                            clipX--;
                        } else if (clipWidth > 0) {
                            clipWidth--;
                        } else {
                            clip = false;
                        }
                    }
                    int clipY = 0;
                    if (clip) {
                        image = PicturePropertiesUtils.cropImage(image, clipWidth, clipHeight, clipX, clipY);
                    }
                }
                // The picture bounds go back to twips, so a 37-pixel width becomes 555.
                p.x = clipImageLeft;
                p.width = clipImageWidth * 15;
                p.y = clipImageTop;
                p.height = clipImageHeight * 15;
                this.cropRectTwips[0] = 0;
                this.cropRectTwips[1] = 0;
                this.cropRectTwips[2] = 0;
                this.cropRectTwips[3] = 0;
                // Written as a framed WMF picture through the path that does not use the current
                // stream.
                writePictureAsMetafile(image, pictureState, false, false);
                this.bulletChunkBefore = false;
                this.listJustFinished = false;
                break;

            default:
                break;

        }
    }

    /**
     * For example 30 is raised to 40 and written as \sl-40\slmult0, and 300 as \sl-300\slmult0.
     */
    void writeAbsLineSpacing(MemoryStream ms, int lsAbs, boolean coverOfFont, double lsRel) {
        ms.write(LINE_SPACE);
        // The absolute line spacing has a minimum of 40 twips; the negative value with \slmult0
        // makes it exact instead of "at least".
        if (lsAbs < 40) {
            lsAbs = 40;
        }
        ms.writeIntAsString(-lsAbs);
        ms.write(LINE_SPACE_MULT0);
    }

    private void drawText(TextChunk chunk, int textColorID, int fontIndex, boolean bold, boolean italic, int fontSize, int textAngel, boolean underlined, boolean strikethrough) {
        int lastFontIndex = -1;
        int lastFontSize = -1;

        MemoryStream ms = this.getCurrentMemoryStream();

        int msLengthStart = ms.size();
        // lastFontSize and lastFontIndex are locals reset on each call, so the size and font are
        // always written; only style and color are tracked across chunks.
        if (lastFontSize == -1 || lastFontSize != fontSize) {
            ms.write(SLTS);
            // \fs takes half points, so a 10-point font is written as \fs20.
            ms.writeIntAsString(2 * fontSize);
            lastFontSize = fontSize;
        }

        if (italic && !lastItalic) {
            ms.write(SLI);
        } else if (!italic && lastItalic) {
            ms.write(SLI0);
        }
        lastItalic = italic;

        if (bold && !lastBold) {
            ms.write(SLB);
        } else if (!bold && lastBold) {
            ms.write(SLB0);
        }
        lastBold = bold;

        if (underlined) {
            if (!this.lastUnderlined) {
                ms.write(SLU);
            }
        } else if (!underlined && lastUnderlined) {
            ms.write(SLU0);
        }
        lastUnderlined = underlined;

        if (strikethrough == true && lastStrikethrough == false) {
            ms.write(STRIKE);
        } else if (strikethrough == false && lastStrikethrough == true) {
            ms.write(STRIKE0);
        }
        lastStrikethrough = strikethrough;

        // COLOR_NOT_DEFINED forces \cf to be written; set0Context and hyperlinks reset lastColorID
        // for this reason.
        if (lastColorID == COLOR_NOT_DEFINED || lastColorID != textColorID) {
            ms.write(FORECOL);
            ms.writeIntAsString(textColorID);

            lastColorID = textColorID;
        }

        // The font keyword carries the font-table ID.
        if (fontIndex != lastFontIndex) {
            ms.write(SLF);
            lastFontIndex = fontIndex;
            ms.writeIntAsString(fontIndex);
        }

        // A space ends the control words only if some were written, so it is never added to the
        // text itself.
        if (msLengthStart != ms.size()) // separate control words from the text
        {
            ms.write(32/* ' ' */);
        }

        boolean lastCharSpez = false;
        String text = chunk.getText();
        // After a soft wrap, the wrap difference text goes in before the chunk text, and only
        // once.
        if (this.wordWrapLineBreak) {
            if (!this.wordWrapDiff.isEmpty()) {
                ms.write(getBytes(wordWrapDiff));
            }
            this.wordWrapLineBreak = false;
        }

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= 127) { // content is ASCII
                if (lastCharSpez) {
                    ms.write(32/* ' ' */);
                    lastCharSpez = false;
                }
                addByte(ms, (byte) c);
            } else if (this.languageIndexGlobal != 0 || c > 255) // unicode for Cp1251, Cp1253, Cp1254, Cp1255, Cp1256, Cp1257, Cp932
            {
                ms.write(UNICODE);
                ms.writeIntAsString((short) c);
                lastCharSpez = true;
            } else // not ASCII char -> write e.g. \'c4 for Cp1252
            {
                if (lastCharSpez) {
                    ms.write(32/* ' ' */);
                    lastCharSpez = false;
                }
                // With encoding index 0, characters 128 to 255 become \' and two hex digits.
                addNotAsciiByte(ms, c);
            }
        }

        // All styles are switched off after every chunk, so the next chunk starts again from plain
        // text with only the color still tracked.
        if (lastUnderlined) {
            lastUnderlined = false;
            ms.write(SLU0);
        }
        if (lastStrikethrough) {
            lastStrikethrough = false;
            ms.write(STRIKE0);
        }
        if (lastBold) {
            lastBold = false;
            ms.write(SLB0);
        }
        if (lastItalic) {
            lastItalic = false;
            ms.write(SLI0);
        }
    }

    /**
     * Writes the frame keywords of an element into the current stream, creating and listing one if
     * needed: position, size, background shading and border keywords in rotation order. It returns
     * the element bottom including the border distances.
     */
    @Override
    protected int writeBackBox(int x, int y, int width, int height, BorderProperties elem, MemoryStream myMS) {
        bordersWritten = false;
        int type = ((Element) elem).getType();
        boolean isFrame = type == 49;
        // A new stream is listed in the text context so the frame reaches the page.
        if (this.getCurrentMemoryStream() == null) {
            this.setCurrentMemoryStream(new MemoryStream());
            this.addObject(TX, this.getCurrentMemoryStream());
        }
        MemoryStream ms = this.getCurrentMemoryStream();
        boolean canGrow = true;
        boolean bottomBorders = BorderPropertiesUtils.evalBdrStyleBottom(elem) != 0;
        this.elementHasBottomBorder = bottomBorders;
        // Absolute position including margins, y offset and subreport offset.
        int xc = x + this.getXOffset() + renderer_x + getSubX();
        int yc = y + this.getYOffset() + renderer_y + getSubY();
        int lineWidth = BorderPropertiesUtils.getLineWidth(elem);
        int finalX = xc;
        int finalY = yc;
        int finalWidth = width;
        int backgroundColor = BorderPropertiesUtils.evalBackColor(elem);
        int foregroundColor = BorderPropertiesUtils.evalForeColor(elem);
        int backgroundColorRGB = getRGBColor(backgroundColor);
        int foregroundColorRGB = getRGBColor(foregroundColor);

        int rotation = 0;
        if (elem instanceof TextProperties) {
            rotation = TextPropertiesUtils.evalTextRotation((TextProperties) elem);
        }

        // a border needs a defined foreground color and at least one border side
        boolean border = foregroundColorRGB != COLOR_NOT_DEFINED && (BorderPropertiesUtils.evalBdrStyleLeft(elem) != 0
                || BorderPropertiesUtils.evalBdrStyleRight(elem) != 0
                || BorderPropertiesUtils.evalBdrStyleTop(elem) != 0 || bottomBorders);

        boolean shadow = foregroundColorRGB != COLOR_NOT_DEFINED && BorderPropertiesUtils.evalDropShadow(elem);
        boolean canGrowPicture = (type != 46) && canGrow; // not a picture
        boolean canGrowFieldText = type == 36 || type == 35; // field or text

        // With no border, shadow or background only a positioned frame is written; frames (type
        // 49) and unrotated HTML fields get no frame here.
        if (!border && !shadow && backgroundColorRGB == COLOR_NOT_DEFINED) {
            if (!isFrame && (!richHtmlField || rotation != 0)) {
                defineRelativeTextPos(ms);
                this.setPositionsFrame(ms, xc, yc, ((Element) elem).getWidth(), height, canGrowPicture, canGrowFieldText);
                RendererRTF.setRotation(ms, rotation);
            }
        } else {

            // Background shading is the color-table ID after \cbpat.
            if (backgroundColorRGB != COLOR_NOT_DEFINED) {
                ms.write(RendererRTF.CBPAT);
                ms.writeIntAsString(getColorID(backgroundColorRGB));
            }

            boolean rShado = BorderPropertiesUtils.evalDropShadow(elem);

            if (foregroundColorRGB == COLOR_NOT_DEFINED) {
                if (backgroundColorRGB == COLOR_NOT_DEFINED) {
                    return y + height;
                }
            } else {
                int linesColorId = getColorID(foregroundColorRGB);

                int[] bdrStyles = new int[4];
                bdrStyles[0] = BorderPropertiesUtils.evalBdrStyleTop(elem);
                bdrStyles[1] = BorderPropertiesUtils.evalBdrStyleRight(elem);
                bdrStyles[2] = BorderPropertiesUtils.evalBdrStyleBottom(elem);
                bdrStyles[3] = BorderPropertiesUtils.evalBdrStyleLeft(elem);

                int side = 0; // top
                switch (rotation) {
                    case 90:
                        side = 3; // left
                        break;
                    case 270:
                        side = 1; // right
                        break;
                }

                for (int i = 0; i < 4; i++) {
                    if (side > 3) {
                        side = 0;
                    }

                    int bdrStyle_ = bdrStyles[side];
                    // The distance per written side is kept in boundWidth for the frame size
                    // below.
                    boundWidth[i] = widthOfBound(bdrStyle_, lineWidth);

                    if (bdrStyle_ != 0) {
                        ms.write(BRDRARR[i]);
                        RendererRTF.setBrdr(ms, bdrStyle_, linesColorId, lineWidth);
                        bordersWritten = true;
                        if (rShado == true && (i == 1 || i == 2)) {
                            ms.write(RendererRTF.BRDRSH);
                        }
                    }
                    side++;
                }
            }
            // Rotation and frame anchors follow the border keywords.
            RendererRTF.setRotation(ms, rotation);

            defineRelativeTextPos(ms);
            // A zero width or height keeps the raw position and size.
            if (!(width == 0 || height == 0)) {
                // The frame is moved up by the top border distance and its height grows by the top
                // and bottom distances so that the borders lie outside the content.
                finalY -= boundWidth[0];
                height += boundWidth[0] + boundWidth[2];
                // Frames move right by half the line width and lose the same from their width; a
                // shadow adds one line width to the height.
                if (isFrame) {
                    finalX += lineWidth / 2; // for frame  left/top line
                    finalWidth -= correctionForRahmen + lineWidth / 2; // for frame  width=0
                    if (rShado) {
                        height += lineWidth;
                    }
                }

                // If x and width both end in 8 to 11 twips past a multiple of 15, the width gets 8
                // more twips, for example x 3009 and width 1509 give width 1517.
                int spitzX = finalX % 15;
                int spitzY = finalWidth % 15;
                if (spitzX > 7 && spitzY > 7 && spitzX + spitzY < 23) {
                    finalWidth += 8;
                }

            }

            // canGrowPicture is passed as minus, so elements other than pictures get a negative,
            // exact height, and the text flag is set only for fields and texts.
            this.setPositionsFrame(ms, finalX, finalY, finalWidth, height, canGrowPicture, canGrowFieldText);
            // A frame element ends its own paragraph.
            if (isFrame) {
                ms.write(SLPAR);
            }
            // For types 68 and 42 borderSet makes the next metafile leave out \pard so the frame
            // attributes written here still apply.
            if (type == 68 || type == 42) {
                this.borderSet = true;
            }

        }
        return y + height;

    }

    @Override
    protected Object handleTotalPageException(Element elem, TotalPageException tpe) {
        if (this.firstTPE == null) {
            this.firstTPE = tpe;
        }
        this.set0Context();
        return null;
    }

    /**
     * simple write of the intern content in one class.
     */
    void addText(MemoryStream rtf, AbstractFontElement fcd, String texz, boolean hip) {
        // With hip set, each style that is on is written as a plain keyword and the color always,
        // without reading or changing the tracked state; without it, only changes from the tracked
        // state are written.
        int length = texz.length();

        // The font color goes through getRGBColor and then the color table.
        int foreColor = getColorID(getRGBColor(fcd.getFontColor(this)));
        int F_W_S = fcd.getFontJavaStyle(this);
        boolean bold = (F_W_S & 1) != 0;
        boolean italic = (F_W_S & 2) != 0;
        boolean underlined = fcd.getFontUnderline(this);
        boolean strikethrough = fcd.getFontStrikeout(this);

        int fontSize = FontPropertiesUtils.evalFontSize(fcd);

        // the font size is always written
        rtf.write(SLTS);
        rtf.writeIntAsString(2 * fontSize);

        if (hip) {
            if (italic) {
                rtf.write(RendererRTF.SLI);
            }
        } else {
            if (italic && !lastItalic) {
                rtf.write(RendererRTF.SLI);
            } else if (!italic && lastItalic) {
                rtf.write(RendererRTF.SLI0);
            }
            lastItalic = italic;
        }

        if (hip) {
            if (bold) {
                rtf.write(RendererRTF.SLB);
            }
        } else {
            if (bold && !lastBold) {
                rtf.write(RendererRTF.SLB);
            } else if (!bold && lastBold) {
                rtf.write(RendererRTF.SLB0);
            }
            lastBold = bold;
        }

        if (hip) {
            if (underlined) {
                rtf.write(RendererRTF.SLU);
            }
        } else {
            if (underlined && !lastUnderlined) {
                rtf.write(RendererRTF.SLU);
            } else if (!underlined && lastUnderlined) {
                rtf.write(RendererRTF.SLU0);
            }
            lastUnderlined = underlined;
        }

        if (hip) {
            if (strikethrough) {
                rtf.write(RendererRTF.STRIKE);
            }
        } else {
            if (strikethrough && !lastStrikethrough) {
                rtf.write(RendererRTF.STRIKE);
            } else if (!strikethrough && lastStrikethrough) {
                rtf.write(RendererRTF.STRIKE0);
            }
            lastStrikethrough = strikethrough;
        }

        if (lastColorID == COLOR_NOT_DEFINED || lastColorID != foreColor || hip) {
            rtf.write(RendererRTF.FORECOL);
            rtf.writeIntAsString(foreColor); // as number of color, \cf 1 -> 1 Color
            if (!hip) {
                lastColorID = foreColor;
            }
        }

        // font index in the font table
        int FZL = getFontID(fcd);

        // The font ID comes from the element with the language suffix on its name; the space then
        // ends the control words.
        rtf.write(SLF);
        rtf.writeIntAsString(FZL);
        rtf.write(32/* ' ' */);

        boolean lastCharSpez = false;
        for (int i = 0; i < length; i++) {
            char c = texz.charAt(i);
            if (c <= 127) { // content is ASCII
                if (lastCharSpez) {
                    rtf.write(32/* ' ' */);
                    lastCharSpez = false;
                }
                addByte(rtf, (byte) c);
            } else if (this.languageIndexGlobal != 0 || c > 255) // unicode for Cp1251, Cp1253, Cp1254, Cp1255, Cp1256, Cp1257, Cp932
            {
                rtf.write(UNICODE);
                rtf.writeIntAsString((short) c);
                lastCharSpez = true;
            } else // not ASCII char -> write e.g. \'c4 for Cp1252
            {
                if (lastCharSpez) {
                    rtf.write(32/* ' ' */);
                    lastCharSpez = false;
                }
                // Only characters from 128 to 255 reach this branch, so the hex string always has
                // exactly two digits.
                String hexVal = Integer.toHexString(c);
                rtf.write(92/* '\\' */);
                rtf.write('\'');
                rtf.writeASCII(hexVal);
            }
        }
    }

    private void saveSubSavePoint() {
        // Created once and overwritten at each subreport start, so only the latest start can be
        // restored.
        if (this.subSavePoint == null) {
            this.subSavePoint = (RendererRtfSavePoint) getSavePointInstance();
        }
        this.updateSavePointImpl(this.subSavePoint);
    }

    private void restoreSubSavePoint() {
        // Without a save point only a warning is logged.
        if (this.subSavePoint != null) {
            this.restoreSavePointImpl(this.subSavePoint);
        } else {
            BaseUtils.warning("rtf export: save point not found");
        }
    }

    int incrementNumerationCount() {
        // Sub-renderers ask the main renderer, so list numbers stay unique in the document; the
        // first number is 1.
        if (!isMain()) {
            return ((RendererRTF) getParent()).incrementNumerationCount();
        }
        return ++numerationCount;
    }

    MemoryStream initListTable() {
        // Returns the shared list table, creating it on the main renderer first; a sub-renderer
        // creates it on its parent if missing.
        if (this.listTable != null) {
            return this.listTable;
        }
        if (!isMain()) {
            if (((RendererRTF) getParent()).listTable == null) {
                ((RendererRTF) getParent()).listTable = new MemoryStream();
                ((RendererRTF) getParent()).listTable.write(getBytes("{\\*\\listtable"));
            }
            this.listTable = ((RendererRTF) getParent()).listTable;
        } else {
            this.listTable = new MemoryStream();
            this.listTable.write(getBytes("{\\*\\listtable"));
        }
        return this.listTable;
    }

    MemoryStream getListOverrideTable() {
        // Same sharing as initListTable, for the override table.
        if (listOverrideTable != null) {
            return listOverrideTable;
        }
        if (!isMain()) {
            if (((RendererRTF) getParent()).listOverrideTable == null) {
                ((RendererRTF) getParent()).listOverrideTable = new MemoryStream();
                ((RendererRTF) getParent()).listOverrideTable.write(getBytes("{\\*\\listoverridetable"));
            }
            listOverrideTable = ((RendererRTF) getParent()).listOverrideTable;
        } else {
            listOverrideTable = new MemoryStream();
            listOverrideTable.write(getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideTable;
    }

    private int writePictureAsMetafile(Image image, PictureState pictureState, boolean writeEMF, boolean writeSLPAR) {
        // Logs a null image and returns 0; otherwise uses the framed path with no given stream.
        if (image == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return 0;
        }
        return writePictureAsMetafileExt(image, pictureState, writeEMF, writeSLPAR, null);
    }

    /**
     * Writes an image as a WMF or EMF picture. With writeSLPAR it is cropped, clipped, placed in
     * the frame from writeBackBox and cached by hash code; otherwise it gets its own frame with
     * box border and shadow and is cached in images. A given ms holds the whole picture; without
     * one the parts go to the text context.
     */
    int writePictureAsMetafileExt(Image image, PictureState pictureState, boolean writeEMF, boolean writeSLPAR, MemoryStream ms) {
        AbstractPictureElement picture = pictureState.getModel();
        if (image == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return picture.align + picture.getHeight();
        }
        boolean isGiven = true;

        // isGiven tells whether the caller owns ms and places it.
        if (ms == null) {
            ms = new MemoryStream();
            isGiven = false;
        }

        // Position (in twips)
        int x = picture.x + this.getXOffset() + renderer_x + getSubX();
        int y = picture.y + this.getYOffset() + renderer_y + getSubY();

        Rectangle bounds = new Rectangle(picture.x, picture.y, picture.getWidth(), picture.getHeight());

        if (writeSLPAR) {
            // writeBackBox writes into the current stream, so ms is made current.
            setCurrentMemoryStream(ms);
            image = PicturePropertiesUtils.cropImage(image, picture);
            Rectangle clipBounds = PicturePropertiesUtils.prepareImage(pictureState, image, bounds);
            clipBounds.setBounds(Math.max(clipBounds.x, bounds.x),
                    Math.max(clipBounds.y, bounds.y),
                    Math.min(clipBounds.width, bounds.width),
                    Math.min(clipBounds.height, bounds.height));
            image = clipPageOverhang(image, bounds, clipBounds);
            if (bordersWritten) {
                ms.write(getBytes("\\pard"));
                bordersWritten = false;
            }
            this.writeBackBox(bounds.x, bounds.y, bounds.width, bounds.height, picture, ms);
            if (image != null && bounds.width >= 15 && bounds.height >= 15) {
                // Unlike writePictureImpl, pictures that can grow are clipped too.
                boolean needClip = picture.getScalingOption() != 0 && picture.getScalingOption() != 6;
                if (needClip) {
                    image = PicturePropertiesUtils.cropImageToViewPort(
                            image,
                            (int) Math.round(bounds.width / pictureState.getWidthRenderingFactor() / 15.0),
                            (int) Math.round(bounds.height / pictureState.getHeightRenderingFactor() / 15.0),
                            GeneralPropertiesUtils.evalHorAlign(picture),
                            PicturePropertiesUtils.evalVerticalAlign(picture));
                }
                byte[] imageBytes = null;
                // The cache uses the image hash code, so different images with the same hash would
                // share bytes.
                int imageHash = image.hashCode();
                if (cachePicture) {
                    imageBytes = (byte[]) imageToImageBytesMap.get(imageHash);
                }

                if (imageBytes == null) {
                    // The encoding uses the clip size, so the metafile matches the visible area.
                    imageBytes = RendererRTF.encodePicture(image, writeEMF, clipBounds.width, clipBounds.height, this.getIsProcessingChart());
                    if (imageBytes == null) {
                        BaseUtils.error("image can not be proceeded");
                        return bounds.y + bounds.height;
                    }
                    if (cachePicture) {
                        imageToImageBytesMap.put(imageHash, imageBytes);
                    }
                }

                if (!isGiven) {
                    defineRelativeTextPos(ms);
                    setPositionsFrame(ms, x, y, bounds.width, bounds.height, false, true);
                }
                if (picture != null) {
                    switch (GeneralPropertiesUtils.evalHorAlign(picture)) {

                        case 2: // center
                            ms.write(RendererRTF.QC);
                            break;

                        case 3: // right
                            ms.write(RendererRTF.QR);
                            break;
                    }
                }

                ms.write(RendererRTF.PICTURE);
                // Sizes use the 127/72 factor, so 1440 twips become 2540.
                ms.writeIntAsString(clipBounds.width * 127 / 72);
                ms.write(RendererRTF.PICH);
                ms.writeIntAsString(clipBounds.height * 127 / 72);

                // Crop keywords are written only while a text element is written, and only for
                // positive values.
                if (clipImage) {
                    if (cropRectTwips[0] > 0) {
                        ms.write(getBytes("\\piccropl"));
                        ms.writeIntAsString(cropRectTwips[0]);
                    }

                    if (cropRectTwips[2] > 0) {
                        ms.write(getBytes("\\piccropr"));
                        ms.writeIntAsString(cropRectTwips[2]);
                    }

                    if (cropRectTwips[1] > 0) {
                        ms.write(getBytes("\\piccropt"));
                        ms.writeIntAsString(cropRectTwips[1]);
                    }

                    if (cropRectTwips[3] > 0) {
                        ms.write(getBytes("\\piccropb"));
                        ms.writeIntAsString(cropRectTwips[3]);
                    }
                }

                if (writeEMF) {
                    ms.write(RendererRTF.EMF);
                } else {
                    ms.write(RendererRTF.WMF);
                }

                // If the caller gave a stream, the picture is closed inside it; otherwise it goes
                // to the text context with \par\pard.
                if (isGiven) {
                    ms.write(imageBytes);
                    ms.write(RIGHTBRACE);
                } else {
                    addObject(TX, ms);
                    addObject(TX, imageBytes);
                    addObject(TX, ENDBYTES2);
                }
            } else if (!isGiven) {
                this.writeBackBox(bounds.x, bounds.y, bounds.width, bounds.height, picture, ms);
                // Too small or missing images still get a paragraph with a small font so the frame
                // is kept.
                ms.write(SLTS);
                ms.writeIntAsString(8);
                ms.write(SLPAR);
                addObject(TX, ms);
            }
            return bounds.y + bounds.height;
        }

        // write the metafile with its own frame
        byte[] imageBytes = null;
        // Second path: the picture gets its own frame, and images is keyed by the Image object.
        if (cachePicture) {
            imageBytes = (byte[]) images.get(image);
        }

        if (imageBytes == null) {
            imageBytes = encodePicture(image, writeEMF, bounds.width, bounds.height, this.getIsProcessingChart());
            if (imageBytes == null) {
                BaseUtils.error("image can not be proceeded");
                return picture.y + picture.getHeight();
            }
        }

        // Size (in twips)
        int picw = picture.getWidth() * 127 / 72;
        int pich = picture.getHeight() * 127 / 72;

        // The bytes are stored again even when they came from the cache.
        if (cachePicture) {
            images.put(image, imageBytes);
        }

        int lineSize = 0;
        int frameColor = getRGBColor(BorderPropertiesUtils.evalForeColor(picture));
        boolean shadow = BorderPropertiesUtils.evalDropShadow(picture);
        if (shadow && frameColor == COLOR_NOT_DEFINED) {
            frameColor = 0;
        }
        if (frameColor != COLOR_NOT_DEFINED && (BorderPropertiesUtils.evalBdrStyleTop(picture) != 0
                || BorderPropertiesUtils.evalBdrStyleRight(picture) != 0
                || BorderPropertiesUtils.evalBdrStyleBottom(picture) != 0
                || BorderPropertiesUtils.evalBdrStyleLeft(picture) != 0 || shadow)) {
            lineSize = BorderPropertiesUtils.getLineWidth(picture);
            if (lineSize != 15) {
                if (lineSize > 150) {
                    lineSize = 150;
                }
                if (lineSize > 75) {
                    lineSize = lineSize / 2;
                } else if (lineSize <= 0) {
                    lineSize = 15;
                }
            }
        }

        ms.write(SLPARD);
        int abs_x_frame = x;
        // Two line widths are added to the frame width for the border, three with a shadow.
        int frameWidth = shadow ? picture.getWidth() + 3 * lineSize : picture.getWidth() + 2 * lineSize;

        defineRelativeTextPos(ms);
        setPositionsFrame(ms, abs_x_frame, y, frameWidth, picture.getHeight(), false, true);

        ms.write(RendererRTF.PICTURE);
        ms.writeIntAsString(picw);
        ms.write(RendererRTF.PICH);
        ms.writeIntAsString(pich);
        if (clipImage) {
            if (cropRectTwips[0] > 0) {
                ms.write(getBytes("\\piccropl"));
                ms.writeIntAsString(cropRectTwips[0]);
            }

            if (cropRectTwips[2] > 0) {
                ms.write(getBytes("\\piccropr"));
                ms.writeIntAsString(cropRectTwips[2]);
            }

            if (cropRectTwips[1] > 0) {
                ms.write(getBytes("\\piccropt"));
                ms.writeIntAsString(cropRectTwips[1]);
            }

            if (cropRectTwips[3] > 0) {
                ms.write(getBytes("\\piccropb"));
                ms.writeIntAsString(cropRectTwips[3]);
            }
        }

        if (lineSize != 0) {
            int frameColorId = getColorID(frameColor);
            ms.write(RendererRTF.BOXBORDER);
            ms.writeIntAsString(lineSize);
            ms.write(RendererRTF.BRDRCF);
            ms.writeIntAsString(frameColorId);
        }

        if (shadow) // nice shadow
        {
            ms.write(RendererRTF.BRDRSH);
        }

        if (writeEMF) {
            ms.write(RendererRTF.EMF); // Enhanced metafiles for Windows
        } else {
            ms.write(RendererRTF.WMF); // Windows metafile
        }

        addObject(TX, ms);
        addObject(TX, imageBytes);
        addObject(TX, ENDBYTES1);

        return picture.y + picture.getHeight();
    }

    /**
     * Encodes an image as an EMF or WMF metafile and returns its hex form, or null on any error.
     */
    private static byte[] encodePicture(Image image, boolean writeEMF, int width, int height, boolean isChart) {
        if (image == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
            return null;
        }
        byte[] metaFileContent = null;

        if (writeEMF) {
            try {
                int clipWidth = -1;
                int clipHeight = -1;
                MFEncoder mfEncoder = new EMFEncoder(width, height, isChart);

                boolean exactColor = false;
                boolean exportToPrinter = false;

                int src_x = 0, src_y = 0;
                int x1, y1, x2, y2;

                x1 = 0;
                y1 = 0;

                // The target rectangle is in pixels; -1 as source size uses the full image.
                x2 = x1 + width / 15;
                // 1500 by 750 twips, for example, give a target of 100 by 50 pixels.
                y2 = y1 + height / 15;

                src_x = 0;
                src_y = 0;

                mfEncoder.drawImageEx(image, x1, y1, x2, y2,
                        src_x, src_y, src_x + clipWidth, src_y + clipHeight,
                        null, ImageUtils.OBSERVER, exactColor, exportToPrinter);
                metaFileContent = mfEncoder.encode();

            } catch (Throwable e) {
                BaseUtils.printStackTrace(e);
                return null;
            }
        } else {
            // The WMF path draws the image at its own size, without width and height.
            WMFEncoder encoder = new WMFEncoder();
            try {
                encoder.drawImage(image, 0, 0);
                metaFileContent = encoder.encode();
                encoder.close();
            } catch (Throwable e) {
                BaseUtils.printStackTrace(e);
                return null;
            }
        }

        return RendererRTF.getHexImage(metaFileContent);
    }

    private void setProcessingChart(boolean value) {
        isProcessingChart = value;
    }

    boolean getIsProcessingChart() {
        return isProcessingChart;
    }

    private void setIsPiePlot(boolean value) {
        isPiePlot = value;
    }

    boolean getIsPiePlot() {
        return isPiePlot;
    }

    private void setProcessingJavaBean(boolean value) {
        isProcessingJBean = value;
    }

    boolean getIsProcessingJavaBean() {
        return isProcessingJBean;
    }

    /**
     * Writes encoded chart bytes in a frame at the element position with box border and shadow,
     * like writeMetafile, and also writes the goal size so the metafile is scaled to the element.
     */
    private void writeChartAsMetafile(Object picture, Element bounds, boolean cache) {
        if (picture == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }

        // Size in twips
        int TwipWidth = bounds.getWidth();
        int TwipHeight = bounds.getHeight();
        int picw = TwipWidth * 127 / 72;
        int pich = TwipHeight * 127 / 72;

        // Position in twips
        int x = bounds.x + this.getXOffset() + renderer_x + this.getSubX();
        int y = bounds.y + this.getYOffset() + renderer_y + this.getSubY();

        byte[] imageBytes = null;

        if (cache) {
            imageBytes = (byte[]) images.get(picture);
        }

        if (imageBytes == null) {
            byte[] imageBytes_aux = null;
            if (picture instanceof Image) {
                imageBytes_aux = RendererRTF.getRawImageBytes((Image) picture, encoderTypePicture);
                if (imageBytes_aux == null) {
                    return;
                }
            } else if (picture instanceof byte[]) {
                imageBytes_aux = (byte[]) picture;
            } else {
                BaseUtils.error("error image type " + picture.getClass());
                return;
            }

            imageBytes = getHexImage(imageBytes_aux);
            if (cache) {
                images.put(picture, imageBytes);
            }
        }

        MemoryStream imgms = new MemoryStream();

        // write border coordinates
        int lineSize = 0;
        int frameColor = getRGBColor(BorderPropertiesUtils.evalForeColor((BorderProperties) bounds));
        boolean shadow = BorderPropertiesUtils.evalDropShadow((BorderProperties) bounds);
        if (shadow && frameColor == COLOR_NOT_DEFINED) {
            frameColor = 0;
        }
        if (frameColor != COLOR_NOT_DEFINED && (BorderPropertiesUtils.evalBdrStyleTop((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleRight((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleBottom((BorderProperties) bounds) != 0
                || BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties) bounds) != 0 || shadow)) {
            lineSize = BorderPropertiesUtils.getLineWidth((BorderProperties) bounds);
            if (lineSize != 15) {
                if (lineSize > 150) {
                    lineSize = 150;
                }
                if (lineSize > 75) {
                    lineSize = lineSize / 2;
                } else if (lineSize <= 0) {
                    lineSize = 15;
                }
            }
        }

        imgms.write(SLPARD);
        int abs_x_frame = x;
        int frameWidth = shadow ? bounds.getWidth() + 3 * lineSize : bounds.getWidth() + 2 * lineSize;

        defineRelativeTextPos(imgms);
        setPositionsFrame(imgms, abs_x_frame, y, frameWidth, bounds.getHeight(), false, true);

        // picture size and goal size
        writeImageSize(bounds, imgms, picw, pich);

        if (lineSize != 0) {
            int frameColorId = getColorID(frameColor);
            imgms.write(RendererRTF.BOXBORDER);
            imgms.writeIntAsString(lineSize);
            imgms.write(RendererRTF.BRDRCF);
            imgms.writeIntAsString(frameColorId);
        }

        if (shadow) // nice shadow
        {
            imgms.write(RendererRTF.BRDRSH);
        }

        imgms.write(RendererRTF.EMF); // Enhanced metafiles for Windows

        addObject(TX, imgms);
        addObject(TX, imageBytes);

        // write ending
        addObject(TX, RendererRTF.ENDBYTES1);
    }

    /**
     * Writes \picw and \pich in the scaled units, then \picwgoal and \pichgoal as the element size
     * in twips.
     */
    private void writeImageSize(Element bounds, MemoryStream imgms, int picw, int pich) {
        imgms.write(RendererRTF.PICTURE);
        imgms.writeIntAsString(picw);
        imgms.write(RendererRTF.PICH);
        imgms.writeIntAsString(pich);

        imgms.write(getBytes("\\picwgoal"));
        imgms.writeIntAsString(bounds.getWidth());
        imgms.write(getBytes("\\pichgoal"));
        imgms.writeIntAsString(bounds.getHeight());
    }

    /**
     * Restores the list format and list level stored at the element.
     *
     * @param element the element
     * @param ms the stream
     */
    private void restoreBulletListStatus(Element element, MemoryStream ms) {
        // List state is kept in the main renderer, so subreports pass these calls on.
        if (!isMain()) {
            ((RendererRTF) getParent()).restoreBulletListStatus(element, ms);
            return;
        }
        IntStack stack = element.listStack;
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The top of listStack is the lsId, and that format sits at lsId - 1 in listStorage; the
        // top of bulletValueStack is the level.
        int j = stack.peek();
        // restore rtfBullet
        rtfFormat = getRTFListFormat(j - 1);
        // restore bulletvalue
        this.currentListLevel = (element.bulletValueStack.peek());

    }

    /**
     * Stores the current list format and list level at the element.
     *
     * @param element the element
     */
    private void storeBulletListStatus(Element element) {
        // store new bulletStatus
        if (rtfFormat != null) {
            if (!isMain()) {
                ((RendererRTF) getParent()).storeBulletListStatus(element);
                return;
            }
            IntStack stack = element.getListStack();
            if (stack.isEmpty()) {
                // popPush replaces the top entry instead of adding one.
                stack.push(rtfFormat.lsId);
            } else {
                stack.popPush(rtfFormat.lsId);
            }

            IntStack stackValue = element.getBulletValueStack();
            if (stackValue.isEmpty()) {
                stackValue.push(currentListLevel);
            } else {
                stackValue.popPush(currentListLevel);
            }
        } else {
            // Outside a list the stored state is cleared.
            resetBulletListStatus(element);
        }
    }

    /**
     * Clears the list status stored at the element.
     *
     * @param element the element
     */
    private void resetBulletListStatus(Element element) {
        if (element.listStack != null) {
            element.listStack.clear();
        }
        if (element.bulletValueStack != null) {
            element.bulletValueStack.clear();
        }
    }

    private void saveRTFFormat(RTFFormat rtfFormatTmp) {
        if (!isMain()) {
            ((RendererRTF) getParent()).saveRTFFormat(rtfFormatTmp);
            return;
        }
        // Appended, so the position equals the number of formats before it.
        listStorage.addElement(rtfFormatTmp);

    }

    private RTFFormat getRTFListFormat(int index) {
        RTFFormat format_ = null;
        if (!isMain()) {
            ((RendererRTF) getParent()).getRTFListFormat(index);
        } else {
            format_ = (RTFFormat) listStorage.elementAt(index);
        }
        return format_;
    }

    private RTFFormat createRTFFormat(int number, int listLeft) {
        if (!isMain()) {
            return ((RendererRTF) getParent()).createRTFFormat(number, listLeft);
        }
        RTFFormat rtfFormatTmp = new RTFFormat(number, listLeft, this);
        this.saveRTFFormat(rtfFormatTmp);
        // The list ID must equal the storage size, since list formats are found by lsId - 1.
        if (rtfFormatTmp.lsId != listStorage.size()) {
            throw new RuntimeException("rtfformat.lsId!=listStorage.size():" + rtfFormatTmp.lsId + "<>" + listStorage.size());
        }
        return rtfFormatTmp;
    }

    @Override
    protected GraphicsRTF getGraphics() {
        return new GraphicsRTF(this);
    }

    EMFEncoder getEncoder() {
        if (emfCCEncoder == null) {
            // Without a set size the encoder uses 8000 by 8000 twips.
            int useWidth = encoder_width != 0 ? encoder_width : 8000;
            int useHeight = encoder_height != 0 ? encoder_height : 8000;
            emfCCEncoder = new EMFEncoder(useWidth,
                    useHeight,
                    this.getIsProcessingChart());
        }
        return emfCCEncoder;
    }

    void setEncoderSize(int width, int height) {
        // Used by getEncoder when it has to create an encoder.
        encoder_width = width;
        encoder_height = height;
    }

    void freeEncoder() {
        // The graphics list is cleared without disposing its entries.
        emfCCEncoder = null;
        if (graphicsList != null) {
            graphicsList.clear();
        }
    }

    void saveGraphics(GraphicsRTF graphics) {
        // Registered graphics are disposed by disposeAllGraphics or disposeGraphics.
        if (graphicsList == null) {
            graphicsList = new ObjectList();
        }
        graphicsList.addElement(graphics);
    }

    void disposeAllGraphics() {
        if (graphicsList != null) {
            // Works on an array copy, so the loop stays valid if a dispose call removes entries
            // from graphicsList.
            Object[] objArr = graphicsList.toArray();
            for (int i = 0; i < objArr.length; i++) {
                GraphicsRTF grfx = (GraphicsRTF) objArr[i];
                if (grfx != null) {
                    grfx.dispose();
                }
            }
        }
    }

    void disposeGraphics(GraphicsRTF graphics) {
        // Graphics not in the list are ignored.
        if (graphicsList == null || graphics == null) {
            return;
        }
        int idx = graphicsList.indexOf(graphics);
        if (idx != -1) {
            graphics.dispose();
            graphicsList.removeElementAt(idx);
            // When the last graphics object is disposed the metafile is finished and written at
            // the position of that graphics object.
            if (graphicsList.size() == 0) {
                closeMetafile(graphics.x_rel_pixels, graphics.y_rel_pixels);
            }
        }
    }

    /**
     * Writes the encoder's metafile with the encoder size in twips and, while a JavaBean is drawn,
     * its border styles, color and shadow, then frees the encoder. writeMetafile turns the line
     * size 0 into 15 when a border side or shadow is set.
     */
    private void closeMetafile(float x, float y) {
        if (emfCCEncoder != null) {
            int width = emfCCEncoder.getWidthTwips();
            int height = emfCCEncoder.getHeightTwips();

            int bdrCol = 0;
            boolean shadow = false;
            int lineSize = 0;
            int topStyle = 0, bottomStyle = 0, leftStyle = 0, rightStyle = 0;

            if (currentJavaBean != null) {
                topStyle = BorderPropertiesUtils.evalBdrStyleTop(currentJavaBean);
                bottomStyle = BorderPropertiesUtils.evalBdrStyleBottom(currentJavaBean);
                leftStyle = BorderPropertiesUtils.evalBdrStyleLeft(currentJavaBean);
                rightStyle = BorderPropertiesUtils.evalBdrStyleRight(currentJavaBean);
                bdrCol = BorderPropertiesUtils.evalForeColor(currentJavaBean);
                shadow = BorderPropertiesUtils.evalDropShadow(currentJavaBean);
            }

            writeMetafile(emfCCEncoder.encode(), (int) x * 15, (int) y * 15, width, height, bdrCol, shadow, lineSize, topStyle, bottomStyle, leftStyle, rightStyle);
            freeEncoder();
        }
    }

    @Override
    public Graphics2D getGraphics2D(Element elem, int yOffset) {
        // The element width and yOffset become the encoder size before the base class creates the
        // graphics.
        setEncoderSize(elem.getWidth(), yOffset);
        return super.getGraphics2D(elem, yOffset);
    }

    /**
     * eval transparency and return correct color
     */
    public int getRGBColor(int backColor) {
        // Alpha 0 counts as no color; partly transparent colors are blended with the section
        // background; opaque colors lose the alpha byte.
        int backalpha = ColorUtils.getAlpha(backColor);

        // fully transparent
        if (backalpha == 0) {
            return COLOR_NOT_DEFINED;
        } // not opaque, but not complete transparent => mix color
        else if (backalpha != 255) {
            return ColorUtils.getOpaqueColor(currentSection.getBackColor(this), backColor);
        } else {
            // Masking keeps the low 24 bits, so 0xFF123456 becomes 0x123456.
            return backColor & 0x00FFFFFF;
        }
    }

    /**
     * Tests if the page ends with \par or \pard, ignoring trailing spaces, braces and some control bytes.
     *
     * @param page = the page (counting at 0)
     * @return result of the test
     */
    private boolean containsParAsLastOperator(int page) {
        // page is zero-based, so stored page page + 1 is read; pages of 15 bytes or less give
        // false.
        byte[] ba = getPage(page + 1);
        byte[] par = "\\par".getBytes();
        byte[] emptypar = "\\par\\pard".getBytes();
        // At most the last 14 bytes are checked; spaces, braces and bytes 16 and 19 are skipped,
        // and the first 'd' or 'r' found must end "\pard" or "\par".
        if (ba.length > 15) {
            int last = ba.length - 1;
            for (int k = 0; k < 14; k++) {
                byte[] ref = null;
                switch (ba[last - k]) {
                    case 32:    // space
                    case 16:
                    case 19:
                    case 125: // }
                        break;
                    case 100: // d as part of pard
                        ref = emptypar;
                        break;
                    case 'r': // r as part of par
                        ref = par;
                        break;
                    default:
                        return false;
                }

                if (ref != null) {
                    // For a page ending in "\par}}" the 'r' is found past the two braces and the
                    // three bytes before it must be "\pa"; for 'd' the eight bytes before it must
                    // match "\par\par" of "\par\pard".
                    int ist = last - k - ref.length + 1;
                    if (ist < 0) {
                        return false;
                    }
                    for (int i = 0; i < ref.length - 1; i++) {
                        if (ba[ist + i] != ref[i]) {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    private boolean isUnicodeFont(String fontName) {
        // Compared in upper case, so the match ignores case.
        fontName = fontName.toUpperCase();
        for (int i = 0; i < UNICODE_FONT_NAMES.length; i++) {
            if (UNICODE_FONT_NAMES[i].equals(fontName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isJpeg(byte[] buffer) {
        // JPEG data starts with FF D8.
        if ((buffer.length > 2) && ((buffer[0] & 0xff) == 0xff && (buffer[1] & 0xff) == 0xd8)) {
            return true;
        }
        return false;
    }

    private boolean isPng(byte[] buffer) {
        // PNG data starts with 0x89 followed by "PNG".
        if ((buffer.length > 3) && ((buffer[0] & 0xff) == 0x89 && buffer[1] == 'P' && buffer[2] == 'N' && buffer[3] == 'G')) {
            return true;
        }
        return false;
    }

    /**
     * Writes a JPEG or PNG picture into ms with \picw and \pich from the pixel size, then lists ms
     * and the end bytes in the text context.
     */
    private void drawImageData(byte[] format, int width, int height, int pictureWidth, int pictureHeight, byte[] imageData, MemoryStream ms) {
        ms.write(RendererRTF.PICTURE);
        ms.writeIntAsString(width);
        ms.write(RendererRTF.PICH);
        ms.writeIntAsString(height);
        // The goal size is written only when both sizes are set, so the image is scaled to the
        // frame.
        if (pictureWidth != 0 && pictureHeight != 0) {
            ms.writeASCII("\\picwgoal");
            ms.writeIntAsString(pictureWidth);
            ms.writeASCII("\\pichgoal");
            ms.writeIntAsString(pictureHeight);
        }
        ms.write(format);
        byte[] encodedImage = getHexImage(imageData);
        ms.write(encodedImage);
        addObject(TX, ms);
        addObject(TX, ENDBYTES1);
        // The stream was handed to the page, so the current stream is cleared for the next
        // element.
        setCurrentMemoryStream(null);
    }

    private void checkAndAddFrameIfNecessary(MemoryStream ms, int x, int y, int width, int height, boolean canGrow) {
        int[] framePositions = getFrameCoordinates();
        // Two frames with exactly the same position and size would be merged by RTF readers, so an
        // empty zero-size frame is put between them.
        if (framePositions[0] == x && framePositions[1] == y && framePositions[2] == width && framePositions[3] == height && x >= 0) {
            // separate two frames at the same position by an empty frame
            ms.write('{');
            ms.write(SLPARD);
            // The separator is written with text false, so this check does not run again for it.
            this.setPositionsFrame(ms, 0, 0, 0, 0, canGrow, false);
            ms.write(SLPAR);
            ms.write('}');
            defineRelativeTextPos(ms);
        } else {
            // Any other frame becomes the new reference.
            saveFrameCoordinates(x, y, width, height);
        }
    }

    private int[] getFrameCoordinates() {
        // The main renderer holds the positions, so frames of subreports are compared with the
        // same record.
        if (this.isMain()) {
            return framePositions;
        }
        return ((RendererRTF) this.getParent()).getFrameCoordinates();
    }

    private void saveFrameCoordinates(int x, int y, int width, int height) {
        if (this.isMain()) {
            framePositions[0] = x;
            framePositions[1] = y;
            framePositions[2] = width;
            framePositions[3] = height;
        } else {
            ((RendererRTF) this.getParent()).saveFrameCoordinates(x, y, width, height);
        }
    }

    /**
     * Suppressing the check also clears the stored position so the first frame after a list is
     * never taken as a repeat.
     */
    private void setSuppressCheckRepeat(boolean suppress) {
        this.suppressCheckRepeat = suppress;
        int[] framePositions = getFrameCoordinates();
        if (suppress) {
            framePositions[0] = -1;
            framePositions[1] = -1;
            framePositions[2] = -1;
            framePositions[3] = -1;
        }
    }

    Image getChartImage(Chart2 chart2) {
        try {
            // Raster image of the chart in pixels, the element size divided by 15; on error the
            // engine message is set and null returned.
            Image img = ImageUtils.newBufferedImage(chart2.getWidth() / 15, chart2.getHeight() / 15);
            Graphics2D grx = (Graphics2D) img.getGraphics();
            chart2.draw(grx);
            return img;
        } catch (Throwable exc) {
            this.getEngine().setErrorMsg(exc.getMessage());
            BaseUtils.printStackTrace(exc);
        }
        return null;
    }

    @Override
    protected boolean isFixedCurrencySupported() {
        return CORRECT_FOR_CURRENCY;
    }

    int getChartX() {
        return this.chart_x;
    }

    int getChartY() {
        return this.chart_y;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return false;
    }

    @Override
    public CrosstabModelIterator createCrosstabModelIterator(CrossTab crossTab, CrosstabModel model, AdornmentProperties props) {
        // Crosstab cells are written by an RTFCrosstabWriter bound to this renderer.
        return new CrosstabModelWriter(crossTab, model, new RTFCrosstabWriter(this));
    }

    @Override
    protected int writeCrossTab(CrossTabState crossTabState, int yPosition) throws ReportException {
        // Grid line widths are kept, background colors are mixed, and border thickness comes from
        // BorderUtils.getBottomBorderHeight.
        return new CrosstabPageWriter().writeCrossTab(
                crossTabState, yPosition, this,
                this, new AdornmentProperties() {
                    @Override
                    public boolean isIgnoreCrosstabGridLineWidth() {
                        return false;
                    }

                    @Override
                    public boolean isMixBackgroundColor() {
                        return true;
                    }

                    @Override
                    public int getBorderThickness(int lineWidth, boolean isNotBorder) {
                        return BorderUtils.getBottomBorderHeight(lineWidth, isNotBorder);
                    }
                });
    }

    void saveTextDecoration(RTFCrosstabWriter.TextDecorationParams params) {
        // Lets the crosstab writer keep the tracked styles around its own output and put them back
        // with restoreTextDecoration.
        params.setValues(lastBold, lastItalic, lastStrikethrough, lastUnderlined);
    }

    void restoreTextDecoration(RTFCrosstabWriter.TextDecorationParams params) {
        lastBold = params.getIsBold();
        lastItalic = params.getIsItalic();
        lastStrikethrough = params.getIsStrikethrough();
        lastUnderlined = params.getIsUnderlined();
    }

    int getLastColorId() {
        return this.lastColorID;
    }

}
