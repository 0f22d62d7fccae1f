package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.renderer.doc.CellFormat;

import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
 * Simple X/Y border renderer. Lines must be horizontal or vertical, not diagonal.
 */
public class BorderRenderer
{

    private int firstRow;
    private int firstColumn;

    private ArrayList<Line2D> horizontalLines;
    private ArrayList<Line2D> verticalLines;

    private byte[][] cells;

    private String[] symbols;

    /**
     * Indexed by the 4-bit line mask that markLine builds (1 left, 2 up, 4 right, 8 down), so
     * index 15 is a full crossing; a null entry means nothing is written for that cell.
     */
    private static final String[] singleLineSymbols = new String[]{
            null, "\u2500", "\u2502", "\u2518",
            "\u2500", "\u2500", "\u2514", "\u2534", // ┴
            null, "\u2510", "\u2502", "\u2524",
            "\u250c", "\u252c", "\u251c", "\u253c"
    };
    /**
     * Same index order as singleLineSymbols: '-' for left/right only, '|' for up/down only, '+'
     * for every corner or junction.
     */
    private static final String[] asciiSymbols = new String[]{
            null, "-", "|", "+", "-", "-", "+", "+",
            null, "+", "|", "+", "+", "+", "+", "+"
    };

    /**
     * Same index order as singleLineSymbols, using the double-line box characters.
     */
    private static final String[] doubleLineSymbols = new String[]{
            null, "\u2550", "\u2551", "\u255d",
            "\u2550", "\u2550", "\u255a", "\u2569",
            null, "\u2557", "\u2551", "\u2563",
            "\u2554", "\u2566", "\u2560", "\u256c"
    };
    /**
     * Set once by useDoubleLineSymbols; after that every border of this renderer uses the double
     * set, including single-styled ones.
     */
    private boolean doubleLines;
    private TextPageRenderer layout;
    private TextCellWriter textWriter;
    private CharEncoding encoding;
    private int charWidth;
    private int lineHeight;

    /**
     * new Border-renderer
     *
     * @param writer reference to TxtDocumentWriter
     * @param x      x in twips
     * @param y      y in twips
     * @param width  width in twips
     * @param height height in twips
     */
    public BorderRenderer( TxtDocumentWriter writer, int x, int y, int width, int height )
    {
        layout = (TextPageRenderer)writer.getLayout();
        textWriter = layout.getCellWriter();
        firstRow = layout.toColumn( x );
        firstColumn = layout.toRow( y );
        charWidth = writer.getPageWriter().getCharWidth();
        lineHeight = writer.getPageWriter().getLineHeight();
        // First index is the column, second the row. Adding one character width and one line
        // height keeps a right or bottom edge inside the array; markLine still clamps an index
        // that equals the length.
        cells = new byte[layout.toColumn( x + width + charWidth )][layout.toRow( y + height + lineHeight )];
        horizontalLines = new ArrayList<>();
        verticalLines = new ArrayList<>();
        encoding = writer.getEncoding();
        symbols = singleLineSymbols;
        // If any box character encodes to '?', the whole frame switches to ASCII, so box and ASCII
        // characters are never mixed.
        for( String s : singleLineSymbols )
        {
            if( s != null && encoding.get( s.charAt( 0 ) )[0] == '?' )
            {
                symbols = asciiSymbols;
                break;
            }
        }
        doubleLines = false;
    }

    /**
     * Adds the borders ({@link #addLine(int, int, int, int, ArrayList)}) to the line lists
     */
    public void drawBorders( int x, int y, int width, int height, CellFormat format, boolean bottom, boolean right )
    {
        if( format == null )
        {
            return;
        }
        // A side is drawn only for a positive style and a colour other than -1; style 2 switches
        // all borders to double lines.
        if( format.getTopStyle() > 0 && format.getTopBorderColor() != -1 )
        {
            addLine( x, y, x + width, y, horizontalLines );
            if( format.getTopStyle() == 2 )
            {
                useDoubleLineSymbols();
            }
        }
        if( bottom && format.getBottomStyle() > 0 && format.getBottomBorderColor() != -1 )
        {
            // The bottom border sits one line height above the cell bottom, in the cell's last
            // text row.
            addLine( x, y + height - lineHeight, x + width, y + height - lineHeight, horizontalLines );
            if( format.getBottomStyle() == 2 )
            {
                useDoubleLineSymbols();
            }
        }
        if( format.getLeftStyle() > 0 && format.getLeftBorderColor() != -1 )
        {
            // When a bottom border is drawn, the vertical side stops on that same row so the two
            // meet in one corner cell.
            if( bottom )
            {
                addLine( x, y, x, y + height - lineHeight, verticalLines );
            }
            else
            {
                addLine( x, y, x, y + height, verticalLines );
            }
            if( format.getLeftStyle() == 2 )
            {
                useDoubleLineSymbols();
            }
        }
        if( right && format.getRightStyle() > 0 && format.getRightBorderColor() != -1 )
        {
            if( bottom )
            {
                addLine( x + width, y, x + width, y + height - lineHeight, verticalLines );
            }
            else
            {
                addLine( x + width, y, x + width, y + height, verticalLines );
            }
            if( format.getRightStyle() == 2 )
            {
                useDoubleLineSymbols();
            }
        }
    }

    /**
     * Only the first call does anything. It falls back to ASCII if any double-line character
     * cannot be encoded.
     */
    private void useDoubleLineSymbols()
    {
        if( doubleLines )
        {
            return;
        }
        symbols = doubleLineSymbols;
        for( String s : doubleLineSymbols )
        {
            if( s != null && encoding.get( s.charAt( 0 ) )[0] == '?' )
            {
                symbols = asciiSymbols;
                break;
            }
        }
        doubleLines = true;
    }

    /**
     * Adds a new line to the sigment list.
     *
     * @param x1    start point x
     * @param y1    start point y
     * @param x2    end point x
     * @param y2    end point y
     * @param lines Either horizontalLines or verticalLines to add the line - according to direction
     */
    private static void addLine( int x1, int y1, int x2, int y2, ArrayList<Line2D> lines )
    {
        // Extends the first collinear line that shares an end point instead of adding a new entry.
        // Only one merge happens, so a segment that bridges two existing lines leaves two entries.
        Line2D.Float l = new Line2D.Float( x1, y1, x2, y2 );
        for( Line2D l2d : lines )
        {
            if( connects( l2d, l ) )
            {
                mergeLines( l2d, l );
                return;
            }
        }
        lines.add( l );
    }

    /**
     * Calculates the crossing points of the lines.
     */
    public void flush()
    {
        // Horizontal and vertical masks are OR-ed into the same cells, so a crossing gets a
        // junction symbol. Example: a horizontal pass (5) over a vertical pass (10) gives 15.
        for( Line2D l : horizontalLines )
        {
            markLine( l );
        }
        for( Line2D l : verticalLines )
        {
            markLine( l );
        }
        // Cells before firstRow and firstColumn are never written.
        for( int cellNo = firstRow; cellNo < cells.length; cellNo++ )
        {
            byte[] column = cells[cellNo];
            for( int lineNo = firstColumn; lineNo < column.length; lineNo++ )
            {
                String s = symbols[column[lineNo]];
                if( s != null )
                {
                    textWriter.writeText( cellNo, lineNo, s, 0, s.length() );
                }
            }
        }
    }

    /**
     * Writes the linetype in the appropriate cells of the table.
     * The line type is a combination of these bits:
     * <ul>
     * <li>1 - line to the left</li>
     * <li>2 - line upwards</li>
     * <li>4 - line to the right</li>
     * <li>8 - line downwards</li>
     * </ul>
     *
     * @param line A Line for direkt cell form to cell to.
     */
    private void markLine( Line2D line )
    {
        int x1 = layout.toColumn( (int)line.getX1() );
        int y1 = layout.toRow( (int)line.getY1() );
        int x2 = layout.toColumn( (int)line.getX2() );
        int y2 = layout.toRow( (int)line.getY2() );
        if( x1 == x2 )
        {
            // A line on the right edge maps to cells.length and is moved into the last column.
            if( x2 == cells.length )
            {
                x1 = --x2;
            }
            byte[] column = cells[x1];
            if( y2 == column.length )
            {
                --y2;
            }
            // The top end points down (8), interior cells up and down (10), and the bottom end up
            // (2). A one-row line gets 8|2 = 10, a plain vertical stroke.
            column[y1] |= 8;
            for( int i = y1 + 1; i < y2; i++ )
            {
                column[i] |= 10;
            }
            column[y2] |= 2;
        }
        else
        {
            if( x2 == cells.length )
            {
                --x2;
            }
            // The left end points right (4), interior cells both ways (5), and the right end left
            // (1).
            cells[x1][y1] |= 4;
            for( int i = x1 + 1; i < x2; i++ )
            {
                cells[i][y1] |= 5;
            }
            cells[x2][y1] |= 1;
        }
    }

    /**
     * Returns it is a horizontal line.
     *
     * @param line the Line2D
     * @return true if the line is horizontal
     */
    private static boolean isHorizontal( Line2D line )
    {
        return line.getY1() == line.getY2();
    }

    /**
     * Checks if the lines touch and are of the same type (vertical or horizontal).
     *
     * @param a line a
     * @param b line b
     * @return true if they edges touch and are of the same type (vertical or horizontal)
     */
    private static boolean connects( Line2D a, Line2D b )
    {
        // Only end-to-start or start-to-end contact counts; overlapping lines or lines meeting
        // start-to-start stay separate. Both lines must have the same orientation.
        return ((a.getP2().equals( b.getP1() ) || a.getP1().equals( b.getP2() ))
                && ((isHorizontal( a ) && isHorizontal( b ))
                    || (!isHorizontal( a ) && !isHorizontal( b ))));
    }

    /**
     * Combines line a and line b to a new line. After that one of the two lines
     * must be deleted.
     *
     * @param a line a, this line will contains the new line
     * @param b line b
     */
    private static void mergeLines( Line2D a, Line2D b )
    {
        // Line a is changed in place; the caller then drops b by not adding it.
        if( a.getP2().equals( b.getP1() ) )
        {
            a.setLine( a.getP1(), b.getP2() );
        }
        else if( a.getP1().equals( b.getP2() ) )
        {
            a.setLine( b.getP1(), a.getP2() );
        }
    }
}
