package com.inet.report;

import java.io.Serializable;

/**
 * Wrapper class of all cross tab options.
 */
public class CrossTabOptions implements Serializable {

    /**
     * Back-reference used to notify the cross tab's bounds checker when a size-affecting option
     * changes; set once at construction.
     */
    private final CrossTab crossTab;

    /**
     * Defaults: grid shown, column labels repeated, row labels not repeated, horizontal wrap
     * allowed, summary not horizontal.
     */
    private boolean showGrid = true;
    private boolean repeatRowLabels;
    private boolean repeatColumnLabels = true;

    /**
     * Both cell margins start at 100. Changing one notifies only its own axis of the bounds
     * checker.
     */
    private int cellMarginsX = 100;
    private int cellMarginsY = 100;

    private boolean allowWrappHorizSplit = true;
    private boolean summaryHorizontal;

    /**
     * Create new options
     * 
     * @param crossTab the cross tab the options are used for
     */
    CrossTabOptions( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    /**
     * Show the grid of the cross tab cells.
     * 
     * @param showGrid the new value
     */
    public void setShowGrid( boolean showGrid ) {
        // An unchanged value returns early so the bounds checker is not notified without cause.
        if( this.showGrid == showGrid ) {
            return;
        }
        this.showGrid = showGrid;
        // The grid affects cell size on both axes, so both horizontal and vertical bounds are
        // invalidated.
        crossTab.getBoundsChecker().horizontalBoundsChanged();
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * returns if the grid of the cross tab cells should be shown
     * 
     * @return the value
     * @see #setShowGrid(boolean)
     */
    public boolean getShowGrid() {
        return showGrid;
    }

    /**
     * repeat the row labels on a new page.
     * 
     * @param repeatRowLabels
     */
    public void setRepeatRowLabels( boolean repeatRowLabels ) {
        // No bounds notification here because this flag does not affect the cell size.
        this.repeatRowLabels = repeatRowLabels;
    }

    /**
     * Get information if repeat of the row labels is active.
     * 
     * @return the value
     * @see #setRepeatRowLabels(boolean)
     */
    public boolean getRepeatRowLabels() {
        return repeatRowLabels;
    }

    /**
     * repeat the columns labels on a new page.
     * 
     * @param repeatColumnLabels
     */
    public void setRepeatColumnLabels( boolean repeatColumnLabels ) {
        this.repeatColumnLabels = repeatColumnLabels;
    }

    /**
     * Get information if repeat of the column labels is active.
     * 
     * @return the value
     * @see #setRepeatColumnLabels(boolean)
     */
    public boolean getRepeatColumnLabels() {
        return repeatColumnLabels;
    }

    /**
     * get the horizontal cell margin.
     * 
     * @return the margin
     */
    public int getCellMarginsX() {
        return cellMarginsX;
    }

    /**
     * get the vertical cell margin.
     * 
     * @return the margin
     */
    public int getCellMarginsY() {
        return cellMarginsY;
    }

    /**
     * set the horizontal cell margin.
     * 
     * @param cellMarginsX the margin
     */
    public void setCellMarginsX( int cellMarginsX ) {
        // An equal value returns early so that no needless horizontal recalculation is triggered.
        if( this.cellMarginsX == cellMarginsX ) {
            return;
        }
        this.cellMarginsX = cellMarginsX;
        crossTab.getBoundsChecker().horizontalBoundsChanged();
    }

    /**
     * set the vertical cell margin.
     * 
     * @param cellMarginsY the margin
     */
    public void setCellMarginsY( int cellMarginsY ) {
        // An equal value returns early so that no needless vertical recalculation is triggered.
        if( this.cellMarginsY == cellMarginsY ) {
            return;
        }
        this.cellMarginsY = cellMarginsY;
        crossTab.getBoundsChecker().verticalBoundsChanged();
    }

    /**
     * Wrap a split horizontal cell if not enough space is available.
     * 
     * @param allowWrappHorizSplit
     */
    public void setWrapEnabled( boolean allowWrappHorizSplit ) {
        // Stored without notifying the bounds checker, unlike the margin and grid setters.
        this.allowWrappHorizSplit = allowWrappHorizSplit;
    }

    /**
     * get information if the wrap mode for horizontal split is enabled.
     * 
     * @return the value
     * @see #setWrapEnabled(boolean)
     */
    public boolean getWrapEnabled() {
        return allowWrappHorizSplit;
    }

    /**
     * Horizontal fitting of the split summary arrays. On a change all field elements of the body cells are resized to
     * a common size per row and column.
     * 
     * @param summaryHorizontal the new value
     */
    public void setSummaryHorizontal( boolean summaryHorizontal ) {
        // Skipping on an equal value also avoids the costly resize pass over every body cell
        // below.
        if( this.summaryHorizontal == summaryHorizontal ) {
            return;
        }
        this.summaryHorizontal = summaryHorizontal;
        CrossTabBody body = crossTab.getBody();
        // Fields are only resized while the bounds checker is enabled and the body has cells.
        // Otherwise only the flag changes.
        if( crossTab.getBoundsChecker().isEnabled() && body.getCellCount() > 0 ) {
            // update all sizes of the field elements to be at equal size
            int[] horizontal = new int[crossTab.getColumns().size()];
            int[] vertical = new int[crossTab.getRows().size()];
            CrossTabBodyCell cell;
            FieldElement field;
            // x walks rows (index into vertical) and y walks columns (index into horizontal),
            // matching body.getCell(x, y).
            for( int x = 0; x < vertical.length; x++ ) {
                for( int y = 0; y < horizontal.length; y++ ) {
                    cell = body.getCell( x, y );
                    for( int f = 0; f < cell.getFieldElementCount(); f++ ) {
                        field = cell.getFieldElement( f );
                        horizontal[y] = Math.max( horizontal[y], field.getWidth() );
                        vertical[x] = Math.max( vertical[x], field.getHeight() );
                    }
                }
            }
            // Bounds are invalidated after the maxima are collected and before any field is
            // resized.
            crossTab.getBoundsChecker().verticalBoundsChanged();
            crossTab.getBoundsChecker().horizontalBoundsChanged();
            // Second pass: every field in a column gets that column's maximum width, and every
            // field in a row gets that row's maximum height.
            for( int x = 0; x < vertical.length; x++ ) {
                for( int y = 0; y < horizontal.length; y++ ) {
                    cell = body.getCell( x, y );
                    for( int f = 0; f < cell.getFieldElementCount(); f++ ) {
                        field = cell.getFieldElement( f );
                        field.setWidth( horizontal[y] );
                        field.setHeight( vertical[x] );
                    }
                }
            }
        }
    }

    /**
     * get the summary horizontal property
     *
     * @return the value
     * @see #setSummaryHorizontal(boolean)
     */
    public boolean getSummaryHorizontal() {
        return summaryHorizontal;
    }

}
