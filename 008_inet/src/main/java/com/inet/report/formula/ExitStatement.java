/*
 * An exit statement node in the formula tree. Evaluating it sets the exit flag on the context's
 * current loop and returns ConstantNode.EMPTY_RESULT. If there is no current loop, evaluation
 * fails instead. If the current sequence is a FormulaSequence, it is first marked as evaluating.
 * The node reports value type 0 and evaluate time 0, optimizes to itself, and cannot be turned
 * into SQL.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;

import java.io.Serializable;

/**
 * Executes an exit statement, which leaves the current loop.
 * 
 */
public class ExitStatement implements LocatedFormula, Serializable {

    /**
     * Location of the statement in the formula text, returned by getLocation and replaced by
     * setLocation.
     */
    private TextRange position;

    /**
     * Constructs a Statement.
     */
    public ExitStatement( TextRange position ) {
        this.position = position;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#eval(com.inet.report.formula.EvalContext)
     */
    public Object eval( EvalContext context ) throws ReportException {
        // The sequence is marked whether or not a loop exists, so this runs even when the exit
        // then fails.
        if( context.getCurrentSequence() != null && context.getCurrentSequence() instanceof FormulaSequence ) {
            ( (FormulaSequence)context.getCurrentSequence() ).setEvaluating( true );
        }
        if( context.getCurrentLoop() != null ) {
            // Only the flag is set and eval returns normally, so the statement does not end the
            // loop itself.
            context.getCurrentLoop().setExit( true );
        } else {
            // Outside any loop, evaluation fails with the context's exit-without-loop message, and
            // this node is passed as the source of the error.
            throw FormulaFunctions.newEngineException( context.getErrorMessages().getExitWithoutLoop(), "exit without loop", this );
        }
        return ConstantNode.EMPTY_RESULT;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#getValueType(com.inet.report.formula.EvalContext)
     */
    public int getValueType( EvalContext context ) throws ReportException {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void checkContext( EvalContext context, int modifiableVariables ) {
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    public int getEvaluateTime( EvalContext context ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( EvalContext vc, Database db, boolean removeAs, boolean isRoot )
            throws ReportException {
        // An exit has no SQL form, so any attempt to convert it for the database throws.
        throw FormulaFunctions.newNotExecutableException();
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#optimize(com.inet.report.formula.EvalContext)
     */
    public FormulaNode optimize( EvalContext context ) throws ReportException {
        return this;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#setReferencing(com.inet.report.formula.EvalContext,
     *      com.inet.report.FormulaField, com.inet.report.ReportContext2)
     */
    public void setReferencing( EvalContext context, FormulaField field, ReportContext2 reportContext ) {
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#getLocation()
     */
    public TextRange getLocation() {
        return position;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.LocatedFormula#setLocation(com.inet.report.formula.TextRange)
     */
    public void setLocation( TextRange range ) {
        position = range;
    }

}
