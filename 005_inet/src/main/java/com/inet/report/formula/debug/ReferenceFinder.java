package com.inet.report.formula.debug;

import com.inet.annotations.InternalApi;
import com.inet.report.Engine;
import com.inet.report.FormulaEngines;
import com.inet.report.FormulaField;
import com.inet.report.PropertiesApplier;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.SymbolTable;
import com.inet.report.formula.ast.VariableNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A class to collect references to variables and db fields.
 *
 */
@InternalApi
public class ReferenceFinder
{

    /**
     * Defines scope of a variable.
     */
    public enum Scope
    {
        /** Variable defined locally (eg. formula or function) */
        local,

        /** Global variable. */
        global,

        /** Shared variable. */
        shared,

        /** Variable of a store. */
        store
    }

    /**
     * Taken once in the constructor, so the symbol table read is the one belonging to this
     * engine's evaluator.
     */
    private FormulaEvaluator2 formulaEngine;

    private Engine engine;

    /**
     * Create a new reference finder for the given {@link Engine}.
     * 
     * @param engine the engine on which references shall be searched.
     */
    public ReferenceFinder( @Nonnull Engine engine )
    {
        this.engine = engine;
        formulaEngine = FormulaEngines.getEvaluator( engine );
    }

    /**
     * Find all variables in global, shared and store scope which are used in the given formula.
     * 
     * @param field The {@link FormulaField} to check.
     * @return all variables found in this formula.
     */
    @Nonnull
    public List<VariableReference> getVariables( @Nonnull FormulaField field )
    {
        SymbolTable symbols = formulaEngine.getFormulaStore();
        // The set merges references that are equal by scope, name and value type. The returned
        // list has no defined order.
        Set<VariableReference> result = new HashSet<>();
        // Local variables are not searched here, only global, shared and store scopes.
        for( VariableNode var : symbols.getGlobalVariables().values() )
        {
            if( var.getFormulaFields().contains( field ) )
            {
                result.add( new VariableReference( Scope.global, var ) );
            }
        }
        for( VariableNode var : symbols.getSharedVariables().values() )
        {
            if( var.getFormulaFields().contains( field ) )
            {
                result.add( new VariableReference( Scope.shared, var ) );
            }
        }
        for( VariableNode var : symbols.getStoreVariables().values() )
        {
            if( var.getFormulaFields().contains( field ) )
            {
                result.add( new VariableReference( Scope.store, var ) );
            }
        }
        return new ArrayList<>( result );
    }

    /**
     * Get all {@link FormulaField}s which use a reference with given name and scope.
     * 
     * @param name name of the reference to find.
     * @param scope the scope to search in, <code>null</code> to search in all scopes.
     * @return set of {@link FormulaField}s which use a reference with given name.
     */
    public Set<FormulaField> getReferences( String name, Scope scope )
    {
        SymbolTable symbols = formulaEngine.getFormulaStore();
        Set<FormulaField> result = new HashSet<>();
        VariableNode var = null;
        // A null scope searches every scope, and results from all of them are merged.
        if( scope == Scope.global || scope == null )
        {
            var = symbols.getGlobalVariables().get( name );
            if( var != null )
            {
                // Global variables are not filtered by engine, unlike shared and store variables
                // below.
                result.addAll( var.getFormulaFields() );
            }
        }
        if( scope == Scope.shared || scope == null )
        {
            var = symbols.getSharedVariables().get( name );
            if( var != null )
            {
                for( FormulaField f : var.getFormulaFields() )
                {
                    // Only formulas whose engine is this exact instance are kept.
                    if( PropertiesApplier.getEngineForField( f ) == engine )
                    {
                        result.add( f );

                    }
                }
            }
        }
        if( scope == Scope.store || scope == null )
        {
            var = symbols.getStoreVariables().get( name );
            if( var != null )
            {
                for( FormulaField f : var.getFormulaFields() )
                {
                    if( PropertiesApplier.getEngineForField( f ) == engine )
                    {
                        result.add( f );
                    }
                }
            }
        }
        return result;
    }

    /**
     * A variable reference used in at least one formula to identify it. Two references to a variable of the same name are equal when they are from
     * the same scope and have the same value type.
     */
    public static class VariableReference
    {
        private Scope scope;

        private int valueType;

        private String name;

        private VariableReference( @Nonnull Scope scope, @Nonnull VariableNode var )
        {
            this.scope = scope;
            // The value type is read without an evaluation context.
            valueType = var.getValueType( null );
            name = var.getName();
        }

        /**
         * Build a String describing this instance.
         */
        @Override
        public String toString()
        {
            return name + "#" + valueType;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof VariableReference) )
            {
                return false;
            }
            VariableReference ref = (VariableReference)obj;
            return scope == ref.scope && valueType == ref.valueType && name.equals( ref.name );
        }

        @Override
        public int hashCode()
        {
            // Adding one keeps the first scope from multiplying to zero and giving every such name
            // hash 0. valueType is left out, which stays consistent with equals.
            return name.hashCode() * (scope.ordinal() + 1);
        }

    }
}
