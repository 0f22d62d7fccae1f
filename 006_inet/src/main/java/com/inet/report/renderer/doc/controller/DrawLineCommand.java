package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Command to draw a line to a document
 *
 */
public class DrawLineCommand extends BandCommand
{
    /**
     * Position and size can be changed through the setters, while the style stays fixed.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private final Adornment style;

    /**
     * Construct new instance of {@link DrawLineCommand}
     *
     * @param x x position
     * @param y y position
     * @param width width of the line (can be greater than height to create rectangle)
     * @param height height of the line  (can be greater than width to create rectangle)
     * @param style border style
     */
    DrawLineCommand( int x, int y, int width, int height, Adornment style )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
    }


    @Override
    void paint( PaintingRenderer writer ) throws ReportException
    {
        // Values are read at paint time, so setter changes made before painting move or resize the
        // drawn box.
        writer.drawBorderBox( x, y, width, height, style );
    }

    /**
     * x position of the element
     *
     * @return x position
     */
    public int getX()
    {
        return x;
    }


    /**
     * set new x position
     *
     * @param x new x position
     */
    public void setX( int x )
    {
        this.x = x;
    }


    /**
     * y position
     *
     * @return y position
     */
    public int getY()
    {
        return y;
    }


    /**
     * set the y position
     *
     * @param y new y position
     */
    public void setY( int y )
    {
        this.y = y;
    }


    /**
     * width of the element
     *
     * @return width of the element
     */
    public int getWidth()
    {
        return width;
    }


    /**
     * set the width of the element
     *
     * @param width new width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }


    /**
     * height of the element
     *
     * @return height of the element
     */
    public int getHeight()
    {
        return height;
    }


    /**
     * change the height
     *
     * @param height new height
     */
    public void setHeight( int height )
    {
        this.height = height;
    }


    /**
     * style of the element
     *
     * @return style of the element
     */
    public Adornment getStyle()
    {
        return style;
    }

    @Override
    public String toString()
    {
        // The output lists only the geometry and leaves out the style.
        return "DrawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }

}
