package com.inet.report.database.metadata;

import com.inet.report.Database;

/**
 * MetadataParameters holds an enabled flag and a parameter list
 */
public class MetadataParameters
{
    private boolean enabled = false;
    private Database.ParameterList parameters;
    
    /**
     * Create a new MetadataParameters
     * 
     * @param enabled the enabled flag
     * @param parameters the parameter list
     */
    public MetadataParameters(boolean enabled, Database.ParameterList parameters)
    {
        this.enabled = enabled;
        this.parameters = parameters;
    }
    
    /**
     * @return the enabled flag
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @return the parameter list
     */
    public Database.ParameterList getParameters()
    {
        return parameters;
    }

}
