package com.inet.report.formula;

import java.io.Serializable;

/**
 * A container for variable scopes.<br>
 * This represents the scope given by the context and may be used to be replaced on subreports.
 *
 */
public final class VariableScopes implements VariableScopeProvider, Serializable {

    /**
     * This is always a fresh map, also in the copy constructor, so each scopes instance has its
     * own primary variables.
     */
    private final VariableMap primaryVariables = new VariableMap();

    private final VariableMap secondaryVariables;

    private final VariableMap tertiaryVariables;

    /**
     * Create empty variables scopes.
     */
    public VariableScopes()
    {
        secondaryVariables = new VariableMap();
        tertiaryVariables = new VariableMap();
    }

    /**
     * Create a new {@link VariableScopes} where the primary variables are a new map and the
     * secondary and tertiary variables are shared with the given scopes.
     *
     * @param copyFrom the variables, never <code>null</code>
     */
    public VariableScopes( VariableScopes copyFrom )
    {
        // Shared by reference, not copied: a variable set in the secondary or tertiary map is seen
        // by every scopes instance made from copyFrom.
        secondaryVariables = copyFrom.secondaryVariables;
        tertiaryVariables = copyFrom.tertiaryVariables;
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

}
