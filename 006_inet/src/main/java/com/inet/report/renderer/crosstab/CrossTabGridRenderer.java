package com.inet.report.renderer.crosstab;

import com.inet.lib.util.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.ElementUtils;
import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.doc.controller.CrossTabRenderListener;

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
 * This class renders the grid of a cross tab table.
 */
public class CrossTabGridRenderer extends CrossTabRenderer
{
    /**
     * Receives every paint call of this renderer; the value returned by layoutTable comes from its
     * layoutCrossTab.
     */
    private final CrossTabRenderListener docController;

    /**
     * Set anew by each layoutTable call and read by drawCells and paintCells, so the renderer only
     * holds state for the table being rendered.
     */
    private CrossTabSectionLayout layout;

    // Container position.
    private int originX;

    // Container position.
    private int originY;

    // Background regions.
    private Map<Integer, ColorRegion> backgroundRegions;

    // Horizontal lines.
    private Map<CrossTabGridLineFormat, List<GridLine>> horizontalLines;

    // Vertical lines.
    private Map<CrossTabGridLineFormat, List<GridLine>> verticalLines;

    private final CrossTab crossTab;

    /**
     * Creates a new cross tab renderer.
     *
     * @param crossTab The original CrossTab.
     * @param context  The layout context.
     * @param docController The filled document.
     */
    public CrossTabGridRenderer( CrossTab crossTab, CrossTabLayoutContext context, CrossTabRenderListener docController )
    {
        super( context );
        this.docController = docController;
        this.crossTab = crossTab;
    }

    /**
     * Render a cross tab table.
     *
     * @param layout The cross tab layout.
     * @param x The left X position.
     * @param y The top Y position.
     * @return The value returned by the document controller for the cross tab.
     * @throws ReportException If an error occurs.
     */
    @Override
    protected int layoutTable( CrossTabSectionLayout layout, int x, int y ) throws ReportException
    {
        this.layout = layout;
        this.originX = x;
        this.originY = y;

        int[] columnWidths = layout.getColumnWidths();
        int[] rowHeights = layout.getRowHeights();
        // The collections are recreated for every table so that lines and backgrounds of an
        // earlier table are not painted again.
        backgroundRegions = new HashMap<>();
        horizontalLines = new HashMap<>();
        verticalLines = new HashMap<>();
        // Must run before paintCells, which paints the backgrounds and lines that drawCells
        // collects.
        drawCells( columnWidths, rowHeights );
        return paintCells( columnWidths, rowHeights );
    }

    /**
     * Collects all grid lines and backgrounds.
     * This is a helper method for {@link #layoutTable(CrossTabSectionLayout, int, int)}.
     *
     * @param columnWidths The array of column widths.
     * @param rowHeights   The array of row heights.
     */
    private void drawCells( int[] columnWidths, int[] rowHeights )
    {
        // Offsets relative to the origin. They advance by every column width and row height, even
        // where no cell is found, so later cells keep their positions.
        int xi = 0;
        int yi = 0;
        for( int j = 0; j < rowHeights.length; j++ )
        {
            for( int i = 0; i < columnWidths.length; i++ )
            {
                CrossTabCell cell = layout.findCell( i, j );
                if( cell != null )
                {
                    int columnSpan = 1;
                    int rowSpan = 1;

                    if( cell instanceof CrossTabSpanCell )
                    {
                        CrossTabSpanCell spanCell = (CrossTabSpanCell) cell;
                        columnSpan = spanCell.getColumnSpan();
                        rowSpan = spanCell.getRowSpan();
                    }
                    else if( cell instanceof CrossTabDescriptionCell )
                    {
                        CrossTabDescriptionCell descriptionCell = (CrossTabDescriptionCell) cell;
                        columnSpan = descriptionCell.getColumnSpan();
                        rowSpan = descriptionCell.getRowSpan();
                    }

                    int x = originX + xi;
                    int y = originY + yi;
                    // Sums from the start index up to the end index exclusive, as paintCells does
                    // for the full width. E.g. widths {30, 40, 50}, i = 1, span 2 gives 90.
                    int width = CrossTabArrays.sum( columnWidths, i, i + columnSpan );
                    int height = CrossTabArrays.sum( rowHeights, j, j + rowSpan );
                    // add lines
                    addHorizontalLine( x, y, x + width, y, cell.getTopFormat() );
                    addVerticalLine( x, y, x, y + height, cell.getLeftFormat() );
                    // The last covered row is j + rowSpan - 1. The bottom inset moves the line
                    // inward, matching the height reduction in paintCells.
                    if( j + rowSpan - 1 == rowHeights.length - 1 )
                    {
                        int bottomInset = cell.getBottomInset();
                        addHorizontalLine( x, y + height - bottomInset, x + width, y + height - bottomInset, cell.getBottomFormat() );
                    }
                    if( i + columnSpan - 1 == columnWidths.length - 1 )
                    {
                        int rightInset = cell.getRightInset();
                        addVerticalLine( x + width - rightInset, y, x + width - rightInset, y + height, cell.getRightFormat() );
                    }

                    // add background
                    addBackground( x, y, width, height, cell.getBackColor() );
                }


                xi += columnWidths[i];
            }
            yi += rowHeights[j];
            xi = 0;
        }
    }

    /**
     * Draws all elements of the cross tab.
     * This is a helper method for {@link #layoutTable(CrossTabSectionLayout, int, int)}.
     *
     * @param columnWidths The array of column widths.
     * @param rowHeights   The array of row heights.
     * @return             The value returned by the document controller for the cross tab.
     * @throws ReportException If an error occurs.
     */
    private int paintCells(int[] columnWidths, int[] rowHeights) throws ReportException
    {
        // The order of calls sets the paint order. Backgrounds come first so they lie behind the
        // elements, and grid lines come after onEnd so they are drawn on top.
        docController.onStart();
        int xIncrement = CrossTabArrays.sum( columnWidths, 0, columnWidths.length );
        int yIncrement = CrossTabArrays.sum( rowHeights, 0, rowHeights.length );
        int colorIndex = docController.layoutCrossTab(originX, originY, xIncrement, yIncrement, this.crossTab);
        if(backgroundRegions != null)
        {
            for (ColorRegion region : backgroundRegions.values()) {
                docController.fillRegion(region.getShape(), region.getColor());
            }
        }
        docController.onFlush();

        int xi = 0;
        int yi = 0;
        for( int j = 0; j < rowHeights.length; j++ )
        {
            for( int i = 0; i < columnWidths.length; i++ )
            {
                CrossTabCell cell = layout.findCell( i, j );
                if(cell != null)
                {
                    if( cell instanceof CrossTabDescriptionCell )
                    {
                        ExtendedAdornment adornment = createBorderStyle( cell );
                        CrossTabDescriptionCell descriptionCell = (CrossTabDescriptionCell)cell;
                        CrossTabDescriptionSection descriptionSection = descriptionCell.getDescriptionSection();
                        docController.renderDescription(descriptionSection, descriptionCell.getHeight(), adornment, originX, originY);
                    }
                    else if( cell instanceof CrossTabSpanCell )
                    {
                        CrossTabSpanCell spanCell = (CrossTabSpanCell)cell;
                        int cSpan = spanCell.getColumnSpan();
                        int rSpan = spanCell.getRowSpan();
                        // Despite the names, x0 and y0 are the width and height of the spanned
                        // area, reduced by the inset only at the last column or row.
                        int x0 = CrossTabArrays.sum( columnWidths, i, i + cSpan );
                        int y0 = CrossTabArrays.sum( rowHeights, j, j + rSpan );
                        if( i + cSpan - 1 == columnWidths.length - 1 )
                        {
                            x0 -= spanCell.getRightInset();
                        }
                        if( j + rSpan - 1 == rowHeights.length - 1 )
                        {
                            y0 -= spanCell.getBottomInset();
                        }

                        // layoutElement changes the cell bounds. They are saved here and restored
                        // afterwards so the cell can be laid out again for a later table.
                        Rectangle rectangle = spanCell.getBounds();
                        Insets insets = spanCell.getInsets();
                        // The element is placed inside the cell's insets, not at the raw grid
                        // position.
                        Element element = spanCell.layoutElement( originX + xi + insets.left, originY + yi + insets.top, x0, y0 );
                        if(!ElementUtils.isEmpty(element))
                        {
                            docController.renderElement(element);
                        }
                        spanCell.setBounds( rectangle );
                    }
                    else if( cell instanceof CrossTabCell2 )
                    {
                        CrossTabCell2 cell2 = (CrossTabCell2)cell;
                        Insets insets = cell2.getInsets();

                        // A CrossTabCell2 covers exactly one column and one row.
                        int x0 = columnWidths[i];
                        int y0 = rowHeights[j];
                        if( i == columnWidths.length - 1 )
                        {
                            x0 -= cell2.getRightInset();
                        }
                        if( j == rowHeights.length - 1 )
                        {
                            y0 -= cell2.getBottomInset();
                        }

                        // Save
                        Rectangle rectangle = cell2.getBounds();
                        Element element = cell2.layoutElement( originX + xi + insets.left, originY + yi + insets.top, x0, y0 );
                        if(!ElementUtils.isEmpty(element))
                        {
                            // Paint
                            docController.renderElement(element);
                        }
                        // Restore
                        cell2.setBounds( rectangle );
                    }
                }
                xi += columnWidths[i];
            }
            yi += rowHeights[j];
            xi = 0;
        }
        docController.onEnd();

        // Paint lines.
        for (List<GridLine> lines : horizontalLines.values())
        {
            for (GridLine line : lines)
            {
                docController.drawLine(line.getLine(), line.getFormat());
            }
        }
        for (List<GridLine> lines : verticalLines.values())
        {
            for (GridLine line : lines)
            {
                docController.drawLine(line.getLine(), line.getFormat());
            }
        }
        docController.onFinish();
        return colorIndex;
    }

    /**
     * Add a horizontal line for the allowed borders.
     *
     * @param x0     The start position.
     * @param y0     The start position.
     * @param x1     The end position.
     * @param y1     The end position.
     * @param format Grid line format.
     */
    private void addHorizontalLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format )
    {
        addLine( x0, y0, x1, y1, format, horizontalLines );
    }

    /**
     * Add a vertical line for the allowed borders.
     *
     * @param x0     The start position.
     * @param y0     The start position.
     * @param x1     The end position.
     * @param y1     The end position.
     * @param format Grid line format.
     */
    private void addVerticalLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format )
    {
        addLine( x0, y0, x1, y1, format, verticalLines );
    }

    /**
     * Add a line for the allowed borders.
     *
     * @param x0     The start position.
     * @param y0     The start position.
     * @param x1     The end position.
     * @param y1     The end position.
     * @param format Grid line format.
     * @param map    The list of lines.
     */
    private void addLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format, Map<CrossTabGridLineFormat, List<GridLine>> map )
    {
        // A missing format or a fully transparent color adds no line at all.
        if( format == null || ColorUtils.getAlpha( format.color ) == 0 )
        {
            return;
        }
        // Lines are grouped by format, so only lines with the same format key are ever merged.
        List<GridLine> lines = map.get( format );
        if( lines == null )
        {
            lines = new ArrayList<GridLine>();
            map.put( format, lines );
        }
        Line2D.Float line = new Line2D.Float( x0, y0, x1, y1 );
        // The new line joins the first line it touches end to start with the same orientation.
        // E.g. (0,0)-(30,0) and (30,0)-(70,0) become (0,0)-(70,0). At most one existing line is
        // extended per call.
        for( GridLine gridLine : lines )
        {
            if( gridLine.canMerge( line ) )
            {
                gridLine.merge( line );
                return;
            }
        }
        lines.add( new GridLine( line, format ) );
    }

    /**
     * Add the background to the cross tab. It will be shown behind all elements.
     *
     * @param x      The start position.
     * @param y      The start position.
     * @param width  The width starting from 'x'.
     * @param height The height starting from 'y'.
     * @param rgb    The color of the background as integer.
     */
    private void addBackground( int x, int y, int width, int height, int rgb )
    {
        // -1 means no background color for this cell.
        if(rgb == -1)
        {
            return;
        }
        // All cells of one color collect into a single region, which is filled with one fillRegion
        // call.
        Integer key = rgb;
        Rectangle2D.Float rect = new Rectangle2D.Float(x, y, width, height);
        ColorRegion colorRegion = backgroundRegions.get(key);
        if (colorRegion == null)
        {
            backgroundRegions.put(key, new ColorRegion(rect, rgb));
        }
        else
        {
            colorRegion.extend(rect);
        }
    }

    /**
     * A region which has to be filled with a color.
     * <p/>
     * This region contains the color and the shape.
     */
    static class ColorRegion
    {
        private final GeneralPath path;

        private final int color;

        /**
         * The path starts as the first rectangle of this color.
         */
        ColorRegion(Rectangle2D shape, int color)
        {
            this.path = new GeneralPath(shape);
            this.color = color;
        }

        void extend(Rectangle2D intersectedShape)
        {
            // If the rectangle intersects the path, its initial move becomes a line segment
            // joining the current subpath. Otherwise it starts a new subpath.
            boolean intersect = path.intersects(intersectedShape);
            path.append(intersectedShape, intersect);
        }

        Shape getShape()
        {
            return path;
        }

        int getColor()
        {
            return color;
        }
    }
    /**
     * A simple model for a grid line.
     */
    static class GridLine
    {
        private final CrossTabGridLineFormat format;
        private final Line2D line;
        private final boolean horizontal;

        /**
         * Create a grid line.
         *
         * @param line   The line.
         * @param format The line format.
         */
        GridLine( Line2D line, CrossTabGridLineFormat format )
        {
            // The line is kept, not copied, and merge changes it in place.
            this.line = line;
            this.format = format;
            this.horizontal = isHorizontal( line );
        }

        /**
         * Gets the line format.
         *
         * @return The line format or null.
         */
        CrossTabGridLineFormat getFormat()
        {
            return format;
        }

        /**
         * Gets the line.
         *
         * @return The line.
         */
        Line2D getLine()
        {
            return line;
        }

        /**
         * Uses exact coordinate equality. A zero-length line counts as horizontal.
         */
        private boolean isHorizontal( Line2D line )
        {
            return line.getY1() == line.getY2();
        }

        /**
         * Check if another can be merged into this one.
         *
         * @param line The other line.
         * @return      If the line can be merged into this one.
         */
        boolean canMerge( Line2D line )
        {
            // Lines qualify only if they share an end point and have the same orientation. Two
            // horizontal lines sharing a point also share their y, so the merged line stays
            // straight.
            if( this.line.getP2().equals( line.getP1() ) || this.line.getP1().equals( line.getP2() ) )
            {
                if( horizontal && isHorizontal( line ) || !horizontal && !isHorizontal( line ) )
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Make the line longer. Connects the other line to this one.
         *
         * @param line The other line.
         */
        void merge( Line2D line )
        {
            // The line is extended only at the shared end point, keeping the far end of the other
            // line.
            if( this.line.getP2().equals( line.getP1() ) )
            {
                this.line.setLine( this.line.getP1(), line.getP2() );
            }
            else if( this.line.getP1().equals( line.getP2() ) )
            {
                this.line.setLine( line.getP1(), this.line.getP2() );
            }
        }
    }
}
