package com.inet.report.formula;

/**
 * A provider for variable scope data on current report processing level (in subreport).
 * The same variable may define different values its scopes.
 * The main usage is to implement nested reports, with own variable values.
 *
 */
public interface VariableScopeProvider {

    /**
     * Get the primary variables map.
     *
     * @return the map
     */
    VariableMap getPrimaryVariables();

    /**
     * Get the secondary variables map.
     *
     * @return the map
     */
    VariableMap getSecondaryVariables();

    /**
     * Get the tertiary variables map.
     *
     * @return the map
     */
    VariableMap getTertiaryVariables();
}
