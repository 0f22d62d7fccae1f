package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TextRenderer;

/**
 * A call to {@link TextRenderer#drawText(String, FontContext, int)}
 */
public class DrawTextOperation extends HtmlLayoutOperation
{
    /**
     * All three fields are final, so an instance always writes the same text with the same font
     * context and offset.
     */
    private final String value;

    private final FontContext context;

    private final int offset;

    /**
     * Creates a new instance
     *
     * @param value
     * @param context
     * @param offset
     */
    public DrawTextOperation( String value, FontContext context, int offset )
    {
        this.value = value;
        this.context = context;
        this.offset = offset;
    }

    @Override
    void apply( TextRenderer exporter ) throws ReportException
    {
        exporter.drawText( value, context, offset );
    }
}
