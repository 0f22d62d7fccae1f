package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.rtf.RtfWriteContext;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A MergedCell is a cell that represents a whole matrix range within a crosstab. This means, this may be a normal,
 * unmerged cell, a cell that is horizontally merged, a cell that is vertically merged, or a cell that is both cell
 * merged and vertically merged.
 * <br>
 * In context of an RTF crosstab, be aware that the different merging types have different characteristics. Cells that
 * horizontally merge cells to the right are based on the <code>\cellx</code> command, which defines a cell and its
 * right-side boundary. Cells that vertically merge cells to the bottom are based on <code>\clvmgf</code>, which starts
 * a partially wide cell, and several following cells with <code>\clvmrg</code> command are continued on the following
 * rows.
 * <br>
 * 
 */
public class MergedCell extends CrosstabCell {

    private final int rowSpan;

    private final int colSpan;

    /**
     * Stored for callers only; nothing in this class changes output based on it.
     */
    private boolean lastInGroup;

    /**
     * Creates a new MergedCell instance with the given width, row and column index and the cell's succession and
     * precedence cells merging behaviour.
     * 
     * @param row the row index of this cell.
     * @param column the column index of this cell.
     * @param colSpan The colSpan of this cell.
     * @param rowSpan The rowSpan of this cell.
     * @param width The cell's width in twips.
     * @param format The cell format. Must not be null.
     * @param lastInGroup Set it to <code>true</code>, if this cell is the last cell within a cell group, if there is
     *            grouping going on.
     */
    public MergedCell(int row, int column, int colSpan, int rowSpan, int width, @Nonnull CellFormat format, boolean
            lastInGroup) {
        super(row, column, width, format);
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.lastInGroup = lastInGroup;
    }

    /**
     * Returns the number of vertical rows that this cell spans.
     * 
     * @return The row span, i.e. the cell's height, depending on underlying row heights. A normal, unmerged cell spans
     *         just one row.
     */
    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Returns the number of horizontal columns this cell spans.
     * 
     * @return the colSpan, i.e. the cell's width, depending on the underlying cell widths. A normal, unmerged cell
     *         spans one column.
     */
    public int getColSpan() {
        return colSpan;
    }

    /**
     * Determines if this cell is the last cell within a cell group or not.
     * 
     * @return <code>true</code> if this cell is the last cell within a cell group.
     */
    public boolean isLastInGroup() {
        return lastInGroup;
    }

    @Override
    public boolean drawsTopBorder() {
        // The top border is generally drawn.
        return true;
    }

    /**
     * With rowSpan greater than 1 the last continuation draws the bottom edge instead.
     */
    @Override
    public boolean drawsBottomBorder() {
        // the bottom border is only drawn if the cell does not have continuations.
        return rowSpan == 1;
    }

    /**
     * Draw the cell into an RTF file opened with the given stream.
     * <br>
     * 
     * @param stream The MemoryStream to write into. Must not be null.
     * @param context RTF write context for applying borders etc. Must not be null.
     * @param textDirection The text direction required. Horizontal cells have 0\u00B0 orientation, vertical cells 90 or
     *            270\u00B0.
     */
    public void writeCell(@Nonnull MemoryStream stream, @Nonnull RtfWriteContext context, int textDirection) {
        // \clvmgf opens a vertical merge that the following \clvmrg cells continue; a span of 1
        // needs no merge tag.
        if (rowSpan > 1) {
            stream.writeASCII("\\clvmgf");
        }

        // Cell properties must all precede \cellx, which closes the definition of this cell.
        stream.write(VERT_ALIGN_CENTER);
        writeBorders(context, stream);

        // text flow according to the text direction
        switch (textDirection) {
        case 90:
            stream.write(MergedCell.TEXT_BTLR);
            break;
        case 270:
            stream.write(MergedCell.TEXT_TBRL);
            break;
        default:
            stream.write(MergedCell.TEXT_LRTB);
        }
        writeCellX(stream);
    }
}
