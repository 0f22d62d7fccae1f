package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.RtfCrossTabWriter;
import com.inet.report.ReportRenderContext;
import com.inet.report.util.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Represents a merged cell. Its start cell is the top cell of a multiple spanned row range.
 * The MergedCell will be written in its related queue position to imitate the correct
 * sequence of RTF Cells according to the row/col position.
 */
public class MergedCell extends ReportCrossTabCell {

    private MergeStartCell span;


    /**
     * @param mc the corresponding merge start cell
     * @param rowOffs the row number offset of this cell
     */
    MergedCell(@Nonnull MergeStartCell mc, int rowOffs) {
        super(mc.getRow() + rowOffs, mc.getColumn(), mc.getWidth(), mc.getStyle());
        span = mc;
    }

    /**
     * Check it this cell precedes a certain position according to the cell position in row/col order.
     */
    boolean precedes(int row, int col) {
        // Row-major order: on the same row, this cell precedes only columns to its right.
        // Otherwise the smaller row precedes.
        if (getRow() == row) {
            return getColumn() < col;
        }
        return getRow() < row;
    }

    @Override
    public boolean hasTopBorder() {
        // Continuation cells sit below the start cell, so no border separates them.
        return false;
    }

    @Override
    public boolean hasBottomBorder() {
        // Only the last row of the span gets a bottom border. For example, a start at row 2 with
        // span 3 puts the border at row 4.
        return getRow() == span.getRow() + span.getRowSpan() - 1;
    }

    public void writeCell(@Nonnull MemoryStream s, @Nonnull ReportRenderContext ctx, int rotationAngle) {
        // Marks this cell as continuing the vertical merge above it.
        s.writeASCII("\\clvmrg");
        writeBorders(ctx, s);
        writeCellWidth(s);
    }

    /**
     * Ends the (empty) cell written by writeCell.
     */
    public void writeCellEnd(@Nonnull MemoryStream s) {
        RtfCrossTabWriter.writeEmptyCell(s);
    }

}
