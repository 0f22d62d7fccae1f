package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.geom.Line2D;
import java.util.ArrayList;

/**
 * Handle crosstab drawings.
 */
public class TXTCTDrawer {

    /**
     * Direction bits; a grid cell ORs them, giving an index 0..15 into the line char tables.
     */
    private static final byte LEFT = 1;
    private static final byte TOP = 2;
    private static final byte RIGHT = 4;
    private static final byte BOTTOM = 8;

    private static final byte HORIZONTAL = LEFT | RIGHT;
    private static final byte VERTICAL = TOP | BOTTOM;

    private int tableX;
    private int tableY;
    private ArrayList<Line2D> drawHorizontalLines;
    private ArrayList<Line2D> drawVerticalLines;
    private byte[][] lines;
    private String[] charLines;

    private static final String[] UTF8_LINE_CHARS = {
        null, "\u2500", "\u2502", "\u2518",
        "\u2500", "\u2500", "\u2514", "\u2534",
        null, "\u2510", "\u2502", "\u2524",
        "\u250c", "\u252c", "\u251c", "\u253c"};

    /**
     * Indexed by the bit mask, e.g. 5 = LEFT|RIGHT gives "-", 10 = TOP|BOTTOM gives "|", 15 gives
     * "+".
     */
    private static final String[] ASCII_LINE_CHARS = {
        null, "-", "|", "+",
        "-", "-", "+", "+",
        null, "+", "|", "+",
        "+", "+", "+", "+"};

    private static final String[] UTF8_DOUBLE_LINE_CHARS = {
        null, "\u2550", "\u2551", "\u255d",
        "\u2550", "\u2550", "\u255a", "\u2569",
        null, "\u2557", "\u2551", "\u2563",
        "\u2554", "\u2566", "\u2560", "\u256c"};

    private boolean drawDouble;

    private TXTStyledLayout layout;
    private TXTText textHandler;

    private CharEncoding encoding;

    private int charWidth;
    private int charHeight;

    /**
     * Create new one
     * @param writer the report document writer
     * @param x the start x position
     * @param y the start y position
     * @param width the width of the table
     * @param height the height of the table
     */
    public TXTCTDrawer(TXTDocumentWriter writer, int x, int y, int width, int height) {
        this.layout = (TXTStyledLayout)writer.getLayout();
        textHandler = layout.getTextHandler();
        tableX = layout.calcXPos(x);
        tableY = layout.calcYPos(y);
        charWidth = writer.getTXTDocument().getCharWidth();
        charHeight = writer.getTXTDocument().getCharHeight();
        // increase by one char cause the end point will be used
        lines = new byte[layout.calcXPos(x + width + charWidth)][layout.calcYPos(y + height + charHeight)];
        drawHorizontalLines = new ArrayList<Line2D>();
        drawVerticalLines = new ArrayList<Line2D>();

        encoding = writer.getEncoding();
        charLines = UTF8_LINE_CHARS;
        for (String lineChar : UTF8_LINE_CHARS) {
            // A first byte of '?' is taken as "not encodable"; one such char switches the whole
            // table to ASCII so styles are never mixed.
            if (lineChar != null && encoding.get(lineChar.charAt(0))[0] == '?') {
                charLines = ASCII_LINE_CHARS;
                break;
            }
        }

        drawDouble = false;
    }

    /**
     * Register gridlines.
     * @param x the start x position
     * @param y the start y position
     * @param width the width of the cell
     * @param height the height of the cell
     * @param adornment the border information
     * @param visibleHeight if true the height was visible (not hidden by CT suppression)
     * @param visibleWidth if true the width was visible (not hidden by CT suppression)
     */
    public void registerGridlines(int x, int y, int width, int height, CellAdornment adornment, boolean visibleHeight,
            boolean visibleWidth) {
        if (adornment == null) {
            return;
        }
        if (adornment.getTopStyle() > 0 && adornment.getTopBorderColor() != -1) {
            addDrawLine(x, y, x + width, y, drawHorizontalLines);
            if (adornment.getTopStyle() == 2) {
                // Once any border uses style 2, the whole crosstab is drawn with the double table.
                drawDoubleLines();
            }
        }
        if (visibleHeight && adornment.getBottomStyle() > 0 && adornment.getBottomBorderColor() != -1) {
            // The bottom border sits on the last char row inside the cell, one char height above y
            // + height.
            addDrawLine(x, y + height - charHeight, x + width, y + height - charHeight, drawHorizontalLines);
            if (adornment.getBottomStyle() == 2) {
                drawDoubleLines();
            }
        }
        if (adornment.getLeftStyle() > 0 && adornment.getLeftBorderColor() != -1) {
            if (visibleHeight) {
                addDrawLine(x, y, x, y + height - charHeight, drawVerticalLines);
            } else {
                // Without a visible bottom, the vertical line runs the full height to join the
                // next cell.
                addDrawLine(x, y, x, y + height, drawVerticalLines);
            }
            if (adornment.getLeftStyle() == 2) {
                drawDoubleLines();
            }
        }
        if (visibleWidth && adornment.getRightStyle() > 0 && adornment.getRightBorderColor() != -1) {
            if (visibleHeight) {
                addDrawLine(x + width, y, x + width, y + height - charHeight, drawVerticalLines);
            } else {
                addDrawLine(x + width, y, x + width, y + height, drawVerticalLines);
            }
            if (adornment.getRightStyle() == 2) {
                drawDoubleLines();
            }
        }
    }

    private void drawDoubleLines() {
        // has the char double lines be exchanged once
        if (drawDouble == true) {
            // The switch happens at most once, including when it fell back to ASCII.
            return;
        }
        // if char double lines must be drawn we must check if supported
        charLines = UTF8_DOUBLE_LINE_CHARS;
        for (String lineChar : UTF8_DOUBLE_LINE_CHARS) {
            if (lineChar != null && encoding.get(lineChar.charAt(0))[0] == '?') {
                charLines = ASCII_LINE_CHARS;
                break;
            }
        }
        drawDouble = true;
    }

    /**
     * Find a list for the line to draw it after all lines are found
     * @param x1 the start x position
     * @param y1 the start y position
     * @param x2 the end x position
     * @param y2 the end y position
     * @param lines the lines list to find in
     */
    private static void addDrawLine(int x1, int y1, int x2, int y2, ArrayList<Line2D> lines) {
        Line2D.Float l = new Line2D.Float(x1, y1, x2, y2);

        // Joins the new segment to the first line it touches end to end with the same orientation;
        // otherwise it is kept as its own line.
        for (Line2D line : lines) {
            if (isConnected(line, l)) {
                append(line, l);
                return;
            }
        }
        lines.add(l);
    }

    /**
     * It will be called after all crosstab rows has been written
     */
    public void afterCrosstab() {
        // mark all lines in the grid
        for (Line2D line : drawHorizontalLines) {
            drawGridline(line);
        }
        for (Line2D line : drawVerticalLines) {
            drawGridline(line);
        }

        // draw all line chars on the document
        for (int x = tableX; x < lines.length; x++) {
            byte[] verticalLines = lines[x];
            for (int y = tableY; y < verticalLines.length; y++) {
                String c = charLines[verticalLines[y]];
                if (c != null) {
                    textHandler.drawString(x, y, c, 0, c.length());
                }
            }
        }
    }

    /**
     * Draw a gridline into the grid of line chars.
     *
     * @param l the line to draw
     */
    private void drawGridline(Line2D l) {
        int x1 = layout.calcXPos((int)l.getX1());
        int y1 = layout.calcYPos((int)l.getY1());
        int x2 = layout.calcXPos((int)l.getX2());
        int y2 = layout.calcYPos((int)l.getY2());

        if (x1 == x2) {
            // start with y1 for combining the array while drawing
            // if x1 is out of the array border reduce by one
            if (x2 == lines.length) {
                // A vertical line on the far right edge falls one past the array and is moved into
                // the last column.
                x1 = x2 - 1;
            }
            byte[] line = lines[x1];
            // if y2 is out of the array border reduce by one
            if (y2 == line.length) {
                y2--;
            }
            // The upper end points down and the lower end points up; with y1 == y2 both bits land
            // in one cell.
            line[y1] |= BOTTOM;
            for (int y = y1 + 1; y < y2; y++) {
                line[y] |= VERTICAL;
            }
            line[y2] |= TOP;
        } else {
            // if x2 is out of the array border reduce by one
            if (x2 == lines.length) {
                x2--;
            }
            // start with x2 for combining the array while drawing
            lines[x1][y1] |= RIGHT;
            // Assumes x1 <= x2; inner cells get both horizontal bits so crossings combine to "+"
            // style chars.
            for (int x = x1 + 1; x < x2; x++) {
                lines[x][y1] |= HORIZONTAL;
            }
            lines[x2][y1] |= LEFT;
        }
    }

    /**
     * Check if the line is horizontal
     *
     * @param l line to check
     * @return <code>true</code> if horizontal otherwise <code>false</code>
     */
    private static boolean isHorizontal(Line2D l) {
        return l.getY1() == l.getY2();
    }

    /**
     * Check if the two line segments are connected and have the same orientation.<br>
     * @param l1 the first line to check
     * @param l2 the second line to check
     * @return true if connected
     */
    private static boolean isConnected(Line2D l1, Line2D l2) {

        // Check connection.
        if (!l1.getP2().equals(l2.getP1()) && !l1.getP1().equals(l2.getP2())
                || !(isHorizontal(l1) && isHorizontal(l2)) && !(!isHorizontal(l1) && !isHorizontal(l2)))
        {
            return false;
        }
        // Note:
        // Overlapping lines are ignored.

        return true;
    }

    /**
     * Adds a line to the list of connected segments.<br>
     * This method tries to connect the current line with the new one.
     *
     * @param l1 the current line that will be extended
     * @param l2 the line to add
     */
    private static void append(Line2D l1, Line2D l2) {
        if (l1.getP2().equals(l2.getP1())) {
            // Changes the line already stored in the list in place; nothing is added.
            l1.setLine(l1.getP1(), l2.getP2());
        } else if (l1.getP1().equals(l2.getP2())) {
            l1.setLine(l2.getP1(), l1.getP2());
        }
    }

}
