package com.inet.report.formula.debug;

import com.inet.report.formula.FormulaRuntimeException;

/**
 * Hook through which the formula execution interacts with the debugger.
 */
public abstract class DebugHook
{
    /** Marker object. */
    public static final Object UNSET_MARKER = new Object();

    /**
     * Called every time the execution steps on an formula.
     * 
     * @param fc the {@link FormulaRuntimeException} that is executed.
     */
    public abstract void onFormulaStart( FormulaRuntimeException fc );

    /**
     * Called when the execution yields with value to the parent expression / debugger.
     * 
     * @param value The value of the yield.
     * @return the result
     */
    public abstract Object onValue( Object value );

    /**
     * Called when an exception is thrown during a formula execution.
     * 
     * @param debugExecution the current execution.
     * @param e The exception thrown.
     * @return the result
     */
    public abstract Object onException( DebugExecution debugExecution, Throwable e );

    /**
     * Called when the execution has requested to step for the next instruction.
     * 
     * @param stepMode The mode of debugging.
     * @param debugExecution the current execution.
     * @return the result
     */
    public abstract Object onStepRequest( DebugExecution.StepMode stepMode, DebugExecution debugExecution );
}
