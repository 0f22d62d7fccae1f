package com.inet.report.formula.debug;

import com.inet.report.Engine;
import com.inet.report.GroupContainer;
import com.inet.report.ReportException;
import com.inet.report.formula.ExpressionEvaluation;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.IFormulaData;

/**
 * Callback to handle some actions behaviors during execution. This instance can be set by the meta data
 * {@link #ENGINE_META_KEY} of the Engine.
 */
public abstract class DebugExecutionCallback {
    
    /**
     * key to put this instance as meta data in Engine.
     */
    public static final String ENGINE_META_KEY = "DebugExecutionCallback";
    
    /**
     * Special value to return in handlers to stop the execution.
     */
    public static final Object RETURN_THROW_EXCEPTION = new Object();
    
    /**
     * Called before an evaluation of an element starts.
     * @param context the data of the evaluated formula
     */
    public abstract void onStartEval( IFormulaData context );

    /**
     * Called if the execution has finished.
     * @param result The result of the executed element.
     * @return the result to use
     */
    public abstract Object onDone( Object result );

    /**
     * Called on the executing thread if an error occurs.
     * The handler can return <code>null</code> to ignore the error or {@link #RETURN_THROW_EXCEPTION} to stop
     * the execution.
     */
    public abstract Object onError( DebugPointControl control, Throwable t );

    /**
     * Called if the execution is suspended.
     * @param type The StepType to continue with.
     * @param control The debug control to continue.
     * @return The result value from debug.
     */
    public abstract Object stopOnSuspend( DebugPointControl.StepType type, DebugPointControl control );

    /**
     * Directly run the given formula.
     *
     * @param engine the engine of the report
     * @param formula the formula to evaluate
     * @return the evaluated value
     * @throws ReportException if something goes wrong.
     */
    protected final Object inlineEvaluate( Engine engine, String formula ) throws ReportException {
        // Each call builds a fresh evaluator from the engine's formula evaluator, so nothing from
        // earlier inline evaluations is reused.
        FormulaEvaluator evaluator = GroupContainer.getFormulaEvaluator( engine );
        ExpressionEvaluation evaluation = evaluator.createEvaluator( formula, false, 0, null, null );
        evaluation.evaluateStep();
        // The debugger is cleared after the first step and before the result is computed, so the
        // rest of this evaluation runs without one.
        evaluation.setDebugger( null );
        // The returned type code is ignored here, unlike parseValue, which rejects a result whose
        // type differs from the expected one.
        evaluation.getEvaluationResult( false );
        return evaluation.getValue();
    }
}
