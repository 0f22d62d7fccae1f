/*
 * Wraps a VariableScopes so that each of its three scopes is seen through a FilteredScope that
 * removes the excluded field from the referencing fields of the variables it returns. Each view
 * reads its own override map first and falls back to the base scope. A base variable is copied on
 * first lookup, without the excluded field, and the copy is kept as an override. Puts, removals
 * and clears change only the overrides, never the base scope, and a null override hides a name.
 */
package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.FormulaVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A variable scope that filters the references to a specified field.
 */
public class FilteredVariableScopes implements VariableScopes {

  private FilteredScope formulaScopeView;

  private FilteredScope groupScopeView;

  private FilteredScope summaryScopeView;

  private final FormulaField excludedField;

  /**
   * Creates a new instance.
   *
   * @param scopes
   *          the scopes where the referenced fields must be removed.
   * @param excludedField
   *          the excludedField to remove
   */
  public FilteredVariableScopes( VariableScopes scopes, FormulaField excludedField ) {
    this.excludedField = excludedField;
    this.formulaScopeView = new FilteredScope( scopes.getFormulaScope() );
    this.groupScopeView = new FilteredScope( scopes.getGroupScope() );
    this.summaryScopeView = new FilteredScope( scopes.getSummaryScope() );
  }

  /**
   * @see com.inet.report.formula.VariableScopes#getFormulaScope()
   */
  @Override
  public LocalVariableMap getFormulaScope() {
    return formulaScopeView;
  }

  /**
   * @see com.inet.report.formula.VariableScopes#getGroupScope()
   */
  @Override
  public LocalVariableMap getGroupScope() {
    return groupScopeView;
  }

  /**
   * @see com.inet.report.formula.VariableScopes#getSummaryScope()
   */
  @Override
  public LocalVariableMap getSummaryScope() {
    return summaryScopeView;
  }

  /**
   * This wraps a map and gives back a modified map.
   */
  private class FilteredScope extends LocalVariableMap {

    private Map<String,FormulaVariable> overrides = new HashMap<String,FormulaVariable>();

    private final LocalVariableMap baseScope;

    public FilteredScope( LocalVariableMap baseScope ) {
      this.baseScope = baseScope;
    }

    /**
     * @see LocalVariableMap#getVariable(String)
     */
    @Override
    public FormulaVariable getVariable( String name ) {
      // containsKey is used rather than a null check so that a null entry written by remove or
      // clear hides the base variable instead of falling through to it.
      if( overrides.containsKey( name ) ) {
        return overrides.get( name );
      }
      FormulaVariable base = baseScope.getVariable( name );
      if( base != null ) {
        ArrayList<FormulaField> ref = base.getReferencingFields();
        // A variable with no referencing fields, or with only excludedField, is hidden. For
        // example, refs [F] with F excluded gives null, while refs [F, G] gives a copy with [G].
        // This null is not stored, so the check runs again on every lookup.
        if( ref.size() == 0 || ( ref.size() == 1 && ref.get( 0 ) == excludedField ) ) {
          return null;
        }
        FormulaVariable copy =
          new FormulaVariable( base.getValueType( null ), base.getName(), base.isArray(), base.getScope() );
        copy.setPosition( base.getPosition() );
        copy.setExpression( base.getExpression( null ), null );
        copy.setValue( base.getValue( null ), null );
        ArrayList<FormulaField> copRef = copy.getReferencingFields();
        copRef.addAll( ref );
        if( copRef.contains( excludedField ) ) {
          copRef.remove( excludedField );
        }
        // Storing the copy makes later reads return this same object, so values set on it stay
        // visible while the base variable is unchanged.
        overrides.put( name, copy );
        return copy;
      }
      return null;
    }

    /**
     * @see LocalVariableMap#putVariable(FormulaVariable)
     */
    @Override
    public Object putVariable( FormulaVariable value ) {
      return overrides.put( value.getName(), value );
    }

    /**
     * @see LocalVariableMap#remove(String)
     */
    @Override
    public Object remove( String key ) {
      // Stores null instead of deleting, so the name stays masked. The return value is the
      // previous override, never the base variable.
      return overrides.put( key, null );
    }

    /**
     * @see LocalVariableMap#clear()
     */
    @Override
    public void clear() {
      overrides.clear();
      // Each base name gets a null override, so after clear the view shows only variables put
      // afterwards.
      for( FormulaVariable var : baseScope.values() ) {
        overrides.put( var.getName(), null );
      }
    }

    /**
     * @see LocalVariableMap#values()
     */
    @Override
    public Collection<FormulaVariable> values() {
      // Base variables without an override come first, then the non-null overrides; masked names
      // are left out.
      List<FormulaVariable> values = new ArrayList<FormulaVariable>();
      for( FormulaVariable var : baseScope.values() ) {
        if( !overrides.containsKey( var.getName() ) ) {
          values.add( var );
        }
      }
      for( FormulaVariable var : overrides.values() ) {
        if( var != null ) {
          values.add( var );
        }
      }
      return values;
    }
  }
}
