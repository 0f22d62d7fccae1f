package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.TableSink;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Cell margin and size information used for layout.
 */
public class LayoutContext extends TableOperation
{
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final CellFormat cellFormat;
    /**
     * Not final because setStyle may replace the style before accept runs.
     */
    private DocStyle style;
    private final int hAlign;
    private final int vAlign;
    private final String url;
    private final String bookmark;
    private final Insets insets;


    /**
     * Creates a new instance.
     *
     * @param left left value of the cell
     * @param top top value of the cell
     * @param right right value of the cell
     * @param bottom bottom value of the cell
     * @param cellFormat the cell format
     * @param cellStyle the style of the cell
     * @param insets the insets of the cell
     * @param hAlign the horizontal alignment
     * @param vAlign the vertical alignment
     * @param url the hyperlink url
     * @param bookmark the bookmark
     */
    public LayoutContext( int left, int top, int right, int bottom, CellFormat cellFormat, DocStyle cellStyle, Insets insets, int hAlign, int vAlign, String url, String bookmark )
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.cellFormat = cellFormat;
        this.style = cellStyle;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
        this.insets = insets;
        this.url = url;
        this.bookmark = bookmark;
    }

    void setStyle( DocStyle style )
    {
        this.style = style;
    }

    DocStyle getStyle()
    {
        return style;
    }

    @Override
    void accept( @Nonnull TableSink writer ) throws ReportException
    {
        // Style and insets are forwarded as stored. ElementOpBuilder passes null for both when it
        // builds the context of a description section.
        writer.drawCellWithBorder( left, top, right, bottom, cellFormat, style, insets, hAlign, vAlign, url, bookmark );
    }
}
