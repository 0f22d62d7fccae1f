package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.rtf.RtfBorderWriter;
import com.inet.report.renderer.rtf.RtfColorTable;
import com.inet.report.renderer.rtf.RtfWriteContext;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Base class for various types of cells contained in a crosstab row.
 * <br>
 * 
 */
abstract class CrosstabCell {

    private final static byte[] CLBRDR_L = BaseUtils.getBytes("\\clbrdrl");

    private final static byte[] CLBRDR_T = BaseUtils.getBytes("\\clbrdrt");

    private final static byte[] CLBRDR_R = BaseUtils.getBytes("\\clbrdrr");

    private final static byte[] CLBRDR_B = BaseUtils.getBytes("\\clbrdrb");

    final static byte[] VERT_ALIGN_CENTER = BaseUtils.getBytes("\\clvertalc");

    private final static byte[] CELL_BACK_PAT = BaseUtils.getBytes("\\clcbpat");

    private final static byte[] CELL_X = BaseUtils.getBytes("\\cellx");

    final static byte[] TEXT_LRTB = BaseUtils.getBytes("\\cltxlrtb");

    final static byte[] TEXT_BTLR = BaseUtils.getBytes("\\cltxbtlr");

    final static byte[] TEXT_TBRL = BaseUtils.getBytes("\\cltxtbrl");

    private final int row;

    private final int column;

    private final int width;

    @Nonnull
    private final CellFormat format;

    /**
     * Creates a new cell instance at the given position with the given width and format.
     *
     * @param row The row on which the cell is located. Zero-based.
     * @param column The column index of the cell. Zero-based.
     * @param width The cell width in twips.
     * @param format the cell's format
     */
    CrosstabCell(int row, int column, int width, @Nonnull CellFormat format) {
        this.row = row;
        this.column = column;
        this.width = width;
        this.format = format;
    }

    /**
     * Get the column index for this cell
     * 
     * @return the column index. Zero-based.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Get the row index for this cell
     * 
     * @return the row index. Zero-based.
     */
    public int getRow() {
        return row;
    }

    /**
     * Get the cell format
     *
     * @return the format. Not null.
     */
    @Nonnull
    public CellFormat getFormat() {
        return format;
    }

    /**
     * Write the borders and background color as needed.
     * 
     * @param context The RTF writing context. Must not be null.
     * @param stream The memory stream. Must not be null.
     */
    void writeBorders(@Nonnull RtfWriteContext context, @Nonnull MemoryStream stream) {

        // The top and bottom borders are only written if this cell draws them.
        int leftBorderWith = format.getLeftBorderWidth();
        // Whether the top or bottom edge belongs to this cell is decided by the subclass, so a
        // shared edge between vertically merged parts is written once.
        int topBorderWidth = drawsTopBorder() ? format.getTopBorderWidth() : 0;
        int rightBorderWidth = format.getRightBorderWidth();
        int bottomBorderWidth = drawsBottomBorder() ? format.getBottomBorderWidth() : 0;

        // A width of 0 means no border, and no border tag is emitted for that side.
        if (leftBorderWith != 0) {
            writeBorder(context, CLBRDR_L, leftBorderWith, format.getLeftBorderColor(), format.getLeftBorderStyle(), stream);
        }
        if (topBorderWidth != 0) {
            writeBorder(context, CLBRDR_T, topBorderWidth, format.getTopBorderColor(), format.getTopBorderStyle(), stream);
        }
        if (rightBorderWidth != 0) {
            writeBorder(context, CLBRDR_R, rightBorderWidth, format.getRightBorderColor(), format.getRightBorderStyle(), stream);
        }
        if (bottomBorderWidth != 0) {
            writeBorder(context, CLBRDR_B, bottomBorderWidth, format.getBottomBorderColor(), format.getBottomBorderStyle(), stream);
        }
        // -1 from getRtfColor means no background; then no \clcbpat is written and the color table
        // is left unchanged.
        int backgroundColor = RtfColorTable.getRtfColor(format.getBackColor());
        if (backgroundColor != -1) {
            stream.write(CELL_BACK_PAT);
            stream.writeIntAsString(context.getColorTable().getColorIndex(backgroundColor));
        }
    }

    /**
     * Writes one of the cell borders.
     * 
     * @param context The rtf write context. Must not be null.
     * @param border The border tag (with its backslash) to write. Must not be null.
     * @param spectrum The border width.
     * @param color The AWT color code for the border color
     * @param style The AWT border style for the border
     * @param stream The MemoryStream. Must not be null.
     */
    private void writeBorder(@Nonnull RtfWriteContext context, @Nonnull byte[] border, int spectrum,
                             int color, int style, @Nonnull MemoryStream stream) {
        int rtfColor = RtfColorTable.getRtfColor(color);
        // The color is registered in the color table even though the index is used only by the
        // border writer.
        int index = context.getColorTable().getColorIndex(rtfColor);

        stream.write(border);
        // Marks the context before writing so that any border-related output later depends on at
        // least one border having been emitted.
        context.markBorderUsed();
        RtfBorderWriter.writeBorder(stream, spectrum, index, style, true);
    }

    /**
     * Writes the cellx tag and value tag for the given formatted cell.
     * 
     * @param stream The MemoryStream. Must not be null.
     */
    void writeCellX(@Nonnull MemoryStream stream) {
        stream.write(CELL_X);
        // \cellx takes the right boundary of the cell, so width must hold that boundary value in
        // twips, not a per-cell width.
        stream.writeIntAsString(width);
        stream.write('\n');
    }

    /**
     * Determines if this cell draws the top border of its space. Dependending on merged cells etc., the top border of
     * this cell's logical area may be the same you get on painting the bottom border. So only one of the two should be
     * actually rendered, depending on what type of cell it is.
     * 
     * @return Dependent, whether the top edge of this cell's area should be drawn. 'true' means, this cell draws the
     *         top edge, and the bottom border of the above cell must then not be drawn anymore.
     */
    public abstract boolean drawsTopBorder();

    /**
     * Determines if this cell draws the bottom border of its space. Dependending on merged cells etc., the bottom
     * border of this cell's logical area may be the same you get on painting the top border. So only one of the two
     * should be actually rendered, depending on what type of cell it is.
     * 
     * @return Dependent, whether the bottom edge of this cell's area should be drawn. 'true' means, this cell draws the
     *         bottom edge, and the top border of the below cell must then not be drawn anymore.
     */
    public abstract boolean drawsBottomBorder();

    /**
     * Get the width of the cell in twips
     * 
     * @return The cell width.
     */
    int getWidth() {
        return width;

    }
}
