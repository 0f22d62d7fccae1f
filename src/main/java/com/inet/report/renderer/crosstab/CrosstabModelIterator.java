package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellAdornment;

import java.util.Arrays;

/**
 * This class is responsible for rendering the crosstab in the specified view. If the crosstab exceeds the size of a page, it creates multiple views as
 * necessary.
 */
public abstract class CrosstabModelIterator {

    private final CrosstabModel crosstabModel;

    /**
     * Start of the next view. -1 in both nextColumn and nextRow marks that all views are written.
     */
    private int nextRow;

    private int nextColumn;

    private int currentRow;

    private int currentColumn;

    private boolean crosstabToWideError;

    private boolean crosstabToHeightError;

    /**
     * Counts views written with a positive result; it is only used in debug output.
     */
    private int viewNumber;

    private boolean morePagesBottom;

    /**
     * Creates an instance of this class
     *
     * @param crosstabModel The model that is used to build the views
     */
    public CrosstabModelIterator( final CrosstabModel crosstabModel ) {
        this.crosstabModel = crosstabModel;
    }

    /**
     * Creates a view on the model and exports it.
     *
     * This method should be called in a loop until all pages of the crosstab are rendered or an error occurs.
     *
     * @param contentX The x coordinate where content is written
     * @param contentY The y coordinate where content is written
     * @param contentWidth the width of the content to write
     * @param contentHeight the height of the content to write
     * @return a positive number if the exporting works. These number represents the amount of space in y direction used as drawing space. 0 if nothing was
     *         rendered.
     * @throws ReportException occurs if the rendering of any element fails.
     */
    public int writeNextTableView( int contentX, int contentY, int contentWidth, int contentHeight )
            throws ReportException {
        // The previous view's next position becomes the start of this one.
        currentColumn = nextColumn;
        currentRow = nextRow;
        CrosstabModelView view = new CrosstabModelView( crosstabModel, currentColumn, currentRow, contentX, contentY,
                                                       contentWidth, contentHeight );
        crosstabToWideError = view.isCrosstabToWideError();
        crosstabToHeightError = view.isCrosstabToHeightError();
        nextRow = view.getNextRow();
        nextColumn = view.getNextColumn();

        // A view that makes no progress, or reports the crosstab too wide or too high, writes
        // nothing and returns 0. Callers must stop looping on 0, since the position would not
        // advance.
        if( (currentColumn == nextColumn && currentRow == nextRow) || crosstabToWideError || crosstabToHeightError ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Crosstab to large" );
                BaseUtils.debug( "crosstabToWideError: " + crosstabToWideError );
                BaseUtils.debug( "crosstabToHeightError: " + crosstabToHeightError );
                BaseUtils.debug( "currentRow: " + currentRow );
                BaseUtils.debug( "currentColumn: " + currentColumn );
            }
            return 0;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "--------------------------------------------------" );
            // general
            BaseUtils.debug( "Table" );
            BaseUtils.debug( "Number: " + viewNumber );
            BaseUtils.debug( "x: " + contentX );
            BaseUtils.debug( "y: " + contentY );
            // size
            int[] cw = view.getColumnWidths();
            BaseUtils.debug( "ColumnWidths[" + cw.length + "]: " + Arrays.toString( cw ) );
            int[] rh = view.getRowHeights();
            BaseUtils.debug( "RowHeights[" + rh.length + "]: " + Arrays.toString( rh ) );
            BaseUtils.debug( "Width: " + CrosstabModelHelper.calculateSum( cw, 0, cw.length ) );
            BaseUtils.debug( "Height: " + CrosstabModelHelper.calculateSum( rh, 0, rh.length ) );
            BaseUtils.debug( "nextRow: " + nextRow );
            BaseUtils.debug( "nextColumn: " + nextColumn );
            BaseUtils.debug( "--------------------------------------------------" );
        }
        // writing
        int writeNextTableView = writeNextTableView( view, contentX, contentY );
        // Read after writing, so hasMorePagesBottom reflects the view just written.
        morePagesBottom = view.hasMorePagesBottom();
        if( writeNextTableView > 0 ) {
            viewNumber++;
        }
        return writeNextTableView;
    }

    /**
     * Writes the prepared view to the target device.
     * 
     * @param view the view that contains all formated elements
     * @param contentX The x coordinate where content is written
     * @param contentY The y coordinate where content is written
     * @return a positive number if the exporting works. These number represents the amount of space in y direction used as drawing space. 0 if nothing was
     *         rendered.
     * @throws ReportException occurs if the rendering of any element fails.
     */
    protected abstract int writeNextTableView( CrosstabModelView view, int contentX, int contentY )
            throws ReportException;

    /**
     * Converts the cell's four borders into a CellAdornment. A null border gives style, width and
     * color 0.
     */
    CellAdornment getCellAdornment( AbstractCrosstabModelCell cell ) {
        int topStyle = 0;
        int topLineWidth = 0;
        int topColor = 0;
        CrossTabGridLineFormat topBorder = cell.getTopBorder();
        if( topBorder != null ) {
            topStyle = topBorder.style;
            topLineWidth = topBorder.width;
            topColor = topBorder.color;
        }
        int leftStyle = 0;
        int leftLineWidth = 0;
        int leftColor = 0;
        CrossTabGridLineFormat leftBorder = cell.getLeftBorder();
        if( leftBorder != null ) {
            leftStyle = leftBorder.style;
            leftLineWidth = leftBorder.width;
            leftColor = leftBorder.color;
        }
        int bottomStyle = 0;
        int bottomLineWidth = 0;
        int bottomColor = 0;
        CrossTabGridLineFormat bottomBorder = cell.getBottomBorder();
        if( bottomBorder != null ) {
            bottomStyle = bottomBorder.style;
            bottomLineWidth = bottomBorder.width;
            bottomColor = bottomBorder.color;
        }
        int rightStyle = 0;
        int rightLineWidth = 0;
        int rightColor = 0;
        CrossTabGridLineFormat rightBorder = cell.getRightBorder();
        if( rightBorder != null ) {
            rightStyle = rightBorder.style;
            rightLineWidth = rightBorder.width;
            rightColor = rightBorder.color;
        }
        return new CellAdornment( topStyle, leftStyle, bottomStyle, rightStyle, topLineWidth, leftLineWidth,
                                  bottomLineWidth, rightLineWidth, topColor, leftColor, bottomColor, rightColor,
                                  cell.getBackColor() );
    }

    /**
     * Checks if this is the left page.
     *
     * @return {@code true} if this is the left page otherwise false
     */
    public boolean isLeftPage() {
        // Tests the start of the next view, so after a write it tells whether the following view
        // begins at the left edge.
        return nextColumn == 0;
    }

    /**
     * Checks if this is the top page.
     *
     * @return {@code true} if this is the top page otherwise false
     */
    public boolean isTopPage() {
        return nextRow == 0;
    }

    /**
     * Checks if all pages are already written.
     *
     * @return {@code true} if all pages are written otherwise false
     */
    public boolean isWriteFinish() {
        return nextColumn == -1 && nextRow == -1;
    }

    /**
     * Reset this iterator so it will start the rendering from the start.
     */
    public void reset() {
        // Only the positions rewind; the error flags, morePagesBottom and viewNumber keep their
        // values.
        currentColumn = 0;
        currentRow = 0;
        nextColumn = 0;
        nextRow = 0;
    }

    boolean isCrosstabToWideError() {
        return crosstabToWideError;
    }

    boolean isCrosstabToHeightError() {
        return crosstabToHeightError;
    }

    boolean hasMorePagesBottom() {
        return morePagesBottom;
    }
}
