package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.BooleanValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

/**
 * Class to store the value and formats of a BooleanValue for later rendering.
 */
class BooleanValue extends Value
{
    /**
     * Kept as given; only passed through to the layout when drawn, never read here.
     */
    private final BooleanValueFormat format;

    /**
     * A boxed Boolean, so it may be null; it is passed on unchanged and the display string is sent
     * next to it.
     */
    private final Boolean value;

    /**
     * @param value to be rendered.
     * @param display string that represents the value, usually value.toString().
     * @param format of the value.
     * @param fontContext of the value.
     * @param align of the value.
     */
    public BooleanValue( Boolean value, String display, BooleanValueFormat format, FontContext fontContext, int align )
    {
        super( display, fontContext, align );
        this.value = value;
        this.format = format;
    }

    @Override
    void draw( ValueLayout layout ) throws ReportException
    {
        // Hands the raw value and its preformatted display text to the layout, so each layout may
        // choose either one.
        layout.drawBooleanValue( value, getDisplay(), format, getFontContext(), getAlign() );
    }
}
