package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeFormat2;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.doc.ValueSink;

import java.util.Date;

/**
 * A formatted date value.
 *
 */
class DateValueElement extends ValueElement {
    /**
     * Holds a java.util.Date, unlike DateElement which holds a java.sql.Date and takes no time
     * settings.
     */
    private final Date             date;
    private final DateTimeFormat2  style;
    private final DateFormatSettings handler;
    private final TimeFormatSettings unit;

    /**
     * @param value an date element to recreate in expand to normal layout.
     * @param display the string display value that is rendered to the output
     *            document.
     * @param formatStyle date and time format style
     * @param handler the date format settings class dealing with the date
     *            format
     * @param unit date and time format information
     * @param fontLayout The fontLayout used to determine the width of the text
     * @param spacing the character spacing
     */
    public DateValueElement( Date value, String display, DateTimeFormat2 formatStyle, DateFormatSettings handler, TimeFormatSettings unit, StyledFontKey fontLayout, int spacing ) {
        super( display, fontLayout, spacing );
        this.date = value;
        this.style = formatStyle;
        this.handler = handler;
        this.unit = unit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( ValueSink sink ) throws ReportException {
        // Passes both the date settings and the time settings, so a single value can carry both a
        // date part and a time part.
        sink.writeDateTime( date, getDisplay(), style, handler, unit, getFontLayout(), getSpacing() );
    }
}
