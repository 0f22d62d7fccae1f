package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.renderer.doc.Adornment;

/**
 * A settings class for the whole crosstab data, referencing the basic settings plus title and grid lines settings.
 */
public class CrossTabGridSettings
{

    private boolean  shrinkToFit;

    private boolean  printOnEachPage;

    private boolean  printOnLastPage;

    private boolean  suppressEmpty;

    private boolean  repeatColumnHeader;

    private boolean  repeatRowHeader;

    private boolean  showGrid;

    private boolean  keepRowsTogether;

    private boolean  keepColumnsTogether;

    private boolean  wrapEnabled;

    private boolean  showRowTotals;

    private boolean  showColumnTotals;

    private boolean  summaryHorizontal;

    private boolean  hideGridOnEmpty;

    private int      headerWidth;

    private int      headerHeight;

    private int      cellPadding;

    private int      minRowHeight;

    private String   rowTitle;

    private String   columnTitle;

    /**
     * The target document.
     */
    private Adornment document;

    /**
     * Null until setGridLines is called. It then holds the given array, with unstyled entries
     * possibly rewritten.
     */
    private CrossTabGridLineFormat[] gridLines;

    /**
     * Returns the set header width.
     *
     * @return the header width
     */
    int getHeaderWidth()
    {
        return this.headerWidth;
    }

    /**
     * Sets the header width.
     *
     * @param headerWidth
     *            the width to set
     */
    public void setHeaderWidth( int headerWidth )
    {
        this.headerWidth = headerWidth;
    }

    /**
     * Returns the set header height.
     *
     * @return the header height
     */
    int getHeaderHeight()
    {
        return this.headerHeight;
    }

    /**
     * Sets the header height.
     *
     * @param headerHeight
     *            the height to set
     */
    public void setHeaderHeight( int headerHeight )
    {
        this.headerHeight = headerHeight;
    }

    /**
     * Returns whether the grid lines are shown.
     *
     * @return the showGrid flag
     */
    boolean isShowGrid()
    {
        return showGrid;
    }

    /**
     * Sets whether the grid lines are shown.
     *
     * @param showGrid
     *            whether to show the grid lines
     */
    public void setShowGrid( boolean showGrid )
    {
        this.showGrid = showGrid;
    }

    /**
     * Returns whether the columns should be shrunk to fit.
     *
     * @return whether to shrink the columns
     */
    boolean isShrinkToFit()
    {
        return shrinkToFit;
    }

    /**
     * Sets whether the columns should be shrunk to fit.
     *
     * @param shrinkToFit
     *            whether to shrink the columns
     */
    public void setShrinkToFit( boolean shrinkToFit )
    {
        this.shrinkToFit = shrinkToFit;
    }

    /**
     * Returns whether empty cells are suppressed.
     *
     * @return the suppressEmpty flag
     */
    boolean isSuppressEmpty()
    {
        return suppressEmpty;
    }

    /**
     * Sets whether empty cells are suppressed.
     *
     * @param suppressEmpty
     *            the suppressEmpty flag to set
     */
    public void setSuppressEmpty( boolean suppressEmpty )
    {
        this.suppressEmpty = suppressEmpty;
    }

    /**
     * Returns the default padding for all grid cells.
     *
     * @return the default padding size
     */
    int getCellPadding()
    {
        return cellPadding;
    }

    /**
     * Sets the default padding for all grid cells.
     *
     * @param cellPadding
     *            the padding size to set
     */
    public void setCellPadding( int cellPadding )
    {
        this.cellPadding = cellPadding;
    }

    /**
     * Sets whether wrapping is enabled.
     *
     * @param wrapEnabled
     *            the wrapEnabled flag to set
     */
    public void setWrapEnabled( boolean wrapEnabled )
    {
        this.wrapEnabled = wrapEnabled;
    }

    /**
     * Returns a flag whether to display the column header on page wrap.
     *
     * @return the repeatColumnHeader flag
     */
    boolean isRepeatColumnHeader()
    {
        return repeatColumnHeader;
    }

    /**
     * Sets a flag whether to repeat the column header on each page.
     *
     * @param repeatColumnHeader
     *            the repeatColumnHeader to set
     */
    public void setRepeatColumnHeader( boolean repeatColumnHeader )
    {
        this.repeatColumnHeader = repeatColumnHeader;
    }

    /**
     * Stores all configured grid lines. A line without style takes over style and width of its counterpart line, if
     * that one has a style.
     *
     * @param gridLines
     *            the gridLines to set
     */
    public void setGridLines( CrossTabGridLineFormat[] gridLines )
    {
        // The array is stored as given and its formats are changed in place, so the caller's array
        // sees the borrowed styles too.
        this.gridLines = gridLines;
        for( int index = 0; index < gridLines.length; index++ )
        {
            CrossTabGridLineFormat format = gridLines[index];
            // Only a line with style 0 borrows from its counterpart. The pairs are symmetric
            // (1-13, 2-9, 3-14, 5-10, 6-12, 11-15). Within a pair, the styled line wins whichever
            // comes first in the loop, and two unstyled lines both stay unstyled. Indices outside
            // this table are never changed.
            if( format.style == 0 )
            {
                int target;
                switch( index )
                {
                    case 1:
                        target = 13;
                        break;
                    case 2:
                        target = 9;
                        break;
                    case 3:
                        target = 14;
                        break;
                    case 5:
                        target = 10;
                        break;
                    case 6:
                        target = 12;
                        break;
                    case 9:
                        target = 2;
                        break;
                    case 10:
                        target = 5;
                        break;
                    case 11:
                        target = 15;
                        break;
                    case 12:
                        target = 6;
                        break;
                    case 13:
                        target = 1;
                        break;
                    case 14:
                        target = 3;
                        break;
                    case 15:
                        target = 11;
                        break;
                    default:
                        continue;
                }
                // Whenever the line at a listed index is unstyled, the array must reach that
                // index's counterpart, at most index 15. Every visited entry must be non-null.
                CrossTabGridLineFormat source = gridLines[target];
                if( source.style != 0 )
                {
                    // Only style and width are borrowed; the color is set to -1 rather than taken
                    // from the source.
                    format.color = -1;
                    format.style = source.style;
                    format.width = source.width;
                }
            }
        }
    }

    /**
     * Returns the stored grid line formatting elements.
     * 
     * @return the gridLines
     */
    CrossTabGridLineFormat[] getGridLines()
    {
        return gridLines;
    }

    /**
     * Sets the text for the row title.
     *
     * @param rowTitle
     *            the rowTitle to set
     */
    public void setRowTitle( String rowTitle )
    {
        this.rowTitle = rowTitle;
    }

    /**
     * Sets the text for the column title.
     *
     * @param columnTitle
     *            the columnTitle to set
     */
    public void setColumnTitle( String columnTitle )
    {
        this.columnTitle = columnTitle;
    }

    /**
     * Sets whether summaries are displayed horizontally.
     *
     * @param summaryHorizontal
     *            the horizontal flag to set
     */
    public void setSummaryHorizontal( boolean summaryHorizontal )
    {
        this.summaryHorizontal = summaryHorizontal;
    }

    /**
     * Returns whether summaries are displayed horizontally.
     *
     * @return true if summaries are written horizontally
     */
    boolean isSummaryHorizontal()
    {
        return summaryHorizontal;
    }

    /**
     * Sets a flag whether to repeat the row header on each page.
     *
     * @param repeatRowHeader
     *            the repeatRowHeader to set
     */
    public void setRepeatRowHeader( boolean repeatRowHeader )
    {
        this.repeatRowHeader = repeatRowHeader;
    }

    /**
     * Returns a flag whether to display the row header on page wrap.
     *
     * @return the repeatRowHeader flag
     */
    boolean isRepeatRowHeader()
    {
        return repeatRowHeader;
    }

    /**
     * Returns the target document.
     *
     * @return the document
     */
    public Adornment getDocument()
    {
        return document;
    }

    /**
     * Sets the target document.
     *
     * @param document
     *            the document to set
     */
    public void setDocument( Adornment document )
    {
        this.document = document;
    }

    /**
     * Returns whether all cells are forced to use the same row heights.
     *
     * @return the keepRowsTogether flag
     */
    boolean isKeepRowsTogether()
    {
        return keepRowsTogether;
    }

    /**
     * Sets whether all cells are forced to use the same row heights.
     *
     * @param keepRowsTogether
     *            whether to keep the row heights synchronous
     */
    public void setKeepRowsTogether( boolean keepRowsTogether )
    {
        this.keepRowsTogether = keepRowsTogether;
    }

    /**
     * Returns whether all cells are forced to use the same column width.
     *
     * @return the keepColumnsTogether flag
     */
    boolean isKeepColumnsTogether()
    {
        return keepColumnsTogether;
    }

    /**
     * Sets whether all cells are forced to use the same column width.
     *
     * @param keepColumnsTogether
     *            whether to keep the column width synchronous
     */
    public void setKeepColumnsTogether( boolean keepColumnsTogether )
    {
        this.keepColumnsTogether = keepColumnsTogether;
    }

    /**
     * Returns whether a totals cell is displayed for each row.
     *
     * @return the showRowTotals flag
     */
    boolean isShowRowTotals()
    {
        return showRowTotals;
    }

    /**
     * Sets whether a totals cell is displayed for each row.
     *
     * @param showRowTotals
     *            whether to display a totals cell
     */
    public void setShowRowTotals( boolean showRowTotals )
    {
        this.showRowTotals = showRowTotals;
    }

    /**
     * Returns the minimum row height.
     *
     * @return the minRowHeight
     */
    int getMinRowHeight()
    {
        return minRowHeight;
    }

    /**
     * Sets the minimum row height.
     *
     * @param minRowHeight
     *            the minRowHeight to set
     */
    public void setMinRowHeight( int minRowHeight )
    {
        this.minRowHeight = minRowHeight;
    }

    /**
     * Returns whether a totals cell is displayed for each column.
     *
     * @return the showColumnTotals flag
     */
    boolean isShowColumnTotals()
    {
        return showColumnTotals;
    }

    /**
     * Sets whether a totals cell is displayed for each column.
     *
     * @param showColumnTotals
     *            whether to display a totals cell
     */
    public void setShowColumnTotals( boolean showColumnTotals )
    {
        this.showColumnTotals = showColumnTotals;
    }

    /**
     * Returns whether the grid data is hidden if all values are suppressed.
     *
     * @return the hideGridOnEmpty flag
     */
    boolean isHideGridOnEmpty()
    {
        return hideGridOnEmpty;
    }

    /**
     * Sets whether the grid data is hidden if all values are suppressed.
     *
     * @param hideGridOnEmpty
     *            whether to hide all data when empty
     */
    public void setHideGridOnEmpty( boolean hideGridOnEmpty )
    {
        this.hideGridOnEmpty = hideGridOnEmpty;
    }

    /**
     * Returns whether the headers should be displayed on each page.
     *
     * @return the printOnEachPage flag
     */
    boolean isPrintOnEachPage()
    {
        return printOnEachPage;
    }

    /**
     * Sets whether the headers should be displayed on each page.
     *
     * @param printOnEachPage
     *            whether to display headers on each page
     */
    public void setPrintOnEachPage( boolean printOnEachPage )
    {
        this.printOnEachPage = printOnEachPage;
    }

    /**
     * Returns whether the headers should be displayed on the last page.
     *
     * @return the printOnLastPage flag
     */
    boolean isPrintOnLastPage()
    {
        return printOnLastPage;
    }

    /**
     * Sets whether the headers should be displayed on the last page.
     *
     * @param printOnLastPage
     *            whether to display headers on the last page
     */
    public void setPrintOnLastPage( boolean printOnLastPage )
    {
        this.printOnLastPage = printOnLastPage;
    }
}
