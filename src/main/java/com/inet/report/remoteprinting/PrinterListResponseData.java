package com.inet.report.remoteprinting;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * list of printers for printerlist service of "remoteprinting" service endpoint
 */
@JsonData
public class PrinterListResponseData {

    /**
     * One entry per print service found by the lookup at request time; empty when none is
     * installed.
     */
    private ArrayList<PrinterDescription> printers;

    /**
     * @param printers the printers
     */
    public PrinterListResponseData( ArrayList<PrinterDescription> printers )
    {
        this.printers = printers;
    }

}
