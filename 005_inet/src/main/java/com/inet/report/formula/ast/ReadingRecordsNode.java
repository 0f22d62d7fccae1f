/*
 * A formula node for the calls that fix a formula's evaluation phase. It produces no value of its
 * own and only reports its phase through getEvaluateTime. It evaluates to the null node, converts
 * to an empty SQL fragment, and optimizes to itself.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;

import java.io.Serializable;

/**
 * Node to resolve BeforeReadingRecords(), WhileReadingRecords() or WhilePrintingRecords()
 *
 */
public class ReadingRecordsNode implements Expression, Serializable {

    /**
     * The phase: 0, 1 or 2, as listed in the constructor's documentation.
     */
    private final int phase;

    /**
     * @param phase
     *            the evaluation time: 0 before reading records, 1 while reading records,
     *            2 while printing records
     */
    public ReadingRecordsNode( int phase )
    {
        this.phase = phase;
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // The call yields no value, so the null node is returned.
        return ConstantNode.nullNode;
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        return 0;
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException
    {
        // freely usable
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException
    {
        // The only member that carries information; it is what the evaluation-time analysis reads.
        return phase;
    }

    @Override
    public Expression optimize( EvaluationContext formula ) throws ReportException
    {
        return this;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        // The empty fragment adds nothing to the generated SQL.
        return "";
    }

    @Override
    public String toString()
    {
        switch( phase )
        {
            case 0:
                return "BeforeReadingRecords()";
            case 1:
                return "WhileReadingRecords()";
            case 2:
                return "WhilePrintingRecords()";
        }
        // Phases outside 0 to 2 are printed with their number instead of failing.
        return "illegal(" + phase + ")";
    }

    @Override
    public void setReferencing( EvaluationContext formula )
    {
        // nothing to do as there are no child nodes
    }

}
