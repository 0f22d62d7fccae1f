/*
 * Turns a laid-out report into the bytes of a spreadsheet workbook. A first layout pass records
 * element edges as column boundaries in cellStyles. Rendering then turns elements into ElementCell
 * objects whose top and bottom edges are SectionRow entries, and subreport contexts share those
 * rows. Rows are then numbered, cells are placed on a grid of LayoutCell slots with LayoutGrid
 * lines, and overlapping ranges are resolved. Each grid row becomes a chain of ExcelCell records
 * that setPageBreak hands to a ReportDocument. Texts, fonts and cell formats go into deduplicated
 * tables shared with child contexts, and cleanupEngine packs the workbook stream into a document
 * built by OleDocumentBuilder.
 */
package com.inet.report;
import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList2;
import com.inet.report.list.SectionList;
import com.inet.report.list.StringList;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.IntRowList;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import com.inet.report.pool.FontPool;
import com.inet.report.util.ExportBuffer;
import com.inet.report.util.FontNames;
import java.awt.FontMetrics;
import com.inet.report.layout.BreakMarker;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.TextRun;
import com.inet.report.list.IntMap;
import java.awt.Color;
import java.awt.Rectangle;

/**
 * Renders a report into an Excel workbook.
 */
final class ExportContext extends DocumentContext {

    /**
     * One slot of the layout grid filled by fillLayoutCells. cell and element point to the
     * ElementCell that covers the slot, origin marks that cell's top-left slot and colorIndex
     * carries its background. ElementCell.release and occupy set visible and merged while merged
     * ranges are settled. The static accessors let code outside the instance read and write these
     * private fields.
     */
    final class LayoutCell {
        private ElementCell elementCell;
        private boolean     marked  = false;
        private boolean     enabled = true;
        private int         index   = -1;

        /**
         * Returns the slot to its defaults so prepareGrids can reuse the array for the next layout
         * without allocating a new one. gridIndex and visible are not part of this reset and keep
         * their current values.
         */
        private void reset() {
            elementCell = null;
            marked = false;
            enabled = true;
            index = -1;
            cell = null;
            origin = false;
            colorIndex = -1;
            element = null;
            merged = false;
        }

        private ElementCell cell;

        /** Set on the top left position of a cell. */
        private boolean origin = false;

        private boolean visible = true;

        private int colorIndex = -1;

        private ElementCell element;

        private boolean merged = false;

        private int gridIndex = -1;

        /**
         * Static wrappers around the private fields; each setter returns the value it has just
         * assigned.
         */
        static void reset( final LayoutCell layoutCell ) {
            layoutCell.reset();
        }

        static boolean setVisible( LayoutCell layoutCell, boolean visible ) {
            return layoutCell.visible = visible;
        }

        static boolean setMerged( LayoutCell layoutCell, boolean merged ) {
            return layoutCell.merged = merged;
        }

        static ElementCell setElement( final LayoutCell layoutCell, final ElementCell element ) {
            return layoutCell.element = element;
        }

        static int setGridIndex( final LayoutCell layoutCell, final int gridIndex ) {
            return layoutCell.gridIndex = gridIndex;
        }

        static boolean isVisible( final LayoutCell layoutCell ) {
            return layoutCell.visible;
        }

        static int getGridIndex( final LayoutCell layoutCell ) {
            return layoutCell.gridIndex;
        }

        static boolean isMerged( final LayoutCell layoutCell ) {
            return layoutCell.merged;
        }

        static ElementCell getElement( final LayoutCell layoutCell ) {
            return layoutCell.element;
        }
    }

    /**
     * Background rectangle cell. It passes kind 2 to ElementCell, which makes assignCellGrids
     * check vertical grid lines as well as horizontal ones.
     */
    final class BGCell extends ElementCell {
        BGCell(CellAttribute attribute, int firstColumn, int lastColumn, int color, int firstRow, int lastRow) {
            super(attribute, firstColumn, lastColumn, color, firstRow, lastRow, 2);
        }

        BGCell(CellAttribute attribute, int firstColumn, int lastColumn, int color, SectionRow firstRow,
                SectionRow lastRow) {
            super(attribute, firstColumn, lastColumn, color, firstRow, lastRow, 2);
        }
    }

    /**
     * A horizontal edge where cells start or end. getOrCreateRow hands out one instance per y
     * band, so every cell touching that edge shares it. flags records whether the row serves as a
     * top edge (1), a bottom edge (2) or both, and buildRowIndices later writes the final sheet
     * row into index.
     */
    final class SectionRow {
        private int position;
        private int height;
        private int flags;

        SectionRow(int position) {
            this.position = position;
        }

        /**
         * The vertical position
         */
        private int top;

        /**
         * A second vertical position
         */
        private int bottom;

        /**
         * Static accessors for the private edge fields.
         */
        static int getTop(SectionRow r) {
            return r.top;
        }

        static int setTop(SectionRow r, int value) {
            return r.top =value;
        }

        static int getFlags(SectionRow r) {
            return r.flags;
        }

        static int setBottom(SectionRow r, int bottom2) {
            return r.bottom = bottom2;
        }

        static int getBottom(SectionRow r) {
            return r.bottom;
        }

        /**
         * ORs the bits in, so a row used both as a top edge and as a bottom edge keeps both flags.
         */
        static int addFlags(SectionRow r, int flags2) {
            return r.flags |= flags2;
        }

        static int setFlags(SectionRow r, int flags2) {
            return r.flags = flags2;
        }

        private int y;

        /** The final row index */
        private int index;
    }

    /**
     * Default sheet name; initRendering replaces it with the report title when a non-blank title
     * is set.
     */
    private String       sheetName            = "Sheet";
    private static boolean autoSizeDefault    = true;
    private boolean autoSize                = true;
    boolean sheetVisible = true;
    /**
     * Set from the user property firstgroupassheets. When true, each change of the outer group
     * level starts a new sheet named after the group, see hasNoRows and setPageBreak.
     */
    boolean              firstGroupAsSheets   = false;
    /**
     * Deepest group level written as outline rows. calculateAvailableHeight reads it from the user
     * property grouplevel and caps it by the group count and by 7.
     */
    private int          coLimit;
    /**
     * True once coLimit is above 0. It enables the per-section level computation in
     * markSectionDone and puts the row count on emitted cells in buildBorderRows.
     */
    boolean groupEnabled;
    boolean showGridLines        = true;
    private int          lastRowIndex         = -1;
    private int          lastColIndex         = -1;
    private transient String lastText;
    private boolean      groupNested          = false;
    /**
     * Level of the current section, computed by clearSectionElements. Bit 16 marks a group footer
     * below coLimit, and finishSection compares the low three bits with coLimit.
     */
    private int          layoutFlags;
    /**
     * When true, getSubreportArea inserts a column boundary at 0 if the first boundary lies beyond
     * 200.
     */
    private boolean      limitFirstColumn     = true;
    /**
     * Crosstab elements in the order the first layout pass met them; renderCrossTab and
     * writeCrossTab find a table by its index in this list.
     */
    private com.inet.report.list.ObjectList crossTables;
    private com.inet.report.list.IntRowList groupRows = new com.inet.report.list.IntRowList();
    private SortedIntList columnSet           = new SortedIntList();
    /**
     * Grid positions shared by all crosstabs. buildColumnPositions builds them and
     * finishColumnLayout sets the field back to null.
     */
    private int[]        columnPositions;
    /**
     * Per-crosstab arrays of column indexes produced by finishColumnLayout.
     */
    com.inet.report.list.IntRowList rowList;
    /**
     * fontList, formatList, borderList, patternList and borderStyles are workbook-wide tables
     * shared with child contexts through newChildEngine. formatList holds the FontDescriptor
     * records found or added by findOrAddFont, and borderStyles holds the CellFormat records whose
     * list position plus 15 is used as a style index.
     */
    com.inet.report.list.ObjectList fontList;
    com.inet.report.list.ObjectList formatList;
    com.inet.report.list.ObjectList borderList;
    com.inet.report.list.ObjectList patternList;
    com.inet.report.list.ObjectList borderStyles;
    private HashMap      sectionCache;
    /**
     * Receives finished row chains from setPageBreak and builds the workbook bytes in
     * cleanupEngine. It is only created when engineMode is 0.
     */
    private ReportDocument rowWriter;
    /**
     * Currency symbol of the default locale. findRestorePoint finds it once per class load and
     * restoreMarker stores it in patternList.
     */
    static String        currencySymbol       = "";
    /**
     * Set by findRestorePoint when the default currency format has an empty positive prefix and
     * its positive suffix contains the symbol after the first character.
     */
    static boolean       suppressDebug        = false;
    /**
     * Index in patternList of the currency entry, set by restoreMarker. Because the field is
     * static, every newly constructed context overwrites it.
     */
    static int           currentPage2         = -1;
    private transient StringBuffer textBuffer;
    private transient com.inet.report.util.ByteWriter continueBuffer;
    private int          recordLength;
    private int          recordStart;
    private boolean      hasContinue          = false;
    /**
     * Two entries, both -1 after construction; shared with child contexts.
     */
    int[]                reservedIndexes;
    /**
     * Buffered row chains waiting to be written. Each entry is the first ExcelCell of a row,
     * linked through nextCell. setPageBreak writes the first entries and shifts the rest to the
     * front.
     */
    com.inet.report.list.ObjectList rowList2  = null;
    /**
     * Sorted x positions of column boundaries collected during the first layout pass.
     * MPositions.resolve and the crosstab code turn a position into a column index with indexOf.
     */
    SortedIntList        cellStyles;
    IntList              rowHeights;
    ObjectList2          cellList;
    private ElementList2 cellFormats;
    private com.inet.report.list.IntRowList chartList;
    /**
     * Copied into child contexts and copied back from them in mergeSubreport, because an int is
     * not shared by reference the way the lists are.
     */
    private int          nameCount;
    /**
     * 256 entries, all -1 after construction; shared with child contexts.
     */
    int[]                colIndic;
    /**
     * Bytes of the shared string table. layoutColumn appends records to it, canUseReserve and
     * computeGroupOffset patch record lengths, and writeCellOffsets copies the whole table out.
     */
    com.inet.report.util.ByteWriter outputStream;
    /**
     * Hash of each string written by layoutColumn, in table order. Its size is therefore the index
     * that the next new string receives.
     */
    IntList              parentRenderer;
    /**
     * Joined text of each string, parallel to parentRenderer, used to confirm a hash match in
     * findMatchingRecord.
     */
    private StringList   sharedTexts          = new StringList();
    /**
     * Font run indexes of each string, parallel to parentRenderer; null for a string without runs.
     */
    com.inet.report.list.IntRowList elementIndex2;
    /**
     * Counts every call of layoutColumn, whether it reused a string or wrote a new one.
     * writeCellOffsets stores it as the total count in the table header, while
     * parentRenderer.size() is stored as the count of distinct strings.
     */
    private int          drawingCount         = 0;
    private int          cellX;
    private int          cellY;
    private boolean      initialized2;
    int                  objectCount          = 0;
    /**
     * Every eighth new string starts a block whose position layoutColumn records for the extended
     * table.
     */
    private static int   blockSize            = 8;
    /**
     * Stream position of the first string of each block.
     */
    private IntList      cellOffsets;
    /**
     * Start of the record that holds the first string of each block, so writeCellOffsets can
     * derive that string's offset inside its record.
     */
    private IntList      blockPosList;
    /**
     * Absolute y of the element being rendered, set by countRows.
     */
    private int          elementY             = -1;
    int                  leftOffset           = -1;
    int                  baseY                = -1;
    private int          bodyWidth;
    private int          availableWidth;
    /**
     * Maps an element to the MPositions of its end column. elementPositions holds the start
     * columns in the same way.
     */
    private Hashtable    colorTable;
    private Hashtable    elementPositions;
    private int          maxColumn;
    private int          maxRow;
    private int          backgroundSlot       = -1;
    /**
     * Sheet font names for the serif, sans-serif and monospaced families. The instance initializer
     * overwrites these static entries from configuration on every construction.
     */
    static String[]      fontNames;

    {
        // Reads the configured mapping of the three generic families and uses the given defaults
        // when a property is missing.
        Properties properties = ReportLogger.configProperties;
        fontNames[0] = properties.getProperty("fontmapping.xls.serif", "Times New Roman");
        fontNames[1] = properties.getProperty("fontmapping.xls.sansserif", "Arial");
        fontNames[2] = properties.getProperty("fontmapping.xls.monospaced", "Courier New");
    }

    int                  stringCount          = 0;
    StringBuffer         stringBuffer;
    private int          textLength;
    private int          textStart;
    private int          textCount            = 0;
    ElementList2         elementList          = null;
    /**
     * Element lists computed by Section.layoutElements in pass 0, keyed by section; pass 1 puts
     * them back on the section.
     */
    Hashtable            elementCache         = new Hashtable<>();
    transient com.inet.report.list.ObjectList pendingElements = new com.inet.report.list.ObjectList();
    int                  cursorX;
    int                  cursorY;
    private boolean      dirty4               = false;
    int                  startColumn          = -1;
    int                  startRow             = -1;
    int                  endColumn;
    int                  lastRow;
    int                  rowHeight;
    StringList           textList;
    IntList              textOffsets;
    /**
     * Positions in cellAttributes; the static initializer sets them to 1 through 8.
     */
    private static int   fontSlot;
    private static int   formatSlot;
    private static int   leftBorderSlot;
    private static int   topBorderSlot;
    private static int   rightBorderSlot;
    private static int   bottomBorderSlot;
    private static int   patternSlot;
    private static int   alignSlot;
    private final FieldLayout helper          = FieldLayout.create(this, new LayoutOptions(false, true));
    private transient boolean hasPadding2     = true;
    private transient int cellLeft;
    private transient int cellOffset          = 0;
    private transient int cellWidth;
    /**
     * Nine entries, so the slot constants 1 to 8 can index the array directly.
     */
    private transient int[] cellAttributes    = new int[9];
    transient boolean    noVerticalGrow;
    private transient StringList pendingTexts = new StringList();
    private transient int columnOffset2       = 0;
    private transient boolean lineStart       = true;
    private transient boolean rowStart        = true;
    private transient int leftBorderId;
    private transient int topBorderId;
    private transient int bottomBorderId;
    private transient int rightBorderId;
    private transient int fontIndex;
    private transient int formatIndex;
    private transient int patternIndex;
    private transient int cellColor;
    private transient int boxType;
    private transient boolean wrap            = false;
    private transient String cellText         = "";
    private transient boolean inHeader        = false;
    private transient boolean inCrossTab      = false;
    private transient boolean information     = false;
    /**
     * Single line breaks seen while text is buffered. appendLayout prepends them to the next text
     * that uses another font.
     */
    private transient int pendingNewlines     = 0;
    private transient int endRow              = 0;
    private transient boolean firstPass       = true;
    StringBuffer         sharedStringBuffer   = new StringBuffer();
    int                  curRow               = -1;
    int                  curCol               = -1;
    int                  minLevel             = 0;
    int                  maxLevel             = 0;
    int                  groupOffset;
    transient MPositions markPositions;
    com.inet.report.list.ObjectList pendingCells;
    com.inet.report.list.ObjectList pendingRows;
    /**
     * Lowest open row of the current section. markSectionDone resets it, and ensureRowHeight,
     * finishSection and mergeSubreport move it down.
     */
    private SectionRow   currentRow;
    /**
     * In a subreport context, the lowest row reached so far; the parent reads it in
     * mergeSubreport.
     */
    private SectionRow   footerRow;
    /**
     * buildBorderRows walks columns from borderTopColor to borderBottomColor and rows from
     * borderLeftColor to borderRightColor. rowPosition adds borderTopColor to turn a local column
     * into a cellStyles index.
     */
    private int          borderTopColor       = 255;
    private int          borderTopStyle;
    private int          borderLeftColor      = 255;
    private int          borderLeftStyle;
    /**
     * Grid of slots with one row per final row index and one column per column between minX and
     * maxX. prepareGrids allocates it or resets it.
     */
    private LayoutCell[][] layoutCells;
    private LayoutGrid[][] layoutGrid;
    private LayoutGrid[][] savedLayoutGrid;
    /**
     * Scratch adornment reused for each element; its values must be consumed before the next
     * element overwrites them.
     */
    private BorderAdornment borderAdornment   = new BorderAdornment();
    private static int   gridSize;
    int                  rowOffset;
    int                  columnOffset;
    BGCell               firstBackgroundCell;
    BGCell               lastBackgroundCell;
    private int          rowCursor;
    /**
     * Set by finishSection when a multi-column section leaves cells pending. The next
     * single-column section in markSectionDone, or cleanupEngine, then calls sortAndGroup.
     */
    private boolean      deferred             = false;
    private int          sheetIndex;
    private SectionList  headerSections;
    private SectionList  bodySections;
    private SectionList  footerSections;

    static {
        // The currency symbol must be known before any constructor calls restoreMarker, and
        // fontNames must exist before the instance initializer fills it.
        findRestorePoint();
        fontNames = new String[3];
        initDefaults();
        // Fixed positions into cellAttributes.
        fontSlot = 1;
        formatSlot = 2;
        leftBorderSlot = 3;
        topBorderSlot = 4;
        rightBorderSlot = 5;
        bottomBorderSlot = 6;
        patternSlot = 7;
        alignSlot = 8;
    }

    /**
     * Creates the top-level context with fresh workbook tables; child contexts get these tables
     * from newChildEngine instead.
     */
    ExportContext(Engine engine) {
        super();

        setEngine(engine);
        initialized2 = true;

        fontList = new com.inet.report.list.ObjectList();
        formatList = new com.inet.report.list.ObjectList();
        borderList = new com.inet.report.list.ObjectList();
        patternList = new com.inet.report.list.ObjectList();
        borderStyles = new com.inet.report.list.ObjectList();
        // Every entry of colIndic starts unassigned.
        colIndic = new int[256];
        for (int i = 0; i < 256; i++) {
            colIndic[i] = -1;
        }
        rowList2 = new com.inet.report.list.ObjectList();
        chartList = new com.inet.report.list.IntRowList();
        cellFormats = new ElementList2();
        outputStream = new com.inet.report.util.ByteWriter();
        parentRenderer = new IntList();
        elementIndex2 = new com.inet.report.list.IntRowList();
        sectionCache = new HashMap();
        cellOffsets = new IntList();
        blockPosList = new IntList();
        reservedIndexes = new int[2];
        for (int i = 0; i < 2; i++) {
            reservedIndexes[i] = -1;
        }
        // Must run after patternList exists. It adds the percent entry and then the currency
        // entry.
        restoreMarker();
        cellStyles = new SortedIntList();
        crossTables = new com.inet.report.list.ObjectList();
        rowList = new com.inet.report.list.IntRowList();
    }

    /**
     * Called by newChildEngine, which then copies the shared tables into the new context.
     */
    private ExportContext(ReportContext reportContext) {
        super(reportContext);
    }

    /**
     * Switches to export mode without paging and computes column boundaries in two
     * calculatePositions passes, with equalizeFieldHeights between them. It then derives column
     * widths and sets up the buffers used while rendering. For an engineMode other than 0, only
     * the mode settings are made.
     */
    final void initRendering() {
        setExportMode(true);

        setLayoutMode(1);

        bodyWidth = pageBodyWidth;
        availableWidth = pageAvailableWidth;

        // removeLastLineElement sets rightMargin to Integer.MAX_VALUE, so no right margin limits
        // the layout.
        if (initialized2) {
            removeLastLineElement();
        }

        setPaging(false);
        // Non-zero engine modes only store empty pages (see renderPageContent), so no workbook
        // structures are created.
        if (engineMode != 0) {
            return;
        }

        rowWriter = new ReportDocument(this, 8);
        if (!layoutSettings.locked) {
            layoutSettings.enabled = false;
        }
        // Pass 0 collects element edges into cellStyles and caches element lists. getSubreportArea
        // may then add a boundary at 0 before the second pass.
        calculatePositions(this, 0, 0, 0, -1, null, -1);
        getSubreportArea();

        equalizeFieldHeights();

        // second pass
        calculatePositions(this, 0, 0, 1, -1, null, -1);

        // Converts the boundaries into colWidths. It must follow both passes so that every
        // boundary is known.
        resetCrossTab();

        ExcelFormat.reset();
        // A workbook created for another renderer is redirected to this one.
        if (rowWriter != null && rowWriter.renderer != this) {
            ReportLogger.logDebug((Object) "workbook does not refer renderer: on Demand?");
            rowWriter.renderer = this;
        }
        pendingCells = new com.inet.report.list.ObjectList();
        pendingRows = new com.inet.report.list.ObjectList();

        initCollections();

        cellList = new ObjectList2();

        // Reads the group-related user properties. This needs the group count, which is only known
        // once the report is prepared.
        calculateAvailableHeight();

        loadCellTruncate();

        // A failing title lookup is tolerated and the default sheet name is kept.
        try {
            String title = this.getEngine().getReportTitle();
            if (title != null && title.trim().length() != 0) {
                sheetName = title;
            }
        } catch (Throwable e) {
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug((Object) "Report titel is not set");
                ReportLogger.logStackTrace(e);
            }
        }
    }

    /**
     * Derives coLimit and firstGroupAsSheets from user properties. Example: with three groups,
     * grouplevel 5 and firstgroupassheets true, lastLevel is 2, so coLimit becomes 2 and
     * groupEnabled becomes true. A grouplevel that cannot be parsed keeps coLimit at its earlier
     * value.
     */
    private void calculateAvailableHeight() {
        int sumGroups;
        // Without groups, neither option has any effect.
        if ((sumGroups = this.getGroupCount()) < 1) {
            return;
        }

        try {
            Properties properties;
            if ((properties = this.getEngine().getUserProperties()) != null) {

                firstGroupAsSheets = "true".equals(properties.getProperty("firstgroupassheets", "false"));

                String grouplevel = properties.getProperty("grouplevel", "0");
                try {
                    coLimit = Integer.parseInt(grouplevel);
                } catch (NumberFormatException ne) {
                    ReportLogger.logWarning("xls export can't parse int : " + grouplevel);
                }
            } else {
                coLimit = 0;
                firstGroupAsSheets = false;
            }
            // Nothing more to do when neither outline levels nor sheets per group are requested.
            if (coLimit < 1 && !firstGroupAsSheets) {
                return;
            }
            // The first group is used for sheets, so one level fewer is available for outlines.
            int lastLevel = firstGroupAsSheets ? sumGroups - 1 : sumGroups;
            if (coLimit > lastLevel) {
                coLimit = lastLevel;
            }
            if (coLimit > 0) {
                groupEnabled = true;
            }
            // The cap of 7 applies after the cap by group count. For example, 10 groups with
            // grouplevel 9 end up with coLimit 7.
            if (coLimit >= 8) {
                coLimit = 7;
            }

        } catch (Throwable t) {
            ReportLogger.logWarning("xls export : can't read user properties " + t.getMessage());
        }
    }

    /**
     * Creates a renderer for the same report that shares the workbook data of this renderer.
     * 
     * @return the new renderer.
     */
    public final ReportContext newChildEngine() {
        ExportContext rotbe = new ExportContext(this);

        // Lists and buffers are shared by reference, so strings, fonts, formats and rows written
        // by the child end up in the same workbook as the parent's.
        rotbe.rowList2 = this.rowList2;

        rotbe.fontList = this.fontList;
        rotbe.formatList = this.formatList;
        rotbe.borderList = this.borderList;
        rotbe.patternList = this.patternList;
        rotbe.borderStyles = this.borderStyles;
        rotbe.rowWriter = this.rowWriter;
        rotbe.outputStream = this.outputStream;
        rotbe.parentRenderer = this.parentRenderer;
        rotbe.sharedTexts = this.sharedTexts;
        rotbe.elementIndex2 = this.elementIndex2;
        rotbe.cellOffsets = this.cellOffsets;
        rotbe.blockPosList = this.blockPosList;
        rotbe.sectionCache = this.sectionCache;
        rotbe.cellStyles = this.cellStyles;
        rotbe.chartList = this.chartList;
        rotbe.cellFormats = this.cellFormats;

        // Primitive fields are copied by value. mergeSubreport copies nameCount and drawingCount
        // back from the child after it has rendered.
        rotbe.nameCount = this.nameCount;
        rotbe.colIndic = this.colIndic;
        rotbe.reservedIndexes = this.reservedIndexes;
        rotbe.crossTables = this.crossTables;

        rotbe.bodyWidth = this.bodyWidth;
        rotbe.availableWidth = this.availableWidth;
        rotbe.initialized2 = this.initialized2;

        return rotbe;
    }

    final boolean isPaginating() {
        return true;
    }

    /**
     * Writes out any remaining rows and stores the workbook, wrapped in an OLE document, as the result.
     */
    final void cleanupEngine() {
        // Only engine mode 0 builds a workbook, and without a row writer initRendering never got
        // that far.
        if (engineMode != 0) {
            return;
        }
        if (rowWriter == null) {
            return;
        }
        // A multi-column section left cells that were not yet grouped into rows.
        if (deferred) {
            sortAndGroup(false);
        }
        int pendingCount;
        // Flushes every buffered row. dirty4 forces the call even with no rows, so that
        // setPageBreak can still add a pending header row.
        if ((pendingCount = rowList2.size()) > 0 || dirty4) {
            setPageBreak(pendingCount, true);
        }
        com.inet.report.list.ObjectList entries = new com.inet.report.list.ObjectList();
        com.inet.report.util.ByteWriter outputStream = rowWriter.buildBytes();

        // The root entry plus one stream holding the workbook bytes of the row writer; the entry
        // type numbers and firstColumn 1 are passed to the document builder as given.
        final StreamEntry entry = new StreamEntry("Root Entry", null, (short) 5);
        entry.firstColumn = 1;
        entries.add(entry);
        entries.add(new StreamEntry("Workbook", outputStream, (short) 2));
        final OleDocumentBuilder documentBuilder = new OleDocumentBuilder(entries);

        // The whole document is stored as page 0.
        storePage(documentBuilder.getDocument(), 0);
    }

    /**
     * For engine modes other than 0 every page is stored empty; in mode 0 content goes into the
     * workbook instead.
     */
    final void renderPageContent() {
        if (engineMode != 0) {
            storePage(new com.inet.report.util.ByteWriter(), pageIndex);
            return;
        }
    }

    /**
     * Finds or adds a CellFormat with alignment value 32 for the given level and returns its style
     * index, which is the list position plus 15. createRow uses it for outline rows; for example,
     * the third entry of borderStyles gives 17.
     */
    private int writeGroupHeaders(int colIndex2) {
        for (int i = 0; i < borderStyles.size(); i++) {
            CellFormat fmt = (CellFormat) borderStyles.get(i);
            if (fmt.matches(0, 0, 32, colIndex2, 0, 0, 0)) {
                return 15 + i;
            }
        }
        CellFormat fmt = new CellFormat(0, 0, 32, colIndex2);

        fmt.setFill(0, 0, 0);
        borderStyles.add(fmt);
        return 15 + borderStyles.size() - 1;
    }

    /**
     * Builds one style index per column of a cell that spans nameCount2 columns, so borders drawn
     * only at the first or last column can differ. The border color is the palette index of
     * borderLineStyle, with 0 replaced by 64. The second color field is that index times 128, so
     * 10 becomes 1280. nameCount2 must be at least 1 when bottomBorder or leftBorder is set, since
     * index 0 and nameCount2 - 1 are written.
     */
    private int[] buildBorderStyles(int alignVal, int alignH, int lineType, int fontIndex2, boolean wrap2,
            boolean applyBorder, boolean applyPattern, int borderSize, int borderColor, int borderLineStyle,
            int background, int fillPattern, int topBorder, int bottomBorder, int leftBorder, int nameCount2) {

        int rgb = CellFormat.findPaletteIndex(borderLineStyle, true);
        if (rgb == 0) {
            rgb = 64;
        }
        int execBorderColor = 128 * rgb;

        // Alignment value 6 with no given font index is changed to 3 before packing.
        if (fontIndex2 == 0 && lineType == 6) {
            fontIndex2 = 3;
        }
        int align = CellFormat.packAlignment(fontIndex2, alignH, wrap2);

        int[] desc = new int[nameCount2];
        int[] description2 = new int[nameCount2];
        int[] background2 = new int[nameCount2];
        int[] pattern2 = new int[nameCount2];

        for (int i = 0; i < nameCount2; i++) {
            description2[i] = 0;
            background2[i] = 0;
            pattern2[i] = 0;
        }
        // fillPattern together with applyBorder sets flag 256 and the palette color on every
        // column.
        if (fillPattern != 0 && applyBorder) {
            for (int i = 0; i < nameCount2; i++) {
                description2[i] = 256;
                pattern2[i] = rgb;
            }
        }

        // topBorder together with applyPattern adds flag 0x1000 and the multiplied color on every
        // column.
        if (topBorder != 0 && applyPattern) {
            for (int i = 0; i < nameCount2; i++) {
                description2[i] |= 0x1000;
                pattern2[i] |= execBorderColor;
            }
        }

        // the first cell of the row
        if (bottomBorder != 0) {
            description2[0] |= 1;
            background2[0] = rgb;
        }
        // the last cell of the row
        if (leftBorder != 0) {
            description2[nameCount2 - 1] |= 0x10;
            background2[nameCount2 - 1] |= execBorderColor;
        }

        // Reuses an equal CellFormat, so identical combinations share one style record and one
        // index.
        for (int i = 0; i < nameCount2; i++) {
            boolean found = false;
            for (int j = 0; j < borderStyles.size(); j++) {
                CellFormat fmt = (CellFormat) borderStyles.get(j);
                if (fmt.matches(borderSize, borderColor, align, background, description2[i], background2[i],
                        pattern2[i])) {
                    desc[i] = 15 + j;
                    found = true;
                    break;
                }
            }
            if (!found) {
                final CellFormat fmt = new CellFormat(borderSize, borderColor, align, background);

                fmt.setFill(description2[i], background2[i], pattern2[i]);
                borderStyles.add(fmt);
                desc[i] = 15 + borderStyles.size() - 1;
            }
        }
        return desc;

    }

    /**
     * Returns the font record index for the element's font. Bold maps to style 1, and a font name
     * that cannot be evaluated falls back to RendererRtf.defaultFontNames[1].
     */
    private int addFontRecord(AbstractFontElement obj) {
        int color = obj.getFontColor(this);
        int fontName = 0;
        String fontNameStr;
        try {
            fontNameStr = obj.getFontName(this);
        } catch (Throwable e) {
            ReportLogger.logStackTrace(e);
            fontNameStr = RendererRtf.defaultFontNames[1];
        }
        if (obj.isBold(this)) {
            fontName = 1;
        }
        return findOrAddFont(color, fontNameStr, fontName, obj.isItalic(this), obj.getFontSize(this),
                obj.getFontSizeUnit(this));
    }

    /**
     * Deduplicates font records in formatList. The color is mapped to a palette index or white,
     * and size and italic are packed by FontDescriptor.applyOption. An existing descriptor that
     * matches name, unit, packed value, color and style is reused; otherwise a new one is appended
     * and its index returned.
     */
    private int findOrAddFont(int color, String fontName, int style, boolean italic, int fontSize, int fontSizeUnit) {
        color = CellFormat.colorIndexOrWhite(color);

        int weight = FontDescriptor.applyOption(fontSize, italic);

        // search for an existing font record, index 4 is skipped
        for (int i = 0; i < formatList.size(); i++) {
            if (i != 4) {
                FontDescriptor cellFormat = (FontDescriptor) formatList.get(i);
                if (cellFormat.matches(fontName, fontSizeUnit, weight, color, style)) {
                    return i;
                }
            }
        }
        // create a new font record
        FontDescriptor cellFormat = new FontDescriptor(true, fontName, fontSizeUnit, weight, color, style);
        formatList.add(cellFormat);
        // use the new and last index
        return formatList.size() - 1;
    }

    /**
     * Maps a value type to a number format index: 6 to the element's number format, 9, 10 and 15
     * to a date or time format chosen by the type, and 8 and every other type to 0.
     */
    private int computeElementValue(AbstractValueElement ave, int i) {
        int buf = 0;
        switch (i) {
        case 6:
            buf = ExcelFormat.getFormatIndex(this, ave);
            break;
        case 8:
            buf = 0;
            break;

        case 9:
        case 10:
        case 15:
            buf = ExcelFormat.getDateFormatIndex(this, ave, i);
        }
        return buf;
    }

    /**
     * True for the nine characters that findRestorePoint skips as number pattern symbols while
     * looking for a currency symbol.
     */
    private static boolean isBreakChar(char c) {
        boolean b = false;

        switch (c) {
        case '_':
        case '#':
        case '0':
        case '@':
        case '?':
        case ' ':
        case ';':
        case '.':
        case ',':

            b = true;
            break;

        default:
            break;
        }
        return b;
    }

    /**
     * Finds the currency symbol of the default locale. If the symbol is empty, the pattern is
     * scanned: the symbol runs from the first character that is not a pattern character up to the
     * next pattern character or the end. Example: the pattern "#,##0.00 Kr" gives start 9 and no
     * end, so the symbol becomes "Kr".
     */
    private static void findRestorePoint() {

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) formatter;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        currencySymbol = dfs.getCurrencySymbol();

        // Casting or reading the affixes may fail; the symbol found so far is kept.
        try {
            String pf = df.getPositivePrefix();
            String ssuffix = df.getPositiveSuffix();
            if (pf.length() == 0 && ssuffix.indexOf(currencySymbol) > 0) {
                // the currency symbol follows the amount
                suppressDebug = true;
            }
        } catch (Throwable e) {
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug((Object) "xls export: cannot cast in decimal format");
            }
        }
        if (currencySymbol == null || currencySymbol.length() == 0) {
            String amt = df.toPattern();
            int start = -1;
            int end = -1;

            for (int i = 0; i < amt.length(); i++) {
                char c = amt.charAt(i);
                if (!isBreakChar(c)) {
                    start = i;
                    break;
                }

            }

            // A pattern made only of pattern characters leaves the symbol empty.
            if (start == -1) {
                ReportLogger.logWarning("default currency not found");
                return;
            }

            for (int i = start + 1; i < amt.length(); i++) {
                char c = amt.charAt(i);
                if (isBreakChar(c)) {
                    end = i;
                    break;
                }

            }
            if (end == -1) {
                currencySymbol = amt.substring(start).trim();
                return;
            }
            currencySymbol = amt.substring(start, end);
        }
    }

    /**
     * Adds the percent and currency entries to patternList and remembers the currency position. On
     * a fresh list the percent sign gets index 0, so currentPage2 becomes 1.
     */
    private void restoreMarker() {
        patternList.add("%");
        currentPage2 = patternList.size();
        patternList.add(currencySymbol);
    }

    /**
     * Renders a text element.
     * 
     * @param text
     *            the text element.
     * @param sectionType
     *            section code.
     * @return the result of the element rendering.
     */
    final int renderText(Text text, int sectionType) {
        // inCrossTab is false for text elements; renderFieldElement sets it to true.
        prepareElement(text);

        inCrossTab = false;

        return renderElement(text, sectionType, true, 0, true);

    }

    /**
     * Writes the header of an empty shared string table; the counts are filled in later.
     */
    private void restoreSavedState() {
        // Type 252 with a zero length and two zero counts. computeGroupOffset later patches the
        // length at offset 2, and writeCellOffsets patches the counts at offsets 4 and 8.
        // chunkStart is still 0 here, so the first record starts at the beginning of the stream.
        outputStream.writeShort(252);
        outputStream.writeShort(0);
        outputStream.writeInt(0);
        outputStream.writeInt(0);
    }
    
    /**
     * Appends the shared string table to rwb, followed by the extended table that gives each
     * block's stream position. Each block entry is 8 bytes: the absolute position, the offset
     * inside its record, and a zero. The first record holds at most 1027 entries and each continue
     * record 1028. For example, 2000 blocks give a first record of 2 + 1027 * 8 = 8218 bytes and a
     * continue record for 973 entries. Without strings nothing is written.
     */
    final void writeCellOffsets(com.inet.report.util.ByteWriter rwb) {
        if (outputStream.size() == 0) {
            return;
        }
        // Closes the last string record by patching its length.
        computeGroupOffset();

        int size = cellOffsets.size();
        outputStream.putInt(drawingCount, 4);

        int parentSize = parentRenderer.size();
        outputStream.putInt(parentSize, 8);

        // Block positions are relative to outputStream, so adding start converts them to positions
        // in rwb.
        int start = rwb.size();
        outputStream.writeTo(rwb);

        int songs = size;
        int del = Math.min(1028 - 1, songs);
        // extended string table with the stream positions of the string blocks
        rwb.writeShort(255);
        rwb.writeShort(2 + del * 8);
        rwb.writeShort(blockSize);
        int loc = 0;
        do {
            for (int i = loc; i < loc + del; i++) {
                int offset2 = cellOffsets.get(i);
                int blockSize2 = offset2 - blockPosList.get(i);
                // A block whose offset inside its record is not positive ends the method after a
                // warning.
                if (blockSize2 <= 0) {
                    ReportLogger.logWarning("XLS : offset loc<=0");
                    return;
                }
                rwb.writeInt(offset2 + start);
                rwb.writeShort(blockSize2);
                rwb.writeShort(0);
            }
            // All entries are written.
            if (del >= songs) {
                break;
            }
            songs -= del;
            loc += del;
            del = Math.min(1028, songs);
            // Further entries go into a continue record of type 60 sized for this chunk.
            rwb.writeShort(60);
            rwb.writeShort(8 * del);
        } while (true);

    }

    /**
     * Same as layoutColumn; fillmode selects two-byte encoding from the start.
     */
    private int findRowBlock(StringList list, IntList colGroupRows, boolean fillmode) {
        return layoutColumn(list, colGroupRows, fillmode);
    }

    final boolean allowsBreak()
    {
        return false;
    }

    /**
     * Writes the texts as one string record and returns its index in the string table. An identical string that was
     * already written is reused.
     */
    private int layoutColumn(StringList v, IntList styles, boolean bDoubleLength)
    {
        // Subreports write into the main context's string table, so string indexes are
        // workbook-wide.
        if (subreportId != 0)
        {
            return ((ExportContext)getParentContext()).layoutColumn(v, styles, bDoubleLength);
        }
        int sharedPos = -1;
        int len = v.size();
        int styleLength = styles == null ? 0 : styles.size();
        // There must be one more text than font runs: text 0 uses the cell font, and run i applies
        // from text i+1 on. A mismatch shrinks both counts; for example, 3 texts with 1 run keep 2
        // texts and 1 run.
        if (len != styleLength + 1)
        {
            ReportLogger.logWarning("excel export: fonts count: " + styleLength + ";  texts count: " + len);
            len = Math.min(len, styleLength + 1);
            styleLength = len - 1;
        }
        // At most 127 texts and 126 runs are kept; both lists are truncated in place.
        if (v.size() > 127)
        {
            len = 127;
            v.truncate(127);
            styleLength = 126;
            if (styles != null)
            {
                styles.setSize(126);
            }
        }
        // Tabs and line breaks are normalized before the texts are joined and hashed.
        normalizeNewlines(v);
        boolean isDoubleByte = bDoubleLength;
        if (sheetBuffer == null)
        {
            sheetBuffer = new StringBuffer();
        }
        else
        {
            sheetBuffer.setLength(0);
        }
        for (int i = 0; i < len; i++)
        {
            String text = v.get(i);
            sheetBuffer.append(text);
        }

        //see if item exists;
        int hash = sheetBuffer.toString().hashCode();
        // Counts every string reference, including reused ones.
        drawingCount++;

        // The first string writes the table header. Later strings first look for an identical
        // string with the same runs and return its index without writing anything.
        if (outputStream.size() == 0)
        {
            restoreSavedState();
        }
        else
        {
            sharedPos = findMatchingRecord(hash, styles);
            if (sharedPos != -1)
            {
                return sharedPos;
            }
        }

        //else find out if doublebyte is required.
        int idx = 0;
        // A single character above 0xFF switches the whole string to two bytes per character.
        while (idx < len && !isDoubleByte)
        {
            String s = v.get(idx);
            isDoubleByte = loadDriverLibrary(s);
            idx++;
        }
        // The option byte is 8 when there is more than one text, so runs follow, plus 1 for
        // two-byte characters. A two-byte string with runs therefore gets 9.
        int type = len > 1 ? 8 : 0;
        if (isDoubleByte)
        {
            type++;
        }

        //write the record, split into continue records of at most 8224 bytes
        int remaining = sheetBuffer.length();
        int nWritten = 0;
        // Writes the characters and starts a continue record whenever the open one would exceed
        // 8224 bytes of data. The loop runs at least once, so an empty string still gets its
        // header.
        while (remaining > 0 || nWritten == 0)
        {
            int hsize = 3;
            if (nWritten == 0)
            {
                // hsize is the space reserved for this part's header. If it does not fit into the
                // open record, canUseReserve starts a continue record first.
                hsize = 3 + (2 + (styleLength > 0 ? 2 : 0));
            }
            rem = outputStream.size() - chunkStart - 4;
            if (hsize > 8224 - rem)
            {
                canUseReserve();
            }
            // The first part writes the string header. A continued part only repeats the two-byte
            // bit of the option byte.
            if (nWritten == 0)
            {
                // sharedPos becomes the index of the new string. Every blockSize-th string records
                // its stream position and the start of its record.
                if ((sharedPos = parentRenderer.size()) % blockSize == 0)
                {
                    cellOffsets.add(outputStream.size());
                    blockPosList.add(chunkStart);
                }
                //write header
                outputStream.writeShort(remaining);
                outputStream.write(type);
                // An empty string ends after the header.
                if (remaining == 0)
                {
                    break;
                }
                if (styleLength > 0)
                {
                    outputStream.writeShort(styleLength);
                }
            }
            else
            {
                //write type again
                outputStream.write(type & 1);
            }
            rem = outputStream.size() - chunkStart - 4;
            int freesp = 8224 - rem;
            // Two-byte characters need two bytes each, so 224 free bytes hold 112 of them.
            int charsThatFit = Math.min(remaining, isDoubleByte ? freesp / 2 : freesp);
            //write string
            appendIndented(outputStream, sheetBuffer, nWritten, charsThatFit, isDoubleByte);

            nWritten += charsThatFit;
            remaining -= charsThatFit;
        }
        //write fonts
        int currCount = 0;
        // Each run takes 4 bytes: the character offset where it starts and its font index.
        // Example: texts "ab", "cde" and "f" with runs 5 and 7 give the pairs (2, 5) and (5, 7).
        int idx1 = 0;
        int left = styleLength;
        while (left > 0)
        {
            rem = outputStream.size() - chunkStart - 4;
            int freesp = 8224 - rem;
            int fillsz = Math.min(left, freesp / (2 + 2));
            for (int j2 = 0; j2 < fillsz; j2++)
            {
                currCount += v.get(j2 + idx1).length();
                outputStream.writeShort(currCount);
                outputStream.writeShort(styles.get(j2 + idx1));
            }
            rem = outputStream.size() - chunkStart - 4;
            // Runs that do not fit continue in a new record.
            if (left > fillsz)
            {
                canUseReserve();
            }
            idx1 += fillsz;
            left -= fillsz;
        }
        //add item to table.
        parentRenderer.add(hash);
        // Registers the string so later calls can reuse it; the three lists must stay parallel.
        sharedTexts.add(sheetBuffer.toString());
        if (styles == null || styles.size() == 0)
        {
            elementIndex2.add(null);
        }
        else
        {
            elementIndex2.add(styles.toArray());
        }
        // rem tracks the data bytes of the open record, both for the next call and for
        // computeGroupOffset.
        rem = outputStream.size() - chunkStart - 4;
        return sharedPos;
    }

    /**
     * Closes the current record and starts a continue record.
     */
    private void canUseReserve()
    {
        // Writes the final length of the open record, then opens a new record with a placeholder
        // length of 8224. The real length is patched when that record is closed.
        outputStream.setShort(rem, chunkStart + 2);
        chunkStart = outputStream.size();
        outputStream.writeShort(60);
        outputStream.writeShort(8224);
        rem = 0;
    }

    /**
     * Returns the index of a stored string with the same hash, the same text and the same runs, or
     * -1. Strings without runs only match strings without runs, and run lists must match in length
     * and in every index.
     */
    private int findMatchingRecord(int hash, IntList styles)
    {
        //see if item exists;
        for (int i = 0; i < parentRenderer.size(); i++)
        {
            if (hash == parentRenderer.get(i) && sheetBuffer.toString().equals(sharedTexts.get(i)))
            {
                int fonts[] = elementIndex2.get(i);
                if (styles == null)
                {
                    if (fonts == null)
                    {
                        return i;
                    }
                    continue;
                }
                else
                {
                    if (fonts == null)
                    {
                        continue;
                    }
                }
                if (styles.size() != fonts.length)
                {
                    continue;
                }
                int j2;
                for (j2 = 0; j2 < fonts.length; j2++)
                {
                    if (styles.get(j2) != fonts[j2])
                    {
                        break;
                    }
                }
                if (j2 == fonts.length)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Writes len characters of sb, starting at sidx, as two bytes each or as their low byte.
     * Single-byte mode is only chosen when no character is above 0xFF.
     */
    private static void appendIndented(ByteWriter stream, StringBuffer sb, int sidx, int len, boolean isDoubleByte)
    {
        for (int i = sidx; i < sidx + len; i++)
        {
            char c = sb.charAt(i);
            if (isDoubleByte)
            {
                stream.writeShort((short)c);
            }
            else
            {
                stream.write(c);
            }
        }
    }

    /**
     * Replaces tabs with blanks and line breaks with line feeds.
     */
    private static void normalizeNewlines(StringList list)
    {
        // Rewrites only texts that contain a carriage return. Without a line feed each carriage
        // return becomes a line feed; otherwise a character pass rebuilds the text. insideString
        // and lastChar carry over from one text to the next.
        boolean insideString = false;
        char lastChar = ' ';
        int len = list.size();
        for (int i = 0; i < len; i++)
        {
            String s = list.get(i);
            if (s.indexOf('\t') != -1)
            {
                s = s.replace('\t', ' ');
            }
            int lf = s.indexOf("\n");
            int cr = s.indexOf("\r");
            if (cr != -1)
            {
                if (lf == -1)
                {
                    s = s.replace('\r', '\n'); //change cr to lf
                    list.removeAt(i);
                    list.insert(s, i);
                }
                else
                {
                    StringBuffer ncs = new StringBuffer();
                    for (int j = 0, jlen = s.length(); j < jlen; j++)
                    {
                        char currentChar = lastChar;
                        lastChar = s.charAt(j);
                        switch (lastChar)
                        {
                            case '\t':
                                lastChar = ' ';
                                break;
                            case '\n':
                            case '\r':
                                if (insideString)
                                {
                                    if (currentChar != '\r' && currentChar != '\n' || currentChar == lastChar)
                                    {
                                        break;
                                    }
                                    insideString = false;
                                    continue; //skip this (no append)
                                }
                                insideString = true;
                                lastChar = '\n';
                                break;
                            default:
                                insideString = false;
                                break;
                        }
                        ncs.append(lastChar);
                    }
                    list.removeAt(i);
                    list.insert(ncs.toString(), i);
                }
            }
        }
    }

    private void countRows(Element e)
    {
        // Stores the element's absolute y for the cell that renderFieldElement creates next.
        elementY = e.yPosition + baseOffset2;
    }

    /**
     * Search subreport in list of available contexts.
     */
    private ExportContext createSubreportLayout(Subreport sub)
    {
        // Returns the sub context whose subreportId equals the subreport's reportId. It marks that
        // context on demand when the subreport is, and passes on this context's availableWidth.
        ExportContext subRC = null;
        for (int i = 0; i < subContexts.size(); i++)
        {
            ExportContext candidate = (ExportContext)subContexts.get(i);
            if (candidate.subreportId == sub.reportId)
            {
                subRC = candidate;
                if (sub.isOnDemand())
                {
                    subRC.setOnDemand(true);
                }
                break;
            }
        }
        subRC.availableWidth = availableWidth;
        return subRC;
    }

    private void clearAllFlags()
    {
        // Empties textBuffer, and replaces keyStream with a new writer when it is missing or
        // already holds data.
        if (textBuffer == null)
        {
            textBuffer = new StringBuffer();
        }
        else
        {
            textBuffer.setLength(0);
        }
        if (keyStream == null || keyStream.size() > 0)
        {
            keyStream = new ByteWriter();
        }
    }

    private void needsReexecute()
    {
        adornmentPending = false;
    }

    private void computeGroupOffset()
    {
        //fillup record
        outputStream.setShort(rem, chunkStart + 2);
    }

    /**
     * Returns true if the text contains a character that needs double byte encoding.
     */
    static boolean loadDriverLibrary(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c > '\u00ff')
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders a field as a typed cell: numbers, dates, times, timestamps and booleans become value
     * cells, and text goes through the text layout. It returns the element's bottom, or 0 when the
     * value is suppressed as zero or as a duplicate. Errors while evaluating are logged and
     * recorded on the engine, and rendering continues with the value read so far.
     */
    final int renderFieldElement(FieldElement element, int y)
    {
        inCrossTab = true;
        Object o = null;
        // 11 is the text type, kept unless the value turns out to be of another kind.
        int valueType = 11;
        int bottom = element.yPosition + element.height;
        int numberKind = 0;
        int alignment = element.evalHorAlign(this);
        int textLength = 0;

        try
        {
            Field dataField = element.dataField;
            o = getValue(false, dataField);

            //apply formatting
            if ((o = Element.evalFormulaObject(this, element.getManualFormatFormula(), o, element.dataField)) == null)
            {
                return bottom;
            }

            double fn;
            //use a positive zero instead of "-0"
            if (o instanceof Number && (fn = ((Number)o).doubleValue()) == 0.0 && Double.doubleToLongBits(fn) != 0L)
            {
                // Double.doubleToLongBits is 0 only for +0.0, so a negative zero reaches this line
                // and is replaced.
                o = new Double(0.0);
            }

            if (o instanceof Number || dataField.valueType == 7)
            {
                // ExcelCell.isZero decides whether suppress-if-zero applies.
                if (element.suppressIfZero && ExcelCell.isZero(o))
                {
                    return 0;
                }
                // Unset alignment: data type 12 gets 1 and other numbers get 3.
                if (alignment == 0)
                {
                    if (dataField != null && dataField.type == 12)
                    {
                        alignment = 1;
                    }
                    else
                    {
                        alignment = 3;
                    }
                }
                valueType = 6;
                if (o instanceof Double)
                {
                    // NaN and infinity cannot be stored as numbers. NaN becomes an empty text,
                    // positive infinity becomes "?" and negative infinity "-?".
                    if (((Double)o).isNaN())
                    {
                        valueType = 11;
                        o = "";
                    }
                    else if (((Double)o).isInfinite())
                    {
                        valueType = 11;
                        if (((Double)o).doubleValue() != Double.NEGATIVE_INFINITY)
                        {
                            o = "?";
                        }
                        else
                        {
                            o = "-?";
                        }
                    }
                    else
                    {
                        // numberKind records the class so rounding can rebuild the same type: 1
                        // float, 2 double, 3 BigDecimal. Other numbers keep 0 and are not rounded.
                        numberKind = 2;
                    }
                }
                else if (o instanceof Float)
                {
                    if (((Float)o).isNaN())
                    {
                        valueType = 11;
                        o = "";
                    }
                    else if (((Float)o).isInfinite())
                    {
                        valueType = 11;
                        if (((Float)o).floatValue() != Float.NEGATIVE_INFINITY)
                        {
                            o = "?";
                        }
                        else
                        {
                            o = "-?";
                        }
                    }
                    else
                    {
                        numberKind = 1;
                    }
                }
                else if (o instanceof BigDecimal)
                {
                    numberKind = 3;
                }
            }
            else if (o instanceof Date)
            {
                // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested
                // before it.
                valueType = 9;
            }
            else if (o instanceof Time)
            {
                valueType = 10;
            }
            else if (o instanceof java.util.Date)
            {
                valueType = 15;
            }
            else if (o instanceof Boolean)
            {
                valueType = 8;
            }
            else
            {
                // Other values are formatted to text, and an empty text produces no cell.
                String value = o instanceof String ? (String)o : element.formatValue(this, o);
                if ((textLength = value.length()) == 0)
                {
                    return bottom;
                }
            }
        }
        catch (Throwable t)
        {
            ReportLogger.logTrace(t);
            getEngine().setErrorMsg(String.valueOf(t.getMessage()));
        }

        // Duplicate suppression compares with the value rendered last for this element.
        if (element.suppressIfDuplicated(this) && 0 == FormulaErrors.compareValues(element.previewValue, o))
        {
            return 0;
        }
        countRows(element);

        switch (valueType)
        {
            case 6:
            {
                // Replaces the number with the parse of its text, formatted with the element's
                // decimal places and rounding, so the cell holds the digits the report shows.
                if (numberKind != 0)
                {
                    //round the value like it is displayed
                    int minDecPlaces = Element.evalInt(this, element.minDecPlacesFormula, element.minDecPlaces,
                                                                                         element.dataField);
                    int maxDecPlaces = element.resolveRoundingDigits(this);
                    int round = Element.evalInt(this, element.roundFormula, element.round, element.dataField);

                    NumberFormatter numberFormatter = new NumberFormatter(
                            false, 1, false, true, minDecPlaces, maxDecPlaces,
                            round, 0, 0, "", ".", "", "", "0", false, 48);
                    String fv = numberFormatter.format(o);
                    switch (numberKind)
                    {
                        case 1:
                        {
                            o = Float.valueOf(fv);
                            break;
                        }
                        case 3:
                        {
                            o = new BigDecimal(fv);
                            break;
                        }
                        default:
                        {
                            o = Double.valueOf(fv);
                            break;
                        }
                    }
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 15:
            {
                break;
            }
            // Text values are laid out like text elements; the last argument is true when the text
            // is longer than 255 characters.
            default:
            {
                return layoutElement(element, y, false, 0, textLength > 255);
            }
        }
        // defaultValue keeps the previous value and previewValue the new one for the next
        // duplicate check.
        element.defaultValue = element.previewValue;
        element.previewValue = o;
        // cellLeft is the start column and backColorPos the end column. Both come from the
        // position maps when the element repeats across columns or sections, else from its
        // FormatState.
        MPositions bgMap = findPositions(element, true);
        if (bgMap != null)
        {
            cellLeft = bgMap.lookup(curRow, curCol, columnOffset2);
        }
        else
        {
            cellLeft = ((FormatState)element.transientState).columnIndex;
        }

        int backColorPos;
        if (bgMap != null)
        {
            MPositions colorMap = (MPositions)colorTable.get(element);
            backColorPos = colorMap == null ? 0 : MPositions.lookup(colorMap, curRow,
                                                                                                                            curCol, columnOffset2);
        }
        else
        {
            backColorPos = ((FormatState)element.transientState).lastIndex;
        }

        CellAttribute attribute = new CellAttribute(element, valueType, alignment);
        int backColor = element.evaluateBackColor(this);
        boolean castNoWrap = Element.evalBoolean(this,
                element.reverseSignForDisplayFormula, element.reverseSignForDisplay,
                element.dataField);
        // Arguments map by position to VCell's parameters, so the hyperlink URL lands in text, the
        // hyperlink type in alignment and the reverse-sign flag in wrapText.
        VCell cell = new VCell(
                attribute,
                o,
                valueType, -1, backColor, cellLeft,
                backColorPos, elementY, element.height,
                element.evalHyperlinkUrl(this),
                element.getHyperlinkType(), castNoWrap);
        // The cell is registered twice: once as a value cell and once as a layout cell.
        addValueCell(cell);
        addCell((ElementCell)cell);

        //draw border
        borderAdornment.setWidths(element.evalTopLineStyle(this),
                                                             element.evalLeftLineStyle(this),
                                                             element.evalBottomLineStyle(this),
                                                             element.evalRightLineStyle(this),
                                                             element.evalForeColor(this), false,
                                                             element.evalShadowOffset(this));
        // The element's four border styles, fore color and shadow offset become LineCells around
        // the same columns and rows as the value cell.
        addAdornmentLines(
                borderAdornment, cellLeft, backColorPos, cell.startRow, cell.endRow, false);
        return bottom;
    }

    /**
     * Updates section state. sectionCount counts main report sections and endCol counts subreport
     * ones. The method computes the group level, may switch sheets, resets the open row, sets
     * baseOffset2 to the section's absolute top and creates the section background cell. In
     * multi-column sections curCol follows the current column, and cells are grouped at the first
     * visible section of an area in column 0; leaving multi-column mode flushes deferred cells.
     */
    final void markSectionDone(Section sec, int lastRowInGroup)
    {
        if (subreportId == 0)
        {
            sectionCount++;
        }
        else
        {
            endCol++;
        }
        if (subreportId == 0)
        {
            if (groupEnabled)
            {
                clearSectionElements(sec);
            }

            if (firstGroupAsSheets)
            {
                hasNoRows();
            }
        }
        // baseOffset2 is the absolute y used when rows are created for this section.
        baseOffset2 = baseY + sectionOffset;
        super.markSectionDone(sec, lastRowInGroup);
        if (isMultipleColumns((Area)sec))
        {
            curCol = getCurrentColumn();
            maxLevel = 1;
            if (curCol == 0 && subreportId == 0 && getSectionPadding(sec))
            {
                sortAndGroup(true);
            }
        }
        else
        {
            curCol = -1;
            maxLevel = 0;
            if (subreportId == 0 && deferred)
            {
                deferred = false;
                sortAndGroup(true);
            }
        }
        // columnOffset2 is the depth passed to MPositions lookups: 1 for multi-column sections,
        // plus 1 inside a subreport placed in a column.
        columnOffset2 = minLevel + maxLevel;
        currentRow = null;
        sectionBackground = createBgCell(
                (ReportComponent)sec, baseOffset2, backgroundSlot);
        if (sectionBackground != null)
        {
            sectionBackground.origin = " Section bg" + sectionBackground.origin;
        }
        bgHeight = getCellCount();
    }

    /**
     * Determines the level of the section once and caches it in its format state.
     */
    private void clearSectionElements(Section sec)
    {
        // Computes the outline level into layoutFlags when the FormatState holds -1 in endIndex.
        // Example: a type 32 section at level 2 gives 3; subtracting 1 gives 2, and 1 more with
        // firstGroupAsSheets gives 1, which is then capped by coLimit. A type 31 section below
        // coLimit gets 16 added.
        if (sec.transientState == null)
        {
            sec.transientState = new FormatState();
        }
        layoutFlags = ((FormatState)sec.transientState).endIndex;

        if (layoutFlags == -1)
        {
            layoutFlags = sec.getLevel();
            if (sec.type == 32)
            {
                layoutFlags++;
            }
            if (layoutFlags > 0)
            {
                layoutFlags--;
            }
            if (firstGroupAsSheets && layoutFlags > 0)
            {
                layoutFlags--;
            }
            if (layoutFlags > coLimit)
            {
                layoutFlags = coLimit;
            }
            if (sec.type == 31 && layoutFlags < coLimit)
            {
                layoutFlags += 16;
            }
        }
    }

    /**
     * Tracks when the outer group changes so that a new sheet starts. When the level equals the
     * awaited level hanging, or is 1, and differs from coOffset, the sheet name is read,
     * groupNested records whether the change is nested, and coOffset stores the level. Afterwards,
     * if nothing is awaited and the type of the next level is 1, that next level is awaited.
     */
    private void hasNoRows()
    {
        int level = getGroupLevel();
        if ((hanging == level || level == 1) && level != this.coOffset)
        {
            ensureDefaultFont();
            groupNested = (level > 1);
            coOffset = level;
            hanging = -1;
        }

        if (hanging == -1)
        {
            byte next = (level == levelTypes.size())
                    ? (byte)-1 : levelTypes.get(level);
            if (next == 1)
            {
                hanging = level + 1;
            }
        }
    }

    /**
     * Takes the name of the first group as sheet name.
     */
    private void ensureDefaultFont()
    {
        // groups[2] is read, so fewer than three groups leave cachedText null, and an evaluation
        // error keeps the previous name.
        if (groups.length > 2)
        {
            Group childGroup = groups[2];
            GroupField groupNameField = childGroup.getGroupNameField();
            try
            {
                Object groupName = getValue(false, groupNameField);
                if (!(groupName instanceof String))
                {
                    cachedText = groupName.toString();
                    return;
                }
                cachedText = (String)groupName;
                return;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                return;
            }
        }
        cachedText = null;
    }

    /**
     * Returns true if the section is the first one of its area that is not suppressed.
     */
    private static boolean getSectionPadding(Section sec)
    {
        // A failed index lookup leaves pos at -1, so the section counts as not first.
        int pos = -1;
        try
        {
            pos = sec.indexOf();
        }
        catch (Throwable t)
        {
            ReportLogger.logWarning("section not found in area " + sec);
        }
        Object parent;
        if (pos > 0 && (parent = sec.getParent()) instanceof Area)
        {
            Area area = (Area)parent;
            boolean suppressAll = true;
            for (int i = 0; i < pos; i++)
            {
                if (!area.sections[i].isSuppress())
                {
                    suppressAll = false;
                    break;
                }
            }
            if (suppressAll)
            {
                pos = 0;
            }
        }
        if (pos == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Writes the given number of buffered rows and removes them from the list.
     */
    private void setPageBreak(int pagesToMove, boolean reusePositions)
    {
        // Subreports forward the call to the main context and lend it their defaultBackground as
        // subreportIndex during the call.
        if (subreportId != 0)
        {
            ExportContext subRC = (ExportContext)getParentContext();
            subRC.subreportIndex = defaultBackground;
            subRC.setPageBreak(pagesToMove, reusePositions);
            subRC.subreportIndex = -1;
            return;
        }
        if (pagesToMove < 0)
        {
            ReportLogger.logWarning("excel export : number rows " + pagesToMove);
            return;
        }
        if (pagesToMove == 0 & !needsHeaderRow)
        {
            if (ReportLogger.isDetailEnabled())
            {
                ReportLogger.logDebug((Object)("xls export : number rows " + pagesToMove));
            }
            return;
        }

        // Walks the rows to be written. With reusePositions, a row 600 or more beyond activeSheet
        // gets its indent raised once per step of 300; for example, activeSheet 0 and row 1000
        // give indent 2 and activeSheet 600. activeSheet is then set to the row's deepest column.
        for (int i = 0; i < pagesToMove; i++)
        {
            ExcelCell bg = (ExcelCell)rowList2.get(i);
            int depth = maxDepth(bg);
            if (reusePositions)
            {
                while (bg.row - activeSheet >= 600)
                {
                    bg.indent++;
                    activeSheet += 300;
                }
            }
            activeSheet = depth;
        }

        // A pending header row goes in front, and the indent of the first buffered row is raised
        // by one.
        if (needsHeaderRow)
        {
            needsHeaderRow = false;
            ExcelCell h = equalizeCellHeights();
            if (pagesToMove > 0)
            {
                ExcelCell firstCell = (ExcelCell)rowList2.get(0);
                firstCell.indent++;
            }
            rowList2.insert(h, 0);
            pagesToMove++;
        }

        // With sheets per group, the rows go to the sheet named cachedText, and groupNested is
        // consumed.
        if (firstGroupAsSheets)
        {
            rowWriter.moveToSheet(0, pagesToMove, groupNested, cachedText);
            groupNested = false;
        }
        else
        {
            rowWriter.moveTo(0, pagesToMove);
        }

        //move the list.
        int next = rowList2.size() - pagesToMove;
        // Moves the unwritten rows to the front. With 5 rows of which 3 were written, rows 3 and 4
        // become 0 and 1 and the size becomes 2.
        for (int i = 0; i < next; i++)
        {
            Object o = rowList2.get(i + pagesToMove);
            rowList2.set(o, i);
        }
        rowList2.setSize(next);
    }

    /**
     * Creates the first cell of an outline row with the group style for the level and links it
     * after prevRow.
     */
    private ExcelCell createRow(int rowIndex, int level, ExcelCell prevRow)
    {
        int alignment = writeGroupHeaders(level);
        ExcelCell topic = new ExcelCell(alignment);
        topic.rowIndex = rowIndex;
        topic.borderStyle = 1;
        if (prevRow != null)
        {
            prevRow.nextCell = topic;
        }

        return topic;
    }

    /**
     * Lays out all areas of the given report in print order and returns the position after the last one.
     */
    private int layoutReport(ExportContext context, int column, int top, int pass, int width, MPositions positions,
                                                     int offset)
    {
        if (context.reportHeader != null)
        {
            top = layoutArea(context.reportHeader, column, top, pass, width, positions, offset);
        }
        if (context.pageHeader != null)
        {
            top = layoutArea(context.pageHeader, column, top, pass, width, positions, offset);
        }
        // Group headers are laid out from outer to inner, starting at the running top.
        for (int i = 0; i < context.groups.length; i++)
        {
            Group group = context.groups[i];
            if (group.groupField != null && group.headerArea != null)
            {
                top = layoutArea(group.headerArea, column, top, pass, width, positions, offset);
            }
        }
        // Footers start below the detail area.
        int end = layoutArea(context.detail, column, top, pass, width, positions, offset);
        int length = context.groups.length;
        // Lays out group footers from inner to outer, each once. length bounds the inner groups
        // not yet handled, so a group without a footer is passed over by the inner loop of the
        // next outer group.
        for (int i = context.groups.length - 1; i >= 0; i--)
        {
            Group group = context.groups[i];
            if (group.groupField != null && group.footerArea != null)
            {
                for (int j = length - 1; j >= i; j--)
                {
                    Group innerGroup = context.groups[j];
                    if (innerGroup.groupField != null && innerGroup.footerArea != null)
                    {
                        end = layoutArea(innerGroup.footerArea, column, end, pass, width, positions, offset);
                    }
                }
                length = i;
            }
        }
        if (context.reportFooter != null)
        {
            end = layoutArea(context.reportFooter, column, end, pass, width, positions, offset);
        }
        if (context.pageFooter != null)
        {
            end = layoutArea(context.pageFooter, column, end, pass, width, positions, offset);
        }
        // After the second pass the subreport layouts are finished.
        if (pass == 1)
        {
            finishSubreportLayout(context);
        }
        return end;
    }

    /**
     * Adds the heights of all sections of a visible area to top. An area is skipped only when it
     * is suppressed without a formula, so a formula-based suppress still gives the area its
     * columns. In drill down, the drill-down suppress settings apply instead.
     */
    private int layoutArea(Area area, int column, int top, int pass, int width, MPositions positions, int offset)
    {
        if (pass == 0)
        {
            prepareArea(area);
        }
        boolean visible = getEngine().drillDown
                ? !(area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null)
                : !(area.isSuppress() && area.getSuppressFormula() == null);
        if (visible)
        {
            for (int i = 0; i < area.sections.length; i++)
            {
                top += layoutSection(area.sections[i], column, top, pass, width, positions, offset);
            }
        }
        return top;
    }

    /**
     * Buffers an element in currentRecord for removeCollectedElements.
     */
    private void collectElement(Element element)
    {
        if (currentRecord == null)
        {
            currentRecord = new ElementList2();
        }
        currentRecord.add(element);
    }

    /**
     * Removes the collected elements from the section.
     */
    private void removeCollectedElements(Section sec)
    {
        // Removes each collected element that is still in the section, logs failures and then
        // empties the buffer.
        if (currentRecord != null)
        {
            for (int i = 0; i < currentRecord.size(); i++)
            {
                Element element = currentRecord.get(i);
                try
                {
                    if (sec.containsElement(element))
                    {
                        sec.remove(element);
                    }
                }
                catch (Throwable t)
                {
                    ReportLogger.logThrowable(t);
                }
            }
            currentRecord.clear();
        }
    }

    /**
     * base grid cell.
     */
    final class VCell extends ElementCell
    {

        Object content;
        int contentType;
        int format;
        String text;
        int alignment;
        boolean wrapText;

        VCell(CellAttribute cp, Object content, int contentType, int format, int color, int firstCol, int lastCol,
                    int y, int height, String text, int alignment, boolean wrapText)
        {
            super(cp, color, firstCol, lastCol, y, height, 1);
            this.content = content;
            this.contentType = contentType;
            this.format = format;
            this.text = text;
            this.alignment = alignment;
            this.wrapText = wrapText;
        }

        VCell(CellAttribute cp, Object content, int contentType, int format, int color, int firstCol, int lastCol,
                    SectionRow header, SectionRow footer, String text, int alignment)
        {
            super(cp, color, firstCol, lastCol, header, footer, 1);
            this.content = content;
            this.contentType = contentType;
            this.format = format;
            this.text = text;
            this.alignment = alignment;
        }


        /**
         * value, valueType, formatIndex and indent are not set by either constructor;
         * buildBorderRows reads value together with format, text, alignment and wrapText.
         */
        Object value;

        int valueType;

        int formatIndex;

        int indent;
    }

    /**
     * Group level whose next change starts a new sheet, or -1 when none is awaited.
     */
    private int hanging = -1;

    /**
     * Level that started the current sheet.
     */
    private int coOffset = -1;

    /**
     * Sheet name for the next moveToSheet call, set by ensureDefaultFont.
     */
    private transient String cachedText;

    private transient ByteWriter keyStream;

    private boolean adornmentPending = false;

    private int defaultBackground = -1;

    int subreportIndex = -1;

    StringBuffer sheetBuffer;

    /**
     * Stream position of the header of the open string record.
     */
    private int chunkStart;

    /**
     * Data bytes written into the open record, that is, the stream size minus chunkStart minus the
     * 4 header bytes.
     */
    private int rem;

    /**
     * Running position that setPageBreak compares rows against when it raises indents.
     */
    private int activeSheet;

    ElementList2 currentRecord;

    int sectionCount;

    int endCol;

    /**
     * When true, setPageBreak inserts the row from equalizeCellHeights before the buffered rows.
     */
    private boolean needsHeaderRow;

    private static int idCounter;

    /**
     * Start columns of the element whose text appendLayout is collecting.
     */
    transient MPositions currentPositions;

    ObjectList cellCache;

    ObjectList cellList3;

    int headerHeight;

    BGCell sectionBackground;

    private int baseOffset2;

    private int bgHeight;

    transient ObjectList elementBuffer;

    /**
     * Column widths derived from cellStyles by resetCrossTab.
     */
    int[] colWidths;

    private int columnStep;

    private int columns;

    IntList valueList;

    int currentIndex = -1;

    BGCell firstBackground;

    int footerHeight;

    private RowSorter headerPanel;

    private RowSorter endSections;

    private RowSorter bodyPanel;

    /**
     * Represents a field on which a horizontal or vertical line starts or ends.
     */
    final class LineCell extends ElementCell
    {
        /**
         * The line width of that line.
         */
        private int lineWidth;

        /**
         * Flag which is true for vertical lines.
         */
        private boolean visible = true;

        /**
         * Create a new line cell.
         * 
         * @param color the color of the line
         * @param lineStyle the line width
         * @param start the first cell to paint in
         * @param end the last cell to paint in
         * @param top the first row to paint in
         * @param bottom the last row to paint in
         */
        LineCell(int color, int lineStyle, int start, int end, SectionRow top, SectionRow bottom)
        {
            // Kind 3 marks a line. buildRowIndices forces a line with visible set to a single
            // column and any other line to a single row, and fillLayoutCells turns lines into grid
            // borders instead of occupied slots.
            super(null, color, start, end, top, bottom, 3);
            this.lineWidth = lineStyle;
        }

        private int width;

        private boolean vertical = true;

        static boolean setVisible( LineCell lineCell, boolean visible ) {
            return lineCell.visible = visible;
        }

        static boolean isVisible( LineCell lineCell ) {
            return lineCell.visible;
        }

        static int getLineWidth( LineCell lineCell ) {
            return lineCell.lineWidth;
        }
    }

    /**
     * layout this section.
     * 
     * @param section the section to layout.
     * @param offset the horizontal layout offset
     * @param offset2 the vertical layout offset
     * @param state the type of layout which has to be created
     * @param limit the maximum width or -1
     * @param positions the column positions or null
     * @param x2 the width to use for the section background or -1
     */
    private int layoutSectionElements(Section section, int offset, int offset2, int state, int limit, MPositions positions, int x2)
    {
        // activeok is false only for a section suppressed without a formula. Such a section still
        // contributes lines and boxes that end elsewhere.
        boolean activeok = true;
        if (getEngine().drillDown)
        {
            if (section.isSuppressOnDrillDown() && section.getSuppressOnDrillDownFormula() == null)
            {
                activeok = false;
            }
        }
        else if (section.isSuppress() && section.getSuppressFormula() == null)
        {
            activeok = false;
        }

        int maxX = -1;
        boolean useLineSegments = false;
        ExportContext sectionContext = (ExportContext)section.renderContext;
        // Pass 0 caches the element list for the section, and pass 1 restores it at the end.
        if (state == 0)
        {
            ElementList2 list = section.layoutElements(80, true, true);
            if (list != null)
                elementCache.put(section, list);
        }

        if (state == 0)
        {
            // If a multi-column context renders the section's area, column starts offset +
            // columnStep * i extend the position maps by one dimension.
            if (sectionContext.isAreaRendered(section))
            {
                if (limit > 0 && sectionContext.subreportId != 0)
                    sectionContext.availableWidth = Math.min(limit, sectionContext.availableWidth);
                maxX = sectionContext.reportState.maxWidth;
                if (sectionContext.reportState.multiColumn)
                {
                    computeLabelLayout(sectionContext);
                    int[] colLayout = new int[sectionContext.columns];
                    for (int i = 0; i < colLayout.length; i++)
                    {
                        colLayout[i] = offset + sectionContext.columnStep * i;
                    }
                    if (positions == null)
                    {
                        positions = new MPositions(0);
                    }
                    MPositions.extend(positions, colLayout, false);
                }
            }
            // maxX is the width limit: the context's maximum width narrowed by limit, otherwise
            // the section width.
            if (maxX == -1 || (limit > 0 && maxX > limit))
            {
                maxX = limit;
            }
            if (maxX == -1)
            {
                maxX = section.width;
            }

            // With position maps, columns are recorded per repetition through applyPositions;
            // otherwise each edge is added to cellStyles directly with a tolerance of 160.
            useLineSegments = (positions != null);

            // Sections that need a background get boundaries at their left edge and at their right
            // edge.
            if (activeok && needsBackground(section))
            {
                section.transientState = new FormatState();
                int autoWidthX = section.xPosition + offset;
                int maxWidth = (x2 != -1) ? x2 : maxX;
                if (useLineSegments)
                {
                    applyPositions(section, autoWidthX, true, positions, maxX);
                    applyPositions(section, autoWidthX + section.width, false, positions, maxX);
                }
                else
                {
                    ((FormatState)section.transientState).startPosition = cellStyles.addWithTolerance(autoWidthX, 160);
                    ((FormatState)section.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX + maxWidth, 160);
                }
            }
        }
        else
        {
            // Pass 1 collects the placed elements in elementBuffer.
            elementBuffer.setSize(0);
            if (activeok && needsBackground(section))
            {
                applyPositions(section);
            }
        }

        int newLineY = -1;
        Element ref = null;
        boolean lineBreak = true;
        boolean containsCrossTabs = false;
        int rightAlignedX = 0;

        Element[] elements = section.getElements();
        int maxElementIndex = elements.length;
        // Trailing elements suppressed without a formula are ignored, so the last placed element
        // can close its cell.
        while (maxElementIndex > 0 && elements[maxElementIndex - 1].suppress && elements[maxElementIndex - 1].getSuppressFormula() == null)
        {
            maxElementIndex--;
        }
        if (!activeok)
        {
            // a suppressed section only keeps the lines and boxes which end in another section
            ObjectList list = new ObjectList();
            for (int i = 0; i < elements.length; i++)
            {
                Element element = elements[i];
                if (element.suppress && element.getSuppressFormula() == null)
                {
                    continue;
                }
                switch (element.type)
                {
                    case 37:
                    case 38:
                        AbstractLineElement line = (AbstractLineElement)element;
                        if (line.endSection != section)
                        {
                            list.add(element);
                        }
                        break;
                }
            }
            if (list.size() <= 0)
            {
                return 0;
            }
            elements = new Element[maxElementIndex = list.size()];
            for (int i = 0; i < maxElementIndex; i++)
            {
                elements[i] = (Element)list.get(i);
            }
        }
        // horAlign is read from text and field elements in pass 0 only; field elements store the
        // chosen value back.
        int horAlign = 2;
        for (int i = 0; i < maxElementIndex; i++)
        {
            Element element = elements[i];
            boolean isLineElement = false;
            if (element.suppress && element.getSuppressFormula() == null)
            {
                if (i == maxElementIndex - 1)
                {
                    ReportLog.logWarning("the last element in the section list is suppressed");
                }
                continue;
            }
            if (state == 0)
            {
                element.transientState = new FormatState();
            }
            // Handled types are 35 text, 36 field, 37 and 38 line elements, 39 subreport and 49
            // crosstab; every other type is skipped.
            switch (element.type)
            {
                case 35:
                    // Only the first paragraph's alignment is read, and 0 becomes 1.
                    if (state == 0)
                    {
                        Paragraph[] par = ((Text)element).paragraphs;
                        if (par != null && par.length != 0)
                        {
                            for (Paragraph paragraph : par)
                            {
                                horAlign = paragraph.horAlign;
                                break;
                            }
                        }
                        if (horAlign == 0)
                            horAlign = 1;
                    }
                    break;
                case 36:
                    if (state == 0 && (horAlign = element.horAlign) == 0)
                    {
                        // A field without alignment gets 3 for value types 6, 4, 7 and 8 unless
                        // its display mode is 10 or 12, otherwise 1. The choice is stored on the
                        // element.
                        if (element.dataField != null &&
                                (element.dataField.valueType == 6 || element.dataField.valueType == 4 ||
                                element.dataField.valueType == 7 || element.dataField.valueType == 8) &&
                                (element.dataField.displayMode != 10 && element.dataField.displayMode != 12))
                        {
                            element.horAlign = horAlign = 3;
                        }
                        else
                        {
                            element.horAlign = horAlign = 1;
                        }
                    }
                    break;
                case 37:
                    isLineElement = true;
                case 38:
                    if (state == 0)
                    {
                        // Line elements take their width and height from their end point.
                        element.width = ((AbstractLineElement)element).x2 - element.xPosition;
                        element.height = ((AbstractLineElement)element).y2 - element.yPosition;
                    }
                    break;
                case 39:
                {
                    // A subreport shares cellStyles unless it is top level. It gets boundaries at
                    // its edges when it has a background or is top level, and it closes the open
                    // cell of the previous element the way a new line does.
                    Subreport rep = (Subreport)element;
                    ExportContext layout;
                    if ((layout = createSubreportLayout(rep)) != null)
                    {
                        if (state == 0)
                        {
                            if (!layout.isTopLevel())
                            {
                                layout.cellStyles = cellStyles;
                            }
                            if (hasSubreportBackground(rep) || layout.isTopLevel())
                            {
                                int autoWidthX = rep.xPosition;
                                if (useLineSegments)
                                {
                                    applyPositions(rep, autoWidthX, true, positions, maxX);
                                    applyPositions(rep, autoWidthX + rep.width, false, positions, maxX);
                                }
                                else
                                {
                                    ((FormatState)rep.transientState).startPosition = cellStyles.addWithTolerance(autoWidthX, 160);
                                    ((FormatState)rep.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX + rep.width, 160);
                                }
                            }
                        }
                        else if (hasSubreportBackground(rep) || layout.isTopLevel())
                        {
                            applyPositions(rep);
                        }
                        if (!layout.reportState.multiColumn)
                        {
                            // must be a limited width
                            layout.reportState.limitedWidth = false;
                        }
                        // hasPadding is true only for a multi-column subreport with a positive
                        // maximum width, because limitedWidth was cleared otherwise.
                        layout.hasPadding = layout.reportState.maxWidth > 0 && layout.reportState.limitedWidth;

                        if (!layout.isTopLevel())
                        {
                            // A subreport that is not top level is walked with this section's
                            // offsets, so its edges join the same boundary list.
                            walkElements(layout, element.xPosition + offset, element.yPosition + offset2, state, maxX, positions, rep.width);
                        }
                        if (lineBreak && ref != null && ref.type != 49)
                        {
                            if (useLineSegments)
                            {
                                applyPositions(ref, ref.width, false, positions, maxX);
                            }
                            else
                            {
                                ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width, 160);
                            }
                        }
                        containsCrossTabs = false;
                    }
                    continue;
                }
                case 49:
                    if (state == 0)
                    {
                        crossTables.add(element);
                    }
                    break;
                default:
                    continue;
            }
            switch (state)
            {
                case 0:
                    boolean useRegularSegment = false;
                    // A zero-width line element of type 37 is vertical; further down its end
                    // column is set to its start column.
                    if (isLineElement && element.width == 0)
                    {
                        useRegularSegment = true;
                    }
                    // Elements starting beyond maxX are dropped from the grid, and elements
                    // crossing it are clipped.
                    if (useLineSegments && maxX != -1)
                    {
                        if (element.xPosition > maxX)
                        {
                            containsCrossTabs = true;
                            adjustCellPadding(element);
                            continue;
                        }
                        if (element.xPosition + element.width > maxX)
                        {
                            element.width = maxX - element.xPosition;
                        }
                    }

                    int x = element.xPosition + offset;
                    int x3 = x + element.width;
                    // A different y starts a new line of elements: this element opens a column,
                    // and the previous one closes at its right edge.
                    if (element.yPosition != newLineY)
                    {
                        // new line
                        newLineY = element.yPosition;
                        if (useLineSegments)
                        {
                            applyPositions(element, element.xPosition, true, positions, maxX);
                        }
                        else
                        {
                            ((FormatState)element.transientState).startPosition = cellStyles.addWithTolerance(x, 160);
                        }

                        if (lineBreak && ref != null && ref.type != 49)
                        {
                            if (useLineSegments)
                            {
                                applyPositions(ref, ref.width, false, positions, maxX);
                            }
                            else
                            {
                                ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width,
                                        ((FormatState)ref.transientState).startPosition, 0, 160);
                            }
                        }
                        containsCrossTabs = false;
                        rightAlignedX = x;
                    }
                    else
                    {
                        // reuse the current line
                        int maxGap = Math.min(Math.min(ref.width, element.width), 80);
                        // Same y: an element that ends within twice the smaller width (at most 80)
                        // of where the previous element starts is folded into it. Example: widths
                        // 500 and 300 give a limit of 160, so an element ending 100 from that
                        // start adds no boundary. Line elements are never folded.
                        boolean result = Math.abs(rightAlignedX - x3) < maxGap * 2;
                        if (result && ref != null && ref.type != 37 && ref.type != 38 &&
                                element.type != 37 && element.type != 38)
                        {
                            adjustCellPadding(element);
                            continue;
                        }
                        int autoWidthX = rightAlignedX + ref.width;
                        if (useLineSegments)
                        {
                            applyPositions(element, element.xPosition, true, positions, maxX);
                        }
                        else
                        {
                            ((FormatState)element.transientState).startPosition = cellStyles.addWithTolerance(x, 160);
                        }

                        // The previous element ends at its own right edge when the gap to this one
                        // exceeds 160 and it is wider than 160; otherwise it ends where this one
                        // starts. Example: a previous element at 1000 with width 500 and a next
                        // one at 1600 leave a gap of 100, so both share the boundary at 1600.
                        if (lineBreak)
                        {
                            if (Math.abs(x - autoWidthX) > 160 && ref.width > 160 && ref.type != 39)
                            {
                                // add a cell end at the end of the previous element
                                if (useLineSegments)
                                {
                                    applyPositions(ref, ref.width, false, positions, maxX);
                                }
                                else
                                {
                                    ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX, 160);
                                }
                            }
                            else if (useLineSegments)
                            {
                                MPositions elementPos = (MPositions)elementPositions.get(element);
                                colorTable.put(ref, elementPos);
                            }
                            else
                            {
                                ((FormatState)ref.transientState).endPosition = ((FormatState)element.transientState).startPosition;
                            }
                        }
                        rightAlignedX = x;
                        containsCrossTabs = false;
                    }
                    // The last element closes its own cell.
                    if ((i == maxElementIndex - 1) && element != null && element.type != 49)
                    {
                        if (useLineSegments && element.type != 49)
                        {
                            applyPositions(element, element.width, false, positions, maxX);
                        }
                        else if (element.type != 37)
                        {
                            ((FormatState)element.transientState).endPosition = cellStyles.addWithTolerance(x3, ((FormatState)element.transientState).startPosition, 0, 160);
                        }
                        else
                        {
                            ((FormatState)element.transientState).endPosition = cellStyles.addWithTolerance(x3, 160);
                        }
                    }
                    ref = element;
                    // After a crosstab, the next element does not close the crosstab's cell.
                    lineBreak = !(element.type == 49);
                    // A vertical line ends in the column it starts in.
                    if (element.type == 37 && useRegularSegment)
                    {
                        lineBreak = false;
                        if (useLineSegments)
                        {
                            MPositions elementPos = (MPositions)elementPositions.get(element);
                            colorTable.put(element, elementPos);
                            break;
                        }
                        ((FormatState)element.transientState).endPosition = ((FormatState)element.transientState).startPosition;
                    }
                    break;
                // Pass 1 turns the recorded positions into column indexes.
                case 1:
                    // second layout pass
                    applyPositions(element);
                    elementBuffer.add(element);
                    break;
                default:
                    break;
            }
        }

        // Pass 1 puts back the element list cached in pass 0.
        if (state == 1)
        {
            ElementList2 list = (ElementList2)elementCache.get(section);
            if (list != null)
                section.elements = list;
        }
        else
        {
            // close the last open cell
            if (containsCrossTabs && ref != null && ref.type != 49 && lineBreak)
            {
                // This is needed when elements beyond maxX were skipped after the last placed
                // element, which therefore never received its end boundary.
                if (useLineSegments)
                {
                    applyPositions(ref, ref.width, false, positions, maxX);
                }
                else
                {
                    ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width, 160);
                }
            }
            layoutSection(section);
        }
        return 0;
    }

    /**
     * Returns the deepest column of an excel cell chain.
     * 
     * @param cell the cell which has to be checked
     * @return the deepest column or 0 if no cell is found
     */
    private static int maxDepth(ExcelCell cell)
    {
        int depth = 0;
        while (cell != null)
        {
            if (cell.column > depth)
                depth = cell.column;
            cell = cell.nextCell;
        }
        return depth;
    }

    /**
     * Render vertical lines for this section. Intentionally empty for this export.
     * 
     * @param section the section to render
     * @param currentY0 the layout offset
     * @param currentY1 the layout offset
     */
    final void renderSectionLines(Section section, int currentY0, int currentY1)
    {
    }

    /**
     * Return the current position in the current row by regarding the row content.
     * 
     * @param height the height of the section whose lines is currently renderer
     * @return the corrected position in the current row to avoid overpainting of current lines.
     */
    private int resolveRowBottom(int height)
    {
        // Example: baseOffset2 1000, height 500, an open row at 1600 and leftOffset 100 give 1500.
        int y = baseOffset2 + height;
        if (currentRow != null && currentRow.top > y)
            y = currentRow.top;
        y -= leftOffset;
        return y;
    }

    /**
     * Corrects the row to render following content.
     * 
     * @param y the current row position to render in
     */
    private void ensureRowHeight(int y)
    {
        // A y more than 150 below the open row gets a new bottom-edge row; a closer one moves the
        // open row. Example: an open row at 1000 and y 1100 move it to 1100, while y 1200 adds a
        // row.
        if (y > 80 && currentRow != null && currentRow.top < y)
        {
            if (y - currentRow.top > 150)
            {
                currentRow = getOrCreateRow(y, 2);
            }
            else
            {
                // corrects the open height
                currentRow.top = y;
            }
        }
    }

    /**
     * finish the section rendering.
     * 
     * @param section the section that has been rendered.
     * @param diffY the height of the section
     */
    final void finishSection(Section section, int diffY)
    {
        // Pending lines must be rendered
        ElementList2 list = getLineElements();
        // Each pending line or box is clipped to this section. It starts at its own y only in its
        // start section and ends at its own end only in its end section; elsewhere it uses the
        // section's top or bottom.
        if (list != null && list.size() != 0)
        {
            int minY = baseOffset2 - leftOffset;
            int height = baseOffset2 + diffY - leftOffset;
            int y1;
            int y2;
            for (int i = 0; i < list.size(); i++)
            {
                if (currentRow != null)
                {
                    height = resolveRowBottom(diffY);
                }
                // add a new row or adjust the open row
                ensureRowHeight(height + leftOffset);

                AbstractLineElement elem = (AbstractLineElement)list.getElement(i);
                // Elements extended to the section bottom end at the computed bottom, and
                // cachedIndex keeps the last y drawn.
                if (elem.extendToBottomOfSectionWhenPrinting)
                {
                    boolean startAndEnd = elem.yPosition == elem.y2 && elem.endSection == elem.section;
                    if (startAndEnd)
                    {
                        y1 = height;
                        y2 = height;
                    }
                    else
                    {
                        if (section == elem.section)
                            y1 = minY + elem.yPosition;
                        else
                            y1 = minY;
                        y2 = height;
                    }
                    if (elem.type == 37)
                    {
                        drawLine(elem.xPosition, y1, elem.x2, y2, (Line)elem);
                        elem.cachedIndex = y2;
                    }
                    else
                    {
                        // headerPanel, bodyPanel and endSections are parallel: the index of the
                        // element's start or end section in headerPanel gives the section where
                        // its top or bottom edge is drawn.
                        int headerIndex = headerPanel.indexOf(elem.section);
                        Section sectionStart = (Section)bodyPanel.get(headerIndex);
                        headerIndex = headerPanel.indexOf(elem.endSection);
                        Section sectionEnd = (Section)endSections.get(headerIndex);
                        layoutElement(elem.xPosition, y1, elem.x2, y2, elem, section == sectionStart, section == sectionEnd);
                        elem.cachedIndex = height;
                    }
                }
                else
                {
                    if (section == elem.section)
                        y1 = minY + elem.yPosition;
                    else
                        y1 = minY;
                    if (section == elem.endSection)
                        y2 = minY + elem.y2;
                    else
                        y2 = height;
                    if (elem.type == 37)
                    {
                        drawLine(elem.xPosition, y1, elem.x2, y2, (Line)elem);
                    }
                    else
                    {
                        int headerIndex = headerPanel.indexOf(elem.section);
                        Section sectionStart = (Section)bodyPanel.get(headerIndex);
                        headerIndex = headerPanel.indexOf(elem.endSection);
                        Section sectionEnd = (Section)endSections.get(headerIndex);
                        layoutElement(elem.xPosition, y1, elem.x2, y2, elem, section == sectionStart, section == sectionEnd);
                    }
                    elem.cachedIndex = y2;
                }
            }
        }

        // Closes the background at the lowest row. A row is added when the open row is the
        // background's own start row or lies more than 100 above the section bottom.
        if (sectionBackground != null)
        {
            // the section has a background which must be closed
            int top = sectionBackground.startRow.top + section.height;
            if (currentRow == null)
            {
                ReportLog.logWarning("no rows found in the section id=" + subreportId);
                placeCell(sectionBackground);
            }
            else
            {
                if (currentRow == sectionBackground.startRow || top > currentRow.top + 100)
                {
                    // add a new row
                    currentRow = getOrCreateRow(top, 2);
                }
                sectionBackground.endRow = currentRow;
                sectionBackground = null;
            }
        }
        if (subreportId == 0)
        {
            // Multi-column sections defer grouping, and sections shown as underlay skip it here.
            if (cellList3.size() != 0)
            {
                if (isAreaRendered((Area)section) && reportState.multiColumn)
                {
                    deferred = true;
                    return;
                }
                if (section.isVisibleOnUnderlay(this))
                    return;
                sortAndGroup(true);
                return;
            }
            // A group footer below coLimit writes a one-row outline chain at once through
            // setPageBreak. With firstGroupAsSheets, footers of a level below 2 are skipped.
            if (groupEnabled && section.type == 31)
            {
                if (firstGroupAsSheets && section.getLevel() < 2)
                    return;

                // paint a page break instead of a group cell
                if ((layoutFlags & 0x7) < coLimit)
                {
                    ExcelCell cell = createRow(0, -1, null);
                    // row and column of the chain cell hold the section's top and bottom y.
                    cell.row = baseOffset2;
                    cell.column = baseOffset2 + section.height;

                    if (rowList2 == null)
                    {
                        rowList2 = new ObjectList();
                    }
                    else
                    {
                        rowList2.clear();
                    }
                    cell.setDecimals(getRowCount());

                    rowList2.add(cell);

                    setPageBreak(rowList2.size(), true);
                    return;
                }
            }
        }
        else
        {
            // A subreport section without rows gets one at its bottom when the parent has an open
            // background to close.
            if (currentRow == null)
            {
                // a background of the containing report needs a row in this section
                ExportContext container = (ExportContext)getParentRenderer();
                if (container.firstBackground != null && container.firstBackground.order != -1)
                    currentRow = getOrCreateRow(baseY + currentY + section.height, 2);
            }
            // footerRow tracks the lowest row of the subreport for mergeSubreport.
            if (currentRow != null)
            {
                if (footerRow == null || footerRow.top < currentRow.top)
                    footerRow = currentRow;
            }
        }
    }

    @Override
    final void copySubreportPosition(ReportContext context, Subreport subreport)
    {
        // Hands layout state to the child context: position maps, column indexes and the absolute
        // y baseY. It also creates a background cell for the subreport in this context.
        super.copySubreportPosition(context, subreport);
        ExportContext child = (ExportContext)context;
        child.subreportIndex = subreport.getSubreportIndex(this);
        child.currentIndex = this.defaultBackground;
        // The child's curRow takes this context's current column, and minLevel 1 adds a lookup
        // dimension.
        child.curRow = this.curCol;
        child.elementPositions = this.elementPositions;
        child.colorTable = this.colorTable;

        if (child.curRow != -1)
        {
            child.minLevel = 1;
        }
        // initialized2 set on the child makes its initRendering call removeLastLineElement.
        if (subreport.canGrow && subreport.canGrowCount == 0 && (!hasPadding || reportState.columnCount <= 0))
        {
            child.initialized2 = true;
        }
        child.baseY = baseOffset2 + subreport.yPosition;
        firstBackground = createBgCell(subreport, child.baseY, -1);
        if (firstBackground != null)
        {
            firstBackground.origin = "Subreport bg" + firstBackground.origin;
        }
    }

    /**
     * An on-demand subreport is replaced by a text linking to its own xls export at the
     * subreport's first cell; any other subreport is merged.
     */
    final void applySubreportPage(ReportContext context, Subreport subreport, int pageIndex, byte[] format)
    {
        ExportContext child = (ExportContext)context;
        if (subreport.onDemand)
        {
            // substitute the subreport with a link cell
            Text t = createSubreportText(subreport);
            t.transientState = new FormatState();
            ((FormatState)t.transientState).firstColumn = ((FormatState)subreport.transientState).firstColumn;
            ((FormatState)t.transientState).firstRow = ((FormatState)subreport.transientState).firstRow;
            t.hyperlinkUrl = buildExportUrl("xls", subreport);
            t.hyperlinkType = 100;
            renderText(t, subreport.height);
            return;
        }
        // merge the content of the sub report
        mergeSubreport(child, subreport);
    }

    /**
     * Merge the contents of a subreport context into the current context.
     * 
     * @param child the export context of the subreport which must be merged into the current context.
     * @param subreport the subreport which has been added to the current layout.
     */
    private void mergeSubreport(ExportContext child, Subreport subreport)
    {
        int diffY = subreport.height;
        // Closes the subreport background at the child's lowest row and widens it to the child's
        // rightmost column.
        if (firstBackground != null)
        {
            // trim the cell end to non reachable field
            int d = child.computeRenderMode();
            if (firstBackground.colEnd <= d)
            {
                firstBackground.colEnd = d + 1;
            }
            int top = firstBackground.startRow.top + diffY;
            if (child.footerRow == null)
            {
                ReportLog.logError("no rows found in sub " + child.subreportId);
                child.footerRow = getOrCreateRow(top, 2);
                firstBackground.endRow = child.footerRow;
            }
            else
            {
                if (child.footerRow == firstBackground.startRow || top > child.footerRow.top + 100)
                    child.footerRow = getOrCreateRow(top, 2);
                firstBackground.endRow = child.footerRow;
                if (firstBackground.adornment != null)
                {
                    drawBorder(firstBackground);
                }
            }
            firstBackground = null;
        }

        // The lower of this context's open row and the child's lowest row stays open.
        if (currentRow == null || (child.footerRow != null && currentRow.top < child.footerRow.top))
        {
            currentRow = child.footerRow;
        }
        child.footerRow = null;

        // Counters advanced by the child replace this context's copies.
        drawingCount = child.drawingCount;
        nameCount = child.nameCount;
    }

    /**
     * Resets the right margin to the maximum value.
     */
    private void removeLastLineElement()
    {
        rightMargin = Integer.MAX_VALUE;
    }

    /**
     * Draw a line from x1, y1 to x2, y2.
     * 
     * @param x1 the start x position
     * @param y1 the start y position
     * @param x2 the end x position
     * @param y2 the end y position
     * @param line the line for the color definition
     */
    final int drawLine(int x1, int y1, int x2, int y2, Line line)
    {
        // Only horizontal and vertical lines produce a LineCell. A point returns y2 without a
        // cell, and a diagonal line is logged and skipped. The style is the left line style, or
        // the top one when that is 0; with neither, nothing is drawn.
        int type;
        if ((type = line.evalLeftLineStyle(this)) == 0 && (type = line.evalTopLineStyle(this)) == 0)
        {
            return 0;
        }

        int width = getLineWidth(type, line.evalShadowOffset(this));

        int style = line.evalForeColor(this);
        if (style == -1)
            style = 0;

        boolean isVertical = false;
        if (x1 == x2)
        {
            if (y1 == y2)
                return y2;
            isVertical = true;
        }
        else if (y1 != y2)
        {
            ReportLog.logError("excel export writes  only horizontal or vertical lines");
            return y2;
        }
        // currentX0 and currentX1 hold y values shifted by leftOffset, and by baseY in a
        // subreport.
        int currentX0 = y1 + leftOffset;
        int currentX1 = y2 + leftOffset;

        MPositions positions = null;
        if ((positions = findPositions(line, true)) != null)
            cellLeft = MPositions.lookup(positions, curRow, curCol, columnOffset2);
        else
            cellLeft = ((FormatState)line.transientState).firstColumn;

        int cellEnd;
        if (positions != null)
        {
            positions = (MPositions)colorTable.get(line);
            if (positions == null)
                cellEnd = 0;
            else
                cellEnd = MPositions.lookup(positions, curRow, curCol, columnOffset2);
        }
        else
            cellEnd = ((FormatState)line.transientState).lastColumn;

        if (subreportId != 0)
        {
            currentX0 += baseY;
            currentX1 += baseY;
        }
        // The top row is marked as a top edge and the end row of a vertical line as a bottom edge;
        // a horizontal line uses one row.
        SectionRow start = getOrCreateRow(currentX0, 1);
        SectionRow end;
        if (isVertical)
        {
            end = getOrCreateRow(currentX1, 2);
        }
        else
        {
            end = start;
        }
        LineCell cell = new LineCell(style, width, cellLeft, cellEnd, start, end);
        cell.visible = isVertical;
        addCell(cell);
        return 0;
    }

    /**
     * Database pictures are not rendered by this export.
     * 
     * @param picture the element which must be inserted
     * @return always 0
     */
    final int renderDatabasePicture(DatabasePicture picture)
    {
        return 0;
    }

    /**
     * All section elements, which must be drawn, will be send to this method.
     * 
     * @param currentX0 x position of the top left corner
     * @param currentX1 y position of the top left corner
     * @param currentX2 x position of the lower right corner
     * @param currentX3 y position of the lower right corner
     * @param element the element which must be drawn
     */
    final int drawElement(int currentX0, int currentX1, int currentX2, int currentX3, Element element)
    {
        // The top edge counts as inside this section only when the element belongs to the current
        // section; the bottom edge always does.
        boolean same = true;
        if (currentSection != element.section)
        {
            same = false;
        }
        return layoutElement(currentX0, currentX1, currentX2, currentX3, element, same, true);
    }

    private IntRowList rowBuffer = new IntRowList();

    private int[] columnIndexMap;

    int baseOffset = 0;

    int columnGap;

    int colOffset;

    int blockCol;

    int crossTabIndex2;

    /**
     * Save point holding the size of savePointStore.
     */
    static final class RendererXlsSavePoint extends ReportContext.RendererSavePoint
    {
        int dataMark = 0;
    }

    /**
     * Turns a drawn element into border LineCells and a BGCell. It returns 0 for zero width or
     * when the element has neither border nor fill, otherwise the shifted bottom. sameTop and
     * sameBottom control the lines along the top and bottom rows, so an element spanning several
     * sections gets each of them once.
     */
    private int layoutElement( int left, int top, int right, int bottom, Element e, boolean sameTop, boolean sameBottom)
    {
        e.evalShadowOffset(this);
        // nothing to draw for an element without width
        if( left == right )
        {
            return 0;
        }
        int lineStyle;
        // One style is used for all four sides: the left style, or the top style when that is 0.
        if ((lineStyle = e.evalLeftLineStyle(this)) == 0)
            lineStyle = e.evalTopLineStyle(this);
        int fillColor = e.evaluateBackColor( this);
        int color = e.evalForeColor(this);
        // elements without border and background produce no cells
        if( lineStyle == 0 && fillColor == -1 )
        {
            return 0;
        }
        top = top + leftOffset;
        bottom = bottom + leftOffset;
        if (subreportId != 0) {
            top += baseY;
            bottom += baseY;
        }
        MPositions m;
        if (( m = findPositions(e, true)) != null )
        {
           cellLeft = MPositions.lookup( m, curRow, curCol, columnOffset2);
        }
        else
        {
            cellLeft = ((FormatState)e.transientState ).columnIndex;
        }
        int right2;
        if (m != null ) {
            MPositions m2;
            if ((m2 = (MPositions)colorTable.get(e)) == null)
                right2 =0;
            else 
                right2=MPositions.lookup( m2, curRow, curCol, columnOffset2);
        } else
            right2 = ((FormatState)e.transientState ).lastIndex;
        SectionRow topRow = getOrCreateRow(top, 1);
        SectionRow bottomRow = getOrCreateRow(bottom, 2);
        if( lineStyle != 0 && color != -1 )
        {
            int spacing = 0;
            BorderAdornment.initWidths(this.borderAdornment, lineStyle, lineStyle, lineStyle, lineStyle, color, false, e.evalShadowOffset(this));
            addAdornmentLinesEx( this.borderAdornment, cellLeft, right2, topRow, bottomRow, false, sameTop, sameBottom);
        }
        if( fillColor != -1 )
        {
            addCell(new ExportContext.BGCell(null, fillColor, cellLeft, right2, topRow, bottomRow));
        }
        return bottom;
    }

    /**
     * Returns the bottom of the picture.
     * 
     * @param picture
     *            not null.
     * @return The new yPosition.
     */
    final int renderPicture( Picture picture)
    {
        // Pictures add no cells; the bottom is returned so layout can continue.
        return picture.yPosition + picture.height;
    }

    /**
     * Charts add no cells; the bottom is returned so layout can continue.
     */
    final int renderChart(Chart chart) {
        return chart.yPosition + chart.height;
    }

    /**
     * Scales a distance to a column width; a negative distance counts as 100.
     */
    static int countSectionsBelowLevel(int width)
    {
         // Example: 1000 gives (256000 + 52) / 104 = 2462, and -5 becomes 100 and gives 246.
         if (width < 0 ) {
             width = 100;
         } 
        return (width * 256 + 52) / 104;
    }

    /**
     * Adds a boundary at 0 when the first boundary lies beyond 200 and limitFirstColumn is set, so
     * content starting further right gets an empty leading column.
     */
    private void getSubreportArea() {
        if (this.cellStyles.size()>0) {
            int w = this.cellStyles.get(0) -0; 
            if (this.limitFirstColumn && w > 200) {
                this.cellStyles.addWithTolerance(0, 0);
            }
        }
    }

    /**
     * Fills colWidths with the scaled distance between consecutive boundaries, skipping entry 0
     * unless baseOffset is 1. Example: boundaries 0, 1040 and 2080 with baseOffset 0 give widths
     * 2560 and 2560; with baseOffset 1 a width of 0 comes first. colWidths must have room for
     * every width.
     */
    private void resetCrossTab() {
        int lastIndex = 0;
        for (int i = 0, cell = 0; i < this.cellStyles.size(); i++) {
            if ((i == 0) && (this.baseOffset != 1))
                continue;
            int index = this.cellStyles.get(i);
            colWidths[cell] = countSectionsBelowLevel(index - lastIndex);
            lastIndex = index;
            cell++;
        }	
    }

    /**
     * Creates an empty save point for this renderer.
     */
    final ReportContext.RendererSavePoint createSavePoint() {
        return new RendererXlsSavePoint();
    }

    /**
     * Remembers the current size of the save point store.
     * @param save the save point to fill
     */
    final void saveEngineState(ReportContext.RendererSavePoint save) {
            // dataMark records the size so that restoreEngineState can truncate back to it.
            RendererXlsSavePoint save2 = (RendererXlsSavePoint)save;
            save2.dataMark = savePointStore.size();

    }

    /**
     * Truncates the save point store back to the size remembered in the save point.
     * @param save the save point to restore
     */
    final void restoreEngineState(ReportContext.RendererSavePoint save) {
            RendererXlsSavePoint load2 = (RendererXlsSavePoint)save;
            // A mark beyond the current size means entries were already dropped.
            if (load2.dataMark  > savePointStore.size()) {
                throw new RuntimeException("restore impossible, data lost");
            }
            savePointStore.truncate(load2.dataMark);
        }

    final boolean isRestorable()
    {
        return false;
    }

    public final boolean hasMoreRows() {return false;}

    /**
     * Computes indent levels for row labels when indentRowLabel is set, then lays out the cells
     * with the table's position map. Levels count visible labels up to 3, with -1 for suppressed
     * ones; if the deepest level is 2, those labels become 3. Example: labels shown on rows 0 and
     * 1 with row 2 suppressed give 1, 2, -1, then 1, 3, -1.
     */
    final void writeCrossTab(TableCellBase[][] cells, ExportBuffer buffer) {
        if (getRowCount() == 0) {
            ReportLogger.logError("excel export: No data for crosstable found");
        }
        CrossTab crossTab = (CrossTab) this.crossTables.get(this.crossTabIndex2);
        int[] levels = null;
        if (crossTab.indentRowLabel) {
            levels = new int[crossTab.rows.length];
            int level = 0;
            if (!crossTab.evalSuppressColumnGrandTotals(this)) {
                level++;
                levels[0] = 1;
            } else {
                levels[0] = -1;
            }
            for (int i = 1; i < crossTab.rows.length; i++) {
                if (!crossTab.rows[i].evaluateSuppressGroupLabel(this)) {
                    if (level < 3) {
                        level++;
                    }
                    levels[i] = level;
                } else {
                    levels[i] = -1;
                }
            }
            if (level == 2) {
                for (int i = 1; i < crossTab.rows.length; i++) {
                    if (levels[i] == 2) {
                        levels[i] = 3;
                    }
                }
            }
        }
        exportTable(cells, crossTab.getCell(0).getFieldElementCount(), levels,
                this.elementPositions != null ? (MPositions) this.elementPositions.get(crossTab) : null);
    }

    final boolean isExportable(AbstractValueElement element) {
        return true;
    }

    final boolean isPageOriented() {
        return false;
    }

    /**
     * Makes cleanupEngine call setPageBreak even when no rows are buffered.
     */
    final void setDirty() {
        this.dirty4 = true;
    }

    final void finishPage() {}

    /**
     * Creates a text cell in Courier New that spans as many columns as the text needs.
     */
    private TextCellRecord createBannerCell() {
        String text = ReportBanner.getText();
        int offset = 0;
        int stringWidth;
        try {
            // Without font metrics, each character is assumed to be 280 wide.
            FontMetrics metrics = FontPool.getFontMetrics(FontPool.getFont(FontNames.resolve("Courier New"), 1, 280));
            stringWidth = metrics.stringWidth(text);
        } catch (Throwable ex) {
            ReportLogger.logError("Excel export: font metrics not defined");
            stringWidth = 280 * text.length();
        }
        int fontIndex = getFontIndex(0, "Courier New", 0, false, 1, 280);
        // With no boundaries, a boundary at 0 is added and the span is 2 * width / 800, at least
        // 1; a width of 1200 gives 3. With several boundaries, the span ends at the first boundary
        // beyond twice the width that follows one beyond 1.5 times it. If none exceeds 1.5 times,
        // 2 * width is added and the span covers all columns. A single boundary below 2 * width
        // gets a second one at 2 * width.
        int columnCount = 1;
        if (this.cellStyles == null) {
            this.cellStyles = new SortedIntList();
        }
        if (this.cellStyles.size() == 0) {
            this.cellStyles.append2(0);
            columnCount = Math.max(1, 2 * stringWidth / 800);
        } else if (this.cellStyles.size() != 1) {
            int firstFit = 0;
            int secondFit = 0;
            for (int i = 0; i < this.cellStyles.size(); i++) {
                if (firstFit == 0) {
                    if (stringWidth * 3 / 2 < this.cellStyles.get(i)) {
                        firstFit = i;
                    }
                } else if (stringWidth * 2 < this.cellStyles.get(i)) {
                    secondFit = i;
                    break;
                }
            }
            if (firstFit == 0) {
                this.cellStyles.append2(2 * stringWidth);
                columnCount = this.cellStyles.size() - 1;
            } else {
                if (secondFit == 0) {
                    secondFit = this.cellStyles.size() - 1;
                }
                columnCount = secondFit;
            }
        } else if (this.cellStyles.get(0) < 2 * stringWidth) {
            this.cellStyles.append2(2 * stringWidth);
            if (this.cellStyles.get(0) != 0) {
                columnCount = 2;
            }
        }
        int[] format = createCellFormat(0, 0, 11, 1, false, true, true, fontIndex, 0, 0, 16777215, 1, 1, 1, 1, columnCount);
        TextCellRecord cell = new TextCellRecord(-1, 280, format, 11, text);
        cell.firstColumn = 0;
        cell.lastColumn = columnCount - 1;
        return cell;
    }

    /**
     * crossTabIndex2 selects the table for writeCrossTab. A crosstab not collected in pass 0
     * renders nothing.
     */
    final int renderCrossTab(CrossTab crossTab, int y) {
        this.crossTabIndex2 = this.crossTables.indexOf(crossTab);
        if (this.crossTabIndex2 == -1) {
            ReportLogger.logWarning("xls export: cross table not found");
            return 0;
        }
        return super.renderCrossTab(crossTab, y);
    }

    /**
     * Places all crosstabs on a common column grid. It collects label positions per table, builds
     * grid positions from the last boundary leftward, aligns each table to the grid and converts
     * everything to column indexes. The steps share rowBuffer and columnPositions and must run in
     * this order; finishColumnLayout sets both to null.
     */
    private void layoutCrossTabColumns() {
        int count;
        if (this.crossTables != null && (count = this.crossTables.size()) != 0) {
            int[] tableIndents = new int[count];
            int[] labelCounts = new int[count];
            int[] labelPositions = new int[count];
            collectCrossTabs(tableIndents, labelCounts, labelPositions);
            buildColumnPositions(tableIndents);
            computeCrossTabColumns(tableIndents, labelCounts, labelPositions);
            finishColumnLayout(tableIndents, labelCounts);
        }
    }

    /**
     * For each table, stores its label positions in rowBuffer together with the number of labels
     * after the first, the largest of them and its index. When there is no label after the first,
     * the first label's position is used.
     */
    private void collectCrossTabs(int[] tableIndents, int[] labelCounts, int[] labelPositions) {
        for (int i = 0; i < this.crossTables.size(); i++) {
            CrossTab crossTab = (CrossTab) this.crossTables.get(i);
            if (i == 0) {
                buildGrid(crossTab);
            }
            int[] indents = assignLayoutIndexes(crossTab, addLabels(crossTab));
            int first = 0;
            int count = 0;
            int firstIndex = 0;
            for (int j = 1; j < indents.length; j++) {
                if (indents[j] == -1)
                    continue;
                count++;
                if (indents[j] > first) {
                    first = indents[j];
                    firstIndex = j;
                }
            }
            if (firstIndex == 0) {
                if (indents[0] != -1) {
                    first = indents[0];
                } else {
                    ReportLogger.logWarning("excel export: first column position not defined");
                }
            }
            labelCounts[i] = count;
            tableIndents[i] = first;
            labelPositions[i] = firstIndex;
            this.rowBuffer.add(indents);
        }
    }

    /**
     * Runs only while columnGap is -1. It sets blockCol to twice the first cell's rowEnd and
     * columnGap to the width of the last column.
     */
    private void buildGrid(CrossTab crossTab) {
        if (this.columnGap == -1) {
            this.blockCol = crossTab.getCell(0).rowEnd * 2;
            this.columnGap = crossTab.columns[crossTab.columns.length - 1].width;
        }
    }

    /**
     * Width of the last column, or 800 for a table without columns.
     */
    private static int fillCells(CrossTab crossTab) {
        int width = (crossTab.columns.length > 0) ? (crossTab.columns[crossTab.columns.length - 1]).width : 800;
        return width;
    }

    /**
     * Turns label widths into x positions starting from the table's count value. With
     * indentRowLabel, only the first two non-zero widths are kept, and the second copies the first
     * if it is missing. Otherwise positions accumulate: count 100 and widths 0, 300, 0, 200 give
     * -1, 400, -1, 600.
     */
    private static int[] assignLayoutIndexes(CrossTab crossTab, int[] colPositions) {
        int widthCount = crossTab.indentRowLabel ? 2 : colPositions.length;
        if (widthCount == 0)
            return null;
        int[] widths = new int[widthCount];
        boolean inserted = false;
        int xPos = 0;
        if (crossTab.indentRowLabel) {
            int width = 0;
            for (int i = 0; i < colPositions.length; i++) {
                if ( colPositions[i] != 0) {
                    xPos = ((FormatState)crossTab.transientState).count + colPositions[i];
                    widths[width++] = xPos;
                    if (width == widthCount)
                        break;
                }
            }
            if (width < widthCount)
                widths[widthCount - 1] = widths[widthCount - 2];
            return widths;
        }
        int first = ((FormatState)crossTab.transientState).count;
        for (int i = 1; i < colPositions.length; i++) {
            if ( colPositions[i] != 0) {
                first += colPositions[i];
                widths[i] = first;
                inserted = true;
            } else {
                widths[i] = -1;
            }
        }
        if ( colPositions[0] != 0) {
            widths[0] = ((FormatState)crossTab.transientState).count + colPositions[0];
        } else if (!inserted) {
            if ((crossTab.columns.length > 0) && ( crossTab.columns[0].xPosition > 0)) {
                widths[0] = ((FormatState)crossTab.transientState).count + crossTab.columns[0].xPosition;
            } else {
                ReportLogger.logWarning("Cannot set column 0 : no data available");
            }
        } else {
            widths[0] = -1;
        }
        return widths;
    }

    /**
     * Width of each row label column: blockCol plus the field or text width, or 0 for suppressed
     * labels. With indentRowLabel, all labels get the widest label plus its indentation. Example:
     * blockCol 40, widths 500 and 400 and indent 200 give 540 and 640, so both become 640.
     */
    private int[] addLabels(CrossTab crossTab) {
        int[] localColPos = new int[crossTab.rows.length];
        int maxLabelWidth = 0;
        int levelCount = 0;
        for (int i = 0; i < localColPos.length; i++) {
            CrossTabRow r = crossTab.rows[i];
            if (r.evaluateSuppressGroupLabel(this) || (i == 0 && crossTab.evalSuppressColumnGrandTotals(this))) {
                localColPos[i] = 0;
            } else {
                if (r.fieldElement != null)
                    localColPos[i] = this.blockCol + r.fieldElement.width;
                else if ((r.textElement != null) && (r.textElement.width > 0))
                    localColPos[i] = this.blockCol + r.textElement.width;
                else {
                    ReportLogger.logError("width  of row[" + i + "] not defined " + r.textElement);
                    localColPos[i] = 0;
                }
                if (crossTab.indentRowLabel) {
                    int width = localColPos[i] + levelCount * crossTab.indentRowLabelSize;
                    if (width > maxLabelWidth)
                        maxLabelWidth = width;
                    levelCount++;
                }
            }
        }
        if (crossTab.indentRowLabel) {
            for (int i = 0; i < localColPos.length; i++) {
                if (localColPos[i] != 0) { // label
                    localColPos[i] = maxLabelWidth;
                }
            }
        }
        return localColPos;
    }

    /**
     * Converts positions to column indexes and builds one rowList entry per table: its crosstab
     * column, its label columns, and the grid columns from its first relevant position. Each index
     * gets baseOffset added.
     */
    private void finishColumnLayout(int[] firstRelevantLabel, int[] generalRowCells) {
        for (int row = 0; row < firstRelevantLabel.length; row++) {
            int column;
            if ((column = this.columnPositions.indexOf(firstRelevantLabel[row])) == -1)
                ReportLogger.logWarning("index out of bound in table " + row);
            firstRelevantLabel[row] = column;
        }
        this.columnIndexMap = new int[this.columnPositions.size()];
        int index = -1;
        for (int i = 0; i < this.columnPositions.size(); i++) {
            int pos = this.columnPositions.get(i);
            if ((index = this.cellStyles.indexOf(pos)) == -1)
                ReportLogger.logWarning("index out of bound in table " + i);
            this.columnIndexMap[i] = index;
        }
        this.colOffset = index;
        for (int row = 0; row < this.rowBuffer.size(); row++) {
            int[] buf0 = this.rowBuffer.get(row);
            int cellCount = generalRowCells[row];
            int labelLength = cellCount + this.columnPositions.size() - firstRelevantLabel[row];
            if (cellCount == 0 && buf0[0] > 0)
                labelLength++;
            int[] buf = new int[labelLength];
            int x = 0;
            buf[x++] = getCrossTabColumn(row);
            for (int i = 1; i < cellCount; i++) {
                int val = buf0[i];
                if (val != -1) {
                    int relIndex;
                    if ((relIndex = this.cellStyles.indexOf(val)) == -1)
                        ReportLogger.logWarning("index of row label " + i + " of table " + row + " = -1");
                    buf0[i] = relIndex;
                    buf[x++] = relIndex;
                }
            }
            for (int i = firstRelevantLabel[row]; i < this.columnPositions.size(); i++)
                buf[x++] = this.columnIndexMap[i];
            for (int j = 0; j < x; j++)
                buf[j] = buf[j] + this.baseOffset;
            this.colOffset += this.baseOffset;
            this.rowList.add(buf);
        }
        this.rowBuffer = null;
        this.columnPositions = null;
    }

    /**
     * Builds grid positions from the last boundary leftward in steps of columnGap, down to the
     * smallest table start. A table end at least half a gap beyond the last boundary becomes a new
     * boundary. Example: last boundary 5000, gap 1000 and smallest start 2600 give 5000, 4000 and
     * 3000.
     */
    private void buildColumnPositions(int[] firstPositions) {
        int firstIndex = (this.cellStyles.size() > 0) ? this.cellStyles.get(this.cellStyles.size() - 1) : 0;
        int start = firstPositions[0];
        int end = firstPositions[0];
        for (int i = 1; i < firstPositions.length; i++) {
            if (firstPositions[i] > end) {
                end = firstPositions[i];
            } else if (firstPositions[i] < start) {
                start = firstPositions[i];
            }
        }
        if (end >= firstIndex + this.columnGap / 2) {
            firstIndex = end;
            this.cellStyles.append2(firstIndex);
        }
        this.columnPositions = new SortedIntList();
        this.columnPositions.append2(firstIndex);
        for (int pos = firstIndex; start <= pos - this.columnGap; ) {
            pos -= this.columnGap;
            int posx = this.cellStyles.addWithTolerance(pos, 160);
            this.columnPositions.addWithTolerance(posx, 0);
        }
    }

    /**
     * Snaps each table's first label to the first grid position at or after it, or to the last one
     * if there is none; a distance of more than a gap is logged. Tables without indentation shift
     * their labels with distributeOffset and add them to cellStyles. A label within 160 left of
     * the rightmost label uses their distance minus 2 as tolerance, so they stay separate columns;
     * rightmost 3000 and label 2900 give 98.
     */
    private void computeCrossTabColumns(int[] tableIndents, int[] labelCounts, int[] labelPositions) {
        for (int row = 0; row < tableIndents.length; row++) {
            int[] buf = this.rowBuffer.get(row);
            int prefPos = tableIndents[row];
            int j = 0;
            int len = this.columnPositions.size();
            for (; j < len; j++) {
                if (prefPos <= this.columnPositions.get(j)) {
                    if (prefPos > this.columnPositions.get(j) - this.columnGap)
                        break;
                    ReportLogger.logWarning("xls export : wrong column distance table " + row);
                    break;
                }
            }
            if (j == len && len > 0)
                j = len - 1;
            prefPos = this.columnPositions.get(j);
            boolean indentRowLabel = ((CrossTab) this.crossTables.get(row)).indentRowLabel;
            if (indentRowLabel) {
                tableIndents[row] = prefPos;
            } else {
                tableIndents[row] = distributeOffset(buf, prefPos - tableIndents[row], prefPos, labelCounts[row], labelPositions[row]);
                if (labelCounts[row] >= 2) {
                    int limit = indentRowLabel ? buf.length : buf.length - 1;
                    int toleranceToRight = 160;
                    int firstRelevantColumn = -1;
                    int leftIndex;
                    for (leftIndex = limit; leftIndex >= 0 && ((firstRelevantColumn = buf[leftIndex]) <= 0); leftIndex--);
                    int rightIndex = leftIndex - 1;
                    final int defaultTolerance = 160;
                    for (int i = rightIndex; i > 0; i--) {
                        if (buf[i] > 0) {
                            if (!indentRowLabel && firstRelevantColumn - buf[i] <= defaultTolerance) {
                                toleranceToRight = firstRelevantColumn - buf[i] - 2;
                            }
                            buf[i] = this.cellStyles.addWithTolerance(buf[i], toleranceToRight);
                            toleranceToRight = 160;
                        }
                    }
                }
            }
        }
    }

    /**
     * Spreads a large offset over the label columns and shifts the given label column by the remaining offset.
     * 
     * @return the new position of the label column
     */
    private static int distributeOffset(int[] buf, int offset, int prefPos, int counterCount, int labelCellCount) {
        // Example: labels at 1000 and 2000, label index 2, offset 400, prefPos 3000 and two
        // labels. The spread adds 200 per label, giving 1200 and 2400, and the remaining 600 then
        // moves index 2 to 3000. An offset of 160 or less, or a single label, only shifts the
        // label, and index 0 is never spread.
        if (counterCount > 1 && Math.abs(offset) > 160) {
            int perColumnOffset = offset / counterCount;
            if (perColumnOffset != 0) {
                int nextFirstIndex = 0;
                int minGap = 0;
                for (int c = 1; c < buf.length; c++) {
                    if (buf[c] > 0) {
                        nextFirstIndex += perColumnOffset;
                        buf[c] = buf[c] + nextFirstIndex;
                        minGap = buf[c];
                    }
                }
                offset = prefPos - minGap;
            }
        }
        buf[labelCellCount] = buf[labelCellCount] + offset;
        return buf[labelCellCount];
    }

    /**
     * Initializes the border of a table cell from its own left and top lines, the left line of its right
     * neighbour and the top line of the cell below.
     */
    private void initCellBorders(BorderAdornment adornment, TableCellBase cell, TableCellBase lastCell, TableCellBase[][] cells) {
        // Reads neighbour cells at cells[row][column + columnSpan] and cells[row + 1][column], so
        // the array needs one column and one row beyond every cell. When lastCell is given, it
        // supplies the left line and the right neighbour instead of cell.
        TableCellBase rightCell = lastCell == null ? cells[cell.row][cell.column + cell.columnSpan]
                : cells[cell.row][lastCell.column + lastCell.columnSpan];
        TableCellBase belowCell = cells[cell.row + 1][cell.column];
        int leftIndent = 0;
        int topIndent = 0;
        int rightIndent = 0;
        int bottomIndent = 0;
        int leftStyle = lastCell == null ? getLeftLineStyle(cell) : getLeftLineStyle(lastCell);
        int topStyle = getTopLineStyle(cell);
        int rightStyle = getLeftLineStyle(rightCell);
        int bottomStyle = getTopLineStyle(belowCell);
        if (leftStyle != 0) {
            leftIndent = lastCell == null ? getLeftLineOffset(cell) : getLeftLineOffset(lastCell);
        }
        if (topStyle != 0) {
            topIndent = getTopLineOffset(cell);
        }
        if (rightStyle != 0) {
            rightIndent = getLeftLineOffset(rightCell);
        }
        if (bottomStyle != 0) {
            bottomIndent = getTopLineOffset(belowCell);
        }
        BorderAdornment.initAll(adornment, leftStyle, topStyle, rightStyle, bottomStyle,
                leftStyle != 0 ? getLeftLineColor(cell) : -1, topStyle != 0 ? getTopLineColor(cell) : -1,
                rightStyle != 0 ? getLeftLineColor(rightCell) : -1, bottomStyle != 0 ? getTopLineColor(belowCell) : -1,
                false, leftIndent, topIndent, rightIndent, bottomIndent);
    }

    /**
     * Border helpers: a missing border gives style 0, color -1 and offset 0.
     */
    private static int getTopLineStyle(TableCellBase cell) {
        if (cell.topBorder == null) {
            return 0;
        }
        return cell.topBorder.topLineStyle;
    }

    private static int getLeftLineStyle(TableCellBase cell) {
        if (cell.leftBorder == null) {
            return 0;
        }
        return cell.leftBorder.leftLineStyle;
    }

    private static int getTopLineColor(TableCellBase cell) {
        if (cell.topBorder == null) {
            return -1;
        }
        return cell.topBorder.lineColor;
    }

    private static int getLeftLineColor(TableCellBase cell) {
        if (cell.leftBorder == null) {
            return -1;
        }
        return cell.leftBorder.lineColor;
    }

    private static int getTopLineOffset(TableCellBase cell) {
        if (cell.topBorder == null) {
            return 0;
        }
        return cell.topBorder.lineOffset;
    }

    private static int getLeftLineOffset(TableCellBase cell) {
        if (cell.leftBorder == null) {
            return 0;
        }
        return cell.leftBorder.lineOffset;
    }

    private void exportTable(TableCellBase[][] cellsArray, int repeatRows, int[] firstColumnOffsets, MPositions ex3) {
        exportRows(cellsArray, repeatRows, firstColumnOffsets, ex3);
    }

    /**
     * Creates the rows of a crosstab and lays out each table row. Levels up to firstDataRow get
     * one row each, and every data level is split into repeatRows rows of equal height. For
     * example, a level from 1000 to 1600 with 3 repeats gets rows at 1200, 1400 and 1600; the last
     * level is extended by 20.
     */
    private void exportRows(TableCellBase[][] cellsArray , int repeatRows, int[] firstColumnOffsets, MPositions ex3) {

        int last = cellsArray.length - 1;
        int labelRow = cellsArray[0].length - 1;

        int[] gridWidth;

        // Column positions come from the position map when the crosstab repeats, otherwise from
        // its column widths.
        gridWidth = ex3 != null ? MPositions.lookupArray( ex3, curRow, curCol, columnOffset2) : getColumnWidths(crossTabIndex2);

        if ( ex3 != null)
        {
            int offset = 0;
        }
        else
        {
            // Without a map, the render width grows to the crosstab's right edge when needed.
            int maxRight = computeRenderMode();
            int rightGap = getColumnPosition(labelRow-1, gridWidth);
            if(rightGap > maxRight)
            {
                rollbackTo( rightGap);
            }
        }

        int left = cellsArray[0][0].firstDataRow;
        int count = left+ (last - left) * repeatRows;

        // Background column: a subreport without its own default uses the index lent by
        // setPageBreak, or else the current index.
        int bg;
        if(defaultBackground == -1 && this.subreportId != 0)
        {
            if(subreportIndex != -1)
            {
                bg = subreportIndex;
            }
            else
            {
                bg = currentIndex;
            }
        }
        else
        {
            bg = defaultBackground;
        }

        int baseY = this.baseOffset2;
        final SectionRow[] rows = new SectionRow[count + 1];
        for(int level = 0; level < left+1; level++) {
            rows[level] = this.getOrCreateRow(this.rowOffsets[level] + baseY, 3);
        }
        for(int level = left; level < last; level++) {
            final int targetLevel = left + (level-left) * repeatRows;

            int start = this.rowOffsets[level] + baseY;
            int end = this.rowOffsets[level+1] + baseY;
            if(level == last - 1) {
                end+=20;
            }
            // split each repeated level into rows of equal height
            final int distance = (end - start) / repeatRows;

            for(int i = 1; i <= repeatRows; i++) {
                SectionRow row = getOrCreateRow(start + distance * i, 3);
                rows[targetLevel + i] = row;
            }
        }

        for(int row = 0; row < last; row++) {
            int minMultiplier;
            int targetRow;
            // Data rows map to the first of their repeated rows.
            if (row >= left) {
                minMultiplier = repeatRows;
                targetRow= left+ (row - left) * repeatRows;
            } else {
                minMultiplier = 1;
                targetRow=row;
            }
            final int labelWidth = -1;

            layoutCrossTabRow(row, cellsArray, minMultiplier, left, gridWidth, targetRow, labelWidth, bg, firstColumnOffsets, rows);
        }
    }

    /**
     * Maps y positions to final row indexes for computeRowRange.
     */
    RowIndexer rowIndexer;

    /** The y positions of the final rows. */
    IntList rowPositions;

    /** The rows mapped by their y position. */
    IntMap rowsByY;

    /** The end positions of the elements. */
    private Hashtable endPositions;

    /** The font indices of the buffered lines. */
    IntList fontIndices;

    private static int counter;

    /**
     * Together with plainBreak, decides in appendLayout whether a break ends the element.
     */
    private transient boolean rowShift;

    private transient int defaultColumn;

    private transient int defaultSpan;

    /** Whether the text is collected line by line in {@link #lineBuffer}. */
    transient boolean buffered;

    private transient StringList lineBuffer;

    private transient int hIndex;

    private transient boolean keepWithNext;

    private transient boolean flushPending;

    private transient int currentY;

    private transient int lineHeight;

    private transient int columnSpan;

    private transient int breakMode;

    private transient int startFont;

    /** The font index of the last text, -1 after a break. */
    private transient int lastFont;

    private transient boolean needsSpace;

    private transient String breakText;

    private transient boolean singleBreak;

    private transient boolean keepTogether;

    private transient boolean plainBreak;

    private transient int pendingParagraphs;

    /** Whether the next text starts a new element. */
    private transient boolean elementStart;

    /** A StringBuffer for normalizing strings */
    StringBuffer normalizeBuffer;

    /** The rows sorted by their y position. */
    ObjectList rows;

    /** The cells of all elements. */
    ObjectList cells;

    /**
     * Column range of all cells, widened by buildRowIndices; the grid is maxX - minX columns wide.
     */
    private int minX;

    private int maxX;

    private int firstRowIndex;

    private int rowCount;

    /** The horizontal grid lines. */
    private LayoutGrid[][] horizontalGrids;

    /** The vertical grid lines. */
    private LayoutGrid[][] verticalGrids;

    /**
     * Receives the text layout chunk by chunk: type 1 is text, type 2 a break, and anything else
     * resets lastFont. Texts of one font are joined, while a new font starts a run, recorded in
     * fontIndices when buffered. A break either becomes line feeds inside the cell or ends the
     * element.
     */
    public final void appendLayout(Chunk chunk, int id_Index, int indent, int h_Index) {
        switch (chunk.getType()) {
            case 1:
                {
                    LayoutTextItem textItem;
                    FontDescriptor font = (textItem = (LayoutTextItem) chunk).getFont();
                    TextRun format;
                    int fontIndex = findFont(font, (format = textItem.getFormat()).getFontStyle(), format.getFlags());
                    String text = textItem.getText();
                    boolean visible = textItem.isVisible();
                    // Texts after the first of an element continue the cell unless the previous
                    // break was plain or kept with the next text.
                    if (!elementStart && (!visible || !keepWithNext && !plainBreak)) {
                        // Same font as the last text: the text joins the last run, with the break
                        // text in front when a space is needed.
                        if (lastFont != -1 && fontIndex == lastFont) {
                            // same font: join with the previous text
                            if (needsSpace && visible && breakText.length() > 0) {
                                text = breakText + text;
                            }
                            if (buffered) {
                                int size;
                                if ((size = lineBuffer.size()) > 0) {
                                    String last = lineBuffer.get(size - 1);
                                    lineBuffer.set(last + text, size - 1);
                                    return;
                                }
                            } else {
                                textBuffer.append(text);
                            }
                            return;
                        }
                        if (buffered) {
                            fontIndices.add(fontIndex);
                        }
                        // A one-character break text goes in front; otherwise pending line feeds
                        // and paragraph breaks are prepended. For example, one of each in front of
                        // "x" gives three line feeds and then x.
                        if (visible && needsSpace && breakText.length() == 1) {
                            text = breakText + text;
                        } else {
                            while (pendingNewlines > 0) {
                                text = '\n' + text;
                                pendingNewlines--;
                            }
                            while (pendingParagraphs > 0) {
                                text = "\n\n" + text;
                                pendingParagraphs--;
                            }
                        }
                    } else {
                        // a new element starts: compute its columns
                        if (currentPositions != null) {
                            // Start of an element: columns come from the position map, where the
                            // span is end minus start minus 1 and at least 0 (start 3 and end 6
                            // give 2), or else from the defaults.
                            startColumn = currentPositions.lookup(curRow, curCol, columnOffset);
                            MPositions positions;
                            if ((positions = (MPositions) endPositions.get(getCurrentElement())) != null) {
                                endColumn = positions.lookup(curRow, curCol, columnOffset);
                                columnSpan = endColumn - startColumn - 1;
                            }
                            if (columnSpan < 0) {
                                columnSpan = 0;
                            }
                        } else {
                            startColumn = defaultColumn;
                            columnSpan = defaultSpan;
                            endColumn = startColumn + columnSpan + 1;
                        }
                        // lineHeight is the ascent plus descent plus leading of the element's
                        // first font.
                        lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
                        if (elementStart) {
                            currentY = getCurrentElement().y + baseY;
                        }
                        startFont = fontIndex;
                        elementStart = false;
                    }
                    text.length();
                    if (buffered) {
                        lineBuffer.add(text);
                    } else {
                        // Unbuffered text containing line breaks or tabs is normalized by
                        // formatText.
                        if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1 || text.indexOf('\t') != -1) {
                            text = formatText(text);
                        }
                        textBuffer.append(text);
                    }
                    lastFont = fontIndex;
                    return;
                }
            case 2:
                {
                    BreakMarker breakMarker = (BreakMarker) chunk;
                    keepWithNext = breakMarker.isKeepWithNext();
                    needsSpace = breakMarker.isNeedsSpace();
                    breakText = breakMarker.getText();
                    singleBreak = breakMarker.isSingleBreak();
                    // plainBreak means no space is needed, the text is not kept together and it
                    // has no rotation.
                    plainBreak = !needsSpace && !keepTogether && CellUtil.getTextRotation((TextProperties) getCurrentElement()) == 0;
                    // Unless the break is kept with the next text, or is a plain break under
                    // rowShift, it stays inside the cell: one line feed for a single break, two
                    // for a paragraph, counted instead when buffered.
                    if (!keepWithNext && (!rowShift || !plainBreak)) {
                        if (!needsSpace) {
                            if (breakMarker.isSingleBreak()) {
                                if (buffered) {
                                    pendingNewlines++;
                                } else {
                                    if (textBuffer == null) {
                                        textBuffer = new StringBuffer();
                                    }
                                    textBuffer.append('\n');
                                }
                            } else {
                                if (buffered) {
                                    pendingParagraphs++;
                                } else {
                                    if (textBuffer == null) {
                                        textBuffer = new StringBuffer();
                                    }
                                    textBuffer.append('\n').append('\n');
                                }
                                singleBreak = true;
                            }
                            lastFont = -1;
                        }
                    } else {
                        // Otherwise the element ends here. keepWithNext only records breakMode 51
                        // or 11; in the other case the text is flushed before finishElement.
                        if (keepWithNext) {
                            breakMode = buffered ? 51 : 11;
                        } else {
                            flushText(startFont, keepWithNext, false);
                            flushPending = false;
                        }
                        finishElement();
                        lastFont = -1;
                    }
                    this.hIndex = h_Index;
                    return;
                }
            default:
                lastFont = -1;
                return;
        }
    }

    /**
     * Replaces tabs with spaces and any line break (\r, \n, \r\n or \n\r) with a single '\n'.
     * @param text The String, which should be formated
     * @return The formated string
     */
    private String formatText(String text) {
        // Example: a, CR, LF, b gives a, LF, b because the LF directly after the CR is dropped.
        // Two LFs in a row stay two, and CR LF CR LF gives two LFs.
        normalizeBuffer.setLength(0);
        boolean inBreak = false;
        char c = ' ';
        for (int i = 0; i < text.length(); i++) {
            char previous = c;
            boolean appendNewline;
            switch (c = text.charAt(i)) {
                case '\t':
                    c = ' ';
                default:
                    {
                        inBreak = false;
                        appendNewline = false;
                        normalizeBuffer.append(c);
                        break;
                    }
                case '\n':
                case '\r':
                    if (inBreak) {
                        if ((previous == '\r' || previous == '\n') && previous != c) {
                            inBreak = false;
                            continue;
                        }
                    } else {
                        inBreak = true;
                    }
                    appendNewline = true;
                    break;
            }
            if (appendNewline) {
                normalizeBuffer.append('\n');
            }
        }
        return normalizeBuffer.toString();
    }

    /**
     * Returns the index of the font, asking the main context in a subreport.
     */
    private int findFont(FontDescriptor font, int style, int flags) {
        // Passes the run's style value, the family, 1 when flags bit 4 is set, italic from bit 8,
        // the two low flag bits and the font size to findOrAddFont, so equal runs share one
        // record.
        if (subreportId != 0) {
            return ((ExportContext) getParent()).findFont(font, style, flags);
        }
        int bold = (flags & 4) != 0 ? 1 : 0;
        return findOrAddFont(style, font.getFamily(), bold, (flags & 8) != 0, flags & 3, font.getSize());
    }

    /**
     * Sets the column positions of a crosstab that is wider than one column width.
     */
    private void addCrossTabPositions(CrossTab tab, int width, MPositions positions, int firstColumn) {
        // Example: width 5000, table x 1000 and column width 1500 give count 2 and the positions
        // firstColumn, +1500 and +3000. A width below one column is logged and leaves the
        // positions unchanged.
        int columnWidth = getCrossTabWidth(tab);
        if (width < columnWidth) {
            ReportLog.warning("crosstab width > max width: " + columnWidth + " : " + width);
            return;
        }
        int count;
        int[] columns = new int[(count = (width - tab.x) / columnWidth) + 1];
        for (int i = 0; i < count + 1; i++) {
            columns[i] = firstColumn + columnWidth * i;
        }
        positions.setPositions(columns, true);
    }

    private void initPositions() {
        currentPositions = findPositions(getCurrentElement(), true);
    }

    /**
     * Returns the start (<code>true</code>) or end positions of the given element or <code>null</code>.
     */
    private MPositions findPositions(Object element, boolean start) {
        // Both maps may be absent, in which case null is returned.
        if (start) {
            if (elementPositions == null) {
                return null;
            }
            return (MPositions) elementPositions.get(element);
        }
        if (endPositions == null) {
            return null;
        }
        return (MPositions) endPositions.get(element);
    }

    /**
     * Computes the start row, end row and row span of the component.
     */
    private void computeRowRange(ReportComponent component) {
        // With position maps, the start row comes from the start map and the end row from the end
        // map or from rowIndexer. Otherwise both come from rowIndexer, and a crosstab (49) ends at
        // the first row after its bottom plus height, never above its start. rowSpan counts the
        // rows strictly between, so start 4 and end 7 give 2; an end not below the start gives
        // span 0.
        MPositions positions = findPositions(component, true);
        ExportPosition position = (ExportPosition) component.exportPosition;
        if (positions != null) {
            positions.reset();
            position.startRow = positions.getStart();
            MPositions positions1;
            int endRow;
            if ((positions1 = (MPositions) endPositions.get(component)) != null) {
                positions1.reset();
                endRow = positions1.getStart();
            } else {
                endRow = rowIndexer.indexOf(position.bottom);
            }
            if (endRow > position.startRow) {
                position.rowSpan = endRow - position.startRow - 1;
                position.endRow = endRow;
                return;
            }
            position.rowSpan = 0;
            position.endRow = position.startRow;
            return;
        }
        position.startRow = rowIndexer.indexOf(position.top);
        int endRow;
        if (component.elementType != 49) {
            endRow = rowIndexer.indexOf(position.bottom);
        } else {
            int bottomIndex = rowIndexer.indexAfter(position.bottom + component.height);
            endRow = bottomIndex >= position.startRow ? bottomIndex : position.startRow;
        }
        if (endRow > position.startRow) {
            position.endRow = endRow;
            position.rowSpan = endRow - position.startRow - 1;
            return;
        }
        position.rowSpan = 0;
        position.endRow = position.startRow;
    }

    private void resetLayout() {
        resetRows();
        resetCells();
    }

    private void resetRows() {
        // A subreport uses the main context's row list and creates it when missing; the main
        // context empties its list and forgets lastRow.
        if (subreportId != 0) {
            // a subreport shares the rows of its main context
            if (((ExportContext) getParent()).rows == null) {
                ((ExportContext) getParent()).rows = new ObjectList();
            }
            rows = ((ExportContext) getParent()).rows;
            return;
        }
        rows.clear();
        lastRow = null;
    }

    private void resetCells() {
        // Only the main context owns cells; subreports add theirs to it through addCell.
        if (subreportId == 0) {
            cells.clear();
        }
    }

    /**
     * Assigns the final row indices, merging a bottom edge with a following close top edge,
     * and computes the horizontal range of all cells.
     */
    private void buildRowIndices() {
        // A row that is only a top edge (1) and lies less than 150 below a row that is only a
        // bottom edge (2) gets the same index; a bottom at 1000 and a top at 1100 share one
        // boundary. Cells then take their row indexes and drop their row references, and lines are
        // forced to one column or one row. rowCount is the last index, at least 1.
        int index = -1;
        SectionRow previous = null;
        for (int i = 0; i < rows.size(); i++) {
            SectionRow row = (SectionRow) rows.get(i);
            if (i != 0 && previous.flags == 2 && row.flags == 1 && row.y > previous.y
                    && row.y - previous.y < 150) {
                row.y = previous.y;
            } else {
                index++;
                rowPositions.add(row.y);
            }
            row.index = index;
            previous = row;
        }
        for (int i = 0; i < cells.size(); i++) {
            ElementCell cell;
            if ((cell = (ElementCell) cells.get(i)).topRow == null || cell.bottomRow == null) {
                ReportLog.error("cell position not defined");
            }
            cell.gridRowStart = cell.topIndex = cell.topRow.index;
            cell.gridRowEnd = cell.bottomIndex = cell.bottomRow.index;
            cell.bottomRow = null;
            cell.topRow = null;
            cell.gridColStart = cell.left;
            cell.gridColEnd = cell.right;
            int right;
            int maxRight = right = cell.right;
            switch (cell.kind) {
                case 3:
                    {
                        if (((LineCell) cell).visible) {
                            if (right != cell.left) {
                                ReportLog.warning("Excel export: line is not vertical");
                                right = cell.left;
                            }
                            maxRight = right + 1;
                        } else if (cell.topIndex != cell.bottomIndex) {
                            ReportLog.warning("Excel export: line is not horizontal");
                            cell.bottomIndex = cell.topIndex;
                        }
                        cell.gridColEnd = right;
                        break;
                    }
                default:
                    break;
            }
            if (cell.left < minX) {
                minX = cell.left;
            }
            if (maxRight > maxX) {
                maxX = maxRight;
            }
        }
        firstRowIndex = 0;
        rowCount = index;
        if (rowCount == 0) {
            rowCount = 1;
        }
    }

    /**
     * Resets the layout arrays if they are large enough, else creates new ones.
     */
    private void prepareGrids() {
        // Reuses arrays large enough for rowCount rows and maxX - minX columns by resetting every
        // slot. Otherwise it allocates new ones with one extra row of horizontal lines and one
        // extra column of vertical lines.
        int columns = maxX - minX;
        if (layoutCells != null && layoutCells.length >= rowCount && layoutCells[0].length >= columns) {
            for (int i = 0; i < layoutCells.length; i++) {
                for (int j = 0; j < layoutCells[i].length; j++) {
                    if (layoutCells[i][j] != null) {
                        layoutCells[i][j].reset();
                    }
                }
            }
            for (int i = 0; i < horizontalGrids.length; i++) {
                for (int j = 0; j < horizontalGrids[i].length; j++) {
                    if (horizontalGrids[i][j] != null) {
                        horizontalGrids[i][j].reset();
                    }
                }
            }
            for (int i = 0; i < verticalGrids.length; i++) {
                for (int j = 0; j < verticalGrids[i].length; j++) {
                    if (verticalGrids[i][j] != null) {
                        verticalGrids[i][j].reset();
                    }
                }
            }
            return;
        }
        layoutCells = new LayoutCell[rowCount][columns];
        horizontalGrids = new LayoutGrid[rowCount + 1][columns];
        verticalGrids = new LayoutGrid[rowCount][columns + 1];
    }

    /**
     * Returns the row at the given y position; a row within 80 units is reused.
     * @param y the y position
     * @param flags 1 for a top edge, 2 for a bottom edge
     */
    private SectionRow getOrCreateRow(int y, int flags) {
        SectionRow row;
        // Subreport rows live in the main context; lastRow here tracks the lowest row this context
        // touched.
        if (subreportId != 0) {
            row = ((ExportContext) getParent()).getOrCreateRow(y, flags);
            if (lastRow == null || lastRow.y < row.y) {
                lastRow = row;
            }
        } else {
            if (rows == null) {
                rows = new ObjectList();
            }
            // An exact y seen before maps straight to its row. Otherwise rows is scanned from the
            // end for a row within 80, which is reused with the new flags ORed in, so a row whose
            // y is 2000 serves any y from 1920 to 2080.
            if ((row = (SectionRow) rowsByY.get(y)) == null) {
                int size;
                int i = (size = rows.size()) - 1;
                while (i >= 0) {
                    SectionRow candidate = (SectionRow) rows.get(i);
                    if (y < candidate.y - 80) {
                        i--;
                        continue;
                    }
                    if (y <= candidate.y + 80) {
                        candidate.flags |= flags;
                        if (lastRow == null || lastRow.y < candidate.y) {
                            lastRow = candidate;
                        }
                        rowsByY.put(y, candidate);
                        return candidate;
                    }
                    break;
                }
                (row = new SectionRow(y)).flags = flags;
                rowsByY.put(y, row);
                // The new row goes right after the first row, scanning from the end, whose y is
                // smaller by more than 80, which keeps the list sorted.
                if (i == size - 1) {
                    rows.add(row);
                } else {
                    rows.insert(row, i + 1);
                }
            }
        }
        if (lastRow == null || row.y > lastRow.y) {
            lastRow = row;
        }
        return row;
    }

    private void positionVCell(VCell cell) {
        cell.topRow = getOrCreateRow(cell.y, 1);
        cell.bottomRow = getOrCreateRow(cell.y + cell.height, 2);
    }

    private void addCell(ElementCell cell) {
        // Subreports add their cells to the main context's list.
        if (subreportId != 0) {
            cells = ((ExportContext) getParent()).cells;
        }
        cells.add(cell);
    }

    /**
     * A background counts when its color is not fully transparent or is set by a formula.
     */
    private static boolean sectionHasBackground(Section section) {
        Color color;
        if ((color = RDC.toJavaColor(section.getBackColor())) != null && color.getAlpha() != 0 || section.backColorFormula != null) {
            return true;
        }
        return false;
    }

    /**
     * A subreport also counts when it has a border color, fixed or by formula, and any side has a
     * line style.
     */
    private static boolean subreportHasBackground(Subreport subreport) {
        Color color;
        if ((color = RDC.toJavaColor(subreport.getBackColor())) != null && color.getAlpha() != 0 || subreport.backColorFormula != null
                || (subreport.borderColor != -1 || subreport.borderColorFormula != null) && (subreport.leftLineStyle != 0 || subreport.leftLineStyleFormula != null
                || subreport.topLineStyle != 0 || subreport.topLineStyleFormula != null || subreport.rightLineStyle != 0 || subreport.rightLineStyleFormula != null
                || subreport.bottomLineStyle != 0 || subreport.bottomLineStyleFormula != null)) {
            return true;
        }
        return false;
    }

    /**
     * Marks one vertical line slot per row of the span; lines without width or color are ignored.
     */
    private void setVerticalBorder(int width, int colorIndex, int startRow, int column, int span) {
        if (width != 0 && colorIndex != -1) {
            for (int row = startRow; row < startRow + span; row++) {
                setGridLine(verticalGrids, row, column, width, colorIndex);
            }
        }
    }

    private void setHorizontalBorder(int width, int colorIndex, int row, int startColumn, int span) {
        if (width != 0 && colorIndex != -1) {
            for (int column = startColumn; column < startColumn + span; column++) {
                setGridLine(horizontalGrids, row, column, width, colorIndex);
            }
        }
    }

    /**
     * Creates grid entries on demand; a later line replaces width and color.
     */
    private void setGridLine(LayoutGrid[][] grids, int row, int column, int width, int colorIndex) {
        if (grids[row][column] == null) {
            grids[row][column] = new LayoutGrid();
        }
        grids[row][column].width = width;
        grids[row][column].colorIndex = colorIndex;
    }

    /**
     * Puts all cells into the layout grid; lines become grid borders.
     */
    private void fillLayoutCells() {
        for (int i = 0; i < cells.size(); i++) {
            ElementCell cell = (ElementCell) cells.get(i);
            int rowStart = cell.gridRowStart = cell.topIndex;
            int rowEnd = cell.gridRowEnd = cell.bottomIndex;
            int rowSpan = cell.bottomIndex - cell.topIndex;
            cell.gridColStart = cell.left;
            cell.gridColEnd = cell.right;
            int columnSpan = cell.right - cell.left;
            int leftIndex = getColumnIndex(cell.left);
            int rightIndex = getColumnIndex(cell.right);
            // Column indexes outside the grid abort the export with a RuntimeException.
            if (leftIndex < 0 || leftIndex > maxX - minX || rightIndex < 0 || rightIndex > maxX - minX) {
                throw new RuntimeException("col index is out of lim: leftXIndex=" + leftIndex
                        + "; rightXIndex=" + rightIndex);
            }
            // Lines set border slots instead of occupying cells.
            if (cell.kind == 3) {
                LineCell line;
                if ((line = (LineCell) cell).visible) {
                    setVerticalBorder(line.width, line.colorIndex, rowStart, leftIndex, rowSpan);
                } else {
                    setHorizontalBorder(line.width, line.colorIndex, rowStart, leftIndex, columnSpan);
                }
            } else if (cell.left == maxX) {
                ReportLog.error("invalid index of layout cell: element could not be proceeded");
            } else {
                if (layoutCells[rowStart][leftIndex] == null) {
                    layoutCells[rowStart][leftIndex] = new LayoutCell();
                }
                // Marks the top-left slot and points every covered slot at the cell. A colored
                // cell clears the lines inside it, but not those on its left or top edge.
                layoutCells[rowStart][leftIndex].origin = true;
                for (int row = rowStart; row < rowEnd; row++) {
                    for (int column = leftIndex; column < rightIndex; column++) {
                        if (layoutCells[row][column] == null) {
                            layoutCells[row][column] = new LayoutCell();
                        }
                        layoutCells[row][column].cell = cell;
                        if (cell.colorIndex != -1 && cell.kind != 3) {
                            // a colored cell hides the grid lines inside it
                            layoutCells[row][column].colorIndex = cell.colorIndex;
                            if (column > leftIndex && verticalGrids[row][column] != null) {
                                verticalGrids[row][column].reset();
                            }
                            if (row > rowStart && horizontalGrids[row][column] != null) {
                                horizontalGrids[row][column].reset();
                            }
                        }
                    }
                }
            }
        }
    }

    private static int cellSequence;

    private int borderBottomColor;

    private int borderRightColor;

    private LayoutCell[][] cells2;

    /**
     * Resolves cells that overlap other cells or inner grid lines. Lines are skipped, and
     * background cells also check vertical lines. A cell that lost its top-left slot takes the
     * largest rectangle it still owns, or disappears when there is none; otherwise it keeps the
     * largest rectangle from its origin.
     */
    private void assignCellGrids() {
        for ( int i = 0; i < cellList3.size(); ++i ) {
            ElementCell elementCell;
            if ( ElementCell.getKind( elementCell = (ElementCell)cellList3.get( i ) ) == 3 ) {
                continue;
            }
            LayoutGrid[][] array = ( ElementCell.getKind( elementCell ) == 2 ) ? verticalGrids : null;
            LayoutGrid[][] array2 = horizontalGrids;
            if ( !ElementCell.checkConflict( elementCell, cells2, array, array2 ) ) {
                continue;
            }
            if ( ElementCell.getGridRowStart( elementCell ) != elementCell.rowStart
                || ElementCell.getGridColStart( elementCell ) != elementCell.colStart ) {
                throw new RuntimeException( "values are not initialised" );
            }
            final int toLocalY = toLocalY( elementCell.colStart );
            if ( elementCell != LayoutCell.getElement( this.cells2[elementCell.rowStart][toLocalY] ) ) {
                int n = 0;
                final Rectangle spanRect = findSpanRect( elementCell, array, array2 );
                ElementCell.releaseCell( elementCell );
                if ( spanRect == null ) {
                    continue;
                }
                ElementCell.occupyRegion( elementCell, spanRect.x, spanRect.x + spanRect.width, spanRect.y,
                    spanRect.y + spanRect.height );
            }
            else {
                int n2 = toLocalY( elementCell.colEnd );
                computeSpanArea( elementCell, elementCell.rowStart, toLocalY, elementCell.rowEnd - 1, n2 - 1, array,
                    array2 );
                ElementCell.releaseCell( elementCell );
                ElementCell.occupyRegion( elementCell, toLocalY, toLocalY + this.headerHeight, elementCell.rowStart,
                    elementCell.rowStart + this.footerHeight );
            }
        }
    }

    /**
     * Turns the grid into row chains in rowList2, one entry per grid row. Each covering cell is
     * emitted once at its first column, with one style per covered column built from the lines
     * around it. Empty slots get a styled blank cell only when a line touches them.
     */
    private void buildBorderRows() {
        if ( this.rowList2 == null ) {
            this.rowList2 = new ObjectList();
        }
        else {
            this.rowList2.clear();
        }
        for ( int i = this.borderLeftColor; i < this.borderRightColor; ++i ) {
            this.rowList2.add( null );
        }
        for ( int j = this.borderLeftColor; j < this.borderRightColor; ++j ) {
            final boolean b = j >= this.borderRightColor - 1;
            int row = 0;
            int col = 0;
            // row and col take the pendingTexts values at j and j + 1; they are equal at the last
            // entry and 0 beyond the list.
            if ( j < this.pendingTexts.size() ) {
                row = this.pendingTexts.get( j );
                if ( j < this.pendingTexts.size() - 1 ) {
                    col = this.pendingTexts.get( j + 1 );
                }
                else {
                    col = row;
                }
            }
            for ( int k = this.borderTopColor; k < this.borderBottomColor; ++k ) {
                final boolean b2 = k >= this.borderBottomColor - 1;
                final int toLocalY = toLocalY( k );
                final LayoutCell layoutCell = this.cells2[j][toLocalY];
                final LayoutGrid layoutGrid = this.verticalGrids[j][toLocalY];
                final LayoutGrid layoutGrid2 = this.horizontalGrids[j][toLocalY];
                ExcelCell excelCell;
                if ( layoutCell != null && LayoutCell.getElement( layoutCell ) != null
                    && LayoutCell.isVisible( layoutCell ) ) {
                    if ( k != ElementCell.getGridColStart( LayoutCell.getElement( layoutCell ) ) ) {
                        continue;
                    }
                    // On the cell's first row, the top and bottom line widths and indexes of each
                    // covered column are taken and their slots cleared, so neighbouring blank
                    // cells do not repeat them.
                    if ( j == ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) ) ) {
                        final int n2 = ElementCell.getGridColEnd( LayoutCell.getElement( layoutCell ) )
                            - ElementCell.getGridColStart( LayoutCell.getElement( layoutCell ) );
                        final int n3 = ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) )
                            - ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) );
                        ElementCell.setBorders( LayoutCell.getElement( layoutCell ), new BorderAdornmentArray() );
                        BorderAdornmentArray.resetArrays( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                            n2 );
                        BorderAdornmentArray.setVertical( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                            true );
                        for ( int l = 0; l < n2; ++l ) {
                            BorderAdornmentArray
                                .getWidths( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgSpan(
                                    j, toLocalY + l );
                            BorderAdornmentArray
                                .getIndexes( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgIndex(
                                    j, toLocalY + l );
                            clearBgGrid( j, toLocalY + l );
                            BorderAdornmentArray
                                .getSpans( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgSpan(
                                    j + n3, toLocalY + l );
                            BorderAdornmentArray
                                .getLastIndexes( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) )[l] = getBgIndex(
                                    j + n3, toLocalY + l );
                            clearBgGrid( j + n3, toLocalY + l );
                            BorderAdornmentArray.setCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                                n2 );
                        }
                    }
                    else {
                        if ( layoutCell == null || LayoutCell.getElement( layoutCell ) == null
                            || ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) == null ) {
                            ReportLogger.logError( "cell value null" );
                        }
                        BorderAdornmentArray.setVertical( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                            false );
                    }
                    if ( j == ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) ) - 1 ) {
                        BorderAdornmentArray
                            .setHorizontal( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ), true );
                    }
                    else {
                        BorderAdornmentArray
                            .setHorizontal( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ), false );
                    }
                    // The left and right lines of this row are taken for the first and last
                    // covered column.
                    BorderAdornmentArray.setFirstIndex( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                        getBorderSpan( j, toLocalY ) );
                    BorderAdornmentArray.setLastIndex( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                        getBorderIndex( j, toLocalY ) );
                    clearBorderGrid( j, toLocalY );
                    BorderAdornmentArray.setFirstCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                        getBorderSpan( j,
                            toLocalY + BorderAdornmentArray
                                .getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) ) );
                    BorderAdornmentArray.setLastCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                        getBorderIndex( j,
                            toLocalY + BorderAdornmentArray
                                .getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) ) );
                    clearBorderGrid( j,
                        toLocalY + BorderAdornmentArray
                            .getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) );
                    final int[] arrayKeys = attributeKeys(
                        ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ),
                        ElementCell.getAttribute( LayoutCell.getElement( layoutCell ) ), LayoutCell.getGridIndex( layoutCell ) );
                    // Merged slots emit a cell by their kind: a VCell becomes a value cell, other
                    // kinds a blank cell of type 21. Slots that are not merged emit a hidden blank
                    // cell.
                    switch ( LayoutCell.isMerged( layoutCell ) ? ElementCell.getKind( LayoutCell.getElement( layoutCell ) ) : 2 ) {
                        case 1: {
                            final VCell vCell;
                            final int contentType = ( vCell = (VCell)LayoutCell.getElement( layoutCell ) ).contentType;
                            excelCell = new ExcelCell( row, col, arrayKeys, contentType, vCell.value, vCell.text,
                                vCell.alignment, vCell.wrapText );
                            excelCell.styleIndex = vCell.format;
                            break;
                        }
                        case 2: {
                            excelCell = new ExcelCell( row, col, arrayKeys, 21, null, null, 0, false );
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    if ( LayoutCell.getElement( layoutCell ) != null ) {
                        excelCell.locked = LayoutCell.getElement( layoutCell ).merged;
                    }
                    excelCell.rowIndex = k;
                    excelCell.borderStyle = BorderAdornmentArray
                        .getCount( ElementCell.getBorders( LayoutCell.getElement( layoutCell ) ) ) - 1;
                    // lastRow holds the number of extra rows the cell spans, at least 0.
                    if ( LayoutCell.isMerged( layoutCell ) ) {
                        excelCell.lastRow = ElementCell.getGridRowEnd( LayoutCell.getElement( layoutCell ) )
                            - ElementCell.getGridRowStart( LayoutCell.getElement( layoutCell ) ) - 1;
                        if ( excelCell.lastRow < 0 ) {
                            excelCell.lastRow = 0;
                        }
                    }
                    else {
                        excelCell.visible = false;
                    }
                }
                else {
                    // An empty slot only needs a cell when a line still borders it, including the
                    // line below the last row or right of the last column.
                    final boolean b3 = layoutGrid != null && !LayoutGrid.isFlag( layoutGrid )
                        && LayoutGrid.getSpan( layoutGrid ) != 0 && LayoutGrid.getIndex( layoutGrid ) != -1;
                    final boolean b4 = layoutGrid2 != null && !LayoutGrid.isFlag( layoutGrid2 )
                        && LayoutGrid.getSpan( layoutGrid2 ) != 0 && LayoutGrid.getIndex( layoutGrid2 ) != -1;
                    boolean b5 = false;
                    if ( b ) {
                        final LayoutGrid layoutGrid3;
                        b5 = ( ( layoutGrid3 = this.horizontalGrids[j + 1][toLocalY] ) != null
                            && LayoutGrid.getSpan( layoutGrid3 ) != 0
                            && LayoutGrid.getIndex( layoutGrid3 ) != -1 );
                    }
                    else if ( b2 ) {
                        final LayoutGrid layoutGrid3;
                        b5 = ( ( layoutGrid3 = this.verticalGrids[j][toLocalY + 1] ) != null
                            && LayoutGrid.getSpan( layoutGrid3 ) != 0
                            && LayoutGrid.getIndex( layoutGrid3 ) != -1 );
                    }
                    int index = ( layoutCell != null ) ? LayoutCell.getGridIndex( layoutCell ) : -1;
                    if ( index == -1 && !b3 && !b4 && !b5 ) {
                        continue;
                    }
                    BorderAdornment.initAll( this.borderAdornment, getBorderSpan( j, toLocalY ),
                        getBgSpan( j, toLocalY ), getBorderSpan( j, toLocalY + 1 ), getBgSpan( j + 1, toLocalY ),
                        getBorderIndex( j, toLocalY ), getBgIndex( j, toLocalY ), getBorderIndex( j, toLocalY + 1 ),
                        getBgIndex( j + 1, toLocalY ), true, getBorderCount( j, toLocalY ), getBgCount( j, toLocalY ),
                        getBorderCount( j, toLocalY + 1 ), getBgCount( j + 1, toLocalY ) );
                    final int borderStyleKey = borderStyleKey( this.borderAdornment, index );
                    ( excelCell = new ExcelCell( borderStyleKey ) ).rowIndex = k;
                    excelCell.row = row;
                    excelCell.column = col;
                    markGridsDirty( j, toLocalY );
                }
                // With outline groups, every cell carries the current row count.
                if ( this.groupEnabled ) {
                    excelCell.setDecimals( getRowCount() );
                }
                // each row holds a chain of cells linked through nextCell
                ExcelCell excelCell2;
                if ( ( excelCell2 = (ExcelCell)this.rowList2.get( j ) ) == null ) {
                    this.rowList2.set( excelCell, j );
                }
                else {
                    ExcelCell excelCell3 = null;
                    boolean locked = excelCell2.locked;
                    while ( excelCell2 != null ) {
                        if ( excelCell.rowIndex < excelCell2.rowIndex ) {
                            if ( excelCell3 == null ) {
                                this.rowList2.set( excelCell, j );
                                if ( locked ) {
                                    excelCell.locked = true;
                                }
                            }
                            else {
                                excelCell3.nextCell = excelCell;
                                if ( excelCell.locked ) {
                                    excelCell3.locked = true;
                                }
                            }
                            excelCell.nextCell = excelCell2;
                        }
                        excelCell3 = excelCell2;
                        excelCell2 = excelCell2.nextCell;
                    }
                    if ( excelCell2 == null ) {
                        excelCell3.nextCell = excelCell;
                    }
                }
            }
        }
        // Grid rows that produced no cell are removed, so rowList2 holds only non-empty rows.
        for ( int n4 = this.rowList2.size() - 1; n4 >= 0; --n4 ) {
            if ( this.rowList2.get( n4 ) == null ) {
                this.rowList2.remove( n4 );
            }
        }
    }

    /**
     * Flags the four lines around a slot as used, so they are not emitted again.
     */
    private void markGridsDirty( final int n, final int n2 ) {
        if ( this.horizontalGrids[n][n2] != null ) {
            LayoutGrid.setFlag( this.horizontalGrids[n][n2], true );
        }
        if ( this.horizontalGrids[n + 1][n2] != null ) {
            LayoutGrid.setFlag( this.horizontalGrids[n + 1][n2], true );
        }
        if ( this.verticalGrids[n][n2] != null ) {
            LayoutGrid.setFlag( this.verticalGrids[n][n2], true );
        }
        if ( this.verticalGrids[n][n2 + 1] != null ) {
            LayoutGrid.setFlag( this.verticalGrids[n][n2 + 1], true );
        }
    }

    /**
     * Tries each slot still owned by the cell and keeps the start with the largest area. The
     * rectangle holds column, row, column count and row count.
     */
    private Rectangle findSpanRect( final ElementCell elementCell, final LayoutGrid[][] array, final LayoutGrid[][] array2 ) {
        Rectangle rectangle = null;
        int n = 0;
        final int toLocalY = toLocalY( elementCell.colStart );
        final int toLocalY2 = toLocalY( elementCell.colEnd );
        for ( int i = toLocalY; i < toLocalY2; ++i ) {
            for ( int j = elementCell.rowStart; j < elementCell.rowEnd; ++j ) {
                if ( elementCell == LayoutCell.getElement( this.cells2[j][i] ) ) {
                    int computeSpanArea;
                    if ( ( computeSpanArea = computeSpanArea( elementCell, j, i, elementCell.rowEnd - 1, toLocalY2 - 1,
                            array, array2 ) ) > n ) {
                        if ( rectangle == null ) {
                            rectangle = new Rectangle();
                        }
                        n = computeSpanArea;
                        rectangle.x = i;
                        rectangle.y = j;
                        rectangle.width = this.headerHeight;
                        rectangle.height = this.footerHeight;
                    }
                }
            }
        }
        return rectangle;
    }

    /**
     * Finds the largest rectangle from (n, n2) within the cell. Each row counts owned columns with
     * no line between them, and the widths are made non-increasing, so 4, 5, 2, 3 become 4, 4, 2,
     * 2. Each prefix of rows is scored as width in column positions times height in pendingTexts
     * units. headerHeight gets the best column count and footerHeight its row count, copied to the
     * parent in a subreport.
     */
    private int computeSpanArea(
        final ElementCell elementCell, final int n, final int n2, final int n3, final int n4, final LayoutGrid[][] array,
        final LayoutGrid[][] array2 ) {
        int n5 = 0;
        this.footerHeight = ( this.headerHeight = 0 );
        final int[] array3 = new int[n3 - n + 1];
        for ( int i = n; i <= n3; ++i ) {
            int n6 = n2;
            while ( n6 <= n4 && elementCell == LayoutCell.getElement( this.cells2[i][n6] )
                    && ( i == n || array2 == null || array2[i][n6] == null
                            || !LayoutGrid.isValid( array2[i][n6] ) )
                    && ( n6 == n2 || array == null || array[i][n6] == null
                            || !LayoutGrid.isValid( array[i][n6] ) ) ) {
                ++n6;
            }
            array3[i - n] = n6 - n2;
        }
        int n7 = array3[0];
        for ( int j = 1; j <= n3 - n; ++j ) {
            if ( array3[j] > n7 ) {
                array3[j] = n7;
            }
            else {
                n7 = array3[j];
            }
        }
        final int item = this.pendingTexts.get( n );
        final int rowPosition = rowPosition( n2 );
        for ( int k = n; k <= n3; ++k ) {
            // cellCache must have more than k + 1 entries; otherwise a RuntimeException ends the
            // export.
            if ( this.cellCache.size() <= k + 1 ) {
                ReportLogger.logWarning( "invalid size: " + this.cellCache.size() + " <= " + ( k + 1 ) );
                throw new RuntimeException( "invalid size..." );
            }
            final int n8 = this.pendingTexts.get( k + 1 ) - item;
            final int n9;
            final int n10 = ( n9 = rowPosition( n2 + array3[k - n] ) - rowPosition ) * n8;
            if ( n10 > n5 ) {
                n5 = n10;
                this.headerHeight = array3[k - n];
                this.footerHeight = k + 1 - n;
                if ( this.subreportLevel != 0 ) {
                    ( (ExportContext)getParentContext() ).headerHeight = this.headerHeight;
                    ( (ExportContext)getParentContext() ).footerHeight = this.footerHeight;
                }
            }
        }
        return n5;
    }

    /**
     * Column boundary for a local index, extrapolated by columnGap beyond the last one. Example:
     * last index 5 at 6000 and gap 1000 give 8000 for index 7.
     */
    private int rowPosition( final int n ) {
        int i = n + this.borderTopColor;
        final int n2 = this.cellStyles.size() - 1;
        final int n3 = ( i > n2 ) ? ( this.cellStyles.get( n2 ) + this.columnGap * ( i - n2 ) ) : this.cellStyles.get( i );
        return n3;
    }

    /**
     * Style index for a blank cell with the four lines held in borderAdornment; n is the layout
     * index, or -1 for none.
     */
    private int borderStyleKey( final BorderAdornment borderAdornment, final int n ) {
        final int packBorderColors = CellFormat.packBorderColors( n, -1, false );
        final boolean b = n != -1;
        final int findOrAddStyle = this.findOrAddStyle( 0, 0, 1, 0, 0, CellFormat.packCellKey(
            BorderAdornment.getTopValue( borderAdornment ), BorderAdornment.getBottomValue( borderAdornment ),
            BorderAdornment.getLeftValue( borderAdornment ), BorderAdornment.getRightValue( borderAdornment ) ),
            CellFormat.packFlags( borderAdornment.topStyle, borderAdornment.bottomStyle, false, false ),
            CellFormat.packBorderKey( borderAdornment.leftStyle, borderAdornment.rightStyle, -1, 0, b ? 1 : 0 ),
            packBorderColors );
        return findOrAddStyle;
    }

    /**
     * Missing attributes count as 0 and not wrapped.
     */
    private int[] attributeKeys( final BorderAdornmentArray borderAdornmentArray, final CellAttribute cellAttribute,
            final int n ) {
        return arrayKeys( borderAdornmentArray, ( cellAttribute != null ) ? CellAttribute.getWidth( cellAttribute ) : 0,
            ( cellAttribute != null ) ? CellAttribute.getHeight( cellAttribute ) : 0,
            ( cellAttribute != null ) ? CellAttribute.getAlignment( cellAttribute ) : 0,
            ( cellAttribute != null ) ? CellAttribute.getFontStyle( cellAttribute ) : 0,
            ( cellAttribute != null ) ? CellAttribute.isWrapped( cellAttribute ) : false, n );
    }

    /**
     * One style per covered column: the first column adds the left line and the last the right
     * line. Top values apply only when the array is marked vertical, which buildBorderRows does on
     * the cell's first row. Bottom values apply only when it is marked horizontal, on the cell's
     * last row.
     */
    private int[] arrayKeys( final BorderAdornmentArray borderAdornmentArray, final int n, final int n2,
            final int n3, final int n4, final boolean b, final int n5 ) {
        final int[] array = new int[BorderAdornmentArray.getCount( borderAdornmentArray )];
        final int packBorderColors = CellFormat.packBorderColors( n5, -1, false );
        final int packTextFormat = CellFormat.packTextFormat( n3, 0, n4, b );
        final int defaultFlags = CellFormat.defaultFlags();
        final boolean b2 = n5 != -1;
        for ( int i = 0; i < BorderAdornmentArray.getCount( borderAdornmentArray ); ++i ) {
            int lastIndex2 = 0;
            int lastIndex = -1;
            int lastCount2 = 0;
            int lastCount = -1;
            int width = 0;
            int index = -1;
            int span = 0;
            int lastIndex3 = -1;
            if ( i == 0 ) {
                lastIndex2 = BorderAdornmentArray.getFirstIndex( borderAdornmentArray );
                lastIndex = BorderAdornmentArray.getLastIndex( borderAdornmentArray );
            }
            if ( i == BorderAdornmentArray.getCount( borderAdornmentArray ) - 1 ) {
                lastCount2 = BorderAdornmentArray.getFirstCount( borderAdornmentArray );
                lastCount = BorderAdornmentArray.getLastCount( borderAdornmentArray );
            }
            if ( BorderAdornmentArray.isVertical( borderAdornmentArray ) ) {
                width = BorderAdornmentArray.getWidths( borderAdornmentArray )[i];
                index = BorderAdornmentArray.getIndexes( borderAdornmentArray )[i];
            }
            if ( BorderAdornmentArray.isHorizontal( borderAdornmentArray ) ) {
                span = BorderAdornmentArray.getSpans( borderAdornmentArray )[i];
                lastIndex3 = BorderAdornmentArray.getLastIndexes( borderAdornmentArray )[i];
            }
            array[i] = this.findOrAddStyle( n, n2, 1, packTextFormat, defaultFlags,
                CellFormat.packCellKey( lastIndex2, lastCount2, width, span ),
                CellFormat.packFlags( lastIndex, lastCount, false, false ),
                CellFormat.packBorderKey( index, lastIndex3, -1, 0, b2 ? 1 : 0 ), packBorderColors );
        }
        return array;
    }

    // returns the position of the matching style, offset by 15
    private int findOrAddStyle(
        final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8,
        final int n9 ) {
        // A new format is appended, so each distinct combination is stored once.
        for ( int i = 0; i < this.borderStyles.size(); ++i ) {
            CellFormat cellFormat;
            if ( ( cellFormat = (CellFormat)this.borderStyles.get( i ) ).matchesFull( n, n2, n3, n4, n5, n6, n7, n8, n9 ) ) {
                return i + 15;
            }
        }
        final CellFormat cellFormat = new CellFormat( n, n2, n3, n4, n5, n6, n7, n8, n9 );
        this.borderStyles.add( cellFormat );
        return this.borderStyles.size() - 1 + 15;
    }

    /**
     * Draws the lines along both edge rows.
     */
    private void addAdornmentLines(
        final BorderAdornment borderAdornment, final int n, final int n2, final SectionRow sectionRow,
        final SectionRow sectionRow2, final boolean b ) {
        this.addAdornmentLinesEx( borderAdornment, n, n2, sectionRow, sectionRow2, b, true, true );
    }

    /**
     * With distinct top and bottom rows, the left value gives a line along the top row over
     * columns n to n2 (only if b2). The top value gives a line down column n and the bottom value
     * one down column n2. The right value gives a line along the bottom row (only if b3) and is
     * the only line possible when both rows are the same; b marks each line as merged.
     */
    private void addAdornmentLinesEx(
        final BorderAdornment borderAdornment, final int n, final int n2, final SectionRow sectionRow,
        final SectionRow sectionRow2, final boolean b, final boolean b2, final boolean b3 ) {
        if ( borderAdornment == null ) {
            return;
        }
        final boolean b4;
        if ( ( b4 = ( sectionRow == sectionRow2 ) ) == false ) {
            if ( b2 && BorderAdornment.getLeftValue( borderAdornment ) != 0 ) {
                LineCell lineCell;
                LineCell.setVisible( lineCell = new LineCell( borderAdornment.leftStyle, borderAdornment.getLeft(), n,
                    n2, sectionRow, sectionRow ), false );
                lineCell.merged = b;
                this.addCell( lineCell );
            }
            if ( BorderAdornment.getTopValue( borderAdornment ) != 0 ) {
                LineCell lineCell;
                LineCell.setVisible( lineCell = new LineCell( borderAdornment.topStyle, borderAdornment.getTop(), n, n,
                    sectionRow, sectionRow2 ), true );
                lineCell.merged = b;
                this.addCell( lineCell );
            }
            if ( BorderAdornment.getBottomValue( borderAdornment ) != 0 ) {
                LineCell lineCell;
                LineCell.setVisible( lineCell = new LineCell( borderAdornment.bottomStyle, borderAdornment.getBottom(),
                    n2, n2, sectionRow, sectionRow2 ), true );
                lineCell.merged = b;
                this.addCell( lineCell );
            }
        }
        if ( b3 && BorderAdornment.getRightValue( borderAdornment ) != 0 ) {
            LineCell lineCell;
            LineCell.setVisible( lineCell = new LineCell( borderAdornment.rightStyle, borderAdornment.getRight(), n,
                n2, sectionRow2, sectionRow2 ), false );
            lineCell.merged = b;
            this.addCell( lineCell );
        }
    }

    /** The cell kind of background cells. */
    private static final int CELL_BG = 2;

    private static int red;

    /**
     * Four line values with styles and adjustments. Unless fixed is set, the getters turn each
     * value into a row through getCellRow with its adjustment.
     */
    final class BorderAdornment {

        private final ExportContext context = ExportContext.this;
        private boolean fixed = false;

        int topStyle = -1;
        int leftStyle = -1;
        int bottomStyle = -1;
        int rightStyle = -1;

        private int topVal;
        private int leftVal;
        private int bottomVal;
        private int rightVal;

        int topAdjust;
        int leftAdjust;
        int bottomAdjust;
        int rightAdjust;

        /**
         * Creates an empty instance of BorderAdornment.
         */
        BorderAdornment() {
        }

        /**
         * Creates a copy of the given BorderAdornment.
         *
         * @param source BorderAdornment the source instance.
         */
        BorderAdornment(BorderAdornment source) {
            assign(source.topVal, source.leftVal, source.bottomVal, source.rightVal,
                    source.topStyle, source.leftStyle, source.bottomStyle, source.rightStyle,
                    source.fixed, source.topAdjust, source.leftAdjust, source.bottomAdjust, source.rightAdjust);
        }

        /**
         * All four sides share one style and one adjustment.
         */
        BorderAdornment(int top, int left, int bottom, int right, int style, boolean fixed,
                int adjust) {
            setWidths(top, left, bottom, right, style, fixed, adjust);
        }

        final void copyTo(BorderAdornment target) {
            target.assign(topVal, leftVal, bottomVal, rightVal, topStyle, leftStyle, bottomStyle, rightStyle, fixed,
                    topAdjust, leftAdjust, bottomAdjust, rightAdjust);
        }

        private void setWidths(int top, int left, int bottom, int right, int style, boolean fixed, int adjust) {
            assign(top, left, bottom, right, style, style, style, style, fixed, adjust, adjust, adjust, adjust);
        }

        private void assign(int topV, int leftV, int bottomV, int rightV, int topS, int leftS, int bottomS, int rightS,
                boolean fixed, int topA, int leftA, int bottomA, int rightA) {
            topStyle = topS;
            leftStyle = leftS;
            bottomStyle = bottomS;
            rightStyle = rightS;
            topVal = topV;
            leftVal = leftV;
            bottomVal = bottomV;
            rightVal = rightV;
            this.fixed = fixed;
            topAdjust = topA;
            leftAdjust = leftA;
            bottomAdjust = bottomA;
            rightAdjust = rightA;
        }

        final int getTop() {
            return fixed ? topVal : context.getCellRow(topVal, topAdjust);
        }

        final int getLeft() {
            return fixed ? leftVal : context.getCellRow(leftVal, leftAdjust);
        }

        final int getBottom() {
            return fixed ? bottomVal : context.getCellRow(bottomVal, bottomAdjust);
        }

        final int getRight() {
            return fixed ? rightVal : context.getCellRow(rightVal, rightAdjust);
        }

    }

    /**
     * Base of all placed cells: kind 1 value, 2 background, 3 line. colStart, colEnd, rowStart and
     * rowEnd give its layout range, the grid fields the range it finally occupies after merging,
     * and origin is a text label for toString.
     */
    class ElementCell {

        private int kind;

        int colStart;
        int colEnd;
        int rowStart;
        int rowEnd;
        SectionRow startRow;
        SectionRow endRow;

        private int gridColStart;
        private int gridColEnd;
        private int gridRowStart;
        private int gridRowEnd;

        int top;
        int height;

        boolean merged;

        int order = -1;

        private CellAttribute attribute;

        private BorderAdornmentArray borders;

        BorderAdornment adornment;
        private final ExportContext layout = ExportContext.this;

        String origin;

        ElementCell(CellAttribute attribute, int order, int colStart, int colEnd, int top, int height, int type) {
            this.attribute = attribute;
            this.order = order;
            this.colStart = colStart;
            this.colEnd = colEnd;
            this.top = top;
            this.height = height;
            this.kind = type;

            origin = "" + calculateFooterHeight();
        }

        ElementCell(CellAttribute attribute, int order, int colStart, int colEnd, SectionRow startRow, SectionRow endRow,
                int type) {
            this.attribute = attribute;
            this.order = order;
            this.colStart = colStart;
            this.colEnd = colEnd;
            this.startRow = startRow;
            this.endRow = endRow;
            this.kind = type;
            // With rows given, top and height follow from the rows' top values.
            this.top = startRow.top;
            this.height = endRow.top - startRow.top;

            origin = "" + calculateFooterHeight();
        }

        /**
         * Rows are checked from rowStart to gridRowEnd and columns from colStart to gridColEnd,
         * mixing the start of the layout range with the end of the occupied range.
         */
        private boolean contains(int row, int col) {
            if (row >= rowStart && row < gridRowEnd) {
                if (col >= colStart && col < gridColEnd) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Determines whether the range of cells covered by this cell is already taken by another layout cell or by a
         * grid line inside the range. The grids are only checked if they are not null.
         *
         * @param cells the layout cells which should be checked for conflicts.
         * @param vgrids the grids checked at all columns of the range except the first one.
         * @param hgrids the grids checked at all rows of the range except the first one.
         * @return true if a conflict was found
         */
        private boolean hasConflict(LayoutCell[][] cells, LayoutGrid[][] vgrids, LayoutGrid[][] hgrids) {
            int y = layout.getLocalY(colStart);
            int yEnd = layout.getLocalY(colEnd);
            for (int x = rowStart; x < rowEnd; x++) {
                for (int row = y; row < yEnd; row++) {
                    if (cells[x][row] != null && this != cells[x][row].element) {
                        return true;
                    }
                    if (!(vgrids == null || row == y || vgrids[x][row] == null) && vgrids[x][row].valid) {
                        return true;
                    }
                    if (!(hgrids == null || x == rowStart || hgrids[x][row] == null)
                            && hgrids[x][row].valid) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Release this cell from the export layout table of the outer class. Set the visible flag of the layout cells
         * which are occupied by this cell to false.
         */
        private void release() {
            // A subreport works on the main context's grid.
            if (layout.inheritLevel != 0) {
                layout.cells2 = ((ExportContext) layout.getParentContext()).cells2;
            }
            int yStart = layout.getLocalY(colStart);
            int yEnd = layout.getLocalY(colEnd);
            for (int row = rowStart; row < rowEnd; row++) {
                for (int column = yStart; column < yEnd; column++) {
                    if (this == layout.cells2[row][column].element) {
                        layout.cells2[row][column].visible = false;
                    }
                }
            }

        }

        /**
         * Takes the layout cells in the given range, marks them as visible and the first of them as merged, and
         * removes the grid lines inside the range.
         *
         * @param xStart the first column of the range.
         * @param xEnd the end column of the range.
         * @param yStart the first row of the range.
         * @param yEnd the end row of the range.
         * @throws RuntimeException if the range does not lie inside this cell
         */
        private void occupy(int xStart, int xEnd, int yStart, int yEnd) {
            if (!contains(yStart, xStart + layout.getRowOffset())
                    || !contains(yEnd - 1, xEnd - 1 + layout.getRowOffset())) {
                throw new RuntimeException("invalid cell dimensions");
            }
            if (layout.inheritLevel != 0) {
                layout.cells = ((ExportContext) layout.getParentContext()).cells;
                layout.borderH = getBorderGrids((ExportContext) layout.getParentContext());
                layout.borderV = getBgGrids((ExportContext) layout.getParentContext());
            }
            // The top-left slot is marked merged, and the spans of lines inside the range are set
            // to 0.
            layout.cells[yStart][xStart].merged = true;
            for (int row = yStart; row < yEnd; row++) {
                for (int x = xStart; x < xEnd; x++) {
                    layout.cells[row][x].visible = true;

                    if (x < xEnd - 1 && getBorderGrids(layout)[row][x + 1] != null) {
                        getBorderGrids(layout)[row][x + 1].span = 0;
                    }
                    if (row < yEnd - 1 && getBgGrids(layout)[row + 1][x] != null) {
                        getBgGrids(layout)[row + 1][x].span = 0;
                    }
                }
            }

            // Occupied columns are stored in absolute form by adding the row offset back.
            this.gridColStart = xStart + layout.getRowOffset();
            this.gridColEnd = xEnd + layout.getRowOffset();
            this.gridRowStart = yStart;
            this.gridRowEnd = yEnd;
        }

        @Override
        public String toString() {
            if (origin != null) {
                return "Origin: " + origin;
            }
            return "Origin unknown";
        }
    }

    /**
     * Style inputs of a value cell: fontStyle is the text rotation, width the font height, and
     * height comes from getValueHeight, or 0 for text (11).
     */
    final class CellAttribute {

        private int width;
        private int height;

        private int alignment;

        private int fontStyle;

        private boolean selected;

        CellAttribute(AbstractFontElement element, int valueType, int alignment) {
            this.fontStyle = CellUtil.getTextRotation((TextProperties) element);
            this.alignment = alignment;
            this.width = getFontHeight(element);
            this.height = valueType == 11 ? 0
                    : getValueHeight((AbstractValueElement) element, valueType);
        }

        CellAttribute(int alignment, int fontStyle, int width, int height) {
            this.fontStyle = fontStyle;
            this.alignment = alignment;
            this.width = width;
            this.height = height;
        }

    }

    /**
     * Column positions of an element that repeats across columns or sections, stored as one value
     * or as arrays of 1 to 3 dimensions indexed by repetition. It holds x positions first; resolve
     * then replaces them with column indexes plus baseOffset. depth counts the indexes a lookup
     * uses, and extraDepth the inner dimensions that lookupArray returns whole.
     */
    final class MPositions {
        private int depth;

        private int extraDepth;

        /**
         * The values in the one-dimensional case.
         */
        private int[] values1D;

        /**
         * The values in the three-dimensional case.
         */
        private int[][][] values3D;

        private int[][] values2D;

        /**
         * The value for the single value case.
         */
        private int value;

        /**
         * True if the indexes in the value arrays have already been converted to array indexes resolved in the
         * cellStyles array.
         */
        private boolean resolved = false;
        private int resolvedIndex;
        private final ExportContext owner = ExportContext.this;

        /**
         * Creates a new instance.
         *
         * @param depth the number of dimensions.
         */
        MPositions(int depth) {
            this.depth = depth;
        }

        /**
         * Creates a deep copy of this object.
         *
         * @return the new MPositions instance.
         */
        private MPositions copy() {
            // Deep copy of whichever array is active for depth + extraDepth.
            MPositions result = owner.new MPositions(depth);
            result.extraDepth = extraDepth;
            switch (depth + extraDepth) {
                case 0:
                    result.value = value;
                    break;
                case 1:
                    result.values1D = new int[values1D.length];
                    for (int x = 0; x < values1D.length; x++) {
                        result.values1D[x] = values1D[x];
                    }
                    break;
                case 2:
                    result.values2D = new int[values2D.length][values2D[0].length];
                    for (int x = 0; x < values2D.length; x++) {
                        for (int y = 0; y < values2D[x].length; y++) {
                            result.values2D[x][y] = values2D[x][y];
                        }
                    }
                    break;
                case 3:
                    result.values3D = new int[values3D.length][values3D[0].length][values3D[0][0].length];
                    for (int x = 0; x < values3D.length; x++) {
                        for (int y = 0; y < values3D[x].length; y++) {
                            for (int z = 0; z < values3D[x][y].length; z++) {
                                result.values3D[x][y][z] = values3D[x][y][z];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return result;
        }

        /**
         * Adds the given values to the existing internal values in an additional dimension.
         *
         * @param input the values to incorporate.
         * @param third true if the extra depth should be counted up, false if the depth should be counted up.
         */
        private void extend(int[] input, boolean third) {
            // Combines every stored position with every input offset in a new inner dimension.
            // Example: 100 and 200 extended by 0 and 1000 give [[100, 1100], [200, 1200]]. third
            // counts the new dimension in extraDepth instead of depth, and a single value is
            // replaced by the input rather than combined.
            switch (depth) {
                case 0: // the single value case
                    values1D = input;
                    break;
                case 1: // array case
                    values2D = new int[values1D.length][input.length];
                    for (int row = 0; row < values1D.length; row++) {
                        for (int col = 0; col < input.length; col++) {
                            values2D[row][col] = values1D[row] + input[col];
                        }
                    }
                    values1D = null;
                    break;
                case 2: // sections of arrays case
                    values3D = new int[values2D.length][values2D[0].length][input.length];
                    for (int x = 0; x < values2D.length; x++) {
                        for (int y = 0; y < values2D[x].length; y++) {
                            for (int z = 0; z < input.length; z++) {
                                values3D[x][y][z] = values2D[x][y] + input[z];
                            }
                        }
                    }
                    values2D = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (third) {
                extraDepth++;
            } else {
                depth++;
            }
        }

        /**
         * Replaces the stored values by their index in the cellStyles array plus the base offset. Does nothing if
         * this was already done.
         */
        private void resolve() {
            // Runs once; getResolvedIndex requires it to have run and returns the first resolved
            // entry.
            if (resolved) {
                return;
            }

            switch (depth + extraDepth) {
                case 0:
                    resolvedIndex = value = (owner.cellStyles.indexOf(value)) + owner.baseOffset;
                    break;
                case 1:
                    if (values1D.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values1D.length; i++) {
                        int k = (owner.cellStyles.indexOf(values1D[i])) + owner.baseOffset;
                        values1D[i] = k;
                    }
                    resolvedIndex = values1D[0];
                    break;
                case 2:
                    if (values2D.length == 0 || values2D[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int z = 0; z < values2D.length; z++) {
                        for (int w = 0; w < values2D[z].length; w++) {
                            int k = (owner.cellStyles.indexOf(values2D[z][w])) + owner.baseOffset;
                            values2D[z][w] = k;
                        }
                    }
                    resolvedIndex = values2D[0][0];
                    break;
                case 3:
                    for (int x = 0, y; x < values3D.length; x++) {
                        for (y = 0; y < values3D[x].length; y++) {
                            for (int z = 0; z < values3D[x][y].length; z++) {
                                int k = (owner.cellStyles.indexOf(values3D[x][y][z])) + owner.baseOffset;
                                values3D[x][y][z] = k;
                            }
                        }
                    }
                    resolvedIndex = values3D[0][0][0];
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            resolved = true;
        }

        /**
         * Determines the array index to obtain the resolved cellStyles array.
         *
         * @return returns the resolved index value.
         */
        private int getResolvedIndex() {
            if (resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        /**
         * Returns the stored value for the given indexes. An index of -1 is not used.
         *
         * @param sectionsIndex the first index.
         * @param i the second index.
         * @param depth the assumed depth value.
         * @return the stored value.
         */
        private int lookup(int sectionsIndex, int i, int depth) {
            // depth must equal the map's depth. One dimension uses whichever index is not -1 and
            // throws if both or neither are given; two dimensions need both indexes.
            if (depth != this.depth) {
                throw new RuntimeException("false value of depth: " + this.depth + " : " + depth);
            }
            int result;

            switch (this.depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int k;
                    if (sectionsIndex != -1) {
                        k = sectionsIndex;
                        if (i != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else if (i != -1) {
                        k = i;
                    } else {
                        throw new RuntimeException("error in index");
                    }
                    result = values1D[k];
                    break;
                case 2: // two-dimensional
                    if (sectionsIndex != -1) {
                        k = sectionsIndex;
                        if (i != -1) {
                            result = values2D[k][i];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + this.depth);
            }
            return result;
        }

        /**
         * Returns a whole inner array: with two dimensions in total one index selects the row, and
         * with three both indexes are needed.
         */
        private int[] lookupArray(int groupIndex, int sortIndex, int depth) {
            int[] result = null;

            if (depth != this.depth) {
                throw new RuntimeException("false value of depth: " + this.depth + " : " + depth);
            }

            switch (this.depth + this.extraDepth) {
                case 0:
                case 1:
                    throw new RuntimeException("xls export: the value of depth is not valid: " + (this.depth + this.extraDepth));
                case 2:
                    int k;
                    if (groupIndex != -1) {
                        k = groupIndex;
                        if (sortIndex != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else if (sortIndex != -1) {
                        k = sortIndex;
                    } else {
                        throw new RuntimeException("error in index");
                    }
                    result = values2D[k];
                    break;
                case 3:
                    // three-dimensional case
                    if (groupIndex != -1) {
                        k = groupIndex;
                        if (sortIndex != -1) {
                            result = values3D[k][sortIndex];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + (this.depth + this.extraDepth));
            }
            return result;
        }

    }
}
