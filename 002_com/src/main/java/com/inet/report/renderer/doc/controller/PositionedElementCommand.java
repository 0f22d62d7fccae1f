package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Command to draw a layout element at a position.
 */
public class PositionedElementCommand extends PageOperation
{
    private final LayoutChunk layoutElement;

    private final int x;

    private final int y;

    private final int flags;

    public PositionedElementCommand( LayoutChunk element, int x, int y, int flags )
    {
        this.layoutElement = element;
        this.x = x;
        this.y = y;
        this.flags = flags;
    }

    /**
     * Coordinates and flags go to drawLayout unchanged; all fields are final, so applying the
     * command again repeats the same call.
     */
    @Override
    void applyToPage( PageRenderer page ) throws ReportException
    {
        page.drawLayout( layoutElement, x, y, flags );
    }

    /**
     * Returns the layout element of this command.
     *
     * @return the element to handle
     */
    public LayoutChunk getElement()
    {
        return layoutElement;
    }
}
