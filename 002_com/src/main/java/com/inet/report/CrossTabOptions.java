package com.inet.report;

import java.io.Serializable;

/**
 * Options for {@link CrossTab}.
 */
public class CrossTabOptions implements Serializable {

    private final CrossTab crossTab;

    private boolean showGrid = true;

    private boolean repeatRowLabels;

    private boolean repeatColumnLabels = true;

    private int cellMarginsX = 100;

    private int cellMarginsY = 100;

    private boolean wrapEnabled = true;

    private boolean summaryHorizontal;

    CrossTabOptions( CrossTab crossTab )
    {
        this.crossTab = crossTab;
    }

    /**
     * Draw a grid over the crosstab.
     *
     * @param showGrid true: draw
     */
    public void setShowGrid( boolean showGrid )
    {
        // Toggling the grid changes both dimensions, so both layouts are updated.
        if( this.showGrid != showGrid )
        {
            this.showGrid = showGrid;
            crossTab.getPropertyListener().updateHorizontalLayout();
            crossTab.getPropertyListener().updateVerticalLayout();
        }
    }

    /**
     * Get the drawgrid state.
     *
     * @return true drawgrid
     */
    public boolean getShowGrid()
    {
        return showGrid;
    }

    /**
     * Repeat row label on print at every line.
     *
     * @param repeatRowLabels true draw
     */
    public void setRepeatRowLabels( boolean repeatRowLabels )
    {
        this.repeatRowLabels = repeatRowLabels;
    }

    /**
     * Get the repeatRowLabels state.
     *
     * @return true repeatRowLabels
     */
    public boolean getRepeatRowLabels()
    {
        return repeatRowLabels;
    }

    /**
     * Repeat column label on print at every column.
     *
     * @param repeatColumnLabels true draw
     */
    public void setRepeatColumnLabels( boolean repeatColumnLabels )
    {
        this.repeatColumnLabels = repeatColumnLabels;
    }

    /**
     * Get the RepeatColumnLabels state.
     *
     * @return true RepeatColumnLabels
     */
    public boolean getRepeatColumnLabels()
    {
        return repeatColumnLabels;
    }

    /**
     * Get the cell margine to left and right
     */
    public int getCellMarginsX()
    {
        return cellMarginsX;
    }

    /**
     * Get the cell margine to top and bottom
     */
    public int getCellMarginsY()
    {
        return cellMarginsY;
    }

    /**
     * Set the cells attribute "cellMarginsX"
     */
    public void setCellMarginsX( int cellMarginsX )
    {
        // Margins affect only their own axis: X drives horizontal layout, Y drives vertical
        // layout.
        if( this.cellMarginsX != cellMarginsX )
        {
            this.cellMarginsX = cellMarginsX;
            crossTab.getPropertyListener().updateHorizontalLayout();
        }
    }

    /**
     * Set the cells attribute "cellMarginsY"
     */
    public void setCellMarginsY( int cellMarginsY )
    {
        if( this.cellMarginsY != cellMarginsY )
        {
            this.cellMarginsY = cellMarginsY;
            crossTab.getPropertyListener().updateVerticalLayout();
        }
    }

    /**
     * Sets if we wrap the texts down
     *
     * @param wrapEnabled if wrap is enabled
     */
    public void setWrapEnabled( boolean wrapEnabled )
    {
        this.wrapEnabled = wrapEnabled;
    }

    /**
     * Gives if we wrap the texts down
     *
     * @return wrap enabled
     */
    public boolean getWrapEnabled()
    {
        return wrapEnabled;
    }

    /**
     * Sets if we show the summary columns and values horizontal in one line.
     *
     * @param summaryHorizontal true if we place the summary values horizontal.
     */
    public void setSummaryHorizontal( boolean summaryHorizontal )
    {
        if( this.summaryHorizontal != summaryHorizontal )
        {
            this.summaryHorizontal = summaryHorizontal;
            CrossTabBody body = crossTab.getBody();
            // The new flag is stored even when the listener is disabled or there are no cells;
            // only the cell resizing is skipped.
            if( !crossTab.getPropertyListener().isEnabled() || body.getCellCount() <= 0 )
            {
                return;
            }
            // change cell values
            int[] widths = new int[crossTab.getColumns().size()];
            int[] heights = new int[crossTab.getRows().size()];
            for( int row = 0; row < heights.length; row++ )
                for( int col = 0; col < widths.length; col++ )
                {
                    CrossTabBodyCell cell = body.getCell( row, col );
                    for( int i = 0; i < cell.getFieldElementCount(); i++ )
                    {
                        FieldElement fieldElement = cell.getFieldElement( i );
                        widths[col] = Math.max( widths[col], fieldElement.getWidth() );
                        heights[row] = Math.max( heights[row], fieldElement.getHeight() );
                    }
                }
            crossTab.getPropertyListener().updateVerticalLayout();
            crossTab.getPropertyListener().updateHorizontalLayout();
            for( int row = 0; row < heights.length; row++ )
                for( int col = 0; col < widths.length; col++ )
                {
                    CrossTabBodyCell cell = body.getCell( row, col );
                    for( int i = 0; i < cell.getFieldElementCount(); i++ )
                    {
                        FieldElement fieldElement = cell.getFieldElement( i );
                        fieldElement.setWidth( widths[col] );
                        fieldElement.setHeight( heights[row] );
                    }
                }
        }
    }

    /**
     * Gives if we show the summary columns and values horizontal in one line.
     *
     * @return true if the summary values are placed horizontal
     */
    public boolean getSummaryHorizontal()
    {
        return summaryHorizontal;
    }
}
