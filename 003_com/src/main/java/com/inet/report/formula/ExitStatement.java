/*
 * Implements an Exit statement in formula code, which leaves either a user function or the
 * enclosing loop. Inside user function code, eval throws ExitFunctionException to unwind.
 * Otherwise it marks the current compound formula as skipping and sets an exit request on the loop
 * formula held by the EvalContext, failing with ExitWithoutLoop when there is none. The statement
 * has evaluation time 0 and no children or references, and it cannot be turned into SQL.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.formula.userfunctions.ExitFunctionException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * Formula-Anweisung, die die Schleifenausführung beendet.
 *
 */
public class ExitStatement extends FormulaNode implements Serializable {

    private static final long serialVersionUID = 5705137158597964237L;

    /**
     * Fixed when the node is built; it decides whether eval leaves by exception or by setting
     * flags on the context.
     */
    private final boolean inUserFunction;

    /**
     * Erstellt eine neue {@link ExitStatement}-Anweisung.
     *
     * @param pos Quellcodeposition
     * @param inUserFunction true gibt an, dass das Statement innerhalb von Userfunktionscode steht,
     *            false gibt an, dass es innerhalb der Hauptschleife steht.
     */
    public ExitStatement( SourceSpan pos, boolean inUserFunction ) {
        super( pos );
        this.inUserFunction = inUserFunction;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException {
        if( inUserFunction ) {
            // Control leaves through the exception here, so none of the loop handling below runs
            // for user function code.
            throw new ExitFunctionException();
        }
        // Skipping is set on the enclosing compound formula before the loop check, so it is
        // already set even when the ExitWithoutLoop error follows.
        if( context.getCurrentFormula() != null && context.getCurrentFormula() instanceof CompoundFormula ) {
            ( (CompoundFormula)context.getCurrentFormula() ).setSkipping( true );
        }
        // Only a flag is set on the loop formula; eval itself then returns normally.
        if( context.getLoopFormula() != null ) {
            context.getLoopFormula().setExitRequested( true );
        } else {
            // Outside any loop, Exit is an error reported at this statement's position.
            throw FormulaCalendar.createException( ErrorCode.ExitWithoutLoop, this );
        }
        return ConstantFormula.defaultInstance;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( EvalContext context, int valueTypeRef ) {
    }

    @Override
    public int getEvaluateTime( EvalContext context ) {
        return 0;
    }

    @Override
    public String toSql( EvalContext context, Database database, boolean excludeSpecialFields, boolean positiveContext )
            throws ReportException {
        throw FormulaCalendar.createSqlNotSupportedException();
    }

    @Override
    public Formula optimize( EvalContext context ) throws ReportException {
        return this;
    }

    @Override
    public void setReferencing( EvalContext context ) {
        // no reference at all
    }

    @Override
    public FormulaReference[] getChildren() {
        // The statement has no child nodes, and callers get null rather than an empty array.
        return null;
    }

}
