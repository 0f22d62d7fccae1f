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
		staticDefaults();
		static_initTable();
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

}
