package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Command to start a box
 *
 */
public class StartBoxCommand extends BandCommand
{
    /**
     * x, y, width and height can be changed through the setters after construction. Style, url,
     * target and clipping stay as constructed.
     */
    private int y;
    private final Adornment style;
    private int width;
    private int height;
    private int x;
    private String url;
    private String target;
    private final boolean clipped;

    /**
     * Create new Instance
     *
     * @param x x position of the element
     * @param y y position of the element
     * @param width width of the element
     * @param height height of the element
     * @param style style of box
     * @param url url where this element points to
     * @param target browser target for the url
     * @param clipped if the content of the box should be clipped
     */
    public StartBoxCommand( int x, int y, int width, int height, Adornment style, String url, String target,
                            boolean clipped )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.target = target;
        this.clipped = clipped;
    }

    @Override
    void paint( PaintingRenderer writer ) throws ReportException
    {
        // Values are read at paint time, so setter changes made before painting take effect. The
        // box goes to drawHtmlText together with the link and clip flag.
        writer.drawHtmlText( x, y, width, height, style, url, target, clipped );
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
     * style of the element
     *
     * @return style of the element
     */
    Adornment getStyle()
    {
        return style;
    }
    
    @Override
    public String toString()
    {
        // The output lists only the geometry and leaves out style, link and clipping.
        return "StartBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }

}
