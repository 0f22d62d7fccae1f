package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * This Exception cares about fetching the list of parameters for stored procedures which are needed at the client side
 * to be able to run sp's which require parameters
 * 
 */
public class NeedParametersException extends RuntimeException
{
    private List<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * Constructor
     * 
     * @param parameters the list of parameter to get the values from
     */
    public NeedParametersException( List<Parameter> parameters )
    {
        // A null list is replaced by an empty one, so getParameters never returns null.
        if( parameters != null )
        {
            // The list is kept as given, not copied, so changes to it are visible through
            // getParameters.
            this.parameters = parameters;
        }
    }

    /**
     * Get the mandatory parameters needed for stored procedures to run
     * 
     * @return the list of parameters
     */
    public List<Parameter> getParameters()
    {
        return parameters;
    }
}
