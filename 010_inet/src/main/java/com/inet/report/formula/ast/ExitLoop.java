/*
 * Formula node for an Exit statement. Evaluating it marks the context's active sequence and its
 * loop sequence as stopped, and it fails when no loop sequence is active or when the node was
 * built as unsupported. It has no value, no children and no SQL form.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.userfunctions.UnsupportedFunctionException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * This node implements the Exit statement. It must be used inside a loop.
 */
public class ExitLoop extends FormulaNode implements Serializable {

    private final boolean unsupported;

    public ExitLoop( FormulaPosition position, boolean unsupported ) {
        super( position );
        this.unsupported = unsupported;
    }

    @Override
    public Object eval( FormulaContext formula ) throws ReportException {

        // The unsupported flag is fixed at construction, so such a node fails on every evaluation,
        // before any sequence is touched.
        if ( unsupported ) {
            // Exit is not available in this context
            throw new UnsupportedFunctionException();
        }

        // The active sequence is stopped before the loop check, so it is already marked stopped
        // even when the ExitWithoutLoop error follows.
        if ( formula.getActiveSequence() != null && formula.getActiveSequence() instanceof EvaluableSequence ) {
            EvaluableSequence seq = (EvaluableSequence )formula.getActiveSequence();
            seq.setStopped( true );
        }

        if ( formula.getLoopSequence() != null ) {
            formula.getLoopSequence().setStopped( true );
        } else {
            throw AstErrors.create( ErrorCode.ExitWithoutLoop, this );
        }
        return ConstantValue.NULL_VALUE;
    }

    @Override
    public int getValueType( FormulaContext formula ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( FormulaContext formula, int formulaType ) {
    }

    @Override
    public int getEvaluateTime( FormulaContext formula ) {
        return 0;
    }

    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean placeholder, boolean isTopLevel ) throws ReportException {
        throw AstErrors.sqlNotSupported( this.getPosition() );
    }

    @Override
    Evaluable simplify( FormulaContext formula ) throws ReportException {
        return this;
    }

    /**
     * The only field is final, so the same instance is returned rather than a new one.
     */
    @Override
    FormulaNode copy() {
        return this;
    }

    @Override
    public void setReferencing( FormulaContext formula ) {
    }

    @Override
    public ChildNode[] children() {
        return null;
    }

}
