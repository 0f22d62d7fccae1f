package com.inet.report.renderer.rtf.crosstab;

import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.rtf.RtfDocumentWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * A header cell.
 */
public class CrossTabHeaderCell extends CrossTabCell
{

    /**
     * The number of rows this header spans over.
     */
    private final int span;

    /**
     * Stored for callers; writeHeaderCell takes the direction as its own argument.
     */
    private final int textDirection;

    /**
     * Only stored and returned here.
     */
    private boolean mergeStart;

    /**
     * Creates an instance.
     * 
     * @param row         the start row
     * @param column      the start column
     * @param textDirection the start direction in degrees (0..360)
     * @param span        the number of rows this header spans over
     * @param width       the width of the cell
     * @param cell     the format of the header
     * @param mergeStart true if a new merge starts with this header, false if it extends the previous cells.
     */
    public CrossTabHeaderCell( int row, int column, int textDirection, int span, int width,
                               @Nonnull ExtendedAdornment cell, boolean mergeStart )
    {
        super( row, column, width, cell );
        this.span = span;
        this.textDirection = textDirection;
        this.mergeStart = mergeStart;
    }

    public int getSpan()
    {
        return span;
    }

    public int getTextDirection()
    {
        return textDirection;
    }

    public boolean isMergeStart()
    {
        return mergeStart;
    }

    @Override
    public boolean hasTopBorder()
    {
        return true;
    }

    @Override
    public boolean hasBottomBorder()
    {
        // With a span over several rows, the last merged cell draws the bottom line instead.
        return span == 1;
    }

    /**
     * Writes the cells part of this cell.
     * 
     * @param stream the stream to send output to
     * @param documentWriter the render context
     * @param f the text direction in degrees
     */
    public void writeHeaderCell( @Nonnull MemoryStream stream, @Nonnull RtfDocumentWriter documentWriter, int f )
    {
        // Only a header spanning several rows opens a vertical merge; its continuation cells write
        // \clvmrg.
        if( span > 1 )
        {
            stream.writeASCII( "\\clvmgf" );
        }
        stream.write( clVertAlignToken );
        writeBorders( documentWriter, stream );
        // 90 maps to bottom-to-top and 270 to top-to-bottom; any other value, including 0 and 180,
        // writes the default horizontal flow.
        switch( f )
        {
            case 90:
                stream.write( clTextBtLrToken );
                break;
            case 270:
                stream.write( clTextTbRlToken );
                break;
            default:
                stream.write( clTextLrTbToken );
                break;
        }

        // Must stay last, since \cellx closes the cell definition.
        writeCellWidth( stream );
    }
}
