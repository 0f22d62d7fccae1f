package com.inet.report.formula.debug;

import com.inet.annotations.InternalApi;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.FieldRegistry;
import com.inet.report.ReportStartup;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.SymbolTables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Helper class to get references of {@link FormulaField}s and {@link FormulaVariable}s
 */
@InternalApi
public class ReferenceFinder
{

    /**
     * The local constant is never produced by this class; only global, shared and store are
     * searched.
     */
    public enum SCOPE
    {
        local,
        global,
        shared,
        store;
    }

    private FormulaTypes formulaContext;

    private Engine engine;

    /**
     * Create new instance of {@link ReferenceFinder}
     *
     * @param engine {@link Engine} to get {@link FormulaVariable}s and {@link FormulaField}s
     */
    public ReferenceFinder(@Nonnull Engine engine)
    {
        this.engine = engine;
        formulaContext = FieldRegistry.getFormulaContext(engine);
    }

    /**
     * Get a list of all {@link FormulaVariable}s that references the given {@link FormulaField}
     *
     * @param field {@link FormulaField} to get referencing {@link FormulaVariable}s
     * @return {@link List} of found {@link VariableReference}s
     */
    @Nonnull
    public List<VariableReference> getVariables(@Nonnull FormulaField field)
    {
        SymbolTables symbolTables = formulaContext.getSymbolTables();
        // A set removes duplicates, using the equality defined by VariableReference.
        Set<VariableReference> references = new HashSet<VariableReference>();
        for (FormulaVariable v : symbolTables.getGlobalVariables().values())
        {
            if (v.getReferencingFields().contains(field))
            {
                references.add(new VariableReference(SCOPE.global, v));
            }
        }
        for (FormulaVariable v : symbolTables.getSharedVariables().values())
        {
            if (v.getReferencingFields().contains(field))
            {
                references.add(new VariableReference(SCOPE.shared, v));
            }
        }
        for (FormulaVariable v : symbolTables.getStoreVariables().values())
        {
            if (v.getReferencingFields().contains(field))
            {
                references.add(new VariableReference(SCOPE.store, v));
            }
        }
        return new ArrayList<VariableReference>(references);
    }

    /**
     * Get a list of all {@link FormulaField}s that references a {@link FormulaVariable} of the given scope
     *
     * @param variableName the name of the {@link FormulaVariable} to find
     * @param scope the optional scope of the {@link FormulaVariable}. If null is given all scopes will be searched.
     * @return {@link Set} of found {@link FormulaField} references
     */
    public Set<FormulaField> getReferences(String variableName, SCOPE scope)
    {
        SymbolTables symbolTables = formulaContext.getSymbolTables();
        Set<FormulaField> references = new HashSet<FormulaField>();
        // A null scope searches all three tables.
        if (scope == SCOPE.global || scope == null)
        {
            FormulaVariable global = symbolTables.getGlobalVariables().get(variableName);
            if (global != null)
            {
                // Global variables are not filtered by engine, unlike shared and store variables
                // below.
                references.addAll(global.getReferencingFields());
            }
        }

        if (scope == SCOPE.shared || scope == null)
        {
            FormulaVariable shared = symbolTables.getSharedVariables().get(variableName);
            if (shared != null)
            {
                for (FormulaField field : shared.getReferencingFields())
                {
                    // Shared and store tables can list fields of other engines; only fields
                    // belonging to this finder's engine are returned.
                    if (ReportStartup.getFieldEngine(field) == engine)
                    {
                        references.add(field);
                    }
                }
            }
        }
        if (scope == SCOPE.store || scope == null)
        {
            FormulaVariable store = symbolTables.getStoreVariables().get(variableName);
            if (store != null)
            {
                for (FormulaField field : store.getReferencingFields())
                {
                    if (ReportStartup.getFieldEngine(field) == engine)
                    {
                        references.add(field);
                    }
                }
            }
        }
        return references;
    }

    /**
     * Class to handle unique identification of {@link FormulaVariable}s
     */
    public static class VariableReference
    {

        private SCOPE scope;

        private int valueType;

        private String name;

        private VariableReference(@Nonnull SCOPE scope, @Nonnull FormulaVariable var)
        {
            this.scope = scope;
            this.valueType = var.getValueType(null);
            this.name = var.getName();
        }

        @Nonnull
        public SCOPE getScope()
        {
            return scope;
        }

        public int getValueType()
        {
            return valueType;
        }

        @Nonnull
        public String getName()
        {
            return name;
        }

        @Override
        public String toString()
        {
            return name + '#' + valueType;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof VariableReference))
            {
                return false;
            }
            VariableReference var = (VariableReference)o;
            // Two references are equal only if scope, value type and name all match.
            return scope == var.scope && valueType == var.valueType && name.equals(var.name);
        }

        @Override
        public int hashCode()
        {
            // The value type is left out of the hash, which stays consistent with equals since
            // equal objects share name and scope.
            return name.hashCode() * (scope.ordinal() + 1);
        }

    }

}
