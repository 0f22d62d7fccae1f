package com.inet.report.remoteprinting;

import com.inet.annotations.JsonData;

/**
 * Object for cancelPrint service
 */
@JsonData
public class CancelPrintJobRequestData {

    /**
     * The report, printer and start time must all equal those of a listed job for cancelPrint to
     * cancel it.
     */
    private String report;

    private String printer;

    private long startTime;

    /**
     * @return the report
     */
    public String getReport() {
        return report;
    }

    /**
     * @return the printer
     */
    public String getPrinter() {
        return printer;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }
}
