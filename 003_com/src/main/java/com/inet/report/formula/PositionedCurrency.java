/*
 * A FormulaCurrency value that carries its source position so it can act as a leaf
 * FormulaReference.
 */
package com.inet.report.formula;

import com.inet.report.FormulaCurrency;

public class PositionedCurrency extends FormulaCurrency implements FormulaReference
{

    private static final long serialVersionUID = 7209733828066761136L;

    private SourceSpan position;

    public PositionedCurrency(double curr, SourceSpan position)
    {
        super(curr);
        this.position = position;
    }

    @Override
    public SourceSpan getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(SourceSpan position)
    {
        this.position = position;
    }

    @Override
    public FormulaReference[] getChildren()
    {
        // As a leaf it returns null, not an empty array.
        return null;
    }

}
