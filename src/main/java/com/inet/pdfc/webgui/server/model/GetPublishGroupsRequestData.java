package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request message with the id of the comparison
 */
@JsonData
public class GetPublishGroupsRequestData
{
    /**
     * Filled only by the JSON deserializer; the comparison whose groups are requested.
     */
    private GUID guid;

    /**
     * Get the GUID of the comparison
     * 
     * @return GUID of the comparison
     */
    public GUID getID()
    {
        return guid;
    }
}
