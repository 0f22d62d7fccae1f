/*
 * Turns a rendered report into an Excel workbook. Report callbacks for fields, text, lines, boxes,
 * pictures, charts, subreports and cross-tabs become cell elements. Their columns come from
 * precomputed border sets, and their top and bottom snap to shared row positions through
 * findLayout, which merges y values within 80 units. When a run of sections is flushed,
 * flushSection numbers those rows, places every element in a grid, merges spans and border edges,
 * and builds one chain of ExcelCell objects per row for the sheet writer. Texts go into a
 * deduplicated shared string table kept in a memory stream. Child writers for subreports share the
 * main writer's lists, streams and grids and delegate sheet-level calls to it. Only the main
 * writer runs finishFetch, which packs the workbook stream into the container built by
 * OleDocumentBuilder and stores it as page data.
 */
package com.inet.report;

import com.inet.config.Configuration;
import com.inet.font.cache.LayoutCacheProvider;
import com.inet.font.layout.LayoutFont;
import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.config.ConfigKey;
import com.inet.report.renderer.ElementTextStyles;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.shared.utils.MemoryStream;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.RenderCell;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.i18n.Msg;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.doc.BorderDefinition;
import java.awt.Rectangle;
import com.inet.font.GenericFamilies;
import com.inet.lib.util.ColorUtils;
import com.inet.report.util.ImageUtils;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Iterator;
import com.inet.report.layout.LayoutBlock;
import com.inet.report.renderer.base.CrossTabRenderElement;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabRenderOptions;
import com.inet.report.renderer.crosstab.CrossTabRenderer;
import com.inet.report.renderer.crosstab.GridCrossTabLayout;
import com.inet.report.renderer.doc.BorderFormat;
import com.inet.report.util.FormatFactory;
import java.awt.Color;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a report as an Excel workbook.
 */
class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory
{

    /**
     * Cell element of type 2 that carries no value. buildRows writes it as an empty formatted cell
     * of value type 21, which suits backgrounds and hyperlinked areas. Each constructor forwards
     * to the matching CellElement constructor with type 2 fixed.
     */
    class SpanCell extends CellElement
    {
        SpanCell( CellStyle style, int column, int width, int offset, int startRow, int endRow )
        {
            super( style, column, width, offset, startRow, endRow, 2, null, false );
        }

        SpanCell( CellStyle style, int column, int width, int offset, CellRow startRow, CellRow endRow, String text, boolean merged )
        {
            super( style, column, width, offset, startRow, endRow, 2, text, merged );
        }

        /**
         * createCellStyle calls this form as (null, color, -1, -1, y, -1). The color lands in
         * index, both columns stay -1 until applyElementBorder sets them, and y becomes top.
         */
        SpanCell( CellFormat f, int merge, int useMask, int sectionTypeIndex, int level, int offset )
        {
            super( f, merge, useMask, sectionTypeIndex, level, offset, 2, null, false );
        }

        /**
         * addBorderLines calls this form with the back color as level and the two looked-up
         * columns as minY and maxY, so those land in index, startCol and endCol; the pair of
         * CellRow objects fixes top and height.
         */
        SpanCell( CellFormat f, int level, int minY, int maxY, CellRow startLine, CellRow endLine, String link,
                  boolean isVisible )
        {
            super( f, level, minY, maxY, startLine, endLine, 2, link, isVisible );
        }
    }

    /**
     * Font, number format, cell type and alignment of one value. The element constructor derives
     * them through the enclosing writer, whose getFontIndex also records font metrics as a side
     * effect.
     */
    class CellStyle
    {
        private int     fontIndex;

        private int     formatIndex;

        private int     cellType;

        private int     alignment;

        private boolean marked;

        CellStyle( AbstractFontElement element, int valueType, int cellType, int formatHint )
        {
            alignment = TextAlignments.getAlignment( (TextProperties)element );
            this.cellType = cellType;
            fontIndex = XlsExportWriter.this.getFontIndex( element );
            // Value type 11 is text (see renderField), which takes no number format, so format 0
            // is used and the cast to AbstractValueElement is skipped.
            formatIndex = valueType == 11 ? 0 : XlsExportWriter.this.getFormatIndex( (AbstractValueElement)element, valueType, formatHint );
        }

        CellStyle( int cellType, int alignment, int fontIndex, int formatIndex )
        {
            this.alignment = alignment;
            this.cellType = cellType;
            this.fontIndex = fontIndex;
            this.formatIndex = formatIndex;
        }
    }

    /**
     * Element of type 3 with a null format that records a gap size; its active flag starts true.
     */
    class GapCell extends CellElement
    {
        private int     gapSize;

        private boolean active = true;

        GapCell( int column, int gapSize, int width, int offset, CellRow startRow, CellRow endRow )
        {
            super( null, column, width, offset, startRow, endRow, 3, null, false );
            this.gapSize = gapSize;
        }
    }

    /**
     * Border state of one grid edge. setEdge stores a line's mapped style in count and its color
     * in index, so hasBounds is true once the edge carries a visible line. active is set when a
     * written cell has taken the edge over, and buildRows then writes no separate border cell for
     * it.
     */
    static class MergeState
    {
        private ArrayList<ValueCell> valueCells;

        private CellElement          cell;

        private boolean              merged    = false;

        private boolean              connected = true;

        private int                  index     = -1;

        /**
         * Returns the edge to the no-line state. layoutCell calls this for edges inside a cell so
         * no border is drawn across its interior, and allocateGrid calls it when it reuses the
         * arrays.
         */
        private void refresh()
        {
            cell = null;
            merged = false;
            connected = true;
            index = -1;
            valueCells = null;
            count = 0;
            step = 1;
            active = false;
        }

        private int count = 0;

        /**
         * Weight returned as line width by getVerticalWeight and getHorizontalWeight; refresh puts
         * it back to 1.
         */
        private int step = 1;

        private boolean active = false;

        /**
         * @return true if a count and an index are set
         */
        private boolean hasBounds()
        {
            return count != 0 && index != -1;
        }
    }

    /**
     * A start and count pair; isActive reports whether both are set, and refresh returns them to
     * the unset state.
     */
    static class GridSpan
    {
        private int     count  = 0;

        private int     start  = -1;

        private int     length = 1;

        private boolean closed = false;

        private void refresh()
        {
            count = 0;
            start = -1;
            length = 1;
            closed = false;
        }

        private boolean isActive()
        {
            return count != 0 && start != -1;
        }
    }

    /**
     * Per-cell span and owner arrays for one row, together with the row's rectangle.
     */
    static class RowCells
    {
        private boolean started  = false;

        private boolean finished = false;

        private int     cellCount;

        private int[]   columnSpans;

        private int[]   columnOwners;

        private int[]   rowSpans;

        private int[]   rowOwners;

        private int     x;

        private int     width;

        private int     y;

        private int     height;

        /**
         * Reuses the arrays when they already hold numberofcells entries and only resets them:
         * spans to 0 and owners to -1, meaning no owner. Larger arrays keep their extra entries
         * untouched; cellCount marks the part in use.
         */
        private void init( int numberofcells )
        {
            if( columnSpans == null || columnSpans.length < numberofcells )
            {
                columnSpans = new int[numberofcells];
                columnOwners = new int[numberofcells];
                rowSpans = new int[numberofcells];
                rowOwners = new int[numberofcells];
            }
            for( int k = 0; k < numberofcells; k++ )
            {
                columnSpans[k] = 0;
                columnOwners[k] = -1;
                rowSpans[k] = 0;
                rowOwners[k] = -1;
            }
            cellCount = numberofcells;
        }
    }

    /**
     * Two rows with the merge entries and value cells between them; entries starts empty and
     * values stays null until filled.
     */
    private static class RowBlock
    {
        private CellRow               startRow;

        private CellRow               endRow;

        private int                   extent;

        private Vector<MergeEntry>    entries;

        private int                   entryIndex;

        private Vector<ValueCell>     values;

        RowBlock( CellRow startRow, CellRow endRow )
        {
            this.startRow = startRow;
            this.endRow = endRow;
            entries = new Vector<>();
        }
    }

    private static String sheetPrefix;

    /**
     * Cell distribution mode. initDocumentProperties replaces it with the configured default or
     * the celldistribution user property, and prepareSubreport copies it into child writers.
     * flushText, setCellAnchor and flushSection branch on it.
     */
    private String layoutMode = "staticlayout";

    /**
     * Line entries whose end renderPendingLines has already fixed. They are skipped there on later
     * sections, and mergeSubreportRows clears them and their extended flag when a subreport ends.
     */
    private List<LineElementEntry> extendedLines;

    /**
     * autoShift and shiftEnabled are set together, only by applyCellDistribution for the
     * singlecell mode. With both set, cells become hidden and their end rows go through
     * pendingList.
     */
    private boolean autoShift;

    private boolean shiftEnabled;

    /**
     * Set with autoShift for the singlecell mode and reported by isSingleCellMode.
     */
    private boolean singleCellAll;

    private String sheetName = "Sheet";

    /**
     * Configured celltruncate default, read once in the static initializer. initSheetLayout copies
     * it into cellTruncate and lets the user property override it.
     */
    private static boolean cellTruncateDefault = true;

    private boolean cellTruncate = true;

    /**
     * Value of the firstgroupassheets user property. When set, sheets are requested per group
     * break with the group name as key (see checkGroupBreak and writeRowCells).
     */
    private boolean keepFirstRows;

    /**
     * Outline depth from the grouplevel user property. readUserProperties clamps it to the number
     * of usable groups and to 7.
     */
    private int columnBase;

    /**
     * True once columnBase is above 0; written rows then carry an outline level from
     * getBaseColumn.
     */
    boolean needsRotation;

    /**
     * Record number of the last group break that checkGroupBreak handled, -1 before the first one.
     */
    private int lastRow = -1;

    private transient String cachedText;

    private boolean sheetStarted = false;

    private int baseColumn;

    /**
     * Shared list in which getCrossTabCells looks up the current cross-tab by its position.
     */
    private ObjectList columnWidths;

    private IntArrayList cellBorders2;

    /**
     * Supplied by setRowState and copied to children. cellPosition uses it as the step for columns
     * past the last known position, and getFirstRow returns it.
     */
    private int extraStep = -1;

    private int lastStep = -1;

    private int elementCount;

    private StringList textLines;

    /**
     * Font index of each formatting run of multi-line text. flushText passes it to encodeStrings
     * together with pendingText and clears both after each cell.
     */
    private IntList fontIds;

    /**
     * Only set during {@link #loadReport()}
     */
    private ExcelLayoutBuilder layoutBuilder;

    /**
     * Sheet writer of the main writer. Children get the same object from createChildRenderer, and
     * getCellModel always routes to the main writer's writer.
     */
    private XlsSheetWriter cellModel;

    /**
     * Locale currency symbol and fraction digits read by initCurrencyFormat. loadReport registers
     * the symbol as a string, and both are exposed through getSheetName2 and getSheetIndex.
     */
    private String currencySymbol = "";

    private int currencyFractionDigits;

    /**
     * Codes for where the currency symbol and the minus sign sit in negative amounts.
     * initCurrencyFormat derives them, and getBorderWidth and getBorderHeight return them.
     */
    private int borderWidth2 = 3;

    private int borderHeight = 1;

    /**
     * Static, so once one locale sets it to true it stays true for every later writer in the same
     * class loader.
     */
    static boolean currencyNeedsPadding = false;

    /**
     * String reference that loadReport gets from the sheet writer for the text of getSheetName2;
     * -1 until then.
     */
    int sheetStringRef = -1;

    private StringBuilder textBuffer;

    /**
     * Absolute y of the element being rendered (its y plus baseOffset). setElementOffset sets it,
     * and it becomes the top of the element's cells.
     */
    private int imageCount;

    /**
     * Two entries, both -1 after construction; child writers share the array.
     */
    private int[] rowHeightsOverride;

    /**
     * Pending rows, one ExcelCell chain per entry in row order. buildRows fills it, writeRowCells
     * hands the first rows to the sheet writer and moves the rest forward, and children share the
     * same list.
     */
    private ObjectList footerRows = null;

    /**
     * Sorted positions behind getRowSpanInfo. cellPosition, createWaterMark and
     * getOrCreateCellLayout read them as column positions; rowOffset and resolveRowIndex read them
     * as break positions.
     */
    private SortedIntList rowBreaks;

    /**
     * Y of each row index in the current flush. finishLayout fills it, and bestSpan and buildRows
     * read it.
     */
    private IntList columnPositions;

    /**
     * Cache from a requested y to the CellRow that findLayout returned for it; flushSection clears
     * it on every flush.
     */
    private IntObjectMap positionMap;

    private int[] columnOffsets;

    /**
     * Shared string records written by writeStringRecord. Children share this stream, so every
     * text lands in one table.
     */
    private MemoryStream stream;

    private IntList sheetOffsets;

    private IntArrayList recordIndexes;

    /**
     * Number of writeStringRecord calls handled by the main writer, repeated texts included;
     * writeSheetOffsets writes it into the table header.
     */
    private int sizeFieldOffset = 0;

    /**
     * recordOffsets holds the hash of each stored text, recordTexts the text itself and
     * stringFontRuns its runs, all by record index. recordSizes holds the stream position of every
     * 8th record.
     */
    private IntList recordOffsets;

    private StringList recordTexts;

    private IntList recordSizes;

    private int offsetBase;

    private int pendingOffset;

    private StringBuilder labelBuffer;

    private int pendingCount = 0;

    /**
     * Y at which a child writer's subreport starts, set by prepareSubreport. Children add it to
     * their positions so they land in the main writer's row space.
     */
    private int sectionOffset;

    /**
     * Added to the x of pictures and beans; setOffsetX sets it.
     */
    private int horizontalOffset;

    /**
     * True on the main writer; prepareSubreport also sets it on children of collapsible
     * subreports. loadReport calls initFonts only when it is set.
     */
    private boolean keepSubreportOnPage;

    /**
     * Back color used by renderSpan when its own color is -1. With the initial -1, no span cell is
     * added in that case.
     */
    private int defaultLineStyle = -1;

    private static final Integer ZERO = 0;

    /**
     * Paper height and width, captured in loadReport before initFonts replaces the paper height.
     */
    private int leftMargin;

    private int topMargin;

    private Hashtable<ReportComponent, CellBorderSet> startPositions;

    private Hashtable<ReportComponent, CellBorderSet> endPositions;

    private int leftOffset;

    private int topOffset;

    /**
     * Element writer that exportValue uses to lay out and paint text that must be drawn as an
     * image.
     */
    private transient ElementWriterHelper cellRenderer;

    private transient int cellTopPadding;

    private transient int cellBottomPadding = 0;

    private transient int borderWidth;

    private int[] borderValues = new int[9];

    /**
     * True when the pending text has several formatting runs in pendingText. flushText then passes
     * those runs to encodeStrings instead of using textBuffer.
     */
    transient boolean multiLine;

    private StringList pendingText = new StringList();

    /**
     * Passed by flushText as the first CellFormat value of text cells.
     */
    private transient int cellFlag = 0;

    private transient boolean startsRow;

    private transient boolean rowStarted;

    /**
     * Y of the next text line cell; flushText advances it by each line it writes.
     */
    private transient int cursorY;

    private transient int lineHeight;

    private transient int accumulatedY;

    private transient int colIndex;

    private transient int rowCount2;

    /**
     * End column of the text cells written by flushText; colIndex is their start column.
     */
    private transient int endRow;

    /**
     * Value type that flushText gives to text cells.
     */
    private transient int cellKind;

    private transient int lastFont;

    private transient int lastFontId;

    private transient boolean continuesPrevious;

    private transient String continuationText = "";

    private transient boolean hasNewline;

    private transient boolean fixedLayout;

    private int savedColumn;

    private int savedRow;

    private transient boolean mergedCell;

    /**
     * Line count of the current merged text. In mergecells mode flushText wraps the cell when
     * there is more than one line or when the summed mergeHeights exceed 255, and in the second
     * case also uses that sum as the height.
     */
    private transient int mergeCount;

    private List<Integer> mergeHeights = new ArrayList<>();

    private transient int pendingLineBreaks = 0;

    private transient int pendingParagraphBreaks = 0;

    private transient boolean pendingFlush;

    private transient boolean inRow;

    private transient StringBuilder escapeBuffer;

    private transient int fontHeight;

    private static int LINE_STYLE_SINGLE = 1;

    private static int LINE_STYLE_MEDIUM = 2;

    private static int LINE_STYLE_DASHED = 3;

    private static int LINE_STYLE_MEDIUM_DASHED = 4;

    private static int LINE_STYLE_THICK = 5;

    private static int LINE_STYLE_DOUBLE = 6;

    private static int LINE_STYLE_DOTTED = 7;

    private static int LINE_STYLE_THICK_DASHED = 8;

    /**
     * Indexes passed to CellBorderSet.lookup. currentRow is the parent's group column in a
     * subreport writer, currentColumn the column of the current group section, and -1 means not
     * applicable.
     */
    private int currentRow = -1;

    private int currentColumn = -1;

    /**
     * 1 in a subreport writer started inside a group section. It is added to sectionFlag to form
     * columnIndex, the depth that lookup expects.
     */
    private int subreportLevel = 0;

    private int nestedLevel = 0;

    private int sectionLevel;

    private transient CellBorderSet currentBorders;

    /**
     * Sorted CellRow positions of the current flush. Children use the main writer's list so all
     * positions share one row space.
     */
    private ObjectList columnList;

    /**
     * End rows of hidden cells in singlecell mode, ordered by the y of their parent start rows;
     * flushSection merges them into columnList.
     */
    private ObjectList pendingList;

    /**
     * Cells of the current flush; picture cells go to valueCells instead.
     */
    private List<CellElement> cells;

    private List<ValueCell> valueCells;

    /**
     * Pending cell elements by level. addCellByType fills them, collectElements drains all three,
     * and getCellCounts and restoreCellCounts snapshot their sizes and cut them back around a
     * section.
     */
    private ObjectList[] cellRows = new ObjectList[3];

    /**
     * currentRow2 is the lowest row any cell of the current section reached; currentRow3 is the
     * lowest row a child writer reached, which mergeSubreportRows reads.
     */
    private transient CellRow currentRow2;

    private transient CellRow currentRow3;

    /**
     * Smallest start column and largest end column of the placed cells. Grid columns are counted
     * from colSpanLimit (see toLocalColumn).
     */
    private int colSpanLimit = 255;

    private int colLimit;

    /**
     * First row index that buildRows walks; finishLayout sets it to 0.
     */
    private int backgroundColor = 255;

    private int rowCount;

    /**
     * Edge grids. horizontalBorders holds the edge above each slot and has one row more than the
     * cell grid; horizontalGrid holds the edge left of each slot and has one column more.
     */
    private transient MergeState[][] horizontalBorders;

    private transient MergeState[][] horizontalGrid;

    private transient GridSpan[][] verticalGrid;

    /**
     * Scratch painter reused for every border description. Its contents are only valid until the
     * next setUniformBorders or setBorders call.
     */
    private transient BorderPainter borderRenderer;

    /**
     * Span cell of the subreport being rendered, from prepareSubreport until mergeSubreportRows
     * closes it.
     */
    private transient SpanCell activeSubreport;

    /**
     * Span cell of the current section. endSection gives it an end row; onSectionEnd removes it if
     * it is still set.
     */
    private transient SpanCell pendingCell;

    private int spanCount;

    /**
     * Set when the flush of the collected cells has to wait. finishFetch and flushSection act on
     * it.
     */
    private boolean flushDeferred2 = false;

    /**
     * Sizes of the three cellRows lists at startSection; onSectionEnd uses them to drop cells
     * added afterwards.
     */
    private int[] cellCountBuffer = new int[3];

    /**
     * Column count and row count of the block found by the last bestSpan call.
     */
    private int bestColSpan;

    private int bestRowSpan;

    private XlsDrawingWriter cellLayout2;

    /**
     * Set by drawImageCell on the main writer. The next flush then runs distributeRowHeights and
     * clears the flag.
     */
    private boolean hasImages;

    private boolean autoFit;

    private int measuredHeight;

    /**
     * Image created by createGraphics for the element painted next; exportValue takes it and sets
     * it back to null.
     */
    private transient Image pendingImage;

    private HashMap<String, Image> imageCache;

    /**
     * Set by onLoad. The next writeRowCells inserts the water mark row once and clears the flag,
     * and finishFetch writes rows for it even when no other row is pending.
     */
    private boolean waterMarkActive = false;

    /**
     * Height still to come before a keep-together run may be flushed; processSection maintains it.
     */
    private int remainingHeight;

    private CrossTab currentCrossTab;

    /**
     * Sections registered through addSection; startSection reserves sheet rows for them.
     */
    private Set<Section> sections3;

    /**
     * Reads the celltruncate and celldistribution configuration once per class load.
     */
    static
    {
        initCellTruncate();
        initStaticFormats();
    }

    /**
     * Font names for the generic families. resolveFontName indexes them by position in
     * GenericFamilies.GENERIC_FAMILY_NAMES, and every constructor reloads them from the
     * configuration with the given defaults.
     */
    static String[] defaultFontNames = new String[3];

    /**
     * Main writer constructor: loads the font mapping and the locale currency layout, binds the
     * engine and creates the stores that child writers later share.
     */
    XlsExportWriter( Engine engine )
    {
        Configuration config = ReportStartup.configuration;
        defaultFontNames[0] = config.get( ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman" );
        defaultFontNames[1] = config.get( ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial" );
        defaultFontNames[2] = config.get( ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New" );
        initCurrencyFormat();
        initEngine( engine );
        keepSubreportOnPage = true;
        footerRows = new ObjectList();
        stream = new MemoryStream();
        sheetOffsets = new IntList();
        recordIndexes = new IntArrayList();
        recordOffsets = new IntList();
        recordTexts = new StringList();
        recordSizes = new IntList();
        setRowHeightsOverride( new int[2] );
        rowHeightsOverride = new int[2];
        // Both override entries start at -1.
        for( int i = 0; i < 2; i++ )
        {
            rowHeightsOverride[i] = -1;
        }
    }

    /**
     * Child writer constructor. Only the font mapping is reloaded here; createChildRenderer then
     * hands over the shared lists and streams.
     */
    XlsExportWriter( XlsExportWriter source )
    {
        super( source );
        Configuration config = ReportStartup.configuration;
        defaultFontNames[0] = config.get( ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman" );
        defaultFontNames[1] = config.get( ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial" );
        defaultFontNames[2] = config.get( ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New" );
    }

    /**
     * Sets up layout state before rendering. Only the main writer (id 0) builds the sheet writer,
     * the layout, the row structures and the sheet name.
     */
    @Override
    protected void loadReport() throws ReportException
    {
        cellRenderer = ElementWriterHelper.create( this, new TextLineLayout( false, true ) );
        setCollectMode( true );
        setUnitScale( 1 );

        borderRenderer = new BorderPainter();
        // Read before initFonts, which sets the paper height to Integer.MAX_VALUE.
        leftMargin = getReportProperties().getPaperHeight();
        topMargin = getReportProperties().getPaperWidth();
        escapeBuffer = new StringBuilder();
        if( keepSubreportOnPage )
        {
            initFonts();
        }
        setPageSplitting( false );

        // Children get their sheet writer, lists and streams from createChildRenderer instead.
        if( id == 0 )
        {
            cellModel = new XlsSheetWriter( this, 8 );
            sheetStringRef = cellModel.addStringRef( getSheetName2() );

            layoutBuilder = new ExcelLayoutBuilder( this );
            // Without automatic cell height, evenOddPositions is switched off for the layout
            // computed below.
            if( !getReportProperties().autoCellHeight )
            {
                getReportProperties().evenOddPositions = false;
            }
            initDocumentProperties();
            // Runs after initDocumentProperties so the resolved mode decides whether the
            // singlecell flags are set.
            applyCellDistribution( layoutMode );

            // The builder is only needed for this computation and is released right after it.
            layoutBuilder.computeLayout();
            layoutBuilder = null;

            CellFormat2.resetState();

            // columnList and cells must exist here because initGroups clears them on the main
            // writer.
            columnList = new ObjectList();
            cells = new ArrayList<>();
            initGroups();

            // findLayout needs this map before the first cell is placed.
            positionMap = new IntObjectMap();

            readUserProperties();
            initSheetLayout();
            try
            {
                // A report title that is not blank becomes the sheet name after sanitizeSheetName.
                // Any failure keeps the default name and is only reported in debug mode.
                String reportTitle = getEngine().getReportTitle();
                if( reportTitle != null && reportTitle.trim().length() != 0 )
                {
                    sheetName = sanitizeSheetName( reportTitle );
                }
            }
            catch( Throwable e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Report titel is not set" );
                    BaseUtils.printStackTrace( e );
                }
            }
            // pendingList exists only in singlecell mode, and every access to it is guarded by the
            // same two flags.
            if( autoShift && shiftEnabled )
            {
                pendingList = new ObjectList();
            }
            imageCache = new HashMap<>();
        }
    }

    /**
     * Reads grouplevel and firstgroupassheets. With 3 groups, grouplevel 10 and firstgroupassheets
     * false, columnBase becomes 3 and needsRotation true; with firstgroupassheets true, the limit
     * is 2.
     */
    private void readUserProperties()
    {
        int groupCount = getGroupCount();
        // return when no groups
        if( groupCount < 1 )
        {
            return;
        }
        try
        {
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null )
            {
                keepFirstRows = "true".equals( userProperties.getProperty( "firstgroupassheets", "false" ) );

                String property = userProperties.getProperty( "grouplevel", "0" );
                try
                {
                    columnBase = Integer.parseInt( property );
                }
                catch( NumberFormatException e1 )
                {
                    // An unparsable level keeps the previous columnBase, which is 0 unless it was
                    // set before.
                    BaseUtils.error( "xls export can't parse int : " + property );
                }
            }
            else
            {
                columnBase = 0;
                keepFirstRows = false;
            }
            // return when we use no special group functions base and keepFirstRows
            if( columnBase < 1 && !keepFirstRows )
            {
                return;
            }

            // When the first group becomes separate sheets, its level is not available for
            // outlines, so one level less is allowed.
            int maxLevel = keepFirstRows ? groupCount - 1 : groupCount;
            if( columnBase > maxLevel )
            {
                columnBase = maxLevel;
            }
            // only rotate on base 1 and more
            if( columnBase > 0 )
            {
                needsRotation = true;
            }
            // limit the level to 7
            if( columnBase >= 8 )
            {
                columnBase = 7;
            }
        }
        catch( Throwable e1 )
        {
            BaseUtils.error( "xls export : can't read user properties " + e1.getMessage() );
        }
    }

    /**
     * Child writers share this writer's pending rows, sheet writer, string stream and its
     * bookkeeping lists, and its column and row layout data, so everything a subreport writes ends
     * up in the same workbook.
     */
    @Override
    protected ReportContext createChildRenderer()
    {
        XlsExportWriter child = new XlsExportWriter( this );
        child.footerRows = footerRows;
        child.cellModel = cellModel;
        child.stream = stream;
        child.sheetOffsets = sheetOffsets;
        child.recordIndexes = recordIndexes;
        child.recordOffsets = recordOffsets;
        child.recordTexts = recordTexts;
        child.recordSizes = recordSizes;
        child.setRowSpanInfo( rowBreaks );
        child.columnOffsets = columnOffsets;
        child.setRowHeightsOverride( rowHeightsOverride );
        child.setColumnWidths( columnWidths );
        child.leftMargin = leftMargin;
        child.topMargin = topMargin;
        child.keepSubreportOnPage = keepSubreportOnPage;
        child.extraStep = extraStep;
        return child;
    }

    @Override
    protected boolean isDeferredLayoutMode()
    {
        return true;
    }

    /**
     * Runs once on the main writer after all data. It flushes a deferred section, writes the
     * remaining rows or only the water mark, builds the workbook stream and wraps it with a Root
     * Entry into the container from OleDocumentBuilder, which becomes the page data.
     */
    @Override
    protected void finishFetch() throws ReportException
    {
        if( id != 0 )
        {
            return;
        }

        if( cellModel == null )
        {
            return;
        }
        if( flushDeferred2 )
        {
            // A deferred flush has to run before the pending rows are written.
            flushSection( false );
        }
        // Finish the cell model and write the data to the page output.

        int size = footerRows.size();
        if( size > 0 || waterMarkActive )
        {
            // flushRecords also runs with no rows while the water mark still has to be written.
            flushRecords( size, true );
        }

        ObjectList rootEntry = new ObjectList();
        // This local stream is the sheet writer's output and hides the field of the same name that
        // holds the string records.
        MemoryStream stream = cellModel.buildStream();

        XlsEscherRecord ck1 = new XlsEscherRecord( "Root Entry", null, 0, (short)5 );
        ck1.blipRef = 1;
        rootEntry.addElement( ck1 );

        XlsEscherRecord ck2 = new XlsEscherRecord( "Workbook", stream, 1, (short)2 );
        rootEntry.addElement( ck2 );

        OleDocumentBuilder container = new OleDocumentBuilder( 1, rootEntry );
        MemoryStream b3 = container.getDocument();

        // With no page yet, the document is added as page data at y 0; otherwise it replaces page
        // 1.
        if( getPages().getPageCount() == 0 )
        {
            addPageData( b3, 0 );
        }
        else
        {
            setPageData( 1, b3 );
        }
    }

    @Override
    protected void writePage( boolean evenPage ) throws ReportException
    {
        // Child writers add an empty page at their current y; the main writer produces its output
        // in finishFetch instead.
        if( id != 0 )
        {
            addPageData( new MemoryStream(), getCurrentPageY() );
        }
    }

    /**
     * Returns the index of an XF record with the given number format and no borders, adding one if needed.
     */
    private int findOrAddXf( int format )
    {
        // Linear search over the sheet writer's format list. Indexes are list positions plus 15,
        // so a match at position 2 returns 17 and a format appended to a list of 20 returns 35.
        int flagsA = 0;
        int flagsB = 0;
        int typeCode = 0x20;
        int borderA = 0, borderB = 0, borderC = 0;

        ObjectList list = getRowList();
        for( int k = 0; k < list.size(); k++ )
        {
            com.inet.report.CellFormat cellFormat = (com.inet.report.CellFormat)list.elementAt( k );
            if( cellFormat.matchesBasic( flagsA, flagsB, typeCode, format, borderA, borderB, borderC ) )
            {
                return k + 15;
            }
        }

        com.inet.report.CellFormat cellFormat = new com.inet.report.CellFormat( flagsA, flagsB, typeCode, format );
        cellFormat.setOffsets( borderA, borderB, borderC );
        list.addElement( cellFormat );
        return list.size() - 1 + 15;
    }

    /**
     * Returns the XF record indexes for a run of cells with the given alignment, font, format and border
     * lines, adding missing records.
     */
    private int[] createBorderXfs( int vertical, int rotation, int valueType, int horizontal, boolean wrap, boolean drawTop,
                                   boolean drawBottom, int fontIndex, int styleIndex, int borderColor, int formatIndex,
                                   int topBorder, int bottomBorder, int leftBorder, int rightBorder, int cellCount )
    {
        // A color index of 0 is replaced by 64 before use.
        int colorIndex = cellModel.getColorIndex( borderColor, true );
        if( colorIndex == 0 )
        {
            colorIndex = 64;
        }
        // Bottom and right lines use the color shifted by 7 bits, so color index 10 becomes 1280
        // and can be ORed with the other color in the same word.
        int shiftedColor = colorIndex << 7;
        // numbers without alignment are aligned right
        if( horizontal == 0 && valueType == 6 )
        {
            horizontal = 3;
        }
        int alignFlags = com.inet.report.CellFormat.alignmentFlags( horizontal, vertical, rotation, wrap );
        int[] xfIndexes = new int[cellCount];
        int[] borderFlags = new int[cellCount];
        int[] verticalLineColors = new int[cellCount];
        int[] horizontalLineColors = new int[cellCount];
        for( int k = 0; k < cellCount; k++ )
        {
            borderFlags[k] = 0;
            verticalLineColors[k] = 0;
            horizontalLineColors[k] = 0;
        }
        // Top and bottom lines apply to every cell of the run, the left line only to the first
        // cell and the right line only to the last. With all four set and three cells, the flags
        // are 0x1101, 0x1100 and 0x1110.
        if( topBorder != 0 && drawTop )
        {
            for( int k = 0; k < cellCount; k++ )
            {
                borderFlags[k] = 0x100;
                horizontalLineColors[k] = colorIndex;
            }
        }
        if( bottomBorder != 0 && drawBottom )
        {
            for( int k = 0; k < cellCount; k++ )
            {
                borderFlags[k] |= 0x1000;
                horizontalLineColors[k] |= shiftedColor;
            }
        }
        if( leftBorder != 0 )
        {
            borderFlags[0] |= 1;
            verticalLineColors[0] = colorIndex;
        }
        if( rightBorder != 0 )
        {
            borderFlags[cellCount - 1] |= 0x10;
            verticalLineColors[cellCount - 1] |= shiftedColor;
        }
        // Each cell reuses an equal format or appends a new one; the index is offset by 15 as in
        // findOrAddXf.
        for( int k = 0; k < cellCount; k++ )
        {
            ObjectList list = getRowList();
            int index = 0;
            for( ; index < list.size(); index++ )
            {
                if( ((com.inet.report.CellFormat)list.elementAt( index )).matchesBasic( fontIndex, styleIndex, alignFlags, formatIndex, borderFlags[k], verticalLineColors[k], horizontalLineColors[k] ) )
                {
                    break;
                }
            }
            if( index < list.size() )
            {
                xfIndexes[k] = index + 15;
            }
            else
            {
                com.inet.report.CellFormat cellFormat = new com.inet.report.CellFormat( fontIndex, styleIndex, alignFlags, formatIndex );
                cellFormat.setOffsets( borderFlags[k], verticalLineColors[k], horizontalLineColors[k] );
                list.addElement( cellFormat );
                xfIndexes[k] = list.size() - 1 + 15;
            }
        }
        return xfIndexes;
    }

    /**
     * Returns the index of the font record for the element and remembers the height of its font.
     */
    private int getFontIndex( AbstractFontElement element )
    {
        // Besides returning the font record index, this sets fontHeight to the ascent plus descent
        // plus leading of the mapped font and, in auto-fit mode, sets measuredHeight.
        int color = element.resolveFontColor( this );
        int bold = 0;
        String fontName = ElementTextStyles.getFontName( element );
        int fontSize = element.resolveFontSize( this );
        int fontStyle = ElementTextStyles.getFontStyle( element );
        String mappedName = mapFontName( fontName );
        // Metrics come from the shared layout font cache for the mapped name, the size and the
        // style.
        LayoutFont layoutFont = LayoutCacheProvider.getInstance().getFontCache().getFont( mappedName, fontSize, fontStyle, false );
        fontHeight = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
        if( element.resolveBold( this ) )
        {
            bold = 1;
        }
        boolean underline = element.resolveUnderline( this );
        int fontSize2 = element.resolveFontSize( this );
        int fontStyle2 = ElementTextStyles.getFontStyle( element );
        if( isAutoFit() )
        {
            measuredHeight = element.resolveFontMetrics( this ).getHeight();
        }
        // getCellModel goes to the main writer, so font records are shared with subreports.
        return getCellModel().findOrAddFont( color, mappedName, bold, underline, fontSize2, fontStyle2 );
    }

    /**
     * Returns the number format index for the value type of the element.
     */
    private int getFormatIndex( AbstractValueElement element, int valueType, int formatHint )
    {
        int formatIndex = 0;
        // Value types follow renderField: 6 for numbers, 8 for Boolean, 9 for java.sql.Date, 10
        // for java.sql.Time and 15 for java.util.Date. Booleans and all other types use format 0.
        switch( valueType )
        {
            case 6:
                formatIndex = CellFormat2.getNumberFormatIndex( this, element, formatHint );
                break;
            case 8:
                formatIndex = 0;
                break;
            case 9:
            case 10:
            case 15:
                formatIndex = CellFormat2.getDateTimeFormatIndex( this, element, valueType );
                break;
            default:
                break;
        }
        return formatIndex;
    }

    /**
     * Reads the currency symbol, fraction digits and the layout of negative currency values of the locale.
     */
    private void initCurrencyFormat()
    {
        try
        {
            // If the locale's currency format is not a DecimalFormat, the cast fails, the failure
            // is caught, and the defaults stay: borderWidth2 3 and borderHeight 1.
            DecimalFormat currencyInstance = (DecimalFormat)NumberFormat.getCurrencyInstance( exportLocale );
            DecimalFormatSymbols decimalFormatSymbols = currencyInstance.getDecimalFormatSymbols();
            currencySymbol = decimalFormatSymbols.getCurrencySymbol();
            currencyFractionDigits = currencyInstance.getMaximumFractionDigits();
            char minusSign = decimalFormatSymbols.getMinusSign();
            String negativePrefix = currencyInstance.getNegativePrefix();
            String negativeSuffix = currencyInstance.getNegativeSuffix();
            borderWidth2 = 3;
            int symbolInPrefix = negativePrefix.indexOf( currencySymbol );
            int symbolInSuffix = negativeSuffix.indexOf( currencySymbol );
            int minusInPrefix = negativePrefix.indexOf( minusSign );
            int minusInSuffix = negativeSuffix.indexOf( minusSign );
            int openBracket = negativePrefix.indexOf( '(' );
            int closeBracket = negativeSuffix.indexOf( ')' );
            // Negative amounts without a minus sign but with brackets get borderHeight 3, and
            // borderWidth2 1 when the symbol is in the prefix, as with prefix "($" and suffix ")".
            if( minusInPrefix == -1 && minusInSuffix == -1 )
            {
                if( openBracket != -1 && closeBracket != -1 )
                {
                    if( symbolInPrefix != -1 )
                    {
                        borderWidth2 = 1;
                    }
                    borderHeight = 3;
                }
            }
            else if( symbolInPrefix != -1 )
            {
                // Minus sign and symbol both in the prefix: a symbol first, as in "$-", gives 0,
                // and a minus first, as in "-$", gives 1. A symbol in the prefix without a minus
                // there also gives 0.
                if( minusInPrefix != -1 )
                {
                    if( symbolInPrefix < minusInPrefix )
                    {
                        borderWidth2 = 0;
                    }
                    else
                    {
                        borderWidth2 = 1;
                    }
                }
                else
                {
                    borderWidth2 = 0;
                }
            }
            else if( minusInPrefix != -1 )
            {
                // A minus in the prefix with the symbol in the suffix after its first character
                // sets currencyNeedsPadding.
                if( symbolInSuffix > 0 )
                {
                    currencyNeedsPadding = true;
                }
            }
            else if( minusInSuffix < symbolInSuffix )
            {
                // Reached only when both signs are in the suffix with the minus first. Anything
                // between them turns padding on: suffix "- $" has the minus at 0 and the symbol at
                // 2.
                borderWidth2 = 2;
                if( symbolInSuffix > minusInSuffix + 1 )
                {
                    currencyNeedsPadding = true;
                }
                borderHeight = 2;
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "xls export: cannot cast in decimal format" );
            }
        }
    }

    @Override
    protected int writeText( Text text, int offset ) throws ReportException
    {
        // Text objects go to writeTextContent with fixedLayout cleared, while renderField sets
        // that flag for fields.
        prepareElement( text );
        fixedLayout = false;
        return writeTextContent( text, offset, 0, true );
    }

    /**
     * Writes the header of the shared string table; the counts are replaced later.
     */
    private void writeSharedStringsHeader()
    {
        // Record header with a zero length placeholder at offset 2, followed by two zero counts at
        // offsets 4 and 8. writeDataRecords fills in the length and writeSheetOffsets the counts.
        stream.writeInversShort( 252 );
        stream.writeInversShort( 0 );
        stream.writeInverseInt( 0 );
        stream.writeInverseInt( 0 );
    }

    /**
     * Write the whole stream of collected data to the output stream
     */
    void writeSheetOffsets( MemoryStream target )
    {
        // Nothing is written when no string was ever stored.
        if( stream.size() == 0 )
        {
            return;
        }
        // Closes the length of the last open record before the data is copied.
        writeDataRecords();
        int offsetCount = recordOffsets.size();
        // Writes the call count into offset 4 and sheetOffsets.size() into offset 8 of the header.
        // The value comes first and the position second, matching how finishRecordBlock calls
        // replaceWord.
        stream.replaceDWord( sizeFieldOffset, 4 );
        int currentOffset = sheetOffsets.size();
        stream.replaceDWord( currentOffset, 8 );

        // Length of target before the data. It is added to each stored offset so the offset points
        // into target.
        int size = target.size();

        // write the data to the main buffer
        stream.writeTo( target );

        // write the offset records
        int remaining = offsetCount;
        // The first block holds at most 1027 entries of 8 bytes after a 2-byte field, and later
        // blocks at most 1028. For 2000 entries that is 1027, then 973 in a continuation block of
        // length 7784.
        int chunk = Math.min( 1027, remaining );

        target.writeInversShort( 0xFF );
        target.writeInversShort( chunk * 8 + 2 );
        target.writeInversShort( 0x08 );

        int offsetIdx = 0;
        while( remaining > 0 )
        {
            for( int k = offsetIdx; k < offsetIdx + chunk; k++ )
            {
                int loc = recordOffsets.elementAt( k );
                int size2 = recordSizes.elementAt( k );
                // A difference that is not positive stops the writing after an error is logged;
                // the entries written so far stay.
                if( loc - size2 <= 0 )
                {
                    BaseUtils.error( "XLS : offset loc<=0" );
                    return;
                }
                target.writeInverseInt( loc + size );

                target.writeInversShort( loc - size2 );
                target.writeInversShort( 0 );
            }
            if( chunk >= remaining )
            {
                break;// all offsets written
            }
            int next = 1028;
            remaining -= chunk;
            offsetIdx += chunk;
            chunk = Math.min( next, remaining );

            target.writeInversShort( 0x3C );
            target.writeInversShort( chunk * 8 );
        }
    }


    /**
     * Group name used as the sheet key when firstgroupassheets is on. recreateCache asks for a new
     * sheet at the next page request and is cleared after that request.
     */
    private transient String cacheKey;

    private boolean recreateCache = false;

    /**
     * the font indices of all written string records<br>
     * if a record has no font indices, the elementAt() == null
     */
    private IntArrayList stringFontRuns;

    /**
     * pageStart of every 8th string record, kept alongside recordSizes.
     */
    private IntList recordStarts;

    /**
     * Stream position where the current record begins. recordPos is its payload length so far: the
     * stream size minus pageStart minus the 4-byte header.
     */
    private int pageStart;

    private int recordPos;

    /**
     * Concatenated texts of the record being written. findStringRecord compares against it, so it
     * must hold the new text before that call.
     */
    private StringBuilder stringBuffer;

    /**
     * End y of the last row seen by writeRowCells, used to compute row indents.
     */
    private int lastRowEnd = 0;

    /**
     * Height that growing fields take when it is larger than their own.
     */
    private transient int maxCellHeight;

    /**
     * 1 while a group section is rendered, otherwise 0.
     */
    private int sectionFlag = 0;

    private int columnIndex;

    /**
     * Absolute y of the current section: sectionOffset plus the page y at startSection.
     */
    private int baseOffset;

    /**
     * Base row given to the next value cell in auto-fit mode, then reset to 0.
     */
    private int pendingRowBase;

    /**
     * Font, format, alignment, rotation and wrap settings of one cell. measureCells passes fontId,
     * alignment, alignment2, bottomEdge and wrapText to measureCellRange in that order. The
     * element constructor derives them; the int constructor takes them in the order settings,
     * rotation, font, alignment.
     */
    class CellFormat
    {
        private int fontId;

        private int alignment;

        private int alignment2;

        private int bottomEdge;

        private boolean wrapText;

        CellFormat( AbstractFontElement fontElement, int valueType, int settings, int field )
        {
            bottomEdge = ReportElementIo.resolveTextRotation( (TextProperties)fontElement );
            alignment2 = settings;
            fontId = resolveFontId( fontElement );
            // Text (value type 11) gets format 0 without resolving one.
            alignment = valueType == 11
                    ? 0
                    : resolveValueFormat( (AbstractValueElement)fontElement, valueType, field );
        }

        CellFormat( int settings, int rotation, int font, int alignment )
        {
            bottomEdge = rotation;
            alignment2 = settings;
            fontId = font;
            this.alignment = alignment;
        }

    }

    /**
     * State of one grid slot. anchorCell is the element that owns it, cellValues the picture cells
     * that start there, and dirty marks the slot where an element begins. connected is cleared by
     * disconnect, and lastIndex keeps the index of the last element covering the slot, which
     * buildRows passes on as the cell's fill.
     */
    static class CellState
    {
        private ArrayList<ValueCell> cellValues;

        private CellElement anchorCell;

        private boolean dirty = false;

        private boolean connected = true;

        private int lastIndex = -1;

        private void refresh()
        {
            anchorCell = null;
            dirty = false;
            connected = true;
            lastIndex = -1;
            cellValues = null;
        }
    }

    /**
     * Border data for the columns of one anchored cell. Top edges per column are in cellIndexes
     * and cellXfIndexes, bottom edges in cellFlags and bottomY, the left edge in cursor and
     * colIndex, and the right edge in lastA and lastB. colFlag is true only while buildRows is on
     * the cell's last row, so bottom edges are drawn there alone.
     */
    static class CellBuffer
    {
        private boolean initialized = false;

        private boolean colFlag = false;

        private int cellCount;

        private int[] cellIndexes;

        private int[] cellXfIndexes;

        private int[] cellFlags;

        private int[] bottomY;

        private int cursor;

        private int colIndex;

        private int lastA;

        private int lastB;

        /**
         * initialize the buffer, i.e. create the arrays
         * 
         * @param numberofcells
         *            the buffer size
         */
        private void init( int numberofcells )
        {
            if( cellIndexes == null || cellIndexes.length < numberofcells )
            {
                cellIndexes = new int[numberofcells];
                cellXfIndexes = new int[numberofcells];
                cellFlags = new int[numberofcells];
                bottomY = new int[numberofcells];
            }

            // initialize array
            for( int i = 0; i < numberofcells; i++ )
            {
                cellIndexes[i] = 0;
                // A color of -1 means none; a style of 0 means no line.
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            cellCount = numberofcells;
        }

    }

    /**
     * Gap after one row inside a band. start is the row's position in columnList, end its y,
     * minValue the y of the following row, and maxValue the number of rows to insert into the gap.
     */
    private static class ColumnSpan
    {
        private int start = -1;

        private int end;

        private int minValue;

        private int maxValue;

        ColumnSpan( int start, int index )
        {
            this.start = start;
            this.end = index;
        }

        private int width;
    }

    /**
     * write one string record
     * 
     * @param theStringRecords
     *            the texts of the record
     * @param stringFonts
     *            the font indices of the formatting runs, can be null
     * @param hasDoubleByte
     *            true, if the texts are to be written with double byte chars
     * @return the index of the string record
     */
    private int writeStringRecord( StringList theStringRecords, IntList stringFonts, boolean hasDoubleByte )
    {
        // Child writers store their texts in the main writer's table, so each text is kept once
        // per workbook.
        if( id != 0 )
        {
            return ( (XlsExportWriter)getMainRenderer() ).writeStringRecord( theStringRecords, stringFonts, hasDoubleByte );
        }

        int recOff = -1;

        int recStrings = theStringRecords.size();
        int fonts = stringFonts == null ? 0 : stringFonts.size();
        // fonts.length must be strings.length-1 or = 0
        if( recStrings != fonts + 1 && recStrings != 0 )
        {
            // A record with n texts needs n-1 font runs; otherwise both are cut to fit, so 4 texts
            // with 2 fonts become 3 texts with 2 runs.
            BaseUtils.error( "excel export: fonts count: " + fonts + ";  texts count: " + recStrings );
            recStrings = Math.min( recStrings, fonts + 1 );
            fonts = recStrings - 1;
        }

        // limit the record to 127 strings
        if( theStringRecords.size() > 127 )
        {
            // More than 127 texts are cut to 127 texts and 126 runs, which shrinks the caller's
            // lists.
            recStrings = 127;
            theStringRecords.setSize( recStrings );
            fonts = 126;
            if( stringFonts != null )
            {
                stringFonts.setSize( fonts );
            }
        }

        // sanitize the strings: remove tabs and convert line separators
        sanitizeStrings( theStringRecords );

        boolean hasWide = hasDoubleByte;
        // the string we will write
        if( stringBuffer == null )
        {
            stringBuffer = new StringBuilder();
        }
        else
        {
            stringBuffer.setLength( 0 );
        }
        for( int i = 0; i < recStrings; i++ )
        {
            String str = theStringRecords.elementAt( i );
            stringBuffer.append( str );
        }
        // hash of the whole text
        int stringIndex = stringBuffer.toString().hashCode();
        // The hash only narrows the search, since findStringRecord also compares the full text.
        // The counter grows for every stored or reused text and is read by writeSheetOffsets.
        sizeFieldOffset++;

        // search string in the written records
        if( stream.size() == 0 )
        {
            // On an empty stream, writeBofRecord starts the output and there is nothing to search
            // yet.
            writeBofRecord();
        }
        else
        {
            // A match returns the existing index and writes nothing.
            recOff = findStringRecord( stringIndex, stringFonts );
            if( recOff != -1 )
            {
                return recOff;
            }
        }

        // we have not found the string record index => create new SST stuff
        // find the encoding
        for( int i = 0; i < recStrings && !hasWide; i++ )
        {
            // The wide check runs only when the caller did not already ask for double-byte
            // characters.
            String str = theStringRecords.elementAt( i );
            // test for double byte char
            hasWide = containsWideChar( str );
        }

        // get the pagetype
        int pageType = 0;

        if( recStrings > 1 ) // only rich-text, when our string has at least one formatting different to the default
        {
            pageType += 8;
        }

        // test StringFlag, i.e. encoding
        if( hasWide )
        {
            // Adding 8 marks formatting runs and adding 1 marks double-byte characters; two runs
            // of wide text give 9.
            pageType += 1;
        }

        // store the string...
        int offset = 0;
        int recLength = stringBuffer.length();
        int recordCount;

        // Runs at least once, so an empty text still gets its length and flag.
        while( recLength > 0 || offset == 0 )
        {
            // storage for string chars
            recordCount = 3;
            // Bytes needed before any characters: 3, plus 2 on the first piece, plus 2 more when
            // runs follow. If they do not fit in what is left of the 8224-byte record, a new
            // record is started.
            if( offset == 0 )
            {
                recordCount += 2;// length of the first writed string in Record
                if( fonts > 0 )
                {
                    recordCount += 2; // size of formatting runs
                }
            }
            recordPos = stream.size() - pageStart - 4;

            if( recordCount > 8224 - recordPos )
            {
                finishRecordBlock();
            }
            if( offset == 0 )
            {
                // The new text's index is the number of texts stored so far.
                recOff = recordOffsets.size();
                // remember the stream position of every 8th string
                if( recOff % 8 == 0 )
                {
                    // Record indexes 0, 8, 16 and so on get their stream position and record start
                    // noted.
                    recordSizes.addElement( stream.size() );
                    recordStarts.addElement( pageStart );
                }
                // 2 length of the first written string string in Record
                stream.writeInversShort( recLength );
                stream.write( pageType );
                // An empty text writes only its length and flag.
                if( recLength == 0 )
                {
                    break;
                }
                if( fonts > 0 )
                {
                    stream.writeInversShort( fonts );
                }
            }
            else
            {
                // continued strings has always encoding
                stream.write( pageType & 0x1 );
            }
            recordPos = stream.size() - pageStart - 4;
            recordCount = 8224 - recordPos;
            // Characters that fit in this record: with 8000 bytes used, 224 remain, enough for 224
            // single-byte or 112 double-byte characters. The rest continues in the next record.
            recordCount = hasWide ? recordCount / 2 : recordCount;
            int sp = Math.min( recLength, recordCount );
            writeCharacters( stream, stringBuffer, offset, sp, hasWide );
            offset += sp;

            recLength -= sp;
        }

        // Runs take 4 bytes each: the character offset where text i+1 starts and the font of run
        // i. For texts "ab", "cde", "f" with fonts 5 and 7, the runs are (2,5) and (5,7). Runs
        // that do not fit continue in a new record.
        offset = 0;
        int j = 0;
        int flen = fonts;
        while( flen > 0 )
        {
            recordPos = stream.size() - pageStart - 4;
            recordCount = 8224 - recordPos; // free
            recordCount = recordCount / 4; // records per piece
            int sp = Math.min( flen, recordCount );
            for( int i = 0; i < sp; i++ )
            {
                offset += theStringRecords.elementAt( i + j ).length();
                stream.writeInversShort( offset );
                stream.writeInversShort( stringFonts.elementAt( i + j ) );
            }
            recordPos = stream.size() - pageStart - 4;
            j += sp;
            flen -= sp;
            if( flen > 0 )
            {
                finishRecordBlock();
            }
        }
        // save offset and fonts
        recordOffsets.addElement( stringIndex );
        // The hash, text and runs are stored at the new index so findStringRecord can match later
        // calls.
        recordTexts.addElement( stringBuffer.toString() );
        if( stringFonts == null || stringFonts.size() == 0 )
        {
            stringFontRuns.addElement( null );
        }
        else
        {
            stringFontRuns.addElement( stringFonts.toArray() );
        }

        recordPos = stream.size() - pageStart - 4;

        return recOff;
    }

    private void finishRecordBlock()
    {
        // Writes the payload length into the open record's length field, then starts a new record
        // at the end of the stream with a placeholder length and an empty payload.
        stream.replaceWord( recordPos, pageStart + 2 );
        pageStart = stream.size();
        stream.writeInversShort( 0x3C );
        stream.writeInversShort( 0x2020 );
        recordPos = 0;
    }

    /**
     * find a string record<br>
     *
     * @param theOffset
     *            the hash code of the text
     * @param theStringFonts
     *            the font indices of the formatting runs, can be null
     * @return the index of the string record with this hash code and these font indices or -1
     *         if this record doesn't exist
     */
    private int findStringRecord( int theOffset, IntList theStringFonts )
    {
        // Linear scan over all written strings; a hit needs the same text and either null fonts on
        // both sides or the same font indices in the same order.
        for( int i = 0; i < recordOffsets.size(); i++ )
        {
            // Both an equal hash and an equal text are required; the text comes from stringBuffer,
            // which writeStringRecord has just filled.
            if( theOffset == recordOffsets.elementAt( i ) && stringBuffer.toString().equals( recordTexts.elementAt( i ) ) )
            {
                int[] thisStringFonts = stringFontRuns.elementAt( i );
                if( theStringFonts == null )
                {
                    if( thisStringFonts == null )
                    {
                        return i;
                    }
                }
                else
                {
                    if( thisStringFonts != null && theStringFonts.size() == thisStringFonts.length )
                    {
                        int j = 0;
                        for( ; j < thisStringFonts.length; j++ )
                        {
                            if( theStringFonts.elementAt( j ) != thisStringFonts[j] )
                            {
                                break;
                            }
                        }
                        if( j == thisStringFonts.length )
                        {
                            return i;
                        }
                    }
                }
            }
        }
        // the string is not in the list of records
        return -1;
    }

    private void writeCharacters( MemoryStream memoryStream, StringBuilder stringBuffer, int offset, int sp,
                                  boolean isDoubleByte )
    {
        int end = offset + sp;
        // Writes sp characters starting at offset, two bytes each when wide and one otherwise.
        // Callers choose wide mode when any character is above 0xFF.
        for( int idx = offset; idx < end; ++idx )
        {
            char chr = stringBuffer.charAt( idx );
            if( isDoubleByte )
            {
                memoryStream.writeInversShort( (short)chr );
            }
            else
            {
                memoryStream.write( chr );
            }
        }
    }

    /**
     * sanitize the strings: remove tabs and convert line separators
     * 
     * @param recordslist
     *            list
     */
    private void sanitizeStrings( StringList recordslist )
    {
        int recordCount = recordslist.size();
        for( int i = 0; i < recordCount; i++ )
        {
            boolean changed = false;
            String str = recordslist.elementAt( i );
            if( str.indexOf( '\t' ) != -1 )
            { // remove the tabs, we can't represent tabs in xls
                str = str.replace( '\t', ' ' );
                changed = true;
            }
            // normalizeLineBreaks returns null when there is no carriage return, so a text changed
            // only by the tab replacement is stored through the changed flag.
            String newStr = normalizeLineBreaks( str );
            if( newStr != null )
            {
                recordslist.setElementAt( newStr, i );
            }
            else if( changed )
            {
                recordslist.setElementAt( str, i );
            }
        }
    }

    /**
     * Normalize the line breaks.<br>
     * <br>
     * If the string has no <code>[LF]</code>, all <code>[CR]</code> are changed to <code>[LF]</code>.
     * 
     * @param s
     *            the string to change
     * @return the changed string or <code>null</code> if the string has no <code>[CR]</code>.
     */
    String normalizeLineBreaks( String s )
    {
        if( s.indexOf( "\r" ) != -1 )
        { // do we have an \r ?
            if( s.indexOf( "\n" ) == -1 )
            {
                // If no '\n' is in the text then replace all '\r' with '\n'.
                return s.replace( '\r', '\n' );
            }
            // With both kinds present, each CR-LF or LF-CR pair becomes one line feed, while
            // repeated equal characters stay separate breaks: "a\r\n\nb" gives "a\n\nb".
            boolean markedLineBreak = false;
            char ap = ' ';
            char fancyLineBreak = ' ';
            final StringBuilder sb = new StringBuilder(); // Result
            int sl = s.length(); // The length of the string
            for( int c = 0; c < sl; c++ )
            {
                ap = fancyLineBreak;
                fancyLineBreak = s.charAt( c );
                switch( fancyLineBreak )
                {
                    case '\r':
                    case '\n':
                        if( markedLineBreak )
                        {
                            // check the double combined line breaks
                            if( ( ap == '\r' || ap == '\n' ) && ap != fancyLineBreak )
                            {
                                // remove it
                                markedLineBreak = false;
                                break;
                            }
                        }
                        else
                        {
                            markedLineBreak = true;
                        }
                        sb.append( '\n' );
                        break;
                    default:
                        markedLineBreak = false;
                        sb.append( fancyLineBreak );
                        break;
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * write back the size of the current record
     */
    private void writeDataRecords()
    {
        // Writes the current payload length into the open record; needed before the stream is
        // copied out.
        stream.replaceWord( recordPos, pageStart + 2 );
    }

    private void setElementOffset( Element e )
    {
        // imageCount becomes the element's absolute y.
        imageCount = e.y + baseOffset;
    }

    private void resetStringBuffer()
    {
        if( textBuffer == null )
        {
            textBuffer = new StringBuilder();
        }
        else
        {
            textBuffer.setLength( 0 );
        }
    }

    /**
     * test a string, if it contains double byte chars
     *
     * @param s
     *            the string to test
     * @return true, if the string contains
     */
    static boolean containsWideChar( String s )
    {
        for( int i = 0; i < s.length(); i++ )
        {
            // Any character above 0xFF needs double-byte storage.
            if( s.charAt( i ) > 0xFF )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Method that renders a field.
     * 
     * @param f
     *            Field
     * @param layoutY
     *            the y position for the layout of text fields
     * @return the bottom of the field or 0 if the field is not rendered
     * @throws ReportException
     *             throws an exception if a format can not be applied.
     */
    @Override
    protected int renderField( final FieldElement f, int layoutY ) throws ReportException
    {
        // Fields are laid out at fixed positions; writeText clears this flag for text objects.
        fixedLayout = true;
        Object value = null;
        int type = 11; // text
        // Bottom of the field, returned when nothing is written because the value is null or empty
        // text; suppression returns 0 instead.
        int height = f.y + f.getHeight();
        int fixDigits = 0;
        int align = RenderingHelper.getHorAlign( f );
        CrossTabFormat crosstabFormat = null;
        int stringLength = 0;
        int flag = 0;
        try
        {
            Field field = f.getField();
            value = getReportData().getFieldValue( false, field );
            value = FormulaEvaluator.applyFormatFormula( f.getManualFormatFormula(), value, f.getField() );
            if( value == null )
            {
                return height;
            }
            // A negative zero becomes 0.0: doubleToLongBits(-0.0) is not 0, so the sign would
            // otherwise show.
            if( value instanceof Number )
            {
                double value2 = ( (Number)value ).doubleValue();
                if( value2 == 0 )
                {
                    // suppress negative 0
                    if( Double.doubleToLongBits( value2 ) != 0 )
                    {
                        value = new Double( 0.0 );
                    }
                }
            }
            // Non-numbers are classified by their class. Numbers, and values of fields with value
            // type 7, take the number branch.
            if( !( value instanceof Number ) && ( field == null || field.valueType != 7 ) )
            {
                if( value instanceof Date )
                {
                    type = 9;
                }
                else if( value instanceof Time )
                {
                    type = 10;
                }
                else if( value instanceof java.util.Date )
                {
                    type = 15;
                }
                else if( value instanceof Boolean )
                {
                    type = 8;
                }
                else
                {
                    String txt;
                    if( value instanceof String )
                    {
                        txt = (String)value;
                    }
                    else
                    {
                        // Other objects are formatted to text only to find out whether anything
                        // would show.
                        txt = f.formatValue( this, value );
                    }
                    stringLength = txt.length();

                    if( stringLength == 0 )
                    {
                        return height;
                    }
                }
            }
            else
            {
                // Computed before the type checks so that NaN and infinite values can clear it.
                boolean intDecimals = usesThousandsSeparator( f );
                if( f.getSuppressIfZero() )
                {
                    if( ExcelCell.isZero( value ) )
                    {
                        return 0;
                    }
                }
                // Numbers without alignment are right aligned (3), except for field type 12, which
                // gets 1.
                if( align == 0 )
                {
                    if( field.type == 12 )
                    {
                        align = 1;
                    }
                    else
                    {
                        align = 3;
                    }
                }
                type = 6; // number
                if( value instanceof Double )
                {
                    final Double d = (Double)value;
                    // NaN becomes empty text and infinities become the text ? or -?, so they never
                    // reach a number format.
                    if( d.isNaN() )
                    {
                        type = 11;
                        value = "";
                        intDecimals = false;
                    }
                    else if( d.isInfinite() )
                    {
                        type = 11;
                        if( d.doubleValue() != Double.NEGATIVE_INFINITY )
                        {
                            value = "?";
                        }
                        else
                        {
                            value = "-?";
                        }
                        intDecimals = false;
                    }
                    else
                    {
                        // fixDigits selects the number type for formatNumber: 2 for Double, 1 for
                        // Float, 3 for BigDecimal. Other numbers are written without it.
                        fixDigits = 2;
                    }
                }
                else if( value instanceof Float )
                {
                    final Float f2 = (Float)value;
                    if( f2.isNaN() )
                    {
                        type = 11;
                        value = "";
                        intDecimals = false;
                    }
                    if( f2.isInfinite() )
                    {
                        type = 11;
                        if( f2.floatValue() != Float.NEGATIVE_INFINITY )
                        {
                            value = "?";
                        }
                        else
                        {
                            value = "-?";
                        }
                        intDecimals = false;
                    }
                    else
                    {
                        fixDigits = 1;
                    }
                }
                else if( value instanceof BigDecimal )
                {
                    fixDigits = 3;
                }
                if( intDecimals )
                {
                    // The number of thousands groups becomes the format hint of the cell format.
                    flag = countThousandsGroups( (Number)value );
                }
            }
        }
        catch( Throwable ex )
        {
            // Errors are logged and stored on the engine; rendering goes on with the type and
            // value reached so far.
            BaseUtils.printStackTrace( ex );
            String s = String.valueOf( ex.getMessage() );
            getEngine().setErrorMsg( s );
        }

        // attachedObject holds the previous record's value, so an equal value means the field is
        // skipped and 0 returned.
        if( RenderingHelper.isSuppressIfDuplicated( f ) )
        {
            boolean isEqual = true;
            if( getFormulaContext() != null )
            {
                isEqual = 0 == getFormulaContext().getComparator().compare( f.attachedObject, value );
            }

            else
            {
                isEqual = 0 == FormulaCalendarUtil.compareValues( f.attachedObject, value );
            }
            if( isEqual )
            {
                // the field content is the same as previous. do not render it
                return 0;
            }
        }
        setElementOffset( f );
        // format fixed point numbers
        if( type == 6 && fixDigits != 0 )
        {
            value = formatNumber( f, value, fixDigits );
        }
        switch( type )
        {
            case 6:
            case 8:
            case 9:
            case 10:
            case 15:
            {
                // The previous value moves to attachedData, and the current one becomes the
                // comparison value for the next record.
                f.attachedData = f.attachedObject;
                f.attachedObject = value;
                /*
                 * borders
                 */
                CellBorderSet borderSet = resolveBorderSet( f, true );
                // The header border set gives the start column and the footer set the end column.
                // Without them the element is a cross-tab cell whose CrossTabFormat holds the
                // start column in its bottom border and the end column in its padding.
                int topEdge = 0;
                if( borderSet != null )
                {
                    topEdge = borderSet.lookup( currentRow, currentColumn, columnIndex );
                }
                else
                {
                    crosstabFormat = (CrossTabFormat)f.customData;
                    topEdge = crosstabFormat.getBorderBottom();
                }
                int level = 0;
                if( borderSet != null )
                {
                    CellBorderSet underfingerSet = getFooterElementMap().get( f );
                    level = underfingerSet == null ? 0 : underfingerSet.lookup( currentRow, currentColumn, columnIndex );
                }
                else
                {
                    crosstabFormat = (CrossTabFormat)f.customData;
                    level = crosstabFormat.getPadding();
                }
                /*
                 * style and font
                 */
                CellFormat borderFormat = new CellFormat( f, type, align, flag );
                int flags = BorderRenderUtils.getBackColor( f );
                int sectionType = -1;

                boolean inverted = FormulaEvaluator.isReverseSign( f.getReverseSignForDisplayFormula(),
                        f.isReverseSignForDisplay(), f.getField() );
                // finally generate the cell.
                crosstabFormat = (CrossTabFormat)f.customData;

                // compute height for cell
                int cellHeight = f.getHeight();
                // Growing fields that grew at least once take maxCellHeight when it is larger than
                // their own height.
                if( maxCellHeight > cellHeight && RenderingHelper.canGrow( f ) && f.canGrowCount >= 1 )
                {
                    cellHeight = maxCellHeight;
                }
                // Cells less than 80 units high are dropped, and 0 is returned.
                if( cellHeight < 80 )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "field can not be rendered: height is too small: " + cellHeight );
                    }
                    return 0;
                }

                // Dates and times are shifted so the sheet shows them in the report time zone.
                if( type == 15 || type == 9 || type == 10 )
                {
                    value = toLocalTime( (java.util.Date)value, type );
                }
                // Argument order: format, value, type, -1 as span count, back color as index,
                // start column, end column, absolute top, height, link, visibility, and last the
                // reverse-sign flag.
                final ValueCell cell = new ValueCell( borderFormat, value, type, sectionType, flags, topEdge, level,
                        imageCount, cellHeight, RenderingHelper.getHyperlinkUrl( f ), crosstabFormat.isVisible(), inverted );
                // In singlecell mode the cell is hidden, so layoutValueCell gives it a pending end
                // row.
                if( autoShift && shiftEnabled )
                {
                    cell.setHidden( true );
                }
                layoutValueCell( cell );
                addCellByType( cell, 2 );
                // In auto-fit mode the base row collected before is handed to the cell and then
                // reset.
                if( isAutoFit() )
                {
                    cell.setBaseRow( pendingRowBase );
                    pendingRowBase = 0;
                }

                // build border description
                borderRenderer.setUniformBorders( BorderRenderUtils.getLeftBorderStyle( f ),
                        BorderRenderUtils.getTopBorderStyle( f ), BorderRenderUtils.getRightBorderStyle( f ),
                        BorderRenderUtils.getBottomBorderStyle( f ), BorderRenderUtils.getForeColor( f ),
                        BorderRenderUtils.getLineWidth2( f ) );
                // apply border style
                addBorders( borderRenderer, topEdge, level, cell.startLine, cell.endLine, false );

                // The field's bottom is returned so layout continues below it.
                return height;
            }
            default:
            {
                // Text results are laid out as text; the flag says whether the text is longer than
                // 255 characters.
                return layoutElement( f, layoutY, 0, stringLength > 0xFF );
            }
        }
    }

    @Override
    protected void startSection( RenderCell rec, int baseX )
    {
        Section currentSection = rec.getSection();
        int height = currentSection.getHeight();

        boolean isSubreportSection = sections3 != null && sections3.contains( rec.getSection() );

        // Sections added through addSection reserve one sheet row per 255 units of height before
        // rendering; a height of 1020 reserves 4 rows.
        if( isSubreportSection )
        {
            final int rows = height / 255;
            cellModel.ensurePageFor( rows );
        }
        currentSection = rec.getSection();
        if( id == 0 )
        {
            // Only the main writer computes the outline column and checks group breaks for
            // per-group sheets.
            if( needsRotation )
            {
                initBaseColumn( currentSection );
            }
            if( keepFirstRows )
            {
                checkGroupBreak();
            }
        }
        // Absolute y of the section, used for every position computed inside it.
        this.baseOffset = sectionOffset + getCurrentPageY();

        super.startSection( rec, height );

        // Group sections set the column index used by border lookups; the first visible one at
        // column 0 flushes the cells collected so far.
        if( isGroupSection( currentSection ) )
        {
            currentColumn = getColumnIndex();
            sectionFlag = 1;
            if( currentColumn == 0 && id == 0 && isFirstVisibleSection( currentSection ) )
            {
                flushSection( true );
            }
        }
        else
        {
            currentColumn = -1;
            sectionFlag = 0;
        }
        // Expected depth for CellBorderSet.lookup. A subreport writer inside a group section gets
        // 2, so both indexes are needed.
        columnIndex = subreportLevel + sectionFlag;
        // Background span cell for the section; endSection gives it its end row.
        pendingCell = createSpanCell( currentSection, baseOffset, 0 );
        // Snapshot for onSectionEnd, which drops the cells added after this point.
        cellCountBuffer = getCellCounts();
    }

    private void initBaseColumn( Section currentSection )
    {
        // A CrossTabFormat alignment other than -1 is used as given; -1 triggers the computation
        // below.
        if( currentSection.customData == null )
        {
            currentSection.customData = new CrossTabFormat();
        }
        baseColumn = ( (CrossTabFormat)currentSection.customData ).getAlignment();
        if( baseColumn == -1 )
        {
            // Nesting level minus one, one less again with first group as sheets, capped at
            // columnBase; nesting level 3 with columnBase 2 gives 2.
            baseColumn = currentSection.getNestingLevel();
            if( currentSection.type == 32 )
            {
                baseColumn++;
            }
            if( baseColumn > 0 )
            {
                baseColumn -= 1;
            }
            if( keepFirstRows && baseColumn > 0 )
            {
                baseColumn -= 1;
            }
            if( baseColumn > columnBase )
            {
                baseColumn = columnBase;
            }
            // Section type 31 below the cap gets 16 added. processSection masks with 0x07 to read
            // the level back, so level 0 becomes 16 and still reads as 0.
            if( currentSection.type == 31 && baseColumn < columnBase )
            {
                baseColumn += 16;
            }
        }
    }

    private void checkGroupBreak()
    {
        // A break counts when it is on the record before the current one or on any record skipped
        // since lastRow. With lastRow 3 and record 7, records 6, 5 and 4 are checked.
        int rowIndex = getReportData().getRecordNumber();
        if( rowIndex != lastRow )
        {
            boolean groupBreak = getReportData().getGroupBreaks().getBreakType( rowIndex - 1 ) == 1;
            if( !groupBreak && rowIndex > lastRow + 1 )
            {
                for( int i = rowIndex - 1; i > lastRow; i-- )
                {
                    if( getReportData().getGroupBreaks().getBreakType( i ) == 1 )
                    {
                        groupBreak = true;
                        break;
                    }
                }
            }
            if( groupBreak )
            {
                loadGroupName();
                // Every break except one at the first record asks for a new sheet at the next page
                // request.
                recreateCache = rowIndex > 1;
                lastRow = rowIndex;
            }
        }
    }

    private void loadGroupName()
    {
        // The name comes from the group at index 2 when more than two groups exist. Any failure,
        // including a null value, is only printed, and the previous key stays.
        if( getGroups().length > 2 )
        {
            GroupField groupNameField = getGroups()[2].getGroupNameField();
            try
            {
                Object value = getReportData().getFieldValue( false, groupNameField );
                if( value instanceof String )
                {
                    cacheKey = (String)value;
                }
                else
                {
                    cacheKey = value.toString();
                }
            }
            catch( Throwable e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        else
        {
            cacheKey = null;
        }
    }

    private boolean isFirstVisibleSection( Section section )
    {
        int index = -1;

        try
        {
            // If the section is not found, the index stays -1 and the method returns false.
            index = section.indexOf();
        }
        catch( Throwable e )
        {
            BaseUtils.error( "section not found in area " + section );
        }

        // the section counts as first if all sections before it are suppressed
        if( index > 0 )
        {
            Object parent = section.getParent();
            if( parent instanceof Area )
            {
                Area area = (Area)parent;
                boolean suppress = true;
                for( int i = 0; i < index; i++ )
                {
                    if( !area.sections[i].isSuppress() )
                    {
                        suppress = false;
                        break;
                    }
                }
                if( suppress )
                {
                    index = 0;
                }
            }
        }
        return index == 0;
    }

    /**
     * write the page rows
     *
     * @param rows
     *            number of rows
     * @param keepSubreports
     *            true, if the indent of the rows is to be corrected
     */
    private void writeRowCells( int rows, boolean keepSubreports )
    {
        // Child writers write through the main writer, which owns the sheet writer and the pending
        // list.
        if( id != 0 )
        {
            ( (XlsExportWriter)getMainRenderer() ).writeRowCells( rows, keepSubreports );
            return;
        }
        if( rows < 0 )
        {
            BaseUtils.error( "excel export : number rows " + rows );
            return;
        }
        else if( rows == 0 & !waterMarkActive )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "xls export : number rows " + rows );
            }
            return;
        }
        // correcting row height
        for( int i = 0; i < rows; i++ )
        {
            ExcelCell cellRow = (ExcelCell)footerRows.elementAt( i );

            int maxY = getMaxRowPosition( cellRow );

            // For every 600 units between the last row end and this row, the indent grows by one
            // while the reference moves down by 300; a gap of 1300 gives indent 3.
            if( keepSubreports )
            {
                int hor = 600;
                while( cellRow.y - lastRowEnd >= hor )
                {
                    cellRow.indent++;
                    lastRowEnd += hor >> 1; // 300
                }
            }
            // The next row measures its gap from the lowest cell end of this row.
            lastRowEnd = maxY;
        }

        // The water mark row goes first and counts as one more row, and the former first row gets
        // one more indent.
        if( waterMarkActive )
        {
            waterMarkActive = false;
            ExcelCell waterMark = createWaterMark();
            if( rows > 0 )
            {
                ExcelCell firstRow = (ExcelCell)footerRows.elementAt( 0 );
                firstRow.indent++;
                footerRows.insertElementAt( waterMark, 0 );
            }
            else
            {
                footerRows.insertElementAt( waterMark, 0 );
            }
            rows++;
        }
        // write the rows to the current page
        if( keepFirstRows )
        {
            // With per-group sheets the page is chosen by the group key and may be a new sheet;
            // the new-sheet request is consumed.
            cellModel.ensurePage( 0, rows, recreateCache, cacheKey );
            recreateCache = false;
        }
        else
        {
            cellModel.ensurePageDefault( 0, rows );
        }

        // move the remaining rows to the front
        int n = footerRows.size() - rows;
        // The rows not written move to the front, and the list is cut to their count.
        for( int i = 0; i < n; i++ )
        {
            Object o = footerRows.elementAt( i + rows );
            footerRows.setElementAt( o, i );
        }
        footerRows.setSize( n );
    }

    private ExcelCell newCell( int col, int xf, ExcelCell before )
    {
        // The format index goes through findOrAddXf, and the new cell is linked after before when
        // one is given.
        final int xf2 = findOrAddXf( xf );
        final ExcelCell cellRow = new ExcelCell( xf2 );
        cellRow.column = col;
        cellRow.repeatCount = 1;
        if( before != null )
        {
            before.link = cellRow;
        }

        return cellRow;
    }

    private int getMaxRowPosition( ExcelCell cellRow )
    {
        // Largest yPos over the linked cells of one row.
        int maxY = 0;
        while( cellRow != null )
        {
            if( cellRow.yPos > maxY )
            {
                maxY = cellRow.yPos;
            }
            cellRow = cellRow.link;
        }
        return maxY;
    }

    @Override
    protected void renderSectionContent( RenderCell rec, int posX, int depth )
    {

    }

    private int getAdjustedY( int y )
    {
        // Never returns a y above the lowest row reached in the section.
        int y2 = baseOffset + y;
        if( currentRow2 != null && currentRow2.y > y2 )
        {
            y2 = currentRow2.y;
        }
        return y2;
    }

    private void extendLineTo( int y )
    {
        // Positions up to 80, or not below the current row, are ignored. Within 150 the current
        // row is moved down; further away a new row is found.
        if( y > 80 && currentRow2 != null && currentRow2.y < y )
        {
            if( y - currentRow2.y > 150 )
            {
                currentRow2 = findLayout( y, 2 );
            }
            else
            {
                currentRow2.y = y;
            }
        }
    }

    @Override
    protected void endSection( RenderCell rec, int depth )
    {
        Section currentSection = rec.getSection();
        // Pending vertical lines are closed before the section's own span cell gets its end.
        renderPendingLines( rec, depth );
        if( pendingCell != null )
        {
            // The section span ends at its start row plus the section height.
            int endY = pendingCell.startLine.y + currentSection.getHeight();
            if( currentRow2 == null )
            {
                BaseUtils.error( "no rows found in the section id=" + id );
                removeCell( pendingCell, 0 );
            }
            else
            {
                // A row within 100 units of the end is reused unless it is the start row;
                // otherwise a row at the exact end is found or created.
                if( currentRow2 == pendingCell.startLine || endY > currentRow2.y + 100 )
                {
                    currentRow2 = findLayout( endY, 2 );
                }
                pendingCell.endLine = currentRow2;
                pendingCell = null;
            }
        }
        // processSection then decides whether the collected cells are flushed.
        processSection( rec );
    }

    /**
     * Line element of type 3: index holds the color, lineWidth the mapped line style, and startCol
     * and endCol the columns. horizontal is true for lines running down one column (addLine sets
     * it from verticalLine), and placeCell and layoutCell treat it that way.
     */
    class BorderLine extends CellElement
    {

        private int lineWidth;

        private boolean horizontal = true;

        BorderLine(int color, int width, int style, int rotation, CellRow startRow, CellRow endRow)
        {
            super(null, color, style, rotation, startRow, endRow, 3, null, false);
            lineWidth = width;
        }

    }

    /**
     * Band between two boundary rows, used by the height distribution. level counts its existing
     * rows, cells holds the candidate gaps, depth the height that large cells take beyond 255, and
     * bandRows those cells.
     */
    private static class RowBand
    {
        private CellRow startLevel;

        private CellRow bottomLine;

        private int level;

        private Vector<ColumnSpan> cells;

        private int depth;

        private Vector<ValueCell> bandRows;

        RowBand(CellRow startRow, CellRow endRow)
        {
            startLevel = startRow;
            bottomLine = endRow;
            cells = new Vector<ColumnSpan>();
        }

    }

    /**
     * Border sets per component: start columns in the header map and end columns in the footer
     * map. prepareSubreport passes both to child writers.
     */
    private Hashtable<ReportComponent, CellBorderSet> cellFormats;

    private Hashtable<ReportComponent, CellBorderSet> cellBorders;

    private void processSection(RenderCell s)
    {
        Section section = s.getSection();
        if (id == 0)
        {
            // With collected cells, the main writer decides when to flush. A page-break section or
            // a keep-together section only defers it; other sections use up remainingHeight and
            // flush when it runs out. A keep-together section of 500 followed by sections of 200
            // and 400 flushes after the third.
            if (getDataSize() != 0)
            {
                if (startsNewPage(section) && getReportProperties().pageBreaks) {
                    flushDeferred2 = true;
                }
                else if (s.isKeepTogether())
                {
                    flushDeferred2 = true;
                    int h = s.getSection().getHeight();
                    if (remainingHeight < h)
                    {
                        remainingHeight = h;
                    }
                }
                else
                {
                    int h = s.getSection().getHeight();
                    if (remainingHeight > h)
                    {
                        remainingHeight -= h;
                    }
                    else
                    {
                        remainingHeight = 0;
                        flushDeferred2 = false;
                        flushSection(true);
                    }
                }
            }
            else
            {
                // Without collected cells only the height is consumed; sections of type 31 below
                // columnBase still get an empty row carrying the outline level.
                int h = s.getSection().getHeight();
                if (remainingHeight > h)
                {
                    remainingHeight -= h;
                }
                if (needsRotation && section.type == 31)
                {
                    // With per-group sheets the outermost levels get no outline row.
                    if (keepFirstRows && section.getNestingLevel() < 2)
                    {
                        return;
                    }

                    if (((baseColumn & 0x07) < columnBase))
                    {
                        // A single empty row from the section top to its bottom, written at once.
                        ExcelCell ec = createExcelCell(0, -1, null);
                        ec.y = baseOffset;
                        ec.yPos = baseOffset + section.getHeight();
                        if (footerRows == null) footerRows = new ObjectList();
                        else footerRows.clear();
                        final int i = getBaseColumn();
                        ec.setOutlineLevel(i);
                        footerRows.addElement(ec);
                        flushFooterRows(footerRows.size(), true);
                    }
                }
            }
        }
        else
        {
            // Child writers without a row yet find one at the section bottom while a subreport
            // span is active, and keep currentRow3 at the lowest row reached.
            if (currentRow2 == null)
            {
                XlsExportWriter rct = (XlsExportWriter)getMainRenderer();
                if (rct.activeSubreport != null && rct.activeSubreport.index != -1)
                {
                    int pos = sectionOffset + getCurrentPageY() + section.getHeight();
                    currentRow2 = findLayout(pos, 2);
                }
            }
            if (currentRow2 != null && (currentRow3 == null || currentRow3.y < currentRow2.y))
            {
                currentRow3 = currentRow2;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepareSubreport(ReportContext sub, Subreport subreport)
    {
        super.prepareSubreport(sub, subreport);
        XlsExportWriter subSubWriter = (XlsExportWriter)sub;
        // The child looks up borders with the parent's group column as its first index, and its
        // depth grows by one.
        subSubWriter.currentRow = currentColumn;
        subSubWriter.setHeaderElementMap(cellFormats);
        subSubWriter.setFooterElementMap(cellBorders);
        if (subSubWriter.currentRow != -1) subSubWriter.subreportLevel = 1;

        // Collapsible subreports in mode 0 keep their rows on the sheet when there is no subreport
        // layout or its mode is not positive.
        if( subreport.collapsible && subreport.collapseMode == 0) {
            if( !hasSubreportLayout || getReportProperties().subreportLayoutMode <= 0 ) {
                subSubWriter.keepSubreportOnPage = true;
            }
        }

        // Child positions are offset by the subreport's absolute y, and the span cell covering the
        // subreport is created at the same y.
        subSubWriter.sectionOffset = (baseOffset + subreport.y);
        activeSubreport = createSubreportCell(subreport, subSubWriter.sectionOffset, 2);
        subSubWriter.layoutMode = layoutMode;
    }

    @Override
    protected void finishSubreport(ReportContext subReportRenderer, Subreport subreport, int heightNeeded, boolean imageError,
            byte[] imageData) throws ReportException
    {
        XlsExportWriter child = (XlsExportWriter) subReportRenderer;
        // On-demand subreports are written as a text cell at the subreport's columns instead of
        // their content.
        if (subreport.onDemand)
        {
            Text onDmd = createSubreportText(subreport);
            onDmd.customData = new CrossTabFormat();
            ((CrossTabFormat) onDmd.customData).setBorderBottom(((CrossTabFormat) subreport.customData).getBorderBottom());
            ((CrossTabFormat) onDmd.customData).setBorderLeft(((CrossTabFormat) subreport.customData).getBorderLeft());
            ((CrossTabFormat) onDmd.customData).setVisible(true);
            renderText(onDmd, subreport.getHeight());
            return;
        }

        mergeSubreportRows(child, subreport);
    }

    private void mergeSubreportRows(XlsExportWriter child, Subreport subreport)
    {
        int h = subreport.getHeight();
        // All cells the child collected move into this writer's level 2 list, and the child's
        // lists are emptied.
        for (int i = 0; i < child.cellRows.length; i++)
        {
            ObjectList src = child.cellRows[i];
            if (src != null)
            {
                if (cellRows[2] == null)
                {
                    cellRows[2] = new ObjectList();
                }
                for (int j = 0; j < src.size(); j++)
                {
                    cellRows[2].addElement(src.elementAt(j));
                }
                src.clear();
            }
        }
        if (activeSubreport != null)
        {
            int maxExtent;
            {
                // The span's end column grows to one past child.getMaxHeight() when that is not
                // covered yet.
                maxExtent = child.getMaxHeight();
                if (activeSubreport.endCol <= maxExtent)
                {
                    activeSubreport.endCol = maxExtent + 1;
                }
            }
            // The end row is chosen as in endSection: a row within 100 units is reused unless it
            // is the start row.
            int d = activeSubreport.startLine.y + h;
            if (child.currentRow3 == null)
            {
                BaseUtils.warning("no rows found in sub " + child.id);
                child.currentRow3 = findLayout(d, 2);
                activeSubreport.endLine = child.currentRow3;
            }
            else
            {
                if (child.currentRow3 == activeSubreport.startLine || d > (child.currentRow3.y + 100))
                {
                    child.currentRow3 = findLayout(d, 2);
                }
                activeSubreport.endLine = child.currentRow3;
                if (activeSubreport.format != null)
                {
                    addElementBorders(activeSubreport);
                }
            }
            activeSubreport = null;
        }
        // The parent continues from the lower of its own last row and the child's.
        if (currentRow2 == null ||
            (child.currentRow3 != null && currentRow2.y < child.currentRow3.y)) {
            currentRow2 = child.currentRow3;
        }
        child.currentRow3 = null;
        // Lines the child extended are reset so a later run of the subreport can extend them
        // again.
        if (child.extendedLines != null)
        {
            for (LineElementEntry entry : child.extendedLines)
            {
                entry.getLine().setExtended(false);
            }
            child.extendedLines.clear();
        }    
    }

    private void initFonts()
    {
        getReportProperties().setPaperHeight(Integer.MAX_VALUE);
    }

    @Override
    protected void addLine(int ll, int hl, int h2, int offsetXandY, Line b, boolean skipRow)
    {
        // Uses the left border style, or the top one when the left is 0; no style or a transparent
        // color writes nothing.
        int style = BorderRenderUtils.getLeftBorderStyle(b);
        if (style == 0)
        {
            style = BorderRenderUtils.getTopBorderStyle(b);
            if (style == 0) return;
        }

        int xlsLineStyle = mapLineStyle(style, BorderRenderUtils.getLineWidth2(b));
        int xlsLineColor = BorderRenderUtils.getForeColor(b);
        if (xlsLineColor == -1) return;

        CellRow startRow;
        CellRow endRow;
        boolean verticalLine = false;
        // Equal x coordinates make a vertical line unless both y are equal too; lines with
        // different x and different y are not written.
        if (ll == h2)
        {
            if (offsetXandY == hl) return;
            verticalLine = true;
        }
        else if (offsetXandY != hl)
        {
            BaseUtils.warning("excel export writes  only horizontal or vertical lines");
            return;
        }

        CellBorderSet bs = findBorderSet(b, true);
        // ci and rotation are the start and end columns, taken from the border sets or from the
        // cross-tab format.
        int ci = (bs != null)
                ? bs.lookup(currentRow, currentColumn, columnIndex)
                : ((CrossTabFormat) b.customData).getBorderBottom();
        int rotation;
        if (bs != null)
        {
            bs = (CellBorderSet) getFooterElementMap().get(b);
            rotation = bs == null ? 0 : bs.lookup(currentRow, currentColumn, columnIndex);
        }
        else
        {
            rotation = ((CrossTabFormat) b.customData).getPadding();
        }
        // Child writers shift y by the subreport offset into the main row space.
        if (id != 0)
        {
            hl += sectionOffset;
            offsetXandY += sectionOffset;
        }
        startRow = findLayout(hl, 1);
        if (verticalLine)
        {
            endRow = findLayout(offsetXandY, 2);
        }
        else
        {
            endRow = startRow;
        }
        BorderLine borderLine = new BorderLine(xlsLineColor, xlsLineStyle, ci, rotation, startRow, endRow);
        borderLine.horizontal = verticalLine;
        // skipRow routes the line to level 1 instead of level 2.
        addCellByType(borderLine, skipRow ? 1 : 2);
    }

    @Override
    protected int addDatabasePicture(RenderElement cell, int offsetX)
    throws ReportException
    {
        AbstractPictureElement pictureElement = (AbstractPictureElement) cell.getElement();
        registerElement(pictureElement);
        Object o = null;
        try
        {
            // A missing value leaves o null and DecoderFactory decides; without a decoder nothing
            // is drawn and 0 is returned.
            o = getReportData().getFieldValue(false, pictureElement.getField());
        }
        catch (ReportException e)
        {
            // no data
        }
        EncodedPicture decoder = DecoderFactory.getDecoder(o);
        if (decoder == null)
        {
            return 0;
        }
        Image image = decoder.getImage(pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
        cell.setDecoder(decoder);
        // Undecodable data is replaced by an error image showing the message, so the cell still
        // appears.
        if (image == null)
        {
            String msg = Msg.getMsg("UnknownBlobData");
            image = DecoderFactory.getErrorImage(msg, pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
            BaseUtils.error(msg);
        }
        return renderPicture(image, cell);
    }

    @Override
    protected void addLineElement(int ll, int hl, int h2, int offsetXandY, AbstractLineElement b, boolean skipRow)
    {
        boolean verticalLine = true;
        // The horizontalLine argument of addBorderLines is false when the element belongs to a
        // different section than the current one.
        if (currentSection != b.parentSection)
        {
            verticalLine = false;
        }
        addBorderLines(ll, hl, h2, offsetXandY, b, verticalLine, true, skipRow);
    }

    private void addBorderLines(int ll, int hl, int h2, int offsetXandY, BorderProperties b, boolean horizontalLine,
                   boolean expectsTopBorder, boolean skipRow)
    {
        if (BorderRenderUtils.getLineWidth2(b) == 0)
        {
            int lineStyle = 10;
        }
        // Nothing is drawn when the x coordinates are equal.
        if (ll == h2)
        {
            return;
        }

        int style = BorderRenderUtils.getLeftBorderStyle(b);
        if (style == 0)
        {
            style = BorderRenderUtils.getTopBorderStyle(b);
        }

        int backcolor = BorderRenderUtils.getBackColor(b);
        int xlsLineColor = BorderRenderUtils.getForeColor(b);
        // No border style and a transparent back color mean there is nothing to write.
        if (style == 0 && backcolor == -1 ) return;

        if (id != 0)
        {
            hl += sectionOffset;
            offsetXandY += sectionOffset;
        }

        int top, bottom;
        CellBorderSet bs = findBorderSet(b, true);
        top = (bs != null) ? bs.lookup(currentRow, currentColumn, columnIndex)
            : ((CrossTabFormat) ((Element) b).customData).getBorderBottom();
        if (bs != null)
        {
            bs = (CellBorderSet) getFooterElementMap().get(b);
            bottom = bs == null ? 0 : bs.lookup(currentRow, currentColumn, columnIndex);
        }
        else
        {
            bottom = ((CrossTabFormat) ((Element) b).customData).getPadding();
        }

        CellRow startRow = findLayout(hl, 1);
        CellRow endRow = findLayout(offsetXandY, 2);

        CellFormat format = null;
        // Borders come first, from a uniform painter. A zero-height range ends here; otherwise a
        // span cell carries the back color or the hyperlink.
        if (style != 0 && xlsLineColor != -1)
        {
            borderRenderer.setUniformBorders(style, style, style, style, xlsLineColor, BorderRenderUtils.getLineWidth2(b));
            addBorderSegments(borderRenderer, top, bottom, startRow, endRow, false, horizontalLine, expectsTopBorder, skipRow);
        }
        if (startRow == endRow)
        {
            return;
        }

        CrossTabFormat crossTabFormat = (CrossTabFormat) ((Element) b).customData;
        if (backcolor != -1 || (((Element) b).hyperlink != null && ((Element) b).hyperlink.trim().length() != 0))
        {
            addCellByType(new SpanCell(format, backcolor, top, bottom, startRow, endRow,
                    RenderingHelper.getHyperlinkUrl((Element) b), crossTabFormat.isVisible()), skipRow ? 1 : 2);
        }
    }

    @Override
    protected int addPicture(RenderElement element, int offsetX)
    {
        Picture picture = (Picture) element.getElement();
        Image image = PictureUtil.createPictureImage(picture);
        element.setDecoder(PictureUtil.getEmbeddedDecoder(picture));
        return renderPicture(image, element);
    }

    @Override
    protected int addChart(Chart2 pc)
    {
        Image image = renderChartImage(pc);
        registerElement(pc);
        if (image != null)
        {
            drawImageCell(image, pc.xPosition, pc.y, pc.getWidth(), pc.getHeight(), pc,
                    RenderingHelper.getToolTipsText(pc), false, true);
        }
        // The chart's bottom is returned whether or not an image was produced.
        return pc.y + pc.getHeight();
    }

    /**
     * converts a width to the xls column width unit
     * 
     * @param pts the width, 100 is used if negative
     */
    static int toColumnWidth(int pts)
    {
        if (pts < 0)
        {
            pts = 100;
        }
        // Width times 256 plus 52, divided by 104: 104 gives 256, and a negative width counts as
        // 100 and gives 246.
        return (int) ((((pts * 256) + 52) / 104));
    }

    static class SaveState extends LineElementState
    {
        int textLength;
    }

    @Override
    protected LineElementState createSaveState()
    {
        return new SaveState();
    }

    @Override
    protected void saveState(LineElementState c)
    {
        ((SaveState)c).textLength = pageStream.size();
    }

    @Override
    protected void restoreState(LineElementState c)
    {
        SaveState saveState = (SaveState) c;
        if( saveState.textLength  > pageStream.size())
        {
            // Only truncation is possible, so data removed since the save cannot be brought back.
            throw new RuntimeException("restore impossible, data lost");
        }
        pageStream.setLength(saveState.textLength);
    }

    @Override
    protected boolean usesTreeLayout()
    {
        return false;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    @Override
    boolean acceptsValue(AbstractValueElement formula)
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supportsSubreportCopy()
    {
        return true;
    }

    @Override
    protected void onLoad(MemoryStream stream)
    {
        // The water mark row is added with the next written rows.
        waterMarkActive = true;
    }

    @Override
    protected void onSave(MemoryStream stream)
    {
    }

    /**
     * Creates the cell that shows the water mark of the license.
     * 
     * @return
     *        a new ExcelCell instance.
     */
    private ExcelCell createWaterMark()
    {
        String waterMarkText = LicenseKeyInfo.getCurrent().getWaterMark();

        int stringWidth = 0;
        try
        {
            // Width of the water mark text in a bold monospace font of size 280; without metrics,
            // 280 per character is assumed.
            java.awt.FontMetrics met = com.inet.font.FontManager.getFontMetrics( com.inet.font.FontManager.getFont( com.inet.font.FontUtils.toGenericFamily("Courier New"), java.awt.Font.BOLD, 20 * 14));
            stringWidth = met.stringWidth(waterMarkText);
        }
        catch( Throwable t)
        {
            BaseUtils.warning("Excel export: font metrics not defined");
            stringWidth = waterMarkText.length() * 20 * 14;
        }

        int fontid = getCellModel().findOrAddFont(0, "Courier New", 0, false, java.awt.Font.BOLD, 20 * 14);

        int endCol = 1;

        if (getRowSpanInfo() == null)
        {
            setRowSpanInfo(new SortedIntList());
        }
        // The span must cover twice the text width. With no known positions it spans width*2/800
        // columns, at least 1, so a text 2000 wide spans 5.
        if (getRowSpanInfo().size() == 0)
        {
            getRowSpanInfo().addValue(0);
            endCol = Math.max(1, (stringWidth * 2) / 800);
        }
        else if (getRowSpanInfo().size() == 1)
        {
            if (getRowSpanInfo().elementAt(0) < (stringWidth * 2))
            {
                getRowSpanInfo().addValue(stringWidth * 2);
                endCol = getRowSpanInfo().elementAt(0) == 0 ? 1 : 2;
            }
            else
            {
                endCol = 1;
            }
        }
        else
        {
            // min is the first position beyond one and a half text widths, and max the next
            // position beyond twice the width. With no min, a position at twice the width is added
            // and the span reaches it; without max, it reaches the last position.
            int min = 0, max = 0;
            for (int i = 0; i < getRowSpanInfo().size(); i++)
            {
                if (min == 0)
                {
                    if ((stringWidth * 3) / 2 < getRowSpanInfo().elementAt(i))
                    {
                        min = i;
                    }
                }
                else
                {
                    if ((stringWidth * 2) < getRowSpanInfo().elementAt(i))
                    {
                        max = i;
                        break;
                    }
                }
            }
            if (min == 0)
            {
                getRowSpanInfo().addValue(stringWidth * 2);
                endCol = getRowSpanInfo().size() - 1;
            }
            else
            {
                if (max == 0)
                {
                    max = getRowSpanInfo().size() - 1;
                }
                endCol = max;
            }
        }

        // One format per spanned column, with all four borders; repeatCount tells how many further
        // columns repeat it.
        int[] xf = getXfIndexes(0, 0, 11, 1, false, true, true, fontid, 0, 0, 0xffffff, 0x01, 0x01, 0x01, 0x01, endCol);
        ExcelCell ec = new ExcelCell(-1, 20 * 14, xf, 11, waterMarkText);
        ec.act = 0;
        ec.repeatCount = endCol - 1;
        return ec;
    }

    private int getCrossTabWidth(CrossTab crossTab)
    {
        // The last column header's width, or 800 when there are no columns.
        int width = 800;
        CrossTabHeaderList ctl = crossTab.getColumns();
        int s = ctl.size();
        if (s > 0)
        {
            width = ctl.get(s - 1).getWidth();
        }
        return width;
    }

    /**
     * Adds a value cell for a field element together with its borders.
     * 
     * @param anchorTop the first column of the cell
     * @param outerSize the width of the cell in columns
     * @param formatElement the field element, can be null
     * @param wraped a flag, set to true, if the cell should wrap.
     */
    void exportValue(int anchorTop, int outerSize, int anchorLeft, AbstractValueElement formatElement, int bgc,
                     BorderDefinition cellFormat, int xlsLineColor, int top, boolean wraped, CellRow cellTop,
                     CellRow cellBottom)
    {
        // The cell's borders come from the border definition. anchorTop and outerSize are columns,
        // so anchorTop 2 with outerSize 3 gives start column 2 and end column 6.
        BorderPainter bp = new BorderPainter(cellFormat);

        int rotation = 0;
        int textColor = -1;
        int font = 0;
        int type = 21;
        int precission = 0;
        int halign = 0;
        Object cellValue = null;
        if (formatElement != null)
        {
            rotation = ReportElementIo.resolveTextRotation((TextProperties) formatElement);
            textColor = BorderRenderUtils.getBackColor((BorderProperties)formatElement);
            // The element's back color, falling back to bgc when it is transparent.
            if (textColor == -1) textColor = bgc;
            font = getFontIndex((AbstractFontElement) formatElement);

            try
            {
                cellValue = getReportData().getFieldValue(false, formatElement.getField());
                cellValue = FormulaEvaluator.evaluateWithDefault(formatElement.getManualFormatFormula(), cellValue, formatElement.getField());
            }
            catch (ReportException e1)
            {
                BaseUtils.printStackTrace(e1);
                getEngine().setErrorMsg(String.valueOf(e1.getMessage()));
                cellValue = null;
            }

            // A null result falls back to the field's own value; failures leave it null.
            if (cellValue == null)
            {
                Field field = formatElement.getField();
                if( field != null) {
                    try
                    {
                        cellValue = field.getValue();
                    }
                    catch (ReportException e1)
                    {
                        // no value
                    }
                }
            }

            // Without a value, type 21 (the empty type) stays.
            if (cellValue != null)
            {
                halign = RenderingHelper.getHorAlign(formatElement);
                type = getFieldType(formatElement.getField(), cellValue);

                int precision = 0;
                switch (type)
                {
                case 6:
                    // Thousands groups are counted only for separators other than '.' and ',';
                    // numbers without alignment go right.
                    if (usesThousandsSeparator(formatElement)){
                        precision = countThousandsGroups((Number) cellValue);
                    }
                    if(halign == 0 && cellValue instanceof Number){
                        halign = 3;
                    }
                    precission = getFormatIndex(formatElement, type, precision);
                    break;
                case 9:
                case 10:
                case 15:
                    precission = getFormatIndex(formatElement, type, precision);
                    break;
                case 11:
                    // EmptyValue and blank strings become empty cells.
                    if (cellValue.getClass().equals(com.inet.report.rowsource.EmptyValue.class))
                    {
                        cellValue = "";
                    }
                    if (cellValue instanceof String)
                    {
                        if (((String) cellValue).trim().length() == 0)
                        {
                            type = 21;
                        }
                        else
                        {
                            // Text interpretation 3 is painted by the element writer into the
                            // image from createGraphics and placed as a picture over this cell's
                            // columns. Without an image the switch ends and the raw string is
                            // written.
                            if (3 == TextInterpretationUtil.resolveTextInterpretation((FieldElement) formatElement, this))
                            {
                                boolean scaled = true;
                                try
                                {
                                    cellRenderer.layoutElement(formatElement, top, scaled);
                                    cellRenderer.paintElement(formatElement);
                                    if (pendingImage == null)
                                    {
                                        break;
                                    }
                                    int x = formatElement.xPosition;
                                    int y = formatElement.y;
                                    int width = formatElement.getWidth();
                                    formatElement.getHeight();
                                    String toolTip = null;
                                    boolean linked = false;
                                    int height = top;
                                    CrossTabFormat crossTabFormat = new CrossTabFormat();
                                    crossTabFormat.setBorderBottom(anchorTop);
                                    crossTabFormat.setBorderRight(anchorTop + outerSize);
                                    formatElement.setCustomData(crossTabFormat);
                                    drawImageCell(pendingImage, x, y, width, height, formatElement, toolTip, linked, false);
                                    pendingImage = null;
                                    return;
                                }
                                catch (Exception e)
                                {
                                    BaseUtils.printStackTrace(e);
                                    break;
                                }
                            }

                            // toCellText may return null, in which case the original string stays.
                            String text = toCellText((String) cellValue);
                            if (text != null)
                            {
                                cellValue = text;
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
        else
        {
            textColor = bgc;
        }
        CellFormat format = new CellFormat(halign, rotation, font, precission);
        format.wrapText = wraped;
        int backColor = -1;
        String url = "";
        boolean visible = true;
        if (formatElement != null)
        {
            url = RenderingHelper.getHyperlinkUrl(formatElement);
        }

        ValueCell valueCell = new ValueCell(format, cellValue, type, backColor, textColor,
                                            anchorTop, anchorTop + outerSize + 1,
                                            cellTop, cellBottom, url, visible);
        // buildRows turns selected into the hidden flag of the written cell.
        valueCell.selected = true;

        addCellByType(valueCell, 2);
        addBorders(bp, anchorTop, anchorTop + outerSize + 1, valueCell.startLine, valueCell.endLine, true);
    }

    private transient CellState[][] cellGrid;

    /**
     * Column positions of one component for each combination of group and subreport index.
     * addLevel expands the table by a level whose values are added to the existing ones,
     * remapIndices turns positions into indexes of a sorted list once, and lookup picks the entry
     * for the current indexes.
     */
    static class CellBorderSet {
        private int scalar;
        private int[] values;
        private int[][] values2;
        private int[][][] values3;
        private int depth;
        private boolean resolved = false;
        private int innerDepth;
        private int resolvedIndex;


        CellBorderSet(int depth) {
            this.depth = depth;
        }

        /**
         * Deep copy of whichever table depth plus innerDepth says is in use.
         */
        CellBorderSet copy() {
            CellBorderSet copy = new CellBorderSet(depth);
            copy.innerDepth = this.innerDepth;
            switch(depth + innerDepth) {
            case 0:
                copy.scalar = scalar;
                break;
            case 1:
                copy.values = new int[this.values.length];
                for(int i = 0; i < values.length; i++) {
                    copy.values[i] = this.values[i];
                }
                break;
            case 2:
                copy.values2 = new int[values2.length][values2[0].length];
                for(int i = 0; i < values2.length; i++) {
                    for(int j = 0; j < values2[i].length; j++) {
                        copy.values2[i][j] = values2[i][j];
                    }
                }
                break;
                case 3:
                    copy.values3 = new int[values3.length][values3[0].length][values3[0][0].length];
                    for(int i = 0; i < values3.length; i++) {
                        for(int j= 0; j < values3[i].length; j++) {
                            for(int k = 0; k < values3[i][j].length; k++) {
                                copy.values3[i][j][k] = values3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return copy;
        }


        /**
         * Outer sum: values [10,20] with level values [0,5] become [[10,15],[20,25]]. innerLevel
         * raises innerDepth instead of depth, so lookup still expects the outer depth.
         */
        void addLevel(int[] levelValues, boolean innerLevel) {
            switch(depth) {
                case 0:
                    values = levelValues;
                    break;
                case 1:
                    values2 = new int[values.length][levelValues.length];
                    for(int i = 0; i < values.length; i++) {
                        for(int j = 0; j < levelValues.length; j++) {
                            values2[i][j] = values[i] + levelValues[j];
                        }
                    }
                    values = null;
                    break;
                case 2:
                    values3 = new int[values2.length][values2[0].length][levelValues.length];
                    for(int i = 0; i < values2.length; i++) {
                        for(int j = 0; j < values2[i].length; j++) {
                            for(int k = 0; k < levelValues.length; k++) {
                                values3[i][j][k] = values2[i][j] + levelValues[k];
                            }
                        }
                    }
                    values2 = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + this.depth);

            }
            if(innerLevel) {
                this.innerDepth++;
            }
            else {
                this.depth++;
            }
        }

        /**
         * Each position is replaced by its index in indexList. resolved prevents a second mapping,
         * and resolvedIndex keeps the first entry for getIndex.
         */
        void remapIndices(SortedIntList indexList) {
            if(resolved) {
                return;
            }
            switch (depth + this.innerDepth) {
                case 0:
                    resolvedIndex = scalar = indexList.indexOfValue(scalar);
                    break;
                case 1:
                    if(values.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for(int i = 0; i<values.length; i++) {
                        int mapped = indexList.indexOfValue(values[i]);
                        values[i] = mapped;
                    }
                    resolvedIndex = values[0];
                    break;
                case 2:
                    if(values2.length == 0 || values2[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for(int i = 0; i<values2.length; i++) {
                        for(int j = 0; j<values2[i].length; j++) {
                            int mapped = indexList.indexOfValue(values2[i][j]);
                            values2[i][j] = mapped;
                        }
                    }
                    resolvedIndex = values2[0][0];
                    break;
                case 3:
                    for(int i = 0; i<values3.length;i++) {
                        for(int j = 0; j<values3[i].length;j++) {
                            for(int k = 0; k< values3[i][j].length;k++) {
                                int mapped = indexList.indexOfValue(values3[i][j][k]);
                                values3[i][j][k] = mapped;
                            }
                        }
                    }
                    resolvedIndex = values3[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            resolved = true;
        }

        int getIndex() {
            if(resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * The depth must equal the caller's columnIndex. Depth 1 reads by whichever index is not
         * -1 (both set is an error), depth 2 needs both, and depth 0 cannot be looked up.
         */
        private int lookup(int firstIndex, int secondIndex, int expectedDepth) {
            if(expectedDepth != this.depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
            }
            int value;
            switch (this.depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int pos;
                    if(firstIndex != -1) {
                        pos = firstIndex;
                        if(secondIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    }
                    else {
                        if(secondIndex != -1) {
                            pos = secondIndex;
                        }
                        else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    value = values[pos];
                    break;
                case 2:
                    if(firstIndex != -1) {
                        pos = firstIndex;
                        if(secondIndex != -1) {
                            value = values2[pos][secondIndex];
                        }
                        else {
                            throw new RuntimeException("error in section index");
                        }
                    }
                    else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + this.depth);
            }
            return value;
        }
    }

    /**
     * A shared row boundary. y is its position, index its row number after numbering, and kind the
     * OR of the kinds findLayout was asked with (1 where cells start, 2 where they end). parent
     * links a pending row to the row its hidden cell starts at, next chains rows appended in
     * flushSection, and firstCell lists the cells starting here.
     */
    static class CellRow {
        private int y;
        private int index;
        private int kind;
        private int startCount;
        private int endCount;
        private CellRow parent;
        private boolean locked;
        private boolean marked;
        private CellElement firstCell;
        private CellRow next;

        CellRow(int y) {
            this.y = y;
        }

        CellRow(int y, CellRow parent) {
            this(y);
            this.parent = parent;
        }

        CellRow getParent() {
            return this.parent;
        }

        /**
         * Appends at the end of the next chain.
         */
        void append2(CellRow row) {
            if (this.next == null) {
                this.next = row;
            } else {
                this.next.append2(row);
            }
        }

        int getY() {
            return this.y;
        }

        boolean isLocked() {
            return this.locked;
        }

        void lock() {
            this.locked = true;
        }

        boolean isMarked() {
            return this.marked;
        }

        void mark() {
            this.marked = true;
        }

        /**
         * Appends at the end of the cell list, walking it each time.
         */
        void addCell(CellElement cell) {
            if (this.firstCell == null) {
                this.firstCell = cell;
            } else {
                CellElement last;
                for (last = this.firstCell; last.nextCell != null; last = last.nextCell) ;
                last.nextCell = cell;
            }
        }

        /**
         * True for rows where a cell starts (kind bit 1).
         */
        boolean isOddKind() {
            return (this.kind & 1) != 0;
        }
    }

    private void initGroups() {
        initLines();
        clearCells();
    }

    private void initLines() {
        // Child writers use the main writer's row list, creating it if needed; the main writer
        // empties it and forgets its last row.
        if (this.id != 0) {
            if (((XlsExportWriter) this.getMainRenderer()).columnList == null) {
                ((XlsExportWriter) this.getMainRenderer()).columnList = new ObjectList();
            }

            this.columnList = ((XlsExportWriter) this.getMainRenderer()).columnList;
        } else {
            this.columnList.clear();
            this.currentRow2 = null;
        }
    }

    private void clearCells() {
        if (this.id == 0) {
            this.cells.clear();
            if (this.valueCells != null) {
                this.valueCells.clear();
            }
        }
    }

    private void assignRowIndexes(boolean collectPositions) {
        int rowIndex = -1;
        CellRow prevRow = null;
        for(int i = 0; i < this.columnList.size(); i++) {
            CellRow row = (CellRow) this.columnList.elementAt(i);
            // a row of kind 1 that starts less than 150 below a row of kind 2 is dropped when its cells could be moved up
            if(i == 0 || prevRow.kind != 2 || row.kind != 1 || row.y <= prevRow.y || row.y - prevRow.y >= 150 || !this.redirectLine(row, prevRow)) {
                // Kept rows get consecutive indexes and, if requested, their y in columnPositions;
                // a dropped row leaves no gap.
                ++rowIndex;
                if(collectPositions) {
                    this.columnPositions.addElement(row.y);
                }

                row.index = rowIndex;
                row.startCount = row.endCount = 0;
                prevRow = row;
            } else {
                this.columnList.removeElementAt(i--);
            }
        }
    }

    private boolean redirectLine(CellRow from, CellRow to) {
        boolean changed = false;
        // Rows used by a picture cell cannot be dropped. Otherwise every cell pointing to from is
        // moved to to, and the result says whether any cell moved.
        if(this.valueCells != null) {
            for(int i = 0; i < this.valueCells.size(); ++i) {
                ValueCell valueCell = this.valueCells.get(i);
                if(valueCell.startLine == from) {
                    return false;
                }

                if(valueCell.endLine == from) {
                    return false;
                }
            }
        }

        for(int i = 0; i < this.cells.size(); ++i) {
            CellElement cell = this.cells.get(i);
            if(cell.startLine == from) {
                cell.startLine = to;
                changed = true;
            }

            if(cell.endLine == from) {
                cell.endLine = to;
                changed = true;
            }
        }

        return changed;
    }

    private boolean hasSingleLine() {
        if(this.columnList != null && this.columnList.size() == 1) {
            return true;
        }

        return false;
    }

    private void finishLayout() {
        int rowIndex = -1;
        CellRow prevRow = null;
        // A row of kind 1 less than 150 below a kind-2 row takes that row's y and index, so both
        // collapse into one boundary: a start at 1120 after an end at 1000 joins the row at 1000.
        for(int i = 0; i < this.columnList.size(); i++) {
            CellRow row = (CellRow) this.columnList.elementAt(i);
            if(i != 0 && prevRow.kind == 2 && row.kind == 1 && row.y > prevRow.y && row.y - prevRow.y < 150) {
                row.y = prevRow.y;
            } else {
                ++rowIndex;
                this.columnPositions.addElement(row.y);
            }

            row.index = rowIndex;
            prevRow = row;
        }

        // Cells then get row indexes from their lines, and the column limits grow.
        for(int i = 0; i < this.cells.size(); i++) {
            this.placeCell(cells.get(i));
        }

        if(this.valueCells != null) {
            for (CellElement cell : this.valueCells) {
                this.placeCell(cell);
            }
        }

        // rowCount is the last index, which is the number of rows between boundaries: 5 boundaries
        // give 4 rows, and a single boundary still gives 1.
        this.backgroundColor = 0;
        this.rowCount = rowIndex;
        if(this.rowCount == 0) {
            this.rowCount = 1;
        }

    }

    private void placeCell(CellElement cell) {
        if(cell.startLine == null || cell.endLine == null) {
            BaseUtils.error("cell position not defined");
        }

        cell.topEdge = cell.startRow = cell.startLine.index;
        // An end row with an appended pending row ends at that row instead.
        if(cell.endLine.next != null) {
            cell.endLine = cell.endLine.next;
        }

        cell.bottomEdge = cell.endRow = cell.endLine.index;
        // Line references are dropped once the indexes are known.
        cell.endLine = cell.startLine = null;
        cell.leftEdge = cell.startCol;
        cell.rightEdge = cell.endCol;
        int col = cell.endCol;
        int limit = col;
        switch(cell.type) {
            case 1:
                XlsExportWriter.ValueCell valueCell = (XlsExportWriter.ValueCell)cell;
                // Picture cells of zero width reserve one column.
                if(valueCell.valueType == -1731 && valueCell.startCol == valueCell.endCol) {
                    limit = valueCell.endCol + 1;
                }
                break;
            case 3:
                XlsExportWriter.BorderLine line = (XlsExportWriter.BorderLine)cell;
                // Lines along a column are forced to one column and reserve it; lines along a row
                // are forced to one row.
                if(line.horizontal) {
                    if(col != cell.startCol) {
                        BaseUtils.warning("Excel export: line is not vertical");
                        col = cell.startCol;
                    }

                    limit = col + 1;
                } else {
                    if(cell.startRow != cell.endRow) {
                        BaseUtils.warning("Excel export: line is not horizontal");
                        cell.endRow = cell.startRow;
                    }
                }

                cell.rightEdge = col;
        }

        // Keeps the smallest start column and the largest end column seen.
        if(cell.startCol < this.colSpanLimit) {
            this.colSpanLimit = cell.startCol;
        }

        if(limit > this.colLimit) {
            this.colLimit = limit;
        }

    }

    private void allocateGrid() {
        int width = this.colLimit - this.colSpanLimit;
        // Existing arrays are reused and refreshed slot by slot when they fit rowCount rows and
        // the column width. Otherwise new arrays are made, with one more row of top edges and one
        // more column of left edges.
        if(this.cellGrid != null && this.cellGrid.length >= this.rowCount && this.cellGrid[0].length >= width) {
            int i;
            for(i = 0; i < this.cellGrid.length; ++i) {
                for(int j = 0; j < this.cellGrid[i].length; ++j) {
                    if(this.cellGrid[i][j] != null) {
                        this.cellGrid[i][j].refresh();
                    }
                }
            }

            for(i = 0; i < this.horizontalBorders.length; ++i) {
                for(int j = 0; j < this.horizontalBorders[i].length; ++j) {
                    if(this.horizontalBorders[i][j] != null) {
                        this.horizontalBorders[i][j].refresh();
                    }
                }
            }

            for(i = 0; i < this.horizontalGrid.length; ++i) {
                for(int j = 0; j < this.horizontalGrid[i].length; ++j) {
                    if(this.horizontalGrid[i][j] != null) {
                        this.horizontalGrid[i][j].refresh();
                    }
                }
            }
        } else {
            this.cellGrid = new XlsExportWriter.CellState[this.rowCount][width];
            this.horizontalBorders = new XlsExportWriter.MergeState[this.rowCount + 1][width];
            this.horizontalGrid = new XlsExportWriter.MergeState[this.rowCount][width + 1];
        }

    }

    /**
     * Merkt sich alles über eine Zelle.
     */
    class CellElement {
        /**
         * Type 1 is a value cell, 2 a span cell and 3 a line.
         */
        private int type;
        int startCol;
        int endCol;
        /**
         * placeCell sets startRow and endRow from the lines. The edge fields hold the area the
         * cell takes in the grid, which finishCellBorders may shrink.
         */
        int startRow;
        int endRow;
        CellRow startLine;
        CellRow endLine;
        private int leftEdge;
        private int rightEdge;
        private int topEdge;
        private int bottomEdge;
        int top;
        int height;
        boolean selected;
        /**
         * Back color for value and span cells, color for lines.
         */
        int index = -1;
        private CellFormat font;
        private CellBuffer indexTable;
        BorderPainter format;
        String url;
        boolean linked;
        private boolean hidden;
        private CellElement nextCell;

        CellElement(CellFormat cellFormat, int index, int startCol, int endCol, int top, int height, int type, String url, boolean linked){
            this.font = cellFormat;
            this.index = index;
            this.startCol = startCol;
            this.endCol = endCol;
            this.top = top;
            this.height = height;
            this.type = type;
            this.url = url;
            this.linked = linked;
        }

        CellElement(CellFormat cellFormat, int index, int startCol, int endCol, CellRow startLine, CellRow endLine, int type, String url, boolean linked) {
            this.font = cellFormat;
            this.index = index;
            this.startCol = startCol;
            this.endCol = endCol;
            this.startLine = startLine;
            this.endLine = endLine;
            this.type = type;
            this.top = startLine.y;
            this.height = endLine.y - startLine.y;
            this.url = url;
            this.linked = linked;
        }


        /**
         * Half-open test: rows from startRow up to bottomEdge and columns from startCol up to
         * rightEdge, with both ends excluded.
         */
        private boolean contains(int row, int col) {
            if(row >= this.startRow && row < this.bottomEdge) {
                if(col >= this.startCol && col < this.rightEdge) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * True when this cell's corner lies inside cell and this cell ends no later in either
         * direction.
         */
        boolean covers(CellElement cell) {
            if(cell.contains(this.startRow, this.startCol) && this.bottomEdge <= cell.bottomEdge && this.rightEdge <= cell.rightEdge) {
                return true;
            }
            return false;
        }


        /**
         * A cell touches others when another non-picture element anchors a slot inside it, or when
         * a border edge runs inside it: a left edge after its first column (checked for span cells
         * only) or a top edge below its first row.
         */
        private boolean touchesOther(CellState[][] states, MergeState[][] horizontalBorders, MergeState[][] horizontalGrid) {
            int leftCol = XlsExportWriter.this.toLocalColumn(this.startCol);
            int rightCol = XlsExportWriter.this.toLocalColumn(this.endCol);

            for(int row = this.startRow; row < this.endRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    if(states[row][col] != null && this != states[row][col].anchorCell && !isNumericCell(states[row][col].anchorCell)) {
                        return true;
                    }

                    if(horizontalBorders != null && col != leftCol && horizontalBorders[row][col] != null && horizontalBorders[row][col].hasBounds()) {
                        return true;
                    }

                    if(horizontalGrid != null && row != this.startRow && horizontalGrid[row][col] != null && horizontalGrid[row][col].hasBounds()) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Marks the slots this cell anchors as not connected, so buildRows skips them until
         * placeInGrid reconnects the block the cell keeps.
         */
        private void disconnect() {
            if(XlsExportWriter.this.id != 0) {
                XlsExportWriter.this.cellGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).cellGrid;
            }

            int leftCol = XlsExportWriter.this.toLocalColumn(this.startCol);
            int rightCol = XlsExportWriter.this.toLocalColumn(this.endCol);

            for(int row = this.startRow; row < this.endRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    if(this == XlsExportWriter.this.cellGrid[row][col].anchorCell) {
                        XlsExportWriter.this.cellGrid[row][col].connected = false;
                    }
                }
            }

        }

        /**
         * Keeps the given block: reconnects its slots, clears the border edges inside it, marks
         * the corner as the start and sets the edge fields to the block in absolute columns.
         */
        private void placeInGrid(int leftCol, int rightCol, int topRow, int bottomRow) {
            if(this.contains(topRow, leftCol + XlsExportWriter.this.colSpanLimit) && !this.contains(bottomRow - 1, rightCol - 1 + XlsExportWriter.this.colSpanLimit)) {
                ;
            }

            // Child writers work on the main writer's grids.
            if(XlsExportWriter.this.id != 0) {
                XlsExportWriter.this.cellGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).cellGrid;
                XlsExportWriter.this.horizontalGrid = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).horizontalGrid;
                XlsExportWriter.this.horizontalBorders = ((XlsExportWriter)XlsExportWriter.this.getMainRenderer()).horizontalBorders;
            }

            XlsExportWriter.this.cellGrid[topRow][leftCol].dirty = true;

            for(int row = topRow; row < bottomRow; ++row) {
                for(int col = leftCol; col < rightCol; ++col) {
                    XlsExportWriter.this.cellGrid[row][col].connected = true;
                    if(col < rightCol - 1 && XlsExportWriter.this.horizontalGrid[row][col + 1] != null) {
                        XlsExportWriter.this.horizontalGrid[row][col + 1].count = 0;
                    }

                    if(row < bottomRow - 1 && XlsExportWriter.this.horizontalBorders[row + 1][col] != null) {
                        XlsExportWriter.this.horizontalBorders[row + 1][col].count = 0;
                    }
                }
            }

            this.leftEdge = leftCol + XlsExportWriter.this.colSpanLimit;
            this.rightEdge = rightCol + XlsExportWriter.this.colSpanLimit;
            this.topEdge = topRow;
            this.bottomEdge = bottomRow;
        }

        void setFormat(BorderPainter format) {
            this.format = format;
        }

        String getUrl() {
            return this.url;
        }

        boolean isLinked() {
            return this.linked;
        }

        void setLinked(boolean linked) {
            this.linked = linked;
        }

        void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        boolean isHidden() {
            return this.hidden;
        }

        int getType() {
            return this.type;
        }
    }

    /**
     * Style, color and width for each side of a border; the resolve methods map style and width
     * through mapLineStyle.
     */
    class BorderPainter {
        private int topColor = -1;
        private int rightColor = -1;
        private int bottomColor = -1;
        private int leftColor = -1;
        private int leftLine;
        private int topLine;
        private int rightLine;
        private int bottomLine;
        private int leftIndex;
        private int topIndex;
        private int rightIndex;
        private int bottomIndex;

        BorderPainter() {
        }

        BorderPainter(int leftLine, int topLine, int rightLine, int bottomLine, int color, int index) {
            this.setUniformBorders(leftLine, topLine, rightLine, bottomLine, color, index);
        }

        public BorderPainter(com.inet.report.renderer.doc.BorderDefinition format) {
            this.setBorders(format.getLeftStyle(), format.getTopStyle(), format.getRightStyle(), format.getBottomStyle(), format.getLeftBorderColor(), format.getTopBorderColor(), format.getRightBorderColor(), format.getBottomBorderColor(), format.getLeftLineWidth(), format.getTopLineWidth(), format.getRightLineWidth(), format.getBottomLineWidth());
        }

        private void setUniformBorders(int leftLine, int topLine, int rightLine, int bottomLine, int color, int index) {
            this.setBorders(leftLine, topLine, rightLine, bottomLine, color, color, color, color, index, index, index, index);
        }

        /**
         * Colors are stored in top, right, bottom, left order, while every caller passes them as
         * left, top, right, bottom. So topColor holds the left color, rightColor the top,
         * bottomColor the right and leftColor the bottom; addBorderSegments and measureCell read
         * them with that mapping.
         */
        private void setBorders(int leftLine, int topLine, int rightLine, int bottomLine, int topColor, int rightColor, int bottomColor, int leftColor, int leftIndex, int topIndex, int rightIndex, int bottomIndex) {
            this.topColor = topColor;
            this.rightColor = rightColor;
            this.bottomColor = bottomColor;
            this.leftColor = leftColor;
            this.leftLine = leftLine;
            this.topLine = topLine;
            this.rightLine = rightLine;
            this.bottomLine = bottomLine;
            this.leftIndex = leftIndex;
            this.topIndex = topIndex;
            this.rightIndex = rightIndex;
            this.bottomIndex = bottomIndex;
        }

        private int resolveLeft() {
            return XlsExportWriter.this.mapLineStyle(this.leftLine, this.leftIndex);
        }

        private int resolveTop() {
            return XlsExportWriter.this.mapLineStyle(this.topLine, this.topIndex);
        }

        private int resolveRight() {
            return XlsExportWriter.this.mapLineStyle(this.rightLine, this.rightIndex);
        }

        private int resolveBottom() {
            return XlsExportWriter.this.mapLineStyle(this.bottomLine, this.bottomIndex);
        }
    }

    /**
     * Value cell (type 1). spanCount holds the encodeStrings result for multi-line text, a picture
     * id for pictures, or -1. baseRow is the line height, rightPad and leftPad are the computed
     * height and offset of pictures and merged cells, indent is the merged height in mergecells
     * mode, and shrink is set by distributeRowHeights.
     */
    class ValueCell extends CellElement {
        Object value;
        int valueType;
        int spanCount;
        boolean wrapped;
        private int baseRow;
        int sizeIndex;
        int rotation;
        int leftPad;
        int rightPad;
        private boolean shrink;
        private int indent;

        ValueCell(CellFormat cellFormat, Object value, int valueType, int spanCount, int index, int startCol, int endCol, int top, int height, String url, boolean linked, boolean wrapped) {
            super(cellFormat, index, startCol, endCol, top, height, 1, url, linked);
            this.value = value;
            this.valueType = valueType;
            this.spanCount = spanCount;
            this.wrapped = wrapped;
        }

        ValueCell(CellFormat cellFormat, Object value, int valueType, int spanCount, int index, int startCol, int endCol, CellRow startLine, CellRow endLine, String url, boolean linked) {
            super(cellFormat, index, startCol, endCol, startLine, endLine, 1, url, linked);
            this.value = value;
            this.valueType = valueType;
            this.spanCount = spanCount;
            this.url = url;
        }

        /**
         * Picture cell, marked by value type -1731, which placeCell, layoutCell, buildRows and
         * isNumericCell test for.
         */
        ValueCell(int spanCount, int index, int startCol, int sizeIndex, int endCol, int top, int height, String url, boolean linked) {
            super(null, index, startCol, endCol, top, height, 1, url, linked);
            this.valueType = -1731;
            this.spanCount = spanCount;
            this.sizeIndex = sizeIndex;
        }

        private void setBaseRow(int baseRow) {
            this.baseRow = baseRow;
        }

        private void setIndent(int indent) {
            this.indent = indent;
        }

        private int getIndent() {
            return this.indent;
        }
    }

        CellRow findLayout( int y, int bordercolor )
        {
                // Child writers use the main writer's rows and only track their own lowest row.
                CellRow i = null;
                if( id != 0 )
            {
                    i = ( (XlsExportWriter)getMainRenderer() ).findLayout( y, bordercolor );
                        if( currentRow2 == null || currentRow2.y < i.y )
                    {
                            currentRow2 = i;
                    }
                    return i;
            }
                if( columnList == null )
            {
                columnList = new ObjectList();
            }
                // A y requested before returns the same row.
                i = (CellRow)positionMap.get( y );
                if( i == null )
            {
                    int k = columnList.size();
                    int j = k - 1;
                    // Searches from the bottom: rows more than 80 below y are passed over, and a
                    // row within 80 is shared. With rows at 1000 and 2000, y 1050 shares 1000,
                    // while y 1200 creates a row between them.
                    while( j >= 0 )
                {
                        CellRow row = (CellRow)columnList.elementAt( j );
                        if( y < row.y - 80 )
                    {
                                j--;
                                continue; // position is less
                    }
                        if( y <= row.y + 80 )
                    {
                                // found a row within the tolerance
                                row.kind |= bordercolor;
                                if( currentRow2 == null || currentRow2.y < row.y )
                            {
                                    currentRow2 = row;
                            }
                                positionMap.put( y, row );
                                return row;
                    }
                        break;
                }
                    // create layout row
                        i = new CellRow( y );
                        // A new row is inserted after the first row lying above y, so the list
                        // stays sorted.
                        i.kind = bordercolor;
                        positionMap.put( y, i );
                                if( j == k - 1 )
                        {
                                columnList.addElement( i );
                        }
                        else
                        {
                                    columnList.insertElementAt( i, j + 1 );
                        }
            }
                else
                {
                        i.kind |= bordercolor;
            }
                // currentRow2 always follows the lowest row returned.
                if( currentRow2 == null || i.y > currentRow2.y )
            {
                currentRow2 = i;
            }
        return i;
}

        private void layoutValueCell( ValueCell cell )
{
            // The start row is requested with kind 1, and the cell is listed on it so
            // findRowForCell can see it.
            cell.startLine = findLayout( cell.top, 1 );
        cell.startLine.addCell( cell );

            // End rows get kind 2; pictures get 7.
            int height = 2;
        if( cell.valueType == -1731 )
        {
                height++;
            height += 4;
        }
        // Hidden cells get a private end row whose parent is the start row. Rows in pendingList
        // stay ordered by parent y, and cells with the same start share one row at the smallest
        // end.
        if( cell.isHidden() )
        {
            int top2 = cell.top + cell.height;
            for( int i = 0; i < pendingList.size(); i++ )
            {
                CellRow d = (CellRow)pendingList.elementAt( i );
                CellRow p2 = d.getParent();
                if( cell.startLine.y < p2.y )
                {
                        cell.endLine = new CellRow( top2, cell.startLine );
                    pendingList.insertElementAt( cell.endLine, i );
                    return;
                }
                if( cell.startLine == p2 )
                {
                    d.y = Math.min( top2, d.y );
                        cell.endLine = d;
                    return;
                }
            }
                cell.endLine = new CellRow( top2, cell.startLine );
            pendingList.addElement( cell.endLine );
        }
        else
        {
                cell.endLine = findRowForCell( cell, height );
        }
    }

        private void addCellByType( CellElement el, int i )
{
            if( cellRows[i] == null )
            cellRows[i] = new ObjectList();
            cellRows[i].addElement( el );
    }

        private boolean removeCellByType( CellElement el, int i )
{
            if( cellRows[i] != null )
            return cellRows[i].removeElement( el );
        return false;
        }

        private void fillVerticalEdges( int property, int property2, int row, int startcol, int endcol )
        {
            // Nothing is stored without a style or with color -1. endcol is a row count here, so
            // the edge covers that many rows in one column.
            if( property == 0 || property2 == -1 )
                return;
            for( int i = row; i < row + endcol; i++ )
            {
                setEdge( horizontalGrid, i, startcol, property, property2 );
            }
        }

        private void fillHorizontalEdges( int property, int property2, int row, int col1, int col2 )
        {
            // Nothing is stored without a style or with color -1; col2 is the number of columns
            // the edge covers in one row.
            if( property == 0 || property2 == -1 )
                return;
            for( int i = col1; i < col1 + col2; i++ )
            {
                setEdge( horizontalBorders, row, i, property, property2 );
            }
        }

        private void setEdge( MergeState[][] s, int row, int col, int count1, int index1 )
        {
            if( s[row][col] == null )
            {
                    s[row][col] = new MergeState();
            }
                s[row][col].count = count1;
                s[row][col].index = index1;
        }

        private void layoutCells()
        {
                // Other cells claim grid slots first; then pictures are attached to their corner
                // slots.
                for( int i = 0; i < cells.size(); i++ )
                {
                        layoutCell( cells.get( i ) );
        }
            if( valueCells != null )
            {
                for( int i = 0; i < valueCells.size(); i++ )
                {
                    addGridCell( valueCells.get( i ) );
                }
            }
        }

        private void layoutCell( CellElement cell )
        {
            int row1 = cell.topEdge = cell.startRow;
            int row2 = cell.bottomEdge = cell.endRow;
            int height = cell.endRow - cell.startRow;

            cell.leftEdge = cell.startCol;
            cell.rightEdge = cell.endCol;
            int width = cell.endCol - cell.startCol;

            int leftXIndex = toLocalColumn( cell.startCol );
            int rightXIndex = toLocalColumn( cell.endCol );
            // Out-of-range columns are only logged.
            if( leftXIndex < 0 || leftXIndex > colLimit - colSpanLimit || rightXIndex < 0 || rightXIndex > colLimit - colSpanLimit )
            {
                BaseUtils.error( "xls export : col index is out of lim: " + "leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
        }


        // lines are written into the edge grids
            if( cell.type == 3 )
        {
                    // Lines are not placed as cells; they set the edge grids instead.
                    BorderLine line = (BorderLine)cell;
                if( line.horizontal )
                {
                            fillVerticalEdges( line.lineWidth, line.index, row1, leftXIndex, height );
                }
                else
                {
                            fillHorizontalEdges( line.lineWidth, line.index, row1, leftXIndex, width );
                }
        }
            else // initialization of merge ranges array
            {
                    // A cell starting at the right limit has no slot and is skipped, as is a cell
                    // starting below the grid.
                    if( cell.startCol == colLimit )
                {
                        BaseUtils.error("invalid index of layout cell: element could not be proceeded");
                            return;
                }
                if(row1 >= cellGrid.length)
                {
                        return;
                }
                    if( cellGrid[row1][leftXIndex] == null )
                {
                        cellGrid[row1][leftXIndex] = new CellState();
                }
                cellGrid[row1][leftXIndex].dirty = true;
                    // A picture of zero height anchors its corner slot.
                    if( cell.startLine == cell.endLine && cell.type == 1 && ( (ValueCell)cell ).valueType == -1731 )
                {
                            for( int i = leftXIndex; i < rightXIndex; i++ )
                    {
                                if( cellGrid[row1][leftXIndex] == null )
                        {
                                        cellGrid[row1][leftXIndex] = new CellState();
                        }
                                cellGrid[row1][leftXIndex].anchorCell = cell;
                    }
                }
                    boolean hasA = false;
                    // Every covered slot is claimed through setCellAnchor, so a later cell
                    // replaces an earlier anchor wherever the layout mode allows.
                    for( int i = row1; i < row2; i++ )
                {
                            for( int j = leftXIndex; j < rightXIndex; j++ )
                    {
                        if( cellGrid[i][j] == null )
                        {
                                    cellGrid[i][j] = new CellState();
                                    setCellAnchor( cell, row1, leftXIndex, i, j );
                            }
                            else
                            {
                                    CellElement d = cellGrid[i][j].anchorCell;
                                if( d != null )
                            {
                                        if( hasA )
                                {
                                            if( d.covers( cell ) )
                                        {
                                                d.url = cell.url;
                                                d.setLinked( cell.isLinked() );
                                        }
                                    }
                                    else
                                    {
                                            setCellAnchor( cell, row1, leftXIndex, i, j );
                                    }
                            }
                            else
                            {
                                        setCellAnchor( cell, row1, leftXIndex, i, j );
                            }
                        }
                            // The cell's index becomes the slot's background, and edges inside the
                            // cell are cleared so no border is drawn through it.
                            if( cell.index != -1 && cell.type != 3 )
                        {
                                cellGrid[i][j].lastIndex = cell.index;
                                    if( j > leftXIndex && horizontalGrid[i][j] != null )
                                {
                                    horizontalGrid[i][j].refresh();
                                }
                                    if( i > row1 && horizontalBorders[i][j] != null )
                                {
                                    horizontalBorders[i][j].refresh();
                                }
                        }
                    }
                }
        }


    }

        private void setCellAnchor( CellElement el, int row1, int colFirst, int itR, int itC )
    {
        // singlecell keeps anchors in the cell's first column, oneline and linebreak in its first
        // row; other modes claim every slot.
        if( "singlecell".equals( layoutMode ) )
        {
                if( itC != colFirst ) return;
        }
        else if( "oneline".equals( layoutMode ) ||
            "linebreak".equals( layoutMode ) )
        {
                if( itR != row1 ) return;
        }
        cellGrid[itR][itC].anchorCell = el;
    }

        private void addGridCell( CellElement cell )
    {
            int row1 = cell.topEdge = cell.startRow;
        cell.bottomEdge = cell.endRow;

        cell.leftEdge = cell.startCol;
        cell.rightEdge = cell.endCol;

            int leftXIndex = toLocalColumn(cell.startCol);
            int rightXIndex = toLocalColumn( cell.endCol );
        if( leftXIndex < 0 || leftXIndex > colLimit - colSpanLimit || rightXIndex < 0 || rightXIndex > colLimit - colSpanLimit )
        {
            BaseUtils.error( "xls export : col index is out of lim: "
                + "leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
        }

            if( cell.startCol == colLimit )
        {
                BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
            return;
        }
            if( rightXIndex < leftXIndex )
        {
                BaseUtils.error( "invalid index of layout cell: " + leftXIndex + "," + rightXIndex );
            return;
        }
        // A picture of zero height sets lastRow to the row after it.
        if( cell.startRow == cell.endRow )
        {
                            lastRow = row1 + 1;
        }

            if( cellGrid[row1][leftXIndex] == null )
        {
                cellGrid[row1][leftXIndex] = new CellState();
        }
            if( cellGrid[row1][leftXIndex].cellValues == null )
        {
                cellGrid[row1][leftXIndex].cellValues = new ArrayList<>();
        }
            // Pictures are kept per corner slot and written in the second pass of buildRows.
            cellGrid[row1][leftXIndex].cellValues.add( (ValueCell)cell );
    }

    private void finishCellBorders()
    {
            // Lines are skipped. Other cells that are overlapped by another element or crossed by
            // an edge are cut back to the largest block they can own.
            for( int i = 0; i < cells.size(); i++ )
            {
                    CellElement el = cells.get( i );
                    if( el.type == 3 )
                continue;
            MergeState[][] leftEdge = el.type == 2 ? horizontalGrid : null;
                if( el.touchesOther( cellGrid, leftEdge, horizontalBorders ) )
            {
                    if( el.topEdge != el.startRow || el.leftEdge != el.startCol )
                {
                    BaseUtils.error( "xls export : values are not initialised" );
                }
                    int col = toLocalColumn( el.startCol );
                    CellState s = cellGrid[el.startRow][col];
                    // If the cell still anchors its corner, or a picture does, the block grows
                    // from the corner; otherwise the largest block anywhere inside the cell is
                    // searched for.
                    if( el == s.anchorCell || s.anchorCell.type == 1 && ( (ValueCell)s.anchorCell ).valueType == -1731 )
                {
                    int cols = toLocalColumn( el.endCol );
                        bestSpan( el, el.startRow, col, el.endRow - 1, cols - 1, leftEdge, horizontalBorders );
                        el.disconnect();
                        el.placeInGrid( col, col + bestColSpan, el.startRow, el.startRow + bestRowSpan );
                }
                else
                {
                        Rectangle r = findSpanRect( el, false, true, leftEdge, horizontalBorders );
                el.disconnect();
                        if( r != null )
                        el.placeInGrid( r.x, r.x + r.width, r.y, r.y + r.height );
                }
            }
        }
    }

    private void buildRows()
    {

            //rearrange elements from rects
        if( footerRows == null )
            footerRows = new ObjectList();
        else
                footerRows.clear();
            // One null entry per row; rows that stay null are removed at the end.
            for( int i = backgroundColor; i < rowCount; i++ )
        {
                footerRows.addElement( null );
        }
            for( int row = backgroundColor; row < rowCount; row++ )
        {
                // doApply is true on the last row and doApply2 on the last column, where the outer
                // bottom and right edges have to be checked as well.
                boolean doApply = row < rowCount - 1 ? false : true;
                int y2 = 0;
            int y1 = 0;
            if( row < columnPositions.size() )
            {
                    y1 = columnPositions.elementAt( row );
                if( row < columnPositions.size() - 1 )
                {
                        y2 = columnPositions.elementAt( row + 1 );
                }
                else
                {
                        y2 = y1;
                }
            }
                for( int col = colSpanLimit; col < colLimit; col++ )
            {
                    boolean doApply2 = col < colLimit - 1 ? false : true;
                    ExcelCell d;
                    int xcol = toLocalColumn( col );
                    CellState s = cellGrid[row][xcol];
                MergeState hGridRow = horizontalGrid[row][xcol];
                    MergeState hBRow = horizontalBorders[row][xcol];
                    if( s != null && s.anchorCell != null && s.connected )
                    {
                            // Slots inside a span are written only at its first column.
                            if( col != s.anchorCell.leftEdge )
                                continue; // skip all front cells for spanned range
                            // On the anchor's top row, the border data of all its columns is
                            // collected; the same buffer then serves each following row.
                            if( row == s.anchorCell.topEdge )
                {
                            int cols = s.anchorCell.rightEdge - s.anchorCell.leftEdge;
                        int rows = s.anchorCell.bottomEdge - s.anchorCell.topEdge;
                            s.anchorCell.indexTable = buildCellRun( row, xcol, cols, rows );
                }
                            if( row == s.anchorCell.bottomEdge - 1 )
                            s.anchorCell.indexTable.colFlag = true;
                        else
                                s.anchorCell.indexTable.colFlag = false;
                // The left and right edges of this row are taken from the edge grid and marked as
                // consumed.
                s.anchorCell.indexTable.cursor = getVerticalCount( row, xcol);
                s.anchorCell.indexTable.colIndex = getVerticalIndex( row, xcol );
                    markVertical(row, xcol);

                s.anchorCell.indexTable.lastA = getVerticalCount( row, xcol+s.anchorCell.indexTable.cellCount);
                s.anchorCell.indexTable.lastB = getVerticalIndex( row, xcol+s.anchorCell.indexTable.cellCount );

                    markVertical(row, xcol + s.anchorCell.indexTable.cellCount);
                            int[] fontIds = createCellStyles( s.anchorCell.indexTable, s.anchorCell.font, s.lastIndex );
                        // A slot that is not the start of its anchor is written as an empty span
                        // cell.
                        switch( s.dirty ? s.anchorCell.type : 2 )
                    {
                        case 2: // span cell
                                        d = new ExcelCell( y1, y2, fontIds, 21, null, s.anchorCell.getUrl(), s.anchorCell.isLinked(), false );
                            break;
                        case 1: // value cell
                                        ValueCell c = (ValueCell)s.anchorCell;
                            int type = c.valueType;
                                        d = new ExcelCell( y1, y2, fontIds, type, c.value, c.getUrl(), c.isLinked(), c.wrapped );
                                        d.numericValue = c.spanCount;
                            // Picture types are not written here; the second pass handles them.
                            if( type == -1731 )
                            {
                                BaseUtils.error( "xls export: image reference found" );
                                continue;
                            }
                            break;
                        default :
                            continue;
                    }
                        if( s.anchorCell != null )
                    {
                            d.hidden = s.anchorCell.selected;
                            d.repeatCount = s.anchorCell.indexTable.cellCount - 1;
                    }
                        d.column = col;
                    if( s.dirty )
                    {
                            // Row span minus one at the corner; the other rows of a span carry no
                            // wrap.
                            d.flags = s.anchorCell.bottomEdge - s.anchorCell.topEdge - 1; // row span
                        if( d.flags < 0 )
                        {
                                d.flags = 0;
                        }
                    }
                    else
                    {
                            d.wrapText = false;
                    }
                }
                else // on the vhBorder line
                {
                            // Slots outside cells are written only when they have a background or
                            // an edge not yet consumed.
                            boolean hasH = hGridRow != null && !hGridRow.active && hGridRow.hasBounds();
                            boolean hasV = hBRow != null && !hBRow.active && hBRow.hasBounds();
                            boolean hasVB = false;
                        if( doApply )
                    {
                            MergeState vhBorderRowPlus = horizontalBorders[row + 1][xcol];
                            hasVB = vhBorderRowPlus != null && vhBorderRowPlus.hasBounds();
                    }
                        else
                        if( !hasVB && doApply2 )
                        {
                            MergeState hGridColPlus = horizontalGrid[row][xcol + 1];
                            hasVB = hGridColPlus != null && hGridColPlus.hasBounds();
                        }

                        int index = s != null ? s.lastIndex : -1;
                    if( index == -1 && !hasH && !hasV && !hasVB )
                        continue;

                                // The border of the empty slot is built from the four edges around
                                // it.
                                borderRenderer.setBorders( getVerticalCount( row, xcol ), getHorizontalCount( row, xcol ),
                                                 getVerticalCount( row, xcol + 1 ), getHorizontalCount( row+1, xcol ),
                                                 getVerticalIndex(row, xcol), getHorizontalIndex(row, xcol),
                                                 getVerticalIndex(row, xcol+1), getHorizontalIndex(row+1, xcol),
                                                 getVerticalWeight(row, xcol), getHorizontalWeight(row, xcol),
                                                 getVerticalWeight(row, xcol + 1), getHorizontalWeight(row+1, xcol) );
                            int xf = measureCell( borderRenderer, index );
                            d = new ExcelCell( xf );
                d.column = col;
                        d.y = y1;
                    d.yPos = y2;
                markEdgesChanged(row, xcol);
            }
                // Every written cell carries the outline level when outlines are on.
                if( needsRotation )
                {
                        d.setOutlineLevel( getBaseColumn() );
                }
                addRowCell( row, d );
            }
        }

        // Second pass: pictures become cells at their corner, and rows they span that have no
        // cells get a placeholder so those rows stay.
        for( int row = backgroundColor; row < rowCount; row++ )
        {
            int y1 = 0;
            int y2 = 0;
            if( row < columnPositions.size() )
            {
                y1 = columnPositions.elementAt( row );
                if( row < columnPositions.size() - 1 )
                {
                        y2 = columnPositions.elementAt(row + 1);
                }
                else
                {
                        y2 = y1;
                }
            }
            for( int col = colSpanLimit; col < colLimit; col++ )
            {
                int columnGridIndex = toLocalColumn( col );
                CellState s = cellGrid[row][columnGridIndex];
                if( s == null || s.cellValues == null )
                {
                    continue;
                }
                else // add spanned image cells and fill the spanned rows
                {
                    for( int k = 0; k < s.cellValues.size(); k++ )
                    {
                        ValueCell c = s.cellValues.get( k );
                        int type = c.valueType;
                        if( type != -1731 )
                        {
                            throw new RuntimeException( "xls export: invalid type " + type );
                        }
                        int colSpan = ( (CellElement)c ).rightEdge - ( (CellElement)c ).leftEdge - 1;
                        int rowSpan = ( (CellElement)c ).bottomEdge - ( (CellElement)c ).topEdge - 1;
                        ExcelCell d = new ExcelCell( y1, y2, null, type, null );
                            d.numericValue = c.spanCount;
                            d.setSortIndex( c.rightPad );
                            d.setSortOrder( c.leftPad );
                            d.setSpanCount( c.sizeIndex );
                            d.setSortLevel( c.rotation );
                            d.column = col;
                            d.row = row;
                            d.repeatCount = colSpan;
                            d.flags = rowSpan;
                            addRowCell( row, d );
                            int lastSpannedRow = row + rowSpan;
                            for( int r = row + 1; r <= lastSpannedRow; r++ )
                        {
                                if( footerRows.elementAt( r ) == null )
                            {
                                        int cell = -1;
                                y1 = columnPositions.elementAt( r );
                                if( r < columnPositions.size() - 1 )
                                {
                                    y2 = columnPositions.elementAt( r + 1 );
                                }
                                else
                                {
                                    y2 = y1;
                                }
                                    // findOrAddXf(-1) gives a plain format for the placeholder.
                                    int cellIndex = findOrAddXf( cell );
                                    int[] borderParams = new int[1];
                                    borderParams[0] = cellIndex;

                                    d = new ExcelCell( y1, y2, borderParams, type, null );
                                    addRowCell( r, d );
                                }
                            }
                        }
                    }
                }
            }

            // remove empty rows
            for( int k = footerRows.size() - 1; k >= 0; k-- )
            {
                    if( footerRows.elementAt( k ) == null )
                {
                            removeRow( k );
                }
            }
        }

        void removeRow( int idx )
        {
                // When a marked inner row is removed and the next row is locked, the next row's
                // first cell gets one more indent.
                if( idx > 0 && idx < footerRows.size()-1 )
        {
                    CellRow d2 = (CellRow)columnList.getObjectAt( idx );
                    CellRow d3 = (CellRow)columnList.getObjectAt( idx + 1 );
                    if( d2.isMarked() && d3.isLocked() )
                    {
                            ( (ExcelCell)footerRows.elementAt( idx + 1 ) ).indent++;
                }
        }
                footerRows.removeElementAt( idx );
        }

        private void addRowCell( int idx, ExcelCell elem )
    {
            // Cells stay sorted by column. A cell for a column already present is dropped unless
            // it is a picture, which is appended to the existing cell; the hidden flag of a
            // replaced first cell carries over to the new first cell.
            ExcelCell c = (ExcelCell)footerRows.elementAt( idx );
        if( c != null )
                {
                        ExcelCell fc = null;
                        boolean hidden = c.hidden;
                        ExcelCell d = c;
                        while( d != null )
            {
                                if( elem.column < d.column )
                {
                                        if( fc == null )
                    {
                                                footerRows.setElementAt( elem, idx );
                                                if( hidden ) elem.hidden = true;
                                        }
                    else
                    {
                                                fc.link = elem;
                                                if( elem.hidden ) fc.hidden = true;
                    }
                                        elem.link = d;
                    break;
                }
                                if( elem.column == d.column )
                {
                                        if( elem.getValueType() == -1731 )
                                        {
                                             d.append(elem);
                                        }
                    break;
                }
                                fc = d;
                                d = d.link;
            }
                        if( d == null )
            {
                                fc.link = elem;
            }
        }
        else
        {
            footerRows.setElementAt( elem, idx );
        }
    }

        private CellBuffer buildCellRun( int row1, int RowColIndex, int cols, int rows )
    {
            // Collects the top edges (row1) and bottom edges (row1+rows) for each column of the
            // cell and marks them as consumed.
            CellBuffer rp = new CellBuffer();
            rp.init(cols);
        rp.initialized = true;
            for(int k=0; k<cols; k++)
        {
                rp.cellIndexes[k] = getHorizontalCount(row1, RowColIndex+k);
                rp.cellXfIndexes[k] = getHorizontalIndex(row1, RowColIndex+k);
                markHorizontal(row1, RowColIndex+k);

                rp.cellFlags[k] = getHorizontalCount( row1+rows, RowColIndex+k );
                rp.bottomY[k] = getHorizontalIndex(row1+rows, RowColIndex+k);
                markHorizontal(row1+rows, RowColIndex+k);
                rp.cellCount = cols;
        }
        return rp;
    }

    private void markEdgesChanged(int row1, int RowColIndex)
    {
            // All four edges of a written slot count as consumed.
            if(horizontalBorders[row1][RowColIndex] != null)
        {
                    horizontalBorders[row1][RowColIndex].active = true;
        }
            if(horizontalBorders[row1+1][RowColIndex] != null)
                {
                    horizontalBorders[row1+1][RowColIndex].active = true;
        }
            if(horizontalGrid[row1][RowColIndex] != null)
                {
                    horizontalGrid[row1][RowColIndex].active = true;
        }
            if(horizontalGrid[row1][RowColIndex+1] != null)
                {
                    horizontalGrid[row1][RowColIndex+1].active = true;
        }
    }

        private Rectangle findSpanRect( CellElement e, boolean doApply, boolean doApply2, MergeState[][] hGrid,
                                                                     MergeState[][] vhBorder )
{
                int y1 = e.startRow;

                int y2 = e.endRow;

                int left = toLocalColumn( e.startCol );
                int right = toLocalColumn( e.endCol );

        Rectangle r = null;
        int size = 0;
                // Tries each slot the cell still anchors, or that a picture anchors, as a corner
                // and keeps the block of largest area; returns null when none qualifies.
                for( int itC = left; itC < right; itC++ )
        {
                for( int itR = y1; itR < y2; itR++ )
            {
                CellState s = cellGrid[itR][itC];
                if( e == s.anchorCell || isNumericCell( s.anchorCell ) )
                {
                            int sz = bestSpan( e, itR, itC, y2 - 1, right - 1, hGrid, vhBorder );
                    if( sz > size )
                    {
                        if( r == null )
                            r = new Rectangle();
                        size = sz;
                        r.x = itC;
                        r.y = itR;
                        r.width = bestColSpan;
                        r.height = bestRowSpan;
                    }
                }
            }
        }
        return r;
    }

    private static final String STATIC_LAYOUT = "staticlayout";

    private static final String MERGE_CELLS = "mergecells";

    private static final String CELL_LINEBREAK = "linebreak";

    /**
     * Finds the largest block of grid cells starting at (pos, x) that the given cell can cover and
     * returns its area. The spans found are kept in bestColSpan and bestRowSpan.
     */
    private int bestSpan(CellElement cell, int pos, int x, int y, int w, MergeState[][] horizontal,
            MergeState[][] vertical)
    {
        int bestNum = 0;

        bestColSpan = 0;
        bestRowSpan = 0;

        // First the run length of each row from column x is found: slots must belong to the cell
        // or to a picture, with no top edge below the first row and no left edge after the first
        // column.
        int[] spans = new int[y - pos + 1];
        for (int row = pos; row <= y; row++) {
            int k;
            for (k = x; k <= w && (cell == cellGrid[row][k].anchorCell || isNumericCell(cellGrid[row][k].anchorCell))
                    && (row == pos || vertical == null || vertical[row][k] == null || !vertical[row][k].hasBounds())
                    && (k == x || horizontal == null || horizontal[row][k] == null || !horizontal[row][k].hasBounds()); k++) {
                // the condition alone decides how far the span reaches
            }
            spans[row - pos] = k - x;
        }

        // a row can never span wider than the rows above it
        int vkoeff = spans[0];
        for (int k = 1; k <= y - pos; k++) {
            if (spans[k] > vkoeff) {
                spans[k] = vkoeff;
            } else {
                vkoeff = spans[k];
            }
        }

        // Areas use positions rather than counts: runs [3,3,2] are tried as blocks of 1, 2 and 3
        // rows. The largest width times height sets bestColSpan and bestRowSpan.
        int top = columnPositions.elementAt(pos);
        int left = cellPosition(x);
        for (int kk = pos; kk <= y; kk++){
            // A boundary is needed after every row, otherwise this throws.
            if (columnList.size() <= kk + 1) {
                BaseUtils.error("invalid size: " + columnList.size() + " <= " + (kk + 1));
                throw new RuntimeException("invalid size...");
            }

            int height = columnPositions.elementAt(kk + 1) - top;
            int area = (cellPosition(x + spans[kk - pos]) - left) * height;
            if (area > bestNum){
                bestNum = area;
                bestColSpan = spans[kk - pos];
                bestRowSpan = kk + 1 - pos;
                // Child writers also report the result to the main writer.
                if (id != 0 ) {
                    ((XlsExportWriter)getMainRenderer()).bestColSpan = bestColSpan;
                    ((XlsExportWriter)getMainRenderer()).bestRowSpan = bestRowSpan;
                }
            }
        }
        return bestNum;
    }

    private int cellPosition(int x){
        // With positions [0,100,250] and extraStep 120, grid column 4 (after adding colSpanLimit)
        // lies at 250 + 120*2 = 490.
        x += colSpanLimit;
        int last = getRowSpanInfo().size()-1;
        int y;
        if (x>last) {
            // beyond the known positions, continue with a fixed step
            y = getRowSpanInfo().elementAt(last)+extraStep*(x-last);
        }else{
            y = getRowSpanInfo().elementAt(x);
        }

        return y;
    }

    private int measureCell(BorderPainter border, int cellFlag) {
        // Format of a border-only slot: the slot's last index as fill, the four line styles
        // packed, side colors for left and right and edge colors for top and bottom. hasCover is 1
        // when the slot has a background index.
        int flags = cellModel.encodeCellFlags(cellFlag, -1, false);
        int hasCover = cellFlag != -1 ? 1 : 0;
        return internStyle(0, 0, 1, 0, 0,
                CellFormatHelper.packNibbles(border.leftLine, border.rightLine, border.topLine, border.bottomLine),
                cellModel.encodeSideColors(border.topColor, border.bottomColor, false, false),
                cellModel.encodeEdgeColors(border.rightColor, border.leftColor, -1, 0, hasCover), flags);
    }

    private int[] measureCells(CellBuffer buffer, CellFormat format, int cellFlag) {
        return measureCellRange(buffer, format != null ? format.fontId : 0,
                format != null ? format.alignment : 0, format != null ? format.alignment2 : 0,
                format != null ? format.bottomEdge : 0, format != null ? format.wrapText : false, cellFlag);
    }

    private int[] measureCellRange(CellBuffer buffer, int fontId, int alignment, int alignmentMode, int wrapFlags,
            boolean wrapText, int cellFlag)
    {
        int[] result = new int[buffer.cellCount];
        int flagB = cellModel.encodeCellFlags(cellFlag, -1, false);
        int flagC = CellFormatHelper.encodeStyle(alignmentMode, 0, wrapFlags, wrapText);
        int fillColor = CellFormatHelper.defaultFillColor();
        int hasCover = cellFlag != -1 ? 1 : 0;

        // The left border applies only to the first column and the right border only to the last.
        // Top borders apply when the buffer was initialized, bottom borders only when colFlag
        // marks the last row.
        for (int i = 0; i < buffer.cellCount; i++) {
            int leftLine = 0, rightLine = 0;
            int leftColor = -1, rightColor = -1;
            int topColor = 0, bottomColor = -1;
            int topColorA = 0, colorB = -1;
            if (i == 0) {
                leftLine = buffer.cursor;
                leftColor = buffer.colIndex;
            }

            if(i == (buffer.cellCount-1)){
                rightLine = buffer.lastA;
                rightColor = buffer.lastB;
            }
            if (buffer.initialized) {
                topColor = buffer.cellIndexes[i];
                bottomColor = buffer.cellXfIndexes[i];
            }

            if (buffer.colFlag) {
                topColorA = buffer.cellFlags[i];
                colorB = buffer.bottomY[i];
            }

            result[i] = internStyle(fontId, alignment, 1, flagC, fillColor,
                    CellFormatHelper.packNibbles(leftLine, rightLine, topColor, topColorA),
                    cellModel.encodeSideColors(leftColor, rightColor, false, false),
                    cellModel.encodeEdgeColors(bottomColor, colorB, -1, 0, hasCover), flagB);
        }

        return result;
    }

    /**
     * Returns the index of an equal format in the row list, adding a new one if there is none.
     * The indexes are offset by 15.
     */
    private int internStyle(int fontId, int alignment, int fillColor, int bfFormat, int halign, int leftTopBorderIndex,
            int rightFillColorIndex, int bottomIndex, int flagsIndex)
    {
        ObjectList list = getRowList();
        // Same 15-offset scheme as findOrAddXf, over CellFormatHelper entries.
        for (int pos = 0; pos < list.size(); pos++) {
            if (((CellFormatHelper)list.elementAt(pos)).matchesFull(fontId, alignment, fillColor, bfFormat, halign,
                    leftTopBorderIndex, rightFillColorIndex, bottomIndex, flagsIndex))
            {
                return pos + 15;
            }
        }

        list.addElement(new CellFormatHelper(fontId, alignment, fillColor, bfFormat, halign, leftTopBorderIndex,
                rightFillColorIndex, bottomIndex, flagsIndex));

        return list.size()-1+15;
    }

    private void addBorders(
        BorderPainter border, int l, int r, CellRow startLine, CellRow endLine, boolean visible) {
        // Full border: top, both sides and bottom.
        addBorderSegments(border, l, r, startLine, endLine, visible, true, true, false);
    }

    private void addBorderSegments(BorderPainter border, int l, int r, CellRow startLine, CellRow endLine,
            boolean visible, boolean includeTop, boolean includeBottom, boolean topCell)
    {
        if(border == null)
            return;

        // With both top and bottom requested, a range of one row gets only the bottom line; side
        // lines are drawn only over more than one row.
        boolean inline = startLine == endLine;
        // topCell puts the lines on level 1, otherwise level 2.
        int level = topCell ? 1 : 2;

        if(includeTop && (!includeBottom || inline==false) && border.topLine != 0) {
            // Colors follow the painter's stored order: rightColor holds the top color, topColor
            // the left, bottomColor the right and leftColor the bottom.
            BorderLine bw = new BorderLine(border.rightColor, border.resolveTop(),
                    l, r, startLine, startLine);
            bw.horizontal = false;
            bw.selected = visible;
            addCellByType(bw, level);
        }

        if(inline==false) {
            if(border.leftLine != 0) {
                BorderLine bw = new BorderLine(
                    border.topColor, border.resolveLeft(),
                    l, l, startLine, endLine);
                bw.horizontal = true;
                bw.selected = visible;
                addCellByType(bw, level);
            }
            if(border.rightLine != 0 ) {
                BorderLine bw = new BorderLine(border.bottomColor,
                        border.resolveRight(),
                        r, r, startLine, endLine);
                bw.horizontal = true;
                bw.selected = visible;
                addCellByType(bw, level);
            }
        }

        if (includeBottom && border.bottomLine != 0) {
            BorderLine bw = new BorderLine(border.leftColor, border.resolveBottom(),
                    l, r, endLine, endLine);
            bw.horizontal = false;
            bw.selected = visible;
            addCellByType(bw, level);
        }
    }

    private void addElementBorders(CellElement cell) {
        BorderPainter border = cell.format;
        if(border != null) {
            addBorders(border, cell.startCol, cell.endCol, cell.startLine, cell.endLine, cell.selected);
        }
    }

    private int getVerticalCount(int col, int row) {
        int count = 0;
        // Style of the left edge of a slot, 0 when there is no edge.
        if (horizontalGrid[col][row]!=null) {
            count=horizontalGrid[col][row].count;
        }
        return count;
    }

    private int getVerticalIndex(int col, int row) {
        int index = -1;
        if (horizontalGrid[col][row]!=null) {
            index=horizontalGrid[col][row].index;
        }
        return index;
    }

    private int getVerticalWeight(int col, int row) {
        int step = 0;
        if (horizontalGrid[col][row]!=null) {
            step=horizontalGrid[col][row].step;
        }
        return step;
    }

    private int getHorizontalCount(int x, int y) {
        // Style of the top edge of a slot; x is the edge row, so x equal to rowCount reads the
        // grid's bottom edge.
        int count = 0;
        if (horizontalBorders[x][y]!=null) {
            count=horizontalBorders[x][y].count;
        }
        return count;
    }

    private int getHorizontalIndex(int x, int y) {
        int index = -1;
        if (horizontalBorders[x][y]!=null) {
            index=horizontalBorders[x][y].index;
        }
        return index;
    }

    private int getHorizontalWeight(int x, int y) {
        int step = 0;
        if (horizontalBorders[x][y]!=null) {
            step=horizontalBorders[x][y].step;
        }
        return step;
    }

    private void markHorizontal(int x, int y){

        if (horizontalBorders[x][y]!=null) {
            horizontalBorders[x][y].active = true;
        }
    }

    private void markVertical(int x, int y){
        if (horizontalGrid[x][y]!=null) {
            horizontalGrid[x][y].active = true;
        }
    }

    private void flushText(int txtBlockH, boolean addSpace) {
        int fontList = 0;
        String text = null;
        int alignment = 49;
        // Multi-line text is encoded by encodeStrings and its result goes into the cell;
        // single-line text goes in as a plain string.
        if(multiLine) {
            if(pendingText.size() == 0)
                return;

            IntList fonts = fontIds.size() != 0 ? fontIds : null;
            fontList = encodeStrings(pendingText, fonts, false);
            alignment = estimateColumnWidth(pendingText);
        } else {
            if(textBuffer.length() == 0)
                return;

            text = textBuffer.toString();
        }
        // CellFormat takes cellFlag, the element's rotation, txtBlockH and the width hint from
        // estimateColumnWidth, in that order.
        CellFormat format = new CellFormat(cellFlag, ReportElementIo.resolveTextRotation((TextProperties)getCurrentElement()), txtBlockH, alignment);

        int cellHeight = lineHeight;
        int mergedHeight = cellHeight;
        // In mergecells mode, summed heights above 255 or more than one line wrap the text; above
        // 255 the sum also becomes the height.
        if(MERGE_CELLS.equals(layoutMode)) {
            int highbits = 0;
            if(mergeHeights!= null) {
                for(int i=0;i<mergeHeights.size();i++) {
                   highbits += mergeHeights.get(i).intValue();
                }
                if(highbits > 255 || mergeCount > 1) {
                    format.wrapText = true;

                    if(highbits > 255) {
                        cellHeight = highbits;
                        mergedHeight = highbits;
                    }
                }
            }
        } else if(CELL_LINEBREAK.equals(layoutMode)) {
            format.wrapText = true;
        }

        // The last line stretches to the element's bottom: imageCount plus the element height
        // minus cursorY.
        if (addSpace) {
           // the last line takes up the rest of the element's height
           int addSpaceTmp = imageCount + getCurrentElement().getHeight() - cursorY;
           if(addSpaceTmp > cellHeight) {
               cellHeight = addSpaceTmp;
           }
        }
        int endRow = this.endRow;
        CrossTabFormat layoutFormat = (CrossTabFormat)getCurrentElement().customData;
        ValueCell cell = new ValueCell(format, text, cellKind, fontList, borderWidth, colIndex, endRow, cursorY, cellHeight,
                RenderingHelper.getHyperlinkUrl(getCurrentElement()), layoutFormat.isVisible(), false);
        // In singlecell mode, elements of type 35 and 36 produce hidden cells.
        if (autoShift && shiftEnabled) {
            switch (getCurrentElement().type) {
                case 35:
                case 36:
                    cell.setHidden(true);
                    break;
                default:
                    break;
            }
        }
        layoutValueCell(cell);
        addCellByType(cell, 2);
        cell.setBaseRow(lineHeight);

        if(MERGE_CELLS.equals(layoutMode) && (mergedHeight > 255)) {
            cell.setIndent(mergedHeight);
        }

        BorderProperties ep = (BorderProperties)getCurrentElement();

        // The top border goes only on the first line of the element and the bottom border only on
        // the last.
        int top = rowStarted ? BorderRenderUtils.getTopBorderStyle(ep) : 0;
        int bottom = addSpace ? BorderRenderUtils.getBottomBorderStyle(ep) : 0;

        borderRenderer.setUniformBorders(BorderRenderUtils.getLeftBorderStyle(ep), top,
                BorderRenderUtils.getRightBorderStyle(ep), bottom,
                BorderRenderUtils.getForeColor(ep), BorderRenderUtils.getLineWidth2(ep));
        addBorders(borderRenderer, this.colIndex, this.endRow, cell.startLine, cell.endLine, false);

        // cursorY and accumulatedY advance by the merged height in mergecells mode and by one line
        // otherwise.
        if(MERGE_CELLS.equals(layoutMode)) {
           cursorY += cellHeight;
           accumulatedY += cellHeight;
        } else {
           cursorY += lineHeight;
           accumulatedY += lineHeight;
        }

        // Without a line break in the text, an empty cell one line high follows, with side borders
        // only.
        if (!hasNewline) {
           ValueCell extra = new ValueCell(format, null, 21, 0, borderWidth, colIndex, this.endRow, cursorY, lineHeight,
                   RenderingHelper.getHyperlinkUrl(getCurrentElement()), layoutFormat.isVisible(), false);
           layoutValueCell(extra);
           addCellByType(extra, 2);
           borderRenderer.topLine = 0;
           borderRenderer.bottomLine = 0;
           addBorders(borderRenderer, this.colIndex, this.endRow, extra.startLine, extra.endLine, false);

           cursorY += lineHeight;
           accumulatedY += lineHeight;
        }

        // The buffers are emptied for the next line.
        if (multiLine) {
            if (fontIds != null) fontIds.clear();
            if (pendingText != null) pendingText.clear();
        } else {
            if (textBuffer != null) textBuffer.setLength(0);
        }
    }

    private SpanCell createCellStyle(ReportComponent src, int nodeLevel, int relativeToLevel) {
        SpanCell cell = null;
        // Components without layout data get no cell.
        if (src.customData == null) {
            return null;
        }
        int baseColor, topColor, topLine, bottomLine, leftLine, rightLine, width;

        if (src instanceof Element) {
            BorderProperties bs = (BorderProperties)src;
            baseColor = BorderRenderUtils.getBackColor(bs);
            int foreColor = BorderRenderUtils.getForeColor(bs);
            // Colors with alpha 0 count as none (-1).
            topColor = ColorUtils.getAlpha(foreColor) == 0 ? -1 : foreColor & 0xffffff;
            topLine = BorderRenderUtils.getTopBorderStyle(bs);
            bottomLine = BorderRenderUtils.getBottomBorderStyle(bs);
            leftLine = BorderRenderUtils.getLeftBorderStyle(bs);
            rightLine = BorderRenderUtils.getRightBorderStyle(bs);
            width = BorderRenderUtils.getLineWidth2(bs);
        } else {
            baseColor = src.resolveBackColor(this);
            topColor = -1;
            topLine = 0;
            bottomLine = 0;
            leftLine = 0;
            rightLine = 0;
            width = 0;
        }

        baseColor = ColorUtils.getAlpha(baseColor) == 0 ? -1 : baseColor & 0xffffff;

        // A cell is made for a visible back color, or for a border color with at least one line.
        if(baseColor !=-1 || ((topColor != -1)&&(topLine!=0 || bottomLine!=0 || leftLine!=0 || rightLine!=0))){
            cell = new SpanCell(null, baseColor, -1, -1, nodeLevel, -1);
            cell.setFormat(new BorderPainter(leftLine, topLine, rightLine, bottomLine, topColor, width));
        }

        if(cell != null) {
            // Columns come from the border sets and the start row from y; the end row is left to
            // the caller.
            applyElementBorder(cell, src);
            cell.startLine = findLayout(nodeLevel, 1);
            addCellByType(cell, relativeToLevel);
        }

        return cell;
    }

    private int collectElements() {
        // Only the main writer collects. Cells left over from an earlier flush make it refuse and
        // return 0.
        if(id != 0 ) return 0;

        if(cells.size() != 0) {
            BaseUtils.error("xls export: element container size: " + cells.size());
            return 0;
        }
        if(valueCells != null && valueCells.size() != 0) {
            BaseUtils.error("xls export: image container size: " + valueCells.size());
            return 0;
        }

        int size = 0;
        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            size += list != null ? list.size() : 0;
        }
        if(currentRow2 == null && size > 0) BaseUtils.error("xls export: invalid section state row = null");

        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            if((list != null ? list.size() : 0) != 0) {

                // Pictures go to valueCells and everything else to cells; the level lists are
                // emptied.
                if(hasImages && valueCells == null) {
                    valueCells = new ArrayList<ValueCell>();
                }

                for(int j = 0; j < list.size(); j++) {
                    CellElement e = (CellElement)list.elementAt(j);
                    if(isNumericCell(e)) {
                        valueCells.add((ValueCell)e);
                    } else {
                        cells.add(e);
                    }
                }

                list.clear();
            }
        }
        return size;
    }

    private int getDataSize() {
        int dataSize = 0;
        for(int i = 0; i < cellRows.length; i++) {
            ObjectList list = cellRows[i];
            dataSize += list != null ? list.size() : 0;
        }
        return dataSize;
    }

    private void flushSection(boolean xHeader) {
        // A heading flush with only one row boundary is postponed.
        if(xHeader && hasSingleLine()) {
            flushDeferred2 = true;
            return;
        }

        // Child writers stop here, since collectElements returns 0 for them.
        int dataSize = collectElements();

        if (id != 0 || dataSize == 0) return;


        if(columnPositions == null) columnPositions = new IntList();
        else columnPositions.clear();
        positionMap.clear();

        // Pending rows of hidden cells go after their parent row, or are chained to the next row
        // when that row is within 80 units or has a parent itself.
        if(autoShift && shiftEnabled && pendingList.size() != 0) {
            for(int i = 0; i < pendingList.size(); i++) {
                CellRow left = (CellRow)pendingList.elementAt(i);
                CellRow right = left.getParent();

                int num = columnList.indexOf(right);

                if(num < columnList.size() - 1) {
                    CellRow next = (CellRow)columnList.elementAt(num + 1);
                    if(next.y > left.y + 80 && next.parent == null) {
                        columnList.insertElementAt(left, num + 1);
                    } else  {
                        left.append2(next);
                    }
                } else {
                    columnList.addElement(left);
                }
            }
        }

        // Order matters: heights are distributed before numbering, numbering comes before the
        // grid, and the grid before spans, borders and rows.
        if (MERGE_CELLS.equals(layoutMode)) {
            layoutRowSpans();
        }
        if(hasImages) distributeRowHeights();

        finishLayout();

        allocateGrid();
        layoutCells();
        finishCellBorders();

        buildRows();

        // finishRows receives the built rows; afterwards all per-flush state is cleared.
        finishRows(footerRows.size(), true);

        cells.clear();
        if(valueCells != null) {
            valueCells.clear();
        }
        if (columnList != null) {columnList.clear();}

        currentRow2 = null;
        hasImages = false;

        if(autoShift && shiftEnabled) {
            pendingList.clear();
        }
    }

    @Override
    protected void onSectionEnd(RenderCell section, boolean xHeader, GroupTreeNode parentGroupNode) throws ReportException {

        // Cells added since startSection are dropped by cutting each list back to the snapshot,
        // and the section span is removed.
        if(currentRow2 != null) restoreCellCounts(cellCountBuffer);

        if(pendingCell != null) {
            removeCell(pendingCell, 0);
        }
    }

    private void removeCell(CellElement cell, int level) {
        if (cellRows[level] == null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("empty cell container");
            }
            return;
        }
        int boh = cellRows[level].indexOf(cell);
        if(boh == -1){
            if (BaseUtils.isDebug()) {
            BaseUtils.debug("element cell not found");
            }
            return;
        }
        cellRows[level].removeElementAt(boh);
    }

    private void applyElementBorder(CellElement cell, ReportComponent relem) {

        // The start column comes from the header set, and the end column from the footer set or
        // equal to the start; cross-tab elements take both from CrossTabFormat.
        CellBorderSet grid = getBorderSet(relem, true);
        if (grid != null) {
            cell.startCol = grid.lookup(currentRow, currentColumn, columnIndex);
            grid = getBorderSet(relem, false);
            cell.endCol = grid == null ? cell.startCol
                    : grid.lookup(currentRow, currentColumn, columnIndex);
        } else {
            CrossTabFormat cf = (CrossTabFormat)relem.customData;
            cell.startCol = cf.getBorderBottom();
            cell.endCol = cf.getPadding();
        }
    }

    private int[] getCellCounts() {
        int[] ret = new int[3];
        for(int i = 0; i < cellRows.length; i++) {
            ret[i] = cellRows[i] == null ? 0 : cellRows[i].size();
        }
        return ret;
    }

    private void restoreCellCounts(int[] ret) {
        for(int i = 0; i < ret.length; i++) {
            if(cellRows[i] != null) {
                // A list shorter than the snapshot is reported as an error.
                if(cellRows[i].size() < ret[i]) {
                    BaseUtils.error("xls export: reset element cells failed");
                }
                cellRows[i].setSize(ret[i]);
            }
        }
    }

    private int toLocalColumn(int index) {
        // Child writers adopt the main writer's left limit first.
        if (id != 0 ) colSpanLimit = ((XlsExportWriter)getMainRenderer()).colSpanLimit;
        return index - colSpanLimit;
    }

    int getLeftMargin() {
        return leftMargin;
    }

    int getTopMargin() {
        return topMargin;
    }

    void setTopMargin(int t) { topMargin=t; }

    private static String resolveFontName(String name) {
        // Generic family names, compared in upper case, map to the configured font at the same
        // index; other names stay as given.
        String upperName = name.toUpperCase();
        for(int i = 0; i < GenericFamilies.GENERIC_FAMILY_NAMES.length; i++) {
            if(GenericFamilies.GENERIC_FAMILY_NAMES[i].equals(upperName)) {
                name = defaultFontNames[i];
                break;
            }
        }
        return name;
    }

    private int getBaseColumn() {
        if (id != 0 ) return ((XlsExportWriter)getMainRenderer()).getBaseColumn();
        return baseColumn;
    }

    int getMaxColumn() {
        return columnBase + 1;
    }

    private static final void initCellTruncate() {
        cellTruncateDefault = !"false".equals(ReportStartup.configuration.get(ConfigKey.XLS_CELLTRUNCATE.getKey(), ConfigKey.XLS_CELLTRUNCATE.getDefault()));
    }

    private void initSheetLayout() {
        cellTruncate = cellTruncateDefault;
        try {
            Properties properties = getEngine().getUserProperties();
            if (properties != null) {
                // Only true or false override the configured default.
                String stp = properties.getProperty("celltruncate");
                if (stp != null) {
                    if ("true".equals(stp)) {
                        cellTruncate=true;
                    } else if ("false".equals(stp)) {
                        cellTruncate=false;
                    }
                }
            }
        } catch (Throwable t) {
            BaseUtils.error("xls export : can't read user properties " + t.getMessage());
        }
    }

    private static final String DEFAULT_SHEET = "Sheet";

    protected static final int MERGE_COUNT = 255;

    private int anchorRow = -1;

    Image renderChartImage( Element component )
    {
        try
        {
            // The image size is the component size divided by 15. Failures set the engine error
            // and return null.
            Image img = ImageUtils.createBlankImage( component.getWidth() / 15, component.getHeight() / 15 );
            Graphics gr = img.getGraphics();
            ( (Chart2)component ).draw( (Graphics2D)gr );
            return img;
        }
        catch( Throwable e )
        {
            getEngine().setErrorMsg( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    private int drawImageCell( Image image, int x1, int y1, int x2, int y2, Element component, String hyperlink, boolean pathOnly,
                               boolean shadowSupport )
    {
        // Missing images or a zero height write nothing.
        if( image == null || y2 == 0 )
        {
            BaseUtils.info( "Excel export error: image null" );
            return y2;
        }
        // Create image record
        XlsDrawingWriter layout = getOrCreateCellLayout( true );
        // The sheet page is taken by group key, consuming a pending new-sheet request, and its
        // drawing group is created on first use.
        XlsSheetWriter2 dataSheet = getCellModel().getPage(recreateCache, cacheKey);
        recreateCache = false;
        DrawingGroup drawingGroup = dataSheet.getDrawing();
        if( drawingGroup == null )
        {
            drawingGroup = layout.createCellBlock();
            dataSheet.setDrawing( drawingGroup );
        }
        ArrayList shapeOptions = null;
        // Shape options are built only when the component has a line, a back color or a shadow;
        // shadows are left out when shadowSupport is set.
        int foreColor = toRgb( BorderRenderUtils.getForeColor( (BorderProperties)component ) );
        int backColor = toRgb( BorderRenderUtils.getBackColor( (BorderProperties)component ) );
        int borderMode = BorderRenderUtils.getLeftBorderStyle( (BorderProperties)component );
        boolean hasLine = ( foreColor != -1 && borderMode != 0 );
        boolean hasShadow = ( shadowSupport ? false : BorderRenderUtils.hasDropShadow( (BorderProperties)component ) && foreColor != -1 );
        if( hasLine || backColor != -1 || hasShadow )
        {
            shapeOptions = EscherPropertyList.buildProperties( hasLine, foreColor, borderMode,
                    BorderRenderUtils.getLineWidth2( (BorderProperties)component ), backColor, hasShadow );
        }
        int pictureID = layout.addImageToCell( image, XlsDrawingWriter.ImageFormat.PNG, drawingGroup, shapeOptions );
        // create object which will be added to worksheet
        int row1;
        // Start and end columns come from the border sets or from the cross-tab format.
        CellBorderSet border = getLayoutInfo( component, true );
        if( border != null )
        {
            row1 = border.lookup( currentRow, currentColumn, columnIndex );
        }
        else
        {
            row1 = ( (CrossTabFormat)component.customData ).getBorderBottom();
        }
        int row2;
        if( border != null )
        {
            CellBorderSet footerBorder = getFooterElementMap().get( component );
            if( footerBorder == null )
            {
                row2 = 0;
            }
            else
            {
                row2 = footerBorder.lookup( currentRow, currentColumn, columnIndex );
            }
        }
        else
        {
            row2 = ( (CrossTabFormat)component.customData ).getPadding();
        }
        int y1pointer = 0;
        int offs[] = null;
        // For pictures placed by position, resolveRowIndex splits x1 into an index and a
        // remainder, which become the start column and its offset; x plus the width gives the end
        // index.
        if( pathOnly )
        {
            offs = new int[2];
            resolveRowIndex( x1, offs );
            row1 = offs[0];
            y1pointer = offs[1];
        }
        if( pathOnly )
        {
            y1 = rowOffset( row1 ) + y1pointer + x2;
            if( offs == null )
            {
                offs = new int[2];
            }
            resolveRowIndex( y1, offs );
            row2 = offs[0];
        }
        // Constructor order: picture id, back color, start column, start offset, end column, top,
        // height, link, visibility.
        ValueCell cell =
            new ValueCell( pictureID, BorderRenderUtils.getBackColor( (BorderProperties)component ), row1, y1pointer,
                    row2, imageCount, y2, RenderingHelper.getHyperlinkUrl( component ), ( (CrossTabFormat)component.customData ).isVisible() );
        // Offset into the end column: with positions 0, 500 and 1200, x 300 and width 600 give
        // start column 0 with offset 300, end column 1, and leftPad 600 - (500 - 300) = 400.
        cell.leftPad = x2 - ( ( rowOffset( row2 ) - rowOffset( row1 ) ) - y1pointer );
        layoutValueCell( cell );
        exportPicture( cell, 2 );
        // The main writer's flag makes its next flush run distributeRowHeights.
        if( id != 0 )
            ( (XlsExportWriter)getMainRenderer() ).hasImages = true;
        else
            hasImages = true;
        return y2;
    }

    String getSheetName()
    {
        return sheetName;
    }

    XlsDrawingWriter getOrCreateCellLayout( boolean create )
    {
        if( id != 0 )
            return ( (XlsExportWriter)getMainRenderer() ).getOrCreateCellLayout( create );
        if( cellLayout2 == null && create )
        {
            // Differences between consecutive positions: [0,300,800] gives [300,500]. With no
            // positions, null is passed.
            int pages = getRowSpanInfo().size();
            int[] pagebreaks = null;
            if( pages > 0 )
            {
                int previous = getRowSpanInfo().elementAt( 0 );
                pagebreaks = new int[pages - 1];
                for( int i = 1; i < pages; i++ )
                {
                    int next = getRowSpanInfo().elementAt( i );
                    pagebreaks[i - 1] = next - previous;
                    previous = next;
                }
            }
            cellLayout2 = new XlsDrawingWriter( pagebreaks );
        }
        return cellLayout2;
    }

    /**
     * Distributes the height of the row bands to rows with a maximum step of 255, inserting additional rows where needed,
     * and computes the heights of the value cells.
     */
    private void distributeRowHeights()
    {
        setRowsLocked( false );

        // Bands come from picture cells; counts come from value cells.
        Vector ranges = buildRowRanges();
        computeRowCounts();
        // distribute free space between all possible positions for rows 
        assignRowSlots( ranges );

        for( Iterator it = ranges.iterator(); it.hasNext(); )
        {
            RowBand range = (RowBand)it.next();
            // mark merged cells spanning at least 2 rows that are overlapped by a cell starting in the next row
            for( int i = 0; i < cells.size(); i++ )
            {
                CellElement cell = (CellElement)cells.get( i );
                if( cell.type != 1 )
                    continue;
                if( cell.startLine.y < range.startLevel.y || cell.startLine.y >= range.bottomLine.y )
                    continue; // the cell not in current band
                if( cell.endLine.index - cell.startLine.index < 2 )
                    continue;
                for( int j = i + 1; j < cells.size(); j++ )
                {
                    CellElement cell1 = (CellElement)cells.get( j );
                    if( cell1.startCol < cell.endCol && cell1.endCol > cell.startCol && cell1.startLine.index == cell.startLine.index + 1 )
                    {
                        // the columns overlap and the second cell starts in the next row
                        ((ValueCell)cell).shrink = true;
                        break;
                    }
                }
            }
        }
        // Value cells taller than 255 that span one row or were marked shrink are registered per
        // band.
        for( int i = 0; i < cells.size(); i++ )
        {
            CellElement cell = (CellElement)cells.get( i );
            if( cell.type != 1 )
                continue;
            registerMergedSpan( (ValueCell)cell, ranges );
        }
        // Each registered cell adds its height beyond 255 to the band's depth.
        for( int i = 0; i < ranges.size(); i++ )
        {
            RowBand range = (RowBand)ranges.elementAt( i );
            if( range.bandRows != null )
            {
                for( int j = 0; j < range.bandRows.size(); j++ )
                {
                    range.depth += ( (ValueCell)range.bandRows.elementAt( j ) ).baseRow - MERGE_COUNT;
                }
            }
        }
        for( int i = ranges.size() - 1; i >= 0; i-- )
        {
            RowBand range = (RowBand)ranges.elementAt( i );
            // Rows needed are the band height minus its depth, divided by 255, plus one for a
            // remainder above 40; 700 gives 2 rows plus one for the remainder of 190.
            int rangeSize = ( range.bottomLine.y - range.startLevel.y - range.depth );
            int rows = ( rangeSize + 127 ) / MERGE_COUNT;
            rows = rangeSize / MERGE_COUNT;
            if( rangeSize % MERGE_COUNT > 40 )
            {
                // round up if the remainder exceeds 40
                rows = rows + 1;
            }
            // Missing rows are shared among the gaps in proportion to their heights, the remainder
            // goes one by one from the first gap, and the rows are then inserted evenly into each
            // gap.
            int dy = rows - range.level;
            if( dy > 0 )
            {
                int columnCount = range.cells.size();
                int planarSpaceTotal = 0;
                for( int j = 0; j < columnCount; j++ )
                {
                    ColumnSpan span = (ColumnSpan)range.cells.elementAt( j );
                    planarSpaceTotal += ( span.minValue - span.end );
                }
                int mean = planarSpaceTotal / dy;
                // distribute the additional rows to the spans
                int mp = 0;
                int j = 0;
                for( ; j < columnCount && mp < dy; j++ )
                {
                    ColumnSpan span = (ColumnSpan)range.cells.elementAt( j );
                    span.maxValue = Math.min( ( span.minValue - span.end + mean / 2 ) / mean, dy - mp );
                    mp += span.maxValue;
                }
                int residual = dy - mp;
                if( residual != 0 )
                {
                    int q = 0;
                    for( ; q < columnCount && residual > 0; q++ )
                    {
                        ( (ColumnSpan)range.cells.elementAt( q ) ).maxValue++;
                        residual--;
                    }
                }
                for( int k = columnCount - 1; k >= 0; k-- )
                {
                    ColumnSpan span = (ColumnSpan)range.cells.elementAt( k );
                    if( span.maxValue <= 0 )
                        continue;
                    // A gap from 1000 to 1600 with 2 new rows gets rows at 1200 and 1400.
                    int delta = ( span.minValue - span.end ) / ( span.maxValue + 1 );
                    for( int l = 1; l <= span.maxValue; l++ )
                    {
                        int posi = span.end + delta * l;
                        CellRow line = new CellRow( posi );
                        columnList.insertElementAt( line, span.start + l );
                    }
                }
                range.level += dy;
            }
        }
        // compose row heights
        for( int i = 0; i < valueCells.size(); i++ )
        {
            // A picture's height is its span minus the depth and added rows of the bands it fully
            // covers; one-row pictures keep their own height.
            ValueCell cell = (ValueCell)valueCells.get( i );
            int oldRowDim = 0;
            for( int j = 0; j < ranges.size(); j++ )
            {
                RowBand movRange = (RowBand)ranges.elementAt( j );
                if( cell.endLine.y < movRange.bottomLine.y )
                    break; // the cell ends before the end of this band
                if( cell.startLine.y > movRange.startLevel.y )
                    continue; // the cell starts below the start of this band
                oldRowDim += movRange.depth + movRange.level * MERGE_COUNT;
            }
            if( cell.endLine != cell.startLine )
            {
                cell.rightPad = cell.endLine.y - cell.startLine.y - oldRowDim;
            }
            else
                cell.rightPad = cell.height;
        }
    }

    private void assignRowSlots( Vector<RowBand> ranges )
    {
        // Without bands nothing is assigned.
        if( ranges.size() == 0 )
            return;
        int rangeCounter = 0;
        RowBand range = (RowBand)ranges.elementAt( rangeCounter );
        boolean aim = false;
        int currentOverlap = cells.size();
        ColumnSpan group = null;
        int levelSum = 0;
        // calculate the row merge maximum 
        for( int i = 0; i < columnList.size(); i++ )
        {
            // Walks the rows once. Inside a band it counts rows into level and keeps the gaps
            // after rows where the fewest value cells span; the list restarts when a smaller count
            // appears, and each gap ends at the next row's y.
            CellRow line = (CellRow)columnList.elementAt( i );
            if( aim )
            {
                if( group != null && i == group.start + 1 )
                {
                    group.minValue = line.y;
                    group = null;
                }
                if( line == range.bottomLine )
                {
                    range.level = levelSum;
                    levelSum = 0;
                    aim = false;
                    rangeCounter++;
                    if( rangeCounter < ranges.size() )
                    {
                        range = (RowBand)ranges.elementAt( rangeCounter );
                        currentOverlap = cells.size();
                    }
                }
            }
            if( line == range.startLevel )
            {
                aim = true;
                currentOverlap = cells.size();
                group = new ColumnSpan( i, line.y );
                range.cells.add( group );
            }
            if( aim )
            {
                levelSum++;
                if( currentOverlap > line.endCount )
                {
                    currentOverlap = line.endCount;
                    range.cells.clear();
                }
                if( line.endCount == currentOverlap )
                {
                    boolean dup = false;
                    for( int j = 0; j < range.cells.size(); j++ )
                    {
                        ColumnSpan candidateGroup = (ColumnSpan)range.cells.elementAt( j );
                        if( candidateGroup.start == i && candidateGroup.end == line.y )
                        {
                            dup = true;
                            break;
                        }
                    }
                    if( !dup )
                    {
                        group = new ColumnSpan( i, line.y );
                        range.cells.add( group );
                    }
                }
            }
        }
    }

    /**
     * count overlaps of any y positions to find the maximum overlaps in each row range, only this number of positins can 
     * have markers to use the full row space in row range
     * 
     */
    private void computeRowCounts()
    {
        // Adds 1 at each value cell's start row and subtracts 1 at its end row; the running sum in
        // endCount is the number of cells spanning past each row. Cells from rows 0 to 2 and 1 to
        // 3 give 1, 2, 1, 0.
        for( int i = 0; i < columnList.size(); i++ )
        {
            ( (CellRow)columnList.elementAt( i ) ).startCount = 0;
        }
        for( int i = 0; i < cells.size(); i++ )
        {
            CellElement cell = (CellElement)cells.get( i );
            if( cell.type != 1 )
                continue;
            cell.startLine.startCount++;
            cell.endLine.startCount--;
        }
        int current = 0;
        for( int i = 0; i < columnList.size(); i++ )
        {
            CellRow line = (CellRow)columnList.elementAt( i );
            current += line.startCount;
            line.endCount = current;
        }
    }

    /**
     * extract row positions of the value cells and build ranges, during range building check the start counts
     * 
     */
    private Vector<RowBand> buildRowRanges()
    {
        Vector<RowBand> ranges = new Vector<RowBand>();
        Vector<CellRow> lines = new Vector<CellRow>();
        // Boundaries are the picture start and end rows, each y once, sorted. Consecutive
        // boundaries form bands while the running start count stays positive, and the chain closes
        // when the count returns to 0.
        for( int i = 0; i < valueCells.size(); i++ )
        {
            ValueCell cell = (ValueCell)valueCells.get( i );
            addRowBoundary( cell.startLine, lines, true );
            addRowBoundary( cell.endLine, lines, false );
        }
        CellRow prev = null;
        int sum = 0;
        for( int i = 0; i < lines.size(); i++ )
        {
            CellRow last = (CellRow)lines.elementAt( i );
            if( prev == null )
            {
                if( sum != 0 )
                    throw new RuntimeException( "xls: invalid row count: " + sum );
                sum += last.startCount;
                prev = last;
                continue;
            }
            ranges.add( new RowBand( prev, last ) ); // start new band
            sum += last.startCount;
            if( sum < 0 )
                throw new RuntimeException( "invalid count " + sum );
            if( sum == 0 )
                prev = null;
            else
                prev = last;
        }
        return ranges;
    }

    /**
     * add row to list of boundaries, not add the row with equal value of position
     * 
     */
    private void addRowBoundary( CellRow line, Vector<CellRow> lines, boolean style )
    {
        // The count changes even when an equal y is already listed, so a row shared by several
        // cells carries the net count.
        if( style )
            line.startCount++;
        else
            line.startCount--;
        int idx = 0;
        for( ; idx < lines.size(); idx++ )
        {
            int pos = lines.elementAt( idx ).y;
            if( line.y == pos )
                return;
            if( line.y < pos )
                break;
        }
        if( idx < lines.size() )
            lines.insertElementAt( line, idx );
        else
            lines.add( line );
    }

    private RowBand findRowRange( CellRow line, Vector<RowBand> ranges )
    {
        // Bands are ordered: the first band ending below the row is checked, and returned only if
        // the row lies inside it.
        RowBand rc = null;
        for( int i = 0; i < ranges.size(); i++ )
        {
            RowBand range = (RowBand)ranges.elementAt( i );
            if( line.y >= range.bottomLine.y )
                continue; // row below range
            if( line.y >= range.startLevel.y )
            {
                // row inside range
                rc = range;
            }
            break;
        }
        return rc;
    }

    private void registerMergedSpan( ValueCell cell, Vector<RowBand> ranges )
    {
        // Only one-row or shrunk cells taller than 255 qualify.
        if( cell.endLine.index - cell.startLine.index != 1 && !cell.shrink )
            return;
        if( cell.baseRow < MERGE_COUNT )
            return;
        RowBand range = findRowRange( cell.startLine, ranges );
        if( range == null )
            return; // ignore things above or below all ranges
        boolean wasParallel = false;
        // A cell that covers the start of one of the band's gaps is skipped.
        for( int k = 0; k < range.cells.size(); k++ )
        {
            ColumnSpan rect = (ColumnSpan)range.cells.elementAt( k );
            if( rect.start >= cell.endLine.index )
                break;
            if( rect.start >= cell.startLine.index )
            {
                wasParallel = true;
                break;
            }
        }
        if( wasParallel ) // a span of the range starts within the rows of the cell
            return;
        Vector<ValueCell> rows = range.bandRows;
        if( rows == null )
        {
            range.bandRows = new Vector<ValueCell>();
            rows = range.bandRows;
        }
        // One entry per start y, keeping the tallest; entries stay ordered by y.
        boolean inserted = false;
        for( int j = 0; j < rows.size(); j++ )
        {
            if( cell.startLine.y == rows.elementAt( j ).startLine.y )
            {
                if( cell.baseRow <= rows.elementAt( j ).baseRow )
                    return; // keep only the biggest value per vertical position
                rows.insertElementAt( cell, j );
                rows.remove( j + 1 );
            }
            else if( cell.startLine.y < rows.elementAt( j ).startLine.y )
            {
                rows.insertElementAt( cell, j );
                inserted = true;
                break;
            }
        }
        if( !inserted )
            rows.add( cell );
    }

    XlsSheetWriter getCellModel()
    {
        if( id != 0 )
            return ( (XlsExportWriter)getMainRenderer() ).getCellModel();
        return cellModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void renderSectionCells( RenderCell component ) throws ReportException
    {
        Section section = component.getSection();
        // The section's position is stored on the section for the element callbacks.
        section.xPosition = getCurrentColumnY();
        section.y = getCurrentPageY();
        int listCount = 0;
        Element[] childs = section.getElements();
        for( int i = 0; i < childs.length; i++ )
        {
            Element e = childs[i];
            switch( e.type )
            {
                // Fields of type 13 in elements of type 36 are evaluated once, and evaluation
                // errors are removed from the report errors.
                case 36:
                    if( e.getField().type == 13 )
                    {
                        try
                        {
                            getReportData().evaluateField( false, e.getField() );
                        }
                        catch( FieldEvaluationException ex )
                        {
                            getReportErrors().removeElement( ex );
                        }
                    }
                    break;
                // Line elements of types 37 and 38 that end in another section are registered in
                // the element map.
                case 37:
                case 38:
                    if( !RenderingHelper.isSuppress( e ) && e.xPosition < getCurrentColumnY() + section.width )
                    {
                        AbstractLineElement line = (AbstractLineElement)e;

                        if( section != line.getEndSection() && line.getEndSection() != null )
                        {
                            getElementMap().getOrCreate( line );
                            int endSectionType = line.getEndSection().type;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        Iterator it = getElementMap().iterateSection( section );
        while( it.hasNext() )
        {
            LineElementEntry item = (LineElementEntry)it.next();
            AbstractLineElement line = item.getLineElement();
            boolean addCell = false;
            // For lines ending in this section, ones without the legacy flag are closed here
            // without a cell; the others add a cell unless more records follow.
            if( section == line.getEndSection() )
            {
                if( !line.isLegacyFlag() )
                {
                    item.setPendingTop( false );
                    item.setPendingBottom( false );
                    line.setExtendToBottomOfSectionWhenPrinting( false );
                    addCell = false;
                }
                else
                    // leave marked if not end of data (if other records follow)
                    addCell = !item.isPendingEnd() || isAtEndOfData();
            }
            if( addCell )
            {
                addLineCell( section, line );
                listCount++;
                item.setPendingTop( false );
                item.setPendingBottom( false );
                line.setExtendToBottomOfSectionWhenPrinting( false );
            }
        }
        // Cells added here count toward the flush decision in processSection.
        if( id == 0 && listCount > 0 )
            processSection( component );
        getElementMap().removeInvisible( component );
    }

    private void addLineCell( Section section, AbstractLineElement line )
    {
        switch( line.type )
        {
            // Type 38 elements produce a zero-height line copy at the current page y, written
            // through exportLine with the line width as minimum gap.
            case 38:
                Line lineCopy = new Line( this, section );
                lineCopy.xPosition = line.xPosition;
                lineCopy.setX2( line.getX2() );
                lineCopy.setY( 0 );
                lineCopy.setY2( 0 );
                lineCopy.customData = new CrossTabFormat();
                lineCopy.minimumGap = line.getLineWidth();
                lineCopy.setLineStyle( line.getLineStyle() );
                lineCopy.foreColor = BorderRenderUtils.getForeColor( line );
                ( (CrossTabFormat)lineCopy.customData ).copyFrom( (CrossTabFormat)line.customData );
                exportLine( lineCopy.xPosition, lineCopy.y + getCurrentPageY(), lineCopy.getX2(), lineCopy.getY2() + getCurrentPageY(), lineCopy, true );
                break;
            default:
                break;
        }
    }

    /**
     * Sections are not skipped in this export.
     */
    @Override
    protected void skipSection( RenderCell component, int pageIncrement, boolean onlyMove )
    {
    }

    void renderPendingLines( RenderCell component, int emptyHeight )
    {
        Section section = component.getSection();
        LineElementMap lines = getElementMap();
        if( lines.size() != 0 )
        {
            // top and bottom are the section's limits relative to the child offset.
            int top = baseOffset - sectionOffset;
            int bottom = ( baseOffset + emptyHeight ) - sectionOffset;
            for( int i = 0; i < lines.size(); i++ )
            {
                // flushPendingLines runs once for every map entry while a current row exists.
                if( currentRow2 != null )
                {
                    flushPendingLines( toRowUnits( emptyHeight ) );
                }
            }

            Iterator it = lines.getIterator();
            while( it.hasNext() )
            {
                LineElementEntry item = (LineElementEntry)it.next();
                if( extendedLines != null && extendedLines.indexOf( item ) != -1 )
                    continue;
                AbstractLineElement line = item.getLineElement();
                boolean pendingEnd = false;
                // A zero-height line that stays within one section and extends to the section
                // bottom spans the whole section.
                boolean lineExtended = line.y == line.getY2() && line.getEndSection() == line.parentSection;
                int extt;
                int endpos;
                if( lineExtended && line.isExtendToBottomOfSectionWhenPrinting() )
                {
                    endpos = bottom;
                    extt = bottom;
                }
                else
                {
                    if( section == line.getEndSection() )
                    {
                        // In section types 25, 26, 28 and 29 a line's end is final; elsewhere it
                        // is final only at the end of the data.
                        switch( section.type )
                        {
                            case 25:
                            case 26:
                            case 28:
                            case 29:
                                pendingEnd = true;
                                break;
                            default:
                                pendingEnd = isAtEndOfData();
                        }
                    }
                    else if( isAtEndOfData() )
                    {
                    }

                    // close line at end of section if not extended lines have been enabled
                    if( pendingEnd && !line.isExtendToBottomOfSectionWhenPrinting() )
                        endpos = top + line.getY2();
                    else
                        endpos = bottom;

                    // move start position of vertical line from top to current position
                    if( !line.isLegacyFlag() && line.parentSection == section )
                        extt = top + line.y;
                    else
                        extt = top;
                }
                // Type 37 entries go through exportLine, the others through exportBorder.
                if( line.type == 37 )
                {
                    exportLine( line.xPosition, extt, line.getX2(), endpos, (Line)line, false );
                }
                else
                {
                    exportBorder( line.xPosition, extt, line.getX2(), endpos, line, !line.isLegacyFlag(), pendingEnd, true );
                }

                // if end position of line has been modified then mark it, so that
                // it will not be modified again
                if( pendingEnd )
                {
                    line.setExtendToBottomOfSectionWhenPrinting( false );
                    if( extendedLines == null )
                    {
                        extendedLines = new ArrayList<LineElementEntry>();
                    }
                    extendedLines.add( item );
                }
                line.setLegacyFlag( true );
            }
        }
    }

    private boolean isAtEndOfData()
    {
        GroupedRowSource rs = getReportData();
        // No row source, no rows, or the last row all count as the end.
        return rs.getRowSource() == null || rs.getRowSource().getRowCount() == 0 || rs.getRowSource().isLast();
    }

    private ObjectList getRowList()
    {
        return getCellModel().getExternSheets();
    }

    int getLeftOffset()
    {
        return leftOffset;
    }

    void setLeftOffset( int leftOffset )
    {
        this.leftOffset = leftOffset;
    }

    void setTopOffset( int topOffset )
    {
        this.topOffset = topOffset;
    }

    int getTopOffset()
    {
        return topOffset;
    }

    void setHeaderElementMap( Hashtable<ReportComponent, CellBorderSet> headerFormatsMap )
    {
        this.cellFormats = headerFormatsMap;
    }

    Hashtable<ReportComponent, CellBorderSet> getHeaderElementMap()
    {
        return cellFormats;
    }

    void setFooterElementMap( Hashtable<ReportComponent, CellBorderSet> footerFormatsMap )
    {
        this.cellBorders = footerFormatsMap;
    }

    Hashtable<ReportComponent, CellBorderSet> getFooterElementMap()
    {
        return cellBorders;
    }

    void setAutoFit( boolean autoFit )
    {
        this.autoFit = autoFit;
    }

    private boolean isAutoFit()
    {
        return autoFit;
    }

    void setRowState( int[] colSpans, IntArrayList rowSpanIds, int rowIndex, int currentRow )
    {
        // Column offsets, row span ids, the step that cellPosition extrapolates with, and the
        // anchor row.
        this.columnOffsets = colSpans;
        this.cellBorders2 = rowSpanIds;
        this.extraStep = rowIndex;
        this.anchorRow = currentRow;
    }

    void setRowSpanInfo( SortedIntList rowSpans )
    {
        rowBreaks = rowSpans;

    }

    SortedIntList getRowSpanInfo()
    {
        return rowBreaks;
    }

    void setColumnWidths( ObjectList widths )
    {
        columnWidths = widths;
    }

    int getFirstRow()
    {
        return extraStep;
    }

    void setRowHeightsOverride( int[] rowHeights )
    {
        rowHeightsOverride = rowHeights;
    }

    int[] getRowHeightsOverride()
    {
        return rowHeightsOverride;
    }

    int[] getColumnOffsets()
    {
        return columnOffsets;
    }

    ObjectList getPendingRows()
    {
        return footerRows;
    }

    /**
     * Max row height.
     */
    private static final int MAX_ROW_HEIGHT = 255;

    /**
     * Total max row height including padding.
     */
    private static final int TOTAL_MAX_ROW_HEIGHT = 948;

    /**
     * Remainder of a band height above which one more row is added.
     */
    private static final int VALID_ROW_HEIGHT = 40;

    /**
     * Default cell distribution from the configuration.
     */
    private static String defaultCellDistribution;

    @Override
    protected void drawBean( JavaBean bean ) {
        // Beans are drawn into a blank image of their size divided by 15 with black as the default
        // color, then placed like a picture, shifted by the column y and horizontalOffset.
        bean.setPaintToImage( false );
        int width = bean.getWidth() / 15;
        int height = bean.getHeight() / 15;
        Image image = ImageUtils.createBlankImage( width, height );
        if( image != null ) {
            Graphics2D g = (Graphics2D)image.getGraphics();
            g.setColor( Color.BLACK );
            bean.draw( g );
            prepareElement( bean );
            drawImageCell( image, bean.xPosition + getCurrentColumnY() + horizontalOffset, bean.y, bean.getWidth(), bean.getHeight(), bean, RenderingHelper.getToolTipsText( bean ), false, false );
        }
    }

    /**
     * Checks if this cell is a numeric cell.
     * 
     * @param cell the cell element
     * @return <code>true</code> if it is a numeric cell.
     */
    private static boolean isNumericCell( CellElement cell ) {
        if( cell == null ) {
            return false;
        }

        // text cell (type 1) with a numeric value type
        return cell.type == 1 && ( ( (ValueCell)cell ).valueType == -1731 );
    }

    /**
     * Compute the row spanning of cells.
     */
    private void layoutRowSpans() {

        // Works like distributeRowHeights, but for merged text cells: bands come from cells with
        // an indent.
        Vector<RowBand> bands = buildRowBands();
        assignRowSplits( bands );   

        //extend fixed rows (instead of extending a compound cell => merged cells)
        for( int i = bands.size() - 1; i >= 0; i-- ) {
            RowBand band = bands.elementAt( i );
            // A height of 700 gives 2 rows, plus a third for the remainder of 190 above 40; the
            // rows the band already has are subtracted.
            int h = band.bottomLine.y - band.startLevel.y - band.depth;
            int newRows = ( h + MAX_ROW_HEIGHT / 2 ) / MAX_ROW_HEIGHT;
            newRows = h / MAX_ROW_HEIGHT;
            if( ( h % MAX_ROW_HEIGHT ) > VALID_ROW_HEIGHT ) {
                newRows++;
            }
            newRows -= band.level;
            if( newRows > 0 ) {
                //add n new row
                int nBand = band.cells.size();
                int total = 0;
                for( int j = 0; j < nBand; j++ ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    total += ( cell.minValue - cell.end );
                }
                int avg = total / newRows;
                int added = 0;
                // New rows are shared among the gaps by height, rounded, and capped at what is
                // still missing.
                for( int j = 0; j < nBand && added < newRows; j++ ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    cell.maxValue = ( cell.minValue - cell.end + avg / 2 ) / avg;
                    cell.maxValue = Math.min( cell.maxValue, newRows - added );
                    added += cell.maxValue;
                }
                //update split
                if( added != newRows ) {
                    int j = 0;
                    while( added < newRows && j < nBand ) {
                        ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                        added++;
                        cell.maxValue++;
                        j++;
                    }
                }
                //insert dummy rows
                for( int j = nBand - 1; j >= 0; j-- ) {
                    ColumnSpan cell = (ColumnSpan)band.cells.elementAt( j );
                    if( cell.maxValue > 0 ) {
                        int elHeight = ( cell.minValue - cell.end ) / ( cell.maxValue + 1 );
                        for( int k = 1; k <= cell.maxValue; k++ ) {
                            int pos = cell.end + elHeight * k;
                            CellRow row = new CellRow( pos );
                            columnList.insertElementAt( row, cell.start + k );
                        }
                    }
                }
                band.level += newRows;
            }

        }

        //compute right padding for all multi row, padding cells
        for( int i = 0; i < cells.size(); i++ ) {
            CellElement ce = cells.get( i );
            if( ce.type == 1 ) {
                int pos = 0;
                for( int j = 0; j < bands.size(); j++ ) {
                    RowBand band = bands.elementAt( j );
                    if( ce.endLine.y < band.bottomLine.y ) {
                        break;
                    }
                    // Bands the cell starts in or before add their depth and their rows of 255 to
                    // the part taken off the cell's height.
                    if( ce.startLine.y <= band.startLevel.y ) {
                        pos += band.depth + band.level * MAX_ROW_HEIGHT;
                    }
                }
                if( ce.endLine != ce.startLine ) {
                    ( (ValueCell)ce ).rightPad = ( ce.endLine.y - ce.startLine.y - pos );
                } else {
                    ( (ValueCell)ce ).rightPad = ce.height;
                }
            }
        }
    }

    /**
     * Compute the row bands for <code>layoutRowSpans</code>
     * 
     * @return the bands
     */
    private Vector<RowBand> buildRowBands() {
        Vector<RowBand> bands = new Vector<RowBand>();
        Vector<CellRow> signs = new Vector<CellRow>();
        // Only value cells with an indent set by flushText in mergecells mode form boundaries.
        for( int i = 0; i < cells.size(); i++ ) {
            CellElement ce = cells.get( i );
            if( ce.type == 1 && ( (ValueCell)ce ).getIndent() != 0 ) {
                addRowBoundary( ce.startLine, signs, true );
                addRowBoundary( ce.endLine, signs, false );
            }
        }
        CellRow startBorder = null;
        int balance = 0;
        for( int i = 0; i < signs.size(); i++ ) {
            CellRow border = signs.elementAt( i );
            if( startBorder == null ) {
                if( balance != 0 ) {
                    throw new RuntimeException( "xls: invalid row count: " + balance );
                }
                balance += border.startCount;
                startBorder = border;
            } else {
                bands.add( new RowBand( startBorder, border ) );
                balance += border.startCount;
                if( balance < 0 ) {
                    throw new RuntimeException( "invalid count " + balance );
                }
                if( balance == 0 ) {
                    startBorder = null;
                } else {
                    startBorder = border;
                }
            }
        }
        return bands;
    }

    /**
     * Assign all cell junction to the new row splits for <code>layoutRowSpans</code>.
     * 
     * @param bands the row bands
     */
    private void assignRowSplits( List<RowBand> bands ) {
        if( bands.size() == 0 ) {
            return;
        }
        int curIdx = 0;
        RowBand band = bands.get( curIdx );
        boolean bandInit = false;
        int levels = 0;
        ColumnSpan lastSplit = null;
        // Adds a gap for each row inside a band unless one with the same start and y exists; the
        // gap ends at the next row's y.
        for( int i = 0; i < columnList.size(); i++ ) {
            CellRow border = (CellRow)columnList.elementAt( i );
            if( bandInit ) {
                //end line cell
                if( lastSplit != null && i == lastSplit.start + 1 ) {
                    lastSplit.minValue = border.y;
                    lastSplit = null;
                }
                if( border == band.bottomLine ) {
                    band.level = levels;
                    levels = 0;
                    bandInit = false;
                    curIdx++;
                    if( curIdx < bands.size() ) {
                        band = bands.get( curIdx );
                    }
                }
            }
            if( border == band.startLevel ) {
                bandInit = true;
            }
            if( bandInit ) {
                levels++;
                //search for the cell
                boolean found = false;
                ColumnSpan split = null;
                for( int j = 0; j < band.cells.size(); j++ ) {
                    ColumnSpan cs = band.cells.elementAt( j );
                    if( cs.start == i && cs.end == border.y ) {
                        split = cs;
                        found = true;
                        break;
                    }
                }
                if( !found ) {
                    split = new ColumnSpan( i, border.y );
                    band.cells.add( split );
                    lastSplit = split;
                }
            }
        }
    }

    /**
     * Sets the horizontal offset that is added to the x position of images.
     * 
     * @param offX the offset
     */
    void setOffsetX( int offX ) {
        horizontalOffset = offX;
    }

    /**
     * get the next row position
     * 
     * @param rowIdx the row index
     * @return the row position
     */
    private int rowOffset( int rowIdx ) {
        // Beyond the known positions, rows continue in steps of 948: with positions [0,948,1896],
        // index 5 gives 1896 + 3*948 = 4740.
        if( rowIdx < rowBreaks.size() ) {
            return rowBreaks.elementAt( rowIdx );
        }
        int last = rowBreaks.size() > 0 ? rowBreaks.size() - 1 : 0;
        return ( rowBreaks.size() > 0 ? rowBreaks.elementAt( last ) : 0 ) + ( rowIdx - last ) * TOTAL_MAX_ROW_HEIGHT;
    }

    @Override
    public Graphics2D createGraphics( Element e, int height ) {
        // The element writer paints into this image, and exportValue picks it up.
        pendingImage = ImageUtils.createBlankImage( e.getWidth() / 15, height / 15 );
        return (Graphics2D)pendingImage.getGraphics();
    }

    /**
     * Formats the value with the number format of the element and parses the result back into a number.
     * 
     * @param element the value element
     * @param value the value to format
     * @param numberType 1 for Float, 3 for BigDecimal, else Double
     * @return the formatted number
     */
    private Object toFormattedNumber( AbstractValueElement element, Object value, int numberType ) {
        int decimals = FormulaEvaluator.evaluateInt( element.getNDecimalPlacesFormula(), element.getNDecimalPlaces(), element.getField() );
        int fractionDigits = element.resolveFractionDigits( this );
        int roundingMode = FormulaEvaluator.evaluateInt( element.getRoundingModeFormula(), element.getRoundingMode(), element.getField() );
        int formatType = FormulaEvaluator.evaluateInt( element.getNumberFormatTypeFormula(), element.getNumberFormatType(), element.getField() );
        // Type 5 is formatted as type 4 with two more digits; type 6 is formatted as type 4.
        if( formatType == 5 ) {
            decimals += 2;
            fractionDigits += 2;
            formatType = 4;
        } else if( formatType == 6 ) {
            formatType = 4;
        }
        // Formatted with US symbols so the text parses back once the commas are removed: 1,234.57
        // becomes 1234.57.
        String formatted = FormatFactory.createNumberFormat( Locale.US, formatType, false, 1, false, true, decimals, fractionDigits, roundingMode, 0, false, 0, "", ".", "",
                "", element.getField().valueType, "0", false, -1 ).format( value );
        // remove the grouping separators so that the text can be parsed
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < formatted.length(); i++ ) {
            char ch = formatted.charAt( i );
            if( ch != ',' ) {
                buf.append( ch );
            }
        }
        String text = buf.toString();
        Number number;
        switch( numberType ) {
            case 1:
                number = Float.valueOf( text );
                break;
            case 3:
                number = new BigDecimal( text );
                break;
            default:
                number = Double.valueOf( text );
                break;
        }
        return number;
    }

    /**
     * Shifts the date by the difference between the offsets of the report time zone and the default time zone and
     * converts it into the given type (9: java.sql.Date, 10: java.sql.Time, 15: java.util.Date).
     */
    private java.util.Date toLocalTime( java.util.Date date, int sqltype ) {
        TimeZone reportTimeZone = getTimeZone();
        if( reportTimeZone != null ) {
            TimeZone tzclient = TimeZone.getDefault();

            Calendar calc = new GregorianCalendar( tzclient );
            calc.setTime( date );
            int clientOffset = getZoneOffset( calc );

            Calendar calc2 = new GregorianCalendar( reportTimeZone );
            calc2.setTime( date );
            int reportOffset = getZoneOffset( calc2 );

            // Shifts by the difference of the zone offsets. A default zone of +1h and a report
            // zone of +3h give a shift of +2h, so the wall time in the default zone equals the
            // report zone's wall time.
            long compensation = reportOffset - clientOffset;
            long newtime = date.getTime(); // millisecond
            newtime = newtime - compensation;

            switch( sqltype ) {
                case 9:
                    return new java.sql.Date( newtime );
                case 10:
                    return new java.sql.Time( newtime );
                case 15:
                    return new java.util.Date( newtime );
                default:
                    break;
            }
        }
        // Without a report zone, or for other types, the date stays unchanged.
        return date;
    }

    /**
     * Get the offset of the time zone at this date taking into Account the Daylight Saving Time flag
     */
    private static int getZoneOffset( Calendar calc ) {
        int off = calc.get( Calendar.ZONE_OFFSET ) + calc.get( Calendar.DST_OFFSET );
        return -off;
    }

    /**
     * guess column width
     *
     * @param list the texts of the column
     * @return column width
     */
    private static int estimateColumnWidth( StringList list ) {
        int length = 0;
        for( int i = 0; i < list.size(); i++ ) {
            length += list.elementAt( i ).length();
        }
        // More than 256 characters in total give 0, otherwise 49.
        if( length > 256 ) {
            return 0;
        }
        return 49;
    }

    /**
     * render the src image by applying the picture specific options
     *
     * @param src the source image
     * @param information the RenderElement
     * @return new offset y
     */
    private int renderPicture( Image src, RenderElement information ) {
        AbstractPictureElement field = information.getElement();
        String imageName = PictureUtil.resolveImageKey( field );
        //Cut
        //First use cut (so it is definitively the internal size)
        Image cropped = PictureUtil.cropImage( src, field );
        //compute the correct position
        Rectangle area = new Rectangle( field.xPosition, field.y, field.getWidth(), field.getHeight() );
        // The computed area is clipped to the element's own rectangle.
        Rectangle r = PictureUtil.computeLayout( information, cropped, area );
        r.setBounds( Math.max( r.x, area.x ), Math.max( r.y, area.y ), Math.min( r.width, area.width ),
                Math.min( r.height, area.height ) );

        Image clipped = clipImage( cropped, area, r );

        // pictures that are too small are ignored
        if( area.width >= 15 && area.height >= 15 ) {

            // Scaling options other than 0 and 6 cut the image down to the visible part.
            if( field.getScalingOption() != 0
                    && field.getScalingOption() != 6 ) {
                // Crop to visible aperture
                clipped = PictureUtil.createViewport( clipped, (int)Math.round( area.width / information.getWidthRenderingFactor() / 15.0 ),
                        (int)Math.round( area.height / information.getHeightRenderingFactor() / 15.0 ),
                        RenderingHelper.getHorAlign( field ),
                        PictureUtil.resolveVerAlign( field ) );
            }

            if( clipped != null ) {
                int x = r.x + getCurrentColumnY() + horizontalOffset;
                int y = baseOffset + r.y;
                //take the image from the cache
                if( imageName != null ) {
                    Image cached = getImageCache().get( imageName );
                    if( cached != null ) {
                        clipped = cached;
                    }
                }
                prepareElement( field );
                drawImageCell( clipped, x, y, r.width, r.height, field, RenderingHelper.getToolTipsText( field ), true, false );
                if( imageName != null && !getImageCache().containsKey( imageName ) ) {
                    getImageCache().put( imageName, clipped );
                }
            }
        }
        return area.y + area.height;
    }

    /**
     * Get the image cache of the main renderer.
     * 
     * @return the image cache.
     */
    private HashMap<String, Image> getImageCache() {
        if( !isMainRenderer() ) {
            return ( (XlsExportWriter)getMainRenderer() ).getImageCache();
        }

        return imageCache;
    }

    /**
     * Separate continues row number to the right page/row of the paged report
     *
     * @param row is the continues position
     * @param point point where page and row number will write
     */

    private void resolveRowIndex( int row, int[] point ) {
        int startRow = 0;
        int i = 0;
        if( rowBreaks != null ) {
            // With breaks [0,500,1200], 700 gives index 1 with remainder 200, and 1200 gives the
            // last index with remainder 0.
            startRow = rowBreaks.getLast();
            if( row == startRow ) {
                //in last page
                point[0] = rowBreaks.size() - 1;
                point[1] = 0;
                return;
            } else if( row < startRow ) {
                //in other page
                for( int j = rowBreaks.size() - 1; j >= 0; j-- ) {
                    int elAt = rowBreaks.elementAt( j );
                    if( row >= elAt ) {
                        point[0] = j;
                        point[1] = row - elAt;
                        return;
                    }
                }

                // is in the first page
                point[0] = 0;
                point[1] = row;
                return;
            }
            // continue splitting after the last known break
            i = rowBreaks.size() - 1;
        }

        // Past the last break, steps of 948 continue for at most 256 steps: 1200 + 948 = 2148, so
        // 2500 gives index 3 with remainder 352.
        for( ; i < 256; i++ ) {
            int rowPageEnd = startRow + TOTAL_MAX_ROW_HEIGHT;
            if( row >= rowPageEnd ) {
                startRow = rowPageEnd;
            } else {
                break;
            }
        }

        point[0] = i < 256 ? i : 256;
        point[1] = row - startRow;

    }

    /**
     * returns the given string as acceptable excel sheet name
     * @param name the name
     * @return valid excel sheet name
     */
    private String sanitizeSheetName(String name) {
        StringBuilder buf = new StringBuilder();
        // Drops * : ? / \ and single quotes, and turns brackets into parentheses: "Q1/Q2 [draft]"
        // becomes "Q1Q2 (draft)".
        for( int i = 0; i < name.length(); i++ ) {
            char ch = name.charAt( i );
            switch( ch ) {
                case '*': // Restricted character
                case ':':
                    continue;
                case '?': // Restricted character
                case '/':
                    continue;
                case '\\': // Restricted character
                    continue;
                case '[':
                    buf.append( '(' );
                    break;
                case ']':
                    buf.append( ')' );
                    break;
                case '\'':
                    continue;
                default:
                    buf.append( ch );
            }
        }
        return buf.toString();
    }

    int getSheetIndex() {
        // Returns the locale's currency fraction digits.
        return currencyFractionDigits;
    }

    String getSheetName2() {
        // Returns the locale's currency symbol.
        return currencySymbol;
    }

    int getBorderWidth() {
        return borderWidth2;
    }

    int getBorderHeight() {
        return borderHeight;
    }

    /**
     * Adds a colored span cell, if a color is set, and the borders for the given range.
     */
    void renderSpan( int left, int width, int top, int bottom, int color, BorderFormat fmt, int surround, int attr, CellRow startRow, CellRow endRow ) {

        // The span cell and its border reach one column past width, as in exportValue.
        if( color == -1 ) {
            color = defaultLineStyle;
        }

        BorderPainter surroundBar = new BorderPainter( fmt );

        if( color != -1 ) {
            SpanCell sc = new SpanCell( null, color, left, left + width + 1, startRow, endRow, null, false );
            sc.selected = true;
            addCellByType( sc, 2 );
        }

        addBorders( surroundBar, left, left + width + 1, startRow, endRow, true );
    }

    static boolean hasAlpha( int color ) {
        return ( ColorUtils.getAlpha( color ) != 0 );
    }

    /**
     * Get the color without alpha value.
     * 
     * @param color the color with the alpha channel
     * @return the color without alpha channel, -1 if it is fully transparent
     */
    static final int toRgb( int color ) {
        // 0xFF123456 gives 0x123456; alpha 0 gives -1.
        return ( ColorUtils.getAlpha( color ) == 0 ) ? -1 : ( color & 0x00FFFFFF );
    }

    /**
     * Find the next row break.
     * @param autoShift
     *            false means element or body, then the blocks are summed up to the page height.
     * 
     * @param lastbreak
     *            the last break position
     * @param col
     *            the column list
     * @param pageheight
     *            the current page height
     * @return the next row break
     */
    private int findRowBreak( boolean autoShift, int lastbreak, LayoutItemCollector col, int pageheight ) {
        List list = col.getItems();
        int rowbreak = -1;
        // Heights 400, 300 and 500 with page height 800 give break index 1. If all blocks fit the
        // result is -1, and if not even the first fits it is 0.
        if( !autoShift ) {
            //find a new rowbreak in the body layout
            int lheight = 0;

            int rest = list.size(); 
            boolean allElements = false;
            for( int i = 0; i < rest; i++ ) {
                lheight += ( (LayoutBlock)list.get( i ) ).getHeight();
                if( lheight <= pageheight ) {
                    rowbreak = i;
                } else {
                    allElements = true;
                    break;
                }
            }

            if( allElements ) {
                //break after the last block that fits, at least the first one
                if( rowbreak == -1 ) {
                    rowbreak = 0;
                }
            } else {
                //all blocks fit, no break
                rowbreak = -1;
            }
        } else {
            //find new rowbreak already shifted
            //the rowbreak is relative.
            if( lastbreak < list.size() ) {
                // Already shifted: the index before lastbreak, when lastbreak lies inside the
                // list.
                rowbreak = lastbreak - 1;
            }
        }
        return rowbreak;
    }

    private void applyCellDistribution(String cellDistribution) {
        // Only singlecell switches on shifting and single-cell mode; the other modes leave the
        // flags false.
        if( "singlecell".equals( cellDistribution ) ) {
            autoShift = true;
            shiftEnabled = true;
            singleCellAll = true;
        }
    }

    boolean isSingleCellMode() {
        return singleCellAll;
    }

    private static void initStaticFormats() {
        defaultCellDistribution = ReportStartup.configuration.get( ConfigKey.XLS_CELLDISTRIBUTION.getKey(), "staticlayout" );
    }

    /**
     * Reads the cell distribution from the user properties of the engine.
     */
    private void initDocumentProperties() {
        layoutMode = defaultCellDistribution;
        try {
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                String cellDistribution = userProperties.getProperty( "celldistribution" );
                // The comparison ignores case, and the stored mode is always the lower-case
                // constant.
                if( cellDistribution != null ) {
                    if( "mergecells".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "mergecells";
                    } else if( "multicells".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "multicells";
                    } else if( "oneline".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "oneline";
                    } else if( "singlecell".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "singlecell";
                    } else if( "staticlayout".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "staticlayout";
                    } else if( "linebreak".equalsIgnoreCase( cellDistribution ) ) {
                        layoutMode = "linebreak";
                    } else {
                        // illegal value, default is already set
                        BaseUtils.error( " invalid value of text mode property: " + cellDistribution );
                    }
                }
            }
        } catch( Throwable th ) {
            BaseUtils.error( "xls export : can't read user properties " + th.getMessage() );
        }
    }

    /**
     * Return true if and only a thousands separator other than '.' and ',' should be used for the current element.
     */
    private boolean usesThousandsSeparator( AbstractValueElement element ) {
        // Formula values override the element's own settings.
        if( FormulaEvaluator.evaluateBoolean( element.getUseThousandsSeparatorFormula(), element.getUseThousandsSeparator(), element.getField() ) ) {
            String symbol = FormulaEvaluator.evaluateString( element.getThousandsSeparatorSymbolFormula(), element.getThousandsSeparatorSymbol(), element.getField() );
            return !".".equals( symbol ) && !",".equals( symbol );
        }
        return false;
    }

    /**
     * Return the number of possible thousands separators in the number.
     */
    private int countThousandsGroups( Number value ) {
        int amount = 0;
        // 1234567 gives 2; magnitudes at or beyond Long.MAX_VALUE give 0.
        if( Math.abs( value.doubleValue() ) < Long.MAX_VALUE ) {
            long number = Math.abs( value.longValue() );
            while( number >= 1000 ) {
                number = number / 1000;
                amount++;
            }
        }
        return amount;
    }

    @Override
    protected boolean isPageRenderer() {
        return false;
    }

    @Override
    public boolean isVectorOutput() {
        return false;
    }

    @Override
    public CrossTabLayout createLayout( CrossTab tab, CrossTabModel model, CrossTabRenderOptions options ) {
        CrossTabHeaderList rows = tab.getRows();
        int rowHeaders;
        // Indented row labels take one header column.
        if( rows.getIndentLabel() ) {
            rowHeaders = 1;
        } else {
            rowHeaders = countHeaderLevels( rows );
        }
        int columnHeaders = countHeaderLevels( tab.getColumns() );
        return new GridCrossTabLayout( tab, model, new XlsCrossTabCellLayout( this, rowHeaders, columnHeaders ) );
    }

    /**
     * Counts the headers that are not fully suppressed, minus one if more than one remains.
     * 
     * @param list the header list
     * @return the number of header levels
     */
    private int countHeaderLevels( CrossTabHeaderList list ) {
        int size = list.size();
        int count = size;
        // Three headers with one fully suppressed give 2, then minus one gives 1.
        for( int i = 0; i < size; i++ ) {
            CrossTabHeader header = list.get( i );
            if( header.getSuppressGroupLabel() && header.getSuppressTotal() ) {
                count--;
            }
        }
        if( count > 1 ) {
            count--;
        }
        return count;
    }

    @Override
    protected int renderCrossTab( CrossTabRenderElement information, int offsetY ) throws ReportException {
        CrossTabRenderer renderer = new CrossTabRenderer();
        currentCrossTab = information.getElement();
        // Rendered as one unpaginated, cell-based layout, with this writer as both target and
        // layout factory.
        return renderer.render( information, offsetY, this, this, new CrossTabRenderOptions() {
            @Override
            public boolean isPaginated() {
                return false;
            }

            @Override
            public boolean isCellBased() {
                return true;
            }

            @Override
            public int convertSize( int value, boolean horizontal ) {
                return LayoutMetrics.convertSize( value, horizontal );
            }
        } );
    }

    int[] getCrossTabCells() {
        // Cells of the current cross-tab when it is listed in columnWidths, otherwise null.
        if( currentCrossTab != null && columnWidths != null ) {
            int index = columnWidths.indexOf( currentCrossTab );
            if( index != -1 ) {
                return getElementCells( index );
            }
        }
        return null;
    }

    int getOffsetY() {
        return baseOffset;
    }

    private CellRow findRowForCell( CellElement ce, int kind ) {
        // bottom is the cell's lower y; rows between its top and bottom are candidates for its
        // end.
        int bottom = ce.top + ce.height;
        CellRow layout = ce.startLine;
        CellRow next = null;
        ObjectList l = isMainRenderer() ? columnList : ( (XlsExportWriter)getMainRenderer() ).columnList;
        // Find a row between the top and the bottom of this cell that starts a text cell in its column range
        if( l != null ) {
            for( int j = 0; j < l.size(); j++ ) {
                if( ( (CellRow)l.elementAt( j ) ).getY() > layout.getY() ) {
                    if( ( (CellRow)l.elementAt( j ) ).getY() >= bottom ) {
                        break;
                    }

                    CellRow pRow = (CellRow)l.elementAt( j );
                    if( !pRow.isOddKind() ) {
                        continue;
                    }

                    boolean found = false;
                    for( CellElement c = pRow.firstCell; c != null; c = c.nextCell ) {
                        // Only text cells starting inside this cell's column range count.
                        if( c.getType() == 1 ) {
                            // check X
                            if( c.startCol < ce.startCol || c.startCol >= ce.endCol ) {
                                continue;
                            }
                            // Asking with kind 0 returns the row without changing its kind.
                            next = findLayout( ( (CellRow)l.elementAt( j ) ).getY(), 0 );
                            found = true;
                            break;
                        }
                    }
                    if( found ) {
                        break;
                    }
                }
            }
        }

        // no such row found: use the row at the bottom of the cell
        if( next == null || next == layout ) {
            next = findLayout( bottom, kind );
        } else {
            // A row found this way gets the end kind added.
            next.kind |= kind;
        }
        return next;

    }

    void addSection( Section s ) {
        // Sections added here reserve sheet rows in startSection.
        if( sections3 == null ) {
            sections3 = new HashSet<Section>();
        }
        sections3.add( s );
    }
}
