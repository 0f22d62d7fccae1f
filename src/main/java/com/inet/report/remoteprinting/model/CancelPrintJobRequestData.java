package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;

/**
 *
 * Data received with a cancel print job request
 *
 */
@JsonData
public class CancelPrintJobRequestData {

    /**
     * The fields are filled only by JSON deserialization, since the class has no constructor or
     * setters.
     */
    private String report;

    private String printer;

    private long startTime;

    /**
     * @return the name of the report
     */
    public String getReport() {
        return this.report;
    }

    /**
     * @return the printer name
     */
    public String getPrinter() {
        return this.printer;
    }

    /**
     * @return start time of print job
     */
    public long getStartTime() {
        return this.startTime;
    }
}
