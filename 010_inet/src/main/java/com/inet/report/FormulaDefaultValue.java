package com.inet.report;

/**
 * A report options value -- that is a formula evaluated in the context of a report that actually gets its value
 * replaced by the current value of the formula evaluated against the current report.
 */
public class FormulaDefaultValue
    extends DefaultValue
{

    private FormulaField formulaField;

    /**
     * Creates a new instance of FormulaDefaultValue
     *
     * @param field holds this formula
     * @param opName the options name
     * @param opType the options type, of which values this formula will generate
     */
    protected FormulaDefaultValue( FormulaField field, String opName, int opType )
    {
        super( opName, opType );
        formulaField = field;
        // called with a null value so that only the property defaults of the field are applied
        PropertyConstants.setPropertyDefault( formulaField, null, opType );
    }

    /**
     * Returns whether the underlying formula field is in basic or crystal syntax.
     *
     * @return whether the underlying formula field is in basic syntax.
     */
    public boolean isBasicSyntax()
    {
        // Any syntax value other than 1002 is evaluated as non-basic.
        return formulaField.getSyntax() == 1002;
    }

    /**
     * Returns the options value, i.e. just the formulas current value evaluated against the current report, the formula
     * is associated with.
     *
     * @return the evaluated formula field.
     */
    @Override
    public Object getValue()
    {
        try
        {
            // The text is re-evaluated on every call. A ReportException is logged and gives null,
            // so null can mean failure or a null result.
            return formulaField.report.getFormulaContext().evaluate( getFormulaText(), isBasicSyntax(), null, null );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    /**
     * Sets a new Value for the options, namely a formula field.
     *
     * @param o a formula field
     */
    @Override
    public void setValue( Object o )
    {
        if( o instanceof FormulaField )
        {
            // Only the formula text is copied into the existing field. The argument's other
            // settings are not kept, and null fails the instanceof check and throws.
            formulaField.setFormula( ( (FormulaField)o ).getFormula() );
        }
        else
        {
            throw new IllegalArgumentException(
                                                "can not set anything but a formula field as a FormulaDefaultValue's value: "
                                                    + o );
        }
    }

    /**
     * Returns a html line for the formula
     *
     * @return a formula display string
     */
    @Override
    public String toString()
    {
        try
        {
            String ret = getFormulaText();
            // Every whitespace character becomes &nbsp; so the label does not wrap, e.g. "a + b"
            // becomes "a&nbsp;+&nbsp;b".
            ret = ret.replaceAll( "\\s", "&nbsp;" );
            return "<html><b>formula:</b>&nbsp;<i>" + ret + "</i>";
        }
        catch( Exception e )
        {
            // If the formula text is null, replaceAll throws and the same null text is returned
            // here.
            return formulaField.getFormula();
        }
    }

    /**
     * Returns the not transformed content of the underlying formula field.
     *
     * @return the unparsed formula field content.
     * @see FormulaField#getFormula()
     */
    public String getFormulaText()
    {
        return formulaField.getFormula();
    }

    /**
     * Returns the formula field this formula is associated with.
     *
     * @return the underlying formula field.
     * @see #FormulaDefaultValue(FormulaField, String, int)
     */
    public FormulaField getUnderlyingFormulaField()
    {
        return formulaField;
    }

    /**
     * sets another formula field to be used by this formula.
     *
     * @param field the new formula field
     */
    public void setUnderlyingFormulaField( FormulaField field )
    {
        formulaField = field;
    }
}
