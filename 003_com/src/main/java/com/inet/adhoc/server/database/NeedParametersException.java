package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * This exception will be thrown by {@link DatabaseFactory}, if a stored
 * procedure table needs parameters to get the result set.
 */
public class NeedParametersException extends RuntimeException
{

    /**
     * The needed parameters
     */
    private List<Parameter> parameters = new ArrayList<Parameter>();

    /**
     * The main constructor
     * 
     * @param parameters the parameters which must been set up
     */
    public NeedParametersException( final List<Parameter> parameters )
    {
        // A null argument leaves the empty list in place, so getParameters never returns null.
        if( parameters != null )
        {
            this.parameters = parameters;
        }
    }

    /**
     * Returns the parameters which must been set up
     * 
     * @return the paramaters
     */
    public List<Parameter> getParameters()
    {
        // The list passed in is returned as it is, and changes to it are visible to the caller.
        return this.parameters;
    }

}
