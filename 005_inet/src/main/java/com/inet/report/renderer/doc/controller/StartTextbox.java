package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.GraphicRenderer;

/**
 * A direct call to {@link GraphicRenderer#drawImage(int, int, int, int, boolean, CellBorder, int, int, String, String, boolean)}
 */
public class StartTextbox extends FixedLayoutOperation
{
    private final boolean transparent;

    private final CellBorder border;

    private int width;

    private int height;

    private final int rotation;

    private final int style;

    /**
     * Position and size are mutable so the box can be moved or resized before apply; transparent,
     * border, rotation and style are fixed at construction.
     */
    private int x;

    private int y;

    private String url;

    private String anchor;

    private boolean clipped;

    /**
     * Creates a new instance
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param transparent
     * @param border
     * @param rotation
     * @param style
     * @param url
     * @param anchor
     */
    public StartTextbox( int x, int y, int width, int height, boolean transparent, CellBorder border,
                         int rotation, int style, String url, String anchor )
    {
        // The shorter constructor always creates an unclipped textbox.
        this( x, y, width, height, transparent, border, rotation, style, url, anchor, false );
    }

    /**
     * Creates a new instance
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param transparent
     * @param border
     * @param rotation
     * @param style
     * @param url
     * @param anchor
     * @param clipped
     */
    public StartTextbox( int x, int y, int width, int height, boolean transparent, CellBorder border,
                         int rotation, int style, String url, String anchor, boolean clipped )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.transparent = transparent;
        this.border = border;
        this.rotation = rotation;
        this.style = style;
        this.url = url;
        this.anchor = anchor;
        this.clipped = clipped;
    }

    /**
     * Copy constructor
     *
     * @param other The original instance
     */
    public StartTextbox( StartTextbox other )
    {
        // The copy shares the border instance with the original. Its position and size are
        // independent, so moving the copy leaves the original in place.
        this( other.x, other.y, other.width, other.height, other.transparent, other.border,
              other.rotation, other.style, other.url, other.anchor, other.clipped );
    }

    @Override
    void apply( GraphicRenderer document ) throws ReportException
    {
        // The values are read when apply runs, so changes made earlier through the setters are
        // what drawImage receives.
        document.drawImage( x, y, width, height, transparent, border, rotation, style, url, anchor, clipped );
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

    @Override
    public String toString()
    {
        // Only position and size are printed; border, rotation, style, link data and the clipped
        // flag are left out.
        return "StartTextbox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
