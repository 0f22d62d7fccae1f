package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.GraphicRenderer;

/**
 * A direct call to {@link GraphicRenderer#drawTextBox(int, int, int, int, CellBorder, String, String, boolean)}
 */
public class StartBox extends FixedLayoutOperation
{

    private final CellBorder border;

    private int width;

    private int height;

    /**
     * Position and size stay mutable so the box can be moved or resized before apply; border and
     * the filled flag are fixed.
     */
    private int x;

    private int y;

    private String url;

    private String anchor;

    private final boolean filled;

    /**
     * Creates a new instance
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param border
     * @param url
     * @param anchor
     * @param filled
     */
    public StartBox( int x, int y, int width, int height, CellBorder border, String url, String anchor,
                     boolean filled )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.border = border;
        this.url = url;
        this.anchor = anchor;
        this.filled = filled;
    }

    @Override
    void apply( GraphicRenderer document ) throws ReportException
    {
        // Values are read when apply runs, so earlier setter calls take effect in the drawn box.
        document.drawTextBox( x, y, width, height, border, url, anchor, filled );
    }

    /**
     * @return the y
     */
    public int getY()
    {
        return y;
    }

    /**
     * @param y the y to set
     */
    public void setY( int y )
    {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * @return the x
     */
    public int getX()
    {
        return x;

    }

    /**
     * @param x the x to set
     */
    public void setX( int x )
    {
        this.x = x;
    }

    /**
     * @return the border
     */
    CellBorder getBorder()
    {
        // Package-private access to the border, which has no public getter.
        return border;
    }

    @Override
    public String toString()
    {
        // Only position and size are printed; border, link data and the filled flag are left out.
        return "StartBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
