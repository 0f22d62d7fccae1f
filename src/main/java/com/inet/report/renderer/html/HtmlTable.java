/*
 * Writes one HTML table into a MemoryStream, converting the layout's twip sizes to pixels at 15
 * twips per pixel. The constructor opens an optional link, writes the table tag with its optional
 * margin, title, width and class, and then the colgroup. Callers then call beginRow, beginCell and
 * finishCell for each cell, finishRow, and finally finishTable. Each beginRow moves to the next
 * row height, so rows must be begun in order. beginCell works out the cell size from its spans and
 * keeps right and bottom borders only on the last column and last row. It then opens a text box in
 * the layout for the content, which finishCell closes together with any extra wrapper opened for
 * rotated text.
 */
package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.util.MemoryStream;

import java.awt.Insets;

import javax.annotation.Nonnull;

public class HtmlTable {

    @Nonnull
    private MemoryStream tableStream;

    @Nonnull
    private HtmlStyledLayout layout;

    /**
     * Twip sizes are kept only for toString; all output uses the pixel arrays.
     */
    private int[] columnWidthsTwips;

    private int[] rowHeightsTwips;

    @Nonnull
    private int[] columnWidthsPx;

    @Nonnull
    private int[] rowHeightsPx;

    /**
     * Starts at -1 so the first beginRow uses row 0.
     */
    private int rowIndex = -1;

    private String cellUrl;

    private String tableUrl;

    /**
     * Set by beginCell for rotated text taller than wide; finishCell writes the closing div and
     * clears it.
     */
    private boolean writeExtraDiv;

    /**
     * Set by beginCell for rotated text wider than tall; finishCell ends the outer text box and
     * clears it.
     */
    private boolean writeExtraFrame;

    public HtmlTable(@Nonnull HtmlStyledLayout layout, @Nonnull MemoryStream tableStream, @Nonnull int[] columnWidthsTwips, @Nonnull int[] rowHeightsTwips, Adornment tableAdornment,
            boolean writeExplicitWidth, String tableUrl, String htmlTitle, int indentTwips) {
        this.layout = layout;
        this.tableStream = tableStream;
        this.tableUrl = tableUrl;
        this.columnWidthsTwips = columnWidthsTwips;
        this.rowHeightsTwips = rowHeightsTwips;

        // compute the pixel values from twips
        int columnAndTableWidth = 0;
        if (columnWidthsTwips != null) {
            columnWidthsPx = new int[columnWidthsTwips.length];
            for (int i = 0; i < columnWidthsTwips.length; i++) {
                columnWidthsPx[i] = HtmlUtils.twipsToPixel(columnWidthsTwips[i]);
                columnAndTableWidth += columnWidthsPx[i];
            }
        }
        if (rowHeightsTwips != null) {
            rowHeightsPx = new int[rowHeightsTwips.length];
            for (int i = 0; i < rowHeightsTwips.length; i++) {
                rowHeightsPx[i] = HtmlUtils.twipsToPixel(rowHeightsTwips[i]);
            }

        }

        // start the <a href="" tag
        if (tableUrl != null) {
            // The whole table is wrapped in a link; finishTable writes the matching </a>.
            layout.startURL(tableUrl, this.tableStream);
        }

        this.tableStream.writeASCII("<table cellspacing=\"0\" cellpadding=\"0\"");
        if (indentTwips != 0) {
            this.tableStream.writeASCII(" style=\"margin-left:");
            // Indent becomes a left margin in pixels, e.g. 300 twips give 20px.
            int pxIndent = HtmlUtils.twipsToPixel(indentTwips);
            this.tableStream.writeIntAsString(pxIndent);
            this.tableStream.writeASCII("px;\"");
        }
        if (htmlTitle != null) {
            this.tableStream.writeASCII(" title=\"");
            this.tableStream.writeUTF8(htmlTitle);
            this.tableStream.write('\"');
        }
        if (writeExplicitWidth) {
            this.tableStream.writeASCII(" style=\"");
            HtmlStyleWriter.writeIntegerStyleAttribute("width", columnAndTableWidth, true, this.tableStream, false);
            this.tableStream.writeASCII("\"");
        }
        if (tableAdornment != null) {
            String style = layout.getAdornmentStyleID(tableAdornment);
            this.tableStream.writeASCII(" class=\"" + style + "\"");
        }
        this.tableStream.writeASCII(">");

        //write the table columns
        if (this.columnWidthsPx != null) {
            this.tableStream.writeASCII("<colgroup>");
            for (int i = 0; i < this.columnWidthsPx.length; i++) {
                this.tableStream.writeASCII("<col width=\"");
                this.tableStream.writeIntAsString(this.columnWidthsPx[i]);
                this.tableStream.write(HtmlUtils.PXL);
                this.tableStream.write('\"');
                this.tableStream.write('/');
                this.tableStream.write('>');
                this.tableStream.write('\n');
            }
            this.tableStream.writeASCII("</colgroup>");
        }
    }

    @Nonnull
    public MemoryStream getTableStream() {
        return tableStream;
    }

    public void beginRow() {
        tableStream.writeASCII("<tr"
                               + " style=\"height:");
        rowIndex++;
        // Uses the height of the row just reached; calling beginRow more often than there are row
        // heights throws ArrayIndexOutOfBoundsException.
        tableStream.writeIntAsString(rowHeightsPx[rowIndex]);
        tableStream.write(HtmlUtils.PXL);
        tableStream.writeASCII("\">");
    }

    void beginCell(int col,
                   int row,
                   int cellColSpan,
                   int cellRowSpan,
                   CellAdornment cellAdornment,
                   Adornment contentAdornment,
                   Insets innerIndents,
                   int textRotation,
                   int wrapMode,
                   String target,
                   String title) {

        tableStream.writeASCII("<td");

        int tableCellHeightPx = 0;
        int tableCellWidthPx = 0;
        // Spanned rows and columns are summed in pixels, e.g. rows of 20 and 30 px with rowspan 2
        // give 50 px, which is 750 twips below.
        for (int i = 0; i < cellRowSpan; i++) {
            tableCellHeightPx += rowHeightsPx[row + i];
        }
        if (columnWidthsPx != null) {
            for (int i = 0; i < cellColSpan; i++) {
                tableCellWidthPx += columnWidthsPx[col + i];
            }
        }

        // convert the pixel sizes back to twips
        int tableCellHeightTwips = tableCellHeightPx * HtmlUtils.TWIPS_PER_PIXEL_INT;
        int tableCellWidthTwips = tableCellWidthPx * HtmlUtils.TWIPS_PER_PIXEL_INT;

        // bring the cell adornment lines to a proper pixel values
        if (cellAdornment != null) {
            boolean isModified = false;
            int rightBorderStyle = cellAdornment.getRightStyle();
            int bottomBorderStyle = cellAdornment.getBottomStyle();
            int leftBorderWidth = cellAdornment.getLeftLineWidth();
            int rightBorderWidth = cellAdornment.getRightLineWidth();
            int topBorderWidth = cellAdornment.getTopLineWidth();
            int bottomBorderWidth = cellAdornment.getBottomLineWidth();
            // Present left and top borders are rounded to whole-pixel twips, e.g. 20 twips gives
            // round(1.33) = 1 px, so 15.
            if (cellAdornment.getLeftStyle() != 0) {
                leftBorderWidth = HtmlUtils.round(leftBorderWidth);
                isModified = true;
            }
            if (cellAdornment.getTopStyle() != 0) {
                topBorderWidth = HtmlUtils.round(topBorderWidth);
                isModified = true;
            }
            if (bottomBorderStyle != 0) {
                // A bottom border stays only when the cell reaches the last row; the right border
                // is handled the same way with the last column.
                if (!isInTheLastRow(row, cellRowSpan)) {
                    bottomBorderStyle = 0;
                    isModified = true;
                } else {
                    bottomBorderWidth = HtmlUtils.round(bottomBorderWidth);
                    isModified = true;
                }
            }
            if (rightBorderStyle != 0) {
                if (!isInTheLastColumn(col, cellColSpan)) {
                    rightBorderStyle = 0;
                    isModified = true;
                } else {
                    rightBorderWidth = HtmlUtils.round(rightBorderWidth);
                    isModified = true;
                }
            }
            if (isModified) {
                // A new CellAdornment is built; the one passed in is not changed.
                cellAdornment = new CellAdornment(cellAdornment.getTopStyle(), cellAdornment.getLeftStyle(), bottomBorderStyle, rightBorderStyle, topBorderWidth, leftBorderWidth,
                        bottomBorderWidth, rightBorderWidth, cellAdornment.getTopBorderColor(), cellAdornment.getLeftBorderColor(), cellAdornment.getBottomBorderColor(),
                        cellAdornment.getRightBorderColor(), cellAdornment.getBackColor());
            }
            String style = layout.getCellAdornmentStyleID(cellAdornment);
            tableStream.writeASCII(" class=\"" + style + "\"");
        }

        if (cellColSpan > 1) {
            tableStream.writeASCII(" colspan=\"");
            tableStream.writeIntAsString(cellColSpan);
            tableStream.write('\"');
        }
        if (cellRowSpan > 1) {
            tableStream.writeASCII(" rowspan=\"");
            tableStream.writeIntAsString(cellRowSpan);
            tableStream.write('\"');
        }
        tableStream.write('>');

        // by default use zero indents for cell content
        int leftIndentPx = (innerIndents != null) ? innerIndents.left : 0;
        int topIndentPx = (innerIndents != null) ? innerIndents.top : 0;
        int bottomIndentPx = (innerIndents != null) ? innerIndents.bottom : 0;
        int rightIndentPx = (innerIndents != null) ? innerIndents.right : 0;

        // round the indents to whole pixels
        if (innerIndents != null) {
            leftIndentPx = HtmlUtils.round(leftIndentPx);
            topIndentPx = HtmlUtils.round(topIndentPx);
            bottomIndentPx = HtmlUtils.round(bottomIndentPx);
            rightIndentPx = HtmlUtils.round(rightIndentPx);
        }

        int topBorderWidthPx = 0;
        int leftBorderWidthPx = 0;
        if (cellAdornment != null) {
            topBorderWidthPx = getLineWidth(cellAdornment.getTopStyle(), cellAdornment.getTopLineWidth());
            leftBorderWidthPx = getLineWidth(cellAdornment.getLeftStyle(), cellAdornment.getLeftLineWidth());
        }

        // Content area is the cell size minus the indents, e.g. 750 twips with top and bottom
        // indents of 30 leaves 690.
        int textHeightTwips = tableCellHeightTwips - topIndentPx - bottomIndentPx;
        int textWidthTwips = tableCellWidthTwips - leftIndentPx - rightIndentPx;

        // Offsets are measured from inside the top and left borders, so those border widths are
        // taken off.
        int textLeftOffsetPx = leftIndentPx - leftBorderWidthPx;
        int textTopOffsetPx = topIndentPx - topBorderWidthPx;

        if (cellAdornment != null) {
            // Right and bottom borders only take space where they were kept, on the last column or
            // row.
            if (isInTheLastColumn(col, cellColSpan)) {
                textWidthTwips -= getLineWidth(cellAdornment.getRightStyle(), cellAdornment.getRightLineWidth());
            }
            if (isInTheLastRow(row, cellRowSpan)) {
                textHeightTwips -= getLineWidth(cellAdornment.getBottomStyle(), cellAdornment.getBottomLineWidth());
            }
        }
        // Indents and borders larger than the cell clamp the content area to zero.
        if (textWidthTwips < 0) {
            textWidthTwips = 0;
        }
        if (textHeightTwips < 0) {
            textHeightTwips = 0;
        }

        if (textRotation == 90 || textRotation == 270) {
            // rotated text is placed with an inner DIV offset or a shared text box on the table
            textTopOffsetPx = (textTopOffsetPx + (textWidthTwips - textHeightTwips) / 2);
            if (textHeightTwips > textWidthTwips) {
                // Taller than wide: the content is wrapped in a div as wide as the cell's first
                // column alone, minus its left border.
                int cellWidthPx = columnWidthsPx[col];
                if (cellAdornment != null) {
                    cellWidthPx -= getLineWidth(cellAdornment.getLeftStyle(), cellAdornment.getLeftLineWidth());
                }
                tableStream.writeASCII("<div style=\"width:");
                tableStream.writeIntAsString(cellWidthPx);
                tableStream.writeASCII("px;");
                tableStream.writeASCII("\">");
                writeExtraDiv = true;
            }
            else if (textHeightTwips < textWidthTwips) {
                // Wider than tall: an outer text box is opened at the left offset, and the inner
                // box then starts at 0,0 inside it.
                layout.startTextBox(textLeftOffsetPx, 0, textWidthTwips, textHeightTwips, false, null, 0, 4,
                        null, null, false);
                writeExtraFrame = true;
                textTopOffsetPx = 0;
                textLeftOffsetPx = 0;
            }
        }
        // Content text box opened for every cell; finishCell ends it.
        layout.startTextBoxInCell(textLeftOffsetPx, textTopOffsetPx, textWidthTwips, textHeightTwips, contentAdornment, textRotation, wrapMode, target, title);
    }

    /**
     * Finishes previously started cell: text box.
     */
    void finishCell() {
        // Ends the content box first, before the wrappers, so closing runs in the reverse order of
        // opening.
        layout.endTextBox();

        // also finish the <a href> tag
        if (cellUrl != null) {
            cellUrl = null;
            layout.finishURL(tableStream);
        }

        if (writeExtraDiv) {
            writeExtraDiv = false;
            tableStream.writeASCII("</div>");
        }
        if (writeExtraFrame) {
            writeExtraFrame = false;
            layout.endTextBox();
        }
        tableStream.writeASCII("</td>");
    }

    public void finishRow() {
        tableStream.writeASCII("</tr>");
        HtmlDocumentWriter.makeNewLine(tableStream);
    }

    public void finishTable() {
        tableStream.writeASCII("</table>");
        // Closes the link opened in the constructor.
        if (tableUrl != null) {
            tableStream.writeASCII("</a>");
            tableUrl = null;
        }
        HtmlDocumentWriter.makeNewLine(tableStream);
    }

    private boolean isInTheLastRow(int rowIndex, int rowSpan) {
        // True when the span reaches the last row, e.g. row 2 with span 2 in a 4-row table.
        return rowIndex + rowSpan == rowHeightsPx.length;
    }

    private boolean isInTheLastColumn(int columnIndex, int columnSpan) {
        return columnIndex + columnSpan == columnWidthsPx.length;
    }

    /**
     * Style 2 triples the width, style 0 gives 0, and any other style keeps the width as given.
     */
    private int getLineWidth(int lineStyle, int width) {
        switch (lineStyle) {
        case 2:
            width *= 3;
            break;
        case 0:
            width = 0;
        }
        return width;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Columns: ");
        // Lists the raw twip sizes, comma separated, one line for columns and one for rows.
        for (int i = 0; i < columnWidthsTwips.length; i++) {
            if (i != 0)
                buffer.append(',');
            buffer.append(columnWidthsTwips[i]);
        }
        buffer.append("\n");
        buffer.append("Rows: ");
        for (int i = 0; i < rowHeightsTwips.length; i++) {
            if (i != 0)
                buffer.append(',');
            buffer.append(rowHeightsTwips[i]);
        }
        buffer.append("\n");
        return buffer.toString();
    }

    public void writeSimpleCellWithContent(MemoryStream buffer) {
        // Writes pre-rendered content into a top-aligned cell without spans, borders or a text
        // box.
        tableStream.writeASCII("<td style=\"vertical-align:top\">");
        buffer.writeTo(tableStream);
        tableStream.writeASCII("</td>");
    }

}
