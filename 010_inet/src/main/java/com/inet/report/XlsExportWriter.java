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

/**
 * Writes a report as an Excel workbook.
 */
class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory
{

    class SpanCell extends CellElement
    {
        SpanCell( CellStyle style, int column, int width, int offset, int startRow, int endRow )
        {
            // Span cells pass kind 2 to the base cell, and gap cells pass kind 3.
            super( style, column, width, offset, startRow, endRow, 2, null, false );
        }

        SpanCell( CellStyle style, int column, int width, int offset, CellRow startRow, CellRow endRow, String text, boolean merged )
        {
            super( style, column, width, offset, startRow, endRow, 2, text, merged );
        }
    }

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
            // Value type 11 uses format 0 and skips the lookup, so for it the element need not be
            // an AbstractValueElement.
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

    static class MergeState
    {
        private ArrayList<ValueCell> valueCells;

        private CellElement          cell;

        private boolean              merged    = false;

        private boolean              connected = true;

        private int                  index     = -1;

        private void refresh()
        {
            // This resets all fields, so one instance can be reused for the next cell.
            cell = null;
            merged = false;
            connected = true;
            index = -1;
            valueCells = null;
        }
    }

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
            // A span counts as active only once it has cells and a start column.
            return count != 0 && start != -1;
        }
    }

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

        private void init( int numberofcells )
        {
            // Arrays are replaced only when too short, so they may be longer than cellCount. Only
            // the first cellCount entries are reset and valid, and -1 marks a cell without owner.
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

    private String layoutMode = "staticlayout";

    private List<LineElementEntry> extendedLines;

    private boolean autoShift;

    private boolean shiftEnabled;

    private boolean singleCellAll;

    private String sheetName = "Sheet";

    private static boolean cellTruncateDefault = true;

    private boolean cellTruncate = true;

    private boolean keepFirstRows;

    private int columnBase;

    boolean needsRotation;

    private int lastRow = -1;

    private transient String cachedText;

    private boolean sheetStarted = false;

    private int baseColumn;

    private ObjectList columnWidths;

    private IntArrayList cellBorders2;

    private int extraStep = -1;

    private int lastStep = -1;

    private int elementCount;

    private StringList textLines;

    private IntList fontIds;

    /**
     * Only set during {@link #loadReport()}
     */
    private ExcelLayoutBuilder layoutBuilder;

    private XlsSheetWriter cellModel;

    private String currencySymbol = "";

    private int currencyFractionDigits;

    private int borderWidth2 = 3;

    private int borderHeight = 1;

    static boolean currencyNeedsPadding = false;

    int sheetStringRef = -1;

    private StringBuilder textBuffer;

    private int imageCount;

    private int[] rowHeightsOverride;

    private ObjectList footerRows = null;

    private SortedIntList rowBreaks;

    private IntList columnPositions;

    private IntObjectMap positionMap;

    private int[] columnOffsets;

    private MemoryStream stream;

    private IntList sheetOffsets;

    private IntArrayList recordIndexes;

    private int sizeFieldOffset = 0;

    private IntList recordOffsets;

    private IntList recordSizes;

    private int offsetBase;

    private int pendingOffset;

    private StringBuilder labelBuffer;

    private int pendingCount = 0;

    private int sectionOffset;

    private int horizontalOffset;

    private boolean keepSubreportOnPage;

    private int defaultLineStyle = -1;

    private static final Integer ZERO = 0;

    private int leftMargin;

    private int topMargin;

    private Hashtable<ReportComponent, CellBorderSet> startPositions;

    private Hashtable<ReportComponent, CellBorderSet> endPositions;

    private int leftOffset;

    private int topOffset;

    private transient ElementWriterHelper cellRenderer;

    private transient int cellTopPadding;

    private transient int cellBottomPadding = 0;

    private transient int borderWidth;

    private int[] borderValues = new int[9];

    transient boolean multiLine;

    private StringList pendingText = new StringList();

    private transient int cellFlag = 0;

    private transient boolean startsRow;

    private transient boolean rowStarted;

    private transient int cursorY;

    private transient int lineHeight;

    private transient int accumulatedY;

    private transient int colIndex;

    private transient int rowCount2;

    private transient int endRow;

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

    private int currentRow = -1;

    private int currentColumn = -1;

    private int subreportLevel = 0;

    private int nestedLevel = 0;

    private int sectionLevel;

    private transient CellBorderSet currentBorders;

    private ObjectList columnList;

    private ObjectList pendingList;

    private List<CellElement> cells;

    private List<ValueCell> valueCells;

    private ObjectList[] cellRows = new ObjectList[3];

    private transient CellRow currentRow2;

    private transient CellRow currentRow3;

    private int colSpanLimit = 255;

    private int colLimit;

    private int backgroundColor = 255;

    private int rowCount;

    private transient MergeState[][] horizontalBorders;

    private transient GridSpan[][] horizontalGrid;

    private transient GridSpan[][] verticalGrid;

    private transient BorderPainter borderRenderer;

    private transient SpanCell activeSubreport;

    private transient SpanCell pendingCell;

    private int spanCount;

    private boolean flushDeferred2 = false;

    private int[] cellCountBuffer = new int[3];

    private int bestColSpan;

    private int bestRowSpan;

    private XlsDrawingWriter cellLayout2;

    private boolean hasImages;

    private boolean autoFit;

    private int measuredHeight;

    private transient Image pendingImage;

    private HashMap<String, Image> imageCache;

    private boolean waterMarkActive = false;

    private int remainingHeight;

    private CrossTab currentCrossTab;

    private Set<Section> sections3;

    static
    {
        // This runs once when the class is loaded, before any instance reads the truncate default
        // or the static formats.
        initCellTruncate();
        initStaticFormats();
    }

    static String[] defaultFontNames = new String[3];

    XlsExportWriter( Engine engine )
    {
        Configuration config = ReportStartup.configuration;
        // The font names go into a static array shared by all instances, and every construction
        // rereads them from the configuration.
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
        recordSizes = new IntList();
        setRowHeightsOverride( new int[2] );
        rowHeightsOverride = new int[2];
        // Both row height overrides start at -1.
        for( int i = 0; i < 2; i++ )
        {
            rowHeightsOverride[i] = -1;
        }
    }

    XlsExportWriter( XlsExportWriter source )
    {
        super( source );
        Configuration config = ReportStartup.configuration;
        defaultFontNames[0] = config.get( ConfigKey.FONTMAPPING_XLS_SERIF.getKey(), "Times New Roman" );
        defaultFontNames[1] = config.get( ConfigKey.FONTMAPPING_XLS_SANSSERIF.getKey(), "Arial" );
        defaultFontNames[2] = config.get( ConfigKey.FONTMAPPING_XLS_MONOSPACED.getKey(), "Courier New" );
    }

    @Override
    protected void loadReport() throws ReportException
    {
        cellRenderer = ElementWriterHelper.create( this, new TextLineLayout( false, true ) );
        setCollectMode( true );
        setUnitScale( 1 );

        borderRenderer = new BorderPainter();
        leftMargin = getReportProperties().getPaperHeight();
        topMargin = getReportProperties().getPaperWidth();
        escapeBuffer = new StringBuilder();
        if( keepSubreportOnPage )
        {
            initFonts();
        }
        setPageSplitting( false );

        // Only the renderer with id 0 builds the sheet model. Child renderers receive its model
        // and buffers through createChildRenderer.
        if( id == 0 )
        {
            cellModel = new XlsSheetWriter( this, 8 );
            sheetStringRef = cellModel.addStringRef( getSheetName2() );

            layoutBuilder = new ExcelLayoutBuilder( this );
            if( !getReportProperties().autoCellHeight )
            {
                getReportProperties().evenOddPositions = false;
            }
            initDocumentProperties();
            applyCellDistribution( layoutMode );

            layoutBuilder.computeLayout();
            // The builder is dropped once the layout is computed, so it is reachable only during
            // this method.
            layoutBuilder = null;

            CellFormat2.resetState();

            columnList = new ObjectList();
            cells = new ArrayList<>();
            initGroups();

            positionMap = new IntObjectMap();

            readUserProperties();
            initSheetLayout();
            try
            {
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
            if( autoShift && shiftEnabled )
            {
                pendingList = new ObjectList();
            }
            imageCache = new HashMap<>();
        }
    }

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

            // When first-group sheets are used, one group level fewer is available for the base.
            // For example, 3 groups with grouplevel 5 give a base of 2.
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

    @Override
    protected ReportContext createChildRenderer()
    {
        // The child shares the parent's model, stream and offset lists by reference, so everything
        // it writes ends up in the same workbook data.
        XlsExportWriter child = new XlsExportWriter( this );
        child.footerRows = footerRows;
        child.cellModel = cellModel;
        child.stream = stream;
        child.sheetOffsets = sheetOffsets;
        child.recordIndexes = recordIndexes;
        child.recordOffsets = recordOffsets;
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

    @Override
    protected void finishFetch() throws ReportException
    {
        if( id != 0 )
        {
            return;
        }

        // This does nothing unless this is the root renderer with a sheet model built in
        // loadReport.
        if( cellModel == null )
        {
            return;
        }
        // A deferred section is flushed before the footer rows, so its rows come first.
        if( flushDeferred2 )
        {
            flushSection( false );
        }
        // Finish the cell model and write the data to the page output.

        int size = footerRows.size();
        if( size > 0 || waterMarkActive )
        {
            flushRecords( size, true );
        }

        ObjectList rootEntry = new ObjectList();
        MemoryStream stream = cellModel.buildStream();

        // The workbook stream is packed into a compound document next to the root entry under the
        // name "Workbook".
        XlsEscherRecord ck1 = new XlsEscherRecord( "Root Entry", null, 0, (short)5 );
        ck1.blipRef = 1;
        rootEntry.addElement( ck1 );

        XlsEscherRecord ck2 = new XlsEscherRecord( "Workbook", stream, 1, (short)2 );
        rootEntry.addElement( ck2 );

        OleDocumentBuilder container = new OleDocumentBuilder( 1, rootEntry );
        MemoryStream b3 = container.getDocument();

        // With no page yet, the document becomes a new page. Otherwise it replaces the data of
        // page 1.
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
        // Child renderers contribute an empty page at the current position. Only the root writes
        // the workbook in finishFetch.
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
                // Positions in the row list map to XF record numbers shifted by 15, so list entry
                // 0 is record 15. createBorderXfs uses the same offset, and both must agree.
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
        int colorIndex = cellModel.getColorIndex( borderColor, true );
        if( colorIndex == 0 )
        {
            // A color index of 0 is replaced by 64.
            colorIndex = 64;
        }
        // This puts the color index into the second 7-bit color field. For example, index 10
        // becomes 1280.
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
                // The top color was assigned and sits in the low bits, so the bottom color is ORed
                // into the shifted field. For example, color 10 on both lines gives 10 | 1280 =
                // 1290.
                horizontalLineColors[k] |= shiftedColor;
            }
        }
        if( leftBorder != 0 )
        {
            borderFlags[0] |= 1;
            // The left line goes only on the first cell of the run and the right line only on the
            // last. cellCount must be at least 1, or these indexes fail.
            verticalLineColors[0] = colorIndex;
        }
        if( rightBorder != 0 )
        {
            borderFlags[cellCount - 1] |= 0x10;
            // This is ORed rather than assigned. With a single cell, the left and right lines
            // share one slot, and the OR keeps the left color in the low bits.
            verticalLineColors[cellCount - 1] |= shiftedColor;
        }
        // Every cell of the run first reuses an existing XF with identical font, style, alignment,
        // format, borders and colors, and adds one only if none matches. Cells with equal borders
        // therefore share one record.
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
        // Besides returning the font record index, this stores the font's line height and, in
        // auto-fit mode, the measured height as a side effect.
        int color = element.resolveFontColor( this );
        int bold = 0;
        String fontName = ElementTextStyles.getFontName( element );
        int fontSize = element.resolveFontSize( this );
        int fontStyle = ElementTextStyles.getFontStyle( element );
        String mappedName = mapFontName( fontName );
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
        return getCellModel().findOrAddFont( color, mappedName, bold, underline, fontSize2, fontStyle2 );
    }

    /**
     * Returns the number format index for the value type of the element.
     */
    private int getFormatIndex( AbstractValueElement element, int valueType, int formatHint )
    {
        int formatIndex = 0;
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
            // Neither negative affix contains the minus sign. Brackets around the value then
            // select layout 3 for borderHeight, and a symbol in the prefix selects 1 for
            // borderWidth2.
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
                if( symbolInSuffix > 0 )
                {
                    // currencyNeedsPadding is static, so any instance can set it for all, and
                    // nothing shown resets it.
                    currencyNeedsPadding = true;
                }
            }
            else if( minusInSuffix < symbolInSuffix )
            {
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
        prepareElement( text );
        fixedLayout = false;
        return writeTextContent( text, offset, 0, true );
    }

    /**
     * Writes the header of the shared string table; the counts are replaced later.
     */
    private void writeSharedStringsHeader()
    {
        // This is the SST record (0xFC) with a zero length and zero total and unique string
        // counts. The zeros are placeholders, so this header must be written before any strings.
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
        // An empty collected stream writes neither string data nor EXTSST.
        if( stream.size() == 0 )
        {
            return;
        }
        writeDataRecords();
        int offsetCount = recordOffsets.size();
        // Placeholders in the collected stream are overwritten here, before the stream is copied
        // into the target.
        stream.replaceDWord( sizeFieldOffset, 4 );
        int currentOffset = sheetOffsets.size();
        stream.replaceDWord( currentOffset, 8 );

        int size = target.size();

        // write the data to the main buffer
        stream.writeTo( target );

        // write the offset records
        int remaining = offsetCount;
        // The first EXTSST record holds at most 1027 entries. 2 + 1027 * 8 = 8218 bytes stays
        // within the 8224-byte BIFF8 record data limit.
        int chunk = Math.min( 1027, remaining );

        // This is an EXTSST record (0xFF). Its length is 8 bytes per entry plus 2 bytes for the
        // strings-per-bucket count written next. With zero offsets only this 2-byte body is
        // written.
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
                if( loc - size2 <= 0 )
                {
                    BaseUtils.error( "XLS : offset loc<=0" );
                    return;
                }
                // Offsets in the collected stream start at zero. Adding the target's length from
                // before the copy makes them absolute, e.g. loc 40 with 1000 bytes already in
                // target gives 1040.
                target.writeInverseInt( loc + size );

                // This is the entry's position inside its SST or CONTINUE record. A value of zero
                // or less aborts the whole output and leaves the EXTSST record shorter than its
                // declared length.
                target.writeInversShort( loc - size2 );
                target.writeInversShort( 0 );
            }
            if( chunk >= remaining )
            {
                break;// all offsets written
            }
            // Each CONTINUE record has no 2-byte header field, so it holds one more entry: 1028 *
            // 8 = 8224 bytes.
            int next = 1028;
            remaining -= chunk;
            offsetIdx += chunk;
            chunk = Math.min( next, remaining );

            target.writeInversShort( 0x3C );
            target.writeInversShort( chunk * 8 );
        }
    }

}
