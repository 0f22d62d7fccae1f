package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * ReportReader class.
 */
public interface ReportReader {

    /**
     * Start the reader process
     * @throws IOException when the process can not be started.
     */
    void start() throws IOException;

    /**
     * Stop the reader process.
     */
    void stop();

    /**
     * Check if the reader is running.
     * 
     * @return true if the reader process is active.
     */
    boolean isRunning();

    /**
     * Convert the report
     * 
     * @param file the report file
     * @return the converted data
     * @throws ReportException if the report can not be converted.
     */
    byte[] convert( File file ) throws ReportException;
}
