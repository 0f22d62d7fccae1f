package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.userfunctions.ExitException;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;

/**
 * Formula node implement the exit statement.<br>
 * The exit statement is only valid if the context was inited with a loop context.
 *
 */
public class ExitStatementNode extends FormulaNode implements Serializable {

    private final boolean userFunction;

    /**
     * @param location
     *            the source position
     * @param userFunction
     *            if true we are in a user function and need to throw an exit
     *            exception
     */
    public ExitStatementNode(SourceLocation location, boolean userFunction) {
        super( location );
        this.userFunction = userFunction;
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // make sure we do not execute anything else in loops or userfunctions
        if( userFunction )
        {
            // Inside a user function the exit leaves the whole function via an exception, before
            // any block or loop handling below.
            throw new ExitException();
        }
        else if( formula.getCurrentBlock() != null && formula.getCurrentBlock() instanceof ExpressionList )
        {
            ((ExpressionList)formula.getCurrentBlock()).setReturned( true );
        }
        // The current block is marked as returned before this check, so it stays marked even when
        // the missing loop raises an error.
        if( formula.getLoopContext() != null )
        {
            formula.getLoopContext().setBreakRequested( true );
            // The loop stops at its next check of the break request; the exit itself yields the
            // null node.
            return ConstantNode.nullNode;
        }
        // An exit outside a user function and outside any loop is an error.
        throw FormulaFunctions.createNodeError( ReportErrorCode.ExitWithoutLoop, this );
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        return 0;
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType )
    {
        // freely usable
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula )
    {
        return 0;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        // An exit statement has no SQL form, so conversion always fails.
        throw FormulaFunctions.createLocatedConversionError( getLocation() );
    }

    @Override
    Expression simplify( EvaluationContext formula ) throws ReportException
    {
        return this;
    }

    @Override
    FormulaNode copyNode()
    {
        // Returns this instance rather than a copy; the node's own state is a single final flag.
        return this;
    }

    @Override
    public void setReferencing( EvaluationContext formula )
    {
        // nothing to do as there are no child nodes
    }

    @Override
    public ChildNode[] getChildren()
    {
        return null;
    }

}
