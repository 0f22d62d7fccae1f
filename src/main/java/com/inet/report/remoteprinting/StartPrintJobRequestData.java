package com.inet.report.remoteprinting;

import com.inet.annotations.JsonData;

/**
 * Object for startPrint service
 */
@JsonData
public class StartPrintJobRequestData {

    /**
     * Report location; a leading application context and a leading slash are stripped before
     * printing.
     */
    private String report;

    private String printer;

    /**
     * Raw parameter string handed to EngineRenderData unchanged.
     */
    private String parameters;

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
     * @return the parameters
     */
    public String getParameters() {
        return parameters;
    }

}
