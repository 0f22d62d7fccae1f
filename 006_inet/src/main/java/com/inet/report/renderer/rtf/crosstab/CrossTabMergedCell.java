package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.rtf.CrossTabWriter;
import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Cross tab cells that are merged into the cells above or below in a cross-tab.
 */
public class CrossTabMergedCell extends CrossTabCell
{

    /**
     * The parent cell.
     */
    private CrossTabHeaderCell header;

    /**
     * Creates an instance
     * 
     * @param header the parent header cell
     * @param index the index of this cell when counted from the parent cell
     */
    public CrossTabMergedCell( @Nonnull CrossTabHeaderCell header, int index )
    {
        // all merged cells start at the same column as the header
        super( header.getRow() + index, header.getColumn(), header.getWidth(), header.getCell() );
        this.header = header;
    }

    /**
     * Writes the cells part of this cell.
     * 
     * @param stream the stream to send output to
     * @param documentWriter the render context
     * @param index the index of this element within the merged cells
     */
    public void writeMergedCell( @Nonnull MemoryStream stream, @Nonnull RtfDocumentWriter documentWriter, int index )
    {
        // Marks this cell as a continuation of the vertical merge that the header opened with
        // \clvmgf.
        stream.writeASCII( "\\clvmrg" );
        writeBorders( documentWriter, stream );
        writeCellWidth( stream );
    }

    @Override
    public boolean hasBottomBorder()
    {
        // Only the last row of the span draws the bottom line; a header at row 3 with span 3 gives
        // merged rows 4 and 5, and only row 5 gets it.
        return getRow() == header.getRow() + header.getSpan() - 1;
    }

    @Override
    public boolean hasTopBorder()
    {
        // The top edge lies inside the merged block, so it never has a line.
        return false;
    }

    boolean isBefore( int row, int column )
    {
        // Row-major order; in the same row, a cell at the same column is not before.
        if( getRow() == row )
        {
            return getColumn() < column;
        }
        return getRow() < row;
    }

    /**
     * Writes the termination commands for the cells of this sequence.
     * 
     * @param stream the stream to send output to
     */
    void writeCellTerminator( @Nonnull MemoryStream stream )
    {
        CrossTabWriter.writeEnd( stream );
    }
}
