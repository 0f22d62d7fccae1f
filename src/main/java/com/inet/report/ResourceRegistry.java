package com.inet.report;

import java.io.File;

/**
 * Holds the shared report reader.
 *
 */
public class ResourceRegistry {

    /**
     * One reader for the whole JVM; all access is synchronized on the class.
     */
    private static com.inet.report.reader.ReportReader reader;

    /**
     * Creates and returns a reader for the given file. The created reader
     * replaces the current reader.
     *
     * @param reportSource file to read.
     * @return the created ReportReader.
     */
    public static synchronized com.inet.report.reader.ReportReader createReader( File reportSource ) {
        // The previous reader is replaced; callers still holding it keep their own reference.
        reader = new com.inet.report.reader.ProcessReportReader(
            reportSource, new com.inet.report.reader.DefaultProcessStarter() );
        return reader;
    }

    /**
     * Replaces the existing ReportReader.
     *
     * @param newReader ReportReader
     */
    public static synchronized void setReader( com.inet.report.reader.ReportReader newReader ) {
        reader = newReader;
    }

    /**
     * Returns the current ReportReader.
     *
     * @return the current ReportReader instance. This can be <code>null</code>
     */
    public static synchronized com.inet.report.reader.ReportReader getReader() {
        return reader;
    }
}
