/*
 * A currency constant that also records a TextRange for where it sits in the formula text, exposed
 * through the LocatedFormula accessors.
 */
package com.inet.report.formula;

import com.inet.report.FormulaCurrency;

public class PositionedCurrency extends FormulaCurrency implements LocatedFormula {

    private TextRange position;

    /**
     * Any range is accepted; Variable.initialize, for example, passes a zero range.
     */
    public PositionedCurrency( double value, TextRange position ) {
        super( value );
        this.position = position;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#getLocation()
     */
    public TextRange getLocation() {
        return position;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#setLocation(com.inet.report.formula.TextRange)
     */
    public void setLocation( TextRange range ) {
        position = range;
    }

}
