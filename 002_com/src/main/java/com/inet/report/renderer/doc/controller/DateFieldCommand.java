/*
 * Holds a java.util.Date with its display text, a date-time format and separate date and time
 * format specs. When applied, it hands all of them, plus the style and width kept by the
 * superclass, to the value formatter in one formatDateTime call.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.DateTimeFormat;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueFormatter;

import java.util.Date;

/**
 * Passes a date value together with its formats to the value formatter.
 */

class DateFieldCommand extends DisplayValueLayout
{
    private final DateTimeFormat formatter;

    private final Date value;

    private final TimeFormatSpec textStyle;

    /**
     * Forwarded as the date format spec argument, just before the time format spec.
     */
    private final DateFormatSpec border;

    public DateFieldCommand( final Date value, final String display, final DateTimeFormat formatter, final DateFormatSpec border,
            final TimeFormatSpec textStyle, final TextAttributes style, final int widthValue )
    {
        super( display, style, widthValue );
        this.value = value;
        this.formatter = formatter;
        this.border = border;
        this.textStyle = textStyle;
    }

    @Override
    void applyToValue( ValueFormatter valueFormatter ) throws ReportException
    {
        // The display text, style and width come from the superclass getters, filled by the super
        // call in the constructor.
        valueFormatter.formatDateTime( value, getDisplay(), formatter, border, textStyle, getStyle(), getWidthValue() );
    }
}
