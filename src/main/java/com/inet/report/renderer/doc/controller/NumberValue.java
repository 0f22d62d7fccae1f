/*
 * Carries a raw number with its already formatted display text, so a ValueLayout gets both forms
 * when the operation is spooled.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.doc.ValueLayout;

class NumberValue extends Value {

    private final NumberValueFormat numberValueFormat;
    private final Number value;

    public NumberValue(Number value, String formattedValue, NumberValueFormat numberValueFormat, FontContext fontContext, int align) {
        super(formattedValue, fontContext, align);
        this.value = value;
        this.numberValueFormat = numberValueFormat;
    }

    @Override
    void draw(ValueLayout valueLayout) throws ReportException {
        // The display string, font and alignment come from the Value superclass, while the raw
        // number and its format are held here.
        valueLayout.drawNumberValue(value, getDisplay(), numberValueFormat, getFontContext(), getAlign() );
    }

}
