package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.Dimension;
import java.util.List;

/**
 * A header creates an additional header for sub items. It has at least to levels. One for the items and one for the summaries.
 *
 */
class HierarchicalHeader extends CrossTabHeader2
{

    private final List<CrossTabSpanCell> items;
    // The cells by row and column; a spanning cell fills every position it covers.
    private CrossTabSpanCell[][] cells;

    HierarchicalHeader( List<CrossTabSpanCell> items, boolean isVertical, CrossTabStyleSettings crossTabSettings, CrossTabLayoutContext context )
    {
        super( isVertical, crossTabSettings, context );
        this.items = items;
        // The order matters: computeLayout fills the cells and spans, computeBounds adds borders
        // from them, and finishLayout runs last.
        computeLayout();
        computeBounds();
        finishLayout();
    }

    @Override
    void computeLayout()
    {
        CrossTabStyleSettings crossTabSettings = getSettings();
        int scale = crossTabSettings.getScale();
        // With no items or a scale of 0 or less, no layout is made and the cells array stays null.
        if( items == null || items.isEmpty() || scale <= 0 )
        {
            return;
        }
        
        // Parse.
        Dimension d = measure( items );
        int columnCount = 0;
        int rowCount = 0;
        int horizontalScale = 0;
        int verticalScale = 0;
        // Don't scale Top if the Scaling is vertical.
        boolean isVerticalSummary = crossTabSettings.isSummaryHorizontal();
        boolean isTop = isTop();
        // For the top header, columns are leaves and rows are levels; the left header swaps them.
        // Only the array is scaled along the summary axis. E.g. 4 leaves with scale 2 give 8 array
        // columns, while the column count stays 4.
        if( isTop )
        {
            columnCount = (int)d.getWidth();
            rowCount = (int)d.getHeight();
            horizontalScale = columnCount;
            verticalScale = rowCount;
            if( isVerticalSummary )
            {
                horizontalScale = columnCount * scale;
            }
        }
        else
        {
            columnCount = (int)d.getHeight();
            rowCount = (int)d.getWidth();
            horizontalScale = columnCount;
            verticalScale = rowCount;
            if( !isVerticalSummary )
            {
                verticalScale = rowCount * scale;
            }
        }
        setColumnCount( columnCount );
        setRowCount( rowCount );
        // The array is indexed by row then column, with the scaled sizes. Every span set in
        // layoutItems must fit inside it.
        cells = new CrossTabSpanCell[ verticalScale ][ horizontalScale ];
        layoutItems( items, horizontalScale, verticalScale, 0, 0, isTop );
    }

    /**
     * Calculates the position of all items in a floating table.
     *
     * @param items The items of this level.
     * @param maxX The number of columns.
     * @param maxY The number of rows.
     * @param parentColumn The start column.
     * @param parentRow The start row.
     * @param isVertical If the items are laid out from left to right.
     * @return The number of covered leaf positions as width and the row after the items as height.
     */
    Dimension layoutItems( List<CrossTabSpanCell> items, int maxX, int maxY, int parentColumn, int parentRow, boolean isVertical )
    {
        // Parse.
        boolean isBlendEnabled = isBlendEnabled();
        int blendAlpha = getBlendAlpha();
        CrossTabStyleSettings crossTabSettings = getSettings();
        // Don't scale Top if the Scaling is vertical.
        int scale = crossTabSettings.getScale();
        boolean isVerticalSummary = crossTabSettings.isSummaryHorizontal();
        
        // Process.
        int leafCount = 0;
        int childCount = 0;
        for( int i = 0, size = items.size(); i < size; i++ )
        {
            CrossTabSpanCell item = items.get( i );
            item.setOwner( this );
            item.setLevel( parentRow );
            item.setVertical( isVertical );
            int row = parentRow;
            int column = parentColumn;
            int rowSpan;
            int columnSpan;
            if( isBlendEnabled )
            {
                item.setBackColor( OdfFormat.blendColors( blendAlpha, item.getBackColor() ) );
            }
            List<CrossTabSpanCell> children = item.getChildren();
            int childWidth = 0;
            // Set spans.
            if( isVertical )
            {
                item.setLevel( parentRow );
                if( children != null && !children.isEmpty() )
                {
                    // The returned width is the leaf count below this item, and the item spans all
                    // of them. A parent has rowSpan 1 so its children start on the next row.
                    childWidth = (int)layoutItems( children, maxX, maxY, column, row + 1, isVertical ).getWidth();
                    rowSpan = 1;
                }
                else
                {
                    leafCount++;
                    // A leaf stretches to the last row, so shallow branches fill the header. E.g.
                    // maxY 3 with a leaf at row 1 gives rowSpan 2.
                    rowSpan = maxY - row;
                }
                columnSpan = Math.max( childWidth, 1 );
                if( isVerticalSummary )
                {
                    // Scaling the leaf count keeps the parent as wide as its scaled children. E.g.
                    // 3 leaves with scale 2 give span 6.
                    columnSpan = columnSpan * scale;
                }
            }
            else
            {
                item.setLevel( parentColumn );
                if( children != null && !children.isEmpty() )
                {
                    childWidth = (int)layoutItems( children, maxX, maxY, column + 1, row, isVertical ).getWidth();
                    columnSpan = 1;
                }
                else
                {
                    leafCount++;
                    columnSpan = maxX - column;
                }
                rowSpan = Math.max( childWidth, 1 );
                if( !isVerticalSummary )
                {
                    rowSpan = rowSpan * scale;
                }
            }
            // Paint.
            item.setColumn( column );
            item.setColumnSpan( columnSpan );
            item.setRow( row );
            item.setRowSpan( rowSpan );
            // Border
            if( column == 0 )
            {
                item.setLeftBorder( crossTabSettings.getLeftBorder() );
            }
            else
            {
                item.setLeftBorder( crossTabSettings.getInnerBorderH() );
            }
            if( column + columnSpan == maxX )
            {
                item.setRightBorder( crossTabSettings.getRightBorder() );
            }
            else
            {
                item.setRightBorder( crossTabSettings.getInnerBorderH() );
            }
            if( row + rowSpan == maxY )
            {
                item.setBottomBorder( crossTabSettings.getBottomBorder() );
            }
            else
            {
                item.setBottomBorder( crossTabSettings.getInnerBorderV() );
            }
            if( row == 0 )
            {
                item.setTopBorder( crossTabSettings.getTopBorder() );
            }
            else
            {
                item.setTopBorder( crossTabSettings.getInnerBorderV() );
            }
            // Next item.
            if( isVertical )
            {
                // The next sibling starts right after this item's span along the layout direction.
                parentColumn += columnSpan;
            }
            else
            {
                parentRow += rowSpan;
            }
            childCount += childWidth;

            fillCells( item );
        }
        // The width is the number of leaves covered. The height is parentRow: the row after the
        // last item for the left layout, the unchanged start row for the top layout.
        return new Dimension( leafCount + childCount, parentRow );
    }

    /**
     * Fills the array 'cells' for a cell with its arguments. A cell can cover other items beneath it.
     * @param item The cell to store.
     */
    private void fillCells( CrossTabSpanCell item )
    {
        int column = item.getColumn();
        int row = item.getRow();
        int columnSpan = item.getColumnSpan();
        int rowSpan = item.getRowSpan();

        // The item is written to every position it covers. Spans reaching past the array throw an
        // index exception.
        for( int j = row; j < row + rowSpan; j++ )
        {
            for( int i = column; i < column + columnSpan; i++ )
            {
                cells[ j ][ i ] = item;
            }
        }
    }

    @Override
    void computeBounds()
    {
        int scale = getSettings().getScale();
        if( items == null || items.isEmpty() || scale <= 0 )
        {
            return;
        }
        visitItems( items );
    }

    /**
     * Visit a row from the left to the right. Create outer and inner borders.
     *
     * @param items All items of this level and descendants.
     */
    private void visitItems( List<CrossTabSpanCell> items )
    {
        // Parse.
        if( items == null || items.isEmpty() )
        {
            return;
        }
        for( int i = 0; i < items.size(); i++ )
        {
            CrossTabSpanCell item = items.get( i );
            List<CrossTabSpanCell> children = item.getChildren();
            if( !children.isEmpty() )
            {
                // Children are visited before their parent, so the parent's borders are applied
                // last.
                visitItems( children );
            }
            // Add borders
            addBorders( item );
        }
        
    }

    /**
     * Add Borders around the group cell. The layout is already created so we can add binding borders.
     *
     * @param item A row from the left or top.
     */
    private void addBorders( CrossTabSpanCell item )
    {
        // Parse
        boolean isSummaryFirst = getSettings().isSummaryHorizontal();
        int summarySize = getSettings().getScale();
        int column = item.getColumn();
        int columnSpan = item.getColumnSpan();
        int row = item.getRow();
        int rowSpan = item.getRowSpan();
        // Don't scale Top if the Scaling is vertical.
        if( isTop() && isSummaryFirst )
        {
            // Converts scaled positions back to unscaled indexes. E.g. column 6, span 4, scale 2
            // gives column 3, span 2. A span of 1 stays 1 instead of dividing to 0.
            column = column / summarySize;
            if( columnSpan > 1 )
            {
                columnSpan = columnSpan / summarySize;
            }
        }
        if( !isTop() && !isSummaryFirst )
        {
            row = row / summarySize;
            if( rowSpan > 1 )
            {
                rowSpan = rowSpan / summarySize;
            }
        }
        // Add borders.
        applyTopBorder( item, row );
        applyLeftBorder( item, column );
        applyBottomBorder( item, row + rowSpan - 1 );
        applyRightBorder( item, column + columnSpan - 1 );
        // Add additional borders if we skipped level.
        if( columnSpan == 1
            && ( !item.isGroupEnd() || ( item.isGroupEnd() && getColumnCount() == 1 ) ) )
        {
            applyColumnBorder( item, column );
        }
        if( rowSpan == 1
            && ( !item.isGroupEnd() || ( item.isGroupEnd() && getRowCount() == 1 ) ) )
        {
            applyRowBorder( item, row );
        }
    }

    @Override
    CrossTabCell getCell( int column, int row )
    {
        // Returns the cell only at its top-left position. Other positions covered by a span give
        // null.
        CrossTabSpanCell spanCell = cells[ row ][ column ];
        if( spanCell.getColumn() == column && spanCell.getRow() == row )
        {
            return spanCell;
        }
        return null;
    }

    @Override
    CrossTabCell getCellAt( int column, int row )
    {
        // Returns the covering cell for any position, including positions inside a span.
        return cells[ row ][ column ];
    }

    /**
     * Measures the columns' count and maximum row depth.
     *
     * @param items The top level items.
     * @return The columns and rows
     */
    static Dimension measure( List<CrossTabSpanCell> items )
    {
        return measureItems( new Dimension(), items, 0 );
    }
    
    /**
     * The real measurement.
     * @param dim The measured size so far.
     * @param items The items of this level.
     * @param level The depth of the parent level.
     * @return The measured size.
     */
    static Dimension measureItems( Dimension dim, List<CrossTabSpanCell> items, int level )
    {
        // Parse.
        if( items != null && !items.isEmpty() )
        {
            // A level counts toward the height only if it has items. E.g. A with children B and C,
            // plus D, gives width 3 and height 2.
            level ++; 
            if( level > dim.getHeight() )
            {
                dim.setSize( dim.getWidth(), level );
            }
            for( int i = 0; i < items.size(); i++ )
            {
                CrossTabSpanCell item = items.get( i );
                List<CrossTabSpanCell> children = item.getChildren();
                if( children != null && !children.isEmpty() )
                {
                    dim = measureItems( dim, children, level );
                }
                else
                {
                    dim.setSize( dim.getWidth() + 1, dim.getHeight() );
                }
            }
        }
        return dim;
    }
    
    @Override
    CrossTabCell getRightSpan( int column, int row )
    {
        // Get a hidden group cell if possible.
        CrossTabSpanCell item = cells[ row ][ column ];
        
        CrossTabCell element = null;
        if( row == item.getRow() )
        {
            // Only on the item's top row. The span is cut to the columns from here to its end:
            // start 2, span 5, column 4 gives span 3. Other rows give null.
            return item.withSpan( column, row, item.getColumnSpan() - ( column - item.getColumn() ), item.getRowSpan() );
        }
        return element;
    }

    @Override
    CrossTabCell getBottomSpan( int column, int row )
    {
        // Get a hidden group cell if possible.
        CrossTabSpanCell item = cells[ row ][ column ];
        
        CrossTabCell element = null;
        if( column == item.getColumn() )
        {
            // Only in the item's first column. The span is cut to the remaining rows in the same
            // way; other columns give null.
            int rowSpan = item.getRowSpan() - ( row - item.getRow() );
            return item.withSpan( column, row, item.getColumnSpan(), rowSpan );
        }
        return element;
    }
}
