/*
 * Renders a report into a BIFF8 workbook. Each field, text, line, box, image and crosstab cell is
 * first collected as an ElementCell anchored to SectionRow objects. When a section is finished,
 * writeSectionElements indexes those rows, lays the cells out on a grid of LayoutCell and
 * LayoutGrid entries, merges regions and turns every grid row into a linked list of XLSCellContent
 * that writeRows hands to XLSBiffDoc. Texts are either written inline or deduplicated into a
 * shared string table built in stringTableStream, which finishStringTable later appends together
 * with its EXTSST index. Sub renderers (id != 0) receive references to the parent's row list,
 * string table, biff document and column positions, and forward row, font and string calls upward.
 * rendererInit must run before any element is written, and rendererFinish writes the pending
 * section and remaining rows and wraps the workbook in an OLE compound document.
 */
package com.inet.report;

import com.inet.config.Configuration;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.config.ConfigKey;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.FontPropertiesUtils;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.util.MemoryStream;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.SectionState;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.jfree.chart.NullComparable;
import java.util.Arrays;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.TextChunk;
import java.awt.Rectangle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ImageUtils;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;
import com.inet.report.util.FormatFactory;
import java.awt.Color;
import java.util.Iterator;
import java.util.Locale;
import com.inet.report.layout.LineOfFormattedChunks;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelWriter;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Write a report to Excel
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    /**
     * A cell for a background area.
     */
    class BGCell extends ElementCell {
        /**
         * Arguments are forwarded by position, so the second argument becomes the base color, the
         * third and fourth the start and end column, and the last two the y position and height.
         * getBGCell passes -1 for both columns and a height of -1, then sets the real columns
         * through indexElementCell and the bottom row later.
         */
        BGCell(CellAttribute attribute, int xIndex1, int xIndex2, int value, int yIndex1, int yIndex2) {
            super(attribute, xIndex1, xIndex2, value, yIndex1, yIndex2, ElementCell.BG, null, false);
        }

        /**
         * Row-based variant: again the second argument is the base color and the third and fourth
         * are the columns, while key and flag become the hyperlink URL and its absolute flag.
         * ElementCell reads y from both rows, so neither row may be null here.
         */
        BGCell(CellAttribute attribute, int xIndex1, int xIndex2, int value, SectionRow row1, SectionRow row2, String key, boolean flag) {
            super(attribute, xIndex1, xIndex2, value, row1, row2, ElementCell.BG, key, flag);
        }
    }

    /**
     * A cell of the layout grid of a section.
     */
    static class LayoutCell {
        /**
         * Image cells whose top-left grid position is this cell; only allocateImageCell fills it,
         * and the second pass of setLayoutCellsInPageRows emits them after all ordinary cells.
         */
        private ArrayList<VCell> imageRefs;

        /**
         * Non-image element that owns this grid position; allocateElementCell sets it through
         * setRefCell, which leaves some positions empty depending on the text distribution mode.
         */
        private ElementCell ref;

        /**
         * Marks the grid position where an element's written region starts;
         * setLayoutCellsInPageRows emits the value only here, and covered positions become
         * non-master empty cells.
         */
        private boolean isMainCell = false;

        /**
         * Cleared by disconnectAllCells and set again by connectCells for the rectangle the
         * element finally occupies; positions left unconnected are written as empty formatted
         * cells instead of part of the element.
         */
        private boolean connected = true;

        /**
         * Background fill of this grid position, -1 when none; allocateElementCell copies it from
         * any non-line cell with a base color.
         */
        private int bgColorVal = -1;

        /**
         * Resets every field so refreshLayout can keep the grid objects from the previous section
         * instead of allocating new ones.
         */
        private void refresh() {
            ref = null;
            isMainCell = false;
            connected = true;
            bgColorVal = -1;
            imageRefs = null;
        }

        LayoutCell()
        {
            this.connected = true;
            this.bgColorVal = -1;
        }
    }

    /**
     * A line of the layout grid of a section.
     */
    static class LayoutGrid {
        /**
         * Line style at this grid edge; 0 means no line, and connectCells sets it back to 0 for
         * edges inside a merged rectangle.
         */
        private int lineStyle = 0;

        /**
         * Line color at this edge, -1 when no color is set; isLineSet needs both a style and a
         * color.
         */
        private int lineColor = -1;

        /**
         * Width reported by getLeftLineWidth and getTopLineWidth; in this class it is only ever
         * given its default of 1.
         */
        private int lineWidth = 1;

        /**
         * Set once a written neighbour cell has already taken this edge into its own XF, so the
         * empty-cell pass of setLayoutCellsInPageRows does not write the same line a second time.
         */
        private boolean isLineFromLeftOrTopCell_SetAlready = false;

        private void refresh() {
            lineStyle = 0;
            lineColor = -1;
            lineWidth = 1;
            isLineFromLeftOrTopCell_SetAlready = false;
        }

        /**
         * An edge only blocks merging when it has a style and a color; isRegionChanged and
         * calculateMaxArea stop growing a region at such an edge.
         */
        private boolean isLineSet() {
            return lineStyle != 0 && lineColor != -1;
        }
    }

    private static final long serialVersionUID = 19435702196L;

    /**
     * The format ID for standard
     */
    private static final int STANDARD_FORMAT_ID = 0;

    /**
     * The format ID for text
     */
    private static final int TEXT_FORMAT_ID = 49;

    /**
     * internal flag for write all fields in SST
     */
    private static final boolean WRITE_ALL_FIELDS_IN_SST = false;

    public static final boolean SAVE_IN_PAGES = true;

    /**
     * Default text distribution mode, read once from the configuration by the static initializer
     * with "staticlayout" as fallback; readTextModeProperty copies it before applying the user
     * property.
     */
    private static String defaultValueOfTextModeProperty;

    /**
     * The properties key for cell distribution setting
     */
    static final String TEXT_MODE_PROPERTY_NAME = "celldistribution";

    /**
     * The text distribution mode, the default value is "staticlayout"
     */
    private String textDistribution = TEXT_MODE_STATIC_LAYOUT;

    /**
     * Paint-later states whose line or box has already been extended to its bottom;
     * handlePaintLaterInXLS skips them and finishSubreport resets their top-border flag and clears
     * the list.
     */
    private List<PaintLaterState> finishedMsoElements;

    /**
     * Set only by setTextProperties for the "singlecell" mode; together with
     * writeAdornmentInSingleRow it switches on the freeSectionRows handling.
     */
    private boolean writeTextInSingleRow;

    /**
     * Second flag of the single-cell mode; every check in this class tests it together with
     * writeTextInSingleRow.
     */
    private boolean writeAdornmentInSingleRow;

    /**
     * if a text element has multiple text lines and this property is true then draw this element in single cell with
     * multi-lines.
     */
    private boolean writeTextInSingleColumn;

    private static final boolean USE_ABSOLUTE_LINK_FOR_SUB_ON_DEMAND = true;

    /**
     * default alignment for starting new rows or string will be left
     */
    private static final int DEFAULT_ALIGN = 0;

    private static final boolean INSERT_EMPTY_ROWS_IF_NECESSARY = true;

    /**
     * The default sheet name
     */
    static final String DEFAULT_SHEET_NAME = "Sheet";

    /**
     * Starts as "Sheet" and is replaced in rendererInit by the sanitized report title when one is
     * set.
     */
    private String sheetName = DEFAULT_SHEET_NAME;

    /**
     * Type ID for PNG images
     */
    static final int PNG_IMAGE = -1731;

    private static boolean defaultValueOfTruncateTextProperty = true;

    /**
     * When true, text is laid out with the element's normal height; when false, writeFieldOrText
     * may lay out the whole text to find the last visible line.
     */
    private boolean truncateText = true;

    /**
     * From the user property "firstgroupassheets"; when true, each change of the first group
     * starts a new sheet named after the group.
     */
    private boolean setNewSheetforNewGroup1;

    /**
     * Number of group levels written as row outlines, from the user property "grouplevel", limited
     * by setGroupRepresentationParameters to the available groups and to 7.
     */
    private int groupCountToShowInOutlines;

    /**
     * True when at least one group level is shown as outline; then every written row carries a
     * group level.
     */
    boolean writeOutlines;

    /**
     * Data row position at which the last sheet change was checked; -1 before the first check.
     * allocateImageCell also writes this field.
     */
    private int lastRow = -1;

    /**
     * Name for the next sheet, taken from the group name field by setSheetName; null when the
     * report has fewer than three area pairs.
     */
    private transient String newSheetName;

    /**
     * Set when a new group starts after the first data row; the next writeRows or writeImage
     * passes it to the biff document and resets it.
     */
    private boolean createNewSheet = false;

    /**
     * Outline level of the current section; 16 is added as collapse marker, so writeSectionData
     * masks it with 7 before comparing.
     */
    private int outlineLevel;

    /**
     * Maximum outline depth; setGroupRepresentationParameters lowers a configured level of 8 or
     * more to 7.
     */
    private static final int MAX_XLS_LEVELS = 8;

    private ObjectList crossTabList;

    /**
     * Per crosstab, the mapping from crosstab column to sheet column; read through
     * getCT2XLSMapping and ct2xlsId.
     */
    private IntArrayList CTxidMappings;

    /**
     * Width used by getXPosition for columns beyond the known column positions; -1 until setParams
     * provides it.
     */
    private int crossTabCellWidth = -1;

    /**
     * Lowest column not used by the report layout, from setParams; sub renderers read the parent's
     * value.
     */
    private int minFreeColumnID = -1;

    /**
     * Highest free column used so far; setMaxFreeColumnID only ever raises it, and finishSubreport
     * widens a subreport background up to it.
     */
    private int maxFreeColumnID;

    /**
     * Only String list, holds text from every group for building the sheet name
     */
    private StringList txtList;

    /**
     * Only Integer list, holds the fontID from every group
     */
    private IntList fontsList;

    /**
     * Only alive during rendererInit, where it computes the horizontal column indexes of all
     * elements, and set to null right after.
     */
    private PrerendererExcel prerenderer;

    private static final String WORKBOOK = "Workbook";

    private static final String ROOTNAME = "Root Entry";

    private static final char nl = '\r';

    private static final char cr = '\n';

    private static final char tab = '\t';

    /**
     * Offset added to every index into getXFs(); all XF lookups here return list index plus 15,
     * because the first 15 XF records are not taken from this list.
     */
    private static final int UNUSED_XF_SIZE = 15;

    /**
     * saveStaticTexts truncates a rich string to 127 runs and 126 font entries.
     */
    private static final int MAX_RUNS_IN_STRINGS = 127;

    private static final int COLOR_NOT_DEFINED = -1;

    private static final int NUMBER_TYPE_INT = 0;

    private static final int NUMBER_TYPE_FLOAT = 1;

    private static final int NUMBER_TYPE_DOUBLE = 2;

    private static final int NUMBER_TYPE_DECIMAL = 3;

    /**
     * The BIFF document being built; shared with sub renderers, which reach it through getBiff().
     */
    private XLSBiffDoc biff;

    private String defaultCurrency = "";

    /**
     * Fraction digits of the server locale's currency format, filled by setDefaultCurrency.
     */
    private int defaultCurrencyFractionDigits;

    /**
     * Currency position code chosen by setDefaultCurrency from the negative currency pattern; 3 is
     * kept when no rule matches.
     */
    private int defaultCurrencyPosition = 3;

    /**
     * Negative number style code chosen by setDefaultCurrency; 2 when the minus follows the
     * currency suffix, 3 for parentheses.
     */
    private int defaultNegativeType = 1;

    /**
     * Indicates if a white space should be added between a currency sign and a number.
     */
    static boolean insertWhiteSpaceBeforeCurrency = false;

    /**
     * Id returned by biff.writeDefaultCurrency in rendererInit; stays -1 in sub renderers.
     */
    int defaultCurrencyID = -1;

    /**
     * the accumulator for the current paragraph
     */
    private StringBuilder textsBuffer;

    /* The temporally variable, define the current row height */
    private int elem_y;

    /**
     * Two-entry array initialised to -1 in the root constructor and handed to sub renderers by
     * reference.
     */
    private int[] defaultLANGid;

    /**
     * One entry per grid row of the section being written; each entry heads a linked list of
     * XLSCellContent sorted by column, built by insertCellInPageRow. writeRows shifts unwritten
     * entries to the front.
     */
    private ObjectList pageRows = null;

    /**
     * Sorted x positions of all sheet columns; column i starts at xposs[i]. Shared by reference
     * with sub renderers.
     */
    private SortArray xposs;

    /**
     * The y value of each distinct SectionRow in order, rebuilt by indexSectionElementsOnY for
     * every section; calculateMaxArea and setLayoutCellsInPageRows read row tops and bottoms from
     * it.
     */
    private IntList yposs;

    /**
     * Cache from an exact y value to the SectionRow chosen for it; cleared in writeSectionElements
     * because the rows are cleared there too.
     */
    private IntObjectMap yposs2sectionRow;

    private int[] cols_width;

    /**
     * saveStaticTexts records an EXTSST offset for every 8th string, and finishStringTable writes
     * this as the strings-per-bucket value.
     */
    private static final int NUMBER_STRINGS_IN_ENTRY = 8;

    /**
     * The SST record under construction, including any CONTINUE records; initStringTable writes
     * its header the first time a string is saved.
     */
    private MemoryStream stringTableStream;

    /**
     * Hash of each saved string; the list index is the string's SST index, which cell contents
     * store as st_idx.
     */
    private IntList stTable_List;

    /**
     * Font run array of each saved string, or null when it has no runs; getStringIndex compares
     * against it to find duplicates.
     */
    private IntArrayList stTable_FontList;

    /**
     * Full joined text of each saved string, compared after a hash match so equal hashes of
     * different texts are not merged.
     */
    private StringList stTable_Texts;

    /**
     * Counts every saveStaticTexts call on the root renderer, including duplicates; it becomes the
     * total-use field of the SST header.
     */
    private int stringTableUseCount = 0;

    /**
     * Stream position of every 8th saved string, used as absolute offset in EXTSST.
     */
    private IntList offsetOfStringInSSTable;

    /**
     * Start position of the record that held the matching entry of offsetOfStringInSSTable, so
     * EXTSST can store the offset inside that record.
     */
    private IntList offsetOfRecordInSSTable;

    /**
     * Stream position where the current SST or CONTINUE record begins; its data length is always
     * size minus this position minus the 4 header bytes.
     */
    private int previousRecordEndPosition;

    /**
     * Data bytes written into the current record; compared against 8224 to decide when a CONTINUE
     * record must start.
     */
    private int currentRecordDataLength;

    /**
     * Reused buffer that joins the runs of the string currently being saved; getStringIndex reads
     * it, so it must be filled before that call.
     */
    private StringBuilder sstText;

    /**
     * Bottom of the last row passed through writeRows, kept across calls so gaps between sections
     * turn into empty rows.
     */
    private int last_y = 0;

    /**
     * Y position at which a subreport starts in the parent's coordinates; sub renderers add it to
     * their own y values.
     */
    private int rep_posY;

    private int rep_posX;

    /**
     * When true, rendererInit sets the paper height to Integer.MAX_VALUE so the report is never
     * split into pages.
     */
    private boolean onePageDoc;

    /**
     * Horizontal tolerance passed to SortArray.insert when column positions are registered.
     */
    static final int ACCURACY_H = 160;

    /**
     * Vertical tolerance: getSectionRow reuses an existing row whose y lies within 80 of the
     * requested position.
     */
    static final int ACCURACY_V = 80;

    /**
     * In expendImageWithExtraRows a remainder of more than 40 after dividing by the image row
     * height adds one more row.
     */
    private static final int ACCURACY_FOR_IMAGE_BOTTOM_ROW = 40;

    private static final int XLSROW_HEIGHT = 300; //the height for text rows

    private static final int XLSROW_HEIGHT_FOR_IMAGE = 255; //the height for image rows

    /**
     * A top row closer than 150 to the bottom row above it is merged into that row by
     * indexSectionRows and indexSectionElementsOnY; setLastSectionRowPosition uses the same limit.
     */
    private static final int XLSROW_MIN_INTERVAL = 150; //the minimal distance between two adjacent lines

    private static final int XLSCOL_WIDTH = 8 * 100;

    static final int XLSCOL_WIDTH_DIFF = 2 * 100;

    private static final int MIN_XLS_WIDTH = 100;

    /**
     * Width assumed for columns beyond the known positions when images are placed by
     * setImagePosition and getColumnXPosition.
     */
    static final int XLSIMAGE_COL_WIDTH = 948;

    static final int XLSCOL_WIDTH_MAX = 15000; // max column width

    /*
     * Indicates the background color of the current section.
     */
    private int currSectionBg = -1;

    // text mode property values
    private static final String TEXT_MODE_ONE_LINE = "oneline"; // remove line breaks in texts

    private static final String TEXT_MODE_SINGLE = "singlecell";

    private static final String TEXT_MODE_WRAP = "linebreak";

    private static final String TEXT_MODE_STATIC_LAYOUT = "staticlayout";

    private static final String TEXT_MODE_MERGE_CELLS = "mergecells";

    private static final String TEXT_MODE_MULTIPLE_CELLS = "multicells";

    /**
     * Placeholder added to elemRowHeights for every visible line in "mergecells" mode; drawChunk
     * then replaces the last entry with the real line height.
     */
    private static final Integer NULL_ROW_HEIGHT = 0;

    /**
     * Paper height as read before setOnePageDocSize overrides it; passed on to sub renderers.
     */
    private int initialPageHeight;

    private int initialPageWidth;

    /**
     * For elements of multi-column regions, the start-column positions per repetition; filled by
     * insertElementPositionInML and shared with sub renderers in writeSubReportInit.
     */
    private Hashtable<ReportComponent, MPositions> mlElementsPossFirst;

    /**
     * Matching end-column positions of the same elements; a missing entry makes the callers use
     * column 0 as end.
     */
    private Hashtable<ReportComponent, MPositions> mlElementsPossSecond;

    private int numberOfML_horizontal;

    private int mlFullWidth;

    private static final int BG_TYPE = 0;

    private static final int MS_TYPE = 1;

    private static final int TX_TYPE = 2;

    /**
     * Lays out text elements and calls back drawChunk for every text, line-break and image chunk.
     */
    private transient RichTextLayouter textElementLayouter;

    /**
     * Start column of the current text element, taken from its ExcelCustomData by setCurrContext;
     * used when it has no multi-column positions.
     */
    private transient int xlsColumnId;

    /**
     * the amount of cells (beginning from this one) which this cell will span.
     */
    private transient int horz_span = 0; // spanning width in horizontal cells

    /**
     * Background of the current text element; writeFieldOrText falls back to currSectionBg when it
     * is -1.
     */
    private transient int currBackgroundColor;

    /**
     * Array of border lines color. Stores here a sides of an object, which adorned by a border.
     */
    private int[] borderAdornment = new int[9]; // if 1 - it is drawn

    /**
     * True when the current text is collected as runs in textsList and saved to the string table;
     * false when it is gathered as plain text in textsBuffer.
     */
    transient boolean useStaticString;

    /* list of strings */
    private StringList textsList = new StringList();

    /* The alignment of the current element */
    private transient int paragraphAlignment = 0;

    /* first line of a paragraph - no <BR> is needed */
    private transient boolean firstLineInElem;

    /*
     * write top lines of border
     */
    private transient boolean writeTopLine;

    /**
     * the current row position used is the variable elem_y to store the current row height for MultiCell mode
     */
    private transient int currY;

    /**
     * Height of the text line being collected; saveTextCellContent advances currY by it.
     */
    private transient int currRowHeight;

    /**
     * Total height written so far for the current element; writeFieldOrText uses it as the element
     * height when text is not rotated.
     */
    private transient int currElemHeight;

    /**
     * The position of the beginning of the current line, which is always a member of the position where the string starts.
     */
    private transient int cellXLSidx;

    /**
     * Number of extra columns the current text spans to the right; never negative.
     */
    private transient int cellXLSspan;

    /**
     * The position of the last cell position in a terms of horizontal coordinate.
     */
    private transient int cellXLSidx2;

    /* The type (TEXT, IMAGE, etc) cell (or its parts) */
    private transient int cellType;

    /* font id of the current part of the report element */
    private transient int fontIdOfCurrentChunk;

    /* font of previous parts of reportelement */
    private transient int fontIdOfPreviousChunk;

    /* report element require rich wrapping mode (explicit break lines, or break in middle line) */
    private transient boolean wordWrapLineBreak;

    /* wordwrap break between lines are */
    private transient String wordWrapDiff = "";

    /* only <br> tags in this part of string */
    private transient boolean isOnlyLineBreak;

    /* Indicates whether there are field elements in the chunks of the text string. */
    private transient boolean isFieldElement;

    /**
     * Index of the last text line that may be written, or -1 when every line is written; computed
     * by getMaxRowIndex.
     */
    private int lastRowIndexInElement;

    /**
     * Index of the current text line, raised by each line-break chunk; starts at -1 in
     * writeFieldOrText.
     */
    private int currTextLineIndexInElement;

    /**
     * Set by a line-break chunk when the next line must start its own cell; drawChunk then treats
     * the following text chunk as the first of a new cell.
     */
    private transient boolean addNewMainCell;

    /**
     * this parameter stores the height of text in the element in character rows in <u>6 cells mode</u> <u>or MULTICELL mode</u>, but not only <BR> QUANTITY. if written strings of text less than a single row then this param must be set to 1.
     */
    private transient int internalRowCount;

    /**
     * Height of each visible line of the current element in "mergecells" mode; saveTextCellContent
     * sums them to decide the row height and wrapping.
     */
    private List<Integer> elemRowHeights = new ArrayList<>();

    /**
     * New line symbols counter in the current String(String, StringBuffer) at the getParagraphAs*() methods
     */
    private transient int newLineCountinStString = 0;

    /**
     * Double new line symbols counter in the current StringBuffer at the getParagraphAs*() methods
     */
    private transient int doubleNewLineCountinStString = 0;

    /**
     * Indicates, that current string is the first string on the cell, it's need, when we are using layout with number of rows > 1. In this case we do not wait the "\n" symbol for strings wrapping - for the case, when the text was
     * wrapped by enter on a keyboard in the field expression for example. But if there are some string elements and at least those on a cell and the current string is not first, then we are waiting for the "\n" symbol
     */
    private transient boolean firstChunkInElement;

    /**
     * Scratch buffer for filterText; the field itself is named StringBuilder, so inside this class
     * that name refers to the field when used as an expression.
     */
    private transient StringBuilder StringBuilder;

    /* Height of text in field element */
    private transient int fieldHeight;

    /**
     * Line style codes written into XFs; getExcelLineStyle chooses among them by report style and
     * width.
     */
    private static int LINE_STYLE_SIMPLE = 1;

    private static int LINE_STYLE_SIMPLE_THICK = 2;

    private static int LINE_STYLE_DASHED = 3;

    private static int LINE_STYLE_DASHED_THICK = 4;

    private static int LINE_STYLE_SIMPLE_VERY_THICK = 5;

    private static int LINE_STYLE_DOUBLE = 6;

    private static int LINE_STYLE_DOTTED = 7;

    private static int LINE_STYLE_DASHED_VERY_THICK = 8;

    /* Index and level of group */
    private int currentReportIndex = -1;

    /**
     * Current column of a multi-column section, -1 outside one.
     */
    private int currentSectionIndex = -1;

    private int currentReportLevel = 0;

    private int currentSecLevel = 0;

    /* index and level of subreport */
    private int currentTotalMLevel;

    /* This var store positions of subreports on current page. */
    private transient MPositions currentMPoss;

    /**
     * All SectionRows of the current section, kept sorted by y by getSectionRow; sub renderers use
     * the parent's list.
     */
    private ObjectList sectionRows;

    /**
     * Bottom rows of single-cell mode cells, each linked to its top row; writeSectionElements
     * merges or inserts them into sectionRows.
     */
    private ObjectList freeSectionRows;

    /* This list present of all Elements, which present in report */
    private List<ElementCell> elementCells;

    /**
     * Image cells of the section, created only when the section has an image and kept apart
     * because they do not own grid positions.
     */
    private List<VCell> imageCells;

    /* This list present of all Elements, which present in section */
    private ObjectList[] elementsCellsArr = new ObjectList[3];

    /* last section row */
    private transient SectionRow lastSectionRow;

    /**
     * Lowest section row reached by a sub renderer; finishSubreport uses it to close the subreport
     * background and then resets it.
     */
    private transient SectionRow lastSubreportRow;

    /* list of report section's cut in x */
    private int xiMinInSection = 255;

    /* left and right border of section */
    private int xiMaxInSection;

    /**
     * First row index of the layout grid; always 0 after indexSectionElementsOnY.
     */
    private int yiMinInSection = 255;

    /* top and bottom border of section */
    private int yiMaxInSection;

    /* 2D grid of main cells for placing content */
    private transient LayoutCell[][] layoutCells;

    /* list of reportelement's boundary */
    private transient LayoutGrid[][] layoutGridsTop;

    /**
     * Vertical edges of the grid: one entry per row and per column edge, so it has one more column
     * than layoutCells.
     */
    private transient LayoutGrid[][] layoutGridsLeft;

    /**
     * Scratch border object reused by many methods; its attributes are overwritten before each
     * use.
     */
    private transient BorderAdornment currentBorderAdornment;

    /**
     * Background and border cell of the subreport being written; created in writeSubReportInit and
     * closed in finishSubreport.
     */
    private transient BGCell rendererBGCell;

    /**
     * Background cell of the current section; created in writeSectionImpl and closed or removed in
     * writeSectionFooter.
     */
    private transient BGCell sectionBGCell;

    /**
     * Absolute y of the current section's top, including the subreport offset and the renderer's y
     * offset.
     */
    private int currSectionYPos;

    /*
     * Indicates that the last section is not written yet
     */
    private boolean lastSectionNotWrittenYet = false;

    /**
     * Sizes of the three cell collections at section start; resetSectionImpl cuts the collections
     * back to them.
     */
    private int[] sectionElementCellsCountSavedArr = new int[3];

    /**
     * Row target flags ORed into SectionRow.rowTarget: 0 adds nothing, 1 marks a top row, 2 a
     * bottom row.
     */
    static final int ROW_POSITION_NOT_DEFINED = 0;

    static final int ROW_TOP = 1;

    static final int ROW_BOTTOM = 2;

    /**
     * Extra flag set on the bottom row of images by setVCellRowsInSection.
     */
    private static final int ROW_IMAGE_BOTTOM = 4;

    /**
     * Width in grid columns of the best rectangle found by calculateMaxArea; written as a side
     * effect and read right after the call.
     */
    private int areaWidth;

    /**
     * Height in grid rows of that rectangle, filled together with areaWidth.
     */
    private int areaHeight;

    private XLSImageStorage imageStorage;

    /**
     * Set by writeImage when an image cell was saved; writeSectionElements then expands the image
     * rows and clears the flag.
     */
    private boolean sectionHasImage;

    private boolean reportHasImage;

    /**
     * Font height of the last field whose font was evaluated while the report has images;
     * writeField moves it into the cell and resets it.
     */
    private int fieldFontHeight;

    /**
     * Image that the layouter draws HTML text into, created by getGraphics2D; writeFieldOrText and
     * writeCTField write and then clear it.
     */
    private transient Image htmlImage;

    /**
     * Images already written per image key, so writeAdjustableImage can reuse them; only the main
     * renderer's map is used.
     */
    private HashMap<String, Image> key2Image;

    /**
     * Set by writeWaterMarkBeforePage; the next writeRows prepends the watermark row and clears
     * it.
     */
    private boolean writeWaterMark = false;

    /**
     * Constants for creating a test xls file in the "development edition" mode.
     */
    private static final int DEV_EDIT_Y = -1;

    private static final int DEV_EDIT_BG = 0xFFFFFF;

    private static final int DEV_EDIT_FG = 0x000000;

    private static final int DEV_EDIT_FORMATID = STANDARD_FORMAT_ID;

    private static final String DEV_EDIT_FONTNAME = "Courier New";

    private static final int DEV_EDIT_UNDERLINE = 0;

    private static final boolean DEV_EDIT_STRIKEOUT = false;

    private static final int DEV_EDIT_FONT_STYLE = 1;

    private static final int DEV_EDIT_FONTNAME_SIZE = 14 * 20;

    private static final int DEV_EDIT_ORIENTATION = 0;

    private static final int DEV_EDIT_ROTATION_GRAD = 0;

    private static final int DEV_EDIT_TYPE = 11;

    private static final int DEV_EDIT_ALIGNMENT = 1;

    private static final boolean DEV_EDIT_WRAP = false;

    private static final boolean DEV_EDIT_TOP_ELEM = true;

    private static final boolean DEV_EDIT_BOTTOM_ELEM = true;

    private static final int DEV_EDIT_BORDER_STYLE_TOP = 1;

    private static final int DEV_EDIT_BORDER_STYLE_BOTTOM = 1;

    private static final int DEV_EDIT_BORDER_STYLE_LEFT = 1;

    private static final int DEV_EDIT_BORDER_STYLE_RIGHT = 1;

    private static final int DEV_EDIT_BRD_COLOR_VAL = 0;

    /**
     * Remaining height of the last underlay-following section; sections are deferred until this
     * height has been used up.
     */
    private int restHeightofUnderlayFollowingSection;

    private CrossTab currentCrossTab;

    /**
     * Static, so every constructor overwrites it from the configuration; index 0 to 2 match the
     * logical font names in CCConstants.
     */
    static String[] logicalFontMapping = new String[3];

    static {
        // Both defaults are read once per class from the configuration; rendererInit later applies
        // user properties on top.
        loadDefaultTruncateTextProperty();
        loadDefaultTextModeProperty();
    }

    /**
     * Root renderer constructor: reads the font mapping, evaluates the server locale currency and
     * creates the string table containers that createSubRenderer later hands to sub renderers.
     */
    RendererXLS(Engine engine) {
        super();
        Configuration configuration = Utils.PROPERTIES;
        logicalFontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman");
        logicalFontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial");
        logicalFontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New");
        setDefaultCurrency();
        setEngine(engine);
        this.onePageDoc = true;
        this.pageRows = new ObjectList();
        this.stringTableStream = new MemoryStream();
        this.stTable_List = new IntList();
        this.stTable_FontList = new IntArrayList();
        this.stTable_Texts = new StringList();
        this.offsetOfStringInSSTable = new IntList();
        this.offsetOfRecordInSSTable = new IntList();
        // defaultLANGid ends as a fresh two-entry array filled with -1.
        setDefaultLANGid(new int[2]);
        defaultLANGid = new int[2];

        for (int i = 0; i < 2; i++) {
            defaultLANGid[i] = -1;
        }
    }

    /**
     * Sub renderer constructor: only refreshes the static font mapping; all shared state is
     * assigned by createSubRenderer.
     */
    RendererXLS(RendererXLS parent) {
        super(parent);
        Configuration configuration = Utils.PROPERTIES;
        logicalFontMapping[0] = configuration.get(ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman");
        logicalFontMapping[1] = configuration.get(ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial");
        logicalFontMapping[2] = configuration.get(ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New");
    }

    @Override
    protected void rendererInit() {
        // The layouter must exist for root and sub renderers alike, because both write text
        // elements through it.
        textElementLayouter = RichTextLayouter.create(this, new XYLayoutLineProcessor(false, true));
        setRenderTotalPage(true);
        setTotalPageCount(1);
        currentBorderAdornment = new BorderAdornment();
        initialPageHeight = getReportProperties().getPaperHeight();
        initialPageWidth = getReportProperties().getPaperWidth();
        StringBuilder = new StringBuilder();
        // A one-page document gets a paper height of Integer.MAX_VALUE so the whole report stays
        // on one sheet.
        if (onePageDoc) {
            setOnePageDocSize();
        }

        setAllowCTSplitting(false);

        // Sub renderers stop here and use the parent's biff document, string table and column
        // positions.
        if (this.id != 0) {
            return; // do not make any additional initialisation for the sub
                    // renderer
        }
        // The biff document must exist before the default currency is written into it.
        this.biff = new XLSBiffDoc(this, XLSBiffDoc.MS_BIFF_V8);
        this.defaultCurrencyID = biff.writeDefaultCurrency(getDefaultCurrency());
        this.prerenderer = new PrerendererExcel(this);
        // Multiple-column formatting is only kept when the report runs across then down.
        if (getReportProperties().acrossThenDown == false) {
            getReportProperties().formatWithMultipleColumns = false;
        }
        // The text mode must be known before setTextProperties and before the freeSectionRows
        // check below.
        readTextModeProperty();
        setTextProperties(textDistribution);
        // Computes horizontal column indexes for all elements once; the prerenderer is not needed
        // afterwards.
        this.prerenderer.indexElementsOnHorizontal();
        this.prerenderer = null;

        ExcelFormat.initFormat();
        this.sectionRows = new ObjectList();
        this.elementCells = new ArrayList<ElementCell>();
        // elementCells must be created before initSection, which clears it.
        initSection();
        this.yposs2sectionRow = new IntObjectMap();
        setGroupRepresentationParameters();
        readTruncateTextProperty();

        // A report title failing to load only leaves the default sheet name; the stack trace is
        // printed in debug mode only.
        try {// set the sheet name from the report title
            String reportTitle = getEngine().getReportTitle();
            if (reportTitle != null && reportTitle.trim().length() != 0) {
                this.sheetName = readSheetName(reportTitle);
            }
        } catch (Throwable t) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Report titel is not set");
                BaseUtils.printStackTrace(t);
            }
        }
        // freeSectionRows exists only in "singlecell" mode, the only case in which
        // setVCellRowsInSection and writeSectionElements touch it.
        if (writeTextInSingleRow && writeAdornmentInSingleRow) {
            this.freeSectionRows = new ObjectList();
        }
        this.key2Image = new HashMap<String, Image>();

    }

    /**
     * Reads group presentation options from user properties. Example: 3 groups,
     * "firstgroupassheets" true and "grouplevel" 5 gives 2 usable groups, so the level is cut to 2
     * and outlines are on; a level of 8 or more is cut to 7. A value that cannot be parsed is
     * logged and the level stays 0.
     */
    private void setGroupRepresentationParameters() {
        int groupCount = getGroupCount();
        if (groupCount < 1) {
            return;
        }
        try {
            Properties userProperties = getEngine().getUserProperties();
            if (userProperties != null) {
                setNewSheetforNewGroup1 = "true".equals(userProperties.getProperty("firstgroupassheets", "false"));
                String property = userProperties.getProperty("grouplevel", "0");
                try {
                    groupCountToShowInOutlines = Integer.parseInt(property);
                } catch (NumberFormatException e) {
                    BaseUtils.error("xls export can't parse int : " + property);
                }
            } else {
                groupCountToShowInOutlines = 0;
                setNewSheetforNewGroup1 = false;
            }

            if (groupCountToShowInOutlines < 1 && !setNewSheetforNewGroup1) {
                return; // Simple case with everything in one sheet without
                        // outlines => nothing to do;
            }
            // When the first group becomes sheets, one group level fewer remains for outlines.
            int groupCount2 = setNewSheetforNewGroup1 ? groupCount - 1 : groupCount;
            if (groupCountToShowInOutlines > groupCount2) {
                groupCountToShowInOutlines = groupCount2;
                // Could still be 0 for this case, but then we have to create a
                // new sheet for the first group
            }
            if (groupCountToShowInOutlines > 0) {
                writeOutlines = true;
            }
            if (groupCountToShowInOutlines >= MAX_XLS_LEVELS) {
                groupCountToShowInOutlines = 7;
            }

        } catch (Throwable e) {
            BaseUtils.error("xls export : can't read user properties " + e.getMessage());
        }
    }

    /**
     * Gives the sub renderer references to the parent's rows, biff document, string table, columns
     * and crosstab data, so everything it writes lands in the parent's structures.
     */
    @Override
    protected RendererBase createSubRenderer() {
        RendererXLS xls = new RendererXLS(this);
        xls.pageRows = this.pageRows;
        xls.biff = this.biff;
        xls.stringTableStream = this.stringTableStream;
        xls.stTable_List = this.stTable_List;
        xls.stTable_FontList = this.stTable_FontList;
        xls.stTable_Texts = this.stTable_Texts;
        xls.offsetOfStringInSSTable = this.offsetOfStringInSSTable;
        xls.offsetOfRecordInSSTable = this.offsetOfRecordInSSTable;
        xls.setXposs(this.xposs);
        xls.cols_width = this.cols_width;
        xls.setDefaultLANGid(this.defaultLANGid);
        xls.setCTs(this.crossTabList);
        xls.initialPageHeight = this.initialPageHeight;
        xls.initialPageWidth = this.initialPageWidth;
        xls.onePageDoc = onePageDoc;
        xls.crossTabCellWidth = this.crossTabCellWidth;
        return xls;
    }

    @Override
    protected boolean getHasSinglePage() {
        return true;
    }

    @Override
    protected void rendererFinish() throws ReportException {
        if (this.id != 0) {
            return;
        }
        if (this.biff == null) {
            return;
        }
        // A section held back (single row, underlay or multi-column) is written now, since no
        // later section will trigger it.
        if (this.lastSectionNotWrittenYet) {
            writeSectionElements(false);
        }

        int size = pageRows.size();
        // A pending watermark forces writeRows even when no row is left.
        if (size > 0 || writeWaterMark) {
            writeRows(size, true);
        }

        ObjectList list = new ObjectList();
        MemoryStream workbook = biff.getWorkbook();
        // The OLE document gets a root entry and one stream named "Workbook" holding the BIFF
        // data.
        XLSOleElem elem = new XLSOleElem(ROOTNAME, null, 0, (short) 5);
        elem.dir = 1;
        list.addElement(elem);
        elem = new XLSOleElem(WORKBOOK, workbook, 1, (short) 2);
        list.addElement(elem);
        XLSCompDoc doc = new XLSCompDoc(1, list);
        workbook = doc.getOleDoc();

        // The workbook becomes page 1, either added as a new page or replacing the page already
        // there.
        if (getPages().getPageCount() == 0) {
            addPage(workbook, 0);
        } else {
            setPage(1, workbook);
        }
    }

    @Override
    protected void finishPageImpl(boolean finishAll) throws ReportException {
        // Sub renderers register an empty page at their current y offset; the root adds its single
        // page in rendererFinish.
        if (this.id != 0) {
            addPage(new MemoryStream(), getYOffset());
        }
    }

    /**
     * Retrieve an XF for empty cells with formatting (blanks).
     * 
     * @param isString Whether this a string or a number format
     * @return the ID of the found or created XF
     */
    private int getXFforEmptyCells(int isString) {
        // Looks for an XF with font 0, no borders, alignment word 32 and the given string flag;
        // when none exists one is appended. Example: a match at list index 3 returns 18.
        int font = 0;
        int border = 0;
        int align = 32;
        int border1 = 0;
        int border2 = 0;
        int frameColor = 0;
        ObjectList XFs = this.getXFs();
        for (int j = 0; j < XFs.size(); j++) {
            ExcelXF xf = (ExcelXF) XFs.elementAt(j);
            if (xf.have(font, border, align, isString, border1, border2, frameColor)) {
                return (j + UNUSED_XF_SIZE);
            }
        }
        ExcelXF xf = new ExcelXF(font, border, align, isString);
        xf.setPars(border1, border2, frameColor);
        XFs.addElement(xf);
        return (XFs.size() - 1 + UNUSED_XF_SIZE);
    }

    /**
     * Get the index in the array of EXF
     */
    private int[] getXFArr(int verticalAlign, int indent, int type, int align, boolean isWrapped, boolean isTopElem, boolean isBottomElem, int fontIndex, int border_type, int backgroundColorVal, int isString,
            int topBordersType, int bottomBordersType, int startBordersType, int endBordersType, int areaCount) {
        // Returns one XF id per cell of a horizontal run of areaCount cells that share font,
        // alignment and background color, so a merged run gets a top and bottom border on every
        // cell but a left border only on the first and a right border only on the last.
        int cArrIdx[];
        int i;
        // A color index of 0 is replaced by 64, the same default getXLSColValAdornment uses.
        int color = biff.getColorIndex(backgroundColorVal, true);
        if (color == 0) {
            color = 64;
        }
        int frameColorVal = color;
        // The same color index shifted left by 7 bits; it is ORed into the bottom and right border
        // color positions.
        frameColorVal = frameColorVal << 7;

        // Without an explicit alignment, type 6 values (numbers) get alignment 3.
        if (align == 0) {
            if (type == 6) {
                align = 3;
            }
        }
        int align2 = ExcelXF.getAlignmentWord(align, verticalAlign, indent, isWrapped);

        cArrIdx = new int[areaCount];
        int borderSides[] = new int[areaCount];
        int vertLinesColor[] = new int[areaCount];
        int frameColorValues[] = new int[areaCount];

        for (i = 0; i < areaCount; i++) {
            borderSides[i] = 0;
            vertLinesColor[i] = 0;
            frameColorValues[i] = 0;
        }

        // top border of all cells
        if (topBordersType != 0 && isTopElem) {
            for (i = 0; i < areaCount; i++) {
                borderSides[i] = 0x100;
                frameColorValues[i] = color;
            }
        }

        // bottom border of all cells
        if (bottomBordersType != 0 && isBottomElem) {
            for (i = 0; i < areaCount; i++) {
                borderSides[i] |= 0x1000;
                frameColorValues[i] |= frameColorVal;
            }
        }

        // left border of the first cell
        if (startBordersType != 0) {
            // With areaCount 1 both the left and the right border end up on the same single cell.
            borderSides[0] |= 1;
            vertLinesColor[0] = color;
        }

        // right border of the last cell
        if (endBordersType != 0) {
            borderSides[areaCount - 1] |= 0x10;
            vertLinesColor[areaCount - 1] |= frameColorVal;
        }

        // Each cell's attribute set is looked up among the existing XFs before a new one is
        // appended, so equal cells share one XF.
        for (i = 0; i < areaCount; i++) {
            ObjectList XFs = getXFs();
            boolean found = false;
            // go through all stored EXF
            for (int j = 0; j < XFs.size(); j++) {
                ExcelXF xf = (ExcelXF) XFs.elementAt(j);
                if (xf.have(fontIndex, border_type, align2, isString, borderSides[i], vertLinesColor[i],
                        frameColorValues[i])) {
                    cArrIdx[i] = j + UNUSED_XF_SIZE;
                    found = true;
                    break;
                }
            }
            if (!found) {
                ExcelXF xf = new ExcelXF(fontIndex, border_type, align2, isString);
                xf.setPars(borderSides[i], vertLinesColor[i], frameColorValues[i]);
                XFs.addElement(xf);
                cArrIdx[i] = XFs.size() - 1 + UNUSED_XF_SIZE;// the first XFs are unused in Excel
            }

        }
        return cArrIdx;
    }

    /**
     * Besides the font id this sets fieldHeight from the font layout (ascent plus descent plus
     * leading) and, when the report has images, fieldFontHeight; writeField reads fieldHeight
     * right after building a CellAttribute.
     */
    private int getFontID(AbstractFontElement element) {
        int fontForeGroundColor = element.getFontColor(this);
        String fontName = FontPropertiesUtils.evalFontName(element);
        int fontStyle = element.getFontJavaStyle(this);
        int fontSize = FontPropertiesUtils.evalFontSizeTwips(element);
        // Logical font names are mapped to the configured real fonts before the font layout and
        // font id are looked up.
        String elementFontName = mapXlsFonts(fontName);
        FontLayout fontLayout = FontCacheLocator.get().getFontCache().getFontLayout(elementFontName, fontStyle, fontSize,
                false);
        fieldHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
        int underline = element.getFontUnderline(this) ? 1 : 0;
        boolean strikethrough = element.getFontStrikeout(this);
        int fontStyleForBiff = element.getFontJavaStyle(this);
        int fontSizeForBiff = FontPropertiesUtils.evalFontSizeTwips(element);
        if (isReportHasImage()) {
            fieldFontHeight = element.getFontMetricsTwips(this).getHeight();
        }
        return getBiff().getFontID(fontForeGroundColor, elementFontName, underline, strikethrough, fontStyleForBiff,
                fontSizeForBiff);
    }

  /**
   * Font, number format, alignment and rotation of a cell; getFormatArrayForConnectedCells turns
   * it into XF ids.
   */
  class CellAttribute {

    /**
     * index to formats part
     */
    private int formatID;

    /**
     * index to font part
     */
    private int fontID;

    /**
     * Text rotation passed to the XF alignment word.
     */
    private int rotation;

    /**
     * Horizontal alignment code; text cells take the paragraph alignment from drawChunk.
     */
    private int halign;

    /**
     * Wrap flag, set by callers after construction (crosstab cells, "linebreak" and multi-line
     * "mergecells" texts).
     */
    private boolean wrap;

     /**
      * Evaluating the font id also refreshes fieldHeight as a side effect.
      */
     CellAttribute(AbstractFontElement e, int fmtType, int alignType, int sign) {
      rotation = TextPropertiesUtils.evalTextRotation((TextProperties)e);
      halign = alignType;
      fontID = getFontID(e);
      // type 11 (string) has no number or date format
      formatID = (fmtType == 11) ? 0
        : getFormatID((AbstractValueElement)e, fmtType, sign);
    }

    /**
     * Plain constructor for cells whose font and format ids are already known, such as text cells
     * and crosstab cells.
     */
    CellAttribute(int halign, int rotation, int fontID, int formatID) {
      this.rotation = rotation;
      this.halign = halign;
      this.fontID = fontID;
      this.formatID = formatID;
    }

  }

  /**
   * Picks the number format id by value type: 0 for booleans and unknown types, a number format
   * that uses the magnitude passed as sign for 6, and a date format for 9, 10 and 15.
   */
  private int getFormatID(AbstractValueElement e, int fmtType, int sign) {
    int formatID = 0;
    switch (fmtType) {
    case 8: formatID = 0; // boolean
      break;
    case 6: // number
      formatID = ExcelFormat.getNumberFormatId2(this, e, sign);
      break;
    case 9: // date, intentional fall through
    case 10: // time
    case 15: formatID = ExcelFormat.getDateFormatId(this, e, fmtType); // timestamp
      break;
    default: // keep default value
      break;
    }
    return formatID;
  }

  /**
   * Evaluates the currency symbol, its position and the negative format of the server locale.
   */
  private void setDefaultCurrency() {
    // Example: a negative pattern "-$" puts the minus before the currency and gives position 1,
    // "$-" gives position 0. A minus in the prefix with the currency later in the suffix sets
    // insertWhiteSpaceBeforeCurrency. "($" with ")" has no minus, so position 1 and negative type
    // 3 are chosen. insertWhiteSpaceBeforeCurrency is static and stays true for later renderers
    // once set.
    try {
      DecimalFormat monetaryFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(serverLocale);
      DecimalFormatSymbols formatSymbols = monetaryFormat.getDecimalFormatSymbols();
      defaultCurrency = formatSymbols.getCurrencySymbol();
      defaultCurrencyFractionDigits = monetaryFormat.getMaximumFractionDigits();
      char minus = formatSymbols.getMinusSign();
      String negPrefix = monetaryFormat.getNegativePrefix();
      String negSuffix = monetaryFormat.getNegativeSuffix();
      defaultCurrencyPosition = 0x03;
      int negCurPrefxIdx = negPrefix.indexOf(defaultCurrency);
      int negCurSuffxIdx = negSuffix.indexOf(defaultCurrency);
      int negSndPrefxIdx = negPrefix.indexOf(minus);
      int negSndSuffxIdx = negSuffix.indexOf(minus);
      int negParIdx1 = negPrefix.indexOf('(');
      int negParIdx2 = negSuffix.indexOf(')');
      if (negSndPrefxIdx != -1 || negSndSuffxIdx != -1) {
        if (negCurPrefxIdx != -1) {
          if (negSndPrefxIdx != -1) {
            if (negCurPrefxIdx < negSndPrefxIdx) {
              defaultCurrencyPosition = 0x0;
            }
            else {
              defaultCurrencyPosition = 0x01;
            }
          }
          else {
            defaultCurrencyPosition = 0x0;
          }
        }
        else {
          if (negSndPrefxIdx != -1) {
            if (negCurSuffxIdx > 0) {
              insertWhiteSpaceBeforeCurrency = true;
            }
          }
          else if (negSndSuffxIdx < negCurSuffxIdx) {
            defaultCurrencyPosition = 0x02;
            if (negCurSuffxIdx > negSndSuffxIdx + 1) {
              insertWhiteSpaceBeforeCurrency = true;

            }
            defaultNegativeType = 2;
          }
        }
      }
      else {
        // Without a minus sign and without a pair of parentheses the defaults are kept.
        if (negParIdx1 == -1 || negParIdx2 == -1) {
          return;
        }
        defaultCurrencyPosition = 0x03;
        if (negCurPrefxIdx != -1) {
          defaultCurrencyPosition = 0x01;
        }
        defaultNegativeType = 3;
      }
    }
    catch (Throwable e) {
      if (BaseUtils.isDebug()) {
        BaseUtils.debug("xls export: cannot cast in decimal format");
      }
    }
  }

  @Override
  protected int writeLabel(Text e, int yPos) throws ReportException {
    initElemParams(e);
    isFieldElement = false;
    // Labels always go through the string table (staticString true); the second argument is
    // forwarded as writeFieldOrText's layoutWidth.
    return writeFieldOrText(e, yPos, 0, true);
  }

  // SST table begins
  private void initStringTable() {
    // Init String Table record (SST) template
    stringTableStream.writeInversShort(BiffRecords.BIFF_SST); // SST record
    stringTableStream.writeInversShort(0); // record length
    stringTableStream.writeInverseInt(0); //  freqency of use here
    stringTableStream.writeInverseInt(0); // number of strings
  }

  /**
   * Appends the finished SST and its EXTSST index to streamOut. Example: 20 unique strings record
   * an offset for strings 0, 8 and 16, so three 8-byte entries follow and the EXTSST length is 3 *
   * 8 + 2 = 26. Nothing is written when no string was ever saved.
   */
  void finishStringTable(MemoryStream streamOut) {
    if (stringTableStream.size() == 0) {
      return;
    }
    finishLastRecord();
    int strCount = offsetOfStringInSSTable.size();
    // Offset 4 receives the total number of uses and offset 8 the number of unique strings.
    stringTableStream.replaceDWord(stringTableUseCount, 4);
    int innerCount = stTable_List.size();
    stringTableStream.replaceDWord(innerCount, 8);
    // save string data
    int stringDataLen = streamOut.size();
    stringTableStream.writeTo(streamOut);// flush buffer into stream
    // write extension (EXTSST)
    int sisizeCount = strCount;
    int bucketSize = Math.min(1027, sisizeCount); // must be <= 1027
    // init continue stringTableStream
    streamOut.writeInversShort(BiffRecords.BIFF_EXTSST); // EXTSST record
    streamOut.writeInversShort(bucketSize * 8 + 2); // 8 bytes per bucket + 2 bytes
    streamOut.writeInversShort(NUMBER_STRINGS_IN_ENTRY); //  number of strings in group
    int previousPos = 0;
    while (sisizeCount > 0) {
      for (int i = previousPos; i < previousPos + bucketSize; i++) {
        int str_loc = offsetOfStringInSSTable.elementAt(i);
        int strRecLen = offsetOfRecordInSSTable.elementAt(i);
        // Each entry stores the absolute position of the string and its offset inside the record
        // it starts in.
        int loc = str_loc - strRecLen;
        // A non-positive offset inside a record is logged and ends EXTSST writing early.
        if (loc <= 0) {
          BaseUtils.error("XLS : offset loc<=0");
          return;
        }
        streamOut.writeInverseInt(str_loc + stringDataLen);

        streamOut.writeInversShort(loc); // bytes count in buckets
        streamOut.writeInversShort(0); //  reserved
      }
      // More than 1027 entries continue in CONTINUE records holding up to 1028 entries each.
      if (bucketSize >= sisizeCount) {
        break;
      }
      sisizeCount -= bucketSize;
      previousPos += bucketSize;
      bucketSize = Math.min(1028, sisizeCount);
      streamOut.writeInversShort(BiffRecords.BIFF_CONTINUE); // CONTINUE record
      streamOut.writeInversShort(bucketSize * 8);
    }
  }

  /**
   * Saves a rich string and returns its SST index, reusing an identical earlier string. Texts must
   * hold one run more than fontList: the first run uses the cell font, each further run the
   * matching font. Example: texts ["Ab","cd","e"] with fonts [5,7] gives runs starting at
   * characters 2 and 4. Sub renderers forward to the root so all sheets share one table.
   */
  private int saveStaticTexts(StringList texts, IntList fontList, boolean unicode) {
    if (id != 0) {
      RendererXLS parentXLS = (RendererXLS)getParent();
      return parentXLS.saveStaticTexts(texts, fontList, unicode);
    }
    int offs = -1;
    int strCount = texts.size();
    int fontCount = fontList == null ? 0 : fontList.size();
    // A count mismatch is logged and both lists are cut to a consistent size.
    if (strCount != fontCount + 1 && strCount != 0) {
      BaseUtils.error("excel export: fonts count: " + fontCount + ";  texts count: " + strCount);
      // try to correct
      strCount = Math.min(strCount, fontCount + 1);
      fontCount = strCount - 1;
    }
    if (texts.size() > MAX_RUNS_IN_STRINGS) {
      strCount = MAX_RUNS_IN_STRINGS; // max. allowed string count in rich text is 127
      texts.setSize(strCount);
      fontCount = 126;
      if (fontList != null) {
        fontList.setSize(fontCount);
      }
    }
    // Tabs and line break variants are normalised before the texts are joined and hashed, so equal
    // visible texts deduplicate.
    proceedNewLineCharacters(texts);
    boolean isUnicode = unicode;
    if (sstText == null) {
      sstText = new StringBuilder();
    }
    else {
      sstText.setLength(0);
    }
    for (int i = 0; i < strCount; i++) {
      String textEntry = texts.elementAt(i);
      sstText.append(textEntry);
    }
    // Duplicates are found by the joined text and an equal font list. The use count grows
    // for duplicates too, because SST counts every use.
    int hash = sstText.toString().hashCode();
    stringTableUseCount++;
    // The very first string writes the SST header; later strings are first looked up among the
    // saved ones.
    if (stringTableStream.size() == 0) { // the first time
      initStringTable();
    }
    else {
      offs = getStringIndex(hash, fontList);
      if (offs != -1) {
        return offs;
      }
    }
    // The string is stored with 16-bit characters as soon as any run contains a character above
    // 0xFF.
    for (int i = 0; i < strCount; i++) {
      if (isUnicode) {
        break;
      }
      isUnicode = isUnicode(texts.elementAt(i));
    }
    // Option flags: 0x08 when the string has more than one run, plus 0x01 for 16-bit characters.
    int rebits = strCount > 1 ? 0x08 : 0x00;
    if (isUnicode) {
      rebits += 0x01;
    }
    int srcPosStart = 0; // initial texts position
    int stringLen = sstText.length();
    // 8224 is the maximum data length of a record
    while (stringLen > 0 || srcPosStart == 0) {
      int len = stringLen;
      int needLen = 3;
      // The first chunk needs the character count and flags plus, for rich strings, the run count;
      // a CONTINUE record is started if these bytes do not fit into the current record.
      if (srcPosStart == 0) { // string is started
        if (fontCount > 0) {
          needLen += 2;
        }
        needLen += 2;
      }
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      if (needLen > 8224 - currentRecordDataLength) {
        // OK should write to continued record
        continueStringTable();
      }
      if (srcPosStart == 0) {// string beginning
        // do all initialization;
        // save it to string table
        offs = stTable_List.size();
        if (offs % NUMBER_STRINGS_IN_ENTRY == 0) { // 8 strings per EXTSST bucket
          offsetOfStringInSSTable.addElement(stringTableStream.size());
          offsetOfRecordInSSTable.addElement(previousRecordEndPosition);
        }
        stringTableStream.writeInversShort(len);
        stringTableStream.write(rebits);

        // An empty string consists of its header only.
        if (len == 0) {
          break;
        }
        if (fontCount > 0) {
          stringTableStream.writeInversShort(fontCount);
        }
      }
      else {
        // A chunk continued in a new record repeats only the 16-bit flag.
        stringTableStream.write(rebits & 0x01);
      }
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      int restLen = 8224 - currentRecordDataLength;
      // Characters are split at the record boundary. Example: with 100 bytes used, a
      // 5000-character 16-bit string writes 4062 characters here and the other 938 after a
      // CONTINUE record.
      int chunkLen = Math.min(len, isUnicode ? restLen / 2 : restLen);
      writeNChars(stringTableStream, sstText, srcPosStart, chunkLen, isUnicode);
      stringLen -= chunkLen;
      srcPosStart += chunkLen;
    }

    // string table records for font list information
    int pos = 0;
    int charPos = 0;
    // Each run takes 4 bytes: the character position where the run starts and its font id, and run
    // lists are also split over CONTINUE records.
    while (fontCount > 0) {
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      int rest = Math.min(fontCount, (8224 - currentRecordDataLength) / 4);
      for (int i = 0; i < rest; i++) {
        int fntLen = texts.elementAt(i + pos).length();
        charPos += fntLen;
        stringTableStream.writeInversShort(charPos);
        int font = fontList.elementAt(i + pos);
        stringTableStream.writeInversShort(font);
      }
      currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
      if (fontCount > rest) {
        continueStringTable();
      }
      pos += rest;
      fontCount -= rest;
    }
    // The string is registered only after it was written, so its list index equals the offs
    // returned.
    stTable_List.addElement(hash);
    stTable_Texts.addElement(sstText.toString());
    if (fontList != null && fontList.size() != 0) {
      stTable_FontList.addElement(fontList.toArray());
    }
    else {
      stTable_FontList.addElement(null);
    }
    currentRecordDataLength = stringTableStream.size() - previousRecordEndPosition - 4;
    return offs;
  }

  /**
   * Closes the current record by patching its length and starts a CONTINUE record whose length
   * word is patched again by the next call or by finishLastRecord.
   */
  private void continueStringTable() {
    stringTableStream.replaceWord(currentRecordDataLength, previousRecordEndPosition + 2);//2bytes
    previousRecordEndPosition = stringTableStream.size();
    stringTableStream.writeInversShort(BiffRecords.BIFF_CONTINUE); // CONTINUE record
    stringTableStream.writeInversShort(8224);
    currentRecordDataLength = 0;
  }

  /**
   * Finds an earlier string with the same hash, the same text in sstText and an equal font list in
   * length and order; a null list matches only a stored null.
   */
  private int getStringIndex(int hash, IntList fontList) {
    for (int i = 0; i < stTable_List.size(); i++) {
      if (hash == stTable_List.elementAt(i) && sstText.toString().equals(stTable_Texts.elementAt(i))) {
        int[] idsArr = stTable_FontList.elementAt(i);
        if (fontList == null) {
          if (idsArr == null) {
            return i;
          }
          continue;
        }
        if (idsArr == null || fontList.size() != idsArr.length) {
          continue;
        }
        int k = 0;
        for (; k < idsArr.length; k++) {
          if (fontList.elementAt(k) != idsArr[k]) {
            break;
          }
        }
        if (k == idsArr.length) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Writes len characters from startIdx, two bytes each through writeInversShort in 16-bit mode,
   * otherwise only the low byte; isUnicode decides the mode so no character above 0xFF is cut.
   */
  private void writeNChars(MemoryStream memoryStream, StringBuilder text,
      int startIdx, int len, boolean isUnicode) {
    for (int i = startIdx; i < startIdx + len; i++) {
      char c = text.charAt(i);
      if (isUnicode) {
        memoryStream.writeInversShort((short)c);
      }
      else {
        memoryStream.write((int)c);
      }
    }
  }

  /**
   * Replaces tabs by spaces and normalises line breaks, storing a text back only when it changed.
   */
  private void proceedNewLineCharacters(StringList texts) {
    int nTexts = texts.size();
    for (int i = 0; i < nTexts; i++) {
      boolean isReplaced = false;
      String originalString = texts.elementAt(i);
      if (originalString.indexOf('\t') != -1) {
        originalString = originalString.replace('\t', ' ');
        isReplaced = true;
      }
      String text = proceedEndOfLineCharactersInText(originalString);
      if (text != null) { // texts had endofline character
        texts.setElementAt(text, i);
      }
      else if (isReplaced) {
        texts.setElementAt(originalString, i);

      }
    }

  }

  /**
   * Returns null when there is no '\r'. Only '\r' becomes all '\n'. Otherwise a "\r\n" or "\n\r"
   * pair becomes one '\n' and equal repeats stay separate. Example: "a\r\n\r\nb" becomes "a\n\nb"
   * and "a\r\rb" also becomes "a\n\nb".
   */
  String proceedEndOfLineCharactersInText(String originalString) {
    if (originalString.indexOf('\r') != -1) { // there are end of line
      if (originalString.indexOf('\n') == -1) { // but no new line
        return originalString.replace('\r', '\n'); // here it may be optimized code
      }
      boolean hasSequence = false;
      char lastChar = ' ';
      StringBuilder buffer = new StringBuilder();
      int len = originalString.length();
      for (int n = 0; n < len; n++) {
        char prev = lastChar;
        lastChar = originalString.charAt(n);
        switch (lastChar) {
          default: {
            hasSequence = false;
            buffer.append(lastChar);
            break;
          }
          case '\r':
          case '\n': {
            if (!hasSequence) {
              hasSequence = true;
              buffer.append('\n');
            }
            else if ((prev == '\r' || prev == '\n') && prev != lastChar) {
              hasSequence = false;
            }
            else {
              buffer.append('\n');
            }
            break;
          }
        }
      }
      return buffer.toString();
    }
    return null;
  }

  /**
   * writes the data length of the last record
   */
  private void finishLastRecord() {
    // Patches the data length of the last open record; finishStringTable must call it before the
    // stream is copied.
    stringTableStream.replaceWord(currentRecordDataLength, previousRecordEndPosition + 2);//2bytes
  }

  private void initElemParams(Element e) {
    // Absolute y of the element within the sheet, used as the top of cells built from it.
    elem_y = e.y + currSectionYPos;
  }

  private void resetCellBuffers() {
    if (textsBuffer == null) {
      textsBuffer = new StringBuilder();
    }
    else {
      textsBuffer.setLength(0);
    }
  }

  /**
   * True when any character needs more than one byte, so the string table must store it with
   * 16-bit characters.
   */
  static boolean isUnicode(String str) {
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c > 0xFF) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected int writeField(FieldElement fe, int yPos) throws ReportException {
    // field to be written
    isFieldElement = true;

    // Reads the field value and writes numbers, booleans and dates as typed cells here, while
    // strings and other types go through writeFieldOrText. Null values, suppressed zeros,
    // duplicates and fields lower than 80 write nothing.
    Object value = null;
    // 6 number, 8 boolean, 9 date, 10 time, 11 string, 15 timestamp
    int outType = 11;
    int elementBottomPos = fe.y + fe.getHeight();
    // number kind: 1 float, 2 double, 3 BigDecimal
    int valueType = 0;
    int halign = GeneralPropertiesUtils.evalHorAlign(fe);
    int length = 0;
    int magnitude = 0;
    try {
      Field field = fe.getField();
      value = getDataProvider().getFieldValueByField(false, field);
      value = PropertiesUtils.evalObjectPropertyWithNullPossible(fe
          .getManualFormatFormula(), value, fe.getField());
      if (value == null) {
        return elementBottomPos; // what to write for undefined field?
      }
      boolean estimateMagnitude = false;
      if (value instanceof Number) {
        // Correct negative zero in Double and Float
        double double_value = ((Number)value).doubleValue();
        // Negative zero has non-zero bits in Double.doubleToLongBits, so -0.0 is replaced by 0.0
        // before any comparison or output.
        if (double_value == 0 && Double.doubleToLongBits(double_value) != 0) {
          value = new Double(0);
        }
      }
      // A field with valueType 7 is also handled as a number even when the value is not a Number.
      if (value instanceof Number || field != null && field.valueType == 7) {
        estimateMagnitude = isEstimateMagnitudeType(fe);
        if (fe.getSuppressIfZero() && XLSCellContent.isNull(value)) {
          // we should suppress
          return 0;
        }
        // Numbers without alignment are aligned 1 when the field type is 12 and 3 otherwise.
        if (halign == 0) {
          if (field.type == 12) {
            halign = 1;
          }
          else {
            halign = 3;
          }
        }

        outType = 6;
        if (value instanceof Double) {
          Double val = (Double)value;
          // NaN is written as an empty text and infinities as "?" or "-?", since a number cell
          // cannot hold them.
          if (val.isNaN()) {
            outType = 11;
            value = "";
            estimateMagnitude = false;
          }
          else if (val.isInfinite()) {
            outType = 11;
            if (val.doubleValue() != Double.NEGATIVE_INFINITY) {
              value = "?";
            }
            else {
              value = "-?";
            }
            estimateMagnitude = false;
          }
          else {
            valueType = 2;
          }
        }
        else if (value instanceof Float) {
          Float val = (Float)value;
          if (val.isNaN()) {
            outType = 11;
            value = "";
            estimateMagnitude = false;
          }
          if (val.isInfinite()) {
            outType = 11;
            if (val.floatValue() != Float.NEGATIVE_INFINITY) {
              value = "?";
            }
            else {
              value = "-?";
            }
            estimateMagnitude = false;
          }
          else {
            valueType = 1;
          }
        }
        else if (value instanceof BigDecimal) {
          valueType = 3;
        }
        // A magnitude is only needed when a thousands separator other than '.' or ',' is used, so
        // the number format can show the value scaled.
        if (estimateMagnitude) {
          magnitude = getMagnitudeType((Number)value);
        }
      }
      else if (value instanceof Date) {
        outType = 9;
      }
      else if (value instanceof Time) {
        outType = 10;
      }
      else if (value instanceof java.util.Date) {
        outType = 15;
      }
      else if (value instanceof Boolean) {
        outType = 8;
      }
      else {
        outType = 11;
        String outValue;
        if (value instanceof String) {
          outValue = (String)value;
        }
        else {
          // Non-string values of other types are formatted with the element's own format before
          // being written as text.
          outValue = fe.formatElement(this, value);
        }
        length = outValue.length();
        // An empty text writes nothing but still reports the element bottom.
        if (length == 0) {
          return elementBottomPos; // we should suppress, nothing to write
        }
      }
    }
    catch (Throwable t) {
      BaseUtils.printStackTrace(t);
      String fmsg = String.valueOf(t.getMessage());
      getEngine().setErrorMsg(fmsg);
    }
    // Duplicate suppression compares with the previous value, through the formula utilities when a
    // formula is present.
    if (GeneralPropertiesUtils.evalSuppressIfDuplicated(fe)) {
      if (getFormula() != null) {
        if (0 == getFormula().getFormulaUtils().compareImpl(fe.lastValue, value)) {
          return 0;
        }
      }
      else {
        if (0 == FormulaUtils.compareStatic(fe.lastValue, value)) {
          return 0;
        }
      }
    }
    initElemParams(fe);

    // Only Double, Float and BigDecimal values (valueType 2, 1, 3) are rounded to the element's
    // decimals; other numbers are written unchanged.
    if (outType == 6 && valueType != 0) {
      value = correctValue(fe, value, valueType);
    }

    switch (outType) {
    case 8 : // intentional fall through
    case 9: // intentional fall through
    case 6: // intentional fall through
    case 10: // intentional fall through
    case 15: {
      // The remembered values feed the duplicate check at the next record.
      fe.secondLastValue = fe.lastValue;
      fe.lastValue = value;
      // Columns come from multi-column positions when the element repeats across columns,
      // otherwise from its ExcelCustomData; a missing end entry gives column 0.
      MPositions pos = getMPositions(fe, true);
      int cellXPos;
      if (pos != null) {
        cellXPos = pos.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
      }
      else {
        cellXPos = ((ExcelCustomData)fe.customData).getExcelColNr();
      }

      int cellXPos2;
      if (pos != null) {
        MPositions second = getMLElementsPossSecond().get(fe);
        cellXPos2 = second == null ? 0 : second.getCurrentXIndex(currentReportIndex,
            currentSectionIndex, currentTotalMLevel);
      }
      else {
        cellXPos2 = ((ExcelCustomData)fe.customData).getExcelColNr2();
      }
      // Creating the attribute evaluates the font and so refreshes this.fieldHeight, which is used
      // below.
      CellAttribute cellAttribute = new CellAttribute(fe, outType, halign, magnitude);

      int backgroundColor = BorderPropertiesUtils.evalBackColor(fe);
      int decimalSigns = -1;
      boolean reverseSign = PropertiesUtils.evalBooleanProperty(fe.getReverseSignForDisplayFormula(),
          fe.isReverseSignForDisplay(), fe.getField());
      ExcelCustomData excelData = (ExcelCustomData)fe.customData;
      int fieldHeight = fe.getHeight();
      // A growing field with canGrowCount of at least 1 gets the font's line height when that is
      // taller than the element.
      if (this.fieldHeight > fieldHeight && GeneralPropertiesUtils.evalCanGrow(fe)) {
        if (fe.canGrowCount >= 1) {
          fieldHeight = this.fieldHeight;
        }
      }
      if (fieldHeight < 80) {
        if (BaseUtils.isDebug()) {
          BaseUtils.debug("field can not be rendered: height is too small: " + fieldHeight);
        }
        // field is not visible anyway
        return 0;
      }
      // Date, time and timestamp values are shifted to the client time zone before they are
      // stored.
      if (outType == 15 || outType == 9 || outType == 10) {
        value = calculateClientDate((java.util.Date)value, outType);
      }
      VCell cell = new VCell(cellAttribute, value, outType, decimalSigns, backgroundColor, cellXPos, cellXPos2,
          elem_y, fieldHeight, GeneralPropertiesUtils.evalHyperlinkURL(fe), excelData.isHyperlinkAbsolute(),
          reverseSign);
      // In single-cell mode the bottom row of the cell comes from freeSectionRows instead of the
      // shared rows.
      if (writeTextInSingleRow && writeAdornmentInSingleRow) {
        cell.setNextRowAsBottomRow(true);
      }
      setVCellRowsInSection(cell);
      saveVCell(cell, 2);
      if (isReportHasImage()) {
        cell.setFontHeight(fieldFontHeight);
        fieldFontHeight = 0;
      }
      // ...obtain attributes data and assign
      // to BorderAdornment instance
      currentBorderAdornment.setAttributes(
          BorderPropertiesUtils.evalBdrStyleLeft(fe),
          BorderPropertiesUtils.evalBdrStyleTop(fe),
          BorderPropertiesUtils.evalBdrStyleRight(fe),
          BorderPropertiesUtils.evalBdrStyleBottom(fe),
          BorderPropertiesUtils.evalForeColor(fe),
          BorderPropertiesUtils.getLineWidth(fe));
      // The border is saved with the rows just chosen, so the lines line up exactly with the cell.
      saveBorder(currentBorderAdornment, cellXPos, cellXPos2, cell.top, cell.bottom, false);
    }
      break;
    default: {
      // Strings longer than 255 characters go through the string table; shorter field strings are
      // written inline.
      return writeFieldOrText(fe, yPos, 0, length > 255);
    }
    }
    return elementBottomPos;
  }

  @Override
  protected void writeSectionImpl(SectionState state, int yPos) {
    Section s = state.getModel();
    // Outline levels and sheet changes are only tracked by the root renderer.
    if (id == 0) {
      if (writeOutlines) {
        setSectionOutlineLevel(s);
      }
      if (setNewSheetforNewGroup1) {
        setNewSheetName2();
      }
    }
    // The section top is fixed before the base class writes the elements, since every element
    // position is derived from it.
    currSectionYPos = rep_posY + getYOffset();
    super.writeSectionImpl(state, yPos);
    if (isMultiColumnRegion(s)) {
      //set current column index
      currentSectionIndex = getCurrentColumn();
      currentSecLevel = 1;
      // At the first column of a multi-column region, the root writes out everything collected so
      // far when this is the first visible section of its area.
      if (currentSectionIndex == 0 && id == 0) {
        if (isFirstNotSuppressesSectionInML(s)) {
          writeSectionElements(true);
        }
      }
    }
    else {
      currentSectionIndex = -1;
      currentSecLevel = 0;
    }
    // This level must equal the depth of an element's MPositions, otherwise getCurrentXIndex
    // throws.
    currentTotalMLevel = currentReportLevel + currentSecLevel;
    // The section background opens at the section top and is closed in writeSectionFooter.
    sectionBGCell = getBGCell(s, currSectionYPos, 0);
    // Snapshot of the collection sizes, used by resetSectionImpl to drop cells written for this
    // section.
    sectionElementCellsCountSavedArr = getElementCellsCountArr();
  }

  private void setSectionOutlineLevel(Section s) {
    // Computes the outline level once per section unless ExcelCustomData already holds one other
    // than -1. Example: group level 2 with type 32 gives 3, minus 1 gives 2, minus 1 more with
    // first-group sheets gives 1; it is then capped at groupCountToShowInOutlines, and type 31
    // below the cap adds 16.
    if (s.customData == null) {
      s.customData = new ExcelCustomData();
    }
    outlineLevel = ((ExcelCustomData)s.customData).getOutlineLevel();
    if (outlineLevel == -1) {
      outlineLevel = s.getGroupLevel();
      if (s.type == 32) {
        ++outlineLevel; // one level down
      }
      outlineLevel = outlineLevel > 0 ? outlineLevel - 1 : outlineLevel;
      if (setNewSheetforNewGroup1 && outlineLevel > 0) {
        outlineLevel = outlineLevel - 1;
      }
      if (outlineLevel > groupCountToShowInOutlines) {
        outlineLevel = groupCountToShowInOutlines;
      }
      // Set collapse flag.
      if (s.type == 31 &&
          outlineLevel < groupCountToShowInOutlines) {
        outlineLevel += 16; // collapse marker
      }
    }
  }

    private void setNewSheetName2() {
        // Checks each data row position once; the group change of a row is marked at position - 1,
        // and rows skipped since the last check are scanned for a change too.
        int position = getDataProvider().getRowPosition();
        if ( position != lastRow ) {
            // the group change of the current row is marked at position - 1
            boolean go = getDataProvider().getRowSource().getGroupChangeMarksElement( position - 1 ) == 1;
            if ( !go && position > lastRow + 1 ) {
                // look for a group start among the rows passed since the last check
                for ( int i = position - 1; i > lastRow; i-- ) {
                    if ( getDataProvider().getRowSource().getGroupChangeMarksElement( i ) == 1 ) {
                        go = true;
                        break;
                    }
                }
            }
            if ( go ) {
                setSheetName();
                // A change at the first data row only names the sheet; a new sheet starts only for
                // later rows.
                createNewSheet = position > 1;
                lastRow = position;
            }
        }
    }

    private void setSheetName() {
        // The sheet name is the value of the group name field of area pair 2; with fewer pairs no
        // name is set. Errors while reading it are only printed.
        if ( getAreaPairs().length > 2 ) {
            GroupField grField = getAreaPairs()[2].getGroupNameField();
            try {
                Object obs = getDataProvider().getFieldValueByField( false, grField );
                if ( obs instanceof String ) {
                    newSheetName = ( String )obs;
                } else {
                    newSheetName = obs.toString();
                }
            } catch ( Throwable t) {
                BaseUtils.printStackTrace( t );
            }

        } else {
            newSheetName = null;
        }
    }
    /**
     * return true if the section is the first section in multiselection level that is visible.
     * @param s the section to check
     * @return true if all sections before it in its area are suppressed
     */
    private boolean isFirstNotSuppressesSectionInML( Section s ) {
        // True for the first section of its area and for any section whose earlier sections are
        // all suppressed; false when its index cannot be found.
        int xPos = -1;
        try {
            xPos = s.indexOf();
        } catch ( Throwable t) {
            BaseUtils.error( "section not found in area " + s );
        }
        if ( xPos > 0 ) {
            boolean skipPos = true;
            Object aarea = s.getParent(); // should be a area
            if ( aarea instanceof Area ) {
                Area area = ( Area )aarea;
                for ( int i=0; i < xPos; ++i ) {
                    if ( !area.sections[i].isSuppress() ) { // all before are suppressed
                        skipPos = false;
                        break;
                    }
                }
                xPos = skipPos ? 0 : xPos;
            }
        }
        return xPos == 0;
    }

    /**
     * this class hold all informations, that differ from a rectangle
     */
    class LineCell extends ElementCell {
        /**
         * Line style code for the XF border, from getExcelLineStyle.
         */
        private int lineStyleXLS;
        /**
         * Vertical lines become left grid edges, horizontal ones top grid edges in
         * allocateElementCell.
         */
        private boolean isVertical = true;

        /**
         * The color is passed as base color, so baseColorVal carries the line color.
         */
        LineCell( int color, int lStyle, int x, int x2, SectionRow ystart, SectionRow yend )  {
            super( null, color, x, x2, ystart, yend, ElementCell.LINE, null, false );
            lineStyleXLS = lStyle;
        }
    }

    static int getExcelWidth( int fopWidth ) {
        // Converts a width to column width units; example: 800 gives (800 * 256 + 52) / 104 =
        // 1969, and a negative width counts as 100, giving 246.
        if ( fopWidth < 0 ) {
            fopWidth = 100;
        }
        return ( fopWidth * 256 + 52 ) / 104;
    }

    private void writeRows( int rows_count, boolean computeEmptyRows ) {
        // Sub renderers forward to the root, which owns pageRows and the biff document.
        if ( id != 0 ) {
            ( ( RendererXLS )getParent() ).writeRows( rows_count, computeEmptyRows );
            return;
        }
        if ( rows_count < 0 ) {
            BaseUtils.error( "excel export : number rows " + rows_count );
            return;
        }
        if ( rows_count == 0 & !writeWaterMark ) {
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( "xls export : number rows "+ rows_count );
            }
            return;
        }

        for ( int i = 0; i < rows_count; i++ ) {
            XLSCellContent c = ( XLSCellContent )pageRows.elementAt( i );
            int max_y2 = getRowY2( c );
            if ( computeEmptyRows ) {
                int linePrecision = 600;
                // Gaps become empty rows. Example: last_y 0 and a row at 1000 adds one at 1000
                // (last_y 300), one at 700 (last_y 600), and stops at 400, so 2 empty rows. last_y
                // then jumps to the row's lowest y2.
                while ( c.y - last_y >= linePrecision ) {
                    c.empty_rows_count++;
                    last_y += linePrecision / 2;
                }
            }
            last_y = max_y2;
        }

        // The watermark row is put in front, and the old first row gets one more empty row so the
        // two stay apart.
        if ( writeWaterMark ) {
            writeWaterMark = false;
            XLSCellContent wm = createWaterMarkCells();
            if ( rows_count > 0 ) {
                ( ( XLSCellContent )pageRows.elementAt( 0 ) ).empty_rows_count += 1;
                pageRows.insertElementAt( wm, 0 );
            } else {
                pageRows.insertElementAt( wm, 0 );
            }
            rows_count++;
        }
        // With group sheets the pending new-sheet flag and name go to the biff document and are
        // then cleared.
        if ( setNewSheetforNewGroup1 ) {
            biff.writeRows( 0, rows_count, createNewSheet, newSheetName );
            createNewSheet = false;
        } else {
            biff.writeRows( 0, rows_count );
        }
        // move the rows that were not written to the start of the list
        int rest_count = pageRows.size() - rows_count;
        for ( int i = 0; i < rest_count; i++ ) {
            Object c = pageRows.elementAt( i + rows_count );
            pageRows.setElementAt( c, i );
        }
        pageRows.setSize( rest_count );
    }


    private XLSCellContent createEmptyCell( int x, int formatID, XLSCellContent previus ) {
        // Uses the shared empty-cell XF for the given format flag and appends the new cell to
        // previus when one is given.
        int fID = getXFforEmptyCells( formatID );
        XLSCellContent c = new XLSCellContent( fID );
        c.colind = x;
        c.col_span = 1;
        if ( previus != null ) {
            previus.next = c;
        }
        return c;
    }

    private int getRowY2( XLSCellContent c ) {
        // Lowest y2 of all cells linked in one row.
        int max_y2 = 0;
        XLSCellContent tmp = c;
        while ( tmp != null ) {
            if ( tmp.y2 > max_y2 ) {
                max_y2 = tmp.y2;
            }
            tmp = tmp.next;
        }
        return max_y2;
    }

    @Override
    protected void writeSectionHeader( SectionState ss, int x, int y ) {
    }

    private int getSectionBottomPosition( int height ) {
        // Bottom of the section or of the lowest row found so far, whichever is lower.
        int bottom = currSectionYPos + height;
        if ( lastSectionRow != null && lastSectionRow.y > bottom ) {
            bottom = lastSectionRow.y;
        }
        return bottom;
    }

    private void setLastSectionRowPosition( int y ) {
        // Only moves downward and only for y above 80: a gap larger than the minimum row interval
        // creates a new bottom row, a smaller one moves the last row.
        if ( y > 80 && lastSectionRow != null && lastSectionRow.y < y ) {
            if ( y - lastSectionRow.y > XLSROW_MIN_INTERVAL ) {
                lastSectionRow = getSectionRow( y, ROW_BOTTOM );
            } else {
                lastSectionRow.y = y;
            }
        }
    }

    @Override
    protected void writeSectionFooter( SectionState ss, int y ) {
        Section section = ss.getModel();
        // Paint-later lines are written first because they can add rows that the background must
        // reach.
        handlePaintLaterInXLS( ss, y );
        if ( sectionBGCell != null ) {
            int bottom = sectionBGCell.top.y + section.getHeight();
            if ( lastSectionRow == null ) {
                BaseUtils.error( "no rows found in the section id=" + id );
                removeCellElement( sectionBGCell, 0 );
            } else {
                // A new bottom row is created when the background would end on its own top row or
                // more than 100 below the last row.
                if ( lastSectionRow == sectionBGCell.top || bottom > lastSectionRow.y + 100 ) {
                    lastSectionRow = getSectionRow( bottom, ROW_BOTTOM );
                }
                sectionBGCell.bottom = lastSectionRow;
                sectionBGCell = null;
            }
        }
        writeSectionData( ss );
    }

    private void writeSectionData( SectionState ss ) {
        // Decides whether the section's cells are written now or held back so that following
        // sections can be merged into the same layout.
        Section section = ss.getModel();
        if ( id == 0 ) {
            if ( getDataSize() != 0 ) {
                // Across-then-down multi-column sections wait until the next section triggers
                // writing.
                if ( isMultiColumnRegion( section ) && getReportProperties().acrossThenDown ) {
                    lastSectionNotWrittenYet = true;
                } else if ( ss.evalUnderlayFollow() ) {
                    lastSectionNotWrittenYet = true;
                    int height = ss.getModel().getHeight();
                    if ( restHeightofUnderlayFollowingSection < height ) {
                        restHeightofUnderlayFollowingSection = height;
                    }
                } else {
                    int height = ss.getModel().getHeight();
                    if ( restHeightofUnderlayFollowingSection > height ) {
                        restHeightofUnderlayFollowingSection -= height;
                    } else {
                        restHeightofUnderlayFollowingSection = 0;
                        lastSectionNotWrittenYet = false;
                        writeSectionElements( true );
                    }
                }
            } else {
                int height = ss.getModel().getHeight();
                if ( restHeightofUnderlayFollowingSection > height ) {
                    restHeightofUnderlayFollowingSection -= height;
                }
                // A section without cells still writes an empty row carrying the outline level of
                // its group.
                if ( writeOutlines && section.type == 31 ) {
                    if ( setNewSheetforNewGroup1 && section.getGroupLevel() < 2 ) {
                        return;
                    }
                    if ( ( outlineLevel & 7 ) < groupCountToShowInOutlines ) {
                        // empty row that carries the outline level of the group
                        XLSCellContent c = createEmptyCell( 0, -1, null );
                        c.y = currSectionYPos;
                        c.y2 = currSectionYPos + section.getHeight();
                        if ( pageRows == null ) {
                            pageRows = new ObjectList();
                        } else {
                            pageRows.clear();
                        }
                        c.setGroupLevel( getGroupLevel() );
                        pageRows.addElement( c );
                        writeRows( pageRows.size(), true );
                    }
                }
            }
        } else {
            // Sub renderers only record their lowest row, creating one at the section bottom when
            // the parent has a colored subreport background.
            if ( lastSectionRow == null ) {
                RendererXLS parent = ( RendererXLS )getParent();
                if ( parent.rendererBGCell != null && parent.rendererBGCell.baseColorVal != -1 ) {
                    lastSectionRow = getSectionRow( rep_posY + getYOffset() + section.getHeight(), ROW_BOTTOM );
                }
            }
            if ( lastSectionRow != null && ( lastSubreportRow == null || lastSubreportRow.y < lastSectionRow.y ) ) {
                lastSubreportRow = lastSectionRow;
            }
        }
    }

    @Override
    protected void writeSubReportInit( RendererBase renderer, Subreport subreport ) {
        super.writeSubReportInit( renderer, subreport );
        RendererXLS subRenderer = ( RendererXLS )renderer;
        subRenderer.currentReportIndex = currentSectionIndex;
        subRenderer.setMLElementsPossFirst( mlElementsPossFirst );
        subRenderer.setMLElementsPossSecond( mlElementsPossSecond );
        if ( subRenderer.currentReportIndex != -1 ) {
            subRenderer.currentReportLevel = 1;
        }
        // A growing subreport with canGrowCount 0 is laid out as one page unless it belongs to
        // mailing labels with a label height.
        if ( subreport.canGrow && subreport.canGrowCount == 0
                && ( !isMailingLabel || getReportProperties().labelHeight <= 0 ) ) {
            subRenderer.onePageDoc = true;
        }
        subRenderer.rep_posY = currSectionYPos + subreport.y;
        rendererBGCell = getBGCell( subreport, subRenderer.rep_posY, 2 );
        subRenderer.textDistribution = textDistribution;
    }

    @Override
    protected void writeSubReportImpl( RendererBase renderer, Subreport subreport, int yPos, boolean shouldOpenOnNewPage, byte[] subreportData )
            throws ReportException {
        RendererXLS subRenderer = ( RendererXLS )renderer;
        // An on-demand subreport becomes a hyperlinked label in the subreport's columns instead of
        // content.
        if ( subreport.onDemand ) {
            Text label = getSubreportOnDemandLabel( subreport );
            label.customData = new ExcelCustomData();
            ( ( ExcelCustomData )label.customData )
                    .setExcelColNr( ( ( ExcelCustomData )subreport.customData ).getExcelColNr() );
            ( ( ExcelCustomData )label.customData )
                    .setExcelColSpanRight( ( ( ExcelCustomData )subreport.customData ).getExcelColSpanRight() );
            ( ( ExcelCustomData )label.customData ).setHyperlinkAbsolute( true );
            writeLabel( label, subreport.getHeight() );
            return;
        }
        finishSubreport( subRenderer, subreport );
    }

    /**
     * Moves every cell the sub renderer collected into this renderer's collection 2, closes the
     * subreport background and updates the last row.
     */
    private void finishSubreport( RendererXLS subRenderer, Subreport subreport ) {
        int height = subreport.getHeight();
        // move the cells of the subreport into this renderer
        for ( int i = 0; i < subRenderer.elementsCellsArr.length; i++ ) {
            ObjectList cells = subRenderer.elementsCellsArr[i];
            if ( cells != null ) {
                if ( elementsCellsArr[2] == null ) {
                    elementsCellsArr[2] = new ObjectList();
                }
                for ( int j = 0; j < cells.size(); j++ ) {
                    elementsCellsArr[2].addElement( cells.elementAt( j ) );
                }
                cells.clear();
            }
        }
        if ( rendererBGCell != null ) {
            // The background is widened to include free columns the subreport used.
            int maxFreeColumn = subRenderer.getMaxFreeColumnID();
            if ( rendererBGCell.colind2 <= maxFreeColumn ) {
                rendererBGCell.colind2 = maxFreeColumn + 1;
            }
            int bottom = rendererBGCell.top.y + height;
            if ( subRenderer.lastSubreportRow == null ) {
                BaseUtils.warning( "no rows found in sub " + subRenderer.id );
                subRenderer.lastSubreportRow = getSectionRow( bottom, ROW_BOTTOM );
                rendererBGCell.bottom = subRenderer.lastSubreportRow;
            } else {
                // Same rule as for sections: a new bottom row when the background would end on its
                // top or more than 100 below the lowest row.
                if ( subRenderer.lastSubreportRow == rendererBGCell.top || bottom > subRenderer.lastSubreportRow.y + 100 ) {
                    subRenderer.lastSubreportRow = getSectionRow( bottom, ROW_BOTTOM );
                }
                rendererBGCell.bottom = subRenderer.lastSubreportRow;
                if ( rendererBGCell.borderAdornm != null ) {
                    saveBorder( rendererBGCell );
                }
            }
            rendererBGCell = null;
        }
        if ( lastSectionRow == null || subRenderer.lastSubreportRow != null && lastSectionRow.y < subRenderer.lastSubreportRow.y ) {
            lastSectionRow = subRenderer.lastSubreportRow;
        }
        subRenderer.lastSubreportRow = null;
        // Paint-later elements finished inside the subreport get their top-border flag reset so
        // they are drawn again in the next use.
        if ( subRenderer.finishedMsoElements != null ) {
            for ( PaintLaterState pls : subRenderer.finishedMsoElements ) {
                pls.getElement().setTopBorderAlreadyDrawn( false );
            }
            subRenderer.finishedMsoElements.clear();
        }
    }

    private void setOnePageDocSize() {
        getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    }

    @Override
    protected void writeLine( int x, int y, int x2, int y2, Line line, boolean primary ) {
        int style = BorderPropertiesUtils.evalBdrStyleLeft( line );
        if ( style == 0 ) {
            style = BorderPropertiesUtils.evalBdrStyleTop( line );
            if ( style == 0 ) {
                return;
            }
        }
        int lineStyle = getExcelLineStyle( style, BorderPropertiesUtils.getLineWidth( line ) );
        int fgc = BorderPropertiesUtils.evalForeColor( line );
        if ( fgc == -1 ) {
            return;
        }
        boolean vertical = false;
        if ( x == x2 ) {
            if ( y == y2 ) {
                return;
            }
            vertical = true;
        } else if ( y != y2 ) {
            BaseUtils.warning( "excel export writes  only horizontal or vertical lines" );
            return;
        }
        MPositions temp = getMPositions( line, true );

        int x1cp;
        int x2cp;
        if ( temp != null ) {
            x1cp = temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            x1cp = ( ( ExcelCustomData )line.customData ).getExcelColNr();
        }

        if ( temp != null ) {
            temp = getMLElementsPossSecond().get( line );
            x2cp = temp == null ? 0 : temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            x2cp = ( ( ExcelCustomData )line.customData ).getExcelColNr2();
        }
        // Sub renderer coordinates are shifted by the subreport position to match the parent's
        // rows.
        if ( id != 0 ) {
            y += rep_posY;
            y2 += rep_posY;
        }
        SectionRow startRow = getSectionRow( y, ROW_TOP );
        SectionRow endRow;
        // A vertical line spans from a top row to a bottom row, a horizontal line sits on a single
        // row.
        if ( vertical ) {
            endRow = getSectionRow( y2, ROW_BOTTOM );
        } else {
            endRow = startRow;
        }
        LineCell cell = new LineCell( fgc, lineStyle, x1cp, x2cp, startRow, endRow );
        cell.isVertical = vertical;
        // Primary lines go to collection 1, others to collection 2, which is allocated later and
        // so wins grid positions.
        saveVCell( cell, primary ? 1 : 2 );
    }

    @Override
    protected int writeBlob( PictureState lc, int withImageBytes) throws ReportException {
        AbstractPictureElement blob = lc.getModel();
        initElemParams(blob);
        Object obj = null;

        try {
            // A failing field read leaves the value null, so the decoder lookup returns nothing
            // and the blob is skipped.
            obj = getDataProvider().getFieldValueByField( false, blob.getField());
        } catch ( ReportException re ) {
            // the value stays null
        }
        Decoder dec = DecoderFactory.getDecoder(obj);
        if ( dec == null ) {
            return 0;
        }
        // The element size is divided by 15, the same factor drawChunk multiplies image chunk
        // sizes by.
        Image img = dec.getImage(blob.getWidth() / 15, blob.getHeight() / 15);
        lc.setDecoder(dec);

        // Undecodable data is replaced by an error image and still written.
        if ( img == null ) {
            String errstr = Msg.getMsg( "UnknownBlobData" );
            img = DecoderFactory.getErrorImage( errstr, blob.getWidth() / 15, blob.getHeight() / 15 );
            BaseUtils.error( errstr );
        }
        return writeAdjustableImage( img, lc );
    }

    @Override
    protected void writeBox( int x, int y, int x2, int y2, AbstractLineElement lineElement, boolean shouldOpenOnNewPage) {
        boolean sameSection = true;
        // A box ending in another section is marked so its borders are saved accordingly.
        if ( currentSection != lineElement.parentSection ) {
            sameSection = false; // crosssection border line
        }
        writeBox( x, y, x2, y2, lineElement, sameSection, true, shouldOpenOnNewPage );
    }


    private void writeBox( int x, int y, int x2, int y2, BorderProperties borderElement, boolean sameSection, boolean primary, boolean shouldOpenOnNewPage ) {
        // Writes the borders of a box as line cells and its background or hyperlink as a BG cell;
        // zero-width boxes and boxes with neither style nor background are skipped.
        int lineWidth = BorderPropertiesUtils.getLineWidth( borderElement );
        if ( lineWidth == 0 ) {
            lineWidth = 10;
        }
        if ( x == x2 ) {
            return;// no vertical lines
        }
        int line = BorderPropertiesUtils.evalBdrStyleLeft( borderElement );
        if ( line == 0 ) {
            line = BorderPropertiesUtils.evalBdrStyleTop( borderElement );
        }
        int bgc = BorderPropertiesUtils.evalBackColor( borderElement );
        int fgc = BorderPropertiesUtils.evalForeColor( borderElement );
        if ( line == 0 && bgc == -1 ) {
            return;
        }
        if ( id != 0 ) {
            y += rep_posY;
            y2 += rep_posY;
        }
        MPositions temp = getMPositions( borderElement, true );

        int x1cp;
        int x2cp;
        if ( temp != null ) {
            x1cp = temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
            x1cp = p.getExcelColNr();
        }

        if ( temp != null ) {
            temp = getMLElementsPossSecond().get( borderElement );
            x2cp = temp == null ? 0 : temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
            x2cp = p.getExcelColNr2();
        }

        SectionRow startRow = getSectionRow( y, ROW_TOP );
        SectionRow endRow = getSectionRow( y2, ROW_BOTTOM );

        // All four sides take the same style, chosen from the left style or the top style.
        if ( line != 0 && fgc != -1 ) {


            this.currentBorderAdornment.setAttributes(
                    line,
                    line,
                    line,
                    line,
                    fgc,
                    BorderPropertiesUtils.getLineWidth( borderElement ) );
            saveBorders( currentBorderAdornment, x1cp, x2cp, startRow, endRow, false, sameSection, primary, shouldOpenOnNewPage );
        }

        // A box on a single row only gets borders, no background cell.
        if ( startRow == endRow ) {
            return;
        }
        // add cell for background color and hyperlink
        ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
        if ( bgc != -1 || ( ( Element )borderElement ).hyperlinkUrl != null
                && ( ( Element )borderElement ).hyperlinkUrl.trim().length() != 0 ) {
            // The cell goes to collection 1 when shouldOpenOnNewPage is true, else to 2.
            saveVCell( new BGCell( null, bgc, x1cp, x2cp, startRow, endRow, GeneralPropertiesUtils.evalHyperlinkURL( (Element)borderElement ), p.isHyperlinkAbsolute() ), shouldOpenOnNewPage ? 1 : 2 );
        }
    }

    @Override
    protected int writePicture( PictureState ps, int withImageBytes ) {
        Picture picture = ( Picture )ps.getModel();
        Image img = PicturePropertiesUtils.getImage( picture );
        ps.setDecoder( PicturePropertiesUtils.getDecoder( picture ) );
        return writeAdjustableImage( img, ps );
    }

    @Override
    protected int writeChart( Chart2 chart ) {
        // Charts are drawn into an image and written like other images.
        Image img = getChartImage( chart );
        initElemParams( chart );
        if ( img != null ) {
            writeImage( img, chart.x, chart.y, chart.getWidth(), chart.getHeight(), chart,
                    GeneralPropertiesUtils.evalToolTip( chart ), false, true );
        }
        return chart.y + chart.getHeight();
    }


    static class RendererXlsSavePoint extends RendererSavePoint {
        static final long serialVersionUID = 4829347655L;
        /**
         * Length of the output stream when the save point was taken.
         */
        int streamPos;
    }


    @Override
    protected RendererSavePoint getSavePointInstance() {
        return new RendererXlsSavePoint();
    }

    @Override
    protected void updateSavePointImpl( RendererSavePoint rsp ) {
        ( ( RendererXlsSavePoint )rsp ).streamPos = outSec.size();
    }

    @Override
    protected void restoreSavePointImpl( RendererSavePoint rsp ) {
        RendererXlsSavePoint rspItem = (RendererXlsSavePoint)rsp;
        // streamlength can be lower then stream be reseted
        if ( rspItem.streamPos > outSec.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        this.outSec.setLength( rspItem.streamPos );
    }

    @Override
    protected boolean restoreSavePointAllowed() {
        // Save points are never restored for this renderer.
        return false;
    }

    /* Returns false because this generator writes no group tree. */
    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    boolean getAllowFieldClipping( AbstractValueElement aTextComponent ) {
        return true;
    }

    @Override
    protected boolean supportsGraphics2D() {
        return true;
    }
    @Override
    protected void writeWaterMarkBeforePage(MemoryStream out)
    {
        writeWaterMark = true;
    }

    @Override
    protected void writeWaterMarkAfterPage(MemoryStream out)
    {
        // not used
    }

	private XLSCellContent createWaterMarkCells()
	{
		// The watermark is a label cell starting in the first column and spanning the columns its text needs.

		String watermark = LicenseKeyChecker.getInstance().getWaterMark();

		// The watermark width is measured with Courier New at size 280, or estimated as 280 per
		// character when no metrics exist.
		int width = 0;
		int xfId;
		int col_span;

		try
		{
			width = FontPool.getFontMetrics(FontPool.getFont(FontUtils.getFontMapping("Courier New"), 1, 280))
					.stringWidth(watermark);
		}
		catch (Throwable e)
		{
			BaseUtils.warning("Excel export: font metrics not defined");
			width = watermark.length() * 280;
		}
		xfId = getBiff().getFontID(0, "Courier New", 0, false, 1, 280);

		col_span = 1;
		if (getXposs() == null)
		{
			setXposs(new SortArray());
		}
		// Without columns a column at 0 is added and the span is 2 * width / 800, at least 1;
		// example: width 2000 gives span 5.
		if (getXposs().size() == 0)
		{
			getXposs().addValue(0);
			col_span = Math.max(1, (2 * width) / 800);
		}
		else if (getXposs().size() != 1)
		{
			// With several columns the text starts at the first column beyond 1.5 * width and ends
			// at the first beyond 2 * width; when none lies beyond 1.5 * width a column at 2 *
			// width is added and all columns are spanned.
			int start_txt = 0;
			int end_txt = 0;
			for (int i = 0; i < getXposs().size(); i++)
			{
				if (start_txt == 0)
				{
					if ((width * 3 / 2) < getXposs().elementAt(i))
					{
						start_txt = i;
					}
				}
				else
				{
					if ((width * 2) < getXposs().elementAt(i))
					{
						end_txt = i;
						break;
					}
				}
			}
			if (start_txt == 0)
			{
				getXposs().addValue(2 * width);
				col_span = getXposs().size() - 1;
			}
			else
			{
				if (end_txt == 0)
				{
					end_txt = getXposs().size() - 1;
				}
				col_span = end_txt;
			}
		}
		else
		{
			// With one column a column at 2 * width is added when needed, giving span 2 if the
			// first column is not at 0.
			if (getXposs().elementAt(0) < (2 * width))
			{
				getXposs().addValue(2 * width);
				if (getXposs().elementAt(0) != 0)
				{
					col_span = 2;
				}
			}
		}

		// One XF per spanned column, all with borders on the sides passed as 1.
		int[] xfArr = getXFArr(0, 0, 11, 1, false, true, true, xfId, 0, 0, 0xFFFFFF, 1, 1, 1, 1, col_span);
		XLSCellContent labelCell = new XLSCellContent(-1, 280, xfArr, 11, watermark);
		labelCell.colind = 0;
		// col_span counts extra columns, so one less than the columns covered.
		labelCell.col_span = col_span - 1;
		return labelCell;
	}

	private int getGeneralCellWidth(CrossTab ct)
	{
		if (ct.getColumnCount() > 0)
		{
			return ct.getColumn(ct.getColumnCount() - 1).getWidth();
		}
		else
		{
			return 800;
		}
	}

	void writeCTField(int colStart, int colSpan, int measureId, AbstractValueElement afe, int colorBackground,
			CellAdornment cellAdo, int xlsCellWidth, int cellHeight, boolean wrap, SectionRow top, SectionRow bottom)
	{

		// Writes one crosstab value cell from colStart to colStart + colSpan + 1, or an empty cell
		// with type 21 when afe is null or has no value.
		BorderAdornment adornments = new BorderAdornment(cellAdo);

		int horAlign;
		Object value;

		int rotation = 0;
		int fontID;
		int valueType;
		int magnitudeType;
		int formatID;
		int colorFont = -1;
		int colorBack;

		horAlign = 0;
		fontID = 0;
		valueType = 21;
		value = null;
		formatID = 0;

		if (afe != null)
		{
			rotation = TextPropertiesUtils.evalTextRotation((TextProperties) afe);
			colorBack = BorderPropertiesUtils.evalBackColor((BorderProperties) afe);
			if (colorBack == -1)
			{
				colorBack = colorBackground;
			}
			fontID = getFontID(afe);

			try
			{
				Object dbValue = getDataProvider().getFieldValueByField(false, afe.getField());
				value = PropertiesUtils.evalObjectPropertyWithNullPossible(afe.getManualFormatFormula(), dbValue,
						afe.getField());
			}
			catch (ReportException e)
			{
				BaseUtils.printStackTrace(e);
				getEngine().setErrorMsg(String.valueOf(e.getMessage()));
				value = null;
			}
			// When the formula yields null, the field's own value is tried; its errors are handled
			// elsewhere.
			if (value == null)
			{
				Field field = afe.getField();
				if (field != null)
				{
					try
					{
						value = field.getValue();
					}
					catch (ReportException e)
					{
						// nothing allowed because ReportExceptions are handled by the ErrorHandler
					}
				}
			}

			if (value != null)
			{
				horAlign = GeneralPropertiesUtils.evalHorAlign(afe);
				valueType = getValueType(afe.getField(), value);

				magnitudeType = 0; // no magnitude

				switch (valueType)
				{
					case 6:
						if (isEstimateMagnitudeType(afe))
						{
							magnitudeType = getMagnitudeType((Number) value);
						}
						// Numbers without alignment are aligned 3.
						if ((horAlign == 0) && (value instanceof Number))
						{
							horAlign = 3;
						}
						formatID = getFormatID(afe, valueType, magnitudeType);
						break;
					case 9:
					case 10:
					case 15:
						formatID = getFormatID(afe, valueType, magnitudeType);
						break;
					case 11:
						// NullComparable values are written as empty text.
						if (value.getClass().equals(NullComparable.class))
						{
							value = "";
						}

						if (value instanceof String)
						{
							// Blank strings become empty cells (type 21).
							if (((String) value).trim().length() == 0)
							{
								valueType = 21;
							}
							else
							{
								// HTML text (interpretation 3) is drawn into htmlImage by the
								// layouter and written as an image over the cell's columns; no
								// text cell follows.
								if (3 == TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) afe, this))
								{

									boolean full_width_text = true;

									try
									{
										textElementLayouter.computeHeight(afe, cellHeight, full_width_text);
										textElementLayouter.writeTextElement(afe);
										if (htmlImage == null)
										{
											break;
										}
										// the rendered HTML text is written as an image over the cell's columns
										int image_x = afe.x;
										int image_y = afe.y;
										int width = afe.getWidth();
										int height = afe.getHeight();
										height = cellHeight;
										String name = null;
										boolean absolute = false;
										ExcelCustomData customData = new ExcelCustomData();
										customData.setExcelColNr(colStart);
										customData.setExcelColNr2(colStart + colSpan);
										afe.setCustomData(customData);
										writeImage(htmlImage, image_x, image_y, width, height, afe, name, absolute, false);
										htmlImage = null;
										return;
									}
									catch (Exception e)
									{
										BaseUtils.printStackTrace(e);
										break;
									}
								}

								// Other strings get line breaks normalised; null means nothing
								// changed.
								String newValue = proceedEndOfLineCharactersInText((String) value);
								if (newValue != null)
								{
									value = newValue;
								}
							}
						}
						break;
				}
			}
		}
		else
		{
			colorBack = colorBackground;
		}
		
		CellAttribute ca = new CellAttribute(horAlign, rotation, fontID, formatID);

		ca.wrap = wrap;
		int valueId = -1;
		String link = "";
		boolean pagewrite = true;
		if (afe != null)
		{
			link = GeneralPropertiesUtils.evalHyperlinkURL(afe);
		}
		// Crosstab cells have variable height, which insertCellInPageRow passes on to the row.
		VCell vcell = new VCell(ca, value, valueType, valueId, colorBack, colStart, colStart + colSpan + 1, top, bottom, link,
				pagewrite);
		vcell.variableHeight = true;
		saveVCell(vcell, 2);
		saveBorder(adornments, colStart, colStart + colSpan + 1, vcell.top, vcell.bottom, true);

	}

	void writeCTLabel(int colStart, int colSpan, Text text, int colorBackground, CellAdornment cellAdo, int xlsCellWidth, int y,
			boolean wrap, SectionRow top, SectionRow bottom)
	{
		// fontsList and txtList are reused between calls and must be emptied first.
		if (fontsList == null)
		{
			fontsList = new IntList();
		}
		else
		{
			fontsList.setSize(0);
		}
		if (txtList == null)
		{
			txtList = new StringList();
		}
		else
		{
			txtList.setSize(0);
		}

		BorderAdornment adornments = new BorderAdornment(cellAdo);

		boolean saveFont = false;
		int valueType = 51;
		int rotation = 0;
		int fontID = 0;
		int halign = 0;
		int colorBack = -1;

		if (text == null)
		{
			valueType = 21;
			colorBack = colorBackground;
		}
		else
		{
			int colorBg = BorderPropertiesUtils.evalBackColor(text);
			if (colorBg != -1)
			{
				colorBackground = colorBg;
			}
			rotation = text.getTextRotation();

			// empty paragraphs before a text become leading line breaks of that text
			int numberOfLeadingEmptytextElements = 0;
			
			Paragraph[] paragraphs = text.elements;
			for (int y1 = 0; y1 < paragraphs.length; y1++)
			{
				Paragraph paragraph = paragraphs[y1];
				if (paragraph == null || paragraph.elements == null || paragraph.elements.length == 0)
				{
					numberOfLeadingEmptytextElements++;
					continue;
				}
				halign = paragraph.align;

				boolean isbegin = true;

				for (int je = 0; je < paragraph.elements.length; je++)
				{
					AbstractFontElement afe = paragraph.elements[je];
					if ((afe == null) || (afe.text == null) || (afe.text.length() == 0))
					{
						if (isbegin)
						{
							numberOfLeadingEmptytextElements++;
							isbegin = false;
						}
						continue;
					}
					resetCellBuffers();
					String form = afe.text;
					if ((y1 > 0) && (isbegin))
					{
						char[] strPart = new char[numberOfLeadingEmptytextElements + 1];
						Arrays.fill(strPart, '\n');
						numberOfLeadingEmptytextElements = 0;
						form = new String(strPart) + form;
					}
					isbegin = false;
					txtList.addElement(form);
					// The cell font ends as the font of the last run, and the background as the
					// last run's color.
					fontID = getFontID(afe);

					
					colorBack = afe.getBackColor();
					
					if (colorBack == -1)
					{
						colorBack = colorBackground;
					}
					if ((je != 0) || (y1 != 0))
					{
						fontsList.addElement(fontID);
					}
				}
			}
		}

		IntList fontListId = (fontsList.size() != 0) ? fontsList : null;
		// Labels always use the string table, so the cell keeps only the SST index.
		int valueId = saveStaticTexts(txtList, fontListId, saveFont);

		// Texts over 256 characters get the standard format, shorter ones the text format.
		int formatID = getTextFormat(txtList);
		
		CellAttribute ca = new CellAttribute(halign, rotation, fontID, formatID);
		ca.wrap = wrap;
		Object value = null;
		String link = "";
		boolean pagewrite = true;
		if (text != null)
		{
			link = GeneralPropertiesUtils.evalHyperlinkURL(text);
		}
		VCell vcell = new VCell(ca, value, valueType, valueId, colorBack, colStart, colStart + colSpan + 1, top, bottom, link,
				pagewrite);
		vcell.variableHeight = true;
		saveVCell(vcell, 2);
		saveBorder(adornments, colStart, colStart + colSpan + 1, vcell.top, vcell.bottom, true);

	}

	int ct2xlsId(int ctID, int[] xlsMapping)
	{
		// Maps a crosstab column to a sheet column; ids beyond the mapping continue one column
		// each from the last entry. Example: mapping [0,2,5] and id 4 gives 5 + 2 = 7.
		int result;
		int ln = xlsMapping.length - 1;
		if (ctID > ln)
		{
			result = xlsMapping[ln] + (ctID - ln);
		}
		else
		{
			result = xlsMapping[ctID];
		}
		return result;
	}

	private int getValueType(Field f, Object value)
	{
		// Classifies like writeField: 6 number, 9 date, 10 time, 15 timestamp, 8 boolean, else 11
		// text; f is only read when the value is not a Number.
		boolean estimateFormat = false;

		int valueType = 11;

		if (((value instanceof Number) || (f.valueType == 7)) && !estimateFormat)
		{
			valueType = 6; // number
		}
		else if (value instanceof Date)
		{
			valueType = 9; // date
		}
		else if (value instanceof Time)
		{
			valueType = 10; // time
		}
		else if (value instanceof java.util.Date)
		{
			valueType = 15; // timestamp
		}
		else if (value instanceof Boolean)
		{
			valueType = 8; // boolean
		}
		return valueType;
	}

	int getMinFreeColumnID()
	{
		// Sub renderers read the parent's free column range.
		return (getParent() != null) ? ((RendererXLS) getParent()).minFreeColumnID : minFreeColumnID;
	}

	int getMaxFreeColumnID()
	{
		return (getParent() != null) ? ((RendererXLS) getParent()).maxFreeColumnID : maxFreeColumnID;
	}

	void setMaxFreeColumnID(int newVal)
	{
		// The stored maximum only grows; sub renderers update the parent.
		if (getParent() != null)
		{
			((RendererXLS) getParent()).setMaxFreeColumnID(newVal);
		}
		else if (newVal > maxFreeColumnID)
		{
			maxFreeColumnID = newVal;
		}
	}

	int[] getCT2XLSMapping(int crossTabId)
	{
		// Sub renderers read the parent's crosstab mappings.
		if (id != 0)
		{
			return ((RendererXLS) getParent()).CTxidMappings.elementAt(crossTabId);
		}
		return CTxidMappings.elementAt(crossTabId);
	}

	/**
	 * @param style the line style
	 * @param weight the line width
	 * @return the XLS border line style
	 */

	private int getExcelLineStyle(int style, int weight)
	{
		// Style 1 and 3 choose thin, thick or very thick by width: up to 20, up to 40, above.
		// Example: solid with width 30 gives the thick solid style. Unknown styles throw.
		int xlsLineStyle = LINE_STYLE_SIMPLE;
		switch (style)
		{
			case 0:
				xlsLineStyle = 0;
				break;
			case 1:
				if (weight <= 20)
				{
					xlsLineStyle = LINE_STYLE_SIMPLE;
				}
				else if (weight <= 2 * 20)
				{
					xlsLineStyle = LINE_STYLE_SIMPLE_THICK;
				}
				else
				{ // if more thick
					xlsLineStyle = LINE_STYLE_SIMPLE_VERY_THICK;
				}
				break;
			case 2:
				xlsLineStyle = LINE_STYLE_DOUBLE;
				break;
			case 3:
				if (weight <= 20)
				{
					xlsLineStyle = LINE_STYLE_DASHED;
				}
				else if (weight <= 2 * 20)
				{
					xlsLineStyle = LINE_STYLE_DASHED_THICK;
				}
				else
				{ // if more thick
					xlsLineStyle = LINE_STYLE_DASHED_VERY_THICK;
				}
				break;
			case 4:
				xlsLineStyle = LINE_STYLE_DOTTED;
				break;
			default:
				BaseUtils.error("XLS-Export: unknown line style " + style);
				throw new RuntimeException("line  ... style");
		}
		return xlsLineStyle;
	}

	/**
	 * @return XLS color id
	 */
	int getXLSColValAdornment(int colorAdornment, boolean left_right)
	{
		// A color index 0 becomes 64; for left and right lines it is shifted left by 7 bits.
		int cl = biff.getColorIndex(colorAdornment, true);
		if (cl == 0)
		{
			cl = 0x40; // default color
		}
		return left_right ? cl << 7 : cl;
	}

	void insertElementPositionInML(ReportComponent el, int xOffset, boolean first, MPositions p, int xOffsetCT)
	{
		// Registers a multi-column element's x positions as sheet columns: first uses a copy of p,
		// otherwise the start entry is copied for the end. Each position becomes xOffset + pos,
		// inserted into xposs with tolerance ACCURACY_H, and the value insert returns is stored in
		// place of the position.
		MPositions poss;
		if (first)
		{
			poss = p.copy();
		}
		else
		{
			poss = getMLElementsPossFirst().get(el).copy();
			if (poss == null)
			{
				BaseUtils.error("xls export: not in array: el=" + el + " el.type=" + el.type);
			}
		}
		// A crosstab (type 49, cast to CrossTab) gets an extra dimension of cell positions; the
		// offset is already applied to those, so xOffset drops to 0.
		if (el.type == 49)
		{
			insertCTinMLSection((CrossTab) el, xOffsetCT, poss, xOffset);
			xOffset = 0;
		}

		switch (poss.depth + poss.depthCT)
		{
			case 0:
				// Depth 0 stores the column directly on the element and puts nothing into the
				// tables.
				if (first)
				{
					((ExcelCustomData) el.customData).setExcelPosxAbs(getXposs().insert(xOffset + poss.pos0,
							ACCURACY_H));
				}
				else
				{
					((ExcelCustomData) el.customData).setExcelPosx2Abs(getXposs().insert(xOffset + poss.pos0,
							ACCURACY_H));
				}
				return;
			case 1:
				if (poss.pos1.length == 0)
				{
					throw new RuntimeException("array not defined");
				}
				for (int ix = 0; ix < poss.pos1.length; ix++)
				{
					poss.pos1[ix] = getXposs().insert(xOffset + poss.pos1[ix], ACCURACY_H);
				}
				((ExcelCustomData) el.customData).setExcelPosxAbs(poss.pos1[0]);
				break;
			case 2:
				if ((poss.pos2.length == 0) || poss.pos2[0].length == 0)
				{
					throw new RuntimeException("array not defined");
				}
				for (int iy = 0; iy < poss.pos2.length; iy++)
				{
					for (int ix = 0; ix < poss.pos2[iy].length; ix++)
					{
						poss.pos2[iy][ix] = getXposs().insert(xOffset + poss.pos2[iy][ix], ACCURACY_H);
					}
				}
				((ExcelCustomData) el.customData).setExcelPosxAbs(poss.pos2[0][0]);
				break;
			case 3:
				for (int iz = 0; iz < poss.pos3.length; iz++)
				{
					for (int iy = 0; iy < poss.pos3[iz].length; iy++)
					{
						for (int ix = 0; ix < poss.pos3[iz][iy].length; ix++)
						{
							poss.pos3[iz][iy][ix] = getXposs().insert(xOffset + poss.pos3[iz][iy][ix], ACCURACY_H);
						}
					}
				}
				break;
			default:
				throw new RuntimeException("depth not supported: " + p.depth);
		}
		if (first)
		{
			getMLElementsPossFirst().put(el, poss);
		}
		else
		{
			getMLElementsPossSecond().put(el, poss);
		}
	}

	@Override
	public FontLayout getFontLayout(String fontName, int style, int size, String ffam)
	{
		// only the bold and italic bits of the style are kept
		int XLSStyle = style & 3;
		fontName = mapXlsFonts(fontName);
		return FontCacheLocator.get().getFontCache().getFontLayout(fontName, XLSStyle, size, false);
	}

	/**
	 * Fills borderAdornment: 0 to 3 the left, top, right and bottom styles, 4 to 7 the color for
	 * each side or -1 when that side has no style, 8 the line width; then the column, span and
	 * background of the current element.
	 */
	private void setCurrContext()
	{
		BorderProperties bp = (BorderProperties) getCurrentElement();
		borderAdornment[0] = BorderPropertiesUtils.evalBdrStyleLeft(bp);
		borderAdornment[1] = BorderPropertiesUtils.evalBdrStyleTop(bp);
		borderAdornment[2] = BorderPropertiesUtils.evalBdrStyleRight(bp);
		borderAdornment[3] = BorderPropertiesUtils.evalBdrStyleBottom(bp);
		for (int i = 0; i < 4; i++)
		{
			borderAdornment[i + 4] = (borderAdornment[i] != 0) ? BorderPropertiesUtils.evalForeColor(bp) : -1;
		}
		borderAdornment[8] = BorderPropertiesUtils.getLineWidth(bp);
		xlsColumnId = ((ExcelCustomData) getCurrentElement().customData).getExcelColNr();
		horz_span = ((ExcelCustomData) getCurrentElement().customData).getExcelColSpanRight();

		currBackgroundColor = BorderPropertiesUtils.evalBackColor(bp);
	}

	private void clearCurrContext()
	{
		textsList.setSize(0);
		if (fontsList != null)
		{
			fontsList.setSize(0);
		}
		else
		{
			fontsList = new IntList();
		}
		resetCellBuffers();
	}

    private int writeFieldOrText(Element element, int layoutWidth, int yOffset, boolean staticString) throws ReportException {
        // Lays out a text or field element and writes it as one or more text cells through
        // drawChunk and saveTextCellContent; returns the element's bottom y, or 0 when nothing was
        // written or the element has no position data.
        lastRowIndexInElement = -1;
        currTextLineIndexInElement = -1;
        fontIdOfPreviousChunk = -1;
        if (element.getCustomData() == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element " + element.getType() + " Pos: " + element.x + " , " + element.y + " , "
                        + element.getWidth() + " , " + element.getHeight() + " is not positioned");
            }
            return 0;
        }
        setCurrentElement(element);
        setCurrContext();
        setCurrMPoss();
        writeTopLine = true;
        doubleNewLineCountinStString = 0;
        newLineCountinStString = 0;
        // Labels always use the string table; fields only when the caller asks for it.
        useStaticString = !isFieldElement || staticString;
        if (currBackgroundColor == -1) {
            currBackgroundColor = currSectionBg;
        }
        currElemHeight = 0;
        currRowHeight = 0;
        element.getHeight();
        boolean canGrow = element.isCanGrow();
        FormulaField canGrowFormula = element.getCanGrowFormula();
        int canGrowCount = element.getCanGrowCount();
        int computeHeight;
        // With truncation, or with unlimited growing, the normal layout is used. Otherwise the
        // text is laid out in full with growing forced on, the last visible line is taken from the
        // LineCollector, and the element's grow settings are restored.
        if (truncateText) {
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, true);
        } else if (GeneralPropertiesUtils.evalCanGrow(element) && element.getCanGrowCount() == 0) {
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, true);
        } else {
            // lay out the complete text temporarily to find the last visible line
            boolean grow = true;
            element.setCanGrow(true);
            element.setCanGrowFormula(null);
            element.setCanGrowCount(0);
            computeHeight = textElementLayouter.computeHeight(element, layoutWidth, grow);
            LineProcessor[] lineProcessors = textElementLayouter.lineProcessors;
            LineCollector collector = null;
            for (int p = 0; p < lineProcessors.length; p++) {
                LineProcessor processor = lineProcessors[p];
                if (processor instanceof LineCollector) {
                    collector = (LineCollector) processor;
                }
            }
            if (collector != null) {
                lastRowIndexInElement = getMaxRowIndex(canGrow, canGrowCount, collector, element.getHeight());
            }
            element.setCanGrow(canGrow);
            element.setCanGrowFormula(canGrowFormula);
            element.setCanGrowCount(canGrowCount);
        }
        // drawChunk fills the text buffers and writes every completed line as a cell.
        if (computeHeight > 0) {
            firstChunkInElement = true;
            resetCellBuffers();
            textElementLayouter.writeTextElement(element);
            // A label that produced no line still gets its background and border cell.
            if (!isFieldElement && currElemHeight == 0 && currRowHeight == 0) {
                BGCell bgCell = getBGCell(element, elem_y, 2);
                if (bgCell != null) {
                    bgCell.bottom = getSectionRow(elem_y + element.getHeight(), ROW_BOTTOM);
                    // A background that starts and ends on the same row is dropped instead of
                    // written.
                    if (bgCell.bottom != bgCell.top) {
                        saveBorder(bgCell);
                    } else {
                        removeVCell(bgCell, 2);
                    }
                }
                return element.y + element.getHeight();
            }
            int evalTextRotation = TextPropertiesUtils.evalTextRotation((TextProperties) getCurrentElement());
            // Unrotated text uses the height actually written; rotated text uses the computed
            // height.
            if (evalTextRotation == 0) {
                int rowHeight = currSectionYPos + getCurrentElement().y + currElemHeight - currY;
                if (currRowHeight < rowHeight) {
                    currRowHeight = rowHeight;
                }
            } else {
                int rowHeight = currSectionYPos + getCurrentElement().y + computeHeight - currY;
                if (currRowHeight < rowHeight) {
                    currRowHeight = rowHeight;
                }
            }
            // A field of type 36 rendered as HTML (interpretation 3) is written as the image the
            // layouter drew.
            if (element.type == 36
                    && 3 == TextInterpretationPropertiesUtils.evalTextInterpretation((FieldElement) element, this)
                    && htmlImage != null) {
                int x = element.x;
                int y = element.y;
                int width = element.getWidth();
                element.getHeight();
                writeImage(htmlImage, x, y, width, computeHeight, element, null, false, false);
                htmlImage = null;
                return element.y + computeHeight;
            }
            // The last line is written here, since no line-break chunk follows it.
            saveTextCellContent(fontIdOfCurrentChunk, true);
            if (evalTextRotation == 0) {
                computeHeight = Math.max(currElemHeight, element.getHeight());
            }
            return element.y + computeHeight;
        }
        String url = GeneralPropertiesUtils.evalHyperlinkURL(element);
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        // An element with zero height only gets a hyperlink area.
        if (url != null) {
            setHyperlinkClip(element.x, element.y, element.getWidth(), computeHeight, element, null);
        }
        return 0;
    }

    @Override
    public void drawChunk(Chunk chunk, int x, int y, int alignment) {
        switch (chunk.getChunkType()) {
            case 1:
                {
                    TextChunk textChunk = (TextChunk) chunk;
                    FontLayout fontLayout = textChunk.getFontLayout();
                    FontContext fontContext = textChunk.getFontContext();
                    int colorFontFromLayout = getColorFontFromLayout(fontLayout, fontContext.getColor(),
                            fontContext.getCcStyle());
                    String text = textChunk.getText();
                    // Empty text chunks are dropped unless they start a run.
                    if (text.length() == 0 && fontIdOfPreviousChunk != -1) {
                        return;
                    }
                    boolean first = textChunk.isFirst();
                    // The first chunk of an element fixes its column range and its top y.
                    if (firstChunkInElement) {
                        if (currentMPoss != null) {
                            cellXLSidx = currentMPoss.getCurrentXIndex(currentReportIndex, currentSectionIndex,
                                    currentTotalMLevel);
                            MPositions positions = getMLElementsPossSecond().get(getCurrentElement());
                            if (positions != null) {
                                cellXLSidx2 = positions.getCurrentXIndex(currentReportIndex, currentSectionIndex,
                                        currentTotalMLevel);
                                // The span counts extra columns between start and end, never below
                                // 0.
                                cellXLSspan = cellXLSidx2 - cellXLSidx - 1;
                            }
                            if (cellXLSspan < 0) {
                                cellXLSspan = 0;
                            }
                        } else {
                            cellXLSidx = xlsColumnId;
                            cellXLSspan = horz_span;
                            cellXLSidx2 = cellXLSidx + cellXLSspan + 1;
                        }
                        currY = getCurrentElement().y + currSectionYPos;
                    }
                    // Following chunks are appended; the first chunk of a new cell takes the else
                    // branch.
                    if (!firstChunkInElement && (!first || !addNewMainCell)) {
                        // In "mergecells" the line height is the tallest font of the line, stored
                        // for visible lines only.
                        if ("mergecells".equals(textDistribution)) {
                            int lineHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                            if (currRowHeight < lineHeight) {
                                currRowHeight = lineHeight;
                            }
                            if (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement) {
                                elemRowHeights.set(elemRowHeights.size() - 1, currRowHeight);
                            }
                        }
                        // same font as the previous chunk: append to the last text part
                        if (fontIdOfPreviousChunk != -1 && colorFontFromLayout == fontIdOfPreviousChunk) {
                            if (wordWrapLineBreak && first && wordWrapDiff.length() > 0) {
                                text = wordWrapDiff + text;
                            }
                            if (useStaticString) {
                                int size = textsList.size();
                                if (size > 0) {
                                    String last = textsList.elementAt(size - 1);
                                    textsList.setElementAt(last + text, size - 1);
                                }
                            } else {
                                textsBuffer.append(text);
                            }
                            return;
                        }
                        // A new font starts a new run; its font id is recorded for the run list.
                        if (useStaticString) {
                            fontsList.addElement(colorFontFromLayout);
                        }
                        // A single-character word-wrap difference is put back in front of the
                        // text.
                        if (first && wordWrapLineBreak && wordWrapDiff.length() == 1) {
                            text = wordWrapDiff + text;
                        } else {
                            // A line break resets the previous font, so the next chunk always
                            // reaches this point and receives the queued line breaks.
                            while (newLineCountinStString > 0) {
                                text = '\n' + text;
                                newLineCountinStString--;
                            }
                            while (doubleNewLineCountinStString > 0) {
                                text = "\n\n" + text;
                                doubleNewLineCountinStString--;
                            }
                        }
                    } else {
                        // The first chunk of a cell sets the line height and the cell font.
                        currRowHeight = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                        fontIdOfCurrentChunk = colorFontFromLayout;
                        firstChunkInElement = false;
                        if ("mergecells".equals(textDistribution)
                                && (lastRowIndexInElement == -1 || currTextLineIndexInElement < lastRowIndexInElement)) {
                            elemRowHeights.set(elemRowHeights.size() - 1, currRowHeight);
                        }
                    }
                    if (useStaticString) {
                        textsList.addElement(text);
                    } else {
                        // Inline text has tabs and line breaks normalised by filterText.
                        if (text.indexOf(13) != -1 || text.indexOf(10) != -1 || text.indexOf(9) != -1) {
                            text = filterText(text);
                        }
                        textsBuffer.append(text);
                    }
                    fontIdOfPreviousChunk = colorFontFromLayout;
                    break;
                }
            case 2:
                {
                    LineBreakChunk lineBreak = (LineBreakChunk) chunk;
                    // Each line break decides whether the next line starts a new cell. In
                    // "multicells" every visible line does; otherwise labels do at hard breaks of
                    // unrotated text; other breaks are kept as '\n' inside the cell.
                    firstLineInElem = lineBreak.isFirstLine();
                    wordWrapLineBreak = lineBreak.isWordWrapLineBreak();
                    wordWrapDiff = lineBreak.getWordWrapDiff();
                    isOnlyLineBreak = lineBreak.isOnlyLineBreak();
                    currTextLineIndexInElement++;
                    addNewMainCell = false;
                    if ("multicells".equals(textDistribution)
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        addNewMainCell = true;
                    } else if (!isFieldElement && !wordWrapLineBreak
                            && TextPropertiesUtils.evalTextRotation((TextProperties) getCurrentElement()) == 0
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        addNewMainCell = true;
                    }
                    // The first line only chooses the cell type (51 for string table texts, 11
                    // inline); later new cells first write the collected line.
                    if (firstLineInElem || addNewMainCell) {
                        if (firstLineInElem) {
                            cellType = useStaticString ? 51 : 11;
                        } else {
                            saveTextCellContent(fontIdOfCurrentChunk, false);
                            // Only the first cell of an element gets the element's top border.
                            writeTopLine = false;
                        }
                        if ("mergecells".equals(textDistribution)) {
                            elemRowHeights.clear();
                            internalRowCount = 0;
                        }
                        clearCurrContext();
                        fontIdOfPreviousChunk = -1;
                    }
                    // Each visible line adds a height placeholder that the next text chunk
                    // replaces.
                    if ("mergecells".equals(textDistribution)
                            && (lastRowIndexInElement == -1 || currTextLineIndexInElement <= lastRowIndexInElement)) {
                        internalRowCount++;
                        elemRowHeights.add(NULL_ROW_HEIGHT);
                    }
                    // Breaks inside a cell are queued as counts for runs, or appended directly to
                    // the inline buffer; a paragraph break adds two line breaks.
                    if (!firstLineInElem && !addNewMainCell && !wordWrapLineBreak) {
                        if (lineBreak.isOnlyLineBreak()) {
                            if (useStaticString) {
                                newLineCountinStString++;
                            } else {
                                if (textsBuffer == null) {
                                    textsBuffer = new StringBuilder();
                                }
                                textsBuffer.append('\n');
                            }
                        } else {
                            if (useStaticString) {
                                doubleNewLineCountinStString++;
                            } else {
                                if (textsBuffer == null) {
                                    textsBuffer = new StringBuilder();
                                }
                                textsBuffer.append('\n').append('\n');
                            }
                            isOnlyLineBreak = true;
                        }
                        fontIdOfPreviousChunk = -1;
                    }
                    // In "singlecell" mode every cell is left aligned.
                    paragraphAlignment = "singlecell".equals(textDistribution) ? 0 : alignment;
                    break;
                }
            case 6:
                {
                    Image image = ((ImageChunk) chunk).getImage();
                    // Image chunk sizes are multiplied by 15 to report units before positioning.
                    int width = ((ImageChunk) chunk).getWidth() * 15;
                    int height = ((ImageChunk) chunk).getHeight() * 15;
                    int imageY = y + (getYOffset() + rep_posY + height);
                    writeImage(image, x + (getXOffset() + rep_posX), imageY, width, height, getCurrentElement(),
                            GeneralPropertiesUtils.evalToolTip(getCurrentElement()), true, false);
                    fontIdOfPreviousChunk = -1;
                    break;
                }
            default:
                fontIdOfPreviousChunk = -1;
                break;
        }
    }

    /**
     * Replaces tabs with spaces and normalizes CR, LF and CRLF/LFCR pairs to a single '\n'.
     */
    String filterText(String text) {
        // Turns tabs into spaces and every CR, LF, CRLF or LFCR into one '\n'. Example: "a\r\n\tb"
        // becomes "a\n b", while "\n\n" stays two breaks.
        StringBuilder.setLength(0);
        int inLineBreak = 0;
        int count = 0;
        char c = ' ';
        for (int i = 0; i < text.length(); i++) {
            char previous = c;
            c = text.charAt(i);
            int writeBreak;
            switch (c) {
                // The tab case falls through to the default branch after being replaced.
                case '\t':
                    c = ' ';
                default:
                    {
                        inLineBreak = 0;
                        writeBreak = 0;
                        StringBuilder.append(c);
                        break;
                    }
                case '\n':
                case '\r':
                    if (inLineBreak != 0) {
                        if ((previous == '\r' || previous == '\n') && previous != c) {
                            inLineBreak = 0;
                            continue;
                        }
                    } else {
                        inLineBreak = 1;
                    }
                    writeBreak = 1;
                    break;
            }
            if (writeBreak != 0) {
                StringBuilder.append('\n');
            }
        }
        return StringBuilder.toString();
    }

    private int getColorFontFromLayout(FontLayout layout, int color, int style) {
        // Sub renderers forward so the root's biff document stores the font; (style & 4) is passed
        // as a 0/1 flag in the third position, (style & 8) as the fourth and the low two bits as
        // the style.
        if (id != 0) {
            return ((RendererXLS) getParent()).getColorFontFromLayout(layout, color, style);
        }
        int italic = (style & 4) != 0 ? 1 : 0;
        return getBiff().getFontID(color, layout.getName(), italic, (style & 8) != 0, style & 3, layout.getSizeTwips());
    }

    private void insertCTinMLSection(CrossTab tab, int maxWidth, MPositions positions, int startX) {
        // Splits the width available to a crosstab into cell positions. Example: max width 5000,
        // crosstab x 200 and cell width 1200 give 4 cells, so positions startX + 0, 1200, 2400,
        // 3600 and 4800 are added as crosstab dimension.
        int generalCellWidth = getGeneralCellWidth(tab);
        if (maxWidth < generalCellWidth) {
            BaseUtils.warning("crosstab width > max width: " + generalCellWidth + " : " + maxWidth);
            return;
        }
        int count = (maxWidth - tab.x) / generalCellWidth;
        int[] xPositions = new int[count + 1];
        for (int k = 0; k < count + 1; k++) {
            xPositions[k] = startX + generalCellWidth * k;
        }
        positions.addPositions(xPositions, true);
    }

    private void setCurrMPoss() {
        // Multi-column positions of the current element, or null when it does not repeat.
        currentMPoss = getMPositions(getCurrentElement(), true);
    }

    private MPositions getMPositions(Object o, boolean first) {
        // Returns null when no multi-column table was set.
        if (first) {
            if (getMLElementsPossFirst() == null) {
                return null;
            }
            return getMLElementsPossFirst().get(o);
        }
        if (getMLElementsPossSecond() == null) {
            return null;
        }
        return getMLElementsPossSecond().get(o);
    }

    /**
     * Holds the column positions of a repeated element: pos0 for total depth 0, pos1 per
     * repetition, pos2 for a repeated element inside a repeated subreport, pos3 with a crosstab on
     * top. Values are x positions until calculateIndexes turns them into column indexes.
     */
    static class MPositions {
        private int pos0;
        private int[] pos1;
        private int[][] pos2;
        private int[][][] pos3;
        private int depth;
        private boolean indexed = false;
        private int depthCT;
        private int idx0;

        MPositions(int depth) {
            this.depth = depth;
        }

        /**
         * Deep copy of the array for the current total depth.
         */
        MPositions copy() {
            MPositions positions = new MPositions(depth);
            positions.depthCT = depthCT;
            switch (depth + depthCT) {
                case 0:
                    positions.pos0 = pos0;
                    break;
                case 1:
                    positions.pos1 = new int[pos1.length];
                    for (int i = 0; i < pos1.length; i++) {
                        positions.pos1[i] = pos1[i];
                    }
                    break;
                case 2:
                    positions.pos2 = new int[pos2.length][pos2[0].length];
                    for (int i = 0; i < pos2.length; i++) {
                        for (int j = 0; j < pos2[i].length; j++) {
                            positions.pos2[i][j] = pos2[i][j];
                        }
                    }
                    break;
                case 3:
                    positions.pos3 = new int[pos3.length][pos3[0].length][pos3[0][0].length];
                    for (int i = 0; i < pos3.length; i++) {
                        for (int j = 0; j < pos3[i].length; j++) {
                            for (int k = 0; k < pos3[i][j].length; k++) {
                                positions.pos3[i][j][k] = pos3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return positions;
        }

        /**
         * Combines the existing positions with a new set of offsets as all sums. Example: pos1
         * [0,3000] plus [0,100] gives pos2 [[0,100],[3000,3100]]. Only depth chooses the case,
         * while crosstab additions raise depthCT.
         */
        void addPositions(int[] pos1, boolean crosstab) {
            switch (depth) {
                case 0:
                    this.pos1 = pos1;
                    break;
                case 1:
                    pos2 = new int[this.pos1.length][pos1.length];
                    for (int i = 0; i < this.pos1.length; i++) {
                        for (int j = 0; j < pos1.length; j++) {
                            pos2[i][j] = this.pos1[i] + pos1[j];
                        }
                    }
                    this.pos1 = null;
                    break;
                case 2:
                    pos3 = new int[pos2.length][pos2[0].length][pos1.length];
                    for (int i = 0; i < pos2.length; i++) {
                        for (int j = 0; j < pos2[i].length; j++) {
                            for (int k = 0; k < pos1.length; k++) {
                                pos3[i][j][k] = pos2[i][j] + pos1[k];
                            }
                        }
                    }
                    pos2 = (int[][]) null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (crosstab) {
                depthCT++;
            } else {
                depth++;
            }
        }

        /**
         * Replaces every stored x by its index in the sorted column array, once; idx0 keeps the
         * first index.
         */
        void calculateIndexes(SortArray array) {
            if (indexed) {
                return;
            }
            switch (depth + depthCT) {
                case 0:
                    idx0 = pos0 = array.indexInArray(pos0);
                    break;
                case 1:
                    if (pos1.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < pos1.length; i++) {
                        int indexInArray = array.indexInArray(pos1[i]);
                        pos1[i] = indexInArray;
                    }
                    idx0 = pos1[0];
                    break;
                case 2:
                    if (pos2.length != 0 && pos2[0].length != 0) {
                        for (int i = 0; i < pos2.length; i++) {
                            for (int j = 0; j < pos2[i].length; j++) {
                                int indexInArray = array.indexInArray(pos2[i][j]);
                                pos2[i][j] = indexInArray;
                            }
                        }
                        idx0 = pos2[0][0];
                        break;
                    }
                    throw new RuntimeException("length=0");
                case 3:
                    for (int i = 0; i < pos3.length; i++) {
                        for (int j = 0; j < pos3[i].length; j++) {
                            int k = 0;
                            for (; k < pos3[i][j].length; k++) {
                                int indexInArray = array.indexInArray(pos3[i][j][k]);
                                pos3[i][j][k] = indexInArray;
                            }
                        }
                    }
                    idx0 = pos3[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            indexed = true;
        }

        int get0Index() {
            // Only valid after calculateIndexes.
            if (indexed) {
                return idx0;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * Picks the column for the current repetition. depth 1 needs exactly one of report or
         * section index; depth 2 needs both and reads pos2[report][section]. The level passed must
         * equal depth.
         */
        private int getCurrentXIndex(int reportIndex, int sectionIndex, int level) {
            if (level != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + level);
            }
            int result;
            switch (depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    {
                        int index;
                        if (reportIndex != -1) {
                            index = reportIndex;
                            if (sectionIndex != -1) {
                                throw new RuntimeException("error in section index");
                            }
                        } else {
                            if (sectionIndex == -1) {
                                throw new RuntimeException("error in index");
                            }
                            index = sectionIndex;
                        }
                        result = pos1[index];
                        break;
                    }
                case 2:
                    if (reportIndex != -1) {
                        int index = reportIndex;
                        if (sectionIndex != -1) {
                            result = pos2[index][sectionIndex];
                            break;
                        }
                        throw new RuntimeException("error in section index");
                    }
                    throw new RuntimeException("error in report index");
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            return result;
        }
    }

    static class SectionRow {
        /**
         * Absolute y of this row; getSectionRow keeps the list of rows sorted by it.
         */
        private int y;

        /**
         * Sequential row index assigned by indexSectionRows or indexSectionElementsOnY; cells copy
         * it into their row indexes.
         */
        private int yId;

        /**
         * Bit set of ROW_TOP, ROW_BOTTOM and ROW_IMAGE_BOTTOM requests that chose this row.
         */
        private int rowTarget;

        /**
         * Counter of cells starting minus cells ending here, used by setRowWeight, getImageZones
         * and getExpandingTextZones.
         */
        private int bottomCount;

        /**
         * Number of element cells that span the gap below this row, computed by setRowWeight.
         */
        private int weight;

        /**
         * For free single-cell rows, the top row of the cell this row closes.
         */
        private SectionRow topRow;

        private boolean isFirstCTRow;

        private boolean isLastCtRow;

        private ElementCell topElement;

        /**
         * Row that replaces this one after merging; indexCell follows only the first link.
         */
        private SectionRow replacingRow;

        /**
         * Creates a free-standing row; most rows are made through getSectionRow, which also
         * registers them.
         */
        SectionRow(int y) {
            this.y = y;
        }

        SectionRow(int y, SectionRow top) {
            this(y);
            topRow = top;
        }

        SectionRow getTopRow() {
            return topRow;
        }

        /**
         * Appends r at the end of the chain of replacing rows.
         */
        void addReplacingRow(SectionRow r) {
            if (replacingRow == null) {
                replacingRow = r;
            } else {
                replacingRow.addReplacingRow(r);
            }
        }

        int getY() {
            return y;
        }

        boolean isFirstCTRow() {
            return isFirstCTRow;
        }

        void setFirstCTRow() {
            isFirstCTRow = true;
        }

        boolean isLastCTRow() {
            return isLastCtRow;
        }

        void setlastCTRow() {
            isLastCtRow = true;
        }

        /**
         * Appends to the chain of cells starting at this row; getBottomRow walks that chain.
         */
        void appendVCell(ElementCell cell) {
            if (topElement == null) {
                topElement = cell;
            } else {
                ElementCell cCell;
                for (cCell = topElement; cCell.next != null; cCell = cCell.next) {
                }
                cCell.next = cell;
            }
        }

        /**
         * True when some cell uses this row as its top.
         */
        boolean servesAsTopRow() {
            return (rowTarget & ROW_TOP) != 0;
        }
    }

    /**
     * Border lines of one merged cell range: top and bottom line per column, left and right lines
     * once.
     */
    static class BorderAdornmentArray {

        private boolean topRow = false, bottomRow = false;

        private int numberOfCells;

        private int[] topLineStyle, topLineColor, bottomLineStyle, bottomLineColor;

        private int leftLineStyle, leftLineColor, rightLineStyle, rightLineColor;

        /**
         * Reuses the arrays when large enough and resets the first numberOfCells entries to no
         * line.
         */
        private void init(int numberOfCells) {
            if (topLineStyle == null || topLineStyle.length < numberOfCells) {
                topLineStyle = new int[numberOfCells];
                topLineColor = new int[numberOfCells];
                bottomLineStyle = new int[numberOfCells];
                bottomLineColor = new int[numberOfCells];
            }
            for (int i = 0; i < numberOfCells; i++) {
                topLineStyle[i] = 0;
                topLineColor[i] = -1;
                bottomLineStyle[i] = 0;
                bottomLineColor[i] = -1;
            }
            this.numberOfCells = numberOfCells;
        }

    }

    private void initSection() {
        // Must run before cells are collected for a new section.
        initSectionRows();
        initVCellContainer();
    }

    private void initSectionRows() {
        // Sub renderers use the parent's row list, so rows from subreports merge with the
        // section's rows.
        if (id != 0) {
            if (((RendererXLS) getParent()).sectionRows == null) {
                ((RendererXLS) getParent()).sectionRows = new ObjectList();
            }
            sectionRows = ((RendererXLS) getParent()).sectionRows;
        } else {
            sectionRows.clear();
            lastSectionRow = null;
        }
    }

    private void initVCellContainer() {
        // Only the root owns the cell containers.
        if (id == 0)
        {
            elementCells.clear();
            if (imageCells != null) {
                imageCells.clear();
            }
        }
    }

    /**
     * Assigns row indexes and removes a top row closer than XLSROW_MIN_INTERVAL to the bottom row
     * above it when replaceRow could move its cells. Example: bottom at 1000, top at 1100 become
     * one row. With addYpos the kept y values go into yposs.
     */
    private void indexSectionRows(boolean addYpos) {
        SectionRow sectionRw, lastsectionRw = null;
        int breaks = -1, yi = 0;
        for (; yi < sectionRows.size(); yi++) {
            sectionRw = (SectionRow)sectionRows.elementAt(yi);
            if (yi != 0 && lastsectionRw.rowTarget == ROW_BOTTOM && sectionRw.rowTarget == ROW_TOP && sectionRw.y > lastsectionRw.y
                && sectionRw.y - lastsectionRw.y < XLSROW_MIN_INTERVAL && replaceRow(sectionRw, lastsectionRw)) {
                sectionRows.removeElementAt(yi--);
            } else {
                breaks++;
                if (addYpos) {
                    yposs.addElement(sectionRw.y);
                }
                sectionRw.yId = breaks;
                sectionRw.bottomCount = 0;
                sectionRw.weight = 0;
                lastsectionRw = sectionRw;
            }
        }
    }

    private boolean replaceRow( // use as vertical ref replacement if no elm has point beyond that section end :
                                SectionRow sectionRw,
                                SectionRow lastsectionRw ) {
        // Refuses when an image uses the row; otherwise moves every cell edge on it to the row
        // above.
        boolean found = false;

        if (imageCells != null)
          for (int vi = 0; vi < imageCells.size(); vi++) {
            VCell vCell = imageCells.get(vi);
            if (vCell.top == sectionRw) {
                return false;
            }
            if (vCell.bottom == sectionRw) {
                return false;
            }
          }
        for (int vi = 0; vi < elementCells.size(); vi++) {
            ElementCell vCell = elementCells.get(vi);
            if (vCell.top == sectionRw) {
                found = true;
                vCell.top = lastsectionRw;
            }
            if (vCell.bottom == sectionRw) {
                found = true;
                vCell.bottom = lastsectionRw;
            }
        }
        return found;
    }

    private boolean isSingularSection() {
        // True when the section has exactly one row, so writeSectionElements holds it back.
        if (sectionRows != null && sectionRows.size() == 1) {
            return true;
        }
        return false;
    }

    private void indexSectionElementsOnY() {
        // Gives rows their indexes; a top row close to a bottom row above is moved onto it and
        // shares its index instead of being removed. Example: rows at 0, 500, 1000 get ids 0, 1,
        // 2, and the grid has 2 rows. At least one grid row is kept.
        int yi;
        int breaks = -1;
        SectionRow sectionRw, lastsectionRw = null;
        for (yi = 0; yi < sectionRows.size(); yi++) {
            sectionRw = (SectionRow)sectionRows.elementAt(yi);
            if (yi != 0 && lastsectionRw.rowTarget == ROW_BOTTOM && sectionRw.rowTarget == ROW_TOP && sectionRw.y > lastsectionRw.y
                && sectionRw.y - lastsectionRw.y < XLSROW_MIN_INTERVAL) {
                sectionRw.y = lastsectionRw.y;
            } else {
                breaks++;
                yposs.addElement(sectionRw.y);
            }
            sectionRw.yId = breaks;
            lastsectionRw = sectionRw;
        }

        int i;
        for (i = 0; i < elementCells.size(); i++) {
            indexCell(elementCells.get(i));
        }

        if (imageCells != null) {
          for (ElementCell cell : imageCells) {
              indexCell(cell);
          }
        }
        yiMinInSection = 0;
        yiMaxInSection = breaks;
        if (yiMaxInSection == 0) {
            yiMaxInSection = 1; // def >= 1 for matrix
        }
    }

    /**
     * Converts a cell's rows into row indexes and frees the row references, then fixes its column
     * range and widens the section's column range.
     */
    private void indexCell(ElementCell vcell) {
        int endCol;
        if (vcell.top == null || vcell.bottom == null) {
            BaseUtils.error("cell position not defined");
        }
        vcell.startRowInd = vcell.rowind1 = vcell.top.yId;
        // A bottom row merged away is replaced by its replacement before its index is taken.
        if (vcell.bottom.replacingRow != null) {
            vcell.bottom = vcell.bottom.replacingRow; // used if replaced
        }
        vcell.endRowInd = vcell.rowind2 = vcell.bottom.yId;
        vcell.bottom = null; // no more needed
        vcell.top = null; // no more needed

        vcell.startColumnInd = vcell.colind1;
        vcell.endColumnInd = vcell.colind2;
        int lineEndCol = vcell.colind2;
        endCol = lineEndCol;
        switch (vcell.layoutType) {
        case ElementCell.VCELL:
            VCell vcell2 = (VCell)vcell;
            // An image with start column equal to end column still occupies one column.
            if (vcell2.valueType == PNG_IMAGE
                && vcell2.colind1 == vcell2.colind2) {
                endCol = vcell2.colind2 + 1;
            }
            break;
        case ElementCell.LINE:
            // A vertical line always covers exactly one column and a horizontal line exactly one
            // row; deviations are logged and corrected.
            if (((LineCell)vcell).isVertical) {
                if (lineEndCol != vcell.colind1) {
                    BaseUtils.warning("Excel export: line is not vertical");
                    lineEndCol = vcell.colind1;
                }
                endCol = lineEndCol + 1;
            } else if (vcell.rowind1 != vcell.rowind2) {
                BaseUtils.warning("Excel export: line is not horizontal");
                vcell.rowind2 = vcell.rowind1;
            }
            vcell.endColumnInd = lineEndCol;
            break;
        default :
            break;
        }

        if (vcell.colind1 < xiMinInSection) {
            xiMinInSection = vcell.colind1;
        }
        if (endCol > xiMaxInSection) {
            xiMaxInSection = endCol;
        }
    }

    /**
     * Prepares grids of yiMaxInSection rows and the section's column count; the top-edge grid has
     * one more row and the left-edge grid one more column. Large enough grids are reset instead of
     * reallocated.
     */
    private void refreshLayout() {
        int xiSize = xiMaxInSection - xiMinInSection;
        boolean newInstances = (layoutCells == null || layoutCells.length < yiMaxInSection || layoutCells[0].length < xiSize);
        if (newInstances) {
            layoutCells = new LayoutCell[yiMaxInSection][xiSize];
            layoutGridsTop = new LayoutGrid[yiMaxInSection + 1][xiSize];
            layoutGridsLeft = new LayoutGrid[yiMaxInSection][xiSize + 1];
        } else {
            for (int yi = 0; yi < layoutCells.length; yi++) {
                for (int xi = 0; xi < layoutCells[yi].length; xi++) {
                    if (layoutCells[yi][xi] != null) {
                        layoutCells[yi][xi].refresh();
                    }
                }
            }

            for (int yi = 0; yi < layoutGridsTop.length; yi++) {
                for (int xi = 0; xi < layoutGridsTop[yi].length; xi++) {
                    if (layoutGridsTop[yi][xi] != null) {
                        layoutGridsTop[yi][xi].refresh();
                    }
                }
            }

            for (int yi = 0; yi < layoutGridsLeft.length; yi++) {
                for (int xi = 0; xi < layoutGridsLeft[yi].length; xi++) {
                    if (layoutGridsLeft[yi][xi] != null) {
                        layoutGridsLeft[yi][xi].refresh();
                    }
                }
            }
        }
    }

    /**
     * A rectangular item in the section layout: a value or image cell, a background cell or a
     * line. Column and row ranges are half-open, and the start and end indexes describe the region
     * finally written.
     */
    class ElementCell {

        private static final int VCELL = 1;

        private static final int BG = 2;

        private static final int LINE = 3;

        private int layoutType;

        /**
         * Sheet columns, end exclusive.
         */
        int colind1, colind2;

        /**
         * Row indexes from indexCell, end exclusive.
         */
        int rowind1, rowind2;

        /**
         * Rows before indexing; indexCell sets both to null afterwards.
         */
        SectionRow top, bottom;

        /**
         * Written region; adjustElementsRegions may shrink it below the full range.
         */
        int startColumnInd, endColumnInd, startRowInd, endRowInd;

        int y_pos;

        int height;

        /**
         * Cells whose height may grow, like crosstab cells; passed on to the written row.
         */
        boolean variableHeight;

        /**
         * Fill color, -1 for none; line cells keep their color here.
         */
        int baseColorVal = -1;

        private CellAttribute cellAttribute;

        private BorderAdornmentArray borderAdormentArr;

        BorderAdornment borderAdornm;

        String url;

        boolean isHyperLinkAbsolute;

        /**
         * In single-cell mode the bottom row is taken from freeSectionRows.
         */
        private boolean takeNextRowAsBottomRow;

        /**
         * Next cell starting on the same row, see SectionRow.appendVCell.
         */
        private ElementCell next;

        ElementCell(
        CellAttribute cellAttr, int baseColVal, int colind1, int colind2, int y_pos, int height, int layoutType, String url, boolean isHyperLinkAbsolute ) {
            this.cellAttribute = cellAttr;
            this.baseColorVal = baseColVal;
            this.colind1 = colind1;
            this.colind2 = colind2;
            this.y_pos = y_pos;
            this.height = height;
            this.layoutType = layoutType;
            this.url = url;
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        ElementCell(
        CellAttribute cellAttr, int baseColVal, int colind1, int colind2, SectionRow top, SectionRow bottom, int layoutType, String url, boolean isHyperLinkAbsolute ) {
            this.cellAttribute = cellAttr;
            this.baseColorVal = baseColVal;
            this.colind1 = colind1;
            this.colind2 = colind2;
            this.top = top;
            this.bottom = bottom;
            this.layoutType = layoutType;
            this.y_pos = top.y;
            this.height = bottom.y - top.y;

            this.url = url;
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        /**
         * True when the position lies inside the written region.
         */
        private boolean InElementRectangle(
                                            int rowInd,
                                            int colInd ) {
            if (rowInd >= this.rowind1 && rowInd < this.endRowInd) {
                if (colInd >= this.colind1 && colInd < this.endColumnInd) {
                    return true;
                }
            }
            return false;
        }

        // true, if this(=this cell) is inside entirely of cell2(=the cell asked) :
        boolean laysInsideOf(
                              ElementCell cell2 ) {
            if (cell2.InElementRectangle(this.rowind1, this.colind1)) {
                if (this.endRowInd <= cell2.endRowInd && this.endColumnInd <= cell2.endColumnInd) {
                    return true;
                }
            }
            return false;
        }

        // return if regions containing this cell or only lines will be changed :
        private boolean isRegionChanged(
                                         LayoutCell[][] layoutCell,
                                         LayoutGrid[][] layoutGridsLeft,
                                         LayoutGrid[][] layoutGridsTop ) {
            boolean regionChanged = false;

            int colInd1 = getLayoutColumnIndex(this.colind1);
            int colInd2 = getLayoutColumnIndex(this.colind2);
            for (int rowInd = this.rowind1; rowInd < this.rowind2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {

                    if (layoutCell[rowInd][colInd] != null) {
                        ElementCell ref = layoutCell[rowInd][colInd].ref;
                        if (this != ref && !isImageCell(ref)) {
                            regionChanged = true; // cannot merge cell with different
                            // content
                            break;
                        }
                    }

                    if (layoutGridsLeft != null && colInd != colInd1 && layoutGridsLeft[rowInd][colInd] != null) {
                        if (layoutGridsLeft[rowInd][colInd].isLineSet()) { // a border not transparent --> do not merge
                            // through it
                            regionChanged = true;
                            break;
                        }
                    }
                    if (layoutGridsTop != null && rowInd != this.rowind1 && layoutGridsTop[rowInd][colInd] != null) {
                        if (layoutGridsTop[rowInd][colInd].isLineSet()) { // a border not transparent --> do not merge
                            // through it
                            regionChanged = true;
                            break;
                        }
                    }
                }
                if (regionChanged) {
                    break;
                }
            }

            return regionChanged;
        }

        /**
         * Marks every grid position this cell owns as unconnected before connectCells marks the
         * final rectangle again.
         */
        private void disconnectAllCells() {
            if (id != 0) {
                layoutCells = ((RendererXLS)getParent()).layoutCells;
            }

            int colInd1 = getLayoutColumnIndex(this.colind1);
            int colInd2 = getLayoutColumnIndex(this.colind2);

            for (int rowInd = this.rowind1; rowInd < this.rowind2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {
                    if (this == layoutCells[rowInd][colInd].ref) {
                        layoutCells[rowInd][colInd].connected = false;
                    }
                }
            }
        }

        /**
         * Marks the given grid rectangle as this cell's region, clears the line styles inside it
         * so nothing splits it later, and stores the region as absolute columns.
         */
        private void connectCells(
                                   int colInd1,
                                   int colInd2,
                                   int rowInd1,
                                   int rowInd2 ) {

            if (this.InElementRectangle(rowInd1, colInd1 + xiMinInSection)) {
                if (!this.InElementRectangle(rowInd2 - 1, colInd2 - 1 + xiMinInSection)) {
                }
            }
            // Sub renderers copy the parent's grids into their own fields first.
            if (id != 0) {
                layoutCells = ((RendererXLS)getParent()).layoutCells;
                layoutGridsLeft = ((RendererXLS)getParent()).layoutGridsLeft;
                layoutGridsTop = ((RendererXLS)getParent()).layoutGridsTop;
            }
            layoutCells[rowInd1][colInd1].isMainCell = true;
            for (int rowInd = rowInd1; rowInd < rowInd2; rowInd++) {
                for (int colInd = colInd1; colInd < colInd2; colInd++) {
                    layoutCells[rowInd][colInd].connected = true;
                    if (colInd < colInd2 - 1 && layoutGridsLeft[rowInd][colInd + 1] != null) {
                        layoutGridsLeft[rowInd][colInd + 1].lineStyle = 0;
                    }
                    if (rowInd < rowInd2 - 1 && layoutGridsTop[rowInd + 1][colInd] != null) {
                        layoutGridsTop[rowInd + 1][colInd].lineStyle = 0;
                    }
                }
            }
            this.startColumnInd = colInd1 + xiMinInSection;
            this.endColumnInd = colInd2 + xiMinInSection;
            this.startRowInd = rowInd1;
            this.endRowInd = rowInd2;
        }

        void addAdornment(
                           BorderAdornment newbA ) {
            this.borderAdornm = newbA;
        }

        String getURl() {
            return this.url;
        }

        boolean isURLAbsolute() {
            return isHyperLinkAbsolute;
        }

        void setURLAbsolute(
                             boolean isHyperLinkAbsolute ) {
            this.isHyperLinkAbsolute = isHyperLinkAbsolute;
        }

        /**
         * Sets whether the next row is to be used as bottom row of this cell.
         */
        void setNextRowAsBottomRow( boolean val ) {
            takeNextRowAsBottomRow = val;
        }

        boolean isNextRowAsBottomRow() {
            return this.takeNextRowAsBottomRow;
        }

        int getCellType() {
            return this.layoutType;
        }
    }

    /**
     * A value, text or image cell. For images valueType is PNG_IMAGE and statStringId holds the
     * image id; for string table texts it holds the SST index.
     */
    class VCell extends ElementCell {

        Object value;

        int valueType;

        int statStringId;

        boolean reverseSign;

        /**
         * Font or line height of the text, compared with the image row height by
         * expendImageWithExtraRows.
         */
        private int fontHeight;

        /**
         * Horizontal offset of an image inside its first column.
         */
        int displacementX;

        int displacementY;

        /**
         * Difference between the image width and the width of its columns.
         */
        int widthDiff;

        /**
         * Height left over after expanded rows; set by expendImageWithExtraRows or
         * expandTextsWithExtraRows.
         */
        int heightDiff;

        /**
         * Set for a multi-row cell overlapped by a cell starting one row lower, so it may still
         * get extra height.
         */
        private boolean canBeIntersectedToSpan1;

        /**
         * Summed line heights in "mergecells" mode; non-zero values make the cell a text expansion
         * zone.
         */
        private int heightOfMergedLines;

        VCell(
               CellAttribute cellAttr,
               Object obj,
               int objValueType,
               int statStringId,
               int baseColVal,
               int colind1,
               int colInd2,
               int y_pos,
               int height,
               String url,
               boolean isHyperLinkAbsolute,
               boolean reverseSign ) {
            super(cellAttr, baseColVal, colind1, colInd2, y_pos, height, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.value = obj;
            this.valueType = objValueType;
            this.statStringId = statStringId;
            this.reverseSign = reverseSign;
        }

        VCell(
               CellAttribute cellAttr,
               Object obj,
               int objValueType,
               int statStringId,
               int baseColVal,
               int colind1,
               int colInd2,
               SectionRow top,
               SectionRow bottom,
               String url,
               boolean isHyperLinkAbsolute ) {
            super(cellAttr, baseColVal, colind1, colInd2, top, bottom, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.value = obj;
            this.valueType = objValueType;
            this.statStringId = statStringId;
            this.url = url;
        }

        /**
         * Image cell constructor: valueType is fixed to PNG_IMAGE.
         */
        VCell(
               int statStringId,
               int baseColVal,
               int colInd1,
               int displX,
               int colInd2,
               int y_pos,
               int height,
               String url,
               boolean isHyperLinkAbsolute ) {
            super(null, baseColVal, colInd1, colInd2, y_pos, height, ElementCell.VCELL, url,
                isHyperLinkAbsolute);
            this.valueType = PNG_IMAGE;
            this.statStringId = statStringId;
            this.displacementX = displX;
        }

        private void setFontHeight(
                                    int fontHeight ) {
            this.fontHeight = fontHeight;
        }

        private void setHeightOfMergedLines(
                                             int heightOfMergedLines ) {
            this.heightOfMergedLines = heightOfMergedLines;
        }

        private int getSumOfLineHeights() {
            return this.heightOfMergedLines;
        }
    }

    /**
     * Style, color and width of the four sides of a cell; a color of -1 means no color.
     */
    class BorderAdornment {

        private int leftColorVal = -1, topColorVal = -1;

        private int rightColorVal = -1, bottomColorVal = -1;

        private int leftLineStyleValue, topLineStyleValue, rightLineStyleValue, bottomLineStyleValue;

        private int leftLineWidthValue, topLineWidthValue, rightLineWidthValue, bottomLineWidthValue;

        BorderAdornment() {
            super();
        }

        BorderAdornment(
                         int leftStyle,
                         int topStyle,
                         int rightStyle,
                         int bottomStyle,
                         int color,
                         int lineWidth ) {
            super();
            setAttributes(leftStyle, topStyle, rightStyle, bottomStyle, color, lineWidth);
        }

        /**
         * Copies all sides with their own colors and widths from a crosstab cell adornment.
         */
        public BorderAdornment( CellAdornment cellAdornment ) {
            setAttributes(cellAdornment.getLeftStyle(), cellAdornment.getTopStyle(), cellAdornment.getRightStyle(),
                    cellAdornment.getBottomStyle(), cellAdornment.getLeftBorderColor(),
                    cellAdornment.getTopBorderColor(), cellAdornment.getRightBorderColor(),
                    cellAdornment.getBottomBorderColor(), cellAdornment.getLeftLineWidth(),
                    cellAdornment.getTopLineWidth(), cellAdornment.getRightLineWidth(),
                    cellAdornment.getBottomLineWidth());
        }

        private void setAttributes(
                                    int leftStyle,
                                    int topStyle,
                                    int rightStyle,
                                    int bottomStyle,
                                    int color,
                                    int lineWidth ) {
            setAttributes(leftStyle, topStyle, rightStyle, bottomStyle, color, color, color, color, lineWidth,
                lineWidth, lineWidth, lineWidth);
        }

        private void setAttributes(
                                    int leftStyle,
                                    int topStyle,
                                    int rightStyle,
                                    int bottomStyle,
                                    int leftColorVal,
                                    int topColorVal,
                                    int rightColorVal,
                                    int bottomColorVal,
                                    int leftLineWidthValue,
                                    int topLineWidthValue,
                                    int rightLineWidthValue,
                                    int bottomLineWidthValue ) {

            this.leftColorVal = leftColorVal;
            this.topColorVal = topColorVal;
            this.rightColorVal = rightColorVal;
            this.bottomColorVal = bottomColorVal;

            this.leftLineStyleValue = leftStyle;
            this.topLineStyleValue = topStyle;
            this.rightLineStyleValue = rightStyle;
            this.bottomLineStyleValue = bottomStyle;

            this.leftLineWidthValue = leftLineWidthValue;
            this.topLineWidthValue = topLineWidthValue;
            this.rightLineWidthValue = rightLineWidthValue;
            this.bottomLineWidthValue = bottomLineWidthValue;
        }

        /**
         * Conversion to sheet line styles can throw for unknown styles.
         */
        private int getLeftLineStyleXLS() {
            return getExcelLineStyle(this.leftLineStyleValue, this.leftLineWidthValue);
        }

        private int getTopLineStyleXLS() {
            return getExcelLineStyle(this.topLineStyleValue, this.topLineWidthValue);
        }

        private int getRightLineStyleXLS() {
            return getExcelLineStyle(this.rightLineStyleValue, this.rightLineWidthValue);
        }

        private int getBottomLineStyleXLS() {
            return getExcelLineStyle(this.bottomLineStyleValue, this.bottomLineWidthValue);
        }
    }

    /**
     * Returns the row for a y position, reusing any row within ACCURACY_V; new rows are inserted
     * so the list stays sorted by y. lastSectionRow always ends as the lowest row touched. Sub
     * renderers use the parent's rows and only track their own lowest row.
     */
    SectionRow getSectionRow(
                              int ypos,
                              int rowTarget ) {
        SectionRow sectionRw = null;
        int yi;
        if (id != 0) {
            sectionRw = ((RendererXLS)getParent()).getSectionRow(ypos, rowTarget);
            if (lastSectionRow == null || lastSectionRow.y < sectionRw.y) {
                lastSectionRow = sectionRw;
            }
            return sectionRw;
        }
        if (sectionRows == null) {
            sectionRows = new ObjectList();
        }
        sectionRw = (SectionRow)yposs2sectionRow.get(ypos);
        if (sectionRw == null) {
            int size = sectionRows.size();
            // Scans from the lowest row up. Example: rows 0, 1000, 2000 and y 1050 reuses row
            // 1000; y 1500 inserts a new row after 1000.
            for (yi = size - 1; yi >= 0; yi--) {
                SectionRow row = (SectionRow)sectionRows.elementAt(yi);
                if (ypos < row.y - ACCURACY_V) {
                    continue;
                }
                if (ypos <= row.y + ACCURACY_V) {
                    // an existing row lies close enough to be reused
                    row.rowTarget |= rowTarget;
                    if (lastSectionRow == null || lastSectionRow.y < row.y) {
                        lastSectionRow = row;
                    }
                    // The cache stores the exact y requested, so the same y later skips the
                    // search.
                    yposs2sectionRow.put(ypos, row);
                    return row;
                }
                break;
            }
            sectionRw = new SectionRow(ypos);
            sectionRw.rowTarget = rowTarget;
            yposs2sectionRow.put(ypos, sectionRw);
            if (yi == size - 1) {
                sectionRows.addElement(sectionRw);
            } else {
                sectionRows.insertElementAt(sectionRw, yi + 1);
            }
        } else {
            sectionRw.rowTarget |= rowTarget;
        }
        if (lastSectionRow == null || sectionRw.y > lastSectionRow.y) {
            lastSectionRow = sectionRw;
        }
        return sectionRw;
    }

  /**
   * Sets the range of section rows (top, bottom) for a VCell
   */
  private void setVCellRowsInSection(VCell vc) {
    // The cell is added to its top row's list so getBottomRow can find cells starting between its
    // top and bottom.
    vc.top = getSectionRow(vc.y_pos, ROW_TOP);
    vc.top.appendVCell(vc);
    int typeB = ROW_BOTTOM;
    // Image bottoms get the top and image-bottom flags as well.
    if (vc.valueType == PNG_IMAGE) {
      typeB += ROW_TOP;
      typeB += ROW_IMAGE_BOTTOM;
    }
    // Single-cell mode: rows with the same top share one free bottom row at the higher of both
    // bottoms; otherwise a new free row is inserted before the first later top, keeping the list
    // ordered.
    if (vc.isNextRowAsBottomRow()) {
      int currY = vc.y_pos + vc.height;
      for (int j = 0; j < freeSectionRows.size(); j++) {
        SectionRow peekRow = (SectionRow) freeSectionRows.elementAt(j);
        SectionRow upshiftedRow = peekRow.getTopRow();
        if (vc.top.y < upshiftedRow.y) {
          vc.bottom = new SectionRow(currY, vc.top);
          freeSectionRows.insertElementAt(vc.bottom, j);
          return;
        } else if (vc.top == upshiftedRow) {
          peekRow.y = Math.min(currY, peekRow.y);
          vc.bottom = peekRow;
          return;
        }
      }
      vc.bottom = new SectionRow(currY, vc.top);
      freeSectionRows.addElement(vc.bottom);
    } else {
      vc.bottom = getBottomRow(vc, typeB);
    }
  }

  /**
   * add Element into one of collections
   */
  private void saveVCell(ElementCell cell, int collectionIndx) {
    // Collections 0 to 2 are drained in order, so cells of a higher index are allocated later and
    // take over grid positions from earlier ones.
    if (elementsCellsArr[collectionIndx] == null) {
      elementsCellsArr[collectionIndx] = new ObjectList();
    }
    elementsCellsArr[collectionIndx].addElement(cell);
  }

  /**
   * remove Element from one of collections
   */
  private boolean removeVCell(ElementCell cell, int collectionIndx) {
    // Returns false when the collection does not exist or does not hold the cell.
    if (elementsCellsArr[collectionIndx] != null) {
      return elementsCellsArr[collectionIndx].removeElement(cell);
    } else {
      return false;
    }
  }

  /**
   *@param x - in the layout gridLeft[Top]
   */
  private void addLeftLine(int style, int color, int top, int x, int height) {
    // Sets the left edge of column x for every row from top on; invisible lines are ignored.
    if (style == 0 || color == -1) {
      return;
    }
    for (int i = top; i < top + height; i++) {
      addGridLine(layoutGridsLeft, i, x, style, color);
    }
  }

  /**
   * Adds the top line to all cells that it covers.
   */
  private void addTopLine(int style, int color, int y1, int x1, int width) {
    // Sets the top edge of row y1 for every column from x1 on; invisible lines are ignored.
    if (style == 0 || color == -1) {
      return;
    }
    for (int i = x1; i < x1 + width; i++) {
      addGridLine(layoutGridsTop, y1, i, style, color);
    }
  }

  /**
   *@param grids specify the collection of lines (grid): in left or top
   */
  private void addGridLine(LayoutGrid[][] grids, int top, int x, int style, int color) {
    // A later line replaces an earlier one at the same edge.
    if (grids[top][x] == null) {
      grids[top][x] = new LayoutGrid();
    }
    grids[top][x].lineStyle = style;
    grids[top][x].lineColor = color;
  }

  /**
   * allocate all elements contain from source area in the layout.
   */
  private void allocateElementsInLayoutCells() {
    // Element cells are allocated before images, since images only attach to the grid.
    for (int i = 0; i < elementCells.size(); i++) {
      ElementCell cell = elementCells.get(i);
      allocateElementCell(cell);
    }
    if (imageCells != null) {
      for (int i = 0; i < imageCells.size(); i++) {
        VCell vc = imageCells.get(i);
        allocateImageCell(vc);
      }
    }
  }

  /**
   * Allocate all no-image elements in layout. Every VCell allocate in map like
   * range (start ... end)
   */
  private void allocateElementCell(ElementCell element) {
    // Lines become grid edges; all other cells claim the grid positions they cover and fill their
    // background.
    int top = element.startRowInd = element.rowind1;
    int bottom = element.endRowInd = element.rowind2;
    int y_size = element.rowind2 - element.rowind1;
    element.startColumnInd = element.colind1;
    element.endColumnInd = element.colind2;
    int x_size = element.colind2 - element.colind1;
    int leftXIndex = getLayoutColumnIndex(element.colind1);
    int rightXIndex = getLayoutColumnIndex(element.colind2);
    if (leftXIndex < 0 || leftXIndex > (xiMaxInSection - xiMinInSection) || rightXIndex < 0 || rightXIndex > (xiMaxInSection - xiMinInSection)) {
      BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
    }
    if (element.layoutType == ElementCell.LINE) {
      LineCell c = (LineCell) element;
      if (c.isVertical) {
        addLeftLine(c.lineStyleXLS, c.baseColorVal, top, leftXIndex, y_size);
      } else {
        addTopLine(c.lineStyleXLS, c.baseColorVal, top, leftXIndex, x_size);
      }
    } else {
      // A cell starting at the last column edge has no grid position and is skipped.
      if (element.colind1 == xiMaxInSection) {
        BaseUtils.error("invalid index of layout cell: element could not be proceeded");
        return;
      }
      if (layoutCells[top][leftXIndex] == null) {
        layoutCells[top][leftXIndex] = new LayoutCell();
      }
      layoutCells[top][leftXIndex].isMainCell = true;
      if (element.top == element.bottom && element.layoutType == ElementCell.VCELL && ((VCell) element).valueType == PNG_IMAGE) {
        for (int i = leftXIndex; i < rightXIndex; i++) {
          if (layoutCells[top][leftXIndex] == null) {
            layoutCells[top][leftXIndex] = new LayoutCell();
          }
          layoutCells[top][leftXIndex].ref = element;
        }
      }
      // Positions owned by an earlier cell are taken over by this one.
      int step = 0;
      for (int i = top; i < bottom; i++) {
        for (int j = leftXIndex; j < rightXIndex; j++) {
          if (layoutCells[i][j] == null) {
            layoutCells[i][j] = new LayoutCell();
            setRefCell(element, top, leftXIndex, i, j);
          } else {
            ElementCell peekCell = layoutCells[i][j].ref;
            if (peekCell != null) {
              if (step != 0) {
                if (peekCell.laysInsideOf(element)) {
                  peekCell.url = element.url;
                  peekCell.setURLAbsolute(element.isURLAbsolute());
                }
              } else {
                setRefCell(element, top, leftXIndex, i, j);
              }
            } else {
              setRefCell(element, top, leftXIndex, i, j);
            }
          }
          // A background color fills every covered position and clears the inner edges, so the
          // filled block is not split by lines.
          if (element.baseColorVal != -1 && element.layoutType != ElementCell.LINE) {
            // this means simply filling with background color

            layoutCells[i][j].bgColorVal = element.baseColorVal;
            if (j > leftXIndex && layoutGridsLeft[i][j] != null) {
              layoutGridsLeft[i][j].refresh();
            }
            if (i > top && layoutGridsTop[i][j] != null) {
              layoutGridsTop[i][j].refresh();
            }
          }
        }
      }
    }
  }

  private void setRefCell(ElementCell element, int top, int leftXIndex, int i, int j) {
    // "singlecell" claims only the first column, "oneline" and "linebreak" only the first row;
    // other positions get no owner and are written as empty cells.
    if ("singlecell".equals(textDistribution)) {
      if (j != leftXIndex) {
        return;
      }
    } else if ("oneline".equals(textDistribution) || "linebreak".equals(textDistribution)) {
      if (i != top) {
        return;
      }
    }
    layoutCells[i][j].ref = element;
  }

  /**
   * Allocates an image cell in the layout cell of its top left corner
   */
  private void allocateImageCell(ElementCell aImage) {
    // Images do not own grid positions; they are attached to the position of their top-left
    // corner.
    int top, leftXIndex, rightXIndex;
    top = aImage.startRowInd = aImage.rowind1;
    aImage.endRowInd = aImage.rowind2;
    aImage.startColumnInd = aImage.colind1;
    aImage.endColumnInd = aImage.colind2;

    leftXIndex = getLayoutColumnIndex(aImage.colind1);
    rightXIndex = getLayoutColumnIndex(aImage.colind2);
    if (leftXIndex < 0 || leftXIndex > (xiMaxInSection - xiMinInSection) || rightXIndex < 0 || rightXIndex > (xiMaxInSection - xiMinInSection)) {
      BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
    }
    if (aImage.colind1 == xiMaxInSection) {
      BaseUtils.error("invalid index of layout cell: element could not be proceeded");
      return;
    }
    if ((rightXIndex - leftXIndex) < 0) {
      BaseUtils.error("invalid index of layout cell: " + leftXIndex + "," + rightXIndex);
      return;
    }
    if (aImage.rowind1 == aImage.rowind2) {
      lastRow = top + 1;
    }
    if (layoutCells[top][leftXIndex] == null) {
      layoutCells[top][leftXIndex] = new LayoutCell();
    }
    if (layoutCells[top][leftXIndex].imageRefs == null) {
      layoutCells[top][leftXIndex].imageRefs = new ArrayList<VCell>();
    }
    layoutCells[top][leftXIndex].imageRefs.add((VCell) aImage);
  }

  /**
   * adjust the region of every element whose area is shared with other elements
   * or crossed by lines
   */
  private void adjustElementsRegions() {
    // Shrinks each non-line cell whose block is broken by other elements or lines to one
    // rectangle; left edges are respected only for background cells.
    for (int i = 0; i < elementCells.size(); i++) {
      ElementCell cell = elementCells.get(i);
      if (cell.layoutType != ElementCell.LINE) {
        LayoutGrid[][] layoutGridsLeft1 = cell.layoutType == ElementCell.BG ? layoutGridsLeft : null;
        LayoutGrid[][] layoutGridsTop1 = layoutGridsTop;

        if (!cell.isRegionChanged(layoutCells, layoutGridsLeft1, layoutGridsTop1)) {
          continue;
        }
        if (cell.startRowInd != cell.rowind1 || cell.startColumnInd != cell.colind1) {
          BaseUtils.error("xls export : values are not initialised");
        }
        int leftXIndex = getLayoutColumnIndex(cell.colind1);
        LayoutCell layoutCell = layoutCells[cell.rowind1][leftXIndex];
        // When the top-left position belongs to another element, the largest free rectangle inside
        // the cell is searched; otherwise the block grows from the top-left position.
        if (cell != layoutCell.ref && (layoutCell.ref.layoutType != ElementCell.VCELL || ((VCell) layoutCell.ref).valueType != PNG_IMAGE)) {
          Rectangle maxSize = getMaxLayoutRectangle(cell, false, true, layoutGridsLeft1, layoutGridsTop1);
          cell.disconnectAllCells();
          if (maxSize != null) {
            cell.connectCells(maxSize.x, maxSize.x + maxSize.width, maxSize.y, maxSize.y + maxSize.height);
          }
        } else {
          int rightXIndex = getLayoutColumnIndex(cell.colind2);
          //calculate the matrix of layout cells, which contain this element
          calculateMaxArea(cell, cell.rowind1, leftXIndex, cell.rowind2 - 1, rightXIndex - 1, layoutGridsLeft1, layoutGridsTop1);
          cell.disconnectAllCells();
          cell.connectCells(leftXIndex, leftXIndex + areaWidth, cell.rowind1, cell.rowind1 + areaHeight);
        }
      }
    }
  }

  /**
   * fill the page rows with the cell contents created from the ElementCells and
   * LayoutCells of every line
   */
  private void setLayoutCellsInPageRows() {
    // Turns the grid into rows of cell contents: one pass for owned and empty positions, one for
    // images, then rows that stayed empty are removed.
    if (pageRows == null) {
      pageRows = new ObjectList();
    } else {
      pageRows.clear();
    }
    // Every grid row starts as null so insertCellInPageRow can set its first cell.
    for (int i = yiMinInSection; i < yiMaxInSection; i++) {
      pageRows.addElement(null);
    }

    for (int y = yiMinInSection; y < yiMaxInSection; y++) {
      XLSCellContent cellContent = null;
      boolean lastRow = y >= yiMaxInSection - 1 ? true : false;
      int y1 = 0, y2 = 0;
      // Row top and bottom come from yposs; the last row has zero height.
      if (y < yposs.size()) {
        y1 = yposs.elementAt(y);
        if (y < yposs.size() - 1) {
          y2 = yposs.elementAt(y + 1);
        } else {
          y2 = y1;
        }
      }
      for (int x = xiMinInSection, x2; x < xiMaxInSection; x++) {
        boolean lastColumn = x >= xiMaxInSection - 1 ? true : false;
        int layoutX = getLayoutColumnIndex(x);
        LayoutCell layoutCell = layoutCells[y][layoutX];
        LayoutGrid layoutLeft = layoutGridsLeft[y][layoutX];
        LayoutGrid layoutTop = layoutGridsTop[y][layoutX];
        if (layoutCell != null && layoutCell.ref != null && layoutCell.connected) {
          // Only the start column of a block writes a cell; the span covers the other columns.
          if (x != layoutCell.ref.startColumnInd) {
            continue;
          } else if (y == layoutCell.ref.startRowInd) {
            x2 = layoutCell.ref.endColumnInd - layoutCell.ref.startColumnInd;
            int y3 = layoutCell.ref.endRowInd - layoutCell.ref.startRowInd;
            // On the first row of a block its top and bottom lines are collected and marked as
            // used.
            layoutCell.ref.borderAdormentArr = getMainAdornmentArray(y, layoutX, x2, y3);
          }
          if (y == layoutCell.ref.endRowInd - 1) {
            layoutCell.ref.borderAdormentArr.bottomRow = true;
          } else {
            layoutCell.ref.borderAdormentArr.bottomRow = false;
          }

          // Left and right edges are read for every row of the block and marked as used.
          layoutCell.ref.borderAdormentArr.leftLineStyle = getLeftStyle(y, layoutX);
          layoutCell.ref.borderAdormentArr.leftLineColor = getLeftColor(y, layoutX);
          setLeftLineAlreadyDefined(y, layoutX);

          layoutCell.ref.borderAdormentArr.rightLineStyle = getLeftStyle(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);
          layoutCell.ref.borderAdormentArr.rightLineColor = getLeftColor(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);
          setLeftLineAlreadyDefined(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);

          int[] formatsForConnectedCells = getFormatArrayForConnectedCells(layoutCell.ref.borderAdormentArr, layoutCell.ref.cellAttribute, layoutCell.bgColorVal);

          boolean emptyRowToCreateCount = false;
          // Covered positions that are not the main cell are written like backgrounds: an empty
          // type 21 cell.
          switch (layoutCell.isMainCell ? layoutCell.ref.layoutType : 2) {

            case 1:
              VCell vc = (VCell) layoutCell.ref;
              int valueType = vc.valueType;
              cellContent = new XLSCellContent(y1, y2, formatsForConnectedCells, valueType, vc.value, vc.getURl(), vc.isURLAbsolute(), vc.reverseSign);
              cellContent.st_idx = vc.statStringId;
              if (valueType == PNG_IMAGE) {
                BaseUtils.error("xls export: image reference found");
                continue;
              }
              break;
            case 2:
              cellContent = new XLSCellContent(y1, y2, formatsForConnectedCells, 21, null, layoutCell.ref.getURl(), layoutCell.ref.isURLAbsolute(), false);
              break;
            default:
              continue;
          }
          if (layoutCell.ref != null) {
            cellContent.variableHeight = layoutCell.ref.variableHeight;
            cellContent.col_span = layoutCell.ref.borderAdormentArr.numberOfCells - 1;
          }
          cellContent.colind = x;
          if (layoutCell.isMainCell) {
            // The block spans its rows minus one, never below 0.
            int emptyRowsCount = layoutCell.ref.endRowInd - layoutCell.ref.startRowInd - 1;
            cellContent.row_span = emptyRowsCount;
            if (cellContent.row_span < 0) {

              if (emptyRowToCreateCount == false) {
                cellContent.row_span = 0;
              }
            }
          } else {
            cellContent.master = false;
          }
        } else {
          // set up the empty cells according to the LayoutGrid
          boolean leftLineDefined = layoutLeft != null && !layoutLeft.isLineFromLeftOrTopCell_SetAlready && (layoutLeft.lineStyle != 0 && layoutLeft.lineColor != -1);
          boolean topLineDefined = layoutTop != null && !layoutTop.isLineFromLeftOrTopCell_SetAlready && (layoutTop.lineStyle != 0 && layoutTop.lineColor != -1);
          boolean outerBorder = false;
          if (lastRow) {
            LayoutGrid layoutDown = layoutGridsTop[y + 1][layoutX];
            outerBorder = layoutDown != null && layoutDown.lineStyle != 0 && layoutDown.lineColor != -1;
          } else if (!outerBorder && lastColumn) {
            LayoutGrid layoutRight = layoutGridsLeft[y][layoutX + 1];
            outerBorder = layoutRight != null && layoutRight.lineStyle != 0 && layoutRight.lineColor != -1;
          }
          int colorValue = layoutCell != null ? layoutCell.bgColorVal : -1;

          if (!(colorValue == -1 && !leftLineDefined && !topLineDefined && !outerBorder)) {
            currentBorderAdornment.setAttributes(
                getLeftStyle(y, layoutX), getTopStyle(y, layoutX),
                getLeftStyle(y, layoutX + 1), getTopStyle(y + 1, layoutX),
                getLeftColor(y, layoutX), getTopColor(y, layoutX),
                getLeftColor(y, layoutX + 1), getTopColor(y + 1, layoutX),
                getLeftLineWidth(y, layoutX), getTopLineWidth(y, layoutX),
                getLeftLineWidth(y, layoutX + 1), getTopLineWidth(y + 1, layoutX)
            );
            int formatID = getFormatForLayoutCell(currentBorderAdornment, colorValue);
            cellContent = new XLSCellContent(formatID);
            cellContent.colind = x;
            cellContent.y = y1;
            cellContent.y2 = y2;
            // Its edges are marked used so neighbours do not write them again.
            setLinesAlreadySet(y, layoutX);
          } else // lets ignore this empty layout cell without colors and line
          {
            continue;
          }
        }
        if (writeOutlines) {
          cellContent.setGroupLevel(getGroupLevel());
        }
        insertCellInPageRow(y, cellContent);
      }
    }

    for (int y = yiMinInSection; y < yiMaxInSection; y++) {
      int y1 = 0, y2 = 0;
      if (y < yposs.size()) {
        y1 = yposs.elementAt(y);
        if (y < yposs.size() - 1) {
          y2 = yposs.elementAt(y + 1);
        } else {
          y2 = y1;
        }
      }
      for (int x = xiMinInSection, x2, layoutX2; x < xiMaxInSection; x++) {
        layoutX2 = getLayoutColumnIndex(x);
        LayoutCell lc = layoutCells[y][layoutX2];
        if (lc != null && lc.imageRefs != null) {

          // Images are inserted at their top-left column and span their rows and columns.
          for (int k = 0; k < lc.imageRefs.size(); k++) {
            VCell vc = lc.imageRefs.get(k);
            int valueType = vc.valueType;
            if (valueType != PNG_IMAGE) {
              throw new RuntimeException("xls export: invalid type " + valueType);
            }
            x2 = vc.endColumnInd - vc.startColumnInd - 1;
            int y3 = vc.endRowInd - vc.startRowInd - 1;
            XLSCellContent cellContent = new XLSCellContent(y1, y2, null, valueType, null);
            cellContent.st_idx = vc.statStringId;
            cellContent.setHeightDiff(vc.heightDiff);
            cellContent.setWidthDiff(vc.widthDiff);
            cellContent.setDisplacementX(vc.displacementX);
            cellContent.setDisplacementY(vc.displacementY);

            cellContent.colind = x;

            cellContent.rowind = y;
            cellContent.col_span = x2;
            cellContent.row_span = y3;

            insertCellInPageRow(y, cellContent);
            // Rows under an image that have no cell get an empty cell so they exist in the sheet.
            for (int j = y + 1, y4 = y + y3; j <= y4; j++) {
              if (pageRows.elementAt(j) == null) {
                y1 = yposs.elementAt(j);
                if (j < yposs.size() - 1) {
                  y2 = yposs.elementAt(j + 1);
                } else {
                  y2 = y1;
                }
                int[] ids = new int[] { getXFforEmptyCells(-1) };
                // create fill cells for the image rows
                insertCellInPageRow(j, new XLSCellContent(y1, y2, ids, valueType, null));
              }
            }
          }
        }
      }
    }
    // Rows are removed from the end so earlier indexes stay valid.
    for (int i = pageRows.size() - 1; i >= 0; i--) {
      if (pageRows.elementAt(i) == null) {
        removeRow(i);
      }
    }
  }

  void removeRow(int i) {
    // When a removed row lies between two crosstab row groups, the next row gets one more empty
    // row so the groups stay apart.
    if (i > 0 && i < pageRows.size() - 1) {
      SectionRow current = (SectionRow) sectionRows.getObjectAt(i);
      SectionRow next = (SectionRow) sectionRows.getObjectAt(i + 1);
      if (current.isLastCTRow() && next.isFirstCTRow()) {
        XLSCellContent xls = (XLSCellContent) pageRows.elementAt(i + 1);
        xls.empty_rows_count = xls.empty_rows_count + 1;
      }
    }
    pageRows.removeElementAt(i);
  }
 // class LayoutGrid


    /**
     * insert cell to the line
     * @param rowIndex index of the row
     * @param content cell to insert
     */
    private void insertCellInPageRow( int rowIndex, XLSCellContent content )
    {
        // Keeps each row's cells sorted by column. A cell at a column already taken is dropped,
        // except images, which are attached to the existing cell. Variable height spreads to the
        // neighbours.
        XLSCellContent listElement = (XLSCellContent)pageRows.elementAt( rowIndex );
        if ( listElement == null )
        {
            pageRows.setElementAt( content, rowIndex );
        }
        else
        {
            XLSCellContent prev = null;
            boolean isPrevWithHeight = listElement.variableHeight;

            for ( ; ; ) //linear seach for insert place
            {
                if(content.colind < listElement.colind)
                {
                    if (prev == null)
                    {//begin eines neuen Stacks
                        pageRows.setElementAt(content, rowIndex);
                        if (isPrevWithHeight)
                        {
                            content.variableHeight = true;
                        }
                    }
                    else
                    {
                        prev.next = content;
                        if (content.variableHeight)
                        {
                            prev.variableHeight = true;
                        }
                    }
                    content.next = listElement;
                    break;
                }
                else if ( content.colind == listElement.colind ) //Pic Reuse
                {
                    if(content.getValueType() == PNG_IMAGE)
                    {//Already added, just track the other refernces
                        listElement.addImageCell(content);
                    }
                    break;
                }
                else
                {
                    prev = listElement;
                    listElement = listElement.next;
                }
                if ( listElement == null )
                {//end of stack
                    prev.next = content;
                    break;
                }
            }

        }
    }
 // insertCellInPageRow()

    /**
     * Collects the top and bottom lines of a cell range and marks them as already defined.
     * @param scanRowIndex int
     * @param scanColIndex int
     * @param numberOfCells int
     * @param rowSpan int
     * @return BorderAdornmentArray
     */
    private BorderAdornmentArray getMainAdornmentArray( int scanRowIndex,
                                                        int scanColIndex,
                                                        int numberOfCells,
                                                        int rowSpan )
    {
        // Collects the top lines of row scanRowIndex and the bottom lines of row scanRowIndex +
        // rowSpan for each column, marking them used.
        BorderAdornmentArray arr = new BorderAdornmentArray();
        arr.init( numberOfCells );
        arr.topRow = true;

        for ( int i = 0; i < numberOfCells; i++ )
        {
            arr.topLineStyle[i] = getTopStyle( scanRowIndex, scanColIndex + i );
            arr.topLineColor[i] = getTopColor( scanRowIndex, scanColIndex + i );
            setTopLineAlreadyDefined( scanRowIndex, scanColIndex + i );

            arr.bottomLineStyle[i] = getTopStyle( scanRowIndex + rowSpan, scanColIndex + i );
            arr.bottomLineColor[i] = getTopColor( scanRowIndex + rowSpan, scanColIndex + i );
            setTopLineAlreadyDefined( scanRowIndex + rowSpan, scanColIndex + i );

            arr.numberOfCells = numberOfCells;
        }

        return arr;
    }
 // getMainAdornmentArray()


    /**
     * set both y1 lines and both x1 line (top, bottom, left, right) as already set
     * @param row
     * @param col
     */
    private void setLinesAlreadySet( int row, int col )
    {
        // Marks all four edges of a position as used.
        if (layoutGridsTop[row][col] != null)
        {
            layoutGridsTop[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsTop[row + 1][col] != null)
        {
            layoutGridsTop[row + 1][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsLeft[row][col] != null)
        {
            layoutGridsLeft[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
        if (layoutGridsLeft[row][col + 1] != null)
        {
            layoutGridsLeft[row][col + 1].isLineFromLeftOrTopCell_SetAlready = true;
        }
    }
 // setLinesAlreadySet()


    /**
     * Find the rectangle with the most area to be drawn starting with the passed cell index.
     * @param cell
     * @param horizontalRepeat
     * @param leftGrids - the grids to be respected - can be null
     * @param topGrids - the grids to be respected - can be null
     * @return the found rectangle, or {@code null} if none was found
     */
    private Rectangle getMaxLayoutRectangle( ElementCell cell,
                                             boolean horizontalRepeat,
                                             boolean verticalRepeat,
                                             LayoutGrid[][] leftGrids,
                                             LayoutGrid[][] topGrids )
    {
        // Tries each position the cell owns as top-left corner, column by column, and keeps the
        // rectangle with the largest area in report units.
        Rectangle resultArea = null;
        int maxArea = 0;
        int startIndex = getLayoutColumnIndex( cell.colind1 );
        int endIndex = getLayoutColumnIndex( cell.colind2 );

        // try each position as possible start of the area, starting with the top,left position of the cell
        for ( int colIndex = startIndex; colIndex < endIndex; colIndex++ )
        {
            for ( int rowIndex = cell.rowind1; rowIndex < cell.rowind2; rowIndex++ )
            {
                LayoutCell layoutCell = layoutCells[rowIndex][colIndex];
                if ( cell != layoutCell.ref && !isImageCell( layoutCell.ref ) )
                {
                    // there is another cell in the position, try next position
                    continue;
                }
                int candidateArea = calculateMaxArea( cell, rowIndex, colIndex, cell.rowind2 - 1, endIndex - 1, leftGrids, topGrids );
                if ( candidateArea > maxArea )
                {
                    // set the new rectangle to return result
                    if ( resultArea == null )
                    {
                        resultArea = new Rectangle();
                    }
                    maxArea = candidateArea;
                    resultArea.x = colIndex;
                    resultArea.y = rowIndex;
                    resultArea.width = areaWidth;
                    resultArea.height = areaHeight;
                }
            }
        }
        return resultArea;
    }
 // getMaxLayoutRectangle()


    /**
     * Calculate for each row from startRowIndex to lastRowIndex the number of cells to be written with the element.
     * Return the row with the largest area (width*height) for the first startRowIndex, update areaWidth and areaHeight.
     * @param cell Element
     * @param startRowIndex
     * @param startColIndex
     * @param lastRowIndex
     * @param lastColIndex
     * @param leftGrids - the grids to be respected - can be null
     * @param topGrids - the grids to be respected - can be null
     * @return the maximum area
     */
    private int calculateMaxArea( ElementCell cell,
                                  int startRowIndex,
                                  int startColIndex,
                                  int lastRowIndex,
                                  int lastColIndex,
                                  LayoutGrid[][] leftGrids,
                                  LayoutGrid[][] topGrids )
    {
        // Computes for each row how far the cell can extend right, limits each row to the width of
        // the rows above, and picks the height with the largest area. Example: widths [3,2,3]
        // become [3,2,2]. Row heights 300 and columns of 1000 give 900000 for one row of 3 and
        // 800000 for two rows of 2, so one row of 3 wins.
        int maxArea = 0;

        areaWidth = 0;
        areaHeight = 0;
        // fill array with possible width of each row, starting from startColIndex
        int[] widths = new int[lastRowIndex - startRowIndex + 1];
        // walk through each row for possible the match
        for ( int rowIndex = startRowIndex; rowIndex <= lastRowIndex; rowIndex++ )
        {
            // walk through each column for possible the match until the first not matching or the last column was reached
            int colIndex;
            for ( colIndex = startColIndex; colIndex <= lastColIndex; colIndex++ )
            {
                if ( cell != layoutCells[rowIndex][colIndex].ref && !isImageCell( layoutCells[rowIndex][colIndex].ref ) )
                {
                    // there is another cell in the position, stop the search
                    break;
                }
                else if ( rowIndex != startRowIndex && topGrids != null && topGrids[rowIndex][colIndex] != null
                    && topGrids[rowIndex][colIndex].isLineSet() )
                {
                    // top line is set in not start row
                    break;
                }
                else if ( colIndex != startColIndex && leftGrids != null && leftGrids[rowIndex][colIndex] != null
                    && leftGrids[rowIndex][colIndex].isLineSet() )
                {
                    // left line is set in not start column
                    break;
                }
            }
            widths[rowIndex - startRowIndex] = colIndex - startColIndex;
        }
        int startWidth = widths[0];
        // set each width smaller or equal to the previous one
        for ( int rowIndex = 1; rowIndex <= lastRowIndex - startRowIndex; rowIndex++ )
        {
            if ( widths[rowIndex] > startWidth )
            {
                widths[rowIndex] = startWidth;
            }
            else
            {
                startWidth = widths[rowIndex];
            }
        }
        int startRowY = yposs.elementAt( startRowIndex );
        int startColX = getXPosition( startColIndex );
        // now calculate the area for each row and return the maximum
        for ( int rowIndex = startRowIndex; rowIndex <= lastRowIndex; rowIndex++ )
        {
            // The row below the last used row must exist, since its y gives the height.
            if ( sectionRows.size() <= rowIndex + 1 )
            {
                BaseUtils.error( "invalid size: " + sectionRows.size() + " <= " + (rowIndex + 1) );
                throw new RuntimeException( "invalid size..." );
            }
            int height = yposs.elementAt( rowIndex + 1 ) - startRowY;
            int area = (getXPosition( startColIndex + widths[rowIndex - startRowIndex] ) - startColX) * height;
            if ( area > maxArea )
            {
                maxArea = area;
                areaWidth = widths[rowIndex - startRowIndex];
                areaHeight = rowIndex + 1 - startRowIndex;
                // set the result area also in the parent renderer
                if ( id != 0 )
                {
                    RendererXLS xlsRenderer = (RendererXLS)getParent();
                    xlsRenderer.areaWidth = this.areaWidth;
                    xlsRenderer.areaHeight = this.areaHeight;
                }
            }
        }
        return maxArea;
    }
 // calculateMaxArea()


    private int getXPosition( int xi )
    {
        xi += xiMinInSection; //in gespeicherte Sectionposition umrechnen
        int sectionCount = getXposs().size() - 1;

        if ( xi > sectionCount ) //Crosstab Daten liegen außerhalb des bestimmten Template Bereichs
        {
            return getXposs().elementAt( sectionCount ) + crossTabCellWidth * (xi - sectionCount);
        }

        return getXposs().elementAt( xi );
    }
 // class BorderAdornmentArray


    /**
     * Trag die Border in XF format ein. Das Format ohne Schrift
     * @param borderAdornm the border lines
     * @param backColor the background color, -1 if none
     * @return int
     * XF format number kann dann in richtigem Cell format Record verwendet werden.
     */
    private int getFormatForLayoutCell( BorderAdornment borderAdornm,
                                        int backColor )
    {
        // XF for an empty cell: default font and format, the four border lines and the background.
        int fontIndex = 0; //default
        int formatindex = 0; //default
        int cellProtection = 1;
        int alignword = 0;
        int indentlevel = 0;
        int value_soll = -1;
        int value_ist = 0;
        int colorExistFlag = backColor != -1 ? 1 : 0;

        int background = biff.getBgWord( backColor, -1, false );

        return getXF_ID( fontIndex,
            formatindex,
            cellProtection,
            alignword,
            indentlevel,
            ExcelXF.getBorderStylesWord( borderAdornm.leftLineStyleValue,
                borderAdornm.rightLineStyleValue,
                borderAdornm.topLineStyleValue,
                borderAdornm.bottomLineStyleValue ),
            biff.getLeftRightColorWord( borderAdornm.leftColorVal,
                borderAdornm.rightColorVal,
                false,
                false ),
            biff.getTopBottomColorDoubleWord( borderAdornm.topColorVal,
                borderAdornm.bottomColorVal,
                value_soll,
                value_ist,
                colorExistFlag ),
            background );
    }
 // getFormatForLayoutCell()


    private int[] getFormatArrayForConnectedCells( BorderAdornmentArray borderAdornmentArray, CellAttribute cellAttrib, int backColor )
    {
        // A null attribute uses font 0, format 0, no alignment, no rotation and no wrap.
        return getFormatArrayForConnectedCells( borderAdornmentArray, cellAttrib != null ? cellAttrib.fontID : 0, cellAttrib != null
            ? cellAttrib.formatID : 0, cellAttrib != null ? cellAttrib.halign : 0, cellAttrib != null ? cellAttrib.rotation : 0,
            cellAttrib != null ? cellAttrib.wrap : false, backColor );
    }

    /**
     * Merge border definitions und anderen Attributen und speichere als XF, gib die XF IDs zurück.
     * @param borderAdornmentArray the border lines of the cells
     * @param fontIndex
     * @param formatindex
     * @param alignment
     * @param rotation
     * @param wrap
     * @param backColor the background color, -1 if none
     * @return int[]
     */
    private int[] getFormatArrayForConnectedCells( BorderAdornmentArray borderAdornmentArray,
                                                   int fontIndex,
                                                   int formatindex,
                                                   int alignment,
                                                   int rotation,
                                                   boolean wrap,
                                                   int backColor )
    {
        // One XF per column of a merged range: left line only on the first, right only on the
        // last, top only on the top row, bottom only on the bottom row. Example: a middle row of
        // three merged rows gets only the left and right lines.
        int[] xfArray = new int[borderAdornmentArray.numberOfCells];
        int cellProtection = 1;
        int background = biff.getBgWord( backColor, -1, false );
        int alignword = ExcelXF.getAlignmentWordLineBox( alignment, 0, rotation, wrap );
        int indentlevel = ExcelXF.getIndentWordDefault();
        int colorExistFlag = backColor != -1 ? 1 : 0;

        for ( int i = 0; i < borderAdornmentArray.numberOfCells; i++ )
        {
            int leftLineStyle = 0;
            int leftLineColor = -1;

            int rightLineStyle = 0;
            int rightLineColor = -1;

            int topLineStyle = 0;
            int topLineColor = -1;

            int bottomLineStyle = 0;
            int bottomLineColor = -1;

            boolean isFill = false;
            int value_soll = -1;
            int value_ist = 0;
            boolean diag_ist = false;

            if ( i == 0 )
            {
                leftLineStyle = borderAdornmentArray.leftLineStyle;
                leftLineColor = borderAdornmentArray.leftLineColor;
            }

            if ( i == borderAdornmentArray.numberOfCells - 1 )
            {
                rightLineStyle = borderAdornmentArray.rightLineStyle;
                rightLineColor = borderAdornmentArray.rightLineColor;
            }

            if ( borderAdornmentArray.topRow )
            {
                topLineStyle = borderAdornmentArray.topLineStyle[i];
                topLineColor = borderAdornmentArray.topLineColor[i];
            }

            if ( borderAdornmentArray.bottomRow )
            {
                bottomLineStyle = borderAdornmentArray.bottomLineStyle[i];
                bottomLineColor = borderAdornmentArray.bottomLineColor[i];
            }

            xfArray[i] = getXF_ID( fontIndex, formatindex, cellProtection, alignword, indentlevel, ExcelXF.getBorderStylesWord( leftLineStyle,
                rightLineStyle, topLineStyle, bottomLineStyle ), biff.getLeftRightColorWord( leftLineColor, rightLineColor, isFill,
                diag_ist ), biff.getTopBottomColorDoubleWord( topLineColor, bottomLineColor, value_soll, value_ist, colorExistFlag ),
                background );
        }
        return xfArray;
    }
 // getFormatArrayForConnectedCells()


    /**
     * Trage die Parametern an entsprechende Stelle in XF Array.
     * @return XF-ID (ab 15) für den Cell format Record.
     * Der Aufrufer muß  XF + ID als Zellattribute einfügen.
     */
    private int getXF_ID( int fontIndex,
                          int formatindex,
                          int cellProtection,
                          int alignword,
                          int indentlevel,
                          int borderstyle_left_right_top_bottom,
                          int leftRightColorDoubleWord,
                          int topBottomColorDoubleWord,
                          int backcolorEtc )
    {
        // Returns an existing XF with equal attributes, otherwise appends one; ids are list index
        // plus 15.
        ObjectList xfArray = getXFs();
        for ( int i = 0; i < xfArray.size(); i++ )
        {
            boolean same = ( (ExcelXF)xfArray.elementAt( i ) ).have( fontIndex, formatindex, cellProtection, alignword, indentlevel,
                borderstyle_left_right_top_bottom, leftRightColorDoubleWord, topBottomColorDoubleWord, backcolorEtc );
            if ( same )
            {
                return i + UNUSED_XF_SIZE; //gefunden
            }
        }

        //Einfügen, wenn nicht gefunden
        ExcelXF newxf = new ExcelXF( fontIndex, formatindex, cellProtection, alignword, indentlevel, borderstyle_left_right_top_bottom,
            leftRightColorDoubleWord, topBottomColorDoubleWord, backcolorEtc );

        xfArray.addElement( newxf );

        // letzter Index in der Liste plus 15 = Index im XF Feld
        return ( xfArray.size() - 1 ) + UNUSED_XF_SIZE;
    }
 // getXF_ID()


    /**
     * Implementation of border adornments.
     */
    private void saveBorder( BorderAdornment borderAdornm,
                             int cellXLSidx,
                             int cellXLSidx2,
                             SectionRow top,
                             SectionRow bottom,
                             boolean variableHeight )
    {
        // Saves all four sides with priority 2.
        saveBorders( borderAdornm, cellXLSidx, cellXLSidx2, top, bottom, variableHeight, true, true, false );
    }


    /**
     * Implementation of border adornments, optionally without top and bottom borders.
     */
    private void saveBorders( BorderAdornment borderAdornm,
                              int cellXLSidx,
                              int cellXLSidx2,
                              SectionRow top,
                              SectionRow bottom,
                              boolean variableHeight,
                              boolean drawTop,
                              boolean drawBottom,
                              boolean isCrossRowBorder )
    {
        // Turns the sides of a border into line cells; cross-row borders go to collection 1, all
        // others to collection 2.
        if ( borderAdornm == null )
        {
            return;
        }

        boolean onlyOneRow = top == bottom;

        // cross row borders are stored with priority 1, all other borders with priority 2
        int borderPriority = 2;
        if ( isCrossRowBorder )
        {
            borderPriority = 1;
        }

        //top
        if ( drawTop && ( !drawBottom || !onlyOneRow ) && borderAdornm.topLineStyleValue != 0 )
        {
            LineCell cliData = new LineCell( borderAdornm.topColorVal, borderAdornm.getTopLineStyleXLS(), cellXLSidx, cellXLSidx2, top,
                top );
            cliData.isVertical = false;
            cliData.variableHeight = variableHeight;
            saveVCell( cliData, borderPriority );
        }

        // Left and right lines need at least two rows.
        if ( !onlyOneRow ) //left oder right
        {
            //left
            if ( borderAdornm.leftLineStyleValue != 0 )
            {
                LineCell cliData = new LineCell( borderAdornm.leftColorVal, borderAdornm.getLeftLineStyleXLS(), cellXLSidx, cellXLSidx,
                    top, bottom );
                cliData.isVertical = true;
                cliData.variableHeight = variableHeight;
                saveVCell( cliData, borderPriority );
            }

            //right
            if ( borderAdornm.rightLineStyleValue != 0 )
            {
                LineCell cliData = new LineCell( borderAdornm.rightColorVal, borderAdornm.getRightLineStyleXLS(), cellXLSidx2, cellXLSidx2,
                    top, bottom );
                cliData.isVertical = true;
                cliData.variableHeight = variableHeight;
                saveVCell( cliData, borderPriority );
            }
        }

        //bottom
        if ( drawBottom && borderAdornm.bottomLineStyleValue != 0 )
        {
            LineCell cliData = new LineCell( borderAdornm.bottomColorVal, borderAdornm.getBottomLineStyleXLS(), cellXLSidx, cellXLSidx2,
                bottom, bottom );
            cliData.isVertical = false;
            cliData.variableHeight = variableHeight;
            saveVCell( cliData, borderPriority );
        }

    }
 // saveBorders()


    /**
     * Implementation of border adornments for several rows.
     * @param cell
     */
    private void saveBorder( ElementCell cell )
    {
        // Uses the cell's own adornment and rows; nothing happens without an adornment.
        BorderAdornment borderAdornm = cell.borderAdornm;
        if ( borderAdornm != null )
        {
            saveBorder( borderAdornm, cell.colind1, cell.colind2, cell.top, cell.bottom, cell.variableHeight );
        }
    }
 // saveBorder()


    /**
     * Get the left line style for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftStyle( int row, int col )
    {
        // Missing grid entries count as no line.
        int lineStyle = 0;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineStyle = layoutGridsLeft[row][col].lineStyle;
        }
        return lineStyle;
    }
 // getLeftStyle()


    /**
     * Get the left line color for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftColor( int row, int col )
    {
        // Missing grid entries count as no color.
        int lineColor = -1;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineColor = layoutGridsLeft[row][col].lineColor;
        }
        return lineColor;
    }
 // getLeftColor()


    /**
     * Get the left line width at this grid position
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getLeftLineWidth( int row, int col )
    {
        int lineWidth = 0;
        if ( layoutGridsLeft[row][col] != null )
        {
            lineWidth = layoutGridsLeft[row][col].lineWidth;
        }
        return lineWidth;
    }
 // getLeftLineWidth()


    /**
     * Get the top line style for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopStyle( int row, int col )
    {
        int lineStyle = 0;
        if ( layoutGridsTop[row][col] != null )
        {
            lineStyle = layoutGridsTop[row][col].lineStyle;
        }
        return lineStyle;
    }
 // getTopStyle()


    /**
     * Get the top line color for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopColor( int row, int col )
    {
        int lineColor = -1;
        if ( layoutGridsTop[row][col] != null )
        {
            lineColor = layoutGridsTop[row][col].lineColor;
        }
        return lineColor;
    }
 // getTopColor()


    /**
     * Get the top line width for this position.
     * @param row
     * @param col
     * @return {@code int}
     */
    private int getTopLineWidth( int row, int col )
    {
        int lineWidth = 0;
        if ( layoutGridsTop[row][col] != null )
        {
            lineWidth = layoutGridsTop[row][col].lineWidth;
        }
        return lineWidth;
    }
 // getTopLineWidth()


    private void setTopLineAlreadyDefined( int row, int col )
    {
        // Marks a top edge as already written.
        if ( layoutGridsTop[row][col] != null )
        {
            layoutGridsTop[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
    }


    private void setLeftLineAlreadyDefined( int row, int col )
    {
        if ( layoutGridsLeft[row][col] != null )
        {
            layoutGridsLeft[row][col].isLineFromLeftOrTopCell_SetAlready = true;
        }
    }


    /**
     * copy text elements to pageRows
     * @param currFontIndex
     * @param notLastLine
     */
    @SuppressWarnings( "resource" )
    private void saveTextCellContent( int currFontIndex, boolean notLastLine )
    {
        // Writes the collected line of the current element as a text cell plus its borders, then
        // advances currY. Unless the line ended with a plain line break, an empty row with only
        // side lines follows.
        int staticStrIdx = 0;
        String sz = null;
        Object richStr = null;

        int currFormat = TEXT_FORMAT_ID;

        // String table texts store only the SST index; inline texts keep the buffered string.
        if ( useStaticString )
        {
            if ( textsList.size() == 0 )
            {
                return;
            }

            //Just saving this one String
            IntList fontList = fontsList.size() == 0 ? null : fontsList;
            staticStrIdx = saveStaticTexts( textsList, fontList, false );
            currFormat = getTextFormat( textsList );
        }
        else
        {
            if ( textsBuffer.length() == 0 )
            {
                return;
            }

            // set output string
            sz = textsBuffer.toString();
        }

        CellAttribute cellAttr = new CellAttribute( paragraphAlignment, TextPropertiesUtils.evalTextRotation( (TextProperties)getCurrentElement() ),
            currFontIndex, currFormat );

        int realRowHeightForCurrLine = currRowHeight;
        int rowHeightOfWholeElem = realRowHeightForCurrLine;
        // In "mergecells" the line heights are summed; over 255 the whole height goes into this
        // row, and several lines switch on wrapping. Example: heights 240 and 240 give 480, so the
        // row is 480 high and wraps.
        if ( "mergecells".equals( textDistribution ) )
        {
            int elemShapeRowHeight = 0;
            if ( elemRowHeights != null )
            {
                for ( int i = 0; i < elemRowHeights.size(); i++ )
                {
                    elemShapeRowHeight += elemRowHeights.get( i );
                }
                if ( elemShapeRowHeight > 255 || internalRowCount > 1 )
                {
                    if ( elemShapeRowHeight > 255 )
                    {
                        realRowHeightForCurrLine = elemShapeRowHeight; //alles in dieser Zeile verbreiten
                        rowHeightOfWholeElem = realRowHeightForCurrLine;
                    }
                    cellAttr.wrap = true; // wrap the last line
                }
            }
        }
        else if ( "linebreak".equals( textDistribution ) )
        {
            cellAttr.wrap = true;
        }
        // When notLastLine is true (the call from writeFieldOrText after layout) the cell reaches
        // down to the element bottom.
        if ( notLastLine )
        {
            int height = elem_y + getCurrentElement().getHeight() - currY;
            if ( height > realRowHeightForCurrLine )
            {
                realRowHeightForCurrLine = height;
            }
        }

        int cellXLSidx2_curr = this.cellXLSidx2;

        ExcelCustomData cliData = (ExcelCustomData)getCurrentElement().customData;

        VCell cell = new VCell( cellAttr, sz, cellType, staticStrIdx, currBackgroundColor, cellXLSidx, cellXLSidx2_curr, currY,
            realRowHeightForCurrLine, GeneralPropertiesUtils.evalHyperlinkURL( getCurrentElement() ), cliData.isHyperlinkAbsolute(), false );

        // In single-cell mode, elements of type 35 and 36 take their bottom row from
        // freeSectionRows.
        if ( writeTextInSingleRow && writeAdornmentInSingleRow )
        {
            // single rows: for these element types the next row becomes the bottom row
            switch ( getCurrentElement().type )
            {
                case 35:
                case 36:
                    cell.setNextRowAsBottomRow( true );
                    break;
            }
        }
        setVCellRowsInSection( cell );
        saveVCell( cell, 2 ); //Rahmen nach Eintragen der Daten
        cell.setFontHeight( this.currRowHeight ); // Fonthoehe speichern
        if ( "mergecells".equals( textDistribution ) && rowHeightOfWholeElem > 255 )
        {
            //store this row height for autofit
            cell.setHeightOfMergedLines( rowHeightOfWholeElem );
        }

        //write border (on top and bottom of the text)
        BorderProperties props = (BorderProperties)getCurrentElement();
        // The top line only on the first cell, the bottom line only when notLastLine is true.
        int topStyle = writeTopLine ? BorderPropertiesUtils.evalBdrStyleTop( props ) : 0;
        int bottomStyle = notLastLine ? BorderPropertiesUtils.evalBdrStyleBottom( props ) : 0;

        currentBorderAdornment.setAttributes( BorderPropertiesUtils.evalBdrStyleLeft( props ),
            topStyle,
            BorderPropertiesUtils.evalBdrStyleRight( props ),
            bottomStyle,
            BorderPropertiesUtils.evalForeColor( props ),
            BorderPropertiesUtils.getLineWidth( props ) );

        saveBorder( currentBorderAdornment, cellXLSidx, this.cellXLSidx2, cell.top, cell.bottom, false );

        //neue Zeile
        if ( "mergecells".equals( textDistribution ) )
        {
            currY += realRowHeightForCurrLine;
            currElemHeight += realRowHeightForCurrLine;
        }
        else
        {
            currY += this.currRowHeight;
            currElemHeight += this.currRowHeight;
        }

        // The extra row keeps the cell's color and side lines but no top or bottom line.
        if ( !isOnlyLineBreak )
        { //normal case: eine Daten und eine Rahmenzeile
            //Rahmenzeile
            VCell cell2 = new VCell( cellAttr, null, 21, 0, currBackgroundColor, cellXLSidx, this.cellXLSidx2,
                currY, this.currRowHeight, GeneralPropertiesUtils.evalHyperlinkURL( getCurrentElement() ), cliData.isHyperlinkAbsolute(), false );
            setVCellRowsInSection( cell2 );
            saveVCell( cell2, 2 );

            //und nur Linke und Rechte Linien:
            currentBorderAdornment.topLineStyleValue = 0;
            currentBorderAdornment.bottomLineStyleValue = 0;
            saveBorder( currentBorderAdornment, cellXLSidx, this.cellXLSidx2, cell2.top, cell2.bottom, false );
            currY += this.currRowHeight; //2. Zeile
            currElemHeight += this.currRowHeight;
        } //Rahmenzeile

        //Register (aufraeumen):
        if ( useStaticString )
        {
            if ( fontsList != null )
            {
                fontsList.clear();
            }
            if ( textsList != null )
            {
                textsList.clear();
            }
        }
        else
        {
            if ( textsBuffer != null )
            {
                textsBuffer.setLength( 0 );
            }
        }
    }

    /**
     * Creates a background cell at y for a component with a visible background or a visible border
     * line, stores it in collection layoutType and returns it; returns null otherwise. The caller
     * sets its bottom row later.
     */
    private BGCell getBGCell(ReportComponent re, int yi, int layoutType) {
        BGCell bgCell = null;
        if (re.customData == null) {
            return null;
        }
        int backColor = 0;
        int rgbBorderColor = -1;
        int dashStyleTop = 0, dashStyleBottom = 0, dashStyleLeft = 0, dashStyleRight = 0;
        int borderWidth = 0;
        if (re instanceof Element) {
            BorderProperties borderProps = (BorderProperties) re;
            backColor = BorderPropertiesUtils.evalBackColor(borderProps);
            rgbBorderColor = BorderPropertiesUtils.evalForeColor(borderProps);
            // A color with alpha 0 counts as no color.
            rgbBorderColor = ColorUtils.getAlpha(rgbBorderColor) == 0 ? -1 : rgbBorderColor & 0xffffff;
            borderWidth = BorderPropertiesUtils.getLineWidth(borderProps);
            dashStyleTop = BorderPropertiesUtils.evalBdrStyleTop(borderProps);
            dashStyleBottom = BorderPropertiesUtils.evalBdrStyleBottom(borderProps);
            dashStyleLeft = BorderPropertiesUtils.evalBdrStyleLeft(borderProps);
            dashStyleRight = BorderPropertiesUtils.evalBdrStyleRight(borderProps);
        } else {
            backColor = re.getBackColor(this); // components that are not elements have no border
        }
        backColor = ColorUtils.getAlpha(backColor) == 0 ? -1 : backColor & 0xffffff;
        if (backColor != -1 || (rgbBorderColor != -1 && (dashStyleTop != 0 || dashStyleBottom != 0 || dashStyleLeft != 0 || dashStyleRight != 0))) {
            bgCell = new BGCell(null, backColor, -1, -1, yi, -1);
            BorderAdornment ba = new BorderAdornment(dashStyleLeft, dashStyleTop, dashStyleRight, dashStyleBottom, rgbBorderColor, borderWidth);
            bgCell.addAdornment(ba);
        }
        if (bgCell != null) {
            indexElementCell(bgCell, re);
            bgCell.top = getSectionRow(yi, ROW_TOP);
            saveVCell(bgCell, layoutType);
        }
        return bgCell;
    }

    /**
     * prepares section elements for layouting
     *
     * @return count of all collected cells; 0 for a sub renderer or if the containers are not empty
     */
    private int prepareSectionElements() {
        // Moves all collected cells into elementCells and imageCells in collection order; returns
        // their count. Sub renderers and leftover containers return 0.
        if (id != 0) {
            return 0;
        }
        if (elementCells.size() != 0) {
            BaseUtils.error("xls export: element container size: " + elementCells.size());
            return 0;
        }
        if (imageCells != null && imageCells.size() != 0) {
            BaseUtils.error("xls export: image container size: " + imageCells.size());
            return 0;
        }
        int all = 0;
        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            all += list != null ? list.size() : 0;
        }

        if (lastSectionRow == null && all > 0) {
            BaseUtils.error("xls export: invalid section state row = null");
        }

        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            int count = list != null ? list.size() : 0;
            if (count == 0) {
                continue;
            }
            if (sectionHasImage && imageCells == null) {
                imageCells = new ArrayList<>();
            }
            for (int e = 0; e < list.size(); e++) {
                ElementCell cell = (ElementCell) list.elementAt(e);
                if (RendererXLS.isImageCell(cell)) {
                    imageCells.add((VCell) cell);
                } else {
                    elementCells.add(cell);
                }
            }
            list.clear();
        }
        return all;
    }

    private int getDataSize() {
        // Number of cells waiting in the three collections.
        int all = 0;
        for (int i = 0; i < elementsCellsArr.length; i++) {
            ObjectList list = elementsCellsArr[i];
            all += list != null ? list.size() : 0;
        }
        return all;
    }

    /**
     * Lays out and writes all cells of the current section: merges free rows, expands rows for
     * merged texts and images, indexes rows, builds the grid, merges regions, turns it into page
     * rows and writes them.
     */
    private void writeSectionElements(boolean checkIsSingularState) {
        // A section of a single row is held back so following sections join it.
        if (checkIsSingularState && isSingularSection()) {
            lastSectionNotWrittenYet = true;
            return;
        }

        int allSubElsCount = prepareSectionElements();
        // this rendererXLS object is subrenderer, so
        // all sections and corresponding rows belongs to the upper rendererXLS object
        if (id != 0) {
            return;
        }
        if (allSubElsCount == 0) { // nothing to do
            return;
        }
        if (yposs == null) {
            yposs = new IntList();
        } else {
            yposs.clear();
        }

        yposs2sectionRow.clear();

        if (writeTextInSingleRow && writeAdornmentInSingleRow && freeSectionRows.size() != 0) {

            // A free bottom row merges into the next row when that row lies within 80 or is itself
            // a free row; otherwise it is inserted after its top row.
            for (int i = 0; i < freeSectionRows.size(); i++) {
                SectionRow row = (SectionRow) freeSectionRows.elementAt(i);
                SectionRow topRow = row.getTopRow();
                int ri = sectionRows.indexOf(topRow);
                if (ri < sectionRows.size() - 1) {
                    SectionRow nextTopRow = (SectionRow) sectionRows.elementAt(ri + 1);
                    if (nextTopRow.y <= row.y + 80 || nextTopRow.topRow != null) {
                        // merge row with the proximate row
                        row.addReplacingRow(nextTopRow);
                    } else {
                        // insert row
                        sectionRows.insertElementAt(row, ri + 1);
                    }
                } else {
                    sectionRows.addElement(row);
                }
            }
        }
        // Extra rows must be inserted before rows are indexed.
        if ("mergecells".equals(textDistribution)) {
            expandTextsWithExtraRows();
        }
        if (sectionHasImage) {
            expendImageWithExtraRows();
        }
        {
            indexSectionElementsOnY();
            refreshLayout();
            allocateElementsInLayoutCells();
            adjustElementsRegions();
        }

        setLayoutCellsInPageRows();

        writeRows(pageRows.size(), true);

        // All section state is reset for the next section.
        elementCells.clear();
        if (imageCells != null) {
            imageCells.clear();
        }
        if (sectionRows != null) {
            sectionRows.clear();
        }
        lastSectionRow = null;
        sectionHasImage = false;


        if (writeTextInSingleRow && writeAdornmentInSingleRow) {
            freeSectionRows.clear();
        }
    }

    @Override
    protected void resetSectionImpl(SectionState state, boolean reset) throws ReportException {
        // Cells written since the section started are dropped, together with the section
        // background.
        if (lastSectionRow != null) {
            resetElementCells(sectionElementCellsCountSavedArr);
        }

        if (sectionBGCell != null) {
            removeCellElement(sectionBGCell, 0);
        }
    }

    /**
     * Logs in debug mode when the cell is not found.
     */
    private void removeCellElement(ElementCell cell, int layoutType) {
        if (elementsCellsArr[layoutType] == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("empty cell container");
            }
            return;
        }
        int ind = elementsCellsArr[layoutType].indexOf(cell);
        if (ind == -1) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("element cell not found");
            }
            return;
        }
        elementsCellsArr[layoutType].removeElementAt(ind);
    }

    private void indexElementCell(ElementCell cell, ReportComponent re) {

        // Columns come from the multi-column tables when present, otherwise from ExcelCustomData.
        MPositions m = getMPositions(re, true);
        if (m != null) {
            int xi = m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
            cell.colind1 = xi;
            MPositions m2 = getMPositions(re, false);
            xi = m2 == null ? xi : m2.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
            cell.colind2 = xi;
        } else {
            cell.colind1 = ((ExcelCustomData) re.customData).getExcelColNr();
            cell.colind2 = ((ExcelCustomData) re.customData).getExcelColNr2();
        }
    }

    private int[] getElementCellsCountArr() {
        int[] ia = new int[3];
        for (int k = 0; k < elementsCellsArr.length; k++) {
            ia[k] = elementsCellsArr[k] == null ? 0 : elementsCellsArr[k].size();
        }
        return ia;
    }

    /**
     * Cuts each collection back to the given size.
     */
    private void resetElementCells(int[] iarr) {
        for (int k = 0; k < iarr.length; k++) {
            if (elementsCellsArr[k] == null) {
                continue;
            }
            if (elementsCellsArr[k].size() < iarr[k]) {
                BaseUtils.error("xls export: reset element cells failed");
            }
            elementsCellsArr[k].setSize(iarr[k]); // removerange
        }
    }

    @Override
    protected void breakSubreport(RendererBase subRenderer, Subreport subreport) {
        // A subreport broken off is finished like a complete one.
        finishSubreport((RendererXLS) subRenderer, subreport);
    }

    private int getLayoutColumnIndex(int tmpXindex) {
        // Sub renderers use the parent's first column, since the grid belongs to the parent.
        if (id != 0) {
            xiMinInSection = ((RendererXLS) getParent()).xiMinInSection;
        }
        return tmpXindex - xiMinInSection;
    }

    /**
     * @return the initialPageHeight
     */
    int getInitialPageHeight() {
        return initialPageHeight;
    }

    /**
     * @return the initialPageWidth
     */
    int getInitialPageWidth() {
        return initialPageWidth;
    }

    /**
     * @param pageWidth the initialPageWidth to set
     */
    void setInitialPageWidth(int pageWidth) {
        this.initialPageWidth = pageWidth;
    }

    /**
     * @param fontName the font name to map
     * @return the mapped font name, or the given one if it is no logical font
     */
    private static String mapXlsFonts(String fontName) {
        // Logical font names are matched in upper case; position i maps to logicalFontMapping[i].
        String upperName = fontName.toUpperCase();
        for (int i = 0; i < CCConstants.LOGICAL_FONT_NAMES.length; i++) {
            if (CCConstants.LOGICAL_FONT_NAMES[i].equals(upperName)) {
                fontName = logicalFontMapping[i];
                break;
            }
        }
        return fontName;
    }

    private int getGroupLevel() {
        // Sub renderers report the root's outline level.
        if (id != 0) {
            return ((RendererXLS) getParent()).getGroupLevel();
        }
        return outlineLevel;
    }

    int getExcelLevelsCount() {
        // Outline levels plus the base level.
        return groupCountToShowInOutlines + 1;
    }

    /**
     * Loads the default of the cell truncate option from the configuration
     */
    private static final void loadDefaultTruncateTextProperty() {
        // Anything but "false" turns truncation on.
        defaultValueOfTruncateTextProperty = !"false".equals(Utils.PROPERTIES.get(ConfigKey.XLS_CELLTRUNCATE.getKey(), ConfigKey.XLS_CELLTRUNCATE.getDefault()));
    }

    /**
     * Only "true" or "false" change the default; other values keep it.
     */
    private void readTruncateTextProperty() {
        truncateText = defaultValueOfTruncateTextProperty;
        try {
            Properties exportProperties = getEngine().getUserProperties();
            if (exportProperties == null) {
                return;
            }
            String v = exportProperties.getProperty("celltruncate");
            if (v == null) {
                return;
            }
            if ("true".equals(v)) {
                truncateText = true;
            } else if ("false".equals(v)) {
                truncateText = false;
            }
        } catch (Throwable thr) {
            BaseUtils.error("xls export : can't read user properties " + thr.getMessage());
        }
    }


    /**
     * Draws the chart into an image of its size divided by 15; errors are reported and give null.
     */
    Image getChartImage(Element chart2) {
        try {
            Image image = ImageUtils.newBufferedImage(chart2.getWidth() / 15, chart2.
                getHeight() / 15);
            Graphics graphics = image.getGraphics();
            ((Chart2) chart2).draw((Graphics2D) graphics);
            return image;
        } catch (Throwable error) {
            getEngine().setErrorMsg(error.getMessage());
            BaseUtils.printStackTrace(error);
            return null;
        }
    }

    private int writeImage(Image image, int left, int pos, int width, int height, Element element, String hyperlink, boolean relativePosition, boolean ignoreShadow) {
        // Stores an image in the drawing of the current sheet and saves an image cell for it;
        // returns height.
        if (image == null || height == 0) {
            BaseUtils.info("Excel export error: image null");
            return height;
        }

        XLSImageStorage is = getImageStorage(true);

        // Getting the sheet consumes a pending new-sheet request.
        XLSSheet sheet = getBiff().getCurrentSheet(createNewSheet, newSheetName);
        createNewSheet = false;

        XLSSheetDrawing sheetDrawing;

        sheetDrawing = sheet.getSheetDrawing();
        if (sheetDrawing == null) {
            sheetDrawing = is.getNewDrawing();
            sheet.setSheetDrawing(sheetDrawing);
        }
        ArrayList properties = null;
        int foreColor = getRgb(BorderPropertiesUtils.evalForeColor((BorderProperties) element));
        int backColor = getRgb(BorderPropertiesUtils.evalBackColor((BorderProperties) element));
        int borderStyle = BorderPropertiesUtils.evalBdrStyleLeft((BorderProperties) element);
        boolean needBorder = foreColor != -1 && borderStyle != 0;
        boolean hasShadow = !ignoreShadow && BorderPropertiesUtils.evalDropShadow((BorderProperties) element) && foreColor != -1;
        // Border, background and shadow of the element become drawing properties.
        if (needBorder || backColor != -1 || hasShadow) {
            properties = XLSDrawingProperty.getBorderProperties(needBorder, foreColor, borderStyle,
                    BorderPropertiesUtils.getLineWidth((BorderProperties) element), backColor, hasShadow);
        }
        int imageId = is.getObjectId(image, XLSImageStorage.ImageType.PNG, sheetDrawing, properties);
        MPositions m = getMPositions(element, true);
        int xStartColumn;
        if (m != null) {
            xStartColumn = m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
        } else {
            xStartColumn = ((ExcelCustomData) element.customData).getExcelColNr();
        }

        int xEndColumn;
        if (m != null) {
            m = getMLElementsPossSecond().get(element);
            xEndColumn = m == null ? 0 : m.getCurrentXIndex(currentReportIndex, currentSectionIndex, currentTotalMLevel);
        } else {
            xEndColumn = ((ExcelCustomData) element.customData).getExcelColNr2();
        }

        int left2PixelImages = 0;
        int[] xy = null;

        // Relative placement computes start and end column from the x positions, with the offset
        // inside the first column.
        if (relativePosition) {
            // calculate the block for the image
            xy = new int[2];
            setImagePosition(left, xy);
            xStartColumn = xy[0];
            left2PixelImages = xy[1];
        }

        if (relativePosition) {
            int right2PixelImages = getColumnXPosition(xStartColumn) + left2PixelImages + width;
            if (xy == null) {
                xy = new int[2];
            }
            setImagePosition(right2PixelImages, xy);
            xEndColumn = xy[0];
        }

        int backColor2 = BorderPropertiesUtils.evalBackColor((BorderProperties) element);

        ExcelCustomData custData = (ExcelCustomData) element.customData;

        VCell cell = new VCell(imageId, backColor2, xStartColumn, left2PixelImages, xEndColumn, elem_y, height, GeneralPropertiesUtils.evalHyperlinkURL(element),
                               custData.isHyperlinkAbsolute());
        // Width not covered by the columns, kept for exact sizing.
        cell.widthDiff = width - (getColumnXPosition(xEndColumn) - getColumnXPosition(xStartColumn) - left2PixelImages);
        setVCellRowsInSection(cell);
        saveVCell(cell, 2);

        // The flag lives in the root renderer, which writes the section.
        if (id != 0) {
            ((RendererXLS) getParent()).sectionHasImage = true;
        } else {
            sectionHasImage = true;
        }

        return height;
    }

    /**
     * Returns the sheetname
     *
     * @return the sheetname
     */
    String getSheetName() {
        return sheetName;
    }

    /**
     * returns the image storage
     *
     * @param create specifies whether the image storage must be created if it dont exists yet
     * @return the image storage
     */
    XLSImageStorage getImageStorage(boolean create) {
        // Sub renderers share the root's storage; it is created on first use with column widths
        // from xposs. Example: positions 0, 800, 2000 give widths 800 and 1200.
        if (id != 0) {
            return ((RendererXLS) getParent()).getImageStorage(create);
        }
        if (imageStorage == null && create) {
            int colWidth[] = null;
            int size = getXposs().size();
            if (size > 0) {
                int prew = getXposs().elementAt(0);
                colWidth = new int[size - 1];
                for (int i = 1; i < size; i++) {
                    int next = getXposs().elementAt(i);
                    colWidth[i - 1] = next - prew;
                    prew = next;
                }
            }
            imageStorage = new XLSImageStorage(colWidth);
        }
        return imageStorage;
    }

    /**
     * A vertical range covered by images or merged texts, with the places where rows may be
     * inserted.
     */
    private static class ExpendingZone {
        private SectionRow row1;
        private SectionRow row2;
        /**
         * Rows in the zone before expansion.
         */
        private int rowCount;
        private Vector<Segment> segments; // gap segments between elments
        /**
         * Height reserved for tall fonts inside the zone.
         */
        private int extraHeight;
        private Vector<VCell> elementsToCheckHeight; // cells with a higher font height

        ExpendingZone(SectionRow row1, SectionRow row2) {
            this.row1 = row1;
            this.row2 = row2;
            this.segments = new Vector<>();
        }
    }

    /**
     * A gap between two rows of a zone into which new rows may be inserted.
     */
    private static class Segment {
        private int indexOfInsertAreaStartRow = -1;
        private int insertAreaStartPos;
        private int insertAreaEndPos;

        private int countToInsert;

        Segment(int indexInInsertArea, int startPos) {
            this.indexOfInsertAreaStartRow = indexInInsertArea;
            this.insertAreaStartPos = startPos;
        }
    }

    /**
     * Adds rows inside image ranges so their row count matches their height at the image row
     * height. Example: a 2000-high zone gives 7 rows plus one for the remainder of 215, so 8; with
     * 3 existing rows, 5 are inserted.
     */
    private void expendImageWithExtraRows() {
        indexSectionRows(false);
        // Zones must be computed before setRowWeight, which overwrites the row counters they use.
        Vector<ExpendingZone> zones = getImageZones();
        setRowWeight();
        setSegments(zones);
        for (ExpendingZone zone : zones) {
            for (int e = 0; e < elementCells.size(); e++) {
                ElementCell element = elementCells.get(e);
                if (element.layoutType != ElementCell.VCELL) {
                    continue;
                }
                // Cells at least two rows high that a cell one row lower overlaps are allowed
                // extra height too.
                if (element.top.y >= zone.row1.y && element.top.y < zone.row2.y && element.bottom.yId - element.top.yId >= 2) {
                    for (int e2 = e + 1; e2 < elementCells.size(); e2++) {
                        ElementCell other = elementCells.get(e2);
                        if (other.colind1 < element.colind2 && other.colind2 > element.colind1 && other.top.yId == element.top.yId + 1) {
                            // element is intersected
                            ((VCell) element).canBeIntersectedToSpan1 = true;
                            break;
                        }
                    }
                }
            }
        }
        for (int e = 0; e < elementCells.size(); e++) {
            ElementCell element = elementCells.get(e);
            if (element.layoutType != ElementCell.VCELL) {
                continue;
            }
            addElementWithExtraHeight((VCell) element, zones);
        }
        for (int k = 0; k < zones.size(); k++) {
            ExpendingZone zone = zones.elementAt(k);
            Vector<VCell> vector = zone.elementsToCheckHeight;
            if (vector == null) {
                continue;
            }
            for (int l = 0; l < vector.size(); l++) {
                // Each tall cell reserves its font height above the image row height.
                zone.extraHeight += vector.elementAt(l).fontHeight - XLSROW_HEIGHT_FOR_IMAGE;
            }
        }

        for (int zoneIndex = zones.size() - 1; zoneIndex >= 0; zoneIndex--) {
            ExpendingZone zone = zones.elementAt(zoneIndex);
            int sumHeight = zone.row2.y - zone.row1.y - zone.extraHeight;
            // minimal count of Rows:
            int minCount = (sumHeight + XLSROW_HEIGHT_FOR_IMAGE / 2) / XLSROW_HEIGHT_FOR_IMAGE;
            // maximal count of Rows:
            int maxCount = sumHeight / XLSROW_HEIGHT_FOR_IMAGE;
            if (sumHeight % XLSROW_HEIGHT_FOR_IMAGE > ACCURACY_FOR_IMAGE_BOTTOM_ROW) {
                maxCount++;
            }

            int count = maxCount - zone.rowCount;

            // New rows are spread over the segments by their length, and the remainder goes to the
            // first segments.
            if (count > 0) { // need to add rows
                // sum of all horizontal extra space:
                int sum = 0;
                int size = zone.segments.size();
                for (int k = 0; k < size; k++) {
                    Segment segment = zone.segments.elementAt(k);
                    sum += segment.insertAreaEndPos - segment.insertAreaStartPos;
                }
                int averageStep = sum / count; // average horizontal step between two neigbor rows
                int totalCount = 0;
                for (int k = 0; k < size && totalCount < count; k++) {
                    Segment segment = zone.segments.elementAt(k);
                    segment.countToInsert = Math.min((segment.insertAreaEndPos - segment.insertAreaStartPos + averageStep / 2) / averageStep, count - totalCount);
                    totalCount += segment.countToInsert;
                }

                // distribute the remaining rows over the first segments
                int rest = count - totalCount;
                for (int k = 0; k < size && rest > 0; k++, rest--) {
                    Segment segment = zone.segments.elementAt(k);
                    segment.countToInsert++;
                }

                // insert new rows
                for (int k = size - 1; k >= 0; k--) {
                    Segment segment = zone.segments.elementAt(k);
                    if (segment.countToInsert <= 0) {
                        continue;
                    }
                    // Rows are inserted at even steps inside each segment, from the last segment
                    // backwards so earlier insert indexes stay valid.
                    int posStep = (segment.insertAreaEndPos - segment.insertAreaStartPos) / (segment.countToInsert + 1);
                    for (int l = 1; l <= segment.countToInsert; l++) {
                        int posY = segment.insertAreaStartPos + posStep * l;
                        SectionRow row = new SectionRow(posY);
                        sectionRows.insertElementAt(row, segment.indexOfInsertAreaStartRow + l);
                    }
                }
                zone.rowCount += count;
            }
        }

        // remove extraheight
        for (int r = 0; r < imageCells.size(); r++) {
            VCell imageCell = imageCells.get(r);
            int height = 0;
            for (int k = 0; k < zones.size(); k++) {
                ExpendingZone zone = zones.elementAt(k);
                if (imageCell.bottom.y < zone.row2.y) {
                    break;
                }
                if (imageCell.top.y > zone.row1.y) {
                    continue;
                }
                height += zone.extraHeight + zone.rowCount * XLSROW_HEIGHT_FOR_IMAGE;
            }
            if (imageCell.bottom != imageCell.top) {
                imageCell.heightDiff = (imageCell.bottom.y - imageCell.top.y) - height;
            } else {
                imageCell.heightDiff = imageCell.height;
            }
        }
    }

    private static boolean isImageCell(ElementCell cell) {
        if (cell == null) {
            return false;
        }

        // layout type 1 is a vertical element cell, value type -1731 marks an image
        return cell.layoutType == ElementCell.VCELL && ((VCell)cell).valueType == PNG_IMAGE;
    }

    /**
     * Within each zone, every row with the fewest spanning cells starts a segment ending at the
     * next row, so rows are inserted where the fewest cells are cut.
     */
    private void setSegments(Vector<ExpendingZone> zones) {

        if (zones.size() == 0) {
            return;
        }

        int nzone = 0;
        ExpendingZone zone = zones.elementAt(nzone); // first zone
        boolean on = false;
        int minWeight = elementCells.size();
        Segment newSegment = null;
        int rowCount = 0;

        for (int nrow = 0; nrow < sectionRows.size(); nrow++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(nrow);

            if (on) {
                if (newSegment != null) {
                    if (nrow == newSegment.indexOfInsertAreaStartRow + 1) {
                        newSegment.insertAreaEndPos = row.y;

                        newSegment = null;
                    }
                }

                if (row == zone.row2) { // end of zone

                    zone.rowCount = rowCount;

                    rowCount = 0;
                    on = false;

                    nzone++;

                    if (nzone < zones.size()) {
                        zone = zones.elementAt(nzone);
                        minWeight = elementCells.size();
                    }
                }

            }

            if (row == zone.row1) { // start of zone
                on = true;
                minWeight = elementCells.size();

                newSegment = new Segment(nrow, row.y);

                zone.segments.add(newSegment);
            }

            if (on) {
                rowCount++;

                if (minWeight > row.weight) { // lower weight found - clearing the segments
                    minWeight = row.weight;
                    zone.segments.clear();
                }

                if (row.weight == minWeight) {
                    // check if segment row1 was already added

                    boolean already = false;

                    for (int i = 0; i < zone.segments.size(); i++) {
                        Segment insert = zone.segments.elementAt(i);

                        if (insert.indexOfInsertAreaStartRow == nrow && insert.insertAreaStartPos == row.y) {
                            already = true;
                            break;
                        }
                    }

                    if (!already) {
                        newSegment = new Segment(nrow, row.y);

                        zone.segments.add(newSegment);
                    }
                }
            }
        }
    }

    /**
     * Each cell adds 1 at its top row and subtracts 1 at its bottom row; the running sum gives
     * each row's weight. Example: a cell over rows 0 to 2 and one over rows 1 to 3 give weights 1,
     * 2, 1, 0.
     */
    private void setRowWeight() {
        for (int i = 0; i < sectionRows.size(); i++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(i);

            row.bottomCount = 0;
        }

        for (int i = 0; i < elementCells.size(); i++) {
            ElementCell cell = elementCells.get(i);

            if (cell.layoutType == ElementCell.VCELL) {

                cell.top.bottomCount++;
                cell.bottom.bottomCount--;
            }
        }

        int weight = 0;

        for (int i = 0; i < sectionRows.size(); i++) {
            SectionRow row = (SectionRow)sectionRows.elementAt(i);

            weight = weight + row.bottomCount;

            row.weight = weight;
        }
    }

    /**
     * Collects the image rows in y order and makes a zone between each pair while at least one
     * image is open. Example: images over rows 0 to 3 and 2 to 5 give zones 0 to 2, 2 to 3 and 3
     * to 5.
     */
    private Vector<ExpendingZone> getImageZones() {

        Vector<ExpendingZone> zones = new Vector<ExpendingZone>();
        Vector<SectionRow> insertRows = new Vector<SectionRow>();

        for (int ncell = 0; ncell < imageCells.size(); ncell++) {
            VCell cell = imageCells.get(ncell);
            insertRow(cell.top, insertRows, true);
            insertRow(cell.bottom, insertRows, false);
        }

        SectionRow row1 = null;
        int count = 0;

        for (int nrow = 0; nrow < insertRows.size(); nrow++) {
            SectionRow row2 = insertRows.elementAt(nrow);

            if (row1 == null) {
                if (count != 0) {
                    throw new RuntimeException("xls: invalid row count: " + count);
                }

                count = count + row2.bottomCount;

                row1 = row2;

                continue;
            }

            zones.add(new ExpendingZone(row1, row2));

            count = count + row2.bottomCount;

            if (count < 0) {
                throw new RuntimeException("invalid count " + count);
            } else if (count == 0) {
                row1 = null;
            } else {
                row1 = row2;
            }
        }

        return zones;
    }

    /**
     * Adjusts the row's counter and inserts it in y order unless a row with the same y is already
     * present.
     */
    private void insertRow(SectionRow row, Vector<SectionRow> insertRows, boolean top) {
        if (top) {
            row.bottomCount++;
        } else {
            row.bottomCount--;
        }

        int nrow = 0;

        for (nrow = 0; nrow < insertRows.size(); nrow++) {
            SectionRow row2 = insertRows.elementAt(nrow);

            if (row.y == row2.y) { // already inserted
                return;
            }

            if (row.y < row2.y) {
                break;
            }
        }

        if (nrow < insertRows.size()) {
            insertRows.insertElementAt(row, nrow);
        } else {
            insertRows.add(row);
        }

    }

    /**
     * First zone whose range contains the row, or null.
     */
    private ExpendingZone getZone(SectionRow checkedRow, Vector<ExpendingZone> extraZones) {
        ExpendingZone foundZone = null;

        for (int nzone = 0; nzone < extraZones.size(); nzone++) {
            ExpendingZone zone = extraZones.elementAt(nzone);

            if (checkedRow.y >= zone.row2.y) {
                continue;
            }

            if (checkedRow.y >= zone.row1.y) {
                foundZone = zone;
                break;
            } else { /* row lies before this zone */
                break;
            }

        }

        return foundZone;
    }

    /**
     * Records tall single-row cells inside a zone with no segment among their rows; per top y the
     * tallest cell is kept, sorted by y.
     */
    private void addElementWithExtraHeight(VCell vCell, Vector<ExpendingZone> zones) {

        // check if the cell is too large
        if (((vCell.bottom.yId - vCell.top.yId) != 1) && !vCell.canBeIntersectedToSpan1) {
            return;
        }

        if ((vCell.fontHeight < 255)) {
            return;
        }

        ExpendingZone zone = getZone(vCell.top, zones);

        if (zone == null) {
            return; // does not belong to a zone
        }

        // check if a segment intersects the rows of the cell
        boolean already = false;

        for (int nsegment = 0; nsegment < zone.segments.size(); nsegment++) {
            Segment segment = zone.segments.elementAt(nsegment);

            if (segment.indexOfInsertAreaStartRow >= vCell.bottom.yId) {
                break; // don't look any further - out of range
            }

            if (segment.indexOfInsertAreaStartRow >= vCell.top.yId) {
                already = true;
                break;
            }

        }

        if (already) {
            return;
        }

        // the cell needs extra height; keep the list sorted by top position

        Vector<VCell> extraHeights = zone.elementsToCheckHeight;

        if (extraHeights == null) {
            extraHeights = zone.elementsToCheckHeight = new Vector<VCell>();
        }

        boolean found = false;

        for (int i = 0; i < extraHeights.size(); i++) {
            if (vCell.top.y == extraHeights.elementAt(i).top.y) {
                if (vCell.fontHeight <= extraHeights.elementAt(i).fontHeight) {
                    return; // existing cell is at least as high
                }

                extraHeights.insertElementAt(vCell, i);
                extraHeights.remove(i + 1);
                found = true;

                break;
            } else if (vCell.top.y < extraHeights.elementAt(i).top.y) {
                extraHeights.insertElementAt(vCell, i);
                found = true;
                break;
            }

        }

        if (!found) {
            extraHeights.add(vCell);
        }

    }
//ML to ML pair with Position in table

    XLSBiffDoc getBiff() {
        if (id != 0) {
            return ((RendererXLS)getParent()).getBiff();
        } else {
            return biff;
        }

    }

    @Override
    protected void handleSuppressSection(SectionState section) throws ReportException {
        Section sec = section.getModel();

        sec.x = getXOffset();
        sec.y = getYOffset();

        Element[] els = sec.getElements();

        for (int i = 0; i < els.length; i++) {
            Element el = els[i];

            switch (el.type) {
                case 36:

                    // required for the total page count, which is resolved at the end
                    if (el.getField().type == 13) {
                        try {
                            getDataProvider().getFieldValueByField(false, el.getField());
                        } catch (TotalPageException e) {
                            getTotalPageElements().removeElement(e);
                        }
                    }

                    break;
                case 37:
                case 38:

                    if (GeneralPropertiesUtils.evalSuppress(el)) {
                        break;
                    }

                    if (el.x >= (getXOffset() + sec.width)) { // don't paint hidden line
                        break;
                    }

                    AbstractLineElement line = (AbstractLineElement)el;

                    if (sec == line.getEndSection() || (line.getEndSection() == null)) {
                        break;
                    }

                    // A line or box starting here and ending in another section is kept for later.
                    getPaintLater().add(line);

                    int type = line.getEndSection().type;
                    break;
                default:
                    break;
            }

        }

        // collect paintLater
        // need to change bottom border of section if element want is into it
        Iterator iterator = getPaintLater().getIterator(sec);

        int numberOfSuppressedElements = 0;

        while (iterator.hasNext()) {
            PaintLaterState paintLater = (PaintLaterState)iterator.next();
            AbstractLineElement element = paintLater.getElement();
            boolean drawToBottomOfThisPageSection = false;

            // Elements ending here whose top was already drawn get their bottom line now.
            if (sec == element.getEndSection()) {
                if (!element.isTopBorderAlreadyDrawn()) {
                    paintLater.setFromHighLevelToLow(false);
                    paintLater.setToPageFooter(false);
                    element.setExtendToBottomOfSectionWhenPrinting(false);
                } else {
                    drawToBottomOfThisPageSection = paintLater.fromHighLevelToLow() && !isLastRow()
                            ? false
                            : true;
                }
            }

            if (drawToBottomOfThisPageSection) {
                drawBottomToBox(sec, element);

                numberOfSuppressedElements++;
                paintLater.setFromHighLevelToLow(false);
                paintLater.setToPageFooter(false);
                element.setExtendToBottomOfSectionWhenPrinting(false);
            }
        }

        // The root writes the bottom lines of the hidden section.
        if (id == 0 && numberOfSuppressedElements > 0) { // root
            // need to paint bottom of hidden section
            writeSectionData(section);
        }

        // delete all paintLater bound to this section
        getPaintLater().clear(section);

    }

    /**
     * Draws the bottom of a type 38 element as a horizontal line at the section top with the
     * element's style, color and columns.
     */
    private void drawBottomToBox(Section sec, AbstractLineElement elem) {

        switch (elem.type) {
            case 38:
                Line line = new Line(this, sec);

                line.x = elem.x;
                line.setX2(elem.getX2());
                line.setY(0);
                line.setY2(0);
                line.customData = new ExcelCustomData();
                line.lineWidth = elem.getLineWidth();
                line.setLineStyle(elem.getLineStyle());
                line.foreColor = BorderPropertiesUtils.evalForeColor(elem);
                ((ExcelCustomData)line.customData).copyData((ExcelCustomData)elem.customData);

                writeLine(line.x, line.y+ getYOffset(), line.getX2(), line.getY2()+ getYOffset(), line, true);

                break;
            default:
                break;
        }

    }

    @Override
    protected void handlePaintLaiter(SectionState section1, int sectionHeight, boolean isBottomOfPage) {
        // handlePaintLaterInXLS is called instead
    }

    /**
     * In XLS: draws the line and box elements that are still to be painted for this section.
     *
     * @param section1 - SectionState
     * @param sectionHeight int
     */
    void handlePaintLaterInXLS(SectionState section1, int sectionHeight) {
        // Writes lines and boxes that pass through this section from their top (or section top) to
        // their bottom (or section bottom).
        Section section = section1.getModel();

        PaintLater paintLater = getPaintLater();

        if (paintLater.size() == 0) {
            return;
        }

        int yOffset = currSectionYPos - rep_posY;
        int yPos = currSectionYPos + sectionHeight - rep_posY;

        for (int ind = 0; ind < paintLater.size(); ind++) {
            if (lastSectionRow != null) {
                int aboveSectionRowPosition = getSectionBottomPosition(sectionHeight);

                setLastSectionRowPosition(aboveSectionRowPosition);
            }
        }

        Iterator iterator = paintLater.getIterator();

        while (iterator.hasNext()) {
            PaintLaterState paintLaterState = (PaintLaterState)iterator.next();

            if (finishedMsoElements != null && finishedMsoElements.indexOf(paintLaterState) != -1) {
                continue;
            }

            AbstractLineElement element = paintLaterState.getElement();
            int yPos1;
            int yPos2;
            boolean extendMSOToBottom = false, extendMSOToTop = false;

            // A zero-height element ending in its own section is drawn at the section bottom.
            if (element.y == element.getY2() && element.getEndSection() == element.parentSection) {
                // zero height element that ends in its own section
                extendMSOToTop = true;
            }

            if (extendMSOToTop && element.isExtendToBottomOfSectionWhenPrinting()) {
                yPos2 = yPos;
                yPos1 = yPos;
            } else {
                if (section != element.getEndSection()) {
                    if (isLastRow()) {
                    }
                } else {
                    // In the end section, types 25, 26, 28 and 29 always extend; others only at
                    // the last data row.
                    switch (section.type) {
                        default:
                            extendMSOToBottom = isLastRow();
                            break;

                        case 25:
                        case 26:
                        case 28:
                        case 29:
                            extendMSOToBottom = true;
                            break;
                    }
                }

                if (extendMSOToBottom && !element.isExtendToBottomOfSectionWhenPrinting()) {
                    yPos2 = yOffset + element.getY2();
                } else {
                    yPos2 = yPos;
                }

                if (element.isTopBorderAlreadyDrawn() || (element.parentSection != section)) {
                    yPos1 = yOffset;
                } else {
                    yPos1 = yOffset + element.y;
                }
            }

            if (element.type == 37) {
                writeLine(element.x, yPos1, element.getX2(), yPos2, (Line)element, false);
            } else {
                writeBox(element.x, yPos1, element.getX2(), yPos2, element, !element.isTopBorderAlreadyDrawn(),
                        extendMSOToBottom, true);
            }

            // Extended elements are recorded so they are not drawn again.
            if (extendMSOToBottom) {
                element.setExtendToBottomOfSectionWhenPrinting(false);
                if (finishedMsoElements == null) {
                    finishedMsoElements = new ArrayList<PaintLaterState>();
                }

                finishedMsoElements.add(paintLaterState);
            }

            element.setTopBorderAlreadyDrawn(true);
        }
    }

    /**
     * Check if it is last row of file (last detail data row)
     * @return true, if last <code>false</code> otherwise
     */
    private boolean isLastRow() {
        // True without a row source, for an empty source or at its last row.
        ReportDataHandler ds = getDataProvider();

        return (ds.getRowSource() == null) || (ds.getRowSource().getRowCount() == 0) || ds.getRowSource().isLast();
    }

    private ObjectList getXFs() {
        return getBiff().getXFs();
    }

    /**
     * Number of rows in MultiLine elements
     * @return int
     */
    int getNumberOfML_horizontal() {
        return numberOfML_horizontal;
    }

    /**
     * Set number of rows in MultiLine elements
     * @param numberOfML_horizontal int
     */
    void setNumberOfML_horizontal(int numberOfML_horizontal) {
        this.numberOfML_horizontal = numberOfML_horizontal;
    }

    /**
     * Set width to all multiline elements on report
     * @param fullWidth int
     */
    void setMLFullWidth(int fullWidth) {
        this.mlFullWidth = fullWidth;
    }

    int getMLFullWidth() {
        return mlFullWidth;
    }

    /**
     * Sets the table of ML elements with their positions in the table
     * @param mlElementsPTab Hashtable
     */
    void setMLElementsPossFirst(Hashtable<ReportComponent, MPositions> mlElementsPTab) {
        this.mlElementsPossFirst = mlElementsPTab;
    }

    Hashtable<ReportComponent, MPositions> getMLElementsPossFirst() {
        return mlElementsPossFirst;
    }

    /**
     * Sets the table of ML elements with their positions in the table
     * @param mlElementsPTab Hashtable
     */
    void setMLElementsPossSecond(Hashtable<ReportComponent, MPositions> mlElementsPTab) {
        this.mlElementsPossSecond = mlElementsPTab;
    }

    Hashtable<ReportComponent, MPositions> getMLElementsPossSecond() {
        return mlElementsPossSecond;
    }

    void setReportHasImage(boolean flag) {
        this.reportHasImage = flag;
    }

    /**
     * true, if the report has an image
     */
    private boolean isReportHasImage() {
        return reportHasImage;
    }

    /**
     * fill widths and column in cross tab size and position array
     * @see #getColumnWidth()
     */
    void setParams(int[] cols_widht, IntArrayList CTxidMappings, int crossTabCellWidth, int minFreeColumnID) {
        cols_width = cols_widht;
        this.CTxidMappings = CTxidMappings;
        this.crossTabCellWidth = crossTabCellWidth;
        this.minFreeColumnID = minFreeColumnID;
    }

    void setXposs(SortArray xposs) {
        this.xposs = xposs;
    }

    SortArray getXposs() {
        return xposs;
    }

    /**
     * set Cross Tabs array of the report
     */
    void setCTs(ObjectList CT) {
        this.crossTabList = CT;
    }

    /**
     * Width of cross tab cell converted to xls column size
     * @return int
     * @see #setParams(int[], IntArrayList, int, int)
     */
    int getCrossTabCellWidth() {
        return crossTabCellWidth;
    }

    /**
     * Table of the default LANGIDs
     */
    void setDefaultLANGid(int[] defaultLANGid) {
        this.defaultLANGid = defaultLANGid;
    }

    int[] getDefaultLANGid() {
        return defaultLANGid;
    }

    /**
     * Table all columns width of XLS report
     * @return int[]
     * @see #setParams(int[], IntArrayList, int, int)
     */
    int[] getColumnWidth() {
        return cols_width;
    }

    ObjectList getPageRows() {
        return pageRows;
    }
 // default LANGs

    @Override
    protected void writeJavaBeanImpl(JavaBean bean) {
        // The bean draws into an image that is written like other images.
        bean.setPaintToImage(false);

        Image image = ImageUtils.newBufferedImage(bean.getWidth() / 15, bean.getHeight() / 15);
        if (image != null) {
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor(Color.BLACK);
            bean.draw(g);
            initElemParams(bean);
            writeImage(image, bean.x + getXOffset() + rep_posX, bean.y, bean.getWidth(), bean.getHeight(), bean, GeneralPropertiesUtils.evalToolTip(bean), false, false);
        }
    }

    /**
     * Checks if it color is visible
     * @param color - color rgb int
     * @return true if alpha bite is visible
     */
    static boolean isSetColor(int color) {
        // True unless the color is fully transparent.
        return ColorUtils.getAlpha(color) != 0;
    }

    /**
     * Get the RGB int value of the color without alpha
     *
     * @param color rgb int
     * @return color rgb int, or -1 if the color is transparent
     */
    static final int getRgb(int color) {
        // RGB without alpha, or -1 for a transparent color.
        int mycolor;

        if (ColorUtils.getAlpha(color) == 0) { // transparent color
            mycolor = -1;
        } else {
            mycolor = color & 0xffffff;
        }

        return mycolor;
    }

    /**
     * It always adds a new image to a sheet
     *
     * @param image         Image
     * @param state         PictureState
     * @return next ypos in sheet
     */
    private int writeAdjustableImage(Image image, PictureState state) {
        // Writes a picture: crops it, sizes it to the element, skips pictures under 15 wide or
        // high, and reuses the image of an equal key.
        AbstractPictureElement elem = state.getModel();

        String imageKey = PicturePropertiesUtils.evalImageKey(elem);

        // cut original image piece like it is set in the report
        image = PicturePropertiesUtils.cropImage(image, elem);

        Rectangle pictRect = new Rectangle(elem.x, elem.y, elem.getWidth(), elem.getHeight()); // without borders and offset
        Rectangle rect = PicturePropertiesUtils.prepareImage(state, image, pictRect);

        rect.setBounds(Math.max(rect.x, pictRect.x), Math.max(rect.y, pictRect.y), Math.min(rect.width, pictRect.width),
                Math.min(rect.height, pictRect.height));

        Image tmpImage = clipPageOverhang(image, pictRect, rect);

        if (pictRect.width < 15 || pictRect.height < 15) { // too small pictures are skipped
            return pictRect.y + pictRect.height;
        }

        if (elem.getScalingOption() != 0
                && elem.getScalingOption() != 6) {
            tmpImage = PicturePropertiesUtils.cropImageToViewPort(tmpImage, (int)Math.round(pictRect.width / state.getWidthRenderingFactor() / 15),
                    (int)Math.round(pictRect.height / state.getHeightRenderingFactor() / 15), GeneralPropertiesUtils.evalHorAlign(elem), PicturePropertiesUtils.evalVerticalAlign(elem));
        }

        if (tmpImage != null) {
            int xPos = rect.x + getXOffset() + rep_posX;
            int yPos = currSectionYPos + rect.y;

            if (imageKey != null) {
                Image prevImage = getKey2Image().get(imageKey);

                // The image already stored under this key is reused.
                if (prevImage != null) { // reuse the image already written for this key
                    tmpImage = prevImage;
                }

            }

            initElemParams(elem);
            writeImage(tmpImage, xPos, yPos, rect.width, rect.height, elem, GeneralPropertiesUtils.evalToolTip(elem), true, false);

            if ((imageKey != null) && !getKey2Image().containsKey(imageKey)) {
                getKey2Image().put(imageKey, tmpImage);
            }

        }

        return pictRect.y + pictRect.height;
    }

    private HashMap<String, Image> getKey2Image() {
        // Only the main renderer's map is used.
        if (!isMain()) {
            return ((RendererXLS)getParent()).getKey2Image();
        }

        return key2Image;
    }

    /**
     * Finds the column of an x position.
     * @param _xpos the x position
     * @param column receives [0] = column number, [1] = x position in the column
     */
    private void setImagePosition(int _xpos, int[] column) {
        int col, xpos_offset;

        if (xposs != null) {
            int columnPos = xposs.getValueOfLastElement();

            if (_xpos == columnPos) {
                column[0] = xposs.size() - 1;
                column[1] = 0;
                return;
            }

            if (_xpos < columnPos) {
                for (col = xposs.size() - 1; col >= 0; col--) {
                    xpos_offset = xposs.elementAt(col);

                    if (_xpos >= xpos_offset) {
                        column[0] = col;
                        column[1] = _xpos - xpos_offset;
                        return; // position found
                    }

                }

                column[0] = 0;
                column[1] = _xpos;
                return; // position may not be found
            } else {
                col = xposs.size() - 1;
                xpos_offset = columnPos;
            }
        } else {
            xpos_offset = 0;
            col = 0;
        }

        // columns beyond the known positions have a default width of 948, at most 256 columns
        for (; col < 256; xpos_offset += XLSIMAGE_COL_WIDTH, col++) {
            if (_xpos < (xpos_offset + XLSIMAGE_COL_WIDTH)) {
                break;
            }

        }

        column[0] = col < 256 ? col : 256;
        column[1] = _xpos - xpos_offset;
    }

    void setRepPosX(int posX) {
        rep_posX = posX;
    }

    /**
     * Beyond the known columns each column adds 948. Example: positions 0, 800, 2000 and column 4
     * give 2000 + 2 * 948 = 3896.
     */
    private int getColumnXPosition(int columnId) {
        if (columnId < xposs.size()) {
            return xposs.elementAt(columnId);
        } else {
            int firstOffColId = (xposs.size() > 0)
                    ? xposs.size() - 1
                    : 0;
            int teoricalPos = (xposs.size() > 0)
                    ? xposs.elementAt(firstOffColId)
                    : 0;

            return teoricalPos + (columnId - firstOffColId) * XLSIMAGE_COL_WIDTH;
        }
    }

    @Override
    public java.awt.Graphics2D getGraphics2D(Element model, int height) {
        htmlImage = ImageUtils.newBufferedImage(model.getWidth() / 15, height / 15);
        return (Graphics2D)htmlImage.getGraphics();
    }

    /**
     * Rounds a numeric value like the number format of the element does.
     *
     * @param elem  AbstractValueElement
     * @param value Object
     * @param valueType the value type of the result
     * @return the value as Float, BigDecimal or Double
     */
    private Object correctValue(AbstractValueElement elem, Object value, int valueType) { // formating for numeric field
        // Rounds the value with the element's number format in US form without grouping and parses
        // it back. Example: 1234.567 with 2 decimals gives 1234.57.
        int nDecimalPlaces = PropertiesUtils.evalIntegerProperty(elem.getNDecimalPlacesFormula(), elem.getNDecimalPlaces(),
                elem.getField());
        int rdigs = elem.getRoundingDigits(this);
        int rmode = PropertiesUtils.evalIntegerProperty(elem.getRoundingModeFormula(), elem.getRoundingMode(),
                elem.getField());

        String decimalSeparator = ".";
        boolean allowLeadingZeros = false, allowPlusSign = false, allowMinusSign = true;
        int maxIntDigits = 1, nLeadingGroup = 0;
        boolean allowExponent = false;
        int exponentDigits = 0;
        String subPattern = "0", prefix = "";
        String currencyPrefix = "", currencySuffix = "";
        boolean forEdit = false;
        int errorValue = -1;
        int formatType = PropertiesUtils.evalIntegerProperty(elem.getNumberFormatTypeFormula(), elem.getNumberFormatType(),
                elem.getField());

        // currency styles are formatted as plain numbers
        if (formatType == 5) {
            nDecimalPlaces += 2;
            rdigs += 2;
            formatType = 4;
        } else if (formatType == 6) {
            formatType = 4;
        }

        String resultText = FormatFactory.createNumberFormat(Locale.US, formatType, allowLeadingZeros,
                maxIntDigits, allowPlusSign, allowMinusSign, nDecimalPlaces, rdigs, rmode, nLeadingGroup, allowExponent,
                exponentDigits, prefix, decimalSeparator, currencyPrefix, currencySuffix, elem.getField().valueType, subPattern, forEdit, errorValue).format(value);

        // remove the grouping separators
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < resultText.length(); i++) {
            char currentChar = resultText.charAt(i);
            if (currentChar != ',') {
                result.append(currentChar);
            }
        }

        resultText = result.toString();
        Object returnValue;

        switch (valueType) {
            case 1:
                returnValue = Float.valueOf(resultText);
                break;
            case 3:
                returnValue = new BigDecimal(resultText);
                break;
            default:
                returnValue = Double.valueOf(resultText);
                break;
        }

        return returnValue;
    }
    
    /**
     * Drops characters not allowed in sheet names and replaces square brackets. Example: "Sales
     * [Q1]/2: x" becomes "Sales (Q1)2 x".
     */
    private String readSheetName( String sheetNameStr ) {
        StringBuilder output = new StringBuilder();
        for( int i=0; i<sheetNameStr.length(); i++ ) {
            char c = sheetNameStr.charAt( i );
            switch( c ) {
            case '*' :
            case '?' :
            case '/' :
            case '\\' :
            case '\'' :
            case ':' :
                break;
            case '[' :
                output.append( '(' );
                break;
            case ']' :
                output.append( ')' );
                break;
            default :
                output.append( c );
                break;
            }
        }
        return output.toString();
    }
    
    int getDefaultCurrencyFractionDigits() {
    	return defaultCurrencyFractionDigits;
    }
    
    String getDefaultCurrency() {
        return defaultCurrency;
    }

    int getDefaultCurrencyPosition() {
        return defaultCurrencyPosition;
    }
    
    int getDefaultNegativeType() {
        return defaultNegativeType;
    }
    
    /**
     * Adds rows inside merged text ranges so their row count matches their height at 255 per row;
     * same scheme as expendImageWithExtraRows.
     */
    private void expandTextsWithExtraRows() {
        
        Vector<ExpendingZone> ezVector = getExpandingTextZones();
        
        devideZonesInSegments( ezVector );
        
        
        for(int z = ezVector.size() - 1; z >= 0; z--){
            ExpendingZone ez = ezVector.elementAt(z);
            
            int currentHeight = ez.row2.y - ez.row1.y - ez.extraHeight;
            int targetNumberOfRows = (currentHeight + 127) / 255;
            // a remainder of more than 40 twips counts as an additional row
            int adjustmentFactor = ((currentHeight % 255) > 40) ? 1 : 0;
            
            targetNumberOfRows = (currentHeight / 255) + adjustmentFactor;
            
            int delta = targetNumberOfRows - ez.rowCount;
            if(delta > 0){
                int numberOfExtraLines = delta;
                int size = ez.segments.size();
                int areaSum = 0;
                
            	for(int s = 0; s < size; s++){
                    Segment segment = ez.segments.elementAt(s);

            		int areaSize1 = segment.insertAreaEndPos - segment.insertAreaStartPos;
            		
                    areaSum += areaSize1;
            	}

            	// The average segment length per extra row.
            	areaSum /= numberOfExtraLines; 
                
                int sum = 0;
            	for(int s = 0; s < size && sum < numberOfExtraLines; s++){
                    Segment segment = ez.segments.elementAt(s);

                    int areaSize = segment.insertAreaEndPos - segment.insertAreaStartPos;
                    int countToInsert = (areaSize + (areaSum / 2)) / areaSum;
            		
                    if(countToInsert + sum > numberOfExtraLines){
            			countToInsert = numberOfExtraLines - sum;
            		}
            		
                    segment.countToInsert = countToInsert;
            		sum += countToInsert;            	
            	}
            	
            	if(sum != numberOfExtraLines){

            		numberOfExtraLines -= sum;
            		
                    int s = 0;
            		while(s < size && (numberOfExtraLines > 0)){
                        Segment segment = ez.segments.elementAt(s);

                        segment.countToInsert = segment.countToInsert + 1;
            			
            			s++;
                        numberOfExtraLines--;
            		}
            	}
            	
                
	            for(int s = size - 1; s >= 0; s--){
                    Segment segment = ez.segments.elementAt(s);

	            	if(segment.countToInsert >  0){
                        int areaSize = segment.insertAreaEndPos - segment.insertAreaStartPos;
                        int stepSize = areaSize / (segment.countToInsert + 1);
                        
	        			for(int extraRowCounter = 1; extraRowCounter <= segment.countToInsert; extraRowCounter++){
	        				int extraRowYPos = segment.insertAreaStartPos + (stepSize * extraRowCounter);
	        				SectionRow sectionRow = new SectionRow(extraRowYPos);
	        				sectionRows.insertElementAt(sectionRow, segment.indexOfInsertAreaStartRow + extraRowCounter);
	        			}
	            	}
        		}
        		
        		ez.rowCount += delta;
        	}
        }

        // Every value cell gets the height left over after the zones it covers.
        for(int e = 0; e < elementCells.size(); e++){
            ElementCell elementCell = elementCells.get( e );
            
        	if(elementCell.layoutType == ElementCell.VCELL){
        		int heightToSubtract = 0;
        		
                for(int i = 0; i < ezVector.size(); i++){
                    ExpendingZone ez = ezVector.elementAt(i);

                    if(elementCell.bottom.y < ez.row2.y){
        			break;
        		}
        		
                	if(elementCell.top.y <= ez.row1.y){
        			
                		heightToSubtract += ez.extraHeight + (ez.rowCount * 255);        			
        		}
        		
        	}
        		
                if(elementCell.bottom != elementCell.top){
                	((VCell)elementCell).heightDiff = (elementCell.bottom.y - elementCell.top.y) - heightToSubtract;
        	}
        	else{
                    ((VCell)elementCell).heightDiff = elementCell.height;                
        	}
        	
        }
        
        }
    }


    
    /**
     * Builds zones from the rows of cells with summed line heights, as getImageZones does for
     * images.
     */
    private Vector<ExpendingZone> getExpandingTextZones(){
        
        SectionRow currentSectionRow = null, nextSectionRow;
        
        Vector<ExpendingZone> ezVector = new Vector<ExpendingZone>();
        Vector<SectionRow> currentMainRowList = new Vector<SectionRow>();
        
        for(int e = 0; e < elementCells.size(); e++){
            ElementCell elementCell = elementCells.get( e );

            if(elementCell.layoutType == ElementCell.VCELL){
                
                VCell vCell = (VCell)elementCell;

        	if(vCell.getSumOfLineHeights() != 0){
        			insertRow(vCell.top, currentMainRowList, true);
        			insertRow(vCell.bottom, currentMainRowList, false);
        	}
        	}
        }
        
        int numberOfLines = 0;
        
        for(int r = 0; r < currentMainRowList.size(); r++) {
            nextSectionRow = currentMainRowList.elementAt(r);
        	
            if(currentSectionRow == null){
        		if(numberOfLines != 0){
                    throw new RuntimeException("xls: invalid row count: " + numberOfLines);
        		}
                
                numberOfLines += nextSectionRow.bottomCount;
				currentSectionRow = nextSectionRow;
        	}
        	else{
                ExpendingZone ez = new ExpendingZone(currentSectionRow, nextSectionRow);
                ezVector.add( ez );
                
                numberOfLines += nextSectionRow.bottomCount;

                if(numberOfLines < 0){
                    throw new RuntimeException("invalid count " + numberOfLines);
				}
                
				if(numberOfLines == 0){
					currentSectionRow = null;
				}
				else{
					currentSectionRow = nextSectionRow;
				}
        	}
        }
        
        return ezVector;
        
    }

    
    
    /**
     * Every row in a zone starts a segment ending at the next row.
     */
    private void devideZonesInSegments(List<ExpendingZone> ezVector) {
     
        if(ezVector.size() == 0){
            return;
        }
     
        int zoneIndex = 0;

        ExpendingZone ez = ezVector.get( zoneIndex );
        Segment segment = null;

        boolean zoneIsActive = false;
        
        int numberOfRowsInZone = 0;            
        
        for(int r = 0; r < sectionRows.size(); r++){
            SectionRow sectionRow = (SectionRow)sectionRows.elementAt(r);
            
            if(zoneIsActive){

                if((segment != null) && (r == (segment.indexOfInsertAreaStartRow + 1))){
            		segment.insertAreaEndPos = sectionRow.y;
            		segment = null;
            	}

                if(sectionRow == ez.row2){
                    
                    ez.rowCount = numberOfRowsInZone;
                    numberOfRowsInZone = 0;

                    zoneIsActive = false;
                    
            		zoneIndex++;
                    if(zoneIndex < ezVector.size()){
                        ez = ezVector.get(zoneIndex);
            		}
            	}
            }

            if(sectionRow == ez.row1){
                zoneIsActive = true;                
            }
            
            if(zoneIsActive){
                numberOfRowsInZone++;
                
                boolean segmentAlreadyExists = false;

                for(int s = 0; s < ez.segments.size(); s++){
                    Segment segment2 = ez.segments.elementAt(s);
                    
                    if( segment2.indexOfInsertAreaStartRow == r && segment2.insertAreaStartPos == sectionRow.y){
                        segmentAlreadyExists = true;
                		break;
                	}
                }
                
                if(!segmentAlreadyExists){
                    segment = new Segment(r, sectionRow.y);
                    ez.segments.add( segment );
                }
            }
        }
    }

    /**
     * Returns the last text line to write, or -1 for all. Without growing, the lines fitting into
     * Y are counted. Example: lines of 200 and Y 500 give 1. Growing with a count limits to count
     * - 1.
     */
    private int getMaxRowIndex( boolean markerSectionExists, int markerSectionRow, LineCollector collector, int Y ) {
    	int rowIdx = -1;
    	
    	List lines = collector.getLines();
    	
        if( !markerSectionExists ) {
            int y = 0;
            boolean cliped = true;
            for( int i=0; i<lines.size(); i++ ) {
                y += ( ( LineOfFormattedChunks )lines.get( i ) ).getHeight();
	            		
                if( y <= Y ) {
                    rowIdx = i;
	            }
                else{
                    if( rowIdx == -1 ) {
                        rowIdx = 0;
                    }
                    cliped = false;
	                  break;
	             }
	        }
        
	        if(cliped){
	          rowIdx = -1;
	        }
        	}
        	else{        	
        		if( markerSectionRow < lines.size() ){
        		    rowIdx = markerSectionRow - 1;
        		}
        	}
        
        return rowIdx;
        }
    
    private void setTextProperties( String textmode ) {
        // "singlecell" switches on all three single-row and single-column flags.
        if( "singlecell".equals( textmode ) ) {
            writeTextInSingleRow = true;
            writeAdornmentInSingleRow = true;
            writeTextInSingleColumn = true;
        }
    }
    
    boolean isSingleColumnText() {
        return writeTextInSingleColumn;
    }

    private static void loadDefaultTextModeProperty(){
        defaultValueOfTextModeProperty = Utils.PROPERTIES.get( ConfigKey.XLS_CELLDISTRIBUTION.getKey(), "staticlayout" );
    }
    
    /**
     * Values are matched ignoring case; unknown values are logged and the default is kept.
     */
    private void readTextModeProperty() {
        textDistribution = defaultValueOfTextModeProperty;
        try{
            Properties userProperties = getEngine().getUserProperties();

            if(userProperties != null){
                String textDist = userProperties.getProperty("celldistribution");
                
            	if(textDist != null){
            		if("mergecells".equalsIgnoreCase(textDist)){
                        textDistribution = "mergecells";
            		}
            		else if("multicells".equalsIgnoreCase(textDist)){
            		    textDistribution = "multicells";
            		}
            		else if( "oneline".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "oneline";
            		}
            		else if( "singlecell".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "singlecell";
            		}
            		else if("staticlayout".equalsIgnoreCase( textDist)){
            		    textDistribution = "staticlayout";
            		}
            		else if( "linebreak".equalsIgnoreCase( textDist ) ) {
            		    textDistribution = "linebreak";
            		}
            		else{
            		    BaseUtils.error(" invalid value of text mode property: " + textDist );
            		}
            	}
            }
        }
        catch( Throwable t ) {
            BaseUtils.error( "xls export : can't read user properties " + t.getMessage() );
        }
    }

    private boolean isEstimateMagnitudeType( AbstractValueElement avElement ) {
        // True when a thousands separator other than '.' or ',' is used.
        boolean isEstimateMagnitudeType = false;
        
        boolean useThousandsSeparator = PropertiesUtils.evalBooleanProperty( avElement.getUseThousandsSeparatorFormula(), avElement.getUseThousandsSeparator(), avElement.getField() );
        if(useThousandsSeparator){
            String thousandsSeparatorSymbol = PropertiesUtils.evalStringProperty( avElement.getThousandsSeparatorSymbolFormula(), avElement.getThousandsSeparatorSymbol(), avElement.getField() );
            if( !".".equals( thousandsSeparatorSymbol ) && !",".equals( thousandsSeparatorSymbol ) ) {
                isEstimateMagnitudeType = true;
            }
        }
        
        return isEstimateMagnitudeType;
    }
    
    /**
     * Counts thousands. Example: 1,234,567 gives 2. Values at least Long.MAX_VALUE give 0.
     */
    private int getMagnitudeType( Number value ) {
        int magnitudeType = 0;
        if( Math.abs( value.doubleValue() ) < Long.MAX_VALUE ) {
        long longValue = Math.abs( value.longValue() );
        while( longValue >= 1000 ) {
                longValue /= 1000;
                magnitudeType++;
            }
        }
        
        return magnitudeType;
    }

    /**
     * Shifts the value by the offset difference between client and server zone. Example: server
     * UTC, client UTC+2 moves it 2 hours later.
     */
    private java.util.Date calculateClientDate( java.util.Date date, int excelDataType ) {
        final TimeZone clientTimeZone = getTimeZone();
        if( clientTimeZone != null ) {
            final TimeZone serverTimeZone = TimeZone.getDefault();
            final Calendar serverCal = new GregorianCalendar( serverTimeZone );
            serverCal.setTime( date );
            final int serverOffsetMillisec = getTimeOffsetMillisec( serverCal );
            final Calendar clientCal = new GregorianCalendar( clientTimeZone );
            clientCal.setTime( date );
            final int clientOffsetMillisec = getTimeOffsetMillisec( clientCal );
            long clientTime = date.getTime() - (clientOffsetMillisec - serverOffsetMillisec);
            switch( excelDataType ) {
                case 9:
                    date = new Date( clientTime );
                    break;
                case 10:
                    date = new Time( clientTime );
                    break;
                case 15:
                    date = new java.util.Date( clientTime );
                    break;
                default:
                    break;
            }
        }
        return date;
    }

    private static int getTimeOffsetMillisec( final Calendar cal ) {
        return -cal.get( Calendar.ZONE_OFFSET ) - cal.get( Calendar.DST_OFFSET );
    }

	/**
	 * Over 256 characters the standard format is used, otherwise the text format.
	 */
	private static int getTextFormat( StringList textChunks ) {
        int totalLength = 0;
        
        for( int i=0; i<textChunks.size(); i++ ) {
            totalLength += textChunks.elementAt(i).length();
        }
        
        return totalLength > 256 ? STANDARD_FORMAT_ID : TEXT_FORMAT_ID;
    }
    
    @Override
    protected boolean isFixedCurrencySupported() {
        return false;
    }

    @Override
    public boolean usesFractionalMetricsForHTML() {
        return false;
    }
    
    @Override
    public CrosstabModelIterator createCrosstabModelIterator( CrossTab cm, CrosstabModel model, AdornmentProperties adorproper ) {
        CrossTabHeaderList rows = cm.getRows();
        int rowHeaders = rows.getIndentLabel() ? 1 : getLableCount( rows );
        int columnHeaders = getLableCount( cm.getColumns() ); 
        
        
        XLSCrosstabWriter xlsCrosstabWriter = new XLSCrosstabWriter( this, rowHeaders, columnHeaders );
        CrosstabModelWriter crosstabModelWriter = new CrosstabModelWriter( cm, model, xlsCrosstabWriter );
        
        return crosstabModelWriter;
    }
    
    /**
     * Counts groups without both label and total suppressed, minus one when more than one remain.
     * Example: 3 groups with one fully suppressed give 1.
     */
    private int getLableCount( final CrossTabHeaderList rows ) {
    
        int lables = rows.size();            
        for( int i = 0; i < rows.size(); i++ ) {
            CrossTabHeader group = rows.get( i );
            
            if( group.getSuppressGroupLabel() && group.getSuppressTotal() ) {
                lables--;
            }
        }                

        if( lables > 1 ) {
            lables--;
        }
        
        return lables;
    }
    
    @Override
    protected int writeCrossTab( final CrossTabState startState, int flags ) throws ReportException {
        CrosstabPageWriter cpw = new CrosstabPageWriter();
        // The current crosstab is needed by getCurrentCT2XLSMapping during writing.
        currentCrossTab = startState.getModel();
        int result = cpw.writeCrossTab( startState, flags, this, this, new AdornmentProperties() {
            @Override
            public boolean isIgnoreCrosstabGridLineWidth() {
                return false;
            }

            @Override
            public boolean isMixBackgroundColor() {
                return true;
            }

            @Override
            public int getBorderThickness( int thickness, boolean z ) {
                return BorderUtils.getBottomBorderHeight( thickness, z );
            }
        } );
        return result;
    }
    
    int[] getCurrentCT2XLSMapping() {
        // Returns null outside a crosstab.
        if( currentCrossTab != null && crossTabList != null ){
            int index = crossTabList.indexOf( currentCrossTab );
        if( index != -1 ){
                return getCT2XLSMapping( index );
        }
        }
        return null;
    }
    
    int getCurrSectionYPos() {
        return currSectionYPos;
    }
    
 
    void writeCrossTabBg ( final int col_ind, final int col_cnt, int top_ypos, final int bottom_ypos, final int bg, final CellAdornment ca,
        final int bl_cnt, final int br_cnt, final SectionRow top2, final SectionRow bottom2) {
        BGCell cell;
        int color =  -1 == bg ? currSectionBg : bg;
        BorderAdornment neu = new BorderAdornment(ca);
        CellAttribute borderCellAtt = null;
        if( color != -1 ) {
            cell = new BGCell( borderCellAtt, color, col_ind, col_ind + col_cnt + 1, top2, bottom2, null, false);
            cell.variableHeight = true;
            saveVCell( cell, 2 );
        }

        saveBorder(neu, col_ind, col_ind + col_cnt + 1, top2, bottom2, true );
        
    }
  

    /**
     * Ends the cell at the first row between its top and bottom where another value cell starts
     * inside its columns, so cells do not overlap; otherwise at its own bottom. The chosen row
     * gets the given flags.
     */
    private SectionRow getBottomRow( ElementCell topCell, int layoutType) {
        int bottom_y = topCell.y_pos + topCell.height;
        SectionRow top = topCell.top;
        SectionRow bottom = null;
        ObjectList sortedRows = isMain() ? sectionRows : ((RendererXLS) getParent()).sectionRows;
        
        if(sortedRows != null) {
            for( int i=0 ; i<sortedRows.size(); i++ ) {
                SectionRow section = (SectionRow)sortedRows.elementAt(i);
                if(section.getY() > top.getY()) {
                    if(section.getY() >= bottom_y) {
                        break;
                    }
                    
                    SectionRow main = (SectionRow)sortedRows.elementAt(i);
                    
                    if(main.servesAsTopRow()) {
                        ElementCell elc = main.topElement;
                        for(; elc != null; elc = elc.next) {
                            if(elc.getCellType() == 1
                                    && elc.colind1 >= topCell.colind1 && elc.colind1 < topCell.colind2) {
                                bottom = getSectionRow(main.getY(), ROW_POSITION_NOT_DEFINED);
                                break;
                            }
                        }
                        if(elc != null) {
                            break;
                        }
                    }
                    
                }
            }
        }
        
        if(bottom != null && bottom != top) {
            bottom.rowTarget |= layoutType;
        } else {
            bottom = getSectionRow(bottom_y, layoutType);
        }
        return bottom;
    }
}
