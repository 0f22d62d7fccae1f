package com.inet.report;

import com.inet.report.reader.DefaultProcessBuilder;
import com.inet.report.reader.ReportReaderWrapper;
import com.inet.report.reader.ReportReaderWrapperImpl;

import java.io.File;

/**
 * This is the factory to access the report reader service.<br>
 */
public class ReportReaderFactory {

    /**
     * Shared static default. Every access goes through the synchronized methods, so the reference
     * is always read and written under the class lock.
     */
    private static ReportReaderWrapper defaultReportReaderWrapper;

    /**
     * Creates the default reader wrapper with a default process builder and
     * stores it as default reader.
     *
     * @param workingDir to configure reader's working dir
     * @return the default reader wrapper
     */
    public static synchronized ReportReaderWrapper createDefaultReaderWrapper(File workingDir) {
        defaultReportReaderWrapper = new ReportReaderWrapperImpl( workingDir, new DefaultProcessBuilder() );
        return defaultReportReaderWrapper;
    }

    /**
     * Sets the given report reader wrapper as default reader.
     *
     * @param reportReaderWrapper the reader wrapper to be set as default
     */
    public static synchronized void setDefaultReportReaderWrapper(ReportReaderWrapper reportReaderWrapper) {
        defaultReportReaderWrapper = reportReaderWrapper;
    }

    /**
     * Gets the existing default report reader.
     *
     * @return the existing default report reader or null if no default reader
     *         is instantiated
     */
    public static synchronized ReportReaderWrapper getDefaultReportReaderWrapper() {
        return defaultReportReaderWrapper;
    }

}
