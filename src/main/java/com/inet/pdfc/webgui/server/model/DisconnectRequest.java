package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Indicate that this session will no longer serve the current page.
 */
@JsonData
public class DisconnectRequest
{
    /**
     * Both fields are set only by the JSON deserializer and may be null.
     */
    private String pollingID;

    private GUID guid;

    /**
     * @return pollingID
     */
    public String getPollingID()
    {
        return this.pollingID;
    }

    /**
     * @return guid
     */
    public GUID getGuid()
    {
        return this.guid;
    }
}
