/*
 * Gives one formula field its own view of the global, shared and private variable tables of a
 * parent provider. Each table is wrapped in an overlay that keeps a per-field map of overrides.
 * Writes, removals and clears go only to that map, so the parent tables are never changed through
 * this class. Reads look in the map first and otherwise fall back to the parent table, copying a
 * found variable into the map with this field dropped from its tracked formula fields.
 */
package com.inet.report.formula;

import com.inet.report.FormulaField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variable scopes for a formula field
 *
 */
public class FormulaFieldScopes implements LocalVariableProvider
{

    private ScopeOverlay globalScope;
    private ScopeOverlay storeScope;
    private ScopeOverlay sharedScope;
    private final FormulaField formulaField;

    /**
     * Creates a new instance
     * 
     * @param parent the provider of the underlying variable scopes
     * @param formulaField the field for which the scopes are created
     */
    public FormulaFieldScopes( LocalVariableProvider parent, FormulaField formulaField )
    {
        this.formulaField = formulaField;

        // Each overlay keeps the table the parent returns now and consults it on every lookup it
        // has not overridden.
        globalScope = new ScopeOverlay( parent.getGlobalVariables() );
        sharedScope = new ScopeOverlay( parent.getSharedVariables() );
        storeScope = new ScopeOverlay( parent.getPrivateVariables() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getGlobalVariables()
    {
        return globalScope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getSharedVariables()
    {
        return sharedScope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getPrivateVariables()
    {
        return storeScope;
    }

    private class ScopeOverlay extends LocalVariableTable
    {

        /**
         * Maps a name to a declaration. A key mapped to null hides the base variable of that name,
         * so containsKey, not get, tells whether a name is overridden.
         */
        private Map<String, VariableDeclaration> overrides = new HashMap<String, VariableDeclaration>();
        private final LocalVariableTable baseScope;

        /**
         * @param scope The Scope for Overlay
         */
        public ScopeOverlay( LocalVariableTable scope )
        {
            super();
            baseScope = scope;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public VariableDeclaration find( String variableName )
        {
            // An override wins even when it is null, which makes removed or cleared names look
            // absent.
            if( overrides.containsKey( variableName ) )
            {
                return overrides.get( variableName );
            }
            VariableDeclaration variable = baseScope.find( variableName );
            if( variable != null )
            {
                ArrayList<FormulaField> fields = variable.getFormulaFields();
                // no copy if no other formula field is tracked on the variable
                if( fields.size() == 0 || ( fields.size() == 1 && fields.get( 0 ) == formulaField ) )
                {
                    // A base variable tracked by no field, or only by this one, is reported as
                    // absent, so this field does not see it at all.
                    return null;
                }

                // Create a copy in the overrides without our own field
                VariableDeclaration newVar = new VariableDeclaration( variable.getValueType( null ),
                        variable.getName(), variable.isArray(), variable.getScope() );
                // The copy keeps the base variable's position, size formula and current value. It
                // is a separate object, so setValue on the copy does not reach the base
                // declaration.
                newVar.setPosition( variable.getPosition() );
                newVar.setFormula( variable.getFormula( null ), null );
                newVar.setValue( variable.getValue( null ), null );

                ArrayList<FormulaField> newFields = newVar.getFormulaFields();
                newFields.addAll( fields );
                // Example: base fields [A, B] with this field A give the copy [B]. With this field
                // C the copy keeps [A, B].
                if( newFields.contains( formulaField ) )
                {
                    newFields.remove( formulaField );
                }
                // Caching the copy makes later finds of the same name return it without touching
                // the base table again.
                overrides.put( variableName, newVar );
                return newVar;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object put( VariableDeclaration newVar )
        {
            return overrides.put( newVar.getName(), newVar );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object remove( String variableName )
        {
            // Stores a null marker instead of deleting the key, so find and values treat the name
            // as gone even though the base table still has it. It returns the previous override,
            // not the base declaration.
            Object oldValue = overrides.put( variableName, null );
            return oldValue;
        }

        /**
         * clears the overlay for the formula field. The overrides are still in memory but virtually removed
         */
        @Override
        public void clear()
        {
            overrides.clear();
            Collection<VariableDeclaration> values = baseScope.values();
            for( VariableDeclaration variableDeclaration : values )
            {
                // Every base name gets a null marker, so after clear neither find nor values show
                // any base variable until put adds a new one.
                overrides.put( variableDeclaration.getName(), null );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<VariableDeclaration> values()
        {
            List<VariableDeclaration> vars = new ArrayList<VariableDeclaration>();

            Collection<VariableDeclaration> values = baseScope.values();
            for( VariableDeclaration var : values )
            {
                // Base entries come first, skipping any name the overlay overrides or hides;
                // non-null overrides follow in map order.
                if( !overrides.containsKey( var.getName() ) )
                {
                    vars.add( var );
                }
            }
            values = overrides.values();
            for( VariableDeclaration var : values )
            {
                if( var != null )
                {
                    vars.add( var );
                }
            }
            return vars;
        }

    };
}
