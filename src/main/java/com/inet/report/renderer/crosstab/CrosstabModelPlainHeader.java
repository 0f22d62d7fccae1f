/*
 * Lays out crosstab header labels as one row (horizontal) or one column (vertical). The
 * constructor flattens the nested label tree into one ordered list and gives each label its
 * position, span, borders and indentation. It then records the largest insets and element sizes
 * per column and per row before the grid is updated. Index lookups map back into the flattened
 * list, stepping by the summary value count, so a label spanning several value cells is found only
 * at its first index.
 */
package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.od.OdHelper;

import java.util.ArrayList;
import java.util.List;

class CrosstabModelPlainHeader extends CrosstabModelHeader
{
    private final List<CrosstabModelLabel> labels;

    private final int indentLabelSize;

    CrosstabModelPlainHeader( List<CrosstabModelLabel> labels, boolean horizontal, int indentLabelSize,
                    CellAreaProperties cellAreaProperties, CrosstabModel crosstabModel )
    {
        super( horizontal, cellAreaProperties, crosstabModel );
        this.labels = labels;
        this.indentLabelSize = indentLabelSize;
        // The fields are assigned first because these calls read them, and setColumnsAndRows must
        // follow setCellProperties because it uses the flattened list and the indentation set
        // there.
        setCellProperties();
        setColumnsAndRows();
        updateGrid();
    }

    @Override
    AbstractCrosstabModelCell getCellByIndex( int col, int row )
    {
        CellAreaProperties cellAreaProperties = getCellAreaProperties();
        // The value count is the step between label starts: with 2 values and at least 3 labels,
        // column 4 of row 0 maps to labels.get(2), while column 3 or row 1 gives null.
        int valueCount = cellAreaProperties.isSummaryHorizontal() ? cellAreaProperties.getValuesByColumnCount()
                        : cellAreaProperties.getValuesByRowCount();

        // Column 0 falls through to the row branch, so index (0, 0) returns the first label in
        // both orientations.
        if( col > 0 )
        {
            if( row == 0 && col >= 0 && col < getColumnCount() * valueCount && col % valueCount == 0 )
            {
                return labels.get( col / valueCount );
            }
        }
        else if( col == 0 && row >= 0 && row < getRowCount() * valueCount && row % valueCount == 0 )
        {
            return labels.get( row / valueCount );
        }
        return null;
    }

    @Override
    AbstractCrosstabModelCell getCellContainsIndex( int col, int row )
    {
        // Only a label's exact start index is found; an index inside a label's span gives null.
        return getCellByIndex( col, row );
    }

    @Override
    void setCellProperties()
    {
        CellAreaProperties cellAreaProperties = getCellAreaProperties();
        int valueCount = cellAreaProperties.getSummaryCount();
        // With no labels or no summary values nothing is flattened and no columns or rows are
        // created.
        if( labels == null || labels.isEmpty() || valueCount <= 0 )
        {
            return;
        }
        doPlainLabels( labels );
        int size = labels.size();
        if( size > 0 )
        {
            if( isHorizontal() )
            {
                // A horizontal header gets a column per label and one row; a vertical header gets
                // one column and a row per label.
                createColumns( size );
                createRows( 1 );
            }
            else
            {
                createColumns( 1 );
                createRows( size );
            }
        }
        CrossTabGridLineFormat topBorder = cellAreaProperties.getTopBorder();
        CrossTabGridLineFormat bottomBorder = cellAreaProperties.getBottomBorder();
        CrossTabGridLineFormat leftBorder = cellAreaProperties.getLeftBorder();
        CrossTabGridLineFormat rightBorder = cellAreaProperties.getRightBorder();
        CrossTabGridLineFormat innerVerticalLine = cellAreaProperties.getInnerVerticalLine();
        CrossTabGridLineFormat innerHorizontalLine = cellAreaProperties.getInnerHorizontalLine();
        boolean mixBackgroundColor = isMixBackgroundColor();
        int backgroundColor = getBackgroundColor();
        boolean horizontal = isHorizontal();
        boolean summaryHorizontal = cellAreaProperties.isSummaryHorizontal();

        for( int i = 0; i < size; i++ )
        {
            CrosstabModelLabel label = labels.get( i );
            // The cell area must be set before the label's element or insets are used, since both
            // are reached through it.
            label.setCellArea( this );
            // The label's orientation is the opposite of the header's;
            // CrosstabModelLabel.createInsets uses it to add the indentation to the left inset or
            // to the top inset.
            label.setHorizontal( !horizontal );
            // For example, an indent size of 10 at level 2 gives an indentation of 20; level 0
            // gives none.
            label.setIndentation( indentLabelSize * label.getLevel() );
            if( mixBackgroundColor )
            {
                label.setBackColor( OdHelper.getOpaqueColor( backgroundColor, label.getBackColor() ) );
            }
            int column = 0;
            int row = 0;
            int columnSpan = 1;
            int rowSpan = 1;

            if( horizontal )
            {
                column = i;
                if( summaryHorizontal )
                {
                    // With horizontal summaries each label spans all value columns: with 3 values,
                    // label 2 starts at column 6 and spans 3.
                    column *= valueCount;
                    columnSpan = valueCount;
                }
                label.setTopBorder( topBorder );
                label.setBottomBorder( bottomBorder );
                // Only the first and last labels get the outer borders; labels between them are
                // separated by the inner grid line.
                if( i == 0 )
                {
                    label.setLeftBorder( leftBorder );
                }
                else
                {
                    label.setLeftBorder( innerVerticalLine );
                }
                if( i == size - 1 )
                {
                    label.setRightBorder( rightBorder );
                }
                else
                {
                    label.setRightBorder( innerVerticalLine );
                }
            }
            else
            {
                row = i;
                if( !summaryHorizontal )
                {
                    row *= valueCount;
                    rowSpan = valueCount;
                }
                label.setLeftBorder( leftBorder );
                label.setRightBorder( rightBorder );
                if( i == 0 )
                {
                    label.setTopBorder( topBorder );
                }
                else
                {
                    label.setTopBorder( innerHorizontalLine );
                }
                if( i == size - 1 )
                {
                    label.setBottomBorder( bottomBorder );
                }
                else
                {
                    label.setBottomBorder( innerHorizontalLine );
                }
            }
            label.setColumn( column );
            label.setRow( row );
            label.setColumnSpan( columnSpan );
            label.setRowSpan( rowSpan );
        }
    }

    @Override
    void setColumnsAndRows()
    {
        int valuesCount = getCellAreaProperties().getSummaryCount();
        if( labels == null || labels.isEmpty() || valuesCount <= 0 )
        {
            return;
        }
        int size = labels.size();
        for( int i = 0; i < size; i++ )
        {
            CrosstabModelLabel label = labels.get( i );
            if( isHorizontal() )
            {
                // Each label widens its own column and the single row; its indentation is added to
                // the height because these labels are indented at the top.
                setMaxTopElementInset( label, 0 );
                setMaxLeftElementInset( label, i );
                setMaxBottomElementInset( label, 0 );
                setMaxRightElementInset( label, i );
                int elementWidth = label.getElementWidth();
                int elementHeight = label.getIndentation() + label.getElementHeight();
                setMaxElementWidth( elementWidth, i );
                setMaxElementHeight( elementHeight, 0 );
            }
            else
            {
                // Each label sizes its own row, while the single column must fit the widest
                // element plus its indentation.
                setMaxTopElementInset( label, i );
                setMaxLeftElementInset( label, 0 );
                setMaxBottomElementInset( label, i );
                setMaxRightElementInset( label, 0 );
                int elementWidth = label.getIndentation() + label.getElementWidth();
                int elementHeight = label.getElementHeight();
                setMaxElementWidth( elementWidth, 0 );
                setMaxElementHeight( elementHeight, i );
            }
        }
    }

    private void doPlainLabels( List<CrosstabModelLabel> labels )
    {
        // The result is built in a separate list and then copied back into the same list object,
        // so the recursion reads the original tree while the result grows.
        List<CrosstabModelLabel> plainLabels = new ArrayList<CrosstabModelLabel>();
        doPlainLabels( plainLabels, labels, 0, null );
        labels.clear();
        labels.addAll( plainLabels );
    }

    private void doPlainLabels( List<CrosstabModelLabel> result, List<CrosstabModelLabel> labels,
                                int level, CrosstabModelLabel parent )
    {
        // A total among the top-level labels shifts every level up by one, so that total can take
        // level 0 below its siblings.
        if( level == 0 )
        {
            for( int i = labels.size() - 1; i >= 0; i-- )
            {
                CrosstabModelLabel label = labels.get( i );
                if( label.isTotal() )
                {
                    level++;
                    break;
                }
            }
        }

        // Only leaves are emitted, in tree order. Example: [A{a1, a2, subtotal}, grand total]
        // starts at level 1. Then a1 and a2 get level 2, the subtotal is replaced by A at level 1,
        // and the grand total gets level 0, giving [a1, a2, A, grand total].
        for( int i = 0; i < labels.size(); i++ )
        {
            CrosstabModelLabel label = labels.get( i );
            List children = label.getChildren();
            if( children != null && !children.isEmpty() )
            {
                doPlainLabels( result, children, level + 1, label );
            }
            else
            {
                // A nested total is replaced by its parent. The parent takes one level less and
                // the total's element height, so the group label sits where its total lies.
                if( label.isTotal() && parent != null )
                {
                    result.add( parent );
                    parent.setLevel( level - 1 );
                    parent.setElementHeight( label.getElementHeight() );
                }
                else
                {
                    result.add( label );
                    // A top-level total has no parent and also takes one level less.
                    if( label.isTotal() && parent == null )
                    {
                        label.setLevel( level - 1 );
                    }
                    else
                    {
                        label.setLevel( level );
                    }
                }
            }
        }
    }

    int getIndentLabelSize()
    {
        return indentLabelSize;
    }

    @Override
    AbstractCrosstabModelCell getLeftCuttedCellByIndex( int col, int row )
    {
        return null;
    }

    @Override
    AbstractCrosstabModelCell getTopCuttedCellByIndex( int col, int row )
    {
        return null;
    }
}
