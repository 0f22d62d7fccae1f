package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PaintingRenderer;

/**
 * Task that starts a section.
 */
public class StartSection extends PaintingOp
{
    /**
     * Width and height stay 0 until setSize is called.
     */
    private int     x, y, width, height;

    private int     flags;
    private boolean repeat;

    /**
     * Counts the ids handed out by nextId.
     */
    private transient int             counter;

    /**
     * Sets the position and the flags.
     *
     * @param x the left position
     * @param y the top position
     * @param flags the flags
     * @param repeat the repeat flag
     */
    public void setPosition( int x, int y, int flags, boolean repeat )
    {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.repeat = repeat;
    }

    @Override
    void render( PaintingRenderer renderer ) throws ReportException
    {
        // Draws with the position, flags and size last set.
        renderer.drawLine( x, y, width, height, flags, repeat );
    }

    /**
     * Return the height of this section.
     *
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Sets the size of this section.
     *
     * @param width total width
     * @param height total height
     */
    public void setSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Return the x-position of this task.
     *
     * @return the x-position
     */
    public int getX()
    {
        return x;
    }

    /**
     * Return the y-position of this task.
     *
     * @return the y-position
     */
    public int getY()
    {
        return y;
    }

    /**
     * Return the total width.
     * 
     * @return the total width
     */
    public int getWidth()
    {
        return width;
    }

    @Override
    public String toString()
    {
        return "StartSection[" + "x:" + x + "|" + "y:" + y + "|" + "width:" + width + "|" + "height:"
            + height + "]";
    }

    /**
     * @return the next id
     */
    public int nextId()
    {
        // Pre-increment, so the first id is 1, then 2, 3 and so on.
        return ++counter;
    }
}
