package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * The client that closes its report.
 */
@JsonData
public class CloseReportRequest {

    private String clientId;

    /**
     * For deserialization only
     */
    @SuppressWarnings( "unused" )
    private CloseReportRequest() {
    }

    /**
     * @return the polling id of the client
     */
    public String getClientId() {
        return clientId;
    }
}
