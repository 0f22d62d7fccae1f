package com.inet.report.formula.debug;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEnvironment;

/**
 * This is a debug interface facade which can be used in the debugger.
 */
public interface DebugEvaluator
{
    /**
     * Evaluate the {@code expression}.
     *
     * @param expression the expression to evaluate
     * @param environment the environment for evaluation or null
     * @param range the environment tuple space for evaluation
     * @param context the evaluation context
     * @return the evaluation result
     */
    EvaluationResult evaluate( Evaluable expression, FormulaEnvironment environment, int range, EvalContext context );
}
