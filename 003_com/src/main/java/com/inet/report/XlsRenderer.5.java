package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class XlsRenderer extends ExportRenderer
{
    private IntList rowHeights;
    private IntObjectMap lineIndex;
    private ObjectList columnSizes;
    private ObjectList bottomLines;

    private List<ExcelCell> cellElements;
    private List<NumericEntry> imageElements;

    private ObjectList[] bandLists = new ObjectList[3];
    private transient RowNode currentRow;

    private int baseRowOffset = 255;
    private int alphaOffset;
    private int firstRow = 255;
    private int rowCount2;

    private transient CellSlot[][] cellGrid;
    private transient SpanState[][] bottomBorders; // border bottom
    private transient SpanState[][] bottomGrid; // border right

    static class LayoutBuffer
    {
        private boolean initialized = false;
        private boolean dirty = false;

        private int size;
        private int[] counts2;
        private int[] keys;
        private int[] counts;
        private int[] bottomIndexes;
        private int columnCount;
        private int count;
        private int colMark;
        private int cursor;

        private void init( int maxSize )
        {
            // Arrays are reallocated only when they are too small. Larger ones are kept, but only
            // the first maxSize entries are reset, and size records that logical length.
            if( counts2 == null || counts2.length < maxSize )
            {
                counts2 = new int[maxSize];
                keys = new int[maxSize];
                counts = new int[maxSize];
                bottomIndexes = new int[maxSize];
            }

            for( int i = 0; i < maxSize; i++ )
            {
                counts2[i] = 0;
                // -1 marks an empty key and bottom index.
                keys[i] = -1;
                counts[i] = 0;
                bottomIndexes[i] = -1;
            }
            size = maxSize;
        }
    }

    private static class BandInfo
    {
        private RowNode start;
        private RowNode end;
        private int extraRows;
        private Vector<CellInfo> members;
        private int memberCount;
        private Vector<NumericEntry> cellsInRow;

        BandInfo( RowNode start, RowNode end )
        {
            this.start = start;
            this.end = end;
            this.members = new Vector<CellInfo>();
        }
    }

    class MergedCell extends ExcelCell
    {
        MergedCell( CellFormat cellFormat, int id, int index, int pageIndex, int top, int height )
        {
            super( cellFormat, id, index, pageIndex, top, height, ExcelCell.BG, null, false );
        }

        MergedCell( CellFormat cellFormat, int id, int column, int row, RowNode top, RowNode bottom, String url,
                    boolean link )
        {
            super( cellFormat, id, column, row, top, bottom, ExcelCell.BG, url, link );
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

    static class CellSlot
    {
        private ArrayList<NumericEntry> children;
        private ExcelCell cell;
        private boolean dirty = false;
        private boolean connected = true;
        private int index = -1;

        private void refresh()
        {
            cell = null;
            dirty = false;
            connected = true;
            index = -1;
            children = null;
        }
    }

    static class SpanState
    {
        private int lineCount = 0;
        private int index = -1;
        private int count = 1;
        private boolean active = false;

        private void refresh()
        {
            lineCount = 0;
            index = -1;
            count = 1;
            active = false;
        }

        private boolean isSet()
        {
            // An edge counts as set only when it has both a line style and a border index.
            return lineCount != 0 && index != -1;
        }
    }

    static class RowNode
    {
        private int y;
        private int index;
        private int depth;
        private int depthLevel;
        private int endCol;
        private RowNode parent;
        private RowNode next;

        RowNode( int ypos )
        {
            this.y = ypos;
        }

        RowNode( int ypos, RowNode parent )
        {
            this( ypos );
            this.parent = parent;
        }

        RowNode getParent()
        {
            return parent;
        }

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

    class CellFormat
    {
        private int ascent;
        private int alignment;
        private int fontSize;
        private int fontIndex;
        private boolean bold;

        CellFormat( AbstractFontElement element, int lineStyle, int align, int index )
        {
            this.fontIndex = TextPropertyUtils.textRotationOf( (TextProperties)element );
            this.fontSize = align;

            this.ascent = getFontIndex( element );
            // With lineStyle 11 the XF lookup is skipped and alignment is 0. Only on the other
            // path must element be an AbstractValueElement.
            this.alignment = lineStyle == 11 ? 0
                            : getValueXfIndex( (AbstractValueElement)element, lineStyle, index );
        }

        CellFormat( int fontSize, int rotation, int ascent, int alignment )
        {
            this.fontIndex = rotation;
            this.fontSize = fontSize;
            this.ascent = ascent;
            this.alignment = alignment;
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

    class LineCell extends ExcelCell
    {
        private int lineIndex;
        private boolean horizontal = true;

        LineCell( int id, int angle, int startRow, int startCol, RowNode top, RowNode bottom )
        {
            super( null, id, startRow, startCol, top, bottom, ExcelCell.LINE, null, false );
            this.lineIndex = angle;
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

}
