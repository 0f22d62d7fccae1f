package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TextPainter;

/**
 * Command to draw formated text
 *
 */
public class DrawStringCommand extends TextCommand
{
    private final String value;
    private final TextStyle textLayout;
    /**
     * The offset on the baseline where value is drawn.
     */
    private final int offset;

    /**
     * Construct new Instance
     *
     * @param value string to draw
     * @param textLayout {@link TextStyle} for the value
     * @param offset offset on baseline on which the value should be drawn
     */
    public DrawStringCommand( String value, TextStyle textLayout, int offset )
    {
        this.value = value;
        this.textLayout = textLayout;
        this.offset = offset;
    }


    @Override
    void paint( TextPainter writer ) throws ReportException
    {
        // This goes to a TextPainter rather than a PaintingRenderer, with the values passed
        // unchanged.
        writer.drawText( value, textLayout, offset );
    }
}
