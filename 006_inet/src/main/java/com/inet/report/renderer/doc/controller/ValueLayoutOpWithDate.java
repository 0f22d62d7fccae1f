package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FormattedValueRenderer;
import com.inet.report.renderer.doc.TimeFormat;

import java.util.Date;

/**
 * Value task with a date and a time format, without date order or date format settings.
 */
class ValueLayoutOpWithDate extends TextLayoutOp
{
    private final TimeFormat      timeFormat;
    private final Date            date;

    /**
     * Creates a new instance with date.
     *
     * @param date the date this value based on
     * @param text the preformatted text
     * @param timeFormat the timeFormat the time was formated
     * @param font the font
     * @param leftPadding the size
     */
    public ValueLayoutOpWithDate( Date date, String text, TimeFormat timeFormat, TextStyle font, int leftPadding )
    {
        // leftPadding is stored as the base class size and comes back from getSize.
        super( text, font, leftPadding );
        this.date = date;
        this.timeFormat = timeFormat;
    }

    @Override
    void apply( FormattedValueRenderer formatter ) throws ReportException
    {
        // Passes the raw date together with its preformatted text.
        formatter.render( date, getText(), timeFormat, getFont(), getSize() );
    }
}
