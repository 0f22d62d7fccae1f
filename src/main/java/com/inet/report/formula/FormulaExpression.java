package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.debug.IFormulaDebugger;

/**
 * An expression consits of more then one elements.
 */
public interface FormulaExpression
{

    /**
     * Parse the string to set and order the elements.
     */
    void parse() throws ReportException;

    /**
     * Evaluate the expression or throw an Exception.
     * <p>
     * This method is <b>not</b> threadsave
     * </p>
     * @return The result.
     * @throws ReportException
     */
    Object eval() throws ReportException;

    /**
     * Count the referenced fields in this expression.
     * @param xVariable boolean get variable fields?
     * @return fieldCount int
     */
    int computeFieldCount( boolean xVariable ) throws ReportException;

    /**
     * Check context.
     * @throws ReportException
     */
    void checkContext() throws ReportException;

    /**
     * Formula Expression needs container as context for evaluate, print, sql-create
     * @return boolean the getter
     */
    boolean isConstant();

    /**
     * Enables incremental field evaluation on the expression and its descending elements. While true and a field is
     * evaluated, the field is set to evaluation started for the visibility and similar within the context of the
     * expression.
     * @param xEvaluate boolean
     */
    void setEvaluationFlag( boolean xEvaluate );

    /**
     * Leave promts in formulas during sql creation.
     * @param xLeavePrompt boolean
     */
    void setLeavePrompts( boolean xLeavePrompt );

    /**
     * Converts formula to sql, if possible.
     * @param xSyntax SqlSyntax
     * @param xAll boolean
     * @param validate boolean
     * @return formulma expression converted to sql
     * @throws ReportException
     */
    public ToSQLResult toSQL( SqlSyntax xSyntax, boolean xAll, boolean validate, FieldFilter filter ) throws ReportException;

    /**
     * Optimize the formula.<br>
     * @throws ReportException
     */
    void optimize() throws ReportException;

    /**
     * If the formula is volatile
     * @return boolean the getter
     */
    boolean isVolatile();

    /**
     * true if getEvaluateTime() == -1;
     * @return boolean the getter
     * @throws ReportException
     */
    boolean isEmpty() throws ReportException;

    /**
     * 0 = no field;<br>
     * 1 = database Field<br>
     * >= 2 other field or variable (always defined)<br>
     * -1 = Constants
     * @return int the getter
     * @throws ReportException
     */
    int getEvaluateTime() throws ReportException;

    /** 
     * For internal use only
     * @param debugger to add listener
     */
    void setDebugger( IFormulaDebugger debugger );

    /**
     * @param name the name of the field. Only for debugging purposes!
     */
    void setName( String name );
}
