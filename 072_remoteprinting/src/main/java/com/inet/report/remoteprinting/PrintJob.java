package com.inet.report.remoteprinting;

import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.Progress;
import com.inet.viewer.RenderData;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * a print job started by remoteprinting gui
 */
public class PrintJob
{

    private PrinterJob printerJob;

    private Progress progress;

    private String report;

    private String errorMsg;

    private long startTime;

    private String printer;

    private String username;

    /**
     * @param report the report for this job
     * @param printerName the printer name for this job
     * @param service the printer to use for this job
     * @param renderData the properties for printing this job
     * @param listener the listener to get error message callbacks via "propertyChange"
     * @throws PrinterException if something went wrong while creating this print job
     */
    public PrintJob( final String report, String printerName, PrintService service, RenderData renderData, final PropertyChangeListener listener )
        throws PrinterException
    {
        // Captured on the request thread so printing can later run under the same account.
        final UserAccount account = UserManager.getInstance().getCurrentUserAccount();

        this.printer = printerName;
        // Null when no user is logged in; the job list then shows no user name.
        this.username = account == null ? null : account.getDisplayName();
        this.startTime = System.currentTimeMillis();
        printerJob = PrinterJob.getPrinterJob();

        printerJob.setPrintService( service );
        // showError stores the message and notifies the listener with a null event, so listeners
        // must not rely on the event.
        progress = new PrinterJobProgress( null, printerJob, new HashPrintRequestAttributeSet(), renderData )
        {

            @Override
            public void showError( Throwable th )
            {
                RemotePrintingPlugin.LOGGER.error( th );
                errorMsg = StringFunctions.getUserFriendlyErrorMessage( th );
                listener.propertyChange( null );
            }

            /**
             * {@inheritDoc}
             * @see com.inet.viewer.PrinterJobProgress#run()
             */
            @Override
            public void run()
            {
                // The job runs on another thread, so the account is re-established there; without
                // an account it runs in the plain context.
                if( account == null )
                    super.run();
                else
                {
                    // The scope is closed when run ends, even on an exception.
                    try (UserAccountScope scope = UserAccountScope.create( account.getID() ))
                    {
                        super.run();
                    }
                }
            }

        };
        progress.addPropertyChangeListener( listener );
        this.report = report;
    }

    /**
     * call to start printing
     */
    public void start()
    {
        progress.startProgress();
    }

    /**
     * call to cancel this job
     */
    public void cancel()
    {
        // Stops rendering first and then the printer job, so no further pages reach the printer.
        progress.cancel();
        printerJob.cancel();
    }

    /**
     * @return the report
     */
    public String getReport()
    {
        return report;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * @return the progress
     */
    public Progress getProgress()
    {
        return progress;
    }

    /**
     * @return the startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the printer
     */
    public String getPrinter()
    {
        return printer;
    }

    /**
     * @return the username
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @return true if this job is canceled, finished or errored and older than a generous timespan (30 min)
     */
    public boolean isExpired()
    {
        // A job is removed only when done and started over 30 min ago (30 * 60 * 1000 = 1,800,000
        // ms); running jobs never expire.
        return ( progress.isCanceled() || progress.isFinished() || progress.isErrored() ) && startTime < System.currentTimeMillis() - 30 * 60 * 1000;
    }
}
