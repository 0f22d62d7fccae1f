package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Command to draw an {@link LayoutChunk} to a {@link PaintingRenderer}
 *
 */
public class DrawElementCommand extends BandCommand
{
    private final LayoutChunk element;
    private final int x;
    private final int y;
    /**
     * The index is passed unchanged to drawLayoutElement.
     */
    private final int index;

    /**
     * Create new instance
     *
     * @param element to draw
     * @param x x position
     * @param y y position
     * @param index of the element
     */
    public DrawElementCommand( LayoutChunk element, int x, int y, int index )
    {
        this.element = element;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    @Override
    void paint( PaintingRenderer writer ) throws ReportException
    {
        // All fields are final, so repeated painting always draws the same element at the same
        // place.
        writer.drawLayoutElement( element, x, y, index );
    }

    /**
     * the layout element that this command draws
     *
     * @return the element
     */
    public LayoutChunk getElement()
    {
        return element;
    }
}
