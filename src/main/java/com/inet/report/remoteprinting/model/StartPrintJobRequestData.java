package com.inet.report.remoteprinting.model;

import com.inet.annotations.JsonData;

/**
 *
 * Data received with a print job request
 *
 */
@JsonData
public class StartPrintJobRequestData {

    /**
     * All fields are set only by JSON deserialization and may be null when absent from the
     * request.
     */
    private String report;

    private String printer;

    private String tray;

    /**
     * Kept as a raw string. It is not parsed here.
     */
    private String parameters;

    /**
     * @return the name of the report
     */
    public String getReport() {
        return this.report;
    }

    /**
     * @return the name of the printer
     */
    public String getPrinter() {
        return this.printer;
    }

    /**
     * @return the name of the tray of the printer
     */
    public String getTray() {
        return this.tray;
    }

    /**
     * @return the parameters
     */
    public String getParameters() {
        return this.parameters;
    }

}
