package com.inet.report.database.coredata;

import com.inet.report.RendererBase;
import com.inet.report.ReportException;

import java.io.IOException;

/**
 * CoreDataReader encapsulate the read to one coredata file.
 */
public interface CoreDataReader
{

    /**
     * Read the report data form the core data file.
     *
     * @param rb the renderer of the report
     * @throws ReportException on problems
     */
    void readReportData( RendererBase<?> rb ) throws ReportException;

    /**
     * Read properties from the core data file.
     *
     * @param key the name of the entry
     * @return the new read properties
     * @throws IOException on problems
     */
    CoreData.LinkedProperties readProperties( String key ) throws IOException;

    /**
     * Close the reader. After closing no read should accured.
     */
    void close();
}
