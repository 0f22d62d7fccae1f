package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.ValueSink;

import java.sql.Date;

/**
 * A formatted date value.
 *
 */
class DateElement extends ValueElement {

    /**
     * A java.sql.Date; this element is written through writeDate, and no time format is involved.
     */
    private final Date               date;

    private final DateFormatSettings handler;

    /**
     * @param value an date element to recreate in expand to normal layout.
     * @param display the string display value that is rendered to the output
     *            document.
     * @param formatSettings a map with the required settings for the used the
     *            date format
     * @param fontLayout The fontLayout used to determine the width of the text
     * @param spacing the character spacing
     */
    public DateElement( Date value, String display, DateFormatSettings formatSettings, StyledFontKey fontLayout, int spacing ) {
        super( display, fontLayout, spacing );
        this.date = value;
        this.handler = formatSettings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( ValueSink sink ) throws ReportException {
        // The sink receives the raw date as well as the display text.
        sink.writeDate( date, getDisplay(), handler, getFontLayout(), getSpacing() );
    }
}
