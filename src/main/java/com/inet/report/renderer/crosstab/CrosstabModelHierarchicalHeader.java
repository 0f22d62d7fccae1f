package com.inet.report.renderer.crosstab;

import com.inet.report.renderer.od.OdHelper;

import java.awt.Dimension;
import java.util.List;

/**
 * Header whose labels form a tree. labelPositions maps every grid cell, indexed [row][column], to
 * the label covering it.
 */
class CrosstabModelHierarchicalHeader extends CrosstabModelHeader
{
    private final List<CrosstabModelLabel> labels;

    /**
     * Type of cell is CrosstabModelLabel.
     */
    private CrosstabModelLabel[][] labelPositions;

    CrosstabModelHierarchicalHeader( List<CrosstabModelLabel> labels, boolean horizontal, CellAreaProperties properties,
            CrosstabModel model )
    {
        super( horizontal, properties, model );
        this.labels = labels;
        // Order matters: setCellProperties assigns the positions and spans that setColumnsAndRows
        // reads to size the columns and rows, and updateGrid runs after both.
        setCellProperties();
        setColumnsAndRows();
        updateGrid();
    }

    @Override
    void setCellProperties()
    {
        CellAreaProperties cp = getCellAreaProperties();
        int summaryCount = cp.getSummaryCount();
        // Without labels or summaries nothing is created, and labelPositions stays null.
        if( labels == null || labels.isEmpty() || summaryCount <= 0 )
        {
            return;
        }
        // The dimension's width is the leaf count and its height the tree depth; a vertical header
        // swaps them. Summaries laid out along the header multiply only the label grid, not the
        // created columns or rows. Example: 3 leaves, depth 2 and 2 horizontal summaries in a
        // horizontal header give 3 columns, 2 rows and a 2 by 6 label grid.
        Dimension dim = getHorizontalLabelDimension( labels );
        boolean summaryHorizontall = cp.isSummaryHorizontal();
        int columns;
        int rows;
        int width;
        int height;
        if( isHorizontal() )
        {
            columns = (int)dim.getWidth();
            rows = (int)dim.getHeight();
            width = columns;
            height = rows;
            if( summaryHorizontall )
            {
                width = width * summaryCount;
            }
        }
        else
        {
            columns = (int)dim.getHeight();
            rows = (int)dim.getWidth();
            width = columns;
            height = rows;
            if( !summaryHorizontall )
            {
                height = height * summaryCount;
            }
        }
        createColumns( columns );
        createRows( rows );
        labelPositions = new CrosstabModelLabel[height][width];
        setCellProperties( labels, width, height, 0, 0, isHorizontal() );
    }

    /**
     * Local method, sets the position, span, level and borders of the labels and their subnodes.
     * 
     * @param labels the value to be set
     * @param width the number of cells in horizontal direction
     * @param height the number of cells in vertical direction
     * @param column the start column of the labels
     * @param row the start row of the labels
     * @param horizontal true if set horizontal, else vertical
     * @return the number of leaves as width and the next row as height
     */
    Dimension setCellProperties( List<CrosstabModelLabel> labels, int width, int height, int column, int row,
            boolean horizontal )
    {
        boolean mixBackgroundColor = isMixBackgroundColor();
        int backgroundColor = getBackgroundColor();
        CellAreaProperties cp = getCellAreaProperties();
        int summaryCount = cp.getSummaryCount();
        boolean summaryHorizontal = cp.isSummaryHorizontal();
        int leafCount = 0;
        int childLeafCount = 0;
        CrosstabModelLabel label;
        // Leaves count through leafCount and parents through their children's leaf count (s stays
        // 0 for a leaf), so every leaf is counted once in the returned width.
        for( int i = 0, len = labels.size(); i < len; i++ )
        {
            int columnSpan = 0, rowSpan = 0;
            label = labels.get( i );
            label.setCellArea( this );
            label.setLevel( row );
            label.setHorizontal( horizontal );
            if( mixBackgroundColor )
            {
                label.setBackColor( OdHelper.getOpaqueColor( backgroundColor, label.getBackColor() ) );
            }
            List<CrosstabModelLabel> children = label.getChildren();
            int s = 0;
            if( horizontal )
            {
                label.setLevel( row );
                int currentSpan = 0;
                // A leaf spans all remaining levels down to the grid edge. A parent takes one
                // level and spans its children's leaves, times summaryCount when summaries run
                // along the header. Example: a parent at row 0 with two leaf children, height 2
                // and 2 summaries gives each child 2 by 1 and the parent 4 by 1.
                if( children == null || children.isEmpty() )
                {
                    leafCount++;
                    currentSpan = height - row;
                }
                else
                {
                    s = (int)setCellProperties( children, width, height, column, row + 1, horizontal ).getWidth();
                    currentSpan = 1;
                }
                columnSpan = Math.max( s, 1 );

                if( summaryHorizontal )
                {
                    columnSpan = columnSpan * summaryCount;
                }
                rowSpan = currentSpan;
            }
            else
            {
                label.setLevel( column );
                int currentSpan = 0;
                // Vertical mirror of the branch above, with rows and columns swapped.
                if( children == null || children.isEmpty() )
                {
                    leafCount++;
                    currentSpan = width - column;
                }
                else
                {
                    s = (int)setCellProperties( children, width, height, column + 1, row, horizontal ).getWidth();
                    currentSpan = 1;
                }
                rowSpan = Math.max( s, 1 );

                if( !summaryHorizontal )
                {
                    rowSpan = rowSpan * summaryCount;
                }
                columnSpan = currentSpan;
            }
            label.setColumn( column );
            label.setColumnSpan( columnSpan );
            label.setRow( row );
            label.setRowSpan( rowSpan );

            // Edges on the outside of the grid get the outer border lines; all other edges get the
            // inner grid lines.
            if( column == 0 )
            {
                label.setLeftBorder( cp.getLeftBorder() );
            }
            else
            {
                label.setLeftBorder( cp.getInnerVerticalLine() );
            }
            if( column + columnSpan == width )
            {
                label.setRightBorder( cp.getRightBorder() );
            }
            else
            {
                label.setRightBorder( cp.getInnerVerticalLine() );
            }
            if( row + rowSpan == height )
            {
                label.setBottomBorder( cp.getBottomBorder() );
            }
            else
            {
                label.setBottomBorder( cp.getInnerHorizontalLine() );
            }
            if( row == 0 )
            {
                label.setTopBorder( cp.getTopBorder() );
            }
            else
            {
                label.setTopBorder( cp.getInnerHorizontalLine() );
            }

            // The column or row parameter is reused as a cursor, so the next sibling starts right
            // after this label's span.
            if( horizontal )
            {
                column = column + columnSpan;
            }
            else
            {
                row = row + rowSpan;
            }
            childLeafCount += s;
            // Spans must fit inside labelPositions, or the fill throws
            // ArrayIndexOutOfBoundsException.
            saveLabel( label );
        }
        return new Dimension( leafCount + childLeafCount, row );
    }

    /**
     * Writes the label into every cell it covers. A later label overwrites any cells it shares
     * with an earlier one.
     */
    private void saveLabel( CrosstabModelLabel label )
    {
        int column = label.getColumn();
        int row = label.getRow();
        int columnSpan = label.getColumnSpan();
        int rowSpan = label.getRowSpan();
        for( int j = row; j < row + rowSpan; j++ )
        {
            for( int i = column; i < column + columnSpan; i++ )
            {
                labelPositions[j][i] = label;
            }
        }
    }

    @Override
    void setColumnsAndRows()
    {
        int summaryCount = getCellAreaProperties().getSummaryCount();
        if( labels == null || labels.isEmpty() || summaryCount <= 0 )
        {
            return;
        }
        this.setColumnsAndRows( labels );
    }

    /**
     * Sets the maximum insets and sizes of the columns and rows for the labels and their subnodes.
     * 
     * @param labels labels to be set
     */
    private void setColumnsAndRows( List<CrosstabModelLabel> labels )
    {
        if( labels == null || labels.isEmpty() )
        {
            return;
        }
        // Children are handled before their parent.
        for( int j = 0; j < labels.size(); j++ )
        {
            CrosstabModelLabel label = labels.get( j );
            List<CrosstabModelLabel> children = label.getChildren();
            if( !children.isEmpty() )
            {
                this.setColumnsAndRows( children );
            }
            setColumnAndRow( label );
        }
    }

    /**
     * Maps positions from the summary-expanded label grid back to real column or row indexes.
     * Example: summaryCount 2, column 4 and span 2 become column 2 and span 1.
     */
    private void setColumnAndRow( CrosstabModelLabel label )
    {
        boolean summaryHorizontall = getCellAreaProperties().isSummaryHorizontal();
        int summaryCount = getCellAreaProperties().getSummaryCount();
        int column = label.getColumn();
        int columnSpan = label.getColumnSpan();
        int row = label.getRow();
        int rowSpan = label.getRowSpan();
        if( isHorizontal() && summaryHorizontall )
        {
            column = column / summaryCount;
            if( columnSpan > 1 )
            {
                columnSpan = columnSpan / summaryCount;
            }
        }
        if( !isHorizontal() && !summaryHorizontall )
        {
            row = row / summaryCount;
            if( rowSpan > 1 )
            {
                rowSpan = rowSpan / summaryCount;
            }
        }
        setMaxTopElementInset( label, row );
        setMaxLeftElementInset( label, column );
        setMaxBottomElementInset( label, row + rowSpan - 1 );
        setMaxRightElementInset( label, column + columnSpan - 1 );
        if( columnSpan == 1 )
        { // Element with Span > 1 doesn't need a element corresponding to set its width
            if( !label.isTotal() || label.isTotal() && getColumnCount() == 1 )
            {
                setMaxElementWidth( label, column );
            }
        }
        if( rowSpan == 1 )
        {
            if( !label.isTotal() || label.isTotal() && getRowCount() == 1 )
            {
                setMaxElementHeight( label, row );
            }
        }
    }

    /**
     * Returns the label only at its own top-left cell, and null at cells covered by a span that
     * starts elsewhere.
     */
    @Override
    AbstractCrosstabModelCell getCellByIndex( int column, int row )
    {
        AbstractCrosstabModelCell cell = labelPositions[row][column];
        if( cell.getColumn() == column && cell.getRow() == row )
        {
            return cell;
        }
        return null;
    }

    /**
     * Unlike getCellByIndex, this returns the covering label even when it starts elsewhere.
     */
    @Override
    AbstractCrosstabModelCell getCellContainsIndex( int column, int row )
    {
        return labelPositions[row][column];
    }

    /**
     * Returns the dimensions of a horizontal Label(Node).
     * 
     * @param labels of crosstab cell | row header
     * @return The area of the Label(Node).
     */
    static Dimension getHorizontalLabelDimension( List<CrosstabModelLabel> labels )
    {
        return getHorizontalLabelDimension( new Dimension(), labels, 0 );
    }

    /**
     * Recursive method.
     * Calculates all Columns and Rows returns a Dimension of this labels and their subnodes.
     * Width includes the number of subnodes and the subnodes of the subnodes, the height includes the depth of the nodes.
     * 
     * @param dim Dimension of levels and leaves
     * @param labels Labels of the level
     * @param level the depth of the parent level
     * @return A Dimension of all {@code labels}
     */
    static Dimension getHorizontalLabelDimension( Dimension dim, List<CrosstabModelLabel> labels, int level )
    {
        // dim is changed in place and returned, and an empty list leaves it unchanged. Example: A
        // with children B and C, plus a leaf D, gives width 3 and height 2.
        if( labels == null || labels.isEmpty() )
        {
            return dim;
        }
        // Incremented first, so the top level counts as depth 1.
        level++;
        if( level > dim.getHeight() )
        {
            /* Save the maximum of all depths. Rows are heights. */
            dim.setSize( dim.getWidth(), level );
        }
        for( int i = 0; i < labels.size(); i++ )
        {
            CrosstabModelLabel crosstabModelLabel = labels.get( i );
            List<CrosstabModelLabel> children = crosstabModelLabel.getChildren();
            if( children != null && !children.isEmpty() )
            {
                dim = getHorizontalLabelDimension( dim, children, level );
            }
            else
            {
                /* Maximum of all bottom elements */
                dim.setSize( dim.getWidth() + 1, dim.getHeight() );
            }
        }
        return dim;
    }

    /**
     * Takes the label at the left or top border and cuts if necessary.
     * 
     * @param column
     *            Columnindex
     * @param row
     *            Rowindex
     * @return Extracted CrosstabModelLabel
     */
    @Override
    AbstractCrosstabModelCell getLeftCuttedCellByIndex( int column, int row )
    {
        CrosstabModelLabel cutCrosstabLabel = labelPositions[row][column];
        CrosstabModelLabel cuttedLabel = null;
        // Only a label that starts in this row is cut; in a row it merely covers, null is
        // returned. The span loses the columns left of the cut: a label at column 2 with span 4,
        // cut at column 4, keeps span 2.
        if( row == cutCrosstabLabel.getRow() )
        {
            int lastColumn = column - cutCrosstabLabel.getColumn();
            int colSpan = cutCrosstabLabel.getColumnSpan() - lastColumn;
            int rowSpan = cutCrosstabLabel.getRowSpan();
            cuttedLabel = cutCrosstabLabel.cutLabel( column, row, colSpan, rowSpan );
        }
        return cuttedLabel;
    }

    @Override
    AbstractCrosstabModelCell getTopCuttedCellByIndex( int column, int row )
    {
        CrosstabModelLabel cutCrosstabLabel = labelPositions[row][column];
        CrosstabModelLabel cuttedLabel = null;
        // Mirror of getLeftCuttedCellByIndex for a cut at the top. Only a label starting in this
        // column is cut, and the rows above the cut are removed from its span.
        if( column == cutCrosstabLabel.getColumn() )
        {
            int lastRow = row - cutCrosstabLabel.getRow();
            int rowSpan = cutCrosstabLabel.getRowSpan() - lastRow;
            int colSpan = cutCrosstabLabel.getColumnSpan();
            cuttedLabel = cutCrosstabLabel.cutLabel( column, row, colSpan, rowSpan );
        }
        return cuttedLabel;
    }

}
