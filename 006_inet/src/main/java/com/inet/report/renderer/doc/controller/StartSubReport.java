package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 *  Operation to start a sub-report
 */
public class StartSubReport extends PaintingOp
{
    private int  x;

    private int  y;

    private final int  width;

    /**
     * 0 until setHeight supplies the real size; width and style are fixed from construction.
     */
    private int  height;

    private final Adornment style;

    private final String  name;

    /**
     * Creates a new instance.
     *
     * @param x the left of the sub-report in the current renderer
     * @param y the top of the sub-report in the current renderer
     * @param width the width
     * @param style style to use
     * @param name sub-report name
     */
    public StartSubReport( int x, int y, int width, Adornment style, String name )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.style = style;
        this.name = name;
    }

    /**
     * Set the real size of the sub-report.
     *
     * @param height sub-report height
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    @Override
    void render( PaintingRenderer pr ) throws ReportException
    {
        // Draws the sub-report name as text in its box; the height used is whatever was set, 0
        // before setHeight.
        pr.drawText( x, y, width, height, style, name );

    }

    /**
     * The x position of this task.
     * @return the x
     */
    public int getX()
    {
        return x;
    }

    /**
     * The y position of this task.
     * @return the y
     */
    public int getY()
    {
        return y;
    }

    /**
     * The width of this task.
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * The height of this task.
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        return "StartSubReport["
            + "x:" + x + "|"
            + "y:" + y + "|"
            + "width:" + width + "|"
            + "height:" + height
            + "]";
    }
}
