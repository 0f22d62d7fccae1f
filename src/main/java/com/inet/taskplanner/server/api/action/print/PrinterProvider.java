package com.inet.taskplanner.server.api.action.print;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An extension that lists the printers the print action may use. Registered with
 * <code>ServerPluginManager.register( PrinterProvider.class, provider )</code>.
 */
public interface PrinterProvider
{
    /**
     * @return the printers
     */
    @Nonnull
    List<PrinterDescription> availablePrinters();
}
