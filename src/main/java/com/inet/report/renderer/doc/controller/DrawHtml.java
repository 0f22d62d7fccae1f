package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.HtmlLayout;

/**
 * An operation to draw an element containing html.
 */
public class DrawHtml extends HtmlLayoutOperation
{

    /**
     * Passed on to drawHtml for alignment; it is not checked here.
     */
    private final int offset;

    private final FontContext fontContext;

    private final String value;

    /**
     * See <code>HtmlLayout.drawHtml</code>.
     * 
     * @param value to be rendered.
     * @param fontContext base font for the drawing.
     * @param offset of the text for alignment.
     */
    public DrawHtml( String value, FontContext fontContext, int offset )
    {
        this.value = value;
        this.fontContext = fontContext;
        this.offset = offset;
    }

    /**
     * Only forwards the stored HTML string, base font and offset to the HTML layout.
     */
    @Override
    void draw( HtmlLayout document ) throws ReportException
    {
        document.drawHtml( value, fontContext, offset );
    }
}
