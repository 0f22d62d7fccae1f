/*
 * Sends the painter's pages to a PrinterJob and reports progress as the print system requests
 * pages. export() registers this object as the job's Printable, counts the pages named in a
 * PageRanges attribute and starts the job. The job then calls print() one or more times per page.
 * print() works out the page count on its first call from the page format's imageable size,
 * reports progress once per new page index, and draws the page at the imageable origin.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Print at the printer associated with the current {@link PrinterJob}.
 */
@InternalApi
public class PrintToPrinter extends PrintToX implements Printable
{

    private int pageCount = -1;

    private int pagesToPrint;

    private int printedPages;

    /** the last printed page */
    private int lastPageIndex;

    private PrintRequestAttributeSet printAttributes;

    private PrinterJob printerJob;

    /**
     * Create export to printer
     *
     * @param painter the painter
     * @param printerJob the printer job to print into
     * @param printAttributes the printing properties
     */
    public PrintToPrinter( PrintPainter painter, PrinterJob printerJob, PrintRequestAttributeSet printAttributes )
    {
        super( painter );
        this.printerJob = printerJob;
        this.printAttributes = printAttributes;

        // When a job is given, printAttributes must not be null. A resolution of 600×600 dots per
        // inch is added only when the caller gave no resolution, the printer supports the category
        // and the printer offers no default.
        if( printerJob != null )
        {
            PrintService printer = printerJob.getPrintService();

            if( printAttributes.get( PrinterResolution.class ) == null
                && printer.isAttributeCategorySupported( PrinterResolution.class ) )
            {
                if( printer.getDefaultAttributeValue( PrinterResolution.class ) == null )
                {
                    printAttributes.add( new PrinterResolution( 600, 600, 100 ) );
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void export() throws IOException
    {
        printerJob.setPrintable( this );
        printerJob.setJobName( getResultDocumentName() );

        PageRanges pageRanges = (PageRanges)printAttributes.get( PageRanges.class );
        if( pageRanges != null )
        {
            // Counts every page listed in the ranges by stepping with next() until it returns -1;
            // for example, ranges 1-3 and 7 give 4. Without ranges, -1 marks the total as unknown
            // until print() fills it in.
            pagesToPrint = 0;
            int cur = -1;
            while( ( cur = pageRanges.next( cur ) ) != -1 )
            {
                pagesToPrint++;
            }
        }
        else
        {
            pagesToPrint = -1;
        }

        // Starting at -1 makes the first reported page count as 0, and guarantees that page index
        // 0 is seen as a new page.
        printedPages = -1;
        lastPageIndex = -1;

        try
        {
            printerJob.print( printAttributes );
        }
        catch( PrinterAbortException e )
        {
            // An aborted job ends quietly without firing finish, while other printer errors are
            // wrapped in IOException.
            return;
        }
        catch( PrinterException e )
        {
            throw new IOException( e );
        }

        // Finish fires only when the job completed and was not cancelled.
        if( !printerJob.isCancelled() )
        {
            fireFinish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException
    {
        // Computed on the first call only, from the imageable size truncated to int, and kept for
        // the life of this object.
        if( pageCount == -1 )
        {
            pageCount = getPainter().calculatePages( (int)pageFormat.getImageableWidth(),
                                                     (int)pageFormat.getImageableHeight(),
                                                     ( (Graphics2D)graphics ).getFontRenderContext() );
            if( pagesToPrint == -1 )
            {
                pagesToPrint = pageCount;
            }
        }

        if( pageIndex >= pageCount )
        {
            // Returning NO_SUCH_PAGE tells the print system that the document has ended.
            return NO_SUCH_PAGE;
        }

        // the same page can be requested several times, report progress only once per page
        if( pageIndex != lastPageIndex )
        {
            lastPageIndex = pageIndex;
            printedPages++;
            fireNextPage( printedPages, pagesToPrint, lastPageIndex, pageCount );
        }

        Graphics2D g2 = (Graphics2D)graphics;
        // Moves the origin to the imageable area, so the painter draws from 0,0 inside the
        // printable margins.
        g2.translate( pageFormat.getImageableX(), pageFormat.getImageableY() );
        getPainter().print( g2, pageIndex );
        return PAGE_EXISTS;
    }

    /** {@inheritDoc} */
    @Override
    public boolean cancel()
    {
        // Cancels the job through the PrinterJob, so that isCancelled() is true afterwards and
        // export does not fire finish.
        printerJob.cancel();
        return true;
    }

}
