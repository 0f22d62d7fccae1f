package com.inet.report.formula.debug;

import com.inet.report.ReportException;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.SourceLocation;

/**
 * This interface is implemented by objects that are listening on the formula evaluation to change
 * the behavior or some states of the objects.
 */
public interface DebugSentinel {

  /**
   * Result that stands for a known value of null.
   */
  public static final Object NO_RESULT = new Object();

  /**
   * Called when a node of the expression is evaluated.
   * 
   * @param exp the current node of the expression
   * @param loc the position of the node
   * @param computeID an internal id
   * @param state the current state of the evaluation
   * @return the value of the expression node, NO_RESULT for a null value, or null
   */
  public Object evaluate( Expression exp, SourceLocation loc, int computeID, EvaluationContext state );

  /**
   * The processing of the result has an error
   * 
   * @param exp the current node of the expression
   * @param loc the position of the node
   * @param computeID an internal id
   * @param state the current state of the evaluation
   * @param ex the exception that happens
   * @throws ReportException if this method wants to throw the error
   */
  void onError( Expression exp, SourceLocation loc, int computeID, EvaluationContext state, Throwable ex ) throws ReportException;

  /**
   * The evaluation entered a formula or user function
   * 
   * @param function called by the formula
   * @param context the current context of the evaluation
   */
  public void enter( FormulaRuntimeException function, EvaluationContext context );

  /**
   * A function call has returned
   * 
   * @param value the return value
   * @param function called by the formula
   * @param context the current context of the evaluation
   * @return the value to use as result of the function
   */
  public Object onFunctionCall( Object value, FormulaRuntimeException function, EvaluationContext context );

  /**
   * Called before a new formula or user-defined function is evaluated.
   * 
   * @param fun the function (UDF or formula) to be evaluated
   * @return true if no breakpoint, stepping or break on exception applies to the function
   */
  public boolean isDebugging( FormulaRuntimeException fun );

  /**
   * Tells whether this instance supports stepping, i.e. controlling the evaluation thread.
   * 
   * @return whether this instance supports stepping
   */
  public boolean supportsStepping();

}
