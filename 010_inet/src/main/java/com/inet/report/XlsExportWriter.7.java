package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.LineElementEntry;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.report.util.ImageUtils;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>
 * Exports reports in Excel format.
 * </p>
 * 
 */

class XlsExportWriter extends ReportContext implements CrossTabLayoutFactory
{
    
    private static final String DEFAULT_SHEET = "Sheet";
    
    protected static final int MERGE_COUNT = 255;
    
    private java.util.List<LineElementEntry> extendedLines;
    
    private String sheetName = DEFAULT_SHEET;
    
    private transient String cacheKey;
    
    private boolean recreateCache = false;
    
    private ObjectList columnWidths;
    
    private IntArrayList cellBorders2;
    
    private int extraStep = -1;
    
    private int anchorRow = -1;
    
    private XlsSheetWriter cellModel;
    
    private int imageCount;
    
    private int[] rowHeightsOverride;
    
    private ObjectList footerRows = null;
    
    private SortedIntList rowBreaks;
    
    private int[] columnOffsets;
    
    private int sectionOffset;
    
    private Hashtable<ReportComponent, CellBorderSet> cellFormats;
    
    private Hashtable<ReportComponent, CellBorderSet> cellBorders;
    
    private int leftOffset;
    
    private int topOffset;
    
    private int currentRow = -1;
    
    private int currentColumn = -1;
    
    private int columnIndex;
    
    private ObjectList columnList;
    
    private List<CellElement> cells;
    
    private List<ValueCell> valueCells;
    
    private transient CellRow currentRow2;
    
    private int baseOffset;
    
    private XlsDrawingWriter cellLayout2;
    
    private boolean hasImages;
    
    private boolean autoFit;
    

    class SpanCell extends CellElement
    {
        SpanCell( CellFormat cellformat, int startcol, int endcol, int startl, int indexstart, int index )
        {
            super( cellformat, startcol, endcol, startl, indexstart, index, 2, null, false );
        }

        SpanCell( CellFormat cellformat, int startcol, int endcol, int startl, CellRow startLine, CellRow endLine, String url, boolean suppress )
        {
            super( cellformat, startcol, endcol, startl, startLine, endLine, 2, url, suppress );
        }
    }

    class CellFormat
    {
        private int fontId;
        private int alignment;
        private int alignment2;
        private int bottomEdge;
        private boolean wrapText;

        CellFormat( AbstractFontElement property, int direction, int alignverttical, int formattype )
        {
            bottomEdge = ReportElementIo.resolveTextRotation( (TextProperties)property );
            alignment2 = alignverttical;
            fontId = resolveFontId( property );
            alignment = ( direction == 11 ? 0 : resolveFormat( (AbstractValueElement) property, direction, formattype ) );
        }

        CellFormat( int alignment, int bottomEdge, int fontId, int horAlign )
        {
            this.alignment2 = alignment;
            this.bottomEdge = bottomEdge;
            this.fontId = fontId;
            this.alignment = horAlign;
        }
    }

    class BorderLine extends CellElement
    {
        private int lineWidth;
        private boolean horizontal = true;

        BorderLine( int start, int width, int top, int startl, CellRow startLine, CellRow endLine )
        {
            super( null, start, top, startl, startLine, endLine, 3, null, false );
            lineWidth = width;
        }
    }

    static class CellState
    {
        private ArrayList<ValueCell> cellValues;
        private CellElement anchorCell;
        private boolean dirty = false;
        private boolean connected = true;
        private int lastIndex = -1;
        
        /**
         * Returns the state to its field defaults so the object can be reused.
         */
        private void refresh()
        {
            this.anchorCell = null;
            this.dirty = false;
            this.connected = true;
            this.lastIndex = -1;
            this.cellValues = null;
        }
    }
    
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
         * Arrays are only reallocated when they are too small, so their capacity can exceed
         * cellCount. Only the first numberofcells entries are reset, and -1 marks an unset xf
         * index or bottom.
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
            for( int i = 0; i < numberofcells; i++ )
            {
                cellIndexes[i] = 0;
                cellXfIndexes[i] = -1;
                cellFlags[i] = 0;
                bottomY[i] = -1;
            }
            this.cellCount = numberofcells;
        }
    }

    Image renderChartImage( Element component )
    {
        try
        {
            // The image size is the component size divided by 15. Any failure is recorded on the
            // engine and null is returned.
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
        // A missing image or a zero y2 adds nothing. The method always returns y2 unchanged.
        if( image == null || y2 == 0 )
        {
            BaseUtils.info( "Excel export error: image null" );
            return y2;
        }
        // Create image record
        XlsDrawingWriter layout = getOrCreateCellLayout( true );
        XlsSheetWriter2 dataSheet = getCellModel().getPage(recreateCache, cacheKey);
        // recreateCache applies only to the next page lookup.
        recreateCache = false;
        DrawingGroup drawingGroup = dataSheet.getDrawing();
        if( drawingGroup == null )
        {
            drawingGroup = layout.createCellBlock();
            dataSheet.setDrawing( drawingGroup );
        }
        ArrayList shapeOptions = null;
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
        // Start and end rows come from the header and footer maps. Components without a header
        // entry take them from their CrossTabFormat. A missing footer entry gives row 0.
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
        // In path mode both rows are recomputed from positions. offs[0] is the row and offs[1] is
        // the offset inside that row.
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
        ValueCell cell =
            new ValueCell( pictureID, BorderRenderUtils.getBackColor( (BorderProperties)component ), row1, y1pointer,
                    row2, imageCount, y2, RenderingHelper.getHyperlinkUrl( component ), ( (CrossTabFormat)component.customData ).isVisible() );
        // leftPad is what remains of x2 below the top of row2. For example, rows at 100 and 400
        // with pointer 30 and x2 350 give 350 - (300 - 30) = 80.
        cell.leftPad = x2 - ( ( rowOffset( row2 ) - rowOffset( row1 ) ) - y1pointer );
        layoutValueCell( cell );
        exportPicture( cell, 2 );
        // The image flag is kept on the main renderer so that it covers all sub-renderers.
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
        // All renderers with a non-zero id share the drawing writer of the main renderer.
        if( id != 0 )
            return ( (XlsExportWriter)getMainRenderer() ).getOrCreateCellLayout( create );
        if( cellLayout2 == null && create )
        {
            // One page break entry is made per gap between consecutive row span values. For
            // example, 0, 40, 90 gives {40, 50}. With no values the writer gets null.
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

    private static class RowBand
    {
        private CellRow startLevel;
        private CellRow bottomLine;
        private int level;
        private Vector<ColumnSpan> cells;
        private int depth;
        private Vector<ValueCell> bandRows;

        RowBand( CellRow top, CellRow bottom )
        {
            startLevel = top;
            bottomLine = bottom;
            cells = new Vector<ColumnSpan>();
        }
    }

    private static class ColumnSpan
    {
        private int start = -1;
        private int end;
        private int minValue;
        private int maxValue;

        ColumnSpan( int index, int pos )
        {
            start = index;
            end = pos;
        }
    }

    /**
     * Distributes the height of the row bands to rows with a maximum step of 255, inserting additional rows where needed,
     * and computes the heights of the value cells.
     */
    private void distributeRowHeights()
    {
        setRowsLocked( false );

        // Order matters. buildRowRanges reads and changes startCount on the value cell boundaries.
        // computeRowCounts then resets startCount and derives endCount, which assignRowSlots
        // needs.
        Vector ranges = buildRowRanges();
        computeRowCounts();
        // distribute free space between all possible positions for rows 
        assignRowSlots( ranges );

        // A merged cell spanning at least two row intervals is marked shrink when a later cell
        // whose columns overlap it starts exactly one row below its start.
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
        for( int i = 0; i < cells.size(); i++ )
        {
            CellElement cell = (CellElement)cells.get( i );
            if( cell.type != 1 )
                continue;
            registerMergedSpan( (ValueCell)cell, ranges );
        }
        // Only cells with baseRow of at least MERGE_COUNT are registered, so each one adds a
        // non-negative amount. For example, baseRow 300 adds 45 to the band's depth.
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
        // Bands are walked from last to first so that rows inserted into columnList for a later
        // band sit at higher indexes and leave the span start indexes of earlier bands valid. The
        // inner loop over spans runs backwards for the same reason.
        for( int i = ranges.size() - 1; i >= 0; i-- )
        {
            RowBand range = (RowBand)ranges.elementAt( i );
            // The free height of a band is its height minus the extra height already covered by
            // registered merged cells. For example, 600 high with depth 0 gives 2 full rows of
            // 255, and the remainder 90 is above 40, so 3 rows are needed.
            int rangeSize = ( range.bottomLine.y - range.startLevel.y - range.depth );
            int rows = ( rangeSize + 127 ) / MERGE_COUNT;
            rows = rangeSize / MERGE_COUNT;
            if( rangeSize % MERGE_COUNT > 40 )
            {
                // round up if the remainder exceeds 40
                rows = rows + 1;
            }
            // level holds the number of row intervals the band already has. Rows are only inserted
            // when more are needed, never removed.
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
                    // Each span gets its share of the new rows, rounded to the nearest whole row
                    // and capped at what is still left. For example, gaps of 400 and 200 with dy 3
                    // give a mean of 200, so the spans get (400+100)/200 = 2 and (200+100)/200 =
                    // 1.
                    span.maxValue = Math.min( ( span.minValue - span.end + mean / 2 ) / mean, dy - mp );
                    mp += span.maxValue;
                }
                int residual = dy - mp;
                // Rows lost to rounding down are handed out one per span, starting with the first
                // span.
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
                    // New rows split the span's gap evenly. For example, a gap of 400 with 2 new
                    // rows gives delta 133 and new lines at end+133 and end+266. They are inserted
                    // straight after the span's first line, in ascending y order.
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
            CellRow line = (CellRow)columnList.elementAt( i );
            if( aim )
            {
                // A span's minValue is the y of the line directly after its start line, so
                // minValue - end is the gap in which new rows can be placed.
                if( group != null && i == group.start + 1 )
                {
                    group.minValue = line.y;
                    group = null;
                }
                // The bottom line is handled before the start check. A line that closes one band
                // and opens the next therefore starts the next band in the same pass.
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
            // levelSum counts the lines from the band start up to, but not including, the bottom
            // line. That is the number of row intervals in the band.
            if( aim )
            {
                levelSum++;
                // Only lines crossed by the fewest merged cells become span candidates. A lower
                // count discards all earlier candidates, including the span added for the start
                // line.
                if( currentOverlap > line.endCount )
                {
                    currentOverlap = line.endCount;
                    range.cells.clear();
                }
                if( line.endCount == currentOverlap )
                {
                    // The start line may already have a span from the band start, so an equal span
                    // is not added twice.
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
            // A negative running count means more cells end than start up to this boundary.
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

    /**
     * Returns the first range whose bottom lies below the line, and only if the line is not above
     * that range's start. A line exactly on a bottom belongs to the next range. The ranges must be
     * in ascending order.
     */
    private RowBand findRowRange( CellRow line, Vector<RowBand> ranges )
    {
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
        // Only cells covering exactly one row interval, or cells marked shrink, with baseRow of at
        // least MERGE_COUNT are registered.
        if( cell.endLine.index - cell.startLine.index != 1 && !cell.shrink )
            return;
        if( cell.baseRow < MERGE_COUNT )
            return;
        RowBand range = findRowRange( cell.startLine, ranges );
        if( range == null )
            return; // ignore things above or below all ranges
        boolean wasParallel = false;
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
        // When a span of the band starts within the cell's rows, the cell's height can be split
        // there, so the cell is not registered.
        if( wasParallel ) // a span of the range starts within the rows of the cell
            return;
        Vector<ValueCell> rows = range.bandRows;
        if( rows == null )
        {
            range.bandRows = new Vector<ValueCell>();
            rows = range.bandRows;
        }
        // bandRows stays sorted by start y and keeps only the largest baseRow for each y.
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
        // Renderers with a non-zero id use the sheet writer of the main renderer.
        if( id != 0 )
            return ( (XlsExportWriter)getMainRenderer() ).getCellModel();
        return cellModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void renderSectionCells( RenderCell component ) throws ReportException
    {
        Section section = component.getSection();
        section.xPosition = getCurrentColumnY();
        section.y = getCurrentPageY();
        int listCount = 0;
        Element[] childs = section.getElements();
        for( int i = 0; i < childs.length; i++ )
        {
            Element e = childs[i];
            switch( e.type )
            {
                case 36:
                    // Fields of type 13 are evaluated here. Their evaluation errors are removed
                    // from the report errors, so they are not reported.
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
                case 37:
                case 38:
                    if( !RenderingHelper.isSuppress( e ) && e.xPosition < getCurrentColumnY() + section.width )
                    {
                        AbstractLineElement line = (AbstractLineElement)e;

                        // A line that ends in a later section is registered in the element map so
                        // that a later section can close it.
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
            if( section == line.getEndSection() )
            {
                // A line ending here that was not yet exported is cleared without adding a cell.
                // An exported one is closed here unless its end is pending and more data follows.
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
        // Sections are only processed by the main renderer, and only when a line cell was added.
        if( id == 0 && listCount > 0 )
            processSection( component );
        getElementMap().removeInvisible( component );
    }

    private void addLineCell( Section section, AbstractLineElement line )
    {
        switch( line.type )
        {
            case 38:
                // The copy has y and y2 set to 0, so it is exported with zero height at the
                // current page y.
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
            int top = baseOffset - sectionOffset;
            int bottom = ( baseOffset + emptyHeight ) - sectionOffset;
            for( int i = 0; i < lines.size(); i++ )
            {
                if( currentRow2 != null )
                {
                    flushPendingLines( toRowUnits( emptyHeight ) );
                }
            }

            Iterator it = lines.getIterator();
            while( it.hasNext() )
            {
                LineElementEntry item = (LineElementEntry)it.next();
                // Lines whose end has already been extended are not exported again.
                if( extendedLines != null && extendedLines.indexOf( item ) != -1 )
                    continue;
                AbstractLineElement line = item.getLineElement();
                boolean pendingEnd = false;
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
                        // For section types 25, 26, 28 and 29 a line ending here is always closed.
                        // For other types it is only closed at the end of the data.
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
                // From now on the line counts as continued, so later sections start it at the
                // section top.
                line.setLegacyFlag( true );
            }
        }
    }

    private boolean isAtEndOfData()
    {
        GroupedRowSource rs = getReportData();
        // The end of the data counts as reached with no row source, an empty one, or on its last
        // row.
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
}
