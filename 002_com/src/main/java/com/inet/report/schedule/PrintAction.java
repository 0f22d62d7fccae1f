/*
 * Sends every rendered report instance of an executed schedule task to a printer. action() walks
 * each report and instance, renders it through ScheduleUtils and skips instances that ended with a
 * render error. For each remaining instance it calls printInstance, which picks the named print
 * service or the default one. printWithService then builds a print request from the five settings
 * and drives a PrinterJobProgress whose pages come from InstanceRenderData, an adapter reading the
 * instance's pages from the Cache. The settings are plain bean properties; getErrorMessages checks
 * them, and every print reads them again.
 */
package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.i18n.ErrorCode;
import com.inet.viewer.PrinterJobProgress;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

/**
 * This schedule action will print out each instance of each report in the burst
 * to a configured printer.
 */
public class PrintAction extends ScheduleAction {

    /**
     * Passed unchanged into the Copies attribute; getErrorMessages rejects 0 or less, and the
     * Copies constructor itself throws IllegalArgumentException for values below 1.
     */
    private int copies = 1;

    /**
     * Null selects the system default print service; any other value must equal a service's
     * getName() exactly.
     */
    private String printerName = null;

    /**
     * True requests Chromaticity.COLOR, false requests Chromaticity.MONOCHROME.
     */
    private boolean useColor = true;

    /**
     * One of the ORIENTATION_ constants; ORIENTATION_USE_DEFAULT adds no orientation attribute, so
     * the job or printer default applies.
     */
    private int orientation = ORIENTATION_USE_DEFAULT;

    /**
     * One of the QUALITY_ constants, mapped to a PrintQuality attribute in printWithService.
     */
    private int quality = QUALITY_NORMAL;

    /** Use default orientation for report. */
    public static final int ORIENTATION_USE_DEFAULT = 0;

    /** Force portrait. */
    public static final int ORIENTATION_PORTRAIT = 1;

    /** Force landscape. */
    public static final int ORIENTATION_LANDSCAPE = 2;

    /** Normal quality print. */
    public static final int QUALITY_NORMAL = 0;

    /** Draft quality print. */
    public static final int QUALITY_DRAFT = 1;

    /** High quality print. */
    public static final int QUALITY_HIGH = 2;

    /**
     * No parameters
     */
    public PrintAction() {
        super();
    }

    /**
     * @see com.inet.report.schedule.ScheduleAction#getErrorMessages()
     */
    public String[] getErrorMessages() {
        // Collects one localized message per out-of-range setting; an empty array means all three
        // checks passed, e.g. copies=0 with valid quality and orientation yields exactly one
        // message.
        ArrayList errors = new ArrayList();

        switch (getQuality()) {
            case QUALITY_NORMAL :
            case QUALITY_DRAFT :
            case QUALITY_HIGH :
                break;
            default :
                errors.add(ScheduleUtils.getMsg("printaction.err.invalid_quality", new Integer(getQuality())));
        }

        switch (getOrientation()) {
            case ORIENTATION_USE_DEFAULT :
            case ORIENTATION_PORTRAIT :
            case ORIENTATION_LANDSCAPE :
                break;
            default :
                errors.add(ScheduleUtils.getMsg("printaction.err.invalid_orientation", new Integer(getOrientation())));
        }

        if (copies <= 0) {
            errors.add(ScheduleUtils.getMsg("printaction.err.invalid_copies", new Integer(getCopies())));
        }

        return (String[]) errors.toArray(new String[errors.size()]);
    }

    /**
     * Prints each instance in each report in the burst.
     * 
     * @param task
     *            the executed task to act upon
     */
    public void action(ExecutedTask task) {
        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("debug.printaction.render_patch_non_java"));
        }

        // Reports and instances are handled strictly one after another; each instance is printed
        // before the next one is rendered.
        for (int i = 0; i < task.getReportCount(); i++) {
            ExecutedReport report = task.getReport(i);

            for (int j = 0; j < report.getInstanceCount(); j++) {
                ExecutedInstance instance = report.getInstance(j);
                // The format name is the key under which render errors are recorded and later
                // checked for this instance.
                String exportFormatName = ScheduleUtils.getExportFormat(instance);

                try {
                    ScheduleUtils.renderInstance(instance, 3, "");
                } catch (ReportException e) {
                    // A disabled export format records one error naming the report's schedule and
                    // leaves the inner loop, so the rest of this report's instances are skipped
                    // while the next report is still processed.
                    if (e.getErrorCode() == ErrorCode.ExportFormatDisabled.getErrorCodeNumber()) {
                        task.getTask().addExecutionError("PrintAction",
                                ScheduleUtils.getMsg("printaction.err.javaFormatDiabled", report.getReport().getScheduleName()));
                        break;
                    } else {
                        // Other render failures are recorded per instance and format, which makes
                        // the hasRenderError check below skip printing it.
                        ScheduleUtils.recordRenderError(task, instance, exportFormatName, e);
                    }
                }
                
                if(instance.hasRenderError(exportFormatName)) {
                    continue;
                }

                // The list stored for this report's schedule name in the task's last report
                // instances is emptied once an instance renders without error.
                List lastInstances = (List) task.getTask().getLastReportInstances().get(report.getReport().getScheduleName());
                if (lastInstances != null) {
                    lastInstances.clear();
                }

                // ScheduleException messages are recorded as they are, while any other exception
                // is reduced to its innermost cause; both paths move on to the next instance
                // instead of aborting the task.
                try {
                    printInstance(instance);
                } catch (ScheduleException e) {
                    if (ScheduleUtils.isError()) {
                        ScheduleUtils.error(ScheduleUtils.getMsg("printaction.err.print_instance"));
                        ScheduleUtils.error(e.getMessage());
                    }
                    task.getTask().addExecutionError("PrintAction", e.getClass().getName() + ": " + e.getMessage());
                    continue;
                } catch (Exception e) {
                    if (ScheduleUtils.isError()) {
                        ScheduleUtils.error(ScheduleUtils.getMsg("printaction.err.print_instance"));
                        ScheduleUtils.error(e);
                    }
                    // Example: a RuntimeException whose cause is an IOException("broken pipe") is
                    // recorded as "java.io.IOException: broken pipe".
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    task.getTask().addExecutionError("PrintAction", cause.getClass().getName() + ": " + cause.getMessage());
                    continue;
                }
            }
        }
    }

    /**
     * Prints a single instance
     * 
     * @param instance
     *            the instance to print
     */
    private void printInstance(ExecutedInstance instance) throws Exception {
        // The name must match exactly and case-sensitively; every matching service prints a copy,
        // and when none matches a schedule error is raised.
        if (printerName != null) {
            // Both arguments are null, so every installed service is returned regardless of
            // supported flavors or attributes.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            boolean found = false;
            for (int i = 0; i < printServices.length; i++) {
                if (printServices[i].getName().equals(printerName)) {
                    printWithService(instance, printServices[i]);
                    found = true;
                }
            }
            if (!found) {
                throw new ScheduleException(ScheduleUtils.getMsg("printaction.no_print_service_found"), "SE0060");
            }
        } else {
            // Returns null when no default printer is configured, which raises the same SE0060
            // error as an unmatched name.
            PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
            if (ps == null) {
                throw new ScheduleException(ScheduleUtils.getMsg("printaction.no_print_service_found"), "SE0060");
            }
            printWithService(instance, ps);
        }
    }

    /**
     * Prints a single instance with the given print service
     * 
     * @param instance
     *            the instance to print
     * @param printService
     *            the print service to use for printing
     */
    private void printWithService(ExecutedInstance instance, PrintService printService) throws Exception {

        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("printaction.using_print_service", printService.getName()));
        }

        // Each call builds its own adapter and PrinterJob, so when several services share the
        // configured name each gets an independent job.
        RenderData rd = new InstanceRenderData(instance);
        PrinterJob pj = PrinterJob.getPrinterJob();
        pj.setPrintService(printService);

        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("debug.printaction.start_print_copy"));
        }

        // With copies=0 this constructor throws IllegalArgumentException, which action() records
        // as an execution error through its generic handler.
        aset.add(new Copies(copies));

        // Unknown values fall into default like ORIENTATION_USE_DEFAULT and add no attribute.
        switch (getOrientation()) {
            case ORIENTATION_LANDSCAPE :
                aset.add(OrientationRequested.LANDSCAPE);
                break;
            case ORIENTATION_PORTRAIT :
                aset.add(OrientationRequested.PORTRAIT);
                break;
            case ORIENTATION_USE_DEFAULT :
            default :
                break;
        }

        // Exactly one Chromaticity value is always added, so color mode is always requested
        // explicitly.
        if (isUseColor()) {
            aset.add(Chromaticity.COLOR);
        } else {
            aset.add(Chromaticity.MONOCHROME);
        }

        // An out-of-range quality adds no PrintQuality attribute, leaving the printer's own
        // default.
        switch (getQuality()) {
            case QUALITY_DRAFT :
                aset.add(PrintQuality.DRAFT);
                break;
            case QUALITY_HIGH :
                aset.add(PrintQuality.HIGH);
                break;
            case QUALITY_NORMAL :
                aset.add(PrintQuality.NORMAL);
                break;
            default :
                break;
        }

        // Drives the print job with the collected attributes, pulling page bytes through rd;
        // startProgress returns before printing completes.
        PrinterJobProgress pd = new PrinterJobProgress(null, pj, aset, rd);
        pd.startProgress();
        // pd is now ready to go and wait for data etc. So, just wait until it's done, while it does
        // the work for free.
        while (!pd.isFinished()) {
            try {
                Thread.sleep(1000);
                if (ScheduleUtils.isParanoid()) {
                    ScheduleUtils.paranoid(ScheduleUtils.getMsg("paranoid.printaction_wait_busy"));
                }
            } catch (InterruptedException e) {
                if (ScheduleUtils.isDebug()) {
                    ScheduleUtils.debug(ScheduleUtils.getMsg("debug.printaction.cancel_print"));
                }

                return;
            }
        }
        // Only error text containing "exception" in any letter case becomes a RuntimeException;
        // e.g. "java.io.IOException: timeout" is thrown, while a message without that word is
        // ignored.
        if (pd.getErrorMessage() != null && pd.getErrorMessage().toLowerCase().contains("exception")) {
            throw new RuntimeException(pd.getErrorMessage());
        }

        if (ScheduleUtils.isDebug()) {
            ScheduleUtils.debug(ScheduleUtils.getMsg("debug.printaction.finished_print_copy"));
        }
    }
    /**
     * Serves only page data, page count, the page-limit flag and font data from the Cache, keyed
     * by the instance's cache key; every other RenderData method returns null, false or 0 or does
     * nothing.
     */
    private static class InstanceRenderData implements RenderData {

        private ExecutedInstance instance;

        InstanceRenderData(ExecutedInstance instance) {
            this.instance = instance;
        }

        @Override
        public byte[] getPageData(int page) throws ViewerException {
            try {
                // Blocks on the cache until the requested page is available; any failure,
                // including a timeout, is wrapped in a ViewerException naming this method.
                return Cache.getCache().getPageAndWait(instance.getCacheKey(), page, 600000);
            } catch (Exception e) {
                throw new ViewerException("getPageData", e);
            }
        }

        @Override
        public int getPageCount() throws ViewerException {
            try {
                return Cache.getCache().getPageCountAndWait(instance.getCacheKey(), 600000);
            } catch (Exception e) {
                throw new ViewerException("getPageCount", e);
            }
        }

        @Override
        public boolean isPageLimitExceeded() throws ViewerException {
            try {
                return Cache.getCache().isPageLimitExceeded(instance.getCacheKey());
            } catch (Exception e) {
                throw new ViewerException("isPageLimitExceeded", e);
            }
        }

        @Override
        public void setReportTitle(String title) {
            return;
        }

        @Override
        public String getReportTitle() {
            return null;
        }

        @Override
        public String getReportLocation() {
            return null;
        }

        @Override
        public RenderData getCopy() {
            return null;
        }

        @Override
        public void setPromptOnRefresh(boolean promptOnRefresh) {
        }

        @Override
        public boolean isPromptOnRefresh() {
            return false;
        }

        @Override
        public void setReportLocation(String rmtReportLocation) {
            return;
        }

        @Override
        public void setReportProperty(String key, String value) {
            return;
        }

        @Override
        public String getReportProperty(String key) {
            return null;
        }

        @Override
        public byte[] getNextExportChunk() throws ViewerException {
            return null;
        }

        @Override
        public int getExportChunkCount(Properties props) throws ViewerException {
            return 0;
        }

        @Override
        public Properties getProperties() {
            return null;
        }

        @Override
        public byte[] getGroupTree() throws ViewerException {
            return null;
        }

        @Override
        public byte[] refreshPageData(int page) throws ViewerException {
            return null;
        }

        @Override
        public void stop() {
        }

        @Override
        public byte[] search(String search, int startPage, int flags) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resetServerCacheTimeout() {
            // Always throws, so this adapter cannot be used where the server cache timeout is
            // reset.
            throw new ViewerException("resetting is unsupported for PrintReportData. You should not see this error.");
        }
        
        @Override
        public byte[] getFontData(int fontNumber) {
            try {
                // Fonts share the page store: font number 3 is requested as page -3, and a
                // PageOutOfRangeException for that index means no such font and yields null.
                return Cache.getCache().getPageAndWait(instance.getCacheKey(), -fontNumber, 600000);
            } catch (PageOutOfRangeException e) {
                return null;
            } catch (Exception e) {
                throw new ViewerException("getFontData", e);
            }
        }

    }

    /**
     * Returns the copies.
     * 
     * @return int
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Sets the copies.
     * 
     * @param copies
     *            The copies to set
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * Returns the orientation.
     * 
     * @return int
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the orientation.
     * 
     * @param orientation
     *            The orientation to set
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the printerName.
     * 
     * @return String
     */
    public String getPrinterName() {
        // Returns null, never the localized default label, when the default printer is selected.
        return printerName;
    }

    /**
     * Sets the printerName.
     * 
     * @param printerName
     *            The printerName to set
     */
    public void setPrinterName(String printerName) {
        // The localized label that PrintActionBeanInfo lists first among the printer choices is
        // turned back into null, so choosing it selects the default print service.
        if (printerName != null && printerName.equals(ScheduleUtils.getMsg("printactionbeaninfo.printername.default_printer"))) {
            this.printerName = null;
        } else {
            this.printerName = printerName;
        }
    }

    /**
     * Returns the quality.
     * 
     * @return int
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Sets the quality.
     * 
     * @param quality
     *            The quality to set
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Returns the useColor.
     * 
     * @return boolean
     */
    public boolean isUseColor() {
        return useColor;
    }

    /**
     * Sets the useColor.
     * 
     * @param useColor
     *            The useColor to set
     */
    public void setUseColor(boolean useColor) {
        this.useColor = useColor;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The superclass text is appended on a new line only when it is non-empty.
        boolean appendNL = super.toString().length() > 0;
        StringBuffer sb = new StringBuffer();
        sb.append("[PrintAction ");

        sb.append("printerName=");
        sb.append(printerName);

        sb.append(", copies=");
        sb.append(copies);

        sb.append(", orientation=");
        sb.append(orientation);

        sb.append(", quality=");
        sb.append(quality);

        sb.append(", useColor=");
        sb.append(useColor);

        sb.append(appendNL ? "\n" + super.toString() : "");

        return sb.toString();
    }

}
