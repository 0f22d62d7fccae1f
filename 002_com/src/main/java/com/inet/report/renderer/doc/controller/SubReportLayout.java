package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Page operation for a subreport area that is drawn as text with the tooltip. Height is not set by
 * the constructor and stays 0 until setHeight is called.
 */
public class SubReportLayout extends PageOperation
{

    private int x;

    private int y;

    private final int width;

    private int height;

    private final BorderStyle format;

    private final String tooltip;

    /**
     * @param x the top left x position
     * @param y the top left y position
     * @param width the width of the box
     * @param formatAsCell the border format
     * @param tooltip the tooltip
     */
    public SubReportLayout( int x, int y, int width, BorderStyle formatAsCell, String tooltip )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.format = formatAsCell;
        this.tooltip = tooltip;
    }

    /**
     * Must be called before the operation is applied, or the area is drawn with height 0.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToPage( PageRenderer renderer ) throws ReportException
    {
        // The tooltip is passed as the text content of drawText.
        renderer.drawText( this.x, this.y, this.width, this.height, this.format, this.tooltip );
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Labelled StartSubReport in logs.
        return "StartSubReport[x:" + this.x + "|y:" + this.y + "|width:" + this.width + "|height:" + this.height + "]";
    }

}
