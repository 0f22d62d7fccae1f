package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.LoopNode2;
import com.inet.report.formula.debug.EvaluationResult;

import java.io.Serializable;
import java.util.Map;

/**
 * This is the interface class between the core-engine of the report-creation, that controls all evaluate processes on
 * formulas, and the parse-tree that is built from the Syntax-elements.
 * <p>
 * This context is created to cope with the variety of tasks that are covered with a formula calculation.
 * </p>
 */
public interface EvalContext extends FormulaEnvironment2, Serializable {

  /**
   * @return All local variable scopes of this context.
   */
  public VariableScopes getVariableScopes();

  /**
   * Creates a new SummaryField instance.
   *
   * @param field the reference to the field the summary is based on
   * @param position the environment of the field reference within the formula
   * @return the new summary or null if field does not exist
   * @throws ReportException
   *           is there is an exception on result caching
   */
  public SummaryField createSummaryField( FieldReference field, FormulaEnvironment position ) throws ReportException;

  /**
   * This is the flag to decide if this EvalContext is used by the compiler and should use only basic syntax.
   *
   * @return True if basic syntax should be used.
   */
  public boolean isBasicSyntax();

  /**
   * @return the formulaField where this evaluation takes place.
   */
  public FormulaField getFormulaField();

  /**
   * The abstract syntax tree of the formula text.
   *
   * @return the syntax tree
   */
  public LoopNode2 getAst();

  /**
   * Sets the AST.
   *
   * @param ast
   *          The new tree.
   */
  public void setAst( LoopNode2 ast );

  /**
   * @return the evaluable, that is the optimized formula text.
   */
  public Evaluable getEvaluable();

  /**
   * Sets the optimized formula.
   *
   * @param evaluable
   *          The new object.
   */
  public void setEvaluable( Evaluable evaluable );

  /**
   * @return the value field, that is the holder for the computed value.
   */
  public Field getCurrentField();

  /**
   * @return the current formula result or null
   */
  public Object getCurrentValue();

  /**
   * @return the root error node for compilation errors
   */
  public AstErrors getAstRoot();

  /**
   * @return true, when the context is in debug mode.
   */
  public boolean isDebug();

  /**
   * Creates a new debugger by this current context.
   *
   * @param evaluable
   *          the starting point for debugging.
   * @param env
   *          the environment that should be considered as equivalent to debug this evaluable temporarily
   * @param newNullBehavior
   *          The null behavior to set for that run
   * @param debugContext
   *          The debugging context
   * @return the debugger handle
   */
  public EvaluationResult createDebugger( Evaluable evaluable, FormulaEnvironment env, int newNullBehavior,
                                          EvalContext debugContext );

  /**
   * Sets the null behavior flag.
   *
   * @param flag the new flag
   */
  public void setNullBehaviorFlag( int flag );

  /**
   * Checks the context at the given position in the formula.
   *
   * @param position
   *          the current position in the formula
   * @throws FormulaException
   *           if the check fails
   */
  public void validatePosition( FormulaEnvironment position ) throws FormulaException;

  /**
   * Sets the evaluate flag.
   *
   * @param flag the new flag
   */
  public void setEvaluateFlag( int flag );

  /**
   * Sets or resets the referencing flag.
   *
   * @param flag
   *          the new flag
   * @param position
   *          the current position when a total run occurs
   * @throws FormulaException
   *           if the formula context calculation failed
   */
  public void setReferencingFlag( boolean flag, FormulaEnvironment position ) throws FormulaException;

  /**
   * Returns the field-value of the field at the given position, or null if there is no field.
   *
   * @param checkEmpty
   *          if true, then the cache will be checked for a empty value at the row
   * @return cached value
   */
  public Object getCachedValue( boolean checkEmpty );

  /**
   * Sets the current-field-at-position value.
   *
   * @param result
   *          Value to set at the current position on the result holder field.
   */
  public void setCurrentValue( Object result );

  /**
   * @return true if summaries are currently evaluated
   */
  public boolean isEvaluatingSummary();

  /**
   * @return the null behavior of this context
   */
  public int getNullBehavior();

  /**
   * @return the variable table for all variables defined in formula expressions.
   */
  public LocalVariableMap getLocalVariables();

  /**
   * @return the current number of local variables defined in this context.
   */
  public int getLocalVariableCount();

  /**
   * clears all defined local variables.
   */
  public void clearLocalVariables();

  /**
   * @return true, if it is initialized.
   */
  public boolean isInitialized();

  /**
   * Generates the tree for the field param and subfields
   *
   * @param field
   *          the field param.
   * @return the evaluable (optimized), or null if the field is the current evaluation field to avoid recursion.
   * @throws ReportException
   *           if the tree could not constructed.
   */
  public Evaluable evaluateField( FormulaField field ) throws ReportException;

  /**
   * @return true, if the formula should be optimized at the first run.
   */
  public boolean isOptimizing();

  /**
   * Checks that all parts of the formula syntax tree are SQL compatible.
   *
   * @return true if the formula is compatible with SQL syntax.
   */
  public boolean isSqlCompatible();

  /**
   * Returns the function name that is associated by this context.
   *
   * @return the formula export name.
   */
  public String getFunctionName();

  /**
   * Returns true, if the value must not be recalculated each time it is fetched.
   *
   * @return true, if the field value is cacheable and should not be recalculated when it is fetched again.
   */
  public boolean isCacheable();

  /**
   * Returns the holder for the object that references the formula.
   *
   * @return the current holder.
   */
  public ReferenceHolder getReferenceHolder();

  /**
   * Returns a map with attached objects for classes.
   *
   * @return all attached objects for classes.
   */
  public Map<Class<?>, Object> getClassValues();

  /**
   * Return the field filter that can restrict some fields in the result getter methods.
   *
   * @return The filter or null if no filtering should applied.
   */
  public FieldFilter getFieldFilter();
}
