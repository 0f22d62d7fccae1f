package com.inet.report.formula;

import com.inet.report.ReportException;

/**
 * 
 * Base interface for an node of an expression tree that can be used by a reporting engine to evaluate a formula.
 * 
 */
public interface Expression {

    /**
     * Get the evaluation result of this node.
     * 
     * @param evaluator
     *            the callback to evaluate an expression
     * @return the result of the evaluation
     * @throws ReportException
     */
    public Object eval( EvaluationContext evaluator ) throws ReportException;

    /**
     * get the value type of the node if the value of the node would be the final result of the formula.<br>
     * 
     * @param context
     *            the context
     * @return the value type of the node
     * @throws ReportException
     *             if the value type cannot be determined
     */
    public int getValueType( EvaluationContext context ) throws ReportException;

    /**
     * Checks the context of the formula parts and throws exceptions based on incompatibilities.
     * 
     * @param evaluator
     *            the context that runs the formula
     * @param formulaType
     *            the type of the formula that is expected
     * @throws ReportException
     *             if the context is not compatible
     */
    public void checkContext( EvaluationContext evaluator, int formulaType ) throws ReportException;

    /**
     * Sets the references of this node.
     * 
     * @param evaluator
     *            the evaluator
     * @throws ReportException
     *             if setting the references fails
     */
    public void setReferencing( EvaluationContext evaluator ) throws ReportException;

    /**
     * Get the evaluation time for which this statement can be calculated.
     * 
     * @param evaluator
     *            the formula callback
     * @return the needed evaluation time value
     * @throws ReportException
     */
    public int getEvaluateTime( EvaluationContext evaluator ) throws ReportException;

    /**
     * Optimizer node of this part of the formula to an more effective node if possible.<br>
     * If the optimized node cannot replace the current node an <code>this</code> node can be returned.
     * 
     * @param context
     *            the context to use
     * @return the optimized node or <code>this</code>.
     * @throws ReportException
     *             if the optimizing fails
     */
    public Expression optimize( EvaluationContext context ) throws ReportException;

    /**
     * Get this node and all it's children as SQL.
     * 
     * @param evaluator
     *            the context
     * @param syntax
     *            the current SQL syntax
     * @param forceSimpleTypes
     *            flag passed through to the child nodes
     * @param useDetailFormula
     *            flag passed through to the child nodes
     * @return the statement as SQL
     * @throws ReportException
     *             on any unsupported structure or function or variable.
     */
    public String toSql( EvaluationContext evaluator, com.inet.report.database.sql.SqlSyntax syntax, boolean forceSimpleTypes, boolean useDetailFormula ) throws ReportException;

}
