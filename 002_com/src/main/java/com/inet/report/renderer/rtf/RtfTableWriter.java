/*
 * Builds an RTF table and its borders. The constructor turns column widths into cumulative right
 * edges and, when asked, opens a brace-delimited table buffer written through an
 * RtfTableRowWriter. Callers then call beginRow, writeCell for each cell and endRow for each row,
 * and finish with endTable, which hands the buffer to the document. Within a row, cell definitions
 * collect in cellBuffer and paragraph properties in rowBuffer; endRow copies both into the table
 * buffer in that order. A PendingSpanQueue tracks cells that span several rows and flushes them
 * before later cells, while writeBorders separately draws every table border as line shapes from a
 * grid of RowSpanCell entries.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.rtf.crosstab.PendingSpanQueue;
import com.inet.report.renderer.rtf.crosstab.RowSpanCell;
import com.inet.report.renderer.rtf.crosstab.RtfTableRowWriter;
import com.inet.report.util.MemoryStream;

import java.awt.Insets;

public class RtfTableWriter {

    /**
     * \lin (left) - Indents the left side of the first line of the paragraph.
     * The right paragraph border is not affected.
     */
    static final byte[] linTag = BaseUtils.getBytes("\\lin");

    /**
     * \rin - Indents the right side of the paragraph, relative to the right border of the paragraph.
     * The left paragraph border is not affected.
     */
    static final byte[] rinTag = BaseUtils.getBytes("\\rin");

    /**
     * \intbl - This control word designates a paragraph to be an in-table paragraph (that is,
     * a paragraph within a table to be treated like a cell). Thus, the text is aligned to the cell
     * margins as opposed to the whole page. {@code \trowd} marks the start of a table nesting level,
     * while \intbl marks each paragraph as belonging to a table.
     */
    private static final byte[] intblTag = BaseUtils.getBytes("\\intbl");

    /**
     * The paragraph end marker within a table.
     */
    static final byte[] cellTag = BaseUtils.getBytes("\\cell");

    /**
     * Receives the finished table in endTable and supplies the color table through getTextWriter
     * for cell backgrounds.
     */
    private RtfDocument writer;

    /**
     * Table origin; added to every border coordinate and passed to the row writer for each row
     * start.
     */
    private int tableX;

    private int tableY;

    /**
     * Height of each row by row index; beginRow reads the entry for currentRow, and writeBorders
     * sums these to place lines.
     */
    private int[] rowHeights;

    /**
     * Right edge of each column relative to tableX, so the left edge of column i is
     * columnEdges[i-1], or 0 for the first column.
     */
    private int[] columnEdges;

    /**
     * Null unless the constructor was called with writeTableBuffer set, and null again after
     * endTable.
     */
    private MemoryStream tableBuffer;

    /**
     * Cell definitions of the current row; emptied by endRow after they are copied into the table
     * buffer.
     */
    private MemoryStream cellBuffer = new MemoryStream();

    /**
     * Paragraph and property codes of the current row's cells; copied after cellBuffer so the
     * definitions come first.
     */
    private MemoryStream rowBuffer = new MemoryStream();

    /**
     * Index of the row being written; endRow advances it and endTable resets it to 0.
     */
    private int currentRow;

    private RtfTableRowWriter rowWriter;

    /**
     * Holds cells with a row span greater than 1 so that they can be emitted again in the rows
     * they cover.
     */
    private PendingSpanQueue spanTracker;

    RtfTableWriter( int startX, int startY, int[] columnWidths, int[] rowHeights, final RtfDocument writer, boolean writeTableBuffer ) {
        this.writer = writer;
        this.tableX = startX;
        this.tableY = startY;
        this.rowHeights = rowHeights;
        {
            // Running sum of the widths, e.g. widths {100, 50, 70} give edges {100, 150, 220}.
            columnEdges = new int[columnWidths.length];
            int x = 0;
            for( int i = 0; i < columnWidths.length; i++ ) {
                x += columnWidths[i];
                columnEdges[i] = x;
            }
        }

        // Without a table buffer no row writer exists, so beginRow and endRow need this flag set.
        if (writeTableBuffer) {
            // We need a buffer for a table.
            tableBuffer = new MemoryStream();
            tableBuffer.write('{');
            rowWriter = new RtfTableRowWriter(tableBuffer);
        }
        // The queue gets this writer so it can read column edges and buffers when flushing span
        // cells.
        spanTracker = new PendingSpanQueue(writer, this);
    }

    /**
     * Ends the table. You need to call this method, to write the table to the document.
     */
    void endTable() {
        // Closes the brace opened in the constructor and hands the whole table to the document at
        // position 0.
        if (tableBuffer != null) {
            tableBuffer.write('}');
            writer.addObject(0, tableBuffer);
        }
        // Resets the row counter and clears pending spans so that nothing from this table carries
        // over into a later use.
        this.currentRow = 0;
        tableBuffer = null;
        spanTracker.clear();
    }

    /**
     * Starts a new row.
     */
    public void beginRow() {
        // The row start uses the table origin and the height of the current row, so currentRow
        // must stay below rowHeights.length.
        rowWriter.writeRowStart(currentRow, tableX, tableY, 0, rowHeights[currentRow]);
    }

    /**
     * Ends a row.
     */
    public void endRow() {
        // Flushes the span cells the queue still holds up to the position (currentRow + 1, column
        // 0), before the row is closed.
        spanTracker.flushPendingCells(currentRow + 1, 0);
        // RTF expects the cell definitions of a row before its paragraphs, so cellBuffer is copied
        // first and the row end comes last.
        cellBuffer.writeTo(tableBuffer);
        rowBuffer.writeTo(tableBuffer);
        rowWriter.writeRowEnd();
        // Both buffers are emptied so the next row starts with no leftover cells.
        cellBuffer.reset();
        rowBuffer.reset();
        currentRow++;
    }

    /**
     * write a table cell.
     *
     * @param column the column, not the cell index
     * @param row the row
     * @param colSpan width in columns
     * @param rowSpan height in rows
     * @param style the style
     * @param insets cell indents
     * @param textAngle the text rotation
     * @param vMergedTextLines currently not evaluated
     */
    public void writeCell( int column, int row, int colSpan, int rowSpan, final RenderTarget style, Insets insets, int textAngle, int vMergedTextLines ) {
        // Emits any pending span cells up to this row and column first, so cells keep their
        // left-to-right order within the row.
        spanTracker.flushPendingCells(row, column);
        // Right edge of the last spanned column; e.g. column 1 with colSpan 2 and edges {100, 150,
        // 220} gives 220.
        int x = columnEdges[column + colSpan - 1];
        // True when the cell's span reaches the final column, where the right border would
        // otherwise extend past the table edge.
        boolean lastCell = column + colSpan == columnEdges.length;
        if (lastCell && style.getRightStyle() != 0) {
            // do not draw the right border over the edge.
            x -= style.getRightLineWidth();
        }
        RowSpanCell item = new RowSpanCell(row, column, colSpan, rowSpan, x, style, false);
        // Only cells taller than one row are queued for the rows below.
        if (rowSpan > 1) {
            spanTracker.addSpanCells(item);
        }
        // The cell definition goes into cellBuffer, and the paragraph part of the cell goes into
        // rowBuffer below.
        item.writeSpanCell(cellBuffer, writer, textAngle);

        rowBuffer.write(RtfUtils.paragraphStartCode);
        rowBuffer.write(intblTag);
        int leftIndent = 0;
        int rightIndent = 0;
        // Null insets mean both indents are 0.
        if (insets != null) {
            leftIndent = insets.left;
            rightIndent = insets.right;
        }
        // Integer.MIN_VALUE suppresses the line spacing code, because writeCellProperties writes
        // it only for values above 0.
        writeCellProperties(rowBuffer, style, leftIndent, rightIndent, Integer.MIN_VALUE);
    }

    /**
     * Writes optional line spacing, the left and right indents in \lin and \rin, and the
     * background color as a \cbpat index.
     */
    private void writeCellProperties( MemoryStream text, RenderTarget style, int leftIndent, int rightIndent, int lineSpacing ) {
        if (lineSpacing > 0) {
            text.write(RtfTextWriter.lineSpacingCode);
            text.writeIntAsString(lineSpacing);
        }
        text.write(RtfTableWriter.linTag);
        text.writeIntAsString(leftIndent);
        text.write(RtfTableWriter.rinTag);
        text.writeIntAsString(rightIndent);

        // A fully transparent back color becomes -1, a partly transparent one becomes 0 and an
        // opaque one keeps its RGB part.
        int bgARGB = RtfColorTable.getOpaqueRgb(style.getBackColor());
        text.write(RtfColorTable.cbPatTag);
        // Opaque and partly transparent colors are looked up or added; a transparent color is
        // passed as -1 with the auto color disallowed.
        if (bgARGB != -1) {
            text.writeIntAsString(writer.getTextWriter().getColorIndexOrAdd(bgARGB));
        } else {
            text.writeIntAsString(writer.getTextWriter().getColorIndex(bgARGB, false));
        }
    }

    /**
     * Writes the end of a table cell.
     *
     * <pre>
     * {@code
     * \pard \intbl\cell
     * }
     * </pre>
     *
     * @param text the current text stream
     */
    public static void writeEndOfCell( MemoryStream text ) {
        // Paragraph start, \intbl and \cell: this closes the content of a cell started by
        // writeCell.
        text.write(RtfUtils.paragraphStartCode);
        text.write(intblTag);
        text.write(cellTag);
    }

    /**
     * Gets a stream, which preserves the last written cell.
     *
     * @return the {@link MemoryStream}
     */
    public MemoryStream getCellBuffer() {
        return cellBuffer;
    }

    /**
     * Gets a stream, which preserves the last written row.
     *
     * @return the {@link MemoryStream}
     */
    public MemoryStream getRowBuffer() {
        return rowBuffer;
    }

    /**
     * Gets the right end of each column.
     *
     * @return the column edges in points; starting from left.
     */
    public int[] getColumnEdges() {
        return columnEdges;
    }

    /**
     * Write the borders for the complete table: the top lines of the rows, the bottom line of the last row,
     * the left lines of the columns and the right line of the last column.
     * <br><br>Still does not support different border width's in one line.
     *
     * @param cellTable Table of cell definition.
     * @param mem the shapes of the borders are written to this stream
     */
    public void writeBorders( RowSpanCell[][] cellTable, MemoryStream mem ) {
        // A null grid draws nothing.
        if (cellTable == null) {
            return;
        }
        RenderTarget style;
        int width = 0;
        // line, width and color describe the pending run of border; lineStart and lineStop are its
        // extent along the current edge.
        int color = -1;
        int lineStart;
        int lineStop;
        int offs = 0;
        int offs2 = 0;
        int y = 0;
        int line = 0;
        int currentColor;
        int currentWidth;
        int currentLine;
        int lineSkip = 1;
        int colSkip = 1;
        int lastRowOffs = 0;
        int lastColOffs = 0;

        // write all horizontal lines (top) -------------------------------
        for( int row = 0; row < rowHeights.length; row++ ) {
            // A row with no cell in column 0 draws no top line but still moves y down by the row
            // height.
            if (cellTable[row][0] == null) {
                y += rowHeights[row];
                continue;
            }
            lineSkip = cellTable[row][0].getRowSpan();
            if (cellTable[row][0].getStyle() != null) {
                lineStart = 0;
                lineStop = 0;
                int lastUnmergedColumnIndex = 0;
                offs = getBorderWidth("Top", row, 0, cellTable) / 2;
                // The column index moves by the span of the last cell read, so merged cells are
                // visited only once.
                for( int column = 0; column < columnEdges.length; column += colSkip ) {
                    if (cellTable[row][column] == null) {
                        continue;
                    }
                    colSkip = cellTable[row][column].getColSpan();
                    style = cellTable[row][column].getStyle();

                    if (style != null) {
                        currentWidth = style.getTopLineWidth();
                        currentColor = style.getTopBorderColor();
                        currentLine = style.getTopStyle();

                        // The first cell seeds the pending run with its own top style, width and
                        // color.
                        if (column == 0) {
                            line = currentLine;
                            width = currentWidth;
                            color = currentColor;
                        }

                        boolean isMergeHead = cellTable[row][column].isMergeHead();
                        // A run breaks on a change of line style or color, or at a merge head; a
                        // change of width alone does not break it.
                        if (currentLine != line || currentColor != color || isMergeHead) {
                            int len = lineStop - lineStart;
                            // A merge head with no pending run moves the start of the next run to
                            // the merge head's right edge, drawing nothing.
                            if (isMergeHead && len == 0) {
                                // no pending line: the next line starts behind the merge head
                                lineStart = columnEdges[column + colSkip - 1];
                                lineStop = columnEdges[column + colSkip - 1];
                                continue;
                            }
                            if (len > 0) {
                                // A pending run is drawn only with a line style other than 0, a
                                // color other than -1 and a positive width.
                                if (line != 0 && color != -1 && width > 0) {
                                    // The line moves down by half the top border width of the cell
                                    // at this column, so a thick line stays centered on the edge.
                                    offs2 = getBorderWidth("Top", row, column, cellTable) / 2;
                                    RtfShapeWriter.writeSimpleLine(tableX + lineStart, tableY + y + offs2,
                                            len, lastRowOffs, line, width, color, writer, mem);
                                }
                            }

                            lastUnmergedColumnIndex = column + colSkip;
                            line = currentLine;
                            width = currentWidth;
                            color = currentColor;

                            // A new run starts at 0 for column 0, behind a merge head, or at the
                            // cell's left edge; e.g. column 2 spanning 1 with edges {100, 150,
                            // 220} runs from 150 to 220.
                            if (column == 0) {
                                lineStart = 0;
                                lineStop = 0;
                            } else if (isMergeHead) {
                                lineStart = columnEdges[column + colSkip - 1];
                                lineStop = columnEdges[column + colSkip - 1];
                            } else {
                                lineStart = columnEdges[column - 1];
                                lineStop = columnEdges[column + colSkip - 1];
                            }
                        } else {
                            // Same style and color: the run grows to the right edge of this cell.
                            lineStop = columnEdges[column + colSkip - 1];
                        }
                    }
                }

                // write last line -------------------------------
                offs2 = getBorderWidth("Top", row, lastUnmergedColumnIndex, cellTable) / 2;
                RtfShapeWriter.writeSimpleLine(tableX + lineStart, tableY + y + offs2,
                        lineStop - lineStart, lastRowOffs, line, width, color, writer, mem);
                // next line ----------------------------
                lastRowOffs = 0;
                y += rowHeights[row];
            }
        }

        // write all horizontal lines (bottom) -------------------------------
        int lastRow = rowHeights.length - 1;
        // The bottom edge uses only the last row; y now holds the summed heights of the rows
        // passed above.
        colSkip = 1;
        lastRowOffs = 0;
        lineStart = 0;
        lineStop = 0;
        int lastHorLineRow = lastRow;
        int lastHorLineColumn = 0;

        for( int column = 0; column < columnEdges.length; column += colSkip ) {
            if (cellTable[lastRow][column] == null) {
                continue;
            }
            colSkip = cellTable[lastRow][column].getColSpan();
            style = cellTable[lastRow][column].getStyle();

            if (style != null) {
                currentWidth = style.getBottomLineWidth();
                currentColor = style.getBottomBorderColor();
                currentLine = style.getBottomStyle();

                if (column == 0) {
                    line = currentLine;
                    width = currentWidth;
                    color = currentColor;
                }

                // Bottom runs break only on a change of style or color; merge heads are not
                // checked here.
                if (currentLine != line || currentColor != color) {
                    if (line != 0 && color != -1 && width > 0) {
                        int len = lineStop - lineStart;
                        offs2 = getBorderWidth("Bottom", lastHorLineRow, lastHorLineColumn, cellTable) / 2;
                        // The line is raised by half the bottom border width so it stays inside
                        // the last row.
                        RtfShapeWriter.writeSimpleLine(tableX + lineStart, tableY + y - offs2,
                                len, lastRowOffs, line, width, color, writer, mem);
                    }
                    line = currentLine;
                    width = currentWidth;
                    color = currentColor;

                    if (column == 0) {
                        lineStart = 0;
                    } else {
                        lineStart = columnEdges[column - 1];
                    }

                    lineStop = columnEdges[column + colSkip - 1];
                    lastHorLineRow = lastRow;
                    lastHorLineColumn = column;
                } else {
                    lineStop = columnEdges[column + colSkip - 1];
                }
            }
        }

        // Writes the final bottom run that the loop left pending.
        offs2 = getBorderWidth("Bottom", lastHorLineRow, lastHorLineColumn, cellTable) / 2;
        RtfShapeWriter.writeSimpleLine(tableX + lineStart, tableY + y - offs2,
                lineStop - lineStart, lastRowOffs, line, width, color, writer, mem);
        // write all vertical lines -------------------------------
        line = 0;
        width = 0;
        color = -1;
        lastColOffs = 0;
        lastRowOffs = 0;

        // Each column draws its left border down the table; lastColOffs is the column's left edge,
        // 0 for the first column.
        for( int column = 0; column < columnEdges.length; column++ ) {
            if (cellTable[0][column] == null) {
                continue;
            }
            if (column > 0) {
                lastColOffs = columnEdges[column - 1];
            }

            if (cellTable[0][column].getStyle() != null) {
                lineStart = 0;
                lineStop = 0;
                // height of the merge heads since the last change of the line
                int mergedHeight = 0;
                lastRowOffs = 0;
                lineSkip = 1;

                // Half the left border width shifts the line to the right; column 0 reads the
                // width from row 1, other columns from row 0.
                offs = getBorderWidth("Left", column == 0 ? 1 : 0, column, cellTable) / 2;
                for( int row = 0; row < rowHeights.length; row += lineSkip ) {
                    // A gap with no cell moves the start down by the heights of lineSkip rows,
                    // using the span of the last cell read.
                    if (cellTable[row][column] == null) {
                        for( int i = 0; i < lineSkip; i++ ) {
                            lineStart += rowHeights[row + i];
                        }
                        continue;
                    } else {
                        // The row index jumps by this cell's row span, so a cell spanning rows is
                        // handled once.
                        lineSkip = cellTable[row][column].getRowSpan();
                        style = cellTable[row][column].getStyle();
                        if (style != null) {
                            currentWidth = style.getLeftLineWidth();
                            currentColor = style.getLeftBorderColor();
                            currentLine = style.getLeftStyle();
                            if (row == 0) {
                                line = currentLine;
                                width = currentWidth;
                                color = currentColor;
                            }
                        } else {
                            continue;
                        }
                    }

                    boolean isMergeHead = cellTable[row][column].isMergeHead();
                    if (currentLine != line || currentColor != color || isMergeHead) {
                        // mergedHeight adds up the heights of the rows a merge head covers, so the
                        // next segment can start below them.
                        if (isMergeHead) {
                            int col = 0;
                            while( col < lineSkip ) {
                                mergedHeight += rowHeights[row + col];
                                col++;
                            }
                        }
                        // A pending segment is drawn only after row 0, with a positive height and
                        // a visible style, color and width.
                        if (lineStop > 0) {
                            if (row > 0) {
                                if (line != 0 && color != -1 && width > 0) {
                                    RtfShapeWriter.writeSimpleLine(tableX + lastColOffs + offs, tableY + lineStart + lastRowOffs,
                                            0, lineStop, line, width, color, writer, mem);
                                }
                            }
                        }
                        line = currentLine;
                        width = currentWidth;
                        color = currentColor;

                        // In row 0 a segment starts below a merge head or after the previous
                        // height; later rows move down by the finished segment and the merge
                        // head's rows.
                        if (row == 0) {
                            lineStart = 0;
                            if (isMergeHead) {
                                lineStart += mergedHeight;
                            } else {
                                lineStart += lineStop;
                            }
                        } else {
                            lineStart += lineStop;
                            if (isMergeHead) {
                                int col = 0;
                                while( col < lineSkip ) {
                                    lineStart += rowHeights[row + col];
                                    col++;
                                }
                            }
                            // Starts the segment lower by half the top border width of this cell,
                            // so it meets the horizontal line.
                            lastRowOffs = getBorderWidth("Top", row, column, cellTable) / 2;
                        }
                        // A merge head leaves the new segment empty; other cells start it with
                        // their own spanned height and clear mergedHeight.
                        if (isMergeHead) {
                            lineStop = 0;
                        } else {
                            lineStop = 0;
                            int col = 0;
                            while( col < lineSkip ) {
                                lineStop += rowHeights[row + col];
                                col++;
                            }
                            mergedHeight = 0;
                        }
                    } else {
                        // Same style and color: the segment grows by the heights of the rows this
                        // cell spans.
                        int col = 0;
                        while( col < lineSkip ) {
                            lineStop += rowHeights[row + col];
                            col++;
                        }
                    }
                }

                // write last line -------------------------------
                if (lineStop > 0 && line != 0 && color != -1 && width > 0) {
                    RtfShapeWriter.writeSimpleLine(tableX + lastColOffs + offs, tableY + lineStart + lastRowOffs,
                            0, lineStop - lastRowOffs, line, width, color, writer, mem);
                }
            }
        }

        int lastRowIndex = rowHeights.length - 1;
        int lastColumnIndex = columnEdges.length - 1;
        // right border
        lastColOffs = columnEdges[lastColumnIndex];
        offs = getBorderWidth("Right", lastRowIndex, lastColumnIndex, cellTable) / 2;
        int len = 0;
        lineStart = 0;
        lineStop = 0;
        lineSkip = 1;
        for( int row = 0; row < rowHeights.length; row += lineSkip ) {
            if (cellTable[row][lastColumnIndex] == null) {
                continue;
            }
            lineSkip = cellTable[row][lastColumnIndex].getRowSpan();
            style = cellTable[row][lastColumnIndex].getStyle();
            if (style != null) {
                currentWidth = style.getRightLineWidth();
                currentColor = style.getRightBorderColor();
                currentLine = style.getRightStyle();
                if (row == 0) {
                    line = currentLine;
                    width = currentWidth;
                    color = currentColor;
                }
            } else {
                continue;
            }

            // Right border segments break only on a change of style or color, and only segments
            // after row 0 are drawn inside the loop.
            if (currentLine != line || currentColor != color) {
                if (row > 0) {
                    if (line != 0 && color != -1 && width > 0) {
                        RtfShapeWriter.writeSimpleLine(tableX + lastColOffs - offs, tableY + lineStart,
                                len, lineStop, line, width, color, writer, mem);
                    }
                }
                line = currentLine;
                width = currentWidth;
                color = currentColor;
                // A new segment starts at 0 in row 0, or below the finished one, and covers the
                // heights of the cell's spanned rows.
                if (row == 0) {
                    lineStart = 0;
                } else {
                    lineStart += lineStop;
                }
                lineStop = 0;
                for( int i = 0; i < lineSkip; i++ ) {
                    lineStop += rowHeights[row + i];
                }
            } else {
                for( int i = 0; i < lineSkip; i++ ) {
                    lineStop += rowHeights[row + i];
                }
            }
        }
        // Writes the final right border segment that the loop left pending.
        RtfShapeWriter.writeSimpleLine(tableX + lastColOffs - offs, tableY + lineStart,
                len, lineStop, line, width, color, writer, mem);
    }

    /**
     * Returns the width of the named side only when that side has a style above 0 and a color
     * other than -1; out-of-range indices, a null cell, a null style or an unknown side name give
     * 0. Callers halve it, e.g. a top width of 20 shifts a line by 10.
     */
    static int getBorderWidth( String borderEnum, int row, int col, RowSpanCell[][] table ) {
        if (table != null && table.length - 1 >= row && table[0].length - 1 >= col && table[row][col] != null) {
            RenderTarget style = table[row][col].getStyle();
            if (style == null) {
                return 0;
            }

            BorderSide side = BorderSide.Default;
            // A name that matches no constant keeps Default, which falls through to a result of 0.
            try {
                side = BorderSide.valueOf(borderEnum);
            } catch( IllegalArgumentException ex ) {// use Default
            }
            switch( side ) {
                case Top:
                    if (style.getTopStyle() > 0 && style.getTopBorderColor() != -1) {
                        return style.getTopLineWidth();
                    }
                    break;
                case Bottom:
                    if (style.getBottomStyle() > 0 && style.getBottomBorderColor() != -1) {
                        return style.getBottomLineWidth();
                    }
                    break;
                case Left:
                    if (style.getLeftStyle() > 0 && style.getLeftBorderColor() != -1) {
                        return style.getLeftLineWidth();
                    }
                    break;
                case Right:
                    if (style.getRightStyle() > 0 && style.getRightBorderColor() != -1) {
                        return style.getRightLineWidth();
                    }
                    break;
                default:
                    break;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Maps the side names passed as strings to the four style getters; Default matches none of
     * them.
     */
    private static enum BorderSide {
        Default, Left, Right, Top, Bottom;
    }
}
