package com.inet.report.formula;

/**
 * Container of the maps for the variable storages.
 */
public interface IVariableReferences {

    /**
     * Get the global variables map.
     *
     * @return the global variables map.
     */
    public Variables getGlobal();

    /**
     * Get the map of shared variables.
     *
     * @return the map.
     */
    public Variables getShared();

    /**
     * Get the report storage.
     *
     * @return the report store.
     */
    public Variables getStore();

}
