package com.inet.report.formula;

import java.io.Serializable;

/**
 * 
 * The scoped variable tables.
 */
public final class ScopeSet implements VariableScopes, Serializable {

  /**
   * Every instance gets its own formula scope, even one built from a parent.
   */
  private final LocalVariableMap formulaScope = new LocalVariableMap();

  private final LocalVariableMap groupScope;

  private final LocalVariableMap summaryScope;

  /**
   * Creates an new instance.
   */
  public ScopeSet() {
    this.groupScope = new LocalVariableMap();
    this.summaryScope = new LocalVariableMap();
  }

  /**
   * Creates an new instance with a new formula scope that shares the group and summary scopes of the parent.
   *
   * @param parent the parent scope
   */
  public ScopeSet( ScopeSet parent ) {
    // The group and summary tables are the parent's own objects, not copies, so variables set
    // through a child are visible to the parent and to all siblings.
    this.groupScope = parent.groupScope;
    this.summaryScope = parent.summaryScope;
  }

  /**
   * Returns the variables in the current scope.
   *
   * @return the variables
   */
  @Override
  public LocalVariableMap getFormulaScope() {
    return formulaScope;
  }

  /**
   * Returns the variables in the scope of the current group.
   *
   * @return the variables
   */
  @Override
  public LocalVariableMap getGroupScope() {
    return groupScope;
  }

  /**
   * Returns the variables in the scope of the current summary.
   *
   * @return the variables
   */
  @Override
  public LocalVariableMap getSummaryScope() {
    return summaryScope;
  }
}
