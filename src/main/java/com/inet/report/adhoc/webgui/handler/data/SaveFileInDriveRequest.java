package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Request for save a file in the drive.
 */
@JsonData
public class SaveFileInDriveRequest {

    private String path;
    /**
     * The current editor report that is written to the drive path.
     */
    private AdHocReportDescription report;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private SaveFileInDriveRequest() {
    }

    /**
     * The path of the drive.
     *
     * @return the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * The current report of the ad-hoc editor.
     *
     * @return the report
     */
    public AdHocReportDescription getReport() {
        return this.report;
    }

}
