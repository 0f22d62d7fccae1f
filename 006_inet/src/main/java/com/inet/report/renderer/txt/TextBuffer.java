/*
 * Places report text into a grid of character cells, one int per cell holding a Unicode code
 * point. TextRenderer converts layout positions to a column and row and calls write, which fills
 * cells from that column to the right. Surrogate pairs are merged into one cell, and glyphs wider
 * than the monospaced cell width reserve the next cell. drawItem turns list bullets into short
 * strings and hands them back to the renderer's drawChunk.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;

/**
 * A 2D Character buffer. Every line is represented by a line of chars.
 * <p>
 * The text renderer forwards text drawing calls to a text
 * buffer. The text buffer positions the chars in the cells.
 */
public class TextBuffer {

    private LayoutData layoutData;

    private TextRenderer renderer;

    /**
     * Monospaced font used only to measure glyph widths against charWidth.
     */
    private AbstractFontLayout font;

    /**
     * Rows of code points; a 0 right after a wide glyph marks the cell that glyph spills into.
     */
    private int[][] cells;

    private int charWidth;

    TextBuffer(RenderContext context) throws ReportException {
        layoutData = context.getLayoutData();
        renderer = (TextRenderer)context.getLayout();
        cells = layoutData.getCells();
        charWidth = layoutData.getCharWidth();
        font = context.getCapabilities().getFontLayout("MONOSPACED", 0, 45, "");
    }

    void write( int col, int row, String str, int start, int end ) {
        writeChars(cells[row], col, str, start, end);
    }

    /**
     * Copies str from start up to end into chars, beginning at col. offset maps a source index to
     * a cell index: it shrinks by one for each surrogate pair and grows by one for each wide
     * glyph. Example: col 0 with a wide X followed by b puts X in cell 0, 0 in cell 1 and b in
     * cell 2. Writing stops at the end of the row.
     */
    private void writeChars( int[] chars, int col, String str, int start, int end ) {
        int offset = col - start;
        int indent = start;
        while (indent < end) {
            int c = str.charAt(indent);
            int index = indent++ + offset;
            if (index >= chars.length) {
                break;
            }
            if (c == ' ') {
                // spaces leave the existing cell content unchanged
                continue;
            }
            // A high surrogate that is followed by another char is combined with it into one code
            // point stored in a single cell.
            if (c >= 0xD800 && c <= 0xDBFF && indent < end) {
                c = ((c & 0x3FF) << 10) | (str.charAt(indent) & 0x3FF);
                c += 0x10000;
                indent++;
                offset--;
            }
            chars[index] = c;
            if (font.charWidth(c) <= charWidth) {
                continue;
            }
            // a character wider than one column marks the following cell with 0
            index = indent + offset++;
            if (index >= chars.length) {
                break;
            }
            chars[index] = 0;
        }
    }

    void setChar( int col, int row, char c ) {
        cells[row][col] = c;
    }

    /**
     * Indent values 5 to 9 produce a formatted number, 1 gives #, 2 gives o, and any other value a
     * *. The string is then drawn at top and bottom as a plain text chunk.
     */
    void drawItem( BulletChunk chunk, int top, int bottom ) throws ReportException {
        String text;
        switch (chunk.getIndent()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                text = ListChunk.formatNumber(chunk.getValue(), chunk.getIndent());
                break;
            case 1:
                text = "#";
                break;
            case 2:
                text = "o";
                break;
            default:
                text = "*";
                break;
        }
        renderer.drawChunk(new TextChunk(text, null), top, bottom, 0);
    }
}
