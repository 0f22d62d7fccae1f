package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * Contract for a converter backed by an external process: start before convert, stop to terminate.
 */
public interface ReportReader {

    /**
     * Starts the process which is used as the report reader to convert reports.
     *
     * @throws IOException
     *             when the process cannot be started
     */
    void start() throws IOException;

    /**
     * Stops the report reader, which means that the process will be terminated.
     */
    void stop();

    /**
     * Checks if the process created in {@link #start()} is still running.
     *
     * @return <code>true</code> if the process is running, <code>false</code> if not or there is currently no process
     *         available.
     */
    boolean isRunning();

    /**
     * Send a document to the ReportReader for conversion.
     *
     * @param file
     *            to convert
     * @return the converted data
     * @throws ReportException
     *             when there is a problem
     */
    byte[] convert( File file ) throws ReportException;

}
