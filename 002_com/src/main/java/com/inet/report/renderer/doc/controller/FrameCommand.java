/*
 * Page operation that stores a rectangle, a border style, an optional link URL and target, and a
 * fill flag. It replays them as a single drawCellBorder call on the page renderer.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * This Command Renders a Frame, a.k.a Cell border.
 */
public class FrameCommand extends PageOperation
{
    private final int x;

    private final int y;

    private final int width;

    private final int height;

    private final BorderStyle renderState;

    /**
     * The url and target are forwarded as given, with no null check here.
     */
    private final String url;

    private final String target;

    private final boolean filled;

    public FrameCommand( int x, int y, int width, int height, BorderStyle ps, String url, String target, boolean filled )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.renderState = ps;

        this.url = url;
        this.target = target;

        this.filled = filled;
    }

    @Override
    void applyToPage( PageRenderer pageRenderer ) throws ReportException
    {
        // The fill flag is passed through unchanged; this class never reads it itself.
        pageRenderer.drawCellBorder( x, y, width, height, renderState, url, target, filled );
    }
}
