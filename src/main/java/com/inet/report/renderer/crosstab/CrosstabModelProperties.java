package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.doc.Adornment;

/**
 * Stores the different properties of the {@link CrosstabModel} like margins, grid lines or labels.
 */
public class CrosstabModelProperties
{

    /**
     * Class defaults; the instance margin fields start at 0 and are set only through the setters.
     */
    final static int HORIZONTAL_MARGIN = 100;

    final static int VERTICAL_MARGIN = 100;

    private Adornment adornment;

    private String tooltip;

    private String hyperlink;

    private boolean summaryHorizontal;

    private CrossTabGridLineFormat gridLines[];

    private boolean showGrid;

    private boolean showCellMargins;

    private boolean repeatLeftLabels;

    private boolean repeatTopLabels;

    private boolean wrapEnabled;

    private boolean indentLeftLabel;

    private int indentLeftLabelSize;

    private boolean indentTopLabel;

    private int indentTopLabelSize;

    private int horizontalMargin;

    private int verticalMargin;

    private boolean suppressEmptyColumns;

    private boolean suppressEmptyRows;

    private boolean columnTotalOnLeft;

    private boolean rowTotalOnTop;

    private boolean suppressRowGrandTotals;

    private boolean suppressColumnGrandTotals;

    int getHorizontalMargin()
    {
        return horizontalMargin;
    }

    /**
     * @param margin Sets the horizontal margin.
     */
    public void setHorizontalMargin( int margin )
    {
        horizontalMargin = margin;
    }

    int getVerticalMargin()
    {
        return verticalMargin;
    }

    /**
     * @param margin Sets the vertical margin.
     */
    public void setVerticalMargin( int margin )
    {
        verticalMargin = margin;
    }

    boolean isShowGrid()
    {
        return showGrid;
    }

    /**
     * @param showGrid Sets <code>true</code> the grid will be shown.
     */
    public void setShowGrid( boolean showGrid )
    {
        this.showGrid = showGrid;
    }

    boolean isShowCellMargins()
    {
        return showCellMargins;
    }

    /**
     * @param showCellMargins Sets <code>true</code> the margins of the cells will be shown.
     */
    public void setShowCellMargins( boolean showCellMargins )
    {
        this.showCellMargins = showCellMargins;
    }

    boolean isIndentLeftLabel()
    {
        return indentLeftLabel;
    }

    /**
     * Sets the left labels indented.
     *
     * @param indented <code>true</code> if the left labels will be shown indented
     */
    public void setIndentLeftLabel( boolean indented )
    {
        indentLeftLabel = indented;
    }

    int getIndentLeftLabelSize()
    {
        return indentLeftLabelSize;
    }

    /**
     * Sets the indent size in dependency of the level of the label.
     */
    public void setIndentLeftLabelSize( int size )
    {
        indentLeftLabelSize = size;
    }

    boolean isWrapEnabled()
    {
        return wrapEnabled;
    }

    /**
     * @param wrap <code>true</code> if the text will be wrapped.
     */
    public void setWrapEnabled( boolean wrap )
    {
        wrapEnabled = wrap;
    }

    boolean isRepeatLeftLabels()
    {
        return repeatLeftLabels;
    }

    /**
     * Sets the repeat property of the left labels. The left labels are repeated in a new page.
     *
     * @param repeat <code>true</code> if the left labels will be repeated.
     */
    public void setRepeatLeftLabels( boolean repeat )
    {
        repeatLeftLabels = repeat;
    }

    /**
     * Initializes the internal grid lines. A grid line with an unset style takes the style and width of its
     * counterpart grid line.
     * 
     * @param gridLines the grid lines, must not be <code>null</code>
     */
    public void setGridLines( CrossTabGridLineFormat gridLines[] )
    {
        this.gridLines = gridLines;
        // Every entry is dereferenced, so no element of the array may be null.
        for( int i = 0; i < gridLines.length; i++ )
        {
            CrossTabGridLineFormat gridLine = gridLines[i];
            if( gridLine.style == 0 )
            {
                int seekIndex;
                switch( i )
                {
                    case 1:
                        seekIndex = 13;
                        break;
                    case 13:
                        seekIndex = 1;
                        break;
                    case 2:
                        seekIndex = 9;
                        break;
                    case 9:
                        seekIndex = 2;
                        break;
                    case 3:
                        seekIndex = 14;
                        break;
                    case 5:
                        seekIndex = 10;
                        break;
                    case 14:
                        seekIndex = 3;
                        break;
                    case 10:
                        seekIndex = 5;
                        break;
                    case 6:
                        seekIndex = 12;
                        break;
                    case 11:
                        seekIndex = 15;
                        break;
                    case 12:
                        seekIndex = 6;
                        break;
                    case 15:
                        seekIndex = 11;
                        break;
                    default:
                        seekIndex = -1;
                        break;
                }
                if( seekIndex != -1 )
                {
                    CrossTabGridLineFormat seekGridLine = gridLines[seekIndex];
                    if( seekGridLine.style != 0 )
                    {
                        // A line that is filled in this way also has its color reset to -1, even
                        // though style and width are copied from the partner.
                        gridLine.color = -1;
                        gridLine.style = seekGridLine.style;
                        gridLine.width = seekGridLine.width;
                    }
                }
            }
        }
    }

    /**
     * Returns the stored array itself, including the style and width values filled in by
     * setGridLines.
     */
    CrossTabGridLineFormat[] getGridLines()
    {
        return gridLines;
    }

    String getTooltip()
    {
        return tooltip;
    }

    /**
     * @param tooltip the tooltip.
     */
    public void setTooltip( String tooltip )
    {
        this.tooltip = tooltip;
    }

    String getHyperlink()
    {
        return hyperlink;
    }

    /**
     * @param hyperlink the hyperlink.
     */
    public void setHyperlink( String hyperlink )
    {
        this.hyperlink = hyperlink;
    }

    /**
     * @param summaryMode true if the summary mode is horizontal
     */
    public void setSummaryHorizontal( boolean summaryMode )
    {
        summaryHorizontal = summaryMode;
    }

    boolean isSummaryHorizontal()
    {
        return summaryHorizontal;
    }

    /**
     * @param repeat <code>true</code> if the top labels will be repeated.
     */
    public void setRepeatTopLabels( boolean repeat )
    {
        repeatTopLabels = repeat;
    }

    boolean isRepeatTopLabels()
    {
        return repeatTopLabels;
    }

    /**
     * Sets the adornment this model should have.
     * 
     * @param adornm the adornment
     */
    public void setAdornment( Adornment adornm )
    {
        this.adornment = adornm;
    }

    /**
     * Returns the {@link Adornment} of the model when set, otherwise <code>null</code>.
     * 
     * @return the {@link Adornment}, can be <code>null</code>
     */
    public Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * @param suppressEmptyColumns <code>true</code> if the columns where values are not existing must be suppressed.
     */
    public void setSuppressEmptyColumns( boolean suppressEmptyColumns )
    {
        this.suppressEmptyColumns = suppressEmptyColumns;
    }

    boolean isSuppressEmptyColumns()
    {
        return suppressEmptyColumns;
    }

    boolean isSuppressEmptyRows()
    {
        return suppressEmptyRows;
    }

    /**
     * @param suppressEmptyRows <code>true</code> if the rows where values are not existing must be suppressed.
     */
    public void setSuppressEmptyRows( boolean suppressEmptyRows )
    {
        this.suppressEmptyRows = suppressEmptyRows;
    }

    boolean isIndentTopLabel()
    {
        return indentTopLabel;
    }

    /**
     * Sets the top labels indented.
     *
     * @param indented <code>true</code> if the top labels will be shown indented
     */
    public void setIndentTopLabel( boolean indented )
    {
        indentTopLabel = indented;
    }

    int getIndentTopLabelSize()
    {
        return indentTopLabelSize;
    }

    /**
     * Sets the indent size in dependency of the level of the label.
     */
    public void setIndentTopLabelSize( int size )
    {
        indentTopLabelSize = size;
    }

    boolean isColumnTotalOnLeft()
    {
        return columnTotalOnLeft;
    }

    /**
     * @param totalOnLeft <code>true</code> if the column total labels are show on the left side, if false they are shown on the right side of the crosstab
     */
    public void setColumnTotalOnLeft( boolean totalOnLeft )
    {
        this.columnTotalOnLeft = totalOnLeft;
    }

    boolean isRowTotalOnTop()
    {
        return rowTotalOnTop;
    }

    /**
     * @param totalOnTop <code>true</code> if the row total labels are show on the top, if false they are shown on the bottom of the crosstab
     */
    public void setRowTotalOnTop( boolean totalOnTop )
    {
        this.rowTotalOnTop = totalOnTop;
    }

    boolean isSuppressRowGrandTotals()
    {
        return suppressRowGrandTotals;
    }

    /**
     * @param suppressRowGrandTotals <code>true</code> if the row grand total fields should not be shown
     */
    public void setSuppressRowGrandTotals( boolean suppressRowGrandTotals )
    {
        this.suppressRowGrandTotals = suppressRowGrandTotals;
    }

    boolean isSuppressColumnGrandTotals()
    {
        return suppressColumnGrandTotals;
    }

    /**
     * @param suppressColumnGrandTotals <code>true</code> if the column grand total fields should not be shown
     */
    public void setSuppressColumnGrandTotals( boolean suppressColumnGrandTotals )
    {
        this.suppressColumnGrandTotals = suppressColumnGrandTotals;
    }
}
