package com.inet.report.exportwebui.api.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * The request of a web client to export a report.
 *
 * @param <REPORT> the type of the description of the report to export
 */
@JsonData
public abstract class ExportReportRequest<REPORT> {

    private String format;

    private String saveTarget;

    private String targetFileName;

    private Map<String, Object> values;

    /**
     * @return the key of the export format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the location to write the export to, like a WebDAV or FTP URL, or null to send it to the client
     */
    public String getSaveTarget() {
        return saveTarget;
    }

    /**
     * @return the file name of the export
     */
    public String getTargetFileName() {
        return targetFileName;
    }

    /**
     * @return the option values the user set for the format, can be null
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * @return the description of the report to export
     */
    public abstract REPORT getReportData();
}
