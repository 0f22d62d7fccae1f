package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * 
 * A request to delete a single comparison
 */
@JsonData
public class DeleteRequest
{

    /**
     * Filled only by the JSON deserializer; the id of the comparison to delete.
     */
    private GUID guid;

    /**
     * @return get the guid.
     */
    public GUID getGuid()
    {
        return guid;
    }

}
