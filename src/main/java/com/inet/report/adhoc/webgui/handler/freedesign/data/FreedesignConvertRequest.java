package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;

/**
 * The request for converting an ad-hoc report to a freedesign report.
 *
 */
@JsonData
public class FreedesignConvertRequest {

    /**
     * Unannotated, so a request may arrive without a client ID and this can be null.
     */
    private String clientId;

    /**
     * Can be null when the payload omits the report.
     */
    private AdHocReportDescription report;

    private FreedesignConvertRequest() {
    }

    /**
     * Get the clientId.
     *
     * @return the clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get the report.
     *
     * @return the report
     */
    public AdHocReportDescription getReport() {
        return report;
    }
}
