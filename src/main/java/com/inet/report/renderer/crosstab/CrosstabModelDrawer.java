/*
 * Renders one view of a crosstab model at a given offset in two passes over the view's cell grid.
 * The first pass turns every non-null cell into border lines and a background rectangle. Touching
 * lines that share a format are merged, and rectangles are grouped by color. The second pass sends
 * everything to the CrosstabDrawer in a fixed order: box background, cell fills, description
 * sections, labels and result values, horizontal lines, then vertical lines. The view, the offsets
 * and the three collections are fields set per view by writeNextTableView and read by both passes,
 * so createDrawElements must run before drawDrawElements.
 */
package com.inet.report.renderer.crosstab;

import com.inet.lib.util.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabDrawer;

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
 * Visitor draw the crosstab table, including crosstab BackgroundColor, border
 * lines and backcolor of cell, first draw all backgroundColor, then draw labels
 * and results, at last, draw the lines
 */
public class CrosstabModelDrawer extends CrosstabModelIterator {

    private final CrosstabDrawer tableDrawer;

    /**
     * View being drawn; set by writeNextTableView and read by both passes.
     */
    private CrosstabModelView view;

    /**
     * Page position of the view's top-left corner; it is added to every cell coordinate so
     * collected lines and rectangles are already in page coordinates.
     */
    private int xOffset;

    private int yOffset;

    /**
     * Background rectangles keyed by color value, one combined path per color, rebuilt for each
     * view.
     */
    private Map<Integer, DrawShape> drawShapes;

    /**
     * Horizontal border lines grouped by format; a new line that meets one already in its list end
     * to end is joined to it instead of being added.
     */
    private Map<CrossTabGridLineFormat, List<DrawLine>> drawHorizontalLines;

    private Map<CrossTabGridLineFormat, List<DrawLine>> drawVerticalLines;

    private final CrossTab crosstab;

    /**
     * @param crosstab The crosstab
     * @param model    CrosstabModel
     * @param tableDrawer  Table drawer
     */
    public CrosstabModelDrawer( CrossTab crosstab, CrosstabModel model, CrosstabDrawer tableDrawer ) {
        super( model );
        this.tableDrawer = tableDrawer;
        this.crosstab = crosstab;
    }

    /**
     * Returns the value reported by drawBoxBackground; fresh maps are created on each call so
     * lines and fills of an earlier view are never drawn again.
     */
    @Override
    protected int writeNextTableView( CrosstabModelView view, int xOffset, int yOffset ) throws ReportException {
        this.view = view;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        int[] columnWidths = view.getColumnWidths();
        int[] rowHeights = view.getRowHeights();
        drawShapes = new HashMap<Integer, DrawShape>();
        drawHorizontalLines = new HashMap<CrossTabGridLineFormat, List<DrawLine>>();
        drawVerticalLines = new HashMap<CrossTabGridLineFormat, List<DrawLine>>();
        createDrawElements( columnWidths, rowHeights );
        return drawDrawElements( columnWidths, rowHeights );
    }

    /**
     * Walks the grid row by row, keeping the running left and top pixel position of each index,
     * and records borders and the fill of every non-null cell; only labels and description section
     * cells take a span other than 1.
     */
    private void createDrawElements( int[] columnWidths, int[] rowHeights ) {
        int top = 0;
        int left = 0;
        for( int y = 0; y < rowHeights.length; y++ ) {
            for( int x = 0; x < columnWidths.length; x++ ) {
                AbstractCrosstabModelCell cell = view.getCellByIndex( x, y );
                if( cell != null ) {
                    int columnSpan = 1;
                    int rowSpan = 1;
                    if( cell instanceof CrosstabModelLabel ) {
                        CrosstabModelLabel label = (CrosstabModelLabel)cell;
                        columnSpan = label.getColumnSpan();
                        rowSpan = label.getRowSpan();
                    } else if( cell instanceof CrosstabModelDescriptionSectionCell ) {
                        CrosstabModelDescriptionSectionCell descriptionSectionCell = (CrosstabModelDescriptionSectionCell)cell;
                        columnSpan = descriptionSectionCell.getColumnSpan();
                        rowSpan = descriptionSectionCell.getRowSpan();
                    }
                    int cellLeft = xOffset + left;
                    // Despite its name, cellRight holds the cell's top edge, yOffset + top, and is
                    // used as the y coordinate of every line and rectangle below.
                    int cellRight = yOffset + top;
                    // The span is summed from the start index, so a label at x=2 spanning 3
                    // columns with widths 10, 20, 30, 40, 50 gets 30+40+50 = 120.
                    int cellWidth = CrosstabModelHelper.calculateSum( columnWidths, x, x + columnSpan );
                    int cellHeight = CrosstabModelHelper.calculateSum( rowHeights, y, y + rowSpan );
                    // draw top line always
                    addHorizontalDrawLine( cellLeft, cellRight, cellLeft + cellWidth, cellRight, cell.getTopBorder() );
                    // draw left line always
                    addVerticalDrawLine( cellLeft, cellRight, cellLeft, cellRight + cellHeight, cell.getLeftBorder() );
                    // draw bottom line on cells in the last row (height of view)
                    if( y + rowSpan - 1 == rowHeights.length - 1 ) {
                        int height = cell.getBottomBorderSize();
                        addHorizontalDrawLine( cellLeft, cellRight + cellHeight - height, cellLeft + cellWidth, cellRight + cellHeight - height, cell.getBottomBorder() );
                    }
                    // draw right line on last cell in row (width of view)
                    if( x + columnSpan - 1 == columnWidths.length - 1 ) {
                        // Same inset for the right edge: the line is drawn at the cell's right
                        // edge minus the right border size.
                        int width = cell.getRightBorderSize();
                        addVerticalDrawLine( cellLeft + cellWidth - width, cellRight, cellLeft + cellWidth - width, cellRight + cellHeight, cell.getRightBorder() );
                    }
                    // The fill covers the full spanned rectangle with no border deductions.
                    addDrawShape( cellLeft, cellRight, cellWidth, cellHeight, cell.getBackColor() );
                }
                // Advanced for every index, including null cells, so positions stay aligned with
                // the grid.
                left += columnWidths[x];
            }
            top += rowHeights[y];
            left = 0;
        }
    }

    /**
     * Fills come before elements and grid lines come last, so lines are painted over cell
     * backgrounds and content.
     */
    private int drawDrawElements( int[] columnWidths, int[] rowHeights ) throws ReportException {
        tableDrawer.beforeCrosstab();

        int width = CrosstabModelHelper.calculateSum( columnWidths, 0, columnWidths.length );
        int height = CrosstabModelHelper.calculateSum( rowHeights, 0, rowHeights.length );
        int backgroundColor = tableDrawer.drawBoxBackground( xOffset, yOffset, width, height, crosstab );

        // fill the cell back colors
        if( drawShapes != null ) {
            // One fill call per distinct back color, in HashMap iteration order.
            for( DrawShape shape : drawShapes.values() ) {
                tableDrawer.fill( shape.getShape(), shape.getColor() );
            }
        }
        //draw Elements
        tableDrawer.beforeElements();
        int top = 0;
        int left = 0;
        for( int y = 0; y < rowHeights.length; y++ ) {
            for( int x = 0; x < columnWidths.length; x++ ) {
                AbstractCrosstabModelCell cell = view.getCellByIndex( x, y );
                if( cell != null ) {
                    if( cell instanceof CrosstabModelDescriptionSectionCell ) {
                        CellAdornment adornment = getCellAdornment( cell );
                        CrosstabModelDescriptionSectionCell descriptionSectionCell = (CrosstabModelDescriptionSectionCell)cell;
                        CrossTabDescriptionSection descriptionSection = descriptionSectionCell.getDescriptionSection();
                        // Description sections receive the view offset and the cell's height only,
                        // not the running grid position.
                        tableDrawer.draw( descriptionSection, descriptionSectionCell.getHeight(), adornment, xOffset, yOffset );
                    } else if( cell instanceof CrosstabModelLabel ) {
                        CrosstabModelLabel label = (CrosstabModelLabel)cell;
                        int columnSpan = label.getColumnSpan();
                        int rowSpan = label.getRowSpan();
                        int cellWidth = CrosstabModelHelper.calculateSum( columnWidths, x, x + columnSpan );
                        int cellHeight = CrosstabModelHelper.calculateSum( rowHeights, y, y + rowSpan );
                        // reduce the label if right/bottom line is visible
                        if( x + columnSpan - 1 == columnWidths.length - 1 ) {
                            cellWidth -= label.getRightBorderSize();
                        }
                        if( y + rowSpan - 1 == rowHeights.length - 1 ) {
                            cellHeight -= label.getBottomBorderSize();
                        }
                        // The position is saved before getUpdatedElement and put back after
                        // drawing, so the label's element keeps the position it had before this
                        // view was drawn.
                        Rectangle oldPosition = label.getElementPosition();
                        Insets insets = label.getInsets();
                        Element element = label.getUpdatedElement( xOffset + left + insets.left, yOffset + top + insets.top, cellWidth, cellHeight );
                        // Suppress Crosstab Label if Suppress set
                        if( !GeneralPropertiesUtils.evalSuppress( element ) ) {
                            tableDrawer.draw( element );
                        }
                        // restore the original element position
                        label.setElementPosition( oldPosition );
                    } else if( cell instanceof CrosstabModelResultValue ) {
                        CrosstabModelResultValue result = (CrosstabModelResultValue)cell;
                        Insets insets = result.getInsets();
                        // Result values never span: they take the single column and row size at
                        // this index, reduced by a border size only in the last column or row.
                        int cellWidth = columnWidths[x];
                        int cellHeight = rowHeights[y];
                        if( x == columnWidths.length - 1 ) {
                            cellWidth -= result.getRightBorderSize();
                        }
                        if( y == rowHeights.length - 1 ) {
                            cellHeight -= result.getBottomBorderSize();
                        }
                        // protect the crosstab element position
                        Rectangle oldPosition = result.getElementPosition();
                        Element element = result.getUpdatedElement( xOffset + left + insets.left, yOffset + top + insets.top, cellWidth, cellHeight );
                        // Suppress Crosstab Result if Suppress set
                        if( !GeneralPropertiesUtils.evalSuppress( element ) ) {
                            tableDrawer.draw( element );
                        }

                        // restore the original element position
                        result.setElementPosition( oldPosition );

                    }
                }
                left += columnWidths[x];
            }
            top += rowHeights[y];
            left = 0;
        }

        // 1. draw horizontal grid lines
        tableDrawer.beforeGridLines();
        // Horizontal and vertical lines live in separate maps, so lines of the two orientations
        // are never joined with each other.
        for( List<DrawLine> lines : drawHorizontalLines.values() ) {
            for( DrawLine line : lines ) {
                tableDrawer.draw( line.getLine(), line.getFormat() );
            }
        }
        // 2. draw vertical grid lines
        for( List<DrawLine> lines : drawVerticalLines.values() ) {
            for( DrawLine line : lines ) {
                tableDrawer.draw( line.getLine(), line.getFormat() );
            }
        }

        tableDrawer.afterCrosstab();

        return backgroundColor;
    }

    private void addHorizontalDrawLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format ) {
        addDrawLine( x0, y0, x1, y1, format, drawHorizontalLines );
    }

    private void addVerticalDrawLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format ) {
        addDrawLine( x0, y0, x1, y1, format, drawVerticalLines );
    }

    /**
     * Null formats and formats whose color has alpha 0 add nothing. Otherwise the line joins the
     * first same-format line whose end meets its start or whose start meets its end, e.g.
     * (0,0)-(50,0) then (50,0)-(80,0) becomes (0,0)-(80,0); if none meets, it starts a new
     * DrawLine. It joins at most one line, so two existing pieces that it would bridge stay
     * separate.
     */
    private void addDrawLine( int x0, int y0, int x1, int y1, CrossTabGridLineFormat format, Map<CrossTabGridLineFormat, List<DrawLine>> drawLines ) {
        if( format == null || ColorUtils.getAlpha( format.color ) == 0 ) {
            return; // skip missing or fully transparent lines
        }
        List<DrawLine> linesList = drawLines.get( format );
        if( linesList == null ) {
            linesList = new ArrayList<DrawLine>();
            drawLines.put( format, linesList );
        }
        Line2D.Float line = new Line2D.Float( x0, y0, x1, y1 );
        for( DrawLine l : linesList ) {
            boolean isConnected = l.isConnected( line );
            if( isConnected ) {
                l.append( line );
                return;
            }
        }
        linesList.add( new DrawLine( line, format ) );
    }

    /**
     * Color -1 is never filled. The first rectangle of a color creates its DrawShape and later
     * ones are appended to that path, so each color is filled with a single call.
     */
    private void addDrawShape( int x, int y, int width, int height, int color ) {
        // transparent back colors (-1) are not filled
        if( color == -1 ) {
            return;
        }
        Integer colorInteger = Integer.valueOf( color );
        Rectangle2D.Float rect = new Rectangle2D.Float( x, y, width, height );
        DrawShape drawShape = drawShapes.get( colorInteger );
        if( drawShape == null ) {
            drawShapes.put( colorInteger, new DrawShape( rect, color ) );
        } else {
            drawShape.append( rect );
        }
    }

    /**
     * A member representing a single line with format.
     */
    static class DrawLine {

        private final CrossTabGridLineFormat format;

        private final Line2D line;

        /**
         * Fixed at construction: a line counts as horizontal only when both y values are equal,
         * and every other line is treated as vertical.
         */
        private final boolean horizontal;

        /**
         * Default constructor.
         * @param line The line.
         * @param format The format.
         */
        DrawLine( Line2D line, CrossTabGridLineFormat format ) {
            this.line = line;
            this.format = format;
            horizontal = isHorizontal( line );
        }

        /**
         * @return the format
         */
        CrossTabGridLineFormat getFormat() {
            return format;
        }

        /**
         * @return the line
         */
        Line2D getLine() {
            return line;
        }

        private boolean isHorizontal( Line2D line ) {
            return line.getY1() == line.getY2();
        }

        /**
         * True when the other line starts where this one ends or ends where this one starts, and
         * both have the same orientation; lines that only overlap or share an inner point are not
         * connected.
         */
        boolean isConnected( Line2D other ) {
            return ( line.getP2().equals( other.getP1() ) || line.getP1().equals( other.getP2() ) ) && ( horizontal && isHorizontal( other ) || !horizontal && !isHorizontal( other ) );
        }

        /**
         * Extends this line in place to cover the other one; if the two meet at neither end, this
         * line is left unchanged.
         */
        void append( Line2D other ) {
            if( line.getP2().equals( other.getP1() ) ) {
                // This              : ------------
                // Other : -----
                line.setLine( line.getP1(), other.getP2() );
            } else if( line.getP1().equals( other.getP2() ) ) {
                //                   This : ------------
                // Other : -----
                line.setLine( other.getP1(), line.getP2() );
            }
        }
    }

    // store shape and color
    static class DrawShape {

        private final GeneralPath shape;

        private final int color;

        DrawShape( Rectangle2D rect, int color ) {
            // The first rectangle of a color becomes the path that later rectangles of that color
            // are appended to.
            shape = new GeneralPath( rect );
            this.color = color;
        }

        void append( Rectangle2D rect ) {
            // When the new rectangle intersects the path, its outline is connected to the current
            // subpath instead of starting a new one.
            boolean canCombine = shape.intersects( rect );
            shape.append( rect, canCombine );
        }

        Shape getShape() {
            return shape;
        }

        int getColor() {
            return color;
        }

    }
}
