/*
 * Captures a number field value with its number format, field text, font context and x position.
 * apply later writes it through writeNumber on a NumberDateBooleanWriter.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;
import com.inet.report.renderer.doc.NumberFormatSettings;

class NumberValueOperation extends FieldValueOperation {

    private final NumberFormatSettings format;

    private final Number numberValue;

    public NumberValueOperation( Number value, String fieldText, NumberFormatSettings format,
                                 FontContext fontContext, int xRelPosition ) {
        super( fieldText, fontContext, xRelPosition );
        this.numberValue = value;
        this.format = format;
    }

    @Override
    void apply( NumberDateBooleanWriter ndbWriter ) throws ReportException {
        // Uses the stored value and format, plus the text, font and position from the superclass
        // getters.
        ndbWriter.writeNumber( numberValue, getFieldText(), format, getFontContext(), getXRelPosition() );
    }

}
