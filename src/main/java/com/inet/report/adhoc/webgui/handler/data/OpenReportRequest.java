package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * The report that a client opened: its id (e.g. the Drive id) and its name.
 */
@JsonData
public class OpenReportRequest {

    private String id;

    private String name;

    /**
     * For deserialization only
     */
    @SuppressWarnings( "unused" )
    private OpenReportRequest() {
    }

    /**
     * @return the id of the report
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name of the report
     */
    public String getName() {
        return name;
    }
}
