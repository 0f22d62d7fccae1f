/*
 * Prepares a Java print job on the printer service of a PrinterServiceInfo and can pick a media
 * tray by name. It wraps the job in a PrinterJobProgress that renders and prints the report data.
 * The constructor records the printer, the current user's display name and the start time, and
 * registers the caller's listener on the progress; start() must be called afterwards to begin
 * printing. Failures are logged and kept as a readable message for getError.
 */
package com.inet.report.remoteprinting;

import com.inet.lib.util.StringFunctions;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.Progress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerUtils;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;

public class PrintJob {

    private PrinterJob printerJob;

    private Progress progress;

    private String report;

    private String error;

    private long startTime;

    private String printer;

    private String username;

    public PrintJob(String report, String printer, @Nonnull PrinterServiceInfo type, @Nullable String trayName,
            RenderData renderData, PropertyChangeListener listener) throws PrinterException {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        this.printer = printer;
        this.username = user == null ? null : user.getDisplayName();
        this.startTime = System.currentTimeMillis();

        printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(type.getService());

        HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        // The tray is matched by comparing the given name with each tray's toString, and only the
        // first match is used. If building its attribute fails, the error is logged and printing
        // goes ahead with no tray attribute.
        if (!StringFunctions.isEmpty(trayName)) {
            List<MediaTray> trayKeys = type.getTrays();
            if (trayKeys != null) {
                for (MediaTray tray : trayKeys) {
                    if (trayName.equals(tray.toString())) {
                        try {
                            attributes.add(ViewerUtils.createSunAlternateMedia(tray));
                        } catch (Throwable t) {
                            RemotePrintingPlugin.LOGGER.error(t);
                        }
                        break;
                    }
                }
            }
        }

        renderData.getPageData(1);

        progress = new PrinterJobProgress(null, printerJob, attributes, renderData) {

            @Override
            public void showError(Throwable ex) {
                RemotePrintingPlugin.LOGGER.error(ex);
                // The message is stored before the listener is notified, so a listener that reads
                // the status on this null event already sees it through getError.
                PrintJob.this.error = StringFunctions.getUserFriendlyErrorMessage(ex);
                // this will fire the listener to update the status, starting the progress already made the client
                // listening to it
                listener.propertyChange(null);
            }

            @Override
            public void run() {
                // Uses the user captured in the constructor. With a user, the print runs inside
                // that user's account scope, which try-with-resources closes after super.run; with
                // no user it runs unscoped.
                if (user == null) {
                    super.run();
                } else {
                    try (UserAccountScope scope = UserAccountScope.create(user.getID())) {
                        super.run();
                    }
                }
            }
        };
        progress.addPropertyChangeListener(listener);
        this.report = report;
    }

    public void start() {
        progress.startProgress();
    }

    public void cancel() {
        progress.cancel();
        printerJob.cancel();
    }

    public String getReport() {
        return report;
    }

    public String getError() {
        return error;
    }

    public Progress getProgress() {
        return progress;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPrinter() {
        return printer;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Canceled, finished and errored all count as ended, and the job must also have started more
     * than 30 * 60 * 1000 = 1,800,000 ms ago. A job that failed ten minutes after starting
     * therefore still returns false.
     */
    public boolean isFinished() {
        return (progress.isCanceled() || progress.isFinished() || progress.isErrored())
                && startTime < System.currentTimeMillis() - 30L * 60 * 1000;
    }

}
