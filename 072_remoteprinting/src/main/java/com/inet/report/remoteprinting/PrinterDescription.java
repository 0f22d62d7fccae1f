package com.inet.report.remoteprinting;

import com.inet.annotations.JsonData;

/**
 * Printer object for printerlist service of "remoteprinting" service endpoint
 */
@JsonData
public class PrinterDescription {

    private String name;

    /**
     * True only when the print service reports ACCEPTING_JOBS; a missing attribute gives false.
     */
    private boolean acceptingJobs;

    /**
     * @param name the name
     * @param acceptingJobs acceptingJobs
     */
    public PrinterDescription( String name, boolean acceptingJobs )
    {
        this.name = name;
        this.acceptingJobs = acceptingJobs;
    }

}
