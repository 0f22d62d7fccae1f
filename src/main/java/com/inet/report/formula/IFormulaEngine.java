package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.debug.IFormulaDebugger;

/**
 * An interface to run a formula. All knowledge about the context is inside the engine
 * already. <br>
 *
 * You have to run {@link IFormulaEngine#parse()} and {@link IFormulaEngine#eval()} to run
 * a formula. Other functions can be used to get informations about the formula.
 *
 * @see IFormulaRunner
 */
public interface IFormulaEngine {

    /**
     * Parse the formula and transform the formula to an executable tree
     *
     * @throws ReportException If an error occurred.
     */
    public void parse() throws ReportException;

    /**
     * Run a formula to get the result
     *
     * @return the formulas result as object.
     * @throws ReportException If an error occurred.
     */
    public Object eval() throws ReportException;

    /**
     * Get the result type of the formula.
     *
     * @param withEval if false just the declared type of the result is returned, which is
     *            faster but could be unexact. <br>
     *            if true the complete formula is executed to get the exact result type
     * @return the value type
     * @throws ReportException If an error occurred.
     */
    public int getValueType( boolean withEval ) throws ReportException;

    /**
     * Checks for invalid usages of functions.
     *
     * @throws ReportException If it detects an invalid usage of a function, e.g. a change
     *             of a formula variable in a summary field.
     */
    public void checkContext() throws ReportException;

    /**
     * Gets the context of use for the formula evaluator.
     *
     * @return true if formula engine is used in desginer (client) environment,
     *            false if it is used in server environemnt
     */
    public boolean isDesignEnvironment();

    /**
     * Sets the context of use for the formula evaluator.
     *
     * @param isDesignEnv true if formula engine is used in desginer (client) environment,
     */
    public void setDesignEnvironment( boolean isDesignEnv );

    /**
     * Sets the flag to leave or bypass parameter prompts in formulas. This has to be done
     * before parsing of the formula.
     *
     * @param leavePrompts are to be left in the formula or to be replaced before parsing
     */
    public void setLeavePrompts( boolean leavePrompts );

    /**
     * Returns a possibly incomplete prepresentaion in SQL of this formula.
     *
     * @param syntax the SQL syntax to be used
     * @param mandatoryFieldsOnly true if only mandatory fields should be in the new SQL
     *            string (no paramter fields, no database functions)
     * @param resetFirst if {@code true} parsing parameters are reset
     * @param rootFilter see {@link FieldFilter}
     * @return a {@link ToSQLResult} object containing mainly the resulting SQL
     *         expression, as well as any exceptions that might have occured during SQL
     *         generation.
     * @throws ReportException If transformation of the formula is not possible.
     */
    public ToSQLResult toSql( SqlSyntax syntax, boolean mandatoryFieldsOnly, boolean resetFirst, FieldFilter rootFilter )
            throws ReportException;

    /**
     * Performs several optimizations on the AST in order to reduce time needed for
     * evaluation.
     *
     * @throws ReportException If optimizing is not possible for some reason.
     */
    public void optimize() throws ReportException;

    /**
     * After parsing, returns true if the formula result does not depend on the context of
     * evaluation.
     *
     * @return true if formula result does not depend on or change the context of
     *         evaluation (note: context is e.g. formula fields or summary fields, but not
     *         local variables)
     */
    public boolean isConstant();

    /**
     * After parsing, returns true if the formula will evaluate to an empty string.
     *
     * @return true if formula (as is or in evaluated form) contains no characters or no
     *         expression
     * @throws ReportException If an error occurred.
     */
    public boolean isEmpty() throws ReportException;

    /**
     * Returns the evaluate time of the formula.
     *
     * @return the evaluate time
     * @throws ReportException If an error occurred.
     */
    public int getEvaluateTime() throws ReportException;

    /**
     * Sets a debugger instance for report developer.
     *
     * @param d an instance of debugging mechanims
     */
    public void setDebug( IFormulaDebugger d );

    /**
     * Sets the parser profile.
     *
     * @param performanceTestCaseType the new profile
     */
    public void setParserProfile( String performanceTestCaseType );
}
