/*
 * Lays out a tree of CrossTabLabel objects as one crosstab header axis. The constructor measures
 * the tree (leaf count and depth), sizes a cell array, lets layoutLabels give every label its
 * position, spans and border lines and copy it into each array slot it covers, then computeBorders
 * walks the tree again and marks borders in unrepeated grid coordinates. With a repeat count above
 * one, positions and spans along the repeated direction are multiplied during layout and divided
 * back when borders are marked. getCell, getOriginCell and the row and column split methods read
 * the filled array, so later paging can cut the axis at any slot.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.od.ValueFormatter;

import java.awt.Dimension;
import java.util.List;

/**
 * An axis implementation that works with Cross Tab Labels
 */
class CrossTabLabelAxis extends CrossTabAxis
{

    /**
     * Root labels of the tree; deeper levels are reached through getChildren.
     */
    private final List<CrossTabLabel> labels;

    /**
     * Indexed as cells[row][col] in repeated coordinates; every slot a label covers refers to that
     * same label.
     */
    private CrossTabLabel[][] cells;

    /**
     * Create a new axis
     * 
     * @param listA
     *            A list of labels from which to create the axis
     * @param horizontal
     *            true if the axis is horizontal otherwise false
     * @param config
     *            The configuration of the model
     * @param model
     *            The model that describes the layout within the current model.
     */
    CrossTabLabelAxis( List<CrossTabLabel> listA, boolean horizontal, CrossTabGridConfig config,
                       CrossTabModel model )
    {
        // initGrid must come before computeBorders, because applyBorders reads the column, row and
        // spans that layoutLabels sets.
        super( horizontal, config, model );
        this.labels = listA;
        initGrid();
        computeBorders();
        initLayout();
    }

    @Override
    void initGrid()
    {
        CrossTabGridConfig config = getConfig();
        int repeatCount = config.getRepeatCount();

        // With no labels or a repeat count of zero or less, no grid is built and the cell array
        // stays null.
        if( labels == null || labels.isEmpty() || repeatCount <= 0 )
        {
            return;
        }

        // The measured width is the number of leaf labels and the height is the depth of the tree.
        Dimension measure = measure( labels );

        boolean ecsActive = config.isColumnOriented();
        int gridRows;
        int gridColumns;
        int tempCols = 0;
        int tempRows = 0;

        boolean horizontalAxis = isHorizontal();
        // On a horizontal axis the leaves run across columns and the depth runs down rows; on a
        // vertical axis it is the other way round. Example: two roots with two children each give
        // 4 leaves and depth 2, so a horizontal axis with column orientation and repeat count 3
        // gets a 2 by 12 array while the column count stays 4.
        if( horizontalAxis )
        {
            gridRows = (int)(measure.getWidth());
            gridColumns = (int)(measure.getHeight());

            tempCols = gridRows;
            tempRows = gridColumns;

            if( ecsActive )
            {
                tempCols *= repeatCount;
            }
        }
        else
        {
            gridRows = (int)(measure.getHeight());
            gridColumns = (int)(measure.getWidth());

            tempCols = gridRows;
            tempRows = gridColumns;

            if( !ecsActive )
            {
                tempRows *= repeatCount;
            }
        }

        // The column and row counts stay in unrepeated units; only the array is widened or
        // lengthened by the repeat count.
        setColumnCount( gridRows );
        setRowCount( gridColumns );

        cells = new CrossTabLabel[tempRows][tempCols];

        layoutLabels( labels, tempCols, tempRows, 0, 0, horizontalAxis );
    }

    Dimension layoutLabels( List<CrossTabLabel> list, int maxWidth, int maxHeight, int currentWidth,
                                                int currentHeight, boolean horizontalAxis )
    {

        // With an opaque background, each label's color is blended with the axis background color
        // before layout.
        boolean backImage = isOpaqueBackground();
        int backColor = getBackColor();

        CrossTabGridConfig config = getConfig();
        int repeatCount = config.getRepeatCount();
        boolean ecsActive = config.isColumnOriented();

        int maxChildWidth = 0;
        int visibleChildren = 0;
        for( int i = 0, size = list.size(); i < size; i++ )
        {
            CrossTabLabel currentlabel = list.get( i );

            currentlabel.setAxis( this );
            // Each label records its depth, as a row for a horizontal axis and as a column for a
            // vertical one.
            currentlabel.setLevel( currentHeight );
            currentlabel.setVertical( horizontalAxis );

            int grow = 0;
            int over = 0;

            if( backImage )
            {
                currentlabel.setBackColor( ValueFormatter.getOpaqueColor( backColor, currentlabel.getBackColor() ) );
            }
            List<CrossTabLabel> childs = currentlabel.getChildren();
            int sizeW = 0;

            // On a horizontal axis a leaf reaches down to the last row, and a parent spans the
            // width its children return. Example without repetition and depth 2: root A with
            // children a1 and a2 gets column 0, span 2, one row; a1 and a2 sit at row 1 in columns
            // 0 and 1; a childless root B gets column 2, span 1 and both rows.
            if( horizontalAxis )
            {
                currentlabel.setLevel( currentHeight );
                if( childs == null || childs.isEmpty() )
                {
                    visibleChildren++;
                    // if there are no childs then we have to put at least
                    // one cell here
                    over = maxHeight - currentHeight;
                }
                else
                {
                    sizeW = (int)layoutLabels( childs, maxWidth, maxHeight, currentWidth, currentHeight + 1, horizontalAxis )
                                                                                                                                  .getWidth();
                    over = 1;
                    grow = sizeW;
                }
                // Minimum size so that the borders can be displayed
                if( grow < 1 )
                {
                    grow = 1;
                }
                // later simply grow * repeatCount column will fit
                if( ecsActive )
                {
                    // In column orientation the span is multiplied by the repeat count, so a
                    // single leaf with repeat count 3 covers 3 columns.
                    grow = grow * repeatCount;
                }

            }
            else
            {
                // On a vertical axis the roles swap: a leaf reaches to the last column, and a
                // parent spans as many rows as its subtree has leaves, times the repeat count when
                // not column oriented.
                currentlabel.setLevel( currentWidth );
                if( childs == null || childs.isEmpty() )
                {
                    visibleChildren++;
                    // if there are no childs then we have to put at least
                    // one cell here
                    grow = maxWidth - currentWidth;
                }
                else
                {
                    sizeW = (int)layoutLabels( childs, maxWidth, maxHeight, currentWidth + 1, currentHeight,
                                                   horizontalAxis ).getWidth();
                    grow = 1;
                    over = sizeW;
                }
                // Minimum size so that the borders can be displayed
                if( over < 1 )
                {
                    over = 1;
                }
                // later simply grow * repeatCount column will fit
                if( !ecsActive )
                {
                    over = over * repeatCount;
                }
            }

            currentlabel.setColumn( currentWidth );
            currentlabel.setColumnSpan( grow );
            currentlabel.setRow( currentHeight );
            currentlabel.setRowSpan( over );

            // Outer lines go to labels that touch an edge of the full repeated grid, inner lines
            // to all others.
            if( currentWidth == 0 )
            {
                currentlabel.setLeftBorder( config.getLeftLine() );
            }
            else
            {
                currentlabel.setLeftBorder( config.getInnerVerticalLine() );
            }
            // Same applies to right border
            if( (currentWidth + grow) == maxWidth )
            {
                currentlabel.setRightBorder( config.getRightLine() );
            }
            else
            {
                currentlabel.setRightBorder( config.getInnerVerticalLine() );
            }

            if( (currentHeight + over) == maxHeight )
            {
                currentlabel.setBottomBorder( config.getBottomLine() );
            }
            else
            {
                currentlabel.setBottomBorder( config.getInnerHorizontalLine() );
            }

            if( currentHeight == 0 )
            {
                currentlabel.setTopBorder( config.getTopLine() );
            }
            else
            {
                currentlabel.setTopBorder( config.getInnerHorizontalLine() );
            }

            // The next sibling starts right after this label's span along the axis; the other
            // coordinate stays at the current level.
            if( horizontalAxis )
            {
                currentWidth = currentWidth + grow;
            }
            else
            {
                currentHeight = currentHeight + over;
            }

            // Leaf count of this level: leaves found directly in the list plus the leaves returned
            // from each child subtree.
            maxChildWidth += sizeW;

            fillCells( currentlabel );
        }

        // The width is the leaf count of the list; the height is the row reached after the loop,
        // which only advances on a vertical axis.
        return new Dimension( visibleChildren + maxChildWidth, currentHeight );
    }

    /**
     * copies the given object to all covered cells;
     */
    private void fillCells( CrossTabLabel lbl )
    {
        int startX = lbl.getColumn();
        int startY = lbl.getRow();
        int width = lbl.getColumnSpan();
        int height = lbl.getRowSpan();

        for( int row = startY; row < startY + height; row++ )
        {
            for( int col = startX; col < startX + width; col++ )
            {
                cells[row][col] = lbl;
            }
        }
    }

    @Override
    void computeBorders()
    {
        int repeatCount = getConfig().getRepeatCount();

        if( labels == null || labels.isEmpty() || repeatCount <= 0 )
        {
            return;
        }

        visitBorders( labels );
    }

    /**
     * Visits children before their parent, so each parent is marked after its whole subtree.
     */
    private void visitBorders( List<CrossTabLabel> list )
    {
        if( list == null || list.isEmpty() )
        {
            return;
        }
        for( int i = 0; i < list.size(); i++ )
        {
            CrossTabLabel lbl = list.get( i );

            List<CrossTabLabel> childs = lbl.getChildren();

            if( !childs.isEmpty() )
            {
                visitBorders( childs );
            }

            applyBorders( lbl );
        }
    }

    private void applyBorders( CrossTabLabel lbl )
    {
        // Positions and spans are turned back into unrepeated units by dividing by the repeat
        // count; a span of 1 is kept as it is. Example: horizontal, column oriented, repeat count
        // 3, column 6 and span 6 give left 2 and colSize 2.
        boolean ecsActive = getConfig().isColumnOriented();
        int repeatCount = getConfig().getRepeatCount();

        int left = lbl.getColumn();
        int colSize = lbl.getColumnSpan();
        int top = lbl.getRow();
        int rowSize = lbl.getRowSpan();

        if( isHorizontal() && ecsActive )
        {
            left /= repeatCount;
            if( colSize > 1 )
            {
                colSize /= repeatCount;
            }
        }
        if( !isHorizontal() && !ecsActive )
        {
            top /= repeatCount;
            if( rowSize > 1 )
            {
                rowSize /= repeatCount;
            }
        }

        markTopRow( lbl, top );
        markLeftColumn( lbl, left );
        markBottomRow( lbl, top + rowSize - 1 );
        markRightColumn( lbl, left + colSize - 1 );

        // A single-column label is marked as its own column unless it is last in its group and the
        // axis has more than one column; single rows follow the same rule.
        if( colSize == 1 )
        {
            if( !lbl.isLastInGroup() || (lbl.isLastInGroup() && getColumnCount() == 1) )
            {
                markSingleColumn( lbl, left );
            }
        }

        if( rowSize == 1 )
        {
            if( !lbl.isLastInGroup() || (lbl.isLastInGroup() && getRowCount() == 1) )
            {
                markSingleRow( lbl, top );
            }
        }
    }

    @Override
    CrossTabCell getOriginCell( int x, int y )
    {
        // Returns the label only at its top-left slot, so a label spanning several slots is
        // reported once; every other slot yields null.
        CrossTabLabel origin = cells[y][x];

        if( origin.getColumn() == x && origin.getRow() == y )
        {
            return origin;
        }
        return null;
    }

    @Override
    CrossTabCell getCell( int x, int y )
    {
        return cells[y][x];
    }

    /**
     * determine the correct size of the axis
     * 
     * @param startData
     *            the labels
     * @return the measure
     */
    static Dimension measure( List<CrossTabLabel> startData )
    {
        // the height of the initial labels
        Dimension size = new Dimension();
        size = measureDepth( size, startData, 0 );
        return size;
    }

    /**
     * counter is the depth of the current list; the height grows to the deepest level reached and
     * the width gains one for each leaf. A root with children a1 and a2 plus a childless root b
     * gives width 3 and height 2.
     */
    static Dimension measureDepth( Dimension size, List<CrossTabLabel> current, int counter )
    {
        if( current == null || current.isEmpty() )
        {
            return size;
        }

        counter++;
        if( counter > size.getHeight() )
        {
            size.setSize( size.getWidth(), counter );
        }

        for( int i = 0; i < current.size(); i++ )
        {
            CrossTabLabel lbl = current.get( i );

            List<CrossTabLabel> childa = lbl.getChildren();
            if( childa != null && !childa.isEmpty() )
            {
                size = measureDepth( size, childa, counter );
            }
            else
            {
                size.setSize( size.getWidth() + 1, size.getHeight() );
            }
        }
        return size;
    }

    @Override
    CrossTabCell getRowSplit( int start, int top )
    {
        // A label cut by a column split is copied once, starting at the split column with the span
        // left to its right: column 2 with span 4 cut at start 4 keeps span 2. Slots below the
        // label's first row return null.
        CrossTabLabel label = cells[top][start];

        CrossTabLabel newLabel = null;
        // if the cell is shown multiple times vertically only show it in its original position
        if( top == label.getRow() )
        {
            int colSpan = label.getColumnSpan() - (start - label.getColumn());
            int rowSpan = label.getRowSpan();

            newLabel = label.copyAt( start, top, colSpan, rowSpan );
        }
        return newLabel;
    }

    @Override
    CrossTabCell getColumnSplit( int left, int start )
    {
        // Same for a cut between rows: the copy starts at the split row with the remaining row
        // span, and only the label's first column produces a copy.
        CrossTabLabel label = cells[start][left];

        CrossTabLabel newLabel = null;
        // if the label is shown multiple times horizontally only show it in its original position
        if( left == label.getColumn() )
        {
            int colSpan = label.getColumnSpan();
            int rowSpan = label.getRowSpan() - (start - label.getRow());

            newLabel = label.copyAt( left, start, colSpan, rowSpan );
        }
        return newLabel;
    }
}
