package com.inet.report.database.metadata;

import com.inet.report.ParameterList;

/**
 * Options, if the table must be created with metadata informations and the parameter list
 */
public class MetadataOptions
{
    /**
     * Parameter list for the fetch
     */
    private ParameterList parameters;

    /**
     * is true, if on table creation metadata should loaded
     */
    private boolean loadMetadata = false;

    /**
     * Init MetadataOptions with metadata loading and params.
     * 
     * @param loadMetadata is true, if on table creation metadata should loaded
     * @param parameters the parameter list for the fetch
     */
    @SuppressWarnings( "hiding" )
    public MetadataOptions( boolean loadMetadata, ParameterList parameters )
    {
        // Both values are fixed at construction, because no setters exist.
        this.loadMetadata = loadMetadata;
        this.parameters = parameters;
    }

    /**
     * @return the load metadata flag
     */
    public boolean getLoadMetadata()
    {
        return loadMetadata;
    }

    /**
     * @return the input parameters
     */
    public ParameterList getParameters()
    {
        return parameters;
    }
}
