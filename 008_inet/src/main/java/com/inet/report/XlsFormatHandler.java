/*
 * Converts laid-out report sections into cells of an Excel workbook and writes the workbook as one
 * OLE stream. Fields, texts, lines, pictures, backgrounds and crosstab cells become ElementCell
 * objects anchored to SectionRow positions and collected in three containers. flushPendingRows
 * then numbers the rows, sizes the layout grids, places cells and border lines, finds merge spans
 * and builds per-row FormatOutput chains for writeRows. Text goes into a shared string table in
 * reportAttributes, which writeSstRecord emits with CONTINUE parts and an offset record. Subreport
 * handlers made by createChild share the root's buffers and redirect rows, strings, fonts and
 * section rows to it, and finishRun writes the remaining rows and the final stream.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.config.Configuration;
import com.inet.report.layout.ControlList;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.util.PdfBuffer;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.layout.LayoutElement;
import com.inet.report.permissions.PathPermissionException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import com.inet.report.permissions.PermissionException;
import com.inet.report.pool.FontPool;
import com.inet.report.util.FontUtils;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.LineBreakElement;
import com.inet.report.layout.TextChunk;
import java.util.Iterator;
import java.awt.Rectangle;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.DbPropertyKeys;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;
import com.inet.report.list.ElementList;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageLoader;
import java.awt.Color;
import java.util.Locale;

/**
 *  Converts the report layout into an Excel workbook.
 */
class XlsFormatHandler extends CrossTab {

    /**
     * Row of a section in the sheet.
     */
    static class SectionRow {
        /**
         * Vertical position of the row in report units. getSectionRow creates rows from a position
         * and reuses a row for any position within 80 of it, and buildRowLayout may pull a close
         * row up to the index of the row before it.
         */
        private int index;
        private int start;
        private int end;
        private int height;
        private int offset;

        SectionRow( int index ) {
            this.index = index;
        }

        private int rowNumber;

        private int level;

        private int flags;

        /**
         * Sheet row number assigned by evaluateSummaryFormulas or buildRowLayout.
         * computeCellBounds copies it into a cell's startRow and endRow, so two SectionRows folded
         * into one sheet row give their cells the same row number.
         */
        private int startPos;

        /**
         * Bit set of how cells use this row, OR-ed together by getSectionRow: 1 for a cell top, 2
         * for a cell bottom, and image cells add more bits. A bottom-only row (2) followed within
         * 150 by a top-only row (1) is folded into the earlier one during numbering.
         */
        private int endPos;

        /**
         * Number of cells starting here minus cells ending here. addRowEdge sets it from the image
         * cells for buildImageZones, and computeCumulativeRows afterwards resets it and recounts
         * it from the value cells.
         */
        private int delta;

        /**
         * Running sum of delta over all rows up to this one, so it tells how many value cells are
         * open across the row; computeZoneSegments looks for the rows with the lowest value inside
         * an image zone.
         */
        private int cumulativeDelta;
    }

    /**
     * Cell that holds a background of a section.
     */
    class BGCell extends ElementCell {
        /**
         * Builds a background cell from a y position and height; kind 2 marks it as background for
         * layoutCells and buildRowEntries.
         */
        BGCell( CellAttribute attribute, int index, int firstColumn, int lastColumn, int firstRow, int lastRow ) {
            super( attribute, index, firstColumn, lastColumn, firstRow, lastRow, 2, null, false );
        }

        /**
         * Builds a background cell between two section rows; text and merged become the cell's
         * text and printable flag.
         */
        BGCell( CellAttribute attribute, int index, int firstColumn, int lastColumn, SectionRow firstRow, SectionRow lastRow, String text, boolean merged ) {
            super( attribute, index, firstColumn, lastColumn, firstRow, lastRow, 2, text, merged );
        }
    }

    /**
     * Layout state of a single cell address.
     */
    static class LayoutCell {
        private ArrayList cells;
        /**
         * The cell that owns this grid position. placeCellInLayout lets a later cell take a
         * position over from an earlier one, and buildRowEntries writes the owner only once, at
         * its layout start column.
         */
        private ElementCell cell;
        private boolean filled = false;
        private boolean gridVisible = true;
        private int index = -1;

        /**
         * Returns owner, fill, grid and index fields to their defaults so allocateLayoutArrays can
         * reuse an array that is already large enough for the next block of rows.
         */
        private void reset() {
            cell = null;
            filled = false;
            gridVisible = true;
            index = -1;
            cells = null;
        }

        /**
         * Image cells whose top-left corner is this position. placeCell fills the list and the
         * second pass of buildRowEntries writes its entries after the normal cells of all rows.
         */
        private ArrayList cellList;

        /**
         * Set when a cell starts at this position; buildRowEntries then writes the owner by its
         * own kind with a row span, otherwise the position is written as a non-printable
         * background entry.
         */
        private boolean hasCell = false;

        /**
         * Starts true. markFilled clears it for positions the cell still owns, setMergeRange sets
         * it again across a merged range, and buildRowEntries only writes an owner at positions
         * where it is true.
         */
        private boolean empty = true;

        /**
         * Color index of a colored cell covering this position, or -1. buildRowEntries uses it to
         * decide whether an otherwise empty position still needs a fill entry.
         */
        private int borderEdge = -1;
    }

    /**
     * Border state of one edge of the grid.
     */
    static class LayoutGrid {
        private int style = 0;
        private int color = -1;
        private int width = 1;
        private boolean drawn = false;

        /**
         * Returns the edge to no style, no color, width 1 and not drawn. placeCellInLayout calls
         * it for edges inside a colored cell, and allocateLayoutArrays before it reuses the
         * arrays.
         */
        private void reset() {
            style = 0;
            color = -1;
            width = 1;
            drawn = false;
        }

        /**
         * An edge has a border only when both a style and a color are set; either one alone is
         * ignored.
         */
        private boolean hasBorder() {
            return style != 0 && color != -1;
        }

        /**
         * Line value stored by setGridSpan from a LineCell's lineWidth; zero means no line here.
         * setMergeRange clears it inside a merged range so no line is written through the merged
         * cell.
         */
        private int spanCount = 0;

        /**
         * Line index stored by setGridSpan from the LineCell's colorIndex slot, which holds the
         * line style; -1 means no line was set.
         */
        private int lineIndex = -1;

        /**
         * Read by getHorizontalFlag and getVerticalFlag when buildRowEntries assembles the borders
         * of a border-only entry.
         */
        private int scale = 1;

        /**
         * Set once the edge has been taken into a written cell's borders by markDirty,
         * markHorizontalChecked or markVerticalChecked, so buildRowEntries does not write the same
         * edge again as a border-only entry.
         */
        private boolean dirty = false;

        /**
         * An edge blocks merging only when it has both a nonzero span count and a line index;
         * overlapsOtherCells and computeSpanArea stop a span at such edges.
         */
        private boolean isActive() {
            return spanCount != 0 && lineIndex != -1;
        }
    }

    /**
     * Largest payload of one part of the string table. addStringTableEntry starts a CONTINUE part
     * with startContinueRecord when the bytes still to write do not fit, and writeSstRecord sizes
     * its offset record to the same limit: 1027 entries of 8 bytes plus a 2-byte header give 8218,
     * while 1028 entries in a CONTINUE part give exactly 8224.
     */
    private final static int MAX_CONTINUE1 = 8224;

    /**
     * The name of the sheet to be created.
     */
    private String sheetName = "Sheet"; // NON-NLS

    private static boolean currencyFormatDetected = true;

    /**
     * Not cleared anywhere in this class; while it is true layoutElement asks bandLayout for a
     * full layout of every element, whatever its can-grow state.
     */
    private boolean sheetNameSet = true;

    /**
     * Should each first group create a own sheet.
     */
    boolean firstGroupAsSheets;

    /**
     * The maximal group level to be created as sheets.
     */
    private int groupLevel;

    /**
     * Set by readUserProperties when group levels are requested; it turns on outline handling in
     * computeSectionLevel, finishSection and buildRowEntries.
     */
    boolean autoFit;

    private int fontIndexCache = -1;

    private int lastFontIndex = -1;

    private int xfIndex;

    private transient String cacheKey;

    /**
     * Set by checkGroupStart when a group after the first one starts. writeRows and addImageCell
     * hand it to the writer once and clear it right after, so only the next write opens the new
     * group's sheet.
     */
    private boolean groupChanged = false;

    /**
     * Outline level returned by getOutlineLevel on the root handler; nested handlers always ask
     * the root instead of using their own copy.
     */
    private int currentLevel;

    /**
     * Crosstabs of the report. layoutCrossTab stores the index of the crosstab being laid out in
     * firstRow, and renderGrid and layoutCrossTabColumn fetch the crosstab through that index.
     */
    private ObjectList crossTabs;

    private IntArrayList breakIndexes;

    /**
     * Holds the index of the current crosstab in crossTabs (layoutCrossTab) and is also set by
     * setBreakInfo; columnOffset multiplies it by the number of columns past the last column
     * bound.
     */
    private int firstRow = -1;

    private int endPage = -1;

    /**
     * Lowest y reached by crosstab columns. getSectionBottom and setSectionBottom always go to the
     * root handler's copy, so nested crosstabs raise the same value.
     */
    private int sectionBottom;

    private int baseHeight;

    /**
     * Reused list of text runs of the crosstab text cell being built by addTextCell.
     */
    private StringList cellTexts;

    /**
     * Holds workbook font indexes, one for each text run after the first, because
     * addStringTableEntry expects one font fewer than runs. addTextCell and renderBox fill it,
     * flushTextCell and resetLines clear it.
     */
    private IntList cellTextWidths;

    /**
     * Only set during collectSections to compute pages and sheets; it is dropped right after
     * layout().
     */
    private XlsLayout layout;

    private XlsWorkbook workbook;

    /** The currency symbol of the default locale. */
    private String currencySymbol = "";

    /** The currency fraction digits of the default locale. */
    private int currencyFractionDigits;

    /** Negative currency number style (0-3) */
    private int negativeStyle = 3;

    /**
     * Set by detectCurrencyFormat: 3 when the locale puts negative currency in parentheses, 2 when
     * the minus sign comes before the currency symbol in the suffix, otherwise it stays 1.
     */
    private int defaultLineWidth = 1;

    /**
     * Static, so the most recent detectCurrencyFormat of any handler decides it for all handlers.
     */
    static boolean negativeParenthesesUsed = false;

    /**
     * Index returned by the workbook's addExternalName in collectSections.
     */
    int currentSection2 = -1;

    /**
     * Plain text of the current cell when collectingText is false; renderBox appends to it and
     * flushTextCell writes it into the cell and clears it.
     */
    private StringBuffer textBuffer;

    private int columnOffset2;

    /**
     * Page break slots; the root fills them with -1, meaning no break, and createChild passes the
     * same array to subreports.
     */
    private int[] pageBreaks2;

    /**
     * Per-row chains of FormatOutput entries built by buildRowEntries, one slot per sheet row of
     * the current block, with empty rows removed afterwards. Children share the root's list, and
     * its size is the row count flushPendingRows and finishRun pass to writeRows.
     */
    private ObjectList elements = null;

    /**
     * Boundaries of the sheet rows, used by splitPosition and getRowOffset to turn a y position
     * into a row and an offset inside it.
     */
    private BoundaryList rowLayout;

    /**
     * Holds the top position of each sheet row of the current block, filled by buildRowLayout or
     * evaluateSummaryFormulas; the difference of two entries is a height, as used in
     * computeSpanArea.
     */
    private IntList rowHeights;

    /**
     * Cache from a y position to the SectionRow getSectionRow chose for it, so a repeated position
     * skips the search; cleared at each flush together with the rows.
     */
    private IntObjectMap positionMap2;

    private int[] currentIndexes;

    /**
     * The shared string table record data.
     */
    private PdfBuffer reportAttributes;

    /**
     * Hash codes of the strings in the shared string table.
     */
    private IntList columnPositions;

    /**
     * Texts of the strings in the shared string table.
     */
    private StringList columnTexts;

    /**
     * Font runs of the strings in the shared string table.
     */
    private IntArrayList pendingSpans;

    /**
     * Number of strings added to the shared string table.
     */
    private int blockCount = 0;

    /**
     * Stream positions of every eighth string in the shared string table.
     */
    private IntList columnStops;

    /**
     * Start positions of the records that hold the strings in columnStops.
     */
    private IntList columnStarts;

    /**
     * Start position of the current record part.
     */
    private int columnLimit;

    /**
     * Size of the current record part.
     */
    private int colIndex;

    /**
     * Reused buffer with the concatenated runs of the string being added. findStringIndex compares
     * against its content, so addStringTableEntry fills it before the lookup.
     */
    private StringBuffer formulaBuffer;

    private int columnCount = 0;

    private int baseY;

    private int baseX;

    /**
     * True for the root's first pass, which makes collectSections lift the paper height limit;
     * children copy it in createChild.
     */
    private boolean firstPass;

    /**
     * Crosstab background fallbacks: layoutCrossTabRows uses backgroundColor, or, when that is -1
     * in a non-zero layoutMode, altBackgroundColor and then fallbackBackgroundColor. layoutElement
     * also falls back to backgroundColor when the element has no back color.
     */
    private int backgroundColor = -1;

    private int altBackgroundColor = -1;

    private int fallbackBackgroundColor = -1;

    /**
     * Paper height and width read in collectSections; renderReport and advanceRow return them and
     * renderGroupHeaders overwrites the width.
     */
    private int maxRowIndex;

    private int maxColumnIndex;

    private Hashtable cellStyles;

    private Hashtable borderCache;

    private int pageIndex2;

    private int lineIndex;

    /**
     * Formatter created anew by each collectSections; layoutElement uses it to lay out an element
     * and write its text, and the resulting boxes arrive through renderBox.
     */
    private transient FieldFormatter bandLayout;

    /**
     * Set by layoutText; together with mergeableText it makes every line break in renderBox flush
     * the finished line as a cell of its own.
     */
    private transient boolean inTextBlock;

    /**
     * Start column of the current element from its LayoutBounds, used as cellX when the element
     * has no position table entry.
     */
    private transient int baseRow;

    /**
     * Column span value of the current element from its LayoutBounds, used by renderBox as
     * indexSpan when the element has no position table entry.
     */
    private transient int baseOffset = 0;

    /**
     * Holds the element's evaluated back color (loadCellMetrics), or backgroundColor when that is
     * -1; flushTextCell passes it as the color index of each text cell.
     */
    private transient int fontHeight;

    /**
     * Border widths top, left, bottom, right in slots 0 to 3, their colors in 4 to 7 (-1 where the
     * width is 0) and the cell padding in slot 8, all filled by loadCellMetrics.
     */
    private int[] cellMetrics = new int[9];

    /**
     * True when text runs are kept as separate entries with fonts in textLines for a rich string
     * table entry; false when plain text goes into textBuffer. layoutElement sets it unless the
     * element is a field and formatting is not forced.
     */
    transient boolean collectingText;

    private StringList textLines = new StringList();

    /**
     * Text style of the last line break box, used as the first argument of the CellAttribute built
     * by flushTextCell.
     */
    private transient int cellStyle = 0;

    /**
     * Set from a line break box; the next chunk that keeps together then starts a new cell, and
     * the next break chooses pendingStyle from it.
     */
    private transient boolean pendingBreak;

    /**
     * True for the first cell of an element; cleared after a line flush in renderBox so only the
     * first cell carries the element's top border.
     */
    private transient boolean hasTopBorder;

    /**
     * Y position where the next cell of the current element starts; flushTextCell moves it down by
     * rowHeight for every cell it adds.
     */
    private transient int cellTopOffset;

    /**
     * Height of the current text line: ascent plus descent plus leading of the chunk's font.
     */
    private transient int rowHeight;

    /**
     * Sum of the heights of all cells flushed for the current element; layoutElement uses it as
     * the element height when it exceeds the design height.
     */
    private transient int maxElementHeight;

    /**
     * Start column of the text cell being built in renderBox.
     */
    private transient int cellX;

    /**
     * Columns spanned by the text cell minus one; renderBox keeps it at 0 or more.
     */
    private transient int indexSpan;

    /**
     * Holds a y position after setCellPosition(Element), while renderBox sets it to the end column
     * of the text cell that flushTextCell then uses.
     */
    private transient int cellY;

    /**
     * Cell type for the next text cell: 51 when the text goes to the string table, 11 for plain
     * text.
     */
    private transient int pendingStyle;

    /**
     * Font index of the first run of the current cell, set when a cell starts in renderBox and
     * passed to flushTextCell.
     */
    private transient int pendingLineIndex;

    /**
     * Font index of the last run appended, or -1 after any break; a following chunk with the same
     * font is appended to the last run instead of starting a new one.
     */
    private transient int lastLineIndex;

    /**
     * Marked flag of the last line break; with its prefix, a continuing chunk is joined to the
     * text without newline characters.
     */
    private transient boolean continuesText;

    /**
     * Text of the last line break box, put in front of the next chunk when continuesText is set.
     */
    private transient String continuationPrefix = "";

    /**
     * True after a paragraph break; flushTextCell then skips the extra border cell it otherwise
     * adds below a line.
     */
    private transient boolean newParagraph;

    /**
     * False for texts (layoutText); it keeps line breaks inside fields from splitting the element
     * into one cell per line.
     */
    private transient boolean inField;

    /**
     * True when a line break neither continues text nor lies inside a field and the text is not
     * rotated; in text blocks such breaks flush one cell per line.
     */
    private transient boolean mergeableText;

    /**
     * Single line breaks seen while collecting text; they are put as newline characters in front
     * of the next chunk that starts a run.
     */
    private transient int pendingNewlines = 0;

    /**
     * Paragraph breaks seen while collecting text; each becomes two newline characters in front of
     * the next chunk that starts a run.
     */
    private transient int pendingBlankLines = 0;

    /**
     * Set by layoutElement before the text is written, so the first chunk in renderBox computes
     * the cell's columns and top.
     */
    private transient boolean startsNewCell;

    /**
     * Reused buffer of normalizeNewlines; collectSections creates it, so that must run before any
     * text is normalized.
     */
    private transient StringBuffer textBuffer2;

    /**
     * Line height of the font last resolved by getFontIndex; layoutField uses it to let a growing
     * field exceed its design height.
     */
    private transient int fieldHeight;

    /**
     * Sheet border style codes returned by renderGroupHeaderRange.
     */
    private static int STYLE_NONE = 1;

    private static int STYLE_THIN = 2;

    private static int STYLE_DOTTED = 3;

    private static int STYLE_MEDIUM = 4;

    private static int STYLE_THICK = 5;

    private static int STYLE_DOUBLE = 6;

    private static int STYLE_HAIR = 7;

    private static int STYLE_DASHED = 8;

    /**
     * Crosstab row and column used to pick an entry from an MPositions table; -1 means not inside
     * a crosstab row or column respectively.
     */
    private int crossRow = -1;

    private int crossColumn = -1;

    private int sectionOffset2 = 0;

    private int sectionDepth = 0;

    /**
     * Passed as the expected depth to MPositions.lookupIndex, which throws when it differs from
     * the table's depth.
     */
    private int cellIndex;

    /**
     * MPositions of the current element, refreshed by updateCurrentPositions; null means the
     * columns come from the element's LayoutBounds.
     */
    private transient MPositions currentPositions;

    /**
     * SectionRows of the current block sorted by index; nested handlers share the root's list
     * through clearCellBuffers.
     */
    private ObjectList sectionRows;

    /**
     * Non-image cells of the current block, moved in by drainPendingCells in container order and
     * laid out by flushPendingRows.
     */
    private ObjectList cells2;

    /**
     * Image cells (marker -1731) of the current block; they are anchored by placeCell and written
     * in the second pass of buildRowEntries.
     */
    private ArrayList imageCells;

    /**
     * Cells waiting for the next flush: slot 0 gets section backgrounds, slot 1 lines drawn on an
     * element's first page and bottom backgrounds, slot 2 everything else. drainPendingCells
     * empties them in this order, so later slots take grid positions over earlier ones in
     * placeCellInLayout.
     */
    private ObjectList[] cellContainers = new ObjectList[3];

    /**
     * SectionRow with the highest index created or reused since the last flush; null means no cell
     * has been positioned in the current block.
     */
    private transient SectionRow firstSectionRow;
    private transient SectionRow lastSectionRow;

    /**
     * Smallest start column of the block; toRelativeRow subtracts it to index the layout arrays.
     * It starts at 255 so any real column lowers it.
     */
    private int columnShift = 255;

    /**
     * Largest end column of the block as found by computeCellBounds; layout columns run from
     * columnShift up to but not including it.
     */
    private int lastColumn2;

    private int firstRow2 = 255;

    /**
     * Last row number of the block, at least 1, set by buildRowLayout; it sizes the layout arrays
     * and bounds the row loops.
     */
    private int lastRow2;

    /**
     * Owner and state of each sheet row and relative column of the block.
     */
    private transient LayoutCell[][] layoutCells;

    /**
     * Horizontal lines above each row by relative column, with one extra row for the bottom line
     * of the last row; also reachable as layoutGrids.
     */
    private transient LayoutGrid[][] horizontalEdges;

    /**
     * Vertical lines left of each column by row, with one extra column for the right line of the
     * last column.
     */
    private transient LayoutGrid[][] layoutGridsAlt;

    /**
     * Helper class for handling all border information for excel export.
     */
    private transient BorderAdornment borderAdornment;

    private transient BGCell backgroundCellFirst;
    /**
     * Background cell taken out of slot 0 after each processSection.
     */
    private transient BGCell background;

    /**
     * Y base for crosstab rows and text cells of the current element.
     */
    private int currentY2;
    /**
     * Set when flushPendingRows was asked to drain while only one section row existed; finishRun
     * then performs the deferred flush.
     */
    private boolean imagesDirty = false;

    /**
     * Container sizes kept by processSection after each section that created rows;
     * restoreCellCounts cuts the containers back to them.
     */
    private int[] rowHeights2 = new int[3];
    /**
     * Result of computeSpanArea: columns and rows of the best rectangle found; in a subreport it
     * is copied to the parent too.
     */
    private int spanCols;
    private int spanRows;
    /**
     * Drawing writer created once by sortData from the column widths and shared through the root.
     */
    private XlsDrawingWriter sectionLayout;
    /**
     * Set on the root by addImageCell; flushPendingRows then runs layoutImageZones and clears it.
     */
    private boolean hasImages;
    private boolean fitToPage;
    /**
     * Font height stored by getFontIndex when fit to page is on.
     */
    private int pendingOffset;
    /**
     * Blank image created by createGraphics; layoutElement adds it as an image cell for a field in
     * mode 3 and clears it.
     */
    private transient Image pendingImage;
    /**
     * When true finishRun writes the last rows even when the element list is empty.
     */
    private boolean dataDrawn=false;

    // font names used for the logical serif, sans serif and monospaced fonts
    static String[] fontNames = new String[3];

    /**
     * Create a new Excel export for the engine.
     * 
     * @param engine the report engine
     */
    XlsFormatHandler( Engine engine ) {
        // Font mapping for the three logical families; translateSheetName replaces a logical
        // family name with the configured font at the same index. The array is static, so every
        // new handler rewrites it.
        Configuration configuration = FormulaErrorChecker.configuration;
        fontNames[0] = configuration.get( "fontmapping.xls.serif", "Times New Roman" );
        fontNames[1] = configuration.get( "fontmapping.xls.sansserif", "Arial" );
        fontNames[2] = configuration.get( "fontmapping.xls.monospaced", "Courier New" );
        // Reads the currency symbol, fraction digits and negative style of defaultLocale before
        // the engine is set.
        detectCurrencyFormat();
        setEngine( engine );
        // The root starts in its first pass, which makes collectSections lift the paper height
        // limit.
        firstPass = true;
        // String table buffers are created only in the root; createChild hands these same objects
        // to every subreport.
        elements = new ObjectList();
        reportAttributes = new PdfBuffer();
        columnPositions = new IntList();
        columnTexts = new StringList();
        pendingSpans = new IntArrayList();
        columnStops = new IntList();
        columnStarts = new IntList();
        // Both page break slots start at -1, meaning no break.
        setPageBreaks( new int[2] );
        pageBreaks2 = new int[2];
        for( int i = 0; i < pageBreaks2.length; i++ ) {
            pageBreaks2[i] = -1;
        }
    }

    /**
     * Create a new Excel export for a subreport of the given parent.
     */
    XlsFormatHandler( Report report ) {
        // Subreport handlers get no buffers here; createChild assigns the root's shared buffers
        // right after this constructor.
        super( report );

        Configuration configuration = FormulaErrorChecker.configuration;
        fontNames[0] = configuration.get( "fontmapping.xls.serif", "Times New Roman" );
        fontNames[1] = configuration.get( "fontmapping.xls.sansserif", "Arial" );
        fontNames[2] = configuration.get( "fontmapping.xls.monospaced", "Courier New" );
    }

    @Override
    protected void collectSections() {
        // A fresh formatter for each run; its layout calls back into this handler.
        bandLayout = FieldFormatter.createWithContext( this, new FormatOptions( false, true ) );

        setBuffering( true );
        setFormatLevel( 1 );
        borderAdornment = new BorderAdornment();
        borderHelper = new BorderAdornment();
        maxRowIndex = ControlList.getPaperHeight();
        maxColumnIndex = ControlList.getPaperWidth();
        textBuffer2 = new StringBuffer();
        // Lifts the paper height to Integer.MAX_VALUE so the report is laid out as one long page
        // for the sheet.
        if( firstPass ) {
            disablePaperLimit();
        }
        setShowSections( false );
        // Only the root builds the workbook; subreports reach it through getWorkbook and the
        // parent links.
        if( subreportId == 0 ) {
            workbook = new XlsWorkbook( this, 8 );
            // writer and borderStyles are the same object as workbook, so rows, fonts, colors and
            // cell formats all end in it.
            writer = workbook;
            borderStyles = workbook;
            currentSection2 = workbook.addExternalName( clearRenderers() );

            // create all pages and sheets
            layout = new XlsLayout( this );
            // Resets disabledFlag while controls are disabled, before the layout runs.
            if( !ControlList.enabled ) {
                ControlList.disabledFlag = false;
            }
            // Computes all pages and sheets; the layout object is not needed afterwards and is
            // dropped.
            layout.layout();
            layout = null;
            // Resets the format pattern state and prepares fresh row and cell lists for the export
            // pass.
            formatPattern.reset();
            sectionRows = new ObjectList();
            cells2 = new ObjectList();
            resetBuffers();
            positionMap2 = new IntObjectMap();
            // User properties decide sheets per group, outline levels and cell truncation before
            // any section is rendered.
            readUserProperties();
            loadCellTruncate();
            // the report title is used as sheet name
            try {
                String reportTitle = getEngine().getReportTitle();
                if( reportTitle != null && reportTitle.trim().length() != 0 ) {
                    // Sheet names may not contain the characters stripInvalidChars removes, so the
                    // title is cleaned before use.
                    sheetName = stripInvalidChars( reportTitle );
                }
            } catch( Throwable t ) {
                // A missing title keeps the default sheet name; details are only logged in debug
                // mode.
                if( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( (Object)"Report titel is not set" );
                    BaseUtils.printStackTrace( t );
                }
            }
        }
    }

    /**
     * Read the sheet settings for groups from the user properties of the report.
     */
    private void readUserProperties() {
        int groupCount = getGroupCount();
        // Without groups there is nothing to split or outline, so the defaults stay.
        if( groupCount < 1 ) {
            return;
        }
        try {
            Properties userProperties = getEngine().getUserProperties();
            if( userProperties != null ) {
                // Only the exact value true enables a sheet per first group; any other value
                // disables it.
                firstGroupAsSheets = "true".equals( userProperties.getProperty( "firstgroupassheets", "false" ) );
                String property = userProperties.getProperty( "grouplevel", "0" );
                try {
                    groupLevel = Integer.parseInt( property );
                } catch( NumberFormatException nfe ) {
                    // An unparsable grouplevel keeps the value the field had before.
                    BaseUtils.logError( "xls export can't parse int : " + property );
                }
            } else {
                groupLevel = 0;
                firstGroupAsSheets = false;
            }
            // Neither outline levels nor group sheets were requested, so nothing else changes.
            if( groupLevel < 1 && firstGroupAsSheets == false ) {
                // no sub sheets
                return;
            }

            // When the first group gets its own sheets it uses up one group level. Example: 4
            // groups, firstgroupassheets true and grouplevel 9 give maxLevel 3, so groupLevel
            // becomes 3 and autoFit is turned on.
            int maxLevel = firstGroupAsSheets ? groupCount - 1 : groupCount;
            if( groupLevel > maxLevel ) {
                groupLevel = maxLevel;
            }
            if( groupLevel > 0 ) {
                autoFit = true;
            }
            // Caps the outline depth at 7: with 10 groups and grouplevel 9 the level first stays 9
            // and then becomes 7.
            if( groupLevel >= 8 ) {
                groupLevel = 7;
            }
        } catch( Throwable e ) {
            // Any failure reading the properties is only logged; the export continues with the
            // values read so far.
            BaseUtils.logError( "xls export : can't read user properties " + e.getMessage() );
        }
    }

    /**
     * Create a new excel report document for subreports which shares the buffers of this one.
     * 
     * @return the subreport handler
     */
    @Override
    Report createChild() {
        // The child shares the string table, row list, crosstab list, page breaks and workbook of
        // this handler, so everything it writes lands in the same workbook; only its own cell
        // containers stay separate until mergeSubreport moves them.
        XlsFormatHandler child = new XlsFormatHandler( this );
        child.elements = elements;
        child.workbook = workbook;
        child.reportAttributes = reportAttributes;
        child.columnPositions = columnPositions;
        child.columnTexts = columnTexts;
        child.pendingSpans = pendingSpans;
        child.columnStops = columnStops;
        child.columnStarts = columnStarts;
        child.setRowLayout( rowLayout );
        child.currentIndexes = currentIndexes;
        child.setPageBreaks( pageBreaks2 );
        child.setElements( crossTabs );
        child.maxRowIndex = maxRowIndex;
        child.maxColumnIndex = maxColumnIndex;
        child.firstPass = firstPass;
        child.firstRow = firstRow;
        return child;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isSubreportContext() {
        // Every handler of this class reports a subreport context, the root included.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finishRun() throws ReportException {
        // Subreports write nothing here; the root writes the whole workbook at once.
        if( subreportId != 0 ) {
            return;
        }
        // Without a workbook collectSections never ran as root, so there is nothing to write.
        if( workbook == null ) {
            // no root report
            return;
        }

        // Performs a flush that was deferred because only one section row existed at that time.
        if(imagesDirty ) {
            flushPendingRows( false );
        }
        int size = elements.size();

        // write the last page
        if(size > 0 || dataDrawn) {
            // Writes the rows of the last block; with no elements it still runs when data was
            // drawn.
            writeRows( size, true );
        }

        ObjectList list = new ObjectList();

        // The workbook record.
        PdfBuffer buffer = workbook.buildWorkbook();

        // now build up the final ole stream
        XlsTextEntry xlsTextEntry = new XlsTextEntry( "Root Entry",  null, 0, (short)5 ); //$NON-NLS-1$
        // Wraps the workbook in an OLE document with a root entry and one Workbook stream, and
        // writes the result as the whole output at position 0.
        xlsTextEntry.sheetIndex = 1;
        list.addElement( xlsTextEntry );
        list.addElement( new XlsTextEntry( "Workbook",  buffer, 1, (short)2 ) ); //$NON-NLS-1$
        OleDocumentWriter oleWriter = new OleDocumentWriter( 1, list );
        buffer = oleWriter.getResult();
        writeBuffer( buffer, 0 );
    }

    /**
     * Flush the current page.
     * 
     * @param lastPage the flag of the page
     * @throws ReportException
     */
    @Override
    void flushPage( boolean lastPage ) throws ReportException {
        // Subreports write an empty buffer for the page; the root writes everything in finishRun,
        // so it does nothing here.
        if( subreportId != 0 ) {
            writeBuffer( new PdfBuffer(), currentPage );
            return;
        }
    }

    /**
     * Find the cell format for the number format on the global list or create a new one.
     * 
     * @param xfi the number format index
     * @return the xf index
     */
    private int findOrAddFormat( int xfi ) {
        // A plain format where only the number format varies and every other attribute is fixed.
        // Cell format indices count from 15: a match at palette position 2 returns 17, and a new
        // entry added to 40 formats returns 41 - 1 + 15 = 55.
        int type = 0;
        int thickness = 0;
        int border = 32;
        int fill = 0;
        int bgcolor = 0;
        int color = 0;
        ObjectList formats = borderList();
        // Linear search so equal formats share one index and the workbook does not grow per cell.
        for( int i = 0; i < formats.size(); i++ ) {
            BorderFormat format = (BorderFormat)formats.elementAt( i );
            if( format.matchesCompact( type, thickness, border, xfi, fill, bgcolor, color ) ) {
                return i + 15;
            }
        }
        BorderFormat format = new BorderFormat( type, thickness, border, xfi );
        format.setPosition( fill, bgcolor, color );
        formats.addElement( format );
        return formats.size() - 1 + 15;
    }

    /**
     * Find the cell formats for a range of cells on the global list or create new ones.
     * 
     * @param cellCount the number of cells
     * @return the xf indexes of the cells
     */
    private int[] createXfIndexes( int borderColor, int borderWidth, int backgroundColor, int borderPosition, boolean redraw,
            boolean blank, boolean empty, int type, int thickness, int fillColor, int xfi, int alignment,
            int verticalAlignment, int overflow, int orientation, int cellCount ) {
        // A color index of 0 is replaced by 64 so the fill always carries a color index.
        int color = workbook.getColorIndex( fillColor, true );
        if( color == 0 ) {
            color = 64;
        }
        // The same color shifted by 7 bits into the second color field.
        int backgroud2 = color << 7;
        // Background kind 6 without a border position gets position 3.
        if( borderPosition == 0 && backgroundColor == 6 ) {
            borderPosition = 3;
        }

        int border = BorderFormat.packStyle( borderPosition, borderColor, borderWidth, redraw );
        int[] indexes = new int[cellCount];
        
        // Per-cell option words; cells of one range differ only at their first and last positions.
        int[] inits = new int[cellCount];
        int[]inits2 = new int[cellCount];
        int[]inits3 = new int[cellCount];
        for( int i = 0; i < cellCount; i++ ) {
            inits[i] = 0;
            inits2[i] = 0;
            inits3[i] = 0;
        }

        // Blank cells with an alignment get flag 256 and the fill color in every cell of the
        // range.
        if( alignment != 0 && blank ) {
            for( int i = 0; i < cellCount; i++ ) {
                inits[i] = 256;
                inits3[i] = color;
            }
        }

        // Empty cells with a vertical alignment add flag 0x1000 and the shifted color in every
        // cell.
        if( verticalAlignment != 0 && empty ) {
            for( int i = 0; i < cellCount; i++ ) {
                inits[i] |= 0x1000;
                inits3[i] |= backgroud2;
            }
        }

        // the first cell
        if( overflow != 0 ) {
            // Example for 3 cells with overflow and orientation set: cell 0 adds bit 1 and the
            // color, cell 2 adds bit 0x10 and the shifted color, and cell 1 keeps only the flags
            // common to all cells.
            inits[0] |= 1;
            inits2[0] = color;
        }

        // the last cell
        if( orientation != 0 ) {
            inits[cellCount - 1] |= 0x10;
            inits2[cellCount - 1] |= backgroud2;
        }
        // Each cell reuses an equal format or appends a new one; the array holds one format index
        // per cell, offset by 15 like findOrAddFormat.
        for( int k = 0; k < cellCount; k++ ) {
            ObjectList formats = borderList();
            int i = 0;
            for( ; i < formats.size(); i++ ) {
                BorderFormat format = (BorderFormat)formats.elementAt( i );
                if( format.matchesCompact( type, thickness, border, xfi, inits[k], inits2[k], inits3[k] ) ) {
                    indexes[k] = i + 15;
                    break;
                }
            }
            if( i >= formats.size() ) {
                BorderFormat paint = new BorderFormat( type, thickness, border, xfi );
                paint.setPosition( inits[k], inits2[k], inits3[k] );
                formats.addElement( paint );
                indexes[k] = formats.size() - 1 + 15;
            }
        }
        return indexes;
    }

    /**
     * Find the index of the requested font in the workbook.
     *
     * @param command to get the font attributes
     * @return the font index in the workbook
     */
    private int getFontIndex( AbstractFontElement command ) {
        // Every font attribute is evaluated against this renderer, so formulas on the element
        // apply to the cell's font.
        int color = command.evaluateFontColor( this );
        int style = 0;
        String fontName = command.resolveFontName( this );
        int fontStyle = command.evaluateFontStyle( this );
        int size = command.evaluateFontSizeTwips( this );

        // Logical family names are replaced by the configured fonts before metrics and the
        // workbook lookup.
        fontName = translateSheetName( fontName );
        FontMetricsBase fontMetrics = fontPool.createMetrics( fontName, fontStyle, size, false );
        // Stores the line height of this font in fieldHeight; layoutField builds its CellAttribute
        // first and reads this value right afterwards.
        fieldHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
        // Bit 1 of style marks underline.
        if( command.evaluateUnderline( this ) ) {
            style |= 0x0001;
        }
        boolean strikeout = command.evaluateStrikeout( this );
        int font = command.evaluateFontStyle( this );
        int height = command.evaluateFontSizeTwips( this );
        // With fit to page the font's line height is kept in pendingOffset.
        if( isFitToPage() ) {
            pendingOffset = command.getFontMetrics( this ).getHeight();
        }
        // The workbook returns the index of an equal font or adds a new one.
        return getWorkbook().getFontIndex( color, fontName, style, strikeout, font, height );
    }

    /**
     * Find or create the XFRecord for the DataElement and its styling.
     * 
     * @param command which contains the formatting information
     * @param type the data type for the cell
     * @return xf index to the XFRecord for the element
     */
    private int getElementXfIndex( AbstractValueElement command, int type ) {
        // Types follow layoutField: 6 numbers, 8 booleans, 9 dates, 10 times and 15 date-times;
        // booleans use format 0, and text or any other type also returns 0.
        int xfi = 0;
        switch( type ) {
        case 6:
            xfi = formatPattern.getNumeralLanguageIndex( this, command );
            break;
        case 8:
            xfi = 0x00;
            break;
        case 9:
        case 10:
        case 15:
            xfi = formatPattern.getFormatIndexFor( this, command, type );
            break;
        default:
            break;
        }
        
        return xfi;
    }

    static {
        // Reads the cell truncation default once, when the class is loaded.
        initCellTruncate();
    }

    /**
     * Detect the currency format of the default locale.
     */
    private void detectCurrencyFormat() {
        try {
            // The cast fails for locales whose currency format is not a DecimalFormat; the catch
            // then keeps the default style and symbol values.
            DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getCurrencyInstance( defaultLocale );
            DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();

            currencySymbol = dfs.getCurrencySymbol();
            currencyFractionDigits = decimalFormat.getMaximumFractionDigits();
            char minusSign = dfs.getMinusSign();

            String negativePrefix = decimalFormat.getNegativePrefix();
            String negativeSuffix = decimalFormat.getNegativeSuffix();
            // Style 3 stays unless one of the cases below matches.
            negativeStyle = 3;
            int currencyInPrefix = negativePrefix.indexOf( currencySymbol );
            int currencyInSuffix = negativeSuffix.indexOf( currencySymbol );
            int minusInPrefix = negativePrefix.indexOf( minusSign );
            int minusInSuffix = negativeSuffix.indexOf( minusSign );
            int parenInPrefix = negativePrefix.indexOf( '(' );
            int parenInSuffix = negativeSuffix.indexOf( ')' );

            // No minus sign anywhere: parentheses around the number give line width 3, and style 1
            // when the currency symbol is in the prefix. Example: prefix (€ and suffix ) gives
            // style 1 and width 3.
            if( ( minusInPrefix == -1 && minusInSuffix == -1 ) ) {
                if( parenInPrefix != -1 && parenInSuffix != -1 ) {
                    if( currencyInPrefix != -1 ) {
                        negativeStyle = 1;
                    }
                    defaultLineWidth = 3;
                }
            } else if( currencyInPrefix != -1 ) {
                // Currency symbol in the prefix: €- (currency before minus) gives style 0, -€
                // gives style 1, and a prefix with currency but no minus gives style 0.
                if( minusInPrefix != -1 ) {
                    if( currencyInPrefix < minusInPrefix ) {
                        negativeStyle = 0;
                    } else {
                        negativeStyle = 1;
                    }
                } else {
                    negativeStyle = 0;
                }
            } else {
                // Currency not in the prefix. With the minus in the prefix, as in prefix - and
                // suffix space €, a currency symbol past position 0 of the suffix sets
                // negativeParenthesesUsed.
                if( minusInPrefix != -1 ) {
                    // no currency symbol in prefix
                    if( currencyInSuffix > 0 ) {
                        negativeParenthesesUsed = true;
                    }
                } else {
                    // Minus in the suffix before the currency, as in suffix - €: style 2 and line
                    // width 2, and the flag is set because something lies between the minus at 0
                    // and the currency at 2.
                    if( minusInSuffix < currencyInSuffix ) {
                        negativeStyle = 2;
                        if( currencyInSuffix > minusInSuffix + 1 ) {
                            negativeParenthesesUsed = true;
                        }
                        defaultLineWidth = 2;
                    }
                }
            }
        } catch( Throwable cce ) {
            if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( (Object)"xls export: cannot cast in decimal format" );
            }
        }
    }

    @Override
    int layoutText( Text command, int endXPosition ) throws com.inet.report.permissions.PathPermissionException {
        // Prepares the text, marks it as a text block outside a field and forces formatting, so
        // layoutElement collects runs for the string table.
        prepareText( command );

        inField = false;
        inTextBlock = true;
        return layoutElement( command, endXPosition, 0, true );
    }

    private void writeEmptyStringTable() {
        // Header of the string table: record id, a size placeholder that startContinueRecord
        // patches at offset 2, and two int counters at offsets 4 and 8 that writeSstRecord fills.
        reportAttributes.writeShort( 0xfc );
        reportAttributes.writeShort( 0 );
        reportAttributes.writeInt( 0 );
        reportAttributes.writeInt( 0 );
    }

    /**
     * Adds the shared string table and the record with the offsets of its strings to the given stream.
     * The CONTINUE records are added if necessary.
     * 
     * @param b the current binary stream to be continued
     */
    void writeSstRecord( PdfBuffer b ) {
        // No string was ever added, so no table and no offset record are written.
        if( reportAttributes.size() == 0 ) {
            return;
        }
        buildGroupArray();
        int columnSize = columnStops.size();
        // Writes the total count of string references at offset 4 and the number of unique strings
        // at offset 8 of the header.
        reportAttributes.writeValue( blockCount, 4 );
        int size = columnPositions.size();
        reportAttributes.writeValue( size, 8 );

        // Offsets kept per bucket are relative to the start of the table; adding locStart2 turns
        // them into positions in b after the table is appended.
        int locStart2 = b.size();
        reportAttributes.append( b );
        size = columnSize;
        // The first offset record holds at most 1027 entries (8 bytes each plus a 2-byte header =
        // 8218 bytes), each CONTINUE part at most 1028 (8224 bytes).
        int blocks = Math.min( 1027, size );
        b.writeShort( 0xff );
        b.writeShort( blocks * 8 + 2 );
        // Strings per bucket, matching the positions of every eighth string collected in
        // columnStops.
        b.writeShort( 8 );
        int offset = 0;
        // now the extension offsets for faster retrieval
        while( size > 0 ) {
            // Each entry holds the stream offset of the bucket's first string, its distance from
            // the start of its record part, and a reserved zero.
            for( int i = offset; i < offset + blocks; i++ ) {
                int stringOffset = columnStops.elementAt( i );
                int len = stringOffset - columnStarts.elementAt( i );
                // A bucket string at or before its part start means the recorded positions are
                // inconsistent, so writing stops after logging.
                if( len <= 0 ) {
                    BaseUtils.logError( "XLS : offset loc<=0" ); //$NON-NLS-1$
                    return;
                }

                b.writeInt( stringOffset + locStart2 );//stream offset
                b.writeShort( len );
                b.writeShort( 0 );
            }
            // Example with 2500 buckets: 1027 go into the first record, 1028 into a CONTINUE part
            // and the last 445 into another one.
            if( blocks < size ) {
                // the remaining offsets go to a CONTINUE record
                size -= blocks;
                offset += blocks;
                blocks = Math.min( 1028, size );
                b.writeShort( 0x3C );
                b.writeShort( blocks * 8 );
                continue;
            }
            break;
        }
    }

    /**
     * Add a new string representing text and its fonts to the string table. If the string (or its hascode) already exists, its index is returned.
     * 
     * @param texts the texts of the cell, split into groups where a different font format is used
     * @param fontIndexes the indexes to the different fonts
     * @param numeric true to store the characters with 16 bit in any case
     * @return the index of the string in the string table
     */
    private int addStringTableEntry( StringList texts, IntList fontIndexes, boolean numeric ) {
        // Subreports add to the root's table, so one index space serves the whole workbook.
        if( subreportId != 0 ) {
            XlsFormatHandler parent = (XlsFormatHandler)getParent();
            return parent.addStringTableEntry( texts, fontIndexes, numeric );
        }
        int hashCode = 0;
        int size = -1;
        int blocks = texts.size();
        int formatSize = fontIndexes == null ? 0 : fontIndexes.size();
        // There must be one text more than fonts, because the first run uses the cell's font and
        // each font index starts a later run. Example: 3 texts with 1 font are cut to 2 texts and
        // 1 font.
        if( blocks != formatSize + 1 ) {
            BaseUtils.logError( "excel export: fonts count: " + formatSize + ";  texts count: " + blocks );
            blocks = Math.min( blocks, formatSize + 1 );
            formatSize = blocks - 1;
        }
        if( texts.size() > 127 ) {
            // the number of different format runs is limited to 127
            blocks = 127;
            texts.setSize( blocks );
            formatSize = 126;
            // Keeps the font list consistent with the shortened text list.
            if( fontIndexes != null ) {
                fontIndexes.setSize( formatSize );
            }
        }
        normalizeLineBreaks( texts );
        boolean isWide = numeric;

        // calculate the hash code
        if( formulaBuffer == null ) {
            formulaBuffer = new StringBuffer();
        } else {
            formulaBuffer.setLength( 0 );
        }
        for( int i = 0; i < blocks; i++ ) {
            String s = texts.elementAt( i );
            formulaBuffer.append( s );
        }
        hashCode = formulaBuffer.toString().hashCode();
        // Counts every reference, duplicates included; columnPositions counts only unique strings.
        blockCount++;
        int currentIndex = 0;
        // The first string also writes the table header; any later string may resolve to an
        // existing entry instead.
        if( reportAttributes.size() == 0 ) {
            writeEmptyStringTable();
        } else {
            size = findStringIndex( hashCode, fontIndexes );
            if( size != -1 ) {
                return size; // reference string
            }
        }
        int i = 0;
        // One character above 0xff makes the whole string 16-bit; numeric forces 16-bit from the
        // start.
        for( ; i < blocks && isWide == false; i++ ) {
            isWide = hasWideChar( texts.elementAt( i ) );
        }
        // Option byte: 8 when the string has font runs, plus 1 for 16-bit characters. Example: two
        // runs with a wide character give 9.
        int strPos = blocks > 1 ? 8 : 0;
        if( isWide ) {
            strPos++;
        }
        int len = formulaBuffer.length();
        int offset = 0;
        // Characters are written in pieces; each piece fills what is left of the current part and
        // the rest continues in a new CONTINUE part.
        do {
            // Header bytes that must fit in the current part before any characters; the first
            // piece needs more because it carries length and options, plus the run count when runs
            // exist.
            int hl = 3;
            if( offset == 0 ) {
                // len/runCount/flags
                hl += 2;
                if( formatSize > 0 ) {
                    hl += 2; // run count
                }
            }
            // Bytes already in the current part, not counting its 4-byte record header.
            colIndex = reportAttributes.size() - columnLimit - 4;
            int rest = ( MAX_CONTINUE1 - colIndex );
            if( hl > rest ) {
                // start a CONTINUE record
                startContinueRecord();
            }
            if( offset == 0 ) {
                size = columnPositions.size();
                // remember the position of every eighth string
                if( size % 8 == 0 ) {
                    columnStops.addElement( reportAttributes.size() );
                    columnStarts.addElement( columnLimit );
                }
                reportAttributes.writeShort( len );
                reportAttributes.write( strPos );
                // An empty string writes only its header and no characters or runs.
                if( len == 0 ) {
                    break;
                }
                if( formatSize > 0 ) {
                    reportAttributes.writeShort( formatSize );
                }
            } else {
                // A continued piece starts with a repeated 16-bit flag byte.
                reportAttributes.write( strPos & 0x01 ); // 16 bit flag
            }
            colIndex = reportAttributes.size() - columnLimit - 4;
            rest = MAX_CONTINUE1 - colIndex;
            // Wide characters take two bytes each: with 100 bytes left, 50 wide or 100 narrow
            // characters fit.
            int wantedSize = isWide ? rest / 2 : rest;
            int hl2 = Math.min( len, wantedSize );
            // writing the string
            writeChars( reportAttributes, formulaBuffer, currentIndex, hl2, isWide );
            currentIndex += hl2;
            len -= hl2;
            offset += hl2;
        } while( len > 0 );
        currentIndex = 0;
        len = 0;
        int rest = formatSize;
        // Runs take 4 bytes each: the character position where the run starts and its font index.
        // Example: runs ab and cde with fonts [5] give one run at position 2 with font 5.
        do {
            colIndex = ( reportAttributes.size() - columnLimit ) - 4;
            rest = MAX_CONTINUE1 - colIndex;
            int l1 = Math.min( formatSize, rest / 4 );
            for( int i2 = 0; i2 < l1; i2++ ) {
                currentIndex += texts.elementAt( i2 + len ).length();
                reportAttributes.writeShort( currentIndex );
                reportAttributes.writeShort( fontIndexes.elementAt( i2 + len ) );
            }
            colIndex = ( reportAttributes.size() - columnLimit ) - 4;

            formatSize -= l1;
            // Runs that did not fit continue in a new part.
            if( formatSize > 0 ) {
                startContinueRecord();
            }
            len += l1;
        } while( formatSize > 0 );
        // The entries added here are what findStringIndex compares against for later strings.
        columnPositions.addElement( hashCode );
        columnTexts.addElement( formulaBuffer.toString() );
        if( fontIndexes == null || fontIndexes.size() == 0 ) {
            pendingSpans.addElement( null );
        } else {
            pendingSpans.addElement( fontIndexes.toArray() );
        }
        colIndex = ( reportAttributes.size() - columnLimit ) - 4;
        // size still holds the index taken before writing, which is the index of the new string.
        return size;
    }

    /**
     * Write the size of the current record part and start a CONTINUE record.
     */
    private void startContinueRecord() {
        // Writes the size of the finished part at offset 2 of its header, then starts a CONTINUE
        // header whose size stays a placeholder until the next patch.
        reportAttributes.writeAt( colIndex, columnLimit + 2 );
        columnLimit = reportAttributes.size();
        reportAttributes.writeShort( 0x3c ); // continue
        reportAttributes.writeShort( MAX_CONTINUE1 );
        colIndex = 0;
    }

    /**
     * Return the index of an equal string with equal font runs or -1.
     */
    private int findStringIndex( int hashCode, IntList spans ) {
        // A match needs equal hash, equal text and equal font runs; null runs match only null
        // runs.
        for( int i = 0; i < columnPositions.size(); i++ ) {
            if( hashCode == columnPositions.elementAt( i ) && formulaBuffer.toString().equals( columnTexts.elementAt( i ) ) ) {
                int[] a = pendingSpans.elementAt( i );
                if( spans == null ) {
                    if( a == null ) {
                        return i;
                    }
                } else if( a != null && spans.size() == a.length ) {
                    int n = 0;
                    for( ; n < a.length && spans.elementAt( n ) == a[n]; n++ ) {
                    }
                    // equal strings and compatible formats
                    if( n == a.length ) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private void writeChars( PdfBuffer buffer, StringBuffer runs, int offset, int len, boolean isWide ) {
        for( int i = offset; i < offset + len; i++ ) {
            char c = runs.charAt( i );
            // Narrow strings contain only characters up to 0xff, so one byte per character keeps
            // them intact.
            if( isWide ) {
                buffer.writeShort( (short)c );
            } else {
                buffer.write( c );
            }
        }
    }

    /** Set if the rows are written with the group name of a new group. */
    boolean                  sheetPerGroup;

    /** The highest outline level. */
    private int              levelID;

    private int              firstPageRow       = -1;

    /** The last area which started a new group. */
    private int              lastGroupArea      = -1;

    /**
     * Name of the current group, set by loadGroupName and handed to the writer together with
     * groupChanged.
     */
    private transient String groupName;

    /** The outline level of the current section. */
    private int              sectionLevel;

    private int              lastPageCol;

    /**
     * Same workbook object as workbook; writeRows passes the finished rows to it.
     */
    private XlsWorkbook      writer;

    int                      lastColumn         = -1;

    /** The rows which are not yet written to the sheet. */
    private ObjectList       pendingRows        = null;

    private ColumnLayout     columnLayout;

    private BoundaryList     boundaries;

    private int              boundaryLevel;

    private int              boundaryStart;

    /** The bottom of the last written row. */
    private int              lastRowBottom      = 0;

    /** The y offset of a subreport. */
    private int              subreportY;

    private int              lastRowY;

    /**
     * Set by the parent's prepareSubreport for a growing subreport without line limit.
     */
    private boolean          expandSubreport;

    private int              outlineLevel       = -1;

    /**
     * Set on the parent by a child's redirected writeRows for the duration of that call and -1
     * otherwise; prepareSubreport sets the child's value from the subreport.
     */
    private int              subreportLevel     = -1;

    private int              parentLevel        = -1;

    /**
     * Position tables for the start and end columns of repeated elements; prepareSubreport passes
     * the parent's tables to the child.
     */
    private Hashtable        positionTable;

    private Hashtable        endPositionTable;

    private int              sheetCount;

    private transient boolean valueCell;

    private transient boolean fieldRendered;

    private transient StringBuffer lineBuffer;

    /**
     * Header row counts and offsets; rowOffset, the sum of the parent's and own header offsets, is
     * passed to MPositions.getColumn.
     */
    private int              parentHeaderRow    = -1;

    private int              headerRow          = -1;

    private int              parentHeaderOffset = 0;

    private int              headerOffset       = 0;

    private int              rowOffset;

    /** The cell containers. */
    private ObjectList[]     cellLists          = new ObjectList[3];

    /**
     * Row of the current section
     */
    private transient SectionRow currentRow;

    /** Last row of a subreport */
    private transient SectionRow lastRow;

    /** Helpers for adjusting borders to fields with drawn borders. */
    private transient BorderAdornment borderHelper;

    /** The background of the current subreport */
    private transient BGCell subreportBackground;

    /** The background of the current section */
    private transient BGCell sectionBackground;

    /** The y position of the current section. */
    private int              sectionY;

    /** Set if the content of the band must be written later. */
    private boolean          pendingBandContent = false;

    /**
     * Column bounds fetched once at the start of each section.
     */
    private int[]            columnBounds       = new int[3];

    /**
     * Rows to remove from the next field cell in fit to page mode; cleared after use.
     */
    private int              rowShorten;

    /** Set if an empty row must be inserted before the pending rows. */
    private boolean          insertLeadingRow   = false;

    /**
     * Font, value format, wrap mode and cell type of one cell, carried by the cell until its
     * formats are built in buildRowEntries.
     */
    class CellAttribute {
        private int     fontIndex;

        private int     valueFormat;

        private int     wrap;

        private int     cellType;

        private boolean applied;

        CellAttribute(AbstractFontElement element, int valueType, int wrap) {
            // Resolves every attribute from the element; getFontIndex also updates fieldHeight as
            // a side effect, and text (value type 11) has no value format.
            cellType = XlsStyleHelper.getCellType(XlsFormatHandler.this, (TextProperties) element);
            this.wrap = wrap;
            fontIndex = XlsFormatHandler.this.getFontIndex(element);
            valueFormat = valueType == 11 ? 0 : XlsFormatHandler.this.getValueFormat((AbstractValueElement) element, valueType);
        }

        /**
         * Raw values; addValueCell, addTextCell and flushTextCell pass their own values through
         * these slots as they stand.
         */
        CellAttribute(int wrap, int cellType, int fontIndex, int valueFormat) {
            this.cellType = cellType;
            this.wrap = wrap;
            this.fontIndex = fontIndex;
            this.valueFormat = valueFormat;
        }

        private int align;

        private int format;

        private int fontStyle;

        private int verticalAlign;

        private boolean wrapText;

        private int formatIndex;

        private int textStyle;

        private boolean used;
    }

    /**
     * A horizontal or vertical border line between section rows, kind 3; the line style travels in
     * ElementCell's colorIndex slot.
     */
    class LineCell extends ElementCell {
        private int     color;

        private boolean vertical = true;

        /**
         * Creates a new instance of LineCell
         * 
         * @param lineStyle
         *            the style of the line
         * @param color
         *            The color of the line
         */
        LineCell(int lineStyle, int color, int startColumn, int endColumn, SectionRow start,
                SectionRow end) {
            super(null, lineStyle, startColumn, endColumn, start, end, 3, null, false);
            this.color = color;
        }

        /**
         * Read by placeCellInLayout as the span value of the grid entries; 0 places no line.
         */
        private int lineWidth;
    }

    /**
     * Replaces tabs by spaces and line breaks by a single new line.
     */
    private void normalizeLineBreaks(StringList list) {
        // Tabs are replaced by blanks; a string with carriage returns that also contains a line
        // feed is rebuilt character by character so that break pairs collapse. lineBreak and
        // current carry over from one list entry to the next.
        int lineBreak = 0;
        char current = ' ';
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int replaced = 0;
            String s = list.elementAt(i);
            if (s.indexOf(9) != -1) {
                s = s.replace('\t', ' ');
                int changed = 1;
            }
            int newLine = s.indexOf("\n");
            if (s.indexOf("\r") != -1) {
                int changed = 1;
                if (newLine == -1) {
                    s.replace('\r', '\n');
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int length = s.length();
                    for (int j = 0; j < length; j++) {
                        char previous = current;
                        current = s.charAt(j);
                        switch (current) {
                            case '\t':
                                current = ' ';
                                break;
                            case '\n':
                            case '\r':
                                if (lineBreak != 0) {
                                    if (previous != '\r' && previous != '\n' || previous == current) {
                                        break;
                                    }
                                    lineBreak = 0;
                                    continue;
                                }
                                lineBreak = 1;
                                current = '\n';
                                break;
                            default:
                                lineBreak = 0;
                                break;
                        }
                        buffer.append(current);
                    }
                    if (changed != 0) {
                        // The rebuilt string takes the place of the old one in the list.
                        list.removeElementAt(i);
                        list.insertElementAt(buffer.toString(), i);
                    }
                }
            }
        }
    }

    private void resetBoundaryRange() {
        boundaries.setRange(boundaryStart, boundaryLevel + 2);
    }

    private void setCellPosition(Element element) {
        // Absolute y of the element: section top plus the element's y inside the section.
        cellY = element.y + sectionY;
    }

    private void resetTextBuffer() {
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            textBuffer.setLength(0);
        }
    }

    static boolean hasWideChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Characters above 0xff need 16-bit storage in the string table.
            if (text.charAt(i) > '\u00ff') {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a field to the sheet. Numbers, dates, times and booleans are
     * written as a value cell, all other values are written as text.
     */
    @Override
    int layoutField(FieldElement element, int yFieldPosition) throws PathPermissionException {
        // Marks that a field was rendered; each early return below leaves no cell.
        fieldRendered = true;
        int manual = 0;
        Object originalValue = null;
        Object currentValue = null;
        // 11 is text; numbers, dates, times and booleans switch to a value type below.
        int formatType = 11;
        // Bottom of the field, returned when the field writes nothing.
        int yPos = element.y + element.height;
        int decimalPlaces = 0;
        int hasLineBreaks = element.getLineBreakMode(this);
        int fieldLength = 0;
        Object formattedValue = null;
        try {
            Field field = element.field;
            // The manual format formula may replace the value before its type is checked.
            currentValue = getFieldValue(false, field);
            currentValue = Element.applyFormat(this, element.getManualFormatFormula(), currentValue, element.field);
            if (currentValue == null) {
                return yPos;
            }
            if (currentValue instanceof Number) {
                double value = ((Number) currentValue).doubleValue();
                // replace negative zero
                if (value == 0.0 && Double.doubleToLongBits(value) != 0L) {
                    currentValue = new Double(0.0);
                }
            }
            // Numbers, and fields declared with value type 7, become numeric cells.
            if ((currentValue instanceof Number || field != null && field.valueType == 7) && manual == 0) {
                if (element.suppressIfZero && FormatOutput.isZero(currentValue)) {
                    return 0;
                }
                // Without an explicit line break mode, fieldType 12 uses mode 1 and other fields
                // mode 3.
                if (hasLineBreaks == 0) {
                    if (field.fieldType == 12) {
                        hasLineBreaks = 1;
                    } else {
                        hasLineBreaks = 3;
                    }
                }
                formatType = 6;
                if (currentValue instanceof Double) {
                    // NaN and infinities cannot be stored as numbers: NaN becomes empty text,
                    // infinity ? or -? as text.
                    if (((Double) currentValue).isNaN()) {
                        formatType = 11;
                        currentValue = "";
                    } else if (((Double) currentValue).isInfinite()) {
                        formatType = 11;
                        if (((Double) currentValue).doubleValue() != Double.NEGATIVE_INFINITY) {
                            currentValue = "?";
                        } else {
                            currentValue = "-?";
                        }
                    } else {
                        // decimalPlaces is the kind code for formatNumber: 2 Double, 1 Float, 3
                        // BigDecimal; any other number keeps 0 and is not rounded.
                        decimalPlaces = 2;
                    }
                } else if (currentValue instanceof Float) {
                    if (((Float) currentValue).isNaN()) {
                        formatType = 11;
                        currentValue = "";
                    } else if (((Float) currentValue).isInfinite()) {
                        formatType = 11;
                        if (((Float) currentValue).floatValue() != Float.NEGATIVE_INFINITY) {
                            currentValue = "?";
                        } else {
                            currentValue = "-?";
                        }
                    } else {
                        decimalPlaces = 1;
                    }
                } else if (currentValue instanceof BigDecimal) {
                    decimalPlaces = 3;
                }
            } else if (currentValue instanceof Date) {
                formatType = 9;
            } else if (currentValue instanceof Time) {
                formatType = 10;
            } else if (currentValue instanceof java.util.Date) {
                formatType = 15;
            } else if (currentValue instanceof Boolean) {
                formatType = 8;
            } else {
                String rawContent;
                if (currentValue instanceof String) {
                    rawContent = (String) currentValue;
                } else {
                    // Other objects use the element's own formatting; an empty result writes no
                    // cell.
                    rawContent = element.formatValue(this, currentValue);
                }
                fieldLength = rawContent.length();
                if (fieldLength == 0) {
                    return yPos;
                }
                if (manual != 0 && field != null && field.fieldType == 12) {
                    currentValue = rawContent;
                }
            }
        } catch (Throwable e) {
            // Errors are recorded on the engine and processing continues with the value reached so
            // far.
            BaseUtils.printStackTrace(e);
            int failed = 1;
            String t = String.valueOf(e.getMessage());
            getReportEngine().setErrorMsg(t);
        }

        // With duplicate suppression a value equal to the last one writes nothing and returns 0.
        if (element.isSuppressIfDuplicated(this)) {
            if (formulaCompiler != null) {
                if (0 == formulaCompiler.getFunctions().compareValues(element.lastValue, currentValue)) {
                    return 0;
                }
            } else if (0 == FormulaFunctions.compareValues(element.lastValue, currentValue)) {
                return 0;
            }
        }
        setCellPosition(element);
        if (formatType == 6 && decimalPlaces != 0) {
            // Rounds to the element's decimal places and rebuilds the number in its original kind.
            currentValue = formatNumber(element, currentValue, decimalPlaces);
        }
        // check what the field can be exported to the sheet
        switch (formatType) {
            case 6:
            case 8:
            case 9:
            case 10:
            case 15:
                {
                    // Remembers the value for the duplicate check of the next record.
                    element.previousValue = element.lastValue;
                    element.lastValue = currentValue;
                    // Repeated elements have per-position columns in the position tables; all
                    // others use their fixed LayoutBounds columns.
                    MPositions mpos = findPositions(element, true);
                    int posX;
                    if (mpos != null) {
                        posX = mpos.getColumn(parentHeaderRow, headerRow, rowOffset);
                    } else {
                        posX = ((LayoutBounds) element.attachedObject).getStartColumn();
                    }
                    int posY;
                    if (mpos != null) {
                        MPositions mpos2 = (MPositions) getEndPositions().get(element);
                        posY = mpos2 == null ? 0 : mpos2.getColumn(parentHeaderRow, headerRow, rowOffset);
                    } else {
                        posY = ((LayoutBounds) element.attachedObject).getEndColumn();
                    }
                    CellAttribute attribute = new CellAttribute(element, formatType, hasLineBreaks);
                    int level = element.getOutlineLevel(this);
                    int tag = -1;
                    boolean canClip = Element.isClipped(this, element.clipFormula, element.clipDefault, element.field);

                    // calculate the height of the field
                    LayoutBounds bounds = (LayoutBounds) element.attachedObject;
                    int height = element.height;
                    // A growing field may be taller than its design height by the font line height
                    // set in getFontIndex.
                    if (fieldHeight > height && element.isCanGrow(this) && element.maxNumberOfLines >= 1) {
                        height = fieldHeight;
                    }
                    // Fields lower than 80 units get no cell.
                    if (height < 80) {
                        if (BaseUtils.isDebug()) {
                            BaseUtils.debug((Object) ("field can not be rendered: height is too small: " + height));
                        }
                        return 0;
                    }
                    // The value cell spans columns posX to posY at the field's absolute y, with
                    // the outline level passed in the color slot.
                    VCell cell = new VCell(attribute, currentValue, formatType, tag, level, posX, posY, cellY, height,
                            element.getWordWrap(this), bounds.getCellFlags(), canClip);
                    assignVCellRows(cell);
                    addCellToList(cell, 2);
                    // In fit to page mode the cell loses the pending rows and the count is reset
                    // for the next field.
                    if (isFitToPage()) {
                        cell.shortenRows(rowShorten);
                        rowShorten = 0;
                    }
                    // draw the borders
                    borderHelper.setBorders(element.getLineColor(this), element.getBackgroundColor(this),
                            element.getBorderStyle(this), element.getBorderWidth(this), element.getLineStyle(this), false,
                            element.getColorMode(this));
                    // Border lines go around the value cell's rows and columns.
                    addBorderCells(borderHelper, posX, posY, cell.startRow, cell.endRow, false);
                    return yPos;
                }
            default:
                // the value is written as text
                valueCell = false;
                // Any other value is laid out as text; texts longer than 255 characters pass true
                // as the last flag.
                return layoutElementAsText(element, yFieldPosition, 0, fieldLength > 255);
        }
    }

    /**
     * Called at the start of a section.
     */
    @Override
    void beginSection(Section section, int sectionType) {
        // Outline levels and group sheets are only tracked by the root handler.
        if (sectionID == 0) {
            if (autoFit) {
                computeSectionLevel(section);
            }
            if (sheetPerGroup) {
                checkGroupStart(section);
            }
        }
        // Absolute top of the section, including a subreport's offset.
        sectionY = subreportY + currentY;
        super.beginSection(section, sectionType);
        // Floating areas count their header rows and add one to rowOffset.
        if (isFloatingArea((Area) section)) {
            headerRow = getHeaderRowCount();
            headerOffset = 1;
            // The first visible section of a floating area without header rows flushes earlier
            // cells before its own.
            if (headerRow == 0 && sectionID == 0 && isFirstVisibleSection(section)) {
                flushPendingRows(true);
            }
        } else {
            headerRow = -1;
            headerOffset = 0;
            // Pending banded content of earlier sections is written when a section starts that
            // does not underlay.
            if (sectionID == 0 && pendingBandContent && !section.isUnderlaying(this)) {
                pendingBandContent = false;
                // move old banded content
                flushPendingRows(true);
            }
        }
        rowOffset = parentHeaderOffset + headerOffset;
        // A background cell in slot 0; measureSection later gives it its end row.
        sectionBackground = createBackgroundCell((ReportComponent) section, sectionY, 0);
        columnBounds = getColumnBounds();
    }

    /**
     * Calculates the outline level of the section.
     */
    private void computeSectionLevel(Section section) {
        // Sections without LayoutBounds get an empty one so the outline level can be read.
        if (section.attachedObject == null) {
            section.attachedObject = new LayoutBounds();
        }
        sectionLevel = ((LayoutBounds) section.attachedObject).getOutlineLevel();
        // -1 means no stored level, so it is derived from the group level.
        if (sectionLevel == -1) {
            sectionLevel = section.getGroupLevel();
            // Example: group level 2 in a section of type 32 becomes 3, then 2, then 1 with
            // sheetPerGroup, and finally at most levelID.
            if (section.type == 32) {
                sectionLevel++;
            }
            if (sectionLevel > 0) {
                sectionLevel--;
            }
            if (sheetPerGroup && sectionLevel > 0) {
                sectionLevel--;
            }
            if (sectionLevel > levelID) {
                sectionLevel = levelID;
            }
            // Sections of type 31 below the highest level get 16 added, and finishSection compares
            // only the low 3 bits. Example: level 1 with levelID 3 becomes 17, and 17 & 7 = 1 < 3.
            if (section.type == 31 && sectionLevel < levelID) {
                sectionLevel += 16;
            }
        }
    }

    /**
     * If a new group starts, we have to find the current group name.
     */
    private void checkGroupStart(Section section) {
        groupAreas.update();
        int areaID = getAreaIndex();
        // A group starts at the first area or after an area of type 1, but only once per area;
        // groupChanged stays false for the first area so the first sheet is not split off.
        if ((groupAreas.getType(areaID - 1) == 1 || areaID == 1) && areaID != lastGroupArea) {
            loadGroupName();
            groupChanged = areaID > 1;
            lastGroupArea = areaID;
        }
    }

    private void loadGroupName() {
        // Only a third group level carries a name; otherwise the name is cleared.
        if (groups.length > 2) {
            GroupField groupNameField = groups[2].getGroupNameField();
            try {
                Object o = getFieldValue(false, groupNameField);
                // Non-string names are converted with toString; a failure keeps the previous name.
                if (!(o instanceof String)) {
                    groupName = o.toString();
                } else {
                    groupName = (String) o;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            groupName = null;
        }
    }

    /**
     * @return true if all sections before this one in the area are suppressed
     */
    private boolean isFirstVisibleSection(Section section) {
        int sectionIndex = -1;
        try {
            // A failed lookup leaves -1, so the method returns false.
            sectionIndex = section.indexOf();
        } catch (Throwable t) {
            BaseUtils.error("section not found in area " + section);
        }
        // A later section counts as first when every earlier section of its area is suppressed.
        if (sectionIndex > 0) {
            Object parent = section.getParent();
            if (parent instanceof Area) {
                Area area = (Area) parent;
                int allSuppressed = 1;
                for (int i = 0; i < sectionIndex; i++) {
                    if (!area.sections[i].isSuppress()) {
                        allSuppressed = 0;
                        break;
                    }
                }
                if (allSuppressed != 0) {
                    sectionIndex = 0;
                }
            }
        }
        return sectionIndex == 0;
    }

    /**
     * Writes the first pending rows to the sheet.
     * 
     * @param count
     *            the number of rows to write
     * @param fillGaps
     *            If set, empty rows are added for larger gaps between rows
     */
    private void writeRows(int count, boolean fillGaps) {
        // Subreports write through the root, which sees the subreport's outline level during the
        // call and -1 after it.
        if (sectionID != 0) {
            // redirect the call to the parent
            XlsFormatHandler parent = (XlsFormatHandler) getParentRenderer();
            parent.subreportLevel = outlineLevel;
            parent.writeRows(count, fillGaps);
            parent.subreportLevel = -1;
            return;
        }
        if (count < 0) {
            BaseUtils.error("excel export : number rows " + count);
            return;
        }
        // Both operands are booleans, so & acts like && here: nothing to write and no leading row
        // means no call to the writer.
        if ((count == 0) & (!insertLeadingRow)) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug((Object) ("xls export : number rows " + count));
            }
            return;
        }
        for (int i = 0; i < count; i++) {
            FormatOutput row = (FormatOutput) pendingRows.elementAt(i);
            // The chain's lowest bottom becomes lastRowBottom for the next gap check.
            int bottom = maxRowEnd(row);
            if (fillGaps) {
                // Gaps of 600 or more get empty rows every 300. Example: lastRowBottom 1000 and
                // row.top 2300 add gap rows at 1300, 1600 and 1900, so gapRows is 3 and the check
                // at 1900 leaves 400 and stops.
                int gap = 600;
                while (row.top - lastRowBottom >= gap) {
                    row.gapRows++;
                    lastRowBottom += 300;
                }
            }
            lastRowBottom = bottom;
        }
        // A requested empty row is put in front; an existing first row counts one more gap row for
        // it.
        if (insertLeadingRow) {
            insertLeadingRow = false;
            FormatOutput row = createEmptyRow();
            if (count > 0) {
                ((FormatOutput) pendingRows.elementAt(0)).gapRows++;
                pendingRows.insertElementAt(row, 0);
            } else {
                pendingRows.insertElementAt(row, 0);
            }
            count++;
        }
        // the rows are done, write them to the sheet.
        if (sheetPerGroup) {
            writer.writeRows(0, count, groupChanged, groupName);
            groupChanged = false;
        } else {
            writer.writeRows(0, count);
        }
        // remove the rows which are already written out
        int remaining = pendingRows.size() - count;
        for (int i = 0; i < remaining; i++) {
            Object row = pendingRows.elementAt(i + count);
            pendingRows.setElementAt(row, i);
        }
        pendingRows.setSize(remaining);
    }

    /**
     * Creates a new element of a chain of rows.
     * 
     * @param column
     *            the column of the row
     * @param level
     *            the level for the format of the row
     * @param previous
     *            the previous element of the chain or null
     * @return A new chain element
     */
    private FormatOutput appendRowGroup(int column, int level, FormatOutput previous) {
        // The row format comes from findOrAddFormat with level as number format; the new row spans
        // one column and is linked after previous.
        int format = findOrAddFormat(level);
        FormatOutput row = new FormatOutput(format);
        row.column = column;
        row.span = 1;
        if (previous != null) {
            previous.next = row;
        }
        return row;
    }

    @Override
    boolean isPageOriented() {
        return false;
    }

    /**
     * Investigate the lowest bottom in the chain of rows
     * 
     * @param row
     *            The first row of the chain.
     * @return The maximum bottom of all elements in the chain.
     */
    private int maxRowEnd(FormatOutput row) {
        // Walks the next links; a null chain returns 0.
        int maxBottom = 0;
        for (FormatOutput current = row; current != null; current = current.next) {
            if (current.bottom > maxBottom) {
                maxBottom = current.bottom;
            }
        }
        return maxBottom;
    }

    @Override
    void layoutSection(Section section, int sectionID, int region) {}

    /**
     * Calculate the absolute position, not above the current row.
     */
    private int toAbsoluteY(int position) {
        // Example: sectionY 1000, position 50 and a current row at 1200 give 1200, so a position
        // never lands above the current row.
        int absolute = sectionY + position;
        if (currentRow != null && currentRow.index > absolute) {
            absolute = currentRow.index;
        }
        return absolute;
    }

    /**
     * Moves the current row down to the given position or creates a new row
     * for a larger distance.
     */
    private void extendRow(int bottom) {
        // Example with the current row at 1000: bottom 1100 moves the row to 1100, bottom 1200
        // asks findRow for a new row. Bottoms of 80 or less are ignored.
        if (bottom > 80 && currentRow != null && currentRow.index < bottom) {
            if (bottom - currentRow.index > 150) {
                currentRow = findRow(bottom, 2);
            } else {
                currentRow.index = bottom;
            }
        }
    }

    @Override
    void measureSection(Section section, int regionType) {
        // Lines first, so their rows exist before the background's end row is chosen.
        drawSectionLines(section, regionType);
        if (sectionBackground != null) {
            // Bottom of the background: its start row plus the section height.
            int bottom = sectionBackground.startRow.index + section.height;
            if (currentRow == null) {
                BaseUtils.error("no rows found in the section id=" + sectionID);
                removeCellFromContainer(sectionBackground, 0);
            } else {
                // A new end row is created when the background would end in its start row or more
                // than 100 below the current row. Example: start 2000, height 300 and current row
                // 2150: 2300 > 2250 gives a new row at 2300.
                if (currentRow == sectionBackground.startRow || bottom > currentRow.index + 100) {
                    currentRow = findRow(bottom, 2);
                }
                sectionBackground.endRow = currentRow;
                // The section background is finished; later sections create their own.
                sectionBackground = null;
            }
        }
        finishSection(section);
    }

    /**
     * Finishes the section. The next section starts in the next row.
     */
    private void finishSection(Section section) {
        if (sectionID == 0) {
            // Pending cells of floating areas that keep content, or of underlaying sections, wait
            // for a later section; all others are flushed now.
            if (countPendingCells() != 0) {
                if (isFloatingArea((Area) section) && LayoutElement.keepFloatingContent) {
                    pendingBandContent = true;
                } else if (section.isUnderlaying(this)) {
                    pendingBandContent = true;
                } else {
                    flushPendingRows(true);
                }
            } else if (autoFit && section.type == 31) {
                if (sheetPerGroup && section.getGroupLevel() < 2) {
                    return;
                }
                // The low 3 bits hold the level; only levels below levelID get a row.
                if ((sectionLevel & 7) < levelID) {
                    FormatOutput row = appendRowGroup(0, -1, null);
                    row.top = sectionY;
                    row.bottom = sectionY + section.height;
                    if (pendingRows == null) {
                        pendingRows = new ObjectList();
                    } else {
                        pendingRows.clear();
                    }
                    row.setOutlineLevel(getOutlineLevel());
                    pendingRows.addElement(row);
                    // The single row is written at once with gap filling.
                    writeRows(pendingRows.size(), true);
                }
            }
        } else {
            // sub report
            if (currentRow == null) {
                XlsFormatHandler parent = (XlsFormatHandler) getParentRenderer();
                if (parent.subreportBackground != null && parent.subreportBackground.startSection != -1) {
                    currentRow = findRow(subreportY + currentY + section.height, 2);
                }
            }
            // Keeps the lowest row of the subreport for mergeSubreport.
            if (currentRow != null && (lastRow == null || lastRow.index < currentRow.index)) {
                // register the last row of this section
                lastRow = currentRow;
            }
        }
    }

    /**
     * Passes the position of the subreport to its renderer.
     * 
     * @param renderer
     *            subreport format renderer
     * @param subreport
     *            the subreport
     */
    @Override
    void prepareSubreport(FormatRenderer renderer, Subreport subreport) {
        super.prepareSubreport(renderer, subreport);
        XlsFormatHandler sub = (XlsFormatHandler) renderer;
        // The child inherits outline levels, header rows and position tables from this handler.
        sub.subreportLevel = subreport.getOutlineLevel(this);
        sub.parentLevel = outlineLevel;
        sub.parentHeaderRow = headerRow;
        sub.setPositionTable(positionTable);
        sub.setEndPositionTable(endPositionTable);
        if (sub.parentHeaderRow != -1) {
            sub.parentHeaderOffset = 1;
        }
        // A growing subreport without a line limit expands when the report is not multi-page or
        // has no page limit.
        if (subreport.canGrow && subreport.maxNumberOfLines == 0 && (!multiPage || LayoutElement.pageLimit <= 0)) {
            sub.expandSubreport = true;
        }
        // The child's y offset is its position inside the current section.
        sub.subreportY = sectionY + subreport.y;
        // Background of the subreport, finished by mergeSubreport.
        subreportBackground = createBackgroundCell(subreport, sub.subreportY, 2);
    }

    @Override
    void renderSubreport(FormatRenderer report, Subreport child, int depth, boolean first, byte[] values)
            throws ReportException {
        XlsFormatHandler sub = (XlsFormatHandler) report;
        // On-demand subreports become a text cell with a link across the same columns as the
        // subreport.
        if (child.onDemand) {
            // written as a text
            Text text = createSubreportText(child);
            text.attachedObject = new LayoutBounds();
            ((LayoutBounds) text.attachedObject).setStartColumn(((LayoutBounds) child.attachedObject).getStartColumn());
            ((LayoutBounds) text.attachedObject).setRightColumn(((LayoutBounds) child.attachedObject).getRightColumn());
            text.content = getSubreportLink("xls", child);
            ((LayoutBounds) text.attachedObject).setTextOnly(true);
            layoutText(text, child.height);
            return;
        }
        // Otherwise the subreport's cells move into this handler.
        mergeSubreport(sub, child);
    }

    /**
     * Merge the cells of the subreport to the parent.
     * 
     * @param sub
     *            The renderer of the subreport.
     * @param subreport
     *            The subreport
     */
    private void mergeSubreport(XlsFormatHandler sub, Subreport subreport) {
        int elementHeight = subreport.height;
        // move the exported cells of the subreport to our container
        for (int i = 0; i < sub.cellLists.length; i++) {
            ObjectList list = sub.cellLists[i];
            if (list != null) {
                if (cellLists[2] == null) {
                    cellLists[2] = new ObjectList();
                }
                for (int j = 0; j < list.size(); j++) {
                    cellLists[2].addElement(list.elementAt(j));
                }
                list.clear();
            }
        }
        if (subreportBackground != null) {
            // The background is widened to cover the child's last column.
            int subLastColumn = sub.getLastColumn();
            if (subreportBackground.endColumn <= subLastColumn) {
                subreportBackground.endColumn = subLastColumn + 1;
            }
            int bottom = subreportBackground.startRow.index + elementHeight;
            // A child without rows still gets an end row at the subreport's bottom.
            if (sub.lastRow == null) {
                BaseUtils.warning("no rows found in sub " + sub.sectionID);
                sub.lastRow = findRow(bottom, 2);
                subreportBackground.endRow = sub.lastRow;
            } else {
                // Same rule as measureSection: a new end row when the end would be the start row
                // or lie more than 100 below the child's last row.
                if (sub.lastRow == subreportBackground.startRow || bottom > sub.lastRow.index + 100) {
                    sub.lastRow = findRow(bottom, 2);
                }
                subreportBackground.endRow = sub.lastRow;
                if (subreportBackground.borders != null) {
                    applyCellBorder(subreportBackground);
                }
            }
            subreportBackground = null;
        }
        // register the possible lower row
        if (currentRow == null || sub.lastRow != null && currentRow.index < sub.lastRow.index) {
            currentRow = sub.lastRow;
        }
        sub.lastRow = null;
        // The child's column count carries over to the parent.
        columnCount = sub.columnCount;
    }

    /**
     * Disables the paper height limit
     */
    private void disablePaperLimit() {
        LayoutElement.setPaperHeight(Integer.MAX_VALUE);
    }

    /**
     * Only horizontal and vertical lines are written.
     */
    @Override
    int drawLine(int xStart, int yStart, int xEnd, int yEnd, Line line, boolean first) {
        int color = line.getLineColor(this);
        // A line color of 0 falls back to the background color; when both are 0 nothing is drawn.
        if (color == 0 && (color = line.getBackgroundColor(this)) == 0) {
            return 0;
        }
        color = toColor(color, line.getColorMode(this));
        int lineStyle = line.getLineStyle(this);
        // -1 means no line style, so nothing is drawn.
        if (lineStyle == -1) {
            return 0;
        }
        boolean vertical = false;
        // A point returns yEnd; diagonal lines are skipped with a warning.
        if (xStart == xEnd) {
            if (yStart == yEnd) {
                return yEnd;
            }
            vertical = true;
        } else if (yStart != yEnd) {
            BaseUtils.warning("excel export writes  only horizontal or vertical lines");
            return yEnd;
        }
        // Columns come from the position tables for repeated lines, otherwise from LayoutBounds.
        MPositions mpos = findPositions(line, true);
        int posX;
        if (mpos != null) {
            posX = mpos.getColumn(parentHeaderRow, headerRow, rowOffset);
        } else {
            posX = ((LayoutBounds) line.attachedObject).getStartColumn();
        }
        int posY;
        if (mpos != null) {
            MPositions mpos2 = (MPositions) getEndPositions().get(line);
            posY = mpos2 == null ? 0 : mpos2.getColumn(parentHeaderRow, headerRow, rowOffset);
        } else {
            posY = ((LayoutBounds) line.attachedObject).getEndColumn();
        }
        // correct the positions in a subreport
        if (sectionID != 0) {
            yStart += subreportY;
            yEnd += subreportY;
        }
        // The start row is flagged as top (1), the end row as bottom (2); horizontal lines use one
        // row.
        SectionRow startRow = findRow(yStart, 1);
        SectionRow endRow;
        if (vertical) {
            endRow = findRow(yEnd, 2);
        } else {
            endRow = startRow;
        }
        LineCell lineCell = new LineCell(lineStyle, color, posX, posY, startRow, endRow);
        lineCell.vertical = vertical;
        // Lines on the element's first page go to slot 1, others to slot 2.
        addCellToList(lineCell, first ? 1 : 2);
        return 0;
    }

    /**
     * Layout method of a database picture.
     */
    @Override
    int layoutDbPicture(DatabasePicture d) {
        // Sets cellY to the picture's absolute y.
        setCellPosition(d);
        Object blobData = null;
        try {
            // Read errors are ignored; a missing value draws nothing.
            blobData = getFieldValue(false, d.field);
        } catch (ReportException e) {
            // ignore it.
        }
        if (blobData == null) {
            return 0;
        }
        Image image = null;
        DecodedImage decoder = null;
        if (blobData instanceof byte[]) {
            // Byte arrays are decoded at the element size divided by 15; renderBox multiplies
            // image box sizes by 15 the other way.
            decoder = ImageDecoder.createDecoder((byte[]) blobData, 0, ((byte[]) blobData).length);
            if (decoder == null) {
                BaseUtils.error("decoder is not created");
                return d.y + d.height;
            }
            image = decoder.getImage(d.width / 15, d.height / 15);
        } else if (blobData instanceof Blob) {
            Blob blob = (Blob) blobData;
            try {
                // A Blob is read in one piece from position 1; an SQL error becomes a message
                // image.
                byte[] bytes = blob.getBytes(1L, (int) blob.length());
                decoder = ImageDecoder.createDecoder(bytes, 0, bytes.length);
                if (decoder == null) {
                    return 0;
                }
                image = decoder.getImage(d.width / 15, d.height / 15);
            } catch (SQLException e) {
                image = ImageDecoder.createMessageImage(e.getMessage(), d.width / 15, d.height / 15);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug((Object) e.getMessage());
                }
            }
        }
        d.setDecoder(decoder);
        // Data no decoder understood is shown as an image with an error message.
        if (image == null) {
            String msg = getReportEngine().getMsg("UnknownBlobData");
            image = ImageDecoder.createMessageImage(msg, d.width / 15, d.height / 15);
            BaseUtils.error(msg);
        }
        return drawPicture(image, d);
    }

    @Override
    int drawElement(int x1, int y1, int x2, int y2, Element element, boolean deferredCheck) {
        boolean first = true;
        // first is true only on the page where the element starts.
        if (currentPage != element.firstPage) {
            first = false;
        }
        return drawElementCell(x1, y1, x2, y2, element, first, true, deferredCheck);
    }

    private boolean dataDrawned = false;

    private int layoutElementBackground(int sx, int sy, int ex, int ey, Element el, boolean vertical, boolean topped,boolean  bottom) {
        if (el.getBorderLineStyle(this) == 0)
            {}
        // Elements of zero width add nothing.
        if (sx == ex) {
            return 0;
        }
        int border = el.getBorder(this);
        // Elements without their own border use the default border.
        if (border == 0) {
            border = el.getDefaultBorder(XlsFormatHandler.this);
        }
        int styleId   = el.getBackColor(this);
        int rotaty   = el.getBorderColor(this);
        // Nothing to add without border and back color.
        if (border == 0 && styleId == -1) {
             return 0;
        }
        // A non-zero layoutMode adds baseY to both rows.
        if (layoutMode != 0) {
            sy += baseY;
            ey += baseY;
        }
        MPositions columnPositions =  getElementPositions(el, true);
        int posStart = (columnPositions != null) ? columnPositions.getPosition(crossRow, crossColumn, cellIndex) :
                ((LayoutBounds)el.layoutBounds).getStart();
        int posEnd;
        if (columnPositions != null) {
            MPositions endPositions = (MPositions)getEndPositionsMap().get(el);
            posEnd = endPositions == null ? 0 : endPositions.getPosition(crossRow, crossColumn, cellIndex);
        } else {
            posEnd = ((LayoutBounds)el.layoutBounds).getEnd();
        }
        // The start row is flagged 1, the end row 2.
        SectionRow s1 = sectionRowAt(sy, 1);
        SectionRow s2 = sectionRowAt(ey, 2);

        CellAttribute at = null;

        // Borders are added only with a visible border color.
        if (border != 0 && rotaty != -1) {
            borderAdornment.initUniform(border, border, border, border, rotaty, false, el.getBorderLineStyle(this));
            addBorderCellsFull(borderAdornment, posStart, posEnd, s1, s2, false, vertical, topped, bottom);
        }
        // A background needs at least two rows; a single row gets only its borders.
        if (s1 == s2) {
            return ey;
        }
        LayoutBounds bounds = (LayoutBounds)el.layoutBounds;
        // A background cell is added for a back color or a non-blank link text; bottom decides
        // slot 1 or 2.
        if (styleId != -1 || (el.linkText != null && el.linkText.trim().length() != 0)) {
            addCellToList(new BGCell(at, styleId, posStart, posEnd, s1, s2, el.getCellKey(this), bounds.isLeftAligned()), bottom ? 1 : 2);
        }
        return ey;
    }

    /**
     * Layouts a picture.
     */
    @Override
    int layoutPicture(Picture pic) {
        return layoutPictureAt(pic.getSectionIndex(this), pic);
    }

    @Override
    int layoutElement(Element el) {
        // Image elements are added as image cells; every element returns its bottom.
        Image img = getImage(el);
        adjustElementBounds(el);
        if (img != null) {
            addImageCell(img, el.x, el.y,el.width, el.height, el, el.getImageOption(this), false);
        }
        return el.y + el.height;
    }

    static int countRowsBefore(int i) {
        // Negative values count as 100. Example: 100 gives (25600 + 52) / 104 = 246.
        if (i < 0) {
            i = 100;
        }
        return (i*256+52)/104;
    }

    @Override
    ReportContext2.RendererSavePoint createSavePoint() {
        return new RendererXlsSavePoint();
    }

    static class RendererXlsSavePoint extends com.inet.report.ReportContext2.RendererSavePoint {
        int savedRowCount;
    }

    @Override
    void writeSavePoint(com.inet.report.ReportContext2.RendererSavePoint sp) {
        ((RendererXlsSavePoint)sp).savedRowCount = rowBuffer.size();
    }

    @Override
    void readSavePoint(com.inet.report.ReportContext2.RendererSavePoint sp) {
        // Restoring cuts the row buffer back to its saved size; a buffer smaller than that has
        // already lost rows and cannot be restored.
        RendererXlsSavePoint rsp = (RendererXlsSavePoint)sp;
        if (rsp.savedRowCount > rowBuffer.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        rowBuffer.setSize(rsp.savedRowCount);
    }

    @Override
    boolean canRestore() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    void renderGrid(CrossTabLayoutElement[][] layout, ByteBuffer buffer) {
        // Crosstabs without records are still written; only a warning is logged.
        if (getRecordCount() == 0) {
            BaseUtils.logWarn("excel export: No data for crosstable found");
        }
        CrossTab crossTab = (CrossTab)crossTabs.elementAt(firstRow);
        int[] indents = null;
        // Indent levels of row group labels: hidden groups get -1, visible ones count 1, 2, 3 and
        // stay at 3. Example: visible, hidden, visible gives 1, -1, 2, and since exactly two
        // levels exist, 2 becomes 3: 1, -1, 3.
        if (crossTab.indentLabels) {
            indents = new int[crossTab.rowGroups.length];
            int labelCount = 0;
            if (!crossTab.isFirstGroupHidden(XlsFormatHandler.this)) {
                labelCount++;
                indents[0] = labelCount;
            } else {
                indents[0] = -1; // no indent
            }
            for (int i = 1; i < crossTab.rowGroups.length; i++) {
                if (!crossTab.rowGroups[i].isHidden(XlsFormatHandler.this)) {
                    if (labelCount < 3) {
                        labelCount++;
                    }
                    indents[i] = labelCount;
                } else {
                    indents[i] = -1; // no indent
                }
            }
            if (labelCount == 2) {
                for (int i = 1; i < crossTab.rowGroups.length; i++) {
                    if (indents[i] == 2) {
                        indents[i] = 3;
                    }
                }
            }
        }
        // Stored column positions of this crosstab, or null for fixed positions.
        MPositions columnPosition = getPositionsMap() != null ? (MPositions)getPositionsMap().get(crossTab) : null;
        layoutCrossTabRows(layout, crossTab.getCell(0).getFieldElementCount(), indents, columnPosition);
    }

    @Override
    boolean isValueElementVisible(AbstractValueElement valueElement) {
        return true;
    }

    @Override
    boolean canPaint() {
        return true;
    }

    @Override
    void onAfterPage(ByteBuffer out) {
        dataDrawned = true;
    }

    @Override
    void renderWatermark(ByteBuffer out) {
    }

    private FormatOutput createDefaultColumn() {
        // Width of the edition name in Courier New, or 280 per character when font metrics fail.
        String str = ColumnNames.getEditionName();
        int pageWidth = 0;
        try {
             pageWidth = FontPool.getFontMetrics2(FontPool.createFont(FontUtils.mapToLogicalFamily("Courier New"), 1, 280)).stringWidth(str);
        } catch (Throwable t) {
            BaseUtils.logWarn("Excel export: font metrics not defined");
            pageWidth = 280 * str.length();
        }
        // Font index of Courier New for the text cell.
        int run = updateFooterHeight().getFontIndex(0, "Courier New", 0, false, 1, 280);
        int cc = 1;
        if (renderPendingSections() == null) {
            setRowLayout(new BoundaryList());
        }
        // cc is the number of columns the text cell spans. Without column bounds a bound at 0 is
        // added and cc = max(1, 2 * width / 800); a width of 4000 gives 10.
        if (renderPendingSections().size() == 0) {
            renderPendingSections().add(0);
            cc = Math.max(1, 2*pageWidth / 800);
        } else {
            // With several bounds, start is the first bound past 1.5 widths and col2 the first
            // past 2 widths after it; without such a start a bound at 2 widths is added and the
            // cell spans all columns before it.
            if (renderPendingSections().size() != 1) {
                int start = 0;
                int col2 = 0;
                for (int i = 0; i < renderPendingSections().size(); i++) {
                    if (start == 0) {
                         if (pageWidth * 3/2 < renderPendingSections().get(i)) {
                             start = i;
                         }
                    } else {
                        if (pageWidth * 2 < renderPendingSections().get(i)) {
                            col2 = i;
                            break;
                        }
                    }
                }
                if (start == 0) {
                    renderPendingSections().add(pageWidth *2);
                    cc = renderPendingSections().size()-1;
                } else {
                    if (col2 == 0) {
                        col2 = renderPendingSections().size()-1;
                    }
                    cc = col2;
                }
            } else {
                // A single bound below 2 widths gets a second bound at 2 widths, and the cell
                // spans 2 columns unless the first bound is 0.
                if (renderPendingSections().get(0) < pageWidth * 2) {
                    renderPendingSections().add(pageWidth * 2);
                    if (renderPendingSections().get(0) != 0) {
                        cc = 2;
                    }
                }
            }
        }

        // One cell format per spanned column; the first and last cells get the edge flags.
        int[] af = createXfIndexes(0, 0, 11, 1, false, true, true, run, 0, 0, 0x0ffffff, 1, 1, 1, 1, cc);
        FormatOutput embedFieldTo = new FormatOutput(-1, 280, af, 11, str);
        // The text cell covers columns 0 to cc - 1.
        embedFieldTo.firstColumn = 0;
        embedFieldTo.lastColumn = cc - 1; 
        return embedFieldTo;
    }

    /**
     * Layouts the CrossTab.
     */
    @Override
    int layoutCrossTab(CrossTab crossTab, int sectionIndex) throws PermissionException {
        // Stores the crosstab's index; renderGrid and the cell layout fetch the crosstab through
        // it.
        firstRow = crossTabs.indexOf(crossTab);
        if (firstRow == -1) {
            BaseUtils.logError("xls export: cross table not found");
            return 0;
        }
        return super.layoutCrossTab(crossTab, sectionIndex);
    }

    private int getColumnHeaderEnd(CrossTab crossTab) {
        // Width of the last column group, or 800 without column groups.
        if (crossTab.columnGroups.length > 0) {
            return crossTab.columnGroups[crossTab.columnGroups.length-1].width;
        }
        return 800;
    }

    /**
     * Sets the borders of a cell from its own lines, the lines of its right neighbour and of the cell below.
     */
    private void setCellBorders(BorderAdornment adornment, CrossTabLayoutElement cell, CrossTabLayoutElement lastCell,
            CrossTabLayoutElement[][] table) {
        // With a spanning last cell the right neighbour follows that cell. Right and bottom lines
        // are read from the left and top lines of the neighbours, so each line between two cells
        // is stored only once.
        CrossTabLayoutElement rightCell = lastCell == null ? table[cell.row][cell.column + cell.colSpan]
                : table[cell.row][lastCell.column + lastCell.colSpan];
        CrossTabLayoutElement belowCell = table[cell.row + 1][cell.column];
        int leftStyle = 0;
        int topStyle = 0;
        int rightStyle = 0;
        int bottomStyle = 0;
        int left = lastCell == null ? getLeftWidth(cell) : getLeftWidth(lastCell);
        int top = getTopWidth(cell);
        int right = getLeftWidth(rightCell);
        int bottom = getTopWidth(belowCell);
        // Styles are read only for sides with a nonzero width, and absent sides get color -1.
        if (left != 0) {
            leftStyle = lastCell == null ? getLeftStyle(cell) : getLeftStyle(lastCell);
        }
        if (top != 0) {
            topStyle = getTopStyle(cell);
        }
        if (right != 0) {
            rightStyle = getLeftStyle(rightCell);
        }
        if (bottom != 0) {
            bottomStyle = getTopStyle(belowCell);
        }
        adornment.set(left, top, right, bottom, left != 0 ? getLeftColor(cell) : -1, top != 0 ? getTopColor(cell) : -1,
                right != 0 ? getLeftColor(rightCell) : -1, bottom != 0 ? getTopColor(belowCell) : -1, false,
                leftStyle, topStyle, rightStyle, bottomStyle);
    }

    private int getTopWidth(CrossTabLayoutElement cell) {
        // No line means width 0, color -1 and style 0 in each of the getters below.
        return cell.topLine == null ? 0 : cell.topLine.horizontalWidth;
    }

    private int getLeftWidth(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? 0 : cell.leftLine.verticalWidth;
    }

    private int getTopColor(CrossTabLayoutElement cell) {
        return cell.topLine == null ? -1 : cell.topLine.lineColor;
    }

    private int getLeftColor(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? -1 : cell.leftLine.lineColor;
    }

    private int getTopStyle(CrossTabLayoutElement cell) {
        return cell.topLine == null ? 0 : cell.topLine.lineStyle;
    }

    private int getLeftStyle(CrossTabLayoutElement cell) {
        return cell.leftLine == null ? 0 : cell.leftLine.lineStyle;
    }

    /**
     * Layouts cell data and specially the borders.
     *
     * @param v The layout cells by row and column.
     * @param valueCellCount the number of value fields per data cell
     * @param indents -1 for no indent or the indent number.
     * @param rows the stored column positions or null
     */
    private void layoutCrossTabRows(CrossTabLayoutElement[][] v, int valueCellCount, int[] indents, MPositions rows) {
        final int lastRowIndex = v.length-1;

        final int lastColumnIndex = v[0].length-1;

        int noIndex = -1;
        // Column positions from the stored table for the current crosstab row and column,
        // otherwise the row borders of the crosstab.
        int[] positions = (rows != null) ?  rows.getPositions(crossRow, crossColumn,cellIndex) : getRowBorders(firstRow);
        // Without a stored table the section bottom is raised to the crosstab's last column end.
        if (rows == null) {
            int h = getSectionBottom();
            int columnEnd = getColumnIndex(lastColumnIndex - 1, positions);
            if (columnEnd > h) {
                setSectionBottom(columnEnd);
            }
        }

        // The number of header rows is the row span of the top-left cell.
        final int columnHeaderEnd = v[0][0].rowSpan;
        // Each data row is split into one sheet row per value field. Example: 2 header rows,
        // lastRowIndex 5 and 3 value fields give 2 + 3 * 3 = 11 rows.
        final int fakeRows =  columnHeaderEnd + (lastRowIndex -columnHeaderEnd)*valueCellCount;
        int bg = backgroundColor;
        // Background: the handler color, or in a non-zero layoutMode without one, the alternative
        // and then the fallback color.
        bg = ((backgroundColor == -1) && (layoutMode != 0)) ? altBackgroundColor != -1 ? altBackgroundColor : fallbackBackgroundColor : backgroundColor;
        final int baseY2 = currentY2;
        SectionRow[] sectionRows  = new SectionRow[fakeRows+1];
        // one existing line is created in section for later reference to elements
        for (int i=0;i < columnHeaderEnd + 1;i++) {
            sectionRows[i]=sectionRowAt(rowOffsets[i]+baseY2, 3);
        }
        // create additional section rows if needed
        for (int n = columnHeaderEnd; n < lastRowIndex; n++) {
            int row = columnHeaderEnd + (n-columnHeaderEnd)*valueCellCount;
            int posBegin = rowOffsets[n]+baseY2;
            int posEnd  = rowOffsets[n+1]+baseY2;
            if (n==lastRowIndex-1) {
                posEnd = posEnd + 20;
            }
            int hint = (posEnd-posBegin)/valueCellCount;
            for (int i=1; i<= valueCellCount;i++) {
                sectionRows[row+i]=sectionRowAt(posBegin+hint*i, 3);
            }
        }

        // Data rows start at their first sheet row, header rows at their own index.
        for (int n = 0; n < lastRowIndex; n++) {
            int fakeRow = 1;
            int i1 = n;
            if (n >= columnHeaderEnd) {
                fakeRow = valueCellCount;
                i1 = columnHeaderEnd + (n-columnHeaderEnd) * valueCellCount ;
            }
            layoutCrossTabColumn(n, v, fakeRow, columnHeaderEnd, positions, i1, noIndex, bg, indents, sectionRows);
        }
    }

    /**
     * Layouts one row of layout cells of the cross table.
     *
     * @param headerRows number of header rows
     */
    private void layoutCrossTabColumn(int lineIndex, CrossTabLayoutElement[][] table,
            int ParRowCount, int headerRows, int[] positions, int si, int indent, int bg, int[] indents, SectionRow[] sectionRows) {
        // The table holds one more column than cells, for the right neighbours read by
        // setCellBorders.
        int length = table[0].length - 1;
        int sectionRowsIndex = si;

        // Height of the first sheet row slice of this table row.
        int start = sectionRows[sectionRowsIndex+1].index - sectionRows[sectionRowsIndex].index;
        int pos = getRowIndex(lineIndex, headerRows, ParRowCount);

        BorderAdornment subAdornment = new BorderAdornment();
        // Split data rows need a second adornment whose sides can be cleared per field.
        BorderAdornment cellAdornment = ParRowCount != 1 ? new BorderAdornment(subAdornment)  : null;


        for (int i = 0; i < length; i++) {
            //for each cell
            CrossTabLayoutElement cell = table[lineIndex][i];
            // Cells covered by another cell's span are skipped; the owning cell writes that area.
            if (cell.getSpanOwner() != null)
                continue; //Auxiliary cell
            setCellBorders(subAdornment, cell, null, table);
            int startX = getColumnIndex(cell.column, positions);
            // Columns spanned minus one; a negative count is logged and set to 0.
            int colCount = getColumnIndex(cell.column + cell.colSpan, positions) - startX - 1;
            if (colCount < 0 ) {
                BaseUtils.logError(" xls export col count<0 r,c=("+lineIndex + ',' + i + ")  col count="+colCount);
                colCount = 0;
            }
            // Data rows span rowSpan times the slices per row.
            int lineCount = cell.rowSpan * ParRowCount;
            int bgColor = 0;
            // The cell's own back color, else the table background.
            bgColor = (cell.getBackColor(this) != -1 ? cell.getBackColor(this) : bg);
            switch (cell.type) {
                case 201: {
                    // Each field of a value cell gets its own row slice.
                    FieldElement[] cells = ((CrossTabElement)cell).fields;
                    int curSi = sectionRows[sectionRowsIndex].index;
                    for (int n = 0; n < cells.length; n++) {
                        // Suppressed fields stay as empty cells.
                        if (cells[n].isValueSuppressed(this)) {
                            cells[n] = null; // make it empty
                        }
                        AbstractValueElement output = cells[n];
                        BorderAdornment cellAdornment2 = subAdornment;
                        // With several fields per cell, the merged borders are copied and the
                        // inner fields lose left and right sides: the first keeps its left side,
                        // the last its right side.
                        if (cellAdornment != null) {
                            cellAdornment2 = cellAdornment;
                            subAdornment.merge(cellAdornment);
                            if (n != 0) {
                                cellAdornment2.left = 0;
                            }
                            if (n != cells.length - 1) {
                                cellAdornment2.right = 0;
                            }

                        }
                        addValueCell(startX, colCount, 0, 1, output, bgColor, cellAdornment2, n == 0/*start*/, 
                                n == cells.length - 1/*end*/, curSi, start, 0, sectionRows[sectionRowsIndex + n], sectionRows[sectionRowsIndex + n + 1]);
                        // The next field starts one slice lower.
                        curSi += start;
                    }
                    break;
                }
                case 202: {
                    Text text = ((TableCell)cell).text;
                    boolean leftAligned = true;
                    int rowCount;
                    // Header rows use their row span; the last header row and data columns after
                    // the first are not left aligned.
                    if (lineIndex < headerRows) {
                        lineCount = cell.rowSpan;
                        rowCount = cell.rowSpan;
                        if (lineIndex == headerRows - 1) {
                            leftAligned = false;
                        }
                    } else {
                        if (i != 0) {
                            leftAligned = false;
                        }
                        rowCount = ParRowCount;
                    }
                    if (text.isValueSuppressed(this)) {
                        text = null;
                    }
                    addTextCell(startX, colCount, lineCount, text, bgColor, subAdornment,
                                    sectionRows[sectionRowsIndex].index, start, leftAligned,
                                    sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                        break;
                }
                case 203: {
                    int rowCount = cell.rowSpan;
                    int startLine = sectionRows[sectionRowsIndex].index;
                    Element[] elements = ((CrossTab)crossTabs.elementAt(firstRow)).getDescriptionSection().getElements();
                    int added = 0;
                    // Text and field elements are written; a box only changes the background.
                    // Nothing written gives a plain background cell.
                    for (int n = 0; n < elements.length; n++) {
                        Element element = elements[n];
                        if (!Element.isSuppressed(this, element.getSuppressFormula(), element.isSuppress(), element.field)) {
                            switch (element.type) {
                                case 35:
                                    addTextCell(startX, colCount, lineCount, (Text)element, bgColor, subAdornment, startLine, start,
                                            true, sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                                    added = 1;
                                    break;
                                case 36: {
                                    FieldElement field = (FieldElement)element;
                                    startLine = sectionRows[sectionRowsIndex].index;
                                    addValueCell(startX, colCount, 0, lineCount, field, bgColor, subAdornment, true, lineCount == 1,
                                            startLine, start, 0, sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + lineCount]);
                                    added = 1;
                                    break;
                                }
                                case 38: {
                                    int boxColor = ((Box)element).getBackColor(this);
                                    if (boxColor != -1) {
                                        bgColor = boxColor;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    if (added == 0) {
                        addBackgroundCell(startX, colCount, pos, cell.rowSpan, bgColor, subAdornment, startLine, start,
                                sectionRows[sectionRowsIndex], sectionRows[sectionRowsIndex + rowCount]);
                    }
                    break;
                }
                case 204: {
                    CrossTabFieldCell tableFieldCell = (CrossTabFieldCell) cell;
                    AbstractValueElement field = tableFieldCell.field;
                    int columnIndent = 0;
                    // Labels in the first column get the indent of their group.
                    if (currentCrossTab.indentLabels && tableFieldCell.column == 0) {
                        columnIndent = indents[tableFieldCell.getGroupIndex()];
                    }
                    if (lineIndex < headerRows) {
                        lineCount = cell.rowSpan;
                    }
                    if (field.isValueSuppressed(this)) {
                        field = null;
                    }
                    addValueCell(startX, colCount, 0, lineCount, field, bgColor, subAdornment, true, lineCount == 1, sectionRows[sectionRowsIndex].index, start, columnIndent, sectionRows[sectionRowsIndex] , sectionRows[sectionRowsIndex + lineCount]);
                    break;
                }
                case 206: 
                    {
                        // Type 206 writes nothing.
                        break;
                    }
                default:
                    BaseUtils.logError("Unknown type of CrossTabLayoutElement " + (cell).type);
                    break;
            }
        }
        }

    private void addValueCell(
        int startX,int colCount, int indent2 , int lineCount, AbstractValueElement output, int bgColor,
        BorderAdornment cellAdornment, boolean bLinks, boolean rechts, int startLine, int lineHeigt, int indent,
        SectionRow s1, SectionRow s2) {
        int align = 0;
        int horizalign = 0;
        int style = 0;
        int type  = 0;
        // 21 is the empty cell type, kept when there is no value or the value is blank text.
        int wrap = 21;
        Object val = null;
        int bg = bgColor;
        if (output != null) {
            align = FormatUtils.getAlignment(this, (TextProperties)output);
            // The field's own back color, else the given one.
            bg = output.getBackColor(this);
            if (bg == -1) {
                bg = bgColor;
            }
            style = getFontIndex(output);
            try {
                // evaluate the format formula if available
                Object dataValue = getFieldValue(false, output.field);
                val = Element.evaluateFormat(this, output.getManualFormatFormula(), dataValue, output.field);
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);

                getEngine().setErrorMsg(String.valueOf(e.getMessage()));
                val = null;
            }
            // Prompt fields without a value fall back to their prompt value.
            if (val == null && output.field instanceof PromptField) {

                val = ((PromptField)output.field).value;

            }
            if (val != null) {
                // The value type chooses the number or date format.
                wrap = getFieldType(output.field, val);
                switch (wrap) {
                    case 6:
                    case 9:
                    case 10:
                    case 15:
                        type = getElementXfIndex(output, wrap);
                        break;
                    case 11:  // String
                        if (val instanceof String && (((String)val)).trim().length() == 0) {
                            wrap = 21;
                        }
                        break;
                    default:
                        break;
                }
            }
            // A label indent replaces the horizontal alignment.
            if (indent != 0) {
                horizalign = indent;
            } else {
                horizalign = output.getHorizontalAlignment(this);
            }


            // default alignment for numbers
            if (horizalign == 0 && (val instanceof Number)) {
                horizalign = 3;
            }
        }
        CellAttribute at = new CellAttribute(horizalign, align, style, type);
        at.wrapText = false;
        // The end column is exclusive: startX + colCount + 1.
        VCell cell = new  VCell(at, val, wrap, -1, bg, startX , startX + colCount + 1, s1, s2, output != null ? output.getCellKey(this) : "", true);
        cell.inCrossTab = true;
        addCellToList(cell , 2);
        addBorderCells(cellAdornment, startX , startX + colCount + 1, cell.startRow , cell.endRow, true);
    }

    private void addTextCell(
            int startX,  int colCount, int lineCount, Text text, int bgColor,
            BorderAdornment cellAdornment, int startLine, int lineHeigth, boolean wrap, SectionRow s1, SectionRow s2) {
        Object textTemp = null;
        // Reuses the run lists of earlier cells.
        if (cellTextWidths == null) {
            cellTextWidths = new IntList();
        } else {
            cellTextWidths.setSize(0);
        }
        if (cellTexts == null) {
            cellTexts = new StringList();
        } else {
            cellTexts.setSize(0);
        }
        boolean newCell = false;
        int type = 51;
        int rotaty = 0;
        int styleId = 0;
        int align = 0;
        int bg = -1;

        // No text gives an empty cell (21) with the table background.
        if (text == null) {
            type = 21;

            bg = bgColor;
        } else {
            int textBg = text.getBackColor(this);
            if (textBg != -1) {
                bgColor = textBg;
            }

            rotaty = text.getTextRotation();


            // compute rich text
            Paragraph[] ps = text.paragraphs;
            // Each non-empty part is one run; parts after the first record their font, while the
            // first uses the cell font. The last part's font and background and the last
            // paragraph's alignment end up in the cell.
            for (int n = 0; n < ps.length; n++){
                Paragraph par = ps[n];
                if (par == null || par.parts == null || par.parts.length == 0) {
                    continue;
                }
                align = par.alignment;
                for (int i = 0; i < par.parts.length; i++) {
                    AbstractFontElement sub = par.parts[i];
                    if (sub == null || sub.text == null || sub.text.length() == 0) {
                        continue;
                    }
                    computeFormulas();
                    cellTexts.addElement(sub.text);
                    styleId   = getFontIndex(sub);
                    bg = sub.getBackColor(this);
                    if (bg == -1) {
                        bg = bgColor;
                    }
                    if (i != 0 || n != 0) {
                        cellTextWidths.addElement(styleId);
                    }
                }
            }
        }
        IntList textWidths = cellTextWidths.size() != 0 ? cellTextWidths : null;
        int index = findStringIndex(cellTexts, textWidths, newCell);
        CellAttribute at = new CellAttribute(align, rotaty , styleId, 0);
        at.wrapText = wrap;
        // Rich text cell (51) that refers to its string by index.
        VCell cell = new  VCell(at, textTemp, type, index, bg, startX , startX + colCount + 1, s1, s2, (text != null ? text.getCellKey(this) : ""), true);
        cell.inCrossTab = true;
        addCellToList(cell , 2);
        addBorderCells(cellAdornment, startX , startX + colCount + 1, cell.startRow , cell.endRow, true);
    }

    private void addBackgroundCell(int sx, int colCount, int i, int lineCount, int bg, BorderAdornment cellAdornment, int line, int lineHeight, SectionRow s1, SectionRow s2) {
        // -1 takes the handler background; if that is also -1 only borders are added.
        if (bg == -1) {
            bg = backgroundColor;
        }
        CellAttribute at = null;
        if (bg != -1) {
            BGCell cell = new BGCell(at, bg, sx, sx+colCount+1, s1, s2, null, false);
            cell.inCrossTab = true;
            addCellToList(cell, 2);
        }
        addBorderCells(cellAdornment, sx, sx+colCount+1, s1, s2, true);
    }

    private int getColumnIndex(int k, int[] columnEndPostion) {
        // Indexes past the table add one column per step. Example: positions [0, 3, 5] and k = 4
        // give 5 + (4 - 2) = 7.
        int endPosition = columnEndPostion.length - 1;
        if (k > endPosition ) {
            return columnEndPostion[endPosition] + (k - endPosition);
        } else {
            return columnEndPostion[k];
        }
    }

    private int getRowIndex(int r, int  rowCount_1, int repeat) {
        // Header rows keep their index, data rows are multiplied. Example: 2 header rows and
        // repeat 3 map row 4 to 2 + 2 * 3 = 8.
        return r < rowCount_1 ? r : rowCount_1 + ( r-rowCount_1) * repeat;
    }

    private XlsWorkbook borderStyles;

    private IntObjectMap objectsByIndex;

    /**
     * Maps the value of a field to the type of the xls cell.
     */
    private int getCellValueType(Field field, Object value) {
        // Same mapping as layoutField: 6 numbers, 9 dates, 10 times, 15 date-times, 8 booleans, 11
        // everything else.
        int type = 11;
        if (value instanceof Number || field.valueType == 7) {
            type = 6;
        } else if (value instanceof Date) {
            type = 9;
        } else if (value instanceof Time) {
            type = 10;
        } else if (value instanceof java.util.Date) {
            type = 15;
        } else if (value instanceof Boolean) {
            type = 8;
        }
        return type;
    }

    int getEndPage() {
        // Children read the parent's value.
        if (getParent() != null) {
            return ((XlsFormatHandler) getParent()).endPage;
        }
        return endPage;
    }

    int getSectionBottom() {
        if (getParent() != null) {
            return ((XlsFormatHandler) getParent()).sectionBottom;
        }
        return sectionBottom;
    }

    private void setSectionBottom(int sectionBottom) {
        if (getParent() != null) {
            ((XlsFormatHandler) getParent()).sectionBottom = sectionBottom;
        } else {
            this.sectionBottom = sectionBottom;
        }
    }

    private int[] getBreakIndexes(int index) {
        // Nested handlers read break indexes from the parent.
        if (nestLevel != 0) {
            return ((XlsFormatHandler) getParent()).breakIndexes.elementAt(index);
        }
        return breakIndexes.elementAt(index);
    }

    private int renderGroupHeaderRange(int borderIndex, int singleSkip) {
        // Maps a line kind and width to a border style. Example: kind 1 with width 30 gives thin,
        // 50 thick, 20 or less none; kind 3 gives medium, dashed or dotted by the same widths.
        // Unknown kinds throw.
        int leftStyle = STYLE_NONE;
        switch (borderIndex) {
            case 0:
                leftStyle = 0;
                break;
            case 1:
                if (singleSkip > 20) {
                    if (singleSkip <= 40) {
                        leftStyle = STYLE_THIN;
                    } else {
                        leftStyle = STYLE_THICK;
                    }
                }
                break;
            case 2:
                leftStyle = STYLE_DOUBLE;
                break;
            case 3:
                if (singleSkip > 20) {
                    if (singleSkip <= 40) {
                        leftStyle = STYLE_MEDIUM;
                    } else {
                        leftStyle = STYLE_DASHED;
                    }
                } else {
                    leftStyle = STYLE_DOTTED;
                }
                break;
            case 4:
                leftStyle = STYLE_HAIR;
                break;
            default:
                BaseUtils.logError("XLS-Export: unknown line style " + borderIndex);
                throw new RuntimeException("line  ... style");
        }
        return leftStyle;
    }

    int getBorderWidth(int width, boolean points2) {
        // Returns a color index: 0 becomes 64, and points2 shifts it by 7 bits into the second
        // color field.
        int widthIndex = borderStyles.getColorIndex(width, true);
        if (widthIndex == 0) {
            widthIndex = 64;
        }
        if (points2) {
            widthIndex <<= 7;
        }
        return widthIndex;
    }

    void applyIndexes(ReportComponent el, int startPadding, boolean uniqueCondition, MPositions pt, int viewportWidth) {
        MPositions currentpt;
        // The position entry is copied so the stored original is not changed by snapping.
        if (uniqueCondition) {
            currentpt = pt.copy();
        } else {
            currentpt = ((MPositions)getPositionTable().get(el)).copy();
            if (currentpt == null) {
                BaseUtils.logError("xls export: not in array: el=" + el + " el.type=" + el.type);
            }
        }

        // Crosstabs add one more dimension of column positions and use no start padding after
        // that.
        if (el.type == 49) {
            fillCrossTabPositions((CrossTab)el, viewportWidth, currentpt, startPadding);
            // reset
            startPadding = 0;
        }

        // Every position is snapped to the boundaries with step 160; depth decides how many values
        // exist.
        switch (currentpt.depth + currentpt.extraDepth) {
            case 0:
                if (uniqueCondition) {
                    ((LayoutBounds)el.attachedObject).setTop(getBoundaries().addSnapped(startPadding + currentpt.value, 160));
                } else {
                    ((LayoutBounds)el.attachedObject).setRight(getBoundaries().addSnapped(startPadding + currentpt.value, 160));
                }
                return;
            case 1:
                if (currentpt.values1.length == 0) {
                    throw new RuntimeException("array not defined");
                }
                for (int i = 0; i < currentpt.values1.length; i++) {
                    currentpt.values1[i] = getBoundaries().addSnapped(startPadding + currentpt.values1[i], 160);
                }
                ((LayoutBounds)el.attachedObject).setTop(currentpt.values1[0]);
                break;
            case 2:
                if (currentpt.values2.length == 0 || currentpt.values2[0].length == 0) {
                    throw new RuntimeException("array not defined");
                }
                for (int i = 0; i < currentpt.values2.length; i++) {
                    for (int j = 0; j < currentpt.values2[i].length; j++) {
                        currentpt.values2[i][j] = getBoundaries().addSnapped(startPadding + currentpt.values2[i][j], 160);
                    }
                }

                ((LayoutBounds)el.attachedObject).setTop(currentpt.values2[0][0]);
                break;
            case 3:
                for (int i = 0; i < currentpt.values3.length; i++) {
                    for (int j = 0; j < currentpt.values3[i].length; j++) {
                        for (int k = 0; k < currentpt.values3[i][j].length; k++) {
                            currentpt.values3[i][j][k] = getBoundaries().addSnapped(startPadding + currentpt.values3[i][j][k], 160);
                        }
                    }
                }
                break;
            default:
                throw new RuntimeException("depth not supported: " + pt.depth);
        }
        // Unique elements store into the position table, others into the copy table.
        if (uniqueCondition) {
            getPositionTable().put(el, currentpt);
        } else {
            getPositionTableCopy().put(el, currentpt);
        }
    }

    @Override
    public FontMetricsBase createTextLayout(String text, int hAlign, int offset, String fontName) {
        // Only the two low bits of the alignment are used; the text passes through the font family
        // mapping.
        hAlign &= 3;

        text = translateSheetName(text);
        return graphicsProvider.createTextLayout(text, hAlign, offset, false);
    }

    private void loadCellMetrics(int cellIndex) {
        cellMetrics[0] = getCurrentElement().getTopBorder(this);
        cellMetrics[1] = getCurrentElement().getLeftBorder(this);
        cellMetrics[2] = getCurrentElement().getBottomBorder(this);
        cellMetrics[3] = getCurrentElement().getRightBorder(this);

        for (int i = 0; i < 4; i++) {
            // Colors only for sides with a border; sides with width 0 get -1.
            cellMetrics[i + 4] = (cellMetrics[i] == 0) ? -1 : getCurrentElement().getBorderColor(this);
        }

        cellMetrics[8] = getCurrentElement().getCellPadding(this);

        // Start column and span of the element for cells without a position table entry.
        baseRow = ((LayoutBounds)getCurrentElement().attachedObject).getBottom();
        baseOffset = ((LayoutBounds)getCurrentElement().attachedObject).getStartX();

        // The back color is kept in fontHeight.
        fontHeight = getCurrentElement().evaluateBackColor(this);
    }

    private void resetLines() {
        // Clears runs and fonts before the next cell.
        textLines.setSize(0);

        if (cellTextWidths != null) {
            cellTextWidths.setSize(0);
        } else {
            cellTextWidths = new IntList();
        }

        computeFormulas();
    }

    /**
     * Trigger for element layout.
     *
     * @param el Input Element.
     * @param forceFormat Force format? Kommt beim CrossTab ins Spiel.
     * @return Integer calculated Y- Position.
     */
    private int layoutElement(Element el, int localeIndex, int innerIndex, boolean forceFormat) throws PathPermissionException {
        // Resets per-element text state; renderBox builds cells from it.
        this.lastLineIndex = -1;

        setCurrentElement(el);
        loadCellMetrics(innerIndex);
        updateCurrentPositions();

        this.hasTopBorder = true;

        pendingBlankLines = 0;
        pendingNewlines = 0;

        boolean canGrow = false;

        // Texts, and fields with forced formatting, collect runs for the string table.
        collectingText = !inField || forceFormat;

        if (fontHeight == -1) {
            fontHeight = backgroundColor;
        }
        this.maxElementHeight = 0;
        this.rowHeight = 0;

        int imageBottom = el.height;
        int oldCanGrowCount = -1;
        canGrow = el.canGrow(this);

        int lh;
        // Layout through bandLayout; lh is the laid-out height.
        if (sheetNameSet) {
            lh = bandLayout.layoutElement(el, localeIndex, true);
        } else if (canGrow && el.getCanGrowCount() == 0) {
            lh = bandLayout.layoutElement(el, localeIndex, true);
            if (oldCanGrowCount != -1) {
                el.setCanGrowCount(oldCanGrowCount);
            }
        } else {
            lh = bandLayout.layoutElement(el, localeIndex, false);
        }

        // Text was laid out: writeText feeds its boxes, and each box is handled by renderBox.
        if (lh > 0) {
            startsNewCell = true;
            computeFormulas();
            bandLayout.writeText(el);

            int ascent;
            // Cells were written or the element is a field: the height grows to the written lines.
            if (inField || maxElementHeight != 0 || rowHeight != 0) {

                int layoutRotation = TextMetrics.readTextRotation(this, (TextProperties)getCurrentElement());
                // Unrotated text uses the sum of flushed line heights, rotated text the laid-out
                // height.
                if (layoutRotation == 0) {
                    ascent = currentY2 + getCurrentElement().y + maxElementHeight - this.cellTopOffset;
                    if (rowHeight < ascent) {
                        rowHeight = ascent;
                    }
                } else {
                    ascent = currentY2 + getCurrentElement().y + lh - this.cellTopOffset;
                    if (rowHeight < ascent) {
                        rowHeight = ascent;
                    }
                }

                // Fields in mode 3 that were drawn into pendingImage become an image cell.
                if (el.type == 36 && 3 == ((FieldElement)el).getEffectiveMode(this) && pendingImage != null) {
                    int cellX = el.x;
                    int cellY = el.y;
                    int indexSpan = el.width;
                    int maxY = el.height;
                    addImageCell(pendingImage, cellX, cellY, indexSpan, lh, el, null, false);
                    pendingImage = null;
                    return el.y + lh;
                }
                // write a normal text cell
                flushTextCell(this.pendingLineIndex, true);

                if (layoutRotation == 0) {
                    lh = Math.max(maxElementHeight, el.height);
                }
            } else {
                // Nothing written: only the element's background is added, and removed again when
                // its rows collapse into one.
                BGCell cellV = createBackgroundCell(el, columnOffset2, 2);
                if (cellV != null) {
                    cellV.bottomSection = removeRow(columnOffset2 + el.height, 2);
                    if (cellV.bottomSection == cellV.topSection) {
                        removeCellFromList(cellV, 2);
                    } else {
                        applyCellBorder(cellV);
                    }
                }
                return el.y + el.height;
            }
            return el.y + lh;
        }
        // No layout height: a non-blank text is drawn as an element.
        String text = el.evaluateText(this);
        if (text != null && text.trim().length() == 0) {
            text = null;
        }

        if (text != null) {
            drawElement(el.x, el.y, el.width, lh, el, null);
        }
        return 0;
    }

    @Override
    public void renderBox(LayoutElement le, int offsetX, int offsetY, int textStyle) {
        // Kind 1 is text, 2 a line break, 6 an image; any other kind only resets the last font.
        switch (le.getKind()) {
            case 1: {
                TextChunk chunk = (TextChunk)le;
                FontMetricsBase font = chunk.getFont();
                FontKey fontKey = chunk.getStyle();

                // lh is a workbook font index, not a height.
                int lh = computeTextHeight(font, fontKey.getSize(), fontKey.getFlags());

                String nextInvoke = chunk.getText();
                // An empty chunk after another chunk adds nothing.
                if (nextInvoke.length() == 0) {
                    if (lastLineIndex != -1) {
                        return;
                    }
                }

                boolean withString = chunk.isKeepTogether();
                // A new cell starts with an element's first chunk, or for a chunk that keeps
                // together after a centered break or mergeable text.
                if (startsNewCell || (withString && (pendingBreak || mergeableText))) {
                    // Columns from the position table, otherwise from the element's LayoutBounds.
                    if (this.currentPositions != null) {
                        cellX = this.currentPositions.lookupIndex(crossRow, crossColumn, this.cellIndex);
                        MPositions epos = (MPositions)getPositionTableCopy().get(getCurrentElement());
                        if (epos != null) {
                            cellY = epos.lookupIndex(crossRow, crossColumn, this.cellIndex);
                            indexSpan = cellY - cellX - 1;
                        }
                        if (indexSpan < 0) {
                            indexSpan = 0;
                        }

                    } else {
                        this.cellX = baseRow;
                        this.indexSpan = baseOffset;
                        cellY = this.cellX + this.indexSpan + 1;
                    }
                    this.rowHeight = font.getAscent() + font.getDescent() + font.getLeading();
                    if (startsNewCell) {
                        this.cellTopOffset = getCurrentElement().y + currentY2;
                    }
                    this.pendingLineIndex = lh;
                    startsNewCell = false;
                } else {
                    // A chunk with a new font starts a new run and records its font.
                    if (lastLineIndex == -1 || lh != lastLineIndex) {
                        if (collectingText) {
                            cellTextWidths.addElement(lh);
                        }
                        // A one-character continuation prefix joins the chunk without newlines;
                        // otherwise pending newlines and blank lines go in front of it.
                        if (withString && continuesText && continuationPrefix.length() == 1) {
                            nextInvoke = continuationPrefix + nextInvoke;
                        } else {
                            // cater for blank lines and paragraphs
                            while (this.pendingNewlines > 0) {
                                nextInvoke = '\n' + nextInvoke;
                                this.pendingNewlines--;
                            }
                            while (this.pendingBlankLines > 0) {
                                nextInvoke = "\n\n" + nextInvoke;
                                this.pendingBlankLines--;
                            }
                        }
                    } else {
                        // A chunk with the same font is appended to the last run or the plain
                        // text.
                        if (continuesText && withString && continuationPrefix.length() > 0) {
                            nextInvoke = continuationPrefix + nextInvoke;
                        }
                        if (collectingText) {
                            int len = textLines.size();
                            if (len > 0) {
                                String line = textLines.elementAt(len - 1);
                                textLines.setElementAt(line + nextInvoke, len - 1);
                            }
                        } else {
                            textBuffer.append(nextInvoke);
                        }
                        return;
                    }
                }

                // A new run for the string table, or plain text with its breaks normalized.
                if (collectingText) {
                    textLines.addElement(nextInvoke);
                } else {
                    if (nextInvoke.indexOf('\r') != -1 || nextInvoke.indexOf('\n') != -1 || nextInvoke.indexOf('\t') != -1) {
                        nextInvoke = normalizeNewlines(nextInvoke);
                    }
                    textBuffer.append(nextInvoke);
                }
                this.lastLineIndex = lh;
                return;
            }
            case 2: {
                LineBreakElement lbe = (LineBreakElement)le;
                this.pendingBreak = lbe.isCentered();
                this.continuesText = lbe.isMarked();
                this.continuationPrefix = lbe.getText();
                this.newParagraph = lbe.isSingleBreak();

                int layoutRotation = TextMetrics.readTextRotation(this, (TextProperties)getCurrentElement());
                // Breaks inside fields, continuing breaks and rotated text never split cells.
                this.mergeableText = !continuesText && !inField && layoutRotation == 0;

                // A centered break chooses the next cell type; a mergeable break in a text block
                // flushes the line as a cell without top border.
                if (this.pendingBreak || (inTextBlock && mergeableText)) {
                    if (this.pendingBreak) {
                        this.pendingStyle = collectingText ? 51 : 11;
                    } else {
                        flushTextCell(this.pendingLineIndex, false);
                        this.hasTopBorder = false;
                    }
                    resetLines();

                    this.lastLineIndex = -1;
                } else if (!continuesText) {
                    if (lbe.isSingleBreak()) {
                        if (collectingText) {
                            pendingNewlines++;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n');
                        }
                    } else {
                        if (collectingText) {
                            pendingBlankLines++;
                        } else {
                            if (textBuffer == null) {
                                textBuffer = new StringBuffer();
                            }
                            textBuffer.append('\n').append('\n');
                        }
                        this.newParagraph = true;
                    }
                    this.lastLineIndex = -1;
                }
                this.cellStyle = textStyle;
                return;
            }
            case 6: {
                Image image = ((com.inet.report.layout.ImageBox)le).getImage();

                // Image boxes are sized in pixels; times 15 gives report units.
                int indexSpan = ((com.inet.report.layout.ImageBox)le).getWidth() * 15;
                int localeIndex = ((com.inet.report.layout.ImageBox)le).getHeight() * 15;

                addImageCell(image, offsetX + (xOffset + baseX), offsetY + (yOffset + baseY + localeIndex), indexSpan, localeIndex, getCurrentElement(), ((FieldElement)getCurrentElement()).getDisplayText(this), true);

                this.lastLineIndex = -1;
                return;
            }
            default:
                this.lastLineIndex = -1;
        }
    }

    /**
     * Replaces tabs by blanks and every line break (CR, LF, CRLF or LFCR) by a single LF.
     */
    String normalizeNewlines(String text) {
        // Example: a CR LF b gives a LF b because the LF after the CR is skipped, while two LF
        // stay two LF since equal characters are not a pair.
        textBuffer2.setLength(0);
        boolean flag = false;
        boolean replace;
        char lastEntry = ' ';
        for (int i = 0; i < text.length(); i++) {
            char lastEntry2 = lastEntry;
            lastEntry = text.charAt(i);
            switch (lastEntry) {
                case '\r':
                case '\n': {
                    if (flag) {
                        if ((lastEntry2 == '\r' || lastEntry2 == '\n') && lastEntry2 != lastEntry) {
                            // Windows newline detected
                            flag = false;
                            continue;
                        }
                    } else {
                        flag = true;
                    }
                    replace = true;
                    break;
                }
                case '\t':
                    // A tab falls through to the default branch as a blank.
                    lastEntry = ' ';
                default: {
                    flag = false;
                    replace = false;
                    textBuffer2.append(lastEntry);
                }
            }
            if (replace) {
                textBuffer2.append('\n');
            }
        }
        return textBuffer2.toString();
    }

    private int computeTextHeight(FontMetricsBase font, int style, int alignment) {
        // Nested handlers use the root's font table.
        if (nestLevel != 0) {
            // use the indices which are valid on the root level only
            return ((XlsFormatHandler)this.getParent()).computeTextHeight(font, style, alignment);
        }

        // Bit 4 means underline, bit 8 strikeout, the low two bits the style. Example: 13 gives
        // underline, strikeout and style 1.
        int underline = (alignment & 4) != 0 ? 1 : 0;

        return getWorkbook().getFontIndex(style, font.getFamily(), underline, (alignment & 8) != 0, alignment & 3, font.getSize());
    }

    private void fillCrossTabPositions(CrossTab tab, int viewportWidth, MPositions pt, int startPadding) {
        // Positions repeat the crosstab width across the viewport. Example: viewport 10000, x 1000
        // and width 3000 give 3 columns and positions p, p + 3000, p + 6000, p + 9000.
        int cmxSafe = getColumnHeaderEnd(tab);
        // A crosstab wider than the viewport keeps its positions.
        if (viewportWidth < cmxSafe) {
            BaseUtils.logWarn("crosstab width > max width: " + cmxSafe + " : " + viewportWidth);
            return;
        }
        int numCols = (viewportWidth - tab.x) / cmxSafe;
        int[] width = new int[numCols + 1];
        for (int i = 0; i < numCols + 1; i++) {
            width[i] = startPadding + cmxSafe * i;
        }
        pt.addDimension(width, true);
    }

    private void updateCurrentPositions() {
        this.currentPositions = findPositions(getCurrentElement(), true);
    }

    private MPositions findPositions(Object currentElement, boolean copy) {
        // copy true reads positionTable, false the copy table; a missing table returns null.
        if (copy) {
            if (getPositionTable() == null) {
                return null;
            }
            return (MPositions)getPositionTable().get(currentElement);
        } else {
            if (getPositionTableCopy() == null) {
                return null;
            }
            return (MPositions)getPositionTableCopy().get(currentElement);
        }
    }

    /**
     * Column positions of a repeated element: one value, or arrays of depth 1 to 3 for crosstab
     * rows and columns. resolveIndexes replaces the positions by boundary indexes once.
     */
    static class MPositions {

        private int value;
        private int[] values1;
        private int[][] values2;
        private int[][][] values3;
        private int depth;
        private boolean resolved = false;
        /**
         * Dimensions added by addDimension with extra set; they count for storage but not for the
         * lookup depth.
         */
        private int extraDepth;

        private int resolvedIndex;

        MPositions(int depth) {
            this.depth = depth;
        }

        /**
         * Deep copy of the array matching depth + extraDepth.
         */
        private MPositions copy() {
            MPositions pt = new MPositions(depth);
            pt.extraDepth = extraDepth;
            switch (depth + extraDepth) {
                case 0:
                    pt.value = value;
                    break;
                case 1:
                    pt.values1 = new int[values1.length];
                    for (int i = 0; i < values1.length; i++) {
                        pt.values1[i] = values1[i];
                    }
                    break;
                case 2:
                    pt.values2 = new int[values2.length][values2[0].length];
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            pt.values2[i][j] = values2[i][j];
                        }
                    }
                    break;
                case 3:
                    pt.values3 = new int[values3.length][values3[0].length][values3[0][0].length];
                    for (int i = 0; i < values3.length; i++) {
                        for (int j = 0; j < values3[i].length; j++) {
                            for (int k = 0; k < values3[i][j].length; k++) {
                                pt.values3[i][j][k] = values3[i][j][k];
                            }
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supporrted " + depth);
            }
            return pt;
        }

        /**
         * Adds a dimension by adding each width to every existing position. Example: depth 1
         * positions [0, 100] with widths [0, 10, 20] give [[0, 10, 20], [100, 110, 120]].
         */
        void addDimension(int[] widths, boolean extra) {
            switch (depth) {
                case 0:
                    values1 = widths;
                    break;
                case 1:
                    values2 = new int[values1.length][widths.length];
                    for (int i = 0; i < values1.length; i++) {
                        for (int j = 0; j < widths.length; j++) {
                            values2[i][j] = values1[i] + widths[j];
                        }
                    }
                    values1 = null;
                    break;
                case 2:
                    values3 = new int[values2.length][values2.length > 0 ? values2[0].length : 0][widths.length];
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            for (int k = 0; k < widths.length; k++) {
                                values3[i][j][k] = values2[i][j] + widths[k];
                            }

                        }
                    }
                    values2 = null;
                    break;
                default:
                    throw new RuntimeException("depth is not supported " + depth);
            }
            if (extra) {
                extraDepth++;
            } else {
                depth++;
            }
        }

        void resolveIndexes(BoundaryList boundaries) {
            // Positions are replaced by boundary indexes only once.
            if (resolved) {
                return;
            }
            switch (depth + extraDepth) {
                case 0:
                    resolvedIndex = value = boundaries.indexOf(value);
                    break;
                case 1:
                    if (values1.length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values1.length; i++) {
                        final int idx = boundaries.indexOf(values1[i]);
                        values1[i] = idx;
                    }
                    resolvedIndex = values1[0];
                    break;
                case 2:
                    if (values2.length == 0 || values2[0].length == 0) {
                        throw new RuntimeException("length=0");
                    }
                    for (int i = 0; i < values2.length; i++) {
                        for (int j = 0; j < values2[i].length; j++) {
                            final int idx = boundaries.indexOf(values2[i][j]);
                            values2[i][j] = idx;
                        }
                    }
                    resolvedIndex = values2[0][0];
                    break;
                case 3:
                    for (int i = 0; i < values3.length; i++) {
                        for (int j = 0; j < values3[i].length; j++) {
                            for (int k = 0; k < values3[i][j].length; k++) {
                                final int idx = boundaries.indexOf(values3[i][j][k]);
                                values3[i][j][k] = idx;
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

        int getResolvedIndex() {
            // Only valid after resolveIndexes.
            if (resolved) {
                return resolvedIndex;
            }
            throw new RuntimeException("can't calculate index");
        }

        private int lookupIndex(int currentRow, int currentCol, int extract) {
            // The caller's depth must match the table's depth.
            if (extract != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + extract);
            }
            int result;
            switch (depth) {
                case 0:
                    throw new RuntimeException("unknown value");
                case 1:
                    int extract2;
                    // Depth 1 needs exactly one of row and column; depth 2 needs both.
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (currentCol != -1) {
                            extract2 = currentCol;
                        } else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    result = values1[extract2];
                    break;
                case 2:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            result = values2[extract2][currentCol];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + depth);
            }
            return result;
        }

        private int[] lookupIndexes(int currentRow, int currentCol, int extract) {
            // Returns the array for one row or column; depth + extraDepth must be 2 or 3.
            if (extract != depth) {
                throw new RuntimeException("false value of depth: " + depth + " : " + extract);
            }
            int extract2;
            int[] result = null;
            switch (depth + extraDepth) {
                case 0:
                case 1:
                    throw new RuntimeException("xls export: the value of depth is not valid: " + (depth + extraDepth));
                case 2:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        if (currentCol != -1) {
                            extract2 = currentCol;
                        } else {
                            throw new RuntimeException("error in index");
                        }
                    }
                    result = values2[extract2];
                    break;
                case 3:
                    if (currentRow != -1) {
                        extract2 = currentRow;
                        if (currentCol != -1) {
                            result = values3[extract2][currentCol];
                        } else {
                            throw new RuntimeException("error in section index");
                        }
                    } else {
                        throw new RuntimeException("error in report index");
                    }
                    break;
                default:
                    throw new RuntimeException("depth not supported " + (depth + extraDepth));
            }
            return result;
        }
    }

    private void resetBuffers() {
        clearCellBuffers();
        clearCellLists();
    }

    private IntList groupRows;

    private IntList columnBreaks;

    /**
     * Border styles and colors per column of a merged cell, built by createBorderArray and turned
     * into formats by styleIndices.
     */
    static class BorderAdornmentArray {
        private int[] leftStyles;
        private int[] leftColors;
        private int[] rightStyles;
        private int[] colorIds;
        private int count;
        private int lastIndex;
        private int lastCount;
        private int bottomStyle;
        private int bottomColor;
        private boolean hasLeft = false;
        private boolean hasRight = false;

        private void allocate(int i) {
            // Arrays are reused when large enough; only the first i entries are reset.
            if (leftStyles == null || leftStyles.length < i) {
                leftStyles = new int[i];
                leftColors = new int[i];
                rightStyles = new int[i];
                colorIds = new int[i];
            }

            for(int idx = 0; idx < i; ++idx) {
                leftStyles[idx] = 0;
                leftColors[idx] = -1;
                rightStyles[idx] = 0;
                colorIds[idx] = -1;
            }

            count = i;
        }
    }

    private void clearCellBuffers() {
        // Nested handlers share the parent's section rows so positions map to the same sheet rows.
        if (nestingLevel != 0) {
            if (((XlsFormatHandler) getParentRenderer()).sectionRows == null) {
                ((XlsFormatHandler) getParentRenderer()).sectionRows = new ObjectList();
            }
            sectionRows = ((XlsFormatHandler) getParentRenderer()).sectionRows;
        }
        else {
            sectionRows.clear();
            firstSectionRow = null;
        }
    }

    private void clearCellLists() {
        // Only the root owns the cell lists of a block.
        if (nestingLevel == 0) {
            cells2.clear();
            if (imageCells != null) {
                imageCells.clear();
            }
        }
    }

    /**
     * Numbers the section rows: a top-only row (1) within 150 after a bottom-only row (2) is
     * removed when its cells can move to the earlier row. flag false only numbers the rows, true
     * also fills rowHeights.
     */
    private void evaluateSummaryFormulas(boolean flag) {
        SectionRow sectionRow = null;
        int i = -1;

        for (int i1 = 0; i1 < sectionRows.size(); i1++) {
            SectionRow sectionRow1 = (SectionRow)sectionRows.elementAt(i1);

            if (i1 != 0 && sectionRow.endPos == 2 && sectionRow1.endPos == 1 && sectionRow1.index > sectionRow.index && sectionRow1.index - sectionRow.index < 150 && reassignRowCells(sectionRow1, sectionRow)) {
                sectionRows.removeElementAt(i1--);
            }
            else {
                ++i;
                if (flag) {
                    rowHeights.addElement(sectionRow1.index);
                }

                sectionRow1.startPos = i;
                sectionRow = sectionRow1;
            }
        }
    }

    private boolean reassignRowCells(SectionRow sectionRow, SectionRow sectionRow2) {
        // Image cells keep their rows: a row used by one of them is not merged.
        boolean verify = false;
        int i;
        if (imageCells != null) {
            for(i = 0; i < imageCells.size(); ++i) {
                VCell vCell = (VCell)imageCells.get(i);
                if (vCell.topSection == sectionRow) {
                    return false;
                }

                if (vCell.bottomSection == sectionRow) {
                    return false;
                }
            }
        }

        for(i = 0; i < cells2.size(); ++i) {
            ElementCell elementCell = (ElementCell)cells2.elementAt(i);
            if (elementCell.topSection == sectionRow) {
                elementCell.topSection = sectionRow2;
                verify = true;
            }

            if (elementCell.bottomSection == sectionRow) {
                elementCell.bottomSection = sectionRow2;
                verify = true;
            }
        }

        return verify;
    }

    private boolean hasSingleSection() {
        if (sectionRows != null && sectionRows.size() == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Numbers rows like evaluateSummaryFormulas, but a close top row stays in the list with the
     * earlier row's index and number. Example: rows 1000 (bottom) and 1100 (top) share row number
     * and index 1000. rowHeights gets one entry per distinct row.
     */
    private void buildRowLayout() {
        SectionRow sectionRow = null;
        int i = -1;

        int i1;
        SectionRow sectionRow1;
        for(i1 = 0; i1 < sectionRows.size(); ++i1) {
            sectionRow1 = (SectionRow)sectionRows.elementAt(i1);
            if (i1 != 0 && sectionRow.endPos == 2 && sectionRow1.endPos == 1 && sectionRow1.index > sectionRow.index && sectionRow1.index - sectionRow.index < 150) {
                sectionRow1.index = sectionRow.index;
            }
            else {
                ++i;
                rowHeights.addElement(sectionRow1.index);
            }

            sectionRow1.startPos = i;
            sectionRow = sectionRow1;
        }

        // Every cell's section rows become row numbers.
        for(i1 = 0; i1 < cells2.size(); ++i1) {
            computeCellBounds((ElementCell)cells2.elementAt(i1));
        }

        if (imageCells != null) {
            Iterator iterator = imageCells.iterator();

            while(iterator.hasNext()) {
                VCell vCell = (VCell)iterator.next();
                computeCellBounds(vCell);
            }
        }

        // lastRow2 is the last row number, at least 1.
        firstRow2 = 0;
        lastRow2 = i;
        if (lastRow2 == 0) {
            lastRow2 = 1;
        }
    }

    private void computeCellBounds(ElementCell elementCell) {
        // Missing rows are only logged.
        if (elementCell.topSection == null || elementCell.bottomSection == null) {
            BaseUtils.error("cell position not defined");
        }

        elementCell.layoutStartRow = elementCell.startRow = elementCell.topSection.startPos;
        elementCell.layoutEndRow = elementCell.endRow = elementCell.bottomSection.startPos;
        // The section rows are not needed after this.
        elementCell.bottomSection = null;
        elementCell.topSection = null;
        elementCell.layoutStartColumn = elementCell.startColumn;
        elementCell.layoutEndColumn = elementCell.endColumn;
        int i = elementCell.endColumn;
        int maxColumn = i;
        switch(elementCell.kind) {
            case 1:
                VCell vCell = (VCell)elementCell;
                // An image cell of zero width still takes one column.
                if (vCell.marker == -1731 && vCell.startColumn == vCell.endColumn) {
                    maxColumn = vCell.endColumn + 1;
                }
                break;
            case 3:
                // A vertical line takes one column, a horizontal line one row.
                if (((LineCell)elementCell).vertical) {
                    if (i != elementCell.startColumn) {
                        BaseUtils.warning("Excel export: line is not vertical");
                        i = elementCell.startColumn;
                    }

                    maxColumn = i + 1;
                } else if (elementCell.startRow != elementCell.endRow) {
                    BaseUtils.warning("Excel export: line is not horizontal");
                    elementCell.endRow = elementCell.startRow;
                }

                elementCell.layoutEndColumn = i;
                break;
            default:
                break;
        }

        // Tracks columnShift and lastColumn2 for sizing the layout arrays.
        if (elementCell.startColumn < columnShift) {
            columnShift = elementCell.startColumn;
        }

        if (maxColumn > lastColumn2) {
            lastColumn2 = maxColumn;
        }
    }

    private void allocateLayoutArrays() {
        // Existing arrays are reset when large enough; otherwise new ones are made with one extra
        // row for horizontal lines and one extra column for vertical lines.
        offset2 = columnShift;
        int i = lastColumn2 - columnShift;
        int i1;
        int i2;
        if (layoutCells != null && layoutCells.length >= lastRow2 && layoutCells[0].length >= i) {
            for(i1 = 0; i1 < layoutCells.length; ++i1) {
                for(i2 = 0; i2 < layoutCells[i1].length; ++i2) {
                    if (layoutCells[i1][i2] != null) {
                        layoutCells[i1][i2].reset();
                    }
                }
            }

            for(i1 = 0; i1 < horizontalEdges.length; ++i1) {
                for(i2 = 0; i2 < horizontalEdges[i1].length; ++i2) {
                    if (horizontalEdges[i1][i2] != null) {
                        horizontalEdges[i1][i2].reset();
                    }
                }
            }

            for(i1 = 0; i1 < layoutGridsAlt.length; ++i1) {
                for(i2 = 0; i2 < layoutGridsAlt[i1].length; ++i2) {
                    if (layoutGridsAlt[i1][i2] != null) {
                        layoutGridsAlt[i1][i2].reset();
                    }
                }
            }
        }
        else {
            layoutCells = new LayoutCell[lastRow2][i];
            horizontalEdges = new LayoutGrid[lastRow2 + 1][i];
            layoutGridsAlt = new LayoutGrid[lastRow2][i + 1];
        }
        // layoutGrids is the same array as horizontalEdges.
        layoutGrids = horizontalEdges;
    }

    /**
     * A rectangle of the sheet: columns and section rows until computeCellBounds turns them into
     * row numbers, and layout bounds that may shrink where cells overlap.
     */
    class ElementCell {
        /**
         * 1 value cell, 2 background, 3 line.
         */
        private int kind;
        int startColumn;
        int endColumn;
        int startRow;
        int endRow;
        SectionRow topSection;
        SectionRow bottomSection;
        private int layoutStartColumn;
        private int layoutEndColumn;
        private int layoutStartRow;
        private int layoutEndRow;
        int y;
        int height;
        boolean processed;
        /**
         * Back color index, -1 for none; lines keep their style here.
         */
        int colorIndex = -1;
        private CellAttribute attribute;
        private BorderAdornmentArray borderArray;
        BorderAdornment border;
        String text;
        boolean printable;

        ElementCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, int y, int height, int kind, String text, boolean printable) {
            this.attribute = attribute;
            this.colorIndex = colorIndex;
            this.startColumn = startColumn;
            this.endColumn = endColumn;
            this.y = y;
            this.height = height;
            this.kind = kind;
            this.text = text;
            this.printable = printable;
        }

        ElementCell(CellAttribute attribute, int colorIndex, int startColumn, int endColumn, SectionRow topSection, SectionRow bottomSection, int kind, String text, boolean printable) {
            this.attribute = attribute;
            this.colorIndex = colorIndex;
            this.startColumn = startColumn;
            this.endColumn = endColumn;
            this.topSection = topSection;
            this.bottomSection = bottomSection;
            this.kind = kind;
            // y and height follow from the two section rows.
            y = topSection.index;
            height = bottomSection.index - topSection.index;
            this.text = text;
            this.printable = printable;
        }

        private boolean contains(int row, int column) {
            // Half-open ranges: the end row and end column lie outside.
            if (row >= startRow && row < layoutEndRow) {
                if (column >= startColumn && column < layoutEndColumn) {
                    return true;
                }
                return false;
            }
            return false;
        }

        boolean containsCell(ElementCell cell) {
            // True when this cell's area lies inside the given cell's layout area.
            if (cell.contains(startRow, startColumn) && layoutEndRow <= cell.layoutEndRow && layoutEndColumn <= cell.layoutEndColumn) {
                return true;
            }
            return false;
        }

        private boolean overlapsOtherCells(LayoutCell[][] cells, LayoutGrid[][] columnGrids, LayoutGrid[][] rowGrids) {
            // True when another visible cell owns a position of this cell, or an active line
            // crosses it; lines on the cell's own left or top edge do not count.
            int firstColumn = XlsFormatHandler.this.toRelativeRow(startColumn);
            int lastColumn = XlsFormatHandler.this.toRelativeRow(endColumn);
            for (int row = this.startRow; row < endRow; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (cells[row][column] != null && this != cells[row][column].cell && !XlsFormatHandler.isHiddenCell(cells[row][column].cell)) {
                        return true;
                    }
                    if (columnGrids != null && column != firstColumn && columnGrids[row][column] != null && columnGrids[row][column].isActive()) {
                        return true;
                    }
                    if (rowGrids != null && row != this.startRow && rowGrids[row][column] != null && rowGrids[row][column].isActive()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void markFilled() {
            // Marks the positions this cell still owns as filled, using the root's array in a
            // subreport.
            if (XlsFormatHandler.this.nestingLevel != 0) {
                XlsFormatHandler.this.layoutCells = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutCells;
            }
            int firstColumn = XlsFormatHandler.this.toRelativeRow(startColumn);
            int lastColumn = XlsFormatHandler.this.toRelativeRow(endColumn);
            for (int row = this.startRow; row < endRow; row++) {
                for (int column = firstColumn; column < lastColumn; column++) {
                    if (this == XlsFormatHandler.this.layoutCells[row][column].cell) {
                        XlsFormatHandler.this.layoutCells[row][column].empty = false;
                    }
                }
            }
        }

        private void setMergeRange(int firstColumn, int lastColumn, int firstRow, int lastRow) {
            // Shrinks the cell to the given range, which must lie inside it; positions become
            // writable again and inner lines are cleared. Otherwise it throws.
            if (contains(firstRow, firstColumn + XlsFormatHandler.this.columnShift) && contains(lastRow - 1, lastColumn - 1 + XlsFormatHandler.this.columnShift)) {
                if (XlsFormatHandler.this.nestingLevel != 0) {
                    XlsFormatHandler.this.layoutCells = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutCells;
                    XlsFormatHandler.this.layoutGridsAlt = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).layoutGridsAlt;
                    XlsFormatHandler.this.horizontalEdges = ((XlsFormatHandler) XlsFormatHandler.this.getParentRenderer()).horizontalEdges;
                }
                XlsFormatHandler.this.layoutCells[firstRow][firstColumn].hasCell = true;
                for (int row = firstRow; row < lastRow; row++) {
                    for (int column = firstColumn; column < lastColumn; column++) {
                        XlsFormatHandler.this.layoutCells[row][column].empty = true;
                        if (column < lastColumn - 1 && XlsFormatHandler.this.layoutGridsAlt[row][column + 1] != null) {
                            XlsFormatHandler.this.layoutGridsAlt[row][column + 1].spanCount = 0;
                        }
                        if (row < lastRow - 1 && XlsFormatHandler.this.horizontalEdges[row + 1][column] != null) {
                            XlsFormatHandler.this.horizontalEdges[row + 1][column].spanCount = 0;
                        }
                    }
                }
                // Layout columns are stored absolute by adding columnShift back.
                layoutStartColumn = firstColumn + XlsFormatHandler.this.columnShift;
                layoutEndColumn = lastColumn + XlsFormatHandler.this.columnShift;
                layoutStartRow = firstRow;
                layoutEndRow = lastRow;
                return;
            }
            throw new RuntimeException("invalid cell dimensions");
        }

        void setBorder(BorderAdornment border) {
            this.border = border;
        }

        String getText() {
            return text;
        }

        boolean isPrintable() {
            return printable;
        }

        void setPrintable(boolean printable) {
            this.printable = printable;
        }
    }

    /**
     * Border sides of a cell: style, color and width per side, with styles resolved from widths
     * unless rawStyles is set.
     */
    class BorderAdornment {
        private boolean rawStyles = false;
        int leftColor = -1;
        int rightColor = -1;
        int topColor = -1;
        int bottomColor = -1;
        private int leftStyle;
        private int rightStyle;
        private int topStyle;
        private int bottomStyle;
        int leftWidth;
        int rightWidth;
        int topWidth;
        int bottomWidth;

        BorderAdornment() {}

        BorderAdornment(BorderAdornment adornment) {
            set(adornment.leftStyle, adornment.rightStyle, adornment.topStyle, adornment.bottomStyle, adornment.leftColor, adornment.rightColor,
                    adornment.topColor, adornment.bottomColor, adornment.rawStyles, adornment.leftWidth, adornment.rightWidth, adornment.topWidth,
                    adornment.bottomWidth);
        }

        BorderAdornment(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int color, boolean rawStyles, int width) {
            set(leftStyle, rightStyle, topStyle, bottomStyle, color, rawStyles, width);
        }

        private void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int color, boolean rawStyles, int width) {
            set(leftStyle, rightStyle, topStyle, bottomStyle, color, color, color, color, rawStyles, width, width, width, width);
        }

        private void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int leftColor, int rightColor, int topColor, int bottomColor,
                boolean rawStyles, int leftWidth, int rightWidth, int topWidth, int bottomWidth) {
            this.leftColor = leftColor;
            this.rightColor = rightColor;
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.leftStyle = leftStyle;
            this.rightStyle = rightStyle;
            this.topStyle = topStyle;
            this.bottomStyle = bottomStyle;
            this.rawStyles = rawStyles;
            this.leftWidth = leftWidth;
            this.rightWidth = rightWidth;
            this.topWidth = topWidth;
            this.bottomWidth = bottomWidth;
        }

        void copyTo(BorderAdornment adornment) {
            adornment.set(leftStyle, rightStyle, topStyle, bottomStyle, leftColor, rightColor, topColor, bottomColor, rawStyles, leftWidth,
                    rightWidth, topWidth, bottomWidth);
        }

        int getLeftStyle() {
            if (rawStyles) {
                return leftStyle;
            }
            // Non-raw styles are resolved from style and width.
            return XlsFormatHandler.this.resolveBorderStyle(leftStyle, leftWidth);
        }

        int getRightStyle() {
            if (rawStyles) {
                return rightStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(rightStyle, rightWidth);
        }

        int getTopStyle() {
            if (rawStyles) {
                return topStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(topStyle, topWidth);
        }

        int getBottomStyle() {
            if (rawStyles) {
                return bottomStyle;
            }
            return XlsFormatHandler.this.resolveBorderStyle(bottomStyle, bottomWidth);
        }
    }

    /**
     * A value, text or image cell.
     */
    class VCell extends ElementCell {
        Object source;
        int marker;
        int valueType;
        boolean valueFlag;
        private int index;
        int extra;
        int offsetX;
        int offsetY;
        int extent;
        private boolean handled;

        VCell(CellAttribute attribute, Object source, int marker, int valueType, int colorIndex, int startColumn, int endColumn, int y, int height, String text,
                boolean printable, boolean valueFlag) {
            super(attribute, colorIndex, startColumn, endColumn, y, height, 1, text, printable);
            this.source = source;
            this.marker = marker;
            this.valueType = valueType;
            this.valueFlag = valueFlag;
        }

        VCell(CellAttribute attribute, Object source, int marker, int valueType, int colorIndex, int startColumn, int endColumn, SectionRow topRow, SectionRow bottomRow,
                String text, boolean printable) {
            super(attribute, colorIndex, startColumn, endColumn, topRow, bottomRow, 1, text, printable);
            this.source = source;
            this.marker = marker;
            this.valueType = valueType;
            this.text = text;
        }

        // value cell without a source object, flagged by the marker -1731
        VCell(int valueType, int colorIndex, int startColumn, int extra, int endColumn, int y, int height, String text, boolean printable) {
            super(null, colorIndex, startColumn, endColumn, y, height, 1, text, printable);
            marker = -1731;
            this.valueType = valueType;
            this.extra = extra;
        }

        private void setIndex(int index) {
            this.index = index;
        }
    }

    // returns the row at this position; positions within 80 units of an existing row share it
    private SectionRow getSectionRow(int position, int flags) {
        SectionRow row;
        // Nested handlers use the root's rows but track their own highest row.
        if (nestingLevel != 0) {
            row = ((XlsFormatHandler) getParentRenderer()).getSectionRow(position, flags);
            if (firstSectionRow == null || firstSectionRow.index < row.index) {
                firstSectionRow = row;
            }
        } else {
            if (sectionRows == null) {
                sectionRows = new ObjectList();
            }
            row = (SectionRow) positionMap2.get(position);
            if (row == null) {
                int size = sectionRows.size();
                int i = size - 1;
                // Searches from the highest row down. Example with rows at 1000 and 2000: 2050
                // reuses 2000 and adds its flags, 1500 inserts a new row between them.
                while (i >= 0) {
                    SectionRow existingRow = (SectionRow) sectionRows.elementAt(i);
                    if (position < existingRow.index - 80) {
                        i--;
                        continue;
                    }
                    if (position <= existingRow.index + 80) {
                        existingRow.endPos |= flags;
                        if (firstSectionRow == null || firstSectionRow.index < existingRow.index) {
                            firstSectionRow = existingRow;
                        }
                        // The position is cached for the rest of the block.
                        positionMap2.put(position, existingRow);
                        return existingRow;
                    }
                    break;
                }
                row = new SectionRow(position);
                row.endPos = flags;
                positionMap2.put(position, row);
                if (i == size - 1) {
                    sectionRows.addElement(row);
                } else {
                    sectionRows.insertElementAt(row, i + 1);
                }
            }
        }
        if (firstSectionRow == null || row.index > firstSectionRow.index) {
            firstSectionRow = row;
        }
        return row;
    }

    private void assignSectionRows(VCell cell) {
        // The top is flagged 1; the bottom 2, and for image cells 2 + 1 + 4 = 7.
        cell.topSection = getSectionRow(cell.y, 1);
        int flags = 2;
        if (cell.marker == -1731) {
            flags++;
            flags += 4;
        }
        cell.bottomSection = getSectionRow(cell.y + cell.height, flags);
    }

    private void addToContainer(ElementCell cell, int containerIndex) {
        if (cellContainers[containerIndex] == null) {
            cellContainers[containerIndex] = new ObjectList();
        }
        cellContainers[containerIndex].addElement(cell);
    }

    private boolean removeFromContainer(ElementCell cell, int containerIndex) {
        if (cellContainers[containerIndex] != null) {
            return cellContainers[containerIndex].removeElement(cell);
        }
        return false;
    }

    private void addVerticalGridSpan(int i, int i1, int currentLevel, int i2, int i3) {
        // Nothing for width 0 or no line; otherwise the span marks the column's left edge in each
        // covered row.
        if (i != 0 && i1 != -1) {
            for(int i4 = currentLevel; i4 < currentLevel + i3; ++i4) {
                setGridSpan(layoutGridsAlt, i4, i2, i, i1);
            }

        }
    }

    private void addHorizontalGridSpan(int one, int lineIndex, int row, int startColumn, int length) {
        // Nothing for width 0 or no line; otherwise the span marks the row's top edge in each
        // covered column.
        if (one != 0 && lineIndex != -1) {
            for(int column = startColumn; column < startColumn + length; ++column) {
                setGridSpan(horizontalEdges, row, column, one, lineIndex);
            }

        }
    }

    private void setGridSpan(LayoutGrid[][] layoutGrids, int row, int column, int spanCount, int lineIndex) {
        // Grid entries are created on first use.
        if (layoutGrids[row][column] == null) {
            layoutGrids[row][column] = new LayoutGrid();
        }

        layoutGrids[row][column].spanCount = spanCount;
        layoutGrids[row][column].lineIndex = lineIndex;
    }

    private void placeAllCells() {
        int i;
        // Normal cells take positions; image cells are only anchored.
        for(i = 0; i < cells2.size(); ++i) {
            placeCellInLayout((ElementCell)cells2.elementAt(i));
        }

        if (imageCells != null) {
            for(i = 0; i < imageCells.size(); ++i) {
                placeCell((VCell)imageCells.get(i));
            }
        }

    }

    private void placeCellInLayout(ElementCell elementCell) {
        elementCell.layoutStartRow = elementCell.startRow;
        elementCell.layoutEndRow = elementCell.endRow;
        int i2 = elementCell.endRow - elementCell.startRow;
        elementCell.layoutStartColumn = elementCell.startColumn;
        elementCell.layoutEndColumn = elementCell.endColumn;
        int i3 = elementCell.endColumn - elementCell.startColumn;
        int leftXIndex = toRelativeRow(elementCell.startColumn);
        int rightXIndex = toRelativeRow(elementCell.endColumn);
        // Out-of-range columns are logged; the layout continues.
        if (leftXIndex < 0 || leftXIndex > lastColumn2 - columnShift || rightXIndex < 0 || rightXIndex > lastColumn2 - columnShift) {
            BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
        }

        // Lines become grid spans instead of owners.
        if (elementCell.kind == 3) {
            LineCell lineCell = (LineCell)elementCell;
            if (lineCell.vertical) {
                addVerticalGridSpan(lineCell.lineWidth, lineCell.colorIndex, elementCell.startRow, leftXIndex, i2);
            }
            else {
                addHorizontalGridSpan(lineCell.lineWidth, lineCell.colorIndex, elementCell.startRow, leftXIndex, i3);
            }
        }
        else {
            // A cell starting at the last column has no place.
            if (elementCell.startColumn == lastColumn2) {
                BaseUtils.error("invalid index of layout cell: element could not be proceeded");
                return;
            }

            if (layoutCells[elementCell.startRow][leftXIndex] == null) {
                layoutCells[elementCell.startRow][leftXIndex] = new LayoutCell();
            }

            layoutCells[elementCell.startRow][leftXIndex].hasCell = true;
            if (elementCell.topSection == elementCell.bottomSection && elementCell.kind == 1 && ((VCell)elementCell).marker == -1731) {
                for(int c = leftXIndex; c < rightXIndex; ++c) {
                    if (layoutCells[elementCell.startRow][leftXIndex] == null) {
                        layoutCells[elementCell.startRow][leftXIndex] = new LayoutCell();
                    }

                    layoutCells[elementCell.startRow][leftXIndex].cell = elementCell;
                }
            }

            boolean flag = false;

            // Later cells take positions over from earlier ones, so the drain order decides the
            // owner.
            for(int y = elementCell.startRow; y < elementCell.endRow; ++y) {
                for(int x = leftXIndex; x < rightXIndex; ++x) {
                    if (layoutCells[y][x] == null) {
                        layoutCells[y][x] = new LayoutCell();
                        layoutCells[y][x].cell = elementCell;
                    }
                    else {
                        ElementCell cell = layoutCells[y][x].cell;
                        if (cell != null) {
                            if (flag) {
                                if (cell.containsCell(elementCell)) {
                                    cell.text = elementCell.text;
                                    cell.setPrintable(elementCell.isPrintable());
                                }
                            }
                            else {
                                layoutCells[y][x].cell = elementCell;
                            }
                        }
                        else {
                            layoutCells[y][x].cell = elementCell;
                        }
                    }

                    // Colored cells record their color and remove lines inside them.
                    if (elementCell.colorIndex != -1 && elementCell.kind != 3) {
                        layoutCells[y][x].borderEdge = elementCell.colorIndex;
                        if (x > leftXIndex && layoutGridsAlt[y][x] != null) {
                            layoutGridsAlt[y][x].reset();
                        }

                        if (y > elementCell.startRow && horizontalEdges[y][x] != null) {
                            horizontalEdges[y][x].reset();
                        }
                    }
                }
            }
        }

    }

    private int                       lastRowIndex               = -1;

    private int                       currentIndex;

    private ObjectList                rowList;

    private int                       offset2                    = 255;

    private void placeCell( ElementCell cell )
    {
        // Image cells keep their full area and are listed at their top-left position.
        cell.layoutStartRow = cell.startRow;
        cell.layoutEndRow = cell.endRow;
        cell.layoutStartColumn = cell.startColumn;
        cell.layoutEndColumn = cell.endColumn;
        int leftXIndex = toRelativeRow( cell.startColumn );
        int rightXIndex = toRelativeRow( cell.endColumn );
        if( leftXIndex < 0 || leftXIndex > lastColumn2 - offset2 || rightXIndex < 0 || rightXIndex > lastColumn2 - offset2 )
        {
            BaseUtils.logError( "xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
        }
        if( cell.startColumn == lastColumn2 )
        {
            BaseUtils.logError( "invalid index of layout cell: element could not be proceeded" );
            return;
        }
        if( rightXIndex < leftXIndex )
        {
            BaseUtils.logError( "invalid index of layout cell: " + leftXIndex + "," + rightXIndex );
            return;
        }
        if( cell.startRow == cell.endRow )
        {
            // A zero-height image marks the row after it.
            lastRowIndex = cell.startRow + 1;
        }
        if( layoutCells[cell.startRow][leftXIndex] == null )
        {
            layoutCells[cell.startRow][leftXIndex] = new LayoutCell();
        }
        if( layoutCells[cell.startRow][leftXIndex].cellList == null )
        {
            layoutCells[cell.startRow][leftXIndex].cellList = new ArrayList();
        }
        layoutCells[cell.startRow][leftXIndex].cellList.add( (VCell)cell );
    }

    /**
     * Layout cells to rectangular areas that may addressed by the xls file format.
     */
    private void layoutCells()
    {
        for( int i = 0; i < cells2.size(); i++ )
        {
            ElementCell cell = (ElementCell)cells2.elementAt( i );
            // Lines are already in the grids.
            if( cell.kind == 3 )
            {
                continue;
            }
            // Only background cells are checked against vertical lines.
            LayoutGrid[][] layoutGrid = cell.kind == 2 ? layoutGridsAlt : null;

            if( cell.overlapsLayout( layoutCells, layoutGrid, horizontalEdges ) )
            {
                if( cell.layoutStartRow != cell.startRow || cell.layoutStartColumn != cell.startColumn )
                {
                    BaseUtils.logError( "xls export : values are not initialised" );
                }
                int leftXIndex = toRelativeRow( cell.startColumn );
                LayoutCell layoutCell = layoutCells[cell.startRow][leftXIndex];
                // Another cell that is not an image owns the top-left: the largest free rectangle
                // inside the cell is used.
                if( cell != layoutCell.cell && ( ( (ElementCell)layoutCell.cell ).kind != 1 || ( (VCell)layoutCell.cell ).marker != -1731 ) )
                {
                    // the top-left position belongs to another cell
                    Rectangle maxSize = findSpanRect( cell, false, true, layoutGrid, horizontalEdges );
                    cell.clearLayoutOwnership();
                    if( maxSize != null )
                    {
                        cell.setLayoutBounds( maxSize.x, maxSize.x + maxSize.width, maxSize.y, maxSize.y + maxSize.height );
                    }
                }
                else
                {
                    // Otherwise the span grows from the top-left.
                    int rightXIndex = toRelativeRow( cell.endColumn );
                    computeSpanArea( cell, cell.startRow, leftXIndex, cell.endRow - 1, rightXIndex - 1, layoutGrid, horizontalEdges );
                    cell.clearLayoutOwnership();
                    cell.setLayoutBounds( leftXIndex, leftXIndex + spanCols, cell.startRow, cell.startRow + spanRows );
                }
            }
        }
    }

    /**
     * Builds the format entries of each row.
     */
    private void buildRowEntries()
    {
        // One slot per row of the block; empty slots are dropped at the end.
        if( elements == null )
        {
            elements = new ObjectList();
        }
        else
        {
            elements.clear();
        }
        for( int i = firstRow2; i < lastRow2; i++ )
        {
            elements.addElement( null );
        }

        for( int row = firstRow2; row < lastRow2; row++ )
        {
            FormatOutput entry = null;
            boolean lastRow = row >= lastRow2 - 1;
            int height = 0;
            int nextHeight = 0;
            // Row top and next row top; the last row uses its own top for both.
            if( row < rowHeights.size() )
            {
                height = rowHeights.elementAt( row );
                if( row < rowHeights.size() - 1 )
                {
                    nextHeight = rowHeights.elementAt( row + 1 );
                }
                else
                {
                    nextHeight = height;
                }
            }

            for( int column = offset2; column < lastColumn2; column++ )
            {
                boolean lastColumn = column >= lastColumn2 - 1;
                boolean span = false;
                int relIndex = toRelativeRow( column );
                // get element if it is the topleft one
                LayoutCell layoutCell = layoutCells[row][relIndex];
                LayoutGrid topRight = layoutGridsAlt[row][relIndex];
                LayoutGrid bottomLeft = horizontalEdges[row][relIndex];
                // An owner still writable at this position.
                if( layoutCell != null && layoutCell.cell != null && layoutCell.empty )
                { // if cell has layout part
                    // Only the first column of the owner's span writes it.
                    if( column != ( (ElementCell)layoutCell.cell ).layoutStartColumn )
                    {
                        //column is not the first in span
                        continue;
                    }
                    // At its first row the cell's border array is built from the grid lines around
                    // it.
                    if( row == ( (ElementCell)layoutCell.cell ).layoutStartRow )
                    {
                        int columns = ( (ElementCell)layoutCell.cell ).layoutEndColumn - ( (ElementCell)layoutCell.cell ).layoutStartColumn;
                        int rows = ( (ElementCell)layoutCell.cell ).layoutEndRow - ( (ElementCell)layoutCell.cell ).layoutStartRow;
                        ( (ElementCell)layoutCell.cell ).borders = createBorderArray( row, relIndex, columns, rows );
                    }
                    if( row == ( (ElementCell)layoutCell.cell ).layoutEndRow - 1 )
                    {
                        ( (ElementCell)layoutCell.cell ).borders.hasRight = true;
                    }
                    else
                    {
                        ( (ElementCell)layoutCell.cell ).borders.hasRight = false;
                    }
                    ( (ElementCell)layoutCell.cell ).borders.lastIndex = getHorizontalValue( row, relIndex );
                    ( (ElementCell)layoutCell.cell ).borders.lastCount = getHorizontalIndex( row, relIndex );
                    markVerticalChecked( row, relIndex );
                    ( (ElementCell)layoutCell.cell ).borders.bottomStyle = getHorizontalValue( row, relIndex
                            + ( (ElementCell)layoutCell.cell ).borders.count );
                    ( (ElementCell)layoutCell.cell ).borders.bottomColor = getHorizontalIndex( row, relIndex
                            + ( (ElementCell)layoutCell.cell ).borders.count );
                    markVerticalChecked( row, relIndex + ( (ElementCell)layoutCell.cell ).borders.count );

                    // Positions without a cell start write a background entry.
                    int typeIndex = layoutCell.hasCell ? ( (ElementCell)layoutCell.cell ).kind : 2;
                    int[] styles = attributeStyleIndices( ( (ElementCell)layoutCell.cell ).borders, ( (ElementCell)layoutCell.cell ).attribute,
                            layoutCell.borderEdge );
                    // add element to row
                    switch( typeIndex )
                    {
                        case 1:
                            VCell cell = (VCell)layoutCell.cell;
                            int type = cell.marker;
                            entry = new FormatOutput( height, nextHeight, styles, type, cell.source, cell.getText(), cell.isPrintable(),
                                    cell.repeated );
                            entry.groupIndex = cell.indexInGroup;
                            // Image markers never belong here; they are skipped.
                            if( type == -1731 )
                            {
                                BaseUtils.logError( "xls export: image reference found" );
                                continue;
                            }
                            break;
                        case 2:
                            entry = new FormatOutput( height, nextHeight, styles, 21, null, layoutCell.cell.getText(),
                                    layoutCell.cell.isPrintable(), false );
                            break;
                        default:
                            continue;
                    }

                    if( layoutCell.cell != null )
                    {
                        entry.fixedHeight = layoutCell.cell.fixedHeight;
                        // colSpan and rowSpan count cells beyond the first.
                        entry.colSpan = ( (ElementCell)layoutCell.cell ).borders.count - 1;
                    }
                    entry.column = column;
                    if( layoutCell.hasCell )
                    {
                        entry.rowSpan = ( (ElementCell)layoutCell.cell ).layoutEndRow - ( (ElementCell)layoutCell.cell ).layoutStartRow - 1;
                        if( entry.rowSpan < 0 && !span )
                        {
                            entry.rowSpan = 0;
                        }
                    }
                    else
                    {
                        entry.printable = false;
                    }
                }
                else
                {
                    // No owner: an entry is written only for a color or a line on an edge; the
                    // last row and column also check the outer edges.
                    boolean hasLeft = topRight != null && !topRight.dirty && topRight.spanCount != 0 && topRight.lineIndex != -1;
                    boolean hasTop = bottomLeft != null && !bottomLeft.dirty && bottomLeft.spanCount != 0 && bottomLeft.lineIndex != -1;
                    boolean hasRight = false;
                    if( lastRow )
                    {
                        bottomLeft = horizontalEdges[row + 1][relIndex];
                        hasRight = bottomLeft != null && bottomLeft.spanCount != 0 && bottomLeft.lineIndex != -1;
                    }
                    else if( !hasRight && lastColumn )
                    {
                        topRight = layoutGridsAlt[row][relIndex + 1];
                        hasRight = topRight != null && topRight.spanCount != 0 && topRight.lineIndex != -1;
                    }
                    int edge = layoutCell != null ? layoutCell.borderEdge : -1;

                    if( edge == -1 && !hasLeft && !hasTop && !hasRight )
                    {
                        continue;
                    }

                    borderAdornment.initAll( getHorizontalValue( row, relIndex ), getVerticalValue( row, relIndex ),
                            getHorizontalValue( row, relIndex + 1 ), getVerticalValue( row + 1, relIndex ), getHorizontalIndex( row, relIndex ),
                            getVerticalIndex( row, relIndex ), getHorizontalIndex( row, relIndex + 1 ), getVerticalIndex( row + 1, relIndex ),
                            true, getHorizontalFlag( row, relIndex ), getVerticalFlag( row, relIndex ), getHorizontalFlag( row, relIndex + 1 ),
                            getVerticalFlag( row + 1, relIndex ) );

                    // Border-only entry; its edges are marked so they are not written twice.
                    entry = new FormatOutput( borderStyleIndex( borderAdornment, edge ) );
                    entry.column = column;
                    entry.rowHeight = height;
                    entry.nextRowHeight = nextHeight;
                    markDirty( row, relIndex );
                }
                if( autoFit )
                {
                    entry.setOutlineLevel( getOutlineLevel() );
                }
                insertEntry( row, entry );
            }
        }

        // second pass: place the image cells collected per layout cell
        for( int row = firstRow2; row < lastRow2; row++ )
        {
            int rHeight = 0;
            int nrHeight = 0;
            if( row < rowHeights.size() )
            {
                rHeight = rowHeights.elementAt( row );
                if( row < rowHeights.size() - 1 )
                {
                    nrHeight = rowHeights.elementAt( row + 1 );
                }
                else
                {
                    nrHeight = rHeight;
                }
            }
            for( int column = offset2; column < lastColumn2; column++ )
            {
                int relIndex = toRelativeRow( column );
                LayoutCell layoutCell = layoutCells[row][relIndex];
                if( layoutCell == null || layoutCell.cellList == null )
                {
                    continue;
                }

                for( int i = 0; i < layoutCell.cellList.size(); i++ )
                {
                    VCell vCell = (VCell)layoutCell.cellList.get( i );
                    int type = vCell.marker;
                    if( type != -1731 )
                    {
                        throw new RuntimeException( "xls export: invalid type " + type );
                    }
                    int w = ( (ElementCell)vCell ).layoutEndColumn - ( (ElementCell)vCell ).layoutStartColumn - 1;
                    int h = ( (ElementCell)vCell ).layoutEndRow - ( (ElementCell)vCell ).layoutStartRow - 1;

                    Object source = null;
                    FormatOutput entry = new FormatOutput( rHeight, nrHeight, null, type, source );

                    entry.groupIndex = vCell.indexInGroup;
                    entry.setOffset( vCell.offset );
                    entry.setSpacingY( vCell.spacingY );
                    entry.setShift( vCell.shift );
                    entry.setSpacingX( vCell.spacingX );
                    entry.column = column;
                    entry.row = row;
                    entry.colSpan = w;
                    entry.rowSpan = h;
                    insertEntry( row, entry );
                    int endRow = row + h;
                    for( int rindex = row + 1; rindex <= endRow; rindex++ )
                    { // fill the rows spanned by the image that have no entry yet
                        if( elements.elementAt( rindex ) == null )
                        {
                            int edgeIndex2 = -1;
                            rHeight = rowHeights.elementAt( rindex );
                            if( rindex < rowHeights.size() - 1 )
                            {
                                nrHeight = rowHeights.elementAt( rindex + 1 );
                            }
                            else
                            {
                                nrHeight = rHeight;
                            }
                            int repeatedIndex = findOrAddFormat( edgeIndex2 );
                            int[] styles = { repeatedIndex };
                            entry = new FormatOutput( rHeight, nrHeight, styles, type, source );
                            insertEntry( rindex, entry );
                        }
                    }
                }
            }
        }

        // Rows without entries are removed.
        for( int i = elements.size() - 1; i >= 0; i-- )
        { // remove all rows without entries
            if( elements.elementAt( i ) == null )
            {
                elements.removeElementAt( i );
            }
        }
    }

    /**
     * Inserts entry in list that parts current row.
     * @param index index of current row.
     * @param entry new element
     */
    private void insertEntry( int index, FormatOutput entry )
    {
        // Entries stay sorted by column; an entry for an occupied column is dropped unless it is
        // an image, which merges into the existing one. fixedHeight carries over.
        FormatOutput next = (FormatOutput)elements.elementAt( index );
        if( next != null )
        {
            FormatOutput last = null;
            boolean fixedHeight = next.fixedHeight;
            for( ; next != null; last = next, next = next.next )
            {
                if( entry.column < next.column )
                {
                    if( last == null )
                    {
                        elements.setElementAt( entry, index );
                        if( fixedHeight )
                        {
                            entry.fixedHeight = true;
                        }
                    }
                    else
                    {
                        last.next = entry;
                        if( entry.fixedHeight )
                        {
                            last.fixedHeight = true;
                        }
                    }
                    entry.next = next;
                    break;
                }
                else if( entry.column == next.column )
                {
                    if( entry.getMarker() == -1731 )
                    {
                        next.mergeWith( entry );
                    }
                    break;
                }
            }
            if( next == null )
            {
                last.next = entry;
            }
        }
        else
        {
            elements.setElementAt( entry, index );
        }
    }

    private BorderAdornmentArray createBorderArray( int row, int column, int colsSpan, int rowSpan )
    {
        // One entry per column: the top line at row and the bottom line at row + rowSpan, read
        // from layoutGrids; each line read is marked.
        BorderAdornmentArray result = new BorderAdornmentArray();
        result.allocate( colsSpan );
        result.hasLeft = true;
        for( int i = 0; i < colsSpan; i++ )
        {
            result.leftStyles[i] = getVerticalValue( row, column + i );
            result.leftColors[i] = getVerticalIndex( row, column + i );
            markHorizontalChecked( row, column + i );

            result.rightStyles[i] = getVerticalValue( row + rowSpan, column + i );
            result.colorIds[i] = getVerticalIndex( row + rowSpan, column + i );
            markHorizontalChecked( row + rowSpan, column + i );
            result.count = colsSpan;
        }
        return result;
    }

    private void markDirty( int row, int relIndex )
    {
        // Marks the four edges of a position as written.
        if( horizontalEdges[row][relIndex] != null )
        {
            horizontalEdges[row][relIndex].dirty = true;
        }
        if( horizontalEdges[row + 1][relIndex] != null )
        {
            horizontalEdges[row + 1][relIndex].dirty = true;
        }
        if( layoutGridsAlt[row][relIndex] != null )
        {
            layoutGridsAlt[row][relIndex].dirty = true;
        }
        if( layoutGridsAlt[row][relIndex + 1] != null )
        {
            layoutGridsAlt[row][relIndex + 1].dirty = true;
        }
    }

    private Rectangle findSpanRect( ElementCell cell, boolean isTable, boolean busyEmpty, LayoutGrid[][] lines, LayoutGrid[][] columns )
    {
        // Tries each position the cell or an image owns and keeps the start whose span has the
        // largest area; null when none fits.
        Rectangle rect = null;
        int area = 0;
        int startColumn = toRelativeRow( cell.startColumn );
        int endColumn = toRelativeRow( cell.endColumn );

        for( int columnIndex = startColumn; columnIndex < endColumn; columnIndex++ )
        {
            for( int rowIndex = cell.startRow; rowIndex < cell.endRow; rowIndex++ )
            {
                LayoutCell testCell = layoutCells[rowIndex][columnIndex];
                if( cell != testCell.cell && !isHiddenCell( testCell.cell ) )
                {
                    continue;
                }
                int currentArea = computeSpanArea( cell, rowIndex, columnIndex, cell.endRow - 1, endColumn - 1, lines, columns );
                if( currentArea > area )
                {
                    if( rect == null )
                    {
                        rect = new Rectangle();
                    }
                    area = currentArea;
                    rect.x = columnIndex;
                    rect.y = rowIndex;
                    rect.width = spanCols;
                    rect.height = spanRows;
                }

            }
        }
        return rect;
    }

    private int computeSpanArea( ElementCell cell, int startRow, int startColumn, int endRow, int endColumn, LayoutGrid[][] layoutGrid,
            LayoutGrid[][] horizontalEdge )
    {
        // First the free width per row, stopping at other cells or active lines.
        int area = 0;
        spanCols = 0;
        spanRows = 0;
        int col;
        int row;
        int spanCols[] = new int[endRow - startRow + 1];
        for( row = startRow; row <= endRow; row++ )
        {
            for( col = startColumn; col <= endColumn; col++ )
            {
                if( cell != layoutCells[row][col].cell && !isHiddenCell( layoutCells[row][col].cell ) || row != startRow
                        && horizontalEdge != null && horizontalEdge[row][col] != null && horizontalEdge[row][col].isActive()
                        || col != startColumn && layoutGrid != null && layoutGrid[row][col] != null && layoutGrid[row][col].isActive() )
                {
                    break;
                }
            }
            spanCols[row - startRow] = col - startColumn;
        }

        // Widths may only shrink going down. Example: [3, 4, 2] becomes [3, 3, 2].
        int lastDelta = spanCols[0];
        for( row = 1; row <= endRow - startRow; row++ )
        {
            if( spanCols[row] > lastDelta )
            {
                spanCols[row] = lastDelta;
            }
            else
            {
                lastDelta = spanCols[row];
            }
        }

        // Area per row count: span width times height from the start row top; the best one is kept
        // in spanCols and spanRows.
        int height = rowHeights.elementAt( startRow );
        int offset = columnOffset( startColumn );

        for( row = startRow; row <= endRow; row++ )
        {
            // rowHeights.elementAt( row + 1 ) needs an entry past row. The rowHeights size is the
            // guard, and a short list aborts the export with a RuntimeException.
            if( rowHeights.size() <= row + 1 )
            {
                BaseUtils.logError( "invalid size: " + rowHeights.size() + " <= " + ( row + 1 ) );
                throw new RuntimeException( "invalid size..." );
            }
            int delta = rowHeights.elementAt( row + 1 ) - height;
            int currentArea = ( columnOffset( startColumn + spanCols[row - startRow] ) - offset ) * delta;
            if( currentArea > area )
            {
                area = currentArea;
                this.spanCols = spanCols[row - startRow];
                this.spanRows = row + 1 - startRow;
                if( hasParent != 0 )
                {
                    ( (XlsFormatHandler)getParent() ).spanCols = this.spanCols;
                    ( (XlsFormatHandler)getParent() ).spanRows = this.spanRows;
                }
            }
        }
        return area;
    }

    private int columnOffset( int column )
    {
        // Positions past the last column bound grow by firstRow per column.
        column += offset2;
        int last = getColumnBounds().getSize() - 1;
        return column > last ? getColumnBounds().get( last ) + firstRow * ( column - last ) : getColumnBounds().get( column );
    }

    private int borderStyleIndex( BorderAdornment currentBorder, int edge )
    {
        // A format for a position with only borders and an optional fill.
        int fontStyle = 0;
        int valueStyle = 0;
        int flags = 1;
        int format = 0;
        int textStyle = 0;
        int innerBottom = BorderFormat.packNibbles( currentBorder.innerTop, currentBorder.innerBottom, currentBorder.innerLeft,
                currentBorder.innerRight );
        int extra = borderStyles.buildFormatFlags( edge, -1, false );
        int attributes = borderStyles.buildXfFlags( currentBorder.outerTop, currentBorder.outerBottom, false, false );
        int outerBottom = borderStyles.buildBorderAttributes( currentBorder.outerLeft, currentBorder.outerRight, -1, 0, edge != -1 ? 1 : 0 );
        return registerStyle( fontStyle, valueStyle, flags, format, textStyle, innerBottom, attributes, outerBottom, extra );
    }

    private int[] attributeStyleIndices( BorderAdornmentArray borderArray, CellAttribute cellAttribute, int edge )
    {
        return styleIndices( borderArray, cellAttribute != null ? cellAttribute.fontStyle : 0,
                cellAttribute != null ? cellAttribute.verticalAlign : 0, cellAttribute != null ? cellAttribute.format : 0,
                cellAttribute != null ? cellAttribute.textStyle : 0, cellAttribute != null ? cellAttribute.wrapText : false, edge );
    }

    private int[] styleIndices( BorderAdornmentArray borderArray, int fontStyle, int valueType, int dfs, int textStyle, boolean wrapText,
            int edge )
    {
        // One format per column; the first column carries lastIndex and lastCount, the last column
        // the bottom style, and left and right lines are included when present.
        int[] result = new int[borderArray.count];
        int valueStyle = 1;
        int extra = borderStyles.buildFormatFlags( edge, -1, false );
        int format = BorderFormat.packBorder( dfs, 0, textStyle, wrapText );
        int attributes = BorderFormat.defaultFlags();
        int outerBottom = edge != -1 ? 1 : 0;
        for( int i = 0; i < borderArray.count; i++ )
        {
            int lastIndex = 0;
            int lastCount = -1;
            int bottomStyle = 0;
            int bottomColor = -1;
            int leftStyle = 0;
            int leftColor = -1;
            int rightStyle = 0;
            int rightColor = -1;
            int innerTop = -1;
            int innerBottom = 0;
            boolean innerLeft = false;
            boolean innerRight = false;
            if( i == 0 )
            {
                lastIndex = borderArray.lastIndex;
                lastCount = borderArray.lastCount;
            }
            if( i == borderArray.count - 1 )
            {
                bottomStyle = borderArray.bottomStyle;
                bottomColor = borderArray.bottomColor;
            }
            if( borderArray.hasLeft )
            {
                leftStyle = borderArray.leftStyles[i];
                leftColor = borderArray.leftColors[i];
            }
            if( borderArray.hasRight )
            {
                rightStyle = borderArray.rightStyles[i];
                rightColor = borderArray.colorIds[i];
            }
            int innerTopId = BorderFormat.packNibbles( lastIndex, bottomStyle, leftStyle, rightStyle );
            int outerBottom2 = borderStyles.buildXfFlags( lastCount, bottomColor, innerLeft, innerRight );
            int outerBottom3 = borderStyles.buildBorderAttributes( leftColor, rightColor, innerTop, innerBottom, outerBottom );
            result[i] = registerStyle( fontStyle, valueType, valueStyle, format, attributes, innerTopId, outerBottom2, outerBottom3, extra );
        }
        return result;
    }

    private int registerStyle( int fontStyle, int valueType, int flags, int format, int attributes, int lineStyles, int lineColors,
            int lineAttributes, int extra )
    {
        // Equal formats share one index, offset by 15.
        ObjectList formatList = borderList();
        for( int i = 0; i < formatList.size(); i++ )
        {
            if( ( (BorderFormat)formatList.elementAt( i ) ).matchesFull( fontStyle, valueType, flags, format, attributes, lineStyles, lineColors,
                    lineAttributes, extra ) )
            {
                // format indices are offset by 15
                return i + 15;
            }
        }
        formatList.addElement( new BorderFormat( fontStyle, valueType, flags, format, attributes, lineStyles, lineColors, lineAttributes, extra ) );
        return formatList.size() - 1 + 15;
    }

    private void addBorderCells( BorderAdornment newBorder, int startColumn, int endColumn, SectionRow startSection, SectionRow endSection,
            boolean fixedHeight )
    {
        // Lines on all sides, not horizontal.
        addBorderCellsFull( newBorder, startColumn, endColumn, startSection, endSection, fixedHeight, true, true, false );
    }

    private void addBorderCellsFull( BorderAdornment newBorder, int startColumn, int endColumn, SectionRow startSection, SectionRow endSection,
            boolean fixedHeight, boolean top, boolean bottom, boolean isHorizontal )
    {
        // No adornment, no lines.
        if( newBorder == null )
        {
            return;
        }
        boolean sameSection = startSection == endSection;
        // Horizontal borders go to slot 1, others to slot 2.
        int clientEdge = isHorizontal ? 1 : 2;
        // line along the start section
        if( top && ( !bottom || !sameSection ) && newBorder.innerLeft != 0 )
        {
            LineCell cell = new LineCell( newBorder.outerLeft, newBorder.getLeft(), startColumn, endColumn, startSection, startSection );
            cell.vertical = false;
            cell.fixedHeight = fixedHeight;
            addCellToList( cell, clientEdge );
        }

        // Side lines only for cells over more than one row.
        if( !sameSection )
        {
            if( newBorder.innerTop != 0 )
            { // line at the start column
                LineCell cell = new LineCell( newBorder.outerTop, newBorder.getTop(), startColumn, startColumn, startSection, endSection );
                cell.vertical = true;
                cell.fixedHeight = fixedHeight;
                addCellToList( cell, clientEdge );
            }
            if( newBorder.innerBottom != 0 )
            { // line at the end column
                LineCell cell = new LineCell( newBorder.outerBottom, newBorder.getBottom(), endColumn, endColumn, startSection, endSection );
                cell.vertical = true;
                cell.fixedHeight = fixedHeight;
                addCellToList( cell, clientEdge );
            }
        }
        if( bottom && newBorder.innerRight != 0 )
        { // line along the end section
            LineCell cell = new LineCell( newBorder.outerRight, newBorder.getRight(), startColumn, endColumn, endSection, endSection );
            cell.vertical = false;
            cell.fixedHeight = fixedHeight;
            addCellToList( cell, clientEdge );
        }

    }

    /**
     * A gap between two section rows of an image zone where new rows may be inserted: row index,
     * start position, end position and rows to add.
     */
    private static class Segment {
        private int rowIndex = -1;
        private int rowValue;
        private int endPos;
        private int extraRows;

        Segment(int _rowIndex, int _rowValue) {
            rowIndex = _rowIndex;
            rowValue = _rowValue;
        }
    }

    /**
     * Configuration default for cutting cell text; the celltruncate user property can override it
     * per report.
     */
    private static boolean cellTruncateDefault = true;

    private boolean cellTruncate = true;

    /**
     * Alias of horizontalEdges, set by allocateLayoutArrays.
     */
    private transient LayoutGrid[][] layoutGrids;

    private void applyCellBorder(ElementCell _cell) {
        // Cells without border add nothing.
        BorderAdornment _border = _cell.border;
        if (_border != null) {
            addBorderCells(_border, _cell.startColumn, _cell.endColumn, _cell.topSection, _cell.bottomSection,
                    _cell.fixedHeight);
        }
    }

    /**
     * The getHorizontal readers use layoutGridsAlt and the getVertical readers layoutGrids;
     * missing entries read as 0, -1 or 0.
     */
    private int getHorizontalValue(int _col, int _row) {
        int value = 0;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].spanCount;
        }
        return value;
    }

    private int getHorizontalIndex(int _col, int _row) {
        int value = -1;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].lineIndex;
        }
        return value;
    }

    private int getHorizontalFlag(int _col, int _row) {
        int value = 0;
        if (layoutGridsAlt[_col][_row] != null) {
            value = layoutGridsAlt[_col][_row].scale;
        }
        return value;
    }

    private int getVerticalValue(int _col, int _row) {
        int value = 0;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].spanCount;
        }
        return value;
    }

    private int getVerticalIndex(int _col, int _row) {
        int value = -1;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].lineIndex;
        }
        return value;
    }

    private int getVerticalFlag(int _col, int _row) {
        int value = 0;
        if (layoutGrids[_col][_row] != null) {
            value = layoutGrids[_col][_row].scale;
        }
        return value;
    }

    private void markHorizontalChecked(int _col, int _row) {
        if (layoutGrids[_col][_row] != null) {
            layoutGrids[_col][_row].dirty = true;
        }
    }

    private void markVerticalChecked(int _col, int _row) {
        if (layoutGridsAlt[_col][_row] != null) {
            layoutGridsAlt[_col][_row].dirty = true;
        }
    }

    private void flushTextCell(final int textStyle, final boolean _moveText) {
        String _text;
        int _strType;
        // Runs go to the string table; plain text is stored in the cell itself.
        if (collectingText) {
            if (textLines.size() == 0) {
                return;
            }
            IntList _widths = null;
            if (cellTextWidths.size() != 0) {
                _widths = cellTextWidths;
            }
            _strType = addStringTableEntry(textLines, _widths, false);
            _text = null;
        } else {
            if (textBuffer.length() == 0) {
                return;
            }
            _strType = 0;
            _text = textBuffer.toString();
        }
        CellAttribute _attr = new CellAttribute(cellStyle, TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()), textStyle, 0);

        int _cellHeight = rowHeight;
        // The last cell stretches to the element's bottom when that is lower.
        if (_moveText) {
            Element _elem = getCurrentElement();
            int _height = columnOffset2 + _elem.getHeight();
            if (_height - cellTopOffset > rowHeight) {
                _cellHeight = _height - cellTopOffset;
            }
        }

        LayoutBounds _bounds = (LayoutBounds) getCurrentElement().attachedObject;
        final VCell _cell = new VCell(_attr, _text, pendingStyle, _strType, fontHeight, cellX, cellY, cellTopOffset, _cellHeight, getCurrentElement().evaluateRotation(this), _bounds.isVisible(), false);
        assignVCellRows(_cell);

        addCellToList(_cell, 2);
        // The line height is kept for the image zone layout.
        _cell.setRowSpanHint(rowHeight);

        final BorderAdornment _border = borderAdornment;
        boolean _flag = false;
        // Top border only on the first cell, bottom only on the last.
        final int _borderTop = hasTopBorder ? getCurrentElement().evaluateBorderTop(this) : 0;
        final int _borderBottom = _moveText ? getCurrentElement().evaluateBorderBottom(this) : 0;
        _border.initUniform(getCurrentElement().evaluateBorderLeft(this), _borderTop, getCurrentElement().evaluateBorderRight(this), _borderBottom, getCurrentElement().evaluateBorderColor(this), _flag, getCurrentElement().evaluateBorderSpace(this));
        addBorderCells(_border, cellX, cellY, _cell.topSection, _cell.bottomSection, false);
        cellTopOffset += rowHeight;
        maxElementHeight += rowHeight;

        // Unless a paragraph break was seen, an empty cell of one line height follows with only
        // top and bottom lines.
        if (!newParagraph) {
            final VCell _borderCell = new VCell(_attr, null, 21, 0, fontHeight, cellX, cellY, cellTopOffset, rowHeight, getCurrentElement().evaluateRotation(this), _bounds.isVisible(), false);
            assignVCellRows(_borderCell);
            addCellToList(_borderCell, 2);

            _border.innerLeft = 0;
            _border.innerRight = 0;
            addBorderCells(_border, cellX, cellY, _borderCell.topSection, _borderCell.bottomSection, false);
            cellTopOffset += rowHeight;
            maxElementHeight += rowHeight;
        }

        // Clears runs or text for the next cell.
        if (collectingText) {
            if (cellTextWidths != null) {
                cellTextWidths.clear();
            }
            if (textLines != null) {
                textLines.clear();
            }
        } else if (textBuffer != null) {
            textBuffer.setLength(0);
        }
    }

    private BGCell createBackgroundCell(final ReportComponent _component, int _row, int _col) {
        BGCell _cell = null;
        // Components without layout data have no background.
        if (_component.attachedObject == null) {
            return null;
        }
        final int _color = _component.evaluateBackColor(this);
        int _backColor;
        // A fully transparent color gives no fill.
        if (ColorUtil.getTransparency(_color) == 0) {
            _backColor = -1;
        } else {
            _backColor = _color & 0xffffff;
        }

        int _lineColor;
        int _borderTop;
        int _borderBottom;
        int _borderLeft;
        int _borderRight;
        int _borderSpace;

        if (_component instanceof Element) {
            final Element _elem = (Element) _component;
            final int _border = _elem.evaluateBorderColor(this);
            if (ColorUtil.getTransparency(_border) == 0) {
                _lineColor = -1;
            } else {
                _lineColor = _border & 0xffffff;
            }

            _borderTop = _elem.evaluateBorderTop(this);
            _borderBottom = _elem.evaluateBorderBottom(this);
            _borderLeft = _elem.evaluateBorderLeft(this);
            _borderRight = _elem.evaluateBorderRight(this);
            _borderSpace = _elem.evaluateBorderSpace(this);
        } else {
            _lineColor = -1;
            _borderTop = 0;
            _borderBottom = 0;
            _borderLeft = 0;
            _borderRight = 0;
            _borderSpace = 0;
        }
        // A cell is made only for a fill or a visible border.
        if (_backColor != -1 || (_lineColor != -1 && (_borderTop != 0 || _borderBottom != 0 || _borderLeft != 0 || _borderRight != 0))) {
            _cell = new BGCell(null, _backColor, -1, -1, _row, -1);
            _cell.setBorder(new BorderAdornment(_borderLeft, _borderTop, _borderRight, _borderBottom, _lineColor, false, _borderSpace));
        }

        if (_cell != null) {
            // Columns from the position tables or LayoutBounds; the top row from removeRow.
            setCellPosition(_cell, _component);
            _cell.topSection = removeRow(_row, 1);
            addCellToList(_cell, _col);
        }
        return _cell;
    }

    private int drainPendingCells() {
        int _count;
        // Only the root drains; children return 0.
        if (nestLevel == 0) {
            // Cells of the previous block must have been written first.
            if (cells2.size() != 0) {
                BaseUtils.logError("xls export: element container size: " + cells2.size());
                return 0;
            }
            if (imageCells != null && imageCells.size() != 0) {
                BaseUtils.logError("xls export: image container size: " + imageCells.size());
                return 0;
            }
            _count = 0;
            for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
                final ObjectList _cont = cellContainers[_contIndex];
                _count += _cont != null ? _cont.size() : 0;
            }
            if (firstSectionRow == null && _count > 0) {
                BaseUtils.logError("xls export: invalid section state row = null");
            }
            // Slots are drained in order 0, 1, 2; images go to imageCells.
            for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
                final ObjectList _cont = cellContainers[_contIndex];
                final int _contSize = _cont != null ? _cont.size() : 0;
                if (_contSize != 0) {
                    if (cells2 == null) {
                        cells2 = new ObjectList();
                    }
                    if (hasImages && imageCells == null) {
                        imageCells = new ArrayList();
                    }
                    for (int _index = 0; _index < _cont.size(); _index++) {
                        final ElementCell _cell = (ElementCell) _cont.elementAt(_index);
                        if (isHiddenCell(_cell)) {
                            imageCells.add((VCell) _cell);
                        } else {
                            cells2.addElement(_cell);
                        }
                    }
                    _cont.clear();
                }
            }
        } else {
            _count = 0;
        }
        return _count;
    }

    private int countPendingCells() {
        int _count = 0;
        for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
            final ObjectList _cont = cellContainers[_contIndex];
            _count += _cont != null ? _cont.size() : 0;
        }
        return _count;
    }

    private void flushPendingRows(boolean _drainPending) {
        // With a single section row the flush waits; finishRun performs it later.
        if (_drainPending && hasSingleSection()) {
            imagesDirty = true;
            return;
        }
        final int _count = drainPendingCells();
        if (nestLevel != 0 || _count == 0) {
            return;
        }
        // Rows are recomputed for each block.
        if (rowHeights == null) {
            rowHeights = new IntList();
        } else {
            rowHeights.clear();
        }
        positionMap2.clear();
        // Image zones may add rows before numbering.
        if (hasImages) {
            layoutImageZones();
        }

        // The order matters: rows numbered, arrays sized, cells placed, spans found, entries
        // built, then written.
        buildRowLayout();

        allocateLayoutArrays();
        placeAllCells();
        layoutCells();

        buildRowEntries();

        writeRows(elements.size(), true);
        cells2.clear();

        if (imageCells != null) {
            imageCells.clear();
        }
        if (sectionRows != null) {
            sectionRows.clear();
        }
        firstSectionRow = null;
        hasImages = false;
    }

    @Override
    void processSection(final Section _section, final boolean _hideIfEmpty) throws ReportException {
        super.processSection(_section, _hideIfEmpty);
        // Container sizes are cut back to rowHeights2 after each section with rows.
        if (firstSectionRow != null) {
            restoreCellCounts(rowHeights2);
        }
        if (background != null) {
            removeCellFromContainer(background, 0);
        }
    }

    private void removeCellFromContainer(final ElementCell _cell, final int _contIndex) {
        if (cellContainers[_contIndex] == null) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("empty cell container");
            }
            return;
        }
        final int _index = cellContainers[_contIndex].indexOf(_cell);
        if (_index == -1) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug("element cell not found");
            }
            return;
        }
        cellContainers[_contIndex].removeElementAt(_index);
    }

    private void setCellPosition(ElementCell _cell, final ReportComponent _elem) {
        // Start and end columns from the two position tables; without an end entry the cell is one
        // column.
        MPositions _pos = findPositions(_elem, true);
        if (_pos != null) {
            _cell.startColumn = _pos.lookupIndex(crossRow, crossColumn, cellIndex);
            _pos = findPositions(_elem, false);
            final int _endIndex;
            if (_pos == null) {
                _endIndex = _cell.startColumn;
            } else {
                _endIndex = _pos.lookupIndex(crossRow, crossColumn, cellIndex);
            }
            _cell.endColumn = _endIndex;
        } else {
            // Otherwise the LayoutBounds values.
            final LayoutBounds _bounds = (LayoutBounds) _elem.attachedObject;
            _cell.startColumn = _bounds.getBottom();
            _cell.endColumn = _bounds.getStartY();
        }
    }

    private int[] snapshotCellCounts() {
        final int[] _counts = new int[3];
        for (int _contIndex = 0; _contIndex < cellContainers.length; _contIndex++) {
            _counts[_contIndex] = cellContainers[_contIndex] == null ? 0 : cellContainers[_contIndex].size();
        }
        return _counts;
    }

    private void restoreCellCounts(final int[] _counts) {
        // Cutting back logs when a container is smaller than the saved count.
        for (int _contIndex = 0; _contIndex < _counts.length; _contIndex++) {
            if (cellContainers[_contIndex] != null) {
                if (cellContainers[_contIndex].size() < _counts[_contIndex]) {
                    BaseUtils.logError("xls export: reset element cells failed");
                }
                cellContainers[_contIndex].setSize(_counts[_contIndex]);
            }
        }
    }

    @Override
    void onSubreportFailed(final Report _report, final Subreport _subrep) {
        // A failed subreport still merges what it wrote.
        mergeSubreport((XlsFormatHandler) _report, _subrep);
    }

    private int toRelativeRow(final int _rowIndex) {
        // Converts a column to an array index; children use the root's shift. Example: shift 2 and
        // column 5 give 3.
        if (nestLevel != 0) {
            columnShift = ((XlsFormatHandler) getParent()).columnShift;
        }
        return _rowIndex - columnShift;
    }

    int renderReport() {
        return maxRowIndex;
    }

    int advanceRow() {
        return maxColumnIndex;
    }

    void renderGroupHeaders(final int _index) {
        maxColumnIndex = _index;
    }

    private static String translateSheetName(final String _sheetName) {
        // Maps font families: a name equal in upper case to a logical family is replaced by the
        // configured font.
        String _sname = _sheetName;
        final String _upper = _sname.toUpperCase();

        for (int _index = 0; _index < DbPropertyKeys.fontFamilies.length; _index++) {
            if (DbPropertyKeys.fontFamilies[_index].equals(_upper)) {
                _sname = fontNames[_index];
                break;
            }
        }
        return _sname;
    }

    private int getOutlineLevel() {
        XlsFormatHandler _engine;
        // Children use the root's outline level.
        if (nestLevel != 0) {
            _engine = (XlsFormatHandler) getParent();
            return _engine.getOutlineLevel();
        }
        return currentLevel;
    }

    int initRenderers() {
        // One renderer per group level plus one.
        return groupLevel + 1;
    }

    /**
     * Initialisiert die Standardeinstellungen anhand der Configuration.
     */
    private static final void initCellTruncate() {
        // Anything but false enables truncation.
        cellTruncateDefault = !"false".equals(ReportConfig.configuration.get("xls.celltruncate", "true"));
    }

    private void loadCellTruncate() {
        cellTruncate = cellTruncateDefault;
        try {
            Properties _props = getEngine().getUserProperties();
            if (_props != null) {
                // Only exact true or false override the default.
                String _str = _props.getProperty("celltruncate");
                if (_str != null) {
                    if ("true".equals(_str)) {
                        cellTruncate = true;
                    } else if ("false".equals(_str)) {
                        cellTruncate = false;
                    }
                }
            }
        } catch (Throwable t) {
            BaseUtils.logError("xls export : can't read user properties " + t.getMessage());
        }
    }

    Image getColumnLevelCount(final Element _elem) {
        // Paints a chart into an image of the element's size; errors are recorded and return null.
        try {
            final Image _image = createBlankImage(_elem.getWidth() / 15, _elem.getHeight() / 15);
            Graphics _g = _image.getGraphics();
            if (_elem instanceof Chart2) {
                ((Chart2) _elem).paint((Graphics2D) _g);
            } else {
                ((Chart) _elem).draw(this, _g);
            }
            return _image;
        } catch (Throwable t) {
            getEngine().setErrorMsg(t.getMessage());
            BaseUtils.printStackTrace(t);
        }
        return null;
    }

    private int addImageCell(final Image _image, int _y, final int _offsetY, final int _sheetHeight,
            final int _pageHeight, final Element _component, String _text, boolean _hidden) {
        // Nothing for a missing image or zero height.
        if (_image == null || _pageHeight == 0) {
            BaseUtils.logInfo("Excel export error: image null");
            return _pageHeight;
        }

        // One drawing per sheet, created with the first image.
        XlsDrawingWriter _sectionLayout = sortData(true);
        final XlsSheetWriter _sheet = getWorkbookWriter().getSheetWriter(groupChanged, cacheKey);
        groupChanged = false;

        ShapeBlock _drawing = _sheet.getDrawing();
        if (_drawing == null) {
            _drawing = _sectionLayout.newBlock();
            _sheet.setDrawing(_drawing);
        }

        ArrayList _props = null;
        // Border, fill or clipping become drawing properties.
        final int _borderColor = setPageNumber(_component.evaluateBorderColor(this));
        final int _backColor = setPageNumber(_component.evaluateBackColor(this));
        final int _borderWidth = _component.evaluateBorderLeft(this);
        final boolean _hasBorder = _borderColor != -1 && _borderWidth != 0;
        final boolean _hasClip = _component.evaluateClipped(this) && _borderColor != -1;
        if (_hasBorder || _backColor != -1 || _hasClip) {
            _props = DrawingProperty.createProperties(_hasBorder, _borderColor, _borderWidth, _component
                    .evaluateBorderSpace(this), _backColor, _hasClip);
        }
        // The picture is added as PNG; its result is stored as the image cell's value type.
        final int _tempStrType = _sectionLayout.addPicture(_image, XlsDrawingWriter.ImageType.PNG, _drawing, _props);

        int _colLookup;
        int _strType;
        MPositions _posMap = findPositions(_component, true);

        int _rowIndex;
        if (_posMap != null) {
            _rowIndex = _posMap.lookupIndex(crossRow, crossColumn, cellIndex);
        } else {
            final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
            _rowIndex = _bounds.getBottom();
        }
        if (_posMap != null) {
            final MPositions _posMap2 = (MPositions) getPositionMap().get(_component);
            _colLookup = _posMap2 == null ? 0 : _posMap2.lookupIndex(crossRow, crossColumn, cellIndex);
        } else {
            final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
            _colLookup = _bounds.getStartY();
        }

        _strType = 0;
        int[] _values = null;
        // Hidden images split their y into a row and an offset inside it.
        if (_hidden) {
            _values = new int[2];
            splitPosition(_y, _values);
            _rowIndex = _values[0];
            _strType = _values[1];
        }

        int _yValue;
        if (_hidden) {
            _yValue = getRowOffset(_rowIndex) + _strType + _sheetHeight;
            if (_values == null) {
                _values = new int[2];
            }
            splitPosition(_yValue, _values);
            _colLookup = _values[0];
        }

        final int _cellIndex = _component.evaluateBackColor(this);
        final LayoutBounds _bounds = (LayoutBounds) _component.attachedObject;
        final VCell _cell = new VCell(_tempStrType, _cellIndex, _rowIndex, _strType, _colLookup, columnOffset2, _pageHeight, _component.evaluateRotation(this), _bounds.isVisible());
        // Remaining height after the rows the image covers.
        _cell.spacingY = _sheetHeight - (getRowOffset(_colLookup) - getRowOffset(_rowIndex) - _strType);

        assignVCellRows(_cell);

        addCellToList(_cell, 2);
        // The root must know it has images for the zone layout.
        if (nestLevel != 0) {
            ((XlsFormatHandler) getParent()).hasImages = true;
        } else {
            hasImages = true;
        }
        return _pageHeight;
    }

    String applyTranslations() {
        return sheetName;
    }

    XlsDrawingWriter sortData(final boolean getSectionWriter) {
        // Column widths are differences of the column bounds. Example: bounds [0, 1000, 2500] give
        // [1000, 1500]. The writer is made once.
        if (nestLevel != 0) {
            return ((XlsFormatHandler) getParent()).sortData(getSectionWriter);
        }
        int _sectionSize = renderPendingSections().getSize();
        int[] _sections = null;
        if (_sectionSize > 0) {
            int _prev = renderPendingSections().get(0);
            _sections = new int[_sectionSize - 1];
            for (int _index = 1; _index < _sectionSize; _index++) {
                int _next = renderPendingSections().get(_index);
                _sections[_index - 1] = _next - _prev;
                _prev = _next;
            }
        }
        if (sectionLayout == null && getSectionWriter) {
            sectionLayout = new XlsDrawingWriter(_sections);
        }
        return sectionLayout;
    }

    /**
     * Helper for {@link XlsFormatHandler#layoutImageZones()}: a range of section rows that holds embedded images.
     */
    private static class ImageZone {
        private SectionRow startRow;
        private SectionRow endRow;
        // The number of rows already inserted into this zone
        private int addedRows;
        // Segments in which new rows may be inserted
        private Vector segments;

        private int extraHeight;
        // Cells whose height beyond the standard row height is added to extraHeight
        private Vector cells;

        ImageZone(final SectionRow _start, final SectionRow _end) {
            startRow = _start;
            endRow = _end;
            segments = new Vector();
        }
    }

    /**
     * Inserts additional section rows into the image zones and computes the offsets of the image cells.
     */
    private void layoutImageZones() {
        // Numbers rows first so startPos is valid.
        evaluateSummaryFormulas(false);
        // collect image zones
        final Vector _imageZones = buildImageZones();
        computeCumulativeRows();
        computeZoneSegments(_imageZones);

        // Mark cells in a zone that span 2 or more rows and are followed
        // by an overlapping cell starting in their next row
        for (ImageZone _z : (Vector<ImageZone>) _imageZones) {
            for (int _i = 0; _i < cells2.size(); _i++) {
                ElementCell _cell = (ElementCell) cells2.elementAt(_i);
                if (_cell.kind == 1 && _cell.topSection.index >= _z.startRow.index
                        && _cell.topSection.index < _z.endRow.index && _cell.bottomSection.startPos - _cell.topSection.startPos >= 2) {
                    for (int _j = _i + 1; _j < cells2.size(); _j++) {
                        ElementCell _cell2 = (ElementCell) cells2.elementAt(_j);
                        if (_cell2.startColumn < ((VCell) _cell).endColumn && _cell2.endColumn > ((VCell) _cell).startColumn
                                && _cell2.topSection.startPos == _cell.topSection.startPos + 1) {
                            ((VCell) _cell).last = true;
                            break;
                        }
                    }
                }
            }
        }
        for (int _i = 0; _i < cells2.size(); _i++) {
            ElementCell _cell = (ElementCell) cells2.elementAt(_i);
            if (_cell.kind == 1) {
                addCellToZone((VCell) _cell, _imageZones);
            }
        }
        for (int _i = 0; _i < _imageZones.size(); _i++) {
            ImageZone _zone = (ImageZone) _imageZones.elementAt(_i);
            Vector _cells = _zone.cells;
            if (_cells != null) {
                for (int _j = 0; _j < _cells.size(); _j++) {
                    // height beyond the standard row height of 255
                    _zone.extraHeight += ((VCell) _cells.elementAt(_j)).rowSpanHint - 0xff;
                }
            }
        }
        for (int _i = _imageZones.size() - 1; _i >= 0; _i--) {
            ImageZone _zone = (ImageZone) _imageZones.elementAt(_i);
            // Rows to add for the free height. Example: gap 1000 gives 3 rows of 255 with 235
            // left, which is over 40, so 4.
            int _gap = _zone.endRow.index - _zone.startRow.index - _zone.extraHeight;

            int _h2;
            int _newRows = (_gap + 0x7f) / 0xff;
            _newRows = _gap / 0xff;
            if (_gap % 0xff > 0x28) {
                _newRows++;
            }

            // Rows already in the zone are subtracted.
            _newRows -= _zone.addedRows;
            if (_newRows > 0) {
                _h2 = _zone.segments.size();

                int _totalGap = 0;
                int _s;
                for (_s = 0; _s < _h2; _s++) {
                    Segment _segment = (Segment) _zone.segments.elementAt(_s);
                    _totalGap += _segment.endPos - _segment.rowValue;
                }
                // Rows are shared out by segment length, rounded; leftovers go to the first
                // segments.
                _gap = _totalGap / _newRows;
                _s = 0;
                int _added = 0;
                while (_s < _h2) {
                    if (_added >= _newRows) {
                        break;
                    }
                    final Segment _segment = (Segment) _zone.segments.elementAt(_s);
                    _segment.extraRows = Math.min((_segment.endPos - _segment.rowValue + _gap / 2) / _gap, _newRows
                            - _added);
                    _added += _segment.extraRows;
                    _s++;
                }
                int _remaining = _newRows - _added;
                if (_remaining != 0) {
                    int _j = 0;
                    while (_j < _h2 && _remaining > 0) {
                        _remaining--;
                        ((Segment) _zone.segments.elementAt(_j)).extraRows++;
                        _j++;
                    }
                }
                // Segments are filled from the end so earlier row indexes stay valid. Example:
                // 1000 to 1600 with 2 rows gives rows at 1200 and 1400.
                for (int _j = _h2 - 1; _j >= 0; _j--) {
                    final Segment _segment = (Segment) _zone.segments.elementAt(_j);
                    if (_segment.extraRows > 0) {
                        int _delta = (_segment.endPos - _segment.rowValue) / (_segment.extraRows + 1);
                        for (_h2 = 1; _h2 <= _segment.extraRows; _h2++) {
                            int _pos = _segment.rowValue + _delta * _h2;
                            final SectionRow _sectionRow = new SectionRow(_pos);
                            sectionRows.insertElementAt(_sectionRow, _segment.rowIndex + _h2);
                        }
                    }
                }
                _zone.addedRows += _newRows;
            }
        }
        // Image offset: the image's height minus the extra height and added rows of zones it fully
        // covers; single-row images keep their height.
        for (int _i = 0; _i < imageCells.size(); _i++) {
            final VCell _vCell = (VCell) imageCells.get(_i);
            int _zOffset = 0;
            for (int _j = 0; _j < _imageZones.size(); _j++) {
                final ImageZone _z = (ImageZone) _imageZones.elementAt(_j);
                if (_vCell.bottomSection.index < _z.endRow.index) {
                    break;
                }
                if (_vCell.topSection.index <= _z.startRow.index) {
                    _zOffset += _z.extraHeight + _z.addedRows * 255;
                }
            }
            if (_vCell.bottomSection != _vCell.topSection) {
                _vCell.offset = _vCell.bottomSection.index - _vCell.topSection.index - _zOffset;
            } else {
                _vCell.offset = _vCell.height;
            }
        }
    }

    boolean initialized;

    private int columnCount2;

    private int defaultSpacing = 3;

    private static int defaultIndent = 3;

    /**
     * Compute the segments and the row counts of the given image zones.
     */
    private void computeZoneSegments( Vector zones )
    {
        // Walks the rows once, opening a zone at its start row and closing it at its end row;
        // inside, rows with the lowest cumulative delta become segment starts and each segment
        // ends at the next row.
        if( zones.size() == 0 )
        {
            return;
        }
        int zoneIndex = 0;
        ImageZone zone = (ImageZone)zones.elementAt( zoneIndex );
        boolean openZone = false;
        int compareValue = cells2.size();
        Segment segment = null;
        int openSectionSize = 0;
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            if( openZone )
            {
                if( segment != null && i == segment.rowIndex + 1 )
                {
                    segment.endPos = row.index;
                    segment = null;
                }
                if( row == zone.endRow )
                {
                    zone.addedRows = openSectionSize;
                    openSectionSize = 0;
                    openZone = false;
                    // continue with the next zone
                    zoneIndex++;
                    if( zoneIndex < zones.size() )
                    {
                        zone = (ImageZone)zones.elementAt( zoneIndex );
                        if( cells2 != null )
                        {
                            compareValue = cells2.size();
                        }
                    }
                }
            }

            if( row == zone.startRow )
            {
                openZone = true;
                compareValue = cells2.size();
                segment = new Segment( i, row.index );
                zone.segments.add( segment );
            }
            if( openZone )
            {
                openSectionSize++;
                // a lower cumulative delta restarts the segment search
                if( row.cumulativeDelta < compareValue )
                {
                    // A lower delta drops the segments found so far.
                    zone.segments.clear();
                    compareValue = row.cumulativeDelta;
                }
                if( row.cumulativeDelta == compareValue )
                {
                    // add a new segment for this row if there is none yet
                    boolean insert = false;
                    for( int j = 0; j < zone.segments.size(); j++ )
                    {
                        Segment existing = (Segment)zone.segments.elementAt( j );
                        if( existing.rowIndex == i && existing.rowValue == row.index )
                        {
                            insert = true;
                            break;
                        }
                    }
                    if( !insert )
                    {
                        segment = new Segment( i, row.index );
                        zone.segments.add( segment );
                    }
                }
            }
        }
    }

    /**
     * Compute the cumulative row delta of all section rows from the image cells.
     */
    private void computeCumulativeRows()
    {
        // Example: cells over rows 0-2 and 1-3 give deltas +1, +1, -1, -1 and running sums 1, 2,
        // 1, 0.
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            row.delta = 0;
        }
        // distribute the image Cells to the images
        for( int i = 0; i < cells2.size(); i++ )
        {
            ElementCell cell = (ElementCell)cells2.elementAt( i );
            if( cell.kind == 1 )
            {
                cell.topSection.delta++;
                cell.bottomSection.delta--;
            }
        }
        int cumulativeDelta = 0;
        for( int i = 0; i < sectionRows.size(); i++ )
        {
            SectionRow row = (SectionRow)sectionRows.elementAt( i );
            cumulativeDelta += row.delta;
            row.cumulativeDelta = cumulativeDelta;
        }
    }

    private Vector buildImageZones()
    {
        // Zones are the ranges between consecutive image edges while at least one image is open.
        // Example: images 1000-3000 and 2000-4000 give zones 1000-2000, 2000-3000 and 3000-4000.
        Vector zones = new Vector();
        // collect the start and end rows
        Vector rowTemp = new Vector();
        for( int i = 0; i < imageCells.size(); i++ )
        {
            VCell cell = (VCell)imageCells.get( i );
            addRowEdge( cell.topSection, rowTemp, true );
            addRowEdge( cell.bottomSection, rowTemp, false );
        }
        SectionRow rowStart = null;
        int delta = 0;
        for( int i = 0; i < rowTemp.size(); i++ )
        {
            SectionRow row = (SectionRow)rowTemp.elementAt( i );
            if( rowStart == null )
            {
                if( delta != 0 )
                {
                    // A new zone must start with no image open.
                    throw new RuntimeException( "xls: invalid row count: " + delta );
                }
                delta += row.delta;
                rowStart = row;
            }
            else
            {
                // add the current region as ImageZone
                zones.add( new ImageZone( rowStart, row ) );
                delta += row.delta;
                if( delta < 0 )
                {
                    throw new RuntimeException( "invalid count " + delta );
                }
                else if( delta == 0 )
                {
                    rowStart = null;
                }
                else
                {
                    rowStart = row;
                }
            }
        }
        return zones;
    }

    /**
     * Insert the SectionRow row in rows at the position where all rows are sorted increasing by the section
     * index.
     * 
     * @param row SectionRow
     * @param rows Vector with SectionRow
     * @param top is true if row is the start of a region.
     */
    private void addRowEdge( SectionRow row, Vector rows, boolean top )
    {
        // The delta changes even when the row is already listed, so shared edges count twice.
        if( top )
        {
            row.delta += 1;
        }
        else
        {
            row.delta -= 1;
        }
        // search the correct position in the vector
        int i = 0;
        for( ; i < rows.size(); i++ )
        {
            SectionRow rowStart = (SectionRow)rows.elementAt( i );
            int index = rowStart.index;
            if( row.index == index )
            {
                return;
            }
            else if( row.index < index )
            {
                break;
            }
        }
        if( i < rows.size() )
        {
            rows.insertElementAt( row, i );
        }
        else
        {
            rows.add( row );
        }
    }

    private ImageZone findZoneForRow( SectionRow row, Vector zones )
    {
        // Zones are sorted: the first zone ending below the row decides.
        for( int i = 0; i < zones.size(); i++ )
        {
            ImageZone zone = (ImageZone)zones.elementAt( i );
            if( row.index < zone.endRow.index )
            {
                if( row.index >= zone.startRow.index )
                {
                    return zone;
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }

    private void addCellToZone( VCell cell, Vector zones )
    {
        // Only one-row cells or cells marked last, with a height of at least 255, add extra
        // height.
        if( cell.bottomSection.startPos - cell.topSection.startPos != 1 && !cell.last || cell.rowSpanHint < 255 )
        {
            // only cells which span one section row or are marked as last, with a row span hint of at least 255
            return;
        }
        boolean insert = false;
        // add the cell in the correct ImageZone
        ImageZone zone = findZoneForRow( cell.topSection, zones );
        if( zone == null )
        {
            return;
        }
        for( int i = 0; i < zone.segments.size(); i++ )
        {
            Segment segment = (Segment)zone.segments.elementAt( i );
            if( segment.rowIndex >= cell.bottomSection.startPos )
            {
                // no later segment can start inside the cell
                break;
            }
            else if( segment.rowIndex >= cell.topSection.startPos )
            {
                // a segment starts inside the cell
                insert = true;
                break;
            }
        }
        if( insert )
        {
            return;
        }
        if( zone.cells == null )
        {
            zone.cells = new Vector();
        }
        insert = false;
        for( int i = 0; i < zone.cells.size(); i++ )
        {
            // Cells starting in the same row keep the taller one.
            if( cell.topSection.index == ((VCell)zone.cells.elementAt( i )).topSection.index )
            {
                // both cells are starting in the same row. Keep only the cell with the largest rowSpan.
                if( cell.rowSpanHint > ((VCell)zone.cells.elementAt( i )).rowSpanHint )
                {
                    zone.cells.insertElementAt( cell, i );
                    zone.cells.remove( i + 1 );
                }
                return;
            }
            else if( cell.topSection.index < ((VCell)zone.cells.elementAt( i )).topSection.index )
            {
                // keep the cells sorted by their start row
                zone.cells.insertElementAt( cell, i );
                insert = true;
                break;
            }
        }
        if( !insert )
        {
            zone.cells.add( cell );
        }
    }

    /**
     * Get the workbook
     * 
     * @return the workbook
     */
    XlsWorkbook getWorkbook()
    {
        // Children use the root's workbook.
        if( nestingLevel == 0 )
        {
            return borderStyles;
        }
        return ((XlsFormatHandler)getParent()).getWorkbook();
    }

    /**
     * Prepare the section.
     * 
     * @param section the section
     * @throws ReportException if an error occurs
     */
    @Override
    void prepareSection( final Section section ) throws ReportException
    {
        // Section origin for the lines.
        section.left = originX;
        section.top = originY;
        // draw Lines
        int lines = 0;
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ )
        {
            Element element = elements[i];
            switch( element.type )
            {
                case 36:
                    // Page totals are evaluated now; a PageTotal error is removed from the error
                    // list.
                    if( element.field.fieldType == 13 )
                    {
                        try
                        {
                            getFieldValue( false, element.field );
                        }
                        catch( PageTotal e )
                        {
                            getErrorList().removeElement( e );
                        }
                    }
                    break;
                case 37:
                case 38:
                    // Visible lines and boxes ending in a later section are registered; the
                    // section types decide which dirty flags they get.
                    if( !element.isSuppressedIn( this ) && element.x < originX + section.height )
                    {
                        AbstractLineElement alElement = (AbstractLineElement)element;
                        if( section != alElement.endSection && alElement.endSection != null && alElement.cachedIndex < 0 )
                        {
                            addLineElement( alElement );
                            int endSection = alElement.endSection.type;
                            if( (section.type == 25 || section.type == 28) && endSection != 26 && endSection != 29 )
                            {
                                alElement.widthDirty = true;
                            }
                            if( section.type != 25 && endSection == 26 )
                            {
                                alElement.heightDirty = true;
                            }
                        }
                    }
                    break;
            }
        }
        // Registered lines ending in this section are drawn now unless they are dirty and layout
        // continues.
        ElementList internals = getLineElements();
        for( int i = 0; i < internals.size(); i++ )
        {
            AbstractLineElement alElement = (AbstractLineElement)internals.get( i );
            switch( alElement.type )
            {
                case 37:
                case 38:
                {
                    boolean skip = true;
                    if( section == alElement.endSection )
                    {
                        if( !alElement.isVisited() )
                        {
                            alElement.widthDirty = false;
                            alElement.heightDirty = false;
                            alElement.extendToBottomOfSectionWhenPrinting = false;
                        }
                        else
                        {
                            skip = alElement.widthDirty && !isLayoutSkipped();
                        }
                    }
                    if( !skip )
                    {
                        addLineToSection( section, alElement );
                        lines++;
                        alElement.widthDirty = false;
                        alElement.heightDirty = false;
                        alElement.extendToBottomOfSectionWhenPrinting = false;
                    }
                }
                break;
            }
        }
        // Drawn lines finish the section on the root.
        if( nestingLevel == 0 && lines > 0 )
        {
            finishSection( section );
        }
        endSection( section );
    }

    /**
     * Add a line with transformed element in a section.
     * 
     * @param section the section
     * @param alElement the original element
     */
    private void addLineToSection( Section section, AbstractLineElement alElement )
    {
        // Only type 38 elements are drawn here, as a line across their x range at the section top.
        switch( alElement.type )
        {
            case 38:
            {
                Line line = new Line( this, section );
                line.x = alElement.x;
                line.x2 = alElement.x2;
                line.y2 = 0;
                line.y = 0;
                line.bounds = new LayoutBounds();
                line.lineWidth = alElement.getLineWidth();
                line.lineStyle = alElement.getLineStyle();
                line.lineColor = alElement.getLineColor( this );
                ((LayoutBounds)line.bounds).copyFrom( (LayoutBounds)alElement.bounds );
                drawLine( line.x, line.y + originY, line.x2, line.y2 + originY, line, true );
                break;
            }
            default:
                break;
        }
    }

    /**
     * this method is overwritten to prevent calling the line drawing code in updateElements.
     * 
     * @param section the section with the content to layout
     * @param bottom ignored
     * @param isEndSection ignored
     */
    @Override
    void updateElements( final Section section, final int bottom, final boolean isEndSection )
    {
    }

    /**
     * Draw the section lines.
     * 
     * @param section the section
     * @param base the height to draw to
     */
    void drawSectionLines( Section section, int base )
    {
        ElementList internals = getLineElements();
        if( internals == null || internals.size() == 0 )
        {
            return;
        }
        // Lines span from the section top to base.
        int startY = currentY2 - baseY;
        int bottom = currentY2 + base - baseY;
        // The current row is moved to the bottom before lines are drawn.
        for( int i = 0; i < internals.size(); i++ )
        {
            if( firstSectionRow != null )
            {
                bottom = adjustedY( base );
            }
            extendRow( bottom + baseY );
        }
        for( int i = 0; i < internals.size(); i++ )
        {
            boolean skipLayout = false;
            AbstractLineElement alElement = (AbstractLineElement)internals.get( i );
            int drawY = startY + alElement.y;
            int drawY2 = bottom;
            boolean isStart = section == alElement.startSection;
            boolean isEnd = section == alElement.endSection;
            // A zero-height line in one section that is marked to extend is drawn at the bottom.
            boolean extendToBottom = alElement.y == alElement.y2 && alElement.endSection == alElement.startSection;
            if( extendToBottom && alElement.extendToBottomOfSectionWhenPrinting )
            {
                drawY2 = bottom;
                drawY = bottom;
                skipLayout = true;
            }
            else
            {
                // In its end section a line stops at its own y2 for section types 25, 26, 28 and
                // 29, or when layout ends.
                if( isEnd )
                {
                    switch( section.type )
                    {
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                            skipLayout = true;
                            break;
                        default:
                            skipLayout = isLayoutSkipped();
                    }
                }
                if( skipLayout && !alElement.extendToBottomOfSectionWhenPrinting )
                {
                    drawY2 = startY + alElement.y2;
                }
                // Lines continuing from earlier sections start at the section top.
                if( alElement.isVisited() || !isStart )
                {
                    drawY = startY;
                }
            }
            if( alElement.type == 37 )
            {
                drawLine( alElement.x, drawY, alElement.x2, drawY2, (Line)alElement, false );
            }
            else
            {
                layoutElement( alElement.x, drawY, alElement.x2, drawY2, alElement, !alElement.isVisited(), skipLayout, true );
            }
            if( skipLayout )
            {
                alElement.widthDirty = false;
                alElement.heightDirty = false;
                alElement.extendToBottomOfSectionWhenPrinting = false;
            }
            // Visited lines draw from the top in later sections.
            alElement.setVisited( true );
        }
        endSection( section );
    }

    private boolean isLayoutSkipped()
    {
        // True when no pages are left to come.
        return pageSource == null || pageSource.getCount() == 0 || pageSource.isDone();
    }

    /**
     * Get the list of all borders.
     * 
     * @return list of all borders
     */
    private ObjectList borderList()
    {
        // The palette list of the root workbook holds all cell formats.
        XlsWorkbook wb = getWorkbook();
        return wb.getPalette();
    }

    /**
     * Get the current page index.
     * 
     * @return current page index
     */
    int getPageIndex2()
    {
        return pageIndex2;
    }

    /**
     * Set the current page index.
     * 
     * @param pageIndex2 the current page index
     */
    void setPageIndex2( int pageIndex2 )
    {
        this.pageIndex2 = pageIndex2;
    }

    /**
     * Set the next line index.
     * 
     * @param lineIndex the next line index
     */
    void setLineIndex( int lineIndex )
    {
        this.lineIndex = lineIndex;
    }

    /**
     * Get the next line index.
     * 
     * @return next line index
     */
    int getLineIndex()
    {
        return lineIndex;
    }

    /**
     * Set the hashtable containing the formats
     * 
     * @param cellStyles the hashtable contains the cellStyles
     */
    void setCellStyles( Hashtable cellStyles )
    {
        this.cellStyles = cellStyles;
    }

    /**
     * Get the hashtable containing the Cell Formats
     * 
     * @return the cellStyles
     */
    Hashtable getCellStyles()
    {
        return cellStyles;
    }

    /**
     * Set the hashtable containing the cached cell borders
     * 
     * @param borderCache the hashtable contains the border styles
     */
    void setCellFormats( Hashtable borderCache )
    {
        this.borderCache = borderCache;
    }

    /**
     * Get the BorderCache
     * 
     * @return the border cache
     */
    Hashtable getBorderCache()
    {
        return borderCache;
    }

    /**
     * @param fitToPage the value to set
     */
    void setFinished( boolean fitToPage )
    {
        // Sets fit to page.
        this.fitToPage = fitToPage;
    }

    /**
     * @return the value set with setFinished
     */
    private boolean isFitToPage()
    {
        return fitToPage;
    }

    /**
     * @param currentIndexes the currentIndexes to set
     * @param pageBreaks the page break indexes to set
     * @param firstRow the firstRow to set
     * @param endPage the endPage to set
     */
    void setBreakInfo( int[] currentIndexes, IntArrayList pageBreaks, int firstRow, int endPage )
    {
        this.currentIndexes = currentIndexes;
        this.breakIndexes = pageBreaks;
        this.firstRow = firstRow;
        this.endPage = endPage;
    }

    /**
     * @param rowLayout the rowLayout to set
     */
    void setRowLayout( BoundaryList rowLayout )
    {
        this.rowLayout = rowLayout;
    }

    /**
     * @return the rowLayout
     */
    BoundaryList getRowLayout()
    {
        return rowLayout;
    }

    /**
     * @param elements the elements to set
     */
    void setElements( ObjectList elements )
    {
        this.crossTabs = elements;
    }

    /**
     * @return the firstRow
     */
    int getFirstRow()
    {
        return firstRow;
    }

    /**
     * Set the page breaks.
     * 
     * @param pageBreaks2 the page breaks
     */
    void setPageBreaks( int[] pageBreaks2 )
    {
        this.pageBreaks2 = pageBreaks2;
    }

    /**
     * Get the page breaks.
     * 
     * @return the page breaks
     */
    int[] getPageBreaks()
    {
        return pageBreaks2;
    }

    /**
     * @return the currentIndexes
     */
    int[] getCurrentIndexes()
    {
        return currentIndexes;
    }

    /**
     * Get the elements.
     * 
     * @return the elements
     */
    ObjectList getElements()
    {
        return elements;
    }

    /**
     * Paint the bean into an image and add it as image cell.
     * 
     * @param bean The bean to draw.
     */
    @Override
    void paintBean( JavaBean bean )
    {
        bean.setPaintToImage( false );
        Image image = ImageTools.createBlankImage( bean.getWidth() / 15, bean.getHeight() / 15 );
        if( image != null )
        {
            Graphics g = image.getGraphics();
            g.setColor( Color.BLACK );
            bean.paintBackground( g );
            adjustElementBounds( bean );
            addImageCell( image, bean.x + originX + baseX, bean.y, bean.width, bean.height, bean, bean.getName( this ), false );
        }
    }

    private static boolean isHiddenCell( ElementCell existingCell )
    {
        return existingCell.kind == 1 && ((VCell)existingCell).marker == -1731;
    }

    /**
     * Test if the color has a transparency
     * 
     * @param argb the color
     * @return true if a transparency should be applied
     */
    static boolean isTransparent( int argb )
    {
        return ColorUtil.getTransparency( argb ) != 0;
    }

    /**
     * return a color which obey the transparency chanel.
     * 
     * @param rgb the color
     * @return -1 if the color has no transparency, else the rgb value without the alpha chanel
     */
    final static int colorOrNone( int rgb )
    {
        if( isTransparent( rgb ) )
        {
            rgb &= 0x00FFFFFF;
        }
        else
        {
            rgb = -1;
        }
        return rgb;
    }

    /**
     * Draw the image in a region.
     * 
     * @param image the image
     * @param element the element
     * @return the y position after the picture
     */
    private int drawPicture( Image image, AbstractPictureElement element )
    {
        image = ImageLoader.cropImageToElement( image, element );
        Rectangle r = new Rectangle( element.x, element.y, element.width, element.height );
        Rectangle rFull = computePictureBounds( element, image, r );
        rFull.setBounds( Math.max( rFull.x, r.x ), Math.max( rFull.y, r.y ), Math.min( rFull.width, r.width ), Math.min( rFull.height, r.height ) );
        image = clipImage( image, r, rFull );
        // don't display small images
        if( !(r.width < 15 || r.height < 15) )
        {
            if( element.getScalingOption() != 0 && element.getScalingOption() != 6 )
            {
                image = ImageLoader.createViewport( image, (int)(r.width / element.getWidthRenderingFactor() / 15.0), (int)(r.height / element.getHeightRenderingFactor() / 15.0), element.getViewportX( this ), element
                        .getViewportY( this ) );
            }
            if( image != null )
            {
                int w = rFull.width;
                int h = rFull.height;
                int x = rFull.x + originX + baseX;
                int y = currentY2 + rFull.y;
                adjustElementBounds( element );
                addImageCell( image, x, y, w, h, element, element.getName( this ), true );
            }
        }
        return r.y + r.height;
    }

    private void splitPosition( int y, int[] point )
    {
        int lastSize = 0;
        int lastHeight = 0;
        if( rowLayout != null )
        {
            lastHeight = rowLayout.getLast();
            if( y == lastHeight )
            {
                point[0] = rowLayout.getSize() - 1;
                point[1] = 0;
                return;
            }
            else if( y < lastHeight )
            {
                for( int i = rowLayout.getSize() - 1; i >= 0; i-- )
                {
                    int b = rowLayout.get( i );
                    if( y >= b )
                    {
                        point[0] = i;
                        point[1] = y - b;
                        return;
                    }
                }
                point[0] = 0;
                point[1] = y;
                return;
            }
            lastSize = rowLayout.getSize() - 1;
        }
        for( ; lastSize < 256; lastSize++ )
        {
            int thisHeight = lastHeight + 948;
            if( y < thisHeight )
            {
                break;
            }
            lastHeight = thisHeight;
        }
        point[0] = lastSize < 256 ? lastSize : 256;
        point[1] = y - lastHeight;
    }

    /**
     * Set the current left Position of the Report.
     * 
     * @param left the current left position
     */
    void setMarginX( int left )
    {
        this.baseX = left;
    }

    private int getRowOffset( int currentRow )
    {
        if( currentRow < rowLayout.getSize() )
        {
            return rowLayout.get( currentRow );
        }
        int startIndex = rowLayout.getSize() > 0 ? rowLayout.getSize() - 1 : 0;
        int offset;
        if( rowLayout.getSize() > 0 )
        {
            offset = rowLayout.get( startIndex ) + (currentRow - startIndex) * 948;
        }
        else
        {
            offset = (currentRow - startIndex) * 948;
        }
        return offset;
    }

    public Graphics2D createGraphics( Element element, int height )
    {
        pendingImage = ImageTools.createBlankImage( element.width / 15, height / 15 );
        return (Graphics2D)pendingImage.getGraphics();
    }

    /**
     * Format a number for the ExcelAPI
     * 
     * @param element the element with the number format
     * @param value the value which should be formated
     * @param kind the original type of the number
     * @return Object the formated number
     */
    private Object formatNumber( AbstractValueElement element, Object value, int kind )
    {
        int frac = Element.resolveValue( this, element.getNDecimalPlacesFormula(), element.getNDecimalPlaces(), element.getField() );
        int frac2 = element.getFormattedDigits( this );
        int roundingMode = Element.resolveValue( this, element.getRoundingModeFormula(), element.getRoundingMode(), element.getField() );
        boolean useSeparator = false;
        int minimumIntegerDigits = 1;
        boolean fill = false;
        boolean showZero = true;
        int spacing = 0;
        boolean reverseSign = false;
        int prefixSize = 0;
        String prefix = "";
        String decimalSeparatorValue = ".";
        String valueSuffix = "";
        String currency = "";
        String zeroString = "0";
        boolean rtlMode = false;
        int types = Element.resolveValue( this, element.getNumberFormatTypeFormula(), element.getNumberFormatType(), element.getField() );
        if( types == 5 )
        {
            frac += 2;
            frac2 += 2;
            types = 4;
        }
        else if( types == 6 )
        {
            types = 4;
        }
        String num = FormatFactory.createNumberFormat( Locale.US, types, useSeparator, minimumIntegerDigits, fill, showZero, frac, frac2, roundingMode, spacing, reverseSign, prefixSize, prefix, decimalSeparatorValue, valueSuffix, currency, element
                .getField().precision, zeroString, rtlMode, -1 ).format( value );
        // remove thousands separator
        StringBuilder numSb = new StringBuilder();
        for( int i = 0; i < num.length(); i++ )
        {
            char ch = num.charAt( i );
            if( ch != ',' )
            {
                numSb.append( ch );
            }
        }
        num = numSb.toString();
        switch( kind )
        {
            case 1:
                value = Float.valueOf( num );
                break;
            case 3:
                value = new BigDecimal( num );
                break;
            default:
                value = Double.valueOf( num );
                break;
        }
        return value;
    }

    /**
     * Strip '\'','*','/',':','?','\\' from the sheet name.
     * @return String The new Sheet Name.
     */
    private String stripInvalidChars( String s )
    {
        StringBuffer newString = new StringBuffer();
        for( int i = 0; i < s.length(); i++ )
        {
            char ch = s.charAt( i );
            switch( ch )
            {
                case '?':
                case '*':
                case ':':
                case '/':
                case '\\':
                case '\'':
                    break;
                default:
                    newString.append( ch );
            }
        }
        return newString.toString();
    }

    /**
     * Get the number of columns
     * 
     * @return the number of columns
     */
    int getColumnCount2()
    {
        return columnCount2;
    }

    /**
     * Get the currency symbol
     * 
     * @return the currency symbol
     */
    String getCurrencySymbol()
    {
        return currencySymbol;
    }

    /**
     * Get the default space between columns
     * 
     * @return default space
     */
    int getDefaultSpacing()
    {
        return defaultSpacing;
    }

    /**
     * Get the default line width
     * 
     * @return default line width
     */
    int getDefaultLineWidth()
    {
        return defaultLineWidth;
    }
}
