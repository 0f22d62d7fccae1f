package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;

import java.io.Serializable;

/**
 * A constant for an evaluation phase. Its evaluation time is that phase.
 */
public class PhaseConstant implements Evaluable, Serializable {

    private final int phase;

    /**
     * Create a new constant for a given evaluation phase.
     *
     * @param phase the evaluation time.
     */
    public PhaseConstant( int phase ) {
        this.phase = phase;
    }

    @Override
    public Object eval( EvalContext evaluateContext ) throws ReportException {
        // The constant carries no value of its own; only its evaluation time matters.
        return LiteralNode.NULL_NODE;
    }

    @Override
    public int getValueType( EvalContext evaluateContext ) throws ReportException {
        // The value type is 0 for every phase.
        return 0;
    }

    @Override
    public void checkContext( EvalContext evaluateContext, int ruleSet ) throws ReportException {
        // Nothing to verify
    }

    @Override
    public int getEvaluateTime( EvalContext evaluateContext ) throws ReportException {
        // Parents that take the maximum of their parts' times are pushed to at least this phase.
        // For example, a phase-2 constant inside an IF whose other parts report 0 makes the IF
        // report 2.
        return phase;
    }

    @Override
    public Evaluable optimize( EvalContext evaluateContext ) throws ReportException {
        // The instance never changes, so optimizing returns it unchanged.
        return this;
    }

    @Override
    public String toSql( EvalContext evaluateContext, SqlSyntax sqlSyntax, boolean isQuery, boolean ignoreTs )
            throws ReportException {
        // Contributes no SQL text.
        return ""; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        // Only phases 0, 1 and 2 have names. Any other value prints as illegal(n), for example
        // illegal(5).
        switch( phase ) {
            case 0:
                return "BeforeReadingRecords()"; //$NON-NLS-1$
            case 1:
                return "WhileReadingRecords()"; //$NON-NLS-1$
            case 2:
                return "WhilePrintingRecords()"; //$NON-NLS-1$
        }
        return "illegal(" + phase + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void setReferencing( EvalContext context ) {
        // Nothing to check
    }
}
