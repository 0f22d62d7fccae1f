package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Command to draw rectangle
 *
 */
public class DrawRectCommand extends BandCommand
{
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Adornment style;
    private final String url;
    private final String target;
    private final boolean filled;
    private boolean visible;

    /**
     * create a new instance
     *
     * @param x x position
     * @param y y position
     * @param width of text block
     * @param height of text block
     * @param style of the text block
     * @param url for the text block
     * @param target for the url
     * @param filled should the background be filled
     * @param visible is the block visible
     */
    protected DrawRectCommand( int x, int y, int width, int height, Adornment style, String url, String target,
                               boolean filled, boolean visible )
    {
        // The constructor is protected, so only subclasses or this package create instances.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.target = target;
        this.filled = filled;
        this.visible = visible;
    }


    @Override
    void paint( PaintingRenderer writer ) throws ReportException
    {
        // The rectangle goes to drawTextLinks with the filled and visible flags, which leaves
        // background filling and visibility to the renderer.
        writer.drawTextLinks( x, y, width, height, style, url, target, filled, visible );
    }
}
