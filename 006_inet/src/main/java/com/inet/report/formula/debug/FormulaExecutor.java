/*
 * Runs the text of one FormulaContext as its own debug session, either through run or from a
 * thread given this Runnable. The constructor builds and prepares an evaluator with optimisation
 * off and this object as its debugger. It seeds local variables from values held in
 * DebugReferences and registers references for the parsed tree. run then evaluates and passes the
 * result, or the exception thrown, to onDone, which hands it to the callback.
 */
package com.inet.report.formula.debug;

import com.inet.report.Engine;
import com.inet.report.GroupContainer;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluation;
import com.inet.report.formula.LocalVariableMap;
import com.inet.report.formula.ast.LocalVariable;

/**
 * Executes a formula under the control of the debugger.
 *
 */
public class FormulaExecutor extends DefaultDebugger implements Runnable {

    private Evaluation formulaEvaluator;

    public FormulaExecutor( FormulaContext formula, Engine engine, DebugReferences references,
            BreakPointProvider breakPoints, DebugExecutionCallback l, DebugPointControl.StepType stepping )
            throws ReportException {
        super( engine, references, breakPoints, l, stepping );
        if( l == null ) {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }
        // Drops the tree cached on the source before a new evaluator is built for its text.
        formula.getSource().setFormulaTree( null );
        formulaEvaluator = GroupContainer.getEvaluatorFactory( engine ).createEvaluator( formula.getFormula(),
                formula.isBasic(), formula.getFormulaType(), formula.getNullType(), formula.getDefaultAttribute(),
                formula.getCurrentField() );
        formulaEvaluator.setSource( formula.getSource() );
        formulaEvaluator.setOptimizeEnabled( false );
        formulaEvaluator.setDebugMode( true );
        formulaEvaluator.setDebugger( this );
        formulaEvaluator.prepare();
        // Values kept from an earlier session are copied into the prepared local variables;
        // REFERENCE_NOT_SET leaves a variable as prepared.
        LocalVariableMap vars = formulaEvaluator.getLocalVariables();
        if( vars != null ) {
            for( LocalVariable var : vars.values() ) {
                DebugReferences.FormulaReference ref = references.getReferenceFor( var, formula.getName() );
                if( ref != null ) {
                    Object value = ref.getValue( null );
                    if( value != DebugReferences.REFERENCE_NOT_SET ) {
                        var.setValue( value, null );
                    }
                }
            }
        }
        references.initReferences( formulaEvaluator, formula.getName(), formulaEvaluator.getFormulaTree() );
    }

    public void run() {
        Object result = null;
        try {
            // Exceptions become the result given to onDone, so the callback receives the error
            // instead of the run aborting.
            result = formulaEvaluator.evaluate();
        } catch( ReportException e ) {
            result = e;
        } catch( RuntimeException e ) {
            result = e;
        }

        onDone( result, getCurrentFormula(), formulaEvaluator );
    }

    /**
     * The local variables already received their values from the references in the constructor.
     */
    public boolean isInitLocalVariablesAllowed() {
        return false;
    }
}
