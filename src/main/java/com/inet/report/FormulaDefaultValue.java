package com.inet.report;

/**
 * A FormulaDefaultValue is a {@link DefaultValue}. It is a formula field with a formula and value type.
 * The value is calculated with this formula. This class just forwards to the formula field.
 */
public class FormulaDefaultValue extends DefaultValue
{

    private FormulaField field;

    /**
     * sets the underlying formula field
     */
    protected FormulaDefaultValue( FormulaField underlyingField, String description, int valuetype )
    {
        super( description, valuetype );
        this.field = underlyingField;
        // Gives the underlying field a default for this value type with no preset value.
        PropertyConstants.setPropertyDefault( this.field, null, valuetype );
    }

    /**
     * Checks whether the formula uses basic syntax.
     *
     * @return true if the formula uses basic syntax
     */
    public boolean isBasicSyntax()
    {
        // Syntax code 1002 is treated as basic syntax; any other code is not.
        return field.getSyntax() == 1002;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue()
    {
        try
        {
            // Evaluates the formula text without a type check; a ReportException is logged and
            // null is returned.
            return field.renderer.getFormula().parseCmpEvalNoTypeCheck( getFormulaText(), isBasicSyntax(), null, null );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( Object value )
    {
        // Only the formula text is copied into the existing field; the passed field itself is not
        // kept.
        if( value instanceof FormulaField )
        {
            this.field.setFormula( ( (FormulaField)value ).getFormula() );
        }
        else
        {
            throw new IllegalArgumentException(
                "can not set anything but a formula field as a FormulaDefaultValue's value: " + value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        try
        {
            // Whitespace becomes &nbsp; so the HTML view keeps the spacing. If this fails, for
            // example on a null formula, the raw formula is returned.
            return "<html><b>formula:</b>&nbsp;<i>" + getFormulaText().replaceAll( "\\s", "&nbsp;" ) + "</i>";
        }
        catch( Exception e )
        {
            return field.getFormula();
        }
    }

    /**
     * returns the formula as text
     *
     * @return the formula
     */
    public String getFormulaText()
    {
        return field.getFormula();
    }

    /**
     * Return the formula field that keeps the formula for this default value.
     *
     * @return the underlying formula field.
     */
    public FormulaField getUnderlyingFormulaField()
    {
        return this.field;
    }

    /**
     * Sets the formula field for this DefaultValue.
     *
     * @param newField the new formula field
     */
    public void setUnderlyingFormulaField( FormulaField newField )
    {
        this.field = newField;
    }

}
