package com.inet.report.formula.debug;

import com.inet.report.Engine;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.formula.AbstractFormulaRunner;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.debug.DebugPointControl.StepType;
import com.inet.report.formula.debug.DebugReferences.FormulaReference;

/**
 * Helper class to evaluate a formula under the control of the debugger. It can be executed as a {@link Runnable} and
 * uses the given {@link Engine}.
 *
 */
public class FormulaExecutor extends DefaultDebugger implements Runnable
{

    private AbstractFormulaRunner runner;

    /**
     * @param data the sourceData
     * @param engine the engine to be debugged
     * @param references the references which will supply the formula with data.
     * @param breaks the break points
     * @param callback the listener.
     * @param stepType the initial stepping mode
     * @throws ReportException thrown if something went wrong during formula parsing.
     */
    public FormulaExecutor( FormulaContext data, Engine engine, DebugReferences references, BreakPointProvider breaks,
            DebugExecutionCallback callback, StepType stepType ) throws ReportException
    {
        super( engine, references, breaks, callback, stepType );
        if( callback == null ) {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }
        // reset the cached formula tree
        data.getSource().setFormulaTree( null );

        // The runner is built from the context rather than from a report field, and parsed below.
        runner = Report.getFormula( engine ).createFormulaRunnerRaw( data.getFormula(),
                data.isBasic(), data.getFormulaType(), data.getNullType(), data.getDefaultAttribute(),
                data.getCurrentField() );
        // Makes getCurrentFmField, which onDone reads, return this source.
        runner.setCurrentFmField( data.getSource() );
        runner.setDesignEnvironment( false );
        runner.setLeavePrompts( true );
        runner.setDebug( this );
        runner.parse();
        // Local variables are preset from the references stored under the context name. getValue
        // receives null because no runner is evaluating yet.
        Variables variables = runner.getLocalVariables();
        if( variables != null ) {
            for( Variable var : variables.values() ) {
                // replace the parameter with the real value on hand
                FormulaReference referenceFor = references.getReferenceFor( var, data.getName() );
                if( referenceFor != null ) {
                    var.setValue( referenceFor.getValue( null ), null );
                }
            }
        }
        // Runs after parse() so that the formula tree exists.
        references.updateOnRunner( runner, data.getName(), runner.getFormulaTree() );
    }

    @Override
    public void run()
    {
        Object result = null;
        try {
            // A ReportException or RuntimeException is handed to onDone as the result, so the
            // callback is also told of a failed run.
            result = runner.eval();
        } catch( ReportException | RuntimeException e ) {
            result = e;
        }
        onDone( result, getCurrentData(), runner );
    }

    @Override
    public boolean isInitLocalVariablesAllowed()
    {
        // Returns false, unlike DefaultDebugger, since the constructor has already preset local
        // variables from the references.
        return false;
    }
}
