package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.io.IOException;
import java.util.List;

/**
 * Access to the data stored in a core data file.
 */
public interface CoreDataSource
{

    /**
     * Fetch all data from the core file to the collector.
     * 
     * @param echo the engine the data is fetched for
     * @param fetchTables the fetch columns container
     * @param dataCol the collector where all data is written to
     * @throws ReportException if something goes wrong
     */
    void fetchData( Engine echo, FetchTables fetchTables, DataCollector dataCol ) throws ReportException;

    /**
     * Close any used connections and streams for this reportjob.
     */
    void close();

    /**
     * Fetch table columns of the cores file.
     * 
     * @param tableName the name of the table to fetched
     * @return the columns found
     * @throws IOException if reading the columns fails
     */
    List<ColumnInfo> getColumns( String tableName ) throws IOException;

}
