package com.inet.report.formula.debug;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.formula.IFormulaData;

/**
 * The place where a formula evaluation is paused by the debugger. A {@link DebugExecutionCallback} receives it in
 * stopOnSuspend and onError to look at the paused term and to choose how the evaluation goes on.
 */
public interface DebugPointControl
{
    /**
     * How the evaluation goes on after a pause.
     */
    public static enum StepType
    {
        /** Run until the next break point or the end. */
        RUN,

        /** Run like {@link #RUN}, but stop in formulas evaluated at design time too. */
        RUN_DESIGN,

        /** Pause at the next term. */
        STEP,

        /** Pause at the first term of another line. */
        LINE,

        /** Stop the evaluation. */
        INTERRUPT
    }

    /**
     * @return the number of the record the paused formula is evaluated for
     */
    public int getRecordNumber();

    /**
     * Evaluates the paused term again and returns its value.
     *
     * @return the value of the paused term or null if no term is paused
     * @throws ReportException if the evaluation fails
     */
    public Object inspectCurrentTerm() throws ReportException;

    /**
     * @return the line of the paused term in the formula text
     */
    public int getLine();

    /**
     * @return the index of the first character of the paused term in the formula text
     */
    public int getStartIndex();

    /**
     * @return the index after the last character of the paused term in the formula text
     */
    public int getEndIndex();

    /**
     * @return the formula that is paused
     */
    public IFormulaData getCurrentField();

    /**
     * Sets how the evaluation goes on when the pause ends.
     *
     * @param stepType the step type to go on with
     */
    public void setStepping( StepType stepType );

    /**
     * @return the engine that is debugged
     */
    public Engine getCurrentEngine();
}
