package com.inet.report.remoteprinting.model;

import javax.print.PrintService;

/**
 * Helper class to keep the description and print service together.
 *
 */
public class PrintServiceEntry
{
    /**
     * The print service to send documents to the printer.
     */
    PrintService printService;

    /**
     * The description to display information about the printer.
     */
    RemotePrinterDescription description;


    /**
     * Create a new PrintServiceEntry
     *
     * @param printService The printService for the printer.
     * @param description The description of the printer.
     */
    public PrintServiceEntry( PrintService printService, RemotePrinterDescription description )
    {
        // Pairs the service used for printing with the description sent to clients, so both always
        // refer to the same printer.
        this.printService = printService;
        this.description = description;
    }


    /**
     * the print service that is used to send documents to the printer.
     *
     * @return the printService
     */
    public PrintService getPrintService()
    {
        // Callers that build task planner printer descriptions read this service.
        return printService;
    }


    /**
     * Get the description for the printer.
     *
     * @return the description
     */
    public RemotePrinterDescription getDescription()
    {
        return description;
    }

}
