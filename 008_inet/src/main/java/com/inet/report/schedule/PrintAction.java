package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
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
 * A PrintAction prints the reports generated during a task.
 * 
 */
public class PrintAction extends ScheduleAction {

    private int copies = 1;
    private String printerName = null;
    private boolean useColor = true;
    private int orientation = 0;
    private int quality = 0;

    /**
     * request no orientation, the printer's default is used
     * @see #setOrientation(int)
     */
    public final static int ORIENTATION_USE_DEFAULT = 0;
    /**
     * force portrait
     * @see #setOrientation(int)
     */
    public final static int ORIENTATION_PORTRAIT = 1;
    /**
     * force landscape
     * @see #setOrientation(int)
     */
    public final static int ORIENTATION_LANDSCAPE = 2;

    /**
     * normal print quality
     * @see #setQuality(int)
     */    
    public final static int QUALITY_NORMAL = 0;
    
    /** 
     * draft print quality
     * @see #setQuality(int)
     */
    public final static int QUALITY_DRAFT = 1;
    
    /**
     * high print quality
     * @see #setQuality(int)
     */
    public final static int QUALITY_HIGH = 2;
    
    @Override
    public String[] getErrorMessages() {
        // Collects every invalid setting rather than stopping at the first; an empty array means
        // the action is valid.
        ArrayList errMsgList = new ArrayList();
        switch (getQuality()) {
            case QUALITY_NORMAL:
            case QUALITY_DRAFT:
            case QUALITY_HIGH:
                break;

            default:
                errMsgList.add(ScheduleUtils.formatMessage(
                        "printaction.err.invalid_quality", 
                        new Object[] { new Integer(getQuality()) }));
                break;
        }
        
        switch (getOrientation()) {
            case ORIENTATION_USE_DEFAULT:
            case ORIENTATION_PORTRAIT:
            case ORIENTATION_LANDSCAPE:
                break;
                
            default:
                errMsgList.add(ScheduleUtils.formatMessage(
                        "printaction.err.invalid_orientation",
                        new Object[] { new Integer(getOrientation()) }));
                break;
        }
        
        // Zero or negative copies would make the print loop run no times.
        if (copies <= 0) {
            errMsgList.add(ScheduleUtils.formatMessage("printaction.err.invalid_copies", 
                    new Object[] { new Integer(getCopies()) }));
        }
        
        return (String[]) errMsgList.toArray(new String[errMsgList.size()]);
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.schedule.ScheduleAction#action(com.inet.report.schedule.ExecutedTask)
     */
    @Override
    public void action(ExecutedTask etask) {
        // ensure that instances are rendered
        if (ScheduleUtils.isDebugEnabled()) {
            ScheduleUtils.logDebug(ScheduleUtils.localize("debug.printaction.render_patch_non_java"));
        }
        
        // Each instance is rendered before printing; the printer reads its pages from the cache.
        for (int i = 0; i < etask.getReportCount(); i++) {
            ExecutedReport er = etask.getReport(i);
            for (int j = 0; j < er.getInstanceCount(); j++) {
                ExecutedInstance ei = er.getInstance(j);
                try {
                    ScheduleUtils.renderInstance(ei, 3, ""); /*$NON-NLS-1$*/
                } catch (ReportException e) {
                    // Marking the instance processed makes the check below skip printing it, while
                    // the other instances are still handled.
                    ei.setProcessed(true);
                    if (ScheduleUtils.isWarnEnabled()) {
                        ScheduleUtils.logWarn(ScheduleUtils.localize("scheduleutils.could_not_render_report") + ei.getProperties()); /*$NON-NLS-1$*/
                        ScheduleUtils.logWarn(e);
                    }
                    // Render failures are recorded without a source name; print failures below are
                    // recorded as "PrintAction".
                    etask.getTask().addExecutionError(null, e.getMessage());
                }
                // A print failure is recorded and the loop goes on with the next instance rather
                // than ending the action.
                if (!ei.isProcessed()) {
                    try {
                        printInstance(ei);
                    } catch (ScheduleException e) {
                        if (ScheduleUtils.isErrorEnabled()) {
                            ScheduleUtils.logError(ScheduleUtils.localize("printaction.err.print_instance"));
                            ScheduleUtils.logError(e.getMessage());
                        }
                        etask.getTask().addExecutionError("PrintAction", e.getMessage()); /*$NON-NLS-1$*/
                    } catch (Exception e) {
                        if (ScheduleUtils.isErrorEnabled()) {
                            ScheduleUtils.logError(ScheduleUtils.localize("printaction.err.print_instance"));
                            ScheduleUtils.logError(e);
                        }
                        etask.getTask().addExecutionError("PrintAction", e.getMessage()); /*$NON-NLS-1$*/
                    }
                }
            }
        }
    }
    
    /**
     * Prints a specified report instance
     * @param inst The instance to be printed.
     */
    private void printInstance(ExecutedInstance inst) throws Exception {
        // Every installed service whose name equals the configured name is used; if none matches,
        // a schedule error is thrown.
        if (printerName != null) {
            PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
            boolean found = false;
            for (int i = 0; i < ps.length; ++i) {
                if (ps[i].getName().equals(printerName)) {
                    printWithService(inst, ps[i]);
                    found = true;
                }
            }
            if (!found) {
                throw new ScheduleException(
                        ScheduleUtils.localize("printaction.no_print_service_found"),
                        "SE0060");
            }
        } else {
            // No configured name means the system default printer; having no default at all is an
            // error.
            PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
            if (ps != null) {
                printWithService(inst, ps);
            } else {
                throw new ScheduleException(
                        ScheduleUtils.localize("printaction.no_print_service_found"),
                        "SE0060");
            }
        }
    }
    
    /**
     * print a specified report instance with a specified print service
     * @param inst ExecutedInstance
     * @throws Exception
     */
    private void printWithService(ExecutedInstance inst, PrintService ps) throws Exception {
        if (ScheduleUtils.isDebugEnabled()) {
            ScheduleUtils.logDebug(ScheduleUtils.localizeWithArg(
                    "printaction.using_print_service",
                    ps.getName()));
        }
        // One data adapter is shared by all copies; each copy is its own print job.
        PrintReportData data = new PrintReportData(inst);
        // Copies are printed one after another: each job must finish before the next starts.
        for (int i = 0; i < copies; ++i) {
            // get printer
            PrinterJob printJob = PrinterJob.getPrinterJob();
            printJob.setPrintService(ps);
            HashPrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
                        
            // start printing
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.logDebug(ScheduleUtils.localizeWithArg(
                        "debug.printaction.start_print_copy",
                        String.valueOf(i + 1)));
            }
            // ORIENTATION_USE_DEFAULT and unknown values add no attribute, so the printer's own
            // setting applies.
            switch (getOrientation()) {
                default:
                    break;
                case ORIENTATION_PORTRAIT:
                    printRequestAttributeSet.add(OrientationRequested.PORTRAIT);
                    break;
                case ORIENTATION_LANDSCAPE:
                    printRequestAttributeSet.add(OrientationRequested.LANDSCAPE);
                    break;
            }

            // Chromaticity is always requested, either color or monochrome.
            if (isUseColor()) {
                printRequestAttributeSet.add(Chromaticity.COLOR);
            } else {
                printRequestAttributeSet.add(Chromaticity.MONOCHROME);
            }

            // Unlike orientation, normal quality is requested explicitly; only unknown values add
            // nothing.
            switch (getQuality()) {
                default:
                    break;
                case QUALITY_NORMAL:
                    printRequestAttributeSet.add(PrintQuality.NORMAL);
                    break;
                case QUALITY_DRAFT:
                    printRequestAttributeSet.add(PrintQuality.DRAFT);
                    break;
                case QUALITY_HIGH:
                    printRequestAttributeSet.add(PrintQuality.HIGH);
                    break;
            }

            com.inet.viewer.PrinterJobProgress printJobProgress = new com.inet.viewer.PrinterJobProgress(
                    null,
                    printJob,
                    printRequestAttributeSet,
                    data);
            
            printJobProgress.startProgress();
            // wait until the printing is done
            while (!printJobProgress.isFinished()) {
                try {
                    Thread.sleep(1000);
                    if (ScheduleUtils.isParanoidEnabled()) {
                        ScheduleUtils.logParanoid(ScheduleUtils.localize("paranoid.printaction_wait_busy"));
                    }
                } catch (InterruptedException e) {
                    if (ScheduleUtils.isDebugEnabled()) {
                        ScheduleUtils.logDebug(ScheduleUtils.localizeWithArg(
                                "debug.printaction.cancel_print",
                                String.valueOf(i + 1)));
                    }
                    // An interrupt ends the method, so the remaining copies are not printed.
                    return;
                }
            }
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.logDebug(ScheduleUtils.localize("debug.printaction.finished_print_copy"));
            }
        }
    }

    /**
     * Class to provide data for printing of cached reports.
     */
    private static class PrintReportData implements RenderData {

        private ExecutedInstance instance;

        /**
         * Initializes the new instance with an executed instance to create a key.
         * @param inst The source of the data for the key.
         */
        PrintReportData(ExecutedInstance inst) {
            this.instance = inst;
        }

        /**
         * This method returns the data of a page.
         * @param page The page to return
         * @return The rendered page data.
         * @exception ViewerException if the page data could not be fetched from the cache.
         */
        public byte[] getPageData(int page) throws ViewerException {
            try {
                // Waits for the page to be available in the cache; any failure becomes a
                // ViewerException.
                return Cache.getCache().getPageAndWait(instance.getKey(), page);
            } catch (Exception e) {
                throw new ViewerException("getPageData", e); //$NON-NLS-1$
            }
        }

        /**
         * This method returns the count of pages.
         * @return The count of pages,
         * @exception ViewerException if the page count could not be fetched from the cache.
         */
        public int getPageCount() throws ViewerException {
            try {
                // Also waits, so the count reflects the finished rendering.
                return Cache.getCache().getPageCountAndWait(instance.getKey());
            } catch (Exception e) {
                throw new ViewerException("getPageCount", e); //$NON-NLS-1$
            }
        }

        public void setReportTitle(String title) {
            // not used here
        }

        public String getReportTitle() {
            // not used here
            return null;
        }

        public String getReportLocation() {
            // not used here
            return null;
        }

        public byte[] getNextExportChunk() throws ViewerException {
            // not used here
            return null;
        }

        public int getExportChunkCount(Properties arg0) throws ViewerException {
            // not used here
            return 0;
        }

        public byte[] getGroupTree() throws ViewerException {
            // not used here
            return null;
        }

        public byte[] refreshPageData(int arg0) throws ViewerException {
            // not used here
            return null;
        }

        public void setReportProperty(String arg0, String arg1) {
            // not used here
        }

        public String getReportProperty(String arg0) {
            // not used here
            return null;
        }

        public void setPromptOnRefresh(boolean arg0) {
            // not used here
        }

        public RenderData getCopy() {
            // not used here
            return null;
        }

        public void setReportLocation(String arg0) {
            // not used here

        }

        public Properties getProperties() {
            // not used here
            return null;
        }

        public boolean isPromptOnRefresh() {
            // not used here
            return false;
        }

        public void stop() {
            // not used here
        }

        public byte[] search(String arg0, int arg1, int arg2) {
            // not used here
            return null;
        }

        public byte[] getFontData(int arg0) {
            // not used here
            return null;
        }

        public void resetServerCacheTimeout() {
            // not supported
            throw new ViewerException("resetting is unsupported for PrintReportData. You should not see this error."); //$NON-NLS-1$
        }

    }

    /**
     * Returns the number of copies to print.
     * @return number of copies
     */
    public int getCopies() {
        return copies;
    }

    /**
     * Set the number of copies to print.
     * @param copies number of copies
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * Returns the orientation used for printing.
     * @return the orientation
     * @see #setOrientation(int)
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the orientation used for printing. The following values are allowed:
     * @param orientation ORIENTATION_USE_DEFAULT,  ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the printer name.
     * @return printer name
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Set the printer name.
     * @param printerName the printer name
     */
    public void setPrinterName(String printerName) {
        // The localized default-printer label offered by PrintActionBeanInfo maps back to null,
        // which selects the system default printer.
        if (printerName != null && printerName.equals(ScheduleUtils.localize("printactionbeaninfo.printername.default_printer"))) {
            this.printerName = null;
        } else {
            this.printerName = printerName;
        }
    }

    /**
     * Returns the desired quality of the print.
     * @return The print quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Set the print quality for printing. The following values are allowed:
     * @param quality QUALITY_NORMAL, QUALITY_DRAFT, QUALITY_HIGH
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Returns <CODE>true</CODE> if colored printing is used.
     * @return if in color or not.
     */
    public boolean isUseColor() {
        return useColor;
    }

    /**
     * Set to color printing or not.
     * @param useColor The color setting, <CODE>true</CODE> for color printing.
     */
    public void setUseColor(boolean useColor) {
        this.useColor = useColor;
    }

    @Override
    public String toString() {
        // The superclass string holds the validation errors and is empty when the action is valid.
        boolean extraInfo = super.toString().length() > 0;
        StringBuffer buf = new StringBuffer();
        buf.append("[PrintAction "); //$NON-NLS-1$
        buf.append("printerName="); //$NON-NLS-1$
        buf.append(printerName);
        buf.append(", copies=");//$NON-NLS-1$
        buf.append(copies);
        buf.append(", orientation=");//$NON-NLS-1$
        buf.append(orientation);
        buf.append(", quality=");//$NON-NLS-1$
        buf.append(quality);
        buf.append(", useColor=");//$NON-NLS-1$
        buf.append(useColor);
        // Validation errors are appended on a new line only when there are any.
        buf.append(extraInfo ? "\n" + super.toString() : "");
        return buf.toString();
    } 

}
