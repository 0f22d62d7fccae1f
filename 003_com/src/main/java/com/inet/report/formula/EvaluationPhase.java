/*
 * Marks the evaluation phase of a formula without computing anything. Evaluation yields the shared
 * default constant and the value type is 0. The only real information is the phase number, which
 * getEvaluateTime hands back unchanged. The node produces empty SQL text, adds no references and
 * optimizes to itself, so it can sit in a formula tree purely to fix when that formula is
 * evaluated.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;

import java.io.Serializable;

/**
 * Formelknoten, der nur die Evaluierungsphase der Formel festlegt.
 */
public class EvaluationPhase implements Formula, Serializable {

    private static final long serialVersionUID = 3370676931547079778L;

    /**
     * Evaluierungsphase (0, 1 oder 2)
     */
    final int phase;

    /**
     * Erstellt einen neuen Evaluierungsknoten.
     * 
     * @param phase Evaluierungsphase (0, 1 oder 2)
     */
    public EvaluationPhase( int phase ) {
        // No range check is made here, so a value outside 0 to 2 is kept and only shows up as
        // illegal(n) in toString.
        this.phase = phase;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Formula#eval(com.inet.report.formula.EvalContext)
     */
    @Override
    public Object eval( EvalContext context ) throws ReportException {
        // The node carries no value of its own, so evaluation returns the shared default constant
        // rather than null.
        return ConstantFormula.defaultInstance;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.Formula#getValueType(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.Formula#checkContext(com.inet.report.formula.EvalContext, int)
     */
    @Override
    public void checkContext( EvalContext context, int valueTypeRef ) throws ReportException {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.Formula#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // This is how the phase reaches the caller: whatever was passed to the constructor, for
        // example 1, is returned as it is.
        return phase;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Formula#optimize(com.inet.report.formula.EvalContext)
     */
    @Override
    public Formula optimize( EvalContext context ) throws ReportException {
        return this;
    }

    @Override
    public String toSql( EvalContext context, Database database, boolean pass1, boolean isCondition2 )
            throws ReportException {
        // An empty string means the node adds nothing to generated SQL, instead of refusing
        // translation as other nodes do.
        return "";
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Maps the phase to the name of the formula function it stands for; phase 2 gives
        // WhilePrintingRecords(), while phase 5 gives illegal(5).
        switch( phase ) {
            case 0: return "BeforeReadingRecords()";
            case 1: return "WhileReadingRecords()";
            case 2: return "WhilePrintingRecords()";
            default: return "illegal(" + phase + ")";
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Formula#setReferencing(com.inet.report.formula.EvalContext)
     */
    @Override
    public void setReferencing( EvalContext context ) {
        // add nothing
    }

}
