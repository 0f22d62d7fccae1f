package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueFormatter;
import com.inet.report.layout.TextAttributes;

import java.sql.Time;

/**
 * Operation for writing custom formatted time values.
 *
 */
class TimeLayout extends DisplayValueLayout
{
    /**
     * Client-side format passed through to the value formatter.
     */
    private final TimeFormatSpec format;

    private final Time time;

    /**
     * @param time the time value to write
     * @param string the text content
     * @param customFormat a fixed client format
     * @param style the text style
     * @param maxWidth the maximum width for text wrapping
     */
    public TimeLayout( Time time, String string, TimeFormatSpec customFormat, TextAttributes style, int maxWidth )
    {
        super( string, style, maxWidth );
        this.time = time;
        this.format = customFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToValue( ValueFormatter valueRenderer ) throws ReportException
    {
        // Passes the raw time, display text, custom format, style and wrap width to formatTime.
        valueRenderer.formatTime( this.time, getDisplay(), this.format, getStyle(), getWidthValue() );
    }

}
