/*
 * Implements the exit statement as a formula-tree node. When built to leave a user function, eval
 * throws ExitFunctionException and touches no runner state. Otherwise eval sets the exit flag on
 * the runner's current block, if that block is a Sequence, and on the current loop. If no loop is
 * active, eval raises an ExitWithoutLoop error instead. The node has no SQL form, reports evaluate
 * time 0 and has no child nodes.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.userfunctions.ExitFunctionException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * Implementation of <code>exit</code>
 */
public class ExitLoop extends EvaluableBase implements Serializable {

    private static final long serialVersionUID = 5705137158597964237L;

    /**
     * True leaves a user formula, false leaves a loop; final, so fixed for the node's lifetime.
     */
    private final boolean exitFunction;

    /**
     * Create an exit instruction.
     * 
     * @param pos character position in formula
     * @param exitFunction true if the instruction exits a user formula, false for a loop
     */
    public ExitLoop( Position pos, boolean exitFunction ) {
        super( pos );
        this.exitFunction = exitFunction;
    }

    /**
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException {
        // The function case is checked first, so an exit from a function never sets block or loop
        // flags.
        if( exitFunction ) {
            throw new ExitFunctionException();
        }
        // Only a Sequence block can take the exit flag; a block of any other type, or a null
        // block, is skipped.
        if( runner.getCurrentBlock() != null && runner.getCurrentBlock() instanceof Sequence ) {
            ( (Sequence)runner.getCurrentBlock() ).setExit( true );
        }
        // The Sequence flag is already set when no loop is found, and the ExitWithoutLoop error is
        // then raised at this node's position.
        if( runner.getCurrentLoop() != null ) {
            runner.getCurrentLoop().setExit( true );
        } else {
            throw ASTUtils.createFormulaException( ErrorCode.ExitWithoutLoop, this );
        }
        return Objekt.NOTHING;
    }

    /**
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException {
        return 0;
    }

    /**
     * @see com.inet.report.formula.Evaluable#checkContext(com.inet.report.formula.IFormulaRunner, int)
     */
    @Override
    public void checkContext( IFormulaRunner runner, int context ) {
    }

    /**
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) {
        // 0 is the lowest level (BeforeReadingRecords in EvaluateTime), so this node never raises
        // a maximum taken over evaluate times.
        return 0;
    }

    /**
     * @see com.inet.report.formula.Evaluable#toSql(com.inet.report.formula.IFormulaRunner,
     *      com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( IFormulaRunner runner,
                         SqlSyntax syntax,
                         boolean usePlaceholder,
                         boolean isCondition ) throws ReportException {
        // Any SQL conversion that reaches this node fails with an error at its position.
        throw ASTUtils.createSQLError( getPosition() );
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableBase#optimizeInternal(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException {
        return this;
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableBase#duplicate()
     */
    @Override
    EvaluableBase duplicate() {
        // The node itself serves as its copy; its only own field is final.
        return this;
    }

    /**
     * @see com.inet.report.formula.Evaluable#setReferencing(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public void setReferencing( IFormulaRunner runner ) {
    }

    /**
     * @see com.inet.report.formula.Evaluable#getParameters()
     */
    @Override
    public EvaluableInternal[] getParameters() {
        // Null means the node has no child expressions.
        return null;
    }
}
