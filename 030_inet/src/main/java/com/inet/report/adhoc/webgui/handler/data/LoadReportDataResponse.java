package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Response for load report data request.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class LoadReportDataResponse {

    /**
     * Identifies the already opened ad-hoc report at the server.
     */
    private String id;
    private String filename;
    /**
     * Null is allowed; the path only feeds the tool tip of the report name.
     */
    @Nullable
    private String filepath;
    private AdHocReportDescription report;
    /**
     * True tells the client the data were migrated and should be saved.
     */
    private boolean migrated;

    /**
     * The response for open report data.
     *
     * @param id       the report id, this is used to identify a already opened ad-hoc report at the server
     * @param name     The name of the loaded report data
     * @param filepath The path of the file, shown as tool tip of the reportname
     * @param report   The currently loaded {@link AdHocReportDescription}
     * @param migrated true if the data were migrated and should be saved
     */
    public LoadReportDataResponse( String id, String name, @Nullable String filepath, AdHocReportDescription report, boolean migrated ) {
        this.id = id;
        this.filename = name;
        this.filepath = filepath;
        this.report = report;
        this.migrated = migrated;
    }
}
