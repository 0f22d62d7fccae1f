/*
 * Draws a crosstab's gridlines into a character grid as line-drawing characters and passes its
 * field and text elements to the text renderer. beginCrossTab must run first, since it allocates
 * one flag byte per character cell, indexed by column then row. Each drawGridLine ORs direction
 * bits into the cells a line covers, so crossing lines combine, and flush turns each cell's bits
 * into a character and writes it through canvas.putText.
 */
package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.Text;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.controller.RenderController;

import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * Cross Tab renderer for text-like output.
 */
public class TextCrossTabWriter implements RenderController {

    private final TxtRenderer canvas;

    /** CrosstabCell flags: every cell has up to 4 distinct bits that give information about the connecting gridlines. */
    private byte[][] cellFlags;

    /** Line drawing characters. */
    private String[] lineChars;

    /**
     * Indexed by the 4-bit cell flags: 1 a line from the left, 4 one to the right, 2 one from
     * above, 8 one going down; 3, for example, joins left and up into a corner.
     */
    private static final String[] UNICODE_LINES;

    /**
     * Same indexes as UNICODE_LINES, using only '-', '|' and '+'.
     */
    private static final String[] ASCII_LINES;

    static {
        UNICODE_LINES = new String[16];
        UNICODE_LINES[0] = null;
        UNICODE_LINES[1] = "\u2500";
        UNICODE_LINES[2] = "\u2502";
        UNICODE_LINES[3] = "\u2518";
        UNICODE_LINES[4] = UNICODE_LINES[1];
        UNICODE_LINES[5] = UNICODE_LINES[1];
        UNICODE_LINES[6] = "\u2514";
        UNICODE_LINES[7] = "\u2534";
        UNICODE_LINES[8] = null;
        UNICODE_LINES[9] = "\u2510";
        UNICODE_LINES[10] = UNICODE_LINES[2];
        UNICODE_LINES[11] = "\u2524";
        UNICODE_LINES[12] = "\u250c";
        UNICODE_LINES[13] = "\u252c";
        UNICODE_LINES[14] = "\u251c";
        UNICODE_LINES[15] = "\u253c";

        ASCII_LINES = new String[16];
        ASCII_LINES[0] = null;
        ASCII_LINES[1] = "-";
        ASCII_LINES[2] = "|";
        ASCII_LINES[3] = "+";
        ASCII_LINES[4] = ASCII_LINES[1];
        ASCII_LINES[5] = ASCII_LINES[1];
        ASCII_LINES[6] = "+";
        ASCII_LINES[7] = "+";
        ASCII_LINES[8] = null;
        ASCII_LINES[9] = "+";
        ASCII_LINES[10] = ASCII_LINES[2];
        ASCII_LINES[11] = "+";
        ASCII_LINES[12] = ASCII_LINES[6];
        ASCII_LINES[13] = "+";
        ASCII_LINES[14] = "+";
        ASCII_LINES[15] = "+";

    }

    TextCrossTabWriter(TxtRenderer canvas) {
        this.canvas = canvas;

        // Falls back to the ASCII set if any box character encodes to a leading '?' or is a wide
        // character, so every line uses one set.
        CharEncoding encoding = canvas.getEncoding();
        lineChars = UNICODE_LINES;
        for (String s : lineChars) {
            if (s != null) {
                char ch = s.charAt(0);
                if (encoding.get(ch)[0] == '?' || canvas.isWideChar(ch)) {
                    lineChars = ASCII_LINES;
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeElement(Element elem) throws ReportException {
        if (elem instanceof FieldElement) {
            canvas.writeField((FieldElement)elem, elem.getHeight());
        } else {
            canvas.writeText((Text)elem, elem.getHeight());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGridLine(Line2D l, CrossTabGridLineFormat gl) {
        // Pixel coordinates become character columns and rows; only the y values get the
        // renderer's vertical offset, matching the row count in beginCrossTab.
        int yOffset = canvas.getYOffset();
        int col1 = canvas.toColumn((int)l.getX1());
        int row1 = canvas.toRowIndex((int)l.getY1() + yOffset);
        int col2 = canvas.toColumn((int)l.getX2());
        int row2 = canvas.toRowIndex((int)l.getY2() + yOffset);

        // Equal columns mean a vertical line; the loops count up from the first end, so row1 <=
        // row2 and col1 <= col2 are assumed.
        if (col1 == col2) {
            // A line on the right edge maps to one past the last column, so it is clamped onto the
            // last column.
            if (col1 == cellFlags.length) {
                col1--;
            }
            byte[] col = cellFlags[col1];
            if (row2 == col.length) {
                row2--;
            }
            // The top end gets only the down bit, inner rows up and down, the bottom end only up;
            // a line from row 1 to 4 sets 8, 10, 10, 2.
            col[row1] |= 8;
            for (int row = row1 + 1; row < row2; ++row) {
                col[row] |= 2 | 8;
            }
            col[row2] |= 2;
        } else {
            if (col2 == cellFlags.length) {
                col2--;
            }
            // A line on the bottom edge maps to one past the last row, so it is clamped onto the
            // last row.
            if (row1 == cellFlags[col1].length) {
                row1--;
            }
            // The left end gets right (4), inner columns left and right (5), the right end left
            // (1); where it meets a vertical line's top, 4 and 2 combine to 6.
            cellFlags[col1][row1] |= 4;
            for (int col = col1 + 1; col < col2; ++col) {
                cellFlags[col][row1] |= 4 | 1;
            }
            cellFlags[col2][row1] |= 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawDescription(CrossTabDescriptionSection descr, int index, RenderTarget style, int w, int h) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawShape(Shape s, int height) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int beginCrossTab(int x, int y, int width, int height, CrossTab ct) throws ReportException {
        // The grid counts from column and row 0 to the crosstab's right and bottom edges, so cell
        // positions are page-relative; the height is returned unchanged.
        cellFlags = new byte[canvas.toColumn(x + width)][canvas.toRowIndex(y + height + canvas.getYOffset())];
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void begin() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginRow() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endRow() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        for (int col = 0; col < cellFlags.length; col++) {
            byte[] flags = cellFlags[col];
            for (int row = 0; row < flags.length; row++) {
                // Each byte is at most 15 and indexes lineChars directly; null entries such as 0
                // leave the cell untouched.
                String line = lineChars[flags[row]];
                if (line != null) {
                    canvas.putText(col, row, line, 0, line.length());
                }
            }
        }
    }

}
