/*
 * Keeps one static reader shared by all callers: createReader builds a ProcessReportReader for the
 * given file and stores it, setReader replaces it, and getReader returns whichever was stored
 * last, or null before either call.
 */
package com.inet.report;

import com.inet.report.reader.ProcessReportReader;
import com.inet.report.reader.ProcessStarterImpl;
import com.inet.report.reader.ReaderProcess;

import java.io.File;

/**
 * Creates and holds the reader used for reading report files.
 */
public class ReaderProcessFactory
{
    private static ReaderProcess reportReader;
    
    
    public static ReaderProcess createReader( File report )
    {
        reportReader = new ProcessReportReader( report, new ProcessStarterImpl());
      
        return reportReader;
       
    }
    
    
    public static void setReader(ReaderProcess reportReader )
    {
        ReaderProcessFactory.reportReader = reportReader;
    }

    
    public static ReaderProcess getReader()
    {
        return reportReader;
    }
    

}
