/*
 * Value operation for a time of day. It keeps the Time and its TimeValueFormat, and draw hands
 * both to ValueLayout.drawTimeValue together with the display text, font context and alignment
 * held by the Value base class.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

import java.sql.Time;

class TimeValue extends Value {
    private final Time value;
    private final TimeValueFormat format;

    public TimeValue( Time value, String display, TimeValueFormat format, FontContext fontContext, int align ) {
        super( display, fontContext, align );
        this.value = value;
        this.format = format;
    }

    @Override
    void draw( ValueLayout valueLayout ) throws ReportException {
        valueLayout.drawTimeValue( value, getDisplay(), format, getFontContext(), getAlign() );
    }
}
