package com.inet.report.formula;

import java.io.Serializable;

/**
 * Holds the global, shared and stored variables
 *
 */
public final class VariableScopes implements LocalVariableProvider, Serializable
{

    private final LocalVariableTable sharedVariables;

    /**
     * Always a new table, even for child scopes, so global variables are never shared between
     * scopes.
     */
    private final LocalVariableTable globalVariables = new LocalVariableTable();
    private final LocalVariableTable storeVariables;

    /**
     * Creates new empty variable scopes
     */
    public VariableScopes()
    {
        sharedVariables = new LocalVariableTable();
        storeVariables = new LocalVariableTable();
    }

    /**
     * Creates new scopes with own global variables that share the shared and stored variables of the given scopes
     */
    public VariableScopes(final VariableScopes parentContext)
    {
        // The child uses the parent's shared and stored tables themselves, so changes to them are
        // seen by both. Its global table is its own.
        sharedVariables = parentContext.sharedVariables;
        storeVariables = parentContext.storeVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getGlobalVariables()
    {
        return globalVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getSharedVariables()
    {
        return sharedVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableTable getPrivateVariables()
    {
        return storeVariables;
    }


}
