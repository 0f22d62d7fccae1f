package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;

import java.io.Serializable;

/**
 * This node does not evaluate itself to a value. It only raises the
 * evaluation time of the formula/field to the corresponding level:
 * 0 before reading records, 1 while reading records, 2 while printing records.
 */
public class RecordPhase implements Evaluable, Serializable {

    /**
     * Phase level reported by getEvaluateTime; toString names 0, 1 and 2 and prints any other
     * value as illegal(n).
     */
    private final int phase;

    /**
     * Creates a new instance requesting the specified evaluation phase.
     * @param phase the evaluation phase
     */
    public RecordPhase( int phase ) {
        this.phase = phase;
    }

    @Override
    public Object eval( FormulaContext formula ) throws ReportException {
        // Evaluating yields the shared NULL_VALUE constant, so the node contributes nothing to the
        // formula result.
        return ConstantValue.NULL_VALUE;
    }

    @Override
    public int getValueType( FormulaContext formula ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( FormulaContext formula, int formulaType ) throws ReportException {
    }

    @Override
    public int getEvaluateTime( FormulaContext formula ) throws ReportException {
        // The whole effect of this node: the evaluate time of the enclosing formula is raised to
        // this phase.
        return phase;
    }

    @Override
    public Evaluable optimize( FormulaContext formula ) throws ReportException {
        return this;
    }

    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean placeholder, boolean isTopLevel ) throws ReportException {
        // Contributes no SQL text, so the phase marker can appear inside formulas that are
        // converted to SQL.
        return "";
    }

    @Override
    public String toString() {
        switch ( phase ) {
            case 0:
                return "BeforeReadingRecords()";
            case 1:
                return "WhileReadingRecords()";
            case 2:
                return "WhilePrintingRecords()";
        }
        return "illegal(" + phase + ')';
    }

    @Override
    public void setReferencing( FormulaContext formula ) {
    }

}
