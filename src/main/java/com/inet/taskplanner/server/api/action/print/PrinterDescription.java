package com.inet.taskplanner.server.api.action.print;

import javax.annotation.Nonnull;
import javax.print.PrintService;

/**
 * A printer that the print action can use.
 */
public class PrinterDescription
{
    private final PrintService service;

    /**
     * @param service the print service of the printer
     */
    public PrinterDescription( @Nonnull PrintService service )
    {
        this.service = service;
    }

    /**
     * @return the print service of the printer
     */
    @Nonnull
    public PrintService getService()
    {
        return service;
    }

    /**
     * @return the name of the printer
     */
    @Nonnull
    public String getName()
    {
        return service.getName();
    }
}
