/*
 * Holds one table cell's position, size, render target, border style, insets, alignment and link
 * data, and replays them into TableRenderer.drawTableCell when dispatched as a styled layout
 * operation.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.RenderTarget;
import com.inet.report.renderer.doc.TableRenderer;

import java.awt.Insets;

public class ElementLayout extends StyledLayoutOperation
{

    private final int width;

    private final int height;

    private final RenderTarget target;

    private BorderStyle format;

    private final int horizontalAlign;

    private final int verticalAlign;

    private final String url;

    private final String anchor;

    private final int row;

    private final int col;

    private final Insets insets;

    public ElementLayout( int x, int y, int width, int height, RenderTarget renderTarget, BorderStyle format,
                          Insets insets, int horizontalAlign, int verticalAlign, String url, String anchor )
    {
        // The x argument is stored as the column and y as the row, and both are passed to
        // drawTableCell in that order.
        this.col = x;
        this.row = y;
        this.width = width;
        this.height = height;
        this.target = renderTarget;
        this.format = format;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.insets = insets;
        this.url = url;
        this.anchor = anchor;
    }

    /**
     * The border style is the only mutable field; a change made before dispatch is what
     * drawTableCell receives.
     */
    void setFormat( BorderStyle cf )
    {
        this.format = cf;
    }

    BorderStyle getFormat()
    {
        return this.format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToTable( TableRenderer tableRenderer ) throws ReportException
    {
        tableRenderer.drawTableCell( this.col, this.row, this.width, this.height, this.target, this.format, this.insets,
                                     this.horizontalAlign, this.verticalAlign, this.url, this.anchor );
    }
}
