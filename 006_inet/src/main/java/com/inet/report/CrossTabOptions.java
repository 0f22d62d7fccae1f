package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * The different options for the crosstab.
 */
@PublicApi
public class CrossTabOptions implements Serializable {

    /**
     * the reference to the {@link CrossTab}, which own this {@link CrossTabOptions}.
     */
    private final CrossTab crossTab;

    /**
     * Show grid lines if true. Otherwise they are suppressed.
     */
    private boolean showGrid = true;

    /**
     * Repeat the row labels on a multiline crosstab if true.
     */
    private boolean repeatRowLabels;

    /**
     * Repeat the column labels on a multiline crosstab if true.
     */
    private boolean repeatColumnLabels = true;

    /**
     * Horizontal margin for crosstab cells.
     */
    private int cellMarginsX = 100;

    /**
     * Vertical margin for crosstab cells.
     */
    private int cellMarginsY = 100;

    /**
     * Wrap text fields with large values. Default is true.
     */
    private boolean wrapEnabled = true;

    /**
     * Whether summary fields should be displayed horizontal when there are several summary fields.
     */
    private boolean summaryHorizontal;

    /**
     * Create a new {@link CrossTabOptions} item, which is bound to a {@link CrossTab}.
     *
     * @param crossTab the {@link CrossTab}, which provides this {@link CrossTabOptions}.
     */
    CrossTabOptions( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    /**
     * Show grid lines if true. Otherwise they are suppressed.
     *
     * @param shouldShowGridLines {@code true} grid lines will be shown, {@code false} they will not be shown.
     */
    public void setShowGrid( boolean shouldShowGridLines ) {
        // The layout is refreshed only on a real change; both listeners rerun.
        if( showGrid != shouldShowGridLines ) {
            showGrid = shouldShowGridLines;
            crossTab.getChangeListener().onRowsChanged();
            crossTab.getChangeListener().onColumnsChanged();
        }
    }

    /**
     * Show grid lines if true. Otherwise they are suppressed.
     *
     * @return {@code true} if grid lines will be shown, {@code false} if they will not be shown.
     */
    public boolean getShowGrid() {
        return showGrid;
    }

    /**
     * Repeat the labels on a multiline crosstab if true.
     *
     * @param repeat true if the labels should be repeated
     */
    public void setRepeatRowLabels( boolean repeat ) {
        this.repeatRowLabels = repeat;
    }

    /**
     * Repeat the labels on a multiline crosstab if true.
     *
     * @return true if the labels should be repeated
     */
    public boolean getRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * Repeat the column labels on a multiline crosstab if true.
     *
     * @param repeat true if the labels should be repeated
     */
    public void setRepeatColumnLabels( boolean repeat ) {
        this.repeatColumnLabels = repeat;
    }

    /**
     * Repeat the column labels on a multiline crosstab if true.
     *
     * @return true if the labels should be repeated
     */
    public boolean getRepeatColumnLabels() {
        return repeatColumnLabels;
    }

    /**
     * The margin for content of the crosstab cells.
     *
     * @return The X margin.
     */
    public int getCellMarginsX() {
        return cellMarginsX;
    }

    /**
     * The margin for content of the crosstab cells.
     *
     * @return The Y margin.
     */
    public int getCellMarginsY() {
        return cellMarginsY;
    }

    /**
     * The margin for content of the crosstab cells.
     *
     * @param cellMargins The X margin.
     */
    public void setCellMarginsX( int cellMargins ) {
        // Horizontal margin changes notify the rows listener only, vertical ones the columns
        // listener.
        if( cellMarginsX != cellMargins ) {
            cellMarginsX = cellMargins;
            crossTab.getChangeListener().onRowsChanged();
        }
    }

    /**
     * The margin for content of the crosstab cells.
     *
     * @param cellMargins The Y margin.
     */
    public void setCellMarginsY( int cellMargins ) {
        if( cellMarginsY != cellMargins ) {
            cellMarginsY = cellMargins;
            crossTab.getChangeListener().onColumnsChanged();
        }
    }

    /**
     * Wrap text fields with large values. Default is true.
     *
     * @param wrap true if the cell content should be wrapped.
     */
    public void setWrapEnabled( boolean wrap ) {
        wrapEnabled = wrap;
    }

    /**
     * Wrap text fields with large values. Default is true.
     *
     * @return whether the cell content will be wrapped.
     */
    public boolean getWrapEnabled() {
        return wrapEnabled;
    }

    /**
     * Whether summary fields should be displayed horizontal when there are several summary fields.
     *
     * @param summaryHorizontal Whether summary fields should be displayed horizontal.
     */
    public void setSummaryHorizontal( boolean summaryHorizontal ) {
        if( this.summaryHorizontal != summaryHorizontal ) {
            this.summaryHorizontal = summaryHorizontal;

            CrossTabBody body = crossTab.getBody();
            // With an inactive listener or an empty body only the flag changes and no cell sizes
            // are kept.
            if( !crossTab.getChangeListener().isActive() || body.getCellCount() <= 0 ) {
                return;
            }
            // this ensures that the body cells have the same size after the summary layout changed:
            // the sizes are collected before the layout update and applied again afterwards
            int[] colWidth = new int[crossTab.getColumns().size()];
            int[] rowHeight = new int[crossTab.getRows().size()];
            for( int row = 0; row < rowHeight.length; row++ ) {
                for( int column = 0; column < colWidth.length; column++ ) {
                    CrossTabBodyCell cell = body.getCell( row, column );
                    for( int j = 0; j < cell.getFieldElementCount(); j++ ) {
                        FieldElement fe = cell.getFieldElement( j );

                        // Saves the largest width per column and largest height per row over all
                        // summary fields in those cells.
                        colWidth[column] = Math.max( colWidth[column], fe.getWidth() );
                        rowHeight[row] = Math.max( rowHeight[row], fe.getHeight() );
                    }
                }
            }

            // The layout update may resize cells; the loop below puts the saved sizes back.
            crossTab.getChangeListener().onColumnsChanged();
            crossTab.getChangeListener().onRowsChanged();

            for( int row = 0; row < rowHeight.length; row++ ) {
                for( int column = 0; column < colWidth.length; column++ ) {
                    CrossTabBodyCell cell = body.getCell( row, column );
                    for( int j = 0; j < cell.getFieldElementCount(); j++ ) {
                        FieldElement fe = cell.getFieldElement( j );

                        // Each field element gets its column's max width and its row's max height,
                        // so fields in one cell become equal in size.
                        fe.setWidth( colWidth[column] );
                        fe.setHeight( rowHeight[row] );
                    }
                }
            }
        }
    }

    /**
     * Whether summary fields should be displayed horizontal when there are several summary fields.
     *
     * @return Whether summary fields should be displayed horizontal.
     * @see #setSummaryHorizontal(boolean)
     */
    public boolean getSummaryHorizontal() {
        return summaryHorizontal;
    }
}
