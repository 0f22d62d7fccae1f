package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.io.IOException;
import java.util.List;

/**
 * Common interface for CoreData data source adapters.
 */
public interface CoreDataSource {

    /**
     * Fill the DataCollector with the data.
     * 
     * @param engine The current engine.
     * @param fetchTables the tables to fetch
     * @param dc the collector
     * @throws ReportException
     */
    void fetchData( Engine engine, FetchTables fetchTables, DataCollector dc ) throws ReportException;

    /**
     * Close any open resources.
     */
    public void close();

    /**
     * Reads the table column metadata of the given table.
     * 
     * @param table the table name
     * @return the columns metadata
     * @throws IOException, if the meta data cannot be read or if the table doesn't exists.
     */
    public List<ColumnInfo> getColumns( String table ) throws IOException;

}
