/*
 * Wraps the three scopes of another ReferenceStore in copy-on-read overlays tied to one formula
 * field, so that field can change variables without writing into the underlying maps. Each overlay
 * keeps its own overrides map in front of a base VariableMap, and get, addVariable, remove and
 * clear touch only the overrides. A variable used by other formula fields is copied into the
 * overrides the first time it is read, while a null entry hides a base variable.
 */
package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.LocalVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverlayVariableScopes implements ReferenceStore {

    private final FormulaField formulaField;
    private OverlayVariableMap defaultOverlay;
    private OverlayVariableMap sharedOverlay;
    private OverlayVariableMap globalOverlay;

    public OverlayVariableScopes( ReferenceStore scopes, FormulaField formulaField ) {
        this.formulaField = formulaField;
        this.defaultOverlay = new OverlayVariableMap( scopes.getDefaultVariables() );
        this.sharedOverlay = new OverlayVariableMap( scopes.getSharedVariables() );
        this.globalOverlay = new OverlayVariableMap( scopes.getGlobalVariables() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getDefaultVariables() {
        return defaultOverlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getSharedVariables() {
        return sharedOverlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getGlobalVariables() {
        return globalOverlay;
    }

    private class OverlayVariableMap extends VariableMap {

        private Map<String, LocalVariable> overrides = new HashMap<String, LocalVariable>();

        private final VariableMap baseVariables;

        public OverlayVariableMap( VariableMap variables ) {
            this.baseVariables = variables;
        }

        /**
         * Looks in the overrides first, where a key mapped to null still counts as found and
         * yields null. A base variable is copied only when another formula field shares it; one
         * used by no field or only by this one yields null, just like an unknown name.
         */
        public LocalVariable resolveOverride( Object key ) {
            String name = key != null ? key.toString() : null;
            if( overrides.containsKey( name ) ) {
                return overrides.get( name );
            }
            LocalVariable baseVar = baseVariables.get( name );
            if( baseVar != null ) {
                ArrayList<FormulaField> list = baseVar.getFormulaFields();
                if( list.size() == 0 || ( list.size() == 1 && list.get( 0 ) == formulaField ) ) {
                    // no other formula field uses this variable
                    return null;
                }

                // The copy takes type, name, array flag, scope, position, value expression and
                // value from the base variable, and its field list gets all base fields except
                // this one, e.g. [A, this] becomes [A].
                LocalVariable newVar = new LocalVariable( baseVar.getValueType( null ), baseVar.getName(),
                                                          baseVar.isArray(), baseVar.getScope() );
                newVar.setPosition( baseVar.getPosition() );
                newVar.setValueExpression( baseVar.getValueExpression( null ), null );
                newVar.setValue( baseVar.getValue( null ), null );
                ArrayList<FormulaField> newList = newVar.getFormulaFields();
                newList.addAll( list );
                if( newList.contains( formulaField ) ) {
                    newList.remove( formulaField );
                }
                overrides.put( name, newVar );
                return newVar;
            }
            return null;
        }

        @Override
        public Object addVariable( LocalVariable var ) {
            return overrides.put( var.getName(), var );
        }

        /**
         * Maps the name to null instead of deleting it, so the base variable stays hidden from get
         * and values.
         */
        public LocalVariable removeOverride( Object key ) {
            String name = key != null ? key.toString() : null;
            return overrides.put( name, null );
        }

        @Override
        public void clear() {
            // After clear every base variable is masked by a null override, so values() returns
            // nothing until variables are added again.
            overrides.clear();
            for( LocalVariable var : baseVariables.values() ) {
                overrides.put( var.getName(), null );
            }
        }

        @Override
        public Collection<LocalVariable> values() {
            List<LocalVariable> res = new ArrayList<LocalVariable>();
            for( LocalVariable var : baseVariables.values() ) {
                if( !overrides.containsKey( var.getName() ) ) {
                    res.add( var );
                }
            }
            for( LocalVariable var : overrides.values() ) {
                if( var != null ) {
                    res.add( var );
                }
            }
            return res;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public LocalVariable remove( Object o ) {
            return removeOverride( o );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public LocalVariable get( Object o ) {
            return resolveOverride( o );
        }

    }

}
