package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

import java.util.Date;

/**
 * Class to store the value and formats of a Date value for later rendering.
 */
class DateTimeValue extends Value
{
    /**
     * The combined format; the separate date and time formats below are passed on together with
     * it.
     */
    private final DateTimeValueFormat format;

    /**
     * A java.util.Date, unlike DateValue, which holds a java.sql.Date.
     */
    private final Date value;

    private final TimeValueFormat timeFormat;

    private final DateValueFormat dateFormat;

    /**
     * @param value to be rendered.
     * @param display string that represents the value, usually DateFormat.format(value).
     * @param format of the value.
     * @param dateFormat of the value.
     * @param timeFormat of the value.
     * @param fontContext of the value.
     * @param align of the value.
     */
    public DateTimeValue( Date value, String display, DateTimeValueFormat format, DateValueFormat dateFormat,
            TimeValueFormat timeFormat, FontContext fontContext, int align )
    {
        super( display, fontContext, align );
        this.value = value;
        this.format = format;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    /**
     * Only forwards the stored parts, in the order the layout's drawDateTimeValue expects; the
     * value is neither checked nor formatted here.
     */
    @Override
    void draw( ValueLayout layout ) throws ReportException
    {
        // All three formats go out together, so the layout can pick the one that matches its
        // output.
        layout.drawDateTimeValue( value, getDisplay(), format, dateFormat, timeFormat, getFontContext(), getAlign() );
    }
}
