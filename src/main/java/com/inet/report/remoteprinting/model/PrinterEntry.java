/*
 * Pairs a print service with its remote printer description; both are set once in the constructor
 * and returned as given by the getters.
 */
package com.inet.report.remoteprinting.model;

import javax.print.PrintService;

public class PrinterEntry {

    PrintService printService;
    RemotePrinterDescription description;

    public PrinterEntry( PrintService printService, RemotePrinterDescription description )
    {
        this.printService = printService;
        this.description = description;
    }

    public PrintService getPrintService()
    {
        return printService;
    }

    public RemotePrinterDescription getDescription()
    {
        return description;
    }

}
