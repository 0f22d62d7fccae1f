package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to execute a specified configration for a comparison.
 */
@JsonData
public class ExecuteRequest
{

    /**
     * Both fields may be null when the object is made through the no-argument constructor.
     */
    private GUID guid;

    /**
     * The profile is given by name, not by GUID.
     */
    private String configuration;

    /**
     * Create a new instance.
     */
    public ExecuteRequest()
    {
        //  client JSON serializer constructor
    }

    /**
     * Create a new instance.
     */
    public ExecuteRequest( GUID guid, String configuration )
    {
        this.guid = guid;
        this.configuration = configuration;
    }

    /**
     * @return get the guid of the target comparison.
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * @return get the name of the profile for the comparison.
     */
    public String getConfiguration()
    {
        return configuration;
    }

}
