/*
 * Evaluates an exit statement: it marks the innermost loop as exited and reports an error when no
 * loop encloses the statement. When built as unsupported, evaluation fails at once instead. The
 * node has no children, value type 0 and evaluate time 0, cannot be turned into SQL, and
 * simplification and copying both return the node itself.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * An implementation of an exit statement.
 *
 */
public class ExitStatement extends Expression implements Serializable {

    /**
     * When true, every evaluation throws a UserFunctionException before any loop state is touched.
     */
    private final boolean unsupported;

    /**
     * @param environment the position
     * @param unsupported creates an unsupported error for the statement
     */
    public ExitStatement( FormulaEnvironment environment, boolean unsupported ) {
        super( environment );
        this.unsupported = unsupported;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException {
        if( unsupported ) {
            throw new UserFunctionException();
        }
        // A current node that is itself a LoopNode is flagged too, but this does not replace the
        // check below, so an exit still needs a current loop in the context.
        if( context.getCurrentNode() != null && context.getCurrentNode() instanceof LoopNode ) {
            LoopNode loop = (LoopNode) context.getCurrentNode();
            loop.setExited( true );
        }
        if( context.getCurrentLoop() != null ) {
            context.getCurrentLoop().setExited( true );
        } else {
            // Reaching here means the exit stands outside any loop, which is reported as a formula
            // error at this statement's position.
            throw AstErrors.create( ErrorCode.ExitWithoutLoop, this );
        }
        return LiteralNode.NULL_NODE;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( EvalContext context, int designTime ) {
    }

    @Override
    public int getEvaluateTime( EvalContext context ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean constantsOnly, boolean correctValueType ) throws ReportException {
        throw AstErrors.unsupportedError( getPosition() );
    }

    @Override
    Evaluable simplify( EvalContext context ) throws ReportException {
        return this;
    }

    @Override
    Expression copy() {
        // The only state is the final flag, so the same instance can serve as its own copy.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( EvalContext context ) {
    }

    @Override
    public FormulaElement[] getChildren() {
        return null;
    }
}
