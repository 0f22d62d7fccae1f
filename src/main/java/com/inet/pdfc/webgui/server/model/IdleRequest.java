package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

/**
 * 
 * A request to set the session idle or active
 */
@JsonData
public class IdleRequest
{

    /**
     * Set only by the JSON deserializer.
     */
    private String pollingID;

    private String guid;

    /**
     * True sets the session idle, false sets it active.
     */
    private boolean idle;

    /**
     * @return the pollingID
     */
    public String getPollingID()
    {
        return pollingID;
    }

    /**
     * @return the guid
     */
    public String getGuid()
    {
        return guid;
    }

    /**
     * @return the idle
     */
    public boolean isIdle()
    {
        return idle;
    }

}
