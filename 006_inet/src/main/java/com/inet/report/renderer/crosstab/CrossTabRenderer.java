package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedAdornment;

import java.util.Arrays;

/**
 * This class renders a cross tab.
 *
 *
 */
public abstract class CrossTabRenderer
{
    private final CrossTabLayoutContext context;

    // Position.
    private int nextRow;

    private int nextColumn;

    private int currentRow;

    private int currentColumn;

    private boolean widthError;

    private boolean heightError;

    private int tableNumber;

    private boolean lastOverflow;

    /**
     * Create a new renderer with a context. The context holds all the necessary data.
     *
     * @param context The layout context.
     */
    public CrossTabRenderer( CrossTabLayoutContext context )
    {
        this.context = context;
    }

    /**
     * Create and render a layout for a virtual crosstab table.
     *
     * @param x The absolute X position.
     * @param y The absolute Y position.
     * @param width The width of the table.
     * @param height The height of the table.
     * @return The result of {@link #layoutTable} or 0 if no table can be rendered.
     * @throws ReportException Only if {@link #layoutTable} fails.
     */
    public int renderTable( int x, int y, int width, int height ) throws ReportException
    {
        // Each call continues where the previous one split, so tables must be rendered in sequence
        // with the same renderer.
        currentColumn = nextColumn;
        currentRow = nextRow;

        CrossTabSectionLayout layout = new CrossTabSectionLayout( context, currentColumn, currentRow, x, y, width, height );

        widthError = layout.hasNoColumns();
        heightError = layout.hasNoRows();
        nextRow = layout.getSplitRow();
        nextColumn = layout.getSplitColumn();

        // If the split equals the start, the same table would come again, and with no fitting
        // column or row nothing can be shown. Either case returns 0 without painting, after the
        // next positions have already been updated.
        if( ( currentColumn == nextColumn && currentRow == nextRow ) || widthError || heightError )
        {
            if( BaseUtils.isDebug())
            {
                BaseUtils.debug("Crosstab to large");
                BaseUtils.debug("crosstabToWideError: " + widthError);
                BaseUtils.debug("crosstabToHeightError: " + heightError);
                BaseUtils.debug("currentRow: " + currentRow);
                BaseUtils.debug("currentColumn: " + currentColumn);
            }
            return 0;
        }

        // Debug
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "--------------------------------------------------" );
            BaseUtils.debug( "Table" );
            BaseUtils.debug( "Number: " + tableNumber );
            BaseUtils.debug( "x: " + x );
            BaseUtils.debug( "y: " + y );
            int[] columnWidths = layout.getColumnWidths();
            BaseUtils.debug( "ColumnWidths[" + columnWidths.length + "]: " + Arrays.toString( columnWidths ) );
            int[] rowHeights = layout.getRowHeights();
            BaseUtils.debug( "RowHeights[" + rowHeights.length + "]: " + Arrays.toString( rowHeights ) );
            BaseUtils.debug( "Width: " + CrossTabArrays.sum( columnWidths, 0, columnWidths.length ) );
            BaseUtils.debug( "Height: " + CrossTabArrays.sum( rowHeights, 0, rowHeights.length ) );
            BaseUtils.debug( "nextRow: " + nextRow );
            BaseUtils.debug( "nextColumn: " + nextColumn );
            BaseUtils.debug( "--------------------------------------------------" );
        }
        int limit = layoutTable( layout, x, y );
        // Recorded only for tables that reach layoutTable.
        lastOverflow = layout.hasRowsBelow();
        // Only positive results count as rendered tables, and the counter is only used for debug
        // output.
        if(limit > 0)
        {
            tableNumber ++;
        }
        return limit;
    }

    /**
     * Render a cross tab table immediately. 
     *
     * @param layout The cross tab layout.
     * @param x The left X position.
     * @param y The top Y position.
     * @return The layout result; a value greater than 0 counts as a rendered table.
     * @throws ReportException If an error occurs.
     */
    protected abstract int layoutTable( CrossTabSectionLayout layout, int x, int y ) throws ReportException;

    /**
     * Create a border style for the cell.
     *
     * @param cell The cell.
     * @return Border Cell formatting.
     */
    ExtendedAdornment createBorderStyle( CrossTabCell cell )
    {
        // A missing format gives style, width and color 0 for that side.
        int topStyle = 0;
        int topWidth = 0;
        int topColor = 0;
        CrossTabGridLineFormat item = cell.getTopFormat();
        if( item != null )
        {
            topStyle = item.style;
            topWidth = item.width;
            topColor = item.color;
        }
        int leftStyle = 0;
        int leftWidth = 0;
        int leftColor = 0;
        item = cell.getLeftFormat();
        if( item != null )
        {
            leftStyle = item.style;
            leftWidth = item.width;
            leftColor = item.color;
        }
        int bottomStyle = 0;
        int bottomWidth = 0;
        int bottomColor = 0;
        item = cell.getBottomFormat();
        if( item != null )
        {
            bottomStyle = item.style;
            bottomWidth = item.width;
            bottomColor = item.color;
        }
        int rightStyle = 0;
        int rightWidth = 0;
        int rightColor = 0;
        item = cell.getRightFormat();
        if( item != null )
        {
            rightStyle = item.style;
            rightWidth = item.width;
            rightColor = item.color;
        }

        return new ExtendedAdornment( topStyle, leftStyle, bottomStyle, rightStyle, topWidth, leftWidth, bottomWidth, rightWidth,
                                      topColor, leftColor, bottomColor, rightColor, cell.getBackColor() );
    }

    /**
     * @return If this is the first column.
     */
    public boolean isFirstColumn()
    {
        // Refers to the next table to render, not the last one.
        return nextColumn == 0;
    }

    /**
     * @return If this is the first row.
     */
    public boolean isFirstRow()
    {
        return nextRow == 0;
    }

    /**
     * @return True if no more tables are remaining.
     */
    public boolean isFinished()
    {
        return nextColumn == -1 && nextRow == -1;
    }

    /**
     * @return True if a column width is too large.
     */
    boolean hasWidthError()
    {
        return widthError;
    }

    /**
     * @return True if a row height is too large.
     */
    boolean hasHeightError()
    {
        return heightError;
    }

    /**
     * @return True if this table has rows beneath.
     */
    boolean hasOverflow()
    {
        return lastOverflow;
    }
}
