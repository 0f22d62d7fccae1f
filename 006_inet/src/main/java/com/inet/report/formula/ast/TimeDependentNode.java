/*
 * Marks a formula with a fixed evaluation phase and has no value of its own. Its evaluate time is
 * the phase given at construction. It evaluates to the null constant, optimizes to itself and
 * contributes no SQL.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;

import java.io.Serializable;

/**
 * The {@link Evaluable} that represents the evaluation time functions <i>BeforeReadingRecords()</i>,
 * <i>WhileReadingRecords()</i> and <i>WhilePrintingRecords()</i>.
 */
public class TimeDependentNode implements Evaluable, Serializable {

    /**
     * 0, 1 and 2 name the three phase functions shown by toString; any other value is kept and
     * shown as illegal.
     */
    private final int phase;

    /**
     * @param phase the execution phase in which the node is evaluated
     */
    public TimeDependentNode( int phase ) {
        super();
        this.phase = phase;
    }

    @Override
    public Object eval( EvalContext formula ) throws ReportException {
        // Only the phase matters, so evaluation yields the null constant.
        return Constant.NULL_VALUE;
    }

    @Override
    public int getValueType( EvalContext formula ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( EvalContext formula, int i ) throws ReportException {
    }

    @Override
    public int getEvaluateTime( EvalContext formula ) throws ReportException {
        // Lets the enclosing formula's evaluate time be pinned to this phase.
        return phase;
    }

    @Override
    public Evaluable optimize( EvalContext formula ) throws ReportException {
        return this;
    }

    @Override
    public String toSql( EvalContext formula, SqlSyntax syntax, boolean noboolean, boolean allowFunctionsOnTerm ) throws ReportException {
        // Contributes nothing to the SQL text rather than failing conversion.
        return "";
    }

    @Override
    public String toString() {
        // For example, phase 1 prints "WhileReadingRecords()" and phase 5 prints "illegal(5)".
        switch( phase ) {
            case 0:
                return "BeforeReadingRecords()";
            case 1:
                return "WhileReadingRecords()";
            case 2:
                return "WhilePrintingRecords()";
            default:
                return "illegal(" + phase + ")";
        }
    }

    @Override
    public void setReferencing( EvalContext formula ) {
    }
}
