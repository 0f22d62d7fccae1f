/*
 * HTML operation that holds a text value, its text attributes and an integer offset, and writes
 * all three through a single writeText call on the text output when applied.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.TextOutput;

/**
 * Writes a text value with its attributes at an offset.
 */

public class TextRunCommand extends HtmlOperation
{
    private final String value;

    private final TextAttributes layout;

    /**
     * Passed to writeText unchanged, with no range check here.
     */
    private final int offset;

    public TextRunCommand( final String value, final TextAttributes layout, final int offset )
    {
        this.value = value;
        this.layout = layout;
        this.offset = offset;
    }

    @Override
    void applyToHtml( TextOutput dw ) throws ReportException
    {
        dw.writeText( value, layout, offset );
    }
}
