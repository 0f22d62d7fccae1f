package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * An operation that draws a interactive sorting icon.
 */
public class DrawInteractiveSorting extends FixedLayoutOperation
{

    private final int y;

    private final int x;

    private final Adornment adornment;

    private final String url;

    private final String toolTip;

    private final int width;

    private final int height;

    private final boolean down;

    /**
     * Not final, but it is only set in the constructor.
     */
    private boolean alphaNumeric;

    /**
     * Creates a new instance that draws an interactive sorting arrow.
     * 
     * @param x The x position of the arrow
     * @param y The y position of the arrow
     * @param width of the drawing
     * @param height of the drawing
     * @param a adornment of the drawing
     * @param url The URL of the arrow
     * @param toolTip The Tooltip of the arrow
     * @param down order of the arrow
     * @param alphaNumeric Whether the arrows should contain a alpha numerical sorting
     */
    protected DrawInteractiveSorting( int x, int y, int width, int height, Adornment a, String url, String toolTip,
                                      boolean down, boolean alphaNumeric )
    {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = a;
        this.url = url;
        this.toolTip = toolTip;
        this.down = down;
        this.alphaNumeric = alphaNumeric;
    }

    /**
     * Only forwards the stored arrow geometry, link and sort flags to the fixed layout.
     */
    @Override
    void draw( FixedLayout cffd ) throws ReportException
    {
        // down gives the arrow direction; alphaNumeric asks for the alphanumeric arrow variant.
        cffd.drawSorting( x, y, width, height, adornment, url, toolTip, down, alphaNumeric );
    }
}
