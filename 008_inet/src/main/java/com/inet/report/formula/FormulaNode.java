package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.Report;
import com.inet.report.ReportException;

public interface FormulaNode
{

    public Object eval( EvalContext context ) throws ReportException;

    /**
     * Type code as read by UserDefinedFormula: basic type in the low bits, 0x100 for arrays, 0x80
     * for ranges.
     */
    public int getValueType( EvalContext context ) throws ReportException;

    public void checkContext( EvalContext context, int flags ) throws ReportException;

    // returns the maximum evaluation time of this node and its children
    public int getEvaluateTime( EvalContext context ) throws ReportException;

    /**
     * May return a different node; callers keep the result in place of this one.
     */
    public FormulaNode optimize( EvalContext context ) throws ReportException;

    // returns the sql statement for this formula
    public String toSql( EvalContext context, Database db, boolean negative, boolean sortFormat ) throws ReportException;

    public void setReferencing( EvalContext context, FormulaField depending, Report report ) throws ReportException;

}
