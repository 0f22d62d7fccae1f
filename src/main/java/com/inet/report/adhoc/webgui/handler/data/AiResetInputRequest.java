package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * A request to reset all AI information for this session in the FE.
 * 
 */
@JsonData
public class AiResetInputRequest
{

    private String clientId;

    /**
     * For serialization only
     */
    @SuppressWarnings("unused")
    private AiResetInputRequest()
    {
    }

    /**
     * @return the id of the client, should be public
     */
    public String getClientId()
    {
        return clientId;
    }

}
