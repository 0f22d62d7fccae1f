package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * The report reader reads a report and does the report conversion. This
 * interface represents such a report reader.
 * <p>
 * Call {@link #start()} before converting files with {@link #convert(File)}.
 * At the end of your work stop the ReportReader with {@link #stop()}.
 *
 */
public interface ReportReader {

    /**
     * Starts this ReportReader. Only when this method is called, the
     * {@link #convert(File)} method can do jobs successfully.
     * <p>
     * Note that you must call {@link #stop()} afterwards.
     *
     * @throws IOException if any error occurs
     */
    public void start() throws IOException;

    /**
     * Stops the ReportReader and frees the used resources.
     */
    public void stop();

    /**
     * Gets whether the ReportReader was started and is running.
     *
     * @return <code>true</code> if running, <code>false</code> if not
     */
    public boolean isRunning();

    /**
     * Converts a report file.
     * <p>
     * You must call {@link #start()} before you can use this method.
     *
     * @param file
     *            is the report as file
     *
     * @return the conversion result as byte array
     * @throws ReportException
     *             if any error occurs
     */
    public byte[] convert( File file ) throws ReportException;

}
