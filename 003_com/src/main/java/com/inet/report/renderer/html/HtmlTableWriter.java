/*
 * Builds an HTML table in a private BinaryWriter that callers obtain through getWriter. The
 * constructor opens the table and writes the column widths, and callers then nest startRow,
 * startCell/endCell and endRow, with cell content written to the same writer between those calls,
 * before closing with endTable. The methods do not track the nesting, so tags are only balanced if
 * that call order is kept.
 */
package com.inet.report.renderer.html;

import com.inet.report.util.BinaryWriter;

public class HtmlTableWriter {

    private final BinaryWriter w = new BinaryWriter();

    HtmlTableWriter(int[] columns) {
        w.writeString("<table>");
        if (columns != null) {
            w.writeString("<colgroup>");
            // Column widths in twips are divided by 15 with truncation, so 1000 twips give a col
            // width of 66, while startRow rounds the same 1000 to 67.
            for (int i = 0; i < columns.length; i++) {
                final int columnWidth = columns[i];
                final int width = columnWidth / 15;
                w.writeString("<col width=\"");
                w.writeInt(width);
                w.write('"');
                w.write('>');
                w.write('\n');
            }
            w.writeString("</colgroup>");
        }
    }

    BinaryWriter getWriter() {
        return w;
    }

    void startRow(int height) {
        // twips to pixels, rounded
        final int h = (height + 7) / 15;
        w.writeString("<tr height=\"" + h + "\">");
    }

    /**
     * The class attribute is added only for a non-null tag, and colspan or rowspan appear only
     * when they are greater than 1, because a span of 1 is the HTML default.
     */
    void startCell(String tag, int colSpan, int rowSpan) {
        w.writeString("<td");
        if (tag != null) {
            w.writeString(" class=\"" + tag + "\"");
        }
        if (colSpan > 1) {
            w.writeString(" colspan=\"");
            w.writeInt(colSpan);
            w.write('"');
        }
        if (rowSpan > 1) {
            w.writeString(" rowspan=\"");
            w.writeInt(rowSpan);
            w.write('"');
        }
        w.write('>');
    }

    void endCell() {
        w.writeString("</td>");
    }

    void endRow() {
        w.writeString("</tr>");
        StyleSheetInstaller.newLine(w);
    }

    void endTable() {
        w.writeString("</table>");
        StyleSheetInstaller.newLine(w);
    }

}
