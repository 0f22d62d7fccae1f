package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;

class XlsFormatHandler extends ReportContext
{
    private int                       firstRow                   = -1;

    boolean                           autoFit;

    private int                       lastRowIndex               = -1;

    private XlsWorkbook               borderStyles;

    private int                       currentIndex;

    private ObjectList                elements                   = null;

    private IntList                   rowHeights;

    private StringBuffer              textBuffer;

    private boolean                   firstPass;

    private Hashtable                 borderCache;

    private transient StringBuffer    textBuffer2;

    private ObjectList                rowList;

    private ObjectList                cells2;

    /**
     * First absolute column of the grid. columnOffset adds it to a relative index.
     */
    private int                       offset2                    = 255;

    private int                       lastColumn2;

    private int                       firstRow2                  = 255;

    private int                       lastRow2;

    /**
     * Indexed as [row][relative column].
     */
    private transient LayoutCell[][]  layoutCells;

    /**
     * Needs one more row than the grid, because markDirty touches row + 1.
     */
    private transient LayoutGrid[][]  horizontalEdges;

    /**
     * Needs one more column than the grid, because markDirty touches relIndex + 1.
     */
    private transient LayoutGrid[][]  layoutGridsAlt;

    private transient BorderAdornment borderAdornment;

    /**
     * Width and height of the span from the last computeSpanArea call.
     */
    private int                       spanCols;

    private int                       spanRows;

    static class SectionRow
    {
        private int index;

        SectionRow( int index )
        {
            this.index = index;
        }

        private int startPos;

        private int endPos;

        private int delta;

        private int cumulativeDelta;

    }

    class CellAttribute
    {
        CellAttribute( int format, int textStyle, int fontStyle, int verticalAlign )
        {
            super();
            this.textStyle = textStyle;
            this.format = format;
            this.fontStyle = fontStyle;
            this.verticalAlign = verticalAlign;
        }

        private int      fontStyle;

        private int      verticalAlign;

        private int      format;

        private int      textStyle;

        private boolean  wrapText;

        /**
         * Creates a CellAttribute that encodes all text formatting for this cell by type of source element.
         * @param source text source properties of this cell.
         * @param alignType alignment for non empty elements.
         */
        CellAttribute( AbstractFontElement source, int alignType, int formatStyle )
        {
            // source must implement TextProperties for this cast. With alignType 11,
            // getElementXfIndex is skipped and verticalAlign is 0, so only the other align types
            // need source to be an AbstractValueElement.
            textStyle = TextRotation.readTextRotation( XlsFormatHandler.this, (TextProperties)source );
            format = formatStyle;
            this.fontStyle = getFontIndex( source );
            this.verticalAlign = alignType == 11 ? 0 : getElementXfIndex( (AbstractValueElement)source, alignType );

        }

    }

    class LineCell extends ElementCell
    {
        private int     lineWidth;

        /**
         * addBorderCellsFull sets this flag explicitly for every line it creates.
         */
        private boolean vertical = true;

        LineCell( int border, int lineWidth, int layoutStartColumn, int layoutEndColumn, SectionRow startSection, SectionRow endSection )
        {
            super( null, border, layoutStartColumn, layoutEndColumn, startSection, endSection, 3, null, false );
            this.lineWidth = lineWidth;
        }

    }

    static class LayoutCell
    {
        private ArrayList cellList;

        private ElementCell cell;

        private boolean hasCell = false;

        private boolean empty = true;

        private int     borderEdge = -1;

        private void reset()
        {
            cell = null;
            hasCell = false;
            empty = true;
            borderEdge = -1;
            cellList = null;
        }
    }

    static class LayoutGrid
    {
        private int     spanCount = 0;

        private int     lineIndex = -1;

        private int     scale     = 1;

        private boolean dirty     = false;

        private void reset()
        {
            spanCount = 0;
            lineIndex = -1;
            scale = 1;
            dirty = false;
        }

        private boolean isActive()
        {
            // dirty is not considered here. buildRowEntries checks it separately.
            return spanCount != 0 && lineIndex != -1;
        }

    }

    private void placeCell( ElementCell cell )
    {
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
        // An out-of-range index above is only logged. These early returns are what stop placement.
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
        // lastRowIndex is only updated by cells that occupy a single row.
        if( cell.startRow == cell.endRow )
        {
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
        // Cells are queued on the layout cell of their top-left position. The second pass of
        // buildRowEntries accepts only marker -1731 there and throws for any other marker.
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
            // Kind 3 cells take no part in the span layout.
            if( cell.kind == 3 )
            {
                continue;
            }
            // Only kind 2 cells are stopped by vertical grid lines. For all other kinds
            // computeSpanArea ignores layoutGridsAlt.
            LayoutGrid[][] layoutGrid = cell.kind == 2 ? layoutGridsAlt : null;

            if( cell.overlapsLayout( layoutCells, layoutGrid, horizontalEdges ) )
            {
                if( cell.layoutStartRow != cell.startRow || cell.layoutStartColumn != cell.startColumn )
                {
                    BaseUtils.logError( "xls export : values are not initialised" );
                }
                int leftXIndex = toRelativeRow( cell.startColumn );
                LayoutCell layoutCell = layoutCells[cell.startRow][leftXIndex];
                // Reached when the cell cannot keep its full rectangle. If its top-left slot is
                // its own, or holds a kind 1 cell with marker -1731, the span grows from the
                // top-left. Otherwise the largest free sub-rectangle inside the cell is searched.
                if( cell != layoutCell.cell && ( ( (ElementCell)layoutCell.cell ).kind != 1 || ( (VCell)layoutCell.cell ).marker != -1731 ) )
                {
                    // the top-left position belongs to another cell
                    Rectangle maxSize = findSpanRect( cell, false, true, layoutGrid, horizontalEdges );
                    cell.clearLayoutOwnership();
                    if( maxSize != null )
                    {
                        // Bounds are passed as start and end column, then start and end row, with
                        // exclusive ends.
                        cell.setLayoutBounds( maxSize.x, maxSize.x + maxSize.width, maxSize.y, maxSize.y + maxSize.height );
                    }
                }
                else
                {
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
        // elements holds one slot per row, each the head of a FormatOutput chain or null. The list
        // is reused across calls.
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
            // Rows without a recorded height get 0. The last recorded row uses its own height as
            // the next height.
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
                // Content path: the position is covered by a laid-out cell. Every column except
                // the span's first is skipped, so each row of a span yields exactly one entry.
                if( layoutCell != null && layoutCell.cell != null && layoutCell.empty )
                { // if cell has layout part
                    if( column != ( (ElementCell)layoutCell.cell ).layoutStartColumn )
                    {
                        //column is not the first in span
                        continue;
                    }
                    // Border arrays are built once, on the span's first row, and reused for its
                    // later rows.
                    if( row == ( (ElementCell)layoutCell.cell ).layoutStartRow )
                    {
                        int columns = ( (ElementCell)layoutCell.cell ).layoutEndColumn - ( (ElementCell)layoutCell.cell ).layoutStartColumn;
                        int rows = ( (ElementCell)layoutCell.cell ).layoutEndRow - ( (ElementCell)layoutCell.cell ).layoutStartRow;
                        ( (ElementCell)layoutCell.cell ).borders = createBorderArray( row, relIndex, columns, rows );
                    }
                    // The right-side styles are taken from the row below the span in
                    // createBorderArray, so they apply only on the span's last row.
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

                    // A slot without its own cell is written as a text entry of type 21 and marked
                    // not printable further down.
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
                            // Entries with this marker are discarded here, and the second pass
                            // emits them.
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
                        entry.colSpan = ( (ElementCell)layoutCell.cell ).borders.count - 1;
                    }
                    entry.column = column;
                    if( layoutCell.hasCell )
                    {
                        entry.rowSpan = ( (ElementCell)layoutCell.cell ).layoutEndRow - ( (ElementCell)layoutCell.cell ).layoutStartRow - 1;
                        // rowSpan counts rows beyond the first, so a one-row cell gives 0.
                        // Anything below 0 is clamped to 0.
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
                    // Border-only path: an edge counts only if it is active and not already marked
                    // dirty by a neighbouring entry.
                    boolean hasLeft = topRight != null && !topRight.dirty && topRight.spanCount != 0 && topRight.lineIndex != -1;
                    boolean hasTop = bottomLeft != null && !bottomLeft.dirty && bottomLeft.spanCount != 0 && bottomLeft.lineIndex != -1;
                    boolean hasRight = false;
                    // The bottom edge of the last row and the right edge of the last column have
                    // no following position that could emit them, so they are looked up here.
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

                    // A position with no edge flag and no border produces no entry.
                    if( edge == -1 && !hasLeft && !hasTop && !hasRight )
                    {
                        continue;
                    }

                    borderAdornment.initAll( getHorizontalValue( row, relIndex ), getVerticalValue( row, relIndex ),
                            getHorizontalValue( row, relIndex + 1 ), getVerticalValue( row + 1, relIndex ), getHorizontalIndex( row, relIndex ),
                            getVerticalIndex( row, relIndex ), getHorizontalIndex( row, relIndex + 1 ), getVerticalIndex( row + 1, relIndex ),
                            true, getHorizontalFlag( row, relIndex ), getVerticalFlag( row, relIndex ), getHorizontalFlag( row, relIndex + 1 ),
                            getVerticalFlag( row + 1, relIndex ) );

                    entry = new FormatOutput( borderStyleIndex( borderAdornment, edge ) );
                    entry.column = column;
                    entry.rowHeight = height;
                    entry.nextRowHeight = nextHeight;
                    // All four edges are marked dirty, so neighbouring positions do not emit the
                    // same border again.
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
                    // cellList may only hold marker -1731 cells. Any other marker aborts the
                    // export.
                    if( type != -1731 )
                    {
                        throw new RuntimeException( "xls export: invalid type " + type );
                    }
                    // w and h count columns and rows beyond the first, like colSpan and rowSpan in
                    // the first pass.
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
                    // Rows covered by the image that received no entry get a placeholder entry.
                    // This keeps them from being removed as empty rows below.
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

        // Iterating backwards keeps the indices of slots not yet visited stable while removing.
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
        // Each row is a singly linked chain in ascending column order, holding at most one entry
        // per column.
        FormatOutput next = (FormatOutput)elements.elementAt( index );
        if( next != null )
        {
            FormatOutput last = null;
            // The old head's fixedHeight is captured so it carries over when the new entry becomes
            // the head.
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
                    // On an equal column only an entry with marker -1731 is merged into the
                    // existing one. Any other duplicate is dropped.
                    if( entry.getMarker() == -1731 )
                    {
                        next.mergeWith( entry );
                    }
                    break;
                }
            }
            // Every existing column is smaller, so the entry is appended at the tail. last is
            // non-null because the chain had a head.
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
        BorderAdornmentArray result = new BorderAdornmentArray();
        // One slot per spanned column. Left values come from row, and right values from row +
        // rowSpan, the edge below the span.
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
        // Touches horizontalEdges at row and row + 1 and layoutGridsAlt at relIndex and relIndex +
        // 1. horizontalEdges therefore needs one row more than the grid, and layoutGridsAlt one
        // column more.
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
        // rect stays null when no candidate gives a positive area. In that case the caller leaves
        // the cleared layout bounds unset.
        Rectangle rect = null;
        int area = 0;
        int startColumn = toRelativeRow( cell.startColumn );
        int endColumn = toRelativeRow( cell.endColumn );

        for( int columnIndex = startColumn; columnIndex < endColumn; columnIndex++ )
        {
            for( int rowIndex = cell.startRow; rowIndex < cell.endRow; rowIndex++ )
            {
                LayoutCell testCell = layoutCells[rowIndex][columnIndex];
                // Only positions owned by this cell or by a hidden cell can anchor a span.
                if( cell != testCell.cell && !isHiddenCell( testCell.cell ) )
                {
                    continue;
                }
                // computeSpanArea overwrites spanCols and spanRows on each call, so they are
                // copied into rect at once when this candidate wins.
                int currentArea = computeSpanArea( cell, rowIndex, columnIndex, cell.endRow - 1, endColumn - 1, lines, columns );
                // The strict comparison keeps the first position found on ties, scanning column by
                // column from the top-left.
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
        // The span fields hold this call's best result only until the next call, so callers read
        // them right after it returns.
        int area = 0;
        spanCols = 0;
        spanRows = 0;
        int col;
        int row;
        // This local array shadows the spanCols field, which is why the results are written
        // through this. below. spanCols[k] is the free width of row startRow + k.
        int spanCols[] = new int[endRow - startRow + 1];
        for( row = startRow; row <= endRow; row++ )
        {
            for( col = startColumn; col <= endColumn; col++ )
            {
                // A row's span stops at the first column that belongs to another visible cell or
                // that is crossed by an active line. For rows below startRow that line is a
                // horizontal edge, and for columns right of startColumn it is a vertical grid
                // line. Every layoutCells entry in the range must be non-null.
                if( cell != layoutCells[row][col].cell && !isHiddenCell( layoutCells[row][col].cell ) || row != startRow
                        && horizontalEdge != null && horizontalEdge[row][col] != null && horizontalEdge[row][col].isActive()
                        || col != startColumn && layoutGrid != null && layoutGrid[row][col] != null && layoutGrid[row][col].isActive() )
                {
                    break;
                }
            }
            spanCols[row - startRow] = col - startColumn;
        }

        // Clamp the widths so that no row is wider than any row above it, because a rectangle
        // grown downwards is only as wide as its narrowest row. Example: widths 3, 4, 2 become 3,
        // 3, 2.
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

        int height = rowHeights.elementAt( startRow );
        int offset = columnOffset( startColumn );

        // Try every bottom row and keep the one with the largest area: the width from columnOffset
        // times the height from rowHeights. A taller but narrower choice wins only if its area is
        // strictly greater.
        for( row = startRow; row <= endRow; row++ )
        {
            // rowHeights.elementAt( row + 1 ) needs an entry past row. The rowList size is the
            // guard, and a short list aborts the export with a RuntimeException.
            if( rowList.size() <= row + 1 )
            {
                BaseUtils.logError( "invalid size: " + rowList.size() + " <= " + ( row + 1 ) );
                throw new RuntimeException( "invalid size..." );
            }
            // rowHeights entries are used as positions here, so delta is the distance from
            // startRow's entry to the entry after row.
            int delta = rowHeights.elementAt( row + 1 ) - height;
            int currentArea = ( columnOffset( startColumn + spanCols[row - startRow] ) - offset ) * delta;
            if( currentArea > area )
            {
                area = currentArea;
                this.spanCols = spanCols[row - startRow];
                this.spanRows = row + 1 - startRow;
                // The chosen span is copied into the parent handler when there is one, so spanCols
                // and spanRows read the same on both objects.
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
        column += offset2;
        int last = getColumnBounds().getSize() - 1;
        // The absolute column is column + offset2. Columns past the last known bound are
        // extrapolated by firstRow per extra column. Example: bounds 0, 100, 250 and absolute
        // column 4 give 250 + 2 * firstRow.
        return column > last ? getColumnBounds().get( last ) + firstRow * ( column - last ) : getColumnBounds().get( column );
    }

    static class BorderAdornmentArray
    {
        private int   count;

        private boolean hasLeft = false;

        private boolean hasRight = false;

        private int[] leftStyles;

        private int[] leftColors;

        private int[] rightStyles;

        private int[] colorIds;

        private int   lastIndex;

        private int   lastCount;

        private int   bottomStyle;

        private int   bottomColor;

        private void allocate( int count )
        {
            // Arrays are reused when they are large enough, so they may be longer than count. Only
            // the first count slots are reset and valid, with style 0 and color -1 as the empty
            // values.
            if( leftStyles == null || leftStyles.length < count )
            {
                leftStyles = new int[count];
                leftColors = new int[count];
                rightStyles = new int[count];
                colorIds = new int[count];
            }
            for( int i = 0; i < count; i++ )
            {
                leftStyles[i] = 0;
                leftColors[i] = -1;
                rightStyles[i] = 0;
                colorIds[i] = -1;
            }
            this.count = count;
        }
    }

    private int borderStyleIndex( BorderAdornment currentBorder, int edge )
    {
        int fontStyle = 0;
        int valueStyle = 0;
        int flags = 1;
        int format = 0;
        int textStyle = 0;
        // Border-only style: font, value and format stay 0, and only the border parts of
        // currentBorder and the edge flag vary.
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
        // Returns one style index per spanned column. lastIndex and lastCount apply only to the
        // first slot, and bottomStyle and bottomColor only to the last. Left values apply to every
        // slot when hasLeft, right values only when hasRight. A one-column span puts both first
        // and last values into its single slot.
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
        ObjectList formatList = borderList();
        // The linear search reuses an identical existing format, so equal style combinations share
        // one index. The cost grows with the number of formats.
        for( int i = 0; i < formatList.size(); i++ )
        {
            if( ( (BorderFormat)formatList.elementAt( i ) ).matchesFull( fontStyle, valueType, flags, format, attributes, lineStyles, lineColors,
                    lineAttributes, extra ) )
            {
                // format indices are offset by 15
                return i + 15;
            }
        }
        // New formats are appended, so indices already returned stay valid.
        formatList.addElement( new BorderFormat( fontStyle, valueType, flags, format, attributes, lineStyles, lineColors, lineAttributes, extra ) );
        return formatList.size() - 1 + 15;
    }

    private void addBorderCells( BorderAdornment newBorder, int startColumn, int endColumn, SectionRow startSection, SectionRow endSection,
            boolean fixedHeight )
    {
        addBorderCellsFull( newBorder, startColumn, endColumn, startSection, endSection, fixedHeight, true, true, false );
    }

    private void addBorderCellsFull( BorderAdornment newBorder, int startColumn, int endColumn, SectionRow startSection, SectionRow endSection,
            boolean fixedHeight, boolean top, boolean bottom, boolean isHorizontal )
    {
        if( newBorder == null )
        {
            return;
        }
        // When the start and end sections are the same and both top and bottom are requested, only
        // the end-section line is added, so one section never gets two horizontal lines. Vertical
        // lines are added only when the border spans more than one section.
        boolean sameSection = startSection == endSection;
        int clientEdge = isHorizontal ? 1 : 2;
        // line along the start section
        if( top && ( !bottom || !sameSection ) && newBorder.innerLeft != 0 )
        {
            // innerLeft gates the start-section line, innerTop the start column, innerBottom the
            // end column and innerRight the end-section line. The matching outer value and getter
            // supply each line's border and width.
            LineCell cell = new LineCell( newBorder.outerLeft, newBorder.getLeft(), startColumn, endColumn, startSection, startSection );
            cell.vertical = false;
            cell.fixedHeight = fixedHeight;
            addCellToList( cell, clientEdge );
        }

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

}
