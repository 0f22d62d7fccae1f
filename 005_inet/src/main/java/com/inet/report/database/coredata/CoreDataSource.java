package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;

import java.io.IOException;
import java.util.List;

/**
 * Describe the interface for core data files.
 */
public interface CoreDataSource
{
    /**
    * Fills the data in the specified fetch tables into the data collector.
    *
    * @param engine the context engine for the query.
    * @param tables the tables to fill.
    * @param collector the collector obtaining the records.
    * @throws ReportException if an error occurs while fetching.
    */
    void fetchData( Engine engine, FetchTables tables, DataCollector collector ) throws ReportException;

    /**
    * Closes that datasource and any used resources.
    */
    void close();

    /**
    * Gives the expected columns for the specified table.
    * 
    * @param tabletag the tag for the table.
    * @return the columns the table contains.
    * @throws IOException if the column description can not be read.
    */
    List<ColumnInfo> getColumns( String tabletag ) throws IOException;
}
