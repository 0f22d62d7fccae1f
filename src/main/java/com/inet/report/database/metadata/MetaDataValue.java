package com.inet.report.database.metadata;

import com.inet.report.Database;

/**
 * Data for each table in metadata cache.
 *
 *
 */
public class MetaDataValue
{

    /**
     * Defaults to false. The constructor always overwrites it.
     */
    private boolean storedProcedure = false;

    private Database.ParameterList parameters;

    /**
     * Create MetaDataValue
     *
     * @param isStoredProcedure true if the table is a stored procedure else false
     * @param parameters the parameters
     */
    public MetaDataValue( boolean isStoredProcedure, Database.ParameterList parameters )
    {
        super();
        storedProcedure = isStoredProcedure;
        // The list is kept as passed, including null. getParameters returns this same instance.
        this.parameters = parameters;
    }

    /**
     *
     * @return true if the table is a stored procedure else false
     */
    public boolean isStoredProcedure()
    {
        return storedProcedure;
    }

    /**
     *
     * @return List of parameters
     */
    public Database.ParameterList getParameters()
    {
        return parameters;
    }
}
