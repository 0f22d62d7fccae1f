/*
 * Prints every print-flavored result of the jobs through the Java printing API. handle resolves
 * one print service up front through findPrinter. It then builds a fresh PrinterJob for each
 * result, carrying the configured copy count, and lets the result add its own attributes before
 * printing. A stop request is checked before each result, and progress advances once per job
 * container.
 */
package com.inet.taskplanner.server.action;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.print.PrinterDescription;
import com.inet.taskplanner.server.api.action.print.PrinterProvider;
import com.inet.taskplanner.server.api.action.print.PrinterProviderDefaultImpl;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.PrintResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Prints the print results of all jobs on a printer of the registered {@link PrinterProvider}s (the print services of
 * the operating system if none is registered), or on the default printer if no printer is named.
 */
public class PrintResultAction extends ResultAction
{
    /**
     * Null or empty selects the operating system's default print service; any other value must
     * equal a provider's printer name exactly.
     */
    private final String printerName;

    /**
     * The factory derives this from the copies property and uses 1 when that property is blank.
     */
    private final int    copies;

    /**
     * @param printerName the name of the printer or null for the default printer
     * @param copies the number of copies
     */
    public PrintResultAction( @Nullable String printerName, int copies )
    {
        this.printerName = printerName;
        this.copies = copies;
    }

    @Override
    public void handle( @Nonnull List<JobResultContainer> jobResults ) throws TaskExecutionException
    {
        try
        {
            // Resolved once before the loop, so a missing printer fails the whole action before
            // anything prints, even when there are no print results at all.
            PrintService service = findPrinter();
            for( int i = 0; i < jobResults.size(); i++ )
            {
                for( Result result : jobResults.get( i ).getResults( ResultFlavor.PRINT ) )
                {
                    // Checked once per result, so a stop takes effect between print jobs;
                    // returning here also skips the progress update for the current container.
                    if( isStopRequested() )
                    {
                        return;
                    }
                    // A new job for each result keeps one result's printable and service settings
                    // from carrying over to the next.
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService( service );
                    PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                    // The copy count goes into the set first, so the result receives it together
                    // with the job when it updates the attributes.
                    attributes.add( new Copies( copies ) );
                    ( (PrintResult)result ).updateAttributes( job, attributes );
                    job.setPrintable( (PrintResult)result );
                    job.print( attributes );
                }
                // Integer progress per job container: with 3 containers it reports 33, 66, then
                // 100.
                setProgress( 100 * ( i + 1 ) / jobResults.size() );
            }
        }
        catch( PrinterException ex )
        {
            // Lookup failures and print failures both arrive as PrinterException and are rethrown
            // as the task's execution error.
            throw new TaskExecutionException( ex );
        }
    }

    /**
     * @return the print service of the printer
     * @throws PrinterException if there is no such printer
     */
    @Nonnull
    private PrintService findPrinter() throws PrinterException
    {
        if( printerName == null || printerName.isEmpty() )
        {
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            if( service == null )
            {
                throw new PrinterException( "No default printer" );
            }
            return service;
        }
        // Copied into a modifiable list so the fallback provider can be added here.
        List<PrinterProvider> providers = new ArrayList<>( ServerPluginManager.getInstance().get( PrinterProvider.class ) );
        if( providers.isEmpty() )
        {
            // The default provider is used only when no provider is registered; it is never
            // combined with registered ones.
            providers.add( new PrinterProviderDefaultImpl() );
        }
        // Providers and their printers are searched in order and the first name match wins, so a
        // duplicate name further on is never reached.
        for( PrinterProvider provider : providers )
        {
            for( PrinterDescription printer : provider.availablePrinters() )
            {
                if( printerName.equals( printer.getName() ) )
                {
                    return printer.getService();
                }
            }
        }
        throw new PrinterException( "Printer not found: " + printerName );
    }
}
