package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.doc.ValueSink;

import java.sql.Time;

/**
 * A value element representing a time.
 *
 */
class TimeValueElement extends ValueElement {
    /**
     * A java.sql.Time, which is forwarded unchanged to the sink together with the display string
     * already produced for it.
     */
    private final Time             time;
    private final TimeFormatSettings format;

    /**
     * @param value the time value represented by this element.
     * @param display the string display value that is rendered to the output
     *            document.
     * @param formatSettings date and time format information
     * @param fontLayout The fontLayout used to determine the width of the text
     * @param spacing the character spacing
     */
    public TimeValueElement( Time value, String display, TimeFormatSettings formatSettings, StyledFontKey fontLayout, int spacing ) {
        super( display, fontLayout, spacing );
        this.time = value;
        this.format = formatSettings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void write( ValueSink sink ) throws ReportException {
        // The sink gets both the raw time and its display text, so it can keep the value or write
        // only the text.
        sink.writeTime( time, getDisplay(), format, getFontLayout(), getSpacing() );
    }
}
