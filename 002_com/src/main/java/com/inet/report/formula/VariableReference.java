package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.FormulaElement;
import com.inet.report.formula.ast.Variable;

import java.io.Serializable;

/**
 * Class to reference to a local variable defined in a formula expression.
 */
public class VariableReference implements Variable, Serializable {

  private int type = -1;

  private String name;

  /**
   * Selects the variable table. 0, 2 and 3 each pick a fixed table, and any other value picks the
   * formula scope.
   */
  private int scope;

  private FormulaEnvironment position;

  /**
   * Creates a new instance.
   *
   * @param type
   *          the initial type of the variable or -1.
   * @param name
   *          the name of the variable.
   * @param scope the scope of the variable
   */
  public VariableReference( int type, String name, int scope ) {
    this.type = type;
    this.name = name;
    this.scope = scope;
  }

  /**
   * @see Evaluable#eval(EvalContext)
   */
  @Override
  public Object eval( EvalContext context ) throws ReportException {
    // The variable is resolved on every call, not cached, so the reference reads whatever table
    // the context supplies now, such as a filtered view. An unknown name yields null instead of an
    // error.
    Variable var = resolveVariable( context );
    return var != null ? var.getValue( context ) : null;
  }

  /**
   * resolve the referenced variable
   *
   * @param context context for the scopes
   * @return the resolved variable or null
   */
  private Variable resolveVariable( EvalContext context ) {
    LocalVariableMap variabls = null;
    switch( scope ) {
      case 0: // local variables of the context
        variabls = context.getLocalVariables();
        break;
      case 2: // group scope
        variabls = context.getVariableScopes().getGroupScope();
        break;
      case 3: // summary scope
        variabls = context.getVariableScopes().getSummaryScope();
        break;
      // Scope 1 and every unrecognised value land here.
      default:
        variabls = context.getVariableScopes().getFormulaScope();
        break;
    }
    return variabls.getVariable( name );
  }

  /**
   * @see com.inet.report.formula.ast.Variable#getValueType(EvalContext)
   */
  @Override
  public int getValueType( EvalContext context ) {
    // A type of 0 or less counts as unknown and is taken from the resolved variable, and a type
    // found this way is kept. If the variable is not found, the stored type is returned unchanged.
    if( type <= 0 ) {
      Variable var = resolveVariable( context );
      if( var != null ) {
        type = var.getValueType( context );
      }
    }
    return type;
  }

  /**
   * @see com.inet.report.formula.ast.FormulaElement#checkContext(EvalContext, int)
   */
  @Override
  public void checkContext( EvalContext context, int syntaxFlags ) throws ReportException {
  }

  /**
   * @see com.inet.report.formula.ast.FormulaElement#getEvaluateTime(EvalContext)
   */
  @Override
  public int getEvaluateTime( EvalContext tree ) throws ReportException {
    return 0;
  }

  /**
   * @see com.inet.report.formula.ast.FormulaElement#optimize(EvalContext)
   */
  @Override
  public Evaluable optimize( EvalContext context ) throws ReportException {
    // Returned unchanged because the value depends on the variable table at evaluation time and
    // cannot be folded into a constant.
    return this;
  }

  /**
   * @see com.inet.report.formula.ast.FormulaElement#toSql(com.inet.report.formula.EvalContext, com.inet.report
   *      .database.sql.SqlSyntax, boolean, boolean)
   */
  @Override
  public String toSql( EvalContext context, SqlSyntax syntax, boolean returnValueType, boolean withFunction )
    throws ReportException {
    // Any formula that uses a variable cannot be translated to SQL. The caller always gets a
    // ReportException with code -150.
    throw new ReportException( "Use of variables is not executable on the database.", -150 );
  }

  /**
   * @see com.inet.report.formula.ast.FormulaElement#setReferencing(com.inet.report.formula.EvalContext)
   **/
  @Override
  public void setReferencing( EvalContext context ) throws ReportException {
  }

  /**
   * @see FormulaElement#getPosition()
   */
  @Override
  public FormulaEnvironment getPosition() {
    return position;
  }

  /**
   * @see FormulaElement#setPosition(FormulaEnvironment)
   */
  @Override
  public void setPosition( FormulaEnvironment position ) {
    this.position = position;
  }

  /**
   * @see com.inet.report.formula.ast.Variable#declare(EvalContext)
   */
  @Override
  public void declare( EvalContext context ) throws ReportException {
    Variable var = resolveVariable( context );
    if( var != null ) {
      var.declare( context );
    }
  }

  /**
   * @see com.inet.report.formula.ast.Variable#setValue(java.lang.Object, com.inet.report.formula.EvalContext)
   */
  @Override
  public void setValue( Object value, EvalContext context ) {
    Variable var = resolveVariable( context );
    if( var != null ) {
      var.setValue( value, context );
    }
  }

  /**
   * @see com.inet.report.formula.ast.Variable#getValue(com.inet.report.formula.EvalContext)
   */
  @Override
  public Object getValue( EvalContext context ) {
    Variable var = resolveVariable( context );
    return var != null ? var.getValue( context ) : null;
  }

  /**
   * @see com.inet.report.formula.ast.Variable#setExpression(com.inet.report.formula.Evaluable, com.inet.report.formula.EvalContext)
   */
  @Override
  public void setExpression( Evaluable expression, EvalContext context ) {
    Variable var = resolveVariable( context );
    if( var != null ) {
      var.setExpression( expression, context );
    }
  }

  /**
   * @see com.inet.report.formula.ast.Variable#getExpression(com.inet.report.formula.EvalContext)
   */
  @Override
  public Evaluable getExpression( EvalContext context ) {
    Variable var = resolveVariable( context );
    return var != null ? var.getExpression( context ) : null;
  }

  /**
   * @see com.inet.report.formula.ast.Variable#setValueType(int,com.inet.report.formula.EvalContext)
   */
  @Override
  public void setValueType( int valueType, EvalContext context ) {
    Variable var = resolveVariable( context );
    if( var != null ) {
      // The stored type changes only when the variable resolves. Otherwise the call has no effect.
      this.type = valueType;
      var.setValueType( valueType, context );
    }
  }

  /**
   * @see com.inet.report.formula.ast.Variable#reset(EvalContext)
   */
  @Override
  public void reset( EvalContext context ) {
    Variable var = resolveVariable( context );
    if( var != null ) {
      var.reset( context );
    }
  }

  /**
   * Returns the name.
   *
   * @return the name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @see FormulaElement#getChildren()
   */
  @Override
  public FormulaElement[] getChildren() {
    // A variable reference is a leaf with no child elements.
    return null;
  }

  /**
   * 
   * Tests whether this Object is equal to another Object.<br>
   * Return true only if the references have the same type, scope and name.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof VariableReference) ) {
      return false;
    }
    VariableReference v = (VariableReference)obj;
    // The type takes part in equality and can change through getValueType or setValueType, so two
    // references may compare differently before and after resolution. name must not be null.
    return type == v.type && scope == v.scope && name.equals( v.name );
  }
}
