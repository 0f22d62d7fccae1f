package com.inet.report.formula.debug;

import com.inet.report.Engine;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IFormulaEngine;

/**
 * Hooks used while a formula debug session runs. onStartEval comes before each formula. onError
 * and stopOnSuspend receive the same DebugPointControl that is used for stepping. onDone sees the
 * final return value and may replace it. RETURN_THROW_EXCEPTION is a plain Object, so only that
 * exact instance can match it.
 */
public abstract class DebugExecutionCallback {

    /**
     * If set as engine meta data it is used as a callback function during execution, used for debug.
     */
    static public final String ENGINE_META_KEY = "DebugExecutionCallback";

    /**
     * Internal Object to mark that during static formula evaluate an exception should be thrown.
     */
    static public final Object RETURN_THROW_EXCEPTION = new Object();
    
    /**
     * This is called just before the actual execution of the formula, take care that no errors are thrown
     * as this should happen only on evaluate.
     * 
     * @param data the formula to execute
     */
    public abstract void onStartEval(IFormulaData data);
    
    /**
     * Callback when an error happens during execution, will be given the controler from the place 
     * where the error occurred. The same controler which is used to step.
     * 
     * The callback returns a value to change the behavior of the evaluation. The internal object
     * {@link #RETURN_THROW_EXCEPTION} marks that an exception should be thrown.
     * 
     * @param control the object to control what to do next.
     * @param exp the exception happened 
     * @return could be any object to update the behavior of the evaluation. 
     */
    public abstract Object onError(DebugPointControl control, Throwable exp);
    
    /**
     * Callback when a breakpoint is reached during execution, will be given the controler from the place 
     * where the breakpoint was set and where the stop on suspend will be called. The same controler which is used to step.
     *  
     * @param stepType the kind of step which led to the suspend
     * @param controler controller object, mainly to check if it is still in use (back on main thread)
     * @return could be any object to update the behavior of the evaluation.
     */
    public abstract Object stopOnSuspend(DebugPointControl.StepType stepType, DebugPointControl controler);
    
    /**
     * Your callback will be given the original return value of the static formula evaluation.
     *
     * @param returnValue the original return value
     * @return the return value for the iternal static evaluate call
     */
    public abstract Object onDone(Object returnValue);
    
    /**
     * Creates a new formula runner, evaluated inline (exception will be thrown) and you get the object.
     * 
     * @param e the engine to create the formula runner for
     * @param formula the formula to evaluate
     * @return the result or an exepction will be thrown
     * @throws ReportException if parsing fails.
     */
    protected final Object inlineEvaluate(Engine e, String formula) throws ReportException {
        // The expression is parsed, typed and evaluated in this helper runner, and the result is
        // returned directly. Parse errors surface as ReportException, and evaluation errors
        // propagate to the caller instead of reaching onError. The arguments match those
        // DebugReferences.parseValue uses for a single expression.
        IFormulaEngine evaluate = Report.getFormula(e).createFormulaRunner(formula, false, 0, null, null);
        evaluate.parse();
        evaluate.setDebug(null);
        evaluate.getValueType(false);
        return evaluate.eval();
    }
}
