package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.userfunctions.UserFunction2;

/**
 * Context of one formula that is parsed by the {@link Parser}.
 */
public interface FormulaHost extends FormulaContext {

    /**
     * Link a formula field to a formula.
     *
     * @param formulaField
     *            the formula field to link to
     */
    void bindFormulaField( FormulaField formulaField );

    /**
     * Get variable scopes associated with the formula.
     *
     * @return the variable scopes associated with the formula
     */
    ReferenceStore getVariableScopes();

    /**
     * Create a field that summaries an sub formula value.
     *
     * @param formula
     *            the summaries value
     * @param position
     *            the position in the source file
     * @return the field
     * @throws ReportException
     *             an error occurs
     */
    SummaryField createSummary( SummaryNode formula, SourcePosition position ) throws ReportException;

    /**
     * Register an evaluable.
     *
     * @param evaluable
     *            the evaluable to register
     */
    void registerEvaluable( Evaluable evaluable );

    /**
     * Evaluate a field of a formula.
     *
     * @param formulaReportData
     *            the data to evaluate the field
     * @param evaluateFlags
     *            flags needed for the evaluation to run
     * @param field
     *            the field to evaluate
     * @return the element whose value should be used
     * @throws ReportException
     *             if the field can't be evaluated
     */
    FormulaElement evaluateField( IFormulaData formulaReportData, Object evaluateFlags, Field field )
                    throws ReportException;

    /**
     * Create a new parser for a formula string.
     *
     * @param basicSyntax
     *            true if the basic syntax should be used
     * @return the parser
     */
    Parser createParser( boolean basicSyntax );

    /**
     * Get a user function.
     *
     * @param name
     *            the name of the user function
     * @return the user function for the name
     */
    UserFunction2 getUserFunction( String name );

    /**
     * Remove a user function from the EvalContext.
     *
     * @param functionName
     *            the name of the user function
     */
    void removeUserFunction( String functionName );

    /**
     * Register a reference to a field with the given table name and name.
     *
     * @param tablename
     *            the table name of the field
     * @param name
     *            the name of the field
     * @param reference
     *            the reference to register
     */
    void registerReference( String tablename, String name, ReferencedObject reference );

    /**
     * Gets the method provider.
     *
     * @return the methodProvider
     */
    MethodProvider getMethodProvider();

    /**
     * Get a formula debugger.
     *
     * @return the formula debugger
     */
    IFormulaDebugger getFormulaDebugger();

}
