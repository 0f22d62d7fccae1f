package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

import java.sql.Date;

/**
 * Class to store the value and formats of a Date value for later rendering.
 */
class DateValue extends Value
{
    /**
     * Only stored and passed to the layout; nothing is checked here.
     */
    private final DateValueFormat format;

    /**
     * A java.sql.Date, not java.util.Date, so it matches the drawDateValue signature in the
     * layout.
     */
    private final Date value;

    /**
     * @param value to be rendered.
     * @param display string that represents the value, usually DateFormat.format(value).
     * @param format of the value.
     * @param fontContext of the value.
     * @param align of the value.
     */
    public DateValue( Date value, String display, DateValueFormat format, FontContext fontContext, int align )
    {
        super( display, fontContext, align );
        this.value = value;
        this.format = format;
    }

    @Override
    void draw( ValueLayout layout ) throws ReportException
    {
        // Forwards both the raw date and its display string, leaving the choice between them to
        // the layout.
        layout.drawDateValue( value, getDisplay(), format, getFontContext(), getAlign() );
    }
}
