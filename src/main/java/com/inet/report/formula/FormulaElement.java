package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.debug.IFormulaDebugger;

/**
 * Defines an interface for each element of a formula.
 */
public interface FormulaElement
{

    /**
     * Do a single step in the evaluation.
     */
    void evaluateStep() throws ReportException;

    /**
     * Get the evaluated value, use only if {@link #isEvaluated()}.
     * 
     * @return the value
     */
    public Object getValue() throws ReportException;

    /**
     * Calculate/evaluate once more the current stack of the formula.
     * 
     * @param aReset true if the state of the node(s) should be reset
     * @return the result of the evaluation step
     * @throws ReportException in case of problems during evaluation
     */
    int getEvaluationResult( boolean aReset ) throws ReportException;

    /**
     * Initialize the evaluation for further calls.
     */
    void checkContext() throws ReportException;

    /**
     * Check if this element is constant.
     * 
     * @return if this element is constant.
     */
    boolean isConstant();

    /**
     * Sets the flag for this element.
     * 
     * @param onLoading the flag value
     */
    void setFlag( boolean onLoading );

    /**
     * Enable or disable the evaluate process for a element.
     * 
     * @param aEnabled pass true for evaluation, false for disable the evaluation
     */
    void setEnabled( boolean aEnabled );

    /**
     * convert the node to sql.
     *
     * @param syntax the sql syntax
     * @param forAggregatePart true if the node is placed in an aggregation field
     * @param substituteRunningTotals if true the node should try to incorporate the running total values
     * @param filter filter to define execution time of current nodes
     * @return the additional result data
     * @throws ReportException if the node could not be converted
     */
    ToSQLResult toSQL( SqlSyntax syntax, boolean forAggregatePart, boolean substituteRunningTotals, FieldFilter filter ) throws ReportException;

    /**
     * Reset the state of this element to empty.
     * 
     * @throws ReportException in case of problems during reset process
     */
    void resetState() throws ReportException;

    /**
     * Check if the element is fully evaluated is has valid value, or not
     * 
     * @return true if evaluation is ready
     */
    boolean isEvaluated();

    /**
     * True if the formula is empty
     * 
     * @return if the formula is empty
     * @throws ReportException in case of problems during empty check process
     */
    boolean isEmpty() throws ReportException;

    /**
     * The maximum time from all child elements.
     * 
     * @return the maximum time
     * @throws ReportException in case of problems during evaluation time check
     */
    int getEvaluateTime() throws ReportException;

    /**
     * Sets the Formula debugger.
     * 
     * @param fdd The debugger for single step
     */
    void setDebugger( IFormulaDebugger fdd );

    /**
     * Sets the name of the evaluable.
     * 
     * @param name to set
     */
    void setName( String name );

}
