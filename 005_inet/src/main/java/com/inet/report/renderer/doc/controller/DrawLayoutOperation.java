package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.renderer.doc.GraphicRenderer;

/**
 * A single call to {@link GraphicRenderer#drawElementBox(LayoutChunk, int, int, int)}
 */
public class DrawLayoutOperation extends FixedLayoutOperation
{

    /**
     * All fields are final, so unlike the box operations this one cannot be moved after creation.
     */
    private final LayoutChunk layout;

    private final int x;

    private final int y;

    private final int offset;

    /**
     * Creates a new instance
     *
     * @param layout
     * @param x
     * @param y
     * @param offset
     */
    public DrawLayoutOperation( LayoutChunk layout, int x, int y, int offset )
    {
        this.layout = layout;
        this.x = x;
        this.y = y;
        this.offset = offset;
    }

    @Override
    void apply( GraphicRenderer document ) throws ReportException
    {
        // The chunk is stored by reference, so changes made to it before apply show up in the
        // drawing.
        document.drawElementBox( layout, x, y, offset );
    }

    /**
     * @return the layout
     */
    public LayoutChunk getLayout()
    {
        return layout;
    }
}
