/*
 * Keeps one process-wide ReportReader in a static field. All three methods lock on the class, so
 * openReader and setReader each replace whatever the other stored last.
 */
package com.inet.report;

import com.inet.report.reader.DefaultProcessLauncher;
import com.inet.report.reader.ProcessReportReader;
import com.inet.report.reader.ReportReader;

import java.io.File;

/**
 * Holder for the current reader.
 *
 */
public class ReportReaderHolder
{
    private static ReportReader reader;

    /**
     * Each call builds a new ProcessReportReader with a default launcher and makes it the current
     * reader returned by getReader.
     */
    public static synchronized ReportReader openReader( File reportTemplate )
    {
        reader = new ProcessReportReader( reportTemplate, new DefaultProcessLauncher() );
        return reader;
    }

    public static synchronized void setReader( ReportReader reader )
    {
        ReportReaderHolder.reader = reader;
    }

    public static synchronized ReportReader getReader()
    {
        return reader;
    }
}
