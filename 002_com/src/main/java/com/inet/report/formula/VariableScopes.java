package com.inet.report.formula;

/**
 * This holds the variable scopes.
 */
public interface VariableScopes {

  /**
   * The local variables defined in formulas.
   *
   * @return the formula scope
   */
  LocalVariableMap getFormulaScope();

  /**
   * The variables of the group scope.
   *
   * @return the group scope
   */
  LocalVariableMap getGroupScope();

  /**
   * The variables of the summary scope.
   *
   * @return the summary scope
   */
  LocalVariableMap getSummaryScope();
}
