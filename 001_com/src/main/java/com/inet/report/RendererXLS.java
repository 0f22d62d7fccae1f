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

/**
 * Write a report to Excel
 */
class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    /**
     * A cell for a background area.
     */
    class BGCell extends ElementCell {
        BGCell(CellAttribute attribute, int xIndex1, int xIndex2, int value, int yIndex1, int yIndex2) {
            super(attribute, xIndex1, xIndex2, value, yIndex1, yIndex2, 2, null, false);
        }

        BGCell(CellAttribute attribute, int xIndex1, int xIndex2, int value, SectionRow row1, SectionRow row2, String key, boolean flag) {
            super(attribute, xIndex1, xIndex2, value, row1, row2, 2, key, flag);
        }
    }

    /**
     * A cell of the layout grid of a section.
     */
    static class LayoutCell {
        private ArrayList<VCell> imageRefs;

        private ElementCell ref;

        private boolean isMainCell = false;

        private boolean connected = true;

        private int bgColorVal = -1;

        /**
         * Resets every field to its initial value so a grid cell can be reused for the next
         * section.
         */
        private void refresh() {
            ref = null;
            isMainCell = false;
            connected = true;
            bgColorVal = -1;
            imageRefs = null;
        }
    }

    /**
     * A line of the layout grid of a section.
     */
    static class LayoutGrid {
        private int lineStyle = 0;

        private int lineColor = -1;

        private int lineWidth = 1;

        private boolean isLineFromLeftOrTopCell_SetAlready = false;

        /**
         * Resets the line to its initial values so the grid can be reused.
         */
        private void refresh() {
            lineStyle = 0;
            lineColor = -1;
            lineWidth = 1;
            isLineFromLeftOrTopCell_SetAlready = false;
        }

        /**
         * A line counts as set only when it has both a style and a color. A style with the color
         * still at -1 is not drawn.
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

    private static String defaultValueOfTextModeProperty;

    /**
     * The properties key for cell distribution setting
     */
    static final String TEXT_MODE_PROPERTY_NAME = "celldistribution";

    /**
     * The text distribution mode, the default value is "staticlayout"
     */
    private String textDistribution = TEXT_MODE_STATIC_LAYOUT;

    private List<PaintLaterState> finishedMsoElements;

    private boolean writeTextInSingleRow;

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

    private String sheetName = DEFAULT_SHEET_NAME;

    /**
     * Type ID for PNG images
     */
    static final int PNG_IMAGE = -1731;

    private static boolean defaultValueOfTruncateTextProperty = true;

    private boolean truncateText = true;

    private boolean setNewSheetforNewGroup1;

    private int groupCountToShowInOutlines;

    boolean writeOutlines;

    private int lastRow = -1;

    private transient String newSheetName;

    private boolean createNewSheet = false;

    private int outlineLevel;

    private static final int MAX_XLS_LEVELS = 8;

    private ObjectList crossTabList;

    private IntArrayList CTxidMappings;

    private int crossTabCellWidth = -1;

    private int minFreeColumnID = -1;

    private int maxFreeColumnID;

    /**
     * Only String list, holds text from every group for building the sheet name
     */
    private StringList txtList;

    /**
     * Only Integer list, holds the fontID from every group
     */
    private IntList fontsList;

    private PrerendererExcel prerenderer;

    private static final String WORKBOOK = "Workbook";

    private static final String ROOTNAME = "Root Entry";

    private static final char nl = '\r';

    private static final char cr = '\n';

    private static final char tab = '\t';

    private static final int UNUSED_XF_SIZE = 15;

    private static final int MAX_RUNS_IN_STRINGS = 127;

    private static final int COLOR_NOT_DEFINED = -1;

    private static final int NUMBER_TYPE_INT = 0;

    private static final int NUMBER_TYPE_FLOAT = 1;

    private static final int NUMBER_TYPE_DOUBLE = 2;

    private static final int NUMBER_TYPE_DECIMAL = 3;

    private XLSBiffDoc biff;

    private String defaultCurrency = "";

    private int defaultCurrencyFractionDigits;

    private int defaultCurrencyPosition = 3;

    private int defaultNegativeType = 1;

    /**
     * Indicates if a white space should be added between a currency sign and a number.
     */
    static boolean insertWhiteSpaceBeforeCurrency = false;

    int defaultCurrencyID = -1;

    /**
     * the accumulator for the current paragraph
     */
    private StringBuilder textsBuffer;

    /* The temporally variable, define the current row height */
    private int elem_y;

    private int[] defaultLANGid;

    private ObjectList pageRows = null;

    private SortArray xposs;

    private IntList yposs;

    private IntObjectMap yposs2sectionRow;

    private int[] cols_width;

    private static final int NUMBER_STRINGS_IN_ENTRY = 8;

    private MemoryStream stringTableStream;

    private IntList stTable_List;

    private IntArrayList stTable_FontList;

    private int stringTableUseCount = 0;

    private IntList offsetOfStringInSSTable;

    private IntList offsetOfRecordInSSTable;

    private int previousRecordEndPosition;

    private int currentRecordDataLength;

    private StringBuilder sstText;

    private int last_y = 0;

    private int rep_posY;

    private int rep_posX;

    private boolean onePageDoc;

    static final int ACCURACY_H = 160;

    static final int ACCURACY_V = 80;

    private static final int ACCURACY_FOR_IMAGE_BOTTOM_ROW = 40;

    private static final int XLSROW_HEIGHT = 300; //the height for text rows

    private static final int XLSROW_HEIGHT_FOR_IMAGE = 255; //the height for image rows

    private static final int XLSROW_MIN_INTERVAL = 150; //the minimal distance between two adjacent lines

    private static final int XLSCOL_WIDTH = 8 * 100;

    static final int XLSCOL_WIDTH_DIFF = 2 * 100;

    private static final int MIN_XLS_WIDTH = 100;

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

    private static final Integer NULL_ROW_HEIGHT = 0;

    private int initialPageHeight;

    private int initialPageWidth;

    private Hashtable<ReportComponent, MPositions> mlElementsPossFirst;

    private Hashtable<ReportComponent, MPositions> mlElementsPossSecond;

    private int numberOfML_horizontal;

    private int mlFullWidth;

    private static final int BG_TYPE = 0;

    private static final int MS_TYPE = 1;

    private static final int TX_TYPE = 2;

    private transient RichTextLayouter textElementLayouter;

    private transient int xlsColumnId;

    /**
     * the amount of cells (beginning from this one) which this cell will span.
     */
    private transient int horz_span = 0; // spanning width in horizontal cells

    private transient int currBackgroundColor;

    /**
     * Array of border lines color. Stores here a sides of an object, which adorned by a border.
     */
    private int[] borderAdornment = new int[9]; // if 1 - it is drawn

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

    private transient int currRowHeight;

    private transient int currElemHeight;

    /**
     * The position of the beginning of the current line, which is always a member of the position where the string starts.
     */
    private transient int cellXLSidx;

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

    private int lastRowIndexInElement;

    private int currTextLineIndexInElement;

    private transient boolean addNewMainCell;

    /**
     * this parameter stores the height of text in the element in character rows in <u>6 cells mode</u> <u>or MULTICELL mode</u>, but not only <BR> QUANTITY. if written strings of text less than a single row then this param must be set to 1.
     */
    private transient int internalRowCount;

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

    private transient StringBuilder StringBuilder;

    /* Height of text in field element */
    private transient int fieldHeight;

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

    private int currentSectionIndex = -1;

    private int currentReportLevel = 0;

    private int currentSecLevel = 0;

    /* index and level of subreport */
    private int currentTotalMLevel;

    /* This var store positions of subreports on current page. */
    private transient MPositions currentMPoss;

    private ObjectList sectionRows;

    private ObjectList freeSectionRows;

    /* This list present of all Elements, which present in report */
    private List<ElementCell> elementCells;

    private List<VCell> imageCells;

    /* This list present of all Elements, which present in section */
    private ObjectList[] elementsCellsArr = new ObjectList[3];

    /* last section row */
    private transient SectionRow lastSectionRow;

    private transient SectionRow lastSubreportRow;

    /* list of report section's cut in x */
    private int xiMinInSection = 255;

    /* left and right border of section */
    private int xiMaxInSection;

    private int yiMinInSection = 255;

    /* top and bottom border of section */
    private int yiMaxInSection;

    /* 2D grid of main cells for placing content */
    private transient LayoutCell[][] layoutCells;

    /* list of reportelement's boundary */
    private transient LayoutGrid[][] layoutGridsTop;

    private transient LayoutGrid[][] layoutGridsLeft;

    private transient BorderAdornment currentBorderAdornment;

    private transient BGCell rendererBGCell;

    private transient BGCell sectionBGCell;

    private int currSectionYPos;

    /*
     * Indicates that the last section is not written yet
     */
    private boolean lastSectionNotWrittenYet = false;

    private int[] sectionElementCellsCountSavedArr = new int[3];

    static final int ROW_POSITION_NOT_DEFINED = 0;

    static final int ROW_TOP = 1;

    static final int ROW_BOTTOM = 2;

    private static final int ROW_IMAGE_BOTTOM = 4;

    private int areaWidth;

    private int areaHeight;

    private XLSImageStorage imageStorage;

    private boolean sectionHasImage;

    private boolean reportHasImage;

    private int fieldFontHeight;

    private transient Image htmlImage;

    private HashMap<String, Image> key2Image;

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

    private int restHeightofUnderlayFollowingSection;

    private CrossTab currentCrossTab;

    static String[] logicalFontMapping = new String[3];

    static {
        // The default truncate and text mode values are read once when the class loads. Each
        // renderer reads its own values in rendererInit.
        loadDefaultTruncateTextProperty();
        loadDefaultTextModeProperty();
    }

    RendererXLS(Engine engine) {
        super();
        Configuration configuration = Utils.PROPERTIES;
        // logicalFontMapping is static, so every new renderer overwrites the mapping for all
        // instances with the current configuration. The defaults apply when a key is not set.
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
        this.offsetOfStringInSSTable = new IntList();
        this.offsetOfRecordInSSTable = new IntList();
        setDefaultLANGid(new int[2]);
        // The language ids default to -1 in both slots. This is a separate array from the one
        // passed to setDefaultLANGid.
        defaultLANGid = new int[2];

        for (int i = 0; i < 2; i++) {
            defaultLANGid[i] = -1;
        }
    }

    /**
     * Sub renderer constructor. It does not set up its own string table or BIFF document;
     * createSubRenderer assigns the parent's shared objects right after construction.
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
        // The layouter, the border state and the paper size are set for every renderer, including
        // sub renderers, before the early return below.
        textElementLayouter = RichTextLayouter.create(this, new XYLayoutLineProcessor(false, true));
        // The whole export is one page, so the total page count is fixed at 1.
        setRenderTotalPage(true);
        setTotalPageCount(1);
        currentBorderAdornment = new BorderAdornment();
        initialPageHeight = getReportProperties().getPaperHeight();
        initialPageWidth = getReportProperties().getPaperWidth();
        StringBuilder = new StringBuilder();
        if (onePageDoc) {
            setOnePageDocSize();
        }

        // Crosstabs are not split in this export.
        setAllowCTSplitting(false);

        // Sub renderers (id other than 0) share the BIFF document, string table and columns of the
        // main renderer, so only the main renderer creates them here.
        if (this.id != 0) {
            return; // do not make any additional initialisation for the sub
                    // renderer
        }
        this.biff = new XLSBiffDoc(this, 8);
        this.defaultCurrencyID = biff.writeDefaultCurrency(getDefaultCurrency());
        this.prerenderer = new PrerendererExcel(this);
        // Multiple-column formatting is kept only for across-then-down layouts.
        if (getReportProperties().acrossThenDown == false) {
            getReportProperties().formatWithMultipleColumns = false;
        }
        // The text mode must be read before setTextProperties, which derives the single-row and
        // single-column flags from it.
        readTextModeProperty();
        setTextProperties(textDistribution);
        // The prerenderer is needed only to index elements horizontally, and it is dropped right
        // afterwards.
        this.prerenderer.indexElementsOnHorizontal();
        this.prerenderer = null;

        ExcelFormat.initFormat();
        this.sectionRows = new ObjectList();
        this.elementCells = new ArrayList<ElementCell>();
        initSection();
        this.yposs2sectionRow = new IntObjectMap();
        setGroupRepresentationParameters();
        readTruncateTextProperty();

        // A missing or blank title, or any failure while reading it, leaves the sheet name at
        // DEFAULT_SHEET_NAME.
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
        // Free section rows are tracked only when both text and adornments are written in single
        // rows.
        if (writeTextInSingleRow && writeAdornmentInSingleRow) {
            this.freeSectionRows = new ObjectList();
        }
        this.key2Image = new HashMap<String, Image>();

    }

    /**
     * Reads "firstgroupassheets" and "grouplevel" from the user properties. Without groups nothing
     * is read, and outlines and per-group sheets stay off.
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
                    // An unparsable value is logged, and the level keeps its previous value.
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
            // When first-level groups become separate sheets, that level cannot also be an outline
            // level. For example, with 3 groups, firstgroupassheets true and grouplevel 5, the
            // level is limited to 2.
            int groupCount2 = setNewSheetforNewGroup1 ? groupCount - 1 : groupCount;
            if (groupCountToShowInOutlines > groupCount2) {
                groupCountToShowInOutlines = groupCount2;
                // Could still be 0 for this case, but then we have to create a
                // new sheet for the first group
            }
            // Outlines are written only for a positive level. A level of 0 with firstgroupassheets
            // still produces a new sheet per first group.
            if (groupCountToShowInOutlines > 0) {
                writeOutlines = true;
            }
            // This clamp to 7 runs after writeOutlines is set, so it only lowers the level and
            // never turns outlines off.
            if (groupCountToShowInOutlines >= MAX_XLS_LEVELS) {
                groupCountToShowInOutlines = 7;
            }

        } catch (Throwable e) {
            BaseUtils.error("xls export : can't read user properties " + e.getMessage());
        }
    }

    @Override
    protected RendererBase createSubRenderer() {
        RendererXLS xls = new RendererXLS(this);
        xls.pageRows = this.pageRows;
        xls.biff = this.biff;
        xls.stringTableStream = this.stringTableStream;
        xls.stTable_List = this.stTable_List;
        xls.stTable_FontList = this.stTable_FontList;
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
        // A section held back for merging is flushed first, so its rows are part of the rows
        // written below.
        if (this.lastSectionNotWrittenYet) {
            writeSectionElements(false);
        }

        int size = pageRows.size();
        // Rows are written when there are any, or when a watermark must appear even on an empty
        // sheet.
        if (size > 0 || writeWaterMark) {
            writeRows(size, true);
        }

        ObjectList list = new ObjectList();
        MemoryStream workbook = biff.getWorkbook();
        // The BIFF stream is wrapped in a compound document with a root entry and one "Workbook"
        // stream.
        XLSOleElem elem = new XLSOleElem(ROOTNAME, null, 0, (short) 5);
        elem.dir = 1;
        list.addElement(elem);
        elem = new XLSOleElem(WORKBOOK, workbook, 1, (short) 2);
        list.addElement(elem);
        XLSCompDoc doc = new XLSCompDoc(1, list);
        workbook = doc.getOleDoc();

        // The export always ends as exactly one page: it is added when none exists, and otherwise
        // page 1 is replaced.
        if (getPages().getPageCount() == 0) {
            addPage(workbook, 0);
        } else {
            setPage(1, workbook);
        }
    }

    @Override
    protected void finishPageImpl(boolean finishAll) throws ReportException {
        // Sub renderers add an empty page at the current y offset. The main renderer writes its
        // output only in rendererFinish.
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
                // An XF's id is its position in the list plus UNUSED_XF_SIZE, because the first
                // XFs in the workbook are not used for cells. For example, list entry 0 has id 15.
                // An existing XF with the same font, border, alignment, type and frame values is
                // reused, so each combination is stored only once.
                return (j + UNUSED_XF_SIZE);
            }
        }
        ExcelXF xf = new ExcelXF(font, border, align, isString);
        xf.setPars(border1, border2, frameColor);
        XFs.addElement(xf);
        // New XF: its id is the last list index plus UNUSED_XF_SIZE. With 3 stored XFs, the new
        // one at index 3 gets id 18.
        return (XFs.size() - 1 + UNUSED_XF_SIZE);
    }

    /**
     * Get the index in the array of EXF
     */
    private int[] getXFArr(int verticalAlign, int indent, int type, int align, boolean isWrapped, boolean isTopElem, boolean isBottomElem, int fontIndex, int border_type, int backgroundColorVal, int isString,
            int topBordersType, int bottomBordersType, int startBordersType, int endBordersType, int areaCount) {
        int cArrIdx[];
        int i;
        // A color index of 0 is replaced by 64 before it is used for the border colors below.
        int color = biff.getColorIndex(backgroundColorVal, true);
        if (color == 0) {
            color = 64;
        }
        int frameColorVal = color;
        // The bottom border and the right border carry the color shifted left by 7 bits, while the
        // top and left borders use the plain index. For example, index 10 becomes 1280.
        frameColorVal = frameColorVal << 7;

        // Only an unset alignment is changed, and only for type 6, which gets alignment 3. An
        // explicit alignment is kept as given.
        if (align == 0) {
            if (type == 6) {
                align = 3;
            }
        }
        int align2 = ExcelXF.getAlignmentWord(align, verticalAlign, indent, isWrapped);

        // One XF id is returned per cell of the area. Only the first cell gets the left border and
        // only the last gets the right border; all cells share the top and bottom borders.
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
            borderSides[0] |= 1;
            vertLinesColor[0] = color;
        }

        // right border of the last cell
        if (endBordersType != 0) {
            borderSides[areaCount - 1] |= 0x10;
            vertLinesColor[areaCount - 1] |= frameColorVal;
        }

        // The lookup runs once per cell, because the cells of one area differ only in their border
        // bits and colors.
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
     * Side effects: fieldHeight is set to ascent plus descent plus leading of the mapped font.
     * fieldFontHeight is updated only when the report has an image.
     */
    private int getFontID(AbstractFontElement element) {
        int fontForeGroundColor = element.getFontColor(this);
        String fontName = FontPropertiesUtils.evalFontName(element);
        int fontStyle = element.getFontJavaStyle(this);
        int fontSize = FontPropertiesUtils.evalFontSizeTwips(element);
        // The font is mapped for the export before both the layout lookup and the BIFF font, so
        // the measured height matches the font written to the file.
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
}
