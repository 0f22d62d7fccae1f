/*
 * Prints a stored comparison on the default print service, in landscape orientation. On the first
 * print call it loads the comparison and sets the model's ONLYPAGESWITHDIFFS option to the
 * requested value, remembering the old one. It then builds a PrintToPrinter from the presenter's
 * print painter, which later page calls reuse. When printing returns NO_SUCH_PAGE, the original
 * option is written back to the model. Access and IO errors are logged and rethrown as
 * PrinterException.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.Settings.OPTION;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPrinter;
import com.inet.pdfc.results.ResultModel;
import com.inet.permissions.AccessDeniedException;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.result.PrintResult;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Print the result to a printer
 */
public class PrinterResult implements PrintResult {

    /**
     * Built lazily by createPrintable and cleared by cleanup; the next print call then rebuilds it
     * and applies the option again.
     */
    private Printable     printable;

    private GUID          guid;
    private boolean       onlyPagesWithDiffs;

    /**
     * The model's option before this result changed it; it is written back once printing reaches
     * the end.
     */
    private boolean       savedOnlyPagesWithDiffs;

    public PrinterResult( GUID guid, boolean onlyPagesWithDiffs ) {
        this.guid = guid;
        this.onlyPagesWithDiffs = onlyPagesWithDiffs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() throws Exception {
        printable = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAttributes( @Nonnull PrinterJob job, @Nonnull PrintRequestAttributeSet attributes ) {
        // force landscape orientation
        attributes.add( OrientationRequested.LANDSCAPE );
    }

    private Printable createPrintable() throws AccessDeniedException, IOException {
        if( printable != null ) {
            return printable;
        }

        ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
        if( persistence == null ) {
            // If the comparison is missing, print returns NO_SUCH_PAGE at once, so nothing is
            // printed.
            return null;
        }
        DiffPrintPresenter presenter = new DiffPrintPresenter();
        ResultModel resultModel = persistence.getResult();
        // Saved before the option is overwritten below, so the model's own value can be restored
        // later.
        savedOnlyPagesWithDiffs = resultModel.isVisible( OPTION.ONLYPAGESWITHDIFFS );
        Settings settings = resultModel.getSettings();
        settings.setEnabled( onlyPagesWithDiffs, OPTION.ONLYPAGESWITHDIFFS );
        resultModel.setSetting( settings );

        presenter.setModel( resultModel );

        PrintPainter painter = presenter.createAndSetupPrintPainter();
        printable = new PrintToPrinter( painter, null, null );
        return printable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int print( Graphics graphics, PageFormat pageFormat, int pageIndex ) throws PrinterException {
        try {
            Printable printable = createPrintable();
            if( printable == null ) {
                return NO_SUCH_PAGE;
            }
            int ret = printable.print( graphics, pageFormat, pageIndex );
            // NO_SUCH_PAGE marks the end of the document; for example, a three-page result ends
            // with the call for pageIndex 3, and that is when the saved option is restored.
            if( ret == NO_SUCH_PAGE ) {
                ResultModel resultModel = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid ).getResult();
                Settings settings = resultModel.getSettings();
                settings.setEnabled( savedOnlyPagesWithDiffs, OPTION.ONLYPAGESWITHDIFFS );
                resultModel.setSetting( settings );
            }
            return ret;
        } catch( AccessDeniedException | IOException e ) {
            TaskPlannerServerPlugin.LOGGER.error( e );
            throw new PrinterException( e.getMessage() );
        }
    }
    /**
     * Makes the protected createAndSetupPrintPainter of the print presenter accessible
     */
    private static class DiffPrintPresenter extends DifferencesPrintPresenter {

        /**
         * creates a new print presenter for the default print service
         */
        public DiffPrintPresenter() {
            // Uses the default print service as looked up when the presenter is created.
            super( PrintServiceLookup.lookupDefaultPrintService(), null );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PrintPainter createAndSetupPrintPainter() {
            // Only widens access so that createPrintable can call it.
            return super.createAndSetupPrintPainter();
        }
    }
}
