package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.ReportRenderContext;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.util.MemoryStream;

/**
 * Stores the row span for a crosstab cell. All other data is shared
 * with the parent class of this.
 */
public class MergeStartCell extends ReportCrossTabCell {

    private final int rowSpan;

    /**
     * @param rowIndex row of this cell
     * @param colIndex column of this cell
     * @param rowSpan number of spanned rows
     * @param width width of the cell
     * @param style the style of the cell
     */
    public MergeStartCell(int rowIndex, int colIndex, int pos, int rowSpan, int width, RenderTarget style) {
        super(rowIndex, colIndex, width, style);
        this.rowSpan = rowSpan;
    }

    /**
     * @return the number of row spanned by this cell
     */
    int getRowSpan() {
        return rowSpan;
    }

    @Override
    public boolean hasTopBorder() {
        return true;
    }

    @Override
    public boolean hasBottomBorder() {
        // With a span, the bottom border belongs to the last MergedCell of the span.
        return rowSpan == 1;
    }

    public void writeCell(MemoryStream s, ReportRenderContext ctx, int rotationAngle) {
        // cell merging of the first cell
        if (rowSpan > 1) {
            // Only a cell spanning more than one row opens a vertical merge. A single-row cell is
            // written as a plain cell.
            s.writeASCII("\\clvmgf");
        }
        // vertical center always applied
        s.write(vertAlignCenterCode);
        writeBorders(ctx, s);
        // rotation, if any
        switch (rotationAngle) {
            case 90:
            s.write(textBottomToTopCode);
            break;
            case 270:
            s.write(textTopToBottomCode);
            break;
            // Any angle other than 90 or 270, including 0, writes left-to-right text.
            default:
            s.write(textLeftToRightCode);
            break;
        }
        writeCellWidth(s);
    }

}
