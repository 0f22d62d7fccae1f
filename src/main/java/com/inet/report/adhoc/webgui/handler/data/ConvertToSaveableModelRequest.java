package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Request object to convert a report into a saveable model
 */
@JsonData
public class ConvertToSaveableModelRequest
{

    private AdHocReportDescription report;

    private boolean zipEncode;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private ConvertToSaveableModelRequest()
    {
    }

    /**
     * Returns the report that the client sent
     * 
     * @return Report
     */
    public AdHocReportDescription getReport()
    {
        return report;
    }

    /**
     * Returns the flag whether the request wants the string to be zipped
     * 
     * @return zipEncode
     */
    public boolean isZipEncode()
    {
        return zipEncode;
    }

}
