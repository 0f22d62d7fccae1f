/*
 * Implements the exit statement that leaves the enclosing loop. Evaluating it sets an exit flag on
 * the context's root node and, when present, on an ArgumentList root evaluable. The loop that owns
 * those roots reads the flag after the statement returns.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.userfunctions.UnsupportedStatementException;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;

/**
 * This class represents an exit statement in a formula which can be used to leave the enclosing loop.
 */
public class ExitLoop extends Expression implements Serializable {

    /**
     * Set at construction. When true, every evaluation throws UnsupportedStatementException before
     * any exit flag is touched.
     */
    private final boolean unsupported;

    /**
     * 
     * @param position {@link SourcePosition} of this token
     * @param unsupported true if the use of this expression is restricted
     */
    public ExitLoop( SourcePosition position, boolean unsupported ) {
        super( position );
        this.unsupported = unsupported;
    }

    @Override
    public Object eval( EvalContext formula ) throws ReportException {
        if( unsupported ) {
            throw new UnsupportedStatementException();
        }
        // flag exit for the enclosing loop
        if( formula.getRootEvaluable() != null && formula.getRootEvaluable() instanceof ArgumentList ) {
            ( (ArgumentList)formula.getRootEvaluable() ).setExitRequested( true );
        }
        // Both an ArgumentList root evaluable and the root node get the flag, but only a missing
        // root node is an error: outside a loop there is nothing to leave, so ExitWithoutLoop is
        // raised.
        if( formula.getRootNode() == null ) {
            throw AstFactory.createFormulaExceptionWithoutArgs( ReportErrorCode.ExitWithoutLoop, this );
        }
        formula.getRootNode().setExitRequested( true );

        // The statement yields no value of its own, only the side effect on the root node.
        return Constant.NULL_VALUE;
    }
    
    @Override
    public int getValueType( EvalContext formula ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( EvalContext formula, int i ) {
    }

    @Override
    public int getEvaluateTime( EvalContext formula ) {
        return 0;
    }

    @Override
    public String toSql( EvalContext formula, SqlSyntax syntax, boolean noboolean, boolean allowFunctionsOnTerm ) throws ReportException {
        // An exit cannot be expressed in SQL, so conversion always fails at this node's position.
        throw AstFactory.createConversionFailure( getPosition() );
    }

    @Override
    public void setReferencing( EvalContext formula ) {
    }

    @Override
    Evaluable resolve( EvalContext formula ) throws ReportException {
        return this;
    }

    @Override
    Expression copy() {
        // The node holds only a final flag besides its position, so the same instance serves as
        // its copy.
        return this;
    }

    @Override
    public Node2[] getChildNodes() {
        return null;
    }
}
