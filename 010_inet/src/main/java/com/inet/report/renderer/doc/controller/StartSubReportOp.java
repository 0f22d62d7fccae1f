package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FixedSink;

/**
 * A sub-report starts.
 */
public class StartSubReportOp extends FixedLayoutOperation
{

    private int x;

    private int y;

    private final int width;

    /**
     * Not set by the constructor, so it stays 0 until setHeight is called.
     */
    private int height;

    private final DocStyle style;

    private final String subReportName;

    /**
     * Creates a new instance.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width
     * @param style the style
     * @param subReportName the name of the sub-report
     */
    public StartSubReportOp( int x, int y, int width, DocStyle style, String subReportName )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.style = style;
        this.subReportName = subReportName;
    }

    /**
     * Set the height of the sub-report.
     *
     * @param height the height
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    @Override
    void write( FixedSink writer ) throws ReportException
    {
        // Draws the sub-report name as text in the box. Uses the height current at write time, so
        // setHeight must come before writing.
        writer.drawText( x, y, width, height, style, subReportName );
    }

    /**
     * Get the x coordinate
     *
     * @return x
     */
    public int getX()
    {
        return x;
    }

    /**
     * Get the y coordinate
     *
     * @return y
     */
    public int getY()
    {
        return y;
    }

    /**
     * Get the width of the sub-report.
     *
     * @return width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Get the height of the sub-report.
     *
     * @return height
     */
    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        // Shows the current height, which is 0 before setHeight.
        return "StartSubReport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }

}
