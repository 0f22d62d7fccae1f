/*
 * Asks the Java print service lookup for the printers of the system and wraps each one as a
 * PrinterDescription for the print action.
 */
package com.inet.taskplanner.server.api.action.print;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Lists all printers of the print services of the operating system.
 */
public class PrinterProviderDefaultImpl implements PrinterProvider
{
    @Override
    public @Nonnull List<PrinterDescription> availablePrinters()
    {
        List<PrinterDescription> printers = new ArrayList<>();
        // Passing null for both the document flavor and the attributes puts no filter on the
        // lookup, so every print service is listed.
        for( PrintService service : PrintServiceLookup.lookupPrintServices( null, null ) )
        {
            printers.add( new PrinterDescription( service ) );
        }
        // A new list is built on each call; it is empty if the system has no printers.
        return printers;
    }
}
