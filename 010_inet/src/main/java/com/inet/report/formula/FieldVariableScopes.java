package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.FormulaVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link VariableScopeProvider} that provides variable scopes for {@link FormulaField}.<br>
 * The implementation is filtering the variables depending of the field recursion.
 *
 */
public class FieldVariableScopes implements VariableScopeProvider {

    /**
     * The internal reference of the field to check for recursion.
     */
    private final FormulaField                      formulaField;

    /**
     * The primary variables.
     */
    private FilteredVariables primaryVariables;

    /**
     * The secondary variables.
     */
    private FilteredVariables secondaryVariables;

    /**
     * The tertiary variables.
     */
    private FilteredVariables tertiaryVariables;

    /**
     * The variable scope for a field.
     *
     * @param sr the parent scope
     * @param formulaField the owner field
     */
    public FieldVariableScopes( VariableScopeProvider sr, FormulaField formulaField )
    {
        this.formulaField = formulaField;

        // Each parent map is only read through these wrappers. addVariable, remove and clear
        // change only the wrapper's own overrides and never reach the parent.
        primaryVariables = new FilteredVariables( sr.getPrimaryVariables() );
        secondaryVariables = new FilteredVariables( sr.getSecondaryVariables() );
        tertiaryVariables = new FilteredVariables( sr.getTertiaryVariables() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getPrimaryVariables()
    {
        return primaryVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getSecondaryVariables()
    {
        return secondaryVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getTertiaryVariables()
    {
        return tertiaryVariables;
    }

    /**
     * A {@link VariableMap} that filters dependencies to the field.
     */
    private class FilteredVariables extends VariableMap
    {

        /**
         * Cache of manipulated variables.
         */
        private Map<String, FormulaVariable> overrides = new HashMap<String, FormulaVariable>();

        /**
         * The base variable set.
         */
        private final VariableMap                       baseVariables;

        /**
         * Variables initialized with set of base variables.
         *
         * @param baseVariables the base variable set.
         */
        public FilteredVariables( VariableMap baseVariables )
        {
            this.baseVariables = baseVariables;
        }

        /**
         * Resolve the variable. A new instance is created if the instance is overwritten.
         *
         * @param ikey the name of the variable
         * @return The variable instance may be overwritten to filter dependencies.
         */
        public FormulaVariable lookup( Object ikey )
        {
            // A null key stays null and is looked up as the null key.
            String key = ikey != null ? ikey.toString() : null;
            // Uses containsKey rather than get because a removed or cleared name is mapped to
            // null. That null entry must hide the base variable instead of falling through to it.
            if( overrides.containsKey( key ) )
            {
                // filtered variable already created
                return overrides.get( key );
            }

            // check for old value
            FormulaVariable var = baseVariables.get( key );
            if( var != null )
            {
                // the fields that depend on the variable
                ArrayList<FormulaField> formulaFields = var.getFormulaFields();

                // Compares identity with this field. Nothing is cached in this case, so the check
                // runs again on the next lookup.
                if( formulaFields.size() == 0
                    || ( formulaFields.size() == 1 && formulaFields.get( 0 ) == formulaField ) )
                {
                    // the variable has not references (no need to filter) or
                    // the current field is the only dependency (loop anyway)
                    return var;
                }
                
                // The copy is built with a null context and cached in overrides. Later writes
                // through the returned copy go to it and never to the base variable.
                FormulaVariable var2 = new FormulaVariable( var.getValueType( null ), var.getName(), var.isArray(), var.getScope() );
                var2.setPosition( var.getPosition() );
                var2.setSizeExpression( var.getSizeExpression( null ), null );
                var2.setValue( var.getValue( null ), null );
                
                // filter the formula field dependencies
                ArrayList<FormulaField> newFormulaFields = var2.getFormulaFields();
                newFormulaFields.addAll( formulaFields );
                // remove drops only the first entry equal to this field.
                if( newFormulaFields.contains( formulaField ) )
                {
                    // remove the field itself
                    newFormulaFields.remove( formulaField );
                }

                // mark this as the filtered value
                overrides.put( key, var2 );

                // return the filtered copy
                return var2;
            }
            return null;
        }

        /**
         * Define a new variable.
         *
         * @param variable the variable
         * @return the previous mapped value, or null if none
         */
        @Override
        public Object addVariable( FormulaVariable variable )
        {
            // The new variable goes into overrides only and hides any base variable of the same
            // name.
            return overrides.put( variable.getName(), variable );
        }

        /**
         * Remove a variable by mapping its name to <code>null</code>.
         *
         * @param ikey the name of the variable
         * @return the previous mapped value, or null if none
         */
        public FormulaVariable removeOverride( Object ikey )
        {
            String key = ikey != null ? ikey.toString() : null;
            return overrides.put( key, null );
        }

        /**
         * Remove all varaibles.
         */
        @Override
        public void clear()
        {
            overrides.clear();
            for( FormulaVariable v : baseVariables.values() )
            {
                // Maps every base name to null, so lookups and values() treat the base variables
                // as gone while the base map itself stays intact.
                overrides.put( v.getName(), null );
            }
        }

        /**
         * Create a sum of the base variables and the overwritten variables.
         *
         * @return The values.
         */
        @Override
        public Collection<FormulaVariable> values()
        {
            Collection<FormulaVariable> values = new ArrayList<FormulaVariable>();
            for( FormulaVariable v : baseVariables.values() )
            {
                // A base variable is skipped whenever its name is a key in overrides, even when
                // that key maps to null.
                if( !overrides.containsKey( v.getName() ) )
                {
                    // base variables that are not overridden
                    values.add( v );
                }
            }
            for( FormulaVariable v : overrides.values() )
            {
                if( v != null )
                {
                    // only filtered variables, update is required
                    values.add( v );
                }
            }
            return values;
        }

        /**
         * As no variables are removed removal of a key sets it to null.
         */
        @Override
        public FormulaVariable remove( Object key )
        {
            return removeOverride( key );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FormulaVariable get( Object key )
        {
            return lookup( key );
        }
    }

}
