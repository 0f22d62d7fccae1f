package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;

/**
 * Interface to a(n) (abstract) expression
 *
 */
public interface Expression {


	/**
	 * Evaluates and returns the value of the current expression.
	 *
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @return Object the value of this expression.
	 * @throws ReportException Errors
	 */
	public Object eval( FormulaEngine engine ) throws ReportException;

	/**
	 * Returns the type ID of this expression.
	 *
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @return type the type of the expression.
	 * @throws ReportException Errors
	 */
	public int getValueType( FormulaEngine engine ) throws ReportException;

	/**
	 * Checks whether the expression is valid in the current evaluation context.
	 *
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @param expectedContext Required evaluation context
	 * @throws ReportException if the expression cannot be evaluated in this context.
	 */
	public void checkContext( FormulaEngine engine, int expectedContext ) throws ReportException;

	/**
	 * Determines the time of evaluation.
	 *
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @return Time of evaluation
	 * @throws ReportException Errors
	 */
	public int getEvaluateTime( FormulaEngine engine ) throws ReportException;

	/**
	 * Tries to optimize this expression to speed up later evaluations, returns an expression equivalent to this one that may be
	 * evaluated faster. If no optimizations are possible, the expression itself is returned.
	 *
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @return expression in an optimized form.
	 * @throws ReportException Errors
	 */
	public Expression optimize( FormulaEngine engine ) throws ReportException;

	/**
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @param database the Database the SQL is created for
	 * @param negate true: the condition should be negated
	 * @param overwritePseudoFields whether a pseudo field should be replaced by its value
	 * @return String Sql condition of the expression
	 * @throws ReportException Errors
	 */
	public String toSql( FormulaEngine engine, Database database, boolean negate, boolean overwritePseudoFields ) throws ReportException;

	/**
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @param field the FormulaField which determines the objects
	 * @param refCntx the context which determines the object
	 * @throws ReportException Errors
	 */
	public void setReferencing( FormulaEngine engine, FormulaField field, ReportContext refCntx ) throws ReportException;

}
