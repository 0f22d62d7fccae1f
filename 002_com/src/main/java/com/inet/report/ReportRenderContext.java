/*
 * Turns rendered report elements into an RTF document. Each drawing call writes RTF control words
 * into in-memory streams, and these are collected for the current page in three layers that
 * endPage joins into one page stream. Font, color, list and list-override tables grow as elements
 * register fonts, colors and lists. Once all pages exist, writeBody closes those tables and puts
 * them, with the info group and the margins, in front of the first page. Subreport contexts made
 * by createCopy share the parent's tables, caches and body stream, and hand list, picture-name and
 * frame-bounds state to the root context. mergeSubreport moves their layers into the parent. Text
 * attributes are tracked so that only changes are written, and they are saved at section,
 * subreport and render-buffer boundaries so that rolled-back output leaves the state consistent.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.config.Configuration;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.GraphicsEncoder;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.encode.ImageSource;
import com.inet.report.encode.PathEncoder;
import com.inet.report.encode.WmfEncoder;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.ParagraphChunk;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.renderer.BorderStyles;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.FontStyles;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.base.RenderBuffer;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.crosstab.CrossTabBlockFactory;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabPaginator;
import com.inet.report.renderer.crosstab.CrossTabSettings;
import com.inet.report.renderer.crosstab.DefaultCrossTabLayout;
import com.inet.report.renderer.rtf.RtfFontMapper;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * ReportContext implementation to write RTF.<br>
 */
public class ReportRenderContext extends ReportContext implements CrossTabBlockFactory {

    /**
     * When true, writeImageTo reuses hex-encoded picture data from imageCache (keyed by the image
     * object) or imageHashCache (keyed by the clipped image's hash code) instead of encoding the
     * image again; nothing in this class changes it.
     */
    private static boolean cacheImages = true;

    /**
     * Real font names for the logical serif, sans serif and monospaced fonts.
     */
    private static String[] fontMapping = new String[3];

    /**
     * Fonts that get a fixed leading if they are used in a field element.
     */
    private static final String[] unicodeFonts = new String[]{"ARIAL UNICODE MS"};

    /**
     * When true, scaleBorderWidth doubles the width added by single, dashed and dotted borders;
     * this class never sets it, so those styles keep the width they are given.
     */
    private static boolean useDoubleBorderWidth = false;

    /**
     * The field <code>listItemActive</code> is set while a list start is processed. While it is set no frame border is
     * written.
     */
    private boolean listItemActive;

    /**
     * Set by drawElementInternal while a field with interpretation 3 is rendered; while it is set,
     * drawBorder writes no frame position for an unrotated element that has no border, shadow or
     * background.
     */
    private boolean fieldInProgress;

    /**
     * pixel based path encoder
     */
    private PathEncoder encoder;

    /**
     * True from the start of drawChart until its finally block; isDrawingChart passes it to every
     * PathEncoder this class creates and to encodeImage.
     */
    private boolean drawingChart;

    /**
     * True while a pie plot is drawn inside drawChart; exposed through isDrawingPie and cleared in
     * the finally block of drawChart.
     */
    private boolean drawingPie;

    /**
     * True only inside drawBean, while the bean paints through the graphics returned by
     * createGraphics.
     */
    private boolean drawingBean;

    /**
     * One-shot flag: drawBorder sets it for element types 68 and 42, and the next writeImageRaw
     * leaves out its leading \pard and then clears it.
     */
    private boolean suppressParStart;

    /**
     * Makes restoreSection roll a section back at most once; beginSection clears it, and
     * finishSection or restoreSection set it.
     */
    private boolean sectionDone;

    /**
     * Section opened by beginSection and not yet ended; endPage ends it first, so its background
     * shape gets its bounds and closing brace before the page is put together.
     */
    private transient SectionRenderer currentSection;

    private static final byte[] rtfHeaderToken = BaseUtils.getBytes("{\\rtf1\\ansi\\pard\\plain\\uc0"); //$NON-NLS-1$

    /**
     * Opens the color table group; registerColor appends one entry per new color, and writeBody
     * closes the group with a brace and a newline.
     */
    private static final byte[] colorTableStartToken = BaseUtils.getBytes("{\\colortbl");

    /**
     * Written with defaultFontIndex in front of the font table to choose the document's default
     * font number.
     */
    private static final byte[] defaultFontToken = BaseUtils.getBytes("\\deff"); //$NON-NLS-1$

    private static final byte[] fontTableStartToken = BaseUtils.getBytes("{\\fonttbl"); //$NON-NLS-1$

    /**
     * Each font entry is this token, the font number, the attribute keywords, a space, the name
     * and fontEntryEndToken.
     */
    private static final byte[] fontEntryStartToken = BaseUtils.getBytes("{\\f"); //$NON-NLS-1$

    private static final byte[] fontEntryEndToken = BaseUtils.getBytes(";}");

    private static final byte[] redToken = BaseUtils.getBytes("\\red"); //$NON-NLS-1$

    private static final byte[] greenToken = BaseUtils.getBytes("\\green"); //$NON-NLS-1$

    private static final byte[] blueToken = BaseUtils.getBytes("\\blue"); //$NON-NLS-1$

    /**
     * Page margin keywords; writeBody writes them with the report's margins right after the info
     * group.
     */
    private static final byte[] marginLeftToken = BaseUtils.getBytes("\\margl"); //$NON-NLS-1$

    private static final byte[] marginTopToken = BaseUtils.getBytes("\\margt"); //$NON-NLS-1$

    private static final byte[] marginRightToken = BaseUtils.getBytes("\\margr"); //$NON-NLS-1$

    private static final byte[] marginBottomToken = BaseUtils.getBytes("\\margb"); //$NON-NLS-1$

    private static final byte[] viewKindToken = BaseUtils.getBytes("\\viewkind1"); //$NON-NLS-1$

    /**
     * Page break that startPage writes at the start of every page after the first when no list is
     * open.
     */
    private static final byte[] pageBreakParToken = BaseUtils.getBytes("\\page\\pard\\par"); //$NON-NLS-1$

    /**
     * Variant used by startPage while a list is open (listLevel > 0): the paragraph reset comes
     * before the page break, so list paragraph properties end before the new page.
     */
    private static final byte[] parBreakPageToken = BaseUtils.getBytes("\\pard\\page\\par"); //$NON-NLS-1$

    /**
     * Unicode escape; writeTextChunk and writeStyledText follow it with the char as a signed
     * 16-bit decimal number.
     */
    private static final byte[] unicodeEscapeToken = BaseUtils.getBytes("\\u"); //$NON-NLS-1$

    /**
     * Line spacing keyword; writeLineSpacing follows it with a negated value and
     * lineSpacingMult0Token.
     */
    static final byte[] lineSpacingToken = BaseUtils.getBytes("\\sl");

    private static final byte[] lineSpacingMult1Token = BaseUtils.getBytes("\\slmult1"); //$NON-NLS-1$

    private static final byte[] lineSpacingMult0Token = BaseUtils.getBytes("\\slmult0"); //$NON-NLS-1$

    /**
     * Document comment group that writeInfo uses for the creator, together with
     * creatorPrefixToken.
     */
    private static final byte[] docCommentToken = BaseUtils.getBytes("{\\doccomm "); //$NON-NLS-1$

    private static final byte[] creatorPrefixToken = BaseUtils.getBytes("Creator: "); //$NON-NLS-1$

    /**
     * Appended to the last page by writeTrailer through insertIntoPage; its last brace closes the
     * document group opened by rtfHeaderToken.
     */
    private static final byte[] trailerPardToken = BaseUtils.getBytes("{\\pard\\fcs0 \\par}}"); //$NON-NLS-1$

    /**
     * Font pitch keywords indexed by fontPitchIndex; writeFontTable writes one for each predefined
     * font.
     */
    private static byte[][] pitchTokens = new byte[][]{BaseUtils.getBytes("\\fpqr0"), //$NON-NLS-1$
            BaseUtils.getBytes("\\fpqr1"), //$NON-NLS-1$
            BaseUtils.getBytes("\\fpqr2"), //$NON-NLS-1$
    };

    /**
     * Font family keywords without the leading backslash, which writeFontTable writes on its own;
     * indexed through fontFamilyIndex.
     */
    private static byte[][] familyTokens = new byte[][]{BaseUtils.getBytes("ftech"), //$NON-NLS-1$
            BaseUtils.getBytes("froman"), //$NON-NLS-1$
            BaseUtils.getBytes("fswiss"), //$NON-NLS-1$
            BaseUtils.getBytes("fmodern"), //$NON-NLS-1$
            BaseUtils.getBytes("fscript"), //$NON-NLS-1$
            BaseUtils.getBytes("fdecor"), //$NON-NLS-1$
            BaseUtils.getBytes("fbidi"), //$NON-NLS-1$
            BaseUtils.getBytes("fnil") //$NON-NLS-1$
    };

    /**
     * Number of leading fontNames entries written as the predefined font table. Font ids 0 to 4
     * therefore exist before any registerFont call, and fonts registered later get ids from 5
     * upward.
     */
    private static int fontCount = 5;

    /**
     * Font names parallel to fontFamilyIndex, fontPitchIndex and charsetIndexForFont; all four
     * arrays have 14 entries and must stay aligned index by index. The empty last name keeps the
     * lengths equal.
     */
    static final String[] fontNames = new String[]{"Times New Roman", //$NON-NLS-1$
            "Arial", //$NON-NLS-1$
            "Courier New", //$NON-NLS-1$
            "Symbol", //$NON-NLS-1$
            "MS Mincho", //$NON-NLS-1$
            "MS Sans Serif", //$NON-NLS-1$
            "Pica", //$NON-NLS-1$
            "Palatino", //$NON-NLS-1$
            "Zapf", //$NON-NLS-1$
            "Cursive", //$NON-NLS-1$
            "Miriam", //$NON-NLS-1$
            "Tahoma", //$NON-NLS-1$
            "Century", //$NON-NLS-1$
            "" //$NON-NLS-1$
    };

    /**
     * For each entry of fontNames, the index into familyTokens.
     */
    private static final int[] fontFamilyIndex = new int[]{1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1};

    /**
     * For each entry of fontNames, the index into pitchTokens; it is not final, but nothing in
     * this class changes it.
     */
    private static int[] fontPitchIndex = new int[]{2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2};

    /**
     * Font name suffixes indexed by codePageIndex and parallel to javaCodePages; getFontIndex
     * appends the suffix to the element's font name before registering it.
     */
    private static final String[] codePageSuffixes = //
            new String[]{"", //$NON-NLS-1$
                    " CE", //$NON-NLS-1$
                    " Cyr", //$NON-NLS-1$
                    " Greek", //$NON-NLS-1$
                    " Tur", //$NON-NLS-1$
                    " Hebrew", //$NON-NLS-1$
                    " Arabic", //$NON-NLS-1$
                    " Baltic", //$NON-NLS-1$
                    "", //$NON-NLS-1$
            };

    /**
     * Charset keywords. Predefined fonts reach them through charsetIndexForFont, and registered
     * fonts through the index RtfFontMapper returns; registerFont does not write index 0.
     */
    private static final byte[][] charsetTokens = //
            new byte[][]{BaseUtils.getBytes("\\fcharset0"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset238"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset204"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset161"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset162"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset177"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset178"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset186"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset128"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset134"), //$NON-NLS-1$
                    BaseUtils.getBytes("\\fcharset136"), //$NON-NLS-1$
            };

    /**
     * Java encoding names that setupFileEncoding compares with file.encoding; the position of the
     * match becomes codePageIndex, which also indexes codePageSuffixes and
     * charsetIndexForCodePage.
     */
    private static final String[] javaCodePages = //
            new String[]{"Cp1252", //$NON-NLS-1$
                    "Cp1250", //$NON-NLS-1$
                    "Cp1251", //$NON-NLS-1$
                    "Cp1253", //$NON-NLS-1$
                    "Cp1254", //$NON-NLS-1$
                    "Cp1255", //$NON-NLS-1$
                    "Cp1256", //$NON-NLS-1$
                    "Cp1257", //$NON-NLS-1$
                    "Cp932", //$NON-NLS-1$
            };

    /**
     * Maps codePageIndex to a fontNames index; getFontIndex uses that name when it cannot read the
     * element's font name.
     */
    private static int[] charsetIndexForCodePage = //
            new int[]{0, 0, 0, 0, 0, 11, 10, 0, 4};

    /**
     * For each predefined font, the index into charsetTokens.
     */
    private static int[] charsetIndexForFont = //
            new int[]{0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0};

    /**
     * true while a text element is written
     */
    private boolean inTextElement = false;

    /**
     * Frame stream for a subreport's background and border shape. beginSubreport adds it to level
     * 0, mergeSubreport completes it with the frame rectangle, and endSubreport empties it when
     * nothing was merged.
     */
    private MemoryStream subreportStream;

    /**
     * x offset of the current text being written.
     */
    int offsetX;

    /**
     * y offset of the current text being written.
     */
    int offsetY;

    /**
     * Maps each ReportFont returned by getFont to its font table id, so drawChunk can choose the
     * font for a text chunk; a font missing from the map uses id 0.
     */
    private HashMap fontIdByFont;

    /**
     * Layout engine created in beginDocument; drawElementInternal calls its layout and render
     * methods for each text and field element.
     */
    transient private RichTextLayoutEngine textLayout;

    /**
     * <code>listLevel</code> holds the current level of list sections. Zero means not within a list section.
     */
    private int listLevel;

    /**
     * The stream for the RTF body.
     */
    private MemoryStream bodyStream;

    /**
     * <code>defaultFontIndex</code> holds the default font index. Currently fixed to 0.
     */
    private int defaultFontIndex;

    /**
     * <code>colorTableStream</code> collects all information for the color table before it is written to the body stream.
     */
    private MemoryStream colorTableStream;

    /**
     * <code>fontTableStream</code> collects all information for the font table before it is written to the body stream.
     */
    private MemoryStream fontTableStream;

    /**
     * a list of all font names.
     */
    private ObjectList fontNameList;

    /**
     * the body stream for the document info portion.
     */
    transient private MemoryStream infoStream;

    /**
     * List of header streams; the root constructor puts bodyStream in it, and writeBody sets it to
     * null when writing fails.
     */
    private ObjectList headerStreams;

    /**
     * a list of all colors as integers.
     */
    private ObjectList colorList;

    /**
     * Hex-encoded picture data keyed by the image object or the raw data object; createCopy shares
     * it with every child context.
     */
    private HashMap imageCache; // place where images cached

    /**
     * Hex-encoded picture data keyed by the hash code of the clipped image, used by the bordered
     * path of writeImageTo; both constructors create a separate map for each context.
     */
    private IntObjectMap imageHashCache; // place where images cached

    /**
     * Set by mergeSubreport once a subreport's content has been moved into this context;
     * endSubreport then keeps the frame stream and skips restoreState.
     */
    private boolean subreportActive;

    /**
     * Sizes of the three page layers when the current section began; restoreSection cuts the
     * layers back to these sizes.
     */
    private int[] savedPageCounts;

    /**
     * Three output layers for the current page: level 2 holds section backgrounds, level 1 holds
     * hollow line and rectangle shapes, and level 0 holds everything else. Entries are
     * MemoryStream or byte[], and endPage joins them from level 2 down to level 0.
     */
    private ObjectList[] pageStreams;

    /**
     * Spare set of three layer lists. createCopy gives them to the child as its pageStreams, so a
     * subreport writes into lists held by its parent; endPage empties them.
     */
    private ObjectList[] savedPageStreams;

    /**
     * Character attributes in effect in the output so far; the text writers compare against them
     * to write only changes.
     */
    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strike;

    /**
     * Color table index last written with \cf, or -1 to make the next text run write its color
     * again.
     */
    private int currentColor;

    /**
     * Copies of the attributes taken at beginSection, which restoreSection puts back.
     */
    private boolean savedBold;

    private boolean savedItalic;

    private boolean savedUnderline;

    private boolean savedStrike;

    private int savedColor;

    /**
     * Size of getPages() at the last endPage; writeBody cuts the pages back to this size when the
     * last page was started but not finished.
     */
    private int savedOnSize;

    /**
     * <code>pendingPage</code> hold information about page preparation for result header.
     */
    transient private PageBookmark pendingPage;

    /**
     * pendingPage as it was at beginSection, put back by restoreSection.
     */
    private transient PageBookmark savedPendingPage;

    /**
     * True after endPage and false after startPage; writeBody uses it to tell whether the last
     * page was completed.
     */
    private boolean pageFinished;

    /**
     * Number of pages finished by endPage; startPage writes a page break only when it is positive,
     * and writeBody replays bookmarks only for pages below it.
     */
    private int pageCount;

    /**
     * Scaled width of each border side (top, right, bottom, left) from the last drawBorder or
     * writeBorders call; drawBorder grows the frame by the top and bottom entries.
     */
    private int[] borderWidths;

    private int codePageIndex;

    /**
     * Encoding name found by setupFileEncoding; it is static, so the context set up last decides
     * its value.
     */
    private static String fileEncoding;

    // horizontal anchor
    // 0 --> page (modifier "\dobxpage")
    // 1 --> margin (modifier "\dobxmargin")
    private int horizontalAnchor;

    // vertical anchor
    // 0 --> page (modifier "\dobypage")
    // 1 --> margin (modifier "\dobymargin")
    private int verticalAnchor;

    /**
     * Drawing-object anchors that writeAnchor picks from horizontalAnchor and verticalAnchor.
     */
    private static final byte[] dobxPageToken = BaseUtils.getBytes("\\dobxpage"); //$NON-NLS-1$

    private static final byte[] dobxMarginToken = BaseUtils.getBytes("\\dobxmargin"); //$NON-NLS-1$

    private static final byte[] dobyPageToken = BaseUtils.getBytes("\\dobypage"); //$NON-NLS-1$

    private static final byte[] dobyMarginToken = BaseUtils.getBytes("\\dobymargin"); //$NON-NLS-1$

    /**
     * Paragraph-frame anchors that writeFramePosition picks from the same two fields.
     */
    private static final byte[] phpgToken = BaseUtils.getBytes("\\phpg"); //$NON-NLS-1$

    private static final byte[] phmrgToken = BaseUtils.getBytes("\\phmrg"); //$NON-NLS-1$

    private static final byte[] pvpgToken = BaseUtils.getBytes("\\pvpg"); //$NON-NLS-1$

    private static final byte[] pvmrgToken = BaseUtils.getBytes("\\pvmrg"); //$NON-NLS-1$

    /**
     * Paper size and orientation keywords, written by beginDocument for the root context only.
     */
    private static final byte[] paperWidthToken = BaseUtils.getBytes("\\paperw"); //$NON-NLS-1$

    private static final byte[] paperHeightToken = BaseUtils.getBytes("\\paperh"); //$NON-NLS-1$

    private static final byte[] landscapeToken = BaseUtils.getBytes("\\lndscpsxn"); //$NON-NLS-1$

    // border tokens
    static final byte[] cellBackgroundToken = BaseUtils.getBytes("\\cbpat"); //$NON-NLS-1$

    private static final byte[] borderTopToken = BaseUtils.getBytes("\\brdrt"); //$NON-NLS-1$

    private static final byte[] borderRightToken = BaseUtils.getBytes("\\brdrr"); //$NON-NLS-1$

    private static final byte[] borderBottomToken = BaseUtils.getBytes("\\brdrb"); //$NON-NLS-1$

    private static final byte[] borderLeftToken = BaseUtils.getBytes("\\brdrl"); //$NON-NLS-1$

    /**
     * Side tokens in the order top, right, bottom, left; drawBorder and writeBorders index this
     * array with the same order as their styles arrays.
     */
    private static final byte[][] borderTokens = new byte[][]{borderTopToken,
            borderRightToken,
            borderBottomToken,
            borderLeftToken
    };

    private static final byte[] borderDashToken = BaseUtils.getBytes("\\brdrdash"); //$NON-NLS-1$

    private static final byte[] borderDotToken = BaseUtils.getBytes("\\brdrdot"); //$NON-NLS-1$

    private static final byte[] borderShadowToken = BaseUtils.getBytes("\\brdrsh"); //$NON-NLS-1$

    private static final byte[] borderSingleToken = BaseUtils.getBytes("\\brdrs"); //$NON-NLS-1$

    private static final byte[] borderDoubleToken = BaseUtils.getBytes("\\brdrdb"); //$NON-NLS-1$

    private static final byte[] borderWidthToken = BaseUtils.getBytes("\\brdrw"); //$NON-NLS-1$

    /**
     * Thick-border keyword that writeBorderSpec adds for widths above 75 when there is no shadow;
     * with a shadow borderThinThickToken takes its place.
     */
    private static final byte[] borderThickToken = BaseUtils.getBytes("\\brdth"); //$NON-NLS-1$

    private static final byte[] borderThinThickToken = BaseUtils.getBytes("\\brdrth"); //$NON-NLS-1$

    private static final byte[] borderColorToken = BaseUtils.getBytes("\\brdrcf"); //$NON-NLS-1$

    private static final byte[] borderNoneToken = BaseUtils.getBytes("\\brdrnone"); //$NON-NLS-1$

    /**
     * Paragraph alignment keywords; writeAlignment and the picture writers choose one by alignment
     * code.
     */
    static final byte[] alignLeftToken = BaseUtils.getBytes("\\ql");

    static final byte[] alignCenterToken = BaseUtils.getBytes("\\qc");

    static final byte[] alignRightToken = BaseUtils.getBytes("\\qr");

    static final byte[] alignJustifyToken = BaseUtils.getBytes("\\qj");

    // Info tokens
    private static final byte[] infoStartToken = BaseUtils.getBytes("{\\info"); //$NON-NLS-1$

    /**
     * Info group entries; writeInfo follows each one with escaped text and a closing brace.
     */
    private static final byte[] titleToken = BaseUtils.getBytes("{\\title "); //$NON-NLS-1$

    private static final byte[] subjectToken = BaseUtils.getBytes("{\\subject "); //$NON-NLS-1$

    private static final byte[] authorToken = BaseUtils.getBytes("{\\author "); //$NON-NLS-1$

    private static final byte[] keywordsToken = BaseUtils.getBytes("{\\keywords "); //$NON-NLS-1$

    private static final byte[] commentToken = BaseUtils.getBytes("{\\comment "); //$NON-NLS-1$

    /**
     * Date groups written by writeInfo; writeDateTime appends the date fields and the closing
     * brace.
     */
    private static final byte[] createTimeToken = BaseUtils.getBytes("{\\creatime "); //$NON-NLS-1$

    private static final byte[] revTimeToken = BaseUtils.getBytes("{\\revtim "); //$NON-NLS-1$

    private static final byte[] yearToken = BaseUtils.getBytes("\\yr"); //$NON-NLS-1$

    private static final byte[] monthToken = BaseUtils.getBytes("\\mo"); //$NON-NLS-1$

    private static final byte[] dayToken = BaseUtils.getBytes("\\dy"); //$NON-NLS-1$

    private static final byte[] hourToken = BaseUtils.getBytes("\\hr"); //$NON-NLS-1$

    private static final byte[] minuteToken = BaseUtils.getBytes("\\min"); //$NON-NLS-1$

    private static final byte[] secondToken = BaseUtils.getBytes("\\sec"); //$NON-NLS-1$

    // Respect the spaces in the hyperlink tokens
    private static final byte[] hyperlinkFieldStartToken = BaseUtils.getBytes("{\\field{\\*\\fldinst {"); //$NON-NLS-1$

    /**
     * Start of the field instruction. writeHyperlinkField follows it with the URL and writes each
     * quote in the URL as %22, so the URL cannot end the quoted argument early.
     */
    private static final byte[] hyperlinkPrefixToken = BaseUtils.getBytes(" HYPERLINK \""); //$NON-NLS-1$

    /**
     * Closes the field instruction and opens the field result group that holds the visible link
     * content.
     */
    private static final byte[] hyperlinkMiddleToken = BaseUtils.getBytes("\"}}\n{\\fldrslt {"); //$NON-NLS-1$

    /**
     * Closes the field result and field groups; writeFieldEnd writes it after the link content.
     */
    private static final byte[] hyperlinkEndToken = BaseUtils.getBytes(" \\par}}}\n"); //$NON-NLS-1$

    /**
     * Closing sequence of three braces and a newline, visible to other classes in the package.
     */
    static final byte[] groupEndToken = BaseUtils.getBytes("}}}\n");

    // text direction tokens
    private static final byte[] textDirectionUpToken = BaseUtils.getBytes("\\frmtxbtlr");

    /**
     * Text direction keywords; writeTextDirection writes the up token for rotation 90 and this one
     * for 270.
     */
    private static final byte[] textDirectionDownToken = BaseUtils.getBytes("\\frmtxtbrl");

    /**
     * Border style of each model side (top, right, bottom, left) from the previous writeBorders
     * call; with clearMissing, a side that had a style and now has none is written as none.
     */
    private int[] lastBorderStyles;

    /**
     * Subtracted from a box frame's width in drawBorder; nothing in this class sets it, so it
     * stays 0.
     */
    private int borderInset;

    /**
     * Stream of the page being built: startPage creates it with an optional page break, and
     * endPage fills it from the layers and passes it to writePage.
     */
    private MemoryStream pageStream;

    /**
     * List table group. getListTable creates it lazily in the root and child contexts share it by
     * reference; writeBody closes it and writes it into the header.
     */
    private MemoryStream listTableStream;

    /**
     * Last list id handed out by getNextListId in the root.
     */
    private int listIdCounter;

    /**
     * Style sheet that defines style 6; writeBody writes it only when a list table exists, just
     * before that table.
     */
    private static byte[] stylesheetToken = BaseUtils.getBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}"); //$NON-NLS-1$

    /**
     * Size of pageStream once endPage has written all three layers; passed to the pending page
     * bookmark as its offset.
     */
    private int bodyStartOffset;

    /**
     * Snapshot that saveState makes at beginSubreport and restoreState puts back.
     */
    private RtfState savePoint;

    /**
     * Taken from the current paragraph chunk. When set, drawChunk writes no \par before the
     * paragraph and may write \sb for its first text chunk.
     */
    private boolean spaceBeforeParagraph;

    /**
     * Set by a paragraph chunk that has a prefix; writeTextChunk writes paragraphPrefix before the
     * next text and clears the flag.
     */
    private boolean prefixPending;

    private String paragraphPrefix;

    /**
     * Set when a list starts while listLevel is already 9. While it is set, text and bullets are
     * dropped, and the next list end clears it without changing listLevel.
     */
    private boolean listDepthExceeded;

    /**
     * Position in page twips of the current bean, chart or field. writeImageRaw uses it as the
     * picture origin and getTextOffsetX/Y expose it; drawElementInternal and drawChart reset it to
     * 0.
     */
    private int textOffsetX;

    private int textOffsetY;

    /**
     * Size of the current bean or chart element; getChartEncoder uses 8000 in place of a zero
     * value.
     */
    private int elementWidth;

    private int elementHeight;

    /**
     * Bean being drawn, set only inside drawBean; flushChart reads its border settings while it is
     * set.
     */
    private JavaBean currentBean;

    /**
     * Bounds of the current text element as x, y, width and laid-out height in twips; drawChunk
     * uses them to place inline images.
     */
    private int[] elementBounds;

    /**
     * Crop values indexed left, top, right, bottom; writePictureCrop writes the positive ones when
     * a picture is written inside a text element.
     */
    private int[] pictureCrop;

    /**
     * Set at the first list level and after a list ends, so that the next text chunk writes the
     * element frame again through drawBorder before its text.
     */
    private boolean needsParStart;

    /**
     * Height returned by the last text layout; drawChunk uses it when it writes the frame again.
     */
    private int lastTextHeight;

    /**
     * Root-only list of RtfListWriter objects; a writer's position is its list id minus 1, which
     * createList checks. writeBody writes every definition and override and then drops the list.
     */
    private ObjectList listStorages;

    /**
     * True after a bullet until the next paragraph, list or image chunk; while true, text chunks
     * continue the list item instead of starting a new paragraph.
     */
    private boolean listItemOpen;

    /**
     * Set when the outermost list ends; the next paragraph chunk outside a list then writes \pard
     * and asks for the frame to be written again.
     */
    private boolean afterListEnd;

    /**
     * ReportGraphics objects registered through addGraphics; when removeGraphics removes the last
     * one, the chart encoder is flushed.
     */
    private ObjectList disposables;

    /**
     * Set by drawBorder when it wrote at least one border side, so the next picture writer starts
     * with \pard.
     */
    private boolean needsPardPrefix;

    /**
     * Root-only bounds x, y, width, height of the last bordered frame. It is -1 after a list start
     * and -2 after a page end, so the next frame is never taken for a repeat.
     */
    private int[] lastBorderMargins;

    /**
     * Root-only cache of raw picture bytes by picture name; child contexts reach it through
     * imageCacheByName.
     */
    private HashMap<String, byte[]> namedImageCache;

    private static final byte[] posXToken = BaseUtils.getBytes("\\posx");

    private static final byte[] posYToken = BaseUtils.getBytes("\\posy");

    /**
     * Opens a drawing object group; every shape writer closes it with a brace.
     */
    private static final byte[] shapeStartToken = BaseUtils.getBytes("{\\*\\do");

    private static final byte[] dpxToken = BaseUtils.getBytes("\\dpx");

    private static final byte[] dpyToken = BaseUtils.getBytes("\\dpy");

    private static final byte[] dpxSizeToken = BaseUtils.getBytes("\\dpxsize");

    private static final byte[] dpySizeToken = BaseUtils.getBytes("\\dpysize");

    /**
     * Polyline point keywords; writeLineShape writes one pair for each end point.
     */
    private static final byte[] dppxToken = BaseUtils.getBytes("\\dpptx");

    private static final byte[] dppyToken = BaseUtils.getBytes("\\dppty");

    /**
     * Frame size keywords; writeShapeBounds writes the height negated when its invertedImage flag
     * is set.
     */
    private static final byte[] absWidthToken = BaseUtils.getBytes("\\absw");

    private static final byte[] absHeightToken = BaseUtils.getBytes("\\absh");

    /**
     * Character keywords: color index, font index and font size in half points.
     */
    private static final byte[] colorToken = BaseUtils.getBytes("\\cf");

    private static final byte[] fontToken = BaseUtils.getBytes("\\f");

    private static final byte[] fontSizeToken = BaseUtils.getBytes("\\fs");

    private static final byte[] italicOnToken = BaseUtils.getBytes("\\i");

    private static final byte[] italicOffToken = BaseUtils.getBytes("\\i0");

    private static final byte[] boldOnToken = BaseUtils.getBytes("\\b");

    private static final byte[] boldOffToken = BaseUtils.getBytes("\\b0");

    private static final byte[] underlineOnToken = BaseUtils.getBytes("\\ul");

    private static final byte[] underlineOffToken = BaseUtils.getBytes("\\ul0");

    private static final byte[] strikeOnToken = BaseUtils.getBytes("\\strike");

    private static final byte[] strikeOffToken = BaseUtils.getBytes("\\strike0");

    /**
     * Paragraph end, and paragraph-property reset, used around every element and picture.
     */
    private static final byte[] parToken = BaseUtils.getBytes("\\par");

    public static final byte[] pardToken = BaseUtils.getBytes("\\pard");

    /**
     * Makes a background rectangle hollow; writeShapeRect writes it so the section background has
     * no outline.
     */
    private static final byte[] lineHollowToken = BaseUtils.getBytes("\\dplinehollow");

    /**
     * One-point font size that drawElementInternal writes before the closing \par of a non-field
     * element when no layout chunk came and the element has a bottom border.
     */
    private static final byte[] fontSize2Token = BaseUtils.getBytes("\\fs2");

    private static final byte[] rectToken = BaseUtils.getBytes("\\dprect");

    private static final byte[] fillRedToken = BaseUtils.getBytes("\\dpfillbgcr");

    private static final byte[] fillGreenToken = BaseUtils.getBytes("\\dpfillbgcg");

    private static final byte[] fillBlueToken = BaseUtils.getBytes("\\dpfillbgcb");

    private static final byte[] fillPatternToken = BaseUtils.getBytes("\\dpfillpat1");

    private static final byte[] lineToken = BaseUtils.getBytes("\\dpline");

    private static final byte[] lineWidthToken = BaseUtils.getBytes("\\dplinew");

    private static final byte[] lineRedToken = BaseUtils.getBytes("\\dplinecor");

    private static final byte[] lineGreenToken = BaseUtils.getBytes("\\dplinecog");

    private static final byte[] lineBlueToken = BaseUtils.getBytes("\\dplinecob");

    private static final byte[] dashToken = BaseUtils.getBytes("\\dplinedash");

    private static final byte[] dotToken = BaseUtils.getBytes("\\dplinedot");

    /**
     * Closes a picture group and ends the paragraph; the next token also resets the paragraph
     * properties.
     */
    private static final byte[] groupParEndToken = BaseUtils.getBytes("}\\par");

    private static final byte[] groupParPardToken = BaseUtils.getBytes("}\\par\\pard");

    /**
     * Opens a picture group; the caller then writes the width, pictHeightToken and the height.
     */
    private static final byte[] pictStartToken = BaseUtils.getBytes("{\\pict\\picw");

    private static final byte[] pictHeightToken = BaseUtils.getBytes("\\pich");

    /**
     * Picture format keywords; each ends with a newline so the hex data starts on its own line.
     */
    private static final byte[] wmetafileToken = BaseUtils.getBytes("\\wmetafile8\n");

    private static final byte[] jpegBlipToken = BaseUtils.getBytes("\\jpegblip\n");

    private static final byte[] pngBlipToken = BaseUtils.getBytes("\\pngblip\n");

    private static final byte[] emfBlipToken = BaseUtils.getBytes("\\emfblip\n");

    /**
     * Box border around a picture, followed by a width, borderColorToken and a color index.
     */
    private static final byte[] boxBorderToken = BaseUtils.getBytes("\\box\\brdrs\\brdrw");

    /**
     * The shape stream collects the background shape of the current section.
     */
    private MemoryStream shapeStream;

    /**
     * True until drawChunk handles any chunk of the current element; drawElementInternal resets it
     * for each element.
     */
    private boolean firstRun;

    /**
     * Set by drawBorder to whether the element has a bottom border, and read by
     * drawElementInternal after rendering.
     */
    private boolean borderShadowed;

    /**
     * True from the start of drawElementInternal until the first paragraph chunk, so the element's
     * first paragraph writes no \par in front of itself.
     */
    private boolean inParagraphStart;

    /**
     * Relative line spacing of the current paragraph; 0.0 before any paragraph chunk, and 1.0
     * means no extra spacing.
     */
    private double lineSpacingFactor;

    /**
     * Absolute line spacing of the current paragraph in twips, or Integer.MIN_VALUE when the first
     * text chunk must work it out from font metrics and lineSpacingFactor.
     */
    private int lineSpacingAbsolute;

    /**
     * Writer of the outermost open list, or null outside lists; while it is set, writeShapeBounds
     * skips the repeat check for bordered frames.
     */
    private RtfListWriter currentList;

    /**
     * List override table, created and shared the same way as listTableStream and closed by
     * writeBody.
     */
    private MemoryStream listOverrideStream;

    /**
     * @param context context to derive from
     */
    private ReportRenderContext(ReportRenderContext context) {
        // Copy constructor, used only by createCopy. It resets the flags and leaves the tables,
        // body stream and lists null; createCopy then installs the parent's shared objects.
        // Root-held state such as listStorages and lastBorderMargins stays null and is reached
        // through the root context.
        super(context);
        Configuration configuration = DataTypes.configuration;
        // fontMapping is static, so every new context reloads the logical font mapping from
        // configuration for all contexts.
        fontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_RTF_SERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SERIF.getDefault());
        fontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_RTF_SANSSERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault());
        fontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_RTF_MONOSPACED.getKey(), ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault());
        drawingChart = false;
        drawingPie = false;
        drawingBean = false;
        suppressParStart = false;
        sectionDone = false;
        defaultFontIndex = 0;
        colorTableStream = null;
        fontTableStream = null;
        fontNameList = null;
        infoStream = null;
        headerStreams = null;
        colorList = null;
        imageCache = null;
        imageHashCache = new IntObjectMap<>();
        subreportActive = false;
        savedPageCounts = new int[]{0, 0, 0};
        pendingPage = null;
        savedPendingPage = null;
        pageFinished = false;
        pageCount = 0;
        borderWidths = new int[4];
        codePageIndex = -1;
        horizontalAnchor = 0;
        verticalAnchor = 0;
        lastBorderStyles = new int[]{0, 0, 0, 0};
        borderInset = 0;
        bodyStartOffset = -1;
        spaceBeforeParagraph = false;
        prefixPending = false;
        paragraphPrefix = "";
        listDepthExceeded = false;
        elementBounds = new int[4];
        pictureCrop = new int[4];
        needsParStart = false;
        lastTextHeight = 0;
        listItemOpen = false;
        afterListEnd = false;
        firstRun = true;
        borderShadowed = false;
        lineSpacingFactor = 0.0;
        lineSpacingAbsolute = 0;
    }

    /**
     * Create a new render context for RTF document.
     *
     * @param engine the report engine.
     */
    public ReportRenderContext(Engine engine) {
        // Root constructor. It starts bodyStream with the document header, opens the color and
        // font tables and registers the predefined fonts.
        super();
        Configuration configuration = DataTypes.configuration;
        fontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_RTF_SERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SERIF.getDefault());
        fontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_RTF_SANSSERIF.getKey(), ConfigKey.FONTMAPPING_RTF_SANSSERIF.getDefault());
        fontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_RTF_MONOSPACED.getKey(), ConfigKey.FONTMAPPING_RTF_MONOSPACED.getDefault());
        drawingChart = false;
        drawingPie = false;
        drawingBean = false;
        suppressParStart = false;
        sectionDone = false;
        defaultFontIndex = 0;
        colorTableStream = null;
        fontTableStream = null;
        fontNameList = null;
        infoStream = null;
        headerStreams = null;
        colorList = null;
        imageCache = null;
        imageHashCache = new IntObjectMap<>();
        subreportActive = false;
        savedPageCounts = new int[]{0, 0, 0};
        pendingPage = null;
        savedPendingPage = null;
        pageFinished = false;
        pageCount = 0;
        borderWidths = new int[4];
        codePageIndex = -1;
        horizontalAnchor = 0;
        verticalAnchor = 0;
        lastBorderStyles = new int[]{0, 0, 0, 0};
        borderInset = 0;
        bodyStartOffset = -1;
        spaceBeforeParagraph = false;
        prefixPending = false;
        paragraphPrefix = "";
        listDepthExceeded = false;
        elementBounds = new int[4];
        pictureCrop = new int[4];
        needsParStart = false;
        lastTextHeight = 0;
        listItemOpen = false;
        afterListEnd = false;
        firstRun = true;
        borderShadowed = false;
        lineSpacingFactor = 0.0;
        lineSpacingAbsolute = 0;

        // Order matters below: the lists must exist before writeFontTable adds names, and
        // codePageIndex was set to -1 above so that setupFileEncoding performs detection.
        setEngine(engine);

        headerStreams = new ObjectList();

        colorList = new ObjectList();

        fontNameList = new ObjectList();

        colorTableStream = new MemoryStream();
        fontTableStream = new MemoryStream();

        imageCache = new HashMap<>();
        bodyStream = new MemoryStream();
        // bodyStream becomes the document header; writeBody later appends the tables, info group
        // and margins, and writeTrailer places it in front of page 1.
        bodyStream.write(rtfHeaderToken);
        headerStreams.addElement(bodyStream);
        colorTableStream.write(colorTableStartToken);
        writeFontTable();
        bold = false;
        italic = false;
        underline = false;
        strike = false;
        currentColor = -1;
        // Each root context starts with its own three layers and three spare lists for child
        // contexts.
        pageStreams = new ObjectList[3];
        savedPageStreams = new ObjectList[3];
        for (int i = 0; i < 3; i++) {
            pageStreams[i] = new ObjectList();
            savedPageStreams[i] = new ObjectList();
        }
        setupFileEncoding();
        fontIdByFont = new HashMap<>();
        listStorages = new ObjectList();
        // -1 means no previous frame, so the first writeBorderedShape call cannot find a repeat.
        lastBorderMargins = new int[]{-1, -1, -1, -1};
    }

    /**
     * Creates the body stream portion of a RTF field that creates a hyperlink.
     *
     * @param stream the RTF output stream
     * @param url    a hyperlink destination
     */
    static void writeHyperlinkField(MemoryStream stream, String url) {
        // Leaves the field result group open: the caller writes the visible link content and then
        // calls writeFieldEnd.
        stream.write(hyperlinkFieldStartToken);
        stream.write(hyperlinkPrefixToken);
        byte[] urlBytes = BaseUtils.getBytes(url);
        for (int i = 0; i < urlBytes.length; i++) {
            // A double quote would end the quoted HYPERLINK argument, so it becomes %22. Every
            // other byte goes through writeEscapedByte, which escapes backslashes and braces and
            // turns tabs into two spaces.
            if (urlBytes[i] == '"') {
                stream.writeASCII("%22");
            } else {
                writeEscapedByte(stream, urlBytes[i]);
            }
        }
        stream.write(hyperlinkMiddleToken);
    }

    /**
     * Creates the body stream portion of a RTF field that closes a hyperlink field.
     *
     * @param stream the RTF output stream
     */
    private static void writeFieldEnd(MemoryStream stream) {
        // Closes the result group and the field group opened by writeHyperlinkField, ending with a
        // paragraph mark and a newline.
        stream.write(hyperlinkEndToken);
    }

    /* (non-Javadoc)
     * @see com.inet.report.ReportContext#createCopy()
     */
    @Override
    public ReportContext createCopy() {
        // The copy shares the color and font lists, the font id map, both table streams, the body
        // and header streams and imageCache, so fonts and colors registered in a subreport end up
        // in the one document table.
        ReportRenderContext result = new ReportRenderContext(this);
        result.colorList = colorList;
        result.bodyStream = bodyStream;
        result.savedPageStreams = new ObjectList[3];
        result.headerStreams = headerStreams;
        result.fontNameList = fontNameList;

        result.colorTableStream = colorTableStream;
        result.fontTableStream = fontTableStream;
        result.imageCache = imageCache;
        // The child's page layers are this context's spare lists; its own spare array holds three
        // nulls, which endPage allows for through its null checks.
        result.pageStreams = savedPageStreams;
        result.fontIdByFont = fontIdByFont;
        return result;
    }

    /**
     * This method writes the 'dobxpage', 'dobxmargin', 'dobypage' or 'dobymargin' tokens depending on the
     * currently active horizontal and vertical anchor.
     *
     * @param stream the RTF output stream
     */
    private void writeAnchor(MemoryStream stream) {
        // Only 0 (page) and 1 (margin) write a keyword. Both anchors are set to 0 in the
        // constructors and never changed in this class, so the page-relative keywords are written.
        if (horizontalAnchor == 0) {
            stream.write(dobxPageToken);
        } else if (horizontalAnchor == 1) {
            stream.write(dobxMarginToken);
        }
        if (verticalAnchor == 0) {
            stream.write(dobyPageToken);
        } else if (verticalAnchor == 1) {
            stream.write(dobyMarginToken);
        }
    }

    /**
     * Writes text direction tokens for normal, left or right rotated text in tables.
     *
     * @param body      the RTF output stream
     * @param direction the direction
     */
    private static void writeTextDirection(MemoryStream body, int direction) {
        // Rotation 90 writes textDirectionUpToken and 270 writes textDirectionDownToken; 0 and any
        // other angle write nothing and keep the default direction.
        switch (direction) {
            case 90:
                body.write(textDirectionUpToken);
                break;
            case 270:
                body.write(textDirectionDownToken);
                break;
            case 0:
            default:
        }
    }

    /**
     * This method writes the anchor tokens for frames depending on the currently active horizontal and vertical
     * anchor.
     *
     * @param stream the RTF output stream
     */
    private void writeFramePosition(MemoryStream stream) {
        // Same anchor choice as writeAnchor, but with paragraph-frame keywords; any other anchor
        // value writes nothing.
        if (horizontalAnchor == 0) {
            stream.write(phpgToken);
        } else if (horizontalAnchor == 1) {
            stream.write(phmrgToken);
        }
        if (verticalAnchor == 0) {
            stream.write(pvpgToken);
        } else if (verticalAnchor == 1) {
            stream.write(pvmrgToken);
        }
    }

    /**
     * Writes the font table to the output stream. At the moment always the default fonts are used.
     */
    private void writeFontTable() {
        // Called once, from the root constructor. It writes the default font keyword, opens the
        // table group and writes the first fontCount fonts, and it records each name so
        // registerFont finds them. The group stays open for registerFont and is closed in
        // writeBody.
        fontTableStream.write(defaultFontToken);
        fontTableStream.writeIntAsString(defaultFontIndex);
        fontTableStream.write(fontTableStartToken);
        for (int i = 0; i < fontCount; i++) {
            fontTableStream.write(fontEntryStartToken);
            fontTableStream.writeIntAsString(i);
            fontTableStream.write(92);
            // Family, charset and pitch come from the parallel arrays; for font 1 the entry reads
            // {\f1\fswiss\fcharset0\fpqr2, then a space, the name and ;}.
            fontTableStream.write(familyTokens[fontFamilyIndex[i]]);
            fontTableStream.write(charsetTokens[charsetIndexForFont[i]]);
            fontTableStream.write(pitchTokens[fontPitchIndex[i]]);
            fontTableStream.write(32);
            fontTableStream.write(BaseUtils.getBytes(fontNames[i]));
            fontTableStream.write(fontEntryEndToken);
            fontNameList.addElement(fontNames[i]);
        }
    }

    /**
     * Writes the page data into the report.<br>
     */
    @Override
    protected void writeBody() {
        // Child contexts stop here; their output reaches the document through mergeSubreport, and
        // only the root assembles the file.
        if (!isRootContext()) {
            // do it later...
            return;
        }
        try {
            if (getPages() != null) {
                // Replays the stored page bookmarks in order and groups them by page. When the
                // page number changes, the level-0 streams gathered for the previous page go into
                // its buffer, which is passed to writePageHeader, and a new buffer starts with
                // createPageStart of the new page.
                startSectionWriting(true);
                int lastPage = -1;
                int startIndex = currentPageNumber - pageNumberOffset;
                int pageswithheader = -1;
                MemoryStream pageheader = new MemoryStream();
                for (int i = 0; i < getPages().size(); i++) {
                    PageBookmark page = (PageBookmark) getPages().elementAt(i);

                    if (page.getElement() != null) {
                        // getPage is 1-based, and lastPage holds the 0-based index of the page
                        // being gathered.
                        if (lastPage != page.getPage() - 1) { // This is a new page
                            lastPage = page.getPage() - 1;
                            // Nothing is flushed when the first page begins (lastPage 0) or before
                            // any page was seen.
                            if (lastPage != 0 && pageswithheader != -1) {
                                for (int element = 0; element < pageStreams[0].size(); element += 1) {
                                    MemoryStream me = (MemoryStream) pageStreams[0].elementAt(element);
                                    me.writeTo(pageheader);
                                }
                                if (pageheader.size() > 0) {
                                    writePageHeader(pageswithheader, pageheader);
                                }
                            }
                            pageswithheader = page.getPage();
                            pageheader.setLength(0);
                            pageStreams[0].setSize(0);
                            // Pages at or beyond pageCount were never finished by endPage, so
                            // their bookmarks are not replayed.
                            if (lastPage < pageCount) {
                                pageheader.write(createPageStart(page.getPage()));
                            }
                        }
                        // Each bookmark starts with an unknown color, so its first text run writes
                        // \cf again.
                        resetCurrentColor();
                        if (lastPage < pageCount) {
                            page.write(startIndex);
                        }
                    }
                }

                // Flushes the last page gathered; unlike the loop above, this also accepts byte[]
                // entries.
                if (lastPage != -1 && lastPage < pageCount) {
                    for (int i = 0; i < pageStreams[0].size(); i++) {
                        Object obj = pageStreams[0].elementAt(i);
                        if (obj instanceof MemoryStream) {
                            final MemoryStream ms = (MemoryStream) obj;
                            ms.writeTo(pageheader);
                        } else if (obj instanceof byte[]) {
                            pageheader.write((byte[]) obj);
                        }
                    }
                    addPageData(lastPage + 1, pageheader.toByteArray());
                }
            }
            // Writes every list's definition and override into the shared tables. listStorages is
            // dropped afterwards, so no list can be created after writeBody.
            if (this.listTableStream != null) {
                for (int i = 0; i < listStorages.size(); i++) {
                    RtfListWriter currenList = getList(i);
                    currenList.writeListDefinition(this.listTableStream);
                    currenList.writeListOverride(getListOverrideTable());
                }
                this.listStorages = null;
            }

            // Closes the font table with byte 125, a closing brace, and appends it to the header.
            // The stream is then released, so registerFont must not run after this point.
            fontTableStream.write(125);
            fontTableStream.writeTo(bodyStream);
            fontTableStream = null;

            // Closes the color table the same way, followed by a newline; registerColor must not
            // run after this point.
            colorTableStream.write(125);
            colorTableStream.write(10);
            colorTableStream.writeTo(bodyStream);
            colorTableStream = null;

            // The style sheet and list table are written only when a list was used.
            if (listTableStream != null) {
                if (stylesheetToken != null) {
                    bodyStream.write(stylesheetToken);
                }
                listTableStream.write(125);
                listTableStream.write(10);
                listTableStream.writeTo(bodyStream);
                listTableStream = null;
            }
            if (listOverrideStream != null) {
                listOverrideStream.write(125);
                listOverrideStream.write(10);
                listOverrideStream.writeTo(bodyStream);
                listOverrideStream = null;
            }
            // The info group, then the margins and view kind, complete the header held in
            // bodyStream.
            writeInfo();

            bodyStream.write(marginLeftToken);
            bodyStream.writeIntAsString(getReportProperties().getMarginLeft());
            bodyStream.write(marginTopToken);
            bodyStream.writeIntAsString(getReportProperties().getMarginTop());
            bodyStream.write(marginRightToken);
            bodyStream.writeIntAsString(getReportProperties().getMarginRight());
            bodyStream.write(marginBottomToken);
            bodyStream.writeIntAsString(getReportProperties().getMarginBottom());
            bodyStream.write(viewKindToken);

            // If the last page was started but not finished, bookmarks added after the last
            // endPage are dropped.
            if (!pageFinished && getPages() != null) {
                getPages().setSize(savedOnSize);
            }
            // Must come last: it puts bodyStream, which now holds every table, in front of page 1.
            writeTrailer();
        } catch (Throwable ex) {
            // Only the first failure is kept in lastError; headerStreams is cleared so the partly
            // written header is not used.
            if (lastError == null) {
                lastError = ex;
            }
            headerStreams = null;
        }
    }

    /**
     * Gets the color list index of a certain color. The color is identified by its RGB value.<br>
     *
     * @param val         the RGB color.
     * @param isForeColor if the color is for foreground or not.
     * @return the index into the RTF color list or -1 if a color is transparent.
     */
    int registerColor(int val, boolean isForeColor) {
        // For a background (isForeColor false) a transparent value of -1 returns -1; for a
        // foreground it becomes black (0), so text always gets a color.
        if (val == -1) {
            if (!isForeColor) {
                return -1;
            }
            val = 0;
        }
        // Colors are looked up by boxed value. A new color is written as a table entry ending with
        // ';', and its index is its position in colorList, so the first color registered gets 0.
        // Registering 0x336699 first returns 0, and a second call returns 0 again without writing
        // anything.
        Integer ival = new Integer(val);
        int index = colorList.indexOf(ival);
        if (index == -1) {
            int red = (val & 0x00ff0000) >> 16;
            int green = (val & 0x0000ff00) >> 8;
            int blue = (val & 0x000000ff);

            colorTableStream.write(redToken);
            colorTableStream.writeIntAsString(blue);
            colorTableStream.write(greenToken);
            colorTableStream.writeIntAsString(green);
            colorTableStream.write(blueToken);
            colorTableStream.writeIntAsString(red);

            colorTableStream.write(';');
            index = colorList.size();
            colorList.addElement(ival);
        }
        return index;
    }

    /**
     * Obtains the index in the registered color list for the given color value.<br>
     *
     * @param color the color in rgb style: (r&lt;&lt;16 | g&lt;&lt;8 | b) or transparent (-1).
     * @return a RTF color index ranging from 0 till colorTableSize - 1.
     */
    public int getColorIndex(int color) {
        // Uses foreground mode, so a transparent value maps to black and the result is never -1.
        return registerColor(color, true);
    }

    /**
     * Gets the mapped RTF font index for element.
     */
    private int getFontIndex(AbstractFontElement element) {
        // Takes the element's font name, appends the code-page suffix and registers the result; if
        // the name cannot be read, the fontNames entry chosen by charsetIndexForCodePage is used
        // instead.
        int codePage = codePageIndex;
        String name;
        try {
            name = FontStyles.getFontName(element);
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            name = fontNames[charsetIndexForCodePage[codePage]];
        }
        // A codePageIndex outside 0..8, such as the -1 of a copied context, falls back to code
        // page 0 with no suffix; indices 0 and 8 have an empty suffix anyway.
        if (codePage < 0 || codePage >= codePageSuffixes.length) {
            codePage = 0;
        } else {
            name = name + codePageSuffixes[codePage];
        }
        return registerFont(name, codePage);
    }

    /**
     * Registers a font in the font table.
     *
     * @param fontName font name
     * @param charsetIndex the index of the charset
     * @return index to list
     */
    int registerFont(String fontName, int charsetIndex) {
        // Logical Java names are mapped first, so a logical name and the real name it maps to
        // share one entry.
        fontName = mapLogicalFont(fontName);
        int fontId = fontNameList.indexOf(fontName);
        if (fontId == -1) {
            // The charsetIndex argument is replaced by the index RtfFontMapper gives for the name,
            // and -1 is treated as 0.
            charsetIndex = RtfFontMapper.getCharsetIndex(fontName);
            if (charsetIndex == -1) {
                charsetIndex = 0;
            }
            // A new font gets the next position in fontNameList as its id (5 or higher after the
            // predefined fonts) and an entry in the open table; charset 0 is not written.
            fontId = fontNameList.size();
            fontNameList.addElement(fontName);

            fontTableStream.write(fontEntryStartToken);
            fontTableStream.writeIntAsString(fontId);
            if (charsetIndex > 0) {
                fontTableStream.write(charsetTokens[charsetIndex]);
            }
            fontTableStream.write(32);
            fontTableStream.write(BaseUtils.getBytes(fontName));
            fontTableStream.write(fontEntryEndToken);
        }
        return fontId;
    }

    /**
     * Maps Java logical fonts names to real font names.
     *
     * @param name the font name of the element to use.
     * @return the real font name, 'name' if no mapping exists.
     */
    private static String mapLogicalFont(String name) {
        // Compares case-insensitively with CCConstants.LOGICAL_FONT_NAMES; the position of the
        // match indexes fontMapping (serif, sans serif, monospaced). An unmatched name is returned
        // unchanged.
        String upperName = name.toUpperCase();
        for (int i = 0; i < CCConstants.LOGICAL_FONT_NAMES.length; i++) {
            if (CCConstants.LOGICAL_FONT_NAMES[i].equals(upperName)) {
                name = fontMapping[i];
                break;
            }
        }
        return name;
    }

    /**
     * <code>writeBorder</code> adds the appropriate tokens for a certain border specification to the output stream.<br>
     *
     * @param os         the output stream aka the RTF body
     * @param style      the border style constant
     * @param foreColor  the color index the border is painted with
     * @param lineWidth1 the width of the line
     */
    public static void writeBorder(MemoryStream os, int style, int foreColor, int lineWidth1) {
        // Writes a border without shadow; see writeBorderSpec for the width rules.
        writeBorderSpec(os, style, foreColor, lineWidth1, false);
    }

    /**
     * <code>writeBorderSpec</code> adds the appropriate tokens for a certain border specification to the output stream.
     *
     * @param os            the output stream aka the RTF body
     * @param style         the border style constant
     * @param registerColor the color index the border is painted with
     * @param lineWidth1    the width of the line in twips
     * @param shadow        if the drop shadow is activated
     */
    public static void writeBorderSpec(MemoryStream os, int style, int registerColor, int lineWidth1, boolean shadow) {
        // Style -1 writes an explicit none and 0 writes nothing, both with no color or width.
        // Styles 1 to 4 choose single, double, dash or dot, and any other style falls back to
        // single.
        switch (style) {
            case -1:
                os.write(borderNoneToken);
                return;
            case 0:
                return;
            case 1:
                os.write(borderSingleToken);
                break;
            case 2:
                os.write(borderDoubleToken);
                break;
            case 3:
                os.write(borderDashToken);
                break;
            case 4:
                os.write(borderDotToken);
                break;
            default:
                os.write(borderSingleToken);
                break;
        }
        // The color argument is a color table index, not an RGB value.
        os.write(borderColorToken);
        os.writeIntAsString(registerColor);
        int lineWidth = lineWidth1;
        boolean thickLine = false;
        boolean writeWidth = false;
        // A width of 15 twips is left implicit. Widths above 75 are capped at 150, halved and
        // marked thick (thin-thick with a shadow). So 15 writes no width, 60 writes \brdrw60, 120
        // writes \brdrw60 plus the thick keyword, and 400 writes \brdrw75 plus the thick keyword.
        if (lineWidth != 15) {
            if (lineWidth > 75) {
                // maximum line width is 150 twips, thick lines are written with the half width
                if (lineWidth > 150) {
                    lineWidth = 150;
                }
                lineWidth /= 2;
                thickLine = true;
            }
            writeWidth = true;
        }
        if (writeWidth) {
            os.write(borderWidthToken);
            os.writeIntAsString(lineWidth);
            if (thickLine) {
                if (shadow) {
                    os.write(borderThinThickToken);
                } else {
                    os.write(borderThickToken);
                }
            }
        }
    }

    /**
     * Computes the width a border of the given style needs.
     *
     * @param borderStyle the border style code
     * @param twips       the border width in twips
     * @return the width value for the given twips thickness
     */
    private static int scaleBorderWidth(int borderStyle, int twips) {
        // Width a side adds to a frame. Single, dashed and dotted add the given twips (doubled
        // only with useDoubleBorderWidth), double adds 5/2 of it with integer division, and none
        // or unknown styles add 0. Double with 30 twips gives 5*30/2 = 75.
        int lineWidth1 = 0;
        switch (borderStyle) {
            case 1:
            case 3:
            case 4:
                if (useDoubleBorderWidth) {
                    lineWidth1 = 2 * twips;
                    break;
                }
                lineWidth1 = twips;
                break;
            case 2:
                lineWidth1 = 5 * twips / 2;
                break;
            default:
                break;
        }
        return lineWidth1;
    }

    /**
     * Opens a rectangle drawing object and leaves it open; mergeSubreport closes it through
     * writeFrameRect once the subreport height is known.
     */
    private void writeCellBorders(MemoryStream body, Element cell) {
        // start shape and set anchor
        body.write(shapeStartToken);
        writeAnchor(body);
        body.write(rectToken);

        // A transparent background writes no fill.
        int fillColor = toRtfColor(BorderStyles.getBackColor((BorderProperties) cell));
        if (fillColor != -1) {
            writeFillColor(body, fillColor);
        }
        // Line style and color come from the left side only; a visible line with width 0 is drawn
        // 1 wide.
        int top = BorderStyles.getLeftLineStyle((BorderProperties) cell);
        int j = BorderStyles.getLineWidth((BorderProperties) cell);
        int lineColor = toRtfColor(BorderStyles.getLineColor((BorderProperties) cell));

        if (top != 0 && lineColor != -1) {
            if (top == 3) { // dashed
                body.write(dashToken);
            } else if (top == 4) { // dotted
                body.write(dotToken);
            }
            if (j == 0) {
                j = 1;
            }
            writeLineColor(body, lineColor);
        } else if (fillColor != -1) {
            writeLineColor(body, fillColor);
            j = 0;
        }
        // A width of 1 is not written.
        if (j != 1) {
            body.write(lineWidthToken);
            body.writeIntAsString(j);
        }
    }

    /**
     * Writes the rectangle bounds moved 15 twips (one pixel) up and left and enlarged by 15, then
     * closes the drawing object. For x 1500, y 900, w 3000, h 600 this gives
     * \dpx1485\dpy885\dpxsize3015\dpysize615.
     */
    private static void writeFrameRect(MemoryStream os, int w, int x, int y, int h) {
        os.write(dpxToken);
        os.writeIntAsString(x - 15);
        os.write(dpyToken);
        os.writeIntAsString(y - 15);
        os.write(dpxSizeToken);
        os.writeIntAsString(w + 15);
        os.write(dpySizeToken);
        os.writeIntAsString(h + 15);
        os.write('}');
    }

    /**
     * Writes frame coordinates and size.
     *
     * @param body          the RTF output stream
     * @param x             the x position
     * @param y             the y position
     * @param width         the width
     * @param height        the height
     * @param invertedImage if the height is written negative
     * @param drawBorder    if a border should be drawn
     */
    private void writeShapeBounds(MemoryStream body, int x, int y, int width, int height, boolean invertedImage,
                                  boolean drawBorder) {
        // Outside lists, a bordered frame first goes through writeBorderedShape, which separates
        // it from an identical frame just before it.
        if (!listItemActive && drawBorder && currentList == null) {
            writeBorderedShape(body, x, y, width, height, invertedImage);
        }
        // Coordinates are written as given, in twips: size first, then the absolute position.
        body.write(absWidthToken);
        body.writeIntAsString(width);
        body.write(absHeightToken);
        if (invertedImage) {
            // flip vertical coordinates
            body.writeIntAsString(-height);
        } else {
            body.writeIntAsString(height);
        }
        body.write(posXToken);
        body.writeIntAsString(x);
        body.write(posYToken);
        body.writeIntAsString(y);
    }

    /**
     * Writes a byte value into the given output stream and escapes the RTF special characters.
     *
     * @param value the byte value.
     */
    private static void writeEscapedByte(MemoryStream body, byte value) {
        // A tab becomes two spaces. A backslash or brace gets a backslash in front and then falls
        // through to be written itself, so '{' becomes \{; other bytes are written unchanged.
        switch (value) {
            case '\t':
                body.write(' ');
                body.write(' ');
                break;
            case '\\':
            case '{':
            case '}':
                body.write('\\');
            default:
                body.write(value);
                break;
        }
    }

    /**
     * Writes the bytes of a summary info text into the given output stream and escapes the RTF special characters.
     */
    private static void writeEscapedInfo(MemoryStream body, String text) {
        byte[] bytes = BaseUtils.getBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            writeEscapedByte(body, bytes[i]);
        }
    }

    /**
     * Writes a single char in escaped hex value into the RTF.
     *
     * @param value the char value.
     */
    private static void writeEscapedChar(MemoryStream body, char value) {
        // Writes \' and the hex form of the char's low byte, the 8-bit escape used for chars 0x80
        // to 0xFF under code page 0.
        body.write('\\');
        body.write('\'');
        body.writeByteAsHexString((byte) value);
    }

    /**
     * Called before each bookmark replay and from registerPageBookmark, so the next run always
     * states its color.
     */
    private void resetCurrentColor() {
        currentColor = -1; // forces color set
    }

    /**
     * <code>writeShapeStart</code> writes the first part of a shape object into the output.
     *
     * @param stream the output stream containing the RTF body
     */
    private void writeShapeStart(MemoryStream stream) {
        // Opens a drawing object with anchors; the caller must write the shape kind, its bounds
        // and a closing brace.
        stream.write(shapeStartToken);
        writeAnchor(stream);
    }

    /**
     * <code>writeLineColor</code> sets the line color of a shape object for the given RGB value.
     *
     * @param stream the output stream containing the RTF body
     * @param rgb    the color value
     */
    private static void writeLineColor(MemoryStream stream, int rgb) {
        // -1 writes nothing and leaves the reader's default line color. Otherwise three 8-bit
        // components are taken out by masking and shifting and each is written in decimal after
        // its keyword.
        if (rgb == -1) { // null/none
            return;
        }
        final int red = (rgb & 0x00ff0000) >> 16;
        final int green = (rgb & 0x0000ff00) >> 8;
        final int blue = (rgb & 0x000000ff);
        stream.write(lineRedToken);
        stream.writeIntAsString(blue);
        stream.write(lineGreenToken);
        stream.writeIntAsString(green);
        stream.write(lineBlueToken);
        stream.writeIntAsString(red);
    }

    /**
     * <code>writeFillColor</code> sets the fill color of a shape object for the given RGB value.
     *
     * @param stream the output stream containing the RTF body
     * @param rgb    the color value
     */
    private static void writeFillColor(MemoryStream stream, int rgb) {
        // Same as writeLineColor with fill keywords, followed by a solid fill pattern; -1 writes
        // nothing, so the shape has no fill.
        if (rgb == -1) { // null/none
            return;
        }
        final int red = (rgb & 0x00ff0000) >> 16;
        final int green = (rgb & 0x0000ff00) >> 8;
        final int blue = (rgb & 0x000000ff);
        stream.write(fillRedToken);
        stream.writeIntAsString(blue);
        stream.write(fillGreenToken);
        stream.writeIntAsString(green);
        stream.write(fillBlueToken);
        stream.writeIntAsString(red);
        stream.write(fillPatternToken);
    }

    /**
     * draws a line
     *
     * @param x1            the x position of the first point
     * @param y1            the y position of the first point
     * @param x2            the x position of the second point
     * @param y2            the y position of the second point
     * @param line          the LineElement
     * @param invertedImage if the line is added to the hollow layer
     */
    @Override
    protected void drawLine(int x1, int y1, int x2, int y2, Line line, boolean invertedImage) {
        int lw;
        // Root sections clip the end points to the printable area (paper minus margins), subreport
        // contexts to the paper size. With paper width 12240 and margins of 1440, an x of 10000
        // passes 12240 - 1440 once 1440 is added, so it becomes 9360.
        if (isRootContext()) { // only check paper for root sections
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
        lw = BorderStyles.getLineWidth(line);
        // Translates into page coordinates; offsetX and offsetY are the margins set in
        // beginDocument.
        x1 += getOffsetX() + offsetX + getContextX();
        y1 += getOffsetY() + offsetY;
        x2 += getOffsetX() + offsetX + getContextX();
        y2 += getOffsetY() + offsetY;
        // Normalizes so that (x1, y1) is the top-left end.
        if (x1 > x2) {
            int help = x1;
            x1 = x2;
            x2 = help;
        }
        if (y1 > y2) {
            int help = y1;
            y1 = y2;
            y2 = help;
        }
        int w = x2 - x1;
        int h = y2 - y1;
        boolean swapLine = false;
        // A line taller than it is wide becomes vertical at x1 plus half the width; otherwise it
        // becomes horizontal at y1 plus half the width, and diagonals are straightened. With lw
        // 30, a horizontal line from y 1000 is drawn at 1015.
        if (w < h) {
            x1 += (lw / 2);
            x2 = x1;
            swapLine = true;
        } else {
            y1 += (lw / 2);
            y2 = y1;
        }
        // A transparent line color is drawn black.
        int lc = toRtfColor(BorderStyles.getLineColor(line));
        if (lc == -1) {
            lc = 0;
        }
        // The style comes from the left side, falling back to the top side; style 0 draws nothing.
        int style = BorderStyles.getLeftLineStyle(line);
        if (style == 0) {
            style = BorderStyles.getTopLineStyle(line);
        }
        if (style == 0) {
            return;
        }

        // Inverted lines go to layer 1, all others to layer 0.
        final boolean hollow = invertedImage;
        int offset = writeLineShape(hollow ? 1 : 0, x1, y1, x2, y2, lc, style, lw);

        // handle double line
        if (style == 2) {
            if (swapLine) {
                x1 += 2 * lw;
                x2 = x1;
            } else {
                y1 += 2 * lw;
                y2 = y1;
            }
            offset += writeLineShape(hollow ? 1 : 0, x1, y1, x2, y2, lc, style, lw);
        }
    }

    /**
     * Writes a line shape. A line width of 0 is written as the default width.
     *
     * @return the height of the line shape
     */
    int writeLineShape(int hollow, int x1, int y1, int x2, int y2, int lineColor, int style, int lw) {
        // Each line gets its own stream on layer 1 (hollow) or 0. End points are written as given,
        // and the bounding box from the smaller corner with absolute extents. Widths 0 and 1 write
        // no width keyword, and styles 3 and 4 add dash or dot. Returns the vertical extent: 0 for
        // a horizontal line or style 0.
        if (style == 0) {
            return 0;
        }
        MemoryStream os = new MemoryStream();
        addObject(hollow, os);
        writeShapeStart(os);
        os.write(lineToken);
        int tmpx1 = Math.min(x1, x2);
        int tmpy1 = Math.min(y1, y2);
        int h = Math.abs(y1 - y2);
        // point coordinates
        os.write(dppxToken);
        os.writeIntAsString(x1);
        os.write(dppyToken);
        os.writeIntAsString(y1);
        os.write(dppxToken);
        os.writeIntAsString(x2);
        os.write(dppyToken);
        os.writeIntAsString(y2);
        // bounding rect
        os.write(dpxToken);
        os.writeIntAsString(tmpx1);
        os.write(dpyToken);
        os.writeIntAsString(tmpy1);
        os.write(dpxSizeToken);
        os.writeIntAsString(Math.abs(x1 - x2));
        os.write(dpySizeToken);
        os.writeIntAsString(h);
        // line width
        if (lw == 0) {
            lw = 1;
        } else if (lw != 1) {
            os.write(lineWidthToken);
            os.writeIntAsString(lw);
        }
        // line style
        if (style == 3) {
            os.write(dashToken);
        } else if (style == 4) {
            os.write(dotToken);
        }
        writeLineColor(os, lineColor);
        os.write('}');
        return h;
    }

    /**
     * draws a rectangle
     *
     * @param x         the x position of the first point
     * @param y         the y position of the first point
     * @param x2        the x position of the second point
     * @param y2        the y position of the second point
     * @param color     the line color
     * @param fillColor the fill color
     * @param style     the line style
     * @param lw        the line width
     * @param shadowed  if a shadow is drawn
     * @param stream    the stream to write to or null to create a new one
     * @param hollow    if the shape is added to the hollow layer
     * @return the height of the rectangle
     */
    int writeRectangle(int x, int y, int x2, int y2, int color, int fillColor, int style, int lw, boolean shadowed,
                       MemoryStream stream, boolean hollow) {
        // Normalizes to left/top with absolute size. A null stream is replaced by a new one added
        // to layer 1 for hollow shapes and layer 0 otherwise; a stream passed in is written to but
        // not added.
        final int invertedImage = hollow ? 1 : 0;
        int w = Math.abs(x2 - x);
        int h = Math.abs(y2 - y);
        int left = Math.min(x, x2);
        int top = Math.min(y, y2);
        if (stream == null) {
            stream = new MemoryStream();
            addObject(invertedImage, stream);
        }
        writeRectShape(stream, left, top, w, h, fillColor, style, color, lw);
        // Double style adds an inner rectangle inset 2*lw on each side: lw 20 on a 1000x500 box
        // gives a 920x420 box offset by 40.
        if (style == 2) {
            writeRectShape(stream, left + lw * 2, top + lw * 2, w - lw * 4, h - lw * 4, fillColor, style, color, lw);
        }
        // The shadow is two 40-twip lines in the line color along the bottom and right edges,
        // shifted by up to 40 twips (less for smaller boxes); the returned height grows by 40.
        if (shadowed) {
            // draw shadow path
            int offsetvx = Math.min(40, w);
            int offsetvy = Math.min(40, h);
            int shx1 = left - lw / 2 + offsetvx;
            int shx2 = left + w + lw / 2 + offsetvx;
            int shy1 = top + h + lw / 2 + offsetvy / 2;
            int shxz1 = left + w + lw / 2 + offsetvx / 2;
            int shxz2 = top - lw / 2 + offsetvy;
            int shxz3 = top + h + lw / 2 + offsetvy / 2;
            writeLineShape(invertedImage, shx1, shy1, shx2, shy1, color, 1, 40);
            writeLineShape(invertedImage, shxz1, shxz2, shxz1, shxz3, color, 1, 40);
            h += 40;
        }
        return h;
    }

    /**
     * This method renders a RTF line element using rectangle shapes.
     *
     * @param x1            the x position of the first point
     * @param y1            the y position of the first point
     * @param x2            the x position of the second point
     * @param y2            the y position of the second point
     * @param line          the {@link AbstractLineElement} that contains the line style definitions
     * @param invertedImage if the shape is added to the hollow layer
     */
    @Override
    protected void drawLineElement(int x1, int y1, int x2, int y2, AbstractLineElement line, boolean invertedImage) {
        // Draws the element as a rectangle. The style comes from the left side, or the top side
        // when the left is 0.
        final int lw = BorderStyles.getLineWidth(line);
        int style = BorderStyles.getLeftLineStyle(line);
        if (style == 0) {
            style = BorderStyles.getTopLineStyle(line);
        }
        final boolean swapLine = x1 == x2 || y1 == y2;
        // For a real box with a style, the corners are normalized and moved inward by half the
        // line width so the stroke stays inside: lw 20 turns x 100..500 into 110..490. A box with
        // zero width or height is passed on unchanged.
        if (style != 0 && !swapLine) {
            if (x1 > x2) {
                int help = x1;
                x1 = x2;
                x2 = help;
            }
            if (y1 > y2) {
                int help = y1;
                y1 = y2;
                y2 = help;
            }
            // compute proper double line width
            y1 += lw / 2;
            y2 -= lw / 2;
            x1 += lw / 2;
            x2 -= lw / 2;
        }
        final boolean hollow = invertedImage;
        writeRectangle(x1 + (offsetX + getOffsetX() + getContextX()), y1 + (offsetY + getOffsetY()),
                x2 + (offsetX + getOffsetX() + getContextX()), y2 + (offsetY + getOffsetY()),
                toRtfColor(BorderStyles.getLineColor(line)), toRtfColor(BorderStyles.getBackColor(line)), style, lw,
                BorderStyles.hasDropShadow(line), null, hollow);
    }

    /**
     * Null stays null; otherwise the whole array is encoded.
     */
    private static byte[] hexEncodeOrNull(byte[] rawData) {
        if (rawData == null) { // no image?
            return null;
        }
        return hexEncode(rawData, rawData.length);
    }

    /**
     * Encodes the first len bytes as uppercase hex, two chars per byte, high nibble first: 0xA5
     * becomes 'A','5', and the result has 2*len bytes. A len larger than the array returns null.
     */
    private static byte[] hexEncode(byte[] rawData, int len) {
        if (len > rawData.length) {
            return null;
        }
        byte[] data = new byte[2 * len];
        int di = 0;
        for (int i = 0; i < len; i++) {
            byte t1 = (byte) ((rawData[i] >> 4) & 0x0f);
            byte t2 = (byte) (rawData[i] & 0x0f);
            data[di++] = (byte) ((t1 > 9) ? (t1 + 0x37) : (t1 + 0x30));
            data[di++] = (byte) ((t2 > 9) ? (t2 + 0x37) : (t2 + 0x30));
        }
        return data;
    }

    /**
     * <code>startPage</code> is called to mark the begin of a new page.<br>
     */
    @Override
    protected void startPage() {
        // Only the root keeps pages; a subreport's output is merged into its parent instead.
        if (!isRootContext()) {
            return;
        }
        pageStream = new MemoryStream();
        // Every page after the first starts with a page break; inside a list the variant that
        // resets the paragraph first is used.
        if (pageCount > 0) {
            if (listLevel > 0) {
                pageStream.write(parBreakPageToken);
            } else {
                pageStream.write(pageBreakParToken);
            }
        }
        pageFinished = false;
    }

    /**
     * <code>endPage</code> is called at the end of a page. The collected page content is written to the page stream.
     */
    @Override
    protected void endPage(boolean lastPage) throws ReportException {
        // Ends an open section first, so its background shape gets its bounds and closing brace.
        if (currentSection != null) { // end open section
            endSection(currentSection, 0, 0);
        }
        // A child context hands an empty page at its context y to writePage and keeps its layers
        // for mergeSubreport.
        if (!isRootContext()) {
            writePage(new MemoryStream(), getContextY());
            return;
        }
        // Joins the layers from 2 (section backgrounds) down to 0 (content), so backgrounds come
        // first in the page stream.
        for (int level = 2; level >= 0; level -= 1) {
            for (int i = 0; i < pageStreams[level].size(); i++) {
                Object obj = pageStreams[level].elementAt(i);
                if (obj instanceof MemoryStream) {
                    ((MemoryStream) obj).writeTo(pageStream);
                } else if (obj instanceof byte[]) {
                    pageStream.write((byte[]) obj);
                }
            }
            if (level == 0) {
                bodyStartOffset = pageStream.size();
            }
        }

        // Empties the layers and spare lists for the next page.
        for (int i = 0; i < 3; i++) {
            if (pageStreams[i] != null) {
                pageStreams[i].setSize(0);
            }
            if (savedPageStreams[i] != null) {
                savedPageStreams[i].setSize(0);
            }
        }
        // Records the bookmark count, so writeBody can drop bookmarks of a page that is never
        // finished.
        if (getPages() != null) {
            savedOnSize = getPages().size();
        }
        // The pending page bookmark gets this page's 0-based number and the page stream size, and
        // is then cleared.
        if (pendingPage != null) {
            Object[] pageBounds = new Object[2];
            pageBounds[0] = new Integer(currentPageNumber - 1);
            pageBounds[1] = new Integer(bodyStartOffset);
            pendingPage.setPageBounds(pageBounds);
            pendingPage = null;
        }
        pageCount += 1;
        pageFinished = true;
        writePage(pageStream, 0);
        // -2 keeps writeBorderedShape from matching a frame of the previous page.
        for (int i = 0; i < lastBorderMargins.length; i++) {
            lastBorderMargins[i] = -2;
        }
    }

    /**
     * <code>beginDocument</code> writes the prefix for the document.
     */
    @Override
    protected void beginDocument() {
        // Every context gets its own text layout engine bound to itself.
        textLayout = RichTextLayoutEngine.create(this, new TextLayoutWriter(false, true));

        // Only the root writes the paper size, adding the landscape keyword when the paper is
        // wider than it is tall.
        if (isRootContext()) {
            bodyStream.write(paperWidthToken);
            bodyStream.writeIntAsString(getReportProperties().getPaperWidth());
            bodyStream.write(paperHeightToken);
            bodyStream.writeIntAsString(getReportProperties().getPaperHeight());
            if (getReportProperties().getPaperWidth() > getReportProperties().getPaperHeight()) {
                bodyStream.write(landscapeToken);
            }
            // Margins become the offsets added to every element coordinate, so positions are
            // absolute on the page, as the page-relative anchors expect.
            offsetX = getReportProperties().getMarginLeft();
            offsetY = getReportProperties().getMarginTop();
            namedImageCache = new HashMap<>();
        }

        setDocumentStarted(true);
    }

    /**
     * <code>drawBlobPicture</code> writes the actual blob data from the database.
     */
    @Override
    protected int drawBlobPicture(ImageElementWrapper wrapper, int ycoord) throws ReportException {
        // Evaluation errors are ignored and leave a null value; a value no decoder accepts draws
        // nothing and returns 0.
        AbstractPictureElement piacture = wrapper.getElement();
        Object blobVal = null;
        try {
            blobVal = getFieldEvaluator().evaluate(false, piacture.getField());
        } catch (ReportException argh) {
            // ignore the exception
        }
        ImageSource imageRaster = DecoderFactory.getDecoder(blobVal);
        if (imageRaster == null) {
            return 0;
        }
        // The decoder is given the element size in pixels, twips divided by 15.
        Image img = imageRaster.getImage(piacture.getWidth() / 15, piacture.getHeight() / 15);
        // An image that cannot be decoded logs UnknownBlobData and returns the element bottom
        // without writing a picture.
        if (img == null) { // the image is unknown or not supported
            String errMsg = Msg.getMsg("UnknownBlobData"); //$NON-NLS-1$
            DecoderFactory.getErrorImage(errMsg, piacture.getWidth() / 15, piacture.getHeight() / 15);
            BaseUtils.error(errMsg);
            return piacture.y + piacture.getHeight();
        }
        wrapper.setDecoder(imageRaster);
        writePictureData(wrapper, imageRaster, img);
        return piacture.y + piacture.getHeight();
    }

    /**
     * @param wrapper ElementRenderer of the element to be drawn.
     * @param raster  the decoder of the image
     * @param img     image to be drawn
     */
    private void writePictureData(ImageElementWrapper wrapper, ImageSource raster, Image img) {
        // Writes a picture into its own buffer, which becomes the current stream so drawBorder
        // writes the frame into it. The image is transformed, and its bounds are computed and
        // clipped to the element box.
        MemoryStream bufferStream = new MemoryStream();
        AbstractPictureElement piacture = wrapper.getElement();

        setCurrentStream(bufferStream);
        String pictureName = PictureHelper.getPictureName(piacture);
        Image originalImage = img;
        Rectangle opaqueBounds = new Rectangle(piacture.x, piacture.y, piacture.getWidth(), piacture.getHeight());
        // An earlier border asked for a paragraph reset before the next picture.
        if (needsPardPrefix) {
            bufferStream.writeASCII("\\pard");
            needsPardPrefix = false;
        }
        drawBorder(opaqueBounds.x, opaqueBounds.y, opaqueBounds.width, opaqueBounds.height, (BorderProperties) piacture, bufferStream);
        Image writerImage = PictureHelper.transformImage(img, piacture);
        Rectangle newImgDim = PictureHelper.getImageBounds(wrapper, writerImage, opaqueBounds);
        newImgDim.setBounds(Math.max(newImgDim.x, opaqueBounds.x), Math.max(newImgDim.y, opaqueBounds.y),
                Math.min(newImgDim.width, opaqueBounds.width), Math.min(newImgDim.height, opaqueBounds.height));
        Image opaqueImage = clipImage(writerImage, opaqueBounds, newImgDim);
        // Only pictures at least 15 twips (one pixel) wide and high are written.
        if (opaqueImage != null && opaqueBounds.width >= 15 && opaqueBounds.height >= 15) {
            // Scaling options 0 and 6, and elements that keep the image size, are not rescaled;
            // otherwise the image is scaled to the element size in pixels divided by the rendering
            // factors.
            boolean recalculate = piacture.getScalingOption() != 0 && piacture.getScalingOption() != 6
                    && !ElementVisibility.keepsImageSize(piacture);
            if (recalculate) {
                opaqueImage = PictureHelper.scaleImage(opaqueImage, (int) Math.round(opaqueBounds.width / wrapper.getWidthRenderingFactor() / 15.0),
                        (int) Math.round(opaqueBounds.height / wrapper.getHeightRenderingFactor() / 15.0), ElementVisibility.getAlignment(piacture),
                        PictureHelper.getScalingMode(piacture));
            }
            // Alignment 2 centers and 3 aligns right; other values keep the default.
            switch (ElementVisibility.getAlignment(piacture)) {
                case 2:
                    bufferStream.write(alignCenterToken);
                    break;
                case 3:
                    bufferStream.write(alignRightToken);
                    break;
                default:
                    break;
            }
            boolean useWMF = true;
            int origImgW = opaqueImage.getWidth(ImageUtils.OBSERVER);
            int origImgH = opaqueImage.getHeight(ImageUtils.OBSERVER);
            byte[] imgData = null;
            // The source bytes are chosen in order: first bytes cached under the picture name,
            // then the decoder's original buffer. The buffer is used only when the image was not
            // changed, came from a GifJpegDecoder, the element is type 46 and it has no source.
            if (pictureName != null) {
                imgData = imageCacheByName().get(pictureName);
            }
            if (imgData == null && opaqueImage == originalImage && raster instanceof GifJpegDecoder && piacture.type == 46) {
                String source = PictureHelper.getSource((Picture) piacture);
                if (source == null || source.length() == 0) { // the original image data can be used
                    imgData = raster.getBuffer();
                }
            }
            // JPEG or PNG bytes are embedded unchanged; anything else, such as a GIF buffer, falls
            // through to PNG encoding.
            if (imgData != null) {
                if (isJpeg(imgData)) {
                    writeBlipImage(jpegBlipToken, origImgW, origImgH, newImgDim.width, newImgDim.height, imgData, bufferStream);
                    useWMF = false;
                } else if (isPng(imgData)) {
                    writeBlipImage(pngBlipToken, origImgW, origImgH, newImgDim.width, newImgDim.height, imgData, bufferStream);
                    useWMF = false;
                }
            }
            // For a type 46 picture without a source and with an unchanged image, its
            // cachedImageData is used before a new PNG is encoded.
            if (useWMF) {
                imgData = null;
                Picture pict = null;
                if (piacture.type == 46) {
                    pict = (Picture) piacture;
                    if (pict.cachedImageData != null && PictureHelper.getSource(pict).length() == 0 && opaqueImage == originalImage) {
                        imgData = pict.cachedImageData;
                    }
                }
                if (imgData == null) {
                    imgData = ImageEncoder.toPng(opaqueImage);
                }
                if (imgData != null) {
                    // Stores the PNG on the picture when it had none, has a source, or its image
                    // was changed.
                    if (pict != null && (pict.cachedImageData == null || PictureHelper.getSource(pict).length() > 0 || opaqueImage != originalImage)) {
                        pict.cachedImageData = imgData;
                    }
                    writeBlipImage(pngBlipToken, origImgW, origImgH, newImgDim.width, newImgDim.height, imgData, bufferStream);
                }
            }
            // The first bytes written for a picture name are kept for later pictures with the same
            // name.
            if (pictureName != null && imgData != null && !imageCacheByName().containsKey(pictureName)) {
                imageCacheByName().put(pictureName, imgData);
            }
        } else if (bufferStream != null && bufferStream.size() != 0) {
            // keep the stream to render the border
            bufferStream.writeASCII("\\par");
            addObject(0, bufferStream);
        }
    }

    /**
     * Child contexts walk up to the root, so all contexts share one name cache.
     */
    private HashMap<String, byte[]> imageCacheByName() {
        if (!isRootContext()) {
            return ((ReportRenderContext) getParentContext()).imageCacheByName();
        }
        return this.namedImageCache;
    }

    /**
     * <code>drawBean</code> renders a java bean.
     */
    @Override
    protected void drawBean(JavaBean bean) {
        // The bean paints through a new ReportGraphics into a PathEncoder sized to the bean, and
        // writeBeanImage writes the encoded result as a picture frame. currentBean is set only
        // during painting so flushChart can read its borders; registered graphics are disposed
        // afterwards.
        if (getCurrentStream() == null) {
            setCurrentStream(new MemoryStream());
        }
        setDrawingBean(true);
        getCurrentStream().write(pardToken);
        setupBeanEncoder(bean);
        currentBean = bean;
        bean.draw(createGraphics());
        writeBeanImage(bean);
        disposeGraphics();
        currentBean = null;
        setDrawingBean(false);
    }

    /**
     * The offsets are the bean position plus the context and page offsets; elementWidth and
     * elementHeight let getChartEncoder rebuild an encoder of the same size.
     */
    private void setupBeanEncoder(JavaBean bean) {
        encoder = new PathEncoder(bean.getWidth(), bean.getHeight(), isDrawingChart());
        textOffsetX = bean.getX();
        textOffsetY = bean.getY();
        elementWidth = bean.getWidth();
        elementHeight = bean.getHeight();
        textOffsetX += getContextX() + getOffsetX();
        textOffsetY += getContextY() + getOffsetY();
    }

    /**
     * Writes nothing when the encoder was already flushed and reset during painting.
     */
    private void writeBeanImage(JavaBean bean) {
        if (encoder != null) {
            writeImageBytes(encoder.encode(), bean, false);
        }
    }

    /**
     * <code>drawPicture</code> writes this image<br>
     */
    @Override
    protected int drawPicture(ImageElementWrapper wrapper, int y) {
        // Any failure is stored as the engine's error message; the element bottom is returned in
        // every case.
        Picture piacture = (Picture) wrapper.getElement();
        try {
            ImageSource source = PictureHelper.getDecoder(piacture);
            wrapper.setDecoder(source);
            final Image img = PictureHelper.getImage(piacture);
            if (img == null) {
                BaseUtils.error("can not get image data");
                return (piacture.y + piacture.getHeight());
            }
            writePictureData(wrapper, source, img);
        } catch (Throwable e) {
            getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);
        }
        return piacture.y + piacture.getHeight();
    }

    /**
     * <code>drawChart</code> writes this chart.
     */
    @Override
    protected int drawChart(Chart2 chart2) {
        // The layer-0 size is saved so that output from a partly drawn chart can be cut off when
        // vector drawing is not supported.
        int saveBodySize = pageStreams[0].size();
        try {
            // Chart position in page twips, used by writeImageRaw and exposed through
            // getTextOffsetX/Y.
            textOffsetX = chart2.x + getContextX() + getOffsetX();
            textOffsetY = chart2.y + getContextY() + getOffsetY();
            setDrawingChart(true);
            if (chart2.getPlot() instanceof PiePlot) {
                setDrawingPie(true);
            }
            // The chart draws through createGraphics into this encoder, and the encoded paths are
            // written as a scaled picture.
            encoder = new PathEncoder(chart2.getWidth(), chart2.getHeight(), isDrawingChart());
            drawBorder(chart2.x, chart2.y, chart2.getWidth(), chart2.getHeight(), (BorderProperties) chart2, elementStream);
            final ReportGraphics g2 = createGraphics();
            chart2.draw(g2);
            if (g2.encoder == null) {
                BaseUtils.warning("graphics is already disposed");
                return chart2.y + chart2.getHeight();
            }
            byte[] bounds = encoder.encode();
            setDrawingChart(false);
            setDrawingPie(false);
            writeScaledImageBytes(bounds, chart2, false);
        } catch (ChartSupport.UnsupportedRenderException ex) {
            // render the chart as image instead
            pageStreams[0].setSize(saveBodySize);
            // Fallback: the chart is drawn into a bitmap, the bitmap into a fresh encoder, and the
            // result is written as a raw picture at the chart offsets with no border color.
            encoder = null;
            final Image imgr = renderChartImage(chart2);
            encoder = new PathEncoder(chart2.getWidth(), chart2.getHeight(), isDrawingChart());
            createGraphics().drawImage(imgr, 0, 0, null);
            writeImageRaw(encoder.encode(), 0, 0, chart2.getWidth(), chart2.getHeight(), -1, false, 0, 0, 0, 0, 0);
        } catch (Throwable ex) {
            // Other failures only set the engine's error message; the chart bottom is still
            // returned.
            getEngine().setErrorMsg(ex.getMessage());
        } finally {
            setDrawingChart(false);
            setDrawingPie(false);
        }
        textOffsetX = 0;
        textOffsetY = 0;
        disposeGraphics();
        return chart2.y + chart2.getHeight();
    }

    /**
     * Initialize the shape stream for shape background
     *
     * @param body  output stream for rtf body
     * @param color back color
     */
    private void writeShapeBorder(MemoryStream body, int color) {
        // A transparent color clears shapeStream and writes nothing; otherwise a filled rectangle
        // drawing object is opened, and writeShapeRect completes it in endSection.
        if (color == -1) { // null/none
            shapeStream = null;
            return;
        }
        body.write(shapeStartToken);
        writeAnchor(body);
        body.write(rectToken);
        writeFillColor(body, color);
    }

    /**
     * used for background color drawing
     */
    private void writeShapeRect(MemoryStream os, int x, int y, int w, int h) {
        // Adds the margin and page offsets (not the context offset), writes the bounds with a
        // hollow outline and closes the drawing object.
        x += offsetX + getOffsetX();
        y += offsetY + getOffsetY();
        os.write(dpxToken);
        os.writeIntAsString(x);
        os.write(dpyToken);
        os.writeIntAsString(y);
        os.write(dpxSizeToken);
        os.writeIntAsString(w);
        os.write(dpySizeToken);
        os.writeIntAsString(h);
        os.write(lineHollowToken);
        os.write('}');
    }

    /**
     * <code>beginSection</code> is called with a reference to a new section. The current text attributes and the
     * sizes of the page streams are saved so the section can be restored.
     */
    @Override
    protected void beginSection(SectionRenderer sectionRenderer, int height) {
        super.beginSection(sectionRenderer, height);
        sectionDone = false;

        currentSection = sectionRenderer;
        savedBold = bold;
        savedItalic = italic;
        savedColor = currentColor;
        savedUnderline = underline;
        savedStrike = strike;

        // Layer sizes let restoreSection drop everything written for this section.
        for (int i = 0; i < 3; i++) {
            savedPageCounts[i] = pageStreams[i].size();
        }
        savedPendingPage = pendingPage;

        // With a visible back color, a background rectangle is opened on layer 2, below all
        // content; endSection writes its bounds.
        int c = toRtfColor(sectionRenderer.getBackColor());
        if (c != -1) { // do we have a background color ?
            shapeStream = new MemoryStream();
            addObject(2, shapeStream);
            writeShapeBorder(shapeStream, c);
        } else {
            shapeStream = null;
        }
    }

    /**
     * @param section the section renderer
     * @param x       the width of the section
     * @param y       the height of the section
     * @see com.inet.report.ReportContext#endSection(SectionRenderer, int, int)
     */
    @Override
    protected void endSection(SectionRenderer section, int x, int y) {
        // A renderer without a model section only logs in debug mode.
        Section s = section.getSection();
        if (s == null) { // virtual section
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("writeSectionHeader:null section)");
            }
            return;
        }

        // The background gets the section's own x and y with the passed width and height.
        if (shapeStream != null) {
            int w = x;
            int h = y;
            writeShapeRect(shapeStream, s.x, s.y, w, h);
        }
        currentSection = null;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.ReportContext#drawSection()
     */
    @Override
    protected void drawSection(SectionRenderer sectionRenderer, int height) {
    }

    /**
     * <code>addObject</code> adds a object to the current page or section. A byte array or an instance of
     * MemoryStream is expected.
     *
     * @param level  is the layer on which the object is added.
     * @param object the object.
     */
    void addObject(int level, Object object) {
        // level must be 0, 1 or 2. Entries are written out by endPage, or moved into a parent by
        // mergeSubreport.
        pageStreams[level].addElement(object);
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    protected void beginSubreport(ReportContext sub, Subreport reportElement) {
        super.beginSubreport(sub, reportElement);
        // Saves this context's state, then gives the subreport the current attributes so it does
        // not repeat tokens that are already in effect.
        saveState();
        subreportActive = false;
        ReportRenderContext subContext = (ReportRenderContext) sub;
        subContext.bold = bold;
        subContext.italic = italic;
        subContext.currentColor = currentColor;
        subContext.underline = underline;
        subContext.strike = strike;

        // write the shape background and borders into a stream
        // insert this stream to the current section so it is automatically
        // properly moved between sections
        int bg = toRtfColor(BorderStyles.getBackColor(reportElement));
        // A frame stream is made only for a background or a visible line on some side; it goes to
        // layer 0 ahead of the subreport content that mergeSubreport appends later.
        boolean borderUsed = toRtfColor(BorderStyles.getLineColor(reportElement)) != -1
                && (BorderStyles.getTopLineStyle(reportElement) != 0 || BorderStyles.getRightLineStyle(reportElement) != 0
                || BorderStyles.getBottomLineStyle(reportElement) != 0 || BorderStyles.getLeftLineStyle(reportElement) != 0);
        if (bg == -1 && !borderUsed) {
            subreportStream = null;
        } else {
            subreportStream = new MemoryStream();
            addObject(0, subreportStream);
            writeCellBorders(subreportStream, reportElement);
        }
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    protected void endSubreport(ReportContext sub, Subreport reportElement) {
        // Without merged content the frame is emptied and the saved attributes come back; after a
        // merge, the attributes taken from the subreport stay.
        if (!subreportActive && subreportStream != null) {
            // nothing was added in the subreport, so remove the stream again
            subreportStream.setLength(0);
        }
        if (!subreportActive) {
            restoreState();
        }
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    protected void mergeSubreport(ReportContext sub, Subreport reportElement, int yCoord, boolean isLast, byte[] content)
            throws ReportException {
        // An on-demand subreport only inserts a trailer through insertTrailer, with a copy of the
        // element and its height.
        if (reportElement.onDemand) {
            // subreport on demand
            insertTrailer(createCopyOf(reportElement), reportElement.getHeight());
            return;
        }
        // Continues with the subreport's final attributes, since its output is spliced in
        // unchanged.
        ReportRenderContext subContext = (ReportRenderContext) sub;
        bold = ((ReportRenderContext) sub).bold;
        italic = ((ReportRenderContext) sub).italic;
        currentColor = ((ReportRenderContext) sub).currentColor;
        underline = ((ReportRenderContext) sub).underline;
        strike = ((ReportRenderContext) sub).strike;

        // complete the border stream of the subreport to get the correct height
        if (subreportStream != null) {
            // The frame height is yCoord; the position adds the context, element, margin and page
            // offsets.
            writeFrameRect(subreportStream, reportElement.getWidth(), getContextX() + reportElement.x + offsetX + getOffsetX(),
                    getContextY() + reportElement.y + offsetY + getOffsetY(), yCoord);
        }

        // The child's layers 2, 1 and 0 are appended in that order to this context's level 0 and
        // then emptied, so the child's backgrounds come before its content.
        for (int level = 2; level >= 0; level -= 1) {
            for (int i = 0; i < subContext.pageStreams[level].size(); i++) {
                pageStreams[0].addElement(subContext.pageStreams[level].elementAt(i));
            }
            subContext.pageStreams[level].setSize(0);
        }
        subreportActive = true;
    }

    /**
     * <code>restoreSection</code> resets the page streams and text attributes to the state at the beginning of the
     * last section.
     */
    @Override
    protected void restoreSection(SectionRenderer sec, boolean isFinish) throws ReportException {
        // Runs at most once per section and is also skipped after finishSection, so finished
        // output is kept.
        if (sectionDone) {
            return;
        }
        sectionDone = true;
        for (int j = 0; j < 3; j++) {
            // separate the current section from the section content
            pageStreams[j].setSize(savedPageCounts[j]);
        }
        bold = savedBold;
        italic = savedItalic;
        currentColor = savedColor;
        underline = savedUnderline;
        strike = savedStrike;
        pendingPage = savedPendingPage;
    }

    /**
     * Draws a text element.
     */
    @Override
    protected int drawText(Text text, int ycoord) throws ReportException {
        MemoryStream stream;
        // An empty current stream is reused; otherwise a new stream is made, which
        // drawElementInternal adds to layer 0.
        if ((getCurrentStream() != null) && (getCurrentStream().size() == 0)) {
            // avoid creating a new stream if this is the first entry
            stream = getCurrentStream();
        } else {
            stream = new MemoryStream(80);
        }
        return drawElementInternal(text, stream, ycoord);
    }

    /**
     * Draw the RTF specific hyperlink for a text element.
     *
     * @see com.inet.report.ReportContext#drawElementText(int, int, int, int, Element, MemoryStream)
     */
    @Override
    protected void drawElementText(int x, int y, int w, int h, Element element, MemoryStream body) {
        // Converts twips to pixels (divided by 15) after adding the context and page offsets, and
        // drawHyperlink multiplies back; integer division drops the remainder, so 1510 twips
        // becomes 100 pixels and returns as 1500.
        String link = ElementVisibility.getHyperlink(element);
        drawHyperlink((x + getContextX() + getOffsetX()) / 15, (y + getContextY() + getOffsetY()) / 15, w / 15,
                h / 15, link, link);
    }

    /**
     * Render a hyperlink.<br>
     * Nothing is written if the link is empty.<br>
     *
     * @param x    position of the hyperlink in pixel
     * @param y    position of the hyperlink in pixel
     * @param w    width of the hyperlink in pixel
     * @param h    height of the hyperlink in pixel
     * @param link the hyperlink destination
     * @param txt  the text of the link
     */
    @Override
    public void drawHyperlink(int x, int y, int w, int h, String link, String txt) {
        MemoryStream body = new MemoryStream();
        // Null or blank links write nothing.
        if (link != null && link.trim().length() != 0) {
            // Converts pixels back to twips and adds the page margins.
            x = x * 15 + offsetX;
            y = y * 15 + offsetY;
            writeFramePosition(body);
            writeShapeBounds(body, x, y, w * 15, h * 15, false, true);
            writeHyperlinkField(body, link);
            writeFieldEnd(body);
            addObject(0, body);
            // Makes the next text run write its color again after the field groups.
            currentColor = -1;
        }
    }

    /**
     * Draws a field element.
     */
    @Override
    protected int drawField(FieldElement listValue, int ycoord) throws ReportException {
        MemoryStream stream;
        // Same stream reuse as drawText.
        if (getCurrentStream() != null && getCurrentStream().size() == 0) {
            // avoid creating a new stream if this is the first entry
            stream = getCurrentStream();
        } else {
            stream = new MemoryStream(80);
        }
        return drawElementInternal(listValue, stream, ycoord);
    }

    /**
     * Adds the date time info to the info stream.
     *
     * @param date the datetime for the field.
     */
    private void writeDateTime(Date date) {

        // Uses the default time zone; the hour is written as 0 to 23.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        infoStream.write(yearToken);
        infoStream.writeIntAsString(calendar.get(Calendar.YEAR));
        infoStream.write(monthToken);
        // Calendar months start at 0, so July is written as \mo7.
        infoStream.writeIntAsString(calendar.get(Calendar.MONTH) + 1); // January is 0 for java, RTF uses 1-12
        infoStream.write(dayToken);
        infoStream.writeIntAsString(calendar.get(Calendar.DAY_OF_MONTH));
        infoStream.write(hourToken);
        infoStream.writeIntAsString(calendar.get(Calendar.HOUR_OF_DAY));
        infoStream.write(minuteToken);
        infoStream.writeIntAsString(calendar.get(Calendar.MINUTE));
        infoStream.write(secondToken);
        infoStream.writeIntAsString(calendar.get(Calendar.SECOND));
        infoStream.write('}');
    }

    /**
     * Writes the info tokens to the body stream.
     */
    private void writeInfo() {
        // Builds the info group. Title, subject, author, keywords and comments are written escaped
        // when non-empty; the creator goes in a document comment; the creation time is written
        // when known and the revision time always. The group is appended to bodyStream after the
        // tables.
        infoStream = new MemoryStream();
        infoStream.write(infoStartToken);
        if (getSummaryInfo().getReportTitle() != null && getSummaryInfo().getReportTitle().length() > 0) {
            infoStream.write(titleToken);
            writeEscapedInfo(infoStream, getSummaryInfo().getReportTitle());
            infoStream.write('}');
        }
        if (getSummaryInfo().getSubject() != null && getSummaryInfo().getSubject().length() > 0) {
            infoStream.write(subjectToken);
            writeEscapedInfo(infoStream, getSummaryInfo().getSubject());
            infoStream.write('}');
        }
        if (getSummaryInfo().getAuthor() != null && getSummaryInfo().getAuthor().length() > 0) {
            infoStream.write(authorToken);
            writeEscapedInfo(infoStream, getSummaryInfo().getAuthor());
            infoStream.write('}');
        }
        if (getSummaryInfo().getKeywords() != null && getSummaryInfo().getKeywords().length() > 0) {
            infoStream.write(keywordsToken);
            writeEscapedInfo(infoStream, getSummaryInfo().getKeywords());
            infoStream.write('}');
        }
        if (getSummaryInfo().getComments() != null && getSummaryInfo().getComments().length() > 0) {
            infoStream.write(commentToken);
            writeEscapedInfo(infoStream, getSummaryInfo().getComments());
            infoStream.write('}');
        }
        if (creator != null && creator.length() > 0) {
            infoStream.write(docCommentToken);
            infoStream.write(creatorPrefixToken);
            infoStream.write(BaseUtils.getBytes(creator));
            infoStream.write('}');
        }
        if (getSummaryInfo().getCreated() != null) {
            infoStream.write(createTimeToken);
            writeDateTime(getSummaryInfo().getCreated());
        }

        infoStream.write(revTimeToken);
        writeDateTime(getRevisionDate());
        infoStream.write('}'); // end info
        // move to rtf header
        infoStream.writeTo(bodyStream);
        infoStream = null;
    }

    /**
     * Image conversion is not supported, always returns null.
     */
    private static byte[] convertImage(Image img, String format) {
        // Returns null for every argument, so writeImageBytes and writeScaledImageBytes write
        // nothing when they are given an Image.
        if (img == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
            return null;
        }
        return null;
    }

    /**
     * Writes already encoded bytes as a picture frame with a box border at the element's position.
     * With cache set, the hex data is looked up in and stored into imageCache, keyed by imageData.
     */
    private void writeImageBytes(Object imageData, Element element, boolean cache) {
        if (imageData == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        // Element size scaled by 127/72: a width of 720 gives 1270.
        int twipslength = element.getWidth() * 127 / 72;
        int twipsheight = element.getHeight() * 127 / 72;

        int x = element.x + getContextX() + offsetX + getOffsetX();
        int y = element.y + getContextY() + offsetY + getOffsetY();

        final Object entry = cache ? imageCache.get(imageData) : null;
        byte[] data;
        if (entry == null) {
            byte[] rawData;
            if (imageData instanceof Image) {
                rawData = convertImage((Image) imageData, "emf");
                if (rawData == null) {
                    return;
                }
            } else {
                if (!(imageData instanceof byte[])) {
                    BaseUtils.error("error image type " + imageData.getClass());
                    return;
                }
                rawData = (byte[]) imageData;
            }
            data = hexEncodeOrNull(rawData);
            if (cache) {
                imageCache.put(imageData, data);
            }
        } else {
            data = (byte[]) entry;
        }

        MemoryStream bufferStream = new MemoryStream();

        int bw = 0;
        int bc = toRtfColor(BorderStyles.getLineColor((BorderProperties) element));
        boolean borderShadowed = BorderStyles.hasDropShadow((BorderProperties) element);
        // A shadow with no line color gives the box a black color.
        if (borderShadowed && bc == -1) {
            // Otherwise we would set "\\box\\brdrs\\brdrw" without subsequent border color information
            bc = 0; // default to black
        }
        if (bc != -1 && (BorderStyles.getTopLineStyle((BorderProperties) element) != 0
                || BorderStyles.getRightLineStyle((BorderProperties) element) != 0
                || BorderStyles.getBottomLineStyle((BorderProperties) element) != 0
                || BorderStyles.getLeftLineStyle((BorderProperties) element) != 0
                || borderShadowed)) {
            // Box width: 15 stays as is; above 150 is capped at 150; above 75 is halved; 0 or less
            // becomes 15. So 100 becomes 50 and 200 becomes 75.
            bw = BorderStyles.getLineWidth((BorderProperties) element);
            if (bw != 15) {
                if (bw > 150) {
                    bw = 150;
                }
                if (bw > 75) {
                    bw /= 2;
                } else if (bw <= 0) { // very thin line
                    bw = 15;
                }
            }
        }
        // set pard and anchor in order to make it inline
        bufferStream.write(pardToken);
        // The frame width adds two border widths, or three with a shadow: 3000 with bw 50 and a
        // shadow gives 3150.
        int realW = borderShadowed ? (element.getWidth() + 3 * bw) : (element.getWidth() + 2 * bw);
        writeFramePosition(bufferStream);
        writeShapeBounds(bufferStream, x, y, realW, element.getHeight(), false, true);
        bufferStream.write(pictStartToken);
        bufferStream.writeIntAsString(twipslength);
        bufferStream.write(pictHeightToken);
        bufferStream.writeIntAsString(twipsheight);

        if (bw != 0) {
            int c = getColorIndex(bc);
            bufferStream.write(boxBorderToken);
            bufferStream.writeIntAsString(bw);
            bufferStream.write(borderColorToken);
            bufferStream.writeIntAsString(c);
        }

        if (borderShadowed) {
            bufferStream.write(borderShadowToken);
        }

        bufferStream.write(emfBlipToken);
        // Header, hex data and closing are added as three separate layer-0 entries, so the data
        // array is not copied.
        addObject(0, bufferStream);
        addObject(0, data);
        addObject(0, groupParEndToken);
    }

    /**
     * Writes encoded bytes as a picture frame at textOffsetX/Y plus the margins, without the
     * repeat check for bordered frames. pl, pr, pt and pb only decide whether a border exists.
     */
    private void writeImageRaw(Object imageData, int x, int y, int w, int h, int borderC, boolean shadowed, int bw, int pl, int pr, int pt, int pb) {
        if (imageData == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }

        // Size scaled by 127/72, as in writeImageBytes.
        int twipslength = w * 127 / 72;
        int twipsheight = h * 127 / 72;

        int realX = textOffsetX + offsetX;
        int realY = textOffsetY + offsetY;
        byte[] data = hexEncodeOrNull((byte[]) imageData);
        MemoryStream bufferStream = new MemoryStream();
        if (shadowed && borderC == -1) { // Otherwise we would set "\\box\\brdrs\\brdrw" without
            // subsequent border color information
            borderC = 0; // default to black
        }
        // The width is normalized as in writeImageBytes, but only when a border exists and bw is
        // not 15; the 0 passed by flushChart becomes 15 when there is a border.
        if (borderC != -1 && (pl != 0 || pb != 0 || pr != 0 || pt != 0 || shadowed) && bw != 15) {
            if (bw > 150) {
                bw = 150;
            }
            if (bw > 75) {
                // create a thin border instead
                bw /= 2;
            } else if (bw <= 0) { // very thin line
                bw = 15;
            }
        }
        // set pard in order to make it inline
        if (!suppressParStart) {
            // Left out once when drawBorder set suppressParStart; the flag is cleared at the end.
            bufferStream.write(pardToken);
        }

        int realW = shadowed ? (w + 3 * bw) : (w + 2 * bw);
        writeFramePosition(bufferStream);
        writeShapeBounds(bufferStream, realX, realY, realW, h, false, false);
        bufferStream.write(pictStartToken);
        bufferStream.writeIntAsString(twipslength);
        bufferStream.write(pictHeightToken);
        bufferStream.writeIntAsString(twipsheight);

        if (bw != 0) {
            int c = getColorIndex(borderC);
            bufferStream.write(boxBorderToken);
            bufferStream.writeIntAsString(bw);
            bufferStream.write(borderColorToken);
            bufferStream.writeIntAsString(c);
        }

        if (shadowed) {
            bufferStream.write(borderShadowToken);
        }

        bufferStream.write(emfBlipToken);
        addObject(0, bufferStream);
        addObject(0, data);
        addObject(0, groupParEndToken);
        suppressParStart = false;
    }

    /**
     * Render buffers are RtfState snapshots.
     */
    @Override
    protected RenderBuffer createRenderBuffer() {
        return new RtfState();
    }

    /**
     * Records the layer sizes and text attributes so restoreRenderBuffer can cut the layers back
     * and restore the attributes; saveState and restoreState use the same pair.
     */
    @Override
    protected void saveRenderBuffer(RenderBuffer buffer) {
        RtfState state = (RtfState) buffer;
        for (int i = 0; i < 3; i++) {
            state.pageCounts[i] = pageStreams[i].size();
        }
        state.bold = bold;
        state.italic = italic;
        state.color = currentColor;
        state.underline = underline;
        state.strike = strike;
        state.pendingPage = pendingPage;
    }

    /**
     * Cuts every layer back to its saved size and restores the attributes and pending bookmark.
     */
    @Override
    protected void restoreRenderBuffer(RenderBuffer buffer) {
        RtfState state = (RtfState) buffer;
        for (int i = 0; i < 3; i++) {
            pageStreams[i].setSize(state.pageCounts[i]);
        }
        bold = state.bold;
        italic = state.italic;
        currentColor = state.color;
        underline = state.underline;
        strike = state.strike;
        pendingPage = state.pendingPage;
    }

    @Override
    protected boolean supportsRenderBuffer() {
        return true;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    /**
     * Writes the border tokens of a cell.
     *
     * @param properties   the border properties
     * @param stream       the RTF output stream
     * @param clearMissing if borders that were set before and are now missing are written as "none"
     */
    void writeBorders(BorderProperties properties, MemoryStream stream, boolean clearMissing) {
        // A transparent line color writes nothing unless clearMissing is set; in that case the
        // color becomes black through getColorIndex.
        int lineColor = toRtfColor(BorderStyles.getLineColor(properties));
        if (lineColor == -1 && !clearMissing) {
            return;
        }
        int colorIndex = getColorIndex(lineColor);
        int lineWidth = BorderStyles.getLineWidth(properties);
        boolean shadow = BorderStyles.hasDropShadow(properties);
        int[] styles = new int[4];
        styles[0] = BorderStyles.getTopLineStyle(properties);
        styles[1] = BorderStyles.getRightLineStyle(properties);
        styles[2] = BorderStyles.getBottomLineStyle(properties);
        styles[3] = BorderStyles.getLeftLineStyle(properties);
        int side;
        // rotated text rotates the borders
        switch (TextRotation.getRotation((TextProperties) properties)) {
            // Rotated text writes another side's style under each side token. At 90 the top token
            // gets the left style, right gets top, bottom gets right and left gets bottom; at 270
            // the top token gets right, right gets bottom, bottom gets left and left gets top.
            case 90:
                side = 3;
                break;
            case 270:
                side = 1;
                break;
            default:
                side = 0;
                break;
        }
        int i = 0;
        while (i < 4) {
            if (side > 3) {
                side = 0;
            }
            int style = styles[side];
            borderWidths[i] = scaleBorderWidth(style, lineWidth);
            if (style != 0) {
                stream.write(borderTokens[i]);
                writeBorder(stream, style, colorIndex, lineWidth);
                // A shadow marks the right and bottom tokens.
                if (shadow && (i == 1 || i == 2)) {
                    stream.write(borderShadowToken);
                }
            } else if (clearMissing && lastBorderStyles[side] > 0) {
                stream.write(borderTokens[i]);
                writeBorder(stream, -1, colorIndex, lineWidth);
            }
            i++;
            side++;
        }
        // Records the unrotated styles for the next call.
        for (int k = 0; k < 4; k++) {
            lastBorderStyles[k] = styles[k];
        }
    }

    /**
     * Detects the code page of the file encoding. Code page 1252 is used if the encoding is unknown.
     */
    private void setupFileEncoding() {
        // Runs once per context. An unmatched or unreadable file.encoding falls back to code page
        // 0 (Cp1252) and logs an info message.
        if (codePageIndex != -1) {
            return;
        }
        try {
            fileEncoding = SecurityUtils.getSystemProperty("file.encoding");
            codePageIndex = 0;
            while (codePageIndex < javaCodePages.length && !javaCodePages[codePageIndex].equals(fileEncoding)) {
                codePageIndex++;
            }
            if (codePageIndex < javaCodePages.length) {
                return;
            }
        } catch (Throwable e) {
            // use the default code page
        }
        BaseUtils.info("File encoding not found: default code page 1252 will be used");
        fileEncoding = "Cp1252";
        codePageIndex = 0;
    }

    /**
     * Null or empty text writes nothing; otherwise writeStyledText writes the attributes and the
     * text.
     */
    void writeElementText(MemoryStream stream, AbstractFontElement element, boolean keepState) {
        String text = element.text;
        if (text == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("text_part=null");
            }
            return;
        }
        if (text.length() == 0) {
            return;
        }
        writeStyledText(stream, element, text, keepState);
    }

    /**
     * With newParagraph a \par comes first. Code 2 centers, 3 aligns right, 4 justifies, and every
     * other value aligns left.
     */
    static void writeAlignment(MemoryStream stream, int alignment, boolean newParagraph) {
        if (newParagraph) {
            stream.write(parToken);
        }
        switch (alignment) {
            case 2:
                stream.write(alignCenterToken);
                break;
            case 3:
                stream.write(alignRightToken);
                break;
            case 4:
                stream.write(alignJustifyToken);
                break;
            default:
                stream.write(alignLeftToken);
                break;
        }
    }

    /**
     * Writes the collected header streams into the first page and closes the document in the last page.
     */
    private void writeTrailer() {
        // Puts the finished document header in front of page 1, ahead of that page's data, and
        // stores the result through writePageHeader; then the last page gets the closing trailer.
        int lastPage = getPageTotal() - 1;
        // A report without pages gets neither header nor trailer; only an error is
        // logged.
        if (lastPage < 0) {
            // A report without pages gets neither header nor trailer.
            BaseUtils.error("rtf export : page count < 1 :" + (lastPage + 1));
            return;
        }
        byte[] pageStart = createPageStart(1);
        bodyStream.write(pageStart);
        writePageHeader(1, bodyStream);
        // bodyStream is released, so nothing can be added to the header afterwards.
        bodyStream = null;
        insertIntoPage(trailerPardToken, -1, lastPage);
    }

    /**
     * Inserts data into the stored data of a page.
     *
     * @param data      the data to insert
     * @param offset    the insert position or -1 to append
     * @param pageIndex the zero based page index
     */
    private void insertIntoPage(byte[] data, int offset, int pageIndex) {
        // Splices data into the page at offset, or appends it when offset is -1. A 100-byte page
        // with 18 bytes appended becomes 118 bytes with the data at the end.
        byte[] page = createPageStart(pageIndex + 1);
        // When the page already ends in a paragraph mark, a single closing brace (125) is inserted
        // in place of the given data.
        if (endsWithParagraph(pageIndex)) {
            data = new byte[1];
            data[0] = 125;
        }
        byte[] result = new byte[page.length + data.length];
        if (offset == -1) {
            offset = page.length;
        }
        System.arraycopy(page, 0, result, 0, offset);
        System.arraycopy(data, 0, result, offset, data.length);
        System.arraycopy(page, offset, result, offset + data.length, page.length - offset);
        addPageData(pageIndex + 1, result);
    }

    @Override
    protected void finishSection(Section section) {
        // Marks the section as done, so a later restoreSection keeps its output.
        super.finishSection(section);
        sectionDone = true;
    }

    /**
     * Writes one rectangle drawing object: its bounds, an optional fill, dash or dot for styles 3
     * and 4, and the line color. Style 0 gives the outline the fill color so no separate border
     * shows; width 0 writes no width keyword.
     */
    private void writeRectShape(MemoryStream stream, int x, int y, int w, int h, int fillColor, int style, int lineColor, int lw) {
        writeShapeStart(stream);
        stream.write(rectToken);
        stream.write(dpxToken);
        stream.writeIntAsString(x);
        stream.write(dpyToken);
        stream.writeIntAsString(y);
        stream.write(dpxSizeToken);
        stream.writeIntAsString(w);
        stream.write(dpySizeToken);
        stream.writeIntAsString(h);
        writeFillColor(stream, fillColor);
        if (style != 0) {
            if (style == 3) {
                stream.write(dashToken);
            } else if (style == 4) {
                stream.write(dotToken);
            }
            writeLineColor(stream, lineColor);
        } else {
            writeLineColor(stream, fillColor);
        }
        if (lw != 0) {
            stream.write(lineWidthToken);
            stream.writeIntAsString(lw);
        }
        stream.write('}');
    }

    @Override
    public ReportFont getFont(String name, int style, int size, String text) {
        // Keeps only the bold and italic bits of style.
        int fontStyle = style & 3;
        int charsetIndex = 0;
        String fontName = mapLogicalFont(name);
        ReportFont font = RenderSessionHolder.getInstance().getFontFactory().getFont(fontName, fontStyle, size, false);
        // For a field element (type 36) in a font from unicodeFonts whose leading is 0, the
        // leading is set to 17.
        if (getCurrentElement() != null && getCurrentElement().type == 36 && isUnicodeFont(fontName) && font.getLeading() == 0) {
            font.setLeading(17);
        }
        // Registers the font and stores its id for this font object, so drawChunk can find it.
        int fontId = registerFont(fontName, charsetIndex);
        fontIdByFont.put(font, new Integer(fontId));
        return font;
    }

    /**
     * Adds the stream to layer 0 by default.
     */
    int drawElementInternal(Element element, MemoryStream stream, int ycoord) throws ReportException {
        return drawElementInternal(element, stream, ycoord, true);
    }

    /**
     * Lays out and renders one text or field element into stream. For a visible element the stream
     * gets \pard, the frame from drawBorder, an optional hyperlink field, the rendered chunks and
     * a closing \par. Returns the element bottom, or 0 when nothing visible was written.
     */
    int drawElementInternal(Element element, MemoryStream stream, int ycoord, boolean addStream) throws ReportException {
        inParagraphStart = true;
        firstRun = true;
        borderShadowed = false;
        setCurrentStream(stream);
        setCurrentElement(element);
        int height = textLayout.layout(element, ycoord, true);
        lastTextHeight = height;
        // Fields with interpretation 3 record their page position; every field resets listLevel
        // and then loads the list state stored on the element, so it continues the list it belongs
        // to.
        boolean isField = element.type == 36;
        if (isField) {
            if (TextInterpretation.getInterpretation((FieldElement) element, this) == 3) {
                textOffsetX = element.x + getContextX() + getOffsetX();
                textOffsetY = element.y + getContextY() + getOffsetY();
                fieldInProgress = true;
            }
            listLevel = 0;
            loadListState(element, null);
        }
        // A visible element needs both a positive laid-out height and a positive width.
        if (height > 0 && element.getWidth() > 0) {
            // With addStream false the caller adds the stream itself.
            if (addStream) {
                stream.write(pardToken);
                addObject(0, stream);
            }
            drawBorder(element.x, element.y, element.getWidth(), height, (BorderProperties) element, stream);
            String link = ElementVisibility.getHyperlink(element);
            if (link != null && link.trim().length() == 0) {
                link = null;
            }
            if (link != null) {
                writeHyperlinkField(stream, link);
                currentColor = -1;
            }
            // The bounds let drawChunk place inline images.
            inTextElement = true;
            elementBounds[0] = element.x;
            elementBounds[1] = element.y;
            elementBounds[2] = element.getWidth();
            elementBounds[3] = height;
            textLayout.render(element);
            // After rendering, a field in a list stores the current list id and level on its
            // stacks; any other field clears them.
            if (element instanceof FieldElement) {
                if (element.inList) {
                    bindListStack(element);
                    listLevel = 0;
                } else {
                    clearListStacks(element);
                }
            }
            if (link != null) {
                writeFieldEnd(stream);
                currentColor = -1;
            }
            if (!isField && firstRun && borderShadowed) {
                stream.write(fontSize2Token);
            }
            stream.write(parToken);
            // Rotated text sets the frame direction back to normal after the paragraph.
            if (TextRotation.getRotation((TextProperties) element) != 0) {
                stream.write(BaseUtils.getBytes("\\frmtxlrtb"));
            }
            textOffsetY = 0;
            textOffsetX = 0;
            inTextElement = false;
            fieldInProgress = false;
            inParagraphStart = false;
            return element.y + height;
        }
        // An element that is not visible still gets a hyperlink frame over its area when it has a
        // non-blank link.
        String link = ElementVisibility.getHyperlink(element);
        if (link != null && link.trim().length() == 0) {
            link = null;
        }
        if (link != null) {
            drawElementText(element.x, element.y, element.getWidth(), height, element, null);
        }
        textOffsetY = 0;
        textOffsetX = 0;
        fieldInProgress = false;
        return 0;
    }

    @Override
    public final void drawChunk(LayoutChunk chunk, int x, int y, int alignment) {
        firstRun = false;
        // Handles text (1), paragraph (2), bullet (3), list start or end (4) and image (6) chunks;
        // other types are ignored.
        switch (chunk.getChunkType()) {
            case 1: {
                // text
                firstRun = false;
                TextElement textChunk = (TextElement) chunk;
                // Inside a list, text beyond depth 9 is dropped, text after a bullet continues the
                // item, and a new list paragraph writes \pard and the frame again. Outside lists,
                // a pending frame is written once.
                if (listLevel > 0) {
                    if (listDepthExceeded) {
                        return;
                    }
                    if (listItemOpen) {
                        currentList.writeContinuation(x, listLevel, getCurrentStream());
                    } else if (needsParStart) {
                        getCurrentStream().write(pardToken);
                        drawBorder(getCurrentElement().x, getCurrentElement().y, getCurrentElement().getWidth(), lastTextHeight,
                                (BorderProperties) getCurrentElement(), getCurrentStream());
                    }
                } else if (needsParStart) {
                    drawBorder(getCurrentElement().x, getCurrentElement().y, getCurrentElement().getWidth(), lastTextHeight,
                            (BorderProperties) getCurrentElement(), getCurrentStream());
                    needsParStart = false;
                }
                int rotation = TextRotation.getRotation((TextProperties) getCurrentElement());
                ReportFont font = textChunk.getFont();
                TextAttributes attributes = textChunk.getAttributes();
                // Fonts that did not come from getFont fall back to font 0.
                Integer fontId = (Integer) fontIdByFont.get(font);
                int fontIndex = 0;
                if (fontId != null) {
                    fontIndex = fontId;
                }
                int color = getColorIndex(toRtfColor(attributes.getColor()));
                int style = attributes.getStyle();
                boolean isBold = (style & 1) != 0;
                boolean isItalic = (style & 2) != 0;
                int size = font.getSize();
                boolean isUnderline = attributes.isUnderline();
                boolean isStrikethrough = attributes.isStrikethrough();
                // When the paragraph left the spacing relative (absolute is MIN_VALUE), the first
                // text chunk converts it to twips: (ascent + descent + leading) * factor. 180 + 40
                // + 20 with factor 1.5 gives 360. With space before, \sb gets ascent minus this
                // only when positive; 180 - 360 is negative, so none is written.
                if (lineSpacingAbsolute == Integer.MIN_VALUE && (font.getExtraLeading() != 0 || lineSpacingFactor != 1.0)) {
                    int ascent = font.getAscent();
                    lineSpacingAbsolute = (int) ((ascent + font.getDescent() + font.getLeading()) * lineSpacingFactor);
                    MemoryStream stream = getCurrentStream();
                    writeLineSpacing(stream, lineSpacingAbsolute, font.getExtraLeading() != 0, lineSpacingFactor);
                    if (spaceBeforeParagraph && textChunk.isFirst()) {
                        int spaceBefore = ascent - lineSpacingAbsolute;
                        if (spaceBefore > 0) {
                            stream.write(BaseUtils.getBytes("\\sb"));
                            stream.writeIntAsString(spaceBefore);
                        }
                    }
                }
                // Reset so later chunks of the paragraph write spacing again only for fonts with
                // extra leading.
                lineSpacingAbsolute = Integer.MIN_VALUE;
                lineSpacingFactor = 1.0;
                writeTextChunk(textChunk, color, fontIndex, isBold, isItalic, size, rotation, isUnderline, isStrikethrough);
                afterListEnd = false;
                break;
            }
            case 2: {
                // paragraph
                lineSpacingFactor = 0.0;
                ParagraphChunk paragraph = (ParagraphChunk) chunk;
                spaceBeforeParagraph = paragraph.hasSpaceBefore();
                prefixPending = paragraph.hasPrefix();
                paragraphPrefix = paragraph.getPrefix();
                MemoryStream stream = getCurrentStream();
                // A paragraph with a prefix in the middle of an element continues without a break.
                // Otherwise \par is written unless this is the element's first paragraph or it has
                // space before.
                if (prefixPending && !spaceBeforeParagraph && !inParagraphStart) {
                    lineSpacingFactor = 1.0;
                } else {
                    boolean newParagraph = false;
                    if (!spaceBeforeParagraph && !inParagraphStart) {
                        stream.write(parToken);
                        // After a list ends, outside lists, the paragraph properties are reset and
                        // the frame is written again; a plain new paragraph gets a further \par
                        // from writeAlignment.
                        if (listLevel == 0 && afterListEnd && !prefixPending) {
                            stream.write(pardToken);
                            needsParStart = true;
                        }
                        if (!paragraph.isContinued() && listLevel == 0 && !afterListEnd) {
                            newParagraph = true;
                        }
                    }
                    writeAlignment(stream, alignment, newParagraph);
                    // First line indent in twips, written only when non-zero.
                    int firstLineIndent = paragraph.getFirstLineIndent();
                    if (firstLineIndent != 0) {
                        stream.write(BaseUtils.getBytes("\\fi"));
                        stream.writeIntAsString(firstLineIndent);
                    }
                    // An absolute spacing is written at once; a relative factor waits for the
                    // first text chunk.
                    lineSpacingAbsolute = paragraph.getLineSpacingAbsolute();
                    if (lineSpacingAbsolute == Integer.MIN_VALUE) {
                        lineSpacingFactor = paragraph.getLineSpacingRelative();
                    } else {
                        writeLineSpacing(stream, lineSpacingAbsolute, false, 1.0);
                        lineSpacingFactor = 1.0;
                    }
                }
                listItemOpen = false;
                afterListEnd = false;
                inParagraphStart = false;
                break;
            }
            case 3:
                // bullet
                if (listLevel > 0 && !listDepthExceeded) {
                    // The bullet sets the list indent from its x and opens a list item that the
                    // following text continues.
                    listItemOpen = true;
                    BulletChunk bullet = (BulletChunk) chunk;
                    currentList.setIndent(x, listLevel);
                    currentList.writeBullet(bullet, listLevel, getCurrentStream());
                }
                break;
            case 4: {
                // list start or end
                ListChunk list = (ListChunk) chunk;
                // List start: a start at level 9 is flagged instead of counted. The first level
                // takes a new id, writes out the previous list writer and creates a new one at the
                // element's x; each level defines its format.
                if (list.isStart()) {
                    setListItemActive(true);
                    if (listLevel == 9) {
                        listDepthExceeded = true;
                        break;
                    }
                    listLevel++;
                    if (listLevel == 1) {
                        listTableStream = getListTable();
                        int listId = getNextListId();
                        if (currentList != null) {
                            currentList.writeListDefinition(listTableStream);
                            currentList.writeListOverride(getListOverrideTable());
                        }
                        currentList = createList(listId, getCurrentElement().x);
                        needsParStart = true;
                    }
                    currentList.defineLevel(list.getListFormat(), listLevel);
                } else {
                    // List end: an overflow flag is cleared without changing the level. Closing
                    // the outermost level writes the list's override and definition and marks
                    // afterListEnd.
                    if (listDepthExceeded) {
                        listDepthExceeded = false;
                        break;
                    }
                    listLevel--;
                    if (listLevel == 0) {
                        currentList.writeListOverride(getListOverrideTable());
                        currentList.writeListDefinition(listTableStream);
                        currentList = null;
                        afterListEnd = true;
                    }
                }
                listItemOpen = false;
                setListItemActive(false);
                break;
            }
            case 6: {
                // image
                Picture picture = new Picture(this, null);
                // A temporary picture element carries the inline image through writeImage.
                ImageElementWrapper wrapper = new ImageElementWrapper(null, picture);
                Image image = ((ImageElement) chunk).getImage();
                int width = ((ImageElement) chunk).getWidth();
                int height = ((ImageElement) chunk).getHeight();
                int imageWidth = image.getWidth(ImageUtils.OBSERVER);
                // Element bounds are in twips and the chunk size in pixels; a box larger than the
                // image shrinks to the image and moves to the chunk's x or y.
                int pictureX = elementBounds[0];
                int pictureY = elementBounds[1];
                int pictureWidth = elementBounds[2] / 15;
                int pictureHeight = elementBounds[3] / 15;
                if (pictureWidth > width) {
                    pictureWidth = width;
                    pictureX = x;
                }
                if (pictureHeight > height) {
                    pictureHeight = height;
                    pictureY = y;
                }
                // A narrower box crops the image evenly on both sides, in image pixels. Width 200
                // drawn from a 400-pixel image into 150 gives (200 - 150) / (2 * 0.5) = 50 pixels
                // per side.
                if (pictureWidth < width) {
                    // crop the image on both sides
                    int cropLeft = (int) Math.round((width - pictureWidth) / (2.0 * (1.0 * width / imageWidth)));
                    int cropRight = cropLeft;
                    boolean crop = true;
                    // If the crops would remove the whole image, one side is reduced by one pixel;
                    // two zero crops mean no cropping.
                    if (cropLeft + cropRight == imageWidth) {
                        if (cropRight > 0) {
                            cropRight--;
                        } else if (cropLeft > 0) {
                            cropLeft--;
                        } else {
                            crop = false;
                        }
                    }
                    if (crop) {
                        image = PictureHelper.cropImage(image, cropLeft, 0, cropRight, 0);
                    }
                }
                // The picture gets twips bounds, and the crop values are cleared so writeImage
                // writes no crop keywords.
                picture.x = pictureX;
                picture.width = pictureWidth * 15;
                picture.y = pictureY;
                picture.height = pictureHeight * 15;
                pictureCrop[0] = 0;
                pictureCrop[1] = 0;
                pictureCrop[2] = 0;
                pictureCrop[3] = 0;
                writeImage(image, wrapper, false, false);
                listItemOpen = false;
                afterListEnd = false;
                break;
            }
            default:
                break;
        }
    }

    void writeLineSpacing(MemoryStream stream, int spacing, boolean hasExtraLeading, double factor) {
        stream.write(lineSpacingToken);
        // Spacing below 40 twips is raised to 40 and written negated with \slmult0, which RTF
        // reads as an exact line height: 300 gives \sl-300\slmult0.
        if (spacing < 40) {
            spacing = 40;
        }
        stream.writeIntAsString(-spacing);
        stream.write(lineSpacingMult0Token);
    }

    /**
     * Writes one text chunk: attributes as changes against the tracked state, color when it
     * changed or is unknown, the font, then the escaped text.
     */
    private void writeTextChunk(TextElement textChunk, int color, int fontIndex, boolean bold, boolean italic, int size, int rotation,
            boolean underline, boolean strike) {
        MemoryStream stream = getCurrentStream();
        int startSize = stream.size();
        // Font size in half points: size 10 gives \fs20.
        stream.write(fontSizeToken);
        stream.writeIntAsString(size * 2);
        if (italic && !this.italic) {
            stream.write(italicOnToken);
        } else if (!italic && this.italic) {
            stream.write(italicOffToken);
        }
        this.italic = italic;
        if (bold && !this.bold) {
            stream.write(boldOnToken);
        } else if (!bold && this.bold) {
            stream.write(boldOffToken);
        }
        this.bold = bold;
        if (underline && !this.underline) {
            stream.write(underlineOnToken);
        } else if (!underline && this.underline) {
            stream.write(underlineOffToken);
        }
        this.underline = underline;
        if (strike && !this.strike) {
            stream.write(strikeOnToken);
        } else if (!strike && this.strike) {
            stream.write(strikeOffToken);
        }
        this.strike = strike;
        if (this.currentColor == -1 || this.currentColor != color) {
            stream.write(colorToken);
            stream.writeIntAsString(color);
            this.currentColor = color;
        }
        if (fontIndex != -1) {
            stream.write(fontToken);
            stream.writeIntAsString(fontIndex);
        }
        // A space ends the last control word so the text is not read as part of it.
        if (startSize != stream.size()) {
            stream.write(32);
        }
        boolean needsSpace = false;
        String text = textChunk.getText();
        // A pending paragraph prefix is written once, unescaped, before the text.
        if (prefixPending) {
            if (paragraphPrefix.length() != 0) {
                stream.write(BaseUtils.getBytes(paragraphPrefix));
            }
            prefixPending = false;
        }
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            if (charAt <= '\u007f') {
                if (needsSpace) {
                    stream.write(32);
                    needsSpace = false;
                }
                writeEscapedByte(stream, (byte) charAt);
            } else if (codePageIndex == 0 && charAt <= '\u00ff') {
                if (needsSpace) {
                    stream.write(32);
                }
                writeEscapedChar(stream, charAt);
                needsSpace = false;
            } else {
                // unicode character, a following ASCII character needs a separating space
                stream.write(unicodeEscapeToken);
                stream.writeIntAsString((short) charAt);
                needsSpace = true;
            }
        }
        // Attributes are switched off after every chunk, so the next chunk starts from plain text
        // and the tracked flags end false.
        if (this.underline) {
            this.underline = false;
            stream.write(underlineOffToken);
        }
        if (this.strike) {
            this.strike = false;
            stream.write(strikeOffToken);
        }
        if (this.bold) {
            this.bold = false;
            stream.write(boldOffToken);
        }
        if (this.italic) {
            this.italic = false;
            stream.write(italicOffToken);
        }
    }

    /**
     * Writes an element's frame into the current stream, creating one on layer 0 if there is none.
     * Returns y1 plus the height, which grows by the top and bottom border widths when there is a
     * border or background.
     */
    @Override
    protected int drawBorder(int x1, int y1, int width, int height, BorderProperties properties, MemoryStream stream) {
        needsPardPrefix = false;
        int type = ((Element) properties).getType();
        boolean isBox = type == 49;
        if (getCurrentStream() == null) {
            setCurrentStream(new MemoryStream());
            addObject(0, getCurrentStream());
        }
        MemoryStream body = getCurrentStream();
        // borderShadowed follows the bottom border and is read by drawElementInternal after
        // rendering.
        boolean hasBottomBorder = BorderStyles.getBottomLineStyle(properties) != 0;
        borderShadowed = hasBottomBorder;
        // Page position in twips: the element plus the context, margin and page offsets.
        int x = x1 + getContextX() + offsetX + getOffsetX();
        int y = y1 + getContextY() + offsetY + getOffsetY();
        int lineWidth = BorderStyles.getLineWidth(properties);
        int frameX = x;
        int frameY = y;
        int frameWidth = width;
        int backColor = toRtfColor(BorderStyles.getBackColor(properties));
        int lineColor = toRtfColor(BorderStyles.getLineColor(properties));
        int rotation = 0;
        if (properties instanceof TextProperties) {
            rotation = TextRotation.getRotation((TextProperties) properties);
        }
        boolean hasBorder = lineColor != -1 && (BorderStyles.getLeftLineStyle(properties) != 0
                || BorderStyles.getRightLineStyle(properties) != 0 || BorderStyles.getTopLineStyle(properties) != 0
                || hasBottomBorder);
        boolean hasShadow = lineColor != -1 && BorderStyles.hasDropShadow(properties);
        boolean notPicture = type != 46;
        boolean isTextField = type == 36 || type == 35;
        // Without border, shadow or background only the frame position, size and direction are
        // written; boxes get none of this, and neither do unrotated elements while a field is in
        // progress.
        if (!hasBorder && !hasShadow && backColor == -1) {
            if (!isBox && (!fieldInProgress || rotation != 0)) {
                writeFramePosition(body);
                writeShapeBounds(body, x, y, ((Element) properties).getWidth(), height, notPicture, isTextField);
                writeTextDirection(body, rotation);
            }
        } else {
            // The background is written as a cell pattern color index.
            if (backColor != -1) {
                body.write(cellBackgroundToken);
                body.writeIntAsString(getColorIndex(backColor));
            }
            boolean shadow = BorderStyles.hasDropShadow(properties);
            if (lineColor == -1) {
                if (backColor == -1) {
                    return y1 + height;
                }
            } else {
                int colorIndex = getColorIndex(lineColor);
                int[] styles = new int[4];
                styles[0] = BorderStyles.getTopLineStyle(properties);
                styles[1] = BorderStyles.getRightLineStyle(properties);
                styles[2] = BorderStyles.getBottomLineStyle(properties);
                styles[3] = BorderStyles.getLeftLineStyle(properties);
                int side;
                // rotated text rotates the borders
                switch (rotation) {
                    case 90:
                        side = 3;
                        break;
                    case 270:
                        side = 1;
                        break;
                    default:
                        side = 0;
                        break;
                }
                int i = 0;
                // Same side rotation as writeBorders. Each side written asks for a \pard before a
                // following picture, and a shadow marks the right and bottom tokens.
                while (i < 4) {
                    if (side > 3) {
                        side = 0;
                    }
                    int style = styles[side];
                    borderWidths[i] = scaleBorderWidth(style, lineWidth);
                    if (style != 0) {
                        body.write(borderTokens[i]);
                        writeBorder(body, style, colorIndex, lineWidth);
                        needsPardPrefix = true;
                        if (shadow && (i == 1 || i == 2)) {
                            body.write(borderShadowToken);
                        }
                    }
                    i++;
                    side++;
                }
            }
            writeTextDirection(body, rotation);
            writeFramePosition(body);
            // The frame starts above the top border and grows by the top and bottom widths. A box
            // moves right by half the line width and shrinks by borderInset plus half the line; a
            // shadowed box grows by one line width.
            if (width != 0 && height != 0) {
                frameY -= borderWidths[0];
                height += borderWidths[0] + borderWidths[2];
                if (isBox) {
                    frameX += lineWidth / 2;
                    frameWidth -= borderInset + lineWidth / 2;
                    if (shadow) {
                        height += lineWidth;
                    }
                }
                // round up the width if the position and width fractions of a pixel sum up
                int restX = frameX % 15;
                int restWidth = frameWidth % 15;
                // frameX 1510 (remainder 10) with width 1508 (remainder 8) sums to 18, below 23,
                // so the width becomes 1516.
                if (restX > 7 && restWidth > 7 && restX + restWidth < 23) {
                    frameWidth += 8;
                }
            }
            // Every non-picture element passes true for the inverted flag and so gets a negative
            // frame height; text fields (types 36 and 35) also go through the repeat check.
            writeShapeBounds(body, frameX, frameY, frameWidth, height, notPicture, isTextField);
            if (isBox) {
                body.write(parToken);
            }
            // Types 68 and 42 make the next writeImageRaw leave out its \pard.
            if (type == 68 || type == 42) {
                suppressParStart = true;
            }
        }
        return y1 + height;
    }

    @Override
    protected Object registerPageBookmark(Element element, PageBookmark pendingPage) {
        // Keeps the first pending bookmark until endPage gives it bounds; a bookmark arriving
        // while one is pending is ignored. Always returns null.
        if (this.pendingPage == null) {
            this.pendingPage = pendingPage;
        }
        resetCurrentColor();
        return null;
    }

    void writeStyledText(MemoryStream stream, AbstractFontElement element, String text, boolean keepState) {
        // Writes one run with the element's own attributes. With keepState, each attribute that is
        // on and the color are written unconditionally and the tracked state is left alone;
        // without it only changes are written and tracked.
        int length = text.length();
        int color = getColorIndex(toRtfColor(element.getFontColor(this)));
        int style = element.getFontStyle(this);
        boolean isBold = (style & 1) != 0;
        boolean isItalic = (style & 2) != 0;
        boolean isUnderline = element.isUnderline(this);
        boolean isStrikeout = element.isStrikeout(this);
        // Font size in half points, as in writeTextChunk.
        int size = FontStyles.getFontSize(element);
        stream.write(fontSizeToken);
        stream.writeIntAsString(size * 2);
        if (keepState) {
            if (isItalic) {
                stream.write(italicOnToken);
            }
        } else {
            if (isItalic && !italic) {
                stream.write(italicOnToken);
            } else if (!isItalic && italic) {
                stream.write(italicOffToken);
            }
            italic = isItalic;
        }
        if (keepState) {
            if (isBold) {
                stream.write(boldOnToken);
            }
        } else {
            if (isBold && !bold) {
                stream.write(boldOnToken);
            } else if (!isBold && bold) {
                stream.write(boldOffToken);
            }
            bold = isBold;
        }
        if (keepState) {
            if (isUnderline) {
                stream.write(underlineOnToken);
            }
        } else {
            if (isUnderline && !underline) {
                stream.write(underlineOnToken);
            } else if (!isUnderline && underline) {
                stream.write(underlineOffToken);
            }
            underline = isUnderline;
        }
        if (keepState) {
            if (isStrikeout) {
                stream.write(strikeOnToken);
            }
        } else {
            if (isStrikeout && !strike) {
                stream.write(strikeOnToken);
            } else if (!isStrikeout && strike) {
                stream.write(strikeOffToken);
            }
            strike = isStrikeout;
        }
        if (currentColor == -1 || currentColor != color || keepState) {
            stream.write(colorToken);
            stream.writeIntAsString(color);
            if (!keepState) {
                currentColor = color;
            }
        }
        // The font is written for every run, followed by a space that ends the control words.
        int fontIndex = getFontIndex(element);
        stream.write(fontToken);
        stream.writeIntAsString(fontIndex);
        stream.write(32);
        boolean needsSpace = false;
        for (int i = 0; i < length; i++) {
            char charAt = text.charAt(i);
            if (charAt <= '\u007f') {
                if (needsSpace) {
                    stream.write(32);
                    needsSpace = false;
                }
                writeEscapedByte(stream, (byte) charAt);
            } else if (codePageIndex == 0 && charAt <= '\u00ff') {
                if (needsSpace) {
                    stream.write(32);
                }
                // Integer.toHexString gives two lowercase digits for 0x80..0xFF, so é (0xE9) is
                // written as \'e9.
                String hex = Integer.toHexString(charAt);
                stream.write(92);
                stream.write(39);
                stream.writeASCII(hex);
                needsSpace = false;
            } else {
                // unicode character, a following ASCII character needs a separating space
                stream.write(unicodeEscapeToken);
                stream.writeIntAsString((short) charAt);
                needsSpace = true;
            }
        }
    }

    /**
     * One RtfState is created lazily and reused for every save.
     */
    private void saveState() {
        if (savePoint == null) {
            savePoint = (RtfState) createRenderBuffer();
        }
        saveRenderBuffer(savePoint);
    }

    /**
     * Without an earlier saveState only a warning is logged.
     */
    private void restoreState() {
        if (savePoint != null) {
            restoreRenderBuffer(savePoint);
        } else {
            BaseUtils.warning("rtf export: save point not found");
        }
    }

    /**
     * Ids come from the root and start at 1, matching listStorages position plus one.
     */
    int getNextListId() {
        if (!isRootContext()) {
            return ((ReportRenderContext) getParentContext()).getNextListId();
        }
        return ++listIdCounter;
    }

    /**
     * Created once, at the root, with its opening group; child contexts keep a reference to the
     * root's stream, so all lists end up in one table.
     */
    MemoryStream getListTable() {
        if (listTableStream != null) {
            return listTableStream;
        }
        if (!isRootContext()) {
            ReportRenderContext parent = (ReportRenderContext) getParentContext();
            if (parent.listTableStream == null) {
                parent.listTableStream = new MemoryStream();
                parent.listTableStream.write(BaseUtils.getBytes("{\\*\\listtable"));
            }
            listTableStream = parent.listTableStream;
        } else {
            listTableStream = new MemoryStream();
            listTableStream.write(BaseUtils.getBytes("{\\*\\listtable"));
        }
        return listTableStream;
    }

    /**
     * Same lazy, root-owned sharing as getListTable, for the override table.
     */
    MemoryStream getListOverrideTable() {
        if (listOverrideStream != null) {
            return listOverrideStream;
        }
        if (!isRootContext()) {
            ReportRenderContext parent = (ReportRenderContext) getParentContext();
            if (parent.listOverrideStream == null) {
                parent.listOverrideStream = new MemoryStream();
                parent.listOverrideStream.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
            }
            listOverrideStream = parent.listOverrideStream;
        } else {
            listOverrideStream = new MemoryStream();
            listOverrideStream.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideStream;
    }

    /**
     * Writes an inline picture without border handling into a new stream.
     */
    private int writeImage(Image image, ImageElementWrapper wrapper, boolean asEmf, boolean withBorder) {
        if (image == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return 0;
        }
        return writeImageTo(image, wrapper, asEmf, withBorder, null);
    }

    /**
     * Has two paths. With withBorder the image is transformed, clipped, framed through drawBorder,
     * scaled and encoded, with the cache keyed by hash code. Without it, the whole image is
     * encoded with the cache keyed by image object and written as a frame with a box border.
     */
    int writeImageTo(Image image, ImageElementWrapper wrapper, boolean asEmf, boolean withBorder, MemoryStream stream) {
        AbstractPictureElement element = wrapper.getElement();
        if (image == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return element.originalY + element.getHeight();
        }
        // A stream passed in receives the data inline; otherwise the header, the data and the
        // closing are added to layer 0.
        boolean hasStream = true;
        if (stream == null) {
            stream = new MemoryStream();
            hasStream = false;
        }
        int x = element.x + getContextX() + offsetX + getOffsetX();
        int y = element.y + getContextY() + offsetY + getOffsetY();
        Rectangle bounds = new Rectangle(element.x, element.y, element.getWidth(), element.getHeight());
        if (withBorder) {
            setCurrentStream(stream);
            Image transformed = PictureHelper.transformImage(image, element);
            Rectangle imageBounds = PictureHelper.getImageBounds(wrapper, transformed, bounds);
            imageBounds.setBounds(Math.max(imageBounds.x, bounds.x), Math.max(imageBounds.y, bounds.y),
                    Math.min(imageBounds.width, bounds.width), Math.min(imageBounds.height, bounds.height));
            Image clipped = clipImage(transformed, bounds, imageBounds);
            if (needsPardPrefix) {
                stream.write(BaseUtils.getBytes("\\pard"));
                needsPardPrefix = false;
            }
            drawBorder(bounds.x, bounds.y, bounds.width, bounds.height, (BorderProperties) element, stream);
            // Pictures under 15 twips in either direction are skipped; without a stream from the
            // caller, only the border and a small paragraph are kept.
            if (clipped != null && bounds.width >= 15 && bounds.height >= 15) {
                if (element.getScalingOption() != 0 && element.getScalingOption() != 6) {
                    clipped = PictureHelper.scaleImage(clipped, (int) Math.round(bounds.width / wrapper.getWidthRenderingFactor() / 15.0),
                            (int) Math.round(bounds.height / wrapper.getHeightRenderingFactor() / 15.0),
                            ElementVisibility.getAlignment(element), PictureHelper.getScalingMode(element));
                }
                byte[] data = null;
                int hashCode = clipped.hashCode();
                if (cacheImages) {
                    data = (byte[]) imageHashCache.get(hashCode);
                }
                if (data == null) {
                    data = encodeImage(clipped, asEmf, imageBounds.width, imageBounds.height, isDrawingChart());
                    if (data == null) {
                        BaseUtils.error("image can not be proceeded");
                        return bounds.y + bounds.height;
                    }
                    if (cacheImages) {
                        imageHashCache.put(hashCode, data);
                    }
                }
                if (!hasStream) {
                    writeFramePosition(stream);
                    writeShapeBounds(stream, x, y, bounds.width, bounds.height, false, true);
                }
                if (element != null) {
                    switch (ElementVisibility.getAlignment(element)) {
                        case 2:
                            stream.write(alignCenterToken);
                            break;
                        case 3:
                            stream.write(alignRightToken);
                            break;
                        default:
                            break;
                    }
                }
                stream.write(pictStartToken);
                // Picture size from the image bounds scaled by 127/72.
                stream.writeIntAsString(imageBounds.width * 127 / 72);
                stream.write(pictHeightToken);
                stream.writeIntAsString(imageBounds.height * 127 / 72);
                if (inTextElement) {
                    writePictureCrop(stream);
                }
                // asEmf chooses the EMF keyword, otherwise WMF, matching what encodeImage
                // produced.
                if (asEmf) {
                    stream.write(emfBlipToken);
                } else {
                    stream.write(wmetafileToken);
                }
                // A stream from the caller gets the data and the closing brace directly.
                if (hasStream) {
                    stream.write(data);
                    stream.write(125);
                } else {
                    addObject(0, stream);
                    addObject(0, data);
                    addObject(0, groupParPardToken);
                }
            } else if (!hasStream) {
                drawBorder(bounds.x, bounds.y, bounds.width, bounds.height, (BorderProperties) element, stream);
                stream.write(fontSizeToken);
                stream.writeIntAsString(8);
                stream.write(parToken);
                addObject(0, stream);
            }
            return bounds.y + bounds.height;
        }
        // The plain path encodes the picture at the element size.
        byte[] data = cacheImages ? (byte[]) imageCache.get(image) : null;
        if (data == null) {
            data = encodeImage(image, asEmf, bounds.width, bounds.height, isDrawingChart());
            if (data == null) {
                BaseUtils.error("image can not be proceeded");
                return element.y + element.getHeight();
            }
        }
        int twipsWidth = element.getWidth() * 127 / 72;
        int twipsHeight = element.getHeight() * 127 / 72;
        if (cacheImages) {
            imageCache.put(image, data);
        }
        // Box width normalized as in writeImageBytes.
        int bw = 0;
        int bc = toRtfColor(BorderStyles.getLineColor(element));
        boolean shadow = BorderStyles.hasDropShadow(element);
        if (shadow && bc == -1) {
            bc = 0; // default to black
        }
        if (bc != -1 && (BorderStyles.getTopLineStyle(element) != 0 || BorderStyles.getRightLineStyle(element) != 0
                || BorderStyles.getBottomLineStyle(element) != 0 || BorderStyles.getLeftLineStyle(element) != 0 || shadow)) {
            bw = BorderStyles.getLineWidth(element);
            if (bw != 15) {
                if (bw > 150) {
                    bw = 150;
                }
                if (bw > 75) {
                    bw /= 2;
                } else if (bw <= 0) {
                    bw = 15;
                }
            }
        }
        stream.write(pardToken);
        int realW = shadow ? element.getWidth() + 3 * bw : element.getWidth() + 2 * bw;
        writeFramePosition(stream);
        writeShapeBounds(stream, x, y, realW, element.getHeight(), false, true);
        stream.write(pictStartToken);
        stream.writeIntAsString(twipsWidth);
        stream.write(pictHeightToken);
        stream.writeIntAsString(twipsHeight);
        if (inTextElement) {
            writePictureCrop(stream);
        }
        if (bw != 0) {
            int c = getColorIndex(bc);
            stream.write(boxBorderToken);
            stream.writeIntAsString(bw);
            stream.write(borderColorToken);
            stream.writeIntAsString(c);
        }
        if (shadow) {
            stream.write(borderShadowToken);
        }
        if (asEmf) {
            stream.write(emfBlipToken);
        } else {
            stream.write(wmetafileToken);
        }
        addObject(0, stream);
        addObject(0, data);
        addObject(0, groupParEndToken);
        return element.y + element.getHeight();
    }

    /**
     * Writes each positive crop value in the order left, right, top, bottom.
     */
    private void writePictureCrop(MemoryStream stream) {
        if (pictureCrop[0] > 0) {
            stream.write(BaseUtils.getBytes("\\piccropl"));
            stream.writeIntAsString(pictureCrop[0]);
        }
        if (pictureCrop[2] > 0) {
            stream.write(BaseUtils.getBytes("\\piccropr"));
            stream.writeIntAsString(pictureCrop[2]);
        }
        if (pictureCrop[1] > 0) {
            stream.write(BaseUtils.getBytes("\\piccropt"));
            stream.writeIntAsString(pictureCrop[1]);
        }
        if (pictureCrop[3] > 0) {
            stream.write(BaseUtils.getBytes("\\piccropb"));
            stream.writeIntAsString(pictureCrop[3]);
        }
    }

    /**
     * Encodes an image as EMF or WMF and returns the hex encoded data.
     *
     * @param currImg        the image
     * @param isImgMapExport true for EMF, false for WMF
     * @param w              the width in twips
     * @param h              the height in twips
     * @param isChart        if a chart is drawn
     * @return the hex encoded image data or null
     */
    private static byte[] encodeImage(Image currImg, boolean isImgMapExport, int w, int h, boolean isChart) {
        // EMF path: draws the image into a PathEncoder scaled to w/15 by h/15 pixels. WMF path:
        // draws it at 0,0 into a WmfEncoder. Any failure prints the stack trace and returns null;
        // the result is hex encoded.
        if (currImg == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
            return null;
        }
        byte[] temp; // image data as byte array
        if (isImgMapExport) {
            try {
                int xs = -1;
                int ys = -1;
                GraphicsEncoder imgMapping = new PathEncoder(w, h, isChart);
                boolean b_cm = false;
                boolean isDirectDrawImage = false;
                int x1 = 0;
                int y1 = 0;
                int x2 = x1 + w / 15;
                int y2 = y1 + h / 15;
                int sx1 = 0;
                int sy1 = 0;
                imgMapping.drawImage(currImg, x1, y1, x2, y2, sx1, sy1, sx1 + xs, sy1 + ys, null, ImageUtils.OBSERVER, b_cm, isDirectDrawImage);
                temp = imgMapping.encode();
            } catch (Throwable ex) {
                BaseUtils.printStackTrace(ex);
                return null;
            }
        } else {
            WmfEncoder imgMapping = new WmfEncoder();
            try {
                imgMapping.drawImage(currImg, 0, 0);
                temp = imgMapping.encode();
                imgMapping.close();
            } catch (Throwable ex) {
                BaseUtils.printStackTrace(ex);
                return null;
            }
        }
        return hexEncodeOrNull(temp);
    }

    /**
     * @param color enabled or disabled
     */
    private void setDrawingChart(boolean color) {
        // Set around chart drawing in drawChart.
        drawingChart = color;
    }

    /**
     * @return true if drawing chart
     */
    boolean isDrawingChart() {
        return drawingChart;
    }

    private void setDrawingPie(boolean color) {
        drawingPie = color;
    }

    /**
     * @return true if drawing a pie chart
     */
    boolean isDrawingPie() {
        return drawingPie;
    }

    private void setDrawingBean(boolean color) {
        drawingBean = color;
    }

    /**
     * @return true if drawing a bean
     */
    boolean isDrawingBean() {
        return drawingBean;
    }

    /**
     * Same as writeImageBytes, except the picture size also carries goal dimensions equal to the
     * element size, through writePictSize.
     */
    private void writeScaledImageBytes(Object imageData, Element element, boolean cache) {
        if (imageData == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        int w = element.getWidth();
        int h = element.getHeight();

        int twipslength = w * 127 / 72;
        int twipsheight = h * 127 / 72;

        int x = element.x + getContextX() + offsetX + getOffsetX();
        int y = element.y + getContextY() + offsetY + getOffsetY();

        final Object entry = cache ? imageCache.get(imageData) : null;
        byte[] data;
        if (entry == null) {
            byte[] rawData;
            if (imageData instanceof Image) {
                rawData = convertImage((Image) imageData, "emf");
                if (rawData == null) {
                    return;
                }
            } else {
                if (!(imageData instanceof byte[])) {
                    BaseUtils.error("error image type " + imageData.getClass());
                    return;
                }
                rawData = (byte[]) imageData;
            }
            data = hexEncodeOrNull(rawData);
            if (cache) {
                imageCache.put(imageData, data);
            }
        } else {
            data = (byte[]) entry;
        }

        MemoryStream bufferStream = new MemoryStream();
        int bw = 0;
        int bc = toRtfColor(BorderStyles.getLineColor((BorderProperties) element));
        boolean borderShadowed = BorderStyles.hasDropShadow((BorderProperties) element);
        if (borderShadowed && bc == -1) {
            bc = 0; // default to black
        }
        if (bc != -1 && (BorderStyles.getTopLineStyle((BorderProperties) element) != 0
                || BorderStyles.getRightLineStyle((BorderProperties) element) != 0
                || BorderStyles.getBottomLineStyle((BorderProperties) element) != 0
                || BorderStyles.getLeftLineStyle((BorderProperties) element) != 0
                || borderShadowed)) {
            bw = BorderStyles.getLineWidth((BorderProperties) element);
            if (bw != 15) {
                if (bw > 150) {
                    bw = 150;
                }
                if (bw > 75) {
                    bw /= 2;
                } else if (bw <= 0) {
                    bw = 15;
                }
            }
        }
        bufferStream.write(pardToken);
        int realW = borderShadowed ? (element.getWidth() + 3 * bw) : (element.getWidth() + 2 * bw);
        writeFramePosition(bufferStream);
        writeShapeBounds(bufferStream, x, y, realW, element.getHeight(), false, true);
        writePictSize(element, bufferStream, twipslength, twipsheight);
        if (bw != 0) {
            int c = getColorIndex(bc);
            bufferStream.write(boxBorderToken);
            bufferStream.writeIntAsString(bw);
            bufferStream.write(borderColorToken);
            bufferStream.writeIntAsString(c);
        }
        if (borderShadowed) {
            bufferStream.write(borderShadowToken);
        }
        bufferStream.write(emfBlipToken);
        addObject(0, bufferStream);
        addObject(0, data);
        addObject(0, groupParEndToken);
    }

    /**
     * Native size from the scaled values, plus goal size set to the element's size in twips.
     */
    private void writePictSize(Element element, MemoryStream stream, int width, int height) {
        stream.write(pictStartToken);
        stream.writeIntAsString(width);
        stream.write(pictHeightToken);
        stream.writeIntAsString(height);
        stream.write(BaseUtils.getBytes("\\picwgoal"));
        stream.writeIntAsString(element.getWidth());
        stream.write(BaseUtils.getBytes("\\pichgoal"));
        stream.writeIntAsString(element.getHeight());
    }

    /**
     * Runs at the root. An element with a list stack sets the root's currentList (list id minus 1
     * indexes listStorages) and listLevel from the top of its level stack; other elements leave
     * them unchanged.
     */
    private void loadListState(Element listValue, MemoryStream body) {
        if (!isRootContext()) {
            ((ReportRenderContext) getParentContext()).loadListState(listValue, body);
        } else {
            IntStack listindexStack = listValue.listStack;
            if (listindexStack == null || listindexStack.isEmpty()) {
                // not a list element
                return;
            }
            currentList = getList(listindexStack.peek() - 1);
            listLevel = listValue.bulletValueStack.peek();
        }
    }

    /**
     * Registers the current list and level at the element.
     *
     * @param listValue the element
     */
    private void bindListStack(Element listValue) {
        // At the root, pushes onto or replaces the top of the element's list-id and level stacks
        // with the current list and level; with no open list the stacks are cleared.
        if (currentList != null) {
            if (!isRootContext()) {
                ((ReportRenderContext) getParentContext()).bindListStack(listValue);
            } else {
                IntStack listindexStack = listValue.getListStack();
                if (listindexStack.isEmpty()) {
                    listindexStack.push(currentList.listId);
                } else {
                    listindexStack.popPush(currentList.listId);
                }
                IntStack levelStack = listValue.getBulletValueStack();
                if (levelStack.isEmpty()) {
                    levelStack.push(listLevel);
                } else {
                    levelStack.popPush(listLevel);
                }
            }
        } else {
            clearListStacks(listValue);
        }
    }

    /**
     * Clears the list stacks of the specified Element.
     *
     * @param listValue the element
     */
    private void clearListStacks(Element listValue) {
        if (listValue.listStack != null) {
            listValue.listStack.clear();
        }
        if (listValue.bulletValueStack != null) {
            listValue.bulletValueStack.clear();
        }
    }

    /**
     * registers a list writer instance at the root context.
     *
     * @param listcontainer the newly created list writer
     */
    private void registerList(RtfListWriter listcontainer) {
        // List writers are stored only at the root.
        if (!isRootContext()) {
            ((ReportRenderContext) getParentContext()).registerList(listcontainer);
        } else {
            listStorages.addElement(listcontainer);
        }
    }

    private RtfListWriter getList(final int index) {
        RtfListWriter retvalue = null;
        if (!isRootContext()) {
            ((ReportRenderContext) getParentContext()).getList(index);
        } else {
            retvalue = (RtfListWriter) listStorages.elementAt(index);
        }
        return retvalue;
    }

    /**
     * The root creates and registers the writer; the id must equal the new list count, which holds
     * while ids come only from getNextListId, and otherwise a RuntimeException is thrown.
     */
    private RtfListWriter createList(int lsId, int x) {
        if (!isRootContext()) {
            return ((ReportRenderContext) getParentContext()).createList(lsId, x);
        }
        RtfListWriter retval = new RtfListWriter(lsId, x, this);
        registerList(retval);
        if (retval.listId != listStorages.size()) {
            throw new RuntimeException("rtfformat.lsId!=listStorage.size():" + retval.listId + "<>" + listStorages.size());
        }
        return retval;
    }

    /**
     * Each call creates a new ReportGraphics bound to this context.
     */
    protected ReportGraphics createGraphics() {
        return new ReportGraphics(this);
    }

    /**
     * Returns the bean or chart encoder.
     *
     * @return the bean or chart encoder
     */
    PathEncoder getChartEncoder() {
        // Creates the encoder lazily at the current element size, or 8000 twips per side when none
        // is set.
        if (encoder == null) {
            int w = (elementWidth != 0 ? elementWidth : 8000);
            int h = (elementHeight != 0 ? elementHeight : 8000);
            encoder = new PathEncoder(w, h, isDrawingChart());
        }
        return encoder;
    }

    /**
     * Sets the real width and height for the chart encoder.
     *
     * @param width  the real width of the chart.
     * @param height the real height of the chart.
     */
    void setChartSize(int width, int height) {
        // Called from getElementGraphics before graphics exist, so a lazily created encoder gets
        // the element's size.
        this.elementWidth = width;
        this.elementHeight = height;
    }

    /**
     * Drops the encoder and forgets the registered graphics without disposing them.
     */
    void resetChartEncoder() {
        encoder = null;
        if (disposables != null) {
            disposables.clear();
        }
    }

    void addGraphics(final ReportGraphics g) {
        if (disposables == null) {
            disposables = new ObjectList();
        }
        disposables.addElement(g);
    }

    /**
     * Disposes every registered graphics while looping over a copied array, so changes to the list
     * during a dispose call do not disturb the loop; the list itself is not cleared here.
     */
    void disposeGraphics() {
        if (disposables != null) {
            final Object[] gs = disposables.toArray();
            for (int i = 0; i < gs.length; i++) {
                final ReportGraphics g = (ReportGraphics) gs[i];
                if (g != null) {
                    g.dispose();
                }
            }
        }
    }

    /**
     * Removing and disposing the last registered graphics flushes the encoder as a picture.
     */
    void removeGraphics(final ReportGraphics g) {
        if (disposables != null && g != null) {
            final int index = disposables.indexOf(g);
            if (index != -1) {
                g.dispose();
                disposables.removeElementAt(index);
                if (disposables.size() == 0) {
                    flushChart(g.offsetX, g.offsetY);
                }
            }
        }
    }

    /**
     * Writes the encoded content as a raw picture the size of the encoder, with the current bean's
     * line styles and color deciding its border, then resets the encoder; bw stays 0.
     */
    private void flushChart(float xpos, float ypos) {
        if (encoder != null) {
            int w = encoder.getWidth();
            int h = encoder.getHeight();
            int borderC = 0;
            boolean shadowed = false;
            int bw = 0;
            int pl = 0;
            int pr = 0;
            int pt = 0;
            int pb = 0;
            if (currentBean != null) {
                pl = BorderStyles.getTopLineStyle(currentBean);
                pr = BorderStyles.getBottomLineStyle(currentBean);
                pt = BorderStyles.getLeftLineStyle(currentBean);
                pb = BorderStyles.getRightLineStyle(currentBean);
                borderC = BorderStyles.getLineColor(currentBean);
                shadowed = BorderStyles.hasDropShadow(currentBean);
            }
            writeImageRaw(encoder.encode(), (int) xpos * 15, (int) ypos * 15, w, h, borderC, shadowed, bw, pl, pr, pt, pb);
            resetChartEncoder();
        }
    }

    /**
     * Records the element size for the chart encoder before the base class creates the graphics.
     */
    @Override
    public Graphics2D getElementGraphics(Element element, int height) {
        setChartSize(element.getWidth(), height);
        return super.getElementGraphics(element, height);
    }

    /**
     * Converts a color with alpha channel to a RGB color.
     *
     * @param color the ARGB color
     * @return the RGB color or -1 if the color is fully transparent
     */
    public int toRtfColor(int color) {
        // Alpha 0 returns -1 (transparent); partial alpha is blended over the current background
        // color; opaque keeps the low 24 bits, so 0xFF336699 gives 0x336699.
        int alpha = ColorUtils.getAlpha(color);
        int rgb;
        if (alpha == 0) {
            rgb = -1;
        } else if (alpha != 255) {
            rgb = ColorUtils.getOpaqueColor(backgroundSource.getBackgroundColor(this), color);
        } else {
            rgb = color & 0xffffff;
        }
        return rgb;
    }

    /**
     * Looks at up to 14 bytes from the end of the page data, skipping bytes 16, 19, 32 and 125.
     * The first other byte must be the last letter of \par\pard or of \par, and the bytes before
     * it must complete that token.
     */
    private boolean endsWithParagraph(int page) {
        byte[] data = createPageStart(page + 1);
        byte[] rprefix = "\\par".getBytes();
        byte[] spostfix = "\\par\\pard".getBytes();
        int i;
        // Page data of 15 bytes or less never counts as ending in a paragraph.
        if (data.length > 15) {
            i = data.length - 1;
            for (int j = 0; j < 14; j++) {
                byte[] l = null;
                switch (data[i - j]) {
                    case 16:
                    case 19:
                    case 32:
                    case 125:
                        continue;
                    case 100:
                        l = spostfix;
                        break;
                    case 114:
                        l = rprefix;
                        break;
                    default:
                        return false;
                }
                if (l != null) {
                    int start = i - j - l.length + 1;
                    if (start < 0) {
                        return false;
                    }
                    for (int m = 0; m < l.length - 1; m++) {
                        if (data[start + m] != l[m]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive lookup in unicodeFonts.
     */
    private boolean isUnicodeFont(String name) {
        name = name.toUpperCase();
        for (int i = 0; i < unicodeFonts.length; i++) {
            if (unicodeFonts[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * JPEG data starts with the bytes 0xFF 0xD8.
     */
    private boolean isJpeg(byte[] data) {
        return data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /**
     * PNG data starts with 0x89 followed by the letters PNG.
     */
    private boolean isPng(byte[] data) {
        return data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    /**
     * The goal size is written only when both goal values are non-zero. The data is hex encoded,
     * and the buffer and group closing are added to layer 0.
     */
    private void writeBlipImage(byte[] blipToken, int origImgW, int origImgH, int newImgW, int newImgH, byte[] data, MemoryStream bufferStream) {
        bufferStream.write(pictStartToken);
        // writes the source dimension extracted from the source image, NOT the target dimension
        bufferStream.writeIntAsString(origImgW);
        bufferStream.write(pictHeightToken);
        bufferStream.writeIntAsString(origImgH);
        if (newImgW != 0 && newImgH != 0) {
            bufferStream.writeASCII("\\picwgoal");
            bufferStream.writeIntAsString(newImgW);
            bufferStream.writeASCII("\\pichgoal");
            bufferStream.writeIntAsString(newImgH);
        }
        bufferStream.write(blipToken);
        bufferStream.write(hexEncodeOrNull(data));
        addObject(0, bufferStream);
        addObject(0, groupParEndToken);
        // Clears the current stream so the next element does not append to this picture.
        setCurrentStream(null);
    }

    /**
     * Compares with the root's last frame bounds. An identical frame at x >= 0 is preceded by an
     * empty zero-size frame paragraph in its own group, and the frame position is written again;
     * otherwise the new bounds are recorded.
     */
    private void writeBorderedShape(MemoryStream bufferStream, int x, int y, int w, int h, boolean invertedImage) {
        int[] margins = getLastBounds();
        if (margins[0] == x && margins[1] == y && margins[2] == w && margins[3] == h && x >= 0) {
            // same frame as before: separate it with an empty frame
            bufferStream.write('{');
            bufferStream.write(pardToken);
            writeShapeBounds(bufferStream, 0, 0, 0, 0, invertedImage, false);
            bufferStream.write(parToken);
            bufferStream.write('}');
            writeFramePosition(bufferStream);
        } else {
            setLastBounds(x, y, w, h);
        }
    }

    /**
     * Root-held bounds, reached through the parent chain from child contexts.
     */
    private int[] getLastBounds() {
        if (isRootContext()) {
            return lastBorderMargins;
        } else {
            return ((ReportRenderContext) getParentContext()).getLastBounds();
        }
    }

    private void setLastBounds(int x, int y, int w, int h) {
        if (isRootContext()) {
            lastBorderMargins[0] = x;
            lastBorderMargins[1] = y;
            lastBorderMargins[2] = w;
            lastBorderMargins[3] = h;
        } else {
            ((ReportRenderContext) getParentContext()).setLastBounds(x, y, w, h);
        }
    }

    /**
     * Starting a list item clears the recorded bounds, so the next frame is not taken for a
     * repeat.
     */
    private void setListItemActive(boolean b) {
        listItemActive = b;
        if (b) { // reset the last border to -1
            setLastBounds(-1, -1, -1, -1);
        }
    }

    /**
     * Draws the chart into a bitmap of its pixel size; on failure it sets the engine's error
     * message and returns null.
     */
    Image renderChartImage(Chart2 chart2) {
        try {
            Image img = ImageUtils.createImage(chart2.getWidth() / 15, chart2.getHeight() / 15);
            chart2.draw((Graphics2D) img.getGraphics());
            return img;
        } catch (Throwable t) {
            getEngine().setErrorMsg(t.getMessage());
            BaseUtils.printStackTrace(t);
            return null;
        }
    }

    @Override
    protected boolean supportsElementRendering() {
        return true;
    }

    /**
     * @return x offset of the current text in twips
     */
    int getTextOffsetX() {
        return textOffsetX;
    }

    /**
     * @return y offset of the current text in twips
     */
    int getTextOffsetY() {
        return textOffsetY;
    }

    /**
     * RTF output does not use a page buffer.
     */
    @Override
    public boolean usesPageBuffer() {
        return false;
    }

    /**
     * Cross tabs use DefaultCrossTabLayout with an RtfCrossTabWriter bound to this context.
     */
    @Override
    public CrossTabLayout createCrossTab(CrossTab c, CrossTabModel model, CrossTabSettings settings) {
        return new DefaultCrossTabLayout(c, model, new RtfCrossTabWriter(this));
    }

    /**
     * Paginates with twips-based settings, no grid lines, and sizes converted through
     * LayoutSpacing.
     */
    @Override
    protected int drawCrossTab(CrossTabRenderer cc, int ycoord) throws ReportException {
        CrossTabPaginator paginator = new CrossTabPaginator();
        return paginator.paginate(cc, ycoord, this, this, new CrossTabSettings() {

            @Override
            public boolean isGridDrawn() {
                return false;
            }

            @Override
            public boolean isTwipsBased() {
                return true;
            }

            @Override
            public int convertSize(int c, boolean h) {
                return LayoutSpacing.toLayoutUnits(c, h);
            }
        });
    }

    /**
     * Stores bold, italic, strike and underline in the cell flags' four border slots; restoreFlags
     * reads them back in the same order.
     */
    void saveFlags(RtfCrossTabWriter.CellFlags flags) {
        flags.setBorders(bold, italic, strike, underline);
    }

    void restoreFlags(RtfCrossTabWriter.CellFlags flags) {
        bold = flags.getHasLeftBorder();
        italic = flags.getHasRightBorder();
        strike = flags.getHasTopBorder();
        underline = flags.getHasBottomBorder();
    }

    /**
     * Color table index last written, or -1 when the next run must write its color.
     */
    int getCurrentColor() {
        return currentColor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Graphics2D createRtfGraphics() {
        return createGraphics();
    }

    /**
     * Class to hold save point data.
     */
    static class RtfState extends RenderBuffer {

        /**
         * Layer sizes per level at the time of the snapshot.
         */
        int[] pageCounts = new int[3];

        /**
         * Text attributes and color index at the time of the snapshot.
         */
        boolean bold;

        boolean italic;

        int color;

        boolean underline;

        boolean strike;

        /**
         * Pending page bookmark at the time of the snapshot.
         */
        PageBookmark pendingPage;
    }
}
