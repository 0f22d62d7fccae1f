package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * This class contains the start parameter for a textbox.
 */
public class StartTextbox extends PaintingOp
{
    /**
     * x, y, width and height have setters; the other layout values are fixed once built.
     */
    private int                  y;

    /**
     * Fixed at construction and only passed on to the renderer.
     */
    private final boolean              canGrow;

    private final Adornment     style;
    private int                  width;
    private int                  height;
    private final int                  leftPadding;
    private final int                  topPadding;
    private int                  x;
    private String               url;
    private String               target;
    /**
     * Set from allowUnderline and passed last to drawFormattedText.
     */
    private boolean              flag;

    /**
     * Creates a new instance.
     *
     * @param x the x-position
     * @param y the y-position
     * @param width the width of the text area
     * @param height the heights of the text area
     * @param canGrow true for growable elements
     * @param style the style
     * @param leftPadding the left padding of the text
     * @param topPadding the top text padding
     * @param url the link URL
     * @param target the link target
     */
    public StartTextbox( int x, int y, int width, int height, boolean canGrow, Adornment style,
                         int leftPadding, int topPadding, String url, String target )
    {
        // This form sets flag to false.
        this( x, y, width, height, canGrow, style, leftPadding, topPadding, url, target, false );
    }

    /**
     * Creates a new instance.
     *
     * @param x the x-position
     * @param y the y-position
     * @param width the width of the text area
     * @param height the heights of the text area
     * @param canGrow true for growable elements
     * @param style the style
     * @param leftPadding the left padding of the text
     * @param topPadding the top text padding
     * @param url the link URL
     * @param target the link target
     * @param allowUnderline the additional flag
     */
    public StartTextbox( int x, int y, int width, int height, boolean canGrow, Adornment style,
                         int leftPadding, int topPadding, String url, String target, boolean allowUnderline )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.canGrow = canGrow;
        this.style = style;
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
        this.url = url;
        this.target = target;
        this.flag = allowUnderline;
    }

    /**
     * Copy constructor.
     *
     * @param other the object to copy
     */
    public StartTextbox( StartTextbox other )
    {
        // Copies every field, flag included; style refers to the same Adornment object, not a
        // copy.
        this( other.x, other.y, other.width, other.height, other.canGrow, other.style, other.leftPadding,
              other.topPadding, other.url, other.target, other.flag );
    }

    @Override
    void render( PaintingRenderer pr ) throws ReportException
    {
        // Uses the current position and size, so setters called before rendering take effect.
        pr.drawFormattedText( x, y, width, height, canGrow, style, leftPadding, topPadding, url, target, flag );
    }

    /**
     * Return the y-position of this text segment.
     *
     * @return the y-position
     */
    public int getY()
    {
        return y;
    }

    /**
     * Define the y-position of this text segment.
     *
     * @param y the y-axis start
     */
    public void setY( int y )
    {
        this.y = y;
    }

    /**
     * Return the width of te text area.
     *
     * @return the text area width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Define the width of te text area.
     *
     * @param width the text area width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Return the heights of te text area.
     *
     * @return the text area height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Define the heights of te text area.
     *
     * @param height the text area height to set
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * Return the x-position of this text segment.
     *
     * @return the x-position
     */
    public int getX()
    {
        return x;
    }

    /**
     * Define the x-position of this text segment.
     *
     * @param x the x-axis start
     */
    public void setX( int x )
    {
        this.x = x;
    }

    @Override
    public String toString()
    {
        // url, target, canGrow and flag are left out of this text.
        return "StartTextbox["
            + "x:" + x + "|"
            + "y:" + y + "|"
            + "width:" + width + "|"
            + "height:" + height
            + "]";
    }
}
