/*
 * Renders a prepared crosstab grid in two passes that share the instance fields set by drawTable.
 * drawBorders walks every grid slot, works out each cell's pixel rectangle by summing column
 * widths and row heights from the origin, and collects grid line segments (joined per format when
 * they touch end to end) and background rectangles (grouped per color). drawElements then sends
 * the table size, the grouped backgrounds, each cell's element and finally the collected lines to
 * the render target. drawTable replaces the maps and origin on every call, so one renderer lays
 * out one table at a time and the two passes must run in that order.
 */
package com.inet.report.renderer.crosstab;

import com.inet.lib.util.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.controller.CrossTabRenderTarget;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * draws the complete CrossTab
 */
public class CrossTabCellRenderer extends CrossTabLayout
{

    /**
     * list of background areas to map colors to areas
     */
    static class BackgroundShape
    {
        /**
         * Holds every rectangle that shares this background color, so the whole area can be filled
         * with one call.
         */
        private final GeneralPath shape;

        private final int color;

        /**
         * create a new area
         * 
         * @param rect the rectangle
         * @param color the color
         */
        BackgroundShape( Rectangle2D rect, int color )
        {
            this.shape = new GeneralPath( rect );
            this.color = color;
        }

        /**
         * add another
         * 
         * @param rect the rectangle
         */
        void addArea( Rectangle2D rect )
        {
            // The intersection result is passed as the connect flag of append: when true, the
            // rectangle's opening moveTo becomes a lineTo joined to the previous subpath;
            // otherwise it starts a separate subpath.
            boolean immutable = shape.intersects( rect );
            shape.append( rect, immutable );
        }

        /**
         * get the area
         * 
         * @return the shape
         */
        Shape getShape()
        {
            return shape;
        }

        /**
         * get the background color for this area (as int)
         * 
         * @return the color
         */
        int getColor()
        {
            return color;
        }
    }

    /**
     * a grid line together with its format
     */
    static class GridLine
    {

        private final CrossTabGridLineFormat format;

        /**
         * This line object is changed in place by merge, so it grows as touching segments are
         * joined to it.
         */
        private final Line2D line;

        /**
         * Fixed when the first segment is stored; a segment whose two y values are equal counts as
         * horizontal, anything else as not horizontal.
         */
        private final boolean horizontal;

        GridLine( Line2D line, CrossTabGridLineFormat format )
        {
            this.line = line;
            this.format = format;
            horizontal = isHorizontal( line );
        }

        CrossTabGridLineFormat getFormat()
        {
            return format;
        }

        Line2D getLine()
        {
            return line;
        }

        private boolean isHorizontal( Line2D other )
        {
            return other.getY1() == other.getY2();
        }

        /**
         * Merging is allowed only when the other segment starts exactly where this one ends, or
         * ends exactly where this one starts, and has the same orientation; overlapping segments
         * that do not share an end point are not merged. For example (0,0)-(50,0) and
         * (50,0)-(80,0) can merge, (0,0)-(50,0) and (40,0)-(80,0) cannot.
         */
        boolean canMerge( Line2D other )
        {
            if( line.getP2().equals( other.getP1() ) || line.getP1().equals( other.getP2() ) )
            {
                if( horizontal == isHorizontal( other ) )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Extends the stored line: a segment that continues past the end moves the end point to
         * its end, a segment that leads into the start moves the start point back to its start.
         * (0,0)-(50,0) merged with (50,0)-(80,0) becomes (0,0)-(80,0).
         */
        void merge( Line2D other )
        {
            if( line.getP2().equals( other.getP1() ) )
            {
                line.setLine( line.getP1(), other.getP2() );
            }
            else if( line.getP1().equals( other.getP2() ) )
            {
                line.setLine( other.getP1(), line.getP2() );
            }
        }
    }

    /**
     * Receives every drawing call of both passes: graphics setup, backgrounds, elements and grid
     * lines.
     */
    private final CrossTabRenderTarget docController;

    /**
     * Grid of the table currently being drawn; both passes look up cells in it by column and row.
     */
    private CrosstabGridLayout cellGrid;

    /**
     * Pixel position of the table's top-left corner; every cell position is this origin plus the
     * summed sizes of the slots before it.
     */
    private int originX;

    private int originY;

    /**
     * One shape per background color, keyed by the color int.
     */
    private Map<Integer, BackgroundShape> backgroundShapes;

    /**
     * Segments are grouped by format so that only lines with the same format are ever joined;
     * lookup relies on the format's equals and hashCode.
     */
    private Map<CrossTabGridLineFormat, List<GridLine>> horizontalLines;

    private Map<CrossTabGridLineFormat, List<GridLine>> verticalLines;

    private final CrossTab crossTab;

    /**
     * 
     * @param crossTab current crosstab
     * @param tabModel
     *            model of the crosstab
     * @param docController
     *            the document controller
     */
    public CrossTabCellRenderer( CrossTab crossTab, CrossTabModel tabModel, CrossTabRenderTarget docController )
    {
        super( tabModel );
        this.docController = docController;
        this.crossTab = crossTab;
    }

    /**
     * Returns the value given back by renderCrossTab in drawElements.
     */
    @Override
    protected int drawTable( CrosstabGridLayout cellGrid, int x, int y ) throws ReportException
    {
        this.cellGrid = cellGrid;
        originX = x;
        originY = y;
        final int[] widths = cellGrid.getColumnWidths();
        final int[] heights = cellGrid.getRowHeights();

        // New maps for each table, so shapes and lines of a previous table are not drawn again.
        backgroundShapes = new HashMap<Integer, BackgroundShape>();
        horizontalLines = new HashMap<CrossTabGridLineFormat, List<GridLine>>();
        verticalLines = new HashMap<CrossTabGridLineFormat, List<GridLine>>();

        drawBorders( widths, heights );

        return drawElements( widths, heights );
    }

    private void drawBorders( int[] widths, int[] heights )
    {
        // Pixel offset of the current slot from the origin; it advances by each column's width
        // even for slots whose cell is null, so later cells stay aligned with the grid.
        int offsetX = 0;
        int offsetY = 0;
        for( int row = 0; row < heights.length; row++ )
        {
            for( int col = 0; col < widths.length; col++ )
            {
                CrossTabCell ctc = cellGrid.cellAt( col, row );
                if( ctc != null )
                {
                    // Cells that are neither labels nor description cells are treated as covering
                    // one column and one row.
                    int colSpan = 1;
                    int rowSpan = 1;
                    if( ctc instanceof CrossTabLabel )
                    {
                        CrossTabLabel label = ((CrossTabLabel)ctc);
                        colSpan = label.getColumnSpan();
                        rowSpan = label.getRowSpan();
                    }
                    else if( ctc instanceof CrossTabDescriptionCell )
                    {
                        CrossTabDescriptionCell cdc = (CrossTabDescriptionCell)ctc;
                        colSpan = cdc.getColumnSpan();
                        rowSpan = cdc.getRowSpan();
                    }
                    int left = originX + offsetX;
                    int top = originY + offsetY;
                    // Spans are summed over the half-open range [col, col + span); with widths
                    // {40, 60, 50}, a cell at column 1 with span 2 gets 60 + 50 = 110.
                    int totalW = CrossTabArrays.sum( widths, col, col + colSpan );
                    int totalH = CrossTabArrays.sum( heights, row, row + rowSpan );

                    // draw top border
                    addHorizontalLine( left, top, left + totalW, top, ctc.getTopLine() );

                    // draw left border
                    addVerticalLine( left, top, left, top + totalH, ctc.getLeftLine() );

                    // draw bottom border
                    if( (row + rowSpan - 1) == heights.length - 1 )
                    {
                        // Top and left borders are added for every cell, but bottom and right
                        // borders only for cells that reach the last row or column, so each inner
                        // line comes from the neighbouring cell's top or left side. The bottom
                        // line is shifted up by its own width to stay inside the table: top 0,
                        // height 30 and line width 2 give y = 28.
                        int borderHeight = ctc.getBottomLineWidth();
                        addHorizontalLine( left, top + totalH - borderHeight, left + totalW, top + totalH
                            - borderHeight, ctc.getBottomLine() );
                    }

                    // draw right border
                    if( (col + colSpan - 1) == widths.length - 1 )
                    {
                        // The right line is moved left by its width for the same reason, so it
                        // stays inside the table's total width.
                        int borderWidth = ctc.getRightLineWidth();
                        addVerticalLine( left + totalW - borderWidth, top, left + totalW - borderWidth, top
                            + totalH, ctc.getRightLine() );
                    }

                    // shade cell
                    addBackground( left, top, totalW, totalH, ctc.getBackColor() );
                }

                offsetX += widths[col];
            }
            offsetY += heights[row];
            offsetX = 0;

        }
    }

    /**
     * Order of calls: graphics setup, the whole table with its total size, the grouped
     * backgrounds, onDocumentEnd, then each cell's element, onDocumentStart, and last the
     * collected grid lines followed by flushGridLines. Backgrounds are thus sent before the cell
     * contents and the lines after them.
     */
    private int drawElements( int[] widths, int[] heights ) throws ReportException
    {

        docController.initGraphics();
        // Total size is the sum over all columns and all rows, from the same arrays used for the
        // cell positions.
        int totalW = CrossTabArrays.sum( widths, 0, widths.length );
        int totalH = CrossTabArrays.sum( heights, 0, heights.length );

        int result = docController.renderCrossTab( originX, originY, totalW, totalH, crossTab );

        // fill the background areas
        if( backgroundShapes != null )
        {
            for( BackgroundShape area : backgroundShapes.values() )
            {
                docController.fillShape( area.getShape(), area.getColor() );
            }
        }
        docController.onDocumentEnd();

        int offsetX = 0;
        int offsetY = 0;

        for( int row = 0; row < heights.length; row++ )
        {
            for( int col = 0; col < widths.length; col++ )
            {
                CrossTabCell ctc = cellGrid.cellAt( col, row );
                if( ctc != null )
                {
                    if( ctc instanceof CrossTabDescriptionCell )
                    {
                        // Description cells are handed the table origin rather than their own slot
                        // offset, together with the border format built from the cell.
                        CellFormat cellBorder = createGridLines( ctc );
                        CrossTabDescriptionCell cdc = (CrossTabDescriptionCell)ctc;
                        CrossTabDescriptionSection descSection = cdc.getDescriptionSection();
                        docController.renderDescriptionSection( descSection, cdc.getHeight(), cellBorder, originX,
                                                                originY );
                    }
                    else if( ctc instanceof CrossTabLabel )
                    {
                        CrossTabLabel label = (CrossTabLabel)ctc;
                        int colSpan = label.getColumnSpan();
                        int rowSpan = label.getRowSpan();
                        int columnWidth = CrossTabArrays.sum( widths, col, col + colSpan );
                        int columnHeight = CrossTabArrays.sum( heights, row, row + rowSpan );

                        // the last column loses the width of the right grid line
                        if( (col + colSpan - 1) == widths.length - 1 )
                        {
                            columnWidth -= label.getRightLineWidth();
                        }

                        // the last row loses the height of the bottom grid line
                        if( (row + rowSpan - 1) == heights.length - 1 )
                        {
                            columnHeight -= label.getBottomLineWidth();
                        }

                        // The label's bounds are saved before createElement and put back after
                        // rendering, so the label keeps the bounds it had before this pass
                        // whatever createElement sets.
                        Rectangle bounds = label.getBounds();
                        Insets insets = label.getInsets();
                        Element el = label.createElement( originX + offsetX + insets.left,
                                                          originY + offsetY + insets.top, columnWidth, columnHeight );
                        // Suppressed elements are still created, which keeps the bounds handling
                        // the same, but are not passed to the render target.
                        if( !RenderingHelper.isSuppress( el ) )
                        {
                            docController.renderElement( el );
                        }
                        label.setBounds( bounds );
                    }
                    else if( ctc instanceof CrossTabCell2 )
                    {
                        // This kind of cell is sized from its single slot only; no span is read
                        // for it.
                        CrossTabCell2 summary = (CrossTabCell2)ctc;
                        Insets insets = summary.getInsets();
                        int w = widths[col];
                        int h = heights[row];

                        if( col == widths.length - 1 )
                        {
                            w -= summary.getRightLineWidth();
                        }
                        if( row == heights.length - 1 )
                        {
                            h -= summary.getBottomLineWidth();
                        }

                        Rectangle bounds = summary.getBounds();
                        Element el = summary
                                            .createElement( originX + offsetX + insets.left,
                                                            originY + offsetY + insets.top, w, h );
                        if( !RenderingHelper.isSuppress( el ) )
                        {
                            docController.renderElement( el );
                        }
                        summary.setBounds( bounds );
                    }
                }
                offsetX += widths[col];
            }
            offsetY += heights[row];
            offsetX = 0;
        }

        // Grid lines are emitted after onDocumentStart, once all elements are out.
        docController.onDocumentStart();

        // draw the horizontal lines
        for( List<GridLine> lines : horizontalLines.values() )
        {
            for( GridLine line : lines )
            {
                docController.drawGridLine( line.getLine(), line.getFormat() );
            }
        }

        // draw the vertical lines
        for( List<GridLine> lines : verticalLines.values() )
        {
            for( GridLine line : lines )
            {
                docController.drawGridLine( line.getLine(), line.getFormat() );
            }
        }


        docController.flushGridLines();

        return result;
    }

    private void addHorizontalLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat format )
    {
        addLine( x1, y1, x2, y2, format, horizontalLines );
    }

    private void addVerticalLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat format )
    {
        addLine( x1, y1, x2, y2, format, verticalLines );
    }

    /**
     * Lines with no format or a fully transparent color are dropped. The new segment is compared
     * with the stored lines of its format in list order and joined to the first one it touches, so
     * adjacent top borders (0,0)-(40,0) and (40,0)-(100,0) end up as one line (0,0)-(100,0); a
     * segment is joined to at most one stored line, and if none matches it is stored on its own.
     */
    private void addLine( int x1, int y1, int x2, int y2, CrossTabGridLineFormat lineFormat,
                          Map<CrossTabGridLineFormat, List<GridLine>> lines )
    {
        // only draw if line is not hidden
        if( lineFormat != null && ColorUtils.getAlpha( lineFormat.color ) != 0 )
        {
            List<GridLine> list = lines.get( lineFormat );
            if( list == null )
            {
                list = new ArrayList<GridLine>();
                lines.put( lineFormat, list );
            }

            GridLine newLine = new GridLine( new Line2D.Float( x1, y1, x2, y2 ), lineFormat );
            for( GridLine line : list )
            {
                if( line.canMerge( newLine.getLine() ) )
                {
                    line.merge( newLine.getLine() );
                    return;
                }
            }

            list.add( newLine );
        }
    }

    /**
     * add a new background (shape)
     *
     * @param x             background x position
     * @param y             background y position
     * @param width         width of the background
     * @param height        height of the background
     * @param color         the color
     */
    private void addBackground( int x, int y, int width, int height, int color )
    {
        // A color of -1 means the cell has no background, so nothing is recorded.
        if( color == -1 )
        {
            return;
        }

        // The boxed color is the map key; all rectangles of that color go into one
        // BackgroundShape.
        Integer baseColor = Integer.valueOf( color );
        Rectangle2D.Float rect = new Rectangle2D.Float( x, y, width, height );

        BackgroundShape area = backgroundShapes.get( baseColor );
        if( area == null )
        {
            backgroundShapes.put( baseColor, new BackgroundShape( rect, color ) );
        }
        else
        {
            area.addArea( rect );
        }
    }
}
