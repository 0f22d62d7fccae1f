/*
 * Marks a formula with a fixed evaluation phase. getEvaluateTime reports the phase passed to the
 * constructor, while every other FormulaNode operation does nothing or returns a fixed result: no
 * value type, no SQL, no references, and optimize keeps the node. toString maps phases 0, 1 and 2
 * back to their call names.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.Report;
import com.inet.report.ReportException;

import java.io.Serializable;

public class ReadingRecordsFormula implements FormulaNode, Serializable
{
    /**
     * Read by getEvaluateTime and toString; set once in the constructor.
     */
    final int phase;
    
    public ReadingRecordsFormula( final int phase )
    {
        this.phase = phase;
    }
    
    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        return ConstantNode.EMPTY2;
    }
    
    @Override
    public int getValueType( final EvalContext context ) throws ReportException
    {
        // Zero is reported as the value type.
        return 0;
    }
    
    @Override
    public void checkContext( final EvalContext context, final int expectedValueType ) throws ReportException
    {
    }
    
    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        // The phase is the node's whole evaluation time, since it has no children to raise it.
        return this.phase;
    }
    
    @Override
    public FormulaNode optimize( final EvalContext context ) throws ReportException
    {
        return this;
    }
    
    @Override
    public String toSql( final EvalContext context, final Database connection, final boolean not, final boolean sort ) throws ReportException
    {
        return "";
    }
    
    @Override
    public void setReferencing( final EvalContext context, final FormulaField depField, final Report report )
    {
    }
    
    @Override
    public String toString()
    {
        switch ( this.phase )
        {
            case 2:
            {
                return "WhilePrintingRecords()";
            }
            case 0:
            {
                return "BeforeReadingRecords()";
            }
            case 1:
            {
                return "WhileReadingRecords()";
            }
            default:
            {
                // For example, phase 5 prints as illegal(5).
                return "illegal(" + this.phase + ")";
            }
        }
    }
}
