package com.inet.report.formula;

/**
 * Provider of the variable scopes.
 */
public interface ReferenceStore {

    /**
     * The default evaluation scope
     *
     * @return the default scope
     */
    VariableMap getDefaultVariables();

    /**
     * The shared scope
     *
     * @return the scope
     */
    VariableMap getSharedVariables();

    /**
     * The global scope
     *
     * @return the scope
     */
    VariableMap getGlobalVariables();
}
