package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.ExtendedAdornment;

import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
 * An object that holds a temporary grid of border lines that need to be transformed into characters.
 * In TXT Border characters need to be merged as several fields (cells) with borders may overlap, then.
 */
public class TextBorderGrid {

    /**
     * The column that this grid starts at.
     */
    private int startColumn;

    /**
     * The row that this grid starts at.
     */
    private int startRow;

    /**
     * Bit mask values for the cells. Organized by columns.
     */
    private byte[][] grid;

    /**
     * Horizontal lines on this grid.
     */
    private ArrayList<Line2D> horizontalLines;

    /**
     * Vertical lines on this grid.
     */
    private ArrayList<Line2D> verticalLines;

    /**
     * True if this grid contains double lines.
     */
    private boolean doubleLines;

    /**
     * The target renderer for line lookups.
     */
    private TextRenderer layout;

    /**
     * The text buffer in the target shell object.
     */
    private TextBuffer textOutput;

    /**
     * Bit pattern mappings to characters.
     */
    private BoxDrawingChars charMap;

    /**
     * The width of a character.
     */
    private int charWidth;

    /**
     * The height of a row.
     */
    private int lineHeight;

    /**
     * Creates an instance.
     * @param out the text report generator
     * @param startX the left location of the grid in resolution of the report
     * @param startY the top location of the grid in resolution of the report
     * @param width of the grid in resolution of the report
     * @param height of the grid in resolution of the report
     * @param charMap used to map
     */
    public TextBorderGrid( TextDocumentWriter out, int startX, int startY, int width, int height, BoxDrawingChars charMap ) {
        // The document writer's layout must be a TextRenderer, or the cast throws.
        this.layout = (TextRenderer) out.getLayout();
        this.textOutput = layout.getTextBuffer();

        startColumn = layout.toColumn( startX );
        startRow = layout.toRow( startY );

        charWidth = out.getWriter().getCharWidth();
        lineHeight = out.getWriter().getLineHeight();

        // Indexed by absolute column and row from 0, not from startColumn and startRow; render
        // skips the indices before the start. The size adds one character width and one line
        // height past the right and bottom edge.
        grid = new byte[layout.toColumn( startX + width + charWidth )][layout.toRow( startY + height + lineHeight )];
        horizontalLines = new ArrayList<Line2D>();
        verticalLines = new ArrayList<Line2D>();
        this.charMap = charMap;
        doubleLines = false;
    }

    /**
     * Adds the borders of a cell.
     * 
     * @param cellX      the X coordinate of the cell
     * @param cellY      the Y coordinate of the cell
     * @param cellWidth the width of the cell
     * @param cellHeight the height of the cell
     * @param cell     the adornment for the cell
     * @param reachesBottom true if the cell is the last cell in the column
     * @param reachesRight true if the cell is the last cell in the row
     */
    public void addCellBorders( int cellX, int cellY, int cellWidth, int cellHeight, ExtendedAdornment cell,
                                boolean reachesBottom, boolean reachesRight )
    {
        // A missing adornment draws no lines.
        if( cell == null )
        {
            return;
        }
        // top line
        int topStyle = cell.getTopStyle();
        // A line is drawn only when the style is positive and the colour is not -1; style 2
        // switches the whole grid to double-line characters.
        if( topStyle > 0 && cell.getTopBorderColor() != -1 )
        {
            addLine( cellX, cellY, cellX + cellWidth, cellY, horizontalLines );
            if( topStyle == 2 )
            {
                markDoubleLines();
            }
        }

        // bottom line
        if( reachesBottom )
        {
            // Only the last cell in a column draws a bottom line; other cells rely on the top line
            // of the cell below.
            int bottomStyle = cell.getBottomStyle();
            if( bottomStyle > 0 && cell.getBottomBorderColor() != -1 )
            {
                // The bottom line sits one line height above the cell bottom, inside the cell's
                // last text row.
                addLine( cellX, cellY + cellHeight - lineHeight, cellX + cellWidth, cellY + cellHeight - lineHeight,
                    horizontalLines );
                if( bottomStyle == 2 )
                {
                    markDoubleLines();
                }
            }
        }

        if( cell.getLeftStyle() > 0 && cell.getLeftBorderColor() != -1 )
        {
            // left line
            if( reachesBottom )
            {
                // Ends on the row of the bottom line so the two lines meet in a corner.
                addLine( cellX, cellY, cellX, cellY + cellHeight - lineHeight, verticalLines );
            }
            else
            {
                // Runs the full height to meet the top line of the cell below.
                addLine( cellX, cellY, cellX, cellY + cellHeight, verticalLines );
            }
            if( cell.getLeftStyle() == 2 )
            {
                markDoubleLines();
            }
        }
        // Only the last cell in a row draws its right line; other cells rely on the left line of
        // their neighbour.
        if( reachesRight && cell.getRightStyle() > 0 && cell.getRightBorderColor() != -1 )
        {
            // right line
            if( reachesBottom )
            {
                addLine( cellX + cellWidth, cellY, cellX + cellWidth, cellY + cellHeight - lineHeight, verticalLines );
            }
            else
            {
                addLine( cellX + cellWidth, cellY, cellX + cellWidth, cellY + cellHeight, verticalLines );
            }
            if( cell.getRightStyle() == 2 )
            {
                markDoubleLines();
            }
        }
    }

    /**
     * Marks that this grid contains double lines.
     */
    private void markDoubleLines() {
        doubleLines = true;
    }

    /**
     * Adds a line, merging it with an existing line if possible.
     * @param startX the start X coordinate
     * @param startY the start Y coordinate
     * @param endX the end X coordinate
     * @param endY the end Y coordinate
     * @param lines the list of existing lines.
     */
    private static void addLine( int startX, int startY, int endX, int endY, ArrayList<Line2D> lines ) {
        // Coordinates stay in report units; drawLine converts them to columns and rows.
        Line2D.Float newLine = new Line2D.Float( startX, startY, endX, endY );
        for( Line2D existingLine : lines ) {
            // The first matching line is extended in place and the new one is dropped; otherwise
            // the new line is appended.
            if( canMerge( existingLine, newLine ) ) {
                mergeLines( existingLine, newLine );
                return;
            }
        }
        lines.add( newLine );
    }

    /**
     * Renders this grid to the output stream.
     */
    public void render()
    {
        // Bits are OR-ed, so the order of horizontal and vertical lines does not change the
        // result.
        for( Line2D line : horizontalLines )
        {
            drawLine( line );
        }

        for( Line2D line : verticalLines )
        {
            drawLine( line );
        }

        // write the text to the text buffer.
        for( int x = startColumn; x < grid.length; x++ )
        {
            byte[] column = grid[x];
            for( int y = startRow; y < column.length; y++ )
            {
                // The character depends on the bit pattern and, for every cell, on whether any
                // border in the grid was double.
                char nextChar = charMap.getChar( column[y], doubleLines );
                // Blank patterns leave the existing text in the buffer untouched.
                if( nextChar != ' ' )
                {
                    textOutput.setChar( x, y, nextChar );
                }
            }
        }
    }

    /**
     * Adds the bit patterns of a line to the grid.
     * 
     * @param line the line
     */
    private void drawLine( Line2D line )
    {
        int startX = layout.toColumn( (int) line.getX1() );
        int startY = layout.toRow( (int) line.getY1() );
        int endX = layout.toColumn( (int) line.getX2() );
        int endY = layout.toRow( (int) line.getY2() );

        // Bit meaning: 1 joins left, 2 joins up, 4 joins right, 8 joins down; crossings combine,
        // e.g. a top-left corner gets 4 | 8 = 12.
        if( startX == endX )
        {
            // A line on the right edge can convert to one column past the array, so it is moved
            // onto the last column.
            if( endX == grid.length )
            { // this is out of bounds, for lines at the right edge of the grid.
                endX--;
                startX = endX;
            }

            byte[] column = grid[startX];
            // The same applies to a line ending on the bottom edge.
            if( endY == column.length )
            {
                endY--;
            }
            column[startY] = (byte) (column[startY] | 8);
            for( int y = startY + 1; y < endY; y++ )
            {
                // Inner cells get 2 | 8 = 10, a straight vertical segment.
                column[y] = (byte) (column[y] | 0xa);
            }
            column[endY] = (byte) (column[endY] | 2);
        }
        else
        {
            if( endX == grid.length )
            { // this is out of bounds, for lines at the right edge of the grid.
                endX--;
            }

            grid[startX][startY] = (byte) (grid[startX][startY] | 4);
            for( int x = startX + 1; x < endX; x++ )
            {
                // Inner cells get 1 | 4 = 5, a straight horizontal segment.
                grid[x][startY] = (byte) (grid[x][startY] | 5);
            }
            grid[endX][startY] = (byte) (grid[endX][startY] | 1);
        }
    }

    /**
     * Tests if a line is horizontal.
     * 
     * @param line the line to test
     * @return {@code true} if the line is horizontal.
     */
    private static boolean isHorizontal( Line2D line )
    {
        // Zero-length lines count as horizontal.
        return line.getY1() == line.getY2();
    }

    /**
     * A shared endpoint plus the same orientation means the lines are collinear, so merging keeps
     * the shape. Only end-to-start links count: p1 ending where p2 starts, or p1 starting where p2
     * ends.
     */
    private static boolean canMerge( Line2D p1, Line2D p2 )
    {
        // lines cannot be merged if they don't share a common endpoint
        if( !p1.getP2().equals( p2.getP1() ) && !p1.getP1().equals( p2.getP2() ) )
        {
            return false;
        }

        // lines can be merged if they have the same direction
        if( (isHorizontal( p1 ) && isHorizontal( p2 )) || (!isHorizontal( p1 ) && !isHorizontal( p2 )) )
        {
            return true;
        }

        // In any other case, the lines cannot be merged.
        return false;
    }

    private static void mergeLines( Line2D p1, Line2D p2 )
    {
        // E.g. (0,0)-(10,0) and (10,0)-(20,0) become (0,0)-(20,0).
        if( p1.getP2().equals( p2.getP1() ) )
        {
            p1.setLine( p1.getP1(), p2.getP2() );
        }
        else if( p1.getP1().equals( p2.getP2() ) )
        {
            p1.setLine( p2.getP1(), p1.getP2() );
        }
    }
}
