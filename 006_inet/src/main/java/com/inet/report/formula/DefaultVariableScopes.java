/*
 * Holds the default, shared and global variable maps that formulas read through ReferenceStore,
 * each map either created empty or taken from another instance.
 */
package com.inet.report.formula;

import java.io.Serializable;

public final class DefaultVariableScopes implements ReferenceStore, Serializable {

    private final VariableMap defaultVariables;

    private final VariableMap sharedVariables;

    private final VariableMap globalVariables;

    public DefaultVariableScopes() {
        this.defaultVariables = new VariableMap();
        this.sharedVariables = new VariableMap();
        this.globalVariables = new VariableMap();
    }

    /**
     * Starts a fresh default scope but reuses the original's shared and global map objects, so
     * variables written there by either instance are seen by both; scopesOrig must not be null.
     */
    public DefaultVariableScopes( final DefaultVariableScopes scopesOrig ) {
        this.defaultVariables = new VariableMap();
        this.sharedVariables = scopesOrig.sharedVariables;
        this.globalVariables = scopesOrig.globalVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getDefaultVariables() {
        return defaultVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getSharedVariables() {
        return sharedVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableMap getGlobalVariables() {
        return globalVariables;
    }
}
