package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaContext;

/**
 * Interface for all assignable variables.
 * 
 */
public interface Assignable extends ChildNode
{

    /**
     * Prepares and checks the variable.
     * 
     * @param context the evaluation context
     * @throws ReportException
     */
    void prepare( FormulaContext context ) throws ReportException;

    /**
     * Sets the value of the variable for the context.
     * 
     * @param value the value
     * @param context the evaluation context
     */
    void setValue( Object value, FormulaContext context );

    /**
     * Returns the value of the variable for the context.
     * 
     * @param context the evaluation context
     * @return Object
     */
    Object getValue( FormulaContext context );

    /**
     * Sets the expression to load initial variable value.
     * 
     * @param script The formula script
     * @param context the evaluation context
     */
    void setExpression( Expression script, FormulaContext context );

    /**
     * Gets the expression to load initial variable value.
     * 
     * @param context the evaluation context
     * @return Object
     */
    Expression getExpression( FormulaContext context );

    /**
     * Returns the value type.
     * 
     * @param context the evaluation context
     * @return int
     */
    @Override
    int getValueType( FormulaContext context );

    /**
     * Sets the value type.
     * 
     * @param valueType the value type
     * @param context the evaluation context
     */
    void setValueType( int valueType, FormulaContext context );

    /**
     * Resets the variable.
     * 
     * @param context the evaluation context
     */
    void reset( FormulaContext context );

    /**
     * Returns the name of the variable.
     * 
     * @return String
     */
    String getName();
}
