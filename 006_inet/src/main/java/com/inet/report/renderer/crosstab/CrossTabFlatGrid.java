package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A header section of the cross tab that displays all headers column- or row-wise.
 */
class CrossTabFlatGrid extends CrossTabHeader2
{
    /**
     * After construction this holds the flattened leaf list. flatten clears and refills the very
     * list passed to the constructor.
     */
    private final List<CrossTabSpanCell> cells;

    private final int indentStep;

    /**
     * Creates a new plain cross tab section.
     *
     * @param cells
     *            the cells to list as individual headers
     * @param top
     *            true if the headers are displayed above the grid
     * @param indentStep
     *            the value to increase the indentation per level
     * @param styleSettings
     *            the basic style settings for the cross tab
     * @param context
     *            the layout context to use
     */
    CrossTabFlatGrid( List<CrossTabSpanCell> cells, boolean top, int indentStep,
                      CrossTabStyleSettings styleSettings, CrossTabLayoutContext context )
    {
        super( top, styleSettings, context );
        this.cells = cells;
        this.indentStep = indentStep;
        // The order matters: layoutSpans flattens the tree and sets levels and indentation, and
        // layoutPositions then reads them for the sizes.
        layoutSpans();
        layoutPositions();
        layoutSizes();
    }

    /**
     * Returns the cell located at the given position relative to the header.
     *
     * @param column
     *            the relative column index within the header
     * @param row
     *            the relative row index within the header
     * @return the grid cell located at the position
     */
    @Override
    CrossTabCell getCell( int column, int row )
    {
        CrossTabStyleSettings style = getStyleSettings();
        // Header cells sit only on multiples of step, and positions inside a span return null.
        // Example: with step 2, column 4 and row 0 map to cells.get(2).
        int step = style.isStacked() ? style.getStackedStep() : style.getPlainStep();
        // Column 0, including (0, 0) of a top header, is resolved by the row branch. Negative
        // columns return null.
        if( column > 0 )
        {
            // horizontally laid out top column header
            if( row == 0 && column >= 0 && column < getColumnCount() * step && column % step == 0 )
            {
                return cells.get( column / step );
            }
        }
        else if( column == 0 )
        {
            // vertically laid out left row header
            if( row >= 0 && row < getRowCount() * step && row % step == 0 )
            {
                return cells.get( row / step );
            }
        }
        return null;
    }

    /**
     * Returns the effective cell for the given position.
     *
     * @param column
     *            the relative column index within the header
     * @param row
     *            the relative row index within the header
     * @return the grid cell located at the position or null if nothing is defined
     */
    @Override
    CrossTabCell getCellAt( int column, int row )
    {
        return getCell( column, row );
    }

    /**
     * Defines the grid spans and borders of the header cells.
     */
    @Override
    void layoutSpans()
    {
        CrossTabStyleSettings style = getStyleSettings();
        int stepCount = style.getStepCount();
        // Without cells or steps, nothing is laid out and the column and row counts are not set
        // here.
        if( cells == null || cells.isEmpty() || stepCount <= 0 )
        {
            return;
        }
        // This must run before size is read. From here on, cells holds only leaves, with their
        // levels set.
        flatten( cells );
        int size = cells.size();
        if( size > 0 )
        {
            if( isTop() )
            {
                setColumnCount( size );
                setRowCount( 1 );
            }
            else
            {
                setColumnCount( 1 );
                setRowCount( size );
            }
        }
        CrossTabGridLineFormat outerTop = style.getTopLine();
        CrossTabGridLineFormat outerBottom = style.getBottomLine();
        CrossTabGridLineFormat outerLeft = style.getLeftLine();
        CrossTabGridLineFormat outerRight = style.getRightLine();
        CrossTabGridLineFormat rowSeparator = style.getRowSeparator();
        CrossTabGridLineFormat columnSeparator = style.getColumnSeparator();
        boolean alternating = isAlternatingBackground();
        int alternateColor = getAlternateColor();
        boolean top = isTop();
        boolean stacked = style.isStacked();
        for( int index = 0; index < size; index++ )
        {
            CrossTabSpanCell cell = cells.get( index );
            cell.setGrid( this );
            cell.setVertical( !top );
            // Indentation grows by indentStep per level, e.g. step 8 at level 2 gives 16, which
            // computeInsets adds to the left or top inset.
            cell.setIndentation( indentStep * cell.getLevel() );
            if( alternating )
            {
                cell.setBackColor( OdfFormat.blendColors( alternateColor, cell.getBackColor() ) );
            }
            int column = 0;
            int row = 0;
            int columnSpan = 1;
            int rowSpan = 1;
            if( top )
            {
                column = index;
                // Stacked top headers cover stepCount columns each. For example, stepCount 3 puts
                // index 2 at column 6 with span 3. A left header spreads over stepCount rows
                // instead, and only when not stacked.
                if( stacked )
                {
                    column *= stepCount;
                    columnSpan = stepCount;
                }
                cell.setTopBorder( outerTop );
                cell.setBottomBorder( outerBottom );
                // Outer lines frame only the first and last cell. Edges between neighbouring cells
                // get the separator line.
                if( index == 0 )
                {
                    cell.setLeftBorder( outerLeft );
                }
                else
                {
                    cell.setLeftBorder( rowSeparator );
                }
                if( index == size - 1 )
                {
                    cell.setRightBorder( outerRight );
                }
                else
                {
                    cell.setRightBorder( rowSeparator );
                }
            }
            else
            {
                row = index;
                if( !stacked )
                {
                    row *= stepCount;
                    rowSpan = stepCount;
                }
                cell.setLeftBorder( outerLeft );
                cell.setRightBorder( outerRight );
                if( index == 0 )
                {
                    cell.setTopBorder( outerTop );
                }
                else
                {
                    cell.setTopBorder( columnSeparator );
                }
                if( index == size - 1 )
                {
                    cell.setBottomBorder( outerBottom );
                }
                else
                {
                    cell.setBottomBorder( columnSeparator );
                }
            }
            cell.setColumn( column );
            cell.setRow( row );
            cell.setColumnSpan( columnSpan );
            cell.setRowSpan( rowSpan );
        }
    }

    /**
     * Defines the start/end grid positions of the header cells for layout.
     */
    @Override
    void layoutPositions()
    {
        CrossTabStyleSettings style = getStyleSettings();
        int stepCount = style.getStepCount();
        if( cells == null || cells.isEmpty() || stepCount <= 0 )
        {
            return;
        }
        int size = cells.size();
        for( int index = 0; index < size; index++ )
        {
            CrossTabSpanCell cell = cells.get( index );
            if( isTop() )
            {
                setRowStart( cell, 0 );
                setColumnStart( cell, index );
                setRowEnd( cell, 0 );
                setColumnEnd( cell, index );
                int width = cell.getElementWidth();
                // The indentation is added along the same axis computeInsets adds it to. A top
                // header row therefore grows taller by it, and a left header column grows wider.
                int height = cell.getIndentation() + cell.getElementHeight();
                setColumnWidth( width, index );
                setRowHeight( height, 0 );
            }
            else
            {
                setRowStart( cell, index );
                setColumnStart( cell, 0 );
                setRowEnd( cell, index );
                setColumnEnd( cell, 0 );
                int width = cell.getIndentation() + cell.getElementWidth();
                int height = cell.getElementHeight();
                setColumnWidth( width, 0 );
                setRowHeight( height, index );
            }
        }
    }

    /**
     * Flattens the passed list by replacing all nodes with all leaf nodes and store their levels.
     *
     * @param list
     *            the list to flatten
     */
    private void flatten( List<CrossTabSpanCell> list )
    {
        ArrayList<CrossTabSpanCell> leaves = new ArrayList<CrossTabSpanCell>();
        collectLeaves( leaves, list, 0, null );
        list.clear();
        list.addAll( leaves );
    }

    /**
     * Collects all leaves with increasing levels.
     *
     * @param leaves
     *            the list to add all leaves to
     * @param nodes
     *            the list of nodes to search for children
     * @param level
     *            the level of {@code nodes} (0 for first level)
     * @param parent
     *            the parent node, may be null for top-level calls
     */
    private void collectLeaves( List<CrossTabSpanCell> leaves, List<CrossTabSpanCell> nodes, int level,
                                CrossTabSpanCell parent )
    {
        // Only top-level nodes are checked. If any of them is a group end, every level is raised
        // by one. The top-level total, placed at level - 1, then lands on 0, with the groups
        // indented below it.
        if( level == 0 )
        {
            // check for end nodes (compute final level value)
            for( int index = nodes.size() - 1; index >= 0; index-- )
            {
                if( nodes.get( index ).isGroupEnd() )
                {
                    level++;
                    break;
                }
            }
        }
        for( int index = 0; index < nodes.size(); index++ )
        {
            CrossTabSpanCell node = nodes.get( index );
            List<CrossTabSpanCell> children = node.getChildren();
            if( children == null || children.isEmpty() )
            {
                // A group-end leaf under a parent stands for that parent's total. The parent
                // itself is emitted at its own depth (level - 1) and takes the total's element
                // height, and the total node is never added. A parent without such a child never
                // appears in the result.
                if( node.isGroupEnd() && parent != null )
                {
                    // the total is represented by its parent cell
                    leaves.add( parent );
                    parent.setLevel( level - 1 );
                    parent.setElementHeight( node.getElementHeight() );
                }
                else
                {
                    leaves.add( node );
                    // A top-level group end gets level - 1, which is 0 after the raise done above.
                    if( node.isGroupEnd() && parent == null )
                    {
                        node.setLevel( level - 1 );
                    }
                    else
                    {
                        node.setLevel( level );
                    }
                }
            }
            else
            {
                // The walk is depth-first, so leaves keep their tree order, e.g. A{a1, a2, total}
                // yields a1, a2, A.
                collectLeaves( leaves, children, level + 1, node );
            }
        }
    }

    /**
     * Returns the cell located at the given position relative to the header if that is a corner position.
     *
     * @param column
     *            the relative column index within the header
     * @param row
     *            the relative row index within the header
     * @return always returns null
     */
    @Override
    CrossTabCell getCornerStart( int column, int row )
    {
        // The flat layout has no corner cells, so the corner fallbacks in
        // CrossTabSectionLayout.findCell get null from here and from getCornerEnd.
        return null;
    }

    /**
     * Returns the cell located at the given position relative to the header if that is a corner position.
     *
     * @param column
     *            the relative column index within the header
     * @param row
     *            the relative row index within the header
     * @return always returns null
     */
    @Override
    CrossTabCell getCornerEnd( int column, int row )
    {
        return null;
    }
}
