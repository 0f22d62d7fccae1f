package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.config.Configuration;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.BinaryWriter;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.config.font.FontUtil;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.PageInfo;
import java.util.Vector;
import com.inet.report.renderer.ScalingAttributes;
import java.sql.Date;
import java.sql.Time;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.LayoutParagraph;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LineAcceptor;
import java.awt.Rectangle;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ColorUtil;
import java.awt.Graphics;
import java.awt.Graphics2D;
import com.inet.report.renderer.base.LineElementKey;
import java.util.Iterator;
import com.inet.report.layout.TextLine;
import com.inet.report.renderer.AlignAttributes;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.ImageUtil;
import java.awt.Color;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A render implementation that export the report data as xls file.
 */
class XlsRenderer extends ExportRenderer {

	static class IndexedElement extends com.inet.report.renderer.base.BaseElement {
		static final long serialVersionUID = 4829347655L;
		int index;
	}

	static class RowNode {
		private int y;
		private int index;
		private int depth;
		private int depthLevel;
		private int endCol;
		private RowNode parent;
		private RowNode next;

		RowNode(int y) {
			this.y = y;
		}

		RowNode( int y, RowNode parent) {
			this(y);
			this.parent=parent;
		}

		RowNode getParent() {
			return parent;
		}

		/**
		 * Appends the node at the end of the chain of following nodes.
		 */
		void append( RowNode node) {
			// Each call walks the chain from this node to its end, so the recursion depth and cost
			// grow with the chain length.
			if (this.next==null) {
				this.next=node;
				return;
			}
			this.next.append(node);
		}

		private int rowIndex;

		private int height;

		private int breakType;

		private int cellCount;

		private RowNode previous;

		RowNode getPrevious() {
			return previous;
		}

		private int ye;

		private int yo;

		/**
		 * Recurses once per node to reach the end of the chain.
		 */
		void append2( RowNode child )
		{
			if( next == null )
			{
				next = child;
			}
			else
			{
				next.append2( child );
			}
		}
	}

	/**
	 * A cell of type 2 that covers several rows or columns.
	 */
	class MergedCell extends ExcelCell {
		/**
		 * This form uses row positions, no text and a false flag.
		 */
		MergedCell( CellFormat format, int column, int x, int width, int top, int bottom ) {
			super( format, column, x, width, top, bottom, 2, null, false );
		}

		MergedCell( CellFormat format, int column, int x, int width, RowNode topRow, RowNode bottomRow, String text, boolean flag ) {
			super( format, column, x, width, topRow, bottomRow, 2, text, flag );
		}

		MergedCell(TextFormat format, int fillColor, int xfIndex, int backgroundIndex, int topRow, int bottomRow) {
			super(format, fillColor, xfIndex, backgroundIndex, topRow, bottomRow, 2, null, false);
		}

		MergedCell(TextFormat format, int fillColor, int xfIndex, int backgroundIndex, RowNode topLine,
				RowNode bottomLine, String url, boolean visible) {
			super(format, fillColor, xfIndex, backgroundIndex, topLine, bottomLine, 2, url, visible);
		}
	}

	class CellFormat {
		private int fontIndex;
		private int valueFormat;
		private int mode;
		private int rotation;
		private boolean marked;

		CellFormat( AbstractFontElement element, int valueType, int mode, int formatOption ) {
			// The element must also be TextProperties, or the cast throws ClassCastException.
			rotation = TextPropertyUtils.textRotationOf( (TextProperties) element );
			this.mode = mode;
			// getFontIndex also updates fontAscent and, when lines are skipped, imageRowHeight as
			// side effects.
			fontIndex = XlsRenderer.this.getFontIndex( element );
			// Type 11 skips the AbstractValueElement cast and always uses format 0.
			valueFormat = valueType == 11 ? 0 : XlsRenderer.this.getValueXfIndex( (AbstractValueElement) element, valueType, formatOption );
		}

		CellFormat( int mode, int rotation, int fontIndex, int valueFormat ) {
			this.rotation = rotation;
			this.mode = mode;
			this.fontIndex = fontIndex;
			this.valueFormat = valueFormat;
		}

		private int foreColor;

		private int fontMetrics;

		private int lineStyle;

		private int ichFnt;

		private boolean bold;

		private int ascent;

		private int alignment;

		private int fontSize;
	}

	static class CellSlot {
		private ArrayList<NumericEntry> children;
		private ExcelCell cell;
		private boolean dirty = false;
		private boolean connected = true;
		private int index = -1;

		/**
		 * Restores the constructor defaults so a slot can be reused for another cell.
		 */
		private void refresh() {
			cell = null;
			this.dirty = false;
			connected = true;
			index = -1;
			children= null;
		}
	}

	static class SpanState {
		private int h = 0;
		private int index = -1;
		private int count = 1;
		private boolean active = false;

		/**
		 * Restores the field defaults, including count 1, so the state can be reused.
		 */
		private void refresh() {
			h = 0;
			index = -1;
			count=1;
			active = false;
		}

		private boolean isSet() {
			// A span counts as set only with a nonzero height and an assigned index. Either
			// default value alone means unset.
			return h != 0 && index != -1;
		}

		private int lineCount = 0;

		private boolean rowspan2 = false;

		private int itemspan = 1;

		private int ichFnt = -1;

		private int spanCount = 0;

		/**
		 * A span counts only when it has both a count and a font.
		 */
		private boolean isActive() {
			return spanCount != 0 && ichFnt != -1;
		}
	}

	static class LayoutBuffer {
		private boolean dirty = false;
		private boolean initialized = false;
		private int size;
		private int[] counts2;
		private int[] keys;
		private int[] counts;
		private int[] bottomIndexes;
		private int columnCount;
		private int count;
		private int colMark;
		private int cursor;

		private void init(int length) {
			// The four arrays are reallocated together, but only when counts2 is too short. They
			// may be longer than length, so size is the only valid bound, and entries past it are
			// not reset.
			if( counts2==null|| counts2.length<length) {
				counts2 = new int[length];
				keys = new int[length];
				counts = new int[length];
				bottomIndexes = new int[length];
			}
			for( int i = 0; i< length; i++ ) {
				counts2[i] = 0;
				// -1 marks a free key or bottom index, while the counts start at 0.
				keys[i] = -1;
				counts[i] = 0;
				bottomIndexes[i] = -1;
			}
			size=length;
		}

		private int flushedRows;

		private int spanBase;

		private int firstRow;

		private int[] starts;

		private int[] kind;

		private int[] spans;

		private int[] ends;

		private int lastRow;

		private boolean exhausted = false;

		private boolean bUseTextbreaks = false;
	}

	private static final int STANDARD_FORMAT_ID = 0;
	private static final int TEXT_FORMAT_ID = 49;
	private static final boolean WRITE_ALL_FIELDS_IN_SST = false;
	public static final boolean SAVE_IN_PAGES = true;
	private static String defaultTextMode;
	/**
	 * the name of property for text mode
	 */
	static final String TEXT_MODE_PROPERTY_NAME = "celldistribution";
	/**
	 * defined layout behavior
	 */
	private String layoutMode = TEXT_MODE_STATIC_LAYOUT;
	private boolean cellsMerged;
	private boolean cellsSingle;
	private boolean autoFit;
	private static final long serialVersionUID = 19435702196L;
	private static final boolean USE_ABSOLUTE_LINK_FOR_SUB_ON_DEMAND = true;
	private static final int DEFAULT_ALIGN = 0;
	private static final boolean INSERT_EMPTY_ROWS_IF_NECESSARY = true;
	/** The sheet name to start with */
	static final String DEFAULT_SHEET_NAME = "Sheet"; //$NON-NLS-1$
	private String sheetName = DEFAULT_SHEET_NAME;
	static final int PNG_IMAGE = -1731;
	private static boolean defaultCellTruncate = true;
	private boolean cellTruncate = true;
	/**
	 *  is first group level as sheet?
	 */
	private boolean firstGroupAsSheets;
	private int columnIndex;
	boolean exportCrossTab;
	/**
	 * last row index
	 */
	private int lastRow = -1;
	private transient String cacheKey;
	private boolean dirty = false;
	private int outlineLevel;
	private static final int MAX_XLS_LEVELS = 8;
	private static final boolean WRITE_WRAP_IN_CT_FIELD = false;
	/** Correction for last Row in cross tabs */
	private static final int LastRowHeightInCTCorrection = 20;
	private ObjectList crossTabs;
	private IntArrayList rowIndexes;
	private int currentSheetIndex = -1;
	private int currentRowIndex = -1;
	private int currentBlock;
	private int crossTabIndex;
	private StringList cellTexts2;
	private IntList cellFonts;
	private XlsLayoutBuilder sstWriter;
	private static final String WORKBOOK = "Workbook"; //$NON-NLS-1$
	private static final String ROOTNAME = "Root Entry"; //$NON-NLS-1$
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
	private XlsWriter styleTable;
	private String currencySymbol = "";
	private int currencyDigits;
	private int cellPadding = 3;
	private int columnSpan = 1;
	static boolean currencyNeedsBrackets = false;
	int rootIndex = -1;
	private StringBuffer textBuffer;
	private int rowOffset;
	private int[] columnIndexes;
	private ObjectList blocks = null;
	private ColumnBounds rowBreaks;
	private IntList rowHeights;
	private IntObjectMap lineIndex;
	private int[] pageNumbers;
	private static final int NUMBER_STRINGS_IN_ENTRY = 8;
	private BinaryWriter recordBuffer;
	private IntList sstOffsets;
	private IntArrayList sstSizes;
	private int lastRowBottom = 0;
	private IntList recordOffsets;
	private IntList recordStartOffsets;
	private int maxRow;
	private int maxCol;
	private StringBuffer formulaBuffer;
	private int rowTopOffset = 0;
	private int imageWidth;
	private int imageHeight;
	private boolean firstPage;
	/** horizontal accuracy for image and row height. */
	static final int ACCURACY_H = 160;
	/**
	 *  vertical accuracy for image and row height.
	 */
	static final int ACCURACY_V = 80;
	private static final int ACCURACY_FOR_IMAGE_BOTTOM_ROW = 40;
	private static final int XLSROW_HEIGHT = 300;
	private static final int XLSROW_HEIGHT_FOR_IMAGE = 255;
	private static final int XLSROW_MIN_INTERVAL = 150;
	private static final int XLSCOL_WIDTH = 800;
	static final int XLSCOL_WIDTH_DIFF=200;
	private static final int MIN_XLS_WIDTH=100;
	/**
	 * Column width for images
	 */
	static final int XLSIMAGE_COL_WIDTH = 948;
	static final int XLSCOL_WIDTH_MAX = 15000;
	private int defaultLineStyle = -1;
	private int minCol = -1;
	private int innerLineStyle = -1;
	private static final String TEXT_MODE_ONE_LINE = "oneline";
	private static final String TEXT_MODE_SINGLE = "singlecell";
	private static final String TEXT_MODE_WRAP = "linebreak";
	private static final String TEXT_MODE_STATIC_LAYOUT = "staticlayout";
	private static final String TEXT_MODE_MERGE_CELLS = "mergecells";
	private static final String TEXT_MODE_MULTIPLE_CELLS = "multicells";
	private static final Integer zeroIndex = Integer.valueOf(0);
	private int minRow;
	private int columnStart;
	private Hashtable<ReportComponent, IndexTable> componentFormats;
	private Hashtable<ReportComponent, IndexTable> componentFormats2;
	private int colOffset;
	private int pageCounter;
	private static final int BG_TYPE = 0;
	private static final int MS_TYPE = 1;
	private static final int TX_TYPE = 2;
	private transient LayoutHelper elementPlacer;
	private transient int startIndex;
	private transient int rowHeightSum = 0;
	private transient int colCount;
	private int[] borderStyles = new int[9];
	transient boolean collectLines;
	private StringList cellTexts = new StringList();
	private transient int alignment = DEFAULT_ALIGN;
	private transient boolean inTextMode;
	private transient boolean hasPadding;
	private transient int cellBaseY;
	private transient int maxHeight;
	private transient int contentHeight;
	private transient int cellTop;
	private transient int cellLeft;
	private transient int cellRight;
	private transient int cellBottom;
	private transient int imageTop;
	private transient int imageLeft;
	private transient boolean borderFlag;
	private transient String textOverride = "";
	private transient boolean newParagraph;
	private transient boolean colSpanFlag;
	private int growLimitIndex;
	private int outlineCols;
	private transient boolean multiCell;
	private transient int breakIndex;
	private List<Integer> cellHeights = new ArrayList<Integer>();
	private transient int pageStart = 0;
	private transient int pageEnd = 0;
	private transient boolean firstLine;
	private transient StringBuffer cleanBuffer;
	private transient int fontAscent;
	private static int LINE_STYLE_SOLID = 1;
	private static int LINE_STYLE_MEDIUM = 2;
	private static int LINE_STYLE_DASHED = 3;
	private static int LINE_STYLE_DASHED_MEDIUM = 4;
	private static int LINE_STYLE_THICK = 5;
	private static int LINE_STYLE_DOUBLE = 6;
	private static int LINE_STYLE_DOTTED = 7;
	private static int LINE_STYLE_DASHED_THICK = 8;
	private int crossTabRow = -1;
	private int crossTabColumn = -1;
	private int baseGroupIndex2 = 0;
	private int defaultFormatIndex = 0;
	private int crossTabStyle;
	private transient IndexTable currentStyle;
	private ObjectList columnSizes;
	private ObjectList bottomLines;
	private List<ExcelCell> cellElements;
	private List<NumericEntry> imageElements;
	private ObjectList[] bandLists = new ObjectList[3];
	private transient RowNode currentRow;
	private transient RowNode lastRowMark;
	private int baseRowOffset = 255;
	private int alphaOffset;
	private int firstRow = 255;
	private int rowCount2;
	private transient CellSlot[][] cellGrid;
	private transient SpanState[][] bottomBorders;
	private transient SpanState[][] bottomGrid;
	private transient CellStyle borderPainter;
	private transient MergedCell leftEdge;
	private transient MergedCell currentSection4;
	private int currentRowOffset;
	/**
	 * Flag only used for CrossTab
	 */
	private boolean autoHeight = false;
	private int[] colBorders = new int[3];
	private static final int ROW_TOP = 1;
	private static final int ROW_BOTTOM = 2;
	private static final int ROW_IMAGE_BOTTOM = 4;
	private int rowTopLimit;
	private int rowBottomLimit;
	private XlsImageWriter sheetData;
	private boolean hasImage;
	private boolean imageOnly;
	private int imageRowHeight;
	private transient Image cachedImage;
	private boolean emptyRowPending = false;
	private static final int DEV_EDIT_Y = -1;
	private static final int DEV_EDIT_BG = 16777215;
	private static final int DEV_EDIT_FG = 0;
	private static final int DEV_EDIT_FORMATID = 0;
	private static final String DEV_EDIT_FONTNAME = "Courier New";
	private static final int DEV_EDIT_UNDERLINE = 0;
	private static final boolean DEV_EDIT_STRIKEOUT = false;
	private static final int DEV_EDIT_FONT_STYLE = 1;
	private static final int DEV_EDIT_FONTNAME_SIZE = 280;
	private static final int DEV_EDIT_ORIENTATION = 0;
	private static final int DEV_EDIT_ROTATION_GRAD = 0;
	private static final int DEV_EDIT_TYPE = 11;
	private static final int DEV_EDIT_ALIGNMENT = 1;
	private static final boolean DEV_EDIT_WRAP = false;
	private static final boolean DEV_EDIT_TOP_ELEM=true;
	private static final boolean DEV_EDIT_BOTTOM_ELEM=true;
	private static final int DEV_EDIT_BORDER_STYLE_TOP = 1;
	private static final int DEV_EDIT_BORDER_STYLE_BOTTOM = 1;
	private static final int DEV_EDIT_BORDER_STYLE_LEFT = 1;
	private static final int DEV_EDIT_BORDER_STYLE_RIGHT = 1;
	private static final int DEV_EDIT_BRD_COLOR_VAL = 0;
	private int cellIndex;

	static String[] fontMappings = new String[3];

	static {
		initStaticDefaults();
		initStaticTables();
	}

	XlsRenderer(Engine engine) {
		Configuration config = EngineUtils.configuration;
		// fontMappings is static, so every renderer construction overwrites the mapping for all
		// instances.
		fontMappings[0] = config.get( "fontmapping.xls.serif", "Times New Roman" ); //$NON-NLS-1$ //$NON-NLS-2$
		fontMappings[1] = config.get( "fontmapping.xls.sansserif", "Arial" ); //$NON-NLS-1$ //$NON-NLS-2$
		fontMappings[2] = config.get( "fontmapping.xls.monospaced", "Courier New" ); //$NON-NLS-1$ //$NON-NLS-2$
		initCurrencyFormat();
		setEngine(engine);
		firstPage = true;
		blocks = new ObjectList();
		recordBuffer = new BinaryWriter();
		sstOffsets = new IntList();
		sstSizes = new IntArrayList();
		recordOffsets = new IntList();
		recordStartOffsets = new IntList();
		setColumnIndexes(new int[2]);
		columnIndexes = new int[2];
		for (int i=0; i<2; i++)
		{
			columnIndexes[i] = -1;
		}
	}

	/**
	 * Used for sub-renderers, which leave shared buffers, style table and sheet state unset here
	 * because createSubRenderer assigns them.
	 */
	XlsRenderer(ReportRenderer parent) {
		super(parent);
		Configuration config = EngineUtils.configuration;
		fontMappings[0] = config.get( "fontmapping.xls.serif", "Times New Roman" ); //$NON-NLS-1$ //$NON-NLS-2$
		fontMappings[1] = config.get( "fontmapping.xls.sansserif", "Arial" ); //$NON-NLS-1$ //$NON-NLS-2$
		fontMappings[2] = config.get( "fontmapping.xls.monospaced", "Courier New" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void onRenderStart() {
		this.elementPlacer = LayoutHelper.create(this, new LayoutVisitorBase( false, true ) );
		setPageCountKnown(true);
		setPageOffset(1);
		borderPainter = new CellStyle();
		minRow = getReportProperties().getPaperHeight();
		columnStart = getReportProperties().getPaperWidth();
		cleanBuffer = new StringBuffer();
		// Only the first page disables the paper height limit.
		if( firstPage ) {
			disablePaperHeight();
		}

		setCacheEnabled(false);

		// Style table, text mode, cell lists and sheet name are set up only by the root renderer.
		// Sub-renderers receive them from createSubRenderer.
		if( id == 0 ) {
			styleTable= new XlsWriter( this, 8 );
			rootIndex = styleTable.addExternSheetRef(getSheetName2());
			sstWriter = new XlsLayoutBuilder(this);

			if( !getReportProperties().optionAvailable ) {
				getReportProperties().optionEnabled = false;
			}

			readTextModeProperty();
			layoutMode = saVersion;
			applyTextMode(layoutMode);

			// The layout builder is used once for this export and then released.
			sstWriter.export();

			sstWriter = null;

			FormatEntry.resetLocaleCache();

			columnSizes = new ObjectList();
			cellElements = new ArrayList<ExcelCell>();

			resetAll();

			lineIndex = new IntObjectMap();
			initGroupLevels();

			readCellTruncateOption();

			try {
				// If the report title is set, use it as sheet name
				String title = getEngine().getReportTitle();
				// A blank or whitespace-only title keeps DEFAULT_SHEET_NAME.
				if( title != null && title.trim().length() != 0 ) {
					sheetName = stripFormatChars( title);
				}
			} catch( Throwable e ) {
				if( BaseUtils.isDebug() ) {
					BaseUtils.debug( "Report titel is not set" );
					BaseUtils.printStackTrace( e );
				}
			}

			// bottomLines exists only when both merged and single cell modes are on. Other code
			// paths leave it null.
			if( cellsMerged && cellsSingle) {
				bottomLines = new ObjectList();
			}
		}
	}

	private void initGroupLevels() {
		int groupCount = getGroupCount();
		// With no groups, firstGroupAsSheets and columnIndex are left unchanged.
		if( groupCount < 1 )
			return;
		try {
			Properties xlsProps = getEngine().getUserProperties();

			if( xlsProps != null ) {
				firstGroupAsSheets = "true".equals( xlsProps.getProperty( "firstgroupassheets", "false" ) ); //$NON-NLS-1$ //$NON-NLS-2$
				String level = xlsProps.getProperty( "grouplevel", "0" ); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					// If parsing fails, columnIndex keeps whatever value it already had.
					columnIndex = Integer.parseInt( level );
				} catch( NumberFormatException exc ) {
					BaseUtils.error( "xls export can't parse int : " + level );
				}
			} else {
				columnIndex = 0;
				firstGroupAsSheets = false;
			}
			if( columnIndex < 1 && !firstGroupAsSheets ) {
				return;
			}

			// If groups are exported as sheets, the last group level cannot be used.
			int maxIndex = firstGroupAsSheets ? groupCount - 1 : groupCount;
			if( columnIndex > maxIndex ) {
				columnIndex = maxIndex;
			}

			// exportCrossTab is decided before the MAX_XLS_LEVELS clamp. Any positive level
			// enables it, even one that is clamped afterwards.
			if( columnIndex > 0 ) {
				exportCrossTab = true;
			}

			int maxGroups = MAX_XLS_LEVELS;

			// Levels are capped at MAX_XLS_LEVELS-1, which is 7.
			if( columnIndex >= maxGroups ) {
				columnIndex = maxGroups - 1;
			}
		} catch( Throwable ex ) {
			BaseUtils.error( "xls export : can't read user properties " + ex.getMessage() ); //$NON-NLS-1$
		}
	}

	@Override
	protected ReportRenderer createSubRenderer() {
		XlsRenderer renderer = new XlsRenderer(this);
		// The sub-renderer shares the record buffers, style table and offset lists by reference,
		// so its rows land in the same workbook.
		renderer.blocks = blocks;
		renderer.styleTable = styleTable;
		renderer.recordBuffer = recordBuffer;
		renderer.sstOffsets = sstOffsets;
		renderer.sstSizes = sstSizes;
		renderer.recordOffsets = recordOffsets;
		renderer.recordStartOffsets = recordStartOffsets;
		renderer.setBreaks( rowBreaks );
		renderer.pageNumbers = pageNumbers;
		renderer.setColumnIndexes( columnIndexes );
		renderer.setElements( crossTabs );
		renderer.minRow = minRow;
		renderer.columnStart = columnStart;
		renderer.firstPage = firstPage;
		renderer.currentSheetIndex = currentSheetIndex;
		return renderer;
	}

	@Override
	protected boolean isLayoutFixed() {
		return true;
	}

	@Override
	protected void onReportFinish() throws ReportException {
		// Only the root renderer (id 0) writes the workbook; sub-renderers return at once.
		if ( id!=0 ) {
			return;
		}
		if ( styleTable==null ) {
			return;
		}

		// Pending auto-height rows must be flushed before the rows are written, or they are lost
		// from the sheet.
		if( autoHeight ) {
			flushPending( false );
		}
		int pages = blocks.size();
		// A pending empty row forces writeRows even when no block was collected.
		if( pages > 0 || emptyRowPending ) {
			writeRows( pages, true );
		}
		ObjectList directoryList = new ObjectList();
		BinaryWriter workbook = styleTable.buildWorkbook();
		OleDirectoryEntry document = new OleDirectoryEntry( ROOTNAME, null, 0, (short)5 );
		// The root entry's child is 1, which is the index of the Workbook entry added next. Both
		// entries must stay in this order.
		document.child = 1;
		directoryList.addElement( document );
		directoryList.addElement( new OleDirectoryEntry( WORKBOOK, workbook, 1, (short)2 ));
		BinaryWriter ole = new OleDocumentWriter( 1, directoryList ).getDocument();
		// The whole workbook is a single page: it is added when no page exists, otherwise page 1
		// is replaced.
		if( getPages().getPageCount() == 0 ) {
			addPage( ole, 0 );
		} else {
			setPage( 1, ole );
		}
	}

	@Override
	protected void writePage(boolean last) throws ReportException {
		// The root renderer writes nothing per page. Sub-renderers only add an empty page at
		// currentY so that page positions keep advancing.
		if( id != 0 ) {
			addPage( new BinaryWriter(), currentY );
		}
	}

	/**
	 * Returns the index of the XF record with default font and alignment for the given format, adding it if needed.
	 * @param defaultFormat the format index
	 * @return the XF index
	 */
	private int findXfIndex( int defaultFormat) {
		final int f = 0;
		final int a = 0;
		final int returnIndex = 32;
		int l = 0;
		int r = 0;
		int c = 0;
		final ObjectList vector = requestRowListAny();
		// The returned index is the list position plus UNUSED_XF_SIZE. A match at position 0
		// returns 15.
		for( int i = 0; i < vector.size(); i++ ) {
			if( ((CellStyleRecord) vector.elementAt( i )).matchesBorders(f, a, returnIndex, defaultFormat, l, r, c)) {
				return i + UNUSED_XF_SIZE;
			}
		}
		CellStyleRecord s = new CellStyleRecord( f, a, returnIndex, defaultFormat);
		s.setBorders( l, r, c);
		vector.addElement( s );
		// The new record is the last element, so its index is size-1 plus the same offset used for
		// matches.
		return vector.size() - 1 + UNUSED_XF_SIZE;
	}

	/**
	 * Returns one XF index per part of a cell range, with the borders of the range set on the matching parts.
	 */
	private int[] buildBorderXfs( int orientation, int verticalAlignment, int valueType, int valueAlignment, boolean wrap,
			boolean topVisible, boolean bottomVisible, int font, int indent, int borderColor, int format,
			int topBorder, int bottomBorder, int leftBorder, int rightBorder, int count ) {
		int lineColor = styleTable.getColorIndex( borderColor, true );
		// A color index of 0 is replaced by 64 before it is packed into any border word.
		if( lineColor == 0) {
			lineColor = 64;
		}
		// Bottom border colors sit seven bits above the top color in the same word. With line
		// color 10 the shift is 1280, and top plus bottom gives 10 | 1280 = 1290.
		final int lineColorShift = lineColor << 7;
		// Type 6 values with alignment 0 are stored with alignment 3 instead.
		if( valueAlignment == 0 && valueType == 6 ) {
			valueAlignment = 3;
		}
		final int element = CellStyleRecord.encodeAlignment(valueAlignment, orientation, verticalAlignment, wrap);
		final int[] xfIndex = new int[count];
		final int[] lCol = new int[count];
		final int[] lL = new int[count];
		final int[] borderColors = new int[count];
		int i = 0;
		for(; i < count; i++ ) {
			lCol[i] = 0;
			lL[i] = 0;
			borderColors[i] = 0;
		}
		// Top and bottom borders apply to every part of the range, while left goes only on the
		// first part and right only on the last. So count must be at least 1 whenever rightBorder
		// is nonzero, or count-1 is out of range.
		if( topBorder != 0 && topVisible ) {
			for( i = 0; i < count; i++ ) {
				lCol[i] = 256;
				borderColors[i] = lineColor;
			}
		}
		if( bottomBorder != 0 && bottomVisible ) {
			for( i = 0; i < count; i++ ) {
				lCol[i] |= 4096;
				borderColors[i] |= lineColorShift;
			}
		}
		if( leftBorder != 0 ) {
			lCol[0] |= 1;
			lL[0] = lineColor;
		}
		if( rightBorder != 0 ) {
			lCol[count-1] |= 16;
			lL[count-1] |= lineColorShift;
		}
		// Each part reuses the first record with equal font, indent, alignment, format and border
		// words, or appends one. Either way the result is offset by UNUSED_XF_SIZE, so appending
		// to a list of 4 yields 4 + 15 = 19.
		for( i = 0; i < count; i++ ) {
			ObjectList vector = requestRowListAny();
			int k = 0;
			for( ; k < vector.size(); k++ ) {
				CellStyleRecord xfrecord = (CellStyleRecord) vector.elementAt( k);
				if( xfrecord.matchesBorders(font, indent, element, format, lCol[i], lL[i], borderColors[i])) {
					xfIndex[i] = k+UNUSED_XF_SIZE;
					break;
				}
			}
			if( k == vector.size() ) {
				CellStyleRecord b = new CellStyleRecord( font, indent, element, format);
				b.setBorders( lCol[i], lL[i], borderColors[i]);
				vector.addElement( b);
				xfIndex[i] = vector.size() - 1 + UNUSED_XF_SIZE;
			}
		}
		return xfIndex;
	}

	private int getFontIndex(AbstractFontElement element) {
		int color = element.resolveFontColor(this);
		int underline = 0;
		String fontName = element.resolveFontNameOverridable(this);
		int style = element.resolveFontStyle(this);
		int size = element.resolveFontSizeTwips(this);
		// Logical font names are mapped through fontMappings before lookup, so the workbook font
		// table uses the mapped names.
		String name = mapLogicalFontName( fontName );
		com.inet.report.layout.LayoutFont layoutFont = RenderSessionHolder.getSession().getFontFactory().createFont( name, style, size, false );
		// fontAscent holds the full line height, ascent plus descent plus leading, of the mapped
		// font. Other code reads it after this call.
		fontAscent = layoutFont.getAscent() + layoutFont.getDescent() + layoutFont.getLeading();
		if( element.resolveUnderline(this)) {
			underline = 1;
		}
		boolean strikeout = element.resolveStrikeout(this);
		style = element.resolveFontStyle(this);
		size = element.resolveFontSizeTwips(this);

		if( getSkipLines() ) {
			imageRowHeight = element.getFormulaFontMetrics(this).getHeight();
		}
		return fontMetricsProvider().findOrAddFont(color,name,underline,strikeout,style,size);
	}

	/**
	 * Get the format index for the value of the element.
	 */
	private int getValueXfIndex( AbstractValueElement element, int element_type, int bg_y ) {
		int key = 0;
		switch( element_type ) {
		// Type 6 uses number formats with the format option, types 9, 10 and 15 use date formats,
		// and every other type, including 8, uses key 0.
		case 6:
			key = FormatEntry.resolveNumberFormat( this, element, bg_y );
			break;
		case 8:
			key = 0;
			break;
		case 9:
		case 10:
		case 15:
			key = FormatEntry.resolveDateFormat(this,element,element_type);
			break;
		default:
			break;
		}
		return key;
	}


	/**
	 * {@InheritDoc}
	 */
	@Override
	protected void renderPartLayout(RenderBand partBand, int startY, int endY) {
	}

	/**
	 * Adds rows to the xls writer.
	 * @param count the row count
	 * @param smartRows whether the row heights are checked
	 */
	private void writeRows(int count, boolean smartRows) {
		// A subreport renderer never writes rows itself. It forwards to the main renderer and
		// lends it its defaultLineStyle as minCol for that call only, then sets it back to -1.
		if (id != 0) {
			XlsRenderer mainRenderer = (XlsRenderer) getParentRenderer();
			mainRenderer.minCol = defaultLineStyle;
			mainRenderer.writeRows(count, smartRows);
			mainRenderer.minCol = -1;
			return;
		}
		// A negative count is only logged. Blocks stay unchanged.
		if (count < 0) {
			BaseUtils.error("excel export : number rows " + count);
			return;
		}
		// With nothing queued and no empty row pending, this returns without touching blocks or
		// the style table.
		if (count == 0 & !emptyRowPending) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug("xls export : number rows " + count);
			}
			return;
		}
		int sheet;
		int pageBreak;
		// For each queued row, sheet is the largest dataIndex along its owner chain. With
		// smartRows, extraFlags counts how many 300-unit steps the row starts past the 600
		// threshold. For example, y=1000 with rowTopOffset=0 gives two steps (offset 300, then
		// 600). The next row is then measured from this row's end.
		for (int row = 0; row < count; row++) {
			ExportCell rowCell = (ExportCell) blocks.elementAt(row);
			sheet = maxCellEnd(rowCell);
			if (smartRows) {
				pageBreak = 600;
				while ((rowCell.y - rowTopOffset) >= pageBreak) {
					rowCell.extraFlags += 1;
					rowTopOffset += 300;
				}
			}
			rowTopOffset = sheet;
		}

		// The page's leading empty row goes in front of the queued rows. The row it displaces gets
		// one more extraFlags, and count grows so that the inserted row is written too.
		if (emptyRowPending) {
			emptyRowPending = false;
			ExportCell emptyRow = createEmptyRow();
			if (count > 0) {
				((ExportCell) blocks.elementAt(0)).extraFlags += 1;
				blocks.insertElementAt(emptyRow, 0);
			} else {
				blocks.insertElementAt(emptyRow, 0);
			}
			count++;
		}
		if (firstGroupAsSheets) {
			// The dirty flag is passed with this page only, then cleared, so later pages are not
			// marked.
			styleTable.appendPage(0, count, dirty, cacheKey);
			dirty = false;
		} else {
			styleTable.appendDefaultPage(0, count);
		}
		// Rows beyond the written count move to the front and the list is cut to them. With size 5
		// and count 3, elements 3 and 4 become 0 and 1, and the size becomes 2.
		pageBreak = blocks.size() - count;
		for (int row = 0; row < pageBreak; row++) {
			sheet = row + count;
			Object o = blocks.elementAt(sheet);
			blocks.setElementAt(o, row);
		}
		blocks.setSize(pageBreak);
	}

	/**
	 * Creates an empty excel cell and links it behind the given cell.
	 * @param col the column
	 * @param fontSize passed to the xf lookup
	 * @param prevCell the cell before, can be null
	 * @return returns a empty excel cell.
	 */
	private ExportCell appendCell(int col, int fontSize, ExportCell prevCell) {
		int xfIndex = findRowXfIndex(fontSize);
		ExportCell row = new ExportCell(xfIndex);
		row.col = col;
		row.blankCount = 1;
		if (prevCell != null) {
			// Cells of a row are chained through owner. maxCellEnd walks that chain.
			prevCell.owner = row;
		}
		return row;
	}

	/**
	 * get the cell end row for the smart rows
	 * @param rowCell the first cell of the row
	 * @return the largest end value of the linked cells
	 */
	private int maxCellEnd(ExportCell rowCell) {
		// Returns 0 for a null cell or when no dataIndex is positive.
		int sheet = 0;
		while (rowCell != null) {
			if (rowCell.dataIndex > sheet) {
				sheet = rowCell.dataIndex;
			}
			rowCell = rowCell.owner;
		}
		return sheet;
	}

	/**
	 * Returns the top position, not above the current row.
	 *
	 * @param top top position relative to the current row offset.
	 * @return top y-position.
	 */
	private int adjustedTop(int top) {
		top += currentRowOffset;
		// The result is never above the current row. With offset 500, top 100 and the current row
		// at 700, this returns 700.
		if (currentRow != null && currentRow.y > top) {
			top = currentRow.y;
		}
		return top;
	}

	/**
	 * expand the Row depending from the next element.
	 *  @param partBoundEnd the bottom of the next element
	 **/
	private void extendRowMark(int partBoundEnd) {
		// Bottoms up to 80 are ignored. A bottom more than 150 below the current row gets a row of
		// its own, and a smaller gap just moves the current row down. With the row at 1000, an end
		// of 1100 moves it, while 1200 creates a new row.
		if ((partBoundEnd > 80) && (currentRow != null) && (currentRow.y < partBoundEnd)) {
			if ((partBoundEnd - currentRow.y) > 150) {
				currentRow = getOrCreateLine(partBoundEnd, 2);
			} else {
				currentRow.y = partBoundEnd;
			}
		}
	}

	/**
	 * Draws the lines after each part and closes an open section area.
	 * @see ReportRenderer#onPartLaidOut(RenderBand,int)
	 */
	@Override
	protected void onPartLaidOut(RenderBand pb, int topCell) {
		Section section = pb.getSection();
		// Lines are drawn before the section area is closed, so they can still add rows inside it.
		drawLineElements(pb, topCell);

		if (currentSection4 != null) {
			int bottomB = currentSection4.topLine.y + section.height;
			// An open section area with no rows is logged and removed instead of being closed.
			if (currentRow == null) {
				BaseUtils.error("no rows found in the section id=" + id);
				removeElement2(currentSection4, 0);
			} else {
				// A new bottom row is made when the area would otherwise end on its own top row.
				// It is also made when the section bottom lies more than 100 below the current
				// row. Otherwise the current row closes the area.
				if (currentRow == currentSection4.topLine || (bottomB > currentRow.y + 100)) {
					currentRow = getOrCreateLine(bottomB, 2);
				}
				currentSection4.bottomLine = currentRow;
				currentSection4 = null;
			}
		}
		handleSectionEnd(pb);
	}

	/**
	 * @param pb renderband of the current section
	 */
	private void handleSectionEnd(RenderBand pb) {
		Section section = pb.getSection();
		if (id == 0) {
			if (getDataSize() != 0) {
				if (hasUnderlay(section) && getReportProperties().underlayAutoHeight) {
					autoHeight = true;
				} else {
					if (pb.isUnderlayFollow(this)) {
						autoHeight = true;
						int yValue = pb.getSection().height;
						// cellIndex counts down the height still covered by an underlay. It is
						// raised to at least this section's height, and is reduced by each later
						// section until it runs out. Then pending rows are flushed and autoHeight
						// ends.
						if (cellIndex < yValue) {
							cellIndex = yValue;
						}
					} else {
						int yValue = pb.getSection().height;
						if (cellIndex > yValue) {
							cellIndex = cellIndex - yValue;
						} else {
							cellIndex = 0;
							autoHeight = false;
							flushPending(true);
						}
					}
				}
			} else {
				int yValue = pb.getSection().height;
				if (cellIndex > yValue) {
					cellIndex = cellIndex - yValue;
				}
				if (exportCrossTab && section.type == 31) {
					// With the first group as sheets, this row is not written for export levels
					// below 2.
					if (firstGroupAsSheets && section.getExportLevel() < 2) {
						return;
					}
					// The crosstab section writes one row at once. It covers the section height
					// from the current offset, and blocks is emptied first so that only this row
					// is written.
					if ((outlineLevel & 0x7) < columnIndex) {
						ExportCell br = appendCell(0, -1, null);
						br.y = currentRowOffset;
						br.dataIndex = currentRowOffset + section.height;
						if (blocks == null) {
							blocks = new ObjectList();
						} else {
							blocks.clear();
						}
						br.setOutlineLevel(currentStyleIndex());
						blocks.addElement(br);
						writeRows(blocks.size(), true);
					}
				}
			}
		} else {
			// A subreport section that has produced no row yet gets one at its bottom, but only
			// while the master holds an open edge with an id other than -1.
			if (currentRow == null) {
				XlsRenderer parent = (XlsRenderer) getParentRenderer();
				if (parent.leftEdge != null && parent.leftEdge.id != -1) {
					currentRow = getOrCreateLine(imageWidth + currentY + section.height, 2);
				}
			}
			if (currentRow != null) {
				// lastRowMark only moves down. It keeps the lowest row the subreport reached, and
				// mergeSubreport reads it.
				if (lastRowMark == null || lastRowMark.y < currentRow.y) {
					lastRowMark = currentRow;
				}
			}
		}
	}

	/**
	 * Passes the position and the styles of the master to the subreport renderer.
	 * @param subRenderer the subreport renderer
	 * @param subreport the subreport
	 */
	@Override
	protected void setSubreportOffset(ReportRenderer subRenderer, Subreport subreport) {
		super.setSubreportOffset(subRenderer, subreport);
		XlsRenderer xlsSubRenderer = (XlsRenderer) subRenderer;
		xlsSubRenderer.minCol = BorderUtil.getFillColor(subreport);
		xlsSubRenderer.innerLineStyle = defaultLineStyle;
		xlsSubRenderer.crossTabRow = crossTabColumn;

		// copy the styles and formats:
		xlsSubRenderer.setComponentStyles(componentFormats);
		xlsSubRenderer.setComponentFormats(componentFormats2);

		// A subreport inside a crosstab row starts its group index at 1.
		if (xlsSubRenderer.crossTabRow != -1) {
			xlsSubRenderer.baseGroupIndex2 = 1;
		}
		// firstPage is set only for a growing subreport that has not grown yet, outside a
		// multi-column layout.
		if (subreport.canGrow && subreport.canGrowCount == 0 && (!columnLayout || getReportProperties().columnCount <= 0)) {
			xlsSubRenderer.firstPage = true;
		}
		// Rows of the subreport are shifted down by this offset. The edge opened here is closed in
		// mergeSubreport.
		xlsSubRenderer.imageWidth = currentRowOffset + subreport.y;
		leftEdge = buildSubreportUrlEdge(subreport, xlsSubRenderer.imageWidth, 2);
	}

	/**
	 * Print the canvas page
	 * @param rx the subreport renderer
	 * @param subreport the link
	 * @param page the sub page
	 * @param hasNext is the next page available
	 * @param data the page data
	 * @throws ReportException
	 */
	@Override
	protected void drawSubreportPage(ReportRenderer rx, Subreport subreport, int page, boolean hasNext, byte[] data)
			throws ReportException {
		XlsRenderer srx = (XlsRenderer) rx;
		// On-demand subreports become one linked text cell using the subreport's font and color,
		// and their rows are not merged. subreport.customData must be a CellFormat.
		if (subreport.onDemand) {
			Text text = createSubreportText(subreport);
			text.customData = new CellFormat();
			((CellFormat) text.customData).setFontId(((CellFormat) subreport.customData).getFontId());
			((CellFormat) text.customData).setFontColor(((CellFormat) subreport.customData).getFontColor());
			text.hyperlinkUrl = buildSubreportUrl("xls", subreport);
			((CellFormat) text.customData).setVisible(true);
			layoutText(text, subreport.height);
			return;
		}
		mergeSubreport(srx, subreport);
	}

	/**
	 * Takes the bands and rows of a finished subreport into this renderer.
	 * @param srx the subreport renderer
	 * @param subreport the subreport
	 */
	private void mergeSubreport(XlsRenderer srx, Subreport subreport) {
		int subHeight = subreport.height;
		// Every band list of the subreport is appended to list 2 of this renderer, whatever its
		// own index. The source list is then cleared so its cells are not merged twice.
		for (int i = 0; i < srx.bandLists.length; i++) {
			ObjectList list = srx.bandLists[i];
			if (list == null) {
				continue;
			}
			if (bandLists[2] == null) {
				bandLists[2] = new ObjectList();
			}
			for (int j = 0; j < list.size(); j++) {
				bandLists[2].addElement(list.elementAt(j));
			}
			list.clear();
		}
		if (leftEdge != null) {
			int col = srx.getCurrentBlock();
			// The open edge must start right of the last block the subreport used.
			if (leftEdge.startCol <= col) {
				leftEdge.startCol = col + 1;
			}
			int partBoundEnd = leftEdge.topLine.y + subHeight;
			// If the subreport laid out no row, a row is made at the edge bottom so the edge still
			// gets a bottom line. Borders are applied only when rows were found and a fill is set.
			if (srx.lastRowMark == null) {
				BaseUtils.warning("no rows found in sub " + srx.id);
				srx.lastRowMark = getOrCreateLine(partBoundEnd, 2);
				leftEdge.bottomLine = srx.lastRowMark;
			} else {
				// A new row is needed when the bottom row equals the top row, which would give a
				// zero-height area. It is also needed when the subreport's bottom lies more than
				// 100 below that row.
				if ((srx.lastRowMark == leftEdge.topLine) || (partBoundEnd > srx.lastRowMark.y + 100)) {
					srx.lastRowMark = getOrCreateLine(partBoundEnd, 2);
				}
				leftEdge.bottomLine = srx.lastRowMark;
				if (leftEdge.fill != null) {
					applyBorders(leftEdge);
				}
			}
			leftEdge = null;
		}
		// The current row only moves down to the subreport's lowest row, never up.
		if (currentRow == null || (srx.lastRowMark != null && currentRow.y < srx.lastRowMark.y)) {
			currentRow = srx.lastRowMark;
		}
		// Cleared so the next page of this subreport tracks its lowest row afresh.
		srx.lastRowMark = null;
		lastRowBottom = srx.lastRowBottom;
	}

	/**
	 * special switch off the  paper height
	 */
	private void disablePaperHeight() {
		// Integer.MAX_VALUE as paper height keeps page height from ever forcing a break.
		getReportProperties().setPaperHeight(Integer.MAX_VALUE);
	}

	/**
	 * Writes a horizontal or vertical line.
	 *
	 * @param x1 left
	 * @param y1 top
	 * @param x2 right
	 * @param y2 bottom
	 * @param l the line
	 * @param topCell selects the cell position
	 * @see ReportRenderer#drawLineSegment(int,int,int,int,Line,boolean)
	 */
	@Override
	protected void drawLineSegment(int x1, int y1, int x2, int y2, Line l, boolean topCell) {
		boolean vert = false;
		int border = BorderUtil.getLineStyle(l);
		if (border == 0) {
			border = BorderUtil.getBorderLineStyle(l);
			if (border == 0) {
				return;
			}
		}
		border = mapLineStyle(border, l.evaluateMinHeight(this));
		int lineColor = BorderUtil.getLineColor(l);
		if (lineColor == -1) {
			return;
		}
		// Zero-length lines are skipped, and diagonal lines are warned about and skipped.
		if (x1 == x2) {
			if (y1 == y2) {
				return;
			}
			vert = true;
		} else if (y1 != y2) {
			BaseUtils.warning("excel export writes  only horizontal or vertical lines");
			return;
		}
		int elementXf;
		IndexTable t = findIndexTable(l, true);
		if (t != null) {
			elementXf = t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
		} else {
			elementXf = ((CellFormat) l.customData).getFontId();
		}
		int lineColor1;
		if (t != null) {
			t = getComponentFormats().get(l);
			lineColor1 = (t == null) ? 0 : t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
		} else {
			lineColor1 = ((CellFormat) l.customData).getBackgroundColor();
		}
		// Subreport coordinates are shifted by the subreport's vertical offset.
		if (id != 0) {
			y1 += imageWidth;
			y2 += imageWidth;
		}
		RowNode rn1 = getOrCreateLine(y1, 1);
		RowNode rn2;
		// A horizontal line starts and ends on the same row node.
		if (vert) {
			rn2 = getOrCreateLine(y2, 2);
		} else {
			rn2 = rn1;
		}
		LineCell ec = new LineCell(lineColor, border, elementXf, lineColor1, rn1, rn2);
		ec.horizontal = vert;

		// topCell selects cell list 1, otherwise list 2.
		addCell(ec, (topCell) ? 1 : 2);
	}

	/**
	 * Renders the given picture.
	 *
	 * @param imgPrinter Picture.
	 */
	@Override
	protected int layoutPicture(DatabasePicture imgPrinter) throws ReportException {
		setRowTop(imgPrinter);
		Object value = null;
		try {
			value = getDataCursor().getValue(false, imgPrinter.field);
		} catch (ReportException ex) {
			// value stays null
		}
		BlobImage bi = ImageFactory.fromObject(value);
		// A missing or unreadable value, including a failed field read, gives no picture and no
		// height.
		if (bi == null) {
			return 0;
		}
		Image img = bi.getImage(imgPrinter.getWidth() / 15, imgPrinter.getHeight() / 15);
		imgPrinter.setDecodedImage(bi);
		// Image data that cannot be decoded is shown as a text image with the localized message
		// and is still laid out.
		if (img == null) {
			String msg = LocalizedMessages.getMsg("UnknownBlobData");
			img = ImageFactory.createTextImage(msg, imgPrinter.width / 15, imgPrinter.height / 15);
			BaseUtils.error(msg);
		}
		return layoutPicture(img, imgPrinter);
	}

	/**
	 * Writes the border and background area of an element.
	 *
	 * @param x1 left
	 * @param y1 top
	 * @param x2 right
	 * @param y2 bottom
	 * @param element the element
	 * @param topCell selects the cell position
	 * @see ReportRenderer#drawElementSegment(int,int,int,int,Element,boolean)
	 */
	@Override
	protected void drawElementSegment(int x1, int y1, int x2, int y2, Element element, boolean topCell) {
		boolean lineTop = true;
		// A segment drawn for an element of another section gets no top line.
		if (currentSection != element.section) {
			lineTop = false;
		}
		drawElementArea(x1, y1, x2, y2, element, lineTop, true, topCell);
	}

	/**
	 * Writes a background Rectangle.
	 *
	 * @param x1 left
	 * @param y1 top
	 * @param x2 right
	 * @param y2 bottom
	 * @param style the element
	 */
	private void drawElementArea(int x1, int y1, int x2, int y2, Element style, boolean lineTop, boolean bg, boolean topCell) {
		int borderHeight = style.evaluateMinHeight(this);
		if (borderHeight == 0) {
			borderHeight = 10;
		}
		if (x1 == x2) {
			return;
		}
		int border = BorderUtil.getLineStyle(style);
		if (border == 0) {
			border = BorderUtil.getBorderLineStyle(style);
		}
		int borderColor = BorderUtil.getFillColor(style);
		int lineColor = BorderUtil.getLineColor(style);
		// Nothing is written when there is neither a border nor a fill.
		if (border == 0 && borderColor == -1) {
			return;
		}
		if (id != 0) {
			y1 += imageWidth;
			y2 += imageWidth;
		}
		int elementXf;
		IndexTable t = findIndexTable(style, true);
		if (t != null) {
			elementXf = t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
		} else {
			elementXf = ((CellFormat) style.customData).getFontId();
		}
		int lineColor1;
		if (t != null) {
			t = getComponentFormats().get(style);
			lineColor1 = (t == null) ? 0 : t.getStyleIndex(crossTabRow, crossTabColumn, crossTabStyle);
		} else {
			lineColor1 = ((CellFormat) style.customData).getBackgroundColor();
		}

		RowNode rn1 = getOrCreateLine(y1, 1);
		RowNode rn2 = getOrCreateLine(y2, 2);
		TextFormat textFormat = null;
		// Borders need a visible line color as well as a line style.
		if (border != 0 && lineColor != -1) {
			borderPainter.set(border, border, border, border, lineColor, false, style.evaluateMinHeight(this));
			addBorderLines(borderPainter, elementXf, lineColor1, rn1, rn2, false, lineTop, bg, topCell);
		}
		// An area inside a single row gets only its borders, no merged cell.
		if (rn1 == rn2) {
			return;
		}
		CellFormat cellXF = (CellFormat) style.customData;
		// A merged cell is added only for a fill or a non-blank hyperlink.
		if (borderColor == -1 && (style.hyperlinkUrl == null || style.hyperlinkUrl.trim().length() == 0)) {
			return;
		}
		addCell(new MergedCell(textFormat, borderColor, elementXf, lineColor1, rn1, rn2, style.evaluateHyperlinkUrl(this),
				cellXF.isVisible()), (topCell) ? 1 : 2);
	}

	/**
	 * Renders the given picture.
	 *
	 * @param pict  Picture.
	 */
	@Override
	protected int layoutPicture(Picture pict) {
		return layoutPicture(pict.createImage(this), pict);
	}

	/**
	 * draw the element as image.
	 * @param chart the element
	 */
	@Override
	protected int layoutGenericElement(Element chart) {
		Image img = renderChartImage(chart);
		setRowTop(chart);
		if (img != null) {
			addImage(img, chart.x, chart.y, chart.width, chart.height, chart, chart.evaluateToolTipsText(this), false);
		}
		// The element's bottom is returned even when no image was rendered.
		return chart.y + chart.height;
	}

	/**
	 * Convert an amount of pixels to the width used in Excel.
	 *
	 * @param width the width, a negative value is replaced by 100
	 * @return an adjusted pixel value.
	 */
	static int toXlsWidth(int width) {
		if (width < 0) {
			width = 100;
		}
		// For example, 100 gives (25600+52)/13/8 = 246, and 0 gives 0. A negative width is
		// converted as 100.
		return ((width * 256) + (13 * 4)) / 13 / 8;
	}

	/**
	 * Saved render state in  RenderMark.
	 */
	static class ElementState extends RenderMark {
		static final long serialVersionUID = 4829347655l;
		int outlineLevel;
	}

	/**
	 * {@InheritDoc}
	 */
	@Override
	protected RenderMark createRenderState() {
		return new ElementState();
	}

	@Override
	protected void afterSaveTransaction(RenderMark mark) {
		((ElementState) mark).outlineLevel = beanBuffer.size();
	}

	@Override
	protected void afterRestoreTransaction(RenderMark mark) {
		ElementState state = (ElementState) mark;
		// The saved buffer length can only be restored by truncating. If the buffer has become
		// shorter, the data is gone, so the restore fails.
		if (state.outlineLevel > beanBuffer.size()) {
			throw new RuntimeException("restore impossible, data lost");
		}
		beanBuffer.setLength(state.outlineLevel);
	}

	@Override
	protected boolean canRestore() {
		return false;
	}

	@Override
	public boolean hasGroupTree() {
		return false;
	}

	/**
	 * Writes the cells of the current crosstable, with the indent levels of the row labels.
	 * {@inheritDoc}
	 */
	@Override
	protected void renderGrid(CellBase[][] cells, PageInfo page) {
		// An empty data set is only warned about. The grid is still laid out.
		if (getDataCursor().getRowCount() == 0) {
			BaseUtils.warning("excel export: No data for crosstable found");
		}
		// crossTabIndex must already be set by layoutCrossTab for this table.
		CrossTab ct = (CrossTab) crossTabs.elementAt(crossTabIndex);
		int[] levels = null;
		// Row label indents are 1 to 3 and -1 for a row without a label level. The first row gets
		// level 1 only when column grand totals are shown.
		if (ct.indentRowLabel) {
			levels = new int[ct.rows.length];
			int level = 0;
			if (!ct.isSuppressColumnGrandTotals(this)) {
				level++;
				levels[0] = level;
			} else {
				levels[0] = -1;
			}
			for (int i = 1; i < ct.rows.length; i++) {
				if (ct.rows[i].isHidden(this)) {
					levels[i] = -1;
				} else {
					if (level < 3) {
						level++;
					}
					levels[i] = level;
				}
			}
			// When the deepest level reached is exactly 2, those rows move to 3. With totals
			// suppressed and two visible rows, the levels -1, 1, 2 become -1, 1, 3.
			if (level == 2) {
				for (int i = 1; i < ct.rows.length; i++) {
					if (levels[i] == 2) {
						levels[i] = 3;
					}
				}
			}
		}
		layoutGrid(cells, ct.getCell(0).getFieldElementCount(), levels,
				getComponentStyles() != null ? getComponentStyles().get(ct) : null);
	}

	/**
	 * {@InheritDoc}
	 */
	@Override
	boolean evaluateValueElement(AbstractValueElement e) {
		return true;
	}

	/**
	 * @return see {@link ExportRenderer#canDrawGraphics}
	 */
	@Override
	protected boolean canDrawGraphics() {
		return true;
	}

	/**
	 * Set the empty row Pending flag
	 * @param page the current page
	 */
	@Override
	protected void onBeginPage(PageInfo page) {
		// the empty row is inserted in <code>writeRows()</code>
		emptyRowPending = true;
	}

	@Override
	protected void renderWatermark(PageInfo page) {
		// nothing to draw
	}

	/**
	 * Renders one empty row with the fill text.
	 * @return one empty row
	 */
	private ExportCell createEmptyRow() {
		String fillString = LicenseCheck.getNoticeText();
		int width = 0;
		// If font metrics fail, each character is counted as 280 wide.
		try {
			width = FontUtil.getFontMetrics(FontUtil.getFont(
					FontNameMapper.getGenericFamily("Courier New"), 1, 280)).stringWidth(fillString);
		} catch (Throwable t) {
			BaseUtils.warning("Excel export: font metrics not defined");
			width = 280 * fillString.length();
		}
		int[] borderXf;
		int fontIndex = fontMetricsProvider().findOrAddFont(0, "Courier New", 0, false, 1, 280);
		int columnWitdh = 1;

		if (columnWidths() == null) {
			setBreaks(new ColumnBounds());
		}
		// With no columns, a zero-width column is added. The fill text then spans 2*width/800
		// columns, but at least one.
		if (columnWidths().size() == 0) {
			columnWidths().addValue(0);
			columnWitdh = Math.max(1, 2 * width / 800);
		} else if (columnWidths().size() == 1) {
			if (columnWidths().elementAt(0) < 2 * width) {
				columnWidths().addValue(2 * width);
				if (columnWidths().elementAt(0) != 0) {
					columnWitdh = 2;
				}
			}
		} else { // more columns, so set the fill to the right
			// blankFirst is the first column wider than 1.5 times the text, and index 0 counts as
			// not found. columnOffset is the next column after it wider than twice the text. The
			// span ends at that column, or at the last column if none is wide enough.
			int columnOffset = 0;
			int blankFirst = 0;
			for (int i = 0; i < columnWidths().size(); i++) {
				if (blankFirst == 0) {
					if (width * 3 / 2 < columnWidths().elementAt(i)) {
						blankFirst = i;
					}
				} else if (width * 2 < columnWidths().elementAt(i)) {
					columnOffset = i;
					break;
				}
			}
			// If no column is wide enough, one of twice the text width is appended and the span
			// reaches up to it.
			if (blankFirst == 0) {
				columnWidths().addValue(2 * width);
				columnWitdh = columnWidths().size() - 1;
			} else {
				if (columnOffset == 0) {
					columnOffset = columnWidths().size() - 1;
				}
				columnWitdh = columnOffset;
			}
		}
		borderXf = buildBorderXfs(0, 0, 11, 1, false, true, true, fontIndex, 0, 0,
				16777215, 1, 1, 1, 1,
				columnWitdh);
		ExportCell br = new ExportCell(-1, 280, borderXf, 11, fillString);

		br.col = 0;
		// blankCount is the span minus this cell.
		br.blankCount = columnWitdh - 1;

		return br;
	}

	/**
	 * Sets the current cross table.
	 * @param ct crosstable
	 * @param masterColumnId
	 * @throws ReportException
	 */
	@Override
	protected int layoutCrossTab(CrossTab ct, int masterColumnId) throws ReportException {
		crossTabIndex = crossTabs.indexOf(ct);
		// A crosstable not registered in crossTabs is logged and takes no height.
		if (crossTabIndex == -1) {
			BaseUtils.error("xls export: cross table not found");
			return 0;
		}
		return super.layoutCrossTab(ct, masterColumnId);
	}

	/**
	 * Returns the width of the last column of the crosstable, or 800 if it has no columns.
	 */
	private int crossTabWidth(CrossTab ct) {
		return (ct.columns.length > 0) ? ct.columns[ct.columns.length - 1].width : 800;
	}

	/**
	 * Font and format indexes of a text cell.
	 */
	class TextFormat {
		private boolean bold;
		private int fontSize;
		private int alignment;
		private int fontIndex;
		private int ascent;

		/**
		 * Constructor for a text element.
		 * @param fe the element
		 * @param fontType the field type, 11 has no value format
		 */
		TextFormat(AbstractFontElement fe, int fontType, int fontSize, int alignment) {
			fontIndex = TextPropertyUtils.textRotationOf((TextProperties) fe);
			this.fontSize = fontSize;
			ascent = XlsRenderer.this.getFontIndex(fe);
			// Type 11 gets alignment 0 without a value format lookup. Every other type must be an
			// AbstractValueElement.
			this.alignment = fontType == 11 ? 0 : XlsRenderer.this.getValueXfIndex((AbstractValueElement) fe,
					fontType, alignment);
		}

		/**
		 * Constructor with the given values.
		 */
		TextFormat(int aSpacing, int aDirection, int aLength, int aFilling) {
			fontIndex = aDirection;
			fontSize = aSpacing;
			ascent = aLength;
			alignment = aFilling;
		}
	}

	/**
	 * A line cell of the type 3.
	 */
	class LineCell extends ExcelCell {
		private boolean horizontal = true;
		private int lineIndex;

		LineCell(int align, int lineCell, int offset2, int ascent, RowNode rn1, RowNode rn2) {
			super(null, align, offset2, ascent, rn1, rn2, 3, null, false);
			lineIndex = lineCell;
		}

		private int lineStyle;
	}

	private static class BandInfo {
		private RowNode start, end;
		private int extraRows;
		private Vector<CellInfo> members;
		private int memberCount;
		private Vector<NumericEntry> cellsInRow;

		BandInfo(RowNode start, RowNode end) {
			this.start = start;
			this.end = end;
			members = new Vector<CellInfo>();
		}

		private RowNode line1, line2;

		private int rowCount;

		private Vector<CellInfo> cellInfos;

		private int cellCount;

		private RowNode firstTopLine;

		private RowNode lastBottomLine;

		private Vector<CellInfo> cells;

		private int otherRows;
	}

	/**
	 * Sets the borders of a crosstab cell, taken from the cell and its right and lower neighbours, on the style.
	 * @param style style that receives the borders
	 * @param cell actual cell
	 * @param lastCell cell whose right edge gives the right neighbour, or null to use the actual cell
	 * @param cells the layout cells of the crosstab
	 */
	private void emitCell( CellStyle style, CellBase cell, CellBase lastCell, CellBase[][] cells ) {
		// The right border is the left border of the right neighbour. With lastCell it is the
		// neighbour after lastCell's span.
		CellBase tempCell = lastCell == null ? cells[cell.row][cell.column + cell.colSpan]
				: cells[cell.row][lastCell.column + lastCell.colSpan];
		// The bottom border is the top border of the cell directly below.
		CellBase tempCell2 = cells[cell.row + 1][cell.column];
		int leftLineStyle = 0, topLineStyle = 0, rightLineStyle = 0, lineStyleBelow = 0;
		int leftMinHeight = lastCell == null ? getTopWidth( cell ) : getTopWidth( lastCell );
		int topMinHeight = getBottomWidth( cell );
		int rightMinHeight = getTopWidth( tempCell );
		int minHeightBelow = getBottomWidth( tempCell2 );
		if( leftMinHeight != 0 ) {
			leftLineStyle = lastCell == null ? getTopStyle( cell ) : getTopStyle( lastCell );
		}
		if( topMinHeight != 0 ) {
			topLineStyle = getBottomStyle( cell );
		}
		if( rightMinHeight != 0 ) {
			rightLineStyle = getTopStyle( tempCell );
		}
		if( minHeightBelow != 0 ) {
			lineStyleBelow = getBottomStyle( tempCell2 );
		}
		style.set(
				leftMinHeight,
				topMinHeight,
				rightMinHeight,
				minHeightBelow,
				leftMinHeight != 0 ? getTopColor( cell ) : -1,
				topMinHeight != 0 ? getBottomColor( cell ) : -1,
				rightMinHeight != 0 ? getTopColor( tempCell ) : -1,
				minHeightBelow != 0 ? getBottomColor( tempCell2 ) : -1,
				false,
				leftLineStyle,
				topLineStyle,
				rightLineStyle,
				lineStyleBelow );
	}

	/**
	 * Width and style of the lower edge are read from topBorder, and those of the left edge from
	 * leftBorder. A missing border gives width 0, style 0 and color -1.
	 */
	private int getBottomWidth( CellBase cell ) {
		return cell.topBorder == null ? 0 : cell.topBorder.topLineStyle;
	}

	private int getTopWidth( CellBase cell ) {
		return cell.leftBorder == null ? 0 : cell.leftBorder.leftLineStyle;
	}

	private int getBottomColor( CellBase cell ) {
		return cell.topBorder == null ? -1 : cell.topBorder.foreColor;
	}

	private int getTopColor( CellBase cell ) {
		return cell.leftBorder == null ? -1 : cell.leftBorder.foreColor;
	}

	private int getBottomStyle( CellBase cell ) {
		return cell.topBorder == null ? 0 : cell.topBorder.minHeight;
	}

	private int getTopStyle( CellBase cell ) {
		return cell.leftBorder == null ? 0 : cell.leftBorder.minHeight;
	}

	/**
	 * Lays out all rows of a crosstab. Rows below the horizontal axis are split into rowMultiplier sheet rows.
	 * @param cells the layout cells of the crosstab
	 * @param rowMultiplier number of sheet rows per data row
	 * @param indents indents of the row labels, by group index
	 * @param contents position table of the crosstab, or null to use the stored positions
	 */
	private void layoutGrid( CellBase[][] cells, int rowMultiplier, int[] indents, IndexTable contents ) {
		// cells has one row and one column more than are laid out; emitCell reads the row below
		// and the column after a cell from them.
		final int totalRows = cells.length - 1;
		final int totalTuples = cells[0].length - 1;
		int y0 = -1;
		int i, j;
		int[] columnPositions = contents != null
				? contents.getColumnPositions( crossTabRow, crossTabColumn, crossTabStyle )
				: getRowSizes( crossTabIndex );
		if( contents == null ) {
			final int currentBlock = getCurrentBlock();
			final int lastColumnEnd = lookupSize( totalTuples - 1, columnPositions );
			// The current block is only ever raised here, to the end of the last column, and never
			// lowered.
			if( lastColumnEnd > currentBlock ) {
				setCurrentBlock( lastColumnEnd );
			}
		}

		final int numOfHorAxisRows = cells[0][0].rowSpan;
		// Axis rows take one sheet row each and data rows take rowMultiplier each. Example: 2 axis
		// rows, 5 rows and multiplier 3 give 2 + 3 * 3 = 11, so lines holds 12 nodes.
		final int maxRow = numOfHorAxisRows + (totalRows - numOfHorAxisRows) * rowMultiplier;

		final int defaultColor;

		// A renderer whose id is not 0 and has no default falls back to minCol, then to
		// innerLineStyle.
		if( defaultLineStyle == -1 && id != 0 ) {
			if( minCol != -1 ) {
				defaultColor = minCol;
			} else {
				defaultColor = innerLineStyle;
			}
		} else {
			defaultColor = defaultLineStyle;
		}

		final int numOfRows = currentRowOffset;

		RowNode[] lines = new RowNode[maxRow + 1];
		for( i = 0; i < numOfHorAxisRows + 1; i++ ) {
			lines[i] = getOrCreateLine( rowPositions[i] + numOfRows, 3 );
		}
		for( i = numOfHorAxisRows; i < totalRows; i++ ) {
			final int n0 = numOfHorAxisRows + (i - numOfHorAxisRows) * rowMultiplier;
			final int myY0 = rowPositions[i] + numOfRows;
			final int ye0 = rowPositions[i + 1] + numOfRows;
			// The last row is stretched by 20 so its lower edge is below the last row position.
			final int ye = i == totalRows - 1 ? ye0 + 20 : ye0;
			// Integer division may leave the last line short of ye. Example: a distance of 100
			// split 3 ways puts lines at +33, +66 and +99.
			final int tweenHeight = (ye - myY0) / rowMultiplier;
			for( j = 1; j <= rowMultiplier; j++ ) {
				lines[n0 + j] = getOrCreateLine( myY0 + tweenHeight * j, 3 );
			}
		}

		for( i = 0; i < totalRows; i++ ) {
			int year0, n0;
			if( i < numOfHorAxisRows ) {
				year0 = 1;
				n0 = i;
			} else {
				year0 = rowMultiplier;
				n0 = numOfHorAxisRows + (i - numOfHorAxisRows) * rowMultiplier;
			}
			layoutRow( i, cells, year0, numOfHorAxisRows, columnPositions, n0, y0, defaultColor, indents, lines );
		}
	}

	/**
	 * Lays out the cells of one crosstab row.
	 * @param rowMultiplier 1 for the rows of the horizontal axis, else the number of sheet rows per data row
	 */
	private void layoutRow( int i, CellBase[][] cells, int rowMultiplier, int numOfHorAxisRows, int[] columnPositions, int n0,
			int ramyY0, int defaultColor, int[] indents, RowNode[] lines ) {
		final int totalTuple = cells[0].length - 1;
		final int height = lines[n0 + 1].y - lines[n0].y;
		final int spanRow = spanOffset( i, numOfHorAxisRows, rowMultiplier );
		int topLineStyle, backColor;

		CellStyle style = new CellStyle();
		CellStyle style2 = rowMultiplier != 1 ? new CellStyle( style ) : null;

		for( int j = 0; j < totalTuple; j++ ) {
			CellBase cell = cells[i][j];
			// Cells with a link target produce no output.
			if( cell.getLinkTarget() != null ) {
				continue;
			}

			emitCell(
					style,
					cell,
					null,
					cells );
			final int myX0 = lookupSize( cell.column, columnPositions );
			final int myX1 = lookupSize( cell.column + cell.colSpan, columnPositions );

			// Number of columns spanned minus one; callers add it back. Example: positions 3 and 5
			// give width 1, and the cell ends at 3 + 1 + 1 = 5.
			int width = myX1 - myX0 - 1;
			if( width < 0 ) {
				BaseUtils.error(
						" xls export col count<0 r,c=(" + i + ',' + j + ")  col count=" + width );
				width = 0;
			}

			// Data rows are multiplied; cases 202 and 204 reset this to cell.rowSpan on axis rows.
			int rowspan1 = cell.rowSpan * rowMultiplier;

			int backColor2 = BorderUtil.getBackColor( cell );
			backColor = backColor2 != -1 ? backColor2 : defaultColor;
			switch( cell.type ) {

				case 201: {
					topLineStyle = 0;
					FieldElement[] fields = ( (CrossTabLeftCell)cell ).leftFields;
					int yE = lines[n0].y;

					for( int k = 0; k < fields.length; k++ ) {
						// The suppressed field is replaced by null in the cell's own array, which
						// makes addValueCell emit an empty cell.
						if( fields[k].evaluateSuppress( this ) ) {
							fields[k] = null;
						}
						final int colorAtIndex = backColor;
						final int rowspan = 1;
						final int colspan = 0;
						final CellStyle s2;
						final boolean firstRow = k == 0;
						final boolean lastRow = k == fields.length - 1;
						// The stacked fields share one border: only the first keeps the top border
						// and only the last keeps the bottom border.
						if( style2 != null ) {
							style.copyTo( style2 );
							if( k != 0 ) {
								style2.rawTop = 0;
							}
							if( k != fields.length - 1 ) {
								style2.rawBottom = 0;
							}
							s2 = style2;
						} else {
							s2 = style;
						}
						addValueCell(
								myX0,
								width,
								colspan,
								rowspan,
								fields[k],
								colorAtIndex,
								s2,
								firstRow,
								lastRow,
								yE,
								height,
								topLineStyle,
								lines[n0 + k],
								lines[n0 + k + 1] );
						// Field k spans lines n0 + k to n0 + k + 1, so lines must reach n0 +
						// fields.length.
						yE += height;
					}
					break;
				}
				case 202: {
					Text text = ( (PromptCell)cell ).text;
					boolean firstRow2 = true;

					int rowspan2;
					if( i < numOfHorAxisRows ) {
						rowspan1 = cell.rowSpan;
						rowspan2 = cell.rowSpan;
						// The last axis row and every data cell after the first column are added
						// with the flag false; addTextCell stores it as the bold flag.
						firstRow2 = i == numOfHorAxisRows - 1 ? false : true;
					} else {
						rowspan2 = rowMultiplier;
						firstRow2 = j == 0 ? true : false;
					}

					if( text.evaluateSuppress( this ) ) {
						text = null;
					}
					addTextCell( myX0, width, rowspan1, text, backColor, style, lines[n0].y, height, firstRow2, lines[n0],
							lines[n0 + rowspan2] );
					break;
				}

				case 203: {
					boolean hasContent = false;
					int rowspan2 = cell.rowSpan;
					int yE = lines[n0].y;

					Element[] elems = ( (CrossTab)crossTabs.elementAt( crossTabIndex ) ).getDescriptionSection()
							.getElements();
					for( int k = 0; k < elems.length; k++ ) {
						Element elem = elems[k];
						if( FormulaEvaluator.evaluateBoolean( elem.getSuppressFormula(), elem.isSuppress(), elem.field ) ) {
							continue;
						}
						switch( elem.type ) {
							case 35: {
								addTextCell( myX0, width, rowspan1, (Text)elem, backColor, style, yE, height, true,
										lines[n0], lines[n0 + rowspan2] );
								hasContent = true;
								break;
							}

							case 36: {
								FieldElement fe = (FieldElement)elem;
								yE = lines[n0].y;
								addValueCell( myX0, width, 0, rowspan1, fe, backColor, style, true, rowspan1 == 1,
										yE, height, 0, lines[n0], lines[n0 + rowspan1] );
								hasContent = true;
								break;
							}

							case 38: {
								// A box only sets the color of the elements after it and of the
								// fallback border cell, so element order matters.
								int color = BorderUtil.getBackColor( (Box)elem );
								if( color != -1 ) {
									backColor = color;
								}
								break;
							}

							default:
								break;
						}
					}

					// Without any visible text or field the cell is still filled and bordered.
					if( !hasContent ) {
						addBorderCell( myX0, width, spanRow, cell.rowSpan, backColor, style, yE, height, lines[n0], lines[n0
								+ rowspan2] );
					}
					break;
				}

				case 204: {
					CrossTabPromptCell cell2 = (CrossTabPromptCell)cell;
					FieldElement field;
					field = cell2.field2;
					int extraSpace = 0;
					final int colspan = 0;
					// Only the first column is indented, by the indent of the cell's group.
					if( crossTab.indentRowLabel && cell2.column == 0 ) {
						extraSpace = indents[cell2.getGroupIndex()];
					}
					if( i < numOfHorAxisRows ) {
						rowspan1 = cell.rowSpan;
					}
					final boolean firstRow = true;
					final boolean lastRow = rowspan1 == 1;
					final CellStyle s2 = style;
					if( field.evaluateSuppress( this ) ) {
						field = null;
					}
					addValueCell( myX0, width, colspan, rowspan1, field, backColor, s2, firstRow, lastRow,
							lines[n0].y, height, extraSpace, lines[n0], lines[n0 + rowspan1] );
					break;
				}

				// Type 206 adds no cell.
				case 206:
					break;

				default:
					BaseUtils.error( "Unknown type of CrossTabLayoutElement " + cell.type );
					break;
			}
		}
	}

	/**
	 * Adds a cell for a value element, or an empty cell if the element is null.
	 * @param alignOverride alignment used instead of the element's own if not 0
	 */
	private void addValueCell( int col, int colSpan, int offset, int rowSpan1, AbstractValueElement item, int defaultColor, CellStyle style,
			boolean overlap, boolean rowSpanBool, int top, int height, int alignOverride, RowNode line, RowNode line2 ) {

		int ichFnt = 0;
		int fontIndex = 0;
		int fontMetrics = 0, valueType = 21;
		int halign = 0;
		int flags = 0;
		Object value = null;
		int backColor;

		int backColor2;
		if( item != null ) {
			ichFnt = TextPropertyUtils.textRotationOf( (TextProperties)item );

			backColor2 = BorderUtil.getBackColor( item );
			backColor = backColor2 == -1 ? defaultColor : backColor2;

			fontIndex = getFontIndex( item );

			try {
				Object field = getDataCursor().getValue( false, item.field );
				String elemDefinedFormat = item.getManualFormatFormula();
				value = FormulaEvaluator.evaluateObjectStrict( elemDefinedFormat, field, item.field );
			} catch( ReportException e ) {
				BaseUtils.printStackTrace( e );
				getEngine().setErrorMsg( e.getMessage() + "" );
				value = null;
			}
			// Without an evaluated value the field must be a PromptField; its stored value is
			// used.
			if( value == null ) {
				value = ( (PromptField)item.field ).value;
			}
			if( value != null ) {
				valueType = getValueType( item.field, value );
				switch( valueType ) {
					case 6:
						// The count of thousands groups is passed as the format to the xf lookup.
						if( usesThousandsSeparator( item ) ) {
							flags = countThousandGroups( (Number)value );
						}
						fontMetrics = getValueXfIndex( item, valueType, flags );
						break;

					case 9:
					case 10:
					case 15:
						fontMetrics = getValueXfIndex( item, valueType, flags );
						break;

					// Blank or whitespace-only strings get the same type as a missing value.
					case 11:
						if( value instanceof String ) {
							if( ( (String)value ).trim().length() == 0 ) {
								valueType = 21;
							}
						}
						break;

					default:
						break;
				}
			}

			halign = alignOverride != 0 ? alignOverride : ScalingAttributes.getHorizontalAlignment( item );
			// numbers without an alignment are right aligned
			if( halign == 0 && value instanceof Number ) {
				halign = 3;
			}

		} else {
			backColor = defaultColor;
		}

		// The four-int constructor takes alignment, rotation, font index and xf index, in that
		// order.
		CellFormat f = new CellFormat( halign, ichFnt, fontIndex, fontMetrics );
		f.bold = false;

		int supplement = 2;
		int maxRow = -1;
		String url = "";
		if( item != null ) {
			url = item.evaluateHyperlinkUrl( this );
		}
		boolean linkEnabled = true;
		// The end column is exclusive, col + colSpan + 1.
		NumericEntry cell = new NumericEntry(
				f,
				value,
				valueType,
				maxRow,
				backColor,
				col,
				col + colSpan + 1,
				line,
				line2,
				url,
				linkEnabled );
		cell.wrapped = true;

		addCell( cell, supplement );
		addBorders( style, col, col + colSpan + 1, cell.topLine, cell.bottomLine, true );
	}

	/**
	 * Adds a cell for a text element, or an empty cell if the text is null.
	 */
	private void addTextCell( int col, int colSpan, int offset, Text prompt, int defaultColor, CellStyle style, int top, int height,
			boolean overlap, RowNode line, RowNode line2 ) {
		// Both buffers are reused from call to call and emptied here, so their content is valid
		// only until the next call.
		if( cellFonts == null ) {
			cellFonts = new IntList();
		} else {
			cellFonts.setSize( 0 );
		}
		if( cellTexts2 == null ) {
			cellTexts2 = new StringList();
		} else {
			cellTexts2.setSize( 0 );
		}

		boolean wrapped = false;
		int valueType = 51;
		int ichFnt = 0;
		int fontIndex = 0;
		int halign = 0;
		int backColor = -1;
		CellFormat f;
		Object value2;

		if( prompt != null ) {
			int backColor2 = BorderUtil.getBackColor( prompt );
			if( backColor2 != -1 ) {
				defaultColor = backColor2;
			}
			ichFnt = prompt.getTextRotation();

			for( int i = 0; i < prompt.paragraphs.length; i++ ) {
				Paragraph par = prompt.paragraphs[i];
				if( par == null || par.parts == null || par.parts.length == 0 ) {
					continue;
				}
				halign = par.horAlign;
				for( int j = 0; j < par.parts.length; j++ ) {
					AbstractFontElement item = par.parts[j];
					if( item == null || item.text == null || item.text.length() == 0 ) {
						continue;
					}
					resetTextBuffer();
					cellTexts2.addElement( item.text );

					fontIndex = getFontIndex( item );
					backColor = BorderUtil.getBackColor( item );
					if( backColor == -1 ) {
						backColor = defaultColor;
					}

					// the font of the first part is not listed
					if( j != 0 || i != 0 ) {
						cellFonts.addElement( fontIndex );
					}
				}
			}

		} else {
			valueType = 21;
			backColor = defaultColor;
		}

		// No list is passed when only the first part has text, because its font is not listed.
		IntList fonts = cellFonts.size() == 0 ? null : cellFonts;
		int maxRow = addSharedString( cellTexts2, fonts, wrapped );
		int valueType2 = 2;
		int textWidth = textWidthCode( cellTexts2 );

		f = new CellFormat( halign, ichFnt, fontIndex, textWidth );
		f.bold = overlap;
		// The cell carries no value object; it keeps the result of addSharedString instead.
		value2 = null;
		String url = "";
		boolean linkEnabled = true;
		if( prompt != null ) {
			url = prompt.evaluateHyperlinkUrl( this );
		}
		NumericEntry cell = new NumericEntry(
				f,
				value2,
				valueType,
				maxRow,
				backColor,
				col,
				col + colSpan + 1,
				line,
				line2,
				url,
				linkEnabled );
		cell.wrapped = true;

		addCell( cell, valueType2 );
		addBorders( style, col, col + colSpan + 1, cell.topLine, cell.bottomLine, true );
	}

	/**
	 * Adds an empty cell that only fills its area with the given color, or the default color if it is -1.
	 */
	private void addBorderCell( int column, int colSpan, int offset, int rowSpan1, int color, CellStyle style, int top, int height,
			RowNode topBorder, RowNode bottomBorder ) {
		int cap2 = defaultLineStyle;
		// A cell is added only if the given color or defaultLineStyle is not -1.
		if( color != -1 ) {
			cap2 = color;
		}
		if( cap2 != -1 ) {
			CellFormat format = null;
			MergedCell borderCell = new MergedCell(
					format,
					cap2,
					column,
					column + colSpan + 1,
					topBorder,
					bottomBorder,
					null,
					false );

			borderCell.wrapped = true;
			addCell( borderCell, 2 );
		}
		// Borders are added even when no cell is.
		addBorders( style, column, column + colSpan + 1, topBorder, bottomBorder, true );
	}

	/**
	 * @return the position at index i; past the end of the array one is added per index
	 */
	private int lookupSize( final int i, int[] x10a ) {
		// Beyond the last index the position grows by one per step. Example: for {0, 10, 25}, i =
		// 4 gives 25 + (4 - 2) = 27.
		int ret;
		final int maxRowIdx = x10a.length - 1;
		if( i > maxRowIdx ) {
			ret = x10a[maxRowIdx];
			ret += i - maxRowIdx;
		} else {
			ret = x10a[i];
		}
		return ret;
	}

	/**
	 * @param indexBelow index of the crosstab row, 0 counting
	 * @return index of the first sheet row of the crosstab row; rows from rowOfCrossTabBlock on take rowMultiplier
	 * sheet rows each
	 */
	private int spanOffset( int indexBelow, final int rowOfCrossTabBlock, final int rowMultiplier ) {

		// Example: with rowOfCrossTabBlock = 2 and rowMultiplier = 3, row 1 maps to 1 and row 4
		// maps to 2 + 2 * 3 = 8.
		return indexBelow < rowOfCrossTabBlock ? indexBelow
				: rowOfCrossTabBlock + (indexBelow - rowOfCrossTabBlock) * rowMultiplier;
	}

	/**
	 * determines value type from actual java <code>Object</code> and <code>Field</code>
	 * @param el <code>Field</code> whose value type marks numbers that are no java number
	 */
	private int getValueType( Field el, Object value ) {
		boolean forceText = false;
		int valueType = 11;

		// A field whose valueType is 7 gets type 6 even when the value is not a Number, and
		// addValueCell then casts it to Number for the thousands separator check. Objects of other
		// classes keep type 11.
		if( !(value instanceof Number) && el.valueType != 7 || forceText ) {
			// java.sql.Date and java.sql.Time both extend java.util.Date, so they must be tested
			// first; otherwise both would get type 15.
			if( value instanceof Date ) {
				valueType = 9;
			} else if( value instanceof Time ) {
				valueType = 10;
			} else if( value instanceof java.util.Date ) {
				valueType = 15;
			} else if( value instanceof Boolean ) {
				valueType = 8;
			}
		} else {
			valueType = 6;
		}

		return valueType;
	}

	/**
	 * @return the current row index of the parent renderer, or of this renderer if it has no parent
	 */
	int getPendingIndex() {
		// A child renderer reads and writes the row index and block of its parent, which must be
		// an XlsRenderer.
		return getParentRenderer() != null
				? ( (XlsRenderer)getParentRenderer() ).currentRowIndex
				: currentRowIndex;
	}

	int getCurrentBlock() {
		return getParentRenderer() != null
				? ( (XlsRenderer)getParentRenderer() ).currentBlock
				: currentBlock;
	}

	private void setCurrentBlock( int currentRowOfFirstBlockRow ) {
		if( getParentRenderer() != null ) {
			( (XlsRenderer)getParentRenderer() ).currentBlock = currentRowOfFirstBlockRow;
		} else {
			this.currentBlock = currentRowOfFirstBlockRow;
		}
	}

	private int[] getRowSizes( int nthCrossTab ) {
		int[] ret;

		if( id != 0 ) {
			// Renderers with an id other than 0 read the positions of their parent, which must be
			// an XlsRenderer.
			ret = ( (XlsRenderer)getParentRenderer() ).rowIndexes.elementAt( nthCrossTab );
		} else {
			ret = rowIndexes.elementAt( nthCrossTab );
		}

		return ret;
	}

	private int mapLineStyle( int x, int width ) {
		int n = 0;
		int minHeight = LINE_STYLE_SOLID;
		switch( x ) {
			case 0:
				minHeight = n;
				break;
			case 1:
				// Width up to 20 keeps the solid style, 21 to 40 gives medium and above 40 gives
				// thick. Example: style 3 with width 30 gives 4.
				if( width <= 20 ) {
				} else if( width > 40 ) {
					minHeight = LINE_STYLE_THICK;
				} else {
					minHeight = LINE_STYLE_MEDIUM;
				}
				break;
			case 2:
				minHeight = LINE_STYLE_DOUBLE;
				break;
			case 3:
				if( width <= 20 ) {
					minHeight = LINE_STYLE_DASHED;
				} else if( width > 40 ) {
					minHeight = LINE_STYLE_DASHED_THICK;
				} else {
					minHeight = LINE_STYLE_DASHED_MEDIUM;
				}
				break;
			case 4:
				minHeight = LINE_STYLE_DOTTED;
				break;

			default:
				BaseUtils.error( "XLS-Export: unknown line style " + x );
				// Unknown styles are logged and the export stops with an exception.
				throw new RuntimeException( "line  ... style" );
		}
		return minHeight;
	}

	/**
	 * @param palIdx index in the palette
	 * @param complete complete value or just the relative position
	 */
	int getColorIndex( int palIdx, boolean complete ) {
		int ret = styleTable.findPaletteIndex( palIdx, true );

		// An index of 0 is replaced by 64.
		if( ret == 0 ) {
			ret = 64;
		}
		// The complete value is the index shifted left by 7. Example: 10 gives 1280.
		ret = complete ? ret << 7 : ret;
		return ret;
	}

	void applyCellFormat( ReportComponent comp, int currentBlock, boolean done, IndexTable contents, int uniqueId ) {
		IndexTable table = done ? contents.copyTable()
				: componentFormatMap().get( comp ).copyTable();

		if( !done && table == null ) {
			BaseUtils.error( "xls export: not in array: el=" + comp + " el.type=" + comp.type );
		}

		// A crosstab is laid out first, and its positions are then mapped with a block offset of
		// 0.
		if( comp.type == 49 ) {
			layoutCrossTab( (CrossTab)comp, uniqueId, table, currentBlock );
			currentBlock = 0;
		}

		// Every position is mapped through columnWidths with currentBlock added. Example: block 12
		// and index 3 give findOrInsert(15, 160).
		switch( table.depth + table.extraDepth ) {
			case 0:
				if( done ) {
					( (ExportPosition)comp.customData ).setPosition( columnWidths()
							.findOrInsert( currentBlock + table.value, 160 ) );
				} else {
					( (ExportPosition)comp.customData ).setPendingPosition( columnWidths()
							.findOrInsert( currentBlock + table.value, 160 ) );
				}
				// A single position is stored on the component only; the table is not kept.
				return;

			case 1:
				if( table.dim1.length == 0 ) {
					throw new RuntimeException( "array not defined" );
				}
				for( int i = 0; i < table.dim1.length; i++ ) {
					table.dim1[i] = columnWidths().findOrInsert( currentBlock + table.dim1[i], 160 );
				}
				( (ExportPosition)comp.customData ).setPosition( table.dim1[0] );
				break;
			case 2:
				if( table.dim2.length == 0 || table.dim2[0].length == 0 ) {
					throw new RuntimeException( "array not defined" );
				}
				for( int i = 0; i < table.dim2.length; i++ ) {
					for( int j = 0; j < table.dim2[i].length; j++ ) {
						table.dim2[i][j] = columnWidths().findOrInsert( currentBlock + table.dim2[i][j], 160 );
					}
				}
				( (ExportPosition)comp.customData ).setPosition( table.dim2[0][0] );
				break;
			case 3:
				// Three levels set no position on the component.
				for( int i = 0; i < table.dim3.length; i++ ) {
					for( int j = 0; j < table.dim3[i].length; j++ ) {
						for( int k = 0; k < table.dim3[i][j].length; k++ ) {
							table.dim3[i][j][k] = columnWidths().findOrInsert( currentBlock + table.dim3[i][j][k], 160 );
						}
					}
				}
				break;

			default:
				throw new RuntimeException( "depth not supported: " + table.depth );
		}
		// Finished tables go to componentFormatMap, pending ones to getComponentFormats.
		if( done ) {
			componentFormatMap().put( comp, table );
		} else {
			getComponentFormats().put( comp, table );
		}
	}

	@Override
	public LayoutFont getFont(String family, int style, int size, String engineID) {
		int styleFlags = style & 3;
		String fontMapping = mapLogicalFontName(family);
		return RenderSessionHolder.getSession().getFontManager().findFont(fontMapping, styleFlags, size, false);
	}

	private void loadMetrics() {
		borderStyles[0] = BorderUtil.getLeftBorderStyle(getCurrentElement());
		borderStyles[1] = BorderUtil.getTopBorderStyle(getCurrentElement());
		borderStyles[2] = BorderUtil.getRightBorderStyle(getCurrentElement());
		borderStyles[3] = BorderUtil.getBottomBorderStyle(getCurrentElement());
		for (int i = 0; i < 4; ++i) {
			borderStyles[i + 4] = borderStyles[i] != 0 ? BorderUtil.getForeColor(getCurrentElement()) : -1;
		}
		borderStyles[8] = getCurrentElement().evaluateMinHeight(this);
		startIndex = ((ElementCellData)getCurrentElement().customData).getFontId();
		rowHeightSum = ((ElementCellData)getCurrentElement().customData).getFontColor();
		colCount = BorderUtil.getBackColor(getCurrentElement());
	}

	private void resetLines2() {
		cellTexts.setSize(0);
		if (cellFonts != null) {
			cellFonts.setSize(0);
		} else {
			cellFonts = new IntList();
		}
		resetTextBuffer();
	}

	private int layoutElement(Element element, int limit, int index, boolean forceCollect) throws ReportException {
		growLimitIndex = -1;
		outlineCols = -1;
		imageLeft = -1;
		if (element.getCustomData() == null) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug("element " + element.getType() + " Pos: " + element.x + " , " + element.y + " , " + element.width + " , " + element.height
					+ " is not positioned");
			}
			return 0;
		}
		setCurrentElement(element);
		loadMetrics();
		resolveIndexTable();
		hasPadding = true;
		pageEnd = 0;
		pageStart = 0;
		collectLines = !colSpanFlag || forceCollect;
		if (colCount == -1) {
			colCount = defaultLineStyle;
		}
		contentHeight = 0;
		maxHeight = 0;

		int height = element.height;
		boolean canGrow = element.isCanGrow();
		FormulaField canGrowFormula = element.getCanGrowFormula();
		int canGrowCount = element.getCanGrowCount();
		int layoutHeight;
		if (cellTruncate) {
			layoutHeight = elementPlacer.layoutElement(element, limit, true);
		} else if (ScalingAttributes.canGrowElement(element) && element.getCanGrowCount() == 0) {
			layoutHeight = elementPlacer.layoutElement(element, limit, true);
		} else {
			element.setCanGrow(true);
			element.setCanGrowFormula(null);
			element.setCanGrowCount(0);
			layoutHeight = elementPlacer.layoutElement(element, limit, true);
			LineAcceptor[] layouters = elementPlacer.layouters;
			LayoutStyle style = null;
			for (int i = 0; i < layouters.length; ++i) {
				LineAcceptor acceptor = layouters[i];
				if (acceptor instanceof LayoutStyle) {
					style = (LayoutStyle)acceptor;
				}
			}
			if (style != null) {
				growLimitIndex = findBreakIndex(canGrow, canGrowCount, style, element.height);
			}
			element.setCanGrow(canGrow);
			element.setCanGrowFormula(canGrowFormula);
			element.setCanGrowCount(canGrowCount);
		}
		if (layoutHeight > 0) {
			firstLine = true;
			resetTextBuffer();
			elementPlacer.writeElement(element);
			if (colSpanFlag || contentHeight != 0 || maxHeight != 0) {
				int rotation = TextPropertyUtils.textRotationOf((TextProperties)getCurrentElement());
				if (rotation == 0) {
					int bottom = currentRowOffset + getCurrentElement().y + contentHeight - cellBaseY;
					if (maxHeight < bottom) {
						maxHeight = bottom;
					}
				} else {
					int bottom = currentRowOffset + getCurrentElement().y + layoutHeight - cellBaseY;
					if (maxHeight < bottom) {
						maxHeight = bottom;
					}
				}
				if (element.type == 36 && 3 == ((FieldElement)element).resolveTextInterpretation(this)) {
					if (cachedImage != null) {
						int x = element.x;
						int y = element.y;
						int width = element.width;
						int elementHeight = element.height;
						addImage(cachedImage, x, y, width, layoutHeight, element, null, false);
						cachedImage = null;
						return element.y + layoutHeight;
					}
				}
				flushText(imageTop, true);
				if (rotation == 0) {
					layoutHeight = Math.max(contentHeight, element.height);
				}
				return element.y + layoutHeight;
			}
			MergedCell cell = findCell(element, rowOffset, 2);
			if (cell != null) {
				cell.bottomLine = getOrCreateLine(rowOffset + element.height, 2);
				if (cell.bottomLine != cell.topLine) {
					applyBorders(cell);
				} else {
					removeCell(cell, 2);
				}
			}
			return element.y + element.height;
		}
		// nothing was laid out, only the hyperlink is added
		String url = element.evaluateHyperlinkUrl(this);
		if (url != null && url.trim().length() == 0) {
			url = null;
		}
		if (url != null) {
			addLink(element.x, element.y, element.width, layoutHeight, element, null);
		}
		return 0;
	}

	@Override
	public void addChunk(LayoutChunk chunk, int parentAlignX, int parentAlignY, int maxWidth) {
		switch (chunk.getBaseWidth()) {
			case 1: {
				LayoutTextElement textElement = (LayoutTextElement)chunk;
				LayoutFont font = textElement.getFont();
				FontStyleKey fontRef = textElement.getFontRef();
				int fontId = resolveFontId(font, fontRef.getColor(), fontRef.getStyle());
				String text = textElement.getText();
				if (text.length() == 0 && imageLeft != -1) {
					return;
				}
				boolean first = textElement.isFirst();
				if (firstLine) {
					if (currentStyle != null) {
						cellTop = currentStyle.getValue(crossTabRow, crossTabColumn, crossTabStyle);
						IndexTable table = getComponentFormats().get(getCurrentElement());
						if (table != null) {
							cellRight = table.getValue(crossTabRow, crossTabColumn, crossTabStyle);
							cellLeft = cellRight - cellTop - 1;
						}
						if (cellLeft < 0) {
							cellLeft = 0;
						}
					} else {
						cellTop = startIndex;
						cellLeft = rowHeightSum;
						cellRight = cellTop + cellLeft + 1;
					}
					cellBaseY = getCurrentElement().y + currentRowOffset;
				}
				if (!firstLine && (!first || !multiCell)) {
					if ("mergecells".equals(layoutMode)) {
						int lineHeight = font.getAscent() + font.getDescent() + font.getLeading();
						if (maxHeight < lineHeight) {
							maxHeight = lineHeight;
						}
						if (growLimitIndex == -1 || outlineCols <= growLimitIndex) {
							cellHeights.set(cellHeights.size() - 1, maxHeight);
						}
					}
					if (imageLeft != -1 && fontId == imageLeft) {
						if (borderFlag && first && textOverride.length() > 0) {
							text = textOverride + text;
						}
						if (collectLines) {
							int size = cellTexts.size();
							if (size > 0) {
								String last = cellTexts.elementAt(size - 1);
								cellTexts.setElementAt(last + text, size - 1);
							}
						} else {
							textBuffer.append(text);
						}
						return;
					} else {
						if (collectLines) {
							cellFonts.addElement(fontId);
						}
						if (first && borderFlag && textOverride.length() == 1) {
							text = textOverride + text;
						} else {
							for (; pageStart > 0; --pageStart) {
								text = '\n' + text;
							}
							for (; pageEnd > 0; --pageEnd) {
								text = "\n\n" + text;
							}
						}
					}
				} else {
					maxHeight = font.getAscent() + font.getDescent() + font.getLeading();
					imageTop = fontId;
					firstLine = false;
					if ("mergecells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols < growLimitIndex)) {
						cellHeights.set(cellHeights.size() - 1, maxHeight);
					}
				}
				if (collectLines) {
					cellTexts.addElement(text);
				} else {
					if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1 || text.indexOf('\u0009') != -1) {
						text = normalizeNewlines(text);
					}
					textBuffer.append(text);
				}
				imageLeft = fontId;
				break;
			}
			case 2: {
				LayoutParagraph paragraph = (LayoutParagraph)chunk;
				inTextMode = paragraph.isInTextMode();
				borderFlag = paragraph.hasBorder();
				textOverride = paragraph.getTextOverride();
				newParagraph = paragraph.isNewParagraph();
				++outlineCols;
				multiCell = false;
				if ("multicells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
					multiCell = true;
				} else if (!colSpanFlag && !borderFlag && TextPropertyUtils.textRotationOf((TextProperties)getCurrentElement()) == 0 && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
					multiCell = true;
				}
				if (inTextMode || multiCell) {
					if (inTextMode) {
						cellBottom = collectLines ? 51 : 11;
					} else {
						flushText(imageTop, false);
						hasPadding = false;
					}
					if ("mergecells".equals(layoutMode)) {
						cellHeights.clear();
						breakIndex = 0;
					}
					resetLines2();
					imageLeft = -1;
				}
				if ("mergecells".equals(layoutMode) && (growLimitIndex == -1 || outlineCols <= growLimitIndex)) {
					++breakIndex;
					cellHeights.add(zeroIndex);
				}
				if (!inTextMode && !multiCell && !borderFlag) {
					if (paragraph.isNewParagraph()) {
						if (collectLines) {
							++pageStart;
						} else {
							if (textBuffer == null) {
								textBuffer = new StringBuffer();
							}
							textBuffer.append('\n');
						}
					} else {
						if (collectLines) {
							++pageEnd;
						} else {
							if (textBuffer == null) {
								textBuffer = new StringBuffer();
							}
							textBuffer.append('\n').append('\n');
						}
						newParagraph = true;
					}
					imageLeft = -1;
				}
				alignment = ("singlecell".equals(layoutMode) ? 0 : maxWidth);
				break;
			}
			case 6: {
				Image image = ((ImageLayout)chunk).getImage();
				int width = ((ImageLayout)chunk).getWidth() * 15;
				int height = ((ImageLayout)chunk).getHeight() * 15;
				addImage(image, parentAlignX + currentY + imageHeight, parentAlignY + (currentX + imageWidth + height), width, height, getCurrentElement(),
					((FieldElement)getCurrentElement()).evaluateToolTipsText(this), true);
				imageLeft = -1;
				break;
			}
			default:
				imageLeft = -1;
				break;
		}
	}

	String normalizeNewlines(String text) {
		this.cleanBuffer.setLength(0);
		boolean newlinesFound = false;
		boolean shouldAppendNewline = false;
		char lastCharacter = ' ';
		for (int i = 0; i < text.length(); i++) {
			char previousCharacter = lastCharacter;
			lastCharacter = text.charAt(i);
			switch (lastCharacter) {
				case '\t':
					// tabs are written as spaces
					lastCharacter = ' ';
				default:
					newlinesFound = false;
					shouldAppendNewline = false;
					this.cleanBuffer.append(lastCharacter);
					break;
				case '\n':
				case '\r':
					// a \r\n or \n\r pair is written as a single '\n'
					if (newlinesFound) {
						if ((previousCharacter == '\r' || previousCharacter == '\n') && previousCharacter != lastCharacter) {
							// second character of the pair, skip it
							newlinesFound = false;
							continue;
						}
					} else {
						newlinesFound = true;
					}
					shouldAppendNewline = true;
					break;
			}
			if (shouldAppendNewline) {
				this.cleanBuffer.append('\n');
			}
		}
		return this.cleanBuffer.toString();
	}

	private int resolveFontId(LayoutFont font, int color, int style) {
		if (id != 0) {
			return ((XlsRenderer)getParentRenderer()).resolveFontId(font, color, style);
		}
		int styleFlag = (style & 4) != 0 ? 1 : 0;
		return fontMetricsProvider().findOrAddFont(color, font.getName(), styleFlag, (style & 8) != 0, style & 3, font.getSize());
	}

	private void layoutCrossTab(CrossTab tab, int maxWidth, IndexTable table, int start) {
		int width = crossTabWidth(tab);
		if (maxWidth < width) {
			BaseUtils.warning("crosstab width > max width: " + width + " : " + maxWidth);
			return;
		}
		int count = (maxWidth - tab.x) / width;
		int[] positions = new int[count + 1];
		for (int k = 0; k < positions.length; ++k) {
			positions[k] = start + k * width;
		}
		table.appendDimension(positions, true);
	}

	private void resolveIndexTable() {
		currentStyle = findIndexTable(getCurrentElement(), true);
	}

	private IndexTable findIndexTable(Object component, boolean useFormatMap) {
		if (useFormatMap) {
			if (componentFormatMap() == null) {
				return null;
			}
			return componentFormatMap().get(component);
		}
		if (getComponentFormats() == null) {
			return null;
		}
		return getComponentFormats().get(component);
	}

	private static class CellInfo {

		private int row = -1;

		private int column;

		private int endPosition;

		private int columnSpan;

		CellInfo(int row, int column) {
			this.row = row;
			this.column = column;
		}


		private int cellSize;

		private int dy;

		private int heightFactor;
	}

	static class IndexTable {

		private int value;

		private int[] dim1;

		private int[][] dim2;

		private int[][][] dim3;

		private int depth;

		private boolean resolved = false;

		private int extraDepth;

		private int resolvedIndex;

		IndexTable(int depth) {
			this.depth = depth;
		}

		IndexTable copyTable() {
			IndexTable copy = new IndexTable(depth);
			copy.extraDepth = extraDepth;
			switch (depth + extraDepth) {
				case 0:
					copy.value = value;
					break;
				case 1:
					copy.dim1 = new int[dim1.length];
					for (int i = 0; i < dim1.length; ++i) {
						copy.dim1[i] = dim1[i];
					}
					break;
				case 2:
					copy.dim2 = new int[dim2.length][dim2[0].length];
					for (int i = 0; i < dim2.length; ++i) {
						for (int j = 0; j < dim2[i].length; ++j) {
							copy.dim2[i][j] = dim2[i][j];
						}
					}
					break;
				case 3:
					copy.dim3 = new int[dim3.length][dim3[0].length][dim3[0][0].length];
					for (int i = 0; i < dim3.length; ++i) {
						for (int j = 0; j < dim3[i].length; ++j) {
							for (int k = 0; k < dim3[i][j].length; ++k) {
								copy.dim3[i][j][k] = dim3[i][j][k];
							}
						}
					}
					break;
				default:
					throw new RuntimeException("depth not supporrted " + depth);
			}
			return copy;
		}

		void appendDimension(int[] values, boolean extra) {
			switch (depth) {
				case 0:
					dim1 = values;
					break;
				case 1:
					dim2 = new int[dim1.length][values.length];
					for (int i = 0; i < dim1.length; ++i) {
						for (int j = 0; j < values.length; ++j) {
							dim2[i][j] = dim1[i] + values[j];
						}
					}
					dim1 = null;
					break;
				case 2:
					dim3 = new int[dim2.length][dim2.length == 0 ? 0 : dim2[0].length][values.length];
					for (int i = 0; i < dim2.length; ++i) {
						for (int j = 0; j < dim2[i].length; ++j) {
							for (int k = 0; k < values.length; ++k) {
								dim3[i][j][k] = dim2[i][j] + values[k];
							}
						}
					}
					dim2 = (int[][])null;
					break;
				default:
					throw new RuntimeException("depth is not supported " + depth);
			}
			if (extra) {
				++extraDepth;
			} else {
				++depth;
			}
		}

		void applyIndexes(ColumnBounds bounds) {
			if (resolved) {
				return;
			}
			switch (depth + extraDepth) {
				case 0:
					resolvedIndex = value = bounds.indexOf(value);
					break;
				case 1:
					if (dim1.length == 0) {
						throw new RuntimeException("length=0");
					}
					for (int i = 0; i < dim1.length; ++i) {
						int index = bounds.indexOf(dim1[i]);
						dim1[i] = index;
					}
					resolvedIndex = dim1[0];
					break;
				case 2:
					if (dim2.length == 0 || dim2[0].length == 0) {
						throw new RuntimeException("length=0");
					}
					for (int i = 0; i < dim2.length; ++i) {
						for (int j = 0; j < dim2[i].length; ++j) {
							int index = bounds.indexOf(dim2[i][j]);
							dim2[i][j] = index;
						}
					}
					resolvedIndex = dim2[0][0];
					break;
				case 3:
					for (int i = 0; i < dim3.length; ++i) {
						for (int j = 0; j < dim3[i].length; ++j) {
							for (int k = 0; k < dim3[i][j].length; ++k) {
								int index = bounds.indexOf(dim3[i][j][k]);
								dim3[i][j][k] = index;
							}
						}
					}
					resolvedIndex = dim3[0][0][0];
					break;
				default:
					throw new RuntimeException("depth not supported " + depth);
			}
			resolved = true;
		}

		int getIndex() {
			if (resolved) {
				return resolvedIndex;
			}
			throw new RuntimeException("can't calculate index");
		}

		private int getValue(int reportIndex, int sectionIndex, int expectedDepth) {
			if (expectedDepth != depth) {
				throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
			}
			switch (depth) {
				case 0:
					throw new RuntimeException("unknown value");
				case 1: {
					int i;
					if (reportIndex != -1) {
						i = reportIndex;
						if (sectionIndex != -1) {
							throw new RuntimeException("error in section index");
						}
					} else {
						if (sectionIndex == -1) {
							throw new RuntimeException("error in index");
						}
						i = sectionIndex;
					}
					int entry = dim1[i];
					return entry;
				}
				case 2: {
					int i;
					if (reportIndex != -1) {
						i = reportIndex;
						if (sectionIndex != -1) {
							int entry = dim2[i][sectionIndex];
							return entry;
						}
						throw new RuntimeException("error in section index");
					}
					throw new RuntimeException("error in report index");
				}
			}
			throw new RuntimeException("depth not supported " + depth);
		}

		private int[] getRow(int reportIndex, int sectionIndex, int expectedDepth) {
			Object o = null;
			if (expectedDepth != depth) {
				throw new RuntimeException("false value of depth: " + depth + " : " + expectedDepth);
			}
			switch (depth + extraDepth) {
				case 0:
				case 1:
					throw new RuntimeException("xls export: the value of depth is not valid: " + (depth + extraDepth));
				case 2: {
					int i;
					if (reportIndex != -1) {
						i = reportIndex;
						if (sectionIndex != -1) {
							throw new RuntimeException("error in section index");
						}
					} else {
						if (sectionIndex == -1) {
							throw new RuntimeException("error in index");
						}
						i = sectionIndex;
					}
					int[] row = dim2[i];
					return row;
				}
				case 3: {
					int i;
					if (reportIndex != -1) {
						i = reportIndex;
						if (sectionIndex != -1) {
							int[] row = dim3[i][sectionIndex];
							return row;
						}
						throw new RuntimeException("error in section index");
					}
					throw new RuntimeException("error in report index");
				}
			}
			throw new RuntimeException("depth not supported " + (depth + extraDepth));
		}

	}

	class CellStyle
	{
		private boolean visible = false;

		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;

		private int rawLeft, rawTop, rawRight, rawBottom;

		int leftOffset, topOffset, rightOffset, bottomOffset;

		CellStyle()
		{
		}

		CellStyle( CellStyle style )
		{
			set( style.rawLeft, style.rawTop, style.rawRight, style.rawBottom, style.left, style.top, style.right,
				 style.bottom, style.visible, style.leftOffset, style.topOffset, style.rightOffset, style.bottomOffset );
		}

		CellStyle( int left, int top, int right, int bottom, int lineIndex, boolean visible, int offset )
		{
			set( left, top, right, bottom, lineIndex, visible, offset );
		}

		/**
		 * Applies one line index to all four sides and one offset to all four offsets.
		 */
		private void set( int left, int top, int right, int bottom, int lineIndex, boolean visible, int offset )
		{
			set( left, top, right, bottom, lineIndex, lineIndex, lineIndex, lineIndex, visible, offset, offset, offset,
				 offset );
		}

		private void set( int left, int top, int right, int bottom, int left2, int top2, int right2,
						  int bottom2, boolean visible, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom )
		{
			this.left = left2;
			this.top = top2;
			this.right = right2;
			this.bottom = bottom2;

			this.rawLeft = left;
			this.rawTop = top;
			this.rawRight = right;
			this.rawBottom = bottom;

			this.visible = visible;

			this.leftOffset = offsetLeft;
			this.topOffset = offsetTop;
			this.rightOffset = offsetRight;
			this.bottomOffset = offsetBottom;
		}

		void copyTo( CellStyle style )
		{
			style.set( this.rawLeft, this.rawTop, this.rawRight, this.rawBottom, this.left, this.top, this.right,
					   this.bottom, this.visible, this.leftOffset, this.topOffset, this.rightOffset, this.bottomOffset );
		}

		/**
		 * A visible style returns the raw value. Otherwise the raw value is mapped through
		 * mapLineStyle with that side's offset, and the other three getters follow the same rule.
		 */
		int getLeft()
		{
			if( visible )
			{
				return rawLeft;
			}
			return mapLineStyle( rawLeft, leftOffset );
		}

		int getTop()
		{
			if( visible )
			{
				return rawTop;
			}
			return mapLineStyle( rawTop, topOffset );
		}

		int getRight()
		{
			if( visible )
			{
				return rawRight;
			}
			return mapLineStyle( rawRight, rightOffset );
		}

		int getBottom()
		{
			if( visible )
			{
				return rawBottom;
			}
			return mapLineStyle( rawBottom, bottomOffset );
		}
	}

	class ExcelCell
	{
		private static final int VCELL = 1;
		private static final int BG = 2;
		private static final int LINE = 3;

		private int kind;

		int startRow;
		int startCol;

		int firstRow;
		int endRow;

		RowNode topLine;
		RowNode bottomLine;

		private int absStartRow;
		private int absEndRow;

		private int spanStart;
		private int spanEnd;

		int placedTop, placedBottom, placedLeft, placedRight;

		// absolute pos and size
		int top;
		int height;

		boolean wrapped;

		int id = -1;

		/*
		 * contains format: style, alignment, font info
		 */
		private CellFormat parentFormat;
		private LayoutBuffer layoutInfo;
		CellStyle fill;
		String url;
		boolean link;
		private boolean spanned;

		ExcelCell( CellFormat cellFormat, int id, int startRow, int startCol, int top, int height, int kind,
				   String url, boolean link )
		{
			this.parentFormat = cellFormat;
			this.id = id;
			this.startRow = startRow;
			this.startCol = startCol;
			this.top = top;
			this.height = height;
			this.kind = kind;
			this.url = url;
			this.link = link;
		}

		/**
		 * top and bottom must not be null, because position and size come from their y values. For
		 * example, lines at 1000 and 1450 give top 1000 and height 450.
		 */
		ExcelCell( CellFormat cellFormat, int id, int startRow, int startCol, RowNode top, RowNode bottom, int kind,
				   String url, boolean link )
		{
			this.parentFormat = cellFormat;
			this.id = id;

			this.startRow = startRow;
			this.startCol = startCol;

			this.topLine = top;
			this.bottomLine = bottom;

			this.kind = kind;

			this.top = top.y;
			this.height = bottom.y - top.y;
			this.url = url;
			this.link = link;
		}

		/**
		 * r is tested against rows firstRow..spanEnd and c against columns startRow..absEndRow,
		 * both end-exclusive.
		 */
		private boolean containsPoint( int r, int c )
		{
			if( r >= firstRow && r < spanEnd )
			{
				if( c >= startRow && c < absEndRow )
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * True when this cell lies entirely inside the given cell. Its first corner must be inside
		 * it, and its end row and end column must not go past the given cell's ends.
		 */
		boolean covers( ExcelCell cell )
		{
			if( cell.containsPoint( firstRow, startRow ) && spanEnd <= cell.spanEnd && absEndRow <= cell.absEndRow )
			{
				return true;
			}

			return false;
		}

		/**
		 * Merging would lose content if any slot in the range belongs to another cell that is not
		 * a merged entry. It would also lose a set border lying inside the range, which is why the
		 * first column and first row are excluded from the border tests.
		 */
		private boolean hasConflict( CellSlot[][] list, SpanState[][] borders, SpanState[][] rightStates )
		{
			int startIndex = getRelativeRow( startRow );
			int endIndex = getRelativeRow( startCol );

			for( int row = firstRow; row < endRow; row++ )
			{
				for( int col = startIndex; col < endIndex; col++ )
				{
					if( list[row][col] != null && this != list[row][col].cell
						&& !isMergedEntry( list[row][col].cell ) )
					{
						return true;
					}

					if( borders != null && col != startIndex && borders[row][col] != null && borders[row][col].isSet() )
					{
						return true;
					}
					if( rightStates != null && row != firstRow && rightStates[row][col] != null
						&& rightStates[row][col].isSet() )
					{
						return true;
					}
				}
			}
			return false;
		}

		private void disconnect()
		{
			if( XlsRenderer.this.id != 0 )
			{
				cellGrid = ( (XlsRenderer)getParentRenderer() ).cellGrid;
			}

			int startIndex = getRelativeRow( startRow );
			int endIndex = getRelativeRow( startCol );

			for( int row = firstRow; row < endRow; row++ )
			{
				for( int col = startIndex; col < endIndex; col++ )
				{
					// Every slot in the range must already exist. Only slots still owned by this
					// cell are marked as disconnected.
					if( this == cellGrid[row][col].cell )
					{
						cellGrid[row][col].connected = false;
					}
				}
			}
		}

		private void connect( int midH, int midV, int startH, int startV )
		{
			// midH..midV are relative columns and startH..startV are rows, both end-exclusive.
			// Adding baseRowOffset turns the columns into absolute ones, so both corners can be
			// checked against this cell's area before anything is written.
			if( !containsPoint( startH, midH + baseRowOffset )
				|| !containsPoint( startV - 1, midV - 1 + baseRowOffset ) )
			{
				throw new RuntimeException( "invalid cell dimensions" );
			}

			// Sub renderers work on the parent's grids, and their own fields are pointed at them.
			if( XlsRenderer.this.id != 0 )
			{
				XlsRenderer r = (XlsRenderer)getParentRenderer();
				cellGrid = r.cellGrid;
				bottomGrid = r.bottomGrid;
				bottomBorders = r.bottomBorders;
			}

			// the first slot of the merged range is marked
			cellGrid[startH][midH].dirty = true;

			for( int row = startH; row < startV; row++ )
			{
				for( int col = midH; col < midV; col++ )
				{
					cellGrid[row][col].connected = true;

					// borders inside the merged range are removed
					if( col < midV - 1 )
					{
						if( bottomGrid[row][col + 1] != null )
						{
							bottomGrid[row][col + 1].lineCount = 0;
						}
					}
					if( row < startV - 1 )
					{
						if( bottomBorders[row + 1][col] != null )
						{
							bottomBorders[row + 1][col].lineCount = 0;
						}
					}
				}
			}
			// After a merge, the span fields hold the merged range. Columns are stored as absolute
			// values, rows as relative ones.
			absStartRow = midH + baseRowOffset;
			absEndRow = midV + baseRowOffset;
			spanStart = startH;
			spanEnd = startV;
		}

		void setStyle( CellStyle style )
		{
			fill = style;
		}

		String getUrl()
		{
			return url;
		}

		boolean isLink()
		{
			return link;
		}

		void setLink( boolean link )
		{
			this.link = link;
		}

		void setSpanned( boolean spanned )
		{
			this.spanned = spanned;
		}

		boolean isSpanned()
		{
			return spanned;
		}
	}

	class NumericEntry extends ExcelCell
	{
		Object value;
		int valueType;
		int format;
		boolean wrapText;

		private int textIndex;
		int sortKey;
		int alignment;
		int rotation;
		int fontSize;
		private boolean shrink;
		private int sortIndex;

		NumericEntry( CellFormat cellFormat, Object value, int valueType, int format, int id, int startRow,
					  int startCol, int top, int height, String url, boolean link, boolean wrap )
		{
			super( cellFormat, id, startRow, startCol, top, height, ExcelCell.VCELL, url, link );
			this.value = value;
			this.valueType = valueType;
			this.format = format;
			this.wrapText = wrap;
		}

		NumericEntry( CellFormat cellFormat, Object value, int valueType, int format, int id, int startRow,
					  int startCol, RowNode top, RowNode bottom, String url, boolean link )
		{
			super( cellFormat, id, startRow, startCol, top, bottom, ExcelCell.VCELL, url, link );
			this.value = value;
			this.valueType = valueType;
			this.format = format;
			this.url = url;
		}

		/**
		 * valueType -1731 marks this kind of entry for applyRows and assignLines. Here indentation
		 * is passed as the end column.
		 */
		NumericEntry( int format, int id, int startRow, int level, int indentation, int top, int height, String url,
					  boolean link )
		{
			super( null, id, startRow, indentation, top, height, ExcelCell.VCELL, url, link );
			this.valueType = -1731;
			this.format = format;
			this.sortKey = level;
		}

		private void setTextIndex( int row )
		{
			textIndex = row;
		}

		private void setSortIndex( int index )
		{
			sortIndex = index;
		}

		private int getSortIndex()
		{
			return sortIndex;
		}
	}

	private void reset()
	{
		resetRows();
		resetCells();
	}

	private void resetRows()
	{
		// Sub renderers share the parent's line list and create it there if it does not exist yet.
		// Only the renderer with id 0 clears it.
		if( id != 0 )
		{
			// sub renderers share the row list of the parent renderer
			if( ( (XlsRenderer)getParentRenderer() ).columnSizes == null )
			{
				( (XlsRenderer)getParentRenderer() ).columnSizes = new ObjectList();
			}
			columnSizes = ( (XlsRenderer)getParentRenderer() ).columnSizes;
		}
		else
		{
			columnSizes.clear();
			currentRow = null;
		}
	}

	private void resetCells()
	{
		// Only the renderer with id 0 clears the cell and image lists.
		if( id == 0 )
		{
			cellElements.clear();
			if( imageElements != null )
			{
				imageElements.clear();
			}
		}
	}

	/**
	 * Removes a row line that lies close below the previous one if the cells that use it can be moved to the previous line.
	 *
	 * @param addHeights whether the y positions of the remaining rows are added to the row heights
	 */
	private void mergeRows( boolean addHeights )
	{
		int index = -1;
		RowNode previous = null;
		for( int i = 0; i < columnSizes.size(); i++ )
		{
			RowNode line = (RowNode)columnSizes.elementAt( i );
			// A line used only as a top (depth 1) that lies less than 150 below a line used only
			// as a bottom (depth 2) is folded into that line. This only happens if replaceLine
			// could move at least one cell onto it.
			if( i != 0 && previous.depth == 2 && line.depth == 1 && line.y > previous.y && line.y - previous.y < 150
				&& replaceLine( line, previous ) )
			{
				// Decrementing i keeps the loop on the element that moved into this slot.
				columnSizes.removeElementAt( i-- );
			}
			else
			{
				index++;
				if( addHeights )
				{
					rowHeights.addElement( line.y );
				}
				line.index = index;
				line.depthLevel = 0;
				line.endCol = 0;
				previous = line;
			}
		}
	}

	/**
	 * Returns false without changing anything if an image entry uses the line. Otherwise it
	 * repoints every cell edge to the replacement and returns true only if some cell used the
	 * line.
	 */
	private boolean replaceLine( RowNode line, RowNode replacement )
	{
		boolean replaced = false;
		if( imageElements != null )
		{
			for( int i = 0; i < imageElements.size(); i++ )
			{
				NumericEntry entry = imageElements.get( i );
				if( entry.topLine == line )
				{
					return false;
				}
				if( entry.bottomLine == line )
				{
					return false;
				}
			}
		}
		for( int i = 0; i < cellElements.size(); i++ )
		{
			ExcelCell cell = cellElements.get( i );
			if( cell.topLine == line )
			{
				cell.topLine = replacement;
				replaced = true;
			}
			if( cell.bottomLine == line )
			{
				cell.bottomLine = replacement;
				replaced = true;
			}
		}
		return replaced;
	}

	/**
	 * A null list counts as not having a single row.
	 */
	private boolean hasSingleRow()
	{
		if( columnSizes != null && columnSizes.size() == 1 )
		{
			return true;
		}
		return false;
	}

	private void indexRows()
	{
		int index = -1;
		RowNode previous = null;
		for( int i = 0; i < columnSizes.size(); i++ )
		{
			RowNode line = (RowNode)columnSizes.elementAt( i );
			// Same closeness rule as mergeRows, but the line is kept and snapped onto the previous
			// y. It shares the previous index and adds no row height.
			if( i != 0 && previous.depth == 2 && line.depth == 1 && line.y > previous.y && line.y - previous.y < 150 )
			{
				line.y = previous.y;
			}
			else
			{
				index++;
				rowHeights.addElement( line.y );
			}
			line.index = index;
			previous = line;
		}
		for( int i = 0; i < cellElements.size(); i++ )
		{
			applyRows( cellElements.get( i ) );
		}
		if( imageElements != null )
		{
			for( NumericEntry entry : imageElements )
			{
				applyRows( entry );
			}
		}
		firstRow = 0;
		// index is the last line index, so the row count is one less than the number of distinct
		// lines. For example, 3 lines give rows 0..1, that is 2 rows. A single line still yields 1
		// row.
		rowCount2 = index;
		if( rowCount2 == 0 )
		{
			rowCount2 = 1;
		}
	}

	/**
	 * Converts the row lines of a cell into row indexes and updates the used column range.
	 */
	private void applyRows( ExcelCell cell )
	{
		// Replaces the cell's line references with row indexes and clears the references, so it
		// must run once per cell after all lines are indexed. Here startRow is used as the first
		// column and startCol as the end column.
		if( cell.topLine == null || cell.bottomLine == null )
		{
			BaseUtils.error( "cell position not defined" );
		}
		cell.spanStart = cell.firstRow = cell.topLine.index;
		// A bottom line with a next node is replaced by that node before its index is taken.
		if( cell.bottomLine.next != null )
		{
			cell.bottomLine = cell.bottomLine.next;
		}
		cell.spanEnd = cell.endRow = cell.bottomLine.index;
		cell.bottomLine = null;
		cell.topLine = null;
		cell.absStartRow = cell.startRow;
		cell.absEndRow = cell.startCol;
		int endCol = cell.startCol;
		int maxCol = endCol;
		switch( cell.kind )
		{
			case ExcelCell.VCELL:
			{
				NumericEntry entry = (NumericEntry)cell;
				// A -1731 entry whose start and end columns are equal still claims one column in
				// the used range.
				if( entry.valueType == -1731 && entry.startRow == entry.startCol )
				{
					maxCol = entry.startCol + 1;
				}
				break;
			}
			case ExcelCell.LINE:
			{
				// With horizontal set, the line is forced onto the single column startRow and
				// counts as one column. Otherwise it is forced onto one row.
				if( ( (LineCell)cell ).horizontal )
				{
					if( endCol != cell.startRow )
					{
						BaseUtils.warning( "Excel export: line is not vertical" );
						endCol = cell.startRow;
					}
					maxCol = endCol + 1;
				}
				else if( cell.firstRow != cell.endRow )
				{
					BaseUtils.warning( "Excel export: line is not horizontal" );
					cell.endRow = cell.firstRow;
				}
				cell.absEndRow = endCol;
				break;
			}
			default:
				break;
		}
		// baseRowOffset starts at 255 and shrinks to the smallest start column, and alphaOffset
		// grows to the largest end column. The grids span alphaOffset - baseRowOffset columns.
		if( cell.startRow < baseRowOffset )
		{
			baseRowOffset = cell.startRow;
		}
		if( maxCol > alphaOffset )
		{
			alphaOffset = maxCol;
		}
	}

	/**
	 * Reuses the grids if they are large enough, otherwise creates new ones.
	 */
	private void initGrids()
	{
		int columns = alphaOffset - baseRowOffset;
		// Reuse is decided on cellGrid alone. The two border grids are assumed to have been
		// allocated alongside it at the sizes below.
		if( cellGrid != null && cellGrid.length >= rowCount2 && cellGrid[0].length >= columns )
		{
			for( int row = 0; row < cellGrid.length; row++ )
			{
				for( int col = 0; col < cellGrid[row].length; col++ )
				{
					if( cellGrid[row][col] != null )
					{
						cellGrid[row][col].refresh();
					}
				}
			}
			for( int row = 0; row < bottomBorders.length; row++ )
			{
				for( int col = 0; col < bottomBorders[row].length; col++ )
				{
					if( bottomBorders[row][col] != null )
					{
						bottomBorders[row][col].refresh();
					}
				}
			}
			for( int row = 0; row < bottomGrid.length; row++ )
			{
				for( int col = 0; col < bottomGrid[row].length; col++ )
				{
					if( bottomGrid[row][col] != null )
					{
						bottomGrid[row][col].refresh();
					}
				}
			}
		}
		else
		{
			cellGrid = new CellSlot[rowCount2][columns];
			// The extra row in bottomBorders and the extra column in bottomGrid leave room for the
			// row + 1 and col + 1 edge indexes that connect writes.
			bottomBorders = new SpanState[rowCount2 + 1][columns];
			bottomGrid = new SpanState[rowCount2][columns + 1];
		}
	}

	/**
	 * Maps a y position to a shared row line. A position within 80 of an existing line reuses that
	 * line, so 560 joins a line at 500. Otherwise a new line is inserted so the list stays sorted
	 * by y. Sub renderers delegate to the parent, so all renderers share one line list.
	 */
	private RowNode getOrCreateLine( int ypos, int depthLevel )
	{
		RowNode child = null;
		RowNode parent;

		if( id == 0 )
		{
			if( columnSizes == null )
			{
				columnSizes = new ObjectList();
			}
			parent = (RowNode)lineIndex.get( ypos );
			if( parent == null )
			{
				int row = columnSizes.size() - 1;

				for( ; row >= 0; row-- )
				{
					child = (RowNode)columnSizes.elementAt( row );
					// lines within the threshold are treated as the same line
					if( ypos < child.y - 80 )
					{
						continue;
					}
					if( ypos <= child.y + 80 )
					{
						// Depth is a bit set of the roles the line plays: 1 for a top line, 2 or 7
						// for a bottom line. A line used both ways ends up as 3.
						child.depth |= depthLevel;
						if( currentRow == null || currentRow.y < child.y )
						{
							currentRow = child;
						}
						lineIndex.put( ypos, child );
						return child;
					}
					break;
				}

				parent = new RowNode( ypos );
				parent.depth = depthLevel;

				lineIndex.put( ypos, parent );

				if( row == columnSizes.size() - 1 )
				{
					columnSizes.addElement( parent );
				}
				else
				{
					columnSizes.insertElementAt( parent, row + 1 );
				}
			}
		}
		else
		{
			parent = ( (XlsRenderer)getParentRenderer() ).getOrCreateLine( ypos, depthLevel );
			if( currentRow == null || currentRow.y < parent.y )
			{
				currentRow = parent;
			}
		}

		// currentRow always ends up as the line with the greatest y seen so far.
		if( currentRow == null || parent.y > currentRow.y )
		{
			currentRow = parent;
		}
		return parent;
	}

	/**
	 * Spanned cells do not share a bottom line. Each one gets a node under its top line, kept in
	 * bottomLines ordered by the parent's y. Cells with the same top line share one node, whose y
	 * is lowered to the smallest bottom.
	 */
	private void assignLines( NumericEntry cell )
	{
		cell.topLine = getOrCreateLine( cell.top, 1 );

		int pos = 2;
		if( cell.valueType == -1731 )
		{
			// For -1731 entries the depth becomes 7 instead of 2, so their bottom lines never
			// match the exact depth 2 that mergeRows and indexRows look for.
			pos += 5;
		}

		if( cell.isSpanned() )
		{
			int bottomLineY = cell.top + cell.height;

			for( int i = 0; i < bottomLines.size(); i++ )
			{
				RowNode node = (RowNode)bottomLines.elementAt( i );
				RowNode node2 = node.getParent();
				if( cell.topLine.y < node2.y )
				{
					cell.bottomLine = new RowNode( bottomLineY, cell.topLine );
					bottomLines.insertElementAt( cell.bottomLine, i );
					return;
				}

				if( cell.topLine == node2 )
				{
					node.y = Math.min( bottomLineY, node.y );
					cell.bottomLine = node;
					return;
				}
			}
			cell.bottomLine = new RowNode( bottomLineY, cell.topLine );
			bottomLines.addElement( cell.bottomLine );
		}
		else
		{
			cell.bottomLine = getOrCreateLine( cell.top + cell.height, pos );
		}
	}

	private void addCell( ExcelCell cell, int band )
	{
		// band must be 0..2, and each band list is created when first used.
		if( bandLists[band] == null )
		{
			bandLists[band] = new ObjectList();
		}
		bandLists[band].addElement( cell );
	}

	private boolean removeCell( ExcelCell cell, int band )
	{
		// Returns false when the band has no list yet.
		return bandLists[band] != null ? bandLists[band].removeElement( cell ) : false;
	}

	/**
	 * Sets the right border of the cells in one column over a range of rows.
	 *
	 * @param lineIndex the line style
	 * @param angle the border index
	 * @param startRow the first row
	 * @param column the column
	 * @param length the number of rows
	 */
	private void fillHorizontalEdges( int lineIndex, int angle, int startRow, int column, int length )
	{
		// Line style 0 or border index -1 means there is no border, so nothing is written.
		if( lineIndex != 0 && angle != -1 )
		{
			int endRow = startRow + length;
			for( int row = startRow; row < endRow; row++ )
			{
				setEdge( bottomGrid, row, column, lineIndex, angle );
			}
		}
	}

	/**
	 * Sets the bottom border of the cells in one row over a range of columns.
	 *
	 * @param lineIndex the line style
	 * @param angle the border index
	 * @param row the row
	 * @param startColumn the first column
	 * @param length the number of columns
	 */
	private void fillVerticalEdges( int lineIndex, int angle, int row, int startColumn, int length )
	{
		if( lineIndex != 0 && angle != -1 )
		{
			int endColumn = startColumn + length;
			for( int col = startColumn; col < endColumn; col++ )
			{
				setEdge( bottomBorders, row, col, lineIndex, angle );
			}
		}
	}

	private void setEdge( SpanState[][] grid, int r, int c, int li, int br )
	{
		// Edge entries are created on demand, and a later call overwrites the earlier style and
		// index.
		if( grid[r][c] == null )
		{
			grid[r][c] = new SpanState();
		}
		grid[r][c].lineCount = li;
		grid[r][c].index = br;
	}

	private void updateEdges()
	{
		// Cells are placed before image entries.
		for( int i = 0; i < cellElements.size(); i++ )
		{
			placeElement( cellElements.get( i ) );
		}

		if( imageElements != null )
		{
			for( int i = 0; i < imageElements.size(); i++ )
			{
				addValueCell( imageElements.get( i ) );
			}
		}
	}

	/**
	 * width used for the columns behind the last known column width
	 */
	private int defaultColumnWidth = -1;

	/**
	 * Writes an element into the cell grid over its region. Columns run from startRow up to startCol
	 * (exclusive) and rows from firstRow up to endRow (exclusive). Columns are converted with
	 * getRelativeRow before indexing the grid.
	 */
	private void placeElement( ExcelCell ee )
	{
		//top
		int dataRow = ( ee ).placedTop = ( ee ).firstRow;

		//bottom
		int dataCol = ( ee ).placedBottom = ( ee ).endRow;

		//rowspan
		int sheetRows = ( ee ).endRow - ( ee ).firstRow;

		//left
		( ee ).placedLeft = ( ee ).startRow;

		//right
		( ee ).placedRight = ( ee ).startCol;

		//colspan
		int sheetCols = ( ee ).startCol - ( ee ).startRow;

		//region [left; right - 1] and [top; bottom - 1]
		int leftXIndex = getRelativeRow( ( ee ).startRow );
		int rightXIndex = getRelativeRow( ( ee ).startCol );

		if ( leftXIndex < 0 || leftXIndex > alphaOffset - baseRowOffset
				|| rightXIndex < 0 || rightXIndex > alphaOffset - baseRowOffset )
		{
			BaseUtils.error( "xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
		}

		// Line elements only set border state and never occupy grid slots.
		if ( ( ee ).kind == 3 )
		{
			LineCell le = (LineCell) ee;
			if ( le.horizontal )
			{
				fillHorizontalEdges( le.lineIndex, le.id, dataRow, leftXIndex, sheetRows );
			}
			else
			{
				fillVerticalEdges( le.lineIndex, le.id, dataRow, leftXIndex, sheetCols );
			}

		}
		else
		{

			// An element starting at the column bound has no slot and is rejected.
			if ( ( ee ).startRow == alphaOffset )
			{
				BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
				return;
			}

			// The start slot is always created and marked dirty. That is what makes buildOutputCells
			// write the element's value there and write the other rows of the left column as empty
			// merged cells.
			if ( cellGrid[dataRow][leftXIndex] == null )
			{
				cellGrid[dataRow][leftXIndex] = new CellSlot();
			}

			//by default the slot where the element starts is preferred
			cellGrid[dataRow][leftXIndex].dirty = true;

			if ( ( ee ).topLine == ( ee ).bottomLine
					&& ( ( ee ).kind == 1 && ( (NumericEntry) ee ).valueType == -1731 ) )
			{
				for ( int i = leftXIndex; i < rightXIndex; i++ )
				{
					if ( cellGrid[dataRow][leftXIndex] == null )
					{
						cellGrid[dataRow][leftXIndex] = new CellSlot();
					}
					cellGrid[dataRow][leftXIndex].cell = ee;
				}
			}
			boolean locatedFirst = false;

			for ( int dataIndex = dataRow; dataIndex < dataCol; dataIndex++ )
			{
				for ( int x = leftXIndex; x < rightXIndex; x++ )
				{
					if ( cellGrid[dataIndex][x] == null )
					{
						cellGrid[dataIndex][x] = new CellSlot();
						assignCell( ee, dataRow, leftXIndex, dataIndex, x );

					}
					else
					{
						if ( cellGrid[dataIndex][x].cell != null )
						{
							if ( locatedFirst )
							{
								if ( cellGrid[dataIndex][x].cell.covers( ( ee ) ) )
								{
									cellGrid[dataIndex][x].cell.url = ( ee ).url;
									cellGrid[dataIndex][x].cell.setLink( ( ee ).isLink() );

								}
							}
							else
							{
								assignCell( ee, dataRow, leftXIndex, dataIndex, x );
							}
						}
						else
						{
							assignCell( ee, dataRow, leftXIndex, dataIndex, x );
						}
					}

					if ( ee.id != -1 )
					{
						if ( ee.kind != 3 )
						{

							cellGrid[dataIndex][x].index = ee.id;

							// Inside its region the element covers its own inner edges. Vertical border state is
							// cleared on every column but the first, and horizontal border state on every row
							// but the first.
							if ( x > leftXIndex )
							{
								if ( bottomGrid[dataIndex][x] != null )
								{
									bottomGrid[dataIndex][x].refresh();
								}
							}
							if ( dataIndex > dataRow )
							{
								if ( bottomBorders[dataIndex][x] != null )
								{
									bottomBorders[dataIndex][x].refresh();
								}
							}

						}
					}

				} //x

			}
		}

	}

	private void assignCell( ExcelCell ee, int dataRow, int leftXIndex, int dataIndex, int x )
	{
		// In singlecell mode only the left column of the region points to the element, and in oneline
		// and linebreak mode only the top row does. In any other mode every slot does.
		if ( "singlecell".equals( layoutMode ) )
		{
			if ( x != leftXIndex )
			{
				return;
			}
		}
		else if ( "oneline".equals( layoutMode ) || "linebreak".equals( layoutMode ) )
		{
			if ( dataIndex != dataRow )
			{
				return;
			}
		}
		cellGrid[dataIndex][x].cell = ee;
	}

	/**
	 * Registers an image element at the grid slot of its top left corner.
	 * @param ee the element
	 */
	private void addValueCell( ExcelCell ee )
	{
		//top
		int dataRow = ( ee ).placedTop = ( ee ).firstRow;

		//bottom
		( ee ).placedBottom = ( ee ).endRow;

		//left
		( ee ).placedLeft = ( ee ).startRow;

		//right
		( ee ).placedRight = ( ee ).startCol;

		//region [left; right - 1] and [top; bottom - 1]
		int leftXIndex = getRelativeRow( ( ee ).startRow );
		int rightXIndex = getRelativeRow( ( ee ).startCol );

		if ( leftXIndex < 0 || leftXIndex > alphaOffset - baseRowOffset
				|| rightXIndex < 0 || rightXIndex > alphaOffset - baseRowOffset )
		{
			BaseUtils.error( "xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex );
		}

		if ( ( ee ).startRow == alphaOffset )
		{
			BaseUtils.error( "invalid index of layout cell: element could not be proceeded" );
			return;
		}

		// A region whose right column lies left of its start is rejected before any slot is touched.
		if ( rightXIndex < leftXIndex )
		{
			BaseUtils.error( "invalid index of layout cell: " + leftXIndex + "," + rightXIndex );
			return;
		}

		// An element without rows sets lastRow just below its row.
		if( ee.firstRow == ee.endRow)
		{
			lastRow = dataRow+1;
		}

		//References
		if ( cellGrid[dataRow][leftXIndex] == null )
		{
			cellGrid[dataRow][leftXIndex] = new CellSlot();
		}
		if ( cellGrid[dataRow][leftXIndex].children == null )
		{
			cellGrid[dataRow][leftXIndex].children = new ArrayList<NumericEntry>();
		}
		// Images are kept apart from cell so they never take over slots of the region.
		// buildOutputCells writes them in a second pass.
		cellGrid[dataRow][leftXIndex].children.add( (NumericEntry) ee );

	}

	/**
	 * For each non-line element whose region conflicts, shrinks it to one rectangle of slots it
	 * still holds and reconnects it there.
	 */
	private void layoutElements()
	{
		for ( int index = 0; index < cellElements.size(); index++ )
		{
			ExcelCell element = cellElements.get( index );

			SpanState[][] bottomMatrix = null;

			if ( element.kind != 3 )
			{

				// Only merged elements are also checked against vertical borders inside their region.
				if ( element.kind == 2 )
				{
					bottomMatrix = bottomGrid;
				}

				SpanState[][] rightBorders = bottomBorders;

				if ( element.hasConflict( cellGrid, bottomMatrix, rightBorders ) )
				{

					if ( element.placedTop != element.firstRow || element.placedLeft != element.startRow )
					{
						BaseUtils.error( "xls export : values are not initialised" );
					}

					int dataRow = element.firstRow;

					int columnIndex = getRelativeRow( element.startRow );

					//check whether the element itself or an image is located in its top left slot
					boolean topLeft = cellGrid[dataRow][columnIndex].cell == element
							|| cellGrid[dataRow][columnIndex].cell.kind == 1
									&& ( (NumericEntry) cellGrid[dataRow][columnIndex].cell ).valueType == -1731;

					// If another element took the start slot, the largest remaining rectangle anywhere in
					// the region is used. If none remains, the element stays disconnected.
					if ( !topLeft )
					{
						Rectangle rectangle = findLargestSpan( element, false, true, bottomMatrix, rightBorders );

						element.disconnect();
						if ( rectangle != null )
						{
							// connect takes the column range first, then the row range.
							element.connect( rectangle.x, rectangle.x + rectangle.width, rectangle.y, rectangle.y + rectangle.height );
						}
					}
					else
					{
						int rightXIndex = getRelativeRow( element.startCol );
						// Otherwise the span grows from the start slot, and the counts left in rowTopLimit and
						// rowBottomLimit give its size.
						measureSpan( element, element.firstRow, columnIndex, element.endRow - 1, rightXIndex - 1, bottomMatrix,
												 rightBorders );

						element.disconnect();
						element.connect( columnIndex, columnIndex + rowTopLimit, element.firstRow, element.firstRow + rowBottomLimit );

					}

				}
			}

		}
	}

	/**
	 * Fills the list of rows with the chains of the output cells created from the cell grid
	 */
	private void buildOutputCells()
	{
		if ( blocks == null )
		{
			blocks = new ObjectList();
		}
		else
		{
			blocks.clear();
		}

		// One entry per row lets insertCell index by row. Rows still null at the end are removed.
		for ( int k = firstRow; k < rowCount2; k++ )
		{
			blocks.addElement( null );
		}

		for ( int firstRelYIndex = firstRow; firstRelYIndex < rowCount2; firstRelYIndex++ )
		{
			boolean dataHeight = firstRelYIndex >= rowCount2 - 1;
			int currentSheetIndex = 0;
			int spacing0 = 0;
			// These are the row's top and bottom positions. The last known row uses its top for both.
			if ( firstRelYIndex < rowHeights.size() )
			{
				currentSheetIndex = rowHeights.elementAt( firstRelYIndex );
				if ( firstRelYIndex < rowHeights.size() - 1 )
				{
					spacing0 = rowHeights.elementAt( firstRelYIndex + 1 );
				}
				else
				{
					spacing0 = currentSheetIndex;
				}

			}

			for ( int firstRelXIndex = baseRowOffset; firstRelXIndex < alphaOffset; firstRelXIndex++ )
			{
				boolean dataWidth = firstRelXIndex >= alphaOffset - 1;
				int columnIndex = getRelativeRow( firstRelXIndex );
				CellSlot current = cellGrid[firstRelYIndex][columnIndex];
				SpanState rightBorder = bottomGrid[firstRelYIndex][columnIndex];
				SpanState minCore = bottomBorders[firstRelYIndex][columnIndex];
				ExportCell e;

				if ( current != null && current.cell != null && current.connected )
				{
					// Only the left column of a connected cell produces output, giving one ExportCell per
					// row.
					if ( firstRelXIndex != current.cell.placedLeft )
					{
						continue;
					}
					// The border run is collected once at the top row and reused by the rows below.
					if ( firstRelYIndex == current.cell.placedTop )
					{
						int leftXIndex = current.cell.placedRight - current.cell.placedLeft;
						int rightXIndex = current.cell.placedBottom - current.cell.placedTop;
						current.cell.layoutInfo = createRunInfo( firstRelYIndex, columnIndex, leftXIndex, rightXIndex );
					}
					// The layout info's dirty flag marks the cell's last row.
					if ( firstRelYIndex == current.cell.placedBottom - 1 )
					{
						current.cell.layoutInfo.dirty = true;
					}
					else
					{
						current.cell.layoutInfo.dirty = false;
					}

					current.cell.layoutInfo.columnCount = getTopSize( firstRelYIndex, columnIndex );
					current.cell.layoutInfo.count = getTopIndex( firstRelYIndex, columnIndex );
					markTopDirty( firstRelYIndex, columnIndex );
					current.cell.layoutInfo.colMark = getTopSize( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
					current.cell.layoutInfo.cursor = getTopIndex( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
					markTopDirty( firstRelYIndex, columnIndex + current.cell.layoutInfo.size );
					int[] level = computeRunArray( current.cell.layoutInfo, current.cell.parentFormat, current.index );

					int valueType = 0;
					int pos = 0;

					// Slots other than the start slot are written as merged continuation cells without a
					// value.
					switch ( current.dirty ? current.cell.kind : 2 )
					{
						case 2:
							e = new ExportCell( currentSheetIndex, spacing0, level, 21, null, current.cell.getUrl(),
									current.cell.isLink(), false );
							break;
						case 1:
							valueType = ( (NumericEntry) current.cell ).valueType;
							e = new ExportCell( currentSheetIndex, spacing0, level, valueType,
									( (NumericEntry) current.cell ).value, ( (NumericEntry) current.cell ).getUrl(),
									( (NumericEntry) current.cell ).isLink(), ( (NumericEntry) current.cell ).wrapText );

							e.sstIndex = ( (NumericEntry) current.cell ).format;
							// Images held in cell are not written here. Images are only written from children in
							// the second pass.
							if ( valueType == -1731 )
							{
								BaseUtils.error( "xls export: image reference found" );

								continue;
							}
							break;
						default:
							continue;
					}

					if ( current.cell != null )
					{
						e.hidden = current.cell.wrapped;
						// blankCount holds the extra columns and spanCount the extra rows. spanCount is set
						// only on the start slot and is never negative.
						e.blankCount = current.cell.layoutInfo.size - 1;
					}
					e.col = firstRelXIndex;
					if ( current.dirty )
					{
						e.spanCount = current.cell.placedBottom - current.cell.placedTop - 1;

						if ( e.spanCount < 0 && pos == 0 )
						{
							e.spanCount = 0;
						}
					}
					else
					{
						e.wrapText = false;
					}

				}
				else
				{
					// An empty slot still yields a style cell if it has a style index, or a border on its
					// left or top edge that a neighbour has not already painted.
					boolean rightBorderSet = rightBorder != null && !rightBorder.active
							&& ( rightBorder.lineCount != 0 ) && rightBorder.index != -1;
					boolean bottomBorderSet = minCore != null && !minCore.active && minCore.lineCount != 0
							&& minCore.index != -1;
					boolean bottomRightBorderSet = false;
					// On the last row the border below is read from the next row of bottomBorders, and on
					// the last column the border to the right from the next column of bottomGrid. Both
					// arrays therefore need one more row or column than the grid. When both apply, only the
					// row below is checked.
					if ( dataHeight )
					{
						minCore = bottomBorders[firstRelYIndex + 1][columnIndex];
						bottomRightBorderSet = minCore != null && minCore.lineCount != 0
								&& minCore.index != -1;

					}
					else if ( !bottomRightBorderSet && dataWidth )
					{
						rightBorder = bottomGrid[firstRelYIndex][columnIndex + 1];
						bottomRightBorderSet = rightBorder != null && rightBorder.lineCount != 0
								&& rightBorder.index != -1;
					}
					int allocatedIndex = current != null ? current.index : -1;
					if ( allocatedIndex == -1 && !rightBorderSet && !bottomBorderSet && !bottomRightBorderSet )
					{
						continue;
					}
					borderPainter.set( getTopSize( firstRelYIndex, columnIndex ),
							getBottomSize( firstRelYIndex, columnIndex ), getTopSize( firstRelYIndex, columnIndex + 1 ),
							getBottomSize( firstRelYIndex + 1, columnIndex ), getTopIndex( firstRelYIndex, columnIndex ),
							getBottomIndex( firstRelYIndex, columnIndex ), getTopIndex( firstRelYIndex, columnIndex + 1 ),
							getBottomIndex( firstRelYIndex + 1, columnIndex ), true, getTopSpan( firstRelYIndex, columnIndex ),
							getBottomSpan( firstRelYIndex, columnIndex ), getTopSpan( firstRelYIndex, columnIndex + 1 ),
							getBottomSpan( firstRelYIndex + 1, columnIndex ) );
					int val = renderBand( borderPainter, allocatedIndex );

					e = new ExportCell( val );
					e.col = firstRelXIndex;
					e.y = currentSheetIndex;
					e.dataIndex = spacing0;

					// Marks the four edges as painted so neighbouring slots do not emit a cell for them
					// again.
					markBorders( firstRelYIndex, columnIndex );

				}

				if ( exportCrossTab )
				{
					e.setOutlineLevel( currentStyleIndex() );
				}

				insertCell( firstRelYIndex, e );

			} //loop by xIndex: creating cells list for one line

		} //loop by yIndex: creating lines list

		// In this second pass, images are added after all regular cells so insertCell can chain them
		// onto a cell at the same column.
		for ( int firstRelYIndex = firstRow; firstRelYIndex < rowCount2; firstRelYIndex++ )
		{

			int ySheet = 0;
			int dataIndex = 0;

			if ( firstRelYIndex < rowHeights.size() )
			{
				ySheet = rowHeights.elementAt( firstRelYIndex );
				if ( firstRelYIndex < rowHeights.size() - 1 )
				{
					dataIndex = rowHeights.elementAt( firstRelYIndex + 1 );
				}
				else
				{
					dataIndex = ySheet;
				}

			}

			for ( int firstRelXIndex = baseRowOffset; firstRelXIndex < alphaOffset; firstRelXIndex++ )
			{

				int columnIndex = getRelativeRow( firstRelXIndex );
				CellSlot current = cellGrid[firstRelYIndex][columnIndex];

				//only the image references are handled here
				if ( current != null && current.children != null )
				{
					for ( int cell = 0; cell < current.children.size(); cell++ )
					{

						NumericEntry element = current.children.get( cell );

						int valueType = element.valueType;

						// Only images are expected in children, and anything else aborts the export.
						if ( valueType != -1731 )
						{
							throw new RuntimeException( "xls export: invalid type " + valueType );
						}
						else
						{
							// As in the first pass, blankCount gets the columns minus one and spanCount the rows
							// minus one. For example, placedLeft 2 and placedRight 5 give blankCount 2.
							int rowSpan = ( ( (ExcelCell) element ).placedRight - ( (ExcelCell) element ).placedLeft ) - 1;
							int colSpan = ( ( (ExcelCell) element ).placedBottom - ( (ExcelCell) element ).placedTop ) - 1;
							Object value = null;
							ExportCell e = new ExportCell( ySheet, dataIndex, null, valueType, value );
							e.sstIndex = element.format;
							e.setCommentId( element.fontSize );
							e.setHyperlinkId( element.rotation );
							e.setMergeCount( element.sortKey );
							e.setMergeSpan( element.alignment );
							e.col = firstRelXIndex;
							e.row = firstRelYIndex;
							e.blankCount = rowSpan;
							e.spanCount = colSpan;
							insertCell( firstRelYIndex, e );

							//rows covered by the image get a blank cell if they are still empty
							for ( int x = firstRelYIndex + 1; x <= ( firstRelYIndex + colSpan ); x++ )
							{
								// Keeps these rows from being removed by the final cleanup.
								if ( blocks.elementAt( x ) == null )
								{
									int spacing;
									ySheet = rowHeights.elementAt( x );
									if ( x < rowHeights.size() - 1 )
									{
										dataIndex = rowHeights.elementAt( x + 1 );
									}
									else
									{
										dataIndex = ySheet;
									}
									spacing = findXfIndex( -1 );
									int[] span = { spacing };

									insertCell( x, new ExportCell( ySheet, dataIndex, span, valueType, value ) );
								}

							}

						}

					} //images

				} //current!=null

			} //loop by xIndex: creating cells list for one line

		} //loop by yIndex: creating lines list

		// Runs backwards so a removal does not shift entries still to be checked.
		for ( int k = blocks.size() - 1; k >= 0; k-- )
		{
			if ( blocks.elementAt( k ) == null )
			{
				blocks.removeElementAt( k );
			}
		}
	}

	/**
	 * Inserts e into the chain of the given row, which is linked through owner and kept sorted by
	 * col.
	 */
	private void insertCell( int leftXIndex, ExportCell e )
	{

		ExportCell current = (ExportCell) blocks.elementAt( leftXIndex );

		if ( current != null )
		{
			ExportCell prev = null;

			// A hidden head keeps the flag when a new cell is put before it.
			boolean w = current.hidden;
			while ( current != null )
			{
				if ( e.col < current.col )
				{
					if ( prev == null )
					{
						blocks.setElementAt( e, leftXIndex );
						if ( w )
						{
							e.hidden = true;
						}

					}
					else
					{
						prev.owner = e;
						// A hidden new cell passes the flag on to the cell before it.
						if ( e.hidden )
						{
							prev.hidden = true;
						}
					}
					e.owner = current;
					break;
				}
				else if ( e.col != current.col )
				{
					prev = current;
					current = current.owner;
				}
				else
				{
					// At an occupied column only images are chained onto the existing cell, and any other
					// cell is dropped.
					if ( e.getValueType() == -1731 )
					{
						current.addToChain( e );
					}
					break;
				}
			}

			// The end of the chain was reached, so e is appended after the last cell.
			if ( current == null )
			{
				prev.owner = e;
			}
		}
		else
		{
			blocks.setElementAt( e, leftXIndex );
		}
	}

	/**
	 * Collects the border data on the top and on the bottom edge of a cell range.
	 */
	private LayoutBuffer createRunInfo( int dataRow, int columnIndex, int x, int y )
	{

		LayoutBuffer run = new LayoutBuffer();
		run.init( x );
		run.initialized = true;

		// For each of the x columns, counts2 and keys take the border at row dataRow, and counts and
		// bottomIndexes the border at row dataRow + y.
		for ( int index = 0; index < x; index++ )
		{

			run.counts2[index] = getBottomSize( dataRow, columnIndex + index );

			run.keys[index] = getBottomIndex( dataRow, columnIndex + index );
			addRowMarkSpan( dataRow, columnIndex + index );

			run.counts[index] = getBottomSize( dataRow + y, columnIndex + index );
			run.bottomIndexes[index] = getBottomIndex( dataRow + y, columnIndex + index );
			addRowMarkSpan( dataRow + y, columnIndex + index );
			run.size = x;

		}

		return run;
	}

	/**
	 * Marks the borders around the given cell as used.
	 * @param firstRelYIndex the row index
	 * @param firstRelYIndex2 the column index
	 */
	private void markBorders( int firstRelYIndex, int firstRelYIndex2 )
	{
		if ( bottomBorders[firstRelYIndex][firstRelYIndex2] != null )
		{
			bottomBorders[firstRelYIndex][firstRelYIndex2].active = true;
		}
		// Row + 1 and column + 1 rely on the extra row and column of the border arrays.
		if ( bottomBorders[firstRelYIndex + 1][firstRelYIndex2] != null )
		{
			bottomBorders[firstRelYIndex + 1][firstRelYIndex2].active = true;
		}
		if ( bottomGrid[firstRelYIndex][firstRelYIndex2] != null )
		{
			bottomGrid[firstRelYIndex][firstRelYIndex2].active = true;
		}
		if ( bottomGrid[firstRelYIndex][firstRelYIndex2 + 1] != null )
		{
			bottomGrid[firstRelYIndex][firstRelYIndex2 + 1].active = true;
		}
	}

	/**
	 * Finds the start cell of the largest span the element can take.
	 * @param parentCell the element
	 * @param xIndex the border states checked between the columns
	 * @param y the border states checked between the rows
	 * @return the span or null if none is found
	 */
	private Rectangle findLargestSpan( ExcelCell parentCell, boolean t, boolean t2, SpanState[][] xIndex, SpanState[][] y )
	{
		Rectangle swap = null;
		int rowsCount = 0;
		int leftXIndex = getRelativeRow( parentCell.startRow );
		int rightXIndex = getRelativeRow( parentCell.startCol );
		// Every slot held by the element or a merged entry is tried as a start. The strict comparison
		// keeps the first of equal areas, scanning column by column.
		for ( int x = leftXIndex; x < rightXIndex; x++ )
		{
			for ( int dataRow = parentCell.firstRow; dataRow < parentCell.endRow; dataRow++ )
			{
				CellSlot c = cellGrid[dataRow][x];
				if ( parentCell != c.cell && !isMergedEntry( c.cell ) )
				{
					continue;
				}

				int spanCols = measureSpan( parentCell, dataRow, x, parentCell.endRow - 1, rightXIndex - 1, xIndex, y );
				if ( spanCols > rowsCount )
				{
					if ( swap == null )
					{
						swap = new Rectangle();
					}
					rowsCount = spanCols;

					swap.x = x;
					swap.y = dataRow;
					// These must be read at once, because the next measureSpan call overwrites them.
					swap.width = rowTopLimit;
					swap.height = rowBottomLimit;
				}
			}
		}
		return swap;
	}

	/**
	 * returns the largest area of a rectangular span of the element that starts at the given cell
	 */
	private int measureSpan( ExcelCell el, int dataRow, int columnIndex, int bottomIndex, int maxItemIndex,
													 SpanState[][] rightPanelBorders, SpanState[][] bottomPanelBorders )
	{

		int rowsCount = 0;
		rowTopLimit = 0;
		rowBottomLimit = 0;

		int[] maxWidth = new int[bottomIndex - dataRow + 1];

		//for each row: count the slots that still point to this element
		for ( int dataIndex = dataRow; dataIndex <= bottomIndex; dataIndex++ )
		{

			int x = 0;

			// Walks right while the slot still belongs to this element or a merged entry and no set
			// border crosses it. Horizontal borders are ignored on the first row and vertical ones on
			// the first column, because those lie on the span's outer edge.
			for ( x = columnIndex; ( x <= maxItemIndex
					&& ( el == cellGrid[dataIndex][x].cell || isMergedEntry( cellGrid[dataIndex][x].cell ) )
					&& ( dataIndex == dataRow || bottomPanelBorders == null || bottomPanelBorders[dataIndex][x] == null
							|| !bottomPanelBorders[dataIndex][x].isSet() ) )
					&& ( x == columnIndex || rightPanelBorders == null || rightPanelBorders[dataIndex][x] == null
							|| !rightPanelBorders[dataIndex][x].isSet() )
			; x++ )
			{
			}
			maxWidth[dataIndex - dataRow] = x - columnIndex;
		}

		int minWidth = maxWidth[0];

		// Clamps each row to the narrowest row above it, so the widths describe a rectangle anchored
		// at the start slot. For example, widths 3, 4, 2 become 3, 3, 2.
		for ( int k = 1; k <= bottomIndex - dataRow; k++ )
		{
			if ( maxWidth[k] > minWidth )
			{
				maxWidth[k] = minWidth;
			}
			else
			{
				minWidth = maxWidth[k];
			}
		}

		// rowHeights holds row top positions, so a row's height is the difference to the next entry.
		int heightmin = rowHeights.elementAt( dataRow );
		int leftXPos = columnPosition( columnIndex );

		for ( int firstRelYIndex = dataRow; firstRelYIndex <= bottomIndex; firstRelYIndex++ )
		{
			if ( columnSizes.size() <= firstRelYIndex + 1 )
			{
				BaseUtils.error( "invalid size: " + columnSizes.size() + " <= " + ( firstRelYIndex + 1 ) );
				throw new RuntimeException( "invalid size..." );
			}
			int columnWidth = rowHeights.elementAt( firstRelYIndex + 1 );
			int wd2 = columnWidth - heightmin;

			int rightXPos = columnPosition( columnIndex + maxWidth[firstRelYIndex - dataRow] );

			// This is the area, in sheet units, of the rectangle from the start row down to this row.
			// The largest area wins. Its column and row counts are left in rowTopLimit and
			// rowBottomLimit, and the caller must read them before the next call overwrites them. For
			// example, 120 between the column positions and row positions 0 and 40 give 4800.
			int h = ( rightXPos - leftXPos ) * wd2;
			if ( h > rowsCount )
			{
				rowsCount = h;
				rowTopLimit = maxWidth[firstRelYIndex - dataRow];
				rowBottomLimit = ( ( firstRelYIndex + 1 ) - dataRow );
				// With a non-zero id the limits are also copied into the parent renderer's fields.
				if ( id != 0 )
				{

					( (XlsRenderer) getParentRenderer() ).rowTopLimit = rowTopLimit;
					( (XlsRenderer) getParentRenderer() ).rowBottomLimit = rowBottomLimit;
				}
			}

		}

		return rowsCount;
	}

	/**
	 * returns the x position of the given relative column
	 * @param relXIndex int
	 * @return int
	 */
	private int columnPosition( int relXIndex )
	{
		int absoluteXIndex = relXIndex + baseRowOffset;

		int columnSizesize = columnWidths().size() - 1;
		int widthDx;
		if ( absoluteXIndex > columnSizesize )
		{
			// Beyond the last known column, positions continue in steps of defaultColumnWidth. With a
			// last entry of 300 at index 3 and a default of 50, absolute column 5 lies at 400.
			widthDx = columnWidths().elementAt( columnSizesize ) + defaultColumnWidth * ( absoluteXIndex - columnSizesize );
		}
		else
		{
			widthDx = columnWidths().elementAt( absoluteXIndex );
		}

		return widthDx;
	}

	private int renderBand( CellStyle b, int pos )
	{

		int fontRotation = 0;
		int headerFont = 0;
		int parentIndex = 1;
		int field = styleTable.packPatternColors( pos, -1, false );
		int rangeState = 0;
		int lineCount = 0;
		int cutMark2 = -1;
		int allocatedMarks = 0;
		// A pos of -1 means no style index.
		int stateArgument = pos != -1 ? 1 : 0;
		int borderColor = CellStyleRecord.packFontInfo( b.rawLeft, b.rawRight, b.rawTop, b.rawBottom );
		int style = styleTable.packBorderFlags( b.left, b.right, false, false );
		int border = styleTable.packBorderColors( b.top, b.bottom, cutMark2, allocatedMarks, stateArgument );

		return findOrAddStyle( fontRotation, headerFont, parentIndex, rangeState, lineCount, borderColor, style, border,
				field );
	}

	private int[] computeRunArray( LayoutBuffer run, CellFormat format, int styleIndex )
	{
		// A null format yields zeros and false.
		return buildRunArray( run, format != null ? format.ascent : 0, format != null ? format.alignment : 0,
				format != null ? format.fontSize : 0, format != null ? format.fontIndex : 0,
				format != null ? format.bold : false, styleIndex );
	}

	/**
	 * Current format index.
	 */
	private transient int formatIndex = 0;

	/**
	 * Creates the style indexes for each cell of a cell range.
	 * 
	 * @param layoutBuffer the border layout of the cell range
	 * @param startRow first value of the style
	 * @param startCol second value of the style
	 * @param fontSize the font value of the cell format
	 * @param textAlignment the alignment of the cell format
	 * @param isTextWrapped true, if the text is wrapped
	 * @param iBG the background color or -1
	 * @return the style indexes of the cells
	 */
	private int[] computeSpanSizes(LayoutBuffer layoutBuffer, int startRow, int startCol, int fontSize, int textAlignment,
			boolean isTextWrapped, int iBG) {
		int[] indices = new int[layoutBuffer.size];
		int styleIndex;
		int indentLevel = 1;
		int patternColors = -1;
		boolean hasBorder = false;
		int pos3 = styleTable.packPatternColors(iBG, patternColors, hasBorder);
		int pos = CellStyleRecord.encodeCellFormat(fontSize, 0, textAlignment, isTextWrapped);
		int pos2 = CellStyleRecord.defaultBorderFlags();
		int hasBackground = iBG != -1 ? 1 : 0;
		for (int i = 0; i < layoutBuffer.size; i++) {
			int firstColumnCount = 0;
			int firstCell = -1;
			int lastColumnCount = 0;
			int lastCell = -1;
			int iTop = 0;
			int topBorderStyle = -1;
			int iBottom = 0;
			int bottomBorderStyle = -1;
			int leftIndent = -1;
			int rightIndent = 0;
			boolean hasLeft = false;
			boolean hasRight = false;
			// Only the first cell carries the start column count and cell, and only the last
			// carries colMark and cursor. A single cell range gets both.
			if (i == 0) {
				firstColumnCount = layoutBuffer.columnCount;
				firstCell = layoutBuffer.count;
			}
			if (i == layoutBuffer.size - 1) {
				lastColumnCount = layoutBuffer.colMark;
				lastCell = layoutBuffer.cursor;
			}
			// Top values are read only after the buffer was initialized, and bottom values only
			// when it is dirty. Otherwise 0 and -1 are used.
			if (layoutBuffer.initialized) {
				iTop = layoutBuffer.counts2[i];
				topBorderStyle = layoutBuffer.keys[i];
			}
			if (layoutBuffer.dirty) {
				iBottom = layoutBuffer.counts[i];
				bottomBorderStyle = layoutBuffer.bottomIndexes[i];
			}
			int align = CellStyleRecord.packFontInfo(firstColumnCount, lastColumnCount, iTop, iBottom);
			int indentValue = styleTable.packBorderFlags(firstCell, lastCell, hasLeft, hasRight);
			int iBorder = styleTable.packBorderColors(topBorderStyle, bottomBorderStyle, leftIndent, rightIndent,
					hasBackground);
			// Equal parameter sets share one style record, so repeated cells reuse an index.
			styleIndex = findOrAddStyle(startRow, startCol, indentLevel, pos, pos2, align, indentValue, iBorder, pos3);
			indices[i] = styleIndex;
		}
		return indices;
	}

	/**
	 * Returns the index of a matching style record; adds a new one if none matches. Style indexes start at 15.
	 */
	private int findOrAddStyle(int startRow, int startCol, int indentLevel, int cellFormat, int defaultFlags,
			int fontInfo, int borderFlags, int borderColors, int patternColors) {
		ObjectList rowList = getRowList2();
		for (int i = 0; i < rowList.size(); i++) {
			CellStyleRecord elementStyle = (CellStyleRecord) rowList.elementAt(i);
			if (elementStyle.matches(startRow, startCol, indentLevel, cellFormat, defaultFlags, fontInfo, borderFlags,
					borderColors, patternColors)) {
				// Style record i of the list is reported as index i + 15, so the first record
				// added gets 15 and the fifth gets 19; callers must not treat the return value as
				// a list position.
				return i + 15;
			}
		}
		rowList.addElement(new CellStyleRecord(startRow, startCol, indentLevel, cellFormat, defaultFlags, fontInfo,
				borderFlags, borderColors, patternColors));
		// The new record is the last element, so its index is size - 1 + 15, the same offset as a
		// match.
		return rowList.size() - 1 + 15;
	}

	/**
	 * Adds all border lines of a cell range.
	 * 
	 * @param style
	 *            the border attributes
	 * @param left
	 *            the left cell range
	 * @param right
	 *            the right cell range
	 */
	private void addBorders(CellStyle style, int left, int right, RowNode startRow, RowNode endRow, boolean wrapped) {
		addBorderLines(style, left, right, startRow, endRow, wrapped, true, true, false);
	}

	private void addBorderLines(CellStyle style, int left, int right, RowNode startRow, RowNode endRow, boolean wrapped,
			boolean top, boolean bottom, boolean inner) {
		if (style == null) {
			return;
		}
		boolean inline = startRow == endRow;
		// Inner borders go to container 1 and outer borders to container 2.
		int borderLevel = inner ? 1 : 2;
		// On a single row that also gets a bottom line, the top line is skipped, so only one
		// horizontal line is added for that row.
		if (top && (!bottom || !inline) && style.rawTop != 0) {
			LineCell cell = new LineCell(style.top, style.getTop(), left, right, startRow, startRow);
			cell.horizontal = false;
			cell.wrapped = wrapped;
			addCell(cell, borderLevel);
		}
		if (!inline) {
			if (style.rawLeft != 0) {
				LineCell cell = new LineCell(style.left, style.getLeft(), left, left, startRow, endRow);
				cell.horizontal = true;
				cell.wrapped = wrapped;
				addCell(cell, borderLevel);
			}
			if (style.rawRight != 0) {
				LineCell cell = new LineCell(style.right, style.getRight(), right, right, startRow, endRow);
				cell.horizontal = true;
				cell.wrapped = wrapped;
				addCell(cell, borderLevel);
			}
		}
		if (bottom && style.rawBottom != 0) {
			LineCell cell = new LineCell(style.bottom, style.getBottom(), left, right, endRow, endRow);
			cell.horizontal = false;
			cell.wrapped = wrapped;
			addCell(cell, borderLevel);
		}
	}

	/**
	 * Adds the border lines of a cell with style.
	 * 
	 * @param cell the cell
	 */
	private void applyBorders(ExcelCell cell) {
		CellStyle fill = cell.fill;
		if (fill != null) {
			addBorders(fill, cell.startRow, cell.startCol, cell.topLine, cell.bottomLine, cell.wrapped);
		}
	}

	private int getBottomSize(int level, int index) {
		int bottomSize = 0;
		// A missing entry means no border: size 0, index -1 and span 0.
		if (bottomBorders[level][index] != null) {
			bottomSize = bottomBorders[level][index].lineCount;
		}
		return bottomSize;
	}

	private int getBottomIndex(int level, int index) {
		int bottomIndex = -1;
		if (bottomBorders[level][index] != null) {
			bottomIndex = bottomBorders[level][index].index;
		}
		return bottomIndex;
	}

	private int getBottomSpan(int level, int index) {
		int bottomSpan = 0;
		if (bottomBorders[level][index] != null) {
			bottomSpan = bottomBorders[level][index].count;
		}
		return bottomSpan;
	}

	private int getTopSize(int level, int index) {
		int topSize = 0;
		if (bottomGrid[level][index] != null) {
			topSize = bottomGrid[level][index].lineCount;
		}
		return topSize;
	}

	private int getTopIndex(int level, int index) {
		int topIndex = -1;
		if (bottomGrid[level][index] != null) {
			topIndex = bottomGrid[level][index].index;
		}
		return topIndex;
	}

	private int getTopSpan(int level, int index) {
		int topSpan = 0;
		if (bottomGrid[level][index] != null) {
			topSpan = bottomGrid[level][index].count;
		}
		return topSpan;
	}

	/**
	 * Entries that are missing are left alone; only existing ones are marked active.
	 */
	private void markTopDirty(int level, int index) {
		if (bottomGrid[level][index] != null) {
			bottomGrid[level][index].active = true;
		}
	}

	private void addRowMarkSpan(int level, int index) {
		if (bottomBorders[level][index] != null) {
			bottomBorders[level][index].active = true;
		}
	}

	private void flushText(int horizontalAlignment, boolean mergeCells2) {
		int verticalAlignment = 0;
		String text = null;
		int totalStringLength = 0;
		int fontMetricCode = 49;
		if (collectLines) {
			// Nothing is added when no text was collected; the buffers are already empty.
			if (cellTexts.size() == 0) {
				return;
			}
			IntList list = cellFonts.size() != 0 ? cellFonts : null;
			verticalAlignment = addSharedString(cellTexts, list, false);
			for (int i = 0; i < cellTexts.size(); i++) {
				totalStringLength += cellTexts.elementAt(i).length();
			}
			fontMetricCode = textWidthCode(cellTexts);
		} else {
			if (textBuffer.length() == 0) {
				return;
			}
			text = textBuffer.toString();
		}
		CellFormat format = new CellFormat(formatIndex,
				TextPropertyUtils.textRotationOf((TextProperties) getCurrentElement()), horizontalAlignment,
				fontMetricCode);
		int endRow = maxHeight;
		int height = maxHeight;
		if ("mergecells".equals(layoutMode)) {
			int totalHeight = 0;
			if (cellHeights != null) {
				for (int i = 0; i < cellHeights.size(); i++) {
					totalHeight += cellHeights.get(i).intValue();
				}
				// The summed row heights override the cell height only above 255. Example: heights
				// 120 and 200 give 320, so endRow and height become 320. A breakIndex above 1
				// alone only sets the flag.
				if (totalHeight > 0xff || breakIndex > 1) {
					format.bold = true;
					if (totalHeight > 0xff) {
						endRow = totalHeight;
						height = totalHeight;
					}
				}
			}
		} else if ("linebreak".equals(layoutMode)) {
			format.bold = true;
		}
		if (mergeCells2) {
			// Distance from the cell start to the element bottom. The cell is stretched to it only
			// when it reaches further than the computed end row.
			int relY = rowOffset + getCurrentElement().getHeight() - cellBaseY;
			if (relY > endRow) {
				endRow = relY;
			}
		}
		int endCol = cellRight;

		StyleCell styleCell = (StyleCell) getCurrentElement().customData;
		NumericEntry cell = new NumericEntry(format, text, cellBottom, verticalAlignment, colCount, cellTop, endCol,
				cellBaseY, endRow, getCurrentElement().evaluateHyperlinkUrl(this), styleCell.isVisible(), false);

		// Only when cells are both merged and single are element types 35 and 36 marked as
		// spanned.
		if (cellsMerged && cellsSingle) {
			switch (getCurrentElement().type) {
				case 35:
				case 36:
					cell.setSpanned(true);
					break;
				default:
					break;
			}
		}
		// The text cell goes into the default container and into container 2.
		addCell(cell);
		addCell(cell, 2);

		cell.setTextIndex(maxHeight);
		// The sort index is set only when the merged height exceeds 255.
		if ("mergecells".equals(layoutMode) && height > 0xff) {
			cell.setSortIndex(height);
		}

		boolean twoLineTop = false;
		int topBorderStyle = hasPadding ? BorderUtil.getTopBorderStyle(getCurrentElement()) : 0;
		int bottomBorderStyle = mergeCells2 ? BorderUtil.getBottomBorderStyle(getCurrentElement()) : 0;
		int leftBorderStyle = BorderUtil.getLeftBorderStyle(getCurrentElement());
		int rightBorderStyle = BorderUtil.getRightBorderStyle(getCurrentElement());
		int color2 = BorderUtil.getForeColor(getCurrentElement());
		int minHeight = getCurrentElement().evaluateMinHeight(this);

		borderPainter.set(leftBorderStyle, topBorderStyle, rightBorderStyle, bottomBorderStyle, color2, twoLineTop,
				minHeight);
		addBorders(borderPainter, cellTop, cellRight, cell.topLine, cell.bottomLine, false);
		// The next cell starts below this one. In merge mode the advance uses the possibly
		// stretched end row, otherwise maxHeight.
		if ("mergecells".equals(layoutMode)) {
			cellBaseY += endRow;
			contentHeight += endRow;
		} else {
			cellBaseY += maxHeight;
			contentHeight += maxHeight;
		}

		// If no new paragraph follows, an empty cell of maxHeight is added below the text cell.
		// Both base y and content height advance a second time.
		if (!newParagraph) {
			NumericEntry cell2 = new NumericEntry(format, null, 21, 0, colCount, cellTop, cellRight, cellBaseY,
					maxHeight, getCurrentElement().evaluateHyperlinkUrl(this), styleCell.isVisible(), false);

			addCell(cell2);
			addCell(cell2, 2);
			// The filler cell below keeps only the left and right lines. This avoids a second top
			// or bottom line inside the element.
			borderPainter.rawTop = 0;
			borderPainter.rawBottom = 0;
			addBorders(borderPainter, cellTop, cellRight, cell2.topLine, cell2.bottomLine, false);
			cellBaseY += maxHeight;
			contentHeight += maxHeight;
		}
		// Buffers are cleared after the cells are built, so the next flush starts empty.
		if (collectLines) {
			if (cellFonts != null) {
				cellFonts.clear();
			}
			if (cellTexts != null) {
				cellTexts.clear();
			}
		} else if (textBuffer != null) {
			textBuffer.setLength(0);
		}
	}

	/**
	 * Creates a background cell for the background color and the borders of a component.
	 * 
	 * @param element the component
	 * @param format the y position of the cell
	 * @param type cell container index
	 * @return the background cell or null
	 */
	private MergedCell createCellBackground(ReportComponent element, int format, int type) {
		int fillIndex;
		int bottomColor;
		int topBorderStyle = 0;
		int bottomBorderStyle = 0;
		int leftBorderStyle = 0;
		int rightBorderStyle = 0;
		int minHeight = 0;
		MergedCell cell = null;

		// Components without custom data get no background cell.
		if (element.customData == null) {
			return null;
		}
		if (element instanceof Element) {
			bottomColor = BorderUtil.getBackColor((Element) element);
			int fillColor = BorderUtil.getForeColor((Element) element);
			// A fully transparent color becomes -1, meaning no color. Otherwise the alpha byte is
			// stripped; 0xFF336699 becomes 0x336699.
			if (ColorUtil.getAlpha(fillColor) == 0) {
				fillIndex = -1;
			} else {
				fillIndex = fillColor & 0xffffff;
			}
			topBorderStyle = BorderUtil.getTopBorderStyle((Element) element);
			bottomBorderStyle = BorderUtil.getBottomBorderStyle((Element) element);
			leftBorderStyle = BorderUtil.getLeftBorderStyle((Element) element);
			rightBorderStyle = BorderUtil.getRightBorderStyle((Element) element);
			minHeight = ((Element) element).evaluateMinHeight(this);
		} else {
			bottomColor = element.evaluateBackColor(this);
			fillIndex = -1;
		}

		int fillIndex2;
		if (ColorUtil.getAlpha(bottomColor) == 0) {
			fillIndex2 = -1;
		} else {
			fillIndex2 = bottomColor & 0xffffff;
		}

		// A background cell is created when the back color is visible, or when the fore color is
		// visible and at least one border style is set.
		if (fillIndex2 != -1 || (fillIndex != -1 && (topBorderStyle != 0 || bottomBorderStyle != 0
				|| leftBorderStyle != 0 || rightBorderStyle != 0))) {
			cell = new MergedCell(null, fillIndex2, -1, -1, format, -1);
			CellStyle cellStyle = new CellStyle(leftBorderStyle, topBorderStyle, rightBorderStyle, bottomBorderStyle,
					fillIndex, false, minHeight);
			cell.setStyle(cellStyle);
		}
		if (cell != null) {
			applyFormats(cell, element);
			// The background cell's top line is looked up or created from the y position passed as
			// format.
			cell.topLine = getOrCreateLine(format, 1);
			addCell(cell, type);
		}
		return cell;
	}

	/**
	 * Moves the cells of all cell containers into the element lists.
	 * 
	 * @return the number of moved cells
	 */
	private int collectPendingElements() {
		// Only the root renderer (id 0) moves and writes cells; sub renderers always return 0.
		if (id == 0) {
			if (cellElements.size() != 0) {
				// Cells left from an earlier block stop the move. Nothing is moved and the
				// containers stay filled.
				BaseUtils.error("xls export: element container size: " + cellElements.size());
				return 0;
			} else if (imageElements != null && imageElements.size() != 0) {
				BaseUtils.error("xls export: image container size: " + imageElements.size());
				return 0;
			} else {
				int sectionElements = 0;
				for (int i = 0; i < bandLists.length; i++) {
					ObjectList section = bandLists[i];
					sectionElements += section != null ? section.size() : 0;
				}
				// This is only logged; the move still proceeds.
				if (currentRow == null && sectionElements > 0) {
					BaseUtils.error("xls export: invalid section state row = null");
				}
				ExcelCell cell;
				for (int i = 0; i < bandLists.length; i++) {
					ObjectList section = bandLists[i];
					int size = section != null ? section.size() : 0;
					if (size != 0) {
						if (cellElements == null) {
							cellElements = new ArrayList<ExcelCell>();
						}
						if (hasImage && imageElements == null) {
							imageElements = new ArrayList<NumericEntry>();
						}

						for (int l = 0; l < section.size(); l++) {
							cell = (ExcelCell) section.elementAt(l);
							if (isMergedEntry(cell)) {
								imageElements.add((NumericEntry) cell);
							} else {
								cellElements.add(cell);
							}
						}
						// Containers are emptied after their cells are moved, so no cell is moved
						// twice.
						section.clear();
					}
				}
				// This is the count taken before the move, which equals the number of moved cells.
				return sectionElements;
			}
		}
		return 0;
	}

	/**
	 * Data size for storing layout information.
	 * 
	 * @return the number of cells in all cell containers
	 */
	private int getDataSize() {
		int sectionElements = 0;
		for (int i = 0; i < bandLists.length; i++) {
			ObjectList section = bandLists[i];
			sectionElements += section != null ? section.size() : 0;
		}
		return sectionElements;
	}

	/**
	 * Lays out and writes the collected cells.
	 * 
	 * @param resetBuffers true, if the writing can be postponed
	 */
	private void flushPending(boolean resetBuffers) {
		// When writing may be postponed and the content is a single line, only autoHeight is set.
		// Cells stay in their containers for a later call.
		if (resetBuffers && isSingleLine()) {
			autoHeight = true;
		} else {
			int length = collectPendingElements();
			if (id == 0 && length != 0) {
				if (rowHeights == null) {
					rowHeights = new IntList();
				} else {
					rowHeights.clear();
				}
				lineIndex.clear();

				if (cellsMerged && cellsSingle && bottomLines.size() != 0) {
					RowNode n;
					for (int i = 0; i < bottomLines.size(); i++) {
						n = (RowNode) bottomLines.elementAt(i);
						RowNode p = n.getParent();
						int index = columnSizes.indexOf(p);
						if (index < columnSizes.size() - 1) {
							RowNode n1 = (RowNode) columnSizes.elementAt(index + 1);
							// A bottom line more than 80 units above the next column node, where
							// that node has no parent, becomes a node of its own in the column
							// list. Otherwise the next node is chained behind it. Example: n.y =
							// 100 and n1.y = 200 inserts n; n1.y = 170 appends n1 to n.
							if (n1.y > n.y + 80 && n1.parent == null) {
								columnSizes.insertElementAt(n, index + 1);
							} else {
								n.append2(n1);
							}
						} else {
							columnSizes.addElement(n);
						}
					}
				}
				// Row distribution runs only in merge mode, and row span layout only when an image
				// element was found. The remaining steps always run in this order before the rows
				// are written.
				if ("mergecells".equals(layoutMode)) {
					distributeRows();
				}
				if (hasImage) {
					layoutRowSpans();
				}
				finalizeLines();
				resetGrid();
				updateEdges();
				layoutElements();
				buildOutputCells();

				writeRows(blocks.size(), true);
				cellElements.clear();
				if (imageElements != null) {
					imageElements.clear();
				}
				if (columnSizes != null) {
					columnSizes.clear();
				}
				// The row chain and image flag are reset so the next block starts empty.
				currentRow = null;
				hasImage = false;
				if (cellsMerged && cellsSingle) {
					bottomLines.clear();
				}
			}
		}
	}

	@Override
	protected void onRenderPart(RenderBand band, boolean z) throws ReportException {
		if (currentRow != null) {
			// Containers are cut back to the sizes saved in colBorders, which drops cells added
			// since then.
			restoreElementCounts(colBorders);
		}
		if (currentSection4 != null) {
			// The section background cell is taken out of container 0. If it is missing, this is
			// logged only in debug mode.
			removeElement2(currentSection4, 0);
		}
	}

	private void removeElement2(ExcelCell cell, int container) {
		if (bandLists[container] == null) {
			if (BaseUtils.isDebug()) {
				BaseUtils.debug("empty cell container");
			}
		} else {
			// A cell not found in the container is only reported in debug mode.
			int index = bandLists[container].indexOf(cell);
			if (index == -1) {
				if (BaseUtils.isDebug()) {
					BaseUtils.debug("element cell not found");
				}
			} else {
				bandLists[container].removeElementAt(index);
			}
		}
	}

	/**
	 * Apply the table indexes for the field rendering.
	 * 
	 * @param cell the field cell
	 * @param element the report element
	 */
	private void applyFormats(ExcelCell cell, ReportComponent element) {
		IndexTable list = findIndexTable(element, true);
		if (list != null) {
			cell.startRow = list.getValue(crossTabRow, crossTabColumn, crossTabStyle);
			list = findIndexTable(element, false);
			// Without a second index table, the column value falls back to the row value.
			cell.startCol = list == null ? cell.startRow : list.getValue(crossTabRow, crossTabColumn, crossTabStyle);
		} else {
			StyleCell styleCell = (StyleCell) element.customData;
			cell.startRow = styleCell.getFontId();
			cell.startCol = styleCell.getBackgroundColor();
		}
	}

	private int[] getContainerSizes() {
		int[] size = new int[3];
		for (int i = 0; i < bandLists.length; i++) {
			size[i] = bandLists[i] == null ? 0 : bandLists[i].size();
		}
		return size;
	}

	private void restoreElementCounts(int[] size) {
		for (int i = 0; i < size.length; i++) {
			if (bandLists[i] != null) {
				// A container smaller than its saved size is logged as an error, but its size is
				// still set to the saved value.
				if (bandLists[i].size() < size[i]) {
					BaseUtils.error("xls export: reset element cells failed");
				}
				bandLists[i].setSize(size[i]);
			}
		}
	}

	@Override
	protected void applySubreport(ReportRenderer renderer, Subreport subreport) {
		mergeSubreport((XlsRenderer) renderer, subreport);
	}

	private int getRelativeRow(int row) {
		if (id != 0) {
			// Sub renderers read the row base from their parent on every call. With a base of 255,
			// row 300 maps to 45.
			baseRowOffset = ((XlsRenderer) getParentRenderer()).baseRowOffset;
		}
		return row - baseRowOffset;
	}

	int getMinRow() {
		return minRow;
	}

	int getColumnStart() {
		return columnStart;
	}

	void setColumnStart(int columnStart) {
		this.columnStart = columnStart;
	}

	/**
	 * Maps a logical font name to its alternate font name.
	 * 
	 * @param fontName logical font name
	 * @return original or mapped font name
	 */
	private static String mapLogicalFontName(String fontName) {
		String result = fontName;
		String fontNameUpperCase = fontName.toUpperCase();
		for (int index = 0; index < CCConstants.LOGICAL_FONT_NAMES.length; index++) {
			if (CCConstants.LOGICAL_FONT_NAMES[index].equals(fontNameUpperCase)) {
				// fontMappings is index aligned with LOGICAL_FONT_NAMES, and the match ignores
				// case through upper casing. fontName must not be null.
				result = fontMappings[index];
				break;
			}
		}
		return result;
	}

	private int currentStyleIndex() {
		if (id != 0) {
			// Sub renderers defer to the parent chain, so the root renderer's outline level is
			// used.
			return ((XlsRenderer) getParentRenderer()).currentStyleIndex();
		}
		return outlineLevel;
	}

	int getLastIndex() {
		return columnIndex + 1;
	}

	private static final void initStaticTables() {
		String cellTruncate = EngineUtils.settings.get("xls.celltruncate", "true");
		// Only the exact string "false" turns truncation off; any other setting keeps it on.
		defaultCellTruncate = !"false".equals(cellTruncate);
	}

	private void readCellTruncateOption() {
		cellTruncate = defaultCellTruncate;
		try {
			Properties userProperties = getEngine().getUserProperties();
			if (userProperties != null) {
				String value = userProperties.getProperty("celltruncate");
				if (value != null) {
					// Only exact "true" or "false" overrides the default. Other values, a missing
					// value or a failure reading the properties keep the default.
					if ("true".equals(value)) {
						cellTruncate = true;
					} else if ("false".equals(value)) {
						cellTruncate = false;
					}
				}
			}
		} catch (Throwable t) {
			// The message is logged and truncation keeps the value set before the try.
			BaseUtils.error("xls export : can't read user properties " + t.getMessage());
		}
	}

	Image renderChartImage(Element chart) {
		try {
			// Chart width and height are divided by 15 with integer division; a 3000 by 1500 chart
			// gives a 200 by 100 image.
			Image image = createImage(chart.getWidth() / 15, chart.getHeight() / 15);
			Graphics g = image.getGraphics();
			((Chart2) chart).draw((Graphics2D) g);
			// Any failure, including a chart that is not a Chart2, is logged. The message is
			// stored on the engine and null is returned.
			return image;
		} catch (Throwable th) {
			getEngine().setErrorMsg(th.getMessage());
			BaseUtils.printStackTrace(th);
		}
		return null;
	}

	private int addImage(Image data, int sourceWidth, int sourceHeight, int leading, int padding, Element el, String link, boolean useOffsets) {
		// A null image or zero padding adds nothing and is logged as a null image.
		if (data != null && padding != 0) {

			XlsImageWriter source = getSheetData(true);

			SheetInfo sheetEntry = fontMetricsProvider().getOrCreateSheet(dirty, cacheKey);
			// The flag is handed over once and cleared, so only the first image after it was set
			// passes true.
			dirty = false;

			PictureDrawing dg = sheetEntry.getPicture();
			if (dg == null) {
				dg = source.addSheet();
				sheetEntry.setPicture(dg);
			}

			ArrayList props = null;

			int fgColor = opaqueColor(BorderUtil.getForeColor(el));
			int bgColor = opaqueColor(BorderUtil.getBackColor(el));
			int lwidth = BorderUtil.getLeftBorderStyle(el);

			// -1 from opaqueColor is treated as no color. A border also needs a nonzero left
			// border style, and properties are built only if a border, background or shadow is
			// present.
			boolean hasBorder = fgColor != -1 && lwidth != 0;
			boolean hasShadow = BorderUtil.hasDropShadow(el) && fgColor != -1;

			if (hasBorder || bgColor != -1 || hasShadow) {
				props = EscherProperty.createProperties(hasBorder, fgColor, lwidth, el.evaluateMinHeight(this), bgColor, hasShadow);
			}

			int ref = source.addPicture(data, XlsImageWriter.ImageFormat.PNG, dg, props);
			IndexTable table = findIndexTable(el, true);
			int left;
			// With an IndexTable the position comes from it for the current cross-tab cell, and an
			// element absent from getComponentFormats gets top 0. Otherwise el.customData must be
			// an ElementCellFormat.
			if (table != null) {
				left = table.getValue(crossTabRow, crossTabColumn, crossTabStyle);
			} else {
				left = ((ElementCellFormat) el.customData).getFontId();
			}
			int top;
			if (table != null) {
				IndexTable table2 = getComponentFormats().get(el);
				top = table2 == null ? 0 : table2.getValue(crossTabRow, crossTabColumn, crossTabStyle);
			} else {
				top = ((ElementCellFormat) el.customData).getBackgroundColor();
			}
			int startY = 0;
			int[] rowBounds = null;
			// With offsets, the values written into rowBounds replace left and startY. top is then
			// looked up again at leading below that point.
			if (useOffsets) {
				rowBounds = new int[2];
				locateRow(sourceWidth, rowBounds);
				left = rowBounds[0];
				startY = rowBounds[1];
			}
			if (useOffsets) {
				int row = rowPosition(left) + startY + leading;
				if (rowBounds == null) {
					rowBounds = new int[2];
				}
				locateRow(row, rowBounds);
				top = rowBounds[0];
			}
			int backColor = BorderUtil.getBackColor(el);
			ElementCellFormat format2 = (ElementCellFormat) el.customData;

			NumericEntry entry = new NumericEntry(ref, backColor, left, startY, top, rowOffset, padding, el.evaluateHyperlinkUrl(this), format2.isVisible());
			// The distance from the top of row top down to the target y. Example:
			// rowPosition(left) 1000, startY 30, leading 500 and rowPosition(top) 1400 give 1530 -
			// 1400 = 130.
			entry.rotation = leading - (rowPosition(top) - rowPosition(left) - startY);

			computeCellBounds(entry);

			addCell(entry, 2);
			// A renderer with nonzero id records the image on its parent.
			if (id != 0) {
				((XlsRenderer) getParentRenderer()).hasImage = true;
			} else {
				hasImage = true;
			}
			return padding;
		}
		BaseUtils.info("Excel export error: image null");
		return padding;
	}

	String getSheetName() {
		return sheetName;
	}

	/**
	 * Renderers with nonzero id delegate to the parent, so all share one writer. It is created
	 * lazily, and only when canCreate is true.
	 */
	XlsImageWriter getSheetData(boolean canCreate) {
		if (id != 0) {
			return ((XlsRenderer) getParentRenderer()).getSheetData(canCreate);
		}
		if (sheetData == null && canCreate) {
			int size = columnWidths().size();
			int[] out = null;

			// Consecutive column widths are turned into differences. Example: 0, 1000, 2500 gives
			// {1000, 1500}. With no columns, null is passed.
			if (size > 0) {
				int first = columnWidths().elementAt(0);
				out = new int[size - 1];
				for (int i = 1; i < size; ++i) {
					int width = columnWidths().elementAt(i);
					out[i - 1] = width - first;
					first = width;
				}
			}
			sheetData = new XlsImageWriter(out);
		}
		return sheetData;
	}

	private void layoutRowSpans() {
		mergeLines(false);


		// Must run before countRowRefs: both use depthLevel, and countRowRefs resets it on every
		// row.
		Vector<BandInfo> bands = collectRowSpans();
		countRowRefs();
		// Needs the endCol values that countRowRefs has just filled in.
		markRowSpans(bands);


		// A kind-1 cell spanning two or more row indexes is marked shrink when a later cell that
		// passes the startRow/startCol checks starts one row index below its top. attachRecord
		// then accepts it like a single-row entry. The first match is enough.
		for (BandInfo info : bands) {
			for (int k = 0; k < cellElements.size(); ++k) {
				ExcelCell m = cellElements.get(k);
				if (m.kind == 1) {
					if (m.topLine.y >= info.start.y && m.topLine.y < info.end.y) {
						if (m.bottomLine.index - m.topLine.index >= 2) {
							for (int q = k + 1; q < cellElements.size(); ++q) {
								ExcelCell next = cellElements.get(q);
								if (next.startRow < m.startCol) {
									if (next.startCol > m.startRow) {
										if (next.topLine.index == m.topLine.index + 1) {
											((NumericEntry) m).shrink = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}


		for (int x = 0; x < cellElements.size(); ++x) {
			ExcelCell cell = cellElements.get(x);
			if (cell.kind == 1) {
				attachRecord((NumericEntry) cell, bands);
			}
		}


		// Each attached entry adds how far its textIndex exceeds 255. attachRecord only accepts
		// textIndex of at least 255, so no addend is negative.
		for (int h = 0; h < bands.size(); ++h) {
			BandInfo b = bands.elementAt(h);
			Vector<NumericEntry> cRow = b.cellsInRow;
			if (cRow != null) {
				for (int s = 0; s < cRow.size(); ++s) {
					NumericEntry entry2 = cRow.elementAt(s);
					b.memberCount += entry2.textIndex - 255;
				}
			}
		}


		for (int a = bands.size() - 1; a >= 0; --a) {
			BandInfo b = bands.elementAt(a);
			// Band height, less the height already taken by attached entries, becomes a count of
			// 255-unit rows. A partial row counts only if it exceeds 40. Example: height 600 gives
			// 2 rows with remainder 90, so 3 rows; height 530 gives 2 rows and its remainder of 20
			// is dropped.
			int height = b.end.y - b.start.y - b.memberCount;
			int roundedUp = (height + 127) / 255;
			int rows = height / 255;
			if (height % 255 > 40) {
				++rows;
			}
			// extraRows holds the rows markRowSpans found in the band, so only the shortfall is
			// inserted. Zero or a negative result leaves the band unchanged.
			int extra = rows - b.extraRows;
			if (extra > 0) {
				int size = b.members.size();
				int total = 0;
				for (int i = 0; i < size; ++i) {
					CellInfo info = b.members.elementAt(i);
					total += info.endPosition - info.column;
				}
				// New rows are shared out in proportion to each member's height, rounded to
				// nearest and capped at what is still unassigned. Example: members of height 600
				// and 300 with extra 3 give total 900, perRow 300, so 2 and 1.
				int perRow = total / extra;
				int assigned = 0;
				for (int i = 0; i < size && assigned < extra; ++i) {
					CellInfo info2 = b.members.elementAt(i);
					info2.columnSpan = Math.min((info2.endPosition - info2.column + perRow / 2) / perRow, extra - assigned);
					assigned += info2.columnSpan;
				}
				// Rounding can leave rows unassigned; they go one each to the members, from the
				// first on.
				int remaining = extra - assigned;
				if (remaining != 0) {
					for (int i = 0; i < size && remaining > 0; --remaining, ++i) {
						CellInfo info2 = b.members.elementAt(i);
						++info2.columnSpan;
					}
				}
				// Members are walked from the last back, because each insertion shifts the indexes
				// of later rows in columnSizes. Going backward keeps every earlier member's stored
				// row index valid.
				for (int i = size - 1; i >= 0; --i) {
					CellInfo info2 = b.members.elementAt(i);
					if (info2.columnSpan > 0) {
						// New rows split the member evenly between column (its top y) and
						// endPosition (the y of the next row). Example: column 0, endPosition 900,
						// columnSpan 2 give step 300 and new rows at 300 and 600.
						int step = (info2.endPosition - info2.column) / (info2.columnSpan + 1);
						for (int s2 = 1; s2 <= info2.columnSpan; ++s2) {
							int pos = info2.column + step * s2;
							RowNode newNode = new RowNode(pos);
							columnSizes.insertElementAt(newNode, info2.row + s2);
						}
					}
				}
				b.extraRows += extra;
			}
		}


		// Each image's span loses the height counted by attached entries and inserted rows in
		// bands at or below its top. The walk stops at the first band ending below the image
		// bottom. An image whose top and bottom are the same row keeps its own height.
		for (int i = 0; i < imageElements.size(); ++i) {
			NumericEntry imageElementPos = imageElements.get(i);
			int k = 0;
			for (int p = 0; p < bands.size(); ++p) {
				BandInfo info = bands.elementAt(p);
				if (imageElementPos.bottomLine.y < info.end.y) {
					break;
				}
				if (imageElementPos.topLine.y <= info.start.y) {
					k += info.memberCount + info.extraRows * 255;
				}
			}
			if (imageElementPos.bottomLine != imageElementPos.topLine) {
				imageElementPos.fontSize = imageElementPos.bottomLine.y - imageElementPos.topLine.y - k;
			} else {
				imageElementPos.fontSize = imageElementPos.height;
			}
		}
	}

	/**
	 * For each band, records its row count in extraRows and keeps as members the rows covered by
	 * the fewest kind-1 cells; new rows are inserted only there. Bands must be ascending and share
	 * RowNode instances with columnSizes, because start and end are matched by identity.
	 */
	private void markRowSpans(Vector<BandInfo> bands) {
		if (bands.size() == 0) {
			return;
		}

		int bandIndex = 0;
		BandInfo band = bands.elementAt(bandIndex);
		int state = 0;
		int curLast = cellElements.size();

		CellInfo current = null;
		int extra = 0;
		for (int i = 0; i < columnSizes.size(); ++i) {
			RowNode node = (RowNode) columnSizes.elementAt(i);
			if (state != 0) {
				// A member's endPosition is the y of the row right after it.
				if (current != null && i == current.row + 1) {
					current.endPosition = node.y;
					current = null;
				}
				// The end check comes before the start check, so a band starting on the node where
				// the previous one ended is entered on that same node.
				if (node == band.end) {
					band.extraRows = extra;
					extra = 0;
					state = 0;
					++bandIndex;
					if (bandIndex < bands.size()) {
						band = bands.elementAt(bandIndex);
						if (cellElements != null) {
							curLast = cellElements.size();
						}
					}
				}
			}
			if (node == band.start) {
				state = 1;
				curLast = cellElements.size();
				current = new CellInfo(i, node.y);
				band.members.add(current);
			}
			if (state != 0) {
				++extra;
				// A row with lower coverage than any seen so far in this band discards the earlier
				// members, so only minimum-coverage rows remain.
				if (curLast > node.endCol) {
					curLast = node.endCol;
					band.members.clear();
				}
				if (node.endCol == curLast) {
					boolean found = false;
					// The start row may already have been added above; it is not added twice.
					for (int a = 0; a < band.members.size(); ++a) {
						CellInfo info = band.members.elementAt(a);
						if (info.row == i && info.column == node.y) {
							found = true;
							break;
						}
					}
					if (!found) {
						current = new CellInfo(i, node.y);
						band.members.add(current);
					}
				}
			}
		}
	}

	/**
	 * Each kind-1 cell adds 1 at its top row and subtracts 1 at its bottom row. The running sum in
	 * endCol is then the number of such cells covering each row, in list order. Example: one cell
	 * from row A to row C gives endCol 1 at A and B and 0 at C.
	 */
	private void countRowRefs() {
		for (int i = 0; i < columnSizes.size(); ++i) {
			RowNode n = (RowNode) columnSizes.elementAt(i);
			n.depthLevel = 0;
		}

		for (int i = 0; i < cellElements.size(); ++i) {
			ExcelCell cell = cellElements.get(i);
			if (cell.kind == 1) {
				cell.topLine.depthLevel++;
				cell.bottomLine.depthLevel--;
			}
		}

		int running = 0;

		for (int i = 0; i < columnSizes.size(); ++i) {
			RowNode node = (RowNode) columnSizes.elementAt(i);
			running += node.depthLevel;
			node.endCol = running;
		}
	}

	/**
	 * Merges image top and bottom rows into a list sorted by y. It makes a band between each pair
	 * of consecutive rows while at least one image is open. When the open count falls to 0, the
	 * next row starts a new run; a negative count throws.
	 */
	private Vector<BandInfo> collectRowSpans() {
		Vector<BandInfo> result = new Vector<BandInfo>();
		Vector<RowNode> nodes = new Vector<RowNode>();

		for (int i = 0; i < imageElements.size(); ++i) {
			NumericEntry entry = imageElements.get(i);
			addRowRef(entry.topLine, nodes, true);
			addRowRef(entry.bottomLine, nodes, false);
		}


		RowNode p = null;
		int count = 0;
		for (int i = 0; i < nodes.size(); ++i) {
			RowNode row = nodes.elementAt(i);

			if (p == null) {
				if (count != 0) {
					throw new RuntimeException("xls: invalid row count: " + count);
				}
				count += row.depthLevel;
				p = row;
			} else {
				BandInfo bandInfo = new BandInfo(p, row);
				result.add(bandInfo);

				count += row.depthLevel;
				if (count < 0) {
					throw new RuntimeException("invalid count " + count);
				}
				if (count == 0) {
					p = null;
				} else {
					p = row;
				}
			}
		}

		return result;
	}

	/**
	 * Counts +1 for a top and -1 for a bottom, then inserts in ascending y. A y already in the
	 * list is not inserted again.
	 */
	private void addRowRef(RowNode node, Vector<RowNode> rows, boolean top) {
		if (top) {
			node.depthLevel++;
		} else {
			node.depthLevel--;
		}

		int index;
		for (index = 0; index < rows.size(); ++index) {
			RowNode node2 = rows.elementAt(index);
			int value = node2.y;
			if (node.y == value) {
				return;
			}
			if (node.y < value) {
				break;
			}
		}

		if (index < rows.size()) {
			rows.insertElementAt(node, index);
		} else {
			rows.add(node);
		}
	}

	/**
	 * Bands are ascending. Returns the band with start.y <= y < end.y, or null when y lies in a
	 * gap before the next band.
	 */
	private BandInfo findRowSpan(RowNode node, Vector<BandInfo> compare) {
		BandInfo p = null;
		for (int i = 0; i < compare.size(); ++i) {
			BandInfo fValue = compare.elementAt(i);
			if (node.y >= fValue.end.y) {
				continue;
			}
			if (node.y >= fValue.start.y) {
				p = fValue;
			}
			break;
		}
		return p;
	}

	/**
	 * Attaches to its band an entry that spans one row, or is marked shrink, and has textIndex of
	 * at least 255, unless it covers a member row. Each band's cellsInRow stays sorted by top y
	 * with one entry per y, the one with the largest textIndex.
	 */
	private void attachRecord(NumericEntry entry, Vector<BandInfo> bands) {
		if (entry.bottomLine.index - entry.topLine.index != 1) {
			if (!entry.shrink) {
				return;
			}
		}
		if (entry.textIndex < 255) {
			return;
		}
		BandInfo band = findRowSpan(entry.topLine, bands);
		if (band == null) {
			return;
		}
		boolean hasOverlap = false;
		for (int i = 0; i < band.members.size(); ++i) {
			CellInfo info = band.members.elementAt(i);
			// Members are in ascending row order, so the scan can stop at the first one at or
			// below the entry's bottom.
			if (info.row >= entry.bottomLine.index) {
				break;
			}
			if (info.row >= entry.topLine.index) {
				hasOverlap = true;
				break;
			}
		}
		if (hasOverlap) {
			return;
		}
		Vector<NumericEntry> firstRow = band.cellsInRow;
		if (firstRow == null) {
			firstRow = band.cellsInRow = new Vector<NumericEntry>();
		}
		boolean appended = false;
		for (int i = 0; i < firstRow.size(); ++i) {
			if (entry.topLine.y == (firstRow.elementAt(i)).topLine.y) {
				if (entry.textIndex <= (firstRow.elementAt(i)).textIndex) {
					return;
				}
				// Replaces the entry with the same y in place, keeping the order.
				firstRow.insertElementAt(entry, i);
				firstRow.remove(i + 1);
				appended = true;
				break;
			} else {
				if (entry.topLine.y < (firstRow.elementAt(i)).topLine.y) {
					firstRow.insertElementAt(entry, i);
					appended = true;
					break;
				}
			}
		}
		if (!appended) {
			firstRow.add(entry);
		}
	}

	/**
	 * Nonzero-id renderers use the parent's writer.
	 */
	XlsWriter fontMetricsProvider() {
		if (id != 0) {
			return ((XlsRenderer) getParentRenderer()).fontMetricsProvider();
		}
		return styleTable;
	}

	@Override
	protected void renderPartNoSplit(RenderBand p1) throws ReportException {
		Section section = p1.getSection();

		section.x = currentX;
		section.y = currentY;

		int drawnCount = 0;
		Element[] elements = section.getElements();

		for (int i = 0; i < elements.length; i++) {
			Element element = elements[i];
			switch (element.type) {
				case 36:
					// Type 13 fields are evaluated here, and a failure is removed from the
					// deferred errors so it is not reported later.
					if (element.field.type == 13) {
						try {
							getDataCursor().getFieldValue(false, element.field);
						} catch (FieldEvaluationException fe) {
							getDeferredErrors().removeElement(fe);
						}
					}
					break;
				case 37:
				case 38:
					if (!element.evaluateSuppress(this)) {
						if (element.x < currentX + section.width) {
							AbstractLineElement e = (AbstractLineElement) element;
							// Lines ending in another section are kept in the transaction buffer
							// across sections. lineDirty marks those starting in section type 25
							// or 28 and not ending in 26 or 29. lineLayoutDone marks those ending
							// in 26 from a section other than 25.
							if ((section != e.getEndSection()) && (e.getEndSection() != null)) {
								getTransactionBuffer().getOrAddEntry(e);
								int endType = e.getEndSection().type;
								if ((section.type == 25 || section.type == 28) && endType != 26 && endType != 29) {
									e.lineDirty = true;
								}
								if ((section.type != 25) && (endType == 26)) {
									e.lineLayoutDone = true;
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
		Iterator iterator = getTransactionBuffer().getSectionIterator(section);
		while (iterator.hasNext()) {
			LineElementKey key = (LineElementKey) iterator.next();
			AbstractLineElement element = key.getLineElement();
			switch (element.type) {
				case 37:
				case 38:
					boolean bDraw = false;
					// Only lines ending in this section are handled. Unlinked ones just have their
					// state reset; linked ones are drawn unless dirty, and dirty ones only on the
					// last row.
					if (section == element.getEndSection()) {
						if (!element.isSectionLinked()) {
							element.lineDirty = false;
							element.lineLayoutDone = false;
							element.setExtendToBottomOfSectionWhenPrinting(false);
						} else {
							bDraw = !element.lineDirty || isLastRow();
						}
					}
					if (bDraw) {
						addLineElement(section, element);
						drawnCount++;
						element.lineDirty = false;
						element.lineLayoutDone = false;
						element.setExtendToBottomOfSectionWhenPrinting(false);
					}
					break;
				default:
					break;
			}
		}

		// Only the top-level renderer runs the section end, and only when a line was drawn.
		if ((id == 0) && (drawnCount > 0)) {
			handleSectionEnd(p1);
		}
		getTransactionBuffer().pruneSection(p1);
	}

	@Override
	protected void onPartRendered(RenderBand part, int height, boolean dimensionChanged) {

	}

	/**
	 * Only type 38 becomes a zero-height Line at the current y, with the line width as its
	 * minHeight; other types are ignored.
	 */
	private void addLineElement(Section sec, AbstractLineElement e) {
		switch (e.type) {
			case 38: {
				Line line = new Line(this, sec);
				line.x = e.x;
				line.setX2(e.getX2());
				line.setY(0);
				line.setY2(0);
				line.customData = new ElementCellFormat();
				line.minHeight = e.getLineWidth();
				line.setLineStyle(e.getLineStyle());
				line.foreColor = BorderUtil.getForeColor(e);
				((ElementCellFormat) line.customData).copyFrom((ElementCellFormat) e.customData);
				drawLineSegment(line.x, line.y + currentY, line.getX2(), line.getY2() + currentY, line, true);
				break;
			}
			default:
				break;
		}
	}

	void drawLineElements(RenderBand band, int sheetHeight) {
		Section section = band.getSection();
		TransactionBuffer transactionBuffer = getTransactionBuffer();
		if (transactionBuffer.size() == 0) {
			return;
		}

		int top1 = currentRowOffset - imageWidth;
		int top2 = currentRowOffset + sheetHeight - imageWidth;
		int sectionBottom = top2;

		for (int i = 0; i < transactionBuffer.size(); ++i) {
			if (currentRow != null) {
				sectionBottom = adjustedTop(sheetHeight);
			}
			extendRowMark(sectionBottom + imageWidth);
		}

		Iterator iterator = transactionBuffer.getIterator();
		while (iterator.hasNext()) {
			LineElementKey key = (LineElementKey) iterator.next();
			AbstractLineElement element = key.getLineElement();
			boolean complete = false;
			int y_;
			int y2_;
			// A line that starts and ends in this section at one y and must extend to the bottom
			// is drawn flat at the section bottom.
			boolean sameSection = element.y == element.getY2() && element.getEndSection() == element.section;
			if (sameSection && element.isExtendToBottomOfSectionWhenPrinting()) {
				y2_ = y_ = sectionBottom;
				complete = true;
			} else {
				// Otherwise a line is complete in its end section when that section's type is 25,
				// 26, 28 or 29, or else only on the last row. An incomplete line runs to the
				// section bottom.
				if (section == element.getEndSection()) {
					switch (section.type) {
						case 25:
						case 26:
						case 28:
						case 29:
							complete = true;
							break;
						default:
							complete = isLastRow();
							break;
					}
				}
				if (complete && !element.isExtendToBottomOfSectionWhenPrinting()) {
					y2_ = top1 + element.getY2();
				} else {
					y2_ = sectionBottom;
				}
				// A line carried over from an earlier section, or already linked, starts at the
				// section top.
				if (element.isSectionLinked() || element.section != section) {
					y_ = top1;
				} else {
					y_ = top1 + element.y;
				}
			}

			if (element.type == 37) {
				drawLineSegment(element.x, y_, element.getX2(), y2_, (Line) element, false);
			} else {
				drawCellSegment(element.x, y_, element.getX2(), y2_, element, !element.isSectionLinked(), complete, true);
			}
			if (complete) {
				element.lineDirty = false;
				element.lineLayoutDone = false;
				element.setExtendToBottomOfSectionWhenPrinting(false);
			}
			// Once linked, the next section draws the line from its top.
			element.setSectionLinked(true);
		}
		transactionBuffer.pruneSection(band);
	}

	/**
	 * True with no row source, an empty one, or when on its last row.
	 */
	private boolean isLastRow() {
		DataCursor dataCursor = getDataCursor();
		return dataCursor.getRowSource() == null || dataCursor.getRowSource().getRowCount() == 0 || dataCursor.getRowSource().isLast();
	}

	private ObjectList getRowList2() {
		return fontMetricsProvider().getXfRecords();
	}

	/**
	 * Get the column offset
	 *
	 * @return int
	 */
	int getColOffset() {
		return colOffset;
	}

	/**
	 * Set the column offset
	 *
	 * @param colOffset int
	 */
	void setColOffset(int colOffset) {
		this.colOffset = colOffset;
	}

	/**
	 * Set the row offset count
	 *
	 * @param count the row offset count
	 */
	void setRowOffsetCount(int count) {
		pageCounter = count;
	}

	/**
	 * Get the row offset count
	 *
	 * @return the row offset count
	 */
	int getRowOffsetCount() {
		return pageCounter;
	}

	/**
	 * Set the styles per component.
	 *
	 * @param styles format styles list
	 */
	void setComponentStyles(Hashtable<ReportComponent, IndexTable> styles) {
		componentFormats = styles;
	}

	/**
	 * Get the styles per component.
	 *
	 * @return the styles per component
	 */
	Hashtable<ReportComponent, IndexTable> componentFormatMap() {
		return componentFormats;
	}

	/**
	 * Set the formats per component.
	 *
	 * @param formats format styles list
	 */
	void setComponentFormats(Hashtable<ReportComponent, IndexTable> formats) {
		componentFormats2 = formats;
	}

	Hashtable<ReportComponent, IndexTable> getComponentFormats() {
		return componentFormats2;
	}

	void setSkipLines(boolean imageOnly) {
		this.imageOnly = imageOnly;
	}

	private boolean getSkipLines() {
		return imageOnly;
	}

	private static final String EXPORT_CELLDISTRIBUTION = "xls.celldistribution";

	/**
	 * The cell distribution mode.
	 */
	private String saVersion = "staticlayout";

	private boolean merged;

	private boolean multicell;

	private boolean singlecell;

	private IntArrayList rowsByElement;

	private int startRow = -1;

	private int startColumn = -1;

	private int lineSpacing;

	private int dx = 3;

	private int colSpan = 1;

	private int[] elementCols;

	private RowBreakList pageBreaks2;

	void setLayout( int[] offsets, IntArrayList indexes, int idx1, int idx2  ) {
		rowIndexes = offsets;
		rowsByElement = indexes;
		this.startRow = idx1;
		startColumn = idx2;
	}

	void setBreaks( RowBreakList pageBreaks ) {
		this.pageBreaks2 = pageBreaks;
	}

	RowBreakList columnWidths() {
		return pageBreaks2;
	}

	void setElements(ObjectList element) {
		this.crossTabs = element;
	}

	int getStartRow() {
		return startRow;
	}

	void setColumnIndexes( int[] cols ) {
		this.elementCols = cols;
	}

	int[] getColumnIndexes() {
		return elementCols;
	}

	int[] getRowIndexes() {
		return rowIndexes;
	}

	ObjectList getBlocks() {
		return blocks;
	}

	@Override
	protected void drawBean( JavaBean model ) {
		model.setPaintToImage( false );

		// The model size is divided by 15 to get the image size at 15 units per pixel. A null
		// image means nothing is drawn or added.
		Image image = ImageFactory.createTransparentImage( model.getWidth() / 15, model.getHeight() / 15 );
		if( image == null ) {
			return;
		}

		Graphics2D g2d = (Graphics2D)image.getGraphics();

		g2d.setColor( Color.BLACK );
		model.draw( g2d );
		setRowTop( model );

		addImage( image, model.x + offsetX + imageHeight, model.y, model.width, model.height, model,
				  model.evaluateToolTipsText( this ), false );
	}

	private static boolean isMergedEntry( ExcelCell cf ) {
		if( cf == null ) {
			return false;
		}
		// Null gives false. The cast relies on every kind-1 cell being a NumericEntry.
		return cf.kind == 1 && ( (NumericEntry)cf ).valueType == -1731;
	}

	static boolean hasVisibleColor( int deco ) {
		return ColorUtil.getAlpha( deco ) != 0;
	}

	static final int opaqueColor( int color ) {
		// A fully transparent color maps to -1; otherwise the alpha byte is dropped, e.g.
		// 0xFF336699 becomes 0x336699.
		return ColorUtil.getAlpha( color ) == 0 ? -1 : color & 0xFFFFFF;
	}

	private int layoutPicture( Image image, AbstractPictureElement pictureElement ) {
		Image image2 = ImageUtil.cropToElement( image, pictureElement );

		Rectangle elementBounds = new Rectangle( pictureElement.x, pictureElement.y, pictureElement.width, pictureElement.height );
		Rectangle imageBounds = computePictureBounds( pictureElement, image2, elementBounds );
		// Clamps the picture's origin and size to the element. Width and height are clamped
		// independently of the shifted origin.
		imageBounds.setBounds( Math.max( imageBounds.x, elementBounds.x ), Math.max( imageBounds.y, elementBounds.y ),
							   Math.min( imageBounds.width, elementBounds.width ),
							   Math.min( imageBounds.height, elementBounds.height ) );
		Image imageClipped = clipImage( image2, elementBounds, imageBounds );

		// Elements narrower or lower than 15 produce no image, but their bottom edge is still
		// returned.
		if( elementBounds.width >= 15 && elementBounds.height >= 15 ) {

			int align;
			// Scaling options 0 and 6 keep the clipped image as it is. Other options crop to the
			// element size in pixels after undoing the rendering factors.
			if( pictureElement.getScalingOption() != 0 && pictureElement.getScalingOption() != 6 ) {
				int width = (int)Math.round( elementBounds.width / pictureElement.getWidthRenderingFactor() / 15.0 );
				int height = (int)Math.round( elementBounds.height / pictureElement.getHeightRenderingFactor() / 15.0 );
				align = ScalingAttributes.getHorizontalAlignment( pictureElement );
				int valign = AlignAttributes.getVerticalAlignment( pictureElement );
				imageClipped = ImageUtil.cropToViewport( imageClipped, width, height, align, valign );
			}
			if( imageClipped != null ) {
				int imgX = imageBounds.x + offsetX + imageHeight;
				// y is taken relative to currentRowOffset, the start of the current section.
				int imgY = currentRowOffset + imageBounds.y;
				setRowTop( pictureElement );
				addImage( imageClipped, imgX, imgY, imageBounds.width, imageBounds.height, pictureElement,
						  pictureElement.evaluateToolTipsText( this ), true );
			}
		}

		return elementBounds.y + elementBounds.height;
	}

	/**
	 * Splits a row into a band index (rowBand[0]) and an offset inside it (rowBand[1]). Known
	 * breaks are searched from the last one. Past the last break, or with no breaks, bands of 948
	 * follow, capped at 256, so the offset may exceed 948 at the cap. Example without breaks: row
	 * 2000 gives band 2, offset 104.
	 */
	private void locateRow( int row, int[] rowBand ) {
		int y = 0;
		int pos = 0;
		if( pageBreaks2 != null ) {
			y = pageBreaks2.last();
			if( row == y ) {
				rowBand[0] = pageBreaks2.size() - 1;
				rowBand[1] = 0;
				return;
			} else if( row < y ) {
				for( int band = pageBreaks2.size() - 1; band >= 0; band-- ) {
					int start = pageBreaks2.elementAt( band );
					if( row >= start ) {
						rowBand[0] = band;
						rowBand[1] = row - start;
						return;
					}
				}
				// A row before the first break counts as band 0, with the row itself as the
				// offset.
				rowBand[0] = 0;
				rowBand[1] = row;
				return;
			} else {
				pos = pageBreaks2.size() - 1;
			}
		}
		for( ; pos < 256 && row >= y + 948; pos++ ) {
			y += 948;
		}

		rowBand[0] = pos < 256 ? pos : 256;
		rowBand[1] = row - y;
	}

	/**
	 * imageHeight holds the horizontal offset added to image x positions.
	 */
	void setXOffset( int offset ) {
		imageHeight = offset;
	}

	/**
	 * Returns the start row of a band, extrapolating in steps of 948 from the last break;
	 * pageBreaks2 must be set. Example: breaks {0, 500} and band 4 give 500 + 3 × 948 = 3344.
	 */
	private int rowPosition( int row ) {
		if( row < pageBreaks2.size() ) {
			return pageBreaks2.elementAt( row );
		}
		int step = pageBreaks2.size() > 0 ? pageBreaks2.size() - 1 : 0;
		int rowStart = pageBreaks2.size() > 0 ? pageBreaks2.elementAt( step ) : 0;
		rowStart += ( row - step ) * 948;
		return rowStart;
	}

	@Override
	public java.awt.Graphics2D createGraphics( Element model, int height ) {
		cachedImage = ImageFactory.createTransparentImage( model.width / 15, height / 15 );
		return (java.awt.Graphics2D)cachedImage.getGraphics();
	}

	private Object formatNumber( AbstractValueElement value, Object data, int lAlign ) {
		int maxDecimals = FormulaEvaluator.evaluateInt( value.getNDecimalPlacesFormula(), value.getNDecimalPlaces(), value.getField() );
		int minDecimals = value.evaluateMinDecimals( this );
		int roundingMode = FormulaEvaluator.evaluateInt( value.getRoundingModeFormula(), value.getRoundingMode(), value.getField() );
		boolean sign = false;
		int numberOfDigits = 1;
		boolean showZeroIfDblZero = false;
		boolean canCutDecimals = true;
		int showDecimals = 0;
		boolean zeroIfLessThanDecimalsAvailable = false;
		int percentOfLesserFont = 0;
		String fillChar = "";
		String decSep = ".";
		String groupSep = "";
		String symbol = "";
		String nullFormat = "0";
		boolean percentSym = false;
		int format = FormulaEvaluator.evaluateInt( value.getNumberFormatTypeFormula(), value.getNumberFormatType(), value.getField() );
		// scientific
		if( format == 5 ) {
			format = 4;
			minDecimals += 2;
			maxDecimals += 2;
		} else if( format == 6 ) { //engineering
			format = 4;
		}
		// Formatting with Locale.US fixes '.' as the decimal separator, and the loop below drops
		// ',' so the text parses as a number.
		String text = FormatFactory.createNumberFormat( Locale.US, format, sign, numberOfDigits, showZeroIfDblZero, canCutDecimals, maxDecimals, minDecimals,
														roundingMode, showDecimals, zeroIfLessThanDecimalsAvailable, percentOfLesserFont, fillChar, decSep, groupSep, symbol,
														value.getField().valueType, nullFormat, percentSym, -1 ).format( data );
		StringBuilder builder = new StringBuilder();
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if( c != ',' ) {
				builder.append( c );
			}
		}
		text = builder.toString();
		// lAlign picks the result type: 1 gives Float, 3 BigDecimal, anything else Double.
		switch( lAlign ) {
			case 1:
				data = Float.valueOf( text );
				break;
			case 3:
				data = new BigDecimal( text );
				break;
			default:
				data = Double.valueOf( text );
		}
		return data;
	}

	private String stripFormatChars( String str ) {
		StringBuffer txt = new StringBuffer();
		for( int index = 0; index < str.length(); index++ ) {
			char ch = str.charAt( index );
			switch( ch ) {
				case '*':
				case '/':
				case ':':
				case '\\':
				case '\'':
				case '?':
					break;
				default:
					txt.append( ch );
					break;
			}
		}
		return txt.toString();
	}

	int getLineSpacing() {
		return lineSpacing;
	}

	String getSheetName2() {
		return sheetName;
	}

	int getCellPadding() {
		return dx;
	}

	int getColumnSpan() {
		return colSpan;
	}

	private void distributeRows() {
		Vector<BandInfo> content = buildRowSpans();
		assignSpanSegments( content );

		// Bands are handled from last to first because rows get inserted into columnSizes. Working
		// backwards keeps the row indexes stored for earlier bands pointing at the same nodes.
		for( int i = content.size() - 1; i >= 0; i-- ) {
			BandInfo node = content.get( i );
			int neededExtraLines = ( node.lastBottomLine.y - node.firstTopLine.y ) - node.otherRows;
			int lowerBound = ( neededExtraLines + 127 ) / 255;
			int maxYFactor = ( neededExtraLines / 255 );
			// The band height beyond the existing rows is cut into 255-unit rows, and a remainder
			// above 40 adds one more row. Example: 600 gives 2 rows with 90 left over, so 3.
			if( ( neededExtraLines % 255 ) > 40 ) { //if the remaining distance > minimum then extra line
				maxYFactor++;
			}
			int maxY = maxYFactor;
			// Rows already added to this band are subtracted, so nothing more is inserted once it
			// has enough.
			maxY -= node.extraRows;
			if( maxY > 0 ) {
				int cellsInRow = node.cells.size();
				int totalHeight = 0;
				for( int j = 0; j < cellsInRow; j++ ) {
					CellInfo ci = node.cells.elementAt( j );
					totalHeight += ( ci.dy - ci.column );
				}

				// Each cell gets a share of the new rows in proportion to its height, rounded to
				// nearest and capped so the total never exceeds maxY.
				int heightPerCell = totalHeight / maxY;
				int rowsDone = 0;
				for( int j = 0; j < cellsInRow && rowsDone < maxY; j++ ) {
					CellInfo ci = node.cells.elementAt( j );
					ci.heightFactor = ( ( ci.dy - ci.column ) + ( heightPerCell / 2 ) ) / heightPerCell;
					ci.heightFactor = Math.min( ci.heightFactor, maxY - rowsDone );
					rowsDone += ci.heightFactor;
				}

				// hand out the remaining rows one by one
				int remaining = maxY - rowsDone;
				if( remaining != 0 ) {
					for( int j = 0; j < cellsInRow && remaining > 0; remaining--, j++ ) {
						CellInfo ci = node.cells.elementAt( j );
						ci.heightFactor++;
					}
				}

				// Cells are visited in reverse for the same reason: inserting after a later cell's
				// row leaves the stored rows of earlier cells valid.
				for( int j = cellsInRow - 1; j >= 0; j-- ) {
					CellInfo ci = node.cells.elementAt( j );
					if( ci.heightFactor > 0 ) {
						// Splits the cell's height into heightFactor + 1 equal parts; column holds
						// the start y and dy the next row's y. Example: 1000 to 1900 with
						// heightFactor 2 gives new rows at 1300 and 1600.
						int division = ( ci.dy - ci.column ) / ( ci.heightFactor + 1 );
						for( int k = 1; k <= ci.heightFactor; k++ ) {
							int newRow = ci.column + division * k;
							RowNode rowNode = new RowNode( newRow );
							columnSizes.insertElementAt( rowNode, ci.row + k );
						}
					}
				}

				node.extraRows += maxY;
			}
		}

		for( int i = 0; i < cellElements.size(); i++ ) {
			ExcelCell cf = cellElements.get( i );
			if( cf.kind != 1 ) {
				continue;
			}
			int otherRowsFactorCounter = 0;
			// Bands are in ascending order, so the loop stops at the first band ending below the
			// cell. Only bands starting at or below the cell's top are counted, each as its
			// existing rows plus 255 per extra row.
			for( int j = 0; j < content.size(); j++ ) {
				BandInfo node = content.get( j );
				if( cf.bottomLine.y < node.lastBottomLine.y ) {
					break;
				}
				if( cf.topLine.y <= node.firstTopLine.y ) {
					otherRowsFactorCounter += node.otherRows + ( node.extraRows * 255 );
				}
			}

			// A cell spanning rows stores its span height minus the counted row heights in
			// fontSize. A single-line cell keeps its own height.
			if( cf.bottomLine != cf.topLine ) {
				( (NumericEntry)cf ).fontSize = cf.bottomLine.y - cf.topLine.y - otherRowsFactorCounter;
			} else {
				( (NumericEntry)cf ).fontSize = cf.height;
			}
		}
	}

	private Vector<BandInfo> buildRowSpans() {

		Vector<BandInfo> content = new Vector<BandInfo>();

		Vector<RowNode> rowNodes = new Vector<RowNode>();
		for( int i = 0; i < cellElements.size(); i++ ) {
			ExcelCell ec = cellElements.get( i );
			// Only kind-1 cells with a non-zero sort index contribute row references.
			if( ec.kind == 1 && ( (NumericEntry)ec ).getSortIndex() != 0 ) {
				addRowRef( ec.topLine, rowNodes, true );
				addRowRef( ec.bottomLine, rowNodes, false );
			}
		}

		RowNode parent = null;
		RowNode current;
		int count = 0;
		// Each node's depthLevel is added to a running count. A group starts when the count is
		// zero, and every later node closes a band from the previous node. The group ends when the
		// count returns to zero, and a negative count throws.
		for( int i = 0; i < rowNodes.size(); i++ ) {
			current = rowNodes.get( i );
			if( parent == null ) {
				if( count == 0 ) {
					count += current.depthLevel;
					parent = current;
					continue;
				}
				throw new RuntimeException( "xls: invalid row count: " + count );
			}

			BandInfo node = new BandInfo( parent, current );
			content.add( node );
			count += current.depthLevel;
			if( count < 0 ) {
				throw new RuntimeException( "invalid count " + count );
			} else if( count == 0 ) {
				parent = null;
			} else {
				parent = current;
			}
		}

		return content;
	}

	private void assignSpanSegments( List<BandInfo> content ) {
		if( content.size() == 0 ) {
			return;
		}

		int section = 0;
		BandInfo node = content.get( section );
		boolean mergeOpen = false;
		CellInfo mergeCell = null;
		int span = 0;

		for( int i = 0; i < columnSizes.size(); i++ ) {
			RowNode mark = (RowNode)columnSizes.elementAt( i );

			// The closing check runs before the opening check. A node that ends one band and
			// starts the next therefore closes the first and reopens the second.
			if( mergeOpen ) {
				// The row recorded for the previous node takes this node's y as dy, so dy minus
				// column is that row's height.
				if( mergeCell != null && i == mergeCell.row + 1 ) {
					mergeCell.dy = mark.y;
					mergeCell = null;
				}

				// Bands are matched by identity, so firstTopLine and lastBottomLine must be the
				// same RowNode objects held in columnSizes. On closing, extraRows takes the number
				// of nodes seen in the band.
				if( mark == node.lastBottomLine ) {
					node.extraRows = span;
					span = 0;
					mergeOpen = false;

					section++;
					if( section < content.size() ) {
						node = content.get( section );
					}
				}
			}

			if( mark == node.firstTopLine ) {
				mergeOpen = true;
			}

			if( mergeOpen ) {
				span++;

				// A row already recorded with the same index and y is not added twice.
				boolean contains = false;
				for( int j = 0; j < node.cells.size(); j++ ) {
					CellInfo info = node.cells.elementAt( j );
					if( info.row == i && info.column == mark.y ) {
						contains = true;
						break;
					}
				}

				if( !contains ) {
					mergeCell = new CellInfo( i, mark.y );
					node.cells.add( mergeCell );
				}
			}
		}
	}

	/**
	 * Returns the index of the last text line to keep before a break, or -1 when no break is
	 * needed. Without allText, line heights are summed until they exceed diffPos, and 0 is
	 * returned if even the first line overflows. Example: heights 100, 100, 100 with diffPos 250
	 * give 1. With allText, the result is min - 1 when min is below the line count.
	 */
	private int findBreakIndex( boolean allText, int min, LayoutStyle region, int diffPos ) {
		List itemsRecord = region.getItems();
		int lastOk = -1;
		if( !allText ) {
			int currentY = 0;
			boolean ok = true;
			for( int i = 0; i < itemsRecord.size(); i++ ) {
				TextLine tl = (TextLine)itemsRecord.get( i );
				currentY += tl.getHeight();
				if( currentY <= diffPos ) {
					lastOk = i;
				} else {
					if( lastOk == -1 ) {
						lastOk = 0;
					}
					ok = false;
					break;
				}
			}

			if( ok ) {
				lastOk = -1;
			}
		} else {
			if( min < itemsRecord.size() ) {
				lastOk = min - 1;
			}
		}
		return lastOk;
	}

	private void applyTextMode( String typeStr ) {
		// Only "singlecell" changes the flags; any other mode leaves them as they are.
		if( "singlecell".equals( typeStr ) ) {
			merged = true;
			multicell = true;
			singlecell = true;
		}
	}

	/**
	 * Determines if the whole table is exported into one cell.
	 */
	boolean isSingleCell() {
		return singlecell;
	}

	private static void initStaticDefaults() {
		defaultTextMode = EngineUtils.configuration.get( EXPORT_CELLDISTRIBUTION, "staticlayout" );
	}

	private void readTextModeProperty() {
		// Starts from the configured default, which a recognized user value, matched ignoring
		// case, overrides. An unknown value or any error while reading is logged and the default
		// stays.
		saVersion = defaultTextMode;
		try {
			Properties prop = getEngine().getUserProperties();
			if( prop != null ) {
				String celldistributionString = prop.getProperty( "celldistribution" );
				if( celldistributionString != null ) {
					if( "mergecells".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "mergecells";
					} else if( "multicells".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "multicells";
					} else if( "oneline".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "oneline";
					} else if( "singlecell".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "singlecell";
					} else if( "staticlayout".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "staticlayout";
					} else if( "linebreak".equalsIgnoreCase( celldistributionString ) ) {
						saVersion = "linebreak";
					} else {
						BaseUtils.error( " invalid value of text mode property: " + celldistributionString );
					}
				}
			}
		} catch( Throwable e ) {
			BaseUtils.error( "xls export : can't read user properties " + e.getMessage() );
		}
	}

	private boolean usesThousandsSeparator( AbstractValueElement element ) {
		if( FormulaEvaluator.evaluateBoolean( element.getUseThousandsSeparatorFormula(), element.getUseThousandsSeparator(), element.getField() ) ) {
			String separator = FormulaEvaluator.evaluateString( element.getThousandsSeparatorSymbolFormula(), element.getThousandsSeparatorSymbol(), element.getField() );
			// A '.' or ',' separator reports false even when the flag is on.
			if( ".".equals( separator ) || ",".equals( separator ) ) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Return the count of 1000 blocks for number <code>value</code>.
	 * 
	 * @param number which needs to be checked.
	 * @return count of 1000 separators.
	 */
	private int countThousandGroups( Number number ) {
		// Values outside the long range yield 0. Example: 1,234,567 gives 2, and -5,000 gives 1.
		int times = 0;
		if( Math.abs( number.doubleValue() ) < Long.MAX_VALUE ) {
			long value = Math.abs( number.longValue() );

			while( value >= 1000 ) {
				value /= 1000;
				times++;
			}
		}
		return times;
	}

	/**
	 * Converts the date from the report timezone to the system timezone if the report timezone is not null.
	 * 
	 * @param fromDate which should be converted.
	 * @param fieldValueType the value type of the field
	 * @return converted date or not changed if the report timezone is null.
	 */
	private java.util.Date adjustForTimeZone( java.util.Date fromDate, int fieldValueType ) {
		TimeZone defaultTimeZone = getTimeZone();
		if( defaultTimeZone != null ) {
			TimeZone sysTimeZone = TimeZone.getDefault();
			Calendar sysCal = new GregorianCalendar( sysTimeZone );
			sysCal.setTime( fromDate );
			int sysOffset = zoneOffset( sysCal );
			Calendar calCal = new GregorianCalendar( defaultTimeZone );
			calCal.setTime( fromDate );
			int defOffset = zoneOffset( calCal );
			// Since zoneOffset is negated, this adds the report zone's offset and subtracts the
			// system's. Example: a report zone at UTC+2 on a UTC system shifts the time by
			// +7,200,000 ms.
			long newValue = fromDate.getTime() - ( defOffset - sysOffset ); //compute the real GMT timestamp

			// Only value types 9, 10 and 15 are rebuilt, as java.sql.Date, java.sql.Time and
			// java.util.Date. Any other type returns the input unchanged even when a report zone
			// is set.
			switch( fieldValueType ) {
				case 9:
					fromDate = new Date( newValue );
					break;
				case 10:
					fromDate = new Time( newValue );
					break;
				case 15:
					fromDate = new java.util.Date( newValue );
					break;
			}
		}
		return fromDate;
	}

	/**
	 * Return the negated timezone offset from GMT including daylight saving, in milliseconds.
	 */
	private static int zoneOffset( Calendar cal ) {
		return -( cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ) );
	}

	private static int textWidthCode( StringList list ) {
		int overallWidth = 0;
		for( int idx = 0; idx < list.size(); idx++ ) {
			overallWidth += list.elementAt( idx ).length();
		}
		// Total string length above 256 gives 0, otherwise 0x31; an empty list gives 0x31.
		return overallWidth > 256 ? 0 : 0x31;
	}
}
