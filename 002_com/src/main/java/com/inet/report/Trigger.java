package com.inet.report;

import java.io.Serializable;

/**
 * A Trigger contains several controlling values. It describes the control of the display of an Element object.
 * 
 */
public class Trigger implements Serializable
{
    private FormulaField formula;

    /**
     * This field has three states. Null means no fixed value, and true or false fixes the result.
     */
    private Boolean value;

    Trigger()
    {
    }

    /**
     * Set the formula expression. If the expression evaluates to <code>false</code> the value of this conditional format is used for the element visibility.
     * 
     * @param formula
     *            a formula for dynamic boolean
     */
    public void setFormula( FormulaField formula )
    {
        this.formula = formula;
    }

    /**
     * Get the forumla expression.
     * 
     * @return a formula for dynamic boolean.
     */
    public FormulaField getFormula()
    {
        return formula;
    }

    /**
     * Get the value of Trigger Trigger can be <code>true</code>,<code>false</code>, or <code>null</code>.
     * 
     * @return <code>null</code> if value not defined or defined by the formula.
     */
    public Boolean getValue()
    {
        return value;
    }

    /**
     * Set the Trigger can be <code>true</code>,<code>false</code>, or <code>null</code>.
     * 
     * @param value
     *            a value or <code>null</code> if value depend of the formula
     */
    void setValue( Boolean value )
    {
        // This is package-private, so public callers can set only the formula.
        this.value = value;
    }
}
