/*
 * Keeps one static ReportReader: openReader replaces it with a ReaderProcess for the file,
 * setReader replaces it directly, and getReader returns the latest, or null before either.
 */
package com.inet.report;

import com.inet.report.reader.ProcessLauncher;
import com.inet.report.reader.ReaderProcess;
import com.inet.report.reader.ReportReader;

import java.io.File;

public class ReportReaderFactory
{

    private static ReportReader reader;

    public static ReportReader openReader( File crfFile )
    {
        reader = new ReaderProcess( crfFile, new ProcessLauncher() );
        return reader;
    }

    public static void setReader( ReportReader reader )
    {
        ReportReaderFactory.reader = reader;
    }

    public static ReportReader getReader()
    {
        return reader;
    }
}
