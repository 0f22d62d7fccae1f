package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * A ReportReader is responsible for the communication with the external
 * ReportReader-process.
 *
 */
public interface ReportReader
{
    /**
     * Starts the ReportReader and creates the external process
     *
     * @throws IOException if the process can not be started
     */
    public void start() throws IOException;

    /**
     * This method has to be called before the application is closed. If not, the
     * external process remains open.
     */
    public void stop();

    /**
     * Checks if the ReportReader is running;
     *
     * @return true if the ReportReader is running
     */
    public boolean isRunning();

    /**
     * Converts the specified report with the ReportReader.
     *
     * @param reportFile the report that has to be converted.
     * @return the converted report as byte-array
     * @throws ReportException if the conversion fails
     */
    public byte[] convert( File reportFile ) throws ReportException;
}
