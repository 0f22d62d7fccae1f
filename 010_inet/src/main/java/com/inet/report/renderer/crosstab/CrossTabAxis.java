package com.inet.report.renderer.crosstab;

import java.awt.Insets;

/**
 * The crosstab axis is based on an underlying list of labels. The axis itself
 * can be top or left - the orientation is there to determine how the labels
 * are laid out on the axis itself.
 */
abstract class CrossTabAxis extends CrossTabAxisBase
{

    private final boolean horizontal;

    /**
     * Create a new axis
     * @param horizontal determines if the axis is horizontal or vertical
     * @param config configuration that describes the layout within the axis
     * @param model
     *            The effective model that is used to determine the effective
     *            layout.
     */
    CrossTabAxis( boolean horizontal, CrossTabGridConfig config, CrossTabModel model )
    {
        super( config, model );
        this.horizontal = horizontal;
    }

    /**
     * This method can be used to get the borders that are applied for the current
     * column and row.
     * 
     * @param col
     *            set the current column.
     * @param row
     *            set the current row.
     * @return CrossTabInsets based on the set row and column.
     */
    @Override
    Insets computeInsets( int col, int row )
    {

        boolean ecsActive = getConfig().isColumnOriented();
        int repeat = getConfig().getRepeatCount();

        // repeat count is the same for column and row, because both are the
        // same measure in the output (depends upon ecsActive)
        if( isHorizontal() && ecsActive )
        {
            col = col / repeat;
        }
        if( !isHorizontal() && !ecsActive )
        {
            row = row / repeat;
        }

        int top = this.getTopInset( row );
        int left = this.getLeftInset( col );
        int bottom = this.getBottomInset( row );
        int right = this.getRightInset( col );
        return new Insets( top, left, bottom, right );
    }

    /**
     * compute how many colums of the current axis fits in a given width
     *
     * @param startCol  column to start from
     * @param totalWidth     the width that is useable
     * @param leftInset         left insets of the current label
     * @param rightInset        right insets of the current label
     * @return number of columns the count fits inside the width and to start from
     */
    int computeWidth( int startCol, int totalWidth, int leftInset, int rightInset )
    {
        CrossTabGridConfig config = getConfig();
        int repeatCount = config.getRepeatCount();
        boolean ecsActive = config.isColumnOriented();

        int colsDrawn = 0;

        if( ecsActive )
        {
            startCol = startCol / repeatCount;
        }

        // make sure we do not paint too many columns
        colsDrawn = CrossTabArrays.findFittingCount( getColumnWidths(), startCol, totalWidth,
                                                     config.getLeftLineWidth(), config.getInnerVerticalLineWidth(),
                                                     config.getRightLineWidth(), leftInset, rightInset );

        // for an repeated ECS statement we have to expand the width of the
        // cell by the repeat count as well
        if( ecsActive )
        {
            colsDrawn = colsDrawn * repeatCount;
        }

        return colsDrawn;
    }

    /**
     * compute how many rows of the current axis fits in a given height
     * @param startRow row to start from
     * @param totalHeight     the height that is useable
     * @param topInset          the top insets of the current label
     * @param bottomInset       the bottom insets
     * @return number of rows the count fits inside the height and to start from
     */
    int computeHeight( int startRow, int totalHeight, int topInset, int bottomInset )
    {
        CrossTabGridConfig config = getConfig();
        int repeatCount = config.getRepeatCount();
        boolean ecsActive = config.isColumnOriented();

        int rowsDrawn = 0;

        if( !ecsActive )
        {
            startRow = startRow / repeatCount;
        }

        rowsDrawn = CrossTabArrays.findFittingCount( getRowHeights(), startRow, totalHeight, config.getTopLineWidth(),
                                                     config.getInnerHorizontalLineWidth(), config.getBottomLineWidth(),
                                                     topInset, bottomInset );

        if( !ecsActive )
        {
            rowsDrawn = rowsDrawn * repeatCount;
        }

        return rowsDrawn;
    }

    /**
     * Find out if the current axis is horizontal (it can be either)
     * @return true if the axis is horizontal otherwise false.
     */
    boolean isHorizontal()
    {
        return horizontal;
    }
}
