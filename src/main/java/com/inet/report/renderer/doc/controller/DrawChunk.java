package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * An operation to draw text chunks.
 */
public class DrawChunk extends FixedLayoutOperation
{

    private final int align;

    private final int y;

    private final int x;

    private final Chunk chunk;

    /**
     * @see FixedLayout#drawChunk(Chunk, int, int, int)
     * @param chunk of text to draw.
     * @param x The left position.
     * @param y The bottom line of the text.
     * @param align is the horizontal alignment in the rect.
     */
    public DrawChunk( Chunk chunk, int x, int y, int align )
    {
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.align = align;
    }

    /**
     * The coordinates were fixed when the operation was built; later changes to the chunk still
     * show, because it is kept by reference.
     */
    @Override
    void draw( FixedLayout document ) throws ReportException
    {
        document.drawChunk( chunk, x, y, align );
    }

    /**
     * @return the chunk that this operation will draw.
     */
    public Chunk getChunk()
    {
        return chunk;
    }

}
