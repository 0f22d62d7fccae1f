/*
 * An immutable formula-tree node that holds only an evaluate-time level and yields no value of its
 * own. Its eval, getValueType, toSql and optimize return fixed results: NOTHING, 0, an empty
 * string and the node itself. getEvaluateTime hands back the level stored at construction, so code
 * walking a tree can read that level from this node. toString names levels 0, 1 and 2 and marks
 * any other number as illegal.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;

import java.io.Serializable;

/**
 * Wrapper class containing evaluate time information
 */
public class EvaluateTime implements Evaluable, Serializable {
    
    private static final long serialVersionUID = 3370676931547079778L;

    /** evaluate time */
    private final int evaluateTime;

    /**
     * Creates a new instance of EvaluateTime
     *
     * @param evaluateTime the evaluate time
     */
    public EvaluateTime( final int evaluateTime ) {

        super();
        this.evaluateTime = evaluateTime;
    }

    /**
     * @see com.inet.report.formula.Evaluable#eval(IFormulaRunner)
     *
     */
    @Override
    public Object eval( final IFormulaRunner runner ) throws ReportException {

        // The node produces no value; NOTHING, not null, is returned, the same marker Field uses
        // for "do not evaluate".
        return Objekt.NOTHING;
    }

    /**
     * @see com.inet.report.formula.Evaluable#getValueType(IFormulaRunner)
     *
     */
    @Override
    public int getValueType( final IFormulaRunner runner ) throws ReportException {

        return 0;
    }

    /**
     * @see com.inet.report.formula.Evaluable#checkContext(IFormulaRunner, int)
     *
     */
    @Override
    public void checkContext( final IFormulaRunner runner,
                              final int context ) throws ReportException {

        // nop
    }

    /**
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(IFormulaRunner)
     *
     */
    @Override
    public int getEvaluateTime( final IFormulaRunner runner ) throws ReportException {

        // The constructor does no range check, so any int passes through here unchanged.
        return evaluateTime;
    }

    /**
     * @see com.inet.report.formula.Evaluable#optimize(IFormulaRunner)
     *
     */
    @Override
    public Evaluable optimize( final IFormulaRunner runner ) throws ReportException {

        return this;
    }

    /**
     * @see com.inet.report.formula.Evaluable#toSql(IFormulaRunner, SqlSyntax, boolean, boolean)
     *
     */
    @Override
    public String toSql( final IFormulaRunner runner,
                         final SqlSyntax syntax,
                         final boolean usePlaceholder,
                         final boolean isCondition ) throws ReportException {

        // An empty SQL fragment is returned rather than an error, so SQL conversion does not fail
        // on this node.
        return "";
    }

    /**
     * @see com.inet.report.formula.Evaluable#setReferencing(com.inet.report.formula.IFormulaRunner)
     *
     */
    @Override
    public void setReferencing( final IFormulaRunner runner ) {

        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

        // For example, new EvaluateTime( 1 ) prints "WhileReadingRecords()", and new EvaluateTime(
        // 5 ) prints "illegal(5)".
        switch( evaluateTime ) {
            case 0:
                return "BeforeReadingRecords()";
            case 1:
                return "WhileReadingRecords()";
            case 2:
                return "WhilePrintingRecords()";
            default:
                return "illegal(" + evaluateTime + ")";
        }
    }
}
