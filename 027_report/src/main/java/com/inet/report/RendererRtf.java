/*
 * Renders a laid-out report as one RTF document. Output is collected in separate buffers: the font
 * table, color table, list and override tables, info group, and three body stacks per page.
 * Element writers for text, fields, lines, boxes, pictures, charts, beans and crosstabs append
 * positioned frames and drawing objects to body stack 0. endBody flushes the stacks into each
 * page; finishBody appends the closed tables to mainBuffer, and writeTrailer puts that head in
 * front of page 1 and closes the last page. Sections and subreports record stack lengths and
 * formatting flags, so that discarded output can be cut off and state restored. Subreport
 * renderers made by copy() share the root renderer's tables, caches and list storage.
 */
package com.inet.report;

import com.inet.report.encode.DibEncoder;
import com.inet.report.encode.EmfEncoder;
import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageLoader;
import com.inet.report.encode.MetafileEncoder;
import com.inet.report.layout.BreakMarker;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextRun;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.ObjectList2;
import com.inet.report.list.ValueStack;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorUtils;
import com.inet.report.util.FontMappings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;

/**
 * RendererRTF
 */
final class RendererRtf extends DocumentContext {

    /**
     * Set while writeElementBody handles a field whose position mode is 3; writeElementStart then
     * writes no frame for unrotated text, and offsetX/offsetY point at the field.
     */
    private boolean inPositionedField;
    /**
     * Metafile canvas that charts, beans and RtfGraphics draw into. setColor and setFont forward
     * to it, so it must exist while they are called; getFormatImage creates it on demand and
     * clearImage drops it.
     */
    private EmfEncoder imageCanvas;
    /**
     * When true, encoded image bytes are reused: imageCache is keyed by the image object and
     * imageCacheStore by the cropped image's hash code.
     */
    private static boolean cacheImages = true;
    /**
     * True only while writeElementBody renders an element's layout; writeImageTo writes the
     * \piccrop tokens from pictureCropSides only then.
     */
    private boolean inFieldValue = false;

    /**
     * Substitute names for the logical fonts, in the order serif, sans serif, monospaced. Both
     * constructors reload them from the configuration properties, so this static array always
     * holds the values read by the latest renderer.
     */
    static String[] fontNames = new String[3];

    /**
     * Upper-case names that isUnicodeFont matches; createLayoutNode gives such a font a leading of
     * 17 inside fields when the font reports none.
     */
    private static final String unicodeFontNames[] = {
            "ARIAL UNICODE MS",
    };

    /**
     * When true, fontSizeTwips counts single, dashed and dotted borders at twice their line width.
     */
    private static boolean doubleFontSizes = false;
    /**
     * True while a chart draws into the canvas, between the start of writeChart and the moment its
     * bytes are taken.
     */
    private boolean inChart;
    /**
     * Set by writeElementStart for element types 68 and 42; writeImageRaw then omits its leading
     * \pard and clears the flag.
     */
    private boolean inLinkedText;
    /**
     * Set by endSection and by the first finishSection after beginSection; while set,
     * finishSection no longer cuts the body stacks back.
     */
    private boolean sectionStarted;
    /**
     * Tells endBody whether writeSectionHeader still has to complete the section's background
     * rectangle.
     */
    private boolean sectionHeaderWritten;

    private static final byte DOC_HEADER[] = ReportViewerSupport.stringToBytes("{\\rtf1\\ansi\\pard\\plain\\uc0");
    /**
     * Opens the color table; colorIndex appends one entry for each new color, and finishBody
     * closes the group.
     */
    private static final byte COLOR_TABLE[] = ReportViewerSupport.stringToBytes("{\\colortbl");
    private static final byte DEFAULT_FONT[] = ReportViewerSupport.stringToBytes("\\deff");
    private static final byte FONT_TABLE[] = ReportViewerSupport.stringToBytes("{\\fonttbl");
    private static final byte FONT_DEF[] = ReportViewerSupport.stringToBytes("{\\f");
    private static final byte FONT_END[] = ReportViewerSupport.stringToBytes(";}");
    private static final byte RED[] = ReportViewerSupport.stringToBytes("\\red");
    private static final byte GREEN[] = ReportViewerSupport.stringToBytes("\\green");
    private static final byte BLUE[] = ReportViewerSupport.stringToBytes("\\blue");
    private static final byte MARGIN_LEFT[] = ReportViewerSupport.stringToBytes("\\margl");
    private static final byte MARGIN_TOP[] = ReportViewerSupport.stringToBytes("\\margt");
    private static final byte MARGIN_RIGHT[] = ReportViewerSupport.stringToBytes("\\margr");
    private static final byte MARGIN_BOTTOM[] = ReportViewerSupport.stringToBytes("\\margb");
    private static final byte VIEW_KIND[] = ReportViewerSupport.stringToBytes("\\viewkind1");
    /**
     * Prefix of every page body after the first, written by startBody; while a list is open
     * PAGE_BREAK_PARD is used instead, which resets paragraph properties before the break rather
     * than after it.
     */
    private static final byte PAGE_BREAK[] = ReportViewerSupport.stringToBytes("\\page\\pard\\par");
    private static final byte PAGE_BREAK_PARD[] = ReportViewerSupport.stringToBytes("\\pard\\page\\par");
    private static final byte UNICODE_CHAR[] = ReportViewerSupport.stringToBytes("\\u");
    private static final byte ROW_START[] = ReportViewerSupport.stringToBytes("\\trowd");
    private static final byte ROW_INDEX[] = ReportViewerSupport.stringToBytes("\\irow");
    private static final byte ROW_GAP_HALF[] = ReportViewerSupport.stringToBytes("\\trgaph");
    private static final byte TABLE_PAGE_REL[] = ReportViewerSupport.stringToBytes("\\tphpg");
    private static final byte TABLE_POS_X[] = ReportViewerSupport.stringToBytes("\\tposx");
    private static final byte TABLE_PAGE_V[] = ReportViewerSupport.stringToBytes("\\tpvpg");
    private static final byte TABLE_POS_Y[] = ReportViewerSupport.stringToBytes("\\tposy");
    private static final byte ROW_LEFT[] = ReportViewerSupport.stringToBytes("\\trleft");
    private static final byte ROW_HEIGHT[] = ReportViewerSupport.stringToBytes("\\trrh");
    private static final byte CELL_MERGE_FIRST[] = ReportViewerSupport.stringToBytes("\\clvmgf");
    private static final byte CELL_MERGE_NEXT[] = ReportViewerSupport.stringToBytes("\\clvmrg");
    private static final byte CELL_VALIGN_CENTER[] = ReportViewerSupport.stringToBytes("\\clvertalc");
    private static final byte BORDER_BOTTOM_CELL[] = ReportViewerSupport.stringToBytes("\\clbrdrb");
    private static final byte BORDER_TOP_CELL[] = ReportViewerSupport.stringToBytes("\\clbrdrt");
    private static final byte BORDER_LEFT_CELL[] = ReportViewerSupport.stringToBytes("\\clbrdrl");
    private static final byte BORDER_RIGHT_CELL[] = ReportViewerSupport.stringToBytes("\\clbrdrr");
    private static final byte CELL_BG_COLOR[] = ReportViewerSupport.stringToBytes("\\clcbpat");
    private static final byte CELL_X[] = ReportViewerSupport.stringToBytes("\\cellx");
    private static final byte CELL_END[] = ReportViewerSupport.stringToBytes("\\cell");
    private static final byte ROW_END[] = ReportViewerSupport.stringToBytes("\\row");
    private static final byte IN_TABLE[] = ReportViewerSupport.stringToBytes("\\intbl");
    private static final byte RIGHT_INDENT[] = ReportViewerSupport.stringToBytes("\\rin");
    private static final byte LEFT_INDENT[] = ReportViewerSupport.stringToBytes("\\lin");
    private static final byte LINE_SPACING[] = ReportViewerSupport.stringToBytes("\\sl");
    private static final byte LINE_MULT_ON[] = ReportViewerSupport.stringToBytes("\\slmult1");
    private static final byte LINE_MULT_OFF[] = ReportViewerSupport.stringToBytes("\\slmult0");
    private static final byte DOC_COMMENT[] = ReportViewerSupport.stringToBytes("{\\doccomm ");
    private static final byte CREATOR_TEXT[] = ReportViewerSupport.stringToBytes("Creator: ");
    /**
     * Selected by fontPitchIndex when writeFontTable writes the predefined fonts.
     */
    private static byte FONT_PITCH_TOKENS[][] = {
            ReportViewerSupport.stringToBytes("\\fpqr0"), ReportViewerSupport.stringToBytes("\\fpqr1"), ReportViewerSupport.stringToBytes("\\fpqr2")
    };
    /**
     * Family keywords without their backslash; writeFontTable writes the backslash itself and
     * picks an entry through fontFamilyIndex.
     */
    private static byte FONT_FAMILY_TOKENS[][] = {
            ReportViewerSupport.stringToBytes("ftech"),
            ReportViewerSupport.stringToBytes("froman"),
            ReportViewerSupport.stringToBytes("fswiss"),
            ReportViewerSupport.stringToBytes("fmodern"),
            ReportViewerSupport.stringToBytes("fscript"),
            ReportViewerSupport.stringToBytes("fdecor"),
            ReportViewerSupport.stringToBytes("fbidi"),
            ReportViewerSupport.stringToBytes("fnil")
    };
    /**
     * Number of defaultFontNames entries written into the font table at start. Fonts 0 to 4 are
     * therefore predefined, and fontIndex numbers further fonts from 5 on.
     */
    private static int fontCount = 5;
    /**
     * Font names parallel to fontFamilyIndex, fontPitchIndex and charsetIndex, 14 entries each.
     * Only the first fontCount go into the table at start; fontIndexOf also takes a fallback name
     * from here through codePageCharsets.
     */
    static final String[] defaultFontNames = new String[] {"Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho", "MS Sans Serif",
            "Pica", "Palatino", "Zapf", "Cursive", "Miriam", "Tahoma", "Century", ""};
    private static final int fontFamilyIndex[] = {1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1};
    private static int fontPitchIndex[] = {2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    /**
     * Indexed by the code page index, like codePageNames, charsetTokens and codePageCharsets: the
     * suffix appended to a font name. For example, index 2 (Cp1251) turns Arial into "Arial Cyr".
     */
    private static final String charsetSuffixes[] = {"", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", ""};
    /**
     * Per code page index, the \fcharset token written by fontIndex for a new font, and per
     * charsetIndex entry for the predefined fonts; fontIndex never writes entry 0.
     */
    private static final byte charsetTokens[][] = {
        ReportViewerSupport.stringToBytes("\\fcharset0"), ReportViewerSupport.stringToBytes("\\fcharset238"), ReportViewerSupport.stringToBytes("\\fcharset204"),
        ReportViewerSupport.stringToBytes("\\fcharset161"), ReportViewerSupport.stringToBytes("\\fcharset162"), ReportViewerSupport.stringToBytes("\\fcharset177"),
        ReportViewerSupport.stringToBytes("\\fcharset178"), ReportViewerSupport.stringToBytes("\\fcharset186"), ReportViewerSupport.stringToBytes("\\fcharset128"),
    };

    /**
     * Java encoding names that detectCodePage compares exactly with file.encoding; the position of
     * the match becomes codePageIndex.
     */
    private static final String codePageNames[] = {
            "Cp1252", "Cp1250", "Cp1251", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257", "Cp932"
    };

    /**
     * Per code page index, the position in defaultFontNames of the fallback font used when an
     * element's font name cannot be resolved; index 5 (Cp1255), for example, selects entry 11,
     * Tahoma.
     */
    private static int codePageCharsets[] = {
            0, 0, 0, 0, 0, 11, 10, 0, 4
    };

    /**
     * Per predefined font, the charsetTokens entry written by writeFontTable; font 4, MS Mincho,
     * gets entry 8, \fcharset128, and the other four fonts get entry 0.
     */
    private static int charsetIndex[] = {0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0};

    /**
     * Document head: the RTF header, paper size and orientation, and then, in finishBody, the
     * font, color and list tables, info group and margins. writeTrailer prepends it to page 1 and
     * sets it to null.
     */
    private ByteWriter mainBuffer;
    /**
     * Font number written after \deff; 0 selects the first predefined font.
     */
    private int defaultFontIndex;

    /**
     * Color table under construction. Its entries follow colorList order, so the index colorIndex
     * returns is the entry's position in the table.
     */
    private ByteWriter colorBuffer;
    /**
     * Font table under construction; writeFontTable opens it and finishBody closes it and appends
     * it to mainBuffer.
     */
    private ByteWriter fontBuffer;
    /**
     * Font names in font table order; a name's position is its \f number.
     */
    private ObjectList fontList;
    /**
     * Info group assembled by writeInfo and released right after it is copied into mainBuffer.
     */
    private transient ByteWriter infoBuffer;
    /**
     * Holds mainBuffer; finishBody sets it to null after a failure.
     */
    private ObjectList bodyBuffers;
    /**
     * Color values as Integer keys in color table order; colorIndex searches it linearly.
     */
    private ObjectList colorList;
    /**
     * Maps an image or picture object to its hex-encoded bytes; copy() gives subreport renderers
     * the same map.
     */
    private HashMap imageCache;
    /**
     * Maps a cropped image's hash code to hex-encoded bytes for the cropping path of writeImageTo;
     * each renderer gets its own store.
     */
    private ObjectList2 imageCacheStore;
    private boolean subreportWritten;
    /**
     * Sizes of the three body stacks when the current section began; finishSection cuts the stacks
     * back to them.
     */
    private int[] sectionLengths;
    /**
     * Three stacks of output parts (ByteWriter or byte[]) for the current page; endBody writes
     * stack 2 first and stack 0 last. Parts are stored by reference, so bytes written into a
     * ByteWriter after it was added still reach the page.
     */
    private ObjectList[] bodyStacks;
    /**
     * Cleared together with the body stacks in endBody; copy() hands them to the child renderer as
     * its body stacks.
     */
    private ObjectList[] sectionStacks;
    /**
     * Formatting state last written to the output. writeRun and writeTextRun compare each run with
     * it and emit only the tokens that change it.
     */
    private boolean boldOn;
    private boolean italicOn;
    private boolean underlineOn;
    private boolean strikeOn;
    /**
     * Color table index of the last \cf written, or -1 to make the next run write one, for example
     * after a hyperlink field or at a new page.
     */
    private int currentColorIndex;
    /**
     * Formatting state copied in beginSection and put back by finishSection when the section's
     * output is discarded.
     */
    private boolean savedBold;
    private boolean savedItalic;
    private boolean savedUnderline;
    private boolean savedStrike;
    private int savedColorIndex;
    /**
     * Area tree size at the last endBody; if no body ended after that, finishBody cuts the tree
     * back to this size.
     */
    private int savedPageIndex;

    /**
     * Page state handed over by onNewPage, held until endBody stores the page index and body
     * offset in it.
     */
    private transient CancelException savePointState;
    /**
     * savePointState as it was at beginSection; finishSection puts it back.
     */
    private transient CancelException savePointPrev;
    /**
     * True from endBody until the next startBody.
     */
    private boolean bodyWritten;
    /**
     * Number of bodies ended so far; startBody writes a page break only when it is above zero.
     */
    private int pageNumber;
    /**
     * Space in twips taken by the border on each written side (top, right, bottom, left), filled
     * by writeElementBorders and writeElementStart; writeElementStart uses it to grow the frame.
     */
    private int[] borderWidths;
    private int codePageIndex;

    /**
     * Encoding name found by detectCodePage, shared by all renderers; Cp1252 when no match was
     * found.
     */
    private static String fileEncoding;

    /**
     * 0 anchors frames and drawing objects to the page and 1 to the margin; writeGroupStart and
     * writePagePosition write nothing for other values.
     */
    private int horizontalAnchor;
    private int verticalAnchor;

    private static final byte DOBX_PAGE[] = ReportViewerSupport.stringToBytes("\\dobxpage");
    private static final byte DOBX_MARGIN[] = ReportViewerSupport.stringToBytes("\\dobxmargin");
    private static final byte DOBY_PAGE[] = ReportViewerSupport.stringToBytes("\\dobypage");
    private static final byte DOBY_MARGIN[] = ReportViewerSupport.stringToBytes("\\dobymargin");
    private static final byte PHPG[] = ReportViewerSupport.stringToBytes("\\phpg");
    private static final byte PHMRG[] = ReportViewerSupport.stringToBytes("\\phmrg");
    private static final byte PVPG[] = ReportViewerSupport.stringToBytes("\\pvpg");
    private static final byte PVMRG[] = ReportViewerSupport.stringToBytes("\\pvmrg");

    private static final byte PAPER_WIDTH[] = ReportViewerSupport.stringToBytes("\\paperw");
    private static final byte PAPER_HEIGHT[] = ReportViewerSupport.stringToBytes("\\paperh");
    private static final byte LANDSCAPE[] = ReportViewerSupport.stringToBytes("\\lndscpsxn");
    private static final byte CELL_BG_PATTERN[] = ReportViewerSupport.stringToBytes("\\cbpat");
    private static final byte BRDR_TOP[] = ReportViewerSupport.stringToBytes("\\brdrt");
    private static final byte BRDR_RIGHT[] = ReportViewerSupport.stringToBytes("\\brdrr");
    private static final byte BRDR_BOTTOM[] = ReportViewerSupport.stringToBytes("\\brdrb");
    private static final byte BRDR_LEFT[] = ReportViewerSupport.stringToBytes("\\brdrl");
    private static final byte BORDER_TOKENS[][] = {
        BRDR_TOP, BRDR_RIGHT, BRDR_BOTTOM, BRDR_LEFT
    };
    private static final byte BRDR_DASH[] = ReportViewerSupport.stringToBytes("\\brdrdash");
    private static final byte BRDR_DOT[] = ReportViewerSupport.stringToBytes("\\brdrdot");
    private static final byte BRDR_SHADOW[] = ReportViewerSupport.stringToBytes("\\brdrsh");
    private static final byte BRDR_SINGLE[] = ReportViewerSupport.stringToBytes("\\brdrs");
    private static final byte BRDR_DOUBLE[] = ReportViewerSupport.stringToBytes("\\brdrdb");
    private static final byte BRDR_WIDTH[] = ReportViewerSupport.stringToBytes("\\brdrw");
    private static final byte BRDR_THICK[] = ReportViewerSupport.stringToBytes("\\brdth");
    private static final byte BRDR_COLOR[] = ReportViewerSupport.stringToBytes("\\brdrcf");
    private static final byte BRDR_NONE[] = ReportViewerSupport.stringToBytes("\\brdrnone");

    private static final byte ALIGN_LEFT[] = ReportViewerSupport.stringToBytes("\\ql");
    private static final byte ALIGN_CENTER[] = ReportViewerSupport.stringToBytes("\\qc");
    private static final byte ALIGN_RIGHT[] = ReportViewerSupport.stringToBytes("\\qr");
    private static final byte ALIGN_JUSTIFY[] = ReportViewerSupport.stringToBytes("\\qj");
    private static final byte INFO_START[] = ReportViewerSupport.stringToBytes("{\\info");
    private static final byte INFO_TITLE[] = ReportViewerSupport.stringToBytes("{\\title ");
    private static final byte INFO_SUBJECT[] = ReportViewerSupport.stringToBytes("{\\subject ");
    private static final byte INFO_AUTHOR[] = ReportViewerSupport.stringToBytes("{\\author ");
    private static final byte INFO_KEYWORDS[] = ReportViewerSupport.stringToBytes("{\\keywords ");
    private static final byte INFO_COMMENT[] = ReportViewerSupport.stringToBytes("{\\comment ");
    private static final byte INFO_CREATED[] = ReportViewerSupport.stringToBytes("{\\creatime ");
    private static final byte INFO_REVISED[] = ReportViewerSupport.stringToBytes("{\\revtim ");
    private static final byte TIME_YEAR[] = ReportViewerSupport.stringToBytes("\\yr");
    private static final byte TIME_MONTH[] = ReportViewerSupport.stringToBytes("\\mo");
    private static final byte TIME_DAY[] = ReportViewerSupport.stringToBytes("\\dy");
    private static final byte TIME_HOUR[] = ReportViewerSupport.stringToBytes("\\hr");
    private static final byte TIME_MIN[] = ReportViewerSupport.stringToBytes("\\min");
    private static final byte TIME_SEC[] = ReportViewerSupport.stringToBytes("\\sec");
    private static final byte FIELD_START[] = ReportViewerSupport.stringToBytes("{\\field{\\*\\fldinst {");
    private static final byte HYPERLINK_START[] = ReportViewerSupport.stringToBytes(" HYPERLINK \"");
    private static final byte HYPERLINK_MID[] = ReportViewerSupport.stringToBytes("\"}}\n{\\fldrslt {");
    private static final byte PAR_END[] = ReportViewerSupport.stringToBytes(" \\par}}}\n");
    private static final byte GROUP_END[] = ReportViewerSupport.stringToBytes("}}}\n");
    private static final byte TEXT_DIR_TB_RL[] = ReportViewerSupport.stringToBytes("\\frmtxbtlr");
    private static final byte TEXT_DIR_BT_LR[] = ReportViewerSupport.stringToBytes("\\frmtxtbrl");
    private static final byte CELL_TEXT_LRTB[] = ReportViewerSupport.stringToBytes("\\cltxlrtb");
    private static final byte CELL_TEXT_BTLR[] = ReportViewerSupport.stringToBytes("\\cltxbtlr");
    private static final byte CELL_TEXT_TBRL[] = ReportViewerSupport.stringToBytes("\\cltxtbrl");
    /**
     * Border styles of the previous paragraph in top, right, bottom, left order;
     * writeElementBorders uses them to switch off borders the next paragraph does not have.
     */
    private int[] lastBorderStyles;

    /**
     * Number of crosstab columns and rows written as cells. The cell array has one more column and
     * one more row, which hold the boundary lines read by writeCellBorders.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Border width computed by buildTableLayout; writeElementStart narrows a table element's frame
     * by it.
     */
    private int headerHeight;
    /**
     * Output of the current page: startBody begins it, and endBody fills it from the stacks and
     * passes it to appendPage.
     */
    private ByteWriter rtfBodyBuffer;
    /**
     * List table shared with subreport renderers; listTable opens it with {\*\listtable on first
     * use, and finishBody closes it and appends it after the stylesheet.
     */
    private ByteWriter listTableBuffer;
    /**
     * Last list id given out. Ids start at 1 and are one more than the list's position in
     * listStorage, which createList checks.
     */
    private int listCounter;
    /**
     * Written before the list table when lists exist; defines style 6 named Frame contents.
     */
    private static byte[] STYLESHEET = ReportViewerSupport.stringToBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}");

    /**
     * Size of rtfBodyBuffer once all three stacks have been flushed; stored with the page index in
     * the pending save point.
     */
    private int bodyStartOffset;
    /**
     * Single save point that pushSavePoint and popSavePoint reuse around subreports; it is created
     * on first use.
     */
    RendererRtfSavePoint savePoint;
    /**
     * Set from the last break marker: true for a line break, in which case no \par was written for
     * it.
     */
    private boolean pendingText;
    /**
     * True when the last break marker carried a prefix that has not yet been written; writeRun
     * writes pendingTextValue and clears the flag.
     */
    private boolean pendingTextWritten;
    private String pendingTextValue;
    /**
     * Set when a list start would exceed nine levels; text and label chunks are then skipped, and
     * the matching list end only clears the flag.
     */
    private boolean cancelled;

    /**
     * Top-left of the element being drawn into the canvas (chart, bean or positioned field) in
     * twips, before margins; writeImageRaw adds marginX and marginY.
     */
    int offsetX;
    int offsetY;

    /**
     * Canvas size recorded by getGraphics and initBeanCanvas; getFormatImage uses 8000 for a zero
     * value.
     */
    int pictureWidth;
    int pictureHeight;
    /**
     * Bean being drawn; flushImage takes border styles, color and shadow from it, and plain
     * defaults when it is null.
     */
    JavaBean javaBean;
    /**
     * Frame of the element being rendered: x, y, width and laid-out height in twips. drawChunk
     * reads it for image chunks.
     */
    private int[] pictureCrop;
    /**
     * Crop amounts written as \piccropl, \piccropt, \piccropr and \piccropb for indices 0, 1, 2
     * and 3; drawChunk zeroes them before each image.
     */
    private int[] pictureCropSides;
    /**
     * Set when a list begins and when a paragraph follows a finished list; the next text chunk
     * writes a new element frame first.
     */
    private boolean pendingListStart;
    /**
     * Laid-out height of the element being written; drawChunk uses it when it reopens the
     * element's frame.
     */
    private int lastElementHeight;

    /**
     * RtfListWriter objects of the root renderer in id order; finishBody writes their list and
     * override entries and then drops the list.
     */
    private ObjectList listStorage;
    /**
     * True from a list label chunk until the next break, list or image chunk; text chunks then
     * take their tab position from the current list.
     */
    private boolean inListItem;
    /**
     * True after the outermost list closed until the next text or break chunk; a following break
     * then writes \pard and marks a new frame as pending.
     */
    private boolean afterListItem;
    /**
     * RtfGraphics objects still drawing into imageCanvas; when releaseGraphics removes the last
     * one, the canvas is written out as an image.
     */
    private ObjectList pendingGraphics;
    /**
     * Set when writeElementStart wrote at least one paragraph border; writeImageTo then starts its
     * picture with \pard and clears it.
     */
    private boolean hasBorder;

    private static final byte POS_X[] = ReportViewerSupport.stringToBytes("\\posx");
    private static final byte POS_Y[] = ReportViewerSupport.stringToBytes("\\posy");
    private static final byte DRAW_OBJECT_START[] = ReportViewerSupport.stringToBytes("{\\*\\do");
    private static final byte DP_X[] = ReportViewerSupport.stringToBytes("\\dpx");
    private static final byte DP_Y[] = ReportViewerSupport.stringToBytes("\\dpy");
    private static final byte DP_X_SIZE[] = ReportViewerSupport.stringToBytes("\\dpxsize");
    private static final byte DP_Y_SIZE[] = ReportViewerSupport.stringToBytes("\\dpysize");
    private static final byte DP_X_POLY[] = ReportViewerSupport.stringToBytes("\\dpptx");
    private static final byte DP_Y_POLY[] = ReportViewerSupport.stringToBytes("\\dppty");
    private static final byte ABS_WIDTH[] = ReportViewerSupport.stringToBytes("\\absw");
    private static final byte ABS_HEIGHT[] = ReportViewerSupport.stringToBytes("\\absh");
    private static final byte FONT_COLOR[] = ReportViewerSupport.stringToBytes("\\cf");
    private static final byte FONT_INDEX[] = ReportViewerSupport.stringToBytes("\\f");
    private static final byte FONT_SIZE[] = ReportViewerSupport.stringToBytes("\\fs");
    private static final byte ITALIC_ON[] = ReportViewerSupport.stringToBytes("\\i");
    private static final byte ITALIC_OFF[] = ReportViewerSupport.stringToBytes("\\i0");
    private static final byte BOLD_ON[] = ReportViewerSupport.stringToBytes("\\b");
    private static final byte BOLD_OFF[] = ReportViewerSupport.stringToBytes("\\b0");
    private static final byte UNDERLINE_ON[] = ReportViewerSupport.stringToBytes("\\ul");
    private static final byte UNDERLINE_OFF[] = ReportViewerSupport.stringToBytes("\\ul0");
    private static final byte STRIKE_ON[] = ReportViewerSupport.stringToBytes("\\strike");
    private static final byte STRIKE_OFF[] = ReportViewerSupport.stringToBytes("\\strike0");
    private static final byte PAR[] = ReportViewerSupport.stringToBytes("\\par");
    private static final byte PARD[] = ReportViewerSupport.stringToBytes("\\pard");
    private static final byte DP_LINE_HOLLOW[] = ReportViewerSupport.stringToBytes("\\dplinehollow");
    private static final byte FONT_SIZE_2[] = ReportViewerSupport.stringToBytes("\\fs2");
    private static final byte DP_RECT[] = ReportViewerSupport.stringToBytes("\\dprect");
    private static final byte DP_FILL_R[] = ReportViewerSupport.stringToBytes("\\dpfillbgcr");
    private static final byte DP_FILL_G[] = ReportViewerSupport.stringToBytes("\\dpfillbgcg");
    private static final byte DP_FILL_B[] = ReportViewerSupport.stringToBytes("\\dpfillbgcb");
    private static final byte DP_FILL_PAT[] = ReportViewerSupport.stringToBytes("\\dpfillpat1");
    private static final byte DP_LINE[] = ReportViewerSupport.stringToBytes("\\dpline");
    private static final byte DP_LINE_WIDTH[] = ReportViewerSupport.stringToBytes("\\dplinew");
    private static final byte DP_LINE_COLOR_R[] = ReportViewerSupport.stringToBytes("\\dplinecor");
    private static final byte DP_LINE_COLOR_G[] = ReportViewerSupport.stringToBytes("\\dplinecog");
    private static final byte DP_LINE_COLOR_B[] = ReportViewerSupport.stringToBytes("\\dplinecob");
    private static final byte DP_LINE_DASH[] = ReportViewerSupport.stringToBytes("\\dplinedash");
    private static final byte DP_LINE_DOT[] = ReportViewerSupport.stringToBytes("\\dplinedot");
    private static final byte PAR_CLOSE[] = ReportViewerSupport.stringToBytes("}\\par");
    private static final byte PAR_CLOSE_PARD[] = ReportViewerSupport.stringToBytes("}\\par\\pard");
    private static final byte PICT_START[] = ReportViewerSupport.stringToBytes("{\\pict\\picw");
    private static final byte PIC_HEIGHT[] = ReportViewerSupport.stringToBytes("\\pich");
    private static final byte WMF_BLIP[] = ReportViewerSupport.stringToBytes("\\wmetafile8\n");
    private static final byte EMF_BLIP[] = ReportViewerSupport.stringToBytes("\\emfblip\n");
    private static final byte PIC_BOX[] = ReportViewerSupport.stringToBytes("\\box\\brdrs\\brdrw");
    /**
     * Drawing object for the current section's background, opened by beginSection and completed by
     * writeSectionHeader; null when the section has no visible fill.
     */
    private ByteWriter fieldBuffer;
    /**
     * Background or border rectangle of the current subreport, opened by beginSubreport and
     * completed by writeSubreport; null when the subreport has neither.
     */
    private ByteWriter subreportBuffer;

    /**
     * Left and top page margins, set by writeDocHeader for the top-level report only; added to
     * element coordinates to get page positions.
     */
    int marginX;
    int marginY;
    /**
     * Cell grid of the crosstab being written, with one extra row and column of boundary cells.
     */
    CrossTabCell[][] crossTabCells;
    CrossTab crossTab;

    /**
     * Maps each FontDescriptor from createLayoutNode to its font table index; drawChunk reads it
     * back, using font 0 for descriptors not in the map.
     */
    HashMap layoutNodes;
    private final LayoutHelper layoutHelper;
    /**
     * Stays true when an element's layout draws no chunk; writeElementBody then writes \fs2 before
     * the closing \par if the element has a bottom border.
     */
    private boolean firstInRow;
    private boolean hasFieldBorder;
    /**
     * Spacing of the current paragraph taken from the last break marker: an absolute value in
     * twips, or Integer.MIN_VALUE plus a factor in lineSpacingRelative. The first text run of the
     * paragraph writes it and resets both fields.
     */
    private double lineSpacingRelative;
    private int lineSpacingAbsolute;
    /**
     * Nesting depth of the open list: 0 outside lists, at most 9.
     */
    int listDepth;
    /**
     * List writer of the outermost open list; drawChunk defines its levels and labels.
     */
    private RtfListWriter currentList;
    /**
     * List override table shared with subreport renderers; opened by listOverrideTable and closed
     * and appended by finishBody.
     */
    private ByteWriter listOverrideBuffer;

    /**
     * Opens a HYPERLINK field: the instruction group with the quoted URL, then the result group.
     * The caller writes the visible text and closes the three open groups with GROUP_END or
     * writeHyperlinkEnd.
     */
    private static void writeHyperlinkStart(ByteWriter out, String url) {
        out.write(FIELD_START);
        out.write(HYPERLINK_START);
        out.write(escapeFieldArgument(url));
        out.write(HYPERLINK_MID);
    }

    /**
     * returns the bytes of a quoted field argument with backslashes, quotes and braces escaped
     */
    private static byte[] escapeFieldArgument(String text) {
        // Backslashes are escaped twice, once for RTF and once for the field instruction, so one
        // backslash becomes four. A quote becomes two backslashes and the quote, and braces get
        // one backslash. For example, a\b"c becomes a\\\\b\\"c.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\\\\\");
            } else if (c == '"') {
                sb.append("\\\\\"");
            } else if (c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return ReportViewerSupport.stringToBytes(sb.toString());
    }

    /**
     * writes the bytes of the text with backslashes and braces escaped
     */
    private static void writeEscapedText(ByteWriter out, String text) {
        // The text is converted to bytes first, and each byte passes through writeCharEscaped, so
        // a tab also becomes two spaces.
        byte[] bytes = ReportViewerSupport.stringToBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            writeCharEscaped(out, bytes[i]);
        }
    }

    private static void writeHyperlinkEnd(ByteWriter out) {
        // Ends the paragraph and closes the three groups that writeHyperlinkStart left open.
        out.write(PAR_END);
    }

    /**
     * create a new ReportContext with same settings
     *
     * @return the new ReportContext
     */
    public final ReportContext copy() {
        // The new renderer gets this renderer's document-wide buffers, tables and caches by
        // reference, so fonts, colors and images registered by a subreport land in the same
        // tables. Its body stacks are this renderer's section stacks, and it gets three empty
        // section stack slots, which endBody skips when clearing.
        RendererRtf report = new RendererRtf(this);
        // share the data
        report.colorList = colorList;
        report.mainBuffer = mainBuffer;
        report.sectionStacks = new ObjectList[3];
        report.bodyBuffers = bodyBuffers;
        report.fontList = fontList;
        report.colorBuffer = colorBuffer;
        report.fontBuffer = fontBuffer;
        report.imageCache = imageCache;
        report.bodyStacks = sectionStacks;
        report.layoutNodes = layoutNodes;
        return report;
    }

    /**
     * create a copy of the report
     * @param report the parent report
     */
    private RendererRtf(ReportContext report) {
        // Resets per-renderer state only: the shared buffers stay null until copy() assigns them,
        // and detectCodePage is not called, so codePageIndex stays -1.
        super(report);
        Properties settings = ReportViewerSupport.configProperties;
        fontNames[0] = settings.getProperty("fontmapping.rtf.serif", "Times New Roman");
        fontNames[1] = settings.getProperty("fontmapping.rtf.sansserif", "Arial");
        fontNames[2] = settings.getProperty("fontmapping.rtf.monospaced", "Courier New");
        inChart = false;
        inLinkedText = false;
        sectionStarted = false;
        sectionHeaderWritten = false;
        defaultFontIndex = 0;

        colorBuffer = null;
        fontBuffer = null;
        fontList = null;
        infoBuffer = null;
        bodyBuffers = null;
        colorList = null;
        imageCache = null;
        imageCacheStore = new ObjectList2();
        subreportWritten = false;
        sectionLengths = new int[] {0, 0, 0};

        savePointState = null;
        savePointPrev = null;
        bodyWritten = false;
        pageNumber = 0;
        borderWidths = new int[4];
        codePageIndex = -1;
        horizontalAnchor = 0;
        verticalAnchor = 0;
        lastBorderStyles = new int[] {0, 0, 0, 0};
        headerHeight = 0;

        bodyStartOffset = -1;
        pendingText = false;
        pendingTextWritten = false;
        pendingTextValue = "";
        cancelled = false;
        pictureCrop = new int[4];
        pictureCropSides = new int[4];
        pendingListStart = false;
        lastElementHeight = 0;
        inListItem = false;
        afterListItem = false;
        layoutHelper = LayoutHelper.create(this, new ReportRendererCapabilities(false, true));
        firstInRow = true;
        hasFieldBorder = false;
        lineSpacingRelative = 0;
        lineSpacingAbsolute = 0;
    }

    /**
     * RendererRTF constructor, initialize Buffer
     * @param engine the report engine
     */
    public RendererRtf(Engine engine) {
        Properties settings = ReportViewerSupport.configProperties;
        fontNames[0] = settings.getProperty("fontmapping.rtf.serif", "Times New Roman");
        fontNames[1] = settings.getProperty("fontmapping.rtf.sansserif", "Arial");
        fontNames[2] = settings.getProperty("fontmapping.rtf.monospaced", "Courier New");
        inChart = false;
        inLinkedText = false;
        sectionStarted = false;
        sectionHeaderWritten = false;
        defaultFontIndex = 0;

        colorBuffer = null;
        fontBuffer = null;
        fontList = null;
        infoBuffer = null;
        bodyBuffers = null;
        colorList = null;
        imageCache = null;
        imageCacheStore = new ObjectList2();
        subreportWritten = false;
        sectionLengths = new int[] {0, 0, 0};

        savePointState = null;
        savePointPrev = null;
        bodyWritten = false;
        pageNumber = 0;
        borderWidths = new int[4];
        codePageIndex = -1;
        horizontalAnchor = 0;
        verticalAnchor = 0;
        lastBorderStyles = new int[] {0, 0, 0, 0};
        headerHeight = 0;

        bodyStartOffset = -1;
        pendingText = false;
        pendingTextWritten = false;
        pendingTextValue = "";
        cancelled = false;
        pictureCrop = new int[4];
        pictureCropSides = new int[4];
        pendingListStart = false;
        lastElementHeight = 0;
        inListItem = false;
        afterListItem = false;
        layoutHelper = LayoutHelper.create(this, new ReportRendererCapabilities(false, true));
        firstInRow = true;
        hasFieldBorder = false;
        lineSpacingRelative = 0;
        lineSpacingAbsolute = 0;
        // After init, mainBuffer starts with the document header and the color table is opened.
        // writeFontTable then registers the five predefined fonts in fontList, so fontIndex reuses
        // their numbers.
        init(engine);
        bodyBuffers = new ObjectList();
        colorList = new ObjectList();
        fontList = new ObjectList();
        colorBuffer = new ByteWriter();
        fontBuffer = new ByteWriter();
        imageCache = new HashMap();
        mainBuffer = new ByteWriter();
        mainBuffer.write(DOC_HEADER);
        bodyBuffers.add(mainBuffer);
        colorBuffer.write(COLOR_TABLE);
        writeFontTable();
        boldOn = false;
        italicOn = false;
        underlineOn = false;
        strikeOn = false;
        // -1 makes the first run write its color.
        currentColorIndex = -1;
        bodyStacks = new ObjectList[3];
        sectionStacks = new ObjectList[3];
        for (int i = 0; i < 3; i++) {
            bodyStacks[i] = new ObjectList();
            sectionStacks[i] = new ObjectList();
        }
        // Fixes codePageIndex, which decides the font name suffix, the charset token and how
        // characters above 0x7F are written.
        detectCodePage();
        layoutNodes = new HashMap();
        listStorage = new ObjectList();
    }

    /**
     * writes the horizontal and vertical anchor of a drawing object
     * @param out the output stream
     */
    private void writeGroupStart(ByteWriter out) {
        // Anchor value 0 writes the page token and 1 the margin token; any other value writes
        // nothing for that axis. The vertical check returns early after the page case.
        if (horizontalAnchor == 0) {
            out.write(DOBX_PAGE);
        } else if (horizontalAnchor == 1) {
            out.write(DOBX_MARGIN);
        }
        if (verticalAnchor == 0) {
            out.write(DOBY_PAGE);
            return;
        }
        if (verticalAnchor == 1) {
            out.write(DOBY_MARGIN);
        }
    }

    /**
     * writes the text direction of a frame
     * @param out the output stream
     * @param textDirection the text direction
     */
    private static void writeTextDir(ByteWriter out, int textDirection) {
        // 90 and 270 degrees write a frame text flow token; every other rotation writes nothing
        // and keeps the default flow.
        switch (textDirection) {
            case 90 :
                out.write(TEXT_DIR_TB_RL);
                return;
            case 270 :
                out.write(TEXT_DIR_BT_LR);
                break;
            default :
                break;
        }
    }

    /**
     * writes the horizontal and vertical anchor of a frame (page or margin)
     * @param out the output stream
     */
    private void writePagePosition(ByteWriter out) {
        // Same anchor values as writeGroupStart, written as frame position tokens (\phpg, \phmrg,
        // \pvpg, \pvmrg).
        if (horizontalAnchor == 0) {
            out.write(PHPG);
        } else if (horizontalAnchor == 1) {
            out.write(PHMRG);
        }
        if (verticalAnchor == 0) {
            out.write(PVPG);
            return;
        }
        if (verticalAnchor == 1) {
            out.write(PVMRG);
        }
    }

    /**
     * initialize font table
     */
    private void writeFontTable() {
        // Writes \deff with defaultFontIndex and opens the font table, which finishBody closes.
        // Font i takes family, charset and pitch from the parallel index arrays; font 0, for
        // example, becomes {\f0\froman\fcharset0\fpqr2 Times New Roman;}.
        fontBuffer.write(DEFAULT_FONT);
        fontBuffer.writeNumber(defaultFontIndex);
        fontBuffer.write(FONT_TABLE);
        for (int i = 0; i < fontCount; i++) {
            fontBuffer.write(FONT_DEF);
            fontBuffer.writeNumber(i);
            fontBuffer.write('\\');
            fontBuffer.write(FONT_FAMILY_TOKENS[fontFamilyIndex[i]]);
            fontBuffer.write(charsetTokens[charsetIndex[i]]);
            fontBuffer.write(FONT_PITCH_TOKENS[fontPitchIndex[i]]);
            fontBuffer.write((int)' ');
            fontBuffer.write(ReportViewerSupport.stringToBytes(defaultFontNames[i]));
            fontBuffer.write(FONT_END);
            fontList.add(defaultFontNames[i]);
        }
    }

    /**
     * called when the report body is finished
     *
     */
    final void finishBody() {
        // Only the top-level renderer assembles the document; subreport renderers return at once.
        if (subreportLevel != 0) {
            return;
        }
        try {
            // Walks the area tree. Whenever the page of a state with an area changes, the stack-0
            // parts collected so far are appended to pageBody and stored in pages, pageBody is
            // reloaded with the stored bytes of the new page, and stack 0 is cleared. Each such
            // state is shifted by the distance between the current and the first page.
            if (areaTree() != null) {
                setBodyFinished(true);
                // write all elements stored in the body stacks into the pages of the area tree
                int nowLevel = -1;
                int offset = currentPage - firstPage;
                ByteWriter pageBody = new ByteWriter();
                for (int i = 0; i < areaTree().size(); i++) {
                    CancelException state = (CancelException) areaTree().get(i);
                    if (state.area != null) {
                        if (nowLevel != state.page - 1) {
                            if ((nowLevel = state.page - 1) != 0) {
                                for (int j = 0; j < bodyStacks[0].size(); j++) {
                                    ByteWriter part = (ByteWriter) bodyStacks[0].get(j);
                                    part.writeTo(pageBody);
                                }
                                if (pageBody.size() > 0) {
                                    pages.set(pageBody.toByteArray(), nowLevel);
                                }
                            }
                            pageBody.setSize(0);
                            pageBody.write(pages.get(state.page));
                            bodyStacks[0].setSize(0);
                        }
                        // Color state is forgotten for every state so the next run writes its \cf
                        // again.
                        resetColorIndex();
                        state.shift(offset);
                    }
                }
                // Stores the parts collected for the last page seen; skipped when no state had an
                // area.
                if (nowLevel != -1) {
                    for (int j = 0; j < bodyStacks[0].size(); j++) {
                        ByteWriter part = (ByteWriter) bodyStacks[0].get(j);
                        part.writeTo(pageBody);
                    }
                    pages.set(pageBody.toByteArray(), nowLevel + 1);
                }
            }
            // Writes the list and override entries of every list collected during the body into
            // the shared tables; listStorage is dropped afterwards.
            if (listTableBuffer != null) {
                for (int i = 0; i < listStorage.size(); i++) {
                    RtfListWriter list = getListStorage(i);
                    list.writeList(listTableBuffer);
                    list.writeListOverride(listOverrideTable());
                }
                listStorage = null;
            }
            // Tables are closed and appended to mainBuffer in a fixed order: fonts, colors, then
            // stylesheet and list table (only when lists exist), then the override table, info
            // group, margins and view kind. Each buffer is set to null once copied.
            fontBuffer.write('}');
            fontBuffer.writeTo(mainBuffer);
            fontBuffer = null;
            colorBuffer.write('}');
            colorBuffer.write('\n');
            colorBuffer.writeTo(mainBuffer);
            colorBuffer = null;
            if (listTableBuffer != null) {
                if (STYLESHEET != null) {
                    mainBuffer.write(STYLESHEET);
                }
                listTableBuffer.write('}');
                listTableBuffer.write('\n');
                listTableBuffer.writeTo(mainBuffer);
                listTableBuffer = null;
            }
            if (listOverrideBuffer != null) {
                listOverrideBuffer.write('}');
                listOverrideBuffer.write('\n');
                listOverrideBuffer.writeTo(mainBuffer);
                listOverrideBuffer = null;
            }
            writeInfo();
            mainBuffer.write(MARGIN_LEFT);
            mainBuffer.writeNumber(marginLeft);
            mainBuffer.write(MARGIN_TOP);
            mainBuffer.writeNumber(marginTop);
            mainBuffer.write(MARGIN_RIGHT);
            mainBuffer.writeNumber(marginRight);
            mainBuffer.write(MARGIN_BOTTOM);
            mainBuffer.writeNumber(marginBottom);
            mainBuffer.write(VIEW_KIND);
            // If no body ended since the last endBody, the area tree is cut back to the size
            // recorded there.
            if (!bodyWritten && areaTree() != null) {
                areaTree().setSize(savedPageIndex);
            }
            writeTrailer();
        }
        catch (Throwable ex) {
            // Any failure is kept as the engine's pending error unless one is already set, and
            // bodyBuffers is dropped.
            if (engine() != null && engine().pendingError == null) {
                engine().pendingError = ex;
            }
            bodyBuffers = null;
        }
    }

    /**
     * returns the index of the specified color in the color table and adds the color if needed
     */
    private int colorIndex(int color, boolean writeToStream) {
        // -1 means no color: it becomes black (0) when the result will be written, and is returned
        // as -1 otherwise.
        if (color == -1) {
            if (writeToStream) {
                color = 0;
            } else {
                return -1;
            }
        }
        // The lookup is linear in colorList. A new color is appended as \redR\greenG\blueB; and
        // gets the next index. Red is taken from the low byte: 0x00FF00 gives
        // \red0\green255\blue0, and 0x0000FF gives \red255\green0\blue0.
        Integer key = new Integer(color);
        int found = colorList.indexOf(key);
        if (found == -1) {
            int blue = (color & 0xFF0000) >> 16;
            int green = (color & 0xFF00) >> 8;
            int red = color & 0xFF;
            colorBuffer.write(RED);
            colorBuffer.writeNumber(red);
            colorBuffer.write(GREEN);
            colorBuffer.writeNumber(green);
            colorBuffer.write(BLUE);
            colorBuffer.writeNumber(blue);
            colorBuffer.write(';');
            found = colorList.size();
            colorList.add(key);
        }
        return found;
    }

    /**
     * returns the index of the specified color in the color table, black for -1
     */
    private int colorIndexOf(int color) {
        // Always yields a valid table index; a missing color (-1) is written as black.
        return colorIndex(color, true);
    }

    /**
     * return the index of this font in the fonttable
     */
    private int fontIndexOf(AbstractFontElement element) {
        // The code page index serves both as suffix index and as charset token index. If resolving
        // the element's font name throws, the fallback comes from defaultFontNames through
        // codePageCharsets; Cp1255 (index 5), for example, falls back to Tahoma.
        int index = codePageIndex;
        String name;
        try {
            name = element.resolveFontName(this);
        } catch (Throwable t) {
            ReportViewerSupport.logTrace(t);
            name = defaultFontNames[codePageCharsets[index]];
        }
        String fullName;
        // An index outside the suffix table uses the bare name and charset index 0. Example: code
        // page Cp1251 (index 2) and font Arial register "Arial Cyr" with \fcharset204.
        if (index >= 0 && index < charsetSuffixes.length) {
            fullName = name + charsetSuffixes[index];
        } else {
            index = 0;
            fullName = name;
        }
        return fontIndex(fullName, index);
    }

    /**
     * return the index of this font in the fonttable
     */
    final int fontIndex(String localName, int charsetIndex) {
        // Logical names are mapped before the lookup, so a logical name and its substitute share
        // one entry. A new font is appended as {\fN\fcharsetX name;}, with the charset token only
        // for indices above 0; the first font beyond the five predefined ones becomes \f5.
        String name = mapFontName(localName);
        int index = fontList.indexOf(name);
        if (index == -1) {
            index = fontList.size();
            fontList.add(name);
            fontBuffer.write(FONT_DEF);
            fontBuffer.writeNumber(index);
            if (charsetIndex > 0) {
                fontBuffer.write(charsetTokens[charsetIndex]);
            }
            fontBuffer.write(' ');
            fontBuffer.write(ReportViewerSupport.stringToBytes(name));
            fontBuffer.write(FONT_END);
        }
        return index;
    }

    /**
     * returns the configured font name for a logical font name, otherwise the name itself
     */
    private static String mapFontName(String localName) {
        // Matching ignores case: the upper-cased name is compared with FontMappings.logicalNames,
        // and a hit at position i returns fontNames[i]. Any other name comes back unchanged in its
        // original case.
        String name = localName.toUpperCase();
        for (int i = 0; i < FontMappings.logicalNames.length; i++) {
            if (FontMappings.logicalNames[i].equals(name)) {
                localName = fontNames[i];
                break;
            }
        }
        return localName;
    }

    /**
     * write border style and color at the current outputbuffer
     */
    private static void writeBorderStyle(ByteWriter out, int style, int color, int width) {
        // Style -1 switches the border off with \brdrnone, and 0 writes nothing, not even color or
        // width. Styles 1 to 4 select single, double, dash and dot; any other value falls back to
        // single.
        switch (style) {
            case -1:
                out.write(BRDR_NONE);
                return;
            case 0:
                return;
            case 1:
                out.write(BRDR_SINGLE);
                break;
            case 2:
                out.write(BRDR_DOUBLE);
                break;
            case 3:
                out.write(BRDR_DASH);
                break;
            case 4:
                out.write(BRDR_DOT);
                break;
            default :
                out.write(BRDR_SINGLE);
                break;
        }
        // color is a color table index here, as returned by colorIndexOf.
        out.write(BRDR_COLOR);
        out.writeNumber(color);

        // Width 15 writes no \brdrw and leaves the default. Other widths up to 75 are written as
        // given; wider ones are capped at 150, halved and marked thick. So 30 gives \brdrw30, 120
        // gives \brdrw60\brdth, and 200 gives \brdrw75\brdth.
        int borderWidth = 0;
        boolean push = false;
        if (width != 15) {
            if (width > 75) {
                if (width > 150) {
                    width = 150;
                }
                width /= 2;
                push = true;
            }
            borderWidth = 1;
        }
        if (borderWidth != 0) {
            out.write(BRDR_WIDTH);
            out.writeNumber(width);
            if (push) {
                out.write(BRDR_THICK);
            }
        }
    }

    /**
     * returns the space a border with the given style and line width takes, in twips
     */
    private static int fontSizeTwips(int borderStyle, int fontWidth) {
        // Single, dashed and dotted borders take the line width, doubled when doubleFontSizes is
        // set. Double borders take two and a half times it, so width 20 gives 50. Style 0, -1 and
        // unknown styles take no space.
        int width = 0;
        switch (borderStyle) {
            case 1:
            case 3:
            case 4:
                if (doubleFontSizes) {
                    width = 2 * fontWidth;
                    break;
                }
                width = fontWidth;
                break;
            case 2:
                width = 5 * fontWidth / 2;
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * starts a rectangle drawing object with fill and line settings of the element
     */
    private void writeDrawObject(ByteWriter out, Element elem) {
        // Leaves the drawing object open; writeDrawPos adds position and size and closes it.
        out.write(DRAW_OBJECT_START);
        writeGroupStart(out);
        out.write(DP_RECT);
        int backgroundColor;
        if ((backgroundColor = toColorIndex(elem.resolveBackColor(this))) != -1) {
            writeFillColor(out, backgroundColor);
        }

        // Only the left line style decides the outline: 3 writes dashed, 4 dotted, and a visible
        // outline with width 0 is raised to 1.
        int borderStyle = elem.resolveLeftLineStyle(this);
        int lineWidth = elem.resolveLineWidth(this);
        int borderColor = toColorIndex(elem.resolveBorderColor(this));
        if (borderStyle != 0 && borderColor != -1) {
            if (borderStyle == 3) {
                out.write(DP_LINE_DASH);
            } else if (borderStyle == 4) {
                out.write(DP_LINE_DOT);
            }
            if (lineWidth == 0) {
                lineWidth = 1;
            }
            writeLineColor(out, borderColor);
        } else if (backgroundColor != -1) {
            writeLineColor(out, backgroundColor);
            lineWidth = 0;
        }
        // Width 1 is left to the default; every other width is written.
        if (lineWidth != 1) {
            out.write(DP_LINE_WIDTH);
            out.writeNumber(lineWidth);
        }
    }

    /**
     * writes the position and size of a drawing object and closes it
     */
    private static void writeDrawPos(ByteWriter out, Element elem, int x, int y, int height) {
        // Grows the rectangle by 15 twips: the origin moves 15 up and left and each size grows by
        // 15. For example, x=1000 and width 2000 give \dpx985 and \dpxsize2015.
        out.write(DP_X);
        out.writeNumber(x - 15);
        out.write(DP_Y);
        out.writeNumber(y - 15);
        out.write(DP_X_SIZE);
        out.writeNumber(elem.width + 15);
        out.write(DP_Y_SIZE);
        out.writeNumber(height + 15);
        out.write('}');
    }

    /**
     * writes a frame with width, height and position
     */
    private static void writeDrawRectAt(ByteWriter out, int x, int y, int width, int height, boolean exact) {
        // Always writes the height; exact makes writeVerticalBorder write it negative.
        writeRectFrame(out, x, y, width, height, true, exact);
    }

    /**
     * write RTF code for the size and position of a frame
     * @param out the output stream
     * @param x the x positon
     * @param y the y position
     * @param width  the width of the frame
     * @param height the height of the frame
     * @param writeHeight true if the height should be written
     * @param exact true if the height is an exact height
     */
    private static void writeRectFrame(ByteWriter out, int x, int y, int width, int height, boolean writeHeight,
            boolean exact) {
        // Width first, then the optional height, then the page position; the caller writes the
        // anchor tokens beforehand.
        out.write(ABS_WIDTH);
        out.writeNumber(width);
        if (writeHeight) {
            writeVerticalBorder(out, height, exact);
        }
        out.write(POS_X);
        out.writeNumber(x);
        out.write(POS_Y);
        out.writeNumber(y);
    }

    /**
     * Writes the specified byte. Escapes the character according to RTF
     * specification.
     * @param b the byte
     */
    private static void writeCharEscaped(ByteWriter out, byte b) {
        // A tab becomes two spaces. Backslash and braces get a leading backslash so RTF reads them
        // as text; all other bytes are written unchanged.
        switch (b) {
            case '\t' : //must be escaped and write two spaces
                out.write((byte) ' ');
                out.write((byte) ' ');
                return;
            case '\\' :
            case '{' :
            case '}' :
                out.write('\\');
                break;
            default :
                break;
        }
        out.write(b);
    }

    /**
     * Writes the specified character as a hexadecimal escape sequence.
     * @param out the output stream to write to
     * @param c the character to write
     */
    private static void writeUnicodeChar(ByteWriter out, char c) {
        // Writes \' followed by two hex digits of the character's low byte, so 0xE9 gives the
        // digits E9; callers use it only for characters up to 0xFF.
        out.write('\\');
        out.write('\'');
        out.writeHex((byte) c);
    }

    /**
     * writes the text of one line with indents, background, borders and alignment
     */
    private void writeTextPart(ByteWriter out, AbstractFontElement element, String text,
            boolean beginRow, int leftBorder, int rightBorder, int linespace, boolean writePard, Object cellValue) {
        // A null text is only logged and an empty text returns; in both cases nothing at all is
        // written, not even the \par for a new row.
        if (text == null) {
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug((Object) "text_part=null");
            }
            return;
        }
        int len;
        if ((len = text.length()) == 0) {
            return;
        }
        // For every field after the first in a crosstab header cell, a new paragraph starts.
        if (beginRow) {
            out.write(PAR);
        }
        if (text.indexOf("\\t") != -1) {
            text.replace('\t', ' ');
        }
        // Only positive spacing is written; callers pass Integer.MIN_VALUE or 0 to skip it.
        if (linespace > 0) {
            out.write(LINE_SPACING);
            out.writeNumber(linespace);
        }
        out.write(LEFT_INDENT);
        out.writeNumber(leftBorder);
        out.write(RIGHT_INDENT);
        out.writeNumber(rightBorder);
        // Without a background, colorIndex(color, false) returns -1, and that value is written
        // after \cbpat.
        int color;
        if ((color = toColorIndex(element.resolveBackColor(this))) != -1) {
            out.write(CELL_BG_PATTERN);
            out.writeNumber(colorIndexOf(color));
        } else {
            out.write(CELL_BG_PATTERN);
            out.writeNumber(colorIndex(color, false));
        }
        // With writePard, borders of the previous field that this one lacks are switched off.
        writeElementBorders(element, out, writePard);
        int alignment;
        // Default alignment 0 of a numeric cell value becomes right alignment (3).
        if ((alignment = element.resolveHorAlign(this)) == 0 && cellValue instanceof Number) {
            alignment = 3;
        }
        switch (alignment) {
            case 2 :
                out.write(ALIGN_CENTER);
                break;
            case 3 :
                out.write(ALIGN_RIGHT);
                break;
            case 4 :
                out.write(ALIGN_JUSTIFY);
                break;
            default :
                out.write(ALIGN_LEFT);
                break;
        }
        // A hyperlink wraps the run in a field. Formatting set inside the field group ends with
        // it, so the color state is cleared to make the next run write \cf again.
        boolean hasUrl = false;
        String url;
        if ((url = element.resolveHyperlink(this)) != null) {
            writeHyperlinkStart(out, url);
            hasUrl = true;
            currentColorIndex = -1;
        }
        // With a hyperlink the run is treated as a new row and writes all of its formatting
        // without updating the state flags.
        writeTextRun(out, element, text, hasUrl);
        if (url != null) {
            out.write(GROUP_END);
        }
    }

    /**
     * Makes the next run write its color token whatever the last one was.
     */
    private void resetColorIndex() {
        currentColorIndex = -1;
    }

    /**
     * starts a drawing object
     */
    private void writeDrawObjectStart(ByteWriter out) {
        // Opens a drawing object with its anchor tokens; the caller writes the shape and closes
        // it.
        out.write(DRAW_OBJECT_START);
        writeGroupStart(out);
    }

    /**
     * writes the line color of a drawing object
     */
    private static void writeLineColor(ByteWriter out, int colorIndex) {
        // Takes a packed color value, not a table index, and writes its components directly; -1
        // writes nothing. For example, 0x0000FF gives \dplinecor255\dplinecog0\dplinecob0.
        if (colorIndex == -1) {
            return;
        }
        int blue = (colorIndex & 0xFF0000) >> 16;
        int green = (colorIndex & 0xFF00) >> 8;
        int red = colorIndex & 0xFF;
        out.write(DP_LINE_COLOR_R);
        out.writeNumber(red);
        out.write(DP_LINE_COLOR_G);
        out.writeNumber(green);
        out.write(DP_LINE_COLOR_B);
        out.writeNumber(blue);
    }

    /**
     * Same unpacking as writeLineColor for the fill, followed by fill pattern 1; -1 writes
     * nothing.
     */
    private static void writeFillColor(ByteWriter out, int colorIndex) {
        if (colorIndex == -1) {
            return;
        }
        int blue = (colorIndex & 0xFF0000) >> 16;
        int green = (colorIndex & 0xFF00) >> 8;
        int red = (colorIndex & 0xFF);
        out.write(DP_FILL_R);
        out.writeNumber(red);
        out.write(DP_FILL_G);
        out.writeNumber(green);
        out.write(DP_FILL_B);
        out.writeNumber(blue);
        out.write(DP_FILL_PAT);
    }

    /**
     * creates a Line
     */
    final int writeLine(int x1, int y1, int x2, int y2, Line line) {
        // range check
        if (subreportLevel == 0) {
            // Top-level lines are clamped to the printable area. With page width 12240 and left
            // and right margins of 1440, for example, any x beyond 9360 becomes 9360. Subreport
            // lines are clamped only to the page size.
            if (x1 + marginLeft > pageWidth - marginRight) {
                x1 = pageWidth - marginLeft - marginRight;
            }
            if (x2 + marginLeft > pageWidth - marginRight) {
                x2 = pageWidth - marginLeft - marginRight;
            }
            if (y1 + marginTop > pageHeight - marginBottom) {
                y1 = pageHeight - marginTop - marginBottom;
            }
            if (y2 + marginTop > pageHeight - marginBottom) {
                y2 = pageHeight - marginTop - marginBottom;
            }
        } else {
            if (x1 > pageWidth) {
                x1 = pageWidth;
            }
            if (x2 > pageWidth) {
                x2 = pageWidth;
            }
            if (y1 > pageHeight) {
                y1 = pageHeight;
            }
            if (y2 > pageHeight) {
                y2 = pageHeight;
            }
        }

        int lineWidth = line.resolveLineWidth(this);
        // Page coordinates are the element position plus origin and margin; x also gets shiftX, y
        // gets no vertical shift here.
        int a = x1 + (originX + marginX + shiftX);
        int b = y1 + (originY + marginY);
        int c = x2 + (originX + marginX + shiftX);
        int d = y2 + (originY + marginY);

        // Orders the corners so that a and b hold the smaller values.
        if (a > c) {
            int e = a;
            a = c;
            c = e;
        }
        if (b > d) {
            int e = b;
            b = d;
            d = e;
        }
        // A line taller than wide is drawn vertically at x a+lineWidth/2; otherwise it is drawn
        // horizontally at y b+lineWidth/2. With y=100 and width 20, for example, the line is drawn
        // at y=110.
        int width = c - a;
        int heigth = d - b;
        boolean rotated = false;
        if (width < heigth) {
            c = a += lineWidth / 2;
            rotated = true;
        } else {
            d = b += lineWidth / 2;
        }

        // An invisible line color is drawn black.
        int color = toColorIndex(line.resolveBorderColor(this));
        if (color == -1) {
            color = 0;
        }
        int lineStyle;
        // The left style is used, or the top style when the left one is 0; when both are 0 nothing
        // is drawn and 0 is returned instead of the line's bottom.
        if ((lineStyle = line.resolveLeftLineStyle(this)) == 0 && (lineStyle = line.resolveTopLineStyle(this)) == 0) {
            return 0;
        }
        int height = writeLineRect(0, a, b, c, d, color, lineStyle, lineWidth);

        // Double lines (2) get a second stroke 2*lineWidth further right or down, 40 twips for
        // width 20, and its height is added.
        if (lineStyle == 2) {
            if (rotated) {
                c = a += 2 * lineWidth;
            } else {
                d = b += 2 * lineWidth;
            }
            height += writeLineRect(0, a, b, c, d, color, lineStyle, lineWidth);
        }
        return line.y + height;
    }

    /**
     * creates a line drawing object and returns its height
     */
    private int writeLineRect(int serial, int x1, int y1, int x2, int y2, int color, int lineStyle,
            int lineWidth) {
        // Style 0 draws nothing and returns 0. The line goes into its own ByteWriter on body stack
        // serial; both points are written as given, and the bounding box as their minimum and
        // absolute distance. Widths 0 and 1 keep the default, and the vertical extent is returned.
        if (lineStyle == 0) {
            return 0;
        }
        ByteWriter out = new ByteWriter();
        addBodyPart(serial, out);
        writeDrawObjectStart(out);
        out.write(DP_LINE);
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int height = Math.abs(y1 - y2);
        out.write(DP_X_POLY);
        out.writeNumber(x1);
        out.write(DP_Y_POLY);
        out.writeNumber(y1);
        out.write(DP_X_POLY);
        out.writeNumber(x2);
        out.write(DP_Y_POLY);
        out.writeNumber(y2);
        out.write(DP_X);
        out.writeNumber(minX);
        out.write(DP_Y);
        out.writeNumber(minY);
        out.write(DP_X_SIZE);
        out.writeNumber(Math.abs(x1 - x2));
        out.write(DP_Y_SIZE);
        out.writeNumber(height);
        if (lineWidth != 0 && lineWidth != 1) {
            out.write(DP_LINE_WIDTH);
            out.writeNumber(lineWidth);
        }
        if (lineStyle == 3) {
            out.write(DP_LINE_DASH);
        } else if (lineStyle == 4) {
            out.write(DP_LINE_DOT);
        }
        writeLineColor(out, color);
        out.write('}');
        return height;
    }

    /**
     * draws a rectangle at a specified Position
     * @param x1 first x position
     * @param y1 first y position
     * @param x2 second x position
     * @param y2 second y position
     * @param lineColor the line color of the rectangle
     * @param fillColor the fill color of the rectangle
     * @param lineStyle the line style of the rectangle
     * @param lineWidth the line width
     * @param shadow true if rectange has a shadow
     * @param out the byte Writer, or null to add a new one to the body
     * @return the heigth of the rectangle
     */
    private int writeBoxFrame(int x1, int y1, int x2, int y2, int lineColor, int fillColor, int lineStyle,
            int lineWidth, boolean shadow, ByteWriter out) {
        // Accepts corners in any order; the box is drawn from the smaller corner with the absolute
        // width and height.
        int width = Math.abs(x2 - x1);
        int height = Math.abs(y2 - y1);
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        // Without a buffer the box gets its own part on body stack 0; a crosstab cell passes its
        // row buffer and gets the box inline.
        if (out == null) {
            out = new ByteWriter();
            addBodyPart(0, out);
        }
        writeBox(out, minX, minY, width, height, fillColor, lineStyle, lineColor, lineWidth);
        // Double frames add an inner box inset by 2*lineWidth on every side; width 20 on a
        // 1000x500 box adds a 920x420 box moved by 40 and 40.
        if (lineStyle == 2) {
            writeBox(out, minX + lineWidth * 2, minY + lineWidth * 2, width - lineWidth * 4, height
                    - lineWidth * 4, fillColor, lineStyle, lineColor, lineWidth);
        }
        if (shadow) {
            int se = Math.min(40, width);
            int se2 = Math.min(40, height);
            int sx1 = minX + se - lineWidth;
            int sy1 = minY + se2 - lineWidth;
            int sx2 = minX + width + se / 2;
            int sy2 = minY + height + se2 / 2;
            writeLineRect(0, sx1, sy2, sx2 + se / 2, sy2, lineColor, 1, 40);
            writeLineRect(0, sx2, sy1, sx2, sy2 + se2 / 2, lineColor, 1, 40);
            height += 40;
        }
        return height;
    }

    /**
     * writes a box from an element
     * @param x1 first x position
     * @param y1 first y position
     * @param x2 second x position
     * @param y2 second y position
     * @param elem the element
     */
    final int writeLineElement(int x1, int y1, int x2, int y2, Element elem) {
        // The left line style decides the frame, or the top style when the left one is 0.
        int lineWidth = elem.resolveLineWidth(this);
        int lineStyle;
        if ((lineStyle = elem.resolveLeftLineStyle(this)) == 0) {
            lineStyle = elem.resolveTopLineStyle(this);
        }
        // A box with zero width or height skips ordering and insetting. Otherwise the corners are
        // ordered and every edge is pulled inward by half the line width; width 20 moves each edge
        // 10 twips.
        boolean indent = x1 == x2 || y1 == y2;
        if (lineStyle != 0 && !indent) {
            if (x1 > x2) {
                int e = x1;
                x1 = x2;
                x2 = e;
            }
            if (y1 > y2) {
                int e = y1;
                y1 = y2;
                y2 = e;
            }
            y1 += lineWidth / 2;
            y2 -= lineWidth / 2;
            x1 += lineWidth / 2;
            x2 -= lineWidth / 2;
        }
        int height = writeBoxFrame(x1 + (marginX + originX + shiftX), y1 + (marginY + originY),
                x2 + (marginX + originX + shiftX), y2 + (marginY + originY), toColorIndex(elem.resolveBorderColor(this)),
                toColorIndex(elem.resolveBackColor(this)), lineStyle, lineWidth, elem.resolveDropShadow(this), null);
        return elem.y + height;
    }

    /**
     * Calculate a Hex-String from a byte array
     * @param bytes the byte array
     * @return a Hex-String
     * @see #toHexBytesLen(byte[], int)
     */
    private static byte[] toHexBytes(byte[] bytes) {
        // null passes through as null.
        if (bytes == null) {
            return null;
        }
        return toHexBytesLen(bytes, bytes.length);
    }

    /**
     * Convert a byte array from binary to HEX-Symbols as byte array
     *
     * @param bytes the byte array to translate
     * @param len the length of the byte array
     * @return a byte array containing the hexadecimal digits
     */
    private static byte[] toHexBytesLen(byte[] bytes, int len) {
        // Each byte becomes two upper-case ASCII hex digits, high nibble first: 48+n gives '0' to
        // '9' and 55+n gives 'A' to 'F'. So 0x3C gives "3C", and -1 gives "FF" because the shifted
        // value is masked. A len larger than the array returns null.
        if (len > bytes.length) {
            return null;
        }
        byte[] result = new byte[2 * len];
        int write = 0;
        for (int i = 0; i < len; i++) {
            byte high = (byte) (bytes[i] >> 4 & 0x0F);
            byte low = (byte) (bytes[i] & 0x0F);
            result[write++] = (byte) (high > 9 ? 55 + high : 48 + high);
            result[write++] = (byte) (low > 9 ? 55 + low : 48 + low);
        }
        return result;
    }

    /**
     * Call this method to indicate that the next paint() requests will
     * print the report body.
     */
    final void startBody() {
        // Subreports collect no page body of their own.
        if (subreportLevel > 0) {
            return;
        }
        rtfBodyBuffer = new ByteWriter();
        // The first body gets no page break and later ones start with one; page 2, outside lists,
        // begins with \page\pard\par.
        if (pageNumber > 0) {
            if (listDepth > 0) {
                rtfBodyBuffer.write(PAGE_BREAK_PARD);
            } else {
                rtfBodyBuffer.write(PAGE_BREAK);
            }
        }
        bodyWritten = false;
    }

    /**
     * Call this method to indicate that the report body of the current page is finished.
     */
    final void endBody() {
        // An open section background is completed with zero width and height before the page ends.
        if (!sectionHeaderWritten) {
            writeSectionHeader(currentSection, 0, 0);
        }
        // A subreport appends an empty page moved by shiftY and keeps its parts in its stacks,
        // where writeSubreport takes them over.
        if (subreportLevel != 0) {
            appendPage(new ByteWriter(), shiftY);
            return;
        }
        // Stacks are written from 2 down to 0, so parts on stack 0 come last on the page.
        for (int j = 2; j >= 0; j--) {
            for (int i = 0; i < bodyStacks[j].size(); i++) {
                Object part = bodyStacks[j].get(i);
                if (part instanceof ByteWriter) {
                    ((ByteWriter) part).writeTo(rtfBodyBuffer);
                } else if (part instanceof byte[]) {
                    rtfBodyBuffer.write((byte[]) part);
                }
            }
            // Reached after the last stack, so the offset is the full size of the page body.
            if (j == 0) {
                bodyStartOffset = rtfBodyBuffer.size();
            }
        }
        // All stacks are emptied for the next page; null section stack slots of a copied renderer
        // are skipped.
        for (int i = 0; i < 3; i++) {
            if (bodyStacks[i] != null) {
                bodyStacks[i].setSize(0);
            }
            if (sectionStacks[i] != null) {
                sectionStacks[i].setSize(0);
            }
        }
        if (areaTree() != null) {
            savedPageIndex = areaTree().size();
        }

        // store the page index and body offset of the current page
        if (savePointState != null) {
            // A pending page state receives the zero-based page index and the body offset as
            // renderer data and is consumed.
            Object render[] = new Object[2];
            render[0] = new Integer(currentPage - 1);
            render[1] = new Integer(bodyStartOffset);
            savePointState.rendererData = render;
            savePointState = null;
        }
        // Counts the ended body, so the next startBody writes a page break.
        pageNumber++;
        bodyWritten = true;
        appendPage(rtfBodyBuffer, 0);
    }

    /**
     * write the Main-header of RTF document
     */
    final void writeDocHeader() {
        // Paper size and orientation go only into the top-level head; landscape is written when
        // the page is wider than high.
        if (subreportLevel == 0) {
            mainBuffer.write(PAPER_WIDTH);
            mainBuffer.writeNumber(pageWidth);
            mainBuffer.write(PAPER_HEIGHT);
            mainBuffer.writeNumber(pageHeight);
            if (pageWidth > pageHeight) {
                mainBuffer.write(LANDSCAPE);
            }
            // Margins become the offsets added to every element position.
            marginX = marginLeft;
            marginY = marginTop;
        }
        setHeaderFinished(true);
    }

    /** Formats and writes the specified BLOB as image to the RTF document.
     * 
     * @param picture the BLOB to write
     * @return the updated y position
     */
    final int writeDatabasePicture(DatabasePicture picture) {
        // A field error is treated like a null value; both write nothing and return 0.
        Object blob = null;
        try {
            blob = fieldValue(false, picture.field);
        } catch (ReportException e) {
            blob = null;
        }
        if (blob == null) {
            return 0;
        }
        // transform image data to an Image
        Image image = null;
        // Only byte arrays are decoded. The image is requested in pixels at 15 twips per pixel, so
        // 1500 twips give 100 pixels; undecodable bytes return 0.
        if (blob instanceof byte[]) {
            EncodedImage imageData = ImageLoader.decode((byte[]) blob,
                    0, ((byte[]) blob).length);
            if (imageData == null) {
                return 0;
            }
            image = imageData.getImage(picture.width / 15, picture.height / 15);
        }
        // Data that yields no image, including values that are not byte arrays, is replaced by a
        // generated image showing the engine's UnknownBlobData message, and a warning is logged.
        if (image == null) {
            String message = engine().getMsg("UnknownBlobData");
            image = ImageLoader.createTextImage(message, picture.width / 15, picture.height / 15);
            ReportViewerSupport.logWarning(message);
        }
        // Caching selects the cropping path of writeImageTo, which places the picture in the
        // element's frame.
        return writeImageAsset(image, picture, "emf".equals("emf"), true);
    }

    /**
     * Formats and writes the specified JavaBean to the RTF document.
     *
     * @param aBean the JavaBean to write
     */
    final void writeBean(JavaBean aBean) {
        // Makes sure a current buffer exists and resets paragraph properties before the bean is
        // drawn.
        if (currentBuffer() == null) {
            setCurrentBuffer(new ByteWriter());
        }
        currentBuffer().write(PARD);
        // The bean draws into a canvas of its own size through RtfGraphics; the canvas bytes are
        // then written as a framed image and any pending graphics are disposed.
        initBeanCanvas(aBean);
        javaBean = aBean;
        aBean.draw(createGraphics());
        writeBeanImage(aBean);
        disposeBlobs();
        javaBean = null;
    }

    private void initBeanCanvas(JavaBean aBean) {
        // The offsets add shift and origin only; writeImageRaw adds the margins when the canvas is
        // flushed.
        imageCanvas = new EmfEncoder(aBean.getWidth(), aBean.getHeight());
        offsetX = aBean.getX();
        offsetY = aBean.getY();
        pictureWidth = aBean.getWidth();
        pictureHeight = aBean.getHeight();
        offsetX += shiftX + originX;
        offsetY += shiftY + originY;
    }

    private void writeBeanImage(JavaBean aBean) {
        // Passes the metafile bytes without caching them.
        if (imageCanvas != null) {
            writeImageElement(imageCanvas.getBytes(), aBean, false);
        }
    }

    /** Writes the specified image data to the RTF document. If the image cannot be created
     * or the image data cannot be written an error message is logged.
     *
     * @param picture the PICTURE to write
     */
    final int writePicture(Picture picture) {
        // Errors are recorded on the engine and logged. When no image was written, the element's
        // bottom is returned; otherwise writeImageAsset supplies the result.
        try {
            Image image;
            if ((image = ReportViewerSupport.loadPictureImage(picture, this)) != null) {
                return writeImageAsset(image, picture, "emf".equals("emf"), true);
            }
        } catch (Throwable ex) {
            engine().setErrorMsg(ex.getMessage());
            ReportViewerSupport.logTrace(ex);
        }
        return picture.y + picture.height;
    }

    /** Renders the specified CHART object to the RTF document.
     *
     * @param chart the CHART to write
     */
    final int writeChart(Chart chart) {
        // Offsets point at the chart on the page before margins and are used while the chart draws
        // into the new canvas.
        try {
            // offset for the graphics
            offsetX = chart.x + shiftX + this.originX;
            offsetY = chart.y + shiftY + originY;
            inChart = true;
            int chartWidth = chart.width;
            int chartHeight = chart.height;
            imageCanvas = new EmfEncoder(chartWidth, chartHeight);
            // The frame with background and borders is written before the chart is drawn.
            writeElementStart(chart.x, chart.y, chart.width, chart.height, chart, outputBuffer);
            Object g = createGraphics();
            // Extended charts paint through Graphics2D; all others draw themselves with this
            // renderer.
            if (chart instanceof ChartExtended) {
                ((ChartExtended) chart).paint((Graphics2D) g);
            } else {
                chart.draw(this, g);
            }
            // the render script can release the graphics resource
            if (g instanceof RtfGraphics && ((RtfGraphics) g).target == null) {
                ReportViewerSupport.logError("graphics is already disposed");
                return chart.y + chart.height;
            }
            byte[] bytes = imageCanvas.getBytes();
            inChart = false;
            // Written with a goal size, so the picture is shown at the chart's size.
            writeImageElementB(bytes, chart, false);
        } catch (Throwable exception) {
            engine().setErrorMsg(exception.getMessage());
            ReportViewerSupport.logTrace(exception);
            inChart = false;
        }
        // Offsets are reset and pending graphics disposed whether or not drawing succeeded.
        offsetX = 0;
        offsetY = 0;
        disposeBlobs();
        return chart.y + chart.height;
    }

    /**
     * -1 means no fill: fieldBuffer is dropped so writeSectionHeader writes nothing. Otherwise a
     * filled rectangle is opened, and writeDrawPosition completes it.
     */
    private void writeDrawRectBegin(ByteWriter out, int color) {
        if (color == -1) {
            fieldBuffer = null;
            return;
        }
        out.write(DRAW_OBJECT_START);
        writeGroupStart(out);
        out.write(DP_RECT);
        writeFillColor(out, color);
    }

    /**
     * Positions are section coordinates plus margin and origin, without shift. A hollow line
     * leaves only the fill visible, and the brace closes the drawing object.
     */
    private void writeDrawPosition(ByteWriter out, int x, int y, int sizeX, int sizeY) {
        int posX = x + (marginX + originX);
        int posY = y + (marginY + originY);
        out.write(DP_X);
        out.writeNumber(posX);
        out.write(DP_Y);
        out.writeNumber(posY);
        out.write(DP_X_SIZE);
        out.writeNumber(sizeX);
        out.write(DP_Y_SIZE);
        out.writeNumber(sizeY);
        out.write(DP_LINE_HOLLOW);
        out.write('}');
    }

    /**
     * saves the settings before a section gets printing
     */
    final void beginSection(Section section, int serial) {
        // Records everything finishSection needs to discard the section's output: formatting
        // flags, the three stack sizes and the pending page state.
        super.beginSection(section, serial);
        sectionStarted = false;
        sectionHeaderWritten = false;
        savedBold = boldOn;
        savedItalic = italicOn;
        savedColorIndex = currentColorIndex;
        savedUnderline = underlineOn;
        savedStrike = strikeOn;
        for (int i = 0; i < 3; i++) {
            sectionLengths[i] = bodyStacks[i].size();
        }
        savePointPrev = savePointState;
        int color;
        // A visible fill opens a background rectangle on stack 0 now, before the section's
        // content, so it lies underneath; writeSectionHeader adds its position and size.
        if ((color = toColorIndex(section.resolveFillColor(this))) != -1) {
            fieldBuffer = new ByteWriter();
            addBodyPart(0, fieldBuffer);
            writeDrawRectBegin(fieldBuffer, color);
            return;
        }
        fieldBuffer = null;
    }

    /**
     * write the header of a section
     */
    final void writeSectionHeader(Section section, int width, int height) {
        // A null section is only logged at detail level.
        if (section == null) {
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug((Object) "writeSectionHeader:null section)");
            }
            return;
        }
        // Completes the background rectangle opened in beginSection with the given size.
        if (fieldBuffer != null) {
            writeDrawPosition(fieldBuffer, section.x, section.y, width, height);
        }
        sectionHeaderWritten = true;
    }

    /**
     * Section borders get no separate output; the method writes nothing.
     */
    final void onSectionBorder(Section section, int serial) {
    }

    /**
     * adds a part to the body buffer
     *
     * @param serial   the index of the body stack
     * @param part     the part which should add to the bodybuffer stack
     */
    private void addBodyPart(int serial, Object part) {
        // serial picks one of the three body stacks; endBody writes stack 2 first and stack 0
        // last.
        bodyStacks[serial].add(part);
    }

    /**
     * saves the state and passes the formatting state to the subreport renderer
     *
     * @param engine the subreport renderer
     * @param subreport the subreport object
     */
    final void beginSubreport(ReportContext engine, Subreport subreport) {
        super.beginSubreport(engine, subreport);
        // Saves this renderer's stack lengths and formatting; endSubreport restores them.
        pushSavePoint();
        subreportWritten = false;
        RendererRtf eng = (RendererRtf) engine;
        // The subreport renderer starts with this renderer's formatting state, so it writes only
        // the tokens that change it.
        eng.boldOn = boldOn;
        eng.italicOn = italicOn;
        eng.currentColorIndex = currentColorIndex;
        eng.underlineOn = underlineOn;
        eng.strikeOn = strikeOn;
        int fillColor = toColorIndex(subreport.resolveBackColor(this));
        int borderColor;
        // A border counts only when the border color is visible and at least one side has a style.
        boolean border = (borderColor = toColorIndex(subreport.resolveBorderColor(this))) != -1
                && (subreport.resolveTopLineStyle(this) != 0
                    || subreport.resolveRightLineStyle(this) != 0
                    || subreport.resolveBottomLineStyle(this) != 0
                    || subreport.resolveLeftLineStyle(this) != 0);

        // Without fill or border no rectangle is written.
        if (fillColor == -1 && (!border)) {
            subreportBuffer = null;
            return;
        }
        // The rectangle is opened on stack 0 now; writeSubreport adds its position and height once
        // the subreport's length is known.
        subreportBuffer = new ByteWriter();
        addBodyPart(0, subreportBuffer);
        writeDrawObject(subreportBuffer, subreport);
    }

    /**
     * restores the state saved at the begin of the subreport
     *
     * @param engine the subreport renderer
     * @param subreport the subreport object
     */
    final void endSubreport(ReportContext engine, Subreport subreport) {
        // If writeSubreport never ran, the opened rectangle is emptied so no unclosed drawing
        // object is left.
        if (!subreportWritten && (subreportBuffer != null)) {
            subreportBuffer.setSize(0);
        }
        // Restores the stack lengths and formatting saved in beginSubreport.
        popSavePoint();
    }

    /**
     * takes over the output of the subreport renderer
     *
     * @param engine the subreport renderer
     * @param subreport the subreport object
     * @param length the subreport length
     * @param matrix the subreport matrix
     */
    final void writeSubreport(ReportContext engine, Subreport subreport, int length, byte[] matrix) {
        // Text-mode subreports are written as a single text element linking to the subreport.
        if (subreport.textMode) {
            // write text sub report
            Text textElement = writeTextSubreport(subreport);
            textElement.hyperlinkUrl = createSubreportLink("rtf", subreport);
            textElement.drawOption = 2;
            writeText(textElement, subreport.height);
            return;
        }

        RendererRtf parentEngine = (RendererRtf) engine;
        // Formatting state is taken over from the renderer passed in.
        boldOn = ((RendererRtf) engine).boldOn;
        italicOn = ((RendererRtf) engine).italicOn;
        currentColorIndex = ((RendererRtf) engine).currentColorIndex;
        underlineOn = ((RendererRtf) engine).underlineOn;
        strikeOn = ((RendererRtf) engine).strikeOn;

        // Completes the subreport rectangle with the subreport's page position and its length as
        // height.
        if (subreportBuffer != null) {
            writeDrawPos(this.subreportBuffer,
                    subreport,
                    shiftX + subreport.x + marginX + this.originX,
                    shiftY + subreport.y + marginY + this.originY,
                    length);
        }

        // The other renderer's parts are moved onto this renderer's stack 0, stack 2 first, and
        // its stacks are emptied so nothing is written twice.
        for (int j = 2; j >= 0; j--) {
            for (int i = 0; i < parentEngine.bodyStacks[j].size(); i++) {
                bodyStacks[0].add(parentEngine.bodyStacks[j].get(i));
            }
            parentEngine.bodyStacks[j].setSize(0);
        }

        subreportWritten = true;
    }

    /**
     * restores the state saved before the section was printed
     *
     * @param section the end section
     * @param finished true if there are no other sections waiting
     */
    final void finishSection(Section section, boolean finished)
            throws ReportException {
        // Once endSection has run, or after the first call, the section's output is kept.
        // Otherwise the stacks are cut back to the sizes recorded in beginSection, discarding what
        // the section wrote, and its formatting and page state are restored.
        super.finishSection(section, finished);
        if (sectionStarted) {
            return;
        }
        sectionStarted = true;

        for (int i = 0; i < 3; i++) {
            bodyStacks[i].setSize(sectionLengths[i]);
        }
        boldOn = savedBold;
        italicOn = savedItalic;
        currentColorIndex = savedColorIndex;
        underlineOn = savedUnderline;
        strikeOn = savedStrike;
        savePointState = savePointPrev;
    }

    /**
     * Writes the specified text.
     * @param textElement the text element
     * @param y the y position of the report row
     */
    final int writeText(Text textElement, int y) {
        ByteWriter out;
        // An empty current buffer is reused; otherwise the element gets a new buffer with 80 bytes
        // of initial capacity.
        if ((currentBuffer() != null) && (currentBuffer().size() == 0)) {
            out = currentBuffer();
        } else {
            out = new ByteWriter(80);
        }
        return writeElement(textElement, out, y);
    }

    /** Writes the hyperlink of the specified element as a positioned frame.
     *
     * @param x the x position
     * @param y the y position
     * @param sizeX the target size
     * @param sizeY the target size
     * @param fieldElement the element
     * @param out not used
     */
    final void writeLinkedText(int x, int y, int sizeX, int sizeY, Element fieldElement, ByteWriter out) {
        // Only a non-blank hyperlink writes anything: a page-anchored frame over the element with
        // a hyperlink field whose visible result is empty, added to stack 0.
        ByteWriter buffer = new ByteWriter();
        String hyperlink;
        if ((hyperlink = fieldElement.resolveHyperlink(this)) != null && hyperlink.trim().length() != 0) {
            int posX = x + shiftX + marginX + originX;
            int posY = y + shiftY + marginY + originY;
            writePagePosition(buffer);
            writeDrawRectAt(buffer, posX, posY, sizeX, sizeY, false);
            writeHyperlinkStart(buffer, hyperlink);
            writeHyperlinkEnd(buffer);
            addBodyPart(0, buffer);
            currentColorIndex = -1;
            return;
        }
    }

    /**
     * Writes the specified field.
     * @param fieldElement the field element
     * @param y the y position of the report row
     */
    final int writeField(FieldElement fieldElement, int y) {
        ByteWriter out;
        // Same buffer choice as writeText.
        if ((currentBuffer() != null) && (currentBuffer().size() == 0)) {
            out = currentBuffer();
        } else {
            out = new ByteWriter(80);
        }
        return writeElement(fieldElement, out, y);
    }

    /** Writes the specified date/time as "\yr\mo\dy\hr\min\sec" group.
     *
     * @param date the date to write
     */
    private void writeDate(Date date) {
        // Uses the default calendar and time zone; the caller has already opened the group that
        // the closing brace ends.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        infoBuffer.write(TIME_YEAR);
        infoBuffer.writeNumber(calendar.get(Calendar.YEAR));
        infoBuffer.write(TIME_MONTH);
        // Calendar months start at 0, RTF months at 1.
        infoBuffer.writeNumber(calendar.get(Calendar.MONTH) + 1);
        infoBuffer.write(TIME_DAY);
        infoBuffer.writeNumber(calendar.get(Calendar.DAY_OF_MONTH));
        infoBuffer.write(TIME_HOUR);
        infoBuffer.writeNumber(calendar.get(Calendar.HOUR_OF_DAY));
        infoBuffer.write(TIME_MIN);
        infoBuffer.writeNumber(calendar.get(Calendar.MINUTE));
        infoBuffer.write(TIME_SEC);
        infoBuffer.writeNumber(calendar.get(Calendar.SECOND));
        infoBuffer.write('}');
    }

    /** Writes the report info.
     *
     */
    private void writeInfo() {
        // Only summary fields that are neither null nor empty are written, each escaped and in its
        // own group.
        infoBuffer = new ByteWriter();
        infoBuffer.write(INFO_START);
        if (summaryInfo.getReportTitle() != null && summaryInfo.getReportTitle().length() > 0) {
            infoBuffer.write(INFO_TITLE);
            writeEscapedText(infoBuffer, summaryInfo.getReportTitle());
            infoBuffer.write('}');
        }
        if (summaryInfo.getSubject() != null && summaryInfo.getSubject().length() > 0) {
            infoBuffer.write(INFO_SUBJECT);
            writeEscapedText(infoBuffer, summaryInfo.getSubject());
            infoBuffer.write('}');
        }
        if (summaryInfo.getAuthor() != null && summaryInfo.getAuthor().length() > 0) {
            infoBuffer.write(INFO_AUTHOR);
            writeEscapedText(infoBuffer, summaryInfo.getAuthor());
            infoBuffer.write('}');
        }
        if (summaryInfo.getKeywords() != null && summaryInfo.getKeywords().length() > 0) {
            infoBuffer.write(INFO_KEYWORDS);
            writeEscapedText(infoBuffer, summaryInfo.getKeywords());
            infoBuffer.write('}');
        }
        if (summaryInfo.getComments() != null && summaryInfo.getComments().length() > 0) {
            infoBuffer.write(INFO_COMMENT);
            writeEscapedText(infoBuffer, summaryInfo.getComments());
            infoBuffer.write('}');
        }
        // The creator name is written without escaping, unlike the summary fields.
        if (creatorName != null && creatorName.length() > 0) {
            infoBuffer.write(DOC_COMMENT);
            infoBuffer.write(CREATOR_TEXT);
            infoBuffer.write(ReportViewerSupport.stringToBytes(creatorName));
            infoBuffer.write('}');
        }
        // The creation time is optional; the revision time always uses the print date.
        if (summaryInfo.getCreated() != null) {
            infoBuffer.write(INFO_CREATED);
            writeDate(summaryInfo.getCreated());
        }
        infoBuffer.write(INFO_REVISED);
        writeDate(printDate());
        // Closes the info group before it is appended to mainBuffer.
        infoBuffer.write('}');
        infoBuffer.writeTo(mainBuffer);
        infoBuffer = null;
    }

    /** Writes the specified crosstab to the RTF document.
     *
     * @param crossTab the crosstab to write
     * @param y the y position to start writing
     */
    final int writeCrossTab(CrossTab crossTab, int y) {
        // Starts a fresh row list and remembers the crosstab so description cells can reach its
        // description section.
        rowList = new IntList();
        this.crossTab = crossTab;
        return super.writeCrossTab(crossTab, y);
    }

    /**
     * set the current color
     * @param color the new color
     */
    public final void setColor(Color color) {
        // Also forwards to the canvas, which must exist at this point.
        super.setColor(color);
        imageCanvas.setColor(color);
    }

    /**
     * set the current font
     * @param font the font
     */
    public final void setFont(Font font) {
        // Also forwards to the canvas, which must exist at this point.
        super.setFont(font);
        imageCanvas.setFont(font);
    }

    /**
     * Generates a DIB image for any format other than "emf"; for "emf" {null} is returned.
     * @param image the image to write
     * @param format the format of the image
     * @return the byte[] containing the image
     */
    private static byte[] imageToEmfBytes(Image image, String format) {
        // A null image is logged and gives null.
        if (image == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImage: img == null");
            return null;
        }
        byte[] rc = null;
        if (format != "emf") {
            // The DIB encoder writes the image at offset 0,0; any failure is logged and gives
            // null.
            DibEncoder encoder = new DibEncoder();
            try {
                encoder.write(image, 0, 0);
                // writes picture to bitmap stream
                rc = encoder.getBytes();
                encoder.close();
            } catch (Throwable e) {
                ReportViewerSupport.logTrace(e);
                return null;
            }
        }
        return rc;
    }

    /**
     * converts the image to byte[] and writes it into stream encoded as hex
     *
     * @param picture the picture as Image or as byte[]
     * @param elem -  the element containing the picture informations
     * @param cachePicture true if the encoded picture should be cached
     * @see #toHexBytes(byte[])
     */
    private void writeImageElement(Object picture, Element elem, boolean cachePicture) {
        // picture may be an Image, encoded here, or bytes already encoded; any other type is
        // logged and skipped.
        if (picture == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImageEx: picture == null");
            return;
        }
        // Converts twips to hundredths of a millimetre (2540/1440 reduces to 127/72), so 1440
        // twips give 2540.
        int width = elem.width * 127 / 72;
        int height = elem.height * 127 / 72;
        int x01 = elem.x + shiftX + marginX + this.originX;
        int y01 = elem.y + shiftY + marginY + originY;

        Object bytesResult;
        byte[] data;
        // With caching, the hex bytes are looked up and stored under the picture object.
        if ((bytesResult = cachePicture ? imageCache.get(picture) : null) == null) {
            byte[] raw;
            if (picture instanceof Image) {
                if ((raw = imageToEmfBytes((Image) picture, "emf")) == null) {
                    return;
                }
            } else {
                if (!(picture instanceof byte[])) {
                    ReportViewerSupport.logWarning("error image type " + picture.getClass());
                    return;
                }
                raw = (byte[]) picture;
            }
            data = toHexBytes(raw);
            if (cachePicture) {
                imageCache.put(picture, data);
            }
        } else {
            data = (byte[]) bytesResult;
        }

        ByteWriter out = new ByteWriter();
        // thickness is assigned inside the condition before the comparison with 15, so a line
        // width of exactly 15 still gives a box of 15 and skips only the adjustments. Otherwise
        // widths above 150 are capped, those above 75 halved, and 0 or less become 15: 100 gives
        // 50, 0 gives 15.
        int thickness = 0;
        int borderColor = toColorIndex(elem.resolveBorderColor(this));
        boolean shadow;
        if ((shadow = elem.resolveDropShadow(this)) && borderColor == -1) {
            borderColor = 0;
        }
        if (borderColor != -1
                && (elem.resolveTopLineStyle(this) != 0
                        || elem.resolveRightLineStyle(this) != 0
                        || elem.resolveBottomLineStyle(this) != 0
                        || elem.resolveLeftLineStyle(this) != 0
                        || shadow)
                && (thickness = elem.resolveLineWidth(this)) != 15) {
            if (thickness > 150) {
                thickness = 150;
            }
            if (thickness > 75) {
                thickness /= 2;
            } else if (thickness <= 0) {
                thickness = 15;
            }
        }
        out.write(PARD);
        // The frame widens by the box on both sides, plus a third box width for a shadow; width
        // 2000 with thickness 15 gives 2030, or 2045 with shadow.
        int frameWidth = shadow ? elem.width + 3 * thickness : elem.width + 2 * thickness;
        writePagePosition(out);
        writeDrawRectAt(out, x01, y01, frameWidth, elem.height, false);
        out.write(PICT_START);
        out.writeNumber(width);
        out.write(PIC_HEIGHT);
        out.writeNumber(height);
        if (thickness != 0) {
            int borderColorIndex = colorIndexOf(borderColor);
            out.write(PIC_BOX);
            out.writeNumber(thickness);
            out.write(BRDR_COLOR);
            out.writeNumber(borderColorIndex);
        }
        if (shadow) {
            out.write(BRDR_SHADOW);
        }
        out.write(EMF_BLIP);
        // Frame, hex data and the closing "}\par" become three separate parts, so cached hex
        // arrays are added without copying.
        addBodyPart(0, out);
        addBodyPart(0, data);
        addBodyPart(0, PAR_CLOSE);
    }

    /**
     * writes the specified image bytes encoded as hex at the current offset
     *
     * @param picture the picture as byte[]
     * @param width the width of the picture
     * @param height the height of the picture
     * @see #toHexBytes(byte[])
     */
    private void writeImageRaw(Object picture, int width, int height, int borderColor, boolean shadow,
            int thickness, int topStyle, int bottomStyle, int leftStyle, int rightStyle) {
        // Like writeImageElement, but for raw bytes drawn at offsetX/offsetY plus margins, without
        // caching, and with borders passed in.
        if (picture == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImageEx: picture == null");
            return;
        }

        int scaledWidth = width * 127 / 72;
        int scaledHeight = height * 127 / 72;

        int x01 = offsetX + marginX;
        int y01 = offsetY + marginY;

        byte[] bytes = (byte[]) picture;
        byte[] data = toHexBytes(bytes);
        ByteWriter out = new ByteWriter();
        if (shadow && borderColor == -1) {
            borderColor = 0;
        }
        if (borderColor != -1
                && (topStyle != 0 || rightStyle != 0 || bottomStyle != 0 || leftStyle != 0 || shadow)
                && thickness != 15) {
            if (thickness > 150) {
                thickness = 150;
            }
            if (thickness > 75) {
                thickness /= 2;
            } else if (thickness <= 0) {
                thickness = 15;
            }
        }
        // Inside linked text the paragraph reset is left out; the flag is cleared after the
        // picture.
        if (!inLinkedText) {
            out.write(PARD);
        }
        int frameWidth = shadow ? width + 3 * thickness : width + 2 * thickness;
        writePagePosition(out);
        writeDrawRectAt(out, x01, y01, frameWidth, height, false);
        out.write(PICT_START);
        out.writeNumber(scaledWidth);
        out.write(PIC_HEIGHT);
        out.writeNumber(scaledHeight);
        if (thickness != 0) {
            int borderColorIndex = colorIndexOf(borderColor);
            out.write(PIC_BOX);
            out.writeNumber(thickness);
            out.write(BRDR_COLOR);
            out.writeNumber(borderColorIndex);
        }
        if (shadow) {
            out.write(BRDR_SHADOW);
        }
        out.write(EMF_BLIP);
        addBodyPart(0, out);
        addBodyPart(0, data);
        addBodyPart(0, PAR_CLOSE);
        inLinkedText = false;
    }

    /**
     * create the save point.
     */
    @Override
    final ReportContext.RendererSavePoint createSavePoint() {
        // Creates a save point with room for three stack lengths.
        return new RendererRtfSavePoint();
    }

    /**
     * save the current state. The used stack depth is saved.
     *
     * @param savePoint the save point
     */
    @Override
    final void saveState(ReportContext.RendererSavePoint savePoint) {
        // Records the three stack sizes, the formatting flags and the pending page state;
        // restoreState puts them back.
        RendererRtfSavePoint savePoint2 = (RendererRtfSavePoint) savePoint;
        for (int i = 0; i < 3; i++) {
            savePoint2.stackLengths[i] = bodyStacks[i].size();
        }
        savePoint2.bold = boldOn;
        savePoint2.italic = italicOn;
        savePoint2.colorIndex = currentColorIndex;
        savePoint2.underline = underlineOn;
        savePoint2.strike = strikeOn;
        savePoint2.state = savePointState;
    }

    @Override
    final void restoreState(ReportContext.RendererSavePoint savePoint) {
        // Cuts the stacks back to the recorded sizes, discarding later parts, and restores
        // formatting and the pending page state.
        RendererRtfSavePoint savePoint2 = (RendererRtfSavePoint) savePoint;
        for (int i = 0; i < 3; i++) {
            bodyStacks[i].setSize(savePoint2.stackLengths[i]);
        }
        boldOn = savePoint2.bold;
        italicOn = savePoint2.italic;
        currentColorIndex = savePoint2.colorIndex;
        underlineOn = savePoint2.underline;
        strikeOn = savePoint2.strike;
        savePointState = savePoint2.state;
    }

    /**
     * returns whether or not format specific save point can be used.
     *
     */
    @Override
    final boolean supportsSavePoints() {
        return true;
    }

    /**
     * returns whether RendererRtf has pages.
     *
     */
    @Override
    public final boolean isPaged() {
        return false;
    }

    /**
     * writes the table of a crosstab
     *
     * @param crossTabCells the cells of the crosstab
     * @param out not used
     */
    final void writeCrossTabBody(CrossTabCell[][] crossTabCells, ByteWriter out) {
        // The last row and column of the grid hold boundary cells only, so they are not counted.
        this.crossTabCells = crossTabCells;
        this.rowCount = this.crossTabCells.length - 1;
        this.columnCount = this.crossTabCells[0].length - 1;
        ByteWriter tableStart;
        // The table definition becomes a part of stack 0 and the current buffer for the cells that
        // follow. Formatting state is reset because the table starts in a new group.
        if ((tableStart = buildTableLayout()) != null) {
            addBodyPart(0, tableStart);
        }
        setCurrentBuffer(tableStart);
        boldOn = false;
        italicOn = false;
        strikeOn = false;
        underlineOn = false;
        currentColorIndex = -1;
    }

    /**
     * writes the RTF-CODE to define the rows of the table
     *
     * @return the output stream with the table definition
     */
    private ByteWriter buildTableLayout() {
        // Lays out the crosstab as one RTF group of rows, after adjusting the column positions for
        // the outer border.
        ByteWriter array = new ByteWriter();
        int minX = 0;
        int maxX = 0;
        for (int row = 0; row < rowCount; row++) {
            CrossTabCell sect;
            Line curr;
            // minX is the left line width of the first row whose first cell has a visible left
            // line and is not of type 203 or 205.
            if ((sect = crossTabCells[row][0]).type != 203
                    && sect.type != 205
                    && (curr = sect.leftLine) != null && curr.leftLineStyleValue != 0
                    && curr.lineWidthValue > 0) {
                minX = curr.lineWidthValue;
                break;
            }
        }
        // maxX is the visible left line width found first in the boundary column.
        for (int row = 0; row < rowCount; row++) {
            Line curr;
            if ((curr = crossTabCells[row][columnCount].leftLine) != null
                    && curr.leftLineStyleValue != 0
                    && curr.lineWidthValue > 0) {
                maxX = curr.lineWidthValue;
                break;
            }
        }
        // Border allowance: 60 without outer lines, half of the one present plus 15, or the
        // average of both but at least 60. For example, minX 0 and maxX 40 give 35; 80 and 100
        // give 90.
        int borderWidth;
        if (minX == 0 && maxX == 0) {
            borderWidth = 60;
        } else if (minX == 0) {
            borderWidth = (maxX / 2) + 15;
        } else if (maxX == 0) {
            borderWidth = (minX / 2) + 15;
        } else {
            borderWidth = Math.max((minX + maxX) / 2, 60);
        }
        // The last column edge moves left by the allowance, and the value is kept in headerHeight.
        columnX[columnCount] -= borderWidth;
        headerHeight = borderWidth;
        // Column positions are rounded down to a multiple of 20 twips, so 1455 becomes 1440.
        for (int i = 0; i < columnX.length; i++) {
            columnX[i] -= columnX[i] % 20;
        }
        int x1 = crossTabCells[0][0].x + marginX + originX + shiftX;
        int y1 = crossTabCells[0][0].y + marginY + originY + shiftY;
        array.write('{');
        for (int i = 0; i < rowCount; i++) {
            // The second-to-last row, when not the first, is made at least as high as the row
            // before it, and the growth is added to heightCorrection.
            int rowHeight = rowY[i + 1] - rowY[i];
            if (i == rowCount - 2 && i > 0) {
                int footerHeight = rowY[i] - rowY[i - 1];
                if (rowHeight < footerHeight) {
                    heightCorrection += footerHeight - rowHeight;
                    rowHeight = footerHeight;
                }
            }
            // Every row uses a cell gap of 40 twips.
            writeRow(x1, y1, i, rowHeight, 40, array);
        }
        array.write('}');
        return array;
    }

    /**
     * writes the RTF-Code to define one row of the table
     *
     * @param x the x position
     * @param y the y position
     * @param row the row number
     * @param height the row height
     * @param borderWidth the gap between the cells
     * @param array the output stream
     */
    private void writeRow(int x, int y, int row, int height, int borderWidth, ByteWriter array) {
        // Rows are positioned relative to the page vertically and horizontally at x plus the gap.
        array.write(ROW_START);
        array.write(ROW_INDEX);
        array.writeNumber(row);
        array.write(TABLE_PAGE_V);
        array.write(TABLE_PAGE_REL);
        array.write(TABLE_POS_X);
        array.writeNumber(x + borderWidth);
        array.write(TABLE_POS_Y);
        array.writeNumber(y);
        array.write(ROW_HEIGHT);
        // A negative row height makes it exact.
        array.writeNumber(-height);
        array.write(ROW_GAP_HALF);
        // The half gap is mirrored by a negative left edge, so cell text starts at the row
        // position.
        array.writeNumber(borderWidth);
        array.write(ROW_LEFT);
        array.writeNumber(-borderWidth);
        // All cell definitions of the row must precede its cell contents.
        for (int col = 0; col < columnCount; col++) {
            writeCellDef(crossTabCells[row][col], array);
        }
        for (int col = 0; col < columnCount; col++) {
            writeCrossTabCell(crossTabCells[row][col], array, row);
        }
        array.write(ROW_END);
    }

    /**
     * writes the RTF-Code of an empty cell
     * @param array the output stream
     */
    private static void writeTableStart(ByteWriter array) {
        // An empty paragraph in a table cell, closed with \cell so the number of cells still
        // matches the definitions.
        array.write(PARD);
        array.write(IN_TABLE);
        array.write(CELL_END);
    }

    /**
     * writes the RTF-Code of the cell in the table
     * @param elem the element
     * @param array the output stream
     * @param row the current row
     */
    private void writeCrossTabCell(CrossTabCell elem, ByteWriter array, int row) {
        // A null cell writes nothing, not even \cell.
        if (elem == null) {
            return;
        }
        // A merged cell writes an empty cell only as a continuation of a vertical merge in the
        // same column, matching writeCellDef, which defines a cell only for those.
        if (elem.getMergeSource() != null) {
            if (elem.getMergeSource().column == elem.column && elem.getMergeSource().rowSpan != 1) {
                writeTableStart(array);
            }
            return;
        }
        // A cell whose content is entirely suppressed becomes an empty cell.
        if (isEmptyCell(elem)) {
            writeTableStart(array);
            return;
        }
        // Default left indent of cell text in twips; prompt cells in an indented first column
        // replace it.
        int indentLeft = 60;
        array.write(PARD);
        array.write(IN_TABLE);
        switch (elem.type) {
        // Header field cell: each non-suppressed field becomes one paragraph of the cell.
        case 201 : {
            CrossTabFieldCell headerCell = (CrossTabFieldCell) elem;
            FieldElement[] headers = headerCell.fields;
            boolean writePard = false;
            // With several fields, border state is reset and each field switches off borders the
            // previous one had.
            if (headers.length > 1) {
                resetBorders();
                writePard = true;
            }
            for (int k = 0; k < headers.length; k++) {
                if (headers[k] == null) {
                    ReportViewerSupport.logWarning("fields[" + k + "]==null");
                } else if (!headers[k].resolveSuppress(this)) {
                    Object value = null;
                    String result;
                    try {
                        value = fieldValue(false, headers[k].field);
                        // The value is formatted through the manual format formula when that
                        // yields a string, otherwise by the field's own format; a failure leaves
                        // an empty string.
                        if ((value = Element.evaluateFormat(this, headers[k].getManualFormatFormula(), value, headers[k].field)) instanceof String) {
                            result = (String) value;
                        } else {
                            result = headers[k].format(this, value);
                        }
                    } catch (Throwable t) {
                        ReportViewerSupport.logTrace(t);
                        result = "";
                    }
                    // A null value, including one left by a failed lookup, shows the element's
                    // text value.
                    if (value == null) {
                        result = headers[k].textValue;
                    }
                    writeTextPart(array, headers[k], result, k > 0, 60, 60, Integer.MIN_VALUE, writePard, null);
                }
            }
            break;
        }
        // Text cell: paragraph properties, and optionally a hyperlink field, are written once
        // before the paragraphs.
        case 202 : {
            CrossTabTextCell cell = (CrossTabTextCell) elem;
            boolean writePard = cell.text.hyperlinkUrl != null && cell.text.hyperlinkUrl.length() != 0;
            writeRunProps(array, cell.text, Integer.MIN_VALUE, 60, 60, writePard);
            for (int para = 0; para < cell.text.paragraphs.length; para++) {
                Paragraph paragraph = cell.text.paragraphs[para];
                int alignment = paragraph.alignment;
                // Paragraphs in an indented first column and paragraphs without alignment are
                // written left-aligned (1).
                if (cell.column == 0 && crossTabLayout.indentFirstColumn) {
                    alignment = 1;
                } else if (alignment == 0) {
                    alignment = 1;
                }
                writeAlignment(array, alignment, false);
                int indentFirst;
                if ((indentFirst = paragraph.getFirstLineIndent()) != 0) {
                    array.write(ReportViewerSupport.stringToBytes("\\fi"));
                    array.writeNumber(indentFirst);
                }
                // Absolute spacing is written at once; relative spacing waits for the first part's
                // font metrics.
                lineSpacingAbsolute = paragraph.getLineSpacingAbsolute();
                if (lineSpacingAbsolute == Integer.MIN_VALUE) {
                    lineSpacingRelative = paragraph.getLineSpacingRelative();
                } else {
                    writeLineSpacing(array, lineSpacingAbsolute, false);
                    lineSpacingRelative = 1.0;
                }
                for (int i = 0; i < paragraph.parts.length; i++) {
                    AbstractFontElement text = paragraph.parts[i];
                    if (text.textValue != null && text.textValue.length() != 0) {
                        // The first non-empty part of a paragraph with relative spacing writes
                        // spacing from its font metrics. Ascent 180, descent 40, leading 0 and
                        // factor 0.8 give 176, and in the first paragraph the 4 twips of ascent
                        // above that become \sb4.
                        if (i == 0 && lineSpacingAbsolute == Integer.MIN_VALUE && lineSpacingRelative != 1.0) {
                            FontMetrics metrics = text.resolveFontMetrics(this);
                            int ascent = metrics.getAscent();
                            lineSpacingAbsolute = (int) ((ascent + metrics.getDescent() + metrics.getLeading()) * lineSpacingRelative);
                            writeLineSpacing(array, lineSpacingAbsolute, false);
                            int spaceBefore;
                            if (para == 0 && (spaceBefore = ascent - lineSpacingAbsolute) > 0) {
                                array.write(ReportViewerSupport.stringToBytes("\\sb"));
                                array.writeNumber(spaceBefore);
                            }
                        }
                        // Spacing is written once per paragraph; later parts do not repeat it.
                        lineSpacingAbsolute = Integer.MIN_VALUE;
                        lineSpacingRelative = 1.0;
                        writeFontPart(array, text, writePard);
                    }
                }
            }
            // Closes the hyperlink field opened by writeRunProps.
            if (writePard) {
                array.write(GROUP_END);
            }
            break;
        }
        // Description cell: elements of the crosstab's description section are drawn relative to
        // the first cell until one is applied.
        case 203 : {
            int height = rowY[row + elem.rowSpan] - rowY[row];
            if (crossTab != null) {
                CrossTabDescriptionSection section = crossTab.getDescriptionSection();
                Element[] list = section.getElements();
                boolean applied = false;
                // Text and field elements (35, 36), boxes (38) and pictures (46) end the search;
                // lines (37) are drawn and the search goes on.
                for (int i = 0; i < list.length && !applied; i++) {
                    Element curr = list[i];
                    boolean suppress = Element.evaluateSuppress(this, curr.getSuppressFormula(), curr.isSuppress(), curr.field);
                    if (suppress) {
                        continue;
                    }
                    switch (curr.type) {
                    case 35 :
                    case 36 :
                        {
                            writeElementBody(curr, array, height, false);
                            applied = true;
                            break;
                        }
                    // Lines are drawn as separate stack parts, not into the cell.
                    case 37 :
                        {
                            Line elemL = (Line) curr;
                            int x = elemL.x;
                            int y = elemL.y;
                            int x2 = elemL.x2;
                            int y2 = elemL.y2;
                            writeLineRect(0, x + (marginX + this.originX + shiftX + crossTabCells[0][0].x),
                                    y + (marginY + originY + shiftY + crossTabCells[0][0].y),
                                    x2 + (marginX + this.originX + shiftX + crossTabCells[0][0].x),
                                    y2 + (marginY + originY + shiftY + crossTabCells[0][0].y), toColorIndex(elemL.resolveBorderColor(this)),
                                    elemL.getLineStyle(), elemL.getLineWidth());
                            break;
                        }
                    case 38 :
                        {
                            Box elemB = (Box) curr;
                            int frame = elemB.resolveLeftLineStyle(this);
                            int x = elemB.x;
                            int y = elemB.y;
                            int x2 = elemB.x2;
                            int y2 = elemB.y2;
                            int boxX1 = x + (marginX + this.originX + shiftX + crossTabCells[0][0].x);
                            int boxY1 = y + (marginY + originY + shiftY + crossTabCells[0][0].y);
                            int boxX2 = x2 + (marginX + this.originX + shiftX + crossTabCells[0][0].x);
                            int boxY2 = y2 + (marginY + originY + shiftY + crossTabCells[0][0].y);
                            int color = elemB.resolveBorderColor(this);
                            int backColor = elemB.resolveBackColor(this);
                            writeBoxFrame(boxX1, boxY1, boxX2, boxY2, toColorIndex(color), toColorIndex(backColor), frame,
                                    elemB.resolveLineWidth(this), elemB.resolveDropShadow(this), array);
                            applied = true;
                            break;
                        }
                    // A failing picture is recorded on the engine and logged, and the next element
                    // is tried.
                    case 46 :
                        {
                            Picture picture = (Picture) curr;
                            try {
                                Image image;
                                if ((image = ReportViewerSupport.loadPictureImage(picture, this)) != null) {
                                    writeImageTo(image, picture, "emf".equals("emf"), true, array);
                                }
                                applied = true;
                            } catch (Throwable ex) {
                                engine().setErrorMsg(ex.getMessage());
                                ReportViewerSupport.logTrace(ex);
                            }
                            break;
                        }
                    default :
                        break;
                    }
                }
            }
            break;
        }
        // Prompt cell: the prompt value is formatted by the cell's field and passed along, so
        // numbers default to right alignment; spacing 0 writes no \sl.
        case 204 : {
            CrossTabPromptCell prompt = (CrossTabPromptCell) elem;
            FieldElement value2 = prompt.field;
            Object value = ((PromptField) value2.field).promptValue;
            String txt = value2.format(this, value);
            if (crossTabLayout.indentFirstColumn && prompt.column == 0) {
                indentLeft = prompt.indent;
            }
            writeTextPart(array, value2, txt, false, indentLeft, 60, 0, false, value);
            break;
        }
        default :
            ReportViewerSupport.logWarning("Unknown type of CrossTabLayoutElement " + elem.type);
            break;
        }
        // Every written cell ends with \cell.
        array.write(CELL_END);
    }

    /**
     * checks if the content of the current cell is suppressed
     * @param elem the element
     */
    private boolean isEmptyCell(CrossTabCell elem) {
        // Types other than 201, 202 and 204 never count as empty.
        boolean rc = false;
        switch (elem.type) {
        case 201 : {
            CrossTabFieldCell headerCell = (CrossTabFieldCell) elem;
            FieldElement[] headers = headerCell.fields;
            int k = 0;
            // A header cell is empty when all its fields are suppressed; an empty field array
            // counts as empty too.
            while (k < headers.length && headers[k].resolveSuppress(this)) {
                k++;
            }
            if (k == headers.length) {
                rc = true;
            }
            break;
        }
        case 202 : {
            CrossTabTextCell cell = (CrossTabTextCell) elem;
            Text descriptionText = cell.text;
            if (descriptionText.resolveSuppress(this)) {
                rc = true;
            }
            break;
        }
        case 204 : {
            CrossTabPromptCell prompt = (CrossTabPromptCell) elem;
            FieldElement value2 = prompt.field;
            if (value2.resolveSuppress(this)) {
                rc = true;
            }
            break;
        }
        default :
            break;
        }
        return rc;
    }

    /**
     * writes the RTF-CODE to define one cell of the table
     *
     * @param ctElemDef the cell to write
     * @param out the output stream
     */
    private void writeCellDef(CrossTabCell ctElemDef, ByteWriter out) {
        // A null cell is logged and skipped.
        if (ctElemDef == null) {
            ReportViewerSupport.logWarning("writeCTElemDef : elem==null");
            return;
        }
        CrossTabCell prev;
        // A merged cell gets a definition only as a continuation of a vertical merge in the same
        // column, taking over the source's column span.
        if ((prev = ctElemDef.getMergeSource()) != null) {
            if (prev.column != ctElemDef.column || prev.rowSpan == 1) {
                return;
            }
            ctElemDef.colSpan = prev.colSpan;
        }
        // A zero span counts as one column.
        if (ctElemDef.colSpan == 0) {
            ctElemDef.colSpan = 1;
        }
        // A span running past the last column is cut to fit, but kept at least 1; column 3 with
        // span 3 in a 5-column table becomes span 2.
        if (ctElemDef.colSpan + ctElemDef.column > columnCount) {
            ReportViewerSupport.logWarning("elem.colspan+elem.xIdx > col_count: " + ctElemDef.colSpan + '+'
                                               + ctElemDef.column + '>' + columnCount);
            ctElemDef.colSpan = columnCount - ctElemDef.column;
            if (ctElemDef.colSpan == 0) {
                ctElemDef.colSpan = 1;
            }
        }
        if (ctElemDef.column + ctElemDef.colSpan < 0) {
            ReportViewerSupport.logWarning("cross table xIdx= " + ctElemDef.column + " colspan="
                                               + ctElemDef.colSpan);
        }
        // \cellx is the cell's right edge measured from the table's left edge.
        int width = columnX[ctElemDef.column + ctElemDef.colSpan] - columnX[0];
        if (prev == null) {
            // The first cell of a vertical merge (rowSpan above 1) opens the merge; every defined
            // cell is vertically centred.
            if (ctElemDef.rowSpan > 1) {
                out.write(CELL_MERGE_FIRST);
            }
            out.write(CELL_VALIGN_CENTER);
            writeCellBorders(ctElemDef, out, prev);
            int bgColorIndex;
            if ((bgColorIndex = toColorIndex(ctElemDef.resolveBackColor(this))) != -1) {
                out.write(CELL_BG_COLOR);
                out.writeNumber(colorIndexOf(bgColorIndex));
            }
            // Text flow is written only for non-empty cells: 90 degrees bottom to top, 270 top to
            // bottom, otherwise left to right; prompt cells take rotation from their field.
            if (!isEmptyCell(ctElemDef)) {
                int orientation = ctElemDef.rotation;
                if (ctElemDef.type == 204) {
                    orientation = CellUtil.getRotation(((CrossTabPromptCell) ctElemDef).field);
                }
                switch (orientation) {
                    case 90:
                        out.write(CELL_TEXT_BTLR);
                        break;
                    case 270:
                        out.write(CELL_TEXT_TBRL);
                        break;
                    default:
                        out.write(CELL_TEXT_LRTB);
                        break;
                }
            }
        } else {
            // A merge continuation uses the source cell's background.
            out.write(CELL_MERGE_NEXT);
            writeCellBorders(ctElemDef, out, prev);
            int bgColorIndex;
            if ((bgColorIndex = toColorIndex(prev.resolveBackColor(this))) != -1) {
                out.write(CELL_BG_COLOR);
                out.writeNumber(colorIndexOf(bgColorIndex));
            }
        }
        out.write(CELL_X);
        out.writeNumber(width);
    }

    /**
     * writes the borders of the cell
     * @param elem the element
     * @param out the output stream
     * @param prev the cell this cell is merged with, or null
     */
    private void writeCellBorders(CrossTabCell elem, ByteWriter out, CrossTabCell prev) {
        // Each cell draws all four sides from the grid's line cells: top from its own top line,
        // left from its own or the merge source's left line. Right comes from the left line of the
        // cell after its span, and bottom from the top line of the cell below, which for the last
        // row is a boundary cell.
        CrossTabCell rightCell = prev == null ? crossTabCells[elem.row][elem.column + elem.colSpan]
                : crossTabCells[elem.row][prev.column + prev.colSpan];
        CrossTabCell belowCell = crossTabCells[elem.row + 1][elem.column];
        int topStyle = bottomBorderWidth(elem);
        int leftStyle = prev == null ? topBorderWidth(elem) : topBorderWidth(prev);
        int rightStyle = topBorderWidth(rightCell);
        int bottomStyle = bottomBorderWidth(belowCell);
        // A missing line color becomes black through colorIndexOf.
        if (topStyle != 0) {
            int borderColor = toColorIndex(bottomBorderColor(elem));
            int borderWidth = bottomBorderStyle(elem);
            out.write(BORDER_TOP_CELL);
            writeBorderStyle(out, topStyle, colorIndexOf(borderColor), borderWidth);
        }
        if (leftStyle != 0) {
            int borderColor = toColorIndex(topBorderColor(elem));
            int borderWidth = topBorderStyle(elem);
            out.write(BORDER_LEFT_CELL);
            writeBorderStyle(out, leftStyle, colorIndexOf(borderColor), borderWidth);
        }
        if (rightStyle != 0) {
            int borderColor = toColorIndex(topBorderColor(rightCell));
            int borderWidth = topBorderStyle(rightCell);
            out.write(BORDER_RIGHT_CELL);
            writeBorderStyle(out, rightStyle, colorIndexOf(borderColor), borderWidth);
        }
        if (bottomStyle != 0) {
            int borderColor = toColorIndex(bottomBorderColor(belowCell));
            int borderWidth = bottomBorderStyle(belowCell);
            out.write(BORDER_BOTTOM_CELL);
            writeBorderStyle(out, bottomStyle, colorIndexOf(borderColor), borderWidth);
        }
    }

    /**
     * returns the line style of the top line of the cell
     * @param elem the element
     */
    private static int bottomBorderWidth(CrossTabCell elem) {
        // Returns the style of the cell's top line, 0 when it has none.
        if (elem.topLine == null) {
            return 0;
        }
        return elem.topLine.bottomLineStyleValue;
    }

    /**
     * returns the line style of the left line of the cell
     * @param elem the element
     */
    private static int topBorderWidth(CrossTabCell elem) {
        // Returns the style of the cell's left line, 0 when it has none.
        if (elem.leftLine == null) {
            return 0;
        }
        return elem.leftLine.leftLineStyleValue;
    }

    /**
     * returns the color of the top line of the cell
     * @param elem the element
     */
    private static int bottomBorderColor(CrossTabCell elem) {
        // Returns the color of the cell's top line, -1 when it has none.
        if (elem.topLine == null) {
            return -1;
        }
        return elem.topLine.borderColorValue;
    }

    /**
     * returns the color of the left line of the cell
     * @param elem the element
     */
    private static int topBorderColor(CrossTabCell elem) {
        // Returns the color of the cell's left line, -1 when it has none.
        if (elem.leftLine == null) {
            return -1;
        }
        return elem.leftLine.borderColorValue;
    }

    /**
     * returns the width of the top line of the cell
     * @param elem the element
     */
    private static int bottomBorderStyle(CrossTabCell elem) {
        // Returns the width of the cell's top line, 0 when it has none.
        if (elem.topLine == null) {
            return 0;
        }
        return elem.topLine.lineWidthValue;
    }

    /**
     * returns the width of the left line of the cell
     * @param elem the element
     */
    private static int topBorderStyle(CrossTabCell elem) {
        // Returns the width of the cell's left line, 0 when it has none.
        if (elem.leftLine == null) {
            return 0;
        }
        return elem.leftLine.lineWidthValue;
    }

    /**
     * writes the paragraph borders of the element
     *
     * @param elem the element
     * @param out the output stream
     * @param writePards true if borders of the previous element must be removed
     */
    private void writeElementBorders(Element elem, ByteWriter out, boolean writePards) {
        int color;
        // Nothing is written when the border color is invisible, unless previous borders must be
        // switched off.
        if ((color = toColorIndex(elem.resolveBorderColor(this))) == -1 && !writePards) {
            return;
        }
        int borderColor = colorIndexOf(color);
        int thickness = elem.resolveLineWidth(this);
        boolean shadow = elem.resolveDropShadow(this);

        int[] styles = new int[4];
        styles[0] = elem.resolveTopLineStyle(this);
        styles[1] = elem.resolveRightLineStyle(this);
        styles[2] = elem.resolveBottomLineStyle(this);
        styles[3] = elem.resolveLeftLineStyle(this);
        int index;
        // Rotated text turns the sides: at 90 degrees the written top takes the left style and
        // each following side the next one; at 270 the written top takes the right style.
        switch (CellUtil.getRotation((TextProperties) elem)) {
            case 90:
                index = 3;
                break;
            case 270:
                index = 1;
                break;
            default:
                index = 0;
                break;
        }
        // Each written side records the space its border takes; right and bottom sides also get
        // the shadow token.
        for (int k = 0; k < 4; k++, index++) {
            if (index > 3) {
                index = 0;
            }
            int border = styles[index];
            borderWidths[k] = fontSizeTwips(border, thickness);
            if (border != 0) {
                out.write(BORDER_TOKENS[k]);
                writeBorderStyle(out, border, borderColor, thickness);
                if (shadow && (k == 1 || k == 2)) {
                    out.write(BRDR_SHADOW);
                }
            } else if (writePards && lastBorderStyles[index] > 0) {
                out.write(BORDER_TOKENS[k]);
                writeBorderStyle(out, -1, borderColor, thickness);
            }
        }
        // The unrotated styles are kept for the next comparison.
        for (int i = 0; i < 4; i++) {
            lastBorderStyles[i] = styles[i];
        }
    }

    /** Detects the current code page from <code>file.encoding</code> system property. */
    private void detectCodePage() {
        // Runs once per renderer; later calls return at once.
        if (codePageIndex != -1) {
            return;
        }
        try {
            fileEncoding = System.getProperty("file.encoding");
            codePageIndex = 0;
            // Compares file.encoding exactly with each known name: "Cp1251" gives index 2, while
            // "UTF-8" matches nothing and falls through to Cp1252.
            while (codePageIndex < codePageNames.length && !codePageNames[codePageIndex].equals(fileEncoding)) {
                codePageIndex++;
            }
            if (codePageIndex < codePageNames.length) {
                return;
            }
        } catch (Throwable t) {
            // ignore
        }
        // write default code-page Cp1252
        ReportViewerSupport.logMessage((Object) "File encoding not found: default code page 1252 will be used");
        fileEncoding = "Cp1252";
        codePageIndex = 0;
    }

    /**
     * reset the borders
     *
     */
    private void resetBorders() {
        // Forgets the previous paragraph's borders, so no \brdrnone tokens are written for them.
        for (int i = 0; i < 4; i++) {
            lastBorderStyles[i] = 0;
        }
    }

    /**
     * writes the text of a font part
     *
     * @param out the output stream
     * @param text the text part
     * @param beginRow true if the formatting must be written independent of the current state
     */
    private void writeFontPart(ByteWriter out, AbstractFontElement text, boolean beginRow) {
        // A null text is logged at detail level and an empty one skipped; otherwise the whole text
        // is written with the element's formatting.
        String textPart;
        if ((textPart = text.textValue) == null) {
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug((Object) "text_part=null");
            }
            return;
        }
        int len;
        if ((len = textPart.length()) == 0) {
            return;
        }
        if (textPart.indexOf("\\t") != -1) {
            textPart.replace('\t', ' ');
        }
        writeTextRun(out, text, textPart, beginRow);
    }

    /**
     * writes the paragraph properties of the element
     *
     * @param out the output stream
     * @param elem the element
     * @param space the line spacing
     * @param indentLeft the indent-left
     * @param indentRight the indent-right
     * @param hasUrl true if a hyperlink should be started
     */
    private void writeRunProps(ByteWriter out, Element elem, int space, int indentLeft, int indentRight, boolean hasUrl) {
        // Opens the hyperlink field first when requested and forgets the color, since it will be
        // written inside the new group.
        if (hasUrl) {
            writeHyperlinkStart(out, elem.resolveHyperlink(this));
            currentColorIndex = -1;
        }
        // Only positive spacing is written.
        if (space > 0) {
            out.write(LINE_SPACING);
            out.writeNumber(space);
        }
        out.write(LEFT_INDENT);
        out.writeNumber(indentLeft);
        out.write(RIGHT_INDENT);
        out.writeNumber(indentRight);
        int color;
        // Without a background, -1 is written as the \cbpat value.
        if ((color = toColorIndex(elem.resolveBackColor(this))) != -1) {
            out.write(CELL_BG_PATTERN);
            out.writeNumber(colorIndexOf(color));
        } else {
            out.write(CELL_BG_PATTERN);
            out.writeNumber(colorIndex(color, false));
        }
        // Borders are written without switching off those of a previous paragraph.
        writeElementBorders(elem, out, false);
    }

    /**
     * writes the alignment of a paragraph
     * @param out the output stream
     * @param alignment the new alignment
     * @param beginRow start a new paragraph
     */
    private static void writeAlignment(ByteWriter out, int alignment, boolean beginRow) {
        // Optionally starts a new paragraph; 2 centres, 3 aligns right, 4 justifies, and every
        // other value aligns left.
        if (beginRow) {
            out.write(PAR);
        }
        switch (alignment) {
        case 2:
            out.write(ALIGN_CENTER);
            return;
        case 3:
            out.write(ALIGN_RIGHT);
            return;
        case 4:
            out.write(ALIGN_JUSTIFY);
            return;
        default:
            out.write(ALIGN_LEFT);
            return;
        }
    }

    /**
     * writes the height of a frame
     * @param out the output stream
     * @param h the height
     * @param isCell true if the height is exact (written negative)
     */
    private static void writeVerticalBorder(ByteWriter out, int h, boolean isCell) {
        // Writes \absh with a negative value for an exact height and a positive value for a
        // minimum height.
        out.write(ABS_HEIGHT);
        if (isCell) {
            out.writeNumber(-h);
            return;
        }
        out.writeNumber(h);
    }

    /**
     * puts the document header in front of the first page and closes the document on the last page
     */
    private void writeTrailer() {
        // Pages are stored from index 1; fewer than two entries means nothing was rendered, and
        // only a warning is logged.
        int pagesCount;
        if ((pagesCount = pages.size() - 1) < 1) {
            ReportViewerSupport.logWarning("rtf export : page count < 2 :" + (pagesCount + 1));
            return;
        }
        // The document head is placed in front of page 1, and the closing brace of the document is
        // appended to the last page. With 4 entries, for example, pagesCount is 3 and the brace
        // goes into entry 3.
        byte[] bytes = pages.get(1);
        mainBuffer.write(bytes);
        byte[] document = mainBuffer.toByteArray();
        mainBuffer = null;
        pages.set(document, 1);
        insertBytes(new byte[] {'}'}, -1, pagesCount - 1);
    }

    /**
     * inserts the bytes to the specified entry of the file buffer
     */
    private void insertBytes(byte[] bytes, int index, int pageIndex) {
        // index -1 appends at the end; pageIndex selects entry pageIndex+1. For example, inserting
        // one byte at -1 into 10 bytes gives 11 bytes ending with it.
        byte[] oldBytes = pages.get(pageIndex + 1);
        byte[] newBytes = new byte[oldBytes.length + bytes.length];
        if (index == -1) {
            index = oldBytes.length;
        }
        System.arraycopy(oldBytes, 0, newBytes, 0, index);
        System.arraycopy(bytes, 0, newBytes, index, bytes.length);
        System.arraycopy(oldBytes, index, newBytes, index + bytes.length, oldBytes.length - index);
        pages.set(newBytes, pageIndex + 1);
    }

    /**
     * marks the section as finished.
     *
     * @param section the section
     */
    final void endSection(Section section) {
        // Marks the section as finished, so a following finishSection keeps its output.
        super.endSection(section);
        sectionStarted = true;
    }

    /**
     * writes a rectangle drawing object.
     *
     * @param out the ByteWriter
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the height
     * @param fillColor the fill color
     * @param lineStyle the line style
     * @param lineColor the line color
     * @param lineWidth the line width
     */
    private void writeBox(ByteWriter out, int x, int y, int width, int height, int fillColor, int lineStyle, int lineColor, int lineWidth) {
        // Draws a complete rectangle with position, size and fill.
        writeDrawObjectStart(out);
        out.write(DP_RECT);
        out.write(DP_X);
        out.writeNumber(x);
        out.write(DP_Y);
        out.writeNumber(y);
        out.write(DP_X_SIZE);
        out.writeNumber(width);
        out.write(DP_Y_SIZE);
        out.writeNumber(height);
        writeFillColor(out, fillColor);
        // Without a line style the outline takes the fill color; dashed (3) and dotted (4)
        // outlines get their tokens.
        if (lineStyle != 0) {
            if (lineStyle == 3) {
                out.write(DP_LINE_DASH);
            } else if (lineStyle == 4) {
                out.write(DP_LINE_DOT);
            }
            writeLineColor(out, lineColor);
        } else {
            writeLineColor(out, fillColor);
        }
        // Any non-zero width is written.
        if (lineWidth != 0) {
            out.write(DP_LINE_WIDTH);
            out.writeNumber(lineWidth);
        }
        // 125 is the closing brace of the drawing object.
        out.write(125);
    }

    /**
     * creates a FontDescriptor and registers the font in the font table
     *
     * @param name the name of the font
     * @param style the font style
     * @param size the size of the font
     * @param text the text
     * @return the FontDescriptor instance
     */
    public final FontDescriptor createLayoutNode(String name, int style, int size, String text) {
        // Only bold and italic reach the font cache.
        int fontStyle = style & (Font.BOLD | Font.ITALIC);
        String fontName = mapFontName(name);
        FontDescriptor node = fontCache.getFont(fontName, fontStyle, size, false);
        // In field elements, a Unicode font that reports no leading gets 17.
        if (currentElement().type == 36 && isUnicodeFont(fontName) && node.getLeading() == 0) {
            node.setLeading(17);
        }
        // The font is registered without a charset token, and its table index is kept for
        // drawChunk.
        int index = fontIndex(fontName, 0);
        layoutNodes.put(node, new Integer(index));
        return node;
    }

    /**
     * Writes the specified Element with its content.
     *
     * @param element the Element to write
     * @param out the ByteWriter
     * @param y the y position of the report row
     */
    private int writeElement(Element element, ByteWriter out, int y) {
        // Writes the element with a leading paragraph reset and its own stack part.
        return writeElementBody(element, out, y, true);
    }

    /**
     * Writes the specified element with its content.
     *
     * @param element the element to write
     * @param out the ByteWriter
     * @param y the y position of the report row
     * @param writePard true if a paragraph reset should be written first
     */
    private int writeElementBody(Element element, ByteWriter out, int y, boolean writePard) {
        // Border and chunk tracking start fresh, and the element's buffer and element become
        // current for the layout callbacks.
        firstInRow = true;
        hasFieldBorder = false;
        setCurrentBuffer(out);
        setCurrentElement(element);
        // The layout height decides whether anything but a link frame is written.
        int elementHeight = layoutHelper.layout(element, y, true, element.resolveCanGrow(this));
        lastElementHeight = elementHeight;
        boolean inField = element.type == 36;
        if (inField) {
            FieldElement f = (FieldElement) element;
            // Positioned fields (mode 3) set the offsets so drawn content can be placed at the
            // field.
            if (f.resolvePositionMode(this) == 3) {
                offsetX = element.x + shiftX + originX;
                offsetY = element.y + shiftY + originY;
                inPositionedField = true;
            }
            // List state is rebuilt from the field's own list stacks, left by an earlier
            // writeListElement.
            listDepth = 0;
            beginListItem(element, (ByteWriter) null);
        }

        // Content is written only when both laid-out height and width are positive.
        if (elementHeight > 0 && element.width > 0) {
            if (writePard) {
                out.write(PARD);
                // The buffer joins stack 0 before its content is written; since the stack holds a
                // reference, the later bytes still reach the page.
                addBodyPart(0, out);
            }
            writeElementStart(element.x, element.y, element.width, elementHeight, element, out);
            String hyperlink;
            if ((hyperlink = element.resolveHyperlink(this)) != null && hyperlink.trim().length() == 0) {
                hyperlink = null;
            }
            if (hyperlink != null) {
                writeHyperlinkStart(out, hyperlink);
                currentColorIndex = -1;
            }
            // Keeps the element frame for image chunks drawn during rendering.
            inFieldValue = true;
            pictureCrop[0] = element.x; // keep x position;
            pictureCrop[1] = element.y; // keep y position;
            pictureCrop[2] = element.width; // keep width of data
            pictureCrop[3] = elementHeight; // keep height of data
            // Rendering calls drawChunk for each text, break, list and image chunk.
            layoutHelper.render(element);
            // Fields in a list record the list id and depth; other fields clear their list state.
            if (element instanceof FieldElement) {
                if (element.hasListFormat) {
                    writeListElement(element);
                    listDepth = 0;
                } else {
                    clearListItem(element);
                }
            }
            if (hyperlink != null) {
                writeHyperlinkEnd(out);
                currentColorIndex = -1;
            }
            // An element that drew nothing but has a bottom border gets a 1-point font, which
            // keeps the empty paragraph small.
            if (!inField && firstInRow && hasFieldBorder) {
                out.write(FONT_SIZE_2);
            }
            out.write(PAR);
            int textDir;
            // Rotated elements restore left-to-right frame text flow after the paragraph.
            if ((textDir = CellUtil.getRotation((TextProperties) element)) != 0) {
                out.write(ReportViewerSupport.stringToBytes("\\frmtxlrtb"));
            }
            offsetY = 0;
            offsetX = 0;
            inFieldValue = false;
            inPositionedField = false;
            return element.y + elementHeight;
        }
        // Without content a non-blank hyperlink still gets a clickable frame; 0 is returned
        // instead of a bottom position.
        String hyperlink;
        if ((hyperlink = element.resolveHyperlink(this)) != null && hyperlink.trim().length() == 0) {
            hyperlink = null;
        }
        if (hyperlink != null) {
            writeLinkedText(element.x, element.y, element.width, elementHeight, element, null);
        }
        offsetY = 0;
        offsetX = 0;
        inPositionedField = false;
        return 0;
    }

    /**
     * writes a chunk of the layout of the current element
     *
     * @param chunk the chunk to write
     * @param x the x position
     * @param y the y position
     * @param alignment the alignment of the paragraph
     */
    public final void drawChunk(Chunk chunk, int x, int y, int alignment) {
        // Any chunk means the element's row is not empty.
        firstInRow = false;
        switch (chunk.getType()) {
        case 1: {
            firstInRow = false;
            LayoutTextItem li = (LayoutTextItem) chunk;
            // Inside a list, text is skipped while cancelled. List items get their tab position
            // from the list; otherwise a pending start reopens the element frame.
            if (listDepth > 0) {
                if (cancelled) {
                    return;
                }
                if (inListItem) {
                    currentList.writeTextPosition(x, listDepth, currentBuffer());
                } else if (pendingListStart) {
                    currentBuffer().write(PARD);
                    writeElementStart(currentElement().x, currentElement().y, currentElement().width, lastElementHeight, currentElement(), currentBuffer());
                }
            } else if (pendingListStart) {
                writeElementStart(currentElement().x, currentElement().y, currentElement().width, lastElementHeight, currentElement(), currentBuffer());
                pendingListStart = false;
            }
            CellUtil.getRotation((TextProperties) currentElement());
            FontDescriptor desc = li.getFont();
            TextRun run = li.getRun();
            // Fonts not registered by createLayoutNode use font 0.
            Integer index = (Integer) layoutNodes.get(desc);
            int txtObjIdx = 0;
            if (index != null) {
                txtObjIdx = index.intValue();
            }
            int colorIndex = colorIndexOf(toColorIndex(run.getColor()));
            int runStyle;
            boolean isBold = ((runStyle = run.getStyle()) & Font.BOLD) != 0;
            boolean isItalic = (runStyle & Font.ITALIC) != 0;
            int size = desc.getSize();
            boolean isUnderline = run.isUnderline();
            boolean isStrikeThrough = run.isStrikeout();
            // Spacing not yet written for this paragraph is computed from the font when it has
            // exact spacing or a relative factor. The first line after a line break gets the
            // ascent above the spacing as space before.
            if (lineSpacingAbsolute == Integer.MIN_VALUE && (desc.getExactSpacing() != 0 || lineSpacingRelative != 1.0)) {
                int ascent = desc.getAscent();
                lineSpacingAbsolute = (int) ((ascent + desc.getDescent() + desc.getLeading()) * lineSpacingRelative);
                ByteWriter out = currentBuffer();
                writeLineSpacing(out, lineSpacingAbsolute, desc.getExactSpacing() != 0);
                int spaceBefore;
                if (pendingText && li.isFirstLine() && (spaceBefore = ascent - lineSpacingAbsolute) > 0) {
                    out.write(ReportViewerSupport.stringToBytes("\\sb"));
                    out.writeNumber(spaceBefore);
                }
            }
            // Spacing is written once per paragraph, so later runs skip it.
            lineSpacingAbsolute = Integer.MIN_VALUE;
            lineSpacingRelative = 1.0;
            writeRun(li, colorIndex, txtObjIdx, isBold, isItalic, size, isUnderline, isStrikeThrough);
            afterListItem = false;
            return;
        }
        case 2: {
            // Break marker: the relative factor starts at 0.0, and the branch below sets the
            // values the next run uses.
            lineSpacingRelative = 0.0;
            BreakMarker marker = (BreakMarker) chunk;
            pendingText = marker.isLineBreak();
            pendingTextWritten = marker.hasPrefix();
            pendingTextValue = marker.getPrefix();
            ByteWriter out = currentBuffer();
            // A paragraph prefix without line break is written directly as bytes.
            if (pendingTextWritten && !pendingText) {
                out.write(pendingTextValue.getBytes());
                lineSpacingRelative = 1.0;
            } else {
                boolean writePard = false;
                // A new paragraph writes \par; after a finished list, and without a prefix, it
                // also resets paragraph properties and marks the frame for rewriting.
                if (!pendingText) {
                    out.write(PAR);
                    if (listDepth == 0 && afterListItem && !pendingTextWritten) {
                        out.write(PARD);
                        pendingListStart = true;
                    }
                    // For a paragraph that is not the first, outside lists and not after a list,
                    // writeAlignment also writes its own \par before the alignment.
                    if (!marker.isFirst() && listDepth == 0 && !afterListItem) {
                        writePard = true;
                    }
                }
                writeAlignment(out, alignment, writePard);
                int indent;
                // A first-line indent is written as \fi in twips.
                if ((indent = marker.getFirstLineIndent()) != 0) {
                    out.write(ReportViewerSupport.stringToBytes("\\fi"));
                    out.writeNumber(indent);
                }
                // Absolute spacing is written now; a relative factor is kept for the first text
                // run.
                lineSpacingAbsolute = marker.getLineSpacingAbsolute();
                if (lineSpacingAbsolute == Integer.MIN_VALUE) {
                    lineSpacingRelative = marker.getLineSpacingRelative();
                } else {
                    writeLineSpacing(out, lineSpacingAbsolute, false);
                    lineSpacingRelative = 1.0;
                }
            }
            inListItem = false;
            afterListItem = false;
            return;
        }
        // List label: inside a list, the level position and label are written and the following
        // text counts as a list item; outside lists it is ignored.
        case 3: {
            if (listDepth > 0) {
                if (cancelled) {
                    return;
                }
                inListItem = true;
                LayoutContext context = (LayoutContext) chunk;
                currentList.writeLevel(x, listDepth);
                currentList.writeLevelLabel(context, listDepth, currentBuffer());
                return;
            }
            break;
        }
        case 4: {
            ListChunk list = (ListChunk) chunk;
            // List boundaries: starts raise the depth, and ends lower it.
            if (list.isStart()) {
                // no more than 9 list levels are written
                if (listDepth == 9) {
                    // A tenth nested level is not written; its contents and matching end are
                    // skipped.
                    cancelled = true;
                    return;
                }
                listDepth++;
                // The outermost list start writes any previous list writer's entries and creates a
                // new writer with the next id at the element's x position; a frame is rewritten
                // before the next text.
                if (listDepth == 1) {
                    listTableBuffer = listTable();
                    int listId = nextListId();
                    if (currentList != null) {
                        currentList.writeList(listTableBuffer);
                        currentList.writeListOverride(listOverrideTable());
                    }
                    currentList = createList(listId, currentElement().x);
                    pendingListStart = true;
                }
                currentList.defineLevel(list.getLevel(), listDepth);
            } else {
                // The end of a skipped level only clears the flag.
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                listDepth--;
                // When the outermost list closes, its override and list entries are written and
                // the following paragraph is marked as after a list.
                if (listDepth == 0) {
                    currentList.writeListOverride(listOverrideTable());
                    currentList.writeList(listTableBuffer);
                    currentList = null;
                    afterListItem = true;
                }
            }
            inListItem = false;
            return;
        }
        // Image chunk: placed inside the element frame kept in pictureCrop, converted to pixels at
        // 15 twips each.
        case 6: {
            Picture element = new Picture(this, null);
            Image image = ((ImageItem) chunk).getImage();
            int originalWidth = ((ImageItem) chunk).getWidth();
            int originalHeight = ((ImageItem) chunk).getHeight();
            int realWidth = image.getWidth(CalendarFactory.IMAGE_OBSERVER);

            int imageX = pictureCrop[0];
            int imageY = pictureCrop[1];
            int correctedWidth = pictureCrop[2] / 15;
            int correctedHeight = pictureCrop[3] / 15;
            // When the frame is larger than the image, the image's own size and the chunk's
            // position are used.
            if (correctedWidth > originalWidth) {
                correctedWidth = originalWidth;
                imageX = x;
            }
            if (correctedHeight > originalHeight) {
                correctedHeight = originalHeight;
                imageY = y;
            }
            // When the frame is narrower, the image is cropped equally on the left and right.
            // Displayed width 200, frame 150 and real width 400 give round(50 / (2*0.5)) = 50
            // pixels on each side, leaving 300.
            if (correctedWidth < originalWidth) {
                int left;
                int right = left = (int) Math.round((originalWidth - correctedWidth) / (2.0 * (1.0 * originalWidth / realWidth)));
                boolean modified = true;
                // If cropping would remove the whole image, one side gives up one pixel; with
                // nothing to crop, the image stays as it is.
                if (left + right == realWidth) {
                    if (right > 0) {
                        right--;
                    } else if (left > 0) {
                        left--;
                    } else {
                        modified = false;
                    }
                }
                if (modified) {
                    Image cropped = ReportViewerSupport.trimImage(image, left, 0, right, 0);
                    image = cropped;
                }
            }

            element.x = imageX;
            element.width = correctedWidth * 15;
            element.y = imageY;
            element.height = correctedHeight * 15;
            pictureCropSides[0] = pictureCropSides[1] = pictureCropSides[2] = pictureCropSides[3] = 0;
            // Written through the uncached path of writeImageTo, with \wmetafile8 as picture type.
            writeImageAsset(image, element, false, false);
            inListItem = false;
            afterListItem = false;
            break;
        }
        default:
            break;
        }
    }

    /**
     * writes the line spacing, at least 40 twips
     */
    private static void writeLineSpacing(ByteWriter out, int lineSpacingAbsolute, boolean overwrite) {
        // Values below 40 twips are raised to 40. overwrite writes \slmult0 after the value,
        // otherwise \slmult1.
        out.write(LINE_SPACING);
        if (lineSpacingAbsolute < 40) {
            lineSpacingAbsolute = 40;
        }
        out.writeNumber(lineSpacingAbsolute);
        if (overwrite) {
            out.write(LINE_MULT_OFF);
            return;
        }
        out.write(LINE_MULT_ON);
    }

    /**
     * writes the formatting changes and the text of a layout text item
     */
    private void writeRun(LayoutTextItem run, int color, int font, boolean isBold, boolean isItalic, int fontSize, boolean isUnderline, boolean isStrikeThrough) {
        // Writes a layout run: font size in half points (11 points gives \fs22), then only the
        // toggles that differ from the current state, the color when it changed, and the font.
        ByteWriter out = currentBuffer();
        int tmp = out.size();
        out.write(FONT_SIZE);
        out.writeNumber(fontSize * 2);
        if (isItalic && (!italicOn)) {
            out.write(ITALIC_ON);
        } else if ((!isItalic) && italicOn) {
            out.write(ITALIC_OFF);
        }
        italicOn = isItalic;
        if (isBold && (!boldOn)) {
            out.write(BOLD_ON);
        } else if ((!isBold) && boldOn) {
            out.write(BOLD_OFF);
        }
        boldOn = isBold;
        if (isUnderline) {
            if (!underlineOn) {
                out.write(UNDERLINE_ON);
            }
        } else if ((!isUnderline) && underlineOn) {
            out.write(UNDERLINE_OFF);
        }
        underlineOn = isUnderline;
        if (isStrikeThrough && (!strikeOn)) {
            out.write(STRIKE_ON);
        } else if ((!isStrikeThrough) && strikeOn) {
            out.write(STRIKE_OFF);
        }
        strikeOn = isStrikeThrough;
        if (currentColorIndex == -1 || currentColorIndex != color) {
            out.write(FONT_COLOR);
            out.writeNumber(color);
            currentColorIndex = color;
        }
        if (font != -1) {
            out.write(FONT_INDEX);
            out.writeNumber(font);
        }
        // A space ends the control words before the text.
        if (tmp != out.size()) {
            out.write((int)' ');
        }
        boolean needBlank = false;
        String text = run.getText();
        // A pending prefix is written unescaped before the run's text.
        if (pendingTextWritten) {
            if (pendingTextValue.length() != 0) {
                out.write(ReportViewerSupport.stringToBytes(pendingTextValue));
            }
            pendingTextWritten = false;
        }
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch <= 0x7F) {
                if (needBlank) {
                    out.write((int)' ');
                    needBlank = false;
                }
                // escape '\', '{' and '}' characters
                writeCharEscaped(out, (byte) ch);
            } else if ((codePageIndex == 0) && (ch <= 0xFF)) {
                if (needBlank) {
                    out.write((int)' ');
                }
                writeUnicodeChar(out, ch);
                needBlank = false;
            } else {
                // Readers consume one space after the number as delimiter, so the next plain
                // character is preceded by a space; digits then do not join the number, and a real
                // space is not swallowed.
                out.write(UNICODE_CHAR);
                out.writeNumber((short) ch);
                needBlank = true;
            }
        }
        // Every toggle is switched off after the run, so the next run starts from plain text.
        if (underlineOn) {
            underlineOn = false;
            out.write(UNDERLINE_OFF);
        }
        if (strikeOn) {
            strikeOn = false;
            out.write(STRIKE_OFF);
        }
        if (boldOn) {
            boldOn = false;
            out.write(BOLD_OFF);
        }
        if (italicOn) {
            italicOn = false;
            out.write(ITALIC_OFF);
        }
    }

    /**
     * writes the frame of an element with background, borders, position and size
     */
    final void writeElementStart(int x, int y, int w, int h, Element elem, ByteWriter out) {
        // Writes the paragraph frame of an element: position, size, background and borders, or
        // only position and size when the element has none.
        hasBorder = false;
        boolean isTable = elem.type == 49;
        // Without a current buffer, a new one is created and added to stack 0.
        if (currentBuffer() == null) {
            setCurrentBuffer(new ByteWriter());
            addBodyPart(0, currentBuffer());
        }
        ByteWriter buffer = currentBuffer();
        boolean hasBottomBorder = elem.resolveBottomLineStyle(this) != 0;
        hasFieldBorder = hasBottomBorder;
        int posX = x + shiftX + marginX + originX;
        int posY = y + shiftY + marginY + originY;
        int lineWidth = elem.resolveLineWidth(this);
        int newX = posX;
        int newY = posY;
        int newW = w;
        int fillColorIndex = elem.resolveBackColor(this);
        int lineColorIndex = elem.resolveBorderColor(this);
        int fillColor = toColorIndex(fillColorIndex);
        int lineColor = toColorIndex(lineColorIndex);
        int textDir = 0;
        if (elem instanceof TextProperties) {
            textDir = CellUtil.getRotation((TextProperties) elem);
        }
        // Lines count only with a visible line color and at least one side styled; a shadow also
        // needs a visible line color.
        boolean hasLines = lineColor != -1 && (elem.resolveLeftLineStyle(this) != 0 || elem.resolveRightLineStyle(this) != 0
                || elem.resolveTopLineStyle(this) != 0 || hasBottomBorder);
        boolean hasShadow = lineColor != -1 && elem.resolveDropShadow(this);
        if (!hasLines && !hasShadow && fillColor == -1) {
            // A plain element gets an exact-height frame at its page position, except tables and
            // unrotated positioned fields, which get nothing.
            if (!isTable && (!inPositionedField || textDir != 0)) {
                writePagePosition(buffer);
                writeDrawRectAt(buffer, posX, posY, elem.width, h, true);
                writeTextDir(buffer, textDir);
            }
        } else {
            if (fillColor != -1) {
                buffer.write(CELL_BG_PATTERN);
                buffer.writeNumber(colorIndexOf(fillColor));
            }
            boolean shadow = elem.resolveDropShadow(this);
            if (lineColor == -1) {
                if (fillColor == -1) {
                    return;
                }
            } else {
                int borderColor = colorIndexOf(lineColor);
                int[] styles = new int[4];
                styles[0] = elem.resolveTopLineStyle(this);
                styles[1] = elem.resolveRightLineStyle(this);
                styles[2] = elem.resolveBottomLineStyle(this);
                styles[3] = elem.resolveLeftLineStyle(this);
                int index;
                switch (textDir) {
                    case 90:
                        index = 3;
                        break;
                    case 270:
                        index = 1;
                        break;
                    default:
                        index = 0;
                        break;
                }
                // Same side rotation as writeElementBorders; every border written marks hasBorder.
                for (int k = 0; k < 4; k++, index++) {
                    if (index > 3) {
                        index = 0;
                    }
                    int border = styles[index];
                    borderWidths[k] = fontSizeTwips(border, lineWidth);
                    if (border != 0) {
                        buffer.write(BORDER_TOKENS[k]);
                        writeBorderStyle(buffer, border, borderColor, lineWidth);
                        hasBorder = true;
                        if (shadow && (k == 1 || k == 2)) {
                            buffer.write(BRDR_SHADOW);
                        }
                    }
                }
            }
            writeTextDir(buffer, textDir);
            writePagePosition(buffer);
            // The frame grows to hold the borders: it moves up by the top border and grows by top
            // and bottom. Tables move right by half the line width and narrow by headerHeight plus
            // half the line width; a shadow adds one line width to the height.
            if (w != 0 && h != 0) {
                newY -= borderWidths[0];
                h += borderWidths[0] + borderWidths[2];
                if (isTable) {
                    newX += lineWidth / 2;
                    newW -= headerHeight + lineWidth / 2;
                    if (shadow) {
                        h += lineWidth;
                    }
                }
                // When x and width both end 8 to 11 twips past a multiple of 15 and their
                // remainders sum below 23, the width grows by 8. For x 1448 and width 1448, for
                // example, width becomes 1456.
                int modX = newX % 15;
                int modW = newW % 15;
                if (modX > 7 && modW > 7 && modX + modW < 23) {
                    newW += 8;
                }
            }
            // The height is written as exact.
            writeRectFrame(buffer, newX, newY, newW, h, true, true);
            if (isTable) {
                buffer.write(PAR);
            }
            // Element types 68 and 42 mark the following picture as linked text, which then omits
            // its paragraph reset.
            if (elem.type == 68 || elem.type == 42) {
                inLinkedText = true;
                return;
            }
        }
    }

    /**
     * Called when the layout engine starts another page.
     *
     * @param current the current element
     * @param previous the page state
     * @return always null
     */
    final Object onNewPage(Element current, CancelException previous) {
        // Only the first page state is kept until endBody stores the page data. The color is
        // forgotten, so the new page writes it again.
        if (savePointState == null) {
            savePointState = previous;
        }
        resetColorIndex();
        return null;
    }

    /**
     * writes the formatting and the text of a font part
     *
     * @param out the ByteWriter
     * @param element the font element
     * @param text the Text part to write
     * @param beginRow true if the formatting must be written independent of the current state
     */
    private void writeTextRun(ByteWriter out, AbstractFontElement element, String text, boolean beginRow) {
        // With beginRow set, every active style is written without comparing to or updating the
        // state flags, and the color is always written. Otherwise only changes are written and the
        // flags follow the run.
        int len = text.length();
        int color = colorIndexOf(toColorIndex(element.resolveFontColor(this)));
        int runStyle;
        boolean isBold = ((runStyle = element.resolveFontStyle(this)) & Font.BOLD) != 0;
        boolean isItalic = (runStyle & Font.ITALIC) != 0;
        boolean isUnderline = element.resolveUnderline(this);
        boolean isStrikeThrough = element.resolveStrikeout(this);
        int size = element.resolveFontSize(this);
        out.write(FONT_SIZE);
        out.writeNumber(size * 2);
        if (beginRow) {
            if (isItalic) {
                out.write(ITALIC_ON);
            }
        } else {
            if (isItalic && (!italicOn)) {
                out.write(ITALIC_ON);
            } else if ((!isItalic) && italicOn) {
                out.write(ITALIC_OFF);
            }
            italicOn = isItalic;
        }
        if (beginRow) {
            if (isBold) {
                out.write(BOLD_ON);
            }
        } else {
            if (isBold && (!boldOn)) {
                out.write(BOLD_ON);
            } else if ((!isBold) && boldOn) {
                out.write(BOLD_OFF);
            }
            boldOn = isBold;
        }
        if (beginRow) {
            if (isUnderline) {
                out.write(UNDERLINE_ON);
            }
        } else {
            if (isUnderline && (!underlineOn)) {
                out.write(UNDERLINE_ON);
            } else if ((!isUnderline) && underlineOn) {
                out.write(UNDERLINE_OFF);
            }
            underlineOn = isUnderline;
        }
        if (beginRow) {
            if (isStrikeThrough) {
                out.write(STRIKE_ON);
            }
        } else {
            if (isStrikeThrough && (!strikeOn)) {
                out.write(STRIKE_ON);
            } else if ((!isStrikeThrough) && strikeOn) {
                out.write(STRIKE_OFF);
            }
            strikeOn = isStrikeThrough;
        }
        if (currentColorIndex == -1 || currentColorIndex != color || beginRow) {
            out.write(FONT_COLOR);
            out.writeNumber(color);
            if (!beginRow) {
                currentColorIndex = color;
            }
        }
        // The font is looked up by name and code page every time and always written.
        int font = fontIndexOf(element);
        out.write(FONT_INDEX);
        out.writeNumber(font);
        out.write((int)' ');
        boolean needBlank = false;
        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch <= 0x7F) {
                if (needBlank) {
                    out.write((int)' ');
                    needBlank = false;
                }
                writeCharEscaped(out, (byte) ch);
            } else if ((codePageIndex == 0) && (ch <= 0xFF)) {
                if (needBlank) {
                    out.write((int)' ');
                }
                // With code page 0, characters from 0x80 to 0xFF are written as single bytes here,
                // not as \'hh escapes as in writeRun.
                out.write(ch);
                needBlank = false;
            } else {
                out.write(UNICODE_CHAR);
                out.writeNumber((short) ch);
                needBlank = true;
            }
        }
    }

    /**
     * saves the actual state in savePoint.
     */
    private void pushSavePoint() {
        // One save point object is created on first use and overwritten on each push.
        if (savePoint == null) {
            savePoint = (RendererRtfSavePoint) createSavePoint();
        }
        saveState(savePoint);
    }

    /**
     * restores the state saved in savePoint.
     */
    private void popSavePoint() {
        // Without a saved point only an error is logged.
        if (savePoint != null) {
            restoreState(savePoint);
            return;
        }
        ReportViewerSupport.logError("rtf export: save point not found");
    }

    private int nextListId() {
        // Subreports draw ids from the root renderer, so ids are unique in the document; the first
        // id is 1.
        if (subreportLevel != 0) {
            return ((RendererRtf) rootRenderer()).nextListId();
        }
        return ++listCounter;
    }

    private ByteWriter listTable() {
        // Created once; subreport renderers share the root renderer's table and open it there if
        // needed.
        if (listTableBuffer != null) {
            return listTableBuffer;
        }
        if (subreportLevel != 0) {
            if (((RendererRtf) rootRenderer()).listTableBuffer == null) {
                ((RendererRtf) rootRenderer()).listTableBuffer = new ByteWriter();
                ((RendererRtf) rootRenderer()).listTableBuffer.write(ReportViewerSupport.stringToBytes("{\\*\\listtable"));
            }
            listTableBuffer = ((RendererRtf) rootRenderer()).listTableBuffer;
        } else {
            listTableBuffer = new ByteWriter();
            listTableBuffer.write(ReportViewerSupport.stringToBytes("{\\*\\listtable"));
        }
        return listTableBuffer;
    }

    private ByteWriter listOverrideTable() {
        if (listOverrideBuffer != null) {
            return listOverrideBuffer;
        }
        // Created once; subreport renderers share the root renderer's override table.
        if (subreportLevel != 0) {
            if (((RendererRtf) rootRenderer()).listOverrideBuffer == null) {
                ((RendererRtf) rootRenderer()).listOverrideBuffer = new ByteWriter();
                ((RendererRtf) rootRenderer()).listOverrideBuffer.write(ReportViewerSupport.stringToBytes("{\\*\\listoverridetable"));
            }
            listOverrideBuffer = ((RendererRtf) rootRenderer()).listOverrideBuffer;
        } else {
            listOverrideBuffer = new ByteWriter();
            listOverrideBuffer.write(ReportViewerSupport.stringToBytes("{\\*\\listoverridetable"));
        }
        return listOverrideBuffer;
    }

    private int writeImageAsset(Image image, AbstractPictureElement ape, boolean emfFormat, boolean cachePicture) {
        // A null image is logged, and the bottom is computed from topOffset and height.
        if (image == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImageEx: picture == null");
            return ape.topOffset + ape.height;
        }
        return writeImageTo(image, ape, emfFormat, cachePicture, null);
    }

    private int writeImageTo(Image image, AbstractPictureElement ape, boolean emfFormat, boolean cachePicture, ByteWriter output) {
        if (image == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImageEx: picture == null");
            return ape.topOffset + ape.height;
        }
        // A supplied output (a crosstab cell) receives the picture inline; without one, the
        // picture becomes separate stack parts.
        boolean caller = true;
        if (output == null) {
            output = new ByteWriter();
            caller = false;
        }
        int imageOnlyX = ape.x + shiftX + marginX + this.originX;
        int imageOnlyY = ape.y + shiftY + marginY + originY;

        Rectangle potentalBounds = new Rectangle(ape.x, ape.y, ape.width, ape.height);

        // With caching, the picture is cropped to the element and placed inside its frame.
        if (cachePicture) {
            setCurrentBuffer(output);
            Image potentialNewImage = ReportViewerSupport.cropPicture(image, ape);
            Rectangle newbounds = cropBounds(ape, potentialNewImage, potentalBounds);

            // The crop bounds are clamped into the element's bounds.
            newbounds.setBounds(Math.max(newbounds.x, potentalBounds.x), Math.max(newbounds.y, potentalBounds.y),
                                Math.min(newbounds.width, potentalBounds.width), Math.min(newbounds.height, potentalBounds.height));

            Image croppedImage = cropImage(potentialNewImage, potentalBounds, newbounds);

            // A paragraph border from the previous element is ended first.
            if (hasBorder) {
                output.write(ReportViewerSupport.stringToBytes("\\pard"));
                hasBorder = false;
            }

            writeElementStart(potentalBounds.x, potentalBounds.y, potentalBounds.width, potentalBounds.height, ape, output);

            // Pictures smaller than 15 twips (one pixel) in either direction are not written.
            if (croppedImage != null && potentalBounds.width >= 15 && potentalBounds.height >= 15) {
                // Scaling options other than 0 and 6 crop the image to the viewport in pixels:
                // frame size divided by scaling factor and by 15, aligned by the element's
                // alignment.
                if (ape.getScalingOption() != 0 && ape.getScalingOption() != 6) {
                    croppedImage = ReportViewerSupport.cropImageToViewport(croppedImage, (int) (potentalBounds.width
                            / ape.getWidthScalingFactor() / 15.0),
                            (int) (potentalBounds.height / ape.getHeightScalingFactor() / 15.0),
                            ape.resolveHorAlign(this), ape.resolveVerAlign(this));
                }

                byte[] bytes = null;
                // Encoded bytes are cached by the cropped image's hash code.
                int hash = croppedImage.hashCode();
                if (cacheImages) {
                    bytes = (byte[]) imageCacheStore.get(hash);
                }
                if (bytes == null) {
                    if ((bytes = encodeImage(croppedImage, emfFormat, newbounds.width, newbounds.height)) == null) {
                        ReportViewerSupport.logWarning("image can not be proceeded"); //$NON-NLS-1$
                        return potentalBounds.y + potentalBounds.height;
                    }
                    if (cacheImages) {
                        imageCacheStore.put(hash, bytes);
                    }
                }
                // Separate parts get their own page-anchored frame at the element's position.
                if (!caller) {
                    writePagePosition(output);
                    writeDrawRectAt(output, imageOnlyX, imageOnlyY, potentalBounds.width, potentalBounds.height, false);
                }

                if (ape != null) {
                    switch (ape.resolveHorAlign(this)) {
                        case 2:
                            output.write(ALIGN_CENTER);
                            break;
                        case 3:
                            output.write(ALIGN_RIGHT);
                            break;
                        default:
                            break;
                    }
                }

                output.write(PICT_START);
                // Picture size in hundredths of a millimetre from the crop bounds.
                output.writeNumber(newbounds.width * 127 / 72);
                output.write(PIC_HEIGHT);
                output.writeNumber(newbounds.height * 127 / 72);
                if (inFieldValue) {
                    if (pictureCropSides[0] > 0) {
                        output.write(ReportViewerSupport.stringToBytes("\\piccropl"));
                        output.writeNumber(pictureCropSides[0]);
                    }
                    if (pictureCropSides[2] > 0) {
                        output.write(ReportViewerSupport.stringToBytes("\\piccropr"));
                        output.writeNumber(pictureCropSides[2]);
                    }
                    if (pictureCropSides[1] > 0) {
                        output.write(ReportViewerSupport.stringToBytes("\\piccropt"));
                        output.writeNumber(pictureCropSides[1]);
                    }
                    if (pictureCropSides[3] > 0) {
                        output.write(ReportViewerSupport.stringToBytes("\\piccropb"));
                        output.writeNumber(pictureCropSides[3]);
                    }
                }
                if (emfFormat) {
                    output.write(EMF_BLIP);
                } else {
                    output.write(WMF_BLIP);
                }

                // Inline pictures close their \pict group directly; separate ones end with
                // "}\par\pard" as a third part.
                if (caller) {
                    output.write(bytes);
                    // must close the PICT-Code
                    output.write('}');
                } else {
                    addBodyPart(0, output);
                    addBodyPart(0, bytes);
                    addBodyPart(0, PAR_CLOSE_PARD);
                }
            } else if (!caller) {
                // A frame too small for an image still gets its frame and an empty paragraph in a
                // 4-point font.
                writeElementStart(potentalBounds.x, potentalBounds.y, potentalBounds.width, potentalBounds.height, ape, output);
                output.write(FONT_SIZE);
                output.writeNumber(8);
                output.write(PAR);
                addBodyPart(0, output);
            }

            return potentalBounds.y + potentalBounds.height;
        }

        // Without cropping, bytes are looked up by the image object, encoded at the element size
        // when missing, and stored back.
        byte[] bytes;
        if ((bytes = cacheImages ? (byte[]) imageCache.get(image) : null) == null
                && (bytes = encodeImage(image, emfFormat, potentalBounds.width, potentalBounds.height)) == null) {
            ReportViewerSupport.logWarning("image can not be proceeded"); //$NON-NLS-1$
            return ape.y + ape.height;
        }

        int width = ape.width * 127 / 72;
        int height = ape.height * 127 / 72;

        if (cacheImages) {
            imageCache.put(image, bytes);
        }

        // Same thickness rules as writeImageElement, including the case of width 15.
        int thickness = 0;
        int borderColor = toColorIndex(ape.resolveBorderColor(this));
        boolean shadow;
        if ((shadow = ape.resolveDropShadow(this)) && borderColor == -1) {
            borderColor = 0;
        }
        if (borderColor != -1
                && (ape.resolveTopLineStyle(this) != 0
                        || ape.resolveRightLineStyle(this) != 0
                        || ape.resolveBottomLineStyle(this) != 0
                        || ape.resolveLeftLineStyle(this) != 0
                        || shadow)
                && (thickness = ape.resolveLineWidth(this)) != 15) {
            if (thickness > 150) {
                thickness = 150;
            }
            if (thickness > 75) {
                thickness /= 2;
            } else if (thickness <= 0) {
                thickness = 15;
            }
        }
        // The picture is added as frame, hex data and "}\par".
        output.write(PARD);
        int frameWidth = shadow ? ape.width + 3 * thickness : ape.width + 2 * thickness;
        writePagePosition(output);
        writeDrawRectAt(output, imageOnlyX, imageOnlyY, frameWidth, ape.height, false);

        output.write(PICT_START);
        output.writeNumber(width);
        output.write(PIC_HEIGHT);
        output.writeNumber(height);
        if (inFieldValue) {
            if (pictureCropSides[0] > 0) {
                output.write(ReportViewerSupport.stringToBytes("\\piccropl"));
                output.writeNumber(pictureCropSides[0]);
            }
            if (pictureCropSides[2] > 0) {
                output.write(ReportViewerSupport.stringToBytes("\\piccropr"));
                output.writeNumber(pictureCropSides[2]);
            }
            if (pictureCropSides[1] > 0) {
                output.write(ReportViewerSupport.stringToBytes("\\piccropt"));
                output.writeNumber(pictureCropSides[1]);
            }
            if (pictureCropSides[3] > 0) {
                output.write(ReportViewerSupport.stringToBytes("\\piccropb"));
                output.writeNumber(pictureCropSides[3]);
            }
        }
        if (thickness != 0) {
            int borderColorIndex = colorIndexOf(borderColor);
            output.write(PIC_BOX);
            output.writeNumber(thickness);
            output.write(BRDR_COLOR);
            output.writeNumber(borderColorIndex);
        }
        if (shadow) {
            output.write(BRDR_SHADOW);
        }
        if (emfFormat) {
            output.write(EMF_BLIP);
        } else {
            output.write(WMF_BLIP);
        }
        addBodyPart(0, output);
        addBodyPart(0, bytes);
        addBodyPart(0, PAR_CLOSE);
        return ape.y + ape.height;
    }

    /** Generates an EMF or DIB image encoded as hex. If an error occurs <code>null</code> is returned.
     *
     * @param image the image to write
     * @param emfFormat true for EMF, false for DIB
     * @param widthCorr the width
     * @param heightCorr the height of the image
     * @return the byte[] containing the hex encoded image
     */
    private static byte[] encodeImage(Image image, boolean emfFormat, int widthCorr, int heightCorr) {
        // A null image or any encoding failure gives null; the result is hex-encoded.
        if (image == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImage: img == null");
            return null;
        }

        byte[] data;
        if (emfFormat) {
            try {
                MetafileEncoder wmfEncoder = new EmfEncoder(widthCorr, heightCorr);
                // The metafile is sized in twips, and the image is drawn at that size in pixels
                // (twips / 15).
                wmfEncoder.drawImage(image, 0, 0, 0 + widthCorr / 15, 0 + heightCorr / 15, 0, 0, -1, -1, IMAGE_OBSERVER, false, false);
                data = wmfEncoder.getBytes();
            } catch (Throwable t) {
                ReportViewerSupport.logTrace(t);
                return null;
            }
        } else {
            DibEncoder encoder = new DibEncoder();
            try {
                encoder.write(image, 0, 0);
                // writes picture to bitmap stream
                data = encoder.getBytes();
                encoder.close();
            } catch (Throwable t) {
                ReportViewerSupport.logTrace(t);
                return null;
            }
        }
        return toHexBytes(data);
    }

    /**
     * converts the image to byte[] and writes it into stream encoded as hex, with goal size
     *
     * @param picture the picture as Image or as byte[]
     * @param elem -  the element containing the picture informations
     * @param cachePicture true if the encoded picture should be cached
     * @see #toHexBytes(byte[])
     */
    private void writeImageElementB(Object picture, Element elem, boolean cachePicture) {
        // Like writeImageElement, but the picture also gets goal sizes, so it is shown at the
        // element's size.
        if (picture == null) {
            ReportViewerSupport.logWarning("RendererRTF writeImageEx: picture == null");
            return;
        }
        int bxWidth = elem.width;
        int bxHeight = elem.height;
        int width = bxWidth * 127 / 72;
        int height = bxHeight * 127 / 72;
        int x01 = elem.x + shiftX + marginX + this.originX;
        int y01 = elem.y + shiftY + marginY + originY;

        Object bytesResult;
        byte[] data;
        if ((bytesResult = cachePicture ? imageCache.get(picture) : null) == null) {
            byte[] raw;
            if (picture instanceof Image) {
                if ((raw = imageToEmfBytes((Image) picture, "emf")) == null) {
                    return;
                }
            } else {
                if (!(picture instanceof byte[])) {
                    ReportViewerSupport.logWarning("error image type " + picture.getClass());
                    return;
                }
                raw = (byte[]) picture;
            }
            data = toHexBytes(raw);
            if (cachePicture) {
                imageCache.put(picture, data);
            }
        } else {
            data = (byte[]) bytesResult;
        }

        ByteWriter out = new ByteWriter();
        int thickness = 0;
        int borderColor = toColorIndex(elem.resolveBorderColor(this));
        boolean shadow;
        if ((shadow = elem.resolveDropShadow(this)) && borderColor == -1) {
            borderColor = 0;
        }
        if (borderColor != -1
                && (elem.resolveTopLineStyle(this) != 0
                        || elem.resolveRightLineStyle(this) != 0
                        || elem.resolveBottomLineStyle(this) != 0
                        || elem.resolveLeftLineStyle(this) != 0
                        || shadow)
                && (thickness = elem.resolveLineWidth(this)) != 15) {
            if (thickness > 150) {
                thickness = 150;
            }
            if (thickness > 75) {
                thickness /= 2;
            } else if (thickness <= 0) {
                thickness = 15;
            }
        }
        out.write(PARD);
        int frameWidth = shadow ? elem.width + 3 * thickness : elem.width + 2 * thickness;
        writePagePosition(out);
        writeDrawRectAt(out, x01, y01, frameWidth, elem.height, false);
        writeImageSize(elem, out, width, height);
        if (thickness != 0) {
            int borderColorIndex = colorIndexOf(borderColor);
            out.write(PIC_BOX);
            out.writeNumber(thickness);
            out.write(BRDR_COLOR);
            out.writeNumber(borderColorIndex);
        }
        if (shadow) {
            out.write(BRDR_SHADOW);
        }
        out.write(EMF_BLIP);
        addBodyPart(0, out);
        addBodyPart(0, data);
        addBodyPart(0, PAR_CLOSE);
    }

    /**
     * Writes \picw and \pich in the given units, followed by \picwgoal and \pichgoal with the
     * element size in twips.
     */
    private static void writeImageSize(Element elem, ByteWriter out, int width, int height) {
        out.write(PICT_START);
        out.writeNumber(width);
        out.write(PIC_HEIGHT);
        out.writeNumber(height);
        out.write(ReportViewerSupport.stringToBytes("\\picwgoal"));
        out.writeNumber(elem.width);
        out.write(ReportViewerSupport.stringToBytes("\\pichgoal"));
        out.writeNumber(elem.height);
    }

    /**
     * Root list storage is used even by subreports. A non-empty list stack selects the list at id
     * minus one, and the bullet stack gives the depth.
     */
    private void beginListItem(Element element, ByteWriter out) {
        if (subreportLevel != 0) {
            // use listing element
            ((RendererRtf) rootRenderer()).beginListItem(element, out);
            return;
        }
        ValueStack listStack;
        if ((listStack = element.listStack) != null && !listStack.isEmpty()) {
            currentList = getListStorage(listStack.top() - 1);
            listDepth = element.bulletValueStack.top();
            return;
        }
    }

    /**
     * With an open list, its id and current depth are stored on the element's stacks, replacing
     * the top entry if one exists, so beginListItem can resume the list for this element. Without
     * a list the stacks are cleared.
     */
    private void writeListElement(Element element) {
        if (currentList != null) {
            if (subreportLevel != 0) {
                // use listing element
                ((RendererRtf) rootRenderer()).writeListElement(element);
                return;
            }
            ValueStack listStack = element.getListStack();
            if (listStack.isEmpty()) {
                listStack.push(currentList.listId);
            } else {
                listStack.setTop(currentList.listId);
            }

            ValueStack bulletValueStack = element.getBulletValueStack();
            if (bulletValueStack.isEmpty()) {
                bulletValueStack.push(listDepth);
                return;
            }
            bulletValueStack.setTop(listDepth);
            return;
        }
        clearListItem(element);
    }

    /**
     * Either stack may be null and is then skipped.
     */
    private static void clearListItem(Element element) {
        if (element.listStack != null) {
            element.listStack.clear();
        }
        if (element.bulletValueStack != null) {
            element.bulletValueStack.clear();
        }
    }

    /**
     * Lists always go into the root renderer's storage.
     */
    private void addListStorage(RtfListWriter list) {
        if (subreportLevel != 0) {
            ((RendererRtf) rootRenderer()).addListStorage(list);
            return;
        }
        listStorage.add(list);
    }

    /**
     * The top-level renderer returns the writer stored at position listId.
     */
    private RtfListWriter getListStorage(int listId) {
        RtfListWriter writer = null;
        if (subreportLevel != 0) {
            ((RendererRtf) rootRenderer()).getListStorage(listId);
        } else {
            writer = (RtfListWriter) listStorage.get(listId);
        }
        return writer;
    }

    /**
     * Lists are created by the root renderer. After storing, the id must equal the storage size,
     * so id n sits at position n-1; otherwise a RuntimeException is thrown.
     */
    private RtfListWriter createList(int listId, int left) {
        if (subreportLevel != 0) {
            return ((RendererRtf) rootRenderer()).createList(listId, left);
        }
        RtfListWriter list = new RtfListWriter(listId, left, this);
        addListStorage(list);
        if (list.listId != listStorage.size()) {
            throw new RuntimeException("rtfformat.lsId!=listStorage.size():" + list.listId + "<>" + listStorage.size());
        }
        return list;
    }

    /**
     *
     * @see com.inet.report.DocumentContext#createGraphics()
     */
    final Object createGraphics() {
        // Every graphics context draws through this renderer.
        return new RtfGraphics(this);
    }

    /** Returns the current image or creates a new one.
     *
     * @return the image
     */
    final EmfEncoder getFormatImage() {
        // The canvas is created at the recorded picture size, or 8000 for a zero dimension.
        if (imageCanvas == null) {
            int width = pictureWidth != 0 ? pictureWidth : 8000;
            int height = pictureHeight != 0 ? pictureHeight : 8000;
            imageCanvas = new EmfEncoder(width, height);
        }
        return imageCanvas;
    }

    /** Sets the current image size.
     *
     * @param w the width
     * @param h the height
     */
    private void setSize(int w, int h) {
        // Recorded for getFormatImage.
        pictureWidth = w;
        pictureHeight = h;
    }

    /** Clear the current image.
     *
     */
    final void clearImage() {
        // Also forgets pending graphics, so a later release does not flush a new canvas.
        imageCanvas = null;
        if (pendingGraphics != null) {
            pendingGraphics.clear();
        }
    }

    /**
     * Add a graphics object as pending object.
     * @param graphics the graphics object
     */
    final void addGraphics(RtfGraphics graphics) {
        // The pending list is created on first use.
        if (pendingGraphics == null) {
            pendingGraphics = new ObjectList();
        }
        pendingGraphics.add(graphics);
    }

    /**
     * dispose all pending graphics objects.
     */
    private void disposeBlobs() {
        // Disposes a snapshot of the pending graphics, so changes to the list during disposal do
        // not disturb the loop.
        if (pendingGraphics != null) {
            Object[] objects = pendingGraphics.toArray();
            for (int index = 0; index < objects.length; index++) {
                RtfGraphics g = (RtfGraphics) objects[index];
                if (g != null) {
                    g.dispose();
                }
            }
        }
    }

    /**
     * Remove a graphics object from the pending object list.
     * @param graphics the graphics object
     */
    final void releaseGraphics(RtfGraphics graphics) {
        // Only registered graphics are released; removing the last one writes the canvas as an
        // image.
        int index;
        if (pendingGraphics != null && graphics != null && (index = pendingGraphics.indexOf(graphics)) != -1) {
            graphics.dispose();
            pendingGraphics.remove(index);
            if (pendingGraphics.size() == 0) {
                flushImage(graphics.translateX, graphics.translateY);
            }
        }
    }

    /**
     * Writes the current image with the borders of the current JavaBean.
     * @param x the x offset (not used)
     * @param y the y offset (not used)
     */
    private void flushImage(float x, float y) {
        // Writes the canvas at its own size with the bean's border styles, color and shadow, or
        // none without a bean. The width passed as 0 becomes 15 when a border applies; the canvas
        // is dropped afterwards.
        if (imageCanvas != null) {
            int width = imageCanvas.getWidth();
            int height = imageCanvas.getHeight();
            int borderColor = 0;
            boolean shadow = false;
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            if (javaBean != null) {
                top = javaBean.resolveTopLineStyle(this);
                bottom = javaBean.resolveBottomLineStyle(this);
                left = javaBean.resolveLeftLineStyle(this);
                right = javaBean.resolveRightLineStyle(this);
                borderColor = javaBean.resolveBorderColor(this);
                shadow = javaBean.resolveDropShadow(this);
            }
            writeImageRaw(imageCanvas.getBytes(), width, height, borderColor,
                    shadow, 0, top, bottom, left, right);
            clearImage();
        }
    }

    /**
     *  creates a Graphics2D context for drawing the element.
     *
     *  @param element the Element which should drawed
     *  @param height the height
     *  @return a <code>Graphics2D</code>
     */
    public final Graphics2D getGraphics(Element element, int height) {
        // The element's width and the given height become the canvas size for getFormatImage.
        setSize(element.getWidth(), height);
        return super.getGraphics(element, height);
    }

    /**
     * returns the RGB value of the color blended with the section background,
     * -1 for a fully transparent color
     * @param color the color
     */
    private int toColorIndex(int color) {
        // Fully transparent colors give -1. Partly transparent ones are blended with the current
        // section's background, and opaque ones keep their low 24 bits, so 0xFF123456 gives
        // 0x123456.
        int rc;
        int alpha;
        if ((alpha = ColorUtils.getAlpha(color)) == 0) {
            rc = -1;
        } else if (alpha != 255) {
            rc = ColorUtils.blend(currentSection.resolveBackColor(this), color);
        } else {
            rc = color & 0xFFFFFF;
        }
        return rc;
    }

    /**
     * The comparison ignores case.
     */
    private static boolean isUnicodeFont(String fontName) {
        String name = fontName.toUpperCase();
        for (int i = 0; i < RendererRtf.unicodeFontNames.length; ++i) {
            if (RendererRtf.unicodeFontNames[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key class to organize saved state.
     */
    static final class RendererRtfSavePoint extends ReportContext.RendererSavePoint {
        /**
         * Body stack sizes at the time the state was saved, one per stack.
         */
        int[] stackLengths;
        boolean bold;
        boolean italic;
        int colorIndex;
        boolean underline;
        boolean strike;
        /**
         * Page state pending at save time, restored into savePointState.
         */
        CancelException state;

        RendererRtfSavePoint() {
            stackLengths = new int[3];
        }
    }
}
