/*
 * Captures a boolean field value with its format, field text, font context and x position. apply
 * replays it onto a NumberDateBooleanWriter through writeBoolean.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormatSettings;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;

class BooleanValueOperation extends FieldValueOperation {
    /**
     * The format.
     */
    private final BooleanFormatSettings format;

    /**
     * The value.
     */
    private final Boolean booleanValue;

    public BooleanValueOperation( Boolean value, String fieldText,
                                  BooleanFormatSettings format, FontContext fontContext, int xRelPosition ) {
        super( fieldText, fontContext, xRelPosition );
        this.booleanValue = value;
        this.format = format;
    }

    @Override
    void apply( NumberDateBooleanWriter ndbWriter ) throws ReportException {
        // Passes the stored value and format, plus the text, font context and position read back
        // through the superclass getters.
        ndbWriter.writeBoolean( booleanValue, getFieldText(), format, getFontContext(), getXRelPosition() );
    }
}
