/*
 * Prints the differences of a finished comparison on a fixed print service. When the comparison is
 * done, it builds a print painter from the result model, binds a new printer job to the service,
 * and hands both to a printer that runs the export. Any failure during the export is rethrown as a
 * presenting error.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPrinter;
import com.inet.pdfc.print.PrintToX;

import java.awt.print.PrinterJob;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * This presenter is responsible for creating a print representation of the difference of two documents.
 */
@PublicApi
public class DifferencesPrintPresenter extends ExportPresenter
{

    /**
     * Create a DifferencesPrintPresenter with the specified PrintService and possible print attributes
     * 
     * @param service The service to print on
     * @param attributes The printer settings
     */
    public DifferencesPrintPresenter( @Nonnull PrintService service, PrintRequestAttributeSet attributes )
    {
        printService = service;
        printAttributes = attributes;
        // The check runs after the fields are set, but a null service still makes construction
        // fail with a NullPointerException.
        Objects.requireNonNull( service, "Service cannot be null" );
    }

    @Override
    public void onComparisonDone() throws Exception
    {
        // Unlike the file exports, this skip does not depend on the only-on-differences setting,
        // so nothing is printed whenever the comparison finds no differences.
        if( getModel().getDifferencesCount( true ) == 0 )
        {
            LOGGER.info( Msg.getMsg( "Export.doNothingNoDiffs", getModel().getComparisonParameters().getFirstFile().getName(),
                                     getModel().getComparisonParameters().getSecondFile().getName() ) );
            return;
        }
        PrintPainter printPainter = createAndSetupPrintPainter();

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService( printService );
        // The attributes are copied into a new set, so the caller's set is not shared with the
        // job; a null set gives an empty copy.
        PrintToX printX = new PrintToPrinter( printPainter, job, new HashPrintRequestAttributeSet( printAttributes ) );

        try
        {
            printX.export();
        }
        catch( Exception e )
        {
            throw PdfcException.create( PdfcErrorCode.errorWhilePresenting, e );
        }
    }

    private PrintService printService;

    private PrintRequestAttributeSet printAttributes;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "Presenter_Print";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BasePresenter spawn( boolean spawnWithParent )
    {
        // The cast only fixes the runtime type; no printer settings are copied here.
        return (DifferencesPrintPresenter)super.spawn( spawnWithParent );
    }
}
