package com.inet.report.formula.debug;

/**
 * The evaluation result holder
 */
public final class EvaluationResult
{
    /**
     * The evaluation result
     */
    private Object result;

    /**
     * The boolean flag informing the evaluation result was overwritten by the debugger
     */
    private boolean evaluated;

    /**
     * The public getter.
     *
     * @return the evaluation result
     */
    public Object getResult()
    {
        // No setter exists in this class, so the result stays null unless it is assigned elsewhere
        // in the package.
        return result;
    }

    /**
     * The public getter.
     *
     * @return true if the result was overwritten by the debugger
     */
    public boolean isEvaluated()
    {
        // False means the debugger did not overwrite the result, and the caller should evaluate
        // the expression normally.
        return evaluated;
    }
}
