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

/**
 * Renders a report into an Excel workbook.
 */
final class ExportContext extends DocumentContext {

    final class LayoutCell {
        private ElementCell elementCell;
        private boolean     marked  = false;
        private boolean     enabled = true;
        private int         index   = -1;

        /**
         * Restores the declared defaults so the cell can be reused for the next layout.
         */
        private void reset() {
            elementCell = null;
            marked = false;
            enabled = true;
            index = -1;
        }
    }

    final class BGCell extends ElementCell {
        BGCell(CellAttribute attribute, int firstColumn, int lastColumn, int color, int firstRow, int lastRow) {
            super(attribute, firstColumn, lastColumn, color, firstRow, lastRow, 2);
        }

        BGCell(CellAttribute attribute, int firstColumn, int lastColumn, int color, SectionRow firstRow,
                SectionRow lastRow) {
            super(attribute, firstColumn, lastColumn, color, firstRow, lastRow, 2);
        }
    }

    final class SectionRow {
        private int position;
        private int height;
        private int flags;

        SectionRow(int position) {
            this.position = position;
        }
    }

    private String       sheetName            = "Sheet";
    private static boolean autoSizeDefault    = true;
    private boolean autoSize                = true;
    boolean sheetVisible = true;
    boolean              firstGroupAsSheets   = false;
    private int          coLimit;
    boolean groupEnabled;
    boolean showGridLines        = true;
    private int          lastRowIndex         = -1;
    private int          lastColIndex         = -1;
    private transient String lastText;
    private boolean      groupNested          = false;
    private int          layoutFlags;
    private boolean      limitFirstColumn     = true;
    private com.inet.report.list.ObjectList crossTables;
    private com.inet.report.list.IntRowList groupRows = new com.inet.report.list.IntRowList();
    private SortedIntList columnSet           = new SortedIntList();
    private int[]        columnPositions;
    com.inet.report.list.IntRowList rowList;
    com.inet.report.list.ObjectList fontList;
    com.inet.report.list.ObjectList formatList;
    com.inet.report.list.ObjectList borderList;
    com.inet.report.list.ObjectList patternList;
    com.inet.report.list.ObjectList borderStyles;
    private HashMap      sectionCache;
    private ReportDocument rowWriter;
    static String        currencySymbol       = "";
    static boolean       suppressDebug        = false;
    static int           currentPage2         = -1;
    private transient StringBuffer textBuffer;
    private transient com.inet.report.util.ByteWriter continueBuffer;
    private int          recordLength;
    private int          recordStart;
    private boolean      hasContinue          = false;
    int[]                reservedIndexes;
    com.inet.report.list.ObjectList rowList2  = null;
    SortedIntList        cellStyles;
    IntList              rowHeights;
    ObjectList2          cellList;
    private ElementList2 cellFormats;
    private com.inet.report.list.IntRowList chartList;
    private int          nameCount;
    int[]                colIndic;
    com.inet.report.util.ByteWriter outputStream;
    IntList              parentRenderer;
    com.inet.report.list.IntRowList elementIndex2;
    private int          drawingCount         = 0;
    private int          cellX;
    private int          cellY;
    private boolean      initialized2;
    int                  objectCount          = 0;
    private static int   blockSize            = 8;
    private IntList      cellOffsets;
    private IntList      blockPosList;
    private int          elementY             = -1;
    int                  leftOffset           = -1;
    int                  baseY                = -1;
    private int          bodyWidth;
    private int          availableWidth;
    private Hashtable    colorTable;
    private Hashtable    elementPositions;
    private int          maxColumn;
    private int          maxRow;
    private int          backgroundSlot       = -1;
    static String[]      fontNames;

    {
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
    private SectionRow   currentRow;
    private SectionRow   footerRow;
    private int          borderTopColor       = 255;
    private int          borderTopStyle;
    private int          borderLeftColor      = 255;
    private int          borderLeftStyle;
    private LayoutCell[][] layoutCells;
    private LayoutGrid[][] layoutGrid;
    private LayoutGrid[][] savedLayoutGrid;
    private BorderAdornment borderAdornment   = new BorderAdornment();
    private static int   gridSize;
    int                  rowOffset;
    int                  columnOffset;
    BGCell               firstBackgroundCell;
    BGCell               lastBackgroundCell;
    private int          rowCursor;
    private boolean      deferred             = false;
    private int          sheetIndex;
    private SectionList  headerSections;
    private SectionList  bodySections;
    private SectionList  footerSections;

    static {
        // Must run before the first constructor: restoreMarker copies currencySymbol into
        // patternList.
        findRestorePoint();
        fontNames = new String[3];
        initDefaults();
        // Slots 1 to 8 index into the 9-entry cellAttributes array.
        fontSlot = 1;
        formatSlot = 2;
        leftBorderSlot = 3;
        topBorderSlot = 4;
        rightBorderSlot = 5;
        bottomBorderSlot = 6;
        patternSlot = 7;
        alignSlot = 8;
    }

    ExportContext(Engine engine) {
        super();

        setEngine(engine);
        initialized2 = true;

        fontList = new com.inet.report.list.ObjectList();
        formatList = new com.inet.report.list.ObjectList();
        borderList = new com.inet.report.list.ObjectList();
        patternList = new com.inet.report.list.ObjectList();
        borderStyles = new com.inet.report.list.ObjectList();
        // -1 marks a column index as unassigned.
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
        restoreMarker();
        cellStyles = new SortedIntList();
        crossTables = new com.inet.report.list.ObjectList();
        rowList = new com.inet.report.list.IntRowList();
    }

    private ExportContext(ReportContext reportContext) {
        super(reportContext);
    }

    final void initRendering() {
        setExportMode(true);

        setLayoutMode(1);

        bodyWidth = pageBodyWidth;
        availableWidth = pageAvailableWidth;

        if (initialized2) {
            removeLastLineElement();
        }

        setPaging(false);
        if (engineMode != 0) {
            return;
        }

        // The row writer is only built in engine mode 0. Other modes return earlier, and
        // cleanupEngine then writes no workbook.
        rowWriter = new ReportDocument(this, 8);
        // Layout settings are switched off unless they are locked.
        if (!layoutSettings.locked) {
            layoutSettings.enabled = false;
        }
        // Layout runs twice, pass 0 and pass 1. Field heights are equalized between them, so the
        // second pass lays out with the equalized heights.
        calculatePositions(this, 0, 0, 0, -1, null, -1);
        getSubreportArea();

        equalizeFieldHeights();

        // second pass
        calculatePositions(this, 0, 0, 1, -1, null, -1);

        resetCrossTab();

        ExcelFormat.reset();
        // Reattaches the workbook if it points at another renderer, so records are written through
        // this one.
        if (rowWriter != null && rowWriter.renderer != this) {
            ReportLogger.logDebug((Object) "workbook does not refer renderer: on Demand?");
            rowWriter.renderer = this;
        }
        pendingCells = new com.inet.report.list.ObjectList();
        pendingRows = new com.inet.report.list.ObjectList();

        initCollections();

        cellList = new ObjectList2();

        calculateAvailableHeight();

        loadCellTruncate();

        try {
            String title = this.getEngine().getReportTitle();
            // A blank or missing title keeps the default sheet name "Sheet". A failure is only
            // logged when detail logging is on.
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

    private void calculateAvailableHeight() {
        int sumGroups;
        // Without groups, coLimit and firstGroupAsSheets keep their current values.
        if ((sumGroups = this.getGroupCount()) < 1) {
            return;
        }

        try {
            Properties properties;
            if ((properties = this.getEngine().getUserProperties()) != null) {

                firstGroupAsSheets = "true".equals(properties.getProperty("firstgroupassheets", "false"));

                String grouplevel = properties.getProperty("grouplevel", "0");
                try {
                    // An unparsable grouplevel is logged, and coLimit keeps its previous value.
                    coLimit = Integer.parseInt(grouplevel);
                } catch (NumberFormatException ne) {
                    ReportLogger.logWarning("xls export can't parse int : " + grouplevel);
                }
            } else {
                coLimit = 0;
                firstGroupAsSheets = false;
            }
            if (coLimit < 1 && !firstGroupAsSheets) {
                return;
            }
            // When the first group becomes sheets, one level fewer is left for outlining. For
            // example, 10 groups and grouplevel 12 without sheets give 10, then the cap of 7.
            int lastLevel = firstGroupAsSheets ? sumGroups - 1 : sumGroups;
            if (coLimit > lastLevel) {
                coLimit = lastLevel;
            }
            if (coLimit > 0) {
                // groupEnabled is only ever switched on here, never back off.
                groupEnabled = true;
            }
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
        // The private constructor allocates nothing. The lists, the workbook and the output buffer
        // are handed over by reference, so the child's records land in the same workbook.
        // nameCount, bodyWidth, availableWidth and initialized2 are copied by value, so later
        // changes to them are not shared. Every other field keeps its declared initial value.
        ExportContext rotbe = new ExportContext(this);

        rotbe.rowList2 = this.rowList2;

        rotbe.fontList = this.fontList;
        rotbe.formatList = this.formatList;
        rotbe.borderList = this.borderList;
        rotbe.patternList = this.patternList;
        rotbe.borderStyles = this.borderStyles;
        rotbe.rowWriter = this.rowWriter;
        rotbe.outputStream = this.outputStream;
        rotbe.parentRenderer = this.parentRenderer;
        rotbe.elementIndex2 = this.elementIndex2;
        rotbe.cellOffsets = this.cellOffsets;
        rotbe.blockPosList = this.blockPosList;
        rotbe.sectionCache = this.sectionCache;
        rotbe.cellStyles = this.cellStyles;
        rotbe.chartList = this.chartList;
        rotbe.cellFormats = this.cellFormats;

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
        // Only mode 0 with a workbook produces output. Deferred rows are sorted and grouped before
        // the last rows are flushed.
        if (engineMode != 0) {
            return;
        }
        if (rowWriter == null) {
            return;
        }
        if (deferred) {
            sortAndGroup(false);
        }
        int pendingCount;
        if ((pendingCount = rowList2.size()) > 0 || dirty4) {
            setPageBreak(pendingCount, true);
        }
        com.inet.report.list.ObjectList entries = new com.inet.report.list.ObjectList();
        com.inet.report.util.ByteWriter outputStream = rowWriter.buildBytes();

        // The workbook is wrapped in a compound document with a root storage (type 5) and a single
        // "Workbook" stream (type 2). It is stored as page 0.
        final StreamEntry entry = new StreamEntry("Root Entry", null, (short) 5);
        entry.firstColumn = 1;
        entries.add(entry);
        entries.add(new StreamEntry("Workbook", outputStream, (short) 2));
        final OleDocumentBuilder documentBuilder = new OleDocumentBuilder(entries);

        storePage(documentBuilder.getDocument(), 0);
    }

    final void renderPageContent() {
        // Other engine modes store an empty page for each page index. Mode 0 writes its whole
        // result in cleanupEngine.
        if (engineMode != 0) {
            storePage(new com.inet.report.util.ByteWriter(), pageIndex);
            return;
        }
    }

    private int writeGroupHeaders(int colIndex2) {
        for (int i = 0; i < borderStyles.size(); i++) {
            CellFormat fmt = (CellFormat) borderStyles.get(i);
            // Reuses a matching group header format, so repeated calls with the same colIndex2 add
            // only one entry. Returned indexes start at 15.
            if (fmt.matches(0, 0, 32, colIndex2, 0, 0, 0)) {
                return 15 + i;
            }
        }
        CellFormat fmt = new CellFormat(0, 0, 32, colIndex2);

        fmt.setFill(0, 0, 0);
        borderStyles.add(fmt);
        return 15 + borderStyles.size() - 1;
    }

    private int[] buildBorderStyles(int alignVal, int alignH, int lineType, int fontIndex2, boolean wrap2,
            boolean applyBorder, boolean applyPattern, int borderSize, int borderColor, int borderLineStyle,
            int background, int fillPattern, int topBorder, int bottomBorder, int leftBorder, int nameCount2) {

        // A palette index of 0 is replaced by 64. Multiplying by 128 moves the index up 7 bits, so
        // index 10 gives 1280.
        int rgb = CellFormat.findPaletteIndex(borderLineStyle, true);
        if (rgb == 0) {
            rgb = 64;
        }
        int execBorderColor = 128 * rgb;

        // Line type 6 with font index 0 is packed with 3 instead.
        if (fontIndex2 == 0 && lineType == 6) {
            fontIndex2 = 3;
        }
        int align = CellFormat.packAlignment(fontIndex2, alignH, wrap2);

        // nameCount2 must be at least 1, because the first and last cells are indexed directly.
        // With a single cell, both edge rules apply to that one cell.
        int[] desc = new int[nameCount2];
        int[] description2 = new int[nameCount2];
        int[] background2 = new int[nameCount2];
        int[] pattern2 = new int[nameCount2];

        for (int i = 0; i < nameCount2; i++) {
            description2[i] = 0;
            background2[i] = 0;
            pattern2[i] = 0;
        }
        if (fillPattern != 0 && applyBorder) {
            for (int i = 0; i < nameCount2; i++) {
                description2[i] = 256;
                pattern2[i] = rgb;
            }
        }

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

        // Each cell gets its own format index, reusing an equal entry in borderStyles when one
        // exists. The index is 15 plus the list position.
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

    private int addFontRecord(AbstractFontElement obj) {
        int color = obj.getFontColor(this);
        int fontName = 0;
        String fontNameStr;
        try {
            fontNameStr = obj.getFontName(this);
        } catch (Throwable e) {
            ReportLogger.logStackTrace(e);
            // If the font name cannot be read, the second default RTF font name is used. Bold maps
            // to style 1, everything else to style 0.
            fontNameStr = RendererRtf.defaultFontNames[1];
        }
        if (obj.isBold(this)) {
            fontName = 1;
        }
        return findOrAddFont(color, fontNameStr, fontName, obj.isItalic(this), obj.getFontSize(this),
                obj.getFontSizeUnit(this));
    }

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
     * Type 6 uses a number format and types 9, 10 and 15 a date format. Type 8 and all other types
     * give 0.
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
     * Digit placeholders, separators and the space count as pattern characters. Everything else is
     * taken as part of a currency symbol.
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

    private static void findRestorePoint() {

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        DecimalFormat df = (DecimalFormat) formatter;
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        currencySymbol = dfs.getCurrencySymbol();

        try {
            String pf = df.getPositivePrefix();
            String ssuffix = df.getPositiveSuffix();
            // The flag is set only when there is no prefix and the symbol sits inside the suffix
            // after its first character, as in a suffix such as " X". An empty symbol never
            // matches, because indexOf returns 0.
            if (pf.length() == 0 && ssuffix.indexOf(currencySymbol) > 0) {
                // the currency symbol follows the amount
                suppressDebug = true;
            }
        } catch (Throwable e) {
            if (ReportLogger.isDetailEnabled()) {
                ReportLogger.logDebug((Object) "xls export: cannot cast in decimal format");
            }
        }
        // Without a symbol from the locale, it is taken from the pattern. It is the run starting
        // at the first character that is not a pattern character and ending at the next one. For
        // "ABC #,##0" this gives "ABC". If no pattern character follows, the rest is taken and
        // trimmed.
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

    private void restoreMarker() {
        // The percent sign goes first, so currentPage2 holds the position the currency symbol
        // takes. For an empty list that is 1. The field is static, so each new renderer overwrites
        // it.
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
        prepareElement(text);

        inCrossTab = false;

        return renderElement(text, sectionType, true, 0, true);

    }

    /**
     * Writes the header of an empty shared string table; the counts are filled in later.
     */
    private void restoreSavedState() {
        // Record id 252 with length 0 and both counts 0. writeCellOffsets later patches the counts
        // at offsets 4 and 8.
        outputStream.writeShort(252);
        outputStream.writeShort(0);
        outputStream.writeInt(0);
        outputStream.writeInt(0);
    }
    
    /**
     * Patches the two count fields of the string table header that restoreSavedState wrote as
     * zero. Offsets 4 and 8 skip its 2-byte record id and 2-byte length. After that the buffer is
     * appended to rwb, followed by the extended string table. An empty buffer writes nothing at
     * all.
     */
    final void writeCellOffsets(com.inet.report.util.ByteWriter rwb) {
        if (outputStream.size() == 0) {
            return;
        }
        computeGroupOffset();

        int size = cellOffsets.size();
        outputStream.putInt(drawingCount, 4);

        int parentSize = parentRenderer.size();
        outputStream.putInt(parentSize, 8);

        // Position in rwb where the string data begins. Each block offset is added to it, so the
        // extended table holds absolute stream positions.
        int start = rwb.size();
        outputStream.writeTo(rwb);

        int songs = size;
        // The first record holds at most 1027 entries of 8 bytes, and each following record (id
        // 60) holds at most 1028. For example, 2000 blocks give 1027 entries in the first record
        // and 973 in one further record of length 7784. With no blocks, only the 6-byte head is
        // written, with length 2, and the loop exits at once.
        int del = Math.min(1028 - 1, songs);
        // extended string table with the stream positions of the string blocks
        rwb.writeShort(255);
        rwb.writeShort(2 + del * 8);
        rwb.writeShort(blockSize);
        int loc = 0;
        do {
            // Each entry is a 4-byte absolute position, the 2-byte difference between the two
            // offsets recorded for that block, and a 2-byte zero.
            for (int i = loc; i < loc + del; i++) {
                int offset2 = cellOffsets.get(i);
                int blockSize2 = offset2 - blockPosList.get(i);
                // A block whose difference is zero or negative is logged, and writing stops at
                // that point.
                if (blockSize2 <= 0) {
                    ReportLogger.logWarning("XLS : offset loc<=0");
                    return;
                }
                rwb.writeInt(offset2 + start);
                rwb.writeShort(blockSize2);
                rwb.writeShort(0);
            }
            if (del >= songs) {
                break;
            }
            songs -= del;
            loc += del;
            del = Math.min(1028, songs);
            rwb.writeShort(60);
            rwb.writeShort(8 * del);
        } while (true);

    }

    private int findRowBlock(StringList list, IntList colGroupRows, boolean fillmode) {
        return layoutColumn(list, colGroupRows, fillmode);
    }
}
