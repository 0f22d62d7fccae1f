/*
 * Renders a report as RTF bytes. Each page's draw objects, frames, tables, pictures and text runs
 * collect in three layered lists of buffers, and endPage flattens them into one section buffer per
 * page. The font, color, list, list override and info tables grow in separate buffers while pages
 * are written, because a new font or color can turn up at any point; finishDocument closes them
 * and puts them in front of the first page. Character formatting (bold, italic, underline, strike,
 * color index) is tracked in fields so tags are written only on change. That state and the layer
 * sizes are snapshot at section and subreport starts so removed content can be rolled back, and
 * subreport renderers share their parent's tables and caches and hand their layers back in
 * endSubreport.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.config.Configuration;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.EmfWriter;
import com.inet.report.encode.GraphicsEncoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.WmfWriter;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.ImageBox;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LevelMarker;
import com.inet.report.layout.LineBreakElement;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.DbPropertyKeys;
import com.inet.report.ImageTools;
import com.inet.report.util.PdfBuffer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * RTF renderer.
 */
class FontTable extends ReportContext {
    /**
     * Set by writeTextElement while it handles a FieldElement whose resolved value type is 3.
     * While it is set, writeFrame skips the plain position-only frame of an unrotated element
     * without decoration. writeTextElement clears it on both of its exit paths.
     */
    private boolean pendingFieldRun;

    /**
     * The emf encoder.
     */
    private EmfWriter imageEncoder;

    /**
     * Cache the converted hex images
     */
    private static boolean useImageCache = true;

    /**
     * True only while writeTextElement lets the layouter render an element, so writeImage writes
     * the \piccrop tags from pictureCrop only for pictures drawn inside a text run.
     */
    private boolean inElementRun = false;

    /**
     * Default fonts
     */
    static String[] defaultFontNames = new String[3];

    // the default fonts are read from the configuration for every renderer
    {
        // The array is static but is refilled from the configuration each time a renderer,
        // including a subreport renderer, is constructed. resolveFontName maps a family found at
        // index i of DbPropertyKeys.FONT_FAMILIES to entry i here; the second argument of each get
        // is the value used when the key is not configured.
        Configuration config = FormulaErrorChecker.configuration;
        defaultFontNames[0] = config.get("fontmapping.rtf.serif", "Times New Roman");
        defaultFontNames[1] = config.get("fontmapping.rtf.sansserif", "Arial");
        defaultFontNames[2] = config.get("fontmapping.rtf.monospaced", "Courier New");
    }

    /**
     * Fonts that support unicode
     */
    private static final String[] unicodeFontNames = { "ARIAL UNICODE MS" };

    /**
     * Flag telling if to scale border line widths.
     */
    private static boolean halfPointScale = false;

    /**
     * Passed to every EmfWriter created by this renderer. writeChart turns it on before it encodes
     * a chart and off again after it has taken the bytes, and also in its catch block.
     */
    private boolean compressImages = false;
    /**
     * Set by writeFrame for element types 68 and 42. The next writeImageEx then leaves out its
     * leading \pard so the frame tags just written still apply to the picture, and it clears the
     * flag.
     */
    private boolean imageStartPending = false;

    /**
     * Despite its name, this marks that the current section was already rolled back by
     * removeSection or was suppressed. startSection clears it, and removeSection restores the
     * section's start state only while it is false, so the rollback runs at most once per section.
     */
    private boolean sectionHeaderWritten = false;
    /**
     * Set once writeSectionHeader has written the position and size of the section fill. endPage
     * calls writeSectionHeader itself while this is still false, so an open fill object is always
     * closed before the page is assembled.
     */
    private boolean sectionHeaderEnded = false;

    private static final byte[] rtfHeader = BaseUtils.toBytes("{\\rtf1\\ansi\\pard\\plain\\uc0");
    /**
     * The group is left open: getColorIndex appends one entry for each new color and
     * finishDocument writes the closing brace and a newline.
     */
    private static final byte[] colorTableStart = BaseUtils.toBytes("{\\colortbl");

    /**
     * writeFontTableHeader writes defaultFontIndex right after this tag.
     */
    private static final byte[] defaultFontTag = BaseUtils.toBytes("\\deff");
    private static final byte[] fontTableStart = BaseUtils.toBytes("{\\fonttbl");
    /**
     * A font entry is this prefix, the font number, optional family, charset and pitch tags, a
     * space, the name and fontEntryEnd. fontNameList keeps the names in the same order.
     */
    private static final byte[] fontEntryStart = BaseUtils.toBytes("{\\f");
    private static final byte[] fontEntryEnd = BaseUtils.toBytes(";}");

    private static final byte[] redTag = BaseUtils.toBytes("\\red");
    private static final byte[] greenTag = BaseUtils.toBytes("\\green");
    private static final byte[] blueTag = BaseUtils.toBytes("\\blue");

    private static final byte[] marginLeftTag = BaseUtils.toBytes("\\margl");
    private static final byte[] marginTopTag = BaseUtils.toBytes("\\margt");
    private static final byte[] marginRightTag = BaseUtils.toBytes("\\margr");
    private static final byte[] marginBottomTag = BaseUtils.toBytes("\\margb");

    private static final byte[] viewKindTag = BaseUtils.toBytes("\\viewkind1");

    /** page break before a section. */
    private static final byte[] pageBreakAfterPar = BaseUtils.toBytes("\\page\\pard\\par");
    /**
     * startPage writes this order (\pard before \page) while a list is open, that is while
     * listLevel is above 0, and pageBreakAfterPar otherwise.
     */
    private static final byte[] parBreakAfterPage = BaseUtils.toBytes("\\pard\\page\\par");

    /**
     * Followed by the character as a signed 16-bit decimal, so characters above 0x7FFF are written
     * as negative numbers.
     */
    private static final byte[] unicodeTag = BaseUtils.toBytes("\\u");

    // table
    private static final byte[] rowStartTag = BaseUtils.toBytes("\\trowd");
    private static final byte[] rowIndexTag = BaseUtils.toBytes("\\irow");
    private static final byte[] rowGapTag = BaseUtils.toBytes("\\trgaph");
    private static final byte[] rowPageRelTag = BaseUtils.toBytes("\\tphpg");
    private static final byte[] rowPosXTag = BaseUtils.toBytes("\\tposx");
    private static final byte[] rowVertPageTag = BaseUtils.toBytes("\\tpvpg");
    private static final byte[] rowPosYTag = BaseUtils.toBytes("\\tposy");
    private static final byte[] rowLeftTag = BaseUtils.toBytes("\\trleft");
    /**
     * writeCrossTabRow writes the row height negated after this tag; a negative value gives the
     * row an exact height instead of a minimum.
     */
    private static final byte[] rowHeightTag = BaseUtils.toBytes("\\trrh");

    // cells
    private static final byte[] cellMergeFirstTag = BaseUtils.toBytes("\\clvmgf"); // first cell of merged group
    private static final byte[] cellMergeNextTag = BaseUtils.toBytes("\\clvmrg"); // not first cell of merged group
    private static final byte[] cellVAlignCenterTag = BaseUtils.toBytes("\\clvertalc");
    private static final byte[] cellBorderBottomTag = BaseUtils.toBytes("\\clbrdrb");
    private static final byte[] cellBorderTopTag = BaseUtils.toBytes("\\clbrdrt");
    private static final byte[] cellBorderLeftTag = BaseUtils.toBytes("\\clbrdrl");
    private static final byte[] cellBorderRightTag = BaseUtils.toBytes("\\clbrdrr");
    private static final byte[] cellBackTag = BaseUtils.toBytes("\\clcbpat");
    private static final byte[] cellXTag = BaseUtils.toBytes("\\cellx");
    private static final byte[] cellEndTag = BaseUtils.toBytes("\\cell");

    private static final byte[] rowEndTag = BaseUtils.toBytes("\\row");
    private static final byte[] inTableTag = BaseUtils.toBytes("\\intbl");

    private static final byte[] rightIndentTag = BaseUtils.toBytes("\\rin");
    private static final byte[] leftIndentTag = BaseUtils.toBytes("\\lin");

    private static final byte[] lineSpacingTag = BaseUtils.toBytes("\\sl");
    /**
     * writeLineSpacing follows \sl with \slmult1 when the spacing is relative to the font and with
     * \slmult0 when the font's spacing type asks for an exact value.
     */
    private static final byte[] lineSpacingMultTag = BaseUtils.toBytes("\\slmult1");
    private static final byte[] lineSpacingExactTag = BaseUtils.toBytes("\\slmult0");

    private static final byte[] docCommentStart = BaseUtils.toBytes("{\\doccomm ");
    private static final byte[] creatorPrefix = BaseUtils.toBytes("Creator: ");
    /**
     * Appended by writeTrailingPages as the last bytes of the document. It holds one more closing
     * brace than opening ones, and that brace ends the group opened by rtfHeader.
     */
    private static final byte[] emptyParEnd = BaseUtils.toBytes("{\\pard\\fcs0 \\par}}");

    /**
     * Indexed by fontPitchIndex; only the predefined fonts written by writeFontTableHeader get a
     * pitch tag.
     */
    private static byte[][] pitchTags = { BaseUtils.toBytes("\\fpqr0"), BaseUtils.toBytes("\\fpqr1"), BaseUtils.toBytes("\\fpqr2") };

    /**
     * Font families
     */
    private static byte[][] familyTags = { BaseUtils.toBytes("ftech"), // technical, symbol, mathematical
                                           BaseUtils.toBytes("froman"), // proportional, serifs
                                           BaseUtils.toBytes("fswiss"), // proportional, sans serif
                                           BaseUtils.toBytes("fmodern"), // fixed pitch
                                           BaseUtils.toBytes("fscript"), // cursive
                                           BaseUtils.toBytes("fdecor"), // ornated, old English
                                           BaseUtils.toBytes("fbidi"), // right to left characters
                                           BaseUtils.toBytes("fnil") // unknown default
    };
    /**
     * Number of leading fontNamesTable entries written into the font table up front. They get font
     * numbers 0 to 4 and the same positions in fontNameList, so getFontIndex finds them without
     * adding entries.
     */
    private static int defaultFontCount = 5;
    /**
     * Fonts supported in the output file.
     */
    static final String[] fontNamesTable = { "Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho", "MS Sans Serif", "Pica", "Palatino", "Zapf", "Cursive", "Miriam", "Tahoma", "Century", "" };
    /**
     * Font family index for each font
     */
    private static final int[] fontFamilyIndex = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1 };
    /**
     * Font pitch index for each font
     */
    private static int[] fontPitchIndex = { 2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2 };

    /**
     * Indexed by encodingIndex and appended to the family name. Under Cp1250 a family F is
     * registered as "F CE", under Cp1252 and Cp932 it stays F. The same index selects charsetTags
     * and codePageNames.
     */
    private static final String[] codePageSuffixes = { "", // 1252 standard
                                                       " CE", // east europe
                                                       " Cyr", // Russian
                                                       " Greek", // Greek
                                                       " Tur", // Turkish
                                                       " Hebrew", // Hebrew
                                                       " Arabic", // Arabic
                                                       " Baltic", // Baltic
                                                       "" // Japan
    };

    /**
     * Indexed by encodingIndex in getFontIndex, and through fontFamilyCharsets for the predefined
     * fonts.
     */
    private static final byte[][] charsetTags = { BaseUtils.toBytes("\\fcharset0"), // ansi
                                                  BaseUtils.toBytes("\\fcharset238"), // east europe
                                                  BaseUtils.toBytes("\\fcharset204"), // russian
                                                  BaseUtils.toBytes("\\fcharset161"), // greek
                                                  BaseUtils.toBytes("\\fcharset162"), // turkish
                                                  BaseUtils.toBytes("\\fcharset177"), // hebrew
                                                  BaseUtils.toBytes("\\fcharset178"), // arabic
                                                  BaseUtils.toBytes("\\fcharset186"), // baltic
                                                  BaseUtils.toBytes("\\fcharset128") // shiftjis (japan)
    };

    /**
     * index refers to the array charsetTags
     */
    private static final String[] codePageNames = { "Cp1252", // latin 1
                                                    "Cp1250", // east europe
                                                    "Cp1251", // russian
                                                    "Cp1253", // greek
                                                    "Cp1254", // turkish
                                                    "Cp1255", // hebrew
                                                    "Cp1256", // arabic
                                                    "Cp1257", // baltic
                                                    "Cp932" // SHIFT_JIS
    };

    /**
     * Indexed by encodingIndex. It gives the fontNamesTable position used as fallback family when
     * resolving an element's font throws; for example index 6 selects position 10 and index 8
     * selects position 4.
     */
    private static int[] codePageCharsets = { 0, 0, 0, 0, 0, 11, 10, 0, 4 };
    /**
     * Indexed by a font's position in fontNamesTable; selects the charsetTags entry written for
     * the predefined fonts. Position 4 gets entry 8 (\fcharset128), all positions below 4 get
     * entry 0 (\fcharset0).
     */
    private static int[] fontFamilyCharsets = { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0 };

    /**
     * First entry of bodyBuffers and shared with subreport renderers. finishDocument appends the
     * font, color, list and info tables, margins and view kind to it; writeTrailingPages then puts
     * it in front of page 1 and drops it.
     */
    private PdfBuffer bodyBuffer; // document start, holds the header, font and color table

    /**
     * Written after \deff; it stays 0, the number of the first predefined font.
     */
    private int defaultFontIndex = 0;
    private PdfBuffer colorTableBuffer = null; // color table might be edited when a new color is used
    private PdfBuffer fontBuffer = null; // font table might be edited when a new font is used
    /**
     * Runs parallel to the entries in fontBuffer: a name's position is its RTF font number, which
     * getFontIndex returns and render writes after \f.
     */
    private ObjectList fontNameList = null; // names of fonts

    /**
     * Exists only while writeInfo runs.
     */
    private transient PdfBuffer infoBuffer = null; // document info

    /**
     * Set to null by finishDocument when assembling the document fails.
     */
    private ObjectList bodyBuffers = null;
    /**
     * Holds the colors as Integer in table order, so a color's position is the index written after
     * \cf, \cbpat, \clcbpat and \brdrcf.
     */
    private ObjectList colorList = null;
    /**
     * Cache of the converted images.
     */
    private HashMap imageCache = null;
    /**
     * Used by writeImage's picture path: keyed by the hash code of the image to export and holding
     * its hex-encoded bytes. Two images with the same hash code share one entry.
     */
    private IntObjectMap imageHashCache = new IntObjectMap();

    private boolean savedNestedFlag = false; // True if the subreport content was added

    /**
     * Layer sizes taken in startSection; removeSection truncates the layers back to them.
     */
    private int[] pageBufferSizes = new int[] { 0, 0, 0 }; // store page buffer sizes for section reuse
    /**
     * Three content layers, each an ObjectList of PdfBuffer or byte[] entries. endPage writes
     * layer 2 first, then 1, then 0: section fills go to layer 2, crosstab lines and lines or
     * boxes drawn for tables to layer 1, all other content to layer 0.
     */
    private ObjectList[] pageBuffers; // hold buffers with the pages
    /**
     * Passed to subreport renderers as their pageBuffers in createSubRenderer, so a subreport's
     * content collects here until endSubreport moves it into layer 0. endPage empties these lists
     * too.
     */
    private ObjectList[] pageBuffersSaved;

    private boolean boldOn, italicOn, underlineOn, strikeOn; // Is the option on?
    /**
     * Last color index written with \cf, or -1 when unknown; -1 makes the next run write its color
     * tag. It is reset after hyperlink fields, page totals and crosstab tables, because the color
     * written before may no longer be in effect there.
     */
    private int currentColorIndex;

    private boolean savedBoldOn, savedItalicOn, savedUnderlineOn, savedStrikeOn;
    private int savedColorIndex;
    /**
     * Number of page totals when the last page ended; finishDocument truncates the list back to it
     * when a page was started but never finished.
     */
    private int pageCountSaved;

    /**
     * pendingSavePoint is the first page total registered on the current page; endPage stores its
     * position as page index and section offset. savedPendingSavePoint is the value at section
     * start, restored by removeSection.
     */
    private transient PageTotal pendingSavePoint = null, savedPendingSavePoint = null;

    /**
     * False from startPage until endPage completes the page.
     */
    private boolean pageStarted = false;

    /**
     * Pages finished by this renderer; startPage writes a page break before every page except the
     * first.
     */
    private int pageCount = 0;
    /**
     * Scaled widths of the top, right, bottom and left borders last written by writeFrame or
     * writeAlignment; writeFrame grows its frame by the top and bottom entries.
     */
    private int[] cellBorderWidths = new int[4];

    private int encodingIndex = -1;
    private static String fileEncoding;

    // anchor modes for draw objects and frames: 0 = page, 1 = margin
    private int pageAnchorX = 0;
    private int pageAnchorY = 0;
    private static final byte[] pageAnchorXTag = BaseUtils.toBytes("\\dobxpage");
    private static final byte[] pageAnchorXMarginTag = BaseUtils.toBytes("\\dobxmargin");
    private static final byte[] pageAnchorYTag = BaseUtils.toBytes("\\dobypage");
    private static final byte[] pageAnchorYMarginTag = BaseUtils.toBytes("\\dobymargin");
    private static final byte[] pageHorizTag = BaseUtils.toBytes("\\phpg");
    private static final byte[] pageHorizMarginTag = BaseUtils.toBytes("\\phmrg");
    private static final byte[] pageVertTag = BaseUtils.toBytes("\\pvpg");
    private static final byte[] pageVertMarginTag = BaseUtils.toBytes("\\pvmrg");

    private static final byte[] paperWidthTag = BaseUtils.toBytes("\\paperw");
    private static final byte[] paperHeightTag = BaseUtils.toBytes("\\paperh");
    private static final byte[] landscapeTag = BaseUtils.toBytes("\\lndscpsxn");

    private static final byte[] cellBackColorTag = BaseUtils.toBytes("\\cbpat");

    private static final byte[]
    // cell border styles
    borderTopTag = BaseUtils.toBytes("\\brdrt"),
            borderRightTag = BaseUtils.toBytes("\\brdrr"),
            borderBottomTag = BaseUtils.toBytes("\\brdrb"),
            borderLeftTag = BaseUtils.toBytes("\\brdrl");
    /**
     * Order is top, right, bottom, left, which matches the loop index i in writeFrame and
     * writeAlignment.
     */
    private static final byte[][] borderTags = { borderTopTag, borderRightTag, borderBottomTag, borderLeftTag };
    private static final byte[]
    // cell border types
    borderDashTag = BaseUtils.toBytes("\\brdrdash"),
            borderDotTag = BaseUtils.toBytes("\\brdrdot"),
            borderShadowTag = BaseUtils.toBytes("\\brdrsh"),
            borderSingleTag = BaseUtils.toBytes("\\brdrs"),
            borderDoubleTag = BaseUtils.toBytes("\\brdrdb"),
            borderWidthTag = BaseUtils.toBytes("\\brdrw"),
            borderThickTag = BaseUtils.toBytes("\\brdth"),
            borderColorTag = BaseUtils.toBytes("\\brdrcf"),
            borderNoneTag = BaseUtils.toBytes("\\brdrnone");

    private static final byte[] alignLeftTag = BaseUtils.toBytes("\\ql"),
            alignCenterTag = BaseUtils.toBytes("\\qc"),
            alignRightTag = BaseUtils.toBytes("\\qr"),
            alignJustifyTag = BaseUtils.toBytes("\\qj");

    private static final byte[] infoStart = BaseUtils.toBytes("{\\info"),
            titleStart = BaseUtils.toBytes("{\\title "),
            subjectStart = BaseUtils.toBytes("{\\subject "),
            authorStart = BaseUtils.toBytes("{\\author "),
            keywordsStart = BaseUtils.toBytes("{\\keywords "),
            commentStart = BaseUtils.toBytes("{\\comment "),
            createTimeStart = BaseUtils.toBytes("{\\creatime "),
            revTimeStart = BaseUtils.toBytes("{\\revtim "),
            yearTag = BaseUtils.toBytes("\\yr"),
            monthTag = BaseUtils.toBytes("\\mo"),
            dayTag = BaseUtils.toBytes("\\dy"),
            hourTag = BaseUtils.toBytes("\\hr"),
            minuteTag = BaseUtils.toBytes("\\min"),
            secondTag = BaseUtils.toBytes("\\sec");

    /**
     * This is the tag for the beginning of a
     * hyperlink
     */
    private static final byte[] hyperlinkFieldStart = BaseUtils.toBytes("{\\field{\\*\\fldinst {");

    /**
     * This is the RTF code preceding the URL target of
     * a hyperlink RTF field
     */
    private static final byte[] hyperlinkPrefix = BaseUtils.toBytes(" HYPERLINK \"");

    /**
     * This is the RTF code for the text of
     * a hyperlink RTF field
     */
    private static final byte[] hyperlinkMiddle = BaseUtils.toBytes("\"}}\n{\\fldrslt {");

    /**
     * This is the RTF code for the end of
     * a hyperlink RTF field
     */
    private static final byte[] hyperlinkEnd = BaseUtils.toBytes(" \\par}}}\n");

    /**
     * This is the RTF ending of a hyperlink RTF field
     * without a closing paragraph
     */
    private static final byte[] hyperlinkClose = BaseUtils.toBytes("}}}\n");

    /**
     * Text direction tags for frames and cells
     */
    private static final byte[] textDirBtLr = BaseUtils.toBytes("\\frmtxbtlr"),
            textDirTbRl = BaseUtils.toBytes("\\frmtxtbrl"),
            cellTextLrTb = BaseUtils.toBytes("\\cltxlrtb"),
            cellTextBtLr = BaseUtils.toBytes("\\cltxbtlr"),
            cellTextTbRl = BaseUtils.toBytes("\\cltxtbrl");

    /**
     * Remember the previous cell's border settings.
     */
    private int[] previousBorders = new int[] { 0, 0, 0, 0 };

    /**
     * Table dimensions:
     */
    private int columnCount, rowCount;
    /**
     * Padding computed by writeCrossTabTable; writeFrame subtracts it, plus half a border width,
     * from the width of image frames.
     */
    private int bottomRowHeight = 0;

    /**
     * Created by startPage for each top-level page, filled from the layers and handed to
     * addSection by endPage.
     */
    private PdfBuffer sectionBuffer;
    /**
     * Shared with the main renderer. getListTableBuffer opens it lazily and finishDocument closes
     * it; while it is null no stylesheet is written.
     */
    private PdfBuffer listTableBuffer;

    /**
     * The current list id counter.
     */
    private int listIdCounter;

    /**
     * Written just before the list table, and only when a list table exists.
     */
    private static byte[] stylesheetBytes = BaseUtils.toBytes("{\\stylesheet{\\s6\\snext6 Frame contents;}}");

    /**
     * Set by endPage to the section buffer's size after all layers are written; it becomes the
     * offset stored for the pending page total.
     */
    private int sectionStartOffset = -1;

    /**
     * A single snapshot reused by saveState and restoreState around subreports; each saveState
     * overwrites it.
     */
    RendererRtfSavePoint savePoint;

    /**
     * Flag from the last line break, true if it was an empty line.
     */
    private boolean fieldSpacingBefore = false;

    /**
     * True if the raw text of the last line break has to be written as it is.
     */
    private boolean rawTextMode = false;
    /**
     * The raw text of the last line break.
     */
    private String rawText = "";
    /**
     * Set when a list level beyond 9 starts; text chunks and bullets are then dropped until the
     * matching end marker clears it.
     */
    private boolean skipNextLine = false;

    /**
     * Absolute position of the element drawn through the graphics (bean, chart, or a FieldElement
     * with value type 3), offset by section and border but not by margin; writeImageEx adds the
     * margin. Reset to 0 after each element.
     */
    int elementX;
    int elementY;
    int elementWidth;
    int elementHeight;
    /**
     * Set only while a JavaBean paints, so flushImage can read its border settings.
     */
    JavaBean currentBean;
    /**
     * x, y, width and height in twips of the element being rendered; render limits images embedded
     * in text to this area.
     */
    private int[] pictureBounds = new int[4];
    /**
     * Left, top, right and bottom crop values written as \piccrop tags while inElementRun is set;
     * render zeroes them before each embedded image.
     */
    private int[] pictureCrop = new int[4];
    /**
     * True when the next text chunk must write its frame again: after a \pard that followed the
     * end of a list, or when a new list starts.
     */
    private boolean pendingText2 = false;
    /**
     * Height returned by the last text layout; used when a text chunk rewrites the frame of the
     * current element.
     */
    private int lastElementHeight = 0;
    /**
     * Every list of the document in creation order, where position equals id minus 1.
     * finishDocument writes them into the list tables and then sets this to null.
     */
    private ObjectList listStorage;
    /**
     * True after a bullet was written, so the next text chunk writes the list item start.
     */
    private boolean pendingParagraph = false;
    /**
     * Set when a list closes; the next line break then writes \pard and asks for the frame to be
     * rewritten.
     */
    private boolean afterParagraphEnd = false;
    /**
     * Graphics objects registered for the current element; the image is written when the last of
     * them is released.
     */
    private ObjectList bitmapList;
    /**
     * Set by writeFrame when it wrote a border tag; writeImage then starts with \pard so that
     * border does not continue onto the picture.
     */
    private boolean borderWritten;

    /**
     * Opens a HYPERLINK field and leaves its result group open for the caller's text. In the
     * target a quote is written as two backslashes and the quote, and a backslash as four
     * backslashes, because writeEscapedByte escapes it once more. Callers close the field with
     * hyperlinkClose or writeNestedFieldEnd and set currentColorIndex to -1.
     */
    private static void writeNestedField(PdfBuffer out, String text) {
        out.write(hyperlinkFieldStart);
        out.write(hyperlinkPrefix);
        byte[] bytes = BaseUtils.toBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '"' || bytes[i] == '\\') {
                out.write(BaseUtils.toBytes("\\\\"));
            }
            writeEscapedByte(out, bytes[i]);
        }
        out.write(hyperlinkMiddle);
    }

    /**
     * Closes the field with an empty paragraph in its result and ends the three groups that
     * writeNestedField left open.
     */
    private static void writeNestedFieldEnd(PdfBuffer out) {
        out.write(hyperlinkEnd);
    }

    /**
     * All subreports share the same buffers.
     */
    @Override
    public ReportContext2 createSubRenderer() {
        // The child shares the color list, font list and their table buffers, the body buffers,
        // the image cache and the font index map, so color and font numbers stay valid across the
        // whole document. Its layers are this renderer's pageBuffersSaved lists; its own saved
        // array holds three nulls, which endPage skips.
        FontTable o = new FontTable(this);
        o.colorList = colorList;
        o.bodyBuffer = bodyBuffer;
        o.pageBuffersSaved = new ObjectList[3];
        o.bodyBuffers = bodyBuffers;
        o.fontNameList = fontNameList;
        o.colorTableBuffer = colorTableBuffer;
        o.fontBuffer = fontBuffer;
        o.imageCache = imageCache;
        o.pageBuffers = pageBuffersSaved;
        o.imageKeys = imageKeys;
        return o;
    }

    /**
     * Subreport case
     */
    private FontTable(final ReportContext2 parent) {
        // Leaves all buffers null; createSubRenderer assigns the shared ones right after.
        super(parent);
    }

    /**
     * Creates a new RTF renderer.
     * 
     * @param engine the report engine
     */
    public FontTable(Engine engine) {
        // init must run first; after it the body, color table and font table buffers are opened,
        // and the table groups stay open until finishDocument closes them.
        init(engine);
        bodyBuffers = new ObjectList();
        colorList = new ObjectList();
        fontNameList = new ObjectList();
        colorTableBuffer = new PdfBuffer();
        fontBuffer = new PdfBuffer();
        imageCache = new HashMap<>();
        bodyBuffer = new PdfBuffer();
        // bodyBuffer begins with the document header and is the first entry of bodyBuffers.
        bodyBuffer.write(rtfHeader);
        bodyBuffers.addElement(bodyBuffer);

        colorTableBuffer.write(colorTableStart);

        // Writes the five predefined fonts, so their numbers 0 to 4 are fixed before any element
        // asks for a font.
        writeFontTableHeader();

        boldOn = false;
        italicOn = false;
        underlineOn = false;
        strikeOn = false;
        // -1 means no color tag has been written yet, so the first run writes one.
        currentColorIndex = -1;

        pageBuffers = new ObjectList[3];
        pageBuffersSaved = new ObjectList[3];
        for (int i = 0; i < 3; i++) {
            pageBuffers[i] = new ObjectList();
            pageBuffersSaved[i] = new ObjectList();
        }

        // Sets encodingIndex, which decides the font name suffix, the charset tag and how
        // characters 0x80 to 0xFF are written.
        initEncoding();
        imageKeys = new HashMap<>();
        listStorage = new ObjectList();
    }

    /**
     * Draw objects are placed relative to the page (mode 0) or the margin (mode 1); any other
     * value writes no anchor tag.
     */
    private void writeAnchors(PdfBuffer out) {
        if (pageAnchorX == 0) {
            out.write(pageAnchorXTag);
        } else if (pageAnchorX == 1) {
            out.write(pageAnchorXMarginTag);
        }
        if (pageAnchorY == 0) {
            out.write(pageAnchorYTag);
        } else if (pageAnchorY == 1) {
            out.write(pageAnchorYMarginTag);
        }
    }

    /**
     * Only rotations of 90 and 270 degrees get a frame text direction tag; every other value keeps
     * the default direction.
     */
    private static void writeTextDirection(PdfBuffer out, int rotation) {
        switch (rotation) {
            case 90:
                out.write(textDirBtLr);
                break;
            case 270:
                out.write(textDirTbRl);
                break;
            default:
                break;
        }
    }

    /**
     * Frame counterpart of writeAnchors: \phpg and \pvpg for mode 0, the margin tags for mode 1,
     * nothing otherwise.
     */
    private void writeFrameAnchors(PdfBuffer out) {
        if (pageAnchorX == 0) {
            out.write(pageHorizTag);
        } else if (pageAnchorX == 1) {
            out.write(pageHorizMarginTag);
        }
        if (pageAnchorY == 0) {
            out.write(pageVertTag);
        } else if (pageAnchorY == 1) {
            out.write(pageVertMarginTag);
        }
    }

    /**
     * Writes \deff0, opens the font table and adds one entry per predefined font. Entry 0 traces
     * to "{\f0\froman\fcharset0\fpqr2 " plus the first table name and ";}": family index 1,
     * charset index 0, pitch index 2. Byte 92 supplies the backslash that familyTags lack, and
     * byte 32 separates the tags from the name. The names also go into fontNameList so lookups
     * return the same numbers. The table group stays open for getFontIndex.
     */
    private void writeFontTableHeader() {
        fontBuffer.write(defaultFontTag);
        fontBuffer.writeNumber(defaultFontIndex);
        // Write font list
        fontBuffer.write(fontTableStart);
        for (int i = 0; i < defaultFontCount; i++) {
            fontBuffer.write(fontEntryStart);
            fontBuffer.writeNumber(i);
            fontBuffer.write(92);
            fontBuffer.write(familyTags[fontFamilyIndex[i]]);
            fontBuffer.write(charsetTags[fontFamilyCharsets[i]]);
            fontBuffer.write(pitchTags[fontPitchIndex[i]]);
            fontBuffer.write(32);
            fontBuffer.write(BaseUtils.toBytes(fontNamesTable[i]));
            fontBuffer.write(fontEntryEnd);
            fontNameList.addElement(fontNamesTable[i]);
        }
    }

    @Override
    protected void finishDocument() {
        // Subreport renderers return at once; only the main renderer owns the shared tables and
        // the page output.
        if (subreportLevel != 0) {
            return;
        }
        try {
            // Page totals are final only now. For each total, its page's stored bytes are loaded
            // into pageOut, and the entries in layer 0 are appended to them before the page is
            // stored again.
            if (getPageTotals() != null) {
                preparePageTotals(true);

                int lastPage = -1;
                // Number of pages produced since the start page, passed to each total's update.
                int heightOffset = pageNumber - startPageNumber;
                PdfBuffer pageOut = new PdfBuffer();

                for (int i = 0; i < getPageTotals().size(); i++) {
                    PageTotal pageTotal = (PageTotal) getPageTotals().elementAt(i);
                    if (pageTotal.element != null) {
                        // When a total belongs to another page than the previous one, the page
                        // collected so far is written out, pageOut is reloaded with the new page's
                        // bytes and layer 0 is emptied; totals on the same page share one reload.
                        if (lastPage != pageTotal.page - 1) {
                            if (lastPage != -1) {
                                // write the collected page at the right position
                                for (int j = 0; j < pageBuffers[0].size(); j++) {
                                    ((PdfBuffer) pageBuffers[0].elementAt(j)).writeTo(pageOut);
                                }
                                if (pageOut.size() > 0) {
                                    writePage(lastPage + 1, pageOut);
                                }
                            }
                            lastPage = pageTotal.page - 1;
                            pageOut.setSize(0);
                            pageOut.write(getPageBytes(pageTotal.page));
                            pageBuffers[0].setSize(0);
                        }
                        // Makes the next text run write its color tag again.
                        resetFormatState();
                        pageTotal.update(heightOffset);
                    }
                }
                // The last collected page is stored with setPageBytes rather than writePage.
                if (lastPage != -1) {
                    for (int j = 0; j < pageBuffers[0].size(); j++) {
                        ((PdfBuffer) pageBuffers[0].elementAt(j)).writeTo(pageOut);
                    }
                    setPageBytes(lastPage + 1, pageOut.toByteArray());
                }
            }

            // Lists are written in id order into the list table and the list override table, and
            // listStorage is released.
            if (listTableBuffer != null) {
                for (int i = 0; i < listStorage.size(); i++) {
                    RtfList listEntry = getList(i);
                    listEntry.writeListTable(listTableBuffer);
                    listEntry.writeListOverride(getListOverrideBuffer());
                }
                listStorage = null;
            }
            // Order here fixes the header layout: font table, color table, optional stylesheet and
            // list table, list override table, info group, then margins and view kind, all before
            // writeTrailingPages attaches page 1. Byte 125 closes each table group.
            fontBuffer.write(125);
            fontBuffer.writeTo(bodyBuffer);
            // The font and color buffers are dropped after being copied, so no font or color can
            // be added after this point.
            fontBuffer = null;

            colorTableBuffer.write(125);
            colorTableBuffer.write(10);
            colorTableBuffer.writeTo(bodyBuffer);
            colorTableBuffer = null;
            if (listTableBuffer != null) {
                if (stylesheetBytes != null) {
                    bodyBuffer.write(stylesheetBytes);
                }
                listTableBuffer.write(125);
                listTableBuffer.write(10);
                listTableBuffer.writeTo(bodyBuffer);
                listTableBuffer = null;
            }
            if (listOverrideBuffer != null) {
                listOverrideBuffer.write(125);
                listOverrideBuffer.write(10);
                listOverrideBuffer.writeTo(bodyBuffer);
                listOverrideBuffer = null;
            }
            writeInfo();

            // Set margins
            bodyBuffer.write(marginLeftTag);
            bodyBuffer.writeNumber(pageProperties.getMarginLeft());
            bodyBuffer.write(marginTopTag);
            bodyBuffer.writeNumber(pageProperties.getMarginTop());
            bodyBuffer.write(marginRightTag);
            bodyBuffer.writeNumber(pageProperties.getMarginRight());
            bodyBuffer.write(marginBottomTag);
            bodyBuffer.writeNumber(pageProperties.getMarginBottom());

            bodyBuffer.write(viewKindTag);

            // When the last page was started but not ended, totals registered on it are dropped by
            // truncating to the count stored at the last endPage.
            if (!pageStarted && getPageTotals() != null) {
                getPageTotals().setSize(pageCountSaved);
            }
            writeTrailingPages();
            return;
        } catch (Throwable err) {
            // Only the first failure is kept in error, and bodyBuffers is cleared.
            if (error == null) {
                error = err;
            }
            bodyBuffers = null;
            return;
        }
    }

    /**
     * Gets index of color or produces a new one (creates a new color if necessary)
     * 
     * @param value the RGB color or -1 for transparent
     * @param forceTransparent if the transparent color has to return the 0 index color
     * @return index
     */
    private int getColorIndex(int value, boolean forceTransparent) {
        // -1 returns -1 (no color), or black (0) when forced.
        if (value == -1) {
            if (!forceTransparent) {
                return -1;
            }
            value = 0;
        }
        // Linear search in colorList. A new color is appended both to the list and to the open
        // color table, so list positions stay equal to RTF color indices.
        Integer iv = new Integer(value);
        int index = colorList.indexOf(iv);
        if (index == -1) {
            // The int is split with red in the low byte and blue in bits 16 to 23: for 0x0080FF
            // the entry is \red255\green128\blue0 followed by byte 59, the entry separator.
            int blue = (value & 0xff0000) >> 16;
            int green = (value & 0xff00) >> 8;
            int red = value & 0xff;

            colorTableBuffer.write(redTag);
            colorTableBuffer.writeNumber(red);
            colorTableBuffer.write(greenTag);
            colorTableBuffer.writeNumber(green);
            colorTableBuffer.write(blueTag);
            colorTableBuffer.writeNumber(blue);
            colorTableBuffer.write(59);

            // save it
            index = colorList.size();
            colorList.addElement(iv);
        }
        return index;
    }

    /**
     * Transparent turns into black here; callers that must keep -1 use the two-argument form with
     * false.
     */
    private int getColorIndex(int color) {
        return getColorIndex(color, true);
    }

    /**
     * Get the index of the font used, creating if necessary.
     *
     * @param base
     *            base element to get font data from
     *
     * @return font index
     */
    private int getFontIndex(AbstractFontElement base) {
        // The family comes from the element; when resolving throws, the fallback is the
        // fontNamesTable entry chosen by codePageCharsets for the current encoding. The encoding
        // suffix is appended, so a family F under Cp1251 becomes "F Cyr" with charset index 2.
        int charset = encodingIndex;
        String family;
        try {
            family = base.resolveFontName(this);
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            family = fontNamesTable[codePageCharsets[charset]];
        }
        String name;
        // An encodingIndex outside the suffix table falls back to charset 0 with no suffix.
        if ((charset >= 0) && (charset < codePageSuffixes.length)) {
            name = family + codePageSuffixes[charset];
        } else {
            charset = 0;
            name = family;
        }
        return getFontIndex(name, charset);
    }

    /**
     * Generic family names are first mapped to configured fonts. An unknown name gets the next
     * number and an entry in the open font table, with a charset tag only for charset above 0 and
     * no family or pitch tag; a name already listed returns its existing number.
     */
    int getFontIndex(String family, int charset) {
        String name = resolveFontName(family);
        int fontIndex = fontNameList.indexOf(name);
        if (fontIndex == -1) {
            // font index now equals to font count
            fontIndex = fontNameList.size();
            fontNameList.addElement(name);
            fontBuffer.write(fontEntryStart);
            fontBuffer.writeNumber(fontIndex);
            if (charset > 0) {
                fontBuffer.write(charsetTags[charset]);
            }
            fontBuffer.write(32);
            fontBuffer.write(BaseUtils.toBytes(name));
            fontBuffer.write(fontEntryEnd);
        }
        return fontIndex;
    }

    /**
     * Compares the upper-cased family with DbPropertyKeys.FONT_FAMILIES. A match at index i
     * returns defaultFontNames[i]; anything else comes back unchanged, in its original case.
     */
    private static String resolveFontName(String family) {
        String familyUpper = family.toUpperCase();
        for (int i = 0; i < DbPropertyKeys.FONT_FAMILIES.length; i++) {
            if (DbPropertyKeys.FONT_FAMILIES[i].equals(familyUpper)) {
                family = defaultFontNames[i];
                break;
            }
        }
        return family;
    }

    private static final byte[] posXTag = BaseUtils.toBytes("\\posx");
    private static final byte[] posYTag = BaseUtils.toBytes("\\posy");
    private static final byte[] drawObjectStart = BaseUtils.toBytes("{\\*\\do");
    private static final byte[] drawPosXTag = BaseUtils.toBytes("\\dpx");
    private static final byte[] drawPosYTag = BaseUtils.toBytes("\\dpy");
    private static final byte[] drawSizeXTag = BaseUtils.toBytes("\\dpxsize");
    private static final byte[] drawSizeYTag = BaseUtils.toBytes("\\dpysize");
    private static final byte[] drawPtXTag = BaseUtils.toBytes("\\dpptx");
    private static final byte[] drawPtYTag = BaseUtils.toBytes("\\dppty");
    private static final byte[] absWidthTag = BaseUtils.toBytes("\\absw");
    private static final byte[] absHeightTag = BaseUtils.toBytes("\\absh");

    private static final byte[] colorForeTag = BaseUtils.toBytes("\\cf");

    private static final byte[] fontIndexTag = BaseUtils.toBytes("\\f");
    private static final byte[] fontSizeTag = BaseUtils.toBytes("\\fs");
    private static final byte[] italicTag = BaseUtils.toBytes("\\i");
    private static final byte[] italicOffTag = BaseUtils.toBytes("\\i0");
    private static final byte[] boldTag = BaseUtils.toBytes("\\b");
    private static final byte[] boldOffTag = BaseUtils.toBytes("\\b0");
    private static final byte[] underlineTag = BaseUtils.toBytes("\\ul");
    private static final byte[] underlineOffTag = BaseUtils.toBytes("\\ul0");
    private static final byte[] strikeTag = BaseUtils.toBytes("\\strike");
    private static final byte[] strikeOffTag = BaseUtils.toBytes("\\strike0");

    private static final byte[] parTag = BaseUtils.toBytes("\\par"), pardTag = BaseUtils.toBytes("\\pard");

    private static final byte[] drawLineHollowTag = BaseUtils.toBytes("\\dplinehollow");
    private static final byte[] fontSize2Tag = BaseUtils.toBytes("\\fs2"); // font size = 1

    /**
     * Line type -1 writes \brdrnone, 0 writes nothing, 1 single, 2 double, 3 dash, 4 dot, other
     * values single. The color argument is already a table index. Width 15 is left implicit; above
     * 75 it is capped at 150, halved and marked thick, so 120 gives \brdrw60\brdth and 200 gives
     * \brdrw75\brdth, while 30 gives \brdrw30.
     */
    private static void writeBorderStyle(PdfBuffer out, final int lineType, final int color, int lineWidth) {
        switch (lineType) {
            // no border
            case -1:
                out.write(borderNoneTag);
                return;
            case 0:
                return;
            case 1:
                out.write(borderSingleTag);
                break;
            case 2:
                out.write(borderDoubleTag);
                break;
            case 3:
                out.write(borderDashTag);
                break;
            case 4:
                out.write(borderDotTag);
                break;
            default:
                out.write(borderSingleTag);
                break;
        }

        // set color
        out.write(borderColorTag);
        out.writeNumber(color);

        boolean setThick = false;
        boolean setWidth = false;
        // do not set border width for default width
        if (lineWidth != 15) {
            if (lineWidth > 75) {
                if (lineWidth > 150) {
                    lineWidth = 150;
                }
                lineWidth /= 2;
                setThick = true;
            }
            setWidth = true;
        }
        if (setWidth) {
            // set border width
            out.write(borderWidthTag);
            out.writeNumber(lineWidth);
            if (setThick) {
                out.write(borderThickTag);
            }
        }
    }

    /**
     * Space a border takes. Single, dash and dot use the width (doubled when halfPointScale is
     * set, which its initializer leaves false); double uses 2.5 times the width, so 20 gives 50;
     * no border or an unknown type gives 0.
     */
    private static int scaleBorderStyle(final int lineType, final int lineWidth) {
        int result = 0;
        switch (lineType) {
            case 1:
            case 3:
            case 4:
                if (halfPointScale) {
                    result = 2 * lineWidth;
                    break;
                }
                result = lineWidth;
                break;
            case 2:
                result = 5 * lineWidth / 2;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Opens a rectangle draw object for a subreport's background and border and leaves it open;
     * writeDrawRect adds geometry and closes it once the planned height is known. With a border,
     * dash or dot style is set, width 0 becomes 1 and the outline takes the border color. With
     * only a background the outline takes that color and width 0. The width tag is skipped only
     * for width 1.
     */
    private void writeDrawObjectStart(PdfBuffer out, Element base) {
        out.write(drawObjectStart);
        writeAnchors(out);
        out.write(drawRectTag);
        int color = rowX(base.resolveBackColor(this));
        if (color != -1) {
            writeFillRect(out, color);
        }

        int borderStyle = base.resolveLeftLineStyle(this);
        int lineWidth = base.resolveLineWidth(this);
        int borderColor = rowX(base.resolveForeColor(this));
        if (borderStyle != 0 && borderColor != -1) {
            // border settings
            if (borderStyle == 3) {
                out.write(drawLineDashTag);
            } else if (borderStyle == 4) {
                out.write(drawLineDotTag);
            }
            if (lineWidth == 0) {
                lineWidth = 1;
            }
            writeColorRect(out, borderColor);
        } else if (color != -1) {
            writeColorRect(out, color);
            lineWidth = 0;
        }
        if (lineWidth != 1) {
            out.write(drawLineWidthTag);
            out.writeNumber(lineWidth);
        }
    }

    /**
     * Writes the position and size of a draw object and closes it.
     */
    private static void writeDrawRect(PdfBuffer out, Element base, int lineStartX, int lineStartY, int lineHeight) {
        // Position moves 15 twips left and up and both sizes grow by 15: x 1000 with width 2000
        // gives \dpx985\dpxsize2015. Byte 125 closes the draw object opened by
        // writeDrawObjectStart.
        out.write(drawPosXTag);
        out.writeNumber(lineStartX - 15);
        out.write(drawPosYTag);
        out.writeNumber(lineStartY - 15);
        out.write(drawSizeXTag);
        out.writeNumber(base.width + 15);
        out.write(drawSizeYTag);
        out.writeNumber(lineHeight + 15);
        out.write(125);
    }

    /**
     * Write a frame with absolute position and size
     *
     * @param out the buffer
     * @param posX x position
     * @param posY y position
     * @param width width
     * @param height height
     * @param fill true for a negative (exact) height
     */
    private static void writeAbsRect(PdfBuffer out, final int posX, final int posY, //
                                     final int width, final int height, final boolean fill) {
        // Delegates with writeLines set, so the height is always written.
        writeAbsRect(out, posX, posY, width, height, true, fill);
    }

    /**
     * Write a frame with absolute position and size
     *
     * @param out the buffer
     * @param posX x position
     * @param posY y position
     * @param width width
     * @param height height
     * @param writeLines if set the height is written
     * @param fill true for a negative (exact) height
     */
    private static void writeAbsRect(PdfBuffer out, final int posX, final int posY, //
                                     final int width, final int height, final boolean writeLines, final boolean fill) {

        // absolute size
        out.write(absWidthTag);
        out.writeNumber(width);
        // Without writeLines only width and position are written and no height tag follows.
        if (writeLines) {
            writeAbsHeight(out, height, fill);
        }

        // absolute position
        out.write(posXTag);
        out.writeNumber(posX);
        out.write(posYTag);
        out.writeNumber(posY);
    }

    /**
     * Writes a byte that is allowed in an RTF text. A backslash or curly brackets are escaped, a tab is replaced by two spaces.
     *
     * @param out
     *            the buffer to write to
     * @param b
     *            the character to be written to the stream.
     */
    private static void writeEscapedByte(PdfBuffer out, byte b) {
        // Tab (9) becomes two spaces. For backslash (92) and both curly brackets (123, 125) a
        // backslash is written first and the case falls through to write the byte itself; any
        // other byte, including non-ASCII ones, passes unchanged.
        switch (b) {
            case 9:
                out.write(32);
                out.write(32);
                break;
            case 92:
            case 123:
            case 125:
                out.write(92);
                // fall through
            default:
                out.write(b);
                break;
        }
    }

    /**
     * Writes a summary info text with its backslashes and curly brackets escaped.
     *
     * @param out
     *            the buffer to write to
     * @param text
     *            the text to be written to the stream.
     */
    private static void writeEscapedInfo(PdfBuffer out, String text) {
        byte[] bytes = BaseUtils.toBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            writeEscapedByte(out, bytes[i]);
        }
    }

    /**
     * Writes a single character as hex escape into an RTF text.
     *
     * @param out
     *            the buffer to write to
     * @param b
     *            the character to be written to the stream.
     */
    private static void writeEscapedChar(PdfBuffer out, char b) {
        // Writes a backslash, an apostrophe (39) and then the low byte of the character as hex
        // through writeHex, so 0xE9 yields the escape \' followed by its two hex digits.
        out.write(92);
        out.write(39);
        out.writeHex((byte) b);
    }

    /**
     * Write a single paragraph of text
     *
     * @param out the buffer
     * @param base the element
     * @param part the text
     * @param newLine flags that a paragraph break is required before the text
     * @param lineStart left indent
     * @param lineEnd right indent
     * @param lineSpacing line spacing, only written if positive
     * @param onePiece true to reset borders that are not used
     * @param value the value of the text, numbers are aligned right by default
     */
    private void writeTextRun(final PdfBuffer out, final AbstractFontElement base, final String part, final boolean newLine, //
                              final int lineStart, final int lineEnd, final int lineSpacing, boolean onePiece, Object value) {

        // A null part is logged only in debug mode. An empty part writes nothing at all, not even
        // the requested paragraph break.
        if (part == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("text_part=null");
            }
            return;
        }
        if (part.length() == 0) {
            // nothing to write
            return;
        }
        // Callers ask for \par for every field after the first in a cell, so each field gets its
        // own paragraph.
        if (newLine) {
            out.write(parTag);
        }
        // Zero, negative values and Integer.MIN_VALUE all skip the spacing tag.
        if (lineSpacing > 0) {
            out.write(lineSpacingTag);
            out.writeNumber(lineSpacing);
        }
        out.write(leftIndentTag);
        out.writeNumber(lineStart);
        out.write(rightIndentTag);
        out.writeNumber(lineEnd);

        // A transparent background still writes \cbpat, followed by the -1 that getColorIndex
        // returns when not forced.
        int color = rowX(base.resolveBackColor(this));
        if (color != -1) {
            out.write(cellBackColorTag);
            out.writeNumber(getColorIndex(color));
        } else {
            out.write(cellBackColorTag);
            out.writeNumber(getColorIndex(color, false));
        }

        // Writes paragraph borders; with onePiece, sides set by the previous paragraph but not by
        // this one are turned off with \brdrnone.
        writeAlignment(base, out, onePiece);
        int alignment = base.resolveHorAlign(this);
        // Unaligned numbers default to right alignment (3); other values stay left aligned.
        if (alignment == 0 && value instanceof Number) {
            alignment = 3;
        }
        writeAlignTag(out, alignment, false);

        boolean hyperlinked = false;
        String link = base.resolveHyperlink(this);
        // The text goes into the hyperlink's result group. currentColorIndex is reset so the next
        // run outside the field writes its color again.
        if (link != null) {
            writeNestedField(out, link);
            hyperlinked = true;
            currentColorIndex = -1;
        }
        // write the string data
        writeRunText(out, base, part, hyperlinked);
        if (link != null) {
            out.write(hyperlinkClose);
        }
    }

    /**
     * Reset the format state.
     */
    private void resetFormatState() {
        // After this the next text run writes its \cf tag even if the color is unchanged.
        currentColorIndex = -1;
    }

    private static final byte[] drawRectTag = BaseUtils.toBytes("\\dprect");
    private static final byte[] drawFillRedTag = BaseUtils.toBytes("\\dpfillbgcr");
    private static final byte[] drawFillGreenTag = BaseUtils.toBytes("\\dpfillbgcg");
    private static final byte[] drawFillBlueTag = BaseUtils.toBytes("\\dpfillbgcb");
    private static final byte[] drawFillPatTag = BaseUtils.toBytes("\\dpfillpat1");

    private static final byte[] drawLineTag = BaseUtils.toBytes("\\dpline");
    private static final byte[] drawLineWidthTag = BaseUtils.toBytes("\\dplinew");
    private static final byte[] drawLineColorRedTag = BaseUtils.toBytes("\\dplinecor");
    private static final byte[] drawLineColorGreenTag = BaseUtils.toBytes("\\dplinecog");
    private static final byte[] drawLineColorBlueTag = BaseUtils.toBytes("\\dplinecob");
    private static final byte[] drawLineDashTag = BaseUtils.toBytes("\\dplinedash");
    private static final byte[] drawLineDotTag = BaseUtils.toBytes("\\dplinedot");

    /**
     * Opens a draw object with anchors only; the caller adds the shape, its geometry and the
     * closing brace.
     */
    private void writeDrawLineStart(PdfBuffer out) {
        out.write(drawObjectStart);
        writeAnchors(out);
    }

    /**
     * Writes the line color of a draw object.
     */
    private static void writeColorRect(PdfBuffer out, int color) {
        // Does nothing for -1. Channels are split like getColorIndex: red from the low byte, blue
        // from bits 16 to 23.
        if (color == -1) {
            return;
        }
        int blue = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int red = color & 0xff;
        out.write(drawLineColorRedTag);
        out.writeNumber(red);
        out.write(drawLineColorGreenTag);
        out.writeNumber(green);
        out.write(drawLineColorBlueTag);
        out.writeNumber(blue);
    }

    /**
     * Writes the fill color of a draw object.
     */
    private static void writeFillRect(PdfBuffer out, int color) {
        // Also sets the solid fill pattern (\dpfillpat1) so the fill color shows.
        if (color == -1) {
            return;
        }
        int blue = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int red = color & 0xff;
        out.write(drawFillRedTag);
        out.writeNumber(red);
        out.write(drawFillGreenTag);
        out.writeNumber(green);
        out.write(drawFillBlueTag);
        out.writeNumber(blue);
        out.write(drawFillPatTag);
    }

    /**
     * Draw a line
     *
     * @param lineStartX
     *            the first point's X
     * @param lineStartY
     *            the first point's Y
     * @param lineEndX
     *            the second point's X
     * @param lineEndY
     *            the second point's Y
     * @param line
     *            the line object
     * @param inTable
     *            true if the line should be written to the table layer
     * @return the bottom of the line in twips
     */
    @Override
    int writeLine(int lineStartX, int lineStartY, int lineEndX, int lineEndY, Line line, boolean inTable) {
        // Top-level lines are clamped into the printable area: with paper width 12240 and margins
        // of 1440, x 10000 plus the left margin gives 11440 > 10800, so x becomes 9360. Inside
        // subreports only the paper size limits the coordinates.
        if (subreportLevel == 0) {
            if (lineStartX + pageProperties.getMarginLeft() > pageProperties.getPaperWidth() - pageProperties.getMarginRight()) {
                lineStartX = pageProperties.getPaperWidth() - pageProperties.getMarginLeft() - pageProperties.getMarginRight();
            }
            if (lineEndX + pageProperties.getMarginLeft() > pageProperties.getPaperWidth() - pageProperties.getMarginRight()) {
                lineEndX = pageProperties.getPaperWidth() - pageProperties.getMarginLeft() - pageProperties.getMarginRight();
            }
            if (lineStartY + pageProperties.getMarginTop() > pageProperties.getPaperHeight() - pageProperties.getMarginBottom()) {
                lineStartY = pageProperties.getPaperHeight() - pageProperties.getMarginTop() - pageProperties.getMarginBottom();
            }
            if (lineEndY + pageProperties.getMarginTop() > pageProperties.getPaperHeight() - pageProperties.getMarginBottom()) {
                lineEndY = pageProperties.getPaperHeight() - pageProperties.getMarginTop() - pageProperties.getMarginBottom();
            }
        } else {
            if (lineStartX > pageProperties.getPaperWidth()) {
                lineStartX = pageProperties.getPaperWidth();
            }
            if (lineEndX > pageProperties.getPaperWidth()) {
                lineEndX = pageProperties.getPaperWidth();
            }
            if (lineStartY > pageProperties.getPaperHeight()) {
                lineStartY = pageProperties.getPaperHeight();
            }
            if (lineEndY > pageProperties.getPaperHeight()) {
                lineEndY = pageProperties.getPaperHeight();
            }
        }

        // Page coordinates add border, margin and section offsets to x; y adds only border and
        // margin.
        int lineWidth = line.resolveLineWidth(this);
        int minx = lineStartX + (borderX + marginX + sectionX);
        int miny = lineStartY + (borderY + marginY);
        int maxx = lineEndX + (borderX + marginX + sectionX);
        int maxy = lineEndY + (borderY + marginY);

        // Swap order if necessary
        if (minx > maxx) {
            int temp = minx;
            minx = maxx;
            maxx = temp;
        }
        if (miny > maxy) {
            int temp = miny;
            miny = maxy;
            maxy = temp;
        }

        int width = maxx - minx;
        int height = maxy - miny;
        boolean vertical = false;
        // A line taller than wide is vertical and both x values move right by half the line width;
        // otherwise both y values move down by half, so a stroke of that width starts at the given
        // coordinate.
        if (width < height) {
            maxx = minx += lineWidth / 2;
            vertical = true;
        } else {
            maxy = miny += lineWidth / 2;
        }

        // Transparent line colors are drawn black.
        int lineForeColor = rowX(line.resolveForeColor(this));
        if (lineForeColor == -1) {
            lineForeColor = 0;
        }

        // The left style is used and the top style only when the left is 0; both 0 draws nothing
        // and returns 0.
        int lineStyle = line.resolveLeftLineStyle(this);
        if (lineStyle == 0 && (lineStyle = line.resolveTopLineStyle(this)) == 0) {
            return 0;
        }

        // Lines for tables go to layer 1, others to layer 0.
        int layer = inTable ? 1 : 0;
        int lineHeight = writeDrawLineBox(layer, minx, miny, maxx, maxy, lineForeColor, lineStyle, lineWidth);

        // Draw a second line to create a double line
        if (lineStyle == 2) {
            // Double lines are two strokes 2 × lineWidth apart, so width 20 places the second 40
            // twips to the right or below; the heights of both are added.
            if (vertical) {
                maxx = minx += 2 * lineWidth;
            } else {
                maxy = miny += 2 * lineWidth;
            }
            lineHeight += writeDrawLineBox(layer, minx, miny, maxx, maxy, lineForeColor, lineStyle, lineWidth);
        }
        return line.y + lineHeight;
    }

    /**
     * Writes a line to the RTF stream.
     *
     * @param layer
     *            the layer of the page buffers
     * @param x1
     *            start x on the page.
     * @param y1
     *            start y on the page.
     * @param x2
     *            end x on the page.
     * @param y2
     *            end y on the page.
     * @param lineForeColor
     *            the foreground color to be used for the line.
     * @param lineStyle
     *            line style
     * @param lineWidth
     *            the width of the line
     *
     * @return the height of the line
     */
    private int writeDrawLineBox(final int layer, int x1, int y1, int x2, int y2, //
                                 int lineForeColor, int lineStyle, int lineWidth) {
        // The buffer joins its layer before it is filled; the layer keeps the reference, so the
        // later writes still reach the page. A line gets both end points plus a bounding box from
        // the smaller coordinates and absolute differences. Width 0 or 1 writes no width tag. The
        // returned height is |y1 - y2|, so 0 for a horizontal line.
        if (lineStyle == 0) {
            return 0;
        }

        PdfBuffer buffer = new PdfBuffer();
        addContent(layer, buffer);
        writeDrawLineStart(buffer);
        buffer.write(drawLineTag);

        int minx = Math.min(x1, x2);
        int miny = Math.min(y1, y2);
        int lineHeight = Math.abs(y1 - y2);

        buffer.write(drawPtXTag);
        buffer.writeNumber(x1);
        buffer.write(drawPtYTag);
        buffer.writeNumber(y1);
        buffer.write(drawPtXTag);
        buffer.writeNumber(x2);
        buffer.write(drawPtYTag);
        buffer.writeNumber(y2);

        buffer.write(drawPosXTag);
        buffer.writeNumber(minx);
        buffer.write(drawPosYTag);
        buffer.writeNumber(miny);
        buffer.write(drawSizeXTag);
        buffer.writeNumber(Math.abs(x1 - x2));
        buffer.write(drawSizeYTag);
        buffer.writeNumber(lineHeight);

        if (lineWidth != 0 && lineWidth != 1) {
            buffer.write(drawLineWidthTag);
            buffer.writeNumber(lineWidth);
        }

        if (lineStyle == 3) {
            buffer.write(drawLineDashTag);
        } else if (lineStyle == 4) {
            buffer.write(drawLineDotTag);
        }
        writeColorRect(buffer, lineForeColor);
        buffer.write(125);

        return lineHeight;
    }

    /**
     * Draws a rectangle.
     *
     * @param lineStartX
     *            x of a corner of the rectangle
     * @param lineStartY
     *            y of a corner of the rectangle
     * @param lineEndX
     *            x of the opposite corner of the rectangle
     * @param lineEndY
     *            y of the opposite corner of the rectangle
     * @param rectForeColor
     *            the border color
     * @param rectBackColor
     *            the color of the background (-1 means transparent)
     * @param rectStyle
     *            line style
     * @param rectWidth
     *            border line width of the rectangle
     * @param dropShadow
     *            true if a shadow is drawn
     * @param buffer
     *            the PdfBuffer to that the commands are written. If null a new buffer is created.
     * @param inTable
     *            true if a new buffer is added to the table layer
     *
     * @return the height of the rectangle
     */
    private int writeRectBox(int lineStartX, int lineStartY, int lineEndX, int lineEndY, //
                             int rectForeColor, int rectBackColor, int rectStyle, int rectWidth, boolean dropShadow, //
                             PdfBuffer buffer, boolean inTable) {
        // A supplied buffer, as for crosstab description cells, receives the commands directly;
        // otherwise a new buffer joins layer 0 or 1.
        int layer = inTable ? 1 : 0;
        int width = Math.abs(lineEndX - lineStartX);
        int rectHeight = Math.abs(lineEndY - lineStartY);
        int minx = Math.min(lineStartX, lineEndX);
        int miny = Math.min(lineStartY, lineEndY);

        if (buffer == null) {
            buffer = new PdfBuffer();
            addContent(layer, buffer);
        }

        writeRectBoxBody(buffer, minx, miny, width, rectHeight, rectBackColor, rectStyle, rectForeColor, rectWidth);

        // Double style adds an inner rectangle inset by twice the width on each side, 4 × width
        // smaller overall: width 20 on a 3000 wide box gives an inner box 2920 wide starting 40
        // further right.
        if (rectStyle == 2) {
            writeRectBoxBody(buffer, minx + rectWidth * 2, miny + rectWidth * 2, width - rectWidth * 4, rectHeight - rectWidth * 4, //
                    rectBackColor, rectStyle, rectForeColor, rectWidth);
        }

        // The shadow is two 40-twip lines offset by at most 40, less for a smaller box. For minx
        // 1000, miny 2000, width 3000, height 500 and line width 20, the bottom line runs from x
        // 1030 to 4050 at y 2530 and the right line at x 4030 from y 2030 to 2530; the height
        // grows by 40.
        if (dropShadow) {
            int shadowX = Math.min(40, width);
            int shadowY = Math.min(40, rectHeight);
            int bottomStartX = minx - rectWidth / 2 + shadowX;
            int bottomEndX = minx + width + rectWidth / 2 + shadowX;
            int bottomY = miny + rectHeight + rectWidth / 2 + shadowY / 2;
            int rightX = minx + width + rectWidth / 2 + shadowX / 2;
            int rightStartY = miny - rectWidth / 2 + shadowY;
            int rightEndY = miny + rectHeight + rectWidth / 2 + shadowY / 2;
            writeDrawLineBox(layer, bottomStartX, bottomY, bottomEndX, bottomY, rectForeColor, 1, 40);
            writeDrawLineBox(layer, rightX, rightStartY, rightX, rightEndY, rectForeColor, 1, 40);
            rectHeight += 40;
        }

        return rectHeight;
    }

    /**
     * Process Box elements
     *
     * @param lineStartX
     *            Coordinate of the box
     * @param lineStartY
     *            Coordinate of the box
     * @param lineEndX
     *            Coordinate of end of the Box
     * @param lineEndY
     *            Coordinate of end of the Box
     * @param box
     *            The box object
     * @param inTable
     *            true if the box should be written to the table layer
     * @return the bottom of the box
     */
    @Override
    int writeBox(int lineStartX, int lineStartY, int lineEndX, int lineEndY, Element box, boolean inTable) {
        // The left style wins and the top style is the fallback.
        int lineWidth = box.resolveLineWidth(this);
        int lineStyle = box.resolveLeftLineStyle(this);
        if (lineStyle == 0) {
            lineStyle = box.resolveTopLineStyle(this);
        }

        // horizontal or vertical boxes are not adjusted
        boolean flat = false;
        // A box with no width or no height is left exactly as given.
        if (lineStartX == lineEndX || lineStartY == lineEndY) {
            flat = true;
        }
        // Other boxes get ordered corners pulled inward by half the line width so the stroke stays
        // inside the element: width 20 moves each edge 10 twips in.
        if (lineStyle != 0 && !flat) {
            if (lineStartX > lineEndX) {
                int temp = lineStartX;
                lineStartX = lineEndX;
                lineEndX = temp;
            }
            if (lineStartY > lineEndY) {
                int temp = lineStartY;
                lineStartY = lineEndY;
                lineEndY = temp;
            }
            lineStartY += lineWidth / 2;
            lineEndY -= lineWidth / 2;
            lineStartX += lineWidth / 2;
            lineEndX -= lineWidth / 2;
        }

        // Colors go through rowX so alpha is resolved against the section background. The result
        // is the element's y plus the rectangle height, which is 40 more with a shadow.
        int lineHeight = writeRectBox(lineStartX + (marginX + borderX + sectionX), lineStartY + (marginY + borderY), //
                lineEndX + (marginX + borderX + sectionX), lineEndY + (marginY + borderY), //
                rowX(box.resolveForeColor(this)), rowX(box.resolveBackColor(this)), lineStyle, lineWidth, //
                box.resolveDropShadow(this), null, inTable);
        return box.y + lineHeight;
    }

    /**
     * Both close the picture group and end the paragraph; the End variant also resets paragraph
     * properties. They are added to the layer as separate entries after the hex data.
     */
    private static final byte[] pictureTagsStart = BaseUtils.toBytes("}\\par"), pictureTagsEnd = BaseUtils.toBytes("}\\par\\pard");
    private static final byte[] pictStart = BaseUtils.toBytes("{\\pict\\picw");
    private static final byte[] pictHeightTag = BaseUtils.toBytes("\\pich");
    private static final byte[] metafileTag = BaseUtils.toBytes("\\wmetafile8\n");
    private static final byte[] emfBlipTag = BaseUtils.toBytes("\\emfblip\n");
    private static final byte[] boxTag = BaseUtils.toBytes("\\box\\brdrs\\brdrw");

    /**
     * Buffer with the background fill of the current section.
     */
    private PdfBuffer headerBuffer;
    /**
     * Buffer with the frame of the current subreport.
     */
    private PdfBuffer subreportBuffer;

    int marginX;
    int marginY;
    /**
     * The cell layout array of the current crosstab.
     */
    CrossTabCell[][] cellGrid;
    /**
     * The current crosstab.
     */
    CrossTab crossTab2;

    /**
     * Maps the fonts to their index in the font table.
     */
    HashMap imageKeys;

    private transient TextLayouter fieldFormatter;

    private boolean pendingText = true;
    private boolean hasBottomBorder = false;
    private double lineSpacingFactor = 0.0;
    private int lineSpacingAbsolute = 0;

    int listLevel;
    private RtfList currentList;
    private PdfBuffer listOverrideBuffer;

    /**
     * Null in, null out.
     */
    private static byte[] convertHex(byte[] imageBytes) {
        if (imageBytes == null) {
            return null;
        }
        return convertHex(imageBytes, imageBytes.length);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: 0x3F gives 48+3 ('3') and
     * 55+15 ('F'). The result is twice bytesLength long; a length beyond the array returns null.
     */
    private static byte[] convertHex(byte[] imageBytes, final int bytesLength) {
        if (bytesLength > imageBytes.length) {
            return null;
        }
        byte[] result = new byte[bytesLength << 1];

        int writeIndex = 0;
        for (int readIndex = 0; readIndex < bytesLength; ++readIndex) {
            // the high 4 bits
            byte high = (byte) (imageBytes[readIndex] >> 4 & 0x0F);
            // the low 4 bits
            byte low = (byte) (imageBytes[readIndex] & 0x0F);
            result[writeIndex++] = (byte) (high > 9 ? 55 + high : 48 + high);
            result[writeIndex++] = (byte) (low > 9 ? 55 + low : 48 + low);
        }
        return result;
    }

    @Override
    void startPage() {
        // Subreports produce no pages of their own.
        if (subreportLevel > 0) {
            return;
        }
        sectionBuffer = new PdfBuffer();
        // Every page after the first starts with a page break; inside an open list \pard comes
        // before \page.
        if (pageCount > 0) {
            if (listLevel > 0) {
                sectionBuffer.write(parBreakAfterPage);
            } else {
                sectionBuffer.write(pageBreakAfterPar);
            }
        }
        pageStarted = false;
    }

    /**
     * Write a page end
     *
     * @param pageWidth
     *            not used
     * @throws ReportException
     */
    @Override
    void endPage(boolean pageWidth) throws ReportException {
        // An unclosed section header still gets its fill closed, with 0 passed for both extra
        // offsets.
        if (!sectionHeaderEnded) {
            writeSectionHeader(currentSection, 0, 0);
        }

        // Subreports give the base class an empty section and keep their layers for endSubreport.
        if (subreportLevel != 0) {
            addSection(new PdfBuffer(), sectionY);
            return;
        }

        // combine all page buffers in the section buffer
        for (int i = 2; i >= 0; i--) {
            // Layer 2 (section fills) goes first, then layer 1, then layer 0, so backgrounds
            // precede the content placed over them. Entries are PdfBuffers or raw byte arrays such
            // as hex picture data.
            for (int j = 0; j < pageBuffers[i].size(); j++) {
                Object obj = pageBuffers[i].elementAt(j);
                if (obj instanceof PdfBuffer) {
                    ((PdfBuffer) obj).writeTo(sectionBuffer);
                } else if (obj instanceof byte[]) {
                    sectionBuffer.write((byte[]) obj);
                }
            }
            // Taken after layer 0 has been written too, so it is the total size of the section
            // buffer.
            if (i == 0) {
                sectionStartOffset = sectionBuffer.size();
            }
        }
        // Layers and saved layers are emptied for the next page; sizes held by earlier save points
        // refer to the old content.
        for (int i = 0; i < 3; i++) {
            if (pageBuffers[i] != null) {
                pageBuffers[i].setSize(0); // release for gc
            }
            if (pageBuffersSaved[i] != null) {
                pageBuffersSaved[i].setSize(0); // release for gc
            }
        }
        if (getPageTotals() != null) {
            pageCountSaved = getPageTotals().size();
        }
        // The first page total of this page gets its position: page index pageNumber - 1 and the
        // offset in the section buffer.
        if (pendingSavePoint != null) {
            Object[] position = new Object[2];
            position[0] = new Integer(pageNumber - 1);
            position[1] = new Integer(sectionStartOffset);
            pendingSavePoint.position = position;
            pendingSavePoint = null;
        }

        pageCount++;
        pageStarted = true;
        addSection(sectionBuffer, 0);
    }

    /**
     * Write start of a document
     */
    @Override
    protected void startDocument() {
        // The text layouter is created for every renderer. Only the top level writes paper size
        // and takes the margins, so subreport renderers keep marginX and marginY at 0.
        fieldFormatter = TextLayouter.create(this, new LayoutOptions(false, true));
        if (subreportLevel == 0) {
            bodyBuffer.write(paperWidthTag);
            bodyBuffer.writeNumber(pageProperties.getPaperWidth());
            bodyBuffer.write(paperHeightTag);
            bodyBuffer.writeNumber(pageProperties.getPaperHeight());
            // landscape must have a bigger width than height
            if (pageProperties.getPaperWidth() > pageProperties.getPaperHeight()) {
                bodyBuffer.write(landscapeTag);
            }

            marginX = pageProperties.getMarginLeft();
            marginY = pageProperties.getMarginTop();
        }
        setStarted(true);
    }

    /**
     * Called from generator to store image
     *
     * @param mediaData
     *            data
     * @return height of the image
     */
    @Override
    int writeDatabasePicture(DatabasePicture mediaData) {
        // A missing or unreadable field value draws nothing and returns height 0.
        Object imgData = null;
        try {
            imgData = getValue(false, mediaData.field); // the raw data
        } catch (ReportException ex) {
            // no data
        }
        if (imgData == null) {
            return 0;
        }

        Image img = null;
        DecodedImage decodedImg = null;

        // Byte arrays and Blobs are decoded; the twip size divided by 15 is the pixel size asked
        // from the decoder, so 1500 × 750 twips ask for 100 × 50.
        if (imgData instanceof byte[]) {
            decodedImg = ImageDecoder.decode((byte[]) imgData, 0, ((byte[]) imgData).length);
            if (decodedImg == null) {
                return 0;
            }
            img = decodedImg.getImage(mediaData.width / 15, mediaData.height / 15);
        } else if (imgData instanceof Blob) {
            Blob blob = (Blob) imgData;
            try {
                // Blob positions start at 1; the whole blob is read into memory.
                byte[] buffer = blob.getBytes(1L, (int) blob.length());
                decodedImg = ImageDecoder.decode(buffer, 0, buffer.length);
                if (decodedImg == null) {
                    return 0;
                }
                img = decodedImg.getImage(mediaData.width / 15, mediaData.height / 15);
            } catch (SQLException e) {
                // draw the message in the picture
                img = ImageDecoder.createMessageImage(e.getMessage(), mediaData.width / 15, mediaData.height / 15);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e.getMessage());
                }
            }
        }
        mediaData.setDecodedImage(decodedImg);
        // Any other value type, or a decoder that yields no image, is replaced by a message image
        // and logged.
        if (img == null) {
            String message = getEngine().getMsg("UnknownBlobData");
            img = ImageDecoder.createMessageImage(message, mediaData.width / 15, mediaData.height / 15);
            BaseUtils.error(message);
        }

        // Compares two equal literals, so emfFormat is true and the EMF path is taken.
        final boolean emfFormat = "emf".equals("emf");
        return writeImage(img, mediaData, emfFormat, true);
    }

    /**
     * Process a Bean
     *
     * @param bean
     *            Bean
     */
    @Override
    void writeJavaBean(final JavaBean bean) {
        // Order matters: the encoder and position are set before the bean paints into the
        // graphics, the encoded bytes are written after painting, and only then are the graphics
        // disposed and currentBean cleared.
        if (getBuffer() == null) {
            setBuffer(new PdfBuffer());
        }
        getBuffer().write(pardTag);
        initImageEncoder(bean);
        currentBean = bean;
        bean.paint(createGraphics());
        writeBeanImage(bean);
        disposeGraphics();
        currentBean = null;
    }

    private void initImageEncoder(final JavaBean bean) {
        // Creates an EMF writer of the bean's size and records the bean's absolute position
        // without margins; writeImageEx adds marginX and marginY later.
        imageEncoder = new EmfWriter(bean.getWidth(), bean.getHeight(), isCompressImages());

        elementX = bean.getX();
        elementY = bean.getY();
        elementWidth = bean.getWidth();
        elementHeight = bean.getHeight();
        elementX += sectionX + borderX;
        elementY += sectionY + borderY;
    }

    private void writeBeanImage(JavaBean bean) {
        // Writes the EMF bytes through writeImageData without caching.
        if (imageEncoder != null) {
            writeImageData(imageEncoder.toByteArray(), bean, false);
        }
    }

    /**
     * Process Picture elements
     *
     * @param picElem
     *            The Picture object
     * @return the bottom of the picture
     */
    @Override
    int writePicture(Picture picElem) {
        // Errors while resolving or writing are reported to the engine and the element's bottom is
        // returned as if it had been drawn.
        final boolean emfFormat = "emf".equals("emf");
        try {
            Image img = picElem.resolveImage(this);
            if (img != null) {
                return writeImage(img, picElem, emfFormat, true);
            }
        } catch (Throwable e) {
            getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);
        }
        return picElem.y + picElem.height;
    }

    /**
     * Process Chart elements
     *
     * @param picElem
     *            The chart
     * @return the bottom of the chart
     */
    @Override
    int writeChart(Element picElem) {
        try {
            // elementX and elementY carry the chart position for the graphics; both are reset to 0
            // at the end.
            elementX = picElem.x + sectionX + borderX;
            elementY = picElem.y + sectionY + borderY;
            setCompressImages(true);

            int width = picElem.width;
            int height = picElem.height;
            imageEncoder = new EmfWriter(width, height, isCompressImages());
            writeFrame(picElem.x, picElem.y, picElem.width, picElem.height, picElem, defaultBuffer);
            final Object graphics = createGraphics();
            // Chart2 paints through Graphics2D; other charts get this renderer and the graphics
            // object.
            if (picElem instanceof Chart2) {
                ((Chart2) picElem).paint((Graphics2D) graphics);
            } else {
                ((Chart) picElem).paint(this, graphics);
            }
            // if the graphics is disposed there was an error
            if ((graphics instanceof RtfGraphics) && ((RtfGraphics) graphics).target == null) {
                BaseUtils.warning("graphics is already disposed");
                return picElem.y + picElem.height;
            }

            // The bytes are taken while compression is still on, then writeChartImage writes them
            // with a goal size.
            byte[] imageBytes = imageEncoder.toByteArray();
            setCompressImages(false);
            writeChartImage(imageBytes, picElem, false);
        } catch (Throwable t4) {
            getEngine().setErrorMsg(t4.getMessage());
            BaseUtils.printStackTrace(t4);
            setCompressImages(false);
        }
        elementX = 0;
        elementY = 0;
        disposeGraphics();

        return picElem.y + picElem.height;
    }

    /**
     * Opens a filled rectangle at section start; writeSectionFill adds position and size once the
     * header ends. A transparent fill drops headerBuffer so no rectangle is written.
     */
    private void writeSectionFillStart(PdfBuffer out, int borderFillColor) {
        if (borderFillColor == -1) {
            headerBuffer = null;
            return;
        }
        out.write(drawObjectStart);
        writeAnchors(out);
        out.write(drawRectTag);
        writeFillRect(out, borderFillColor);
    }

    // write the position and size of the section fill
    private void writeSectionFill(PdfBuffer out, final int minx, final int miny, final int width, final int height) {
        // The fill is placed at the section position plus margin and border, with the two sizes
        // taken from writeSectionHeader's extra offsets. \dplinehollow hides the outline and byte
        // 125 closes the draw object.
        final int minx1 = minx + (marginX + borderX);
        final int miny1 = miny + (marginY + borderY);

        out.write(drawPosXTag);
        out.writeNumber(minx1);
        out.write(drawPosYTag);
        out.writeNumber(miny1);

        out.write(drawSizeXTag);
        out.writeNumber(width);
        out.write(drawSizeYTag);
        out.writeNumber(height);

        out.write(drawLineHollowTag);
        out.write(125);
    }

    @Override
    void startSection(Section section, int subIndex) {
        // Snapshot so removeSection can drop everything the section adds: formatting flags, layer
        // sizes and the pending page total.
        super.startSection(section, subIndex);
        // remember the state when starting this section, so we can restore it
        // if the section is removed
        sectionHeaderWritten = false;
        sectionHeaderEnded = false;
        savedBoldOn = boldOn;
        savedItalicOn = italicOn;
        savedColorIndex = currentColorIndex;
        savedUnderlineOn = underlineOn;
        savedStrikeOn = strikeOn;

        for (int i = 0; i < 3; i++) {
            pageBufferSizes[i] = pageBuffers[i].size();
        }

        savedPendingSavePoint = pendingSavePoint;
        // A visible fill goes into layer 2 before any other content, so it ends up beneath all of
        // the section's objects.
        int fillColor = rowX(section.resolveFillColor(this));
        if (fillColor != -1) {
            // the fill is the first element of the section, the size is set when the section header ends
            headerBuffer = new PdfBuffer();
            addContent(2, headerBuffer);
            writeSectionFillStart(headerBuffer, fillColor);
        } else {
            headerBuffer = null;
        }
    }

    @Override
    void writeSectionHeader(Section section, int extraOffsetX, int extraOffsetY) {
        // A null section is only logged in debug mode and does not mark the header as ended.
        if (section == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("writeSectionHeader:null section)");
            }
            return;
        }
        if (headerBuffer != null) {
            writeSectionFill(headerBuffer, section.x, section.y, extraOffsetX, extraOffsetY);
        }
        sectionHeaderEnded = true;
    }

    @Override
    void writeSectionFooter(Section section, int index) {
    }

    /**
     * Add content.
     * 
     * @param index the layer index
     * @param stuff the content
     */
    void addContent(int index, Object stuff) {
        // index must be 0, 1 or 2. Entries must be PdfBuffer or byte[], the only types endPage
        // writes out.
        pageBuffers[index].addElement(stuff);
    }

    /**
     * Start writing of a subreport
     *
     * @param parentContext
     *            the renderer of the subreport
     * @param subreport
     *            The subreport
     */
    @Override
    void startSubreport(ReportContext2 parentContext, Subreport subreport) {
        // saveState records layer sizes and formatting so resetSubreport can undo the subreport.
        super.startSubreport(parentContext, subreport);
        saveState();
        savedNestedFlag = false;

        // parentContext is the subreport's renderer. It starts with this renderer's formatting so
        // it writes no redundant tags.
        FontTable sub = (FontTable) parentContext;
        sub.boldOn = boldOn;
        sub.italicOn = italicOn;
        sub.currentColorIndex = currentColorIndex;
        sub.underlineOn = underlineOn;
        sub.strikeOn = strikeOn;

        final int background = rowX(subreport.resolveBackColor(this));
        // A border needs a visible fore color and at least one side with a style.
        final boolean hasBorder = rowX(subreport.resolveForeColor(this)) != -1 && (//
                subreport.resolveTopLineStyle(this) != 0 || //
                subreport.resolveRightLineStyle(this) != 0 || //
                subreport.resolveBottomLineStyle(this) != 0 || //
                subreport.resolveLeftLineStyle(this) != 0);

        // border color and background are drawn first so that all text and objects draw above
        if (background == -1 && !hasBorder) {
            subreportBuffer = null;
        } else {
            // The frame goes into layer 0 ahead of the subreport's content and stays open until
            // endSubreport.
            subreportBuffer = new PdfBuffer();
            addContent(0, subreportBuffer);
            writeDrawObjectStart(subreportBuffer, subreport);
        }
    }

    /**
     * Resets the state after a subreport was not written.
     *
     * @param parentContext
     *            the renderer of the subreport
     * @param subreport
     *            The subreport
     */
    @Override
    void resetSubreport(ReportContext2 parentContext, Subreport subreport) {
        // If the subreport's content never arrived, its frame buffer is emptied in place; it
        // already sits in layer 0, so truncating keeps the open draw object out of the output.
        if (!savedNestedFlag && subreportBuffer != null) {
            subreportBuffer.setSize(0);
        }
        restoreState();
    }

    /**
     * Finishes the wrapping object of subreport.
     * 
     * @throws ReportException when the inner exporter creates an {@link Exception}
     */
    @Override
    void endSubreport(ReportContext2 parentContext, Subreport subreport, int plannedHeight, boolean checkAnchor, byte[] evaluatedImage) throws ReportException {
        // On-demand subreports become a hyperlink text pointing to a generated RTF URL, and
        // nothing else is written.
        if (subreport.onDemand) {
            // on demand subreport, write a link
            Text anchorText = createLinkText(subreport);
            anchorText.hyperlinkUrl = createSubreportUrl("rtf", subreport);
            writeText(anchorText, subreport.height);
            return;
        }

        // The subreport's final formatting becomes this renderer's, because its output continues
        // in the same stream.
        FontTable sub = (FontTable) parentContext;
        boldOn = sub.boldOn;
        italicOn = sub.italicOn;
        currentColorIndex = sub.currentColorIndex;
        underlineOn = sub.underlineOn;
        strikeOn = sub.strikeOn;

        // Closes the frame opened in startSubreport now that plannedHeight is known.
        if (subreportBuffer != null) {
            writeDrawRect(subreportBuffer, subreport, sectionX + subreport.x + marginX + borderX, sectionY + subreport.y + marginY + borderY, plannedHeight);
        }
        // Add the object buffers from the sub report
        for (int layer = 2; layer >= 0; layer--) {
            // Layers are merged into layer 0 in order 2, 1, 0, keeping backgrounds ahead of
            // content; the child's lists are emptied so nothing is moved twice.
            for (int i = 0; i < sub.pageBuffers[layer].size(); i++) {
                pageBuffers[0].addElement(sub.pageBuffers[layer].elementAt(i));
            }
            sub.pageBuffers[layer].setSize(0);
        }

        savedNestedFlag = true;
    }

    /**
     * Removes the content of a section and restores the state from its start.
     * 
     * @throws ReportException when the inner exporter creates an {@link Exception}
     */
    @Override
    void removeSection(Section section, boolean printToPage) throws ReportException {
        // Runs at most once per section: after a rollback or a suppressSection the flag blocks
        // further restores.
        super.removeSection(section, printToPage);
        if (sectionHeaderWritten) {
            return;
        }
        sectionHeaderWritten = true;

        // restore pages contents
        for (int i = 0; i < 3; i++) {
            // Truncation drops every entry added since startSection; bytes written later into
            // buffers that already existed stay.
            pageBuffers[i].setSize(pageBufferSizes[i]);
        }
        boldOn = savedBoldOn;
        italicOn = savedItalicOn;
        currentColorIndex = savedColorIndex;
        underlineOn = savedUnderlineOn;
        strikeOn = savedStrikeOn;
        pendingSavePoint = savedPendingSavePoint;
    }

    @Override
    int writeText(Text box, int extraOffsetY) throws com.inet.report.permissions.PermissionDeniedException {
        PdfBuffer out;
        // The current buffer is reused only when it is still empty; otherwise a fresh buffer with
        // capacity 80 is used.
        if (getBuffer() != null && getBuffer().size() == 0) {
            out = getBuffer();
        } else {
            out = new PdfBuffer(80);
        }
        return writeTextElement(box, out, extraOffsetY);
    }

    /**
     * Writes a hyperlink frame over the given area.
     */
    @Override
    void writeHyperlinkArea(int boxStartX, int boxStartY, int width, int height, final Element element, final PdfBuffer buffer) {
        // Places an absolutely positioned frame over the area and puts a hyperlink field with an
        // empty paragraph into it, so the area links even without text. A blank or missing link
        // writes nothing.
        PdfBuffer out = new PdfBuffer();
        String link = element.resolveHyperlink(this);
        if (link != null && link.trim().length() != 0) {
            int x = boxStartX + sectionX + marginX + borderX;
            int y = boxStartY + sectionY + marginY + borderY;

            writeFrameAnchors(out);
            writeAbsRect(out, x, y, width, height, false);
            writeNestedField(out, link);
            writeNestedFieldEnd(out);
            addContent(0, out);
            currentColorIndex = -1;
            return;
        }
    }

    /**
     * Processes the field element object.
     *
     * @param fieldElement
     *            the field element.
     * @param yStartOffset
     *            top of text to drawn in twips
     *
     * @return the bottom of the text in twips
     * @throws com.inet.report.permissions.PermissionDeniedException
     */
    @Override
    int writeField(FieldElement fieldElement, int yStartOffset) throws com.inet.report.permissions.PermissionDeniedException {
        PdfBuffer out;
        if (getBuffer() != null && getBuffer().size() == 0) {
            out = getBuffer();
        } else {
            out = new PdfBuffer(80);
        }
        return writeTextElement(fieldElement, out, yStartOffset);
    }

    /**
     * GregorianCalendar counts months from 0, hence +1; the hour is the 24-hour field and all
     * fields use the default time zone. Byte 125 closes the enclosing \creatim or \revtim group.
     */
    private void writeInfoDate(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        infoBuffer.write(yearTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.YEAR));
        infoBuffer.write(monthTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.MONTH) + 1);
        infoBuffer.write(dayTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        infoBuffer.write(hourTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.HOUR_OF_DAY));
        infoBuffer.write(minuteTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.MINUTE));
        infoBuffer.write(secondTag);
        infoBuffer.writeNumber(calendar.get(GregorianCalendar.SECOND));
        infoBuffer.write(125);
    }

    /**
     * Only non-empty properties get a group; the revision time is always written from the print
     * date. The finished group is appended to bodyBuffer and the buffer released.
     */
    private void writeInfo() {
        infoBuffer = new PdfBuffer();
        infoBuffer.write(infoStart);
        if (summaryInfo.getReportTitle() != null && summaryInfo.getReportTitle().length() > 0) {
            infoBuffer.write(titleStart);
            writeEscapedInfo(infoBuffer, summaryInfo.getReportTitle());
            infoBuffer.write(125);
        }
        if (summaryInfo.getSubject() != null && summaryInfo.getSubject().length() > 0) {
            infoBuffer.write(subjectStart);
            writeEscapedInfo(infoBuffer, summaryInfo.getSubject());
            infoBuffer.write(125);
        }
        if (summaryInfo.getAuthor() != null && summaryInfo.getAuthor().length() > 0) {
            infoBuffer.write(authorStart);
            writeEscapedInfo(infoBuffer, summaryInfo.getAuthor());
            infoBuffer.write(125);
        }
        if (summaryInfo.getKeywords() != null && summaryInfo.getKeywords().length() > 0) {
            infoBuffer.write(keywordsStart);
            writeEscapedInfo(infoBuffer, summaryInfo.getKeywords());
            infoBuffer.write(125);
        }
        if (summaryInfo.getComments() != null && summaryInfo.getComments().length() > 0) {
            infoBuffer.write(commentStart);
            writeEscapedInfo(infoBuffer, summaryInfo.getComments());
            infoBuffer.write(125);
        }
        // The creator goes into a \doccomm group after the "Creator: " prefix.
        if (creator != null && creator.length() > 0) {
            infoBuffer.write(docCommentStart);
            infoBuffer.write(creatorPrefix);
            infoBuffer.write(BaseUtils.toBytes(creator));
            infoBuffer.write(125);
        }
        if (summaryInfo.getCreated() != null) {
            infoBuffer.write(createTimeStart);
            writeInfoDate(summaryInfo.getCreated());
        }
        infoBuffer.write(revTimeStart);
        writeInfoDate(getPrintDate());
        infoBuffer.write(125);
        infoBuffer.writeTo(bodyBuffer);
        infoBuffer = null;
    }

    @Override
    int writeCrossTab(CrossTab crossTab, int yStartOffset) throws com.inet.report.permissions.PermissionDeniedException {
        // Starts a new row list and remembers the crosstab so description cells can reach its
        // description section.
        crossTabRows = new IntList();
        this.crossTab2 = crossTab;
        return super.writeCrossTab(crossTab, yStartOffset);
    }

    @Override
    public void setColor(Color color) {
        // Mirrors the color into the EMF writer; imageEncoder must already exist, created for a
        // bean, a chart or by getImageEncoder.
        super.setColor(color);
        imageEncoder.setColor(color);
    }

    @Override
    public void setFont(Font font) {
        // Same precondition as setColor: the font also goes to the EMF writer.
        super.setFont(font);
        imageEncoder.setFont(font);
    }

    /**
     * Encodes the image with WmfWriter when format is not the "emf" literal. Returns null for a
     * null image, an encoder failure or that literal.
     */
    private static byte[] toWmfBytes(Image image, String format) {
        if (image == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
            return null;
        }
        byte[] imageBytes = null;
        if (format != "emf") {
            WmfWriter encoder = new WmfWriter();
            try {
                encoder.write(image, 0, 0);
                imageBytes = encoder.toByteArray();
                encoder.close();
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
                return null;
            }
        }
        return imageBytes;
    }

    /**
     * Add a picture
     *
     * @param value
     *            the image or the image data
     * @param element
     *            The Element holding information about the Image to be added
     * @param cache
     *            true if the converted data are cached
     */
    private void writeImageData(final Object value, final Element element, final boolean cache) {
        // Writes bytes or an Image as an EMF picture inside an absolutely positioned frame.
        if (value == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        // Twips to hundredths of a millimetre: 2540/1440 reduces to 127/72, so 1440 twips give
        // 2540.
        final int transWidth = element.width * 127 / 72;
        final int transHeight = element.height * 127 / 72;
        // default offset of page-margins
        final int boxStartX = element.x + sectionX + marginX + borderX;
        final int boxStartY = element.y + this.sectionY + marginY + borderY;

        // With caching on, the key is the value object itself and the stored value is the hex
        // text.
        Object cached = cache ? imageCache.get(value) : null;
        byte[] d;
        if (cached == null) {
            byte[] raw;
            if (value instanceof Image) {
                raw = toWmfBytes((Image) value, "emf");
                if (raw == null) {
                    return;
                }
            } else {
                if (!(value instanceof byte[])) {
                    BaseUtils.error("error image type " + value.getClass());
                    return;
                }
                raw = (byte[]) value;
            }
            d = convertHex(raw);
            if (cache) {
                imageCache.put(value, d);
            }
        } else {
            d = (byte[]) cached;
        }
        PdfBuffer out = new PdfBuffer();
        int borderWidth = 0;
        int foreColor = rowX(element.resolveForeColor(this));
        boolean shaded = element.resolveDropShadow(this);
        // A shadow without a fore color is drawn black.
        if (shaded && foreColor == -1) {
            foreColor = 0;
        }
        if (foreColor != -1 && //
                (element.resolveTopLineStyle(this) != 0 || element.resolveRightLineStyle(this) != 0 || element.resolveBottomLineStyle(this) != 0 || //
                        element.resolveLeftLineStyle(this) != 0 || shaded)) {
            // Width 15 is kept; above 150 it is capped, above 75 halved, and 0 or less becomes 15:
            // 100 gives 50, 300 gives 75.
            borderWidth = element.resolveLineWidth(this);
            if (borderWidth != 15) {
                if (borderWidth > 150) {
                    borderWidth = 150;
                }
                if (borderWidth > 75) {
                    borderWidth /= 2;
                } else if (borderWidth <= 0) {
                    borderWidth = 15;
                }
            }
        }
        out.write(pardTag);
        // The frame widens by one border width on each side, plus one more with a shadow.
        final int pictWidth = shaded ? element.width + 3 * borderWidth : element.width + 2 * borderWidth;
        writeFrameAnchors(out);
        writeAbsRect(out, boxStartX, boxStartY, pictWidth, element.height, false);
        out.write(pictStart);
        out.writeNumber(transWidth);
        out.write(pictHeightTag);
        out.writeNumber(transHeight);
        if (borderWidth != 0) {
            int colorIndex = getColorIndex(foreColor);
            out.write(boxTag);
            out.writeNumber(borderWidth);
            out.write(borderColorTag);
            out.writeNumber(colorIndex);
        }
        if (shaded) {
            out.write(borderShadowTag);
        }
        out.write(emfBlipTag);
        // Three layer entries: the opening tags, the hex array as it is, and the closing tags.
        addContent(0, out);
        addContent(0, d);
        addContent(0, pictureTagsStart);
    }

    /**
     * Add a picture with the border settings of a bean.
     *
     * @param data the EMF data
     * @param frameWidth not used
     * @param frameHeight not used
     * @param imageWidth the image width
     * @param imageHeight the image height
     * @param foreColor the border color
     * @param shaded true for a drop shadow
     * @param lineWidth the border width
     * @param lineStyleTop top border style
     * @param lineStyleBottom bottom border style
     * @param lineStyleLeft left border style
     * @param lineStyleRight right border style
     */
    void writeImageEx(Object data, int frameWidth, int frameHeight, int imageWidth, int imageHeight, int foreColor, boolean shaded, int lineWidth,
                      int lineStyleTop, int lineStyleBottom, int lineStyleLeft, int lineStyleRight) {
        // Like writeImageData, but for a bean's graphics image: position from elementX/Y plus
        // margins and sizes from the passed image size.
        if (data == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        int transWidth = imageWidth * 127 / 72;
        int transHeight = imageHeight * 127 / 72;
        int boxStartX = elementX + marginX;
        int boxStartY = elementY + marginY;
        byte[] d = convertHex((byte[]) data);
        PdfBuffer out = new PdfBuffer();
        if (shaded && foreColor == -1) {
            foreColor = 0;
        }
        // The width is normalized only when a border or shadow applies and it is not 15; otherwise
        // the passed value is used as is, so 0 from flushImage writes no \box.
        if (foreColor != -1 && (lineStyleTop != 0 || lineStyleRight != 0 || lineStyleBottom != 0 || lineStyleLeft != 0 || shaded) && lineWidth != 15) {
            if (lineWidth > 150) {
                lineWidth = 150;
            }
            if (lineWidth > 75) {
                lineWidth /= 2;
            } else if (lineWidth <= 0) {
                lineWidth = 15;
            }
        }
        // Skips \pard when writeFrame flagged a pending image start; the flag is cleared at the
        // end.
        if (!imageStartPending) {
            out.write(pardTag);
        }
        int pictWidth = shaded ? imageWidth + 3 * lineWidth : imageWidth + 2 * lineWidth;
        writeFrameAnchors(out);
        writeAbsRect(out, boxStartX, boxStartY, pictWidth, imageHeight, false);
        out.write(pictStart);
        out.writeNumber(transWidth);
        out.write(pictHeightTag);
        out.writeNumber(transHeight);
        if (lineWidth != 0) {
            int colorIndex = getColorIndex(foreColor);
            out.write(boxTag);
            out.writeNumber(lineWidth);
            out.write(borderColorTag);
            out.writeNumber(colorIndex);
        }
        if (shaded) {
            out.write(borderShadowTag);
        }
        out.write(emfBlipTag);
        addContent(0, out);
        addContent(0, d);
        addContent(0, pictureTagsStart);
        imageStartPending = false;
    }

    /**
     * Snapshot of layer sizes, formatting flags and the pending page total, written by
     * storeSavePoint and read back by restoreSavePoint.
     */
    static class RendererRtfSavePoint extends ReportContext2.RendererSavePoint {
        int[] bufferSizes = new int[3];
        boolean bold;
        boolean italic;
        int colorIndex;
        boolean underline;
        boolean strike;
        PageTotal pageTotal;
    }

    @Override
    ReportContext2.RendererSavePoint createSavePoint() {
        return new RendererRtfSavePoint();
    }

    @Override
    void storeSavePoint(ReportContext2.RendererSavePoint point) {
        RendererRtfSavePoint rtfPoint = (RendererRtfSavePoint) point;
        for (int i = 0; i < 3; i++) {
            rtfPoint.bufferSizes[i] = pageBuffers[i].size();
        }
        rtfPoint.bold = boldOn;
        rtfPoint.italic = italicOn;
        rtfPoint.colorIndex = currentColorIndex;
        rtfPoint.underline = underlineOn;
        rtfPoint.strike = strikeOn;
        rtfPoint.pageTotal = pendingSavePoint;
    }

    @Override
    void restoreSavePoint(ReportContext2.RendererSavePoint point) {
        // Entries added to the layers after the snapshot are removed; bytes written into buffers
        // that already existed stay.
        RendererRtfSavePoint rtfPoint = (RendererRtfSavePoint) point;
        for (int i = 0; i < 3; i++) {
            pageBuffers[i].setSize(rtfPoint.bufferSizes[i]);
        }
        boldOn = rtfPoint.bold;
        italicOn = rtfPoint.italic;
        currentColorIndex = rtfPoint.colorIndex;
        underlineOn = rtfPoint.underline;
        strikeOn = rtfPoint.strike;
        pendingSavePoint = rtfPoint.pageTotal;
    }

    @Override
    boolean usesCellLayout() {
        // Crosstabs arrive as cell grids and are written as RTF tables in writeCrossTabCells.
        return true;
    }

    @Override
    public boolean isGraphicsBased() {
        return false;
    }

    @Override
    void writeCrossTabCells(CrossTabCell[][] cells, PdfBuffer out) throws com.inet.report.permissions.PermissionDeniedException {
        // The grid has one extra row and column beyond the table that only supply the right and
        // bottom borders, hence the -1.
        this.cellGrid = cells;
        rowCount = this.cellGrid.length - 1;
        columnCount = this.cellGrid[0].length - 1;
        PdfBuffer table = writeCrossTabTable();
        // The table goes into layer 0 and becomes the current buffer.
        if (table != null) {
            addContent(0, table);
        }
        setBuffer(table);
        // The table group ends with a brace that closes any formatting set inside, so the tracked
        // flags are reset to match and the next run writes its tags again.
        boldOn = false;
        italicOn = false;
        strikeOn = false;
        underlineOn = false;
        currentColorIndex = -1;
    }

    private PdfBuffer writeCrossTabTable() throws com.inet.report.permissions.PermissionDeniedException {
        PdfBuffer out = new PdfBuffer();
        int leftWidth = 0;
        int rightWidth = 0;
        // leftWidth is the first visible left line width in column 0, skipping cells of types 203
        // and 205.
        for (int row = 0; row < rowCount; row++) {
            CrossTabCell cell = cellGrid[row][0];
            if (cell.type != 203 && cell.type != 205) {
                Line line = cell.leftLine;
                if (line != null && line.leftLineStyle != 0 && line.lineWidth > 0) {
                    leftWidth = line.lineWidth;
                    break;
                }
            }
        }
        // rightWidth comes from the extra column, whose left line is the table's right border.
        for (int row = 0; row < rowCount; row++) {
            Line line = cellGrid[row][columnCount].leftLine;
            if (line != null && line.leftLineStyle != 0 && line.lineWidth > 0) {
                rightWidth = line.lineWidth;
                break;
            }
        }
        // Padding is 60 without outer borders, half the one border plus 15 with one, otherwise the
        // larger of the mean width and 60: left 200 and right 100 give 150, left 20 and right 40
        // give 60.
        int padding;
        if (leftWidth == 0 && rightWidth == 0) {
            padding = 60;
        } else if (leftWidth == 0) {
            padding = rightWidth / 2 + 15;
        } else if (rightWidth == 0) {
            padding = leftWidth / 2 + 15;
        } else {
            padding = Math.max((leftWidth + rightWidth) / 2, 60);
        }
        // The last column edge moves in by the padding, which is kept in bottomRowHeight for image
        // frames.
        columnPositions[columnCount] -= padding;
        bottomRowHeight = padding;
        // Every edge is rounded down to a multiple of 20: 1234 becomes 1220.
        for (int i = 0; i < columnPositions.length; i++) {
            columnPositions[i] -= columnPositions[i] % 20;
        }
        // Cells get a 40-twip gap; the table starts at the first cell's absolute position.
        int gap = 40;
        int x = cellGrid[0][0].x + marginX + borderX + sectionX;
        int y = cellGrid[0][0].y + marginY + borderY + sectionY;
        out.write(123);
        for (int row = 0; row < rowCount; row++) {
            int height = rowPositions[row + 1] - rowPositions[row];
            // The second-last row, unless it is the first, is made at least as tall as the row
            // above and the difference goes into tableHeightAdjustment: heights 300 then 250 give
            // 300 and add 50.
            if (row == rowCount - 2 && row > 0) {
                int previousHeight = rowPositions[row] - rowPositions[row - 1];
                if (height < previousHeight) {
                    tableHeightAdjustment += previousHeight - height;
                    height = previousHeight;
                }
            }
            writeCrossTabRow(x, y, row, height, gap, out);
        }
        out.write(125);
        return out;
    }

    private void writeCrossTabRow(int x, int y, int row, int height, int gap, PdfBuffer out) throws com.inet.report.permissions.PermissionDeniedException {
        // All cell definitions of a row come before its contents, hence the two loops. The row
        // sits absolutely at x + gap and y, with the height negated for an exact height, a gap of
        // 40 and a left edge of -gap.
        out.write(rowStartTag);
        out.write(rowIndexTag);
        out.writeNumber(row);
        out.write(rowVertPageTag);
        out.write(rowPageRelTag);
        out.write(rowPosXTag);
        out.writeNumber(x + gap);
        out.write(rowPosYTag);
        out.writeNumber(y);
        // negative height means it is fixed
        out.write(rowHeightTag);
        out.writeNumber(-height);
        out.write(rowGapTag);
        out.writeNumber(gap);
        out.write(rowLeftTag);
        out.writeNumber(-gap);
        for (int column = 0; column < columnCount; column++) {
            writeCellDefinition(cellGrid[row][column], out);
        }
        for (int column = 0; column < columnCount; column++) {
            writeCellContent(cellGrid[row][column], out, row);
        }
        out.write(rowEndTag);
    }

    /**
     * Placeholder that keeps the number of \cell tags equal to the row's definitions.
     */
    private static void writeEmptyCell(PdfBuffer out) {
        out.write(pardTag);
        out.write(inTableTag);
        out.write(cellEndTag);
    }

    private void writeCellContent(CrossTabCell cell, PdfBuffer out, int row) throws com.inet.report.permissions.PermissionDeniedException {
        if (cell == null) {
            return;
        }
        // Cells covered by a span write nothing, except the continuation in the origin's column of
        // a multi-row span, which writes an empty cell matching its \clvmrg definition.
        if (cell.getSpanOrigin() != null) {
            if (cell.getSpanOrigin().column == cell.column && cell.getSpanOrigin().rowSpan != 1) {
                writeEmptyCell(out);
            }
            return;
        }
        // A suppressed cell keeps its place as an empty cell.
        if (isCellSuppressed(cell)) {
            writeEmptyCell(out);
            return;
        }
        // 60 twips inner indent on both sides, unless a prompt row header sets its own.
        int leftIndent = 60;
        int rightIndent = 60;
        out.write(pardTag);
        out.write(inTableTag);
        switch (cell.type) {
            case 201: {
                FieldElement[] fields = ((CrossTabFieldCell) cell).fields;
                boolean onePiece = false;
                // Several fields share one cell, each as its own paragraph; previous borders are
                // reset so one field's borders do not carry over to the next.
                if (fields.length > 1) {
                    resetPreviousBorders();
                    onePiece = true;
                }
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i] == null) {
                        BaseUtils.error("fields[" + i + "]==null");
                    } else if (!fields[i].resolveSuppress(this)) {
                        Object value = null;
                        String text;
                        try {
                            // Values are formatted unless the manual format already made them a
                            // String. On error the text is empty, and a null value takes the
                            // field's static text.
                            value = getValue(false, fields[i].field);
                            value = Element.evaluateManualFormat(this, fields[i].getManualFormatFormula(), value, fields[i].field);
                            if (value instanceof String) {
                                text = (String) value;
                            } else {
                                text = fields[i].format(this, value);
                            }
                        } catch (Throwable e) {
                            BaseUtils.printStackTrace(e);
                            text = "";
                        }
                        if (value == null) {
                            text = fields[i].text;
                        }
                        // Integer.MIN_VALUE writes no line spacing tag.
                        writeTextRun(out, fields[i], text, i > 0, leftIndent, rightIndent, Integer.MIN_VALUE, onePiece, null);
                    }
                }
                break;
            }
            case 202: {
                CrossTabTextCell textCell = (CrossTabTextCell) cell;
                boolean hyperlinked = textCell.text.hyperlinkUrl != null && textCell.text.hyperlinkUrl.length() != 0;
                // All paragraphs of the text share one hyperlink field, opened here and closed
                // after the loop.
                writeParagraphStart(out, textCell.text, Integer.MIN_VALUE, leftIndent, rightIndent, hyperlinked);
                for (int i = 0; i < textCell.text.paragraphs.length; i++) {
                    Paragraph paragraph = textCell.text.paragraphs[i];
                    int align = paragraph.horAlign;
                    // Row headers under indentRowHeaders, and unaligned paragraphs, are left
                    // aligned (1).
                    if (textCell.column == 0 && CrossTabOptions.indentRowHeaders) {
                        align = 1;
                    } else if (align == 0) {
                        align = 1;
                    }
                    writeAlignTag(out, align, false);
                    int firstLineIndent = paragraph.getFirstLineIndent();
                    if (firstLineIndent != 0) {
                        out.write(BaseUtils.toBytes("\\fi"));
                        out.writeNumber(firstLineIndent);
                    }
                    // An absolute spacing is written now; a relative one waits for the first
                    // part's font metrics.
                    lineSpacingAbsolute = paragraph.getLineSpacingAbsolute();
                    if (lineSpacingAbsolute == Integer.MIN_VALUE) {
                        lineSpacingFactor = paragraph.getLineSpacingRelative();
                    } else {
                        writeLineSpacing(out, lineSpacingAbsolute, false);
                        lineSpacingFactor = 1.0;
                    }
                    for (int j = 0; j < paragraph.parts.length; j++) {
                        AbstractFontElement part = paragraph.parts[j];
                        if (part.text != null && part.text.length() != 0) {
                            // Spacing is (ascent + descent + leading) × factor: ascent 200,
                            // descent 50, leading 0 and factor 0.5 give 125, and the first
                            // paragraph also gets \sb75 so its first line keeps the full ascent.
                            if (j == 0 && lineSpacingAbsolute == Integer.MIN_VALUE && lineSpacingFactor != 1.0) {
                                FontMetrics metrics = part.resolveFontMetrics(this);
                                int ascent = metrics.getAscent();
                                lineSpacingAbsolute = (int) ((ascent + metrics.getDescent() + metrics.getLeading()) * lineSpacingFactor);
                                writeLineSpacing(out, lineSpacingAbsolute, false);
                                if (i == 0) {
                                    int spaceBefore = ascent - lineSpacingAbsolute;
                                    if (spaceBefore > 0) {
                                        out.write(BaseUtils.toBytes("\\sb"));
                                        out.writeNumber(spaceBefore);
                                    }
                                }
                            }
                            // Reset so the later parts of this paragraph write no spacing again.
                            lineSpacingAbsolute = Integer.MIN_VALUE;
                            lineSpacingFactor = 1.0;
                            writeFontElement(out, part, hyperlinked);
                        }
                    }
                }
                if (hyperlinked) {
                    out.write(hyperlinkClose);
                }
                break;
            }
            case 203: {
                // Description cells span cell.rowSpan rows. The first non-suppressed element of
                // type 35, 36, 38 or 46 in the description section is drawn and ends the search; a
                // line (37) is drawn without ending it.
                int height = rowPositions[row + cell.rowSpan] - rowPositions[row];
                if (crossTab2 != null) {
                    Element[] elements = crossTab2.getDescriptionSection().getElements();
                    boolean written = false;
                    for (int i = 0; i < elements.length && !written; i++) {
                        Element element = elements[i];
                        if (!Element.evaluateSuppress(this, element.getSuppressFormula(), element.isSuppress(), element.field)) {
                            boolean writeParts = false;
                            switch (element.type) {
                                case 35:
                                case 36: {
                                    writeTextElement(element, out, height, writeParts);
                                    written = true;
                                    break;
                                }
                                case 37: {
                                    Line line = (Line) element;
                                    int lineX1 = line.x;
                                    int lineY1 = line.y;
                                    int lineX2 = line.x2;
                                    int lineY2 = line.y2;
                                    // Line coordinates are relative to the crosstab's first cell,
                                    // so its position is added with the page offsets; the line
                                    // goes to layer 1.
                                    writeDrawLineBox(1, lineX1 + (marginX + borderX + sectionX + cellGrid[0][0].x), lineY1 + (marginY + borderY + this.sectionY + cellGrid[0][0].y),
                                            lineX2 + (marginX + borderX + sectionX + cellGrid[0][0].x), lineY2 + (marginY + borderY + this.sectionY + cellGrid[0][0].y),
                                            rowX(line.resolveForeColor(this)), line.getLineStyle(), line.getLineWidth());
                                    break;
                                }
                                case 38: {
                                    Box box = (Box) element;
                                    int lineStyle = box.resolveLeftLineStyle(this);
                                    int boxX1 = box.x;
                                    int boxY1 = box.y;
                                    int boxX2 = box.x2;
                                    int boxY2 = box.y2;
                                    int startX = boxX1 + (marginX + borderX + sectionX + cellGrid[0][0].x);
                                    int startY = boxY1 + (marginY + borderY + this.sectionY + cellGrid[0][0].y);
                                    int endX = boxX2 + (marginX + borderX + sectionX + cellGrid[0][0].x);
                                    int endY = boxY2 + (marginY + borderY + this.sectionY + cellGrid[0][0].y);
                                    int foreColor = box.resolveForeColor(this);
                                    int backColor = box.resolveBackColor(this);
                                    // Boxes are written straight into the cell buffer.
                                    writeRectBox(startX, startY, endX, endY, rowX(foreColor), rowX(backColor), lineStyle, box.resolveLineWidth(this), box.resolveDropShadow(this), out, false);
                                    written = true;
                                    break;
                                }
                                case 46: {
                                    Picture picture = (Picture) element;
                                    try {
                                        Image image = picture.resolveImage(this);
                                        if (image != null) {
                                            // Pictures are written into the cell buffer itself, so
                                            // writeImage closes the picture group there.
                                            writeImage(image, picture, "emf".equals("emf"), true, out);
                                        }
                                        written = true;
                                        break;
                                    } catch (Throwable e) {
                                        getEngine().setErrorMsg(e.getMessage());
                                        BaseUtils.printStackTrace(e);
                                        break;
                                    }
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
                break;
            }
            case 204: {
                // Prompt cells show the prompt's current value formatted by their field, passed on
                // so numbers align right.
                CrossTabPromptCell promptCell = (CrossTabPromptCell) cell;
                FieldElement fieldElement = promptCell.field;
                Object value = ((PromptField) fieldElement.field).currentValue;
                String text = fieldElement.format(this, value);
                if (CrossTabOptions.indentRowHeaders && promptCell.column == 0) {
                    leftIndent = promptCell.indent;
                }
                writeTextRun(out, fieldElement, text, false, leftIndent, rightIndent, 0, false, value);
                break;
            }
            default:
                BaseUtils.error("Unknown type of CrossTabLayoutElement " + cell.type);
                break;
        }
        out.write(cellEndTag);
    }

    /**
     * Type 201 cells are suppressed only when every field is, which also holds for an empty field
     * array; types 202 and 204 follow their single element; other types never count as suppressed.
     */
    private boolean isCellSuppressed(CrossTabCell cell) {
        boolean suppressed = false;
        switch (cell.type) {
            case 201: {
                FieldElement[] fields = ((CrossTabFieldCell) cell).fields;
                int i;
                for (i = 0; i < fields.length && fields[i].resolveSuppress(this); i++) {
                }
                if (i == fields.length) {
                    suppressed = true;
                }
                break;
            }
            case 202:
                if (((CrossTabTextCell) cell).text.resolveSuppress(this)) {
                    suppressed = true;
                }
                break;
            case 204:
                if (((CrossTabPromptCell) cell).field.resolveSuppress(this)) {
                    suppressed = true;
                }
                break;
            default:
                break;
        }
        return suppressed;
    }

    private void writeCellDefinition(CrossTabCell cell, PdfBuffer out) {
        if (cell == null) {
            BaseUtils.error("writeCTElemDef : elem==null");
            return;
        }
        // A covered cell gets a definition only as the continuation in the origin's column of a
        // multi-row span, and then takes the origin's column span.
        CrossTabCell origin = cell.getSpanOrigin();
        if (origin != null) {
            if (origin.column != cell.column || origin.rowSpan == 1) {
                return;
            }
            cell.colSpan = origin.colSpan;
        }
        // A span of 0 counts as 1; a span past the last column is cut back and logged.
        if (cell.colSpan == 0) {
            cell.colSpan = 1;
        }
        if (cell.colSpan + cell.column > columnCount) {
            BaseUtils.error("elem.colspan+elem.xIdx > col_count: " + cell.colSpan + '+' + cell.column + '>' + columnCount);
            cell.colSpan = columnCount - cell.column;
            if (cell.colSpan == 0) {
                cell.colSpan = 1;
            }
        }
        if (cell.column + cell.colSpan < 0) {
            BaseUtils.error("cross table xIdx= " + cell.column + " colspan=" + cell.colSpan);
        }
        // The right edge is relative to the first column edge: edges 1000, 2400, 3600 and a span
        // of 2 from column 0 give \cellx2600.
        int cellRight = columnPositions[cell.column + cell.colSpan] - columnPositions[0];
        if (origin == null) {
            // A multi-row origin starts a vertical merge; every origin cell is centred vertically.
            if (cell.rowSpan > 1) {
                out.write(cellMergeFirstTag);
            }
            out.write(cellVAlignCenterTag);
            writeCellBorders(cell, out, origin);
            int backColor = rowX(cell.resolveBackColor(this));
            if (backColor != -1) {
                out.write(cellBackTag);
                out.writeNumber(getColorIndex(backColor));
            }
            // Text direction is written only for cells with content: 90 degrees bottom to top, 270
            // top to bottom, anything else left to right; prompt cells take the rotation from
            // their field.
            if (!isCellSuppressed(cell)) {
                int rotation = cell.rotation;
                if (cell.type == 204) {
                    rotation = TextMetrics.getRotation(this, ((CrossTabPromptCell) cell).field);
                }
                switch (rotation) {
                    case 90:
                        out.write(cellTextBtLr);
                        break;
                    case 270:
                        out.write(cellTextTbRl);
                        break;
                    default:
                        out.write(cellTextLrTb);
                        break;
                }
            }
        } else {
            // Continuation cells take the origin's left border style and background.
            out.write(cellMergeNextTag);
            writeCellBorders(cell, out, origin);
            int backColor = rowX(origin.resolveBackColor(this));
            if (backColor != -1) {
                out.write(cellBackTag);
                out.writeNumber(getColorIndex(backColor));
            }
        }
        out.write(cellXTag);
        out.writeNumber(cellRight);
    }

    private void writeCellBorders(CrossTabCell cell, PdfBuffer out, CrossTabCell origin) {
        // Sides come from neighbouring lines: top from this cell, right from the left line of the
        // cell after the span, bottom from the top line of the cell below; the extra grid row and
        // column make these exist for the last cells. Continuation cells take the left style from
        // the origin but its color and width from the cell. Transparent colors become black.
        CrossTabCell rightCell = origin == null ? cellGrid[cell.row][cell.column + cell.colSpan] : cellGrid[cell.row][origin.column + origin.colSpan];
        CrossTabCell belowCell = cellGrid[cell.row + 1][cell.column];
        int top = getTopStyle(cell);
        int left = origin == null ? getLeftStyle(cell) : getLeftStyle(origin);
        int right = getLeftStyle(rightCell);
        int bottom = getTopStyle(belowCell);
        if (top != 0) {
            int color = rowX(getTopColor(cell));
            int width = getTopWidth(cell);
            out.write(cellBorderTopTag);
            writeBorderStyle(out, top, getColorIndex(color), width);
        }
        if (left != 0) {
            int color = rowX(getLeftColor(cell));
            int width = getLeftWidth(cell);
            out.write(cellBorderLeftTag);
            writeBorderStyle(out, left, getColorIndex(color), width);
        }
        if (right != 0) {
            int color = rowX(getLeftColor(rightCell));
            int width = getLeftWidth(rightCell);
            out.write(cellBorderRightTag);
            writeBorderStyle(out, right, getColorIndex(color), width);
        }
        if (bottom != 0) {
            int color = rowX(getTopColor(belowCell));
            int width = getTopWidth(belowCell);
            out.write(cellBorderBottomTag);
            writeBorderStyle(out, bottom, getColorIndex(color), width);
        }
    }

    /**
     * These accessors treat a missing line as no style (0), no width (0) and transparent (-1).
     */
    private static int getTopStyle(CrossTabCell cell) {
        if (cell.topLine == null) {
            return 0;
        }
        return cell.topLine.topLineStyle;
    }

    private static int getLeftStyle(CrossTabCell cell) {
        if (cell.leftLine == null) {
            return 0;
        }
        return cell.leftLine.leftLineStyle;
    }

    private static int getTopColor(CrossTabCell cell) {
        if (cell.topLine == null) {
            return -1;
        }
        return cell.topLine.foreColor;
    }

    private static int getLeftColor(CrossTabCell cell) {
        if (cell.leftLine == null) {
            return -1;
        }
        return cell.leftLine.foreColor;
    }

    private static int getTopWidth(CrossTabCell cell) {
        if (cell.topLine == null) {
            return 0;
        }
        return cell.topLine.lineWidth;
    }

    private static int getLeftWidth(CrossTabCell cell) {
        if (cell.leftLine == null) {
            return 0;
        }
        return cell.leftLine.lineWidth;
    }

    /**
     * Writes the paragraph borders of an element.
     *
     * @param element the element
     * @param out the buffer
     * @param resetBorders true to reset borders that were set by the previous paragraph
     */
    private void writeAlignment(Element element, PdfBuffer out, boolean resetBorders) {
        // Despite its name, writes paragraph borders (\brdrt and the others), not alignment.
        // Nothing is written without a visible fore color unless borders must be reset.
        int foreColor = rowX(element.resolveForeColor(this));
        if (foreColor == -1 && !resetBorders) {
            return;
        }
        int colorIndex = getColorIndex(foreColor);
        int lineWidth = element.resolveLineWidth(this);
        boolean shaded = element.resolveDropShadow(this);
        int[] styles = new int[4];
        styles[0] = element.resolveTopLineStyle(this);
        styles[1] = element.resolveRightLineStyle(this);
        styles[2] = element.resolveBottomLineStyle(this);
        styles[3] = element.resolveLeftLineStyle(this);
        // rotated text rotates the borders
        int side;
        // Rotated text shifts the sides: at 90 degrees the top tag takes the element's left style
        // and the right tag its top style; 270 shifts the other way.
        switch (TextMetrics.getRotation(this, (TextProperties) element)) {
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
            // These scaled widths are read later by writeFrame.
            cellBorderWidths[i] = scaleBorderStyle(style, lineWidth);
            if (style != 0) {
                out.write(borderTags[i]);
                writeBorderStyle(out, style, colorIndex, lineWidth);
                // Shadows are drawn on the right and bottom sides only.
                if (shaded && (i == 1 || i == 2)) {
                    out.write(borderShadowTag);
                }
            } else if (resetBorders && previousBorders[side] > 0) {
                out.write(borderTags[i]);
                writeBorderStyle(out, -1, colorIndex, lineWidth);
            }
            i++;
            side++;
        }
        // Keeps the unrotated styles for the next reset comparison.
        for (int j = 0; j < 4; j++) {
            previousBorders[j] = styles[j];
        }
    }

    private void initEncoding() {
        // Runs once. The file.encoding value must equal a code page name exactly, so "Cp1251"
        // gives index 2; any other value, or failing to read it, falls back to Cp1252 with an info
        // message.
        if (encodingIndex != -1) {
            return;
        }
        try {
            fileEncoding = SecurityUtils.getSystemProperty("file.encoding");
            encodingIndex = 0;
            while (encodingIndex < codePageNames.length && !codePageNames[encodingIndex].equals(fileEncoding)) {
                encodingIndex++;
            }
            if (encodingIndex < codePageNames.length) {
                return;
            }
        } catch (Throwable e) {
            // fall back to the default code page
        }
        BaseUtils.info("File encoding not found: default code page 1252 will be used");
        fileEncoding = "Cp1252";
        encodingIndex = 0;
    }

    private void resetPreviousBorders() {
        for (int i = 0; i < 4; i++) {
            previousBorders[i] = 0;
        }
    }

    /**
     * Null or empty text writes nothing, and null is logged in debug mode; otherwise the text goes
     * through writeRunText with the part's own font settings.
     */
    private void writeFontElement(PdfBuffer out, AbstractFontElement element, boolean hyperlinked) {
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
        writeRunText(out, element, text, hyperlinked);
    }

    /**
     * The hyperlink field is opened first so every following paragraph of the element lies inside
     * it; the caller closes it. Then spacing, indents, background and borders follow, without
     * resetting borders.
     */
    private void writeParagraphStart(PdfBuffer out, Element element, int lineSpacing, int lineStart, int lineEnd, boolean hyperlinked) {
        if (hyperlinked) {
            writeNestedField(out, element.resolveHyperlink(this));
            currentColorIndex = -1;
        }
        if (lineSpacing > 0) {
            out.write(lineSpacingTag);
            out.writeNumber(lineSpacing);
        }
        out.write(leftIndentTag);
        out.writeNumber(lineStart);
        out.write(rightIndentTag);
        out.writeNumber(lineEnd);
        int color = rowX(element.resolveBackColor(this));
        if (color != -1) {
            out.write(cellBackColorTag);
            out.writeNumber(getColorIndex(color));
        } else {
            out.write(cellBackColorTag);
            out.writeNumber(getColorIndex(color, false));
        }
        writeAlignment(element, out, false);
    }

    /**
     * With newLine a \par comes first. 2 centres, 3 aligns right, 4 justifies, any other value
     * aligns left.
     */
    private static void writeAlignTag(PdfBuffer out, int align, boolean newLine) {
        if (newLine) {
            out.write(parTag);
        }
        switch (align) {
            case 2:
                out.write(alignCenterTag);
                break;
            case 3:
                out.write(alignRightTag);
                break;
            case 4:
                out.write(alignJustifyTag);
                break;
            default:
                out.write(alignLeftTag);
                break;
        }
    }

    /**
     * A negative \absh makes the frame height exact, a positive one a minimum.
     */
    private static void writeAbsHeight(PdfBuffer out, int height, boolean fill) {
        out.write(absHeightTag);
        if (fill) {
            out.writeNumber(-height);
        } else {
            out.writeNumber(height);
        }
    }

    private void writeTrailingPages() {
        // Page 1 becomes the header from bodyBuffer followed by its own bytes. With fewer than two
        // pages an error is logged and no header is attached. The closing bytes go into page
        // getPageCount() - 1, so page 3 when getPageCount() returns 4.
        int lastPage = getPageCount() - 1;
        if (lastPage < 1) {
            BaseUtils.error("rtf export : page count < 2 :" + (lastPage + 1));
            return;
        }
        byte[] firstPage = getPageBytes(1);
        bodyBuffer.write(firstPage);
        writePage(1, bodyBuffer);
        bodyBuffer = null;
        insertIntoPage(emptyParEnd, -1, lastPage - 1);
    }

    private void insertIntoPage(byte[] data, int offset, int pageIndex) {
        // pageIndex is 0-based and page numbers 1-based. A page already ending with a paragraph
        // tag gets a single brace instead of data. Offset -1 appends; otherwise the page is split
        // there: a 10-byte page, offset 4 and 3 bytes give page[0..3], the data, page[4..9].
        byte[] page = getPageBytes(pageIndex + 1);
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
        setPageBytes(pageIndex + 1, result);
    }

    @Override
    void suppressSection(Section section) {
        // Marks the section so a later removeSection does not roll its content back.
        super.suppressSection(section);
        sectionHeaderWritten = true;
    }

    private void writeRectBoxBody(PdfBuffer out, final int minx, final int miny, //
                                  final int width, final int height, //
                                  final int rectBackColor, final int rectStyle, //
                                  final int rectForeColor, final int rectWidth) {
        // Writes one complete rectangle: geometry, fill, then an outline in the border color with
        // dash or dot style, or in the fill color when there is no border. Width 0 writes no width
        // tag.
        writeDrawLineStart(out);
        out.write(drawRectTag);
        out.write(drawPosXTag);
        out.writeNumber(minx);
        out.write(drawPosYTag);
        out.writeNumber(miny);
        out.write(drawSizeXTag);
        out.writeNumber(width);
        out.write(drawSizeYTag);
        out.writeNumber(height);
        writeFillRect(out, rectBackColor);

        if (rectStyle != 0) {
            // border settings
            if (rectStyle == 3) {
                out.write(drawLineDashTag);
            } else if (rectStyle == 4) {
                out.write(drawLineDotTag);
            }
            writeColorRect(out, rectForeColor);
        } else {
            writeColorRect(out, rectBackColor);
        }
        if (rectWidth != 0) {
            out.write(drawLineWidthTag);
            out.writeNumber(rectWidth);
        }
        out.write(125);
    }

    @Override
    public FontMetricsBase getFontMetrics(String family, int style, int size, String text) {
        // style & 3 keeps the bits that writeRunText reads as bold (1) and italic (2).
        int fontStyle = style & 3;
        int charset = 0;
        String name = resolveFontName(family);
        FontMetricsBase font = fontFactory.createFont(name, fontStyle, size, false);
        // For type 36 elements in a Unicode font with no leading, the leading is set to 17.
        if (getCurrentElement().type == 36 && isUnicodeFont(name) && font.getLeading() == 0) {
            font.setLeading(17);
        }
        // Each font asked for during layout is registered in the font table with charset 0, and
        // its number stored in imageKeys under the metrics object; render looks it up there.
        int index = getFontIndex(name, charset);
        imageKeys.put(font, new Integer(index));
        return font;
    }

    private int writeTextElement(Element fieldElement, PdfBuffer buffer, int yStartOffset) throws com.inet.report.permissions.PermissionDeniedException {
        // Writes \pard and adds the buffer to layer 0 itself.
        return writeTextElement(fieldElement, buffer, yStartOffset, true);
    }

    /**
     * Processes a text or field element.
     *
     * @param fieldElement
     *            the element.
     * @param buffer
     *            the PdfBuffer to that the commands are written.
     * @param yStartOffset
     *            top of text to drawn in twips.
     * @param writePartsOnePerBuffer
     *            true if a paragraph start is written and the buffer is added to the page.
     *
     * @return the bottom of the text in twips or 0 if nothing was written
     * @throws com.inet.report.permissions.PermissionDeniedException
     */
    private int writeTextElement(Element fieldElement, PdfBuffer buffer, int yStartOffset, final boolean writePartsOnePerBuffer)
            throws com.inet.report.permissions.PermissionDeniedException {
        // pendingText stays true only if render is never called for this element; hasBottomBorder
        // is set again by writeFrame.
        pendingText = true;
        hasBottomBorder = false;
        setBuffer(buffer);
        beginElement(fieldElement);
        // The layout gives the text height in twips; 0 means nothing to draw.
        int textHeight2 = fieldFormatter.layout(fieldElement, yStartOffset, true);
        lastElementHeight = textHeight2;
        final boolean isField = fieldElement.type == 36;

        if (isField) {
            // Fields with value type 3 position the graphics at the element, and writeFrame then
            // skips its plain frame.
            if (((FieldElement) fieldElement).resolveValueType(this) == 3) {
                this.elementX = fieldElement.x + sectionX + borderX;
                elementY = fieldElement.y + this.sectionY + borderY;
                pendingFieldRun = true;
            }
            // Restores list id and level from the field's stacks so a list can continue across
            // fields.
            listLevel = 0;
            loadListState(fieldElement, null);
        }
        // With a visible height and width, \pard starts the paragraph, the frame is written and
        // the layouter calls render for each piece.
        if (textHeight2 > 0 && fieldElement.width > 0) {
            if (writePartsOnePerBuffer) {
                buffer.write(pardTag);
                addContent(0, buffer);
            }
            writeFrame(fieldElement.x, fieldElement.y, fieldElement.width, textHeight2, fieldElement, buffer);

            String link = fieldElement.resolveHyperlink(this);
            if (link != null && link.trim().length() == 0) {
                link = null;
            }
            if (link != null) {
                writeNestedField(buffer, link);
                currentColorIndex = -1;
            }
            // While inElementRun is set, images write crop tags; pictureBounds limits images
            // embedded in the text.
            inElementRun = true;
            pictureBounds[0] = fieldElement.x;
            pictureBounds[1] = fieldElement.y;
            pictureBounds[2] = fieldElement.width;
            pictureBounds[3] = textHeight2;
            fieldFormatter.render(fieldElement);
            // Fields inside a list save the current list id and level for the next field; others
            // clear them.
            if (fieldElement instanceof FieldElement) {
                if (fieldElement.inList) {
                    storeListState(fieldElement);
                    listLevel = 0;
                } else {
                    clearListState(fieldElement);
                }
            }

            if (link != null) {
                writeNestedFieldEnd(buffer);
                currentColorIndex = -1;
            }
            // A text element that rendered nothing but has a bottom border gets \fs2 so the empty
            // paragraph stays small.
            if (!isField && pendingText && hasBottomBorder) {
                buffer.write(fontSize2Tag);
            }
            buffer.write(parTag);
            // Rotated frames end with the left-to-right direction tag so the next frame starts
            // from the default.
            if (TextMetrics.getRotation(this, (TextProperties) fieldElement) != 0) {
                buffer.write(BaseUtils.toBytes("\\frmtxlrtb")); // lr-tb
            }
            this.elementY = 0;
            this.elementX = 0;
            inElementRun = false;
            pendingFieldRun = false;
            return fieldElement.y + textHeight2;
        }
        // Nothing visible: only a hyperlink area is placed and 0 is returned.
        String link = fieldElement.resolveHyperlink(this);
        if (link != null && link.trim().length() == 0) {
            link = null;
        }
        if (link != null) {
            writeHyperlinkArea(fieldElement.x, fieldElement.y, fieldElement.width, textHeight2, fieldElement, null);
        }
        this.elementY = 0;
        this.elementX = 0;
        pendingFieldRun = false;
        return 0;
    }

    @Override
    public final void render(final LayoutElement layoutElement, final int x, final int y, final int align) {
        // Cleared by every layout element, which tells writeTextElement that something was
        // rendered.
        this.pendingText = false;
        switch (layoutElement.getType()) {
            case 1: {
                this.pendingText = false;
                final TextChunk string = (TextChunk) layoutElement;
                // Inside a list, lines below level 9 are skipped; after a bullet the item start is
                // written, otherwise a pending frame is reopened after \pard. Outside lists a
                // pending frame is rewritten once.
                if (listLevel > 0) {
                    if (skipNextLine) {
                        return;
                    }
                    if (pendingParagraph) {
                        currentList.writeItemStart(x, listLevel, getBuffer());
                    } else if (pendingText2) {
                        getBuffer().write(pardTag);
                        writeFrame(getCurrentElement().x, getCurrentElement().y, getCurrentElement().width, lastElementHeight, getCurrentElement(), getBuffer());
                    }
                } else if (pendingText2) {
                    writeFrame(getCurrentElement().x, getCurrentElement().y, getCurrentElement().width, lastElementHeight, getCurrentElement(), getBuffer());
                    pendingText2 = false;
                }
                final int textDir = TextMetrics.getRotation(this, (TextProperties) getCurrentElement());
                final FontMetricsBase font = string.getFont();
                final FontKey key = string.getStyle();
                // An unregistered font falls back to number 0.
                final Integer fontIndexValue = (Integer) imageKeys.get(font);
                int fontIndex = 0;
                if (fontIndexValue != null) {
                    fontIndex = fontIndexValue;
                }
                final int color = getColorIndex(rowX(key.getColor()));
                final int styles = key.getStyle();
                // Style bit 1 is bold, bit 2 italic.
                final boolean bold = (styles & 1) != 0;
                final boolean italic = (styles & 2) != 0;
                final int fontSize = font.getSize();
                final boolean underline = key.isUnderline();
                final boolean strike = key.isStrikeout();
                // After a line break with relative spacing, or for a font with a spacing type, the
                // spacing comes from this font: ascent 180, descent 40, leading 20 and factor 1.5
                // give 360. Spacing types other than 0 write it as exact.
                if (lineSpacingAbsolute == Integer.MIN_VALUE && (font.getSpacingType() != 0 || lineSpacingFactor != 1.0)) {
                    final int fontAscent = font.getAscent();
                    lineSpacingAbsolute = (int) ((fontAscent + font.getDescent() + font.getLeading()) * lineSpacingFactor);
                    PdfBuffer textBuffer = getBuffer();
                    writeLineSpacing(textBuffer, lineSpacingAbsolute, font.getSpacingType() != 0);
                    // After an empty line the first line gets space before when its ascent exceeds
                    // the spacing.
                    if (fieldSpacingBefore && string.isFirstLine()) {
                        final int spaceBefore = fontAscent - lineSpacingAbsolute;
                        if (spaceBefore > 0) {
                            textBuffer.write(BaseUtils.toBytes("\\sb"));
                            textBuffer.writeNumber(spaceBefore);
                        }
                    }
                }
                // Reset so the spacing is written only once per line break.
                lineSpacingAbsolute = Integer.MIN_VALUE;
                lineSpacingFactor = 1.0;
                writeTextChunk(string, color, fontIndex, bold, italic, fontSize, textDir, underline, strike);
                afterParagraphEnd = false;
                break;
            }
            case 2: {
                // Records whether the break was an empty line and its raw text.
                lineSpacingFactor = 0.0;
                final LineBreakElement lineBreak = (LineBreakElement) layoutElement;
                fieldSpacingBefore = lineBreak.isEmptyLine();
                rawTextMode = lineBreak.isRaw();
                rawText = lineBreak.getRawText();
                PdfBuffer textBuffer = getBuffer();
                // A raw break that is not an empty line copies the raw text and skips paragraph
                // handling.
                if (rawTextMode && !fieldSpacingBefore) {
                    textBuffer.write(this.rawText.getBytes());
                    lineSpacingFactor = 1.0;
                } else {
                    boolean startOnNewLine = false;
                    // Empty lines write no \par; fieldSpacingBefore then adds space before the
                    // next line.
                    if (!fieldSpacingBefore) {
                        textBuffer.write(parTag);
                        // The first break after a list resets paragraph properties with \pard and
                        // asks for a new frame.
                        if (listLevel == 0 && afterParagraphEnd && !rawTextMode) {
                            textBuffer.write(pardTag);
                            pendingText2 = true;
                        }
                        // A hard break outside lists makes writeAlignTag write another \par before
                        // the alignment tag.
                        if (!lineBreak.isSoftBreak() && listLevel == 0 && !afterParagraphEnd) {
                            startOnNewLine = true;
                        }
                    }
                    writeAlignTag(textBuffer, align, startOnNewLine);
                    int firstLineIndent = lineBreak.getFirstLineIndent();
                    if (firstLineIndent != 0) {
                        textBuffer.write(BaseUtils.toBytes("\\fi"));
                        textBuffer.writeNumber(firstLineIndent);
                    }
                    // An absolute spacing is written now; a relative one is kept for the next text
                    // chunk.
                    lineSpacingAbsolute = lineBreak.getLineSpacingAbsolute();
                    if (lineSpacingAbsolute == Integer.MIN_VALUE) {
                        lineSpacingFactor = lineBreak.getLineSpacingRelative();
                    } else {
                        writeLineSpacing(textBuffer, lineSpacingAbsolute, false);
                        lineSpacingFactor = 1.0;
                    }
                }
                pendingParagraph = false;
                afterParagraphEnd = false;
                break;
            }
            case 3:
                // Bullets are written only inside a list and not while lines are being skipped.
                if (listLevel > 0 && !skipNextLine) {
                    pendingParagraph = true;
                    final BulletChunk bullet = (BulletChunk) layoutElement;
                    currentList.setIndent(x, listLevel);
                    currentList.writeBullet(bullet, listLevel, getBuffer());
                }
                break;
            case 4: {
                final LevelMarker marker = (LevelMarker) layoutElement;
                // Levels deeper than 9 are not written; their content is skipped until the
                // matching end marker.
                if (marker.isStart()) {
                    if (listLevel == 9) {
                        skipNextLine = true;
                        break;
                    }
                    listLevel++;
                    // The first level starts a new list: the previous list, if any, is flushed to
                    // the tables first, and the next chunk reopens the frame.
                    if (listLevel == 1) {
                        listTableBuffer = getListTableBuffer();
                        int listId = nextListId();
                        if (currentList != null) {
                            currentList.writeListTable(listTableBuffer);
                            currentList.writeListOverride(getListOverrideBuffer());
                        }
                        currentList = createList(listId, getCurrentElement().x);
                        pendingText2 = true;
                    }
                    currentList.addLevel(marker.getBulletStyle(), listLevel);
                } else {
                    if (skipNextLine) {
                        skipNextLine = false;
                        break;
                    }
                    listLevel--;
                    // Closing the last level writes the list to the override and list tables.
                    if (listLevel == 0) {
                        currentList.writeListOverride(getListOverrideBuffer());
                        currentList.writeListTable(listTableBuffer);
                        currentList = null;
                        afterParagraphEnd = true;
                    }
                }
                pendingParagraph = false;
                break;
            }
            case 6: {
                // Images in text go through a temporary Picture, limited to pictureBounds
                // converted to pixels (twips / 15).
                final Picture pic = new Picture(this, null);
                Image image = ((ImageBox) layoutElement).getImage();
                int desiredWidth = ((ImageBox) layoutElement).getWidth();
                int desiredHeight = ((ImageBox) layoutElement).getHeight();
                int scaledImageWidth = image.getWidth(ImageObservers.observer);
                int x2 = pictureBounds[0];
                int y2 = pictureBounds[1];
                int width2 = pictureBounds[2] / 15;
                int height2 = pictureBounds[3] / 15;
                if (width2 > desiredWidth) {
                    width2 = desiredWidth;
                    x2 = x;
                }
                if (height2 > desiredHeight) {
                    height2 = desiredHeight;
                    y2 = y;
                }
                // A narrower area crops the image equally on both sides, scaled to its pixel
                // width: desired 200, available 150 and image width 400 give round(50 / (2 × 0.5))
                // = 50 pixels each side.
                if (width2 < desiredWidth) {
                    // crop the image on both sides
                    int left = (int) Math.round((desiredWidth - width2) / (2.0 * (1.0 * desiredWidth / scaledImageWidth)));
                    int top = 0;
                    int right = left;
                    boolean drawImage = true;
                    // If both crops would remove the whole width, one pixel less is cropped; with
                    // nothing to crop the image stays uncropped.
                    if (left + right == scaledImageWidth) {
                        if (right > 0) {
                            right--;
                        } else if (left > 0) {
                            left--;
                        } else {
                            drawImage = false;
                        }
                    }
                    int bottom = 0;
                    if (drawImage) {
                        image = ImageTools.crop(image, left, top, right, bottom);
                    }
                }
                // Back to twips for the picture element.
                pic.x = x2;
                pic.width = width2 * 15;
                pic.y = y2;
                pic.height = height2 * 15;
                this.pictureCrop[0] = 0;
                this.pictureCrop[1] = 0;
                this.pictureCrop[2] = 0;
                this.pictureCrop[3] = 0;
                // Written through writeImage's non-picture path.
                writeImage(image, pic, false, false);
                pendingParagraph = false;
                afterParagraphEnd = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Values below 40 are raised to 40, so 30 is written as \sl40.
     */
    private void writeLineSpacing(PdfBuffer textBuffer, int lineSpacingCurr, boolean absoluteSpacing) {
        textBuffer.write(lineSpacingTag);
        if (lineSpacingCurr < 40) {
            lineSpacingCurr = 40;
        }
        textBuffer.writeNumber(lineSpacingCurr);
        if (absoluteSpacing) {
            // exact line spacing
            textBuffer.write(lineSpacingExactTag);
        } else {
            textBuffer.write(lineSpacingMultTag);
        }
    }

    private void writeTextChunk(TextChunk text, int color, int fontIndex, boolean bold, //
                                boolean italic, int fontSize, int align, //
                                boolean underline, boolean strike) {
        int fontIndexPrevious = -1; // no custom font selected before
        int fontSizePrevious = -1;
        PdfBuffer out = getBuffer();
        int offs = out.size();
        // The previous values are local and -1, so \fs (twice the point size, 11 pt gives \fs22)
        // and \f are written for every chunk.
        if (fontSizePrevious == -1 || fontSizePrevious != fontSize) {
            out.write(fontSizeTag);
            out.writeNumber(fontSize * 2); // font size is in half points
        }
        // Style tags are written only when they differ from the tracked state.
        if (italic && !italicOn) {
            out.write(italicTag);
        } else if (!italic && italicOn) {
            out.write(italicOffTag);
        }
        italicOn = italic;
        if (bold && !boldOn) {
            out.write(boldTag);
        } else if (!bold && boldOn) {
            out.write(boldOffTag);
        }
        boldOn = bold;
        if (underline) {
            if (!underlineOn) {
                out.write(underlineTag);
            }
        } else if (!underline && underlineOn) {
            out.write(underlineOffTag);
        }
        underlineOn = underline;
        if (strike && !strikeOn) {
            out.write(strikeTag);
        } else if (!strike && strikeOn) {
            out.write(strikeOffTag);
        }
        strikeOn = strike;
        if (currentColorIndex == -1 || currentColorIndex != color) {
            out.write(colorForeTag);
            out.writeNumber(color);
            currentColorIndex = color;
        }
        if (fontIndex != fontIndexPrevious) {
            out.write(fontIndexTag);
            out.writeNumber(fontIndex);
        }
        // A space ends the control words before the text.
        if (offs != out.size()) {
            out.write(32);
        }
        boolean space = false;
        String textRun = text.getText();
        // The raw text of the last line break is written once before the chunk text.
        if (rawTextMode) {
            // just write the raw text to the stream
            if (rawText.length() != 0) {
                out.write(BaseUtils.toBytes(this.rawText));
            }
            rawTextMode = false;
        }
        for (int i = 0; i < textRun.length(); i++) {
            char c = textRun.charAt(i);
            if (c <= '\u007f') {
                if (space) {
                    out.write(32); // terminates the previous unicode tag
                    space = false;
                }
                writeEscapedByte(out, (byte) c);
            } else if (encodingIndex == 0 && c <= '\u00ff') {
                if (space) {
                    out.write(32);
                }
                writeEscapedChar(out, c);
                space = false;
            } else {
                out.write(unicodeTag);
                out.writeNumber((short) c);
                space = true;
            }
        }
        // Every style is switched off after each chunk and the flags cleared, so the next chunk
        // starts plain; the color is kept.
        if (this.underlineOn) {
            this.underlineOn = false;
            out.write(underlineOffTag);
        }
        if (this.strikeOn) {
            this.strikeOn = false;
            out.write(strikeOffTag);
        }
        if (this.boldOn) {
            this.boldOn = false;
            out.write(boldOffTag);
        }
        if (this.italicOn) {
            this.italicOn = false;
            out.write(italicOffTag);
        }
    }

    /**
     * Writes the frame of an element with its borders and background.
     *
     * @param x
     *            the left of the block
     * @param y
     *            the top of the block
     * @param br
     *            the width of the block
     * @param b
     *            the height of the block
     * @param elem
     *            The Element containing the border, foreground and background colors for the block
     * @param out
     *            not used, the current buffer is used
     */
    @Override
    void writeFrame(final int x, final int y, final int br, int b, final Element elem, final PdfBuffer out) {
        // Writes positioning, borders, background and text direction for an element into the
        // current buffer, creating it and adding it to layer 0 when missing.
        borderWritten = false;
        final boolean isImage = elem.type == 49;
        if (getBuffer() == null) {
            setBuffer(new PdfBuffer());
            addContent(0, getBuffer());
        }
        PdfBuffer buffer = getBuffer();
        final boolean writeLines = true;
        // hasBottomBorder is read by writeTextElement after rendering.
        final boolean hasBottom = elem.resolveBottomLineStyle(this) != 0;
        hasBottomBorder = hasBottom;
        final int posX = x + sectionX + marginX + borderX;
        final int posY = y + this.sectionY + marginY + borderY;
        final int borderLineWidth = elem.resolveLineWidth(this);
        int frameX = posX;
        int frameY = posY;
        int frameWidth = br;
        int backColor = rowX(elem.resolveBackColor(this));
        int foreColor = rowX(elem.resolveForeColor(this));
        int textDir = 0;
        if (elem instanceof TextProperties) {
            textDir = TextMetrics.getRotation(this, (TextProperties) elem);
        }
        boolean drawBorder = foreColor != -1 && (elem.resolveLeftLineStyle(this) != 0 || elem.resolveRightLineStyle(this) != 0
                || elem.resolveTopLineStyle(this) != 0 || hasBottom);
        boolean drawShadow = foreColor != -1 && elem.resolveDropShadow(this);
        // Elements without border, shadow or background get only their position, except images
        // (type 49) and unrotated elements during a field run.
        if (!drawBorder && !drawShadow && backColor == -1) {
            if (!isImage && (!pendingFieldRun || textDir != 0)) {
                writeFrameAnchors(buffer);
                writeAbsRect(buffer, posX, posY, elem.width, b, writeLines);
                writeTextDirection(buffer, textDir);
            }
        } else {
            // Border sides rotate with the text as in writeAlignment.
            if (backColor != -1) {
                buffer.write(cellBackColorTag);
                buffer.writeNumber(getColorIndex(backColor));
            }
            boolean shaded = elem.resolveDropShadow(this);
            if (foreColor == -1) {
                if (backColor == -1) {
                    return;
                }
            } else {
                int colorIndex = getColorIndex(foreColor);
                int[] styles = new int[4];
                styles[0] = elem.resolveTopLineStyle(this);
                styles[1] = elem.resolveRightLineStyle(this);
                styles[2] = elem.resolveBottomLineStyle(this);
                styles[3] = elem.resolveLeftLineStyle(this);
                // rotated text rotates the borders
                int side;
                switch (textDir) {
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
                    // The scaled widths are used below to grow the frame.
                    cellBorderWidths[i] = scaleBorderStyle(style, borderLineWidth);
                    if (style != 0) {
                        buffer.write(borderTags[i]);
                        writeBorderStyle(buffer, style, colorIndex, borderLineWidth);
                        borderWritten = true;
                        if (shaded && (i == 1 || i == 2)) {
                            buffer.write(borderShadowTag);
                        }
                    }
                    i++;
                    side++;
                }
            }
            writeTextDirection(buffer, textDir);
            writeFrameAnchors(buffer);
            // The frame grows upward by the top border and in height by both top and bottom
            // borders: top 20, bottom 30 and height 500 give 550 starting 20 higher.
            if (br != 0 && b != 0) {
                frameY -= cellBorderWidths[0];
                b += cellBorderWidths[0] + cellBorderWidths[2];
                if (isImage) {
                    frameX += borderLineWidth / 2;
                    frameWidth -= bottomRowHeight + borderLineWidth / 2;
                    if (shaded) {
                        b += borderLineWidth;
                    }
                }
                // When x and width both have remainders above 7 modulo 15 that add up to less than
                // 23, the width gains 8: x 1013 and width 1508 (remainders 8 and 8) give 1516.
                int restX = frameX % 15;
                int restWidth = frameWidth % 15;
                if (restX > 7 && restWidth > 7 && restX + restWidth < 23) {
                    frameWidth += 8;
                }
            }
            // The height is written negative, so it is exact.
            writeAbsRect(buffer, frameX, frameY, frameWidth, b, true, true);
            if (isImage) {
                buffer.write(parTag);
            }
            // Types 68 and 42 set imageStartPending so writeImageEx keeps this frame without a new
            // \pard.
            if (elem.type == 68 || elem.type == 42) {
                imageStartPending = true;
            }
        }
    }

    @Override
    Object registerPageTotal(final Element element, PageTotal printedPages) {
        // Only the first page total of a page becomes pendingSavePoint; endPage then stores its
        // position. The color state is reset so the next run writes its color.
        if (this.pendingSavePoint == null) {
            this.pendingSavePoint = printedPages;
        }
        resetFormatState();
        return null;
    }

    /**
     * Writes the font settings and the text of an element to the RTF stream
     *
     * @param out
     *            the buffer
     * @param element
     *            text element
     * @param part
     *            text part
     * @param charactersAlreadyEncoded
     *            true to write all set styles without tracking the current style state, used within hyperlinks.
     */
    private void writeRunText(final PdfBuffer out, final AbstractFontElement element, final String part, final boolean charactersAlreadyEncoded) {
        int length = part.length();
        // Color, style bits 1 (bold) and 2 (italic), underline, strike and size come from the
        // element; \fs is twice the point size.
        int color = getColorIndex(rowX(element.resolveFontColor(this)));
        int extraStyle = element.resolveFontStyle(this);
        boolean bold = (extraStyle & 1) != 0;
        boolean italicX = (extraStyle & 2) != 0;
        boolean underline = element.resolveUnderline(this);
        boolean strike = element.resolveStrikeout(this);
        int fontSize = element.resolveFontSize(this);
        // font size is in half-point units
        out.write(fontSizeTag);
        out.writeNumber(fontSize * 2);
        // Inside a hyperlink field only active styles are written and the tracked state is left
        // unchanged, since the field's groups end them when they close.
        if (charactersAlreadyEncoded) {
            if (italicX) {
                out.write(italicTag);
            }
        } else {
            // Only write out tag if an change
            if (italicX && !italicOn) {
                out.write(italicTag);
            } else if (!italicX && italicOn) {
                out.write(italicOffTag);
            }
            italicOn = italicX;
        }
        if (charactersAlreadyEncoded) {
            if (bold) {
                out.write(boldTag);
            }
        } else {
            if (bold && !boldOn) {
                out.write(boldTag);
            } else if (!bold && boldOn) {
                out.write(boldOffTag);
            }
            boldOn = bold;
        }
        if (charactersAlreadyEncoded) {
            if (underline) {
                out.write(underlineTag);
            }
        } else {
            if (underline && !underlineOn) {
                out.write(underlineTag);
            } else if (!underline && underlineOn) {
                out.write(underlineOffTag);
            }
            underlineOn = underline;
        }
        if (charactersAlreadyEncoded) {
            if (strike) {
                out.write(strikeTag);
            }
        } else {
            if (strike && !strikeOn) {
                out.write(strikeTag);
            } else if (!strike && strikeOn) {
                out.write(strikeOffTag);
            }
            strikeOn = strike;
        }
        // The color is written when unknown, changed, or inside a field.
        if (currentColorIndex == -1 || currentColorIndex != color || charactersAlreadyEncoded) {
            out.write(colorForeTag);
            out.writeNumber(color);
            if (!charactersAlreadyEncoded) {
                currentColorIndex = color;
            }
        }
        // Getting the font number may add a new entry to the font table.
        final int fontIndex = getFontIndex(element);
        out.write(fontIndexTag);
        out.writeNumber(fontIndex);
        out.write(32);

        boolean space = false;
        // As in writeTextChunk, except that under Cp1252 characters 0x80 to 0xFF are written as
        // the character value itself rather than as \' hex escapes.
        for (int i = 0; i < length; i++) {
            char c = part.charAt(i);
            if (c <= '\u007f') {
                if (space) {
                    out.write(32); // terminates the previous unicode tag
                    space = false;
                }
                writeEscapedByte(out, (byte) c);
            } else if (encodingIndex == 0 && c <= '\u00ff') {
                if (space) {
                    out.write(32);
                }
                out.write(c); // write literal
                space = false;
            } else {
                out.write(unicodeTag);
                out.writeNumber((short) c);
                space = true;
            }
        }
    }

    private void saveState() {
        // Creates the save point on first use and overwrites it on each call, so only the latest
        // state is kept.
        if (savePoint == null) {
            savePoint = (RendererRtfSavePoint) createSavePoint();
        }
        storeSavePoint(savePoint);
    }

    private void restoreState() {
        // A missing save point only logs a warning.
        if (savePoint != null) {
            restoreSavePoint(savePoint);
        } else {
            BaseUtils.warning("rtf export: save point not found");
        }
    }

    /**
     * Gets the next list id.
     * 
     * @return the id
     */
    int nextListId() {
        // Ids come from the main renderer and start at 1, so they are unique across subreports and
        // equal list positions plus 1.
        if (subreportLevel != 0) {
            return ((FontTable) getMainRenderer()).nextListId();
        }
        return ++listIdCounter;
    }

    /**
     * Gets or creates a new list table buffer.
     * 
     * @return the buffer
     */
    PdfBuffer getListTableBuffer() {
        // Created once with the \*\listtable group open; subreports use the main renderer's buffer
        // so all lists end in one table.
        if (listTableBuffer != null) {
            return listTableBuffer;
        }
        if (subreportLevel != 0) {
            if (((FontTable) getMainRenderer()).listTableBuffer == null) {
                ((FontTable) getMainRenderer()).listTableBuffer = new PdfBuffer();
                ((FontTable) getMainRenderer()).listTableBuffer.write(BaseUtils.toBytes("{\\*\\listtable"));
            }
            listTableBuffer = ((FontTable) getMainRenderer()).listTableBuffer;
        } else {
            listTableBuffer = new PdfBuffer();
            listTableBuffer.write(BaseUtils.toBytes("{\\*\\listtable"));
        }
        return listTableBuffer;
    }

    /**
     * Gets or creates a new list override buffer.
     * 
     * @return the buffer
     */
    PdfBuffer getListOverrideBuffer() {
        // Same scheme for the \*\listoverridetable group.
        if (listOverrideBuffer != null) {
            return listOverrideBuffer;
        }
        if (subreportLevel != 0) {
            if (((FontTable) getMainRenderer()).listOverrideBuffer == null) {
                ((FontTable) getMainRenderer()).listOverrideBuffer = new PdfBuffer();
                ((FontTable) getMainRenderer()).listOverrideBuffer.write(BaseUtils.toBytes("{\\*\\listoverridetable"));
            }
            listOverrideBuffer = ((FontTable) getMainRenderer()).listOverrideBuffer;
        } else {
            listOverrideBuffer = new PdfBuffer();
            listOverrideBuffer.write(BaseUtils.toBytes("{\\*\\listoverridetable"));
        }
        return listOverrideBuffer;
    }

    private int writeImage(final Image picture, AbstractPictureElement element, final boolean emfFormat, boolean isPicture) {
        // A null image is logged and offsetY plus height is returned.
        if (picture == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return element.offsetY + element.height;
        }
        return writeImage(picture, element, emfFormat, isPicture, null);
    }

    private int writeImage(final Image picture, AbstractPictureElement element, final boolean emfFormat, boolean isPicture,
            PdfBuffer targetBuffer) {
        if (picture == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return element.offsetY + element.height;
        }
        // true if the picture is written into a given buffer
        boolean external = true;
        // Without a target buffer the picture gets its own buffer and layer entries.
        if (targetBuffer == null) {
            targetBuffer = new PdfBuffer();
            external = false;
        }
        // default offset of page-margins
        int boxStartX = element.x + sectionX + marginX + borderX;
        int boxStartY = element.y + this.sectionY + marginY + borderY;

        final Rectangle elementBounds = new Rectangle(element.x, element.y, element.width, element.height);
        // Picture path: prepare, align and clip the image to the element before encoding.
        if (isPicture) {
            setBuffer(targetBuffer);

            Image image = ImageTools.prepare(picture, element);
            final Rectangle aligned = alignImage(element, image, elementBounds);
            // The aligned rectangle is clamped to the element bounds: an image aligned at x 900
            // inside an element starting at 1000 starts at 1000.
            aligned.setBounds(//
                    Math.max(aligned.x, elementBounds.x), //
                    Math.max(aligned.y, elementBounds.y), //
                    Math.min(aligned.width, elementBounds.width), //
                    Math.min(aligned.height, elementBounds.height));
            Image toExport = clipImage(image, elementBounds, aligned);
            // A border written by the previous frame is ended with \pard.
            if (borderWritten) {
                targetBuffer.write(BaseUtils.toBytes("\\pard"));
                borderWritten = false;
            }
            writeFrame(elementBounds.x, elementBounds.y, elementBounds.width, elementBounds.height, element, targetBuffer);
            // Images narrower or shorter than 15 twips, or clipped away, are replaced by an empty
            // 4-point paragraph when no target buffer is given.
            if (toExport != null && elementBounds.width >= 15 && elementBounds.height >= 15) {
                // Scaling options 0 and 6 keep the clipped image; others rescale it to the element
                // size in pixels divided by the rendering factors.
                if (element.getScalingOption() != 0 && element.getScalingOption() != 6) {
                    toExport = ImageTools.scale(toExport, //
                            (int) (elementBounds.width / element.getWidthRenderingFactor() / 15.0), //
                            (int) (elementBounds.height / element.getHeightRenderingFactor() / 15.0), //
                            element.resolveHorAlign(this), element.resolveVerAlign(this));
                }

                byte[] d = null;
                // Encoded data is cached by the image's hash code.
                int imgKey = toExport.hashCode();
                if (useImageCache) {
                    d = (byte[]) imageHashCache.get(imgKey);
                }
                if (d == null) {
                    d = encodeImage(toExport, emfFormat, aligned.width, aligned.height, isCompressImages());
                    if (d == null) {
                        BaseUtils.error("image can not be proceeded");
                        return elementBounds.y + elementBounds.height;
                    }
                    if (useImageCache) {
                        imageHashCache.put(imgKey, d);
                    }
                }
                // Only a picture without a target buffer gets its own positioned frame.
                if (!external) {
                    writeFrameAnchors(targetBuffer);
                    writeAbsRect(targetBuffer, boxStartX, boxStartY, elementBounds.width, elementBounds.height, false);
                }
                if (element != null) {
                    switch (element.resolveHorAlign(this)) {
                        case 2:
                            targetBuffer.write(alignCenterTag);
                            break;
                        case 3:
                            targetBuffer.write(alignRightTag);
                            break;
                        default:
                            break;
                    }
                }
                targetBuffer.write(pictStart);
                // Picture size in hundredths of a millimetre from the aligned twips: 1440 gives
                // 2540.
                targetBuffer.writeNumber(aligned.width * 127 / 72);
                targetBuffer.write(pictHeightTag);
                targetBuffer.writeNumber(aligned.height * 127 / 72);
                // Crop tags are written only inside a text run and only for positive values.
                if (inElementRun) {
                    if (pictureCrop[0] > 0) {
                        targetBuffer.write(BaseUtils.toBytes("\\piccropl"));
                        targetBuffer.writeNumber(pictureCrop[0]);
                    }
                    if (pictureCrop[2] > 0) {
                        targetBuffer.write(BaseUtils.toBytes("\\piccropr"));
                        targetBuffer.writeNumber(pictureCrop[2]);
                    }
                    if (pictureCrop[1] > 0) {
                        targetBuffer.write(BaseUtils.toBytes("\\piccropt"));
                        targetBuffer.writeNumber(pictureCrop[1]);
                    }
                    if (pictureCrop[3] > 0) {
                        targetBuffer.write(BaseUtils.toBytes("\\piccropb"));
                        targetBuffer.writeNumber(pictureCrop[3]);
                    }
                }
                if (emfFormat) {
                    targetBuffer.write(emfBlipTag);
                } else {
                    targetBuffer.write(metafileTag);
                }
                // With a target buffer the hex data follows directly and a brace closes the group;
                // otherwise header, data and closing tags become three layer-0 entries.
                if (external) {
                    targetBuffer.write(d);
                    targetBuffer.write(125);
                } else {
                    addContent(0, targetBuffer);
                    addContent(0, d);
                    addContent(0, pictureTagsEnd);
                }
            } else if (!external) {
                writeFrame(elementBounds.x, elementBounds.y, elementBounds.width, elementBounds.height, element, targetBuffer);
                targetBuffer.write(fontSizeTag);
                targetBuffer.writeNumber(8);
                targetBuffer.write(parTag);
                addContent(0, targetBuffer);
            }
            return elementBounds.y + elementBounds.height;
        }
        // Non-picture path, used for images in text: cached by image object, sized from the
        // element, with borders handled as in writeImageData.
        byte[] d = useImageCache ? (byte[]) imageCache.get(picture) : null;
        if (d == null) {
            d = encodeImage(picture, emfFormat, elementBounds.width, elementBounds.height, isCompressImages());
            if (d == null) {
                BaseUtils.error("image can not be proceeded");
                return element.y + element.height;
            }
        }
        final int pictW = element.width * 127 / 72;
        final int pictH = element.height * 127 / 72;

        if (useImageCache) {
            imageCache.put(picture, d);
        }

        int borderWidth = 0;
        int foreColor = rowX(element.resolveForeColor(this));
        boolean shaded = element.resolveDropShadow(this);
        if (shaded && foreColor == -1) {
            foreColor = 0;
        }
        if (foreColor != -1 && //
                (element.resolveTopLineStyle(this) != 0 || element.resolveRightLineStyle(this) != 0 || element.resolveBottomLineStyle(this) != 0 || //
                        element.resolveLeftLineStyle(this) != 0 || shaded)) {
            borderWidth = element.resolveLineWidth(this);
            if (borderWidth != 15) {
                if (borderWidth > 150) {
                    borderWidth = 150;
                }
                if (borderWidth > 75) {
                    borderWidth /= 2;
                } else if (borderWidth <= 0) {
                    borderWidth = 15;
                }
            }
        }

        targetBuffer.write(pardTag);
        final int pictWidth = shaded ? element.width + 3 * borderWidth : element.width + 2 * borderWidth;
        writeFrameAnchors(targetBuffer);
        writeAbsRect(targetBuffer, boxStartX, boxStartY, pictWidth, element.height, false);
        targetBuffer.write(pictStart);
        targetBuffer.writeNumber(pictW);
        targetBuffer.write(pictHeightTag);
        targetBuffer.writeNumber(pictH);
        if (inElementRun) {
            if (pictureCrop[0] > 0) {
                targetBuffer.write(BaseUtils.toBytes("\\piccropl"));
                targetBuffer.writeNumber(pictureCrop[0]);
            }
            if (pictureCrop[2] > 0) {
                targetBuffer.write(BaseUtils.toBytes("\\piccropr"));
                targetBuffer.writeNumber(pictureCrop[2]);
            }
            if (pictureCrop[1] > 0) {
                targetBuffer.write(BaseUtils.toBytes("\\piccropt"));
                targetBuffer.writeNumber(pictureCrop[1]);
            }
            if (pictureCrop[3] > 0) {
                targetBuffer.write(BaseUtils.toBytes("\\piccropb"));
                targetBuffer.writeNumber(pictureCrop[3]);
            }
        }
        if (borderWidth != 0) {
            int colorIndex = getColorIndex(foreColor);
            targetBuffer.write(boxTag);
            targetBuffer.writeNumber(borderWidth);
            targetBuffer.write(borderColorTag);
            targetBuffer.writeNumber(colorIndex);
        }
        if (shaded) {
            targetBuffer.write(borderShadowTag);
        }
        if (emfFormat) {
            targetBuffer.write(emfBlipTag);
        } else {
            targetBuffer.write(metafileTag);
        }
        addContent(0, targetBuffer);
        addContent(0, d);
        addContent(0, pictureTagsStart);
        return element.y + element.height;
    }

    private static byte[] encodeImage(final Image image, //
                                      final boolean emfFormat, int width, int height, final boolean compress) {
        // EMF: the writer gets the twip size and the image is drawn into 0,0 to width/15,
        // height/15 pixels with source extents of -1. WMF: the image is written at 0,0. Returns
        // hex text, or null on failure.
        if (image == null) {
            BaseUtils.error("RendererRTF writeImage: img == null");
            return null;
        }

        byte[] imageBytes;
        if (emfFormat) {
            try {
                final int srcWidth = -1;
                final int srcHeight = -1;
                GraphicsEncoder encoder = new EmfWriter(width, height, compress);
                int x = 0;
                int y = 0;
                int x2 = x + width / 15;
                int y2 = y + height / 15;
                final int sx = 0;
                final int sy = 0;
                encoder.drawImage(image, x, y, x2, y2, sx, sy, sx + srcWidth, sy + srcHeight, null, imageObserver, false, false);
                imageBytes = encoder.toByteArray();
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
                return null;
            }
        } else {
            WmfWriter encoder = new WmfWriter();
            try {
                encoder.write(image, 0, 0);
                imageBytes = encoder.toByteArray();
                encoder.close();
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
                return null;
            }
        }
        // convert the bytes into a hex string
        return convertHex(imageBytes);
    }

    private void setCompressImages(boolean compressImages) {
        this.compressImages = compressImages;
    }

    boolean isCompressImages() {
        return compressImages;
    }

    /**
     * Add a picture with its goal size
     *
     * @param value
     *            the image or the image data
     * @param element
     *            The Element holding information about the Image to be added
     * @param cache
     *            true if the converted data are cached
     */
    private void writeChartImage(final Object value, final Element element, final boolean cache) {
        // Same as writeImageData, but writePictSize adds the goal size in twips.
        if (value == null) {
            BaseUtils.error("RendererRTF writeImageEx: picture == null");
            return;
        }
        final int desiredWidth = element.width;
        final int desiredHeight = element.height;
        final int transWidth = desiredWidth * 127 / 72;
        final int transHeight = desiredHeight * 127 / 72;
        // default offset of page-margins
        final int boxStartX = element.x + sectionX + marginX + borderX;
        final int boxStartY = element.y + this.sectionY + marginY + borderY;

        Object cached = cache ? imageCache.get(value) : null;
        byte[] d;
        if (cached == null) {
            byte[] raw;
            if (value instanceof Image) {
                raw = toWmfBytes((Image) value, "emf");
                if (raw == null) {
                    return;
                }
            } else {
                if (!(value instanceof byte[])) {
                    BaseUtils.error("error image type " + value.getClass());
                    return;
                }
                raw = (byte[]) value;
            }
            // Now convert these bytes into hex
            d = convertHex(raw);
            if (cache) {
                imageCache.put(value, d);
            }
        } else {
            d = (byte[]) cached;
        }
        PdfBuffer out = new PdfBuffer();
        int borderWidth = 0;
        int foreColor = rowX(element.resolveForeColor(this));
        boolean shaded = element.resolveDropShadow(this);
        if (shaded && foreColor == -1) {
            foreColor = 0;
        }
        if (foreColor != -1 && //
                (element.resolveTopLineStyle(this) != 0 || element.resolveRightLineStyle(this) != 0 || element.resolveBottomLineStyle(this) != 0 || //
                        element.resolveLeftLineStyle(this) != 0 || shaded)) {
            borderWidth = element.resolveLineWidth(this);
            if (borderWidth != 15) {
                if (borderWidth > 150) {
                    borderWidth = 150;
                }
                if (borderWidth > 75) {
                    borderWidth /= 2;
                } else if (borderWidth <= 0) {
                    borderWidth = 15;
                }
            }
        }
        out.write(pardTag);
        final int pictWidth = shaded ? element.width + 3 * borderWidth : element.width + 2 * borderWidth;
        writeFrameAnchors(out);
        writeAbsRect(out, boxStartX, boxStartY, pictWidth, element.height, false);
        writePictSize(element, out, transWidth, transHeight);
        if (borderWidth != 0) {
            int colorIndex = getColorIndex(foreColor);
            out.write(boxTag);
            out.writeNumber(borderWidth);
            out.write(borderColorTag);
            out.writeNumber(colorIndex);
        }
        if (shaded) {
            out.write(borderShadowTag);
        }
        out.write(emfBlipTag);
        addContent(0, out);
        addContent(0, d);
        addContent(0, pictureTagsStart);
    }

    private void writePictSize(Element element, PdfBuffer out, final int transWidth, final int transHeight) {
        // \picw and \pich are in hundredths of a millimetre; \picwgoal and \pichgoal are the
        // element size in twips.
        out.write(pictStart);
        out.writeNumber(transWidth);
        out.write(pictHeightTag);
        out.writeNumber(transHeight);
        out.write(BaseUtils.toBytes("\\picwgoal"));
        out.writeNumber(element.width);
        out.write(BaseUtils.toBytes("\\pichgoal"));
        out.writeNumber(element.height);
    }

    private void loadListState(Element elem, PdfBuffer outBuff) {
        // Subreports delegate, so the state lands in the main renderer. The top list id minus 1 is
        // the list's position in listStorage; empty or missing stacks leave the state unchanged.
        if (subreportLevel != 0) {
            ((FontTable) getMainRenderer()).loadListState(elem, outBuff);
        } else {
            IntStack idStack = elem.listIds;
            if (idStack == null || idStack.isEmpty()) {
                return;
            }
            currentList = getList(idStack.peek() - 1);
            listLevel = elem.bulletValues.peek();
        }
    }

    private void storeListState(Element elem) {
        // Replaces the top of each stack, or pushes onto an empty one, with the current list id
        // and level; without a current list both stacks are cleared.
        if (currentList != null) {
            if (subreportLevel != 0) {
                ((FontTable) getMainRenderer()).storeListState(elem);
            } else {
                IntStack idStack = elem.getListStack();
                if (idStack.isEmpty()) {
                    idStack.push(currentList.id);
                } else {
                    idStack.popPush(currentList.id);
                }
                IntStack bulletValueStack = elem.getBulletValueStack();
                if (bulletValueStack.isEmpty()) {
                    bulletValueStack.push(listLevel);
                } else {
                    bulletValueStack.popPush(listLevel);
                }
            }
        } else {
            clearListState(elem);
        }
    }

    private void clearListState(Element elem) {
        if (elem.listIds != null) {
            elem.listIds.clear();
        }
        if (elem.bulletValues != null) {
            elem.bulletValues.clear();
        }
    }

    private void addList(RtfList list) {
        if (subreportLevel != 0) {
            ((FontTable) getMainRenderer()).addList(list);
        } else {
            listStorage.addElement(list);
        }
    }

    private RtfList getList(int listPos) {
        RtfList list = null;
        if (subreportLevel != 0) {
            ((FontTable) getMainRenderer()).getList(listPos);
        } else {
            list = (RtfList) listStorage.elementAt(listPos);
        }
        return list;
    }

    private RtfList createList(final int bulletId, int xPos) {
        // Lists are created in the main renderer; the check requires the new id to equal the
        // storage size after adding, and throws otherwise.
        if (subreportLevel != 0) {
            return ((FontTable) getMainRenderer()).createList(bulletId, xPos);
        }
        RtfList result = new RtfList(bulletId, xPos, this);
        addList(result);
        if (result.id != listStorage.size()) {
            throw new RuntimeException("rtfformat.lsId!=listStorage.size():" + result.id + "<>" + listStorage.size());
        }
        return result;
    }

    @Override
    Object createGraphics() {
        return new RtfGraphics(this);
    }

    /**
     * Called by the graphics. Creates the image writer with the previously set size if needed.
     *
     * @return image writer instance
     */
    EmfWriter getImageEncoder() {
        // Created on demand with the size from setImageSize, or 8000 × 8000 when none was set.
        if (imageEncoder == null) {
            int width = elementWidth != 0 ? elementWidth : 8000;
            int height = elementHeight != 0 ? elementHeight : 8000;
            imageEncoder = new EmfWriter(width, height, isCompressImages());
        }
        return imageEncoder;
    }

    /**
     * Sets the size for the image writer.
     * 
     * @param width the width
     * @param height the height
     */
    void setImageSize(final int width, final int height) {
        elementWidth = width;
        elementHeight = height;
    }

    /**
     * Close the current image context
     */
    void closeImage() {
        // Drops the encoder so the next image gets a new one, and empties the registered graphics.
        imageEncoder = null;
        if (bitmapList != null) {
            bitmapList.clear();
        }
    }

    /**
     * Register a graphics for the current element
     */
    void registerGraphics(final RtfGraphics rtfg2d) {
        if (bitmapList == null) {
            bitmapList = new ObjectList();
        }
        bitmapList.addElement(rtfg2d);
    }

    /**
     * Dispose all graphics.
     */
    void disposeGraphics() {
        // Disposes every registered graphics, working on an array copy of the list.
        if (bitmapList != null) {
            Object[] objects = bitmapList.toArray();
            for (int i = 0; i < objects.length; i++) {
                final RtfGraphics g2d = (RtfGraphics) objects[i];
                if (g2d != null) {
                    g2d.dispose();
                }
            }
        }
    }

    /**
     * Dispose the graphics. If it was the last one, the image is written.
     */
    void releaseGraphics(final RtfGraphics rtfg2d) {
        // When the last registered graphics is released, the image is written with that graphics'
        // width and height.
        if (bitmapList != null && rtfg2d != null) {
            final int index = bitmapList.indexOf(rtfg2d);
            if (index != -1) {
                rtfg2d.dispose();
                bitmapList.removeElementAt(index);
                if (bitmapList.size() == 0) {
                    flushImage(rtfg2d.width, rtfg2d.height);
                }
            }
        }
    }

    /**
     * Writes the current image with the border settings of the current bean
     */
    private void flushImage(final float width, final float height) {
        // Border styles, color and shadow come from the current bean, if any; lineWidth stays 0
        // and width and height are multiplied by 15 before being passed on.
        if (imageEncoder != null) {
            final int imgWidth = imageEncoder.getImageWidth();
            final int imgHeight = imageEncoder.getImageHeight();
            int foreColor = 0;
            boolean shaded = false;
            int lineWidth = 0;
            int lineStyleTop = 0;
            int lineStyleBottom = 0;
            int lineStyleLeft = 0;
            int lineStyleRight = 0;
            if (currentBean != null) {
                lineStyleTop = currentBean.resolveTopLineStyle(this);
                lineStyleBottom = currentBean.resolveBottomLineStyle(this);
                lineStyleLeft = currentBean.resolveLeftLineStyle(this);
                lineStyleRight = currentBean.resolveRightLineStyle(this);
                foreColor = currentBean.resolveForeColor(this);
                shaded = currentBean.resolveDropShadow(this);
            }
            writeImageEx(imageEncoder.toByteArray(), (int) width * 15, (int) height * 15, imgWidth, imgHeight, foreColor, shaded, lineWidth,
                    lineStyleTop, lineStyleBottom, lineStyleLeft, lineStyleRight);
            closeImage();
        }
    }

    @Override
    public Graphics2D getGraphics(Element element, int height) {
        // The size is recorded before the graphics is created, so getImageEncoder can use it.
        setImageSize(element.getWidth(), height);
        return super.getGraphics(element, height);
    }

    /**
     * Resolves a color with alpha against the section background.
     *
     * @param color the ARGB color
     * @return the RGB color or -1 for transparent
     */
    private int rowX(int color) {
        // Alpha 0 gives -1 (transparent); partial alpha is blended with the current section's back
        // color; full alpha drops the alpha byte, so 0xFF336699 gives 0x336699.
        int alpha = ColorUtil.getAlpha(color);
        int result;
        if (alpha == 0) {
            result = -1;
        } else if (alpha != 255) {
            result = ColorUtil.blend(currentSection.resolveBackColor(this), color);
        } else {
            result = color & 0xffffff;
        }
        return result;
    }

    /**
     * Checks if the page ends with a paragraph tag.
     */
    private boolean endsWithParagraph(int pageIndex) {
        // Looks at up to 14 trailing bytes of a page longer than 15 bytes, skipping bytes 16, 19,
        // 32 and 125. The first other byte decides: 100 checks for \par\pard ending there, 114 for
        // \par, any other byte means no.
        byte[] page = getPageBytes(pageIndex + 1);
        byte[] par = "\\par".getBytes();
        byte[] parPard = "\\par\\pard".getBytes();
        if (page.length > 15) {
            int last = page.length - 1;
            for (int i = 0; i < 14; i++) {
                byte[] tag = null;
                switch (page[last - i]) {
                    case 16:
                    case 19:
                    case 32:
                    case 125:
                        break;
                    case 100:
                        tag = parPard;
                        break;
                    case 114:
                        tag = par;
                        break;
                    default:
                        return false;
                }
                if (tag != null) {
                    int start = last - i - tag.length + 1;
                    if (start < 0) {
                        return false;
                    }
                    for (int j = 0; j < tag.length - 1; j++) {
                        if (page[start + j] != tag[j]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isUnicodeFont(String family) {
        // Compares the upper-cased family with the names in unicodeFontNames.
        String familyUpper = family.toUpperCase();
        for (int i = 0; i < unicodeFontNames.length; i++) {
            if (unicodeFontNames[i].equals(familyUpper)) {
                return true;
            }
        }
        return false;
    }
}
