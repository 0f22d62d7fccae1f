package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.RtfSectionWriter;
import com.inet.report.renderer.rtf.RtfWriteContext;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A RowSpanContinuation is the part of a merged cell that is on a row below the origin row.
 * <br>
 * In RTF, this is described by the '\clvmrg' tag. However, the cell continuation lines do have drawable borders, and
 * these must be considered.
 * <br>
 * A continuation always has a previous continuation or the origin itself. What is differs from that one is its row and
 * that it must draw the lower border of the joint cell, if it is located on the lowermost row of the cell's row span.
 * <br>
 * 
 */
public class RowSpanContinuation extends CrosstabCell {

    private MergedCell origin;

    /**
     * Constructor for a merged cell continuation row. Width and format are assumed to be equal to the cell's origin.
     * What is not necessarily the case is the cell's row index, so this is specified via separate param.
     *
     * @param origin The origin cell of the single cell continuations, this one refers to. Must not be <code>null</code>.
     * @param rowOffset The current row continuation index. 1 means, this is the cell exactly one row downwards from the
     *            origin; a 2 would mean it is the cell right assigned to the cell beneath the origin, and so forth.
     */
    public RowSpanContinuation(@Nonnull MergedCell origin, int rowOffset) {
        // Width and format are taken from the origin, so a continuation keeps the origin's column
        // boundary and border styles.
        super(origin.getRow() + rowOffset, origin.getColumn(), origin.getWidth(), origin.getFormat());
        this.origin = origin;
    }

    /**
     * Draw this merged cell that is a continuation via 'clvmrg' from the row above.
     *
     * @param stream The stream to draw this cell into. Must not be <code>null</code>.
     * @param context The <code>RtfWriteContext</code> for writing the borders.
     * @param textDirection Ignored because vertical spanned cell continuations do not carry text anyway.
     */
    public void writeMergedCell(@Nonnull MemoryStream stream, @Nonnull RtfWriteContext context, int textDirection) {
        // \clvmrg joins this cell with the one above; it must come before the cell's \cellx so it
        // belongs to this cell definition.
        stream.writeASCII("\\clvmrg");
        writeBorders(context, stream);
        writeCellX(stream);
    }

    @Override
    public boolean drawsTopBorder() {
        // the top border is generally not drawn, the top is implicitly closed by the
        // border of the cell above.
        return false;
    }

    @Override
    public boolean drawsBottomBorder() {
        // A continuation will only draw the bottom border
        // if it is on the lowermost row spanned by the cell.
        return getRow() == origin.getRow() + origin.getRowSpan() - 1;
    }

    /**
     * Determines whether this cell lies before the given position.
     * 
     * @param row The current row position to compare with.
     * @param column The current column position to compare with.
     * @return <code>true</code> if this cell must be finished before the given cell.
     */
    boolean precedes( int row, int column ) {
        // Orders by row first, then by column within the same row.
        if( getRow() == row ) {
            return getColumn() < column;
        } else {
            return getRow() < row;
        }
    }

    /**
     * Writes the end of this cell to the given stream.
     * 
     * @param stream The MemoryStream. Must not be null.
     */
    void writeRowEnd( @Nonnull MemoryStream stream ) {
        RtfSectionWriter.writeCellEnd( stream );
    }
}
