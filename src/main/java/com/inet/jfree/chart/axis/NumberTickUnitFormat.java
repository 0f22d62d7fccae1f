package com.inet.jfree.chart.axis;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.jfree.chart.axis.NumberTickUnit;

/**
 * The number format of a tick unit: it formats the numbers as the tick unit formats its tick labels, so a new tick
 * unit or a label can take the format of a standard tick unit.
 */
public class NumberTickUnitFormat extends NumberFormat {

    private final NumberTickUnit unit;

    /**
     * Creates the format of the tick unit.
     *
     * @param unit the tick unit
     */
    public NumberTickUnitFormat(NumberTickUnit unit) {
        this.unit = unit;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(unit.valueToString(number));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(unit.valueToString(number));
    }

    /**
     * Tick labels are not parsed.
     *
     * @return always null, the parse position keeps its index and gets the error index
     */
    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        parsePosition.setErrorIndex(parsePosition.getIndex());
        return null;
    }
}
