package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

/**
 * This class provides a ScheduleAction to print InProcess-reports.
 */
public class PrintAction extends ScheduleAction {

    /**
     * The number of copies the report should be printed for.
     */
    private int copies = 1;

    /**
     * The name of the printer.
     */
    private String printerName = null;

    /**
     * Whether or not to use color while printing the report.
     */
    private boolean useColor = true;

    /**
     * The Orientation. This may be ORIENTATION_USE_DEFAULT, ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    private int orientation = ORIENTATION_USE_DEFAULT;

    /**
     * The Quality. This may be QUALITY_NORMAL, QUALITY_DRAFT or QUALITY_HIGH.
     */
    private int quality = QUALITY_NORMAL;

    /**
     * The <code>Orientation</code> constant to use the default orientation.
     * 
     * @see #setOrientation(int)
     */
    public static final int ORIENTATION_USE_DEFAULT = 0;

    /**
     * The <code>Orientation</code> constant to use portrait orientation.
     * 
     * @see #setOrientation(int)
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * The <code>Orientation</code> constant to use landscape orientation.
     * 
     * @see #setOrientation(int)
     */
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * The <code>Quality</code> constant to use normal quality.
     * 
     * @see #setQuality(int)
     */
    public static final int QUALITY_NORMAL = 0;

    /**
     * The <code>Quality</code> constant to use draft quality.
     * 
     * @see #setQuality(int)
     */
    public static final int QUALITY_DRAFT = 1;

    /**
     * The <code>Quality</code> constant to use high quality.
     * 
     * @see #setQuality(int)
     */
    public static final int QUALITY_HIGH = 2;

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getErrorMessages() {
        // Collects every invalid setting so the caller sees all problems at once; an empty array
        // means the settings are usable.
        ArrayList errorMsgList = new ArrayList();
        int q = getQuality();
        switch ( q ) {
            case QUALITY_NORMAL:
            case QUALITY_DRAFT:
            case QUALITY_HIGH:
                break;
            default:
                errorMsgList.add( Messages.getMsg( "printaction.err.invalid_quality", new Object[] {Integer.valueOf( q )} ) );
        }
        int o = getOrientation();
        switch ( o ) {
            case ORIENTATION_USE_DEFAULT:
            case ORIENTATION_PORTRAIT:
            case ORIENTATION_LANDSCAPE:
                break;
            default:
                errorMsgList.add( Messages.getMsg( "printaction.err.invalid_orientation", new Object[] {Integer.valueOf( o )} ) );
        }
        // Zero or negative copies would print nothing, so they are reported as an error.
        if ( copies <= 0 ) {
            errorMsgList.add( Messages.getMsg( "printaction.err.invalid_copies", new Object[] {Integer.valueOf( getCopies() )} ) );
        }
        return (String[]) errorMsgList.toArray( new String[errorMsgList.size()] );
    }

    /**
     * This is the action method. It prints all report instances, which ware successful rendered as InProcess reports.
     * 
     * @param executed The ExecutedTask, containing all the reports.
     * @see ScheduleAction#action(ExecutedTask)
     */
    @Override
    public void action( ExecutedTask executed ) {
        if ( Messages.isDebug() ) {
            Messages.debug( Messages.getMsg( "debug.printaction.render_patch_non_java" ) );
        }
        for ( int reportIndex = 0; reportIndex < executed.getReportCount(); reportIndex++ ) {
            ExecutedReport executedReport = executed.getReport( reportIndex );
            for ( int instanceIndex = 0; instanceIndex < executedReport.getInstanceCount(); instanceIndex++ ) {
                ExecutedInstance executedInstance = executedReport.getInstance( instanceIndex );
                // The state is taken before rendering so it can be restored on failure and
                // compared afterwards.
                String savedState = Messages.getInstanceState( executedInstance );
                try {
                    // Render the report instance.
                    Messages.renderInstance( executedInstance, 3, "" );
                } catch (ReportException e) {
                    // Restore the state saved before rendering.
                    executedInstance.restoreState( savedState );
                    if ( Messages.isWarning() ) {
                        Messages.warn( Messages.getMsg( "scheduleutils.could_not_render_report" )
                            + executedInstance.getProperties() );
                        Messages.warn( e );
                    }
                    executed.getTask().addExecutionError( null, e.getMessage() );
                    continue;
                }
                // Prints only when rendering left the state unchanged; an instance that changed
                // state, including a failed one restored above, is skipped.
                boolean changed = executedInstance.isStateChanged( savedState );
                if ( !changed ) {
                    try {
                        printInstance( executedInstance );
                    } catch (ScheduleException e) {
                        if ( Messages.isError() ) {
                            Messages.error( Messages.getMsg( "printaction.err.print_instance" ) );
                            Messages.error( e.getMessage() );
                        }
                        // Print failures are recorded on the task and the loop continues with the
                        // next instance, so one failure does not stop the rest.
                        executed.getTask().addExecutionError( "PrintAction", e.getMessage() );
                    } catch (Exception e) {
                        if ( Messages.isError() ) {
                            Messages.error( Messages.getMsg( "printaction.err.print_instance" ) );
                            Messages.error( e );
                        }
                        executed.getTask().addExecutionError( "PrintAction", e.getMessage() );
                    }
                }
            }
        }
    }

    /**
     * Prints an ExecutedInstance
     * 
     * @param executedInstance The instance to print.
     * @throws Exception
     * @throws ScheduleException
     */
    private void printInstance( ExecutedInstance executedInstance ) throws Exception {
        // define a print service, on which the report should be printed
        if ( printerName != null ) {
            // The print service can only be obtained, if the printer name is
            // one of the available print services.
            PrintService[] services = PrintServiceLookup.lookupPrintServices( null, null );
            // Every service whose name matches exactly is printed on; if none matches, a schedule
            // error is raised for this instance.
            boolean found = false;
            for ( int i = 0; i < services.length; i++ ) {
                if ( services[i].getName().equals( printerName ) ) {
                    printInstanceOn( executedInstance, services[i] );
                    found = true;
                }
            }
            if ( !found ) {
                throw new ScheduleException( Messages.getMsg( "printaction.no_print_service_found" ), "SE0060" );
            }
        } else {
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            if ( service == null ) {
                // Without a named printer a default service is required; its absence is a schedule
                // error for this instance.
                throw new ScheduleException( Messages.getMsg( "printaction.no_print_service_found" ), "SE0060" );
            }
            printInstanceOn( executedInstance, service );
        }
    }

    /**
     * Prints an executed instance on a specific print service for the number of copies.
     * 
     * @param executedInstance The instance to print
     * @param service The printservice to be used for printing.
     * @throws Exception
     */
    private void printInstanceOn( ExecutedInstance executedInstance, PrintService service ) throws Exception {
        if ( Messages.isDebug() ) {
            Messages.debug( Messages.formatMsg( "printaction.using_print_service", service.getName() ) );
        }
        // Create the PrintReportData, which offers the report data to the
        // PrinterJobProgress
        PrintReportData rd = new PrintReportData( executedInstance );

        // And print as many copies as wanted.
        for ( int copy = 0; copy < copies; copy++ ) {
            // Create and initialize a printer job.
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService( service );
            HashPrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
            if ( Messages.isDebug() ) {
                Messages.debug( Messages.formatMsg( "debug.printaction.start_print_copy", String.valueOf( copy + 1 ) ) );
            }
            switch ( getOrientation() ) {
                case ORIENTATION_PORTRAIT:
                    set.add( OrientationRequested.PORTRAIT );
                    break;
                case ORIENTATION_LANDSCAPE:
                    set.add( OrientationRequested.LANDSCAPE );
                    break;
                // Default orientation adds no attribute, so the service's own setting applies.
                default:
                    break;
            }
            if ( isUseColor() ) {
                set.add( Chromaticity.COLOR );
            } else {
                set.add( Chromaticity.MONOCHROME );
            }
            switch ( getQuality() ) {
                case QUALITY_NORMAL:
                    set.add( PrintQuality.NORMAL );
                    break;
                case QUALITY_DRAFT:
                    set.add( PrintQuality.DRAFT );
                    break;
                case QUALITY_HIGH:
                    set.add( PrintQuality.HIGH );
                    break;
                default:
                    break;
            }

            PrinterJobProgress progress = new PrinterJobProgress( null, job, set, rd );
            progress.startProgress();
            // Polls once a second, blocking the calling thread until this copy has finished.
            while ( !progress.isFinished() ) {
                try {
                    Thread.sleep( 1000 );
                    if ( Messages.isParanoid() ) {
                        Messages.paranoid( Messages.getMsg( "paranoid.printaction_wait_busy" ) );
                    }
                } catch (InterruptedException e) {
                    // An interrupted print is only logged at debug level.
                    if ( Messages.isDebug() ) {
                        Messages.debug( Messages.formatMsg( "debug.printaction.cancel_print", String.valueOf( copy + 1 ) ) );
                    }
                    // An interrupt ends this and all remaining copies without an error.
                    return;
                }
            }
            if ( Messages.isDebug() ) {
                Messages.debug( Messages.getMsg( "debug.printaction.finished_print_copy" ) );
            }
        }
    }

    /**
     * The PrintReportData is an implementation of the RenderData interface, that offers access to the data of an
     * ExecutedInstance.
     */
    private static class PrintReportData implements RenderData {

        /**
         * The ExecutedInstance, from where the data is taken.
         */
        private ExecutedInstance executedInstance;

        /**
         * Creates a new PrintReportData for a specific ExecutedInstance.
         * 
         * @param executedInstance The ExecutedInstance.
         */
        PrintReportData( ExecutedInstance executedInstance ) {
            this.executedInstance = executedInstance;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] getPageData( int page ) throws ViewerException {
            try {
                // Waits up to 600000 ms, ten minutes, for the page to be rendered into the cache.
                return Cache.getCache().getPageAndWait( executedInstance.getCacheKey(), page, 600000 );
            } catch (Exception e) {
                throw new ViewerException( "getPageData", e );
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getPageCount() throws ViewerException {
            try {
                return Cache.getCache().getPageCountAndWait( executedInstance.getCacheKey(), 600000 );
            } catch (Exception e) {
                throw new ViewerException( "getPageCount", e );
            }
        }

        /**
         * {@inheritDoc}
         */
        public boolean isPageLimitExceeded() throws ViewerException {
            try {
                return Cache.getCache().isPageLimitExceeded( executedInstance.getCacheKey() );
            } catch (Exception e) {
                throw new ViewerException( "isPageLimitExceeded", e );
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setReportTitle( String v ) {
        }

        /**
         * {@inheritDoc}
         */
        public String getReportTitle() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public String getReportLocation() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] getNextExportChunk() throws ViewerException {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public int getExportChunkCount( Properties allExportSettings ) throws ViewerException {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] getGroupTree() throws ViewerException {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] refreshPageData( int page ) throws ViewerException {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void setReportProperty( String key, String value ) {
        }

        /**
         * {@inheritDoc}
         */
        public String getReportProperty( String key ) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void setPromptOnRefresh( boolean v ) {
        }

        /**
         * {@inheritDoc}
         */
        public RenderData getCopy() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void setReportLocation( String v ) {
        }

        /**
         * {@inheritDoc}
         */
        public Properties getProperties() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isPromptOnRefresh() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public void stop() {
        }

        /**
         * {@inheritDoc}
         */
        public byte[] search( String text, int from, int to ) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public byte[] getFontData( int index ) {
            try {
                // Fonts are fetched through the page call with a negated index; a
                // PageOutOfRangeException means no font at that index and yields null.
                return Cache.getCache().getPageAndWait( executedInstance.getCacheKey(), -index, 600000 );
            } catch (PageOutOfRangeException e) {
                return null;
            } catch (Exception e) {
                throw new ViewerException( "getFontData", e );
            }
        }

        /**
         * {@inheritDoc}
         */
        public void resetServerCacheTimeout() {
            throw new ViewerException( "resetting is unsupported for PrintReportData. You should not see this error." );
        }

    }

    /**
     * Returns the number of copies the printaction will print the report.
     * 
     * @return The number copies.
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Sets the number of copies for the printaction.
     * 
     * @param copies The number of copies to set.
     */
    public void setCopies( int copies ) {
        this.copies = copies;
    }

    /**
     * Returns the orientation which will be user for printing the reports.
     * 
     * @return The orientation to set.
     * @see #setOrientation(int)
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the Orientation, which will be user for printing the reports.
     * 
     * @param orientation The orientation to set.
     * @see #ORIENTATION_USE_DEFAULT
     * @see #ORIENTATION_PORTRAIT
     * @see #ORIENTATION_LANDSCAPE
     */
    public void setOrientation( int orientation ) {
        this.orientation = orientation;
    }

    /**
     * Returns the name of the printer. If no printer is set, the default printer was used.
     * 
     * @return The printer name.
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Sets the name of the printer to use or null to use the default printer.
     * 
     * @param printerName The printer name to set.
     */
    public void setPrinterName( String printerName ) {
        // The localized "default printer" entry shown in the bean editor maps back to null, which
        // selects the system default service.
        if ( printerName != null && printerName.equals( Messages.getMsg( "printactionbeaninfo.printername.default_printer" ) ) ) {
            this.printerName = null;
        } else {
            this.printerName = printerName;
        }
    }

    /**
     * Returns the Quality which will be user for printing the reports.
     * 
     * @return The quality.
     * @see #setQuality(int)
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Sets the printing quality.
     * 
     * @param quality The quality to set.
     * @see #QUALITY_NORMAL
     * @see #QUALITY_DRAFT
     * @see #QUALITY_HIGH
     */
    public void setQuality( int quality ) {
        this.quality = quality;
    }

    /**
     * Returns true, when color printing is used by default.
     * 
     * @return true if using color printing.
     */
    public boolean isUseColor() {
        return useColor;
    }

    /**
     * Sets whether to use color printing by default.
     * 
     * @param useColor set to true if using color.
     */
    public void setUseColor( boolean useColor ) {
        this.useColor = useColor;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The superclass text is appended on a new line only when it is non-empty.
        boolean missingComma = super.toString().length() > 0;
        final StringBuffer buffer = new StringBuffer();
        buffer.append( "[PrintAction " );
        buffer.append( "printerName=" );
        buffer.append( printerName );
        buffer.append( ", copies=" );
        buffer.append( copies );
        buffer.append( ", orientation=" );
        buffer.append( orientation );
        buffer.append( ", quality=" );
        buffer.append( quality );
        buffer.append( ", useColor=" );
        buffer.append( useColor );
        buffer.append( missingComma ? "\n" + super.toString() : "" );
        return buffer.toString();
    }

}
